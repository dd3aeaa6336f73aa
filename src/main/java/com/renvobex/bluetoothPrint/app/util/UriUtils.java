package com.renvobex.bluetoothPrint.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.renvobex.bluetoothPrint.MyApplication;

import java.io.InputStream;

public class UriUtils {
    /**
     * The display name of a content Uri, else the last path segment; null if neither is known.
     */
    public static String GetUriName(Uri uri) {
        String name = queryColumn(MyApplication.getmContext(), uri, OpenableColumns.DISPLAY_NAME);
        return name != null ? name : uri.getLastPathSegment();
    }

    /**
     * The whole content behind the Uri, or null when it can't be read.
     */
    public static byte[] ReadFromFile(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return FileUtils.ReadBytesFromStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The file path of the image picked with ACTION_PICK, or null.
     */
    public static String getImagePath(Context context, Intent data) {
        Uri uri = data.getData();
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        return queryColumn(context, uri, MediaStore.Images.Media.DATA);
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        if (context == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
