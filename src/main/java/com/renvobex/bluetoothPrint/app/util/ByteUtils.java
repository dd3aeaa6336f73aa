package com.renvobex.bluetoothPrint.app.util;

/**
 * Byte array text for the logs.
 */
public class ByteUtils {
    // {0x02, 0x00, 0x41} gives "02 00 41"; an empty array gives "".
    public static String bytesToStr(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) builder.append(' ');
            builder.append(String.format("%02X", bytes[i] & 0xff));
        }
        return builder.toString();
    }
}
