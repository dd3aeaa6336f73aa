/*
 * Holds app options that are loaded and saved by MyApplication.
 */
package com.renvobex.bluetoothPrint.app;

public class AppConfigs {

    /**
     * Static, so this value is shared by every AppConfigs instance.
     */
    public static double m_dpi = 203;//每英寸点数。标准的打印机分辨率为203，300，600等

    /**
     * 保存后立即下载
     */
    public boolean EnableDownloadAfterSave;

}
