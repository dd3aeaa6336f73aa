/*
 * Lets the user pick up to five stored goods and upload them to a connected Bluetooth printer as
 * one packet. On each load, refreshGoodsItems reads every goods from the application's goods
 * helper, marks those matching the list last saved in SharedPre, sorts them and redraws the
 * RecyclerView. Tapping a row toggles its selection and re-sorts, with TotalNum counting the
 * selected goods. The add button copies the leading TotalNum goods into the static printWriteList
 * and posts a message to MyHandler. MyHandler packs the list on a worker thread, writes it through
 * BtHelper and waits for a reply, and saves the list locally only after a valid reply.
 */
package com.renvobex.bluetoothPrint.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.bthelper.BtHelper;
import com.renvobex.bluetoothPrint.app.bthelper.BtSRContent;
import com.renvobex.bluetoothPrint.app.goods.Goods;
import com.renvobex.bluetoothPrint.app.goods.GoodsImportRecyclerViewAdapter;
import com.renvobex.bluetoothPrint.app.util.SharedPre;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoodsImportActivity extends AppCompatActivity {
    private static final String TAG = "GoodsImportActivity...";
    /**
     * Static, so one list is shared by every instance of this activity. initialWriteList replaces
     * it with the saved list on each refresh, the add button refills it, and the worker thread in
     * MyHandler reads it while building the packet.
     */
    private static List<Goods> printWriteList = new ArrayList<>(); //打印机中的商品列表
    private List<Goods> TempprintWriteList;
    private RecyclerView recyclerViewGoods;
    private List<Goods> goodsList = new ArrayList<>();
    private GoodsImportRecyclerViewAdapter goodsImportRecyclerViewAdapter;
    private Button buttonRefresh;
    private Button buttonAdd;
    private Button buttonImport;
    private LinearLayout layoutBusy;
    /**
     * Message codes for MyHandler; handleMessage has cases only for GUI_GET_GOODS_FROM_LOCAL and
     * GUI_SET_GOODSLIST_TO_PRINT, and any other code falls to its default branch.
     */
    protected static final int GUI_GO_BACK = 33025;
    protected static final int GUI_INIT_ACTIVITY = 33026;
    protected static final int GUI_GET_GOODS_FROM_LOCAL = 33029;
    protected static final int GUI_SET_GOODSLIST_TO_PRINT = 33028;

    /**
     * Reset to zero in refreshGoodsItems and changed by row taps, which cap it at five. It serves
     * both as the count of leading goodsList entries to copy and as the packet's type byte.
     */
    private int TotalNum = 0;//记录used＝true的Goods个数

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled on
     * the main looper; it holds the activity only weakly.
     */
    private final MyHandler mHandler = new MyHandler(this);
    //点击事件响应
    private GoodsImportRecyclerViewAdapter.OnClickListener goodsListClickListener = new GoodsImportRecyclerViewAdapter.OnClickListener() {
        @Override
        public void onGoodsItemClicked(int position) {
            // position indexes goodsList, the list handed to the adapter in onCreate.
            Goods goods = goodsList.get(position);
            if (goods.IsUsed) {
                goods.IsUsed = false;
                TotalNum--;
            } else {
                // A sixth selection is refused with a toast and the goods stays unselected; the
                // cap of five matches the five field slots the packet builder in MyHandler fills.
                if(TotalNum < 5) {
                    goods.IsUsed = true;
                    TotalNum++;
                } else {
                    Toast.makeText(GoodsImportActivity.this, "批量导入商品数不能超过5个", Toast.LENGTH_SHORT).show();
                }
            }
            goodsList.set(position, goods);
            Collections.sort(goodsList);        //排序：让选中的 goods 数据排在最前面
            goodsImportRecyclerViewAdapter.notifyDataSetChanged();
        }
    };

    //点击事件响应，刷新列表
    private View.OnClickListener buttonRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == buttonRefresh) {
                // The reload is posted rather than called directly, so it runs through MyHandler
                // just as the first load from onCreate does.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_GET_GOODS_FROM_LOCAL), 1);
            }
        }
    };

    //点击事件响应，发送事件，把点选的 goods 发送都打印机中
    private View.OnClickListener buttonAddClickListener = new View.OnClickListener() { //导入
        @Override
        public void onClick(View v) {
            if(v == buttonAdd) {
                // With nothing selected, nothing is sent and the busy overlay is never shown.
                if(TotalNum == 0) {
                    return;
                }
                if (printWriteList != null) {
                    printWriteList.clear();
                }
                // Copies goodsList entries 0 to TotalNum-1, relying on the sorts in the tap
                // handler and in refreshGoodsItems to have placed the selected goods first; with
                // three selected, indices 0, 1 and 2 are copied.
                for(int i=0; i < TotalNum; i++) {   //把点选的商品列入打印机中
                    printWriteList.add(goodsList.get(i));
                }
                layoutBusy.setVisibility(View.VISIBLE);
                // msg.obj carries TotalNum as a boxed Integer, which handleMessage unboxes and
                // uses as the packet's type byte.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_SET_GOODSLIST_TO_PRINT, TotalNum), 500);
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_import);

        layoutBusy = findViewById(R.id.layout_busy);
        recyclerViewGoods = findViewById(R.id.recyclerViewGoods);    // 添加recyclerview
        recyclerViewGoods.setLayoutManager(new LinearLayoutManager(this)); //竖直显示，默认
        goodsImportRecyclerViewAdapter = new GoodsImportRecyclerViewAdapter(goodsList, goodsListClickListener); // 加载适配器recyclerview
        recyclerViewGoods.setAdapter(goodsImportRecyclerViewAdapter);
        buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
        buttonAdd = (Button) findViewById(R.id.buttonAdd);
        buttonRefresh.setOnClickListener(buttonRefreshClickListener);
        buttonAdd.setOnClickListener(buttonAddClickListener);
        // Posted with a delay on the main looper, so the first load runs only after onCreate has
        // returned.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_GET_GOODS_FROM_LOCAL), 1);
    }

    private void initialWriteList() {
        // The matching loop in refreshGoodsItems checks for a null or empty result before using
        // it.
        printWriteList = SharedPre.getgoodslist(this);
    }

    private void setWriteList() {
        // Called from the worker thread only after the printer's reply passes the check in
        // handleMessage, so the saved list reflects the last confirmed upload.
        SharedPre.setgoodslist(this, printWriteList);
    }

    //刷新商品列表
    private void refreshGoodsItems() {
        // The saved list is loaded first because the matching loop below compares each goods
        // against it.
        initialWriteList();
        layoutBusy.setVisibility(View.VISIBLE);
        goodsList.clear();
        // TotalNum is rebuilt by counting the matches below.
        TotalNum = 0;
        List<Goods> items = MyApplication.getGoodsHelper().getAllGoods();
        // A null or empty result leaves goodsList empty and TotalNum at zero.
        if(items != null && items.size()>0) {
            for(Goods goods : items) {
                // A goods is marked selected when both its number and its name match a saved
                // entry. TotalNum rises once per marked goods, even when several saved entries
                // match it.
                if(printWriteList != null && printWriteList.size() > 0) {
                    for(Goods gs : printWriteList) {
                        if(gs.getGoodsNo().equals(goods.getGoodsNo()) && gs.getGoodsName().equals(goods.getGoodsName())) {
                            goods.IsUsed = true;
                            TotalNum++;
                            break;
                        }
                    }
                }
                goodsList.add(goods);
            }
        }
        Collections.sort(goodsList);
        Log.e(TAG, "已排序");
        layoutBusy.setVisibility(View.GONE);
        goodsImportRecyclerViewAdapter.notifyDataSetChanged();
    }

    /**
     * Holds the activity through a WeakReference, so a queued or delayed message does not keep a
     * finished activity in memory; once the activity is collected, incoming messages are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<GoodsImportActivity> mActivity;

        public MyHandler(GoodsImportActivity activity) {
            mActivity = new WeakReference<GoodsImportActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final GoodsImportActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            if (msg == null) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case GUI_GET_GOODS_FROM_LOCAL:
                    // handleMessage already runs on the main looper, so runOnUiThread runs
                    // refreshGoodsItems at once instead of queuing it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "读取完毕，准备排序");
                            activity.refreshGoodsItems();
                        }
                    });
                    break;
                case GUI_SET_GOODSLIST_TO_PRINT:
                    final int type = (int) msg.obj;
                    // The packet build, the Bluetooth write and the wait for a reply run on a new
                    // thread so they do not block the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A type of 0xFF posts GUI_INIT_ACTIVITY instead of building a packet;
                            // the add button posts TotalNum from one to five, so its uploads take
                            // the else branch.
                            if(type == 0xFF) {
                                activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_INIT_ACTIVITY), 1);
                            } else {
                                // step records how far the upload got so the catch block can log
                                // it: 1 after packing, 2 after the write, 3 and 4 around the read,
                                // 5 on a valid reply and 13 at the end.
                                int step=0;
                                int datalength = 0;//待发送总长度
                                try {
                                    // GBK byte lengths of Param0 and Param1 for slots 0 to 4;
                                    // slots at or past TotalNum stay zero, so their copy buffers
                                    // below are empty arrays.
                                    int Param0Len0 = 0;
                                    int Param1Len0 = 0;
                                    int Param0Len1 = 0;
                                    int Param1Len1 = 0;
                                    int Param0Len2 = 0;
                                    int Param1Len2 = 0;
                                    int Param0Len3 = 0;
                                    int Param1Len3 = 0;
                                    int Param0Len4 = 0;
                                    int Param1Len4 = 0;
                                    // Reads printWriteList up to TotalNum, which the add button
                                    // filled with exactly that many entries. Each goods adds its
                                    // two GBK field lengths plus one length byte per field to
                                    // datalength.
                                    for(int i=0; i < activity.TotalNum; i++) {
                                        //计算各字段长度
                                        if(i == 0) {
                                            Param0Len0 = printWriteList.get(i).Param0.Value.getBytes("GBK").length;
                                            Param1Len0 = printWriteList.get(i).Param1.Value.getBytes("GBK").length;
                                        } else if(i == 1) {
                                            Param0Len1 = printWriteList.get(i).Param0.Value.getBytes("GBK").length;
                                            Param1Len1 = printWriteList.get(i).Param1.Value.getBytes("GBK").length;
                                        } else if(i == 2) {
                                            Param0Len2 = printWriteList.get(i).Param0.Value.getBytes("GBK").length;
                                            Param1Len2 = printWriteList.get(i).Param1.Value.getBytes("GBK").length;
                                        } else if(i == 3) {
                                            Param0Len3 = printWriteList.get(i).Param0.Value.getBytes("GBK").length;
                                            Param1Len3 = printWriteList.get(i).Param1.Value.getBytes("GBK").length;
                                        } else if(i == 4) {
                                            Param0Len4 = printWriteList.get(i).Param0.Value.getBytes("GBK").length;
                                            Param1Len4 = printWriteList.get(i).Param1.Value.getBytes("GBK").length;
                                        }
                                        datalength += printWriteList.get(i).Param0.Value.getBytes("GBK").length;
                                        datalength += printWriteList.get(i).Param1.Value.getBytes("GBK").length;
                                        datalength += 2;
                                    }
                                    //打包需要内容
                                    byte[] header = {0x41, 0x50, (byte) type};//包头 'A' 'P' + 类型
                                    // The packet is 3 header bytes, 1 total-length byte and
                                    // datalength bytes of records. For example, two goods with
                                    // fields of 2 and 1 bytes, then 3 and 2 bytes, give datalength
                                    // (2+1+2)+(3+2+2)=12 and a 16-byte buffer.
                                    byte[] buffer = new byte[3 + 1 + datalength];
                                    byte[] buffer_qty1 = new byte[1];//对象字段名长度
                                    byte[] buffer_param0_1 = new byte[Param0Len0];//第1个对象字段名
                                    byte[] buffer_param0_2 = new byte[Param0Len1];//第2个对象字段名
                                    byte[] buffer_param0_3 = new byte[Param0Len2];//第3个对象字段名
                                    byte[] buffer_param0_4 = new byte[Param0Len3];//第4个对象字段名
                                    byte[] buffer_param0_5 = new byte[Param0Len4];//第5个对象字段名
                                    byte[] buffer_qty2 = new byte[1];//对象字段值长度
                                    byte[] buffer_param1_1 = new byte[Param1Len0];//第1个对象字段值
                                    byte[] buffer_param1_2 = new byte[Param1Len1];//第2个对象字段值
                                    byte[] buffer_param1_3 = new byte[Param1Len2];//第3个对象字段值
                                    byte[] buffer_param1_4 = new byte[Param1Len3];//第4个对象字段值
                                    byte[] buffer_param1_5 = new byte[Param1Len4];//第5个对象字段值

                                    //组装
                                    buffer[0] = header[0];
                                    buffer[1] = header[1];
                                    buffer[2] = header[2];
                                    // The total-length byte counts only the goods records, not the
                                    // four leading bytes; the cast keeps the low eight bits, as do
                                    // the per-field length casts below.
                                    buffer[3] = (byte) datalength;
                                    buffer_qty1[0] = (byte)   Param0Len0;
                                    // The first record starts at offset 4 as length byte, Param0
                                    // bytes, length byte, Param1 bytes; in the example above that
                                    // is [4]=2, [5..6], [7]=1 and [8].
                                    System.arraycopy(printWriteList.get(0).Param0.Value.getBytes("GBK"),0,buffer_param0_1,0, Param0Len0);
                                    buffer_qty2[0] = (byte)   Param1Len0;
                                    System.arraycopy(printWriteList.get(0).Param1.Value.getBytes("GBK"),0,buffer_param1_1,0, Param1Len0);
                                    System.arraycopy(buffer_qty1,0,buffer,4,1);
                                    System.arraycopy(buffer_param0_1,0,buffer,5, Param0Len0);
                                    System.arraycopy(buffer_qty2,0,buffer,5+ Param0Len0,1);
                                    System.arraycopy(buffer_param1_1,0,buffer,6+ Param0Len0, Param1Len0);
                                    // Each later record starts right after the previous one, at 4
                                    // plus two length bytes per earlier record plus all earlier
                                    // field lengths. In the example, the second record's length
                                    // byte lands at 6+2+1=9, its Param0 at 10..12, its next length
                                    // byte at 13 and its Param1 at 14..15.
                                    if(activity.TotalNum >= 2) {
                                        buffer_qty1[0] = (byte) Param0Len1;
                                        System.arraycopy(buffer_qty1, 0, buffer, 6 + Param0Len0 + Param1Len0, 1);
                                        System.arraycopy(printWriteList.get(1).Param0.Value.getBytes("GBK"), 0, buffer_param0_2, 0, Param0Len1);
                                        buffer_qty2[0] = (byte) Param1Len1;
                                        System.arraycopy(printWriteList.get(1).Param1.Value.getBytes("GBK"), 0, buffer_param1_2, 0, Param1Len1);
                                        System.arraycopy(buffer_param0_2, 0, buffer, 7 + Param0Len0 + Param1Len0, Param0Len1);
                                        System.arraycopy(buffer_qty2, 0, buffer, 7 + Param0Len0 + Param1Len0 + Param0Len1, 1);
                                        System.arraycopy(buffer_param1_2, 0, buffer, 8 + Param0Len0 + Param1Len0 + Param0Len1, Param1Len1);
                                    }
                                    if(activity.TotalNum >= 3) {
                                        buffer_qty1[0] = (byte) Param0Len2;
                                        System.arraycopy(buffer_qty1, 0, buffer, 8 + Param0Len0 + Param1Len0 + Param0Len1 + Param1Len1, 1);
                                        System.arraycopy(printWriteList.get(2).Param0.Value.getBytes("GBK"), 0, buffer_param0_3, 0, Param0Len2);
                                        buffer_qty2[0] = (byte) Param1Len2;
                                        System.arraycopy(printWriteList.get(2).Param1.Value.getBytes("GBK"), 0, buffer_param1_3, 0, Param1Len2);
                                        System.arraycopy(buffer_param0_3, 0, buffer, 9 + Param0Len0 + Param1Len0 + Param0Len1 + Param1Len1, Param0Len2);
                                        System.arraycopy(buffer_qty2, 0, buffer, 9 + Param0Len0 + Param1Len0 + Param0Len1 + Param1Len1 + Param0Len2, 1);
                                        System.arraycopy(buffer_param1_3, 0, buffer, 10 + Param0Len0 + Param1Len0 + Param0Len1 + Param1Len1 + Param0Len2, Param1Len2);
                                    }
                                    if(activity.TotalNum >= 4) {
                                        buffer_qty1[0] = (byte) Param0Len3;
                                        System.arraycopy(buffer_qty1, 0, buffer, 10 + Param0Len0 + Param1Len0 + Param0Len1 + Param1Len1 + Param0Len2 + Param1Len2, 1);
                                        System.arraycopy(printWriteList.get(3).Param0.Value.getBytes("GBK"), 0, buffer_param0_4, 0, Param0Len3);
                                        buffer_qty2[0] = (byte) Param1Len3;
                                        System.arraycopy(printWriteList.get(3).Param1.Value.getBytes("GBK"), 0, buffer_param1_4, 0, Param1Len3);
                                        System.arraycopy(buffer_param0_4, 0, buffer, 11 + Param0Len0 + Param1Len0 + Param0Len1 + Param1Len1 + Param0Len2 + Param1Len2, Param0Len3);
                                        System.arraycopy(buffer_qty2, 0, buffer, 11 + Param0Len0 + Param1Len0 + Param0Len1 + Param1Len1 + Param0Len2 + Param1Len2 + Param0Len3, 1);
                                        System.arraycopy(buffer_param1_4, 0, buffer, 12 + Param0Len0 + Param1Len0 + Param0Len1 + Param1Len1 + Param0Len2 + Param1Len2 + Param0Len3, Param1Len3);
                                    }
                                    if(activity.TotalNum >= 5) {
                                        buffer_qty1[0] = (byte) Param0Len4;
                                        System.arraycopy(buffer_qty1, 0, buffer, 12 + Param0Len0 + Param1Len0 + Param0Len1 + Param1Len1 + Param0Len2 + Param1Len2 + Param0Len3 + Param1Len3, 1);
                                        System.arraycopy(printWriteList.get(4).Param0.Value.getBytes("GBK"), 0, buffer_param0_5, 0, Param0Len4);
                                        buffer_qty2[0] = (byte) Param1Len4;
                                        System.arraycopy(printWriteList.get(4).Param1.Value.getBytes("GBK"), 0, buffer_param1_5, 0, Param1Len4);
                                        System.arraycopy(buffer_param0_5, 0, buffer, 13 + Param0Len0 + Param1Len0 + Param0Len1 + Param1Len1 + Param0Len2 + Param1Len2 + Param0Len3 + Param1Len3, Param0Len4);
                                        System.arraycopy(buffer_qty2, 0, buffer, 13 + Param0Len0 + Param1Len0 + Param0Len1 + Param1Len1 + Param0Len2 + Param1Len2 + Param0Len3 + Param1Len3 + Param0Len4, 1);
                                        System.arraycopy(buffer_param1_5, 0, buffer, 14 + Param0Len0 + Param1Len0 + Param0Len1 + Param1Len1 + Param0Len2 + Param1Len2 + Param0Len3 + Param1Len3 + Param0Len4, Param1Len4);
                                    }
                                    step=1;
                                    //下发商品列表
                                    int written = BtHelper.getInstance().CP_Port_Write(buffer, false, 3000);    //等待发送完成
                                    step=2;
                                    // A reply is awaited only after a full write; a short write is
                                    // logged and the saved list stays unchanged.
                                    if (written == BtHelper.getInstance().GetBufferLength(buffer)) {
                                        step=3;
                                        BtSRContent bufferRead = BtHelper.getInstance().CP_Port_ReadUntilByte(buffer, 5000);// Read 等待确认
                                        step=4;
                                        // A reply counts only when it is non-empty and its array
                                        // length equals the reported length; only then is
                                        // printWriteList saved, so a failed or partial exchange
                                        // keeps the previously saved list.
                                        if (bufferRead != null && bufferRead.bufLength > 0 && bufferRead.bufferRecv != null && bufferRead.bufferRecv.length == bufferRead.bufLength) {
                                            step=5;
                                            // 正常读取到
                                            activity.setWriteList();    //发送完毕，保存到本地
                                        } else {
                                            Log.e(TAG, "模板列表读取内容有问题");
                                        }
                                    } else {
                                        Log.e(TAG, "模板列表发送长度有问题，欲发送长度：" + BtHelper.getInstance().GetBufferLength(buffer) + " ,实际长度：" + written);
                                    }
                                    step=13;
                                } catch (Exception e1) {
                                    Log.e(TAG, "GUI_GET_PRINT_TEMPLATE_NAME_LIST 异常[" + step + "]：" + e1.getMessage());
                                }
                                // Runs after success, failure or a caught exception alike,
                                // clearing the busy overlay that the add button showed.
                                hideLayoutBusy(activity);
                            }
                        }
                    }).start();
                    break;
                default:
                    break;
            }
        }

        /**
         * View changes must happen on the main thread, so the worker thread hides the overlay
         * through runOnUiThread.
         */
        private void hideLayoutBusy(final GoodsImportActivity activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.layoutBusy.setVisibility(View.GONE);
                }
            });
        }
    }
}
