/*
 * Formats dates as year-month or year text in the default time zone; null dates give an empty
 * string.
 */
package kd.pmgt.pmbs.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化工具
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * 格式化为年月，如 2026-05；日期为空时返回空串
     */
    public static String formatDate2(Date date) {
        return format(date, "yyyy-MM");
    }

    /**
     * 格式化为年份，如 2026；日期为空时返回空串
     */
    public static String formatDateYear(Date date) {
        return format(date, "yyyy");
    }

    private static String format(Date date, String pattern) {
        // A fresh SimpleDateFormat per call, since that class is not thread-safe to share.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }
}
