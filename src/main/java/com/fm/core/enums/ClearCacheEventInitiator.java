/*
 * Lists every caller that may start a cache clean-up, one constant per call site. Where one method
 * has several call sites, suffixes such as _execute0 to _execute2 or _p01 to _p03 tell them apart.
 * The constants carry no data.
 */
package com.fm.core.enums;

/**
 * Who started a cache clean-up; only logged.
 */
public enum ClearCacheEventInitiator {
    wwwSSUpdater_firstStartActions,
    downloadService_tryFreeSpaceIfNeed1,
    downloadService_tryFreeSpaceIfNeed2,
    appUpdateProvider_step31AsSafe_p01,
    appUpdateProvider_step31AsSafe_p02,
    appUpdateProvider_step31AsSafe_p03,
    appUpdateProvider_step32AsSafe,
    RemoveCacheHandler_execute0,
    RemoveCacheHandler_execute1,
    RemoveCacheHandler_execute2,
    RemoveCacheHandlerExternal_execute0,
    RemoveCacheHandlerExternal_execute1,
    ReleaseKeyHelper_releaseKey,
    PrivateSession_setLicenseKey,
    MainViewPresenter_clearFileCacheAndRestartApp,
    DataUpdater_requestUpdates,
    ClearCacheHandler_execute,
    CleanCacheCommandExecutor_execute0,
    CleanCacheCommandExecutor_execute1,
    AppManager_processCaseWhenCacheStoreIsApsentBySomebody
}
