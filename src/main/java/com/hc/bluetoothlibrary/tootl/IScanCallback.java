package com.hc.bluetoothlibrary.tootl;

import com.hc.bluetoothlibrary.DeviceModule;

/**
 * 类说明：scanning equipment and the disconnection without callback
 */
public interface IScanCallback {
    /**
     * Update the device list at this function
     *
     * @param deviceModule
     */
    void updateRecycler(DeviceModule deviceModule);

    /**
     * Stop scan interface
     */
    void stopScan();
}
