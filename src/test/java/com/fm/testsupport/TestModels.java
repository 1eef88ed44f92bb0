/*
 * Builds model objects with the given fields already set, so tests need no chain of setters; each
 * call returns a new instance and no state is shared between calls.
 */
package com.fm.testsupport;

import com.fm.core.OneTsFile;
import com.fm.core.TrackQualityDescr;
import com.fm.core.enums.ContentQualityEnum;

/** Model objects with their fields set, shared by the tests that build them. */
public final class TestModels {

    private TestModels() {
    }

    /**
     * Sets the four public fields directly, and fileSize is stored exactly as passed.
     */
    public static TrackQualityDescr qualityDescr(ContentQualityEnum quality, String mappedValue, String url, long fileSize) {
        TrackQualityDescr descr = new TrackQualityDescr();
        descr.contentQualityEnum = quality;
        descr.mappedValue = mappedValue;
        descr.url = url;
        descr.fileSize = fileSize;
        return descr;
    }

    public static OneTsFile tsFile(String url, String shortFileName, String md5hash) {
        OneTsFile file = new OneTsFile();
        file.setUrl(url);
        file.setShortFileName(shortFileName);
        file.setMd5hash(md5hash);
        return file;
    }
}
