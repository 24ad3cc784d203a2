/*
 * toInt truncates a Double, passes an Integer through and returns 0 for anything else, null
 * included; toDateTime cuts the text at the first '+' and turns the 'T' into a space.
 */
package com.cyvaria.myhouse1.util;

public class TypeUtil {
    public static int toInt(Object obj) {
        if (obj instanceof Double) {
            return (int) ((Double) obj).doubleValue();
        } else if (obj instanceof Integer) {
            return (int) obj;
        }
        return 0;
    }

    public static String toDateTime(String date) {
        String ds = date.split("\\+")[0];
        return ds.split("T")[0] + " " + ds.split("T")[1];
    }
}
