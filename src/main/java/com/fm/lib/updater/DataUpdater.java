/*
 * Runs one update pass against the server. After checking the runtime cache and the network
 * window, it applies server settings, handles the app version, loads nine days of announces and
 * the needed schedules, reshuffles due playlists, re-saves order and user tracks whose quality
 * must change and requests a download-queue rebuild. A ProcessParams object is passed through and
 * returned by each step, gathering need flags and per-schedule results. A Model of
 * RequestTCQftResult reports per-content-type success back to execRequestToCheckUpdate, which then
 * deletes handled quality requests. Writes lock on the DbApiWrite instance, and the cache-clearing
 * thread is paused for the pass.
 */
package com.fm.lib.updater;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.cache.provider.ClearCacheProvider;
import com.fm.cache.start.CacheManager;
import com.fm.core.AnyPlaylist;
import com.fm.core.Audio;
import com.fm.core.AutoUpdateGroup;
import com.fm.core.AutoUpdateInfoByServOrSS;
import com.fm.core.AutoUpdateSettings;
import com.fm.core.BaseResponse;
import com.fm.core.BuildConfigHelper;
import com.fm.core.CheckUpdateTaskEventEnumWithCommand;
import com.fm.core.MyTranslRepainterEvent;
import com.fm.core.OrderTrackCache;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.ProgressEventParam;
import com.fm.core.QualityFtMappedVal;
import com.fm.core.QualityOptions;
import com.fm.core.RequestTCQftResult;
import com.fm.core.RequestsToChangeContentQuality;
import com.fm.core.ScheduledAd;
import com.fm.core.ScheduledAdByServer;
import com.fm.core.ServerCommand;
import com.fm.core.TrackList;
import com.fm.core.TrackListFtPlaylistTracks;
import com.fm.core.UpdateResponse;
import com.fm.core.WorkFlags;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.ApplicationAlertsType;
import com.fm.core.enums.CheckUpdateTaskEventEnum;
import com.fm.core.enums.ClearCacheEventInitiator;
import com.fm.core.enums.ContentQualityEnum;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.MyTranslRepainterEventSource;
import com.fm.core.enums.MyTranslRepainterEventType;
import com.fm.core.enums.PlaybackLimitSource;
import com.fm.core.enums.ProgressEventType;
import com.fm.core.enums.QualityContentType;
import com.fm.core.enums.ScheduleTypeEnum;
import com.fm.core.enums.ServerCmdActionEnum;
import com.fm.core.enums.SqlTable;
import com.fm.core.enums.StringKeyFm;
import com.fm.core.enums.TrackLoadedStateEnum;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.Locale.Localization;
import com.fm.lib.api.FmApiClient;
import com.fm.lib.api.model.AdAnnounceResponse;
import com.fm.lib.api.model.CommandResponse;
import com.fm.lib.api.model.Filial;
import com.fm.lib.api.model.Session;
import com.fm.lib.api.model.SettingsResponse;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.command_executors.UpdateScheduleCommandExecutor;
import com.fm.lib.communication.eventbus.Event;
import com.fm.lib.config.Config;
import com.fm.lib.core.ProcessParams;
import com.fm.lib.core.QueuesContainer;
import com.fm.lib.core.QueuesContainerBackVideo;
import com.fm.lib.core.UpdScheduleCmdData;
import com.fm.lib.service.tasks.AudioOrderTrackIdFillerTask;
import com.fm.lib.service.tasks.CheckUpdateTask;
import com.fm.lib.service.tasks.DownloadQueueTask;
import com.fm.lib.service.tasks.MyTranslRepainterTask;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;

