/*
 * Saves a plain object by writing each of its non-static public fields that is not null as a
 * property named after the field. Loading creates a fresh instance through the no-argument
 * constructor and parses each stored value back according to the field's type. Fields of other
 * types, and keys with no matching field, are skipped on load, so those fields keep their
 * constructor defaults.
 */
package com.renvobex.bluetoothPrint.app.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * Keeps an object's public instance fields in the properties file "name.properties" of the app's
 * files directory.
 */
public class PropertyUtils {
    /**
     * Null when nothing is stored under this name yet.
     */
    public static <T> T getConfigProperties(Context context, String name, Class<T> cls) throws Exception {
        File file = new File(context.getFilesDir(), name + ".properties");
        if (!file.exists()) return null;
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        T obj = cls.newInstance();
        for (Field field : cls.getFields()) {
            String value = properties.getProperty(field.getName());
            // A field with no stored value keeps whatever the constructor gave it.
            if (value == null || Modifier.isStatic(field.getModifiers())) continue;
            Class<?> type = field.getType();
            // A malformed number throws NumberFormatException out of the method;
            // Boolean.parseBoolean gives false for anything except "true", in any letter case.
            if (type == boolean.class) field.setBoolean(obj, Boolean.parseBoolean(value));
            else if (type == int.class) field.setInt(obj, Integer.parseInt(value));
            else if (type == long.class) field.setLong(obj, Long.parseLong(value));
            else if (type == float.class) field.setFloat(obj, Float.parseFloat(value));
            else if (type == double.class) field.setDouble(obj, Double.parseDouble(value));
            else if (type == String.class) field.set(obj, value);
        }
        return obj;
    }

    public static void setConfigProperties(Context context, String name, Object obj) throws Exception {
        Properties properties = new Properties();
        for (Field field : obj.getClass().getFields()) {
            // Null fields are left out, so after loading they hold the constructor's value instead
            // of null.
            if (Modifier.isStatic(field.getModifiers()) || field.get(obj) == null) continue;
            properties.setProperty(field.getName(), String.valueOf(field.get(obj)));
        }
        // Replaces the whole file; store writes name as a comment line at the top.
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name + ".properties"))) {
            properties.store(out, name);
        }
    }
}
