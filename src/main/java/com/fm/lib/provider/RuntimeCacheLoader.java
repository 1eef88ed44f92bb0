/*
 * Loads the persisted cache into RuntimeCache at startup and reports progress to the app's
 * progress alert as it goes. execute first runs any pending cache-format conversions. It then
 * reloads settings, reads the init and profile JSON and four weekly schedule files, reloads
 * playlists and advert tracks, and clears queued announces. Most steps sit in their own try block,
 * so one unreadable file is logged and the rest still load. The converters and execute share
 * percentDone and currentProcessName through onProgress, which publishProgressIncrement builds on.
 */
package com.fm.lib.provider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.CheckUpdateTaskEventEnumWithCommand;
import com.fm.core.ProgressEventParam;
import com.fm.core.ScheduleResponse;
import com.fm.core.SchedulesFtWrongFlag;
import com.fm.core.enums.CheckUpdateTaskEventEnum;
import com.fm.core.enums.ProgressEventType;
import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.api.model.InitResponse;
import com.fm.lib.api.model.PrivateSession;
import com.fm.lib.api.model.Session;
import com.fm.lib.api.model.UserProfileResponse;
import com.fm.lib.api.service.Urls;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.cache.converters.CacheConverter;
import com.fm.lib.cache.converters.CacheConverter1_4;
import com.fm.lib.cache.converters.CacheConverter2_3_300;
import com.fm.lib.config.Config;
import com.fm.lib.core.QueuesContainer;
import com.fm.lib.service.tasks.CheckUpdateTask;
import com.fm.lib.utils.NetUtils;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.utils.CacheUtils;

import java.io.File;

public class RuntimeCacheLoader implements CacheConverter.PublishProgress {
    private static final String TAG = RuntimeCacheLoader.class.getName();

    /**
     * Holds the last reported percentage; publishProgressIncrement adds to it, so it is a running
     * total rather than a per-step value.
     */
    private int percentDone = 1;
    /**
     * Holds the last process name shown; increments reuse it, so after the reset to 0 every later
     * update keeps the loading_runtime_cache label.
     */
    private String currentProcessName = "";

    private RuntimeCache runtimeCache;

    public RuntimeCacheLoader(RuntimeCache runtimeCache) {
        this.runtimeCache = runtimeCache;
    }

