/*
 * Creates the goods.db SQLite database holding the single Goods table used by GoodsCoreDao.
 * onCreate builds the table with Id as an integer primary key, so inserts that omit Id get a new
 * key. Raising DB_VERSION makes onUpgrade drop the table and rebuild it, which discards every
 * stored row.
 */
package com.renvobex.bluetoothPrint.app.goods;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class GoodsDBHelper extends SQLiteOpenHelper
{
    public static final String TABLE_NAME = "Goods";
    private static final String TAG = "GoodsDBHelper...";
    private static final String DB_NAME = "goods.db";
    private static final int DB_VERSION = 1;

    public GoodsDBHelper(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.e(TAG, "GoodsDBHelper：onCreate");
        String sql = "create table if not exists Goods (" +
                "Id integer primary key, " +
                "Value text, " +
                "ValueType integer, " +
                "ValueGroup integer)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
