/*
 * Opens the records.db SQLite file and creates the WeighRecord table, whose columns match the
 * DAO's column list.
 */
package com.renvobex.bluetoothPrint.app.record;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class WeighRecordDBHelper extends SQLiteOpenHelper
{
    private static final String DB_NAME = "records.db";
    private static final int    DB_VERSION = 1;
    private static final String TAG = "RecordDBHelper.";
    public static final String TABLE_NAME     = "WeighRecord";


    public WeighRecordDBHelper(Context context)
    {
        // SQLiteOpenHelper calls onCreate on first open and onUpgrade when DB_VERSION is greater
        // than the stored version.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.e(TAG, "GoodsDBHelper：onCreate");
        // Declaring Id as integer primary key makes it an alias of SQLite's rowid, so inserts that
        // omit Id get a new key automatically.
        String create_tb = "create table if not exists "
                + TABLE_NAME + " "
                + "(Id integer primary key, DeviceMac text, DateTime text, NetWeight real, TareWeight real, GrossWeight real, Unit text, LowValue real, HighValue real, Sam real, Countp real, ProductCode text, ProductName text, WeighType text, Ext1 text, Ext2 text, Ext3 text, Ext4 text, Ext5 text, Ext6 text)";
        db.execSQL(create_tb);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version change drops the table with all stored records and recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
