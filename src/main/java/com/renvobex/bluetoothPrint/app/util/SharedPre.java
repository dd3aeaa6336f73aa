/*
 * Keeps a list of goods in one SharedPreferences string. setgoodslist replaces the whole stored
 * array, and getgoodslist builds new Goods objects from it, so only the number and name of each
 * item survive the round trip.
 */
package com.renvobex.bluetoothPrint.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvobex.bluetoothPrint.app.goods.Goods;
import com.renvobex.bluetoothPrint.app.goods.GoodsCore;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The goods last sent to the printer as a batch, kept as a JSON array of [number, name] pairs.
 */
public class SharedPre {
    private static final String PreferencesName = "SharedPre";
    private static final String GoodsListKey = "goodslist";

    /**
     * The saved goods (number and name only), or an empty list.
     */
    public static List<Goods> getgoodslist(Context context) {
        List<Goods> goodsList = new ArrayList<>();
        SharedPreferences preferences = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
        try {
            // The "[]" default makes the first read, before anything is saved, return an empty
            // list.
            JSONArray saved = new JSONArray(preferences.getString(GoodsListKey, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                JSONArray pair = saved.getJSONArray(i);
                Goods goods = new Goods();
                goods.Param0 = new GoodsCore(0, pair.getString(0), 0, 0);
                goods.Param1 = new GoodsCore(0, pair.getString(1), 1, 0);
                goodsList.add(goods);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return goodsList;
    }

    public static void setgoodslist(Context context, List<Goods> goodsList) {
        JSONArray saved = new JSONArray();
        for (Goods goods : goodsList) {
            JSONArray pair = new JSONArray();
            pair.put(goods.getGoodsNo());
            pair.put(goods.getGoodsName());
            saved.put(pair);
        }
        // commit writes synchronously; its success result is ignored.
        context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE).edit()
                .putString(GoodsListKey, saved.toString()).commit();
    }
}
