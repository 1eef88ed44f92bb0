/*
 * Runs a background worker that marks outdated audio orders NOT_DONE and deletes finished orders
 * older than a configured lifetime. One shared instance is built lazily by getInstance under a
 * lock on a static Model, registered with BackgroundTaskManager by register, and stopped and
 * dropped by reset. swingWorkerProc loops: doWork drains the event list through poll and calls
 * processNextEventWithNullCheck, which runs the outdated pass before the deletion pass. It then
 * waits on the worker monitor for up to a minute. addEventToWork appends a marker to the shared
 * list and wakes that monitor.
 */
package com.fm.lib.service.tasks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AudioOrder;
import com.fm.core.enums.AudioOrderCommandStateEnum;
import com.fm.core.enums.SchedulesDirectorTaskEnum;
import com.fm.core.enums.StringKeyFm;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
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
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * <p>Task. </p>
 * <ul>Mechanism:
 * <li>Removes old orders with finished statuses from the database</li>
 * <li>Set status NOT DONE to outdated orders (with reason description: outdated)</li>
 * </ul>
 *
 */
public abstract class AudioOrderGarbageTask extends BaseSwingWorkerProvider {

    /**
     * Tag passed to every log call of this class.
     */
    private static final String TAG = AudioOrderGarbageTask.class.getName();

    /**
     * Key under which register stores the instance, and the start of the worker thread's name.
     */
    public static final String TASK_ID = "FMTHREADS.AUDIO_ORDER_GARBAGE_TASK";

    private static final String DOWNLOAD_ERROR_TEXT_TEMPLATE = "The application can not download track [track_ident = %s] for order command id = [%s].\n"
            + " track url = %s\n"
            + " Creating time = %s, current time = %s.";

    private static final String PLAYING_ERROR_TEXT_TEMPLATE = "The application can not play track [track_ident = %s] for order command id = [%s].\n"
            + " track url = %s\n"
            + " Creating time = %s, current time = %s.";

    /**
     * Upper bound, 60000 ms, of the wait on swingWorkerMonitor between passes of the outer loop.
     */
    private static final long TIME_WAITING_MILLIS = 60 * 1000L;

    /**
     * Separator between the columns of each order line in the deletion log.
     */
    private static final String SPACES_4 = "    ";

    //This (eventQueueModel) is special queue because there is no any objects material in it, only the fact is interesting.
    private volatile Model<List<Integer>> eventQueueModel = new Model(new ArrayList<>());

    /**
     * Holds the shared instance or null. The Model object itself is never replaced, so getInstance
     * and reset can both lock on it.
     */
    private static volatile Model<AudioOrderGarbageTask> audioOrderGarbageTaskModel = new Model(null);

    /**
     * Creating the instance here means it exists before the manager stores it under TASK_ID.
     */
    public static void register() {
        BackgroundTaskManager.registerTaskInstance(TASK_ID, getInstance());
    }

    /**
     * Returns the existing instance, or creates one if the slot is empty, inside one lock so
     * concurrent callers get the same object.
     */
    public static AudioOrderGarbageTask getInstance() {
        AudioOrderGarbageTask result = null;

        synchronized (audioOrderGarbageTaskModel) {
            if (audioOrderGarbageTaskModel.getObject() == null) {
                // The class is abstract and its constructor private, so this anonymous subclass is
                // the only way an instance is made; it supplies the logger.
                audioOrderGarbageTaskModel.setObject(new AudioOrderGarbageTask() {
                    @Override
                    public IAppLogger getAppLogger() {
                        return Provider.getAppLogger();
                    }
                });
            }
            result = audioOrderGarbageTaskModel.getObject();
        }

        return result;
    }

    /**
     * Stops the worker of the current instance and empties the slot, so the next getInstance
     * builds a new one. The result is read after the slot is set to null, so it is always null.
     */
    public static AudioOrderGarbageTask reset() throws Throwable {
        // Rejects calls made from the visual thread.
        ThreadType.checkNoVisualThread();

        AudioOrderGarbageTask result = null;

        synchronized (audioOrderGarbageTaskModel) {

            if (audioOrderGarbageTaskModel.getObject() != null) {
                audioOrderGarbageTaskModel.getObject().stopThread();
            }

            audioOrderGarbageTaskModel.setObject(null);
            result = audioOrderGarbageTaskModel.getObject();
        }

        return result;
    }

    private AudioOrderGarbageTask() {

    }

    @Override
    public String getCurrThreadNameBeginPart() {
        return TASK_ID;
    }

