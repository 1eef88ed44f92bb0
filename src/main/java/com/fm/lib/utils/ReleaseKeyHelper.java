/*
 * Releases the license key. It raises a release alert, queues a statistics event, and asks the
 * cache manager to clear all caches. The remaining work runs inside the completion callback passed
 * to cleanAllAsync: beforeReleaseKey, then clearing the license key in the private session, then
 * afterReleaseKey. Each step has its own try block, so a failing step is logged and the later
 * steps still run. releaseKey returns once the clean is requested, and the callbacks run whenever
 * the cache manager invokes the completion callback.
 */
package com.fm.lib.utils;

import com.fm.cache.start.CacheManager;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.ApplicationAlertsType;
import com.fm.core.enums.ClearCacheEventInitiator;
import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.Provider;
import com.fm.lib.service.tasks.PlayBackStatisticSenderTask;
import com.fm.libcore4all.core.RunnableAsSafe;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;

public class ReleaseKeyHelper
{
    //--------------------------------------------------------------

    private static final String TAG = ReleaseKeyHelper.class.getSimpleName();

    //--------------------------------------------------------------
    // очищает кэш и снимает лицензионный ключ
    //--------------------------------------------------------------

    public static void releaseKey(
            final RunnableAsSafe beforeReleaseKey,
            final RunnableAsSafe afterReleaseKey
    ) {
        // The alert is shown before anything is cleared.
        Provider.getAppWrapper().getAlerts().setAlert(ApplicationAlertsEnum.RELEASE_KEY_ALERT, Localization.getString(StringKeyFm.key_release), ApplicationAlertsType.TYPE_ERROR);

        // отправляем статистику на сервер
        PlayBackStatisticSenderTask.getInstance().addEvent(null);

        // The key is cleared only after the cache clean reports back, which orders the key release
        // behind the clean.
        CacheManager.getInstance().cleanAllAsync(ClearCacheEventInitiator.ReleaseKeyHelper_releaseKey, new RunnableWithParam<Void>() {
            @Override
            public void run(Void param) {

                // Null callbacks are skipped. Throwable is caught, so even an Error in the hook
                // cannot stop the key release.
                try {
                    if (beforeReleaseKey!=null) {
                        beforeReleaseKey.run();
                    }
                }
                catch (Throwable ex) { getAppLogger().logError(TAG,"error when beforeReleaseKey",ex); }

                // release
                try {
                    // The success message is logged only if clearLicenseKey returns without
                    // throwing.
                    Provider.getAppWrapper().getPrivateSession().clearLicenseKey();
                    getAppLogger().info(TAG, "key successfully released");
                }
                catch (Throwable ex) {
                    getAppLogger().logError(TAG,"error when release key",ex);
                }

                // done
                try {
                    if (afterReleaseKey!=null) {
                        afterReleaseKey.run();
                    }
                }
                catch (Throwable ex) { getAppLogger().logError(TAG,"error when afterReleaseKey",ex); }
            }
        });

    } // end releaseKey()

    //--------------------------------------------------------------

    private static void log(String text)
    {
        getAppLogger().info(TAG, text);
    }

    protected static IAppLogger getAppLogger()
    {
        // The logger is fetched through the app wrapper on every call.
        return Provider.getAppWrapper().getAppLogger();
    }

} // end class
