/*
 * Jackson target for one backend command; the static helpers only inspect fields, comparing two
 * commands by id or checking the action name against UPDATE_VERSION.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.ServerCmdActionEnum;
import com.fm.lib.communication.json.FxJsonObject;

/**
 * A command for the player from the backend (commands list reply or WebSocket message "params").
 * <p>
 * JSON (backend): {"id":123,"action":"update_version","status":0,"values":{...},
 * "start_time_epoch":1700000000,"end_time_epoch":1700086400}
 * <br>
 * action is a ServerCmdActionEnum name, status a ServerCommandStatus id (NEW to be executed),
 * values the command parameters, start/end_time_epoch the command's validity in epoch seconds
 * (end 0 = not given).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerCommand {

    public long id;
    public String action;
    public int status;
    /**
     * Starts as an empty object, so a command sent without values still has an object to read
     * parameters from.
     */
    public FxJsonObject values = new FxJsonObject();
    public long start_time_epoch;
    public long end_time_epoch;

    public ServerCommand() {
    }

    /** Both non-null and with the same id. */
    public static boolean isEqualsById(ServerCommand first, ServerCommand second) {
        // Two nulls give false, not true.
        return first != null && second != null && first.id == second.id;
    }

    /** True for an UPDATE_VERSION command: the server asks for the update, whatever the local options. */
    public static boolean isEnableAutoUpdateByServerCmd(ServerCommand serverCommand) {
        // Exact, case-sensitive match of action against the enum's name; a null action gives
        // false.
        return serverCommand != null && ServerCmdActionEnum.UPDATE_VERSION.getName().equals(serverCommand.action);
    }

    @Override
    public String toString() {
        return "ServerCommand{id=" + id + ", action='" + action + "', status=" + status + "}";
    }
}
