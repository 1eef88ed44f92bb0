/*
 * Loads one UTF-8 properties resource once, in the constructor, and serves texts from it by the
 * name of an enum constant. A single text falls back to the constant's name, and an array is built
 * from numbered entries. The locale is fixed to English, and nothing reloads or switches it.
 */
package com.fm.platform.wrappers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The user-visible texts of the player, looked up by key enum (com.fm.core.enums.StringKeyFm):
 * the text of a key is the entry named like the constant in {@link #RESOURCE_PATH}. An array
 * key has its items under "name.0", "name.1", ... The texts are English.
 */
public class LocaleStringsBase {

    public static final String RESOURCE_PATH = "/com/fm/platform/wrappers/strings.properties";

    private final Properties strings;
    private final Locale locale;

    /**
     * Reads the texts from the resource.
     *
     * @throws IllegalStateException if the resource is missing or unreadable
     */
    public LocaleStringsBase() {
        // Reading happens here, so a missing or broken resource makes construction fail rather
        // than a later lookup.
        this.strings = loadStrings(RESOURCE_PATH);
        this.locale = Locale.ENGLISH;
    }

    /**
     * The text of the key; for a key without a text the key's name, so a missing text shows up
     * instead of breaking the caller.
     */
    public String getString(Enum key) {
        String name = key.name();
        // Example: for a constant named TITLE with no entry, the result is the text "TITLE".
        return strings.getProperty(name, name);
    }

    /**
     * The items "name.0", "name.1", ... up to the first missing index; an empty array if there is
     * none.
     */
    public String[] getArray(Enum key) {
        List<String> items = new ArrayList<>();
        String prefix = key.name() + ".";
        // Indices are probed upward from 0, and a gap ends the array: with name.0 and name.2
        // present but no name.1, only one item is returned.
        for (int i = 0; ; i++) {
            String item = strings.getProperty(prefix + i);
            if (item == null) {
                break;
            }
            items.add(item);
        }
        return items.toArray(new String[0]);
    }

    /**
     * The language of the texts.
     */
    public Locale getCurrentLocale() {
        return locale;
    }

    private static Properties loadStrings(String resourcePath) {
        InputStream in = LocaleStringsBase.class.getResourceAsStream(resourcePath);
        if (in == null) {
            throw new IllegalStateException("strings resource not found: " + resourcePath);
        }
        Properties result = new Properties();
        // Reading through a UTF-8 reader instead of Properties.load(InputStream), which assumes
        // ISO-8859-1, keeps non-Latin texts intact; try-with-resources closes the reader and with
        // it the stream.
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            result.load(reader);
        } catch (IOException ex) {
            throw new IllegalStateException("cannot read strings resource: " + resourcePath, ex);
        }
        return result;
    }
}
