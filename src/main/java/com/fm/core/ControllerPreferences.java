/*
 * Keeps one process-wide map of text preferences and mirrors it to a JSON file in the application
 * folder that IFileStorage gives. read() replaces the whole map with the file's content,
 * setValue() edits the map, and write() stores the full map back. A value set before a read() is
 * therefore lost unless it was written first. The three methods synchronise on the single
 * instance, so they never interleave, but a sequence of calls such as read, set, write is not
 * atomic as a whole.
 */
package com.fm.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.interfaces.IFileStorage;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Public (not encrypted) preferences the player shares with a controlling app on the same device:
 * a flat JSON object of text values in FILE_NAME inside the application folder. read() loads the
 * stored values, setValue() changes them in memory, write() stores them. Errors are logged.
 */
public class ControllerPreferences {

    private static final String TAG = ControllerPreferences.class.getSimpleName();

    public static final String FILE_NAME = "controller_preferences.json";

    /**
     * Single shared instance. The protected constructor lets subclasses exist, for example to
     * override getFile.
     */
    private static final ControllerPreferences INSTANCE = new ControllerPreferences();

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final Map<String, String> values = new HashMap<>();

    protected ControllerPreferences() {
    }

    public static ControllerPreferences getInstance() {
        return INSTANCE;
    }

    public synchronized void read(IAppLogger appLogger, IFileStorage fileStorage) {
        try {
            File file = getFile(fileStorage);
            // Clearing first means a missing, empty or unreadable file leaves no values at all,
            // not the previous ones.
            values.clear();
            if (file.exists() && file.length() > 0) {
                String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                Map<String, String> stored = objectMapper.readValue(json, new TypeReference<HashMap<String, String>>() {});
                if (stored != null) {
                    values.putAll(stored);
                }
            }
        } catch (Throwable ex) {
            appLogger.logError(TAG, "read() failed", ex);
        }
    }

    public synchronized void write(IAppLogger appLogger, IFileStorage fileStorage) {
        try {
            File file = getFile(fileStorage);
            File parent = file.getParentFile();
            if (parent != null) {
                // The result of mkdirs is ignored; if the folder cannot be made, Files.write
                // throws and the error is logged below.
                parent.mkdirs();
            }
            // The whole map is written each time and replaces the file's previous content.
            Files.write(file.toPath(), objectMapper.writeValueAsString(values).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ex) {
            appLogger.logError(TAG, "write() failed", ex);
        }
    }

    public synchronized void setValue(String key, String value) {
        values.put(key, value);
    }

    /**
     * Overridable, so a subclass can point the preferences at another file.
     */
    protected File getFile(IFileStorage fileStorage) {
        return new File(fileStorage.getApplicationFolder(), FILE_NAME);
    }
}
