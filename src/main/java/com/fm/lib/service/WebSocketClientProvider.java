/*
 * Keeps one process-wide WebSocket client that receives commands from the server, acknowledges
 * them, and sends status messages that the server must confirm. Each text or binary frame goes
 * through addReceivedMessage. A JSON object with a numeric "id" and a non-null "result" object is
 * cached as a confirmation; anything else is parsed as a JSON array of commands, and each command
 * becomes a STATUS_STARTED message queued on wsClientMsgSendProvider. sendMessageAndGetAnswer
 * accepts only that worker's caller name; it clears the confirmation cache, sends, polls for a
 * confirmation and then runs the message's after-sending action with whether the ids matched. For
 * received commands, that action moves the command into receivedMessagesModel, which
 * pollAllReceivedCmd drains, while putMessageToQueueAndWaiting uses it to release a latch.
 */
package com.fm.lib.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.ServerCommand;
import com.fm.core.enums.ServerCommandStatus;
import org.json.JSONObject;
import com.fm.lib.app.Provider;
import com.fm.lib.command_executors.CommandExecutor;
import com.fm.lib.core.WsClientMessage;
import com.fm.lib.core.WsServerConfirmMessage;
import com.fm.lib.service.tasks.WsClientHealthProvider;
import com.fm.lib.service.tasks.WsClientMsgSendProvider;
import com.fm.lib.service.tasks.WsClientProcessCmdProvider;
import com.fm.libcore4all.core.IAppLoggerEmpty;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.JsonUtils;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.ThreadUtils;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Instances come only from getInstance, because the constructor is private. Building one starts
 * three worker threads that all hold a reference to it.
 */
public class WebSocketClientProvider extends WebSocketClient {

    private static final String TAG = WebSocketClientProvider.class.getName();

    /**
     * sendMessageAndGetAnswer throws for any caller string that differs from this value.
     */
    private static final String WS_CLIENT_MSG_SEND_PROVIDER_ETALON_CALLER = "WsClientMsgSendProvider";

    public static final Integer SOCKET_SERVER_PORT = 15000;
    public static final String SOCKET_SERVER_ADDRESS = "ws://localhost:" + SOCKET_SERVER_PORT;

    /**
     * Pause in milliseconds between checks of the confirmation cache in waitAnswerByServer.
     */
    private final static int CHECK_INTERVAL = 500;

    /**
     * Time in milliseconds that waitAnswerByServer uses when computing its deadline.
     */
    private final static int MAX_WAITING_TIME_5000 = 5000;

    /**
     * Given in seconds to setConnectionLostTimeout in the constructor.
     */
    private static final int CONNECTION_LOST_TIMEOUT_SEC = 600;

    /**
     * Upper bound in milliseconds that putMessageToQueueAndWaiting waits for its latch.
     */
    private static final long MAX_WAITING_TIME_10000 = 10000L;

    /**
     * Only parseServerConfirmMessageAsSafe uses it, as the logger for parsing a frame as a JSON
     * object. Command frames arrive as arrays and also pass through that parse, so their failures
     * go here and not to the application logger.
     */
    private final IAppLogger debugIAppLogger = new IAppLoggerEmpty();

    /**
     * Commands whose STARTED status the server has confirmed. It is filled by socket and worker
     * callbacks and drained by pollAllReceivedCmd, and every access synchronizes on this Model
     * object.
     */
    private volatile Model<List<ServerCommand>> receivedMessagesModel = new Model<>(new ArrayList<ServerCommand>());

    /**
     * Confirmations parsed from incoming frames and consumed by waitAnswerByServer. Access is
     * guarded by synchronizing on this Model.
     */
    private volatile Model<List<WsServerConfirmMessage>> receivedConfirmMessagesModel = new Model<>(new ArrayList<WsServerConfirmMessage>());


    private WsClientHealthProvider wsClientHealthProvider = null;

    private WsClientProcessCmdProvider wsClientProcessCmdProvider = null;

    private WsClientMsgSendProvider wsClientMsgSendProvider = null;

    /**
     * Holds the single shared instance; getInstance and resetMe both lock on this holder, so
     * creation and reset cannot interleave.
     */
    private static volatile Model<WebSocketClientProvider> webSocketClientForJettyModel = new Model<>(null);

