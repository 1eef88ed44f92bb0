/*
 * Handles a cache cleanup command. The "type" param chooses between a full cache clean and a clean
 * of unused tracks in the file cache folder, and STATUS_DONE is reported in both cases.
 */
package com.fm.lib.command_executors;

import com.fm.cache.start.CacheManager;
import com.fm.core.enums.ClearCacheEventInitiator;
import com.fm.core.enums.ServerCommandStatus;
import com.fm.lib.communication.json.FxJsonObject;
import com.fm.lib.config.Config;

public class CleanCacheCommandExecutor extends CommandExecutor {

    private static final String TAG = CleanCacheCommandExecutor.class.getName();

    private static final String PARAM_NAME = "type";
    private static final String CLEAN_ALL = "all";

    public CleanCacheCommandExecutor(String commandType, long commandId, FxJsonObject params) {
        super(commandType, commandId, params);
    }

    @Override
    public void execute() {
        String cleanType = null;
        if (params != null) {
            cleanType = params.optString(PARAM_NAME);
        }

        // The match ignores case, so "ALL" also selects a full clean. A missing or other type
        // falls to the unused-tracks branch. For a full clean, DONE is sent from the completion
        // callback.
        if (CLEAN_ALL.equalsIgnoreCase(cleanType)) {
            CacheManager.getInstance().cleanAllAsync(ClearCacheEventInitiator.CleanCacheCommandExecutor_execute0,(result -> this.sendStatusAsSafe(ServerCommandStatus.STATUS_DONE, "")));
        } else {
            CacheManager.getInstance().cleanUnusedTracksAsync(Config.getFileCacheFolder(),ClearCacheEventInitiator.CleanCacheCommandExecutor_execute1);
            // Here DONE is sent right after the async clean is started, not when it finishes.
            this.sendStatusAsSafe(ServerCommandStatus.STATUS_DONE, "");
        }

    }

}
