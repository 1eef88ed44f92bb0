/*
 * Platform hook that ThreadType queries through isVisualThread; isAndroid and isWindows let shared
 * code branch by platform.
 */
package com.fm.libcore4all.core.interfaces;

/**
 * The platform's visual (UI) side: which platform it is, which thread is the visual one, and
 * running code on that thread.
 */
public interface VisualUtils {

    /**
     * True only on the Android platform build.
     */
    boolean isAndroid();

    boolean isWindows();

    /**
     * True when the calling thread is the platform's visual (UI) thread.
     */
    boolean isVisualThread();

    /**
     * Runs r on the visual thread and waits until it is done; errors are logged, not thrown.
     */
    void publishInMainThreadAsSafeWithWaiting(Runnable r);
}
