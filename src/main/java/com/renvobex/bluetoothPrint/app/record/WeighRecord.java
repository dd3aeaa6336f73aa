/*
 * Holds one weighing result as a plain record whose public fields mirror, one for one, the columns
 * of the WeighRecord table; the DAO writes these fields into rows and builds new instances from
 * query cursors.
 */
package com.renvobex.bluetoothPrint.app.record;

/**
 *
 * @Description:称重记录
 */
public class WeighRecord
{
    /**
     * Left null on new records, since insert never writes it and the database assigns the key.
     */
    public Long   Id;          //主键
    public String DeviceMac;      //设备地址
    public String DateTime;        //称重时间
    public float NetWeight;      //净重
    public float TareWeight;    //皮重
    public float GrossWeight;  //毛重
    public String Unit;            //单位
    public float LowValue;        //下限值
    public float HighValue;         //上限值
    public float Sam;             //样本
    public float Countp;          //件数
    public String ProductCode;	   //商品编号
    public String ProductName;     //商品名称
    public String WeighType;       //称重方式
    public String Ext1;
    public String Ext2;
    public String Ext3;
    public String Ext4;
    public String Ext5;
    public String Ext6;

    public String getDeviceMac() {
        return DeviceMac;
    }

    /**
     * Fields keep their defaults (null strings, 0 floats) until the DAO fills them from a cursor.
     */
    public WeighRecord(){}
    /**
     * Arguments follow the table's column order, except that pSign fills WeighType and pCount
     * fills Countp.
     */
    public WeighRecord(Long pId, String pMac, String pDateTime, float pNet, float pTare, float pGross,
                       String pUnit, float pLow, float pHigh, float pSam, float pCount, String pProCode, String pProName,String pSign,
                       String pExt1, String pExt2, String pExt3, String pExt4, String pExt5, String pExt6)
    {
        Id = pId;
        DeviceMac = pMac;
        DateTime = pDateTime;
        NetWeight = pNet;
        TareWeight = pTare;
        GrossWeight = pGross;
        Unit = pUnit;
        LowValue = pLow;
        HighValue = pHigh;
        Sam = pSam;
        Countp=pCount;
        ProductCode = pProCode;
        ProductName = pProName;
        WeighType = pSign;
        Ext1 = pExt1;
        Ext2 = pExt2;
        Ext3 = pExt3;
        Ext4 = pExt4;
        Ext5 = pExt5;
        Ext6 = pExt6;
    }
}
