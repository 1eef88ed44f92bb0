/*
 * Map from keys to URLs with null-safe accessors for the "all", "list" and "get" entries.
 */
package com.fm.lib.api.model;

import java.util.HashMap;

public class UrlListObject extends HashMap<String, String> {

    /**
     * The key names are non-final statics, so reassigning one changes the lookup of every getter.
     */
    public static String ALL_LIST_KEY = "all";
    public static String LIST_KEY = "list";
    public static String INFO_KEY = "get";

    /**
     * Each getter returns an empty string instead of null for a missing key, so callers can test
     * for emptiness directly.
     */
    public String getAllListUrl() {
        String result = this.get(ALL_LIST_KEY);
        return result != null ? result : "";
    }

    public String getListUrl() {
        String result = this.get(LIST_KEY);
        return result != null ? result : "";
    }

    public String getInfoUrl() {
        String result = this.get(INFO_KEY);
        return result != null ? result : "";
    }
}
