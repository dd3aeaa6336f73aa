/*
 * Packs a file or directory tree into one zip archive. ZipFolder creates the archive's parent
 * directory, opens the stream and passes the source's parent path and name to ZipFiles. ZipFiles
 * recurses through directories and writes each file as an entry. Exceptions are printed and
 * swallowed at every level, so a failing child does not stop its siblings.
 */
package com.renvobex.bluetoothPrint.app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * 压缩文件和文件夹
     *
     * @param srcFilePath
     *            要压缩的文件或文件夹
     * @param zipFilePath
     *            压缩结果保存的路径
     */

    public static void ZipFolder(String srcFilePath, String zipFilePath) {

        try {
            File f = new File(zipFilePath);
            File p = f.getParentFile();
            // getParentFile returns null for a bare file name, and the Throwable catch absorbs
            // that before the archive is opened.
            if (!p.exists())
                p.mkdirs();

        }catch (Throwable e){
            e.printStackTrace();
        }
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(zipFilePath)));
            File sourceFile = new File(srcFilePath);
            // 压缩
            ZipFiles(sourceFile.getParent() + File.separator, sourceFile.getName(), out);
            out.finish();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 压缩文件和文件夹
     *
     * @param folderString
     *            所在文件夹路径
     * @param fileString
     *            压缩的文件或文件夹在 folderString 下的路径，如 "t/a/x.txt"
     * @param zipOutputSteam
     *            输出流
     */
    private static void ZipFiles(String folderString, String fileString, ZipOutputStream zipOutputSteam) {
        if(zipOutputSteam == null)
            return;
        try {
            File file = new File(folderString + fileString);

            if (file.isFile()) {
                // The name is the path below the source folder, e.g. "docs/a.txt" for
                // "<source>/docs/a.txt"; a source that is a file keeps its own name.
                ZipEntry zipEntry = new ZipEntry(fileString.substring(fileString.indexOf('/') + 1));
                FileInputStream inputStream = new FileInputStream(file);
                zipOutputSteam.putNextEntry(zipEntry);

                int len;
                byte[] buffer = new byte[4096];

                while ((len = inputStream.read(buffer)) != -1) {
                    zipOutputSteam.write(buffer, 0, len);
                }
                inputStream.close();

                zipOutputSteam.closeEntry();
            } else {
                // For a missing source, list returns null, and the resulting exception is caught
                // and printed below.
                String fileList[] = file.list();
                // 如果是空文件夹那么创建它
                if (fileList.length <= 0) {
                    // Empty folders get an entry ending in a separator so they survive extraction;
                    // an empty source folder "src" has no '/', so its entry is "src" plus the
                    // separator.
                    ZipEntry zipEntry = new ZipEntry(fileString.substring(fileString.indexOf('/') + 1) + File.separator);
                    zipOutputSteam.putNextEntry(zipEntry);
                    zipOutputSteam.closeEntry();
                }
                // 如果文件夹不为空则进行递归调用，对文件夹里的文件进行操作
                for (int i = 0; i < fileList.length; i++) {
                    // Children are joined with "/" so that stripping the first path component
                    // applies to every nested entry.
                    ZipFiles(folderString, fileString + "/" + fileList[i], zipOutputSteam);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
