package com.fm.core;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registry of the separate player processes. A process the app starts is registered as
 * initializing (registerInitializingPlayer); its first report moves it to the active players, and
 * only reports from active players are accepted (a process left over from an earlier start is
 * refused). An active player counts as alive while it reported within ACTIVE_TIMEOUT_MS. Commands
 * waiting for a player are dropped after COMMAND_TIMEOUT_MS.
 */
public class PlayersHolder {

    private static final String TAG = PlayersHolder.class.getSimpleName();

    public static final long ACTIVE_TIMEOUT_MS = 15_000L;
    public static final long COMMAND_TIMEOUT_MS = 60_000L;

    private static final PlayersHolder INSTANCE = new PlayersHolder();

    /** One player process as the holder knows it. */
    public static class PlayerEntry {
        public final String playerUid;
        public final boolean audio;
        public volatile boolean successInited = false;
        public volatile long lastCommunicationTimeMs = 0;
        public final List<InterProcessCmdFtResults> pendingCommands = new ArrayList<>();

        public PlayerEntry(String playerUid, boolean audio) {
            this.playerUid = playerUid;
            this.audio = audio;
        }
    }

    private final Map<String, PlayerEntry> initializingPlayers = new HashMap<>();
    private final Map<String, PlayerEntry> activePlayers = new HashMap<>();
    private volatile boolean streamingMode = false;

    protected PlayersHolder() {
    }

    public static PlayersHolder getInstance() {
        return INSTANCE;
    }

    /** Forgets all players (a new app start). */
    public synchronized void init(boolean streamingMode) {
        this.streamingMode = streamingMode;
        initializingPlayers.clear();
        activePlayers.clear();
    }

    public boolean isStreamingMode() {
        return streamingMode;
    }

    public synchronized void registerInitializingPlayer(String playerUid, boolean audio) {
        if (playerUid != null) {
            initializingPlayers.put(playerUid, new PlayerEntry(playerUid, audio));
        }
    }

    public synchronized void movePlayerFromInitializingToActiveAsSafe(IAppLogger appLogger, PlayerProcessStateDescr descr, long lastCommunicationTime) {
        try {
            if (descr != null) {
                PlayerEntry entry = initializingPlayers.remove(descr.getPlayerUid());
                if (entry != null) {
                    entry.lastCommunicationTimeMs = lastCommunicationTime;
                    activePlayers.put(entry.playerUid, entry);
                }
            }
        } catch (Throwable ex) {
            appLogger.logError(TAG, "", ex);
        }
    }

    /** Stores the report of an active player; false for unknown processes or on error (logged). */
    public synchronized boolean updatePlayerByProcessesCmdHandlerAsSafe(IAppLogger appLogger, PlayerProcessStateDescr descr, long lastCommunicationTime) {
        boolean success = false;
        try {
            if (descr != null) {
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

    public synchronized void addCommandForPlayer(String playerUid, InterProcessCmdFtResults command) {
        PlayerEntry entry = activePlayers.get(playerUid);
        if (entry != null && command != null) {
            entry.pendingCommands.add(command);
        }
    }

    /** Takes (and removes) the commands waiting for the player. */
    public synchronized List<InterProcessCmdFtResults> takeCommandsForPlayer(String playerUid) {
        List<InterProcessCmdFtResults> result = new ArrayList<>();
        PlayerEntry entry = activePlayers.get(playerUid);
        if (entry != null) {
            result.addAll(entry.pendingCommands);
            entry.pendingCommands.clear();
        }
        return result;
    }

    public synchronized void clearOutDatedCommandsInPlayers() {
        long now = System.currentTimeMillis();
        for (PlayerEntry entry : activePlayers.values()) {
            Iterator<InterProcessCmdFtResults> iterator = entry.pendingCommands.iterator();
            while (iterator.hasNext()) {
                if (now - iterator.next().getCreateTimeMs() > COMMAND_TIMEOUT_MS) {
                    iterator.remove();
                }
            }
        }
    }

    /** True when an alive active player of that kind (audio or video) started successfully. */
    public synchronized boolean isPresentSuccessInitedActivePlayers(boolean audio) {
        long now = System.currentTimeMillis();
        for (PlayerEntry entry : activePlayers.values()) {
            if (entry.audio == audio && entry.successInited && now - entry.lastCommunicationTimeMs <= ACTIVE_TIMEOUT_MS) {
                return true;
            }
        }
        return false;
    }
}
