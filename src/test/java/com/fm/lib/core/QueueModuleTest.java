/*
 * Exercises the queue module with fakes in place of its database reader, file cache, player and
 * queue checker. The data is built here: three six-track playlists and a fixed week schedule.
 * setUp makes fresh playlists and a fresh QueuesContainer for each test and registers the fakes
 * through QhModuleInitializer, so the container and the operations thread read orders, ads and
 * tracks from this test's lists. TestDirector has a fixed clock and keeps its queue in a list, so
 * schedule lookups can be checked at exact times. Ads and orders must be added to the shared lists
 * before the container call that reads them.
 */
package com.fm.lib.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AnyPlaylist;
import com.fm.core.AnyScheduleQueueTrack;
import com.fm.core.AudioOrder;
import com.fm.core.ConfigSetting;
import com.fm.core.CustomPlayerAction;
import com.fm.core.OrderLogCurrPlayingTrack;
import com.fm.core.OrderLogPlayerStates;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.Schedule;
import com.fm.core.ScheduleBlock;
import com.fm.core.ScheduleBlocks;
import com.fm.core.SchedulePlaylistRange;
import com.fm.core.ScheduledAd;
import com.fm.core.TotalMainQTrack;
import com.fm.core.TrackList;
import com.fm.core.TrackListFtPlaylistTracks;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.CustomPlayerActionSource;
import com.fm.core.enums.CustomPlayerActionType;
import com.fm.core.enums.EnablePlayBackVideoEnum;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.core.enums.ScheduledAdPlayType;
import com.fm.core.interfaces.IPlayerQueueChecker;
import com.fm.lib.core.interfaces.ICustomPlayerQh;
import com.fm.lib.core.interfaces.IDbApiReadQh;
import com.fm.lib.core.interfaces.IFileCache;
import com.fm.lib.core.interfaces.IQueuesContainer;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.lib.tasks.CustomPlayerOperationsThread;
import com.fm.libcore4all.core.IAppLoggerEmpty;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The queue module on a week schedule and playlists built here: which playlist is on air, the order
 * of the total main queue, ads inserted when due, next/previous through CustomPlayerOperationsThread.
 */
public class QueueModuleTest {

    /**
     * Type id given to every playlist built here.
     */
    private static final String MAIN = AbstractPlaylistTypeStrEnum.MAIN_SCHEDULE.getId();

    /**
     * Playlists by id. TestDirector resolves blocks only through this map, so a block naming an id
     * not in it, such as P9, has no playlist.
     */
    private final Map<String, AnyPlaylist> playlists = new HashMap<>();
    /**
     * Every track that playlist builds, keyed by ident, served by FakeDbRead.getTrackByIdent.
     */
    private final Map<String, PlaylistBaseTrack> tracksByIdent = new HashMap<>();
    /**
     * Scheduled ads that FakeDbRead.loadScheduleAd filters by time; tests add to it before calling
     * insertDueAnnouncesAsSafe.
     */
    private final List<ScheduledAd> ads = new ArrayList<>();
    /**
     * Orders that FakeDbRead returns in full; fastRebuildOrderQueueAsSafe reads them.
     */
    private final List<AudioOrder> orders = new ArrayList<>();
    private QueuesContainer container;
    private FakePlayer player;

    @Before
    public void setUp() {
        // Six tracks of 600 s each per playlist, named P0_t0 to P0_t5 and likewise for P1 and P2.
        for (String id : Arrays.asList("P0", "P1", "P2")) {
            playlists.put(id, playlist(id, 6));
        }
        container = new QueuesContainer(new IAppLoggerEmpty(), new AllAvailableChecker());
        player = new FakePlayer();
        // Registers the fake database reader, the all-cached file cache, the fake player and an
        // accessor returning this test's container; the null arguments leave the other
        // dependencies unset.
        QhModuleInitializer.getInstance().init(new IAppLoggerEmpty(), null, new FakeDbRead(), null, new AllCached(),
                player, null, null, null, null, new IQueuesContainer() {
                    @Override
                    public QueuesContainer getQueuesContainer() {
                        return container;
                    }
                }, null, null, null, null, null);
    }

