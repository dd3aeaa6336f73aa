/*
 * Reads and writes weighing records in the SQLite table made by WeighRecordDBHelper, turning
 * WeighRecord fields into ContentValues on insert and cursor rows back into WeighRecord objects on
 * query. Every public method opens its own database connection, closes it in a finally block, and
 * swallows exceptions, logging them and returning false or null instead of throwing. The shared
 * WEIGHRECORD_COLUMNS array ties the insert, the queries and parseWeighRecord to one column order.
 * Query methods sort by highest Id first and return null, never an empty list, when nothing
 * matches.
 */
package com.renvobex.bluetoothPrint.app.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class WeighRecordCoreDao {
    private static final String TAG = "WeighRecordDao";
    private Context context;
    private WeighRecordDBHelper weighRecordDBHelper;
    /**
     * Insert uses these entries by index position, so reordering or adding a name here shifts the
     * insert mapping; index 0, Id, is never written on insert, so SQLite assigns it.
     */
    private final String[] WEIGHRECORD_COLUMNS = {"Id", "DeviceMac", "DateTime", "NetWeight", "TareWeight", "GrossWeight",
            "Unit", "LowValue", "HighValue", "Sam", "Countp", "ProductCode", "ProductName", "WeighType",
            "Ext1", "Ext2", "Ext3", "Ext4", "Ext5", "Ext6"};

    public WeighRecordCoreDao(Context con)
    {
        this.context = con;
        weighRecordDBHelper = new WeighRecordDBHelper(con);
    }

    /**
     * @param product
     * @Description: 新增记录
     * @return boolean
     */
    public boolean insertWeighRecord(WeighRecord product) {
        // Declared outside try so finally can tell whether the open succeeded; it stays null if
        // getWritableDatabase throws.
        SQLiteDatabase db = null;
        try {
            db = weighRecordDBHelper.getWritableDatabase();
            // The single insert runs in an explicit transaction; unless setTransactionSuccessful
            // is reached, endTransaction in finally rolls it back.
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(WEIGHRECORD_COLUMNS[1], product.DeviceMac);
            values.put(WEIGHRECORD_COLUMNS[2], product.DateTime);
            values.put(WEIGHRECORD_COLUMNS[3], product.NetWeight);
            values.put(WEIGHRECORD_COLUMNS[4], product.TareWeight);
            values.put(WEIGHRECORD_COLUMNS[5], product.GrossWeight);
            values.put(WEIGHRECORD_COLUMNS[6], product.Unit);
            values.put(WEIGHRECORD_COLUMNS[7], product.LowValue);
            values.put(WEIGHRECORD_COLUMNS[8], product.HighValue);
            values.put(WEIGHRECORD_COLUMNS[9], product.Sam);
            values.put(WEIGHRECORD_COLUMNS[10], product.Countp);
            values.put(WEIGHRECORD_COLUMNS[11], product.ProductCode);
            values.put(WEIGHRECORD_COLUMNS[12], product.ProductName);
            values.put(WEIGHRECORD_COLUMNS[13], product.WeighType);
            values.put(WEIGHRECORD_COLUMNS[14], product.Ext1);
            values.put(WEIGHRECORD_COLUMNS[15], product.Ext2);
            values.put(WEIGHRECORD_COLUMNS[16], product.Ext3);
            values.put(WEIGHRECORD_COLUMNS[17], product.Ext4);
            values.put(WEIGHRECORD_COLUMNS[18], product.Ext5);
            values.put(WEIGHRECORD_COLUMNS[19], product.Ext6);
            // Unlike insert, insertOrThrow raises on failure, so a constraint violation reaches
            // the SQLiteConstraintException handler instead of returning -1.
            db.insertOrThrow(WeighRecordDBHelper.TABLE_NAME, null, values);
            db.setTransactionSuccessful();
            return true;
        } catch (SQLiteConstraintException se) {
            // Only a constraint violation shows a short on-screen message; any other failure is
            // logged and also returns false.
            Toast.makeText(context, "主键重复", Toast.LENGTH_SHORT).show();
            return false;
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return false;
        } finally {
            if (db != null) {
                // endTransaction runs before close and commits only if setTransactionSuccessful
                // ran, so any exception raised while building or inserting the row leaves nothing
                // written.
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * @return List<WeighRecord>
     * @Description: 获取所有记录
     */
    public List<WeighRecord> getAllWeighRecord() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = weighRecordDBHelper.getReadableDatabase();
            // No selection means every row; Id DESC puts the highest Id first.
            cursor = db.query(WeighRecordDBHelper.TABLE_NAME, WEIGHRECORD_COLUMNS, null, null,
                    null, null, "Id DESC");
            // An empty table returns null, and so does any exception, so callers cannot tell an
            // empty table from a failed read.
            if (cursor.getCount() > 0) {
                List<WeighRecord> products = new ArrayList<WeighRecord>(cursor.getCount());
                while (cursor.moveToNext()) {
                    products.add(parseWeighRecord(cursor));
                }

                return products;
            } else {
                return null;
            }

        } catch (Exception e) {
            Log.e(TAG, "", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * @return List<WeighRecord>
     * @Description: 获取创建时间在qryFrom和qryTo之间的所有记录。
     */
    public List<WeighRecord> getSelectWeighRecord(String qryFrom, String qryTo) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] selectArgs = null;
        try {
            db = weighRecordDBHelper.getReadableDatabase();
            selectArgs = new String[] { qryFrom, qryTo };
            // DateTime is a text column, so both bounds compare as strings, inclusive at each end;
            // the range follows time order only when stored values and bounds share one
            // fixed-width format, since for example "9" sorts after "10".
            cursor = db.query(WeighRecordDBHelper.TABLE_NAME, WEIGHRECORD_COLUMNS, "DateTime >= ? and DateTime <= ?",
                    selectArgs, null, null, "Id DESC");
            if (cursor.getCount() > 0) {
                List<WeighRecord> product = new ArrayList<WeighRecord>(cursor.getCount());
                while (cursor.moveToNext()) {
                    product.add(parseWeighRecord(cursor));
                }

                return product;
            } else {
                return null;
            }

        } catch (Exception e) {
            Log.e(TAG, "", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }
    /**
     * @return List<WeighRecord>
     * @Description: 获取指定条件的所有记录。
     */
    public List<WeighRecord> getSelectWeighRecordPlus(String whereClause, String[] args) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = weighRecordDBHelper.getReadableDatabase();
            // whereClause is used as given and args fill its ? placeholders in order; a null
            // whereClause selects all rows, as in getAllWeighRecord.
            cursor = db.query(WeighRecordDBHelper.TABLE_NAME, WEIGHRECORD_COLUMNS, whereClause,
                    args, null, null, "Id DESC");
            if (cursor.getCount() > 0) {
                List<WeighRecord> products = new ArrayList<WeighRecord>(cursor.getCount());
                while (cursor.moveToNext()) {
                    products.add(parseWeighRecord(cursor));
                }

                return products;
            } else {
                return null;
            }

        } catch (Exception e) {
            Log.e(TAG, "", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }
    /**
     * @param product
     * @return boolean
     * @Description: 是否已存在该记录
     */
    public boolean isExistWeighRecord(WeighRecord product) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = weighRecordDBHelper.getReadableDatabase();
            // Existence is judged by DateTime alone: a record with the same DateTime text counts
            // as present whatever its device or weights.
            cursor = db.query(WeighRecordDBHelper.TABLE_NAME, new String[]{"COUNT(Id)"}, "DateTime = ?",
                    new String[]{product.DateTime}, null, null, null);
            int counts = 0;
            // A COUNT query yields one row, so moveToFirst normally succeeds; counts stays 0
            // otherwise.
            if (cursor.moveToFirst()) {
                counts = cursor.getInt(0);
            }

            return counts > 0;
        } catch (Exception e) {
            Log.e(TAG, "", e);
            // A failed lookup reports false, which callers such as WeighRecordHelper.Add read as
            // not existing and go on to insert.
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }
    /**
     * @param
     * @return 称重记录
     * @Description: 从数据库里解析出每条记录
     */
    private WeighRecord parseWeighRecord(Cursor c) {
        WeighRecord product = new WeighRecord();
        // Each value is looked up by column name, so this works for any cursor that includes all
        // twenty columns regardless of their order; a missing column makes getColumnIndex return
        // -1 and the getter fail.
        product.Id = c.getLong(c.getColumnIndex(WEIGHRECORD_COLUMNS[0]));
        product.DeviceMac = c.getString(c.getColumnIndex(WEIGHRECORD_COLUMNS[1]));
        product.DateTime = c.getString(c.getColumnIndex(WEIGHRECORD_COLUMNS[2]));
        product.NetWeight = c.getFloat(c.getColumnIndex(WEIGHRECORD_COLUMNS[3]));
        product.TareWeight = c.getFloat(c.getColumnIndex(WEIGHRECORD_COLUMNS[4]));
        product.GrossWeight = c.getFloat(c.getColumnIndex(WEIGHRECORD_COLUMNS[5]));
        product.Unit = c.getString(c.getColumnIndex(WEIGHRECORD_COLUMNS[6]));
        product.LowValue = c.getFloat(c.getColumnIndex(WEIGHRECORD_COLUMNS[7]));
        product.HighValue = c.getFloat(c.getColumnIndex(WEIGHRECORD_COLUMNS[8]));
        product.Sam = c.getFloat(c.getColumnIndex(WEIGHRECORD_COLUMNS[9]));
        product.Countp = c.getFloat(c.getColumnIndex(WEIGHRECORD_COLUMNS[10]));
        product.ProductCode = c.getString(c.getColumnIndex(WEIGHRECORD_COLUMNS[11]));
        product.ProductName = c.getString(c.getColumnIndex(WEIGHRECORD_COLUMNS[12]));
        product.WeighType = c.getString(c.getColumnIndex(WEIGHRECORD_COLUMNS[13]));
        product.Ext1 = c.getString(c.getColumnIndex(WEIGHRECORD_COLUMNS[14]));
        product.Ext2 = c.getString(c.getColumnIndex(WEIGHRECORD_COLUMNS[15]));
        product.Ext3 = c.getString(c.getColumnIndex(WEIGHRECORD_COLUMNS[16]));
        product.Ext4 = c.getString(c.getColumnIndex(WEIGHRECORD_COLUMNS[17]));
        product.Ext5 = c.getString(c.getColumnIndex(WEIGHRECORD_COLUMNS[18]));
        product.Ext6 = c.getString(c.getColumnIndex(WEIGHRECORD_COLUMNS[19]));
        return product;
    }
}
