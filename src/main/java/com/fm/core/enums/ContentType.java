/*
 * Each content type has a numeric id and a lowercase name, and the two checks below group the
 * types by player.
 */
package com.fm.core.enums;

/**
 * Type of a track's content. The id is kept in the track's "contentType" field (stored in the
 * database) and reported as "track_type" by the local HTTP API, where 1 stands for ads
 * (GetStatusHandler, TrackResponseObject): keep the ids stable. The name goes to the backend as
 * the current track type (MonitorStateSenderTask).
 */
public enum ContentType {
    UNKNOWN(-1, "unknown"),
    MUSIC(0, "music"),
    /**
     * No constant here has id 1, so a stored 1 matches no ContentType in this enum.
     */
    SILENCE(2, "silence"),
    KARAOKE(3, "karaoke"),
    VIDEO(4, "video"),
    VIDEO_BACKGROUND(5, "video_background"),
    AUDIO_ORDER(6, "audio_order");

    private final int id;
    private final String name;

    ContentType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * True for content played by a video player.
     */
    public boolean isVideo() {
        return this == VIDEO || this == VIDEO_BACKGROUND;
    }

    /**
     * True for content of the main player; background videos and unknown content are not.
     */
    public boolean isMainContent() {
        // Only UNKNOWN and VIDEO_BACKGROUND are excluded, so VIDEO counts here and in isVideo,
        // while VIDEO_BACKGROUND counts only in isVideo.
        return this != VIDEO_BACKGROUND && this != UNKNOWN;
    }
}
