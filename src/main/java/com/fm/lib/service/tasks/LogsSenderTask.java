/*
 * Runs a background service that gathers a debug archive, uploads it with the saved contacts and
 * the app version, deletes older log files and reports the outcome to the request's server command
 * executor, if it has one. Requests enter through addEvent. The worker wakes when woken or every
 * 11 minutes, and poll keeps only the first queued request. With nothing queued, a crash report is
 * sent while the session records a crash-log attempt, and a successful send clears that record.
 * getInstance lazily builds one anonymous subclass under a lock on a static model, and register
 * hands it to BackgroundTaskManager.
 */
package com.fm.lib.service.tasks;

import com.fm.core.BuildConfigHelper;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.ApplicationAlertsType;
import com.fm.core.enums.SendLogsType;
import com.fm.core.enums.ServerCommandStatus;
import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.api.model.Session;
import com.fm.lib.app.AppWrapper;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.core.DebugCollector;
import com.fm.lib.core.LogsSenderParams;
import com.fm.lib.service.BackgroundTaskManager;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

/**
 * This class creates instance as singleton inside the application and runs as service.
 * Task sends log files if necessary.
 */
public abstract class LogsSenderTask extends BaseSwingWorkerProvider {

    private static final String TAG = LogsSenderTask.class.getSimpleName();
    private static final String TASK_ID = "FMTHREADS.ACTION_SEND_DEBUG_LOGS";
    private static final int LOGS_SENDER_INTERVAL_MILLIS = 660000; // 11 min

    private static final String CONTACTS = "contacts";

    private volatile Model<List<LogsSenderParams>> eventQueueModel = new Model<>(new ArrayList<>()); // main events for entering
    /**
     * Holds the single task instance. getInstance synchronizes on this model, so concurrent first
     * calls still create only one task.
     */
    private static volatile Model<LogsSenderTask> logSenderTaskModel = new Model<>(null);

    /**
     * Created once per instance and handed to DebugCollector.collectInfoAsSafe on every
     * collection.
     */
    private final ThreadSleepBreaker threadSleepBreaker = createThreadSleepBreaker();

    /**
     * Calls getInstance, so registering also creates the task if it does not exist yet.
     */
    public static void register() {
        BackgroundTaskManager.registerTaskInstance(TASK_ID, getInstance());
    }

    // ********************************************************************************************
    public static LogsSenderTask getInstance() {
        LogsSenderTask result = null;
        synchronized (logSenderTaskModel) {
            if (logSenderTaskModel.getObject() == null) {
                // The class is abstract, so the singleton is an anonymous subclass that takes its
                // logger from Provider.
                logSenderTaskModel.setObject(new LogsSenderTask() {
                    @Override
                    public IAppLogger getAppLogger() {
                        return Provider.getAppLogger();
                    }
                });
            }
            result = logSenderTaskModel.getObject();
        }
        return result;
    }

    public String getCurrThreadNameBeginPart() {
        return TASK_ID;
    }

