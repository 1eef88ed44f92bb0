/*
 * Builds the application's shared services in two stages and hands them out through getters.
 * initPart1 sets up thread checks, the logger and the event bus. initPart2 runs once and creates
 * the queues, API client, database, playback logger, download queue, alerts, task manager, loader,
 * presenter and preferences, then syncs the playback limit into the stored config settings. The
 * player is created later through initCustomPlayerAsSafe, and release stops and drops the
 * presenter, task manager, download queue, download service and loader. Plain field getters return
 * null for anything whose stage has not run yet or which release has cleared.
 */
package com.fm.lib.app;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.BuildConfigHelper;
import com.fm.core.DatabaseConst;
import com.fm.core.PlayerTrack;
import com.fm.core.PlayersHolder;
import com.fm.core.enums.PlaybackLimitSource;
import com.fm.core.interfaces.IAppWrapper;
import com.fm.core.interfaces.IMainViewPresenter;
import com.fm.core.interfaces.IPlayerQueueChecker;
import com.fm.jdbc.DatabaseUpdater;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.api.FmApiClient;
import com.fm.lib.api.model.PrivateSession;
import com.fm.lib.api.model.Session;
import com.fm.lib.cache.JsonObjectCache;
import com.fm.lib.cache.PrivatePreferences;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.communication.eventbus.BusFactory;
import com.fm.lib.communication.eventbus.Event;
import com.fm.lib.communication.eventbus.EventBus;
import com.fm.lib.config.Config;
import com.fm.lib.core.CacheControlModuleInit;
import com.fm.lib.core.QueuesWrapper;
import com.fm.lib.log.PlaybackLogger;
import com.fm.lib.platform.PlatformWrapper;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.player.queue.checker.BaseIPlayerQueueChecker;
import com.fm.lib.service.BackgroundTaskManager;
import com.fm.lib.service.DownloadService;
import com.fm.lib.service.VisualUpdaterProvider;
import com.fm.lib.service.WebSocketClientProvider;
import com.fm.lib.service.downloadQueue.DownloadQueue;
import com.fm.lib.service.tasks.BackgroundTaskHelper;
import com.fm.lib.utils.ApplicationAlerts;
import com.fm.lib.utils.ApplicationAlertsCache;
import com.fm.lib.utils.ApplicationAlertsHistoryCache;
import com.fm.lib.web_server.FmWebServer;
import com.fm.libcore4all.core.AppLoggerSystemOut;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.enums.DesignVersion;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.SQLITE;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.JacksonMapper;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;
import com.fm.libcore4all.utils.asynctask.RxUtils;
import com.fm.log.AppLoggerFactory;
import com.fm.log.core.enums.LogLevelTypes;

import io.reactivex.annotations.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

public class AppWrapper implements IAppWrapper {

    private static final String TAG = AppWrapper.class.getName();

    /**
     * Only this caller name is accepted by initCustomPlayerAsSafe; any other value makes the check
     * throw, so no player is created and the error is only logged.
     */
    private static final String INIT_CUSTOM_PLAYER_FUNC_CALLER_ETALON = "appLoadingDone";
    /**
     * Logger chosen by partInitForServitorClasses; it is null before that or after
     * resetIAppLogger, and getAppLogger then falls back to appLoggerSystemOut.
     */
    private volatile IAppLogger iAppLogger;
    private static final AppLoggerSystemOut appLoggerSystemOut = new AppLoggerSystemOut();
    private DownloadService downloadService;
    private volatile PlaybackLogger playbackLogger;
    private volatile DbApi dbApi;
    private BackgroundTaskManager backgroundTaskManager;
    private volatile QueuesWrapper queuesWrapper;
    private volatile CustomPlayer customPlayer;
    private volatile DownloadQueue downloadQueue;
    private ApplicationAlerts alerts;
    private ApplicationAlertsCache applicationAlertsCache;
    private ApplicationAlertsHistoryCache applicationAlertsHistoryCache;
    private PrivateSession privateSession;
    private ObjectMapper jacksonMapper;
    private volatile FmApiClient fmApiClient;

    private AppLoader appLoader;
    private MainViewPresenter mainPresenter;

    private PrivatePreferences preferences;

    private EventBus eventBus;
    private WebSocketClientProvider webSocketClientProvider;
    private VisualUpdaterProvider visualUpdaterProvider = null;
    private Session session = null;

    /**
     * Set only after every step of initPart2 has finished, so a throw part way through leaves it
     * false and a later call repeats the whole stage.
     */
    private final AtomicBoolean hasDoneInitPart2 = new AtomicBoolean(false);

