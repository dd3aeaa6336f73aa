// Stand-in for the printer maker's native QR renderer: the zxing QR encoder.
package com.bratatix.autoreplyprint;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class NZQrcode {
    public static class NZQrcodeHelper {
        private static final ErrorCorrectionLevel[] ERROR_CORRECTION_LEVELS = {ErrorCorrectionLevel.L,
                ErrorCorrectionLevel.M, ErrorCorrectionLevel.Q, ErrorCorrectionLevel.H};

        /**
         * One pixel per module, no quiet zone, in fgColor on bgColor. The text is encoded in GBK,
         * as the printer receives it. version 0 picks the smallest that fits; ecc 0..3 is L, M, Q,
         * H. Null when the data does not fit.
         */
        public static Bitmap GetQrcodeBitmap(String data, int version, int ecc, int bgColor, int fgColor) {
            try {
                Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                hints.put(EncodeHintType.ERROR_CORRECTION, ERROR_CORRECTION_LEVELS[ecc]);
                hints.put(EncodeHintType.CHARACTER_SET, "GBK");
                hints.put(EncodeHintType.MARGIN, 0);
                if (version > 0) {
                    hints.put(EncodeHintType.QR_VERSION, version);
                }
                BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 0, 0, hints);
                int width = matrix.getWidth();
                int height = matrix.getHeight();
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        pixels[y * width + x] = matrix.get(x, y) ? fgColor : bgColor;
                    }
                }
                return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
