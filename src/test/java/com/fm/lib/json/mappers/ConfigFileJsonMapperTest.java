/*
 * Checks that ConfigFileJsonMapper reads config JSON into ConfigFile, marks each field it could
 * read as read from the file, and writes back only those fields. A plain file survives a
 * write-then-read unchanged. A debug value written as a string is read as a long. A fractional
 * value for a long field is skipped, so it is neither marked read nor written out.
 */
package com.fm.lib.json.mappers;

import com.fm.lib.config.ConfigFile;
import com.fm.libcore4all.core.AppLoggerSystemOut;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConfigFileJsonMapperTest {

    private final ConfigFileJsonMapper mapper = new ConfigFileJsonMapper();

    @Test
    public void debugFieldsAreWrittenBackOnlyWhenTheFileHadThem() throws Throwable {
        ConfigFile plain = mapper.convertFromJsonStr(new AppLoggerSystemOut(),
                "{\"main_domain\":\"localhost:9000\",\"port\":\"8085\",\"proxy\":{\"addr\":\"proxy.local\",\"port\":3128}}");
        assertEquals("localhost:9000", plain.mainDomain);
        assertEquals(Integer.valueOf(3128), plain.proxy.port);
        assertFalse(plain.debugPLAYBACK_LIMIT_MIN.isReadedFromFile());
        // The writer's output is parsed again with JSONObject, so the checks below look at real
        // JSON keys and not at the writer's own object.
        JSONObject written = new JSONObject(mapper.convertToJson(plain, false).toString());
        assertFalse(written.has("debug_playback_limit_min"));
        // Reading back the written JSON must give an object equal to the one first read, so
        // nothing is lost or added on the way round.
        assertEquals(plain, mapper.convertFromJsonStr(new AppLoggerSystemOut(), written.toString()));

        ConfigFile debug = mapper.convertFromJsonStr(new AppLoggerSystemOut(),
                "{\"debug_playback_limit_min\":\"15\",\"re_shuffle_period_sec\":12.5}");
        assertTrue(debug.debugPLAYBACK_LIMIT_MIN.isReadedFromFile());
        assertEquals(Long.valueOf(15), debug.debugPLAYBACK_LIMIT_MIN.getValue());
        // a fractional long is logged and the default kept, not read from the file
        assertFalse(debug.reShufflePeriodSec.isReadedFromFile());
        JSONObject back = new JSONObject(mapper.convertToJson(debug, false).toString());
        assertEquals(15L, back.getLong("debug_playback_limit_min"));
        // A field that was not read from the file is left out of the output, even though it holds
        // a default value.
        assertFalse(back.has("re_shuffle_period_sec"));
    }
}
