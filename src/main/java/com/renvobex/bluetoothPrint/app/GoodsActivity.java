/*
 * Shows the goods kept by the application's goods store in a RecyclerView, and lets the user add,
 * edit, delete, filter and import goods from an Excel sheet. When a Bluetooth printer is
 * connected, a chain of handler messages reads two text values from the printer, slot 0 and then
 * slot 1, on background threads. These values fill printRead, and the list is then rebuilt with
 * store entries matching printRead's name and number marked as used. The set button writes a
 * chosen goods' two values to the printer in the same slot order and then restarts the read chain.
 * Each rebuild clears and refills the shared goodsList in place, sorts it and notifies the
 * adapter, and the busy layout is shown while work is pending.
 */
package com.renvobex.bluetoothPrint.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.table.TableData;
import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.bthelper.BtHelper;
import com.renvobex.bluetoothPrint.app.bthelper.BtSRContent;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateManager;
import com.renvobex.bluetoothPrint.app.goods.Goods;
import com.renvobex.bluetoothPrint.app.goods.GoodsCore;
import com.renvobex.bluetoothPrint.app.goods.GoodsEditDialog;
import com.renvobex.bluetoothPrint.app.goods.GoodsExcel;
import com.renvobex.bluetoothPrint.app.goods.GoodsImportShowDialog;
import com.renvobex.bluetoothPrint.app.goods.GoodsRecyclerViewAdapter;
import com.renvobex.bluetoothPrint.app.util.ExcelUtils;
import com.renvobex.bluetoothPrint.app.util.FileUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 商品维护界面
 */
public class GoodsActivity extends AppCompatActivity {

    private static final String TAG = "GoodsActivity...";

    /**
     * Message codes handled by MyHandler; each value selects one case of its switch, and the read
     * and write chains post these codes to move from one step to the next.
     */
    protected static final int GUI_GO_BACK = 0x00008101;
    protected static final int GUI_GET_GOODS_FROM_PRINT = 0x00008103;
    protected static final int GUI_GET_GOODS_FROM_LOCAL = 0x00008105;
    protected static final int GUI_SET_GOODS_TO_PRINT = 0x00008104;
    protected static final int GUI_INIT_ACTIVITY = 0x00008102;
    /**
     * Goods read back from the printer. It is null until a slot 0 read succeeds, and each list
     * rebuild compares its name and number with every store entry to set IsUsed.
     */
    private Goods printRead;
    /**
     * Goods picked by the set button. Its Param0 and Param1 values are what GUI_SET_GOODS_TO_PRINT
     * sends, so it must be assigned before that message is posted.
     */
    private Goods printWrite;


    /**
     * Backing list handed to the adapter in onCreate. It is final and only cleared and refilled,
     * so the adapter always sees the same list object.
     */
    private final List<Goods> goodsList = new ArrayList<>();
    private GoodsRecyclerViewAdapter goodsItemRecyclerViewAdapter;
    private RecyclerView recyclerViewGoods;
    private Button buttonRefresh;
    private Button buttonAdd;
    private Button buttonImport;
    private Button buttonFilter;

