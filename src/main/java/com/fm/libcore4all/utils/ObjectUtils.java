/*
 * Compares two values for equality, with handling for null and for arrays.
 */
package com.fm.libcore4all.utils;

import java.util.Arrays;

public class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Equal when both are null, or both are arrays with equal content, or o1.equals(o2).
     */
    public static boolean nullSafeEquals(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        if (o1.getClass().isArray() && o2.getClass().isArray()) {
            // Wrapping each array in an Object[] lets deepEquals compare primitive arrays too:
            // int[]{1,2} equals int[]{1,2}, while int[] against long[] is false.
            return Arrays.deepEquals(new Object[]{o1}, new Object[]{o2});
        }
        return o1.equals(o2);
    }
}
