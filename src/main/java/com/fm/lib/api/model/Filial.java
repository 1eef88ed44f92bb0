/*
 * Jackson holder for one branch setting, read from the backend's NAME/VALUE pairs.
 */
package com.fm.lib.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One setting of the branch (filial) in SettingsResponse: a parameter name and its value.
 * JSON (backend): {"NAME": "...", "VALUE": "..."}
 */
public class Filial {

    @JsonProperty("NAME")
    public String NAME;

    @JsonProperty("VALUE")
    public String VALUE;

    /**
     * The getters are kept out of Jackson's mapping, so only the annotated public fields carry
     * NAME and VALUE.
     */
    @JsonIgnore
    public String getNAME() {
        return NAME;
    }

    @JsonIgnore
    public String getVALUE() {
        return VALUE;
    }
}
