/*
 * Pairs a PrivateSession with a flag saying whether it must be saved again. The session starts
 * null and the flag false, and both are set through plain setters.
 */
package com.fm.lib.core;

import com.fm.lib.api.model.PrivateSession;

public class PrivateSessionFtUpdFlag {
    private PrivateSession privateSession = null;
    private boolean needToReSave = false;

    public PrivateSession getPrivateSession() {
        return privateSession;
    }

    public void setPrivateSession(PrivateSession privateSession) {
        this.privateSession = privateSession;
    }

    public boolean isNeedToReSave() {
        return needToReSave;
    }

    public void setNeedToReSave(boolean needToReSave) {
        this.needToReSave = needToReSave;
    }
}
