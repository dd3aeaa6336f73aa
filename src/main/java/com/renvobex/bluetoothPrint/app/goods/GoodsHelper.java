/*
 * Stores each goods item as two rows through GoodsCoreDao, a type 0 code row (Param0) and a type 1
 * name row (Param1) sharing one ValueGroup, and rebuilds items by grouping rows on that value.
 * maxGoodsCount follows the DAO's last group; GoodsImportShowDialog reads it to number new groups,
 * so Init should run after construction.
 */
package com.renvobex.bluetoothPrint.app.goods;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsHelper {
    public GoodsHelper(Context cxt) {

        this.goodsCoreDao = new GoodsCoreDao(cxt);
    }
    /**
     * Without this call maxGoodsCount stays 0 until a Remove or RemoveAll reloads it.
     */
    public void Init(){
        maxGoodsCount=goodsCoreDao.getLastGroup();
    }
    GoodsCoreDao goodsCoreDao;
    int maxGoodsCount = 0;

    public boolean Add(Goods goods) {
        GoodsCore goodsCore = new GoodsCore();
        goodsCore.Value = goods.Param1.Value;
        boolean result1 = goodsCoreDao.isExistGoods(goodsCore);
        goodsCore.Value = goods.Param0.Value;
        boolean result2 = goodsCoreDao.isExistGoods(goodsCore);
        // Rejected only when both the name and the code already exist; a pair whose code alone
        // exists is still inserted.
        if (result1 == true && result2 == true) return false;
        goodsCore.Value = goods.Param0.Value;
        goodsCore.ValueType = 0;
        goodsCore.ValueGroup = goods.Param0.ValueGroup;
        boolean result = goodsCoreDao.insertGoods(goodsCore);
        // The same object is reused, so the name row keeps Param0's ValueGroup rather than
        // Param1's.
        goodsCore.Value = goods.Param1.Value;
        goodsCore.ValueType = 1;
        boolean result3 = goodsCoreDao.insertGoods(goodsCore);
        if (result && result3) maxGoodsCount++;
        return result && result3;

    }

    public boolean Update(Goods goods) {
        boolean result = goodsCoreDao.updateGoods(goods.Param0);
        boolean result2 = goodsCoreDao.updateGoods(goods.Param1);

        return result && result2;

    }

    public boolean Remove(Goods goods) {
        boolean result =goodsCoreDao.deleteGoods(goods.Param0);
        if (result) {
            // The name row is deleted only after the code row's delete succeeded, and the count is
            // then reloaded from the DAO rather than decremented.
            result=goodsCoreDao.deleteGoods(goods.Param1);
            maxGoodsCount=goodsCoreDao.getLastGroup();
            return result;
        } else {
            return false;
        }

    }

    public boolean RemoveAll() {
        boolean result = goodsCoreDao.deleteAllGoods();
        maxGoodsCount=goodsCoreDao.getLastGroup();

        return result;
    }

    public List<Goods> getAllGoods() {
        List<GoodsCore> goodsList = goodsCoreDao.getAllGoods();
        // Returns null, not an empty list, when there are no rows.
        if(goodsList==null || goodsList.size()==0)return null;

        Map<Integer, Goods> goodsMap = new HashMap<>();
        for (GoodsCore goods : goodsList) {
            Goods tempG;
            if (goodsMap.containsKey(goods.ValueGroup)) {
                tempG = goodsMap.get(goods.ValueGroup);
            } else {
                tempG = new Goods();
            }
            // Example: rows (group 3, type 0, A01) and (group 3, type 1, Apple) become one Goods
            // with Group 3, Param0 A01 and Param1 Apple; a group with one row leaves the other
            // Param null.
            if (goods.ValueType == 0) {
                tempG.Param0 = new GoodsCore(goods.Id, goods.Value, 0,goods.ValueGroup);
            } else if (goods.ValueType == 1) {
                tempG.Param1 = new GoodsCore(goods.Id, goods.Value, 1,goods.ValueGroup);
            }
            tempG.Group = goods.ValueGroup;
            goodsMap.put(goods.ValueGroup, tempG);
        }
        // Order follows HashMap iteration, not row or group order.
        return new ArrayList<Goods>(goodsMap.values());
    }

    public boolean AddByList(List<Goods> goodsList) {

        List<GoodsCore> goodsCoreList = new ArrayList<GoodsCore>();
        for (int i = 0; i < goodsList.size(); i++) {
            GoodsCore goodsCore = new GoodsCore();
            goodsCore.Value = goodsList.get(i).Param0.Value;

            goodsCore.ValueType = 0;
            goodsCore.ValueGroup = goodsList.get(i).Param0.ValueGroup;
            goodsCoreList.add(goodsCore);

            goodsCore = new GoodsCore();
            goodsCore.Value = goodsList.get(i).Param1.Value;

            goodsCore.ValueType = 1;
            goodsCore.ValueGroup = goodsList.get(i).Param1.ValueGroup;
            goodsCoreList.add(goodsCore);

        }
        boolean result = goodsCoreDao.insertGoodsList(goodsCoreList);
        // Each Goods adds two rows but counts as one, so the count rises by the list size.
        if (result) maxGoodsCount += goodsList.size();
        return result;
    }

    public boolean writePrintSet() {
        return false;
    }

    public Goods readPrintSet() {
        return null;
    }



}
