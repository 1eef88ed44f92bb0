/*
 * Handles a log request command by queuing REQUEST-type LogsSenderParams, with this executor
 * attached, on LogsSenderTask. execute itself sends no status.
 */
package com.fm.lib.command_executors;

import com.fm.core.enums.SendLogsType;
import com.fm.lib.communication.json.FxJsonObject;
import com.fm.lib.core.LogsSenderParams;
import com.fm.lib.service.tasks.LogsSenderTask;

public class GetLogCommandExecutor extends CommandExecutor {

    public GetLogCommandExecutor(String commandType, long commandId, FxJsonObject params) {
        super(commandType, commandId, params);
    }

    @Override
    public void execute() {
        LogsSenderTask.getInstance().addEvent(new LogsSenderParams(SendLogsType.REQUEST, "request from server to send logs", this));
    }
}