    // ---------------------------------------------------------------- playlist on air

    @Test
    public void playlistOnAirInsideAtEdgesAcrossMidnightAndNone() {
        // The director's own clock reads 11:00 Monday; the lookups below pass their own times.
        TestDirector director = new TestDirector(mondayAt(11, 0, 0).getTimeInMillis());

        assertEquals("P1", onAirId(director, mondayAt(11, 0, 0)));
        assertEquals("P1", onAirId(director, mondayAt(10, 0, 0)));          // start included
        assertEquals("P0", onAirId(director, mondayAt(9, 59, 59)));         // default block before it
        // 12:00 is where the 36000;43200 block ends, so P1 no longer plays and the default P0
        // applies.
        assertEquals("P0", onAirId(director, mondayAt(12, 0, 0)));          // end excluded

        // 22:00-02:00 runs past midnight: one range per day, cut at midnight
        Calendar start = mondayAt(23, 0, 0);
        // Hour 25 is 01:00 Tuesday, because mondayAt adds seconds to Monday midnight.
        Calendar end = mondayAt(25, 0, 0);
        List<SchedulePlaylistRange> ranges = director.getPlaylistsSortedByTime(start, end);
        // The 23:00 to 01:00 window crosses midnight, so it gives one Monday range ending at 24:00
        // and one Tuesday range starting there.
        assertEquals(2, ranges.size());
        assertEquals("P2", ranges.get(0).playlist.getId());
        assertEquals("P2", ranges.get(1).playlist.getId());
        assertEquals(mondayAt(24, 0, 0).getTimeInMillis(), ranges.get(0).end.getTime());
        assertEquals(mondayAt(24, 0, 0).getTimeInMillis(), ranges.get(1).start.getTime());
        assertEquals(end.getTimeInMillis(), ranges.get(1).end.getTime());
        // 01:59:59 Tuesday is still inside the 22:00 to 02:00 block carried over from Monday.
        assertEquals("P2", onAirId(director, mondayAt(25, 59, 59)));

        // Tuesday: silence after the night block, and a block of an unknown playlist
        SchedulePlaylistRange silence = director.getPlaylistRangeAtTime(mondayAt(26, 0, 0).getTime());
        assertTrue(AbstractPlaylistTypeStrEnum.isSilencePlayList(silence.playlist));
        // From 02:00 to 03:00 Tuesday only silence plays, so the variant that leaves silence out
        // returns an empty list.
        assertTrue(director.getPlaylistsSortedByTimeWOSilencePlaylist(mondayAt(26, 0, 0), mondayAt(27, 0, 0)).isEmpty());
        // 24 + 14 hours and 30 minutes is 14:30 Tuesday, inside the P9 block. P9 cannot be found,
        // so there is no range at all, not even silence.
        assertNull(director.getPlaylistRangeAtTime(mondayAt(24 + 14, 30, 0).getTime()));
    }

    @Test
    public void directorFillsQueueFromPlaylistOnAirOrWithSilence() throws Throwable {
        TestDirector director = new TestDirector(mondayAt(11, 0, 0).getTimeInMillis());
        // Reads the week and playlists through the overrides and writes the result into the
        // director's queue list through setQueueTracks.
        director.updatePlayerQueue(this);
        assertEquals(6, director.queue.size());                           // 11:00-12:00: 6 x 600 s of P1
        for (PlayerTrack playerTrack : director.queue) {
            assertEquals("P1", playerTrack.playlist.getId());
        }

        director = new TestDirector(mondayAt(27, 0, 0).getTimeInMillis());  // Tuesday 03:00, silence on air
        director.updatePlayerQueue(this);
        // A silence period gives exactly one silence track rather than an empty queue.
        assertEquals(1, director.queue.size());
        assertTrue(director.queue.get(0).isSilence());
    }

