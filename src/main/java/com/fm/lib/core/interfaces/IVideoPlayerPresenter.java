/*
 * Lets the queue module read which track the background video player shows and how far it has
 * played.
 */
package com.fm.lib.core.interfaces;

import com.fm.core.TotalMainQTrack;

/**
 * The background video player as the queue module sees it.
 */
public interface IVideoPlayerPresenter {

    TotalMainQTrack getCurrentBackgroundTrack();

    long getCurrentTimeMsec() throws Throwable;
}
