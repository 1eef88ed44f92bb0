/*
 * Holds one stored server command as a Jackson bean whose parameters and local data are kept as
 * JSON object text. createFromServerCommand builds a fresh IN_WORK row with computed start and end
 * times. Callers read the parameters and local data back as org.json objects through getCmdParams
 * and getLocalData, and replace local data through setLocalDataFromStrAsSafe. A row may be removed
 * once isEnableToDeleteFromDb reports a delivered final state. The JSON-ignored helpers keep these
 * derived views out of the stored JSON.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.CommandFromLkStateEnum;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import org.json.JSONObject;

/**
 * A server command ("from the personal cabinet") kept in the local database until it is done and
 * its final status was delivered; used for UPDATE_VERSION, which runs across an app restart.
 * Parameters and local data are kept as JSON text (cmdParamsStr, localDataStr). The command must
 * be carried out before endTimeMs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommandsFromLk {

    private static final String TAG = CommandsFromLk.class.getSimpleName();

    /** Deadline used when the server gives no end time: one day after the start. */
    public static final long DEFAULT_DURATION_MS = 24L * 60L * 60L * 1000L;

    private Long id;
    private long serverId;
    private String cmdAction;
    /**
     * Defaults to "{}" so a row from the no-argument constructor, or from JSON without the field,
     * parses to an empty object.
     */
    private String cmdParamsStr = "{}";
    private CommandFromLkStateEnum commandState = CommandFromLkStateEnum.IN_WORK;
    private String failedDescr;
    private String localDataStr = "{}";
    private OrderLogDblTime startTimeMs;
    private OrderLogDblTime endTimeMs;

    public CommandsFromLk() {
    }

    /**
     * A new IN_WORK row for the command. Start and end come from the command's epoch seconds; a
     * missing start is now, a missing end is start + DEFAULT_DURATION_MS.
     */
    public static CommandsFromLk createFromServerCommand(ServerCommand serverCommand) {
        CommandsFromLk result = new CommandsFromLk();
        result.serverId = serverCommand.id;
        result.cmdAction = serverCommand.action;
        // Parameters are stored as the values object's toString() text; null gives "{}".
        result.cmdParamsStr = serverCommand.values == null ? "{}" : serverCommand.values.toString();
        result.commandState = CommandFromLkStateEnum.IN_WORK;
        // Epoch seconds become ms, so 100 s gives 100,000 ms; 0 or a negative value counts as
        // missing and the start becomes now.
        long startMs = serverCommand.start_time_epoch > 0 ? serverCommand.start_time_epoch * 1000L : System.currentTimeMillis();
        // The default end is built on the computed start: with a start of 100 s and no end, the
        // end is 100,000 + 86,400,000 = 86,500,000 ms.
        long endMs = serverCommand.end_time_epoch > 0 ? serverCommand.end_time_epoch * 1000L : startMs + DEFAULT_DURATION_MS;
        result.startTimeMs = new OrderLogDblTime(startMs);
        result.endTimeMs = new OrderLogDblTime(endMs);
        return result;
    }

    /** Rows whose final state was delivered to the server may be deleted. */
    @JsonIgnore
    public boolean isEnableToDeleteFromDb() {
        return commandState == CommandFromLkStateEnum.DONE_DELIVERED
                || commandState == CommandFromLkStateEnum.NOT_DONE_DELIVERED;
    }

    @JsonIgnore
    public String getFailedDescrAsNotNullStr() {
        return failedDescr == null ? "" : failedDescr;
    }

    /** The command parameters as a JSON object (empty when unreadable). */
    @JsonIgnore
    public JSONObject getCmdParams() {
        return parseObject(cmdParamsStr);
    }

    /** The local data as a JSON object (empty when unreadable). */
    @JsonIgnore
    public JSONObject getLocalData() {
        return parseObject(localDataStr);
    }

    /** Stores the given JSON object text as local data; text that is not a JSON object is logged and ignored. */
    public void setLocalDataFromStrAsSafe(IAppLogger appLogger, String json) {
        try {
            // Parsing and rewriting through JSONObject normalises the text and rejects anything
            // that is not an object, such as "[1]"; on failure localDataStr keeps its previous
            // value.
            this.localDataStr = new JSONObject(json).toString();
        } catch (Throwable ex) {
            appLogger.logError(TAG, "", ex);
        }
    }

    private static JSONObject parseObject(String json) {
        try {
            // Null, blank and unparseable text all give a new empty object, so callers can read
            // keys without null checks. Each call parses again, so edits to the returned object
            // are never stored.
            return (json == null || json.trim().isEmpty()) ? new JSONObject() : new JSONObject(json);
        } catch (Throwable ex) {
            return new JSONObject();
        }
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public long getServerId() { return serverId; }
    public void setServerId(long serverId) { this.serverId = serverId; }

    public String getCmdAction() { return cmdAction; }
    public void setCmdAction(String cmdAction) { this.cmdAction = cmdAction; }

    public String getCmdParamsStr() { return cmdParamsStr; }
    public void setCmdParamsStr(String cmdParamsStr) { this.cmdParamsStr = cmdParamsStr; }

    public CommandFromLkStateEnum getCommandState() { return commandState; }
    public void setCommandState(CommandFromLkStateEnum commandState) { this.commandState = commandState; }

    public String getFailedDescr() { return failedDescr; }
    public void setFailedDescr(String failedDescr) { this.failedDescr = failedDescr; }

    public String getLocalDataStr() { return localDataStr; }
    public void setLocalDataStr(String localDataStr) { this.localDataStr = localDataStr; }

    public OrderLogDblTime getStartTimeMs() { return startTimeMs; }
    public void setStartTimeMs(OrderLogDblTime startTimeMs) { this.startTimeMs = startTimeMs; }

    public OrderLogDblTime getEndTimeMs() { return endTimeMs; }
    public void setEndTimeMs(OrderLogDblTime endTimeMs) { this.endTimeMs = endTimeMs; }
}
