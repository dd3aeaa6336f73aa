package com.renvobex.bluetoothPrint.app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class OpenFileUtils {
    /**
     * The FileProvider declared in the manifest, which serves the app's files on external storage.
     */
    public static final String FileProviderAuthority = "com.renvobex.bluetoothPrint.app.fileprovider";

    /**
     * A chooser that sends the file with the given MIME type, readable by the receiving app.
     */
    public static Intent getFileShareIntent(File file, String mimeType, Context context) {
        Uri uri = FileProvider.getUriForFile(context, FileProviderAuthority, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, file.getName());
    }

    public static Intent getZipFileShareIntent(File file, Context context) {
        return getFileShareIntent(file, "application/zip", context);
    }
}
