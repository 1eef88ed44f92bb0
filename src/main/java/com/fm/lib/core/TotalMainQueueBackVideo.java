/*
 * Gives the background video queue its own type over the same locked list, and overrides cloneMe
 * so that copies keep that type.
 */
package com.fm.lib.core;

import com.fm.core.TotalMainQTrack;

import java.util.List;

/**
 * Every track the background video player (no sound) is going to play, in play order. Built by
 * QueuesContainerBackVideo.
 */
public class TotalMainQueueBackVideo extends TotalMainQueue {

    public TotalMainQueueBackVideo() {
        super();
    }

    public TotalMainQueueBackVideo(List<TotalMainQTrack> tracks) {
        super(tracks);
    }

    /**
     * The covariant return type lets callers keep the subtype without a cast.
     */
    @Override
    public TotalMainQueueBackVideo cloneMe() {
        return new TotalMainQueueBackVideo(getAllTracks());
    }
}
