/*
 * Uploads locally stored playback log records to a server in the background, handling audio and
 * then video on each pass. A single instance is created lazily and kept in a static holder.
 * Callers queue events with addEvent, and the worker loop drains that queue, running one send pass
 * per event and a final pass with no event. Each pass reads up to 1000 records at a time, writes
 * them to a temporary JSON file, uploads the file, and deletes the sent rows in batches. The
 * outcome for each content kind is collected in a StatSenderResult and handed back to the event
 * that triggered the pass.
 */
package com.fm.lib.service.tasks;

import com.fm.core.FileFtMinMaxIds;
import com.fm.core.PlayingLog;
import com.fm.core.StatSenderResult;
import com.fm.core.UserProfile;
import com.fm.core.WorkFlags;
import com.fm.core.enums.ContentKind;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import org.json.JSONArray;
import org.json.JSONObject;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.command_executors.PlaybackStatisticsCommandExecutor;
import com.fm.lib.config.Config;
import com.fm.lib.log.PlaybackLogger;
import com.fm.lib.service.BackgroundTaskManager;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public abstract class PlayBackStatisticSenderTask extends BaseSwingWorkerProvider {
    private static final String TAG = PlayBackStatisticSenderTask.class.getSimpleName();
    private static final String TASK_ID = "FMTHREADS.ACTION_SEND_PLAYBACK_LOG";
    private static final boolean STATISTIC_FORMAT_AS_JSON = true;
    /**
     * 1000 * 60 * 60 = 3,600,000 ms, so the worker waits up to one hour on its monitor between
     * passes.
     */
    private static final int UPDATE_PLAYBACK_INTERVAL_MILLIS = 1000 * 60 * 60;
    /**
     * Maximum number of records read, written to one file and uploaded per request.
     */
    private static final int PACKET_RECORD_SIZE = 1000;
    /**
     * Unless sending is forced by an event, audio records are sent only once at least this many
     * are stored.
     */
    private static final int MIN_AUDIO_RECORDS_TO_LOG = 100;
    private static final int MIN_VIDEO_RECORDS_TO_LOG = 5;
    /**
     * Sent rows are deleted in batches of this size, with a standard sleep and a stop check after
     * each batch.
     */
    private static final int PLAYING_LOG_PORTION_TO_DELETE = 30;

    /**
     * Event queue in FIFO order; poll and addEvent both lock on this model object, so every access
     * to the list must synchronize on it too.
     */
    private volatile Model<List<PlaybackStatisticsCommandExecutor>> eventQueueModel = new Model<List<PlaybackStatisticsCommandExecutor>>(new ArrayList<PlaybackStatisticsCommandExecutor>());

    /**
     * Holder for the singleton; getInstance and reset both lock on it, so creating and clearing
     * the instance cannot interleave.
     */
    private static volatile Model<PlayBackStatisticSenderTask> playBackStatisticSenderTaskModel = new Model<PlayBackStatisticSenderTask>(null);

    public static void register() {
        BackgroundTaskManager.registerTaskInstance(TASK_ID, getInstance());
    }

    /**
     * Constructs the instance on first call as an anonymous subclass that supplies the application
     * logger. Because the constructor is private, this is the only place instances are made.
     */
    public static PlayBackStatisticSenderTask getInstance() {
        PlayBackStatisticSenderTask result = null;
        synchronized (playBackStatisticSenderTaskModel) {
            if (playBackStatisticSenderTaskModel.getObject() == null) {
                playBackStatisticSenderTaskModel.setObject(new PlayBackStatisticSenderTask() {
                    @Override
                    public IAppLogger getAppLogger() {
                        return Provider.getAppLogger();
                    }
                });
            }
            result = playBackStatisticSenderTaskModel.getObject();
        }
        return result;
    }

    /**
     * Stops the current worker, if any, and clears the holder, so the next getInstance call builds
     * a fresh instance. The returned value is read back after it has been set to null, so it is
     * always null.
     */
    public static PlayBackStatisticSenderTask reset() throws Throwable {
        ThreadType.checkNoVisualThread();
        PlayBackStatisticSenderTask result = null;
        synchronized (playBackStatisticSenderTaskModel) {
            if (playBackStatisticSenderTaskModel.getObject() != null) {
                playBackStatisticSenderTaskModel.getObject().stopThread();
            }
            playBackStatisticSenderTaskModel.setObject(null);
            result = playBackStatisticSenderTaskModel.getObject();
        }
        return result;
    }

    private PlayBackStatisticSenderTask() {
    }

    @Override
    public String getCurrThreadNameBeginPart() {
        return TASK_ID;
    }

    @Override
    protected void swingWorkerProc() {
        boolean exit = false;
        ((CountDownLatch) allThreadsThrustStarted.getObject()).countDown();
        while (!exit) {
            try {
                // This is the only exit from the loop; both kinds of exception fall through to
                // another iteration after their wait.
                exit = needToCancelSwingWorker(swingWorker);
                if (!exit) {
                    throwHandledStopThreadExceptionIfNecessary();
                    doWork();
                    throwHandledStopThreadExceptionIfNecessary();
                    sleepMonitor(swingWorkerMonitor, UPDATE_PLAYBACK_INTERVAL_MILLIS);
                }
            } catch (com.fm.libcore4all.core.exceptions.HandledStopThreadException ex1) {
                ((CountDownLatch) waiterUntilInterrupted.getObject()).countDown();
                getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
                sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 300000L);
            } catch (Throwable ex) {
                processErrorAndsleepAfterThrowInMainProcedures(ex, 5000L);
            }
        }
    }

    /**
     * Each iteration polls one event, and a null event when the queue is empty, then runs a full
     * send pass. The loop ends after the pass for a null event. Example: with two queued events
     * there are three passes, two forced and one using the minimum counts.
     */
    protected void doWork() throws Throwable {
        throwHandledStopThreadExceptionIfNecessary();
        boolean exit = false;
        PlaybackStatisticsCommandExecutor event = null;
        do {
            event = poll();
            throwHandledStopThreadExceptionIfNecessary();
            processNextEventWithNullCheck(event);
            throwHandledStopThreadExceptionIfNecessary();
            sleepForStandardInterval();
            if (event == null || needToCancelSwingWorker(swingWorker)) {
                exit = true;
            }
        } while (!exit);
    }

    /**
     * Removes and returns the head of the queue, or null when it is empty, all under the queue
     * lock.
     */
    protected PlaybackStatisticsCommandExecutor poll() {
        PlaybackStatisticsCommandExecutor result = null;
        synchronized (eventQueueModel) {
            List<PlaybackStatisticsCommandExecutor> eventQueue = eventQueueModel.getObject();
            if (!CollectionUtilsFm.isEmpty(eventQueue)) {
                result = eventQueue.get(0);
                eventQueue.remove(0);
                eventQueueModel.setObject(eventQueue);
            }
        }
        return result;
    }

    /**
     * Any non-null event forces sending, which lowers the threshold to a single stored record.
     */
    protected boolean isForcedSendingByEvent(PlaybackStatisticsCommandExecutor event) {
        boolean forcedSending = false;
        if (event != null) {
            forcedSending = true;
        }
        return forcedSending;
    }

    /**
     * Errors are logged and swallowed so that callers are never interrupted. The monitor is woken
     * after the record is queued so the worker does not sit out its hourly wait.
     */
    public void addEvent(PlaybackStatisticsCommandExecutor event) {
        try {
            synchronized (eventQueueModel) {
                eventQueueModel.getObject().add(event);
            }
            wakeUpSwingWorkerMonitor();
        } catch (Exception ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Audio is sent before video. Both calls share one StatSenderResult, so error text from either
     * content kind ends up in the result passed to afterTrySending.
     */
    protected void processNextEventWithNullCheck(final PlaybackStatisticsCommandExecutor event) throws Throwable {
        ThreadType.checkNoVisualThread();
        boolean forcedSending = isForcedSendingByEvent(event);
        StatSenderResult statSenderResult = new StatSenderResult();
        statSenderResult = sendStatusLogAsSafe(statSenderResult, ContentKind.AUDIO, forcedSending);
        sleepForStandardInterval();
        throwHandledStopThreadExceptionIfNecessary();
        statSenderResult = sendStatusLogAsSafe(statSenderResult, ContentKind.VIDEO, forcedSending);
        sleepForStandardInterval();
        throwHandledStopThreadExceptionIfNecessary();
        afterTrySending(event, statSenderResult);
    }

    protected void afterTrySending(PlaybackStatisticsCommandExecutor playbackStatisticsCommandExecutor,
                                   StatSenderResult statSenderResult) throws Throwable {
        ThreadType.checkNoVisualThread();
        if (playbackStatisticsCommandExecutor != null) {
            playbackStatisticsCommandExecutor.sendResultAfterSendingExecute(statSenderResult);
        }
    }

    /**
     * For an empty or null list, this returns a FileFtMinMaxIds with no file, counts or ids set.
     * The min and max ids come from the first and last elements, so they are the true extremes
     * only if the portion is ordered by id.
     */
    protected FileFtMinMaxIds createPlayingLogFile(List<PlayingLog> playingLogList, final ContentKind contentKind) {
        PlaybackLogger logger = Provider.getAppWrapper().getPlaybackLogger();
        FileFtMinMaxIds fileFtMinMaxIds = new FileFtMinMaxIds();
        if (!CollectionUtilsFm.isEmpty(playingLogList)) {
            // The same temporary file name is overwritten for each portion, because append is
            // false.
            File logFile = new File(Config.getTempFolder(), logger.getLogFileName(true, contentKind));
            fileFtMinMaxIds.setCountRecsToSend(playingLogList.size());
            final long minId = playingLogList.get(0).getId();
            fileFtMinMaxIds.setMinId(minId);
            final long maxId = playingLogList.get(playingLogList.size() - 1).getId();
            fileFtMinMaxIds.setMaxId(maxId);

            FileOutputStream fs = null;
            OutputStreamWriter outputStreamWriter = null;
            try {
                fs = new FileOutputStream(logFile, false);
                outputStreamWriter = new OutputStreamWriter(fs);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content_type", contentKind.getName().toLowerCase());
                UserProfile profile = RuntimeCache.getInstance().getProfile();
                jsonObject.put("filial_id", String.valueOf(profile.getFilialId()));

                JSONArray listAsJsonArray = new JSONArray();
                int index = 0;
                for (PlayingLog playingLog : playingLogList) {
                    JSONObject oneRec = playingLog.createJSONObjectToSendToServer(getAppLogger(), contentKind);
                    listAsJsonArray.put(oneRec);
                    fileFtMinMaxIds.getPlayingLogIds().add(playingLog.getId());
                    // Checks for a stop request on records 0, 100, 200 and so on, so a large
                    // portion can be abandoned part way through.
                    if (index % 100 == 0) {
                        throwHandledStopThreadExceptionIfNecessary();
                    }
                    index++;
                }
                jsonObject.put("list", listAsJsonArray);
                // The whole payload is written as one JSON line (content_type, filial_id and a
                // list of records), followed by a newline.
                outputStreamWriter.write(jsonObject.toString());
                outputStreamWriter.write("\n");

                // The file is attached only after a complete write. If writing fails, the error is
                // logged and no file is set, but the count and min and max ids are already filled
                // in.
                fileFtMinMaxIds.setLogFile(logFile);
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "", ex);
            } finally {
                // Runs on both success and failure, closing the writer and then the underlying
                // stream.
                FilesUtilsAll.getInstance().safeCloseCloseable(new Closeable[]{outputStreamWriter, fs});
            }
        }
        return fileFtMinMaxIds;
    }

    /**
     * Rows are deleted only after sendLogFileAsJson returns normally. If the upload throws, the
     * exception propagates, the rows stay in the database, and the next pass sends them again.
     */
    protected boolean sendLogFileToServerAndDeleteSendedRecs(final FileFtMinMaxIds fileFtMinMaxIds, ContentKind contentKind) throws Throwable {
        ThreadType.checkNoVisualThread();
        boolean sended = false;
        if (fileFtMinMaxIds != null && !fileFtMinMaxIds.isEmpty()) {
            sleepForStandardInterval();
            throwHandledStopThreadExceptionIfNecessary();
            Provider.getAppWrapper().getApiClient().sendLogFileAsJson(contentKind, fileFtMinMaxIds.getLogFile());
            sended = true;
            String.format("send player %s statistics successfully, [%d] records were sent", 
            contentKind.toString(), 
            fileFtMinMaxIds.getCountRecsToSend());
            sleepForStandardInterval();
            throwHandledStopThreadExceptionIfNecessary();
            deletePlayingLogsByIdsUsingPortions(fileFtMinMaxIds.getPlayingLogIds());
            fileFtMinMaxIds.getLogFile().delete();
        }
        return sended;
    }

    /**
     * Example: 65 ids are deleted as 30, 30 and then 5. With exactly 60 ids the loop deletes 30
     * and 30, and the final call gets an empty list.
     */
    protected void deletePlayingLogsByIdsUsingPortions(List<Long> ids) throws Throwable {
        ThreadType.checkNoVisualThread();
        if (!CollectionUtilsFm.isEmpty(ids)) {
            List<Long> portionToDelete = new ArrayList<Long>();
            for (int i = 0; i < ids.size(); i++) {
                portionToDelete.add(ids.get(i));
                if (portionToDelete.size() >= PLAYING_LOG_PORTION_TO_DELETE) {
                    deletePlayingLogPortionFtSleep(portionToDelete);
                    portionToDelete.clear();
                }
            }

            deletePlayingLogPortionFtSleep(portionToDelete);
        }

    }

    protected void deletePlayingLogPortionFtSleep(List<Long> portionToDelete) throws Throwable {
        // Locks on the shared write API object so that these deletions are serialized with other
        // code that locks the same object.
        synchronized (getDbApiWrite()) {
            getDbApiWrite().deletePlayingLogByIds(portionToDelete);
        }
        sleepForStandardInterval();
        throwHandledStopThreadExceptionIfNecessary();
    }

    /**
     * Records the current time as the last successful send time, in the first stored WorkFlags row
     * or in a new one if none exists. Reading and saving happen under the write lock so the row
     * cannot change in between.
     */
    protected void updateSession(ContentKind contentKind, long sentCount) throws Throwable {
        ThreadType.checkNoVisualThread();
        synchronized (getDbApiWrite()) {
            WorkFlags workFlagsOne = null;
            List<WorkFlags> workFlags = getDbApiRead().getAllWorkFlags();
            if (!CollectionUtilsFm.isEmpty(workFlags)) {
                workFlagsOne = workFlags.get(0);
            } else {
                workFlagsOne = new WorkFlags();
            }
            workFlagsOne.setLastSuccessSendingLocalTimeMs(System.currentTimeMillis());
            getDbApiWrite().saveWorkFlags(workFlagsOne);
        }
        String.format("all player statistics records [%s] for content type %s were sent successfully...", sentCount, contentKind.toString());
    }

    /**
     * Repeats count-check, read portion, write file, upload and delete until the threshold fails
     * or the sent total reaches the count taken at the start. Example: 2500 unforced audio records
     * go out as three portions of 1000, 1000 and 500, and the loop stops when sentCount reaches
     * 2500.
     */
    private StatSenderResult sendStatusLogAsSafe(StatSenderResult statSenderResult, ContentKind contentKind, boolean forcedSending) throws Throwable {
        ThreadType.checkNoVisualThread();
        boolean recordsSentAsMinimumOneTime = false;
        // Snapshot taken before sending starts. It caps the loop, so records logged while sending
        // is in progress do not keep this pass running.
        long totalRecordCountToSend = getDbApiRead().getPlayingLogRecsCountByContentKindAsSafe(contentKind);
        long recordCount = 0L;
        long sentCount = 0L;
        try {
            boolean presentDataToSend = false;
            boolean exit = false;
            while (!exit) {
                recordCount = getDbApiRead().getPlayingLogRecsCountByContentKindAsSafe(contentKind);
                throwHandledStopThreadExceptionIfNecessary();
                boolean checked = checkRecordCountCond(contentKind, recordCount, forcedSending);
                if (checked) {
                    presentDataToSend = true;
                    List<PlayingLog> playingLogList = getDbApiRead().getPlayingLogsByContentKindFtPortion(
                    contentKind, 
                    PACKET_RECORD_SIZE);
                    throwHandledStopThreadExceptionIfNecessary();
                    FileFtMinMaxIds fileFtMinMaxIds = createPlayingLogFile(playingLogList, contentKind);
                    boolean sent = sendLogFileToServerAndDeleteSendedRecs(fileFtMinMaxIds, contentKind);
                    if (sent) {
                        recordsSentAsMinimumOneTime = true;
                        sentCount += playingLogList.size();
                        // Updated after every uploaded portion, so the last success time advances
                        // even if a later portion fails.
                        updateSession(contentKind, sentCount);
                    }
                } else {
                    exit = true;
                }
                if (sentCount >= totalRecordCountToSend) {
                    exit = true;
                }
            }
            // When the threshold was never met, nothing needed sending, and the content kind is
            // reported as a success.
            if (!presentDataToSend) {
                recordsSentAsMinimumOneTime = true;
            }
        } catch (com.fm.libcore4all.core.exceptions.HandledStopThreadException ex1) {
            throw ex1;
        } catch (Throwable e) {
            final String errAsStr = getConvertUtils().convertThrowableToString(e);
            statSenderResult.getSbError().
            append("\n").
            append("send player statistic failed: ").
            append("contentKind = " + contentKind.getName()).
            append("\n").
            append(errAsStr);
            getAppLogger().logError(TAG, statSenderResult.getSbError().toString(), e);
        }
        String message = String.format("sended %s by %s records for contentKind = %s, forcedSending = %s", 
        sentCount, 
        totalRecordCountToSend, 
        contentKind.getName(), 
        forcedSending);
        // The summary is always written through logError with a null throwable, whether or not an
        // error occurred.
        getAppLogger().logError(TAG, message, null);
        statSenderResult.setSendingResultByContentKind(contentKind, recordsSentAsMinimumOneTime);
        return statSenderResult;
    }

    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

    protected DbApi getDbApi() {
        return Provider.getAppWrapper().getDbApi();
    }

    protected DbApiRead getDbApiRead() {
        return getDbApi().getDbApiRead();
    }

    protected DbApiWrite getDbApiWrite() {
        return getDbApi().getDbApiWrite();
    }

    /**
     * The threshold is 100 for audio and 5 for video. A forced pass accepts any positive count, so
     * 3 video records are sent when forced but not otherwise, and a count of 0 never qualifies.
     */
    private boolean checkRecordCountCond(ContentKind contentKind, long recordCount, boolean forcedSending) {
        boolean result = false;
        int minRecordsCount = MIN_AUDIO_RECORDS_TO_LOG;
        if (contentKind == ContentKind.VIDEO) {
            minRecordsCount = MIN_VIDEO_RECORDS_TO_LOG;
        }
        if (recordCount >= minRecordsCount || (forcedSending && (recordCount > 0))) {
            result = true;
        }
        return result;
    }
}
