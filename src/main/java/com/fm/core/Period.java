/*
 * Holds one scheduled time span with its playlist list and shuffle flag, as a serialisable bean
 * for the schedule editor. The constructors store the given values directly, and the shorter one
 * sets shuffle to false. toString prints the bounds and a playlist count rather than the playlists
 * themselves.
 */
package com.fm.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A time range of a day in the schedule editor (seconds after midnight, the end excluded; an end
 * before the start runs past midnight) with the playlists it plays and the shuffle flag.
 */
public class Period implements Serializable {

    private static final long serialVersionUID = 1L;

    private long from;
    private long to;
    private boolean shuffle;
    /**
     * Starts as an empty list for the no-arg constructor; the other constructors replace it with
     * whatever they are given.
     */
    private List<PlaylistInScheduleEdit> playlists = new ArrayList<>();

    public Period() {
    }

    public Period(long from, long to, List<PlaylistInScheduleEdit> playlists) {
        this(from, to, false, playlists);
    }

    public Period(long from, long to, boolean shuffle, List<PlaylistInScheduleEdit> playlists) {
        this.from = from;
        this.to = to;
        this.shuffle = shuffle;
        // Keeps the caller's list itself, without copying, so later edits to that list change this
        // period; null is stored as given.
        this.playlists = playlists;
    }

    public long getFrom() { return from; }
    public void setFrom(long from) { this.from = from; }

    public long getTo() { return to; }
    public void setTo(long to) { this.to = to; }

    public boolean isShuffle() { return shuffle; }
    public void setShuffle(boolean shuffle) { this.shuffle = shuffle; }

    public List<PlaylistInScheduleEdit> getPlaylists() { return playlists; }
    public void setPlaylists(List<PlaylistInScheduleEdit> playlists) { this.playlists = playlists; }

    @Override
    public String toString() {
        // For example, from 3600, to 7200 and two playlists print Period{3600;7200, shuffle=false,
        // playlists=2}.
        return "Period{" + from + ";" + to + ", shuffle=" + shuffle + ", playlists=" + (playlists == null ? 0 : playlists.size()) + "}";
    }
}
