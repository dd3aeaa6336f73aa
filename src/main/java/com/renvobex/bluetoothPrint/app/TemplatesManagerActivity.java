/*
 * Lists, refreshes and deletes the label forms stored on the connected Bluetooth printer, shown in
 * tabs from a pager adapter. A refresh deletes this printer's locally saved forms. Then a chain of
 * handler messages runs on the UI thread, and each step starts one worker thread: one reads the
 * name list, one message per name reads that form's content, and a final message saves the forms
 * under the printer's MAC and rebuilds the shown list from storage. The workers share the name
 * list, the content map and the current index with the handler through activity fields. Each step
 * posts the next, so the steps of one read follow each other rather than overlap.
 */
package com.renvobex.bluetoothPrint.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.bthelper.BtHelper;
import com.renvobex.bluetoothPrint.app.bthelper.BtSRContent;
import com.renvobex.bluetoothPrint.app.editTemplate.DownloadTemplateDialogUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateItem;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateItemRecyclerViewAdapter;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateManager;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplatePath;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplatesPagerAdapter;
import com.renvobex.bluetoothPrint.app.helper.NotifyUpdaleTemplateList;
import com.renvobex.bluetoothPrint.app.util.SnackBarUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

/**
 * The list view hands in its list and adapter through setPrintObject. DeleteItem, Update and
 * GetResult do no work themselves; each only posts a handler message, so the printer exchange
 * starts from the UI thread's queue.
 */
public class TemplatesManagerActivity extends AppCompatActivity implements PrinterTemplatesFragment.ListViewCtrl, DownloadTemplateDialogUtils.DownloadResult, NotifyUpdaleTemplateList {
    private static final String TAG = "TMActivity";
    /**
     * Request code passed with the CreateTemplateActivity launch.
     */
    public static final int REQUEST_UPDATE_LIST = 0x0001;

    /**
     * Message codes for MyHandler; each names one step of the read, delete or exit flow switched
     * on in handleMessage.
     */
    protected static final int GUI_GET_PRINT_TEMPLATE_NAME_LIST = 0x8101;
    protected static final int GUI_GET_PRINT_TEMPLATE_CONTENT_LIST = 0x8102;
    protected static final int GUI_GET_PRINT_TEMPLATE_OVER = 0x8103;
    protected static final int GUI_DELETE_PRINT_TEMPLATE = 0x8104;
    protected static final int GUI_GO_BACK = 0x8105;
    protected static final int GUI_INIT_ACTIVITY = 0x8106;

    private Button buttonAdd;
    /**
     * Created during construction on the main thread, so its messages are handled on the UI
     * thread; worker threads post to it to move a read on to its next step.
     */
    public final MyHandler mHandler = new MyHandler(this);
    /**
     * Besides showing progress, its visibility is the busy flag that the refresh button checks
     * before starting a read.
     */
    private LinearLayout layoutBusy;
    private Button buttonRefresh;
    private Queue<Integer> printCmdQueue = new LinkedList<>();
    private TemplateItemRecyclerViewAdapter templateItemRecyclerViewAdapter;
    /**
     * Both this list and its adapter stay null until setPrintObject runs, and refreshTemplateItems
     * and the final save step use both.
     */
    private List<TemplateItem> templateItems;
    private ViewPager viewPager;
    private TabLayout tabs;

    //当前正在下载内容的模板序号
    private int nameContentIndex = 0;

    /**
     * Form names read from the printer, in sorted order, which is also the order their contents
     * are fetched; nameContentIndex points into this list.
     */
    public List<String> listInformation = new ArrayList<>();
    /**
     * Maps a form name to the JSON wrapper of its content; comparing its size with
     * listInformation's size tells when every form has been read.
     */
    public Map<String, String> printerFormContentMap = new HashMap<>();
    private View.OnClickListener buttonAddClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the editor for a new form under REQUEST_UPDATE_LIST.
            if (v == buttonAdd) {
                Intent intentCreateTemplate = new Intent(TemplatesManagerActivity.this, CreateTemplateActivity.class);
                startActivityForResult(intentCreateTemplate, REQUEST_UPDATE_LIST);

                //拉起编辑模板界面
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_templates_manager);
        layoutBusy = findViewById(R.id.layout_busy);

        buttonRefresh = findViewById(R.id.buttonRefresh);
        buttonRefresh.setOnClickListener(buttonClickListener);

