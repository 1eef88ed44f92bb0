/*
 * Puts together the desktop implementations the library needs and hands them out through the
 * PlatformWrapper getters. The constructor creates the application folder and the parts that only
 * need that folder. The crypto manager, database helper and locale strings are built on first use
 * with double-checked locking, so all threads share one instance of each. Audio device info is
 * read from Java Sound and cached. Restart, reboot and Android-only requests are logged or do
 * nothing, and shutdown closes the database helper only if it was ever created.
 */
package com.fm.desktop.platform;

import com.fm.core.AudioDeviceInfo;
import com.fm.core.BuildConfigHelper;
import com.fm.core.enums.AppCloseSource;
import com.fm.core.interfaces.IFileStorage;
import com.fm.core.interfaces.ISPPlayerProvider;
import com.fm.core.interfaces.Preferences;
import com.fm.lib.config.Config;
import com.fm.lib.platform.Interfaces.AppVersionUpdater;
import com.fm.lib.platform.Interfaces.AudioManagerWrapper;
import com.fm.lib.platform.Interfaces.CryptoManager;
import com.fm.lib.platform.Interfaces.DebugLogger;
import com.fm.lib.platform.Interfaces.IPlayerFactory;
import com.fm.lib.platform.Interfaces.SystemWrapper;
import com.fm.lib.platform.PlatformWrapper;
import com.fm.libcore4all.core.enums.WsSupportTypeEnum;
import com.fm.libcore4all.core.interfaces.SQLITE;
import com.fm.libcore4all.core.interfaces.VisualUtils;
import com.fm.libcore4all.utils.CrashInfo;
import com.fm.platform.interfaces.SystemMessages;
import com.fm.platform.wrappers.LocaleStringsBase;
import com.fm.stubs.player.ClockPlayerFactory;

import io.reactivex.Scheduler;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import java.io.File;

/**
 * The platform of the desktop program (a plain JVM): everything the library asks of its platform,
 * done with what the JVM has. Everything lives under one application folder: externalConfig.json,
 * preferences, the device id, the crypto key, the database and (by default) the cache.
 * <p>
 * Players: there is no audio/video output device here, so the player factory is the clock player
 * stand-in of stubs/ (com.fm.stubs.player), and there are no players in separate processes.
 */
public class DesktopPlatformWrapper implements PlatformWrapper {

    private static final String TAG = DesktopPlatformWrapper.class.getSimpleName();

    private final File appFolder;
    private final DesktopSystemWrapper system;
    private final DesktopVisualUtils visualUtils;
    private final DesktopPreferences preferences;
    private final DesktopFileStorage fileStorage;
    private final DesktopDebugLogger debugLogger = new DesktopDebugLogger();
    private final DesktopAppVersionUpdater appVersionUpdater = new DesktopAppVersionUpdater();
    private final ClockPlayerFactory playerFactory = new ClockPlayerFactory();
    private final SystemMessages systemMessages = new ConsoleSystemMessages(System.out);
    /**
     * isAnyPlaying of the player factory serves as the single method of AudioManagerWrapper, so
     * the answer always follows the factory's current players.
     */
    private final AudioManagerWrapper audioManager = playerFactory::isAnyPlaying;

    /**
     * The lazily made members are volatile so the unlocked first read in their getters sees a
     * fully built object.
     */
    private volatile CryptoManager cryptoManager;
    private volatile SQLITE.SQLITEDatabaseHelper databaseHelper;
    private volatile LocaleStringsBase strings;
    private volatile AudioDeviceInfo audioDeviceInfo;

    public DesktopPlatformWrapper(File appFolder) {
        this.appFolder = appFolder.getAbsoluteFile();
        // The folder is created before the parts below, which all keep files in it; the result of
        // mkdirs is not checked.
        this.appFolder.mkdirs();
        this.system = new DesktopSystemWrapper(this.appFolder);
        this.visualUtils = new DesktopVisualUtils();
        this.preferences = new DesktopPreferences(this.appFolder);
        this.fileStorage = new DesktopFileStorage(this.appFolder);
    }

    public File getAppFolder() {
        return appFolder;
    }

    @Override
    public SystemWrapper getSystem() {
        return system;
    }

    @Override
    public Scheduler getUIScheduler() {
        // This is the single fm-ui thread of DesktopVisualUtils, so work posted here runs one task
        // at a time, in order.
        return visualUtils.getScheduler();
    }

    /**
     * "Music active" is whether one of the (stand-in) players is playing now.
     */
    @Override
    public AudioManagerWrapper getAudioManager() {
        return audioManager;
    }

    @Override
    public AppVersionUpdater getAppVersionUpdater() {
        return appVersionUpdater;
    }

    @Override
    public Preferences getPreferences() {
        return preferences;
    }

    @Override
    public IFileStorage getFileStorage() {
        return fileStorage;
    }

    @Override
    public DebugLogger getDebugLogger() {
        return debugLogger;
    }

    @Override
    public IPlayerFactory getPlayerFactory() throws Throwable {
        return playerFactory;
    }

    @Override
    public CryptoManager getCryptoManager() {
        // The unlocked read skips the lock once the manager exists, and the second check inside
        // the lock stops two threads from each making one.
        if (cryptoManager == null) {
            synchronized (this) {
                if (cryptoManager == null) {
                    cryptoManager = new DesktopCryptoManager(appFolder);
                }
            }
        }
        return cryptoManager;
    }

