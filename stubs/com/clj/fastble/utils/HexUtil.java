// Part of the working replacement of the FastBle Bluetooth LE library (not served by any registry),
// written from the plug-in's calls.
package com.clj.fastble.utils;

public class HexUtil {

    /** "A1B2" gives the bytes 0xA1 0xB2; null or empty text gives null. */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.isEmpty()) {
            return null;
        }
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The bytes 0x0A 0xFF give "0aff", or "0a ff" with addSpace; null gives null. */
    public static String formatHexString(byte[] data, boolean addSpace) {
        if (data == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            if (addSpace && hex.length() > 0) {
                hex.append(' ');
            }
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
