/*
 * Map of tracks keyed by ident, with every method holding the instance lock so several threads can
 * add, read and replace. setTracks clears and refills through add, so duplicate idents in the
 * input collapse to the last one at the first one's position.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Tracks kept by ident (announce tracks, order tracks). A track added again with the same ident
 * replaces the earlier one and keeps its position. JSON (DB): tracks.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TrackCache implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Insertion-ordered, which fixes the order getTracks returns.
     */
    private final LinkedHashMap<String, PlaylistBaseTrack> tracksByIdent = new LinkedHashMap<>();

    public TrackCache() {
    }

    public synchronized void add(PlaylistBaseTrack track) {
        if (track != null) {
            // Keys by getTrackIdent as it is, case-sensitive; null tracks are skipped.
            tracksByIdent.put(track.getTrackIdent(), track);
        }
    }

    public synchronized void clear() {
        tracksByIdent.clear();
    }

    /** The track with this ident, or null. */
    public synchronized PlaylistBaseTrack getTrack(String trackIdent) {
        if (trackIdent == null) {
            return null;
        }
        return tracksByIdent.get(trackIdent);
    }

    /** A new list (the tracks themselves are shared), in insertion order. */
    public synchronized List<PlaylistBaseTrack> getTracks() {
        return new ArrayList<>(tracksByIdent.values());
    }

    public synchronized void setTracks(List<PlaylistBaseTrack> tracks) {
        // Example: for [a1, b, a2], where a1 and a2 share ident a, the result is ident a holding
        // a2, then b.
        tracksByIdent.clear();
        if (tracks != null) {
            for (PlaylistBaseTrack track : tracks) {
                add(track);
            }
        }
    }

}
