/*
 * Acts as a single process-wide holder through which the queue module reaches the rest of the
 * application. One eagerly created instance keeps volatile references to the adapters passed to
 * init, and module code reads them through the getters. init is synchronized, so two init calls
 * never interleave their assignments. Readers take no lock and rely on volatile for visibility. A
 * reader that runs during init may therefore see some new adapters and some old ones. Callers
 * re-read the getters on each use rather than caching the results, so a later init takes effect
 * for them.
 */
package com.fm.lib.start;

import com.fm.core.interfaces.IAppManager;
import com.fm.core.interfaces.IAppWrapper;
import com.fm.core.interfaces.ICacheConverter;
import com.fm.core.interfaces.IMyTranslRepainterTask;
import com.fm.core.interfaces.IRuntimeCache;
import com.fm.lib.core.QueuesContainer;
import com.fm.lib.core.interfaces.IAllSchedulesUpdaterTask;
import com.fm.lib.core.interfaces.IConfigQh;
import com.fm.lib.core.interfaces.ICustomPlayerQh;
import com.fm.lib.core.interfaces.IDbApiReadQh;
import com.fm.lib.core.interfaces.IDbApiWriteQh;
import com.fm.lib.core.interfaces.IFileCache;
import com.fm.lib.core.interfaces.IQueuesContainer;
import com.fm.lib.core.interfaces.IQueuesContainerBackVideoQh;
import com.fm.lib.core.interfaces.IVideoPlayerPresenter;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ILocalization;

/**
 * Holds the adapters QhModuleInit.init() hands over, so the queue module reaches the rest of the
 * application only through them. Until init runs every getter returns null.
 */
public class QhModuleInitializer {

    /**
     * Created when the class loads, so getInstance needs no lock and always returns this one
     * object.
     */
    private static final QhModuleInitializer instance = new QhModuleInitializer();

    /**
     * Volatile, so a getter called on any thread sees the reference init last wrote on another
     * thread, without locking.
     */
    private volatile IAppLogger appLogger;
    private volatile IAppManager appManager;
    private volatile IDbApiReadQh iDbApiRead;
    private volatile IFileCache iFileCache;
    private volatile ICustomPlayerQh customPlayer;
    private volatile IVideoPlayerPresenter iVideoPlayerPresenter;
    private volatile IRuntimeCache runtimeCache;
    private volatile IAllSchedulesUpdaterTask allSchedulesUpdaterTask;
    private volatile ILocalization iLocalization;
    private volatile IQueuesContainer iQueuesContainer;
    private volatile IQueuesContainerBackVideoQh iQueuesContainerBackVideo;
    private volatile IAppWrapper iAppWrapper;
    private volatile IConfigQh iConfig;
    private volatile IMyTranslRepainterTask iMyTranslRepainterTask;

    public static QhModuleInitializer getInstance() {
        return instance;
    }

    /**
     * Protected, so subclasses can exist, but getInstance always returns the base instance created
     * above.
     */
    protected QhModuleInitializer() {
    }

    /**
     * A later call replaces every adapter, so the last init wins.
     */
    public synchronized void init(IAppLogger appLogger, IAppManager appManager, IDbApiReadQh iDbApiRead,
                                  IDbApiWriteQh iDbApiWrite, IFileCache iFileCache, ICustomPlayerQh customPlayer,
                                  IVideoPlayerPresenter iVideoPlayerPresenter, IRuntimeCache runtimeCache,
                                  IAllSchedulesUpdaterTask allSchedulesUpdaterTask, ILocalization iLocalization,
                                  IQueuesContainer iQueuesContainer, IQueuesContainerBackVideoQh iQueuesContainerBackVideo,
                                  IAppWrapper iAppWrapper, IConfigQh iConfig, IMyTranslRepainterTask iMyTranslRepainterTask,
                                  ICacheConverter iCacheConverter) {
        // The assignments are not atomic as a group: only other synchronized callers wait, and
        // unsynchronized getters may see a mix of old and new adapters until the last line runs.
        // Null arguments are stored as they are given.
        this.appLogger = appLogger;
        this.appManager = appManager;
        this.iDbApiRead = iDbApiRead;
        this.iFileCache = iFileCache;
        this.customPlayer = customPlayer;
        this.iVideoPlayerPresenter = iVideoPlayerPresenter;
        this.runtimeCache = runtimeCache;
        this.allSchedulesUpdaterTask = allSchedulesUpdaterTask;
        this.iLocalization = iLocalization;
        this.iQueuesContainer = iQueuesContainer;
        this.iQueuesContainerBackVideo = iQueuesContainerBackVideo;
        this.iAppWrapper = iAppWrapper;
        this.iConfig = iConfig;
        this.iMyTranslRepainterTask = iMyTranslRepainterTask;
    }

    public IAppLogger getAppLogger() {
        return appLogger;
    }

    public IAppManager getAppManager() {
        return appManager;
    }

    public IDbApiReadQh getiDbApiRead() {
        return iDbApiRead;
    }

    public IFileCache getiFileCache() {
        return iFileCache;
    }

    /**
     * CustomPlayerOperationsThread fetches the player through this getter on every call instead of
     * keeping it, so a later init takes effect on its next pass.
     */
    public ICustomPlayerQh getCustomPlayer() {
        return customPlayer;
    }

    public IVideoPlayerPresenter getiVideoPlayerPresenter() {
        return iVideoPlayerPresenter;
    }

    public IRuntimeCache getRuntimeCache() {
        return runtimeCache;
    }

    public IAllSchedulesUpdaterTask getAllSchedulesUpdaterTask() {
        return allSchedulesUpdaterTask;
    }

    public ILocalization getiLocalization() {
        return iLocalization;
    }

    /**
     * Resolves the adapter at call time, so the container is null until the queues wrapper has
     * built it (and while the adapter itself is missing).
     */
    public QueuesContainer getIQueuesContainer() {
        QueuesContainer result = null;
        if (iQueuesContainer != null) {
            result = iQueuesContainer.getQueuesContainer();
        }
        return result;
    }

    /**
     * Unlike the main container getter, this returns the adapter itself, so callers must call
     * getQueuesContainerBackVideo themselves and handle a null adapter.
     */
    public IQueuesContainerBackVideoQh getIQueuesContainerBackVideo() {
        return iQueuesContainerBackVideo;
    }

    public IAppWrapper getiAppWrapper() {
        return iAppWrapper;
    }

    public IConfigQh getiConfig() {
        return iConfig;
    }

    public IMyTranslRepainterTask getiMyTranslRepainterTask() {
        return iMyTranslRepainterTask;
    }
}
