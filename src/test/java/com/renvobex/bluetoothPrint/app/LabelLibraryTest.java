/*
 * Tests a label library through its public calls. Pages of DS item views laid out in millimetres
 * are saved to a JSON template with EPLUtils and loaded back. EPLPageData expands template text
 * with variables, counters and dates. Pages render to preview bitmaps that ZXing must scan. The
 * printer store command is taken apart and checked against its CRC-32. newPage and add build every
 * page the same way, and assertMm compares millimetre values to within one dot at the page dpi.
 */
package com.renvobex.bluetoothPrint.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.MotionEvent;

import com.bratatix.editprint.common.dslabel.*;
import com.bratatix.editprint.common.epllabel.EPLPageData;
import com.bratatix.editprint.common.epllabel.EPLStringData;
import com.bratatix.editprint.common.epllabel.EPLUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.CRC32;

/** The label library: template round trip, template text, rendered codes, the printer's store command. */
@RunWith(RobolectricTestRunner.class)
public class LabelLibraryTest {
    /**
     * Robolectric's application context, used to construct every view.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A page set up the way the editor sets up its own. */
    private DSPageView newPage(double dpi) {
        // The page view comes from a fresh DSLabelView. Size and scale are fixed at 48 by 30 mm
        // and 1.0, while dpi varies by test: 300 for the round trip and 203 elsewhere. The page
        // data starts empty, so no variables or counters exist until a test adds them.
        DSPageView page = new DSLabelView(context).getPageView();
        page.m_mmw = 48;
        page.m_mmh = 30;
        page.m_dpi = dpi;
        page.m_scale = 1.0;
        page.m_pageData = new EPLPageData();
        return page;
    }

    /** Adds the item the way the editor's add dialogs do. */
    private static <T extends DSItemView> T add(DSPageView page, T item, double x, double y, String data) {
        // The item takes the page's dpi and scale so its millimetre position maps to pixels the
        // same way. Data is wrapped in EPLStringData only when given; shapes and bitmaps pass
        // null. EPLUtils then works the item's data against the page before the item joins the
        // page's children.
        item.m_dpi = page.m_dpi;
        item.m_scale = page.m_scale;
        item.m_mmx = x;
        item.m_mmy = y;
        if (data != null) item.m_itemData = new EPLStringData(data);
        EPLUtils.translatePageViewChildItemViewItemData(page, item);
        page.addChildItemView(item);
        return item;
    }

    private static void assertMm(String what, double expected, double actual, double dpi) {
        // The tolerance is one dot plus a hair: 25.4/300 ≈ 0.085 mm at 300 dpi and about 0.125 mm
        // at 203 dpi.
        assertEquals(what, expected, actual, 25.4 / dpi + 1e-9);
    }

    private static String str(DSItemView item) {
        // Only for items that were given data; the cast fails for any other data type.
        return ((EPLStringData) item.m_itemData).m_str;
    }