    /**
     * url and httpHeaders matter only on the call that creates the instance; later calls return
     * the existing client whatever arguments they pass. If building the URI or the client throws,
     * the error is logged and null is returned, and the next call tries again.
     */
    public static WebSocketClientProvider getInstance(String url, Map<String, String> httpHeaders) {

        WebSocketClientProvider result = null;

        synchronized (webSocketClientForJettyModel) {
            if (webSocketClientForJettyModel.getObject() == null) {
                try {
                    webSocketClientForJettyModel.setObject(new WebSocketClientProvider(new URI(url), httpHeaders));
                } catch (Throwable ex) {
                    Provider.getAppLogger().logError(TAG, "", ex);
                }
            }
            result = webSocketClientForJettyModel.getObject();
        }


        return result;
    }

    /**
     * Stops the current instance's worker threads and drops it, so the next getInstance builds a
     * new client. The object is read back after being set to null, so the return value is always
     * null.
     */
    public static WebSocketClientProvider resetMe() throws Throwable {

        ThreadType.checkNoVisualThread();
        WebSocketClientProvider result = null;
        synchronized (webSocketClientForJettyModel) {
            result = webSocketClientForJettyModel.getObject();
            if(result != null) {
                result.dispose();
            }
            webSocketClientForJettyModel.setObject(null);
            result = webSocketClientForJettyModel.getObject();
        }

        return  result;
    }


    /**
     * No connection is opened here; reconnectIfNecessary does that, so the workers start before
     * the socket is connected.
     */
    private WebSocketClientProvider(URI serverUri, Map<String, String> httpHeaders) {
        super(serverUri, httpHeaders);
        setReuseAddr(true);
        setConnectionLostTimeout(CONNECTION_LOST_TIMEOUT_SEC);
        wsClientHealthProvider = createWsClientHealthProvider();
                // Each worker comes from an overridable factory and is started right away, in the
                // order health, command processing, sending.
                wsClientHealthProvider.startThread();
        wsClientProcessCmdProvider = createWsClientProcessCmdProvider();
                wsClientProcessCmdProvider.startThread();
        wsClientMsgSendProvider = createWsClientMsgSendProvider();
                wsClientMsgSendProvider.startThread();
    }

    /**
     * Assigns the field and also returns the worker, so the constructor's assignment stores the
     * same object. The anonymous subclass sends the worker's logging to Provider.getAppLogger().
     */
    protected WsClientMsgSendProvider createWsClientMsgSendProvider() {
        wsClientMsgSendProvider = new WsClientMsgSendProvider(this) {
            @Override
            public IAppLogger getAppLogger() {
                return Provider.getAppLogger();
            }
        };
        return wsClientMsgSendProvider;
    }

    protected WsClientProcessCmdProvider createWsClientProcessCmdProvider() {
        wsClientProcessCmdProvider = new WsClientProcessCmdProvider(this) {
            @Override
            public IAppLogger getAppLogger() {
                return Provider.getAppLogger();
            }
        };
        return wsClientProcessCmdProvider;
    }

    protected WsClientHealthProvider createWsClientHealthProvider() {
        wsClientHealthProvider = new WsClientHealthProvider(this) {
            @Override
            public IAppLogger getAppLogger() {
                return Provider.getAppLogger();
            }
        };
        return wsClientHealthProvider;
    }




    /**
     * Stops the three worker threads, skipping any that were never created. Must not run on a
     * visual thread.
     */
    protected void dispose() throws Throwable {

        ThreadType.checkNoVisualThread();

        if(wsClientHealthProvider != null) {
            wsClientHealthProvider.stopThread();
        }

        if(wsClientProcessCmdProvider != null) {
            wsClientProcessCmdProvider.stopThread();
        }

        if(wsClientMsgSendProvider != null) {
            wsClientMsgSendProvider.stopThread();
        }

    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Provider.getAppLogger().info(TAG,"opened!");
    }

    @Override
    public void onMessage(String message) {
        addReceivedMessage(message);
    }

    @Override
    public void onMessage(ByteBuffer byteBuffer) {
        // byteBuffer.array() returns the whole backing array, regardless of the buffer's position
        // and limit.
        String answerAsStr = getFilesIV().convertBytesToString(byteBuffer.array());
        addReceivedMessage(answerAsStr);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        String message = String.format("The connection was closed! code = %s, reason = %s, remote = %s", code , reason , remote);
        Provider.getAppLogger().info(TAG , message );
    }

    @Override
    public void onError(Exception ex) {
        // Errors are logged at info level.
        Provider.getAppLogger().info(TAG, "error\n" + ex.toString());
    }


