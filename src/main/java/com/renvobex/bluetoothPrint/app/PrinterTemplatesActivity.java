/*
 * Lists the label templates held on the connected Bluetooth printer and lets the user open,
 * delete, share or add them. A read runs as a chain of handler messages: the name list is fetched
 * first, then each template body one at a time, and the last step writes every body to local
 * storage under the printer's MAC and rebuilds the list from those files. Each printer exchange
 * runs on its own worker thread, and results come back to the main thread through the handler or
 * runOnUiThread. The shared name list, content map and index are reset only by
 * refreshTemplateItems, and the visibility of the busy view tells the buttons and result handler
 * whether a read is still running.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.bthelper.BtHelper;
import com.renvobex.bluetoothPrint.app.bthelper.BtSRContent;
import com.renvobex.bluetoothPrint.app.editTemplate.ShareTemplateUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateItem;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateItemRecyclerViewAdapter;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateManager;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplatePath;
import com.renvobex.bluetoothPrint.app.util.SnackBarUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

/**
 * Screen whose template list is rebuilt after every printer read; the visible busy layout is the
 * only guard against two reads sharing the port at once.
 */
public class PrinterTemplatesActivity extends AppCompatActivity {
    private static final String TAG = "PrinterTemplates...";
    private RecyclerView recyclerViewPrinterTemplates;
    /**
     * Backing list handed to the adapter by reference in onCreate, so it is changed in place and
     * followed by notifyDataSetChanged, never replaced.
     */
    private List<TemplateItem> templateItems = new ArrayList<>();
    private TemplateItemRecyclerViewAdapter templateItemRecyclerViewAdapter;
    private Button buttonRefresh;
    private Button buttonAdd;
    private Button buttonTest;

    /**
     * One handler per activity; every message below is posted here and handled on the main thread,
     * which keeps the read steps in order.
     */
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Message codes for MyHandler; the two list codes and OVER form the read chain, and INIT
     * starts it through refreshTemplateItems.
     */
    protected static final int GUI_GET_PRINT_TEMPLATE_NAME_LIST = 0x8101;
    protected static final int GUI_GET_PRINT_TEMPLATE_CONTENT_LIST = 0x8102;
    protected static final int GUI_GET_PRINT_TEMPLATE_OVER = 0x8103;
    protected static final int GUI_DELETE_PRINT_TEMPLATE = 0x8104;
    protected static final int GUI_GO_BACK = 0x8105;
    protected static final int GUI_INIT_ACTIVITY = 0x8106;

