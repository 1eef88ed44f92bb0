package com.fm.libcore4all.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Comparison helpers behind one eagerly created shared instance, returned by getInstance.
 */
public class CompareUtils {
    private static final CompareUtils instance = new CompareUtils();

    public static CompareUtils getInstance() {
        return instance;
    }

    /**
     * True when both lists hold exactly the same records, each as many times, in any order. Two
     * nulls are equal; null and a list are not.
     */
    public <T> boolean isContainsExactlyRecsInTwoList(List<T> list1, List<T> list2) {
        if (list1 == null || list2 == null) {
            return list1 == list2;
        }
        if (list1.size() != list2.size()) {
            return false;
        }
        // Works on a copy, so list2 itself is never changed.
        List<T> rest = new ArrayList<>(list2);
        for (T item : list1) {
            // Each match is removed once, so duplicates are counted: [a, a, b] against [a, b, b]
            // fails at the second a; elements are matched with equals.
            if (!rest.remove(item)) {
                return false;
            }
        }
        return rest.isEmpty();
    }
}
