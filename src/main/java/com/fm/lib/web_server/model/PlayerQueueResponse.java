/*
 * Response for the player queue: the count and total duration of user tracks, a change timestamp
 * and the queued tracks, all starting at zero or empty.
 */
package com.fm.lib.web_server.model;

import java.util.ArrayList;

public class PlayerQueueResponse extends BaseResponse {
    public PlayerQueueResponse() {
        super();
        success = 1;
        data = new DataSection();
    }

    public DataSection data;

    public static class DataSection {
        public int user_track_count = 0;
        public long user_track_duration = 0;
        public long change_timestamp = 0;
        public ArrayList<TrackResponseObject> queue = new ArrayList<>();
    }
}
