/*
 * Serialisable segment record with public mutable fields. Equality uses url, start and duration,
 * while hashCode uses only url and start. This stays consistent because equal segments always
 * share both.
 */
package com.fm.core;

import java.io.Serializable;

/**
 * One segment (chunk) of a media playlist with its place in the whole track.
 */
public class MediaSegment implements Serializable {

    private static final long serialVersionUID = 1L;

    public String url = "";
    /** Where the segment starts in the track, ms. */
    public long startPositionMsec = 0;
    public long durationMsec = 0;

    public MediaSegment() {
    }

    /** Same url and same place in the track: the player reports the segment again, not a new one. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so a subclass instance can equal a plain MediaSegment.
        if (!(o instanceof MediaSegment)) return false;
        MediaSegment that = (MediaSegment) o;
        return startPositionMsec == that.startPositionMsec
                && durationMsec == that.durationMsec
                && (url == null ? that.url == null : url.equals(that.url));
    }

    @Override
    public int hashCode() {
        int h = url == null ? 0 : url.hashCode();
        // Folds the 64-bit start into 32 bits the same way Long.hashCode does.
        return 31 * h + (int) (startPositionMsec ^ (startPositionMsec >>> 32));
    }

    @Override
    public String toString() {
        return "MediaSegment{" + url + ", start=" + startPositionMsec + " ms, duration=" + durationMsec + " ms}";
    }
}
