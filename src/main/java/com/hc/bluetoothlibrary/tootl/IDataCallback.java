package com.hc.bluetoothlibrary.tootl;

/**
 * 类说明：To connect bluetooth, data communication interface callbacks
 */
public interface IDataCallback {
    /**
     * This method is to receive data function
     *
     * @param datas
     * @param name
     */
    void readData(byte[] datas, String name);

    /**
     * Connect failed interface
     *
     * @param name The name of Bluetooth
     */
    void connectionFail(String name, String message);

    /**
     * The connection is broken interface
     */
    void errorDisconnect(String name);

    /**
     * The connection is succeed interface
     */
    void connectionSucceed(String name);

    /**
     * Read bytes
     *
     * @param current The current data
     */
    void readNumber(int current);

    /**
     * Read the log
     *
     * @param log1    Value tag
     * @param log2    values
     * @param section The division
     */
    void readLog(String log1, String log2, String section);


    /**
     * Reading data
     *
     * @param flag flag
     */
    void reading(boolean flag);
}
