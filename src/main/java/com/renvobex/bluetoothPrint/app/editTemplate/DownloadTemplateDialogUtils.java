/*
 * Shows a dialog that stores a label design on the printer as an EPL form. The user confirms or
 * edits the form name, the design in the given DSPageView is turned into an encrypted store
 * command, and the bytes are written over Bluetooth in chunks. The click handler trims and checks
 * the name, disables both buttons and sends on a new thread. The outcome is kept in a one-element
 * array shared with the UI-thread runnables. Closing the dialog passes the last outcome to the
 * hosting activity through DownloadResult.
 */
package com.renvobex.bluetoothPrint.app.editTemplate;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.renvobex.bluetoothPrint.app.R;
import com.renvobex.bluetoothPrint.app.bthelper.BtHelper;
import com.renvobex.bluetoothPrint.app.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadTemplateDialogUtils {

    public static void showDownloadTemplateDialog(final Activity activity, final String templateName, final DSPageView pageView, String title, boolean autoDownload) {




        View fl = LayoutInflater.from(activity).inflate(R.layout.dialog_download_template, null);
        TextView textViewTitle = (TextView) fl.findViewById(R.id.textViewTitle);
        final TextView textViewInfo = (TextView) fl.findViewById(R.id.textViewInfo);
        final TextView editTextTemplateName = (TextView) fl.findViewById(R.id.editTextTemplateName);
        final Button buttonClose = (Button) fl.findViewById(R.id.buttonClose);
        final Button buttonDownloadTemplate = (Button) fl.findViewById(R.id.buttonDownloadTemplate);
        // A one-element array lets the anonymous listeners and the worker thread all write and
        // read the outcome; it stays false until a send completes in full.
        final boolean[] result = new boolean[1];

        // The activity must implement DownloadResult, or this cast throws ClassCastException
        // before the dialog is built.
        final DownloadResult resNotify = (DownloadResult) activity;


        textViewTitle.setText(title);
        editTextTemplateName.setText(templateName);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(fl).setCancelable(false).create();
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Reports only the outcome of the most recent download attempt, or false if none
                // was made.
                resNotify.GetResult(result[0]);
            }
        });

        buttonDownloadTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String trimmedTemplateName = EPLUtils.trimmedEPLFormName(editTextTemplateName.getText().toString());
                // A null or empty trimmed name shows an error in the info line and sends nothing;
                // the buttons stay enabled.
                if (trimmedTemplateName == null || trimmedTemplateName.isEmpty()) {
                    textViewInfo.setText(R.string.downloadtemplatedialog_invalid_template_name);
                    return;
                }
                editTextTemplateName.setText(trimmedTemplateName);
                textViewInfo.setText(R.string.downloadtemplatedialog_downloading);
                // Both buttons are disabled while sending, so the dialog cannot be closed and a
                // second send cannot start until the worker re-enables them.
                buttonClose.setEnabled(false);
                buttonDownloadTemplate.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reset at the start of each attempt so that a retry after an earlier
                        // success reports its own outcome.
                        result[0] = false;
                        try {
                            byte[] b = EPLUtils.generateEncryptedEPLFormStoreCmd(trimmedTemplateName, pageView);
                            Log.e("下载窗口","===============下发数据为"+b.length+"："+ByteUtils.bytesToStr(b));
                            List<byte[]> list = new ArrayList<>();
                            // Splits the command into chunks of at most 253 bytes; for example,
                            // 600 bytes give chunks of 253, 253 and 94.
                            for (int i = 0; i < b.length; i += 253) {
                                byte[] temp;
                                if (b.length - i >= 253) {
                                    temp = new byte[253];
                                } else {
                                    temp = new byte[b.length - i];
                                }
                                System.arraycopy(b, i, temp, 0, temp.length);
                                list.add(temp);
                            }
                            boolean isWrite = true;
                            for (int i =0;i<list.size();i++){
                                int writeRes = BtHelper.getInstance().CP_Port_Write(list.get(i), true, 3000);
                                int bLength = BtHelper.getInstance().GetBufferLength(list.get(i));
                                // A chunk counts as sent only when the write returns the chunk's
                                // buffer length; the first mismatch stops the loop and leaves the
                                // remaining chunks unsent.
                                if (writeRes != bLength){
                                    isWrite = false;
                                    break;
                                }
                            }

                            if (isWrite){
                                result[0] = true;
                            }else {
                                Log.e("下载窗口","模板下载发送长度不一致");
                            }




                        } catch (Exception e) {

                        }

                        // Runs after a finished send and after a caught exception alike, so the
                        // buttons come back and the info line shows success or failure.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textViewInfo.setText(result[0] ? R.string.downloadtemplatedialog_download_success : R.string.downloadtemplatedialog_download_failed);
                                buttonClose.setEnabled(true);
                                buttonDownloadTemplate.setEnabled(true);
                            }
                        });
                    }
                }).start();

            }
        });

        dialog.show();
    }

    public interface DownloadResult {
        void GetResult(boolean result);
    }



}
