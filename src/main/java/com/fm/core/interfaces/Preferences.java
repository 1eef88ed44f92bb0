/*
 * Declares paired string and boolean read/write calls over one key space that each platform backs
 * with its own persistent store, with readers supplying their own fallback.
 */
package com.fm.core.interfaces;

/**
 * Platform key-value preferences that survive restarts. A put is stored at once.
 */
public interface Preferences {

    /**
     * @return the stored value, or defValue when the key is absent
     */
    String getString(String key, String defValue);

    void putString(String key, String value);

    /**
     * @return the stored value, or defValue when the key is absent
     */
    boolean getBoolean(String key, boolean defValue);

    void putBoolean(String key, boolean value);
}
