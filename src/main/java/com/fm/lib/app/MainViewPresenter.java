/*
 * Mediates between an optional MainView and the application services reached through Provider: it
 * wires event-bus receivers, drives startup loading, forwards player button clicks, and keeps
 * titles, player info, statuses and alerts on screen. start subscribes the receivers once and
 * posts initRunnable; initRunnable either starts the app loader and sends "checkupdate.done" to
 * itself, or refreshes an already initialized view. That event leads to appLoadingDoneReceiver and
 * then finishLoadingRunnable. While the view is visible, updateStatusesAlertsRunnable reposts
 * itself every 5 s on mainHandler. mainView, mainHandler and several busy flags are shared by the
 * receivers, the runnables and the background tasks they start.
 */
package com.fm.lib.app;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.cache.start.CacheManager;
import com.fm.core.Alert;
import com.fm.core.AppBlockDescr;
import com.fm.core.CustomPlayerAction;
import com.fm.core.MainViewPlayerInfo;
import com.fm.core.MainViewStatusInfo;
import com.fm.core.ProgressEventParam;
import com.fm.core.TotalMainQTrack;
import com.fm.core.UserProfile;
import com.fm.core.VisualUpdaterEvent;
import com.fm.core.enums.AppCloseSource;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.ApplicationAlertsType;
import com.fm.core.enums.BlockingType;
import com.fm.core.enums.ClearCacheEventInitiator;
import com.fm.core.enums.CustomPlayerActionSource;
import com.fm.core.enums.CustomPlayerActionType;
import com.fm.core.enums.MainViewStatusInfoType;
import com.fm.core.enums.StringKeyFm;
import com.fm.core.enums.VisualUpdaterEventType;
import com.fm.core.interfaces.IMainViewPresenter;
import com.fm.lib.Locale.Localization;
import com.fm.lib.api.FmApiClient;
import com.fm.lib.api.model.PrivateSession;
import com.fm.lib.api.model.Session;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.communication.eventbus.Event;
import com.fm.lib.communication.eventbus.EventReceiver;
import com.fm.lib.config.Config;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.service.VisualUpdaterProvider;
import com.fm.lib.tasks.CustomPlayerOperationsThread;
import com.fm.lib.utils.ApplicationAlertsMonitor;
import com.fm.lib.utils.DelayTickTimerRunnable;
import com.fm.lib.utils.NetUtils;
import com.fm.lib.utils.formatters.LastDatetimeFormatter;
import com.fm.lib.utils.formatters.SizeFormatter;
import com.fm.lib.utils.handler.RxHandler;
import com.fm.libcore4all.core.RunnableAsSafe;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
import com.fm.libcore4all.core.interfaces.VisualUtils;
import com.fm.libcore4all.utils.DateFormatter;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;

import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/** Presenter for main view [Visual]
 *
 */
public class MainViewPresenter implements IMainViewPresenter {
    /**
     * Delay before the progress info is hidden after an "fm.onProgressClose" event: 3000 ms, or 3
     * s.
     */
    private static final long PROGRESS_HIDE_DELAY = 3000;

    private static final String TAG = MainViewPresenter.class.getSimpleName();
    /**
     * Milliseconds per day, 24 * 60 * 60 * 1000 = 86,400,000; used for the 100-day player-stat
     * warning threshold.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    /** Actual visual mainView (can be null) */
    private MainView mainView;


    /** Handler for mainView main (visual) thread, Visual (can not be null). */
    private RxHandler mainHandler = new RxHandler();

    /**
     * Also read through the app wrapper's main presenter by reTiePlayerToActualActivity, not only
     * by callers holding this instance.
     */
    public MainView getMainView() {
        return mainView;
    }

    /**
     * Replacing the view always goes through onViewVisibleChange: a visible new view gets a full
     * refresh, which starts the 5 s status loop, while null or a hidden view cancels that loop.
     */
    public synchronized void setMainView(@Nullable MainView mainView) throws Throwable {
        this.mainView = mainView;

        onViewVisibleChange();
    }

    /**
     * The started flag makes subscription happen only on the first call, so repeated calls do not
     * double-subscribe. initRunnable is posted on every call, so each start re-runs
     * initialization.
     */
    public void start() throws Throwable {
        if (!started) {
            registerRecievers();

            started = true;
        }

        mainHandler.post(initRunnable);
    }

    public void stop() throws Throwable {
        // Unsubscribes before closing the view. started is reset so that a later start subscribes
        // the receivers again.
        unregisterRecievers();

        if (mainView != null) {
            mainView.close();
        }

        started = false;
    }

    /**
     * Force to form's find their relations to player services.
     *
     * @throws Throwable
     */
    public void updateFormsWhenServicesWasChanged() throws Throwable {
        // Must run off the visual thread; the view is only told to re-link its forms when it is
        // currently visible.
        ThreadType.checkNoVisualThread();

        if (mainView != null) {
            boolean viewVisible = mainView.isVisible();

            if (viewVisible) {
                mainView.updateFormsWhenServicesWasChanged();
            }
        }
    }

    public void updateAlerts() throws Throwable{
        // Unlike the other update entry points, this one requires the visual thread before
        // refreshing alerts.
        ThreadType.checkVisualThread();

        updateViewAlerts();
    }

    /**
     * updateViewAll runs the periodic runnable, which schedules its own repeat; removing it here
     * is what stops the repeating refresh while no visible view exists.
     */
    public void onViewVisibleChange() throws Throwable{
        if (mainView != null && mainView.isVisible()) {
            updateViewAll();
        } else {
            mainHandler.removeCallbacks(updateStatusesAlertsRunnable);
        }
    }