    @Override
    public void initPart1(@NonNull PlatformWrapper plWrapper) throws Throwable {
        // The later checkNoVisualThread calls depend on this setup, so it runs before anything
        // else.
        ThreadType.init(plWrapper.getVisualUtils());
        // Creates the logger with firstInitPart true; dbApi is still null here, so the logger is
        // not yet pushed into the database.
        partInitForServitorClasses(plWrapper, true);
        // Factory settings are applied before the bus is created.
        BusFactory.setScheduler(plWrapper.getUIScheduler());
        BusFactory.setDefaultErrorAction(RxUtils.defaultErrorAction());
        eventBus = BusFactory.newInstance();
    }

    @Override
    public void initPart2(@NonNull PlatformWrapper plWrapper) throws Throwable {
        if (!hasDoneInitPart2.get()) {
            // Settings migration runs first, before any player, queue or database object is built.
            plWrapper.migratePlayerSettingsToNewFolderUnderAndroidAsSafe();

            PlayersHolder.getInstance().init(Config.getInstance().isStreamingMode());

            IPlayerQueueChecker checker = new BaseIPlayerQueueChecker();
            queuesWrapper = new QueuesWrapper(checker);
            // The object cache, the database and the preferences all use the one mapper that
            // getJacksonMapper creates on first use.
            JsonObjectCache objectCache = new JsonObjectCache(getJacksonMapper());
            fmApiClient = new FmApiClient(objectCache);
            dbApi = createDbApi(plWrapper, getJacksonMapper());
            playbackLogger = new PlaybackLogger();
            downloadQueue = new DownloadQueue();
            alerts = new ApplicationAlerts();
            // Alert caches exist only for the NO_NET_CLIENTS design; for any other design their
            // getters return null.
            if (BuildConfigHelper.getInstance().getDesignVersion() == DesignVersion.NO_NET_CLIENTS) {
                applicationAlertsCache = new ApplicationAlertsCache();
                applicationAlertsHistoryCache = new ApplicationAlertsHistoryCache();
            }

            BackgroundTaskHelper.registerTasks();
            backgroundTaskManager = new BackgroundTaskManager();

            appLoader = new AppLoader();
            mainPresenter = new MainViewPresenter();

            preferences = PrivatePreferences.getInstance(getJacksonMapper());
            // The audio jack listener is created in the background, so initPart2 does not wait for
            // it.
            AsyncRXTask.doInBackgroundAsSafe(() -> plWrapper.createAudioJackListener());
            visualUpdaterProvider = new VisualUpdaterProvider();

            CacheControlModuleInit cacheControlModuleInit = new CacheControlModuleInit();
            cacheControlModuleInit.init();
            // Must come after createDbApi, because it reads the stored config settings through
            // dbApi.
            updatePlaybackLimitInDatabase();

            hasDoneInitPart2.set(true);
        }
    }

    /**
     * Converts the debug playback limit from minutes to milliseconds (5 minutes gives 5 * 60 *
     * 1000 = 300000). When that value was read from the config file and is positive, it is written
     * with source CONFIG_LOCAL, but only if the stored source id is at or above CONFIG_LOCAL's id.
     * Otherwise, if the stored source is exactly CONFIG_LOCAL, the limit is reset to the fixed
     * default value and the source set to DEFAULT, so a value once taken from the file stops
     * applying. Any other stored source is left untouched.
     */
    private void updatePlaybackLimitInDatabase() {
        Long paramsPlaybackLimit = Config.getInstance().params.debugPLAYBACK_LIMIT_MIN.getValue() * 60L * 1000L;
        Integer playbackLimitSource = getDbApiRead().getConfigSettingAsSafe().getPlaybackLimitSource();
        if (Config.getInstance().params.debugPLAYBACK_LIMIT_MIN.isReadedFromFile() && paramsPlaybackLimit > 0) {
            if (playbackLimitSource >= PlaybackLimitSource.CONFIG_LOCAL.getId()) {
                getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper("playback_limit_ms", String.valueOf(paramsPlaybackLimit), false);
                getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper("playback_limit_source", String.valueOf(PlaybackLimitSource.CONFIG_LOCAL.getId()), false);
            }
        } else {
            if (playbackLimitSource == PlaybackLimitSource.CONFIG_LOCAL.getId()) {
                getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper("playback_limit_ms", String.valueOf(540_000_000L), false);
                getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper("playback_limit_source", String.valueOf(PlaybackLimitSource.DEFAULT.getId()), false);
            }
        }
    }

    protected RuntimeCache getRuntimeCache() {
        return RuntimeCache.getInstance();
    }

