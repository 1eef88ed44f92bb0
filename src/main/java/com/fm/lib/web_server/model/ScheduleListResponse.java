/*
 * Builds the schedule response for the coming days. The constructor that takes day_size asks the
 * main schedule director for playlists in that range and files each one as a block under its
 * weekday. It then sorts the blocks within each day by start and the days by weekday number.
 * findDay and addBlock share lastFindDay, the most recently used day, so consecutive blocks on the
 * same day skip the list scan. Blocks from different weeks with the same weekday land in the same
 * day section.
 */
package com.fm.lib.web_server.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fm.core.SchedulePlaylistRange;
import com.fm.lib.core.MainScheduleDirector;
import com.fm.lib.service.tasks.AllSchedulesUpdaterTask;
import com.fm.libcore4all.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ScheduleListResponse extends BaseResponse {
    public ScheduleListResponse() {
        super();
        success = 1;
    }

    public DataSection data = new DataSection();

    public static class DataSection {
        public List<DaySection> days = new ArrayList<>();        
    }

    public static class DaySection {
        public int day = 0;
        public List<DayBlockSection> schedule = new ArrayList<>();
    }

    public static class DayBlockSection {
        public String start_time = "";
        public String end_time = "";
        public String name = "";
        /**
         * Start time in milliseconds, kept only to order blocks within a day.
         */
        private long start_timestamp = 0; //для сортировки
    }

    //----------------------------------------------------------------------------------------------
    @JsonIgnore
    private DaySection lastFindDay = null;

    /**
     * Returns the cached day when it matches; otherwise it scans the list and caches the hit.
     * Returns null when the day has no section yet.
     */
    public DaySection findDay(int day) {
        if (lastFindDay != null && lastFindDay.day == day)
            return lastFindDay;
        for (int i = 0; i < data.days.size(); i++)
            if (data.days.get(i).day == day) {
                lastFindDay = data.days.get(i);
                return data.days.get(i);
            }
        return null;
    }

    /**
     * Adds a block under the given weekday, creating the day section on first use. New days are
     * appended in arrival order and blocks are added unsorted, so the constructor sorts both
     * afterwards.
     */
    public void addBlock(int day, Date timeStart, Date timeEnd, String name) {
        DaySection local_day = findDay(day);
        if (local_day == null) {
            local_day = new DaySection();
            local_day.day = day;
            data.days.add(local_day);
            lastFindDay = local_day;
        }

        DayBlockSection item = new DayBlockSection();
        item.start_timestamp = timeStart.getTime();
        item.start_time = DateFormatter.formatTime(timeStart);
        item.end_time = DateFormatter.formatTime(timeEnd);
        item.name = name;
        local_day.schedule.add(item);
    }

    /**
     * day_size is the number of days covered, counted from startTime.
     */
    public ScheduleListResponse(int day_size) {
        this();

        MainScheduleDirector dir = AllSchedulesUpdaterTask.getInstance().getMainScheduleDirector();

        // Without a schedule director, the response keeps an empty day list.
        if (dir != null) {
            Calendar startTime = DateFormatter.calendarTrimTime(System.currentTimeMillis());
            Calendar endTime = Calendar.getInstance();
            endTime.setTimeInMillis(startTime.getTimeInMillis());
            // The end is startTime plus day_size days minus 100 ms. With day_size 7, the range
            // stops 100 ms short of startTime plus seven days.
            endTime.add(Calendar.DAY_OF_MONTH, day_size);
            endTime.add(Calendar.MILLISECOND, -100);

            List<SchedulePlaylistRange> plays = dir.getPlaylistsSortedByTime(startTime, endTime);
            for (SchedulePlaylistRange pl : plays) {
                Calendar c = Calendar.getInstance();
                c.setTime(pl.start);
                // Example: a Wednesday start gives 4, which becomes 3; a Sunday start gives 1,
                // which becomes 7.
                int day = c.get(Calendar.DAY_OF_WEEK);
                if (day > Calendar.SUNDAY) //из Java-формата, где 1 - воскресенье, в наш формат, где 1 - понедельник
                    day--;
                else
                    day = Calendar.SATURDAY;
                // The end is shown 100 ms early, so a block ending at 12:00:00.000 is formatted
                // from 11:59:59.900.
                addBlock(day, pl.start, new Date(pl.end.getTime() - 100), pl.playlist.getName());
            }

            //внутри каждого дня сортируем по времени
            for (DaySection item : data.days)
                Collections.sort(item.schedule, new Comparator<DayBlockSection>() {
                    @Override
                    public int compare(DayBlockSection o1, DayBlockSection o2) {
                        // Orders blocks by ascending start timestamp.
                        return (int)(o1.start_timestamp - o2.start_timestamp);
                    }
                });

            //по дням сортируем
            Collections.sort(data.days, new Comparator<DaySection>() {
                @Override
                public int compare(DaySection o1, DaySection o2) {
                    // Orders days ascending, from 1 for Monday through 7 for Sunday.
                    return o1.day - o2.day;
                }
            });
        }
    }
}
