/*
 * Pairs an operation kind with the code to run, so a queue consumer can inspect the kind before
 * running it. Both fields are final, so an event cannot change after it is queued.
 */
package com.fm.core;

import com.fm.core.enums.PlayerTickType;
import com.fm.libcore4all.core.RunnableAsSafe;

/** A player operation (play, pause, seek) queued on the player tick thread. */
public class PlayerTickEvent {

    private final PlayerTickType type;
    private final RunnableAsSafe runnable;

    public PlayerTickEvent(PlayerTickType type, RunnableAsSafe runnable) {
        this.type = type;
        this.runnable = runnable;
    }

    public PlayerTickType getType() { return type; }

    public RunnableAsSafe getRunnable() { return runnable; }
}
