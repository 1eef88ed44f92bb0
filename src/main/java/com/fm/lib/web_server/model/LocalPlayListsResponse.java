/*
 * Response for locally stored playlists: totals of playlists and sizes, split into all, cached and
 * unused, plus one PlaylistObject per playlist. The constructor creates data with zero counts and
 * an empty list.
 */
package com.fm.lib.web_server.model;

import java.util.ArrayList;

public class LocalPlayListsResponse extends BaseResponse {
    public LocalPlayListsResponse() {
        super();
        success = 1;
        data = new DataSection();
    }
    public DataSection data;

    public static class DataSection {
        public int total_count;
        public int cached_count;
        public int not_used_count;
        public long total_size;
        public long cached_size;
        public long not_used_size;
        public ArrayList<PlaylistObject> playlist_list = new ArrayList<>();
    }
}
