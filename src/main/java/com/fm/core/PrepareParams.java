/*
 * Carries the parameters for starting one track as plain public fields, which callers set
 * directly. The debug helpers reach the track through currentTrack, then getPlayerTrack, then
 * getTrack. Any null link along the way yields placeholder text instead of an exception, so these
 * helpers can be called while logging a failure.
 */
package com.fm.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything a platform player needs to start the next track: what to play (url, or the media
 * segments of an m3u8 stream), from where (positionMsec), fades (delays and durations in ms), mute,
 * which volume applies (soundVolTrackType) and the queue track it belongs to.
 */
public class PrepareParams {

    public String url = "";
    /**
     * Empty by default; the debug line logs only its size, and 0 when the list is null.
     */
    public List<MediaSegment> mediaSegments = new ArrayList<>();
    public boolean needToPlayOnline = false;
    /**
     * Start offset in ms within the track.
     */
    public long positionMsec = 0;
    public long fadeInDelay = 0;
    public long fadeInDuration = 0;
    public long fadeOutDelay = 0;
    public long fadeOutDuration = 0;
    public boolean mute = false;
    /** Which volume of the sound options applies: PlayerTrack.SOUND_VOL_TRACK_TYPE_*. */
    public int soundVolTrackType = PlayerTrack.SOUND_VOL_TRACK_TYPE_MAIN_SOUND;
    /**
     * May be null; the debug helpers then print "track == NULL".
     */
    public TotalMainQTrack currentTrack;

    public PrepareParams() {
    }

    /** "name - artist" of the current track, or a note that there is none. */
    public static String getCurrTrackNameFtArtistForDebug(PrepareParams params) {
        // A null params object is handled inside getTrack, so this needs no check of its own.
        PlaylistBaseTrack track = getTrack(params);
        if (track == null) {
            return "track == NULL";
        }
        return track.name + " - " + track.artist;
    }

    /** Ident, name, artist, url and start position of the track, for error logs. */
    public static String getTrackDescriptionToDebug(PrepareParams params) {
        if (params == null) {
            return "params == NULL";
        }
        PlaylistBaseTrack track = getTrack(params);
        StringBuilder sb = new StringBuilder();
        if (track != null) {
            sb.append("ident = ").append(track.getTrackIdent())
                    .append(", name = ").append(track.name)
                    .append(", artist = ").append(track.artist);
        } else {
            sb.append("track == NULL");
        }
        // url and the other fields are printed even without a track; a null url appears as "null",
        // as StringBuilder.append does.
        sb.append(", url = ").append(params.url)
                .append(", positionMsec = ").append(params.positionMsec)
                .append(", needToPlayOnline = ").append(params.needToPlayOnline)
                .append(", mediaSegments = ").append(params.mediaSegments == null ? 0 : params.mediaSegments.size());
        return sb.toString();
    }

    private static PlaylistBaseTrack getTrack(PrepareParams params) {
        // Each link is checked before it is dereferenced.
        if (params == null || params.currentTrack == null || params.currentTrack.getPlayerTrack() == null) {
            return null;
        }
        return params.currentTrack.getPlayerTrack().getTrack();
    }
}
