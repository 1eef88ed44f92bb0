/*
 * Carries the report a player process sends back and turns its JSON into a bean through one static
 * parse helper. The helper returns null rather than throwing, so callers must check for null
 * before reading fields. In a parsed report, any missing keys keep the field defaults. The setter,
 * which Jackson also uses, keeps the commands list non-null, so a report with commandsFtResults
 * null still gives an empty list.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The state a separate player process reports to the app: which process it is (playerUid), whether
 * it plays audio or video, whether its player started successfully, and the commands it executed.
 * <p>
 * JSON (POST body from the player process): {"playerUid":"...","audio":true,"successInited":true,
 * "commandsFtResults":[...]}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerProcessStateDescr {

    private static final String TAG = PlayerProcessStateDescr.class.getSimpleName();

    private String playerUid = "";
    /**
     * A report without an audio key is taken as audio, because the default is true.
     */
    private boolean audio = true;
    private boolean successInited = false;
    private List<InterProcessCmdFtResults> commandsFtResults = new ArrayList<>();

    public PlayerProcessStateDescr() {
    }

    /** Parsed report, or null for empty text or on error (logged). */
    public static PlayerProcessStateDescr createByJsonAsSafe(IAppLogger appLogger, ObjectMapper objectMapper, String json) {
        PlayerProcessStateDescr result = null;
        try {
            // Blank or whitespace-only text is skipped without logging and gives null, the same as
            // a parse error.
            if (json != null && !json.trim().isEmpty()) {
                result = objectMapper.readValue(json, PlayerProcessStateDescr.class);
            }
        } catch (Throwable ex) {
            // Parse errors and a null mapper both end here; the error is logged and the method
            // returns null.
            appLogger.logError(TAG, "", ex);
        }
        return result;
    }

    public String getPlayerUid() { return playerUid; }
    public void setPlayerUid(String playerUid) { this.playerUid = playerUid; }

    public boolean isAudio() { return audio; }
    public void setAudio(boolean audio) { this.audio = audio; }

    public boolean isSuccessInited() { return successInited; }
    public void setSuccessInited(boolean successInited) { this.successInited = successInited; }

    public List<InterProcessCmdFtResults> getCommandsFtResults() { return commandsFtResults; }
    public void setCommandsFtResults(List<InterProcessCmdFtResults> commandsFtResults) {
        this.commandsFtResults = commandsFtResults == null ? new ArrayList<InterProcessCmdFtResults>() : commandsFtResults;
    }
}
