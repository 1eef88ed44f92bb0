/*
 * Carries the short playlist form that the schedule editor exchanges with the backend, and builds
 * it from a local AnyPlaylist by copying id, name, totals and cover.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Short form of a playlist for the schedule editor.
 * JSON (backend, SchedulePlaylistsResponse.data.list / PlaylistInfoResponseShort.data.item):
 * {"id": "12", "name": "...", "duration": 3600 (seconds), "count_content": 10,
 * "cover": {"files": {"src": "..."}}, "cover_extension": "jpg"}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnyPlaylistForScheduleEdit implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id = "";
    public String name = "";
    public int duration = 0;
    public int count_content = 0;
    public Cover cover;
    public String cover_extension;

    public AnyPlaylistForScheduleEdit() {
    }

    /** From a local playlist; the cover comes from its cover url. Null for null. */
    public static AnyPlaylistForScheduleEdit createFromAnyPlaylist(AnyPlaylist playlist) {
        if (playlist == null) {
            return null;
        }
        AnyPlaylistForScheduleEdit result = new AnyPlaylistForScheduleEdit();
        result.id = playlist.getId();
        result.name = playlist.getName();
        // The total duration in seconds is narrowed from long to int for the duration field.
        result.duration = (int) playlist.getTotalDuration();
        result.count_content = playlist.getTotalCount();
        // A cover object is built only when the playlist has a cover url; otherwise cover stays
        // null.
        if (playlist.getCoverUrl() != null) {
            result.cover = new Cover(playlist.getCoverUrl());
        }
        result.cover_extension = playlist.getCoverExtension();
        return result;
    }
}
