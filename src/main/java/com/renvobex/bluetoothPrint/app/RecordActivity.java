/*
 * Lists stored weighing records in a SmartTable and filters them by date range, weigh type and
 * device MAC. onCreate loads every record, builds the MAC choice list from them and fills the
 * table. The filter button rebuilds a SQL selection from the text the filter labels currently
 * show, queries again and replaces the table data. Export writes whatever table data is current,
 * so after filtering it holds only the filtered rows. Dialog choices and going back are posted to
 * MyHandler. That handler updates labels, or sets RESULT_OK and finishes.
 */
package com.renvobex.bluetoothPrint.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bin.david.form.core.SmartTable;
import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.style.FontStyle;
import com.bin.david.form.data.table.TableData;
import com.loper7.date_time_picker.dialog.CardDatePickerDialog;
import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.Demo.WeighInfo;
import com.renvobex.bluetoothPrint.app.record.WeighRecord;
import com.renvobex.bluetoothPrint.app.util.ExcelUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordActivity extends AppCompatActivity {

    private static final String TAG = "RecordActivity...";

    private SmartTable table;
    private Button buttonReturn;
    private Button buttonExport;
    private Button buttonFind;
    private Button buttonRecordFilter;
    private LinearLayout grid_data_start;
    private LinearLayout grid_data_end;
    private LinearLayout grid_data_weighType;
    private LinearLayout grid_data_deviceMac;
    private TextView tx_data_startDate;
    private  TextView tx_data_endDate;
    private TextView tx_data_weighType;
    private TextView tx_data_deviceMac;

    private Date dateStart;
    private Date dateEnd;

    /**
     * Selection text with one ? per active filter; creatSqlSeletion appends each argument in the
     * same order as its placeholder.
     */
    private String seletion;
    private List<String> seletionArgsList = new ArrayList<>();
    /**
     * Formats the chosen dates for the labels, and that same label text is sent as the DateTime
     * query argument, so this pattern decides what the date filter compares against.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Message codes handled by MyHandler; each is posted with a 1 ms delay, not handled directly
     * in the click.
     */
    protected static final int GUI_GO_BACK = 0x8101;
    protected static final int GUI_SET_WEIGHTYPE = 0x8102;
    protected static final int GUI_SET_DEVICEMAC = 0x8103;

    /**
     * Replaced on each filter; export and the table always use the latest instance.
     */
    private TableData<WeighInfo> tableData;

    /**
     * Entry 0 means no weigh-type filter: creatSqlSeletion skips the clause when the label equals
     * it, and any other entry is sent as the WeighType argument.
     */
    static final String[] weighTypeList = {"全部", "检重秤", "计数秤"};
    /**
     * These are static, so the chosen indexes and the MAC list are shared by all instances of this
     * activity and survive it being finished; the MAC index goes back to "全部" when the list is
     * rebuilt.
     */
    private static int weighTypeIndex = 0;
    private static int deviceMacIndex = 0;
    private static List<String> deviceMacList = new ArrayList<>();

    /**
     * Created once per activity instance and holding only a weak reference to it.
     */
    private final MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record);

        List<WeighInfo> weighInfos = new ArrayList<>();
        // The full record set seeds both the MAC choices and the first table contents.
        List<WeighRecord> weighRecords = MyApplication.getWeighRecordHelper().getAllWeighRecord();
        // Runs on every onCreate, so the MAC choices reflect all stored records and the selected
        // MAC index goes back to 0.
        creatDeviceMacListBySqlRecord(weighRecords);
        // A null or empty result leaves the table with headers and no rows.
        if((weighRecords != null) && (weighRecords.size() > 0)){
            for(WeighRecord record : weighRecords){
                // Countp is cast to int here, dropping any fraction.
                WeighInfo weighInfo = new WeighInfo(record.DeviceMac, record.DateTime, record.NetWeight, record.TareWeight,
                        record.Unit, record.LowValue, record.HighValue, record.Sam, (int)record.Countp, record.ProductCode,
                        record.ProductName, record.WeighType, record.Ext1, record.Ext2, record.Ext3, record.Ext4);
                weighInfos.add(weighInfo);
            }
        }


        table = findViewById(R.id.table);
        buttonReturn = findViewById(R.id.buttonReturn);
        buttonExport = findViewById(R.id.buttonExport);
        buttonRecordFilter = findViewById(R.id.btn_get_record);
        grid_data_start = findViewById(R.id.grid_data_start);
        grid_data_end = findViewById(R.id.grid_data_end);
        grid_data_weighType = findViewById(R.id.grid_data_weighType);
        grid_data_deviceMac = findViewById(R.id.grid_data_deviceMac);
        tx_data_startDate = findViewById(R.id.tx_data_startDate);
        tx_data_endDate = findViewById(R.id.tx_data_endDate);
        tx_data_weighType = findViewById(R.id.tx_data_weighType);
        tx_data_deviceMac = findViewById(R.id.tx_data_deviceMac);

        buttonReturn.setOnClickListener(buttonReturnClickListener);
        buttonExport.setOnClickListener(buttonExportClickListener);
        buttonRecordFilter.setOnClickListener(buttonRecordFilterClickListener);
        grid_data_start.setOnClickListener(GridStartDateClickListener);
        grid_data_end.setOnClickListener(GridEndDateClickListener);
        grid_data_weighType.setOnClickListener(gridDataWeighTypeClickListener);
        grid_data_deviceMac.setOnClickListener(gridDataDeviceMacClickListener);

        // Each column's second argument names the WeighInfo field SmartTable reads for it, so
        // these strings must match that class's field names.
        Column<String> columnDeviceMac = new Column<String>("设备MAC", "DeviceMac");
        Column<String> columnDateTime = new Column<String>("日期时间", "DateTime");
        Column<String> columnNetWeight = new Column<String>("净重", "NetWeight");
        Column<String> columnTareWeight = new Column<String>("皮重", "TareWeight");
        Column<String> columnUnit = new Column<String>("单位", "Unit");
        Column<String> columnLowValue = new Column<String>("下限", "LowValue");
        Column<String> columnHighValue = new Column<String>("上限", "HighValue");
        Column<String> columnSam = new Column<String>("单重", "Sam");
        Column<String> columnCountp = new Column<String>("数量", "Countp");
        Column<String> columnProductCode = new Column<String>("代码", "ProductCode");
        Column<String> columnProductName = new Column<String>("名称", "ProductName");
        Column<String> columnWeighType = new Column<String>("称重类型", "WeighType");
        Column<String> columnExt1 = new Column<String>("扩展1", "Ext1");
        Column<String> columnExt2 = new Column<String>("扩展2", "Ext2");
        Column<String> columnExt3 = new Column<String>("扩展3", "Ext3");
        Column<String> columnExt4 = new Column<String>("扩展4", "Ext4");
        tableData = new TableData<>("称重记录表", weighInfos, columnDeviceMac,
                columnDateTime, columnNetWeight, columnTareWeight, columnUnit, columnLowValue, columnHighValue,
                columnSam, columnCountp, columnProductCode, columnProductName, columnWeighType,
                columnExt1, columnExt2, columnExt3, columnExt4);
        table.setTableData(tableData);

        // Content text is size 50 in blue, the row-number column is hidden, and zoom runs from 0.4
        // up to 2.
        table.getConfig().setContentStyle(new FontStyle(50, Color.BLUE));
        table.getConfig().setShowXSequence(false);
        table.setZoom(true, 2, 0.4f);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back does not call super; it posts GUI_GO_BACK, so leaving by back and by the return
            // button both set RESULT_OK before finishing.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_GO_BACK), 1);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static, and the activity is only weakly referenced, so pending messages don't keep a
     * finished activity alive; once it is collected, messages are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<RecordActivity> mActivity;

        public MyHandler(RecordActivity activity) {
            mActivity = new WeakReference<RecordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RecordActivity activity = mActivity.get();

            if (activity != null) {
                if (msg == null) {
                    return;
                }
                super.handleMessage(msg);

                // Other message codes are ignored.
                switch (msg.what) {
                    case GUI_GO_BACK:
                        Intent intent = new Intent();
                        activity.setResult(RESULT_OK, intent);
                        activity.finish();
                        break;
                    case GUI_SET_WEIGHTYPE:
                        // Reads the static index when the message is handled, which is the last
                        // choice made in the dialog.
                        activity.tx_data_weighType.setText(weighTypeList[weighTypeIndex]);
                        break;
                    case GUI_SET_DEVICEMAC:
                        // Index 0 shows the "all" entry the MAC list always starts with.
                        activity.tx_data_deviceMac.setText(deviceMacList.get(deviceMacIndex));
                        break;
                }
            }
        }
    }

    private View.OnClickListener buttonReturnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == buttonReturn)
            {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_GO_BACK), 1);
            }
        }
    };

    private View.OnClickListener buttonExportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == buttonExport)
            {
                // Exports the table data currently shown, filtered or not.
                ExcelUtils.writeExcel(RecordActivity.this, tableData);
            }
        }
    };

    private View.OnClickListener GridStartDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == grid_data_start)
            {
                CardDatePickerDialog builder = new CardDatePickerDialog.Builder(RecordActivity.this)
                        .setTitle("请选择开始日期时间")
                        .setDefaultTime(dateStart == null ? (new Date()).getTime() : dateStart.getTime())
                        .showBackNow(false)
                        .setOnChoose("确定", new CardDatePickerDialog.OnChooseListener() {
                            @Override
                            public void onChoose(long millisecond) {
                                // The filter reads the label text, not dateStart; dateStart only
                                // seeds the next dialog's default.
                                dateStart = new Date(millisecond);
                                tx_data_startDate.setText(simpleDateFormat.format(dateStart));
                            }
                        })
                        .build();
                builder.show();
            }
        }
    };

    private View.OnClickListener GridEndDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == grid_data_end)
            {
                CardDatePickerDialog builder = new CardDatePickerDialog.Builder(RecordActivity.this)
                        .setTitle("请选择截止日期时间")
                        .setDefaultTime(dateEnd == null ? (new Date()).getTime() : dateEnd.getTime())
                        .showBackNow(false)
                        .setOnChoose("确定", new CardDatePickerDialog.OnChooseListener() {
                            @Override
                            public void onChoose(long millisecond) {
                                dateEnd = new Date(millisecond);
                                tx_data_endDate.setText(simpleDateFormat.format(dateEnd));
                            }
                        })
                        .build();
                builder.show();
            }
        }
    };

    private View.OnClickListener buttonRecordFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == buttonRecordFilter)
            {
                // Rebuilds seletion and seletionArgsList from the labels each time, so no earlier
                // filter carries over.
                creatSqlSeletion();
                List<WeighInfo> weighInfos = new ArrayList<>();
                List<WeighRecord> weighRecords = null;
                // With no active filter, null selection and arguments are passed to fetch every
                // record.
                if(seletion.equals(""))
                {
                    weighRecords = MyApplication.getWeighRecordHelper().getSelectWeighRecordPlus(null, null);
                }
                else
                {
                    // The array keeps list order so each argument matches its ? in seletion.
                    String[] seletionArrays = new String[seletionArgsList.size()];
                    for(int i = 0 ;i < seletionArgsList.size(); i++)
                        seletionArrays[i] = seletionArgsList.get(i);
                    weighRecords = MyApplication.getWeighRecordHelper().getSelectWeighRecordPlus(seletion, seletionArrays);
                }
                // A null or empty result gives an empty table, and an export after it has no data
                // rows.
                if((weighRecords != null) && (weighRecords.size() > 0)){
                    for(WeighRecord record : weighRecords){
                        WeighInfo weighInfo = new WeighInfo(record.DeviceMac, record.DateTime, record.NetWeight, record.TareWeight,
                                record.Unit, record.LowValue, record.HighValue, record.Sam, (int)record.Countp, record.ProductCode,
                                record.ProductName, record.WeighType, record.Ext1, record.Ext2, record.Ext3, record.Ext4);
                        weighInfos.add(weighInfo);
                    }
                }

                Column<String> columnDeviceMac = new Column<String>("设备MAC", "DeviceMac");
                Column<String> columnDateTime = new Column<String>("日期时间", "DateTime");
                Column<String> columnNetWeight = new Column<String>("净重", "NetWeight");
                Column<String> columnTareWeight = new Column<String>("皮重", "TareWeight");
                Column<String> columnUnit = new Column<String>("单位", "Unit");
                Column<String> columnLowValue = new Column<String>("下限", "LowValue");
                Column<String> columnHighValue = new Column<String>("上限", "HighValue");
                Column<String> columnSam = new Column<String>("单重", "Sam");
                Column<String> columnCountp = new Column<String>("数量", "Countp");
                Column<String> columnProductCode = new Column<String>("代码", "ProductCode");
                Column<String> columnProductName = new Column<String>("名称", "ProductName");
                Column<String> columnWeighType = new Column<String>("称重类型", "WeighType");
                Column<String> columnExt1 = new Column<String>("扩展1", "Ext1");
                Column<String> columnExt2 = new Column<String>("扩展2", "Ext2");
                Column<String> columnExt3 = new Column<String>("扩展3", "Ext3");
                Column<String> columnExt4 = new Column<String>("扩展4", "Ext4");
                // A new TableData replaces the old one, and the export listener uses this new
                // instance.
                tableData = new TableData<>("称重记录表", weighInfos, columnDeviceMac,
                        columnDateTime, columnNetWeight, columnTareWeight, columnUnit, columnLowValue, columnHighValue,
                        columnSam, columnCountp, columnProductCode, columnProductName, columnWeighType,
                        columnExt1, columnExt2, columnExt3, columnExt4);
                table.setTableData(tableData);

                table.getConfig().setContentStyle(new FontStyle(50, Color.BLUE));
                table.getConfig().setShowXSequence(false);
                table.setZoom(true, 2, 0.4f);

            }
        }
    };

    private View.OnClickListener gridDataWeighTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == grid_data_weighType)
            {
                // 创建AlertDialog Builder对象
                AlertDialog.Builder builder = new AlertDialog.Builder(RecordActivity.this);
                // 设置对话框的标题
                builder.setTitle("称重类型选择");

                // Choosing an item updates the static index at once, even if the user then
                // cancels; the label changes only on confirm.
                builder.setSingleChoiceItems(weighTypeList, weighTypeIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 将被选择Item的索引用index接收
                        weighTypeIndex = which;
                    }
                });
                // 添加一个确定按钮
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The label is set through the handler, which reads weighTypeIndex at that
                        // moment.
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_WEIGHTYPE), 1);
                    }
                });

                // 添加一个取消按钮
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // 设置Dialog不可被取消
                builder.setCancelable(false);

                // 创建AlertDialog对象
                AlertDialog dialog = builder.create();
                // 显示对话框
                dialog.show();
            }
        }
    };


    private View.OnClickListener gridDataDeviceMacClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == grid_data_deviceMac)
            {
                // 创建AlertDialog Builder对象
                AlertDialog.Builder builder = new AlertDialog.Builder(RecordActivity.this);
                // 设置对话框的标题
                builder.setTitle("设备Mac地址选择");

                // The list is turned into an array each time the dialog opens, so it shows the
                // list as last rebuilt in onCreate.
                builder.setSingleChoiceItems(StringListToStringArray(deviceMacList), deviceMacIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 将被选择Item的索引用index接收
                        deviceMacIndex = which;
                    }
                });
                // 添加一个确定按钮
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The handler looks up the MAC at deviceMacIndex and shows it in the
                        // label.
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_DEVICEMAC), 1);
                    }
                });

                // 添加一个取消按钮
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // 设置Dialog不可被取消
                builder.setCancelable(false);

                // 创建AlertDialog对象
                AlertDialog dialog = builder.create();
                // 显示对话框
                dialog.show();
            }
        }
    };

    /**
     * Adds one clause for each label that is not at its default, in the order start, end, type,
     * MAC, joined with " and ". For example, a start date and weigh type entry 1, with the other
     * labels at their defaults, give "DateTime >= ? and WeighType = ?" with arguments [start label
     * text, entry 1].
     */
    private void creatSqlSeletion()
    {
        seletion = "";
        seletionArgsList.clear();
        // A date label still showing the prompt text means no date was chosen, so it adds no
        // clause.
        if(!tx_data_startDate.getText().toString().equals("请点击选择时间"))
        {
            seletion = seletion + "DateTime >= ?";
            seletionArgsList.add(tx_data_startDate.getText().toString());
        }

        if(!tx_data_endDate.getText().toString().equals("请点击选择时间"))
        {
            if(seletion.equals(""))
                seletion = seletion + "DateTime <= ?";
            else
            {
                seletion = seletion + " and ";
                seletion = seletion + "DateTime <= ?";
            }
            seletionArgsList.add(tx_data_endDate.getText().toString());
        }

        if(!tx_data_weighType.getText().toString().equals("全部"))
        {
            if(seletion.equals(""))
                seletion = seletion + "WeighType = ?";
            else
            {
                seletion = seletion + " and ";
                seletion = seletion + "WeighType = ?";
            }
            seletionArgsList.add(tx_data_weighType.getText().toString());
        }

        // The MAC label shows the first list entry when no device is chosen, so that text skips
        // the filter.
        if(!tx_data_deviceMac.getText().toString().equals("全部"))
        {
            if(seletion.equals(""))
                seletion = seletion + "DeviceMac = ?";
            else
            {
                seletion = seletion + " and ";
                seletion = seletion + "DeviceMac = ?";
            }
            seletionArgsList.add(tx_data_deviceMac.getText().toString());
        }
    }


    /**
     * Builds the MAC choices as the "all" entry followed by each distinct DeviceMac in first-seen
     * order, e.g. records with MACs A, B, A give [all, A, B].
     */
    private void creatDeviceMacListBySqlRecord(List<WeighRecord> weighRecords)
    {
        deviceMacList.clear();
        deviceMacList.add("全部");
        deviceMacIndex = 0;
        if((weighRecords != null) && (weighRecords.size() > 0)){
            for(WeighRecord record : weighRecords){
                int i = 0;
                for(i = 0; i < deviceMacList.size(); i++)
                {
                    if(deviceMacList.get(i).equals(record.DeviceMac))
                        break;
                }
                // i reaches the list size only when no existing entry matched, so each MAC is
                // added once.
                if(i == deviceMacList.size())
                    deviceMacList.add(record.DeviceMac);
            }
        }
    }


    private String[] StringListToStringArray(List<String> stringList)
    {
        String[] stringArray = new String[stringList.size()];
        for(int i = 0 ;i < stringList.size(); i++)
            stringArray[i] = stringList.get(i);

        return stringArray;
    }
}
