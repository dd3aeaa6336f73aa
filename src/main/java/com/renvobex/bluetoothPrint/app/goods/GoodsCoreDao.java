/*
 * Reads and writes GoodsCore rows in the Goods table of the database opened through GoodsDBHelper.
 * Each public method opens its own database handle and closes it in finally, so calls share no
 * open connection and need no set order. Writes run inside a transaction that commits only if
 * setTransactionSuccessful was reached before endTransaction. Failures are logged and turned into
 * a false, 0 or null result rather than thrown, and a constraint failure on insert also shows a
 * toast through the stored Context.
 */
package com.renvobex.bluetoothPrint.app.goods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class GoodsCoreDao
{
    private static final String TAG = "GoodsDao";

    private Context context;
    private GoodsDBHelper goodsDBHelper;

    /**
     * parseGoods looks these names up by column index, so any query whose rows it parses must
     * select all four.
     */
    private final String[] GOODS_COLUMNS = {"Id", "Value", "ValueType", "ValueGroup"};

    public GoodsCoreDao(Context context)
    {
        this.context = context;
        goodsDBHelper = new GoodsDBHelper(context);
    }

    /**
     * Counts rows whose Id equals some ValueGroup in the table. Example: rows with Id 1 to 4 and
     * ValueGroup 1, 1, 2, 2 give the set {1, 2}, rows 1 and 2 match, and the result is 2; a group
     * number with no row of that Id adds nothing.
     */
    public int getGroupCount()
    {
        String table = GoodsDBHelper.TABLE_NAME;
        String[] columns = new String[]{"COUNT(Id)"};
        String where = "Id in (select DISTINCT ValueGroup FROM Goods)";
        String[] selection = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        int iResult = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;


        try
        {
            db = goodsDBHelper.getReadableDatabase();
            cursor = db.query(table, columns, where, selection, groupBy, having, orderBy);
            // COUNT yields one row even when nothing matches, giving 0; if the query throws,
            // iResult stays 0.
            if (cursor.moveToFirst())
            {
                //取总数
                iResult = cursor.getInt(0);
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "", ex);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (db != null)
            {
                db.close();
            }
        }
        return iResult;
    }

    /**
     * 获取最后一组ValueGroup
     * @return
     */
    public int getLastGroup()
    {
        String table = GoodsDBHelper.TABLE_NAME;
        // Highest ValueGroup over all rows, or 0 when the query fails.
        String[] columns = new String[]{"max(ValueGroup)"};
        String where = null;
        String[] selection = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        int iResult = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = goodsDBHelper.getReadableDatabase();
            cursor = db.query(table, columns, where, selection, groupBy, having, orderBy);
            if (cursor.moveToFirst())
            {
                iResult = cursor.getInt(0);
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "", ex);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }

        return iResult;
    }

    /**
     * 插入Goods
     * @return
     */
    public boolean insertGoods(GoodsCore goods)
    {
        SQLiteDatabase db = null;

        try
        {
            db = goodsDBHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("Value", goods.Value);
            values.put("ValueType", goods.ValueType);
            values.put("ValueGroup", goods.ValueGroup);
            // Id is not put, so the integer primary key column takes a new rowid and goods.Id is
            // not stored.
            db.insertOrThrow(GoodsDBHelper.TABLE_NAME, null, values);

            db.setTransactionSuccessful();

            // The return still runs finally, whose endTransaction commits because the transaction
            // was marked successful.
            return true;
        }
        catch (SQLiteConstraintException e)
        {
            Toast.makeText(context, "主键重复", Toast.LENGTH_SHORT).show();

            return false;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "", ex);

            return false;
        }
        finally
        {
            if (db != null)
            {
                // endTransaction must come before close; it commits when marked successful and
                // rolls back on any exception path.
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * 删除指定Goods
     * @param goods
     * @return
     */
    public boolean deleteGoods(GoodsCore goods)
    {
        String table = GoodsDBHelper.TABLE_NAME;
        String where = "Id = ?";
        // Matches by Id only. The deleted-row count is not checked, so true is returned even when
        // no row has that Id.
        String[] args = new String[]{String.valueOf(goods.Id)};

        SQLiteDatabase db = null;

        try
        {
            db = goodsDBHelper.getWritableDatabase();
            db.beginTransaction();
            db.delete(table, where, args);

            db.setTransactionSuccessful();

            return true;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "", ex);

            return false;
        }
        finally
        {
            if (db != null)
            {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * 删除所有Goods
     * @return
     */
    public boolean deleteAllGoods()
    {
        String table = GoodsDBHelper.TABLE_NAME;
        // A null where clause deletes every row in the table.
        String where = null;
        String[] args = null;
        SQLiteDatabase db = null;

        try
        {
            db = goodsDBHelper.getWritableDatabase();
            db.beginTransaction();
            db.delete(table, where, args);

            db.setTransactionSuccessful();

            return true;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "", ex);

            return false;
        }
        finally
        {
            if (db != null)
            {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * 更新Goods
     * @param goods
     * @return
     */
    public boolean updateGoods(GoodsCore goods)
    {
        String table = GoodsDBHelper.TABLE_NAME;
        String whereClause = "Id = ?";
        // Overwrites Value, ValueType and ValueGroup of the row with goods.Id; true is returned
        // even when no row matched.
        String[] whereArgs = new String[]{String.valueOf(goods.Id)};

        SQLiteDatabase db = null;
        try
        {
            db = goodsDBHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("Value", goods.Value);
            values.put("ValueType", goods.ValueType);
            values.put("ValueGroup", goods.ValueGroup);
            db.update(table, values, whereClause, whereArgs);

            db.setTransactionSuccessful();

            return true;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "", ex);

            return false;
        }
        finally
        {
            if (db != null)
            {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * 获取全部Goods
     * @return
     */
    public List<GoodsCore> getAllGoods()
    {
        String table = GoodsDBHelper.TABLE_NAME;
        String[] columns = GOODS_COLUMNS;
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<GoodsCore> lResult = null;

        try
        {
            db = goodsDBHelper.getReadableDatabase();
            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

            // Returns null, not an empty list, when the table is empty or the query fails, so
            // callers must check for null.
            do
            {
                if (cursor.getCount() <= 0)
                {
                    break;
                }

                lResult = new ArrayList<>(cursor.getCount());
                // A new cursor sits before the first row, so moveToNext also visits the first row.
                while (cursor.moveToNext())
                {
                    GoodsCore goods = parseGoods(cursor);
                    lResult.add(goods);
                }
            } while (false);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "", ex);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (db != null)
            {
                db.close();
            }
        }

        return lResult;
    }

    /**
     * 判断Goods是否存在
     * @param goods
     * @return
     */
    public boolean isExistGoods(GoodsCore goods)
    {
        String table = GoodsDBHelper.TABLE_NAME;
        String[] columns = new String[]{"COUNT(Id)"};
        String selection = "Value = ?";
        // Exact text match on Value, ignoring type and group.
        String[] selectionArgs = new String[]{goods.Value};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        // Starts true and is cleared only when the count is 0 or less; a failed query leaves
        // iCount at 0 and so returns false.
        boolean bResult = true;
        int iCount = 0;

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = goodsDBHelper.getReadableDatabase();
            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
            if (cursor.moveToFirst())
            {
                iCount = cursor.getInt(0);
            }
            else
            {
                iCount = 0;
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "", ex);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (db != null)
            {
                db.close();
            }
        }

        if (iCount <= 0)
        {
            bResult = false;
        }

        return bResult;
    }

    private GoodsCore parseGoods(Cursor cursor)
    {
        GoodsCore goods = new GoodsCore();
        goods.Id = cursor.getInt(cursor.getColumnIndex(GOODS_COLUMNS[0]));
        goods.Value = cursor.getString(cursor.getColumnIndex(GOODS_COLUMNS[1]));
        goods.ValueType = cursor.getInt(cursor.getColumnIndex(GOODS_COLUMNS[2]));
        goods.ValueGroup = cursor.getInt(cursor.getColumnIndex(GOODS_COLUMNS[3]));

        return goods;
    }

    /**
     * 批量插入
     * @param goodsList
     * @return
     */
    public boolean insertGoodsList(List<GoodsCore> goodsList)
    {
        boolean bResult = true;
        SQLiteDatabase db = null;
        SQLiteStatement stat = null;

        try
        {
            // Compiled once and rebound per row, which avoids building ContentValues for each
            // item.
            String sql = "INSERT INTO "
                    + GoodsDBHelper.TABLE_NAME
                    + " (Value, ValueType, ValueGroup) VALUES (?, ?, ?)";
            db = goodsDBHelper.getWritableDatabase();
            db.beginTransaction();
            stat = db.compileStatement(sql);

            for (int i = 0; i < goodsList.size(); i++)
            {
                // bindString rejects a null Value with an exception, which reaches the generic
                // catch and rolls back the whole batch.
                stat.bindString(1, goodsList.get(i).Value);
                stat.bindLong(2, goodsList.get(i).ValueType);
                stat.bindLong(3, goodsList.get(i).ValueGroup);

                stat.execute();
                // Clears the previous row's values so none carry over to the next execute.
                stat.clearBindings();
            }

            // All or nothing: if the third of three rows fails, none are committed and false is
            // returned. An empty list commits nothing and returns true.
            db.setTransactionSuccessful();
        }
        catch (SQLiteConstraintException e)
        {
            bResult = false;
            Toast.makeText(context, "主键重复", Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex)
        {
            bResult = false;
            Log.e(TAG, "", ex);
        }
        finally
        {
            if (stat != null)
            {
                stat.close();
            }
            if (db != null)
            {
                db.endTransaction();
                db.close();
            }
        }

        return bResult;
    }
}
