/*
 * Drives the weigh records screen under Robolectric against three records stored before each test.
 * MacA owns the first and third dates and MacB the second; one record is 检重秤 and two are 计数秤. Each
 * test starts the screen and sets filters through the pickers and choice dialogs that the filter
 * rows open. It then presses the query button and reads the record dates back out of the drawn
 * table. One test also exports the shown rows, reads the workbook back with Apache POI and checks
 * the share intent. setUp replaces the stores held by MyApplication, so the screen reads exactly
 * what the test writes.
 */
package com.renvobex.bluetoothPrint.app;

import static com.renvobex.bluetoothPrint.app.GoodsTest.drawn;
import static com.renvobex.bluetoothPrint.app.GoodsTest.idle;
import static com.renvobex.bluetoothPrint.app.GoodsTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.renvobex.bluetoothPrint.MyApplication;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateManager;
import com.renvobex.bluetoothPrint.app.goods.GoodsHelper;
import com.renvobex.bluetoothPrint.app.record.WeighRecord;
import com.renvobex.bluetoothPrint.app.record.WeighRecordHelper;
import com.renvobex.bluetoothPrint.app.util.OpenFileUtils;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The weigh records screen as MainActivity opens it, over records stored as MainActivity stores them. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * Two MACs give the MAC filter more than one entry. MacA owns the newest record, which puts it
     * first after 全部 in the MAC list.
     */
    static final String MacA = "00:11:22:AA:BB:CC";
    static final String MacB = "00:11:22:DD:EE:FF";
    /**
     * Stored one per record and listed oldest first, while the table shows them reversed. Their
     * fixed pattern is what shownDates matches to pick record rows out of the table text.
     */
    static final String[] Dates = {"2024-01-01 08:00:00", "2024-01-02 08:00:00", "2024-01-03 08:00:00"};

    @Before
    public void setUp() {
        MyApplication.setGoodsHelper(new GoodsHelper(RuntimeEnvironment.getApplication()));
        MyApplication.getGoodsHelper().Init();
        MyApplication.setWeighRecordHelper(new WeighRecordHelper(RuntimeEnvironment.getApplication()));
        // Points external storage at the parent of the templates main directory, so the export
        // directory read by the export test lies inside the storage Robolectric provides.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(TemplateManager.getMainDirectory()).getParent());
        // Each of the three records has a distinct date, since the store refuses a record whose
        // date it already holds, as StoresTest shows.
        store(MacA, Dates[0], "检重秤", 0);
        store(MacB, Dates[1], "计数秤", 12);
        store(MacA, Dates[2], "计数秤", 7);
    }

    /**
     * Stores one record with fixed weights and extension fields. A zero count gives a unit weight
     * of 0 and any other count gives 0.125. The assert fails setUp if the store refuses the
     * record.
     */
    static void store(String mac, String dateTime, String weighType, float count) {
        assertTrue(MyApplication.getWeighRecordHelper().Add(new WeighRecord(1L, mac, dateTime, 1.5f, 0.2f, 1.7f, "kg",
                0, 0, count == 0 ? 0 : 0.125f, count, "A01", "苹果", weighType, "e1", "e2", "e3", "e4", "无法获取", "无法获取")));
    }

    /** The record dates the table shows, in order. */
    static List<String> shownDates(RecordActivity activity) {
        List<String> dates = new ArrayList<>();
        // The header titles are checked so that an empty result still proves the table was drawn.
        List<String> texts = drawn(activity.findViewById(R.id.table));
        assertTrue(texts.containsAll(Arrays.asList("称重记录表", "设备MAC", "日期时间", "称重类型", "扩展4")));
        // Only cells matching the full date-time pattern are kept. The 日期时间 header and the other
        // columns never match, so the list is the date column from top to bottom.
        for (String text : texts) if (text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")) dates.add(text);
        return dates;
    }

    static List<String> query(RecordActivity activity) {
        // Reads the table straight after the click with no idling, so the query's redraw has to
        // happen within the click itself.
        activity.findViewById(R.id.btn_get_record).performClick();
        return shownDates(activity);
    }

    /** Picks a date and time in the picker that a filter row opens. */
    static void pickDateTime(RecordActivity activity, int rowId, int year, int month, int day, int hour, int minute) {
        activity.findViewById(rowId).performClick();
        // The row's click shows the picker, and the latest dialog is taken to be that picker.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        ((DatePicker) find(root, DatePicker.class, null)).updateDate(year, month - 1, day);
        TimePicker time = (TimePicker) find(root, TimePicker.class, null);
        time.setCurrentHour(hour);
        time.setCurrentMinute(minute);
        // Confirms with the button whose text is 确定, and the dialog must then be closed. The tests
        // then read the picked value back from the screen as yyyy-MM-dd HH:mm:ss, with seconds at
        // zero.
        find(root, Button.class, "确定").performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Depth-first search over the children in order, returning the first view of the type whose
     * text equals the given text. When text is null, any view of the type matches, and null comes
     * back when nothing matches. A non-null text needs a TextView type or subclass, because the
     * view is cast to TextView.
     */
    static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Chooses an entry in the weigh type or MAC dialog that a filter row opens. */
    static void choose(RecordActivity activity, int rowId, int index) {
        activity.findViewById(rowId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Selects the entry at index as a tap would, without a row view. The positive button then
        // applies the choice, and the short idle lets posted updates reach the screen's text.
        dialog.getListView().performItemClick(null, index, index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    @Test
    public void tableShowsEveryRecordNewestFirst() {
        RecordActivity activity = start(RecordActivity.class);
        // With no filter set, the table lists every record, newest date first.
        assertEquals(Arrays.asList(Dates[2], Dates[1], Dates[0]), shownDates(activity));
    }

    @Test
    public void queryShowsOnlyTheRecordsMatchingEveryFilter() {
        RecordActivity activity = start(RecordActivity.class);
        // A start of 2024-01-02 00:00 and an end of 2024-01-03 12:30 keep the second and third
        // records. Entry 2 of the type list is 计数秤 and entry 1 of the MAC list is MacA.
        pickDateTime(activity, R.id.grid_data_start, 2024, 1, 2, 0, 0);
        pickDateTime(activity, R.id.grid_data_end, 2024, 1, 3, 12, 30);
        assertEquals("2024-01-02 00:00:00", ((TextView) activity.findViewById(R.id.tx_data_startDate)).getText().toString());
        assertEquals("2024-01-03 12:30:00", ((TextView) activity.findViewById(R.id.tx_data_endDate)).getText().toString());
        choose(activity, R.id.grid_data_weighType, 2);
        assertEquals("计数秤", ((TextView) activity.findViewById(R.id.tx_data_weighType)).getText().toString());
        // the MAC list: 全部, then the MACs newest record first
        choose(activity, R.id.grid_data_deviceMac, 1);
        assertEquals(MacA, ((TextView) activity.findViewById(R.id.tx_data_deviceMac)).getText().toString());
        // Of the two records inside the dates, the second belongs to MacB, so only the third
        // record passes all four filters.
        assertEquals(Arrays.asList(Dates[2]), query(activity));
    }

    @Test
    public void exportWritesTheShownRowsAndOffersTheFile() throws Exception {
        RecordActivity activity = start(RecordActivity.class);
        // Filtering on 计数秤 leaves the third and second records, so the sheet holds a header and
        // two rows, newest first.
        choose(activity, R.id.grid_data_weighType, 2);
        query(activity);
        activity.findViewById(R.id.buttonExport).performClick();

        File file = new File(TemplateManager.getExportDirectory(), "record.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file))) {
            Sheet sheet = workbook.getSheet("mysheet");
            assertEquals(3, sheet.getPhysicalNumberOfRows());
            Row header = sheet.getRow(0);
            // There are sixteen header columns, from 设备MAC to 扩展4. The spot checks below pin the
            // newest row's MAC, date, weights, unit, count, type and fourth extension columns,
            // with its count of 7 written as 7.
            assertEquals(16, header.getPhysicalNumberOfCells());
            assertEquals("设备MAC", header.getCell(0).toString());
            assertEquals("扩展4", header.getCell(15).toString());
            Row newest = sheet.getRow(1);
            assertEquals(Arrays.asList(MacA, Dates[2], "1.5", "0.2", "kg", "7", "计数秤", "e4"),
                    Arrays.asList(newest.getCell(0).toString(), newest.getCell(1).toString(), newest.getCell(2).toString(),
                            newest.getCell(3).toString(), newest.getCell(4).toString(), newest.getCell(8).toString(),
                            newest.getCell(11).toString(), newest.getCell(15).toString()));
            assertEquals(Dates[1], sheet.getRow(2).getCell(1).toString());
        }

        // After writing the file, the screen offers it through a chooser. The chooser wraps a SEND
        // intent with the xlsx MIME type and a content URI from the app's file provider.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(OpenFileUtils.FileProviderAuthority, uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/ExportDirectory/record.xlsx"));
    }

    @Test
    public void eachDateFilterAlone() {
        RecordActivity activity = start(RecordActivity.class);
        // The start bound is inclusive: 2024-01-02 08:00 equals the second record's time, so that
        // record is kept along with the third.
        pickDateTime(activity, R.id.grid_data_start, 2024, 1, 2, 8, 0);
        assertEquals(Arrays.asList(Dates[2], Dates[1]), query(activity));

        // On a newly started screen the start picked above does not apply. The end bound of
        // 2024-01-02 08:00 is inclusive too, so the first and second records are kept.
        activity = start(RecordActivity.class);
        pickDateTime(activity, R.id.grid_data_end, 2024, 1, 2, 8, 0);
        assertEquals(Arrays.asList(Dates[1], Dates[0]), query(activity));
    }

    @Test
    public void typeAndMacFiltersAloneAndAllMeansNoFilter() {
        RecordActivity activity = start(RecordActivity.class);
        // The type list reads 全部, 检重秤, 计数秤. Entry 1 keeps only the first record, and entry 0
        // removes the type filter.
        choose(activity, R.id.grid_data_weighType, 1);
        assertEquals(Arrays.asList(Dates[0]), query(activity));
        choose(activity, R.id.grid_data_weighType, 0);
        assertEquals(3, query(activity).size());
        // Entry 2 of the MAC list is MacB, which owns only the second record; the type filter is
        // back at 全部 by this point.
        choose(activity, R.id.grid_data_deviceMac, 2);
        assertEquals(Arrays.asList(Dates[1]), query(activity));
        choose(activity, R.id.grid_data_deviceMac, 0);
        assertEquals(Arrays.asList(Dates[2], Dates[1], Dates[0]), query(activity));

        // a MAC chosen on an earlier visit, then fewer records: confirming without a tap shows 全部
        choose(activity, R.id.grid_data_deviceMac, 2);
        // Deleting the database and building a new helper leaves a single record. The MAC list on
        // the next screen then holds just 全部 and MacA, so the third entry picked earlier no longer
        // exists.
        RuntimeEnvironment.getApplication().deleteDatabase("records.db");
        MyApplication.setWeighRecordHelper(new WeighRecordHelper(RuntimeEnvironment.getApplication()));
        store(MacA, Dates[0], "检重秤", 0);
        activity = start(RecordActivity.class);
        activity.findViewById(R.id.grid_data_deviceMac).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("全部", ((TextView) activity.findViewById(R.id.tx_data_deviceMac)).getText().toString());
    }

    @Test
    public void queryMatchingNothingShowsAnEmptyTable() {
        RecordActivity activity = start(RecordActivity.class);
        // 检重秤 appears only on a MacA record and MacB has only 计数秤, so the combined filter matches
        // nothing. shownDates still requires the header titles to be drawn.
        choose(activity, R.id.grid_data_weighType, 1);
        choose(activity, R.id.grid_data_deviceMac, 2);
        assertEquals(new ArrayList<String>(), query(activity));
    }
}
