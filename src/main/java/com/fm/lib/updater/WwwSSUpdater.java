package com.fm.lib.updater;

import com.fm.cache.start.CacheManager;
import com.fm.core.UpdateSSResult;
import com.fm.core.Version;
import com.fm.core.enums.ClearCacheEventInitiator;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.web_server.FmWebServer;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.utils.FileUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/*
 *  Checks and updates the web server root folder with Single Spa resources.
 *  Uses the 'wwwroot.zip' file from the assets folder and from the current skin folder.
 *  Algorithm:
 *   1) unzip 'wwwroot.zip' from the assets folder to the cache temp folder
 *   2) compare the versions of the web server root folder with the unzipped folder
 *   and with the skin folder
 *   3) replace the web server root content with the newer one
 *
*/
public class WwwSSUpdater {

    /******************************* REGION WITH USUALLY FIELDS  *****************************************/

    private static final String TAG = WwwSSUpdater.class.getName();

    private static final String WWW_ZIP_FILENAME = "wwwroot.zip";
    private static final String WWW_VERSION_FILE = "www.ver";

    private static final String EMPTY_VERSION = "0.0.0";

    /******************************* REGION WITH PUBLIC METHODS *****************************************/

    // NOTE - this method must ignore all exceptions and log it inside
    public void checkAndUpdateAsSafe(boolean firstStart) {
        // Every failure, including Errors, is logged and swallowed here, so the caller never sees
        // an exception from the update or from the web server restart.
        try {
            updateSSIfNeedAndRestartLocalWebServer(firstStart);
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /*
    *   IMPORTANT - this method can be called ONLY in background thread
     */
    protected void updateSSIfNeedAndRestartLocalWebServer(boolean firstAppStart) throws Throwable {
        ThreadType.checkNoVisualThread();

        UpdateSSResult updateSSResult = null;
        try {
            updateSSResult = updateSSIfNeed();
        } catch(Throwable ex) {
            // Rethrown unchanged, so the finally block still runs. If updateSSIfNeed threw,
            // updateSSResult stays null: the temp files are not removed and only a first start
            // restarts the server.
            throw ex;
        }
        finally {
            // restart local web server on each app start
            if(firstAppStart) {
                // On first start the server restarts whether or not files changed, and even when
                // the update failed.
                FmWebServer.restart();
            } else {

                // restart web server immediately when SingleSpa files were updated
                if(updateSSResult != null && updateSSResult.isSsFilesWasUpdatedReally()) {
                    FmWebServer.restart();
                }
            }

            // delete temp cache files
            if(updateSSResult != null) {
                // Removes the zip copy and the unpacked temp folder listed by updateSSIfNeed.
                CacheManager.getInstance().removeAnyFoldersFtFiles(updateSSResult.getFilesToDel(),
                        ClearCacheEventInitiator.wwwSSUpdater_firstStartActions);
            }
        }
    }

    /******************************* REGION WITH PROTECTED METHODS  *****************************************/

    // IMPORTANT - this method can be called ONLY in background thread
    protected UpdateSSResult updateSSIfNeed() throws Throwable {
        ThreadType.checkNoVisualThread();

        List<String> filesToDel = new ArrayList<String>();
        boolean ssFilesWasUpdatedReally = false;

        // copy 'wwwroot.zip' from assets folder to cache temp folder
        File tempFolder = Config.getTempFolder();
        Provider.getPlatformWrapper().getFileStorage().copyFilesFromAssets(getAppLogger(),
                WWW_ZIP_FILENAME, tempFolder);

        // add path for records to del for future
        File wwwZipFile = new File(Config.getTempFolder(), WWW_ZIP_FILENAME);
        // Paths collected here are handed back to the caller for deletion. They are not deleted
        // inside this method.
        filesToDel.add(wwwZipFile.getAbsolutePath());

        // clear temp www folder
        File cacheTempWwwRootFolder = new File(tempFolder, "wwwroot");
        // Emptied before unzipping so files left by an earlier run cannot mix with the new archive
        // content.
        FileUtils.deleteFolderFiles(cacheTempWwwRootFolder);
        cacheTempWwwRootFolder.mkdirs();
        filesToDel.add(cacheTempWwwRootFolder.getAbsolutePath());

        FilesUtilsAll.getInstance().unzipFile(wwwZipFile, cacheTempWwwRootFolder);

        // read ss version from resources 'www.ver' file
        String ssVersionByResourcesAsStr = getSSVersionByFolder(cacheTempWwwRootFolder.getAbsolutePath());
        Version ssVersionByResources = new Version(ssVersionByResourcesAsStr);

        // read ss version from root www folder
        File wwwRootFolder = Config.getWebServerRoot();
        String currSSVersionAsStr = getSSVersionByFolder(wwwRootFolder.getAbsolutePath());
        Version currSSVersion = new Version(currSSVersionAsStr);

        // compare curr and resources SS versions
        int compareResult = currSSVersion.compareTo(ssVersionByResources);

        // if curr version less - copy files from resourses to WWW root folder
        if(compareResult < 0) {
            FileUtils.deleteRecursive(wwwRootFolder);
            getFilesUtilsAll().copyDirectory(getAppLogger(), cacheTempWwwRootFolder, wwwRootFolder);
            currSSVersion = ssVersionByResources;

            ssFilesWasUpdatedReally = true;
        }

        // get curr skin folder
        File skinFolder = Config.getSkinFolder();
        String currSSVersionAtSkinFolderAsStr = getSSVersionByFolder(skinFolder.getAbsolutePath());
        Version currSSVersionAtSkinFolder = new Version(currSSVersionAtSkinFolderAsStr);

        // currSSVersion holds the version now in the root, after any copy above. When the skin is
        // newer still, the skin archive is unzipped last and its files end up in the root.
        compareResult = currSSVersion.compareTo(currSSVersionAtSkinFolder);
        if(compareResult < 0) {
            File wwwZipFileInSkinFolder = new File(skinFolder, WWW_ZIP_FILENAME);

            FileUtils.deleteFolderFiles(wwwRootFolder);
            wwwRootFolder.mkdirs();
            FilesUtilsAll.getInstance().unzipFile(wwwZipFileInSkinFolder, wwwRootFolder);

            ssFilesWasUpdatedReally = true;
        }

        // return  result of action as UpdateSSResult structure
        UpdateSSResult updateSSResult = new UpdateSSResult();
        updateSSResult.setFilesToDel(filesToDel);
        updateSSResult.setSsFilesWasUpdatedReally(ssFilesWasUpdatedReally);
        return updateSSResult;
    }

    /*
        Method return IAppLogger
         */
    protected static IAppLogger getAppLogger() {
        return Provider.getAppWrapper().getAppLogger();
    }

    /******************************* REGION WITH PRIVATE METHODS  *****************************************/


    private String getSSVersionByFolder(String folder) {
        String result = EMPTY_VERSION;
        try {
            ThreadType.checkNoVisualThread();
            File fileVersion = new File(folder, WWW_VERSION_FILE);
            result = readVersionFromFile(fileVersion);
        } catch (Throwable e) {
            // Any read error is logged and the method falls back to EMPTY_VERSION instead of
            // aborting the update.
            getAppLogger().logError(TAG, "getSkinWWWVersion", e);
        }
        return result;
    }

    // IMPORTANT - this method can be called ONLY in background thread
    private String readVersionFromFile(File file) throws Throwable {
        ThreadType.checkNoVisualThread();
        String result = EMPTY_VERSION;
        if(file != null) {
        if(file.exists()) {
        // Files of 0 or 1 byte count as having no version and give EMPTY_VERSION.
        if(file.length() > 1) {
            StringBuilder buffer = new StringBuilder();
            FileInputStream fileInputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader reader = null;
            try {
                fileInputStream = new FileInputStream(file);
                inputStreamReader = new InputStreamReader(fileInputStream);
                reader = new BufferedReader(inputStreamReader);

                String dataRow = "";
                while ((dataRow = reader.readLine()) != null) {
                    buffer.append(dataRow).append("\n");
                }
            } catch(Throwable ex) {
                throw ex;
            }
            finally {
                getFilesUtilsAll().safeCloseCloseable(new Closeable[]{reader, inputStreamReader, fileInputStream});
            }
            // trim drops the trailing newline added after each line. A multi-line file keeps its
            // inner newlines.
            result = buffer.toString().trim();
        };
        };
        };

        return result;
    }

    /******************************* REGION WITH PROPERTIES  *****************************************/

    protected FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }

    protected ThreadUtils getThreadUtils() {
        return ThreadUtils.getInstance();
    }

}
