/*
 * Holds the application's current alerts, at most one per ApplicationAlertsEnum key, and sends
 * error, warning and progress events on the app bus. Reads and writes of the map synchronize on
 * the alertsMapModel object, and the private setAlert and clearAlert send their bus events after
 * that lock is released. Static helpers turn a cache state into localized status text while
 * replacing the cache alert, and convert alert enums to string codes and back.
 */
package com.fm.lib.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.cache.core.enums.CashedStateEnum;
import com.fm.core.Alert;
import com.fm.core.ProgressEventParam;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.ApplicationAlertsType;
import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.Provider;
import com.fm.lib.communication.eventbus.Event;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.utils.events.Events;

import java.util.HashMap;
import java.util.Map;

public class ApplicationAlerts {

    /********************************  REGION WITH FIELDS *************************************/

    private volatile Model<HashMap<ApplicationAlertsEnum, Alert>> alertsMapModel = new Model<HashMap<ApplicationAlertsEnum, Alert>> (new HashMap<>());

    /********************************  REGION WITH PROPERTIES *************************************/

    /**
     * -   Method return a copy of the map with all application alerts
     ** @return  Map with all application alerts
     */
    public Map<ApplicationAlertsEnum, Alert> getAllAlerts() {
        // A new map is filled under the lock, so callers can iterate it without the lock and their
        // changes do not reach the stored map; the Alert values are still the stored objects.
        HashMap<ApplicationAlertsEnum, Alert> result = new HashMap<ApplicationAlertsEnum, Alert>();
        synchronized (alertsMapModel) {
            result.putAll(alertsMapModel.getObject());
        }
        return result;
    }

    public boolean exists(ApplicationAlertsEnum applicationAlertsEnum) {
        boolean result = false;
        synchronized (alertsMapModel) {
            result = (alertsMapModel.getObject().get(applicationAlertsEnum) != null);
        }
        return result;
    }

    /********************************  REGION WITH PUBLIC METHODS *************************************/

    public synchronized void setError(String error) {
        // Replaces any existing ERROR_ALERT, and because the type is TYPE_ERROR the private
        // setAlert also sends an error event.
        setAlert(ApplicationAlertsEnum.ERROR_ALERT, error, ApplicationAlertsType.TYPE_ERROR);
    }

    public synchronized void setError(Throwable error) {
        // A null throwable sets no alert; otherwise StringUtils.checkEmpty picks between the
        // message and the simple class name.
        if(error != null) {
            setAlert(ApplicationAlertsEnum.ERROR_ALERT, StringUtils.checkEmpty(error.getMessage(), error.getClass().getSimpleName()), ApplicationAlertsType.TYPE_ERROR);
        }
    }

    /**
     * Returns the stored Alert itself, or null when nothing is set for the key.
     */
    public Alert getAlert(ApplicationAlertsEnum applicationAlertsEnum) {
        Alert result = null;
        synchronized (alertsMapModel) {
            result = alertsMapModel.getObject().get(applicationAlertsEnum);
        }
        return result;
    }

    /**
     * Stores the new Alert under its own enum, replacing any earlier alert with that key. Only
     * TYPE_ERROR and TYPE_WARNING send a bus event, and they send it outside the map lock, so the
     * lock is not held while the bus runs.
     */
    private void setAlert(ApplicationAlertsEnum applicationAlertsEnum, String alertText, ApplicationAlertsType type, String data, boolean isProgress) {
        Alert alert = new Alert(applicationAlertsEnum, alertText, type, data, isProgress);
        synchronized (alertsMapModel) {
            alertsMapModel.getObject().put(alert.applicationAlertsEnum, alert);
        }
        if (type == ApplicationAlertsType.TYPE_ERROR) {
            Provider.getAppWrapper().getBus().send(Events.errorEvent(alertText, true));
        } else if (type == ApplicationAlertsType.TYPE_WARNING) {
            Provider.getAppWrapper().getBus().send(Events.warningEvent(alertText, true));
        }
    }

    /**
     * Goes through the private overload with isProgress false, so clearing this alert later sends
     * no progress-close event.
     */
    public void setAlert(ApplicationAlertsEnum applicationAlertsEnum, String alertText, final ApplicationAlertsType type, String data) {
        setAlert(applicationAlertsEnum, alertText, type, data, false);
    }

