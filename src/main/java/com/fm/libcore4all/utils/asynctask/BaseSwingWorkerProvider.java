/*
 * Manages one long-lived worker thread per provider. startThread creates a WorkerThread and waits
 * for its body to signal; stopThread sets that thread's own cancelled flag, wakes it and waits for
 * it to end or report a handled stop. Every check reads the flag of the thread concerned, so a
 * worker started after a stop begins uncancelled while the old one still winds down. lifecycleLock
 * orders starts and stops against each other, and both latches are replaced on each start.
 */
package com.fm.libcore4all.utils.asynctask;

import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.utils.ThreadUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the long-lived worker threads. A subclass's swingWorkerProc is the thread's body: it
 * counts down allThreadsThrustStarted, then loops until needToCancelSwingWorker(swingWorker),
 * doing its work and parking on swingWorkerMonitor (sleepMonitor) between rounds;
 * wakeUpSwingWorkerMonitor cuts a park short.
 *
 * <p>stopThread asks the running worker to stop and waits (at most 10 s) for it: from then on
 * needToCancelSwingWorker is true for it, throwHandledStopThreadExceptionIfNecessary throws
 * HandledStopThreadException inside its work (the loop catches it, counts down
 * waiterUntilInterrupted and parks), and every park returns at once. The thread is never
 * interrupted, so I/O in progress is not torn. startThread starts a fresh worker after a stop.
 */
public abstract class BaseSwingWorkerProvider {
    private static final String TAG = BaseSwingWorkerProvider.class.getName();

    /**
     * Length of one sleeping portion between steps of work.
     */
    private static final long STANDARD_INTERVAL_MS = 50L;
    /**
     * Length of one sleeping portion between steps of long background passes, so they leave the
     * processor to others.
     */
    private static final long STANDARD_INTERVAL_FOR_LONG_THREADS_MS = 200L;
    private static final long MAX_WAITING_FOR_START_MS = 10_000L;
    private static final long MAX_WAITING_FOR_STOP_MS = 10_000L;
    private static final long EVENT_WAITER_POLL_MS = 10L;

    /**
     * Shared by all providers, so worker names stay unique: the first worker of any provider ends
     * in -1, the next in -2.
     */
    private static final AtomicLong threadCounter = new AtomicLong(0);

    /**
     * The current worker thread; null before the first start.
     */
    protected volatile Thread swingWorker = null;
    /**
     * The worker parks on this monitor between rounds.
     */
    protected final Object swingWorkerMonitor = new Object();
    /**
     * Counted down by the worker when its body starts; startThread waits for it.
     */
    protected final Model<CountDownLatch> allThreadsThrustStarted = new Model<>(new CountDownLatch(1));
    /**
     * Counted down by the worker when it handled a stop request (HandledStopThreadException).
     */
    protected final Model<CountDownLatch> waiterUntilInterrupted = new Model<>(new CountDownLatch(1));

    /**
     * Serialises startThread and stopThread so the worker, its flag and both latches change
     * together.
     */
    private final Object lifecycleLock = new Object();

    public abstract IAppLogger getAppLogger();

    /**
     * The worker thread's name starts with this.
     */
    public abstract String getCurrThreadNameBeginPart();

    /**
     * The worker thread's body.
     */
    protected abstract void swingWorkerProc();

    /**
     * One round of work; subclasses that work in rounds override it.
     */
    protected void doWork() throws Throwable {
    }

    // ------------------------------------------------------------------ lifecycle

    /**
     * True when no worker runs: never started, stopped, or ended.
     */
    public boolean isThreadNeedToStart() {
        Thread worker = swingWorker;
        // A worker asked to stop counts as not running even while it finishes its last round, so a
        // new one may start beside it.
        return worker == null || !worker.isAlive() || isCancelled(worker);
    }

