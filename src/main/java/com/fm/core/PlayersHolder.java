/*
 * Keeps one shared registry of player processes in two maps keyed by player uid and answers
 * whether a successfully started audio or video player is still reporting.
 * movePlayerFromInitializingToActiveAsSafe promotes a waiting entry on its first report.
 * updatePlayerByProcessesCmdHandlerAsSafe then refreshes that entry.
 * isPresentSuccessInitedActivePlayers compares the stored report times with the wall clock. Every
 * public method synchronizes on the single instance, so the two maps always change together, and
 * init empties both before a new set of players reports.
 */
package com.fm.core;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the separate player processes. A process waiting in the initializing players moves
 * to the active players on its first report, and only reports from active players are accepted
 * (a process left over from an earlier start is refused). An active player counts as alive while
 * it reported within ACTIVE_TIMEOUT_MS. This program starts no separate player process, so no
 * player is ever registered as initializing and no command waits for a player.
 */
public class PlayersHolder {

    private static final String TAG = PlayersHolder.class.getSimpleName();

    /**
     * A report at exactly 15 000 ms ago still counts as alive, because the check uses <=.
     */
    public static final long ACTIVE_TIMEOUT_MS = 15_000L;

    /**
     * Created eagerly; getInstance always returns this object, whatever subclasses exist.
     */
    private static final PlayersHolder INSTANCE = new PlayersHolder();

    /** One player process as the holder knows it. */
    private static class PlayerEntry {
        private String playerUid;
        private boolean audio;
        /**
         * Copied from the latest accepted report and false until one says otherwise; only entries
         * with true satisfy the alive check.
         */
        private volatile boolean successInited = false;
        /**
         * Wall-clock ms of the last accepted report, compared with System.currentTimeMillis; it
         * stays 0 until the entry is promoted.
         */
        private volatile long lastCommunicationTimeMs = 0;
    }

    /**
     * Entries waiting for their first report; no method here adds to this map.
     */
    private final Map<String, PlayerEntry> initializingPlayers = new HashMap<>();
    /**
     * Entries whose reports are accepted; an entry gets here only by promotion from
     * initializingPlayers.
     */
    private final Map<String, PlayerEntry> activePlayers = new HashMap<>();

    protected PlayersHolder() {
    }

    public static PlayersHolder getInstance() {
        return INSTANCE;
    }

    /** Forgets all players (a new app start). */
    public synchronized void init(boolean streamingMode) {
        // streamingMode is not read; clearing both maps means an entry from the previous start can
        // be neither promoted nor refreshed.
        initializingPlayers.clear();
        activePlayers.clear();
    }

    public synchronized void movePlayerFromInitializingToActiveAsSafe(IAppLogger appLogger, PlayerProcessStateDescr descr, long lastCommunicationTime) {
        try {
            if (descr != null) {
                // Removing before putting keeps a uid out of both maps at once; an unknown uid, or
                // a second call for the same uid, finds nothing and changes nothing.
                PlayerEntry entry = initializingPlayers.remove(descr.getPlayerUid());
                if (entry != null) {
                    // Only the time comes from the report here; successInited keeps its value
                    // until the next update, and the entry is stored under its own playerUid.
                    entry.lastCommunicationTimeMs = lastCommunicationTime;
                    activePlayers.put(entry.playerUid, entry);
                }
            }
        } catch (Throwable ex) {
            // Any throwable is logged with an empty message and swallowed, so the caller never
            // sees the failure.
            appLogger.logError(TAG, "", ex);
        }
    }

    /** Stores the report of an active player; false for unknown processes or on error (logged). */
    public synchronized boolean updatePlayerByProcessesCmdHandlerAsSafe(IAppLogger appLogger, PlayerProcessStateDescr descr, long lastCommunicationTime) {
        boolean success = false;
        try {
            if (descr != null) {
                // Only active entries are looked up, so a uid that is still initializing gives
                // false.
                PlayerEntry entry = activePlayers.get(descr.getPlayerUid());
                if (entry != null) {
                    entry.successInited = descr.isSuccessInited();
                    entry.lastCommunicationTimeMs = lastCommunicationTime;
                    success = true;
                }
            }
        } catch (Throwable ex) {
            appLogger.logError(TAG, "", ex);
        }
        return success;
    }

    /** Nothing to drop: no command waits for a player in this program (see the class comment). */
    public synchronized void clearOutDatedCommandsInPlayers() {
    }

    /** True when an alive active player of that kind (audio or video) started successfully. */
    public synchronized boolean isPresentSuccessInitedActivePlayers(boolean audio) {
        long now = System.currentTimeMillis();
        for (PlayerEntry entry : activePlayers.values()) {
            // Example: last report at 100 000 ms; at 115 000 the difference is 15 000 and the
            // player counts, at 115 001 it does not; a clock moved back gives a negative
            // difference, which counts as alive.
            if (entry.audio == audio && entry.successInited && now - entry.lastCommunicationTimeMs <= ACTIVE_TIMEOUT_MS) {
                return true;
            }
        }
        return false;
    }
}