    @Test
    public void pageWithEveryItemKindSavesAndLoadsBack() {
        DSPageView page = newPage(300);
        EPLPageData data = (EPLPageData) page.m_pageData;
        data.m_printDensity = 10;
        data.m_printSpeed_inchPerSecond = 3;
        data.m_upsideDownPrint = true;
        data.m_printCopies = 2;
        data.m_cutPaper = true;
        data.m_dateVariableValueFormat = "yyyy/MM/dd";
        data.m_timeVariableValueFormat = "HH:mm";
        // Variable 0 holds 7 in a five-wide, right-justified, zero-filled field, so the first
        // text's V00 later reads as 00007; the counter counts down by 2 from 100.
        EPLPageData.EPLVariable v = new EPLPageData.EPLVariable();
        v.m_fieldMaximumLength = 5; v.m_fieldJustification = 'R'; v.m_fieldFillChar = '0'; v.m_variablePrompt = "Weight"; v.m_variableValue = "7";
        data.m_variableMap.put(0, v);
        EPLPageData.EPLCounter c = new EPLPageData.EPLCounter();
        c.m_counterIncrement = -2; c.m_counterPrompt = "No"; c.m_counterValue = "100";
        data.m_counterMap.put(0, c);

        DSItemText text = new DSItemText(context);
        text.m_fontSize = 24; text.m_widthScale = 1; text.m_heightScale = 2; text.m_bold = true;
        // The template text quotes the literal parts around a variable reference: "Net ", V00, "
        // kg".
        add(page, text, 2, 3, "\"Net \"V00\" kg\"");
        DSItemTextV1 textV1 = new DSItemTextV1(context);
        textV1.m_mmw = 20; textV1.m_mmh = 8; textV1.m_fontSize = 20; textV1.m_widthScale = 1; textV1.m_heightScale = 1;
        textV1.m_textAlignment = 0x02 | 0x20; textV1.m_underline = true; textV1.m_rotation = 90;
        // Inside the quotes the data holds a backslash and a newline, which must come through the
        // JSON unchanged.
        add(page, textV1, 30, 5, "\"A\\B\nC\"");
        DSItemBarcode barcode = new DSItemBarcode(context);
        barcode.m_barcodeType = DSItemBarcode.BarcodeTypeCODE128; barcode.m_barcodeUnitWidth = 2; barcode.m_mmBarcodeHeight = 8;
        barcode.m_barcodeTextPosition = DSItemBarcode.BarcodeTextPositionBottomCenter;
        add(page, barcode, 25, 2, "\"AB12\"");
        DSItemBarcodeV1 barcodeV1 = new DSItemBarcodeV1(context);
        barcodeV1.m_barcodeType = DSItemBarcodeV1.BarcodeV1TypeEAN13; barcodeV1.m_barcodeUnitWidth = 2; barcodeV1.m_mmBarcodeHeight = 6;
        barcodeV1.m_mmw = 30; barcodeV1.m_mmh = 12; barcodeV1.m_barcodeAlignment = 0x04 | 0x40; barcodeV1.m_rotation = 90;
        add(page, barcodeV1, 40, 2, "\"690123456789\"");
        DSItemQrcode qrcode = new DSItemQrcode(context);
        qrcode.m_unitWidth = 3; qrcode.m_ecc = 1;
        add(page, qrcode, 2, 18, "\"QR-1\"");
        DSItemQrcodeV1 qrcodeV1 = new DSItemQrcodeV1(context);
        qrcodeV1.m_unitWidth = 2; qrcodeV1.m_ecc = 3; qrcodeV1.m_mmw = 10; qrcodeV1.m_mmh = 10; qrcodeV1.m_qrcodeAlignment = 0x01 | 0x10;
        add(page, qrcodeV1, 15, 18, "V00");
        DSItemRect rect = new DSItemRect(context);
        rect.m_rectColor = Color.WHITE; rect.m_mmw = 5; rect.m_mmh = 3;
        add(page, rect, 30, 20, null);
        DSItemLine line = new DSItemLine(context);
        DSUtils.setLine_StartPos_EndPos_Thickness(line, 1, 1, 20, 1, 0.5);
        add(page, line, 1, 1, null);
        DSItemLineV1 lineV1 = new DSItemLineV1(context);
        DSUtils.setLine_StartPos_Length_Thickness_Degree(lineV1, 1, 12, 10, 0.3, 45);
        add(page, lineV1, 1, 12, null);
        DSItemBox box = new DSItemBox(context);
        box.m_mmw = 48; box.m_mmh = 30; box.m_mmBoxBorderWidth = 0.5;
        add(page, box, 0, 0, null);
        Bitmap image = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        // A diagonal of black pixels at (2i, i) on white, checked pixel by pixel after loading.
        for (int i = 0; i < 8; i++) image.setPixel(2 * i, i, Color.BLACK);
        DSItemBitmap bitmap = new DSItemBitmap(context);
        // The size is exactly 16 by 8 dots at 300 dpi, 16/300*25.4 ≈ 1.355 mm by about 0.677 mm,
        // so the reloaded image can be compared pixel for pixel.
        bitmap.m_bitmap = image; bitmap.m_mmw = 16 / 300.0 * 25.4; bitmap.m_mmh = 8 / 300.0 * 25.4;
        add(page, bitmap, 35, 25, null);

        // Serialises the page, then builds a new page from the string; everything after this
        // compares the new page with what was set.
        String json = EPLUtils.serializePageViewToJsonString(page);
        DSPageView loaded = EPLUtils.createPageViewFromJsonString(context, json);

        assertEquals(300, loaded.m_dpi, 0);
        assertMm("page width", 48, loaded.m_mmw, 300);
        assertMm("page height", 30, loaded.m_mmh, 300);
        EPLPageData loadedData = (EPLPageData) loaded.m_pageData;
        assertEquals(10, loadedData.m_printDensity);
        assertEquals(3, loadedData.m_printSpeed_inchPerSecond);
        assertTrue(loadedData.m_upsideDownPrint);
        assertEquals(2, loadedData.m_printCopies);
        assertTrue(loadedData.m_cutPaper);
        assertEquals("yyyy/MM/dd", loadedData.m_dateVariableValueFormat);
        assertEquals("HH:mm", loadedData.m_timeVariableValueFormat);
        EPLPageData.EPLVariable lv = loadedData.m_variableMap.get(0);
        assertEquals("5 R0 Weight 7", lv.m_fieldMaximumLength + " " + lv.m_fieldJustification + lv.m_fieldFillChar + " " + lv.m_variablePrompt + " " + lv.m_variableValue);
        EPLPageData.EPLCounter lc = loadedData.m_counterMap.get(0);
        assertEquals("-2 No 100", lc.m_counterIncrement + " " + lc.m_counterPrompt + " " + lc.m_counterValue);

        List<DSItemView> before = DSUtils.getPageViewAllChildItemViews(page);
        List<DSItemView> after = DSUtils.getPageViewAllChildItemViews(loaded);
        assertEquals(before.size(), after.size());
        // barcodes, QR codes and lines always come back as their V1 kinds
        int[] loadedTypes = {1, 8, 9, 9, 10, 10, 4, 11, 11, 6, 7};
        // Items come back in the order they were added. Line items skip the position check here
        // because they are compared by their end points further down.
        for (int i = 0; i < before.size(); i++) {
            DSItemView b = before.get(i), a = after.get(i);
            assertEquals("item " + i, loadedTypes[i], a.getItemType());
            if (b.m_itemData != null) assertEquals(str(b), str(a));
            if (!(b instanceof DSItemLine) && !(b instanceof DSItemLineV1)) {
                assertMm("x of item " + i, b.m_mmx, a.m_mmx, 300);
                assertMm("y of item " + i, b.m_mmy, a.m_mmy, 300);
                assertEquals("rotation of item " + i, b.m_rotation, a.m_rotation, 0);
            }
        }
        DSItemText t = (DSItemText) after.get(0);
        assertEquals("24 1 2 true", t.m_fontSize + " " + t.m_widthScale + " " + t.m_heightScale + " " + t.m_bold);
        // m_data holds the text as shown, with V00 filled in: 7 in a five-wide, zero-filled,
        // right-justified field gives 00007.
        assertEquals("Net 00007 kg", t.m_data);
        DSItemTextV1 tv = (DSItemTextV1) after.get(1);
        assertEquals(0x02 | 0x20, tv.m_textAlignment);
        assertTrue(tv.m_underline);
        assertMm("text box width", 20, tv.m_mmw, 300);
        DSItemBarcodeV1 b1 = (DSItemBarcodeV1) after.get(2);
        assertEquals("8 2 1", b1.m_barcodeType + " " + b1.m_barcodeUnitWidth + " " + b1.m_barcodeTextPosition);
        assertMm("bar height", 8, b1.m_mmBarcodeHeight, 300);
        DSItemBarcodeV1 b2 = (DSItemBarcodeV1) after.get(3);
        assertEquals(DSItemBarcodeV1.BarcodeV1TypeEAN13, b2.m_barcodeType);
        assertEquals(0x04 | 0x40, b2.m_barcodeAlignment);
        assertMm("barcode box width", 30, b2.m_mmw, 300);
        assertMm("barcode box height", 12, b2.m_mmh, 300);
        DSItemQrcodeV1 q1 = (DSItemQrcodeV1) after.get(4), q2 = (DSItemQrcodeV1) after.get(5);
        // 0x01 | 0x10 is 17, the alignment expected back on the second QR code.
        assertEquals("3 1 2 3 17", q1.m_unitWidth + " " + q1.m_ecc + " " + q2.m_unitWidth + " " + q2.m_ecc + " " + q2.m_qrcodeAlignment);
        assertEquals(Color.WHITE, ((DSItemRect) after.get(6)).m_rectColor);
        // Both line kinds are compared by start point, end point and thickness as DSUtils reports
        // them, before and after the round trip.
        for (int i : new int[]{7, 8}) {
            DSUtils.DSMathUtils.QPointF s0 = new DSUtils.DSMathUtils.QPointF(), e0 = new DSUtils.DSMathUtils.QPointF();
            DSUtils.DSMathUtils.QPointF s1 = new DSUtils.DSMathUtils.QPointF(), e1 = new DSUtils.DSMathUtils.QPointF();
            DSUtils.getLine_StartPos_EndPos(before.get(i), s0, e0);
            DSUtils.getLine_StartPos_EndPos(after.get(i), s1, e1);
            assertMm("line start x", s0.x, s1.x, 300);
            assertMm("line start y", s0.y, s1.y, 300);
            assertMm("line end x", e0.x, e1.x, 300);
            assertMm("line end y", e0.y, e1.y, 300);
            assertMm("line thickness", DSUtils.getLine_Thickness(before.get(i)), DSUtils.getLine_Thickness(after.get(i)), 300);
        }
        DSItemBox lb = (DSItemBox) after.get(9);
        assertMm("box width", 48, lb.m_mmw, 300);
        assertMm("box border", 0.5, lb.m_mmBoxBorderWidth, 300);
        Bitmap li = ((DSItemBitmap) after.get(10)).m_bitmap;
        assertEquals(16, li.getWidth());
        // Black exactly where x == 2y and nowhere else.
        for (int y = 0; y < 8; y++) for (int x = 0; x < 16; x++) {
            assertEquals(x + "," + y, x == 2 * y, li.getPixel(x, y) == Color.BLACK);
        }

        // undo restores an earlier state into the same page: items and left-out settings go back
        EPLUtils.deserializePageViewFromJsonString(loaded, EPLUtils.serializePageViewToJsonString(newPage(300)));
        // loadedData was taken from the page earlier. These checks pass only if the restore writes
        // into that same page data object, putting copies back to 1 and cut paper off.
        assertTrue(DSUtils.getPageViewAllChildItemViews(loaded).isEmpty());
        assertEquals(1, loadedData.m_printCopies);
        assertFalse(loadedData.m_cutPaper);
    }