    /**
     * For example, {"id":42,"result":{}} is stored as a confirmation for command 42 and goes no
     * further. A JSON array of command objects fails that parse and is handled as commands
     * instead.
     */
    protected void addReceivedMessage(String message) {

        WsServerConfirmMessage wsServerConfirmMessage = parseServerConfirmMessageAsSafe(message);
        boolean confirmMessageWasAdded = addConfirmMessageToCache(wsServerConfirmMessage);

        //if confirm-message of answer by server was not added, we try to parse received message as ServerCommand
        if(confirmMessageWasAdded == false) {
            // When parsing fails, the list is empty and the queue receives an empty list.
            List<ServerCommand> serverCommands = parseCommandAsSafe(message);
            sendStatusAfterReceivingInQueueAsSafe(serverCommands);
        }

    }

    /**
     * Returns true only when a non-null confirmation was stored; addReceivedMessage uses false to
     * fall back to command parsing.
     */
    protected boolean addConfirmMessageToCache(WsServerConfirmMessage wsServerConfirmMessage) {

        boolean success = false;

        if(wsServerConfirmMessage != null) {

            synchronized (receivedConfirmMessagesModel) {
                receivedConfirmMessagesModel.getObject().add(wsServerConfirmMessage);
                success = true;
            }

        }

        return success;
    }

    /**
     * Reached through createActionAfterSending, after the server has confirmed the STARTED status
     * for the command.
     */
    protected void addUniqueCommandsToReceivedMessagesModel(List<ServerCommand> serverCommandsToAdd) {

        if (CollectionUtilsFm.isEmpty(serverCommandsToAdd) == false) {

            synchronized (receivedMessagesModel) {

                List<ServerCommand> receivedMessages = receivedMessagesModel.getObject();

                //Only commands whose id is not yet in receivedMessagesModel are added
                List<ServerCommand> uniqueCmdsToAdd = getUniqueCommands(serverCommandsToAdd, receivedMessages);


                receivedMessagesModel.getObject().addAll( uniqueCmdsToAdd );
            }

        }

    }

    /**
     * Keeps each incoming command whose id matches no existing command, in O(n·m) time; null lists
     * count as empty. For example, incoming ids 3 and 5 against existing id 5 give [3]. Incoming
     * commands are not compared with each other.
     */
    protected List<ServerCommand> getUniqueCommands(List<ServerCommand> serverCommandsToAdd, List<ServerCommand> serverCommandsExists) {

        List<ServerCommand> result = new ArrayList<>();
        serverCommandsToAdd = ConvertUtils.getInstance().convertNullToEmptyCollection(serverCommandsToAdd);
        serverCommandsExists = ConvertUtils.getInstance().convertNullToEmptyCollection(serverCommandsExists);

        boolean exists = false;
        for (ServerCommand cmdToAdd : serverCommandsToAdd) {
            exists = false;
            for (ServerCommand existsCmd : serverCommandsExists) {
                if(ServerCommand.isEqualsById(existsCmd, cmdToAdd)) {
                    exists = true;
                    break;
                }
            }
            if(exists == false) {
                result.add(cmdToAdd);
            }
        }

        return result;
    }

    /**
     * Commands are not stored yet; each is stored only when the send worker reports that its
     * STARTED message was confirmed.
     */
    protected void sendStatusAfterReceivingInQueueAsSafe(List<ServerCommand> serverCommands) {
        List<WsClientMessage> wsClientMessages = convertServerCommandsToWsClientMessages(serverCommands);
        wsClientMsgSendProvider.addEventsToWork( wsClientMessages );
    }

    /**
     * Skips null commands left by failed parses, and any message that createWsClientMessage could
     * not build.
     */
    protected List<WsClientMessage> convertServerCommandsToWsClientMessages(List<ServerCommand> serverCommands) {

        List<WsClientMessage> wsClientMessages = new ArrayList<>();

        if (CollectionUtilsFm.isEmpty(serverCommands) == false) {

            for (ServerCommand serverCommand : serverCommands) {
                if (serverCommand != null) {

                    RunnableWithParam<Boolean> actionAfterSuccessSending = createActionAfterSending(serverCommand);
                    WsClientMessage wsClientMessage = createWsClientMessage(serverCommand.id, ServerCommandStatus.STATUS_STARTED, null,
                            actionAfterSuccessSending, serverCommand);
                    if(wsClientMessage != null) {
                        wsClientMessages.add(wsClientMessage);
                    }

                }
            }

        }
        return wsClientMessages;
    }


