/*
 * Jackson model of a playlist cover, with the image url one level deep under files.src. Both
 * levels default to non-null, so a freshly made cover has an empty url.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Cover image of a playlist as the backend sends it.
 * JSON (backend): {"files": {"src": "&lt;image url&gt;"}}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Cover implements Serializable {

    private static final long serialVersionUID = 1L;

    public Files files = new Files();

    public Cover() {
    }

    public Cover(String src) {
        files.src = src;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Files implements Serializable {
        private static final long serialVersionUID = 1L;
        public String src = "";
    }

    /** The image url, or null when the cover has none. */
    public static String getSrcOrNull(Cover cover) {
        // A null cover, null files, null src and empty src all collapse to null, so callers test
        // one value; for example, new Cover() gives null.
        if (cover == null || cover.files == null || cover.files.src == null || cover.files.src.isEmpty()) {
            return null;
        }
        return cover.files.src;
    }
}
