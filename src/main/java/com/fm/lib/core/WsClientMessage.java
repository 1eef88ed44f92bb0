/*
 * Holds one outgoing client message: a JSON body, the command id and ServerCommand it belongs to,
 * and a callback that receives the send result.
 */
package com.fm.lib.core;

import com.fm.core.ServerCommand;
import org.json.JSONObject;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
import com.fm.libcore4all.utils.JsonUtils;

public class WsClientMessage {


    private JSONObject msg;
    private Long commandId;
    /**
     * @see ServerCommand
     */
    private ServerCommand serverCommand;

    /**
     * Called after sending the message to the server, with the parameter:
     * - boolean success
     */
    private RunnableWithParam<Boolean> actionAfterSending;

    public JSONObject getMsg() {
        return msg;
    }

    public Long getCommandId() {
        return commandId;
    }

    public void setCommandId(Long commandId) {
        this.commandId = commandId;
    }

    public void setMsg(JSONObject msg) {
        this.msg = msg;
    }

    public ServerCommand getServerCommand() {
        return serverCommand;
    }

    public void setServerCommand(ServerCommand serverCommand) {
        this.serverCommand = serverCommand;
    }

    public RunnableWithParam<Boolean> getActionAfterSending() {
        return actionAfterSending;
    }

    public void setActionAfterSending(RunnableWithParam<Boolean> actionAfterSending) {
        this.actionAfterSending = actionAfterSending;
    }

    /**
     * A message counts as empty when it is null, has no command id, or JsonUtils reports its JSON
     * body as null; only a message with both an id and a body is non-empty, and the command and
     * callback are not checked.
     */
    public static boolean isEmpty(WsClientMessage wsClientMessage) {
        boolean result = true;
        if (wsClientMessage != null) {
            if (wsClientMessage.getCommandId() != null) {
                if (!JsonUtils.getInstance().isNull(wsClientMessage.getMsg())) {
                    result = false;
                }
            }
        }
        return  result;
    }
}
