/*
 * Response with success set to 1 and one TrackResponseObject built from null, the epoch date and
 * 0.
 */
package com.fm.lib.web_server.model;

import java.util.Date;

public class PlayerStatusResponse extends BaseResponse {
    public PlayerStatusResponse() {
        super();
        success = 1;
    }
    public TrackResponseObject data = new TrackResponseObject(null, new Date(0L),0);
}
