/*
 * Snapshot taken in the constructor by asking the player for each flag in turn; any exception the
 * player throws propagates out of the constructor. Position and duration are read only when a
 * current track exists. With no current track they stay 0, while the flags still reflect the
 * player.
 */
package com.fm.core;

import com.fm.lib.player.CustomPlayer;

/**
 * What the main window shows about the player, read once from the player: current track name and
 * artist, position and duration, and the player's flags. A null player gives an empty, stopped
 * snapshot.
 */
public class MainViewPlayerInfo {

    public String trackName = "";
    public String trackArtist = "";
    public long positionMs = 0;
    public long durationMs = 0;
    public boolean ready = false;
    public boolean playing = false;
    public boolean pause = false;
    public boolean stopped = true;
    public boolean blocked = false;
    public boolean silenceMode = false;

    public MainViewPlayerInfo(CustomPlayer player) throws Throwable {
        if (player != null) {
            ready = player.isReady();
            playing = player.isPlaying();
            pause = player.isPause();
            stopped = player.isStopped();
            blocked = player.isBlocked();
            silenceMode = player.isSilenceMode();
            TotalMainQTrack currentTrack = player.getCurrentTrack();
            // Each link from the current track down to its track is checked, since any of them may
            // be null.
            if (currentTrack != null && currentTrack.getPlayerTrack() != null && currentTrack.getPlayerTrack().getTrack() != null) {
                PlaylistBaseTrack track = currentTrack.getPlayerTrack().getTrack();
                // A null name or artist becomes empty text.
                trackName = track.name == null ? "" : track.name;
                trackArtist = track.artist == null ? "" : track.artist;
                positionMs = player.getCurrentTimeMsec();
                durationMs = player.getDurationMs();
            }
        }
    }
}
