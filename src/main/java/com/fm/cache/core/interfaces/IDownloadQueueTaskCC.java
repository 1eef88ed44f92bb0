package com.fm.cache.core.interfaces;

/**
 * The task that builds the download queue.
 */
public interface IDownloadQueueTaskCC {

    /** Asks for a rebuild of the download queue; returns at once. */
    void addEventToReBuild();
}
