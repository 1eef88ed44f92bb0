/*
 * Tests the locale strings resource against StringKeyFm. Every key must have a non-blank text that
 * LocaleStringsBase returns unchanged. A key with no entry falls back to its own name. Texts used
 * as format patterns must accept the arguments the code passes with them. The resource is read
 * twice: raw, with Properties, and through LocaleStringsBase.getString, so that the two results
 * can be compared key by key.
 */
package com.fm.core.enums;

import com.fm.platform.wrappers.LocaleStringsBase;
import org.junit.Test;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StringKeyFmTextsTest {

    @Test
    public void everyKeyHasAText() throws Exception {
        // Loading the resource separately lets the test see the file's own text, not what
        // LocaleStringsBase makes of it.
        Properties file = new Properties();
        InputStream in = LocaleStringsBase.class.getResourceAsStream(LocaleStringsBase.RESOURCE_PATH);
        // getResourceAsStream returns null for a missing resource; asserting here gives a clear
        // message instead of a NullPointerException in the reader.
        assertNotNull("strings resource missing", in);
        // The Reader overload of Properties.load decodes the bytes as UTF-8. Loading from a raw
        // stream would read them as ISO-8859-1.
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            file.load(reader);
        }
        LocaleStringsBase strings = new LocaleStringsBase();
        // Every failing key is collected before the single assertion, so one run lists all of
        // them.
        List<String> missing = new ArrayList<>();
        for (StringKeyFm key : StringKeyFm.values()) {
            String text = file.getProperty(key.name());
            // A key fails when it is absent, blank or whitespace only, or when getString returns a
            // different text.
            if (text == null || text.trim().isEmpty() || !text.equals(strings.getString(key))) {
                missing.add(key.name());
            }
        }
        assertEquals("keys without a text: " + missing, 0, missing.size());
    }

    @Test
    public void missingKeyFallsBackToItsName() {
        // Unknown.NO_SUCH_KEY has no entry in the resource. getString must return the key's name,
        // and getArray an empty array, with no exception and no null.
        assertEquals("NO_SUCH_KEY", new LocaleStringsBase().getString(Unknown.NO_SUCH_KEY));
        assertEquals(0, new LocaleStringsBase().getArray(Unknown.NO_SUCH_KEY).length);
    }

    /** The formatted texts take the values the code passes, in the code's order and types. */
    @Test
    public void formattedTextsTakeTheCodesArguments() {
        LocaleStringsBase s = new LocaleStringsBase();
        // Each row holds a key, the arguments in the order and types the code uses, and a
        // substring the formatted text must contain.
        Object[][] cases = {
                {StringKeyFm.size_format_mb, new Object[]{12L}, "12"},
                {StringKeyFm.size_format_gb, new Object[]{1.5d}, "1.50"},
                {StringKeyFm.last_date_format_sec, new Object[]{5L}, "5"},
                {StringKeyFm.last_date_format_min, new Object[]{6L}, "6"},
                {StringKeyFm.last_date_format_hh, new Object[]{7L}, "7"},
                {StringKeyFm.last_date_format_dd, new Object[]{8L}, "8"},
                {StringKeyFm.cache_size_status, new Object[]{"3 MB"}, "3 MB"},
                {StringKeyFm.cant_find_cache, new Object[]{"/x/cache"}, "/x/cache"},
                {StringKeyFm.key_receive_timer, new Object[]{9}, "9"},
                {StringKeyFm.alert_blocked, new Object[]{72L}, "72"},
                {StringKeyFm.alert_blocked_hours_left, new Object[]{2L}, "2"},
                {StringKeyFm.info_message_add_download_queue, new Object[]{3, 40L}, "40"},
                {StringKeyFm.info_message_add_player_queue, new Object[]{3, 41L}, "41"},
                {StringKeyFm.info_message_remove_download_queue, new Object[]{3, 42L}, "42"},
                {StringKeyFm.info_message_remove_cache, new Object[]{3, 43L}, "43"},
                {StringKeyFm.info_message_remove_player_queue, new Object[]{44}, "44"},
                {StringKeyFm.info_message_remove_track_cache, new Object[]{45L}, "45"},
                {StringKeyFm.info_message_remove_playlist, new Object[]{"Morning"}, "Morning"},
                {StringKeyFm.track_is_outdated_with_descr, new Object[]{"t1", "t2", 46}, "46"},
                {StringKeyFm.track_have_fake_id_with_descr, new Object[]{"id47", "t1", "t2"}, "id47"},
        };
        for (Object[] c : cases) {
            StringKeyFm key = (StringKeyFm) c[0];
            // The cast passes c[1] as the varargs array itself, not as one Object argument. A
            // placeholder whose type does not match its argument (for example %d given a Double)
            // makes String.format throw and fails the test.
            String text = String.format(s.getString(key), (Object[]) c[1]);
            // String.format ignores surplus arguments. Rows such as {3, 40L} therefore expect the
            // later value, which proves the text uses that argument.
            assertTrue(key + " -> " + text, text.contains((String) c[2]));
            // No percent sign may remain, so a text with a doubled "%%" escape also fails here.
            assertFalse(key + " left a placeholder: " + text, text.contains("%"));
        }
    }

    /**
     * An enum outside StringKeyFm, so its constant can have no entry in the resource.
     */
    private enum Unknown { NO_SUCH_KEY }
}
