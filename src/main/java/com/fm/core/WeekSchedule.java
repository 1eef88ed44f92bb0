/*
 * Mutable holder of two schedule lists that start empty. The getters return the stored lists
 * themselves, and the setters replace them without copying or null checks, so a null set here
 * comes back as null.
 */
package com.fm.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The regular week schedules held in memory: main (music) and background (video).
 */
public class WeekSchedule {

    private List<Schedule> weekSchedule = new ArrayList<>();
    private List<Schedule> weekBackgroundSchedule = new ArrayList<>();

    public WeekSchedule() {
    }

    public List<Schedule> getWeekSchedule() { return weekSchedule; }
    public void setWeekSchedule(List<Schedule> weekSchedule) { this.weekSchedule = weekSchedule; }

    public List<Schedule> getWeekBackgroundSchedule() { return weekBackgroundSchedule; }
    public void setWeekBackgroundSchedule(List<Schedule> weekBackgroundSchedule) { this.weekBackgroundSchedule = weekBackgroundSchedule; }
}
