/*
 * Holds a queued track with its queue reason, an optional order id, its progress and its size. The
 * constructor seeds dataSize from the track's expected size, so a size is known before any
 * download figure arrives; setDataSize overrides it later. copy() duplicates everything and clones
 * the track, so the copy can be changed without touching the original.
 */
package com.fm.core;

import com.fm.core.enums.DownloadQueueTrackEnum;

import java.io.Serializable;

/**
 * A track queued for download, with the reason it is queued, its progress and (for orders) the order id.
 */
public class DownloadingTrack implements Serializable {

    private static final long serialVersionUID = 1L;

    private PlaylistBaseTrack track;
    private DownloadQueueTrackEnum downloadQueueTrackEnum;
    /**
     * Null for tracks that were not queued with an order id, as the two-argument constructor
     * leaves it.
     */
    private Long audioOrderId;
    private int percentDone = 0;
    private long dataSize;

    public DownloadingTrack() {
    }

    public DownloadingTrack(PlaylistBaseTrack track, DownloadQueueTrackEnum downloadQueueTrackEnum) {
        this(track, downloadQueueTrackEnum, null);
    }

    public DownloadingTrack(PlaylistBaseTrack track, DownloadQueueTrackEnum downloadQueueTrackEnum, Long audioOrderId) {
        this.track = track;
        this.downloadQueueTrackEnum = downloadQueueTrackEnum;
        this.audioOrderId = audioOrderId;
        this.dataSize = track == null ? 0 : track.getDataSizeMustBe();
    }

    public PlaylistBaseTrack getTrack() { return track; }
    public void setTrack(PlaylistBaseTrack track) { this.track = track; }

    public DownloadQueueTrackEnum getDownloadQueueTrackEnum() { return downloadQueueTrackEnum; }

    public Long getAudioOrderId() { return audioOrderId; }

    public int getPercentDone() { return percentDone; }
    /**
     * Clamped to 0..100; for example, 130 gives 100 and -5 gives 0.
     */
    public void setPercentDone(int percentDone) { this.percentDone = Math.max(0, Math.min(100, percentDone)); }

    public long getDataSize() { return dataSize; }
    public void setDataSize(long dataSize) { this.dataSize = dataSize; }

    /** Copy with a copied track. */
    public DownloadingTrack copy() {
        // Going through the constructor recomputes dataSize from the cloned track, so it is
        // overwritten right after with this object's value.
        DownloadingTrack c = new DownloadingTrack(track == null ? null : track.clone(), downloadQueueTrackEnum, audioOrderId);
        c.percentDone = percentDone;
        c.dataSize = dataSize;
        return c;
    }
}
