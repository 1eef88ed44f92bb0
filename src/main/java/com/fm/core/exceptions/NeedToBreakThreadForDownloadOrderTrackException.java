/*
 * A checked exception with pass-through constructors that each method throwing it must declare;
 * DownloadResult mirrors it as HAS_NEED_TO_BREAK_THREAD_FOR_DOWNLOAD_ORDER_TRACK_EXCEPTION.
 */
package com.fm.core.exceptions;

/**
 * Thrown while a track is downloaded when an order track waits in the download queue, so the download must give way.
 */
public class NeedToBreakThreadForDownloadOrderTrackException extends Exception {

    public NeedToBreakThreadForDownloadOrderTrackException() {
        super();
    }

    public NeedToBreakThreadForDownloadOrderTrackException(String message) {
        super(message);
    }
}
