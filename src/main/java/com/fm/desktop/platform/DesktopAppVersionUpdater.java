/*
 * Fetches a newer program build and records it. downloadUpdateAppFileFtNotify derives a file name
 * from the URL and streams the file into a ".part" file while hashing it. It checks the size and
 * hash against the server's values, then renames the file into place and stores an
 * UpdateAppFileInfo marked as downloaded in the config settings. doSilentUpdate later reads that
 * same setting and only logs where the file is. Download failures are logged and swallowed, so the
 * caller never sees an exception.
 */
package com.fm.desktop.platform;

import com.fm.core.ConfigSetting;
import com.fm.core.ServerCommand;
import com.fm.core.UpdateAppFileInfo;
import com.fm.core.UpdateResponse;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.config.Config;
import com.fm.lib.platform.Interfaces.AppVersionUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Desktop self-update: downloads the new version's file into the update folder
 * (Config.getUpdateAppFolder()), checks its size and MD5 when the server gave them, and records it
 * in the config settings ("UpdateAppFileInfo"), from which the library shows the update alert.
 * Installing it is the host's job (a package manager or the person running the program), so a
 * silent update only reports the file to install.
 */
public class DesktopAppVersionUpdater implements AppVersionUpdater {

    private static final String TAG = DesktopAppVersionUpdater.class.getSimpleName();

    /** The platform ident of the update check reply (UpdateResponse.AppVersionObject). */
    public static final String UPDATE_OBJECT_IDENT = "desktop";

    /**
     * Used for both the connect and the read timeout, so a stalled read fails after 30 seconds
     * with no bytes.
     */
    private static final int TIMEOUT_MS = 30_000;

    @Override
    public void doSilentUpdate(ConfigSetting config, ServerCommand info) throws Throwable {
        // A null config is treated the same as no downloaded file.
        UpdateAppFileInfo fileInfo = config == null ? null : config.getUpdateAppFileInfo();
        if (fileInfo == null || !fileInfo.isUpdateAppFileDownloaded()) {
            Provider.getAppLogger().info(TAG, "doSilentUpdate: no downloaded update file");
            return;
        }
        // Logged at error level with no throwable. Nothing is run or installed.
        Provider.getAppLogger().logError(TAG, String.format(
                "doSilentUpdate: version %s is downloaded to [%s]; installing it is left to the host",
                fileInfo.getDisplayVersion(), fileInfo.getUpdateAppFileLocalFull()), null);
    }

    @Override
    public void downloadUpdateAppFileFtNotify(UpdateResponse.VersionObject currentAppVersion) {
        // An update without a URL is dropped without any log entry.
        if (currentAppVersion == null || currentAppVersion.getUrl() == null || currentAppVersion.getUrl().isEmpty()) {
            return;
        }
        String url = currentAppVersion.getUrl();
        File folder = Config.getUpdateAppFolder();
        folder.mkdirs();
        // The name is the part after the last slash, with any query cut off. For example, a URL
        // ending in /files/player.tar.gz?t=1 gives "player.tar.gz".
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // A URL ending in a slash leaves no name, so one is built from the display version.
        if (name.isEmpty()) {
            name = "update-" + currentAppVersion.getDisplayVersion();
        }
        File target = new File(folder, name);
        // Bytes go to the ".part" file first, so the target name only ever holds a file that
        // passed the checks.
        File partial = new File(folder, name + ".part");
        try {
            String md5 = download(url, partial);
            // A size of zero or less skips the size check, and a null or empty MD5 skips the hash
            // check. download returns lower-case hex, so the comparison ignores case.
            if (currentAppVersion.getSize() > 0 && partial.length() != currentAppVersion.getSize()) {
                throw new IOException(String.format("size %s, expected %s", partial.length(), currentAppVersion.getSize()));
            }
            if (currentAppVersion.getMd5() != null && !currentAppVersion.getMd5().isEmpty()
                    && !currentAppVersion.getMd5().equalsIgnoreCase(md5)) {
                throw new IOException(String.format("md5 %s, expected %s", md5, currentAppVersion.getMd5()));
            }
            // An older file with the same name is deleted first, because File.renameTo may refuse
            // to overwrite an existing file on some platforms.
            if (target.exists() && !target.delete()) {
                throw new IOException("cannot replace " + target.getAbsolutePath());
            }
            if (!partial.renameTo(target)) {
                throw new IOException("cannot rename " + partial.getAbsolutePath());
            }
            // The true flag is what isUpdateAppFileDownloaded reports in doSilentUpdate.
            UpdateAppFileInfo info = new UpdateAppFileInfo(url, currentAppVersion.getDisplayVersion(),
                    target.getAbsolutePath(), true);
            RuntimeCache.getInstance().updateParameterInConfigSettingsAsSafeWrapper("UpdateAppFileInfo", info, false);
            Provider.getAppLogger().logError(TAG, String.format("new version %s downloaded to [%s]",
                    currentAppVersion.getDisplayVersion(), target.getAbsolutePath()), null);
        } catch (Throwable ex) {
            // Any failure removes the partial file. If the failure comes after the rename, the
            // partial is already gone and the renamed target stays in place.
            partial.delete();
            Provider.getAppLogger().logError(TAG, "downloadUpdateAppFileFtNotify: " + url, ex);
        }
    }

    @Override
    public String getUpdateObjectIdent() {
        return UPDATE_OBJECT_IDENT;
    }

    /**
     * The program does not install updates itself.
     */
    @Override
    public boolean hasRootRightsAsSafe() {
        return false;
    }

    /**
     * @return the MD5 of the downloaded bytes, lower-case hex
     */
    private static String download(String url, File target) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            // Any status other than 200 fails before the target file is created, so nothing is
            // left to clean up for this case.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The hash is updated with exactly the bytes written, so it matches the file
                    // on disk.
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two hex digits per byte, so the 16-byte MD5 becomes 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } finally {
            // Always disconnects, including after a bad status or a failed write.
            connection.disconnect();
        }
    }
}
