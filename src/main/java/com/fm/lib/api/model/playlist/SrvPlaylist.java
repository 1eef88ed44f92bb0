/*
 * Plain data holder for one playlist as the server describes it: identifiers, type, durations,
 * item counts and cover data.
 */
package com.fm.lib.api.model.playlist;

import com.fm.core.Cover;

public class SrvPlaylist {
    public String id = "";
    public String name = "";
    public String music_base_id = "";
    public String type = "";

    public int duration;
    public int duration_audios;

    public int count_audios;
    public int count_content;

    public Cover cover;

    public String cover_extension;
}
