/*
 * Runs a single background worker that downloads playlist cover images missing from the file
 * cache, writes them to the cache folder and passes the bytes to the cover updater carried by each
 * event. Callers queue events with addEvent, which appends under a lock on the queue model and
 * wakes the worker's monitor. The loop in swingWorkerProc calls doWork, which keeps polling until
 * the queue is empty. poll collapses the whole queue into its last non-null event, so only the
 * newest request is served. Stop requests surface as HandledStopThreadException at the checkpoints
 * placed between steps.
 */
package com.fm.lib.service.tasks;

import com.fm.core.AnyPlaylistForScheduleEdit;
import com.fm.core.ImageDownloaderEvent;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;
import com.fm.utils.CacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

/**
 * This thread loads images for timetable from server.
 * If some events with playlist objects exists - wake up the thread, load images and
 * update schedule views.
 * Thread uses complicated multi threading logic for safe cancel operation.
 * Don't use code from this class as example of implementation for simple case!
 * This class is singleton (only one object inside application at this moment).
 */
public class ImageDownloaderThread extends BaseSwingWorkerProvider {

    private static final String TAG = ImageDownloaderThread.class.getName();
    private static final String MY_THREAD_NAME = "ImageDownloaderThread";
    private static final long TIME_WAITING_MILLIS = 2000L;
    private static final int COUNT_CREATED_MIN = 0;
    private static final int COUNT_CREATED_MAX = 1;
    /**
     * Counts createInstance calls. The first call makes it 1, inside the range 0..1; a second call
     * makes it 2, which falls outside the checked range.
     */
    private static int countCreated = COUNT_CREATED_MIN;

    /**
     * Pending download requests. Both addEvent and poll read and change the list only while
     * synchronized on this model object.
     */
    private volatile Model<List<ImageDownloaderEvent>> eventQueueModel = new Model<>(new ArrayList<>()); // main events for entering

    protected IAppLogger appLogger;

    // ********************************************************************************************

    public static ImageDownloaderThread createInstance(IAppLogger appLogger) throws Throwable {
        // The counter goes up before the range check, so a call that fails the check still leaves
        // the counter raised.
        countCreated++;
        AnyValueCheckers.throwIfValueNotInRangeForInt(countCreated, COUNT_CREATED_MIN, COUNT_CREATED_MAX);

        ImageDownloaderThread result = new ImageDownloaderThread(appLogger);
        return result;
    }

    private ImageDownloaderThread(IAppLogger appLogger) throws Throwable {
        this.appLogger = appLogger;
    }

    @Override
    public IAppLogger getAppLogger() {
        return appLogger;
    }

    // ********************************************************************************************
    public void reset() throws Throwable {
        // ThreadType guards which thread may call reset; after that the running worker is stopped.
        ThreadType.checkNoVisualThread();

        // kill current thrust
        stopThread();

    }

    public String getCurrThreadNameBeginPart() {
        return MY_THREAD_NAME;
    }

    // ********************************************************************************************

