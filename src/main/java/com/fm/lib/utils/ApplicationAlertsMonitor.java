/*
 * Rebuilds the app's system alerts from current network, player and playback-time state, running
 * at most once per 30 seconds. The throttle state is a static timestamp shared by every caller,
 * with no synchronization. Each run first clears the alert kinds it manages, so a condition that
 * has gone away leaves no stale alert. It then sets at most one network alert. In the player
 * branch it may set a blocked or license alert and, when the player is neither null nor blocked,
 * also a player alert. The message texts come from Localization, and some are formatted with hour
 * counts derived from Config limits.
 */
package com.fm.lib.utils;

import com.fm.core.AppBlockDescr;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.ApplicationAlertsType;
import com.fm.core.enums.NetworkState;
import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.api.model.Session;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.player.CustomPlayer;

public class ApplicationAlertsMonitor
{
    /**
     * Throttle window in milliseconds: 30 seconds.
     */
    private static final long UPDATE_INTERVAL = 30_000;
    /**
     * Zero makes the first call run straight away.
     */
    private static long lastUpdateTime = 0;

    //--------------------------------------------------------------

    public static void updateSystemAlerts() {

        // Math.abs also lets a clock set back by 30 seconds or more trigger a refresh. Example:
        // last run at 100_000 and now 90_000 gives 10_000 and skips; now 50_000 gives 50_000 and
        // runs.
        if (Math.abs(System.currentTimeMillis()-lastUpdateTime) < UPDATE_INTERVAL) {
            return;
        }

        // The timestamp is stored before any work, so a run that throws part way still holds off
        // the next one for 30 seconds.
        lastUpdateTime = System.currentTimeMillis();

        ApplicationAlerts alerts = Provider.getAppWrapper().getAlerts();

        //---
        // очищаем
        //---

        alerts.clearAlert(ApplicationAlertsEnum.ERROR_ALERT,60_000);
        // Clearing comes before the checks so that each alert reflects only the current state. The
        // error and download-done clears take an extra argument of 60 and 30 seconds in
        // milliseconds.
        alerts.clearAlert(ApplicationAlertsEnum.DOWNLOAD_DONE_ALERT,30_000);
        alerts.clearAlert(ApplicationAlertsEnum.NETWORK_ALERT);
        alerts.clearAlert(ApplicationAlertsEnum.PLAYER_ALERT);
        alerts.clearAlert(ApplicationAlertsEnum.BLOCKED_ALERT);

        // -------------------------------------------------------
        // network alert
        //     - offline
        //     - only urgent
        // -------------------------------------------------------

        final NetworkState netState;

        // Offline is checked first and wins over the allowed-time rule. Only when the device is
        // online is the current time tested against Config's network window.
        if ( !AppManager.getInstance().isOnline() ) {
            netState = NetworkState.OFFLINE;
        }
        else if ( !Config.getInstance().checkNetworkAllowedTime(System.currentTimeMillis()) ) {
            netState = NetworkState.ONLY_URGENT;
        }
        else {
            netState = NetworkState.ONLINE;
        }

        // ONLINE sets no network alert, so the cleared one stays cleared.
        if  (netState == NetworkState.OFFLINE) {

            String s = Localization.getString(StringKeyFm.alert_network_disabled);
            alerts.setAlert(ApplicationAlertsEnum.NETWORK_ALERT, s, ApplicationAlertsType.TYPE_WARNING);
        }

        else if (netState == NetworkState.ONLY_URGENT) {

            String s = Localization.getString(StringKeyFm.alert_network_not_available);
            alerts.setAlert(ApplicationAlertsEnum.NETWORK_ALERT, s, ApplicationAlertsType.TYPE_WARNING);
        }

        // -------------------------------------------------------
        // player state alert
        // -------------------------------------------------------

        CustomPlayer player = Provider.getAppWrapper().getPlayer();

        // With no player, an error alert is set and every playback and queue check below is
        // skipped.
        if (player == null) {

            String s = Localization.getString(StringKeyFm.alert_player_is_null);
            alerts.setAlert(ApplicationAlertsEnum.PLAYER_ALERT, s, ApplicationAlertsType.TYPE_ERROR);
        }
        else if (player.isBlocked()) {
            // A blocked player shows the license message when the stored block descriptor says the
            // service is blocked, and otherwise the playback-limit message.
            AppBlockDescr appBlockDescr = Provider.getAppWrapper().getPrivatePreferences().getAppBlockDescr();

            if (appBlockDescr.isBlocked()) {
                String s = Localization.getString(StringKeyFm.info_message_err_service_blocked);
                alerts.setAlert(ApplicationAlertsEnum.LICENSE_ALERT, s, ApplicationAlertsType.TYPE_ERROR);
            } else {
                // Integer division turns the limit in milliseconds into whole hours; for example,
                // 86_400_000 becomes 24.
                String s = String.format(Localization.getString(StringKeyFm.alert_blocked), Config.getInstance().playbackLimit()/3_600_000L);
                alerts.setAlert(ApplicationAlertsEnum.BLOCKED_ALERT, s, ApplicationAlertsType.TYPE_ERROR);
            }
        }
        else {

            // The check runs only when a last-update time has been recorded (greater than 0).
            if (Session.getInstance().playbackTimeSinceLastUpdate > 0) {
                long pastTime = System.currentTimeMillis() - Session.getInstance().playbackTimeSinceLastUpdate;
                // The warning window is strictly between the two limits. Example: with a warning
                // limit of 72_000_000 ms (20 h), a limit of 86_400_000 ms (24 h) and 79_200_000 ms
                // (22 h) elapsed, isWarning is true.
                boolean isWarning = (pastTime > Config.getInstance().playbackWarningLimit()) && (pastTime < Config.getInstance().playbackLimit());

                if (isWarning) {
                    // The division truncates: continuing the example, (86_400_000 − 79_200_000) /
                    // 3_600_000 = 2, while 5_400_000 ms left would show 1.
                    long hoursLeft = ((Config.getInstance().playbackLimit() - pastTime) / 3_600_000L);
                    String s = String.format(Localization.getString(StringKeyFm.alert_blocked_hours_left), hoursLeft);
                    alerts.setAlert(ApplicationAlertsEnum.BLOCKED_ALERT, s, ApplicationAlertsType.TYPE_WARNING);
                }
            }

            //---

            if (player.isStopped()) {

                // The player checks run in the order stopped, then empty queue, then silence, and
                // only the first match sets PLAYER_ALERT. That alert can appear alongside the
                // blocked warning above.
                String s = Localization.getString(StringKeyFm.alert_player_stopped);
                alerts.setAlert(ApplicationAlertsEnum.PLAYER_ALERT, s, ApplicationAlertsType.TYPE_WARNING);
            }
            else if ( Provider.getAppWrapper().getQueuesWrapper().getPlayerQueueCount() <= 0 ) {

                // A queue count of zero or below is treated as having no track to play.
                String s = Localization.getString(StringKeyFm.alert_player_empty_track);
                alerts.setAlert(ApplicationAlertsEnum.PLAYER_ALERT, s, ApplicationAlertsType.TYPE_WARNING);
            }
            else if (player.isSilenceMode()) {

                String s = Localization.getString(StringKeyFm.alert_player_silence);
                alerts.setAlert(ApplicationAlertsEnum.PLAYER_ALERT, s, ApplicationAlertsType.TYPE_WARNING);
            }
        }

    } // end updateSystemAlerts()

    //------------------------------------------------------------

} // end class