    private static void touch(android.view.View view, int action, float x, float y) {
        // Sends one event at time 0 straight to the view, with coordinates in that view's own
        // pixels.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void tapSelectsAndDragMovesTheUnlockedItemsWithinThePage() {
        // Rect a is unlocked at (2, 2) and box b is locked at (30, 20), both 10 by 5 mm, on a 203
        // dpi page.
        DSPageView page = newPage(203);
        DSItemRect a = new DSItemRect(context);
        a.m_mmw = 10; a.m_mmh = 5;
        add(page, a, 2, 2, null);
        DSItemBox b = new DSItemBox(context);
        b.m_mmw = 10; b.m_mmh = 5; b.m_mmBoxBorderWidth = 0.5; b.m_locked = true;
        add(page, b, 30, 20, null);

        // A tap on the locked box still selects it. Multi-selection mode then lets the touch on a
        // add to the selection rather than replace it.
        touch(b, MotionEvent.ACTION_DOWN, 0, 0);
        touch(b, MotionEvent.ACTION_UP, 0, 0);
        page.m_selectionMode = DSPageView.DSSelectionModeMultiSelection;
        touch(a, MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals(Arrays.asList(a, b), DSUtils.getPageViewSelectedChildItemViews(page));
        // 100 px left at 203 dpi is 12.5 mm, but the page edge is 2 mm away; the locked box stays
        touch(a, MotionEvent.ACTION_MOVE, 0, 104);
        touch(a, MotionEvent.ACTION_UP, 0, 104);
        assertEquals(0, a.m_mmx, 1e-9);
        // The 4 px downward move comes through in full: 4/203*25.4 ≈ 0.500 mm, so y becomes about
        // 2.500 mm.
        assertEquals(2 + 4 / 203.0 * 25.4, a.m_mmy, 1e-9);
        assertEquals(30, b.m_mmx, 0);
        assertEquals(2, DSUtils.getPageViewSelectedChildItemViews(page).size());

        // A tap on bare page clears the whole selection.
        touch(page, MotionEvent.ACTION_DOWN, 5, 5);
        touch(page, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(DSUtils.getPageViewSelectedChildItemViews(page).isEmpty());
    }

    @Test
    public void templateTextTranslatesAndIsChecked() {
        EPLPageData data = new EPLPageData();
        // Variable 0 is a three-wide, zero-filled field holding 7. Variable 1 is defined but has
        // no value. Counter 0 is a four-wide, left-justified field filled with '_' and holding 5.
        EPLPageData.EPLVariable v0 = new EPLPageData.EPLVariable();
        v0.m_fieldMaximumLength = 3; v0.m_fieldJustification = 'R'; v0.m_fieldFillChar = '0'; v0.m_variableValue = "7";
        data.m_variableMap.put(0, v0);
        EPLPageData.EPLVariable v1 = new EPLPageData.EPLVariable();
        v1.m_variableNumber = 1;
        data.m_variableMap.put(1, v1);
        EPLPageData.EPLCounter c0 = new EPLPageData.EPLCounter();
        c0.m_fieldMaximumLength = 4; c0.m_fieldJustification = 'L'; c0.m_fieldFillChar = '_'; c0.m_counterValue = "5";
        data.m_counterMap.put(0, c0);

        // Quoted parts are copied as they are, and V00 becomes 007.
        assertEquals("Total: 007 kg", data.translate("\"Total: \"V00\" kg\""));
        // Traced: V00<0 yields the bare 7, so V00<0+5 is 12 and V00<0-4.5 is 2.5. L2 and R2 take
        // the left and right two characters of the padded 007, giving 00 and 07.
        assertEquals("7|12|00|07|2.5", data.translate("V00<0\"|\"V00<0+5\"|\"V00L2\"|\"V00R2\"|\"V00<0-4.5"));
        // 5 left-justified in four places, padded with underscores.
        assertEquals("5___", data.translate("C0"));
        // an empty or undefined variable leaves the arithmetic out
        assertEquals("|007", data.translate("V01+1\"|\"V00+V09"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // TD+1D is tomorrow's date, which comes out as yyyy-MM-dd because this page data sets no
        // date format; TY is the current year.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()), data.translate("TD+1D"));
        assertEquals(new SimpleDateFormat("yyyy").format(Calendar.getInstance().getTime()), data.translate("TY"));

        // Quoted text, variables with arithmetic, counters and date and time codes together pass.
        // A bare word, an unclosed quote or a trailing space fails.
        assertTrue(EPLPageData.checkFormat("\"Net \"V00<0+5\"kg \"C0TD+1D2hTTL5Ty+V01"));
        assertFalse(EPLPageData.checkFormat("Net"));
        assertFalse(EPLPageData.checkFormat("\"open"));
        assertFalse(EPLPageData.checkFormat("V00 "));
    }

    private static Result decode(Bitmap bitmap) throws Exception {
        // Copies the ARGB pixels into a ZXing luminance source, binarises them, and lets
        // MultiFormatReader try every format. decode throws when nothing is found, which fails the
        // test.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
    }

    /**
     * Native graphics mode makes Robolectric draw real pixels, which both the decoding and the
     * pixel counting need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void barcodeAndQrcodeRenderToCodesThatScan() throws Exception {
        DSPageView barcodePage = newPage(203);
        DSItemBarcode barcode = new DSItemBarcode(context);
        // Twelve digits are given and the scan returns thirteen, with check digit 2. The odd
        // places sum to 6+0+2+4+6+8 = 26 and the even places to 34, times 3 is 102. That makes
        // 128, and 130 − 128 = 2.
        barcode.m_barcodeType = DSItemBarcode.BarcodeTypeEAN13; barcode.m_barcodeUnitWidth = 2; barcode.m_mmBarcodeHeight = 10;
        add(barcodePage, barcode, 8, 5, "\"690123456789\"");
        Result result = decode(DSUtils.getPageViewPreviewBitmap(barcodePage, 1.0));
        assertEquals("EAN_13 6901234567892", result.getBarcodeFormat() + " " + result.getText());

        DSPageView qrPage = newPage(203);
        EPLPageData.EPLVariable price = new EPLPageData.EPLVariable();
        price.m_variableValue = "12.50";
        ((EPLPageData) qrPage.m_pageData).m_variableMap.put(0, price);
        DSItemQrcode qrcode = new DSItemQrcode(context);
        qrcode.m_unitWidth = 4; qrcode.m_ecc = 3;
        // The QR text mixes quoted literals with V00, which is set to 12.50 on this page, so the
        // scanned text has the value in place; ecc 3 is expected back as level H.
        add(qrPage, qrcode, 8, 4, "\"价格 \"V00\"元\"");
        result = decode(DSUtils.getPageViewPreviewBitmap(qrPage, 1.0));
        assertEquals("价格 12.50元", result.getText());
        assertEquals("H", result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void strikeThroughTextDrawsItsLine() {
        // Counts dark pixels (red below 128) in two renderings of the same text, first without and
        // then with m_deleteline. The second must have more, the pixels of its line.
        int[] black = new int[2];
        for (int i = 0; i < 2; i++) {
            DSPageView page = newPage(203);
            DSItemTextV1 text = new DSItemTextV1(context);
            text.m_mmw = 30; text.m_mmh = 8; text.m_fontSize = 24; text.m_widthScale = 1; text.m_heightScale = 1;
            text.m_deleteline = i == 1;
            add(page, text, 2, 2, "\"A B C\"");
            Bitmap bitmap = DSUtils.getPageViewPreviewBitmap(page, 1.0);
            for (int y = 0; y < bitmap.getHeight(); y++) for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) black[i]++;
            }
        }
        assertTrue(black[0] + " " + black[1], black[1] > black[0]);
    }

    @Test
    public void storeCommandCarriesTheFormThePrinterCanCheck() throws Exception {
        // Surrounding spaces are dropped and the name is shortened; the shortened name is the one
        // the command carries.
        assertEquals("AB价格标", EPLUtils.trimmedEPLFormName("  AB价格标签模板 "));
        DSPageView page = newPage(203);
        DSItemText text = new DSItemText(context);
        text.m_fontSize = 24; text.m_widthScale = 1; text.m_heightScale = 1;
        add(page, text, 2, 3, "\"Apple \"V00");

        Charset gbk = Charset.forName("GBK");
        // The command is read as GBK text and split on CRLF. The loop below finds the EFS line
        // carrying the name and a decimal CRC, and the line just before it must be FK with the
        // name.
        String command = new String(EPLUtils.generateEncryptedEPLFormStoreCmd("AB价格标", page), gbk);
        String[] lines = command.split("\r\n");
        int efs = 0;
        while (!lines[efs].startsWith("EFS\"AB价格标\",")) efs++;
        assertEquals("FK\"AB价格标\"", lines[efs - 1]);
        int crc = Integer.parseInt(lines[efs].substring(lines[efs].indexOf(',') + 1));
        java.io.ByteArrayOutputStream blocks = new java.io.ByteArrayOutputStream();
        int i = efs + 1;
        // Base64 lines follow EFS up to the first empty line; decoded and joined, they give the
        // form bytes. The command ends with FE and then FR with the name.
        for (; !lines[i].isEmpty(); i++) blocks.write(Base64.decode(lines[i], Base64.NO_WRAP));
        assertEquals("FR\"AB价格标\"", lines[lines.length - 1]);
        assertEquals("FE", lines[lines.length - 2]);

        // the device undoes the byte complement and checks the CRC-32 of the form
        byte[] form = blocks.toByteArray();
        for (int k = 0; k < form.length; k++) form[k] ^= (byte) 0xFF;
        CRC32 check = new CRC32();
        check.update(form);
        // getValue gives the CRC as an unsigned long. The int cast keeps the low 32 bits so it
        // compares with the int parsed from the command.
        assertEquals(crc, (int) check.getValue());

        // the same form as the template file holds
        JSONObject template = new JSONObject(EPLUtils.serializePageViewToJsonString(page));
        // The template file holds the same form encrypted with mode 1; decrypting it gives the
        // same text as the uncomplemented blocks.
        assertEquals(1, template.getInt("dataEncryption"));
        byte[] stored = DSUtils.DSEncryptUtils.Decrypt(Base64.decode(template.getString("dataBase64"), Base64.NO_WRAP), 1);
        assertEquals(new String(stored), new String(form, gbk));

        // and a form read back from the printer (dataEncryption 0) loads as the page
        JSONObject readBack = new JSONObject().put("dataFormat", "EPL").put("dataEncryption", 0)
                .put("dataBase64", Base64.encodeToString(new String(form, gbk).getBytes(), Base64.NO_WRAP));
        List<DSItemView> items = DSUtils.getPageViewAllChildItemViews(EPLUtils.createPageViewFromJsonString(context, readBack.toString()));
        // The item's data comes back as template text, quotes and V00 still in it, not as the
        // expanded value.
        assertEquals("\"Apple \"V00", str(items.get(0)));
    }
}
