/*
 * Application subclass that acts as a static store of the app context, the loaded AppConfigs, the
 * chosen Bluetooth device, two helper objects and four extra text values. On start it installs
 * MultiDex, records the application context, hands it to AppSettings and loads the "appCfg"
 * configuration through PropertyUtils. Other code reads and replaces these values only through the
 * static getters and setters, so each holds whatever the last setter call stored.
 */
package com.renvobex.bluetoothPrint;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.hc.bluetoothlibrary.DeviceModule;
import com.renvobex.bluetoothPrint.app.AppConfigs;
import com.renvobex.bluetoothPrint.app.AppSettings;
import com.renvobex.bluetoothPrint.app.goods.GoodsHelper;
import com.renvobex.bluetoothPrint.app.record.WeighRecordHelper;
import com.renvobex.bluetoothPrint.app.util.CopyUtils;
import com.renvobex.bluetoothPrint.app.util.PropertyUtils;

import java.io.File;

public class MyApplication extends Application {
    private static Context mContext;

    private static AppConfigs appSetting;
    /**
     * Built once when the class loads, as the external storage directory followed by a path
     * separator.
     */
    public static final String path = Environment.getExternalStorageDirectory() + File.separator;
    public static final String TAG = "@@MyApplication";//log标签
    private static DeviceModule btDevice = null;

    private static GoodsHelper goodsHelper = null;
    private static WeighRecordHelper weighRecordHelper = null;

    /**
     * Each of the four extra values keeps this fixed placeholder text until its setter is called.
     */
    private static String ExtPara1 ="无法获取";
    private static String ExtPara2 ="无法获取";
    private static String ExtPara3 ="无法获取";
    private static String ExtPara4 ="无法获取";

    public static String getExtPara1() {
        return ExtPara1;
    }

    public static void setExtPara1(String extPara1) {
        ExtPara1 = extPara1;
    }

    public static String getExtPara2() {
        return ExtPara2;
    }

    public static void setExtPara2(String extPara2) {
        ExtPara2 = extPara2;
    }

    public static String getExtPara3() {
        return ExtPara3;
    }

    public static void setExtPara3(String extPara3) {
        ExtPara3 = extPara3;
    }

    public static String getExtPara4() {
        return ExtPara4;
    }

    public static void setExtPara4(String extPara4) {
        ExtPara4 = extPara4;
    }


    public static Context getmContext() {
        return mContext;
    }

    public static void setmContext(Context mContext) {
        MyApplication.mContext = mContext;
    }

    public static AppConfigs getAppSetting() {
        return appSetting;
    }

    public static void setAppSetting(AppConfigs appSetting) {
        // Stores the value returned by CopyUtils.Copy for AppConfigs, not the argument reference
        // itself.
        MyApplication.appSetting = CopyUtils.Copy(AppConfigs.class, appSetting);
    }

    public static DeviceModule getBtDevice() {
        return btDevice;
    }

    public static void setBtDevice(DeviceModule btDevice) {
        MyApplication.btDevice = btDevice;
    }

    public static GoodsHelper getGoodsHelper() {
        return goodsHelper;
    }

    public static void setGoodsHelper(GoodsHelper goodsHelper) {
        MyApplication.goodsHelper = goodsHelper;
    }

    public static WeighRecordHelper getWeighRecordHelper() {
        return weighRecordHelper;
    }

    public static void setWeighRecordHelper(WeighRecordHelper weighRecordHelper) {
        MyApplication.weighRecordHelper = weighRecordHelper;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The context is set before LocalSettingInit runs, and AppSettings gets this Application
        // so its own preference reads and writes have a context.
        mContext = getApplicationContext();
        AppSettings.InitContext(this);
        LocalSettingInit(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here because attachBaseContext is called before onCreate.
        MultiDex.install(this);
    }

    /**
     * 参数配置文件初始化
     */
    public static void LocalSettingInit(Context context) {
        // Loads "appCfg" and falls back to defaults when nothing is read, then writes the result
        // straight back. If loading throws, appSetting keeps its previous value, or the defaults
        // on first start, and a log line remains.
        try {
            appSetting = PropertyUtils.getConfigProperties(context, "appCfg", AppConfigs.class);
            // Any null result from PropertyUtils, e.g. no stored file yet, is replaced by the
            // defaults, and the save on the next line persists them.
            if (appSetting == null) AppSettingDefault();
            SaveAppSetting(context);
        } catch (Exception e) {
            Log.e(TAG, "MyApplication.LocalSettingInit异常：" + e.getMessage());
            // Ensures appSetting is never left null after a failed first load, so callers such as
            // the settings screen can read its fields.
            if (appSetting == null) AppSettingDefault();
        }

    }

    public static void AppSettingDefault() {
        appSetting = new AppConfigs();
        // Download-after-save defaults to true; every other AppConfigs field keeps its Java
        // default.
        appSetting.EnableDownloadAfterSave = true;
    }

    public static void SaveAppSetting(Context context) {
        try {
            // A failed write is only logged, so the in-memory appSetting and the stored file can
            // differ until the next successful save.
            PropertyUtils.setConfigProperties(context, "appCfg", appSetting);
        } catch (Exception e) {
            Log.e(TAG, "MyApplication.SaveAppSetting异常：" + e.getMessage());
        }
    }


}
