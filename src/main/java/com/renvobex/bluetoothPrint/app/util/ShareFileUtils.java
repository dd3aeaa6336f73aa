package com.renvobex.bluetoothPrint.app.util;

import android.app.Activity;

import java.io.File;

public class ShareFileUtils {
    private static final String XlsxMimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /**
     * Offers the Excel file to other apps through a chooser.
     */
    public static void shareFile(Activity activity, String filePath) {
        activity.startActivity(OpenFileUtils.getFileShareIntent(new File(filePath), XlsxMimeType, activity));
    }
}
