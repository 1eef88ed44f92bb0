/*
 * Runs one shared background worker that periodically re-initialises the API client and profile
 * and reloads skin resources from local folders. swingWorkerProc loops until cancelled, calling
 * doWork and then waiting on the worker monitor for up to one minute; addEvent queues a signal and
 * cuts that wait short. Each doWork pass runs both interval checks: the profile refresh runs at
 * most once per hour and the resource reload at most once per fifteen minutes. Each check has its
 * own last-run timestamp, which only the worker thread reads and writes.
 */
package com.fm.lib.service.tasks;

import com.fm.core.enums.AppCloseSource;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.service.BackgroundTaskManager;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.ArrayList;
import java.util.List;

public abstract class UpdateProfileAndResourcesTask extends BaseSwingWorkerProvider {
    private static final String TAG = UpdateProfileAndResourcesTask.class.getSimpleName();

    private static final String TASK_ID = "FMTHREADS.ACTION_UPDATE_PROFILE_RESOURCES";

    //1min
    private static final long WAITING_INTERVAL_MS = 60 * 1000;

    // 1 hour
    private static final int UPDATE_INIT_JSON_INTERVAL_MS = 60 * 60 * 1000;

    // 15 minutes
    private static final int UPDATE_RESOURCES_INTERVAL_MS = 15 * 60 * 1000;

    /**
     * Zero until the first refresh, so the first check sees the whole clock value as elapsed time
     * and updates. It is written before the refresh runs, so a refresh that throws is not retried
     * until an hour later.
     */
    private long lastUpdateProfileTimeMs = 0;

    /**
     * Works like the profile timestamp, but on the fifteen-minute interval.
     */
    private long lastUpdateResourcesTimeMs = 0;

    /**
     * Holds only wake-up markers, guarded by synchronizing on the Model object itself. poll
     * returns one marker and clears the rest.
     */
    private volatile Model<List<Integer>> eventQueueModel = new Model<>(new ArrayList<>());

    /**
     * Lazily holds the single instance. The Model is also the lock in getInstance, so two
     * concurrent first calls still create only one task.
     */
    private static volatile Model<UpdateProfileAndResourcesTask> taskModel = new Model<>(null);

    /**
     * Ensures the shared instance exists, then hands it to BackgroundTaskManager under TASK_ID.
     */
    public static void register() {
        final UpdateProfileAndResourcesTask task = getInstance();
        BackgroundTaskManager.registerTaskInstance(TASK_ID, task);
    }

    public static UpdateProfileAndResourcesTask getInstance() {
        UpdateProfileAndResourcesTask result = null;

        synchronized (taskModel) {
            if (taskModel.getObject() == null) {
                // The class is abstract, so this anonymous subclass is what gets created; it
                // supplies the logger from Provider.
                taskModel.setObject(
                        new UpdateProfileAndResourcesTask() {
                            @Override
                            public IAppLogger getAppLogger() {
                                return Provider.getAppLogger();
                            }
                        }
                );
            }

            result = taskModel.getObject();
        }

        return result;
    }

    @Override
    public String getCurrThreadNameBeginPart() {
        return TASK_ID;
    }

