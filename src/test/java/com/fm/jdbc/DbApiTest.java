/*
 * Tests the database layer against a real SQLite file. Each test initialises a new file at schema
 * version 43 through DatabaseUpdater. It then wraps the file in DbApi, drops tables SqlTable does
 * not name, and works through the DbApiRead and DbApiWrite it obtains. The steps must run in this
 * order: init builds the schema, DbApi needs the open helper, and deleteDeprecatedTablesAsSafe
 * takes that DbApi. The track and playlist builders make fixtures with known sizes and order. The
 * tests cover playlist links, cache state and size totals, scheduled ads, the playing log, audio
 * orders, config settings, server commands, quality requests and work flags.
 */
package com.fm.jdbc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AnyPlaylist;
import com.fm.core.AudioOrder;
import com.fm.core.CommandsFromLk;
import com.fm.core.ConfigSetting;
import com.fm.core.OrderLogDblTime;
import com.fm.core.PlayingLog;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.RequestsToChangeContentQuality;
import com.fm.core.ScheduledAd;
import com.fm.core.TrackList;
import com.fm.core.TrackListFtPlaylistTracks;
import com.fm.core.TrackQualityDescr;
import com.fm.core.WorkFlags;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.AudioOrderCommandStateEnum;
import com.fm.core.enums.CommandFromLkStateEnum;
import com.fm.core.enums.ContentKind;
import com.fm.core.enums.ContentQualityEnum;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.QualityContentType;
import com.fm.core.enums.SaveTrackOperation;
import com.fm.core.enums.SqlTable;
import com.fm.core.enums.TrackLoadedStateEnum;
import com.fm.desktop.platform.SqliteJdbcDatabaseHelper;
import com.fm.libcore4all.core.AppLoggerSystemOut;
import com.fm.libcore4all.utils.JacksonMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.fm.testsupport.TestModels.qualityDescr;

