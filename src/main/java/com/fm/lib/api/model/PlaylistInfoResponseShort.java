/*
 * Response model for one playlist in its schedule-edit form under data.item; saveTimeStamp stays 0
 * until it is set.
 */
package com.fm.lib.api.model;

import com.fm.core.AnyPlaylistForScheduleEdit;
import com.fm.core.BaseResponse;

public class PlaylistInfoResponseShort extends BaseResponse {

    public PlaylistInfoDataShort data = new PlaylistInfoDataShort();
    public long saveTimeStamp = 0;

    public class PlaylistInfoDataShort {
        public AnyPlaylistForScheduleEdit item;
    }
}
