/*
 * Models one schedule block and the lookups over a week. getRange parses the range string on every
 * call and backs isOnAirAtOwnDay and isOnAirAtNextDay, which split an over-midnight block between
 * its own day and the next. getScheduleBlockOnAir combines these with the week list to find what
 * plays at a moment, and getScheduleBlockForTargetTimeByPlaylist builds on it to find the block
 * that governs one playlist. clone copies playlistIds so copies can be changed apart.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One block of a day schedule: what plays (a playlist, a complex playlist made of several playlists,
 * or silence) and when.
 * {@link #range} is "start;end" in seconds after midnight, the end excluded. A start greater than the
 * end means the block runs past midnight into the next day (for example "72000;7200" is 20:00-02:00).
 * A null or empty range means the whole day (used by default blocks).
 * JSON (DB, schedule files): id, type, range, shuffle (0/1), playlistIds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleBlock implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * 86400, which is also the exclusive end of the whole-day range.
     */
    public static final int DAY_SECONDS = 24 * 60 * 60;
    public static final String TYPE_SILENCE = "silence";
    public static final String TYPE_COMPLEX = "complex";
    private static final String DELIMITER = ";";

    /** Id of the playlist the block plays (for a complex block: id of the complex playlist). */
    public String id = "";
    /** "silence", "complex" or the kind of playlist block. */
    public String type = "";
    @JsonProperty("range")
    public String range = null;
    /** 1 - play the playlist shuffled. */
    public int shuffle = 0;
    /** Ids of the playlists of a complex block. */
    public List<Integer> playlistIds = new ArrayList<>();

    public ScheduleBlock() {
    }

    public ScheduleBlock(String id, String type, String range, int shuffle) {
        this.id = id;
        this.type = type;
        this.range = range;
        this.shuffle = shuffle;
    }

    /** Start/end of a block in seconds after midnight; end excluded. */
    public static class Range implements Serializable {
        private static final long serialVersionUID = 1L;
        public final int start;
        public final int end;

        public Range(int start, int end) {
            this.start = start;
            this.end = end;
        }

        /** The range goes past midnight (start after end). */
        public boolean isOverMidnight() {
            return start > end;
        }

        @Override
        public String toString() {
            return start + DELIMITER + end;
        }
    }

    /** The parsed range; a missing or unreadable range gives the whole day 0-86400. */
    @JsonIgnore
    public Range getRange() {
        if (range != null) {
            // Example: "72000;7200" parses to start 72000 and end 7200, over midnight; "100",
            // "100;", "a;b" and "1;2;3" all give 0-86400. Parsed values are not checked against
            // the 0..86400 bounds.
            String[] parts = range.split(DELIMITER);
            if (parts.length == 2) {
                try {
                    int start = Integer.parseInt(parts[0].trim());
                    int end = Integer.parseInt(parts[1].trim());
                    return new Range(start, end);
                } catch (NumberFormatException e) {
                    // falls through to the whole day
                }
            }
        }
        return new Range(0, DAY_SECONDS);
    }

    /**
     * Writes the same "start;end" form that getRange reads, without any checks, so getFlatView can
     * set a copy's on-air part.
     */
    public void putRange(int start, int end) {
        this.range = start + DELIMITER + end;
    }

    /** True when the block is on air at secondsOfDay of its own day (the part after midnight excluded). */
    public boolean isOnAirAtOwnDay(int secondsOfDay) {
        Range r = getRange();
        if (r.isOverMidnight()) {
            // Only the part from start to midnight counts on the block's own day. Example:
            // 72000;7200 is on air at 80000 but not at 3600 here.
            return secondsOfDay >= r.start && secondsOfDay < DAY_SECONDS;
        }
        return secondsOfDay >= r.start && secondsOfDay < r.end;
    }

    /** True when the block runs past midnight and is still on air at secondsOfDay of the next day. */
    public boolean isOnAirAtNextDay(int secondsOfDay) {
        Range r = getRange();
        // Example: 72000;7200 gives true at 3600 and false at 7200, because the end is excluded; a
        // block that does not pass midnight always gives false.
        return r.isOverMidnight() && secondsOfDay >= 0 && secondsOfDay < r.end;
    }

    @JsonIgnore
    public boolean isSilence() {
        return TYPE_SILENCE.equalsIgnoreCase(type);
    }

    /** A block built of several playlists. */
    @JsonIgnore
    public boolean isComplex() {
        // A block also counts as complex when it has more than one playlist id, whatever its type.
        return TYPE_COMPLEX.equalsIgnoreCase(type) || (playlistIds != null && playlistIds.size() > 1);
    }

    /** True when the block plays this playlist (silence blocks play none). */
    public boolean isPlayingPlaylist(AnyPlaylist playlist) {
        // Compares the block id with the playlist's id; for a complex block this is the complex
        // id, not a member id.
        return playlist != null && !isSilence() && id != null && !id.isEmpty() && id.equals(playlist.getId());
    }

    @Override
    public ScheduleBlock clone() {
        try {
            ScheduleBlock copy = (ScheduleBlock) super.clone();
            // super.clone copies fields shallowly, so the list is copied to keep a copy's id
            // changes out of the source; the strings can be shared because they are immutable.
            copy.playlistIds = playlistIds == null ? null : new ArrayList<>(playlistIds);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot be reached, because the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The block on air at the given time in a week (index 0 = Monday). A main block of that day
     * wins (the latest started one when they overlap); otherwise a main block of the day before that
     * runs past midnight; otherwise the day's default block. Null when the week lacks that day.
     */
    public static ScheduleBlock getScheduleBlockOnAir(List<Schedule> week, DateTime time) {
        if (week == null || week.size() < 7 || time == null) {
            return null;
        }
        // Joda numbers days 1 (Monday) to 7 (Sunday), so day is an index 0..6 into the week list.
        // Example: Sunday 01:00 gives day 6 and seconds 3600.
        int day = time.getDayOfWeek() - 1;
        int seconds = time.getSecondOfDay();
        Schedule today = week.get(day);
        if (today == null || today.scheduleBlocks == null) {
            return null;
        }
        ScheduleBlock found = null;
        if (today.scheduleBlocks.main != null) {
            for (ScheduleBlock block : today.scheduleBlocks.main) {
                if (block != null && block.isOnAirAtOwnDay(seconds)) {
                    // >= makes the later list element win on equal starts, the same rule as
                    // getFlatView.
                    if (found == null || block.getRange().start >= found.getRange().start) {
                        found = block;
                    }
                }
            }
        }
        if (found == null) {
            // (day + 6) % 7 is the previous day, wrapping Monday (0) to Sunday (6). It is
            // consulted only when no block of the own day is on air, so today's blocks take
            // precedence over yesterday's tail; when several tails match, the last one in the list
            // wins.
            Schedule yesterday = week.get((day + 6) % 7);
            if (yesterday != null && yesterday.scheduleBlocks != null && yesterday.scheduleBlocks.main != null) {
                for (ScheduleBlock block : yesterday.scheduleBlocks.main) {
                    if (block != null && block.isOnAirAtNextDay(seconds)) {
                        found = block;
                    }
                }
            }
        }
        if (found == null) {
            // This can still be null when the day has no default block.
            found = today.scheduleBlocks.defaultScheduleBlock;
        }
        return found;
    }

    /**
     * The block that decides how this playlist plays at targetDate: the block on air then, if it plays
     * the playlist; otherwise the first block of that day (main blocks, then the default block) that
     * plays it; otherwise null.
     */
    public static ScheduleBlock getScheduleBlockForTargetTimeByPlaylist(List<Schedule> week, AnyPlaylist playlist, DateTime targetDate) {
        if (playlist == null) {
            return null;
        }
        // When the block on air plays another playlist, the search falls back to the whole day.
        ScheduleBlock onAir = getScheduleBlockOnAir(week, targetDate);
        if (onAir != null && onAir.isPlayingPlaylist(playlist)) {
            return onAir;
        }
        // The guards are repeated because a null from getScheduleBlockOnAir does not say which
        // input was missing.
        if (week == null || week.size() < 7 || targetDate == null) {
            return null;
        }
        Schedule today = week.get(targetDate.getDayOfWeek() - 1);
        if (today == null || today.scheduleBlocks == null) {
            return null;
        }
        if (today.scheduleBlocks.main != null) {
            // Returns the first matching main block in list order, whether or not it is on air at
            // targetDate.
            for (ScheduleBlock block : today.scheduleBlocks.main) {
                if (block != null && block.isPlayingPlaylist(playlist)) {
                    return block;
                }
            }
        }
        ScheduleBlock def = today.scheduleBlocks.defaultScheduleBlock;
        if (def != null && def.isPlayingPlaylist(playlist)) {
            return def;
        }
        return null;
    }

    @Override
    public String toString() {
        return "ScheduleBlock{id=" + id + ", type=" + type + ", range=" + range + ", shuffle=" + shuffle + "}";
    }
}
