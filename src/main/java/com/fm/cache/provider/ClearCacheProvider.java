/*
 * Reads playlists of the given types from the database with their tracks loaded. It turns them
 * into either a flat list of distinct tracks or a map from playlist id to its set of track idents.
 * Comparing two such maps, one taken before an update and one after, tells whether the main or
 * background schedules changed. The class holds no state of its own; every read goes through the
 * database adapter from CcModuleInitializer, and read failures propagate to the caller.
 */
package com.fm.cache.provider;

import com.fm.cache.core.interfaces.IDbApiReadCC;
import com.fm.cache.start.CcModuleInitializer;
import com.fm.core.AnyPlaylist;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Snapshots of the scheduled content, taken before and after a content update, so the update
 * can tell whether the schedules or the announces changed.
 */
public class ClearCacheProvider {

    private static final String TAG = ClearCacheProvider.class.getName();

    /**
     * Declared volatile for the double-checked creation in getInstance.
     */
    private static volatile ClearCacheProvider instance;

    protected ClearCacheProvider() {
    }

    public static ClearCacheProvider getInstance() {
        if (instance == null) {
            synchronized (ClearCacheProvider.class) {
                if (instance == null) {
                    instance = new ClearCacheProvider();
                }
            }
        }
        return instance;
    }

    /**
     * @param funcCaller who asks, for the log
     * @return the playlists of the main and the background schedule, with their tracks loaded
     */
    public List<AnyPlaylist> collectMainBackSchedulesPlaylist(String funcCaller) throws Throwable {
        // Uses the same loading helper as getTracksForPlaylistsByType, so both see playlists with
        // their tracks loaded wherever the database delivers them.
        List<AnyPlaylist> playlists = loadPlaylistsWithTracks(Arrays.asList(
                AbstractPlaylistTypeStrEnum.MAIN_SCHEDULE, AbstractPlaylistTypeStrEnum.BACK_SCHEDULE));
        getAppLogger().info(TAG, String.format("collectMainBackSchedulesPlaylist: caller = %s, playlists = %s",
                funcCaller, playlists.size()));
        return playlists;
    }

    /**
     * @return the tracks of every playlist of the given types, each track once, in playlist order
     */
    public List<PlaylistBaseTrack> getTracksForPlaylistsByType(List<AbstractPlaylistTypeStrEnum> types) throws Throwable {
        // Keyed by ident so that a track held by several playlists appears once; insertion order
        // keeps the place where it first appeared.
        LinkedHashMap<String, PlaylistBaseTrack> tracks = new LinkedHashMap<>();
        for (AnyPlaylist playlist : loadPlaylistsWithTracks(types)) {
            // A playlist without loaded tracks adds nothing instead of failing.
            if (playlist.getTracks() == null || playlist.getTracks().getTrackList() == null) {
                continue;
            }
            for (PlaylistBaseTrack track : playlist.getTracks().getTrackList()) {
                // For example, playlists [t1,t2] and [t2,t3] give t1, t2, t3. A null ident is also
                // kept once, under the null key.
                if (track != null && !tracks.containsKey(track.getTrackIdent())) {
                    tracks.put(track.getTrackIdent(), track);
                }
            }
        }
        return new ArrayList<>(tracks.values());
    }

    /**
     * The schedules changed when a playlist came or went, or a playlist's set of tracks differs.
     * The order of playlists and tracks does not count (a reshuffle is no change). A null list
     * counts as empty.
     */
    public boolean isMainBackSchedulesWasChanged(String funcCaller, List<AnyPlaylist> playlistsOld,
                                                 List<AnyPlaylist> playlistsActual) {
        // Example: old {P1:{t1,t2}} against new {P1:{t2,t1}} is no change, while dropping t2 or
        // adding a playlist P2 is a change. A null list and an empty list compare equal.
        boolean changed = !describe(playlistsOld).equals(describe(playlistsActual));
        getAppLogger().info(TAG, String.format("isMainBackSchedulesWasChanged: caller = %s, changed = %s", funcCaller, changed));
        return changed;
    }

    /**
     * @return playlist id to the idents of its tracks
     */
    protected Map<String, Set<String>> describe(List<AnyPlaylist> playlists) {
        // Sets drop both duplicates and order, so a track listed twice in one playlist counts
        // once.
        Map<String, Set<String>> result = new HashMap<>();
        if (playlists != null) {
            for (AnyPlaylist playlist : playlists) {
                if (playlist == null) {
                    continue;
                }
                Set<String> idents = new HashSet<>();
                if (playlist.getTracks() != null && playlist.getTracks().getTrackList() != null) {
                    for (PlaylistBaseTrack track : playlist.getTracks().getTrackList()) {
                        if (track != null) {
                            idents.add(track.getTrackIdent());
                        }
                    }
                }
                // A second playlist with the same id overwrites the first one in the map.
                result.put(playlist.getId(), idents);
            }
        }
        return result;
    }

    protected List<AnyPlaylist> loadPlaylistsWithTracks(List<AbstractPlaylistTypeStrEnum> types) throws Throwable {
        IDbApiReadCC dbRead = getDbApiRead();
        List<AnyPlaylist> result = new ArrayList<>();
        // Database failures here and in loadPlaylistTracks propagate to the caller.
        List<AnyPlaylist> playlists = dbRead.getPlaylistsByTypes(types);
        if (playlists != null) {
            for (AnyPlaylist playlist : playlists) {
                if (playlist != null) {
                    AnyPlaylist loaded = dbRead.loadPlaylistTracks(playlist);
                    // When loading returns null the bare playlist is kept, so it still counts as
                    // present; its tracks are then whatever it held before loading.
                    result.add(loaded != null ? loaded : playlist);
                }
            }
        }
        return result;
    }

    protected IDbApiReadCC getDbApiRead() {
        return CcModuleInitializer.getInstance().getDbApiRead();
    }

    protected IAppLogger getAppLogger() {
        return CcModuleInitializer.getInstance().getAppLogger();
    }
}
