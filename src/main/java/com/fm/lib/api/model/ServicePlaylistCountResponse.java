/*
 * Response model for the current and maximum playlist counts, kept under data.item.
 */
package com.fm.lib.api.model;

import com.fm.core.BaseResponse;

public class ServicePlaylistCountResponse extends BaseResponse {
    public DataObject data;
    public ParamsObject params;

    /**
     * Sets success to 1 and allocates data and params, so a default instance reads as successful
     * with both counts at 0.
     */
    public ServicePlaylistCountResponse() {
        super();
        this.success = 1;
        this.data = new DataObject();
        this.params = new ParamsObject();
    }

    public static class DataObject {
        public ItemObject item = new ItemObject();
    }

    public static class ItemObject {
        public int current_total_playlists;
        public int total_max_playlists;
    }

    public static class ParamsObject {
    }
}
