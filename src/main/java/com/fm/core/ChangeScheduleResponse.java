/*
 * Has no fields of its own; success and errors are read through the inherited BaseResponse fields,
 * and unknown keys are skipped.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply to a schedule change from the schedule editor.
 * <p>
 * JSON (backend): {"success":1} (errcode/errmess on failure, see BaseResponse)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChangeScheduleResponse extends BaseResponse {

    public ChangeScheduleResponse() {
    }
}
