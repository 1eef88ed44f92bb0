/*
 * Provides a java.util.logging Formatter that outputs only the record's message after
 * formatMessage, without any timestamp or level. It also holds a static helper that snapshots a
 * CustomPlayer into a PlayerState and serializes it with the app's Jackson mapper. The helper
 * returns error text instead of throwing.
 */
package com.fm.lib.log;

import com.fm.lib.app.Provider;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.player.PlayerState;
import com.fm.libcore4all.utils.StringUtils;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class PlayerStateFormatter extends Formatter {

    @Override
    public String format(LogRecord r) {
        return formatMessage(r);
    }

    public static String buildPlayerStateInfo(CustomPlayer player) {
        if (player == null) {
            return "player is null";
        }
        PlayerState playerState = new PlayerState(player);
        try {
            return Provider.getAppWrapper().getJacksonMapper().writeValueAsString(playerState);
        } catch (Exception e) {
            // Falls back to "unknown error" when the exception carries no message, so the returned
            // text always names a cause.
            String err = StringUtils.isEmpty(e.getMessage()) ? "unknown error" : e.getMessage();
            return "error saving PlayerState to json: " + err;
        }
    }
}
