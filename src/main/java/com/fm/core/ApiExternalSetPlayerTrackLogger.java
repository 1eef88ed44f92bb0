/*
 * Gathers the state of one external-API request to switch the player track and writes log lines
 * tagged with that request. The request facts are fixed at construction, while the switch progress
 * and the play-start result are set later through setters.
 */
package com.fm.core;

import com.fm.libcore4all.core.StartEndCode;
import com.fm.libcore4all.core.interfaces.IAppLogger;

/**
 * Follows one external-API request to switch the player to a given track: who asked and when,
 * the switch operation (started/finished) and whether playing started. Every step is written to
 * the app log with the request's track, client and time.
 */
public class ApiExternalSetPlayerTrackLogger {

    private static final String TAG = ApiExternalSetPlayerTrackLogger.class.getSimpleName();

    private final String trackId;
    private final String clientIP;
    private final boolean canBreakMe;
    private final long requestTime;

    /**
     * The field is volatile so that a value set by one thread is seen by threads reading it later.
     * It starts as a fresh StartEndCode, never null.
     */
    private volatile StartEndCode startEndSwitchinOperation = new StartEndCode();
    private volatile boolean successPlayingStart = false;

    public ApiExternalSetPlayerTrackLogger(String trackId, String clientIP, boolean canBreakMe, long requestTime) {
        this.trackId = trackId;
        this.clientIP = clientIP;
        this.canBreakMe = canBreakMe;
        this.requestTime = requestTime;
    }

    public void addInfoToLog(IAppLogger appLogger, String message) {
        // Each message is prefixed with the track id, client IP and raw request time in
        // milliseconds, so all lines of one request can be grouped.
        String line = String.format("[set track by external api: trackId = %s, clientIP = %s, requestTime = %s] %s",
                trackId, clientIP, requestTime, message);
        // With a null logger the message is dropped and no error is raised.
        if (appLogger != null) {
            appLogger.info(TAG, line);
        }
    }

    public String getTrackId() { return trackId; }

    public boolean isCanBreakMe() { return canBreakMe; }

    public StartEndCode getStartEndSwitchinOperation() { return startEndSwitchinOperation; }

    public void setStartEndSwitchinOperation(StartEndCode startEndSwitchinOperation) { this.startEndSwitchinOperation = startEndSwitchinOperation; }

    public boolean isSuccessPlayingStart() { return successPlayingStart; }

    public void setSuccessPlayingStart(boolean successPlayingStart) { this.successPlayingStart = successPlayingStart; }
}
