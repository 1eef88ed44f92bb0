/*
 * Response wrapping a list of PlaylistObject entries under data.list, which starts empty.
 */
package com.fm.lib.web_server.model;

import java.util.ArrayList;

public class PlayListsResponse extends BaseResponse {
    public PlayListsResponse() {
        super();
        success = 1;
        data = new  data_Object();
    }
    public data_Object data;

    public static class data_Object {
        public ArrayList<PlaylistObject> list = new ArrayList<>();
    }

}
