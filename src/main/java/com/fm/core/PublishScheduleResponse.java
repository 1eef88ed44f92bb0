/*
 * Names the reply type of schedule publishing so Jackson can map it; every field comes from
 * BaseResponse.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply to publishing the edited schedule.
 * <p>
 * JSON (backend): {"success":1} (errcode/errmess on failure, see BaseResponse)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PublishScheduleResponse extends BaseResponse {

    public PublishScheduleResponse() {
    }
}
