/*
 * Runs work off the calling thread with RxJava 2 schedulers. Callbacks meant for the visual thread
 * pass through runOnUi, which needs init to have stored a scheduler; until then they run on the
 * background thread that produced them. Every action is wrapped by runAsSafe, so a throw is only
 * logged, and dropped silently while init has given no logger.
 */
package com.fm.libcore4all.utils.asynctask;

import com.fm.libcore4all.core.RunnableAsSafe;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Background work on RxJava 2 schedulers, in the manner of Android's AsyncTask: execute runs
 * onPreExecute on the caller's thread, doInBackground on an io thread, then onProgressUpdate and
 * onPostExecute (or onCancelled after cancel) on the visual scheduler given to init. The static
 * helpers run plain actions in the background, logging what they throw.
 */
public abstract class AsyncRXTask<Params, Progress, Result> {
    private static final String TAG = AsyncRXTask.class.getName();

    /**
     * Shared by every task and set by init; volatile so io threads see values set on another
     * thread.
     */
    private static volatile Scheduler uiScheduler;
    private static volatile IAppLogger appLogger;

    /**
     * Per task; compareAndSet lets only the first cancel return true.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public static void init(Scheduler uiSchedulerIn, IAppLogger appLoggerIn) {
        uiScheduler = uiSchedulerIn;
        appLogger = appLoggerIn;
    }

    /**
     * Runs the action on an io (pooled) thread; what it throws is logged.
     */
    public static void doInBackgroundAsSafe(RunnableAsSafe.ThrowingRunnable action) {
        Schedulers.io().scheduleDirect(() -> runAsSafe(action));
    }

    /**
     * Runs the action on a new thread of its own, so it starts even when the pool is busy; what it
     * throws is logged.
     */
    public static void doInBackgroundHardAsSafe(RunnableAsSafe.ThrowingRunnable action) {
        Schedulers.newThread().scheduleDirect(() -> runAsSafe(action));
    }

    /**
     * An observable that emits one item on an io thread, to map background work onto.
     */
    public static Observable<Object> getObservable() {
        return Observable.<Object>just(Boolean.TRUE).subscribeOn(Schedulers.io());
    }

    /**
     * True when the error, or one of its causes, says no more threads could be started.
     */
    public static boolean isThreadOverflow(Throwable throwable) {
        Throwable current = throwable;
        while (current != null) {
            if (current instanceof RejectedExecutionException) {
                return true;
            }
            // An OutOfMemoryError counts only when its message mentions a native thread, so
            // running out of heap is not taken for thread overflow.
            if (current instanceof OutOfMemoryError) {
                String message = current.getMessage();
                if (message != null && message.contains("native thread")) {
                    return true;
                }
            }
            // A throwable whose cause is itself ends the walk here rather than looping forever.
            current = current.getCause() == current ? null : current.getCause();
        }
        return false;
    }

    private static void runAsSafe(RunnableAsSafe.ThrowingRunnable action) {
        try {
            action.run();
        } catch (Throwable ex) {
            logError(ex);
        }
    }

    private static void logError(Throwable ex) {
        IAppLogger logger = appLogger;
        if (logger != null) {
            logger.logError(TAG, "", ex);
        }
    }

    /**
     * Runs on the visual scheduler, or right here before init gave one.
     */
    private static void runOnUi(Runnable action) {
        Scheduler scheduler = uiScheduler;
        if (scheduler != null) {
            // Wrapped in runAsSafe again, since it runs later on another thread where the caller's
            // handling no longer applies.
            scheduler.scheduleDirect(() -> runAsSafe(action::run));
        } else {
            runAsSafe(action::run);
        }
    }

    @SuppressWarnings("unchecked")
    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    @SuppressWarnings("unchecked")
    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled() {
    }

    @SafeVarargs
    public final void execute(Params... params) {
        onPreExecute();
        // onPreExecute has already returned on the caller's thread when the background run is
        // scheduled, so its effects come before doInBackground.
        Schedulers.io().scheduleDirect(() -> {
            final Result result;
            try {
                result = doInBackground(params);
            } catch (Throwable ex) {
                // After a throw from doInBackground neither onPostExecute nor onCancelled is
                // called.
                logError(ex);
                return;
            }
            runOnUi(() -> {
                // Cancellation is read only here, after the work ended, so a cancel during
                // doInBackground lets the work finish and only swaps the final callback.
                if (isCancelled()) {
                    onCancelled();
                } else {
                    onPostExecute(result);
                }
            });
        });
    }

    /**
     * Called from doInBackground; onProgressUpdate gets the values on the visual scheduler.
     */
    @SafeVarargs
    protected final void publishProgress(Progress... values) {
        // Progress published after cancel is dropped.
        if (!isCancelled()) {
            runOnUi(() -> onProgressUpdate(values));
        }
    }

    /**
     * Marks the task cancelled: running work is not interrupted, but onCancelled replaces
     * onPostExecute.
     */
    public boolean cancel() {
        return cancelled.compareAndSet(false, true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }
}
