/*
 * Covers the template screens under Robolectric: the manager's local and printer tabs, the create
 * screen, the separate printer templates screen, and template or goods files opened with the app.
 * Local templates live under TemplateManager's main directory, which setUp wipes. The bundled
 * Sample template appears only after installBundledTemplates has run the main screen once. Printer
 * forms live in SimulatedScale.forms; a refresh reads them over the connection made by
 * GoodsTest.connect and mirrors them under PrinterFolder. Rows are read from the RecyclerViews
 * after a forced layout, and slow steps are awaited until the busy layer is gone.
 */
package com.renvobex.bluetoothPrint.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bratatix.editprint.common.dslabel.DSItemBox;
import com.bratatix.editprint.common.dslabel.DSItemText;
import com.bratatix.editprint.common.dslabel.DSItemView;
import com.bratatix.editprint.common.dslabel.DSPageView;
import com.bratatix.editprint.common.dslabel.DSUtils;
import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.google.android.material.tabs.TabLayout;
import com.hc.bluetoothlibrary.SimulatedScale;
import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.bthelper.BtHelper;
import com.renvobex.bluetoothPrint.app.editTemplate.ShareTemplateUtils;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateManager;
import com.renvobex.bluetoothPrint.app.util.FileUtils;
import com.renvobex.bluetoothPrint.app.util.UnzipUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The templates manager as MainActivity opens it: local and printer lists, create, share and import, the bundled template. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Where printer forms end up on disk, one folder per form name, for the device whose address
     * the folder names.
     */
    private static final String PrinterFolder = TemplateManager.getMainDirectory() + "/PrinterTemplates/AllUser/address-00.11.22.AA.BB.CC/默认/";

    @Before
    public void setUp() {
        // A new scale and no device, as in SettingsTest.
        SimulatedScale.instance = new SimulatedScale();
        MyApplication.setBtDevice(null);
        BtHelper.getInstance().getConnectedArray().clear();
        BtHelper.getInstance().initHoldBluetooth(context);
        // no main screen in this test: nothing else follows the connection
        BtHelper.getInstance().setOnConnectChangedListener(null);
        // Sets external storage to the parent of the main directory and then removes the main
        // directory, so every test starts with no local or printer templates.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(TemplateManager.getMainDirectory()).getParent());
        FileUtils.delete(TemplateManager.getMainDirectory());
    }

    /** What MainActivity.initDefaultTemplates does on first start: each assets/templates/<name>.zip unzipped into the local templates. */
    /** The main screen installs the bundled templates on its first start; it plays no further part here. */
    private static void installBundledTemplates() throws Exception {
        // Running the main screen through start and stop installs the bundled templates.
        MainTest.stop(MainTest.start());
        // Cleared again, as setUp does, once the main screen has run.
        BtHelper.getInstance().setOnConnectChangedListener(null);
    }

    private static TemplatesManagerActivity openManager() {
        TemplatesManagerActivity activity = Robolectric.buildActivity(TemplatesManagerActivity.class).setup().get();
        // The list loads after the screen is set up, and the idle lets that load finish before
        // rows are read.
        GoodsTest.idle(600);
        return activity;
    }

    private static RecyclerView tab(TemplatesManagerActivity activity, Class<? extends Fragment> fragment) {
        for (Fragment shown : activity.getSupportFragmentManager().getFragments()) {
            // The fragment's root view is its list.
            if (fragment.isInstance(shown)) return (RecyclerView) shown.getView();
        }
        throw new AssertionError("no " + fragment.getSimpleName());
    }

    /** The rows as "name size". */
    private static List<String> rows(RecyclerView list) {
        // A fixed 480 by 4000 layout gives each adapter position a view holder, which
        // findViewHolderForAdapterPosition needs before any row can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Each row is its title and its info joined by a space, so the bundled template gives
            // Sample 48x30.
            rows.add(((TextView) row.findViewById(R.id.textViewTemplateTitle)).getText() + " " + ((TextView) row.findViewById(R.id.textViewTemplateInfo)).getText());
        }
        return rows;
    }

    private static void click(RecyclerView list, int position, int viewId) {
        // Lays out the list first so the row's view holder exists. The idle then lets the posted
        // work of the click run.
        rows(list);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        GoodsTest.idle(10);
    }

    private static void ok() {
        // Confirms the latest android.app AlertDialog, which is the kind these screens show.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GoodsTest.idle(10);
    }

    private static void waitForList(Activity activity, RecyclerView list, String... rows) throws InterruptedException {
        // The busy layer must be hidden and the rows must match exactly and in order, both at the
        // same time.
        GoodsTest.waitFor(() -> activity.findViewById(R.id.layout_busy).getVisibility() == View.GONE && rows(list).equals(Arrays.asList(rows)));
    }

    private static Intent startedEditor(Activity activity, String name) {
        // Consumes the next started intent, so each started editor can be checked only once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditTemplateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(name, started.getStringExtra(EditTemplateActivity.Extra_TemplateName));
        return started;
    }

    /**
     * Turns a stored form's JSON into its page view and lists every item on that page.
     */
    private static List<DSItemView> items(Context context, String form) {
        return DSUtils.getPageViewAllChildItemViews(EPLUtils.createPageViewFromJsonString(context, form));
    }

    @Test
    public void bundledTemplateInstallsAndListsInTheLocalTabWithNameSizeAndPreview() throws Exception {
        installBundledTemplates();
        TemplatesManagerActivity activity = openManager();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("本地模板", tabs.getTabAt(0).getText().toString());
        assertEquals("打印机模板", tabs.getTabAt(1).getText().toString());
        RecyclerView local = tab(activity, LocalTemplatesFragment.class);
        // Only the bundled template exists locally, and its row reads name then size.
        assertEquals(Collections.singletonList("Sample 48x30"), rows(local));
        ImageView preview = local.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageViewTemplatePreview);
        // The preview is a drawn bitmap with a real width.
        assertTrue(((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() > 0);
        // the app's own form: a box round the page and a text
        List<DSItemView> items = items(context, TemplateManager.readTemplateFormContentFromLocalDefaultPath("Sample"));
        assertSame(DSItemBox.class, items.get(0).getClass());
        assertSame(DSItemText.class, items.get(1).getClass());
        // The printer tab is empty while no device is connected.
        assertTrue(rows(tab(activity, PrinterTemplatesFragment.class)).isEmpty());
    }

    @Test
    public void localRowOpensTheEditorSharesAZipAndDeletesAfterConfirming() throws Exception {
        installBundledTemplates();
        TemplatesManagerActivity activity = openManager();
        RecyclerView local = tab(activity, LocalTemplatesFragment.class);

        click(local, 0, R.id.layoutTemplateItem);
        Intent editor = startedEditor(activity, "Sample");
        // The editor gets the template's name and its stored form content unchanged.
        assertEquals(TemplateManager.readTemplateFormContentFromLocalDefaultPath("Sample"), editor.getStringExtra(EditTemplateActivity.Extra_TemplateFormContent));

        String folder = TemplateManager.getTemplateNameDirectory(TemplateManager.getLocalDefaultTemplatePath("Sample"));
        // Removes any earlier zip so that the share step has to write a new one, which is then
        // opened below.
        new File(folder + ".zip").delete();
        click(local, 0, R.id.buttonShareTemplate);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file goes out through the app's file provider as a zip holding the form and
        // its data file.
        assertEquals("com.renvobex.bluetoothPrint.app.fileprovider", stream.getAuthority());
        try (ZipFile zip = new ZipFile(folder + ".zip")) {
            List<String> names = new ArrayList<>();
            for (ZipEntry entry : Collections.list(zip.entries())) names.add(entry.getName());
            Collections.sort(names);
            assertEquals(Arrays.asList("data.csv", "form.txt"), names);
        }

        click(local, 0, R.id.buttonDeleteTemplate);
        // Deleting asks first. Only after confirming is the template folder gone and the list
        // empty.
        assertEquals("确定要删除该模板吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ok();
        assertFalse(new File(folder).exists());
        assertTrue(rows(local).isEmpty());
    }

    /** Downloads the first local template through its row, as the printer form of that line. */
    private static void download(TemplatesManagerActivity activity, int line) throws InterruptedException {
        click(tab(activity, LocalTemplatesFragment.class), 0, R.id.buttonDownloadTemplate);
        AlertDialog lines = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) lines.findViewById(R.id.spinnerLineName)).setSelection(line - 1);
        ok();
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        download.findViewById(R.id.buttonDownloadTemplate).performClick();
        TextView info = download.findViewById(R.id.textViewInfo);
        // The download dialog shows 下载成功 in its info text once the printer has taken the form.
        GoodsTest.waitFor(() -> "下载成功".contentEquals(info.getText()));
        download.findViewById(R.id.buttonClose).performClick();
    }

    @Test
    public void localRowDownloadsToThePrinterWhoseTabListsTheNumberedForms() throws Exception {
        installBundledTemplates();
        TemplatesManagerActivity activity = openManager();
        // With no connection, confirming the line leads to an offer to connect instead of a
        // download.
        click(tab(activity, LocalTemplatesFragment.class), 0, R.id.buttonDownloadTemplate);
        ok();
        // no device: offered the connection screen
        assertEquals("当前未连接打印机，是否连接？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        GoodsTest.connect();
        download(activity, 2);
        RecyclerView printer = tab(activity, PrinterTemplatesFragment.class);
        waitForList(activity, printer, "2 48x30");
        download(activity, 1);
        waitForList(activity, printer, "1 48x30", "2 48x30");
        assertEquals(Arrays.asList("1", "2"), new ArrayList<>(SimulatedScale.instance.forms.keySet()));
        // The copy mirrored for form 1 keeps both items of the bundled form.
        assertEquals(2, items(context, TemplateManager.readTemplateFormContentFromPath(TemplateManager.getPrinterAllUserDefaultTemplatePath(SimulatedScale.instance.mac, "1"))).size());
    }

    /** The plain EPL text of the bundled template, as the printer keeps a stored form. */
    private static String bundledFormText() throws Exception {
        // Also installs the bundled template, which runs the main screen, so every caller gets
        // that side effect.
        installBundledTemplates();
        JSONObject json = new JSONObject(TemplateManager.readTemplateFormContentFromLocalDefaultPath("Sample"));
        // The stored JSON holds the form as Base64 under dataBase64. It is decoded and passed
        // through the DSUtils decrypt with 1, giving the text a printer holds.
        return new String(DSUtils.DSEncryptUtils.Decrypt(Base64.decode(json.getString("dataBase64"), Base64.NO_WRAP), 1));
    }

    @Test
    public void printerTabRefreshReadsTheFormsAndTheRowsCopyToLocalOrDeleteFromThePrinter() throws Exception {
        TemplatesManagerActivity activity = openManager();
        // Refresh with no device offers to connect, and confirming starts ConnectBleActivity.
        activity.findViewById(R.id.buttonRefresh).performClick();
        assertEquals("当前未连接打印机，是否连接？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ok();
        assertEquals(ConnectBleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        String form = bundledFormText();
        // Two printer forms, 10 and 9, both holding the bundled text.
        SimulatedScale.instance.forms.put("10", form);
        SimulatedScale.instance.forms.put("9", form);
        GoodsTest.connect();
        activity.findViewById(R.id.buttonRefresh).performClick();
        // pressed again once the names are in and the forms are still to be read: that read goes
        // on alone (the main looper stands still, so the read waits for its next step)
        GoodsTest.idle(10);
        // Waits up to about five seconds, 1000 tries of 5 ms, for both names to be listed before
        // pressing refresh again.
        for (int i = 0; i < 1000 && activity.listInformation.size() < 2; i++) Thread.sleep(5);
        activity.findViewById(R.id.buttonRefresh).performClick();
        RecyclerView printer = tab(activity, PrinterTemplatesFragment.class);
        // Both forms end up listed in this order, and each is mirrored under PrinterFolder with
        // its form.txt.
        waitForList(activity, printer, "10 48x30", "9 48x30");
        assertTrue(new File(PrinterFolder + "9/form.txt").exists());

        // Opening a printer row copies the form into the local templates and opens the editor on
        // it.
        click(printer, 1, R.id.layoutTemplateItem);
        assertEquals(2, items(context, startedEditor(activity, "9").getStringExtra(EditTemplateActivity.Extra_TemplateFormContent)).size());
        assertTrue(TemplateManager.isTemplatePathExist(TemplateManager.getLocalDefaultTemplatePath("9")));

        // Deleting a printer row after confirming removes the form from the scale and removes its
        // mirrored folder.
        click(printer, 0, R.id.buttonDeleteTemplate);
        ok();
        waitForList(activity, printer, "9 48x30");
        assertEquals(Collections.singleton("9"), SimulatedScale.instance.forms.keySet());
        assertFalse(new File(PrinterFolder + "10").exists());
    }

    @Test
    public void addOpensTheCreateScreenWhichRemembersTheSizeAndOpensTheEditorOnABlankPage() throws Exception {
        installBundledTemplates();
        // A local template named 标签1 makes the create screen propose 标签2.
        TemplateManager.saveTemplateFormContentToLocalDefaultPath("标签1", TemplateManager.readTemplateFormContentFromLocalDefaultPath("Sample"));
        TemplatesManagerActivity manager = openManager();
        manager.findViewById(R.id.buttonAdd).performClick();
        Intent intent = shadowOf(manager).getNextStartedActivity();
        assertEquals(CreateTemplateActivity.class.getName(), intent.getComponent().getClassName());

        CreateTemplateActivity create = Robolectric.buildActivity(CreateTemplateActivity.class, intent).setup().get();
        assertEquals("标签2", ((EditText) create.findViewById(R.id.editTextTemplateName)).getText().toString());
        ((EditText) create.findViewById(R.id.editTextTemplateWidth)).setText("60.4");
        ((EditText) create.findViewById(R.id.editTextTemplateHeight)).setText("40");
        create.findViewById(R.id.buttonCreateTemplate).performClick();
        DSPageView page = EPLUtils.createPageViewFromJsonString(context, startedEditor(create, "标签2").getStringExtra(EditTemplateActivity.Extra_TemplateFormContent));
        // The page size is checked to within 25.4 / m_dpi mm, the width of one dot, and the new
        // page has no items.
        assertEquals(60.4, page.m_mmw, 25.4 / AppConfigs.m_dpi);
        assertEquals(40, page.m_mmh, 25.4 / AppConfigs.m_dpi);
        assertTrue(DSUtils.getPageViewAllChildItemViews(page).isEmpty());

        // A second create screen built from the same intent shows the last size used, with 60.4
        // coming back as 60.
        CreateTemplateActivity again = Robolectric.buildActivity(CreateTemplateActivity.class, intent).setup().get();
        assertEquals("60", ((EditText) again.findViewById(R.id.editTextTemplateWidth)).getText().toString());
        assertEquals("40", ((EditText) again.findViewById(R.id.editTextTemplateHeight)).getText().toString());
    }

    @Test
    public void createScreenNameRulesAndSizeRange() {
        CreateTemplateActivity create = Robolectric.buildActivity(CreateTemplateActivity.class).setup().get();
        EditText name = create.findViewById(R.id.editTextTemplateName);
        EditText width = create.findViewById(R.id.editTextTemplateWidth);
        // 101 characters, one over the limit.
        char[] longName = new char[101];
        Arrays.fill(longName, 'a');
        // A blank name and a 101-character name are both refused with the length message, and no
        // editor is started.
        for (String bad : new String[]{"  ", new String(longName)}) {
            name.setText(bad);
            create.findViewById(R.id.buttonCreateTemplate).performClick();
            assertEquals("模板名称长度超出限制 1-100", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertNull(shadowOf(create).getNextStartedActivity());
        }
        for (char bad : "\\/:*?\"<>|".toCharArray()) {
            // Resets the dialog record so that each forbidden character's message is checked on
            // its own dialog.
            ShadowAlertDialog.reset();
            name.setText("a" + bad + "b");
            create.findViewById(R.id.buttonCreateTemplate).performClick();
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("模板名称不能包含以下字符："));
            assertNull(shadowOf(create).getNextStartedActivity());
        }
        ShadowAlertDialog.reset();
        // Padded with a space on each side this is 102 characters, yet it is accepted. The name is
        // therefore trimmed before the 1 to 100 check, as the editor name below shows.
        name.setText(" " + new String(longName, 0, 100) + " ");
        // Widths 0, 1000.5 and x are each refused without an alert dialog or an editor, while a
        // width of 1 is accepted.
        for (String bad : new String[]{"0", "1000.5", "x"}) {
            width.setText(bad);
            create.findViewById(R.id.buttonCreateTemplate).performClick();
            assertNull(shadowOf(create).getNextStartedActivity());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        width.setText("1");
        create.findViewById(R.id.buttonCreateTemplate).performClick();
        startedEditor(create, new String(longName, 0, 100));
    }

    @Test
    public void sharedZipAndGoodsFileOpenedWithTheAppLandInTheTemplatesAndTheImportFolder() throws Exception {
        installBundledTemplates();
        // A copy of the Sample zip under a new name, to be opened with the app.
        File shared = new File(context.getCacheDir(), "价签.zip");
        Files.copy(Paths.get(TemplateManager.getTemplateNameDirectory(TemplateManager.getLocalDefaultTemplatePath("Sample")) + ".zip"), shared.toPath());
        // opened with the app: a VIEW intent to the main screen
        MainTest.stop(MainTest.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(shared))));
        // Given a VIEW intent on a template zip, the main screen imports it as a local template
        // named after the file, with the same form content.
        assertEquals(TemplateManager.readTemplateFormContentFromLocalDefaultPath("Sample"), TemplateManager.readTemplateFormContentFromLocalDefaultPath("价签"));

        Uri goods = Uri.parse("content://com.example.files/download/goods-list.xlsx");
        byte[] xlsx = {'P', 'K', 3, 4, 1, 2};
        // A content URI served from bytes registered with the resolver. The main screen copies
        // those bytes unchanged to goods.xlsx in the import folder.
        shadowOf(context.getContentResolver()).registerInputStream(goods, new ByteArrayInputStream(xlsx));
        ActivityController<MainActivity> main = MainTest.start(new Intent(Intent.ACTION_VIEW, goods));
        assertArrayEquals(xlsx, FileUtils.ReadBytesFromFile(TemplateManager.getImportDirectory() + "/goods.xlsx"));
        MainTest.stop(main);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A .txt file is not taken as a shared template.
        assertFalse(ShareTemplateUtils.handleSharedTemplateUri(activity, Uri.fromFile(new File(context.getCacheDir(), "notes.txt"))));

        // The local tab then lists both the bundled template and the imported one.
        assertEquals(Arrays.asList("Sample 48x30", "价签 48x30"), rows(tab(openManager(), LocalTemplatesFragment.class)));
    }

    @Test
    public void printerTemplatesScreenListsCopiesAndDeletesThePrinterForms() throws Exception {
        // Opened directly, and a refresh with no device leaves the list empty.
        PrinterTemplatesActivity activity = Robolectric.buildActivity(PrinterTemplatesActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerViewPrinterTemplates);
        // no device: the list stays empty
        activity.findViewById(R.id.buttonRefresh).performClick();
        GoodsTest.idle(600);
        assertTrue(rows(list).isEmpty());

        String form = bundledFormText();
        SimulatedScale.instance.forms.put("B", form);
        SimulatedScale.instance.forms.put("A", form);
        GoodsTest.connect();
        activity.findViewById(R.id.buttonRefresh).performClick();
        // pressed again while the forms are read, as on the manager's printer tab above
        GoodsTest.idle(10);
        for (int i = 0; i < 1000 && activity.listInformation.size() < 2; i++) Thread.sleep(5);
        // As on the manager's printer tab, refresh is pressed a second time once both names are
        // in.
        activity.findViewById(R.id.buttonRefresh).performClick();
        // listed in the order the folders are found
        GoodsTest.waitFor(() -> activity.findViewById(R.id.layout_busy).getVisibility() == View.GONE && new TreeSet<>(rows(list)).equals(new TreeSet<>(Arrays.asList("A 48x30", "B 48x30"))));
        // Exactly two rows, so the second refresh added no duplicates.
        assertEquals(2, rows(list).size());

        // Rows are found by their text because their order is not fixed.
        click(list, rows(list).indexOf("B 48x30"), R.id.layoutTemplateItem);
        startedEditor(activity, "B");
        assertTrue(TemplateManager.isTemplatePathExist(TemplateManager.getLocalDefaultTemplatePath("B")));
        // Deleting A leaves only B, both on the scale and in the list.
        click(list, rows(list).indexOf("A 48x30"), R.id.buttonDeleteTemplate);
        ok();
        waitForList(activity, list, "B 48x30");
        assertEquals(Collections.singleton("B"), SimulatedScale.instance.forms.keySet());
    }
}
