/*
 * Stand-in for the maker's utility library (com.melnelor.bdf), which no registry serves: only the
 * members Cook calls.
 */
package com.melnelor.bdf.util.base;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return (str == null) || str.isEmpty();
    }

    public static String join(String[] array, String separator) {
        return String.join(separator, array);
    }
}