    /**
     * Holds the activity weakly, so a message that arrives after the activity has been collected
     * is dropped instead of keeping it alive.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<PrinterTemplatesActivity> mActivity;

        public MyHandler(PrinterTemplatesActivity _activity)
        {
            mActivity = new WeakReference<PrinterTemplatesActivity>(_activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A null activity means the screen is gone, and the whole message is skipped.
            PrinterTemplatesActivity activity = mActivity.get();
            if (activity != null) {
                if (msg == null) return;
                super.handleMessage(msg);
                switch (msg.what) {
                    case GUI_INIT_ACTIVITY: {
                        activity.refreshTemplateItems();
                    }
                    break;
                    case GUI_GO_BACK: {
                        activity.setResult(RESULT_OK, new Intent());
                        activity.finish();
                    }
                    break;
                    case GUI_DELETE_PRINT_TEMPLATE: {
                        // msg.obj is the template name, placed between double quotes in the
                        // command sent to the printer.
                        final String cmd_Delete = "\r\nFK\"" + msg.obj + "\"\r\n";
                        final ProgressBar progressBar = new ProgressBar(activity);
                        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.DeleteTemplateUtils_deleting_from_printer).setView(progressBar).setCancelable(false).create();
                        dialog.show();
                        // The port write blocks for up to 3000 ms, so it runs off the main thread
                        // while a non-cancelable progress dialog is shown.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    byte [] _buffer = cmd_Delete.getBytes("GBK");
                                    // Success means only that the full buffer length was written;
                                    // no reply from the printer is read or checked.
                                    final boolean result = (BtHelper.getInstance().CP_Port_Write(_buffer, true, 3000) == BtHelper.getInstance().GetBufferLength(_buffer));
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                dialog.dismiss();
                                            } catch (Throwable ee) {
                                                ee.printStackTrace();
                                            }
                                            if (result) {
                                                SnackBarUtils.showMessage(activity, R.string.DeleteTemplateUtils_delete_from_printer_success);
                                            } else {
                                                SnackBarUtils.showMessage(activity, R.string.DeleteTemplateUtils_delete_from_printer_failed);
                                            }
                                            // Whether or not the write succeeded, a full reload is
                                            // scheduled 500 ms later, so the list again shows what
                                            // the printer reports.
                                            activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_INIT_ACTIVITY), 500);
                                        }
                                    });
                                } catch (Throwable ee) {
                                    ee.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    break;
                    case GUI_GET_PRINT_TEMPLATE_NAME_LIST: {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int step = 0;
                                // set once the first content request is queued; otherwise the busy view is hidden here
                                boolean contentRequested = false;
                                try {
                                    // Writes the name-list request and, if every byte went out,
                                    // waits up to 5000 ms for the reply.
                                    byte[] _buffer = ("\r\nUF\r\n").getBytes("GBK");
                                    step = 1;
                                    int writeLength = BtHelper.getInstance().CP_Port_Write(_buffer, true, 3000);
                                    step = 2;
                                    if (writeLength == BtHelper.getInstance().GetBufferLength(_buffer)) {
                                        step = 3;
                                        BtSRContent btSRContent = BtHelper.getInstance().CP_Port_ReadUntilByte(_buffer, 5000);
                                        step = 4;
                                        // A reply is used only when it is non-null, non-empty and
                                        // its array length matches bufLength; otherwise the
                                        // failure is logged and the busy view is hidden below.
                                        if (btSRContent != null && btSRContent.bufLength > 0 && btSRContent.bufferRecv != null && (btSRContent.bufferRecv.length == btSRContent.bufLength)) {
                                            step = 5;
                                            String readContent = new String(btSRContent.bufferRecv, 0, btSRContent.bufferRecv.length, "GBK").trim();
                                            Log.e(TAG, "UF       " + readContent);
                                            // After trim the reply is split on CRLF; the first
                                            // line is read as the count of names that follow.
                                            String[] splitStr = (readContent).split("\r\n");
                                            step = 6;
                                            if (splitStr != null) {
                                                // Example: the reply "2\r\nA\r\nB" splits into 3
                                                // parts, 3 - 1 == 2, so A and B are added in order.
                                                // With a count that does not match, nothing is
                                                // added; a count that is not a number throws
                                                // NumberFormatException, and the catch hides the
                                                // busy view.
                                                if (splitStr.length - 1 == Integer.parseInt(splitStr[0])) {
                                                    for (int indexSrc = 1; indexSrc < splitStr.length; indexSrc++) {
                                                        step = 7;
                                                        activity.listInformation.add(splitStr[indexSrc]);
                                                    }
                                                }
                                            }

                                            step = 9;
                                            // Starts the content chain at index 0 with the first
                                            // name; with no names, contentRequested stays false
                                            // and the read ends here.
                                            if (activity.listInformation.size() > 0) {
                                                activity.nameContentIndex = 0;
                                                step = 10;
                                                String name = activity.listInformation.get(activity.nameContentIndex);
                                                step = 11;
                                                Log.e(TAG, "准备获取模板内容的名称为：" + name);
                                                activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_GET_PRINT_TEMPLATE_CONTENT_LIST, name), 1);
                                                contentRequested = true;
                                            }
                                        } else {
                                            Log.e(TAG, "模板列表读取内容有问题");
                                        }
                                    } else {
                                        Log.e(TAG, "模板列表发送长度有问题，欲发送长度：" + BtHelper.getInstance().GetBufferLength(_buffer) + " ,实际长度：" + writeLength);
                                    }
                                    // Once a content request is queued the busy view stays
                                    // visible, and the chain that follows is left to hide it.
                                    if (!contentRequested) {
                                        step = 14;
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.layoutBusy.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                } catch (Exception ee) {
                                    Log.e(TAG, "GUI_GET_PRINT_TEMPLATE_NAME_LIST" + " 异常[" + step + "]：" + ee.getMessage());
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
                        // One request per name, quoted like the delete command; the write may take
                        // up to 5000 ms and the reply up to 18000 ms.
                        final String _cmd_Get_Content = "\r\nFI\"" + msg.obj + "\"\r\n";
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int step = 0;
                                // set once the content is stored; otherwise the busy view is hidden here
                                boolean contentSaved = false;
                                try {
                                    byte[] _buffer = (_cmd_Get_Content).getBytes("GBK");
                                    step = 1;
                                    int writeLength = BtHelper.getInstance().CP_Port_Write(_buffer, true, 5000);
                                    step = 2;
                                    if (writeLength == BtHelper.getInstance().GetBufferLength(_buffer)) {
                                        step = 3;
                                        BtSRContent btSRContent = BtHelper.getInstance().CP_Port_ReadUntilByte(_buffer, 18000);
                                        step = 4;
                                        if (btSRContent != null && btSRContent.bufLength > 0 && btSRContent.bufferRecv != null && (btSRContent.bufferRecv.length == btSRContent.bufLength)) {
                                            step = 5;
                                            String readContent = new String(btSRContent.bufferRecv, 0, btSRContent.bufferRecv.length, "GBK").trim();
                                            step = 6;
                                            // An index of -1 means refreshTemplateItems has reset
                                            // the state and no name list is loaded; the reply is
                                            // then dropped and the busy view hidden.
                                            if (activity.nameContentIndex > -1) {
                                                step = 7;
                                                String name = activity.listInformation.get(activity.nameContentIndex);
                                                // The body is decoded from GBK and then re-encoded
                                                // with the platform default charset (UTF-8 on
                                                // Android) before Base64 with NO_WRAP, so the stored
                                                // JSON is a single line.
                                                String finalValue = Base64.encodeToString(readContent.getBytes(), Base64.NO_WRAP);
                                                // Stored form:
                                                // {"dataFormat":"EPL","dataEncryption":0,"dataBase64":...},
                                                // the string later written to disk in the OVER step.
                                                JSONObject j = new JSONObject();
                                                j.put("dataFormat", "EPL");
                                                j.put("dataEncryption", 0);
                                                j.put("dataBase64", finalValue);
                                                String jsonData = j.toString();
                                                step = 8;
                                                // If a name is already in the map, its first body is
                                                // kept and the map does not grow.
                                                if (!activity.printerFormContentMap.containsKey(name)) {
                                                    activity.printerFormContentMap.put(name, jsonData);
                                                }
                                                step = 9;
                                                // Example: with names [A, B], index 0 stores A and
                                                // the map size 1 < 2, so the index moves to 1 and B
                                                // is requested; once B is stored the size is 2 and
                                                // OVER is posted. With a duplicate name the size
                                                // never reaches the list size, the index runs past
                                                // the end, and the get throws into the catch, which
                                                // hides the busy view.
                                                if (activity.printerFormContentMap.size() < activity.listInformation.size()) {
                                                    activity.nameContentIndex += 1;
                                                    activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_GET_PRINT_TEMPLATE_CONTENT_LIST, activity.listInformation.get(activity.nameContentIndex)), 1);
                                                } else {
                                                    activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_GET_PRINT_TEMPLATE_OVER), 1);
                                                }
                                                contentSaved = true;
                                            }
                                        } else {
                                            // The log separates a null result, a null array and a
                                            // length mismatch. OVER is still posted, so any bodies
                                            // read so far are saved.
                                            Log.e(TAG, "模板内容读取返回有问题：" + (btSRContent == null ? "返回对象为空" : ((btSRContent.bufferRecv == null) ? ("对象的byte数组为空") : ("对象的长度为：" + btSRContent.bufLength + " ,对象的数组长度为：" + btSRContent.bufferRecv.length))));
                                            activity.mHandler.sendMessageDelayed(activity.mHandler.obtainMessage(GUI_GET_PRINT_TEMPLATE_OVER), 1);
                                        }
                                    } else {
                                        Log.e(TAG, "模板内容发送长度有问题，欲发送长度：" + BtHelper.getInstance().GetBufferLength(_buffer) + " ,实际长度：" + writeLength);
                                    }
                                    // A write-length failure posts no OVER, so nothing read in
                                    // this pass is saved to disk; only the busy view is hidden.
                                    if (!contentSaved) {
                                        step = 13;
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.layoutBusy.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                } catch (Exception ee) {
                                    Log.e(TAG, "GUI_GET_PRINT_TEMPLATE_CONTENT_LIST" + " 异常[" + step + "]：" + ee.getMessage());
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
                            activity.layoutBusy.setVisibility(View.GONE);
                            break;
                        }
                        // Writes each fetched template under this printer's MAC, then rebuilds the
                        // list from the files on disk rather than from the map. templateItems is
                        // cleared first, as the Test button posts OVER again after a refresh.
                        activity.templateItems.clear();
                        for (String name : activity.listInformation) {
                            if (activity.printerFormContentMap.containsKey(name)) {
                                String jsonData = activity.printerFormContentMap.get(name);
                                TemplatePath templatePath = TemplateManager.getPrinterAllUserDefaultTemplatePath(MyApplication.getBtDevice().getMac(), name);
                                TemplateManager.saveTemplateFormContentToPath(templatePath, jsonData);
                            }
                        }
                        // Lists every template file now stored for this MAC; an item is built from
                        // each path, so files left from earlier reads appear too.
                        List<TemplatePath> templatePathList = TemplateManager.getPrinterAllUserTemplatePathList(MyApplication.getBtDevice().getMac());
                        for (TemplatePath templatePath : templatePathList) {
                            TemplateItem templateItem = new TemplateItem();
                            templateItem.m_templatePath = templatePath;
                            activity.templateItems.add(templateItem);
                        }
                        // The adapter shares templateItems, so one full notify shows the rebuilt
                        // list.
                        activity.templateItemRecyclerViewAdapter.notifyDataSetChanged();

                        activity.layoutBusy.setVisibility(View.GONE);
                    }
                    break;
                }
            }
        }
    }

    private Queue<Integer> printCmdQueue = new LinkedList<>();
    private Queue<Byte> _revTmp = new LinkedList<>();
    /**
     * Index into listInformation of the name whose body is being fetched; -1 means no read is in
     * progress.
     */
    private int nameContentIndex = 0;
    /**
     * Template names in the order the printer reported them. Worker threads add to it, while the
     * main thread clears and reads it.
     */
    public List<String> listInformation = new ArrayList<>();
    /**
     * Template name to its JSON form, filled as each body arrives; its size compared with
     * listInformation decides when the chain ends.
     */
    public Map<String, String> printerFormContentMap = new HashMap<>();

