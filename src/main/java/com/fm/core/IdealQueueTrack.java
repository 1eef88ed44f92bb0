/*
 * Plain record built by the queue maker. The static filter reads the cached flag captured at
 * construction, not the live cache, so its answer reflects the cache state at the time the entry
 * was made.
 */
package com.fm.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A track of the ideal (planned) player queue: which track of which playlist plays when (epoch ms).
 */
public class IdealQueueTrack {

    private PlaylistBaseTrack playlistBaseTrack;
    private AnyPlaylist playlist;
    private long startTimeMs;
    /** The track is in the cache (as the queue maker found it). */
    private boolean cached;

    public IdealQueueTrack(PlaylistBaseTrack playlistBaseTrack, AnyPlaylist playlist, long startTimeMs, boolean cached) {
        this.playlistBaseTrack = playlistBaseTrack;
        this.playlist = playlist;
        this.startTimeMs = startTimeMs;
        this.cached = cached;
    }

    public PlaylistBaseTrack getPlaylistBaseTrack() { return playlistBaseTrack; }

    /**
     * The entries whose track is not cached or is cached in another variant than it must be, in
     * order. Entries without track are dropped; null gives an empty list.
     */
    public static List<IdealQueueTrack> getNoCachedOrChangedQualityTracksByList(List<IdealQueueTrack> tracks) {
        List<IdealQueueTrack> result = new ArrayList<>();
        if (tracks != null) {
            for (IdealQueueTrack item : tracks) {
                // The stored cached flag, not a fresh cache lookup, is what
                // PlaylistBaseTrack.isNeedToReDownload receives here.
                if (item != null && item.playlistBaseTrack != null
                        && PlaylistBaseTrack.isNeedToReDownload(item.playlistBaseTrack, item.cached)) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}
