/*
 * Keeps a playlist's tracks together with the ordered ident list used for playlist links.
 * setTrackList and the constructor rebuild the links from the tracks, while setPlaylistTracks
 * replaces the links alone.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of a playlist together with the playlist-to-track links (track idents in playlist order,
 * as the playlist_tracks rows hold them). JSON (DB): trackList, playlistTracks.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TrackListFtPlaylistTracks implements Serializable {

    private static final long serialVersionUID = 1L;

    private TrackList trackList = new TrackList();
    private List<String> playlistTracks = new ArrayList<>();

    public TrackListFtPlaylistTracks() {
    }

    public TrackListFtPlaylistTracks(TrackList trackList) {
        // Goes through the setter so the links are built from the start.
        setTrackList(trackList);
    }

    public TrackList getTrackList() {
        return trackList;
    }

    /** Sets the tracks; the links follow the order of the given tracks. */
    public void setTrackList(TrackList trackList) {
        this.trackList = trackList == null ? new TrackList() : trackList;
        List<String> idents = new ArrayList<>();
        for (PlaylistBaseTrack track : this.trackList) {
            // Null tracks are skipped, so the links can be shorter than the track list.
            if (track != null) {
                idents.add(track.getTrackIdent());
            }
        }
        this.playlistTracks = idents;
    }

    public List<String> getPlaylistTracks() {
        return playlistTracks;
    }

    public void setPlaylistTracks(List<String> playlistTracks) {
        // Leaves trackList untouched, so the two can disagree until setTrackList is called again;
        // null becomes an empty list.
        this.playlistTracks = playlistTracks == null ? new ArrayList<String>() : playlistTracks;
    }

}
