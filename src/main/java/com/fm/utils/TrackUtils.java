package com.fm.utils;

import com.fm.core.ApiExternalSetPlayerTrackLogger;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.enums.ContentType;
import com.fm.lib.cache.RuntimeCache;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.regex.Pattern;

/**
 * Track idents and whether a track may be played.
 */
public class TrackUtils {

    /**
     * An id of the old form: 24 hex digits without dashes.
     */
    private static final Pattern OLD_IDENT = Pattern.compile("[0-9a-fA-F]{24}");

    private TrackUtils() {
    }

    /**
     * Brings a track id to the ident form the cache and database use. An id of the old form (24
     * hex digits) becomes the 36-character ident with two zero groups in the middle:
     * "0123456789abcdef01234567" gives "01234567-89ab-0000-0000-cdef01234567". Any other id,
     * idents already of the new form included, is only trimmed; null stays null.
     */
    public static String normalizeTrackIdent(String trackId) {
        if (trackId == null) {
            return null;
        }
        String id = trackId.trim();
        if (OLD_IDENT.matcher(id).matches()) {
            id = id.substring(0, 8) + "-" + id.substring(8, 12) + "-0000-0000-" + id.substring(12);
        }
        return id;
    }

    /**
     * A track is available when its content type is known and, for video, video is enabled for
     * this installation (runtimeCache.isVideoEnabled). Silence is always available.
     */
    public static boolean isAvailable(PlaylistBaseTrack track, RuntimeCache runtimeCache) {
        return getNotAvailableReason(track, runtimeCache) == null;
    }

    /**
     * Same check as isAvailable; the reason a track is refused is written to the request's log.
     */
    public static boolean isAvailableWithLoggingForApiExternal(IAppLogger appLogger,
                                                               ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger,
                                                               PlaylistBaseTrack track,
                                                               RuntimeCache runtimeCache) {
        String reason = getNotAvailableReason(track, runtimeCache);
        if (reason != null && apiExtSetPlayerTrackLogger != null) {
            apiExtSetPlayerTrackLogger.addInfoToLog(appLogger, "isAvailable: track is not available: " + reason);
        }
        return reason == null;
    }

    /**
     * @return why the track can't be played, or null when it can
     */
    protected static String getNotAvailableReason(PlaylistBaseTrack track, RuntimeCache runtimeCache) {
        if (track == null) {
            return "track is null";
        }
        ContentType contentType = track.getContentType();
        if (contentType == null || contentType == ContentType.UNKNOWN) {
            return String.format("unknown content type of track [%s]", track.getTrackIdent());
        }
        if (contentType == ContentType.SILENCE) {
            return null;
        }
        if (contentType.isVideo() && !runtimeCache.isVideoEnabled()) {
            return String.format("video is disabled, track [%s]", track.getTrackIdent());
        }
        return null;
    }
}