    /**
     * Submit user license key, this method can be called in background thread
     *
     * @param licenseKey
     * @throws Throwable
     */
    public void onSubmitLicenseKey(@NonNull String licenseKey) throws Throwable {
        // Validation runs in order: an empty key reports key_empty, and a key failing
        // StringUtils.checkLicenseKeyString reports key_error. Each failure sets the app error
        // alert, shows the editor with the same text and returns without saving.
        ThreadType.checkNoVisualThread();

        if (licenseKey.isEmpty()) {
            Provider.getAppWrapper().getAlerts().setError(Localization.getString(StringKeyFm.key_empty));
            if (mainView != null) {
                mainView.showLicenseKeyEditor();
                mainView.showLicenseKeyError(Localization.getString(StringKeyFm.key_empty));
            }

            return;
        }

        if(!StringUtils.checkLicenseKeyString(licenseKey)){
            Provider.getAppWrapper().getAlerts().setError(Localization.getString(StringKeyFm.key_error));
            if (mainView != null) {
                mainView.showLicenseKeyEditor();
                mainView.showLicenseKeyError(Localization.getString(StringKeyFm.key_error));
            }

            return;
        }

        // Saves the key, then calls initRunnable, which only enqueues its work on the visual
        // updater. Any throwable from either step becomes an alert of the form "<key_save_error
        // text>: <exception message>" and reopens the editor.
        try {
            Provider.getAppWrapper().getPrivateSession().setLicenseKey(licenseKey);
            initRunnable.run();

            if(mainView != null) {
                mainView.hideLicenseKeyEditor();
            }
        } catch (Throwable t) {
            Provider.getAppWrapper().getAlerts().setError(String.format("%s: %s",
                    Localization.getString(StringKeyFm.key_save_error), t.getMessage()));

            if (mainView != null) {
                mainView.showLicenseKeyEditor();
            }
        }
    }

    /**
     * Acts only on a ready player. The player is first asked to reset its pause flag, rebuild
     * queues and play next if needed. Only when that returns false is play/pause toggled, and only
     * if the current track may be skipped or paused; otherwise a warning is shown. Exceptions
     * propagate to the caller.
     */
    public void onPlayPauseClick() throws Throwable {
        ThreadType.checkNoVisualThread();

        final CustomPlayer player = Provider.getAppWrapper().getPlayer();

        if (player != null && player.isReady()) {
            if (player == null) {
                return;
            }

            boolean resetedRebuilded = player.resetJackPausingFlagFtRebuildQueuesFtPlayNextIfNeed(
                    CustomPlayerActionSource.MAIN_VIEW_PRESENTER_onPlayPauseClick);

            if (resetedRebuilded) {

            } else {
                // The clone is taken before the permission check so the warning shows the track
                // that was current at click time.
                TotalMainQTrack currentTrackCloned = player.getCurrentTrackAsClone();

                boolean canSkipCurrTrack = player.canSkipOrSetPauseCurrentTrack();
                if (canSkipCurrTrack) {
                    player.playOrPause();
                } else {
                    showWarningWindowIfTracksCanNotSkip(currentTrackCloned);
                }
            }
        }
    }

    /**
     * Same gating as onPlayPauseClick, but a permitted skip is queued as a PLAY_NEXT action on
     * CustomPlayerOperationsThread instead of calling the player directly. Errors are logged
     * rather than thrown, and no thread check is made.
     */
    public void onNextTrackClick() {
        try {
            CustomPlayer player = Provider.getAppWrapper().getPlayer();

            if (player != null) {
                boolean resetedRebuilded = player.resetJackPausingFlagFtRebuildQueuesFtPlayNextIfNeed(
                        CustomPlayerActionSource.MAIN_VIEW_PRESENTER_onNextTrackClick1);

                if (resetedRebuilded) {

                } else {
                    TotalMainQTrack currentTrackCloned = player.getCurrentTrackAsClone();

                    boolean caSkipCurrTrack = player.canSkipOrSetPauseCurrentTrack();
                    if (caSkipCurrTrack) {
                        CustomPlayerAction customPlayerAction = new CustomPlayerAction(CustomPlayerActionType.PLAY_NEXT,
                                CustomPlayerActionSource.MAIN_VIEW_PRESENTER_onNextTrackClick2);
                        CustomPlayerOperationsThread.getInstance().addEvent(customPlayerAction);

                    } else {
                        showWarningWindowIfTracksCanNotSkip(currentTrackCloned);
                    }
                }
            }
        } catch(Throwable t) {
            getAppLogger().logError(TAG, "", t);
        }
    }

    /**
     * Mirror of onNextTrackClick that queues PLAY_PREV.
     */
    public void onPrevTrackClick() {
        try {
            CustomPlayer player = Provider.getAppWrapper().getPlayer();

            if (player != null) {
                boolean resetedRebuilded = player.resetJackPausingFlagFtRebuildQueuesFtPlayNextIfNeed(
                        CustomPlayerActionSource.MAIN_VIEW_PRESENTER_onPrevTrackClick1);

                if (resetedRebuilded) {
                } else {
                    TotalMainQTrack currentTrackCloned = player.getCurrentTrackAsClone();

                    boolean caSkipCurrTrack = player.canSkipOrSetPauseCurrentTrack();
                    if (caSkipCurrTrack) {
                        CustomPlayerAction customPlayerAction = new CustomPlayerAction(CustomPlayerActionType.PLAY_PREV,
                                CustomPlayerActionSource.MAIN_VIEW_PRESENTER_onPrevTrackClick2);

                        CustomPlayerOperationsThread.getInstance().addEvent(customPlayerAction);
                    } else {
                        showWarningWindowIfTracksCanNotSkip(currentTrackCloned);
                    }
                }
            }
        } catch (Throwable t) {
            getAppLogger().logError(TAG, "", t);
        }
    }

    /**
     * Shows nothing when no view is attached.
     */
    public void showWarningWindowIfTracksCanNotSkip(TotalMainQTrack currentTrackCloned) {
        if (mainView != null) mainView.showWarningWindowIfTracksCanNotSkip(currentTrackCloned);
    }

