/*
 * Shows and edits a block of scale and printer working parameters held by a Bluetooth-connected
 * device. Each parameter is kept as a 1-based option number in a static field and shown as the
 * matching label from a fixed string array. Opening the screen or pressing refresh posts
 * GUI_INIT_ACTIVITY to MyHandler, which posts GUI_GET_WORKPARA_FROM_PRINT. A worker thread then
 * sends an 'A','K',0 request, copies the reply bytes into the static fields and posts the 255 code
 * that makes refreshWorkPara redraw them on the UI thread. Each row or switch changes one field
 * and posts GUI_SET_WORKPARA_TO_PRINT with that field's parameter code; the worker sends an
 * 'A','J' frame and, when a reply arrives, chains back to GUI_INIT_ACTIVITY so the whole block is
 * read again.
 */
package com.renvobex.bluetoothPrint.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvobex.bluetoothPrint.app.bthelper.BtHelper;
import com.renvobex.bluetoothPrint.app.bthelper.BtSRContent;

import java.lang.ref.WeakReference;

/**
 * Blocking CP_Port_Write and CP_Port_ReadUntilByte calls happen only inside worker threads started
 * by MyHandler. Their results reach the views through runOnUiThread or through further messages to
 * mHandler, so the main thread only checks IsConnect and posts messages.
 */
public class SynLocalWorkActivity extends AppCompatActivity {

    private static final String TAG = "SynLocalWorkActivity...";
    private SwitchMaterial switch_key_synclocal_PrintStable;
    private SwitchMaterial switch_key_synclocal_PrintOk;
    /**
     * These two switches mirror PrintStable and PrintOk with one mapping in both directions:
     * checked means value 2 and unchecked means 1, both when refreshWorkPara draws them and when a
     * click sends them.
     */
    private SwitchMaterial switch_synclocal_PrintStable;
    private SwitchMaterial switch_synclocal_PrintOk;


    /**
     * The parameter block as 1-based option numbers: value n selects entry n-1 of the matching
     * label array, so Unit 3 shows the third unit label. Because they are static, they outlive
     * this activity and carry the last values read or chosen into the next instance in the same
     * process. Dialog taps write them on the UI thread, and the reply parser writes them on a
     * worker thread.
     */
    private static int Unit = 1;
    private static int FuncSelect = 1;
    private static int OffTime = 1;
    private static int Zono = 1;
    private static int ZeroKeyVal = 1;
    private static int OnZero = 1;
    private static  int FilterStep = 1;
    private static  int StableTime = 1;
    private static  int StableRange = 1;
    private static int Value232 = 1;
    private static  int LedLight = 1;
    private static  int PrintMode = 1;
    private static  int PrintStable = 1;
    /**
     * PrintOk starts at 2, which the switch mapping treats as enabled, while PrintStable starts at
     * 1, treated as disabled.
     */
    private static int PrintOk = 2;
    private static  int AutoSaveTime = 1;

    /**
     * Each label TextView is written only by refreshWorkPara, so a choice made in a dialog appears
     * here only after the device answers and the block has been read back.
     */
    private TextView tx_synclocal_Unit; //单位
    private TextView tx_synclocal_FuncSelect; //功能选择
    private TextView tx_synclocal_OffTime; //省电功能设置
    private TextView tx_synclocal_Zono; //零点跟踪范围
    private TextView tx_synclocal_ZeroKeyVal; //置零键范围
    private TextView tx_synclocal_OnZero; //开机置零范围
    private TextView tx_synclocal_FilterStep; //称重速度
    private TextView tx_synclocal_StableTime; //数字滤波强度
    private TextView tx_synclocal_StableRange; //稳定幅度
    private TextView tx_synclocal_Value232; //RS232输出选择
    private TextView tx_synclocal_LedLight; //显示设置
    private TextView tx_synclocal_PrintMode; //打印模板
    private TextView tx_synclocal_AutoSaveTime; //自动打印保存时间

    /**
     * Tappable rows; each one opens a single-choice dialog for the field shown in the TextView
     * inside it.
     */
    private LinearLayout grid_synclocal_Unit; //单位
    private LinearLayout grid_synclocal_FuncSelect; //功能选择
    private LinearLayout grid_synclocal_OffTime; //省电功能设置
    private LinearLayout grid_synclocal_Zono; //零点跟踪范围
    private LinearLayout grid_synclocal_ZeroKeyVal; //置零键范围
    private LinearLayout grid_synclocal_OnZero; //开机置零范围
    private LinearLayout grid_synclocal_FilterStep; //称重速度
    private LinearLayout grid_synclocal_StableTime; //数字滤波强度
    private LinearLayout grid_synclocal_StableRange; //稳定幅度
    private LinearLayout grid_synclocal_Value232; //RS232输出选择
    private LinearLayout grid_synclocal_LedLight; //显示设置
    private LinearLayout grid_synclocal_PrintMode; //打印模板
    private LinearLayout grid_synclocal_AutoSaveTime; //自动打印保存时间








