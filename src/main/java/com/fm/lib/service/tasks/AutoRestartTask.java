/*
 * Checks every 30 minutes whether to restart the app or reboot the system, and does so at most
 * once within a configured hour. Each run re-reads the config in init: the type must be exactly
 * "reboot" or "restart", and only the hour of the "HH:mm" time is used. A missing or unparseable
 * time disables the task. startedAt holds the process start time and is moved to the trigger time,
 * so neither a later run in the same hour nor a process started in that hour triggers again.
 */
package com.fm.lib.service.tasks;

import com.fm.core.enums.AppCloseSource;
import com.fm.lib.app.AppManager;
import com.fm.lib.config.Config;
import com.fm.lib.service.BackgroundTaskManager;
import com.fm.libcore4all.utils.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AutoRestartTask extends BaseBackgroundTask {

    private static final String TASK_ID = "FMTHREADS.ACTION_AUTO_RESTART";
    private static final String TAG = AutoRestartTask.class.getName();

    private static final long TASK_INTERVAL = 1800000; //30 min

    public static void register() {
        BackgroundTaskManager.registerTask(TASK_ID, AutoRestartTask.class);
    }

    private enum RestartType {
        NONE, REBOOT, RESTART
    }

    /**
     * -1 means no restart hour, which disables the task.
     */
    private static int restartHour = -1;
    private static RestartType restartType = RestartType.NONE;
    /**
     * Set when the class loads, so a process that starts inside the restart hour does not restart
     * again in that hour.
     */
    private static volatile long startedAt = System.currentTimeMillis();
    private static synchronized void init() {

        // Exact, case-sensitive match; any other value turns the task off.
        if (Config.getInstance().params.auto_restart_type.equals("reboot")) {
            restartType = RestartType.REBOOT;
        } else {
            if (Config.getInstance().params.auto_restart_type.equals("restart")) {
                restartType = RestartType.RESTART;
            } else {
                restartType = RestartType.NONE;
                restartHour = -1;
                return;
            }
        }

        String restart_time = StringUtils.checkNull(Config.getInstance().params.auto_restart_time).trim();
        if (restart_time.isEmpty()) {
            restartHour = -1;
        } else {
            // The minutes are parsed but ignored: "03:45" gives hour 3, so the trigger is the
            // first run between 03:00 and 03:59.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            Date date;
            try {
                date = format.parse(restart_time);

                Calendar c = Calendar.getInstance();
                c.setTime(date);
                restartHour = c.get(Calendar.HOUR_OF_DAY);
            } catch (ParseException e) {
                getAppLogger().logError(TASK_ID, String.format("init(): invalid config auto_restart_time value [%s]", restart_time), null);
                restartHour = -1;
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        init();

        if (restartType.equals(RestartType.NONE) || restartHour == -1) {
            return false;
        } else {

            Calendar now = Calendar.getInstance();
            // A restart happens on a run within the configured hour, unless the app already started in that hour.
            Calendar hourStart = (Calendar) now.clone();
            hourStart.set(Calendar.MINUTE, 0);
            hourStart.set(Calendar.SECOND, 0);
            hourStart.set(Calendar.MILLISECOND, 0);
            // Example with hour 3: the process started at 01:10 and a run comes at 03:20. The hour
            // matches and 01:10 is before 03:00, so the app restarts. A run at 03:50 in the same
            // process would see startedAt 03:20, which is not before 03:00, and skip.
            if (now.get(Calendar.HOUR_OF_DAY) != restartHour || startedAt >= hourStart.getTimeInMillis()) {
                return false;
            } else {
                // Set before triggering, so a second run in this hour skips even if the process is
                // still alive.
                startedAt = now.getTimeInMillis();
                if (restartType.equals(RestartType.RESTART)) {
                    // Logged as an error with an exception attached, which puts a stack trace in
                    // the log.
                    getAppLogger().logError(TAG, "", new Exception("restartType.equals(RestartType.RESTART)"));
                    AppManager.getInstance().restartApp(AppCloseSource.autoRestartTask_restart, 1000);
                    return true;
                } else if (restartType.equals(RestartType.REBOOT)) {
                    getAppLogger().logError(TAG, "", new Exception("restartType.equals(RestartType.REBOOT)"));
                    AppManager.getInstance().rebootSystem(AppCloseSource.autoRestartTask_doInBackground_reboot, 1000);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    @Override
    public String getTaskId() {
        return TASK_ID;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
    }

    @Override
    public long getInterval() {
        // With runs 30 minutes apart, at least one run normally falls inside the restart hour, and
        // the startedAt check keeps a second run there from triggering again.
        return TASK_INTERVAL;
    }
}