    public void setAlert(ApplicationAlertsEnum applicationAlertsEnum, String alertText, final ApplicationAlertsType type) {
        setAlert(applicationAlertsEnum, alertText, type, "");
    }

    public void setProgressAlert(ApplicationAlertsEnum applicationAlertsEnum, final ApplicationAlertsType type, ProgressEventParam progressEventParam) {
        // The text is built as "<anyText> - [<percent> %]", e.g. anyText "Loading" with 42 gives
        // "Loading - [42 %]". The alert is marked as progress, so clearAlert later sends
        // fm.onProgressClose, and every call also sends a progress event carrying the parameter.
        setAlert(applicationAlertsEnum, String.format("%s - [%d %%]", progressEventParam.getAnyText(), progressEventParam.getProgressInPercents()), type, "", true);
        Provider.getAppWrapper().getBus().send(Events.progressEvent(getAppLogger(), getJacksonMapper(), progressEventParam));
    }

    public void setProgressAlert(ProgressEventParam progressEventParam) {
        // Uses TYPE_INFO, so only the progress event is sent, with no error or warning event.
        setProgressAlert(ApplicationAlertsEnum.LOADING_PROGRESS_ALERT, ApplicationAlertsType.TYPE_INFO, progressEventParam);
    }

    /*
    * Method return IAppLogger
    */
    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    /*
    * Method return  ObjectMapper
    */
    protected ObjectMapper getJacksonMapper() {
        return Provider.getAppWrapper().getJacksonMapper();
    }


    /********************************  REGION WITH HELPERS TOOLS-HELPER METHODS *************************************/

    public void clearAllAlerts() {
        // Empties the map without sending any event, including the progress-close event that
        // clearAlert sends for progress alerts.
        synchronized (alertsMapModel) {
            alertsMapModel.getObject().clear();
        }
    }

    public void clearAlert(ApplicationAlertsEnum applicationAlertsEnum) {
        Alert alert = null;
        synchronized (alertsMapModel) {
            // remove returns the alert it dropped, so the progress check below sees exactly what
            // was removed, after the lock is released.
            alert = alertsMapModel.getObject().remove(applicationAlertsEnum);
        }
        if (alert != null ) {
            if ( alert.isProgress) {
                // send close event for the loading progress
                Provider.getAppWrapper().getBus().send(new Event("fm.onProgressClose"));
            }
        }
    }

    /**
     * Removes the alert only when its age, taken against System.currentTimeMillis, exceeds timeOut
     * in either direction because of Math.abs. For example, created 3000 ms ago with timeOut 2000
     * it is removed, and created 1500 ms ago it stays. This path sends no progress-close event.
     */
    public void clearAlert(ApplicationAlertsEnum applicationAlertsEnum, int timeOut) {
        Alert alert = null;
        synchronized (alertsMapModel) {
            alert = alertsMapModel.getObject().get(applicationAlertsEnum);
            if(alert != null) {
                long time = System.currentTimeMillis() - alert.createTime;
                if(Math.abs(time) > timeOut) {
                    alertsMapModel.getObject().remove(alert.applicationAlertsEnum);
                }
            }
        }
    }

    /********************************* REGION WITH TYPES ***********************************/

    public enum CacheSizeAlerts {
        /**
         * Each constant pairs a numeric id with a localization key; getText looks the key up
         * through Localization on every call rather than storing the text.
         */
        WARN_TRAKS_SIZE(0, StringKeyFm.alert_cache_track_size),
        WARN_CACHE_DECLARED_SIZE(1, StringKeyFm.alert_cache_declared_size),
        WARN_CACHE_MIN_SIZE (2, StringKeyFm.alert_cache_min_size),
        WARN_CACHE_FULL (3, StringKeyFm.alert_cache_full);


        private int  id;
        private StringKeyFm multilangText;

        CacheSizeAlerts(int id, StringKeyFm multilangText){
            this.id = id;
            this.multilangText = multilangText;
        };

        public int getInt() { return id; }

        public StringKeyFm getMultilangText() { return multilangText; }

        public String getText() { return Localization.getString(getMultilangText()); }

    }


