/*
 * Three sinks that take the same playlist id and downloaded bytes; refreshing the schedule caches,
 * the left pane and the right pane takes three separate calls.
 */
package com.fm.core.interfaces;

/**
 * Receives a freshly downloaded playlist cover so the views that show it can refresh.
 */
public interface ICoverUpdater {

    /**
     * @param playlistId id of the playlist the cover belongs to
     * @param data       the image bytes as downloaded
     */
    void updateCoverInScheduleCaches(String playlistId, byte[] data);

    void updateCoverInLeftPane(String playlistId, byte[] data);

    void updateCoverInRightPane(String playlistId, byte[] data);
}
