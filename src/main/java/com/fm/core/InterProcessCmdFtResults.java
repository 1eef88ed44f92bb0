/*
 * Bean that Jackson reads and writes through its getters and setters. params and results start as
 * empty maps. The setters turn null into an empty map and otherwise copy the given map, so later
 * changes to the caller's map do not reach the command. convertCommandsToJsonObject serialises a
 * batch with Jackson and parses the text again into an org.json object.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A command passed between the player app and a separate player process, with its results once
 * executed. Exchanged as JSON over the local web server.
 * <p>
 * JSON: {"id":"...","cmd":"play","params":{...},"results":{...},"createTimeMs":1700000000000}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InterProcessCmdFtResults {

    public static final String COMMANDS_KEY = "commands";

    private String id = "";
    private String cmd = "";
    private Map<String, Object> params = new HashMap<>();
    private Map<String, Object> results = new HashMap<>();
    private long createTimeMs;

    public InterProcessCmdFtResults() {
    }

    /** {"commands":[...]} with every command as a JSON object; a null list gives an empty array. */
    public static JSONObject convertCommandsToJsonObject(ObjectMapper objectMapper, List<InterProcessCmdFtResults> commands) throws Exception {
        List<InterProcessCmdFtResults> list = commands == null ? new ArrayList<InterProcessCmdFtResults>() : commands;
        // Jackson writes the list as a JSON array, so one command gives {"commands":[{"id":...}]}
        // and an empty list gives {"commands":[]}.
        String json = "{\"" + COMMANDS_KEY + "\":" + objectMapper.writeValueAsString(list) + "}";
        return new JSONObject(json);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getCmd() { return cmd; }
    public void setCmd(String cmd) { this.cmd = cmd; }

    /**
     * Returns the live map, so callers can change the command's params through it.
     */
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params == null ? new HashMap<String, Object>() : new HashMap<>(params); }

    public Map<String, Object> getResults() { return results; }
    public void setResults(Map<String, Object> results) { this.results = results == null ? new HashMap<String, Object>() : new HashMap<>(results); }

    public long getCreateTimeMs() { return createTimeMs; }
    public void setCreateTimeMs(long createTimeMs) { this.createTimeMs = createTimeMs; }
}