    // ---------------------------------------------------------------- queue order and ads

    @Test
    public void totalMainQueueKeepsPriorityOfTotalQueueTest1Layout() {
        long now = System.currentTimeMillis();
        // One track is put into each queue, then orders, ads and an over-important track, so the
        // total queue ends up with an entry from every source.
        container.setScheduledTracksAsSafe(Arrays.asList(playerTrack("P0", 0), silenceTrack()));
        container.setUserTracksAsSafe(Arrays.asList(playerTrack("P1", 0)), null);
        // The non-vip order is added first, so ranking it after the vip order is the container's
        // doing.
        orders.add(order("P2_t1", false));
        orders.add(order("P2_t0", true));
        // Reads both orders through FakeDbRead.getNextOrderTrackToPlay.
        container.fastRebuildOrderQueueAsSafe();
        ads.add(ad("P0_t5", ScheduledAdPlayType.PLAY_TYPE_END_TRACK, now - 500));
        ads.add(ad("P0_t4", ScheduledAdPlayType.PLAY_TYPE_BREAK, now - 1000));
        // Both ads are late by under a second (500 ms and 1000 ms), well short of outdated, so
        // both are inserted.
        container.insertDueAnnouncesAsSafe(now);
        // Added last yet expected first, which shows that queue priority, not insertion order,
        // decides the place.
        container.setTrackToOverImportantQueueAsSafe(playerTrack("P1", 5));

        List<TotalMainQTrack> tracks = container.cloneTotalMainQueue().getAllTracks();
        assertEquals(Arrays.asList(PrivacyQueueEnum.OVER_IMPORTANT_QUEUE, PrivacyQueueEnum.ORDERS_QUEUE,
                PrivacyQueueEnum.ORDERS_QUEUE, PrivacyQueueEnum.ADVERTS_QUEUE_INTERRUPTED,
                PrivacyQueueEnum.ADVERTS_QUEUE_NO_INTERRUPTED, PrivacyQueueEnum.USER_QUEUE,
                PrivacyQueueEnum.SCHEDULED_QUEUE, PrivacyQueueEnum.SILENCE_QUEUE), queueIds(tracks));
        assertEquals("P2_t0", tracks.get(1).getPlayerTrack().track.ident);    // vip order first
        // Collapses runs of equal queue ids and keeps only the ids the TotalQueueTest1 layout
        // uses, then requires the same sequence. The sources must therefore appear in the same
        // relative order as in that layout.
        assertEquals(distinct(queueIds(new TotalQueueTest1(2).getAllTracks())),
                distinct(onlyIdsOf(queueIds(tracks), queueIds(new TotalQueueTest1(2).getAllTracks()))));

        // Removing the over-important head leaves an order at the front.
        assertTrue(container.removeFirstByTotalMainQueue(tracks.get(0)));
        assertEquals(PrivacyQueueEnum.ORDERS_QUEUE, container.getFirstTrackOfTotalMainQueue().getQueueId());
    }

    @Test
    public void adsAreInsertedOnceWhenDueAndNotWhenOutdated() {
        long now = System.currentTimeMillis();
        ads.add(ad("P0_t0", ScheduledAdPlayType.PLAY_TYPE_BREAK, now - 1000));
        ads.add(ad("P0_t1", ScheduledAdPlayType.PLAY_TYPE_MUTE, now + 60_000));
        // Late by MAX_AD_DELAY_MS plus a second, so it counts as outdated and is never inserted.
        ads.add(ad("P0_t2", ScheduledAdPlayType.PLAY_TYPE_BREAK, now - AdvertsQueueCommon.MAX_AD_DELAY_MS - 1000));

        // At now only P0_t0 is due: the mute ad is a minute ahead and P0_t2 is outdated.
        assertEquals(1, container.insertDueAnnouncesAsSafe(now));
        assertEquals(0, container.insertDueAnnouncesAsSafe(now + 1000));       // not a second time
        assertEquals(1, container.insertDueAnnouncesAsSafe(now + 60_000));     // the later one, when due
        // The total queue holds exactly the two inserted ads; the outdated one never appears.
        assertEquals(Arrays.asList(PrivacyQueueEnum.ADVERTS_QUEUE_INTERRUPTED, PrivacyQueueEnum.ADVERTS_QUEUE_NO_INTERRUPTED),
                queueIds(container.cloneTotalMainQueue().getAllTracks()));
    }

