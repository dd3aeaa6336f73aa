/*
 * Receives data-side events. BtHelper forwards reading, readData and readNumber to it as they
 * arrive, before doing its own buffering, so readData sees the raw bytes with trailing zeros still
 * present.
 */
package com.renvobex.bluetoothPrint.app.bthelper;

import com.hc.bluetoothlibrary.DeviceModule;

/**
 * 读取数据回调
 */
public interface ReadDataNotifyEvent {

    void reading(boolean isReading);

    void readData(String uuid, byte[] buffer);

    void readNumber(int length);

    /**
     * 连接成功的回调
     * @param device 连接的设备
     */
    void connectSucceed(DeviceModule device);

    /**
     * 接收过程中错误断开的链接
     * @param device 错误断开的设备
     */
    void errorDisconnect(DeviceModule device);

    void readLog(String className, String message, String level);
}
