/*
 * Maps each level to its lower-case backend key through getName; match backend keys against
 * getName(), because name() yields LOW_QUALITY.
 */
package com.fm.core.enums;

/**
 * Quality level without the sound type. The name is the quality key the backend uses in its
 * quality options ("allowed_qualities", per-type maps, "set_default_qual"): keep it stable.
 */
public enum QualityOnlyEnum {
    LOW_QUALITY("low"),
    HIGH_QUALITY("high");

    private final String name;

    QualityOnlyEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
