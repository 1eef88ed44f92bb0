/*
 * Implements IApplicationAlertsCC by forwarding each call to the alerts object of the app wrapper,
 * which is looked up on every call, except the cache-state query, which goes to the static
 * ApplicationAlerts helper. No state is kept here.
 */
package com.fm.lib.core;

import com.fm.cache.core.enums.CashedStateEnum;
import com.fm.cache.core.interfaces.IApplicationAlertsCC;
import com.fm.core.ProgressEventParam;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.ApplicationAlertsType;
import com.fm.core.enums.ProgressEventType;
import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.Provider;
import com.fm.lib.utils.ApplicationAlerts;
import com.fm.libcore4all.core.ThreadType;

public class IApplicationAlertsCCImpl implements IApplicationAlertsCC {

    public String getCacheStateErrAndUpdateAlerts(CashedStateEnum cacheState) {
        return ApplicationAlerts.getCacheStateErrAndUpdateAlerts(cacheState);
    }

    /**
     * The thread check comes first, so when ThreadType rejects the calling thread no alert
     * changes. The percent goes unchanged into a clear-cache progress alert with localized text.
     */
    public void publishClearCacheProgress(int percent) throws Throwable {
        ThreadType.checkNoVisualThread();

        String anyText = Localization.getString(StringKeyFm.alert_export_clear_cache_process);
        ProgressEventParam progressEventParam = new ProgressEventParam(ProgressEventType.ANY_PROGRESS_IN_PERCENTS, anyText,percent, 0);
        Provider.getAppWrapper().getAlerts().setProgressAlert(ApplicationAlertsEnum.CLEAR_CACHE_PROCESS_ALERT, ApplicationAlertsType.TYPE_INFO, progressEventParam);
    }

    public void clearAlert(ApplicationAlertsEnum applicationAlertsEnum){
        Provider.getAppWrapper().getAlerts().clearAlert(applicationAlertsEnum);
    }
    public void setAlert(ApplicationAlertsEnum applicationAlertsEnum, String text, ApplicationAlertsType subtype){
        Provider.getAppWrapper().getAlerts().setAlert(applicationAlertsEnum,text,subtype);
    }
    public void setProgressAlert(ApplicationAlertsEnum applicationAlertsEnum,
                                 ApplicationAlertsType subtype,
                                 ProgressEventParam progressEventParam){
        Provider.getAppWrapper().getAlerts().setProgressAlert(applicationAlertsEnum,subtype,progressEventParam);
    }
}