    // ---------------------------------------------------------------- next / previous

    @Test
    public void nextAndPreviousThroughOperationsThread() throws Throwable {
        // Three scheduled P0 tracks; the fake player starts with no current track.
        container.setScheduledTracksAsSafe(Arrays.asList(playerTrack("P0", 0), playerTrack("P0", 1), playerTrack("P0", 2)));
        TestOperationsThread thread = new TestOperationsThread();

        thread.addEvent(new CustomPlayerAction(CustomPlayerActionType.PLAY_NEXT, CustomPlayerActionSource.NEXT_HANDLER_serve2));
        // runOnce calls doWork once, so the queued action is handled on the test thread before the
        // assertion.
        thread.runOnce();
        assertEquals("P0_t0", player.currentIdent());
        thread.addEvent(new CustomPlayerAction(CustomPlayerActionType.PLAY_NEXT, CustomPlayerActionSource.NEXT_HANDLER_serve2));
        thread.runOnce();
        assertEquals("P0_t1", player.currentIdent());
        // A played track leaves the total queue, so after t0 and t1 have played, P0_t2 is at its
        // head.
        assertEquals("P0_t2", container.getFirstTrackOfTotalMainQueue().getPlayerTrack().track.ident);

        thread.addEvent(new CustomPlayerAction(CustomPlayerActionType.PLAY_PREV, CustomPlayerActionSource.PREV_HANDLER_serve2));
        thread.runOnce();
        // Previous goes back to P0_t0, which FakePlayer kept as its last track when P0_t1 started.
        assertEquals("P0_t0", player.currentIdent());
        // The track that was playing is put back at the head of the total queue.
        assertEquals("P0_t1", container.getFirstTrackOfTotalMainQueue().getPlayerTrack().track.ident); // comes again

        container.setTrackToOverImportantQueueAsSafe(playerTrack("P1", 0));  // breaks the music without an action
        // No action is queued, so doWork itself must notice the over-important track and switch to
        // it.
        thread.runOnce();
        assertEquals("P1_t0", player.currentIdent());
    }

    // ---------------------------------------------------------------- helpers

    private static Calendar mondayAt(int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // clear drops the current time and every field, so only the date set below and the added
        // seconds count.
        calendar.clear();
        calendar.set(2026, Calendar.DECEMBER, 14, 0, 0, 0);                  // a Monday
        // Adding seconds lets the hour pass 23: hour 25 with 0 minutes gives 01:00 Tuesday, and 24
        // + 14 with 30 minutes gives 14:30 Tuesday.
        calendar.add(Calendar.SECOND, hour * 3600 + minute * 60 + second);
        return calendar;
    }

    private static String onAirId(BaseMainBackScheduleDirector director, Calendar at) {
        SchedulePlaylistRange range = director.getPlaylistRangeAtTime(at.getTime());
        // Null when the director has no range at that time.
        return range == null ? null : range.playlist.getId();
    }

