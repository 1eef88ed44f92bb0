/*
 * Holds one day's schedule and computes views of it. getFlatView turns possibly overlapping main
 * blocks plus the default block into a gapless sequence of copied blocks.
 * getUniquePlaylistIdentsFromScheduleList collects playlist ids over a week, and sortBlocks
 * reorders main in place. Blocks are compared through ScheduleBlock.getRange and isOnAirAtOwnDay,
 * so an unreadable range counts as the whole day.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The schedule of one week day (a week is a list of 7, index 0 = Monday).
 * JSON (schedule files under system/*.json, DB): scheduleBlocks {defaultScheduleBlock, main}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Schedule implements Serializable {

    private static final long serialVersionUID = 1L;

    public ScheduleBlocks scheduleBlocks;

    public Schedule() {
    }

    /** Sorts the main blocks by start of range. */
    public void sortBlocks() {
        if (scheduleBlocks != null && scheduleBlocks.main != null) {
            // Collections.sort is stable, so blocks with equal starts keep their relative order.
            Collections.sort(scheduleBlocks.main, new Comparator<ScheduleBlock>() {
                @Override
                public int compare(ScheduleBlock a, ScheduleBlock b) {
                    return Integer.compare(a.getRange().start, b.getRange().start);
                }
            });
        }
    }

    /**
     * The day as consecutive blocks covering 0-86400 without gaps or overlaps, each a copy with its
     * range set to the part it is on air. Where main blocks overlap the one started later is on air;
     * where none is, the default block (a silence block if the day has none). A main block running
     * past midnight is cut at midnight here (its tail belongs to the next day).
     */
    @JsonIgnore
    public List<ScheduleBlock> getFlatView() {
        List<ScheduleBlock> mains = new ArrayList<>();
        ScheduleBlock def = null;
        if (scheduleBlocks != null) {
            def = scheduleBlocks.defaultScheduleBlock;
            if (scheduleBlocks.main != null) {
                for (ScheduleBlock block : scheduleBlocks.main) {
                    if (block != null) {
                        mains.add(block);
                    }
                }
            }
        }
        if (def == null) {
            def = new ScheduleBlock();
            def.type = ScheduleBlock.TYPE_SILENCE;
        }
        // boundaries of the elementary intervals
        List<Integer> points = new ArrayList<>();
        // The points are 0, 86400 and every start and end of a main block inside the day. Between
        // consecutive points the set of blocks on air does not change, so testing the start of
        // each interval is enough. An over-midnight block contributes 86400 as its end.
        points.add(0);
        points.add(ScheduleBlock.DAY_SECONDS);
        for (ScheduleBlock block : mains) {
            ScheduleBlock.Range r = block.getRange();
            addPoint(points, r.start);
            addPoint(points, r.isOverMidnight() ? ScheduleBlock.DAY_SECONDS : r.end);
        }
        Collections.sort(points);

        List<ScheduleBlock> result = new ArrayList<>();
        ScheduleBlock lastSource = null;
        ScheduleBlock lastCopy = null;
        int lastStart = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            int from = points.get(i);
            int to = points.get(i + 1);
            if (from >= to) {
                continue;
            }
            ScheduleBlock source = def;
            int sourceStart = -1;
            // Among the blocks on air the latest start wins, and >= lets a later list element win
            // on equal starts. Example: with 0;43200 and 3600;7200, at from=3600 the second block
            // is chosen.
            for (ScheduleBlock block : mains) {
                if (block.isOnAirAtOwnDay(from)) {
                    int start = block.getRange().start;
                    if (start >= sourceStart) {
                        source = block;
                        sourceStart = start;
                    }
                }
            }
            // Adjacent intervals with the same source merge by stretching the last copy from
            // lastStart. Example: 3600;10800 overlapped by 7200;9000 gives default 0-3600, first
            // block 3600-7200, second 7200-9000, first again 9000-10800, then default 10800-86400.
            if (source == lastSource && lastCopy != null) {
                lastCopy.putRange(lastStart, to);
            } else {
                // Works on a clone so putRange never rewrites the ranges stored in this schedule.
                lastCopy = source.clone();
                lastCopy.putRange(from, to);
                lastStart = from;
                lastSource = source;
                result.add(lastCopy);
            }
        }
        return result;
    }

    private static void addPoint(List<Integer> points, int p) {
        // Drops 0, 86400, values outside the day and repeats, so the sorted list has strictly
        // increasing points.
        if (p > 0 && p < ScheduleBlock.DAY_SECONDS && !points.contains(p)) {
            points.add(p);
        }
    }

    /**
     * Ids of the playlists the week plays (default and main blocks, silence excluded, complex blocks
     * with their member ids too), each once, in order of first use.
     */
    public static List<String> getUniquePlaylistIdentsFromScheduleList(List<Schedule> schedules) {
        // LinkedHashSet removes repeats while keeping the order of first use across days and
        // blocks.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (schedules != null) {
            for (Schedule schedule : schedules) {
                if (schedule == null || schedule.scheduleBlocks == null) {
                    continue;
                }
                addBlockIdents(result, schedule.scheduleBlocks.defaultScheduleBlock);
                if (schedule.scheduleBlocks.main != null) {
                    for (ScheduleBlock block : schedule.scheduleBlocks.main) {
                        addBlockIdents(result, block);
                    }
                }
            }
        }
        return new ArrayList<>(result);
    }

    private static void addBlockIdents(LinkedHashSet<String> result, ScheduleBlock block) {
        if (block == null || block.isSilence()) {
            return;
        }
        // Empty ids are skipped. Complex members are added as decimal strings, so a plain block id
        // "12" and a member 12 end up as one entry.
        if (block.id != null && !block.id.isEmpty()) {
            result.add(block.id);
        }
        if (block.isComplex() && block.playlistIds != null) {
            for (Integer id : block.playlistIds) {
                if (id != null) {
                    result.add(String.valueOf(id));
                }
            }
        }
    }
}
