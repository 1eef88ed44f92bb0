/*
 * Checked exception, with a default or caller-given message, used as the stop signal in worker
 * loops such as TotalMainQueueRebuilderTask.swingWorkerProc.
 */
package com.fm.libcore4all.core.exceptions;

/**
 * Thrown inside a worker thread's work when the thread was asked to stop, so the work unwinds to
 * the worker loop, which handles it.
 */
public class HandledStopThreadException extends Exception {

    public HandledStopThreadException() {
        super("the thread was asked to stop");
    }

    public HandledStopThreadException(String message) {
        super(message);
    }
}
