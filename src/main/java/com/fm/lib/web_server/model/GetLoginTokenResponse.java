/*
 * JSON model for the login token reply, which always starts with the token "local_access" and
 * success set.
 */
package com.fm.lib.web_server.model;

/* Login token json-model */
public class GetLoginTokenResponse extends BaseResponse {

    /* ======================================== DATA ================================== */

    public String login_token = "local_access";

    /* ======================================== CONSTRUCTOR ================================== */

    public GetLoginTokenResponse() {
        success = SUCCESS_OK;
    }
}
