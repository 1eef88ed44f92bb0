/*
 * Handles the silent update command by queuing a PLAYER_UPDATE event, which carries the command's
 * id and type, on the CheckUpdateTask singleton. It does so at most once per minute across all
 * instances; a call inside that minute is dropped and sends no status.
 */
package com.fm.lib.command_executors;

import com.fm.core.CheckUpdateTaskEventEnumWithCommand;
import com.fm.core.ServerCommand;
import com.fm.core.enums.CheckUpdateTaskEventEnum;
import com.fm.lib.communication.json.FxJsonObject;
import com.fm.lib.service.tasks.CheckUpdateTask;

import java.util.concurrent.atomic.AtomicLong;

public class SilentUpdateVersionCommandExecutor extends CommandExecutor {
    private final static String TAG = SilentUpdateVersionCommandExecutor.class.getSimpleName();
    /**
     * Shared by every instance of this executor; the initial 0 makes the first command pass the
     * gate, since the current time minus 0 far exceeds one minute.
     */
    private final static AtomicLong lastStartUpdTimeMs = new AtomicLong(0);

    public SilentUpdateVersionCommandExecutor(String commandType, long commandId, FxJsonObject params) {
        super(commandType, commandId, params);
    }

    @Override
    public void execute() {
        final ServerCommand serverCommand = new ServerCommand();
        serverCommand.id = commandId;
        serverCommand.action = this.commandType;

        final long TIME_BETWEEN_BEAT_MS = 1 * 60 * 1000;
        final long currTimeMs = System.currentTimeMillis();
        final long diffMs = currTimeMs - lastStartUpdTimeMs.get();
        // Example: a queue at 1,000,000 ms followed by a command at 1,030,000 gives a diff of
        // 30,000, which is not above 60,000, so that command is skipped.
        if (diffMs > TIME_BETWEEN_BEAT_MS) {
            CheckUpdateTask.getInstance().addEvent(new CheckUpdateTaskEventEnumWithCommand(CheckUpdateTaskEventEnum.PLAYER_UPDATE, serverCommand));
            lastStartUpdTimeMs.set(currTimeMs);
        }

    }
}
