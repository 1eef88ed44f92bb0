/*
 * Wraps org.json lookups so callers get null or a default instead of exceptions:
 * getValueFromJsonByName turns a missing key and JSON null into null, and the typed getters build
 * on it, converting numbers between Java number classes. Parse errors are logged through the given
 * IAppLogger.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reading values out of JSON objects with a fallback instead of exceptions.
 */
public class JsonUtils {
    private static final String TAG = JsonUtils.class.getName();

    /**
     * An empty JSON object, e.g. for an answer's "data" that has nothing to carry.
     */
    public static final JSONObject EMPTY_JSON_OBJECT = new JSONObject();

    private static final JsonUtils instance = new JsonUtils();

    public static JsonUtils getInstance() {
        return instance;
    }

    /**
     * True for null and for JSON null.
     */
    public boolean isNull(Object value) {
        // org.json's JSONObject.NULL answers true to equals(null), which is how JSON null is
        // recognised here.
        return value == null || value.equals(null);
    }

    public boolean isNotNullAndNotEmptyJsonObject(JSONObject jsonObject) {
        // False for null, for JSON null and for {}.
        return !isNull(jsonObject) && jsonObject.length() > 0;
    }

    /**
     * The object parsed from the string, or null when it is no JSON object (the error is logged).
     */
    public JSONObject createJSONObjectByStrAsSafe(String jsonAsStr, IAppLogger appLogger) {
        try {
            // A JSON array text or malformed text throws here, so it comes back as null.
            return new JSONObject(jsonAsStr);
        } catch (Throwable ex) {
            appLogger.logError(TAG, "createJSONObjectByStrAsSafe: not a JSON object: " + jsonAsStr, ex);
            return null;
        }
    }

    /**
     * The value under name: a String, Boolean, Number, JSONObject or JSONArray; null when the name
     * is absent or its value is JSON null.
     */
    public Object getValueFromJsonByName(JSONObject jsonObject, String name) {
        // opt returns null for a missing key instead of throwing.
        Object value = jsonObject.opt(name);
        return isNull(value) ? null : value;
    }

    /**
     * The value under name when it is of (or, for numbers, converts to) the given class; null
     * otherwise.
     */
    public <T> T getValueFromJsonByNameForClass(JSONObject jsonObject, String name, Class<T> clazz) {
        return getValueFromJsonByNameForClassFtDefault(jsonObject, name, clazz, null);
    }

    /**
     * The value under name when it is of (or, for numbers, converts to) the given class;
     * defaultValue when the name is absent, null, or of another type.
     */
    public <T> T getValueFromJsonByNameForClassFtDefault(JSONObject jsonObject, String name, Class<T> clazz, T defaultValue) {
        Object value = getValueFromJsonByName(jsonObject, name);
        if (value == null) {
            return defaultValue;
        }
        // An exact type match is checked first, so a Double asked for as Double is returned as it
        // is.
        if (clazz.isInstance(value)) {
            return clazz.cast(value);
        }
        // Numbers are narrowed or widened by the Number methods: 3.7 read as Integer gives 3, and
        // a long too big for int wraps around. A string such as "5" is not parsed and gives the
        // default.
        if (value instanceof Number) {
            Number number = (Number) value;
            if (clazz == Integer.class) {
                return clazz.cast(number.intValue());
            } else if (clazz == Long.class) {
                return clazz.cast(number.longValue());
            } else if (clazz == Double.class) {
                return clazz.cast(number.doubleValue());
            } else if (clazz == Float.class) {
                return clazz.cast(number.floatValue());
            }
        }
        return defaultValue;
    }

    /**
     * The array's elements in order; JSON null elements become null.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> convertJsonArrayToList(JSONArray jsonArray) {
        List<T> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.opt(i);
            // The cast is unchecked, so a wrong T only fails with ClassCastException where an
            // element is used.
            result.add(isNull(value) ? null : (T) value);
        }
        return result;
    }
}
