/*
 * Builds the adapter objects the Qh module depends on and hands all of them to QhModuleInitializer
 * in one init call. Most adapters are anonymous classes that forward each call to an application
 * singleton or to Provider's AppWrapper, looking the target up on every call rather than once at
 * creation. The presenter and queue adapters walk the AppWrapper chain and return null or 0 when a
 * link is missing, so they can be called before the application has finished wiring up. Every
 * factory and getter is protected, so a subclass can replace any single adapter.
 */
package com.fm.lib.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.cache.provider.CacheConverter;
import com.fm.core.MyTranslRepainterEvent;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.SchedulesDirectorTaskEnum;
import com.fm.core.interfaces.IAppManager;
import com.fm.core.interfaces.IAppWrapper;
import com.fm.core.interfaces.ICacheConverter;
import com.fm.core.interfaces.IMainViewPresenter;
import com.fm.core.interfaces.IMyTranslRepainterTask;
import com.fm.core.interfaces.IRuntimeCache;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.AppWrapper;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.config.Config;
import com.fm.lib.core.interfaces.IAllSchedulesUpdaterTask;
import com.fm.lib.core.interfaces.IConfigQh;
import com.fm.lib.core.interfaces.ICustomPlayerQh;
import com.fm.lib.core.interfaces.IDbApiReadQh;
import com.fm.lib.core.interfaces.IDbApiWriteQh;
import com.fm.lib.core.interfaces.IFileCache;
import com.fm.lib.core.interfaces.IQueuesContainer;
import com.fm.lib.core.interfaces.IQueuesContainerBackVideoQh;
import com.fm.lib.core.interfaces.IVideoPlayerPresenter;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.player.VideoPlayerPresenter;
import com.fm.lib.service.tasks.AllSchedulesUpdaterTask;
import com.fm.lib.service.tasks.MyTranslRepainterTask;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.ILocalization;

import java.util.Locale;

/**
 * Qh module initialization
 */
public class QhModuleInit {

    private static final String TAG = QhModuleInit.class.getName();

    /**
     * The adapters are created first and then passed together. RuntimeCache and Localization are
     * passed as the instances themselves, not wrapped in adapters.
     */
    public void init() {
        QhModuleInitializer qhModuleInitializer = QhModuleInitializer.getInstance();

        IAppManager iAppManager = createIAppManager();
        IDbApiReadQh iDbApiReadQh = new IDbApiReadQhImpl();
        IDbApiWriteQh iDbApiWriteQh = new IDbApiWriteQhImpl();
        IFileCache iFileCache = createIFileCache();
        ICustomPlayerQh iCustomPlayerQh = createICustomPlayer();
        IVideoPlayerPresenter iVideoPlayerPresenter = createIVideoPlayerPresenter();
        IRuntimeCache iRuntimeCache = RuntimeCache.getInstance();
        IAllSchedulesUpdaterTask allSchedulesUpdaterTask = createAllSchedulesUpdaterTask();
        ILocalization iLocalization = Localization.instance;
        IQueuesContainer iQueuesContainer = createIQueuesContainer();
        IQueuesContainerBackVideoQh iQueuesContainerBackVideoQh = createIQueuesContainerBackVideo();
        IAppWrapper iAppWrapper = createIAppWrapper();
        IConfigQh iConfigQh = createIConfig();
        IMyTranslRepainterTask iMyTranslRepainterTask = createIMyTranslRepainterTask();
        ICacheConverter iCacheConverter = createICacheConverter();

        // Sixteen dependencies go into one call, with the application logger first; the
        // initializer receives everything at once, so no adapter is registered on its own.
        qhModuleInitializer.init(Provider.getAppLogger(), iAppManager, iDbApiReadQh, iDbApiWriteQh, iFileCache,
                iCustomPlayerQh, iVideoPlayerPresenter, iRuntimeCache, allSchedulesUpdaterTask,
                iLocalization, iQueuesContainer, iQueuesContainerBackVideoQh, iAppWrapper, iConfigQh, iMyTranslRepainterTask,
                iCacheConverter);
    }

