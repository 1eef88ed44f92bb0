/*
 * Pairs a quality with the server's request text for it, readable by Jackson. The defaults are
 * UNDEFINED and "", so a default-built instance holds no nulls. The two-argument constructor
 * stores its arguments as given, null included.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.ContentQualityEnum;

/**
 * A content quality together with the value the server maps it to (the text the server expects
 * when asked for a track in that quality, from the init reply's content_quality maps).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QualityFtMappedVal {

    private ContentQualityEnum contentQualityEnum = ContentQualityEnum.UNDEFINED;
    private String mappedValue = "";

    public QualityFtMappedVal() {
    }

    public QualityFtMappedVal(ContentQualityEnum contentQualityEnum, String mappedValue) {
        this.contentQualityEnum = contentQualityEnum;
        this.mappedValue = mappedValue;
    }

    public ContentQualityEnum getContentQualityEnum() { return contentQualityEnum; }
    public void setContentQualityEnum(ContentQualityEnum contentQualityEnum) { this.contentQualityEnum = contentQualityEnum; }

    public String getMappedValue() { return mappedValue; }
    public void setMappedValue(String mappedValue) { this.mappedValue = mappedValue; }

    @Override
    public String toString() {
        // Produces text of the form QualityFtMappedVal{QUALITY, 'mapped'}, for logs.
        return "QualityFtMappedVal{" + contentQualityEnum + ", '" + mappedValue + "'}";
    }
}
