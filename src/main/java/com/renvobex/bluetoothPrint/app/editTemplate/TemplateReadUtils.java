/*
 * Copies the label forms stored on the connected printer into that printer's template folder,
 * showing a blocking progress dialog while a background thread does the work. The thread first
 * clears that folder, asks the shared PrinterManager to read all forms and saves each one through
 * TemplateManager. It then returns to the UI thread to close the dialog and call the listener.
 * When no printer is connected, it instead asks whether to open the connection screen.
 */
package com.renvobex.bluetoothPrint.app.editTemplate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ProgressBar;

import com.renvobex.bluetoothPrint.app.ConnectBleActivity;
import com.renvobex.bluetoothPrint.app.R;
import com.renvobex.bluetoothPrint.app.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class TemplateReadUtils {

    public interface OnReadTemplatesFinishedListener {
        void onReadTemplatesFinished();
    }

    /**
     * Skips form names that would not map to one folder directly under the category, such as a
     * name containing a slash or "..". Both paths are made canonical so such segments are resolved
     * before comparing. If canonicalisation fails, the form is treated as not matching and
     * skipped.
     */
    private static boolean isDirectlyInCategoryDirectory(TemplatePath templatePath) {
        try {
            File nameDir = new File(TemplateManager.getTemplateNameDirectory(templatePath)).getCanonicalFile();
            File categoryDir = new File(TemplateManager.getTemplateCategoryDirectory(templatePath)).getCanonicalFile();
            return categoryDir.equals(nameDir.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    public static void readTemplatesFromPrinter(final Activity activity, OnReadTemplatesFinishedListener listener) {
        final PrinterManager printerManager = PrinterManagerInstance.getPrinterManagerInstance();
        if (printerManager.isConnectedPrinter()) {
            ProgressBar progressBar = new ProgressBar(activity);
            // Not cancelable, so it stays up until the runnable posted at the end of the thread
            // dismisses it.
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.TemplateReadUtils_reading)
                    .setView(progressBar)
                    .setCancelable(false)
                    .create();
            dialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String printerAddress = printerManager.currentDeviceAddress();
                        // Clearing first means forms deleted on the printer do not linger locally.
                        // If reading then fails, the folder stays cleared until the next
                        // successful read.
                        FileUtils.delete(TemplateManager.getPrinterAllUserTemplatesDirectory(printerAddress));
                        printerManager.readPrinterFormContentMap();
                        List<String> formNameList = printerManager.getPrinterFormNameList();
                        Map<String, String> formContentMap = printerManager.getPrinterFormContentMap();
                        // Iterates the name list rather than the map, so names without content are
                        // skipped.
                        for (String formName : formNameList) {
                            if (formContentMap.containsKey(formName)) {
                                String formContent = formContentMap.get(formName);
                                TemplatePath printerAllUserTemplatePath = TemplateManager.getPrinterAllUserDefaultTemplatePath(printerAddress, formName);
                                if (!isDirectlyInCategoryDirectory(printerAllUserTemplatePath)) {
                                    continue;
                                }
                                TemplateManager.saveTemplateFormContentToPath(printerAllUserTemplatePath, formContent);
                            }
                        }
                    } catch (Throwable e) {
                        // Any failure ends the copy early but is only printed. The dialog is still
                        // dismissed and the listener still called below, and forms already saved
                        // remain.
                        e.printStackTrace();
                    }
                    // The dialog and listener must be touched on the UI thread, so they are posted
                    // back through the activity.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dialog.dismiss();
                                if (listener != null) {
                                    listener.onReadTemplatesFinished();
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }).start();
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.dialog_current_not_connected_to_printer_whether_connect)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(activity, ConnectBleActivity.class));
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, null)
                    .show();
        }
    }
}
