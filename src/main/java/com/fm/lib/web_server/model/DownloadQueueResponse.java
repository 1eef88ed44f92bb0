/*
 * JSON model for the download queue. The data section holds the totals, a change timestamp and a
 * list of per-track entries. The constructor marks success and creates an empty data section for
 * callers to fill.
 */
package com.fm.lib.web_server.model;

import java.util.ArrayList;

/* Download queue response json-model */
public class DownloadQueueResponse extends BaseResponse {

    /* ======================================== DATA ================================== */

    public DataSection data;

    /* ======================================== CONSTRUCTOR ================================== */

    public DownloadQueueResponse() {
        success = SUCCESS_OK;
        // Created here, so total_count and total_size start at 0 and the queue list starts empty.
        data = new DataSection();
    }

    /* ======================================== INNER CLASS ================================== */

    public static class DataSection {
        // data
        public int total_count = 0;
        public long total_size = 0;
        /**
         * The value is passed through as set by the caller, with 0 when never set.
         */
        public long change_timestamp = 0;
        public ArrayList<TrackSection> queue = new ArrayList<>();
    }

    /**
     * One entry per queued download; track_type and track_status are plain ints whose meanings are
     * set by the filling code.
     */
    public static class TrackSection {
        public String track_id = "";
        public String track_name = "";
        public String artist_name = "";
        public int track_duration = 0;
        public int track_type = 0;
        public long track_size = 0;
        public int track_status = 0;
    }

}
