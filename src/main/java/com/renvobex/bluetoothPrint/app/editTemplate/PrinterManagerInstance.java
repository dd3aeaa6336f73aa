/*
 * Holds one PrinterManager created when the class loads, shared by every caller.
 */
package com.renvobex.bluetoothPrint.app.editTemplate;

public class PrinterManagerInstance {
    private static PrinterManager m_printerManager = new PrinterManager();
    public static PrinterManager getPrinterManagerInstance() {
        return m_printerManager;
    }
}