    /**
     * Seven days, each with an empty main list and P0 as the default block. Index 0 is Monday,
     * matching mondayAt, and index 1 is Tuesday.
     */
    private static List<Schedule> week() {
        List<Schedule> week = new ArrayList<>();
        for (int day = 0; day < 7; day++) {
            Schedule schedule = new Schedule();
            schedule.scheduleBlocks = new ScheduleBlocks();
            schedule.scheduleBlocks.main = new ArrayList<>();
            schedule.scheduleBlocks.defaultScheduleBlock = new ScheduleBlock("P0", "playlist", null, 0);
            week.add(schedule);
        }
        // Block times are seconds from midnight as start;end: 36000 / 3600 = 10 and 43200 / 3600 =
        // 12.
        week.get(0).scheduleBlocks.main.add(new ScheduleBlock("P1", "playlist", "36000;43200", 0));   // 10-12
        // 79200 is 22:00 and 7200 is 02:00; the end comes before the start, so the block runs past
        // midnight into Tuesday.
        week.get(0).scheduleBlocks.main.add(new ScheduleBlock("P2", "playlist", "79200;7200", 0));    // 22-02
        // Tuesday's default block is silence with an empty playlist id, so any Tuesday time
        // outside its blocks plays silence.
        week.get(1).scheduleBlocks.defaultScheduleBlock = new ScheduleBlock("", "silence", null, 0);
        // P9 is never put into playlists.
        week.get(1).scheduleBlocks.main.add(new ScheduleBlock("P9", "playlist", "50400;54000", 0));   // unknown
        return week;
    }

    /**
     * Builds trackCount tracks of 600 s with idents id_t0, id_t1 and so on, and registers each one
     * in tracksByIdent as a side effect.
     */
    private AnyPlaylist playlist(String id, int trackCount) {
        TrackList trackList = new TrackList();
        for (int i = 0; i < trackCount; i++) {
            PlaylistBaseTrack track = new PlaylistBaseTrack();
            track.ident = id + "_t" + i;
            track.name = track.ident;
            track.durationSeconds = 600;
            trackList.add(track);
            tracksByIdent.put(track.ident, track);
        }
        AnyPlaylist playlist = new AnyPlaylist(id, id, MAIN);
        // Tracks are set directly, so FakeDbRead's load methods can return the playlist unchanged.
        playlist.setTracks(new TrackListFtPlaylistTracks(trackList));
        return playlist;
    }

    /**
     * Wraps track index of a built playlist as a player track with source USER; an unknown
     * playlist id makes this throw.
     */
    private PlayerTrack playerTrack(String playlistId, int index) {
        AnyPlaylist playlist = playlists.get(playlistId);
        return new PlayerTrack(playlist.getTracks().getTrackList().get(index), playlist, PlayerTrackSource.USER,
                0, 0, 0, null, null, null, false);
    }

    private static PlayerTrack silenceTrack() {
        // Takes the first track of a playlist made by createSilencePlaylist.
        AnyPlaylist silence = AnyPlaylist.createSilencePlaylist(null, 60);
        return new PlayerTrack(silence.getTracks().getTrackList().get(0), silence, PlayerTrackSource.USER,
                0, 0, 0, null, null, null, false);
    }

    /**
     * An ad with this ident, play type and play time in milliseconds.
     */
    private static ScheduledAd ad(String ident, ScheduledAdPlayType playType, long timeMs) {
        ScheduledAd ad = new ScheduledAd();
        ad.setContentIdOrAudionId(ident);
        ad.setPlayType(playType);
        ad.setPlayDateTime(timeMs);
        return ad;
    }

    /**
     * An order for the given track ident, vip or not.
     */
    private static AudioOrder order(String ident, boolean vip) {
        AudioOrder order = new AudioOrder();
        order.setTrackIdent(ident);
        order.setVip(vip);
        return order;
    }

    /**
     * The queue id of each track, in queue order.
     */
    private static List<PrivacyQueueEnum> queueIds(List<TotalMainQTrack> tracks) {
        List<PrivacyQueueEnum> result = new ArrayList<>();
        for (TotalMainQTrack track : tracks) {
            result.add(track.getQueueId());
        }
        return result;
    }

