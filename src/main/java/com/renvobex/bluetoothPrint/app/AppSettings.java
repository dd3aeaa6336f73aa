/*
 * Static wrapper over one private SharedPreferences file, named by TAG, that stores strings,
 * string sets, ints and booleans. Each key is built as section + "/" + key, so "CreateTemplate"
 * and "Width" become "CreateTemplate/Width". InitContext must run before any read or write; until
 * then the context is null, and each method's catch turns the resulting exception into a silent
 * no-op for saves and the default value for reads. Named getters and setters at the end fix the
 * section, key and default for a few values.
 */
package com.renvobex.bluetoothPrint.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class AppSettings {
    private static final String TAG = "AppSettings";

    public static final String SharedTemplatesAccountUserName = "sample_account";
    public static final String SharedTemplatesAccountPassword = "PASSWORD_PLACEHOLDER";

    /**
     * Keeps the application context of the first non-null argument; later calls leave it
     * unchanged, and synchronized stops two first calls from racing.
     */
    public static synchronized void InitContext(Context context) {
        if (AppSettings.context == null && context != null) {
            AppSettings.context = context.getApplicationContext();
        }
    }

    private static Context context;

    public static void SaveString(String section, String key, String value) {
        try {
            SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedata = settings.edit();
            sharedata.putString(section + "/" + key, value);
            // commit writes synchronously on the calling thread; its success flag is not checked.
            sharedata.commit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static String ReadString(String section, String key, String default_value) {
        try {
            SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            // A missing key returns default_value; a key stored with another type makes getString
            // throw, and the catch also returns the default.
            return settings.getString(section + "/" + key, default_value);
        } catch (Throwable e) {
            e.printStackTrace();
            return default_value;
        }
    }

    public static void SaveStringSet(String section, String key, Set<String> value) {
        try {
            SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedata = settings.edit();
            sharedata.putStringSet(section + "/" + key, value);
            sharedata.commit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static Set<String> ReadStringSet(String section, String key, Set<String> default_value) {
        try {
            SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            // Returns default_value when the key is absent or reading fails.
            return settings.getStringSet(section + "/" + key, default_value);
        } catch (Throwable e) {
            e.printStackTrace();
            return default_value;
        }
    }

    public static void SaveInt(String section, String key, int value) {
        try {
            SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedata = settings.edit();
            sharedata.putInt(section + "/" + key, value);
            sharedata.commit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static int ReadInt(String section, String key, int default_value) {
        try {
            SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            // A key that holds a non-int value throws ClassCastException inside getInt, which the
            // catch turns into the default.
            return settings.getInt(section + "/" + key, default_value);
        } catch (Throwable e) {
            e.printStackTrace();
            return default_value;
        }
    }

    public static void SaveBoolean(String section, String key, boolean value) {
        try {
            SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedata = settings.edit();
            sharedata.putBoolean(section + "/" + key, value);
            sharedata.commit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean ReadBoolean(String section, String key, boolean default_value) {
        try {
            SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            return settings.getBoolean(section + "/" + key, default_value);
        } catch (Throwable e) {
            e.printStackTrace();
            return default_value;
        }
    }

    public static String getDataManagementSelectedTemplate() {
        // Empty string when no template has been chosen yet.
        return ReadString("DataManagement", "SelectedTemplate", "");
    }

    public static void setDataManagementSelectedTemplate(String value) {
        SaveString("DataManagement", "SelectedTemplate", value);
    }

    public static int getCreateTemplateWidth() {
        // Defaults to 48 until a width is saved.
        return ReadInt("CreateTemplate", "Width", 48);
    }

    public static void setCreateTemplateWidth(int value) {
        SaveInt("CreateTemplate", "Width", value);
    }

    public static int getCreateTemplateHeight() {
        // Defaults to 30 until a height is saved.
        return ReadInt("CreateTemplate", "Height", 30);
    }

    public static void setCreateTemplateHeight(int value) {
        SaveInt("CreateTemplate", "Height", value);
    }


}
