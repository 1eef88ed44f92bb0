/*
 * Runs a single background worker that takes tracks from the download queue one at a time and
 * stores them in the on-disk cache: video as one resumable file written through a temporary file,
 * audio as an m3u8 playlist plus its chunks, each saved encrypted with the session keys. A pass
 * starts from addEventToWork or from the periodic wake-up, and processNextEventWithNullCheck keeps
 * downloading until a precondition fails or the queue is empty. Progress reporting doubles as a
 * preemption point: it throws when the current track must play online or when order tracks wait
 * behind a non-order track. After each attempt the result is checked against the files on disk,
 * then the track row, the alerts and, for orders, the order log and state are updated under the
 * DbApiWrite lock.
 */
package com.fm.lib.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.cache.provider.CacheConverter;
import com.fm.cache.start.CacheManager;
import com.fm.core.AudioOrder;
import com.fm.core.BuildConfigHelper;
import com.fm.core.DownloadQueueItem;
import com.fm.core.DownloadingTrack;
import com.fm.core.M3u8Holder;
import com.fm.core.OneTsFile;
import com.fm.core.OrderLog;
import com.fm.core.OrderLogDblTime;
import com.fm.core.OrderLogDownloadProcess;
import com.fm.core.OrderLogDownloadProcessOneRow;
import com.fm.core.OrderLogPlayerStates;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.ProgressEventParam;
import com.fm.core.RunnableAsSafeBool;
import com.fm.core.TrackInfo;
import com.fm.core.TrackQualityDescr;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.ApplicationAlertsType;
import com.fm.core.enums.AudioOrderCommandStateEnum;
import com.fm.core.enums.CacheUtilsFileType;
import com.fm.core.enums.ClearCacheEventInitiator;
import com.fm.core.enums.DownloadQueueTrackEnum;
import com.fm.core.enums.DownloadResult;
import com.fm.core.enums.ProgressEventType;
import com.fm.core.enums.SaveTrackOperation;
import com.fm.core.enums.StringKeyFm;
import com.fm.core.exceptions.CurrTrackPlayingOnlineException;
import com.fm.core.exceptions.NeedToBreakThreadForDownloadOrderTrackException;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.Locale.Localization;
import com.fm.lib.api.FmApiClient;
import com.fm.lib.api.model.PrivateSession;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.communication.socketIPC.utils.MD5Hash;
import com.fm.lib.config.Config;
import com.fm.lib.core.QueuesContainer;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.service.downloadQueue.DownloadQueue;
import com.fm.lib.service.tasks.AudioOrderStateSenderTask;
import com.fm.lib.service.tasks.DownloadQueueTask;
import com.fm.lib.utils.ApplicationAlerts;
import com.fm.lib.utils.NetUtils;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.enums.WaitingResultEnum;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.core.interfaces.VisualUtils;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.EncryptUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;
import com.fm.utils.CacheUtils;
import com.fm.utils.M3u8Parser;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import javax.crypto.CipherOutputStream;

/**
 * Declared abstract so that getInstance can build the single instance as an anonymous subclass
 * that supplies the logger.
 */
public abstract class DownloadService extends BaseSwingWorkerProvider {

    private static final String TAG = DownloadService.class.getSimpleName();
    public static final String TASK_ID = "FMTHREADS.DOWNLOAD_SERVICE_TASK";
    /**
     * Longest idle wait of the worker loop between passes; addEventToWork can cut it short by
     * waking the monitor.
     */
    private static final long TIME_WAITING_MILLIS = 10 * 1000;
    /**
     * Longest wait for the cache manager to report that space was freed before a download counts
     * as having no room.
     */
    private static final long ORDER_CLEAR_TIME_WAITING_MS = 45 * 1000;

    /**
     * Holds the item being downloaded during one attempt and null between attempts;
     * isTrackDownloadingRightNow reads it from other threads.
     */
    private final Model<DownloadQueueItem> downloadQueueItemModel = new Model<>(null);

    /**
     * Pending wake-up requests, guarded by synchronizing on the model; poll drains it completely,
     * so several requests collapse into one pass.
     */
    private volatile Model<List<Integer>> eventQueueModel = new Model<>(new ArrayList<Integer>());

    /**
     * Passed to the chunked file download and to the space-freeing wait so that those blocking
     * calls can be interrupted.
     */
    private final ThreadSleepBreaker threadSleepBreaker = createThreadSleepBreaker();

    /**
     * Static holder of the single instance, also used as the lock for creating and resetting it.
     */
    private static volatile Model<DownloadService> audioOrderSenderTaskModel = new Model<>(null);

    private static final boolean LOAD_NO_ENCRYPTED_FILES_TO_TEST = false;
    private static final boolean EXCHANGE_TARGET_AUDIO_FILE_TO_TEST = false;

    public static void register() {
        // Registers the shared instance, creating it on first use, with the background task
        // manager under TASK_ID.
        BackgroundTaskManager.registerTaskInstance(TASK_ID, getInstance());
    }

    /**
     * Lazily creates the instance inside the lock, so concurrent first calls still share one
     * object.
     */
    public static DownloadService getInstance() {
        DownloadService result = null;
        synchronized(audioOrderSenderTaskModel) {
            if(audioOrderSenderTaskModel.getObject() == null) {
                audioOrderSenderTaskModel.setObject(new DownloadService() {
                    @Override
                    public IAppLogger getAppLogger() {
                        return Provider.getAppLogger();
                    }
                });
            }
            result = audioOrderSenderTaskModel.getObject();
        }
        return result;
    }

    /**
     * Stops the current worker thread if any and drops the instance, so the next getInstance
     * builds a fresh one; the value returned is the just-cleared holder content, which is null.
     */
    public static DownloadService reset() throws Throwable {
        // Stopping the thread waits on it, so this must not run on the UI thread.
        ThreadType.checkNoVisualThread();
        DownloadService result = null;
        synchronized(audioOrderSenderTaskModel) {
            if(audioOrderSenderTaskModel.getObject() != null) {
                audioOrderSenderTaskModel.getObject().stopThread();
            }
            audioOrderSenderTaskModel.setObject(null);
            result = audioOrderSenderTaskModel.getObject();
        }
        return result;
    }

    /**
     * Private, so the only instances are the anonymous subclass created in getInstance.
     */
    private DownloadService() {
    }

    @Override
    public String getCurrThreadNameBeginPart() {
        return TASK_ID;
    }