    /**
     * Label arrays are indexed by option number minus one, so their lengths bound the values the
     * fields may take; for example OffTimes has five entries, so OffTime must be 1 to 5.
     * ZeroKeyVals and OnZeros hold the same six labels.
     */
    final String[] Units = {"kg", "lb", "市斤"};
    final String[] FuncSelects = {"无其他功能", "开启动物秤", "开启峰值保持功能"};
    final String[] OffTimes = {"关闭省电", "约30秒进入省电", "约60秒进入省电模式", "约90秒进入省电模式", "约120秒进入省电模式"};
    final String[] Zonos = {"0.5e", "1.0e", "1.5e", "2.0e", "2.5e", "3.0e", "3.5e", "禁止跟踪"};
    final String[] ZeroKeyVals = {"2%FS", "4%FS", "10%FS", "20%FS", "100%FS", "禁止手动置零"};
    final String[] OnZeros = {"2%FS", "4%FS", "10%FS", "20%FS", "100%FS", "禁止手动置零"};
    final String[] FilterSteps = {"慢", "中", "快"};
    final String[] StableTimes = {"弱", "中", "强"};
    final String[] StableRanges = {"低", "中", "高"};
    final String[] Value232s = {"输出净重", "输出毛重", "输出皮重"};
    final String[] LedLights = {"亮度1", "亮度2", "亮度3", "亮度4", "亮度5"};
    final String[] PrintModes = {"打印模板1", "打印模板2", "打印模板3", "打印模板4", "打印模板5"};
    final String[] AutoSaveTimes = {"1秒", "2秒", "3秒", "4秒", "5秒", "6秒", "7秒", "8秒", "9秒"};


    /**
     * Message codes for mHandler. GUI_INIT_ACTIVITY starts a read. GUI_GET_WORKPARA_FROM_PRINT
     * carries a block type in obj (0 to request, 255 to redraw). GUI_SET_WORKPARA_TO_PRINT carries
     * a parameter code in obj (0 to 17 to write one value, 255 to trigger a re-read).
     */
    protected static final int GUI_INIT_ACTIVITY = 0x8102;         //初始化界面
    protected static final int GUI_GET_WORKPARA_FROM_PRINT = 0x8103;         //从打印机读取工作参数
    protected static final int GUI_SET_WORKPARA_TO_PRINT = 0x8104;         //设置数据给打印机

