package com.fm.cache.core.interfaces;

import com.fm.core.TotalMainQTrack;

/**
 * The background video player as the cache-control module sees it.
 */
public interface IVideoPlayerPresenterCC {

    /** @return the background track playing now, or null */
    TotalMainQTrack getCurrentBackgroundTrack();
}
