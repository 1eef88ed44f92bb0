/*
 * Reads the backend's week schedule, a map from day-number strings to block lists, and turns it
 * into Schedule objects through convertToSchedule. Each backend Block becomes a ScheduleBlock
 * whose type, id and playlistIds come from its id list. makeBlockId joins several ids into one
 * complex id. Only the keys "0" to "6" are read; any other key is ignored by the conversion.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A week schedule as the backend sends it: day number "0".."6" to the blocks of that day.
 * <p>
 * JSON (backend): {"0":[{"range":"28800;43200","shuffle":1,"id":[12,15]}, ...], "1":[...], ...,
 * "6":[...]}
 * <br>
 * range is "fromSeconds;toSeconds" of the day, shuffle 1 or 0, id the playlist ids of the block
 * (more than one id makes a complex block).
 */
public class ScheduleCommand extends HashMap<String, ArrayList<ScheduleCommand.Block>> {

    public static final int DAYS_IN_WEEK = 7;
    public static final String BLOCK_TYPE_PLAYLIST = "playlist";
    public static final String FULL_DAY_RANGE = "0;86400";
    public static final String COMPLEX_ID_DELIMITER = "_";

    public ScheduleCommand() {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Block {
        public String range = "";
        public long shuffle = 0;
        public ArrayList<Integer> id = new ArrayList<>();

        public Block() {
        }

        /** The playlist id for a one-playlist block, the ids joined by "_" for a complex one. */
        public String makeBlockId() {
            // Example: [12,15] gives "12_15", [12] gives "12", and an empty or null list gives "";
            // a null element is appended by StringBuilder as "null".
            StringBuilder sb = new StringBuilder();
            if (id != null) {
                for (Integer playlistId : id) {
                    if (sb.length() > 0) {
                        sb.append(COMPLEX_ID_DELIMITER);
                    }
                    sb.append(playlistId);
                }
            }
            return sb.toString();
        }
    }

    /**
     * One Schedule per day 0..6, in day order. Each day gets a silence default block over the whole
     * day, and its blocks with at least one playlist id become the main blocks. A day missing from
     * the map has no main blocks.
     */
    public ArrayList<Schedule> convertToSchedule() {
        ArrayList<Schedule> result = new ArrayList<>();
        for (int day = 0; day < DAYS_IN_WEEK; day++) {
            Schedule schedule = new Schedule();
            schedule.scheduleBlocks = new ScheduleBlocks();

            ScheduleBlock defaultBlock = new ScheduleBlock();
            defaultBlock.type = ScheduleBlock.TYPE_SILENCE;
            defaultBlock.range = FULL_DAY_RANGE;
            schedule.scheduleBlocks.defaultScheduleBlock = defaultBlock;

            List<ScheduleBlock> mainBlocks = new ArrayList<>();
            // Looked up by the day's decimal string, so keys such as "00" or "7" never match.
            List<Block> blocks = get(String.valueOf(day));
            if (blocks != null) {
                for (Block block : blocks) {
                    // Blocks without any playlist id are dropped, since they would play nothing.
                    if (block == null || block.id == null || block.id.isEmpty()) {
                        continue;
                    }
                    ScheduleBlock scheduleBlock = new ScheduleBlock();
                    // More than one id makes the block complex, which ScheduleBlock.isComplex also
                    // infers from playlistIds.
                    scheduleBlock.type = block.id.size() > 1 ? ScheduleBlock.TYPE_COMPLEX : BLOCK_TYPE_PLAYLIST;
                    scheduleBlock.id = block.makeBlockId();
                    // Copied as is; an empty or malformed range later reads as the whole day in
                    // getRange. Example: "28800;43200" is 08:00-12:00.
                    scheduleBlock.range = block.range;
                    // The cast keeps the low 32 bits of the long, so 0 and 1 pass unchanged.
                    scheduleBlock.shuffle = (int) block.shuffle;
                    // A copy, so later changes to the backend block's list do not reach the
                    // schedule.
                    scheduleBlock.playlistIds = new ArrayList<>(block.id);
                    mainBlocks.add(scheduleBlock);
                }
            }
            schedule.scheduleBlocks.main = new ArrayList<>(mainBlocks);
            result.add(schedule);
        }
        return result;
    }
}
