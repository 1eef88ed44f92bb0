/*
 * Migrates the old file-based cache layout when a "playlists" folder exists in the cache folder.
 * Each saved playlist info file is decrypted, parsed and saved to the database. Each old audio
 * track folder is then checked against the database and its playlist file, and the old playlists
 * folder is deleted. Finally the session's update-check info is cleared and the session is marked
 * as converted and saved; with the folder gone, later runs skip the whole migration. Progress is
 * published per phase as the percent of items done.
 */
package com.fm.lib.cache.converters;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.M3u8Holder;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.StringKeyFm;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.Locale.Localization;
import com.fm.lib.api.model.PlaylistInfoResponseAntique;
import com.fm.lib.api.model.PrivateSession;
import com.fm.lib.api.model.Session;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.config.Config;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.utils.CacheUtils;
import com.fm.utils.FileUtils;
import com.fm.utils.M3u8Parser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CacheConverter1_4 extends CacheConverter {
    private static final String TAG = "CacheConverter1_4";

    @Override
    protected void doExecute() {
        File playlistsFolder = new File(Config.getFileCacheFolder(), "playlists");
        if (playlistsFolder.exists()) {
            convertOldVersionPlaylists();
            convertOldAudioCache();
            // Removing the folder after both phases is what keeps the next execute from converting
            // again.
            FileUtils.deleteRecursive(playlistsFolder);

            Session session = Session.getInstance();
            session.clearCheckUpdateInfo();
            session.convertedV1_4 = true;
            session.saveSessionToPreferences();
        }
    }

    //region playlists converting
    private List<String> getOldCachedPlaylists() {
        File cacheDir = new File(Config.getFileCacheFolder(), "playlists");
        if (!cacheDir.exists()) {
            return new ArrayList<>();
        } else {
            File[] files = cacheDir.listFiles();
            ArrayList<String> result = new ArrayList<>();
            for (File f : files) {
                // The search playlist's folder is skipped here, so it is neither converted nor
                // deleted on its own; it goes with the whole folder later.
                if (!AbstractPlaylistTypeStrEnum.SEARCH_PLAYLIST_ID.getId().equals(f.getName())) {
                    result.add(f.getName());
                }
            }

            return result;
        }
    }

    private void convertOldVersionPlaylists() {
        List<String> playlists = getOldCachedPlaylists();
        if (playlists.isEmpty()) {
            return;
        }
		publishProgress(Localization.getString(StringKeyFm.convertOldPlaylists), 0);

        boolean oldPlaylistsConverted = false;

        try {
            ObjectMapper objectMapper = Provider.getAppWrapper().getJacksonMapper();
            for (int i = 0; i < playlists.size(); i++) {
                String playlistId = playlists.get(i);
                // Relative name without extension, e.g. playlists/abc/playlistInfo; the existence
                // check below adds ".json", while getJsonObject receives the bare name.
                String fileNameWOExt = String.format("playlists/%s/playlistInfo", playlistId);
                File file = new File(Config.getFileCacheFolder(), fileNameWOExt + ".json");
                if (file.exists()) {
                    try {
                        PrivateSession session = Provider.getAppWrapper().getPrivateSession();
                        PlaylistInfoResponseAntique playlistInfoResponse = objectMapper.readValue(
                                FilesUtilsAll.getInstance().getJsonObject(
                                        Config.getFileCacheFolder(),
                                        fileNameWOExt,
                                        getAppLogger(),
                                        session.encKeys
                                ),
                                PlaylistInfoResponseAntique.class
                        );

                        // Writes are serialized on the shared DbApiWrite object; the flag records
                        // that at least one playlist reached the database.
                        synchronized(getDbApiWrite()){
                            getDbApiWrite().savePlaylistAsSafe(playlistInfoResponse.item);
                            oldPlaylistsConverted = true;
                        }
                    } catch (Throwable e) {
                        // A bad file is only logged; the loop goes on, and its folder is still
                        // deleted below.
                        getAppLogger().logError(TAG, String.format("error converting old playlist file [%s]", fileNameWOExt), e);
                    }
                }

                File folder = new File(Config.getFileCacheFolder(), "playlists/"+playlistId);
                if (folder.exists()) {
                    FileUtils.deleteRecursive(folder);
                }

                // Percent after each playlist, e.g. 3 of 8 gives 3*100/8 = 37 with integer
                // division.
                publishProgress(getProcessName(), (i+1)*100/playlists.size());
            }
        } finally {
            // The runtime cache is reloaded once, in finally, even when the loop ends by an
            // exception, but only if something was saved.
            if (oldPlaylistsConverted) {
                RuntimeCache.getInstance().reLoadAllPlaylistsToCache();
            }
        }
    }

	protected static IAppLogger getAppLogger() {
		return Provider.getAppWrapper().getAppLogger();
	}
	//endregion

	//region audio cache converting
    private void convertOldAudioCache() {
		publishProgress(Localization.getString(StringKeyFm.convertOldAudioCache), 0);

        // Each entry of the audio folder is treated as one track folder named by the track's
        // ident.
        File audioFolder = CacheUtils.getInstance().getCacheAudioFolder(Config.getFileCacheFolder());
        if (audioFolder.exists()) {
            File[] files = audioFolder.listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                File trackFolder = files[i];
                if (trackFolder.exists()) {
                    String trackIdent = trackFolder.getName();
                    PlaylistBaseTrack ti = getDbApiRead().getTrackByIdent(trackIdent);
                    // Tracks unknown to the database are removed; known ones are kept only if a
                    // checked playlist file validates, and the database is told the outcome either
                    // way.
                    if (ti == null) {
                        FileUtils.deleteRecursive(trackFolder);
                    } else {
                        boolean loaded = checkCacheFile(trackFolder);
                        if (!loaded) {
                            FileUtils.deleteRecursive(trackFolder);
                        }

                        synchronized(getDbApiWrite()){
                            getDbApiWrite().saveTrackInfoWhenStoCheck(ti.ident, loaded, ti.hasError);
                        }
                    }
                }
                int newPercent = (i+1)*100/files.length;
                // Publishes only when the integer percent grows, e.g. with 300 folders the first
                // two give 0 and only the third moves it to 1.
                if (newPercent > getPercentDone()) {
                    publishProgress(getProcessName(), newPercent);
                }
            }
        }
    }

    protected DbApiWrite getDbApiWrite() {
        return getDbApi().getDbApiWrite();
    }

    protected DbApiRead getDbApiRead() {
        return getDbApi().getDbApiRead();
    }

    protected DbApi getDbApi() {
        return Provider.getAppWrapper().getDbApi();
    }

    private boolean checkM3u8File(File file) {
        M3u8Parser m3uParser = new M3u8Parser(getAppLogger());
        // Parses the file with the session's encryption keys and accepts it only if
        // M3u8Holder.isValid passes.
        M3u8Holder m3U8Holder = m3uParser.parseFile(file, Provider.getAppWrapper().getPrivateSession().encKeys, false);
        boolean valid = M3u8Holder.isValid(m3U8Holder);
        return valid;
    }

    private boolean checkCacheFile(File trackFolder) {
        // The ".000" variant is tried first and decides the result when its ".checked" marker
        // exists; the ".320" one is looked at only otherwise, and a folder with neither marker
        // counts as not loaded.
        File file = new File(trackFolder, trackFolder.getName() + ".000.m3u8.checked");
        if (file.exists()) {
            return checkM3u8File(new File(trackFolder, trackFolder.getName() + ".000.m3u8"));
        }

        file = new File(trackFolder, trackFolder.getName() + ".320.m3u8.checked");
        if (file.exists()) {
            return checkM3u8File(new File(trackFolder, trackFolder.getName() + ".320.m3u8"));
        }

        return false;
    }
    //endregion
}