/** The database layer against a real SQLite file made at schema version 43. */
public class DbApiTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SqliteJdbcDatabaseHelper helper;
    private DbApi dbApi;
    private DbApiRead read;
    private DbApiWrite write;
    /**
     * One mapper and one logger are shared by every call that takes them, including the audio
     * order methods.
     */
    private final ObjectMapper mapper = JacksonMapper.createJacksonMapper();
    private final AppLoggerSystemOut logger = new AppLoggerSystemOut();

    @Before
    public void open() throws Exception {
        helper = new SqliteJdbcDatabaseHelper(folder.getRoot());
        DatabaseUpdater updater = new DatabaseUpdater(logger);
        helper.init("player.db", 43, updater);
        dbApi = new DbApi(helper, logger, mapper, false);
        // This must follow the DbApi constructor because it takes the DbApi.
        updater.deleteDeprecatedTablesAsSafe(dbApi);
        read = dbApi.getDbApiRead();
        write = dbApi.getDbApiWrite();
    }

    @After
    public void close() {
        helper.close();
    }

    /**
     * size becomes the track's expected data size (300 for "c" is read back later). The stream URL
     * is "u/" followed by the ident.
     */
    private static PlaylistBaseTrack track(String ident, long size) {
        PlaylistBaseTrack track = new PlaylistBaseTrack();
        track.ident = ident;
        track.name = "name " + ident;
        track.artist = "artist " + ident;
        track.trackQualityDescrMustBe = qualityDescr(ContentQualityEnum.NORM_HIGH, "320", "u/" + ident, size);
        return track;
    }

    private static AnyPlaylist playlist(String id, String type, PlaylistBaseTrack... tracks) {
        AnyPlaylist playlist = new AnyPlaylist(id, "playlist " + id, type);
        // The tracks are linked in the order given, and that link order is what loadPlaylistTracks
        // returns.
        playlist.setTracks(new TrackListFtPlaylistTracks(new TrackList(Arrays.asList(tracks))));
        return playlist;
    }

    private static List<String> idents(List<PlaylistBaseTrack> tracks) {
        List<String> result = new ArrayList<>();
        for (PlaylistBaseTrack track : tracks) {
            result.add(track.getTrackIdent());
        }
        return result;
    }

    @Test
    public void schemaHasOneTablePerSqlTableAndDropsOthers() throws Exception {
        assertEquals(43, helper.getVersion());
        // A table SqlTable does not name; deleteDeprecatedTablesAsSafe must drop it.
        helper.execSQL("CREATE TABLE old_stuff (x INTEGER)");
        new DatabaseUpdater(logger).deleteDeprecatedTablesAsSafe(dbApi);
        List<String> names = new ArrayList<>();
        // Names starting with sqlite_, such as sqlite_sequence created for AUTOINCREMENT, are
        // SQLite's own tables and are left out.
        for (Map<String, Object> row : helper.query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'")) {
            names.add((String) row.get("name"));
        }
        Collections.sort(names);
        List<String> expected = new ArrayList<>();
        for (SqlTable table : SqlTable.values()) {
            expected.add(table.getName());
        }
        Collections.sort(expected);
        // After sorting, the two lists must match exactly: one table per SqlTable value and no
        // others.
        assertEquals(expected, names);

        // reopening at the same version keeps the data
        write.updateParameterInConfigSettingsAsSafe("k", "v", false, "test");
        // Closing and reopening at the same version 43 must keep the stored setting.
        helper.close();
        helper = new SqliteJdbcDatabaseHelper(folder.getRoot());
        helper.init("player.db", 43, new DatabaseUpdater(logger));
        assertEquals("v", new DbApi(helper, logger, mapper, false).getDbApiRead().getConfigSettingAsSafe().getParameter("k"));
    }

    @Test
    public void playlistWithTracksRoundTripKeepsOrderAndReplacesLinks() {
        // Tracks are linked as c, a, b with sizes 300, 100, 200.
        AnyPlaylist main = playlist("10", AbstractPlaylistTypeStrEnum.MAIN_SCHEDULE.getId(),
                track("c", 300), track("a", 100), track("b", 200));
        main.shuffled = true;
        write.savePlaylist(main);
        // User playlist "u1" shares track "a" with "10".
        assertTrue(write.savePlaylistAsSafe(playlist("u1", AbstractPlaylistTypeStrEnum.USER_TYPE.getId(), track("a", 100))));

        AnyPlaylist stored = read.getPlaylistByIdent("10");
        assertEquals("playlist 10", stored.getName());
        assertTrue(stored.shuffled);
        // getPlaylistByIdent returns the playlist without tracks; loadPlaylistTracks fills them
        // separately.
        assertTrue(stored.getTracks().getTrackList().isEmpty());
        assertEquals(Arrays.asList("c", "a", "b"), idents(read.loadPlaylistTracks(stored).getTracks().getTrackList()));
        // Shuffled order is not fixed, so only the set of idents is checked after sorting.
        List<String> shuffled = idents(read.loadPlaylistTracksShuffleAsSafe(stored).getShuffledTracks().getTrackList());
        Collections.sort(shuffled);
        assertEquals(Arrays.asList("a", "b", "c"), shuffled);
        assertEquals(300L, read.getTrackByIdent("c").getDataSizeMustBe());

        List<AnyPlaylist> mains = read.getPlaylistsByTypes(Arrays.asList(AbstractPlaylistTypeStrEnum.MAIN_SCHEDULE));
        assertEquals(1, mains.size());
        assertEquals(2, read.getAllPlaylists(new java.util.HashMap<String, AnyPlaylist>()).size());
        // "b" is linked to "10" and not to "u1", so the lookup gives "10" for one and "" for the
        // other.
        assertEquals("10", read.getRealPlaylistId(read.getTrackByIdent("b"), main));
        assertEquals("", read.getRealPlaylistId(read.getTrackByIdent("b"), read.getPlaylistByIdent("u1")));

        // The given time, 1234, is stored as the playlist's last reshuffle time.
        write.reshuffleTracksByPlaylist(stored, 1234L);
        assertEquals(1234L, read.getPlaylistByIdent("10").getLastReShufflingTimeMs());

        // a new save replaces the links; the shared track still may not be deleted with "10" alone
        write.savePlaylist(playlist("10", AbstractPlaylistTypeStrEnum.MAIN_SCHEDULE.getId(), track("b", 200), track("a", 100)));
        assertEquals(Arrays.asList("b", "a"), idents(read.loadPlaylistTracks(read.getPlaylistByIdent("10")).getTracks().getTrackList()));
        // "a" is still linked to "u1", so checking "10" alone must forbid deleting it. "b" belongs
        // only to "10".
        assertFalse(read.isTrackEnableToDel(Arrays.asList(read.getPlaylistByIdent("10")), "a"));
        assertTrue(read.isTrackEnableToDel(Arrays.asList(read.getPlaylistByIdent("10")), "b"));
        // The re-save dropped "c" from "10", so it is now the only track in no playlist.
        assertEquals(Arrays.asList("c"), idents(read.loadNoPlaylistTracks()));

        // emptied schedule playlists are offered for deletion; deletion keeps the tracks
        write.deleteSchedulesAdvertsPlaylistsTracks();
        // Only schedule playlist "10" is offered for deletion; user playlist "u1" is not.
        assertEquals(Arrays.asList("10"), read.getPlaylistIdentsToDelete());
        assertTrue(write.deletePlaylistAsSafe("10"));
        assertNull(read.getPlaylistByIdent("10"));
        // Deleting the playlist leaves all three tracks in place.
        assertEquals(3, read.getAllTracks(TrackLoadedStateEnum.ALL).size());
    }

    @Test
    public void trackCacheStateDrivesStatsAndTotals() {
        // Sizes are a 100, b 200 and lonely 50. "lonely" is in no playlist.
        write.savePlaylist(playlist("p", AbstractPlaylistTypeStrEnum.USER_TYPE.getId(), track("a", 100), track("b", 200)));
        write.saveTrack(track("lonely", 50));
        TrackQualityDescr real = qualityDescr(ContentQualityEnum.NORM_HIGH, "320", "u/a", 120);

        assertEquals(0, read.getTotalLoaded(false).get(DbApiRead.NOT_USED_TRACKS).count);
        // Caching "a" with its real descr sets loaded and a real size of 120.
        PlaylistBaseTrack loaded = write.saveTrackInfo("a", SaveTrackOperation.STO_LOADED, real);
        assertTrue(loaded.loaded);
        assertTrue(read.isStreamCached(track("a", 0)));
        assertEquals(120L, read.getStreamCacheInfo("a").getDataSizeReal());
        // A null descr still marks "lonely" as loaded.
        write.saveTrackInfo("lonely", SaveTrackOperation.STO_LOADED, null);

        // Playlist "p" totals 120: the real size of cached "a". Uncached "b" adds nothing.
        assertEquals(120L, read.getTotalLoaded(false).get("p").size);
        assertEquals(1, read.getTotalLoaded(false).get(DbApiRead.NOT_USED_TRACKS).count);
        // Total 370 = a 120 + b 200 + lonely 50. Cached 170 = a 120 + lonely 50, in 2 cached
        // tracks.
        assertEquals(370L, read.getCachedTracksSizeStats().total);
        assertEquals(170L, read.getCachedTracksSizeStats().cached);
        assertEquals(2L, read.getCachedTracksStats().cached);
        // "b" is not cached and adds nothing, so the two idents sum to 120.
        assertEquals(120L, read.getSizeByTracks(Arrays.asList("a", "b")));
        assertEquals(Arrays.asList("b"), idents(read.getAllTracks(TrackLoadedStateEnum.NOT_CACHED)));
        // "lonely" is the only track in no playlist; the map gives its size, 50.
        assertEquals(Collections.singletonMap("lonely", 50L), read.getUnusedTracks(60));

        write.saveTrackInfo("b", SaveTrackOperation.STO_TRACK_WITH_LOADING_ERROR, null);
        // Each loading error adds one, so two calls leave the count at 2 and the error flag set.
        PlaylistBaseTrack failed = write.saveTrackInfo("b", SaveTrackOperation.STO_TRACK_WITH_LOADING_ERROR, null);
        assertTrue(failed.hasError);
        assertEquals(2, failed.countWrongDownloadTimes);
        // Resetting without errors clears loaded, and the stream no longer counts as cached.
        PlaylistBaseTrack reset = write.saveTrackInfo("a", SaveTrackOperation.STO_TRACK_IS_NOT_LOADED_WO_ERRORS, null);
        assertFalse(reset.loaded);
        assertFalse(read.isStreamCached(reset));
        // An unknown ident gives null rather than an exception.
        assertNull(write.saveTrackInfo("missing", SaveTrackOperation.STO_LOADED, null));
        // The upper-case query "ARTIST a" finds the lower-case stored artist "artist a", so
        // matching ignores case.
        assertEquals(Arrays.asList("a"), idents(read.loadFindTracks("ARTIST a", 10)));
    }

    @Test
    public void scheduledAdsLoadByTimeRangeEarliestFirst() {
        List<ScheduledAd> ads = new ArrayList<>();
        // Play times are saved out of order.
        for (long time : new long[]{3000L, 1000L, 2000L, 9000L}) {
            ScheduledAd ad = new ScheduledAd();
            ad.setContentIdOrAudionId("ad" + time);
            ad.setPlayDateTime(time);
            ads.add(ad);
        }
        assertTrue(write.saveScheduleAd(ads));
        // Both ends of the range are included, and results are earliest first: 1000, 2000, 3000.
        // 9000 is left out.
        List<ScheduledAd> loaded = read.loadScheduleAd(1000L, 3000L);
        assertEquals(3, loaded.size());
        assertEquals("ad1000", loaded.get(0).getContentIdOrAudionId());
        assertEquals(3000L, loaded.get(2).getTimestamp());
        // Ad "ad9000" lies outside the range above yet still counts as advert content.
        assertTrue(read.isTrackBelongToAdvert("ad9000"));

        write.clearAnyTable(SqlTable.TABLE_SCHEDULE_AD);
        assertEquals(0L, read.getRecordCountForAnyTable(SqlTable.TABLE_SCHEDULE_AD.getName()));
    }

    @Test
    public void playingLogCountsPortionsAndDeletesByIds() {
        List<PlayingLog> logs = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            PlayingLog log = new PlayingLog();
            // Three MUSIC records and two VIDEO ones; MUSIC counts under ContentKind.AUDIO.
            log.setContentType(i < 3 ? ContentType.MUSIC : ContentType.VIDEO);
            log.setTrackIdent("t" + i);
            log.setPlaylistIds(Arrays.asList("p1", "p2"));
            log.setRecordDurationSec(10);
            logs.add(log);
        }
        write.playingLogInsert(logs);

        assertEquals(3L, read.getPlayingLogRecsCountByContentKindAsSafe(ContentKind.AUDIO));
        assertEquals(5L, read.getRecordCountForAnyTable(SqlTable.TABLE_PLAYING_LOG.getName()));
        // 30_000 ms matches the three 10 s audio records, larger than the 20 s of the two video
        // records.
        assertEquals(30_000L, read.getMaxPlayingTimeOfAudioAndVideo().getMaxTime());

        // A portion of 2 returns the oldest audio records, t0 and t1, and their playlist id list
        // survives storage.
        List<PlayingLog> portion = read.getPlayingLogsByContentKindFtPortion(ContentKind.AUDIO, 2);
        assertEquals(Arrays.asList("t0", "t1"), Arrays.asList(portion.get(0).getTrackIdent(), portion.get(1).getTrackIdent()));
        assertEquals(Arrays.asList("p1", "p2"), portion.get(0).getPlaylistIds());
        // Records are deleted by the ids they were given on insert, which leaves only t2 among
        // audio.
        write.deletePlayingLogByIds(Arrays.asList(portion.get(0).getId(), portion.get(1).getId()));
        assertEquals(1L, read.getPlayingLogRecsCountByContentKindAsSafe(ContentKind.AUDIO));
        assertEquals("t2", read.getPlayingLogsByContentKindFtPortion(ContentKind.AUDIO, 10).get(0).getTrackIdent());
        assertEquals(2L, read.getPlayingLogRecsCountByContentKindAsSafe(ContentKind.VIDEO));
    }

    @Test
    public void audioOrdersFeedDownloadAndPlayQueues() {
        // "cached" is loaded and "remote" is not, so the two orders differ in cache state.
        write.saveTrack(track("cached", 10));
        write.saveTrackInfo("cached", SaveTrackOperation.STO_LOADED, null);
        write.saveTrack(track("remote", 10));
        AudioOrder plain = new AudioOrder(1L, "cached", AudioOrderCommandStateEnum.IN_WORK, false);
        plain.setTrackIdent("cached");
        AudioOrder vip = new AudioOrder(2L, "remote", AudioOrderCommandStateEnum.IN_WORK_DELIVERED, true);
        vip.setTrackIdent("remote");
        write.audioOrderInsert(logger, mapper, plain);
        write.audioOrderInsert(logger, mapper, vip);
        // Inserting sets the local id on the passed object, and later lookups use it.
        assertNotNull(plain.getId());

        // With false, only order 1 (cached track) is returned. With true, order 2 comes first,
        // then 1.
        assertEquals(Arrays.asList(1L), serverIds(read.getNextOrderTrackToPlay(logger, mapper, false, 10)));
        assertEquals(Arrays.asList(2L, 1L), serverIds(read.getNextOrderTrackToPlay(logger, mapper, true, 10)));
        // Only the uncached "remote" track is listed; its order is server id 2.
        assertEquals(Arrays.asList("remote"), idents(read.loadAllOrderTracks(TrackLoadedStateEnum.NOT_CACHED).getTracks()));
        assertEquals(Arrays.asList(2L), serverIds(read.getAudioOrderByTracks(logger, mapper,
                read.loadAllOrderTracks(TrackLoadedStateEnum.NOT_CACHED).getTracks(), Arrays.asList(AudioOrderCommandStateEnum.values()))));

        assertTrue(write.setStateDoneByAudioOrderServerId(logger, mapper, 1L));
        // The second call returns false because order 1 is already DONE.
        assertFalse(write.setStateDoneByAudioOrderServerId(logger, mapper, 1L));
        assertEquals(AudioOrderCommandStateEnum.DONE, read.getAudioOrderById(logger, mapper, plain.getId()).getCommandState());
        // DONE is a finished state, so order 1 alone is listed.
        assertEquals(Arrays.asList(1L), serverIds(read.getAudioOrderByStates(logger, mapper,
                AudioOrderCommandStateEnum.getAllFinishedStatuses())));

        // A local time of 0 makes order 2 come back from getAllOutdatedAudioOrders with argument
        // 60.
        vip.setLocalDateTimeMs(0L);
        write.audioOrderUpdate(logger, mapper, Arrays.asList(vip));
        assertEquals(Arrays.asList(2L), serverIds(read.getAllOutdatedAudioOrders(logger, mapper, 60)));

        // Deletion uses the local id; the lookups afterwards go by server id.
        write.deleteAudioOrderByIds(Arrays.asList(plain.getId()));
        assertNull(read.getAudioOrderByServerId(logger, mapper, 1L));
        assertNotNull(read.getAudioOrderByServerId(logger, mapper, 2L));
    }

    private static List<Long> serverIds(List<AudioOrder> orders) {
        List<Long> result = new ArrayList<>();
        for (AudioOrder order : orders) {
            result.add(order.getServerId());
        }
        return result;
    }

    @Test
    public void configSettingsStoreValuesAndFallBackToDefaults() {
        // Before anything is stored, the default limit is read.
        assertEquals(ConfigSetting.DEFAULT_PLAYBACK_LIMIT_MS, read.getConfigSettingAsSafe().getPlaybackLimitMs());
        assertTrue(write.updateParameterInConfigSettingsAsSafe(ConfigSetting.PLAYBACK_LIMIT_MS, "900000", false, "test"));
        // A second update overwrites the first value.
        assertTrue(write.updateParameterInConfigSettingsAsSafe(ConfigSetting.PLAYBACK_LIMIT_MS, "1000", false, "test"));
        assertEquals(1000L, read.getConfigSettingAsSafe().getPlaybackLimitMs());
        // A null value with the flag set returns the limit to its default.
        assertTrue(write.updateParameterInConfigSettingsAsSafe(ConfigSetting.PLAYBACK_LIMIT_MS, null, true, "test"));
        assertEquals(ConfigSetting.DEFAULT_PLAYBACK_LIMIT_MS, read.getConfigSettingAsSafe().getPlaybackLimitMs());

        assertNotNull(read.getQualityOptionsAsSafe());
        // With the table dropped, the AsSafe methods return false or empty parameters instead of
        // throwing.
        helper.execSQL("DROP TABLE " + SqlTable.TABLE_CONFIG_SETTING.getName());
        assertFalse(write.updateParameterInConfigSettingsAsSafe("x", "y", false, "test"));
        assertTrue(read.getConfigSettingAsSafe().getParams().isEmpty());
    }

    @Test
    public void serverCommandsAndQualityRequestsRoundTrip() {
        CommandsFromLk command = new CommandsFromLk();
        command.setServerId(77L);
        command.setCmdAction("update_version");
        command.setStartTimeMs(new OrderLogDblTime(1000L));
        // The command round-trips by its server id, 77, and its start time, 1000 ms, survives
        // storage.
        assertTrue(write.insertCommandsFromLk(Arrays.asList(command)));
        CommandsFromLk stored = read.getCommandsFromLkByServerId(77L);
        assertEquals(1000L, stored.getStartTimeMs().getTimeMs());
        stored.setCommandState(CommandFromLkStateEnum.DONE_DELIVERED);
        assertTrue(write.updateCommandsFromLk(Arrays.asList(stored)));
        // Insert set the local id on command, so the update is found by that id.
        assertEquals(CommandFromLkStateEnum.DONE_DELIVERED, read.getCommandsFromLkById(command.getId()).getCommandState());
        write.deleteCommandsFromLk(Arrays.asList(stored));
        assertTrue(read.getAllCommandsFromLk().isEmpty());

        // Each call stores one request per QualityContentType value: 2 calls give 2 ×
        // values().length rows.
        write.insertRequestsToChangeContentQuality(RequestsToChangeContentQuality.createRequestForAllContent(
                ContentQualityEnum.NORM_LOW, ContentQualityEnum.NORM_HIGH));
        write.insertRequestsToChangeContentQuality(RequestsToChangeContentQuality.createRequestForAllContent(
                ContentQualityEnum.NORM_HIGH, ContentQualityEnum.ORIG_HIGH));
        List<RequestsToChangeContentQuality> all = read.getAllRequestsToChangeContentQuality(false);
        assertEquals(2 * QualityContentType.values().length, all.size());
        // With true, only the newest batch comes back; its target quality is ORIG_HIGH.
        List<RequestsToChangeContentQuality> last = read.getAllRequestsToChangeContentQuality(true);
        assertEquals(QualityContentType.values().length, last.size());
        assertEquals(ContentQualityEnum.ORIG_HIGH, last.get(0).getContentQualityEnumNew());
        // Deleting two ids removes exactly two rows.
        write.deleteRequestsToChangeContentQualityByIds(Arrays.asList(all.get(0).getId(), all.get(1).getId()));
        assertEquals(all.size() - 2, read.getAllRequestsToChangeContentQuality(false).size());
    }

    @Test
    public void workFlagsKeepOneRowUntilDeletedById() {
        assertTrue(read.getAllWorkFlags().isEmpty());
        WorkFlags flags = new WorkFlags();
        flags.setLastSuccessSendingLocalTimeMs(5L);
        // The first save into the empty table assigns id 1 to the object.
        write.saveWorkFlags(flags);
        assertEquals(Long.valueOf(1L), flags.getId());

        WorkFlags again = read.getAllWorkFlags().get(0);
        again.setLastSuccessLastAnnounceUpdateTimeMs(7L);
        // Saving the loaded row again updates it in place. One row remains and keeps both times, 5
        // and 7.
        write.saveWorkFlags(again);
        List<WorkFlags> all = read.getAllWorkFlags();
        assertEquals(1, all.size());
        assertEquals(5L, all.get(0).getLastSuccessSendingLocalTimeMs());
        assertEquals(7L, all.get(0).getLastSuccessLastAnnounceUpdateTimeMs());

        // Deleting by id 1 empties the table.
        write.deleteWorkFlagsByIds(Arrays.asList(1L));
        assertTrue(read.getAllWorkFlags().isEmpty());
    }
}