    // =============================
    // implementation
    // =============================


    /** Return saved license key String */
    protected String getLicenseKeyByPrivateSession() {
        // Starts as the empty string, so when no private session exists the caller gets "" rather
        // than null from this path.
        String licenseKey = "";
        PrivateSession privateSession = Provider.getAppWrapper().getPrivateSession();

        if(privateSession!= null) {
            licenseKey = privateSession.key;
        }

        return licenseKey;
    }

    /**
     * run only wraps the work in a VisualUpdaterEvent and hands it to the visual updater provider;
     * the lambda below does the work there. Inside the lambda, this still refers to this Runnable,
     * so postDelayed(this, ...) reposts initRunnable itself.
     */
    private Runnable initRunnable = new Runnable(){   public void run() {
        VisualUpdaterEvent visualUpdaterEvent = new VisualUpdaterEvent(VisualUpdaterEventType.mainViewPresenter_initRunnable,
                new RunnableAsSafe(getAppLogger(), () -> {
            try {
                // Cancelling the key countdown and any queued repost first keeps only one pending
                // retry after this run.
                mainHandler.removeCallbacks(updateRequestKeyTextTimer);
                mainHandler.removeCallbacks(initRunnable);

                boolean profileInitialized = AppManager.getInstance().profileInitialized();
                if (!profileInitialized) {
                    String licenseKey = getLicenseKeyByPrivateSession();

                    // The player fragment and editor are hidden only when a key is already stored
                    // and AppManager reports no license error.
                    if (mainView != null && !AppManager.getInstance().hasLicenseError()) {
                        if (!StringUtils.isEmpty(licenseKey)) {
                            mainView.hidePlayerFragment();
                            mainView.hideLicenseKeyEditor();
                        }

                    }

                    // получаем данные о сессии (ЗДЕСЬ МЫ ДАЖЕ НЕ МОЖЕМ ЗНАТЬ ПУСТОЙ ЛИ КЛЮЧ ЛИЦЕНЗИИ!!!)
                    Provider.getAppWrapper().getBus().subscribe(appLoadingDoneReceiver, "checkupdate.done");

                    // The subscription just above must come before this call, because on success
                    // the "checkupdate.done" event is sent from here and must reach
                    // appLoadingDoneReceiver.
                    boolean success = Provider.getAppWrapper().getAppLoader().execute();
                    if (!success) {
                        if (mainView != null) {
                            mainView.removePreloader();
                        }

                        // When the loader fails, initialization is retried after 30 * 1000 =
                        // 30,000 ms. The catch below uses the same delay when any step throws.
                        mainHandler.postDelayed(this, 30 * 1000);
                    } else {
                        if (mainView != null) {
                            mainView.showPreloader();
                            mainView.showPlayerFragment(null);
                        }

                        // Sending the event ourselves is what triggers appLoadingDoneReceiver and,
                        // through it, finishLoadingRunnable.
                        Provider.getAppWrapper().getBus().send(new Event("checkupdate.done"));
                    }
                } else {
                    // When the profile is already initialized there is no loading: the view is
                    // refreshed and, on Android, told loading has finished.
                    updateViewAll();

                    reTiePlayerToActualActivity();
                }

            } catch (Throwable t2) {
                getAppLogger().logError(TAG, "", t2);

                mainHandler.postDelayed(this, 30 * 1000);
            }
        }));

        getVisualUpdaterProvider().addEvent(visualUpdaterEvent);
    }};

    protected void reTiePlayerToActualActivity() throws Throwable {
        // Only on Android. The view comes from the app wrapper's main presenter, not this
        // instance's field, and gets onFinishLoading.
        if (OSValidator.getInstance().isAndroid()) {
            AppWrapper appWrapper = Provider.getAppWrapper();
            if (appWrapper != null && appWrapper.getMainPresenter() != null) {
                MainView mainView = Provider.getAppWrapper().getMainPresenter().getMainView();

                if (mainView != null) {
                    mainView.onFinishLoading();
                }
            }
        }
    }

    /**
     * Volatile flag set by start and cleared by stop; it guards only the subscription step.
     */
    private volatile boolean started = false;

    private void unregisterRecievers() {
        // All steps share one try block: an exception is logged and the steps after it are
        // skipped. appLoadingDoneReceiver is unsubscribed here too, although initRunnable
        // subscribes it rather than registerRecievers.
        try {
            mainHandler.removeCallbacks(null);

            Provider.getAppWrapper().getBus().unsubscribe(errorReceiver);

            // progress receiver
            Provider.getAppWrapper().getBus().unsubscribe(progressReceiver);
            Provider.getAppWrapper().getBus().unsubscribe(errorCheckLicenseEventReceiver);
            Provider.getAppWrapper().getBus().unsubscribe(appLoadingDoneReceiver);

            Provider.getAppWrapper().getBus().unsubscribe(playerChangeStateReceiver);
            Provider.getAppWrapper().getBus().unsubscribe(playerTickReceiver);

            Provider.getAppWrapper().getBus().unsubscribe(playerChangeVisibilityReceiver);

        } catch (Throwable t) {
            getAppLogger().logError(TAG, "", t);
        }
    }

    private void registerRecievers() {
        // Topics: "fm.onErrorEvent", "fm.onProgressChange" and "fm.onProgressClose",
        // "EVENT_CHECK_LICENSE_KEY.ERROR", "fm.player.change.state", "fm.player.tick" and
        // "visibility_video_player". One try block covers all of them, so a failure leaves the
        // later ones unsubscribed.
        try {
            Provider.getAppWrapper().getBus().subscribe(errorReceiver,
                    "fm.onErrorEvent");

            // progress receiver
            Provider.getAppWrapper().getBus().subscribe(progressReceiver, "fm.onProgressChange", "fm.onProgressClose");
            Provider.getAppWrapper().getBus().subscribe(errorCheckLicenseEventReceiver, "EVENT_CHECK_LICENSE_KEY.ERROR");
            Provider.getAppWrapper().getBus().subscribe(playerChangeStateReceiver, "fm.player.change.state");
            Provider.getAppWrapper().getBus().subscribe(playerTickReceiver, "fm.player.tick");
            // video layer visibility change receiver
            Provider.getAppWrapper().getBus().subscribe(playerChangeVisibilityReceiver, "visibility_video_player");

        } catch (Throwable t) {
            getAppLogger().logError(TAG, "", t);
        }
    }

