/*
 * Counts crashes in one sequence: each incCrashInfo call first resets the count when the previous
 * crash is older than the window, then adds one, and timeToStopApp compares the count with the
 * limit.
 */
package com.fm.libcore4all.utils;

/**
 * Counts crashes that follow each other, so the application stops restarting itself after too
 * many in a row. Handed to the platform with a restart request (and back to the restarted
 * application), so it is Jackson-friendly.
 */
public class CrashInfo {
    /**
     * A crash more than this long after the previous one starts a new sequence.
     */
    public static final long SEQUENCE_WINDOW_MS = 10 * 60 * 1000L;
    /**
     * The application is restarted at most this many times in one sequence.
     */
    public static final int MAX_CRASHES_IN_SEQUENCE = 5;

    public int crashSequenceCount = 0;
    public long lastCrashTimeMs = 0L;

    public CrashInfo() {
    }

    /**
     * Counts one more crash now.
     */
    public void incCrashInfo() {
        long now = System.currentTimeMillis();
        // A zero time means there was no earlier crash, so nothing resets. Example: a crash 11
        // minutes after the last one gives 660000 > 600000, so the count restarts and ends at 1.
        if (lastCrashTimeMs > 0 && now - lastCrashTimeMs > SEQUENCE_WINDOW_MS) {
            crashSequenceCount = 0;
        }
        crashSequenceCount++;
        lastCrashTimeMs = now;
    }

    /**
     * True once the sequence holds more crashes than MAX_CRASHES_IN_SEQUENCE.
     */
    public boolean timeToStopApp() {
        return crashSequenceCount > MAX_CRASHES_IN_SEQUENCE;
    }
}
