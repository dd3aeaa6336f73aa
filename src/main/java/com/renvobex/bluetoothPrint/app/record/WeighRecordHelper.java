/*
 * Gives callers a thin layer over WeighRecordCoreDao: existence checks and inserts pass through,
 * and Add refuses a record whose DateTime already exists. The list methods return the DAO's result
 * unchanged, except that an empty list also becomes null.
 */
package com.renvobex.bluetoothPrint.app.record;

import android.content.Context;

import java.util.List;

public class WeighRecordHelper
{
    WeighRecordCoreDao weighRecordCoreDao;


    public WeighRecordHelper(Context context)
    {
        weighRecordCoreDao = new WeighRecordCoreDao(context);
    }

    /**
     * @param product
     * @return boolean
     * @Description:是否存在该记录(DateTime)
     */
    public boolean isExist(WeighRecord product)
    {
        return weighRecordCoreDao.isExistWeighRecord(product);
    }

    /**
     * @param product
     * @return boolean
     * @Description:新增一条记录
     */
    public boolean Add(WeighRecord product)
    {
        // The check and the insert each open and close the database separately; a record is
        // rejected when any stored row has the same DateTime, and a failed check counts as absent.
        if (weighRecordCoreDao.isExistWeighRecord(product))
        {
            return false;
        }
        else
        {
            return weighRecordCoreDao.insertWeighRecord(product);
        }
    }

    /**
     * @param
     * @return List<WeighRecord>
     * @Description:返回所有称重记录
     */
    public List<WeighRecord> getAllWeighRecord()
    {
        List<WeighRecord> products = weighRecordCoreDao.getAllWeighRecord();
        // Null means no matching rows or a failed read; callers must test for null before using
        // the list.
        if(products == null || products.size()==0)
        {
            return null;
        }
        else
        {
            return products;
        }
    }
    /**
     * @param qryFrom
     * @param qryTo
     * @return List<WeighRecord>
     * @Description:获取创建时间在qryFrom和qryTo之间的所有称重记录。
     */
    public List<WeighRecord> getSelectWeighRecord(String qryFrom, String qryTo)
    {
        List<WeighRecord> products = weighRecordCoreDao.getSelectWeighRecord(qryFrom, qryTo);
        if(products == null || products.size()==0)
        {
            return null;
        }
        else
        {
            return products;
        }
    }

    /**
     * @param whereClause
     * @param args
     * @return List<WeighRecord>
     * @Description:返回指定条件的所有称重记录。
     */
    public List<WeighRecord> getSelectWeighRecordPlus(String whereClause, String[] args)
    {
        // whereClause and args go straight to the query, so the number of ? placeholders must
        // match the number of args.
        List<WeighRecord> products = weighRecordCoreDao.getSelectWeighRecordPlus(whereClause, args);
        if(products == null || products.size()==0)
        {
            return null;
        }
        else
        {
            return products;
        }
    }
}
