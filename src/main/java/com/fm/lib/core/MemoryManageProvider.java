/*
 * Builds the storage statistics shown on a memory-management screen: one entry each for order
 * tracks, announce tracks and tracks of playlists in the week schedule, plus an "other" entry for
 * the rest, each with total and cached byte counts. The first three entries collect unique track
 * idents and sum the sizes of those tracks as stored in the database. The "other" entry is derived
 * by subtracting their sums from overall figures, so it must be built after them. Most methods
 * first call ThreadType.checkNoVisualThread, so callers must run off the UI thread. Helpers also
 * format the clear-all label and trigger queue rebuilds after cleaning.
 */
package com.fm.lib.core;

import com.fm.cache.start.CacheManager;
import com.fm.core.AnyPlaylist;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.PlaylistInMemManage;
import com.fm.core.Schedule;
import com.fm.core.StatInfo;
import com.fm.core.TrackList;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.PlaylistInMemManageType;
import com.fm.core.enums.PlaylistTypeEnum;
import com.fm.core.enums.SchedulesDirectorTaskEnum;
import com.fm.core.enums.StringKeyFm;
import com.fm.core.enums.TrackLoadedStateEnum;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.config.Config;
import com.fm.lib.service.tasks.AllSchedulesUpdaterTask;
import com.fm.lib.service.tasks.DownloadQueueTask;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.SerializationUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class MemoryManageProvider {
    private IAppLogger appLogger;

    public MemoryManageProvider(IAppLogger appLogger) {
        this.appLogger = appLogger;

    }

    /**
     * In dev mode returns PlaylistInMemManage test data instead of querying; otherwise returns the
     * order, announce, main-schedule and "other" entries with ids 0 to 3.
     */
    public List<PlaylistInMemManage> createPlaylistsToShow(boolean devMode) throws Throwable {
        ThreadType.checkNoVisualThread();

        List<PlaylistInMemManage> result = new ArrayList<>();
        if (devMode) {
            result = PlaylistInMemManage.createDataToTest(Localization.instance);
        } else {
            result = getRealPlaylistsToShowInMemManage();
        }

        return result;
    }

    /**
     * Returns the entries without "other". Unlike createPlaylistsToShow, dev mode gives an empty
     * list, not test data.
     */
    public List<PlaylistInMemManage> getPlaylistsToShowInMemPageWoOther(boolean devMode) throws Throwable {
        ThreadType.checkNoVisualThread();

        List<PlaylistInMemManage> result = new ArrayList<>();
        if (!devMode) {
            result = getRealPlaylistsToShowInMemManageWoOther();
        }

        return result;
    }

    /**
     * List order fixes the ids: order gets 0, announce 1, main schedule 2.
     */
    protected List<PlaylistInMemManage> getRealPlaylistsToShowInMemManageWoOther() throws Throwable {
        ThreadType.checkNoVisualThread();

        List<PlaylistInMemManage> result = new ArrayList<>();

        PlaylistInMemManage orderPlaylist = createOrderPlaylist();
        result.add(orderPlaylist);

        PlaylistInMemManage announcePlaylist = createAnnouncePlaylist();
        result.add(announcePlaylist);

        PlaylistInMemManage mainSchedulePlaylist = createMainSchedulePlaylist();
        result.add(mainSchedulePlaylist);

        //set ids PlaylistInMemManage
        long index = -1;
        // The index starts at -1 and is incremented before each setId, so the first entry gets id
        // 0.
        for (PlaylistInMemManage playlist : result) {
            index += 1;
            playlist.setId(index);
        }

        return result;
    }

    /**
     * The three entries already have ids 0 to 2; the loop below reassigns the same values and
     * gives "other" id 3.
     */
    protected List<PlaylistInMemManage> getRealPlaylistsToShowInMemManage() throws Throwable {
        ThreadType.checkNoVisualThread();

        List<PlaylistInMemManage> result = new ArrayList<>();

        //no other playlist
        result.addAll(getRealPlaylistsToShowInMemManageWoOther());

        //other playlist
        PlaylistInMemManage otherPlaylist = createOtherPlaylist(result);
        // createOtherPlaylist reads the sums of the entries already in the list, so it must be
        // called after they are added.
        result.add(otherPlaylist);

        //set ids
        long index = -1;
        for (PlaylistInMemManage playlist : result) {
            index += 1;
            playlist.setId(index);
        }

        return result;
    }

    /**
     * The "other" total is the database-wide cached-tracks total minus the other entries' totals.
     * Its cached size is the space used in the file cache folder minus their cached bytes. Both
     * are clamped at zero: with 500 MB total and 350 MB in the other entries, "other" gets 150 MB;
     * with 200 MB used but 250 MB cached in the other entries, it gets 0 rather than a negative
     * size.
     */
    protected PlaylistInMemManage createOtherPlaylist(List<PlaylistInMemManage> noOtherPlalylists) throws Throwable {
        ThreadType.checkNoVisualThread();

        PlaylistInMemManage result = new PlaylistInMemManage();

        PlaylistInMemManageType playlistType = PlaylistInMemManageType.OTHER;
        result.setPlaylistType(playlistType);
        result.setName(PlaylistInMemManage.createPlaylistNameByType(Localization.instance, playlistType));

        StatInfo statInfo = null;

        long usedSize = getCacheManager().getUsedSpace(getConfig().getFileCacheFolder());

        StatInfo statInfoForNoOtherPlaylists = determineStatInfoForNoOtherPlaylists(noOtherPlalylists);

        StatInfo statInfoAll = getDbApiRead().getCachedTracksSizeStats();

        long totalTracksSize = statInfoAll.total - statInfoForNoOtherPlaylists.total;
        totalTracksSize = correctValueIfLessThanZero(totalTracksSize);

        long cachedTracksSize = usedSize - statInfoForNoOtherPlaylists.cached;
        cachedTracksSize = correctValueIfLessThanZero(cachedTracksSize);

        statInfo = new StatInfo(totalTracksSize, cachedTracksSize);

        result.setTotalBytes(statInfo.total);
        result.setCachedBytes(statInfo.cached);

        return result;
    }


    /**
     * Clamps negative differences to zero, so that subtraction in createOtherPlaylist never yields
     * a negative byte count.
     */
    protected long correctValueIfLessThanZero(long value){
        if( value< 0) value = 0;

        return value;
    }

    /**
     * Sums the totals and cached bytes of the given entries; an empty list gives 0 and 0. A track
     * listed in two entries is added once for each entry.
     */
    protected  StatInfo determineStatInfoForNoOtherPlaylists(List<PlaylistInMemManage> noOtherPlalylists) throws Throwable{
        long totalTracksSize = 0;
        long cachedTracksSize = 0;
        for(PlaylistInMemManage playlist: noOtherPlalylists){
            totalTracksSize += playlist.getTotalBytes();

            cachedTracksSize +=  playlist.getCachedBytes();

        }

        StatInfo statInfo = new StatInfo(totalTracksSize, cachedTracksSize);

        return statInfo;
    }

    /**
     * Goes from the week schedule in RuntimeCache to its unique playlist idents, then to ordinary
     * playlists with complex ones expanded, then to the unique track idents of their loaded
     * tracks, and finally to database sizes.
     */
    protected PlaylistInMemManage createMainSchedulePlaylist() throws Throwable {
        ThreadType.checkNoVisualThread();

        PlaylistInMemManage result = new PlaylistInMemManage();

        PlaylistInMemManageType playlistType = PlaylistInMemManageType.MAIN_SCHEDULE;
        result.setPlaylistType(playlistType);

        result.setName(PlaylistInMemManage.createPlaylistNameByType(Localization.instance, playlistType));

        List<Schedule> weekSchedule = getRuntimeCache().getWeekSchedule();
        List<String> playlistIdents = Schedule.getUniquePlaylistIdentsFromScheduleList(weekSchedule);
        List<AnyPlaylist> actualMainSchedulePlaylistsWOComplex = getActualMainScheduleWOComplexPlaylists(playlistIdents);
        HashSet<String> uniqueTrackIdents = getUniqueTrackIdentsByPlaylists(actualMainSchedulePlaylistsWOComplex);
        result.setUniqueTracksIdents(uniqueTrackIdents);

        StatInfo statInfo = determineStatInfoForTracks(uniqueTrackIdents);

        result.setTotalBytes(statInfo.total);
        result.setCachedBytes(statInfo.cached);

        return result;
    }

    /**
     * For each ident, scans all playlists cloned from RuntimeCache. A matching ordinary playlist
     * is cloned once by id. A matching complex playlist is expanded into its ordinary playlists,
     * which are merged without doubles. A null or empty ident list, or no cached playlists, gives
     * an empty list. Cost is idents times playlists.
     */
    protected List<AnyPlaylist> getActualMainScheduleWOComplexPlaylists(List<String> actualPlaylistIdentsFtComplex) throws Throwable {
        ThreadType.checkNoVisualThread();

        List<AnyPlaylist> results = new ArrayList<>();
        if (!CollectionUtilsFm.isEmpty(actualPlaylistIdentsFtComplex)) {
            List<AnyPlaylist> allPlaylists = getRuntimeCache().getAllPlaylistsClone();
            if ((!CollectionUtilsFm.isEmpty(allPlaylists))) {
                for (String playlistIdent : actualPlaylistIdentsFtComplex) {
                    for (AnyPlaylist anyPlaylist : allPlaylists) {
                        anyPlaylist.getTypeAsEnum();
                        if (ObjectUtils.nullSafeEquals(anyPlaylist.getId(), playlistIdent)) {
                            if (anyPlaylist.getPlaylistType() != PlaylistTypeEnum.COMPLEX) {
                                //get all data for playlist
                                boolean contains = AnyPlaylist.isContainsPlaylistById(results, anyPlaylist);
                                if (!contains) {
                                    AnyPlaylist anyPlaylistDbl = (AnyPlaylist) getSerializationUtils().clone(anyPlaylist, false);
                                    results.add(anyPlaylistDbl);
                                }
                            } else {
                                //handle complex playlist
                                List<AnyPlaylist> ordinaryPlaylists = collectOrdinaryPlaylistsDoublesByComplexPlaylist(allPlaylists, anyPlaylist);
                                // results is replaced by the list addPlaylistsWODoubles returns,
                                // so later iterations continue on that list.
                                results = AnyPlaylist.addPlaylistsWODoubles(ordinaryPlaylists, results);
                            }
                        }
                    }

                }
            }
        }

        return results;
    }

    /**
     * Requires a non-null playlist of type COMPLEX: requireNonNull throws NullPointerException,
     * and the type is checked with AnyValueCheckers.throwIfFalse. Ordinary ids missing from
     * allPlaylists are skipped, and repeated ids are cloned only once.
     */
    protected List<AnyPlaylist> collectOrdinaryPlaylistsDoublesByComplexPlaylist(List<AnyPlaylist> allPlaylists, AnyPlaylist complexPlaylist) throws Throwable {
        ThreadType.checkNoVisualThread();

        List<AnyPlaylist> results = new ArrayList<>();

        Objects.requireNonNull(complexPlaylist);
        AnyValueCheckers.throwIfFalse(complexPlaylist.getPlaylistType() == PlaylistTypeEnum.COMPLEX);

        List<String> ordinaryPlaylistIds = AnyPlaylist.getOrdinaryPlaylistIdsByComplexPlaylist(complexPlaylist);
        for (String playlistId : ordinaryPlaylistIds) {
            AnyPlaylist ordinaryPlaylist = AnyPlaylist.getPlaylistById(allPlaylists, playlistId);
            if (ordinaryPlaylist != null) {
                boolean contains = AnyPlaylist.isContainsPlaylistById(results, ordinaryPlaylist);
                if (!contains) {
                    AnyPlaylist anyPlaylistDbl = (AnyPlaylist) getSerializationUtils().clone(ordinaryPlaylist, false);
                    results.add(anyPlaylistDbl);
                }
            }
        }

        return results;
    }

    protected static ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

    /**
     * Returns clones of every cached playlist whose id is not in the given list and whose type is
     * not order, ad or silence. A null list is treated as empty, so only those three types are
     * excluded; an empty cache gives an empty list.
     */
    protected List<AnyPlaylist> filterPlaylistsForOther(List<String> playlistIdentsOfActualMainSchedule) throws Throwable {
        List<AnyPlaylist> result = new ArrayList<>();

        List<AnyPlaylist> allPlaylists = getRuntimeCache().getAllPlaylistsClone();
        if (!CollectionUtilsFm.isEmpty(allPlaylists)) {
            playlistIdentsOfActualMainSchedule = getConvertUtils().convertNullToEmptyCollection(playlistIdentsOfActualMainSchedule);
            for (AnyPlaylist anyPlaylist : allPlaylists) {
                boolean actualMainSchedulePlaylist = playlistIdentsOfActualMainSchedule.contains(anyPlaylist.getId());
                if (!actualMainSchedulePlaylist) {
                    AbstractPlaylistTypeStrEnum typeAsEnum = anyPlaylist.getTypeAsEnum();
                    if ((typeAsEnum != AbstractPlaylistTypeStrEnum.ORDER_PLAYLIST_ID) &&
                            (typeAsEnum != AbstractPlaylistTypeStrEnum.AD_PLAYLIST_TYPE_AND_ID) &&
                            (typeAsEnum != AbstractPlaylistTypeStrEnum.SILENCE_PLAYLIST_ID) //silence is not shown inside MemMan as separate playlist
                    ) {

                        //get all data for playlist
                        AnyPlaylist anyPlaylistDbl = (AnyPlaylist) getSerializationUtils().clone(anyPlaylist, true);
                        result.add(anyPlaylistDbl);

                    }
                }
            }
        }

        return result;
    }

    protected PlaylistInMemManage createOrderPlaylist() throws Throwable {
        ThreadType.checkNoVisualThread();

        PlaylistInMemManage result = new PlaylistInMemManage();

        PlaylistInMemManageType playlistType = PlaylistInMemManageType.ORDER;
        result.setPlaylistType(playlistType);
        result.setName(PlaylistInMemManage.createPlaylistNameByType(Localization.instance, playlistType));

        // Order tracks come from the database, loaded with TrackLoadedStateEnum.ALL, and repeated
        // idents are collapsed before sizing.
        List<PlaylistBaseTrack> orderTracksAll = getDbApiRead().loadAllOrderTracks(TrackLoadedStateEnum.ALL).getTracks();
        HashSet<String> uniqueTrackIdents = getUniqueTrackIdents(orderTracksAll);
        result.setUniqueTracksIdents(uniqueTrackIdents);

        StatInfo statInfoSize = determineStatInfoForTracks(uniqueTrackIdents);

        result.setTotalBytes(statInfoSize.total);
        result.setCachedBytes(statInfoSize.cached);

        return result;
    }

    protected PlaylistInMemManage createAnnouncePlaylist() throws Throwable {
        ThreadType.checkNoVisualThread();

        PlaylistInMemManage result = new PlaylistInMemManage();

        PlaylistInMemManageType playlistType = PlaylistInMemManageType.ANNOUNCES;
        result.setPlaylistType(playlistType);
        result.setName(PlaylistInMemManage.createPlaylistNameByType(Localization.instance, playlistType));

        // Announce tracks are taken from the runtime announce track cache, not from the database.
        List<PlaylistBaseTrack> allAnnounceTracks = getRuntimeCache().getAnnounceTrackCache().getTracks();
        HashSet<String> uniqueTrackIdents = getUniqueTrackIdents(allAnnounceTracks);
        result.setUniqueTracksIdents(uniqueTrackIdents);

        StatInfo statInfoSize = determineStatInfoForTracks(uniqueTrackIdents);

        result.setTotalBytes(statInfoSize.total);
        result.setCachedBytes(statInfoSize.cached);

        return result;
    }

    /**
     * Issues one database lookup per ident and skips idents with no track. Every found track adds
     * its data size to the total, but only tracks with loaded set add it to cached. For example, a
     * 3 MB loaded track and a 2 MB unloaded one give total 5 MB, cached 3 MB and notCached 2 MB. A
     * null or empty set returns a default StatInfo untouched.
     */
    protected StatInfo determineStatInfoForTracks(HashSet<String> uniqueTrackIdents) throws Throwable {
        ThreadType.checkNoVisualThread();

        StatInfo statInfo = new StatInfo();

        if (!CollectionUtilsFm.isEmpty(uniqueTrackIdents)) {
            long totalTracksSize = 0;
            long cachedTracksSize = 0;

            for (String uniqueTrackIdent : uniqueTrackIdents) {
                PlaylistBaseTrack trackInfo = getDbApiRead().getTrackByIdent(uniqueTrackIdent);
                if (trackInfo != null) {
                    if (trackInfo.loaded){
                        cachedTracksSize += trackInfo.getDataSize();
                    }
                    totalTracksSize += trackInfo.getDataSize();
                }

            }
            statInfo.total = totalTracksSize;
            statInfo.cached = cachedTracksSize;
            statInfo.notCached = totalTracksSize - cachedTracksSize;
        }

        return statInfo;
    }

    /**
     * Collapses repeated track idents through the set; a null or empty list gives an empty set.
     */
    protected HashSet<String> getUniqueTrackIdents(List<PlaylistBaseTrack> tracks) {

        HashSet<String> result = new HashSet<>();

        if (!CollectionUtilsFm.isEmpty(tracks)) {
            for (PlaylistBaseTrack track : tracks) {
                result.add(track.getTrackIdent());
            }
        }

        return result;
    }

    protected HashSet<String> getUniqueTrackIdentsByPlaylists(List<AnyPlaylist> playlists) throws Throwable {
        ThreadType.checkNoVisualThread();

        HashSet<String> result = new HashSet<>();

        if (!CollectionUtilsFm.isEmpty(playlists)) {
            for (AnyPlaylist anyPlaylist : playlists) {

                // The playlist is replaced by the object loadPlaylistTracks returns, so its tracks
                // are read from that result.
                anyPlaylist = getDbApiRead().loadPlaylistTracks(anyPlaylist);

                TrackList trackList = anyPlaylist.getTracks().getTrackList();
                HashSet<String> uniqueTracksPerPlaylist = getUniqueTrackIdents(trackList);

                result.addAll(uniqueTracksPerPlaylist);
            }
        }

        return result;
    }

    /**
     * After cache cleaning, posts a rebuild event to the download queue task twice. It then asks
     * the schedules updater to refresh the main and back player queues, and directly rebuilds the
     * total main queue and the back-video total queue.
     */
    public void reBuildSomeQueuesAfterCleaning() throws Throwable {
        ThreadType.checkNoVisualThread();

        DownloadQueueTask.getInstance().addEventToReBuild();
        DownloadQueueTask.getInstance().addEventToReBuild();

        AllSchedulesUpdaterTask.getInstance().addEvent(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_MAIN);
        AllSchedulesUpdaterTask.getInstance().addEvent(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_BACK);

        Provider.getAppWrapper().getQueuesWrapper().getQueuesContainer().reBuildTotalMainQueue();
        Provider.getAppWrapper().getQueuesWrapper().getQueuesContainerBackVideo().reBuildTotalMainQueueBackVideo();
    }

    /**
     * Unions the precomputed unique idents of the given entries, so a track shared by two entries
     * appears once; a null or empty list gives an empty set.
     */
    public HashSet<String> createUniqueTrackIdentsByPlaylists(List<PlaylistInMemManage> playlists) throws Throwable {
        ThreadType.checkNoVisualThread();

        HashSet<String> result = new HashSet<>();

        if (!CollectionUtilsFm.isEmpty(playlists)) {
            for (PlaylistInMemManage playlist : playlists) {
                result.addAll(playlist.getUniqueTracksIdents());
            }
        }

        return result;
    }

    /**
     * Picks the unit from the byte count: below 1 MiB it shows rounded KB (512000 bytes gives
     * 500), up to 1 GiB rounded MB (1572864 bytes, which is 1.5, rounds to 2), and from 1 GiB it
     * shows GB with two digits via showXDigitsAfterComma. The size follows the localized clear_all
     * text after a space.
     */
    public String createTextForClearAllCacheTextView(long allCacheSizeInBytes) {
        String sizeInKbOrMbOrGbWithName = "";
        // 1024 * 1024 * 1024 is 1073741824, which still fits in an int, so these bounds do not
        // overflow.
        if (allCacheSizeInBytes < 1024 * 1024) {
            //less than 1 Mb
            long size = Math.round(allCacheSizeInBytes / 1024.0);
            sizeInKbOrMbOrGbWithName = size + " " + Localization.getString(StringKeyFm.any_kb);
        } else if (allCacheSizeInBytes >= 1024 * 1024 && allCacheSizeInBytes < 1024 * 1024 * 1024) {
            //from 1Mb till 1 Gb

            long size = Math.round(allCacheSizeInBytes / 1024.0 / 1024.0);
            sizeInKbOrMbOrGbWithName = size + " " + Localization.getString(StringKeyFm.any_mb);
        } else {
            //more than  1Gb
            double size = allCacheSizeInBytes / 1024.0 / 1024.0 / 1024.0;

            sizeInKbOrMbOrGbWithName = getConvertUtils().showXDigitsAfterComma(size, 2) + " " + Localization.getString(StringKeyFm.any_gb);

        }

        String result = Localization.getString(StringKeyFm.clear_all) + " " +
                sizeInKbOrMbOrGbWithName;

        return result;
    }


    //getters
    protected SerializationUtils getSerializationUtils() {
        return SerializationUtils.getInstance();
    }

    protected RuntimeCache getRuntimeCache() {
        return RuntimeCache.getInstance();
    }

    protected DbApi getDbApi() {
        // The DbApi is fetched from the app wrapper on every call, and the read and write getters
        // below both go through it.
        return Provider.getAppWrapper().getDbApi();
    }

    protected DbApiRead getDbApiRead() {
        return getDbApi().getDbApiRead();
    }

    protected DbApiWrite getDbApiWrite() {
        return getDbApi().getDbApiWrite();
    }

    protected IAppLogger getAppLogger() {
        return appLogger;
    }

    protected CacheManager getCacheManager() {
        return CacheManager.getInstance();
    }

    protected Config getConfig(){
        return Config.getInstance();
    }

}
