/*
 * Bean for the optional settings object of a reply; its single field is named as in the JSON, so
 * the mapper binds it without annotations and skips unknown keys.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Extra settings the backend may attach to any reply. With a licence error it names how hard the
 * player is blocked.
 * <p>
 * JSON (backend): {"blocking_type":"soft"|"hard"} (names as BlockingType.createByName reads them)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseResponseSettings {

    public String blocking_type;

    public BaseResponseSettings() {
    }
}
