/*
 * Named message carrying a mutable map of values; put returns the event so values can be chained
 * after construction, and the typed getters convert whatever is stored.
 */
package com.fm.lib.communication.eventbus;

import java.util.HashMap;
import java.util.Map;

/**
 * A message of the application bus: a name, by which receivers subscribe, plus keyed values.
 */
public class Event {

    private final String name;
    /**
     * HashMap, so a value may be null, a repeated key overwrites the earlier value, and access is
     * not synchronized.
     */
    private final Map<String, Object> values = new HashMap<>();

    public Event(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Event put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = values.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Non-Boolean values are parsed from their text: "true" in any case gives true, and
        // anything else (for example 1 or "yes") gives false; only a missing or null value gives
        // defaultValue.
        return value == null ? defaultValue : Boolean.valueOf(value.toString());
    }

    @Override
    public String toString() {
        return "Event{" + name + ", " + values + "}";
    }
}
