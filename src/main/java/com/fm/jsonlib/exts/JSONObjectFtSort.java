/*
 * Makes a JSON object's text output list keys in sorted order by overriding the entry walk the
 * base class uses when serializing.
 */
package com.fm.jsonlib.exts;

import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A JSONObject whose text output (toString, toString(indent), write) lists the keys in sorted
 * order, so a file written from it keeps the same key order on every save.
 */
public class JSONObjectFtSort extends JSONObject {

    public JSONObjectFtSort() {
        super();
    }

    /**
     * JSONObject writes its text by walking entrySet(); the sorted copy makes that walk ordered.
     */
    @Override
    protected Set<Map.Entry<String, Object>> entrySet() {
        // TreeMap orders keys by String.compareTo, so upper-case keys come before lower-case ones
        // ("B" before "a"); a fresh copy is built on every call, so later puts show up in the next
        // write.
        TreeMap<String, Object> sorted = new TreeMap<>();
        for (Map.Entry<String, Object> entry : super.entrySet()) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted.entrySet();
    }
}
