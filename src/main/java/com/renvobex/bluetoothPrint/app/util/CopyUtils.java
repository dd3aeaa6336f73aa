package com.renvobex.bluetoothPrint.app.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class CopyUtils {
    /**
     * A new instance of cls with the instance fields of src copied into it.
     */
    public static <T> T Copy(Class<T> cls, T src) {
        try {
            T copy = cls.newInstance();
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                field.set(copy, field.get(src));
            }
            return copy;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