    /**
     * Returns null if building the status JSON throws. serverCommand may be null, as it is for
     * putMessageToQueueAndWaiting.
     */
    protected WsClientMessage createWsClientMessage(long commandId, ServerCommandStatus serverCommandStatus, String errorMsg,
                                                    RunnableWithParam<Boolean> actionAfterSuccessSending, ServerCommand serverCommand) {

        WsClientMessage wsClientMessage = null;

        try {

            final JSONObject jsonObject =  CommandExecutor.createJsonToSendStatusAtWebSockets(commandId, serverCommandStatus, errorMsg);

            wsClientMessage = new WsClientMessage();
            wsClientMessage.setCommandId( commandId );
            wsClientMessage.setServerCommand(serverCommand);
            wsClientMessage.setMsg( jsonObject );
            wsClientMessage.setActionAfterSending( actionAfterSuccessSending );

        } catch (Throwable ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
        }

        return wsClientMessage;
    }


    /**
     * Queues one status message and blocks until the send worker reports on it or
     * MAX_WAITING_TIME_10000 passes. Must not run on a visual thread.
     */
    public boolean putMessageToQueueAndWaiting(long commandId, ServerCommandStatus serverCommandStatus, String errorMsg) throws Throwable {

        ThreadType.checkNoVisualThread();

        final Model<Boolean> successModel = new Model<>(false);
        final CountDownLatch countDownLatch = new CountDownLatch(1);


        // The worker runs this after its send attempt; it records the outcome and releases the
        // latch.
        RunnableWithParam<Boolean> actionAfterSuccessSending = new RunnableWithParam<Boolean>() {
            @Override
            public void run(Boolean success) {
                successModel.setObject(success);
                countDownLatch.countDown();
            }
        };
        WsClientMessage wsClientMessage = createWsClientMessage(commandId, serverCommandStatus, errorMsg,
                actionAfterSuccessSending, null);
        wsClientMsgSendProvider.addEventsToWork(Arrays.asList(wsClientMessage));

        ThreadUtils.getInstance().awaitFtCicleAndMaxWaitTime(countDownLatch, MAX_WAITING_TIME_10000);

        // On timeout the model still holds its initial false, so the caller sees failure.
        return successModel.getObject();
    }

    /**
     * Only a confirmed send (success true) stores the command, and duplicates by id are dropped.
     * Errors are logged so they do not reach the send worker.
     */
    protected RunnableWithParam<Boolean> createActionAfterSending(final ServerCommand serverCommand) {

        RunnableWithParam<Boolean> actionAfterSuccessSending = new RunnableWithParam<Boolean>() {
            @Override
            public void run(Boolean success) {

                try {
                    if(success) {
                    addUniqueCommandsToReceivedMessagesModel( Arrays.asList(serverCommand));
                    }
                } catch (Throwable ex) {
                    Provider.getAppLogger().logError(TAG, "", ex);
                }

            }
        };

        return actionAfterSuccessSending;
    }


    /**
     * Called before each send, so a confirmation left over from an earlier message cannot be
     * matched to the new one.
     */
    protected void clearReceivedConfirmMessages() {

        synchronized (receivedConfirmMessagesModel) {
            receivedConfirmMessagesModel.getObject().clear();
        }

    }


    /**
     * Returns a copy of all stored commands and empties the shared list in one locked step. If
     * nothing is stored, it returns null rather than an empty list.
     */
    public List<ServerCommand> pollAllReceivedCmd() throws Throwable {

        List<ServerCommand> result = null;

        synchronized (receivedMessagesModel) {

            List<ServerCommand> receivedMessagesAsList = receivedMessagesModel.getObject();
            if (CollectionUtilsFm.isEmpty(receivedMessagesAsList) == false) {

                final int size1 = receivedMessagesAsList.size();

                result = new ArrayList<>(receivedMessagesAsList);
                receivedMessagesAsList.clear();
                // The same cleared list is set back, so the locked Model keeps its list object.
                receivedMessagesModel.setObject(receivedMessagesAsList);

                final int size2 = receivedMessagesAsList.size();
                // size1 is at least 1 and size2 is 0 after clear, so this throws only if the list
                // was not emptied.
                AnyValueCheckers.throwIfSizesIsEquals(size1, size2);

            }

        }

        return result;
    }

