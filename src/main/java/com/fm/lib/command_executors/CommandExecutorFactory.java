/*
 * Maps a server command action name to its executor. It compares the name with ServerCmdActionEnum
 * names in order, and the first match wins. Any name that matches none gets an
 * UnsupportedCommandExecutor, so create as written never returns null.
 */
package com.fm.lib.command_executors;

import com.fm.core.enums.ServerCmdActionEnum;
import com.fm.lib.communication.json.FxJsonObject;

public class CommandExecutorFactory {

    public static CommandExecutor create(String commandType, long commandId, FxJsonObject params ) {
        // commandType must not be null, because equals is called on it and a null throws
        // NullPointerException.
        if (commandType.equals(ServerCmdActionEnum.PLAY.getName())) {
            return new PlayerCommandExecutor.PlayExecutor(commandType, commandId, params);
        } else if (commandType.equals(ServerCmdActionEnum.STOP.getName())) {
            // The STOP action maps to PauseExecutor, whose execute calls player.stop().
            return new PlayerCommandExecutor.PauseExecutor(commandType, commandId, params);
        } else if (commandType.equals(ServerCmdActionEnum.NEXT.getName())) {
            return new PlayerCommandExecutor.NextExecutor(commandType, commandId, params);
        } else if (commandType.equals(ServerCmdActionEnum.GETLOG.getName())) {
            return new GetLogCommandExecutor(commandType, commandId, params);
        } else if (commandType.equals(ServerCmdActionEnum.RESTART.getName())) {
            return new RestartCommandExecutor(commandType, commandId, params);
        } else if (commandType.equals(ServerCmdActionEnum.CLEANUP.getName())) {
            return new CleanCacheCommandExecutor(commandType, commandId, params);
        } else if (commandType.equals(ServerCmdActionEnum.RELEASE_KEY.getName())) {
            return new ReleaseKeyCommandExecutor(commandType, commandId, params);
        } else if (commandType.equals(ServerCmdActionEnum.GET_STAT_LOG.getName())) {
            return new PlaybackStatisticsCommandExecutor(commandType, commandId, params);
        } else if (commandType.equals(ServerCmdActionEnum.UPDATE_VERSION.getName())) {
            return new SilentUpdateVersionCommandExecutor(commandType, commandId, params);
        } else if (commandType.equals(ServerCmdActionEnum.UPDATE_AUDIO_SCHEDULE.getName())) {
            // Both schedule update actions share one executor class. The action name reaches it
            // through commandType.
            return new UpdateScheduleCommandExecutor(commandType, commandId, params);
        } else if (commandType.equals(ServerCmdActionEnum.UPDATE_SERVICE_SCHEDULE.getName())) {
            return new UpdateScheduleCommandExecutor(commandType, commandId, params);
        } else if (commandType.equals(ServerCmdActionEnum.AUDIO_ORDER_ANSWER.getName())) {
            return new AudioOrderAnswerCommandExecutor(commandType, commandId, params);
        } else if (commandType.equals(ServerCmdActionEnum.AUDIO_ORDER.getName())) {
            // AudioOrderCommandExecutor.createAudioOrderExecutorsByCommands casts the result of
            // this branch, so this mapping must stay in place.
            return new AudioOrderCommandExecutor(commandType, commandId, params);
        } else {
            return new UnsupportedCommandExecutor(commandType, commandId, params);
        }
    }

}