    /**
     * Set once the first license error on an initialized profile starts a restart; nothing here
     * clears it, so later such errors are ignored.
     */
    private boolean restartAppStarted = false;

    /**
     * True while the background emergency player stop is running; reset in that task's finally
     * block.
     */
    private volatile boolean stoppingInProgress = false;

    /**
     * There are two modes. With an initialized profile, the first error stops the player in the
     * background. If the error key marks a hard-blocked key, it clears the cache and restarts.
     * Otherwise it sets a LICENSE_ALERT and restarts the app. Without an initialized profile, it
     * either counts down and retries initialization, or shows the key editor, depending on config.
     */
    private EventReceiver<Event> errorCheckLicenseEventReceiver = new EventReceiver<Event>() {
        @Override
        public void accept(Event event) throws Exception {
            try {
                if (AppManager.getInstance().profileInitialized) {
                    if(!restartAppStarted) {
                        restartAppStarted = true;

                        stoppingInProgress = true;
                        AsyncRXTask.doInBackgroundAsSafe(() -> {
                            try {
                                // emergency player stop
                                CustomPlayer player = Provider.getAppWrapper().getPlayer();
                                if (player != null) {
                                    player.stop();
                                }
                            } finally {
                                stoppingInProgress = false;
                            }
                        });

                        String errorKey = event.getString("CHECK_LICENSE_KEY_ERROR.KEY");
                        if (FmApiClient.isBlockedKeyError(errorKey)) {
                            // Blocked-key events are read as carrying an AppBlockDescr under this
                            // name; blocking types are compared by id.
                            AppBlockDescr appBlockDescr = (AppBlockDescr) event.get("CHECK_LICENSE_KEY_ERROR.CHECK_LICENSE_KEY_ERROR_APP_BLOCK_DESCR");

                            BlockingType blockingType = appBlockDescr.getBlockingType();
                            if (blockingType.getId() == BlockingType.HARD.getId()) {
                                clearFileCacheAndRestartApp();
                                return;
                            } else if (blockingType.getId() == BlockingType.SOFT.getId()) {
                            }
                        }


                        // The message has the form "<check_key_error>\n<restart_app>", plus
                        // "\n<server error text>" when the event carries a non-empty
                        // CHECK_LICENSE_KEY_ERROR string.
                        String message = Localization.getString(StringKeyFm.check_key_error)
                                + "\n" + Localization.getString(StringKeyFm.restart_app);

                        if (!StringUtils.isEmpty(event.getString("CHECK_LICENSE_KEY_ERROR"))) {
                            message += "\n" + event.getString("CHECK_LICENSE_KEY_ERROR");
                        }

                        Provider.getAppWrapper().getAlerts().setAlert(
                                ApplicationAlertsEnum.LICENSE_ALERT,
                                message, ApplicationAlertsType.TYPE_ERROR);

                        getAppLogger().logError(TAG, String.format("checkLicenseReceiver: error check license key [%s]",
                                message), null);

                        // Restart is requested with 10000 as its second argument, the same value
                        // clearFileCacheAndRestartApp passes as 10 * 1000.
                        AppManager.getInstance().restartApp(AppCloseSource.mainViewPresenter_errorCheckLicenseEventReceiver_error_check_license_key, 10000);
                    }

                    // Also reached when a restart has already started, so an initialized profile
                    // never falls through to the timer or editor branch.
                    return;
                }

                // если в конфиге не стоит настройка на автоматическое получение ключа лицензии, то просто отображаем кн-ку ввода ключа
                if (Config.getInstance().isAutoCheckLicenseKey()) {
                    // Copied to a final local so the per-tick runnable can append the countdown to
                    // the same server error text.
                    final String error = event.getString("CHECK_LICENSE_KEY_ERROR");

                    // start timer
                    mainHandler.removeCallbacks(updateRequestKeyTextTimer);
                    // Any earlier countdown is cancelled on the line above before this one starts.
                    // start receives the handler, the count 10, a per-tick runnable and
                    // initRunnable. On each tick the error alert is set to the server error plus
                    // key_receive_timer formatted with getSeconds(). initRunnable itself removes
                    // updateRequestKeyTextTimer callbacks when it runs.
                    updateRequestKeyTextTimer.start(mainHandler, 10, new Runnable() {
                        public void run() {

                            Provider.getAppWrapper().getAlerts().setError(error + "\n" + String.format(
                                    Localization.getString(StringKeyFm.key_receive_timer),
                                    updateRequestKeyTextTimer.getSeconds()));
                        }
                    }, initRunnable);
                } else {
                    // Without automatic key retrieval, the user is only offered manual entry.
                    if (mainView != null) {
                        mainView.showLicenseKeyEditor();
                    }
                }
            } catch (Throwable t) {
                getAppLogger().logError(TAG, "", t);
            }
        }
    };

