/*
 * Thread helpers reached through one shared instance: sleeps that tolerate interrupts,
 * elapsed-time measurement, a snapshot of live threads, and waiting on a CountDownLatch with an
 * upper time limit. Both public await methods go through awaitInPortions, which waits in slices of
 * at most 100 ms so that an optional ThreadSleepBreaker can end the wait between slices. Without a
 * breaker, only the latch reaching zero, the deadline or an interrupt ends the wait.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.enums.WaitingResultEnum;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {
    /**
     * Awaits run in portions of this length, so a stop request is seen between them.
     */
    private static final long AWAIT_PORTION_MS = 100;

    private static final ThreadUtils instance = new ThreadUtils();

    public static ThreadUtils getInstance() {
        return instance;
    }

    /**
     * Sleeps; an interrupt ends the sleep early and stays set on the thread.
     */
    public void safeSleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the flag, so it is set again to keep the
            // interrupt visible to callers further up.
            Thread.currentThread().interrupt();
        }
    }

    public void yeldAsSafe() {
        Thread.yield();
    }

    public long determineDiffMs(long startMs) {
        return System.currentTimeMillis() - startMs;
    }

    /**
     * Every live thread of the JVM.
     */
    public List<Thread> getAllThreadForApplication() {
        return new ArrayList<>(Thread.getAllStackTraces().keySet());
    }

    /**
     * Waits until the latch reaches zero, at most maxWaitTimeMs.
     */
    public WaitingResultEnum awaitFtCicleAndMaxWaitTime(CountDownLatch latch, long maxWaitTimeMs) {
        try {
            return awaitInPortions(latch, maxWaitTimeMs, null);
        } catch (HandledStopThreadException e) {
            // no breaker, so no stop request can occur
            throw new IllegalStateException(e);
        }
    }

    /**
     * Like awaitFtCicleAndMaxWaitTime, but checks the breaker between portions and throws its
     * HandledStopThreadException once the thread is asked to stop.
     */
    public WaitingResultEnum awaitFtCicleAndMaxWaitTimeFtCanBreak(CountDownLatch latch, long maxWaitTimeMs,
                                                                   ThreadSleepBreaker threadSleepBreaker) throws HandledStopThreadException {
        return awaitInPortions(latch, maxWaitTimeMs, threadSleepBreaker);
    }

    private WaitingResultEnum awaitInPortions(CountDownLatch latch, long maxWaitTimeMs, ThreadSleepBreaker breaker)
            throws HandledStopThreadException {
        // A maxWaitTimeMs of zero or less ends the first pass after one breaker check, with the
        // result depending only on the latch.
        long deadline = System.currentTimeMillis() + maxWaitTimeMs;
        while (true) {
            if (breaker != null) {
                breaker.throwHandledStopThreadExceptionIfNecessary();
            }
            long left = deadline - System.currentTimeMillis();
            // The latch is checked before the deadline, so a latch already at zero wins even when
            // the time is up.
            if (latch.getCount() == 0) {
                return WaitingResultEnum.COUNT_DOWN_LATCH_FINISHED_AWAIT;
            }
            if (left <= 0) {
                return WaitingResultEnum.MAX_WAIT_TIME_EXPIRED;
            }
            try {
                // Each slice waits for the smaller of the time left and 100 ms; with 250 ms left
                // the slices are 100, 100 and 50 ms, and the breaker is asked before each.
                if (latch.await(Math.min(left, AWAIT_PORTION_MS), TimeUnit.MILLISECONDS)) {
                    return WaitingResultEnum.COUNT_DOWN_LATCH_FINISHED_AWAIT;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt ends the wait at once and sets the flag again; an unfinished latch
                // is then reported as MAX_WAIT_TIME_EXPIRED, just as a real time-out is.
                return latch.getCount() == 0 ? WaitingResultEnum.COUNT_DOWN_LATCH_FINISHED_AWAIT : WaitingResultEnum.MAX_WAIT_TIME_EXPIRED;
            }
        }
    }
}
