/*
 * Response model carrying a list of playlists, which stays null until deserialization sets it.
 */
package com.fm.lib.api.model;

import com.fm.core.AnyPlaylist;
import com.fm.core.BaseResponse;

import java.util.ArrayList;

public class PlaylistListResponse extends BaseResponse {

    public ArrayList<AnyPlaylist> items;

}
