/*
 * Compares dates by calendar year, or year and month, in the default time zone.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 时间比较工具
 */
public class TimeUtils {

    private TimeUtils() {
    }

    /**
     * 两个日期是否在同一年；任一为空时返回false
     */
    public static boolean isSameYear(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        return calendar(date1).get(Calendar.YEAR) == calendar(date2).get(Calendar.YEAR);
    }

    /**
     * 两个日期是否在同一年的同一月；任一为空时返回false
     */
    public static boolean isSameMonth(Date date1, Date date2) {
        // Checks the year first, so nulls give false and January 2025 does not match January 2026.
        if (!isSameYear(date1, date2)) {
            return false;
        }
        return calendar(date1).get(Calendar.MONTH) == calendar(date2).get(Calendar.MONTH);
    }

    private static Calendar calendar(Date date) {
        // A new Calendar per call, in the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
