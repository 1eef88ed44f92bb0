/*
 * Keeps one background worker that makes sure separate-process VLC players are initialised or
 * started when the build configuration selects them. getInstance creates the shared instance on
 * first use, register hands it to BackgroundTaskManager under TASK_ID, and reset stops its thread
 * and clears it. addEvent queues an integer and wakes the worker. Each doWork pass drains the
 * queue and asks the platform's ISPPlayerProvider to init or start a player, followed by a
 * 10-second wait in slices that can be interrupted.
 */
package com.fm.lib.service.tasks;

import com.fm.core.BuildConfigHelper;
import com.fm.core.enums.AudioPlayerTypeInLinux;
import com.fm.core.enums.AudioPlayerTypeInWin;
import com.fm.core.enums.VideoPlayerTypeInLinux;
import com.fm.core.enums.VideoPlayerTypeInWin;
import com.fm.core.interfaces.ISPPlayerProvider;
import com.fm.lib.app.Provider;
import com.fm.lib.service.BackgroundTaskManager;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public abstract class SeparateProcessPlayerProvider extends BaseSwingWorkerProvider
{
    private static final String TAG = SeparateProcessPlayerProvider.class.getName();

    public static final String TASK_ID = "FMTHREADS.SEPARATE_PROCESS_PLAYER_PROVIDER";

    private final static long TIME_WAITING_MILLIS = 3000L;

    /**
     * Used for the 10 s waits and also passed into startNewPlayerIfNeed.
     */
    private final ThreadSleepBreaker threadSleepBreaker = this.createThreadSleepBreaker();
    /**
     * Integer requests, guarded by synchronized on this model; poll clears them all and returns
     * only the first.
     */
    private final Model<ArrayList<Integer>> eventQueue = new Model<>(new ArrayList<>());

    /**
     * Holds the one shared instance; its monitor guards both creation and reset.
     */
    private static final Model<SeparateProcessPlayerProvider> separateProcessPlayerProviderModel = new Model<>(null);

    public static void register() {
        BackgroundTaskManager.registerTaskInstance(TASK_ID, SeparateProcessPlayerProvider.getInstance());
    }

    public static SeparateProcessPlayerProvider getInstance() {
        SeparateProcessPlayerProvider result = null;

        synchronized(separateProcessPlayerProviderModel) {
            if (separateProcessPlayerProviderModel.getObject() == null) {
                // An anonymous subclass supplies the logger from Provider; because it is nested in
                // this class, it can call the private constructor.
                separateProcessPlayerProviderModel.setObject(new SeparateProcessPlayerProvider() {
                    @Override
                    public IAppLogger getAppLogger() {
                        return Provider.getAppLogger();
                    }
                });
            }

            result = separateProcessPlayerProviderModel.getObject();
        }

        return result;
    }

    /**
     * Always returns null, because the model is cleared before it is read; the next getInstance
     * call builds a new instance.
     */
    public static SeparateProcessPlayerProvider reset() throws Throwable {
        ThreadType.checkNoVisualThread();

        SeparateProcessPlayerProvider result = null;

        synchronized(separateProcessPlayerProviderModel) {
            if (separateProcessPlayerProviderModel.getObject() != null) {
                separateProcessPlayerProviderModel.getObject().stopThread();
            }

            separateProcessPlayerProviderModel.setObject(null);
            result = separateProcessPlayerProviderModel.getObject();
        }

        return result;
    }

    private SeparateProcessPlayerProvider() {
    }

    @Override
    public String getCurrThreadNameBeginPart() {
        return TASK_ID;
    }

    @Override
    protected void swingWorkerProc() {
        boolean exit = false;

        ((CountDownLatch) allThreadsThrustStarted.getObject()).countDown();

        // Each pass runs doWork and then sleeps up to 3000 ms, a sleep that addEvent can wake
        // early; stop requests and errors are handled the same way as in the other worker loops.
        while (!exit) {
            try {
                exit = needToCancelSwingWorker(swingWorker);

                if (!exit) {
                    throwHandledStopThreadExceptionIfNecessary();
                    doWork();
                    throwHandledStopThreadExceptionIfNecessary();

                    sleepMonitor(swingWorkerMonitor, TIME_WAITING_MILLIS);
                }
            } catch (HandledStopThreadException ex1) {
                ((CountDownLatch) waiterUntilInterrupted.getObject()).countDown();
                getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
                sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 300000);
            } catch (Throwable ex) {
                processErrorAndsleepAfterThrowInMainProcedures(ex, 5000);
            }
        }
    }

    protected void doWork() throws Throwable {
        throwHandledStopThreadExceptionIfNecessary();

        boolean exit = false;
        Integer event = null;
        // Runs at least once per wake, even when the queue is empty: poll then returns null,
        // processNextEventWithNullCheck still runs once, and then the loop ends.
        do {
            event = poll(eventQueue);
            throwHandledStopThreadExceptionIfNecessary();

            processNextEventWithNullCheck(event);
            throwHandledStopThreadExceptionIfNecessary();

            if (event == null || needToCancelSwingWorker(swingWorker)) {
                exit = true;
            }
        } while (!exit);
    }

    /**
     * The event value is never read; each call reacts only to the configuration and the player
     * state.
     */
    protected void processNextEventWithNullCheck(Integer event) throws Throwable {
        boolean enableToProvide = SeparateProcessPlayerProvider.isEnableToProvideSeparateProcessPlayers();

        // The provider is fetched anew on each use; if the platform wrapper returns null, the
        // whole step is skipped.
        if (enableToProvide && getISPPlayerProvider() != null) {
            boolean inited = getISPPlayerProvider().isInited();

            // An uninitialised provider is initialised and always followed by the 10 s wait.
            // Otherwise the wait follows only when startNewPlayerIfNeed reports that it created a
            // player.
            if (!inited) {
                getISPPlayerProvider().init();
                waitingAfterInitUsingPortions();
            } else {
                boolean newPlayerWasCreated = getISPPlayerProvider().startNewPlayerIfNeed(threadSleepBreaker);
                if (newPlayerWasCreated) {
                    waitingAfterInitUsingPortions();
                }
            }
        }
    }

    /**
     * Only Windows and Mac/Unix (excluding Android) are checked; on any other OS this returns
     * false. On those systems, either the audio or the video player type set to its
     * separate-thread VLC value is enough.
     */
    public static boolean isEnableToProvideSeparateProcessPlayers() {
        boolean enable = false;

        if (getOSValidator().isWindows()) {
            AudioPlayerTypeInWin audioPlayerTypeInWin = BuildConfigHelper.getInstance().getAudioPlayerTypeInWin();
            VideoPlayerTypeInWin videoPlayerTypeInWin = BuildConfigHelper.getInstance().getVideoPlayerTypeInWin();

            if (audioPlayerTypeInWin == AudioPlayerTypeInWin.VLC_PLAYER_SEPAR_THREADS ||
                    videoPlayerTypeInWin == VideoPlayerTypeInWin.VLC_VIDEO_PLAYER_SEPAR_THREADS) {
                enable = true;
            }
        } else if (getOSValidator().isMacOrUnixAndNotAndroid()) {
            AudioPlayerTypeInLinux audioPlayerTypeInLinux = BuildConfigHelper.getInstance().getAudioPlayerTypeInLinux();
            VideoPlayerTypeInLinux videoPlayerTypeInLinux = BuildConfigHelper.getInstance().getVideoPlayerTypeInLinux();

            if (audioPlayerTypeInLinux == AudioPlayerTypeInLinux.VLC_PLAYER_SEPAR_THREADS ||
                    videoPlayerTypeInLinux == VideoPlayerTypeInLinux.VLC_VIDEO_PLAYER_SEPAR_THREADS) {
                enable = true;
            }
        }

        return enable;
    }

    protected void waitingAfterInitUsingPortions() throws Throwable {
        // The stop check runs before each slice, so a stop request ends the wait within one slice,
        // and the total wait can exceed 10000 ms by up to one standard interval.
        final long TOTAL_WAITING_DELAY = 10000;

        long currTime = System.currentTimeMillis();
        boolean exit = false;

        while (!exit) {
            threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
            threadSleepBreaker.sleepForStandardInterval();

            long diff = System.currentTimeMillis() - currTime;

            if (diff >= TOTAL_WAITING_DELAY) {
                exit = true;
            }
        }
    }

    protected ISPPlayerProvider getISPPlayerProvider() {
        return Provider.getPlatformWrapper().getISPPlayerProvider();
    }

    protected static OSValidator getOSValidator() {
        return OSValidator.getInstance();
    }

    public static String getTaskId() {
        return TASK_ID;
    }

    public void addEvent(Integer event) {
        try {
            // When the feature is off, events are dropped and the worker is not woken.
            boolean enable = isEnableToProvideSeparateProcessPlayers();

            if (enable && event != null) {
                synchronized(eventQueue) {
                    eventQueue.getObject().add(event);
                }

                wakeUpSwingWorkerMonitor();
            }
        } catch (Exception ex) {
            // Any Exception is logged here and not passed to the caller.
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Returns the first queued value and discards the rest: [5, 7, 9] gives 5 and leaves an empty
     * list. The size check cannot fire, because clear empties a non-empty list.
     */
    protected Integer poll(Model<ArrayList<Integer>> eventQueueLoc) throws Throwable {
        Integer event = null;

        synchronized (eventQueueLoc) {
            ArrayList<Integer> events = eventQueueLoc.getObject();

            if (!CollectionUtilsFm.isEmpty(events)) {
                int size1 = events.size();
                event = events.get(0);

                events.clear();

                int size2 = events.size();
                AnyValueCheckers.throwIfSizesIsEquals(size1, size2);
            }
        }

        return event;
    }
}