    /**
     * Each method calls AllSchedulesUpdaterTask.getInstance() at call time, so the adapter follows
     * whatever instance the singleton currently holds.
     */
    protected IAllSchedulesUpdaterTask createAllSchedulesUpdaterTask() {
        IAllSchedulesUpdaterTask iAllSchedulesUpdaterTask = new IAllSchedulesUpdaterTask() {
            @Override
            public void addEvent(SchedulesDirectorTaskEnum event) {
                AllSchedulesUpdaterTask.getInstance().addEvent(event);
            }

            @Override
            public MainScheduleDirector getMainScheduleDirector() {
                return AllSchedulesUpdaterTask.getInstance().getMainScheduleDirector();
            }

            @Override
            public BackScheduleDirector getBackScheduleDirector() {
                return AllSchedulesUpdaterTask.getInstance().getBackScheduleDirector();
            }
        };
        return iAllSchedulesUpdaterTask;
    }

    protected IVideoPlayerPresenter createIVideoPlayerPresenter() {
        IVideoPlayerPresenter videoPlayerPresenter = new IVideoPlayerPresenter() {
            @Override
            public TotalMainQTrack getCurrentBackgroundTrack() {
                TotalMainQTrack result = null;
                // Returns null when no video player presenter can be reached. The presenter is
                // looked up again for the actual call.
                if (getVideoPlayerPresenter() != null) {
                    result = getVideoPlayerPresenter().getCurrentBackgroundTrack();
                }
                return result;
            }

            @Override
            public long getCurrentTimeMsec() throws Throwable {
                // Throws if it is called on the visual thread. Returns 0 when no presenter is
                // reachable, so callers cannot tell "no player" apart from "time zero".
                ThreadType.checkNoVisualThread();
                long result = 0L;
                if (getVideoPlayerPresenter() != null) {
                    result = getVideoPlayerPresenter().getCurrentTimeMsec();
                }
                return result;
            }
        };
        return videoPlayerPresenter;
    }

    /**
     * Walks AppWrapper, then the main presenter, then the main view. It returns null if any of
     * these is null, and the view's presenter may itself be null.
     */
    protected VideoPlayerPresenter getVideoPlayerPresenter() {
        VideoPlayerPresenter videoPlayerPresenter = null;
        AppWrapper appWrapper = Provider.getAppWrapper();
        if (appWrapper != null) {
            if (appWrapper.getMainPresenter() != null && appWrapper.getMainPresenter().getMainView() != null) {
                videoPlayerPresenter = appWrapper.getMainPresenter().getMainView().getVideoPlayerPresenter();
            }
        }
        return videoPlayerPresenter;
    }

    protected ICustomPlayerQh createICustomPlayer() {
        ICustomPlayerQh iCustomPlayerQh = new ICustomPlayerQhImpl();
        return iCustomPlayerQh;
    }

    /**
     * Each call goes through getDbApiRead, so overriding getDbApi in a subclass changes where
     * cache checks are read from.
     */
    protected IFileCache createIFileCache() {
        IFileCache iFileCache = new IFileCache() {
            @Override
            public boolean isStreamCached(PlaylistBaseTrack track) {
                return getDbApiRead().isStreamCached(track);
            }
        };
        return iFileCache;
    }

    /**
     * Every method forwards unchanged to AppManager.getInstance().
     */
    protected IAppManager createIAppManager() {
        IAppManager iAppManager = new IAppManager() {

            @Override
            public String getString(Enum key) {
                return AppManager.getInstance().getString(key);
            }

            @Override
            public String[] getArray(Enum key) {
                return AppManager.getInstance().getArray(key);
            }

            @Override
            public Locale getLocale() {

                return AppManager.getInstance().getLocale();
            }

            @Override
            public boolean isOnline() {
                return AppManager.getInstance().isOnline();
            }

            @Override
            public void runGarbageCollector() {
                AppManager.getInstance().runGarbageCollector();
            }

            @Override
            public long getUpTime() {
                return AppManager.getInstance().getUpTime();
            }
        };

        return iAppManager;
    }

