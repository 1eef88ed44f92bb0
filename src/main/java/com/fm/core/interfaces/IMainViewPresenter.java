/*
 * Four independent refresh calls, one for each part of the view.
 */
package com.fm.core.interfaces;

/**
 * The main view's presenter as the background tasks see it: each call refreshes one part of the
 * main view from the current data. Called off the visual thread.
 */
public interface IMainViewPresenter {

    /**
     * Every method declares Throwable, so a background caller must catch Throwable to keep its
     * loop alive.
     */
    void updatePlaylistsInBackThread() throws Throwable;

    void updateAnnouncesInBackThread() throws Throwable;

    void updateTracksHistoryInBackThread() throws Throwable;

    void updateTotalMainQueueInFormsInBackThread() throws Throwable;
}
