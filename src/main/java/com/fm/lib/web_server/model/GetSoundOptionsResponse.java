/*
 * JSON model for reading sound options. The constructor marks success and creates a data section
 * whose soundOptions stays null until the handler sets it.
 */
package com.fm.lib.web_server.model;

import com.fm.core.SoundOptions;

/* Sound options json-model */
public class GetSoundOptionsResponse extends BaseResponse {

    /* ======================================== DATA ================================== */

    public DataSection data;

    /* ======================================== CONSTRUCTOR ================================== */

    public GetSoundOptionsResponse() {
        success = SUCCESS_OK;
        data = new DataSection();
    }

    /* ======================================== INNER CLASS ================================== */

    public static class DataSection {
        /**
         * Serialized through Jackson as whatever SoundOptions exposes, and null when never set.
         */
        public SoundOptions soundOptions;
    }
}
