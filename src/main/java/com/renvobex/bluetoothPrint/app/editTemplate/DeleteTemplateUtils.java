/*
 * Deletes a label template from the cloud store or from the connected printer, with a progress
 * dialog that cannot be cancelled while the work runs. Each method builds and shows the dialog on
 * the calling thread and runs the delete on a new thread. It then posts back through runOnUiThread
 * to dismiss the dialog and show a success or failure snackbar. The dialog stays up until one of
 * those posted runnables dismisses it, on the normal path or the exception path.
 */
package com.renvobex.bluetoothPrint.app.editTemplate;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ProgressBar;

import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.renvobex.bluetoothPrint.app.R;
import com.renvobex.bluetoothPrint.app.util.SnackBarUtils;
import com.renvobex.bluetoothPrint.app.util.UnifiedServerUtils;

public class DeleteTemplateUtils {
    /**
     * Must be called on the UI thread, since it creates and shows the dialog directly; nothing is
     * returned, and the outcome only reaches the user as a snackbar.
     */
    public static void deleteCloudTemplate(final Activity activity, final String username, final String password, final String templateDevice, final String templateCategory, final String templateName) {
        ProgressBar progressBar = new ProgressBar(activity);
        AlertDialog progressDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.DeleteTemplateUtils_deleting_from_cloud)
                .setView(progressBar)
                .setCancelable(false)
                .create();
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The server path is /device/category/name.zip, so device D1, category Food
                    // and name Box give /D1/Food/Box.zip; the parts are joined as given, with no
                    // escaping.
                    final String httpPath = "/" + templateDevice + "/" + templateCategory + "/" + templateName + ".zip";
                    final UnifiedServerUtils.ServerReturned ret = UnifiedServerUtils.HttpDeleteFile(username, password, httpPath);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Dismiss is guarded so that a throw here does not stop the result
                                // message below from being shown.
                                progressDialog.dismiss();
                            } catch (Throwable e1) {
                                e1.printStackTrace();
                            }
                            // A return code of 0 counts as success; any other code shows the
                            // failure text, then the server's message on a new line.
                            if (ret.code == 0) {
                                SnackBarUtils.showMessage(activity, R.string.DeleteTemplateUtils_delete_from_cloud_success);
                            } else {
                                SnackBarUtils.showMessage(activity, activity.getResources().getString(R.string.DeleteTemplateUtils_delete_from_cloud_failed) + "\r\n" + ret.message);
                            }
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                    // A call that throws ends as a failed delete: the dialog goes and the failure
                    // is shown.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            SnackBarUtils.showMessage(activity, R.string.DeleteTemplateUtils_delete_from_cloud_failed);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same flow as the cloud delete, but the target is a form stored on the printer and the
     * outcome is the boolean from deletePrinterForm.
     */
    public static void deletePrinterTemplate(final Activity activity, final String templateName) {
        ProgressBar progressBar = new ProgressBar(activity);
        AlertDialog progressDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.DeleteTemplateUtils_deleting_from_printer)
                .setView(progressBar)
                .setCancelable(false)
                .create();
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The name is trimmed with the same EPLUtils call the download dialog applies
                    // before storing a form, so the name sent here is in the same form as the one
                    // stored.
                    String trimmedTemplateName = EPLUtils.trimmedEPLFormName(templateName);
                    boolean result = PrinterManagerInstance.getPrinterManagerInstance().deletePrinterForm(trimmedTemplateName);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progressDialog.dismiss();
                            } catch (Throwable e1) {
                                e1.printStackTrace();
                            }
                            // A false result shows the same failure text as an exception does, so
                            // the user sees no difference between the two.
                            if (result) {
                                SnackBarUtils.showMessage(activity, R.string.DeleteTemplateUtils_delete_from_printer_success);
                            } else {
                                SnackBarUtils.showMessage(activity, R.string.DeleteTemplateUtils_delete_from_printer_failed);
                            }
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                    // A call that throws ends as a failed delete: the dialog goes and the failure
                    // is shown.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            SnackBarUtils.showMessage(activity, R.string.DeleteTemplateUtils_delete_from_printer_failed);
                        }
                    });
                }
            }
        }).start();
    }
}
