/*
 * Pairs a track identifier with the download queue category it came from, nested as a JSON value
 * inside a queue-rebuild row; extra keys in stored JSON are skipped rather than failing the parse.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.DownloadQueueTrackEnum;

/** The track the download service was busy with when the download queue was rebuilt. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderLogCurrDownloadingTrack {

    private String trackIdent;
    private DownloadQueueTrackEnum downloadQueueType;

    public OrderLogCurrDownloadingTrack() {
    }

    public String getTrackIdent() { return trackIdent; }
    public void setTrackIdent(String trackIdent) { this.trackIdent = trackIdent; }

    public DownloadQueueTrackEnum getDownloadQueueType() { return downloadQueueType; }
    public void setDownloadQueueType(DownloadQueueTrackEnum downloadQueueType) { this.downloadQueueType = downloadQueueType; }
}
