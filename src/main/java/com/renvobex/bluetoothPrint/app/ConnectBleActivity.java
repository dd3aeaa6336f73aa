/*
 * Shows a device-picker screen that fills two lists, previously connected devices and newly found
 * ones, from discovery callbacks of the shared BtHelper, and returns to its caller once a device
 * is chosen. The scan button starts discovery through doDiscovery. The DiscoverNotifyChanged
 * listener registered in onCreate appends or replaces DeviceModule entries and refreshes the
 * matching adapter. Tapping an entry stores it in MyApplication, asks BtHelper to connect and
 * finishes with RESULT_OK. A second path opens a code scanner (after a camera permission check) or
 * an image picker. A scanned 12-hex-digit code is returned as a colon-separated MAC under
 * EXTRA_DEVICE_ADDRESS, while other codes and decoded photos are only shown as toasts.
 */
package com.renvobex.bluetoothPrint.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hc.bluetoothlibrary.DeviceModule;
import com.king.zxing.util.CodeUtils;
import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.bthelper.BtHelper;
import com.renvobex.bluetoothPrint.app.bthelper.DiscoverNotifyChanged;
import com.renvobex.bluetoothPrint.app.recyclerData.BtDeviceRecyclerAdapter;
import com.renvobex.bluetoothPrint.app.storage.Storage;
import com.renvobex.bluetoothPrint.app.util.UriUtils;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class ConnectBleActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    private static final boolean D = true;
    /**
     * Extra keys that startScan puts on the intent it sends to the scanner activity.
     */
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_IS_CONTINUOUS = "key_continuous_scan";
    public static final String KEY_IS_QR_CODE = "key_code";

    public static final int REQUEST_CODE_SCAN = 0X01;
    public static final int REQUEST_CODE_PHOTO = 0X02;
    private static final int REQUEST_CODE_QRCODE = 100;
    /**
     * Permission request codes, a separate channel from the activity request codes above, so
     * RC_CAMERA and REQUEST_CODE_SCAN can share the value 1 without clashing.
     */
    public static final int RC_CAMERA = 0X01;
    public static final int RC_READ_PHOTO = 0X02;
    /**
     * Read by checkCameraPermissions to pick the scanner activity class and the title it is given.
     */
    public static Class<?> cls;
    public static String title;
    /**
     * Extra key under which onActivityResult returns the colon-formatted MAC to this screen's
     * caller.
     */
    public static String EXTRA_DEVICE_ADDRESS = "设备地址";

    // 主要界面控件
    private Toolbar toolbar;
    private Button scanButton;
    // 设备列表控件数据与适配器
    private List<DeviceModule> mPairedDevicesArray = new ArrayList<DeviceModule>();
    /**
     * Each list is changed in place by the discovery listener, and every change is followed by
     * notifyDataSetChanged on the adapter built from that list.
     */
    private List<DeviceModule> mNewDevicesArray = new ArrayList<DeviceModule>();
    private BtDeviceRecyclerAdapter mPairedDevicesArrayAdapter;
    private BtDeviceRecyclerAdapter mNewDevicesArrayAdapter;
    private RecyclerView pairedListView;
    private RecyclerView newDevicesListView;
    private boolean isContinuousScan;
    private static final String TAG = "ConnectBleActivity";
    private BtHelper mBtHelper;
    private Storage mStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Must come after requestWindowFeature, because the framework rejects window features
        // requested once content has been set; the progress feature is what doDiscovery later
        // turns on.
        setContentView(R.layout.activity_connect_ble);

        // Set result CANCELED incase the user backs out
        setResult(Activity.RESULT_CANCELED);

        // Set-up Toolbar & action bar
        toolbar = (Toolbar)findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if(ab!=null){
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowTitleEnabled(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // for navigation bar setup
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // 页面控制按钮设定
        scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once scan() accepts the request, doDiscovery hides the button for the rest of
                // this screen's life; a refused scan leaves it for another try.
                doDiscovery();
            }
        });

        // Shared helper whose discovery callbacks reach this screen through the listener
        // registered at the end of onCreate.
        mBtHelper = BtHelper.getInstance();

        // 设定Adapter 和 Linstener
        pairedListView = (RecyclerView) findViewById(R.id.paired_devices);
        newDevicesListView = (RecyclerView) findViewById(R.id.new_devices);
        mPairedDevicesArrayAdapter = new BtDeviceRecyclerAdapter(this, mPairedDevicesArray,
                R.layout.item_recycler_btdevice);
        mNewDevicesArrayAdapter = new BtDeviceRecyclerAdapter(this, mNewDevicesArray,
                R.layout.item_recycler_btdevice);
        pairedListView.setLayoutManager(new LinearLayoutManager(this));
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        // Stops the scan before connecting so discovery is not still running during the connect.
        // The chosen device is stored in MyApplication before connect reads it back from there,
        // and the OK result carries an empty intent with no address extra.
        mPairedDevicesArrayAdapter.setOnItemClickListener((position, v) -> {
            mBtHelper.stopScan();
            // 1.绑定的BTDevice给 MyApplication
            MyApplication.setBtDevice(mPairedDevicesArray.get(position));
            // 2.连接设备
            mBtHelper.setDevelopmentMode(ConnectBleActivity.this);
            mBtHelper.connect(MyApplication.getBtDevice());
            // 3.返回结果，关闭本界面
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        });

        newDevicesListView.setLayoutManager(new LinearLayoutManager(this));
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        mNewDevicesArrayAdapter.setOnItemClickListener((position, v) -> {
            mBtHelper.stopScan();
            // 1.绑定的BTDevice给 MyApplication
            MyApplication.setBtDevice(mNewDevicesArray.get(position));
            // 2.连接设备
            mBtHelper.setDevelopmentMode(ConnectBleActivity.this);
            mBtHelper.connect(MyApplication.getBtDevice());
            // 3.返回结果，关闭本界面
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        });

        // 本地数据存储
        mStorage = new Storage(this);

        // 接收到蓝牙硬件发现广播后，更新列表数据，以实时显示
        DiscoverNotifyChanged listener = new DiscoverNotifyChanged() {
            @Override
            public void update(boolean find, DeviceModule deviceModule) {
                Log.e(TAG, "发现新硬件" + (find ? " 是" : " 否"));
                // Only found devices are kept, and they are split by isBeenConnected into the
                // paired list or the new list; entries are appended as reported, with no MAC check
                // at this point.
                if (find) {
                    if (deviceModule.isBeenConnected()) {
                        mPairedDevicesArray.add(deviceModule);
                        mPairedDevicesArrayAdapter.notifyDataSetChanged();
                    } else {
                        mNewDevicesArray.add(deviceModule);
                        mNewDevicesArrayAdapter.notifyDataSetChanged();
                    }
                }
            }

            // Swaps in a fresh DeviceModule for an entry already listed. Each list is matched by
            // MAC, and at most its first match is replaced in the same position. A device not yet
            // in either list is not added, and the find flag is not read.
            @Override
            public void updateMessyCode(boolean find, DeviceModule deviceModule) {
                // 在两个列表中分别替换相同MAC的设备
                for (int i = 0; i < mPairedDevicesArray.size(); i++) {
                    if (mPairedDevicesArray.get(i).getMac().equals(deviceModule.getMac())) {
                        // Removing then inserting at i keeps the row where it was; for example, a
                        // match at index 2 of 5 stays at index 2.
                        mPairedDevicesArray.remove(mPairedDevicesArray.get(i));
                        mPairedDevicesArray.add(i, deviceModule);
                        mPairedDevicesArrayAdapter.notifyDataSetChanged();
                        break;
                    }
                }

                for (int i = 0; i < mNewDevicesArray.size(); i++) {
                    if (mNewDevicesArray.get(i).getMac().equals(deviceModule.getMac())) {
                        mNewDevicesArray.remove(mNewDevicesArray.get(i));
                        mNewDevicesArray.add(i, deviceModule);
                        mNewDevicesArrayAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        };
        // Registered only after both adapters exist, because the callbacks use them straight away.
        mBtHelper.setOnDiscoverChangedListener(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Make sure we're not doing discovery anymore
        mBtHelper.stopScan();
    }

    /**
     * The Up item finishes with RESULT_CANCELED and no data, the same result set at the start of
     * onCreate.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home: // Respond to the action bar's Up/Home button
                setResult(Activity.RESULT_CANCELED, null);
                finish();
                Log.e(TAG, "================可能是按返回键关闭设备列表窗口");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or data-less results from either the picker or the scanner are dropped
        // silently.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_PHOTO:
                parsePhoto(data);
                break;
            case REQUEST_CODE_SCAN:
                // Key under which the scanner activity is read for the decoded text.
                String result = data.getStringExtra("SCAN_RESULT");

                //如果码制为MAC地址的话返回。否则不操作
                if(IsMacAddressHex(result)){

                    // Only reached for exactly 12 hex digits, which GetMacAddress depends on
                    // because it always drops the last character it builds.
                    String formatMAC= GetMacAddress(result);


                    // This path never calls BtHelper: the caller only receives the formatted
                    // address and the screen closes.
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_DEVICE_ADDRESS, formatMAC);
                    ConnectBleActivity.this.setResult(Activity.RESULT_OK, intent);
                    ConnectBleActivity.this.finish();
                }
                else{
                    //如果不是Mac地址则弹框显示本条码，不操作
                    Toast.makeText(this, "扫码结果：" + result, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    /**
     * 判断各位上的字符是否为16进制
     */
    private boolean IsMacAddressHex(String inText)
    {
        //验证字符串[0-9A-Fa-f]:判断字符串中各个字符是否属于0-9或属于A-F或属于a-f中的任何一个
        String regex = "^[A-Fa-f0-9]+$";

        // Only exactly 12 hex digits with no separators pass. An already formatted
        // "A1:B2:C3:D4:E5:F6" is 17 characters long and fails the length check before the regex
        // runs.
        if(inText.length() != 12)
        {
            return false;
        }
        else
        {
            if(inText.matches(regex))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 将MAC地址插入冒号
     * @param macAddress 输入的12位MAC地址
     * @return 格式化的MAC地址
     */
    private String GetMacAddress(String macAddress)
    {
        //每两个字符后面加一个“ : ”
        macAddress=macAddress.replaceAll("(.{2})", "$1:");
        //去掉最后一个“ : ”
        macAddress=macAddress.substring(0,macAddress.length()-1);
        //转成大写字符串
        macAddress=macAddress.toUpperCase();

        // Worked example: "a1b2c3d4e5f6" becomes "a1:b2:c3:d4:e5:f6:" after the replace, then
        // "a1:b2:c3:d4:e5:f6" once the trailing colon is cut, then "A1:B2:C3:D4:E5:F6".
        return macAddress;
    }

    private void parsePhoto(Intent data) {
        final String path = UriUtils.getImagePath(this, data);

        Log.d("Robin", "path:" + path);

        // TextUtils.isEmpty covers both null and "", so an unresolvable image ends the flow
        // without any message.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        //异步解析
        asyncThread(new Runnable() {
            @Override
            public void run() {
                // Decoding an image file is kept off the main thread, using the plain thread from
                // asyncThread.
                final String result = CodeUtils.parseCode(path);

                // The Toast is posted back to the UI thread. Unlike a camera scan, a decoded photo
                // is not checked as a MAC and nothing is returned to the caller.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Robin", "result:" + result);
                        Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the outcome to EasyPermissions. It calls onPermissionsGranted or
        // onPermissionsDenied, and once every permission for a code is granted it re-runs the
        // method annotated with that code.
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }


    /**
     * Called again by EasyPermissions after the camera permission is granted, and on that pass it
     * takes the startScan branch.
     */
    @AfterPermissionGranted(RC_CAMERA)
    private void checkCameraPermissions() {
        String[] perms = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, perms)) {
            startScan(cls, title);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_camera),
                    RC_CAMERA, perms);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }

    /**
     * Starts a new unpooled thread on each call, with no handle kept.
     */
    private void asyncThread(Runnable runnable) {
        new Thread(runnable).start();
    }


    /**
     * 开始扫描界面
     * @param cls 扫描界面的Activity类
     */
    private void startScan(@NonNull Class<?> cls, String title) {

        // Uses custom enter and exit animations for the scanner screen. Its result comes back to
        // onActivityResult under REQUEST_CODE_SCAN.
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeCustomAnimation(getContext(), R.anim.in, R.anim.out);
        Intent intent = new Intent(getContext(), cls);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_IS_CONTINUOUS, isContinuousScan);
        ActivityCompat.startActivityForResult(this, intent, REQUEST_CODE_SCAN, optionsCompat.toBundle());
    }

    private void startCode(boolean isContinuousScan) {
    }


    /**
     * 开始从相册选择图片界面
     */
    private void startPhotoCode() {
        // The picked image comes back to onActivityResult under REQUEST_CODE_PHOTO, where
        // parsePhoto turns it into a file path.
        Intent photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(photoIntent, REQUEST_CODE_PHOTO);
    }

    /**
     * Both storage permissions must be held before the picker opens. After they are granted,
     * EasyPermissions calls this method again through the RC_READ_PHOTO annotation.
     */
    @AfterPermissionGranted(RC_READ_PHOTO)
    private void checkExternalStoragePermissions() {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            startPhotoCode();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_external_storage), RC_READ_PHOTO, perms);
        }
    }


    /**
     * 进行硬件搜索的方法
     */
    private void doDiscovery() {
        Log.d(TAG, "doDiscovery()");
        // The return value of scan gates all UI changes. Lists are cleared only when a scan is
        // accepted, so a refused scan keeps the earlier results on screen.
        if (mBtHelper.scan(false)) {
            mPairedDevicesArray.clear();
            mNewDevicesArray.clear();
            setProgressBarIndeterminateVisibility(true);
            setTitle("查找设备中...");
            findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.GONE);
        }
    }

    /**
     * Gives anonymous Runnables and listeners the activity as a Context, since "this" inside them
     * is not the activity.
     */
    private Context getContext() {
        return this;
    }
}
