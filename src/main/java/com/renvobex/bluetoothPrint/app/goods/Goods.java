/*
 * Combines a goods number and a goods name, each held as a GoodsCore, with a used flag and a group
 * into one entry. equals and hashCode look only at the two text values, so entries that differ
 * just in Id, ValueType, IsUsed or Group count as equal. compareTo puts used entries before unused
 * ones and then orders them by goods number as text, so a sorted list shows the current items
 * first.
 */
package com.renvobex.bluetoothPrint.app.goods;

public class Goods implements Comparable<Goods>
{
    /**
     * 商品号
     */
    public GoodsCore Param0;
    /**
     * 商品名
     */
    public GoodsCore Param1;
    /**
     * 当前
     */
    public boolean IsUsed;
    /**
     * 组别
     */
    public int Group;

    public String getGoodsNo()
    {
        // A missing Param0 gives "", but a Param0 whose Value is null still returns null; this is
        // why equals tests both getters for null.
        return Param0 == null ? "" : Param0.Value;
    }

    public String getGoodsName()
    {
        return Param1 == null ? "" : Param1.Value;
    }


    @Override
    public boolean equals(Object obj)
    {
        boolean bResult = false;
        // The body runs once; each break jumps to the single return with bResult already set.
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

            if (!(obj instanceof Goods))
            {
                bResult = false;
                break;
            }

            final Goods that = (Goods) obj;
            // When both numbers are present the names decide: two present names must match by
            // equals, otherwise both names must be null.
            if (this.getGoodsNo() != null && that.getGoodsNo() != null)
            {
                if (this.getGoodsName() != null && that.getGoodsName() != null)
                {
                    bResult = this.getGoodsNo().equals(that.getGoodsNo()) && this.getGoodsName().equals(that.getGoodsName());
                }
                else if (this.getGoodsNo().equals(that.getGoodsNo()) && this.getGoodsName() == that.getGoodsName())
                {
                    //逻辑来个都为空
                    bResult = true;
                }
                else
                {
                    bResult = false;
                }
            }
            else
            {
                if (this.getGoodsName() != null && that.getGoodsName() != null)
                {
                    // At least one number is null here, so the numbers match only when both are.
                    bResult = this.getGoodsNo() == that.getGoodsNo() && this.getGoodsName().equals(that.getGoodsName());
                }
                else if (this.getGoodsNo() == that.getGoodsNo() && this.getGoodsName() == that.getGoodsName())
                {
                    //逻辑来个都为空
                    bResult = true;
                }
                else
                {
                    bResult = false;
                }
            }
        } while (false);

        return bResult;
    }

    @Override
    public int hashCode()
    {
        int result = 31;
        // For number "A" (hash 65) and name "" (hash 0) this gives 31 + 65 = 96, then 96 + (96 *
        // 231 + 0) = 22272. A missing part adds 0, the same as the "" the getters return for it,
        // so entries equal under equals share a hash; int overflow just wraps.
        result = result + ((Param0 != null && Param0.Value != null) ? Param0.Value.hashCode() : 0);
        result = result + (result * 231 + ((Param1 != null && Param1.Value != null) ? Param1.Value.hashCode() : 0));
        return result;
    }

    /**
     * 该函数 return负数不交换，return正数交换
     * @param goods
     * @return
     */
    @Override
    public int compareTo(Goods goods)
    {
        //正在用的排序到上面
        if (this.IsUsed && !goods.IsUsed)
        {
            return -1;
        }
        else if (goods.IsUsed && !this.IsUsed)
        {
            return 1;
        }
        // Two used or two unused entries fall back to string order of goods numbers, so both
        // numbers must be non-null here.
        return this.getGoodsNo().compareTo(goods.getGoodsNo());
    }
}
