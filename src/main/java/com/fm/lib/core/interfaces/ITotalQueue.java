/*
 * Read-only contract for a total queue, implemented by TotalMainQueue, which reports its size and
 * a copy of its tracks.
 */
package com.fm.lib.core.interfaces;

import com.fm.core.TotalMainQTrack;

import java.util.List;

/**
 * A total queue: every track the player is going to play, in play order.
 */
public interface ITotalQueue {

    int size();

    /**
     * A copy of the tracks in play order; changing the list does not change the queue.
     */
    List<TotalMainQTrack> getAllTracks();
}
