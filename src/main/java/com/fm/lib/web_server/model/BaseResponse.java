/*
 * Base JSON model shared by all web-server responses. It carries a success flag (1 ok, 0 wrong)
 * and a total section with info message, count and size. getAsJson serializes the whole object,
 * including subclass fields, through the app's Jackson mapper.
 */
package com.fm.lib.web_server.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fm.lib.app.Provider;

/* Base response json-model */
public class BaseResponse {

    /* ======================================== CONSTANTS ================================== */

    public static int SUCCESS_OK = 1;
    public static int SUCCESS_WRONG = 0;

    /* ======================================== DATA ================================== */

    public int success = SUCCESS_OK;

    /**
     * Present on every response, with empty and zero defaults unless a handler fills it.
     */
    public TotalSection total = new TotalSection();

    /* ======================================== ACTIONS ================================== */

    @JsonIgnore
    public String getAsJson() {
        try {
            return Provider.getAppWrapper().getJacksonMapper().writeValueAsString(this);
        } catch (Exception e) {
            // On failure the body is this plain text, not JSON, even though callers send it as
            // application/json.
            return "response saved to json failed";
        }
    }

    /* ======================================== INNER CLASS ================================== */

    public static class TotalSection {
        public String info_message = "";
        public int count = 0;
        public long size = 0;
    }
}
