package com.fm.core.interfaces;

/**
 * A view that shows a busy indicator while a track search runs.
 */
public interface IFindTracksProgress {

    /**
     * @param show true when a search starts, false when no search for this view is pending
     */
    void showOrHideProgressIndicator(boolean show);
}
