/*
 * Answers a server command by reporting it failed, with a message naming its type, such as
 * "unsupported server command [foo]".
 */
package com.fm.lib.command_executors;

import com.fm.core.enums.ServerCommandStatus;
import com.fm.lib.communication.json.FxJsonObject;

public class UnsupportedCommandExecutor extends CommandExecutor {

    public UnsupportedCommandExecutor(String commandType, long commandId, FxJsonObject params) {
        super(commandType, commandId, params);
    }

    @Override
    public void execute() {
        sendStatusAsSafe(ServerCommandStatus.STATUS_FAILED, String.format("unsupported server command [%s]", commandType));
    }
}
