/*
 * Response model for one playlist's info under data.item, plus a saveTimeStamp that stays 0 until
 * set.
 */
package com.fm.lib.api.model;

import com.fm.core.AnyPlaylistByServer;
import com.fm.core.BaseResponse;

public class PlaylistInfoResponse extends BaseResponse {

    public PlaylistInfoData data = new PlaylistInfoData();
    public long saveTimeStamp = 0;

    public class PlaylistInfoData {
        public AnyPlaylistByServer item;
    }
}
