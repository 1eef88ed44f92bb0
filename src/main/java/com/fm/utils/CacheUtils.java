/*
 * Maps cache identifiers to File paths inside a cache folder that is always passed in, so the
 * singleton holds no state, and converts between track idents and the file names the local
 * renderer uses. The path getters only build File objects; getFileWhenSaveNewFile also creates the
 * track folder, and the lookup helpers list directories. Renderer names join the ident and the
 * chunk name with TRACK_IDENT_SEPARATOR. makeShortFileNameFtTrackIdent builds them, and
 * getTrackIdentByUri and cutTrackIdentFromShortFileName split them at the first separator, which
 * works only because idents never contain it.
 */
package com.fm.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.CacheUtilsFileType;
import com.fm.core.enums.ContentType;
import com.fm.libcore4all.core.EncryptionKeyFtParam;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.FilesUtilsAll;

import java.io.File;

/**
 * Layout of the on-disk cache under the cache folder (Config.getFileCacheFolder()):
 * <pre>
 *   system/                      cached server answers (init.json, profile.json, schedules), encrypted
 *   audio/&lt;trackIdent&gt;/           one folder per track:
 *       &lt;name&gt;.m3u8                the stream's playlist, encrypted with the session keys
 *       &lt;name&gt;.ts                  its chunks, encrypted with the session keys
 *       &lt;name&gt;.mp4                 a video track, one whole file
 *   images/&lt;playlistId&gt;.&lt;ext&gt;     playlist covers
 * </pre>
 * The names inside a track folder are the short file names of the download URLs. Playlists and
 * chunks are written and read with the session keys (PrivateSession.encKeys) through
 * EncryptUtils ciphers: DownloadService.saveM3u8OrTsFileToCache writes them, M3u8Parser and the
 * renderer read them.
 * <p>
 * The local renderer serves a track's files under URLs whose last segment is
 * &lt;trackIdent&gt;~&lt;short file name&gt; (chunks) or &lt;trackIdent&gt;.m3u8 (the playlist).
 */
public class CacheUtils {

    private static final String TAG = CacheUtils.class.getName();

    public static final String SYSTEM_FOLDER_NAME = "system";
    public static final String AUDIO_FOLDER_NAME = "audio";
    public static final String IMAGES_FOLDER_NAME = "images";
    public static final String INIT_JSON_FILE_NAME = "init.json";

    /**
     * Separates the track ident from a chunk's short file name in renderer URLs. Idents hold only
     * letters, digits, '-' and '_'.
     */
    public static final String TRACK_IDENT_SEPARATOR = "~";

    public static final String M3U8_EXT = ".m3u8";
    public static final String MP4_EXT = ".mp4";

    /**
     * The constructor and getFilesUtilsAll are protected, so a subclass can supply a different
     * FilesUtilsAll while callers use this shared instance.
     */
    private static final CacheUtils instance = new CacheUtils();

    public static CacheUtils getInstance() {
        return instance;
    }

    protected CacheUtils() {
    }

    // ------------------------------------------------------------------------ folders

    public File getCacheSystemFolder(File cacheFolder) {
        return new File(cacheFolder, SYSTEM_FOLDER_NAME);
    }

    public File getCacheAudioFolder(File cacheFolder) {
        return new File(cacheFolder, AUDIO_FOLDER_NAME);
    }

    public File getCacheImagesFolder(File cacheFolder) {
        return new File(cacheFolder, IMAGES_FOLDER_NAME);
    }

    /**
     * Example: cache folder /c and ident abc give /c/audio/abc.
     */
    public File getTrackFolder(File cacheFolder, String trackIdent) {
        return new File(getCacheAudioFolder(cacheFolder), trackIdent);
    }

    // ------------------------------------------------------------------------ covers

    /**
     * images/&lt;id&gt;.&lt;extension&gt;; extension may be given with or without the dot, and an empty
     * one gives a name without extension.
     */
    public File getCachedImagesFile(File cacheFolder, String id, String extension) {
        // Example: id 42 with extension "png" or ".png" gives images/42.png; a null or blank
        // extension gives images/42.
        String ext = extension == null ? "" : extension.trim();
        if (!ext.isEmpty() && !ext.startsWith(".")) {
            ext = "." + ext;
        }
        return new File(getCacheImagesFolder(cacheFolder), id + ext);
    }

    /**
     * The path of the cached cover of a playlist, whatever its extension, or "" when there is
     * none.
     */
    public String getCachedImagesFilePath(File cacheFolder, String id) {
        // listFiles returns null when the images folder is missing or cannot be listed, and that
        // ends in the empty result.
        File[] files = getCacheImagesFolder(cacheFolder).listFiles();
        if (files != null && id != null) {
            for (File f : files) {
                String name = f.getName();
                // Matching the id itself or the id plus a dot keeps id 12 from matching 123.jpg;
                // if several extensions exist, the first one listFiles returns wins, in no
                // specified order.
                if (f.isFile() && (name.equals(id) || name.startsWith(id + "."))) {
                    return f.getAbsolutePath();
                }
            }
        }
        return "";
    }

