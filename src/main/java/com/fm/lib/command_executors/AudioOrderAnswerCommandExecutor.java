/*
 * Acknowledges an audio order answer command by reporting STATUS_DONE with an empty error from a
 * background task, without reading its params or changing other state.
 */
package com.fm.lib.command_executors;

import com.fm.core.enums.ServerCommandStatus;
import com.fm.lib.communication.json.FxJsonObject;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;

public class AudioOrderAnswerCommandExecutor extends CommandExecutor {

    public AudioOrderAnswerCommandExecutor(String commandType, long commandId, FxJsonObject params) {
        super(commandType, commandId, params);
    }

    @Override
    public void execute() {
        AsyncRXTask.doInBackgroundAsSafe(() -> sendStatusAsSafe(ServerCommandStatus.STATUS_DONE, ""));
    }

}
