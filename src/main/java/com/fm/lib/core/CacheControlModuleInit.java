/*
 * Wires the cache-control module to this application. init creates one adapter per interface the
 * module needs and passes them all, together with the app logger and the app wrapper's Jackson
 * mapper, to CcModuleInitializer in a single call. Most adapters are anonymous classes that
 * forward each method to an application singleton such as AppManager, Config, Session or a task
 * instance. They look that singleton up on every call instead of holding a reference. The
 * protected create methods let a subclass replace individual adapters before init passes them on.
 */
package com.fm.lib.core;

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
import com.fm.cache.start.CcModuleInitializer;
import com.fm.core.CheckUpdateTaskEventEnumWithCommand;
import com.fm.core.interfaces.IAppManager;
import com.fm.core.interfaces.IRuntimeCache;
import com.fm.lib.Locale.Localization;
import com.fm.lib.api.model.Session;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.config.Config;
import com.fm.lib.service.tasks.CheckUpdateTask;
import com.fm.lib.service.tasks.DownloadQueueTask;
import com.fm.lib.tasks.TotalMainQueueRebuilderTask;
import com.fm.libcore4all.core.interfaces.ILocalization;

import java.io.File;
import java.util.Locale;

public class CacheControlModuleInit {

    private static final String TAG = CacheControlModuleInit.class.getName();

    /**
     * Builds every dependency first and hands them over together in one init call; the positional
     * arguments must follow the parameter order that CcModuleInitializer.init declares.
     */
    public void init() {
        CcModuleInitializer ccModuleInitializer = CcModuleInitializer.getInstance();
        IAppManager iAppManager = createIAppManager();
        // RuntimeCache and Localization are passed as their own shared instances, not through
        // forwarding adapters.
        IRuntimeCache iRuntimeCache = RuntimeCache.getInstance();
        IDbApiReadCC dbApiReadCC = new IDbApiReadCCImpl();
        IDbApiWriteCC dbApiWriteCC = new IDbApiWriteCCImpl();
        ICustomPlayerCC customPlayerCC = new ICustomPlayerCCImpl();
        IVideoPlayerPresenterCC videoPlayerPresenterCC = new IVideoPlayerPresenterCCImpl();
        IConfigCC iConfigCC = createIConfigCC();
        IApplicationAlertsCC iApplicationAlertsCC = new IApplicationAlertsCCImpl();
        IQueuesWrapperCC queuesWrapperCC = new IQueuesWrapperCCImpl();
        ITotalMainQueueUpdaterTaskCC iTotalMainQueueUpdaterTaskCC = createITotalMainQueueUpdaterTaskCC();
        IDownloadQueueCC downloadQueueCC = createIDownloadQueueCC();
        ILocalization localization = Localization.instance;
        IFmApiClient fmApiClient = createIFmApiClient();
        ICheckUpdateTask checkUpdateTask = createICheckUpdateTask();
        ISessionCC sessionCC = createISessionCC();
        IPrivateSessionCC privateSessionCC = createIPrivateSessionCC();
        IDownloadServiceCC downloadServiceCC = new IDownloadServiceCCImpl();
        // The memory manager gets the same app logger that is passed to the module initializer
        // below.
        IMemoryManageProviderCC memoryManageProviderCC = new IMemoryManageProviderCCImpl(Provider.getAppLogger());
        IIdealQueueMakerImpl idealQueueMaker = new IIdealQueueMakerImpl();
        IDownloadQueueTaskCC iDownloadQueueTaskCC = createIDownloadQueueTaskCC();

        ccModuleInitializer.init(Provider.getAppLogger(), iAppManager,
                iRuntimeCache, dbApiReadCC, dbApiWriteCC,
                customPlayerCC, videoPlayerPresenterCC, iConfigCC, iApplicationAlertsCC, queuesWrapperCC,
                Provider.getAppWrapper().getJacksonMapper(), iTotalMainQueueUpdaterTaskCC, downloadQueueCC, localization,
                fmApiClient, checkUpdateTask, sessionCC, privateSessionCC, downloadServiceCC, memoryManageProviderCC,
                idealQueueMaker, iDownloadQueueTaskCC);
    }

    /**
     * Answers from the private session the app wrapper holds at the time of each call.
     */
    protected IPrivateSessionCC createIPrivateSessionCC() {
        IPrivateSessionCC result = new IPrivateSessionCC() {
            @Override
            public boolean licenseKeyIsEmpty() {
                return Provider.getAppWrapper().getPrivateSession().licenseKeyIsEmpty();
            }
        };
        return result;
    }

