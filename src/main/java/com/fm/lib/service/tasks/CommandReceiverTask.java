/*
 * Polls the server for commands every 10 seconds on a background worker and routes each kind to
 * its own handler. When the app is online, each cycle reads the command list, strips audio-order
 * commands, and pulls out schedule-update commands, queuing only the newest one. It then starts at
 * most one new non-controller command in the background and saves update-version commands to the
 * local database. After a pause, every stored update-version command moves through a state cycle:
 * its state is reported to the server, then root rights, the installed version and the deadline
 * are checked. One shared instance lives in a static Model, and every creation or clearing locks
 * that Model.
 */
package com.fm.lib.service.tasks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.BuildConfigHelper;
import com.fm.core.CheckUpdateTaskEventEnumWithCommand;
import com.fm.core.CommandsFromLk;
import com.fm.core.ServerCommand;
import com.fm.core.SilentUpdVerCmdLocalData;
import com.fm.core.Version;
import com.fm.core.enums.CheckUpdateTaskEventEnum;
import com.fm.core.enums.CommandFromLkStateEnum;
import com.fm.core.enums.ServerCmdActionEnum;
import com.fm.core.enums.ServerCommandStatus;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.api.FmApiClient;
import com.fm.lib.api.model.CommandsResponse;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.AppWrapper;
import com.fm.lib.app.Provider;
import com.fm.lib.command_executors.AudioOrderCommandExecutor;
import com.fm.lib.command_executors.CommandExecutor;
import com.fm.lib.command_executors.CommandExecutorFactory;
import com.fm.lib.command_executors.SilentUpdateVersionCommandExecutor;
import com.fm.lib.communication.json.FxJsonObject;
import com.fm.lib.platform.Interfaces.AppVersionUpdater;
import com.fm.lib.service.BackgroundTaskManager;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract with a private constructor, so the anonymous subclass in getInstance, which supplies
 * the logger, is the only subclass in this code.
 */
public abstract class CommandReceiverTask extends BaseSwingWorkerProvider {

    private static final String TAG = CommandReceiverTask.class.getName();

    private static final String TASK_ID = "FMTHREADS.ACTION_RECEIVE_COMMANDS";

    private static final String COMMAND_REDOOT_SYSTEM = "reboot_system";
    private static final String COMMAND_OPEN_TUNEL = "opentunnel";
    private static final String COMMAND_RUN_VNC = "run_vnc";

    /**
     * Pause in milliseconds between two polling cycles, passed to sleepMonitor at the end of each
     * loop pass.
     */
    private static final int RECEIVE_COMMANDS_INTERVAL = 10000; //Miliseconds

    /**
     * Holds the shared instance; getInstance and reset both lock this Model object and only swap
     * its content.
     */
    private static volatile Model<CommandReceiverTask> commandReceiverTaskModel =
            new Model<CommandReceiverTask>(null);

    public static void register() {

        // Calling getInstance here creates the instance if the slot is empty, so registering works
        // on first use.
        BackgroundTaskManager.registerTaskInstance(TASK_ID, getInstance());
    }

    public static CommandReceiverTask getInstance() {
        CommandReceiverTask result = null;

        synchronized (commandReceiverTaskModel) {

            if (commandReceiverTaskModel.getObject() == null) {
                // Lazily created under the lock, so concurrent callers all get the same object.
                commandReceiverTaskModel.setObject(new CommandReceiverTask() {

                    @Override
                    public IAppLogger getAppLogger() {

                        return Provider.getAppLogger();
                    }
                });
            }

            result = commandReceiverTaskModel.getObject();
        }

        return result;
    }

    /**
     * Stops the current worker, if any, and empties the slot; the value returned is read back
     * after clearing, so it is null, and the next getInstance builds a fresh instance.
     */
    public static CommandReceiverTask reset() throws Throwable {

        // Checks that the caller is not on the visual thread before stopping the worker.
        ThreadType.checkNoVisualThread();

        CommandReceiverTask result = null;

        synchronized (commandReceiverTaskModel) {

            if (commandReceiverTaskModel.getObject() != null) {

                commandReceiverTaskModel.getObject().stopThread();
            }

            commandReceiverTaskModel.setObject(null);
            result = commandReceiverTaskModel.getObject();
        }

        return result;
    }

    private CommandReceiverTask() {
    }

    @Override
    public String getCurrThreadNameBeginPart() {

        return TASK_ID;
    }

