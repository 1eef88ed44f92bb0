/*
 * Declares the platform-specific services that shared code reaches through one object, among them
 * system access, a UI scheduler, audio, preferences, file storage, crypto, the SQLite helper,
 * player creation, localized strings and system messages. It also covers actions on the whole
 * process, such as a delayed app restart, a system reboot, a forced fatal error and settings
 * migration. PlaybackLogger reaches it through Provider.getPlatformWrapper() to get the
 * VisualUtils. Several methods declare Throwable, so callers must catch it or propagate it.
 */
package com.fm.lib.platform;

import com.fm.core.AudioDeviceInfo;
import com.fm.core.enums.AppCloseSource;
import com.fm.core.interfaces.IFileStorage;
import com.fm.core.interfaces.ISPPlayerProvider;
import com.fm.core.interfaces.Preferences;
import com.fm.lib.platform.Interfaces.AppVersionUpdater;
import com.fm.lib.platform.Interfaces.AudioManagerWrapper;
import com.fm.lib.platform.Interfaces.CryptoManager;
import com.fm.lib.platform.Interfaces.DebugLogger;
import com.fm.lib.platform.Interfaces.IPlayerFactory;
import com.fm.lib.platform.Interfaces.SystemWrapper;
import com.fm.libcore4all.core.enums.WsSupportTypeEnum;
import com.fm.libcore4all.core.interfaces.SQLITE;
import com.fm.libcore4all.core.interfaces.VisualUtils;
import com.fm.libcore4all.utils.CrashInfo;
import com.fm.platform.interfaces.SystemMessages;
import com.fm.platform.wrappers.LocaleStringsBase;

import io.reactivex.Scheduler;

public interface PlatformWrapper {
    SystemWrapper getSystem();
    /**
     * Returns an RxJava Scheduler that callers use to run work on the UI side.
     */
    Scheduler getUIScheduler();
    AudioManagerWrapper getAudioManager();
    AppVersionUpdater getAppVersionUpdater();
    Preferences getPreferences();
    IFileStorage getFileStorage();
    DebugLogger getDebugLogger();

    /**
     * Declares Throwable, so obtaining the player factory can fail and callers must handle that.
     */
    IPlayerFactory getPlayerFactory() throws Throwable;

    CryptoManager getCryptoManager();

    SQLITE.SQLITEDatabaseHelper getDatabaseHelper();

    int getAvailableProcessors();

    /**
     * The delay is given in milliseconds. The restart carries both the reason for closing and a
     * CrashInfo report.
     */
    void scheduleRestartApp(AppCloseSource appCloseSource, int delayMs, CrashInfo jsonReport);

    SystemMessages getSystemMessages();

    LocaleStringsBase getStrings();

    /**
     * Despite its parameter name, the argument is an AppCloseSource that gives the reason for the
     * reboot.
     */
    void rebootSystem(AppCloseSource playlistRebooter);

    boolean supportsStreaming();

    AudioDeviceInfo getAudioDeviceInfo();

    VisualUtils getVisualUtils();

    /**
     * Unlike getAudioDeviceInfo, this refreshes the device information before returning it, and it
     * can throw.
     */
    AudioDeviceInfo updateAndGetAudioDeviceInfo() throws Throwable;
    void createAudioJackListener();
    WsSupportTypeEnum getWsSupportTypeEnum();

    void generateFatalErrorToCrashCase2();

    // change folder structure under android as safe
    void migratePlayerSettingsToNewFolderUnderAndroidAsSafe();

    void updateNewScreenOrientationUnderAndrInBackThread() throws Throwable;
    ISPPlayerProvider getISPPlayerProvider();
}
