/*
 * Binds each command to the lower-case action string the backend sends, returned by getName.
 */
package com.fm.core.enums;

/**
 * Commands the backend sends to the player. The name is the command's "action" string as the
 * backend sends it (CommandExecutorFactory, CommandReceiverTask compare command.action with it):
 * keep the names stable.
 */
public enum ServerCmdActionEnum {
    /**
     * Match incoming actions with getName(), not name(): RELEASE_KEY compares as release_key, and
     * an action string that appears nowhere here matches no constant.
     */
    PLAY("play"),
    STOP("stop"),
    NEXT("next"),
    GETLOG("getlog"),
    RESTART("restart"),
    CLEANUP("cleanup"),
    RELEASE_KEY("release_key"),
    GET_STAT_LOG("get_stat_log"),
    UPDATE_VERSION("update_version"),
    UPDATE_AUDIO_SCHEDULE("update_audio_schedule"),
    UPDATE_SERVICE_SCHEDULE("update_service_schedule"),
    AUDIO_ORDER("audio_order"),
    AUDIO_ORDER_ANSWER("audio_order_answer"),
    DOWNLOAD_FILES("download_files");

    private final String name;

    ServerCmdActionEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
