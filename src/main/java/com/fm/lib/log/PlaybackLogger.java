/*
 * Records each played chunk as a row in a playing-log table. addRecord builds a PlayingLog from
 * the request path, the track and two playlist lookups through DbApiRead, then inserts it while
 * holding a lock on the DbApiWrite object. Each call first passes through addDebugInfoToLog, which
 * writes to the spam log at most once per interval, keeping the last write time in an AtomicLong
 * shared by every call on the same instance. Database and logger access go through protected
 * getters that resolve from Provider. Statistic file names are built separately by getLogFileName.
 */
package com.fm.lib.log;

import com.fm.core.PlayerTrack;
import com.fm.core.PlayingLog;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.enums.ContentKind;
import com.fm.core.enums.ContentType;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ConvertUtils;

import io.reactivex.annotations.NonNull;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class PlaybackLogger {
    private final static String TAG = PlaybackLogger.class.getName();

    /**
     * The pattern gives year-month-day, a literal T, then 24-hour time to seconds, with no time
     * zone, in the English locale.
     */
    private final static SimpleDateFormat COMMOM_LOG_FORMAT_DATE_FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

    // smart spam logging
    private static final long ADD_TO_SPAM_LOG_INTERVAL_MS = 15 * 1_000;
    /**
     * Starts at 0, so the first call on a new instance sees a huge difference and always writes to
     * the spam log.
     */
    private final AtomicLong lastRecToLogTimeMs = new AtomicLong(0);


    // to one table
    public void addRecord(String request, @NonNull PlayerTrack track, ContentType contentType) throws Throwable {
        ThreadType.checkNoVisualThread();
        long currTime = System.currentTimeMillis();
        addDebugInfoToLog(currTime);

        // An explicit contentType takes priority, and the track's own type is used only when null
        // is passed.
        ContentType type = contentType;
        if (contentType == null) {
            type = track.getContentType();
        }
        PlayingLog playingLog = new PlayingLog();

        // data
        playingLog.setLocalDataTimeMs(currTime);
        // content type
        playingLog.setContentType(type);
        // source of the track
        playingLog.setPlayerTrackSource(track.getPlayerTrackSource());
        // real playlist
        String realPlaylistId = getDbApiRead().getRealPlaylistId(track.track, track.playlist);
        playingLog.setRealPlaylistIdent(realPlaylistId);
        // chunk name
        playingLog.setTsFileName(getTsFileName(request));
        // track ident
        playingLog.setTrackIdent(track.getTrack().getTrackIdent());
        // all playlists
        List<String> realPlaylistIds = getDbApiRead().getAllRealPlaylistIds(track.track, track.playlist);
        playingLog.setPlaylistIds(realPlaylistIds);
        // track duration
        long recDuration = defineRecorDurationByTrack(track.track);
        // The duration comes from defineRecorDurationByTrack, so it is 0 for silence and unknown
        // types.
        playingLog.setRecordDurationSec(recDuration);

        // The lock is whatever object getDbApiWrite returns at that moment. The single record is
        // wrapped in a list because the insert takes a list.
        synchronized (getDbApiWrite()) { // you should work with sqlite in single thread
            getDbApiWrite().playingLogInsert(Arrays.asList(playingLog));
        }
    }

    // tracking & logging (smart mode: writes to the spam log only if ADD_TO_SPAM_LOG_INTERVAL_MS has passed since the last write)
    protected void addDebugInfoToLog(long currTime) {
        String currTimeAsStr = ConvertUtils.getInstance().convertDateToStr(new Date(currTime));
        String message = "PlaybackLogger: addRecord: "
                + String.format("currTime = %s", currTimeAsStr);

        Provider.getPlatformWrapper().getVisualUtils().isAndroid();

        long currTimeMs = System.currentTimeMillis();
        // Example: if the last write was at 100000 ms, a call at 112000 ms gives 12000 and logs
        // nothing, while a call at 115000 ms gives 15000, logs, and stores 115000.
        long diffMs = currTimeMs - lastRecToLogTimeMs.get(); // ms
        if (diffMs >= ADD_TO_SPAM_LOG_INTERVAL_MS) {
            lastRecToLogTimeMs.set(currTimeMs);
            message = message + "\n" + String.format("Records about chunks is writting to spam log with interval = %s ms", ADD_TO_SPAM_LOG_INTERVAL_MS);
            getAppLogger().infoForSpamLog(TAG, message, null);
        }
    }

    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    /**
     * Video takes the track's own durationSeconds. MUSIC, KARAOKE and AUDIO_ORDER get a fixed 10
     * seconds. Silence, any other type, a null track or a null type all give 0.
     */
    protected long defineRecorDurationByTrack(PlaylistBaseTrack track) {
        long result = 0;
        if (track == null) {
            return result;
        }
        ContentType contentType = track.getContentType();
        if (contentType == null) {
            return result;
        }
        if (contentType.isVideo()) {
            result = track.durationSeconds;
        } else if (!ContentType.SILENCE.equals(contentType)) {
            if (ContentType.MUSIC.equals(contentType)
                || ContentType.KARAOKE.equals(contentType)
                || ContentType.AUDIO_ORDER.equals(contentType)) {
                result = 10L;
            }
        }
        return result;
    }

    private String buildLogString(String request, @NonNull PlayerTrack track,
                                  @NonNull ContentType contentType) throws Throwable {

        ThreadType.checkNoVisualThread();
        long now = System.currentTimeMillis();
        String[] parts = request.split("/");
        StringBuilder logLine = new StringBuilder();
        logLine
                .append(COMMOM_LOG_FORMAT_DATE_FORMATTER.format(new Date(now)))
                .append("\t")
                .append(parts[parts.length-1])
                .append("\t")
                .append(contentType.toString().toLowerCase())
                .append("\t")
                .append(track.getPlayerTrackSource().toString().toLowerCase());
        return logLine.toString();
    }

    /**
     * Returns the last segment after splitting on slashes, for example "live/seg/chunk12.ts" gives
     * "chunk12.ts". A request without a slash comes back whole, and a trailing slash is ignored
     * because split drops trailing empty strings.
     */
    protected  String getTsFileName(String request) {
        String[] parts = request.split("/");
        String tsFileName = parts[parts.length - 1];
        return tsFileName;
    }

    protected DbApiWrite getDbApiWrite() {
        return Provider.getAppWrapper().getDbApi().getDbApiWrite();
    }

    protected DbApiRead getDbApiRead() {
        return Provider.getAppWrapper().getDbApi().getDbApiRead();
    }

    /**
     * Example: true with VIDEO gives "stat_video_<millis>.json", and false with any other kind,
     * null included, gives "stat_<millis>.log". Two calls in the same millisecond produce the same
     * name.
     */
    public String getLogFileName(boolean statisticFormatAsJson, ContentKind contentKind) {
        String ext = ".log";
        if (statisticFormatAsJson) {
            ext = ".json";
        }
        String result = "";
        if (contentKind == ContentKind.VIDEO) {
            result = "stat_video_" + System.currentTimeMillis() + ext;
        } else {
            result = "stat_" + System.currentTimeMillis() + ext;
        }
        return result;
    }

}
