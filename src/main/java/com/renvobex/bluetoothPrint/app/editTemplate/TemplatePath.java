/*
 * Holds the five parts that place a template in the storage tree (source, user, device, category
 * and name) and builds slash-joined relative paths at each depth from them. The constants name the
 * source folders, and the static helpers build the device and default category parts.
 */
package com.renvobex.bluetoothPrint.app.editTemplate;

public class TemplatePath {
    public static final String TemplateSourceLocal = "LocalTemplates";
    public static final String TemplateSourcePrinter = "PrinterTemplates";
    public static final String TemplateSourceImport = "ImportDirectory";
    public static final String TemplateSourceExport = "ExportDirectory";
    public static final String TemplateSourceShared = "SharedTemplates";
    public static final String TemplateSourceCloud = "CloudTemplates";
    public TemplatePath() {

    }
    /**
     * Expects at least five slash-separated parts, in the same order getTemplateNamePath writes
     * them, e.g. "LocalTemplates/AllUser/dpi-203.0/cat/Label1". Fewer parts throw
     * ArrayIndexOutOfBoundsException, and parts after the fifth are ignored.
     */
    public TemplatePath(String path) {
        String[] items = path.split("/");
        m_templateSource = items[0];
        m_templateUser = items[1];
        m_templateDevice = items[2];
        m_templateCategory = items[3];
        m_templateName = items[4];
    }
    public TemplatePath(String templateSource, String templateUser, String templateDevice, String templateCategory, String templateName) {
        m_templateSource = templateSource;
        m_templateUser = templateUser;
        m_templateDevice = templateDevice;
        m_templateCategory = templateCategory;
        m_templateName = templateName;
    }
    public String m_templateSource;
    public String m_templateUser;
    public String m_templateDevice;
    public String m_templateCategory;
    public String m_templateName;

    public String getTemplateNamePath() {
        return m_templateSource + "/" + m_templateUser + "/" + m_templateDevice + "/" + m_templateCategory + "/" + m_templateName;
    }
    public String getTemplateCategoryPath() {
        return m_templateSource + "/" + m_templateUser + "/" + m_templateDevice + "/" + m_templateCategory;
    }
    public String getTemplateDevicePath() {
        return m_templateSource + "/" + m_templateUser + "/" + m_templateDevice;
    }
    public String getTemplateUserPath() {
        return m_templateSource + "/" + m_templateUser;
    }
    public String getTemplateSourcePath() {
        return m_templateSource;
    }

    /**
     * Formats with one decimal place in the default locale, so 203.0 gives "dpi-203.0". A locale
     * with a decimal comma gives "dpi-203,0", which is a different folder.
     */
    public static String getTemplateDeviceFromDpi(double dpi) {
        return String.format("dpi-%.1f", dpi);
    }
    /**
     * Colons and dashes become dots so the address works as one folder name: "AA:BB:CC:DD:EE:FF"
     * gives "address-AA.BB.CC.DD.EE.FF".
     */
    public static String getTemplateDeviceFromAddress(String address) {
        return "address-" + address.replace(":", ".").replace("-", ".");
    }
    public static String getDefaultTemplateCategory() {
        return "默认";
    }
}
