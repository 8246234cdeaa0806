/*
 * Stand-in for the BLE library's com.ble.api.DataUtil, which can't be had: written from its
 * callers, byte arrays shown as hex.
 */
package com.ble.api;

public class DataUtil {
    public static String byteArrayToHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }
}
