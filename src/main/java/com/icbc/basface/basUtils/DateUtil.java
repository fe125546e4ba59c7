/*
 * Formats the time elapsed between two Dates as a string in milliseconds.
 */
package com.icbc.basface.basUtils;

import java.util.Date;

public class DateUtil {

    /**
     * 两个时间的间隔, 单位毫秒
     */
    public static String calLastedTime(Date before, Date after) {
        // With before at 1000 ms and after at 1250 ms the result is "250ms". If after is earlier,
        // the result is negative.
        return (after.getTime() - before.getTime()) + "ms";
    }
}