    /********************************  REGION WITH UTILS METHODS *************************************/

    public static String getCacheStateErrAndUpdateAlerts(CashedStateEnum cacheState) {

        // Static, so it always works on the app-wide ApplicationAlerts from Provider.
        ApplicationAlerts appAllerts = Provider.getAppWrapper().getAlerts();

        // Clearing first means states without an alert, such as all-downloaded or downloading,
        // leave no cache alert behind; a state matching no branch returns an empty string.
        appAllerts.clearAlert(ApplicationAlertsEnum.CACHE_ALERT);

        String result = "";
        if(cacheState == CashedStateEnum.CACHE_STATE_ALL_TRACKS_DOWNLOADED) {
            result = Localization.getString(StringKeyFm.monitoring_state_all_downloaded);
        } else if(cacheState == CashedStateEnum.CACHE_STATE_DOWNLOAD_TRACKS) {
            result = Localization.getString(StringKeyFm.monitoring_state_downloading);
        } else if(cacheState == CashedStateEnum.CACHE_STATE_ERROR_CACHE_SIZE) {
            // Both error states, cache size and disk size, show the cache-full text as an error
            // alert, which also sends an error event; the two warning states below send warning
            // events.
            appAllerts.setAlert(ApplicationAlertsEnum.CACHE_ALERT, CacheSizeAlerts.WARN_CACHE_FULL.getText(), ApplicationAlertsType.TYPE_ERROR);
            result = Localization.getString(StringKeyFm.monitoring_state_err_cache_size);
        } else if(cacheState == CashedStateEnum.CACHE_STATE_ERROR_DISK_SIZE){
            appAllerts.setAlert(ApplicationAlertsEnum.CACHE_ALERT, CacheSizeAlerts.WARN_CACHE_FULL.getText(), ApplicationAlertsType.TYPE_ERROR);
            result = Localization.getString(StringKeyFm.monitoring_state_err_disk_size);
        } else if(cacheState == CashedStateEnum.CACHE_STATE_WARN_CACHE_SIZE) {
            appAllerts.setAlert(ApplicationAlertsEnum.CACHE_ALERT, CacheSizeAlerts.WARN_TRAKS_SIZE.getText(), ApplicationAlertsType.TYPE_WARNING);
            result = Localization.getString(StringKeyFm.monitoring_state_warn_cache_size);
        } else if(cacheState == CashedStateEnum.CACHE_STATE_WARN_DISK_SIZE) {
            appAllerts.setAlert(ApplicationAlertsEnum.CACHE_ALERT, CacheSizeAlerts.WARN_CACHE_DECLARED_SIZE.getText(), ApplicationAlertsType.TYPE_WARNING);
            result = Localization.getString(StringKeyFm.monitoring_state_warn_disk_size);
        }

        return result;
    }

    public static String getAlertCode(ApplicationAlertsEnum applicationAlertsEnum)  {
        String result = "unknown";
        // Switching on a null enum throws NullPointerException; enum values without a case, such
        // as UNKNOWN_ALERT, give "unknown".
        switch (applicationAlertsEnum) {
            case  NETWORK_ALERT: result = "network"; break;
            case   PLAYER_ALERT: result = "player"; break;
            case  BLOCKED_ALERT: result = "blocked"; break;
            case   CACHE_ALERT: result = "cache"; break;
            case    ERROR_ALERT: result = "system_error"; break;
            case    LOADING_PROGRESS_ALERT: result = "loading"; break;
            case   LICENSE_ALERT: result = "license"; break;
            case   CHECK_UPDATE_ALERT: result = "check_update"; break;
            case   READ_CACHE_ALERT: result = "read_cache"; break;
            // import playlist
            case   IMPORT_PLAYLIST_ALERT: result = "import_playlist"; break;
            // export playlist
            case   EXPORT_PLAYLIST_DONE_ALERT: result = "export_playlist_done"; break;
            case   EXPORT_PLAYLIST_PROCESS_ALERT: result = "export_playlist_process"; break;
            // clear cache
            case   CLEAR_CACHE_PROCESS_ALERT: result = "clear_cache_process"; break;
            // download file
            case   DOWNLOAD_DONE_ALERT: result = "download_done"; break;
            case   PROCESS_DOWNLOADING_ALERT: result = "downloading_progress"; break;
            // update content,
            case   UPDATE_CONTENT_ALERT: result = "update_content"; break;
            case   UPDATE_CONTENT_DOWNLOADING_ALERT: result = "update_content_downloading"; break;

            case   ERROR_LOG_SENDING_ALERT: result = "error_log_sending"; break;

            case   EMPTY_VIDEO_SCHEDULE_ALERT: result = "empty_video_schedule"; break;

            case   UPDATE_VERSION_ALERT: result = "update_version"; break;

            case   RELEASE_KEY_ALERT: result = "release_key"; break;


            case   CACHE_UPGRADING_ALERT: result = "cache_upgrading"; break;
            case   CACHE_INVENTORIZATION_ALERT: result = "cache_inventorization"; break;

        }
        return result;
    }

