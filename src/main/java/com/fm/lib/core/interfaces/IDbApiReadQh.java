/*
 * Read-only database access for the queue module: pending audio orders, single orders and tracks
 * by key, playlist loading in stored or shuffled order, scheduled ads within a time window, and
 * the config setting.
 */
package com.fm.lib.core.interfaces;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AnyPlaylist;
import com.fm.core.AudioOrder;
import com.fm.core.ConfigSetting;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.ScheduledAd;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.List;

/**
 * Database reads the queue module needs.
 */
public interface IDbApiReadQh {

    /**
     * The caller supplies the logger and mapper on each call; limit caps how many orders are
     * requested.
     */
    List<AudioOrder> getNextOrderTrackToPlay(IAppLogger appLogger, ObjectMapper objectMapper, boolean tryPlayOnlineForOrders, int limit);

    AudioOrder getAudioOrderById(IAppLogger appLogger, ObjectMapper objectMapper, Long id) throws Throwable;

    PlaylistBaseTrack getTrackByIdent(String ident);

    AnyPlaylist loadPlaylistTracksAsSafe(AnyPlaylist playlist);

    AnyPlaylist loadPlaylistTracksShuffleAsSafe(AnyPlaylist playlist);

    List<ScheduledAd> loadScheduleAd(long timeStart, long timeEnd);

    ConfigSetting getConfigSettingAsSafe();
}
