/*
 * Response model for a schedule update: the schedule command, a list of playlists, a schedule type
 * string and a service date range, all preset to empty values.
 */
package com.fm.lib.api.model;

import com.fm.core.AnyPlaylistByServer;
import com.fm.core.BaseResponse;
import com.fm.core.ScheduleCommand;

import java.util.ArrayList;

public class UpdateScheduleCommandResponse extends BaseResponse {

    public Data data = new Data();

    public static class Data {
        public ScheduleCommand schedule = new ScheduleCommand();
        public ArrayList<AnyPlaylistByServer> playlists = new ArrayList<>();
        public String schedule_type = "";
        public ScheduleService schedule_service = new ScheduleService();
    }

    /**
     * The start and end dates are kept as raw strings, empty by default, and are not parsed here.
     */
    public static class ScheduleService {
        public String date_start = "";
        public String date_end = "";
    }

}
