/*
 * Turns server AUDIO_ORDER commands into stored audio orders. The static processAudioOrderCommands
 * entry point picks the new audio order commands from a batch, builds an executor for each through
 * CommandExecutorFactory, and runs them. Each run checks the database by command id and inserts an
 * IN_WORK AudioOrder only when none exists yet. When audio orders are disabled at runtime, each
 * command is reported as failed instead. After the batch, background tasks are queued to fill
 * track ids and, when needed, to send order states.
 */
package com.fm.lib.command_executors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AudioOrder;
import com.fm.core.OrderLog;
import com.fm.core.OrderLogDblTime;
import com.fm.core.OrderLogStageReceiveCmd;
import com.fm.core.ServerCommand;
import com.fm.core.enums.AudioOrderCommandStateEnum;
import com.fm.core.enums.ServerCmdActionEnum;
import com.fm.core.enums.ServerCommandStatus;
import com.fm.core.enums.StringKeyFm;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.communication.json.FxJsonObject;
import com.fm.lib.service.tasks.AudioOrderStateSenderTask;
import com.fm.lib.service.tasks.AudioOrderTrackIdFillerTask;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AudioOrderCommandExecutor extends CommandExecutor {

    private static final String TAG = AudioOrderCommandExecutor.class.getSimpleName();
    /**
     * Set to true only when an order with this command id was already stored. The batch loop reads
     * it after execute to decide whether order states must be sent.
     */
    protected boolean commandAlreadyPresentInDb = false;

    public AudioOrderCommandExecutor(String commandType, long commandId, FxJsonObject params) {
        super(commandType, commandId, params);
    }

    @Override
    public void execute() {
        // execute sends no status to the server itself. On success serverCommandStatus stays
        // STATUS_STARTED; on failure it holds NOT_DONE's status and lastError is filled.
        serverCommandStatus = processTracksAsSafe();
    }

    private ServerCommandStatus processTracksAsSafe() {
        serverCommandStatus = ServerCommandStatus.STATUS_STARTED;
        String audioId = null;
        try {
            // Throws when called on the visual thread, which sends control to the catch block with
            // audioId still null.
            ThreadType.checkNoVisualThread();
            String message = "params = NULL";
            if (params != null) {
                message = String.format("commandId = %s, params = %s", commandId, params.toString());
            }
            getAppLogger().infoForAudioOrderLog(TAG, message, null);

            // A missing "audio_id" yields an empty string, which the check below turns into an
            // exception and so a NOT_DONE result.
            audioId = params.optString("audio_id");
            // The integer flag "is_vip" is converted to a boolean and stored on the new order.
            boolean vip = ConvertUtils.getInstance().convertIntegerToBoolean(params.optInt("is_vip"));
            if (StringUtils.isEmpty(audioId)) {
                throw new Exception("audioId  == empty String");
            }
            // The command id is used as the order's server id. A match means the command was seen
            // before, so the order is not inserted twice.
            AudioOrder readedAudioOrder = getDbApiRead().getAudioOrderByServerId(getAppLogger(), getObjectMapper(), commandId);
            if (readedAudioOrder != null) {
                commandAlreadyPresentInDb = true;
                message = String.format("Audio order with commandId = %s already present into db", commandId);
                getAppLogger().infoForAudioOrderLog(TAG, message, null);
            } else {
                AudioOrder audioOrder = new AudioOrder(commandId, audioId, AudioOrderCommandStateEnum.IN_WORK, vip);
                OrderLogStageReceiveCmd orderLogStageReceiveCmd = new OrderLogStageReceiveCmd();
                // The receive stage is stamped with the current time and the order's initial
                // IN_WORK state before the insert, so the stored log already holds that stage.
                orderLogStageReceiveCmd.setStageTime(new OrderLogDblTime(new Date().getTime()));
                orderLogStageReceiveCmd.setLocalState(audioOrder.getCommandState());
                audioOrder.getOrderLog().setOrderLogStageReceiveCmd(orderLogStageReceiveCmd);

                // Locks the object returned by getDbApiWrite(), so writers that lock the same
                // object do not interleave with this insert.
                synchronized (getDbApiWrite()) {
                    getDbApiWrite().audioOrderInsert(getAppLogger(), getObjectMapper(), audioOrder);
                }

                message = "New audio order was inserted into db, commandId = " + commandId;
                getAppLogger().infoForAudioOrderLog(TAG, message, null);
            }

        } catch (Throwable ex) {
            // Any failure, such as an empty audio_id, a database error or the thread check, maps
            // to NOT_DONE. The error description is built from the current time and the audioId,
            // which can be null.
            serverCommandStatus = AudioOrderCommandStateEnum.NOT_DONE.getServerCommandStatus();
            lastError = AudioOrderStateSenderTask.createLastErrorDescr(System.currentTimeMillis(), audioId);
            getAppLogger().logError(TAG, "AudioOrderCommandExecutor processTracks error", ex);
            getAppLogger().infoForAudioOrderLog(TAG, "", ex);
        }
        return serverCommandStatus;
    }

    protected OrderLog makeOrderLogWhenOrderInsert() {

        OrderLog orderLog = new OrderLog();
        return orderLog;
    }

    public static void processAudioOrderCommands(List<ServerCommand> serverCommands) throws Throwable {
        ThreadType.checkNoVisualThread();
        List<AudioOrderCommandExecutor> executors = createAudioOrderExecutorsByCommands(serverCommands);
        processAudioOrderExecutors(executors);
    }

    private static List<AudioOrderCommandExecutor> createAudioOrderExecutorsByCommands(List<ServerCommand> serverCommands) throws Throwable {
        ThreadType.checkNoVisualThread();
        List<AudioOrderCommandExecutor> executors = new ArrayList<>();
        if (!CollectionUtilsFm.isEmpty(serverCommands)) {
            for (ServerCommand command : serverCommands) {
                // Keeps only commands whose action equals the AUDIO_ORDER name and whose status
                // equals STATUS_NEW's id. nullSafeEquals lets a null action be skipped instead of
                // throwing.
                if (ObjectUtils.nullSafeEquals(ServerCmdActionEnum.AUDIO_ORDER.getName(), command.action) && command.status == ServerCommandStatus.STATUS_NEW.getId()) {
                    // The cast holds because the factory maps the AUDIO_ORDER name to
                    // AudioOrderCommandExecutor.
                    AudioOrderCommandExecutor executor = (AudioOrderCommandExecutor)CommandExecutorFactory.create(command.action, command.id, command.values);
                    if (executor != null) {
                        executors.add(executor);
                    }
                }
            }
        }
        return executors;
    }

    private static void processAudioOrderExecutors(List<AudioOrderCommandExecutor> executors) throws Throwable {
        ThreadType.checkNoVisualThread();
        if (!CollectionUtilsFm.isEmpty(executors)) {
            // Read once per batch, so every executor in one call gets the same treatment, even if
            // the setting changes mid-loop.
            boolean audioOrderEnabled = RuntimeCache.getInstance().isEnableAudioOrder();
            boolean needToSendOrderStateToServer = false;
            for (AudioOrderCommandExecutor executor : executors) {
                if (audioOrderEnabled) {
                    executor.execute();
                    boolean commandAlreadyPresent = executor.isCommandAlreadyPresentInDb();
                    // A failed execute also leaves the flag false, so a failed command sets
                    // needToSendOrderStateToServer as well.
                    if (!commandAlreadyPresent) {
                        needToSendOrderStateToServer = true;
                    }
                //all commands must be send with status failed
                } else {
                    // Disabled mode stores nothing. Each command gets STATUS_FAILED with a
                    // localized reason.
                    String error = Provider.getPlatformWrapper().getStrings().getString(StringKeyFm.track_is_failed_reason_is_audio_order_diabled);
                    executor.sendStatusAsSafe(ServerCommandStatus.STATUS_FAILED, error);
                }
            }
            //process tracks order id filled
            AudioOrderTrackIdFillerTask.getInstance().addEventToWork();
            // Skipped only when every executor found its order already in the database, or when
            // audio orders are disabled.
            if (needToSendOrderStateToServer) {
                AudioOrderStateSenderTask.getInstance().addEventToWork();
            }
        }
    }

    public boolean isCommandAlreadyPresentInDb() {
        return commandAlreadyPresentInDb;
    }

    @Override
    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    protected ObjectMapper getObjectMapper() {
        return Provider.getAppWrapper().getJacksonMapper();
    }
}
