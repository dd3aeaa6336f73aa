/*
 * Millisecond gap between two dates; negative when end precedes start.
 */
package com.renvobex.bluetoothPrint.app.util;

import java.util.Date;

public class TimeUtils {
    // 两个时间相差的毫秒数
    public static long DateDiffMS(Date start, Date end) {
        return end.getTime() - start.getTime();
    }
}
