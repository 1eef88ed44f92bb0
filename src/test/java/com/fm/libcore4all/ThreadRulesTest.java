/*
 * Checks the threading helpers the player's jobs depend on, without starting the program.
 * ThreadType is checked for its visual-thread and enabled/disabled-thread rules. RunnableAsSafe
 * and AsyncRXTask are checked for error logging and off-thread execution. ThreadUtils is checked
 * for its waits, and a BaseSwingWorkerProvider loop for its start, wake and stop. RecordingLogger
 * captures logged throwables and releases a latch on the first one, so tests can wait for errors
 * raised on background threads. CurrentThreadIsVisual makes the JUnit thread the visual thread.
 * resetStatics clears the static setup after each test, so a logger or visual-utils set in one
 * test cannot leak into the next.
 */
package com.fm.libcore4all;

import com.fm.libcore4all.core.AppLoggerSystemOut;
import com.fm.libcore4all.core.RunnableAsSafe;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.enums.WaitingResultEnum;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.core.interfaces.VisualUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The thread rules the player's jobs rest on: blocking work refused on the visual thread, safe
 * runnables that log instead of throwing, background work off the caller's thread, and worker
 * threads that stop when asked.
 */
public class ThreadRulesTest {

    /**
     * Records errors instead of printing them.
     */
    static class RecordingLogger extends AppLoggerSystemOut {
        /**
         * A thread-safe list, because errors are added on background threads while the test thread
         * reads them.
         */
        final List<Throwable> errors = new CopyOnWriteArrayList<>();
        /**
         * Counted down on every error, but only the first matters: await returns true as soon as
         * one error has arrived.
         */
        final CountDownLatch firstError = new CountDownLatch(1);

        @Override
        public void logError(String tag, String message, Throwable tr) {
            errors.add(tr);
            firstError.countDown();
        }
    }

    /**
     * Treats the thread it was made on as the visual thread.
     */
    static class CurrentThreadIsVisual implements VisualUtils {
        /**
         * Captured when the object is built, so the visual thread is whichever thread calls new,
         * here the JUnit thread.
         */
        final Thread visual = Thread.currentThread();

        public boolean isAndroid() { return false; }
        public boolean isWindows() { return false; }
        public boolean isVisualThread() { return Thread.currentThread() == visual; }
        /**
         * Runs the task inline on the calling thread, so nothing needs to be queued or waited for.
         */
        public void publishInMainThreadAsSafeWithWaiting(Runnable r) { r.run(); }
    }

    @After
    public void resetStatics() {
        // Both inits are static, so they are reset after every test whether it passed or failed.
        ThreadType.init(null);
        AsyncRXTask.init(null, null);
    }

