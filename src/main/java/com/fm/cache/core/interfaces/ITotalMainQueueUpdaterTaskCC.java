package com.fm.cache.core.interfaces;

/**
 * The task that rebuilds the total main queue.
 */
public interface ITotalMainQueueUpdaterTaskCC {

    /** Asks for a rebuild and repaint of the total main queue; returns at once. */
    void rebuildFtRepaintTotalMainQueue();
}