    protected void swingWorkerProc() {
        boolean exit = false;
        ((CountDownLatch) allThreadsThrustStarted.getObject()).countDown();

        while (!exit) {
            try {
                exit = needToCancelSwingWorker(swingWorker);
                if (!exit) { // next actions
                    throwHandledStopThreadExceptionIfNecessary();
                    // The 5000 ms pause after a general error and the 300000 ms parking after a
                    // stop match ImageDownloaderThread.
                    doWork(); // can infinitely work
                    throwHandledStopThreadExceptionIfNecessary();
                    sleepMonitor(swingWorkerMonitor, LOGS_SENDER_INTERVAL_MILLIS); // base checkpoint 1
                }

            } catch (HandledStopThreadException stopException) {
                ((CountDownLatch) waiterUntilInterrupted.getObject()).countDown();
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
        LogsSenderParams event = null;
        do {
            event = poll();
            throwHandledStopThreadExceptionIfNecessary();

            processNextEventWithNullCheck(event);

            throwHandledStopThreadExceptionIfNecessary();
            // The pause runs after every pass, including the one that finds no event.
            sleepForStandardInterval();

            // The loop ends as soon as poll returns null. With an empty queue and a pending crash
            // attempt, each doWork call therefore sends one crash report before exiting.
            if (event == null || needToCancelSwingWorker(swingWorker)) {
                exit = true;
            }
        } while (!exit);
    }

    protected void processNextEventWithNullCheck(LogsSenderParams event) throws Throwable {
        if (event != null) {
            collectLogsNewAsSafe(event);
        } else if (Session.getInstance().crashLogSendAttempt > 0) {
            event = new LogsSenderParams(SendLogsType.CRASH, "Player was restarted with crash error", null);
            collectLogsNewAsSafe(event);
        }
    }

    /**
     * Returns the first queued entry and clears the rest. For example, [A, B, C] returns A and
     * discards B and C. Because addEvent also queues nulls, [null, X] returns null and X is
     * dropped.
     */
    protected LogsSenderParams poll() {
        LogsSenderParams result = null;
        synchronized (eventQueueModel) {
            List<LogsSenderParams> eventQueue = eventQueueModel.getObject();

            if (!CollectionUtilsFm.isEmpty(eventQueue)) {
                // get event data
                result = eventQueue.get(0); // save the first element in queue
            }
            eventQueue.clear();
            // replace the queue
            eventQueueModel.setObject(eventQueue); // set EventQueue to eventQueueModel
        }
        return result;
    }

    protected boolean collectLogsNewAsSafe(LogsSenderParams event) {
        boolean success = false;
        AppWrapper app = Provider.getAppWrapper();
        Config.getInstance();
        // Debug archives are generated by a separate collector.
        DebugCollector debugCollector = new DebugCollector();
        //Check argument
        event = convertFromNullToDefaultEvent(event);

        StringBuilder sbErrors = new StringBuilder("");
        try {
            String debugArchive = debugCollector.collectInfoAsSafe(threadSleepBreaker);
            // An empty archive path is turned into an exception, so it follows the same
            // alert-and-report path as a failed upload.
            if (StringUtils.isEmpty(debugArchive)) {
                throw new Exception("Failed to collect logs!!");
            }

            String[] systemParams = getSystemParams();

            String contacts = Provider.getPlatformWrapper().getPreferences().getString(CONTACTS, "");
            SendLogsType type = event.getType();
            String description = event.getDescription();

            app.getApiClient().sendDebugLogFile(new File(debugArchive), description, type.getId(), new String[]{contacts}, systemParams);

            // Old logs are removed only after the upload returns. A failure here still sends the
            // call to the catch block, so success stays false.
            deleteFileLogsSources();

            success = true;

        } catch (Throwable ex) {
            // Raises the error-sending alert and adds the stack trace text that the failed status
            // report will carry.
            Provider.getAppWrapper().getAlerts().setAlert(ApplicationAlertsEnum.ERROR_LOG_SENDING_ALERT, Localization.getString(StringKeyFm.error_log_sending), ApplicationAlertsType.TYPE_ERROR);
            sbErrors.append("\n").append(getConvertUtils().convertThrowableToString(ex));
            getAppLogger().logError(TAG, "", ex);
        } finally {
            // Each step in finally catches its own errors, so the status report, the zip cleanup
            // and the session update all run whatever happened above.
            sendStatusToServerIfNeedAsSafe(event, success, sbErrors);
            debugCollector.deleteAllZipArchivesWithLogsAsSafe();
            postExecutingAsSafe(success);
        }

        return success;
    }

    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

    protected void sendStatusToServerIfNeedAsSafe(LogsSenderParams event, boolean successSent, StringBuilder sbErrors) {
        try {
            Objects.requireNonNull(event);
            // Requests without a command executor report nothing; errors here are logged and not
            // rethrown.
            if (event.getGetLogCommandExecutor() != null) {
                if (successSent) {
                    event.getGetLogCommandExecutor().sendStatusAsSafe(ServerCommandStatus.STATUS_DONE, "");
                } else {
                    event.getGetLogCommandExecutor().sendStatusAsSafe(ServerCommandStatus.STATUS_FAILED, sbErrors.toString());
                }
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * This method deletes all log files except the current one.
     */
    protected void deleteFileLogsSources() throws Throwable {
        ThreadType.checkNoVisualThread();
        try {
            // The true/false platform flag from OSValidator is passed straight to the logger's
            // deletion routine.
            getAppLogger().deleteLogFilesExceptCurrent(OSValidator.getInstance().isAndroid());
        } catch (Throwable ex) {
            throw ex;
        }
    }

    protected LogsSenderParams convertFromNullToDefaultEvent(LogsSenderParams logsSenderParams) {
        LogsSenderParams result = logsSenderParams;
        if (result == null) {
            result = new LogsSenderParams(SendLogsType.USER, "", null);
        }
        return result;
    }

    protected void postExecutingAsSafe(boolean successSending) {
        try {
            ThreadType.checkNoVisualThread();
            Session session = Session.getInstance();
            // Only a successful send clears the crash-log attempt record and saves the session;
            // failures keep it for a retry.
            if (successSending) {
                session.setCrashLogSendAttemptAndSave(false);
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    private String[] getSystemParams() {
        ArrayList<String> params = new ArrayList<>();
        // The upload gets a single parameter of the form "version=" followed by the build's
        // version name.
        params.add("version=" + BuildConfigHelper.getInstance().getVersionName());
        return params.toArray(new String[params.size()]);
    }

    public void addEvent(LogsSenderParams event) {
        try {
            // Unlike ImageDownloaderThread, null events are queued as well and reach poll
            // unchanged.
            synchronized (eventQueueModel) {
                eventQueueModel.getObject().add(event);
            }
            wakeUpSwingWorkerMonitor();
        } catch (Exception ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

}