    /**
     * Opens the old database file if it already exists, otherwise player.db, at schema version 43,
     * passing DatabaseUpdater to the helper's init. It then builds DbApi with the Android flag and
     * drops deprecated tables through it. The platform is read from Provider rather than from
     * plWrapper, so Provider.initWrappers must have run first.
     */
    protected DbApi createDbApi(PlatformWrapper plWrapper, ObjectMapper objectMapper) throws Throwable {
        System.out.println("database creating start");

        SQLITE.SQLITEDatabaseHelper dbHelper = plWrapper.getDatabaseHelper();
        String databaseName = dbHelper.databaseExists(DatabaseConst.OLD_DATABASE_NAME) ? DatabaseConst.OLD_DATABASE_NAME : "player.db";
        DatabaseUpdater databaseUpdater = new DatabaseUpdater(getAppLogger());
        dbHelper.init(databaseName, 43, databaseUpdater);

        boolean androidOs = Provider.getPlatformWrapper().getVisualUtils().isAndroid();
        DbApi dbApiLoc = new DbApi(dbHelper, getAppLogger(), objectMapper, androidOs);
        // Runs only once DbApi exists, because the updater deletes the tables through it.
        databaseUpdater.deleteDeprecatedTablesAsSafe(dbApiLoc);

        System.out.println("database creating end");
        return dbApiLoc;
    }

    /**
     * Each shutdown step has its own try, so one failure still lets the remaining steps run;
     * errors are printed to System.out. Afterwards the task manager, download queue, download
     * service, presenter and loader are set to null, while other services such as dbApi,
     * queuesWrapper and the player stay in place.
     */
    void release() {
        try {
            if (mainPresenter != null) {
                mainPresenter.stop();
            }
        } catch (Throwable e) {
            System.out.println(ConvertUtils.getInstance().convertThrowableToString(e));
        }

        try {
            if (backgroundTaskManager != null) {
                backgroundTaskManager.release();
            }
        } catch (Throwable e) {
            System.out.println(ConvertUtils.getInstance().convertThrowableToString(e));
        }

        try {
            if (downloadQueue != null) {
                downloadQueue.clear();
            }
        } catch (Throwable e) {
            System.out.println(ConvertUtils.getInstance().convertThrowableToString(e));
        }

        try {
            FmWebServer.release();
        } catch (Throwable e) {
            System.out.println(ConvertUtils.getInstance().convertThrowableToString(e));
        }
        try {
            WebSocketClientProvider.resetMe();
        } catch (Throwable e) {
            System.out.println(ConvertUtils.getInstance().convertThrowableToString(e));
        }
        backgroundTaskManager = null;
        downloadQueue = null;
        downloadService = null;
        mainPresenter = null;
        appLoader = null;
    }

    @Override
    public PlaybackLogger getPlaybackLogger() {
        return playbackLogger;
    }

    @Override
    public DbApi getDbApi() {
        return dbApi;
    }

    @Override
    public BackgroundTaskManager getTaskManager() {
        return backgroundTaskManager;
    }

    @Override
    public DownloadQueue getDownloadQueue() {
        return downloadQueue;
    }

    @Override
    public QueuesWrapper getQueuesWrapper() {
        return queuesWrapper;
    }

    @Override
    public ApplicationAlerts getAlerts() {
        return alerts;
    }

    @Override
    public ApplicationAlertsCache getApplicationAlertsCache() {
        return applicationAlertsCache;
    }

    @Override
    public ApplicationAlertsHistoryCache getApplicationAlertsHistoryCache() {
        return applicationAlertsHistoryCache;
    }

    @Override
    public FmApiClient getApiClient() {
        return fmApiClient;
    }

