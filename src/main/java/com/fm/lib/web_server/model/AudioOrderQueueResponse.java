/*
 * JSON model for the audio order queue. The constructor marks the response successful and gives it
 * an empty data section. Callers fill data.list with one AudioOrderTrackResponseObject per queued
 * track.
 */
package com.fm.lib.web_server.model;

import java.util.ArrayList;

public class AudioOrderQueueResponse extends BaseResponse {

    /* ======================================== DATA ================================== */

    public DataSection data;

    /* ======================================== CONSTRUCTOR ================================== */

    public AudioOrderQueueResponse() {
        success = SUCCESS_OK;
        // Created here, so the list always serializes as an array, even when it is empty.
        data = new DataSection();
    }

    /* ======================================== INNER CLASS ================================== */

    public static class DataSection {
        // data
        public ArrayList<AudioOrderTrackResponseObject> list = new ArrayList<>();
    }
}
