/*
 * Checks two cache providers against FakeCacheModule: how CacheInfoProvider picks a cache state
 * from declared sizes, cached counts and free disk space, and that ClearCacheProvider reports a
 * schedule change only when playlists or their track sets differ. Each test gets a new module in a
 * new temporary folder, installed before it runs.
 */
package com.fm.cache.provider;

import com.fm.cache.FakeCacheModule;
import com.fm.cache.core.enums.CashedStateEnum;
import com.fm.core.AnyPlaylist;
import com.fm.core.StatInfo;
import com.fm.core.TrackListFtPlaylistTracks;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CacheProvidersTest {

    private static final long MB = 1024L * 1024L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FakeCacheModule module;
    /**
     * What the overridden getDiskFreeSpace returns, so free disk space comes from the test and not
     * from the real disk.
     */
    private long diskFree;

    @Before
    public void setUp() throws IOException {
        module = new FakeCacheModule(tmp.newFolder("cache"));
        module.install();
    }

    /**
     * A new provider on each call, so every check reads the module's current fields.
     */
    private CashedStateEnum state() {
        return new CacheInfoProvider() {
            @Override
            protected long getDiskFreeSpace(java.io.File cacheFolder) {
                return diskFree;
            }
        }.getCacheState();
    }

    @Test
    public void cacheStateErrorsOnlyWhileTracksAreMissingThenWarningsThenDownloadState() {
        // Cache limit 100 MB, 10 MB kept free, declared sizes (50 MB, 10 MB), counts 5 with 1
        // cached.
        module.availableCacheSize = 100 * MB;
        module.alwaysFreeMb = 10;
        module.sizes = new StatInfo(50 * MB, 10 * MB);
        module.counts = new StatInfo(5, 1);

        // With 5 MB free the disk is short: an error while a track is still missing, only a
        // warning once all five are cached.
        diskFree = 5 * MB;
        assertEquals(CashedStateEnum.CACHE_STATE_ERROR_DISK_SIZE, state());
        module.counts = new StatInfo(5, 5);
        // all cached, but the disk cannot give the declared size
        assertEquals(CashedStateEnum.CACHE_STATE_WARN_DISK_SIZE, state());

        diskFree = 500 * MB;
        assertEquals(CashedStateEnum.CACHE_STATE_ALL_TRACKS_DOWNLOADED, state());
        module.counts = new StatInfo(5, 1);
        assertEquals(CashedStateEnum.CACHE_STATE_DOWNLOAD_TRACKS, state());
        // 150 MB declared now exceeds the 100 MB limit, giving a warning; a zero limit turns it
        // into an error.
        module.sizes = new StatInfo(150 * MB, 10 * MB);
        assertEquals(CashedStateEnum.CACHE_STATE_WARN_CACHE_SIZE, state());
        module.availableCacheSize = 0;
        assertEquals(CashedStateEnum.CACHE_STATE_ERROR_CACHE_SIZE, state());
    }

    @Test
    public void schedulesChangeWhenPlaylistsOrTheirTrackSetsDifferNotWhenReshuffled() {
        ClearCacheProvider provider = ClearCacheProvider.getInstance();
        AnyPlaylist ab = playlist("p1", "a", "b");
        assertFalse(provider.isMainBackSchedulesWasChanged("test", Arrays.asList(ab), Arrays.asList(playlist("p1", "b", "a"))));
        assertTrue(provider.isMainBackSchedulesWasChanged("test", Arrays.asList(ab), Arrays.asList(playlist("p1", "a", "c"))));
        assertTrue(provider.isMainBackSchedulesWasChanged("test", Arrays.asList(ab), Arrays.asList(ab, playlist("p2"))));
        // A null old list against an empty new one counts as unchanged.
        assertFalse(provider.isMainBackSchedulesWasChanged("test", null, Collections.<AnyPlaylist>emptyList()));
    }

    /**
     * The id serves as both id and name; every track is marked loaded.
     */
    private static AnyPlaylist playlist(String id, String... idents) {
        AnyPlaylist playlist = new AnyPlaylist(id, id, "");
        TrackListFtPlaylistTracks tracks = new TrackListFtPlaylistTracks();
        for (String ident : idents) {
            tracks.getTrackList().add(FakeCacheModule.track(ident, true));
        }
        playlist.setTracks(tracks);
        return playlist;
    }
}
