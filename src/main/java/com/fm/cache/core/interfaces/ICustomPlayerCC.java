package com.fm.cache.core.interfaces;

import com.fm.core.TotalMainQTrack;

/**
 * The main player as the cache-control module sees it.
 */
public interface ICustomPlayerCC {

    /** @return the track the main player plays now, or null */
    TotalMainQTrack getCurrentTrack();
}
