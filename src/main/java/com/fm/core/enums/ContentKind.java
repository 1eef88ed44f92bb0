/*
 * Two kinds, each carrying the lowercase name that getName returns, which differs from name(),
 * which gives AUDIO or VIDEO.
 */
package com.fm.core.enums;

/**
 * Kind of the playback statistics (one log per kind). The name is the log "type" sent to the
 * backend with the statistics (sendLogFile / sendLogFileAsJson, "content_type"): keep it stable.
 */
public enum ContentKind {
    AUDIO("audio"),
    VIDEO("video");

    private final String name;

    ContentKind(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
