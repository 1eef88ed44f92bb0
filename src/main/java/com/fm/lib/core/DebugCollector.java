/*
 * Gathers diagnostics into a timestamped temporary folder under the app folder and packs it into a
 * zip beside that folder. The folder gets copies of the logs, the database and the external
 * config, plus SP player logs and a tracks overview. The temporary folder is then deleted.
 * deleteAllZipArchivesWithLogsAsSafe later removes every archive whose name matches the same
 * prefix and suffix. All public work must run off the visual thread, and failures are logged
 * rather than rethrown. Dependencies come through protected accessors that subclasses can
 * override.
 */
package com.fm.lib.core;

import com.fm.core.interfaces.ISPPlayerProvider;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.player.VideoPlayerPresenter;
import com.fm.lib.service.tasks.BackVideoControlProvider;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.libcore4all.utils.ZipUtil;
import com.fm.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DebugCollector {
    private static final String TAG = DebugCollector.class.getName();
    /**
     * isTmpZipArchive also matches on this prefix and the suffix below, so changing either means
     * archives named with the old values are no longer found for deletion.
     */
    private static final String TMP_DEBUG_START = "tmpDebug_";
    private static final String TMP_DEBUG_END_ZIP = ".zip";
    private static final String LOCAL_COPY_DB = "localCopy.db";
    private static final String LOG_FOLDER_NAME = "logs_debug_crush";
    /**
     * The pattern has no seconds, so two collections started in the same minute share one folder
     * name and one archive name.
     */
    private static final String TMP_DEBUG_DATE_FORMAT = "yyyy-MM-dd'T'HH-mm";

    /**
     * Returns the zip path, or null if the archive is missing or any step throws. archiveName is
     * assigned only just before zipping, so an exception or stop request in an earlier stage also
     * yields null.
     */
    public String collectInfoAsSafe(ThreadSleepBreaker threadSleepBreaker){
        String archiveName = null;
        try {
            // Throws when called on the visual thread; the catch below turns that into a null
            // result.
            ThreadType.checkNoVisualThread();

            File appFolderFm = Config.getAppFolder();
            String tmpDebugFull = appFolderFm + File.separator
                    + String.format(TMP_DEBUG_START + "%s", new SimpleDateFormat(TMP_DEBUG_DATE_FORMAT).format(new Date()));
            new File(tmpDebugFull).mkdirs();

            String logsCopyFolder = tmpDebugFull + File.separator + LOG_FOLDER_NAME;


            String customPlayerDebugInfo = getInfoAboutCustomPlayer();
            // Player states are written to the log before the log directory is copied at step 181.
            getAppLogger().logError(TAG, customPlayerDebugInfo, null);

            String videoPlayerPresenterInfo = getInfoAboutVideoPlayerPresenter();
            getAppLogger().logError(TAG, "videoPlayerPresenterInfo = " + videoPlayerPresenterInfo, null);


            File logSources = Config.getLogDir(null);
            FilesUtilsAll.getInstance().copyDirectoryAsSafe(Provider.getAppLogger(), logSources, new File(logsCopyFolder));

            // Removes the spam logger's folder from the copy only; the original log directory is
            // untouched.
            deleteNoNeedFolders(logsCopyFolder, Arrays.asList(getAppLogger().getSpamLoggerName()));

            //db:
            File fullPathToDb = Provider.getPlatformWrapper().getDatabaseHelper().getFullPathToDatabase();
            String dbCopyDest = tmpDebugFull + File.separator + LOCAL_COPY_DB;
            FileUtils.copyFile(
                    getAppLogger()
                    , fullPathToDb
                    , new File(dbCopyDest)
            );

            //copy ExternalConfig:
            String externalConfigDouble = tmpDebugFull + File.separator + "externalConfig.json";
            FileUtils.copyFile(getAppLogger(), new File(Config.getFullPathToExternalConfigJson()), new File(externalConfigDouble));

            //copy logs by SPPlayers:
            collectSPPlayersLogsAsSafe(tmpDebugFull);

            // A stop request between stages throws, and the catch returns null. Nothing here
            // deletes the temporary folder on that path, so it stays on disk.
            threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
            threadSleepBreaker.sleepForStandardInterval();

            //collect "tracks" overview:
            collectTracksOverviewAsSafe(tmpDebugFull);

            threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
            threadSleepBreaker.sleepForStandardInterval();

            //pack all:
            archiveName = tmpDebugFull + TMP_DEBUG_END_ZIP;
            // The zip is given the temporary folder itself as its single entry.
            ZipUtil.createZip(getAppLogger(), archiveName, Arrays.asList(new File(tmpDebugFull)));

            //delete tmp-folder:
            getFilesUtilsAll().deleteDirsWithContent(getAppLogger(), new String[]{tmpDebugFull});

            // The file's existence is the only success test applied to createZip.
            boolean fileExists = new File(archiveName).exists();
            if( !fileExists ){
                String message = String.format("archiveName is not created! = %s", archiveName);
                getAppLogger().logError(TAG, message, null);
                archiveName = null;
            } else {
                //clear the SPPlayers dead logs once the archive was created:
                File spPlayersDeadLogs = new File(logSources, "spPlayersDeadLogs");
                // Dead SP player logs are cleared only after an archive exists, so a failed run
                // keeps them for the next attempt.
                getFilesUtilsAll().deleteContentInDirsAsSafe(getAppLogger(), new String[]{spPlayersDeadLogs.getAbsolutePath()});
            }
        } catch (Throwable ex){
            getAppLogger().logError(TAG, "", ex);
        }

        return archiveName;
    }

    /**
     * Returns quietly when no provider exists or it is not initialised. Errors are logged here, so
     * the rest of the collection continues.
     */
    protected void collectSPPlayersLogsAsSafe(String targetPathForCollectedLogs){
        try {
            ISPPlayerProvider iSPPlayerProvider = getISPPlayerProvider();
            if( iSPPlayerProvider == null ){return;}
            if( !iSPPlayerProvider.isInited() ){return;}

            iSPPlayerProvider.collectLogsBySPPlayers(targetPathForCollectedLogs);

        } catch (Throwable ex){
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Has its own try block, so a failure in the tracks overview is logged and zipping still
     * proceeds.
     */
    protected void collectTracksOverviewAsSafe(String targetPathForCollectedLogs){
        try {
            ThreadType.checkNoVisualThread();
            TracksOverViewCollector tracksOverViewCollector = new TracksOverViewCollector();
            tracksOverViewCollector.doCollectTracksInfo(getAppLogger(), targetPathForCollectedLogs, getDbApiRead());

        } catch (Throwable ex){
            getAppLogger().logError(TAG, "", ex);
        }
    }

    protected DbApi getDbApi() {
        return Provider.getAppWrapper().getDbApi();
    }

    protected DbApiRead getDbApiRead() {
        return getDbApi().getDbApiRead();
    }

    protected ISPPlayerProvider getISPPlayerProvider() {
        return Provider.getPlatformWrapper().getISPPlayerProvider();
    }

    /**
     * Never returns null; a placeholder text stands in when no player exists.
     */
    protected String getInfoAboutCustomPlayer() {
        String customPlayerDebugInfo = "";
        CustomPlayer customPlayer = Provider.getAppWrapper().getPlayer();
        if( customPlayer == null ){
            customPlayerDebugInfo = "customPlayer is NULL";
        } else {
            customPlayerDebugInfo = customPlayer.getDebugInfoAboutPlayerState();
        }

        return customPlayerDebugInfo;
    }

    /**
     * Never returns null; the presenter's state is prefixed, or a placeholder is used when there
     * is none.
     */
    protected String getInfoAboutVideoPlayerPresenter() {
        String result = "";
        VideoPlayerPresenter videoPlayerPresenter = BackVideoControlProvider.getInstance().getVideoPlayerPresenter();
        if( videoPlayerPresenter == null ){
            result = "videoPlayerPresenter==NULL";
        } else {
            String videoPlayerDebugInfo = videoPlayerPresenter.getDebugInfoAboutPlayerState();
            result = "videoPlayerDebugInfo = " + videoPlayerDebugInfo;
        }


        return result;
    }


    /**
     * Deletes every file directly in the app folder that isTmpZipArchive accepts, including
     * archives made earlier by collectInfoAsSafe. Each step and each file's post-delete existence
     * are logged through logError.
     */
    public void deleteAllZipArchivesWithLogsAsSafe() {
        String funcName = "deleteAllZipArchivesWithLogsAsSafe: ";
        try {
            ThreadType.checkNoVisualThread();

            File appFolderFm = Config.getAppFolder();
            boolean appFolderExists = appFolderFm.exists();
            String message = funcName + String.format("appFolderExists = %s", appFolderExists);
            getAppLogger().logError(TAG, message, null);

            if( !appFolderExists ){return;}

            // File.listFiles returns null when the path is not a readable directory.
            List<File> files = getConvertUtils().convertArrayToList(appFolderFm.listFiles());
            message = funcName + String.format("files.size() = %s", files.size());
            getAppLogger().logError(TAG, message, null);

            List<File> filesToDelete = getFilesToDelete(files);
            message = funcName + String.format("filesToDelete.size() = %s", filesToDelete.size());
            getAppLogger().logError(TAG, message, null);

            for(File fileToDelete : filesToDelete){
                String absolutePath = fileToDelete.getAbsolutePath();

                getFilesUtilsAll().deleteFilesAsSafeWOWaiting(getAppLogger(), new String[]{absolutePath});

                // The delete result is not returned, so the file's existence is checked again to
                // log whether removal took effect.
                boolean exists = new File(absolutePath).exists();
                message = String.format("The file [%s] after deleting exists = %s", absolutePath, exists);
                if( exists ) {
                    message = "Something wrong!! The file was not deleted!... " + message;
                }

                getAppLogger().logError(TAG, message, null);
            }


        } catch (Throwable ex){
            getAppLogger().logError(TAG, "", ex);
        }
    }

    protected List<File> getFilesToDelete(List<File> files) {
        List<File> filesToDel = new ArrayList<>();
        if( CollectionUtilsFm.isEmpty(files) ){return filesToDel;}

        for( File file : files){
            boolean archive = isTmpZipArchive(file);
            if( archive ) {
                filesToDel.add(file);
            }
        }

        return filesToDel;
    }

    /**
     * Matching ignores case: "TMPDEBUG_x.ZIP" qualifies. A temporary folder such as "tmpDebug_x"
     * has no ".zip" ending and is never selected.
     */
    protected boolean isTmpZipArchive(File file) {
        boolean archive = false;

        String fileNameAsLower = file.getName().toLowerCase();

        String TMP_DEBUG_START_LOWER = TMP_DEBUG_START.toLowerCase();
        String TMP_DEBUG_END_ZIP_LOWER = TMP_DEBUG_END_ZIP.toLowerCase();

        if( fileNameAsLower.startsWith(TMP_DEBUG_START_LOWER) ){
            if( fileNameAsLower.endsWith(TMP_DEBUG_END_ZIP_LOWER) ){
                archive = true;
            }
        }

        return archive;
    }

    /**
     * Each listed name is treated as a subfolder of rootFolder and deleted with its content. An
     * empty list or empty root makes this a no-op.
     */
    protected void deleteNoNeedFolders(String rootFolder, List<String> foldersToExclude) throws Throwable{
        ThreadType.checkNoVisualThread();
        if( CollectionUtilsFm.isEmpty(foldersToExclude) ){return;}
        if( StringUtils.isEmpty(rootFolder) ){return;}

        for(String folderToExclude : foldersToExclude){
            String fullPath = rootFolder + File.separator + folderToExclude;

            getFilesUtilsAll().deleteDirsWithContentAsSafe(getAppLogger(), new String[]{fullPath});
        }
    }

    protected FilesUtilsAll getFilesUtilsAll(){
        return FilesUtilsAll.getInstance();
    }

    protected ConvertUtils getConvertUtils(){
        return ConvertUtils.getInstance();
    }

    protected IAppLogger getAppLogger(){
        return Provider.getAppLogger();
    }

    protected ThreadUtils getThreadUtils() {
        return ThreadUtils.getInstance();
    }
}
