/*
 * Manages the app's self-update as a lazily created singleton, working in four steps that
 * handleStepsToUpdate runs in order. Step 1 downloads the server's build for this platform when it
 * differs from both the installed build and any file already downloaded. Step 2 starts a silent
 * install: on Android only when several checks pass, on other systems by handing straight to the
 * platform updater. Steps 31 and 32 then clean the update folders. The steps share state through
 * the UpdateAppFileInfo record kept in the RuntimeCache config setting, and a static helper stores
 * the versions involved in a silent-update server command.
 */
package com.fm.lib.updater;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.cache.start.CacheManager;
import com.fm.core.AutoUpdateGroup;
import com.fm.core.AutoUpdateSettings;
import com.fm.core.BuildConfigHelper;
import com.fm.core.CommandsFromLk;
import com.fm.core.ConfigSetting;
import com.fm.core.OneAutoUpdPeriod;
import com.fm.core.ServerCommand;
import com.fm.core.SilentUpdVerCmdLocalData;
import com.fm.core.UpdateAppFileInfo;
import com.fm.core.UpdateResponse;
import com.fm.core.Version;
import com.fm.core.enums.ClearCacheEventInitiator;
import com.fm.core.enums.ServerCmdActionEnum;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.config.Config;
import com.fm.lib.platform.Interfaces.AppVersionUpdater;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AppUpdateProvider {

    private static final String TAG = AppUpdateProvider.class.getName();

    private static final Model<AppUpdateProvider> appUpdateProviderModel = new Model<>(null);

    /**
     * The whole lookup-and-create runs under the lock on appUpdateProviderModel, so callers that
     * race on the first call still get one shared instance.
     */
    public static AppUpdateProvider getInstance() {
        AppUpdateProvider result = null;
        synchronized (appUpdateProviderModel) {
            result = appUpdateProviderModel.getObject();
            if (null == result) {
                result = new AppUpdateProvider();
                appUpdateProviderModel.setObject(result);
            }
        }
        return result;
    }

    private AppUpdateProvider() {}

    /**
     * Dependencies are looked up on every call rather than kept in fields; the non-static getters
     * can be overridden by a subclass, while the static ones cannot.
     */
    protected static IAppLogger getAppLogger() { return Provider.getAppLogger(); }
    protected OSValidator getOSValidator() { return OSValidator.getInstance(); }
    protected CacheManager getCacheManager() { return CacheManager.getInstance(); }
    protected static DbApi getDbApi() { return com.fm.lib.app.Provider.getAppWrapper().getDbApi(); }
    protected static ObjectMapper getObjectMapper() { return com.fm.lib.app.Provider.getAppWrapper().getJacksonMapper(); }
    protected static DbApiWrite getDbApiWrite() { return AppUpdateProvider.getDbApi().getDbApiWrite(); }
    protected static DbApiRead getDbApiRead() { return AppUpdateProvider.getDbApi().getDbApiRead(); }
    protected RuntimeCache getRuntimeCache() { return RuntimeCache.getInstance(); }
    protected ThreadUtils getThreadUtils() { return ThreadUtils.getInstance(); }
    protected FilesUtilsAll getFilesUtilsAll() { return FilesUtilsAll.getInstance(); }

    /**
     * Returns false for a null version object, or when versionChanged reports no change against
     * the installed build. With nothing downloaded yet, it returns true. With a file already
     * downloaded, it returns true only if the version also differs from that file's version. For
     * example, a server version that differs from the installed build but matches the downloaded
     * file returns false, and the file is kept.
     */
    protected boolean determineNeedToDownloadNewAppVersion(final UpdateResponse.VersionObject versionObjNew) {
        boolean needToDownloadNewAppVer = false;
        if (null != versionObjNew) {
            Version installedVersion = new Version(BuildConfigHelper.getInstance().getVersionName());
            boolean newVersionBiggerThanInstalled = Version.versionChanged(AppUpdateProvider.getAppLogger(), versionObjNew, installedVersion);
            if (newVersionBiggerThanInstalled) {
                UpdateAppFileInfo updateAppFileInfo = this.getRuntimeCache().getConfigSetting().getUpdateAppFileInfo();
                boolean downloaded = updateAppFileInfo.isUpdateAppFileDownloaded();
                if (downloaded) {
                    Version downloadedVersion = new Version(updateAppFileInfo.getDisplayVersion());
                    boolean newVersionBiggerThanDownloaded =
                            Version.versionChanged(AppUpdateProvider.getAppLogger(), versionObjNew, downloadedVersion);
                    if (newVersionBiggerThanDownloaded) {
                        // The outdated file is deleted and UpdateAppFileInfo is reset to its
                        // default before returning true, so the stored record never describes a
                        // file that no longer exists.
                        this.getFilesUtilsAll().deleteFilesAsSafeWOWaiting(getAppLogger(), new String[] {updateAppFileInfo.getUpdateAppFileLocalFull()});
                        this.getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper("UpdateAppFileInfo", UpdateAppFileInfo.createDefault(), false);
                        needToDownloadNewAppVer = true;
                    }
                } else {
                    needToDownloadNewAppVer = true;
                }
            }
        }
        return needToDownloadNewAppVer;
    }

    protected ConvertUtils getConvertUtils() { return ConvertUtils.getInstance(); }

    // step1 - we need download update file
    // step2 - we need initiate silent update
    // step31 - clear cache
    // step32 - clear cache
    // serverCommand is passed on only if its action is UPDATE_VERSION, otherwise null
    public void handleStepsToUpdate(final UpdateResponse.AppVersionObject appVersion, ServerCommand serverCommand,
                                    final ThreadSleepBreaker threadSleepBreaker) throws Throwable {
        ThreadType.checkNoVisualThread();
        // Any command whose action is not UPDATE_VERSION is dropped here, so step 2 and the
        // updater see it as absent.
        if ((null != serverCommand) && (!ServerCmdActionEnum.UPDATE_VERSION.getName().equals(serverCommand.action))) {
            serverCommand = null;
        }

        // Each step catches and logs its own Throwable, so one failing step does not skip the
        // rest. The checks between steps let a stop request end the sequence after any step, and
        // each step is followed by the standard sleep.
        this.step1AsSafe(appVersion);
        threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
        threadSleepBreaker.sleepForStandardInterval();

        this.step2AsSafe(serverCommand);
        threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
        threadSleepBreaker.sleepForStandardInterval();

        this.step31AsSafe();
        threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
        threadSleepBreaker.sleepForStandardInterval();

        this.step32AsSafe();
        threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
        threadSleepBreaker.sleepForStandardInterval();
    }

    // on this step we clear folders update and apk
    protected void step32AsSafe() {
        try {
            List<String> filesToDel = new ArrayList<>();
            File updateFolder = new File(Config.getAppFolder(), "update");
            filesToDel.add(updateFolder.getAbsolutePath());
            File apkFolder = new File(Config.getAppFolder(), "apk");
            filesToDel.add(apkFolder.getAbsolutePath());
            getCacheManager().removeAnyFoldersFtFiles(filesToDel, ClearCacheEventInitiator.appUpdateProvider_step32AsSafe);
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    // step31AsSafe - if we dont have updating information, we will delete all update data,
    // else - we must save biggest version of the app to update and cant real delete it
    protected void step31AsSafe() {
        try {
            ConfigSetting configSetting = this.getRuntimeCache().getConfigSetting();
            AutoUpdateSettings autoUpdateSettings = configSetting.getAutoUpdateSettings();
            autoUpdateSettings.getAutoUpdateGroupResult();
            UpdateAppFileInfo updateAppFileInfo = configSetting.getUpdateAppFileInfo();
            File updateAppfolderAsFile = Config.getUpdateAppFolder();

            // No stored download URL means no pending update, so every entry in the update folder
            // is removed.
            if (StringUtils.isEmpty(updateAppFileInfo.getUrlToUpdateApp())) {
                List<String> filesToDel = this.getConvertUtils().convertFilesToListOfString(updateAppfolderAsFile.listFiles());
                getCacheManager().removeAnyFoldersFtFiles(filesToDel, ClearCacheEventInitiator.appUpdateProvider_step31AsSafe_p01);
                this.getThreadUtils().yeldAsSafe();
            } else {
                Version installedVersion = new Version(BuildConfigHelper.getInstance().getVersionName());
                Version versionFromDb = new Version(updateAppFileInfo.getDisplayVersion());
                boolean versionFromDbBiggerThanInstalled =
                        Version.versionChangedByBothVersions(getAppLogger(), versionFromDb, installedVersion);

                // The stored version is not newer than the installed build, for example because
                // that build is now installed. The record is reset first, and then the folder
                // contents are deleted.
                if (!versionFromDbBiggerThanInstalled) {
                    updateAppFileInfo = UpdateAppFileInfo.createDefault();
                    this.getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper("UpdateAppFileInfo", updateAppFileInfo, false);
                    getCacheManager().removeAnyFoldersFtFiles(this.getConvertUtils().convertFilesToListOfString(updateAppfolderAsFile.listFiles()), ClearCacheEventInitiator.appUpdateProvider_step31AsSafe_p02);
                    this.getThreadUtils().yeldAsSafe();
                } else {
                    // While the stored version is still newer, only the downloaded file survives:
                    // every other entry whose absolute path differs from UpdateAppFileLocalFull is
                    // deleted. If no file has been downloaded yet, nothing is removed.
                    boolean downloaded = updateAppFileInfo.isUpdateAppFileDownloaded();
                    if (downloaded) {
                        List<String> filesToDel = new ArrayList<>();
                        for (File file : updateAppfolderAsFile.listFiles()) {
                            boolean equals = ObjectUtils.nullSafeEquals(updateAppFileInfo.getUpdateAppFileLocalFull(), file.getAbsolutePath());
                            if (!equals) {
                                filesToDel.add(file.getAbsolutePath());
                            }
                        }
                        getCacheManager().removeAnyFoldersFtFiles(filesToDel, ClearCacheEventInitiator.appUpdateProvider_step31AsSafe_p03);
                        this.getThreadUtils().yeldAsSafe();
                    }
                }
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    protected void step2AsSafe(ServerCommand serverCommand) {
        try {
            ConfigSetting configSetting = this.getRuntimeCache().getConfigSetting();

            // Android takes the gated path in step2ForAndr; any other OS hands over
            // unconditionally in step2ForDesktop.
            boolean androidOS = this.getOSValidator().isAndroid();
            if (androidOS) {
                step2ForAndr(configSetting, serverCommand);
            } else {
                step2ForDesktop(configSetting, serverCommand);
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * No auto-update, version or period checks happen here; doSilentUpdate receives the config and
     * the possibly null command as they are.
     */
    protected void step2ForDesktop(final ConfigSetting configSetting, final ServerCommand serverCommand) throws Throwable {
        ThreadType.checkNoVisualThread();
        AppVersionUpdater versionUpdater = Provider.getPlatformWrapper().getAppVersionUpdater();
        versionUpdater.doSilentUpdate(configSetting, serverCommand);
    }

    /**
     * Installs only when all of these hold: the auto-update group is non-null; auto-update is
     * enabled by the group options or by the server command; the file is downloaded; the stored
     * version is newer than the installed build; the updater reports root rights; and the current
     * time falls in one of the group's periods. If any check fails, the method returns quietly
     * without logging.
     */
    protected void step2ForAndr(final ConfigSetting configSetting, final ServerCommand serverCommand) throws Throwable {
        ThreadType.checkNoVisualThread();
        final AutoUpdateGroup autoUpdateGroup = configSetting.getAutoUpdateSettings().getAutoUpdateGroupResult();
        final UpdateAppFileInfo updateAppFileInfo = configSetting.getUpdateAppFileInfo();
        if (null != autoUpdateGroup) {
            final boolean enableToUpdByOpts = autoUpdateGroup.isEnableAutoUpdate();
            final boolean enableAutoUpdateByServerCmd = ServerCommand.isEnableAutoUpdateByServerCmd(serverCommand);

             if (enableToUpdByOpts || enableAutoUpdateByServerCmd) {
                 boolean newVersionDownloaded = updateAppFileInfo.isUpdateAppFileDownloaded();
                 if (newVersionDownloaded) {
                     Version installedVersion = new Version(BuildConfigHelper.getInstance().getVersionName());
                     Version versionFromDb = new Version(updateAppFileInfo.getDisplayVersion());
                     boolean versionFromDbBiggerThanInstalled =
                             Version.versionChangedByBothVersions(getAppLogger(), versionFromDb, installedVersion);
                     if (versionFromDbBiggerThanInstalled) {
                         AppVersionUpdater versionUpdater = Provider.getPlatformWrapper().getAppVersionUpdater();
                         boolean hasRootRights = versionUpdater.hasRootRightsAsSafe();
                         if (hasRootRights) {
                             boolean currTimeInAllowedPeriods =
                                     OneAutoUpdPeriod.hasPeriodTargetTime(autoUpdateGroup.getAutoUpdPeriods(), new Date());
                             if (currTimeInAllowedPeriods) {
                                 versionUpdater.doSilentUpdate(configSetting, serverCommand);
                             }
                         }
                     }
                 }
             }
        }
    }

    protected void step1AsSafe(final UpdateResponse.AppVersionObject appVersion) {
        try {
            // Does nothing when no version data was received or the app is offline.
            if (null != appVersion) {
                boolean appOnline = AppManager.getInstance().isOnline();
                if (appOnline) {
                    AppVersionUpdater versionUpdater = Provider.getPlatformWrapper().getAppVersionUpdater();
                    // The updater's ident picks the entry for this platform out of the
                    // per-platform version data.
                    String updateObjectIdent = versionUpdater.getUpdateObjectIdent();
                    // this version for current platform
                    UpdateResponse.VersionObject versionObj = appVersion.getVersionObjectByIdent(updateObjectIdent);

                    boolean needToDownloadNewAppVersion = this.determineNeedToDownloadNewAppVersion(versionObj);
                    if (needToDownloadNewAppVersion) {
                        // Called only after determineNeedToDownloadNewAppVersion has already
                        // cleared any outdated file and reset its record.
                        versionUpdater.downloadUpdateAppFileFtNotify(versionObj);
                    }
                }
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Finds the local copy of the server command by its id and stores JSON in it holding the
     * installed version before the update and the target version from UpdateAppFileInfo. The whole
     * read-modify-write is done while holding the DbApiWrite object's lock. An unknown id leaves
     * the data unchanged, and any exception is only logged.
     */
    public static void writeSomeInfoToSilentUpdateCmdAsSafe(final ConfigSetting configSetting, final ServerCommand serverCommand) {
        try {
            synchronized (AppUpdateProvider.getDbApiWrite()) {
                CommandsFromLk commandsFromLk = AppUpdateProvider.getDbApiRead().getCommandsFromLkByServerId(serverCommand.id);
                if (null != commandsFromLk) {
                    SilentUpdVerCmdLocalData localData = new SilentUpdVerCmdLocalData();
                    Version installedVersion = new Version(BuildConfigHelper.getInstance().getVersionName());
                    localData.setInstalledVersionBeforeUpdate(installedVersion.getVersion());

                    final UpdateAppFileInfo updateAppFileInfo = configSetting.getUpdateAppFileInfo();
                    localData.setNewVersion(updateAppFileInfo.getDisplayVersion());

                    String localDataAsJson =
                            SilentUpdVerCmdLocalData.convertToJsonAsSafe(
                                    AppUpdateProvider.getAppLogger(), AppUpdateProvider.getObjectMapper(), localData);
                    commandsFromLk.setLocalDataFromStrAsSafe(AppUpdateProvider.getAppLogger(), localDataAsJson);
                    AppUpdateProvider.getDbApiWrite().updateCommandsFromLk(Arrays.asList(commandsFromLk));
                }
            }
        } catch (Throwable ex) {
            AppUpdateProvider.getAppLogger().logError(TAG, "", ex);
        }
    }

}
