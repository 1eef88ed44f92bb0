/*
 * Lists the code paths that may close, restart or reboot the app, one constant per call site, each
 * named after its caller and step. The enum carries no id or other data, so only the constant
 * identifies the caller.
 */
package com.fm.core.enums;

/**
 * Who asked the application to close, restart or reboot; only logged, never stored or sent.
 */
public enum AppCloseSource {
    app_onCreate,
    appManager_initialize,
    appManager_initialize_error,
    appManager_setDefaultUncaughtExceptionHandler,
    AppManager_threadOverFlow,
    autoRestartTask_restart,
    autoRestartTask_doInBackground_reboot,
    checkUpdateResourceTask_afterApplySkin,
    CloseAppHandler,
    fmApiClient_checkLicenseError_isBlocked,
    mainViewPresenter_clearFileCacheAndRestartApp,
    mainViewPresenter_errorCheckLicenseEventReceiver_error_check_license_key,
    monitorStateSenderTask_processPlayerNotResponding,
    restartCommandExecutor_exec,
    restartHandlerExternal,
    restartHandlerInner,
    rxHandler_postDelayed_error,
    shutdownHandlerExternal,
    trayHelper_closeApplication
}
