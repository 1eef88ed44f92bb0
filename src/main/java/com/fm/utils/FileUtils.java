/*
 * Static helpers that act on the real file system and hold no state of their own. Deletion walks
 * trees bottom-up and reports success by whether the path is gone. Copying and the write probe
 * open streams and always close them in finally. The URL helpers decide by the .m3u8 name whether
 * a cached file is served through the local renderer, relying on the track-folder layout that
 * CacheUtils builds.
 */
package com.fm.utils;

import com.fm.core.interfaces.IFileStorage;
import com.fm.lib.app.Provider;
import com.fm.lib.web_server.FmWebServer;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * File helpers: deleting trees, copying, the write check of a folder and file/URL kinds.
 */
public class FileUtils {

    private static final String TAG = FileUtils.class.getName();

    public static final String M3U8_EXT = ".m3u8";

    /**
     * The leading dot keeps the probe file hidden on Unix-like systems while it briefly exists.
     */
    private static final String WRITE_CHECK_FILE_PREFIX = ".write_check_";

    private FileUtils() {
    }

    /**
     * Deletes a file, or a folder with everything inside it. A missing file is not an error.
     *
     * @return true when nothing is left at that path
     */
    public static boolean deleteRecursive(File fileOrFolder) {
        if (fileOrFolder == null || !fileOrFolder.exists()) {
            return true;
        }
        // Children are deleted first because File.delete fails on a non-empty directory; their own
        // results are ignored, and the final check on this path decides.
        if (fileOrFolder.isDirectory()) {
            File[] children = fileOrFolder.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // Checking exists() after a failed delete counts a path that was removed in the meantime
        // as success.
        return fileOrFolder.delete() || !fileOrFolder.exists();
    }

    /**
     * Deletes everything inside folder and keeps the folder itself.
     */
    public static void deleteFolderFiles(File folder) {
        if (folder == null || !folder.isDirectory()) {
            return;
        }
        // listFiles can return null on an I/O error, and then nothing is deleted.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
    }

    /**
     * Copies src over dest (an existing dest is replaced); dest's folder is created if needed.
     * A failure is logged and thrown.
     */
    public static void copyFile(IAppLogger appLogger, File src, File dest) throws IOException {
        File parent = dest.getParentFile();
        // The result of mkdirs is not checked; if the folder is still missing, opening dest throws
        // FileNotFoundException, which is logged and rethrown below.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            // Passing false truncates dest, so an old, longer file leaves no tail behind.
            out = new FileOutputStream(dest, false);
            // read returns -1 only at the end of the stream, and each write passes only the bytes
            // actually read, since the last read is usually short.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            if (appLogger != null) {
                appLogger.logError(TAG, String.format("copyFile: [%s] -> [%s] failed", src, dest), e);
            }
            throw e;
        } finally {
            // Each stream is closed separately, so a failing close of one does not skip the other;
            // close errors are swallowed, so only errors during the copy are thrown.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Checks that files can really be created in folder: writes a small test file there and
     * deletes it again.
     *
     * @param logErrors   when true, a failed check is written to the application log
     * @param fileStorage the platform storage the folder belongs to (not needed on desktop)
     * @return false when the folder is missing or the test file can't be written
     */
    public static boolean checkWrite(File folder, boolean logErrors, IFileStorage fileStorage) {
        if (folder == null || !folder.isDirectory()) {
            return false;
        }
        File testFile = new File(folder, WRITE_CHECK_FILE_PREFIX + System.nanoTime());
        boolean success = false;
        OutputStream out = null;
        try {
            out = new FileOutputStream(testFile);
            // Writing one byte shows that the file could be created and accepts data.
            out.write(1);
            out.flush();
            success = true;
        } catch (Throwable e) {
            if (logErrors) {
                IAppLogger appLogger = Provider.getAppLogger();
                if (appLogger != null) {
                    appLogger.logError(TAG, String.format("checkWrite: folder [%s] is not writable", folder.getAbsolutePath()), e);
                }
            }
        } finally {
            closeQuietly(out);
            // Deleted in finally after the stream is closed, since some platforms refuse to delete
            // an open file.
            testFile.delete();
        }
        return success;
    }

    /**
     * The URL a player opens for a cached file. A cached playlist is stored encrypted, so it is
     * played through the local renderer: FmWebServer.getUrlToRenderHlsFiles() + &lt;trackIdent&gt;.m3u8,
     * the ident being the name of the track folder (see CacheUtils). Any other file (an mp4 video,
     * stored as it was downloaded) is given by its absolute path.
     */
    public static String getFileUrl(File file) {
        // A playlist with no parent folder yields no ident and falls through to its plain path.
        if (isM3u8File(file) && file.getParentFile() != null) {
            String trackIdent = file.getParentFile().getName();
            // Example: /c/audio/abc/index.m3u8 becomes the renderer base URL followed by abc.m3u8,
            // so the playlist's own name is dropped.
            return FmWebServer.getUrlToRenderHlsFiles() + trackIdent + M3U8_EXT;
        }
        // Example: /c/audio/abc/v.mp4 is returned as that absolute path, not as a file: URL.
        return file.getAbsolutePath();
    }

    /**
     * True for a URL or path whose name ends with ".m3u8" (any case); a query or fragment after
     * the name is ignored.
     */
    public static boolean isM3u8File(String urlOrPath) {
        if (urlOrPath == null) {
            return false;
        }
        String s = urlOrPath;
        // Cutting at ? and then at # handles both orders: a.m3u8?x=1#y and a.m3u8#y?z both reduce
        // to a.m3u8.
        int cut = s.indexOf('?');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        cut = s.indexOf('#');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        return s.toLowerCase(Locale.ENGLISH).endsWith(M3U8_EXT);
    }

    /**
     * This form looks only at the name, so there is nothing to strip, and the file need not exist.
     */
    public static boolean isM3u8File(File file) {
        return file != null && file.getName().toLowerCase(Locale.ENGLISH).endsWith(M3U8_EXT);
    }

    /**
     * Used in finally blocks, where a close error must not replace the result of the work.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
