/*
 * Null-safe emptiness check and a joiner that puts the separator only between items, e.g. a, b, c
 * with "," gives "a,b,c".
 */
package com.baidu.weipai.utils;

import java.util.Iterator;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String join(Iterator<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        while (items.hasNext()) {
            // append(Object) writes a null item as "null"; no items give "".
            sb.append(items.next());
            if (items.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }
}
