/*
 * Implements a label editor: a DSLabelView hosts a DSPageView, and toolbar buttons routed through
 * onClick add, edit, move, align, rotate and delete its child item views (text, 1D and 2D codes,
 * rectangles, lines, boxes and bitmaps). Strings typed for items are kept as EPLStringData and
 * passed through the page data's translate to get the drawn text, so page variables, counters and
 * date and time formats feed every item. Each content change ends by staging a snapshot with the
 * undo manager, whose listener serializes the page to JSON and restores it. Selection changes
 * decide which toolbars are visible and what the shared text box holds, and typing in that box
 * edits the single selected item. Saving, downloading, image picking and scanning return through
 * the callback interfaces, onActivityResult and onRequestPermissionsResult.
 */
package com.renvobex.bluetoothPrint.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.bratatix.editprint.common.dslabel.DSItemBarcode;
import com.bratatix.editprint.common.dslabel.DSItemBarcodeV1;
import com.bratatix.editprint.common.dslabel.DSItemBitmap;
import com.bratatix.editprint.common.dslabel.DSItemBox;
import com.bratatix.editprint.common.dslabel.DSItemLine;
import com.bratatix.editprint.common.dslabel.DSItemLineV1;
import com.bratatix.editprint.common.dslabel.DSItemQrcode;
import com.bratatix.editprint.common.dslabel.DSItemQrcodeV1;
import com.bratatix.editprint.common.dslabel.DSItemRect;
import com.bratatix.editprint.common.dslabel.DSItemText;
import com.bratatix.editprint.common.dslabel.DSItemTextV1;
import com.bratatix.editprint.common.dslabel.DSItemView;
import com.bratatix.editprint.common.dslabel.DSLabelView;
import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.dslabel.DSUtils;
import com.bratatix.editprint.common.epllabel.EPLPageData;
import com.bratatix.editprint.common.epllabel.EPLStringData;
import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.editTemplate.DownloadTemplateDialogUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.DownloadTemplateUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.EPLCounterListAdapter;
import com.renvobex.bluetoothPrint.app.editTemplate.EPLVariableListAdapter;
import com.renvobex.bluetoothPrint.app.editTemplate.SaveTemplateDialogUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateCreateUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateManager;
import com.renvobex.bluetoothPrint.app.util.DensityUtils;
import com.renvobex.bluetoothPrint.app.util.ImageUtils;
import com.renvobex.bluetoothPrint.app.util.ScanUtils;
import com.renvobex.bluetoothPrint.app.util.SnackBarUtils;
import com.renvobex.bluetoothPrint.app.util.StringArrayUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Label template editor. It starts with RESULT_CANCELED, loads the template passed in the intent
 * extras, and records page snapshots for undo and redo after each edit.
 * Activity that edits one label page. It handles every toolbar button through onClick, reacts to
 * selection changes, and receives the results of the save and download dialogs. Each action that
 * changes page content ends with mUndoRedoManager.Stage(), after the item is fully updated.
 */
public class EditTemplateActivity extends AppCompatActivity implements View.OnClickListener, DSPageView.DSPageViewSelectionChangedListener, SaveTemplateDialogUtils.SaveResult, DownloadTemplateDialogUtils.DownloadResult {
    /**
     * Tag for the click and undo/redo log messages below.
     */
    private static final String TAG = "EditTemplateActivity";
    /**
     * Intent extra keys. A caller passes the template name and its serialized JSON form; when the
     * form content extra is absent, onCreate keeps the default 48 x 30 mm page it builds before
     * loading.
     */
    public static final String Extra_TemplateName = "Extra_TemplateName";
    public static final String Extra_TemplateFormContent = "Extra_TemplateFormContent";
    /**
     * Name of the template being edited. It is offered as the suggested name when the save dialog
     * opens, and GetResult replaces it after a successful save, so a second save suggests the name
     * just used.
     */
    private String mInitialTemplateName;
    /**
     * Baseline JSON for the unsaved-change check on return. onCreate fills it by serializing the
     * page after loading, not with the raw extra, and GetResult replaces it with the saved
     * content, so after saving, leaving without further edits asks nothing.
     */
    private String mInitialTemplateFormContent;

    /**
     * Keeps snapshots of the page as files under m_stageDirectory, which is assigned in onCreate
     * before Reset is called.
     * One manager per activity. Every content change must end with Stage so Undo has a state to
     * return to.
     */
    private DSUtils.DSUndoRedoManager mUndoRedoManager = new DSUtils.DSUndoRedoManager();