    // ------------------------------------------------------------------------ readability

    /**
     * The cache can be used when its folder is a readable directory and, once server answers are
     * cached, system/init.json decrypts with encKeys into JSON. A cache without init.json (nothing
     * cached yet) is readable. Failures are logged.
     */
    public boolean isCacheReadable(File cacheFolder, IAppLogger appLogger, ObjectMapper mapper, EncryptionKeyFtParam encKeys) {
        // The listFiles null check catches folders that pass isDirectory and canRead but still
        // cannot be listed.
        if (cacheFolder == null || !cacheFolder.isDirectory() || !cacheFolder.canRead() || cacheFolder.listFiles() == null) {
            appLogger.logError(TAG, String.format("isCacheReadable: cache folder is not readable [%s]", cacheFolder), null);
            return false;
        }
        File initJson = new File(getCacheSystemFolder(cacheFolder), INIT_JSON_FILE_NAME);
        if (!initJson.exists()) {
            return true;
        }
        try {
            // Reading through FilesUtilsAll with encKeys decrypts the file, and parsing the result
            // as a tree rejects content that did not come out as JSON, such as a file written with
            // other keys.
            String json = getFilesUtilsAll().getJsonObject(cacheFolder,
                    SYSTEM_FOLDER_NAME + "/" + INIT_JSON_FILE_NAME, appLogger, encKeys);
            mapper.readTree(json);
            return true;
        } catch (Throwable ex) {
            // Any failure, whether in reading, decrypting or parsing, marks the whole cache
            // unreadable.
            appLogger.logError(TAG, String.format("isCacheReadable: can't read [%s]", initJson.getAbsolutePath()), ex);
            return false;
        }
    }

    // ------------------------------------------------------------------------ renderer names

    /**
     * The track ident in a renderer URL: from ".../renderer/&lt;ident&gt;~&lt;chunk&gt;.ts" or
     * ".../renderer/&lt;ident&gt;.m3u8". Null when the URL has no such segment.
     */
    public String getTrackIdentByUri(String uri) {
        if (uri == null) {
            return null;
        }
        // Example: the short name abc~seg1.ts is split at the first ~ and gives abc; abc.m3u8 has
        // no ~, so the text after the last dot is dropped, which also gives abc; a leading dot is
        // kept, because dot must be above 0.
        String name = M3u8Parser.parseShortFileNameByTsUrl(uri);
        int sep = name.indexOf(TRACK_IDENT_SEPARATOR);
        String ident;
        if (sep >= 0) {
            ident = name.substring(0, sep);
        } else {
            int dot = name.lastIndexOf('.');
            ident = dot > 0 ? name.substring(0, dot) : name;
        }
        // An empty ident, as from a name that begins with ~, is reported as null.
        return ident.isEmpty() ? null : ident;
    }

    /**
     * "&lt;ident&gt;~&lt;chunk&gt;.ts" gives "&lt;chunk&gt;.ts"; a name without the separator is returned as is.
     */
    public String cutTrackIdentFromShortFileName(String shortFileNameFtTrackIdent) {
        if (shortFileNameFtTrackIdent == null) {
            return null;
        }
        int sep = shortFileNameFtTrackIdent.indexOf(TRACK_IDENT_SEPARATOR);
        // Splitting at the first separator drops only the ident, even when the chunk name itself
        // contains ~.
        return sep >= 0 ? shortFileNameFtTrackIdent.substring(sep + TRACK_IDENT_SEPARATOR.length()) : shortFileNameFtTrackIdent;
    }

    /**
     * The renderer name of a chunk: &lt;ident&gt;~&lt;chunk short file name&gt;.
     */
    public String makeShortFileNameFtTrackIdent(String trackIdent, String shortFileName) {
        // Inverse of cutTrackIdentFromShortFileName: abc and seg1.ts give abc~seg1.ts.
        return trackIdent + TRACK_IDENT_SEPARATOR + shortFileName;
    }

    // ------------------------------------------------------------------------ track files

