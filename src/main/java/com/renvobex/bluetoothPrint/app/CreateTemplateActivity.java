/*
 * Collects a template name and a page width and height, checks them, and opens
 * EditTemplateActivity with an empty page serialized to JSON. onResume refills the fields each
 * time with a generated name and the size last stored in AppSettings. A valid click saves the
 * rounded size back there. It then builds a DSPageView holding an EPLPageData at the configured
 * dpi, serializes it with EPLUtils and passes the name and JSON as extras.
 */
package com.renvobex.bluetoothPrint.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.epllabel.EPLPageData;
import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateCreateUtils;

public class CreateTemplateActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText editTextTemplateName;
    private EditText editTextTemplateWidth;
    private EditText editTextTemplateHeight;
    private Button buttonCreateTemplate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_template);
        // No other result is set anywhere in this class, so a caller always sees RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        this.editTextTemplateName = findViewById(R.id.editTextTemplateName);
        this.editTextTemplateWidth = findViewById(R.id.editTextTemplateWidth);
        this.editTextTemplateHeight = findViewById(R.id.editTextTemplateHeight);
        this.buttonCreateTemplate = findViewById(R.id.buttonCreateTemplate);
        this.buttonCreateTemplate.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the editor shows a fresh generated name and the
        // size saved by the last successful create, replacing whatever was typed.
        this.editTextTemplateName.setText(TemplateCreateUtils.GenerateValidTemplateName(getResources().getString(R.string.createtemplatefragment_default_template_name_prefix)));
        this.editTextTemplateWidth.setText("" + AppSettings.getCreateTemplateWidth());
        this.editTextTemplateHeight.setText("" + AppSettings.getCreateTemplateHeight());
    }

    @Override
    public void onClick(View v) {
        if (v == this.buttonCreateTemplate) {
            String templateName = this.editTextTemplateName.getText().toString().trim();
            if (!TemplateCreateUtils.ValidateTemplateName(CreateTemplateActivity.this, templateName)) {
                return;
            }

            double templateWidth;
            double templateHeight;
            // Any parse failure, such as an empty field or non-numeric text, sets both sizes to 0,
            // so the range check below rejects them together.
            try {
                templateWidth = Double.parseDouble(this.editTextTemplateWidth.getText().toString());
                templateHeight = Double.parseDouble(this.editTextTemplateHeight.getText().toString());
            } catch (Throwable ex) {
                templateWidth = 0;
                templateHeight = 0;
                ex.printStackTrace();
            }
            // Accepts 1 to 1000 inclusive in each dimension; for example, 0.5 or 1000.1 makes the
            // click return with no message.
            if (templateWidth < 1 || templateHeight < 1 || templateWidth > 1000 || templateHeight > 1000) {
                // ignore
                return;
            }
            // Only the stored defaults are rounded (12.5 is stored as 13); the page itself keeps
            // the unrounded values.
            AppSettings.setCreateTemplateWidth((int) Math.round(templateWidth));
            AppSettings.setCreateTemplateHeight((int) Math.round(templateHeight));

            // The view is built only to carry page data, dpi and size into
            // serializePageViewToJsonString.
            DSPageView pageView = new DSPageView(CreateTemplateActivity.this);
            pageView.m_pageData = new EPLPageData();
            pageView.m_dpi = AppConfigs.m_dpi;
            pageView.m_mmw = templateWidth;
            pageView.m_mmh = templateHeight;
            String pageViewTemplateFormContent = EPLUtils.serializePageViewToJsonString(pageView);

            Intent intent = new Intent(CreateTemplateActivity.this, EditTemplateActivity.class);
            intent.putExtra(EditTemplateActivity.Extra_TemplateName, templateName);
            intent.putExtra(EditTemplateActivity.Extra_TemplateFormContent, pageViewTemplateFormContent);
            // Started without expecting a result, so this screen stays underneath the editor and
            // is refilled by onResume on return.
            CreateTemplateActivity.this.startActivity(intent);
        }
    }
}