    /**
     * Sets an EVENT_MESSAGE_ALERT of the form "<key_is_locked>\n<restart_app>", logs it and clears
     * the stored key before cleaning every cache asynchronously. When the cleanup completes, a
     * background task clears the key again, logs a marker exception and requests a restart with 10
     * * 1000. A failure there is logged as "error key blocked" and rethrown.
     */
    private void clearFileCacheAndRestartApp() throws Throwable {
        String message = Localization.getString(StringKeyFm.key_is_locked)
                + "\n" + Localization.getString(StringKeyFm.restart_app);

        Provider.getAppWrapper().getAlerts().setAlert(ApplicationAlertsEnum.EVENT_MESSAGE_ALERT,
                message, ApplicationAlertsType.TYPE_ERROR);

        getAppLogger().logError(TAG, String.format("checkLicenseReceiver: error check license key [%s]",
                message), null);

        Provider.getAppWrapper().getPrivateSession().clearLicenseKey();

        CacheManager.getInstance().cleanAllAsync(ClearCacheEventInitiator.MainViewPresenter_clearFileCacheAndRestartApp,
                new RunnableWithParam<Void>() {
            public void run(Void param) {
                AsyncRXTask.doInBackgroundAsSafe(() -> {
                    try {
                        Provider.getAppWrapper().getPrivateSession().clearLicenseKey();

                        getAppLogger().logError(TAG, "", new Exception("FileCache.getInstance().cleanAllAsync()"));

                        AppManager.getInstance().restartApp(AppCloseSource.mainViewPresenter_clearFileCacheAndRestartApp, 10 * 1000);

                        log("key blocked");
                    } catch (Throwable t) {
                        log("error key blocked");
                        throw t;
                    }
                });
            }
        });
    }

    /**
     * Writes at info level under this class's tag.
     */
    private static void log(String logg) {
        getAppLogger().info(TAG, logg);
    }

    /**
     * Volatile guard so that overlapping done events start at most one background completion task.
     */
    private volatile boolean appLoadingDoneReceiverInWork = false;

    /**
     * Unsubscribes itself first, so each subscription made by initRunnable handles one done event.
     * It then clears the loading progress alert. In the background it completes app loading and
     * schedules finishLoadingRunnable after 5000 ms when the event has a non-empty "error" string,
     * and after 1000 ms otherwise.
     */
    private EventReceiver<Event> appLoadingDoneReceiver = new EventReceiver<Event>() {    public void accept(@NonNull Event event) throws Exception {
        try {
            Provider.getAppWrapper().getBus().unsubscribe(appLoadingDoneReceiver);
            // clear loading progress bar
            Provider.getAppWrapper().getAlerts().clearAlert(ApplicationAlertsEnum.LOADING_PROGRESS_ALERT);


            if(!appLoadingDoneReceiverInWork){
                appLoadingDoneReceiverInWork = true;

                mainHandler.removeCallbacks(null);

                AsyncRXTask.doInBackgroundAsSafe(() -> {
                    try {
                        AppManager.getInstance().appLoadingDoneAsSafe();

                        String error = event.getString("error");
                        boolean hasErrors = !StringUtils.isEmpty(error);

                        mainHandler.postDelayed(finishLoadingRunnable, hasErrors ? 5000 : 1000);
                    } finally {
                        // Reset in finally so a failing appLoadingDoneAsSafe does not block later
                        // done events.
                        appLoadingDoneReceiverInWork = false;
                    }
                });
            }
        } catch (Throwable t) {
            getAppLogger().logError(TAG, "", t);
        }
    }};

    /**
     * Reads "fm.onErrorEvent.is_alert" with false as the default. Non-alert errors become the app
     * error alert and stop there. Alert errors are only logged here and then shown through a full
     * alerts refresh when a view exists.
     */
    private EventReceiver<Event> errorReceiver = new EventReceiver<Event>() {    public void accept(@NonNull Event event) throws Exception {
        try {
            String error = event.getString("fm.onErrorEvent.error");
            Boolean isAlert = event.getBoolean("fm.onErrorEvent.is_alert", false);

            if(!isAlert) {
                Provider.getAppWrapper().getAlerts().setError(error);

                return;
            }

            Provider.getAppLogger().info(TAG, String.format("onErrorAlert, %s", error));

            if(mainView != null) {
                updateViewAlerts();
            }
        } catch (Throwable t) {
            getAppLogger().logError(TAG, "", t);
        }
    }};

    /**
     * Events are ignored while no view is attached. A change parses the JSON in
     * "process.progress_universal_event_param" with the shared Jackson mapper, shows it, and moves
     * the hide deadline to 60 * 1000 = 60,000 ms from now. The progress info therefore disappears
     * if no further change or close arrives within a minute.
     */
    private EventReceiver<Event> progressReceiver = new EventReceiver<Event>() {
        public void accept(@NonNull Event event) throws Exception {
            try {
                if (mainView == null) {
                    return;
                }

                if (event.getName().equals("fm.onProgressChange")) {
                    String progress_universal_event_param_json = event.getString("process.progress_universal_event_param");
                    ProgressEventParam progressEventParam = ProgressEventParam.convertFromJsonAsSafe(getAppLogger(), getJacksonMapper(), progress_universal_event_param_json);

                    mainView.showProgressInfo(progressEventParam);

                    mainHandler.removeCallbacks(hideProgressRunnable);
                    mainHandler.postDelayed(hideProgressRunnable, 60 * 1000);
                } else if (event.getName().equals("fm.onProgressClose")) {
                    // The earlier 60 s hide is not removed here, but hideProgressRunnable removes
                    // its own pending posts when it runs. For example, a change at 0 s and a close
                    // at 10 s hide the info at 13 s, and the 60 s post is dropped then.
                    mainHandler.postDelayed(hideProgressRunnable, PROGRESS_HIDE_DELAY);
                }
            } catch (Throwable t) {
                getAppLogger().logError(TAG, "", t);
            }
        }
    };

    /**
     * Coalesces bursts of state changes: while one background refresh is pending, further events
     * are dropped. The flag belongs to this receiver instance and is cleared in finally even when
     * the refresh throws.
     */
    private EventReceiver<Event> playerChangeStateReceiver = new EventReceiver<Event>() {
        private boolean updatingProgress = false;
        public void accept(@NonNull Event event) throws Exception {
            if (!updatingProgress) {
                updatingProgress = true;

                AsyncRXTask.doInBackgroundAsSafe(() -> {
                    try {
                        updateViewPlayer();
                    } catch (Throwable t) {
                        getAppLogger().logError(TAG, "", t);
                    } finally {
                        updatingProgress = false;
                    }
                });
            }
        }
    };

