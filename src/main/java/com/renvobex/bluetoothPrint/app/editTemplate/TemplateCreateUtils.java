/*
 * Helpers for choosing and checking template names: one generates the first unused numbered name,
 * the other enforces length and character rules and shows a message dialog when a name fails.
 */
package com.renvobex.bluetoothPrint.app.editTemplate;

import android.app.Activity;

import com.renvobex.bluetoothPrint.app.R;
import com.renvobex.bluetoothPrint.app.util.DialogUtils;

public class TemplateCreateUtils {
    /**
     * Tries prefix1, prefix2 and so on until no local template exists at that path; for example
     * "Label" gives "Label2" when only Label1 exists. The bare prefix is returned only if every
     * number is taken.
     */
    public static String GenerateValidTemplateName(String prefix) {
        int i = 0;
        String templateName = prefix;
        while (++i < Integer.MAX_VALUE) {
            String name = prefix + i;
            TemplatePath templatePath = TemplateManager.getLocalDefaultTemplatePath(name);
            if (TemplateManager.isTemplatePathExist(templatePath) == false) {
                templateName = name;
                break;
            }
        }
        return templateName;
    }
    public static boolean ValidateTemplateName(Activity activity, String name) {
        // Accepts 1 to 100 characters; null fails here too.
        if (name == null || name.length() < 1 || name.length() > 100) {
            DialogUtils.ShowDialogMessage(activity,"", activity.getResources().getString(R.string.createtemplatefragment_template_name_length_exceeded_limit) + " 1-100");
            return false;
        }
        // Each of these characters rejects the name, checked one at a time.
        String constraintChars = "\\/:*?\"<>|";
        for (int k=0; k<constraintChars.length(); ++k) {
            String invalidChar = "" + constraintChars.charAt(k);
            if (name.contains(invalidChar)) {
                DialogUtils.ShowDialogMessage(activity,"", activity.getResources().getString(R.string.createtemplatefragment_template_name_can_not_contain_any_of_the_following_characters) + "\r\n\\ / : * ? \" < > |");
                return false;
            }
        }
        return true;
    }
}
