/*
 * Refreshes the skin folder from a skin package bundled in the app assets, or from one already
 * copied into the temp "skin" folder. The version in the skin folder's ver.json is compared with
 * the candidate's ver.json, and a missing or too-short file counts as "0.0.0". When the candidate
 * compares higher, the zip is fetched from assets if needed, the skin folder is emptied, the zip
 * is unpacked into it, and the temp skin folder is removed. Work is meant for a non-UI thread;
 * checkAndUpdateAsSafe logs any Throwable and reports false.
 */
package com.fm.lib.updater;

import com.fm.core.Version;
import com.fm.core.interfaces.IFileStorage;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.utils.FileUtils;

import java.io.File;

public class SkinUpdater {

    private static final String TAG = SkinUpdater.class.getSimpleName();

    private static final String ASSET_SKIN_ROOT = "skin";
    private static final String SKIN_ZIP_FILENAME = "skin.zip";
    private static final String SKIN_VERSION_FILE = "ver.json";
    private static final String EMPTY_VERSION = "0.0.0";

    /**
     * Returns true only when an update actually finished; an equal or older candidate, or any
     * thrown error, gives false.
     */
    public boolean checkAndUpdateAsSafe() {
        boolean reallyUpdated = false;
        try {
            boolean hasNewVersion = this.hasNewVersionProc();
            if (hasNewVersion) {
                reallyUpdated = this.updateSkinInBackThread();
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
        return reallyUpdated;
    }

    // check new skin inside resources and in temp folder
    private boolean hasNewVersionProc() throws Throwable {
        ThreadType.checkNoVisualThread();
        boolean result = false;
        String newSkinVersion;
        newSkinVersion = getNewSkinVersion();
        Version newVersion = new Version(newSkinVersion);
        String currSkinVersion;
            currSkinVersion = getCurrentSkinVersion();
            Version currentVersion = new Version(currSkinVersion);
            int compareResult = currentVersion.compareTo(newVersion);
            // A negative result means the current version sorts below the candidate. For example,
            // with no ver.json in the skin folder the current version is "0.0.0", so a candidate
            // of 1.2.0 triggers the update.
            if (compareResult < 0) {
                result = true;
            }
        return result;
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppWrapper().getAppLogger();
    }

    private static File getFileVersion() {
        File skinFolder = Config.getSkinFolder();
        File result = new File(skinFolder, SKIN_VERSION_FILE);
        return result;
    }

    private String readVersionFromFile(File versionFile)  throws Throwable {
        ThreadType.checkNoVisualThread();
        String result = EMPTY_VERSION;
        // A file that is null, missing, or at most one byte long yields "0.0.0". Otherwise the
        // JSON is parsed as a Version, and its version string is returned.
        if ((null != versionFile) && (versionFile.exists()) && (versionFile.length() > 1)) {
            String verJson = getFilesUtilsAll().getFileAsString(Provider.getAppLogger(), versionFile);
            Version ver = Provider.getAppWrapper().getJacksonMapper().readValue(verJson, Version.class);
            result = ver.getVersion();
        }
        return result;
    }

    private String getCurrentSkinVersion() throws Throwable {
            File fileVersion = SkinUpdater.getFileVersion();
            String result = readVersionFromFile(fileVersion);
        return result;
    }

    // there 2 version: from assets(resources) or for temp folder
    private String getNewSkinVersion() throws Throwable {
        ThreadType.checkNoVisualThread();
        String newSkinVersion = EMPTY_VERSION;
        File tempSkinFolder = new File(Config.getTempFolder(), ASSET_SKIN_ROOT);
        // Makes sure the temp skin folder exists before anything is copied into it.
        tempSkinFolder.mkdirs();

        String verJsonInAssets = ASSET_SKIN_ROOT + "/" + SKIN_VERSION_FILE;
        File verFile = new File(Config.getTempFolder(), verJsonInAssets);
        boolean hasLocalSkin = this.hasLocalSkinProc();
        if (hasLocalSkin) {
            newSkinVersion = readVersionFromFile(verFile);
        } else {
            if (verFile.exists()) {
                verFile.delete();
            }

            boolean presentVerJsonInAssets = this.getIFileStorage().isPresentFileInAssetsAsSafe(getAppLogger(), verJsonInAssets);
            if (presentVerJsonInAssets) {
                // need copy from assets to temp first
                Provider.getPlatformWrapper().getFileStorage().copyFilesFromAssets(getAppLogger(), verJsonInAssets, Config.getTempFolder());
                verFile = new File(Config.getTempFolder(), verJsonInAssets);
                newSkinVersion = readVersionFromFile(verFile);
                // need delete file after check version
                verFile.delete();
            }
        }
        return newSkinVersion;
    }

    protected IFileStorage getIFileStorage() {
        return Provider.getPlatformWrapper().getFileStorage();
    }

    // need run in thread
    private boolean updateSkinInBackThread() throws Throwable {
        ThreadType.checkNoVisualThread();
        boolean success = false;
        if (!this.hasLocalSkinProc()) {
            // the newer version came from assets, so the zip must be copied to temp first
            Provider.getPlatformWrapper().getFileStorage().copyFilesFromAssets(getAppLogger(), ASSET_SKIN_ROOT + "/" + SKIN_ZIP_FILENAME, Config.getTempFolder());
        }
        // The old skin files are removed before unpacking, so none of them are left mixed with the
        // new set.
        FileUtils.deleteFolderFiles(Config.getSkinFolder());
        ThreadUtils.getInstance().safeSleep(500);
        File skinZipFile = new File(Config.getTempFolder() + File.separator + ASSET_SKIN_ROOT + File.separator + SKIN_ZIP_FILENAME);
        // fetch from zip
        getFilesUtilsAll();
        FilesUtilsAll.unzipFile(skinZipFile, Config.getSkinFolder());

        // Removing the temp skin folder makes hasLocalSkinProc false again, so the next check
        // reads the version from assets.
        this.deleteTempSkinFolderAsSafe();
        success = true;
        return success;
    }

    protected void deleteTempSkinFolderAsSafe() {
        try {
            File tempSkin = new File(Config.getTempFolder(), ASSET_SKIN_ROOT);
            FileUtils.deleteFolderFiles(tempSkin);
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    protected FilesUtilsAll getFilesUtilsAll() { return FilesUtilsAll.getInstance(); }

    /**
     * A "local skin" means skin.zip is sitting in the temp skin folder, and the version checks and
     * the update both key off this.
     */
    private boolean hasLocalSkinProc() {
        File file = new File(Config.getTempFolder(), ASSET_SKIN_ROOT + File.separator + SKIN_ZIP_FILENAME);
        boolean result = file.exists();
        return result;
    }
}
