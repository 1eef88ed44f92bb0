/*
 * Has no fields of its own: a success reply carries only what BaseResponse holds, and unknown keys
 * in the reply are ignored.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply to "send a registration code to this phone". Errors come as HTTP codes (404 wrong phone,
 * 409 no such point, 422 invalid number, 424 point not found, 429 too many requests with
 * Retry-After), see FmApiClient.checkGetCodeByPhoneNumberException.
 * <p>
 * JSON (backend): {"success":1}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetCodeByPhoneResponse extends BaseResponse {

    public GetCodeByPhoneResponse() {
    }
}
