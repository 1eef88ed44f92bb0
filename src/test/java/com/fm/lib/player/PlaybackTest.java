/*
 * Drives the loaded app's player through its presenter, making the same calls its buttons make.
 * Results are checked by polling the player, the database and the files that appear in the
 * standin-out folder. load sets up the static fields once, and the tests then depend on what
 * earlier ones left behind. Tests a and b fill played and play ads 9002 and 9001, which c then
 * expects in the playing log. d needs fresh unsent rows after c has had the sent rows deleted.
 */
package com.fm.lib.player;

import com.fm.core.PlayingLog;
import com.fm.core.ScheduledAd;
import com.fm.core.TotalMainQTrack;
import com.fm.core.TrackFtFlagCurrPlaying;
import com.fm.core.enums.ContentKind;
import com.fm.core.enums.ScheduledAdPlayType;
import com.fm.core.enums.SqlTable;
import com.fm.core.enums.TrackLoadedStateEnum;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.jdbc.DbApiRead;
import com.fm.lib.app.MainViewPresenter;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.command_executors.PlaybackStatisticsCommandExecutor;
import com.fm.lib.log.PlayerStateFormatter;
import com.fm.lib.provider.TrackListPaneDataProvider;
import com.fm.testsupport.LoadedApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Playback on the loaded program (LoadedApp, behind the licence check) through the player stand-in:
 * the track on air plays; pause (seen in the logged player state), next and previous act on a
 * scheduled track, the next being the one the queue pane showed; an ad comes in at its
 * time (a break ad at once, and it may be neither skipped nor paused; an end-track ad after the
 * current track); played chunks go to the playing log and, on the statistics command, to the
 * stand-in, which also gets the monitor posts; over the playback limit of ConfigSetting the player
 * stops. Methods run in name order on one app.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaybackTest {

    private static LoadedApp app;
    private static CustomPlayer player;
    private static MainViewPresenter presenter;
    private static DbApiRead db;
    /**
     * Idents of every music track awaitFreshMusicTrack returned; c expects each of them in the
     * playing log.
     */
    private static final Set<String> played = new HashSet<>();

    @BeforeClass
    public static void load() throws Throwable {
        app = LoadedApp.get();
        app.loadBehindLicenceCheck();
        db = app.appWrapper.getDbApi().getDbApiRead();
        // Waits up to 240 s until the database reports no NOT_CACHED track, before any test reads
        // the player.
        await("every track cached", 240_000, () -> db.getAllTracks(TrackLoadedStateEnum.NOT_CACHED).isEmpty());
        player = app.appWrapper.getPlayer();
        presenter = app.appWrapper.getMainPresenter();
    }

    @Test
    public void a_theTrackOnAirPlaysAndPauseNextPreviousActOnIt() throws Throwable {
        // Starts from a track that began under a second ago, so the pause and skip checks below
        // run well inside its 12 s.
        TotalMainQTrack a = awaitFreshMusicTrack();
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK gives Sunday as 1 and Monday as 2, so Monday gives (2+5)%7 = 0. On a Tuesday
        // (3 gives 1) at 10:xx, 10+1 is odd, so block "12" should be on air.
        int day = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;      // the week's "0" is Monday
        String onAir = (now.get(Calendar.HOUR_OF_DAY) + day) % 2 == 0 ? "11" : "12"; // hourly blocks alternate 11/12
        assertEquals(onAir, a.getPlayerTrack().playlist.getId());
        // A music track may be skipped or paused; in b an ad may not.
        assertTrue(player.canSkipOrSetPauseCurrentTrack());

        presenter.onPlayPauseClick();
        assertTrue(player.isPause());
        assertEquals(PlayerInterfaces.PlayerStatePI.STATE_PAUSED, audioPlayer().getPlayerState());
        // Checks the position twice, 1.5 s apart; an unchanged value shows the pause stops the
        // track's clock as well as setting the audio state.
        long position = player.getCurrentTimeMsec();
        Thread.sleep(1500);
        assertEquals(position, player.getCurrentTimeMsec());
        assertSame(a, player.getCurrentTrack());
        String state = PlayerStateFormatter.buildPlayerStateInfo(player);
        // The player state text built for the log must show the pause and name a as the song.
        assertTrue(state, state.contains("\"isPaused\":true") && state.contains("\"songId\":\"" + ident(a) + "\""));
        presenter.onPlayPauseClick();
        assertTrue(player.isPlaying());
        assertEquals(PlayerInterfaces.PlayerStatePI.STATE_PLAYING, audioPlayer().getPlayerState());

        // Taken before Next: row 0 must be the current track, and row 1 is the track Next is
        // expected to bring.
        List<TrackFtFlagCurrPlaying> pane = new TrackListPaneDataProvider().createQueueToShow(false); // the queue pane
        assertTrue(pane.get(0).isCurrPlaying());
        assertEquals(ident(a), ident(pane.get(0).getTotalMainQTrack()));
        presenter.onNextTrackClick();
        await("next track", 3000, () -> player.getCurrentTrack() != a);
        TotalMainQTrack b = player.getCurrentTrack();
        assertEquals("as the pane showed", ident(pane.get(1).getTotalMainQTrack()), ident(b));
        // a began under 8 s ago, well short of its 12 s, so b came from Next and not from a
        // ending.
        assertTrue(System.currentTimeMillis() - a.getPlayerTrack().tryStartPlayingTimeMs < 8000); // not by its end
        // Previous returns to the track recorded as last played, which is a here.
        assertSame(a, player.getLastPlayedTrack());
        presenter.onPrevTrackClick();
        await("previous track", 3000, () -> player.getCurrentTrack() != b);
        assertEquals(ident(a), ident(player.getCurrentTrack()));
    }

    @Test
    public void b_anAdComesInAtItsTimeAndMayNotBeSkippedOrPaused() throws Throwable {
        synchronized (app.appWrapper.getDbApi().getDbApiWrite()) {
            // Runs under the write API's monitor, the same lock saveAd takes.
            app.appWrapper.getDbApi().getDbApiWrite().clearAnyTable(SqlTable.TABLE_SCHEDULE_AD); // the plan's own ads out of the way
        }
        TotalMainQTrack music = awaitFreshMusicTrack();
        // The break ad is due 2 s from now. After 1 s the music must still play, and the ad must
        // arrive within 5 s after that.
        saveAd("9002", ScheduledAdPlayType.PLAY_TYPE_BREAK, System.currentTimeMillis() + 2000);
        Thread.sleep(1000);
        assertSame("not before its time", music, player.getCurrentTrack());
        await("break ad", 5000, () -> "9002".equals(ident(player.getCurrentTrack())));
        TotalMainQTrack ad = player.getCurrentTrack();
        assertTrue(ad.getPlayerTrack().isAnnounceTrack());
        assertSame(music, player.getLastPlayedTrack());
        // The ad started under 6 s after a 12 s music track, so it broke into the track instead of
        // waiting for its end.
        assertTrue("the music was broken", ad.getPlayerTrack().tryStartPlayingTimeMs - music.getPlayerTrack().tryStartPlayingTimeMs < 6000);

        // Next and Play/Pause are both clicked during the ad. After 1 s the same ad must still be
        // current and playing.
        assertFalse(player.canSkipOrSetPauseCurrentTrack());
        presenter.onNextTrackClick();
        presenter.onPlayPauseClick();
        Thread.sleep(1000);
        assertSame(ad, player.getCurrentTrack());
        assertTrue(player.isPlaying());
        assertEquals(PlayerInterfaces.PlayerStatePI.STATE_PLAYING, audioPlayer().getPlayerState());

        TotalMainQTrack next = awaitFreshMusicTrack();
        assertSame(ad, player.getLastPlayedTrack());
        // The next music began over 5.8 s after the ad started, so the ignored Next did not end
        // the ad early.
        assertTrue("the ad played to its end", next.getPlayerTrack().tryStartPlayingTimeMs - ad.getPlayerTrack().tryStartPlayingTimeMs > 5800);

        // an end-track ad waits for the end of the current track
        saveAd("9001", ScheduledAdPlayType.PLAY_TYPE_END_TRACK, System.currentTimeMillis());
        Thread.sleep(2000);
        // 2 s after the end-track ad came due, the current music is still on.
        assertSame(next, player.getCurrentTrack());
        await("end-track ad", 12_000, () -> player.getCurrentTrack() != next);
        assertEquals("9001", ident(player.getCurrentTrack()));
        // The ad came over 8 s into next's 12 s, so it waited for the track to end.
        assertTrue(System.currentTimeMillis() - next.getPlayerTrack().tryStartPlayingTimeMs > 8000);
    }

    @Test
    public void c_playedChunksAreLoggedAndSentAndTheMonitorIsPosted() throws Throwable {
        // Files written by the backend side; each line of a log is one JSON request, and lastLine
        // takes the latest.
        File out = new File(app.appFolder, "standin-out");
        await("a monitor post", 70_000, () -> new File(out, "player_status.log").isFile());
        JSONObject monitor = new JSONObject(lastLine(new File(out, "player_status.log"))).getJSONObject("params");
        assertEquals("42", monitor.getString("filial_id"));
        assertFalse(monitor.toString(), monitor.getString("current_track_id").isEmpty());

        Set<String> expected = new HashSet<>(played);
        // Every fresh music track played in a and b, plus both ads from b.
        expected.addAll(Arrays.asList("9001", "9002")); // the end-track ad has just begun
        await("played tracks logged", 5000, () -> loggedTracks().containsAll(expected));
        // Snapshot taken before the statistics command, up to 1000 audio rows; each of these rows
        // must appear in the upload.
        List<PlayingLog> logged = db.getPlayingLogsByContentKindFtPortion(ContentKind.AUDIO, 1000);

        // Runs the statistics command on this thread. The last line of log_put.log names the
        // uploaded file under the key file:file.
        new PlaybackStatisticsCommandExecutor("get_stat_log", 901, null).execute();
        await("statistics at the stand-in", 20_000, () -> new File(out, "log_put.log").isFile());
        File upload = new File(new JSONObject(lastLine(new File(out, "log_put.log"))).getString("file:file"));
        // The uploaded file is JSON whose list holds one object per playing-log row, keyed by id.
        JSONArray sent = new JSONObject(new String(Files.readAllBytes(upload.toPath()), StandardCharsets.UTF_8)).getJSONArray("list");
        Set<Long> sentIds = new HashSet<>();
        for (int i = 0; i < sent.length(); i++) {
            sentIds.add(sent.getJSONObject(i).getLong("id"));
        }
        // Only rows from the snapshot are required in the upload; rows logged after the command
        // may be missing from it.
        for (PlayingLog log : logged) {
            assertTrue(String.valueOf(log.getId()), sentIds.contains(log.getId()));
        }
        // Sent rows must leave the table within 20 s; rows logged since the command may stay.
        await("sent rows deleted", 20_000, () -> {
            for (PlayingLog left : db.getPlayingLogsByContentKindFtPortion(ContentKind.AUDIO, 1000)) {
                if (sentIds.contains(left.getId())) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void d_overThePlaybackLimitOfConfigSettingThePlayerStopsUntilItIsBack() throws Throwable {
        // c's sent rows are gone, so this waits for playback to log at least one new unsent row.
        await("unsent playing time", 10_000, () -> !db.getPlayingLogsByContentKindFtPortion(ContentKind.AUDIO, 1).isEmpty());
        // With a limit of 1 ms, any unsent audio time is over it.
        RuntimeCache.getInstance().updateParameterInConfigSettingsAsSafeWrapper("playback_limit_ms", "1", false);
        // Calls the check directly instead of waiting for the player to run it.
        player.lockOrUnlockPlayerByStatisticsInfo();
        assertTrue(player.isBlocked());
        // While blocked there is no current track, none starts 1 s later, and the audio player is
        // not playing.
        assertNull(player.getCurrentTrack());
        Thread.sleep(1000);
        assertNull("nothing plays while blocked", player.getCurrentTrack());
        PlayerInterfaces.Player audio = audioPlayer();
        assertFalse(audio.isPlaying());

        // Sets the parameter back with null and true; the next check must then unblock the player.
        RuntimeCache.getInstance().updateParameterInConfigSettingsAsSafeWrapper("playback_limit_ms", null, true);
        player.lockOrUnlockPlayerByStatisticsInfo();
        assertFalse(player.isBlocked());
        // After the unblock, playback resumes on its own within 5 s.
        await("playing again", 5000, () -> player.getCurrentTrack() != null && audio.isPlaying());
    }

    /** Skips silence; waits for a scheduled music track that has just started (the tracks are 12 s). */
    private static TotalMainQTrack awaitFreshMusicTrack() throws Exception {
        // The search gives up after 150 s.
        long end = System.currentTimeMillis() + 150_000;
        while (System.currentTimeMillis() < end) {
            TotalMainQTrack current = player.getCurrentTrack();
            if (current != null && current.getPlayerTrack().isSilence()) {
                // Silence is skipped with Next, so the wait does not sit through it.
                presenter.onNextTrackClick();
            } else if (current != null && !current.getPlayerTrack().isAnnounceTrack() && player.isPlaying()
                    && System.currentTimeMillis() - current.getPlayerTrack().tryStartPlayingTimeMs < 1000) {
                // Only a non-announce track that is playing and started under 1 s ago is taken.
                // Ads and tracks part-way through are passed over until a new one starts.
                played.add(ident(current));
                return current;
            }
            // Polling every 100 ms gives about ten looks in a track's first second.
            Thread.sleep(100);
        }
        fail("no scheduled track started");
        // Never reached, because fail throws; the return only satisfies the compiler.
        return null;
    }

    private static Set<String> loggedTracks() {
        Set<String> result = new HashSet<>();
        // Idents of up to 1000 audio rows in the playing log; a duplicate ident is kept once.
        for (PlayingLog log : db.getPlayingLogsByContentKindFtPortion(ContentKind.AUDIO, 1000)) {
            result.add(log.getTrackIdent());
        }
        return result;
    }

    private static String ident(TotalMainQTrack track) {
        // Gives null for a null track, so a wait condition can read the current track while none
        // is set.
        return track == null ? null : track.getPlayerTrack().track.ident;
    }

    private static PlayerInterfaces.Player audioPlayer() throws Throwable {
        return PlayerProvider.getInstance().prepareAudioPlayer();
    }

    private static void saveAd(String ident, ScheduledAdPlayType type, long timeMs) {
        ScheduledAd ad = new ScheduledAd();
        // The server id comes from the due time, so ads saved at different milliseconds get
        // different ids.
        ad.setServerId("t-" + timeMs);
        ad.setContentIdOrAudionId(ident);
        ad.setPlayType(type);
        ad.setPlayDateTime(timeMs);
        synchronized (app.appWrapper.getDbApi().getDbApiWrite()) {
            // saveScheduleAd must report success, or the test fails here instead of during a later
            // wait.
            assertTrue(app.appWrapper.getDbApi().getDbApiWrite().saveScheduleAd(Arrays.asList(ad)));
        }
    }

    private static String lastLine(File file) throws Exception {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // An empty file makes lines.get(-1) throw; the callers first wait for the file to exist.
        return lines.get(lines.size() - 1);
    }

    private static void await(String what, long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the clock, so a condition already true returns at once.
        // The timeout is looked at only after a false result, and fail then throws an
        // AssertionError.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }
}
