/*
 * Handles a playback statistics request. If the playing log table is empty it fails at once.
 * Otherwise it queues itself on PlayBackStatisticSenderTask, and sendResultAfterSendingExecute
 * turns the sender's result into the final status.
 */
package com.fm.lib.command_executors;

import com.fm.core.StatSenderResult;
import com.fm.core.enums.ServerCommandStatus;
import com.fm.core.enums.SqlTable;
import com.fm.lib.app.Provider;
import com.fm.lib.communication.json.FxJsonObject;
import com.fm.lib.service.tasks.PlayBackStatisticSenderTask;
import com.fm.libcore4all.core.ThreadType;

public class PlaybackStatisticsCommandExecutor extends CommandExecutor {

    public PlaybackStatisticsCommandExecutor(String commandType, long commandId, FxJsonObject params) {
        super(commandType, commandId, params);
    }

    @Override
    public void execute() {
        long recCount = Provider.getAppWrapper().getDbApi().getDbApiRead().getRecordCountForAnyTable(SqlTable.TABLE_PLAYING_LOG.getName());
        // Only a count of exactly zero fails early. Any positive count hands the command to the
        // sender task, which holds this executor.
        if (recCount == 0) {
            sendStatusAsSafe(ServerCommandStatus.STATUS_FAILED, "There are no logs to send");
        } else {
            PlayBackStatisticSenderTask.getInstance().addEvent(this);
        }
    }

    public void sendResultAfterSendingExecute(StatSenderResult statSenderResult) throws Throwable {
        ThreadType.checkNoVisualThread();
        boolean commonResult = statSenderResult.isCommonResult();

        // An overall success is reported as STATUS_DONE even with partial errors, which go into
        // the message. An empty error buffer gives DONE with "".
        if (commonResult) {
            String errMessage = "";
            if (statSenderResult.getSbError().length() > 0) {
                errMessage = "Seems we have situation: something was sent and some errors present ...\n " + statSenderResult.getSbError().toString();
            }
            sendStatusAsSafe(ServerCommandStatus.STATUS_DONE, errMessage);
        } else {
            // Overall failure sends STATUS_FAILED with the collected errors appended to a fixed
            // prefix.
            sendStatusAsSafe(ServerCommandStatus.STATUS_FAILED, "send player statistic failed: " + statSenderResult.getSbError());
        }

    }
}
