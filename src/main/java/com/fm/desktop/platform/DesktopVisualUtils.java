/*
 * Supplies a single-thread executor that acts as the UI thread, an RxJava scheduler over that
 * executor, and OS checks delegated to OSValidator. The thread factory records the thread it
 * makes. isVisualThread compares the current thread against that record, and
 * publishInMainThreadAsSafeWithWaiting uses the same check to decide whether to run a task
 * directly or queue it and wait.
 */
package com.fm.desktop.platform;

import com.fm.libcore4all.core.interfaces.VisualUtils;
import com.fm.libcore4all.utils.OSValidator;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The desktop "visual" side: one named thread ({@value #UI_THREAD_NAME}) plays the part of the UI
 * thread. The library's UI scheduler runs on it, and {@link #isVisualThread()} is true on it only,
 * so ThreadType.checkNoVisualThread() rejects blocking work posted there.
 */
public class DesktopVisualUtils implements VisualUtils {

    private static final String TAG = DesktopVisualUtils.class.getSimpleName();

    public static final String UI_THREAD_NAME = "fm-ui";

    private final ScheduledThreadPoolExecutor executor;
    private final Scheduler scheduler;
    private volatile Thread uiThread;

    public DesktopVisualUtils() {
        // A core size of 1 makes all scheduler tasks run in submission order on one thread, and
        // the daemon flag keeps that thread from holding the JVM open.
        executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, UI_THREAD_NAME);
            t.setDaemon(true);
            // The factory is the only place the thread becomes known. Before the first task
            // uiThread is null, so isVisualThread is false on every thread; if the executor ever
            // makes a new thread, that one is recorded the same way.
            uiThread = t;
            return t;
        });
        scheduler = Schedulers.from(executor);
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isAndroid() {
        return OSValidator.getInstance().isAndroid();
    }

    @Override
    public boolean isWindows() {
        return OSValidator.getInstance().isWindows();
    }

    @Override
    public boolean isVisualThread() {
        return Thread.currentThread() == uiThread;
    }

    @Override
    public void publishInMainThreadAsSafeWithWaiting(Runnable r) {
        try {
            // Runs inline on the UI thread itself, because queueing and waiting there would block
            // the only thread that can run the task.
            if (isVisualThread()) {
                r.run();
                return;
            }
            Future<?> future = executor.submit(r);
            // Blocks until the task ends. An exception thrown by the task comes back wrapped and
            // is logged with its cause, not rethrown.
            future.get();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that get cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
            DesktopDebugLogger.log("E", TAG, "publishInMainThreadAsSafeWithWaiting interrupted", ex);
        } catch (ExecutionException ex) {
            DesktopDebugLogger.log("E", TAG, "publishInMainThreadAsSafeWithWaiting", ex.getCause());
        } catch (Throwable ex) {
            DesktopDebugLogger.log("E", TAG, "publishInMainThreadAsSafeWithWaiting", ex);
        }
    }
}
