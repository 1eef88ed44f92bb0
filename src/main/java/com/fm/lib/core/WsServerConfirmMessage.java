/*
 * Carries a nullable command id and a result flag that stays false until setResult is called; only
 * the id can be read back here.
 */
package com.fm.lib.core;

/**
 * The WebSocket server's confirmation of a client message: the id of the confirmed message and
 * whether it was accepted.
 */
public class WsServerConfirmMessage {

    private Long commandId;
    private boolean result;

    public Long getCommandId() {
        return commandId;
    }

    public void setCommandId(Long commandId) {
        this.commandId = commandId;
    }

    public void setResult(boolean result) {
        this.result = result;
    }
}
