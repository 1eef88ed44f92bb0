/*
 * Pairs a playlist with a planned start and end time; the fields are public and unchecked, and
 * toString prints the playlist by its id.
 */
package com.fm.core;

import java.io.Serializable;
import java.util.Date;

/**
 * A playlist planned to play from start to end (end excluded).
 */
public class SchedulePlaylistRange implements Serializable {

    private static final long serialVersionUID = 1L;

    public AnyPlaylist playlist;
    public Date start;
    public Date end;

    public SchedulePlaylistRange() {
    }

    @Override
    public String toString() {
        return "SchedulePlaylistRange{" + (playlist == null ? "null" : playlist.getId()) + ", " + start + " - " + end + "}";
    }
}
