/*
 * Shows a one-button alert for the given activity; the OK button has no listener, so a tap only
 * dismisses the dialog.
 */
package com.renvobex.bluetoothPrint.app.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.renvobex.bluetoothPrint.app.R;

public class DialogUtils {
    /**
     * A message with an OK button.
     */
    public static void ShowDialogMessage(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
    }
}