    /**
     * Keeps the ids found in allowed, in their original order.
     */
    private static List<PrivacyQueueEnum> onlyIdsOf(List<PrivacyQueueEnum> ids, List<PrivacyQueueEnum> allowed) {
        List<PrivacyQueueEnum> result = new ArrayList<>();
        for (PrivacyQueueEnum id : ids) {
            if (allowed.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Drops only consecutive repeats: [A, A, B, A] gives [A, B, A].
     */
    private static List<PrivacyQueueEnum> distinct(List<PrivacyQueueEnum> ids) {
        List<PrivacyQueueEnum> result = new ArrayList<>();
        for (PrivacyQueueEnum id : ids) {
            if (result.isEmpty() || result.get(result.size() - 1) != id) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * A director with a fixed clock and an in-memory queue, reading week and playlists from this
     * test instance.
     */
    private class TestDirector extends BaseMainBackScheduleDirector {
        final long nowMs;
        final List<PlayerTrack> queue = new ArrayList<>();

        TestDirector(long nowMs) {
            super(null, null);
            this.nowMs = nowMs;
        }

        @Override
        protected List<Schedule> getWeekSchedules() {
            // A new week list on every call, so nothing the director changes in it carries over.
            return week();
        }

        @Override
        protected AnyPlaylist findPlaylistById(String playlistId) {
            return playlists.get(playlistId);
        }

        @Override
        public boolean isNeedToShuffle(AnyPlaylist playlist, Date at) {
            // No shuffling keeps the queue order deterministic for the checks on its tracks.
            return false;
        }

        @Override
        protected PlayerTrackSource getPlayerTrackSource() {
            return PlayerTrackSource.USER;
        }

        @Override
        protected List<PlayerTrack> getQueueTracks() {
            // Returns a copy, so the director can change the queue only through setQueueTracks.
            return new ArrayList<>(queue);
        }

        @Override
        protected void setQueueTracks(List<PlayerTrack> playerTracks) {
            queue.clear();
            queue.addAll(playerTracks);
        }

        @Override
        protected long getCurrentTimeMs() {
            // Every time-based decision in the director uses this fixed instant rather than the
            // system clock.
            return nowMs;
        }
    }

    /**
     * Runs doWork on demand instead of in the thread's own loop, with a logger that discards
     * output.
     */
    private static class TestOperationsThread extends CustomPlayerOperationsThread {
        @Override
        public IAppLogger getAppLogger() {
            return new IAppLoggerEmpty();
        }

        @Override
        protected void onTrackChanged(boolean success) {
        }

        void runOnce() throws Throwable {
            doWork();
        }
    }

    /**
     * Database reader backed by this test's orders, ads and tracks.
     */
    private class FakeDbRead implements IDbApiReadQh {
        @Override
        public List<AudioOrder> getNextOrderTrackToPlay(IAppLogger appLogger, ObjectMapper objectMapper, boolean tryPlayOnlineForOrders, int limit) {
            // Returns every order in insertion order and ignores limit; the copy keeps the
            // container from changing the test's list.
            return new ArrayList<>(orders);
        }

        @Override
        public AudioOrder getAudioOrderById(IAppLogger appLogger, ObjectMapper objectMapper, Long id) {
            return null;
        }

        @Override
        public PlaylistBaseTrack getTrackByIdent(String ident) {
            // Null for any ident that playlist did not build.
            return tracksByIdent.get(ident);
        }

        @Override
        public AnyPlaylist loadPlaylistTracksAsSafe(AnyPlaylist playlist) {
            return playlist;
        }

        @Override
        public AnyPlaylist loadPlaylistTracksShuffleAsSafe(AnyPlaylist playlist) {
            return playlist;
        }

        @Override
        public List<ScheduledAd> loadScheduleAd(long timeStart, long timeEnd) {
            List<ScheduledAd> result = new ArrayList<>();
            for (ScheduledAd ad : ads) {
                // Both time bounds are inclusive.
                if (ad.getTimestamp() >= timeStart && ad.getTimestamp() <= timeEnd) {
                    result.add(ad);
                }
            }
            return result;
        }

        @Override
        public ConfigSetting getConfigSettingAsSafe() {
            return null;
        }
    }

    /**
     * Every track counts as cached.
     */
    private static class AllCached implements IFileCache {
        @Override
        public boolean isStreamCached(PlaylistBaseTrack track) {
            return true;
        }
    }

    /**
     * Lets every track through unchanged and calls each one available.
     */
    private static class AllAvailableChecker implements IPlayerQueueChecker {
        @Override
        public List<AnyScheduleQueueTrack> checkAnyScheduleQueueTracks(List<AnyScheduleQueueTrack> tracksInput) {
            return new ArrayList<>(tracksInput);
        }

        @Override
        public List<PlayerTrack> checkPlayerTracks(List<PlayerTrack> tracksInput) {
            return new ArrayList<>(tracksInput);
        }

        @Override
        public boolean isTrackAvailable(PlayerTrack playerTrack) {
            return true;
        }
    }

    /**
     * Player that only records the current and previous track. It reports itself never paused,
     * stopped or blocked and playing no order, announcement or external track.
     */
    private static class FakePlayer implements ICustomPlayerQh {
        TotalMainQTrack current;
        TotalMainQTrack last;

        String currentIdent() {
            return current == null ? null : current.getPlayerTrack().track.ident;
        }

        @Override
        public boolean changeTrackForNewQueues(TotalMainQTrack track, boolean needAutoPlay, String classCaller) {
            // Fails the test if anything other than the operations thread changes the track.
            assertEquals(CustomPlayerOperationsThread.class.getSimpleName(), classCaller);
            // The old current track becomes last, which getLastPlayedTrack returns for the
            // previous-track step.
            last = current;
            current = track;
            return true;
        }

        @Override
        public TotalMainQTrack getLastPlayedTrack() {
            return last;
        }

        @Override
        public TotalMainQTrack getCurrentTrack() {
            return current;
        }

        @Override
        public OrderLogCurrPlayingTrack getOrderLogCurrPlayingTrackAsSafe() {
            return null;
        }

        @Override
        public OrderLogPlayerStates getOrderLogPlayerStates() {
            return null;
        }

        @Override
        public boolean isPause() {
            return false;
        }

        @Override
        public boolean isStopped() {
            return false;
        }

        @Override
        public boolean isBlocked() {
            return false;
        }

        @Override
        public boolean isSilenceMode() {
            return false;
        }

        @Override
        public boolean isApiExternalTrackPlayingAndCanBeBreaked() {
            return true;
        }

        @Override
        public boolean isApiExternalTrackPlaying() {
            return false;
        }

        @Override
        public boolean isAudioOrderTrackPlaying() {
            return false;
        }

        @Override
        public boolean isAudioAnnounceTrackPlaying() {
            return false;
        }

        @Override
        public long getTimeBeforeTrackEnding() {
            // 100 000 ms left in the track, more than either end threshold below.
            return 100_000L;
        }

        @Override
        public long getTIME_BEFORE_AUDIO_USER_OR_SCHEDULED_TRACK_END_MILLIS() {
            return 500L;
        }

        @Override
        public long getTIME_BEFORE_VIDEO_USER_OR_SCHEDULED_TRACK_END_MILLIS() {
            return 10L;
        }

        @Override
        public long getCurrentTimeMsec() {
            return 0L;
        }

        @Override
        public String getCustomPlayerStateToLog() {
            return "";
        }

        @Override
        public long getPureDuration() {
            return 0L;
        }

        @Override
        public EnablePlayBackVideoEnum determineEnablePlayBackVideoByCustomPlayerState() {
            return EnablePlayBackVideoEnum.DISABLE_ALL_BY_CUSTOM_PLAYER_TOLD;
        }

        @Override
        public boolean isSilenceModeForAdverts() {
            return false;
        }

        @Override
        public boolean isPresentInitedPlayers(TotalMainQTrack totalMainQTrack) {
            return true;
        }
    }
}
