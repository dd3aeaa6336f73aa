// Stand-in for the printer maker's native barcode renderer: zxing writers, plus Code 11 and MSI encoders.
package com.bratatix.autoreplyprint;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Collections;

/**
 * Type codes: 0 UPC-A, 1 UPC-E, 2 EAN-13, 3 EAN-8, 4 Code 39, 5 ITF, 6 Codabar, 7 Code 93,
 * 8 Code 128, 9 Code 11, 10 MSI, 28 ITF-14. Bars only: no quiet zone and no text.
 */
public class NZBarcode {
    public static final NZBarcode INSTANCE = new NZBarcode();

    private static final BarcodeFormat[] ZXING_FORMATS = {BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.CODE_39, BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128};

    private static final String CODE11_CHARACTERS = "0123456789-";
    /** Wide (1) and narrow (0) elements, bar first, of each Code 11 character. */
    private static final String[] CODE11_PATTERNS = {"00001", "10001", "01001", "11000", "00101", "10100",
            "01100", "00011", "10010", "10000", "00100"};
    private static final String CODE11_START_STOP = "00110";

    /**
     * Width in pixels of the bitmap GetBarcodeBitmap would draw, or 0 when the data does not fit
     * the type.
     */
    public int CP_Barcode_GetBarcodeWidth(int type, int unitWidth, String data) {
        boolean[] modules = encodeModules(type, data);
        return modules == null ? 0 : modules.length * unitWidth;
    }

    /**
     * One module per bar unit: true is a bar. Null when the data does not fit the type. Wide
     * elements of Code 11 and MSI are two modules wide.
     */
    static boolean[] encodeModules(int type, String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        String bits;
        if (type == 9) {
            bits = encodeCode11(data);
        } else if (type == 10) {
            bits = encodeMSI(data);
        } else {
            BarcodeFormat format = type == 28 ? BarcodeFormat.ITF : (type >= 0 && type < ZXING_FORMATS.length ? ZXING_FORMATS[type] : null);
            if (format == null) {
                return null;
            }
            try {
                BitMatrix matrix = new MultiFormatWriter().encode(data, format, 0, 1, Collections.singletonMap(EncodeHintType.MARGIN, 0));
                boolean[] modules = new boolean[matrix.getWidth()];
                for (int x = 0; x < modules.length; x++) {
                    modules[x] = matrix.get(x, 0);
                }
                return modules;
            } catch (Exception e) {
                return null;
            }
        }
        if (bits == null) {
            return null;
        }
        boolean[] modules = new boolean[bits.length()];
        for (int x = 0; x < modules.length; x++) {
            modules[x] = bits.charAt(x) == '1';
        }
        return modules;
    }

    /** Code 11 with its C check character, each character followed by a narrow space. */
    private static String encodeCode11(String data) {
        int sum = 0;
        for (int i = 0; i < data.length(); i++) {
            int value = CODE11_CHARACTERS.indexOf(data.charAt(i));
            if (value < 0) {
                return null;
            }
            sum += value * ((data.length() - 1 - i) % 10 + 1);
        }
        String symbol = data + CODE11_CHARACTERS.charAt(sum % 11);
        StringBuilder bits = new StringBuilder();
        appendCode11Pattern(bits, CODE11_START_STOP);
        for (int i = 0; i < symbol.length(); i++) {
            bits.append('0');
            appendCode11Pattern(bits, CODE11_PATTERNS[CODE11_CHARACTERS.indexOf(symbol.charAt(i))]);
        }
        bits.append('0');
        appendCode11Pattern(bits, CODE11_START_STOP);
        return bits.toString();
    }

    private static void appendCode11Pattern(StringBuilder bits, String pattern) {
        for (int i = 0; i < pattern.length(); i++) {
            char element = (i % 2 == 0) ? '1' : '0';
            bits.append(element);
            if (pattern.charAt(i) == '1') {
                bits.append(element);
            }
        }
    }

    /** MSI with a Luhn mod 10 check digit: 4 bits per digit, 1 = wide bar, 0 = narrow bar. */
    private static String encodeMSI(String data) {
        int sum = 0;
        for (int i = 0; i < data.length(); i++) {
            char ch = data.charAt(data.length() - 1 - i);
            if (ch < '0' || ch > '9') {
                return null;
            }
            int value = (ch - '0') * (i % 2 == 0 ? 2 : 1);
            sum += value / 10 + value % 10;
        }
        String symbol = data + (char) ('0' + (10 - sum % 10) % 10);
        StringBuilder bits = new StringBuilder("110");
        for (int i = 0; i < symbol.length(); i++) {
            int digit = symbol.charAt(i) - '0';
            for (int bit = 3; bit >= 0; bit--) {
                bits.append(((digit >> bit) & 1) != 0 ? "110" : "100");
            }
        }
        return bits.append("1001").toString();
    }

    public static class NZBarcodeHelper {
        /**
         * Bars of unitWidth pixels per module and heightPixels high, in fgColor on bgColor. Null
         * when the data does not fit the type or a size is not positive.
         */
        public static Bitmap GetBarcodeBitmap(int type, int unitWidth, int heightPixels, int bgColor, int fgColor, String data) {
            boolean[] modules = encodeModules(type, data);
            if (modules == null || unitWidth <= 0 || heightPixels <= 0) {
                return null;
            }
            int width = modules.length * unitWidth;
            int[] row = new int[width];
            for (int x = 0; x < width; x++) {
                row[x] = modules[x / unitWidth] ? fgColor : bgColor;
            }
            int[] pixels = new int[width * heightPixels];
            for (int y = 0; y < heightPixels; y++) {
                System.arraycopy(row, 0, pixels, y * width, width);
            }
            return Bitmap.createBitmap(pixels, width, heightPixels, Bitmap.Config.ARGB_8888);
        }
    }
}
