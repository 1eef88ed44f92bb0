/*
 * Static guards that throw IllegalStateException when the current thread is the wrong one. The
 * visual-thread checks ask the VisualUtils given to init, while the id checks compare
 * Thread.getId. init stores VisualUtils in a volatile field, so every thread sees it once set, and
 * a later call replaces it.
 */
package com.fm.libcore4all.core;

import com.fm.libcore4all.core.interfaces.VisualUtils;

/**
 * Guards that code runs on the thread it is meant for. The platform's VisualUtils tells which
 * thread is the visual (UI) one; until init has run, no thread counts as the visual one.
 */
public final class ThreadType {

    /**
     * Null until init runs.
     */
    private static volatile VisualUtils visualUtils;

    private ThreadType() {
    }

    public static void init(VisualUtils visualUtilsIn) {
        visualUtils = visualUtilsIn;
    }

    /**
     * Throws when called on the visual thread: blocking work must not run there.
     */
    public static void checkNoVisualThread() {
        // Before init this never throws.
        if (isVisualThread()) {
            throw new IllegalStateException("must not run on the visual thread: " + Thread.currentThread().getName());
        }
    }

    /**
     * Throws unless called on the visual thread.
     */
    public static void checkVisualThread() {
        // Before init this always throws.
        if (!isVisualThread()) {
            throw new IllegalStateException("must run on the visual thread, not on " + Thread.currentThread().getName());
        }
    }

    /**
     * Throws unless called on the thread with the given id.
     */
    public static void checkEnabledThread(long enabledThreadId) {
        // For example, checkEnabledThread(5) called on thread 7 throws with a message naming the
        // thread and 7.
        long current = Thread.currentThread().getId();
        if (current != enabledThreadId) {
            throw new IllegalStateException("must run on thread " + enabledThreadId + ", not on "
                    + Thread.currentThread().getName() + " (" + current + ")");
        }
    }

    /**
     * Throws when called on the thread with the given id.
     */
    public static void checkNoDisabledThread(long disabledThreadId) {
        if (Thread.currentThread().getId() == disabledThreadId) {
            throw new IllegalStateException("must not run on thread " + Thread.currentThread().getName()
                    + " (" + disabledThreadId + ")");
        }
    }

    /**
     * Before init no thread is known as the visual one.
     */
    private static boolean isVisualThread() {
        // Read once, so the null check and the call use the same instance even if init runs in
        // between.
        VisualUtils utils = visualUtils;
        return utils != null && utils.isVisualThread();
    }
}
