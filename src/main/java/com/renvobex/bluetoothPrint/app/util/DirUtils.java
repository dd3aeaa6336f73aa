package com.renvobex.bluetoothPrint.app.util;

import java.io.File;

public class DirUtils {
    /**
     * Copies the directory tree into dstDir, creating it and replacing files of the same name.
     */
    public static boolean DirUtils_CopyDir(String srcDir, String dstDir) {
        File[] children = new File(srcDir).listFiles();
        if (children == null) return false;
        new File(dstDir).mkdirs();
        for (File child : children) {
            String dst = dstDir + File.separator + child.getName();
            if (child.isDirectory() ? !DirUtils_CopyDir(child.getPath(), dst)
                    : !FileUtils.SaveBytesToFile(dst, FileUtils.ReadBytesFromFile(child.getPath()))) {
                return false;
            }
        }
        return true;
    }
}
