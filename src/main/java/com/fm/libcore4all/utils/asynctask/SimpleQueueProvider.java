/*
 * Events from addEvent wait in an unbounded queue until the worker made by startThread takes them;
 * events added before startThread are kept and run once it starts.
 */
package com.fm.libcore4all.utils.asynctask;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * One worker thread that runs added events one at a time in the order they were added. What an
 * event throws is logged and the worker goes on.
 */
public abstract class SimpleQueueProvider {
    private static final String TAG = SimpleQueueProvider.class.getName();

    private final LinkedBlockingQueue<Runnable> events = new LinkedBlockingQueue<>();
    private volatile Thread thread;

    public abstract IAppLogger getAppLogger();

    /**
     * Starts the worker unless it already runs.
     */
    public synchronized void startThread() {
        // A worker that died is replaced, and the new one drains the same queue.
        if (thread != null && thread.isAlive()) {
            return;
        }
        Thread worker = new Thread(this::runEvents, getClass().getSimpleName() + "-SimpleQueueProvider");
        worker.setDaemon(true);
        thread = worker;
        worker.start();
    }

    public void addEvent(Runnable event) {
        if (event != null) {
            events.add(event);
        }
    }

    private void runEvents() {
        while (true) {
            Runnable event;
            try {
                event = events.take();
            } catch (InterruptedException e) {
                // Only an interrupt ends the worker; events still queued stay for a later
                // startThread.
                return;
            }
            try {
                event.run();
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "", ex);
            }
        }
    }
}
