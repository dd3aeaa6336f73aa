/*
 * Holds one weighing record as sixteen private fields, each exposed as a SmartTable column with a
 * distinct id from 0 through 15 that the table uses to order its columns. The class has no
 * accessors or logic. Values are set only through the all-field constructor, and the no-argument
 * constructor leaves the strings null and the numbers zero.
 */
package com.renvobex.bluetoothPrint.app.Demo;

import com.bin.david.form.annotation.SmartColumn;
import com.bin.david.form.annotation.SmartTable;

@SmartTable(name = "称重记录表")
public class WeighInfo {
    @SmartColumn(id = 0, name = "设备MAC")
    private String DeviceMac;

    @SmartColumn(id = 1, name = "日期时间")
    private String DateTime;

    @SmartColumn(id = 2, name = "净重")
    private float NetWeight;

    @SmartColumn(id = 3, name = "皮重")
    private float TareWeight;

    @SmartColumn(id = 4, name = "单位")
    private String Unit;

    @SmartColumn(id = 5, name = "下限")
    private float LowValue;

    @SmartColumn(id = 6, name = "上限")
    private float HighValue;

    @SmartColumn(id = 7, name = "单重")
    private float Sam;

    @SmartColumn(id = 8, name = "数量")
    private int Countp;

    @SmartColumn(id = 9, name = "代码")
    private String ProductCode;

    @SmartColumn(id = 10, name = "名称")
    private String ProductName;

    @SmartColumn(id = 11, name = "称重类型")
    private String WeighType;

    @SmartColumn(id = 12, name = "扩展1")
    private String Ext1;

    @SmartColumn(id = 13, name = "扩展2")
    private String Ext2;

    @SmartColumn(id = 14, name = "扩展3")
    private String Ext3;

    @SmartColumn(id = 15, name = "扩展4")
    private String Ext4;

    public WeighInfo() {
    }

    /**
     * Arguments follow the same order as the column ids, from DeviceMac first to Ext4 last.
     * Because many neighbouring parameters share a type, swapping two of them compiles and
     * silently swaps the columns shown.
     */
    public WeighInfo(String deviceMac,String dateTime, float netWeight, float tareWeight, String unit, float lowValue, float highValue, float sam, int countp, String productCode, String productName, String weighType, String ext1, String ext2, String ext3, String ext4) {
        DeviceMac = deviceMac;
        DateTime = dateTime;
        NetWeight = netWeight;
        TareWeight = tareWeight;
        Unit = unit;
        LowValue = lowValue;
        HighValue = highValue;
        Sam = sam;
        Countp = countp;
        ProductCode = productCode;
        ProductName = productName;
        WeighType = weighType;
        Ext1 = ext1;
        Ext2 = ext2;
        Ext3 = ext3;
        Ext4 = ext4;
    }
}
