/*
 * Base bean for backend replies, which the mapper fills while skipping fields it does not know.
 * Fields start out as a failed reply with empty error texts, so a reply without success reads as
 * SUCCESS_WRONG. getAsJson writes the whole object back as JSON text, including the fields of the
 * runtime subclass.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.libcore4all.core.interfaces.IAppLogger;

/**
 * Common part of every backend reply (all com.fm.lib.api.model responses extend it).
 * <p>
 * JSON (backend): {"success":1,"errcode":"","errmess":"","settings":{"blocking_type":"soft"}}
 * <br>
 * success is 1 on success and anything else on failure. errcode is the machine-readable error key
 * (licence keys are compared lower-cased and trimmed, see FmApiClient.hasLicenseError), errmess
 * the human-readable text. settings is optional (null when absent).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseResponse {

    private static final String TAG = BaseResponse.class.getSimpleName();

    public static final int SUCCESS_OK = 1;
    public static final int SUCCESS_WRONG = 0;

    public int success = SUCCESS_WRONG;
    public String errcode = "";
    public String errmess = "";
    public BaseResponseSettings settings;

    public BaseResponse() {
    }

    /** JSON text of this reply, or "" when it cannot be written (the error is logged). */
    public String getAsJson(ObjectMapper objectMapper, IAppLogger appLogger) {
        String result = "";
        try {
            result = objectMapper.writeValueAsString(this);
        } catch (Throwable ex) {
            // A null logger is allowed; the error is then dropped and "" is returned.
            if (appLogger != null) {
                appLogger.logError(TAG, "", ex);
            }
        }
        return result;
    }
}
