/*
 * Starts the storing of a template on the printer. When MyApplication has a Bluetooth device set,
 * it opens the download dialog with the trimmed template name; otherwise it asks whether to
 * connect and, on yes, opens ConnectBleActivity. Any exception thrown along the way is logged and
 * otherwise ignored.
 */
package com.renvobex.bluetoothPrint.app.editTemplate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.ConnectBleActivity;
import com.renvobex.bluetoothPrint.app.R;

public class DownloadTemplateUtils {

    public static void downloadTemplate(final Activity activity, final String templateName, final DSPageView pageView) {
        try {
            PrinterManagerInstance.getPrinterManagerInstance();
            if(MyApplication.getBtDevice() != null) {
                DownloadTemplateDialogUtils.showDownloadTemplateDialog(activity, EPLUtils.trimmedEPLFormName(templateName), pageView, activity.getResources().getString(R.string.downloadtemplatedialog_title_download_template), true);
            } else {
                // The negative button has no listener, so No only closes the prompt and nothing is
                // downloaded.
                new AlertDialog.Builder(activity).setTitle(R.string.dialog_current_not_connected_to_printer_whether_connect).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.startActivity(new Intent(activity, ConnectBleActivity.class));
                    }
                }).setNegativeButton(R.string.dialog_no, null).show();
            }
        } catch (Exception e) {

            Log.e( "DownloadTemplateUtils","downloadTemplate异常：" + e.getMessage());
        }

    }
}
