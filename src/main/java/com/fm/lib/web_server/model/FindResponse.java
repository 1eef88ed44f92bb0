/*
 * JSON model for track search results. The constructor marks success and creates an empty list for
 * callers to fill with playlist track objects.
 */
package com.fm.lib.web_server.model;

import java.util.ArrayList;

/* Find track json-model */
public class FindResponse extends BaseResponse {

    /* ======================================== DATA ================================== */

    public data_Object data;

    /* ======================================== CONSTRUCTOR ================================== */

    public FindResponse() {
        success = SUCCESS_OK;
        // Created here, so a search with no hits still serializes an empty list.
        data = new data_Object();
    }

    /* ======================================== INNER CLASS ================================== */

    public static class data_Object {

        // array of tracks
        public ArrayList<PlaylistObject.PlaylistTrackObject> list = new ArrayList<>();

    }

}
