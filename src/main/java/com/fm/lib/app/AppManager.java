/*
 * Manages the application's lifecycle through one shared instance. init registers the platform and
 * app wrappers with Provider and installs global error handlers. initialize loads crypto, the
 * session, preferences, cached URLs and system tasks. appLoadingDoneAsSafe then finishes start-up
 * by creating the player, the optional web-socket client, user tasks, the sound cache and the fade
 * setting, and only then marks the app started. Every close and restart path except rebootSystem
 * ends in closeApplication, which a static flag lets run once per process: it releases players and
 * wrappers on its own thread and then calls System.exit. Most members reach the wrappers through
 * Provider, so init must run before them.
 */
package com.fm.lib.app;

import com.fm.cache.start.CacheManager;
import com.fm.core.BuildConfigHelper;
import com.fm.core.SoundOptions;
import com.fm.core.StatInfo;
import com.fm.core.enums.AppCloseSource;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.ClearCacheEventInitiator;
import com.fm.core.enums.StringKeyFm;
import com.fm.core.interfaces.IAppManager;
import com.fm.core.interfaces.ISPPlayerProvider;
import com.fm.core.interfaces.ISoundApplier;
import com.fm.core.interfaces.ISoundCacheData;
import com.fm.lib.Locale.Localization;
import com.fm.lib.api.model.PrivateSession;
import com.fm.lib.api.service.FmServiceAdapterHolder;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.communication.eventbus.Event;
import com.fm.lib.config.Config;
import com.fm.lib.platform.PlatformWrapper;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.player.PlayerProvider;
import com.fm.lib.service.DownloadService;
import com.fm.lib.service.WebSocketClientProvider;
import com.fm.lib.updater.SkinUpdater;
import com.fm.lib.updater.WwwSSUpdater;
import com.fm.lib.utils.handler.RxHandler;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.enums.WsSupportTypeEnum;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.CrashInfo;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;
import com.fm.platform.interfaces.SystemMessages;
import com.fm.providers.SoundCacheProvider;
import com.fm.utils.CacheUtils;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class AppManager implements IAppManager {

    private static final String TAG = AppManager.class.getSimpleName();

    /**
     * Both delays are in milliseconds. CRASH_CLOSE_DELAY is the close delay used by
     * restartAppOnCrash. CRASH_RESTART_DELAY is the restart delay handed to scheduleRestartApp,
     * and also the close delay after a skin update.
     */
    private static final int CRASH_CLOSE_DELAY = 1000;
    private static final int CRASH_RESTART_DELAY = 2000;

    /**
     * Exit codes passed to System.exit: 0 for a normal close, 2 for restarts, crash handling and
     * failed initialization.
     */
    private static final int SYSTEM_EXIT_STATE_0 = 0;
    private static final int SYSTEM_EXIT_STATE_2 = 2;

    /**
     * Folder created under the app folder; its presence keeps the debug crash from firing again.
     */
    private static final String DEBUG_CRUSH_FOLDER_NAME = "testDebugCrush";
    private static final String DEBUG_CRUSH_CRUSH_EXCEPTION_NAME = "TestDebugCrush Exception!";

    /**
     * Shared by all callers, so only one skin/site-resource update runs at a time; it is reset in
     * a finally block so that a failed update does not block later ones.
     */
    private static volatile Model<Boolean> skinFtSSUpdatingProcessModel = new Model(false);
    /**
     * Static and never reset. Once closing has started, later close or restart requests are logged
     * and otherwise ignored.
     */
    private static final AtomicBoolean closingStarted = new AtomicBoolean(false);

    /**
     * Time of the last forced GC, in epoch milliseconds. Its start value of 0 makes the first
     * runGarbageCollector call always run, because the current time minus 0 is far above 60000.
     */
    private final AtomicLong lastGarbageRunMs = new AtomicLong(0);
    private final long RUN_GARBAGE_INTERVAL_MS = 60000;
    private static final AppManager INSTANCE = new AppManager();
    /**
     * Set lazily by the first getUpTime call made while a platform wrapper exists; 0 means not set
     * yet.
     */
    private long startTime;
    /**
     * Set through setCrashInfo. While it is null, restartAppOnCrash builds a new CrashInfo on each
     * call and does not store it, so no crash count carries from one call to the next.
     */
    private CrashInfo crashInfo = null;
    /**
     * Set true only as the last step of appLoadingDoneInBackThread and cleared by release.
     */
    private volatile boolean appStarted = false;

    /**
     * Within this class it is only read and cleared by release.
     */
    public volatile boolean profileInitialized = false;
    private boolean initialized = false;
    private final AtomicBoolean hasOnline = new AtomicBoolean(false);

    private AppManager() {
    }

    public static AppManager getInstance() {
        return INSTANCE;
    }

    /**
     * Order matters: the wrappers go into Provider first, because everything after them reads
     * through Provider, and the second init part is skipped on Android. The error handlers are
     * installed last, so a Throwable from either init part is not seen by them and is thrown to
     * the caller.
     */
    public void init(@NonNull final PlatformWrapper plWrapper,
                     @NonNull final AppWrapper appWrapper) throws Throwable {
        Provider.initWrappers(plWrapper, appWrapper);
        appWrapper.initPart1(plWrapper);
        boolean android = getOSValidator().isAndroid();
        if (android == false) {
            appWrapper.initPart2(plWrapper);
        }
        setCommonErrorInterceptors();
    }

    /**
     * Installs two handlers: one for errors that RxJava cannot deliver, and the JVM default
     * uncaught-exception handler.
     */
    protected void setCommonErrorInterceptors() {
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Stays empty unless the error is a thread overflow, so ordinary Rx errors are
                // logged with only the throwable.
                String message = "";
                boolean hasThreadOverflow = AsyncRXTask.isThreadOverflow(throwable);
                if (hasThreadOverflow) {
                    message = String.format("hasThreadOverflow = %s", hasThreadOverflow)
                            + "\n Something wrong.. The application will be restarted right now!";
                }
                getAppLogger().logError(TAG, message, throwable);
                if (hasThreadOverflow) {
                    // Only a thread overflow triggers a restart; a delay of 0 posts the close step
                    // at once, and the restart itself is scheduled 2000 ms later.
                    restartApp(AppCloseSource.AppManager_threadOverFlow, 0);
                }
            }
        });
        // The debug crash is scheduled before the uncaught handler below is installed, but it
        // first waits 5000 ms in the background.
        generateFatalErrorToCallCrush1();
        // Captured before it is replaced so that, after a restart is scheduled, the previous
        // handler still receives the error.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            String threadName = "undefined";
            if (thread != null) {
                threadName = thread.getName();
            }
            String msg = "AppManager: setDefaultUncaughtExceptionHandler: UnhandledException Exception! Restarting app.\n threadName = " + threadName;
            // ArrayIndexOutOfBoundsException is only logged and does not restart the app; any
            // other throwable, including null, is crash-logged, triggers restartAppOnCrash and is
            // then passed to the previous handler if there was one.
            if (throwable != null && (throwable instanceof ArrayIndexOutOfBoundsException)) {
                String message = "Its no critical error. Its bug of javafx framework. threadName = " + threadName;
                getAppLogger().logError(TAG, message, throwable);
            } else {
                Provider.crashLogAsSafe(msg, throwable);
                restartAppOnCrash(AppCloseSource.appManager_setDefaultUncaughtExceptionHandler);
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    // Debug builds only: crashes the app once; the created folder marks that it already happened.
    protected void generateFatalErrorToCallCrush1() {
        boolean enableCrushForDebug = BuildConfigHelper.getInstance().isEnableCrushForDebug();
        if (enableCrushForDebug) {
            AsyncRXTask.doInBackgroundAsSafe(() -> {
                File appFolderFile = Config.getAppFolder();
                File testCrushFileForOneTime = new File(appFolderFile.getAbsolutePath() + File.separator + DEBUG_CRUSH_FOLDER_NAME);
                // The marker folder is created before the sleep, so the app that restarts after
                // the crash finds it and does not crash again.
                if (testCrushFileForOneTime.exists() == false) {
                    testCrushFileForOneTime.mkdirs();
                    ThreadUtils.getInstance().safeSleep(5000);
                    new RxHandler().post(() -> {
                        // An anonymous subclass is needed because VirtualMachineError is abstract.
                        throw new VirtualMachineError(DEBUG_CRUSH_CRUSH_EXCEPTION_NAME) {
                        };
                    });
                }
            });
        }

    }

    public boolean generateFatalErrorToCallCrash3() {
        boolean errorWillBeGenerated = false;
        return errorWillBeGenerated;
    }

    public boolean generateFatalErrorToCallCrash4() {
        boolean errorWillBeGenerated = false;
        return errorWillBeGenerated;
    }

    /**
     * Read from the app wrapper on every call, so it works only after init has registered that
     * wrapper.
     */
    protected IAppLogger getAppLogger() {
        return Provider.getAppWrapper().getAppLogger();
    }

    /**
     * Must be called off the UI thread. On any Throwable it crash-logs and exits with code 2 after
     * 100 ms, leaving initialized false.
     */
    public void initialize() {
        try {
            ThreadType.checkNoVisualThread();
            String message = BuildConfigHelper.getInstance().toString();
            getAppLogger().logError(TAG, message, null);

            Provider.getPlatformWrapper().getCryptoManager().init();
            Provider.getAppWrapper().initPrivateSession();
            Provider.getAppWrapper().getPrivatePreferences().load(getAppLogger());
            RuntimeCache.getInstance().loadCachedUrls();
            Provider.getAppWrapper().getTaskManager().startSystemTasks();
            // firstStart is true here; if the skin really changed, this call schedules a restart
            // tagged appManager_initialize.
            updateSkinsFtSSResourcesFromLocalFoldersAsSafe(AppCloseSource.appManager_initialize, true);
            initialized = true;
        } catch (Throwable e) {
            Provider.crashLogAsSafe("Application crashed on initialize()", e);
            closeApplicationWithState2(AppCloseSource.appManager_initialize_error, 100);
        }
    }

    /**
     * Returns without doing anything while another update is running. Any Throwable from the
     * update is logged and not rethrown.
     */
    public void updateSkinsFtSSResourcesFromLocalFoldersAsSafe(AppCloseSource appCloseSource, boolean firstStart) {
        boolean skinFtSSUpdatingInProcess = skinFtSSUpdatingProcessModel.getObject();
        if (skinFtSSUpdatingInProcess == false) {
            try {
                skinFtSSUpdatingProcessModel.setObject(true);
                // Must equal the expected-caller string checked inside the method it calls.
                String funcCaller = "updateSkinsFtSSResourcesFromLocalFoldersAsSafe";
                updateSkinsFtSSResourcesFromLocalFolders(appCloseSource, firstStart, funcCaller);
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "", ex);
            } finally {
                skinFtSSUpdatingProcessModel.setObject(false);
            }
        }
    }

    /**
     * Must run off the UI thread. It passes the given caller name and this wrapper's name to
     * AnyValueCheckers before it does any work.
     */
    protected void updateSkinsFtSSResourcesFromLocalFolders(AppCloseSource appCloseSource,
                                                            boolean firstStart, String funcCaller) throws Throwable {
        ThreadType.checkNoVisualThread();
        String etalonClassCaller = "updateSkinsFtSSResourcesFromLocalFoldersAsSafe";
        AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(funcCaller, etalonClassCaller);

        SkinUpdater skinUpdater = new SkinUpdater();
        // The skin check runs first, and the site-resource update runs whether or not a skin
        // changed. A restart, with a 2000 ms close delay, follows only when the skin really
        // changed.
        boolean hasSkinReallyUpdated = skinUpdater.checkAndUpdateAsSafe();

        WwwSSUpdater wwwSSUpdater = new WwwSSUpdater();
        wwwSSUpdater.checkAndUpdateAsSafe(firstStart);
        if (hasSkinReallyUpdated == true) {
            restartApp(appCloseSource, CRASH_RESTART_DELAY);
        }
    }

    /**
     * The three string and locale getters delegate to the platform's string source, so they need
     * the platform wrapper to be registered.
     */
    public String getString(Enum key) {
        return Provider.getPlatformWrapper().getStrings().getString(key);
    }

    public String[] getArray(Enum key) {
        return Provider.getPlatformWrapper().getStrings().getArray(key);
    }

    public Locale getLocale() {
        return Provider.getPlatformWrapper().getStrings().getCurrentLocale();
    }

    /**
     * Example: the first call with a wrapper at real time 50000 sets startTime to 50000 and
     * returns 0, and a later call at 55000 returns 5000. Math.max clamps the result to 0 if the
     * clock ever reads less than startTime. With no wrapper it returns startTime itself, which is
     * 0 if it was never set.
     */
    public long getUpTime() {
        if (Provider.getPlatformWrapper() != null) {
            if (startTime == 0) {
                startTime = Provider.getPlatformWrapper().getSystem().getSystemRealTime();
            }
            return Math.max(Provider.getPlatformWrapper().getSystem().getSystemRealTime() - startTime, 0);
        } else return startTime;
    }

    protected void callHandleExceptionTestFunc() {
    }

    /**
     * Used for errors caught elsewhere; it takes the same crash-restart path as the uncaught
     * handler.
     */
    public void handleException(AppCloseSource appCloseSource, Throwable throwable) {
        String msg = "AppManager: handleException: UnhandledException Exception! Restarting app";
        Provider.crashLogAsSafe(msg, throwable);
        restartAppOnCrash(appCloseSource);
    }

    public void closeApplicationWithState0(AppCloseSource appCloseSource, int delay) {
        closeApplication(appCloseSource, delay, SYSTEM_EXIT_STATE_0);
    }

    public void closeApplicationWithState2(AppCloseSource appCloseSource, int delay) {
        closeApplication(appCloseSource, delay, SYSTEM_EXIT_STATE_2);
    }

    /**
     * Every request is logged, including ones ignored because closing has already started.
     */
    protected void closeApplication(AppCloseSource appCloseSource, int delay, int systemExitState) {
        boolean closingStartedLoc = closingStarted.get();
        String message = String.format("closeApplication: delay = %s ms, systemExitState = %s,\n" +
                " appCloseSource = %s, closingStartedLoc = %s", delay, systemExitState, appCloseSource, closingStartedLoc);
        getAppLogger().logError(TAG, message, null);
        if (closingStartedLoc == false) {
            closingStarted.set(true);
            // The shutdown work runs on a new thread, so the caller is not blocked during the
            // delay sleep or the release.
            Thread lastThread = new Thread(() -> {
                try {
                    // A tray-initiated close is a normal exit and is not crash-logged; any other
                    // source is logged as an exception carrying the close message.
                    if (appCloseSource != AppCloseSource.trayHelper_closeApplication) {
                        Provider.crashLogAsSafe(TAG, new Exception(message));
                    }
                    // The close event is sent before the presenter stops. A failure in either step
                    // is logged, and shutdown goes on.
                    Provider.getAppWrapper().getBus().send(new Event("fm.close.application.event"));
                    if (Provider.getAppWrapper().getMainPresenter() != null) {
                        Provider.getAppWrapper().getMainPresenter().stop();
                    }
                } catch (Throwable ex) {
                    getAppLogger().logError(TAG, "", ex);
                }
                // Players are released even if the steps above failed; the sleep then gives the
                // configured delay before release.
                sendLetsDieCmdToSPPlayersAsSafe();
                ThreadUtils.getInstance().safeSleep(delay);
                try {
                    release();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                } finally {
                    // In the finally block, so the process exits with the chosen code even when
                    // release throws.
                    System.exit(systemExitState);
                }
            });
            lastThread.start();
        }
    }

    /**
     * The audio and video releases are each wrapped on their own, so a failure in one still lets
     * the other and the player-process shutdown run. Both releases must happen off the UI thread,
     * or they fail and are only logged.
     */
    public void sendLetsDieCmdToSPPlayersAsSafe() {
        try {
            ThreadType.checkNoVisualThread();
            PlayerProvider.getInstance().releaseAudioPlayer();
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
        try {
            ThreadType.checkNoVisualThread();
            PlayerProvider.getInstance().releaseVideoPlayer();
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
        ISPPlayerProvider iSpPlayerProvider = getISPPlayerProvider();
        // The platform may not supply a player-process provider, and then that step is skipped.
        if (iSpPlayerProvider != null) {
            iSpPlayerProvider.closeAllPlayerProcessesForceAsSafe();
        }

    }

    protected ISPPlayerProvider getISPPlayerProvider() {
        return Provider.getPlatformWrapper().getISPPlayerProvider();
    }

    /**
     * The exception is created when the reboot is requested, so the crash log records the caller's
     * stack and not the delayed task's. This path reboots through the platform and does not go
     * through closeApplication.
     */
    public void rebootSystem(AppCloseSource appCloseSource, int delay) {
        Exception exception = new Exception("scheduleRebootApp: rebootSystem application");
        new RxHandler().postDelayed(() -> {
            Provider.crashLogAsSafe(TAG, exception);
            Provider.getPlatformWrapper().rebootSystem(appCloseSource);
        }, delay);
    }

    /**
     * Always returns true. It uses CRASH_RESTART_DELAY as the restart delay, while delay only
     * postpones the close step.
     */
    @Override
    public boolean restartApp(AppCloseSource appCloseSource, int delay) {
        restartApp(appCloseSource, delay, CRASH_RESTART_DELAY);
        return true;
    }

    /**
     * After delayClose ms it logs, asks the platform to restart after delayRestart ms, and closes
     * with code 2 after 100 ms. Example: restartApp(src, 0) posts at once, schedules the restart
     * 2000 ms out, and exits about 100 ms later.
     */
    public void restartApp(AppCloseSource appCloseSource, int delayClose, int delayRestart) {
        Exception exception = new Exception("scheduleRestartApp: restart application");
        new RxHandler().postDelayed(() -> {
            Provider.crashLogAsSafe(TAG, exception);
            Provider.getPlatformWrapper().scheduleRestartApp(appCloseSource, delayRestart, null);
            closeApplicationWithState2(appCloseSource, 100);
        }, delayClose);
    }

    /**
     * Shows a localized error and closes with code 2 only once the message's callback runs.
     */
    private void warnAndClose(AppCloseSource appCloseSource) {
        Provider.getPlatformWrapper().getSystemMessages().showSystemMessage(
                Localization.getString(StringKeyFm.err_message_cannot_restart_app),
                Localization.getString(StringKeyFm.err_message_cannot_restart_app_title),
                SystemMessages.MessageType.ERROR, () -> {
                    closeApplicationWithState2(appCloseSource, 100);
                });
    }

    public void setCrashInfo(CrashInfo crashInfo) {
        this.crashInfo = crashInfo;
    }

    /**
     * Increments the crash count before deciding. While ci.timeToStopApp() is false, it schedules
     * a restart that carries ci and exits with code 2 after 1000 ms; otherwise it stops restarting
     * and warns the user instead.
     */
    public void restartAppOnCrash(AppCloseSource appCloseSource) {
        CrashInfo ci = (crashInfo != null) ? crashInfo : new CrashInfo();
        ci.incCrashInfo();
        try {
            String message = String.format("restartAppOnCrash: restart application on crash, crashSequenceCount = %s", ci.crashSequenceCount);
            getAppLogger().logError(TAG, message, null);
        } catch (Throwable e) {
            // If the logger itself fails, the error is printed to standard output so the crash
            // path carries on.
            String errAsStr = getConvertUtils().convertThrowableToString(e);
            System.out.println(errAsStr);
        }
        if (ci.timeToStopApp() == false) {
            Provider.getPlatformWrapper().scheduleRestartApp(appCloseSource, CRASH_RESTART_DELAY, ci);
            closeApplicationWithState2(appCloseSource, CRASH_CLOSE_DELAY);
        } else {
            warnAndClose(appCloseSource);
        }
    }

    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

    /**
     * The flags are cleared only after the wrapper release returns; if that release throws, they
     * keep their values, and the caller catches the error and still exits.
     */
    private void release() {
        Provider.getAppWrapper().release();
        initialized = false;
        appStarted = false;
        profileInitialized = false;
    }

    public boolean appStarted() {
        return appStarted;
    }

    public boolean profileInitialized() {
        return profileInitialized;
    }

    public boolean initialized() {
        return initialized;
    }

    public void setOnline(boolean value) {
        hasOnline.set(value);
    }

    public boolean isOnline() {
        return hasOnline.get();
    }

    /**
     * True while a license alert is registered in the app's alerts.
     */
    boolean hasLicenseError() {
        return Provider.getAppWrapper().getAlerts().exists(ApplicationAlertsEnum.LICENSE_ALERT);
    }

    /**
     * Runs at most once per 60000 ms. Example: after a run recorded at 100000, a call at 150000
     * (diff 50000) does nothing, and a call at 160000 runs. The timestamp is taken after GC and
     * finalization finish.
     */
    public void runGarbageCollector() {
        long diffMs = System.currentTimeMillis() - lastGarbageRunMs.get();
        if (diffMs >= RUN_GARBAGE_INTERVAL_MS) {
            System.gc();
            System.runFinalization();
            lastGarbageRunMs.set(System.currentTimeMillis());
        }
    }

    /**
     * A full clear is needed only when the audio cache folder under the file cache folder is
     * missing.
     */
    protected boolean isNeedToClearCacheAfterInit() {
        boolean needToClearCache = false;
        File cacheAudioFolder = CacheUtils.getInstance().getCacheAudioFolder(Config.getFileCacheFolder());
        if (cacheAudioFolder.exists() == false) {
            needToClearCache = true;
        }
        return needToClearCache;
    }

    /**
     * The decision is always logged, and a full clear is started asynchronously only when it is
     * needed.
     */
    protected void processCaseWhenCacheStoreIsApsentBySomebody() {
        boolean needToFullClearCache = isNeedToClearCacheAfterInit();
        String message1 = String.format("needToFullClearCache = %s", needToFullClearCache);
        getAppLogger().logError(TAG, message1, null);
        if (needToFullClearCache) {
            CacheManager.getInstance().cleanAllAsync(ClearCacheEventInitiator.AppManager_processCaseWhenCacheStoreIsApsentBySomebody, null);
        }
    }

    /**
     * Reads go straight to the read API. Each write locks on the write API object, so writes made
     * through this adapter run one at a time. A write returns its argument on success and null on
     * any failure, after logging it.
     */
    public ISoundCacheData createISoundCacheData() {
        ISoundCacheData iSoundCacheData = new ISoundCacheData() {

            @Override
            public List<SoundOptions> getAllSoundOptions() {
                return CustomPlayer.getDbApiRead().getSoundOptionsAsSafe();
            }

            @Override
            public SoundOptions getSoundOptionsById(Long id) {
                return CustomPlayer.getDbApiRead().getSoundOptionsAsSafeById(id);
            }

            @Override
            public SoundOptions insertSoundOptions(SoundOptions soundOptionsToIns) {
                SoundOptions result = null;
                synchronized (CustomPlayer.getDbApiWrite()) {
                    try {
                        CustomPlayer.getDbApiWrite().soundOptionsInsert(soundOptionsToIns);
                        result = soundOptionsToIns;
                    } catch (Throwable ex) {
                        getAppLogger().logError(TAG, "", ex);
                    }
                }
                return result;
            }

            @Override
            public SoundOptions updateSoundOptions(SoundOptions soundOptionsToUpd) {
                SoundOptions result = null;
                synchronized (CustomPlayer.getDbApiWrite()) {
                    try {
                        CustomPlayer.getDbApiWrite().soundOptionsUpdate(soundOptionsToUpd);
                        result = soundOptionsToUpd;
                    } catch (Throwable ex) {
                        getAppLogger().logError(TAG, "", ex);
                    }
                }
                return result;
            }
        };
        return iSoundCacheData;
    }

    protected OSValidator getOSValidator() {
        return OSValidator.getInstance();
    }

    protected CustomPlayer getCustomPlayer() {
        return Provider.getAppWrapper().getPlayer();
    }

    /**
     * Pushes changed sound options to every active player; if no player exists yet, it does
     * nothing.
     */
    protected ISoundApplier createISoundApplier() {
        ISoundApplier iSoundApplier = new ISoundApplier() {
            @Override
            public void applyNewSoundOptionsToAllPlayers() {
                CustomPlayer customPlayer = getCustomPlayer();
                if (customPlayer != null) {
                    customPlayer.applyNewSoundOptionsToAllActivePlayersAsSafe();
                }
            }
        };
        return iSoundApplier;
    }

    protected SoundCacheProvider getSoundCacheProvider() {
        return SoundCacheProvider.getInstance();
    }

    /**
     * Runs only while the provider is not yet initialized and applied. It marks the provider
     * applied only after init and the form refresh succeed, so a failure leaves it unapplied and
     * the next call tries again. It needs the main presenter to exist.
     */
    protected void initSoundCacheProvider() throws Throwable {
        ThreadType.checkNoVisualThread();
        boolean soundCahceInited = getSoundCacheProvider().isInitedAndApplied();
        if (soundCahceInited == false) {
            ISoundCacheData iSoundCacheData = createISoundCacheData();
            ISoundApplier iSoundApplier = createISoundApplier();
            SoundCacheProvider soundCacheProvider = SoundCacheProvider.getInstance();
            soundCacheProvider.init(getAppLogger(), iSoundCacheData, iSoundApplier, Provider.getPlatformWrapper().getUIScheduler());
            Provider.getAppWrapper().getMainPresenter().updateSoundOptionsAtForms();
            soundCacheProvider.setApplied(true);
        }
    }

    protected void initConfigSettings() throws Throwable {
        ThreadType.checkNoVisualThread();
        // The setting is stored as an Integer and converted to a boolean before it reaches the
        // player.
        Integer fadeEnabled = CustomPlayer.getDbApiRead().getConfigSettingAsSafe().getFadeEnabled();
        boolean fadeEnabledAsBoolean = getConvertUtils().convertIntegerToBoolean(fadeEnabled);
        getCustomPlayer().setFadeEnabled(fadeEnabledAsBoolean, false);
    }

    /**
     * Any failure is logged and not rethrown, so a failed start-up step simply leaves appStarted
     * false.
     */
    @Override
    public void appLoadingDoneAsSafe() throws Throwable {
        String funcCaller = "appLoadingDoneAsSafe";
        try {
            appLoadingDoneInBackThread(funcCaller);
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Must run off the UI thread and be reached through appLoadingDoneAsSafe, whose name is
     * checked against caller.
     */
    private void appLoadingDoneInBackThread(String caller) throws Throwable {
        ThreadType.checkNoVisualThread();
        String etalonValue = "appLoadingDoneAsSafe";
        AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(caller, etalonValue);
        AppWrapper appWrapper = Provider.getAppWrapper();
        PlatformWrapper plWrapper = Provider.getPlatformWrapper();
        // The loading and cache-reading alerts are cleared before the player and services are set
        // up.
        appWrapper.getAlerts().clearAlert(ApplicationAlertsEnum.LOADING_PROGRESS_ALERT);
        appWrapper.getAlerts().clearAlert(ApplicationAlertsEnum.READ_CACHE_ALERT);
        appWrapper.setDownloadService(DownloadService.getInstance());
        Provider.getAppWrapper().initCustomPlayerAsSafe("appLoadingDone");
        boolean enableWebSockets = Config.getInstance().isEnableWebSockets();
        String message = String.format("appLoadingDone: enableWebSockets = %s", enableWebSockets);
        Provider.getAppLogger().logError(TAG, message, null);
        if (enableWebSockets == true) {
            PrivateSession session = Provider.getAppWrapper().getPrivateSession();
            // The default URL includes the session key. For the WS or WSS support types it is
            // replaced by the versioned path without the key, using the matching scheme.
            String url = "ws://" + Config.getInstance().params.ws_host + "/ws/player/" + session.key + "/";
            WsSupportTypeEnum wsSupportTypeEnum = plWrapper.getWsSupportTypeEnum();
            if (wsSupportTypeEnum == WsSupportTypeEnum.WS) {
                url = "ws://" + Config.getInstance().params.ws_host + "/ws/v1/player/";
            } else if (wsSupportTypeEnum == WsSupportTypeEnum.WSS) {
                url = "wss://" + Config.getInstance().params.ws_host + "/ws/v1/player/";
            }
            message = "NEED TO REMOVE IN FUTURE!!! The WebSocketClientProvider() will be activated!\n" +
                    "But it have url as CONST (!). Neet to change in future.";
            Provider.getAppLogger().logError(TAG, message, null);

            Map<String, String> httpHeaders = FmServiceAdapterHolder.createHttpHeadersForWebSockets();
            appWrapper.setWebSocketClientProvider(WebSocketClientProvider.getInstance(url, httpHeaders));
        } else {
            // With web sockets off, the provider is set to null.
            appWrapper.setWebSocketClientProvider(null);
        }
        // After the user tasks start, the remaining steps run in order. A throw from any of them
        // skips the rest and leaves appStarted false.
        appWrapper.getTaskManager().startUserTasks();
        processCaseWhenCacheStoreIsApsentBySomebody();
        initSoundCacheProvider();
        initConfigSettings();
        CacheManager.getInstance().getUsedSpace(Config.getFileCacheFolder());
        // Set only after every step above has succeeded.
        appStarted = true;
    }

    private static void nullStatInfoTotalReset() {
        StatInfo statInfo = null;
        statInfo.total = 0;

    }

    private static void createTestCrushFileAndRestart() throws Throwable {
        File appFolderFile = Config.getAppFolder();
        File testCrushFileForOneTime = new File(appFolderFile.getAbsolutePath() + File.separator + DEBUG_CRUSH_FOLDER_NAME);
        if (testCrushFileForOneTime.exists() == false) {
            testCrushFileForOneTime.mkdirs();
            ThreadUtils.getInstance().safeSleep(20000);
            AppManager.getInstance().restartAppOnCrash(AppCloseSource.app_onCreate);
        }
    }

    private static void sleepBeforeCrush() {
        ThreadUtils.getInstance().safeSleep(25000);

    }

}
