/*
 * Shows a non-cancelable dialog for saving the edited page as a local template and reports the
 * outcome to the calling activity. The activity must implement SaveResult, since it is cast to
 * that type before the dialog is built. On OK the name is validated, the page view is serialized
 * to JSON, and the form content and the template data are written to the local default path; on
 * success the dialog closes and the activity receives the name and content, while a failure keeps
 * the dialog open with a message.
 */
package com.renvobex.bluetoothPrint.app.editTemplate;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.renvobex.bluetoothPrint.app.R;

public class SaveTemplateDialogUtils {
    public interface SaveResult {
        void GetResult(boolean success, String templateName, String templateContent);
    }
    public static void showSaveTemplateDialog(Activity activity, String templateName, DSPageView pageView, String title) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_save_template, null);
        TextView textViewTitle = (TextView) dialogView.findViewById(R.id.textViewTitle);
        final TextView textViewInfo = (TextView) dialogView.findViewById(R.id.textViewInfo);
        final EditText editTextTemplateName = (EditText) dialogView.findViewById(R.id.editTextTemplateName);
        Button buttonClose = (Button) dialogView.findViewById(R.id.buttonClose);
        Button buttonOk = (Button) dialogView.findViewById(R.id.buttonOk);
        // A one-element array so the anonymous click listeners can update the flag they report.
        final boolean [] result = new boolean[1];

        final SaveResult resNotify = (SaveResult)activity;

        textViewTitle.setText(title);
        if (templateName != null) {
            editTextTemplateName.setText(templateName);
        } else {
            editTextTemplateName.setText("");
        }
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setCancelable(false)
                .create();
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Reports result[0] with no name or content; a successful save has already
                // dismissed the dialog, so this path reports the initial false.
                resNotify.GetResult(result[0],null,null);
            }
        });
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String templateName = editTextTemplateName.getText().toString().trim();
                // ValidateTemplateName shows its own message dialog on failure; this line adds the
                // info text inside the save dialog as well.
                if (!TemplateCreateUtils.ValidateTemplateName(activity, templateName)) {
                    textViewInfo.setText(R.string.downloadtemplatedialog_invalid_template_name);
                    return;
                }
                String form = EPLUtils.serializePageViewToJsonString(pageView);
                // Existing data stored under this name is read and written back with the new form.
                TemplateData data = TemplateManager.readTemplateDataFromLocalDefaultPath(templateName);
                // The && means the data is saved only after the form content saved, and saved is
                // false if either write fails.
                boolean saved = TemplateManager.saveTemplateFormContentToLocalDefaultPath(templateName, form) &&
                        TemplateManager.saveTemplateDataToLocalDefaultPath(templateName, data);
                if (saved) {
                    result[0] = true;
                    dialog.dismiss();
                    resNotify.GetResult(result[0],templateName,form);
                } else {
                    result[0] = false;
                    textViewInfo.setText("保存失败，请重试");
                }

            }
        });
        dialog.show();

    }

}
