/*
 * Bridges org.json and Jackson for command params: Jackson builds the object from a JSON object
 * through the delegating map constructor and writes it back as the map from toMap.
 */
package com.fm.lib.communication.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.json.JSONObject;

import java.util.Map;

/**
 * The params of a server command (the "values" object of a command from the backend), read by
 * the command executors with optString/optInt. Jackson reads and writes it as a plain JSON object.
 */
public class FxJsonObject extends JSONObject {

    public FxJsonObject() {
        super();
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public FxJsonObject(Map<String, Object> map) {
        super(map);
    }

    public static FxJsonObject createFromJSONObject(JSONObject jsonObject) {
        // A null source gives an empty object, never null; otherwise the copy is built from
        // toMap's plain maps and lists, not from the source object itself.
        return jsonObject == null ? new FxJsonObject() : new FxJsonObject(jsonObject.toMap());
    }

    @JsonValue
    public Map<String, Object> toJsonValue() {
        return toMap();
    }
}
