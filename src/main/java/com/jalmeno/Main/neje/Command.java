/*
 * Builds byte frames for the engraver. Fixed commands are static arrays, and the Generate methods
 * assemble frames from arguments, each beginning with the same two bytes and ending with the same
 * closing byte as the static ones. Multi-byte values are written high byte first. The static
 * arrays are shared instances, so modifying one changes it for every later sender.
 */
package com.jalmeno.Main.neje;

public class Command {
    public static byte[] cmdVerify = {(byte) 0xFF, (byte) 0xAA, (byte) 0x08, (byte) 0x01, (byte) 0x01, (byte) 0x5A, (byte) 0xA5, (byte) 0x55};
    public static byte[] cmdPause = {(byte) 0xFF, (byte) 0xAA, (byte) 0x08, (byte) 0x02, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x55};
    public static byte[] cmdResume = {(byte) 0xFF, (byte) 0xAA, (byte) 0x08, (byte) 0x02, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x55};
    public static byte[] cmdIdle = {(byte) 0xFF, (byte) 0xAA, (byte) 0x08, (byte) 0x02, (byte) 0x01, (byte) 0x01, (byte) 0x02, (byte) 0x55};
    public static byte[] cmdRequestHeartBeat = {(byte) 0xFF, (byte) 0xAA, (byte) 0x07, (byte) 0x0B, (byte) 0x01, (byte) 0x00, (byte) 0x55};
    public static byte[] cmdRequestProgress = {(byte) 0xFF, (byte) 0xAA, (byte) 0x07, (byte) 0x0D, (byte) 0x01, (byte) 0x00, (byte) 0x55};
    public static byte[] cmdRequestState = {(byte) 0xFF, (byte) 0xAA, (byte) 0x08, (byte) 0x02, (byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0x55};
    public static byte[] cmdResetTiltError = {(byte) 0XFF, (byte) 0XAA, (byte) 0X08, (byte) 0X0C, (byte) 0X01, (byte) 0X03, (byte) 0X00, (byte) 0X55};
    public static  byte[] cmdDebugBattery={(byte) 0XFF, (byte) 0XAA, (byte) 0X07, (byte) 0X00, (byte) 0X01, (byte) 0X07, (byte) 0X55};
    public static  byte[] cmdDebugGetRdc={(byte) 0XFF, (byte) 0XAA, (byte) 0X07, (byte) 0X00, (byte) 0X01, (byte) 0X08, (byte) 0X55};

    /**
     * The five Setting bytes are copied in field order with no range check.
     */
    public static byte[] GenerateSettingCommand(Device.Setting setting) {
        return new byte[]{(byte) 0xFF, (byte) 0xAA, (byte) 0X0B, (byte) 0X03, (byte) 0X01,
                setting.carvingTime, setting.pwmValue, setting.weakLevel, setting.senseLevel,
                setting.fastMode, (byte) 0X55};
    }

    /**
     * Coordinates keep only their low 16 bits, high byte first: x1 = 300 becomes 0x01, 0x2C, and
     * 70000 would wrap to 4464. mode and width are truncated to one byte.
     */
    public static byte[] GenerateLocationCommand(char mode, int width, int x1, int y1, int x2, int y2) {
        return new byte[]{(byte) 0xFF, (byte) 0xAA, (byte) 0X10, (byte) 0X05, (byte) 0X01, (byte) mode, (byte) width,
                (byte) (x1 >> 8), (byte) x1, (byte) (y1 >> 8), (byte) y1, (byte) (x2 >> 8), (byte) x2, (byte) (y2 >> 8), (byte) y2, (byte) 0X55};
    }

    /**
     * Example: integer progress, so 40 of 130 bytes gives 30.
     */
    public static byte[] GenerateSendNewImageCommand(char mode, int x, int y, int bitmapWidth, int bitmapHeight, int DataLength, int packetLength) {
        return new byte[]{(byte) 0xFF, (byte) 0xAA, (byte) 0X16, (byte) 0X04, (byte) 0X02,
                (byte) 0X01, (byte) mode, (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y,
                (byte) (bitmapWidth >> 8), (byte) bitmapWidth, (byte) (bitmapHeight >> 8), (byte) bitmapHeight,
                (byte) (DataLength >> 24), (byte) (DataLength >> 16), (byte) (DataLength >> 8), (byte) DataLength,
                (byte) (packetLength >> 8), (byte) packetLength, (byte) 0X55};
    }
}