import io.reactivex.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class DataUpdater {

    /**
     * Logger tag for every log call in this class.
     */
    private static final String TAG = DataUpdater.class.getName();

    /**
     * Server setting name mapped to Config.params.outdated_content_break; the value "1" sets true
     * and any other non-empty value sets false.
     */
    private static final String OUTDATED_CONTENT_BREAK_PARAMETER_NAME = "can_outdated_content_break";
    /**
     * Server setting given in hours; it is stored as playback_limit_ms after conversion, or
     * cleared together with playback_limit_source when the server lists it as deleted.
     */
    private static final String PLAYBACK_LIMIT_HOURS_PARAMETER_NAME = "playback_limit_hours";

    /**
     * Days fetched for announces, starting today at offset 0; with integer division the per-day
     * progress step becomes 50 / 9 = 5 percent.
     */
    private static final int ANNOUNCE_DAYS_TO_PROCESS = 9;

    /**
     * Largest slice passed to one saveScheduleAd call: 12,000 filtered ads go in as 5,000, 5,000
     * and 2,000, with a 300 ms pause between slices.
     */
    private static final int ANNOUNCE_AMOUNT_PER_SQL_INSERT_MAX = 5_000;

    /**
     * Pause after each failed announce request, including the third, so a day that fails all three
     * attempts costs about 30 seconds of sleep before the loop gives up.
     */
    private static final long SLEEP_BETWEEN_ANOOUNCES_NO_SUCCESS_REQUEST_MS = 10*1000; // 10 seconds

    /**
     * Instances are made only by the static entry points below, one per pass; the class holds no
     * instance fields, so nothing carries over between passes.
     */
    private DataUpdater() {

    }

    /**
     * Runs the whole pass on a non-visual thread with a non-null breaker, model and model list.
     * The breaker calls are points where the pass may be stopped. Any throwable from the try block
     * is reported by doFinishError and rethrown.
     */
    private void requestUpdates(ThreadSleepBreaker threadSleepBreaker, boolean checkNetworkAllowed, boolean strongUpdateSchedules,
                               ServerCommand serverCommand, Model<List<RequestTCQftResult>> requestTCQftResultsModel) throws Throwable {

        ThreadType.checkNoVisualThread();
        Objects.requireNonNull(threadSleepBreaker);
        Objects.requireNonNull(requestTCQftResultsModel);
        Objects.requireNonNull(requestTCQftResultsModel.getObject());

        String funcCaller = "requestUpdates";

        // An unloaded runtime cache ends the pass with an error event and alert but no exception;
        // this happens before the clear thread is stopped, so nothing needs restarting.
        if (!getRuntimeCache().cacheLoaded()) {
            doFinishError(null, new Exception(Localization.getString(StringKeyFm.runtime_cache_init_error)));
            return;
        }

        // With an empty schedule the allowed-network-time window is ignored, so the pass may run
        // at any hour.
        if (Session.getInstance().emptySchedule)
            checkNetworkAllowed = false;

        // Offline, or outside the allowed window: doFinishDone with a null ProcessParams leaves
        // the session times untouched but still clears alerts and sends checkupdate.done, so
        // listeners see a normal finish.
        if (!AppManager.getInstance().isOnline() || (checkNetworkAllowed && !Config.getInstance().checkNetworkAllowedTime(System.currentTimeMillis()))) {
            doFinishDone(null, null, null);
            return;
        }

        // First stop point, checked before the clear thread is stopped and before anything is
        // fetched.
        threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();

        threadSleepBreaker.sleepForStandardInterval();

        // останавливаем clear thread на время обновления
        // собираем playlists main and backgr schedules и tracks анонсов для сравнения после обновления
        getCacheManager().clearCacheTaskStopThread();
        // These snapshots are compared with the state after the pass in doFinishDone; a difference
        // sets the clear-cache change flags in config settings.
        List<AnyPlaylist> mainBackSchedPlaylistsOld = getClearCacheProvider().collectMainBackSchedulesPlaylist(funcCaller);

        List<AbstractPlaylistTypeStrEnum> fileTypes = Arrays.asList(AbstractPlaylistTypeStrEnum.AD_PLAYLIST_TYPE_AND_ID);
        // Old announce tracks, taken from playlists of the ad type, feed
        // updateClearCacheAnnounceScheduleWasChanged.
        List<PlaylistBaseTrack> announcesTracksOld = getClearCacheProvider().getTracksForPlaylistsByType(fileTypes);

        try {
            FmApiClient apiClient = Provider.getAppWrapper().getApiClient();

            // Settings errors are logged and swallowed inside applySettingsByServerAsSafe, so a
            // failing settings request does not stop the schedule update.
            applySettingsByServerAsSafe(apiClient);

            // The request is keyed by lastUpdateServerTime, which doFinishDone advances only when
            // some step set somethingNewLoaded; a pass that loads nothing asks from the same time
            // again.
            UpdateResponse updateResponse = apiClient.loadUpdate(Session.getInstance().lastUpdateServerTime);
            // The need flags in ProcessParams decide which of the announce and schedule loads
            // below actually run.
            ProcessParams processParams = prepareProcessParams(updateResponse, strongUpdateSchedules, requestTCQftResultsModel);

            // update application version + player
            handleUpdateVersion(updateResponse.appVersion, serverCommand, threadSleepBreaker);

            threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
            threadSleepBreaker.sleepForStandardInterval();

            // загружаем анноунсы
            processParams = loadAnnounceSchedule(threadSleepBreaker, processParams, requestTCQftResultsModel);

            // Converted from the model after the announce step has updated it; the same list goes
            // to every schedule load and to reSaveQualityForUserAndOrderTracks.
            List<RequestsToChangeContentQuality> lastRequestsToChangeContentQuality = RequestTCQftResult.
                    convertToRequestsToChangeContentQualityList(requestTCQftResultsModel.getObject());

            // When no schedule is needed, one shared UpdScheduleCmdData with both flags false
            // fills the main, background and main-service slots, so the success check at the end
            // fails and the non-announce quality requests stay unmarked.
            if (!processParams.needMainSchedule && !processParams.needBackgroundSchedule &&
                    !processParams.needMainServiceSchedule && !processParams.needBackgroundServiceSchedule) {

                UpdScheduleCmdData updScheduleCmdData = new UpdScheduleCmdData();
                updScheduleCmdData.setSuccessReading(false);
                updScheduleCmdData.setSuccessSavedIntoDb(false);

                processParams.updScheduleCmdDataMain = updScheduleCmdData;
                processParams.updScheduleCmdDataBack = updScheduleCmdData;
                processParams.updScheduleCmdDataMainService = updScheduleCmdData;
            }
            else {
                // parse and save schedule
                processParams = loadMainSchedule(processParams, serverCommand, threadSleepBreaker, lastRequestsToChangeContentQuality);
                // parse and save schedule background
                processParams = loadBackgroundSchedule(processParams, serverCommand, threadSleepBreaker, lastRequestsToChangeContentQuality);

                // parse and save service schedule
                processParams = loadMainServiceSchedule(processParams, serverCommand, threadSleepBreaker, lastRequestsToChangeContentQuality);

                // parse and save background service schedule
                processParams = loadBackgroundServiceSchedule(processParams, serverCommand, threadSleepBreaker, lastRequestsToChangeContentQuality);
            }

            // Stop point and pause after the schedule loads, before the reshuffle walks every
            // playlist.
            threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
            threadSleepBreaker.sleepForStandardInterval();

            // shuffle and save updated playlists
            reShuffleTracksIfNeed(threadSleepBreaker);

            threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
            threadSleepBreaker.sleepForStandardInterval();

            // пытаемся пересохранить quality для Order and User Tracks
            boolean requestsWasHandledSuccessfullyForOrderftUserTracks = reSaveQualityForUserAndOrderTracks(threadSleepBreaker, lastRequestsToChangeContentQuality);

            // rebuild download queue
            processParams = updateDownloadQueue(processParams);

            // Stores session times and change flags and sends checkupdate.done before the repaint
            // is queued and before the non-announce results are set in the model.
            doFinishDone(processParams, mainBackSchedPlaylistsOld, announcesTracksOld);

            // repaint playlists
            MyTranslRepainterEvent event = new MyTranslRepainterEvent(
                    MyTranslRepainterEventType.REPAINT_PLAYLISTS,
                    MyTranslRepainterEventSource.DataUpdater_requestUpdates
            );
            // Queues a redraw of playlists now that the new data is in the database.
            MyTranslRepainterTask.getInstance().addEvent(event, false);

            // Non-announce quality requests count as handled only if the main, background and
            // main-service slots were each read and saved and every order and user track was
            // re-saved; any single failure leaves both results false, so execRequestToCheckUpdate
            // keeps those requests stored.
            if (processParams.updScheduleCmdDataMain.isSuccessReading() && processParams.updScheduleCmdDataMain.isSuccessSavedIntoDb()
                    && processParams.updScheduleCmdDataBack.isSuccessReading() && processParams.updScheduleCmdDataBack.isSuccessSavedIntoDb()
                    && processParams.updScheduleCmdDataMainService.isSuccessReading() && processParams.updScheduleCmdDataMainService.isSuccessSavedIntoDb()
                    && requestsWasHandledSuccessfullyForOrderftUserTracks
            ) {
                List<QualityContentType> requestOrderForHandling = Arrays.asList(
                        QualityContentType.AUDIO_NOT_ANNOUNCES,
                        QualityContentType.VIDEO_NOT_ANNOUNCES
                );

                // Sets the result to true only for the two listed content types; the announce
                // types were set earlier in loadAnnounceSchedule.
                requestTCQftResultsModel.setObject(RequestTCQftResult.setRequestResultForRequestByContentType(requestTCQftResultsModel.getObject(), requestOrderForHandling, true));
            }

        } catch (Throwable ex) {
            // Any failure in the pass is reported as an error event and alert, then rethrown so
            // the caller sees it; the finally block still restarts the clear thread.
            doFinishError(null, ex);
            throw ex;
        }
        finally {
            // снова запускаем clear thread
            getCacheManager().clearCacheTaskStartThread();
            // запускаем асинхронную очистку garbage files and records
            getCacheManager().cleaningGarbageAsync(ClearCacheEventInitiator.DataUpdater_requestUpdates);
        }
    }


    /**
     * Reshuffles each playlist whose last reshuffle is at least the configured period old, each
     * under the DbApiWrite lock. With a 3600 s period (3,600,000 ms), a playlist last reshuffled
     * 4,000,000 ms ago is reshuffled and one from 1,000,000 ms ago is skipped. The stop check and
     * pause follow a reshuffle only, so skipped playlists cost no sleep.
     */
    protected void reShuffleTracksIfNeed(ThreadSleepBreaker threadSleepBreaker) throws Throwable {

        ThreadType.checkNoVisualThread();

        // Multiplying by 1000L keeps the product in long arithmetic.
        long reShufflePeriodMs = Config.getInstance().getReShufflePeriodSec() * 1000L;

        // Playlists are read from the database rather than from RuntimeCache, after the schedule
        // loads have saved theirs.
        HashMap<String, AnyPlaylist> playlists = getDbApiRead().getAllPlaylists(new HashMap<>());

        // One timestamp serves both the age test and the stored reshuffle time, so all playlists
        // handled in this pass get the same time.
        long currTimeMs = System.currentTimeMillis();

        for (AnyPlaylist playlist: playlists.values() ) {

            long lastReshuffleTimeMs = playlist.getLastReShufflingTimeMs();

            long diffMs = currTimeMs - lastReshuffleTimeMs;

            if (diffMs >= reShufflePeriodMs) {

                long starTimetMs = System.currentTimeMillis();

                synchronized (getDbApiWrite()) {
                    getDbApiWrite().reshuffleTracksByPlaylist(playlist, currTimeMs);
                }

                long endTimeMs = System.currentTimeMillis();
                long diffTimeMs = endTimeMs - starTimetMs;

                threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();

                threadSleepBreaker.sleepForStandardInterval();
            }
        }
    }

    /**
     * Shows a percent progress alert with the given text; loadAnnounceSchedule calls it with
     * values from 10 up to 75 and clears the alert when it ends.
     */
    protected void publishDownloadProgress(String anyText, int percent) throws Throwable {
        ThreadType.checkNoVisualThread();
        ProgressEventParam progressEventParam = new ProgressEventParam(
                ProgressEventType.ANY_PROGRESS_IN_PERCENTS,
                anyText,
                percent,
                0
        );
        Provider.getAppWrapper().getAlerts().setProgressAlert(progressEventParam);
    };

    /**
     * Swallows and logs every throwable, so settings problems do not reach requestUpdates; it
     * passes its own name as the caller string that applySettingsByServer checks.
     */
    protected void applySettingsByServerAsSafe(FmApiClient apiClient) {
        try {
            String caller = "applySettingsByServerAsSafe";
            applySettingsByServer(apiClient, caller);
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Fetches settings and applies the active and then the deleted ones when the response holds
     * data.item; whether or not settings were present, it then reloads config settings and pushes
     * the screen orientation.
     */
    protected void applySettingsByServer(FmApiClient apiClient, String caller) throws Throwable {

        ThreadType.checkNoVisualThread();
        
        String etalonCaller = "applySettingsByServerAsSafe";
        // The caller string must equal the expected name; applySettingsByServerAsSafe is the only
        // shown caller and passes exactly that string.
        AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(etalonCaller, caller);

        SettingsResponse settingsResponse = null;
        settingsResponse = apiClient.getSettingsList();

        if (settingsResponse != null && settingsResponse.data != null && settingsResponse.data.item != null) {
            applyActiveSettingsIfPossible(settingsResponse);
            applyDeletedSettingsIfPossible(apiClient, settingsResponse);
        }

        // Runs after both apply steps, so the reload reads the values they just wrote.
        getRuntimeCache().reLoadConfigSettingsInBackThreadAsSafe();

        setNewScreenScreenOrientationUnderAndroid();
    }

    /**
     * Delegates to the platform wrapper, which applies a possibly changed screen orientation from
     * the background thread.
     */
    protected void setNewScreenScreenOrientationUnderAndroid() throws Throwable {
        ThreadType.checkNoVisualThread();
        Provider.getPlatformWrapper().updateNewScreenOrientationUnderAndrInBackThread();
    }

    /**
     * Shared runtime cache; requestUpdates does not run the pass until it reports cacheLoaded.
     */
    protected static RuntimeCache getRuntimeCache() {
        return RuntimeCache.getInstance();
    }


    /**
     * Walks the active settings in server order. Two names get special handling only when their
     * value is non-empty; with an empty value they fall through to the last branch, which stores
     * the raw name and value. A non-numeric playback limit makes parseInt throw, which ends the
     * loop and skips the deleted settings too, since the exception goes up to the safe wrapper.
     */
    protected void applyActiveSettingsIfPossible(SettingsResponse settingsResponse) throws Throwable {

        ThreadType.checkNoVisualThread();

        if (!CollectionUtilsFm.isEmpty(settingsResponse.data.item.active)) {

            for (Filial filial : settingsResponse.data.item.active) {

                if(filial.getNAME().equalsIgnoreCase(OUTDATED_CONTENT_BREAK_PARAMETER_NAME) && !StringUtils.isEmpty(filial.getVALUE())) {

                    // "1" gives true and every other value false; Config is saved per matching
                    // entry, not once after the loop.
                    Config.getInstance().params.outdated_content_break = filial.getVALUE().equals("1") ? true : false;
                    Config.getInstance().save();
                } else if(filial.getNAME().equalsIgnoreCase(PLAYBACK_LIMIT_HOURS_PARAMETER_NAME) && !StringUtils.isEmpty(filial.getVALUE())){

                    // While the stored source id is lower than PARAMETER_FROM_BACKEND's id, the
                    // backend value is skipped and the stored limit is kept.
                    Integer playbackLimitSource = getDbApiRead().getConfigSettingAsSafe().getPlaybackLimitSource();
                    if (playbackLimitSource < PlaybackLimitSource.PARAMETER_FROM_BACKEND.getId()) {
                        continue;
                    }

                    /* Преобразуем значение в часах от сервера в миллисекунды: */
                    String playbackLimit = filial.getVALUE();
                    // Hours to milliseconds, in long arithmetic from 60L on: "2" gives 7,200,000,
                    // and "1000" gives 3,600,000,000, which would not fit in an int.
                    long playbackLimitMs = Integer.parseInt(playbackLimit) * 60L * 60L * 1000L;

                    // The limit and its source are written as two separate updates; the source
                    // becomes the backend id, so later runs pass the check above.
                    getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper("playback_limit_ms", String.valueOf(playbackLimitMs), false);
                    getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper("playback_limit_source", String.valueOf(PlaybackLimitSource.PARAMETER_FROM_BACKEND.getId()), false);

                } else if(filial.getNAME().equalsIgnoreCase("player_auto_update_period")){

                    // This name has no empty-value check; the raw value is turned into an
                    // AutoUpdateGroup and stored under AUTO_UPDATE_GROUP_BY_SERV.
                    AutoUpdateInfoByServOrSS autoUpdateInfoByServ = AutoUpdateInfoByServOrSS.createByValueOnly(filial.VALUE);

                    AutoUpdateGroup autoUpdateGroup = AutoUpdateInfoByServOrSS.convertToAutoUpdateGroup(autoUpdateInfoByServ);

                    getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper("AUTO_UPDATE_GROUP_BY_SERV", autoUpdateGroup, false);
                } else {
                    // Any other name is stored as-is under its own name.
                    getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper(filial.getNAME(), filial.getVALUE(), false);
                }
            }
        }
    }

    /**
     * For each deleted setting, clears or resets the local value and, when that succeeded, calls
     * getSettingsClean and logs the server's answer, so n successful deletions cause n
     * getSettingsClean requests.
     */
    protected void applyDeletedSettingsIfPossible(FmApiClient apiClient, SettingsResponse settingsResponse) throws Throwable {

        ThreadType.checkNoVisualThread();

        if (!CollectionUtilsFm.isEmpty(settingsResponse.data.item.deleted)) {
            boolean successUpdating;
            for (Filial filial : settingsResponse.data.item.deleted) {
                          
                // Reset per entry so a previous success cannot trigger a clean request for this
                // one.
                successUpdating = false;
                
                if(filial.getNAME().equalsIgnoreCase(PLAYBACK_LIMIT_HOURS_PARAMETER_NAME)) {
                    // Only the playback_limit_ms result decides success; the result of the source
                    // update is not checked.
                    successUpdating = getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper("playback_limit_ms", null, true);
                    getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper("playback_limit_source", null, true);
                } else if(filial.getNAME().equalsIgnoreCase("player_auto_update_period")) {
                    // Server auto-update is reset to defaults with auto-update off instead of
                    // being removed.
                    AutoUpdateGroup autoUpdateGroup = AutoUpdateGroup.createDefault();
                    autoUpdateGroup.setEnableAutoUpdate(false);
                    successUpdating = getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper("AUTO_UPDATE_GROUP_BY_SERV", autoUpdateGroup, false);

                    AutoUpdateSettings autoUpdateSettings = RuntimeCache.getInstance().getConfigSetting().getAutoUpdateSettings();
                    // Success is also forced when the reloaded settings show server auto-update
                    // disabled, even if the update call returned false.
                    boolean enableAutoUpdateByServ = autoUpdateSettings.getAutoUpdateGroupByServ().isEnableAutoUpdate();
                    if (!enableAutoUpdateByServ)
                        successUpdating = true;
                } else {
                    successUpdating = getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper(filial.getNAME(), null, true);
                }

                if(successUpdating) {
                    BaseResponse baseResponse = apiClient.getSettingsClean();
                    // success == 1 is logged as info and anything else as an error with the
                    // server's code and message; neither case changes the local value again.
                    if (baseResponse.success == 1) {

                        String message;

                        message = "applyDeletedSettingsIfPossible: successful update " +
                                filial.getNAME() + " parameter in database (" +
                                filial.getVALUE() + " value)";

                        getAppLogger().infoForSpamLog(TAG, message, null);
                    } else {

                        String message;

                        message = "applyDeletedSettingsIfPossible: errorCode = " + baseResponse.errcode + ", errMessage = " +
                                baseResponse.errmess;

                        getAppLogger().logError(TAG, message, null);
                    }
                }
            }
        }
    }

    /**
     * Only builds ProcessParams from the response, the strong-update flag and the model; the need
     * flags come from its constructor.
     */
    private ProcessParams prepareProcessParams(UpdateResponse updateResponse, boolean strongUpdateSchedules,
                                               Model<List<RequestTCQftResult>> requestTCQftResultsModel) throws Throwable {

        ProcessParams processParams = new ProcessParams(updateResponse, strongUpdateSchedules, requestTCQftResultsModel);
        return processParams;

    }

    // должно выполняться не в UI Thread
    private void handleUpdateVersion(UpdateResponse.AppVersionObject appVersion,
                                     ServerCommand serverCommand,
                                     ThreadSleepBreaker threadSleepBreaker
                                    ) throws Throwable {

        ThreadType.checkNoVisualThread();

        // The app-update provider performs the version steps and also receives the server command
        // and the breaker.
        getAppUpdateProvider().handleStepsToUpdate(appVersion, serverCommand, threadSleepBreaker);
    }

    /**
     * Overridable accessor for the app-update singleton.
     */
    protected AppUpdateProvider getAppUpdateProvider() {
        return AppUpdateProvider.getInstance();
    }

    //      parsing commands to ProcessParams
    private ProcessParams loadMainSchedule(ProcessParams processParams,
                                           ServerCommand serverCommand,
                                           ThreadSleepBreaker threadSleepBreaker,
                                           List<RequestsToChangeContentQuality> lastRequestsToChangeContentQuality
                                          ) throws Throwable {

        ThreadType.checkNoVisualThread();

        // Fetch-and-parse, then save, each preceded by a stop check and a pause; when
        // needMainSchedule is false, processParams comes back unchanged.
        if (processParams.needMainSchedule) {
            threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
            threadSleepBreaker.sleepForStandardInterval();

            processParams = doLoadScheduleFromServerFtParse(processParams, ScheduleTypeEnum.MAIN_SCHEDULE, serverCommand, threadSleepBreaker,
                                                       lastRequestsToChangeContentQuality);

            threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
            threadSleepBreaker.sleepForStandardInterval();

            processParams = saveParsedScheduleToDb(processParams, ScheduleTypeEnum.MAIN_SCHEDULE, threadSleepBreaker);
        }

        return processParams;
    }

    private ProcessParams loadBackgroundSchedule(ProcessParams processParams,
                                                 ServerCommand serverCommand,
                                                 ThreadSleepBreaker threadSleepBreaker,
                                                 List<RequestsToChangeContentQuality> lastRequestsToChangeContentQuality
                                                ) throws Throwable {

        ThreadType.checkNoVisualThread();

        // With video disabled the background schedule is neither fetched nor saved, and its slot
        // keeps whatever ProcessParams already held.
        if(!RuntimeCache.getInstance().isVideoEnabled())
            return processParams;

        if (processParams.needBackgroundSchedule) {

            threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
            threadSleepBreaker.sleepForStandardInterval();

            processParams = doLoadScheduleFromServerFtParse(processParams, ScheduleTypeEnum.BACKGROUND_SCHEDULE,
                                                            serverCommand, threadSleepBreaker, lastRequestsToChangeContentQuality);

            threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
            threadSleepBreaker.sleepForStandardInterval();

            processParams = saveParsedScheduleToDb(processParams, ScheduleTypeEnum.BACKGROUND_SCHEDULE, threadSleepBreaker);
        }

        return processParams;
    }

    private ProcessParams loadMainServiceSchedule(ProcessParams processParams,
                                           ServerCommand serverCommand,
                                           ThreadSleepBreaker threadSleepBreaker,
                                           List<RequestsToChangeContentQuality> lastRequestsToChangeContentQuality
                                          ) throws Throwable {

        ThreadType.checkNoVisualThread();

        // Same fetch-then-save order as the main schedule, using SERVICE_SCHEDULE.
        if (processParams.needMainServiceSchedule) {

            threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
            threadSleepBreaker.sleepForStandardInterval();

            processParams = doLoadScheduleFromServerFtParse(processParams, ScheduleTypeEnum.SERVICE_SCHEDULE,
                                                            serverCommand, threadSleepBreaker, lastRequestsToChangeContentQuality);

            threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
            threadSleepBreaker.sleepForStandardInterval();

            processParams = saveParsedScheduleToDb(processParams, ScheduleTypeEnum.SERVICE_SCHEDULE, threadSleepBreaker);
        }

        return processParams;
    }

    private ProcessParams loadBackgroundServiceSchedule(ProcessParams processParams,
                                                 ServerCommand serverCommand,
                                                 ThreadSleepBreaker threadSleepBreaker,
                                                 List<RequestsToChangeContentQuality> lastRequestsToChangeContentQuality
                                                ) throws Throwable {

        ThreadType.checkNoVisualThread();

        // Same fetch-then-save order, using SERVICE_BACKGROUND_SCHEDULE.
        if (processParams.needBackgroundServiceSchedule) {

            threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
            threadSleepBreaker.sleepForStandardInterval();

            processParams = doLoadScheduleFromServerFtParse(processParams, ScheduleTypeEnum.SERVICE_BACKGROUND_SCHEDULE,
                                                            serverCommand, threadSleepBreaker, lastRequestsToChangeContentQuality);

            threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
            threadSleepBreaker.sleepForStandardInterval();

            processParams = saveParsedScheduleToDb(processParams, ScheduleTypeEnum.SERVICE_BACKGROUND_SCHEDULE, threadSleepBreaker);
        }

        return processParams;
    }

    /**
     * Returns false only for MAIN_SCHEDULE and SERVICE_SCHEDULE; every other type, including both
     * background kinds, counts as background.
     */
    protected boolean getBackgroundScheduleByContentType(ScheduleTypeEnum type) {
        boolean backgroundSchedule = true;
        if(ScheduleTypeEnum.MAIN_SCHEDULE.equals(type) || ScheduleTypeEnum.SERVICE_SCHEDULE.equals(type))
            backgroundSchedule = false;
        return backgroundSchedule;
    }

    /**
     * Fetches the latest schedule command for the type and has UpdateScheduleCommandExecutor turn
     * its values into prepared playlists, stored in the slot for that type. Every throwable is
     * logged and swallowed here, so even the exception raised for an invalid main or service
     * response ends in this method, and processParams comes back with that slot unchanged.
     */
    private ProcessParams doLoadScheduleFromServerFtParse(ProcessParams processParams,
                                                          ScheduleTypeEnum type,
                                                          ServerCommand serverCommand,
                                                          ThreadSleepBreaker threadSleepBreaker,
                                                          List<RequestsToChangeContentQuality> lastRequestsToChangeContentQuality) {

        try {
            // A passed server command is kept only when its action is UPDATE_AUDIO_SCHEDULE; with
            // any other action it is dropped and the fetched command's id is used.
            if (serverCommand != null && !ServerCmdActionEnum.UPDATE_AUDIO_SCHEDULE.getName().equals(serverCommand.action)) {
                serverCommand = null;
            }

            boolean backgroundSchedule = getBackgroundScheduleByContentType(type);
            CommandResponse response = Provider.getAppWrapper().getApiClient().getLastWeekScheduleCommand(type);

            // A usable response has success 1, non-null data and item, and a positive item id.
            if (response.success == 1 && response.data != null && response.data.item != null && response.data.item.id > 0) {
                ServerCommand command = response.data.item;
                UpdateScheduleCommandExecutor executor;
                // The caller's command lends only its id; the values always come from the freshly
                // fetched command.
                if (serverCommand != null)
                    executor = new UpdateScheduleCommandExecutor("update_audio_schedule",
                                                                 serverCommand.id, command.values);
                else
                    executor = new UpdateScheduleCommandExecutor("update_audio_schedule",
                                                                 command.id, command.values);

                UpdScheduleCmdData updScheduleCmdData = executor.prepareNewPlaylistsFtScheduleAsSafe(lastRequestsToChangeContentQuality, type);
                processParams.setUpdScheduleCmdDataByContentType(updScheduleCmdData, type);
            } else {
                // Background types without a usable command are skipped silently; main and service
                // types throw, and the catch below logs it.
                if(ScheduleTypeEnum.MAIN_SCHEDULE.equals(type) || ScheduleTypeEnum.SERVICE_SCHEDULE.equals(type))
                    throw new RuntimeException("Invalid update last schedule command");
            }
        } catch (Throwable e) {
            String message = String.format("doLoadScheduleFromServerFtParse(%s):  failed to process: ", type);
            getAppLogger().logError(TAG, message, e);
        }

        return processParams;
    }

    /**
     * Applies the prepared data for the type and stores the returned result back in the slot;
     * errors are logged and swallowed.
     */
    private ProcessParams saveParsedScheduleToDb(ProcessParams processParams, ScheduleTypeEnum type,
                                                 ThreadSleepBreaker threadSleepBreaker) {

        try {
            boolean backgroundSchedule = getBackgroundScheduleByContentType(type);
            UpdateScheduleCommandExecutor executor = new UpdateScheduleCommandExecutor();
            UpdScheduleCmdData updScheduleCmdData = processParams.getUpdScheduleCmdDataByContentType(type);

            updScheduleCmdData = executor.applyPreparedDataAsSafe(updScheduleCmdData, type, threadSleepBreaker);
            processParams.setUpdScheduleCmdDataByContentType(updScheduleCmdData, type);

            // A successful save marks somethingNewLoaded, which lets doFinishDone advance
            // lastUpdateServerTime; for background types, an empty back-video week schedule then
            // raises a warning alert.
            if (updScheduleCmdData != null && updScheduleCmdData.isSuccessSavedIntoDb()) {
                processParams.somethingNewLoaded = true;
                if (backgroundSchedule && getRuntimeCache().isWeekScheduleBackVideoEmpty()) {
                    Provider.getAppWrapper().getAlerts().setAlert(ApplicationAlertsEnum.EMPTY_VIDEO_SCHEDULE_ALERT,
                                                                  Localization.getString(StringKeyFm.error_empty_video_playlist),
                                                                  ApplicationAlertsType.TYPE_WARNING);
                }
            }

        } catch (Throwable e) {
            String message = String.format("saveParsedScheduleToDb(%s): failed to process: ", type);
            getAppLogger().logError(TAG, message, e);
        }

        return processParams;
    }

    // using from requestUpdates
    private ProcessParams loadAnnounceSchedule(ThreadSleepBreaker threadSleepBreaker, ProcessParams processParams
            , Model<List<RequestTCQftResult>> requestTCQftResultsModel) throws Throwable {

        ThreadType.checkNoVisualThread();
        Objects.requireNonNull(requestTCQftResultsModel);

        // When announces are not needed, announceSuccess is set false and nothing else happens.
        if (!processParams.needAnnounceSchedule) {
            processParams.announceSuccess = false;
        } else {

            int progress = 10;
            publishDownloadProgress(Localization.getString(StringKeyFm.check_updates_ad), progress);

            // Both flags start true and turn false only on a failed write; successResponses does
            // the same for requests.
            boolean successSavedIntoPlaylistTable = true;
            boolean successSavedIntoScheduleAdTable = true;

            try {
                int totalDaysToProcess = ANNOUNCE_DAYS_TO_PROCESS;

                long totalDurationAudioSec = 0;
                int announceTracksTotalCount = 0;
                long announceTracksTotalSize = 0;

                TrackList trackListCorrected = new TrackList();

                TrackList announceTracksTotal = new TrackList();

                // Integer division: 50 / 9 is 5, so nine days add 45 percent, not 50.
                int progressStep = 50 / totalDaysToProcess;

                boolean successResponses = true;
                for (int dayOffset = 0; dayOffset < totalDaysToProcess; dayOffset++) {

                    String targetDate = "";

                    // Today plus dayOffset; Calendar rolls over month and year ends on its own.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    calendar.add(Calendar.DATE, dayOffset);

                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH) + 1;
                    int day = calendar.get(Calendar.DATE);

                    // Locale.US keeps the digits ASCII whatever the device locale is.
                    targetDate = String.format(Locale.US, "%04d-%02d-%02d", year, month, day);                      // yyyy-MM-dd

                    AdAnnounceResponse response = new AdAnnounceResponse();

                    //get anounces json
                    for (int i = 0; i < 3; i++) {                                                                    //если не получилось загрузить данные, то попробовать еще 2 раза
                        // Only success == 1 stops the retries; a failed attempt is followed by the
                        // 10-second pause, even after the last one.
                        response = Provider.getAppWrapper().getApiClient().getAnnounceSchedule(targetDate);
                        if (response.success == 1) {
                            break;
                        }
                        threadSleepBreaker.sleepUsingPortions(SLEEP_BETWEEN_ANOOUNCES_NO_SUCCESS_REQUEST_MS);
                    }

                    // A day counts only if the last attempt returned success 1; otherwise
                    // successResponses turns false and the loop breaks.
                    if (response != null && response.success == 1) {
                        progress += progressStep * 0.4;
                        publishDownloadProgress(Localization.getString(StringKeyFm.check_updates_ad), progress);

                        // prepare ScheduleAds
                        HashMap<String, String> trackNames = new HashMap<>();
                        HashSet<String> silenceTracks = new HashSet<>();

                        List<ScheduledAd> scheduledAdListToSave = new ArrayList<>();
                        // Each server item gets its content id filled in first, because the maps
                        // and the ScheduledAd built from the item come after it.
                        for (ScheduledAdByServer item : response.data.list) {
                            String contentId = item.determineContentId();
                            item.contentId = contentId;
                            // Silence items whose content type is not "audio" are remembered, so
                            // makeAnnounceTracks can mark matching video tracks as
                            // VIDEO_BACKGROUND.
                            if (item.isSilence && !Objects.equals(item.contentType, "audio")) {
                                silenceTracks.add(contentId);
                            }
                            // The first name seen for a content id wins; later items with the same
                            // id keep their ScheduledAd but not their name.
                            if (!trackNames.containsKey(contentId)) {
                                trackNames.put(contentId, item.name);
                            }
                            ScheduledAd scheduledAd = new ScheduledAd(item, Provider.getAppLogger());
                            scheduledAdListToSave.add(scheduledAd);
                        }

                        // Set for every good day before any database write, so
                        // lastUpdateServerTime can advance even if the inserts below fail.
                        processParams.somethingNewLoaded = true;

                        // prepare announce tracks
                        progress += progressStep * 0.4;
                        publishDownloadProgress(Localization.getString(StringKeyFm.check_updates_ad), progress);

                        // Recomputed each day from the model, which this loop does not change, so
                        // every day sees the same requests.
                        List<RequestsToChangeContentQuality> lastRequestsToChangeContentQuality = RequestTCQftResult.
                                convertToRequestsToChangeContentQualityList(requestTCQftResultsModel.getObject());

                        TrackList announceTracks = makeAnnounceTracks(response, trackNames, silenceTracks, lastRequestsToChangeContentQuality);

                        // Adds this day's tracks to the running total while skipping tracks
                        // already present, so an ad played on several days appears once in the
                        // playlist.
                        TrackList.addTracksWODoubles(announceTracks, announceTracksTotal);

                        // Keeps only ads whose track survived makeAnnounceTracks, so ads for null
                        // tracks or disabled video are not saved.
                        List<ScheduledAd> scheduledAdListToSaveFiltered = filterScheduledAdListToSave(scheduledAdListToSave, announceTracks);

                        //save scheduleAd into DB in batches of ANNOUNCE_AMOUNT_PER_SQL_INSERT_MAX
                        int totalSize = scheduledAdListToSaveFiltered.size();
                        int processed = 0;

                        // The schedule_ad table is cleared only on day 0, whether or not that day
                        // has ads. Batches for later days are appended to it.
                        if (dayOffset == 0) {
                            // Reached only when day 0's request succeeded; if it failed, the loop
                            // broke earlier and the old rows stay.
                            synchronized (getDbApiWrite()) {
                                getDbApiWrite().clearAnyTable(SqlTable.TABLE_SCHEDULE_AD);
                            }
                        }

                        // Zero filtered ads skip the loop entirely; a failed batch marks the table
                        // write as failed, but later batches are still tried.
                        while (processed < totalSize) {
                            int endIndex = Math.min(processed + ANNOUNCE_AMOUNT_PER_SQL_INSERT_MAX, totalSize);
                            List<ScheduledAd> batch = scheduledAdListToSaveFiltered.subList(processed, endIndex);

                            synchronized (getDbApiWrite()) {
                                boolean saveScheduleAdResult = getDbApiWrite().saveScheduleAd(batch);
                                if (!saveScheduleAdResult) {
                                    successSavedIntoScheduleAdTable = false;
                                }
                            }

                            processed = endIndex;

                            if (processed < totalSize) {
                                // Pause between batches, not after the last one.
                                ThreadUtils.getInstance().safeSleep(300);
                            }
                        }

                        // сохраняем время последнего анноунса в Session
                        saveLastAdTimeIntoSession(scheduledAdListToSave);

                        progress += progressStep * 0.2;
                        publishDownloadProgress(Localization.getString(StringKeyFm.check_updates_ad), progress);
                    } else {
                        successResponses = false;
                        break;
                    }
                }

                // Copies the loaded state from stored tracks, so announces already downloaded keep
                // their loaded flag in the new playlist.
                trackListCorrected.addAll(correctLoadedForTracks(announceTracksTotal));

                // A new announce playlist object is created each run and filled only with this
                // run's tracks.
                AnyPlaylist announcePlayList = AnyPlaylist.createAnnouncePlaylist(Localization.instance);

                TrackListFtPlaylistTracks trackListFtPlaylistTracks = new TrackListFtPlaylistTracks();
                trackListFtPlaylistTracks.setTrackList(trackListCorrected);

                announcePlayList.setTracks(trackListFtPlaylistTracks);

                // редактируем AnyPlaylists
                totalDurationAudioSec = calcTotalDurationAudioSec(announceTracksTotal);
                // Count, duration and size are taken from announceTracksTotal, which holds the
                // same track objects as the saved list.
                announceTracksTotalCount = announceTracksTotal.size();
                // Only the total field of the size result is stored.
                announceTracksTotalSize = getDbApiRead().getTotalAndCachedTracksSizes(announceTracksTotal).total;

                announcePlayList.durationAudio = totalDurationAudioSec;
                announcePlayList.totalCount = announceTracksTotalCount;
                announcePlayList.totalSize = announceTracksTotalSize;

                // A failed playlist save marks the run as not fully successful, but the caches are
                // still reloaded.
                synchronized (getDbApiWrite()) {
                    if(!getDbApiWrite().savePlaylistAsSafe(announcePlayList))
                        successSavedIntoPlaylistTable = false;
                }

                progress += 10;
                publishDownloadProgress(Localization.getString(StringKeyFm.check_updates_ad), progress);

                // Caches are reloaded from the database after the save; then the audio and
                // back-video announce queues are emptied.
                RuntimeCache.getInstance().reLoadAnnounceTrackCache();
                RuntimeCache.getInstance().reLoadAllPlaylistsToCache();

                progress += 10;
                publishDownloadProgress(Localization.getString(StringKeyFm.check_updates_ad), progress);

                // clear announce queues
                getQueuesContainer().clearAllAnnounces();
                getQueuesContainerBackVideo().clearAllAnnounces();

                // Full success needs all nine responses and every database write; only then are
                // the announce quality results marked and the last announce update time written.
                if (successResponses && successSavedIntoPlaylistTable && successSavedIntoScheduleAdTable) {
                    processParams.announceSuccess = true;

                    List<QualityContentType> qualityContentTypesForRequest = Arrays.asList(
                            QualityContentType.AUDIO_ANNOUNCES,
                            QualityContentType.VIDEO_ANNOUNCES
                    );

                    List<RequestTCQftResult> requestTCQftResultsNew = RequestTCQftResult.setRequestResultForRequestByContentType(
                            requestTCQftResultsModel.getObject(), qualityContentTypesForRequest, true);

                    requestTCQftResultsModel.setObject(requestTCQftResultsNew);

                    saveLastAnnounceUpdateTimeIntoDatabase();

                    getAppLogger().info(TAG, "loadAnnounceSchedule: successful update for all 9 days");
                }
            }  catch (Throwable ex) {
                // Errors are logged and swallowed, so requestUpdates goes on with the schedules;
                // announceSuccess is then not set to true here.
                getAppLogger().logError(TAG, "", ex);
            }

            // убираем progress
            Provider.getAppWrapper().getAlerts().clearAlert(ApplicationAlertsEnum.LOADING_PROGRESS_ALERT);
        }

        return processParams;
    }

    /**
     * Stores the last successful announce update time in the first WorkFlags row, or in a new one
     * when there are none; the read and the save both happen under the DbApiWrite lock.
     */
    protected void saveLastAnnounceUpdateTimeIntoDatabase() throws Throwable {

        ThreadType.checkNoVisualThread();

        synchronized (getDbApiWrite()) {
            WorkFlags workFlagsOne = null;

            List<WorkFlags> workFlags = getDbApiRead().getAllWorkFlags();
            if (!CollectionUtilsFm.isEmpty(workFlags))
                workFlagsOne = workFlags.get(0);
            else
                workFlagsOne = new WorkFlags();

            workFlagsOne.setLastSuccessLastAnnounceUpdateTimeMs(System.currentTimeMillis());

            getDbApiWrite().saveWorkFlags(workFlagsOne);
        }
    }

    protected QueuesContainer getQueuesContainer() {
        return Provider.getAppWrapper().getQueuesWrapper().getQueuesContainer();
    }

    protected QueuesContainerBackVideo getQueuesContainerBackVideo() {
        return Provider.getAppWrapper().getQueuesWrapper().getQueuesContainerBackVideo();
    }

    /**
     * Reads go through this accessor and are not locked in this class.
     */
    protected static DbApiRead getDbApiRead() {
        return getDbApi().getDbApiRead();
    }

    /**
     * The returned writer also serves as the lock for every write in this class, which works only
     * while the same instance is returned each time.
     */
    protected static DbApiWrite getDbApiWrite() {
        return getDbApi().getDbApiWrite();
    }

    protected static DbApi getDbApi() {
        return Provider.getAppWrapper().getDbApi();
    }


    /**
     * Asks DownloadQueueTask for a rebuild when playlists changed or any announce or schedule load
     * was requested, whether or not that load succeeded.
     */
    private ProcessParams updateDownloadQueue(ProcessParams processParams) throws Throwable {
        ThreadType.checkNoVisualThread();
        if(processParams.playlistChanged || processParams.needAnnounceSchedule || processParams.needMainSchedule ||
            processParams.needBackgroundSchedule || processParams.needMainServiceSchedule ||
            processParams.needBackgroundServiceSchedule) {
            DownloadQueueTask.getInstance().addEventToReBuild();
        }
        return processParams;
    }

    /**
     * Ends a pass normally. With ProcessParams present, lastUpdateServerTime moves to the response
     * time only when something new was loaded, while lastUpdateClientTime is always set; the
     * session is saved after its lock is released. It then clears the progress and check-update
     * alerts, sends checkupdate.done and updates the clear-cache change flags from the snapshots.
     */
    private void doFinishDone(@Nullable ProcessParams processParams, List<AnyPlaylist> mainBackSchedPlaylistsOld,
                              List<PlaylistBaseTrack> announcesTracksOld
                             ) throws Throwable {
        ThreadType.checkNoVisualThread();
        String funcCaller = "doFinishDone";

        if(processParams != null) {

            Session session = Session.getInstance();
            synchronized (session) {
                if (processParams.somethingNewLoaded) {
                    session.lastUpdateServerTime = processParams.updateResponse.time;
                }
                session.lastUpdateClientTime = new Date().getTime();
            }

            session.saveSessionToPreferences();

        }

        // The checkupdate.done event sent here carries no error entry, unlike the one from
        // doFinishError.
        Provider.getAppWrapper().getAlerts().clearAlert(ApplicationAlertsEnum.LOADING_PROGRESS_ALERT);
        Provider.getAppWrapper().getBus().send(new Event("checkupdate.done"));
        Provider.getAppWrapper().getAlerts().clearAlert(ApplicationAlertsEnum.CHECK_UPDATE_ALERT);

        updateClearCacheMainBackScheduleWasChanged(mainBackSchedPlaylistsOld);
        updateClearCacheAnnounceScheduleWasChanged(announcesTracksOld);
    }

    /**
     * Compares announce tracks taken before the pass with those after it, treating null as empty,
     * and sets clear_cache_announces_schedule_was_changed to "1" when they differ; this method
     * never resets the flag to 0.
     */
    protected void updateClearCacheAnnounceScheduleWasChanged(List<PlaylistBaseTrack> announcesTracksOld) throws Throwable {
        ThreadType.checkNoVisualThread();

        String funcCaller = "updateClearCacheAnnounceScheduleWasChanged";

        TrackList trackList1 = new TrackList();
        announcesTracksOld=  getConvertUtils().convertNullToEmptyCollection(announcesTracksOld);
        trackList1.addAll(announcesTracksOld);

        List<AbstractPlaylistTypeStrEnum> fileTypes = Arrays.asList(AbstractPlaylistTypeStrEnum.AD_PLAYLIST_TYPE_AND_ID);
        List<PlaylistBaseTrack> announcesTracksNew = getClearCacheProvider().getTracksForPlaylistsByType(fileTypes);

        TrackList trackList2 = new TrackList();
        announcesTracksNew =  getConvertUtils().convertNullToEmptyCollection(announcesTracksNew);
        trackList2.addAll(announcesTracksNew);

        boolean equals = TrackList.isTrackListEquals(trackList1, trackList2);

        // меняем если equals == false
        if (!equals) {
            getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper(
                    "clear_cache_announces_schedule_was_changed", String.valueOf(1), false);
        }
    }

    /**
     * Same idea for the main and background schedule playlists, with the comparison left to
     * ClearCacheProvider.isMainBackSchedulesWasChanged; the flag is only ever set to "1" here.
     */
    protected void updateClearCacheMainBackScheduleWasChanged(List<AnyPlaylist> mainBackSchedPlaylistsOld) throws Throwable {

        ThreadType.checkNoVisualThread();

        String funcCaller = "updateClearCacheMainBackScheduleWasChanged";

        List<AnyPlaylist> mainBackSchedPlaylistsActual = getClearCacheProvider().collectMainBackSchedulesPlaylist(funcCaller);

        boolean mainBackSchedulesWasChanged = getClearCacheProvider().isMainBackSchedulesWasChanged(funcCaller,
                mainBackSchedPlaylistsOld, mainBackSchedPlaylistsActual);

        // меняем если mainBackSchedulesWasChanged == true
        if(mainBackSchedulesWasChanged) {

            getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper(
                    "clear_cache_main_back_schedule_was_changed", String.valueOf(1), false);
        }
    }

    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

    protected ClearCacheProvider getClearCacheProvider() {
        return ClearCacheProvider.getInstance();
    }

    /**
     * Logs the error without its stack, plus the response JSON when a response is given, then
     * sends checkupdate.done with an error text and shows that text as a warning alert. Every
     * shown caller passes a null response, so the JSON part is empty.
     */
    private void doFinishError(@Nullable BaseResponse response, Throwable t) throws Throwable {

        ThreadType.checkNoVisualThread();
        String responseJson = response != null ? response.getAsJson(getJacksonMapper(), getAppLogger()) : "";
        getAppLogger().logError(TAG, ConvertUtils.getInstance().getExceptionWithoutStack("checkUpdate error", t) + "\n" + responseJson, null);

        String err = Localization.getString(StringKeyFm.update_error_occurred) + "\n" + ConvertUtils.getInstance().getExceptionMessage(t);

        Event event = new Event("checkupdate.done");
        event.put("error", err);

        Provider.getAppWrapper().getBus().send(event);
        Provider.getAppWrapper().getAlerts().setAlert(ApplicationAlertsEnum.CHECK_UPDATE_ALERT, err, ApplicationAlertsType.TYPE_WARNING);
    }

    protected ObjectMapper getJacksonMapper() {
         return Provider.getAppWrapper().getJacksonMapper();
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    /**
     * Updates each track in place through correctTrackBeforeReSave and returns the same list; an
     * empty list comes back as is.
     */
    public static TrackList correctLoadedForTracks(TrackList tracks) throws Throwable{

        ThreadType.checkNoVisualThread();

        if (!CollectionUtilsFm.isEmpty(tracks)) {

            for (PlaylistBaseTrack track : tracks) {

                track = correctTrackBeforeReSave(track);
            }
        }

        return tracks;
    }

    /**
     * Same in-place correction for the list inside the wrapper; the wrapper itself must not be
     * null.
     */
    public static TrackListFtPlaylistTracks correctLoadedForTracksExt(TrackListFtPlaylistTracks trackListFtPlaylistTracks) throws Throwable{

        ThreadType.checkNoVisualThread();

        if (!CollectionUtilsFm.isEmpty(trackListFtPlaylistTracks.getTrackList())) {

            for (PlaylistBaseTrack track : trackListFtPlaylistTracks.getTrackList()) {

                track = correctTrackBeforeReSave(track);
            }
        }

        return trackListFtPlaylistTracks;
    }

    /**
     * Looks up the stored track by ident and, only when that one is marked loaded, copies loaded
     * and trackQualityDescrReal onto the given track; otherwise the track is left alone. A null
     * track returns null, and each call makes one database read.
     */
    public static PlaylistBaseTrack correctTrackBeforeReSave(PlaylistBaseTrack playlistBaseTrack) throws Throwable{

        ThreadType.checkNoVisualThread();

        if (playlistBaseTrack != null) {

            String trackIdent = playlistBaseTrack.getTrackIdent();

            PlaylistBaseTrack readedTrack = getDbApiRead().getTrackByIdent(trackIdent);

            if (readedTrack != null && readedTrack.loaded) {
                playlistBaseTrack.loaded = readedTrack.loaded;
                playlistBaseTrack.trackQualityDescrReal = readedTrack.trackQualityDescrReal;
            }
        }

        return playlistBaseTrack;
    }

    /**
     * Обновляет QualityOptions с учетом куда меняется (server-setting или ss-manual setting)
     * */
    public static void updateQualityBySSOrServerAsSafe(ContentQualityEnum contentQualityEnumNew, PlaybackLimitSource changingSrc) {

        try {

            ThreadType.checkNoVisualThread();

            boolean qualityWasChangedReally = false;

            // Read, change, write and cache reload all run under the DbApiWrite lock, so no other
            // writer in this class interleaves.
            synchronized (getDbApiWrite()) {

                QualityOptions qualityOptions = getDbApiRead().getQualityOptionsAsSafe();

                ContentQualityEnum actualQualityOld = qualityOptions.getAudio().getActualQuality();

                // Second-screen changes set the SS value and backend changes set the server value,
                // on all four content kinds; any other source changes nothing, but the options are
                // still written and reloaded.
                if (changingSrc == PlaybackLimitSource.SECOND_SCREEN) {

                    qualityOptions.getAudio().setCurrValueBySS(contentQualityEnumNew);
                    qualityOptions.getVideo().setCurrValueBySS(contentQualityEnumNew);
                    qualityOptions.getAudioAnnounces().setCurrValueBySS(contentQualityEnumNew);
                    qualityOptions.getVideoAnnounces().setCurrValueBySS(contentQualityEnumNew);

                } else if (changingSrc == PlaybackLimitSource.PARAMETER_FROM_BACKEND) {

                    qualityOptions.getAudio().setCurrValueByServ(contentQualityEnumNew);
                    qualityOptions.getVideo().setCurrValueByServ(contentQualityEnumNew);
                    qualityOptions.getAudioAnnounces().setCurrValueByServ(contentQualityEnumNew);
                    qualityOptions.getVideoAnnounces().setCurrValueByServ(contentQualityEnumNew);
                }

                getDbApiWrite().updateQualityOptions(qualityOptions);

                getRuntimeCache().reLoadQualityOptionsAsSafe();

                // Only audio's actual quality is compared; a change there creates requests for all
                // content, from the old quality to the new one.
                ContentQualityEnum actualQualityNew = qualityOptions.getAudio().getActualQuality();

                boolean equals = ObjectUtils.nullSafeEquals(actualQualityOld, actualQualityNew);

                if (!equals) {

                    qualityWasChangedReally = true;
                    //создаем List<RequestsToChangeContentQuality> по старому и новому качеству

                    List<RequestsToChangeContentQuality> requests = RequestsToChangeContentQuality.createRequestForAllContent(actualQualityOld, actualQualityNew);
                    getDbApiWrite().insertRequestsToChangeContentQuality(requests);
                }
            }

            // The event is queued after the lock is released, and only when the actual quality
            // really changed.
            if (qualityWasChangedReally) {
                //создаем и добавляем в CheckUpdateTask CheckUpdateTaskEvent
                CheckUpdateTaskEventEnumWithCommand event = new CheckUpdateTaskEventEnumWithCommand(CheckUpdateTaskEventEnum.REQUEST_TO_CHANGE_CONTENT_QUALITY, null);
                CheckUpdateTask.getInstance().addEvent(event);
            }

        } catch (Throwable ex) {
            // Every error is logged and swallowed.
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Пересохраняет треки из Order и из плейлистов USER и SEARCH по запросам на смену качества.
     * Возвращает true, если все треки успешно обновлены.
     * */
    protected boolean reSaveQualityForUserAndOrderTracks(ThreadSleepBreaker threadSleepBreaker, List<RequestsToChangeContentQuality> lastRequestsToChangeContentQuality) throws Throwable {

        ThreadType.checkNoVisualThread();

        boolean requestsWasHandledSuccessfully = false;

        // No open requests means false, so requestUpdates leaves the non-announce results unset.
        if (CollectionUtilsFm.isEmpty(lastRequestsToChangeContentQuality))
            return requestsWasHandledSuccessfully;

        // The audio request is looked up by AUDIO_ANNOUNCES and the video one by
        // VIDEO_NOT_ANNOUNCES; if either is missing, the method returns false without touching any
        // track.
        RequestsToChangeContentQuality requestForAudio = RequestsToChangeContentQuality.getRequestToChangeContentQualityByType(
                QualityContentType.AUDIO_ANNOUNCES, lastRequestsToChangeContentQuality);

        RequestsToChangeContentQuality requestForVideo = RequestsToChangeContentQuality.getRequestToChangeContentQualityByType(
                QualityContentType.VIDEO_NOT_ANNOUNCES, lastRequestsToChangeContentQuality);

        if (requestForAudio == null || requestForVideo == null)
            return requestsWasHandledSuccessfully;

        // Target qualities for non-announce audio and video, used to choose the quality of each
        // re-fetched track.
        QualityFtMappedVal audioNotAnnounceQuality =
                getRuntimeCache().determineContentQuality(QualityContentType.AUDIO_NOT_ANNOUNCES, lastRequestsToChangeContentQuality);

        QualityFtMappedVal videoNotAnnounceQuality =
                getRuntimeCache().determineContentQuality(QualityContentType.VIDEO_NOT_ANNOUNCES, lastRequestsToChangeContentQuality);

        // All order tracks, loaded or not, are checked.
        OrderTrackCache orderTrackCache = getDbApiRead().loadAllOrderTracks(TrackLoadedStateEnum.ALL);

        List<PlaylistBaseTrack> tracks = orderTrackCache.getTracks();

        // try для Order tracks
        boolean orderTracksWasFullySuccessUpdated = updateInfoByServForAnyTracks(getAppLogger(), threadSleepBreaker, tracks, requestForAudio,
                requestForVideo, audioNotAnnounceQuality, videoNotAnnounceQuality);

        // Playlists are cloned from RuntimeCache; only USER and SEARCH types are processed, and
        // each one's tracks are loaded from the database first.
        List<AnyPlaylist> allPlaylists = getRuntimeCache().getAllPlaylistsClone();

        int userPlaylistsCount = 0;
        int userPlaylistsTracksSuccessUpdatedCount = 0;

        // try для User tracks
        for (AnyPlaylist onePlaylist : allPlaylists) {

            if (!AbstractPlaylistTypeStrEnum.USER_TYPE.getId().equals(onePlaylist.type) && !AbstractPlaylistTypeStrEnum.SEARCH_PLAYLIST_ID.getId().equals(onePlaylist.type))
                continue;

            userPlaylistsCount ++;

            // load tracks of the playlist
            AnyPlaylist userPlaylist = onePlaylist;
            userPlaylist = getDbApiRead().loadPlaylistTracks(userPlaylist);

            boolean userTracksWasFullySuccessUpdated = updateInfoByServForAnyTracks(getAppLogger(), threadSleepBreaker, userPlaylist.getTracks().getTrackList(), requestForAudio,
                    requestForVideo, audioNotAnnounceQuality, videoNotAnnounceQuality);

            if (userTracksWasFullySuccessUpdated)
                userPlaylistsTracksSuccessUpdatedCount ++;
        }

        boolean userTracksSuccessUpdated = false;

        // The counts must match: with three user playlists and two fully updated, the result is
        // false. With none, 0 equals 0 and user tracks count as updated.
        if (userPlaylistsCount == userPlaylistsTracksSuccessUpdatedCount)
            userTracksSuccessUpdated = true;

        if (orderTracksWasFullySuccessUpdated && userTracksSuccessUpdated)
            requestsWasHandledSuccessfully = true;

        return requestsWasHandledSuccessfully;
    }

    /**
     * Для треков, качество которых отличается от запрошенного, получает данные с сервера и пересохраняет их.
     * Возвращает false, если данные хотя бы одного трека получить не удалось.
     * */
    protected boolean updateInfoByServForAnyTracks(IAppLogger appLogger, ThreadSleepBreaker threadSleepBreaker, List<PlaylistBaseTrack> tracks, RequestsToChangeContentQuality requestForAudio,
                                                   RequestsToChangeContentQuality requestForVideo, QualityFtMappedVal audioNotAnnounceQuality, QualityFtMappedVal videoNotAnnounceQuality) throws Throwable {

        ThreadType.checkNoVisualThread();

        // Starts true and turns false on the first track whose server data could not be fetched;
        // the loop still goes on with the rest.
        boolean fullSuccess = true;

        if (!CollectionUtilsFm.isEmpty(tracks)) {

            int i = 0;
            for (PlaylistBaseTrack track : tracks) {

                i++;

                threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
                // i is already 1 on the first track, so this pauses after every 20th track: 20,
                // 40, 60.
                if (i > 0 && (i % 20 == 0)) {
                    threadSleepBreaker.sleepForStandardInterval();
                }

                boolean needToUpdateTrackDataByServer = isNeedToUpdateTrackDataByServer(track, requestForAudio, requestForVideo);

                if (needToUpdateTrackDataByServer) {

                    // One server request per track that needs it; a null result counts as a
                    // failure and the track is not saved.
                    Audio audio = AudioOrderTrackIdFillerTask.tryGetAudioInfoFromServerByAudioIdAsSafe(appLogger, track.ident);

                    if (audio == null) {
                        fullSuccess = false;
                        continue;
                    }

                    // The re-fetched audio gets its quality from the non-announce targets, is
                    // turned into a track and keeps the stored loaded state before it is saved.
                    QualityFtMappedVal qualityValue = Audio.determineQualityByAudio(audio, audioNotAnnounceQuality, videoNotAnnounceQuality);
                    PlaylistBaseTrack trackToReSave = audio.asStream(appLogger, qualityValue);

                    trackToReSave = correctTrackBeforeReSave(trackToReSave);

                    synchronized (getDbApiWrite()) {
                        getDbApiWrite().saveTrack(trackToReSave);
                    }

                }
            }
        }

        return fullSuccess;
    }

    /**
     * Video is detected with isMp4Track; the new quality of the matching request is compared with
     * trackQualityDescrMustBe by enum identity. A null track or a missing request gives false.
     */
    protected boolean isNeedToUpdateTrackDataByServer(PlaylistBaseTrack track, RequestsToChangeContentQuality requestForAudio,
                                                      RequestsToChangeContentQuality requestForVideo) throws Throwable {

        ThreadType.checkNoVisualThread();

        boolean needToUpd = false;

        if (track != null) {

            boolean videoTrack = PlaylistBaseTrack.isMp4Track(track);

            if (videoTrack) {
                if (requestForVideo != null && requestForVideo.getContentQualityEnumNew() != track.trackQualityDescrMustBe.contentQualityEnum)
                    needToUpd = true;
            } else {
                if (requestForAudio != null && requestForAudio.getContentQualityEnumNew() != track.trackQualityDescrMustBe.contentQualityEnum)
                    needToUpd = true;
            }
        }

        return needToUpd;
    }

    /**
     * Standard check: runs a pass with the network window respected, an empty model and the
     * caller's strong flag.
     */
    public static void checkUpdate(ThreadSleepBreaker threadSleepBreaker, boolean strongUpdateSchedules, ServerCommand serverCommand) throws Throwable {

        ThreadType.checkNoVisualThread();
        DataUpdater dataUpdater = new DataUpdater();
        boolean checkNetworkAllowed = true;
        dataUpdater.requestUpdates(threadSleepBreaker, checkNetworkAllowed, strongUpdateSchedules, serverCommand, new Model<>(new ArrayList<>()));
    }

    /**
     * Same pass as checkUpdate, with strongUpdateSchedules fixed to false.
     */
    public static void checkUpdateUrgent(ThreadSleepBreaker threadSleepBreaker, ServerCommand serverCommand) throws Throwable {
        ThreadType.checkNoVisualThread();
        DataUpdater dataUpdater = new DataUpdater();
        boolean checkNetworkAllowed = true;
        boolean strongUpdateSchedules = false;
        dataUpdater.requestUpdates(threadSleepBreaker, checkNetworkAllowed, strongUpdateSchedules, serverCommand, new Model<>(new ArrayList<>()));
    }

    /**
     * Only fetches the update response and runs the version steps; no settings, schedules, alerts
     * or session changes are involved.
     */
    public static void execPlayerUpdateOnly(ThreadSleepBreaker threadSleepBreaker, ServerCommand serverCommand) throws Throwable {
        ThreadType.checkNoVisualThread();
        DataUpdater dataUpdater = new DataUpdater();
        FmApiClient apiClient = Provider.getAppWrapper().getApiClient();
        UpdateResponse updateResponse = apiClient.loadUpdate(Session.getInstance().lastUpdateServerTime);
        dataUpdater.handleUpdateVersion(updateResponse.appVersion, serverCommand, threadSleepBreaker);
    }

    /**
     * Session from the app wrapper, used by saveLastAdTimeIntoSession; doFinishDone uses
     * Session.getInstance() instead.
     */
    protected Session getSession() {
        return Provider.getAppWrapper().getSession();
    }

    protected CacheManager getCacheManager() {
        return CacheManager.getInstance();
    }

    /**
     * A null track is logged and skipped, and an mp4 track is skipped while video is disabled;
     * anything else may be collected.
     */
    protected boolean isEnableToCollectAnnounceTrack(PlaylistBaseTrack track) throws Throwable {

        ThreadType.checkNoVisualThread();
        boolean enableToCollect = true;

        if (track == null) {
            String message = "Null track was found in announce/schedule response";
            getAppLogger().logError(TAG, message, null);
            enableToCollect = false;
        } else {
            boolean mp4Track = PlaylistBaseTrack.isMp4Track(track);

            if (mp4Track) {
                boolean videoEnabled = RuntimeCache.getInstance().isVideoEnabled();
                if (!videoEnabled) {
                    enableToCollect = false;
                }
            }
        }

        return enableToCollect;
    }


    /**
     * Turns each Audio in response.data.contents into a track with announce quality and drops what
     * isEnableToCollectAnnounceTrack rejects. Kept tracks take their name from the schedule when
     * one exists, and silence video tracks are marked as background video.
     */
    protected TrackList makeAnnounceTracks(AdAnnounceResponse response,
                                  HashMap<String, String> trackNames,
                                  HashSet<String> silenceTracks,
                                  List<RequestsToChangeContentQuality> lastRequestsToChangeContentQuality) throws Throwable {

        ThreadType.checkNoVisualThread();

        TrackList tracks = new TrackList();
        // Computed once per call, not once per audio.
        QualityFtMappedVal audioAnnounceQuality = getRuntimeCache().determineContentQuality(
                QualityContentType.AUDIO_ANNOUNCES, lastRequestsToChangeContentQuality);

        QualityFtMappedVal videoAnnounceQuality = getRuntimeCache().determineContentQuality(
                QualityContentType.VIDEO_ANNOUNCES, lastRequestsToChangeContentQuality);

        for (Audio audio : response.data.contents) {

            QualityFtMappedVal quality = Audio.determineQualityByAudio(audio, audioAnnounceQuality, videoAnnounceQuality);

            PlaylistBaseTrack track = audio.asStream(Provider.getAppLogger(), quality);
            boolean enableToCollect = isEnableToCollectAnnounceTrack(track);

            if(enableToCollect) {
                String adName = trackNames.get(track.getTrackIdent());
                track.name = StringUtils.checkEmpty(adName, track.name); // put name from announce schedule

                /* Если id аудио содержится в ссписке заглушек и является видео (по content_type), то устанавливается тип в ContentType.VIDEO_BACKGROUND */
                if (track.contentType == ContentType.VIDEO.getId() && silenceTracks.contains(track.getTrackIdent())) {
                     track.contentType = ContentType.VIDEO_BACKGROUND.getId();
                }

                tracks.add(track);
            }
        }

        return tracks;
    }

    /**
     * Keeps ads whose content or audio id is among the announce tracks; if either list is empty
     * the result is empty, so no ads are saved for that day.
     */
    protected List<ScheduledAd> filterScheduledAdListToSave(List<ScheduledAd> scheduledAdListToSave,
                                                            TrackList announceTracks)  throws Throwable {

        ThreadType.checkNoVisualThread();

        List<ScheduledAd> result = new ArrayList<>();

        if (!CollectionUtilsFm.isEmpty(announceTracks) && !CollectionUtilsFm.isEmpty(scheduledAdListToSave)) {

            for (ScheduledAd scheduledAd : scheduledAdListToSave) {

                String trackIdent = scheduledAd.getContentIdOrAudionId();

                boolean containsInTracks = TrackList.isContainsTrackIdent(announceTracks, trackIdent);

                if (containsInTracks) {
                    result.add(scheduledAd);
                }
            }
        }

        return result;
    }

    /**
     * Sums durationSeconds, for example 30 + 45 + 120 gives 195; an empty list gives 0.
     */
    protected long calcTotalDurationAudioSec ( TrackList tracks) throws Throwable {

        ThreadType.checkNoVisualThread();

        long totalDurationAudioSec = 0L;
        if (!CollectionUtilsFm.isEmpty(tracks)) {

            for (PlaylistBaseTrack track : tracks) {

                totalDurationAudioSec += track.durationSeconds;
            }
        }

        return totalDurationAudioSec;
    }

    /**
     * Sets lastAdTime to the timestamp of the last ad in the list, or to 0 when the list is empty,
     * and saves the session while holding its lock. loadAnnounceSchedule calls it for each good
     * day with the unfiltered list, so the last good day decides the stored value.
     */
    protected void saveLastAdTimeIntoSession(List<ScheduledAd> scheduledAdList) {
        Session session = getSession();
        synchronized (session) {
            session.lastAdTime = 0L;
            if(!CollectionUtilsFm.isEmpty(scheduledAdList)) {
                session.lastAdTime = scheduledAdList.get(scheduledAdList.size()-1).getTimestamp();
            }
            session.saveSessionToPreferences();
        }
    }

    protected static BuildConfigHelper getBuildConfigHelper() {
        return BuildConfigHelper.getInstance();
    }

    /**
     * Runs a pass for open quality-change requests. It takes the last request per quality and runs
     * requestUpdates with strong schedule updates. For every content type marked handled, it then
     * deletes all stored requests of that type, older ones included. With no stored requests, no
     * pass runs.
     */
    public static void execRequestToCheckUpdate(ThreadSleepBreaker threadSleepBreaker) throws Throwable {

        ThreadType.checkNoVisualThread();

        List<RequestsToChangeContentQuality> noFilteredRequests = getDbApiRead().getAllRequestsToChangeContentQuality(false);

        if (!CollectionUtilsFm.isEmpty(noFilteredRequests)) {

            List<RequestsToChangeContentQuality> lastRequests = RequestsToChangeContentQuality.getLastRequestsForAllQualities(noFilteredRequests);

            List<RequestTCQftResult> requestTCQftResults = RequestTCQftResult.createByRequestsToChangeQuality(lastRequests);

            Model<List<RequestTCQftResult>> requestTCQftResultsModel = new Model<>(requestTCQftResults);

            DataUpdater dataUpdater = new DataUpdater();
            boolean checkNetworkAllowed = true;
            boolean strongUpdateSchedules = true;

            try {
                // Exceptions go straight to the caller before any request is deleted, so those
                // requests stay stored for the next call.
                dataUpdater.requestUpdates(threadSleepBreaker, checkNetworkAllowed, strongUpdateSchedules, null, requestTCQftResultsModel);
            } catch (Throwable ex) {
                throw ex;
            }

            List<Long> idsToDel = new ArrayList<>();
            // Each handled result also stamps the quality change time, so with several handled
            // types the timestamp is written several times.
            for (RequestTCQftResult requestTCQftResult : requestTCQftResultsModel.getObject()) {
                boolean requestResult = requestTCQftResult.isRequestResult();
                if (requestResult) {
                    RequestsToChangeContentQuality request = requestTCQftResult.getRequest();
                    List<Long> idsToDelByType = RequestsToChangeContentQuality.getIdsByQualityContentType(noFilteredRequests, request.getQualityContentType());
                    idsToDel.addAll(idsToDelByType);

                    //записываем в RuntimeCache время изменения качества контента
                    getRuntimeCache().updateQualitySettingsChangeTimestampAsSafe(System.currentTimeMillis());
                }
            }

            // One delete for all collected ids; the list is empty when no result was handled.
            getDbApiWrite().deleteRequestsToChangeContentQualityByIds(idsToDel);
        }
    }
}
