/*
 * Reads and writes whole files as byte arrays or UTF-8 text, deletes directory trees and formats
 * modification times. The methods report failure through a false or null result instead of
 * throwing, so callers must check what comes back. The BOM writer and the BOM reader are paired
 * through the shared three-byte marker.
 */
package com.renvobex.bluetoothPrint.app.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {
    /**
     * The UTF-8 byte order mark; the text writer puts it first and the reader strips it.
     */
    private static final byte[] Utf8Bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    /**
     * Deletes a file, or a directory with everything in it. True when nothing is left.
     */
    public static boolean delete(String path) {
        File file = new File(path);
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children are deleted first because File.delete only removes an empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child.getPath());
            }
        }
        // A path that was already missing also counts as success.
        return file.delete() || !file.exists();
    }

    /**
     * Writes the bytes, replacing the file and creating its missing parent directories.
     */
    public static boolean SaveBytesToFile(String filePath, byte[] data) {
        File file = new File(filePath);
        File parent = file.getParentFile();
        // The result of mkdirs isn't checked; if it fails, opening the stream below throws and the
        // method returns false.
        if (parent != null && !parent.exists()) parent.mkdirs();
        // FileOutputStream truncates an existing file, so shorter new data leaves no old bytes
        // behind.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static byte[] ReadBytesFromFile(String filePath) {
        try (InputStream in = new FileInputStream(filePath)) {
            return ReadBytesFromStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] ReadBytesFromStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
        return out.toByteArray();
    }

    public static String getFileLastModifiedTime(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) return null;
        // Formatted in the device's default time zone; null when the file is missing.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified()));
    }

    public static boolean SaveTextToFileInUtf8WithBoom(String dir, String fileName, String content) {
        byte[] text = content.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[Utf8Bom.length + text.length];
        System.arraycopy(Utf8Bom, 0, data, 0, Utf8Bom.length);
        System.arraycopy(text, 0, data, Utf8Bom.length, text.length);
        return SaveBytesToFile(dir + File.separator + fileName, data);
    }

    /**
     * Null when the file can't be read; a leading BOM is dropped.
     */
    public static String ReadTextFromFileInUtf8WithBoom(String dir, String fileName) {
        byte[] data = ReadBytesFromFile(dir + File.separator + fileName);
        if (data == null) return null;
        // Only an exact EF BB BF prefix is skipped. A file of fewer than three bytes skips the
        // check and is decoded as it is.
        int start = (data.length >= 3 && data[0] == Utf8Bom[0] && data[1] == Utf8Bom[1] && data[2] == Utf8Bom[2]) ? 3 : 0;
        return new String(data, start, data.length - start, StandardCharsets.UTF_8);
    }
}