    @Override
    protected void swingWorkerProc() {

        boolean exit = false;

        // Counts down the inherited start latch once, before the loop, so waiters learn this
        // worker is running.
        allThreadsThrustStarted.getObject().countDown();

        // Each pass checks for cancellation, runs doWork, then waits 10000 ms on the monitor; both
        // stop checks let a stop request end the cycle before work or sleep.
        while (!exit) {
            try {
                exit = needToCancelSwingWorker(swingWorker);
                if (!exit) {

                    throwHandledStopThreadExceptionIfNecessary();
                    doWork();

                    throwHandledStopThreadExceptionIfNecessary();
                    sleepMonitor(swingWorkerMonitor, RECEIVE_COMMANDS_INTERVAL);
                }
            } catch (HandledStopThreadException ex) {
                // A handled stop releases the inherited interrupt waiter, then parks for up to
                // 300000 ms (5 * 60 * 1000); the loop then resumes and checks cancellation again.
                waiterUntilInterrupted.getObject().countDown();
                getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");

                sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 5 * 60 * 1000);

            } catch (Throwable ex) {
                // Any other error is logged by the inherited handler, followed by a 5000 ms pause,
                // so one failing cycle does not end the loop.
                processErrorAndsleepAfterThrowInMainProcedures(ex, 5 * 1000);
            }
        }
    }

    /**
     * Offline cycles do nothing. The order matters: audio orders and schedule updates are removed
     * from the list first, so only the remaining commands reach the generic executor factory.
     */
    protected void doWork() throws Throwable {

        throwHandledStopThreadExceptionIfNecessary();

        AppWrapper app = Provider.getAppWrapper();

        boolean online = AppManager.getInstance().isOnline();

        if (online) {

            // The helpers below remove entries from this same list in place and return it.
            CommandsResponse commandsResponse = app.getApiClient().readCommands();

            ArrayList<ServerCommand> commands = commandsResponse.commands;

            commands = removeAudioOrderCommands(commands);
            commands = processUpdateScheduleCommandExecutor(commands);

            ThreadUtils.getInstance().safeSleep(1000);

            commands = processNoAudioOrderCommands(commands);
        }
    }

    protected ArrayList<ServerCommand> removeAudioOrderCommands(ArrayList<ServerCommand> commands)
            throws Throwable {

        ThreadType.checkNoVisualThread();

        // With a websocket client provider present, audio orders are not processed here; in both
        // cases they are removed from the list afterwards.
        if (Provider.getAppWrapper().getWebSocketClientProvider() == null) {

            AudioOrderCommandExecutor.processAudioOrderCommands(commands);
        }

        commands = clearOrdersFromServerCommands(commands);

        return commands;
    }

    /**
     * Removes every AUDIO_ORDER command from the given list in place and returns that same list; a
     * null or empty list is returned unchanged.
     */
    protected ArrayList<ServerCommand> clearOrdersFromServerCommands(ArrayList<ServerCommand> commands)
            throws Throwable {

        ThreadType.checkNoVisualThread();

        if (!CollectionUtilsFm.isEmpty(commands)) {

            StringBuilder sb = new StringBuilder();
            int count = 0;

            try {
                Iterator<ServerCommand> iterator = commands.iterator();

                while (iterator.hasNext()) {
                    ServerCommand command = iterator.next();

                    // The constant is the receiver, so a command with a null action is compared
                    // without error and simply kept.
                    if (ObjectUtils.nullSafeEquals(ServerCmdActionEnum.AUDIO_ORDER.getName(),
                            command.action)) {

                        // Records the id and status of each removed command, numbered from 0;
                        // removing two gives entries [0] and [1] and a header with count removed =
                        // 2.
                        sb.append("\n")
                                .append("[" + count + "]")
                                .append(", cmd.id = " + command.id)
                                .append(", cmd.status = " + command.status);

                        count++;

                        // Removing through the iterator is what allows deletion while traversing;
                        // a direct commands.remove here would throw a
                        // ConcurrentModificationException.
                        iterator.remove();
                    }
                }

                {
                    String header = String.format("audio order server commands: count removed = %s", count);
                    sb.insert(0, header);
                }

            } catch (Throwable ex) {

                // On failure the throwable text is appended, and the error is rethrown to
                // swingWorkerProc's general handler.
                sb.append("\n").append(getConvertUtils().convertThrowableToString(ex));

                throw ex;
            }
        }

        return commands;
    }

    protected ConvertUtils getConvertUtils() {

        return ConvertUtils.getInstance();
    }

    /**
     * Moves both audio and service schedule updates out of the list, sends the newest one to
     * CheckUpdateTask and acknowledges the rest.
     */
    protected ArrayList<ServerCommand> processUpdateScheduleCommandExecutor(ArrayList<ServerCommand> commands)
            throws Throwable {

        ThreadType.checkNoVisualThread();

        //The task the execution of which is needed immediately
        List<ServerCommand> updateAudioScheduleCommandList = new ArrayList<>();

        if (!CollectionUtilsFm.isEmpty(commands)) {
            {

                Iterator<ServerCommand> iterator = commands.iterator();

                while (iterator.hasNext()) {
                    ServerCommand command = iterator.next();

                    boolean needMove = false;
                    if (ObjectUtils.nullSafeEquals(ServerCmdActionEnum.UPDATE_AUDIO_SCHEDULE.getName(),
                            command.action)) {
                        needMove = true;
                    } else if (ObjectUtils.nullSafeEquals(
                            ServerCmdActionEnum.UPDATE_SERVICE_SCHEDULE.getName(), command.action)) {
                        needMove = true;
                    }

                    if (needMove) {
                        updateAudioScheduleCommandList.add(command);
                        iterator.remove();
                    }
                }
            }

            if (!CollectionUtilsFm.isEmpty(updateAudioScheduleCommandList)) {
                // Sorts by start_time_epoch in descending order. Example: epochs 100, 300, 200
                // become 300, 200, 100; 300 is queued as a strong schedule update, while 200 and
                // 100 are reported STATUS_DONE at once without being run.
                Collections.sort(updateAudioScheduleCommandList, (sc1, sc2) -> {

                    return Long.compare(sc2.start_time_epoch, sc1.start_time_epoch);
                });

                FmApiClient fmApiClient = Provider.getAppWrapper().getApiClient();

                // True only for the first element after sorting, which is the one with the latest
                // start time.
                boolean lastCommand = true;
                for (ServerCommand sc : updateAudioScheduleCommandList) {

                    if (lastCommand) {
                        lastCommand = false;

                        CheckUpdateTask.getInstance().addEvent(
                                new CheckUpdateTaskEventEnumWithCommand(CheckUpdateTaskEventEnum.CHECK_UPDATE_WITH_STRONG_UPD_SCHEDULES, sc));
                    } else {
                        fmApiClient.sendCommandStatusAtBackThread(sc.id, ServerCommandStatus.STATUS_DONE, null, null);
                    }
                }
            }
        }

        return commands;
    }

    /**
     * Handles what remains after the earlier filters. A command qualifies if it is NEW, or if it
     * is a DOWNLOAD_FILES command already STARTED. Update-version commands go to the database
     * instead of being executed.
     */
    protected ArrayList<ServerCommand> processNoAudioOrderCommands(ArrayList<ServerCommand> commands)
            throws Throwable {

        ThreadType.checkNoVisualThread();

        if (!CollectionUtilsFm.isEmpty(commands)) {

            // Indexed loop over the list; the break below means at most one executor is started
            // per cycle, and later qualifying commands wait for a later poll.
            for (int i = 0; i < commands.size(); i++) {

                ServerCommand command = commands.get(i);

                //Ignore commands from the controller
                if (!isControllerCommand(command.action)) {

                    if (command.status == ServerCommandStatus.STATUS_NEW.getId()
                            || (command.action.equals(ServerCmdActionEnum.DOWNLOAD_FILES.getName())
                            && command.status == ServerCommandStatus.STATUS_STARTED.getId())) {

                        if (ServerCmdActionEnum.UPDATE_VERSION.getName().equals(command.action)) {

                            writeCommandToDbAsSafe(command);
                        } else {
                            // A null executor means the factory has no handler for this action;
                            // the loop then moves on to the next command.
                            CommandExecutor executor = CommandExecutorFactory.create(command.action,
                                    command.id, command.values);

                            if (executor != null) {

                                // STARTED is reported before the background run begins, and
                                // execute then runs off this worker thread.
                                executor.sendStatusAsSafe(ServerCommandStatus.STATUS_STARTED, "");

                                AsyncRXTask.doInBackgroundAsSafe(() -> {

                                    executor.execute();
                                });

                                break;
                            }
                        }
                    }
                }
            }
        }

        // Runs even when the list was empty or offline-filtered, so stored update-version commands
        // are processed every online cycle.
        sleepForStandardInterval();

        throwHandledStopThreadExceptionIfNecessary();

        handleCommandsFromDb();

        return commands;
    }

    /**
     * Only UPDATE_VERSION rows are acted on; rows with any other action are left in the database
     * untouched.
     */
    protected void handleCommandsFromDb() throws Throwable {

        ThreadType.checkNoVisualThread();

        List<CommandsFromLk> commandsFromLkList = getDbApiRead().getAllCommandsFromLk();

        if (!CollectionUtilsFm.isEmpty(commandsFromLkList)) {
            for (CommandsFromLk commandsFromLk : commandsFromLkList) {

                if (ServerCmdActionEnum.UPDATE_VERSION.getName().equals(commandsFromLk.getCmdAction())) {

                    handleCommandsFromDbUpdateVersion(commandsFromLk);
                }
            }
        }
    }

    /**
     * First reports the row's current state via handleCommandStatuses, which may also delete it,
     * so the row is read again by id. It proceeds only if the row is still IN_WORK or
     * IN_WORK_DELIVERED. It then checks root rights, then whether the update is already installed,
     * and only then executes or rejects.
     */
    protected void handleCommandsFromDbUpdateVersion(CommandsFromLk commandsFromLk)
            throws Throwable {

        ThreadType.checkNoVisualThread();

        AnyValueCheckers.throwIfFalse(ServerCmdActionEnum.UPDATE_VERSION.getName()
                .equals(commandsFromLk.getCmdAction()));

        SilentUpdateVersionCommandExecutor playerUpdater = new SilentUpdateVersionCommandExecutor(
                commandsFromLk.getCmdAction(), commandsFromLk.getServerId(),
                FxJsonObject.createFromJSONObject(commandsFromLk.getCmdParams()));

        handleCommandStatuses(playerUpdater, commandsFromLk);

        // Null when handleCommandStatuses deleted the row; in that case nothing more happens for
        // it.
        CommandsFromLk reReadCommandFromLk = getDbApiRead()
                .getCommandsFromLkById(commandsFromLk.getId());

        if (reReadCommandFromLk != null && (reReadCommandFromLk.getCommandState() == CommandFromLkStateEnum.IN_WORK
                || reReadCommandFromLk.getCommandState() == CommandFromLkStateEnum.IN_WORK_DELIVERED)) {

            boolean haveRootRights = checkAndHandleRootRightsAsSafe(reReadCommandFromLk);

            if (haveRootRights) {
                boolean cmdExecutedSuccesfully = tryHandlerCmdAfterSuccessUpdateAsSafe(reReadCommandFromLk);

                if (!cmdExecutedSuccesfully) {
                    tryExecUpdatePlayerCmdOrRejectIt(playerUpdater, reReadCommandFromLk);
                }
            }
        }
    }

    /**
     * Android asks the platform updater; Windows counts as having rights only when the build is
     * not a service; any other OS gets false. Without rights, the row is set to NOT_DONE with a
     * reason, and the next pass reports FAILED to the server. Any exception is logged, and false
     * is returned.
     */
    protected boolean checkAndHandleRootRightsAsSafe(CommandsFromLk reReadCommandFromLk) {

        boolean haveRootRights = false;

        try {
            boolean andr = getOSValidator().isAndroid();
            boolean win = getOSValidator().isWindows();

            if (andr) {
                AppVersionUpdater versionUpdater
                        = Provider.getPlatformWrapper().getAppVersionUpdater();

                haveRootRights = versionUpdater.hasRootRightsAsSafe();
            } else if (win) {

                boolean winService = getBuildConfigHelper().isService();
                if (!winService) {
                    haveRootRights = true;
                }
            }

            if (!haveRootRights) {
                // Locking the shared DbApiWrite instance and re-reading the row inside the lock
                // serialises these read-modify-write steps with the other blocks that lock the
                // same object.
                synchronized (getDbApiWrite()) {

                    CommandsFromLk readCommandsFromLk = getDbApiRead()
                            .getCommandsFromLkById(reReadCommandFromLk.getId());

                    readCommandsFromLk.setCommandState(CommandFromLkStateEnum.NOT_DONE);

                    String message = "The command failed to complete because app have not root access to device.";

                    readCommandsFromLk.setFailedDescr(message);

                    getDbApiWrite().updateCommandsFromLk(Arrays.asList(readCommandsFromLk));
                }
            }
        } catch (Throwable ex) {

            getAppLogger().logError(TAG, "", ex);
        }

        return haveRootRights;
    }

    /**
     * Returns true only if stored local data names a target version and
     * Version.versionChangedByBothVersions reports false for it against the installed version
     * name. In that case the update is treated as applied and the row is set to DONE. Empty local
     * data or any exception gives false, so the caller tries execution.
     */
    protected boolean tryHandlerCmdAfterSuccessUpdateAsSafe(CommandsFromLk reReadCommandFromLk) {

        boolean success = false;

        try {
            SilentUpdVerCmdLocalData localData
                    = SilentUpdVerCmdLocalData.convertFromJSONObjectAsSafe(
                    getAppLogger(),
                    getObjectMapper(),
                    reReadCommandFromLk.getLocalData());

            boolean empty = SilentUpdVerCmdLocalData.isEmpty(localData);

            if (!empty) {
                Version toUpdateVersion = new Version(localData.getNewVersion());
                Version installedVersion = new Version(BuildConfigHelper.getInstance().getVersionName());

                final boolean isNewVersionBiggerThanCurrent
                        = Version.versionChangedByBothVersions(getAppLogger(), toUpdateVersion, installedVersion);

                if (!isNewVersionBiggerThanCurrent) {

                    synchronized (getDbApiWrite()) {
                        CommandsFromLk commandsFromLk = getDbApiRead()
                                .getCommandsFromLkById(reReadCommandFromLk.getId());

                        commandsFromLk.setCommandState(CommandFromLkStateEnum.DONE);

                        getDbApiWrite().updateCommandsFromLk(Arrays.asList(commandsFromLk));

                        success = true;
                    }
                }
            }
        } catch (Throwable ex) {

            getAppLogger().logError(TAG, "", ex);
        }

        return success;
    }

    protected void tryExecUpdatePlayerCmdOrRejectIt(final SilentUpdateVersionCommandExecutor playerUpdater,
                                                    CommandsFromLk reReadCommandFromLk) {

        try {
            final long currTimeMs = System.currentTimeMillis();
            // Difference between now and the end time in ms. Example: end 50000, now 40000 gives
            // -10000, so the update runs; now 50000 gives 0, so the row is rejected as late.
            final long diffMs = currTimeMs - reReadCommandFromLk.getEndTimeMs().getTimeMsAsLong();

            if (diffMs < 0) {

                // Runs synchronously on this worker thread, unlike the generic executors started
                // in the background.
                playerUpdater.execute();
            } else {
                synchronized (getDbApiWrite()) {

                    CommandsFromLk readCommandsFromLk = getDbApiRead()
                            .getCommandsFromLkById(reReadCommandFromLk.getId());

                    readCommandsFromLk.setCommandState(CommandFromLkStateEnum.NOT_DONE);

                    // Failure text lists the command's start and end times and the current time
                    // with milliseconds; it is sent to the server as the FAILED description on a
                    // later pass.
                    String message = "The command failed to complete within the specified time.\n"
                            + String.format("Command start time: %s", readCommandsFromLk
                            .getStartTimeMs().getTimeAsStr()) + "\n"
                            + String.format("Command end time: %s.", readCommandsFromLk
                            .getEndTimeMs().getTimeAsStr()) + "\n"
                            + String.format("Current time: %s.", getConvertUtils()
                            .convertDateToStr(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS"));

                    readCommandsFromLk.setFailedDescr(message);

                    getDbApiWrite().updateCommandsFromLk(Arrays.asList(readCommandsFromLk));
                }
            }
        } catch (Throwable ex) {

            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Maps the stored state to a server status: IN_WORK becomes STARTED, NOT_DONE becomes FAILED
     * with its description, and DONE becomes DONE. On a successful send, the row moves to the
     * matching *_DELIVERED state. A failed send leaves the state as it was, so it is retried next
     * cycle. Rows in other states send nothing.
     */
    protected void handleCommandStatuses(final SilentUpdateVersionCommandExecutor playerUpdater,
                                         CommandsFromLk commandsFromLk) throws Throwable {

        ThreadType.checkNoVisualThread();

        if (commandsFromLk.getCommandState() == CommandFromLkStateEnum.IN_WORK) {

            boolean successSent = playerUpdater.sendStatusAsSafe(ServerCommandStatus.STATUS_STARTED, "");

            if (successSent) {
                synchronized (getDbApiWrite()) {
                    CommandsFromLk readCommandsFromLk = getDbApiRead()
                            .getCommandsFromLkById(commandsFromLk.getId());

                    readCommandsFromLk.setCommandState(CommandFromLkStateEnum.IN_WORK_DELIVERED);

                    getDbApiWrite().updateCommandsFromLk(Arrays.asList(readCommandsFromLk));
                }
            }
        } else if (commandsFromLk.getCommandState() == CommandFromLkStateEnum.NOT_DONE) {

            boolean successSent = playerUpdater.sendStatusAsSafe(ServerCommandStatus.STATUS_FAILED,
                    commandsFromLk.getFailedDescrAsNotNullStr());

            if (successSent) {
                synchronized (getDbApiWrite()) {
                    CommandsFromLk readCommandsFromLk = getDbApiRead()
                            .getCommandsFromLkById(commandsFromLk.getId());

                    readCommandsFromLk.setCommandState(CommandFromLkStateEnum.NOT_DONE_DELIVERED);

                    getDbApiWrite().updateCommandsFromLk(Arrays.asList(readCommandsFromLk));
                }
            }
        } else if (commandsFromLk.getCommandState() == CommandFromLkStateEnum.DONE) {

            boolean successSent = playerUpdater.sendStatusAsSafe(ServerCommandStatus.STATUS_DONE, "");

            if (successSent) {
                synchronized (getDbApiWrite()) {
                    CommandsFromLk readCommandsFromLk = getDbApiRead()
                            .getCommandsFromLkById(commandsFromLk.getId());

                    readCommandsFromLk.setCommandState(CommandFromLkStateEnum.DONE_DELIVERED);

                    getDbApiWrite().updateCommandsFromLk(Arrays.asList(readCommandsFromLk));
                }
            }
        }

        // Uses the object as read at the start of this pass, not the row just updated above.
        boolean enableToDel = commandsFromLk.isEnableToDeleteFromDb();

        if (enableToDel) {
            synchronized (getDbApiWrite()) {
                getDbApiWrite().deleteCommandsFromLk(Arrays.asList(commandsFromLk));
            }
        }
    }

    /**
     * Accepts only NEW update-version commands and stores them as rows for handleCommandsFromDb. A
     * failed check or insert is logged and returns false instead of throwing.
     */
    protected boolean writeCommandToDbAsSafe(ServerCommand serverCommand) throws Throwable {

        ThreadType.checkNoVisualThread();

        boolean success = false;

        try {
            AnyValueCheckers.throwIfFalse(ServerCmdActionEnum.UPDATE_VERSION.getName()
                    .equals(serverCommand.action));

            AnyValueCheckers.throwIfFalse(serverCommand.status == ServerCommandStatus.STATUS_NEW.getId());

            CommandsFromLk commandsFromLk = CommandsFromLk.createFromServerCommand(serverCommand);

            success = getDbApiWrite().insertCommandsFromLk(Arrays.asList(commandsFromLk));

        } catch (Throwable ex) {

            getAppLogger().logError(TAG, "", ex);
        }

        return success;
    }

    /**
     * These protected getters route each dependency through one overridable method, so a subclass
     * can supply different implementations.
     */
    protected BuildConfigHelper getBuildConfigHelper() {
        return BuildConfigHelper.getInstance();
    }

    protected OSValidator getOSValidator() {
        return OSValidator.getInstance();
    }

    protected DbApi getDbApi() {

        return Provider.getAppWrapper().getDbApi();
    }

    protected DbApiWrite getDbApiWrite() {

        return getDbApi().getDbApiWrite();
    }

    protected DbApiRead getDbApiRead() {

        return getDbApi().getDbApiRead();
    }

    protected ObjectMapper getObjectMapper() {
        return Provider.getAppWrapper().getJacksonMapper();
    }

    /**
     * Exact, case-sensitive match against the three action strings; matching commands are skipped
     * entirely by processNoAudioOrderCommands.
     */
    private boolean isControllerCommand(String command) {
        boolean result = false;
        if (command.equals(COMMAND_REDOOT_SYSTEM)) result = true;
        else if (command.equals(COMMAND_OPEN_TUNEL)) result = true;
        else if (command.equals(COMMAND_RUN_VNC)) result = true;
        return result;
    }
}
