/*
 * Builds the list of playlists offered in the schedule-editing pane, wrapping each one in a
 * PlaylistInScheduleEdit with image bytes and a like count. In normal mode it walks the cached
 * playlists, drops the types the pane must not offer, and loads each cover image from the file
 * cache. In devMode it instead generates a fixed-size batch with local sample images and preset
 * like counts. Both the devMode generation and the image loading call
 * ThreadType.checkNoVisualThread before touching files.
 */
package com.fm.lib.provider;

import com.fm.core.AnyPlaylist;
import com.fm.core.AnyPlaylistForScheduleEdit;
import com.fm.core.PlaylistInScheduleEdit;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.PlaylistTypeEnum;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.config.Config;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.utils.CacheUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public class MyTranslPlaylistPaneProvider {
    private static final String TAG = MyTranslPlaylistPaneProvider.class.getName();

    /**
     * Shared by all instances and never reset, so generated names keep counting across calls: the
     * first batch is named _1 to _115, and the next batch starts at _116.
     */
    private static final AtomicLong nextPlaylistNameId = new AtomicLong(0);

    /**
     * Returns an empty list, never null, when the cache holds no playlists; devMode replaces the
     * cache lookup entirely.
     */
    public List<PlaylistInScheduleEdit> getPlaylistsToShow(boolean devMode) throws Throwable {
        List<PlaylistInScheduleEdit> result = new ArrayList<>();

        if (devMode) {
            result = createPlaylistsForTests();
        }
        else {
            List<AnyPlaylist> allPlaylists = RuntimeCache.getInstance().getAllPlaylistsClone();

            if (!CollectionUtilsFm.isEmpty(allPlaylists)) {
                for (AnyPlaylist anyPlaylist : allPlaylists) {
                    AbstractPlaylistTypeStrEnum typeAsEnum = anyPlaylist.getTypeAsEnum();

                    // Silence, background-schedule and advert playlists, and any playlist of
                    // COMPLEX type, are left out of the pane; every other cached playlist is
                    // shown.
                    if (typeAsEnum == AbstractPlaylistTypeStrEnum.SILENCE_PLAYLIST_ID) {
                        continue;
                    }

                    if (typeAsEnum == AbstractPlaylistTypeStrEnum.BACK_SCHEDULE) {
                        continue;
                    }

                    if (typeAsEnum == AbstractPlaylistTypeStrEnum.AD_PLAYLIST_TYPE_AND_ID) {
                        continue;
                    }

                    if (anyPlaylist.getPlaylistType() == PlaylistTypeEnum.COMPLEX) {
                        continue;
                    }

                    PlaylistInScheduleEdit playlistInScheduleEdit = new PlaylistInScheduleEdit();

                    AnyPlaylistForScheduleEdit anyPlaylistForScheduleEdit =
                                    AnyPlaylistForScheduleEdit.createFromAnyPlaylist(anyPlaylist);
                    playlistInScheduleEdit.setPlaylist(anyPlaylistForScheduleEdit);
                    // Cached playlists are flagged local, while the generated devMode batch is
                    // flagged non-local.
                    playlistInScheduleEdit.setLocalPlaylist(true);

                    // Gets null when no cached image exists or reading fails, so the pane receives
                    // a null image rather than an exception.
                    byte[] imageAsBytes = determineImageAsBytesByPlaylistIdAsSafe(anyPlaylist.id);
                    playlistInScheduleEdit.setPlaylistImageAsBytes(imageAsBytes);

                    // Like counts are not read for cached playlists, so each one reports zero.
                    int likesCount = 0;
                    playlistInScheduleEdit.setLikeCount(likesCount);

                    result.add(playlistInScheduleEdit);
                }
            }
        }
        return result;
    }

    /**
     * Generates 115 entries; it reads image files, so it checks that it is not running on the
     * visual thread.
     */
    public List<PlaylistInScheduleEdit> createPlaylistsForTests() throws Throwable {
        ThreadType.checkNoVisualThread();

        int count = 115;

        List<PlaylistInScheduleEdit> result = new ArrayList<>();
        Random random = new Random();

        for (int i = 0; i < count; i++) {
            PlaylistInScheduleEdit playlistInScheduleEdit = new PlaylistInScheduleEdit();
            AnyPlaylistForScheduleEdit playlist = new AnyPlaylistForScheduleEdit();
            // for test only
            playlist.id = "" + (100 + i);
            // random.nextInt(2751) yields 0 to 2750, so for i = 0 a draw of 10 gives a duration of
            // 100 * 10 = 1000, and a draw of 0 gives zero.
            playlist.duration = (i + 100) * random.nextInt(2751);
            playlist.name = "Some playlist_" + nextPlaylistNameId.incrementAndGet();
            playlistInScheduleEdit.setPlaylist(playlist);
            playlistInScheduleEdit.setLocalPlaylist(false);

            byte[] imageAsBytes = null;

            String somePlaylistImagePath = "";
            //for tests
            if (Provider.getPlatformWrapper().getVisualUtils().isAndroid()) {
                String mkokorinFolderPath = "/storage/self/primary/Download/devuser_andr";
                boolean mkokorinFolderExists = new File(mkokorinFolderPath).exists();
                if (mkokorinFolderExists) {
                    // Even indices take the first image and odd multiples of 3 take the second,
                    // e.g. i = 2 and i = 4 get the first, i = 3 and i = 9 get the second, and i =
                    // 5 gets none.
                    if (i % 2 == 0) {
                        somePlaylistImagePath = mkokorinFolderPath + "/karaoke_background.png";
                    } else if (i % 3 == 0) {
                        somePlaylistImagePath = mkokorinFolderPath + "/info_circle.png";
                    } else if (i % 4 == 0) {
                        somePlaylistImagePath = mkokorinFolderPath + "/loader.png";
                    }
                }
            }
            else if (Provider.getPlatformWrapper().getVisualUtils().isWindows()) {
                somePlaylistImagePath = "c:\\cache\\store\\images\\242.png";
                // Falls back to the second path only when the first is missing; if neither exists,
                // no image is loaded.
                if (!new File(somePlaylistImagePath).exists()) {
                    somePlaylistImagePath = "c:\\test\\242.png";
                }
            }
            //for tests finish

            if (new File(somePlaylistImagePath).exists()) {
                // Bytes are read only for a path that exists; otherwise imageAsBytes stays null
                // for this entry.
                imageAsBytes = FilesUtilsAll.getInstance().convertInputStreamToBytes(getAppLogger(),
                                new FileInputStream(somePlaylistImagePath));
            }
            playlistInScheduleEdit.setPlaylistImageAsBytes(imageAsBytes);

            int likesCount = makeLikesCount(random, i); // for test only
            playlistInScheduleEdit.setLikeCount(likesCount);

            result.add(playlistInScheduleEdit);
        }
        return result;
    }

    /**
     * Looks up the cached image path for the id under the file cache folder and reads the whole
     * file into bytes. Any Throwable, including one from the thread check, is logged and becomes a
     * null return. The stream is passed to safeCloseCloseable in every case, including when it was
     * never opened.
     */
    protected byte[] determineImageAsBytesByPlaylistIdAsSafe(String playlistId) {
        byte[] imageAsBytes = null;
        FileInputStream fileInputStream = null;
        try {
            ThreadType.checkNoVisualThread();

            String playlistImagePath = CacheUtils.getInstance().getCachedImagesFilePath(Config.getFileCacheFolder(), playlistId);
            if (!StringUtils.isEmpty(playlistImagePath)) {

                boolean exists = new File(playlistImagePath).exists();
                if (exists) {
                    fileInputStream = new FileInputStream(playlistImagePath);
                    imageAsBytes = FilesUtilsAll.getInstance().convertInputStreamToBytes(getAppLogger(), fileInputStream);
                }
            }
        }
        catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
        finally {
            getFilesUtilsAll().safeCloseCloseable(new Closeable[]{fileInputStream});
        }
        return imageAsBytes;
    }

    //
    //for tests only
    //
    private static int makeLikesCount(Random random, int i) {
        // Indices 1 to 8 get preset counts spanning several orders of magnitude; index 0 and every
        // index above 8 draw from 0 to 99999. For example, i = 3 gives 156 and i = 9 gives a
        // random count.
        int likesCount = 0;

        if (i == 1) {
            likesCount = 0;
        } else if (i == 2) {
            likesCount = 10;
        } else if (i == 3) {
            likesCount = 156;
        } else if (i == 4) {
            likesCount = 2751;
        } else if (i == 5) {
            likesCount = 18044;
        } else if (i == 6) {
            likesCount = 578009;
        } else if (i == 7) {
            likesCount = 4004472;
        } else if (i == 8) {
            likesCount = 15050118;
        } else {
            likesCount = random.nextInt(100000);
        }
        return likesCount;
    }

    /**
     * Overridable accessors for the file utility and logger singletons.
     */
    protected FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }
}
