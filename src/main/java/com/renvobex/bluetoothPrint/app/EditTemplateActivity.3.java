package com.renvobex.bluetoothPrint.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import com.bratatix.editprint.common.dslabel.DSItemBitmap;
import com.bratatix.editprint.common.dslabel.DSItemView;
import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.dslabel.DSUtils;
import com.bratatix.editprint.common.epllabel.EPLStringData;
import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.editTemplate.DownloadTemplateDialogUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.DownloadTemplateUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.SaveTemplateDialogUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateCreateUtils;
import com.renvobex.bluetoothPrint.app.util.ImageUtils;
import com.renvobex.bluetoothPrint.app.util.ScanUtils;
import com.renvobex.bluetoothPrint.app.util.SnackBarUtils;
import java.util.List;

public class EditTemplateActivity extends AppCompatActivity implements View.OnClickListener,
        DSPageView.DSPageViewSelectionChangedListener,
        SaveTemplateDialogUtils.SaveResult, DownloadTemplateDialogUtils.DownloadResult {

    private String mInitialTemplateName;
    private String mInitialTemplateFormContent;
    private DSUtils.DSUndoRedoManager mUndoRedoManager = new DSUtils.DSUndoRedoManager();
    private LinearLayout llAlign,llDistribute,llPropertiesBar,llProperties;
    private LinearLayout llReturn,llTextInput;
    private HorizontalScrollView svEditBar, svFontControl, svLineControl;
    private EditText etText;
    private DSPageView mPageView;

    @Override
    public void selectionChanged(DSPageView DSPageView) {
        // Selection size drives the toolbars: none hides them, one or two show alignment, three or
        // more also show distribution.
        List<DSItemView> itemViews = DSUtils.getPageViewSelectedChildItemViews(DSPageView);
        if (itemViews.size() == 0) {
            // INVISIBLE keeps the bars' space in the layout, so the page does not shift when the
            // selection clears.
            llPropertiesBar.setVisibility(View.INVISIBLE);
            svEditBar.setVisibility(View.INVISIBLE);
            llAlign.setVisibility(View.INVISIBLE);
            llDistribute.setVisibility(View.INVISIBLE);
        } else if (itemViews.size() == 1) {
            llPropertiesBar.setVisibility(View.VISIBLE);
            svEditBar.setVisibility(View.VISIBLE);
            llAlign.setVisibility(View.VISIBLE);
            llDistribute.setVisibility(View.GONE);
        } else if (itemViews.size() == 2) {
            llPropertiesBar.setVisibility(View.VISIBLE);
            svEditBar.setVisibility(View.VISIBLE);
            llAlign.setVisibility(View.VISIBLE);
            llDistribute.setVisibility(View.GONE);
        } else {
            llPropertiesBar.setVisibility(View.VISIBLE);
            svEditBar.setVisibility(View.VISIBLE);
            llAlign.setVisibility(View.VISIBLE);
            llDistribute.setVisibility(View.VISIBLE);
        }
        if (itemViews.size() == 0) {
            llProperties.setVisibility(View.GONE);
            svFontControl.setVisibility(View.GONE);
            llTextInput.setVisibility(View.GONE);
            svLineControl.setVisibility(View.GONE);
        } else if (itemViews.size() == 1) {
            llProperties.setVisibility(View.VISIBLE);
            svFontControl.setVisibility(View.GONE);
            llTextInput.setVisibility(View.GONE);
            svLineControl.setVisibility(View.GONE);
            DSItemView itemView = itemViews.get(0);
            // Each item type code decides which extra panels appear; codes not listed show only
            // the properties panel.
            switch (itemView.getItemType()){
                case 1:
                    svFontControl.setVisibility(View.VISIBLE);
                    llTextInput.setVisibility(View.VISIBLE);
                    break;
                case 2:
                case 3:
                    llTextInput.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    svLineControl.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    svFontControl.setVisibility(View.VISIBLE);
                    llTextInput.setVisibility(View.VISIBLE);
                    break;
                case 9:
                case 10:
                    llTextInput.setVisibility(View.VISIBLE);
                    break;
                case 11:
                    svLineControl.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // The text box is cleared for non-string items so text from an earlier selection is
            // not left showing.
            if(EPLStringData.class.isInstance(itemView.m_itemData)){
                EPLStringData epl_data  = (EPLStringData)(itemView.m_itemData);
                etText.setText(epl_data.m_str);
            }else{
                etText.setText("");
            }
        } else {
            llProperties.setVisibility(View.GONE);
            svFontControl.setVisibility(View.GONE);
            llTextInput.setVisibility(View.GONE);
            svLineControl.setVisibility(View.GONE);
            // With several items selected, font controls appear if any of them has type 1 or 8;
            // text and line panels stay hidden.
            for (DSItemView itemView : itemViews) {
                switch (itemView.getItemType()){
                    case 1:
                    case 8:
                        svFontControl.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    Bitmap bitmap = ImageUtils.getResultImage(this, intent);
                    if (bitmap != null) {
                        // Page size in mm becomes a pixel limit by dividing by 25.4 mm per inch
                        // and multiplying by dpi, truncated; e.g. 50 mm at 200 dpi gives 393 px.
                        // Only a bitmap wider or taller than this is scaled down.
                        int maxWidthPixels = (int) (mPageView.m_mmw / 25.4 * mPageView.m_dpi );
                        int maxHeightPixels = (int) (mPageView.m_mmh / 25.4 * mPageView.m_dpi );
                        if (bitmap.getWidth() > maxWidthPixels || bitmap.getHeight() > maxHeightPixels) {
                            bitmap = ImageUtils.scaleImageIfWidthOrHeightOutOfRange(bitmap, maxWidthPixels, maxHeightPixels);
                        }
                    }
                    // Checked again because no image may have come back from the picker.
                    if (bitmap != null) {
                        DSItemBitmap itemBitmap = new DSItemBitmap(this);
                        itemBitmap.m_dpi = mPageView.m_dpi;
                        itemBitmap.m_scale = mPageView.m_scale;
                        itemBitmap.m_mmx = 0;
                        itemBitmap.m_mmy = 0;
                        // Converts the bitmap's pixel size back to mm at the page dpi, so the item
                        // covers exactly the bitmap; e.g. 400 px at 200 dpi is 2 in, 50.8 mm.
                        itemBitmap.m_mmw = bitmap.getWidth() / itemBitmap.m_dpi * 25.4;
                        itemBitmap.m_mmh = bitmap.getHeight() / itemBitmap.m_dpi * 25.4;
                        itemBitmap.m_bitmap = bitmap;
                        itemBitmap.renderContent();
                        itemBitmap.updateView();

                        mPageView.addChildItemView(itemBitmap);

                        // Staged after the item is added, so the undo history records the page
                        // with the new bitmap.
                        mUndoRedoManager.Stage();
                    }

                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    String resultData = ScanUtils.getScanResult(resultCode, intent);
                    if (resultData != null && !resultData.isEmpty()) {
                        int selectionStart = etText.getSelectionStart();
                        // Insert at the cursor, or append when there is no cursor inside the text
                        Editable selectionEditable = etText.getEditableText();
                        // selectionStart is -1 when the field has no cursor; a cursor at the very
                        // end also falls through to append, which gives the same result as
                        // inserting there.
                        if (selectionStart >= 0 && selectionStart < selectionEditable.length()) {
                            selectionEditable.insert(selectionStart, resultData);
                        } else {
                            selectionEditable.append(resultData);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {//相机
        switch (requestCode) {
            case 2:
                if (ScanUtils.hasCameraPermission(this)) {
                    // Request code 3 must match the scan case in onActivityResult.
                    ScanUtils.startScan(this, 3);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {//监听键盘
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The hardware back key runs the on-screen return button's handler instead of
                // finishing the activity; returning true keeps super from handling it.
                llReturn.performClick();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Below the existing items if there is room on the page, otherwise at the top-left corner
    private PointF suitableNewItemPosition() {
        List<DSItemView> itemViews = DSUtils.getPageViewAllChildItemViews(mPageView);
        DSUtils.DSMathUtils.QRectF rect = DSUtils.getItemViewsBoundingRect(itemViews);
        // Needs at least 4 mm below the existing items; e.g. on a 30 mm page a bottom of 25 places
        // the item at (1, 26), while a bottom of 27 falls back to (1, 1).
        if (rect.bottom() + 4 <= mPageView.m_mmh) {
            return new PointF(1, (float) rect.bottom() + 1);
        } else {
            return new PointF(1, 1);
        }
    }

    @Override
    public void GetResult(boolean DidSet, String templateName, String templateFormContent) {
        // When nothing was saved, the stored template and the undo history stay as they were.
        if (!DidSet) return;
        // The saved name and content become the new baseline, and undo history starts again from
        // the saved state.
        mInitialTemplateName = templateName;
        mInitialTemplateFormContent = templateFormContent;
        mUndoRedoManager.Reset();//保存后重置

        SnackBarUtils.showMessage(this, R.string.EditTemplateActivity_save_to_local_success);
        if (MyApplication.getAppSetting().EnableDownloadAfterSave) {
            View contentView = this.getLayoutInflater().inflate(R.layout.layout_save_template_spinner, null);
            final Spinner spinnerLineName = contentView.findViewById(R.id.spinnerLineName);
            spinnerLineName.setSelection(0);
            new AlertDialog.Builder(this)
                    .setView(contentView)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String LineName = spinnerLineName.getSelectedItem().toString();
                            // An invalid line name stops here; the dialog closes without
                            // downloading.
                            if (!TemplateCreateUtils.ValidateTemplateName(EditTemplateActivity.this, LineName))
                                return;
                            DownloadTemplateUtils.downloadTemplate(EditTemplateActivity.this, LineName, mPageView);
                        }
                    }).setNegativeButton(R.string.dialog_cancel, null).show();
        }
    }

    @Override
    public void GetResult(boolean success) {
        // A failed download shows no message here.
        if(!success) return;
        SnackBarUtils.showMessage(this, "下载成功！");
    }
}
