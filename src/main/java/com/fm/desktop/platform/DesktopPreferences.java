/*
 * Keeps string and boolean preferences in one properties file in the application folder. The
 * constructor loads the file once if it exists. All getters and putters are synchronized on the
 * instance, and every put rewrites the whole file through save, which writes a temporary file and
 * then moves it over the old one. Read and write errors are logged, not thrown, and the values in
 * memory stay as set.
 */
package com.fm.desktop.platform;

import com.fm.core.interfaces.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Preferences kept in a properties file in the application folder; every put is written at once
 * (to a temporary file that then replaces the old one).
 */
public class DesktopPreferences implements Preferences {

    private static final String TAG = DesktopPreferences.class.getSimpleName();

    public static final String FILE_NAME = "preferences.properties";

    private final File file;
    private final Properties values = new Properties();

    public DesktopPreferences(File appFolder) {
        this.file = new File(appFolder, FILE_NAME);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                // A file that cannot be read is logged, and the program starts with no stored
                // values.
                values.load(in);
            } catch (IOException ex) {
                DesktopDebugLogger.log("E", TAG, "cannot read " + file.getAbsolutePath(), ex);
            }
        }
    }

    @Override
    public synchronized String getString(String key, String defValue) {
        return values.getProperty(key, defValue);
    }

    @Override
    public synchronized void putString(String key, String value) {
        // A null value deletes the key because Properties cannot hold null; getString then returns
        // the caller's default.
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
        save();
    }

    @Override
    public synchronized boolean getBoolean(String key, boolean defValue) {
        String value = values.getProperty(key);
        // Anything but "true", in any letter case, reads as false; a missing key gives defValue.
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    @Override
    public synchronized void putBoolean(String key, boolean value) {
        values.setProperty(key, Boolean.toString(value));
        save();
    }

    private void save() {
        File parent = file.getAbsoluteFile().getParentFile();
        parent.mkdirs();
        File tmp = new File(parent, FILE_NAME + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            // If this write fails the move is skipped, so the existing file keeps its previous
            // contents.
            values.store(out, "player preferences");
        } catch (IOException ex) {
            DesktopDebugLogger.log("E", TAG, "cannot write " + tmp.getAbsolutePath(), ex);
            return;
        }
        try {
            // REPLACE_EXISTING lets the move overwrite the old file.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            DesktopDebugLogger.log("E", TAG, "cannot replace " + file.getAbsolutePath(), ex);
        }
    }
}
