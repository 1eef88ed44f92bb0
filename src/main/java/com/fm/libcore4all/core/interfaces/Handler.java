package com.fm.libcore4all.core.interfaces;

/**
 * Runs tasks later, on the platform's visual (UI) scheduler, like Android's Handler.
 */
public interface Handler {

    /**
     * Runs r as soon as possible; returns true when it was queued.
     */
    boolean post(Runnable r);

    /**
     * Runs r after delayMillis; returns true when it was queued.
     */
    boolean postDelayed(Runnable r, long delayMillis);

    /**
     * Drops every pending run of r; r == null drops every pending task.
     */
    void removeCallbacks(Runnable r);
}
