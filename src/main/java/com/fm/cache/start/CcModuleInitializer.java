/*
 * Keeps one shared, lazily created instance that stores the collaborators passed to init and hands
 * them back through plain getters. The instance is created on first use by getInstance; nothing is
 * stored until init runs, so every getter returns null before that. init takes the class lock, but
 * the getters read the volatile fields without it. A reader that runs during a re-init can
 * therefore see some fields already replaced and others still old.
 */
package com.fm.cache.start;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.cache.core.interfaces.IApplicationAlertsCC;
import com.fm.cache.core.interfaces.ICheckUpdateTask;
import com.fm.cache.core.interfaces.IConfigCC;
import com.fm.cache.core.interfaces.ICustomPlayerCC;
import com.fm.cache.core.interfaces.IDbApiReadCC;
import com.fm.cache.core.interfaces.IDbApiWriteCC;
import com.fm.cache.core.interfaces.IDownloadQueueCC;
import com.fm.cache.core.interfaces.IDownloadQueueTaskCC;
import com.fm.cache.core.interfaces.IDownloadServiceCC;
import com.fm.cache.core.interfaces.IFmApiClient;
import com.fm.cache.core.interfaces.IMemoryManageProviderCC;
import com.fm.cache.core.interfaces.IPrivateSessionCC;
import com.fm.cache.core.interfaces.IQueuesWrapperCC;
import com.fm.cache.core.interfaces.ISessionCC;
import com.fm.cache.core.interfaces.ITotalMainQueueUpdaterTaskCC;
import com.fm.cache.core.interfaces.IVideoPlayerPresenterCC;
import com.fm.core.interfaces.IAppManager;
import com.fm.core.interfaces.IIdealQueueMaker;
import com.fm.core.interfaces.IRuntimeCache;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ILocalization;

/**
 * Holds what the application hands to the cache-control module (CacheControlModuleInit builds
 * the adapters). The module's classes read them from here. init may run again; each call
 * replaces everything.
 */
public class CcModuleInitializer {

    private static final String TAG = CcModuleInitializer.class.getName();

    /**
     * Volatile so that the unlocked first check in getInstance never sees a reference to an object
     * whose construction has not finished.
     */
    private static volatile CcModuleInitializer instance;

    /**
     * Each field is volatile because the getters read without taking the lock that init holds, and
     * volatile makes a value written in init visible to those readers.
     */
    private volatile IAppLogger appLogger;
    private volatile IRuntimeCache runtimeCache;
    private volatile IDbApiReadCC dbApiRead;
    private volatile IDbApiWriteCC dbApiWrite;
    private volatile ICustomPlayerCC customPlayer;
    private volatile IVideoPlayerPresenterCC videoPlayerPresenter;
    private volatile IConfigCC config;
    private volatile IApplicationAlertsCC applicationAlerts;
    private volatile IQueuesWrapperCC queuesWrapper;
    private volatile ITotalMainQueueUpdaterTaskCC totalMainQueueUpdaterTask;
    private volatile IDownloadQueueCC downloadQueue;
    private volatile IFmApiClient fmApiClient;
    private volatile ICheckUpdateTask checkUpdateTask;
    private volatile ISessionCC session;
    private volatile IPrivateSessionCC privateSession;
    private volatile IDownloadServiceCC downloadService;
    private volatile IIdealQueueMaker idealQueueMaker;
    private volatile IDownloadQueueTaskCC downloadQueueTask;

    /**
     * Protected rather than private, so subclasses can be built, but getInstance only ever creates
     * this class itself.
     */
    protected CcModuleInitializer() {
    }

    /**
     * Double-checked locking: once the instance exists, callers pay only for a volatile read and
     * never take the class lock.
     */
    public static CcModuleInitializer getInstance() {
        // Fast path outside the lock; it is null only before the first creation.
        if (instance == null) {
            synchronized (CcModuleInitializer.class) {
                // Rechecked under the lock because two threads can both pass the first check; only
                // the first to get the lock creates the object, and the second returns that same
                // one.
                if (instance == null) {
                    instance = new CcModuleInitializer();
                }
            }
        }
        return instance;
    }

