/*
 * Response model holding a list of server commands, which Jackson reads from the JSON field
 * "actions" into commands.
 */
package com.fm.lib.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fm.core.BaseResponse;
import com.fm.core.ServerCommand;

import java.util.ArrayList;

public class CommandsResponse extends BaseResponse {

    @JsonProperty("actions")
    public ArrayList<ServerCommand> commands = new ArrayList<>();

}