    /**
     * The video player is shown only when the event's "video_player.visibility" value is true and
     * either video is enabled in RuntimeCache or silence-back video is enabled in Config. The
     * value is cast to boolean, so the event must carry it.
     */
    private EventReceiver<Event> playerChangeVisibilityReceiver = new EventReceiver<Event>() {    public void accept(@NonNull Event event) throws Exception {
        try {
            boolean needToShowVideoPlayer = false;
            boolean videoEnabled = RuntimeCache.getInstance().isVideoEnabled();
            boolean enablePlaySilenceBackVideo = Config.getInstance().isEnablePlaySilenceBackVideo();

            if ((videoEnabled || enablePlaySilenceBackVideo) && (boolean)event.get("video_player.visibility")) {
                needToShowVideoPlayer = true;
            }

            if (needToShowVideoPlayer) {
                mainView.showVideoPlayer();
            } else {
                mainView.hideVideoPlayer();
            }
        } catch (Throwable t) {
            getAppLogger().logError(TAG, "", t);
        }
    }};

    /**
     * Same drop-while-busy pattern as playerChangeStateReceiver, applied to the position updates
     * sent on each player tick.
     */
    private EventReceiver<Event> playerTickReceiver = new EventReceiver<Event>() {
        private boolean inAction = false;
        public void accept(@NonNull Event event) throws Exception {
            if(!inAction){
                inAction = true;

                AsyncRXTask.doInBackgroundAsSafe(() -> {
                    try {
                        updateViewPlayerPositionAsSafe();
                    } catch (Throwable t) {
                        getAppLogger().logError(TAG, "", t);
                    } finally {
                        inAction = false;
                    }
                });
            }
        }
    };

    /**
     * Period of the status and alerts refresh loop: 5000 ms.
     */
    private static final long UPDATE_VIEW_INTERVAL = 5000;
    /**
     * Countdown used by the license-error receiver; initRunnable cancels it through
     * removeCallbacks.
     */
    private DelayTickTimerRunnable updateRequestKeyTextTimer = new DelayTickTimerRunnable();

    /**
     * Like initRunnable, run only enqueues a VisualUpdaterEvent. Its work, when a view exists, is
     * as follows: hide the key editor unless a license error is reported, hide progress at once,
     * refresh everything, signal onFinishLoading, write a fresh PrivateSession, and finally remove
     * the preloader.
     */
    private Runnable finishLoadingRunnable = new Runnable() {    public void run() {
        mainHandler.removeCallbacks(null);

        VisualUpdaterEvent visualUpdaterEvent = new VisualUpdaterEvent(VisualUpdaterEventType.mainViewPresenter_finishLoadingRunnable,
                new RunnableAsSafe(getAppLogger(), () -> {
            try {
                if (mainView != null) {
                    boolean hasLicenseKeyError = AppManager.getInstance().hasLicenseError();
                    if (!hasLicenseKeyError) {
                        mainView.hideLicenseKeyEditor();
                    }

                    hideProgressRunnable.run();

                    updateViewAll();

                    mainView.onFinishLoading();

                    // Kept in its own try so a failed session write is crash-logged without
                    // skipping removePreloader.
                    try {
                        PrivateSession.createInstance().write();
                    } catch (Throwable t) {
                        Provider.crashLogAsSafe(TAG, t);
                    }


                    mainView.removePreloader();
                }
            } catch (Throwable t) {
                getAppLogger().logError(TAG, "", t);
            }
        }));

        getVisualUpdaterProvider().addEvent(visualUpdaterEvent);
    }};

    private Runnable hideProgressRunnable = new Runnable() {  public void run() {
        try {
            // Removing its own pending posts first means a direct call, as from
            // finishLoadingRunnable, also cancels any delayed hide already queued.
            mainHandler.removeCallbacks(hideProgressRunnable);

            if (mainView != null) {
                mainView.hideProgressInfo();
            }
        } catch (Throwable t) {
            getAppLogger().logError(TAG, "", t);
        }
    }};

    /**
     * Refreshes statuses and alerts, then removes any queued copy before reposting, so only one
     * copy stays scheduled however often run is called directly. If a refresh throws, the repost
     * is skipped and the loop stays stopped until run is called again.
     */
    private Runnable updateStatusesAlertsRunnable = new Runnable() {  public void run() {
        try {
            updateViewStatuses();
            updateViewAlerts();

            mainHandler.removeCallbacks(updateStatusesAlertsRunnable);
            mainHandler.postDelayed(updateStatusesAlertsRunnable, UPDATE_VIEW_INTERVAL);
        } catch (Throwable t) {
            getAppLogger().logError(TAG, "", t);
        }
    }};

    /**
     * Must run off the visual thread. It updates the title and player, then runs the periodic
     * runnable directly, which also starts or restarts the 5 s loop. Errors are logged, not
     * thrown.
     */
    private void updateViewAll() {
        try {
            ThreadType.checkNoVisualThread();

            updateViewTitle();
            updateViewPlayer();

            updateStatusesAlertsRunnable.run();
        } catch (Throwable t) {
            getAppLogger().logError(TAG, "", t);
        }
    }

    public void updateViewTitle() throws Throwable{
        if (mainView != null) {
            // The profile is read only when AppManager reports it initialized; otherwise title and
            // address fall back to "".
            UserProfile profile = AppManager.getInstance().profileInitialized() ? RuntimeCache.getInstance().getProfile() : null;

            String placeTitle;
            String placeAddr;
            // With filial id 12 and place name "Cafe", the title becomes "12, Cafe"; a missing
            // profile or filial gives "".
            String placeName = profile != null && profile.getFilial() != null ? Integer.toString(profile.getFilialId()) + ", " + profile.getPlaceName() : "";

            placeTitle = placeName;

            placeAddr = profile != null ? profile.getFullAddress() : "";

            mainView.updateTitle(placeTitle, placeAddr);
        }
    }

