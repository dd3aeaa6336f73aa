/*
 * Maps TemplatePath values to folders under one root on external storage, and reads, writes,
 * lists, copies and deletes the templates kept there. Each template is a folder at
 * source/user/device/category/name under the root, holding a form text file and a CSV data file.
 * The directory helpers turn a TemplatePath into those folder strings, and every other method
 * builds on them. The local default and printer default helpers fill in the user, device and
 * category parts, so callers pass only a name or a printer address. Listing walks the real folder
 * tree, and the data methods convert between TemplateData and CSV text.
 */
package com.renvobex.bluetoothPrint.app.editTemplate;

import android.os.Environment;

import com.renvobex.bluetoothPrint.app.AppConfigs;
import com.renvobex.bluetoothPrint.app.util.DirUtils;
import com.renvobex.bluetoothPrint.app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateManager {
    private static final String main_dir_name = "示例App标签";
    /**
     * Fixed once, when the class loads, from the external storage root at that moment. Every path
     * in this class starts here.
     */
    private static final String main_dir_pathname = Environment.getExternalStorageDirectory() + "/" + main_dir_name;
    public static String getMainDirectory() { return main_dir_pathname; }

    /**
     * Each level drops the trailing parts of the path, so a TemplatePath with a null name or
     * category still yields a usable folder for the levels above. Calling the name level with a
     * null name would put the text "null" into the path.
     */
    public static String getTemplateNameDirectory(TemplatePath templatePath) { return getMainDirectory() + "/" + templatePath.getTemplateNamePath(); }
    public static String getTemplateCategoryDirectory(TemplatePath templatePath) { return getMainDirectory() + "/" + templatePath.getTemplateCategoryPath(); }
    public static String getTemplateDeviceDirectory(TemplatePath templatePath) { return getMainDirectory() + "/" + templatePath.getTemplateDevicePath(); }
    public static String getTemplateSourceDirectory(TemplatePath templatePath) { return getMainDirectory() + "/" + templatePath.getTemplateSourcePath(); }

    /**
     * Only the source part is used here, which is why the other four parts may be null.
     */
    public static String getExportDirectory() { return getTemplateSourceDirectory(new TemplatePath(TemplatePath.TemplateSourceExport, null, null, null, null)); }
    public static String getImportDirectory() { return getTemplateSourceDirectory(new TemplatePath(TemplatePath.TemplateSourceImport, null, null, null, null)); }
    public static String getSharedTemplatesDirectory() { return getTemplateSourceDirectory(new TemplatePath(TemplatePath.TemplateSourceShared, null, null, null, null)); }
    public static String getCloudTemplatesDirectory() { return getTemplateSourceDirectory(new TemplatePath(TemplatePath.TemplateSourceCloud, null, null, null, null)); }

    private static final String TemplateFormFileName = "form.txt";
    /**
     * Both files live directly inside the template's name folder, e.g.
     * root/LocalTemplates/AllUser/dpi-203.0/<category>/Label1/form.txt.
     */
    public static String getTemplateFormFilePathName(TemplatePath templatePath) { return getTemplateNameDirectory(templatePath) + "/" + TemplateFormFileName; }
    private static final String TemplateDataFileName = "data.csv";
    public static String getTemplateDataFilePathName(TemplatePath templatePath) { return getTemplateNameDirectory(templatePath) + "/" + TemplateDataFileName; }

    /**
     * Local templates are grouped by the configured print resolution. Changing AppConfigs.m_dpi
     * therefore makes templates saved under another value invisible to the local default helpers.
     */
    public static TemplatePath getLocalDefaultTemplatePath(String templateName) {
        String templateDevice = TemplatePath.getTemplateDeviceFromDpi(AppConfigs.m_dpi);
        String templateCategory = TemplatePath.getDefaultTemplateCategory();
        return new TemplatePath(TemplatePath.TemplateSourceLocal, "AllUser", templateDevice, templateCategory, templateName);
    }

    /**
     * Printer templates are grouped by printer address instead of resolution. A null name is
     * accepted when only the device folder is wanted, as in the two methods below.
     */
    public static TemplatePath getPrinterAllUserDefaultTemplatePath(String printerAddress, String templateName) {
        String templateDevice = TemplatePath.getTemplateDeviceFromAddress(printerAddress);
        String templateCategory = TemplatePath.getDefaultTemplateCategory();
        return new TemplatePath(TemplatePath.TemplateSourcePrinter, "AllUser", templateDevice, templateCategory, templateName);
    }
    public static String getPrinterAllUserTemplatesDirectory(String printerAddress) {
        TemplatePath templatePath = getPrinterAllUserDefaultTemplatePath(printerAddress, null);
        return getTemplateDeviceDirectory(templatePath);
    }
    /**
     * Covers every category under this printer's device folder, not just the default one.
     */
    public static List<TemplatePath> getPrinterAllUserTemplatePathList(String printerAddress) {
        TemplatePath templatePath = getPrinterAllUserDefaultTemplatePath(printerAddress, null);
        return getTemplatePathList(templatePath.m_templateSource, templatePath.m_templateUser, templatePath.m_templateDevice);
    }

    public static String getTemplateDataFilePathNameFromLocalDefaultTemplatePath(String templateName) {
        return getTemplateDataFilePathName(getLocalDefaultTemplatePath(templateName));
    }
    /**
     * Returns whatever FileUtils reports for data.csv of the named local default template, which
     * is the same file the local default data helpers read and write.
     */
    public static String getTemplateDataModifiedTimeFromLocalDefaultTemplatePath(String templateName) {
        return FileUtils.getFileLastModifiedTime(getTemplateDataFilePathNameFromLocalDefaultTemplatePath(templateName));
    }

    /**
     * Names are the subfolders of the category folder; plain files there are ignored. A missing or
     * unreadable folder gives an empty list instead of an error. The order is that of
     * File.listFiles, which is not sorted.
     */
    public static List<String> getTemplateNameList(TemplatePath templatePath) {
        List<String> template_name_list = new ArrayList<>();
        File category_directory = new File(getTemplateCategoryDirectory(templatePath));
        if (category_directory.exists()) {
            File[] files_in_category = category_directory.listFiles();
            if(files_in_category != null) {
                for(File file : files_in_category) {
                    if(file.isDirectory()) {
                        template_name_list.add(file.getName());
                    }
                }
            }
        }
        return template_name_list;
    }
    public static List<String> getTemplateNameListFromLocalDefaultTemplatePath() {
        TemplatePath templatePath = getLocalDefaultTemplatePath(null);
        return getTemplateNameList(templatePath);
    }
    /**
     * Same scan one level up: each subfolder of the device folder counts as a category.
     */
    public static List<String> getTemplateCategoryList(TemplatePath templatePath) {
        List<String> template_category_list = new ArrayList<>();
        File device_directory = new File(getTemplateDeviceDirectory(templatePath));
        if (device_directory.exists()) {
            File[] files_in_device = device_directory.listFiles();
            if(files_in_device != null) {
                for(File file : files_in_device) {
                    if(file.isDirectory()) {
                        template_category_list.add(file.getName());
                    }
                }
            }
        }
        return template_category_list;
    }

    /**
     * Lists the templates of one category. The temporary TemplatePath with a null name is used
     * only to find the category folder.
     */
    public static List<TemplatePath> getTemplatePathList(String templateSource, String templateUser, String templateDevice, String templateCategory) {
        List<TemplatePath> template_path_list = new ArrayList<>();
        List<String> template_name_list = getTemplateNameList(new TemplatePath(templateSource, templateUser, templateDevice, templateCategory, null));
        for (String template_name : template_name_list) {
            TemplatePath templatePath = new TemplatePath(templateSource, templateUser, templateDevice, templateCategory, template_name);
            template_path_list.add(templatePath);
        }
        return template_path_list;
    }
    /**
     * Walks each category folder and then each template folder inside it, so results are grouped
     * by category in listing order.
     */
    public static List<TemplatePath> getTemplatePathList(String templateSource, String templateUser, String templateDevice) {
        List<TemplatePath> template_path_list = new ArrayList<>();
        List<String> template_category_list = getTemplateCategoryList(new TemplatePath(templateSource, templateUser, templateDevice, null, null));
        for (String template_category : template_category_list) {
            List<String> template_name_list = getTemplateNameList(new TemplatePath(templateSource, templateUser, templateDevice, template_category, null));
            for (String template_name : template_name_list) {
                TemplatePath templatePath = new TemplatePath(templateSource, templateUser, templateDevice, template_category, template_name);
                template_path_list.add(templatePath);
            }
        }
        return template_path_list;
    }

    /**
     * Acts on the name folder, which holds both the form and the data file.
     */
    public static boolean deleteTemplateFromPath(TemplatePath templatePath) {
        return FileUtils.delete(getTemplateNameDirectory(templatePath));
    }
    public static boolean deleteTemplateFromLocalDefaultPath(String templateName) {
        return deleteTemplateFromPath(getLocalDefaultTemplatePath(templateName));
    }
    /**
     * Copies the name folder as a unit. The destination folder comes from the destination path, so
     * choosing that path can rename the template or move it to another source.
     */
    public static boolean copyTemplateFromPath(TemplatePath templateSourcePath, TemplatePath templateDstPath) {
        return DirUtils.DirUtils_CopyDir(getTemplateNameDirectory(templateSourcePath), getTemplateNameDirectory(templateDstPath));
    }
    /**
     * Keeps the source template's name but places it under the local default user, device and
     * category.
     */
    public static boolean copyTemplateFromPathToLocalDefaultPath(TemplatePath templateSourcePath) {
        return copyTemplateFromPath(templateSourcePath, getLocalDefaultTemplatePath(templateSourcePath.m_templateName));
    }

    /**
     * Checks only that the name folder exists, not that form.txt or data.csv is inside it.
     */
    public static boolean isTemplatePathExist(TemplatePath templatePath) {
        File template_name_directory = new File(getTemplateNameDirectory(templatePath));
        return template_name_directory.exists();
    }

    /**
     * The form is stored as opaque text; the list adapter later parses it with
     * EPLUtils.createPageViewFromJsonString.
     */
    public static boolean saveTemplateFormContentToPath(TemplatePath templatePath, String content) {
        return FileUtils.SaveTextToFileInUtf8WithBoom(getTemplateNameDirectory(templatePath), TemplateFormFileName, content);
    }
    public static String readTemplateFormContentFromPath(TemplatePath templatePath) {
        return FileUtils.ReadTextFromFileInUtf8WithBoom(getTemplateNameDirectory(templatePath), TemplateFormFileName);
    }
    public static boolean saveTemplateFormContentToLocalDefaultPath(String templateName, String content) {
        return saveTemplateFormContentToPath(getLocalDefaultTemplatePath(templateName), content);
    }
    public static String readTemplateFormContentFromLocalDefaultPath(String templateName) {
        return readTemplateFormContentFromPath(getLocalDefaultTemplatePath(templateName));
    }

    /**
     * Writes data.csv as a header of field names followed by one row per item, with values joined
     * by commas and each line ended with CRLF. Rows follow the header order, and a field missing
     * from an item's map is written as an empty value. For fields [name, qty] and one item
     * {name=pen}, the text is the line "name,qty" then the line "pen,". Values are written without
     * quoting, so the reader below depends on no value holding a comma or line break.
     */
    public static boolean saveTemplateDataToPath(TemplatePath templatePath, TemplateData templateData) {
        StringBuilder builder = new StringBuilder();
        // The last field ends the line instead of adding a comma. With no fields at all, neither a
        // header nor any row text is written.
        for (int field_index = 0; field_index<templateData.m_dataFieldList.size(); field_index++) {
            builder.append(templateData.m_dataFieldList.get(field_index));
            if (field_index==templateData.m_dataFieldList.size()-1) {
                builder.append("\r\n");
            }
            else {
                builder.append(",");
            }
        }
        for (int item_index = 0; item_index<templateData.m_dataItemList.size(); item_index++) {
            Map<String, String> dataItem = templateData.m_dataItemList.get(item_index);
            for (int field_index = 0; field_index<templateData.m_dataFieldList.size(); field_index++) {
                String fieldValue = dataItem.get(templateData.m_dataFieldList.get(field_index));
                if (fieldValue == null) { fieldValue = ""; }
                builder.append(fieldValue);
                if (field_index==templateData.m_dataFieldList.size()-1) {
                    builder.append("\r\n");
                }
                else {
                    builder.append(",");
                }
            }
        }
        return FileUtils.SaveTextToFileInUtf8WithBoom(getTemplateNameDirectory(templatePath), TemplateDataFileName, builder.toString());
    }
    /**
     * Parses data.csv back into a TemplateData. Null or empty text yields an empty TemplateData
     * rather than null.
     */
    public static TemplateData readTemplateDataFromPath(TemplatePath templatePath) {
        String templateDataCsv = FileUtils.ReadTextFromFileInUtf8WithBoom(getTemplateNameDirectory(templatePath), TemplateDataFileName);
        TemplateData templateData = new TemplateData();
        if (templateDataCsv != null && templateDataCsv.isEmpty() == false) {
            // CRLF is normalised first so files with either line ending split the same way.
            // String.split drops trailing empty strings, so a final line break adds no empty row,
            // but a blank line in the middle becomes a row of empty values.
            String[] lines = templateDataCsv.replace("\r\n","\n").split("\n");
            if (lines != null && lines.length > 0) {
                String fields = lines[0];
                // Header names are taken as written, with no trimming. A repeated name keeps one
                // map key, and in each row the later column's value wins.
                String[] fieldList = fields.split(",");
                for (String field : fieldList) {
                    templateData.m_dataFieldList.add(field);
                }
                for (int index = 1; index < lines.length; index++) {
                    String line = lines[index];
                    // split also drops trailing empty values: "pen," gives only [pen], so with
                    // fields [name, qty] the loop below must fill qty with "". Values beyond the
                    // header's length are ignored.
                    String[] items = line.split(",");
                    // Missing trailing values become empty strings
                    Map<String, String> dataItem = new HashMap<>();
                    for (int fieldIndex = 0; fieldIndex < templateData.m_dataFieldList.size(); fieldIndex++) {
                        String field = templateData.m_dataFieldList.get(fieldIndex);
                        if (fieldIndex < items.length) {
                            String item = items[fieldIndex];
                            dataItem.put(field, item);
                        }
                        else {
                            dataItem.put(field, "");
                        }
                    }
                    templateData.m_dataItemList.add(dataItem);
                }
            }
        }
        return templateData;
    }
    /**
     * Returns the raw CSV text without parsing it.
     */
    public static String readTemplateDataStringFromPath(TemplatePath templatePath) {
        return FileUtils.ReadTextFromFileInUtf8WithBoom(getTemplateNameDirectory(templatePath), TemplateDataFileName);
    }
    public static boolean saveTemplateDataToLocalDefaultPath(String templateName, TemplateData templateData) {
        return saveTemplateDataToPath(getLocalDefaultTemplatePath(templateName), templateData);
    }
    public static TemplateData readTemplateDataFromLocalDefaultPath(String templateName) {
        return readTemplateDataFromPath(getLocalDefaultTemplatePath(templateName));
    }
    public static String readTemplateDataStringFromLocalDefaultPath(String templateName) {
        return readTemplateDataStringFromPath(getLocalDefaultTemplatePath(templateName));
    }
}
