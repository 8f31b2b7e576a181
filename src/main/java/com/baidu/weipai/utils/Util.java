/*
 * Formats a date as year-month-day hours:minutes in the default time zone.
 */
package com.baidu.weipai.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Util {

    private Util() {
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }
}
