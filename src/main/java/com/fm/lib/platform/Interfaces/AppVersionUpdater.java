/*
 * Platform contract for app updates: a silent update from config and a server command, a notified
 * download of a given version, and identity and root-rights queries.
 */
package com.fm.lib.platform.Interfaces;

import com.fm.core.ConfigSetting;
import com.fm.core.ServerCommand;
import com.fm.core.UpdateResponse;

public interface AppVersionUpdater {

    void doSilentUpdate(ConfigSetting config, ServerCommand info) throws Throwable;

    void downloadUpdateAppFileFtNotify(UpdateResponse.VersionObject currentAppVersion);


    interface Callback
    {
        void onSuccess();
        void onFail(Throwable t);
    }

    String getUpdateObjectIdent();
    boolean hasRootRightsAsSafe();
}
