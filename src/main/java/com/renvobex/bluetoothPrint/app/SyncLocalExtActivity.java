/*
 * Shows four extension text fields held in MyApplication, lets the user edit them, and keeps them
 * in step with a printer reached through the BtHelper singleton. Work runs as messages on
 * mHandler: GUI_INIT_ACTIVITY leads to GUI_GET_EXTPARA_FROM_PRINT, whose worker thread sends a
 * read command, stores four length-prefixed GBK strings in MyApplication, and then posts the
 * marker 0xff so refreshWorkPara shows them. Confirming an edit stores the text and, when
 * connected, GUI_SET_EXTPARA_TO_PRINT writes that one field, after which its 0xff marker posts
 * GUI_INIT_ACTIVITY to read all fields back. The layoutBusy overlay is shown before each exchange
 * and hidden when it ends.
 */
package com.renvobex.bluetoothPrint.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.bthelper.BtHelper;
import com.renvobex.bluetoothPrint.app.bthelper.BtSRContent;

import java.lang.ref.WeakReference;

/**
 * The row click listeners, the refresh button and onCreate only queue messages, while all printer
 * traffic is done by worker threads started from MyHandler, so the main thread never waits on the
 * port.
 */
public class SyncLocalExtActivity extends AppCompatActivity {

    private static final String TAG = "SynLocalExtActivity...";

    /**
     * Message codes for mHandler. For GET and SET, msg.obj carries an int: a parameter type or
     * field code, or 0xff to mark that the previous step finished.
     */
    protected static final int GUI_GET_EXTPARA_FROM_PRINT = 0x8103;
    protected static final int GUI_INIT_ACTIVITY = 0x8102;
    protected static final int GUI_SET_EXTPARA_TO_PRINT = 0x8104;

    // 申明控件变量
    private LinearLayout layoutBusy;
    /**
     * Re-runs the full read from the printer when tapped.
     */
    private Button buttonRefresh;

    /**
     * Tappable rows, one per extension field, each opening its own input dialog.
     */
    private LinearLayout grid_synclocal_Ext1, grid_synclocal_Ext2, grid_synclocal_Ext3, grid_synclocal_Ext4;
    private Button buttonReturn;
    // 申明控件现实变量
    private TextView tx_synclocal_Ext1, tx_synclocal_Ext2, tx_synclocal_Ext3, tx_synclocal_Ext4;

    private SwitchMaterial switch_key_synclocal_Ext1;

    // 申明 Handle 消息变量

    private final MyHandler mHandler = new MyHandler(this);

