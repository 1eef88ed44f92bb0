/*
 * Works on the file cache and its database rows together: full cleans, freeing space for a
 * download, removing chosen or unused tracks, garbage passes, and space figures. The public async
 * methods queue a job on one daemon worker thread, so jobs run one at a time in the order queued.
 * Each job that deletes also takes operationLock, which the periodic ClearCacheTask takes too. A
 * removal either deletes a track folder together with its row, or deletes the folder and marks the
 * row not loaded; each pass ends by measuring the folder again, which refreshes lastUsedSpace.
 * Collaborators are fetched from CcModuleInitializer on every call.
 */
package com.fm.cache.start;

import com.fm.cache.core.CacheOverviewToShow;
import com.fm.cache.core.interfaces.IConfigCC;
import com.fm.cache.core.interfaces.IDbApiReadCC;
import com.fm.cache.core.interfaces.IDbApiWriteCC;
import com.fm.core.AnyPlaylist;
import com.fm.core.CheckUpdateTaskEventEnumWithCommand;
import com.fm.core.DownloadQueueItem;
import com.fm.core.IdealQueueTrack;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.RunnableAsSafeBool;
import com.fm.core.StatInfo;
import com.fm.core.TotalMainQTrack;
import com.fm.core.TrackList;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.CheckUpdateTaskEventEnum;
import com.fm.core.enums.ClearCacheEventInitiator;
import com.fm.core.enums.DownloadQueueTrackEnum;
import com.fm.core.enums.SaveTrackOperation;
import com.fm.core.enums.TrackLoadedStateEnum;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;
import com.fm.utils.CacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The cache operations: clearing the cache, freeing space for downloads, removing tracks or
 * folders, and the numbers about the cache.
 * <p>
 * Every cached track lives in its own folder, named by the track ident, in the audio folder of
 * the cache (CacheUtils.getCacheAudioFolder). The database is reached through the adapters kept
 * by {@link CcModuleInitializer}.
 * <p>
 * The "...Async" operations run on the manager's own worker thread, one after another; every
 * operation that deletes holds one lock, so two of them never work on the cache at the same
 * time. Each logs which {@link ClearCacheEventInitiator} asked for it. The tracks playing now
 * (main player and background video) are never removed, except by a full clean that is followed
 * by a restart or a key release (see {@link #isAppLeftAfterCleanAll}).
 */
public class CacheManager {

    private static final String TAG = CacheManager.class.getName();

    /**
     * Returned by getClearCacheTaskId and used as the start of the task thread's name.
     */
    private static final String CLEAR_CACHE_TASK_ID = "FM.ACTION_CLEAR_CACHE_TASK";
    /** The clear-cache task looks for garbage this often unless woken earlier. */
    private static final long CLEAR_CACHE_TASK_INTERVAL_MS = 30L * 60L * 1000L;
    /**
     * Bytes per megabyte, used to turn the disk reserve into bytes and byte totals into whole
     * megabytes.
     */
    private static final long MB = 1024L * 1024L;
    /**
     * The initiator name logged for passes started by the periodic task.
     */
    private static final String CLEAR_CACHE_TASK_WHO = "ClearCacheTask";

    /**
     * Declared volatile for the double-checked creation in getInstance.
     */
    private static volatile CacheManager instance;

    /**
     * Held by every job that deletes files or rows and by the periodic garbage pass, so a task
     * pass never runs while a queued job is deleting. The methods marked "Caller holds
     * operationLock" rely on it.
     */
    private final Object operationLock = new Object();
    /**
     * The last measured size of the cache folder in bytes. The value -1 means it was never
     * measured, which makes getCachedFreeSpaceInBytes measure once.
     */
    private final AtomicLong lastUsedSpace = new AtomicLong(-1L);
    /**
     * Only the periodic garbage pass reads this flag; explicit cleaningGarbageAsync calls still
     * run while it is set.
     */
    private final AtomicBoolean clearCacheTaskPaused = new AtomicBoolean(false);
    /**
     * A single thread, so queued jobs run strictly in order. It is a daemon thread, so it does not
     * keep the JVM alive, and jobs still queued at exit do not run.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CacheManager");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Declared volatile for the double-checked creation in getClearCacheTaskGetInstance.
     */
    private volatile ClearCacheTask clearCacheTask;

    protected CacheManager() {
    }

    /**
     * Double-checked locking; the volatile instance field makes the built object visible to other
     * threads.
     */
    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    /******************************* REGION WITH CLEANING  *****************************************/

    /**
     * Clears the whole cache in the background: every cached track's folder and database row,
     * folders left without a row, the schedule and advert playlists, the play and download
     * queues, and the time of the last update, so the next update loads everything again.
     * Unless the app is left afterwards, the tracks playing now are kept and an urgent update is
     * requested (when a licence key is set). actionWhenDone (may be null) runs afterwards, also
     * when the clean failed.
     */
    public void cleanAllAsync(ClearCacheEventInitiator initiator, RunnableWithParam<Void> actionWhenDone) {
        // String.valueOf turns a null initiator into "null" instead of failing.
        final String who = String.valueOf(initiator);
        // Decided on the caller's thread, before the job is queued.
        final boolean appIsLeft = isAppLeftAfterCleanAll(initiator);
        runAsync(() -> {
            try {
                synchronized (operationLock) {
                    // keepPlayingNow is the opposite of appIsLeft, so a restart or key release
                    // also deletes the tracks playing now. User playlists are never removed by
                    // this path.
                    cleanAll(who, !appIsLeft, false);
                }
                if (!appIsLeft) {
                    // Runs outside the lock, and only when cleanAll did not throw.
                    requestUrgentUpdateIfLicensed();
                }
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "cleanAllAsync failed, initiator = " + who, ex);
            } finally {
                // Runs in finally, so the callback gets null after success and after failure
                // alike; its own exceptions are logged.
                runAsSafe(actionWhenDone, null);
            }
        });
    }

    /**
     * For a new licence key: clears the cache like {@link #cleanAllAsync} (keeping the tracks
     * playing now) and also the user, search and order playlists of the previous key. Then the
     * backend client is initialised with the new key, the profile loaded and an urgent update
     * requested.
     */
    public void cleanUserDataAsync(ClearCacheEventInitiator initiator) {
        final String who = String.valueOf(initiator);
        runAsync(() -> {
            try {
                synchronized (operationLock) {
                    // Keeps the tracks playing now and also drops the user, search and order
                    // playlists.
                    cleanAll(who, true, true);
                }
                // The key is checked here, and requestUrgentUpdateIfLicensed checks it again.
                if (!getModule().getPrivateSession().licenseKeyIsEmpty()) {
                    // The profile is loaded only when init reports true; the urgent update below
                    // is requested either way.
                    boolean inited = getModule().getFmApiClient().init();
                    if (inited) {
                        getModule().getFmApiClient().initProfileWithAdditionalActions();
                    }
                    requestUrgentUpdateIfLicensed();
                }
            } catch (Throwable ex) {
                // This method takes no callback, so a failure shows only in the log.
                getAppLogger().logError(TAG, "cleanUserDataAsync failed, initiator = " + who, ex);
            }
        });
    }

    /**
     * A full clean asked before a restart (blocked key) or before the key is released leaves
     * nothing behind and asks for no update; the app is about to be left.
     */
    protected boolean isAppLeftAfterCleanAll(ClearCacheEventInitiator initiator) {
        return initiator == ClearCacheEventInitiator.MainViewPresenter_clearFileCacheAndRestartApp
                || initiator == ClearCacheEventInitiator.ReleaseKeyHelper_releaseKey;
    }

    /**
     * Caller holds operationLock.
     */
    protected void cleanAll(String who, boolean keepPlayingNow, boolean withUserPlaylists) throws Throwable {
        getAppLogger().info(TAG, String.format("cleanAll: initiator = %s, keepPlayingNow = %s, withUserPlaylists = %s",
                who, keepPlayingNow, withUserPlaylists));
        IDbApiReadCC dbRead = getModule().getDbApiRead();
        IDbApiWriteCC dbWrite = getModule().getDbApiWrite();
        File cacheFolder = getConfig().getFileCacheFolder();
        // Collected before anything is removed, so these tracks keep both their folder and their
        // row. The empty set from Collections is immutable but is only read here.
        Set<String> keep = keepPlayingNow ? collectPlayingNowIdents() : Collections.<String>emptySet();

        // nothing may be downloaded into what is being removed
        getModule().getDownloadQueue().clear();

        // ALL covers loaded and not-loaded rows alike, so rows without files are deleted too.
        List<PlaylistBaseTrack> tracks = nullToEmpty(dbRead.getAllTracks(TrackLoadedStateEnum.ALL));
        int lastPercent = -1;
        for (int i = 0; i < tracks.size(); i++) {
            PlaylistBaseTrack track = tracks.get(i);
            String ident = track == null ? null : track.getTrackIdent();
            // Null or empty idents are skipped, but they still count toward the progress below.
            if (ident != null && !ident.isEmpty() && !keep.contains(ident)) {
                deleteRecursive(getTrackFolder(cacheFolder, ident));
                // The row is deleted even when its folder could not be; the folder sweep below
                // tries such folders once more.
                dbWrite.deleteTrack(ident);
            }
            // Integer percent of rows processed. With 3 rows it gives 33, 66 and 100; with 250
            // rows the first two rows both give 0, so comparing with lastPercent publishes each
            // value once. An empty list skips the loop, so there is no division by zero.
            int percent = (i + 1) * 100 / tracks.size();
            if (percent != lastPercent) {
                lastPercent = percent;
                getModule().getApplicationAlerts().publishClearCacheProgress(percent);
            }
        }
        // folders no row points to
        removeTrackFoldersExcept(cacheFolder, keep);

        // The tracks of schedule and advert playlists are deleted before those playlists
        // themselves.
        dbWrite.deleteSchedulesAdvertsPlaylistsTracks();
        dbWrite.deleteSchedulesAdvertsPlaylists();
        if (withUserPlaylists) {
            // The three type values select user, search and order playlists; each one found is
            // deleted by its id.
            List<AnyPlaylist> userPlaylists = nullToEmpty(dbRead.<AnyPlaylist>getPlaylistsByTypes(Arrays.asList(
                    AbstractPlaylistTypeStrEnum.USER_TYPE,
                    AbstractPlaylistTypeStrEnum.SEARCH_PLAYLIST_ID,
                    AbstractPlaylistTypeStrEnum.ORDER_PLAYLIST_ID)));
            for (AnyPlaylist playlist : userPlaylists) {
                if (playlist != null) {
                    dbWrite.deletePlaylistAsSafe(playlist.getId());
                }
            }
        }

        // With the rows gone, the play queues are emptied, including the background-video ones.
        getModule().getQueuesWrapper().clearAllQueues();
        getModule().getQueuesWrapper().getQueuesContainerBackVideoClear();

        // Forgetting the last update time makes the next update load everything; saving the
        // session persists that.
        getModule().getSession().clearCheckUpdateInfo();
        getModule().getSession().saveSessionToPreferences();

        // Both rebuilds are only requested here; they run on their own tasks.
        getModule().getTotalMainQueueUpdaterTask().rebuildFtRepaintTotalMainQueue();
        getModule().getDownloadQueueTask().addEventToReBuild();

        // The result is ignored; the call refreshes lastUsedSpace after the deletions.
        getUsedSpace(cacheFolder);
        // Removes the progress alert that the loop above was updating.
        getModule().getApplicationAlerts().clearAlert(ApplicationAlertsEnum.CLEAR_CACHE_PROCESS_ALERT);
        getAppLogger().info(TAG, String.format("cleanAll done: initiator = %s, tracks = %s, kept = %s", who, tracks.size(), keep));
    }

    protected void requestUrgentUpdateIfLicensed() {
        if (!getModule().getPrivateSession().licenseKeyIsEmpty()) {
            getModule().getCheckUpdateTask().addEvent(
                    new CheckUpdateTaskEventEnumWithCommand(CheckUpdateTaskEventEnum.CHECK_UPDATE_URGENT, null));
        }
    }

    /**
     * Finds the tracks unused for longer than the configured life time (the tracks playing now
     * excepted), answers them at once and removes them from the cache in the background (files
     * removed, rows kept and marked not loaded).
     *
     * @return track ident to size in bytes of the tracks that will be removed; empty on failure
     */
    public Map<String, Long> cleanUnusedTracksAsync(final File cacheFolder, ClearCacheEventInitiator initiator) {
        final String who = String.valueOf(initiator);
        Map<String, Long> unused = new LinkedHashMap<>();
        try {
            // Read on the caller's thread, so the returned map is complete before the removal job
            // is queued.
            Map<String, Long> found = getModule().getDbApiRead().getUnusedTracks(getConfig().getUnusedOrderTrackLifeTimeInSeconds());
            if (found != null) {
                unused.putAll(found);
            }
            // Tracks playing now are taken out of the answer as well as out of the removal.
            unused.keySet().removeAll(collectPlayingNowIdents());
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "cleanUnusedTracksAsync failed, initiator = " + who, ex);
            // Any failure returns an empty map and queues nothing.
            unused.clear();
        }
        final List<String> idents = new ArrayList<>(unused.keySet());
        getAppLogger().info(TAG, String.format("cleanUnusedTracksAsync: initiator = %s, tracks = %s", who, idents.size()));
        if (!idents.isEmpty()) {
            runAsync(() -> {
                try {
                    synchronized (operationLock) {
                        // The playing-now idents are collected again inside the job because
                        // playback may have moved on while the job waited. Such a track stays in
                        // the returned map but is not removed.
                        removeTracksFromCacheOnly(cacheFolder, idents, collectPlayingNowIdents());
                    }
                } catch (Throwable ex) {
                    getAppLogger().logError(TAG, "cleanUnusedTracksAsync failed, initiator = " + who, ex);
                }
            });
        }
        return unused;
    }

    /**
     * Removes the listed tracks from the cache in the background: their folders are deleted and
     * their rows marked not loaded (the rows stay, so the tracks can be downloaded again). The
     * tracks playing now are skipped. actionWhenDone (may be null) gets true when every listed
     * track was removed.
     */
    public void removeTracksFromCacheOnlyAsync(final File cacheFolder, final List<String> trackIdents,
                                               ClearCacheEventInitiator initiator,
                                               final RunnableWithParam<Boolean> actionWhenDone) {
        final String who = String.valueOf(initiator);
        // A null list becomes empty, and the job then reports true because nothing listed is left.
        final List<String> idents = nullToEmpty(trackIdents);
        getAppLogger().info(TAG, String.format("removeTracksFromCacheOnlyAsync: initiator = %s, tracks = %s", who, idents));
        runAsync(() -> {
            boolean allRemoved = false;
            try {
                synchronized (operationLock) {
                    Set<String> keep = collectPlayingNowIdents();
                    removeTracksFromCacheOnly(cacheFolder, idents, keep);
                    allRemoved = true;
                    for (String ident : idents) {
                        // A track counts as not removed when it is playing now or its folder still
                        // exists; null idents are ignored. For example, idents [a,b] with b
                        // playing give false.
                        if (ident != null && (keep.contains(ident) || getTrackFolder(cacheFolder, ident).exists())) {
                            allRemoved = false;
                        }
                    }
                }
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "removeTracksFromCacheOnlyAsync failed, initiator = " + who, ex);
            } finally {
                // Gets false when the job threw before the check finished.
                runAsSafe(actionWhenDone, allRemoved);
            }
        });
    }

    /**
     * Frees at least spaceNeeded bytes in the background so that a track of trackEnum can be
     * downloaded. Never removed: the tracks playing now, the tracks of the play queues, the tracks
     * the schedules plan for the configured hours ahead, the track being downloaded, and advert
     * tracks. Removed first the tracks unused for long, then the cached tracks outside the main and
     * background schedules, then the other scheduled tracks; each loses its files and is marked not
     * loaded. actionWhenDone gets true when enough was freed.
     */
    public void clearSpaceToDownloadOrdersOrMainOrBackSchedules(final File cacheFolder, final long spaceNeeded,
                                                                ClearCacheEventInitiator initiator,
                                                                final RunnableAsSafeBool actionWhenDone,
                                                                DownloadQueueTrackEnum trackEnum) {
        // The log line carries both the initiator and the kind of track.
        final String who = String.valueOf(initiator) + " / " + trackEnum;
        runAsync(() -> {
            boolean enoughFreed = false;
            try {
                synchronized (operationLock) {
                    long freed = freeSpace(cacheFolder, spaceNeeded);
                    // With spaceNeeded of zero or less nothing is removed, and the result is still
                    // true because 0 >= spaceNeeded.
                    enoughFreed = freed >= spaceNeeded;
                    getAppLogger().info(TAG, String.format("clearSpace: initiator = %s, needed = %s, freed = %s",
                            who, spaceNeeded, freed));
                }
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "clearSpace failed, initiator = " + who, ex);
            } finally {
                try {
                    // Called even after an exception, with false in that case; errors thrown by
                    // the callback are logged.
                    if (actionWhenDone != null) {
                        actionWhenDone.run(enoughFreed);
                    }
                } catch (Throwable ex) {
                    getAppLogger().logError(TAG, "", ex);
                }
            }
        });
    }

    /**
     * Caller holds operationLock.
     *
     * @return bytes freed
     */
    protected long freeSpace(File cacheFolder, long spaceNeeded) throws Throwable {
        long freed = 0L;
        if (spaceNeeded > 0) {
            // Everything that must stay is collected first. A failure here, or while ordering the
            // candidates, throws before any track is removed.
            Set<String> keep = collectTracksToKeepWhenFreeingSpace();
            for (String ident : collectCandidatesToFreeSpace(keep)) {
                // Checked before each removal, so the loop stops as soon as the goal is met, and
                // freed may overshoot. Needing 10 MB with candidates of 4 MB, 0 (a folder that was
                // not deleted) and 7 MB frees 11 MB and leaves any fourth track alone.
                if (freed >= spaceNeeded) {
                    break;
                }
                freed += removeTrackFromCacheOnly(cacheFolder, ident);
            }
            // Refreshes lastUsedSpace.
            getUsedSpace(cacheFolder);
        }
        return freed;
    }

    protected Set<String> collectTracksToKeepWhenFreeingSpace() throws Throwable {
        // A fresh mutable set, so the idents below can be added to it.
        Set<String> keep = collectPlayingNowIdents();
        // A failure here is not caught and aborts the whole freeing.
        TrackList nearTime = getModule().getQueuesWrapper().getAllTracksToPlayInNearTime();
        if (nearTime != null) {
            for (PlaylistBaseTrack track : nearTime) {
                addIdent(keep, track);
            }
        }
        // The track being downloaded is kept, so its folder is not removed during the download.
        DownloadQueueItem downloading = getModule().getDownloadService().getDownloadQueueItem();
        if (downloading != null && downloading.getTrackIdent() != null) {
            keep.add(downloading.getTrackIdent());
        }
        // Converts hours to seconds, so 3 hours gives 10800; the value is passed as both duration
        // arguments of makeQueue.
        int durationSec = getConfig().getPlayingQueueDurationForNotClearHours() * 3600;
        // Builds one plan for the main schedule and one for the background; each is tried on its
        // own, so one failing still leaves the other.
        for (boolean mainSchedule : new boolean[]{true, false}) {
            try {
                List<IdealQueueTrack> planned = getModule().getIdealQueueMaker().makeQueue(getAppLogger(), mainSchedule,
                        getModule().getRuntimeCache(), Calendar.getInstance(), durationSec, durationSec);
                for (IdealQueueTrack idealQueueTrack : nullToEmpty(planned)) {
                    if (idealQueueTrack != null) {
                        addIdent(keep, idealQueueTrack.getPlaylistBaseTrack());
                    }
                }
            } catch (Throwable ex) {
                // without a plan the queues and the playing tracks still protect what plays next
                getAppLogger().logError(TAG, "collectTracksToKeepWhenFreeingSpace: mainSchedule = " + mainSchedule, ex);
            }
        }
        return keep;
    }

    /**
     * @return the cached tracks in the order they may be removed, without keep and adverts
     */
    protected List<String> collectCandidatesToFreeSpace(Set<String> keep) throws Throwable {
        IDbApiReadCC dbRead = getModule().getDbApiRead();
        // A LinkedHashSet keeps the first position an ident got, so a track that is both unused
        // and scheduled stays in the unused group.
        LinkedHashSet<String> ordered = new LinkedHashSet<>();

        Map<String, Long> unused = dbRead.getUnusedTracks(getConfig().getUnusedOrderTrackLifeTimeInSeconds());
        if (unused != null) {
            // Unused tracks come first, whether or not their row says loaded.
            ordered.addAll(unused.keySet());
        }

        Set<String> scheduled = new HashSet<>();
        for (PlayerTrack playerTrack : nullToEmpty(getModule().getQueuesWrapper().getMainBackScheduledTracks())) {
            if (playerTrack != null) {
                addIdent(scheduled, playerTrack.getTrack());
            }
        }
        List<String> cachedScheduled = new ArrayList<>();
        for (PlaylistBaseTrack track : nullToEmpty(dbRead.getAllTracks(TrackLoadedStateEnum.ALL))) {
            // Only rows marked loaded have files to free.
            if (track != null && track.loaded && track.getTrackIdent() != null) {
                if (scheduled.contains(track.getTrackIdent())) {
                    cachedScheduled.add(track.getTrackIdent());
                } else {
                    ordered.add(track.getTrackIdent());
                }
            }
        }
        // Scheduled tracks go last, so they are removed only when the others were not enough.
        ordered.addAll(cachedScheduled);
        // Removing the kept idents after ordering leaves the order of the rest unchanged.
        ordered.removeAll(keep);

        List<String> result = new ArrayList<>();
        for (String ident : ordered) {
            // One database call per candidate; a failure throws out of the whole freeing before
            // anything is removed.
            if (!dbRead.isTrackBelongToAdvert(ident)) {
                result.add(ident);
            }
        }
        return result;
    }

    /**
     * Caller holds operationLock.
     */
    protected void removeTracksFromCacheOnly(File cacheFolder, Collection<String> idents, Set<String> keep) {
        for (String ident : idents) {
            // Idents in keep are skipped without logging.
            if (ident != null && !ident.isEmpty() && !keep.contains(ident)) {
                removeTrackFromCacheOnly(cacheFolder, ident);
            }
        }
        // Refreshes lastUsedSpace after the removals.
        getUsedSpace(cacheFolder);
    }

    /**
     * Deletes the track's folder and, once it is gone, marks the row not loaded.
     *
     * @return bytes freed (0 when the folder could not be deleted)
     */
    protected long removeTrackFromCacheOnly(File cacheFolder, String ident) {
        long freed = 0L;
        try {
            File trackFolder = getTrackFolder(cacheFolder, ident);
            // The size is measured before deleting, since nothing is left to measure afterwards.
            long size = sizeOf(trackFolder);
            deleteRecursive(trackFolder);
            // File.delete does not throw, so success is judged by whether the folder still exists.
            if (trackFolder.exists()) {
                getAppLogger().logError(TAG, "track folder was not deleted: " + trackFolder.getAbsolutePath(), null);
            } else {
                freed = size;
                // The row stays, marked not loaded without error, so the track can be downloaded
                // again.
                getModule().getDbApiWrite().saveTrackInfo(ident, SaveTrackOperation.STO_TRACK_IS_NOT_LOADED_WO_ERRORS, null);
            }
        } catch (Throwable ex) {
            // A failure yields 0 and is never rethrown, so one bad track does not stop a freeing
            // loop.
            getAppLogger().logError(TAG, "removeTrackFromCacheOnly: " + ident, ex);
        }
        return freed;
    }

    /**
     * Deletes the listed files and folders (folders with everything in them) now. Missing paths
     * are skipped; a path that cannot be deleted is logged and the others are still deleted.
     */
    public void removeAnyFoldersFtFiles(List<String> paths, ClearCacheEventInitiator initiator) {
        // Runs on the caller's thread and without operationLock, unlike the async operations.
        int removed = 0;
        for (String path : nullToEmpty(paths)) {
            if (path == null || path.isEmpty()) {
                continue;
            }
            File file = new File(path);
            if (!file.exists()) {
                continue;
            }
            deleteRecursive(file);
            if (file.exists()) {
                getAppLogger().logError(TAG, String.format("removeAnyFoldersFtFiles: not deleted [%s], initiator = %s",
                        path, initiator), null);
            } else {
                removed++;
            }
        }
        getAppLogger().info(TAG, String.format("removeAnyFoldersFtFiles: initiator = %s, removed = %s", initiator, removed));
    }

    /**
     * Removes garbage in the background: the tracks of playlists marked for deletion that no other
     * playlist holds (folder and row), those playlists, and track folders without a row.
     */
    public void cleaningGarbageAsync(ClearCacheEventInitiator initiator) {
        final String who = String.valueOf(initiator);
        runAsync(() -> {
            try {
                synchronized (operationLock) {
                    cleaningGarbage(who);
                }
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "cleaningGarbageAsync failed, initiator = " + who, ex);
            }
        });
    }

    /**
     * Caller holds operationLock.
     */
    protected void cleaningGarbage(String who) throws Throwable {
        IDbApiReadCC dbRead = getModule().getDbApiRead();
        IDbApiWriteCC dbWrite = getModule().getDbApiWrite();
        File cacheFolder = getConfig().getFileCacheFolder();
        // Tracks playing now are spared both as playlist tracks and as folders without a row.
        Set<String> keep = collectPlayingNowIdents();
        int tracksRemoved = 0;

        List<String> playlistIdents = nullToEmpty(dbRead.getPlaylistIdentsToDelete());
        if (!playlistIdents.isEmpty()) {
            List<AnyPlaylist> playlists = nullToEmpty(dbRead.<AnyPlaylist>getPlaylistsByIdents(playlistIdents));
            for (AnyPlaylist playlist : playlists) {
                if (playlist == null) {
                    continue;
                }
                AnyPlaylist loaded = dbRead.loadPlaylistTracksAsSafe(playlist);
                AnyPlaylist withTracks = loaded != null ? loaded : playlist;
                // A playlist whose tracks cannot be read is skipped here but still deleted below.
                if (withTracks.getTracks() == null) {
                    continue;
                }
                for (PlaylistBaseTrack track : nullToEmpty(withTracks.getTracks().getTrackList())) {
                    String ident = track == null ? null : track.getTrackIdent();
                    // The whole list of playlists to delete is passed, so a track held only by
                    // playlists that are all being deleted counts as free to delete.
                    if (ident != null && !keep.contains(ident) && dbRead.isTrackEnableToDel(playlists, ident)) {
                        deleteRecursive(getTrackFolder(cacheFolder, ident));
                        dbWrite.deleteTrack(ident);
                        tracksRemoved++;
                    }
                }
            }
            // The playlists are deleted after their tracks, using the idents that were marked.
            for (String playlistIdent : playlistIdents) {
                dbWrite.deletePlaylistAsSafe(playlistIdent);
            }
        }

        int foldersRemoved = 0;
        // Second sweep: any folder in the audio folder whose name matches no track row.
        File[] folders = getAudioFolder(cacheFolder).listFiles();
        // listFiles gives null when the audio folder is missing or unreadable, and this step is
        // then skipped.
        if (folders != null) {
            for (File folder : folders) {
                // Plain files are left alone here, unlike in removeTrackFoldersExcept; each folder
                // costs one database lookup.
                if (folder.isDirectory() && !keep.contains(folder.getName())
                        && dbRead.getTrackByIdent(folder.getName()) == null) {
                    deleteRecursive(folder);
                    foldersRemoved++;
                }
            }
        }
        getUsedSpace(cacheFolder);
        getAppLogger().info(TAG, String.format("cleaningGarbage: initiator = %s, playlists = %s, tracks = %s, folders = %s",
                who, playlistIdents.size(), tracksRemoved, foldersRemoved));
    }

    /******************************* REGION WITH SPACE  *****************************************/

    /**
     * @return bytes taken by the cache folder (all its files); remembered for
     * {@link #getCachedFreeSpaceInBytes()}
     */
    public long getUsedSpace(File cacheFolder) {
        // Walks every file under the folder, so the cost grows with the number of cached files; a
        // missing folder measures 0.
        long used = sizeOf(cacheFolder);
        lastUsedSpace.set(used);
        return used;
    }

    /**
     * @return bytes the cache can still take, from the last measured use (measured now when it
     * never was)
     */
    public long getCachedFreeSpaceInBytes() {
        File cacheFolder = getConfig().getFileCacheFolder();
        // Only the first call with no measurement (-1) walks the folder. Later calls reuse
        // whatever value the last measuring operation stored.
        long used = lastUsedSpace.get();
        if (used < 0) {
            used = getUsedSpace(cacheFolder);
        }
        return computeFreeSpace(cacheFolder, used);
    }

    /**
     * @return bytes missing to store dataSize bytes more (0 when they fit)
     */
    public long checkCapacity(long dataSize) {
        File cacheFolder = getConfig().getFileCacheFolder();
        // Measures the folder now, unlike getCachedFreeSpaceInBytes. For example, 50 MB to store
        // with 30 MB free gives 20 MB missing.
        long free = computeFreeSpace(cacheFolder, getUsedSpace(cacheFolder));
        return Math.max(0L, dataSize - free);
    }

    /**
     * Free space is the smaller of what the cache limit leaves and what the disk has beyond its
     * reserve.
     */
    protected long computeFreeSpace(File cacheFolder, long usedSpace) {
        IConfigCC config = getConfig();
        // Negative when the cache is over its limit.
        long byLimit = config.getAvailableCacheSize() - usedSpace;
        long byDisk = getDiskFreeSpace(cacheFolder) - config.getAlwaysFreeDiskSpacePlaceInMb() * MB;
        // Example: a 10 GB limit with 8 GB used leaves 2 GB, and 1.5 GB usable disk with a 1024 MB
        // reserve leaves 0.5 GB, so the answer is 0.5 GB. Any negative result becomes 0.
        return Math.max(0L, Math.min(byLimit, byDisk));
    }

    protected long getDiskFreeSpace(File cacheFolder) {
        return cacheFolder.getUsableSpace();
    }

    /**
     * Fills the overview from database counts and sizes and from a fresh measure of the folder;
     * byte figures are divided down to whole megabytes.
     */
    public CacheOverviewToShow createCacheOverviewToShow() {
        CacheOverviewToShow overview = new CacheOverviewToShow();
        File cacheFolder = getConfig().getFileCacheFolder();
        overview.setPathToCacheFolder(cacheFolder.getAbsolutePath());

        StatInfo counts = getModule().getDbApiRead().getCachedTracksStats();
        // Null stats leave the counts at zero.
        if (counts != null) {
            overview.setAllTracksCount(counts.total);
            overview.setCachedTracksCount(counts.cached);
        }
        StatInfo sizes = getModule().getDbApiRead().getCachedTracksSizeStats();
        if (sizes != null) {
            overview.setAllTracksInMb(sizes.total / MB);
            overview.setCachedTracksInMb(sizes.cached / MB);
        }
        // This measure also refreshes lastUsedSpace.
        long used = getUsedSpace(cacheFolder);
        overview.setAvailableSpaceInMb(computeFreeSpace(cacheFolder, used) / MB);
        overview.setCacheSpaceLimitInMb(getConfig().getAvailableCacheSize() / MB);
        return overview;
    }

    /******************************* REGION WITH CLEAR CACHE TASK  *****************************************/

    public String getClearCacheTaskId() {
        return CLEAR_CACHE_TASK_ID;
    }

    /**
     * @return the background task that removes garbage periodically and when woken
     */
    public BaseSwingWorkerProvider getClearCacheTaskGetInstance() {
        // The task is created on the first request, with double-checked locking on the manager
        // itself.
        if (clearCacheTask == null) {
            synchronized (this) {
                if (clearCacheTask == null) {
                    clearCacheTask = new ClearCacheTask(this);
                }
            }
        }
        return clearCacheTask;
    }

    /**
     * Pauses the clear-cache task (while the content is updated); a pass running now ends first.
     */
    public void clearCacheTaskStopThread() {
        // Only sets a flag that the next pass reads; it does not interrupt a pass already inside
        // cleaningGarbage.
        clearCacheTaskPaused.set(true);
    }

    /**
     * Lets the clear-cache task work again.
     */
    public void clearCacheTaskStartThread() {
        clearCacheTaskPaused.set(false);
    }

    /**
     * Makes the clear-cache task look for garbage now.
     */
    public void clearCacheTaskWakeUp() {
        ((ClearCacheTask) getClearCacheTaskGetInstance()).wakeUpSwingWorkerMonitor();
    }

    protected void runClearCacheTaskPass() throws Throwable {
        // The flag is checked once without the lock, so a paused task does not wait for the lock
        // behind a queued job.
        if (clearCacheTaskPaused.get()) {
            return;
        }
        synchronized (operationLock) {
            // The flag is checked again under the lock, since a pause may arrive while the pass
            // waited for it.
            if (!clearCacheTaskPaused.get()) {
                cleaningGarbage(CLEAR_CACHE_TASK_WHO);
            }
        }
    }

    /**
     * Removes garbage every 30 minutes or when woken, unless paused.
     */
    protected static class ClearCacheTask extends BaseSwingWorkerProvider {

        /**
         * The manager this task works for; it supplies the task's logger and its garbage pass.
         */
        private final CacheManager cacheManager;

        protected ClearCacheTask(CacheManager cacheManager) {
            this.cacheManager = cacheManager;
        }

        @Override
        public IAppLogger getAppLogger() {
            return cacheManager.getAppLogger();
        }

        @Override
        public String getCurrThreadNameBeginPart() {
            return CLEAR_CACHE_TASK_ID;
        }

        @Override
        protected void swingWorkerProc() {
            // Before the loop, the latch count-down on the next line signals that this thread has
            // started.
            boolean exit = false;
            ((CountDownLatch) allThreadsThrustStarted.getObject()).countDown();
            while (!exit) {
                try {
                    // Checked at the top of every round, so a cancel ends the loop at the next
                    // round.
                    exit = needToCancelSwingWorker(swingWorker);
                    if (!exit) {
                        throwHandledStopThreadExceptionIfNecessary();
                        cacheManager.runClearCacheTaskPass();
                        throwHandledStopThreadExceptionIfNecessary();
                        // Sleeps up to 30 minutes; wakeUpSwingWorkerMonitor ends the sleep early.
                        sleepMonitor(swingWorkerMonitor, CLEAR_CACHE_TASK_INTERVAL_MS);
                    }
                } catch (HandledStopThreadException stopEx) {
                    ((CountDownLatch) waiterUntilInterrupted.getObject()).countDown();
                    // After a stop request, the thread counts down the interrupt latch and waits
                    // up to 300,000 ms (5 minutes) on the monitor before the next round.
                    getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
                    sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 300_000L);
                } catch (Throwable ex) {
                    // Any other error is passed on for handling with a 5,000 ms pause, and the
                    // loop goes on.
                    processErrorAndsleepAfterThrowInMainProcedures(ex, 5000L);
                }
            }
        }
    }

    /******************************* REGION WITH HELPERS  *****************************************/

    /**
     * @return idents of the tracks the main player and the background video play now
     */
    protected Set<String> collectPlayingNowIdents() {
        // A new mutable set on each call, because callers add further idents to it.
        Set<String> result = new HashSet<>();
        try {
            addIdent(result, getModule().getCustomPlayer().getCurrentTrack());
            addIdent(result, getModule().getVideoPlayerPresenter().getCurrentBackgroundTrack());
        } catch (Throwable ex) {
            // If the main player's lookup throws, the background track is not asked for either,
            // and the partial set is returned.
            getAppLogger().logError(TAG, "collectPlayingNowIdents", ex);
        }
        return result;
    }

    /**
     * Tolerates null at every step; a track without a player track adds nothing.
     */
    private static void addIdent(Set<String> idents, TotalMainQTrack totalMainQTrack) {
        if (totalMainQTrack != null && totalMainQTrack.getPlayerTrack() != null) {
            addIdent(idents, totalMainQTrack.getPlayerTrack().getTrack());
        }
    }

    private static void addIdent(Set<String> idents, PlaylistBaseTrack track) {
        if (track != null && track.getTrackIdent() != null) {
            idents.add(track.getTrackIdent());
        }
    }

    /**
     * Deletes the track folders in the audio folder whose names are not in keep.
     */
    protected void removeTrackFoldersExcept(File cacheFolder, Set<String> keep) {
        // listFiles gives null when the audio folder is missing, and nothing is deleted then.
        File[] folders = getAudioFolder(cacheFolder).listFiles();
        if (folders != null) {
            for (File folder : folders) {
                // There is no directory check, so plain files in the audio folder are deleted too.
                if (!keep.contains(folder.getName())) {
                    deleteRecursive(folder);
                }
            }
        }
    }

    protected File getAudioFolder(File cacheFolder) {
        return CacheUtils.getInstance().getCacheAudioFolder(cacheFolder);
    }

    protected File getTrackFolder(File cacheFolder, String trackIdent) {
        // Each track's folder is named by its ident inside the audio folder.
        return new File(getAudioFolder(cacheFolder), trackIdent);
    }

    protected static long sizeOf(File file) {
        long size = 0L;
        // Recursion sums the file lengths; a path that is neither a file nor a directory, or is
        // missing, counts as 0.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    size += sizeOf(child);
                }
            }
        } else if (file.isFile()) {
            size = file.length();
        }
        return size;
    }

    protected static void deleteRecursive(File file) {
        // Children are deleted first because File.delete fails on a non-empty directory. The
        // result of delete is ignored; callers check exists() afterwards.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        if (file.exists()) {
            file.delete();
        }
    }

    private static <T> List<T> nullToEmpty(List<T> list) {
        // The empty list is immutable; callers only iterate over it.
        return list == null ? Collections.<T>emptyList() : list;
    }

    /**
     * Callback errors are logged and not rethrown, so they never escape the worker job.
     */
    private <T> void runAsSafe(RunnableWithParam<T> runnable, T param) {
        if (runnable != null) {
            try {
                runnable.run(param);
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "", ex);
            }
        }
    }

    /**
     * Runs the job on the manager's worker thread, after the jobs queued before it.
     */
    protected void runAsync(Runnable job) {
        // Returns at once; the job waits behind any jobs queued earlier.
        worker.execute(job);
    }

    protected CcModuleInitializer getModule() {
        // Looked up on every call and never stored in a field.
        return CcModuleInitializer.getInstance();
    }

    protected IConfigCC getConfig() {
        return getModule().getConfig();
    }

    protected IAppLogger getAppLogger() {
        return getModule().getAppLogger();
    }
}