    /**
     * Built during field initialisation, so it is bound to the thread that creates the activity.
     * It keeps only a weak reference, and messages that arrive after the activity is gone are
     * dropped.
     */
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * 商品list的监听，列表中的item被点击
     */
    private final GoodsRecyclerViewAdapter.OnClickListener goodsListClickListener = new GoodsRecyclerViewAdapter.OnClickListener() {

        /**
         * 商品项被点击
         *
         * @param position 位置
         */
        @Override
        public void onGoodsItemClicked(int position) {
            // The position indexes goodsList, the same list the adapter draws from.
            Goods tempGoods = goodsList.get(position);
            GoodsEditDialog.show(GoodsActivity.this, "修改商品", tempGoods, "修改", "取消",
                    false, new GoodsEditDialog.AlertDialogBtnClickListener() {

                        /**
                         * 重载点击确定按钮的动作
                         *
                         * @param dialogInterface 该商品编辑对话框
                         */
                        @Override
                        public void clickOK(DialogInterface dialogInterface) {
                            // The edited goods is taken from the dialog through a static getter.
                            // If the store rejects the update, the dialog stays open and shows the
                            // message instead.
                            Goods goods = GoodsEditDialog.GetEditGoods();
                            if (MyApplication.getGoodsHelper().Update(goods)) {
                                dialogInterface.dismiss();
                                refreshGoodsItems();
                            } else {
                                GoodsEditDialog.UpdateMsg("更改失败！");
                            }
                        }
                    });
        }

        @Override
        public void onDeleteButtonClick(int position) {
            // The goods is removed from the store at once. The visible list changes only after
            // GUI_INIT_ACTIVITY runs 500 ms later, which reads from the printer first when
            // connected and otherwise rebuilds from the store.
            final Goods tempGoods = goodsList.get(position);
            MyApplication.getGoodsHelper().Remove(tempGoods);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_INIT_ACTIVITY), 500);
        }

        /**
         * 设置按钮单击
         * @param position 位置
         */
        @Override
        public void onSetButtonClick(int position) {
            // Shows the busy overlay and starts the write chain. The message obj 0 is the slot
            // index of the first value to send, and each write step's finally block hides the
            // overlay again.
            layoutBusy.setVisibility(View.VISIBLE);
            printWrite=goodsList.get(position);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_GOODS_TO_PRINT, 0), 500);
        }
    };
    private LinearLayout layoutBusy;

    /**
     * 刷新按钮的单击监听
     */
    private final View.OnClickListener buttonRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same start as onCreate: connected goes through the printer read after 500 ms,
            // otherwise the list is rebuilt from the store after 1 ms.
            if (v == buttonRefresh) {
                if (BtHelper.getInstance().IsConnect()) {
                    layoutBusy.setVisibility(View.VISIBLE);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_INIT_ACTIVITY), 500);
                } else {
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_GET_GOODS_FROM_LOCAL), 1);
                }
            }
        }
    };

    /**
     * 添加按钮的单击监听
     */
    private final View.OnClickListener buttonAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == buttonAdd) {
                // Passing null goods opens the dialog empty, and the same dialog class serves
                // editing, adding and filtering.
                GoodsEditDialog.show(GoodsActivity.this, "添加商品", null, "添加", "取消",
                        false, new GoodsEditDialog.AlertDialogBtnClickListener() {
                            @Override
                            public void clickOK(DialogInterface dialogInterface) {
                                Goods goods = GoodsEditDialog.GetEditGoods();
                                // When Add returns false, the dialog stays open with an error text
                                // and the list is left as it was.
                                if (MyApplication.getGoodsHelper().Add(goods)) {
                                    dialogInterface.dismiss();
                                    refreshGoodsItems();
                                } else {
                                    GoodsEditDialog.UpdateMsg("添加失败！产品已存在");
                                }
                            }
                        });
            }
        }
    };

    /**
     * 导入按钮的单击监听
     */
    private final View.OnClickListener buttonImportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == buttonImport) {
                // Each Column pairs a header title with a field name. The empty table td, together
                // with GoodsExcel's class, is what ExcelUtils.readExcel gets to parse into
                // GoodsExcel rows.
                Class<?> clasz = GoodsExcel.class;
                //声明列对象
                Column<String> fieldNoCol = new Column<>("代码", "GoodsCode");
                Column<String> fieldNameCol = new Column<>("名称", "GoodsName");
                @SuppressWarnings({"unchecked", "rawtypes"})
                List<Object> gl = new ArrayList();
                //创建表格对象
                TableData<?> td = new TableData<Object>("商品信息", gl, fieldNoCol, fieldNameCol);
                //获取解析结果
                final List<GoodsExcel> excelGoods = (List<GoodsExcel>) ExcelUtils.readExcel(clasz, td);
                // If parsing returns null, the empty template table is shown instead, so the
                // dialog always gets a table to display.
                TableData<GoodsExcel> ntd;
                if (excelGoods != null) {
                    ntd = new TableData<>("商品信息", excelGoods, fieldNoCol, fieldNameCol);
                } else {
                    ntd = (TableData<GoodsExcel>) td;
                }
                GoodsImportShowDialog.show(GoodsActivity.this, excelGoods,"导入商品信息", ntd, "确定", "取消",
                        false, new GoodsImportShowDialog.AlertDialogBtnClickListener() {
                            @Override
                            public void clickOK(DialogInterface dialogInterface) {
                                Log.e(TAG, "start " + new Date());
                                // Both a null and an empty parse result stop here, before the
                                // store is touched, and the dialog stays open with the message.
                                if (excelGoods == null) {
                                    GoodsImportShowDialog.UpdateMsg("导入失败！Excel产品信息为空");
                                    return;
                                }
                                if (excelGoods.size() == 0) {
                                    GoodsImportShowDialog.UpdateMsg("导入失败！Excel产品信息为空");
                                    return;
                                }

                                Log.e(TAG, "before remove " + new Date());
                                // The whole store is emptied before the converted rows are added,
                                // so an import replaces the goods rather than merging with them.
                                MyApplication.getGoodsHelper().RemoveAll();
                                Log.e(TAG, "after remove " + new Date());

                                // Rows come from the dialog's converted list rather than from
                                // excelGoods directly. For example, five sheet rows give at most
                                // five Goods here.
                                List<Goods> tempGl = GoodsImportShowDialog.GetExcelGoodsList();
                                Log.e(TAG, "after GetExcelGoodsList " + new Date());

                                MyApplication.getGoodsHelper().AddByList(tempGl);
                                Log.e(TAG, "after add " + new Date());
                                // The converted list can be empty even when excelGoods was not.
                                // The message is set, but the code still goes on to dismiss the
                                // dialog below.
                                if (tempGl.size() == 0) {
                                    GoodsImportShowDialog.UpdateMsg("导入失败！Excel产品信息为空");
                                }

                                Log.e(TAG, "before dismiss " + new Date());
                                // The list is rebuilt from the store after the dismiss. Then
                                // goods.xlsx in the template import directory is deleted.
                                dialogInterface.dismiss();
                                refreshGoodsItems();

                                //删除Excel文件
                                FileUtils.delete(TemplateManager.getImportDirectory()+"/goods.xlsx");
                            }
                        });
            }
        }
    };

    /**
     * Filter按钮的单击监听
     */
    private final View.OnClickListener buttonFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == buttonFilter) {
                GoodsEditDialog.show(GoodsActivity.this, "筛选商品", null, "确定", "取消",
                        false, new GoodsEditDialog.AlertDialogBtnClickListener() {
                            @Override
                            public void clickOK(DialogInterface dialogInterface) {

                                // Only the number and name typed into the dialog are used, both as
                                // substring filters passed to refreshGoodsByFilterItems.
                                String goodsNo = GoodsEditDialog.GetEditGoods().getGoodsNo();
                                String goodsName = GoodsEditDialog.GetEditGoods().getGoodsName();
                                dialogInterface.dismiss();
                                refreshGoodsByFilterItems(goodsNo, goodsName);
                            }
                        });
            }
        }
    };


    /**
     * 当创建活动
     *
     * @param savedInstanceState 保存了活动状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods);

        layoutBusy = findViewById(R.id.layout_busy);
        recyclerViewGoods = findViewById(R.id.recyclerViewGoods);
        // The adapter receives goodsList itself, so later refills only need notifyDataSetChanged
        // to redraw.
        recyclerViewGoods.setLayoutManager(new LinearLayoutManager(this));
        goodsItemRecyclerViewAdapter = new GoodsRecyclerViewAdapter(goodsList, goodsListClickListener);
        recyclerViewGoods.setAdapter(goodsItemRecyclerViewAdapter);

        buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
        buttonAdd = (Button) findViewById(R.id.buttonAdd);
        buttonImport = (Button) findViewById(R.id.buttonImport);
        buttonFilter = (Button) findViewById(R.id.buttonFilter);

        buttonRefresh.setOnClickListener(buttonRefreshClickListener);
        buttonAdd.setOnClickListener(buttonAddClickListener);
        buttonImport.setOnClickListener(buttonImportClickListener);
        buttonFilter.setOnClickListener(buttonFilterClickListener);

        // Begins with no printer values, so no entry is marked as used unless a slot 0 read
        // succeeds.
        printRead = null;

        // Connected: the overlay is shown and the printer read starts after 500 ms via
        // GUI_INIT_ACTIVITY. Not connected: the list is built from the store alone after 1 ms.
        if (BtHelper.getInstance().IsConnect()) {
            layoutBusy.setVisibility(View.VISIBLE);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_INIT_ACTIVITY), 500);
        } else {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_GET_GOODS_FROM_LOCAL), 1);
        }
    }

    /**
     * 当销毁活动
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 当硬件按键被按下
     *
     * @param keyCode 键值
     * @param event   事件状态对象
     * @return 消费完成结果
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is not consumed here. GUI_GO_BACK is posted, which sets RESULT_OK with an
        // empty intent and finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_GO_BACK), 1);
            //不消费事件
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * 刷新商品列表
     */
    private void refreshGoodsItems() {
        // Runs on the UI thread: it is called from click handlers, from the handler's thread, and
        // through runOnUiThread in GUI_GET_GOODS_FROM_LOCAL.
        layoutBusy.setVisibility(View.VISIBLE);
        goodsList.clear();
        List<Goods> goods = MyApplication.getGoodsHelper().getAllGoods();
        // A null or empty store result leaves goodsList empty, and the adapter is still notified
        // below so the rows clear.
        if (goods != null) {
            if (goods.size() > 0) {
                for (Goods eachGoods : goods) {
                    // Marks the store's own Goods objects. IsUsed is only ever set to true here,
                    // never cleared.
                    if(printRead!=null){
                        if (printRead.getGoodsName().equals(eachGoods.getGoodsName()) && printRead.getGoodsNo().equals(eachGoods.getGoodsNo())) {
                            eachGoods.IsUsed = true;
                            Log.e(TAG, "已匹配");
                        }
                    }

                    goodsList.add(eachGoods);
                }
            }
        }
        // Sorting relies on Goods' natural ordering and happens after the loop, so the whole
        // refilled list is reordered at once.
        Collections.sort(goodsList);
        Log.e(TAG, "已排序");
        layoutBusy.setVisibility(View.GONE);
        goodsItemRecyclerViewAdapter.notifyDataSetChanged();
    }

    /**
     * 刷新商品列表，并根据编码或名称进行筛选
     *
     * @param goodsNo   筛选的编码
     * @param goodsName 筛选的名称
     */
    private void refreshGoodsByFilterItems(String goodsNo, String goodsName) {
        // Follows the same steps as refreshGoodsItems, but only keeps goods that pass both
        // filters.
        layoutBusy.setVisibility(View.VISIBLE);
        goodsList.clear();
        List<Goods> goods = MyApplication.getGoodsHelper().getAllGoods();
        if (goods != null) {
            if (goods.size() > 0) {
                for (Goods eachGoods : goods) {
                    // Marking happens before filtering, so a goods that is filtered out still gets
                    // IsUsed set when it matches printRead.
                    if(printRead!=null) {
                        if (printRead.getGoodsName().equals(eachGoods.getGoodsName()) && printRead.getGoodsNo().equals(eachGoods.getGoodsNo())) {
                            eachGoods.IsUsed = true;
                            Log.e(TAG, "已匹配");
                        }
                    }
                    // Both tests are case-sensitive substring checks and both must pass. For
                    // example, number filter "12" and name filter "Tea" keep a goods numbered
                    // "A123" named "Green Tea".
                    boolean no = eachGoods.getGoodsNo().contains(goodsNo);
                    boolean name = eachGoods.getGoodsName().contains(goodsName);
                    if (no && name) {
                        goodsList.add(eachGoods);
                    }
                }
            }
        }
        Collections.sort(goodsList);
        Log.e(TAG, "已排序");
        layoutBusy.setVisibility(View.GONE);
        goodsItemRecyclerViewAdapter.notifyDataSetChanged();
    }

    /**
     * 从打印机读取已设置的商品
     */
    private void getGoodsByPrintSaved() {
        //从打印机获取商品
        if (BtHelper.getInstance().IsConnect()) {
            // Starts the read chain at slot 0 with obj 0. The chain moves to slot 1 and always
            // ends by rebuilding the list, whether every step succeeds or one fails.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_GET_GOODS_FROM_PRINT, 0), 1);
        } else {
            refreshGoodsItems();
        }
    }

    /**
     * Carries every step of the activity's message chains on the handler's thread. The blocking
     * printer steps start their own threads, and those threads post the next step back here.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<GoodsActivity> mActivity;

        public MyHandler(GoodsActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity is already gone, the message is ignored.
            final GoodsActivity activity = mActivity.get();
            if (activity != null) {
                if (msg == null) {
                    return;
                }
                super.handleMessage(msg);
                switch (msg.what) {
                    case GUI_GO_BACK: {
                        Intent resultIntent = new Intent();
                        //设置返回数据
                        activity.setResult(RESULT_OK, resultIntent);
                        //关闭Activity
                        activity.finish();
                        break;
                    }
                    case GUI_INIT_ACTIVITY: {
                        // The overlay is shown again, because this step can be reached from the
                        // delete and set flows without it.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.layoutBusy.setVisibility(View.VISIBLE);
                            }
                        });
                        // When not connected this rebuilds the list from the store. When connected
                        // it starts the slot 0 read.
                        activity.getGoodsByPrintSaved();
                        break;
                    }
                    case GUI_GET_GOODS_FROM_PRINT: {
                        // msg.obj carries a boxed Integer holding the slot index, 0 or 1, that is
                        // unboxed by the cast.
                        final int tempi = (int) msg.obj;
                        // The port write and read block for up to 3000 ms and 5000 ms, so they run
                        // off the handler's thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // mode records the last step reached, so the catch log shows where
                                // an exception came from. For example, 3 means the write length
                                // matched and the read was under way.
                                int mode = 0;
                                try {
                                    // The request is three bytes, and the third byte is the slot
                                    // index.
                                    byte[] bytesSend = {(byte) 0x41, (byte) 0x49, (byte) tempi};
                                    mode = 1;
                                    int sendLength = BtHelper.getInstance().CP_Port_Write(bytesSend, false, 3000);
                                    mode = 2;
                                    // A short write skips the read and ends the chain: the
                                    // lengths are logged and the list is loaded from the store.
                                    if (sendLength == BtHelper.getInstance().GetBufferLength(bytesSend)) {

                                        mode = 3;
                                        // The reply is read with a 5000 ms timeout, and the sent
                                        // request bytes are passed along to the read call.
                                        BtSRContent recvContent = BtHelper.getInstance().CP_Port_ReadUntilByte(bytesSend, 5000);

                                        mode = 4;
                                        // The reply is used only when its reported length is
                                        // positive and equals the buffer length. Otherwise the
                                        // chain ends here with a log line and the store's list.
                                        if ((recvContent != null) && (recvContent.bufLength > 0) && (recvContent.bufferRecv != null) &&
                                                (recvContent.bufferRecv.length == recvContent.bufLength)) {
                                            mode = 5;
                                            int headerLength = 4;

                                            // The reply has a four-byte header whose fourth byte
                                            // is the text length, followed by that many GBK bytes.
                                            // A 3-byte text gives a 7-byte reply, and a reply
                                            // shorter than 4 + length makes the copy throw, which
                                            // the catch logs as step 5. The length byte is unsigned.
                                            int textLength = recvContent.bufferRecv[3] & 0xFF;
                                            byte[] textBytes = new byte[textLength];
                                            for (int i = 0; i < textLength; i++) {
                                                textBytes[i] = recvContent.bufferRecv[headerLength + i];
                                            }
                                            // Any slot other than 0 or 1 matches no case, posts
                                            // nothing further, and leaves the list unrebuilt.
                                            switch (tempi) {
                                                case 0: {
                                                    // Slot 0 creates printRead on the first read. Later
                                                    // reads only overwrite Param0's value, so the same
                                                    // object is reused across refreshes.
                                                    if (activity.printRead == null) {
                                                        activity.printRead = new Goods();
                                                        // The decoded text is trimmed before storing, so
                                                        // padding around the text does not affect the later
                                                        // name and number comparison.
                                                        activity.printRead.Param0 = new GoodsCore(0, new String(textBytes, "GBK").trim(), tempi, 0);
                                                    } else {
                                                        activity.printRead.Param0.Value = new String(textBytes, "GBK").trim();
                                                    }
                                                    //获取第一个商品了，开始获取第二个
                                                    activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_GET_GOODS_FROM_PRINT, 1), 1);
                                                    break;
                                                }
                                                case 1: {
                                                    // printRead is non-null here, because slot 1 is only
                                                    // requested from the slot 0 case after it has set
                                                    // printRead.
                                                    if (activity.printRead.Param1 == null) {
                                                        activity.printRead.Param1 = new GoodsCore(0, new String(textBytes, "GBK").trim(), tempi, 0);
                                                    } else {
                                                        activity.printRead.Param1.Value = new String(textBytes, "GBK").trim();
                                                    }
                                                    //获取第二个商品了，开始排序
                                                    activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_GET_GOODS_FROM_LOCAL), 1);
                                                    break;
                                                }
                                            }
                                        } else {
                                            Log.e(TAG, "模板列表读取内容有问题");
                                            // Every failure in this step falls back to the store's
                                            // list, so the screen is still refilled when the
                                            // printer does not answer.
                                            activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_GET_GOODS_FROM_LOCAL), 1);
                                        }
                                    } else {
                                        Log.e(TAG, "模板列表发送长度有问题，欲发送长度：" + BtHelper.getInstance().GetBufferLength(bytesSend) + " ,实际长度：" + sendLength);
                                        activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_GET_GOODS_FROM_LOCAL), 1);
                                    }
                                } catch (Exception ex) {
                                    Log.e(TAG, "GUI_GET_PRINT_TEMPLATE_NAME_LIST 异常[" + mode + "]：" + ex.getMessage());
                                    activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_GET_GOODS_FROM_LOCAL), 1);
                                } finally {
                                    // Runs after every outcome of this step, so the overlay is
                                    // hidden when each single read step ends.
                                    activity.runOnUiThread(new Runnable() {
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
                    case GUI_SET_GOODS_TO_PRINT: {
                        // The obj is 0 or 1 for a slot to write, or 255 once both slots have been
                        // written.
                        final int tempi = (int) msg.obj;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // After both slots are written, the chain restarts at
                                // GUI_INIT_ACTIVITY, so the values are read back from the printer
                                // and the list is marked again.
                                if (tempi == 255) {
                                    activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_INIT_ACTIVITY), 1);
                                    return;
                                }
                                int mode = 0;
                                try {
                                    // Stays empty unless tempi is 0 or 1. A null Param or
                                    // printWrite throws and is logged with mode 0.
                                    String value="";
                                    switch (tempi) {
                                        case 0: {
                                            value = activity.printWrite.Param0.Value;
                                            break;
                                        }
                                        case 1: {
                                            value = activity.printWrite.Param1.Value;
                                            break;
                                        }
                                    }
                                    // Text is sent as GBK, the same encoding used to decode
                                    // replies in the read chain.
                                    byte[] textByte = value.getBytes("GBK");

                                    byte[] header = {(byte) 0x41, (byte) 0x48, (byte) tempi};
                                    // Frame layout: three header bytes, one length byte, then the
                                    // text. For example, a 4-byte GBK text gives an 8-byte frame
                                    // with 4 in byte 3 and the text in bytes 4 to 7.
                                    byte[] bytesToSend = new byte[header.length + 1 + textByte.length];
                                    bytesToSend[0] = header[0];
                                    bytesToSend[1] = header[1];
                                    bytesToSend[2] = header[2];
                                    bytesToSend[3] = (byte) textByte.length;

                                    for (int i = 0; i < textByte.length; i++) {
                                        bytesToSend[i + 4] = textByte[i];
                                    }

                                    mode = 1;
                                    int sendLength = BtHelper.getInstance().CP_Port_Write(bytesToSend, false, 3000);
                                    mode = 2;
                                    // The frame is counted as sent only when the written length
                                    // equals the length GetBufferLength reports for the frame.
                                    if (sendLength == BtHelper.getInstance().GetBufferLength(bytesToSend)) {
                                        mode = 3;
                                        // Only the length checks below are applied to the reply,
                                        // and its content is not inspected.
                                        BtSRContent recvContent = BtHelper.getInstance().CP_Port_ReadUntilByte(bytesToSend, 5000);

                                        mode = 4;
                                        if ((recvContent != null) && (recvContent.bufLength > 0) && (recvContent.bufferRecv != null) &&
                                                (recvContent.bufferRecv.length == recvContent.bufLength)) {
                                            mode = 5;
                                            // Slot 0 leads to slot 1, and slot 1 leads to the 255
                                            // marker that starts the read back.
                                            switch (tempi) {
                                                case 0: {
                                                    activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_SET_GOODS_TO_PRINT, 1), 1);
                                                    break;
                                                }
                                                case 1: {
                                                    activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_SET_GOODS_TO_PRINT, 255), 1);
                                                    break;
                                                }
                                            }
                                        } else {
                                            // Unlike the read chain, failures in this step only
                                            // log. No further message is posted, so the list is
                                            // not rebuilt after a failed write.
                                            Log.e(TAG, "模板列表读取内容有问题");
                                        }
                                    } else {
                                        Log.e(TAG, "模板列表发送长度有问题，欲发送长度：" + BtHelper.getInstance().GetBufferLength(bytesToSend) + " ,实际长度：" + sendLength);
                                    }
                                } catch (Exception ex) {
                                    Log.e(TAG, "GUI_GET_PRINT_TEMPLATE_NAME_LIST 异常[" + mode + "]：" + ex.getMessage());
                                } finally {
                                    // Hides the overlay that onSetButtonClick showed, once this
                                    // write step finishes on any path.
                                    activity.runOnUiThread(new Runnable() {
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
                    case GUI_GET_GOODS_FROM_LOCAL: {
                        // Refilling the list touches views and the adapter, so it goes through
                        // runOnUiThread, which runs the refill at once when already on the UI
                        // thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "读取完毕，准备排序");
                                activity.refreshGoodsItems();
                            }
                        });
                        break;
                    }
                }
            }
        }
    }
}