    /**
     * Forwards each call to the Session singleton fetched at call time.
     */
    protected ISessionCC createISessionCC() {
        ISessionCC result = new ISessionCC() {
            @Override
            public void clearCheckUpdateInfo() {
                Session.getInstance().clearCheckUpdateInfo();
            }

            @Override
            public void saveSessionToPreferences() {
                Session.getInstance().saveSessionToPreferences();
            }
        };
        return result;
    }

    /**
     * Hands each event to the CheckUpdateTask singleton through addEvent.
     */
    protected ICheckUpdateTask createICheckUpdateTask() {
        ICheckUpdateTask result = new ICheckUpdateTask() {
            @Override
            public void addEvent(CheckUpdateTaskEventEnumWithCommand event) {
                CheckUpdateTask.getInstance().addEvent(event);
            }
        };
        return result;
    }

    /**
     * init returns the API client's own result, while profile setup goes through the app wrapper
     * and may throw any Throwable back to the module.
     */
    protected IFmApiClient createIFmApiClient() {
        IFmApiClient result = new IFmApiClient() {
            @Override
            public boolean init() {
                return Provider.getAppWrapper().getApiClient().init();
            }

            @Override
            public void initProfileWithAdditionalActions() throws Throwable {
                Provider.getAppWrapper().initProfileWithAdditionalActions();
            }
        };
        return result;
    }

    /**
     * A rebuild request from the module becomes an addEventToReBuild call on the DownloadQueueTask
     * singleton.
     */
    protected IDownloadQueueTaskCC createIDownloadQueueTaskCC() {
        IDownloadQueueTaskCC iDownloadQueueTaskCC = new IDownloadQueueTaskCC() {
            @Override
            public void addEventToReBuild() {
                DownloadQueueTask.getInstance().addEventToReBuild();
            }
        };
        return iDownloadQueueTaskCC;
    }

    /**
     * remove returns the download queue's own boolean for the given track ident; both methods
     * fetch the queue from the app wrapper on each call.
     */
    protected IDownloadQueueCC createIDownloadQueueCC() {
        IDownloadQueueCC result = new IDownloadQueueCC() {

            @Override
            public boolean remove(String trackIdent) {
                return Provider.getAppWrapper().getDownloadQueue().remove(trackIdent);
            }

            @Override
            public void clear() {
                Provider.getAppWrapper().getDownloadQueue().clear();
            }
        };
        return result;
    }


    /**
     * The module's rebuild request is turned into an addEvent call with the argument 0 on
     * TotalMainQueueRebuilderTask.
     */
    protected ITotalMainQueueUpdaterTaskCC createITotalMainQueueUpdaterTaskCC() {
        ITotalMainQueueUpdaterTaskCC result = new ITotalMainQueueUpdaterTaskCC() {
            @Override
            public void rebuildFtRepaintTotalMainQueue() {
                TotalMainQueueRebuilderTask.getInstance().addEvent(0);
            }
        };
        return result;
    }

    /**
     * The cache folder comes from a static Config method. The sizes and lifetimes are read from
     * the Config instance on every call, so they reflect the configuration at that moment.
     */
    protected IConfigCC createIConfigCC() {
        IConfigCC result = new IConfigCC() {
            @Override
            public File getFileCacheFolder() {
                return Config.getFileCacheFolder();
            }

            @Override
            public long getAvailableCacheSize() {
                return Config.getInstance().getAvailableCacheSize();
            }

            @Override
            public long getAvailableOrderCacheSize() {
                return Config.getInstance().getAvailableOrderCacheSize();
            }

            @Override
            public long getAlwaysFreeDiskSpacePlaceInMb() {
                return Config.getInstance().getAlwaysFreeDiskSpacePlaceInMb();
            }

            @Override
            public int getUnusedOrderTrackLifeTimeInSeconds() {
                return Config.getInstance().getUnusedOrderTrackLifeTimeInSeconds();
            }

            @Override
            public int getPlayingQueueDurationForNotClearHours() {
                return Config.getInstance().getPlayingQueueDurationForNotClearHours();
            }

        };
        return result;
    }

    /**
     * Every method forwards to the AppManager singleton, so the module gets strings, locale,
     * online state, uptime and garbage collection without depending on AppManager directly.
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

}