    /**
     * Runs the whole load synchronously and returns true once it reaches the end; read failures
     * are logged rather than thrown. After the reset to 0, the four increments of 10 bring the
     * reported progress to 10, 20, 30 and finally 40.
     */
    public Boolean execute() {
        // The one-off cache migrations run first, reporting through this loader; downloads wait meanwhile.
        com.fm.cache.provider.CacheConverter.getInstance().setCacheUpdatingInProgress(true);
        try {
            // Each converter runs only while its Session flag is unset, and it receives this
            // loader so its progress goes through onProgress.
            if (!Session.getInstance().convertedV1_4) new CacheConverter1_4().execute(this);
            if (!Session.getInstance().convertedV1_5) new CacheConverter2_3_300().execute(this);
        } finally {
            // Clearing the flag in finally means it does not stay set when a converter throws.
            com.fm.cache.provider.CacheConverter.getInstance().setCacheUpdatingInProgress(false);
        }
        // Resets progress to 0 under the loading label, discarding whatever percentage the
        // converters last reported.
        this.onProgress(Localization.getString(StringKeyFm.loading_runtime_cache), 0);

        // Online state is refreshed before any cached file is read.
        AppManager.getInstance().setOnline(NetUtils.checkOnline());

        runtimeCache.reLoadConfigSettingsInBackThreadAsSafe();
        publishProgressIncrement(10);

        ObjectMapper objectMapper = Provider.getAppWrapper().getJacksonMapper();
        File fileCacheFolder = Config.getFileCacheFolder();
        PrivateSession privateSession = Provider.getAppWrapper().getPrivateSession();
        try {
            // Init and profile are read through getJsonObject with the session encryption keys,
            // while the schedule files are read as plain text. A failure in either step is logged
            // and loading continues without that data.
            InitResponse body = objectMapper.readValue(
                            getFilesUtilsAll().getJsonObject(fileCacheFolder,
                                            "system/init.json",
                            getAppLogger(), privateSession.encKeys),
                            InitResponse.class);
            Urls.getInstance().parseInitResponse(body);
        }
        catch (Throwable ex) {
            getAppLogger().logError(TAG,"error loading " +
                            "runtime cache.KEY_INIT", ex);
        }

        try {
            UserProfileResponse userProfileResponse = objectMapper.readValue(
                            getFilesUtilsAll().getJsonObject(fileCacheFolder,
                                            "system/profile.json",
                                            getAppLogger(), privateSession.encKeys),
                            UserProfileResponse.class);
            runtimeCache.putUserProfile(userProfileResponse.data);
        }
        catch (Throwable ex) {
            getAppLogger().logError(TAG,"error loading " +
                            "runtime cache.KEY_PROFILE", ex);
        }

        // Set when the main or background schedule is missing, unreadable or flagged wrong; it
        // decides whether a forced schedule update is requested.
        boolean hasWrongSchedules = false;

        try {
            ScheduleResponse scheduleResponse =
                            readMainOrBackScheduleFtConvertToNewFormat(fileCacheFolder,
                            "system/schedule.json", privateSession, objectMapper);

            // A null response means the file was absent or failed to parse, which counts the same
            // as a wrong schedule.
            if (scheduleResponse != null) {
                SchedulesFtWrongFlag schedulesFtWrongFlagWeek = runtimeCache.putWeekSchedule(scheduleResponse.list);
                hasWrongSchedules = schedulesFtWrongFlagWeek.isWrongSchedules();
            }
            else {
                hasWrongSchedules = true;
            }
        }
        catch (Throwable ex) {
            hasWrongSchedules = true;
            getAppLogger().logError(TAG,"error loading " +
                            "runtime cache.KEY_SCHEDULE", ex);
        }

        try {
            ScheduleResponse scheduleResponse =
                            readMainOrBackScheduleFtConvertToNewFormat(fileCacheFolder,
                                            "system/background_schedule.json",
                                            privateSession, objectMapper);

            if (scheduleResponse != null) {
                SchedulesFtWrongFlag schedulesFtWrongFlagWeekBackgound = runtimeCache.putWeekBackgroundSchedule(scheduleResponse.list);

                // The background result is adopted only while the flag is still false, so a
                // correct background schedule cannot clear a wrong main one; for example, a wrong
                // main schedule with a fine background schedule still requests the update.
                if (!hasWrongSchedules) {
                    hasWrongSchedules = schedulesFtWrongFlagWeekBackgound.isWrongSchedules();
                }
            }
            else {
                hasWrongSchedules = true;
            }
        }
        catch (Throwable ex) {
            hasWrongSchedules = true;
            getAppLogger().logError(TAG,"error loading " +
                            "runtime cache.KEY_BACKGROUND_SCHEDULE", ex);
        }
        finally {
            // Runs in finally, so the update event is queued even when the background read threw;
            // the event carries no command object.
            if (hasWrongSchedules) {
                CheckUpdateTask.getInstance().addEvent(
                                new CheckUpdateTaskEventEnumWithCommand(CheckUpdateTaskEventEnum.
                                                CHECK_UPDATE_WITH_STRONG_UPD_SCHEDULES, null));
            }
        }

        try {
            ScheduleResponse scheduleResponse =
                            readMainOrBackScheduleFtConvertToNewFormat(fileCacheFolder,
                                            "system/service_schedule.json",
                                            privateSession, objectMapper);

            if (scheduleResponse != null) {
                // Service schedules also pass the response's start and end dates to the cache.
                SchedulesFtWrongFlag schedulesFtWrongFlagWeek = runtimeCache.putWeekServiceSchedule(scheduleResponse.list,
                                scheduleResponse.date_start, scheduleResponse.date_end);
                hasWrongSchedules = schedulesFtWrongFlagWeek.isWrongSchedules();
            }
            else {
                hasWrongSchedules = true;
            }
        }
        catch (Throwable ex) {
            hasWrongSchedules = true;
            getAppLogger().logError(TAG,
                            "error loading runtime cache.KEY_SCHEDULE", ex);
        }

        try {
            ScheduleResponse scheduleResponse =
                            readMainOrBackScheduleFtConvertToNewFormat(fileCacheFolder,
                                            "system/service_back_schedule.json",
                                            privateSession, objectMapper);

            if (scheduleResponse != null) {
                SchedulesFtWrongFlag schedulesFtWrongFlagWeek =
                                runtimeCache.putWeekServiceBackgroundSchedule(scheduleResponse.list,
                                                scheduleResponse.date_start, scheduleResponse.date_end);
                hasWrongSchedules = schedulesFtWrongFlagWeek.isWrongSchedules();
            }
            else {
                hasWrongSchedules = true;
            }
        }
        catch (Throwable ex) {
            hasWrongSchedules = true;
            getAppLogger().logError(TAG,
                            "error loading runtime cache.KEY_SCHEDULE", ex);
        }

        publishProgressIncrement(10);

        try {
            // Playlists load after the schedules; a failure here is logged and adverts still load.
            runtimeCache.reLoadAllPlaylistsToCache();
        }
        catch (Exception ex) {
            getAppLogger().logError(TAG,"error loading " +
                            "runtime cache.USER_PLAYLISTS", ex);
        }
        publishProgressIncrement(10);

        runtimeCache.reLoadAdvertsTracksToCacheAsSafe();

        try {
            // Queued announces are cleared after adverts reload; the log message here names the
            // advert schedule key.
            getQueuesContainer().clearAllAnnounces();
        } catch (Exception ex) {
            getAppLogger().logError(TAG,"error loading " +
                            "runtime cache.KEY_AD_SCHEDULE", ex);
        }

        publishProgressIncrement(10);
        return true;
    }