    /** Update main fragment, this can be called in background thread */
    public MainViewPlayerInfo updateViewPlayer() throws Throwable {
        ThreadType.checkNoVisualThread();

        // Stays null unless the view is visible, so callers can tell from the result whether the
        // view was updated.
        MainViewPlayerInfo mainViewPlayerInfo = null;
        if (mainView != null && mainView.isVisible()) {
            mainViewPlayerInfo = new MainViewPlayerInfo(Provider.getAppWrapper().getPlayer());

            mainView.showPlayerFragment(mainViewPlayerInfo);
        }

        return mainViewPlayerInfo;
    }

    /**
     * Update player position indicator.
     * This can be called in background thread.
     *
     * @throws Throwable
     */
    public void updateViewPlayerPositionAsSafe() throws Throwable {
        ThreadType.checkNoVisualThread();

        // Sends the current time and pure duration; with no player it sends 0 and 0 so the
        // indicator resets.
        if (mainView != null && mainView.isVisible()) {
            CustomPlayer player = Provider.getAppWrapper().getPlayer();

            if (player != null) {
                mainView.updatePlayerPosition(player.getCurrentTimeMsec(),
                        player.getPureDuration());
            } else {
                mainView.updatePlayerPosition(0, 0);
            }
        }
    }

    /**
     * Update statuses, this can be called in background thread.
     * @throws Throwable
     */
    public void updateViewStatuses() throws Throwable{
        // Builds the status list in a fixed order: date, IP, network, update, player stat, up time
        // and disk. The last constructor argument is the warning flag. Before AppManager is
        // initialized, the last four are sent with empty values and no warning.
        if(mainView != null && mainView.isVisible()) {
            Session session;

            ArrayList<MainViewStatusInfo> statuses;

            statuses = new ArrayList<>();

            String title = "";
            boolean isWarning = false;

            Calendar date = Calendar.getInstance();
            // The date is flagged when the system calendar's year is before 1980.
            statuses.add(new MainViewStatusInfo(MainViewStatusInfoType.STATUS_DATE,
                    "", DateFormatter.formatDateTimeTitle(Localization.instance, date.getTime()), date.get(Calendar.YEAR) < 1980));

            // ip
            statuses.add(new MainViewStatusInfo(MainViewStatusInfoType.STATUS_IP,
                    Localization.getString(StringKeyFm.ip_status_title),
                    NetUtils.getCachedIPAddress() + ":" + Config.getInstance().getPort(),
                    false));

            // check time of last working connect to cloud
            statuses.add(new MainViewStatusInfo(MainViewStatusInfoType.STATUS_NETWORK,
                    Localization.getString(StringKeyFm.network_status_title),
                    LastDatetimeFormatter.format(new Date(NetUtils.lastOnlineTime)),
                    !AppManager.getInstance().isOnline()));


            if (AppManager.getInstance().initialized()) {
                session = Session.getInstance();

                // state for last update
                Date lastUpdateDate = new Date(session.lastUpdateClientTime);
                // Flagged when the last update time differs from now by more than 7 * 24 * 60 * 60
                // * 1000 = 604,800,000 ms (7 days). Math.abs makes a time in the future count too.
                statuses.add(new MainViewStatusInfo(MainViewStatusInfoType.STATUS_UPDATE,
                        Localization.getString(StringKeyFm.check_update_status_title),
                        LastDatetimeFormatter.format(lastUpdateDate),
                        Math.abs(System.currentTimeMillis() - lastUpdateDate.getTime()) > 7 * 24 * 60 * 60 * 1000));

                // check time last update playerStat from Session
                long pastTime = System.currentTimeMillis() - session.playbackTimeSinceLastUpdate;
                // pastTime is now minus playbackTimeSinceLastUpdate. It is flagged above 100 *
                // ONE_DAY = 8,640,000,000 ms, that is 100 days.
                statuses.add(new MainViewStatusInfo(MainViewStatusInfoType.STATUS_PLAYER_STAT,
                        Localization.getString(StringKeyFm.stat_update_status_title),
                        LastDatetimeFormatter.format(pastTime), pastTime > 100 * ONE_DAY));

                // up time
                statuses.add(new MainViewStatusInfo(MainViewStatusInfoType.STATUS_UP_TIME,
                        Localization.getString(StringKeyFm.up_time_status),
                        LastDatetimeFormatter.format(AppManager.getInstance().getUpTime()), false));
                // check free disk space
                long freeSize = CacheManager.getInstance().getCachedFreeSpaceInBytes();
                // Flagged when free space is below (1 * 100) << 20 = 104,857,600 bytes, which is
                // 100 MiB.
                statuses.add(new MainViewStatusInfo(MainViewStatusInfoType.STATUS_DISK,
                        Localization.getString(StringKeyFm.cache_size_status_title),
                        String.format(Localization.getString(StringKeyFm.cache_size_status), SizeFormatter.format(freeSize)),
                        freeSize < (1 * 100) << 20));
            } else { // app is not initialized yet, so no session data
                // state for last update
                statuses.add(new MainViewStatusInfo(MainViewStatusInfoType.STATUS_UPDATE,
                        Localization.getString(StringKeyFm.check_update_status_title),
                        "", false));

                // check time last update playerStat from Session
                statuses.add(new MainViewStatusInfo(MainViewStatusInfoType.STATUS_PLAYER_STAT,
                        Localization.getString(StringKeyFm.stat_update_status_title),
                        "", false));

                // up time
                statuses.add(new MainViewStatusInfo(MainViewStatusInfoType.STATUS_UP_TIME,
                        Localization.getString(StringKeyFm.up_time_status),
                        "", false));
                // check free disk space
                statuses.add(new MainViewStatusInfo(MainViewStatusInfoType.STATUS_DISK,
                        Localization.getString(StringKeyFm.cache_size_status_title),
                        "", false));
            }

            if (mainView != null) {
                mainView.updateStatuses(statuses);
            }
        }
    }