    private TemplateItemRecyclerViewAdapter.OnClickListener templateItemClickListener = new TemplateItemRecyclerViewAdapter.OnClickListener() {
        @Override
        public void onTemplateItemClicked(int position) {
            // Copies the printer template into the local default directory first, then opens the
            // editor with the name and stored content; the editor's result is handled in
            // onActivityResult under REQUEST_UPDATE_LIST.
            TemplateItem templateItem = templateItems.get(position);

            /* 复制打印机中的模板到 本机数据管理目录 */
            TemplateManager.copyTemplateFromPathToLocalDefaultPath(templateItem.m_templatePath);
            String templateName = templateItem.m_templatePath.m_templateName;
            String templateFormContent = TemplateManager.readTemplateFormContentFromPath(templateItem.m_templatePath);

            Intent intent = new Intent(PrinterTemplatesActivity.this, EditTemplateActivity.class);
            intent.putExtra("Extra_TemplateName", templateName);
            intent.putExtra("Extra_TemplateFormContent", templateFormContent);
            startActivityForResult(intent, REQUEST_UPDATE_LIST);
        }

        @Override
        public void onDeleteButtonClick(int position) {
            // The local file is deleted as soon as the user confirms; the printer copy is then
            // removed through the handler, and the reload that follows rebuilds the list.
            TemplatePath templatePath = templateItems.get(position).m_templatePath;
            new AlertDialog.Builder(PrinterTemplatesActivity.this)
                    .setTitle(R.string.dialog_are_you_sure_you_want_to_delete_the_template)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            /* 删除本机中模板数据 */
                            TemplateManager.deleteTemplateFromPath(templatePath);

                            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_DELETE_PRINT_TEMPLATE, templatePath.m_templateName), 1);
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .show();
        }

        @Override
        public void onPrintButtonClick(int position) {

        }

        @Override
        public void onShareButtonClick(int position) {
            // Sharing works on the stored file path of the tapped item, not on the printer copy.
            TemplatePath view_templatePath = templateItems.get(position).m_templatePath;
            ShareTemplateUtils.shareTemplate(PrinterTemplatesActivity.this, view_templatePath);
        }

        @Override
        public void onDownloadButtonClick(int position) {

        }

        @Override
        public void onManageTemplateDataClick(int position) {
        }
    };

    /**
     * Its visibility serves as the read-in-progress flag checked by the Refresh button and
     * onActivityResult.
     */
    private LinearLayout layoutBusy;

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While a read runs (busy shown) it is left to finish: a second one would share the
            // port, the name list and the index with it.
            if (v == buttonRefresh && layoutBusy.getVisibility() != View.VISIBLE) {
                refreshTemplateItems();
            }
        }
    };
    private View.OnClickListener buttonAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == buttonAdd) {
                // The result of the create screen comes back under the same REQUEST_UPDATE_LIST
                // code as the editor.
                Intent intent = new Intent(PrinterTemplatesActivity.this, CreateTemplateActivity.class);
                startActivityForResult(intent, REQUEST_UPDATE_LIST);
            }
        }
    };
    /**
     * Reads one template named "2" from the printer and stores its body under the name at
     * nameContentIndex, then posts OVER to save and list it. It goes straight to the port, without
     * the busy-view check made by Refresh.
     */
    private View.OnClickListener buttonTestClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == buttonTest) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int step = 0;
                        // set once the content is stored; otherwise the busy view is hidden here
                        boolean contentSaved = false;
                        try {

                            String cmd_Fi_1 = "\r\nFI\"2\"\r\n";
                            byte[] _buffer = (cmd_Fi_1).getBytes("GBK");
                            step = 1;
                            int writeLength = BtHelper.getInstance().CP_Port_Write(_buffer, true, 3000);
                            step = 2;
                            if (writeLength == BtHelper.getInstance().GetBufferLength(_buffer)) {
                                step = 3;
                                BtSRContent btSRContent = BtHelper.getInstance().CP_Port_ReadUntilByte(_buffer, 18000);
                                step = 4;
                                if (btSRContent != null && btSRContent.bufLength > 0 && btSRContent.bufferRecv != null && (btSRContent.bufferRecv.length == btSRContent.bufLength)) {
                                    step = 5;
                                    String readContent = new String(btSRContent.bufferRecv, 0, btSRContent.bufferRecv.length, "GBK").trim();
                                    step = 6;
                                    // Right after a refresh the index is -1, so nothing is stored
                                    // and the busy view is hidden; after a finished read it points
                                    // to the last name, which the first body stored under it
                                    // keeps.
                                    if (nameContentIndex > -1) {
                                        step = 7;
                                        String name = listInformation.get(nameContentIndex);
                                        String finalValue = Base64.encodeToString(readContent.getBytes(), Base64.NO_WRAP);

                                        JSONObject j = new JSONObject();
                                        j.put("dataFormat", "EPL");
                                        j.put("dataEncryption", 0);
                                        j.put("dataBase64", finalValue);
                                        String _jsonData = j.toString();

                                        step = 8;
                                        if (!printerFormContentMap.containsKey(name)) {
                                            printerFormContentMap.put(name, _jsonData);
                                        }
                                        step = 9;

                                        // OVER posts only after a body has been handled; an
                                        // exception in this thread is only logged, and the busy
                                        // view is left as it was.
                                        mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_GET_PRINT_TEMPLATE_OVER), 1);
                                        contentSaved = true;
                                    }
                                } else {
                                    Log.e(TAG, "模板内容读取返回有问题：" + (btSRContent == null ? "返回对象为空" : ((btSRContent.bufferRecv == null) ? ("对象的byte数组为空") : ("对象的长度为：" + btSRContent.bufLength + " ,对象的数组长度为：" + btSRContent.bufferRecv.length))));
                                    mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_GET_PRINT_TEMPLATE_OVER), 1);
                                }
                            } else {
                                Log.e(TAG, "模板内容发送长度有问题，欲发送长度：" + BtHelper.getInstance().GetBufferLength(_buffer) + " ,实际长度：" + writeLength);
                            }
                            if (!contentSaved) {
                                step = 13;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        layoutBusy.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } catch (Exception ee) {
                            Log.e(TAG, "GUI_GET_PRINT_TEMPLATE_CONTENT_LIST" + " 异常[" + step + "]：" + ee.getMessage());
                        }
                    }
                }).start();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_printer_templates);

        layoutBusy = findViewById(R.id.layout_busy);

        recyclerViewPrinterTemplates = findViewById(R.id.recyclerViewPrinterTemplates);
        recyclerViewPrinterTemplates.setLayoutManager(new LinearLayoutManager(this));
        templateItemRecyclerViewAdapter = new TemplateItemRecyclerViewAdapter(templateItems, templateItemClickListener);
        // The download button is hidden for every row in this list.
        templateItemRecyclerViewAdapter.mDownloadTemplateButtonVisibility = View.GONE;
        recyclerViewPrinterTemplates.setAdapter(templateItemRecyclerViewAdapter);

        buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
        buttonRefresh.setOnClickListener(buttonClickListener);

        buttonAdd = (Button) findViewById(R.id.buttonAdd);
        buttonAdd.setOnClickListener(buttonAddClickListener);

        buttonTest = (Button)findViewById(R.id.buttonTest);
        buttonTest.setOnClickListener(buttonTestClickListener);

        // The first read starts only when already connected, and the busy view is shown before the
        // 500 ms delay, so Refresh is ignored until it finishes.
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through the handler, which sets RESULT_OK and finishes; returning false
        // does not stop that.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_GO_BACK), 1);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * Shared request code for the editor and the create screen, so either return can reload the
     * list.
     */
    public static final int REQUEST_UPDATE_LIST = 1;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_CANCELED return from the editor or creator triggers a reload, and only
        // when no read is running. Any other result code, including RESULT_OK, is ignored.
        if (resultCode != RESULT_CANCELED || layoutBusy.getVisibility() == View.VISIBLE) {
            return;
        }

        switch (requestCode) {
            case REQUEST_UPDATE_LIST: {
                refreshTemplateItems();
            }
            break;
        }
    }

    /**
     * Deletes every local template file for this printer, so a new read starts empty and the list
     * shows only what the printer returns. When not connected, the files and list are still
     * cleared but no read starts.
     */
    private void refreshTemplateItems() {
        // Without a device there is no printer to read from.
        if (MyApplication.getBtDevice() == null) {
            layoutBusy.setVisibility(View.GONE);
            return;
        }
        // Reads the MAC again after the null check; the whole method runs on the main thread.
        List<TemplatePath> templatePathList = TemplateManager.getPrinterAllUserTemplatePathList(MyApplication.getBtDevice().getMac());
        for (TemplatePath templatePath : templatePathList) {
            TemplateManager.deleteTemplateFromPath(templatePath);
        }
        templateItems.clear();
        if (BtHelper.getInstance().IsConnect()) {
            listInformation.clear();
            printerFormContentMap.clear();
            nameContentIndex = -1;
            printCmdQueue.clear();

            // The message is handled by the main looper only after this method returns, so the
            // resets below are already in effect when the read starts.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(GUI_GET_PRINT_TEMPLATE_NAME_LIST), 1);

            layoutBusy.setVisibility(View.VISIBLE);
        }
        templateItemRecyclerViewAdapter.notifyDataSetChanged();

        // This second reset runs before the queued read, which therefore always begins with an
        // empty list and map and an index of -1.
        listInformation.clear();
        printerFormContentMap.clear();
        nameContentIndex = -1;
        printCmdQueue.clear();
    }
}