    /**
     * Both methods look up Provider.getAppWrapper() on each call rather than capturing it here.
     */
    protected IAppWrapper createIAppWrapper() {
        IAppWrapper iAppWrapper = new IAppWrapper() {
            @Override
            public ObjectMapper getJacksonMapper() {
                return Provider.getAppWrapper().getJacksonMapper();
            }

            @Override
            public IMainViewPresenter getIMainViewPresenter() {
                return Provider.getAppWrapper().getIMainViewPresenter();
            }
        };

        return iAppWrapper;
    }

    /**
     * Forwards both settings to the Config singleton at call time.
     */
    protected IConfigQh createIConfig() {
        IConfigQh iConfigQh = new IConfigQh() {
            @Override
            public boolean isEnablePlaySilenceBackVideo() {
                return Config.getInstance().isEnablePlaySilenceBackVideo();
            }

            @Override
            public boolean canOutdatedContentBreak() {
                return Config.getInstance().canOutdatedContentBreak();
            }
        };
        return iConfigQh;
    }

    /**
     * Passes eventType and needToWait through unchanged to the MyTranslRepainterTask singleton.
     */
    protected IMyTranslRepainterTask createIMyTranslRepainterTask() {
        IMyTranslRepainterTask iMyTranslRepainterTask = new IMyTranslRepainterTask() {

            @Override
            public void addEvent(MyTranslRepainterEvent eventType, boolean needToWait) {
                MyTranslRepainterTask.getInstance().addEvent(eventType, needToWait);
            }
        };

        return iMyTranslRepainterTask;
    }

    /**
     * Reports the CacheConverter singleton's in-progress flag at call time.
     */
    protected ICacheConverter createICacheConverter() {
        ICacheConverter iCacheConverter = new ICacheConverter() {
            @Override
            public boolean getCacheUpdatingInProgress() {
                return CacheConverter.getInstance().getCacheUpdatingInProgress();
            }

        };
        return iCacheConverter;
    }

    protected RuntimeCache getRuntimeCache() {
        return RuntimeCache.getInstance();
    }

    /**
     * Returns the player held by Provider's AppWrapper.
     */
    protected CustomPlayer getCustomPlayer() {
        return Provider.getAppWrapper().getPlayer();
    }

    /**
     * Returns null while the AppWrapper or its QueuesWrapper is not yet available. It also returns
     * null while QueuesWrapper's constructor is still running, because init runs there before the
     * container field is assigned.
     */
    protected IQueuesContainer createIQueuesContainer() {
        IQueuesContainer iQueuesContainer = new IQueuesContainer() {
            @Override
            public QueuesContainer getQueuesContainer() {
                QueuesContainer queuesContainer = null;
                if (Provider.getAppWrapper() != null && Provider.getAppWrapper().getQueuesWrapper() != null) {
                    queuesContainer = Provider.getAppWrapper().getQueuesWrapper().getQueuesContainer();
                }
                return queuesContainer;
            }
        };
        return iQueuesContainer;
    }

    /**
     * Uses the same null-guarded lookup as the main queue adapter, but returns the
     * background-video container.
     */
    protected IQueuesContainerBackVideoQh createIQueuesContainerBackVideo() {
        IQueuesContainerBackVideoQh iQueuesContainerBackVideoQh = new IQueuesContainerBackVideoQh() {
            @Override
            public QueuesContainerBackVideo getQueuesContainerBackVideo() {
                QueuesContainerBackVideo result = null;
                if (Provider.getAppWrapper() != null && Provider.getAppWrapper().getQueuesWrapper() != null) {
                    result = Provider.getAppWrapper().getQueuesWrapper().getQueuesContainerBackVideo();
                }
                return result;
            }
        };
        return iQueuesContainerBackVideoQh;
    }

    /**
     * The read and write helpers both go through this lookup, so all database access here depends
     * on Provider's AppWrapper.
     */
    protected DbApi getDbApi() {
        return Provider.getAppWrapper().getDbApi();
    }

    protected DbApiWrite getDbApiWrite() {
        return this.getDbApi().getDbApiWrite();
    }

    protected DbApiRead getDbApiRead() {
        return this.getDbApi().getDbApiRead();
    }
}
