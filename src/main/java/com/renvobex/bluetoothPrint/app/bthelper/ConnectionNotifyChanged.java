package com.renvobex.bluetoothPrint.app.bthelper;

import com.hc.bluetoothlibrary.DeviceModule;

/**
 * 连接发生改变回调
 */
public interface ConnectionNotifyChanged{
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
}
