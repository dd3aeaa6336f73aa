package com.renvobex.bluetoothPrint.app.bthelper;

import com.hc.bluetoothlibrary.DeviceModule;

/**
 * 发现设备ui发生改变回调
 */
public interface DiscoverNotifyChanged {
    /**
     * 更新蓝牙适配器上扫描到的设备列表
     * @param state 是否仍在扫描，扫描结束时为false
     * @param device 扫描到的设备
     */
    void update(boolean state, DeviceModule device);
    /**
     * BtHelper always passes state true here, once for each device reported.
     */
    void updateMessyCode(boolean state, DeviceModule device);
}
