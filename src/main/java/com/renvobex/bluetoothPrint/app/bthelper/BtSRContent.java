package com.renvobex.bluetoothPrint.app.bthelper;

//设备返回的数据格式定义
public class BtSRContent {
    /**
     * bufLength stays 0 and bufferRecv stays null when parsing fails.
     */
    public int bufLength;//长度
    public byte[] bufferRecv;//内容buffer
    public boolean needTrans;//后续是否需要继续转换
}
