/*
 * Holds the current main and background service schedules. Each setter builds a new
 * ServiceSchedule from the given list and dates instead of changing the existing one, so a
 * ServiceSchedule obtained earlier keeps its old values.
 */
package com.fm.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The service week schedules (main and background): each is valid from dateStartSec to dateEndSec
 * (Unix seconds) and then overrides the regular schedule.
 */
public class WeekScheduleService {

    private ServiceSchedule weekServiceSchedule = new ServiceSchedule();
    private ServiceSchedule weekServiceBackgroundSchedule = new ServiceSchedule();

    public WeekScheduleService() {
    }

    public static class ServiceSchedule {
        private List<Schedule> schedulesForWeek = new ArrayList<>();
        /**
         * Until a schedule is built through the constructor below, both dates stay -1 and the list
         * stays empty.
         */
        private long dateStartSec = -1;
        private long dateEndSec = -1;

        public ServiceSchedule() {
        }

        /**
         * Stores the list as passed, with no copy and no null check, and does not check that
         * dateStartSec comes before dateEndSec.
         */
        public ServiceSchedule(List<Schedule> schedulesForWeek, long dateStartSec, long dateEndSec) {
            this.schedulesForWeek = schedulesForWeek;
            this.dateStartSec = dateStartSec;
            this.dateEndSec = dateEndSec;
        }

        public List<Schedule> getSchedulesForWeek() { return schedulesForWeek; }

        public long getDateStartSec() { return dateStartSec; }

        public long getDateEndSec() { return dateEndSec; }
    }

    public ServiceSchedule getWeekServiceSchedule() { return weekServiceSchedule; }

    public void setWeekServiceScheduleByParams(List<Schedule> schedules, long dateStartSec, long dateEndSec) {
        // Replaces the whole main schedule; the background schedule is left untouched, and the
        // reverse holds for the next setter.
        weekServiceSchedule = new ServiceSchedule(schedules, dateStartSec, dateEndSec);
    }

    public void setWeekServiceBackgroundScheduleByParams(List<Schedule> schedules, long dateStartSec, long dateEndSec) {
        weekServiceBackgroundSchedule = new ServiceSchedule(schedules, dateStartSec, dateEndSec);
    }
}
