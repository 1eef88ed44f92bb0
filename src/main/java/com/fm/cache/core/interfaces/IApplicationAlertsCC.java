/*
 * The alert calls the cache module makes. CacheManager publishes progress during a full clean and
 * clears the clean-process alert once the clean is done; the text for each cache state comes from
 * getCacheStateErrAndUpdateAlerts.
 */
package com.fm.cache.core.interfaces;

import com.fm.cache.core.enums.CashedStateEnum;
import com.fm.core.ProgressEventParam;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.ApplicationAlertsType;

/**
 * The application's alerts as the cache-control module uses them.
 */
public interface IApplicationAlertsCC {

    /**
     * Replaces the cache alert by the one that fits cacheState.
     *
     * @return the localized text of the state (empty when the state has none)
     */
    String getCacheStateErrAndUpdateAlerts(CashedStateEnum cacheState);

    /**
     * Shows the progress of a running cache clean, in percent. Not from the visual thread.
     */
    void publishClearCacheProgress(int percent) throws Throwable;

    /**
     * CacheManager calls this with CLEAR_CACHE_PROCESS_ALERT once a full clean has finished.
     */
    void clearAlert(ApplicationAlertsEnum applicationAlertsEnum);

    void setAlert(ApplicationAlertsEnum applicationAlertsEnum, String text, ApplicationAlertsType subtype);

    void setProgressAlert(ApplicationAlertsEnum applicationAlertsEnum, ApplicationAlertsType subtype,
                          ProgressEventParam progressEventParam);
}
