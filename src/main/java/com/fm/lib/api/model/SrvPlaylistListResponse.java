/*
 * Response model holding a list of server playlists under data.list, plus a saveTimeStamp that
 * defaults to 0.
 */
package com.fm.lib.api.model;

import com.fm.core.BaseResponse;
import com.fm.lib.api.model.playlist.SrvPlaylist;

import java.util.ArrayList;

public class SrvPlaylistListResponse extends BaseResponse {

    public SrvPlayListData data = new SrvPlayListData();
    public long saveTimeStamp = 0;

    public class SrvPlayListData {
        public ArrayList<SrvPlaylist> list;
    }

}
