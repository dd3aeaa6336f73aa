/*
 * Runs the main screen of a Bluetooth scale client. The screen connects to a device through the
 * BtHelper singleton, polls it for weight on a background UpdateNetWeightThread, and stores each
 * newly seen device record through the shared WeighRecordHelper. Worker threads write plain fields
 * such as weight, Unit and the flag booleans, then post a GUI_UPDATE_WEIGHT message; MyHandler
 * reads those fields on the main thread to refresh the views. Each one-shot command (zero, tare,
 * print, save, time sync) first posts GUI_AUTO_GET_WEIGHT_STOP, then sends its bytes on a new
 * thread, then posts GUI_AUTO_GET_WEIGHT_START, so polling and commands take turns on the port.
 * The first START message reads four extension strings once and then reposts itself to launch the
 * poller. Connection callbacks drive setState, and granted permissions trigger shared-intent
 * handling and unpacking of the default templates.
 */
package com.renvobex.bluetoothPrint.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.hc.bluetoothlibrary.DeviceModule;
import com.hc.bluetoothlibrary.tootl.ToolClass;
import com.king.zxing.CaptureActivity;
import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.bthelper.BtHelper;
import com.renvobex.bluetoothPrint.app.bthelper.BtSRContent;
import com.renvobex.bluetoothPrint.app.bthelper.ConnectionNotifyChanged;
import com.renvobex.bluetoothPrint.app.editTemplate.ShareTemplateUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateManager;
import com.renvobex.bluetoothPrint.app.goods.GoodsHelper;
import com.renvobex.bluetoothPrint.app.record.WeighRecord;
import com.renvobex.bluetoothPrint.app.record.WeighRecordHelper;
import com.renvobex.bluetoothPrint.app.storage.Storage;
import com.renvobex.bluetoothPrint.app.tool.FloatHelper;
import com.renvobex.bluetoothPrint.app.util.ByteUtils;
import com.renvobex.bluetoothPrint.app.util.FileUtils;
import com.renvobex.bluetoothPrint.app.util.UnzipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The weight, unit, flag and record fields are shared between worker threads and the main thread.
 * Workers assign them and then post a message, and MyHandler reads them when that message is
 * dispatched.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * These are message codes for mHandler. handleMessage has cases only for UPDATE_WEIGHT, the
     * three AUTO_GET_WEIGHT codes and UPDATE_RECORD, so a message with any of the other codes
     * passes through the switch without effect.
     */
    protected static final int GUI_UPDATE_DATA = 0x101;
    protected static final int GUI_UPDATE_WEIGHT = 0x102;
    protected static final int GUI_CONNECT_BT = 0x103;
    protected static final int GUI_SELECT_RECORD_EXIST = 0x104;
    protected static final int GUI_UPDATE_RECORD = 0x105;
    protected static final int GUI_AUTO_GET_WEIGHT_START = 0x106;
    protected static final int GUI_AUTO_GET_WEIGHT_STOP = 0x107;
    protected static final int GUI_AUTO_GET_WEIGHT_RECORD = 0x108;

    /**
     * REQUEST_CODE_SCAN equals RC_CAMERA and REQUEST_CODE_PHOTO equals RC_READ_PHOTO.
     * onActivityResult can only tell results apart by these request values.
     */
    public static final int REQUEST_CODE_SCAN = 0X01;
    public static final int REQUEST_CODE_PHOTO = 0X02;
    /**
     * Extra keys for the scan screen. startScan puts KEY_TITLE and KEY_IS_CONTINUOUS into its
     * intent.
     */
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_IS_QR_CODE = "key_code";
    public static final String KEY_IS_CONTINUOUS = "key_continuous_scan";
    public static final int RC_CAMERA = 0X01;
    public static final int RC_READ_PHOTO = 0X02;
    // 选择并连接蓝牙设备
    public final static int REQUEST_CONNECT_DEVICE = 0x0003;
    /**
     * Every sub-screen that is opened after the poller has been stopped is launched with this
     * code. An OK result carrying data then makes onActivityResult post a START message so that
     * polling resumes.
     */
    public final static int REQUEST_START_WEIGHT_GET = 0x0004;
    public final static int REQUEST_TEST = 0x0099;

    /**
     * onRequestPermissionsResult matches on this code to recognise the answer to
     * requestAllPermissions.
     */
    private static final int RequestCode_RequestAllPermissions = 1;

    private static final String TAG = "MainActivity";

    private Storage mStorage;
    private ScrollView sv;
    private Toolbar toolbar;
    /**
     * setState switches on these strings, and a String switch compares by equals, so any other
     * text falls to the default case and changes nothing.
     */
    private final String CONNECTED = "已连接";
    private final String CONNECTING = "连接中";
    private final String DISCONNECT = "未连接";

    /**
     * onScanBarcodeButtonClicked assigns these two statics just before passing them to startScan.
     */
    public static Class<?> cls;
    public static String title;
    /**
     * Nothing in this class assigns this field, so startScan always sends its default value of
     * false.
     */
    private boolean isContinuousScan; // 是否连续扫码

    private TextView tv_in;
    private BtHelper mBtHelper;

    private LinearLayout layoutBusy;

    private ImageView imgBleConnectedFlag;
    private ImageView imgLowPowerFlag;
    private ImageView imgStateFlag;
    private ImageView imgNetWeightFlag;
    private ImageView imgZeroFlag;
    private TextView tv_weight;
    private TextView tv_unit;

    /**
     * Loaded from the assets in onCreate and applied only to tv_weight, so the number uses the
     * seven-segment face while the unit keeps the default font.
     */
    private Typeface mTf;
    private InputStream is;

    /**
     * The poller fills these fields from a device reply just before newWeighRecord copies them
     * into a WeighRecord. Between records they keep the last values written.
     */
    private float NetWeight;    //净重
    private float TareWeight;   //皮重
    private float GrossWeight;  //毛重
    private String RecordUnit;        //单位
    private float LowValue;     //下差
    private float HighValue;
    private float Sam; // 件重
    private float Countp;
    private String ProductCode; // 编号
    private String ProductName;
    private String WeighType;

    /**
     * The pattern produces six two-digit comma-separated fields: month, day, two-digit year, hour,
     * minute and second. onTimeUpdateClicked wraps the result into the time-sync frame.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("MM,dd,yy,HH,mm,ss");

    /**
     * Holds the most recent poller. It is null until the first StartNetWeightWait, and each start
     * replaces the reference with a new thread.
     */
    private UpdateNetWeightThread getNetWeightThread = null;
    /**
     * Constructed while the activity is created on the main thread, so the handler runs its
     * messages on the main looper. That is why it may touch views directly.
     */
    private final MyHandler mHandler = new MyHandler(this);
    /**
     * The handler is static and holds only a WeakReference, so delayed messages still queued do
     * not keep the activity alive. Once the activity is collected, each message is dropped at the
     * null check.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;
        public MyHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }
        /**
         * Each case reads activity fields that a worker thread set before it posted the message,
         * then updates views or toasts on the main thread.
         */
        @Override
        public void handleMessage(Message msg) {
            final MainActivity theActivity = mActivity.get();
            if (theActivity != null) {
                if (msg == null) {
                    return;
                }
                super.handleMessage(msg);
                switch (msg.what) {
                    // Copies the display string, the unit and the four flags written by the
                    // poller. Each flag picks the enabled or the disabled dot drawable.
                    case GUI_UPDATE_WEIGHT: {
                        theActivity.tv_weight.setText(theActivity.weight);
                        theActivity.tv_unit.setText(theActivity.Unit);
                        theActivity.imgLowPowerFlag.setImageResource(theActivity.isLowPower ? R.drawable.ic_point_enable_18dp : R.drawable.ic_point_disable_18dp);
                        theActivity.imgStateFlag.setImageResource(theActivity.isState ? R.drawable.ic_point_enable_18dp : R.drawable.ic_point_disable_18dp);
                        theActivity.imgNetWeightFlag.setImageResource(theActivity.isNetWeight ? R.drawable.ic_point_enable_18dp : R.drawable.ic_point_disable_18dp);
                        theActivity.imgZeroFlag.setImageResource(theActivity.isZero ? R.drawable.ic_point_enable_18dp : R.drawable.ic_point_disable_18dp);
                        break;
                    }
                    // Start works in two phases. While isInit is false, a worker reads the
                    // extension parameters and, on success, sets isInit and reposts START, which
                    // then reaches the else branch that launches the poller. If the read fails,
                    // isInit stays false and nothing reposts, so the read is tried again on the
                    // next START message, for example one posted after a button command.
                    case GUI_AUTO_GET_WEIGHT_START: {
                        if(!theActivity.isInit) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    int x=0;
                                    try {
                                        // 读取扩展参数
                                        x=0;
                                        // The command is sent with a 3000 ms write timeout.
                                        // Success is judged only by comparing the returned count
                                        // with GetBufferLength of the same array.
                                        byte[] snd = {0x41,0x4b,0x03};
                                        x=1;
                                        int snd_ret = BtHelper.getInstance().CP_Port_Write(snd,false,3000);
                                        x=2;
                                        if (snd_ret == BtHelper.getInstance().GetBufferLength(snd)) {
                                            x=3;
                                            // Waits up to 5000 ms for the reply to this command.
                                            // The reply is only used when the reported length
                                            // matches the real array length.
                                            BtSRContent bsc = BtHelper.getInstance().CP_Port_ReadUntilByte(snd, 5000);
                                            x=4;
                                            if (bsc != null && bsc.bufLength > 0 && bsc.bufferRecv != null && bsc.bufferRecv.length == bsc.bufLength) {
                                                x=5;
                                                // The reply carries four length-prefixed GBK
                                                // strings. The first length sits at index 4 with its
                                                // text from index 5, and each following length byte
                                                // comes right after the previous text. With lengths
                                                // 3, 2, 0 and 4, the first text is at 5..7, the
                                                // second length at 8 with text at 9..10, the third
                                                // length at 11 with no text, and the fourth length
                                                // at 12 with text at 13..16.
                                                int ExComlen = bsc.bufferRecv[4];
                                                int ExComlen1 = ExComlen;
                                                // A length byte is a signed Java byte. A value above
                                                // 127 reads as negative and makes the array
                                                // allocation throw, which the outer catch logs
                                                // together with step x.
                                                byte []ExComBuffer = new byte[ExComlen];
                                                for(int i=0;i<ExComlen;i++){
                                                    ExComBuffer[i] = bsc.bufferRecv[i + 5];
                                                }
                                                // Each string is stored on MyApplication after
                                                // trimming. newWeighRecord later copies these four
                                                // values into Ext1..Ext4 of every saved record.
                                                MyApplication.setExtPara1(new String(ExComBuffer,"GBK").trim());
                                                ExComlen = bsc.bufferRecv[ExComlen1 + 5];
                                                int ExComlen2 = ExComlen;
                                                ExComBuffer = new byte[ExComlen];
                                                for(int i=0;i<ExComlen;i++){
                                                    ExComBuffer[i] = bsc.bufferRecv[i + 5 + 1 + ExComlen1];
                                                }
                                                MyApplication.setExtPara2(new String(ExComBuffer,"GBK").trim());
                                                ExComlen = bsc.bufferRecv[5 + 1 + ExComlen1 + ExComlen2];
                                                int ExComlen3 = ExComlen;
                                                ExComBuffer = new byte[ExComlen];
                                                for(int i=0;i<ExComlen;i++){
                                                    ExComBuffer[i] = bsc.bufferRecv[i + 5 + 2 + ExComlen1 + ExComlen2];
                                                }
                                                MyApplication.setExtPara3(new String(ExComBuffer,"GBK").trim());
                                                ExComlen = bsc.bufferRecv[5 + 2 + ExComlen1 + ExComlen2 + ExComlen3];
                                                ExComBuffer = new byte[ExComlen];
                                                for(int i=0;i<ExComlen;i++){
                                                    ExComBuffer[i] = bsc.bufferRecv[i + 5 + 3 + ExComlen1 + ExComlen2 + ExComlen3];
                                                }
                                                MyApplication.setExtPara4(new String(ExComBuffer,"GBK").trim());

                                                // This is set only after all four strings are
                                                // parsed. A reply that is too short throws an index
                                                // exception first, so isInit stays false.
                                                theActivity.isInit = true;

                                                // Reposting START sends this same handler case down
                                                // its second branch, which starts the polling
                                                // thread.
                                                theActivity.mHandler.sendMessageDelayed(theActivity.mHandler.obtainMessage(GUI_AUTO_GET_WEIGHT_START), 1);
                                            }else{
                                                Log.e(TAG,"模板列表读取内容有问题");
                                            }
                                        }else{
                                            Log.e(TAG,"模板列表发送长度有问题，欲发送长度："+BtHelper.getInstance().GetBufferLength(snd)+" ,实际长度："+snd_ret);
                                        }
                                    } catch (Exception e) {
                                        // x records the last step reached before the exception: 0
                                        // to 5, from building the command to parsing the reply.
                                        Log.e(TAG,"GUI_GET_PRINT_TEMPLATE_NAME_LIST 异常["+x+"]："+e.getMessage());
                                    }
                                    theActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });
                                }
                            }).start();
                        }else {
                            // This requires a selected device and no live polling thread, so
                            // repeated start messages do not start a second poller. If a stopped
                            // thread is still finishing its last pass, the start is tried again
                            // shortly, once that thread has ended.
                            if (MyApplication.getBtDevice() != null && !theActivity.IsNetWeightThreadAlive()) {
                                // 启动线程,定时获取模块的净重信息
                                theActivity.StartNetWeightWait();
                            } else if (MyApplication.getBtDevice() != null && !theActivity.getNetWeightThread.mShouldRunning) {
                                theActivity.mHandler.sendMessageDelayed(theActivity.mHandler.obtainMessage(GUI_AUTO_GET_WEIGHT_START), 100);
                            }
                        }
                        break;
                    }
                    // Stopping only clears the thread's run flag and does not wait for the thread,
                    // so the poller may still finish one more pass after this returns.
                    case GUI_AUTO_GET_WEIGHT_STOP: {
                        // 停止线程
                        if (theActivity.IsNetWeightThreadAlive()) {
                            theActivity.StopNetWeightWait();
                        }
                        break;
                    }
                    // The poller posts this after WeighRecordHelper.Add reports success for a new
                    // device record.
                    case GUI_AUTO_GET_WEIGHT_RECORD: {
                        Toast.makeText(theActivity, "保存记录成功", Toast.LENGTH_LONG).show();
                        break;
                    }
                    // msg.obj must be a value whose string form parses as an integer. Only 1
                    // counts as success; a null obj or any other number shows the failure toast.
                    case GUI_UPDATE_RECORD:{
                        // 更新数据
                        if(msg.obj !=null) {
                            int result = Integer.parseInt(msg.obj.toString());
                            if (result == 1) {
                                Toast.makeText(theActivity, "提交成功！", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(theActivity, "数据更新异常，提交失败", Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(theActivity, "数据更新异常，提交失败", Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                }
            }
        }
    }

    boolean isWaitingConnectBLE = false;

    boolean bRun = true;
    boolean bThread = false;
    /**
     * Each one-shot command sleeps this long before writing, which gives the STOP message posted
     * just before it time to reach the poller. It sleeps the same time again before reposting
     * START.
     */
    int cmdDelayMs = 200;

    /**
     * Gates the one-time read of the extension parameters. ClearViewForInit does not reset it, so
     * after a reconnect in the same activity the read is not repeated.
     */
    private boolean isInit = false;
    private boolean isConnected = false;
    private boolean isLowPower = false;
    private boolean isState = false;
    private boolean isNetWeight = false;
    private boolean isZero = false;
    private boolean isFengzhi = false;          // 峰值
    private boolean isAve = false;              // 平均值
    private boolean isAutoaccum = false;        // 自动累加
    /**
     * The decimal places decoded from status byte 11. The poller rounds tare weight and
     * counting-mode net weight to this many digits.
     */
    private int point = 0;                      // 小数位
    /**
     * The display string for tv_weight. ClearViewForInit sets it to dashes, and the poller sets it
     * to the formatted weight text.
     */
    private String weight = "";
    private String Unit;
    private float weightLast = 0;
    private float gwLast = 0;
    /**
     * Device unit codes 1 to 3 map to these entries through code minus one, for both the
     * status-bit unit and the record unit byte.
     */
    final String[] Units= {"kg", "lb", "市斤"};

    /**
     * DateTime is the timestamp of the last record handled, and NewDateTime is the latest one
     * read. Their first values differ from each other, and the poller tries to store a record only
     * when the two differ, so each device timestamp is looked up at most once while it stays
     * unchanged.
     */
    private String DateTime = "0";
    private String NewDateTime = "1";
    private String Ext1 = "";
    private String Ext2 = "";
    private String Ext3 = "";
    private String Ext4 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.mTf = Typeface.createFromAsset(getAssets(), "fonts/Digital-7Mono.TTF");  // 数字是七段显示的形式

        this.mBtHelper = BtHelper.getInstance();
        // Binds the shared helper to this activity before any connection work. initListener later
        // attaches the connect and disconnect callbacks to the same instance.
        this.mBtHelper.initHoldBluetooth(this);

        initPermission();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // 去掉标题栏的统一头部标题
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        TextView tvTitle=findViewById(R.id.tvTitle);
        tvTitle.getPaint().setFakeBoldText(true);

        // setNavigationBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // 获取灯点的控件
        imgBleConnectedFlag = findViewById(R.id.img_point_connect);
        imgLowPowerFlag = findViewById(R.id.img_point_low_power);
        imgStateFlag = findViewById(R.id.img_point_state);
        imgNetWeightFlag = findViewById(R.id.img_point_netweight);
        imgZeroFlag = findViewById(R.id.img_point_zero);
        tv_weight = findViewById(R.id.txWeight);
        tv_unit = findViewById(R.id.txUnit);
        tv_weight.setTypeface(mTf);

        layoutBusy = findViewById(R.id.layout_busy);// 忙碌蒙版

        Log.e(TAG,"======================== ：输出了！！！");

        // 界面变量清空
        ClearViewForInit();

        // 配置初始化
        ConfigInit();

        // Opens the app's local storage with this activity as its context.
        mStorage = new Storage(this);

        // Registers the callbacks through which connection success or failure reaches setState.
        // Without them, the busy mask shown after device selection would never be hidden.
        initListener();
        // The helpers are published on MyApplication, and the poller and onTimeUpdateClicked reach
        // the record helper through MyApplication.getWeighRecordHelper.
        MyApplication.setGoodsHelper(new GoodsHelper(this));
        MyApplication.getGoodsHelper().Init();
        MyApplication.setWeighRecordHelper(new WeighRecordHelper(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG,"======================== ：onPause！！！");
    }
    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG,"======================== ：onStop！！！");
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e(TAG,"======================== ：onRestart！！！");
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG,"======================== ：onResume！！！");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls, as in handleIntent, see the
        // latest one, and handles the shared template or goods file it carries.
        setIntent(intent);
        handleIntent();
    }

    @Override
    public void onDestroy() {
        // Teardown runs in a fixed order: the imported goods spreadsheet is deleted, the poller is
        // signalled to stop, the link is closed if it is still up, and then the device is cleared.
        super.onDestroy();
        Log.e(TAG,"======================== ：onDestroy！！！");

        // 删除导入目录下的旧Excel
        FileUtils.delete(TemplateManager.getImportDirectory() + "/goods.xlsx");

        // 如果当前定时获取净重的线程还存在，将其停止
        if(IsNetWeightThreadAlive()) {
            StopNetWeightWait();
        }

        // 如果蓝牙还连接中，将其断开连接
        if (mBtHelper.IsConnect()) {
            // 断开连接
            mBtHelper.disconnect(MyApplication.getBtDevice());
        }
        // With the device cleared, a START message still in the queue fails the getBtDevice check
        // and cannot launch a new poller.
        MyApplication.setBtDevice(null);
    }

    /**
     * 动态申请权限
     * ACCESS_FINE_LOCATION为允许访问软件蓝牙使用权限，连接蓝牙需要定位
     * WRITE_EXTERNAL_STORAGE存储权限
     * READ_EXTERNAL_STORAGE读取权限
     * BLUETOOTH蓝牙使用权限，连接蓝牙（动态权限申请）
     * BLUETOOTH_ADMIN 打开或者关闭蓝牙，主动配对或通讯（动态权限申请）
     */
    private void initPermission() {
        // When both checked permissions are already held, setup continues at once. Otherwise it
        // continues in onRequestPermissionsResult once the user has answered.
        if (hasAllPermissions()) {
            onPermissionGranted();
        } else {
            requestAllPermissions();
        }
    }

    /**
     * 开启定位
     */
    private void startLocation() {
        // The dialog cannot be cancelled, so its only way out is the button that opens the
        // location settings. Its request code 10 has no case in onActivityResult.
        AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("提示")
                .setMessage("请前往打开手机的位置权限!")
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent callGPSSettingIntent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(callGPSSettingIntent, 10);
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with a non-null intent reaches the switch. Any other return goes to the
        // log branch, so no START message is posted from here in that case.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_CODE_SCAN:
                    String result = data.getStringExtra("SCAN_RESULT");
                    Log.e(TAG, "扫码结果：" + result);
                    break;
                case REQUEST_CODE_PHOTO:
                    break;
                // A device was picked in ConnectBleActivity. The busy mask stays visible until the
                // listener reports either success or failure through setState, and both of those
                // cases hide it.
                case REQUEST_CONNECT_DEVICE: {
                    // 打开忙碌等待蒙版
                    layoutBusy.setVisibility(View.VISIBLE);
                    setState(CONNECTING);// 界面变量初始化
                    break;
                }
                case REQUEST_START_WEIGHT_GET:{
                    // 重新开始自动获取净重
                    Log.d(TAG,"检测到返回了");
                    // The 100 ms delay lets the returning screen finish before polling restarts
                    // through the handler's START case.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_AUTO_GET_WEIGHT_START), 100);
                    break;
                }
                case REQUEST_TEST:
                    Log.e(TAG,"---------------------------");
                    break;
                default:
                    break;
            }
        } else {
            Log.e(TAG, "============================ 后退到主界面了，requestCode:" + requestCode);
        }
    }

    /**
     * 连接按钮
     * @param view
     */
    public void onConnectButtonClicked(View view) {
        // The button toggles. With no device it opens the device picker; otherwise it disconnects,
        // clears the device, signals the poller to stop and resets the view. Clearing the device
        // first means a pending START message cannot restart polling.
        if (MyApplication.getBtDevice() == null) {
            // 蓝牙还没连接好

            // 打开选择连接蓝牙的界面
            Intent intentService = new Intent(this, ConnectBleActivity.class);
            startActivityForResult(intentService, REQUEST_CONNECT_DEVICE);

        } else {
            // 蓝牙连接中，如果已经连接上了，直接断开
            if (mBtHelper.IsConnect()) {
                // 断开连接
                mBtHelper.disconnect(MyApplication.getBtDevice());
            }
            MyApplication.setBtDevice(null);
            // 如果当前定时获取净重的线程还存在，将其停止
            if(IsNetWeightThreadAlive()) {
                StopNetWeightWait();
            }
            // 界面变量初始化
            ClearViewForInit();
        }
    }


    /**
     * 扫码
     *
     * @param view
     */
    public void onScanBarcodeButtonClicked(View view) {
        // The scan class and the button's own label are saved in the static fields and passed on
        // as the scan screen's title.
        cls = CaptureActivity.class;
        title = ((Button) view).getText().toString();
        startScan(cls, title);
    }


    /**
     * 进入软件配置界面
     *
     * @param view
     */
    public void onAppSettingClicked(View view) {
        // The poller is signalled to stop before the settings screen opens. Launching with
        // REQUEST_START_WEIGHT_GET makes an OK return restart polling, and any exception during
        // the launch is dropped silently.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // 如果当前定时获取净重的线程还存在，将其停止
                    if(IsNetWeightThreadAlive()) {
                        StopNetWeightWait();
                    }
                    Intent intentService = new Intent(MainActivity.this, AppSettingActivity.class);
                    MainActivity.this.startActivityForResult(intentService, REQUEST_START_WEIGHT_GET);
                } catch (Exception e) {
                }
            }
        }).start();
    }


    /**
     * 进入商品维护界面
     *
     * @param view
     */
    public void onEditGoodsClicked(View view) {
        // The same stop-then-launch sequence as onAppSettingClicked, but it opens the goods
        // screen.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // 如果当前定时获取净重的线程还存在，将其停止
                    if(IsNetWeightThreadAlive()) {
                        StopNetWeightWait();
                    }
                    Intent intentService = new Intent(MainActivity.this, GoodsActivity.class);
                    MainActivity.this.startActivityForResult(intentService, REQUEST_START_WEIGHT_GET);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * 进入记录查看界面
     *
     * @param view
     */
    public void onRecordViewClicked(View view) {
        // The same stop-then-launch sequence, opening the record list. Its OK return posts START
        // through onActivityResult.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // 如果当前定时获取净重的线程还存在，将其停止
                    if(IsNetWeightThreadAlive()) {
                        StopNetWeightWait();
                    }
                    Intent intentService = new Intent(MainActivity.this, RecordActivity.class);
                    MainActivity.this.startActivityForResult(intentService, REQUEST_START_WEIGHT_GET);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    public void onAccumClicked(View view) {
        new Thread(new Runnable()
        {
            @Override
            public void run() {
            }
        }).start();
    }
    public void onChangeClicked(View view) {
        new Thread(new Runnable()
        {
            @Override
            public void run() {
            }
        }).start();
    }

    /**
     * 进入模板管理界面
     *
     * @param view
     */
    public void onEditTemplateClicked(View view) {
        // The same stop-then-launch sequence, opening the template manager.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // 如果当前定时获取净重的线程还存在，将其停止
                    if(IsNetWeightThreadAlive()) {
                        StopNetWeightWait();
                    }
                    Intent intentService = new Intent(MainActivity.this, TemplatesManagerActivity.class);
                    MainActivity.this.startActivityForResult(intentService, REQUEST_START_WEIGHT_GET);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * 时间校准
     * @param view
     */
    public void onTimeUpdateClicked(View view) {
        // Without a live connection nothing is sent and polling is left as it is.
        if(!mBtHelper.IsConnect()){
            return;
        }
        MyApplication.getWeighRecordHelper().getAllWeighRecord();

        // 停止自动获取记录的线程
        mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_AUTO_GET_WEIGHT_STOP), 1);

        try {
            // The frame is CRLF, the two letters TS, the sdf timestamp and CRLF, encoded as GBK.
            // Encoding happens on the UI thread, and a failure there skips the send and also the
            // later restart.
            final String val = "\r\nTS"+sdf.format(new Date())+"\r\n";
            final byte[] snd = val.getBytes("GBK");
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    int status = -1;
                    try {
                        Thread.sleep(cmdDelayMs);
                        status = 0;
                        // This write passes true where the other commands pass false, and no reply
                        // is read. Only the written byte count is compared, and a mismatch is
                        // logged.
                        int snd_ret = mBtHelper.CP_Port_Write(snd, true, 3000);
                        status = 2;
                        if (snd_ret == mBtHelper.GetBufferLength(snd)) {
                            status = 3;
                        }else{
                            Log.e(TAG,"时间同步发送长度有问题，欲发送长度："+mBtHelper.GetBufferLength(snd)+" ,实际长度："+snd_ret);
                        }

                        Thread.sleep(cmdDelayMs);
                    }catch (Exception e){
                        Log.e(TAG,"时间同步 异常["+status+"]："+e.getMessage());
                    }
                    // 继续自动获取记录的线程
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_AUTO_GET_WEIGHT_START), 1);
                }
            }).start();
        }catch (Exception e){
        }

    }

    /**
     * 保存记录
     * @param view
     */
    public void onRecordSaveClicked(View view) {
        // Follows the stop, delay, write, read, delay and restart sequence of the other commands.
        // The read waits up to 8000 ms, longer than the poller's 3000 ms.
        if(!mBtHelper.IsConnect()){
            return;
        }

        // 停止自动获取记录的线程
        mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_AUTO_GET_WEIGHT_STOP), 1);

        final byte[] snd = { 0x41, 0x51 };
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int status = -1;
                try {
                    Thread.sleep(cmdDelayMs);
                    status = 0;
                    int snd_ret = mBtHelper.CP_Port_Write(snd, false, 3000);
                    status = 2;
                    if (snd_ret == mBtHelper.GetBufferLength(snd)) {
                        status = 3;
                        BtSRContent bsc = mBtHelper.CP_Port_ReadUntilByte(snd, 8000);
                        status = 4;
                        if (bsc != null && bsc.bufLength > 0 && bsc.bufferRecv != null && bsc.bufferRecv.length == bsc.bufLength) {
                            status = 5;
                            Log.e(TAG,"打印保存结果："+ ByteUtils.bytesToStr(bsc.bufferRecv));
                            // Any reply longer than 2 bytes is taken as a refused accumulation and
                            // shown to the user. Replies of 1 or 2 bytes are only logged.
                            // ShowMessage is used because this runs on a worker thread.
                            if(bsc.bufferRecv.length>2){
                                ShowMessage("累加失败，手动累加需要回零，峰值、平均值、自动累加状态下不能累加！");
                            }

                            status = 6;
                        }else{
                            Log.e(TAG,"打印保存读取返回有问题："+(bsc==null?"返回对象为空":(bsc.bufferRecv==null?"对象的byte数组为空":("对象的长度为："+bsc.bufLength+" ,对象的数组长度为："+bsc.bufferRecv.length))));
                        }
                    }else{
                        Log.e(TAG,"打印保存发送长度有问题，欲发送长度："+mBtHelper.GetBufferLength(snd)+" ,实际长度："+snd_ret);
                    }

                    Thread.sleep(cmdDelayMs);
                }catch (Exception e){
                    // status shows how far the sequence got: -1 before the first sleep, 0 to 6
                    // from the write through the reply checks.
                    Log.e(TAG,"打印 异常["+status+"]："+e.getMessage());
                }
                // 继续自动获取记录的线程
                mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_AUTO_GET_WEIGHT_START), 1);
            }
        }).start();
    }

    /**
     * 进行打印
     *
     * @param view
     */
    public void onCallPrintClicked(View view) {
        // Sends the print command using the same stop, delay, write, read, delay and restart
        // sequence. The reply is only logged, and no toast reports the outcome.
        if(!mBtHelper.IsConnect()){
            return;
        }

        // 停止自动获取记录的线程
        mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_AUTO_GET_WEIGHT_STOP), 1);

        final byte[] snd = { 0x41, 0x47 };
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int status = -1;
                try {
                    Thread.sleep(cmdDelayMs);
                    status = 0;
                    int snd_ret = mBtHelper.CP_Port_Write(snd, false, 3000);
                    status = 2;
                    if (snd_ret == mBtHelper.GetBufferLength(snd)) {
                        status = 3;
                        BtSRContent bsc = mBtHelper.CP_Port_ReadUntilByte(snd, 8000);
                        status = 4;
                        if (bsc != null && bsc.bufLength > 0 && bsc.bufferRecv != null && bsc.bufferRecv.length == bsc.bufLength) {
                            status = 5;
                            Log.e(TAG,"打印结果："+ ByteUtils.bytesToStr(bsc.bufferRecv));
                            status = 6;
                        }else{
                            Log.e(TAG,"打印读取返回有问题："+(bsc==null?"返回对象为空":(bsc.bufferRecv==null?"对象的byte数组为空":("对象的长度为："+bsc.bufLength+" ,对象的数组长度为："+bsc.bufferRecv.length))));
                        }
                    }else{
                        Log.e(TAG,"打印发送长度有问题，欲发送长度："+mBtHelper.GetBufferLength(snd)+" ,实际长度："+snd_ret);
                    }

                    Thread.sleep(cmdDelayMs);
                }catch (Exception e){
                    Log.e(TAG,"打印 异常["+status+"]："+e.getMessage());
                }
                // 继续自动获取记录的线程
                mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_AUTO_GET_WEIGHT_START), 1);
            }
        }).start();
    }

    /**
     * 置零
     *
     * @param view
     */
    public void onSetZeroClicked(View view) {
        // The same command sequence as onCallPrintClicked with the zero command bytes. The reply
        // is only logged.
        if(!mBtHelper.IsConnect()){
            return;
        }

        // 停止自动获取记录的线程
        mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_AUTO_GET_WEIGHT_STOP), 1);

        final byte[] snd = { 0x41, 0x46 };
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int status = -1;
                try {
                    Thread.sleep(cmdDelayMs);
                    status = 0;
                    int snd_ret = mBtHelper.CP_Port_Write(snd, false, 3000);
                    status = 2;
                    if (snd_ret == mBtHelper.GetBufferLength(snd)) {
                        status = 3;
                        BtSRContent bsc = mBtHelper.CP_Port_ReadUntilByte(snd, 8000);
                        status = 4;
                        if (bsc != null && bsc.bufLength > 0 && bsc.bufferRecv != null && bsc.bufferRecv.length == bsc.bufLength) {
                            status = 5;
                            Log.e(TAG,"置零结果："+ ByteUtils.bytesToStr(bsc.bufferRecv));
                            status = 6;
                        }else{
                            Log.e(TAG,"置零读取返回有问题："+(bsc==null?"返回对象为空":(bsc.bufferRecv==null?"对象的byte数组为空":("对象的长度为："+bsc.bufLength+" ,对象的数组长度为："+bsc.bufferRecv.length))));
                        }
                    }else{
                        Log.e(TAG,"置零发送长度有问题，欲发送长度："+mBtHelper.GetBufferLength(snd)+" ,实际长度："+snd_ret);
                    }

                    Thread.sleep(cmdDelayMs);
                }catch (Exception e){
                    Log.e(TAG,"置零 异常["+status+"]："+e.getMessage());
                }
                // 继续自动获取记录的线程
                mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_AUTO_GET_WEIGHT_START), 1);
            }
        }).start();
    }

    /**
     * 除皮
     *
     * @param view
     */
    public void onSetTareClicked(View view) {
        // The same command sequence with the tare command bytes. The device's new tare state shows
        // up on the next poll through the status flags.
        if(!mBtHelper.IsConnect()){
            return;
        }

        // 停止自动获取记录的线程
        mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_AUTO_GET_WEIGHT_STOP), 1);

        final byte[] snd = { 0x41, 0x45 };
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int status = -1;
                try {
                    Thread.sleep(cmdDelayMs);
                    status = 0;
                    int snd_ret = mBtHelper.CP_Port_Write(snd, false, 3000);
                    status = 2;
                    if (snd_ret == mBtHelper.GetBufferLength(snd)) {
                        status = 3;
                        BtSRContent bsc = mBtHelper.CP_Port_ReadUntilByte(snd, 8000);
                        status = 4;
                        if (bsc != null && bsc.bufLength > 0 && bsc.bufferRecv != null && bsc.bufferRecv.length == bsc.bufLength) {
                            status = 5;
                            Log.e(TAG,"除皮结果："+ ByteUtils.bytesToStr(bsc.bufferRecv));
                            status = 6;
                        }else{
                            Log.e(TAG,"除皮读取返回有问题："+(bsc==null?"返回对象为空":(bsc.bufferRecv==null?"对象的byte数组为空":("对象的长度为："+bsc.bufLength+" ,对象的数组长度为："+bsc.bufferRecv.length))));
                        }
                    }else{
                        Log.e(TAG,"除皮发送长度有问题，欲发送长度："+mBtHelper.GetBufferLength(snd)+" ,实际长度："+snd_ret);
                    }

                    Thread.sleep(cmdDelayMs);
                }catch (Exception e){
                    Log.e(TAG,"除皮 异常["+status+"]："+e.getMessage());
                }
                // 继续自动获取记录的线程
                mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_AUTO_GET_WEIGHT_START), 1);
            }
        }).start();
    }

    /**
     * A thread that has been told to stop still counts as alive until its current pass ends. The
     * START case handles that window by retrying after 100 ms.
     */
    public boolean IsNetWeightThreadAlive() {
        return (getNetWeightThread!=null && getNetWeightThread.isAlive());
    }

    /**
     * Always creates and starts a fresh thread and overwrites the old reference. The START case
     * calls it only when IsNetWeightThreadAlive is false, so two pollers do not run at once.
     */
    public void StartNetWeightWait() {
        getNetWeightThread = new UpdateNetWeightThread();
        getNetWeightThread.start();
        Log.e(TAG,"====================================================线程启动");
    }
    /**
     * Only clears the thread's run flag. The loop ends when it next checks that flag, after its
     * current write, read and sleep.
     */
    public void StopNetWeightWait() {
        Log.e(TAG,"====================================================线程停止");
        if(getNetWeightThread == null) return;
        getNetWeightThread.TurnOff();
    }

    /**
     *  请求权限结果
     * @param requestCode  请求码
     * @param permissions  权限组
     * @param grantResults 结果组
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RequestCode_RequestAllPermissions:
                // A denial leads to a new request while the user can still be asked, so the prompt
                // repeats until both checked permissions are granted or are refused for good.
                if (hasAllPermissions()) {
                    onPermissionGranted();
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                        || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestAllPermissions();
                }
                break;
        }
    }

    /**
     * Only fine location and external storage write are checked, though six permissions are
     * requested. Below API 23 permissions are granted at install, so this returns true.
     */
    private boolean hasAllPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            boolean hasPermission = (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED);
            boolean hasPermission2 = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED);
            return hasPermission && hasPermission2;
        }

        return true;
    }

    /**
     * On API 23 and later, the six permissions are asked for in one dialog. The answer arrives in
     * onRequestPermissionsResult under RequestCode_RequestAllPermissions.
     */
    private void requestAllPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN
            };

            requestPermissions(permissions, RequestCode_RequestAllPermissions);
        }
    }

    /**
     * Runs once both checked permissions are held. It handles any shared template, unpacks the
     * bundled templates, and asks for location only when Bluetooth is on and location is off.
     */
    private void onPermissionGranted() {
        // 处理分享进来的模板链接
        handleIntent();

        initDefaultTemplates();
        //判断是否开启了蓝牙
        if(mBtHelper.bluetoothState()) {
            if (!ToolClass.isOpenGPS(this)) {
                startLocation();
            }
        }
    }

    /**
     * Opens the scan screen with the custom enter and exit animations. The scan text comes back
     * under REQUEST_CODE_SCAN, where onActivityResult only logs it.
     */
    private void startScan(Class<?> cls, String title) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(this, R.anim.in, R.anim.out);
        Intent intent = new Intent(this, cls);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_IS_CONTINUOUS, isContinuousScan);
        ActivityCompat.startActivityForResult(this, intent, REQUEST_CODE_SCAN, options.toBundle());
    }

    //========================================================================================
    /**
     * 界面变量空白初始化
     */
    private void ClearViewForInit()
    {
        // 更新连接按钮文字
        ((Button)super.findViewById(R.id.BtnConnect)).setText("连接");
        // Resets the connect button label, the weight text, the unit and all five indicator dots
        // to the not-connected look. isInit and the record fields keep their values.
        weight = "-----";
        tv_weight.setText(weight);
        tv_unit.setText("");
        isConnected = false;
        imgBleConnectedFlag.setImageResource(isConnected?R.drawable.ic_point_enable_18dp:R.drawable.ic_point_disable_18dp);
        isLowPower = false;
        imgLowPowerFlag.setImageResource(isLowPower?R.drawable.ic_point_enable_18dp:R.drawable.ic_point_disable_18dp);
        isState = false;
        imgStateFlag.setImageResource(isState?R.drawable.ic_point_enable_18dp:R.drawable.ic_point_disable_18dp);
        isNetWeight = false;
        imgNetWeightFlag.setImageResource(isNetWeight?R.drawable.ic_point_enable_18dp:R.drawable.ic_point_disable_18dp);
        isZero = false;
        imgZeroFlag.setImageResource(isZero?R.drawable.ic_point_enable_18dp:R.drawable.ic_point_disable_18dp);
    }

    /**
     * 根据当前连接状态，更新界面变量
     * @param update_info 最新消息
     */
    private void setState(String update_info) {
        // DISCONNECT hides the busy mask, resets the view and stops polling. CONNECTED hides the
        // mask and starts polling after 200 ms. CONNECTING only changes the button label and the
        // connected dot, because onActivityResult has already shown the mask.
        switch (update_info) {
            case DISCONNECT: {
                // 关闭忙碌等待蒙版
                layoutBusy.setVisibility(View.GONE);

                // 更新界面变量
                ClearViewForInit();

                // 提示用户
                Toast.makeText(this, "配对失败...", Toast.LENGTH_SHORT).show();

                mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_AUTO_GET_WEIGHT_STOP), 1);
                break;
            }
            case CONNECTED: {
                // 关闭忙碌等待蒙版
                layoutBusy.setVisibility(View.GONE);

                // 更新连接按钮文字
                ((Button)super.findViewById(R.id.BtnConnect)).setText("断开");

                isConnected = true;
                imgBleConnectedFlag.setImageResource(isConnected?R.drawable.ic_point_enable_18dp:R.drawable.ic_point_disable_18dp);

                // 提示用户
                Toast.makeText(this, "配对成功，适配仪表版本1.03及以上，连接其他版本可能会导致仪表无法正常工作", Toast.LENGTH_LONG).show();
                // 启动线程,定时获取模块的净重信息
                mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_AUTO_GET_WEIGHT_START), 200);
                break;
            }
            case CONNECTING: {
                // 更新连接按钮文字
                ((Button)super.findViewById(R.id.BtnConnect)).setText("等待");

                isConnected = false;
                imgBleConnectedFlag.setImageResource(isConnected?R.drawable.ic_point_enable_18dp:R.drawable.ic_point_disable_18dp);
                break;
            }
            default:
                break;
        }
    }


    private void initListener() {
        // errorDisconnect clears the device before calling setState. That way the STOP it
        // triggers, and any later START, see no device, and the START case will not relaunch the
        // poller.
        ConnectionNotifyChanged mOnConnectChangedListener = new ConnectionNotifyChanged() {

            @Override
            public void connectSucceed(DeviceModule dm) {

                Log.e(TAG,"=========================================================================================蓝牙成功连接");
                setState(CONNECTED);
            }
            @Override
            public void errorDisconnect(DeviceModule dm) {
                Log.e(TAG,"========================================================================================蓝牙异常断开");
                MyApplication.setBtDevice(null);
                setState(DISCONNECT);
            }
        };
        mBtHelper.setOnConnectChangedListener(mOnConnectChangedListener);
    }

    /**
     * Posts the toast through runOnUiThread, so worker threads such as the save-record command can
     * call it.
     */
    public void ShowMessage(final String str) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this,str,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only the intent's data Uri is used, and ShareTemplateUtils decides whether it is a shared
     * template. The return value only controls the log line.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            Log.i(TAG, "action: " + intent.getAction() + " type: " + intent.getType());
            Uri uri = intent.getData();
            if (uri != null) {
                if (ShareTemplateUtils.handleSharedTemplateUri(this, uri)) {
                    Log.i(TAG, "Handled Shared Template Uri " + uri);
                }
            }
        }
    }

    /**
     * Each asset under templates is named by its text before the last dot; for example, label.zip
     * gives label. The asset is copied to that template's directory path plus .zip only when that
     * file is missing, so templates already present are not overwritten, and the copied zip is
     * then unpacked into the directory.
     */
    private void initDefaultTemplates() {
        AssetManager assetManager = getAssets();
        try {
            for (String asset : assetManager.list("templates")) {
                String name = asset.substring(0, asset.lastIndexOf("."));
                String templateDirectory = TemplateManager.getTemplateNameDirectory(
                        TemplateManager.getLocalDefaultTemplatePath(name));
                String filePath = templateDirectory + ".zip";
                File file1 = new File(filePath);
                if(!file1.exists()){
                    InputStream fis = assetManager.open("templates/" + asset);
                    // The buffer is sized from available() and filled with a single read. An empty
                    // buffer skips both the save and the unzip.
                    int size = fis.available();

                    byte[] buffer = new byte[size];
                    fis.read(buffer);
                    fis.close();

                    if (buffer.length > 0) {
                        if (FileUtils.SaveBytesToFile(filePath, buffer)) {
                            // 解压zip文件
                            if (UnzipUtils.unzipFile(filePath, templateDirectory)) {
                                Log.e(TAG, "模板创建成功：" + filePath);
                            }
                        }
                    }
                }
            }
        }catch (IOException e){
            Log.e(TAG,"默认模板创建 异常："+e.getMessage());
        }
    }

    /**
     * Copies the poller's current record fields into the record. Id is always 1, and gross weight
     * is recomputed as net plus tare; for example, net 2.5 and tare 0.3 give 2.8. Type 1 is
     * labelled as a check weigher and any other value as a counting scale. getBtDevice must be
     * non-null here.
     */
    private void newWeighRecord(WeighRecord weighRecord,int type) {
        weighRecord.DeviceMac = MyApplication.getBtDevice().getMac();
        weighRecord.DateTime = this.NewDateTime;
        weighRecord.Id = 1L;
        weighRecord.NetWeight = this.NetWeight;
        weighRecord.TareWeight = this.TareWeight;
        weighRecord.GrossWeight = this.NetWeight + this.TareWeight;
        weighRecord.Unit = this.RecordUnit;
        weighRecord.LowValue = this.LowValue; // 下差
        weighRecord.HighValue = this.HighValue; // 上差
        weighRecord.Sam = this.Sam;
        weighRecord.Countp = this.Countp;
        weighRecord.ProductCode = this.ProductCode; // 编号
        weighRecord.ProductName = this.ProductName;
        if(type==1) weighRecord.WeighType = "检重秤";
        else weighRecord.WeighType = "计数秤";
        // These are the four strings read once by the START handler. Ext5 and Ext6 are always
        // empty.
        weighRecord.Ext1 = MyApplication.getExtPara1();
        weighRecord.Ext2 = MyApplication.getExtPara2();
        weighRecord.Ext3 = MyApplication.getExtPara3();
        weighRecord.Ext4 = MyApplication.getExtPara4();
        weighRecord.Ext5 = "";
        weighRecord.Ext6 = "";
    }

    private void ConfigInit() {
    }

    // 解析接收线程
    private class UpdateNetWeightThread extends Thread
    {
        /**
         * TurnOff clears this flag and the loop checks it before each pass. The START case also
         * reads it to tell a stopping thread from a live one.
         */
        private boolean mShouldRunning = true;
        /**
         * The poll command sent on every pass. Its reply holds the display weight, the flag bytes
         * and, when present, the latest stored device record.
         */
        private byte[] snd = { 0x41, 0x43 };

        public UpdateNetWeightThread()
        {
            mShouldRunning = true;
        }

        public void TurnOff() {
            mShouldRunning = false;
        }

        @Override
        public void run()
        {
            // Each pass writes the poll command, reads the reply for up to 3000 ms, parses it,
            // posts a display update and sleeps 200 ms.
            while(mShouldRunning)
            {
                int pollDelayMs = 200;
                try
                {
                    Log.e(TAG,"准备获取净重");
                    int st = mBtHelper.CP_Port_Write(snd, false, 3000);
                    if(st == mBtHelper.GetBufferLength(snd)) {
                        BtSRContent bsc = mBtHelper.CP_Port_ReadUntilByte(snd, 3000);
                        if(bsc != null && bsc.bufLength > 0 && bsc.bufferRecv != null && bsc.bufferRecv.length == bsc.bufLength)
                        {
                            // A usable reply needs at least 11 bytes: the weight text at 2..9 and
                            // the flag byte at 10.
                            if(bsc.bufferRecv.length < 11) {
                                Log.e(TAG,"净重的核心数据异常，长度为："+bsc.bufferRecv.length);
                            }else {
                                // The 8 weight bytes are decoded with the default charset and all
                                // spaces are removed. "12.340" splits into two parts, so it is
                                // kept to 3 decimals as "12.340". "-0.00" equals zero and becomes
                                // "0.00", dropping the sign. A value with no dot, such as "0050",
                                // becomes "50". Text that is not numeric throws and ends the pass
                                // through the catch.
                                weight = new String(bsc.bufferRecv,2,8).trim();
                                weight = weight.replace(" ","");
                                String []sWeights = weight.split("\\.");
                                if(sWeights.length==2) {
                                    int iPiont = sWeights[1].length();
                                    double dW = Double.valueOf(weight);
                                    String fs = "%."+iPiont+"f";
                                    if(dW == 0){
                                        weight = String.format(fs, 0.000);
                                    }else{
                                        weight = String.format(fs, dW);
                                    }
                                }else {
                                    int iW = Integer.valueOf(weight);
                                    weight = String.valueOf(iW);
                                }

                                // Bytes 11 and 12 are read only when the reply has at least 13
                                // bytes. Shorter replies still update the weight and the byte-10
                                // flags below.
                                if(bsc.bufferRecv.length>12){
                                    // Bits 0, 1 and 2 of byte 11 give the peak, average and
                                    // auto-accumulate flags.
                                    isFengzhi = ((bsc.bufferRecv[11] & (1 << 0)) == (1 << 0));
                                    isAve = ((bsc.bufferRecv[11] & (1 << 1)) == (1 << 1));
                                    isAutoaccum = ((bsc.bufferRecv[11] & (1 << 2)) == (1 << 2));
                                    // Bit 3 counts as 2 and bit 4 as 1, so both set gives 3
                                    // decimals, bit 3 alone gives 2 and bit 4 alone gives 1.
                                    point = ((bsc.bufferRecv[11] & (1 << 3))>>2)+((bsc.bufferRecv[11] & (1 << 4))>>4);
                                    // Bit 7 counts as 1 and bit 6 as 2, then 1 is subtracted: bit
                                    // 7 alone picks kg, bit 6 alone picks lb and both pick the
                                    // third unit. Neither bit set gives index -1, which throws and
                                    // is caught, skipping the flag update for that pass.
                                    Unit = Units[((bsc.bufferRecv[11] & (1<<7))>>7)+((bsc.bufferRecv[11] & (1<<6))>>5)-1];

                                    // 保存记录的代码
                                    WeighRecord weighRecord = new WeighRecord();
                                    // Byte 12 selects the record layout: 1 for check weighing and
                                    // 2 for counting. Any other value stores nothing.
                                    if (bsc.bufferRecv[12] == 0x01) {   // 检重
                                        // In the check layout the 17-byte timestamp starts at 30,
                                        // the product code length is at 47 with its text from 48,
                                        // and the name length follows the code with the name text
                                        // after it. For a 4-byte code, the code is at 48..51, the
                                        // name length at 52 and the name from 53.
                                        byte[] bytNewDateTime = new byte[17];
                                        for (int i = 0; i < bytNewDateTime.length; i++) {
                                            bytNewDateTime[i] = bsc.bufferRecv[i + (2+12+16)];
                                        }

                                        int ProductCodelen = bsc.bufferRecv[12+16+17+2];
                                        byte[] bytProductCode = new byte[ProductCodelen];
                                        for (int i = 0; i < bytProductCode.length; i++) {
                                            bytProductCode[i] = bsc.bufferRecv[i + (2+12+16+17+1)];
                                        }
                                        int ProductNamelen = bsc.bufferRecv[ProductCodelen+2+12+16+17+1];
                                        byte[] bytProductName = new byte[ProductNamelen];
                                        for (int i = 0; i < bytProductName.length; i++) {
                                            bytProductName[i] = bsc.bufferRecv[i + (2+12+16+17+1+1)+ProductCodelen];
                                        }

                                        // The device timestamp is decoded as GBK and prefixed with
                                        // the first two digits of the current year, giving a
                                        // four-digit year.
                                        NewDateTime = new String(bytNewDateTime, "GBK");
                                        String strYear = String.format("%tY",new Date()).substring(0, 2);
                                        NewDateTime = strYear + NewDateTime;

                                        if(!NewDateTime.equals(DateTime)) { // 新记录的时间，与上一条记录的时间不同，需要尝试添加记录
                                            // 判断是否存在这条记录
                                            weighRecord.DateTime = NewDateTime;
                                            // Only DateTime has been set on the record at this
                                            // point, so the existence check sees no other copied
                                            // field.
                                            if(!MyApplication.getWeighRecordHelper().isExist(weighRecord)) {
                                                // 不存在这条记录，尝试新增记录

                                                RecordUnit = Units[bsc.bufferRecv[13]-1];
                                                NetWeight = FloatHelper.byte2float(bsc.bufferRecv, 14);
                                                TareWeight = FloatHelper.byte2float(bsc.bufferRecv, 18);
                                                // Tare is rounded to the current decimal places. Net
                                                // weight is stored as read.
                                                TareWeight = FloatHelper.floatMathRound(TareWeight,point);
                                                HighValue = FloatHelper.byte2float(bsc.bufferRecv, 22);
                                                LowValue = FloatHelper.byte2float(bsc.bufferRecv, 26);
                                                ProductCode = new String(bytProductCode, "GBK");
                                                ProductName = new String(bytProductName, "GBK");
                                                Sam = 0;
                                                Countp = 0;
                                                newWeighRecord(weighRecord,1);
                                                // DateTime moves forward only after a successful
                                                // add, so a failed add is retried on the next pass.
                                                // A record that already exists is just marked as
                                                // seen.
                                                if(MyApplication.getWeighRecordHelper().Add(weighRecord)) {
                                                    // 新增成功了！
                                                    DateTime = NewDateTime;
                                                    mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_AUTO_GET_WEIGHT_RECORD), 1);
                                                }
                                            }else {
                                                DateTime = NewDateTime;
                                            }
                                        }
                                    }else if (bsc.bufferRecv[12] == 0x02) { // 计数
                                        // The counting layout is the check layout shifted by 4:
                                        // the timestamp starts at 34, the code length is at 51,
                                        // and the name follows the code in the same way.
                                        byte[] bytNewDateTime = new byte[17];
                                        for (int i = 0; i < bytNewDateTime.length; i++) {
                                            bytNewDateTime[i] = bsc.bufferRecv[i + (2+12+16)+4];
                                        }

                                        int ProductCodelen = bsc.bufferRecv[12+16+17+2+4];
                                        byte[] bytProductCode = new byte[ProductCodelen];
                                        for (int i = 0; i < bytProductCode.length; i++) {
                                            bytProductCode[i] = bsc.bufferRecv[i + (2+12+16+17+1)+4];
                                        }
                                        int ProductNamelen = bsc.bufferRecv[ProductCodelen+2+12+16+17+1+4];
                                        byte[] bytProductName = new byte[ProductNamelen];
                                        for (int i = 0; i < bytProductName.length; i++) {
                                            bytProductName[i] = bsc.bufferRecv[i + (2+12+16+17+1+1)+ProductCodelen+4];
                                        }

                                        NewDateTime = new String(bytNewDateTime, "GBK");
                                        String strYear = String.format("%tY",new Date()).substring(0, 2);
                                        NewDateTime = strYear + NewDateTime;

                                        if(!NewDateTime.equals(DateTime)) { // 新记录的时间，与上一条记录的时间不同，需要尝试添加记录
                                            // 判断是否存在这条记录
                                            weighRecord.DateTime = NewDateTime;
                                            if(!MyApplication.getWeighRecordHelper().isExist(weighRecord)) {
                                                // 不存在这条记录，尝试新增记录

                                                RecordUnit = Units[bsc.bufferRecv[13]-1];
                                                TareWeight = FloatHelper.byte2float(bsc.bufferRecv, 18);
                                                TareWeight = FloatHelper.floatMathRound(TareWeight,point);
                                                HighValue = FloatHelper.byte2float(bsc.bufferRecv, 26);
                                                LowValue = FloatHelper.byte2float(bsc.bufferRecv, 30);
                                                ProductCode = new String(bytProductCode, "GBK");
                                                ProductName = new String(bytProductName, "GBK");
                                                Sam = FloatHelper.byte2float(bsc.bufferRecv, 22);
                                                Countp = FloatHelper.byte2float(bsc.bufferRecv, 14);
                                                // Net weight is derived as count times unit weight.
                                                // For example, 25 pieces at 0.12 give 3.0, rounded
                                                // to the current decimals; unit weight is then
                                                // rounded to 3 decimals.
                                                NetWeight = Countp*Sam;
                                                NetWeight = FloatHelper.floatMathRound(NetWeight,point);
                                                Sam = FloatHelper.floatMathRound(Sam,3);
                                                newWeighRecord(weighRecord,2);
                                                if(MyApplication.getWeighRecordHelper().Add(weighRecord)) {
                                                    // 新增成功了！
                                                    DateTime = NewDateTime;
                                                    mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_AUTO_GET_WEIGHT_RECORD), 1);
                                                }
                                            }else {
                                                DateTime = NewDateTime;
                                            }
                                        }
                                    }
                                }

                                // The flags come from byte 10: bit 6 is low power, bit 1 net
                                // weight, bit 4 state and bit 0 zero. They update on every reply
                                // of 11 or more bytes.
                                isLowPower = ((bsc.bufferRecv[10] & (1 << 6)) == (1 << 6));
                                isNetWeight = ((bsc.bufferRecv[10] & (1 << 1)) == (1 << 1));
                                isState = ((bsc.bufferRecv[10] & (1 << 4)) == (1 << 4));
                                isZero = ((bsc.bufferRecv[10] & (1 << 0)) == (1 << 0));

                                // 从款显示数字，需要一个定时线程进行更新
                                mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_UPDATE_WEIGHT), 1);
                            }
                        }
                        else
                        {
                            Log.e(TAG,"净重获取返回有问题："+(bsc==null?"返回对象为空":(bsc.bufferRecv==null?"对象的byte数组为空":("对象的长度为："+bsc.bufLength+" ,对象的数组长度为："+bsc.bufferRecv.length))));
                        }
                    }
                    else
                    {
                        Log.e(TAG,"净重获取发送长度有问题，欲发送长度："+mBtHelper.GetBufferLength(snd)+" ,实际长度："+st);
                    }
                    // The pause between polls. It is skipped when an exception ends the pass
                    // early.
                    Thread.sleep(pollDelayMs);
                }catch(InterruptedException ie)
                {
                    // An interrupt ends the loop the same way TurnOff does, but at once.
                    Log.e(TAG,"定时刷新净重线程异常中断："+ie.getMessage());
                    ie.printStackTrace();
                    break;
                }catch(Exception e)
                {
                    // Any other failure, such as a malformed reply or a missing device in
                    // newWeighRecord, is only logged. The loop goes on and the next pass starts
                    // without the 200 ms pause.
                    Log.e(TAG,"定时刷新净重线程异常："+e.getMessage());
                }
            }
        }
    }
}
