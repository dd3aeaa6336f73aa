// Stand-in for the printer maker's native JBIG codec: a plain 1-bit packing under the same names.
package com.bratatix.autoreplyprint;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

public class NZImage {
    public static class NZImageHelper {
        /**
         * Packs the bitmap into 1 bit per pixel: a 4-byte width and a 4-byte height (big-endian),
         * then the rows from the top, each padded to whole bytes, the leftmost pixel in the highest
         * bit. A bit is 1 for a black pixel, one that is at least half opaque and darker than
         * middle grey. The mode is not used by this packing.
         */
        public static byte[] CompressBitmapToJBIGData(Bitmap bitmap, int mode) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int rowBytes = (width + 7) / 8;
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            ByteBuffer buffer = ByteBuffer.allocate(8 + rowBytes * height);
            buffer.putInt(width).putInt(height);
            byte[] data = buffer.array();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = pixels[y * width + x];
                    int grey = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
                    if (Color.alpha(pixel) >= 128 && grey < 128) {
                        data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
            return data;
        }

        /**
         * Exact inverse of CompressBitmapToJBIGData: 1 bits become color1, 0 bits color0. Returns
         * null when the data is shorter than its header says.
         */
        public static Bitmap DecodeBitmapFromJBIGData(byte[] data, int color0, int color1) {
            if (data == null || data.length < 8) {
                return null;
            }
            ByteBuffer buffer = ByteBuffer.wrap(data);
            int width = buffer.getInt();
            int height = buffer.getInt();
            int rowBytes = (width + 7) / 8;
            if (width <= 0 || height <= 0 || data.length < 8 + (long) rowBytes * height) {
                return null;
            }
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    boolean black = (data[8 + y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0;
                    pixels[y * width + x] = black ? color1 : color0;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }
    }
}
