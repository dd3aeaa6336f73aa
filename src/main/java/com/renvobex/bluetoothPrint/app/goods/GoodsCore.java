/*
 * Holds one stored value: its key Id, its text Value, a ValueType and a ValueGroup, the same four
 * columns that GoodsCoreDao maps to and from the Goods table. equals and hashCode depend on Value
 * alone, so two objects with different Ids, types or groups but the same text are equal.
 */
package com.renvobex.bluetoothPrint.app.goods;

public class GoodsCore
{
    /**
     * 主键
     */
    public int Id;
    /**
     * 值
     */
    public String Value;

    public String getValue()
    {
        return Value;
    }
    /**
     * 类型（商品号、商品，商品名 等等）
     */
    public int ValueType;
    /**
     * 组别
     */
    public int ValueGroup;


    public GoodsCore()
    {
    }

    public GoodsCore(int id, String value, int valueType, int valueGroup)
    {
        Id = id;
        Value = value;
        ValueType = valueType;
        ValueGroup = valueGroup;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean bResult = false;
        do
        {
            if (this == obj)
            {
                bResult = true;
                break;
            }

            if (obj == null)
            {
                bResult = false;
                break;
            }

            if (!(obj instanceof GoodsCore))
            {
                bResult = false;
                break;
            }

            final GoodsCore that = (GoodsCore) obj;
            // A null Value equals only another null Value; a non-null Value defers to
            // String.equals, which is false when the other Value is null.
            if (this.getValue() == null)
            {
                if (that.getValue() != null)
                {
                    bResult = false;
                    break;
                }

                bResult = true;
                break;
            }

            bResult = this.getValue().equals(that.getValue());
        } while (false);

        return bResult;
    }

    @Override
    public int hashCode()
    {
        int result = 31;
        // A null Value hashes to 31, the same as "", which is allowed because unequal objects may
        // share a hash.
        result = result + (getValue() != null ? getValue().hashCode() : 0);
        return result;
    }
}