    protected void swingWorkerProc() {
        boolean exit = false;
        ((CountDownLatch) allThreadsThrustStarted.getObject()).countDown();

        while (!exit) {
            // Any other Throwable from a step is logged through the base class, and the loop
            // pauses 5000 ms before trying again.
            try {
                exit = needToCancelSwingWorker(swingWorker);
                if (!exit) { // next actions
                    throwHandledStopThreadExceptionIfNecessary();
                    doWork(); // can infinitely work
                    throwHandledStopThreadExceptionIfNecessary();
                    // Waits up to 2000 ms. addEvent wakes this monitor, so a new request is
                    // handled without waiting out the full interval.
                    sleepMonitor(swingWorkerMonitor, TIME_WAITING_MILLIS); // base checkpoint 1
                }

            } catch (HandledStopThreadException stopException) {
                ((CountDownLatch) waiterUntilInterrupted.getObject()).countDown();
                // The count-down just above tells whoever is waiting for the stop that it took
                // effect. The worker then parks for up to 300000 ms (5 min) instead of leaving the
                // loop.
                getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
                sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 300000); // base checkpoint 3, the safe sleep inside
            } catch (Throwable ex) {
                // exception on main steps
                processErrorAndsleepAfterThrowInMainProcedures(ex, 5000);
            }
        }
    }


    protected void doWork() throws Throwable {
        throwHandledStopThreadExceptionIfNecessary();

        boolean exit = false;
        ImageDownloaderEvent event = null;
        do {
            event = poll();
            throwHandledStopThreadExceptionIfNecessary();

            processNextEventWithNullCheck(event);

            throwHandledStopThreadExceptionIfNecessary();

            // poll empties the queue, so the second pass normally gets null and ends the loop. It
            // keeps going only while new events keep arriving.
            if (event == null || needToCancelSwingWorker(swingWorker)) {
                exit = true;
            }
        } while (!exit);
    }

    protected void processNextEventWithNullCheck(ImageDownloaderEvent event) {
        // process the next event
        if (event != null) {
            savePlaylistImages(event);
        }
    }

    /**
     * Only entries whose cached image path comes back empty are downloaded; entries already in the
     * cache are skipped.
     */
    private void savePlaylistImages(ImageDownloaderEvent event) {
        HashMap<String, AnyPlaylistForScheduleEdit> playlists = event.getPlaylists();
        if (!CollectionUtilsFm.isEmpty(playlists)) {
            int i = 0;
            for (Map.Entry<String, AnyPlaylistForScheduleEdit> entry : playlists.entrySet()) {
                String path = CacheUtils.getInstance().getCachedImagesFilePath(Config.getFileCacheFolder(), entry.getKey() + "");
                if (StringUtils.isEmpty(path)) {
                    // short pause after every 10 downloads to limit CPU load
                    if (++i % 10 == 0) {
                        getThreadUtils().safeSleep(200);
                    }
                    try {
                        AnyPlaylistForScheduleEdit playlist = entry.getValue();
                        // The cover bytes come from the playlist's cover src through the app's API
                        // client. A null result means nothing is saved and no updater is called.
                        byte[] data = Provider.getAppWrapper().getApiClient().downloadFile(playlist.cover.files.src, false);
                        if (data != null) {
                            // The file is stored under playlist.id and cover_extension, while the
                            // cache lookup above uses the map key.
                            saveFile(data, playlist.id, playlist.cover_extension, Config.getFileCacheFolder());

                            // All three updaters get the same downloaded bytes, so schedule caches
                            // and both panes show the new cover at once.
                            event.getiCoverUpdater().updateCoverInScheduleCaches(playlist.id, data);
                            event.getiCoverUpdater().updateCoverInLeftPane(playlist.id, data);
                            event.getiCoverUpdater().updateCoverInRightPane(playlist.id, data);
                        }
                    } catch (Throwable ex) {
                        // A failure on one playlist is logged, and the loop moves on to the next
                        // entry.
                        getAppLogger().logError(TAG, "savePlaylistImages = ", ex);
                    }
                }
            }
        }
    }

    /**
     * Creates any missing parent folders, then overwrites the file (append is false). A write
     * error is logged, not thrown, and the File is returned either way; the stream is closed in
     * finally even when the write fails.
     */
    private File saveFile(byte[] fileBytes, String id, String pathExtension, File fileCacheFolder) {
        File file = null;
        file = CacheUtils.getInstance().getCachedImagesFile(fileCacheFolder, id, pathExtension);
        file.getParentFile().mkdirs();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, false);
            fos.write(fileBytes);
        } catch (Exception e) {
            getAppLogger().logError(TAG, String.format("saveFile: write file failed for id [%s]", id), e);
        } finally {
            getFilesUtilsAll().safeCloseCloseable(fos);
        }
        return file;
    }

    public void addEvent(ImageDownloaderEvent event) {
        try {
            // Null events are dropped here, so the queue only holds entries added through this
            // check.
            if (event != null) {
                // The lock covers only the append. The worker is woken after the lock is released.
                synchronized (eventQueueModel) {
                    eventQueueModel.getObject().add(event);
                }

                wakeUpSwingWorkerMonitor();
            }
        } catch (Exception ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Returns null when the queue is empty. Otherwise it takes the last non-null event and empties
     * the queue. For example, [A, null, B] returns B, leaves the queue empty and drops A.
     */
    protected ImageDownloaderEvent poll() throws Throwable {
        ImageDownloaderEvent result = null;
        synchronized (eventQueueModel) {
            List<ImageDownloaderEvent> eventQueue = eventQueueModel.getObject();

            if (!CollectionUtilsFm.isEmpty(eventQueue)) {
                // get event data
                int queueLength1 = eventQueue.size();
                ImageDownloaderEvent firstEvent = eventQueue.get(0); // save the first element in queue
                result = clearQueueFromEventsAndGetLast(firstEvent, eventQueue);
                // replace the queue
                int queueLength2 = eventQueue.size();
                // At least one element is always removed, so the size before must differ from the
                // size after.
                AnyValueCheckers.throwIfSizesIsEquals(queueLength1, queueLength2);
                eventQueueModel.setObject(eventQueue); // set EventQueue to eventQueueModel
            }
        }
        return result;
    }

    /**
     * This method takes all events from the given queue and clear the given queue.
     * Return the last event which is really interested.
     * It must be called inside of the synchronization block only.
     *
     * @param firstEvent first event in event queue
     * @param events     event queue
     * @return the last non-null event of the queue
     */
    protected ImageDownloaderEvent clearQueueFromEventsAndGetLast(ImageDownloaderEvent firstEvent, List<ImageDownloaderEvent> events) throws Throwable {
        ThreadType.checkNoVisualThread();
        Objects.requireNonNull(firstEvent);
        AnyValueCheckers.throwIfCollectionIsEmpty(events);

        // result ends as the last non-null element. poll passes the list's first element as
        // firstEvent, which must be non-null, so at least one non-null element is present and
        // result is never null there.
        ImageDownloaderEvent result = null;
        for (Iterator<ImageDownloaderEvent> iterator = events.iterator(); iterator.hasNext(); ) {
            ImageDownloaderEvent nextEvent = iterator.next();
            if (nextEvent == null) {
                iterator.remove();
            } else {
                result = nextEvent;
                iterator.remove();
            }
        }
        return result;
    }

    /**
     * Subclasses that use this model must synchronize on it, as addEvent and poll do.
     */
    protected Model<List<ImageDownloaderEvent>> getEventQueueModel() {
        return eventQueueModel;
    }

    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

    private FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }


}
