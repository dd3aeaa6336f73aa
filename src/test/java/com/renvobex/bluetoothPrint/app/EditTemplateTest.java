/*
 * Runs the template editor activity under Robolectric with a simulated Bluetooth scale. Each test
 * clicks toolbar buttons and dialog buttons, then checks the item views on the page and the page's
 * EPL data. setUp builds a fresh empty page for every test and passes it in as serialized JSON.
 * The helpers run queued main-looper work after each click, so dialogs and item changes are in
 * place before the asserts. The download test connects the simulated device and sends it raw form
 * commands from a worker thread.
 */
package com.renvobex.bluetoothPrint.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratatix.editprint.common.dslabel.*;
import com.bratatix.editprint.common.epllabel.EPLPageData;
import com.bratatix.editprint.common.epllabel.EPLStringData;
import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.hc.bluetoothlibrary.DeviceModule;
import com.hc.bluetoothlibrary.SimulatedScale;
import com.king.zxing.CaptureActivity;
import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.bthelper.BtHelper;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;

/** The template editor, opened as the create screen and the template lists open it. */
@RunWith(RobolectricTestRunner.class)
public class EditTemplateTest {
    /**
     * Rebuilt for each test in setUp.
     */
    private EditTemplateActivity activity;

    @Before
    public void setUp() {
        // A new simulated scale per test, so forms stored by one test can't show up in another; no
        // device is selected until a test chooses one.
        SimulatedScale.instance = new SimulatedScale();
        MyApplication.setBtDevice(null);
        BtHelper.getInstance().initHoldBluetooth(RuntimeEnvironment.getApplication());
        // no main screen in this test: nothing else follows the connection
        BtHelper.getInstance().setOnConnectChangedListener(null);
        // Off by default, so saving writes only the local file; the download test turns it back
        // on.
        MyApplication.getAppSetting().EnableDownloadAfterSave = false;
        // a new 48 x 30 mm page, as CreateTemplateActivity hands it over
        DSPageView page = new DSPageView(RuntimeEnvironment.getApplication());
        page.m_pageData = new EPLPageData();
        page.m_dpi = AppConfigs.m_dpi;
        page.m_mmw = 48;
        page.m_mmh = 30;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTemplateActivity.class);
        // The save dialog later offers this name as its default.
        intent.putExtra(EditTemplateActivity.Extra_TemplateName, "标签1");
        intent.putExtra(EditTemplateActivity.Extra_TemplateFormContent, EPLUtils.serializePageViewToJsonString(page));
        // setup() runs create, start and resume, so the views and the page exist before any test.
        activity = Robolectric.buildActivity(EditTemplateActivity.class, intent).setup().get();
    }

    private DSPageView page() {
        // The editor places one DSLabelView as the first child of layoutLabel, and that view's
        // page view holds the items.
        return ((DSLabelView) ((ViewGroup) activity.findViewById(R.id.layoutLabel)).getChildAt(0)).getPageView();
    }

    private List<DSItemView> items() {
        // Items come in page order, so the last one is either the latest add or the one moved to
        // the top.
        return DSUtils.getPageViewAllChildItemViews(page());
    }

    private DSItemView last() {
        List<DSItemView> items = items();
        return items.get(items.size() - 1);
    }

    private static void idle() {
        // Runs work posted to the main thread, such as showing a dialog or updating views after a
        // click; without this call that work stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        // The most recently shown AlertDialog, which after a click is the one that click opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A toolbar button and the OK of the dialog it opens. */
    private void add(int id) {
        click(id);
        ok(dialog());
    }

    private static void setText(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String str(DSItemView item) {
        // The cast holds only for items whose data is EPLStringData; the tests use it on text,
        // barcode and QR code items.
        return ((EPLStringData) item.m_itemData).m_str;
    }

    @Test
    public void eachItemKindIsAddedThroughItsDialogAndSelected() {
        // The two arrays are parallel: the i-th button must add an item of the i-th class.
        int[] buttons = {R.id.llText, R.id.llTextV1, R.id.llBarcode, R.id.llBarcodeV1, R.id.llQrcode, R.id.llQrcodeV1,
                R.id.llLine, R.id.llLineV1, R.id.llRect, R.id.llBox};
        Class<?>[] kinds = {DSItemText.class, DSItemTextV1.class, DSItemBarcode.class, DSItemBarcodeV1.class, DSItemQrcode.class,
                DSItemQrcodeV1.class, DSItemLine.class, DSItemLineV1.class, DSItemRect.class, DSItemBox.class};
        for (int i = 0; i < buttons.length; i++) {
            add(buttons[i]);
            // Each add grows the page by one item, and the new item becomes the only selected one.
            assertEquals(i + 1, items().size());
            assertSame(kinds[i], last().getClass());
            assertEquals(1, DSUtils.getPageViewSelectedChildItemViews(page()).size());
            assertTrue(last().isSelected());
        }
        // Checks the defaults the dialogs propose. Index 2 is the first barcode (data and
        // CODE128), index 0 is the first text (font size 24), and index 4 is the first QR code
        // (unit width 4).
        assertEquals("\"No.123456\"", str(items().get(2)));
        assertEquals(DSItemBarcode.BarcodeTypeCODE128, ((DSItemBarcode) items().get(2)).m_barcodeType);
        assertEquals(24, ((DSItemText) items().get(0)).m_fontSize);
        assertEquals(4, ((DSItemQrcode) items().get(4)).m_unitWidth);
        // the box covers the page
        assertEquals(page().m_mmw, last().m_mmw, 0.005);

        // an image from the picker, scaled into the page
        click(R.id.llImage);
        // The image button starts the gallery picker and waits for its result.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        Bitmap image = Bitmap.createBitmap(800, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The picker's answer is faked by registering PNG bytes under a content Uri; the editor
        // decodes them through the content resolver. The 1e-9 slack below allows for
        // floating-point rounding when the image is scaled to fit.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertSame(DSItemBitmap.class, last().getClass());
        assertTrue(last().m_mmw <= page().m_mmw + 1e-9 && last().m_mmh <= page().m_mmh + 1e-9);
    }

    @Test
    public void propertiesDialogAndTextBoxEditTheSelectedItem() {
        add(R.id.llText);
        DSItemText text = (DSItemText) last();
        EditText etText = activity.findViewById(R.id.etText);
        // The text box mirrors the selected item's data string, quotes included.
        assertEquals(str(text), etText.getText().toString());

        click(R.id.llProperties);
        AlertDialog properties = dialog();
        // The data string keeps its quotes, while m_data holds the text without them: "\"Net\""
        // gives Net.
        setText(properties, R.id.editTextTextData, "\"Net\"");
        setText(properties, R.id.editTextTextLeft, "5");
        ((Spinner) properties.findViewById(R.id.spinnerTextRotation)).setSelection(1);
        ok(properties);
        assertEquals("\"Net\"", str(text));
        assertEquals("Net", text.m_data);
        assertEquals(5, text.m_mmx, 1e-9);
        assertEquals(90, text.m_rotation, 1e-9);

        // text that isn't a valid template string leaves the item as it was
        click(R.id.llProperties);
        setText(dialog(), R.id.editTextTextData, "\"open");
        ok(dialog());
        assertEquals("\"Net\"", str(text));

        // Typing in the text box updates the item right away, with no OK step.
        etText.setText("\"Net kg\"");
        assertEquals("\"Net kg\"", str(text));
        assertEquals("Net kg", text.m_data);

        // font size steps through R.array.text_font_size: 24 -> 28 -> 24
        click(R.id.llTextSizePlus);
        assertEquals(28, text.m_fontSize);
        click(R.id.llTextSizeMinus);
        assertEquals(24, text.m_fontSize);
    }

    @Test
    public void scannedTextGoesIntoTheSelectedItemAtTheCursor() {
        add(R.id.llQrcode);
        EditText etText = activity.findViewById(R.id.etText);
        // Puts the cursor before the closing quote, so the scan is inserted inside the quotes: the
        // default "\"你好\"" becomes "\"你好6901234\"".
        etText.setSelection(etText.length() - 1);
        click(R.id.llScan);
        // Scanning first asks for the camera permission with request code 2. The test grants it
        // and replays the callback, and only then does the capture screen start.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "6901234"));
        assertEquals("\"你好6901234\"", str(last()));
    }

    @Test
    public void lineAnglesPivotOnTheStartPoint() {
        add(R.id.llLineV1);
        DSItemLineV1 line = (DSItemLineV1) last();
        DSUtils.DSMathUtils.QPointF start = new DSUtils.DSMathUtils.QPointF(), end = new DSUtils.DSMathUtils.QPointF();
        DSUtils.getLine_StartPos_EndPos(line, start, end);
        // After the 90-degree button the start stays where it was, and the end sits at the same x,
        // 20 further down in y.
        click(R.id.llLineDegree90);
        DSUtils.DSMathUtils.QPointF start90 = new DSUtils.DSMathUtils.QPointF(), end90 = new DSUtils.DSMathUtils.QPointF();
        DSUtils.getLine_StartPos_EndPos(line, start90, end90);
        assertEquals(start.x, start90.x, 1e-6);
        assertEquals(start.y, start90.y, 1e-6);
        assertEquals(start.x, end90.x, 1e-6);
        assertEquals(start.y + 20, end90.y, 1e-6);
    }

    @Test
    public void selectionCopyMoveAlignDeleteAndZOrder() {
        add(R.id.llRect);
        add(R.id.llRect);
        DSItemView first = items().get(0), second = items().get(1);
        // Multi-selection and single-selection are exclusive: choosing one clears the other.
        click(R.id.llMultiSelection);
        assertTrue(activity.findViewById(R.id.llMultiSelection).isSelected());
        assertFalse(activity.findViewById(R.id.llSingleSelection).isSelected());
        click(R.id.llSelectAll);
        assertEquals(2, DSUtils.getPageViewSelectedChildItemViews(page()).size());

        double x = first.m_mmx;
        // One move step shifts every selected item by 0.5 in m_mmx.
        click(R.id.llMoveRight);
        assertEquals(x + 0.5, first.m_mmx, 1e-9);
        assertEquals(x + 0.5, second.m_mmx, 1e-9);
        // The second rectangle is moved away so that align left has something to change;
        // afterwards both share one x.
        second.m_mmx = 20;
        click(R.id.llAlignLeft);
        assertEquals(first.m_mmx, second.m_mmx, 1e-9);

        // Copy duplicates both selected items (2 becomes 4) and moves the selection to the copies,
        // so delete removes only the copies.
        click(R.id.llCopy);
        assertEquals(4, items().size());
        assertFalse(first.isSelected());
        click(R.id.llDelete);
        assertEquals(2, items().size());

        // A tap on the empty label area clears the selection.
        click(R.id.layoutLabel);
        assertEquals(0, DSUtils.getPageViewSelectedChildItemViews(page()).size());
        DSUtils.selectOnlyOneItemViewInPageView(page(), first);
        // Moving to the top puts the item last in page order.
        click(R.id.llMoveToTop);
        assertSame(first, last());
    }

    @Test
    public void undoAndRedoStepThroughTheAdds() {
        add(R.id.llRect);
        add(R.id.llLine);
        // Each add is one undo step. Two undos empty the page, and two redos bring both items back
        // in their original order.
        click(R.id.llUndo);
        assertEquals(1, items().size());
        assertSame(DSItemRect.class, last().getClass());
        click(R.id.llUndo);
        assertEquals(0, items().size());
        click(R.id.llRedo);
        click(R.id.llRedo);
        assertEquals(2, items().size());
        assertSame(DSItemRect.class, items().get(0).getClass());
    }

    @Test
    public void pageSetupAndRotateChangeThePage() {
        click(R.id.llSetup);
        AlertDialog setup = dialog();
        // Width 48 becomes 60. The spinner indexes chosen below should give dpi 300, print density
        // -1 and date format "yyyy/MM/dd", which the asserts check.
        setText(setup, R.id.editTextPageWidth, "60");
        ((Spinner) setup.findViewById(R.id.spinnerPageDpi)).setSelection(1);
        ((Spinner) setup.findViewById(R.id.spinnerPagePrintDensity)).setSelection(0);
        ((Spinner) setup.findViewById(R.id.spinnerPageDateFormat)).setSelection(1);
        ok(setup);
        EPLPageData data = (EPLPageData) page().m_pageData;
        assertEquals(60, page().m_mmw, 1e-9);
        assertEquals(300, page().m_dpi, 1e-9);
        assertEquals(-1, data.m_printDensity);
        assertEquals("yyyy/MM/dd", data.m_dateVariableValueFormat);

        // Rotate swaps the page's sides: 60 x 30 becomes 30 x 60.
        click(R.id.llRotate);
        assertEquals(30, page().m_mmw, 1e-9);
        assertEquals(60, page().m_mmh, 1e-9);
    }

    @Test
    public void variablesAndCountersAreEditedInTheirLists() {
        click(R.id.llVariables);
        AlertDialog variables = dialog();
        // Two adds and one delete leave one variable; clicking that row opens its own edit dialog.
        variables.findViewById(R.id.buttonAddVariable).performClick();
        variables.findViewById(R.id.buttonAddVariable).performClick();
        variables.findViewById(R.id.buttonDelVariable).performClick();
        ListView list = variables.findViewById(R.id.listViewVariables);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        AlertDialog variable = dialog();
        setText(variable, R.id.etVariableValue, "12");
        ((Spinner) variable.findViewById(R.id.spinnerFieldJustification)).setSelection(3);
        ok(variable);
        // The variables reach m_variableMap only after OK on the list dialog, so the asserts come
        // after both dialogs close.
        ok(variables);
        EPLPageData data = (EPLPageData) page().m_pageData;
        assertEquals(1, data.m_variableMap.size());
        assertEquals("12", data.m_variableMap.get(0).m_variableValue);
        assertEquals('R', data.m_variableMap.get(0).m_fieldJustification);

        click(R.id.llCounters);
        AlertDialog counters = dialog();
        counters.findViewById(R.id.buttonAddCounter).performClick();
        ok(counters);
        assertEquals(1, data.m_counterMap.size());
    }

    @Test
    public void saveChecksTheNameAndWritesAFormThatLoadsBack() {
        add(R.id.llText);
        add(R.id.llBarcode);
        click(R.id.llSave);
        AlertDialog save = dialog();
        EditText name = save.findViewById(R.id.editTextTemplateName);
        assertEquals("标签1", name.getText().toString());
        // A slash makes the name invalid; the dialog stays open and shows the error in
        // textViewInfo.
        name.setText("a/b");
        save.findViewById(R.id.buttonOk).performClick();
        assertEquals(activity.getString(R.string.downloadtemplatedialog_invalid_template_name), ((TextView) save.findViewById(R.id.textViewInfo)).getText().toString());
        assertTrue(save.isShowing());

        name.setText("秤签");
        save.findViewById(R.id.buttonOk).performClick();
        idle();
        assertFalse(save.isShowing());
        // Reading the saved form back and rebuilding it gives the same two items in the same
        // order, and the barcode keeps its default data.
        assertTrue(new File(TemplateManager.getTemplateDataFilePathName(TemplateManager.getLocalDefaultTemplatePath("秤签"))).exists());
        String form = TemplateManager.readTemplateFormContentFromLocalDefaultPath("秤签");
        List<DSItemView> loaded = DSUtils.getPageViewAllChildItemViews(EPLUtils.createPageViewFromJsonString(activity, form));
        assertEquals(2, loaded.size());
        assertEquals("\"No.123456\"", str(loaded.get(1)));

        // saved: leaving asks nothing
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingAChangedTemplateAsksWhetherToSave() {
        add(R.id.llRect);
        // Returning with an unsaved change opens a dialog instead of finishing; its negative
        // button leaves without saving.
        click(R.id.llReturn);
        assertFalse(activity.isFinishing());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveDownloadsTheFormToThePrinterWhichListsAndReturnsIt() throws Exception {
        // Selects and connects the simulated scale, then lets 1.1 s of main-looper time pass
        // before the download starts.
        DeviceModule device = SimulatedScale.instance.deviceModule();
        MyApplication.setBtDevice(device);
        BtHelper.getInstance().connect(device);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        MyApplication.getAppSetting().EnableDownloadAfterSave = true;

        add(R.id.llText);
        add(R.id.llBox);
        click(R.id.llSave);
        // Accepts the default name "标签1", which passes the name check.
        dialog().findViewById(R.id.buttonOk).performClick();
        idle();
        ok(dialog()); // the form name: the first entry, "1"
        AlertDialog download = dialog();
        assertEquals("1", ((TextView) download.findViewById(R.id.editTextTemplateName)).getText().toString());
        download.findViewById(R.id.buttonDownloadTemplate).performClick();
        TextView info = download.findViewById(R.id.textViewInfo);
        String success = activity.getString(R.string.downloadtemplatedialog_download_success);
        // The download reports its result later on the main thread, so the loop alternates
        // advancing the looper and short sleeps until the success text appears or 20 s pass.
        for (long end = System.currentTimeMillis() + 20000; !success.contentEquals(info.getText()) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertEquals(success, info.getText().toString());
        download.findViewById(R.id.buttonClose).performClick();
        assertFalse(download.isShowing());

        String form = SimulatedScale.instance.forms.get("1");
        assertNotNull(form);
        // The form the printer stored uses CRLF line breaks.
        assertTrue(form.contains("\r\n"));
        // the printer's list and form, as the template manager reads them
        assertEquals("1\r\n1", exchange("\r\nUF\r\n").trim());
        String fetched = exchange("\r\nFI\"1\"\r\n");
        assertEquals(form, fetched);
        // Wraps the fetched text in the JSON shape the editor loads: the EPL format, encryption 0
        // and the form text in Base64.
        JSONObject json = new JSONObject().put("dataFormat", "EPL").put("dataEncryption", 0)
                .put("dataBase64", Base64.encodeToString(fetched.trim().getBytes(), Base64.NO_WRAP));
        List<DSItemView> loaded = DSUtils.getPageViewAllChildItemViews(EPLUtils.createPageViewFromJsonString(activity, json.toString()));
        assertSame(DSItemText.class, loaded.get(0).getClass());
        assertSame(DSItemBox.class, loaded.get(1).getClass());

        // FK removes the form and sends no reply, which is why exchange skips the read for it.
        exchange("\r\nFK\"1\"\r\n");
        assertTrue(SimulatedScale.instance.forms.isEmpty());
    }

    /** One command to the printer through BtHelper on a worker thread; the reply text (GBK), "" if none. */
    private static String exchange(String command) throws Exception {
        // GBK, so the bytes sent and the reply decoded below use one charset.
        byte[] bytes = command.getBytes("GBK");
        // Runs on a worker thread because the write and the read block for up to 3000 ms each;
        // get() waits for the result and rethrows any assertion failure.
        return Executors.newSingleThreadExecutor().submit(() -> {
            // The write reports 7 bytes more than the command itself.
            assertEquals(bytes.length + 7, BtHelper.getInstance().CP_Port_Write(bytes, true, 3000));
            if (command.startsWith("\r\nFK")) return "";
            return new String(BtHelper.getInstance().CP_Port_ReadUntilByte(bytes, 3000).bufferRecv, "GBK");
        }).get();
    }
}
