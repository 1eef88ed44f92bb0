/*
 * Takes a snapshot of what the video player presenter reports as the current background track: its
 * id, name, artist, source name, playlist and playback position in whole seconds. Every field
 * starts as an empty string or 0 and keeps that value when the presenter, its background track,
 * the player track or the playlist is null.
 */
package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.PlayerTrack;
import com.fm.core.TotalMainQTrack;
import com.fm.lib.player.VideoPlayerPresenter;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;

public class BackTrackInfo {

    public String track_id = "";
    public String track_name = "";
    public String artist = "";
    public String playlist_id = "";
    public String playlist_name = "";
    public String track_source = "";
    public int positionSec = 0;

    public BackTrackInfo(VideoPlayerPresenter videoPlayerPresenter) throws Throwable {
        ThreadType.checkNoVisualThread();

        if (videoPlayerPresenter!=null) {
            PlayerTrack playerTrack = null;
            TotalMainQTrack totalBackQTrack = videoPlayerPresenter.getCurrentBackgroundTrack();
            if (totalBackQTrack!=null) {
                playerTrack = totalBackQTrack.getPlayerTrack();
                if (playerTrack!=null) {
                    track_id = playerTrack.track.ident;
                    track_name = playerTrack.track.name;
                    artist = playerTrack.track.artist;
                    track_source = playerTrack.playerTrackSource.getName();
                    // The millisecond time is divided by 1000 and truncated, so 65432 ms gives
                    // positionSec 65.
                    Model<Long> currTimeModel = new Model<>(0L);
                    currTimeModel.setObject(videoPlayerPresenter.getCurrentTimeMsec());
                    positionSec =  (int) (currTimeModel.getObject()/1000);
                }
            }
            // The playlist is read only when a player track was found above, so a presenter
            // without a background track leaves both playlist fields empty.
            AnyPlaylist playlist = playerTrack!=null ? playerTrack.playlist : null;
            if (playlist!=null){
                playlist_id = playlist.getId();
                playlist_name = playlist.getName();
            }
        }

    }
}
