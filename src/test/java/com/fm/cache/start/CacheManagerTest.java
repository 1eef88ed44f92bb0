/*
 * Checks CacheManager against a fake cache module and a temporary folder. setUp creates the cache
 * folder, installs FakeCacheModule and overrides three CacheManager hooks: background jobs run
 * inline, the audio folder points into the temp folder, and free disk space is read from a test
 * field. cachedTrack plants one cached track both as a row in the module and as a file on disk.
 * Each test calls one manager method, then checks two things: which folders survived on disk, and
 * what the fake module recorded (deleted rows, rows marked not loaded, update events, callbacks).
 */
package com.fm.cache.start;

import com.fm.cache.FakeCacheModule;
import com.fm.cache.core.CacheOverviewToShow;
import com.fm.core.AnyPlaylist;
import com.fm.core.RunnableAsSafeBool;
import com.fm.core.StatInfo;
import com.fm.core.TrackList;
import com.fm.core.TrackListFtPlaylistTracks;
import com.fm.core.enums.CheckUpdateTaskEventEnum;
import com.fm.core.enums.ClearCacheEventInitiator;
import com.fm.core.enums.DownloadQueueTrackEnum;
import com.fm.libcore4all.core.IAppLoggerEmpty;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CacheManagerTest {

    private static final long MB = 1024L * 1024L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FakeCacheModule module;
    private File audio;
    /**
     * The default is huge so that disk space never limits a test unless that test lowers it, as
     * the capacity test does.
     */
    private long diskFree = Long.MAX_VALUE / 4;
    private CacheManager manager;

    @Before
    public void setUp() throws IOException {
        File cacheFolder = tmp.newFolder("cache");
        audio = new File(cacheFolder, "audio");
        module = new FakeCacheModule(cacheFolder);
        module.install();
        // runs the background jobs at once and keeps the cache in the temp folder
        manager = new CacheManager() {
            @Override
            protected void runAsync(Runnable job) {
                // Running the job on the calling thread means every effect is finished when the
                // manager call returns, so the assertions can follow it directly.
                job.run();
            }

            @Override
            protected File getAudioFolder(File folder) {
                return audio;
            }

            @Override
            protected long getDiskFreeSpace(File folder) {
                return diskFree;
            }
        };
    }

    /**
     * Registers a cached row in module.tracks and writes the file audio/<ident>/<ident>.ts, filled
     * with the given number of zero bytes; the byte count is what the space-freeing test measures.
     */
    private void cachedTrack(String ident, int bytes) throws IOException {
        module.tracks.put(ident, FakeCacheModule.track(ident, true));
        File folder = new File(audio, ident);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, ident + ".ts"))) {
            out.write(new byte[bytes]);
        }
    }

    // ---- clearing the whole cache

    @Test
    public void cleanAllRemovesFilesAndRowsButKeepsThePlayingTrackAndAsksForAnUpdate() throws IOException {
        cachedTrack("a", 10);
        cachedTrack("b", 10);
        cachedTrack("c", 10);
        // This folder has no matching row, and it must still be removed by a full clean.
        new File(audio, "orphan").mkdirs();
        module.playingNow = "b";
        AtomicReference<Boolean> done = new AtomicReference<>(false);

        manager.cleanAllAsync(ClearCacheEventInitiator.ClearCacheHandler_execute, param -> done.set(true));

        assertFalse(new File(audio, "a").exists());
        assertFalse(new File(audio, "c").exists());
        assertFalse(new File(audio, "orphan").exists());
        assertTrue(new File(audio, "b/b.ts").exists());
        // Only a and c reach the module, in that order, because b is the track playing now.
        assertEquals(Arrays.asList("a", "c"), module.deletedTracks);
        assertTrue(module.schedulesDeleted && module.queuesCleared && module.checkUpdateInfoCleared);
        assertEquals(1, module.updateEvents.size());
        assertEquals(CheckUpdateTaskEventEnum.CHECK_UPDATE_URGENT, module.updateEvents.get(0).getEnumValue());
        assertTrue(done.get());
    }

    @Test
    public void cleanAllBeforeRestartRemovesThePlayingTrackTooAndAsksNoUpdate() throws IOException {
        cachedTrack("a", 10);
        module.playingNow = "a";
        AtomicReference<Boolean> done = new AtomicReference<>(false);

        // With this initiator the playing track is not protected, and the clean posts no update
        // event afterwards.
        manager.cleanAllAsync(ClearCacheEventInitiator.MainViewPresenter_clearFileCacheAndRestartApp, param -> done.set(true));

        assertFalse(new File(audio, "a").exists());
        assertEquals(Collections.singletonList("a"), module.deletedTracks);
        assertTrue(module.updateEvents.isEmpty());
        assertTrue(done.get());
    }

    // ---- removing single tracks and folders

    @Test
    public void removeTracksFromCacheOnlyDeletesFilesMarksRowsNotLoadedAndSkipsThePlayingTrack() throws IOException {
        cachedTrack("a", 10);
        cachedTrack("b", 10);
        module.playingNow = "b";
        AtomicReference<Boolean> allRemoved = new AtomicReference<>();

        // Removal is cache-only: the row for "a" stays in module.tracks and is only marked not
        // loaded. Because "b" is playing and kept, the callback receives false.
        manager.removeTracksFromCacheOnlyAsync(module.cacheFolder, Arrays.asList("a", "b"),
                ClearCacheEventInitiator.RemoveCacheHandler_execute0, allRemoved::set);

        assertFalse(new File(audio, "a").exists());
        assertTrue(new File(audio, "b").exists());
        assertEquals(Collections.singletonList("a"), module.markedNotLoaded);
        assertTrue(module.tracks.containsKey("a"));
        assertFalse(allRemoved.get());
    }

    @Test
    public void removeAnyFoldersFtFilesDeletesListedFoldersAndFilesOnly() throws IOException {
        File folder = tmp.newFolder("update", "inner");
        new File(folder, "x.bin").createNewFile();
        File file = tmp.newFile("app.zip");
        File other = tmp.newFile("keep.txt");

        // The list mixes a folder (the parent of "inner", with its contents), a plain file and a
        // path that does not exist; the missing path must not stop the other deletions.
        manager.removeAnyFoldersFtFiles(Arrays.asList(folder.getParent(), file.getAbsolutePath(),
                new File(tmp.getRoot(), "missing").getAbsolutePath()), ClearCacheEventInitiator.appUpdateProvider_step32AsSafe);

        assertFalse(folder.getParentFile().exists());
        assertFalse(file.exists());
        assertTrue(other.exists());
    }

    @Test
    public void cleanUnusedTracksAnswersTheUnusedAndRemovesThemExceptThePlayingOne() throws IOException {
        cachedTrack("old", 10);
        cachedTrack("playing", 10);
        module.unusedTracks.put("old", 10L);
        module.unusedTracks.put("playing", 10L);
        module.playingNow = "playing";

        // The module reports both tracks as unused, but the returned map and the deletions leave
        // out the playing one.
        assertEquals(Collections.singletonMap("old", 10L),
                manager.cleanUnusedTracksAsync(module.cacheFolder, ClearCacheEventInitiator.RemoveCacheHandler_execute2));
        assertFalse(new File(audio, "old").exists());
        assertTrue(new File(audio, "playing").exists());
    }

    @Test
    public void garbageRemovesTracksOnlyDeletedPlaylistsHeldAndFoldersWithoutRows() throws IOException {
        cachedTrack("only", 10);
        cachedTrack("shared", 10);
        cachedTrack("unrelated", 10);
        new File(audio, "noRow").mkdirs();
        // The deleted playlist holds "only" and "shared". "shared" is also held by another
        // playlist, so only "only" is removed with it. "unrelated" is in no deleted playlist and
        // stays. "noRow" goes because it has no row.
        AnyPlaylist deleted = new AnyPlaylist("p1", "p1", "");
        deleted.setTracks(new TrackListFtPlaylistTracks(new TrackList(Arrays.asList(
                FakeCacheModule.track("only", true), FakeCacheModule.track("shared", true)))));
        module.playlistsToDelete.put("p1", deleted);
        module.heldByOtherPlaylists.add("shared");

        manager.cleaningGarbageAsync(ClearCacheEventInitiator.DataUpdater_requestUpdates);

        assertEquals(Collections.singletonList("only"), module.deletedTracks);
        assertEquals(Collections.singletonList("p1"), module.deletedPlaylists);
        assertFalse(new File(audio, "only").exists());
        assertFalse(new File(audio, "noRow").exists());
        assertTrue(new File(audio, "shared").exists());
        assertTrue(new File(audio, "unrelated").exists());
    }

    // ---- freeing space for a download

    @Test
    public void clearSpaceRemovesUnscheduledTracksFirstAndNeverProtectedOnes() throws IOException {
        cachedTrack("queued", 100);
        cachedTrack("advert", 100);
        cachedTrack("scheduled", 100);
        cachedTrack("other", 100);
        // Each of the three tracks is protected in a different way: in the near-time queue, an
        // advert, or a scheduled track. "other" has no protection.
        module.nearTimeQueue.add(FakeCacheModule.track("queued", true));
        module.advertTracks.add("advert");
        module.scheduledTracks.add(FakeCacheModule.playerTrack("scheduled"));
        AtomicReference<Boolean> enough = new AtomicReference<>();

        // Needing 50 bytes, freeing the unprotected 100-byte "other" is enough, so the callback
        // gets true and the scheduled track is untouched.
        manager.clearSpaceToDownloadOrdersOrMainOrBackSchedules(module.cacheFolder, 50,
                ClearCacheEventInitiator.downloadService_tryFreeSpaceIfNeed2,
                new RunnableAsSafeBool(new IAppLoggerEmpty(), enough::set), DownloadQueueTrackEnum.MAIN_SCHEDULE);

        assertTrue(enough.get());
        assertEquals(Collections.singletonList("other"), module.markedNotLoaded);
        assertTrue(new File(audio, "scheduled").exists());

        // Needing 250 bytes, "scheduled" is freed next; markedNotLoaded keeps its entries from the
        // first call. The queued and advert tracks are never touched, so the callback gets false.
        manager.clearSpaceToDownloadOrdersOrMainOrBackSchedules(module.cacheFolder, 250,
                ClearCacheEventInitiator.downloadService_tryFreeSpaceIfNeed2,
                new RunnableAsSafeBool(new IAppLoggerEmpty(), enough::set), DownloadQueueTrackEnum.MAIN_SCHEDULE);

        assertFalse(enough.get());
        assertEquals(Arrays.asList("other", "scheduled"), module.markedNotLoaded);
        assertTrue(new File(audio, "queued").exists());
        assertTrue(new File(audio, "advert").exists());
    }

    // ---- numbers

    @Test
    public void capacityAndOverviewUseTheSmallerOfLimitAndDiskBeyondItsReserve() throws IOException {
        cachedTrack("a", (int) MB);
        module.availableCacheSize = 10 * MB;
        module.alwaysFreeMb = 2;
        diskFree = 6 * MB;
        module.counts = new StatInfo(5, 2);
        module.sizes = new StatInfo(40 * MB, 3 * MB);

        // limit leaves 9 MB, the disk 4 MB
        assertEquals(MB, manager.checkCapacity(5 * MB));
        // checkCapacity returns the shortfall against the smaller room (4 MB): asking for 5 MB
        // gives 1 MB, and asking for exactly 4 MB gives 0.
        assertEquals(0, manager.checkCapacity(4 * MB));

        CacheOverviewToShow overview = manager.createCacheOverviewToShow();
        assertEquals(5, overview.getAllTracksCount());
        assertEquals(2, overview.getCachedTracksCount());
        // The overview turns byte counts into megabytes (40 * MB gives 40). Available space is the
        // 4 MB left on disk above the reserve, not the 9 MB the limit would allow.
        assertEquals(40, overview.getAllTracksInMb());
        assertEquals(3, overview.getCachedTracksInMb());
        assertEquals(4, overview.getAvailableSpaceInMb());
        assertEquals(10, overview.getCacheSpaceLimitInMb());
        assertEquals(module.cacheFolder.getAbsolutePath(), overview.getPathToCacheFolder());
    }
}
