/*
 * Pairs a week schedule with a wrong-source flag so one return value can carry both; the list
 * starts empty and the flag false until set.
 */
package com.fm.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A week schedule together with the flag telling that the source schedule was wrong (and was replaced).
 */
public class SchedulesFtWrongFlag {

    private List<Schedule> schedules = new ArrayList<>();
    private boolean wrongSchedules = false;

    public SchedulesFtWrongFlag() {
    }

    public List<Schedule> getSchedules() { return schedules; }
    /**
     * Stores the given list itself, null included.
     */
    public void setSchedules(List<Schedule> schedules) { this.schedules = schedules; }

    public boolean isWrongSchedules() { return wrongSchedules; }
    public void setWrongSchedules(boolean wrongSchedules) { this.wrongSchedules = wrongSchedules; }
}
