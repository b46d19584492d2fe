/*
 * Immutable record of one scanned BLE device: name, MAC address and signal strength, set once in
 * the constructor.
 */
package com.jalmeno.Main.ble;

public class BleDevice {
    private String deviceName;
    private String deviceMacAddress;
    private int deviceRSSI;

    public BleDevice(String deviceName, String deviceMacAddress, int deviceRSSI) {
        this.deviceName = deviceName;
        this.deviceMacAddress = deviceMacAddress;
        this.deviceRSSI = deviceRSSI;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public int getDeviceRSSI() {
        return deviceRSSI;
    }

    @Override
    public boolean equals(Object o) {
        BleDevice other = (BleDevice) o;
        if (this.deviceMacAddress.equals(other.getDeviceMacAddress())) {
            return true;
        } else {
            return false;
        }
    }
}
