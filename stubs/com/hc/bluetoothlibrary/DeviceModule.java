// Stand-in for the HC Bluetooth library's device entry (the library can't be had): name, MAC and
// whether it was paired before. Two entries with the same MAC are the same device.
package com.hc.bluetoothlibrary;

public class DeviceModule {
    private final String mName;
    private final String mMac;
    private final boolean mBeenConnected;

    public DeviceModule(String name, String mac, boolean beenConnected) {
        mName = name;
        mMac = mac;
        mBeenConnected = beenConnected;
    }

    public String getName() {
        return mName;
    }

    public String getMac() {
        return mMac;
    }

    public boolean isBeenConnected() {
        return mBeenConnected;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DeviceModule && mMac.equals(((DeviceModule) obj).mMac);
    }

    @Override
    public int hashCode() {
        return mMac.hashCode();
    }
}