    @Override
    protected void swingWorkerProc() {
        boolean exit = false;
        ((CountDownLatch) allThreadsThrustStarted.getObject()).countDown();
        System.out.println(DownloadService.TAG+" was started");
        while(true) {
            try {
                // Exits the loop only when the swing worker is cancelled; stop requests are
                // handled through the exception below instead.
                exit = needToCancelSwingWorker(swingWorker);
                if(exit) {
                    break;
                }
                throwHandledStopThreadExceptionIfNecessary();
                doWork();
                throwHandledStopThreadExceptionIfNecessary();
                sleepMonitor(swingWorkerMonitor, TIME_WAITING_MILLIS);
            } catch(HandledStopThreadException ex1) {
                ((CountDownLatch) waiterUntilInterrupted.getObject()).countDown();
                getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
                sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 300000);
            } catch(Throwable ex) {
                // Any other failure is logged and followed by a 5000 ms pause, so a repeating
                // error cannot spin the loop.
                processErrorAndsleepAfterThrowInMainProcedures(ex, 5000);
            }
        }
    }

    /**
     * Drains wake-up events, running one processing pass per event. The pass runs before the null
     * test, so processing runs even when the queue was empty: for example with one queued event
     * the loop processes, polls null, processes again and only then exits.
     */
    protected void doWork() throws Throwable {
        throwHandledStopThreadExceptionIfNecessary();

        boolean exit = false;
        Integer event = null;
        do {
            event = poll();
            throwHandledStopThreadExceptionIfNecessary();
            processNextEventWithNullCheck(event);
            throwHandledStopThreadExceptionIfNecessary();

            // Pause between passes, applied after every pass including the last.
            sleepForStandardInterval();

            if(event == null || needToCancelSwingWorker(swingWorker)) {
                exit = true;
                break;
            } else {
                continue;
            }
        } while(!exit);
    }

    /**
     * Requests a processing pass from any thread: enqueues a marker value and wakes the monitor so
     * the 10 s wait ends early.
     */
    public void addEventToWork() {
        try {
            synchronized(eventQueueModel) {
                eventQueueModel.getObject().add((Integer)0);
            }
            wakeUpSwingWorkerMonitor();
        } catch(Exception ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Returns the first queued event or null, and always clears the whole list, so three quick
     * addEventToWork calls yield a single non-null poll followed by null.
     */
    protected Integer poll() {
        Integer result = null;
        synchronized(eventQueueModel) {
            List<Integer> eventQueue = eventQueueModel.getObject();
            if(!CollectionUtilsFm.isEmpty(eventQueue)) {
                result = eventQueue.get(0);
            }
            eventQueue.clear();
            eventQueueModel.setObject(eventQueue);
        }
        return result;
    }

    /**
     * Before a fresh audio download, removes the whole directory that holds the track's m3u8 file,
     * so chunks from an earlier attempt cannot mix with the new playlist.
     */
    protected void deleteOldFolderForAudioTrackIfNeed(DownloadQueueItem item) throws Throwable {
        ThreadType.checkNoVisualThread();
        Objects.requireNonNull(item);
        // Audio only; a video item here throws.
        AnyValueCheckers.throwIfTrue(item.getDownloadingTrack().getTrack().getContentType().isVideo());
        File trackFileOld = getCacheUtils().getCachedFileReadOnly(getAppLogger(),
                Config.getFileCacheFolder(),
                item.getTrackIdent(),
                CacheUtilsFileType.M3U8_FILE,
                null
            );
        File trackDirOld = trackFileOld.getParentFile();
        getFilesUtilsAll().deleteRecursive(trackDirOld);
    }

    /**
     * Before a video download, deletes every file in the track directory except the temporary
     * file, so an unfinished partial download survives and can be resumed while any older
     * completed file is removed.
     */
    protected void deleteOldFolderForVideoTrackIfNeed(DownloadQueueItem item, File cachedFile, File tmpFile) throws Throwable {
        ThreadType.checkNoVisualThread();
        Objects.requireNonNull(item);
        AnyValueCheckers.throwIfFalse(item.getDownloadingTrack().getTrack().getContentType().isVideo());
        Objects.requireNonNull(cachedFile);
        Objects.requireNonNull(tmpFile);

        File trackDir = cachedFile.getParentFile();
        File[] files = trackDir.listFiles();
        if(!CollectionUtilsFm.isEmpty(files)) {
            for(File file : files) {
                boolean equals = file.getAbsolutePath().equals(tmpFile.getAbsolutePath());
                if(!equals) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Empty hook called at the start of each pass and after each attempt; a subclass may set file
     * permissions on the cache folders here.
     */
    protected void setRightsForFolders() throws Throwable {
    }

    /**
     * Downloads queued items in a loop, one per iteration, until a precondition fails or no item
     * remains; every return yields false. Each iteration checks cache conversion, a blocked
     * player, connectivity and online playback, each of which pauses 1 s and returns, then
     * validates and downloads the queue head.
     */
    protected boolean processNextEventWithNullCheck(Integer event) throws Throwable {
        // Taken once and reused by every iteration for the capacity check.
        CacheManager cacheManager = CacheManager.getInstance();

        while(true) {
            throwHandledStopThreadExceptionIfNecessary();
            setRightsForFolders();

            boolean cacheUpgradingInProgress = CacheConverter.getInstance().getCacheUpdatingInProgress();
            if(cacheUpgradingInProgress) {
                getThreadUtils().safeSleep(1000);
                return false;
            }

            boolean hasPlayerBlocked = Provider.getAppWrapper().getPlayer().isBlocked();
            if(hasPlayerBlocked) {
                getAppLogger().logError(TAG, "DownloadService finished. The CustomPlayer is blocked.", null);
                getThreadUtils().safeSleep(1000);
                return false;
            }

            boolean online = AppManager.getInstance().isOnline();
            if(!online) {
                getThreadUtils().safeSleep(1000);
                return false;
            }

            boolean currTrackPlayingOnline = isCurrTrackPlayingOnline();
            if(currTrackPlayingOnline) {
                getThreadUtils().safeSleep(1000);
                return false;
            }

            DownloadQueue downloadQueue = Provider.getAppWrapper().getDownloadQueue();
            // Makes the queue head the current item; each skip path below resets current to null
            // and continues, so the head is read again on the next iteration.
            downloadQueue.setCurrent(downloadQueue.getFirst());
            // Clears any progress alert left from the previous item before the next one is chosen.
            Provider.getAppWrapper().getAlerts().clearAlert(ApplicationAlertsEnum.PROCESS_DOWNLOADING_ALERT);
            DownloadQueueItem item = downloadQueue.getCurrent();
            if(item == null) {
                return false;
            }

            if(item.getDownloadingTrack() == null) {
                getAppLogger().logError(TAG, "item.getDownloadingTrack() is null", null);
                downloadQueue.setCurrent(null);
                continue;
            }
            if(item.getDownloadingTrack().getTrack() == null) {
                getAppLogger().logError(TAG, "item.getDownloadingTrack().getTrack() is null", null);
                downloadQueue.setCurrent(null);
                continue;
            }
            if(StringUtils.isEmpty(item.getTrackIdent())) {
                getAppLogger().logError(TAG, "item.trackIdent is null", null);
                downloadQueue.setCurrent(null);
                continue;
            }
            // An item without a URL is also reported through publishError, which marks the track
            // row and deletes its files.
            if(StringUtils.isEmpty(item.getUrlMustBe())) {
                getAppLogger().logError(TAG, "item.url is null for track " + item.getTrackIdent(), null);
                downloadQueue.setCurrent(null);
                publishError(item, null);
                continue;
            }

            // Refreshes the item's track info from the stored cache row, so decisions below use
            // the database state, not the state when the item was queued.
            PlaylistBaseTrack updatedPlaylistBaseTrack = getDbApiRead().getStreamCacheInfo(item.getTrackIdent());
            if(updatedPlaylistBaseTrack != null) {
                TrackInfo trackInfo = new TrackInfo(updatedPlaylistBaseTrack);
                item.setTrackInfo(trackInfo);
            }

            if(item.getTrackInfo() == null) {
                getAppLogger().logError(TAG, String.format("track not exists [%s]", item.getTrackIdent()), null);
                downloadQueue.setCurrent(null);
                publishError(item, null);
                continue;
            }

            // Items that need no re-download are dropped from current and the loop moves to the
            // next head.
            boolean needToReDownload = PlaylistBaseTrack.isNeedToReDownload(updatedPlaylistBaseTrack, updatedPlaylistBaseTrack != null && updatedPlaylistBaseTrack.loaded);
            if(needToReDownload) {
            } else {
                downloadQueue.setCurrent(null);
                continue;
            }

            // The expected size from the track info becomes the size used for the capacity check
            // and progress reporting.
            item.getDownloadingTrack().setDataSize(item.getTrackInfo().sizeMustBe);
            item.updatePlaylistBaseTrack(updatedPlaylistBaseTrack);

            {
                // A positive value is the number of bytes missing for this track;
                // tryFreeSpaceIfNeed then asks for 1.5 times that amount.
                long spaceNeeded = cacheManager.checkCapacity(item.getDownloadingTrack().getDataSize());
                if(spaceNeeded > 0) {
                    boolean successCleared = tryFreeSpaceIfNeed(item, spaceNeeded);
                    if(!successCleared) {
                        // If space could not be freed, a cache-full error alert is shown and the
                        // pass ends after 2 s; the item stays queued for the next pass.
                        Provider.getAppWrapper().getAlerts().setAlert(ApplicationAlertsEnum.CACHE_ALERT,
                            ApplicationAlerts.CacheSizeAlerts.WARN_CACHE_FULL.getText(),
                            ApplicationAlertsType.TYPE_ERROR);

                        // CASE: cache is full
                        getAppLogger().logError(TAG, "service finished, cache is full", null);
                        ThreadUtils.getInstance().safeSleep(2000);
                        return false;
                    }
                }
            }

            // download
            throwHandledStopThreadExceptionIfNecessary();
            boolean hasError = false;
            DownloadResult downloadResult = DownloadResult.NO_DOWNLOADED;
            // Collects error texts from every download step; the finally block uses it to tell
            // network loss from other failures.
            Model<StringBuilder> sbErrorModel = new Model<>(new StringBuilder(""));
            long startDownloadTimeMs = System.currentTimeMillis();
            try {
                // Publishes the item as current for isTrackDownloadingRightNow and for the order
                // log updates in the finally block.
                downloadQueueItemModel.setObject(item);
                // Reporting 0 % already runs the preemption checks, so a download can be
                // interrupted before any byte is fetched.
                publishDownloadingProgress(item, 0);

                // When this is false nothing is fetched, and the finally block decides success
                // from the files already on disk.
                boolean needToReDownloadReally = item.isNeedToReDownloadTrackReally();
                if(needToReDownloadReally) {
                    if(item.getDownloadingTrack().getTrack().getContentType().isVideo()) {
                        // Video has no chunk list; the track info is only marked as started, then
                        // its chunks are cleared after the single-file download.
                        item.getTrackInfo().startDownloading();

                        boolean downloadLargeFileSuccess = downloadLargeFileAsSafe(item, sbErrorModel);
                        if(!downloadLargeFileSuccess) {
                            hasError = true;
                        }

                        item.getTrackInfo().assignChunks(null);
                    } else {
                        // A download already started for this item is resumed: the old folder is
                        // kept and the playlist is not fetched again, so only chunks not yet
                        // marked loaded are fetched.
                        if(!item.getTrackInfo().isDownloadStarted()) {
                            deleteOldFolderForAudioTrackIfNeed(item);
                        }

                        // m3u8
                        M3u8Holder m3u8Holder = null;
                        if(!item.getTrackInfo().isDownloadStarted()) {
                            item.getTrackInfo().startDownloading();
                            // Fetches the playlist bypassing the server cache and stores it
                            // encrypted; the returned bytes are parsed here to get the chunk list.
                            byte[] file = downloadM3u8FileAsSafe(item, item.getUrlMustBe(), true, sbErrorModel);
                            if(file != null) {
                                throwHandledStopThreadExceptionIfNecessary();
                                M3u8Parser m3U8Parser = new M3u8Parser(getAppLogger());
                                m3u8Holder = m3U8Parser.parseByteArrayAsSafe(file);
                                if(m3u8Holder == null) {
                                    getAppLogger().logError(TAG, String.format("error m3u8Holder parsing [%s]", item.getTrackIdent()), null);
                                    hasError = true;
                                    // A continue inside try still runs the finally block, which
                                    // reports the error before the next iteration starts.
                                    continue;
                                }
                                throwHandledStopThreadExceptionIfNecessary();
                                // The parsed chunk list defines what getUnloadedChunk hands out
                                // below and what counts toward progress.
                                item.getTrackInfo().assignChunks(m3u8Holder.getTsFiles());
                            } else {
                                // CASE: m3u8 not downloaded
                                hasError = true;
                                continue;
                            }
                        }
                        // ts
                        {
                            // Fetches chunks until none are unloaded; each success marks the chunk
                            // loaded, so a later pass resumes where this one stopped. The first
                            // failing chunk sets hasError and stops the loop.
                            for(OneTsFile unloadedTsFile=item.getTrackInfo().getUnloadedChunk(); unloadedTsFile != null; unloadedTsFile=item.getTrackInfo().getUnloadedChunk()) {
                                // Progress is reported before each chunk, which is also where
                                // preemption checks can throw.
                                publishDownloadingProgress(item, item.getTrackInfo().getDownloadingProgress());
                                byte[] file = downloadTsFileAsSafe(item, unloadedTsFile, false, sbErrorModel);
                                if(file != null) {
                                    item.getTrackInfo().putChunk(unloadedTsFile, true);
                                } else {
                                    hasError = true;
                                    break;
                                }
                                throwHandledStopThreadExceptionIfNecessary();
                            }
                        }
                    }
                }
            } catch(CurrTrackPlayingOnlineException ex1) {
                getAppLogger().logError(TAG, "", ex1);
                downloadResult = DownloadResult.HAS_CURR_TRACK_PLAYING_ONLINE_EXCEPTION;
            } catch(NeedToBreakThreadForDownloadOrderTrackException ex2) {
                getAppLogger().logError(TAG, "", ex2);
                downloadResult = DownloadResult.HAS_NEED_TO_BREAK_THREAD_FOR_DOWNLOAD_ORDER_TRACK_EXCEPTION;
            } catch(Throwable ex) {
                getAppLogger().logError(TAG, "", ex);
            } finally {
                long endDownloadTimeMs = System.currentTimeMillis();
                boolean successDownloaded = false;

                // Success needs both no recorded error and a complete set of files on disk; a
                // preempted partial download fails the disk check.
                if(!hasError) {
                    boolean hasChuncsCorrected = checkParseAllChunks(item.getTrackIdent(), item.getUrlMustBe());
                    if(hasChuncsCorrected) {
                        successDownloaded = true;
                    }
                }

                if(successDownloaded) {
                    exchangeM3u8FileIfNeedToTestAsSafe(item);

                    // finalizations
                    {
                        downloadResult = DownloadResult.DOWNLOADED;
                        publishDone(item);
                        // The model still holds the item here because it is cleared only at the
                        // end of this block.
                        updateOrderLogWhenSuccessDownloadingAsSafe(downloadQueueItemModel.getObject(), downloadResult, startDownloadTimeMs, endDownloadTimeMs);
                        // After an order track finishes, the order queue is rebuilt at once.
                        fastRebuildOrderQueue(downloadQueueItemModel.getObject());
                    }
                } else {
                    // Preempted downloads are not errors: the track row, its files and the order
                    // state stay untouched so the download can continue later.
                    if(
                           downloadResult == DownloadResult.HAS_CURR_TRACK_PLAYING_ONLINE_EXCEPTION
                        || downloadResult == DownloadResult.HAS_NEED_TO_BREAK_THREAD_FOR_DOWNLOAD_ORDER_TRACK_EXCEPTION
                    ) {
                    } else {
                        // Marks the track row and deletes its files, marks an order as not done
                        // when the failure is not network loss, then triggers a network check if
                        // the connection looks lost.
                        publishError(item, sbErrorModel);
                        setNotDoneForOrderTrackAsSafe(downloadQueueItemModel.getObject(), sbErrorModel, downloadResult, startDownloadTimeMs, endDownloadTimeMs);
                        refreshInetConnectionIfNeed(sbErrorModel);
                    }
                }

                // Clears the current item before the next iteration picks the queue head again.
                downloadQueueItemModel.setObject(null);
                downloadQueue.setCurrent(null);
                setRightsForFolders();
            }

            // Short pause between consecutive items.
            ThreadUtils.getInstance().safeSleep(300);
        }
    }

    /**
     * For order tracks only, appends a successful download row to the stored order log. Reading
     * and writing happen under the DbApiWrite lock, so concurrent writers cannot lose each other's
     * updates; failures are only logged.
     */
    protected void updateOrderLogWhenSuccessDownloadingAsSafe(DownloadQueueItem downloadQueueItem, DownloadResult downloadResult, long startDownloadTimeMs, long endDownloadTimeMs) {
        if(downloadQueueItem.getDownloadQueueTrackEnum() != DownloadQueueTrackEnum.ORDERS) {
            return;
        }
        Long audioOrderServerId = null;
        try {
            synchronized(getDbApiWrite()) {
                Long audioOrderId = downloadQueueItem.getDownloadingTrack().getAudioOrderId();
                AudioOrder audioOrder = getDbApiRead().getAudioOrderById(getAppLogger(), getObjectMapper(), audioOrderId);
                audioOrderServerId = audioOrder.getServerId();
                // A successful download never records missing internet in the player states.
                boolean hasInetApsentErr = false;
                audioOrder = fillOrderLogDownloadProcess(audioOrder, downloadResult, startDownloadTimeMs, endDownloadTimeMs, hasInetApsentErr);
                getDbApiWrite().audioOrderUpdate(getAppLogger(), getObjectMapper(), Arrays.asList(audioOrder));
            }
        } catch(Throwable ex) {
            String message = AudioOrder.makeErrorMessage("addLogsToOrderTracksAsSafe", audioOrderServerId);
            getAppLogger().infoForAudioOrderLog(TAG, message, ex);
        }
    }

    /**
     * Appends one download row to the order's log and writes the log back onto the same order
     * object, which is then returned.
     */
    protected AudioOrder fillOrderLogDownloadProcess(AudioOrder audioOrder, DownloadResult downloadResult, long startDownloadTimeMs, long endDownloadTimeMs, boolean hasInetApsentErr) throws Throwable {
        OrderLog orderLog = audioOrder.getOrderLog();
        OrderLogDownloadProcess downloadProcess = audioOrder.getOrderLog().getOrderLogDownloadProcess();
        OrderLogDownloadProcessOneRow newRow = createOrderLogDownloadProcessOneRow(audioOrder.getCommandState(), downloadResult, startDownloadTimeMs, endDownloadTimeMs, hasInetApsentErr);
        downloadProcess.addOrderLogDownloadProcessOneRow(newRow);
        orderLog.setOrderLogDownloadProcess(downloadProcess);
        audioOrder.setOrderLog(orderLog);
        return audioOrder;
    }

    /**
     * Builds one log row: the current time, the download start and end times, the local order
     * state, a success flag true only for DOWNLOADED, and the player states when a player exists.
     */
    protected OrderLogDownloadProcessOneRow createOrderLogDownloadProcessOneRow(AudioOrderCommandStateEnum currOrderState, DownloadResult downloadResult,
            long startDownloadTimeMs, long endDownloadTimeMs, boolean hasInetApsentErr) throws Throwable {
        OrderLogDownloadProcessOneRow oneRow = new OrderLogDownloadProcessOneRow();
        oneRow.setTime(new OrderLogDblTime(new Date().getTime()));
        oneRow.setStartDownloadingTime(new OrderLogDblTime(startDownloadTimeMs));
        oneRow.setEndDownloadingTime(new OrderLogDblTime(endDownloadTimeMs));
        oneRow.setLocalState(currOrderState);
        boolean successDownloading = false;
        if(downloadResult == DownloadResult.DOWNLOADED) {
            successDownloading = true;
        }
        oneRow.setSuccessDownloading(successDownloading);

        if(getCustomPlayer() != null) {
            OrderLogPlayerStates playerStates = getCustomPlayer().getOrderLogPlayerStates();
            // Marks internet as absent in the recorded player states when the failure text shows
            // network loss.
            if(hasInetApsentErr) {
                playerStates.setInetPresent(false);
            }
            oneRow.setPlayerStates(playerStates);
        }

        return oneRow;
    }

    protected CustomPlayer getCustomPlayer() {
        return Provider.getAppWrapper().getPlayer();
    }

    /**
     * For order tracks, turns a failed download into the NOT_DONE state with an error description
     * and a log row, then asks the download queue task to rebuild. Nothing changes when offline or
     * when the error text shows network loss, so such orders stay pending and are retried.
     */
    protected void setNotDoneForOrderTrackAsSafe(DownloadQueueItem downloadQueueItem, Model<StringBuilder> sbErrorModel, DownloadResult downloadResult, long startDownloadTimeMs, long endDownloadTimeMs) {
        if(downloadQueueItem.getDownloadQueueTrackEnum() != DownloadQueueTrackEnum.ORDERS) {
            return;
        }
        Long audioOrderServerId = null;
        try {
            boolean hasOnline = AppManager.getInstance().isOnline();
            boolean hasInetApsentErr = NetUtils.isInetApsentErr(sbErrorModel.getObject());
            if(hasOnline && !hasInetApsentErr) {
                synchronized(getDbApiWrite()) {
                    Long audioOrderId = downloadQueueItem.getDownloadingTrack().getAudioOrderId();
                    AudioOrder audioOrder = getDbApiRead().getAudioOrderById(getAppLogger(), getObjectMapper(), audioOrderId);
                    audioOrderServerId = audioOrder.getServerId();
                    // Orders already NOT_DONE or NOT_DONE_DELIVERED are left alone, so repeated
                    // failures do not overwrite the state or add log rows.
                    if(audioOrder.getCommandState() != AudioOrderCommandStateEnum.NOT_DONE
                         && audioOrder.getCommandState() != AudioOrderCommandStateEnum.NOT_DONE_DELIVERED
                    ) {
                        audioOrder.setCommandState(AudioOrderCommandStateEnum.NOT_DONE);
                        String error = AudioOrderStateSenderTask.createLastErrorDescrWhenDownloadErr(
                            audioOrder.getLocalDateTimeMs(),
                            audioOrder.getTrackIdent(),
                            audioOrder.getServerId(),
                            downloadQueueItem.getUrlMustBe()
                        );
                        audioOrder.setFailedDescr(error);

                        audioOrder = fillOrderLogDownloadProcess(audioOrder, downloadResult, startDownloadTimeMs, endDownloadTimeMs, hasInetApsentErr);
                        getDbApiWrite().audioOrderUpdate(getAppLogger(), getObjectMapper(), Arrays.asList(audioOrder));
                        DownloadQueueTask.getInstance().addEventToReBuild();
                    }
                }
            }
        } catch(Throwable ex) {
            String message = AudioOrder.makeErrorMessage("setNotDoneForOrderTrackAsSafe", audioOrderServerId);
            getAppLogger().logError(TAG, message, ex);
        }
    }

    protected void exchangeM3u8FileIfNeedToTestAsSafe(DownloadQueueItem item) {
        // to test
    }

    protected ObjectMapper getObjectMapper() {
        return Provider.getAppWrapper().getJacksonMapper();
    }

    /**
     * When offline or the errors show network loss, asks the network check service to run and
     * waits 2 s before the next item.
     */
    protected void refreshInetConnectionIfNeed(Model<StringBuilder> sbErrorModel) {
        boolean hasOnline = AppManager.getInstance().isOnline();
        boolean hasInetApsentErr = NetUtils.isInetApsentErr(sbErrorModel.getObject());
        if(!hasOnline || hasInetApsentErr) {
            CheckNetworkService.getInstance().addEventToWork();
            ThreadUtils.getInstance().safeSleep(2000);
        }
    }

    protected void fastRebuildOrderQueue(DownloadQueueItem downloadQueueItem) {
        if(downloadQueueItem.getDownloadQueueTrackEnum() == DownloadQueueTrackEnum.ORDERS) {
            // fastRebuildOrderQueue
            getQueuesContainer().fastRebuildOrderQueueAsSafe();
        }
    }

    protected QueuesContainer getQueuesContainer() {
        return Provider.getAppWrapper().getQueuesWrapper().getQueuesContainer();
    }

    /**
     * Checks the cache for a complete track: a URL ending in ".mp4" needs only the cached file to
     * exist; otherwise the cached playlist is decrypted with the session keys, must be valid, and
     * every chunk it lists must exist. For example, a playlist with three chunks where the second
     * file is missing gives false.
     */
    protected boolean checkParseAllChunks(String streamIdent, String tracksUrl) {
        boolean success = false;
        CacheUtilsFileType cacheUtilsFileType = CacheUtilsFileType.M3U8_FILE;
        if(tracksUrl.endsWith(".mp4")) {
            cacheUtilsFileType = CacheUtilsFileType.MP4_FILE;
        }
        File cachedFile = getCacheUtils().getCachedFileReadOnly(getAppLogger(), Config.getFileCacheFolder(), streamIdent, cacheUtilsFileType, null);
        // A missing path or missing file leaves the result false.
        if(cachedFile != null) {
            if(cachedFile.exists()) {
                if(cacheUtilsFileType == CacheUtilsFileType.M3U8_FILE) {
                    M3u8Parser m3U8Parser = new M3u8Parser(getAppLogger());
                    M3u8Holder m3UHolder = m3U8Parser.parseFile(cachedFile, Provider.getAppWrapper().getPrivateSession().encKeys, false);
                    boolean valid = M3u8Holder.isValid(m3UHolder);
                    if(valid) {
                        success = true;
                        // Starts from true and falls to false at the first missing chunk.
                        for(OneTsFile oneTsFile : m3UHolder.getTsFiles()) {
                            oneTsFile.getUrl();
                            File f = getCacheUtils().getCachedFileReadOnly(
                                getAppLogger(),
                                Config.getFileCacheFolder(),
                                streamIdent,
                                CacheUtilsFileType.TS_FILE,
                                oneTsFile.getShortFileName()
                            );
                            if(f != null && f.exists()) {
                            } else {
                                success = false;
                                break;
                            }
                        }
                    }
                } else {
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * one file (mp4)
     */
    private boolean downloadLargeFileAsSafe(DownloadQueueItem item, Model<StringBuilder> sbErrorModel) throws Throwable {
        // Downloads one video file in resumable portions into a temporary file, then renames it to
        // the final cache name. Errors are appended to sbErrorModel and yield false, except the
        // two preemption exceptions, which propagate.
        boolean success = false;
        try {
            ThreadType.checkNoVisualThread();
            String shortFileName = M3u8Parser.parseShortFileNameByTsUrl(item.getUrlMustBe());
            File cachedFile = getCacheUtils().getCachedMp4FileWhenSaveNewFile(getAppLogger(),
                    Config.getFileCacheFolder(),
                    item.getTrackIdent(),
                    shortFileName);
            // The temporary name is the final name plus ".tmp"; the cleanup below keeps it.
            File tmpFile = new File(cachedFile.getParentFile(), getTmpFilename(cachedFile.getName()));

            deleteOldFolderForVideoTrackIfNeed(item, cachedFile, tmpFile);

            // The path and temporary file are resolved again after the cleanup, and the download
            // uses these values.
            cachedFile = getCacheUtils().getCachedMp4FileWhenSaveNewFile(getAppLogger(),
                Config.getFileCacheFolder(),
                item.getTrackIdent(),
                shortFileName);

            tmpFile = new File(cachedFile.getParentFile(), getTmpFilename(cachedFile.getName()));

            FmApiClient.FileDownloader fileDownloader = new FmApiClient.FileDownloader(item.getUrlMustBe(), tmpFile);
            long readed = -1;
            int percentDone = 0;
            // The loop starts at -1 and ends once a call reads 0 bytes.
            while(readed != 0) {
                // downloads in portions of 1 MB
                readed = fileDownloader.downloadFileWithResume(threadSleepBreaker, 1048576L);
                // The source size comes from the downloader; a size of 0 or less aborts with an
                // error, which also avoids dividing by zero.
                long fileSize = fileDownloader.getSourceSize();
                long downloadedSize = fileDownloader.getDownloadedSize();
                if(fileSize <= 0) {
                    throw new RuntimeException(String.format("Invalid content size, size = 0 [%s]", item.getUrlMustBe()));
                } else {
                    // Example: 3,145,728 of 10,485,760 bytes gives 30 %; integer division rounds
                    // down.
                    percentDone = (int) (downloadedSize * 100 / fileSize);
                }
                throwHandledStopThreadExceptionIfNecessary();
                // Per-portion progress also runs the preemption checks, which may throw and end
                // the download.
                publishDownloadingProgress(item, percentDone);
            }
            {
                boolean tmpFileExists = tmpFile.exists();
                if(!tmpFileExists) {
                    throw new FmApiClient.FileWriteException(String.format("Temporary downloading file not exists [%s]", tmpFile.getName()));
                }
                boolean cachedFileExists = cachedFile.exists();
                // An existing final file is deleted first, since File.renameTo may fail when the
                // target exists on some platforms.
                if(cachedFileExists) {
                    boolean success1 = cachedFile.delete();
                    if(!success1) {
                        throw new FmApiClient.FileWriteException(String.format("Can't delete downloading file [%s]", cachedFile.getName()));
                    }
                }

                // real rename
                boolean successRenamed = tmpFile.renameTo(cachedFile);
                if(!successRenamed) {
                    throw new FmApiClient.FileWriteException(String.format("Unsuccessful renaming temporary file [%s] to [%s]", tmpFile.getName(), cachedFile.getName()));
                }
            }
            success = true;
        } catch(Throwable ex) {
            String errAsText = getConvertUtils().convertThrowableToString(ex);
            sbErrorModel.getObject().append("\n").append(errAsText);
            getAppLogger().logError(TAG, "", ex);
            // Rethrows only the preemption exceptions so the caller's handlers can set the
            // matching result; all other errors end as a false result.
            throwIfExceptionIsBreaking(ex);
        }
        return success;
    }

    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

    /**
     * detects and throw exceptions
     * @param ex
     * @throws Throwable
     */
    protected void throwIfExceptionIsBreaking(Throwable ex) throws Throwable {
        // Only these two types are treated as preemption; anything else returns without throwing.
        boolean isBreaking =    (ex instanceof CurrTrackPlayingOnlineException)
                             || (ex instanceof NeedToBreakThreadForDownloadOrderTrackException);
        if(isBreaking) {
            throw ex;
        }
    }

    private String getTmpFilename(String filename) {
        return filename + ".tmp";
    }

    /**
     * Fetches the playlist and saves it encrypted in the track's cache folder; returns the plain
     * bytes only when saving worked, otherwise null, with the error text appended to sbErrorModel.
     */
    private byte[] downloadM3u8FileAsSafe(DownloadQueueItem item, String fileUrl, boolean skipServerCache, Model<StringBuilder> sbErrorModel) {
        byte[] dataResult = null;
        try {
            ThreadType.checkNoVisualThread();
            byte[] data = Provider.getAppWrapper().getApiClient().downloadFile(fileUrl, skipServerCache);
            String shortFileName = M3u8Parser.parseShortFileNameByTsUrl(fileUrl);
            File m3u8FileOnDisk = getCacheUtils().getCachedM3u8FileWhenSaveNewFile(
                    getAppLogger(),
                    Config.getFileCacheFolder(),
                    item.getTrackIdent(),
                    shortFileName
                );
            File file = saveM3u8OrTsFileToCache(getAppLogger(), data, m3u8FileOnDisk, fileUrl);
            if(file != null) {
                dataResult = data;
            }
        } catch(Throwable e) {
            String errAsText = getConvertUtils().convertThrowableToString(e);
            sbErrorModel.getObject().append("\n").append(errAsText);
            String message = "downloadFile: Failed download url " + fileUrl;
            getAppLogger().logError(TAG, message, e);
        }
        return dataResult;
    }

    /**
     * Fetches one chunk, checks its hash, and saves it encrypted under the chunk's short name;
     * returns the bytes only when saving worked, null otherwise. A hash mismatch throws before
     * saving, so a bad chunk is never written.
     */
    private byte[] downloadTsFileAsSafe(DownloadQueueItem item, OneTsFile tsFile, boolean skipServerCache, Model<StringBuilder> sbErrorModel) {
        String fileUrl = tsFile.getUrl();
        byte[] dataResult = null;
        try {
            ThreadType.checkNoVisualThread();
            byte[] data = Provider.getAppWrapper().getApiClient().downloadFile(fileUrl, skipServerCache);
            checkMs5HashIfNeed(fileUrl, data, tsFile);
            File tsFileOnDisk = getCacheUtils().getCachedTsFileWhenSaveNewFile(
                getAppLogger(),
                Config.getFileCacheFolder(),
                item.getTrackIdent(),
                tsFile.getShortFileName()
            );
            File file = saveM3u8OrTsFileToCache(getAppLogger(), data, tsFileOnDisk, fileUrl);
            if(file != null) {
                dataResult = data;
            }
        } catch(Throwable e) {
            String errAsText = getConvertUtils().convertThrowableToString(e);
            sbErrorModel.getObject().append("\n").append(errAsText);
            String message = "downloadFile: Failed download url " + fileUrl;
            getAppLogger().logError(TAG, message, e);
        }
        return dataResult;
    }

    /**
     * Compares the md5 hash of a downloaded .ts chunk with the one given in the playlist.
     */
    protected void checkMs5HashIfNeed(String fileUrl, byte[] data, OneTsFile oneTsFile) throws Throwable {
        // Checks only URLs ending in ".ts" when a chunk entry is given; other URLs pass unchecked.
        boolean belongUrlTsFileEnding = fileUrl.endsWith(".ts");
        if(belongUrlTsFileEnding) {
            if(oneTsFile != null) {
                String etalonMd5Hash = oneTsFile.getMd5hash();
                String calculatedMd5Hash = MD5Hash.getHashStr(data);
                // Null-safe, so a chunk entry without a hash mismatches any computed hash and
                // fails.
                boolean equals = ObjectUtils.nullSafeEquals(etalonMd5Hash, calculatedMd5Hash);
                if(!equals) {
                    String message = String.format("md5 hashes is not equals for chank with url = %s", fileUrl) +
                            String.format("\n md5 of chank from url (etalone) = %s", etalonMd5Hash) +
                            String.format("\n md5 of chank from bytes (calculated) = %s", calculatedMd5Hash);
                    throw new Exception(message);
                }
            }
        }
    }

    protected static EncryptUtils getEncryptUtils() {
        return EncryptUtils.getInstance();
    }

    /**
     * Save bytes as an encrypted file. Write errors are logged.
     * @return File, or null if writing failed
     */
    public static File saveM3u8OrTsFileToCache(
        IAppLogger appLogger,
        byte[] fileBytes,
        File fileToSaveFull,
        String fileUrl
    ) throws Throwable {
        // Writes the bytes encrypted with the session keys, replacing any existing file, and
        // creates missing parent folders first. On a write failure the partial file is deleted and
        // null is returned.
        File cachedFile = fileToSaveFull;
        cachedFile.getParentFile().mkdirs();

        boolean succesWrite = false;
        FileOutputStream fos = null;
        CipherOutputStream cipherOutputStream = null;
        try {
            // boolean append
            fos = new FileOutputStream(cachedFile, false);
            PrivateSession session = Provider.getAppWrapper().getPrivateSession();

            cipherOutputStream = new CipherOutputStream(fos, getEncryptUtils().getCipher(true, session.encKeys));
            cipherOutputStream.write(fileBytes);
            succesWrite = true;
        } catch(Throwable e) {
            appLogger.logError(TAG, String.format("saveCacheFile: write file failed [%s]", fileUrl), e);
        } finally {
            // Closing the cipher stream flushes the final encrypted block, so it is closed before
            // the underlying stream.
            getFilesUtilsAll().safeCloseCloseable(new Closeable[]{cipherOutputStream, fos});
        }
        if(!succesWrite) {
            cachedFile.delete();
            cachedFile = null;
        }
        return cachedFile;
    }

    /**
     * Returns the item currently downloading, or null between attempts.
     */
    public DownloadQueueItem getDownloadQueueItem() {
        DownloadQueueItem result = null;
        synchronized(downloadQueueItemModel) {
            result = downloadQueueItemModel.getObject();
        }
        return result;
    }

    protected static FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }

    /**
     * Reports a failed item: logs the URL, identifier and collected error text, saves the failure
     * state on the track row and deletes its files, then replaces the progress alert with an error
     * alert naming the track.
     */
    private void publishError(DownloadQueueItem item, Model<StringBuilder> sbErrorModel) throws Throwable {
        ThreadType.checkNoVisualThread();
        String message = "publishError: error download track url=" + item.getUrlMustBe() + ", trackIdent = " + item.getTrackIdent();
        if(sbErrorModel != null && sbErrorModel.getObject() != null) {
            message += sbErrorModel.getObject();
        }
        getAppLogger().logError(TAG, message, null);

        SaveTrackOperation saveTrackOperation = getSaveTrackOperationWhenError(sbErrorModel);
        updateTrackWhenLoadingError(item.getTrackIdent(), saveTrackOperation);

        Provider.getAppWrapper().getAlerts().clearAlert(ApplicationAlertsEnum.PROCESS_DOWNLOADING_ALERT);
        if(item.getDownloadingTrack() != null) {
            Provider.getAppWrapper().getAlerts().setError(
                Localization.getString(StringKeyFm.info_message_err_track_downloaded)
                 + ": " + item.getTrackName()
            );
        }
    }

    /**
     * Chooses how the track row records a failure. Only when online and the errors do not show
     * network loss is it a loading error; otherwise the track counts as not loaded without error.
     * For example, when offline the result is STO_TRACK_IS_NOT_LOADED_WO_ERRORS. A null model is
     * read as empty error text.
     */
    protected SaveTrackOperation getSaveTrackOperationWhenError(Model<StringBuilder> sbErrorModel) {
        boolean hasOnline = AppManager.getInstance().isOnline();
        StringBuilder sbErrorText = new StringBuilder("");
        if(sbErrorModel != null) {
            sbErrorText = sbErrorModel.getObject();
        }
        boolean hasInetApsentErr = NetUtils.isInetApsentErr(sbErrorText);
        SaveTrackOperation saveTrackOperation = SaveTrackOperation.STO_TRACK_IS_NOT_LOADED_WO_ERRORS;
        if(hasOnline && !hasInetApsentErr) {
            saveTrackOperation = SaveTrackOperation.STO_TRACK_WITH_LOADING_ERROR;
        }
        return saveTrackOperation;
    }

    /**
     * Acts only when a cache row exists for the identifier: saves the failure state under the
     * DbApiWrite lock, then deletes the track's cached files.
     */
    public void updateTrackWhenLoadingError(String streamIdent, SaveTrackOperation saveTrackOperation) throws Throwable {
        ThreadType.checkNoVisualThread();
        PlaylistBaseTrack ti = getDbApiRead().getStreamCacheInfo(streamIdent);
        if(ti != null) {
            getAppLogger().logError(TAG, String.format("updateTrackWhenLoadingError(setStreamError): track [%s]", streamIdent), null);
            synchronized(getDbApiWrite()) {
                getDbApiWrite().saveTrackInfo(ti.getTrackIdent(), saveTrackOperation, null);
            }
            getCacheUtils().deleteTrackFiles(getAppLogger(), Config.getFileCacheFolder(), streamIdent);
        }
    }

    protected CacheUtils getCacheUtils() {
        return CacheUtils.getInstance();
    }

    public DbApi getDbApi() {
        return Provider.getAppWrapper().getDbApi();
    }

    public DbApiRead getDbApiRead() {
        return getDbApi().getDbApiRead();
    }

    public DbApiWrite getDbApiWrite() {
        return getDbApi().getDbApiWrite();
    }

    /**
     * Marks the track cached, saves the loaded state with the expected quality under the
     * DbApiWrite lock, and replaces the progress alert with a done alert carrying the track
     * identifier.
     */
    private void publishDone(DownloadQueueItem item) {
        item.getTrackInfo().setCached(true);

        TrackQualityDescr trackQualityDescrMustBe = item.getDownloadingTrack().getTrack().trackQualityDescrMustBe;
        // save state into cache
        synchronized(getDbApiWrite()) {
            getDbApiWrite().saveTrackInfo(item.getTrackInfo().getIdent(), SaveTrackOperation.STO_LOADED, trackQualityDescrMustBe);
        }

        Provider.getAppWrapper().getAlerts().clearAlert(ApplicationAlertsEnum.PROCESS_DOWNLOADING_ALERT);
        Provider.getAppWrapper().getAlerts().setAlert(ApplicationAlertsEnum.DOWNLOAD_DONE_ALERT,
                Localization.getString(StringKeyFm.info_message_track_downloaded)
                 + ": " + item.getTrackName(),
                ApplicationAlertsType.TYPE_INFO,
                item.getTrackIdent()
        );
    }

    /**
     * Updates the percent and the progress alert, then runs both preemption checks; being called
     * before each chunk and after each video portion makes it the point where a running download
     * can be stopped.
     */
    private void publishDownloadingProgress(DownloadQueueItem item, int precentDone) throws Throwable {
        DownloadingTrack downloadingTrack = item.getDownloadingTrack();
        downloadingTrack.setPercentDone(precentDone);
        // The track name is used as it is, without translation.
        String anyText = downloadingTrack.getTrack().name; // must be not translated
        ProgressEventParam progressEventParam = new ProgressEventParam(
                ProgressEventType.DOWNLOAD_TRACK,
                anyText,
                downloadingTrack.getPercentDone(),
                downloadingTrack.getDataSize()
            );
        Provider.getAppWrapper().getAlerts().setProgressAlert(
                ApplicationAlertsEnum.PROCESS_DOWNLOADING_ALERT,
                ApplicationAlertsType.TYPE_INFO,
                progressEventParam
            );
        throwIfCurrTrackPlayingOnline();
        throwIfNeedToBreakThreadForDownloadOrderTrack(downloadingTrack);
    }

    protected VisualUtils getVisualUtils() {
        return Provider.getPlatformWrapper().getVisualUtils();
    }

    /**
     * Throws when order tracks are queued and the current download is not an order, so orders take
     * priority over other tracks.
     */
    protected void throwIfNeedToBreakThreadForDownloadOrderTrack(DownloadingTrack downloadingTrack) throws Throwable {
        boolean presentOrdersInQueue = getDownloadQueue().isPresentOrderTracksInQueue();
        if(presentOrdersInQueue) {
            if(downloadingTrack.getDownloadQueueTrackEnum() != DownloadQueueTrackEnum.ORDERS) {
                throw new NeedToBreakThreadForDownloadOrderTrackException();
            }
        }
    }

    /**
     * Throws while the current player track needs online playback, so downloading gives way to
     * streaming.
     */
    protected void throwIfCurrTrackPlayingOnline() throws Throwable {
        boolean currTrackPlayingOnline = isCurrTrackPlayingOnline();
        if(currTrackPlayingOnline) {
            String msg = "currTrackPlayingOnline = true. Track downloading in cache must be breaked!";
            throw new CurrTrackPlayingOnlineException(msg);
        }
    }

    protected DownloadQueue getDownloadQueue() {
        return Provider.getAppWrapper().getDownloadQueue();
    }

    /**
     * True only when a current player track exists and needs online playback.
     */
    protected boolean isCurrTrackPlayingOnline() {
        boolean result = false;
        PlayerTrack currTrack = Provider.getAppWrapper().getCurrentPlayerTrack();
        if(currTrack != null) {
            if(currTrack.isNeedToPlayOnline()) {
                result = true;
                String s = "currTrackPlayingOnline = true (!); track_ident = " + (currTrack.track == null ? "NULL" : currTrack.track.getTrackIdent())
                    + "; track_name = " + (currTrack.track == null ? "NULL" : currTrack.track.name);
            }
        }
        return result;
    }

    protected BuildConfigHelper getBuildConfigHelper() {
        return BuildConfigHelper.getInstance();
    }

    /**
     * True only when the given track matches the item being downloaded by identifier and that
     * item's download has started; a null argument or no current item gives false.
     */
    public boolean isTrackDownloadingRightNow(PlaylistBaseTrack playlistBaseTrack) {
        boolean downloading = false;
        DownloadQueueItem downloadQueueItem = getDownloadQueueItem();
        if(playlistBaseTrack != null && downloadQueueItem != null) {
            if(ObjectUtils.nullSafeEquals(downloadQueueItem.getTrackIdent(), playlistBaseTrack.getTrackIdent())) {
                if(downloadQueueItem.getTrackInfo() != null) {
                    if(downloadQueueItem.getTrackInfo().isDownloadStarted()) {
                        downloading = true;
                    }
                }
            }
        }
        return downloading;
    }

    protected CacheManager getCacheManager() {
        return CacheManager.getInstance();
    }

    /**
     * @param spaceNeeded
     * @return true if is successful and there is space for loading the following track
     * @throws Throwable
     */
    protected boolean tryFreeSpaceForOrdersOrMainOrBackSchedulesIfNeed(DownloadQueueItem itemLoc, long spaceNeeded, ClearCacheEventInitiator clearCacheEventInitiator)
    throws Throwable {
        // Asks the cache manager to free 1.5 times the missing space and waits up to 45 s for its
        // callback. Returns true only when the callback arrived in time and reported success; a
        // timeout or an interrupted wait gives false.
        ThreadType.checkNoVisualThread();
        boolean success = false;
        Objects.requireNonNull(itemLoc);
        Objects.requireNonNull(itemLoc.getDownloadingTrack());
        Objects.requireNonNull(itemLoc.getTrackInfo());

        Model<Boolean> successDeletedTargetBytesModel = new Model<>(false);
        CountDownLatch countDownLatch = new CountDownLatch(1);

        // The callback may run on another thread; it stores the result before releasing the latch,
        // so the value is set once the wait ends.
        RunnableAsSafeBool actionWhenDone = new RunnableAsSafeBool(getAppLogger(), new RunnableWithParam<Boolean>() {
            @Override
            public void run(Boolean successDeletedTargetBytes) {
                successDeletedTargetBytesModel.setObject(successDeletedTargetBytes);
                countDownLatch.countDown();
            }
        });

        // Example: 20,000,000 missing bytes become a request for 30,000,000.
        long spaceNeedReal = (long) (spaceNeeded * (1.5));
        getCacheManager().clearSpaceToDownloadOrdersOrMainOrBackSchedules(
                Config.getFileCacheFolder(),
                spaceNeedReal,
                clearCacheEventInitiator,
                actionWhenDone,
                itemLoc.getDownloadQueueTrackEnum()
        );

        WaitingResultEnum waitingResultEnum = getThreadUtils().awaitFtCicleAndMaxWaitTimeFtCanBreak(
                countDownLatch,
                ORDER_CLEAR_TIME_WAITING_MS,
                threadSleepBreaker
            );
        if(waitingResultEnum == WaitingResultEnum.COUNT_DOWN_LATCH_FINISHED_AWAIT) {
            success = successDeletedTargetBytesModel.getObject();
        }
        return success;
    }

    /**
     * @return true if is successful and there is space for loading the following track
     * @throws Throwable
     */
    protected boolean tryFreeSpaceIfNeed(DownloadQueueItem itemLoc, long spaceNeeded) throws Throwable {
        // Only order tracks and main or back schedule tracks may free cache space, each with its
        // own initiator value; for any other track the result is false and the caller shows the
        // cache-full alert.
        ThreadType.checkNoVisualThread();
        boolean success = false;
        Objects.requireNonNull(itemLoc);
        Objects.requireNonNull(itemLoc.getDownloadingTrack());
        Objects.requireNonNull(itemLoc.getTrackInfo());

        boolean orderTrack = (itemLoc.getDownloadQueueTrackEnum() == DownloadQueueTrackEnum.ORDERS);
        if(orderTrack) {
            success = tryFreeSpaceForOrdersOrMainOrBackSchedulesIfNeed(itemLoc, spaceNeeded, ClearCacheEventInitiator.downloadService_tryFreeSpaceIfNeed1);
        } else {
            boolean mainOrBackSchedule = DownloadQueueItem.isMainOrBackSchedule(itemLoc);
            if(mainOrBackSchedule) {
                success = tryFreeSpaceForOrdersOrMainOrBackSchedulesIfNeed(itemLoc, spaceNeeded, ClearCacheEventInitiator.downloadService_tryFreeSpaceIfNeed2);
            }
        }
        return success;
    }
}
