/*
 * Jackson target for one announce row from the backend, keeping the raw strings; ScheduledAd
 * converts it, matching playType against the constants here without regard to case and taking the
 * track id from determineContentId.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One row of the announce schedule as the backend sends it (AdAnnounceResponse.data.list).
 * JSON (backend): {"id": "77", "contentId": "123", "audioId": "123", "contentType": "audio" | "video",
 * "name": "...", "isSilence": false, "notPlayingInSilence": false,
 * "playType": "break" | "mute" | "end_track", "time": 1700000000 (Unix seconds of the planned start)}
 * contentId may be empty; {@link #determineContentId()} then falls back to audioId.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduledAdByServer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Wire values of playType; ScheduledAd.playTypeByServer treats any other non-empty value as
     * unknown.
     */
    public static final String PLAY_TYPE_BREAK = "break";
    public static final String PLAY_TYPE_MUTE = "mute";
    public static final String PLAY_TYPE_END_TRACK = "end_track";

    public String id = "";
    public String contentId = "";
    public String audioId = "";
    public String contentType = "audio";
    public String name = "";
    /** The content is a silence stub. */
    public boolean isSilence = false;
    /** The ad is not played while the silence switch is on. */
    public boolean notPlayingInSilence = false;
    public String playType = PLAY_TYPE_END_TRACK;
    /** Planned start, Unix seconds. */
    public long time = 0;

    public ScheduledAdByServer() {
    }

    /** The id of the track to play: contentId, or audioId when contentId is empty. */
    public String determineContentId() {
        // A contentId of spaces only counts as empty: contentId " " with audioId " 45" gives "45",
        // while contentId " 123 " gives "123".
        if (contentId != null && !contentId.trim().isEmpty()) {
            return contentId.trim();
        }
        // Never returns null; with both ids missing the result is "".
        return audioId == null ? "" : audioId.trim();
    }
}
