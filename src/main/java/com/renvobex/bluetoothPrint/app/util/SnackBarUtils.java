package com.renvobex.bluetoothPrint.app.util;

import android.app.Activity;

import com.google.android.material.snackbar.Snackbar;

public class SnackBarUtils {
    /**
     * A short message at the bottom of the activity's content.
     */
    public static void showMessage(Activity activity, String text) {
        Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT).show();
    }

    public static void showMessage(Activity activity, int resId) {
        showMessage(activity, activity.getString(resId));
    }
}
