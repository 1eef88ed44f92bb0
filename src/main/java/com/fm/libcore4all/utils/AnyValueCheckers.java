/*
 * Static guard methods that check a condition and throw with a formatted message naming the
 * offending values; the class cannot be instantiated. The emptiness check for collections is
 * delegated to CollectionUtilsFm. getConvertUtils gives access to the shared ConvertUtils
 * instance.
 */
package com.fm.libcore4all.utils;

import java.util.Collection;

/**
 * Assertions that throw IllegalStateException (or IllegalArgumentException for arguments) when a
 * condition the code relies on does not hold.
 */
public class AnyValueCheckers {

    private AnyValueCheckers() {
    }

    public static ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

    /**
     * Guards methods meant for one caller only: throws unless the caller's name equals the
     * expected one.
     */
    public static void throwIfClassCallerNoEqualsToEtalon(String classCaller, String etalon) {
        // A null caller always fails, even when the expected name is null, because the null check
        // comes first.
        if (classCaller == null || !classCaller.equals(etalon)) {
            throw new IllegalArgumentException(String.format("caller [%s] is not the expected caller [%s]", classCaller, etalon));
        }
    }

    public static void throwIfFalse(boolean value) {
        if (!value) {
            throw new IllegalStateException("the value must be true");
        }
    }

    public static void throwIfTrue(boolean value) {
        if (value) {
            throw new IllegalStateException("the value must be false");
        }
    }

    /**
     * Throws when both sizes are equal, e.g. when a queue that had to shrink did not.
     */
    public static void throwIfSizesIsEquals(int size1, int size2) {
        // For example, (3, 3) throws with "both are 3", while (3, 2) passes.
        if (size1 == size2) {
            throw new IllegalStateException(String.format("the sizes must differ, both are %s", size1));
        }
    }

    public static void throwIfCollectionIsEmpty(Collection<?> collection) {
        // Throws IllegalStateException, not IllegalArgumentException, since CollectionUtilsFm
        // decides the exception.
        CollectionUtilsFm.throwIfCollectionIsEmpty(collection);
    }

    public static void throwIfStringIsEmpty(String value) {
        if (StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException("the string must not be empty");
        }
    }

    /**
     * Throws unless min <= value <= max.
     */
    public static void throwIfValueNotInRangeForInt(int value, int min, int max) {
        // Both bounds are inclusive: (5, 1, 5) passes and (6, 1, 5) throws; with min above max
        // every value fails.
        if (value < min || value > max) {
            throw new IllegalArgumentException(String.format("value %s is out of range [%s, %s]", value, min, max));
        }
    }
}