    @Override
    protected void swingWorkerProc() {
        boolean exit = false;

        // Counted down once each time this procedure starts, before the first pass.
        allThreadsThrustStarted.getObject().countDown();

        while (!exit) {
            try {
                exit = needToCancelSwingWorker(swingWorker);
                if (exit) {
                    continue;
                }

                throwHandledStopThreadExceptionIfNecessary();

                doWork();
                throwHandledStopThreadExceptionIfNecessary();

                sleepMonitor(swingWorkerMonitor, WAITING_INTERVAL_MS);
            } catch (HandledStopThreadException stopEx) {
                waiterUntilInterrupted.getObject().countDown();
                getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
                // After a stop signal the worker pauses on the monitor for up to 300000 ms (five
                // minutes), then re-enters the loop. The loop exits only when
                // needToCancelSwingWorker reports true.
                final long pauseTime = 300000L;
                sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, pauseTime);
            } catch (Throwable ex) {
                // Any other failure goes to the base class with a 5000 ms pause, and the loop
                // keeps going.
                long mainSleepTime = 5000L;
                processErrorAndsleepAfterThrowInMainProcedures(ex, mainSleepTime);
            }

        }

    }

    @Override
    protected void doWork() throws Throwable {
        throwHandledStopThreadExceptionIfNecessary();

        boolean exit = false;

        Integer event = null;
        // With an empty queue this runs exactly one pass. If a signal was queued, it runs that
        // pass plus one more that polls null and exits, so both interval checks run at least
        // twice.
        do {
            event = poll();
            throwHandledStopThreadExceptionIfNecessary();

            processNextEventWithNullCheck(event);
            throwHandledStopThreadExceptionIfNecessary();

            // The sleep also happens on the final pass, before the exit test.
            sleepForStandardInterval();
            if ((event == null) || needToCancelSwingWorker(swingWorker)) {
                exit = true;
            }

        } while (!exit);
    }

    /**
     * The event value is not read: every call runs the profile check and then the resource check.
     * A queued event only causes an extra pass; it does not force an update whose interval has not
     * elapsed.
     */
    protected void processNextEventWithNullCheck(Integer event) throws Throwable {
        updateProfileIfNeedAsSafe();
        updateResourcesIfNeedAsSafe();
    }

    protected void updateResourcesIfNeedAsSafe() throws Throwable {
        try {
            ThreadType.checkNoVisualThread();

            final boolean needToUpdate = isNeedToUpdate(lastUpdateResourcesTimeMs, UPDATE_RESOURCES_INTERVAL_MS);

            if (needToUpdate) {
                // Stamped before the reload, so an exception, which is logged and swallowed below,
                // still delays the next attempt by the full 15 minutes.
                lastUpdateResourcesTimeMs = System.currentTimeMillis();

                AppManager.getInstance()
                          .updateSkinsFtSSResourcesFromLocalFoldersAsSafe(
                                  AppCloseSource.checkUpdateResourceTask_afterApplySkin,
                                  false
                          );

            }

        } catch (HandledStopThreadException stopEx) {
            // the stop signal must reach the worker loop
            throw stopEx;
        } catch (Throwable ex) {
            // Only the stop exception is rethrown; other failures are logged so that they never
            // end the worker pass.
            getAppLogger().logError(TAG, "", ex);
            return;
        }

    }

    protected void updateProfileIfNeedAsSafe() throws Throwable {
        try {
            ThreadType.checkNoVisualThread();
            final boolean needToUpdate = isNeedToUpdate(lastUpdateProfileTimeMs, UPDATE_INIT_JSON_INTERVAL_MS);

            if (needToUpdate) {
                lastUpdateProfileTimeMs = System.currentTimeMillis();

                Provider.getAppWrapper().getApiClient().init();
                Provider.getAppWrapper().initProfileWithAdditionalActions();
            }

        } catch (HandledStopThreadException stopEx) {
            // the stop signal must reach the worker loop
            throw stopEx;
        } catch (Throwable ex) {
            // Swallowing the failure here lets the resource check that follows still run in the
            // same pass.
            getAppLogger().logError(TAG, "", ex);
            return;
        }

    }

    /**
     * Example: with intervalToUpdateMs 900000, a last update at 1000000 and now at 1899999, the
     * difference is 899999, so the result is false. One millisecond later it reaches 900000 and
     * the result is true.
     */
    protected boolean isNeedToUpdate(long lastUpdateTimeMs, long intervalToUpdateMs) throws Throwable {
        ThreadType.checkNoVisualThread();
        boolean needToUpdate = false;

        final long startTimeMs = lastUpdateTimeMs;
        final long currTimeMs = System.currentTimeMillis();

        final long diffMs = currTimeMs - startTimeMs;
        if (diffMs >= intervalToUpdateMs) {
            needToUpdate = true;
        }

        return needToUpdate;
    }

    protected Integer poll() {
        Integer result = null;

        synchronized (eventQueueModel) {
            final List<Integer> eventQueue = eventQueueModel.getObject();

            if (!CollectionUtilsFm.isEmpty(eventQueue)) {
                // all queued events collapse into one
                result = eventQueue.get(0);
                eventQueue.clear();

                eventQueueModel.setObject(eventQueue);
            }

        }

        return result;
    }

    public void addEvent() {
        try {
            synchronized (eventQueueModel) {
                // The queued value is always 0; only the presence of an entry matters.
                eventQueueModel.getObject().add(0);
            }

            // Cuts the worker's one-minute wait short so the interval checks run soon; this
            // happens after the queue lock is released.
            wakeUpSwingWorkerMonitor();
        } catch (Exception ex) {
            getAppLogger().logError(TAG, "", ex);
        }

    }

    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

}
