/*
 * Response carrying one PlaylistObject, created from a null playlist so it starts with default
 * values.
 */
package com.fm.lib.web_server.model;

public class PlayListTracksResponse extends BaseResponse {
    public PlayListTracksResponse() {
        super();
        success = 1;
    }

    public PlaylistObject data = new PlaylistObject(null,true);
}
