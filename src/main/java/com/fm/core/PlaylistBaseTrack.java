/*
 * Describes a locally stored track as a Jackson-mapped object with public fields, plus helpers
 * that resolve its content type, its size and whether it must be downloaded again. The content
 * type is kept as an int id and resolved by scanning the ContentType values on each read. The size
 * and re-download checks compare the descriptor of the wanted variant with the one actually
 * cached. clone gives a copy whose descriptors can change without touching the original.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fm.core.enums.ContentType;

import java.io.Serializable;

/**
 * One track (audio, video, karaoke, silence) as it is stored locally.
 * JSON (DB): ident, name, artist, durationSeconds, contentType (int id of ContentType), loaded, hasError,
 * countWrongDownloadTimes, wrongDownloadTime, trackQualityDescrMustBe, trackQualityDescrReal.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaylistBaseTrack implements Serializable, Cloneable {

    /**
     * Fixed version for Java serialization; changing it makes earlier serialized objects
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    public String ident = "";
    public String name = "";
    public String artist = "";
    public long durationSeconds = 0;
    /** Id of {@link ContentType}. */
    @JsonProperty("contentType")
    public int contentType = 0;
    /** The track file is in the local cache. */
    public boolean loaded = false;
    /** The last download attempt failed. */
    public boolean hasError = false;
    /**
     * Count of failed downloads; nothing here changes it.
     */
    public int countWrongDownloadTimes = 0;
    /** Time (ms) of the last failed download. */
    public long wrongDownloadTime = 0;
    /** The variant (quality, url, size) the track must have. */
    public TrackQualityDescr trackQualityDescrMustBe = new TrackQualityDescr();
    /** The variant that is in the cache now. */
    public TrackQualityDescr trackQualityDescrReal = new TrackQualityDescr();

    public PlaylistBaseTrack() {
    }

    @JsonIgnore
    public String getTrackIdent() {
        return ident;
    }

    /** The content type as enum; UNKNOWN when the stored id names no type. */
    @JsonIgnore
    public ContentType getContentType() {
        // Example: an id that matches no ContentType gives null from the scan and UNKNOWN here, so
        // this getter never returns null.
        ContentType type = contentTypeById(contentType);
        return type == null ? ContentType.UNKNOWN : type;
    }

    /**
     * Stores the raw id without checking that it names a type.
     */
    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public static ContentType contentTypeById(int id) {
        // Linear scan over all values; if two types shared an id, the first in declaration order
        // would win.
        for (ContentType type : ContentType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        return null;
    }

    @JsonIgnore
    public long getDataSizeMustBe() {
        // A missing descriptor counts as size 0.
        return trackQualityDescrMustBe == null ? 0 : trackQualityDescrMustBe.fileSize;
    }

    @JsonIgnore
    public long getDataSizeReal() {
        return trackQualityDescrReal == null ? 0 : trackQualityDescrReal.fileSize;
    }

    /** Size on disk for a cached track, otherwise the size it will have. */
    @JsonIgnore
    public long getDataSize() {
        // Example: loaded with a real size of 0 falls back to the wanted size; not loaded gives
        // the wanted size whatever the real one is.
        if (loaded && getDataSizeReal() > 0) {
            return getDataSizeReal();
        }
        return getDataSizeMustBe();
    }

    /** Video files (mp4) are downloaded as one file, audio as m3u8 + chunks. */
    public static boolean isMp4Track(PlaylistBaseTrack track) {
        if (track == null) {
            return false;
        }
        ContentType type = track.getContentType();
        // ContentType.isVideo alone decides which tracks count as video here.
        return type != null && type.isVideo();
    }

    /**
     * A track must be (re)downloaded when it is not cached, or when the cached file is not the
     * variant it must be (other quality or other size).
     */
    public static boolean isNeedToReDownload(PlaylistBaseTrack track, boolean cached) {
        if (track == null) {
            // A null track is never reported as needing a download.
            return false;
        }
        if (!cached) {
            return true;
        }
        // An uncached track always needs a download; a cached one needs it when
        // TrackQualityDescr.isSameQualityAndSize finds the wanted and real descriptors differ.
        return !TrackQualityDescr.isSameQualityAndSize(track.trackQualityDescrMustBe, track.trackQualityDescrReal);
    }

    /** Copy with its own quality descriptors. */
    @Override
    public PlaylistBaseTrack clone() {
        try {
            // super.clone copies every field shallowly; the strings are immutable, and the two
            // descriptors are replaced by their own clones below.
            PlaylistBaseTrack copy = (PlaylistBaseTrack) super.clone();
            copy.trackQualityDescrMustBe = trackQualityDescrMustBe == null ? null : trackQualityDescrMustBe.clone();
            copy.trackQualityDescrReal = trackQualityDescrReal == null ? null : trackQualityDescrReal.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable, so it becomes an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // For logs only; it leaves out most fields and is not the JSON form.
        return "PlaylistBaseTrack{" + ident + ", " + artist + " - " + name + ", " + durationSeconds + " s, loaded=" + loaded + "}";
    }
}
