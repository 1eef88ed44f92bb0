/*
 * Fills in the missing track ident of audio orders that are in the IN_WORK or IN_WORK_DELIVERED
 * state by asking the server for track info by each order's search ident. One shared instance runs
 * swingWorkerProc, which repeatedly calls doWork and then waits on the monitor for up to 10
 * seconds; addEventToWork queues an event and wakes the monitor early. Each scan first checks that
 * the app is initialized and that network use is allowed now. A found track is saved if it is not
 * yet known and its ident is written to the order; a failed lookup marks the order NOT_DONE. After
 * a scan of a non-empty order list, the download queue and the order queue are rebuilt.
 */
package com.fm.lib.service.tasks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.Audio;
import com.fm.core.AudioOrder;
import com.fm.core.OrderLogDblTime;
import com.fm.core.OrderLogStageGetOrderTrackInfo;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.QualityFtMappedVal;
import com.fm.core.enums.AudioOrderCommandStateEnum;
import com.fm.core.enums.QualityContentType;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.config.Config;
import com.fm.lib.core.QueuesContainer;
import com.fm.lib.core.QueuesWrapper;
import com.fm.lib.exception.AppNotInitializedException;
import com.fm.lib.service.BackgroundTaskManager;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;
import com.fm.utils.TrackUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public abstract class AudioOrderTrackIdFillerTask extends BaseSwingWorkerProvider {

    private static final String TAG = AudioOrderTrackIdFillerTask.class.getName();

    public static final String TASK_ID = "FMTHREADS.AUDIO_ORDER_TRACK_ID_FILLER_TASK";
    /**
     * Longest wait between doWork passes; addEventToWork wakes the monitor to cut it short.
     */
    private static final long TIME_WAITING_MILLIS = 10000;

    /**
     * With 3 tries and a 3-second pause after every failed try, including the last, an unknown
     * ident costs about 9 seconds of sleep plus three server calls.
     */
    private static final int MAX_TRY_COUNT = 3;
    private static final long DELAY_BETWEEN_TRYING_MILLIS = 3000;

    public static void register() {
        BackgroundTaskManager.registerTaskInstance(TASK_ID, AudioOrderTrackIdFillerTask.getInstance());
    }

    /**
     * Pending-event list, guarded by synchronizing on this model; the queued values are only
     * markers.
     */
    private volatile Model<List<Integer>> eventQueueModel = new Model(new ArrayList());

    /**
     * Holder of the single instance, and also the lock that getInstance and reset use.
     */
    private static volatile Model<AudioOrderTrackIdFillerTask> audioOrderTrackIdFillerTaskModel = new Model(null);
    /**
     * Lazily builds an anonymous subclass that takes its logger from Provider. The constructor is
     * private, so this is the only way instances are made.
     */
    public static AudioOrderTrackIdFillerTask getInstance() {
        AudioOrderTrackIdFillerTask result = null;
        synchronized (audioOrderTrackIdFillerTaskModel) {
            if (audioOrderTrackIdFillerTaskModel.getObject() == null) {
                audioOrderTrackIdFillerTaskModel.setObject(new AudioOrderTrackIdFillerTask() {
                    @Override
                    public IAppLogger getAppLogger() {
                        return Provider.getAppLogger();
                    }
                });
            }
            result = audioOrderTrackIdFillerTaskModel.getObject();
        }
        return result;
    }

    /**
     * Stops the thread of the current instance and clears the holder, so it always returns null;
     * the next getInstance call builds a fresh instance. It must not run on the visual thread.
     */
    public static AudioOrderTrackIdFillerTask reset() throws Throwable {
        ThreadType.checkNoVisualThread();
        AudioOrderTrackIdFillerTask result = null;
        synchronized (audioOrderTrackIdFillerTaskModel) {
            if (audioOrderTrackIdFillerTaskModel.getObject() != null) {
                audioOrderTrackIdFillerTaskModel.getObject().stopThread();
            }
            audioOrderTrackIdFillerTaskModel.setObject(null);
            result = audioOrderTrackIdFillerTaskModel.getObject();
        }
        return result;
    }

    private AudioOrderTrackIdFillerTask() {
        super();
    }

    @Override
    public String getCurrThreadNameBeginPart() {
        return TASK_ID;
    }

    @Override
    protected void swingWorkerProc() {
        boolean exit = false;
        ((CountDownLatch)allThreadsThrustStarted.getObject()).countDown();
        do {
            try {
                // The loop ends only when cancellation is requested; errors below never end it.
                exit = needToCancelSwingWorker(swingWorker);
                if (!exit) {
                    throwHandledStopThreadExceptionIfNecessary();
                    doWork();
                    throwHandledStopThreadExceptionIfNecessary();
                    sleepMonitor(swingWorkerMonitor, TIME_WAITING_MILLIS);
                }
            } catch (HandledStopThreadException handledEx) {
                ((CountDownLatch)waiterUntilInterrupted.getObject()).countDown();
                getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
                sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 5 * 60 * 1000);
            } catch (Throwable ex) {
                // Any other failure is logged and followed by a 5-second pause, then the loop goes
                // on.
                processErrorAndsleepAfterThrowInMainProcedures(ex, 5000);
            }
        } while (!exit);
    }

    /**
     * Drains the event queue, one scan per poll, and stops once a poll finds the queue empty.
     */
    protected void doWork() throws Throwable {
        throwHandledStopThreadExceptionIfNecessary();
        boolean exit = false;
        Integer event = null;
        do {
            event = poll();
            throwHandledStopThreadExceptionIfNecessary();
            // Called even when event is null, so every outer-loop pass runs at least one scan,
            // with or without a queued event.
            processNextEventWithNullCheck(event);
            throwHandledStopThreadExceptionIfNecessary();
            sleepForStandardInterval();
            // Events queued while a scan runs are seen by the next poll and cause one more scan.
            if (event == null) {
                exit = true;
            }
            if (needToCancelSwingWorker(swingWorker)) {
                exit = true;
            }
        } while (!exit);
    }

    /**
     * The event value itself is not used. The call quietly does nothing outside the allowed
     * network time and logs an error if the app is not yet initialized.
     */
    protected void processNextEventWithNullCheck(Integer event) throws Throwable {
        if (!AppManager.getInstance().initialized()) {
            getAppLogger().logError(TAG, "Application is not initialized yet!",  new AppNotInitializedException());
            return;
        }
        boolean networkAllowed = getConfig().checkNetworkAllowedTime(System.currentTimeMillis());
        if (!networkAllowed) {
            return;
        }
        setTrackIdentIfEmpty();
    }

    protected void setTrackIdentIfEmpty() throws Throwable {
        // Only orders in the two in-work states are read; orders in other states, such as
        // NOT_DONE, are left alone.
        List<AudioOrder> audioOrdersToExec = getDbApiRead().getAudioOrderByStates(
                getAppLogger(),
                getObjectMapper(),
                Arrays.asList(
                        AudioOrderCommandStateEnum.IN_WORK,
                        AudioOrderCommandStateEnum.IN_WORK_DELIVERED
                )
        );
        if (!CollectionUtilsFm.isEmpty(audioOrdersToExec)) {
            boolean needToWakeUpDownloadQueue = false;
            // Orders are handled one at a time, and each may block for several seconds while the
            // server lookup is retried.
            for (AudioOrder audioOrder: audioOrdersToExec) {
                needToWakeUpDownloadQueue = fillTrackIdentByAudioOrder(needToWakeUpDownloadQueue, audioOrder);
            }
            // Runs once for each non-empty list, whether or not any ident was filled.
            DownloadQueueTask.getInstance().addEventToReBuild();
            // Gives a stop request a chance to end the pass before the order queue is rebuilt.
            cancelIfNeedAndSleep();
            getQueuesContainer().fastRebuildOrderQueueAsSafe();
        }
    }

    protected Config getConfig() {
        return Config.getInstance();
    }

    protected QueuesContainer getQueuesContainer() {
        return Provider.getAppWrapper().getQueuesWrapper().getQueuesContainer();
    }

    /**
     * Acts only on orders whose track ident is empty. It returns true once an ident is written and
     * otherwise returns the flag it was given.
     */
    protected boolean fillTrackIdentByAudioOrder(boolean needToWakeUpDownloadQueue, AudioOrder audioOrder) throws Throwable {
        if (StringUtils.isEmpty(audioOrder.getTrackIdent())) {
            String message = String.format("audio order command id = %s, identForSearchTrackMetaInfo = %s",
                    audioOrder.getServerId(),
                    audioOrder.getIdentForSearchTrackMetaInfo());
            String debugAudioId = "NULL";
            long startTime = System.currentTimeMillis();
            // The lookup is timed, and the start and end times go into the order's track-info log
            // stage.
            Audio audio = tryGetAudioInfoFromServerByAudioIdInCycle(audioOrder.getIdentForSearchTrackMetaInfo());
            long endTime = System.currentTimeMillis();
            if (audio == null) {
                synchronized (getDbApiWrite()) {
                    // The order is read again under the write lock, so that changes stored since
                    // the list was read are kept and only the state, error and log are changed.
                    audioOrder = getDbApiRead().getAudioOrderById(getAppLogger(), getObjectMapper(), audioOrder.getId());
                    audioOrder.setCommandState(AudioOrderCommandStateEnum.NOT_DONE);
                    String error = AudioOrderStateSenderTask.createLastErrorDescr(audioOrder.getLocalDateTimeMs(), audioOrder.getIdentForSearchTrackMetaInfo());
                    audioOrder.setFailedDescr(error);
                    audioOrder = updateAudioOrderLog(audioOrder, startTime, endTime, null);
                    getDbApiWrite().audioOrderUpdate(getAppLogger(), getObjectMapper(), Arrays.asList(audioOrder));
                }
            } else {
                // The ident is normalized first, so the track lookup, the saved track and the
                // order all use the same form.
                audio.id = TrackUtils.normalizeTrackIdent(audio.id);
                debugAudioId = audio.id;
                PlaylistBaseTrack track = getDbApiRead().getTrackByIdent(audio.id);
                if (track == null) {
                    // For an unknown track, the quality comes from the cached defaults for
                    // non-announce audio and video, and the track record is built from the
                    // server's audio info.
                    QualityFtMappedVal audioNotAnnounceQuality = getRuntimeCache().determineContentQuality(QualityContentType.AUDIO_NOT_ANNOUNCES, null);
                    QualityFtMappedVal videoNotAnnounceQuality = getRuntimeCache().determineContentQuality(QualityContentType.VIDEO_NOT_ANNOUNCES, null);
                    QualityFtMappedVal qualityValue = Audio.determineQualityByAudio(audio, audioNotAnnounceQuality, videoNotAnnounceQuality);
                    track = audio.asStream(Provider.getAppLogger(), qualityValue);
                    synchronized (getDbApiWrite()) {
                        getDbApiWrite().saveTrack(track);
                    }
                }
                synchronized (getDbApiWrite()) {
                    // Same pattern as the failure branch: read again under the lock, then set the
                    // ident and log stage and write.
                    audioOrder = getDbApiRead().getAudioOrderById(getAppLogger(), getObjectMapper(), audioOrder.getId());
                    audioOrder.setTrackIdent(audio.id);
                    audioOrder = updateAudioOrderLog(audioOrder, startTime, endTime, audio.id);
                    getDbApiWrite().audioOrderUpdate(getAppLogger(), getObjectMapper(), Arrays.asList(audioOrder));
                    needToWakeUpDownloadQueue = true;
                }
            }
            // The log shows "NULL" when no audio was found.
            message += "\n " + String.format("searching track result: audio.id = %s", debugAudioId);
            getAppLogger().infoForAudioOrderLog(TAG, message, null);
        }
        return needToWakeUpDownloadQueue;
    }

    protected RuntimeCache getRuntimeCache() {
        return RuntimeCache.getInstance();
    }

    /**
     * Fills the track-info stage of the order log and changes the order in place. It records the
     * order's current command state, so it must be called after any state change, as the failure
     * branch does. A null ident records a failed lookup.
     */
    protected AudioOrder updateAudioOrderLog(AudioOrder audioOrder, long startTime, long endTime, String gotTrackIdent) {
        OrderLogStageGetOrderTrackInfo logGetTrackInfo = audioOrder.getOrderLog().getOrderLogStageGetOrderTrackInfo();
        logGetTrackInfo.setTimeStart(new OrderLogDblTime(startTime));
        logGetTrackInfo.setTimeEnd(new OrderLogDblTime(endTime));
        logGetTrackInfo.setLocalState(audioOrder.getCommandState());
        logGetTrackInfo.setOrderTrackIdent(gotTrackIdent);
        audioOrder.getOrderLog().setOrderLogStageGetOrderTrackInfo(logGetTrackInfo);
        return audioOrder;
    }

    protected static ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

    /**
     * An empty id returns null without any server call.
     */
    private Audio tryGetAudioInfoFromServerByAudioIdInCycle(String audioId) throws Throwable {
        ThreadType.checkNoVisualThread();
        Audio result = null;
        if (!StringUtils.isEmpty(audioId)) {
            for (int i = 0; i < MAX_TRY_COUNT; i++) {
                result = tryGetAudioInfoFromServerByAudioIdAsSafe(getAppLogger(), audioId);
                if (result != null) {
                    break;
                } else {
                    getThreadUtils().safeSleep(DELAY_BETWEEN_TRYING_MILLIS);
                }
            }
        }
        return result;
    }

    /**
     * Never throws: errors, including the visual-thread check, are written to both the error log
     * and the order log, and null is returned.
     */
    public static Audio tryGetAudioInfoFromServerByAudioIdAsSafe(IAppLogger appLogger, String audioId) {
        Audio result = null;
        String message = String.format("tryGetAudioInfoFromServerByAudioIdAsSafe: audioId = %s", audioId);
        try {
            ThreadType.checkNoVisualThread();
            result = (Audio)(Provider.getAppWrapper().getApiClient().loadTrackFunc.apply(audioId));
        } catch (Throwable ex) {
            appLogger.logError(TAG, "", ex);
            appLogger.infoForAudioOrderLog(TAG, message, ex);
        }
        return result;
    }

    protected QueuesWrapper getQueuesWrapper() {
        return Provider.getAppWrapper().getQueuesWrapper();
    }


    protected void cancelIfNeedAndSleep() throws Throwable {
        throwHandledStopThreadExceptionIfNecessary();
        sleepForStandardIntervalForLongThreadsAsStatic();
    }

    protected static DbApi getDbApi() {
        return Provider.getAppWrapper().getDbApi();
    }

    protected static DbApiRead getDbApiRead() {
        return getDbApi().getDbApiRead();
    }

    protected static DbApiWrite getDbApiWrite() {
        return getDbApi().getDbApiWrite();
    }

    /**
     * Any exception is logged rather than thrown, so callers never see a failure here.
     */
    public void addEventToWork() {
        try {
            synchronized(eventQueueModel) {
                eventQueueModel.getObject().add(new Integer(0));
            }
            wakeUpSwingWorkerMonitor();
        } catch (Exception ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }


    // Takes the first pending event and drops the rest: one pass handles all queued requests.
    protected Integer poll() {
        Integer result = null;
        synchronized(eventQueueModel) {
            List<Integer> eventQueue = eventQueueModel.getObject();
            if (!CollectionUtilsFm.isEmpty(eventQueue)) {
                result = eventQueue.get(0);
            }
            // The list is cleared even when it holds several events, so a burst of requests yields
            // a single scan.
            eventQueue.clear();
            eventQueueModel.setObject(eventQueue);
        }
        return result;
    }

    protected ObjectMapper getObjectMapper() {
        return Provider.getAppWrapper().getJacksonMapper();
    }

}
