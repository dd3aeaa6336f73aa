package com.renvobex.bluetoothPrint.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import com.bratatix.editprint.common.dslabel.DSItemView;
import com.bratatix.editprint.common.dslabel.DSLabelView;
import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.dslabel.DSUtils;
import com.bratatix.editprint.common.epllabel.EPLPageData;
import com.bratatix.editprint.common.epllabel.EPLStringData;
import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.DownloadTemplateDialogUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.SaveTemplateDialogUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateManager;
import com.renvobex.bluetoothPrint.app.util.DensityUtils;
import java.util.List;

/**
 * Label template editor. It starts with RESULT_CANCELED, loads the template passed in the intent
 * extras, and records page snapshots for undo and redo after each edit.
 */
public class EditTemplateActivity extends AppCompatActivity implements View.OnClickListener, DSPageView.DSPageViewSelectionChangedListener, SaveTemplateDialogUtils.SaveResult, DownloadTemplateDialogUtils.DownloadResult {
    private static final String TAG = "EditTemplateActivity";
    public static final String Extra_TemplateName = "Extra_TemplateName";
    public static final String Extra_TemplateFormContent = "Extra_TemplateFormContent";
    private String mInitialTemplateName;
    private String mInitialTemplateFormContent;

    /**
     * Keeps snapshots of the page as files under m_stageDirectory, which is assigned in onCreate
     * before Reset is called.
     */
    private DSUtils.DSUndoRedoManager mUndoRedoManager = new DSUtils.DSUndoRedoManager();