        buttonAdd = findViewById(R.id.buttonAdd);
        buttonAdd.setOnClickListener(buttonAddClickListener);

        TemplatesPagerAdapter templatesPagerAdapter =
                new TemplatesPagerAdapter(this, getSupportFragmentManager());
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(templatesPagerAdapter);

        tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        // A read starts here only with a live connection: the busy layout shows at once and the
        // refresh runs 500 ms later through the handler. Without a connection the page opens with
        // no read.
        if (BtHelper.getInstance().IsConnect()) {
            layoutBusy.setVisibility(View.VISIBLE);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_INIT_ACTIVITY), 500);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back is routed through the handler so the activity finishes with RESULT_OK; super is not
        // called for this key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_GO_BACK), 1);
                return false;
        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Must be called before any refresh, since clearing, filling and notifying the list all go
     * through these two references.
     */
    public void setPrintObject(List<TemplateItem> templateItems, TemplateItemRecyclerViewAdapter templateItemRecyclerViewAdapter) {
        this.templateItems = templateItems;
        this.templateItemRecyclerViewAdapter = templateItemRecyclerViewAdapter;
    }

    /**
     * Resets local and in-memory state, then, if connected, queues the printer read that fills the
     * list again.
     */
    private void refreshTemplateItems() {
        //先删除本地保存的该打印机的所有模板
        for (TemplatePath templatePath : TemplateManager.getPrinterAllUserTemplatePathList(MyApplication.getBtDevice().getMac())) {
            // This printer's stored forms are deleted whether or not it is connected, so a refresh
            // while disconnected leaves an empty list.
            TemplateManager.deleteTemplateFromPath(templatePath);
        }
        templateItems.clear();
        if (BtHelper.getInstance().IsConnect()) {
            //清空所有缓存
            listInformation.clear();
            printerFormContentMap.clear();
            // -1 means no name has been chosen yet; a content read that finds it drops its data.
            nameContentIndex = -1;
            printCmdQueue.clear();

            // The name read runs when the handler takes this message, which is only after this
            // method has returned.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_GET_PRINT_TEMPLATE_NAME_LIST), 1);
            layoutBusy.setVisibility(View.VISIBLE);
        }

        //列表项在从设备获取模板成功后再添加
        templateItemRecyclerViewAdapter.notifyDataSetChanged();

        // Cleared again on the UI thread before the queued name-list message can run, so that
        // worker always starts from an empty list, an empty map and index -1.
        listInformation.clear();
        printerFormContentMap.clear();
        nameContentIndex = -1;
        printCmdQueue.clear();

    }

    @Override
    public void Update() {
        Log.e(TAG, "模板主界面即将更新所有模板");
        if (!BtHelper.getInstance().IsConnect()) {
            return;
        }
        layoutBusy.setVisibility(View.VISIBLE);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_INIT_ACTIVITY), 1);
    }

    @Override
    public void DeleteItem(String formName) {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_DELETE_PRINT_TEMPLATE, formName), 1);
    }

    @Override
    public void GetResult(boolean result) {
        if (!result) {
            return;
        }
        mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_INIT_ACTIVITY), 1);
    }

    /**
     * Holds the activity only weakly, so delayed messages still queued do not keep a finished
     * activity reachable.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<TemplatesManagerActivity> mActivity;

        public MyHandler(TemplatesManagerActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped.
            final TemplatesManagerActivity activity = mActivity.get();
            if (activity != null) {
                if (msg == null) {
                    return;
                }

                super.handleMessage(msg);

                switch (msg.what) {
                    // Every path that changes the printer's forms ends here, so the list always
                    // comes from a fresh read.
                    case GUI_INIT_ACTIVITY:
                    {
                        activity.refreshTemplateItems();
                    }
                    break;
                    case GUI_GO_BACK:
                    {
                        // The result carries an empty Intent with RESULT_OK.
                        activity.setResult(RESULT_OK, new Intent());
                        activity.finish();
                    }
                    break;
                    case GUI_DELETE_PRINT_TEMPLATE:
                    {
                        // The name is placed between quotes exactly as given, between CRLF pairs.
                        final String text_cmd_Delete = "\r\nFK\"" + msg.obj + "\"\r\n";

                        final ProgressBar progressBar = new ProgressBar(activity);
                        // Not cancelable, so the dialog stays up until the worker's UI callback
                        // dismisses it.
                        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.DeleteTemplateUtils_deleting_from_printer).setView(progressBar).setCancelable(false).create();
                        dialog.show();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    byte[] bytes_cmd_Delete = text_cmd_Delete.getBytes("GBK");
                                    // The delete counts as successful only when CP_Port_Write's
                                    // return equals GetBufferLength of the same bytes; nothing is
                                    // read back from the printer.
                                    final boolean result = BtHelper.getInstance().CP_Port_Write(bytes_cmd_Delete, true, 3000) == BtHelper.getInstance().GetBufferLength(bytes_cmd_Delete);

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The dismiss is guarded so that a failure there still
                                            // lets the message show and the refresh be posted.
                                            try {
                                                dialog.dismiss();
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                            if (result) {
                                                SnackBarUtils.showMessage(activity, R.string.DeleteTemplateUtils_delete_from_printer_success);
                                            } else {
                                                SnackBarUtils.showMessage(activity, R.string.DeleteTemplateUtils_delete_from_printer_failed);
                                            }
                                            // A re-read is posted whether or not the delete
                                            // succeeded, so the list shows what the printer now
                                            // holds.
                                            activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_INIT_ACTIVITY), 500);
                                        }
                                    });
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    break;
                    case GUI_GET_PRINT_TEMPLATE_NAME_LIST: {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // temp_step records how far the worker got, and the catch logs it
                                // to locate the step that threw.
                                int temp_step = 0;
                                try {
                                    //获取打印机内所有模板名称列表
                                    String text_cmd_Template_Name_List = "\r\nUF" + "\r\n";

                                    // Commands are encoded as GBK, and replies are decoded as GBK
                                    // too.
                                    byte[] bytes_cmd_Template_Name_List = text_cmd_Template_Name_List.getBytes("GBK");

                                    temp_step = 1;
                                    // Sends with a 3 s timeout; the return is the count to compare
                                    // with the buffer length.
                                    int sendResult = BtHelper.getInstance().CP_Port_Write(bytes_cmd_Template_Name_List, true, 3000);
                                    temp_step = 2;
                                    // A short or failed write skips the read and falls through to
                                    // hiding the busy layout.
                                    if (sendResult != BtHelper.getInstance().GetBufferLength(bytes_cmd_Template_Name_List)) {
                                        Log.e(TAG, "模板列表发送长度有问题，欲发送长度：" + BtHelper.getInstance().GetBufferLength(bytes_cmd_Template_Name_List) + " ,实际长度：" + sendResult);
                                    } else {
                                        temp_step = 3;
                                        BtSRContent recvContent = BtHelper.getInstance().CP_Port_ReadUntilByte(bytes_cmd_Template_Name_List, 5 * 1000);
                                        temp_step = 4;
                                        // A reply is used only when it is non-null, non-empty and
                                        // its array length equals bufLength.
                                        if (recvContent == null || recvContent.bufLength <= 0 || recvContent.bufferRecv == null || recvContent.bufferRecv.length != recvContent.bufLength) {
                                            Log.e(TAG, "模板列表读取内容有问题");
                                        } else {
                                            temp_step = 5;
                                            String FindName;
                                            // trim drops the CRLF around the reply, so splitting
                                            // on CRLF leaves the count line first and one name per
                                            // entry after it.
                                            FindName = new String(recvContent.bufferRecv, 0, recvContent.bufferRecv.length, "GBK");
                                            FindName = FindName.trim();
                                            Log.e(TAG, "UF   " + FindName);
                                            String[] DetailName = FindName.split("\r\n");
                                            // The names after the count line are sorted; the count
                                            // stays first, also when names are numbers.
                                            Arrays.sort(DetailName, 1, DetailName.length);
                                            temp_step = 6;
                                            // The first entry must parse as the count of the
                                            // entries after it. For example, "2",
                                            // "A", "B" has length 3, and 3 - 1 == 2. A first entry
                                            // that is not a number throws NumberFormatException,
                                            // which the catch below handles.
                                            if (DetailName != null && DetailName.length - 1 == Integer.parseInt(DetailName[0])) {
                                                temp_step = 7;
                                                for (int i = 1; i < DetailName.length; i++) {
                                                    activity.listInformation.add(DetailName[i]);
                                                }
                                            }
                                            temp_step = 9;
                                            Log.e(TAG, "总数 =    " + activity.listInformation.size());

                                            // With at least one name, the content chain starts
                                            // from index 0 with the first name.
                                            if (activity.listInformation.size() > 0) {
                                                activity.nameContentIndex = 0;
                                                temp_step = 10;
                                                String templateName = activity.listInformation.get(activity.nameContentIndex);
                                                temp_step = 11;
                                                Log.e(TAG, "准备获取模板内容的名称为：" + templateName);
                                                activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_GET_PRINT_TEMPLATE_CONTENT_LIST, templateName), 1);
                                                // Returning skips the hide below, so the busy layout
                                                // stays until the content chain ends.
                                                return;
                                            }
                                        }
                                    }

                                    // Reached when the send, the read or the count check failed,
                                    // or when the printer reported no names.
                                    temp_step = 14;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.layoutBusy.setVisibility(View.GONE);
                                        }
                                    });
                                } catch (Exception e) {
                                    // NumberFormatException from the count line and other failures
                                    // end up here, and the busy layout is hidden.
                                    Log.e(TAG, "GUI_GET_PRINT_TEMPLATE_NAME_LIST " + "异常[" + temp_step + "]：" + e.getMessage());
                                    //模板数量不足之类的异常也在这儿捕捉
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.layoutBusy.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                    break;
                    case GUI_GET_PRINT_TEMPLATE_CONTENT_LIST: {
                        // Asks the printer for one form's content by its quoted name.
                        final String text_cmd_Template_Content = "\r\nFI" + "\"" + msg.obj + "\"" + "\r\n";
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int temp_step = 0;
                                //仍有模板在下载时保持忙碌提示
                                boolean keepBusy = false;
                                try {
                                    byte[] bytes_cmd_Template_Content = text_cmd_Template_Content.getBytes("GBK");
                                    temp_step = 1;
                                    //下发命令
                                    int sendResult = BtHelper.getInstance().CP_Port_Write(bytes_cmd_Template_Content, true, 5 * 1000);

                                    temp_step = 2;
                                    if (sendResult != BtHelper.getInstance().GetBufferLength(bytes_cmd_Template_Content)) {
                                        Log.e(TAG, "模板内容发送长度有问题，欲发送长度：" + BtHelper.getInstance().GetBufferLength(bytes_cmd_Template_Content) + " ,实际长度：" + sendResult);
                                    } else {
                                        temp_step = 3;
                                        //等待读取结束码的时长放到最长
                                        BtSRContent recvContent = BtHelper.getInstance().CP_Port_ReadUntilByte(bytes_cmd_Template_Content, 30 * 1000);
                                        temp_step = 4;
                                        if (recvContent == null || recvContent.bufLength <= 0 || recvContent.bufferRecv == null || recvContent.bufferRecv.length != recvContent.bufLength) {
                                            String errorMsg = recvContent == null ? "返回对象为空" : recvContent.bufferRecv == null ? "对象的byte数组为空" : ("对象的长度为：" + recvContent.bufLength + " ,对象的数组长度为：" + recvContent.bufferRecv.length);
                                            Log.e(TAG, "模板内容读取返回有问题：" + errorMsg);
                                            // A bad reply ends the chain at the save step, so the
                                            // forms already read are still stored and listed.
                                            activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_GET_PRINT_TEMPLATE_OVER), 1);
                                        } else {
                                            temp_step = 5;
                                            String formContent = new String(recvContent.bufferRecv, 0, recvContent.bufferRecv.length, "GBK");
                                            formContent = formContent.trim();
                                            temp_step = 6;
                                            // Content that arrives while the index is -1 is
                                            // dropped, and since keepBusy stays false, the busy
                                            // layout is hidden.
                                            if (activity.nameContentIndex > -1) {
                                                temp_step = 7;
                                                String templateName = activity.listInformation.get(activity.nameContentIndex);
                                                // The trimmed text is re-encoded with the platform
                                                // default charset, not GBK, before Base64 without
                                                // line breaks.
                                                String content = Base64.encodeToString(formContent.getBytes(), Base64.NO_WRAP);
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("dataFormat", "EPL");
                                                jsonObject.put("dataEncryption", 0);
                                                jsonObject.put("dataBase64", content);
                                                formContent = jsonObject.toString();

                                                temp_step = 8;
                                                // If a name repeats, the content read first is the
                                                // one kept.
                                                if (!activity.printerFormContentMap.containsKey(templateName)) {
                                                    activity.printerFormContentMap.put(templateName, formContent);
                                                }
                                                temp_step = 9;

                                                // Example: with names "A" and "B", storing A gives
                                                // size 1 < 2, so the index moves to 1 and B is
                                                // requested; storing B gives 2 == 2, so the save
                                                // step is posted.
                                                if (activity.printerFormContentMap.size() < activity.listInformation.size()) {
                                                    activity.nameContentIndex++;
                                                    String nextTemplateName = activity.listInformation.get(activity.nameContentIndex);
                                                    activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_GET_PRINT_TEMPLATE_CONTENT_LIST, nextTemplateName), 1);
                                                } else {
                                                    //到此，所有模板已经下载完毕，可以进行存储了
                                                    activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_GET_PRINT_TEMPLATE_OVER), 1);
                                                }
                                                // The next posted step now owns the busy layout, so
                                                // this worker leaves it visible.
                                                keepBusy = true;
                                            }
                                        }
                                    }

                                    // Reached after a failed write, after a bad reply that posted
                                    // the save step, or after a dropped reply.
                                    if (!keepBusy) {
                                        temp_step = 13;
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.layoutBusy.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    // The logged temp_step shows which step threw; the chain stops
                                    // without posting the save step.
                                    Log.e(TAG, "GUI_GET_PRINT_TEMPLATE_CONTENT_LIST " + "异常[" + temp_step + "]：" + e.getMessage());
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.layoutBusy.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                     break;
                    case GUI_GET_PRINT_TEMPLATE_OVER: {
                        // When the link dropped during the read, there is no printer left to save the
                        // forms under, and the read just ends.
                        if (MyApplication.getBtDevice() == null) {
                            // The list was cleared by the refresh and stays empty.
                            activity.layoutBusy.setVisibility(View.GONE);
                            break;
                        }
                        // A name with no entry in the map, as after a failed read, is not saved.
                        for (String templateName : activity.listInformation) {
                            if (activity.printerFormContentMap.containsKey(templateName)) {
                                String template_Content = activity.printerFormContentMap.get(templateName);
                                // Gives the storage path for this form under this printer's MAC,
                                // where the wrapped content is written.
                                TemplatePath templatePath = TemplateManager.getPrinterAllUserDefaultTemplatePath(MyApplication.getBtDevice().getMac(), templateName);
                                TemplateManager.saveTemplateFormContentToPath(templatePath, template_Content);
                            }
                        }

                        // The shown list is built from what storage holds for this printer, not
                        // from the map.
                        List<TemplatePath> templatePathList = TemplateManager.getPrinterAllUserTemplatePathList(MyApplication.getBtDevice().getMac());
                        Collections.sort(templatePathList, new Comparator<TemplatePath>() {
                            @Override
                            public int compare(TemplatePath templatePath, TemplatePath t1) {
                                // String.compareTo orders by UTF-16 code units, so for example "Z"
                                // sorts before "a".
                                return  templatePath.m_templateName.compareTo(t1.m_templateName);
                            }
                        });

                        //在这里开始新添加的模板将显示在列表内容里
                        for (TemplatePath templatePath : templatePathList) {
                            TemplateItem templateItem = new TemplateItem();
                            templateItem.m_templatePath = templatePath;
                            // Appended to the list that refreshTemplateItems cleared, so each
                            // stored form appears once.
                            activity.templateItems.add(templateItem);
                        }
                        // Runs on the UI thread, so the adapter and the busy layout are changed
                        // directly here.
                        activity.templateItemRecyclerViewAdapter.notifyDataSetChanged();
                        activity.layoutBusy.setVisibility(View.GONE);
                    }
                    break;
                }
            }
        }
    }


    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While a read runs (busy shown) it is left to finish: a second one would share the
            // port, the name list and the index with it.
            if (v == buttonRefresh && layoutBusy.getVisibility() != View.VISIBLE) {
                // The refresh reads the device's MAC, so without a device it offers to connect
                // instead.
                if (MyApplication.getBtDevice() == null) {
                    new AlertDialog.Builder(TemplatesManagerActivity.this).setTitle(R.string.dialog_current_not_connected_to_printer_whether_connect).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the connection screen; a refresh has to be started again after
                            // connecting.
                            Intent intent_ConnectBleDevice = new Intent(TemplatesManagerActivity.this, ConnectBleActivity.class);
                            startActivity(intent_ConnectBleDevice);
                        }
                    }).setNegativeButton(R.string.dialog_no, null).show();
                    // Choosing either button ends here without a refresh.
                    return;
                }
                // Starts the same reset-and-read path that the handler's init message uses.
                refreshTemplateItems();
            }
        }
    };
}
