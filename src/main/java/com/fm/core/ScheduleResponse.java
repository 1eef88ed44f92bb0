/*
 * Plain holder that Jackson fills from a cached week schedule file; unknown keys are skipped, and
 * a period missing from the JSON keeps its -1 defaults.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A week schedule as cached in the file cache (system/schedule.json and its siblings): seven days
 * and, for service schedules, the period it is valid in (epoch values, -1 when unknown).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleResponse {

    /**
     * Starts empty rather than null, so readers can iterate even when the JSON has no list.
     */
    public List<Schedule> list = new ArrayList<>();
    public long date_start = -1;
    public long date_end = -1;

    public ScheduleResponse() {
    }
}
