/*
 * Maps the backend's track description, including one file entry per available quality, and turns
 * it into a local PlaylistBaseTrack. asStream asks chooseFile for the file whose mapped value
 * matches the wanted quality, falling back to the first file that has a url. It then copies the
 * file's url, size, md5 and quality into trackQualityDescrMustBe. Callers pick the wanted quality
 * per audio with determineQualityByAudio, which sends videos to the video quality.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fm.core.enums.ContentQualityEnum;
import com.fm.core.enums.ContentType;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A track as the backend describes it (audio info, search results, announce contents, playlist audios).
 * JSON (backend): {"id": "123", "name": "...", "artist": "...", "duration": 215 (seconds),
 * "content_type": "audio" | "video" | "karaoke",
 * "files": [{"quality": &lt;ContentQualityEnum id&gt;, "mapped_value": "320", "url": "...", "size": 123 (bytes),
 * "md5": "..."}]}
 * One entry of "files" per available quality; {@link #asStream} picks the one matching the wanted quality.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Audio implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = Audio.class.getName();

    public static final String CONTENT_TYPE_AUDIO = "audio";
    public static final String CONTENT_TYPE_VIDEO = "video";
    public static final String CONTENT_TYPE_KARAOKE = "karaoke";

    public String id = "";
    public String name = "";
    public String artist = "";
    public long duration = 0;
    /**
     * Binds the JSON key content_type. A missing key leaves the default "audio".
     */
    @JsonProperty("content_type")
    public String contentType = CONTENT_TYPE_AUDIO;
    public List<AudioFile> files = new ArrayList<>();

    public Audio() {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AudioFile implements Serializable {
        private static final long serialVersionUID = 1L;
        /** Id of {@link ContentQualityEnum}. */
        public int quality = 0;
        @JsonProperty("mapped_value")
        public String mappedValue = "";
        public String url = "";
        public long size = 0;
        public String md5 = "";

        public AudioFile() {
        }

    }

    @JsonIgnore
    public boolean isVideo() {
        // Case-insensitive, so "Video" also counts. A null contentType is not video.
        return CONTENT_TYPE_VIDEO.equalsIgnoreCase(contentType);
    }

    /** The local content type: video, karaoke, otherwise music. */
    @JsonIgnore
    public ContentType getLocalContentType() {
        // A null or unrecognized content type, including "audio", maps to MUSIC.
        if (isVideo()) {
            return ContentType.VIDEO;
        }
        if (CONTENT_TYPE_KARAOKE.equalsIgnoreCase(contentType)) {
            return ContentType.KARAOKE;
        }
        return ContentType.MUSIC;
    }

    /** Video audios take the video quality, all others the audio quality. */
    public static QualityFtMappedVal determineQualityByAudio(Audio audio, QualityFtMappedVal audioQuality,
                                                             QualityFtMappedVal videoQuality) {
        // A null audio takes the audio quality.
        if (audio != null && audio.isVideo()) {
            return videoQuality;
        }
        return audioQuality;
    }

    /**
     * The file entry whose mapped value equals the wanted one; otherwise the first entry with a url;
     * null when there is none.
     */
    protected AudioFile chooseFile(String wantedMappedValue) {
        // Entries with no url are skipped even if their mapped value matches. For example, with
        // files 128 (no url), 192 (url a) and 320 (url b), wanting "320" gives b and wanting "64"
        // gives a.
        AudioFile firstWithUrl = null;
        if (files != null) {
            for (AudioFile file : files) {
                if (file == null || file.url == null || file.url.isEmpty()) {
                    continue;
                }
                if (firstWithUrl == null) {
                    firstWithUrl = file;
                }
                if (wantedMappedValue != null && wantedMappedValue.equals(file.mappedValue)) {
                    return file;
                }
            }
        }
        return firstWithUrl;
    }

    /**
     * Builds the local track for the given quality. The chosen file becomes trackQualityDescrMustBe.
     * Returns null (and logs) when the audio has no id or no downloadable file.
     */
    public PlaylistBaseTrack asStream(IAppLogger appLogger, QualityFtMappedVal quality) {
        PlaylistBaseTrack track = null;
        try {
            String wanted = quality == null ? null : quality.getMappedValue();
            AudioFile file = chooseFile(wanted);
            // An audio with no id fails too, because the ident must be non-empty for the duplicate
            // checks to work.
            if (id == null || id.isEmpty() || file == null) {
                if (appLogger != null) {
                    appLogger.logError(TAG, String.format("asStream: audio [%s] has no file to download", id), null);
                }
                return null;
            }
            track = new PlaylistBaseTrack();
            track.ident = id;
            track.name = name == null ? "" : name;
            track.artist = artist == null ? "" : artist;
            track.durationSeconds = duration;
            track.contentType = getLocalContentType().getId();
            TrackQualityDescr mustBe = new TrackQualityDescr();
            // The file's quality id is looked up first. Only when that id is unknown and the file
            // matched the wanted mapped value is the wanted quality's enum used instead.
            mustBe.contentQualityEnum = qualityById(file.quality);
            if (mustBe.contentQualityEnum == null && quality != null && wanted != null && wanted.equals(file.mappedValue)) {
                mustBe.contentQualityEnum = quality.getContentQualityEnum();
            }
            mustBe.mappedValue = file.mappedValue;
            mustBe.url = file.url;
            mustBe.fileSize = file.size;
            mustBe.md5hash = file.md5;
            track.trackQualityDescrMustBe = mustBe;
        } catch (Throwable ex) {
            if (appLogger != null) {
                appLogger.logError(TAG, "asStream", ex);
            }
            track = null;
        }
        return track;
    }

    /**
     * A linear scan over the enum values; an id with no match gives null.
     */
    private static ContentQualityEnum qualityById(int id) {
        for (ContentQualityEnum item : ContentQualityEnum.values()) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }
}
