/*
 * Extracts each zip entry that resolves inside the target directory, creating directories as
 * needed and copying files with a 1 KB buffer. unzipFile wraps decompressZipFile and turns any
 * thrown error into a false result after printing its stack trace.
 */
package com.renvobex.bluetoothPrint.app.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipUtils {  
	  
    /** 
     * 解压文件 
     * 
     * @param zipPath 
     *            要解压的目标文件 
     * @param descDir 
     *            指定解压目录 
     */  
    private static void decompressZipFile(String zipPath, String descDir) throws IOException  {  
        File file = new File(zipPath);  
        ZipFile zip = new ZipFile(file);  
        Enumeration<? extends ZipEntry> enumEntries = zip.entries();  
        // The canonical target gets a trailing separator so the prefix test below cannot match a
        // sibling such as "out2" when the target is "out".
        String descDirPath = new File(descDir).getCanonicalPath() + File.separator;
        while( enumEntries.hasMoreElements()) {
            ZipEntry entry = enumEntries.nextElement();
            String zipEntryName = entry.getName();  
            InputStream in = null;
            OutputStream out = null;
                // 判断路径是否存在,不存在则创建文件路径
            String FileName = descDir +"/"+ zipEntryName ;
            // 跳过解压目录之外的条目
            if (!new File(FileName).getCanonicalPath().startsWith(descDirPath)) {
                continue;
            }
            // Directory entries only create their path; file entries also create their own parent,
            // so archives without directory entries still extract.
            if (entry.isDirectory()) {
                System.out.println("正在创建解压目录 - " + zipEntryName);
                File zipFile = new File(FileName);
                if (!zipFile.exists()) {
                    zipFile.mkdirs();
                }
                continue;
            } else {
                System.out.println("正在创建解压文件 - " + zipEntryName);
                // FileName always holds the "/" added above, so lastIndexOf never returns -1; with
                // descDir "out" and entry "a/b.txt" this yields "out/a".
                String zipDir = FileName.substring(0, FileName.lastIndexOf("/"));     //文件路径
                File zipDirFile = new File(zipDir);
                if (!zipDirFile.exists()) {
                    zipDirFile.mkdirs();
                }
            }


            out = new BufferedOutputStream(new FileOutputStream(descDir  +"/"+zipEntryName));
            in = new BufferedInputStream(zip.getInputStream(entry));
            int readLen = 0; byte[] buf = new byte[1024];
            readLen = in.read(buf);  
            while (readLen != -1) {
                out.write(buf, 0, readLen);
                readLen = in.read(buf);
            }
            out.close();
        }
        zip.close();
    }

    /*
    * 解压，成功返回true
    * */
    public static boolean unzipFile(String zipPath, String descDir){
        // flag becomes true only if decompressZipFile returns normally; catching Throwable turns
        // any failure, such as a missing archive, into false.
        boolean flag = false;
        try {
            decompressZipFile(zipPath,descDir);
            flag = true;
        }catch (Throwable e){
            e.printStackTrace();
        }
        return flag;
    }

}
