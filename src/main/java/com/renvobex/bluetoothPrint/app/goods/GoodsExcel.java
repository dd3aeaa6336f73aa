/*
 * Holds one goods name and goods code pair as plain strings, with getters that return the fields
 * unchanged.
 */
package com.renvobex.bluetoothPrint.app.goods;

public class GoodsExcel
{
    //商品名称
    public String GoodsName;
    //商品编码
    public String GoodsCode;

    public String getGoodsCode()
    {
        return GoodsCode;
    }

    public String getGoodsName()
    {
        return GoodsName;
    }
}