    /**
     * Built during construction on the main thread, so with the no-argument Handler constructor
     * its messages are handled on the main looper; it holds the activity only weakly.
     */
    private final MyHandler mHandler = new MyHandler(this);
    private Button btn_set_sync_local_print;
    /**
     * Overlay shown while a request to the device is pending; each request path hides it again
     * when its worker finishes.
     */
    private LinearLayout layoutBusy;
    private Button buttonRefresh;
    private Button buttonReturn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syn_local_work);
        layoutBusy = this.findViewById(R.id.layout_busy);
        buttonRefresh = this.findViewById(R.id.buttonRefresh);
        buttonReturn = this.findViewById(R.id.buttonReturn);
        btn_set_sync_local_print = this.findViewById(R.id.btn_set_sync_local_print);
        switch_key_synclocal_PrintStable = this.findViewById(R.id.switch_key_synclocal_PrintStable);
        switch_key_synclocal_PrintOk = this.findViewById(R.id.switch_key_synclocal_PrintOk);
        switch_synclocal_PrintStable = this.findViewById(R.id.switch_synclocal_Printstable);
        switch_synclocal_PrintOk = this.findViewById(R.id.switch_synclocal_PrintOk);


        tx_synclocal_Unit = this.findViewById(R.id.tx_synclocal_Unit);
        tx_synclocal_FuncSelect = this.findViewById(R.id.tx_synclocal_FuncSelect);
        tx_synclocal_OffTime = this.findViewById(R.id.tx_synclocal_OffTime);
        tx_synclocal_Zono = this.findViewById(R.id.tx_synclocal_Zono);
        tx_synclocal_ZeroKeyVal = this.findViewById(R.id.tx_synclocal_ZeroKeyVal);
        tx_synclocal_OnZero = this.findViewById(R.id.tx_synclocal_OnZero);
        tx_synclocal_FilterStep = this.findViewById(R.id.tx_synclocal_FilterStep);
        tx_synclocal_StableTime = this.findViewById(R.id.tx_synclocal_StableTime);
        tx_synclocal_StableRange = this.findViewById(R.id.tx_synclocal_StableRange);
        tx_synclocal_Value232 = this.findViewById(R.id.tx_synclocal_Value232);
        tx_synclocal_LedLight = this.findViewById(R.id.tx_synclocal_LedLight);
        tx_synclocal_PrintMode = this.findViewById(R.id.tx_synclocal_PrintMode);
        tx_synclocal_PrintMode = this.findViewById(R.id.tx_synclocal_PrintMode);
        tx_synclocal_AutoSaveTime = this.findViewById(R.id.tx_synclocal_AutoSaveTime);

        grid_synclocal_Unit = this.findViewById(R.id.grid_synclocal_Unit);
        grid_synclocal_FuncSelect = this.findViewById(R.id.grid_synclocal_FuncSelect);
        grid_synclocal_OffTime = this.findViewById(R.id.grid_synclocal_OffTime);
        grid_synclocal_Zono = this.findViewById(R.id.grid_synclocal_Zono);
        grid_synclocal_ZeroKeyVal = this.findViewById(R.id.grid_synclocal_ZeroKeyVal);
        grid_synclocal_OnZero = this.findViewById(R.id.grid_synclocal_OnZero);
        grid_synclocal_FilterStep = this.findViewById(R.id.grid_synclocal_FilterStep);
        grid_synclocal_StableTime = this.findViewById(R.id.grid_synclocal_StableTime);
        grid_synclocal_StableRange = this.findViewById(R.id.grid_synclocal_StableRange);
        grid_synclocal_Value232 = this.findViewById(R.id.grid_synclocal_Value232);
        grid_synclocal_LedLight = this.findViewById(R.id.grid_synclocal_LedLight);
        grid_synclocal_PrintMode = this.findViewById(R.id.grid_synclocal_PrintMode);
        grid_synclocal_AutoSaveTime = this.findViewById(R.id.grid_synclocal_AutoSaveTime);



        // Each row has its own listener. Each listener edits exactly one static field and, on
        // confirm, sends that field's parameter code.
        grid_synclocal_Unit.setOnClickListener(gridUnitClickListener);
        grid_synclocal_FuncSelect.setOnClickListener(gridFunSelectClickListener);
        grid_synclocal_OffTime.setOnClickListener(gridOffTimeClickListener);
        grid_synclocal_Zono.setOnClickListener(gridZonoClickListener);
        grid_synclocal_ZeroKeyVal.setOnClickListener(gridZeroKeyValClickListener);
        grid_synclocal_OnZero.setOnClickListener(gridOnZeroClickListener);
        grid_synclocal_FilterStep.setOnClickListener(gridFilterStepClickListener);
        grid_synclocal_StableTime.setOnClickListener(gridStableTimeClickListener);
        grid_synclocal_StableRange.setOnClickListener(gridStableRangeClickListener);
        grid_synclocal_Value232.setOnClickListener(gridValue232ClickListener);
        grid_synclocal_LedLight.setOnClickListener(gridLedLightClickListener);
        grid_synclocal_PrintMode.setOnClickListener(gridPrintModeClickListener);
        grid_synclocal_AutoSaveTime.setOnClickListener(gridAutoSaveTimeClickListener);




        buttonRefresh.setOnClickListener(buttonRefreshClickListener);
        buttonReturn.setOnClickListener(buttonReturnClickListener);
        // The switches use click listeners rather than checked-change listeners, so the setChecked
        // calls in refreshWorkPara do not send anything back to the device.
        switch_synclocal_PrintStable.setOnClickListener(switchSyncStableClickListener);
        switch_synclocal_PrintOk.setOnClickListener(switchSyncOkClickListener);




        // Reading starts only when BtHelper reports a connection; otherwise the views keep their
        // layout defaults and no overlay appears. The 500 delay is in milliseconds, as
        // sendMessageDelayed defines it.
        if (BtHelper.getInstance().IsConnect()) {
            layoutBusy.setVisibility(View.VISIBLE);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_INIT_ACTIVITY), 500);
        }
    }

    // 返回
    private final View.OnClickListener buttonReturnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == buttonReturn) {
                finish();
            }
        }
    };

    // 刷新
    private final View.OnClickListener buttonRefreshClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Unlike onCreate, there is no connection check here: the overlay is shown at once,
            // and getGoodsByPrintSaved hides it again when BtHelper is not connected.
            if (v == buttonRefresh) {
                layoutBusy.setVisibility(View.VISIBLE);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_INIT_ACTIVITY), 500);
            }
        }
    };

    // 编辑项目设定
    private  final View.OnClickListener switchSyncStableClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == switch_synclocal_PrintStable) {
                // A switch has already toggled when its click listener runs, so isChecked gives
                // the new state: checked stores 2, unchecked stores 1, and parameter code 15 is
                // then sent.
                PrintStable = (switch_synclocal_PrintStable.isChecked() ? 2 : 1);
                // Without a connection the static field still changes but nothing is sent, and the
                // switch stays in its new position until a later read redraws it.
                if (BtHelper.getInstance().IsConnect()){
                    layoutBusy.setVisibility(View.VISIBLE);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_WORKPARA_TO_PRINT,15),500);
                }
            }
        }
    };

    // 编辑项目设定
    private  final View.OnClickListener switchSyncOkClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == switch_synclocal_PrintOk) {
                // Same mapping as the stable switch, sent with parameter code 16.
                PrintOk = (switch_synclocal_PrintOk.isChecked() ? 2 : 1);
                if (BtHelper.getInstance().IsConnect()){
                    layoutBusy.setVisibility(View.VISIBLE);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_WORKPARA_TO_PRINT,16),500);
                }
            }
        }
    };

    // 重量单位选择
    private  final View.OnClickListener gridUnitClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == grid_synclocal_Unit) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SynLocalWorkActivity.this);
                builder.setTitle("请选择重量单位");
                // The dialog opens on the entry for the current value; Unit 2, for example, checks
                // lb. Each tap stores itemIndex plus one at once, before confirm is pressed.
                builder.setSingleChoiceItems(Units, Unit - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int itemIndex) {
                        Unit = itemIndex + 1;
                    }
                });
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirm sends parameter code 0 after 500 ms when connected. It does not
                        // update the label, which waits for the read-back.
                        if (BtHelper.getInstance().IsConnect()){
                            layoutBusy.setVisibility(View.VISIBLE);
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_WORKPARA_TO_PRINT,0),500);
                        }
                    }
                });

                // Cancel only dismisses the dialog: a choice that was tapped and then cancelled
                // stays in Unit until the next read from the device replaces it.
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Because the dialog cannot be cancelled, back and touches outside it do not close
                // it; one of the two buttons must be pressed.
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    // 功能选择
    private  final View.OnClickListener gridFunSelectClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == grid_synclocal_FuncSelect) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SynLocalWorkActivity.this);
                builder.setTitle("功能选择");
                // Same flow as the unit dialog: FuncSelect 3 opens with the peak-hold entry
                // checked, and taps store index plus one at once.
                builder.setSingleChoiceItems(FuncSelects, FuncSelect - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int itemIndex) {
                        FuncSelect = itemIndex + 1;
                    }
                });
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (BtHelper.getInstance().IsConnect()){
                            layoutBusy.setVisibility(View.VISIBLE);
                            // Function selection goes out as parameter code 1.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_WORKPARA_TO_PRINT,1),500);
                        }
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    // 省电功能设置
    private  final View.OnClickListener gridOffTimeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == grid_synclocal_OffTime) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SynLocalWorkActivity.this);
                builder.setTitle("省电功能设置");
                // Five labels, so OffTime runs from 1, which turns power saving off, to 5.
                builder.setSingleChoiceItems(OffTimes, OffTime - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int itemIndex) {
                        OffTime = itemIndex + 1;
                    }
                });
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (BtHelper.getInstance().IsConnect()){
                            layoutBusy.setVisibility(View.VISIBLE);
                            // Power-save time goes out as parameter code 5.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_WORKPARA_TO_PRINT,5),500);
                        }
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    // 零点跟踪范围选择
    private  final View.OnClickListener gridZonoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == grid_synclocal_Zono) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SynLocalWorkActivity.this);
                builder.setTitle("零点跟踪范围");
                // Eight labels; the last, value 8, disables zero tracking.
                builder.setSingleChoiceItems(Zonos, Zono - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int itemIndex) {
                        Zono = itemIndex + 1;
                    }
                });
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (BtHelper.getInstance().IsConnect()){
                            layoutBusy.setVisibility(View.VISIBLE);
                            // Zero tracking range goes out as parameter code 6.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_WORKPARA_TO_PRINT,6),500);
                        }
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    // 软件置零范围选择
    private  final View.OnClickListener gridZeroKeyValClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == grid_synclocal_ZeroKeyVal) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SynLocalWorkActivity.this);
                builder.setTitle("置零键范围");
                // Six labels; value 6 is the entry that disables manual zeroing.
                builder.setSingleChoiceItems(ZeroKeyVals, ZeroKeyVal - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int itemIndex) {
                        ZeroKeyVal = itemIndex + 1;
                    }
                });
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (BtHelper.getInstance().IsConnect()){
                            layoutBusy.setVisibility(View.VISIBLE);
                            // Zero-key range goes out as parameter code 7.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_WORKPARA_TO_PRINT,7),500);
                        }
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    // 开机置零范围选择
    private  final View.OnClickListener gridOnZeroClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (v == grid_synclocal_OnZero) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SynLocalWorkActivity.this);
                builder.setTitle("开机置零范围");
                // Uses the same six labels as the zero-key dialog but writes OnZero.
                builder.setSingleChoiceItems(OnZeros, OnZero - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int itemIndex) {
                        OnZero = itemIndex + 1;
                    }
                });
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (BtHelper.getInstance().IsConnect()){
                            layoutBusy.setVisibility(View.VISIBLE);
                            // Power-on zero range goes out as parameter code 8.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_WORKPARA_TO_PRINT,8),500);
                        }
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    // 称重速度范围选择
    private  final View.OnClickListener gridFilterStepClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (v == grid_synclocal_FilterStep) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SynLocalWorkActivity.this);
                builder.setTitle("称重速度");
                // Three speed labels, so FilterStep is 1 to 3.
                builder.setSingleChoiceItems(FilterSteps, FilterStep - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int itemIndex) {
                        FilterStep = itemIndex + 1;
                    }
                });
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (BtHelper.getInstance().IsConnect()){
                            layoutBusy.setVisibility(View.VISIBLE);
                            // Weighing speed goes out as parameter code 9.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_WORKPARA_TO_PRINT,9),500);
                        }
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    // 数字滤波强度
    private  final View.OnClickListener gridStableTimeClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (v == grid_synclocal_StableTime) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SynLocalWorkActivity.this);
                builder.setTitle("数字滤波强度");
                // StableTime is shown with the filter-strength labels; 1 to 3 selects weak to
                // strong.
                builder.setSingleChoiceItems(StableTimes, StableTime - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int itemIndex) {
                        StableTime = itemIndex + 1;
                    }
                });
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (BtHelper.getInstance().IsConnect()){
                            layoutBusy.setVisibility(View.VISIBLE);
                            // StableTime goes out as parameter code 10.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_WORKPARA_TO_PRINT,10),500);
                        }
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    // 稳定幅度
    private  final View.OnClickListener gridStableRangeClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (v == grid_synclocal_StableRange) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SynLocalWorkActivity.this);
                builder.setTitle("稳定幅度");
                // Three labels, low to high, so StableRange is 1 to 3.
                builder.setSingleChoiceItems(StableRanges, StableRange - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int itemIndex) {
                        StableRange = itemIndex + 1;
                    }
                });
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (BtHelper.getInstance().IsConnect()){
                            layoutBusy.setVisibility(View.VISIBLE);
                            // Stability range goes out as parameter code 11.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_WORKPARA_TO_PRINT,11),500);
                        }
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    // 232输出选择
    private  final View.OnClickListener gridValue232ClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (v == grid_synclocal_Value232) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SynLocalWorkActivity.this);
                builder.setTitle("RS232输出净重、毛重、皮重选择");
                // Value232 1 to 3 selects net, gross or tare weight output.
                builder.setSingleChoiceItems(Value232s, Value232 - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int itemIndex) {
                        Value232 = itemIndex + 1;
                    }
                });
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (BtHelper.getInstance().IsConnect()){
                            layoutBusy.setVisibility(View.VISIBLE);
                            // RS232 output choice goes out as parameter code 12.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_WORKPARA_TO_PRINT,12),500);
                        }
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    // 显示设置
    private  final View.OnClickListener gridLedLightClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (v == grid_synclocal_LedLight) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SynLocalWorkActivity.this);
                builder.setTitle("显示设置");
                // Five brightness labels, so LedLight is 1 to 5.
                builder.setSingleChoiceItems(LedLights, LedLight - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int itemIndex) {
                        LedLight = itemIndex + 1;
                    }
                });
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (BtHelper.getInstance().IsConnect()){
                            layoutBusy.setVisibility(View.VISIBLE);
                            // Display setting goes out as parameter code 13.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_WORKPARA_TO_PRINT,13),500);
                        }
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    // 模板打印选择
    private  final View.OnClickListener gridPrintModeClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (v == grid_synclocal_PrintMode) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SynLocalWorkActivity.this);
                builder.setTitle("打印模板选择");
                // Five template labels, so PrintMode is 1 to 5.
                builder.setSingleChoiceItems(PrintModes, PrintMode - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int itemIndex) {
                        PrintMode = itemIndex + 1;
                    }
                });
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (BtHelper.getInstance().IsConnect()){
                            layoutBusy.setVisibility(View.VISIBLE);
                            // Print template goes out as parameter code 14.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_WORKPARA_TO_PRINT,14),500);
                        }
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    // 自动打印保存时间
    private  final View.OnClickListener gridAutoSaveTimeClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (v == grid_synclocal_AutoSaveTime) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SynLocalWorkActivity.this);
                builder.setTitle("自动打印保存时间设置");
                // Nine labels, and value n is the n-second entry; AutoSaveTime 4 checks the fourth
                // entry.
                builder.setSingleChoiceItems(AutoSaveTimes, AutoSaveTime - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int itemIndex) {
                        AutoSaveTime = itemIndex + 1;
                    }
                });
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (BtHelper.getInstance().IsConnect()){
                            layoutBusy.setVisibility(View.VISIBLE);
                            // Auto-save time goes out as parameter code 17.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_WORKPARA_TO_PRINT,17),500);
                        }
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    /**
     * When connected, posts a read of block type 0 after 1 ms. Otherwise it hides the overlay, so
     * a refresh without a device does not leave it showing.
     */
    private void getGoodsByPrintSaved(){
        if (BtHelper.getInstance().IsConnect()) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_GET_WORKPARA_FROM_PRINT,0), 1);
        } else {
            layoutBusy.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the UI thread after a successful type-0 read. The overlay is shown and hidden in the
     * same pass, so it ends up hidden. Each field indexes its array at value minus one, so every
     * field must lie between 1 and that array's length. A device byte of 0, or one past the end
     * such as Unit 4 against three units, throws ArrayIndexOutOfBoundsException here.
     */
    private void refreshWorkPara() {
        layoutBusy.setVisibility(View.VISIBLE);
        Log.e(TAG, "已排序");
        layoutBusy.setVisibility(View.GONE);

        // Only the value 2 checks a switch; 1, 0 or any other byte leaves it unchecked.
        switch_synclocal_PrintOk.setChecked((2 == PrintOk) );
        switch_synclocal_PrintStable.setChecked((2 == PrintStable) );

        tx_synclocal_Unit.setText(Units[Unit - 1]);
        tx_synclocal_FuncSelect.setText(FuncSelects[FuncSelect - 1]);
        tx_synclocal_OffTime.setText(OffTimes[OffTime - 1]);
        tx_synclocal_ZeroKeyVal.setText(ZeroKeyVals[ZeroKeyVal - 1]);
        tx_synclocal_OnZero.setText(OnZeros[OnZero - 1]);
        tx_synclocal_Zono.setText(Zonos[Zono - 1]);
        tx_synclocal_FilterStep.setText(FilterSteps[FilterStep - 1]);
        tx_synclocal_StableTime.setText(StableTimes[StableTime - 1]);
        tx_synclocal_StableRange.setText(StableRanges[StableRange - 1]);
        tx_synclocal_Value232.setText(Value232s[Value232 - 1]);
        tx_synclocal_LedLight.setText(LedLights[LedLight - 1]);
        tx_synclocal_PrintMode.setText(PrintModes[PrintMode - 1]);
        tx_synclocal_AutoSaveTime.setText(AutoSaveTimes[AutoSaveTime - 1]);
    }

    /**
     * A static nested class with a weak reference, so delayed messages still queued do not keep a
     * finished activity reachable.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<SynLocalWorkActivity> mActivity;
        public MyHandler(SynLocalWorkActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SynLocalWorkActivity activity = mActivity.get();
            // Messages that arrive after the activity has been collected are dropped without any
            // work.
            if (activity == null) {
                return;
            }
            if (null == msg) {
                return;
            }
            super.handleMessage(msg);
            // Records how far the write path got, for the SET error log; a new array is made for
            // each message.
            final int[] msgIndex = {0};
            switch (msg.what) {

                // handleMessage already runs on the main looper, so runOnUiThread here runs the
                // Runnable at once instead of posting it.
                case GUI_INIT_ACTIVITY: { // 初始化
                    activity.runOnUiThread(new Runnable() {// 操作界面请放到这里来
                        @Override
                        public void run() {
                            activity.layoutBusy.setVisibility(View.VISIBLE);
                        }
                    });
                    activity.getGoodsByPrintSaved();
                    break;
                }

                case GUI_GET_WORKPARA_FROM_PRINT: {
                    // obj is the Integer boxed by obtainMessage: 0 asks for the parameter block,
                    // 255 asks only for a redraw.
                    final int type = (int) msg.obj;
                    // A one-element array so the anonymous Runnable can update it. It marks the
                    // step reached for the exception log: 1 before the write, 2 after it, 3 before
                    // the read, 4 after it, 5 while parsing, 13 done.
                    final int[] stage = {0};
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted by this same case after parsing. It does no I/O and only
                            // hands refreshWorkPara to the UI thread, so the fields are drawn
                            // after the parsing thread has finished assigning them.
                            if (type == 255){
                                activity.runOnUiThread(new Runnable() {// 操作界面请放到这里来
                                    @Override
                                    public void run() {
                                        Log.e(TAG, "读取完毕，准备排序");
                                        activity.refreshWorkPara();
                                    }
                                });
                                return;
                            }

                            try {
                                // Three-byte request: 'A', 'K', then the block type.
                                byte[] infoSend = new byte[]{(byte) 'A', (byte) 'K', (byte)type};
                                stage[0] = 1;
                                // Writes with a 3000 timeout argument. A length other than
                                // GetBufferLength of the frame is only logged: no read follows,
                                // and the overlay is hidden at step 13.
                                int cpRet = BtHelper.getInstance().CP_Port_Write(infoSend, false, 3000);
                                stage[0] = 2;
                                if (cpRet != BtHelper.getInstance().GetBufferLength(infoSend)) {
                                    Log.e(TAG, "模板列表发送长度有问题，欲发送长度："
                                            + BtHelper.getInstance().GetBufferLength(infoSend) + " ,实际长度：" + cpRet);
                                } else {
                                    stage[0] = 3;
                                    // Reads the reply with a 5000 timeout, passing the request
                                    // frame to BtHelper.
                                    BtSRContent btRet = BtHelper.getInstance().CP_Port_ReadUntilByte(infoSend, 5000);
                                    stage[0] = 4;
                                    // A null result, a non-positive length, or a buffer whose
                                    // array length differs from bufLength counts as a failed read.
                                    // It is only logged, the fields keep their values and no
                                    // redraw is posted.
                                    if (null == btRet || btRet.bufLength <= 0 || btRet.bufferRecv == null || btRet.bufferRecv.length != btRet.bufLength) {
                                        Log.e(TAG, "模板列表读取内容有问题");
                                    } else {
                                        stage[0] = 5;
                                        // Byte 3 of the reply is the payload length and the
                                        // payload starts at index 4; a reply whose byte 3 is 18
                                        // copies bufferRecv[4..21]. The byte is signed, so a value
                                        // above 127 becomes negative and new byte[] throws
                                        // NegativeArraySizeException. A reply shorter than 4 plus
                                        // that length throws ArrayIndexOutOfBoundsException. Both
                                        // end in the catch below.
                                        int bytelength = btRet.bufferRecv[3];
                                        byte[] temp_byte_array = new byte[bytelength]; // 第4字节为参数长度，其后为参数内容
                                        for (int i = 0; i < bytelength; i++)
                                            temp_byte_array[i] = btRet.bufferRecv[i + 4];
                                        // Only block type 0 is parsed. Payload positions 0 and 1
                                        // match parameter codes 0 and 1, positions 2 to 4 are
                                        // skipped, and positions 5 to 17 match codes 5 to 17 in
                                        // order. A payload shorter than 18 bytes throws part-way
                                        // through, leaving the earlier fields already changed,
                                        // with no redraw.
                                        if (type == 0) {
                                            Unit = temp_byte_array[0];
                                            FuncSelect = temp_byte_array[1];
                                            OffTime = temp_byte_array[5];
                                            Zono = temp_byte_array[6];
                                            ZeroKeyVal = temp_byte_array[7];
                                            OnZero = temp_byte_array[8];
                                            FilterStep = temp_byte_array[9];
                                            StableTime = temp_byte_array[10];
                                            StableRange = temp_byte_array[11];
                                            Value232 = temp_byte_array[12];
                                            LedLight = temp_byte_array[13];
                                            PrintMode = temp_byte_array[14];
                                            PrintStable = temp_byte_array[15];
                                            PrintOk = temp_byte_array[16];
                                            AutoSaveTime = temp_byte_array[17];
                                            // Asks for the redraw only after every field has been
                                            // assigned.
                                            activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_GET_WORKPARA_FROM_PRINT,255),1);
                                        }
                                    }
                                }
                                // The overlay is hidden whether or not the reply parsed;
                                // refreshWorkPara hides it as well when it runs.
                                stage[0] = 13;
                                activity.runOnUiThread(new Runnable() {// 操作界面请放到这里来
                                    @Override
                                    public void run() {
                                        activity.layoutBusy.setVisibility(View.GONE);
                                    }
                                });
                            } catch (Exception e) {
                                // Logs the step reached and hides the overlay, so a failed read
                                // never leaves the busy layout showing.
                                Log.e(TAG, "GUI_GET_PRINT_TEMPLATE_NAME_LIST 异常[" + stage[0] + "]：" + e.getMessage());
                                activity.runOnUiThread(new Runnable() {// 操作界面请放到这里来
                                    @Override
                                    public void run() {
                                        activity.layoutBusy.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }).start();
                    break;
                }
                case GUI_SET_WORKPARA_TO_PRINT: {
                    // A parameter code from 0 to 17 writes one value; 255 asks for a re-read after
                    // a write.
                    final int typeW = (int) msg.obj;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted by this case after a reply arrives. It writes nothing and
                            // posts GUI_INIT_ACTIVITY, which reads the whole block again, so the
                            // labels end up showing what the device reports rather than what was
                            // chosen.
                            if (typeW == 255){
                                activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_INIT_ACTIVITY),1);
                                return;
                            }
                            try {
                                // para starts at 1, so a code with no case below, such as 2, 3 or
                                // 4, sends 1. None of the listeners here sends those three codes.
                                int para = 1;
                                switch (typeW){
                                    case 0: //单位
                                        para = Unit;
                                        break;
                                    case 1: //功能选择
                                        para = FuncSelect;
                                        break;

                                    case 5: //省电功能设置
                                        para = OffTime;
                                        break;
                                    case 6: //零点跟踪
                                        para = Zono;
                                        break;
                                    case 7: //软件置零范围选择
                                        para = ZeroKeyVal;
                                        break;
                                    case 8: //开机置零范围
                                        para = OnZero;
                                        break;
                                    case 9: //称重速度
                                        para = FilterStep;
                                        break;
                                    case 10: //数字滤波强度
                                        para = StableTime;
                                        break;
                                    case 11: //稳定幅度
                                        para = StableRange;
                                        break;
                                    case 12: //232
                                        para = Value232;
                                        break;
                                    case 13: //显示设置
                                        para = LedLight;
                                        break;
                                    case 14: //打印模板
                                        para = PrintMode;
                                        break;
                                    case 15:
                                        para = PrintStable;
                                        break;
                                    case 16:
                                        para = PrintOk;
                                        break;
                                    case 17: //自动打印保存时间
                                        para = AutoSaveTime;
                                        break;
                                    default:break;
                                }
                                // The cast keeps the low eight bits; option numbers are small, and
                                // values read from the device were bytes to begin with.
                                byte[] paraSet = new byte[]{(byte) para};
                                byte[] iTitlea = new byte[]{(byte) 'A', (byte) 'J', (byte)typeW};
                                // Frame layout: 'A', 'J', code, payload length, payload. With a
                                // one-byte payload this is five bytes; setting LedLight to 3 sends
                                // 'A','J',13,1,3.
                                byte[] infoSend = new byte[4 + paraSet.length];
                                infoSend[0] = iTitlea[0];
                                infoSend[1] = iTitlea[1];
                                infoSend[2] = iTitlea[2];
                                infoSend[3] = (byte) paraSet.length;
                                for (int i = 0; i < paraSet.length; i++) {
                                    infoSend[i + 4] = paraSet[i];
                                }
                                msgIndex[0] = 1;
                                // Write with a 3000 timeout argument; a length mismatch is logged
                                // and nothing is read, so no re-read follows.
                                int cpRet = BtHelper.getInstance().CP_Port_Write(infoSend, false, 3000);
                                msgIndex[0] = 2;
                                if (cpRet != BtHelper.getInstance().GetBufferLength(infoSend)) {
                                    Log.e(TAG, "模板列表发送长度有问题，欲发送长度："
                                            + BtHelper.getInstance().GetBufferLength(infoSend) + " ,实际长度：" + cpRet);
                                } else {
                                    msgIndex[0] = 3;
                                    // The reply's contents are never inspected; only a non-empty,
                                    // length-consistent reply counts as success and leads to the
                                    // re-read.
                                    BtSRContent btRet = BtHelper.getInstance().CP_Port_ReadUntilByte(infoSend, 5000);
                                    msgIndex[0] = 4;
                                    if (null == btRet || btRet.bufLength <= 0 || btRet.bufferRecv == null || btRet.bufferRecv.length != btRet.bufLength) {
                                        Log.e(TAG, "模板列表读取内容有问题");
                                    } else {
                                        msgIndex[0] = 5;

                                        // 设置成功后重新读取参数
                                        switch (typeW){
                                            case 0: //单位
                                            case 1: //功能选择
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5: //省电功能设置
                                            case 6: //零点跟踪
                                            case 7: //软件置零范围选择
                                            case 8: //开机置零范围
                                            case 9: //称重速度
                                            case 10: //数字滤波强度
                                            case 11: //稳定幅度
                                            case 12: //232
                                            case 13: //显示设置
                                            case 14: //打印模板
                                            case 15:
                                            case 16:
                                            case 17: //自动打印保存时间
                                                activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_SET_WORKPARA_TO_PRINT,255),1);
                                                break;
                                            default:break;
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                // Logs the last step reached. The overlay is still hidden below,
                                // because that code sits outside the try.
                                Log.e(TAG, "GUI_GET_PRINT_TEMPLATE_NAME_LIST 异常[" + msgIndex[0] + "]：" + e.getMessage());
                            }
                            // Reached on every path except the 255 early return. After a
                            // successful write the re-read that follows shows the overlay again.
                            msgIndex[0] = 13;
                            activity.runOnUiThread(new Runnable() {// 操作界面请放到这里来
                                @Override
                                public void run() {
                                    activity.layoutBusy.setVisibility(View.GONE);
                                }
                            });
                        }
                    }).start();
                    break;
                }
            }
        }
    }

}