    public static ApplicationAlertsEnum getAlertId(String alertCode) {
        // Matching ignores case, so "CACHE" gives CACHE_ALERT. Codes without a branch here, such
        // as "import_playlist", "error_log_sending", "empty_video_schedule", "update_version" and
        // "release_key", give UNKNOWN_ALERT even though getAlertCode produces them. A null
        // alertCode throws NullPointerException.
        ApplicationAlertsEnum result = ApplicationAlertsEnum.UNKNOWN_ALERT;
        if(alertCode.equalsIgnoreCase("cache")) {
            result = ApplicationAlertsEnum.CACHE_ALERT;
        }else if(alertCode.equalsIgnoreCase("network")) {
            result = ApplicationAlertsEnum.NETWORK_ALERT;
        }else if(alertCode.equalsIgnoreCase("system_error")) {
            result = ApplicationAlertsEnum.ERROR_ALERT;
        }else if(alertCode.equalsIgnoreCase("player")) {
            result = ApplicationAlertsEnum.PLAYER_ALERT;
        }else if(alertCode.equalsIgnoreCase("blocked")) {
            result = ApplicationAlertsEnum.BLOCKED_ALERT;
        }else if(alertCode.equalsIgnoreCase("loading")) {
            result = ApplicationAlertsEnum.LOADING_PROGRESS_ALERT;
        }else if(alertCode.equalsIgnoreCase("license")) {
            result = ApplicationAlertsEnum.LICENSE_ALERT;
        }else if(alertCode.equalsIgnoreCase("check_update")) {
            result = ApplicationAlertsEnum.CHECK_UPDATE_ALERT;
        }else if(alertCode.equalsIgnoreCase("read_cache")) {
            result = ApplicationAlertsEnum.READ_CACHE_ALERT;
        }else if(alertCode.equalsIgnoreCase("export_playlist_done")) {
            result = ApplicationAlertsEnum.EXPORT_PLAYLIST_DONE_ALERT;
        }else if(alertCode.equalsIgnoreCase("export_playlist_process")) {
            result = ApplicationAlertsEnum.EXPORT_PLAYLIST_PROCESS_ALERT;
        }else if(alertCode.equalsIgnoreCase("clear_cache_process")) {
            result = ApplicationAlertsEnum.CLEAR_CACHE_PROCESS_ALERT;
        }else if(alertCode.equalsIgnoreCase("download_done")) {
            result = ApplicationAlertsEnum.DOWNLOAD_DONE_ALERT;
        }else if(alertCode.equalsIgnoreCase("downloading_progress")) {
            result = ApplicationAlertsEnum.PROCESS_DOWNLOADING_ALERT;
        }else if(alertCode.equalsIgnoreCase("update_content")) {
            result = ApplicationAlertsEnum.UPDATE_CONTENT_ALERT;
        }else if(alertCode.equalsIgnoreCase("update_content_downloading")) {
            result = ApplicationAlertsEnum.UPDATE_CONTENT_DOWNLOADING_ALERT;
        }else if(alertCode.equalsIgnoreCase("cache_upgrading")) {
            result = ApplicationAlertsEnum.CACHE_UPGRADING_ALERT;
        }else if(alertCode.equalsIgnoreCase("cache_inventorization")) {
            result = ApplicationAlertsEnum.CACHE_INVENTORIZATION_ALERT;
        }
        return result;
    }

}
