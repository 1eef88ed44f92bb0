package com.fm.libcore4all.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Null-tolerant helpers for collections, maps and arrays: null counts as empty and has size 0, and
 * throwIfCollectionIsEmpty turns that test into an IllegalStateException.
 */
public class CollectionUtilsFm {

    private CollectionUtilsFm() {
    }

    /**
     * True for null or empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    /**
     * The size; 0 for null.
     */
    public static int getCollectionSize(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    public static void throwIfCollectionIsEmpty(Collection<?> collection) {
        // A null collection fails the same way as an empty one.
        if (isEmpty(collection)) {
            throw new IllegalStateException("the collection must not be empty");
        }
    }
}
