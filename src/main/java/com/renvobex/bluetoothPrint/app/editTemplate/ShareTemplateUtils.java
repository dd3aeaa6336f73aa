/*
 * Exports a template as a zip and imports files received through a Uri. shareTemplate zips the
 * template's directory into a sibling .zip file and starts a share intent for it.
 * handleSharedTemplateUri saves a received .zip next to the local template directory named after
 * the file and unpacks it there, or saves a received .xlsx or .xls file as goods.xlsx in the
 * import directory. The do-while(false) block lets each failed check break out to a single return
 * of false.
 */
package com.renvobex.bluetoothPrint.app.editTemplate;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.renvobex.bluetoothPrint.app.util.FileUtils;
import com.renvobex.bluetoothPrint.app.util.OpenFileUtils;
import com.renvobex.bluetoothPrint.app.util.UnzipUtils;
import com.renvobex.bluetoothPrint.app.util.UriUtils;
import com.renvobex.bluetoothPrint.app.util.ZipUtils;

import java.io.File;

public class ShareTemplateUtils {
    private static final String ShareFileSuffix = ".zip";
    public static void shareTemplate(Activity activity, TemplatePath templatePath) {
        String sourcePath = TemplateManager.getTemplateNameDirectory(templatePath);
        String outPath = sourcePath + ShareFileSuffix;
        ZipUtils.ZipFolder(sourcePath, outPath);
        activity.startActivity(OpenFileUtils.getZipFileShareIntent(new File(outPath), activity));
    }

    public static boolean handleSharedTemplateUri(Activity activity, Uri uri) {
        boolean ret = false;
        do {
            if (uri == null) {
                break;
            }
            String fileName = UriUtils.GetUriName(uri);
            Log.e("ShareTemplateUtils",String.valueOf(fileName));
            if (fileName == null){
                break;
            }
            if (fileName.endsWith(ShareFileSuffix)) {
                // replace removes every occurrence, so "Labels.zip" gives "Labels".
                String templateName = fileName.replace(ShareFileSuffix, "");
                Log.e("ShareTemplateUtils",templateName);
                // Rejects empty, ".", ".." and names holding a slash, backslash or NUL, so the
                // name maps to exactly one directory entry under the template root.
                if (!isSingleNameComponent(templateName)) {
                    break;
                }
                String templateNameDirectory = TemplateManager.getTemplateNameDirectory(TemplateManager.getLocalDefaultTemplatePath(templateName));
                String sharedTemplateFile = templateNameDirectory + ShareFileSuffix;
                Log.e("ShareTemplateUtils",sharedTemplateFile);
                byte[] fileContent = UriUtils.ReadFromFile(activity, uri);
                if (fileContent == null || fileContent.length <= 0) {
                    break;
                }
                // The archive is written to disk first because unzipFile takes a file path.
                if (!FileUtils.SaveBytesToFile(sharedTemplateFile, fileContent)) {
                    break;
                }
                if (!UnzipUtils.unzipFile(sharedTemplateFile, templateNameDirectory)) {
                    break;
                }
                ret = true;
            }
            // import an Excel goods file
            else if(fileName.endsWith(".xlsx") || fileName.endsWith(".xls")){

                // ".xlsx" is removed before ".xls": in the other order "a.xlsx" would become "ax".
                // The result is only logged.
                String templateName = fileName.replace(".xlsx", "").replace(".xls","");
                Log.e("ShareTemplateUtils",templateName);
                String templateNameDirectory = TemplateManager.getImportDirectory();
                // Both spreadsheet suffixes are saved under this single fixed name, replacing any
                // earlier import.
                String sharedTemplateFile = templateNameDirectory + "/goods.xlsx";

                byte[] fileContent = UriUtils.ReadFromFile(activity, uri);
                if (fileContent == null || fileContent.length <= 0) {
                    break;
                } else {
                    Log.e("ShareTemplateUtils",templateNameDirectory);
                    if(!FileUtils.SaveBytesToFile(sharedTemplateFile, fileContent)) {
                        break;
                    } else {
                        Log.e("ShareTemplateUtils","Over");
                        ret = true;
                    }
                }

            }
        } while(false);
        return ret;
    }

    private static boolean isSingleNameComponent(String name) {
        return !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

}
