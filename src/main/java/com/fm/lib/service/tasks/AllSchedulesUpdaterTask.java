/*
 * Runs a background worker that refreshes the main and back player schedules, either on request or
 * on a timer. Callers queue SchedulesDirectorTaskEnum requests with addEvent, and the loop in
 * swingWorkerProc calls doWork every 30 seconds. doWork drains the queue in gravity order through
 * poll, then does one pass that updates both directors. The two directors are created lazily on
 * the worker thread when the first event, or the null end-of-queue marker, is processed, and each
 * update locks the director it touches. One shared instance is kept in a static Model, created by
 * getInstance and stopped and dropped by reset.
 */
package com.fm.lib.service.tasks;

import com.fm.core.MyTranslRepainterEvent;
import com.fm.core.enums.MyTranslRepainterEventSource;
import com.fm.core.enums.MyTranslRepainterEventType;
import com.fm.core.enums.SchedulesDirectorTaskEnum;
import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.Provider;
import com.fm.lib.core.BackScheduleDirector;
import com.fm.lib.core.MainScheduleDirector;
import com.fm.lib.service.BackgroundTaskManager;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public abstract class AllSchedulesUpdaterTask extends BaseSwingWorkerProvider
{

    private static final String TAG = AllSchedulesUpdaterTask.class.getName();
    private static final String TASK_ID = "FMTHREADS.ACTION_MAIN_BACK_SCHEDULES_UPDATE";
    /**
     * Milliseconds the worker sleeps between doWork passes: 30 seconds.
     */
    private static final int UPDATE_STATE_INTERVAL = 30000;
    private static final Comparator<SchedulesDirectorTaskEnum> SCHEDULES_DIRECTOR_TASK_ENUM_COMPARATOR_ORDER_ASC = createCheckUpdateTaskEventEnumComparator();
    private MainScheduleDirector mainScheduleDirector;
    private BackScheduleDirector backScheduleDirector;
    private volatile Model<List<SchedulesDirectorTaskEnum>> eventQueueModel;
    /**
     * Holds the single shared instance, and its monitor also serializes getInstance and reset.
     */
    private static volatile Model<AllSchedulesUpdaterTask> checkUpdateTaskModel = new Model<>(null);

    static public void register() {
        BackgroundTaskManager.registerTaskInstance(TASK_ID, getInstance());
    }

    /**
     * The class is abstract with a private constructor, so the only instance is this anonymous
     * subclass, which supplies the logger from Provider.
     */
    static public AllSchedulesUpdaterTask getInstance() {
        AllSchedulesUpdaterTask result = null;
        synchronized (checkUpdateTaskModel) {
            if (checkUpdateTaskModel.getObject() == null) {
                checkUpdateTaskModel.setObject(new AllSchedulesUpdaterTask() {

                    @Override
                    public IAppLogger getAppLogger() {
                        return Provider.getAppLogger();
                    }

                });
            }

            result = checkUpdateTaskModel.getObject();
        }
        return result;
    }

    /**
     * Must not be called on the visual thread. Stops the worker of the current instance and
     * empties the holder, so it always returns null and the next getInstance builds a new
     * instance.
     */
    static public AllSchedulesUpdaterTask reset() throws Throwable {
        ThreadType.checkNoVisualThread();

        AllSchedulesUpdaterTask result = null;
        synchronized (checkUpdateTaskModel) {
            if (checkUpdateTaskModel.getObject() != null) {
                checkUpdateTaskModel.getObject().stopThread();
            }
            checkUpdateTaskModel.setObject(null);
            result = checkUpdateTaskModel.getObject();
        }
        return result;
    }

    private AllSchedulesUpdaterTask() {
        this.eventQueueModel = new Model<List<SchedulesDirectorTaskEnum>>(
            new ArrayList<SchedulesDirectorTaskEnum>()
        );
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
                exit = needToCancelSwingWorker(swingWorker);
                if (!exit) {
                    throwHandledStopThreadExceptionIfNecessary();
                    doWork();
                    throwHandledStopThreadExceptionIfNecessary();
                    sleepMonitor(swingWorkerMonitor, UPDATE_STATE_INTERVAL);
                }
            } catch (HandledStopThreadException ex1) {
                ((CountDownLatch) waiterUntilInterrupted.getObject()).countDown();
                getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
                sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 300_000);
            } catch (Throwable ex) {
                processErrorAndsleepAfterThrowInMainProcedures(ex, 5000);
            }
        }
    }

    @Override
    protected void doWork() throws Throwable {
        throwHandledStopThreadExceptionIfNecessary();

        boolean exit = false;
        SchedulesDirectorTaskEnum event = null;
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
     * The stored list is replaced by the result of getUniqueList, sorted by ascending gravity
     * order, minus the entry returned. Returns null when nothing is queued, which ends the doWork
     * loop.
     */
    protected SchedulesDirectorTaskEnum poll() {
        SchedulesDirectorTaskEnum result = null;
        synchronized (eventQueueModel) {
            List<SchedulesDirectorTaskEnum> eventQueue = eventQueueModel.getObject();
            List<SchedulesDirectorTaskEnum> uniqueList = SchedulesDirectorTaskEnum.getUniqueList(eventQueue);

            if (!CollectionUtilsFm.isEmpty(uniqueList)) {
                Collections.sort(uniqueList, SCHEDULES_DIRECTOR_TASK_ENUM_COMPARATOR_ORDER_ASC);
                result = uniqueList.get(0);
                SchedulesDirectorTaskEnum.removeEnumFromList(
                    uniqueList,
                    Arrays.asList(
                        result
                    )
                );
            }
            eventQueueModel.setObject(uniqueList);
        }
        return result;
    }

    /**
     * Orders by getGravityOrder, lower value first, and treats any null operand as equal.
     */
    static private Comparator<SchedulesDirectorTaskEnum> createCheckUpdateTaskEventEnumComparator() {
        final Comparator<SchedulesDirectorTaskEnum> comparator = new Comparator<SchedulesDirectorTaskEnum>() {

            @Override
            public int compare(SchedulesDirectorTaskEnum o1, SchedulesDirectorTaskEnum o2) {
                int result = 0;
                if (o1 == null || o2 == null) {
                } else {
                    result = o1.getGravityOrder() - o2.getGravityOrder();
                }
                return result;
            }

        };
        return comparator;
    }

    protected void processNextEventWithNullCheck(SchedulesDirectorTaskEnum event) throws Throwable {
        processNextEventWithNullCheckNewQueues(event);
    }

    protected MainScheduleDirector createMainScheduleDirectorIfNeed(MainScheduleDirector mainScheduleDirectorLoc) {
        if (mainScheduleDirectorLoc == null) {
            mainScheduleDirectorLoc = new MainScheduleDirector(
                Localization.instance, StringKeyFm.silence,
                Provider.getAppWrapper().getQueuesWrapper().getQueuesContainer()
            );
        }
        return mainScheduleDirectorLoc;
    }

    protected BackScheduleDirector createBackScheduleDirectorIfNeed(BackScheduleDirector backScheduleDirectorLoc) {
        if (backScheduleDirectorLoc == null) {
            backScheduleDirectorLoc = new BackScheduleDirector(
                Localization.instance, StringKeyFm.silence,
                Provider.getAppWrapper().getQueuesWrapper().getQueuesContainerBackVideo()
            );
        }
        return backScheduleDirectorLoc;
    }

    /**
     * Event ids other than the main and back updates only trigger the lazy director creation. The
     * main director is built on the queues container and the back director on the back video
     * container; both are created on first use and then kept.
     */
    protected void processNextEventWithNullCheckNewQueues(SchedulesDirectorTaskEnum event) throws Throwable {
        SchedulesDirectorTaskEnum.throwIfNotEnableAtNewQueues(event);

        final Object classCaller = QhModuleInitializer.getInstance().getAllSchedulesUpdaterTask();
        mainScheduleDirector = createMainScheduleDirectorIfNeed(mainScheduleDirector);
        backScheduleDirector = createBackScheduleDirectorIfNeed(backScheduleDirector);

        if (event != null) {
            if (event.getId() == SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_MAIN.getId()) {
                updateMainScheduleDirector(classCaller);
            } else if (event.getId() == SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_BACK.getId()) {
                // Locks on the director because getBackScheduleDirector hands the same object to
                // other code.
                synchronized (backScheduleDirector) {
                    backScheduleDirector.updatePlayerQueue(classCaller);
                }
            }
        } else {
            // The null case updates main, checks for a stop request, pauses for the standard
            // interval, then updates back.
            updateMainScheduleDirector(classCaller);
            throwHandledStopThreadExceptionIfNecessary();
            sleepForStandardInterval();
            synchronized (backScheduleDirector) {
                backScheduleDirector.updatePlayerQueue(classCaller);
            }
        }

    }

    /**
     * Must run off the visual thread. After the main update, a REPAINT_ANNOUNCES event is posted
     * to MyTranslRepainterTask, while back updates post nothing.
     */
    protected void updateMainScheduleDirector(Object classCaller) throws Throwable {
        ThreadType.checkNoVisualThread();
        synchronized (mainScheduleDirector) {
            mainScheduleDirector.updatePlayerQueue(classCaller);
        }
        MyTranslRepainterEvent event
            = new MyTranslRepainterEvent(
                MyTranslRepainterEventType.REPAINT_ANNOUNCES,
                MyTranslRepainterEventSource.AllSchedulesUpdaterTask_updateMainScheduleDirector
            );
        MyTranslRepainterTask
            .getInstance()
            .addEvent(event, true);
    }

    /**
     * Null events are ignored. After queueing, wakeUpSwingWorkerMonitor signals the monitor that
     * swingWorkerProc sleeps on, and errors are only logged.
     */
    public void addEvent(SchedulesDirectorTaskEnum event) {
        try {
            if (event != null) {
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
     * Null until the worker has processed its first event, since the directors are created there.
     */
    public MainScheduleDirector getMainScheduleDirector() {
        return mainScheduleDirector;
    }

    public BackScheduleDirector getBackScheduleDirector() {
        return backScheduleDirector;
    }

}
