/*
 * Collects per-day time windows, each pairing a day-of-week index and a service schedule day index
 * with a start and an end in seconds; callers append ranges with addDayRange and read them back as
 * one list in the order they were added.
 */
package com.fm.lib.cache;

import java.util.ArrayList;
import java.util.List;

public class DateTimeRangeInfo {
    private List<DayTimeRange> dayRanges = new ArrayList<>();

    public void addDayRange(int dayOfWeekIndex, int serviceScheduleDayIndex, int startSeconds, int endSeconds) {
        dayRanges.add(new DayTimeRange(dayOfWeekIndex, serviceScheduleDayIndex, startSeconds, endSeconds));
    }

    public List<DayTimeRange> getDayRanges() {
        // Returns the backing list itself, so whatever a caller adds to or removes from it changes
        // this object's ranges.
        return dayRanges;
    }

    public static class DayTimeRange {
        private int dayOfWeekIndex;
        private int serviceScheduleDayIndex;
        private int startSeconds;
        private int endSeconds;

        public DayTimeRange(int dayOfWeekIndex, int serviceScheduleDayIndex, int startSeconds, int endSeconds) {
            this.dayOfWeekIndex = dayOfWeekIndex;
            this.serviceScheduleDayIndex = serviceScheduleDayIndex;
            this.startSeconds = startSeconds;
            this.endSeconds = endSeconds;
        }

        public int getDayOfWeekIndex() {
            return dayOfWeekIndex;
        }

        public int getServiceScheduleDayIndex() {
            return serviceScheduleDayIndex;
        }

        public int getStartSeconds() {
            return startSeconds;
        }

        public int getEndSeconds() {
            return endSeconds;
        }
    }
}
