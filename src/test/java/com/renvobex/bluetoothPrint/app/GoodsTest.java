/*
 * Drives the goods list screen and the batch screen under Robolectric. Goods are seeded straight
 * into the app's GoodsHelper and, in some tests, a SimulatedScale is connected through BtHelper.
 * setUp rebuilds the shared state these screens read (the simulator, the chosen device, the
 * connection list and both helpers), so no test sees another's goods or link. Tests start an
 * activity, act on it through rows, clickInRow and editDialog, and check the rows read back as
 * "number/name" strings together with the simulator's slots and sent list. Bluetooth work runs on
 * worker threads that post to the main looper, so tests wait through waitFor, which alternates
 * looper time with real sleeps.
 */
package com.renvobex.bluetoothPrint.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hc.bluetoothlibrary.DeviceModule;
import com.hc.bluetoothlibrary.SimulatedScale;
import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.bthelper.BtHelper;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateManager;
import com.renvobex.bluetoothPrint.app.goods.Goods;
import com.renvobex.bluetoothPrint.app.goods.GoodsHelper;
import com.renvobex.bluetoothPrint.app.record.WeighRecordHelper;
import com.renvobex.bluetoothPrint.app.util.SharedPre;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The goods screens as MainActivity opens them, with and without the simulated scale. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {
    /**
     * Runs before each test. MyApplication and BtHelper are reached through static calls and a
     * singleton, so every piece the screens read is replaced or emptied here rather than left over
     * from the previous test.
     */
    @Before
    public void setUp() {
        // what MainActivity.onCreate does for these screens, on a radio with nothing connected
        SimulatedScale.instance = new SimulatedScale();
        // With no device recorded and an empty connection list, the screens start out unconnected;
        // tests that need the scale call connect() afterwards.
        MyApplication.setBtDevice(null);
        BtHelper.getInstance().getConnectedArray().clear();
        BtHelper.getInstance().initHoldBluetooth(RuntimeEnvironment.getApplication());
        // no main screen in this test: nothing else follows the connection
        BtHelper.getInstance().setOnConnectChangedListener(null);
        // A new GoodsHelper for each test, initialised with Init before store() or any screen
        // reads goods from it.
        MyApplication.setGoodsHelper(new GoodsHelper(RuntimeEnvironment.getApplication()));
        MyApplication.getGoodsHelper().Init();
        MyApplication.setWeighRecordHelper(new WeighRecordHelper(RuntimeEnvironment.getApplication()));
        // files go where TemplateManager resolved external storage when it loaded
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(TemplateManager.getMainDirectory()).getParent());
    }

    /**
     * Advances the paused main looper by ms of virtual time, running every task posted or delayed
     * into that window; no real time passes.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper in small steps while worker threads talk to the scale. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 50 ms looper time and a 10 ms real sleep, which is up to 15 s of
        // looper time and at least 3 s of wall time when the condition never holds. The sleep lets
        // worker threads reach the point where they post results, and the idle delivers them.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so one that never turned true fails
        // with "timed out" instead of letting the test carry on.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * The simulator's device module is recorded as the app's device and handed to
     * BtHelper.connect. Then 1100 ms of looper time let the connection finish before IsConnect is
     * asserted.
     */
    static void connect() {
        DeviceModule device = SimulatedScale.instance.deviceModule();
        MyApplication.setBtDevice(device);
        BtHelper.getInstance().connect(device);
        idle(1100);
        assertTrue(BtHelper.getInstance().IsConnect());
    }

    /**
     * Takes number and name in pairs. Each pair gets as its group the stored count plus one, with
     * a null list counting as zero, so "P003","梨","P001","苹果" into an empty helper adds groups 1
     * and 2. Add must return true, so a refused add fails the test at once.
     */
    static void store(String... numberNamePairs) {
        for (int i = 0; i < numberNamePairs.length; i += 2) {
            List<Goods> stored = MyApplication.getGoodsHelper().getAllGoods();
            int group = (stored == null ? 0 : stored.size()) + 1;
            assertTrue(MyApplication.getGoodsHelper().Add(StoresTest.goods(numberNamePairs[i], numberNamePairs[i + 1], group)));
        }
    }

    /** The rows on screen as "number/name", with "*" when marked. */
    static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerViewGoods);
        // The list is laid out at 480 by 4000 px, tall enough that the tests' lists are laid out
        // in full. findViewHolderForAdapterPosition gives null for a position that is not laid
        // out, so the height is what lets every row be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Each row becomes number + "/" + name, with "*" appended when its flagUsed view is
            // visible, e.g. "P002/香蕉*".
            rows.add(((TextView) row.findViewById(R.id.textViewValueGoodsNo)).getText() + "/"
                    + ((TextView) row.findViewById(R.id.textViewValueGoodsName)).getText()
                    + (row.findViewById(R.id.flagUsed).getVisibility() == View.VISIBLE ? "*" : ""));
        }
        return rows;
    }

    /**
     * Finds the first row whose text starts with the number followed by a slash, so "P00" does not
     * match a "P001/..." row, and clicks the given child view inside it. rows() has just laid the
     * list out, so the holder at that position exists. No match fails the test.
     */
    static void clickInRow(Activity activity, String number, int viewId) {
        List<String> rows = rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(number + "/")) {
                RecyclerView list = activity.findViewById(R.id.recyclerViewGoods);
                list.findViewHolderForAdapterPosition(i).itemView.findViewById(viewId).performClick();
                return;
            }
        }
        fail("no row " + number);
    }

    /** Fills the open goods dialog and presses its OK button. */
    static Dialog editDialog(String number, String name) {
        // Takes the dialog shown most recently, which is the one the preceding click opened; the
        // add, edit and filter dialogs all use these two field ids.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.textViewValueGoodsNo)).setText(number);
        ((EditText) dialog.findViewById(R.id.textViewValueGoodsName)).setText(name);
        // After OK, 600 ms of looper time let posted work run. The caller checks isShowing, which
        // stays true when the dialog refuses the input.
        dialog.findViewById(R.id.okButton).performClick();
        idle(600);
        return dialog;
    }

    /** The texts a view draws, in drawing order. */
    static List<String> drawn(View view) {
        // The view is laid out at 4000 px square and drawn into a bitmap canvas. ShadowCanvas
        // records each drawText call, and their strings are collected in order. The import preview
        // table's cell texts are checked this way.
        view.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 4000, 4000);
        Canvas canvas = new Canvas(Bitmap.createBitmap(4000, 4000, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    static <T extends Activity> T start(Class<T> type) {
        // setup() takes the activity through create, start, resume and visible; the 100 ms idle
        // then runs what it posted during those steps.
        T activity = Robolectric.buildActivity(type).setup().get();
        idle(100);
        return activity;
    }

    /**
     * Writes goods.xlsx into the import directory, creating the directory first so the stream can
     * open. The arguments go in pairs into columns 0 and 1 of consecutive rows, so
     * ("代码","名称","A01","梨") gives row 0 and row 1; the tests pass a header pair first.
     */
    static File writeGoodsXlsx(String... rows) throws Exception {
        File file = new File(TemplateManager.getImportDirectory(), "goods.xlsx");
        file.getParentFile().mkdirs();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet("goods");
            for (int i = 0; i < rows.length; i += 2) {
                Row row = sheet.createRow(i / 2);
                row.createCell(0).setCellValue(rows[i]);
                row.createCell(1).setCellValue(rows[i + 1]);
            }
            workbook.write(out);
        }
        return file;
    }

    @Test
    public void listReadsTheDeviceSlotsAndRefreshes() throws Exception {
        // The goods are stored in the order P003, P001, P002, and the scale's two slots hold P002
        // and its name. The screen lists the slot's goods first and marked, then the others by
        // number, whatever order they were stored in.
        store("P003", "梨", "P001", "苹果", "P002", "香蕉");
        SimulatedScale.instance.goodsSlots[0] = "P002";
        SimulatedScale.instance.goodsSlots[1] = "香蕉";
        connect();
        GoodsActivity activity = start(GoodsActivity.class);
        waitFor(() -> rows(activity).size() == 3);
        assertEquals(Arrays.asList("P002/香蕉*", "P001/苹果", "P003/梨"), rows(activity));

        store("P000", "桃");
        // The new P000 exists only in the store until refresh rereads it. It then sorts ahead of
        // P001, while P002 stays first.
        activity.findViewById(R.id.buttonRefresh).performClick();
        waitFor(() -> rows(activity).size() == 4);
        assertEquals(Arrays.asList("P002/香蕉*", "P000/桃", "P001/苹果", "P003/梨"), rows(activity));
    }

    @Test
    public void listLoadsWhenTheDeviceDoesNotAnswer() throws Exception {
        store("P001", "苹果");
        connect();
        // the link drops unnoticed: the screen still sees a connection but the slot read gets nothing
        BtHelper.getInstance().tempDisconnect(MyApplication.getBtDevice());
        GoodsActivity activity = start(GoodsActivity.class);
        idle(600);
        Thread.sleep(3000); // the write waits out its 3 s
        // Once the read has given up, the stored goods still load, with none marked because no
        // slot answered.
        waitFor(() -> rows(activity).equals(Arrays.asList("P001/苹果")));
    }

    /**
     * Shared by the two add/edit/delete tests. Adding P002 through the dialog appends it after
     * P001. Tapping its row opens the edit dialog, where the name changes while the number stays.
     * The delete button in P001's row removes P001 from both screen and store. The same steps must
     * pass whether or not the scale is connected.
     */
    private void addEditDelete(boolean connected) throws Exception {
        store("P001", "苹果");
        if (connected) connect();
        GoodsActivity activity = start(GoodsActivity.class);
        waitFor(() -> rows(activity).size() == 1);

        activity.findViewById(R.id.buttonAdd).performClick();
        // A closed dialog means the add was accepted.
        assertFalse(editDialog("P002", "香蕉").isShowing());
        waitFor(() -> rows(activity).equals(Arrays.asList("P001/苹果", "P002/香蕉")));

        clickInRow(activity, "P002", R.id.layoutGoodsItem);
        assertFalse(editDialog("P002", "青香蕉").isShowing());
        waitFor(() -> rows(activity).equals(Arrays.asList("P001/苹果", "P002/青香蕉")));

        clickInRow(activity, "P001", R.id.buttonDelete);
        waitFor(() -> rows(activity).equals(Arrays.asList("P002/青香蕉")));
        assertEquals(1, MyApplication.getGoodsHelper().getAllGoods().size());
    }

    @Test
    public void addEditDeleteWithoutDevice() throws Exception {
        addEditDelete(false);
    }

    @Test
    public void addEditDeleteWithDevice() throws Exception {
        addEditDelete(true);
    }

    @Test
    public void addingAStoredGoodsIsRefused() {
        store("P001", "苹果");
        GoodsActivity activity = start(GoodsActivity.class);
        activity.findViewById(R.id.buttonAdd).performClick();
        Dialog dialog = editDialog("P001", "苹果");
        // A refused add leaves the dialog open with its msg line shown, and the store still holds
        // one goods.
        assertTrue(dialog.isShowing());
        TextView msg = dialog.findViewById(R.id.msg);
        assertEquals(View.VISIBLE, msg.getVisibility());
        assertEquals("添加失败！产品已存在", msg.getText().toString());
        assertEquals(1, MyApplication.getGoodsHelper().getAllGoods().size());
    }

    @Test
    public void filterKeepsGoodsMatchingNumberAndName() {
        // Each filter replaces the previous one rather than narrowing it: the second brings back
        // A21, which the first hid. A row stays when its number contains the number text and its
        // name contains the name text, and an empty name text matches every name. So "12" keeps
        // A12 and B12, "A" with the name text keeps A12 and A21, and "1" with "青" keeps only A21.
        store("A12", "红苹果", "A21", "青苹果", "B12", "香蕉");
        GoodsActivity activity = start(GoodsActivity.class);
        activity.findViewById(R.id.buttonFilter).performClick();
        editDialog("12", "");
        assertEquals(Arrays.asList("A12/红苹果", "B12/香蕉"), rows(activity));
        activity.findViewById(R.id.buttonFilter).performClick();
        editDialog("A", "苹果");
        assertEquals(Arrays.asList("A12/红苹果", "A21/青苹果"), rows(activity));
        activity.findViewById(R.id.buttonFilter).performClick();
        editDialog("1", "青");
        assertEquals(Arrays.asList("A21/青苹果"), rows(activity));
    }

    @Test
    public void setWritesTheGoodsToTheDeviceSlots() throws Exception {
        // Set on P002 writes its number and name into the scale's two slots; its row then moves to
        // the top and is marked.
        store("P001", "苹果", "P002", "香蕉");
        connect();
        GoodsActivity activity = start(GoodsActivity.class);
        waitFor(() -> rows(activity).size() == 2);
        clickInRow(activity, "P002", R.id.buttonSet);
        waitFor(() -> rows(activity).get(0).equals("P002/香蕉*"));
        assertArrayEquals(new String[]{"P002", "香蕉"}, SimulatedScale.instance.goodsSlots);
    }

    @Test
    public void importReplacesTheStoredGoods() throws Exception {
        // Import opens a preview dialog whose table draws the header and goods cells. OK replaces
        // the whole store, so P001 is gone. It also closes the dialog, lists the goods without the
        // header row, and deletes the imported file.
        store("P001", "苹果");
        File file = writeGoodsXlsx("代码", "名称", "A01", "梨", "A02", "桃");
        GoodsActivity activity = start(GoodsActivity.class);
        activity.findViewById(R.id.buttonImport).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> preview = drawn(dialog.findViewById(R.id.table));
        assertTrue(preview.toString(), preview.containsAll(Arrays.asList("代码", "名称", "A01", "梨", "A02", "桃")));

        dialog.findViewById(R.id.okButton).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("A01/梨", "A02/桃"), rows(activity));
        assertEquals(2, MyApplication.getGoodsHelper().getAllGoods().size());
        assertFalse(file.exists());
    }

    @Test
    public void importOfAnEmptySheetIsRefused() throws Exception {
        // With only the header row, the import is refused: the dialog stays open with the message,
        // and the stored P001 stays in place.
        store("P001", "苹果");
        writeGoodsXlsx("代码", "名称");
        GoodsActivity activity = start(GoodsActivity.class);
        activity.findViewById(R.id.buttonImport).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.okButton).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("导入失败！Excel产品信息为空", ((TextView) dialog.findViewById(R.id.msg)).getText().toString());
        assertEquals(Arrays.asList("P001/苹果"), rows(activity));
    }

    @Test
    public void importReadsPastBlanksAndOtherColumns() throws Exception {
        // a notes column, a blank row and a blank name among the rows
        String[][] rows = {{"代码", "名称", "备注"}, {"A01", "梨", "x"}, null, {"A03", null, "y"}, {"A04", "桃"}};
        File file = new File(TemplateManager.getImportDirectory(), "goods.xlsx");
        file.getParentFile().mkdirs();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet("goods");
            // The array index is used as the sheet row number, so the null entry leaves sheet row
            // 2 absent instead of shifting later rows up; a null cell is simply not created.
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] == null) continue;
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    if (rows[i][j] != null) row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            workbook.write(out);
        }
        GoodsActivity activity = start(GoodsActivity.class);
        activity.findViewById(R.id.buttonImport).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        idle(100);
        // The header is dropped, the third column ignored and the absent row skipped, and A03,
        // which has no name cell, imports with an empty name.
        assertEquals(Arrays.asList("A01/梨", "A03/", "A04/桃"), rows(activity));
    }

    @Test
    public void batchSendsTheSelectionAndRemembersIt() throws Exception {
        // On the batch screen, tapping a row adds it to the selection, and buttonAdd sends the
        // selected goods to the scale, which records them in goodsList. The wait also needs the
        // busy overlay gone so the send has finished. Only membership is checked, not order.
        store("01", "苹果", "02", "香蕉", "03", "梨");
        connect();
        GoodsImportActivity activity = start(GoodsImportActivity.class);
        clickInRow(activity, "03", R.id.layoutGoodsItem);
        clickInRow(activity, "01", R.id.layoutGoodsItem);
        activity.findViewById(R.id.buttonAdd).performClick();
        waitFor(() -> SimulatedScale.instance.goodsList.size() == 2
                && activity.findViewById(R.id.layout_busy).getVisibility() == View.GONE);
        List<String> sent = new ArrayList<>();
        for (String[] goods : SimulatedScale.instance.goodsList) sent.add(goods[0] + "/" + goods[1]);
        assertTrue(sent.toString(), sent.containsAll(Arrays.asList("01/苹果", "03/梨")));

        // A fresh batch screen reads the remembered selection back and marks 01 and 03, with 02
        // listed unmarked.
        List<String> again = rows(start(GoodsImportActivity.class));
        assertTrue(again.toString(), again.containsAll(Arrays.asList("01/苹果*", "03/梨*", "02/香蕉")));
    }

    @Test
    public void batchSelectionIsCappedAtFive() {
        // Six goods and six taps: the sixth tap is refused with a toast, five rows end up marked,
        // and 06 keeps its sixth place unmarked.
        store("01", "a", "02", "b", "03", "c", "04", "d", "05", "e", "06", "f");
        GoodsImportActivity activity = start(GoodsImportActivity.class);
        for (String number : new String[]{"01", "02", "03", "04", "05", "06"}) {
            clickInRow(activity, number, R.id.layoutGoodsItem);
        }
        assertEquals("批量导入商品数不能超过5个", ShadowToast.getTextOfLatestToast());
        List<String> rows = rows(activity);
        assertEquals(5, rows.stream().filter(row -> row.endsWith("*")).count());
        assertEquals("06/f", rows.get(5));
    }

    @Test
    public void batchScreenOpensOnManyGoodsWithASavedSelection() {
        // Numbers are zero-padded to two digits and stored from 32 down to 01, so the store order
        // is the reverse of number order. Then a saved selection of 01 and 09 goes in through
        // SharedPre. The screen opens with the saved goods first and marked, followed by the rest
        // starting from 02.
        for (int i = 32; i >= 1; i--) store(String.format("%02d", i), "g" + i);
        SharedPre.setgoodslist(RuntimeEnvironment.getApplication(), Arrays.asList(StoresTest.goods("01", "g1", 0), StoresTest.goods("09", "g9", 0)));
        List<String> rows = rows(start(GoodsImportActivity.class));
        assertEquals(Arrays.asList("01/g1*", "09/g9*", "02/g2"), rows.subList(0, 3));
    }
}