    private RelativeLayout layoutLabel;
    private DSLabelView mLabelView;
    private DSPageView mPageView;
    private EPLPageData mPageData;
    private LinearLayout llReturn;
    private LinearLayout llSave;
    private LinearLayout llRotate;
    private LinearLayout llPrint;
    private LinearLayout llSelectAll;
    private LinearLayout llSingleSelection;
    private LinearLayout llMultiSelection;
    private LinearLayout llUndo;
    private LinearLayout llRedo;
    private LinearLayout llZoomIn;
    private LinearLayout llZoomOut;
    private LinearLayout llZoomFit;
    private LinearLayout llText;
    private LinearLayout llTextV1;
    private LinearLayout llBarcode;
    private LinearLayout llBarcodeV1;
    private LinearLayout llQrcode;
    private LinearLayout llQrcodeV1;
    private LinearLayout llRect;
    private LinearLayout llLine;
    private LinearLayout llLineV1;
    private LinearLayout llBox;
    private LinearLayout llImage;
    private LinearLayout llLogo;
    private LinearLayout llSetup;
    private LinearLayout llVariables;
    private LinearLayout llCounters;
    private LinearLayout llPropertiesBar;
    private LinearLayout llProperties;
    private LinearLayout llTextInput;
    private HorizontalScrollView svLineControl;
    private HorizontalScrollView svFontControl;
    private EditText etText;
    private LinearLayout llScan;
    private LinearLayout llLineDegree0;
    private LinearLayout llLineDegree90;
    private LinearLayout llLineDegree45;
    private LinearLayout llLineDegree135;
    private LinearLayout llTextSizePlus;
    private LinearLayout llTextSizeMinus;
    private HorizontalScrollView svEditBar;
    private LinearLayout llCopy;
    private LinearLayout llDelete;
    private LinearLayout llMoveToTop;
    private LinearLayout llMoveToBottom;
    private LinearLayout llLock;
    private LinearLayout llUnlock;
    private LinearLayout llMoveLeft;
    private LinearLayout llMoveRight;
    private LinearLayout llMoveUp;
    private LinearLayout llMoveDown;
    private LinearLayout llLayoutHorizontalCenter;
    private LinearLayout llLayoutVerticalCenter;
    private LinearLayout llAlign;
    private LinearLayout llAlignLeft;
    private LinearLayout llAlignRight;
    private LinearLayout llAlignVerticalCenter;
    private LinearLayout llAlignTop;
    private LinearLayout llAlignBottom;
    private LinearLayout llAlignHorizontalCenter;
    private LinearLayout llDistribute;
    private LinearLayout llDistributeHorizontalSpacing;
    private LinearLayout llDistributeVerticalSpacing;
    private ImageView ivStretchRight;
    private ImageView ivStretchBottom;
    /**
     * Writes the edit box text into the selected text item. It acts only when exactly one item is
     * selected and that item holds EPLStringData. With no selection, several selected items, or a
     * non-text item, typing changes nothing on the page.
     */
    private TextWatcher etTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            List<DSItemView> selectedItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
            if (selectedItemViews.size() == 1 && EPLStringData.class.isInstance(selectedItemViews.get(0).m_itemData)) {
                DSItemView v = selectedItemViews.get(0);
                EPLStringData data = (EPLStringData) v.m_itemData;
                // Skipping equal text stops a snapshot being staged when the box is filled with
                // the text the item already has.
                if (data.m_str.compareTo(s.toString()) != 0) {
                    data.m_str = s.toString();
                    // Redraws the item view from its changed data before the snapshot, so the
                    // staged state includes the new text.
                    EPLUtils.translatePageViewChildItemViewItemData(mPageView, v);
                    mUndoRedoManager.Stage();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * A snapshot is the whole page serialized to JSON. Both directions use the platform default
     * charset, so a state written by onGetCurrentState reads back the same in
     * onCurrentStateChanged.
     */
    private DSUtils.DSUndoRedoManager.DSUndoRedoListener mUndoRedoListener = new DSUtils.DSUndoRedoManager.DSUndoRedoListener() {
        @Override
        public byte[] onGetCurrentState() {
            return EPLUtils.serializePageViewToJsonString(mPageView).getBytes();
        }

        @Override
        public void onCurrentStateChanged(byte[] state) {
            // A null state means there is nothing to restore, and the page is left as it is.
            if (state == null) {
                return;
            }
            EPLUtils.deserializePageViewFromJsonString(mPageView, new String(state));
            // The restored page can differ in size from the one on screen, so it is fitted again.
            llZoomFit.performClick();
        }

        @Override
        public void onUndoRedoListChanged() {
            // Only logs the list sizes. The toolbar is not updated here.
            Log.i(TAG, "Undo:" + mUndoRedoManager.m_undoFileList.size() + " Redo:" + mUndoRedoManager.m_redoFileList.size());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_template);

        // Leaving the screen reports cancelled unless another path sets a different result.
        setResult(RESULT_CANCELED);

        layoutLabel = findViewById(R.id.layoutLabel);
        llReturn = findViewById(R.id.llReturn);
        llSave = findViewById(R.id.llSave);
        llRotate = findViewById(R.id.llRotate);
        llPrint = findViewById(R.id.llPrint);
        llSelectAll = findViewById(R.id.llSelectAll);
        llSingleSelection = findViewById(R.id.llSingleSelection);
        llMultiSelection = findViewById(R.id.llMultiSelection);
        llUndo = findViewById(R.id.llUndo);
        llRedo = findViewById(R.id.llRedo);
        llZoomIn = findViewById(R.id.llZoomIn);
        llZoomOut = findViewById(R.id.llZoomOut);
        llZoomFit = findViewById(R.id.llZoomFit);
        llText = findViewById(R.id.llText);
        llTextV1 = findViewById(R.id.llTextV1);
        llBarcode = findViewById(R.id.llBarcode);
        llBarcodeV1 = findViewById(R.id.llBarcodeV1);
        llQrcode = findViewById(R.id.llQrcode);
        llQrcodeV1 = findViewById(R.id.llQrcodeV1);
        llRect = findViewById(R.id.llRect);
        llLine = findViewById(R.id.llLine);
        llLineV1 = findViewById(R.id.llLineV1);
        llBox = findViewById(R.id.llBox);
        llImage = findViewById(R.id.llImage);
        llLogo = findViewById(R.id.llLogo);
        llSetup = findViewById(R.id.llSetup);
        llVariables = findViewById(R.id.llVariables);
        llCounters = findViewById(R.id.llCounters);
        llPropertiesBar = findViewById(R.id.llPropertiesBar);
        llProperties = findViewById(R.id.llProperties);
        llTextInput = findViewById(R.id.llTextInput);
        svLineControl = findViewById(R.id.svLineControl);
        svFontControl = findViewById(R.id.svFontControl);
        etText = findViewById(R.id.etText);
        llScan = findViewById(R.id.llScan);
        llLineDegree0 = findViewById(R.id.llLineDegree0);
        llLineDegree90 = findViewById(R.id.llLineDegree90);
        llLineDegree45 = findViewById(R.id.llLineDegree45);
        llLineDegree135 = findViewById(R.id.llLineDegree135);
        llTextSizePlus = findViewById(R.id.llTextSizePlus);
        llTextSizeMinus = findViewById(R.id.llTextSizeMinus);
        svEditBar = findViewById(R.id.svEditBar);
        llCopy = findViewById(R.id.llCopy);
        llDelete = findViewById(R.id.llDelete);
        llMoveToTop = findViewById(R.id.llMoveToTop);
        llMoveToBottom = findViewById(R.id.llMoveToBottom);
        llLock = findViewById(R.id.llLock);
        llUnlock = findViewById(R.id.llUnlock);
        llMoveLeft = findViewById(R.id.llMoveLeft);
        llMoveRight = findViewById(R.id.llMoveRight);
        llMoveUp = findViewById(R.id.llMoveUp);
        llMoveDown = findViewById(R.id.llMoveDown);
        llLayoutHorizontalCenter = findViewById(R.id.llLayoutHorizontalCenter);
        llLayoutVerticalCenter = findViewById(R.id.llLayoutVerticalCenter);
        llAlign = findViewById(R.id.llAlign);
        llAlignLeft = findViewById(R.id.llAlignLeft);
        llAlignRight = findViewById(R.id.llAlignRight);
        llAlignVerticalCenter = findViewById(R.id.llAlignVerticalCenter);
        llAlignTop = findViewById(R.id.llAlignTop);
        llAlignBottom = findViewById(R.id.llAlignBottom);
        llAlignHorizontalCenter = findViewById(R.id.llAlignHorizontalCenter);
        llDistribute = findViewById(R.id.llDistribute);
        llDistributeHorizontalSpacing = findViewById(R.id.llDistributeHorizontalSpacing);
        llDistributeVerticalSpacing = findViewById(R.id.llDistributeVerticalSpacing);

        layoutLabel.setOnClickListener(this);
        llReturn.setOnClickListener(this);
        llSave.setOnClickListener(this);
        llRotate.setOnClickListener(this);
        llPrint.setOnClickListener(this);
        llSelectAll.setOnClickListener(this);
        llSingleSelection.setOnClickListener(this);
        llMultiSelection.setOnClickListener(this);
        llUndo.setOnClickListener(this);
        llRedo.setOnClickListener(this);
        llZoomIn.setOnClickListener(this);
        llZoomOut.setOnClickListener(this);
        llZoomFit.setOnClickListener(this);
        llText.setOnClickListener(this);
        llTextV1.setOnClickListener(this);
        llBarcode.setOnClickListener(this);
        llBarcodeV1.setOnClickListener(this);
        llQrcode.setOnClickListener(this);
        llQrcodeV1.setOnClickListener(this);
        llRect.setOnClickListener(this);
        llLine.setOnClickListener(this);
        llLineV1.setOnClickListener(this);
        llBox.setOnClickListener(this);
        llImage.setOnClickListener(this);
        llLogo.setOnClickListener(this);
        llSetup.setOnClickListener(this);
        llVariables.setOnClickListener(this);
        llCounters.setOnClickListener(this);
        llProperties.setOnClickListener(this);
        etText.addTextChangedListener(etTextChangedListener);
        llScan.setOnClickListener(this);
        llLineDegree0.setOnClickListener(this);
        llLineDegree90.setOnClickListener(this);
        llLineDegree45.setOnClickListener(this);
        llLineDegree135.setOnClickListener(this);
        llTextSizePlus.setOnClickListener(this);
        llTextSizeMinus.setOnClickListener(this);
        llCopy.setOnClickListener(this);
        llDelete.setOnClickListener(this);
        llMoveToTop.setOnClickListener(this);
        llMoveToBottom.setOnClickListener(this);
        llLock.setOnClickListener(this);
        llUnlock.setOnClickListener(this);
        llMoveLeft.setOnClickListener(this);
        llMoveRight.setOnClickListener(this);
        llMoveUp.setOnClickListener(this);
        llMoveDown.setOnClickListener(this);
        llLayoutHorizontalCenter.setOnClickListener(this);
        llLayoutVerticalCenter.setOnClickListener(this);
        llAlignLeft.setOnClickListener(this);
        llAlignRight.setOnClickListener(this);
        llAlignVerticalCenter.setOnClickListener(this);
        llAlignTop.setOnClickListener(this);
        llAlignBottom.setOnClickListener(this);
        llAlignHorizontalCenter.setOnClickListener(this);
        llDistributeHorizontalSpacing.setOnClickListener(this);
        llDistributeVerticalSpacing.setOnClickListener(this);

        {
            mLabelView = new DSLabelView(this);
            layoutLabel.addView(mLabelView);
            mPageView = mLabelView.getPageView();
            // Default page size and resolution. Deserializing a template at the step below runs
            // after these lines.
            mPageView.m_mmw = 48;
            mPageView.m_mmh = 30;
            mPageView.m_dpi = 203;
            mPageView.m_scale = 1.0;
            mPageView.registerSelectionChangedListener(this);
            mPageView.registerTouchEventListener(mPageViewTouchEventListener);
            // mPageData is the same object as m_pageData, cast once so later code does not need to
            // cast it again.
            mPageView.m_pageData = new EPLPageData();
            mPageData = (EPLPageData) mPageView.m_pageData;

        }

        {
            {
                ivStretchRight = new ImageView(this);
                ivStretchRight.setImageResource(R.drawable.stretch_right);
                ivStretchRight.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ivStretchRight.setLayoutParams(new FrameLayout.LayoutParams(DensityUtils.dp2px(this, 40.0F), DensityUtils.dp2px(this, 40.0F)));
            }
            {
                ivStretchBottom = new ImageView(this);
                ivStretchBottom.setImageResource(R.drawable.stretch_bottom);
                ivStretchBottom.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ivStretchBottom.setLayoutParams(new FrameLayout.LayoutParams(DensityUtils.dp2px(this, 40.0F), DensityUtils.dp2px(this, 40.0F)));
            }
            mPageView.setStretchButtons(ivStretchRight, ivStretchBottom);
        }

        {
            // Either extra may be missing. Without form content the page keeps the defaults set
            // above.
            mInitialTemplateName = getIntent().getStringExtra(Extra_TemplateName);
            mInitialTemplateFormContent = getIntent().getStringExtra(Extra_TemplateFormContent);
            if (mInitialTemplateFormContent != null) {
                EPLUtils.deserializePageViewFromJsonString(mPageView, mInitialTemplateFormContent);
            }
            // The start state is stored as this serializer writes it, even when it came from the
            // intent. It is then directly comparable with later serializations of the page.
            mInitialTemplateFormContent = EPLUtils.serializePageViewToJsonString(mPageView);
        }

        // The directory and listener are assigned before Reset. Reset runs only after the template
        // has been loaded into the page.
        mUndoRedoManager.m_stageDirectory = TemplateManager.getMainDirectory() + "/UndoRedoList";
        mUndoRedoManager.m_listener = mUndoRedoListener;
        mUndoRedoManager.Reset();

        // Fit the page to the screen once the first layout pass is done
        mPageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed before zooming. Otherwise every layout caused by the
                // zoom would fit the page again.
                mPageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                llZoomFit.performClick();
            }
        });
        // Reports the current, empty selection so selection-dependent bars match it from the
        // start.
        mPageView.triggerSelectionChangedEvent();
        // Goes through the click handler so the editor starts in single-selection mode exactly as
        // if the user had tapped it.
        llSingleSelection.performClick();
    }

    /**
     * Request codes 1 to 4 are split across two places in this class. They must stay distinct from
     * each other.
     */
    private static final int RequestCode_RequestCameraPermission = 2;
    private static final int RequestCode_ScanBarcodeAndQrcode = 3;

    @Override
    protected void onDestroy() { // 销毁Activity
        super.onDestroy();
    }

    private static final int RequestCode_SelectImage = 1;
    private static final int RequestCode_SelectLogo = 4;

    /**
     * Stages a snapshot when a drag on an item or a stretch handle ends. A tap without any
     * ACTION_MOVE stages nothing, so plain selection taps do not fill the undo list.
     */
    private DSPageView.DSPageViewTouchEventListener mPageViewTouchEventListener = new DSPageView.DSPageViewTouchEventListener() {
        // One flag is shared by item drags and stretch-handle drags. It is cleared on every
        // ACTION_UP.
        private boolean isMoved = false;

        @Override
        public void onItemViewTouchEvent(DSItemView itemView, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    isMoved = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (isMoved) {
                        mUndoRedoManager.Stage();
                    }
                    isMoved = false;
                    break;
            }
        }

        // Touches on the empty page area do not record an undo step.
        @Override
        public void onPageViewTouchEvent(DSPageView pageView, MotionEvent event) {
        }

        @Override
        public void onStretchButtonTouchEvent(View stretchButton, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    isMoved = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (isMoved) {
                        mUndoRedoManager.Stage();
                    }
                    isMoved = false;
                    break;
            }
        }
    };
}
