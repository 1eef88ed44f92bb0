/*
 * Describes a replacement of one cached audio track folder, read from a JSON file in the app
 * folder, and applies it. parseByFile returns null when the file is absent; otherwise it fills
 * trackIdent and pathToNewTrackFolderInAppFolder using the app's Jackson mapper.
 * exchangeTrackFolder deletes the cached folder for trackIdent and copies the source folder into
 * its place. It then re-saves the playlist and the segment files to the cache paths for the
 * download item's track ident. Both methods throw if called on the visual thread.
 */
package com.fm.lib.core;

import com.fm.core.DownloadQueueItem;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.service.DownloadService;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.utils.CacheUtils;
import com.fm.utils.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

public class TargetTestAudioFileOpts implements Serializable {

    public String trackIdent;

    public String pathToNewTrackFolderInAppFolder;

    /**
     * Resolved against Config.getAppFolder(); only if this file exists does parsing happen.
     */
    private static final String TARGET_TEST_AUDIO_FILE_NAME_SHORT = "exchange_target_audio_file_test.json";

    public static TargetTestAudioFileOpts parseByFile() throws Throwable{
        ThreadType.checkNoVisualThread();

        TargetTestAudioFileOpts result = null;

        File appFolder = Config.getAppFolder();
        File jsonOpts = new File(appFolder, TARGET_TEST_AUDIO_FILE_NAME_SHORT);
        if(jsonOpts.exists()){
            result = Provider.getAppWrapper().getJacksonMapper().readValue(jsonOpts, TargetTestAudioFileOpts.class);
        }

        return result;
    }

    /**
     * The folder being replaced is located by this object's trackIdent, but the saved files are
     * placed by item.getTrackIdent(). The copied folder must contain a .m3u8 file, because getName
     * is called on the search result.
     */
    public void exchangeTrackFolder(IAppLogger appLogger, DownloadQueueItem item) throws Throwable{
        ThreadType.checkNoVisualThread();

        File cacheAudioFolder = this.getCacheUtils().getCacheAudioFolder(Config.getFileCacheFolder());
        File trackFolder = new File(cacheAudioFolder, this.trackIdent);
        FileUtils.deleteRecursive(trackFolder);

        File appFolder = Config.getAppFolder();
        File srcFolder = new File(appFolder, this.pathToNewTrackFolderInAppFolder);
        FilesUtilsAll.getInstance().copyDirectory(appLogger, srcFolder, trackFolder);

        File m3u8FileOrig = this.getCacheUtils().tryFindFileByExt(appLogger, trackFolder, ".m3u8", false);
        File m3u8FileOnDisk = this.getCacheUtils().getCachedM3u8FileWhenSaveNewFile(appLogger,
                Config.getFileCacheFolder(),
                item.getTrackIdent(),
                m3u8FileOrig.getName());

        byte[] fileBytes = this.getFilesUtilsAll().readFileAsBytesAsSafe(appLogger, m3u8FileOrig);
        DownloadService.saveM3u8OrTsFileToCache(appLogger, fileBytes, m3u8FileOnDisk, "");
        // The original playlist is deleted before the folder is listed, so the loop that follows
        // does not meet it.
        FileUtils.deleteRecursive(m3u8FileOrig);

        //save all ts files to the cache
        for(File tsFileOrig : trackFolder.listFiles()){
            // Only names ending in ".ts" are saved; each is read as bytes and written to its cache
            // path for the item's track ident.
            if(tsFileOrig.getName().endsWith(".ts")){
                File tsFileOnDisk = this.getCacheUtils().getCachedTsFileWhenSaveNewFile(appLogger,
                        Config.getFileCacheFolder(),
                        item.getTrackIdent(),
                        tsFileOrig.getName());

                fileBytes = this.getFilesUtilsAll().readFileAsBytesAsSafe(appLogger, tsFileOrig);
                DownloadService.saveM3u8OrTsFileToCache(appLogger, fileBytes, tsFileOnDisk, "");
            }
        }
    }

    protected CacheUtils getCacheUtils() {
        return CacheUtils.getInstance();
    }

    protected FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }

    /**
     * Compares both fields with Objects.equals, so two nulls count as equal. hashCode uses the
     * same two fields, which keeps it consistent with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if(!(o instanceof TargetTestAudioFileOpts)) return false;

        TargetTestAudioFileOpts that = (TargetTestAudioFileOpts) o;
        return Objects.equals(this.trackIdent, that.trackIdent) &&
                Objects.equals(this.pathToNewTrackFolderInAppFolder, that.pathToNewTrackFolderInAppFolder);
    }

    @Override
    public int hashCode() { return Objects.hash(this.trackIdent, this.pathToNewTrackFolderInAppFolder); }
}
