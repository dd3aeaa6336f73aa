// Stand-in for the HC Bluetooth library's callback interface (the library can't be had).
package com.hc.bluetoothlibrary;

public interface IBluetooth {
    void updateList(DeviceModule deviceModule);

    void connectSucceed(DeviceModule deviceModule);

    void updateEnd();

    void updateMessyCode(DeviceModule deviceModule);

    void readData(String uuid, byte[] value);

    void reading(boolean isReading);

    void errorDisconnect(DeviceModule deviceModule);

    void readNumber(int length);

    void readLog(String className, String message, String level);
}
