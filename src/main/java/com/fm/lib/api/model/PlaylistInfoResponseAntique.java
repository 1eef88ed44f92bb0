/*
 * Response model with the playlist item at the top level and a saveTimeStamp defaulting to 0.
 */
package com.fm.lib.api.model;

import com.fm.core.AnyPlaylist;
import com.fm.core.BaseResponse;

public class PlaylistInfoResponseAntique extends BaseResponse {

    public AnyPlaylist item;
    public long saveTimeStamp = 0;

}
