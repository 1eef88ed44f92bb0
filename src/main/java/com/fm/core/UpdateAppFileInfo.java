/*
 * Plain mutable value object that Jackson fills through the no-argument constructor and the
 * setters. Because unknown properties are ignored, stored JSON with extra keys still loads. All
 * strings start empty and the flag starts false, which is also what createDefault returns.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The app update file known to the player: where it comes from, its version, where it was saved
 * and whether the download finished. Stored in the config settings as JSON under
 * "UpdateAppFileInfo". The default (empty) one means "no update known".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateAppFileInfo {

    /**
     * The defaults are empty strings, not null, so a fresh object, or JSON that leaves out a key,
     * gives "" rather than null.
     */
    private String urlToUpdateApp = "";
    private String displayVersion = "";
    private String updateAppFileLocalFull = "";
    /**
     * JSON without this key reads as false.
     */
    private boolean updateAppFileDownloaded = false;

    public UpdateAppFileInfo() {
    }

    /**
     * Stores the arguments as given, so a null passed here is kept, unlike the empty defaults of
     * the other constructor.
     */
    public UpdateAppFileInfo(String urlToUpdateApp, String displayVersion, String updateAppFileLocalFull, boolean updateAppFileDownloaded) {
        this.urlToUpdateApp = urlToUpdateApp;
        this.displayVersion = displayVersion;
        this.updateAppFileLocalFull = updateAppFileLocalFull;
        this.updateAppFileDownloaded = updateAppFileDownloaded;
    }

    /**
     * Returns a new object on each call, so callers may change the result without affecting any
     * other instance.
     */
    public static UpdateAppFileInfo createDefault() {
        return new UpdateAppFileInfo();
    }

    public String getUrlToUpdateApp() { return urlToUpdateApp; }
    public void setUrlToUpdateApp(String urlToUpdateApp) { this.urlToUpdateApp = urlToUpdateApp; }

    public String getDisplayVersion() { return displayVersion; }
    public void setDisplayVersion(String displayVersion) { this.displayVersion = displayVersion; }

    public String getUpdateAppFileLocalFull() { return updateAppFileLocalFull; }
    public void setUpdateAppFileLocalFull(String updateAppFileLocalFull) { this.updateAppFileLocalFull = updateAppFileLocalFull; }

    public boolean isUpdateAppFileDownloaded() { return updateAppFileDownloaded; }
    public void setUpdateAppFileDownloaded(boolean updateAppFileDownloaded) { this.updateAppFileDownloaded = updateAppFileDownloaded; }
}
