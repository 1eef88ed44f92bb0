/*
 * The play queues as the cache module reads and clears them. A full clean empties all queues;
 * freeing space protects the near-time tracks and puts the scheduled tracks last.
 */
package com.fm.cache.core.interfaces;

import com.fm.core.PlayerTrack;
import com.fm.core.TrackList;

import java.util.List;

/**
 * The play queues as the cache-control module sees them.
 */
public interface IQueuesWrapperCC {

    /** Clears the background-video queues. */
    void getQueuesContainerBackVideoClear();

    /** @return the tracks scheduled in the main and the background schedule */
    List<PlayerTrack> getMainBackScheduledTracks();

    /** @return the tracks of both total queues (what plays in the near time), without doubles */
    TrackList getAllTracksToPlayInNearTime() throws Throwable;

    void clearAllQueues();
}
