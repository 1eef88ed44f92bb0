/*
 * ArrayList of tracks with lookups by ident. findTrack and addTracksWODoubles compare idents
 * without regard to case and skip null entries. isTrackListEquals compares idents exactly and
 * counts each one, null included.
 */
package com.fm.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Ordered list of tracks of a playlist. JSON: a plain array of PlaylistBaseTrack.
 */
public class TrackList extends ArrayList<PlaylistBaseTrack> {

    private static final long serialVersionUID = 1L;

    public TrackList() {
        super();
    }

    public TrackList(Collection<? extends PlaylistBaseTrack> tracks) {
        super(tracks);
    }

    /** Index of the first track whose ident equals trackIdent (ignoring case), or -1. */
    public int findTrack(String trackIdent) {
        if (trackIdent == null) {
            return -1;
        }
        for (int i = 0; i < size(); i++) {
            PlaylistBaseTrack track = get(i);
            // Linear scan, so each lookup costs the list size.
            if (track != null && trackIdent.equalsIgnoreCase(track.getTrackIdent())) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isContainsTrackIdent(TrackList tracks, String trackIdent) {
        return tracks != null && tracks.findTrack(trackIdent) != -1;
    }

    /**
     * Appends to target every track of source whose ident target does not hold yet (also drops doubles
     * inside source). Returns target.
     */
    public static TrackList addTracksWODoubles(TrackList source, TrackList target) {
        if (source != null && target != null) {
            for (PlaylistBaseTrack track : source) {
                // Checks against target as it grows, so a later source track whose ident was just
                // appended is skipped too. Target itself is changed and returned, and a null list
                // on either side leaves everything as it is.
                if (track != null && target.findTrack(track.getTrackIdent()) == -1) {
                    target.add(track);
                }
            }
        }
        return target;
    }

    /**
     * True when both lists hold the same track idents the same number of times, in any order. A null
     * list counts as empty.
     */
    public static boolean isTrackListEquals(TrackList list1, TrackList list2) {
        int size1 = list1 == null ? 0 : list1.size();
        int size2 = list2 == null ? 0 : list2.size();
        if (size1 != size2) {
            return false;
        }
        if (size1 == 0) {
            return true;
        }
        // Counts how often each ident occurs in list1, then takes one off per ident in list2,
        // failing when an ident runs out. Example: list1 [a, b, b] and list2 [a, a, b] give counts
        // a=1, b=2; the first a takes a to 0, and the second a finds 0, so the result is false.
        Map<String, Integer> counts = new HashMap<>();
        for (PlaylistBaseTrack track : list1) {
            String key = track == null ? null : track.getTrackIdent();
            Integer c = counts.get(key);
            counts.put(key, c == null ? 1 : c + 1);
        }
        for (PlaylistBaseTrack track : list2) {
            String key = track == null ? null : track.getTrackIdent();
            Integer c = counts.get(key);
            if (c == null || c == 0) {
                return false;
            }
            counts.put(key, c - 1);
        }
        // Equal sizes and no shortfall mean every count ended at zero, so no final check is
        // needed.
        return true;
    }

}
