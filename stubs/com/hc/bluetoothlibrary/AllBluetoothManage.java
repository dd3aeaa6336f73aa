// Stand-in for the HC Bluetooth library's manager (the radio is a device): a scan finds the
// simulated scale (SimulatedScale.instance), a connect reaches it, and every frame sent is
// answered by it.
package com.hc.bluetoothlibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AllBluetoothManage {
    static final long ScanReportDelayMs = 300;
    static final long ScanWindowMs = 3000;
    static final long ConnectDelayMs = 1000;

    private static final ExecutorService mLink = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final IBluetooth mCallback;
    private final Runnable mScanEnd;
    private volatile DeviceModule mConnected;

    public AllBluetoothManage(Context context, IBluetooth callback) {
        mCallback = callback;
        mScanEnd = callback::updateEnd;
    }

    public boolean isStartBluetooth() {
        return true;
    }

    public boolean bleScan() {
        return mixScan();
    }

    /**
     * Reports the simulated scale on the main looper shortly after, then the end of the scan.
     */
    public boolean mixScan() {
        stopScan();
        final DeviceModule found = SimulatedScale.instance.deviceModule();
        mMainHandler.postDelayed(mScanEnd, ScanWindowMs);
        mMainHandler.postAtTime(() -> mCallback.updateList(found), mScanEnd, SystemClock.uptimeMillis() + ScanReportDelayMs);
        return true;
    }

    public void stopScan() {
        mMainHandler.removeCallbacksAndMessages(mScanEnd);
        mMainHandler.removeCallbacks(mScanEnd);
    }

    /**
     * Connects a moment later on the main looper; a device that isn't the simulated scale can't be
     * reached and is reported through errorDisconnect.
     */
    public void connect(final DeviceModule device) {
        mMainHandler.postDelayed(() -> {
            if (device.getMac().equals(SimulatedScale.instance.mac)) {
                mConnected = device;
                mCallback.connectSucceed(device);
            } else {
                mCallback.errorDisconnect(device);
            }
        }, ConnectDelayMs);
    }

    /**
     * Drops the link without any callback.
     */
    public void disconnect(DeviceModule device) {
        if (device == null || device.equals(mConnected)) mConnected = null;
    }

    /**
     * Sends the frame over the link. The scale's whole reply frame (if it answers) is delivered
     * before the written length, so no reply can be taken for the next request's.
     */
    public void sendData(final DeviceModule device, final byte[] data) {
        if (device == null || !device.equals(mConnected)) return;
        final byte[] frame = data.clone();
        mLink.execute(() -> {
            byte[] reply = SimulatedScale.instance.onFrame(frame);
            if (reply != null) mCallback.readData(SimulatedScale.ServiceUuid, reply);
            mCallback.readNumber(frame.length);
        });
    }
}
