package com.renvobex.bluetoothPrint.app.util;

import android.content.Context;

public class DensityUtils {
    /**
     * Density-independent pixels to whole screen pixels, rounded.
     */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
