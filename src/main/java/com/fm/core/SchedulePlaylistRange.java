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
    /** The schedule block the range comes from (may be null). */
    public ScheduleBlock scheduleBlock;

    public SchedulePlaylistRange() {
    }

    public SchedulePlaylistRange(AnyPlaylist playlist, Date start, Date end) {
        this.playlist = playlist;
        this.start = start;
        this.end = end;
    }

    public SchedulePlaylistRange(AnyPlaylist playlist, Date start, Date end, ScheduleBlock scheduleBlock) {
        this(playlist, start, end);
        this.scheduleBlock = scheduleBlock;
    }

    /** True when the range is playing at the given time. */
    public boolean contains(Date time) {
        return time != null && start != null && end != null && !time.before(start) && time.before(end);
    }

    @Override
    public String toString() {
        return "SchedulePlaylistRange{" + (playlist == null ? "null" : playlist.getId()) + ", " + start + " - " + end + "}";
    }
}
