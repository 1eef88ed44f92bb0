/*
 * Adds the licence key to what BaseResponse holds. key starts empty, so a reply without it leaves
 * an empty string rather than null.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply to "give the licence key for this registration code". Errors come as HTTP codes (404
 * wrong code, 422 invalid code, 429 too many requests with Retry-After), see
 * FmApiClient.checkGetKeyByCodeException.
 * <p>
 * JSON (backend): {"success":1,"key":"..."}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetKeyByCodeResponse extends BaseResponse {

    public String key = "";

    public GetKeyByCodeResponse() {
    }
}
