package com.renvobex.bluetoothPrint.app.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's boolean switches, kept in the SharedPreferences file "Storage".
 */
public class Storage {
    private final SharedPreferences mPreferences;

    public Storage(Context context) {
        mPreferences = context.getSharedPreferences("Storage", Context.MODE_PRIVATE);
    }

    public boolean getData(String key) {
        return mPreferences.getBoolean(key, false);
    }
}