    /**
     * Returns a confirmation only when the frame is a non-empty JSON object with a non-null
     * "result" object and a numeric "id". For example, {"id":7,"result":{}} gives commandId 7 with
     * result true, while a missing "id" or a null "result" gives null. Errors are logged and null
     * is returned.
     */
    protected WsServerConfirmMessage parseServerConfirmMessageAsSafe(String message) {

        WsServerConfirmMessage wsServerConfirmMessage = null;

        try {

            JSONObject jsonObject = getJsonUtils().createJSONObjectByStrAsSafe(message, debugIAppLogger);

            if (getJsonUtils().isNotNullAndNotEmptyJsonObject(jsonObject)) {

                JSONObject result = (JSONObject) getJsonUtils().getValueFromJsonByNameForClass(jsonObject, "result", org.json.JSONObject.class);
                Number number = (Number) getJsonUtils().getValueFromJsonByName(jsonObject, "id");
                Long commandId = number != null ? number.longValue() : null;


                if (!getJsonUtils().isNull(result) ) {

                    if(commandId != null) {
                        wsServerConfirmMessage = new WsServerConfirmMessage();
                        wsServerConfirmMessage.setCommandId(commandId);
                        wsServerConfirmMessage.setResult(true);
                    }

                }

            }

        } catch (Throwable ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
        }


        return wsServerConfirmMessage;
    }

    /**
     * Expects a JSON array whose elements each carry a "params" object. For example,
     * [{"params":{...}},{"params":{...}}] gives two entries. Any parse error is logged and the
     * result is empty.
     */
    protected List<ServerCommand> parseCommandAsSafe(String cmdAsStr) {

        List<ServerCommand> result = new ArrayList<>();

        try {

            com.fasterxml.jackson.databind.ObjectMapper mapper = Provider.getAppWrapper().getJacksonMapper();

            List<Object> list = mapper.readValue(cmdAsStr, List.class);

            if (CollectionUtilsFm.isEmpty(list) == false) {

                for (Object oneCmd : list) {

                    ServerCommand commandExecutor  = parseOneCommandAsSafe(mapper, oneCmd);
                    // A null from a failed element is added too;
                    // convertServerCommandsToWsClientMessages skips it later.
                    result.add(commandExecutor);

                }

            }

        } catch (Throwable ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
        }


        return result;
    }

    /**
     * Writes the "params" map back to JSON text and reads it as ServerCommand with the same
     * mapper. Returns null, after logging, when the element is not a map or conversion fails.
     */
    protected ServerCommand parseOneCommandAsSafe(com.fasterxml.jackson.databind.ObjectMapper mapper, Object oneCmd) {

        ServerCommand result = null;

        try {

            Map<String,Object> map = (Map<String, Object>) oneCmd;
            Map<String,Object> params = (Map<String, Object>) map.get("params");

            String json = mapper.writeValueAsString(params);
            result = (ServerCommand) mapper.readValue(json, ServerCommand.class);

        } catch (Throwable ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
        }

        return result;
    }


    protected FilesUtilsAll getFilesIV() {
        return FilesUtilsAll.getInstance();
    }

    protected JsonUtils getJsonUtils() {
        return JsonUtils.getInstance();
    }


    /**
     * Chooses the action from isOpen and isClosed. If neither is true, it makes the first blocking
     * connect; if the socket is closed, it reconnects with reconnectBlocking; if it is open and
     * not closed, it returns true without acting.
     */
    public boolean reconnectIfNecessary(String caller) throws Exception {

        boolean connected = true;
        boolean opened = isOpen();
        boolean closed = isClosed();

        if ((opened == false) && (closed == false)) {
            // Waits at most 5 seconds for the handshake.
            connected = connectBlocking(5, TimeUnit.SECONDS);
        } else if ((opened == true) && (closed == true)) {
            connected = reconnectBlocking();
        } else if ((opened == true) && ( closed == false)) {
            // nothing to do
        } else if ((opened == false) && (closed == true)) {
            connected = reconnectBlocking();
        }

        return connected;
    }


    /**
     * Returns true only if the text was handed to send. A null JSON is not sent, and any exception
     * from the ping or the send is logged and gives false.
     */
    protected boolean sendMessageAsyncAsSafe(org.json.JSONObject messageAsJson) {

        boolean sended = false;

        try {

            ThreadType.checkNoVisualThread();

            if(getJsonUtils().isNull(messageAsJson) == false) {
                // Pings each connection before sending; the list is copied first so the loop does
                // not iterate the client's own collection.
                throwIfConnectionIsApsent();
                send(messageAsJson.toString());
                sended = true;
            }

        } catch (Throwable ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
        }

        return sended;
    }