    @Override
    public void onProgress(String processName, int percentDone) {
        this.currentProcessName = processName;
        this.percentDone = percentDone;
        ProgressEventParam progressEventParam =
                        new ProgressEventParam(
                                        ProgressEventType.ANY_PROGRESS_IN_PERCENTS,
                                        this.currentProcessName, percentDone, 0L);
        Provider.getAppWrapper().getAlerts().setProgressAlert(progressEventParam);
    }

    private void publishProgressIncrement(int increment) {
        // Keeps the current name and adds to the stored percent, e.g. 20 + 10 posts 30.
        onProgress(currentProcessName, percentDone + increment);
    }

    protected CacheUtils getCacheUtils() {
        return CacheUtils.getInstance();
    }

    protected FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }

    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    /**
     * Returns null rather than throwing when the file does not exist or its text cannot be parsed
     * into ScheduleResponse, logging the path in the second case. Callers treat null as a wrong
     * schedule.
     */
    protected ScheduleResponse readMainOrBackScheduleFtConvertToNewFormat(File fileCacheFolder,
                    String fileName, PrivateSession privateSession, ObjectMapper objectMapper) throws Throwable {
        ScheduleResponse result = null;
        File fullFile = getFilesUtilsAll().createFullFileName(fileCacheFolder, fileName);

        boolean exists = fullFile.exists();
        if (exists) {
            String jsonObjectAsStr = null;
            try {
                jsonObjectAsStr = getFilesUtilsAll().getFileAsString(getAppLogger(), fullFile);
                result = objectMapper.readValue(jsonObjectAsStr, ScheduleResponse.class);
            }
            catch (Throwable ex) {
                String message = "We can't read file with schedule: " + fullFile;
                getAppLogger().logError(TAG,
                                message, ex);
            }
        }
        return result;
    }

    protected QueuesContainer getQueuesContainer() {
        // Reaches the queues container through the app wrapper on every call instead of holding a
        // reference.
        return Provider.getAppWrapper().getQueuesWrapper().getQueuesContainer();
    }
}
