/*
 * Shared conversion helpers, reached through getInstance; the constructor is protected, so
 * subclasses can extend it. They turn throwables into text, dates into formatted strings, arrays
 * and collections into new ArrayLists, integers and strings into booleans, strings into Long, and
 * doubles into rounded decimal text. Most methods accept null and return "", an empty list or
 * false instead of throwing. convertStrToLongAsSafe is the exception: it returns null and logs.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Conversions between common value types, with null turned into empty values where named so.
 */
public class ConvertUtils {
    private static final String TAG = ConvertUtils.class.getName();
    /**
     * Second precision; used by the one-argument convertDateToStr.
     */
    private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final ConvertUtils instance = new ConvertUtils();

    protected ConvertUtils() {
    }

    public static ConvertUtils getInstance() {
        return instance;
    }

    /**
     * The throwable with its stack trace and causes, as printStackTrace writes it; "" for null.
     */
    public String convertThrowableToString(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        // printStackTrace also writes the "Caused by" sections, so the whole chain is in the text.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * The throwable's message, or its class name when it has none; "" for null.
     */
    public String getExceptionMessage(Throwable t) {
        if (t == null) {
            return "";
        }
        String message = t.getMessage();
        // For example, a NullPointerException with no message gives
        // "java.lang.NullPointerException".
        return (message == null || message.isEmpty()) ? t.getClass().getName() : message;
    }

    /**
     * The text, then the throwable and each of its causes as "class: message", without stack
     * traces.
     */
    public String getExceptionWithoutStack(String text, Throwable t) {
        StringBuilder sb = new StringBuilder(convertNullToEmptyString(text));
        Throwable current = t;
        while (current != null) {
            // A newline goes in only after something has been written, so with empty text the
            // first line has none; a null message prints as "null".
            sb.append(sb.length() > 0 ? "\n" : "").append(current.getClass().getName()).append(": ").append(current.getMessage());
            // A throwable whose cause is itself ends the walk.
            current = current.getCause() == current ? null : current.getCause();
        }
        return sb.toString();
    }

    public String convertDateToStr(Date date) {
        return convertDateToStr(date, DEFAULT_DATE_PATTERN);
    }

    /**
     * The date in the given SimpleDateFormat pattern, local time zone; "" for null.
     */
    public String convertDateToStr(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; it formats
        // in the default time zone.
        return new SimpleDateFormat(pattern).format(date);
    }

    @SafeVarargs
    public final <T> List<T> convertElementsToList(T... elements) {
        // For example, ("a", "b") gives a modifiable [a, b], and no arguments give an empty list.
        return convertArrayToList(elements);
    }

    /**
     * A new modifiable list of the array's elements; empty for null.
     */
    public <T> List<T> convertArrayToList(T[] array) {
        List<T> result = new ArrayList<>();
        if (array != null) {
            // The fixed-size Arrays.asList view is copied into an ArrayList, so the result can
            // grow.
            result.addAll(Arrays.asList(array));
        }
        return result;
    }

    /**
     * A new modifiable list of the collection's elements; empty for null.
     */
    public <T> List<T> convertCollectionToList(Collection<T> collection) {
        List<T> result = new ArrayList<>();
        if (collection != null) {
            // A copy, so changes to the result do not touch the collection.
            result.addAll(collection);
        }
        return result;
    }

    /**
     * Absolute paths of the files; empty for null.
     */
    public List<String> convertFilesToListOfString(File[] files) {
        List<String> result = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                result.add(file.getAbsolutePath());
            }
        }
        return result;
    }

    /**
     * 1 is true; anything else, null included, is false.
     */
    public boolean convertIntegerToBoolean(Integer value) {
        // The null check comes before unboxing; 2 or -1 also give false.
        return value != null && value == 1;
    }

    public boolean convertIntToBoolean(int value) {
        return value == 1;
    }

    public int convertBooleanToInt(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * "true" in any case is true; anything else, null included, is false.
     */
    public boolean convertStrToBoolean(String value) {
        // For example, "TRUE" gives true, while "yes" and "1" give false.
        return Boolean.parseBoolean(value);
    }

    /**
     * The number in the string, or null when it is null or no long (the error is logged).
     */
    public Long convertStrToLongAsSafe(IAppLogger appLogger, String value) {
        if (value == null) {
            return null;
        }
        try {
            // Trims first, so " 42 " gives 42, while "4.2" or "" fail, are logged and give null.
            return Long.parseLong(value.trim());
        } catch (Throwable ex) {
            appLogger.logError(TAG, "convertStrToLongAsSafe: not a long: " + value, ex);
            return null;
        }
    }

    public <T> List<T> convertNullToEmptyCollection(List<T> list) {
        // A non-null list is returned itself, not copied.
        return list == null ? new ArrayList<T>() : list;
    }

    public String convertNullToEmptyString(String value) {
        return value == null ? "" : value;
    }

    /**
     * The value rounded half up to the given number of digits after the point, e.g. (1.2345, 2)
     * gives "1.23".
     */
    public String showXDigitsAfterComma(double value, int digits) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so (2.675, 2) gives
        // "2.68"; zeros are padded, so (1.5, 2) gives "1.50"; toPlainString never uses exponent
        // form.
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).toPlainString();
    }
}