    /**
     * Parent layout that receives the label view in onCreate. A click that reaches it clears the
     * current selection in onClick.
     */
    private RelativeLayout layoutLabel;
    /**
     * Label view created in onCreate; zooming goes through it (setPageScale,
     * setPageScaleToFitWidth) while item work goes through the page view it owns.
     */
    private DSLabelView mLabelView;
    /**
     * Page view taken from the label view. Every item list, selection query, serialization and
     * layout call in this activity works on this one object, and most click cases guard against it
     * being null.
     */
    private DSPageView mPageView;
    /**
     * Same object as mPageView.m_pageData, cast once in onCreate so page settings, the variable
     * and counter maps and translate can be reached without casting each time.
     */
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
    /**
     * Panels and bars below have no click handler of their own; selectionChanged shows or hides
     * them according to how many items are selected and of which type.
     */
    private LinearLayout llPropertiesBar;
    private LinearLayout llProperties;
    private LinearLayout llTextInput;
    private HorizontalScrollView svLineControl;
    private HorizontalScrollView svFontControl;
    /**
     * Shared text box that shows the string of the single selected item. Edits flow back into the
     * item through etTextChangedListener, and scan results are inserted into it, which edits the
     * item the same way.
     */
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
    /**
     * Resize handles built in onCreate and handed to the page view; their touches arrive at
     * onStretchButtonTouchEvent, which stages a snapshot once a drag ends.
     */
    private ImageView ivStretchRight;
    private ImageView ivStretchBottom;
    /**
     * Pushes text typed into etText into the selected item. Only onTextChanged does work; the
     * other two callbacks are empty because the whole new text is already available there.
     */
    private TextWatcher etTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the selection at each change, so the edit targets whatever item is selected at
            // that moment rather than the one selected when the text box was filled.
            List<DSItemView> selectedItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
            // Acts only when exactly one item is selected and its data is an EPLStringData; with
            // zero or several items, or a rectangle, line, box or bitmap whose data is not a
            // string, typing changes nothing on the page.
            if (selectedItemViews.size() == 1 && EPLStringData.class.isInstance(selectedItemViews.get(0).m_itemData)) {
                DSItemView v = selectedItemViews.get(0);
                EPLStringData data = (EPLStringData) v.m_itemData;
                // The comparison stops echo writes: selectionChanged sets etText to the item's own
                // string, which raises this callback with an equal value, and without the check
                // each selection would stage a snapshot although the page did not change.
                if (data.m_str.compareTo(s.toString()) != 0) {
                    data.m_str = s.toString();
                    // Recomputes the item's drawn text from the new string through the page's
                    // translate step, so variable and counter references in the string are
                    // resolved again.
                    EPLUtils.translatePageViewChildItemViewItemData(mPageView, v);
                    // One snapshot per change event, so typing five characters one at a time
                    // leaves five undo steps, each removing one character.
                    mUndoRedoManager.Stage();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Bridge between the undo manager and the page: it turns the page into bytes for a snapshot
     * and turns a snapshot back into page content. The manager holds it in m_listener, set in
     * onCreate.
     */
    private DSUtils.DSUndoRedoManager.DSUndoRedoListener mUndoRedoListener = new DSUtils.DSUndoRedoManager.DSUndoRedoListener() {
        @Override
        public byte[] onGetCurrentState() {
            // The whole page, settings and items, is captured as JSON text and stored as bytes in
            // the platform default charset; onCurrentStateChanged decodes with new String, which
            // uses the same default, so the round trip matches.
            return EPLUtils.serializePageViewToJsonString(mPageView).getBytes();
        }

        @Override
        public void onCurrentStateChanged(byte[] state) {
            // A null state leaves the page as it is, so an undo or redo with nothing to restore
            // does not clear the page.
            if (state == null) {
                return;
            }
            // Deserializing replaces the page's content and settings with the snapshot.
            // Zoom-to-fit follows because snapshots staged after the setup dialog or a page
            // rotation can carry a different page size than the one shown.
            EPLUtils.deserializePageViewFromJsonString(mPageView, new String(state));
            llZoomFit.performClick();
        }

        @Override
        public void onUndoRedoListChanged() {
            // Logs how many snapshot files sit on each side after every change, e.g. "Undo:3
            // Redo:1" after four stages and one undo.
            Log.i(TAG, "Undo:" + mUndoRedoManager.m_undoFileList.size() + " Redo:" + mUndoRedoManager.m_redoFileList.size());
        }
    };

    /**
     * Builds the editor in a fixed order: bind views and listeners, create the page with defaults,
     * attach resize handles, load the template from the intent, record the baseline, then start
     * the undo manager. Loading must come before Reset so the first stage holds the loaded page,
     * and the baseline must be taken after loading so the return check compares against it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_template);

        setResult(RESULT_CANCELED);

        // Binds every toolbar view by id; these ids are the values onClick switches on, so a view
        // added to the layout needs both a binding here and a case there.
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

        // Every bound button shares this activity as click listener and is told apart by view id
        // in onClick. The container panels (properties bar, align and distribute groups, font and
        // line bars, edit bar) are not registered; they only change visibility.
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
        // The text box uses a TextWatcher rather than a click listener because each content
        // change, not a tap, must update the selected item.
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
            // The label view is created in code and added to layoutLabel, then its page view is
            // taken for all further work.
            mLabelView = new DSLabelView(this);
            layoutLabel.addView(mLabelView);
            mPageView = mLabelView.getPageView();
            // Default page of 48 x 30 mm at 203 dots per inch and scale 1.0, used for a new
            // template; a template loaded from the intent below overwrites these values.
            mPageView.m_mmw = 48;
            mPageView.m_mmh = 30;
            mPageView.m_dpi = 203;
            mPageView.m_scale = 1.0;
            // The selection listener drives selectionChanged, and the touch listener stages a
            // snapshot after item drags and resizes.
            mPageView.registerSelectionChangedListener(this);
            mPageView.registerTouchEventListener(mPageViewTouchEventListener);
            // Fresh EPL page data with its own variables, counters and print settings; mPageData
            // aliases it so the rest of the activity can use it without casts.
            mPageView.m_pageData = new EPLPageData();
            mPageData = (EPLPageData) mPageView.m_pageData;

        }

        {
            {
                // Both resize handles are 40 dp square images scaled to fit; dp2px converts the
                // size to pixels for the current screen density.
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
            // Gives the page view its two resize handles; which edge each one stretches is decided
            // inside the page view.
            mPageView.setStretchButtons(ivStretchRight, ivStretchBottom);
        }

        {
            // Either extra may be missing. A null name is passed on to the save dialog unchanged;
            // null form content skips loading so the default page stays.
            mInitialTemplateName = getIntent().getStringExtra(Extra_TemplateName);
            mInitialTemplateFormContent = getIntent().getStringExtra(Extra_TemplateFormContent);
            if (mInitialTemplateFormContent != null) {
                EPLUtils.deserializePageViewFromJsonString(mPageView, mInitialTemplateFormContent);
            }
            // Re-serializing instead of keeping the raw extra makes the baseline use the same JSON
            // form that the return check produces; without it a template whose stored text is
            // formatted differently would count as changed although nothing was edited.
            mInitialTemplateFormContent = EPLUtils.serializePageViewToJsonString(mPageView);
        }

        // Snapshot files go under an UndoRedoList folder inside the template main directory; this
        // and the listener must be set before Reset.
        mUndoRedoManager.m_stageDirectory = TemplateManager.getMainDirectory() + "/UndoRedoList";
        mUndoRedoManager.m_listener = mUndoRedoListener;
        // Reset starts the history from the page as loaded above, so the first undo cannot go past
        // the opened template.
        mUndoRedoManager.Reset();

        // Fit the page to the screen once the first layout pass is done
        mPageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first means the fit runs only after the first layout, when
                // the page view has a real size; later layout passes such as the keyboard opening
                // leave the zoom alone.
                mPageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                llZoomFit.performClick();
            }
        });
        // Runs the selection listener once with the empty selection so selectionChanged hides the
        // edit bars from the start.
        mPageView.triggerSelectionChangedEvent();
        // Selects single-selection mode and highlights its button through the same path a tap
        // would take.
        llSingleSelection.performClick();
    }

    /**
     * Request codes for the permission request and the scanner activity; each value must differ
     * from the other request codes so onActivityResult and onRequestPermissionsResult can tell the
     * replies apart.
     */
    private static final int RequestCode_RequestCameraPermission = 2;
    private static final int RequestCode_ScanBarcodeAndQrcode = 3;

    @Override
    protected void onDestroy() { // 销毁Activity
        super.onDestroy();
    }

    /**
     * Request codes for picking an image and a logo; the image code is the one onActivityResult
     * handles.
     */
    private static final int RequestCode_SelectImage = 1;
    private static final int RequestCode_SelectLogo = 4;

    /**
     * Stages one snapshot per finished drag of an item or a resize handle. A touch that goes down
     * and up without any move event leaves isMoved false, so taps that only select do not create
     * undo steps.
     */
    private DSPageView.DSPageViewTouchEventListener mPageViewTouchEventListener = new DSPageView.DSPageViewTouchEventListener() {
        // Shared by item drags and handle drags; it is set by any move event and cleared on
        // release, so one gesture produces at most one stage.
        private boolean isMoved = false;

        @Override
        public void onItemViewTouchEvent(DSItemView itemView, MotionEvent event) {
            // Only move and up events matter here; down and cancel events fall through the switch
            // untouched.
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    isMoved = true;
                    break;
                // Staging on release rather than on each move keeps a long drag as a single undo
                // step.
                case MotionEvent.ACTION_UP:
                    if (isMoved) {
                        mUndoRedoManager.Stage();
                    }
                    isMoved = false;
                    break;
            }
        }

        @Override
        public void onPageViewTouchEvent(DSPageView pageView, MotionEvent event) {
        }

        @Override
        public void onStretchButtonTouchEvent(View stretchButton, MotionEvent event) {
            // Same move-then-release rule as item drags, applied to the resize handles so a
            // stretch is undone in one step.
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

    /**
     * Central dispatcher for every registered view, switching on its id. Cases that change page
     * content end with a stage; selection-only, zoom and lock actions do not stage.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // A tap on the background clears the selection; the page view then calls
            // selectionChanged, which hides the edit bars.
            case R.id.layoutLabel: {
                Log.i(TAG, "onClick layoutLabel");
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.setItemViewsSelected(selectedChildItemViews, false);
                }
                break;
            }
            // Opens an edit dialog for the single selected item, chosen by its item type code;
            // with no selection or with several items nothing happens.
            case R.id.llProperties: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if(selectedChildItemViews.size() == 1) {
                        DSItemView itemView = selectedChildItemViews.get(0);
                        // Type codes used in this switch and in selectionChanged: 1 text, 2 1D
                        // barcode, 3 2D code, 4 rectangle, 5 line, 6 box, 7 bitmap, and 8 to 11
                        // the V1 forms of text, barcode, 2D code and line.
                        switch (itemView.getItemType()) {
                            case 1: { // text
                                // Both the type code and the class are checked before casting, so
                                // a view whose code and class disagree is skipped instead of
                                // raising a ClassCastException.
                                if (DSItemText.class.isInstance(itemView)) {
                                    DSItemText itemText = (DSItemText) itemView;
                                    EPLStringData eplString = (EPLStringData) (itemText.m_itemData);

                                    View layoutEditText = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_text, null);
                                    EditText editTextTextData = layoutEditText.findViewById(R.id.editTextTextData);
                                    EditText editTextTextLeft = layoutEditText.findViewById(R.id.editTextTextLeft);
                                    EditText editTextTextTop = layoutEditText.findViewById(R.id.editTextTextTop);
                                    Spinner spinnerTextFontSize = layoutEditText.findViewById(R.id.spinnerTextFontSize);
                                    Spinner spinnerTextWidthScale = layoutEditText.findViewById(R.id.spinnerTextWidthScale);
                                    Spinner spinnerTextHeightScale = layoutEditText.findViewById(R.id.spinnerTextHeightScale);
                                    CheckBox checkBoxTextBold = layoutEditText.findViewById(R.id.checkBoxTextBold);
                                    CheckBox checkBoxTextInverse = layoutEditText.findViewById(R.id.checkBoxTextInverse);
                                    Spinner spinnerTextRotation = layoutEditText.findViewById(R.id.spinnerTextRotation);

                                    // The dialog is filled from the item, so OK writes back either
                                    // the unchanged values or the user's edits; positions are
                                    // shown with two decimals, so 12.345 mm appears as "12.35" and
                                    // is stored as 12.35 after OK.
                                    editTextTextData.setText(eplString.m_str);
                                    editTextTextLeft.setText(String.format("%.2f", itemText.m_mmx));
                                    editTextTextTop.setText(String.format("%.2f", itemText.m_mmy));
                                    // The font size spinner holds strings, so the size is
                                    // formatted and compared as text; if the item's size is not in
                                    // the list the spinner keeps its layout default.
                                    for(int i = 0; i < spinnerTextFontSize.getCount(); i++) {
                                        if(String.format("%d", itemText.m_fontSize).equals(spinnerTextFontSize.getItemAtPosition(i))) {
                                            spinnerTextFontSize.setSelection(i);
                                            break;
                                        }
                                    }
                                    // Scales are stored starting at 1 while spinner positions
                                    // start at 0, so scale 2 selects position 1; OK adds the 1
                                    // back.
                                    spinnerTextWidthScale.setSelection(itemText.m_widthScale - 1);
                                    spinnerTextHeightScale.setSelection(itemText.m_heightScale - 1);
                                    checkBoxTextBold.setChecked(itemText.m_bold);
                                    checkBoxTextInverse.setChecked(itemText.m_inverse);
                                    // Rotation is stored in degrees and shown as a quarter-turn
                                    // index, so 270 selects position 3; OK multiplies the position
                                    // by 90 again.
                                    spinnerTextRotation.setSelection((int)Math.round(itemText.m_rotation / 90));

                                    new AlertDialog.Builder(EditTemplateActivity.this)
                                            .setView(layoutEditText)
                                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Context context = layoutEditText.getContext();
                                                    // An invalid string shows a toast and returns, but
                                                    // the dialog's buttons close it anyway, so every
                                                    // other change made in the dialog is dropped as
                                                    // well.
                                                    if(!EPLPageData.checkFormat(editTextTextData.getText().toString())) {
                                                        Toast.makeText(context, R.string.edittemplate_string_format_invalid, Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }
                                                    // A new EPLStringData replaces the old one, and
                                                    // m_data is recomputed from it at once, because the
                                                    // drawn text comes from m_data rather than from the
                                                    // stored string.
                                                    itemText.m_itemData = new EPLStringData(editTextTextData.getText().toString());
                                                    itemText.m_data = mPageData.translate(itemText.m_itemData);
                                                    // The font size comes from the spinner's text; if it
                                                    // does not parse, the item keeps its previous size
                                                    // and the rest of the update continues.
                                                    try {
                                                        itemText.m_fontSize = Integer.parseInt(String.valueOf(spinnerTextFontSize.getSelectedItem()));
                                                    }catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    // Position plus 1 turns the spinner index back into
                                                    // a 1-based scale.
                                                    itemText.m_widthScale = spinnerTextWidthScale.getSelectedItemPosition() + 1;
                                                    itemText.m_heightScale = spinnerTextHeightScale.getSelectedItemPosition() + 1;
                                                    itemText.m_bold = checkBoxTextBold.isChecked();
                                                    itemText.m_inverse = checkBoxTextInverse.isChecked();
                                                    itemText.m_rotation = 90 * spinnerTextRotation.getSelectedItemPosition();
                                                    // Both coordinates share one try block: if left
                                                    // parses and top does not, e.g. "5" and "abc", m_mmx
                                                    // becomes 5 while m_mmy keeps its old value.
                                                    try {
                                                        itemText.m_mmx = Double.parseDouble(editTextTextLeft.getText().toString());
                                                        itemText.m_mmy = Double.parseDouble(editTextTextTop.getText().toString());
                                                    }catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    // Render first so the content reflects the new
                                                    // fields, then update the view; selectionChanged
                                                    // refreshes etText and the bars with the new string,
                                                    // and the stage comes last so the snapshot holds the
                                                    // finished item.
                                                    itemText.renderContent();
                                                    itemText.updateView();
                                                    selectionChanged(mPageView);
                                                    mUndoRedoManager.Stage();
                                                }
                                            })
                                            .setNegativeButton(R.string.dialog_cancel, null)
                                            .show();
                                }
                                break;
                            }
                            // Edits a 1D barcode: data, position, bar height, unit width, type,
                            // readable text position and rotation.
                            case 2: { // 1D barcode
                                if (DSItemBarcode.class.isInstance(itemView)) {
                                    DSItemBarcode itemBarcode = (DSItemBarcode) itemView;
                                    EPLStringData eplString = (EPLStringData) (itemBarcode.m_itemData);

                                    View layoutEditBarcode = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_barcode, null);
                                    EditText editTextBarcodeData = layoutEditBarcode.findViewById(R.id.editTextBarcodeData);
                                    EditText editTextBarcodeLeft = layoutEditBarcode.findViewById(R.id.editTextBarcodeLeft);
                                    EditText editTextBarcodeTop = layoutEditBarcode.findViewById(R.id.editTextBarcodeTop);
                                    EditText editTextBarcodeHeight = layoutEditBarcode.findViewById(R.id.editTextBarcodeHeight);
                                    Spinner spinnerBarcodeUnitWidth = layoutEditBarcode.findViewById(R.id.spinnerBarcodeUnitWidth);
                                    Spinner spinnerBarcodeType = layoutEditBarcode.findViewById(R.id.spinnerBarcodeType);
                                    Spinner spinnerBarcodeReadableTextPosition = layoutEditBarcode.findViewById(R.id.spinnerBarcodeReadableTextPosition);
                                    Spinner spinnerBarcodeRotation = layoutEditBarcode.findViewById(R.id.spinnerBarcodeRotation);

                                    editTextBarcodeData.setText(eplString.m_str);
                                    editTextBarcodeLeft.setText(String.format("%.2f", itemBarcode.m_mmx));
                                    editTextBarcodeTop.setText(String.format("%.2f", itemBarcode.m_mmy));
                                    // Bar height is edited separately from the position because
                                    // the barcode's overall size follows from its data, type and
                                    // unit width.
                                    editTextBarcodeHeight.setText(String.format("%.2f", itemBarcode.m_mmBarcodeHeight));
                                    spinnerBarcodeUnitWidth.setSelection(itemBarcode.m_barcodeUnitWidth - 1);
                                    // ITF14 is stored as its own constant but sits at spinner
                                    // position 11, so it is mapped explicitly; every other type's
                                    // value equals its spinner position.
                                    if (itemBarcode.m_barcodeType == DSItemBarcode.BarcodeTypeITF14) {
                                        spinnerBarcodeType.setSelection(11);
                                    } else {
                                        spinnerBarcodeType.setSelection(itemBarcode.m_barcodeType);
                                    }
                                    spinnerBarcodeReadableTextPosition.setSelection(itemBarcode.m_barcodeTextPosition);
                                    spinnerBarcodeRotation.setSelection((int)Math.round(itemBarcode.m_rotation / 90));

                                    // Remembers which type the item had when the dialog opened, so
                                    // switching back to it restores the item's own string.
                                    final int spinnerBarcodeTypeDefaultSelection = spinnerBarcodeType.getSelectedItemPosition();

                                    // The spinner also reports its initial selection once it is
                                    // laid out; because that position equals the remembered one,
                                    // the callback writes the item's own string back instead of a
                                    // sample.
                                    spinnerBarcodeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                                        @Override
                                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                            if(i != spinnerBarcodeTypeDefaultSelection) {
                                                // Sample data per barcode type, indexed by spinner
                                                // position 0 to 11 and wrapped in double quotes, the
                                                // form the data field uses for literal text;
                                                // choosing position 8 fills in "No.123456".
                                                String[] defaultContents = {"12345678901", "123456", "123456789012", "1234567", "39", "25", "A123456A", "93", "No.123456", "11", "123456", "12345678901234"};
                                                editTextBarcodeData.setText("\"" + defaultContents[i] + "\"");
                                            }else {
                                                editTextBarcodeData.setText(eplString.m_str);
                                            }
                                        }
                                        @Override
                                        public void onNothingSelected(AdapterView<?> adapterView) {

                                        }
                                    });
                                    new AlertDialog.Builder(EditTemplateActivity.this)
                                            .setView(layoutEditBarcode)
                                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Context context = layoutEditBarcode.getContext();
                                                    if(!EPLPageData.checkFormat(editTextBarcodeData.getText().toString())) {
                                                        Toast.makeText(context, R.string.edittemplate_string_format_invalid, Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }
                                                    itemBarcode.m_itemData = new EPLStringData(editTextBarcodeData.getText().toString());
                                                    itemBarcode.m_data = mPageData.translate(itemBarcode.m_itemData);
                                                    itemBarcode.m_barcodeUnitWidth = spinnerBarcodeUnitWidth.getSelectedItemPosition() + 1;
                                                    itemBarcode.m_rotation = spinnerBarcodeRotation.getSelectedItemPosition() * 90;
                                                    // The selected type is matched by its spinner text
                                                    // for ITF14 and by position otherwise, the reverse
                                                    // of the mapping used when filling the dialog.
                                                    if ("ITF14".equals(spinnerBarcodeType.getSelectedItem())) {
                                                        itemBarcode.m_barcodeType = DSItemBarcode.BarcodeTypeITF14;
                                                    } else {
                                                        itemBarcode.m_barcodeType = spinnerBarcodeType.getSelectedItemPosition();
                                                    }
                                                    itemBarcode.m_barcodeTextPosition = spinnerBarcodeReadableTextPosition.getSelectedItemPosition();
                                                    // The three numbers share one try block, so a
                                                    // failure on the height keeps the position already
                                                    // parsed and leaves the old height.
                                                    try {
                                                        itemBarcode.m_mmx = Double.parseDouble(editTextBarcodeLeft.getText().toString());
                                                        itemBarcode.m_mmy = Double.parseDouble(editTextBarcodeTop.getText().toString());
                                                        itemBarcode.m_mmBarcodeHeight = Double.parseDouble(editTextBarcodeHeight.getText().toString());
                                                    }catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    itemBarcode.renderContent();
                                                    itemBarcode.updateView();
                                                    selectionChanged(mPageView);
                                                    mUndoRedoManager.Stage();
                                                }
                                            })
                                            .setNegativeButton(R.string.dialog_cancel, null)
                                            .show();
                                }
                                break;
                            }
                            // Edits a 2D code: data, position, module unit width and error
                            // correction level; its size follows from the data and these settings,
                            // so there are no width or height fields.
                            case 3: { // 2D barcode
                                if (DSItemQrcode.class.isInstance(itemView)) {
                                    DSItemQrcode itemQrcode = (DSItemQrcode) itemView;
                                    EPLStringData eplString = (EPLStringData) (itemQrcode.m_itemData);

                                    View layoutEditQrcode = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_qrcode, null);
                                    EditText editTextQrcodeData = layoutEditQrcode.findViewById(R.id.editTextQrcodeData);
                                    EditText editTextQrcodeLeft = layoutEditQrcode.findViewById(R.id.editTextQrcodeLeft);
                                    EditText editTextQrcodeTop = layoutEditQrcode.findViewById(R.id.editTextQrcodeTop);
                                    Spinner spinnerQrcodeUnitWidth = layoutEditQrcode.findViewById(R.id.spinnerQrcodeUnitWidth);
                                    Spinner spinnerQrcodeErrorCorrection = layoutEditQrcode.findViewById(R.id.spinnerQrcodeErrorCorrection);

                                    editTextQrcodeData.setText(eplString.m_str);
                                    editTextQrcodeLeft.setText(String.format("%.2f", itemQrcode.m_mmx));
                                    editTextQrcodeTop.setText(String.format("%.2f", itemQrcode.m_mmy));
                                    // Unit width is stored from 1 while the spinner starts at 0;
                                    // the error correction level is stored directly as its spinner
                                    // position.
                                    spinnerQrcodeUnitWidth.setSelection(itemQrcode.m_unitWidth - 1);
                                    spinnerQrcodeErrorCorrection.setSelection(itemQrcode.m_ecc);

                                    new AlertDialog.Builder(EditTemplateActivity.this)
                                            .setView(layoutEditQrcode)
                                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Context context = layoutEditQrcode.getContext();
                                                    if(!EPLPageData.checkFormat(editTextQrcodeData.getText().toString())) {
                                                        Toast.makeText(context, R.string.edittemplate_string_format_invalid, Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }
                                                    itemQrcode.m_itemData = new EPLStringData(editTextQrcodeData.getText().toString());
                                                    itemQrcode.m_data = mPageData.translate(itemQrcode.m_itemData);
                                                    // Error correction and unit width are written before
                                                    // the coordinates so a coordinate parse failure
                                                    // still keeps them.
                                                    itemQrcode.m_ecc = spinnerQrcodeErrorCorrection.getSelectedItemPosition();
                                                    itemQrcode.m_unitWidth = spinnerQrcodeUnitWidth.getSelectedItemPosition() + 1;
                                                    try {
                                                        itemQrcode.m_mmx = Double.parseDouble(editTextQrcodeLeft.getText().toString());
                                                        itemQrcode.m_mmy = Double.parseDouble(editTextQrcodeTop.getText().toString());
                                                    }catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    itemQrcode.renderContent();
                                                    itemQrcode.updateView();
                                                    selectionChanged(mPageView);
                                                    mUndoRedoManager.Stage();
                                                }
                                            })
                                            .setNegativeButton(R.string.dialog_cancel, null)
                                            .show();
                                }
                                break;
                            }
                            // Edits a filled rectangle: position, size and fill colour.
                            case 4: { // rect
                                if (DSItemRect.class.isInstance(itemView)) {
                                    DSItemRect itemRect = (DSItemRect) itemView;

                                    View layoutEditRect = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_rect, null);
                                    EditText editTextRectLeft = layoutEditRect.findViewById(R.id.editTextRectLeft);
                                    EditText editTextRectTop = layoutEditRect.findViewById(R.id.editTextRectTop);
                                    EditText editTextRectWidth = layoutEditRect.findViewById(R.id.editTextRectWidth);
                                    EditText editTextRectHeight = layoutEditRect.findViewById(R.id.editTextRectHeight);
                                    Spinner spinnerRectColor = layoutEditRect.findViewById(R.id.spinnerRectColor);

                                    editTextRectLeft.setText(String.format("%.2f", itemRect.m_mmx));
                                    editTextRectTop.setText(String.format("%.2f", itemRect.m_mmy));
                                    editTextRectWidth.setText(String.format("%.2f", itemRect.m_mmw));
                                    editTextRectHeight.setText(String.format("%.2f", itemRect.m_mmh));
                                    // The colour spinner has two entries, black at 0 and white at
                                    // 1; any stored colour other than black is shown as white.
                                    if(itemRect.m_rectColor == Color.BLACK) {
                                        spinnerRectColor.setSelection(0);
                                    }else {
                                        spinnerRectColor.setSelection(1);
                                    }

                                    new AlertDialog.Builder(EditTemplateActivity.this)
                                            .setView(layoutEditRect)
                                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Context context = layoutEditRect.getContext();
                                                    // Colour is written before the numbers are parsed,
                                                    // so it applies even if a size field does not parse.
                                                    if (spinnerRectColor.getSelectedItemPosition() == 0) {
                                                        itemRect.m_rectColor = Color.BLACK;
                                                    } else {
                                                        itemRect.m_rectColor = Color.WHITE;
                                                    }
                                                    // The four numbers share one try block; a bad width,
                                                    // e.g. "abc", keeps the new left and top but leaves
                                                    // the width and height as they were.
                                                    try {
                                                        itemRect.m_mmx = Double.parseDouble(editTextRectLeft.getText().toString());
                                                        itemRect.m_mmy = Double.parseDouble(editTextRectTop.getText().toString());
                                                        itemRect.m_mmw = Double.parseDouble(editTextRectWidth.getText().toString());
                                                        itemRect.m_mmh = Double.parseDouble(editTextRectHeight.getText().toString());
                                                    }catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    itemRect.renderContent();
                                                    itemRect.updateView();
                                                    mUndoRedoManager.Stage();
                                                }
                                            })
                                            .setNegativeButton(R.string.dialog_cancel, null)
                                            .show();
                                }
                                break;
                            }
                            // Edits a free line by its two end points and thickness instead of its
                            // stored box and rotation; the helper converts the item's geometry to
                            // end points for display.
                            case 5: { // line
                                if (DSItemLine.class.isInstance(itemView)) {
                                    DSItemLine itemLine = (DSItemLine) itemView;

                                    View layoutEditLine = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_line, null);
                                    EditText editTextLineStartX = layoutEditLine.findViewById(R.id.editTextLineStartX);
                                    EditText editTextLineStartY = layoutEditLine.findViewById(R.id.editTextLineStartY);
                                    EditText editTextLineEndX = layoutEditLine.findViewById(R.id.editTextLineEndX);
                                    EditText editTextLineEndY = layoutEditLine.findViewById(R.id.editTextLineEndY);
                                    EditText editTextLineThickness = layoutEditLine.findViewById(R.id.editTextLineThickness);
                                    Spinner spinnerLineColor = layoutEditLine.findViewById(R.id.spinnerLineColor);

                                    DSUtils.DSMathUtils.QPointF startPos = new DSUtils.DSMathUtils.QPointF();
                                    DSUtils.DSMathUtils.QPointF endPos = new DSUtils.DSMathUtils.QPointF();
                                    DSUtils.getLine_StartPos_EndPos(itemLine, startPos, endPos);
                                    editTextLineStartX.setText(String.format("%.2f", startPos.x));
                                    editTextLineStartY.setText(String.format("%.2f", startPos.y));
                                    editTextLineEndX.setText(String.format("%.2f", endPos.x));
                                    editTextLineEndY.setText(String.format("%.2f", endPos.y));
                                    // Thickness is read back through the helper as well, so the
                                    // dialog shows millimetres however the item stores it.
                                    editTextLineThickness.setText(String.format("%.2f", DSUtils.getLine_Thickness(itemLine)));
                                    if(itemLine.m_lineColor == Color.BLACK) {
                                        spinnerLineColor.setSelection(0);
                                    }else {
                                        spinnerLineColor.setSelection(1);
                                    }

                                    new AlertDialog.Builder(EditTemplateActivity.this)
                                            .setView(layoutEditLine)
                                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Context context = layoutEditLine.getContext();
                                                    if(spinnerLineColor.getSelectedItemPosition() == 0) {
                                                        itemLine.m_lineColor = Color.BLACK;
                                                    }else {
                                                        itemLine.m_lineColor = Color.WHITE;
                                                    }
                                                    try {
                                                        // All five values must parse before the geometry
                                                        // changes: the setter is called only after the last
                                                        // parse, so one bad field keeps the whole old
                                                        // geometry while the colour still changes.
                                                        double startX = Double.parseDouble(editTextLineStartX.getText().toString());
                                                        double startY = Double.parseDouble(editTextLineStartY.getText().toString());
                                                        double endX = Double.parseDouble(editTextLineEndX.getText().toString());
                                                        double endY = Double.parseDouble(editTextLineEndY.getText().toString());
                                                        double thickness = Double.parseDouble(editTextLineThickness.getText().toString());
                                                        DSUtils.setLine_StartPos_EndPos_Thickness(itemLine, startX, startY, endX, endY, thickness);
                                                    }catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    itemLine.renderContent();
                                                    itemLine.updateView();
                                                    mUndoRedoManager.Stage();
                                                }
                                            })
                                            .setNegativeButton(R.string.dialog_cancel, null)
                                            .show();
                                }
                                break;
                            }
                            // Edits a box outline: position, size and border thickness; there is
                            // no colour field.
                            case 6: { // box
                                if (DSItemBox.class.isInstance(itemView)) {
                                    DSItemBox itemBox = (DSItemBox) itemView;

                                    View layoutEditBox = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_box, null);
                                    EditText editTextBoxLeft = layoutEditBox.findViewById(R.id.editTextBoxLeft);
                                    EditText editTextBoxTop = layoutEditBox.findViewById(R.id.editTextBoxTop);
                                    EditText editTextBoxWidth = layoutEditBox.findViewById(R.id.editTextBoxWidth);
                                    EditText editTextBoxHeight = layoutEditBox.findViewById(R.id.editTextBoxHeight);
                                    EditText editTextBoxBorderThickness = layoutEditBox.findViewById(R.id.editTextBoxBorderThickness);

                                    editTextBoxLeft.setText(String.format("%.2f", itemBox.m_mmx));
                                    editTextBoxTop.setText(String.format("%.2f", itemBox.m_mmy));
                                    editTextBoxWidth.setText(String.format("%.2f", itemBox.m_mmw));
                                    editTextBoxHeight.setText(String.format("%.2f", itemBox.m_mmh));
                                    editTextBoxBorderThickness.setText(String.format("%.2f", itemBox.m_mmBoxBorderWidth));

                                    new AlertDialog.Builder(EditTemplateActivity.this)
                                            .setView(layoutEditBox)
                                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Context context = layoutEditBox.getContext();
                                                    // The border colour is set to black on every OK,
                                                    // whatever it was before.
                                                    itemBox.m_boxBorderColor = Color.BLACK;
                                                    try {
                                                        itemBox.m_mmx = Double.parseDouble(editTextBoxLeft.getText().toString());
                                                        itemBox.m_mmy = Double.parseDouble(editTextBoxTop.getText().toString());
                                                        itemBox.m_mmw = Double.parseDouble(editTextBoxWidth.getText().toString());
                                                        itemBox.m_mmh = Double.parseDouble(editTextBoxHeight.getText().toString());
                                                        itemBox.m_mmBoxBorderWidth = Double.parseDouble(editTextBoxBorderThickness.getText().toString());
                                                    }catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    itemBox.renderContent();
                                                    itemBox.updateView();
                                                    mUndoRedoManager.Stage();
                                                }
                                            })
                                            .setNegativeButton(R.string.dialog_cancel, null)
                                            .show();
                                }
                                break;
                            }
                            // Edits a bitmap's position and size only; the image pixels are kept
                            // and drawn into the new size on render.
                            case 7: { // bitmap
                                if (DSItemBitmap.class.isInstance(itemView)) {
                                    DSItemBitmap itemBitmap = (DSItemBitmap) itemView;

                                    View layoutEditBitmap = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_bitmap, null);
                                    EditText editTextBitmapLeft = layoutEditBitmap.findViewById(R.id.editTextBitmapLeft);
                                    EditText editTextBitmapTop = layoutEditBitmap.findViewById(R.id.editTextBitmapTop);
                                    EditText editTextBitmapWidth = layoutEditBitmap.findViewById(R.id.editTextBitmapWidth);
                                    EditText editTextBitmapHeight = layoutEditBitmap.findViewById(R.id.editTextBitmapHeight);

                                    editTextBitmapLeft.setText(String.format("%.2f", itemBitmap.m_mmx));
                                    editTextBitmapTop.setText(String.format("%.2f", itemBitmap.m_mmy));
                                    editTextBitmapWidth.setText(String.format("%.2f", itemBitmap.m_mmw));
                                    editTextBitmapHeight.setText(String.format("%.2f", itemBitmap.m_mmh));

                                    new AlertDialog.Builder(EditTemplateActivity.this)
                                            .setView(layoutEditBitmap)
                                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Context context = layoutEditBitmap.getContext();
                                                    // The four values share one try block, so the fields
                                                    // parsed before a bad one are applied and the rest
                                                    // keep their values.
                                                    try {
                                                        itemBitmap.m_mmx = Double.parseDouble(editTextBitmapLeft.getText().toString());
                                                        itemBitmap.m_mmy = Double.parseDouble(editTextBitmapTop.getText().toString());
                                                        itemBitmap.m_mmw = Double.parseDouble(editTextBitmapWidth.getText().toString());
                                                        itemBitmap.m_mmh = Double.parseDouble(editTextBitmapHeight.getText().toString());
                                                    }catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    itemBitmap.renderContent();
                                                    itemBitmap.updateView();
                                                    mUndoRedoManager.Stage();
                                                }
                                            })
                                            .setNegativeButton(R.string.dialog_cancel, null)
                                            .show();
                                }
                                break;
                            }
                            // Edits the V1 text form, which adds a fixed box size, line spacing,
                            // alignment within the box, underline and alpha to the fields of plain
                            // text.
                            case 8: { // text V1
                                if (DSItemTextV1.class.isInstance(itemView)) {
                                    DSItemTextV1 itemText = (DSItemTextV1) itemView;
                                    EPLStringData eplString = (EPLStringData) (itemText.m_itemData);

                                    View layoutEditText = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_text_v1, null);
                                    EditText editTextTextData = layoutEditText.findViewById(R.id.editTextTextData);
                                    EditText editTextTextLeft = layoutEditText.findViewById(R.id.editTextTextLeft);
                                    EditText editTextTextTop = layoutEditText.findViewById(R.id.editTextTextTop);
                                    EditText editTextTextWidth = layoutEditText.findViewById(R.id.editTextTextWidth);
                                    EditText editTextTextHeight = layoutEditText.findViewById(R.id.editTextTextHeight);
                                    Spinner spinnerTextFontSize = layoutEditText.findViewById(R.id.spinnerTextFontSize);
                                    EditText editTextTextLineSpacing = layoutEditText.findViewById(R.id.editTextTextLineSpacing);
                                    Spinner spinnerTextWidthScale = layoutEditText.findViewById(R.id.spinnerTextWidthScale);
                                    Spinner spinnerTextHeightScale = layoutEditText.findViewById(R.id.spinnerTextHeightScale);
                                    Spinner spinnerTextHorizontalAlignment = layoutEditText.findViewById(R.id.spinnerTextHorizontalAlignment);
                                    Spinner spinnerTextVerticalAlignment = layoutEditText.findViewById(R.id.spinnerTextVerticalAlignment);
                                    CheckBox checkBoxTextBold = layoutEditText.findViewById(R.id.checkBoxTextBold);
                                    CheckBox checkBoxTextInverse = layoutEditText.findViewById(R.id.checkBoxTextInverse);
                                    CheckBox checkBoxTextUnderline = layoutEditText.findViewById(R.id.checkBoxTextUnderline);
                                    Spinner spinnerTextAlpha = layoutEditText.findViewById(R.id.spinnerTextAlpha);
                                    Spinner spinnerTextRotation = layoutEditText.findViewById(R.id.spinnerTextRotation);

                                    editTextTextData.setText(eplString.m_str);
                                    editTextTextLeft.setText(String.format("%.2f", itemText.m_mmx));
                                    editTextTextTop.setText(String.format("%.2f", itemText.m_mmy));
                                    editTextTextWidth.setText(String.format("%.2f", itemText.m_mmw));
                                    editTextTextHeight.setText(String.format("%.2f", itemText.m_mmh));
                                    for(int i = 0; i < spinnerTextFontSize.getCount(); i++) {
                                        if(String.format("%d", itemText.m_fontSize).equals(spinnerTextFontSize.getItemAtPosition(i))) {
                                            spinnerTextFontSize.setSelection(i);
                                            break;
                                        }
                                    }
                                    // Line spacing is shown as a whole number and parsed back as
                                    // an integer on OK.
                                    editTextTextLineSpacing.setText(String.format("%d", itemText.m_lineSpacing));
                                    spinnerTextWidthScale.setSelection(itemText.m_widthScale - 1);
                                    spinnerTextHeightScale.setSelection(itemText.m_heightScale - 1);
                                    // alignment flags: 1/2/4 = left/center/right, 0x10/0x20/0x40 = top/center/bottom
                                    switch (itemText.m_textAlignment & 0x07) {
                                        case 0x01:
                                            spinnerTextHorizontalAlignment.setSelection(0);
                                            break;
                                        case 0x02:
                                            spinnerTextHorizontalAlignment.setSelection(1);
                                            break;
                                        case 0x04:
                                            spinnerTextHorizontalAlignment.setSelection(2);
                                            break;
                                    }
                                    // The vertical part uses the upper bits, so 0x42 gives 0x02
                                    // (center) here and 0x40 (bottom) in this switch, selecting
                                    // positions 1 and 2.
                                    switch (itemText.m_textAlignment & 0x70) {
                                        case 0x10:
                                            spinnerTextVerticalAlignment.setSelection(0);
                                            break;
                                        case 0x20:
                                            spinnerTextVerticalAlignment.setSelection(1);
                                            break;
                                        case 0x40:
                                            spinnerTextVerticalAlignment.setSelection(2);
                                            break;
                                    }
                                    checkBoxTextBold.setChecked(itemText.m_bold);
                                    checkBoxTextInverse.setChecked(itemText.m_inverse);
                                    checkBoxTextUnderline.setChecked(itemText.m_underline);
                                    // Alpha is shown in steps of 0.1; rounding is needed because
                                    // 0.5 / 0.1 evaluates to a value just below 5, which would
                                    // truncate to 4.
                                    spinnerTextAlpha.setSelection((int)Math.round(itemText.m_alpha / 0.1));
                                    spinnerTextRotation.setSelection((int)Math.round(itemText.m_rotation / 90));

                                    new AlertDialog.Builder(EditTemplateActivity.this)
                                            .setView(layoutEditText)
                                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Context context = layoutEditText.getContext();
                                                    if(!EPLPageData.checkFormat(editTextTextData.getText().toString())) {
                                                        Toast.makeText(context, R.string.edittemplate_string_format_invalid, Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }
                                                    itemText.m_itemData = new EPLStringData(editTextTextData.getText().toString());
                                                    itemText.m_data = mPageData.translate(itemText.m_itemData);
                                                    // The font type and name are reset on each OK, so
                                                    // any font set on the item by other means is
                                                    // replaced by the default.
                                                    itemText.m_fontType = 0;
                                                    itemText.m_fontName = "";
                                                    try {
                                                        itemText.m_fontSize = Integer.parseInt(String.valueOf(spinnerTextFontSize.getSelectedItem()));
                                                    }catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    try {
                                                        // Line spacing has its own try block, so a bad value
                                                        // only keeps the old spacing and the following
                                                        // fields still update.
                                                        itemText.m_lineSpacing = Integer.parseInt(editTextTextLineSpacing.getText().toString());
                                                    }catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    itemText.m_widthScale = spinnerTextWidthScale.getSelectedItemPosition() + 1;
                                                    itemText.m_heightScale = spinnerTextHeightScale.getSelectedItemPosition() + 1;
                                                    // The alignment is rebuilt from zero so old bits
                                                    // never stay behind; choosing center and bottom
                                                    // gives 0x02 | 0x40 = 0x42.
                                                    itemText.m_textAlignment = 0;
                                                    switch (spinnerTextHorizontalAlignment.getSelectedItemPosition()) {
                                                        case 0:
                                                            itemText.m_textAlignment |= 0x01;
                                                            break;
                                                        case 1:
                                                            itemText.m_textAlignment |= 0x02;
                                                            break;
                                                        case 2:
                                                            itemText.m_textAlignment |= 0x04;
                                                            break;
                                                    }
                                                    switch (spinnerTextVerticalAlignment.getSelectedItemPosition()) {
                                                        case 0:
                                                            itemText.m_textAlignment |= 0x10;
                                                            break;
                                                        case 1:
                                                            itemText.m_textAlignment |= 0x20;
                                                            break;
                                                        case 2:
                                                            itemText.m_textAlignment |= 0x40;
                                                            break;
                                                    }
                                                    itemText.m_bold = checkBoxTextBold.isChecked();
                                                    itemText.m_inverse = checkBoxTextInverse.isChecked();
                                                    itemText.m_underline = checkBoxTextUnderline.isChecked();
                                                    try {
                                                        // Alpha comes from the spinner's text, e.g. "0.3"
                                                        // becomes 0.3; if it does not parse, the previous
                                                        // alpha stays.
                                                        itemText.m_alpha = Double.parseDouble(String.valueOf(spinnerTextAlpha.getSelectedItem()));
                                                    }catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    itemText.m_rotation = 90 * spinnerTextRotation.getSelectedItemPosition();
                                                    // The four box values share one try block, so a bad
                                                    // width keeps the new position and the old size.
                                                    try {
                                                        itemText.m_mmx = Double.parseDouble(editTextTextLeft.getText().toString());
                                                        itemText.m_mmy = Double.parseDouble(editTextTextTop.getText().toString());
                                                        itemText.m_mmw = Double.parseDouble(editTextTextWidth.getText().toString());
                                                        itemText.m_mmh = Double.parseDouble(editTextTextHeight.getText().toString());
                                                    }catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    itemText.renderContent();
                                                    itemText.updateView();
                                                    selectionChanged(mPageView);
                                                    mUndoRedoManager.Stage();
                                                }
                                            })
                                            .setNegativeButton(R.string.dialog_cancel, null)
                                            .show();
                                }
                                break;
                            }
                            // Edits the V1 barcode, which adds horizontal and vertical alignment
                            // bits to the fields of the plain barcode.
                            case 9: { // 1D barcode V1
                                if (DSItemBarcodeV1.class.isInstance(itemView)) {
                                    DSItemBarcodeV1 itemBarcode = (DSItemBarcodeV1) itemView;
                                    EPLStringData eplString = (EPLStringData) (itemBarcode.m_itemData);

                                    View layoutEditBarcode = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_barcode_v1, null);
                                    EditText editTextBarcodeData = layoutEditBarcode.findViewById(R.id.editTextBarcodeData);
                                    EditText editTextBarcodeLeft = layoutEditBarcode.findViewById(R.id.editTextBarcodeLeft);
                                    EditText editTextBarcodeTop = layoutEditBarcode.findViewById(R.id.editTextBarcodeTop);
                                    EditText editTextBarcodeHeight = layoutEditBarcode.findViewById(R.id.editTextBarcodeHeight);
                                    Spinner spinnerBarcodeUnitWidth = layoutEditBarcode.findViewById(R.id.spinnerBarcodeUnitWidth);
                                    Spinner spinnerBarcodeType = layoutEditBarcode.findViewById(R.id.spinnerBarcodeType);
                                    Spinner spinnerBarcodeReadableTextPosition = layoutEditBarcode.findViewById(R.id.spinnerBarcodeReadableTextPosition);
                                    Spinner spinnerBarcodeHorizontalAlignment = layoutEditBarcode.findViewById(R.id.spinnerBarcodeHorizontalAlignment);
                                    Spinner spinnerBarcodeVerticalAlignment = layoutEditBarcode.findViewById(R.id.spinnerBarcodeVerticalAlignment);
                                    Spinner spinnerBarcodeRotation = layoutEditBarcode.findViewById(R.id.spinnerBarcodeRotation);

                                    editTextBarcodeData.setText(eplString.m_str);
                                    editTextBarcodeLeft.setText(String.format("%.2f", itemBarcode.m_mmx));
                                    editTextBarcodeTop.setText(String.format("%.2f", itemBarcode.m_mmy));
                                    editTextBarcodeHeight.setText(String.format("%.2f", itemBarcode.m_mmBarcodeHeight));
                                    spinnerBarcodeUnitWidth.setSelection(itemBarcode.m_barcodeUnitWidth - 1);
                                    // The V1 class has its own ITF14 constant, also placed at
                                    // spinner position 11.
                                    if (itemBarcode.m_barcodeType == DSItemBarcodeV1.BarcodeV1TypeITF14) {
                                        spinnerBarcodeType.setSelection(11);
                                    } else {
                                        spinnerBarcodeType.setSelection(itemBarcode.m_barcodeType);
                                    }
                                    spinnerBarcodeReadableTextPosition.setSelection(itemBarcode.m_barcodeTextPosition);
                                    // Alignment bits are read the same way as for V1 text: the low
                                    // three bits give the horizontal position and 0x10, 0x20 and
                                    // 0x40 the vertical one.
                                    switch (itemBarcode.m_barcodeAlignment & 0x07) {
                                        case 0x01:
                                            spinnerBarcodeHorizontalAlignment.setSelection(0);
                                            break;
                                        case 0x02:
                                            spinnerBarcodeHorizontalAlignment.setSelection(1);
                                            break;
                                        case 0x04:
                                            spinnerBarcodeHorizontalAlignment.setSelection(2);
                                            break;
                                    }
                                    switch (itemBarcode.m_barcodeAlignment & 0x70) {
                                        case 0x10:
                                            spinnerBarcodeVerticalAlignment.setSelection(0);
                                            break;
                                        case 0x20:
                                            spinnerBarcodeVerticalAlignment.setSelection(1);
                                            break;
                                        case 0x40:
                                            spinnerBarcodeVerticalAlignment.setSelection(2);
                                            break;
                                    }
                                    spinnerBarcodeRotation.setSelection((int)Math.round(itemBarcode.m_rotation / 90));

                                    // Captured after all presets so the first callback from the
                                    // spinner restores the item's own string rather than a sample.
                                    final int spinnerBarcodeTypeDefaultSelection = spinnerBarcodeType.getSelectedItemPosition();

                                    spinnerBarcodeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                                        @Override
                                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                            if(i != spinnerBarcodeTypeDefaultSelection) {
                                                String[] defaultContents = {"12345678901", "123456", "123456789012", "1234567", "39", "25", "A123456A", "93", "No.123456", "11", "123456", "12345678901234"};
                                                editTextBarcodeData.setText("\"" + defaultContents[i] + "\"");
                                            }else {
                                                editTextBarcodeData.setText(eplString.m_str);
                                            }
                                        }
                                        @Override
                                        public void onNothingSelected(AdapterView<?> adapterView) {

                                        }
                                    });
                                    new AlertDialog.Builder(EditTemplateActivity.this)
                                            .setView(layoutEditBarcode)
                                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Context context = layoutEditBarcode.getContext();
                                                    if(!EPLPageData.checkFormat(editTextBarcodeData.getText().toString())) {
                                                        Toast.makeText(context, R.string.edittemplate_string_format_invalid, Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }
                                                    itemBarcode.m_itemData = new EPLStringData(editTextBarcodeData.getText().toString());
                                                    itemBarcode.m_data = mPageData.translate(itemBarcode.m_itemData);
                                                    itemBarcode.m_barcodeUnitWidth = spinnerBarcodeUnitWidth.getSelectedItemPosition() + 1;
                                                    itemBarcode.m_rotation = spinnerBarcodeRotation.getSelectedItemPosition() * 90;
                                                    if ("ITF14".equals(spinnerBarcodeType.getSelectedItem())) {
                                                        itemBarcode.m_barcodeType = DSItemBarcodeV1.BarcodeV1TypeITF14;
                                                    } else {
                                                        itemBarcode.m_barcodeType = spinnerBarcodeType.getSelectedItemPosition();
                                                    }
                                                    itemBarcode.m_barcodeTextPosition = spinnerBarcodeReadableTextPosition.getSelectedItemPosition();
                                                    // Cleared before rebuilding, so the result holds
                                                    // exactly one horizontal and one vertical bit, e.g.
                                                    // left and top give 0x11.
                                                    itemBarcode.m_barcodeAlignment = 0;
                                                    switch (spinnerBarcodeHorizontalAlignment.getSelectedItemPosition()) {
                                                        case 0:
                                                            itemBarcode.m_barcodeAlignment |= 0x01;
                                                            break;
                                                        case 1:
                                                            itemBarcode.m_barcodeAlignment |= 0x02;
                                                            break;
                                                        case 2:
                                                            itemBarcode.m_barcodeAlignment |= 0x04;
                                                            break;
                                                    }
                                                    switch (spinnerBarcodeVerticalAlignment.getSelectedItemPosition()) {
                                                        case 0:
                                                            itemBarcode.m_barcodeAlignment |= 0x10;
                                                            break;
                                                        case 1:
                                                            itemBarcode.m_barcodeAlignment |= 0x20;
                                                            break;
                                                        case 2:
                                                            itemBarcode.m_barcodeAlignment |= 0x40;
                                                            break;
                                                    }
                                                    // Position and height share one try block, so a bad
                                                    // height keeps the parsed position.
                                                    try {
                                                        itemBarcode.m_mmx = Double.parseDouble(editTextBarcodeLeft.getText().toString());
                                                        itemBarcode.m_mmy = Double.parseDouble(editTextBarcodeTop.getText().toString());
                                                        itemBarcode.m_mmBarcodeHeight = Double.parseDouble(editTextBarcodeHeight.getText().toString());
                                                    }catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    itemBarcode.renderContent();
                                                    itemBarcode.updateView();
                                                    selectionChanged(mPageView);
                                                    mUndoRedoManager.Stage();
                                                }
                                            })
                                            .setNegativeButton(R.string.dialog_cancel, null)
                                            .show();
                                }
                                break;
                            }
                            // Edits the V1 2D code, which adds alignment bits to the plain 2D
                            // code's fields.
                            case 10: { // 2D barcode V1
                                if (DSItemQrcodeV1.class.isInstance(itemView)) {
                                    DSItemQrcodeV1 itemQrcode = (DSItemQrcodeV1) itemView;
                                    EPLStringData eplString = (EPLStringData) (itemQrcode.m_itemData);

                                    View layoutEditQrcode = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_qrcode_v1, null);
                                    EditText editTextQrcodeData = layoutEditQrcode.findViewById(R.id.editTextQrcodeData);
                                    EditText editTextQrcodeLeft = layoutEditQrcode.findViewById(R.id.editTextQrcodeLeft);
                                    EditText editTextQrcodeTop = layoutEditQrcode.findViewById(R.id.editTextQrcodeTop);
                                    Spinner spinnerQrcodeUnitWidth = layoutEditQrcode.findViewById(R.id.spinnerQrcodeUnitWidth);
                                    Spinner spinnerQrcodeErrorCorrection = layoutEditQrcode.findViewById(R.id.spinnerQrcodeErrorCorrection);
                                    Spinner spinnerQrcodeHorizontalAlignment = layoutEditQrcode.findViewById(R.id.spinnerQrcodeHorizontalAlignment);
                                    Spinner spinnerQrcodeVerticalAlignment = layoutEditQrcode.findViewById(R.id.spinnerQrcodeVerticalAlignment);

                                    editTextQrcodeData.setText(eplString.m_str);
                                    editTextQrcodeLeft.setText(String.format("%.2f", itemQrcode.m_mmx));
                                    editTextQrcodeTop.setText(String.format("%.2f", itemQrcode.m_mmy));
                                    spinnerQrcodeUnitWidth.setSelection(itemQrcode.m_unitWidth - 1);
                                    spinnerQrcodeErrorCorrection.setSelection(itemQrcode.m_ecc);
                                    // Low bits select the horizontal spinner position and bits
                                    // 0x10 to 0x40 the vertical one; values matching no case leave
                                    // the layout default.
                                    switch (itemQrcode.m_qrcodeAlignment & 0x07) {
                                        case 0x01:
                                            spinnerQrcodeHorizontalAlignment.setSelection(0);
                                            break;
                                        case 0x02:
                                            spinnerQrcodeHorizontalAlignment.setSelection(1);
                                            break;
                                        case 0x04:
                                            spinnerQrcodeHorizontalAlignment.setSelection(2);
                                            break;
                                    }
                                    switch (itemQrcode.m_qrcodeAlignment & 0x70) {
                                        case 0x10:
                                            spinnerQrcodeVerticalAlignment.setSelection(0);
                                            break;
                                        case 0x20:
                                            spinnerQrcodeVerticalAlignment.setSelection(1);
                                            break;
                                        case 0x40:
                                            spinnerQrcodeVerticalAlignment.setSelection(2);
                                            break;
                                    }

                                    new AlertDialog.Builder(EditTemplateActivity.this)
                                            .setView(layoutEditQrcode)
                                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Context context = layoutEditQrcode.getContext();
                                                    if(!EPLPageData.checkFormat(editTextQrcodeData.getText().toString())) {
                                                        Toast.makeText(context, R.string.edittemplate_string_format_invalid, Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }
                                                    itemQrcode.m_itemData = new EPLStringData(editTextQrcodeData.getText().toString());
                                                    itemQrcode.m_data = mPageData.translate(itemQrcode.m_itemData);
                                                    itemQrcode.m_ecc = spinnerQrcodeErrorCorrection.getSelectedItemPosition();
                                                    itemQrcode.m_unitWidth = spinnerQrcodeUnitWidth.getSelectedItemPosition() + 1;
                                                    // Rebuilt from zero so center and center gives 0x02
                                                    // | 0x20 = 0x22.
                                                    itemQrcode.m_qrcodeAlignment = 0;
                                                    switch (spinnerQrcodeHorizontalAlignment.getSelectedItemPosition()) {
                                                        case 0:
                                                            itemQrcode.m_qrcodeAlignment |= 0x01;
                                                            break;
                                                        case 1:
                                                            itemQrcode.m_qrcodeAlignment |= 0x02;
                                                            break;
                                                        case 2:
                                                            itemQrcode.m_qrcodeAlignment |= 0x04;
                                                            break;
                                                    }
                                                    switch (spinnerQrcodeVerticalAlignment.getSelectedItemPosition()) {
                                                        case 0:
                                                            itemQrcode.m_qrcodeAlignment |= 0x10;
                                                            break;
                                                        case 1:
                                                            itemQrcode.m_qrcodeAlignment |= 0x20;
                                                            break;
                                                        case 2:
                                                            itemQrcode.m_qrcodeAlignment |= 0x40;
                                                            break;
                                                    }
                                                    try {
                                                        itemQrcode.m_mmx = Double.parseDouble(editTextQrcodeLeft.getText().toString());
                                                        itemQrcode.m_mmy = Double.parseDouble(editTextQrcodeTop.getText().toString());
                                                    }catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    itemQrcode.renderContent();
                                                    itemQrcode.updateView();
                                                    selectionChanged(mPageView);
                                                    mUndoRedoManager.Stage();
                                                }
                                            })
                                            .setNegativeButton(R.string.dialog_cancel, null)
                                            .show();
                                }
                                break;
                            }
                            // Edits the V1 line by start point, length and thickness; its angle is
                            // not in the dialog and is changed with the degree buttons.
                            case 11: { // line V1
                                if (DSItemLineV1.class.isInstance(itemView)) {
                                    DSItemLineV1 itemLine = (DSItemLineV1) itemView;

                                    View layoutEditLine = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_line_v1, null);
                                    EditText editTextLineStartX = layoutEditLine.findViewById(R.id.editTextLineStartX);
                                    EditText editTextLineStartY = layoutEditLine.findViewById(R.id.editTextLineStartY);
                                    EditText editTextLineLength = layoutEditLine.findViewById(R.id.editTextLineLength);
                                    EditText editTextLineThickness = layoutEditLine.findViewById(R.id.editTextLineThickness);
                                    Spinner spinnerLineColor = layoutEditLine.findViewById(R.id.spinnerLineColor);

                                    DSUtils.DSMathUtils.QPointF startPos = new DSUtils.DSMathUtils.QPointF();
                                    DSUtils.DSMathUtils.QPointF endPos = new DSUtils.DSMathUtils.QPointF();
                                    // Only the start point is shown; the end point is computed but
                                    // not used because this form stores a length instead.
                                    DSUtils.getLine_StartPos_EndPos(itemLine, startPos, endPos);
                                    editTextLineStartX.setText(String.format("%.2f", startPos.x));
                                    editTextLineStartY.setText(String.format("%.2f", startPos.y));
                                    editTextLineLength.setText(String.format("%.2f", itemLine.m_mmLineLength));
                                    editTextLineThickness.setText(String.format("%.2f", itemLine.m_mmLineThickness));
                                    if(itemLine.m_lineColor == Color.BLACK) {
                                        spinnerLineColor.setSelection(0);
                                    }else {
                                        spinnerLineColor.setSelection(1);
                                    }

                                    new AlertDialog.Builder(EditTemplateActivity.this)
                                            .setView(layoutEditLine)
                                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Context context = layoutEditLine.getContext();
                                                    if(spinnerLineColor.getSelectedItemPosition() == 0) {
                                                        itemLine.m_lineColor = Color.BLACK;
                                                    }else {
                                                        itemLine.m_lineColor = Color.WHITE;
                                                    }
                                                    try {
                                                        double startX = Double.parseDouble(editTextLineStartX.getText().toString());
                                                        double startY = Double.parseDouble(editTextLineStartY.getText().toString());
                                                        double length = Double.parseDouble(editTextLineLength.getText().toString());
                                                        double thickness = Double.parseDouble(editTextLineThickness.getText().toString());
                                                        // The item's current rotation is passed back as the
                                                        // angle so editing length or thickness keeps the
                                                        // line's direction; nothing changes unless all four
                                                        // numbers parse.
                                                        DSUtils.setLine_StartPos_Length_Thickness_Degree(itemLine, startX, startY, length, thickness, itemLine.m_rotation);
                                                    }catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    itemLine.renderContent();
                                                    itemLine.updateView();
                                                    mUndoRedoManager.Stage();
                                                }
                                            })
                                            .setNegativeButton(R.string.dialog_cancel, null)
                                            .show();
                                }
                                break;
                            }
                        }
                    }
                }
                break;
            }
            // Adds a plain text item through the same dialog used for editing, filled with
            // presets; the item is created only when OK is pressed, so cancelling adds nothing.
            case R.id.llText: {
                if(mPageView != null) {
                    View layoutEditText = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_text, null);
                    EditText editTextTextData = layoutEditText.findViewById(R.id.editTextTextData);
                    EditText editTextTextLeft = layoutEditText.findViewById(R.id.editTextTextLeft);
                    EditText editTextTextTop = layoutEditText.findViewById(R.id.editTextTextTop);
                    Spinner spinnerTextFontSize = layoutEditText.findViewById(R.id.spinnerTextFontSize);
                    Spinner spinnerTextWidthScale = layoutEditText.findViewById(R.id.spinnerTextWidthScale);
                    Spinner spinnerTextHeightScale = layoutEditText.findViewById(R.id.spinnerTextHeightScale);
                    CheckBox checkBoxTextBold = layoutEditText.findViewById(R.id.checkBoxTextBold);
                    CheckBox checkBoxTextInverse = layoutEditText.findViewById(R.id.checkBoxTextInverse);
                    Spinner spinnerTextRotation = layoutEditText.findViewById(R.id.spinnerTextRotation);

                    // Preset placeholder string, already wrapped in double quotes like the barcode
                    // samples so it is taken as literal text.
                    editTextTextData.setText("\"\u8bf7\u8f93\u5165\u5185\u5bb9\"");
                    // Proposes a spot below the existing items, or the top-left corner when the
                    // page is full.
                    PointF newPos = suitableNewItemPosition();
                    editTextTextLeft.setText(String.format("%.2f", newPos.x));
                    editTextTextTop.setText(String.format("%.2f", newPos.y));
                    // Spinner presets: font size at position 3, scales of 1, no bold or inverse,
                    // no rotation.
                    spinnerTextFontSize.setSelection(3);
                    spinnerTextWidthScale.setSelection(0);
                    spinnerTextHeightScale.setSelection(0);
                    checkBoxTextBold.setChecked(false);
                    checkBoxTextInverse.setChecked(false);
                    spinnerTextRotation.setSelection(0);

                    new AlertDialog.Builder(EditTemplateActivity.this)
                            .setView(layoutEditText)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Context context = layoutEditText.getContext();
                                    if(!EPLPageData.checkFormat(editTextTextData.getText().toString())) {
                                        Toast.makeText(context, R.string.edittemplate_string_format_invalid, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // The item takes the dialog's context and copies the page's
                                    // dpi and scale before rendering, so it is drawn at the page's
                                    // resolution and current zoom.
                                    DSItemText itemText = new DSItemText(context);
                                    itemText.m_dpi = mPageView.m_dpi;
                                    itemText.m_scale = mPageView.m_scale;
                                    // The data string and its translated form are set together, as
                                    // when editing, so the drawn text resolves variables from the
                                    // start.
                                    itemText.m_itemData = new EPLStringData(editTextTextData.getText().toString());
                                    itemText.m_data = mPageData.translate(itemText.m_itemData);
                                    itemText.m_fontType = 0;
                                    itemText.m_fontName = "";
                                    try {
                                        itemText.m_fontSize = Integer.parseInt(String.valueOf(spinnerTextFontSize.getSelectedItem()));
                                    }catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    itemText.m_widthScale = spinnerTextWidthScale.getSelectedItemPosition() + 1;
                                    itemText.m_heightScale = spinnerTextHeightScale.getSelectedItemPosition() + 1;
                                    itemText.m_bold = checkBoxTextBold.isChecked();
                                    itemText.m_inverse = checkBoxTextInverse.isChecked();
                                    itemText.m_rotation = 90 * spinnerTextRotation.getSelectedItemPosition();
                                    try {
                                        itemText.m_mmx = Double.parseDouble(editTextTextLeft.getText().toString());
                                        itemText.m_mmy = Double.parseDouble(editTextTextTop.getText().toString());
                                    }catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    itemText.renderContent();
                                    itemText.updateView();
                                    // Added to the page, made the only selection so its bars and
                                    // text appear, then staged so undo removes the new item in one
                                    // step.
                                    mPageView.addChildItemView(itemText);
                                    DSUtils.selectOnlyOneItemViewInPageView(mPageView, itemText);
                                    mUndoRedoManager.Stage();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .show();
                }
                break;
            }
            // Adds a V1 text item with a 30 x 3 mm box, zero line spacing, left-top alignment and
            // full presets; unlike the other add cases it does not check mPageView for null.
            case R.id.llTextV1: {
                View layoutEditText = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_text_v1, null);
                EditText editTextTextData = layoutEditText.findViewById(R.id.editTextTextData);
                EditText editTextTextLeft = layoutEditText.findViewById(R.id.editTextTextLeft);
                EditText editTextTextTop = layoutEditText.findViewById(R.id.editTextTextTop);
                EditText editTextTextWidth = layoutEditText.findViewById(R.id.editTextTextWidth);
                EditText editTextTextHeight = layoutEditText.findViewById(R.id.editTextTextHeight);
                Spinner spinnerTextFontSize = layoutEditText.findViewById(R.id.spinnerTextFontSize);
                EditText editTextTextLineSpacing = layoutEditText.findViewById(R.id.editTextTextLineSpacing);
                Spinner spinnerTextWidthScale = layoutEditText.findViewById(R.id.spinnerTextWidthScale);
                Spinner spinnerTextHeightScale = layoutEditText.findViewById(R.id.spinnerTextHeightScale);
                Spinner spinnerTextHorizontalAlignment = layoutEditText.findViewById(R.id.spinnerTextHorizontalAlignment);
                Spinner spinnerTextVerticalAlignment = layoutEditText.findViewById(R.id.spinnerTextVerticalAlignment);
                CheckBox checkBoxTextBold = layoutEditText.findViewById(R.id.checkBoxTextBold);
                CheckBox checkBoxTextInverse = layoutEditText.findViewById(R.id.checkBoxTextInverse);
                CheckBox checkBoxTextUnderline = layoutEditText.findViewById(R.id.checkBoxTextUnderline);
                Spinner spinnerTextAlpha = layoutEditText.findViewById(R.id.spinnerTextAlpha);
                Spinner spinnerTextRotation = layoutEditText.findViewById(R.id.spinnerTextRotation);

                editTextTextData.setText("\"\u8bf7\u8f93\u5165\u5185\u5bb9\"");
                PointF newPos = suitableNewItemPosition();
                editTextTextLeft.setText(String.format("%.2f", newPos.x));
                editTextTextTop.setText(String.format("%.2f", newPos.y));
                // Width and height are preset as plain whole numbers rather than formatted
                // decimals; both parse the same way on OK.
                editTextTextWidth.setText("30");
                editTextTextHeight.setText("3");
                spinnerTextFontSize.setSelection(3);
                editTextTextLineSpacing.setText("0");
                spinnerTextWidthScale.setSelection(0);
                spinnerTextHeightScale.setSelection(0);
                spinnerTextHorizontalAlignment.setSelection(0);
                spinnerTextVerticalAlignment.setSelection(0);
                checkBoxTextBold.setChecked(false);
                checkBoxTextInverse.setChecked(false);
                checkBoxTextUnderline.setChecked(false);
                // Alpha position 0 and rotation position 0 select the first entries of their
                // spinners.
                spinnerTextAlpha.setSelection(0);
                spinnerTextRotation.setSelection(0);

                new AlertDialog.Builder(EditTemplateActivity.this)
                        .setView(layoutEditText)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Context context = layoutEditText.getContext();
                                if(!EPLPageData.checkFormat(editTextTextData.getText().toString())) {
                                    Toast.makeText(context, R.string.edittemplate_string_format_invalid, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Created only on OK; the page's dpi and scale are copied first so
                                // rendering uses the page's resolution and zoom.
                                DSItemTextV1 itemText = new DSItemTextV1(context);
                                itemText.m_dpi = mPageView.m_dpi;
                                itemText.m_scale = mPageView.m_scale;
                                itemText.m_itemData = new EPLStringData(editTextTextData.getText().toString());
                                itemText.m_data = mPageData.translate(itemText.m_itemData);
                                itemText.m_fontType = 0;
                                itemText.m_fontName = "";
                                try {
                                    itemText.m_fontSize = Integer.parseInt(String.valueOf(spinnerTextFontSize.getSelectedItem()));
                                }catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                try {
                                    itemText.m_lineSpacing = Integer.parseInt(editTextTextLineSpacing.getText().toString());
                                }catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                itemText.m_widthScale = spinnerTextWidthScale.getSelectedItemPosition() + 1;
                                itemText.m_heightScale = spinnerTextHeightScale.getSelectedItemPosition() + 1;
                                // Alignment starts at zero and gets one horizontal and one
                                // vertical bit; the presets give left and top, 0x01 | 0x10 = 0x11.
                                itemText.m_textAlignment = 0;
                                switch (spinnerTextHorizontalAlignment.getSelectedItemPosition()) {
                                    case 0:
                                        itemText.m_textAlignment |= 0x01;
                                        break;
                                    case 1:
                                        itemText.m_textAlignment |= 0x02;
                                        break;
                                    case 2:
                                        itemText.m_textAlignment |= 0x04;
                                        break;
                                }
                                switch (spinnerTextVerticalAlignment.getSelectedItemPosition()) {
                                    case 0:
                                        itemText.m_textAlignment |= 0x10;
                                        break;
                                    case 1:
                                        itemText.m_textAlignment |= 0x20;
                                        break;
                                    case 2:
                                        itemText.m_textAlignment |= 0x40;
                                        break;
                                }
                                itemText.m_bold = checkBoxTextBold.isChecked();
                                itemText.m_inverse = checkBoxTextInverse.isChecked();
                                itemText.m_underline = checkBoxTextUnderline.isChecked();
                                try {
                                    itemText.m_alpha = Double.parseDouble(String.valueOf(spinnerTextAlpha.getSelectedItem()));
                                }catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                itemText.m_rotation = 90 * spinnerTextRotation.getSelectedItemPosition();
                                // Unlike the other add cases, a parse failure here resets all four
                                // values to a 30 x 10 mm box at the origin instead of keeping
                                // partial input.
                                try {
                                    itemText.m_mmx = Double.parseDouble(editTextTextLeft.getText().toString());
                                    itemText.m_mmy = Double.parseDouble(editTextTextTop.getText().toString());
                                    itemText.m_mmw = Double.parseDouble(editTextTextWidth.getText().toString());
                                    itemText.m_mmh = Double.parseDouble(editTextTextHeight.getText().toString());
                                }catch (Throwable e) {
                                    e.printStackTrace();
                                    itemText.m_mmx = 0;
                                    itemText.m_mmy = 0;
                                    itemText.m_mmw = 30;
                                    itemText.m_mmh = 10;
                                }
                                itemText.renderContent();
                                itemText.updateView();
                                // Add, select alone, then stage, the same order used for every new
                                // item.
                                mPageView.addChildItemView(itemText);
                                DSUtils.selectOnlyOneItemViewInPageView(mPageView, itemText);
                                mUndoRedoManager.Stage();
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .show();
                break;
            }
            // Adds a plain 1D barcode with a 6 mm bar height, unit width 2, type position 8 and
            // readable text at position 1.
            case R.id.llBarcode: {
                if(mPageView != null) {
                    View layoutEditBarcode = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_barcode, null);
                    EditText editTextBarcodeData = layoutEditBarcode.findViewById(R.id.editTextBarcodeData);
                    EditText editTextBarcodeLeft = layoutEditBarcode.findViewById(R.id.editTextBarcodeLeft);
                    EditText editTextBarcodeTop = layoutEditBarcode.findViewById(R.id.editTextBarcodeTop);
                    EditText editTextBarcodeHeight = layoutEditBarcode.findViewById(R.id.editTextBarcodeHeight);
                    Spinner spinnerBarcodeUnitWidth = layoutEditBarcode.findViewById(R.id.spinnerBarcodeUnitWidth);
                    Spinner spinnerBarcodeType = layoutEditBarcode.findViewById(R.id.spinnerBarcodeType);
                    Spinner spinnerBarcodeReadableTextPosition = layoutEditBarcode.findViewById(R.id.spinnerBarcodeReadableTextPosition);
                    Spinner spinnerBarcodeRotation = layoutEditBarcode.findViewById(R.id.spinnerBarcodeRotation);

                    editTextBarcodeData.setText("\"No.123456\"");
                    PointF newPos = suitableNewItemPosition();
                    editTextBarcodeLeft.setText(String.format("%.2f", newPos.x));
                    editTextBarcodeTop.setText(String.format("%.2f", newPos.y));
                    editTextBarcodeHeight.setText("6");
                    spinnerBarcodeUnitWidth.setSelection(1);
                    // Type position 8 matches the "No.123456" sample, so the spinner's first
                    // callback rewrites the data with the same text it already shows.
                    spinnerBarcodeType.setSelection(8);
                    spinnerBarcodeReadableTextPosition.setSelection(1);
                    spinnerBarcodeRotation.setSelection(0);

                    // There is no default-position comparison when adding: every type choice
                    // replaces the data field with that type's quoted sample, discarding typed
                    // data.
                    spinnerBarcodeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            String[] defaultContents = {"12345678901", "123456", "123456789012", "1234567", "39", "25", "A123456A", "93", "No.123456", "11", "123456", "12345678901234"};
                            editTextBarcodeData.setText("\"" + defaultContents[i] + "\"");
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                    new AlertDialog.Builder(EditTemplateActivity.this)
                            .setView(layoutEditBarcode)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Context context = layoutEditBarcode.getContext();
                                    if(!EPLPageData.checkFormat(editTextBarcodeData.getText().toString())) {
                                        Toast.makeText(context, R.string.edittemplate_string_format_invalid, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // The barcode is created only on OK and gets the page's dpi
                                    // and scale before rendering.
                                    DSItemBarcode itemBarcode = new DSItemBarcode(context);
                                    itemBarcode.m_dpi = mPageView.m_dpi;
                                    itemBarcode.m_scale = mPageView.m_scale;
                                    itemBarcode.m_itemData = new EPLStringData(editTextBarcodeData.getText().toString());
                                    itemBarcode.m_data = mPageData.translate(itemBarcode.m_itemData);
                                    itemBarcode.m_barcodeUnitWidth = spinnerBarcodeUnitWidth.getSelectedItemPosition() + 1;
                                    itemBarcode.m_rotation = spinnerBarcodeRotation.getSelectedItemPosition() * 90;
                                    // ITF14 is recognised by its spinner text and stored as its
                                    // constant; other types store their spinner position.
                                    if ("ITF14".equals(spinnerBarcodeType.getSelectedItem())) {
                                        itemBarcode.m_barcodeType = DSItemBarcode.BarcodeTypeITF14;
                                    } else {
                                        itemBarcode.m_barcodeType = spinnerBarcodeType.getSelectedItemPosition();
                                    }
                                    itemBarcode.m_barcodeTextPosition = spinnerBarcodeReadableTextPosition.getSelectedItemPosition();
                                    // Position and height share one try block, so a bad height
                                    // keeps the parsed position and the item's own default height.
                                    try {
                                        itemBarcode.m_mmx = Double.parseDouble(editTextBarcodeLeft.getText().toString());
                                        itemBarcode.m_mmy = Double.parseDouble(editTextBarcodeTop.getText().toString());
                                        itemBarcode.m_mmBarcodeHeight = Double.parseDouble(editTextBarcodeHeight.getText().toString());
                                    }catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    itemBarcode.renderContent();
                                    itemBarcode.updateView();
                                    mPageView.addChildItemView(itemBarcode);
                                    DSUtils.selectOnlyOneItemViewInPageView(mPageView, itemBarcode);
                                    mUndoRedoManager.Stage();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .show();
                }
                break;
            }
            case R.id.llBarcodeV1: {
                // Adds a V1 barcode with the same presets as the plain one plus centred alignment
                // on both axes.
                if(mPageView != null) {
                    View layoutEditBarcode = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_barcode_v1, null);
                    EditText editTextBarcodeData = layoutEditBarcode.findViewById(R.id.editTextBarcodeData);
                    EditText editTextBarcodeLeft = layoutEditBarcode.findViewById(R.id.editTextBarcodeLeft);
                    EditText editTextBarcodeTop = layoutEditBarcode.findViewById(R.id.editTextBarcodeTop);
                    EditText editTextBarcodeHeight = layoutEditBarcode.findViewById(R.id.editTextBarcodeHeight);
                    Spinner spinnerBarcodeUnitWidth = layoutEditBarcode.findViewById(R.id.spinnerBarcodeUnitWidth);
                    Spinner spinnerBarcodeType = layoutEditBarcode.findViewById(R.id.spinnerBarcodeType);
                    Spinner spinnerBarcodeReadableTextPosition = layoutEditBarcode.findViewById(R.id.spinnerBarcodeReadableTextPosition);
                    Spinner spinnerBarcodeHorizontalAlignment = layoutEditBarcode.findViewById(R.id.spinnerBarcodeHorizontalAlignment);
                    Spinner spinnerBarcodeVerticalAlignment = layoutEditBarcode.findViewById(R.id.spinnerBarcodeVerticalAlignment);
                    Spinner spinnerBarcodeRotation = layoutEditBarcode.findViewById(R.id.spinnerBarcodeRotation);

                    editTextBarcodeData.setText("\"No.123456\"");
                    PointF newPos = suitableNewItemPosition();
                    editTextBarcodeLeft.setText(String.format("%.2f", newPos.x));
                    editTextBarcodeTop.setText(String.format("%.2f", newPos.y));
                    editTextBarcodeHeight.setText("6");
                    spinnerBarcodeUnitWidth.setSelection(1);
                    spinnerBarcodeType.setSelection(8);
                    spinnerBarcodeReadableTextPosition.setSelection(1);
                    // Position 1 on both alignment spinners gives 0x02 | 0x20 = 0x22 on OK.
                    spinnerBarcodeHorizontalAlignment.setSelection(1);
                    spinnerBarcodeVerticalAlignment.setSelection(1);
                    spinnerBarcodeRotation.setSelection(0);

                    spinnerBarcodeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            String[] defaultContents = {"12345678901", "123456", "123456789012", "1234567", "39", "25", "A123456A", "93", "No.123456", "11", "123456", "12345678901234"};
                            editTextBarcodeData.setText("\"" + defaultContents[i] + "\"");
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                    new AlertDialog.Builder(EditTemplateActivity.this)
                            .setView(layoutEditBarcode)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Context context = layoutEditBarcode.getContext();
                                    if(!EPLPageData.checkFormat(editTextBarcodeData.getText().toString())) {
                                        Toast.makeText(context, R.string.edittemplate_string_format_invalid, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // Created only on OK with the page's dpi and scale copied
                                    // before rendering.
                                    DSItemBarcodeV1 itemBarcode = new DSItemBarcodeV1(context);
                                    itemBarcode.m_dpi = mPageView.m_dpi;
                                    itemBarcode.m_scale = mPageView.m_scale;
                                    itemBarcode.m_itemData = new EPLStringData(editTextBarcodeData.getText().toString());
                                    itemBarcode.m_data = mPageData.translate(itemBarcode.m_itemData);
                                    itemBarcode.m_barcodeUnitWidth = spinnerBarcodeUnitWidth.getSelectedItemPosition() + 1;
                                    itemBarcode.m_rotation = spinnerBarcodeRotation.getSelectedItemPosition() * 90;
                                    if ("ITF14".equals(spinnerBarcodeType.getSelectedItem())) {
                                        itemBarcode.m_barcodeType = DSItemBarcodeV1.BarcodeV1TypeITF14;
                                    } else {
                                        itemBarcode.m_barcodeType = spinnerBarcodeType.getSelectedItemPosition();
                                    }
                                    itemBarcode.m_barcodeTextPosition = spinnerBarcodeReadableTextPosition.getSelectedItemPosition();
                                    // Starts from zero and adds one bit per axis, as when editing.
                                    itemBarcode.m_barcodeAlignment = 0;
                                    switch (spinnerBarcodeHorizontalAlignment.getSelectedItemPosition()) {
                                        case 0:
                                            itemBarcode.m_barcodeAlignment |= 0x01;
                                            break;
                                        case 1:
                                            itemBarcode.m_barcodeAlignment |= 0x02;
                                            break;
                                        case 2:
                                            itemBarcode.m_barcodeAlignment |= 0x04;
                                            break;
                                    }
                                    switch (spinnerBarcodeVerticalAlignment.getSelectedItemPosition()) {
                                        case 0:
                                            itemBarcode.m_barcodeAlignment |= 0x10;
                                            break;
                                        case 1:
                                            itemBarcode.m_barcodeAlignment |= 0x20;
                                            break;
                                        case 2:
                                            itemBarcode.m_barcodeAlignment |= 0x40;
                                            break;
                                    }
                                    // Position and height share one try block; a failure keeps
                                    // whatever was parsed before it.
                                    try {
                                        itemBarcode.m_mmx = Double.parseDouble(editTextBarcodeLeft.getText().toString());
                                        itemBarcode.m_mmy = Double.parseDouble(editTextBarcodeTop.getText().toString());
                                        itemBarcode.m_mmBarcodeHeight = Double.parseDouble(editTextBarcodeHeight.getText().toString());
                                    }catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    itemBarcode.renderContent();
                                    itemBarcode.updateView();
                                    mPageView.addChildItemView(itemBarcode);
                                    DSUtils.selectOnlyOneItemViewInPageView(mPageView, itemBarcode);
                                    mUndoRedoManager.Stage();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .show();
                }
                break;
            }
            // Adds a plain 2D code with unit width 4 (spinner position 3 plus 1) and the first
            // error correction level.
            case R.id.llQrcode: {
                if(mPageView != null) {
                    View layoutEditQrcode = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_qrcode, null);
                    EditText editTextQrcodeData = layoutEditQrcode.findViewById(R.id.editTextQrcodeData);
                    EditText editTextQrcodeLeft = layoutEditQrcode.findViewById(R.id.editTextQrcodeLeft);
                    EditText editTextQrcodeTop = layoutEditQrcode.findViewById(R.id.editTextQrcodeTop);
                    Spinner spinnerQrcodeUnitWidth = layoutEditQrcode.findViewById(R.id.spinnerQrcodeUnitWidth);
                    Spinner spinnerQrcodeErrorCorrection = layoutEditQrcode.findViewById(R.id.spinnerQrcodeErrorCorrection);

                    // Preset sample text in double quotes, shown until the user replaces it.
                    editTextQrcodeData.setText("\"\u4f60\u597d\"");
                    PointF newPos = suitableNewItemPosition();
                    editTextQrcodeLeft.setText(String.format("%.2f", newPos.x));
                    editTextQrcodeTop.setText(String.format("%.2f", newPos.y));
                    spinnerQrcodeUnitWidth.setSelection(3);
                    spinnerQrcodeErrorCorrection.setSelection(0);

                    new AlertDialog.Builder(EditTemplateActivity.this)
                            .setView(layoutEditQrcode)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Context context = layoutEditQrcode.getContext();
                                    if(!EPLPageData.checkFormat(editTextQrcodeData.getText().toString())) {
                                        Toast.makeText(context, R.string.edittemplate_string_format_invalid, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // The 2D code is created only on OK; its version is set to 0
                                    // and the page's dpi and scale are copied before rendering.
                                    DSItemQrcode itemQrcode = new DSItemQrcode(layoutEditQrcode.getContext());
                                    itemQrcode.m_dpi = mPageView.m_dpi;
                                    itemQrcode.m_scale = mPageView.m_scale;
                                    itemQrcode.m_itemData = new EPLStringData(editTextQrcodeData.getText().toString());
                                    itemQrcode.m_data = mPageData.translate(itemQrcode.m_itemData);
                                    itemQrcode.m_ecc = spinnerQrcodeErrorCorrection.getSelectedItemPosition();
                                    itemQrcode.m_unitWidth = spinnerQrcodeUnitWidth.getSelectedItemPosition() + 1;
                                    itemQrcode.m_version = 0;
                                    // Only the position is parsed, so a bad value keeps the item's
                                    // default for that coordinate.
                                    try {
                                        itemQrcode.m_mmx = Double.parseDouble(editTextQrcodeLeft.getText().toString());
                                        itemQrcode.m_mmy = Double.parseDouble(editTextQrcodeTop.getText().toString());
                                    }catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    itemQrcode.renderContent();
                                    itemQrcode.updateView();
                                    mPageView.addChildItemView(itemQrcode);
                                    DSUtils.selectOnlyOneItemViewInPageView(mPageView, itemQrcode);
                                    mUndoRedoManager.Stage();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .show();
                }
                break;
            }
            // Adds a V1 2D code with the same presets plus centred alignment on both axes.
            case R.id.llQrcodeV1: {
                if(mPageView != null) {
                    View layoutEditQrcode = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_qrcode_v1, null);
                    EditText editTextQrcodeData = layoutEditQrcode.findViewById(R.id.editTextQrcodeData);
                    EditText editTextQrcodeLeft = layoutEditQrcode.findViewById(R.id.editTextQrcodeLeft);
                    EditText editTextQrcodeTop = layoutEditQrcode.findViewById(R.id.editTextQrcodeTop);
                    Spinner spinnerQrcodeUnitWidth = layoutEditQrcode.findViewById(R.id.spinnerQrcodeUnitWidth);
                    Spinner spinnerQrcodeErrorCorrection = layoutEditQrcode.findViewById(R.id.spinnerQrcodeErrorCorrection);
                    Spinner spinnerQrcodeHorizontalAlignment = layoutEditQrcode.findViewById(R.id.spinnerQrcodeHorizontalAlignment);
                    Spinner spinnerQrcodeVerticalAlignment = layoutEditQrcode.findViewById(R.id.spinnerQrcodeVerticalAlignment);

                    editTextQrcodeData.setText("\"\u4f60\u597d\"");
                    PointF newPos = suitableNewItemPosition();
                    editTextQrcodeLeft.setText(String.format("%.2f", newPos.x));
                    editTextQrcodeTop.setText(String.format("%.2f", newPos.y));
                    spinnerQrcodeUnitWidth.setSelection(3);
                    spinnerQrcodeErrorCorrection.setSelection(0);
                    spinnerQrcodeHorizontalAlignment.setSelection(1);
                    spinnerQrcodeVerticalAlignment.setSelection(1);

                    new AlertDialog.Builder(EditTemplateActivity.this)
                            .setView(layoutEditQrcode)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Context context = layoutEditQrcode.getContext();
                                    if(!EPLPageData.checkFormat(editTextQrcodeData.getText().toString())) {
                                        Toast.makeText(context, R.string.edittemplate_string_format_invalid, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // Created on OK with version 0 and the page's dpi and scale.
                                    DSItemQrcodeV1 itemQrcode = new DSItemQrcodeV1(layoutEditQrcode.getContext());
                                    itemQrcode.m_dpi = mPageView.m_dpi;
                                    itemQrcode.m_scale = mPageView.m_scale;
                                    itemQrcode.m_itemData = new EPLStringData(editTextQrcodeData.getText().toString());
                                    itemQrcode.m_data = mPageData.translate(itemQrcode.m_itemData);
                                    itemQrcode.m_ecc = spinnerQrcodeErrorCorrection.getSelectedItemPosition();
                                    itemQrcode.m_unitWidth = spinnerQrcodeUnitWidth.getSelectedItemPosition() + 1;
                                    itemQrcode.m_version = 0;
                                    // Alignment built from zero; the centred presets give 0x22.
                                    itemQrcode.m_qrcodeAlignment = 0;
                                    switch (spinnerQrcodeHorizontalAlignment.getSelectedItemPosition()) {
                                        case 0:
                                            itemQrcode.m_qrcodeAlignment |= 0x01;
                                            break;
                                        case 1:
                                            itemQrcode.m_qrcodeAlignment |= 0x02;
                                            break;
                                        case 2:
                                            itemQrcode.m_qrcodeAlignment |= 0x04;
                                            break;
                                    }
                                    switch (spinnerQrcodeVerticalAlignment.getSelectedItemPosition()) {
                                        case 0:
                                            itemQrcode.m_qrcodeAlignment |= 0x10;
                                            break;
                                        case 1:
                                            itemQrcode.m_qrcodeAlignment |= 0x20;
                                            break;
                                        case 2:
                                            itemQrcode.m_qrcodeAlignment |= 0x40;
                                            break;
                                    }
                                    // Position parse failures keep the item's defaults for the
                                    // remaining coordinates.
                                    try {
                                        itemQrcode.m_mmx = Double.parseDouble(editTextQrcodeLeft.getText().toString());
                                        itemQrcode.m_mmy = Double.parseDouble(editTextQrcodeTop.getText().toString());
                                    }catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    itemQrcode.renderContent();
                                    itemQrcode.updateView();
                                    mPageView.addChildItemView(itemQrcode);
                                    DSUtils.selectOnlyOneItemViewInPageView(mPageView, itemQrcode);
                                    mUndoRedoManager.Stage();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .show();
                }
                break;
            }
            case R.id.llLine: {
                if(mPageView != null) {
                    View layoutEditLine = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_line, null);
                    EditText editTextLineStartX = layoutEditLine.findViewById(R.id.editTextLineStartX);
                    EditText editTextLineStartY = layoutEditLine.findViewById(R.id.editTextLineStartY);
                    EditText editTextLineEndX = layoutEditLine.findViewById(R.id.editTextLineEndX);
                    EditText editTextLineEndY = layoutEditLine.findViewById(R.id.editTextLineEndY);
                    EditText editTextLineThickness = layoutEditLine.findViewById(R.id.editTextLineThickness);
                    Spinner spinnerLineColor = layoutEditLine.findViewById(R.id.spinnerLineColor);

                    PointF newPos = suitableNewItemPosition();
                    editTextLineStartX.setText(String.format("%.2f", newPos.x));
                    editTextLineStartY.setText(String.format("%.2f", newPos.y));
                    // End x is start x plus 20 with the same y, so a proposed start of (1, 21)
                    // gives an end of (21, 21).
                    editTextLineEndX.setText(String.format("%.2f", newPos.x + 20));
                    editTextLineEndY.setText(String.format("%.2f", newPos.y));
                    editTextLineThickness.setText("0.5");
                    spinnerLineColor.setSelection(0);

                    new AlertDialog.Builder(EditTemplateActivity.this)
                            .setView(layoutEditLine)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Context context = layoutEditLine.getContext();
                                    // The line is created only on OK and takes the page's dpi and
                                    // scale before geometry is set.
                                    DSItemLine itemLine = new DSItemLine(context);
                                    itemLine.m_dpi = mPageView.m_dpi;
                                    itemLine.m_scale = mPageView.m_scale;
                                    if(spinnerLineColor.getSelectedItemPosition() == 0) {
                                        itemLine.m_lineColor = Color.BLACK;
                                    }else {
                                        itemLine.m_lineColor = Color.WHITE;
                                    }
                                    // The geometry setter runs only after all five values parse;
                                    // any bad field leaves the line with its default geometry.
                                    try {
                                        double startX = Double.parseDouble(editTextLineStartX.getText().toString());
                                        double startY = Double.parseDouble(editTextLineStartY.getText().toString());
                                        double endX = Double.parseDouble(editTextLineEndX.getText().toString());
                                        double endY = Double.parseDouble(editTextLineEndY.getText().toString());
                                        double thickness = Double.parseDouble(editTextLineThickness.getText().toString());
                                        DSUtils.setLine_StartPos_EndPos_Thickness(itemLine, startX, startY, endX, endY, thickness);
                                    }catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    itemLine.renderContent();
                                    itemLine.updateView();
                                    mPageView.addChildItemView(itemLine);
                                    DSUtils.selectOnlyOneItemViewInPageView(mPageView, itemLine);
                                    mUndoRedoManager.Stage();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .show();
                }
                break;
            }
            // Adds a V1 line of 20 mm length and 0.5 mm thickness at angle 0 from the proposed
            // start point.
            case R.id.llLineV1: {
                if(mPageView != null) {
                    View layoutEditLine = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_line_v1, null);
                    EditText editTextLineStartX = layoutEditLine.findViewById(R.id.editTextLineStartX);
                    EditText editTextLineStartY = layoutEditLine.findViewById(R.id.editTextLineStartY);
                    EditText editTextLineLength = layoutEditLine.findViewById(R.id.editTextLineLength);
                    EditText editTextLineThickness = layoutEditLine.findViewById(R.id.editTextLineThickness);
                    Spinner spinnerLineColor = layoutEditLine.findViewById(R.id.spinnerLineColor);

                    PointF newPos = suitableNewItemPosition();
                    editTextLineStartX.setText(String.format("%.2f", newPos.x));
                    editTextLineStartY.setText(String.format("%.2f", newPos.y));
                    editTextLineLength.setText("20");
                    editTextLineThickness.setText("0.5");
                    spinnerLineColor.setSelection(0);

                    new AlertDialog.Builder(EditTemplateActivity.this)
                            .setView(layoutEditLine)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Context context = layoutEditLine.getContext();
                                    // Created only on OK with the page's dpi and scale; colour is
                                    // set before geometry.
                                    DSItemLineV1 itemLine = new DSItemLineV1(context);
                                    itemLine.m_dpi = mPageView.m_dpi;
                                    itemLine.m_scale = mPageView.m_scale;
                                    if(spinnerLineColor.getSelectedItemPosition() == 0) {
                                        itemLine.m_lineColor = Color.BLACK;
                                    }else {
                                        itemLine.m_lineColor = Color.WHITE;
                                    }
                                    try {
                                        double startX = Double.parseDouble(editTextLineStartX.getText().toString());
                                        double startY = Double.parseDouble(editTextLineStartY.getText().toString());
                                        double length = Double.parseDouble(editTextLineLength.getText().toString());
                                        double thickness = Double.parseDouble(editTextLineThickness.getText().toString());
                                        // New V1 lines start at angle 0; the degree buttons change
                                        // it afterwards.
                                        DSUtils.setLine_StartPos_Length_Thickness_Degree(itemLine, startX, startY, length, thickness, 0);
                                    }catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    itemLine.renderContent();
                                    itemLine.updateView();
                                    mPageView.addChildItemView(itemLine);
                                    DSUtils.selectOnlyOneItemViewInPageView(mPageView, itemLine);
                                    mUndoRedoManager.Stage();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .show();
                }
                break;
            }
            // Sets the single selected item's angle to 0. A V1 line is rebuilt from its start
            // point, length and thickness so it turns about its start point; any other item just
            // gets its rotation field set. With several items selected nothing happens.
            case R.id.llLineDegree0: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if(selectedChildItemViews.size() == 1) {
                        DSItemView itemView = selectedChildItemViews.get(0);
                        if(DSItemLineV1.class.isInstance(itemView)) {
                            DSItemLineV1 itemLine = (DSItemLineV1) itemView;
                            DSUtils.DSMathUtils.QPointF startPos = new DSUtils.DSMathUtils.QPointF();
                            DSUtils.DSMathUtils.QPointF endPos = new DSUtils.DSMathUtils.QPointF();
                            // Only the start point is needed; the end point is computed and then
                            // replaced by the rebuild below.
                            DSUtils.getLine_StartPos_EndPos(itemLine, startPos, endPos);
                            DSUtils.setLine_StartPos_Length_Thickness_Degree(itemLine, startPos.x, startPos.y, itemLine.m_mmLineLength, itemLine.m_mmLineThickness, 0);
                            itemLine.renderContent();
                            itemLine.updateView();
                        }else {
                            // For items other than V1 lines the rotation field is overwritten
                            // directly and the item is re-rendered at the new angle.
                            itemView.m_rotation = 0;
                            itemView.renderContent();
                            itemView.updateView();
                        }
                        // Staged after either branch so the angle change can be undone.
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            // Same as the 0 degree button but with 45 degrees, keeping a V1 line's start point,
            // length and thickness.
            case R.id.llLineDegree45: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if(selectedChildItemViews.size() == 1) {
                        DSItemView itemView = selectedChildItemViews.get(0);
                        if(DSItemLineV1.class.isInstance(itemView)) {
                            DSItemLineV1 itemLine = (DSItemLineV1) itemView;
                            DSUtils.DSMathUtils.QPointF startPos = new DSUtils.DSMathUtils.QPointF();
                            DSUtils.DSMathUtils.QPointF endPos = new DSUtils.DSMathUtils.QPointF();
                            DSUtils.getLine_StartPos_EndPos(itemLine, startPos, endPos);
                            DSUtils.setLine_StartPos_Length_Thickness_Degree(itemLine, startPos.x, startPos.y, itemLine.m_mmLineLength, itemLine.m_mmLineThickness, 45);
                            itemLine.renderContent();
                            itemLine.updateView();
                        }else {
                            itemView.m_rotation = 45;
                            itemView.renderContent();
                            itemView.updateView();
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            // Same as the 0 degree button but with 90 degrees.
            case R.id.llLineDegree90: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if(selectedChildItemViews.size() == 1) {
                        DSItemView itemView = selectedChildItemViews.get(0);
                        if(DSItemLineV1.class.isInstance(itemView)) {
                            DSItemLineV1 itemLine = (DSItemLineV1) itemView;
                            DSUtils.DSMathUtils.QPointF startPos = new DSUtils.DSMathUtils.QPointF();
                            DSUtils.DSMathUtils.QPointF endPos = new DSUtils.DSMathUtils.QPointF();
                            DSUtils.getLine_StartPos_EndPos(itemLine, startPos, endPos);
                            DSUtils.setLine_StartPos_Length_Thickness_Degree(itemLine, startPos.x, startPos.y, itemLine.m_mmLineLength, itemLine.m_mmLineThickness, 90);
                            itemLine.renderContent();
                            itemLine.updateView();
                        }else {
                            itemView.m_rotation = 90;
                            itemView.renderContent();
                            itemView.updateView();
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            // Same as the 0 degree button but with 135 degrees.
            case R.id.llLineDegree135: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if(selectedChildItemViews.size() == 1) {
                        DSItemView itemView = selectedChildItemViews.get(0);
                        if(DSItemLineV1.class.isInstance(itemView)) {
                            DSItemLineV1 itemLine = (DSItemLineV1) itemView;
                            DSUtils.DSMathUtils.QPointF startPos = new DSUtils.DSMathUtils.QPointF();
                            DSUtils.DSMathUtils.QPointF endPos = new DSUtils.DSMathUtils.QPointF();
                            DSUtils.getLine_StartPos_EndPos(itemLine, startPos, endPos);
                            DSUtils.setLine_StartPos_Length_Thickness_Degree(itemLine, startPos.x, startPos.y, itemLine.m_mmLineLength, itemLine.m_mmLineThickness, 135);
                            itemLine.renderContent();
                            itemLine.updateView();
                        }else {
                            itemView.m_rotation = 135;
                            itemView.renderContent();
                            itemView.updateView();
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            // Adds a filled rectangle of 10 x 5 mm in black at the proposed position.
            case R.id.llRect: {
                if(mPageView != null) {
                    View layoutEditRect = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_rect, null);
                    EditText editTextRectLeft = layoutEditRect.findViewById(R.id.editTextRectLeft);
                    EditText editTextRectTop = layoutEditRect.findViewById(R.id.editTextRectTop);
                    EditText editTextRectWidth = layoutEditRect.findViewById(R.id.editTextRectWidth);
                    EditText editTextRectHeight = layoutEditRect.findViewById(R.id.editTextRectHeight);
                    Spinner spinnerRectColor = layoutEditRect.findViewById(R.id.spinnerRectColor);

                    PointF newPos = suitableNewItemPosition();
                    editTextRectLeft.setText(String.format("%.2f", newPos.x));
                    editTextRectTop.setText(String.format("%.2f", newPos.y));
                    editTextRectWidth.setText("10");
                    editTextRectHeight.setText("5");
                    spinnerRectColor.setSelection(0);

                    new AlertDialog.Builder(EditTemplateActivity.this)
                            .setView(layoutEditRect)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Context context = layoutEditRect.getContext();
                                    // Created only on OK with the page's dpi and scale; colour is
                                    // set before the sizes are parsed.
                                    DSItemRect itemRect = new DSItemRect(context);
                                    itemRect.m_dpi = mPageView.m_dpi;
                                    itemRect.m_scale = mPageView.m_scale;
                                    if (spinnerRectColor.getSelectedItemPosition() == 0) {
                                        itemRect.m_rectColor = Color.BLACK;
                                    } else {
                                        itemRect.m_rectColor = Color.WHITE;
                                    }
                                    // The four values share one try block; a bad entry keeps the
                                    // parsed ones and the defaults for the rest.
                                    try {
                                        itemRect.m_mmx = Double.parseDouble(editTextRectLeft.getText().toString());
                                        itemRect.m_mmy = Double.parseDouble(editTextRectTop.getText().toString());
                                        itemRect.m_mmw = Double.parseDouble(editTextRectWidth.getText().toString());
                                        itemRect.m_mmh = Double.parseDouble(editTextRectHeight.getText().toString());
                                    }catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    itemRect.renderContent();
                                    itemRect.updateView();
                                    mPageView.addChildItemView(itemRect);
                                    DSUtils.selectOnlyOneItemViewInPageView(mPageView, itemRect);
                                    mUndoRedoManager.Stage();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .show();
                }
                break;
            }
            // Adds a box outline preset to cover the whole page: origin at 0, 0 and the page's
            // width and height, e.g. 48.00 x 30.00 mm on the default page, with a 0.5 mm border.
            case R.id.llBox: {
                if(mPageView != null) {
                    View layoutEditBox = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_box, null);
                    EditText editTextBoxLeft = layoutEditBox.findViewById(R.id.editTextBoxLeft);
                    EditText editTextBoxTop = layoutEditBox.findViewById(R.id.editTextBoxTop);
                    EditText editTextBoxWidth = layoutEditBox.findViewById(R.id.editTextBoxWidth);
                    EditText editTextBoxHeight = layoutEditBox.findViewById(R.id.editTextBoxHeight);
                    EditText editTextBoxBorderThickness = layoutEditBox.findViewById(R.id.editTextBoxBorderThickness);

                    editTextBoxLeft.setText("0");
                    editTextBoxTop.setText("0");
                    editTextBoxWidth.setText(String.format("%.2f", mPageView.m_mmw));
                    editTextBoxHeight.setText(String.format("%.2f", mPageView.m_mmh));
                    editTextBoxBorderThickness.setText("0.5");

                    new AlertDialog.Builder(EditTemplateActivity.this)
                            .setView(layoutEditBox)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Context context = layoutEditBox.getContext();
                                    // Created only on OK with the page's dpi and scale; the border
                                    // colour is black.
                                    DSItemBox itemBox = new DSItemBox(context);
                                    itemBox.m_dpi = mPageView.m_dpi;
                                    itemBox.m_scale = mPageView.m_scale;
                                    itemBox.m_boxBorderColor = Color.BLACK;
                                    // All five values share one try block, so a bad entry leaves
                                    // the box's defaults for that field and the ones after it.
                                    try {
                                        itemBox.m_mmx = Double.parseDouble(editTextBoxLeft.getText().toString());
                                        itemBox.m_mmy = Double.parseDouble(editTextBoxTop.getText().toString());
                                        itemBox.m_mmw = Double.parseDouble(editTextBoxWidth.getText().toString());
                                        itemBox.m_mmh = Double.parseDouble(editTextBoxHeight.getText().toString());
                                        itemBox.m_mmBoxBorderWidth = Double.parseDouble(editTextBoxBorderThickness.getText().toString());
                                    }catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    itemBox.renderContent();
                                    itemBox.updateView();
                                    mPageView.addChildItemView(itemBox);
                                    DSUtils.selectOnlyOneItemViewInPageView(mPageView, itemBox);
                                    mUndoRedoManager.Stage();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .show();
                }
                break;
            }
            // Starts image selection; the chosen image returns through onActivityResult with
            // RequestCode_SelectImage.
            case R.id.llImage: {
                ImageUtils.selectImage(this, RequestCode_SelectImage);
                break;
            }
            // Selects every item. Selection alone is not staged.
            case R.id.llSelectAll: {
                if(mPageView != null) {
                    List<DSItemView> allChildItemViews = DSUtils.getPageViewAllChildItemViews(mPageView);
                    DSUtils.setItemViewsSelected(allChildItemViews, true);
                }
                break;
            }
            // Duplicates the selected items, moves the selection to the copies and shifts them by
            // 3 in both directions so they do not sit exactly on the originals. With nothing
            // selected the paste receives an empty list and a snapshot is still staged.
            case R.id.llCopy: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);

                    List<DSItemView> pastedChildItemViews = DSUtils.pasteItemViewsToPageView(mPageView, selectedChildItemViews);
                    // Deselect the originals before selecting the copies so that the following
                    // move shifts only the copies.
                    DSUtils.setItemViewsSelected(selectedChildItemViews, false);
                    DSUtils.setItemViewsSelected(pastedChildItemViews, true);
                    DSUtils.moveItemViews(pastedChildItemViews, 3, 3);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            // Removes every selected item and stages the result; undo restores the removed items
            // from the previous snapshot.
            case R.id.llDelete: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.removePageViewChildItemViews(mPageView, selectedChildItemViews);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            // Undo and redo restore the page through the listener's onCurrentStateChanged, which
            // also re-fits the zoom.
            case R.id.llUndo: {
                if(mPageView != null) {
                    mUndoRedoManager.Undo();
                }
                break;
            }
            case R.id.llRedo: {
                if(mPageView != null) {
                    mUndoRedoManager.Redo();
                }
                break;
            }
            // Opens the save dialog with the current name and page; its outcome returns through
            // GetResult(boolean, String, String).
            case R.id.llSave: {
                if(mPageView != null) {
                    SaveTemplateDialogUtils.showSaveTemplateDialog(this, mInitialTemplateName, mPageView, getString(R.string.edittemplate_please_input_template_name));
                }
                break;
            }
            // Edits page size, dpi, print speed, density, upside-down printing, date and time
            // formats, copies and cutting, all stored on the page view or its page data.
            case R.id.llSetup: {
                if(mPageView != null) {
                    View layoutSetupPage = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_setup_page, null);
                    EditText editTextPageWidth = layoutSetupPage.findViewById(R.id.editTextPageWidth);
                    EditText editTextPageHeight = layoutSetupPage.findViewById(R.id.editTextPageHeight);
                    Spinner spinnerPageDpi = layoutSetupPage.findViewById(R.id.spinnerPageDpi);
                    Spinner spinnerPagePrintSpeed = layoutSetupPage.findViewById(R.id.spinnerPagePrintSpeed);
                    Spinner spinnerPagePrintDensity = layoutSetupPage.findViewById(R.id.spinnerPagePrintDensity);
                    Spinner spinnerPageUpsideDownPrint = layoutSetupPage.findViewById(R.id.spinnerPageUpsideDownPrint);
                    Spinner spinnerPageDateFormat = layoutSetupPage.findViewById(R.id.spinnerPageDateFormat);
                    Spinner spinnerPageTimeFormat = layoutSetupPage.findViewById(R.id.spinnerPageTimeFormat);
                    EditText editTextPagePrintCopies = layoutSetupPage.findViewById(R.id.editTextPagePrintCopies);
                    Spinner spinnerPageCutAfterPrint = layoutSetupPage.findViewById(R.id.spinnerPageCutAfterPrint);

                    // Width and height are shown with no decimals, so a 48.5 mm page appears as
                    // "49" and OK stores 49.
                    editTextPageWidth.setText(String.format("%.0f", mPageView.m_mmw));
                    editTextPageHeight.setText(String.format("%.0f", mPageView.m_mmh));
                    // The dpi spinner has two entries: position 0 for 203 dpi and position 1 for
                    // anything else, which OK saves as 300.
                    if((int)Math.round(mPageView.m_dpi) == 203) {
                        spinnerPageDpi.setSelection(0);
                    }else {
                        spinnerPageDpi.setSelection(1);
                    }
                    // Print speed is stored as its spinner position, so position 3 means a stored
                    // speed of 3.
                    spinnerPagePrintSpeed.setSelection(mPageData.m_printSpeed_inchPerSecond);
                    // Density is stored one below its spinner position, so a density of -1 shows
                    // at position 0 and position 5 saves 4.
                    spinnerPagePrintDensity.setSelection(mPageData.m_printDensity + 1);
                    spinnerPageUpsideDownPrint.setSelection(mPageData.m_upsideDownPrint ? 1 : 0);
                    // The date and time formats are matched against the spinner texts; a stored
                    // format missing from the list leaves the spinner at its default, and OK then
                    // saves that default text.
                    for(int i = 0; i < spinnerPageDateFormat.getCount(); i++) {
                        if(mPageData.m_dateVariableValueFormat.equals(spinnerPageDateFormat.getItemAtPosition(i))) {
                            spinnerPageDateFormat.setSelection(i);
                            break;
                        }
                    }
                    for(int i = 0; i < spinnerPageTimeFormat.getCount(); i++) {
                        if(mPageData.m_timeVariableValueFormat.equals(spinnerPageTimeFormat.getItemAtPosition(i))) {
                            spinnerPageTimeFormat.setSelection(i);
                            break;
                        }
                    }
                    editTextPagePrintCopies.setText(String.format("%d", mPageData.m_printCopies));
                    spinnerPageCutAfterPrint.setSelection(mPageData.m_cutPaper ? 1 : 0);

                    new AlertDialog.Builder(EditTemplateActivity.this)
                            .setView(layoutSetupPage)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Context context = layoutSetupPage.getContext();
                                    // Settings from spinners are written first; the numeric fields
                                    // follow in one try block, so a bad width keeps the old width,
                                    // height and copy count.
                                    if(spinnerPageDpi.getSelectedItemPosition() == 0) {
                                        mPageView.m_dpi = 203;
                                    }else {
                                        mPageView.m_dpi = 300;
                                    }
                                    mPageData.m_printSpeed_inchPerSecond = spinnerPagePrintSpeed.getSelectedItemPosition();
                                    // Position minus 1 reverses the offset used when filling the
                                    // dialog.
                                    mPageData.m_printDensity = spinnerPagePrintDensity.getSelectedItemPosition() - 1;
                                    mPageData.m_upsideDownPrint = spinnerPageUpsideDownPrint.getSelectedItemPosition() == 1;
                                    mPageData.m_cutPaper = spinnerPageCutAfterPrint.getSelectedItemPosition() == 1;
                                    mPageData.m_dateVariableValueFormat = spinnerPageDateFormat.getSelectedItem().toString();
                                    mPageData.m_timeVariableValueFormat = spinnerPageTimeFormat.getSelectedItem().toString();
                                    try {
                                        mPageView.m_mmw = Double.parseDouble(editTextPageWidth.getText().toString());
                                        mPageView.m_mmh = Double.parseDouble(editTextPageHeight.getText().toString());
                                        mPageData.m_printCopies = Integer.parseInt(editTextPagePrintCopies.getText().toString());
                                    }catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    // Re-lays the page and its items for the new size and dpi,
                                    // re-translates every item because date and time formats may
                                    // have changed, fits the zoom to the new size, then stages.
                                    mPageView.updateLayout();
                                    mPageView.updateChilds();
                                    EPLUtils.translatePageViewAllChildItemViewsItemData(mPageView);
                                    llZoomFit.performClick();
                                    mUndoRedoManager.Stage();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .show();
                }
                break;
            }
            // Leaves the editor, first asking whether to save when the page's JSON differs from
            // the baseline. Choosing save opens the save dialog instead of finishing; choosing not
            // to save finishes with the RESULT_CANCELED result set in onCreate.
            case R.id.llReturn: {
                String currentTemplate = EPLUtils.serializePageViewToJsonString(mPageView);
                // A plain string comparison of two serializations, so any difference in settings,
                // items or item order counts as a change.
                if(currentTemplate.compareTo(mInitialTemplateFormContent) != 0) {
                    new AlertDialog
                            .Builder(EditTemplateActivity.this)
                            .setTitle(R.string.edittemplateactivity_current_template_changed_save_or_not)
                            .setPositiveButton(R.string.edittemplateactivity_save,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            llSave.performClick();
                                        }
                                    })
                            .setNegativeButton(R.string.edittemplateactivity_not_save,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                            .show();
                }else {
                    finish();
                }
                break;
            }
            // Each tap moves the selection by 0.5 to the left; the arrow buttons differ only in
            // the sign and axis of this step. A snapshot is staged even when nothing is selected.
            case R.id.llMoveLeft: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.moveItemViews(selectedChildItemViews, - 0.5, 0);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            case R.id.llMoveRight: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.moveItemViews(selectedChildItemViews, 0.5, 0);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            case R.id.llMoveUp: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.moveItemViews(selectedChildItemViews, 0, - 0.5);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            case R.id.llMoveDown: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.moveItemViews(selectedChildItemViews, 0, 0.5);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            // One selected item is placed against the page's left edge; two or more are aligned to
            // each other's left edge. The same split applies to the other five align buttons.
            case R.id.llAlignLeft: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (selectedChildItemViews.size() > 0) {
                        if (selectedChildItemViews.size() == 1) {
                            DSUtils.layoutPageViewChildItemViews(mPageView, selectedChildItemViews, 0x01);
                        } else if (selectedChildItemViews.size() >= 2) {
                            DSUtils.alignItemViewsAuto(selectedChildItemViews, 0x01);
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            // Flags passed for alignment: 0x01 left, 0x20 horizontal centre, 0x04 right, 0x10 top,
            // 0x02 vertical centre and 0x40 bottom, each sent both to the page layout call and the
            // group align call.
            case R.id.llAlignHorizontalCenter: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (selectedChildItemViews.size() > 0) {
                        if (selectedChildItemViews.size() == 1) {
                            DSUtils.layoutPageViewChildItemViews(mPageView, selectedChildItemViews, 0x20);
                        }else if(selectedChildItemViews.size() >= 2) {
                            DSUtils.alignItemViewsAuto(selectedChildItemViews, 0x20);
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            case R.id.llAlignRight: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (selectedChildItemViews.size() > 0) {
                        if (selectedChildItemViews.size() == 1) {
                            DSUtils.layoutPageViewChildItemViews(mPageView, selectedChildItemViews, 0x04);
                        }else if(selectedChildItemViews.size() >= 2) {
                            DSUtils.alignItemViewsAuto(selectedChildItemViews, 0x04);
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            case R.id.llAlignTop: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (selectedChildItemViews.size() > 0) {
                        if (selectedChildItemViews.size() == 1) {
                            DSUtils.layoutPageViewChildItemViews(mPageView, selectedChildItemViews, 0x10);
                        }else if(selectedChildItemViews.size() >= 2) {
                            DSUtils.alignItemViewsAuto(selectedChildItemViews, 0x10);
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            case R.id.llAlignVerticalCenter: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (selectedChildItemViews.size() > 0) {
                        if (selectedChildItemViews.size() == 1) {
                            DSUtils.layoutPageViewChildItemViews(mPageView, selectedChildItemViews, 0x02);
                        }else if(selectedChildItemViews.size() >= 2) {
                            DSUtils.alignItemViewsAuto(selectedChildItemViews, 0x02);
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            case R.id.llAlignBottom: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if (selectedChildItemViews.size() > 0) {
                        if (selectedChildItemViews.size() == 1) {
                            DSUtils.layoutPageViewChildItemViews(mPageView, selectedChildItemViews, 0x40);
                        }else if(selectedChildItemViews.size() >= 2) {
                            DSUtils.alignItemViewsAuto(selectedChildItemViews, 0x40);
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            // Places the selected items on the page using flag 0x02, whatever their number, with
            // no group alignment.
            case R.id.llLayoutHorizontalCenter: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.layoutPageViewChildItemViews(mPageView, selectedChildItemViews, 0x02);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            // Places the selected items on the page using flag 0x20, whatever their number.
            case R.id.llLayoutVerticalCenter: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.layoutPageViewChildItemViews(mPageView, selectedChildItemViews, 0x20);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            // Changes the stacking order of the selected items within the page, to the front here
            // and to the back in the next case.
            case R.id.llMoveToTop: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.moveItemViewsToPageViewTop(mPageView, selectedChildItemViews);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            case R.id.llMoveToBottom: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.moveItemViewsToPageViewBottom(mPageView, selectedChildItemViews);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            // Switches selection mode and highlights the active mode button; mode changes do not
            // alter page content and are not staged.
            case R.id.llMultiSelection: {
                if(mPageView != null) {
                    mPageView.m_selectionMode = DSPageView.DSSelectionModeMultiSelection;
                    llMultiSelection.setSelected(true);
                    llSingleSelection.setSelected(false);
                }
                break;
            }
            case R.id.llSingleSelection: {
                if(mPageView != null) {
                    mPageView.m_selectionMode = DSPageView.DSSelectionModeSingleSelection;
                    llMultiSelection.setSelected(false);
                    llSingleSelection.setSelected(true);
                }
                break;
            }
            // Spreads the selected items evenly, passing 8 here and 128 for the vertical button;
            // the result is staged even when fewer items are selected.
            case R.id.llDistributeHorizontalSpacing: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.distributeItemViewsAuto(selectedChildItemViews, 8);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            // Steps the font size of each selected text or V1 text item one entry down the font
            // size list. The index must be above 0, so an item already at the first entry keeps
            // its size, and sizes not found in the list are skipped.
            case R.id.llTextSizeMinus: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if(selectedChildItemViews.size() > 0) {
                        String[] fontSizeArray = getResources().getStringArray(R.array.text_font_size);
                        for(DSItemView itemView : selectedChildItemViews) {
                            if (DSItemText.class.isInstance(itemView)) {
                                DSItemText itemText = (DSItemText) itemView;
                                // The size is found by its text in the resource list; if it sits
                                // at index 3, the new size is the value at index 2.
                                int index = StringArrayUtils.indexOf(fontSizeArray, String.format("%d", itemText.m_fontSize));
                                if(index > 0 && index <= fontSizeArray.length - 1) {
                                    itemText.m_fontSize = Integer.parseInt(fontSizeArray[index - 1]);
                                    // The stored height is cleared to 0 before re-rendering the
                                    // resized text.
                                    itemText.m_mmh = 0;
                                    itemView.renderContent();
                                    itemView.updateView();
                                }
                            }else if(DSItemTextV1.class.isInstance(itemView)) {
                                DSItemTextV1 itemText = (DSItemTextV1) itemView;
                                int index = StringArrayUtils.indexOf(fontSizeArray, String.format("%d", itemText.m_fontSize));
                                if(index > 0 && index <= fontSizeArray.length - 1) {
                                    itemText.m_fontSize = Integer.parseInt(fontSizeArray[index - 1]);
                                    itemText.m_mmh = 0;
                                    itemView.renderContent();
                                    itemView.updateView();
                                }
                            }
                        }
                        // Staged once after the loop, so one tap is one undo step however many
                        // items changed.
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            // Steps each selected text item one entry up the list; the index must be below the
            // last one, so the largest size stays as it is.
            case R.id.llTextSizePlus: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    if(selectedChildItemViews.size() > 0) {
                        String[] fontSizeArray = getResources().getStringArray(R.array.text_font_size);
                        for(DSItemView itemView : selectedChildItemViews) {
                            if (DSItemText.class.isInstance(itemView)) {
                                DSItemText itemText = (DSItemText) itemView;
                                // An index of 3 takes the size at index 4; a size missing from the
                                // list fails the index check and is left alone.
                                int index = StringArrayUtils.indexOf(fontSizeArray, String.format("%d", itemText.m_fontSize));
                                if(index >= 0 && index < fontSizeArray.length - 1) {
                                    itemText.m_fontSize = Integer.parseInt(fontSizeArray[index + 1]);
                                    itemText.m_mmh = 0;
                                    itemView.renderContent();
                                    itemView.updateView();
                                }
                            }else if(DSItemTextV1.class.isInstance(itemView)) {
                                DSItemTextV1 itemText = (DSItemTextV1) itemView;
                                int index = StringArrayUtils.indexOf(fontSizeArray, String.format("%d", itemText.m_fontSize));
                                if(index >= 0 && index < fontSizeArray.length - 1) {
                                    itemText.m_fontSize = Integer.parseInt(fontSizeArray[index + 1]);
                                    itemText.m_mmh = 0;
                                    itemView.renderContent();
                                    itemView.updateView();
                                }
                            }
                        }
                        mUndoRedoManager.Stage();
                    }
                }
                break;
            }
            case R.id.llDistributeVerticalSpacing: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.distributeItemViewsAuto(selectedChildItemViews, 128);
                    mUndoRedoManager.Stage();
                }
                break;
            }
            // Zooms by 20 percent per tap; one zoom in followed by one zoom out gives 1.0 x 1.2 x
            // 0.8 = 0.96, not the starting scale.
            case R.id.llZoomIn: {
                if(mPageView != null) {
                    mLabelView.setPageScale(mPageView.m_scale * 1.2);
                }
                break;
            }
            case R.id.llZoomOut: {
                if(mPageView != null) {
                    mLabelView.setPageScale(mPageView.m_scale * 0.8);
                }
                break;
            }
            // Fits the page width to the view; onCreate, undo and redo, page setup and rotation
            // all trigger this button in code.
            case R.id.llZoomFit: {
                if(mLabelView != null) {
                    mLabelView.setPageScaleToFitWidth();
                }
                break;
            }
            // Locks or unlocks the selected items; this is not staged, so undo does not reverse
            // it.
            case R.id.llUnlock: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.setItemViewsLocked(selectedChildItemViews, false);
                }
                break;
            }
            case R.id.llLock: {
                if(mPageView != null) {
                    List<DSItemView> selectedChildItemViews = DSUtils.getPageViewSelectedChildItemViews(mPageView);
                    DSUtils.setItemViewsLocked(selectedChildItemViews, true);
                }
                break;
            }
            // Rotates the whole page clockwise, fits the zoom to the new shape and stages the
            // result.
            case R.id.llRotate: {
                if(mPageView != null) {
                    DSUtils.clockwiseRotatePageView(mPageView);
                    llZoomFit.performClick();
                    mUndoRedoManager.Stage();
                }
                break;
            }
            // Edits the page's variables in a list dialog working on a copy of the map; adding or
            // removing entries takes effect only when the outer OK assigns the copy to the page
            // data, and then every item is re-translated and staged.
            case R.id.llVariables: {
                View layoutShowVariables = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_show_variables, null);
                Button buttonAddVariable = layoutShowVariables.findViewById(R.id.buttonAddVariable);
                Button buttonDelVariable = layoutShowVariables.findViewById(R.id.buttonDelVariable);
                ListView listViewVariables = layoutShowVariables.findViewById(R.id.listViewVariables);

                // The copy is keyed by variable number, which doubles as list position in the
                // handlers below.
                Map<Integer, EPLPageData.EPLVariable> variables = new HashMap<>();
                variables.putAll(mPageData.m_variableMap);
                EPLVariableListAdapter listAdapter = new EPLVariableListAdapter(this, variables);
                listViewVariables.setAdapter(listAdapter);
                buttonAddVariable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EPLPageData.EPLVariable variable = new EPLPageData.EPLVariable();
                        // The new variable's number is the current count, so with keys 0, 1 and 2
                        // the new one gets key 3 and a prompt of the label text followed by " 3".
                        variable.m_variableNumber = variables.size();
                        variable.m_variablePrompt = String.format("%s %d", EditTemplateActivity.this.getResources().getString(R.string.edittemplate_variable), variable.m_variableNumber);
                        variables.put(variable.m_variableNumber, variable);
                        listAdapter.notifyDataSetChanged();
                        // Scrolls the list to the last entry so the newly added variable is
                        // visible.
                        listViewVariables.setSelection(variables.size() - 1);
                    }
                });
                buttonDelVariable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(variables.size() > 0) {
                            // Removes the key equal to count minus 1, so with keys 0 to 3 the
                            // variable with key 3 goes.
                            variables.remove(variables.size() - 1);
                            listAdapter.notifyDataSetChanged();
                            if (variables.size() > 0) {
                                listViewVariables.setSelection(variables.size() - 1);
                            }
                        }
                    }
                });
                listViewVariables.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        View layoutEditVariables = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_variables, null);
                        TextView tvVariableName = layoutEditVariables.findViewById(R.id.tvVariableName);
                        EditText etVariablePrompt = layoutEditVariables.findViewById(R.id.etVariablePrompt);
                        EditText etVariableValue = layoutEditVariables.findViewById(R.id.etVariableValue);
                        EditText etFieldMaximumLength = layoutEditVariables.findViewById(R.id.etFieldMaximumLength);
                        Spinner spinnerFieldJustification = layoutEditVariables.findViewById(R.id.spinnerFieldJustification);
                        EditText etFieldFillChar = layoutEditVariables.findViewById(R.id.etFieldFillChar);

                        // The tapped list position is used directly as the map key.
                        EPLPageData.EPLVariable variable = variables.get(i);
                        // Variables are labelled with V and their number, e.g. V2.
                        tvVariableName.setText(String.format("V%d", variable.m_variableNumber));
                        etVariablePrompt.setText(variable.m_variablePrompt + "");
                        etVariableValue.setText(variable.m_variableValue + "");
                        etFieldMaximumLength.setText(String.format("%d", variable.m_fieldMaximumLength));
                        // Justification codes N, L, C and R map to spinner positions 0 to 3; any
                        // other code leaves the spinner at its default.
                        switch (variable.m_fieldJustification) {
                            case 'N':
                                spinnerFieldJustification.setSelection(0);
                                break;
                            case 'L':
                                spinnerFieldJustification.setSelection(1);
                                break;
                            case 'C':
                                spinnerFieldJustification.setSelection(2);
                                break;
                            case 'R':
                                spinnerFieldJustification.setSelection(3);
                                break;
                        }
                        etFieldFillChar.setText(variable.m_fieldFillChar + "");
                        // Not cancelable by back or outside taps, so the dialog closes only
                        // through its buttons.
                        new AlertDialog
                                .Builder(layoutEditVariables.getContext())
                                .setView(layoutEditVariables)
                                .setCancelable(false)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        variable.m_variablePrompt = etVariablePrompt.getText().toString();
                                        variable.m_variableValue = etVariableValue.getText().toString();
                                        try {
                                            variable.m_fieldMaximumLength = Integer.parseInt(etFieldMaximumLength.getText().toString());
                                        }catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        // The fill character is the first character after
                                        // trimming; an empty or all-blank entry gives a space.
                                        String chars = etFieldFillChar.getText().toString().trim();
                                        if(chars.isEmpty()) {
                                            variable.m_fieldFillChar = ' ';
                                        }else {
                                            variable.m_fieldFillChar = chars.charAt(0);
                                        }
                                        // The chosen position picks the code from the same N, L,
                                        // C, R order used when filling the dialog.
                                        variable.m_fieldJustification = new char[] { 'N', 'L', 'C', 'R' }[spinnerFieldJustification.getSelectedItemPosition()];
                                        listAdapter.notifyDataSetChanged();
                                    }
                                })
                                .setNegativeButton(R.string.dialog_cancel, null)
                                .show();
                    }
                });
                new AlertDialog
                        .Builder(this)
                        .setView(layoutShowVariables)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The copy becomes the page's map, then every item is
                                // re-translated so strings that use variables show their new
                                // values, and the result is staged.
                                mPageData.m_variableMap = variables;
                                EPLUtils.translatePageViewAllChildItemViewsItemData(mPageView);
                                mUndoRedoManager.Stage();
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .show();
                break;
            }
            // Edits the page's counters the same way as variables: a copied map, list add and
            // delete, a per-counter dialog, and a commit on the outer OK followed by
            // re-translation and a stage.
            case R.id.llCounters: {
                View layoutShowCounters = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_show_counters, null);
                Button buttonAddCounter = layoutShowCounters.findViewById(R.id.buttonAddCounter);
                Button buttonDelCounter = layoutShowCounters.findViewById(R.id.buttonDelCounter);
                ListView listViewCounters = layoutShowCounters.findViewById(R.id.listViewCounters);

                Map<Integer, EPLPageData.EPLCounter> counters = new HashMap<>();
                counters.putAll(mPageData.m_counterMap);
                EPLCounterListAdapter listAdapter = new EPLCounterListAdapter(this, counters);
                listViewCounters.setAdapter(listAdapter);
                buttonAddCounter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EPLPageData.EPLCounter counter = new EPLPageData.EPLCounter();
                        // New counters are numbered by the current count, so keys 0 and 1 give a
                        // new counter with key 2.
                        counter.m_counterNumber = counters.size();
                        counter.m_counterPrompt = String.format("%s %d", EditTemplateActivity.this.getResources().getString(R.string.edittemplate_counter), counter.m_counterNumber);
                        counters.put(counter.m_counterNumber, counter);
                        listAdapter.notifyDataSetChanged();
                        listViewCounters.setSelection(counters.size() - 1);
                    }
                });
                buttonDelCounter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(counters.size() > 0) {
                            // Removes the key equal to count minus 1, the highest when keys run
                            // from 0.
                            counters.remove(counters.size() - 1);
                            listAdapter.notifyDataSetChanged();
                            if (counters.size() > 0) {
                                listViewCounters.setSelection(counters.size() - 1);
                            }
                        }
                    }
                });
                listViewCounters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        View layoutEditCounters = EditTemplateActivity.this.getLayoutInflater().inflate(R.layout.layout_edit_counters, null);
                        TextView tvCounterName = layoutEditCounters.findViewById(R.id.tvCounterName);
                        EditText etCounterPrompt = layoutEditCounters.findViewById(R.id.etCounterPrompt);
                        EditText etCounterValue = layoutEditCounters.findViewById(R.id.etCounterValue);
                        EditText etCounterIncrement = layoutEditCounters.findViewById(R.id.etCounterIncrement);
                        EditText etFieldMaximumLength = layoutEditCounters.findViewById(R.id.etFieldMaximumLength);
                        Spinner spinnerFieldJustification = layoutEditCounters.findViewById(R.id.spinnerFieldJustification);
                        EditText etFieldFillChar = layoutEditCounters.findViewById(R.id.etFieldFillChar);

                        // The tapped position is used as the counter's key; counters are labelled
                        // C and their number.
                        EPLPageData.EPLCounter counter = counters.get(i);
                        tvCounterName.setText(String.format("C%d", counter.m_counterNumber));
                        etCounterPrompt.setText(counter.m_counterPrompt + "");
                        etCounterValue.setText(counter.m_counterValue + "");
                        etCounterIncrement.setText(counter.m_counterIncrement + "");
                        etFieldMaximumLength.setText(String.format("%d", counter.m_fieldMaximumLength));
                        switch (counter.m_fieldJustification) {
                            case 'N':
                                spinnerFieldJustification.setSelection(0);
                                break;
                            case 'L':
                                spinnerFieldJustification.setSelection(1);
                                break;
                            case 'C':
                                spinnerFieldJustification.setSelection(2);
                                break;
                            case 'R':
                                spinnerFieldJustification.setSelection(3);
                                break;
                        }
                        etFieldFillChar.setText(counter.m_fieldFillChar + "");
                        new AlertDialog
                                .Builder(layoutEditCounters.getContext())
                                .setView(layoutEditCounters)
                                .setCancelable(false)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        counter.m_counterPrompt = etCounterPrompt.getText().toString();
                                        counter.m_counterValue = etCounterValue.getText().toString();
                                        // Increment and maximum length share one try block, so a
                                        // bad increment also leaves the maximum length unchanged.
                                        try {
                                            counter.m_counterIncrement = Integer.parseInt(etCounterIncrement.getText().toString());
                                            counter.m_fieldMaximumLength = Integer.parseInt(etFieldMaximumLength.getText().toString());
                                        }catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        // An empty or all-blank fill entry gives a space;
                                        // otherwise its first character is used.
                                        String chars = etFieldFillChar.getText().toString().trim();
                                        if(chars.isEmpty()) {
                                            counter.m_fieldFillChar = ' ';
                                        }else {
                                            counter.m_fieldFillChar = chars.charAt(0);
                                        }
                                        counter.m_fieldJustification = new char[] { 'N', 'L', 'C', 'R' }[spinnerFieldJustification.getSelectedItemPosition()];
                                        listAdapter.notifyDataSetChanged();
                                    }
                                })
                                .setNegativeButton(R.string.dialog_cancel, null)
                                .show();
                    }
                });
                new AlertDialog
                        .Builder(this)
                        .setView(layoutShowCounters)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Commits the edited map, re-translates every item so counter
                                // references update, and stages.
                                mPageData.m_counterMap = counters;
                                EPLUtils.translatePageViewAllChildItemViewsItemData(mPageView);
                                mUndoRedoManager.Stage();
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .show();
                break;
            }
            // Starts the scanner when camera permission is held; otherwise asks for it, and
            // onRequestPermissionsResult starts the scan once it is granted.
            case R.id.llScan: {
                if(ScanUtils.hasCameraPermission(this)) {
                    ScanUtils.startScan(this, RequestCode_ScanBarcodeAndQrcode);
                }else {
                    ScanUtils.requestCameraPermission(this, RequestCode_RequestCameraPermission);
                }
                break;
            }
        }
    }

    /**
     * Updates the toolbars for the new selection: no item hides the edit bars, one item shows
     * type-specific controls and loads its string into etText, and several items show the shared
     * bars with font controls if any text is among them.
     */
    @Override
    public void selectionChanged(DSPageView pageView) {
        List<DSItemView> itemViews = DSUtils.getPageViewSelectedChildItemViews(pageView);
        // Top bars: hidden but still taking space with no selection; shown for one or two items,
        // with the distribute group only for three or more.
        if (itemViews.size() == 0) {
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
        // Second group: the properties button, font bar, text box and line bar start hidden and
        // are turned on by type below.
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
            // Text types 1 and 8 get the font bar and text box, code types 2, 3, 9 and 10 only the
            // text box, and line types 5 and 11 the angle bar; rectangles, boxes and bitmaps get
            // none of them.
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
            // Loading the item's own string into etText raises onTextChanged with an equal string,
            // so no snapshot is staged; items without string data empty the box.
            if(EPLStringData.class.isInstance(itemView.m_itemData)){
                EPLStringData epl_data  = (EPLStringData)(itemView.m_itemData);
                etText.setText(epl_data.m_str);
            }else{
                etText.setText("");
            }
        } else {
            // With several items the properties button and text box stay hidden; the font bar
            // appears if at least one selected item is plain or V1 text.
            llProperties.setVisibility(View.GONE);
            svFontControl.setVisibility(View.GONE);
            llTextInput.setVisibility(View.GONE);
            svLineControl.setVisibility(View.GONE);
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

    /**
     * Handles the image picker and scanner results; other request codes pass through untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case RequestCode_SelectImage:
                if (resultCode == RESULT_OK) {
                    Bitmap bitmap = ImageUtils.getResultImage(this, intent);
                    if (bitmap != null) {
                        // Page size in pixels: millimetres over 25.4 gives inches, times dpi gives
                        // dots, so the default 48 x 30 mm page at 203 dpi allows 383 x 239 pixels.
                        int maxWidthPixels = (int) (mPageView.m_mmw / 25.4 * mPageView.m_dpi );
                        int maxHeightPixels = (int) (mPageView.m_mmh / 25.4 * mPageView.m_dpi );
                        // An image larger than the page in either direction is scaled down to fit
                        // within those limits; smaller images keep their size.
                        if (bitmap.getWidth() > maxWidthPixels || bitmap.getHeight() > maxHeightPixels) {
                            bitmap = ImageUtils.scaleImageIfWidthOrHeightOutOfRange(bitmap, maxWidthPixels, maxHeightPixels);
                        }
                    }
                    if (bitmap != null) {
                        // The bitmap is placed at the top-left corner, sized by its pixel count
                        // divided by dpi and converted back to millimetres.
                        DSItemBitmap itemBitmap = new DSItemBitmap(this);
                        itemBitmap.m_dpi = mPageView.m_dpi;
                        itemBitmap.m_scale = mPageView.m_scale;
                        itemBitmap.m_mmx = 0;
                        itemBitmap.m_mmy = 0;
                        itemBitmap.m_mmw = bitmap.getWidth() / itemBitmap.m_dpi * 25.4;
                        itemBitmap.m_mmh = bitmap.getHeight() / itemBitmap.m_dpi * 25.4;
                        itemBitmap.m_bitmap = bitmap;
                        itemBitmap.renderContent();
                        itemBitmap.updateView();

                        // Unlike items added from the toolbar, the new bitmap is not selected
                        // after adding; it is staged so undo removes it.
                        mPageView.addChildItemView(itemBitmap);

                        mUndoRedoManager.Stage();
                    }

                }
                break;
            case RequestCode_ScanBarcodeAndQrcode:
                if (resultCode == RESULT_OK) {
                    // An empty or missing scan result changes nothing.
                    String resultData = ScanUtils.getScanResult(resultCode, intent);
                    if (resultData != null && !resultData.isEmpty()) {
                        int selectionStart = etText.getSelectionStart();
                        // Insert at the cursor, or append when there is no cursor inside the text
                        Editable selectionEditable = etText.getEditableText();
                        // Inserts at the cursor when it lies inside the text, otherwise appends;
                        // with the cursor at the end both give the same result. The change raises
                        // onTextChanged, which writes the text into the selected item and stages.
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

    /**
     * Checks the permission again instead of reading grantResults, and starts the scan only when
     * it is now held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {//相机
        switch (requestCode) {
            case RequestCode_RequestCameraPermission:
                if (ScanUtils.hasCameraPermission(this)) {
                    ScanUtils.startScan(this, RequestCode_ScanBarcodeAndQrcode);
                }
                break;
        }
    }

    /**
     * The back key goes through the return button so the unsaved-change prompt applies there too.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {//监听键盘
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                llReturn.performClick();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Below the existing items if there is room on the page, otherwise at the top-left corner
    private PointF suitableNewItemPosition() {
        List<DSItemView> itemViews = DSUtils.getPageViewAllChildItemViews(mPageView);
        DSUtils.DSMathUtils.QRectF rect = DSUtils.getItemViewsBoundingRect(itemViews);
        // On the default 30 mm page, items ending at 20 mm give (1, 21) since 24 is within 30,
        // while items ending at 27 mm give (1, 1) since 31 is beyond 30.
        if (rect.bottom() + 4 <= mPageView.m_mmh) {
            return new PointF(1, (float) rect.bottom() + 1);
        } else {
            return new PointF(1, 1);
        }
    }

    /**
     * Called by the save dialog. Only a completed save updates the name and baseline, resets the
     * undo manager as onCreate does, confirms with a snackbar and, when the app setting allows,
     * offers to download the saved template.
     */
    @Override
    public void GetResult(boolean DidSet, String templateName, String templateFormContent) {
        // A save that did not happen leaves the name, baseline and undo history untouched.
        if (!DidSet) return;
        mInitialTemplateName = templateName;
        mInitialTemplateFormContent = templateFormContent;
        // Reset starts the undo history from the saved page.
        mUndoRedoManager.Reset();//保存后重置

        SnackBarUtils.showMessage(this, R.string.EditTemplateActivity_save_to_local_success);
        // The download offer lets the user pick a name from a spinner; an invalid name stops the
        // download without closing further dialogs.
        if (MyApplication.getAppSetting().EnableDownloadAfterSave) {
            View contentView = this.getLayoutInflater().inflate(R.layout.layout_save_template_spinner, null);
            final Spinner spinnerLineName = contentView.findViewById(R.id.spinnerLineName);
            spinnerLineName.setSelection(0);
            new AlertDialog.Builder(this)
                    .setView(contentView)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The spinner's text is validated as a template name before the page
                            // is sent for download; download completion arrives through
                            // GetResult(boolean).
                            String LineName = spinnerLineName.getSelectedItem().toString();
                            if (!TemplateCreateUtils.ValidateTemplateName(EditTemplateActivity.this, LineName))
                                return;
                            DownloadTemplateUtils.downloadTemplate(EditTemplateActivity.this, LineName, mPageView);
                        }
                    }).setNegativeButton(R.string.dialog_cancel, null).show();
        }
    }

    /**
     * Called when a download finishes; only a successful one shows a snackbar message, and
     * failures show nothing here.
     */
    @Override
    public void GetResult(boolean success) {
        if(!success) return;
        SnackBarUtils.showMessage(this, "下载成功！");
    }
}