    /**
     * Must run on a non-visual thread with the send worker's caller name and non-null arguments.
     * Returns true only when a confirmation arrives whose id equals the message's command id. Each
     * stop check may throw before the after-sending action runs, which leaves a
     * putMessageToQueueAndWaiting caller waiting until its time limit.
     */
    public boolean sendMessageAndGetAnswer(ThreadSleepBreaker threadSleepBreaker, WsClientMessage wsClientMessage, String caller) throws Throwable {

        ThreadType.checkNoVisualThread();
        AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(caller, WS_CLIENT_MSG_SEND_PROVIDER_ETALON_CALLER);

        Objects.requireNonNull(wsClientMessage);
        Objects.requireNonNull(threadSleepBreaker);

        boolean result = false;

        clearReceivedConfirmMessages();

        threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();

        long time1 = System.currentTimeMillis();

        boolean sended = sendMessageAsyncAsSafe(wsClientMessage.getMsg());

        threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();



        if (sended == true) {

            // Polling happens only after a successful hand-off; otherwise the result stays false.
            WsServerConfirmMessage wsServerConfirmMessage = waitAnswerByServer(threadSleepBreaker);
            threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
            result = isWsServerConfirmMessageHaveEtalonCommandId(wsServerConfirmMessage, wsClientMessage);

        }

        long time2 = System.currentTimeMillis();
        threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();

        long diffTime = time2 - time1;
        String message = String.format("message to server: sended = %s, success = %s, execution time = %s ms ", sended, result, diffTime);
        // The timing report goes through logError with a null exception.
        Provider.getAppLogger().logError(TAG, message, null);

        // Runs on both success and failure, so actions must handle false; this is the point where
        // received commands are stored or a waiting caller is released.
        executeActionAfterSending(wsClientMessage, result);

        return result;
    }



    protected void executeActionAfterSending(WsClientMessage wsClientMessage, boolean success) {
        if(wsClientMessage != null && wsClientMessage.getActionAfterSending() != null) {
            wsClientMessage.getActionAfterSending().run(success);
        }
    }


    /**
     * False when either argument is null; otherwise the two command ids are compared with
     * nullSafeEquals.
     */
    protected boolean isWsServerConfirmMessageHaveEtalonCommandId(WsServerConfirmMessage wsServerConfirmMessage, WsClientMessage wsClientMessage) {

        boolean equals = false;

        if((wsServerConfirmMessage != null) && (wsClientMessage != null)) {

            if (ObjectUtils.nullSafeEquals(wsServerConfirmMessage.getCommandId(), wsClientMessage.getCommandId())) {
                equals = true;
            }

        }

        return equals;
    }

    /**
     * Sleeps CHECK_INTERVAL before each check, so even an early confirmation is seen only after at
     * least one pause. When confirmations are present, it takes the most recent one and clears the
     * rest. Returns null if its deadline passes first.
     */
    protected WsServerConfirmMessage waitAnswerByServer(ThreadSleepBreaker threadSleepBreaker) throws Throwable {

        ThreadType.checkNoVisualThread();
        Objects.requireNonNull(threadSleepBreaker);

        WsServerConfirmMessage resultWsServerConfirmMessage = null;

        long timeStart = System.currentTimeMillis();
        long timeEnd = timeStart + MAX_WAITING_TIME_5000;

        boolean exit = false;
        while(exit == false) {
            ThreadUtils.getInstance().safeSleep(CHECK_INTERVAL);
            threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();

            synchronized (receivedConfirmMessagesModel) {

                List<WsServerConfirmMessage> receivedMessages = receivedConfirmMessagesModel.getObject();
                if(CollectionUtilsFm.isEmpty(receivedMessages) == false) {
                    resultWsServerConfirmMessage = receivedMessages.get(receivedMessages.size() - 1);
                    receivedMessages.clear();
                    exit = true;
                }

            }

            long diff = System.currentTimeMillis() - MAX_WAITING_TIME_5000;

            if(diff > timeEnd) {
                exit = true;
            }

        }

        return resultWsServerConfirmMessage;
    }



    /**
     * Sends a ping on each connection from getConnections; failures surface as exceptions to
     * sendMessageAsyncAsSafe, which logs them.
     */
    protected void throwIfConnectionIsApsent() throws Throwable {

        List<WebSocket> connections =  new ArrayList<>( getConnections() );
        for (WebSocket conn : connections) {
            conn.sendPing();
        }

    }


    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

}
