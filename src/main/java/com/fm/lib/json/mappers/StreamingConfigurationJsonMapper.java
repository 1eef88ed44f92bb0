/*
 * Converts streaming settings between a JSON object and a StreamingConfiguration, reading and
 * writing the same three keys in both directions. Reading starts from a new StreamingConfiguration
 * and passes each field's existing value as the default argument of the lookup. Unlike the proxy
 * mapper, port is read here as a String.
 */
package com.fm.lib.json.mappers;

import org.json.JSONObject;
import com.fm.jsonlib.exts.JSONObjectFtSort;
import com.fm.lib.config.StreamingConfiguration;
import com.fm.libcore4all.utils.JsonUtils;

public class StreamingConfigurationJsonMapper {
    protected static final String ENABLED_NAME = "enabled";
    protected static final String PORT_NAME = "port";
    protected static final String STREAM_TYPE_NAME = "stream_type";

    /**
     * The enabled field is read as Boolean, while port and stream_type are both read as String.
     */
    public StreamingConfiguration convertFromJsonObject(JSONObject jsonObject) {
        StreamingConfiguration sg = new StreamingConfiguration();
        // enabled
        sg.enabled = getJsonUtils().getValueFromJsonByNameForClassFtDefault(
                jsonObject, ENABLED_NAME, Boolean.class, sg.enabled);
        // port
        sg.port = getJsonUtils().getValueFromJsonByNameForClassFtDefault(
                jsonObject, PORT_NAME, String.class, sg.port);
        // stream type
        sg.stream_type = getJsonUtils().getValueFromJsonByNameForClassFtDefault(
                jsonObject, STREAM_TYPE_NAME, String.class, sg.stream_type);
        return sg;
    }

    public JSONObjectFtSort convertToJson(StreamingConfiguration sg) {
        JSONObjectFtSort result = new JSONObjectFtSort();
        result.put(ENABLED_NAME, sg.enabled);
        result.put(PORT_NAME, sg.port);
        result.put(STREAM_TYPE_NAME, sg.stream_type);
        return result;
    }

    /**
     * Returns the shared JsonUtils instance, fetched anew for each field lookup.
     */
    protected JsonUtils getJsonUtils() {
        return JsonUtils.getInstance();
    }
}
