/*
 * Holds one playback record, filled through setters, and turns it into the JSON object the backend
 * gets. getContentKind splits records into audio and video by their content type.
 * createJSONObjectToSendToServer writes every key on each call, replacing null fields with "" so
 * the backend always sees the same shape.
 */
package com.fm.core;

import com.fm.core.enums.ContentKind;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One playback statistics record (one played chunk), stored in the playing_log table and sent to the
 * backend in the statistics file.
 * JSON (sent to the backend, one object of "list"): {"id": 5, "date": "2024-01-31T12:00:00" (local time),
 * "timestamp": &lt;epoch ms&gt;, "track_id": "123", "playlist_id": "12", "playlist_ids": ["12", "40"],
 * "content_type": "music" | "video" | ... (ContentType name), "source": "user" | "api_external_track" | "",
 * "ts_file": "c1.ts", "duration": 10 (seconds)}
 */
public class PlayingLog {

    private static final String TAG = PlayingLog.class.getName();
    /**
     * Local wall time with seconds precision and no zone; the exact instant also goes out
     * separately as "timestamp".
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private long id;
    /**
     * Epoch ms of the record; written once formatted as "date" and once raw as "timestamp".
     */
    private long localDataTimeMs;
    private ContentType contentType;
    private PlayerTrackSource playerTrackSource;
    /**
     * Sent as "playlist_id", while playlistIds holds the full list sent as "playlist_ids".
     */
    private String realPlaylistIdent = "";
    private String tsFileName = "";
    private String trackIdent = "";
    /**
     * The setter stores the given list itself, without copying, so later changes by the caller
     * show up in the record; a null list is replaced by a new empty one.
     */
    private List<String> playlistIds = new ArrayList<>();
    /**
     * Sent unchanged as "duration", in seconds.
     */
    private long recordDurationSec;

    public PlayingLog() {
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public long getLocalDataTimeMs() { return localDataTimeMs; }
    public void setLocalDataTimeMs(long localDataTimeMs) { this.localDataTimeMs = localDataTimeMs; }

    public ContentType getContentType() { return contentType; }
    public void setContentType(ContentType contentType) { this.contentType = contentType; }

    public PlayerTrackSource getPlayerTrackSource() { return playerTrackSource; }
    public void setPlayerTrackSource(PlayerTrackSource playerTrackSource) { this.playerTrackSource = playerTrackSource; }

    public String getRealPlaylistIdent() { return realPlaylistIdent; }
    public void setRealPlaylistIdent(String realPlaylistIdent) { this.realPlaylistIdent = realPlaylistIdent; }

    public String getTsFileName() { return tsFileName; }
    public void setTsFileName(String tsFileName) { this.tsFileName = tsFileName; }

    public String getTrackIdent() { return trackIdent; }
    public void setTrackIdent(String trackIdent) { this.trackIdent = trackIdent; }

    public List<String> getPlaylistIds() { return playlistIds; }
    public void setPlaylistIds(List<String> playlistIds) { this.playlistIds = playlistIds == null ? new ArrayList<String>() : playlistIds; }

    public long getRecordDurationSec() { return recordDurationSec; }
    public void setRecordDurationSec(long recordDurationSec) { this.recordDurationSec = recordDurationSec; }

    /** Statistics kind of the record: video content types are VIDEO, all others AUDIO. */
    public ContentKind getContentKind() {
        // A record without a content type counts as AUDIO.
        return (contentType != null && contentType.isVideo()) ? ContentKind.VIDEO : ContentKind.AUDIO;
    }

    /** The record as sent to the backend (see the class comment); null on error (logged). */
    public JSONObject createJSONObjectToSendToServer(IAppLogger appLogger, ContentKind contentKind) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", id);
            // A new SimpleDateFormat on each call, because that class is not thread-safe; it
            // formats in the JVM's default time zone.
            obj.put("date", new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(new Date(localDataTimeMs)));
            obj.put("timestamp", localDataTimeMs);
            obj.put("track_id", trackIdent == null ? "" : trackIdent);
            obj.put("playlist_id", realPlaylistIdent == null ? "" : realPlaylistIdent);
            JSONArray ids = new JSONArray();
            // Ids keep their list order in the JSON array.
            for (String plId : playlistIds) {
                ids.put(plId);
            }
            obj.put("playlist_ids", ids);
            obj.put("content_type", contentType == null ? "" : contentType.getName());
            // Lower-casing with the ENGLISH locale keeps the text independent of the device
            // locale; with the default enum toString, a constant USER becomes "user".
            obj.put("source", playerTrackSource == null ? "" : playerTrackSource.toString().toLowerCase(Locale.ENGLISH));
            obj.put("ts_file", tsFileName == null ? "" : tsFileName);
            obj.put("duration", recordDurationSec);
            return obj;
        } catch (Throwable ex) {
            if (appLogger != null) {
                appLogger.logError(TAG, "createJSONObjectToSendToServer", ex);
            }
            return null;
        }
    }
}
