/*
 * Handles a release key command. A RunnableAsSafe that sends STATUS_DONE is built with the app
 * logger and passed to ReleaseKeyHelper.releaseKey, so when the status goes out depends on when
 * the helper runs it.
 */
package com.fm.lib.command_executors;

import com.fm.core.enums.ServerCommandStatus;
import com.fm.lib.communication.json.FxJsonObject;
import com.fm.lib.utils.ReleaseKeyHelper;
import com.fm.libcore4all.core.RunnableAsSafe;

public class ReleaseKeyCommandExecutor extends CommandExecutor {

    private static final String TAG = ReleaseKeyCommandExecutor.class.getSimpleName();

    public ReleaseKeyCommandExecutor(String commandType, long commandId, FxJsonObject params) {
        super(commandType, commandId, params);
    }

    @Override
    public void execute() {
        RunnableAsSafe actionBeforeReleaseKey = new RunnableAsSafe(getAppLogger(), () -> this.sendStatus());
        ReleaseKeyHelper.releaseKey(actionBeforeReleaseKey, null);
    }

    /**
     * Always returns true, whatever the send's own result.
     */
    public boolean sendStatus(){
        this.sendStatusAsSafe(ServerCommandStatus.STATUS_DONE, "");
        return true;
    }
}