    /**
     * The argument order is the one CacheControlModuleInit.init uses.
     */
    public synchronized void init(IAppLogger appLogger, IAppManager appManager,
                                  IRuntimeCache runtimeCache, IDbApiReadCC dbApiRead, IDbApiWriteCC dbApiWrite,
                                  ICustomPlayerCC customPlayer, IVideoPlayerPresenterCC videoPlayerPresenter,
                                  IConfigCC config, IApplicationAlertsCC applicationAlerts, IQueuesWrapperCC queuesWrapper,
                                  ObjectMapper objectMapper, ITotalMainQueueUpdaterTaskCC totalMainQueueUpdaterTask,
                                  IDownloadQueueCC downloadQueue, ILocalization localization,
                                  IFmApiClient fmApiClient, ICheckUpdateTask checkUpdateTask, ISessionCC session,
                                  IPrivateSessionCC privateSession, IDownloadServiceCC downloadService,
                                  IMemoryManageProviderCC memoryManageProvider,
                                  IIdealQueueMaker idealQueueMaker, IDownloadQueueTaskCC downloadQueueTask) {
        // The writes become visible one by one, so during a second init a reader may see the new
        // logger alongside the old download task; nothing orders them as a group.
        this.appLogger = appLogger;
        this.runtimeCache = runtimeCache;
        this.dbApiRead = dbApiRead;
        this.dbApiWrite = dbApiWrite;
        this.customPlayer = customPlayer;
        this.videoPlayerPresenter = videoPlayerPresenter;
        this.config = config;
        this.applicationAlerts = applicationAlerts;
        this.queuesWrapper = queuesWrapper;
        this.totalMainQueueUpdaterTask = totalMainQueueUpdaterTask;
        this.downloadQueue = downloadQueue;
        this.fmApiClient = fmApiClient;
        this.checkUpdateTask = checkUpdateTask;
        this.session = session;
        this.privateSession = privateSession;
        this.downloadService = downloadService;
        this.idealQueueMaker = idealQueueMaker;
        this.downloadQueueTask = downloadQueueTask;
    }

    /**
     * Like every getter here, this returns null until init has run, and afterwards returns
     * whatever the most recent init passed, null included.
     */
    public IAppLogger getAppLogger() {
        return appLogger;
    }

    public IRuntimeCache getRuntimeCache() {
        return runtimeCache;
    }

    public IDbApiReadCC getDbApiRead() {
        return dbApiRead;
    }

    public IDbApiWriteCC getDbApiWrite() {
        return dbApiWrite;
    }

    public ICustomPlayerCC getCustomPlayer() {
        return customPlayer;
    }

    public IVideoPlayerPresenterCC getVideoPlayerPresenter() {
        return videoPlayerPresenter;
    }

    public IConfigCC getConfig() {
        return config;
    }

    public IApplicationAlertsCC getApplicationAlerts() {
        return applicationAlerts;
    }

    public IQueuesWrapperCC getQueuesWrapper() {
        return queuesWrapper;
    }

    /**
     * Returns the stored task reference itself; it does not start or schedule the task.
     */
    public ITotalMainQueueUpdaterTaskCC getTotalMainQueueUpdaterTask() {
        return totalMainQueueUpdaterTask;
    }

    public IDownloadQueueCC getDownloadQueue() {
        return downloadQueue;
    }

    public IFmApiClient getFmApiClient() {
        return fmApiClient;
    }

    public ICheckUpdateTask getCheckUpdateTask() {
        return checkUpdateTask;
    }

    public ISessionCC getSession() {
        return session;
    }

    public IPrivateSessionCC getPrivateSession() {
        return privateSession;
    }

    public IDownloadServiceCC getDownloadService() {
        return downloadService;
    }

    public IIdealQueueMaker getIdealQueueMaker() {
        return idealQueueMaker;
    }

    /**
     * Last of the getters; like the others, it neither builds a value nor calls init when the
     * field is still null.
     */
    public IDownloadQueueTaskCC getDownloadQueueTask() {
        return downloadQueueTask;
    }
}
