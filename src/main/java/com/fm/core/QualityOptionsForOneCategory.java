/*
 * Holds the quality choice of one content category and resolves it. getActualQuality tries the
 * second-screen value, then the server-setting value, then the default, and returns the first one
 * that isUsable accepts. A quality is usable when it is not UNDEFINED and is either a key of the
 * mapping or the mapping is empty. getMappedValue then turns the chosen quality into the string
 * the server expects. Getters turn a null field into UNDEFINED, and the mapping is always replaced
 * by a private copy.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.ContentQualityEnum;

import java.util.HashMap;

/**
 * Quality options of one content category (audio, video, audio announces or video announces):
 * the server's mapping of qualities to request values, the server's default, and the values chosen
 * on the second screen (BySS) and by a server setting (ByServ). UNDEFINED means "not chosen".
 * <p>
 * The actual quality is the first chosen one of BySS, ByServ, default that the mapping knows
 * (when the mapping is empty every chosen value counts); UNDEFINED when none is.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QualityOptionsForOneCategory {

    /**
     * Never null once setQualitiesMapper has run, because it swaps null for an empty map; an empty
     * map makes isUsable accept every non-UNDEFINED quality.
     */
    private HashMap<ContentQualityEnum, String> qualitiesMapper = new HashMap<>();
    private ContentQualityEnum defaultValue = ContentQualityEnum.UNDEFINED;
    private ContentQualityEnum currValueBySS = ContentQualityEnum.UNDEFINED;
    private ContentQualityEnum currValueByServ = ContentQualityEnum.UNDEFINED;

    public QualityOptionsForOneCategory() {
    }

    /**
     * A null source leaves every value at UNDEFINED and keeps the empty mapping. The mapping goes
     * through setQualitiesMapper so the two objects never share one map.
     */
    public QualityOptionsForOneCategory(QualityOptionsForOneCategory other) {
        if (other != null) {
            setQualitiesMapper(other.qualitiesMapper);
            this.defaultValue = other.getDefaultValue();
            this.currValueBySS = other.getCurrValueBySS();
            this.currValueByServ = other.getCurrValueByServ();
        }
    }

    @JsonIgnore
    public ContentQualityEnum getActualQuality() {
        // The array order is the priority. Example: if BySS holds a quality the mapping lacks and
        // ByServ holds one it has, the ByServ value is returned; with all three UNDEFINED the loop
        // falls through to UNDEFINED.
        ContentQualityEnum[] candidates = {getCurrValueBySS(), getCurrValueByServ(), getDefaultValue()};
        for (ContentQualityEnum candidate : candidates) {
            if (isUsable(candidate)) {
                return candidate;
            }
        }
        return ContentQualityEnum.UNDEFINED;
    }

    /** The server's request value for the quality, or null when it has none. */
    public String getMappedValue(ContentQualityEnum quality) {
        return quality == null || qualitiesMapper == null ? null : qualitiesMapper.get(quality);
    }

    protected boolean isUsable(ContentQualityEnum quality) {
        if (quality == null || quality == ContentQualityEnum.UNDEFINED) {
            return false;
        }
        return qualitiesMapper == null || qualitiesMapper.isEmpty() || qualitiesMapper.containsKey(quality);
    }

    public HashMap<ContentQualityEnum, String> getQualitiesMapper() { return qualitiesMapper; }
    public void setQualitiesMapper(HashMap<ContentQualityEnum, String> qualitiesMapper) {
        // Copying into a new HashMap keeps later changes to the caller's map out of this object,
        // though getQualitiesMapper still hands out the live internal map.
        this.qualitiesMapper = qualitiesMapper == null ? new HashMap<ContentQualityEnum, String>() : new HashMap<>(qualitiesMapper);
    }

    /**
     * Setters store null as given, so each getter maps null to UNDEFINED; getActualQuality reads
     * through these getters for that reason.
     */
    public ContentQualityEnum getDefaultValue() { return orUndefined(defaultValue); }
    public void setDefaultValue(ContentQualityEnum defaultValue) { this.defaultValue = defaultValue; }

    public ContentQualityEnum getCurrValueBySS() { return orUndefined(currValueBySS); }
    public void setCurrValueBySS(ContentQualityEnum currValueBySS) { this.currValueBySS = currValueBySS; }

    public ContentQualityEnum getCurrValueByServ() { return orUndefined(currValueByServ); }
    public void setCurrValueByServ(ContentQualityEnum currValueByServ) { this.currValueByServ = currValueByServ; }

    private static ContentQualityEnum orUndefined(ContentQualityEnum value) {
        return value == null ? ContentQualityEnum.UNDEFINED : value;
    }
}
