/*
 * Handles the restart server command: it reports the command done, writes an error-level log entry
 * whose fresh Exception carries the current call stack, then asks AppManager to restart with
 * restartCommandExecutor_exec as the close source and 2000 as the second argument.
 */
package com.fm.lib.command_executors;

import com.fm.core.enums.AppCloseSource;
import com.fm.core.enums.ServerCommandStatus;
import com.fm.lib.app.AppManager;
import com.fm.lib.communication.json.FxJsonObject;

public class RestartCommandExecutor extends CommandExecutor {

    public RestartCommandExecutor(String commandType, long commandId, FxJsonObject params) {
        super(commandType, commandId, params);
    }

    @Override
    public void execute() {
        sendStatusAsSafe(ServerCommandStatus.STATUS_DONE, "");
        getAppLogger().logError("RestartCommandExecutor","", new Exception("execute()"));
        AppManager.getInstance().restartApp(
                AppCloseSource.restartCommandExecutor_exec
                , 2000);
    }
}
