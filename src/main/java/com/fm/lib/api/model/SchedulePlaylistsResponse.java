/*
 * Response model listing playlists in schedule-edit form under data.list, which stays null until
 * deserialized.
 */
package com.fm.lib.api.model;

import com.fm.core.AnyPlaylistForScheduleEdit;
import com.fm.core.BaseResponse;

import java.util.ArrayList;

public class SchedulePlaylistsResponse extends BaseResponse {

    public SrvPlayListData data = new SrvPlayListData();

    public class SrvPlayListData {
        public ArrayList<AnyPlaylistForScheduleEdit> list;
    }

}