    @Override
    protected void swingWorkerProc() {
        boolean exit = false;

        // Counts down the start latch so anything waiting for the workers to start can continue.
        allThreadsThrustStarted.getObject().countDown();

        while (!exit) {

            try {

                // Checked at the start of each iteration; once it is true the loop ends.
                exit = needToCancelSwingWorker(swingWorker);
                if (!exit) {
                    throwHandledStopThreadExceptionIfNecessary();
                    doWork();
                    throwHandledStopThreadExceptionIfNecessary();
                    sleepMonitor(swingWorkerMonitor, TIME_WAITING_MILLIS);
                }
            } catch (HandledStopThreadException ex1) {
                // On a stop request, counts down the interrupt waiter. It then waits up to 300000
                // ms before the loop checks cancellation again.
                waiterUntilInterrupted.getObject().countDown();
                getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
                sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 300000L);
            } catch (Throwable ex) {
                // Any other error is handled and followed by a 5000 ms pause. The loop keeps
                // running, so one failed pass does not end the worker.
                processErrorAndsleepAfterThrowInMainProcedures(ex, 5000L);
            }//try-catch

        }//while not
    }


    @Override
    protected void doWork() throws Throwable {
        throwHandledStopThreadExceptionIfNecessary();

        boolean exit = false;
        Integer event = null;

        // Loops until poll finds the list empty. Because poll clears the whole list, one or more
        // queued events give two cleanup runs: the first poll returns 0 and the second returns
        // null. An empty list gives one run.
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
     * The event value is not used; every call runs the full cleanup, outdated orders first and
     * then deletion.
     */
    protected void processNextEventWithNullCheck(Integer event) throws  Throwable {
        // Logs an error and returns without throwing, so the worker keeps looping until the
        // application is initialized.
        if (!AppManager.getInstance().initialized()) {
            getAppLogger().logError(TAG, "Application is not initialized yet!", new AppNotInitializedException());
            return;
        }

        // Cleanup runs only inside the configured network-allowed window for the current time.
        boolean networkAllowed = getConfig().checkNetworkAllowedTime(System.currentTimeMillis());
        if (!networkAllowed) {
            return;
        }

        setStatusNotDoneForOutdatedCommands();

        deleteNoNeedTracksWithEndStatuses();

    }

    protected Config getConfig() {
        return Config.getInstance();
    }


    protected QueuesContainer getQueuesContainer() {
        return Provider.getAppWrapper().getQueuesWrapper().getQueuesContainer();
    }

    protected static ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

    protected void deleteNoNeedTracksWithEndStatuses() throws Throwable {
        ThreadType.checkNoVisualThread();

        // Honors a pending stop before the database read and pauses briefly.
        cancelIfNeedAndSleep();

        List<AudioOrder> audioOrdersToDelete = getAudioOrdersToDelete();
        if (!CollectionUtilsFm.isEmpty(audioOrdersToDelete)) {

            cancelIfNeedAndSleep();

            // Used only in the log text. For example, 604800 seconds is shown as 7.0 days.
            long timeInSec = Config.getInstance().getUnusedOrderTrackLifeTimeInSeconds();
            double timeInDays = ((double)timeInSec) / 86400.0;

            StringBuilder sb = new StringBuilder("STEP1: BEFORE DELETING:\n")
                    .append("Now next tracks will be deleted because their dates less than (creating date + ")
                    .append(timeInSec + " seconds OR " + timeInDays + " days ): \n");
            List<Long> idsToDel = new ArrayList<>();
            for (AudioOrder audioOrder: audioOrdersToDelete) {
                idsToDel.add(audioOrder.getId());
                sb.append(audioOrder.getTrackIdent())
                        .append(SPACES_4)
                        .append(audioOrder.getCommandState().toString())
                        .append(SPACES_4)
                        .append(audioOrder.convertLocalDateTimeMsToFormattedStr());
                sb.append("\n");
            }//for audioOrder
            // The list is logged before the delete, so the record exists even if the delete
            // throws.
            getAppLogger().logError(TAG, sb.toString(), null);
            getAppLogger().infoForAudioOrderLog(TAG, sb.toString(), null);

            // Uses the same lock as the per-order update, so within this class a delete does not
            // interleave with a read-modify-write of an order.
            synchronized (getDbApiWrite()) {
                getDbApi().getDbApiWrite().deleteAudioOrderByIds(idsToDel);
            }

            String finalMessage = "STEP2: AFTER DELETING: SUCCESS!!!";
            getAppLogger().logError(TAG, finalMessage, null);
            getAppLogger().infoForAudioOrderLog(TAG, finalMessage, null);
        }

    }



    protected ObjectMapper getObjectMapper() {
        return Provider.getAppWrapper().getJacksonMapper();
    }

    protected List<AudioOrder> getAudioOrdersToDelete() throws Throwable {
        ThreadType.checkNoVisualThread();

        List<AudioOrderCommandStateEnum> finishedStatuses = AudioOrderCommandStateEnum.getAllFinishedStatuses();
        // Fails the pass if no finished statuses are defined, rather than querying with an empty
        // list.
        CollectionUtilsFm.throwIfCollectionIsEmpty(finishedStatuses);

        List<AudioOrder> audioOrdersWithEndStatuses = getDbApiRead().getAudioOrderByStates(getAppLogger(), getObjectMapper(), finishedStatuses);
        List<AudioOrder> listToDelete = new ArrayList<>();

        if (! CollectionUtilsFm.isEmpty(audioOrdersWithEndStatuses)) {
            // The int lifetime is cast to long before the multiplication by 1000, so large values
            // do not overflow.
            long orderTrackLifeTime = ((long) Config.getInstance().getUnusedOrderTrackLifeTimeInSeconds()) * 1000L;
            // For example, with a lifetime of 86400 seconds and current time T, checkTime is T −
            // 86,400,000. Only orders created strictly before that are deleted.
            long checkTime = System.currentTimeMillis() - orderTrackLifeTime;

            for (AudioOrder audioOrder: audioOrdersWithEndStatuses) {
                if (audioOrder.getLocalDateTimeMs() < checkTime) {
                    listToDelete.add(audioOrder);
                }
            }//for audioOrder

        }//if audioOrdersWithEndStatuses
        return listToDelete;
    }



    protected void setStatusNotDoneForOutdatedCommands() throws Throwable {
        // The database query selects the orders whose age exceeds the configured outdate seconds.
        List<AudioOrder> audioOrderListOutdated = getDbApi().getDbApiRead()
                .getAllOutdatedAudioOrders(getAppLogger(), getObjectMapper(), Config.getInstance().getOutdateTimeForTrackInSeconds());

        if (!CollectionUtilsFm.isEmpty(audioOrderListOutdated)) {
            for (AudioOrder audioOrder: audioOrderListOutdated) {
                // Each order is updated on its own, and failures are absorbed there, so one bad
                // order does not stop the others.
                setCommandStateNotDoneForAudioOrderAsSafe(audioOrder);
            }//for

            //rebuild playlist
            DownloadQueueTask.getInstance().addEventToReBuild();
            AllSchedulesUpdaterTask.getInstance().addEvent(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_MAIN);

            cancelIfNeedAndSleep();
        }//if not empty
    }


    protected QueuesWrapper getQueuesWrapper() {
        return Provider.getAppWrapper().getQueuesWrapper();
    }




    /**
     * Errors are logged and swallowed. The finally block still asks for the player queue update
     * and the download rebuild, even when the update failed.
     */
    protected void setCommandStateNotDoneForAudioOrderAsSafe(AudioOrder audioOrder) {

        try {

            audioOrder.getTrackIdent();

            //refreshing
            synchronized (getDbApiWrite()) {
                // Re-reads the order by id under the write lock. The update then starts from the
                // current row rather than the snapshot from the outdated query, and only the state
                // and failure description change.
                audioOrder = getDbApiRead().getAudioOrderById(getAppLogger(), getObjectMapper(), audioOrder.getId());
                audioOrder.setCommandState(AudioOrderCommandStateEnum.NOT_DONE);

                String failedDescrMessage = createFailedDescrMessage(audioOrder.getLocalDateTimeMs());
                audioOrder.setFailedDescr(failedDescrMessage);
                getDbApiWrite().audioOrderUpdate(getAppLogger(), getObjectMapper(), Arrays.asList(new AudioOrder[] {audioOrder}));
            }

        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
            return;
        } finally {
            AllSchedulesUpdaterTask.getInstance().addEvent(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_MAIN);
            DownloadQueueTask.getInstance().addEventToReBuild();
        }
    }


    /**
     * Fills the localized template with the creation time, the current time (both formatted to
     * milliseconds) and the outdate seconds. The order of the arguments must match the template's
     * placeholders.
     */
    protected String createFailedDescrMessage(long localDateTime) {
        Date dateTime = new Date(localDateTime);
        String creatingDateAsStr = ConvertUtils.getInstance().convertDateToStr(dateTime, "yyyy-MM-dd HH:mm:ss.SSS");
        Date currDate = new Date();
        String currDateAsStr = ConvertUtils.getInstance().convertDateToStr(currDate, "yyyy-MM-dd HH:mm:ss.SSS");

        int outdateTimeForOrderTrackInSeconds = Config.getInstance().getOutdateTimeForTrackInSeconds();

        String coreStr = Provider.getPlatformWrapper().getStrings().getString(StringKeyFm.track_is_outdated_with_descr);
        String message = String.format(coreStr, creatingDateAsStr, currDateAsStr, outdateTimeForOrderTrackInSeconds);
        return message;
    }

    /**
     * Throws the stop exception if a stop is pending, otherwise pauses for the standard
     * long-thread interval.
     */
    protected void cancelIfNeedAndSleep() throws Throwable {
        throwHandledStopThreadExceptionIfNecessary();
        BaseSwingWorkerProvider.sleepForStandardIntervalForLongThreadsAsStatic();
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
     * Only the presence of an entry matters; the value 0 is ignored. Errors are logged, not thrown
     * to the caller.
     */
    public void addEventToWork() {
        try {

            synchronized (eventQueueModel) {
                eventQueueModel.getObject().add(0);
            }
            wakeUpSwingWorkerMonitor();

        } catch (Exception ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }




    /**
     * Returns the first entry or null, then clears the list. Any number of queued events collapses
     * into a single signal.
     */
    protected Integer poll() {
        Integer result = null;

        synchronized (eventQueueModel) {
            List<Integer> eventQueue =  eventQueueModel.getObject();

            if (!CollectionUtilsFm.isEmpty(eventQueue)) {
                result = eventQueue.get(0);
            }
            eventQueue.clear();
            eventQueueModel.setObject(eventQueue);
        }

        return result;
    }


}