    @Test
    public void threadTypeRefusesTheVisualThreadOnly() throws Exception {
        ThreadType.init(new CurrentThreadIsVisual());
        try {
            ThreadType.checkNoVisualThread();
            fail("blocking work must be refused on the visual thread");
        } catch (IllegalStateException expected) {
            // refused
        }
        // Passes, because the calling thread is the one marked visual.
        ThreadType.checkVisualThread();

        // Holds whatever the other thread threw. A failed assert on that thread would not fail the
        // test, and join() makes the stored value visible here.
        AtomicReference<Throwable> offVisual = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                ThreadType.checkNoVisualThread();
            } catch (Throwable t) {
                offVisual.set(t);
            }
        });
        worker.start();
        worker.join();
        assertEquals(null, offVisual.get());
    }

    @Test
    public void threadTypeEnabledAndDisabledThreadChecks() {
        // checkEnabledThread(id) passes only on the thread with that id. checkNoDisabledThread(id)
        // fails only on that thread. Each call below is one case of these two rules.
        long current = Thread.currentThread().getId();
        ThreadType.checkEnabledThread(current);
        ThreadType.checkNoDisabledThread(current + 1);
        try {
            ThreadType.checkEnabledThread(current + 1);
            fail("a check for another thread must throw");
        } catch (IllegalStateException expected) {
            // refused
        }
        try {
            ThreadType.checkNoDisabledThread(current);
            fail("the disabled thread must be refused");
        } catch (IllegalStateException expected) {
            // refused
        }
    }

    @Test
    public void runnableAsSafeSwallowsAndLogs() {
        RecordingLogger logger = new RecordingLogger();
        Exception boom = new Exception("boom");
        // The lambda throws a checked exception. run() must not rethrow it and must hand the very
        // same instance to logError.
        new RunnableAsSafe(logger, () -> {
            throw boom;
        }).run();
        assertEquals(1, logger.errors.size());
        assertSame(boom, logger.errors.get(0));
    }

    @Test
    public void doInBackgroundAsSafeRunsOffTheCallerThreadAndLogsErrors() throws Exception {
        RecordingLogger logger = new RecordingLogger();
        // The logger passed here is where doInBackgroundAsSafe reports failures.
        AsyncRXTask.init(null, logger);
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        RuntimeException boom = new RuntimeException("boom");
        AsyncRXTask.doInBackgroundAsSafe(() -> {
            ranOn.set(Thread.currentThread());
            throw boom;
        });
        // The only sync point with the background task. ranOn is written before the throw, and the
        // latch makes that write visible here.
        assertTrue(logger.firstError.await(5, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), ranOn.get());
        assertSame(boom, logger.errors.get(0));
    }

    @Test
    public void executeRunsInBackgroundAndDeliversTheResultOrCancellation() throws Exception {
        // Expects two signals: onPostExecute from the finished task and onCancelled from the
        // cancelled one.
        CountDownLatch done = new CountDownLatch(2);
        AtomicReference<Thread> backgroundThread = new AtomicReference<>();
        AtomicReference<String> delivered = new AtomicReference<>();
        AtomicInteger cancelledCalls = new AtomicInteger();

        class Task extends AsyncRXTask<String, Integer, String> {
            /**
             * Holds doInBackground until the test releases it, so the task is still running when
             * cancel() is called.
             */
            final CountDownLatch release = new CountDownLatch(1);

            @Override
            protected String doInBackground(String... params) {
                backgroundThread.set(Thread.currentThread());
                try {
                    // The wait is bounded at 5 s, so a task nobody releases still ends.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                }
                return params[0] + "!";
            }

            @Override
            protected void onPostExecute(String result) {
                delivered.set(result);
                done.countDown();
            }

            @Override
            protected void onCancelled() {
                cancelledCalls.incrementAndGet();
                done.countDown();
            }
        }

        Task finished = new Task();
        finished.execute("ok");
        // Released after execute(), so doInBackground returns "ok!" and onPostExecute delivers it.
        finished.release.countDown();

        Task cancelled = new Task();
        cancelled.execute("never");
        // Cancelled while still held. The assert on "ok!" below also shows that the cancelled
        // task's "never!" was never delivered.
        assertTrue(cancelled.cancel());
        cancelled.release.countDown();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("ok!", delivered.get());
        assertEquals(1, cancelledCalls.get());
        // Both tasks write backgroundThread. Whichever wrote last must not be the test thread.
        assertNotSame(Thread.currentThread(), backgroundThread.get());
    }

    @Test
    public void awaitReportsFinishExpiryAndStopRequests() throws Exception {
        ThreadUtils threadUtils = ThreadUtils.getInstance();
        // A latch already at zero ends the wait at once with FINISHED. A latch left at 1 ends
        // after 150 ms with MAX_WAIT_TIME_EXPIRED.
        assertEquals(WaitingResultEnum.COUNT_DOWN_LATCH_FINISHED_AWAIT,
                threadUtils.awaitFtCicleAndMaxWaitTime(new CountDownLatch(0), 1000));
        assertEquals(WaitingResultEnum.MAX_WAIT_TIME_EXPIRED,
                threadUtils.awaitFtCicleAndMaxWaitTime(new CountDownLatch(1), 150));

        // A breaker that always reports a stop, so the 10 s wait must end by exception rather than
        // by timeout.
        ThreadSleepBreaker stopped = new ThreadSleepBreaker() {
            public void throwHandledStopThreadExceptionIfNecessary() throws HandledStopThreadException {
                throw new HandledStopThreadException();
            }
            // Returns 0 and does nothing, so the wait never actually sleeps through this breaker.
            public long sleepForStandardInterval() { return 0; }
            public void sleepUsingPortions(long sleepForMs) { }
        };
        try {
            threadUtils.awaitFtCicleAndMaxWaitTimeFtCanBreak(new CountDownLatch(1), 10_000, stopped);
            fail("a stop request must end the wait");
        } catch (HandledStopThreadException expected) {
            // stopped
        }
    }

    /**
     * A worker written the way the player's tasks are: parks between rounds, handles a stop
     * request by counting down waiterUntilInterrupted and parking.
     */
    static class Worker extends BaseSwingWorkerProvider {
        final RecordingLogger logger = new RecordingLogger();
        final AtomicInteger rounds = new AtomicInteger();
        final AtomicInteger handledStops = new AtomicInteger();
        final CountDownLatch exited = new CountDownLatch(1);
        /**
         * Volatile because the test thread sets it and the worker thread reads it.
         */
        volatile boolean stopSeenInWork = false;

        @Override
        public IAppLogger getAppLogger() {
            return logger;
        }

        @Override
        public String getCurrThreadNameBeginPart() {
            return "test-worker";
        }

        @Override
        protected void swingWorkerProc() {
            allThreadsThrustStarted.getObject().countDown();
            boolean exit = false;
            while (!exit) {
                try {
                    // Checked at the start of every round. Once it is true the loop ends and
                    // exited is counted down.
                    exit = needToCancelSwingWorker(swingWorker);
                    if (!exit) {
                        doWork();
                        // Parks for up to 60 s. wakeUpSwingWorkerMonitor ends the park early and
                        // so starts the next round.
                        sleepMonitor(swingWorkerMonitor, 60_000);
                    }
                } catch (HandledStopThreadException ex) {
                    // A stop raised inside doWork lands here. The worker counts down
                    // waiterUntilInterrupted and parks. On the next pass the cancel check ends the
                    // loop.
                    handledStops.incrementAndGet();
                    waiterUntilInterrupted.getObject().countDown();
                    sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 300_000);
                } catch (Throwable ex) {
                    // Any other failure is logged through the base class and followed by a 5 s
                    // pause before the next round.
                    processErrorAndsleepAfterThrowInMainProcedures(ex, 5000);
                }
            }
            exited.countDown();
        }

        @Override
        protected void doWork() throws Throwable {
            rounds.incrementAndGet();
            // Simulates long work: 60 s of sleep taken in portions through the worker's breaker. A
            // stop request ends the sleep with HandledStopThreadException.
            if (stopSeenInWork) {
                createThreadSleepBreaker().sleepUsingPortions(60_000);
            }
        }
    }

    /**
     * Polls every 10 ms for up to 5 s, then asserts the exact count, so one round too many also
     * fails.
     */
    private static void awaitRounds(Worker worker, int rounds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (worker.rounds.get() < rounds && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(rounds, worker.rounds.get());
    }

    @Test
    public void workerWakesOnDemandAndStopsWhenAsked() throws Exception {
        Worker worker = new Worker();
        // True before the first start and again after a stop, false while the thread runs.
        assertTrue(worker.isThreadNeedToStart());
        worker.startThread();
        assertFalse(worker.isThreadNeedToStart());
        awaitRounds(worker, 1);
        // 100 ms with no wake-up. A second round in that time would mean the worker did not park.
        Thread.sleep(100);
        assertEquals("the worker parks between rounds", 1, worker.rounds.get());

        worker.wakeUpSwingWorkerMonitor();
        awaitRounds(worker, 2);

        worker.stopThread();
        assertTrue("the parked worker ends its loop", worker.exited.await(5, TimeUnit.SECONDS));
        assertTrue(worker.isThreadNeedToStart());
        assertTrue(worker.logger.errors.isEmpty());
    }

    @Test
    public void stopBreaksLongWorkAndTheWorkerCanStartAgain() throws Exception {
        Worker worker = new Worker();
        worker.stopSeenInWork = true;
        worker.startThread();
        awaitRounds(worker, 1);

        long start = System.currentTimeMillis();
        worker.stopThread();
        assertTrue(worker.exited.await(5, TimeUnit.SECONDS));
        // Checked against the same 5 s bound as exited.await. Waiting out the 60 s sleep would
        // fail this assert.
        assertTrue("the stop must not wait for the long work", System.currentTimeMillis() - start < 5000);
        assertEquals(1, worker.handledStops.get());

        // Cleared before the restart so the new round is short. rounds carries over from the first
        // run, so 2 means exactly one new round.
        worker.stopSeenInWork = false;
        worker.startThread();
        assertFalse(worker.isThreadNeedToStart());
        awaitRounds(worker, 2);
        worker.stopThread();
    }
}