    /**
     * Guard so that at most one background notification-button update is pending at a time.
     */
    private boolean updateNotificationsButtonWhenNewAlertsComeInExec = false;

    /**
     * Update (show) alerts (error and warnings etc), this can be called in background thread.
     */
    public void updateViewAlerts(){
        // Runs only for a visible view. System alerts are refreshed first; only error and warning
        // alerts are then collected from the alert map. Each cache step has its own try, so a
        // cache failure neither blocks the other cache nor the final update of the view.
        if (mainView != null && mainView.isVisible()) {
            // CHECK SYSTEM ALERTS
            ApplicationAlertsMonitor.updateSystemAlerts();

            Map<ApplicationAlertsEnum, Alert> alertsMap = Provider.getAppWrapper().getAlerts().getAllAlerts();
            final ArrayList<Alert> alerts = new ArrayList<>();

            for (Alert alert : alertsMap.values()) {
                // only errors and warnings are shown
                if (alert.subtype != ApplicationAlertsType.TYPE_ERROR && alert.subtype != ApplicationAlertsType.TYPE_WARNING) {
                    continue;
                }

                alerts.add(alert);
            }

            // sort by create time
            Collections.sort(alerts, (lhs, rhs) -> Long.compare(lhs.createTime, rhs.createTime));

            if (Provider.getAppWrapper().getApplicationAlertsCache() != null) {
                try {
                    Provider.getAppWrapper().getApplicationAlertsCache().addAll(alerts);

                    // The button update runs in the background only when the cache reports new
                    // alerts and no earlier update is still running.
                    if (Provider.getAppWrapper().getApplicationAlertsCache().isNewAlerts() &&
                            !updateNotificationsButtonWhenNewAlertsComeInExec) {
                        updateNotificationsButtonWhenNewAlertsComeInExec = true;

                        AsyncRXTask.doInBackgroundAsSafe(() -> {
                            try {
                                mainView.updateNotificationsButtonWhenNewAlertsCome(true);
                            } finally {
                                updateNotificationsButtonWhenNewAlertsComeInExec = false;
                            }
                        });
                    }
                } catch (Throwable t) {
                    getAppLogger().logError(TAG, "", t);
                }
            }

            if (Provider.getAppWrapper().getApplicationAlertsHistoryCache() != null) {
                try {
                    Provider.getAppWrapper().getApplicationAlertsHistoryCache().addAll(alerts);
                } catch (Throwable t) {
                    getAppLogger().logError(TAG, "", t);
                }
            }

            if (mainView != null) {
                mainView.updateAlerts(alerts);
            }
        }
    }

    /** Update sound options at all visible forms. This can be called in the background thread.
     *
     * @throws Throwable
     */
    public void updateSoundOptionsAtForms() throws Throwable{
        // Must run off the visual thread; the sound options are forwarded only when a view exists.
        ThreadType.checkNoVisualThread();

        if (mainView != null) {
            mainView.updateSoundOptionsAtForms();
        }
    }

    public void showOrHideInformationContainer() {
        // Does nothing when no view is attached.
        if (mainView != null) {
            mainView.showOrHideInformationContainer();
        }
    }

    //========================
    // dependencies
    //========================

    protected static IAppLogger getAppLogger() { return Provider.getAppLogger();}
    /**
     * These dependencies are looked up through Provider on every call, so they always reflect what
     * the app wrapper currently holds.
     */
    protected VisualUtils getVisualUtils(){ return Provider.getPlatformWrapper().getVisualUtils(); }
    protected ObjectMapper getJacksonMapper() { return Provider.getAppWrapper().getJacksonMapper(); }


    @Override
    public void updateTotalMainQueueInFormsInBackThread() throws Throwable {
        // Like the three methods below: off the visual thread only, and forwarded only when a view
        // exists and the player exists and is not blocked.
        ThreadType.checkNoVisualThread();

        CustomPlayer player = Provider.getAppWrapper().getPlayer();
        if (mainView != null && player != null && !player.isBlocked()) {
            mainView.updateTotalMainQueueInFormsInBackThread();
        }
    }

    @Override
    public void updatePlaylistsInBackThread() throws Throwable {
        // Same guard as the queue update, applied to playlists.
        ThreadType.checkNoVisualThread();

        CustomPlayer player = Provider.getAppWrapper().getPlayer();
        if (mainView != null && player != null && !player.isBlocked()) {
            mainView.updatePlaylistsInBackThread();
        }
    }

    @Override
    public void updateAnnouncesInBackThread() throws Throwable {
        // Same guard as the queue update, applied to announces.
        ThreadType.checkNoVisualThread();

        CustomPlayer player = Provider.getAppWrapper().getPlayer();
        if (mainView != null && player != null && !player.isBlocked()) {
            mainView.updateAnnouncesInBackThread();
        }
    }

    @Override
    public void updateTracksHistoryInBackThread() throws Throwable {
        // Same guard as the queue update, applied to track history.
        ThreadType.checkNoVisualThread();

        CustomPlayer player = Provider.getAppWrapper().getPlayer();
        if (mainView != null && player != null && !player.isBlocked()) {
            mainView.updateTracksHistoryInBackThread();
        }
    }

    /**
     * initRunnable and finishLoadingRunnable enqueue their visual work through this provider
     * rather than posting it on mainHandler.
     */
    protected VisualUpdaterProvider getVisualUpdaterProvider() { return Provider.getAppWrapper().getVisualUpdaterProvider(); }
}
