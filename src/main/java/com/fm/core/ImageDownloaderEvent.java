/*
 * Immutable pair handed to the image downloader. The map is stored as given, not copied, so
 * changes the caller makes to it later are seen through getPlaylists.
 */
package com.fm.core;

import com.fm.core.interfaces.ICoverUpdater;

import java.util.HashMap;

/** A batch of playlist covers to download (playlist id to playlist) and where to show them. */
public class ImageDownloaderEvent {

    private final HashMap<String, AnyPlaylistForScheduleEdit> playlists;
    private final ICoverUpdater iCoverUpdater;

    public ImageDownloaderEvent(HashMap<String, AnyPlaylistForScheduleEdit> playlists, ICoverUpdater iCoverUpdater) {
        this.playlists = playlists;
        this.iCoverUpdater = iCoverUpdater;
    }

    public HashMap<String, AnyPlaylistForScheduleEdit> getPlaylists() { return playlists; }

    public ICoverUpdater getiCoverUpdater() { return iCoverUpdater; }
}
