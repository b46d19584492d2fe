/*
 * Describes a connected engraver: its model, firmware and hardware capabilities, battery and size
 * limits. It also holds a Setting with the five tunable bytes that Command.GenerateSettingCommand
 * sends. GetVirtualDevice fills in a fixed profile so screens can be exercised without hardware.
 */
package com.jalmeno.Main.neje;

public class Device {
    public MODEL model;
    public int firmwareVersion;
    public boolean supportBattery;
    public boolean supportCNC;
    public int maxStepX;
    public int maxStepY;
    public int maxWidth;
    public int maxHeight;
    public float mmPerStep;
    public float mmPerPixel;

    public boolean supportAccSense;
    public boolean supportHeartBeat;
    public boolean supportWeakLevelAdjust;
    public boolean supportFastSlowModeSwitch;
    public boolean supportLaserTempMeasure;
    public boolean supportLaserPwm;

    public boolean supportPreviewSpeedAdjust;
    public byte battery;
    public int roomSize;
    public int pcbVersion;
    public int liteVersion;
    public Setting setting =new Setting();

    public enum MODEL {
        BLE_2019,
        MASTER_2,
        MASTER_2_Max,
        MASTER_2_Plus,
        MASTER_2_mini,
        Master_2S,
        Master_2S_Plus,
        Master_2S_Max,
        Master_2S_Mix,
    }

    public Device(MODEL model) {
        this.model = model;
    }

    /**
     * 用于生成虚拟的设备，用于调试时使用
     */
    public static Device GetVirtualDevice() {
        // Fields not set here, such as supportPreviewSpeedAdjust, battery, pcbVersion and
        // liteVersion, keep the Java defaults of false or 0.
        Device device = new Device(Device.MODEL.BLE_2019);
        device.firmwareVersion = 1;
        device.maxWidth = 550;
        device.maxHeight = 550;
        device.maxStepX=0;
        device.maxStepY=0;
        device.mmPerStep = 0f;
        device.mmPerPixel = 0.075f;
        device.roomSize = 65535;
        device.supportCNC = false;
        device.supportBattery = true;
        device.supportAccSense = false;
        device.supportHeartBeat = true;
        device.supportWeakLevelAdjust = true;
        device.supportFastSlowModeSwitch = false;
        device.supportLaserTempMeasure = true;
        device.supportLaserPwm = true;
        return device;
    }

    /**
     * An inner, non-static class, so each Setting belongs to a Device instance. Its fields are
     * signed bytes, so values above 127 must be cast and are stored as negatives.
     */
    public class Setting {
        public byte carvingTime;
        public byte pwmValue;
        public byte weakLevel;
        public byte senseLevel;
        public byte fastMode;
    }
}