    /**
     * Must be called off the UI thread. After the profile is loaded, the title and the forms are
     * refreshed in separate try blocks, so a failing title update does not skip the forms update;
     * both failures are only logged.
     */
    @Override
    public void initProfileWithAdditionalActions() throws Throwable {
        ThreadType.checkNoVisualThread();
        String caller = "initProfileWithAdditionalActions";
        getApiClient().initProfile(caller);

        if (mainPresenter != null) {
            try {
                mainPresenter.updateViewTitle();
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "", ex);
            }
            try {
                mainPresenter.updateFormsWhenServicesWasChanged();
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "", ex);
            }
        }
    }

    @Override
    public EventBus<Event> getBus() {
        return eventBus;
    }

    @Override
    public AppLoader getAppLoader() {
        return appLoader;
    }

    @Override
    public MainViewPresenter getMainPresenter() {
        return mainPresenter;
    }

    @Override
    public CustomPlayer getPlayer() {
        return customPlayer;
    }

    @Override
    public void initCustomPlayerAsSafe(String funcCaller) {
        try {
            ThreadType.checkNoVisualThread();
            AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(funcCaller, INIT_CUSTOM_PLAYER_FUNC_CALLER_ETALON);
            customPlayer = new CustomPlayer();
        } catch (Throwable ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
        }
    }

    @Override
    public PlayerTrack getCurrentPlayerTrack() {
        PlayerTrack currPlayerTrack = null;
        if (getPlayer() != null && getPlayer().getCurrentTrack() != null) {
            currPlayerTrack = getPlayer().getCurrentTrack().getPlayerTrack();
        }
        return currPlayerTrack;
    }

    void initPrivateSession() throws Throwable {
        privateSession = PrivateSession.createInstance();
    }

    @Override
    public PrivateSession getPrivateSession() {
        return privateSession;
    }

    @Override
    public PrivatePreferences getPrivatePreferences() {
        return preferences;
    }

    @Override
    public DownloadService getDownloadService() {
        return downloadService;
    }

    void setDownloadService(DownloadService downloadService) {
        this.downloadService = downloadService;
    }

    @Override
    public VisualUpdaterProvider getVisualUpdaterProvider() {
        return visualUpdaterProvider;
    }

    @Override
    public WebSocketClientProvider getWebSocketClientProvider() {
        return webSocketClientProvider;
    }

    @Override
    public void setWebSocketClientProvider(WebSocketClientProvider webSocketClientProvider) {
        this.webSocketClientProvider = webSocketClientProvider;
    }

    /**
     * Created on first use and reused on every later call.
     */
    public ObjectMapper getJacksonMapper() {
        if (jacksonMapper == null) {
            jacksonMapper = JacksonMapper.createJacksonMapper();
        }
        return jacksonMapper;
    }

    @Override
    public IMainViewPresenter getIMainViewPresenter() {
        return getMainPresenter();
    }

    @Override
    public Session getSession() {
        session = Session.getInstance();
        return session;
    }

    @Override
    public IAppLogger getAppLogger() {
        IAppLogger result = iAppLogger;
        if (result == null) {
            result = appLoggerSystemOut;
        }
        return result;
    }

    @Override
    public void resetIAppLogger() {
        iAppLogger = null;
    }

    public static IAppLogger getAppLoggerSystemOut() {
        return appLoggerSystemOut;
    }

    protected BuildConfigHelper getBuildConfigHelper() {
        return BuildConfigHelper.getInstance();
    }

    /**
     * function retrieves debug settings and tries to create IAppLogger
     * @return {@link IAppLogger}
     */
    @Override
    public IAppLogger partInitForServitorClasses(PlatformWrapper platformWrapper, boolean firstInitPart) {
        // Builds a logger from the configured debug level, the log directory and the brand and
        // version values. On Android the second part calls Config.getRootCacheDisk instead of
        // checking for log files. The chosen logger is handed to RxUtils and AsyncRXTask, stored
        // in the field, and pushed into dbApi only if the database already exists, which happens
        // only after initPart2.
        Config config = Config.getInstance();
        LogLevelTypes logLevel = config.getDebugLevel();
        String logDirParent = Config.getLogDir(null).getAbsolutePath();
        IAppLogger iAppLogger = AppLoggerFactory.createIAppLogger(logDirParent, logLevel, OSValidator.getInstance().isAndroid(),
                getBuildConfigHelper().getBrandName(), getBuildConfigHelper().getVersionNameLastNumberAndroid(),
                String.valueOf(getBuildConfigHelper().getVersionCode()));
        if (OSValidator.getInstance().isAndroid()) {
            if (firstInitPart) {
                boolean debugFileExists = iAppLogger.existsRealLogFilesInFS();
                //if debug file is not exists - fall back to logging to System.out
                if (!debugFileExists) {
                    iAppLogger = new AppLoggerSystemOut();
                }
            } else {
                Config.getRootCacheDisk();
            }
        }

        RxUtils.init(iAppLogger);
        AsyncRXTask.init(platformWrapper.getUIScheduler(), iAppLogger);
        this.iAppLogger = iAppLogger;
        if (dbApi != null) {
            //set new iAppLogger to database
            dbApi.setAppLogger(this.iAppLogger);
        }
        return iAppLogger;
    }

    /**
     * Throws NullPointerException if called before initPart2 has created dbApi; the same holds for
     * getDbApiWrite.
     */
    protected DbApiRead getDbApiRead() {
        return dbApi.getDbApiRead();
    }

    protected DbApiWrite getDbApiWrite() {
        return dbApi.getDbApiWrite();
    }
}
