/*
 * Two volatile flags, set from one thread and read from another; the check turns true only once
 * both are set, in whichever order.
 */
package com.fm.libcore4all.core;

/**
 * Tracks one operation that another thread starts and finishes, so a waiter can poll whether it
 * has both started and finished.
 */
public class StartEndCode {
    private volatile boolean started = false;
    private volatile boolean finished = false;

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isStartedAndFinishedTrue() {
        return started && finished;
    }
}