    @Override
    public SQLITE.SQLITEDatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            synchronized (this) {
                if (databaseHelper == null) {
                    // Only constructed here; the database file is opened later, when init is
                    // called on the helper.
                    databaseHelper = new SqliteJdbcDatabaseHelper(appFolder);
                }
            }
        }
        return databaseHelper;
    }

    @Override
    public int getAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * The program cannot start itself again: the restart is the host's (scripts/start.sh, or a service
     * manager, starts the process again when it exits with code 2).
     */
    @Override
    public void scheduleRestartApp(AppCloseSource appCloseSource, int delayMs, CrashInfo jsonReport) {
        // Only logs the request, with its source, its delay and, when there is a crash report, the
        // sequence count; e.g. delay 500 with count 3 logs "in 500 ms (crash sequence 3)".
        debugLogger.w(TAG, String.format("restart requested by %s in %s ms%s: the program will exit (code 2) and the host "
                        + "(scripts/start.sh) starts it again", appCloseSource, delayMs,
                jsonReport != null ? " (crash sequence " + jsonReport.crashSequenceCount + ")" : ""));
    }

    @Override
    public SystemMessages getSystemMessages() {
        return systemMessages;
    }

    @Override
    public LocaleStringsBase getStrings() {
        if (strings == null) {
            synchronized (this) {
                if (strings == null) {
                    strings = new LocaleStringsBase();
                }
            }
        }
        return strings;
    }

    /**
     * Rebooting the machine is the host's job; the request is logged.
     */
    @Override
    public void rebootSystem(AppCloseSource playlistRebooter) {
        debugLogger.w(TAG, String.format("reboot of the machine requested by %s: left to the host", playlistRebooter));
    }

    /**
     * No streaming server on this platform (the players are in-process stand-ins).
     */
    @Override
    public boolean supportsStreaming() {
        return false;
    }

    @Override
    public AudioDeviceInfo getAudioDeviceInfo() {
        // The field is read once into a local so the method never returns null. Two threads racing
        // on first use may each read the mixers, and the later write stays.
        AudioDeviceInfo info = audioDeviceInfo;
        if (info == null) {
            info = readAudioDeviceInfo();
            audioDeviceInfo = info;
        }
        return info;
    }

    @Override
    public VisualUtils getVisualUtils() {
        return visualUtils;
    }

    @Override
    public AudioDeviceInfo updateAndGetAudioDeviceInfo() throws Throwable {
        // Always rereads the mixers and replaces the cache, so getAudioDeviceInfo returns this
        // result from now on.
        AudioDeviceInfo info = readAudioDeviceInfo();
        audioDeviceInfo = info;
        return info;
    }

    /**
     * Java Sound tells no jack state; the device status is polled through
     * updateAndGetAudioDeviceInfo, so there is no listener to register.
     */
    @Override
    public void createAudioJackListener() {
    }

    /**
     * Plain WebSocket when the backend is reached over http, else secure WebSocket.
     */
    @Override
    public WsSupportTypeEnum getWsSupportTypeEnum() {
        // Any protocol other than exactly "http", including "https" or null, gives WSS.
        return "http".equals(Config.getInstance().getProtocol()) ? WsSupportTypeEnum.WS : WsSupportTypeEnum.WSS;
    }

    /**
     * Debug builds (enable_crush_for_debug) only: throws an uncaught error on a thread of its own,
     * to try the crash-restart path.
     */
    @Override
    public void generateFatalErrorToCrashCase2() {
        if (BuildConfigHelper.getInstance().isEnableCrushForDebug()) {
            // Runs on its own thread so the exception reaches the default uncaught handler instead
            // of the caller, which goes on running.
            new Thread(() -> {
                throw new IllegalStateException("generateFatalErrorToCrashCase2: debug crash");
            }, "fm-debug-crash-2").start();
        }
    }

    /**
     * Android only: there are no old Android folders on a desktop.
     */
    @Override
    public void migratePlayerSettingsToNewFolderUnderAndroidAsSafe() {
    }

    /**
     * Android only: a console has no screen orientation.
     */
    @Override
    public void updateNewScreenOrientationUnderAndrInBackThread() throws Throwable {
    }

    /**
     * No players run in separate processes here; the callers check for null.
     */
    @Override
    public ISPPlayerProvider getISPPlayerProvider() {
        return null;
    }

    /**
     * Closes the database (at exit). The UI thread is a daemon thread and ends with the JVM.
     */
    public void shutdown() {
        // The field is read once, and the lazy getter is not called, so shutdown never creates a
        // database just to close it.
        SQLITE.SQLITEDatabaseHelper helper = databaseHelper;
        if (helper != null) {
            try {
                // A close failure is logged, not thrown, so the rest of the exit goes on.
                helper.close();
            } catch (Throwable ex) {
                debugLogger.e(TAG, "closing the database", ex);
            }
        }
    }

    /**
     * The mixers Java Sound sees; the jack state is unknown and volume/mute are not readable, so
     * supportDeviceInfo stays false.
     */
    private AudioDeviceInfo readAudioDeviceInfo() {
        AudioDeviceInfo info = new AudioDeviceInfo();
        info.jackStatus = AudioDeviceInfo.JackStatus.UNKNOWN;
        info.supportDeviceInfo = false;
        StringBuilder sb = new StringBuilder();
        try {
            for (Mixer.Info mixer : AudioSystem.getMixerInfo()) {
                // Mixer names are joined with "; ", e.g. mixers A and B give "A; B".
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(mixer.getName());
            }
        } catch (Throwable ex) {
            // If Java Sound fails, its message goes into otherInfo instead of an exception
            // reaching the caller.
            sb.append("audio system unavailable: ").append(ex.getMessage());
        }
        // An empty list gives "no audio devices", so otherInfo is never empty.
        info.otherInfo = sb.length() == 0 ? "no audio devices" : sb.toString();
        return info;
    }
}
