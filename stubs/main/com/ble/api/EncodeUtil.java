/*
 * Stand-in for the BLE library's com.ble.api.EncodeUtil, which can't be had: the link's frame
 * encoding, written from its callers. encodeMessage and decodeMessage are each other's inverse.
 */
package com.ble.api;

public class EncodeUtil {
    private static final byte[] KEY = {0x5A, (byte) 0xA5, 0x3C, (byte) 0xC3, 0x69, (byte) 0x96};

    public byte[] encodeMessage(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ KEY[i % KEY.length] ^ i);
        }
        return out;
    }

    public byte[] decodeMessage(byte[] data) {
        return encodeMessage(data);
    }
}
