/*
 * Carries the decision whether the back video player may change track: one flag allows playing and
 * one asks for automatic play. Both stay false until a caller sets them.
 */
package com.fm.lib.core;

/**
 * Answer to "may the back video player switch to the next track now?". A new result means no:
 * nothing may be played and nothing starts by itself.
 */
public class CanChangeTrackResult {

    private boolean enableToPlay = false;

    private boolean needToAutoPlay = false;

    public boolean isEnableToPlay() {
        return enableToPlay;
    }

    public void setEnableToPlay(boolean enableToPlay) {
        this.enableToPlay = enableToPlay;
    }

    public void setNeedToAutoPlay(boolean needToAutoPlay) {
        this.needToAutoPlay = needToAutoPlay;
    }
}
