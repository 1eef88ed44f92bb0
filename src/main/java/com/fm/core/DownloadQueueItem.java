/*
 * Wraps a DownloadingTrack and reads track facts through it. Whenever the downloading track or its
 * track is missing, it returns null, empty text or zero, so callers never have to check both.
 * updatePlaylistBaseTrack swaps the track inside the shared DownloadingTrack. cloneMeAsSafe makes
 * a copy whose track state is separate from the queue entry.
 */
package com.fm.core;

import com.fm.core.enums.DownloadQueueTrackEnum;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.Serializable;

/**
 * One entry of the download queue: the downloading track and, once the download service took it,
 * its stored download state.
 */
public class DownloadQueueItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = DownloadQueueItem.class.getName();

    private DownloadingTrack downloadingTrack;
    /**
     * Null until setTrackInfo is called. While it is null, the track's own loaded flag stands in
     * for the cache state.
     */
    private TrackInfo trackInfo;

    public DownloadQueueItem() {
    }

    public DownloadQueueItem(DownloadingTrack downloadingTrack) {
        this.downloadingTrack = downloadingTrack;
    }

    public DownloadingTrack getDownloadingTrack() { return downloadingTrack; }

    public TrackInfo getTrackInfo() { return trackInfo; }
    public void setTrackInfo(TrackInfo trackInfo) { this.trackInfo = trackInfo; }

    private PlaylistBaseTrack track() {
        return downloadingTrack == null ? null : downloadingTrack.getTrack();
    }

    public String getTrackIdent() {
        PlaylistBaseTrack t = track();
        return t == null ? null : t.getTrackIdent();
    }

    public String getTrackName() {
        PlaylistBaseTrack t = track();
        // Gives empty text, not null, for a missing track, unlike getTrackIdent.
        return t == null ? "" : t.name;
    }

    /** Url of the variant the track must have. */
    public String getUrlMustBe() {
        PlaylistBaseTrack t = track();
        return (t == null || t.trackQualityDescrMustBe == null) ? null : t.trackQualityDescrMustBe.url;
    }

    /** Size of the download, bytes. */
    public long getTrackDataSize() {
        if (downloadingTrack == null) {
            return 0;
        }
        // The download's own size wins when it is known; otherwise the track's expected size is
        // used. For example, dataSize 0 with getDataSizeMustBe 5000 gives 5000, and both missing
        // gives 0.
        if (downloadingTrack.getDataSize() > 0) {
            return downloadingTrack.getDataSize();
        }
        PlaylistBaseTrack t = track();
        return t == null ? 0 : t.getDataSizeMustBe();
    }

    public DownloadQueueTrackEnum getDownloadQueueTrackEnum() {
        return downloadingTrack == null ? null : downloadingTrack.getDownloadQueueTrackEnum();
    }

    /** Takes the freshly stored track (null is ignored). */
    public void updatePlaylistBaseTrack(PlaylistBaseTrack updated) {
        if (updated != null && downloadingTrack != null) {
            // The DownloadingTrack object is changed in place, so every holder of that object sees
            // the new track.
            downloadingTrack.setTrack(updated);
        }
    }

    /** Whether the track really needs a download now, judged by the stored cache state. */
    public boolean isNeedToReDownloadTrackReally() {
        PlaylistBaseTrack t = track();
        if (t == null) {
            return false;
        }
        // Stored cache state outranks the track flag: trackInfo reporting cached while
        // track.loaded is false counts as cached.
        boolean cached = trackInfo != null ? trackInfo.isCached() : t.loaded;
        return PlaylistBaseTrack.isNeedToReDownload(t, cached);
    }

    public static boolean isMainOrBackSchedule(DownloadQueueItem item) {
        if (item == null) {
            return false;
        }
        DownloadQueueTrackEnum e = item.getDownloadQueueTrackEnum();
        // A null enum, as when there is no downloading track, gives false.
        return e == DownloadQueueTrackEnum.MAIN_SCHEDULE || e == DownloadQueueTrackEnum.BACK_SCHEDULE;
    }

    /** Copy with its own downloading track (download state not carried over); null on failure (logged). */
    public DownloadQueueItem cloneMeAsSafe(IAppLogger appLogger) {
        try {
            // The new DownloadingTrack comes from copy(), which also clones the track, so changing
            // the copy leaves the queued entry untouched.
            return new DownloadQueueItem(downloadingTrack == null ? null : downloadingTrack.copy());
        } catch (Throwable ex) {
            if (appLogger != null) {
                appLogger.logError(TAG, "cloneMeAsSafe", ex);
            }
            return null;
        }
    }
}
