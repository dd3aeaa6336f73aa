/*
 * Settings screen that shows and edits the download-after-save option and shows the installed
 * version name. The option lives in MyApplication's shared AppConfigs; each change is written
 * there and then saved through MyApplication.SaveAppSetting, after which the switch is set back to
 * the stored value. Three rows open other sync screens. The back key is routed through a Handler
 * message that sets RESULT_OK and finishes the screen.
 */
package com.renvobex.bluetoothPrint.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvobex.bluetoothPrint.MyApplication;

import java.lang.ref.WeakReference;

/**
 * 软件设置界面
 *
 */
public class AppSettingActivity extends AppCompatActivity implements View.OnClickListener {
    protected static final int GUI_GO_BACK = 0x8105;
    private static final String TAG = "AppSettingActivity";

    private SwitchMaterial switchDownloadAfterSave;
    private LinearLayout layoutVersion;
    private TextView textViewVersion;
    private LinearLayout layoutDownloadAfterSave;

    private LinearLayout grid_SyncLocal_workpara;
    private LinearLayout grid_SyncLocal_Udiskpara;
    private LinearLayout grid_SyncLocal_ext;

    private static class MyHandler extends Handler {
        /**
         * A weak reference lets a pending message outlive the activity without holding it; once
         * the activity is collected the message is ignored.
         */
        private final WeakReference<AppSettingActivity> mActivity;

        public MyHandler(AppSettingActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AppSettingActivity activity = mActivity.get();
            if (activity != null) {
                if (msg == null) {
                    return;
                }
                super.handleMessage(msg);
                if (activity != null) {
                    switch (msg.what) {
                        case GUI_GO_BACK:
                            // Returns RESULT_OK with an empty Intent to whoever started this
                            // screen for a result, then closes it.
                            activity.setResult(RESULT_OK, new Intent());
                            activity.finish();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Created with this activity during field initialisation, so it already exists when any key
     * event arrives.
     */
    public final MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_setting);
        layoutDownloadAfterSave = findViewById(R.id.layoutDownloadAfterSave);
        switchDownloadAfterSave = findViewById(R.id.enableDownloadAfterSave);
        layoutVersion = findViewById(R.id.layoutVersion);
        textViewVersion = findViewById(R.id.textViewVersion);
        grid_SyncLocal_workpara = findViewById(R.id.grid_SyncLocal_print);
        grid_SyncLocal_Udiskpara = findViewById(R.id.grid_SyncLocal_io);
        grid_SyncLocal_ext = findViewById(R.id.grid_SyncLocal_ext);


        // The row and the switch both send clicks here; onClick tells them apart by view id.
        layoutDownloadAfterSave.setOnClickListener(this);
        layoutVersion.setOnClickListener(this);
        grid_SyncLocal_workpara.setOnClickListener(this);
        grid_SyncLocal_Udiskpara.setOnClickListener(this);
        grid_SyncLocal_ext.setOnClickListener(this);
        switchDownloadAfterSave.setOnClickListener(this);

        // If reading the setting fails, the catch lets the screen still open, with the switch in
        // its layout default state.
        try {
            switchDownloadAfterSave.setChecked(MyApplication.getAppSetting().EnableDownloadAfterSave);
            Log.e(TAG, "窗口初始化保存后下载：" + MyApplication.getAppSetting().EnableDownloadAfterSave);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String version = packageInfo.versionName;
            // If the package lookup fails, the catch leaves the version text as set in the layout.
            textViewVersion.setText(version);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * 按下事件监听-退出键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //事件监听退出键，如果为为退出键则关闭当前窗体
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Closing goes through the handler message so that setResult and finish run together
            // in handleMessage; the key event is not handed to the superclass.
            mHandler.sendMessageDelayed((mHandler.obtainMessage(GUI_GO_BACK)), 1);

            return false;
        } else {
            // Every other key gets the default AppCompatActivity handling.
            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutDownloadAfterSave:
                // A row tap does not toggle the switch, so the new value is the opposite of its
                // current state: an unchecked switch makes the option true.
                MyApplication.getAppSetting().EnableDownloadAfterSave = !switchDownloadAfterSave.isChecked();
                Log.e(TAG, "更新保存后下载：" + MyApplication.getAppSetting().EnableDownloadAfterSave);
                MyApplication.SaveAppSetting(this);
                // Sets the switch from the stored value so the screen shows what was saved.
                switchDownloadAfterSave.setChecked(MyApplication.getAppSetting().EnableDownloadAfterSave);
                break;
            case R.id.enableDownloadAfterSave:
                // By the time the switch's own click reaches here it has already toggled, so its
                // checked state is the new value itself.
                MyApplication.getAppSetting().EnableDownloadAfterSave = switchDownloadAfterSave.isChecked();
                Log.e(TAG, "更新保存后下载：" + MyApplication.getAppSetting().EnableDownloadAfterSave);
                MyApplication.SaveAppSetting(this);
                switchDownloadAfterSave.setChecked(MyApplication.getAppSetting().EnableDownloadAfterSave);
                break;
            case R.id.grid_SyncLocal_print:
                startActivity(new Intent(this, SynLocalWorkActivity.class));
                break;
            case R.id.grid_SyncLocal_io:
                startActivity(new Intent(this, SyncLocalUdiskActivity.class));
                break;
            case R.id.grid_SyncLocal_ext:
                startActivity(new Intent(this, SyncLocalExtActivity.class));
                break;
            case R.id.layoutVersion:
                // The version row is clickable but does nothing.
                break;

        }
    }


}
