/*
 * Implements the cache module's database, configuration, queue, alert and session interfaces with
 * public in-memory maps, lists and flags, so a test sets fields before a call and reads them
 * afterwards. install registers instances of the inner classes and several lambdas with the
 * CcModuleInitializer singleton. Those inner classes and lambdas read the outer fields on every
 * call, so a field changed after install takes effect at once. Writes through DbWrite change the
 * tracks map and append idents to deletedTracks or markedNotLoaded, and update events collect in
 * updateEvents, leaving a record of what the module did.
 */
package com.fm.cache;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.cache.core.enums.CashedStateEnum;
import com.fm.cache.core.interfaces.IApplicationAlertsCC;
import com.fm.cache.core.interfaces.IConfigCC;
import com.fm.cache.core.interfaces.IDbApiReadCC;
import com.fm.cache.core.interfaces.IDbApiWriteCC;
import com.fm.cache.core.interfaces.IQueuesWrapperCC;
import com.fm.cache.core.interfaces.ISessionCC;
import com.fm.cache.start.CcModuleInitializer;
import com.fm.core.AnyPlaylist;
import com.fm.core.AudioOrder;
import com.fm.core.CheckUpdateTaskEventEnumWithCommand;
import com.fm.core.ConfigSetting;
import com.fm.core.OrderTrackCache;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.ProgressEventParam;
import com.fm.core.StatInfo;
import com.fm.core.TotalLoadedInfo;
import com.fm.core.TotalMainQTrack;
import com.fm.core.TrackList;
import com.fm.core.TrackQualityDescr;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.ApplicationAlertsType;
import com.fm.core.enums.AudioOrderCommandStateEnum;
import com.fm.core.enums.SaveTrackOperation;
import com.fm.core.enums.TrackLoadedStateEnum;
import com.fm.libcore4all.core.IAppLoggerEmpty;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory stand-ins for what the application hands to the cache module: a track table, the
 * playing tracks, the queues, the configuration. {@link #install()} hands them to
 * CcModuleInitializer.
 */
public class FakeCacheModule {

    /**
     * Keyed by ident and read by getTrackByIdent, getStreamCacheInfo and getAllTracks; insertion
     * order is kept, so getAllTracks returns tracks in the order they were put.
     */
    public final Map<String, PlaylistBaseTrack> tracks = new LinkedHashMap<>();
    /**
     * Keyed by the enum constant's name(), the key getPlaylistsByTypes looks up.
     */
    public final Map<String, List<AnyPlaylist>> playlistsByType = new LinkedHashMap<>();
    /**
     * getUnusedTracks returns a copy of this map whatever age it is asked for, so a caller
     * changing the result leaves this map as it was.
     */
    public final Map<String, Long> unusedTracks = new LinkedHashMap<>();
    public final Set<String> advertTracks = new HashSet<>();
    /**
     * Its keys are what getPlaylistIdentsToDelete returns, and getPlaylistsByIdents maps idents
     * back through it, giving a null element for an ident not in it.
     */
    public final Map<String, AnyPlaylist> playlistsToDelete = new LinkedHashMap<>();
    /**
     * Idents isTrackEnableToDel refuses, whatever playlists are passed to it.
     */
    public final Set<String> heldByOtherPlaylists = new HashSet<>();
    /**
     * These lists keep call order and duplicates, one entry per call.
     */
    public final List<String> deletedPlaylists = new ArrayList<>();
    public final List<String> deletedTracks = new ArrayList<>();
    public final List<String> markedNotLoaded = new ArrayList<>();
    public final List<CheckUpdateTaskEventEnumWithCommand> updateEvents = new ArrayList<>();
    /**
     * Returned as they stand by getCachedTracksStats and getCachedTracksSizeStats;
     * CacheProvidersTest replaces them between state checks and treats counts of (5, 5) as all
     * tracks cached.
     */
    public StatInfo counts = new StatInfo(0, 0);
    public StatInfo sizes = new StatInfo(0, 0);
    /**
     * Each flag is only ever set to true here, never reset.
     */
    public boolean schedulesDeleted;
    /**
     * Set by both clearAllQueues and getQueuesContainerBackVideoClear, so true does not tell which
     * of them ran.
     */
    public boolean queuesCleared;
    public boolean checkUpdateInfoCleared;
    public boolean licenseKeyEmpty;
    /**
     * Null means nothing is playing; otherwise each call of install's supplier wraps a new loaded
     * track of this ident in a new TotalMainQTrack.
     */
    public String playingNow;
    /**
     * Handed out as the same objects, so changes a caller makes to them show here.
     */
    public TrackList nearTimeQueue = new TrackList();
    public List<PlayerTrack> scheduledTracks = new ArrayList<>();

    public File cacheFolder;
    /**
     * Returned for both the track cache and the order cache size.
     */
    public long availableCacheSize = Long.MAX_VALUE / 4;
    /**
     * In megabytes; 0 reserves no disk space.
     */
    public long alwaysFreeMb = 0;

    public FakeCacheModule(File cacheFolder) {
        this.cacheFolder = cacheFolder;
    }

    /**
     * Sets only ident and loaded; every other field keeps its PlaylistBaseTrack default.
     */
    public static PlaylistBaseTrack track(String ident, boolean loaded) {
        PlaylistBaseTrack track = new PlaylistBaseTrack();
        track.ident = ident;
        track.loaded = loaded;
        return track;
    }

    /**
     * The wrapped track is always marked loaded.
     */
    public static PlayerTrack playerTrack(String ident) {
        PlayerTrack playerTrack = new PlayerTrack();
        playerTrack.track = track(ident, true);
        return playerTrack;
    }

    /**
     * Each call builds a new logger and new inner instances; the lambdas capture this object, so
     * licenseKeyEmpty and playingNow are read when the module calls them, not at install. The
     * six-argument schedule callback returns an empty list for any request.
     */
    public void install() {
        IAppLogger logger = new IAppLoggerEmpty();
        CcModuleInitializer.getInstance().init(logger, null, null, new DbRead(), new DbWrite(),
                () -> playingNow == null ? null : totalMainQTrack(playerTrack(playingNow)),
                () -> null,
                new Config(), new Alerts(), new Queues(), new ObjectMapper(),
                () -> { },
                new com.fm.cache.core.interfaces.IDownloadQueueCC() {
                    // Nothing is ever queued here, so remove always reports false.
                    public boolean remove(String trackIdent) { return false; }
                    public void clear() { }
                },
                null,
                null,
                event -> updateEvents.add(event),
                new ISessionCC() {
                    public void clearCheckUpdateInfo() { checkUpdateInfoCleared = true; }
                    public void saveSessionToPreferences() { }
                },
                () -> licenseKeyEmpty,
                () -> null,
                null,
                (appLogger, useMainSchedule, runtimeCache, startTime, durationSec, trackLimit) -> Collections.emptyList(),
                () -> { });
    }

    /**
     * Lifetimes are fixed: unused order tracks live 3600 seconds and the playing queue is kept 1
     * hour.
     */
    class Config implements IConfigCC {
        public File getFileCacheFolder() { return cacheFolder; }
        public long getAvailableCacheSize() { return availableCacheSize; }
        public long getAvailableOrderCacheSize() { return availableCacheSize; }
        public long getAlwaysFreeDiskSpacePlaceInMb() { return alwaysFreeMb; }
        public int getUnusedOrderTrackLifeTimeInSeconds() { return 3600; }
        public int getPlayingQueueDurationForNotClearHours() { return 1; }
    }

    /**
     * Alerts are neither stored nor counted, so they can't be checked through this class.
     */
    class Alerts implements IApplicationAlertsCC {
        public String getCacheStateErrAndUpdateAlerts(CashedStateEnum cacheState) { return ""; }
        public void publishClearCacheProgress(int percent) { }
        public void clearAlert(ApplicationAlertsEnum applicationAlertsEnum) { }
        public void setAlert(ApplicationAlertsEnum applicationAlertsEnum, String text, ApplicationAlertsType subtype) { }
        public void setProgressAlert(ApplicationAlertsEnum e, ApplicationAlertsType t, ProgressEventParam p) { }
    }

    class Queues implements IQueuesWrapperCC {
        public void getQueuesContainerBackVideoClear() { queuesCleared = true; }
        public List<PlayerTrack> getMainBackScheduledTracks() { return scheduledTracks; }
        public TrackList getAllTracksToPlayInNearTime() { return nearTimeQueue; }
        public void clearAllQueues() { queuesCleared = true; }
    }

    class DbRead implements IDbApiReadCC {
        public StatInfo getCachedTracksSizeStats() { return sizes; }
        public StatInfo getCachedTracksStats() { return counts; }
        public ConfigSetting getConfigSettingAsSafe() { return null; }
        public List<String> getPlaylistIdentsToDelete() { return new ArrayList<>(playlistsToDelete.keySet()); }
        public List<AudioOrder> getNextOrderTrackToPlay(IAppLogger l, ObjectMapper m, boolean online, int limit) { return null; }
        public PlaylistBaseTrack getTrackByIdent(String ident) { return tracks.get(ident); }

        /**
         * The cast is unchecked: a list asked for a subtype holds whatever playlists were stored,
         * and a wrong class only fails when an element is read as that subtype.
         */
        @SuppressWarnings("unchecked")
        public <T extends AnyPlaylist> List<T> getPlaylistsByTypes(List<AbstractPlaylistTypeStrEnum> types) {
            List<T> result = new ArrayList<>();
            // Results follow the order of the given types, then stored order; a type with no entry
            // adds nothing.
            for (AbstractPlaylistTypeStrEnum type : types) {
                List<AnyPlaylist> ofType = playlistsByType.get(type.name());
                if (ofType != null) {
                    for (AnyPlaylist playlist : ofType) {
                        result.add((T) playlist);
                    }
                }
            }
            return result;
        }

        public AnyPlaylist loadPlaylistTracksAsSafe(AnyPlaylist playlist) { return playlist; }
        public AnyPlaylist loadPlaylistTracks(AnyPlaylist playlist) { return playlist; }
        public Map<String, TotalLoadedInfo> getTotalLoaded(boolean forceRecalc) { return null; }
        public boolean isTrackBelongToAdvert(String trackIdent) { return advertTracks.contains(trackIdent); }
        @SuppressWarnings("unchecked")
        public <T extends AnyPlaylist> List<T> getPlaylistsByIdents(List<String> idents) {
            List<T> result = new ArrayList<>();
            for (String ident : idents) {
                result.add((T) playlistsToDelete.get(ident));
            }
            return result;
        }

        /**
         * The playlists passed in are not looked at; only heldByOtherPlaylists decides.
         */
        public boolean isTrackEnableToDel(List<? extends AnyPlaylist> playlistsToDel, String trackIdent) {
            return !heldByOtherPlaylists.contains(trackIdent);
        }
        /**
         * The loaded state asked for is ignored: every track comes back, in a new list.
         */
        public List<PlaylistBaseTrack> getAllTracks(TrackLoadedStateEnum state) { return new ArrayList<>(tracks.values()); }
        public StatInfo getTotalAndCachedTracksSizes(Collection<PlaylistBaseTrack> collection) { return null; }
        /**
         * Stream caching is read from the track's loaded flag, and streams are looked up in the
         * same tracks map.
         */
        public boolean isStreamCached(PlaylistBaseTrack track) { return track.loaded; }
        public PlaylistBaseTrack getStreamCacheInfo(String streamIdent) { return tracks.get(streamIdent); }
        public Map<String, Long> getUnusedTracks(int seconds) { return new LinkedHashMap<>(unusedTracks); }
        public OrderTrackCache loadAllOrderTracks(TrackLoadedStateEnum state) { return null; }
        public List<AudioOrder> getAudioOrderByStates(IAppLogger l, ObjectMapper m, List<AudioOrderCommandStateEnum> s) { return null; }
    }

    class DbWrite implements IDbApiWriteCC {
        public PlaylistBaseTrack saveTrackInfoByTrackIdent(String ident, SaveTrackOperation op, TrackQualityDescr q) {
            return saveTrackInfo(ident, op, q);
        }

        /**
         * Only STO_TRACK_IS_NOT_LOADED_WO_ERRORS changes anything; other operations return the
         * track untouched, and an unknown ident returns null and records nothing.
         */
        public PlaylistBaseTrack saveTrackInfo(String ident, SaveTrackOperation op, TrackQualityDescr q) {
            PlaylistBaseTrack track = tracks.get(ident);
            if (track != null && op == SaveTrackOperation.STO_TRACK_IS_NOT_LOADED_WO_ERRORS) {
                track.loaded = false;
                markedNotLoaded.add(ident);
            }
            return track;
        }

        public boolean saveTrackInfoWhenStoCheck(String ident, boolean loaded, boolean hasError) { return true; }
        public void deletePlaylistAsSafe(String ident) { deletedPlaylists.add(ident); }

        /**
         * The ident is recorded even when no track had it.
         */
        public void deleteTrack(String ident) {
            tracks.remove(ident);
            deletedTracks.add(ident);
        }

        public void deleteSchedulesAdvertsPlaylists() { schedulesDeleted = true; }
        public void deleteSchedulesAdvertsPlaylistsTracks() { }
    }

    private static TotalMainQTrack totalMainQTrack(PlayerTrack track) {
        TotalMainQTrack result = new TotalMainQTrack();
        result.setPlayerTrack(track);
        return result;
    }
}
