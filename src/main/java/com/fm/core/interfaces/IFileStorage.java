package com.fm.core.interfaces;

import com.fm.core.FileList;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.File;

/**
 * Platform file storage: the application folder, the disks a cache may live on, and the files
 * bundled with the application ("assets").
 */
public interface IFileStorage {

    /**
     * @return the folder the application keeps its own files in (preferences, sessions)
     */
    File getApplicationFolder();

    /**
     * @return the root folder the platform picks for the cache when none is stored yet
     */
    File selectCacheDirectory();

    /**
     * @return the internal disks/folders usable for the cache
     */
    FileList getInternalDirs();

    /**
     * @return the removable disks (SD cards) usable for the cache
     */
    FileList getExternalDirs();

    /**
     * Copies the bundled file (or folder) named assetName into targetFolder, under its short name.
     */
    void copyFilesFromAssets(IAppLogger appLogger, String assetName, File targetFolder);

    /**
     * @return true when a bundled file of that name exists; false also when the lookup failed
     * (the failure is logged)
     */
    boolean isPresentFileInAssetsAsSafe(IAppLogger appLogger, String assetName);
}
