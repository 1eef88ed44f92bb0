// STAND-IN: this factory stands in for the platform's player factory (real audio/video players
// such as VLC or JavaFX media). It hands out ClockPlayer, which plays items by the clock without
// sound or picture and prints what it plays.
package com.fm.stubs.player;

import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.lib.platform.Interfaces.IPlayerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates clock players (PlayerProvider keeps each until it releases it) and can tell whether any
 * of them is playing now, which is what the desktop platform reports as "music active".
 */
public class ClockPlayerFactory implements IPlayerFactory {

    private final List<ClockPlayer> created = new CopyOnWriteArrayList<>();

    @Override
    public PlayerInterfaces.Player createAudioPlayer() throws Throwable {
        forgetReleased();
        ClockPlayer player = new ClockPlayer(0);
        created.add(player);
        return player;
    }

    @Override
    public PlayerInterfaces.Player createVideoPlayer() throws Throwable {
        forgetReleased();
        ClockPlayer player = new ClockPlayer(1);
        created.add(player);
        return player;
    }

    /**
     * @return true when a player made here is playing now (the platform's "music active")
     */
    public boolean isAnyPlaying() {
        for (ClockPlayer player : created) {
            if (player.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    private void forgetReleased() {
        for (ClockPlayer player : created) {
            if (player.isReleased()) {
                created.remove(player);
            }
        }
    }
}
