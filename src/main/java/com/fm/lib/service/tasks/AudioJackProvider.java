/*
 * Watches the audio jack and asks the player to pause when the status goes from ATTACHE to
 * DETACHED. Status changes arrive through addEvent and are held in a list. The worker loop in
 * swingWorkerProc runs doWork, then sleeps on its monitor for up to 10 seconds. doWork takes only
 * the newest queued status through poll and reads device state even when nothing was queued.
 * processAudioDeviceInfo compares each reading with the previous one kept in prevJackStatus. One
 * shared instance lives in a static Model, created by getInstance and stopped by reset.
 */
package com.fm.lib.service.tasks;

import com.fm.core.AudioDeviceInfo;
import com.fm.lib.app.Provider;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.service.BackgroundTaskManager;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public abstract class AudioJackProvider extends BaseSwingWorkerProvider
{

    private static final String TAG = AudioJackProvider.class.getName();
    public static final String TASK_ID = "FMTHREADS.AUDIO_JACK_PROVIDER";
    /**
     * Longest sleep between doWork passes in swingWorkerProc: 10 seconds.
     */
    private static final long TIME_WAITING_MILLIS = 10_000;
    private volatile Model<ArrayList<AudioDeviceInfo.JackStatus>> eventQueue;
    /**
     * Status seen on the previous reading. It is null until the first reading, which is only
     * recorded.
     */
    private volatile AudioDeviceInfo.JackStatus prevJackStatus = null;
    private static final Model<AudioJackProvider> audioJackProviderModel = new Model<>(null);

    static public void register() {
        BackgroundTaskManager.registerTaskInstance(TASK_ID, getInstance());
    }

    static public AudioJackProvider getInstance() {

        AudioJackProvider result = null;
        synchronized (audioJackProviderModel) {
            if (audioJackProviderModel.getObject() == null) {
                // This anonymous subclass is the only way to instantiate, since the class is
                // abstract with a private constructor. It supplies the logger from Provider.
                audioJackProviderModel.setObject(new AudioJackProvider() {

                    @Override
                    public IAppLogger getAppLogger() {
                        return Provider.getAppLogger();
                    }

                });
            }

            result = audioJackProviderModel.getObject();
        }
        return result;
    }

    /**
     * Off the visual thread only. Stops the current worker, clears the holder, and always returns
     * null, so the next getInstance builds a new instance.
     */
    static public AudioJackProvider reset() throws Throwable {
        ThreadType.checkNoVisualThread();

        AudioJackProvider result = null;
        synchronized (audioJackProviderModel) {
            if (audioJackProviderModel.getObject() != null) {
                audioJackProviderModel.getObject().stopThread();
            }
            audioJackProviderModel.setObject(null);
            result = audioJackProviderModel.getObject();
        }
        return result;
    }

    private AudioJackProvider() {
        this.eventQueue = new Model<ArrayList<AudioDeviceInfo.JackStatus>>(
            new ArrayList<AudioDeviceInfo.JackStatus>()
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
                    sleepMonitor(swingWorkerMonitor, TIME_WAITING_MILLIS);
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
        AudioDeviceInfo.JackStatus event = null;
        do {
            event = poll();

            throwHandledStopThreadExceptionIfNecessary();
            processNextEventWithNullCheck(event);
            throwHandledStopThreadExceptionIfNecessary();

            if (event == null || needToCancelSwingWorker(swingWorker)) {
                exit = true;
            }
        } while (!exit);
    }

    protected void processNextEventWithNullCheck(AudioDeviceInfo.JackStatus event) throws Throwable {
        // Always asks the platform for fresh device info. On Android that is not Windows, a queued
        // event replaces it with a new AudioDeviceInfo carrying only that status; elsewhere the
        // queued status only triggers the reading.
        AudioDeviceInfo audioDeviceInfo = Provider.getPlatformWrapper().updateAndGetAudioDeviceInfo();
        if (!getOSValidator().isWindows() && getOSValidator().isAndroid() && event != null) {
            audioDeviceInfo = new AudioDeviceInfo();
            audioDeviceInfo.jackStatus = event;
        }
        processAudioDeviceInfo(audioDeviceInfo);
    }

    /**
     * A null info is ignored. Only the change from ATTACHE to DETACHED logs a message and asks the
     * player, if one exists, to pause. Every reading after the first updates prevJackStatus.
     */
    protected void processAudioDeviceInfo(AudioDeviceInfo audioDeviceInfo) throws Throwable {

        if (audioDeviceInfo != null) {
            if (prevJackStatus == null) {
                prevJackStatus = audioDeviceInfo.jackStatus;
            } else {
                CustomPlayer customPlayer = Provider.getAppWrapper().getPlayer();
                if (prevJackStatus == AudioDeviceInfo.JackStatus.ATTACHE
                    && audioDeviceInfo.jackStatus == AudioDeviceInfo.JackStatus.DETACHED
                ) {
                    String message = String.format(
                        "Audio jack status was changed from %s to %s",
                        prevJackStatus, audioDeviceInfo.jackStatus
                    );
                    Provider.getAppLogger().info(TAG, message);
                    if (customPlayer != null) {
                        customPlayer.setPauseWhenAudioJackFillingChanged();
                    }
                } else if (prevJackStatus != AudioDeviceInfo.JackStatus.ATTACHE && audioDeviceInfo.jackStatus == AudioDeviceInfo.JackStatus.ATTACHE) {
                }
                prevJackStatus = audioDeviceInfo.jackStatus;
            }
        }
    }

    /**
     * Null events are ignored. After queueing, the monitor the worker sleeps on is woken, and
     * errors are only logged.
     */
    public void addEvent(AudioDeviceInfo.JackStatus event) {
        try {
            if (event != null) {
                synchronized (eventQueue) {
                    eventQueue.getObject().add(event);
                }
                wakeUpSwingWorkerMonitor();
            }
        } catch (Exception ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Keeps only the newest status: [ATTACHE, DETACHED, ATTACHE] returns ATTACHE and leaves an
     * empty list. throwIfSizesIsEquals throws if clearing did not shrink the list. Returns null
     * when nothing is queued, which ends the doWork loop.
     */
    protected AudioDeviceInfo.JackStatus poll() throws Throwable {
        AudioDeviceInfo.JackStatus event = null;
        synchronized (eventQueue) {
            ArrayList<AudioDeviceInfo.JackStatus> events = eventQueue.getObject();
            if (!CollectionUtilsFm.isEmpty(events)) {
                final int size1 = events.size();
                event = events.get(size1 - 1);
                events.clear();
                final int size2 = events.size();
                AnyValueCheckers.throwIfSizesIsEquals(size1, size2);
                eventQueue.setObject(events);
            }
        }
        return event;
    }

    protected Model<ArrayList<AudioDeviceInfo.JackStatus>> getEventQueue() {
        return eventQueue;
    }

    protected OSValidator getOSValidator() {
        return OSValidator.getInstance();
    }

}
