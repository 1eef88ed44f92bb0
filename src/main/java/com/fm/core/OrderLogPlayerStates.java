/*
 * Four independent booleans captured as a snapshot and nested in several stage and row objects.
 * All start false, so an unset snapshot reads as no internet and a player that is not paused,
 * blocked or stopped.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Player flags at the moment an order log row was written. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderLogPlayerStates {

    private boolean inetPresent;
    /**
     * Nothing keeps these flags mutually exclusive; paused, blocked and stopped can all be true at
     * once.
     */
    private boolean playerPause;
    private boolean playerBlocked;
    private boolean playerStopped;

    public OrderLogPlayerStates() {
    }

    public boolean isInetPresent() { return inetPresent; }
    public void setInetPresent(boolean inetPresent) { this.inetPresent = inetPresent; }

    public boolean isPlayerPause() { return playerPause; }
    public void setPlayerPause(boolean playerPause) { this.playerPause = playerPause; }

    public boolean isPlayerBlocked() { return playerBlocked; }
    public void setPlayerBlocked(boolean playerBlocked) { this.playerBlocked = playerBlocked; }

    public boolean isPlayerStopped() { return playerStopped; }
    public void setPlayerStopped(boolean playerStopped) { this.playerStopped = playerStopped; }
}
