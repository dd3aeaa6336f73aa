/*
 * Receives log lines that BtHelper forwards only in development mode.
 */
package com.renvobex.bluetoothPrint.app.bthelper;

/**
 * 日志输出回调
 */
public interface ReadLogNotifyEvent {

    void readLog(String className, String message, String level);
}
