/*
 * Captures a snapshot of what a CustomPlayer is playing: track ident, name, artist, source name,
 * playback position in whole seconds, and the playlist id and name. Each field keeps its
 * empty-string or zero default when the player, its current track, the player track or the
 * playlist is missing.
 */
package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.PlayerTrack;
import com.fm.core.TotalMainQTrack;
import com.fm.lib.player.CustomPlayer;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;

public class MainTrackInfo {

    public String track_id = "";
    public String track_name = "";
    public String artist = "";
    public String playlist_id = "";
    public String playlist_name =  "";
    public String track_source = "";
    public int positionSec = 0;

    public MainTrackInfo(CustomPlayer customPlayer) throws Throwable {

        // The thread check runs first, before any player state is read.
        ThreadType.checkNoVisualThread();

        if(customPlayer != null){
            PlayerTrack playerTrack = null;
            TotalMainQTrack totalMainQTrack = customPlayer.getCurrentTrack();
            if(totalMainQTrack != null){

                playerTrack = totalMainQTrack.getPlayerTrack();
                if(playerTrack != null){

                    track_id = playerTrack.track.ident;
                    track_name = playerTrack.track.name;
                    artist = playerTrack.track.artist;
                    track_source = playerTrack.playerTrackSource.getName();

                    Model<Long> currTimeModel = new Model<Long>(0L);
                    currTimeModel.setObject(customPlayer.getCurrentTimeMsec());

                    // Milliseconds are divided by 1000 with truncation before the cast to int; for
                    // example, 12,345 ms gives 12 seconds.
                    positionSec =(int)  (currTimeModel.getObject() / 1000);
                }
            }

            AnyPlaylist anyPlaylist = null;
            // The playlist is taken from the same player track that filled the track fields, and
            // only when that player track exists.
            if(playerTrack != null){
                anyPlaylist = playerTrack.playlist;
            }

            if(anyPlaylist != null){

                playlist_id = anyPlaylist.getId() ;
                playlist_name = anyPlaylist.getName();
            }
        }
    }
}
