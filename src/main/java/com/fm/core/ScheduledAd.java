/*
 * Turns a backend announce row into the stored form. It converts seconds to milliseconds and maps
 * the play type text to the enum, falling back to end of track. Instances are compared by content
 * id, play type and start time, so two rows that differ only in name or server id count as equal.
 * The hash uses content id and time only, which stays consistent with that equality.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.ScheduledAdPlayType;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.Serializable;

/**
 * One planned announce: which track plays, when (epoch ms) and how it treats the current track.
 * JSON (DB): serverId, contentIdOrAudionId, name, playType (enum name), playDateTime (ms), notPlayingInSilence.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduledAd implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = ScheduledAd.class.getName();

    private String serverId = "";
    private String contentIdOrAudionId = "";
    private String name = "";
    /**
     * Default for new instances and for any backend value that cannot be mapped.
     */
    private ScheduledAdPlayType playType = ScheduledAdPlayType.PLAY_TYPE_END_TRACK;
    /** Planned start, epoch ms. */
    private long playDateTime = 0;
    private boolean notPlayingInSilence = false;

    public ScheduledAd() {
    }

    /** From a backend row; the backend time is in seconds. An unknown play type is logged and plays at track end. */
    public ScheduledAd(ScheduledAdByServer item, IAppLogger appLogger) {
        // item must not be null; appLogger may be null, in which case an unknown play type is
        // replaced without logging.
        this.serverId = item.id;
        this.contentIdOrAudionId = item.determineContentId();
        this.name = item.name;
        // Widened to long before multiplying, so time 1700000000 becomes 1700000000000 ms.
        this.playDateTime = item.time * 1000L;
        this.notPlayingInSilence = item.notPlayingInSilence;
        this.playType = playTypeByServer(item.playType);
        // playTypeByServer returns null only for a non-empty value that matches none of the three
        // names.
        if (this.playType == null) {
            if (appLogger != null) {
                appLogger.logError(TAG, String.format("unknown play type [%s] of ad [%s]", item.playType, item.id), null);
            }
            this.playType = ScheduledAdPlayType.PLAY_TYPE_END_TRACK;
        }
    }

    /** Maps the backend value ("break", "mute", "end_track", any case; empty means end_track); null if unknown. */
    public static ScheduledAdPlayType playTypeByServer(String value) {
        // The value is trimmed before each comparison, so " Mute " maps to PLAY_TYPE_MUTE and "  "
        // maps to PLAY_TYPE_END_TRACK.
        if (value == null || value.trim().isEmpty() || ScheduledAdByServer.PLAY_TYPE_END_TRACK.equalsIgnoreCase(value.trim())) {
            return ScheduledAdPlayType.PLAY_TYPE_END_TRACK;
        }
        if (ScheduledAdByServer.PLAY_TYPE_BREAK.equalsIgnoreCase(value.trim())) {
            return ScheduledAdPlayType.PLAY_TYPE_BREAK;
        }
        if (ScheduledAdByServer.PLAY_TYPE_MUTE.equalsIgnoreCase(value.trim())) {
            return ScheduledAdPlayType.PLAY_TYPE_MUTE;
        }
        return null;
    }

    public String getServerId() { return serverId; }
    public void setServerId(String serverId) { this.serverId = serverId; }

    public String getContentIdOrAudionId() { return contentIdOrAudionId; }
    public void setContentIdOrAudionId(String contentIdOrAudionId) { this.contentIdOrAudionId = contentIdOrAudionId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public ScheduledAdPlayType getPlayType() { return playType; }
    public void setPlayType(ScheduledAdPlayType playType) { this.playType = playType; }

    public long getPlayDateTime() { return playDateTime; }
    public void setPlayDateTime(long playDateTime) { this.playDateTime = playDateTime; }

    /** Planned start, epoch ms. */
    @JsonIgnore
    public long getTimestamp() { return playDateTime; }

    public boolean isNotPlayingInSilence() { return notPlayingInSilence; }
    public void setNotPlayingInSilence(boolean notPlayingInSilence) { this.notPlayingInSilence = notPlayingInSilence; }

    /**
     * Shallow copy via Object.clone; every field is a primitive, a String or an enum, so the copy
     * shares no mutable state with the source.
     */
    @Override
    public ScheduledAd clone() {
        try {
            return (ScheduledAd) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScheduledAd)) return false;
        ScheduledAd that = (ScheduledAd) o;
        // Name, serverId and notPlayingInSilence play no part in equality.
        return playDateTime == that.playDateTime && playType == that.playType
                && (contentIdOrAudionId == null ? that.contentIdOrAudionId == null : contentIdOrAudionId.equals(that.contentIdOrAudionId));
    }

    @Override
    public int hashCode() {
        int h = contentIdOrAudionId == null ? 0 : contentIdOrAudionId.hashCode();
        // Folds the 64-bit time into 32 bits the way Long.hashCode does; leaving playType out of
        // the hash only means more equal-hash pairs, never unequal hashes for equal ads.
        return 31 * h + (int) (playDateTime ^ (playDateTime >>> 32));
    }

    @Override
    public String toString() {
        return "ScheduledAd{" + contentIdOrAudionId + ", " + playType + ", at " + playDateTime + "}";
    }
}