    // 定义消息事件
    private View.OnClickListener buttonRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == buttonRefresh) {
                // The overlay is shown and GUI_INIT_ACTIVITY is queued even when no printer is
                // connected; in that case getGoodsByPrintSaved hides the overlay again without
                // sending anything.
                layoutBusy.setVisibility(View.VISIBLE);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_INIT_ACTIVITY), 500);
            }
        }
    };

    private View.OnClickListener buttonReturnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == buttonReturn){
                // Only closes this screen. Worker threads already running keep a strong local
                // reference to the activity until they end.
                finish();
            }
        }
    };

    private View.OnClickListener grid_synclocal_Ext1ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == grid_synclocal_Ext1){
                // A new dialog is built on every tap, and the shared dialog_custom_input layout
                // supplies the text box and both buttons.
                AlertDialog dialog = new AlertDialog.Builder(SyncLocalExtActivity.this).create();
                View dialogView = View.inflate(SyncLocalExtActivity.this, R.layout.dialog_custom_input, null);
                dialog.setView(dialogView);
                // 不让手动取消
                dialog.setTitle("请输入扩展字段1");
                // With cancel disabled, back and outside taps do nothing, so only the two buttons
                // close the dialog.
                dialog.setCancelable(false);
                dialog.show();

                EditText et_Ext1 = dialogView.findViewById(R.id.et_ext);
                Button cancelButton = dialogView.findViewById(R.id.btn_cancel);
                Button confirmButton = dialogView.findViewById(R.id.btn_confirm);

                // Pre-fills the box with the value last stored in MyApplication, which is either
                // what the printer returned or an earlier local edit.
                et_Ext1.setText(MyApplication.getExtPara1());

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new text is stored locally before the connection is checked, so an
                        // edit made while disconnected is kept in MyApplication but is not sent
                        // and not shown in the row.
                        MyApplication.setExtPara1(et_Ext1.getText().toString());
                        if (BtHelper.getInstance().IsConnect()) {
                            layoutBusy.setVisibility(View.VISIBLE);
                            // Code 35 makes the SET handler pick getExtPara1 and send it. The 500
                            // ms delay lets the overlay draw before the worker thread starts.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_EXTPARA_TO_PRINT, 35), 500);
                        }
                        dialog.dismiss();
                    }
                });
            }
        }
    };

    /**
     * Same flow as field 1, but it reads and writes getExtPara2/setExtPara2 and uses write code
     * 36.
     */
    private View.OnClickListener grid_synclocal_Ext2ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == grid_synclocal_Ext2){
                AlertDialog dialog = new AlertDialog.Builder(SyncLocalExtActivity.this).create();
                View dialogView = View.inflate(SyncLocalExtActivity.this, R.layout.dialog_custom_input, null);
                dialog.setView(dialogView);
                // 不让手动取消
                dialog.setTitle("请输入扩展字段2");
                dialog.setCancelable(false);
                dialog.show();

                EditText et_Ext2 = dialogView.findViewById(R.id.et_ext);
                Button cancelButton = dialogView.findViewById(R.id.btn_cancel);
                Button confirmButton = dialogView.findViewById(R.id.btn_confirm);

                et_Ext2.setText(MyApplication.getExtPara2());

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyApplication.setExtPara2(et_Ext2.getText().toString());
                        if (BtHelper.getInstance().IsConnect()) {
                            layoutBusy.setVisibility(View.VISIBLE);
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_EXTPARA_TO_PRINT, 36), 500);
                        }
                        dialog.dismiss();
                    }
                });
            }
        }
    };

    /**
     * Same flow as field 1, but for field 3 with write code 37.
     */
    private View.OnClickListener grid_synclocal_Ext3ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == grid_synclocal_Ext3){
                AlertDialog dialog = new AlertDialog.Builder(SyncLocalExtActivity.this).create();
                View dialogView = View.inflate(SyncLocalExtActivity.this, R.layout.dialog_custom_input, null);
                dialog.setView(dialogView);
                // 不让手动取消
                dialog.setTitle("请输入扩展字段3");
                dialog.setCancelable(false);
                dialog.show();

                EditText et_Ext3 = dialogView.findViewById(R.id.et_ext);
                Button cancelButton = dialogView.findViewById(R.id.btn_cancel);
                Button confirmButton = dialogView.findViewById(R.id.btn_confirm);

                et_Ext3.setText(MyApplication.getExtPara3());

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyApplication.setExtPara3(et_Ext3.getText().toString());
                        if (BtHelper.getInstance().IsConnect()) {
                            layoutBusy.setVisibility(View.VISIBLE);
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_EXTPARA_TO_PRINT, 37), 500);
                        }
                        dialog.dismiss();
                    }
                });
            }
        }
    };

    /**
     * Same flow as field 1, but for field 4 with write code 38.
     */
    private View.OnClickListener grid_synclocal_Ext4ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == grid_synclocal_Ext4){
                AlertDialog dialog = new AlertDialog.Builder(SyncLocalExtActivity.this).create();
                View dialogView = View.inflate(SyncLocalExtActivity.this, R.layout.dialog_custom_input, null);
                dialog.setView(dialogView);
                // 不让手动取消
                dialog.setTitle("请输入扩展字段4");
                dialog.setCancelable(false);
                dialog.show();

                EditText et_Ext4 = dialogView.findViewById(R.id.et_ext);
                Button cancelButton = dialogView.findViewById(R.id.btn_cancel);
                Button confirmButton = dialogView.findViewById(R.id.btn_confirm);

                et_Ext4.setText(MyApplication.getExtPara4());

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyApplication.setExtPara4(et_Ext4.getText().toString());
                        if (BtHelper.getInstance().IsConnect()) {
                            layoutBusy.setVisibility(View.VISIBLE);
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_EXTPARA_TO_PRINT, 38), 500);
                        }
                        dialog.dismiss();
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views must be found before initEvent binds listeners to them and before any message
        // handler touches layoutBusy or the text views.
        super.onCreate(savedInstanceState);
        // 设置当前要加载的布局页面
        setContentView(R.layout.activity_sync_local_ext);
        layoutBusy = findViewById(R.id.layout_busy);
        // 绑定控件
        buttonRefresh = findViewById(R.id.buttonRefresh);
        buttonReturn = findViewById(R.id.buttonReturn);
        tx_synclocal_Ext1 = findViewById(R.id.tx_synclocal_Ext1);
        tx_synclocal_Ext2 = findViewById(R.id.tx_synclocal_Ext2);
        tx_synclocal_Ext3 = findViewById(R.id.tx_synclocal_Ext3);
        tx_synclocal_Ext4 = findViewById(R.id.tx_synclocal_Ext4);

        grid_synclocal_Ext1 = findViewById(R.id.grid_synclocal_Ext1);
        grid_synclocal_Ext2 = findViewById(R.id.grid_synclocal_Ext2);
        grid_synclocal_Ext3 = findViewById(R.id.grid_synclocal_Ext3);
        grid_synclocal_Ext4 = findViewById(R.id.grid_synclocal_Ext4);

        // 绑定事件
        buttonRefresh.setOnClickListener(buttonRefreshClickListener);
        buttonReturn.setOnClickListener(buttonReturnClickListener);


        // Only looked up in the shown code; no listener or state is attached to it.
        switch_key_synclocal_Ext1 = findViewById(R.id.switch_key_synclocal_Ext1);

        // The row listeners are bound before the first read is queued, so the rows can be tapped
        // while the read is in progress.
        initEvent();
        // 初始化窗体
        if (BtHelper.getInstance().IsConnect()) {
            // Only an open connection starts the first read. Otherwise the text views keep
            // whatever the layout gives them until a later read succeeds.
            layoutBusy.setVisibility(View.VISIBLE);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_INIT_ACTIVITY), 500);
        }

    }

    // 为控件绑定事件
    private void initEvent(){
        // Attaches each row's dialog listener; every listener also checks the view identity, so
        // each acts only for its own row.
        grid_synclocal_Ext1.setOnClickListener(grid_synclocal_Ext1ClickListener);
        grid_synclocal_Ext2.setOnClickListener(grid_synclocal_Ext2ClickListener);
        grid_synclocal_Ext3.setOnClickListener(grid_synclocal_Ext3ClickListener);
        grid_synclocal_Ext4.setOnClickListener(grid_synclocal_Ext4ClickListener);
    }

    //-------------------- 辅助函数定义 -----------------------
    // 获取打印机 扩展字段
    private void getGoodsByPrintSaved() {
        // Queues a read with parameter type 3, which is the only type whose success then leads to
        // refreshWorkPara. If the link is down, it just removes the busy overlay.
        if (BtHelper.getInstance().IsConnect())
            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_GET_EXTPARA_FROM_PRINT, 3), 1);
        else
            layoutBusy.setVisibility(View.GONE);
    }

    // 刷新扩展字段显示
    private void refreshWorkPara() {
        // Runs on the UI thread after a read completes. It copies the four stored values into the
        // text views, and the overlay ends up hidden because the second visibility call overrides
        // the first.
        layoutBusy.setVisibility(View.VISIBLE);
        Log.e(TAG, "已排序");
        layoutBusy.setVisibility(View.GONE);
        // 显示扩展字段
        tx_synclocal_Ext1.setText(MyApplication.getExtPara1());
        tx_synclocal_Ext2.setText(MyApplication.getExtPara2());
        tx_synclocal_Ext3.setText(MyApplication.getExtPara3());
        tx_synclocal_Ext4.setText(MyApplication.getExtPara4());
    }

    //------------------- 定义 Handle ---------------------------
    private static class MyHandler extends Handler{
        /**
         * Because the reference is weak, delayed messages waiting in the queue do not keep a
         * closed activity alive.
         */
        private final WeakReference<SyncLocalExtActivity> mActivity;

        public MyHandler(SyncLocalExtActivity activity){
            // The handler is created in a field initializer, so it binds to the looper of the
            // thread that builds the activity, the main thread. Messages posted from worker
            // threads are therefore handled on the main thread.
            mActivity = new WeakReference<SyncLocalExtActivity>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, any message still queued is dropped without
            // effect.
            final SyncLocalExtActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            if (msg == null) {
                return;
            }
            super.handleMessage(msg);

            // This switch only dispatches work. The blocking port calls run in the threads it
            // starts, not in handleMessage.
            switch (msg.what) {
                default:
                    break;
                // Already on the main thread here, so the runOnUiThread block runs at once and
                // sets the overlay before the read is queued.
                case GUI_INIT_ACTIVITY:     // 初始化
                {
                    // 在UI线程中执行界面更改
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 此处内容将在UI线程中执行
                            activity.layoutBusy.setVisibility(View.VISIBLE);
                        }
                    });

                    activity.getGoodsByPrintSaved();
                    break;
                }
                case GUI_GET_EXTPARA_FROM_PRINT:    // 从打印机获取扩展字
                {
                    // msg.obj holds the boxed int passed to obtainMessage; casting it to int
                    // unboxes it, and a message with no obj would throw here.
                    final int paramType = (int) msg.obj;
                    // The port write and read can block for up to 3 s and 5 s, so they run on a
                    // new thread and hand results back through runOnUiThread or mHandler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //4、获取数据
                            int mOnErr = 0;
                            // The 0xff marker means the data is already stored. It only moves the
                            // display update to the UI thread, with no port traffic, and
                            // refreshWorkPara hides the overlay.
                            if(paramType == 0xff){
                                // 在UI线程中执行界面更改
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 此处内容将在UI线程中执行
                                        Log.e(TAG, "读取完毕，准备排序");
                                        activity.refreshWorkPara();
                                    }
                                });
                                return;
                            }
                            // mOnErr records how far the exchange got before an exception (1
                            // before the write, 3 before the read, 5 while parsing, 13 after). It
                            // is written into the log line in the catch block.
                            try {
                                // The read command is three bytes: two fixed bytes followed by the
                                // parameter type, cast to a byte.
                                byte[] writeBuffer = new byte[]{(byte) 0x41, (byte)0x4B, (byte)paramType};
                                mOnErr = 1;
                                // Success means the count written equals the buffer length
                                // reported by BtHelper. A short write is logged and nothing is
                                // read.
                                int iWriteLength = BtHelper.getInstance().CP_Port_Write(writeBuffer, false, 3000);
                                mOnErr = 2;
                                if (iWriteLength == BtHelper.getInstance().GetBufferLength(writeBuffer)) {
                                    mOnErr = 3;
                                    // Waits up to 5000 ms for the reply to writeBuffer. The reply
                                    // is used only if it is non-null and non-empty and its array
                                    // length equals bufLength.
                                    BtSRContent btSRContent = BtHelper.getInstance().CP_Port_ReadUntilByte(writeBuffer, 5000);
                                    mOnErr = 4;
                                    if (btSRContent != null && btSRContent.bufLength > 0
                                            && btSRContent.bufferRecv != null && btSRContent.bufferRecv.length == btSRContent.bufLength) {
                                        mOnErr = 5;
                                        // 从第 4 字节起依次为 长度 + 内容
                                        int cIdex = 4;
                                        // 读取第一个
                                        byte cExt1Length = btSRContent.bufferRecv[cIdex++];
                                        // The length is a Java byte. A reply shorter than its
                                        // length bytes claim throws
                                        // ArrayIndexOutOfBoundsException, which the catch below
                                        // logs; fields already stored by then stay stored.
                                        byte[] cExt1Value = new byte[cExt1Length];
                                        for(int i = 0;i < cExt1Length;i++){
                                            cExt1Value[i] = btSRContent.bufferRecv[cIdex++];
                                        }
                                        // The bytes are decoded as GBK and trimmed, so padding
                                        // spaces around the value are dropped before storing.
                                        MyApplication.setExtPara1(new String(cExt1Value,"GBK").trim());
                                        // 读取 第二个
                                        byte cExt2Length = btSRContent.bufferRecv[cIdex++];
                                        byte[] cExt2Value = new byte[cExt2Length];
                                        for(int i = 0;i < cExt2Length;i++){
                                            cExt2Value[i] = btSRContent.bufferRecv[cIdex++];
                                        }
                                        MyApplication.setExtPara2(new String(cExt2Value,"GBK").trim());
                                        // 读取 第三个
                                        byte cExt3Length = btSRContent.bufferRecv[cIdex++];
                                        byte[] cExt3Value = new byte[cExt3Length];
                                        for(int i = 0;i < cExt3Length;i++){
                                            cExt3Value[i] = btSRContent.bufferRecv[cIdex++];
                                        }
                                        MyApplication.setExtPara3(new String(cExt3Value,"GBK").trim());
                                        // 第四个
                                        byte cExt4Length = btSRContent.bufferRecv[cIdex++];
                                        byte[] cExt4Value = new byte[cExt4Length];
                                        for(int i = 0;i < cExt4Length;i++){
                                            cExt4Value[i] = btSRContent.bufferRecv[cIdex++];
                                        }
                                        MyApplication.setExtPara4(new String(cExt4Value,"GBK").trim());

                                        // Only a type-3 read posts 0xff to update the display.
                                        // Other types would store the fields without refreshing
                                        // the view.
                                        if(paramType == 0x03){
                                            activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_GET_EXTPARA_FROM_PRINT, 0xff), 1);
                                        }
                                    } else {
                                        // On a missing or inconsistent reply, nothing is stored
                                        // and the view is not refreshed, but the overlay is still
                                        // hidden below.
                                        Log.e(TAG, "模板列表读取内容有问题");
                                    }
                                }else {
                                    Log.e(TAG, "模板列表发送长度有问题，欲发送长度：" + BtHelper.getInstance().GetBufferLength(writeBuffer) + " ,实际长度：" + iWriteLength);

                                }
                                // Reached after success and after both logged failures, so the
                                // overlay is always removed once the exchange ends without an
                                // exception.
                                mOnErr = 13;
                                // 在UI线程中执行界面更改
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 此处内容将在UI线程中执行
                                        activity.layoutBusy.setVisibility(View.GONE);
                                    }
                                });
                            } catch (Exception e) {
                                // Covers port errors, bad encodings and short replies. The overlay
                                // is hidden here as well, so the screen never stays blocked after
                                // a failure.
                                Log.e(TAG, "GUI_GET_PRINT_TEMPLATE_NAME_LIST 异常[" + mOnErr + "]：" + e.getMessage());
                                // 在UI线程中执行界面更改
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 此处内容将在UI线程中执行
                                        activity.layoutBusy.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }).start();
                    break;
                }
                case GUI_SET_EXTPARA_TO_PRINT:
                {
                    // 35 to 38 select extension fields 1 to 4. 0xff is the marker that the printer
                    // acknowledged a write.
                    final int writeType = (int)msg.obj;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //4、获取数据
                            int mOnErr = 0;
                            // After a confirmed write, this reuses the init path so the printer's
                            // copy of all four fields is read back and displayed. No port traffic
                            // is done on this branch.
                            if(writeType == 0xff){
                                // 写入完成，重新从打印机读取
                                activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_INIT_ACTIVITY), 1);
                                return;
                            }
                            try {
                                //--------------------因为有中文要单独编码--------------------------------------
                                String sReady = "";
                                // An unknown code leaves sReady empty, so a frame with a zero
                                // length byte and no content would be sent.
                                switch (writeType){
                                    default:
                                        break;
                                    case 35:    // 扩展字段1
                                        sReady = MyApplication.getExtPara1();
                                        break;
                                    case 36:    // 扩展字段2
                                        sReady = MyApplication.getExtPara2();
                                        break;
                                    case 37:    // 扩展字段3
                                        sReady = MyApplication.getExtPara3();
                                        break;
                                    case 38:    // 扩展字段4
                                        sReady = MyApplication.getExtPara4();
                                        break;
                                }
                                //--------------------因为有中文要单独编码--------------------------------------
                                byte[] bufferReady = sReady.getBytes("GBK");

                                // 写入打印机命令
                                byte[] bufferCode = new byte[]{(byte) 0x41, (byte)0x4A, (byte)writeType};

                                // The frame is the three command bytes, one length byte, then the
                                // GBK bytes. For example, "AB" gives 2 bytes and a 6-byte frame,
                                // and one Chinese character gives 2 GBK bytes.
                                byte[] writeBuffer = new byte[4+bufferReady.length];
                                writeBuffer[0] = bufferCode[0];
                                writeBuffer[1] = bufferCode[1];
                                writeBuffer[2] = bufferCode[2];
                                // The length stored is the count of encoded bytes, not characters.
                                writeBuffer[3] = (byte) bufferReady.length;
                                for (int iIndex = 0; iIndex < bufferReady.length; iIndex++) {
                                    writeBuffer[iIndex + 4] = bufferReady[iIndex];
                                }

                                mOnErr = 1;
                                // Sent with a 3000 ms timeout. As in the read path, the reply is
                                // awaited only if the whole frame was written.
                                int iWriteLength = BtHelper.getInstance().CP_Port_Write(writeBuffer, false, 3000);
                                mOnErr = 2;
                                if (iWriteLength == BtHelper.getInstance().GetBufferLength(writeBuffer)) {
                                    mOnErr = 3;
                                    BtSRContent btSRContent = BtHelper.getInstance().CP_Port_ReadUntilByte(writeBuffer, 5000);
                                    mOnErr = 4;
                                    // Only the reply's presence and length consistency are
                                    // checked; its bytes are not examined before the write is
                                    // treated as done.
                                    if (btSRContent != null && btSRContent.bufLength > 0
                                            && btSRContent.bufferRecv != null && btSRContent.bufferRecv.length == btSRContent.bufLength) {
                                        mOnErr = 5;
                                        // Each of the four known codes posts the same 0xff marker
                                        // to trigger the read-back. The default case posts
                                        // nothing.
                                        switch (writeType) {
                                            case 35:
                                                activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_SET_EXTPARA_TO_PRINT, 0xff), 1);
                                                break;
                                            case 36:
                                                activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_SET_EXTPARA_TO_PRINT, 0xff), 1);
                                                break;
                                            case 37:
                                                activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_SET_EXTPARA_TO_PRINT, 0xff), 1);
                                                break;
                                            case 38:
                                                activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_SET_EXTPARA_TO_PRINT, 0xff), 1);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        Log.e(TAG, "模板列表读取内容有问题");
                                    }
                                }else {
                                    Log.e(TAG, "模板列表发送长度有问题，欲发送长度：" + BtHelper.getInstance().GetBufferLength(writeBuffer) + " ,实际长度：" + iWriteLength);

                                }
                                // The overlay is hidden here even though the 0xff step will show
                                // it again when the read-back starts.
                                mOnErr = 13;
                                // 在UI线程中执行界面更改
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 此处内容将在UI线程中执行
                                        activity.layoutBusy.setVisibility(View.GONE);
                                    }
                                });
                            } catch (Exception e) {
                                // A write failure only logs and hides the overlay. The new value
                                // stays stored in MyApplication, and no read-back is started.
                                Log.e(TAG, "GUI_GET_PRINT_TEMPLATE_NAME_LIST 异常[" + mOnErr + "]：" + e.getMessage());
                                // 在UI线程中执行界面更改
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 此处内容将在UI线程中执行
                                        activity.layoutBusy.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }).start();
                    break;
                }
            }
        }
    }
}
