package com.renvobex.bluetoothPrint.app.tool;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class FloatHelper {
    /**
     * The IEEE-754 float in the 4 bytes at index, low byte first, as the scale sends it.
     */
    public static float byte2float(byte[] b, int index) {
        int bits = (b[index] & 0xff) | (b[index + 1] & 0xff) << 8 | (b[index + 2] & 0xff) << 16 | (b[index + 3] & 0xff) << 24;
        return Float.intBitsToFloat(bits);
    }

    // 四舍五入到指定小数位
    public static float floatMathRound(float value, int decimals) {
        return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).floatValue();
    }
}