    /**
     * Starts a new worker unless one runs, and waits (at most 10 s) until its body has started.
     */
    public void startThread() {
        CountDownLatch started;
        synchronized (lifecycleLock) {
            if (!isThreadNeedToStart()) {
                return;
            }
            started = new CountDownLatch(1);
            // New latches are set before the thread starts, so its body finds the ones meant for
            // it and stopThread waits on the new one.
            allThreadsThrustStarted.setObject(started);
            waiterUntilInterrupted.setObject(new CountDownLatch(1));
            WorkerThread worker = new WorkerThread(this, getCurrThreadNameBeginPart() + "-" + threadCounter.incrementAndGet());
            // Set before start, so the body's first needToCancelSwingWorker(swingWorker) already
            // sees this thread.
            swingWorker = worker;
            worker.start();
        }
        try {
            // Waited outside the lock so a slow start doesn't block stopThread; after 10 s the
            // call returns whether or not the body signalled.
            started.await(MAX_WAITING_FOR_START_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Asks the running worker to stop, wakes it, and waits (at most 10 s, not when called from the
     * worker itself) until it ended or handled the stop.
     */
    public void stopThread() {
        Thread worker;
        CountDownLatch interrupted;
        synchronized (lifecycleLock) {
            worker = swingWorker;
            if (!(worker instanceof WorkerThread)) {
                return;
            }
            ((WorkerThread) worker).cancelled = true;
            // Taken under the lock so it is the latch of the worker just cancelled, not one a
            // later start puts in place.
            interrupted = waiterUntilInterrupted.getObject();
        }
        wakeUpSwingWorkerMonitor();
        // A worker stopping itself returns here, since waiting for its own end would burn the full
        // 10 s.
        if (worker == Thread.currentThread()) {
            return;
        }
        long deadline = System.currentTimeMillis() + MAX_WAITING_FOR_STOP_MS;
        try {
            // Ends on the first of: the thread dies, it counts down waiterUntilInterrupted, or 10
            // s pass; 10 ms joins let the latch be rechecked often.
            while (worker.isAlive() && interrupted.getCount() > 0 && System.currentTimeMillis() < deadline) {
                worker.join(EVENT_WAITER_POLL_MS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * True when the given worker must end its loop: it is missing, was asked to stop, or was
     * replaced by a newer worker.
     */
    protected boolean needToCancelSwingWorker(Thread worker) {
        if (worker == null || isCancelled(worker)) {
            return true;
        }
        Thread current = Thread.currentThread();
        // Inside this provider's own thread, being handed another thread means the caller is an
        // older worker a restart replaced, so it must end.
        return current instanceof WorkerThread && ((WorkerThread) current).owner == this && current != worker;
    }

    /**
     * Throws HandledStopThreadException when the worker (the calling one, or else the current
     * one) was asked to stop.
     */
    public void throwHandledStopThreadExceptionIfNecessary() throws HandledStopThreadException {
        if (isStopRequested()) {
            throw new HandledStopThreadException(getCurrThreadNameBeginPart() + ": the thread was asked to stop");
        }
    }

    // ------------------------------------------------------------------ sleeping

    /**
     * Sleeps one standard portion and returns the ms slept.
     */
    public long sleepForStandardInterval() {
        long start = System.currentTimeMillis();
        // Measured rather than assumed, so an interrupted sleep reports the shorter time it really
        // slept.
        ThreadUtils.getInstance().safeSleep(STANDARD_INTERVAL_MS);
        return System.currentTimeMillis() - start;
    }

    public static void sleepForStandardIntervalForLongThreadsAsStatic() {
        ThreadUtils.getInstance().safeSleep(STANDARD_INTERVAL_FOR_LONG_THREADS_MS);
    }

    /**
     * Parks on the monitor for up to ms; returns early when woken or at once when a stop was
     * requested.
     */
    protected void sleepMonitor(Object monitor, long ms) throws InterruptedException {
        synchronized (monitor) {
            // a wake that came while the worker was busy ends this park at once
            if (!isStopRequested() && !(monitor == swingWorkerMonitor && wakeRequested)) {
                // wait can also return without notify; callers take any return as the end of one
                // park.
                monitor.wait(ms);
            }
            if (monitor == swingWorkerMonitor) {
                // The request is used up here, so one wake ends only one park.
                wakeRequested = false;
            }
        }
    }

    /**
     * The park after a handled stop request: like sleepMonitor, but never throws.
     */
    protected void sleepMonitorForHandledStopThreadExceptionAsSafe(Object monitor, long ms) {
        try {
            sleepMonitor(monitor, ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Logs an error of the worker's round, then parks for ms before the next round.
     */
    protected void processErrorAndsleepAfterThrowInMainProcedures(Throwable ex, long ms) {
        try {
            getAppLogger().logError(TAG, getCurrThreadNameBeginPart() + ": error in the worker's round", ex);
        } catch (Throwable ignored) {
            // logging must not end the worker
        }
        // Parks on the worker's own monitor, so a wake or a stop cuts the pause short.
        sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, ms);
    }

    /**
     * Wakes the worker from its park.
     */
    private boolean wakeRequested = false;

    /**
     * Flag and notify happen under the lock the parked worker holds, so no wake falls between its
     * check and its wait.
     */
    public void wakeUpSwingWorkerMonitor() {
        synchronized (swingWorkerMonitor) {
            wakeRequested = true;
            swingWorkerMonitor.notifyAll();
        }
    }

    /**
     * When needToWait, waits (at most maxWaitingMs) until the worker reset eventWaiter to false
     * after handling the added event.
     */
    protected void waitForEventWaiter(boolean needToWait, AtomicBoolean eventWaiter, long maxWaitingMs) {
        if (!needToWait) {
            return;
        }
        long deadline = System.currentTimeMillis() + maxWaitingMs;
        // With maxWaitingMs of zero or less nothing is polled; a time-out returns silently
        // whatever the flag.
        while (eventWaiter.get() && System.currentTimeMillis() < deadline) {
            ThreadUtils.getInstance().safeSleep(EVENT_WAITER_POLL_MS);
        }
    }

    /**
     * A breaker for work this worker hands to other code: it throws once this worker was asked to
     * stop and sleeps in this worker's standard portions.
     */
    public ThreadSleepBreaker createThreadSleepBreaker() {
        return new ThreadSleepBreaker() {
            @Override
            public void throwHandledStopThreadExceptionIfNecessary() throws HandledStopThreadException {
                BaseSwingWorkerProvider.this.throwHandledStopThreadExceptionIfNecessary();
            }

            @Override
            public long sleepForStandardInterval() {
                return BaseSwingWorkerProvider.this.sleepForStandardInterval();
            }

            @Override
            public void sleepUsingPortions(long sleepForMs) throws Throwable {
                long slept = 0;
                while (slept < sleepForMs) {
                    // Checked before each 50 ms portion, so a stop ends the sleep within one
                    // portion; sleepForMs of zero or less returns at once.
                    throwHandledStopThreadExceptionIfNecessary();
                    slept += sleepForStandardInterval();
                }
            }
        };
    }

    protected ThreadUtils getThreadUtils() {
        return ThreadUtils.getInstance();
    }

    // ------------------------------------------------------------------ internals

    private boolean isStopRequested() {
        Thread current = Thread.currentThread();
        // A worker of this provider reads its own flag, so an old worker still sees its stop after
        // swingWorker was replaced.
        Thread worker = (current instanceof WorkerThread && ((WorkerThread) current).owner == this) ? current : swingWorker;
        return worker != null && isCancelled(worker);
    }

    private static boolean isCancelled(Thread worker) {
        return worker instanceof WorkerThread && ((WorkerThread) worker).cancelled;
    }

    private static final class WorkerThread extends Thread {
        private final BaseSwingWorkerProvider owner;
        private volatile boolean cancelled = false;

        WorkerThread(BaseSwingWorkerProvider owner, String name) {
            super(name);
            this.owner = owner;
            // Daemon, so a worker that never ends doesn't keep the JVM alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                // When the body returns or throws the thread ends, and isThreadNeedToStart then
                // lets startThread make a new one.
                owner.swingWorkerProc();
            } catch (Throwable ex) {
                owner.getAppLogger().logError(TAG, getName() + ": the worker ended with an error", ex);
            }
        }
    }
}
