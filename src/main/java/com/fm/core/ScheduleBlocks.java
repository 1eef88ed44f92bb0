/*
 * Groups one day's default block and main blocks. main starts as an empty list, while the default
 * stays null until set, and getScheduleBlockOnAir passes that null on to its callers.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The blocks of one day: the default block plays whenever no main block is on air.
 * JSON (DB, schedule files): defaultScheduleBlock, main.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleBlocks implements Serializable {

    private static final long serialVersionUID = 1L;

    public ScheduleBlock defaultScheduleBlock;
    public List<ScheduleBlock> main = new ArrayList<>();

    public ScheduleBlocks() {
    }
}
