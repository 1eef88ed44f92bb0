/*
 * Qualities with ids 0 to 4 in declaration order; createById maps an id back to its quality by a
 * linear search.
 */
package com.fm.core.enums;

/**
 * Quality of downloaded content: original or normalized sound, each low or high. UNDEFINED means
 * no choice (the default applies). The id is what the local HTTP API lists and takes
 * (GetQualityInfoHandler, SetQualityHandler "quality"): keep the ids stable.
 */
public enum ContentQualityEnum {
    UNDEFINED(0),
    ORIG_LOW(1),
    ORIG_HIGH(2),
    NORM_LOW(3),
    NORM_HIGH(4);

    private final int id;

    ContentQualityEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @throws IllegalArgumentException for an id no quality has
     */
    public static ContentQualityEnum createById(int id) {
        for (ContentQualityEnum quality : values()) {
            if (quality.id == id) {
                return quality;
            }
        }
        // An unknown id such as 5 or -1 throws instead of falling back to UNDEFINED, so callers
        // passing ids from the local HTTP API have to handle the exception.
        throw new IllegalArgumentException("unknown content quality id: " + id);
    }
}