    /**
     * The file of a cached track, creating nothing. M3U8_FILE and MP4_FILE without a short file
     * name give the playlist / video found in the track folder or, when there is none, the path
     * &lt;ident&gt;.m3u8 / &lt;ident&gt;.mp4 in it (not existing). TS_FILE needs the chunk's short file name,
     * without one it gives null.
     */
    public File getCachedFileReadOnly(IAppLogger appLogger, File cacheFolder, String trackIdent,
                                      CacheUtilsFileType fileType, String shortFileName) {
        File trackFolder = getTrackFolder(cacheFolder, trackIdent);
        // A given short file name wins whatever the fileType, so requests of different types with
        // the same name return the same path.
        if (shortFileName != null && !shortFileName.isEmpty()) {
            return new File(trackFolder, shortFileName);
        }
        if (fileType == CacheUtilsFileType.TS_FILE) {
            return null;
        }
        // Every type other than MP4_FILE looks for the playlist extension.
        String ext = (fileType == CacheUtilsFileType.MP4_FILE) ? MP4_EXT : M3U8_EXT;
        // Only the track folder itself is searched, not its subfolders; the fallback path lets
        // callers test exists() instead of handling null.
        File found = tryFindFileByExt(appLogger, trackFolder, ext, false);
        return found != null ? found : new File(trackFolder, trackIdent + ext);
    }

    /**
     * The cached playlist (audio) or video file of a queue entry, as getCachedFileReadOnly above;
     * null for an entry without a track.
     */
    public File getCachedFileReadOnly(IAppLogger appLogger, File cacheFolder, TotalMainQTrack totalMainQTrack) {
        if (totalMainQTrack == null) {
            return null;
        }
        PlayerTrack playerTrack = totalMainQTrack.getPlayerTrack();
        // A missing player track or track also ends in null.
        PlaylistBaseTrack track = playerTrack == null ? null : playerTrack.getTrack();
        if (track == null) {
            return null;
        }
        ContentType contentType = track.getContentType();
        // A null content type counts as audio, so its playlist is looked up.
        CacheUtilsFileType fileType = (contentType != null && contentType.isVideo())
                ? CacheUtilsFileType.MP4_FILE : CacheUtilsFileType.M3U8_FILE;
        return getCachedFileReadOnly(appLogger, cacheFolder, track.getTrackIdent(), fileType, null);
    }

    /**
     * All three save variants resolve the same way, so the file's extension comes entirely from
     * shortFileName.
     */
    public File getCachedM3u8FileWhenSaveNewFile(IAppLogger appLogger, File cacheFolder, String trackIdent, String shortFileName) {
        return getFileWhenSaveNewFile(cacheFolder, trackIdent, shortFileName);
    }

    public File getCachedTsFileWhenSaveNewFile(IAppLogger appLogger, File cacheFolder, String trackIdent, String shortFileName) {
        return getFileWhenSaveNewFile(cacheFolder, trackIdent, shortFileName);
    }

    public File getCachedMp4FileWhenSaveNewFile(IAppLogger appLogger, File cacheFolder, String trackIdent, String shortFileName) {
        return getFileWhenSaveNewFile(cacheFolder, trackIdent, shortFileName);
    }

    /**
     * audio/&lt;ident&gt;/&lt;shortFileName&gt;; the track folder is created.
     */
    protected File getFileWhenSaveNewFile(File cacheFolder, String trackIdent, String shortFileName) {
        File trackFolder = getTrackFolder(cacheFolder, trackIdent);
        // The folder is created before the path is returned, so the caller can open an output
        // stream on it directly; mkdirs does nothing when the folder already exists.
        trackFolder.mkdirs();
        return new File(trackFolder, shortFileName);
    }

    /**
     * Deletes the track's folder with all its files.
     */
    public void deleteTrackFiles(IAppLogger appLogger, File cacheFolder, String trackIdent) {
        // A null or empty ident would resolve to the audio folder itself and delete every cached
        // track, so it is refused.
        if (trackIdent == null || trackIdent.isEmpty()) {
            return;
        }
        File trackFolder = getTrackFolder(cacheFolder, trackIdent);
        // deleteRecursive also returns true when the folder never existed, so only a real leftover
        // gets logged.
        if (!FileUtils.deleteRecursive(trackFolder)) {
            appLogger.logError(TAG, String.format("deleteTrackFiles: can't delete [%s]", trackFolder.getAbsolutePath()), null);
        }
    }

    /**
     * The first file in folder whose name ends with ext (any case); with searchSubFolders also in
     * the folders below. Null when there is none.
     */
    public File tryFindFileByExt(IAppLogger appLogger, File folder, String ext, boolean searchSubFolders) {
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return null;
        }
        String extLower = ext.toLowerCase(java.util.Locale.ENGLISH);
        // Files in this folder are checked before any subfolder, so a shallow match beats a deeper
        // one; among the files, listFiles order decides.
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase(java.util.Locale.ENGLISH).endsWith(extLower)) {
                return f;
            }
        }
        if (searchSubFolders) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // The recursion has no depth limit and goes depth-first through each subfolder
                    // in turn.
                    File found = tryFindFileByExt(appLogger, f, ext, true);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    protected FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }
}
