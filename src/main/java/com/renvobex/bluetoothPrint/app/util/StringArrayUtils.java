package com.renvobex.bluetoothPrint.app.util;

public class StringArrayUtils {
    /**
     * The index of the first entry equal to value, or -1.
     */
    public static int indexOf(String[] array, String value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) return i;
        }
        return -1;
    }
}
