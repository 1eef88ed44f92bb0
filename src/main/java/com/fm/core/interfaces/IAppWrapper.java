/*
 * A single access point for the application's shared services: two abstract getters every
 * implementer supplies, and defaults for everything else that throw UnsupportedOperationException
 * naming the runtime class. An implementer therefore compiles with only the two getters, and a
 * wrong call shows up at run time rather than at compile time. A caller that needs the database,
 * the player or the bus must hold a full wrapper. Initialisation is spread over initPart1,
 * initPart2, initProfileWithAdditionalActions and partInitForServitorClasses; nothing here
 * enforces their order, and each default throws before doing any of the work.
 */
package com.fm.core.interfaces;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.PlayerTrack;
import com.fm.jdbc.DbApi;
import com.fm.lib.api.FmApiClient;
import com.fm.lib.api.model.PrivateSession;
import com.fm.lib.api.model.Session;
import com.fm.lib.app.AppLoader;
import com.fm.lib.app.MainViewPresenter;
import com.fm.lib.cache.PrivatePreferences;
import com.fm.lib.communication.eventbus.Event;
import com.fm.lib.communication.eventbus.EventBus;
import com.fm.lib.core.QueuesWrapper;
import com.fm.lib.log.PlaybackLogger;
import com.fm.lib.platform.PlatformWrapper;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.service.BackgroundTaskManager;
import com.fm.lib.service.DownloadService;
import com.fm.lib.service.VisualUpdaterProvider;
import com.fm.lib.service.WebSocketClientProvider;
import com.fm.lib.service.downloadQueue.DownloadQueue;
import com.fm.lib.utils.ApplicationAlerts;
import com.fm.lib.utils.ApplicationAlertsCache;
import com.fm.lib.utils.ApplicationAlertsHistoryCache;
import com.fm.libcore4all.core.interfaces.IAppLogger;

/**
 * The application-wide service holder as the modules see it.
 * <p>
 * Every implementation gives the Jackson mapper and the main view presenter (this is all the
 * queue module's adapter in QhModuleInit forwards). The remaining members are offered by the
 * application's own wrapper (AppWrapper); an implementation that does not override one of them
 * refuses it with UnsupportedOperationException.
 */
public interface IAppWrapper {

    /**
     * Abstract, so even the narrowest adapter must return the shared Jackson mapper.
     */
    ObjectMapper getJacksonMapper();

    /**
     * Returns the narrow interface; the concrete MainViewPresenter comes from getMainPresenter,
     * which throws unless overridden.
     */
    IMainViewPresenter getIMainViewPresenter();

    /**
     * Declares Throwable, so callers must catch Throwable rather than Exception; the same applies
     * to initPart2 and initProfileWithAdditionalActions.
     */
    default void initPart1(PlatformWrapper plWrapper) throws Throwable {
        throw new UnsupportedOperationException("initPart1 is not offered by " + getClass().getName());
    }

    default void initPart2(PlatformWrapper plWrapper) throws Throwable {
        throw new UnsupportedOperationException("initPart2 is not offered by " + getClass().getName());
    }

    default PlaybackLogger getPlaybackLogger() {
        throw new UnsupportedOperationException("getPlaybackLogger is not offered by " + getClass().getName());
    }

    /**
     * Every getter from here on has the same shape: the default throws instead of returning null,
     * so a null check on the result cannot detect an adapter that lacks the service.
     */
    default DbApi getDbApi() {
        throw new UnsupportedOperationException("getDbApi is not offered by " + getClass().getName());
    }

    default BackgroundTaskManager getTaskManager() {
        throw new UnsupportedOperationException("getTaskManager is not offered by " + getClass().getName());
    }

    default DownloadQueue getDownloadQueue() {
        throw new UnsupportedOperationException("getDownloadQueue is not offered by " + getClass().getName());
    }

    default QueuesWrapper getQueuesWrapper() {
        throw new UnsupportedOperationException("getQueuesWrapper is not offered by " + getClass().getName());
    }

    default ApplicationAlerts getAlerts() {
        throw new UnsupportedOperationException("getAlerts is not offered by " + getClass().getName());
    }

    default ApplicationAlertsCache getApplicationAlertsCache() {
        throw new UnsupportedOperationException("getApplicationAlertsCache is not offered by " + getClass().getName());
    }

    default ApplicationAlertsHistoryCache getApplicationAlertsHistoryCache() {
        throw new UnsupportedOperationException("getApplicationAlertsHistoryCache is not offered by " + getClass().getName());
    }

    default FmApiClient getApiClient() {
        throw new UnsupportedOperationException("getApiClient is not offered by " + getClass().getName());
    }

    default void initProfileWithAdditionalActions() throws Throwable {
        throw new UnsupportedOperationException("initProfileWithAdditionalActions is not offered by " + getClass().getName());
    }

    default EventBus<Event> getBus() {
        throw new UnsupportedOperationException("getBus is not offered by " + getClass().getName());
    }

    default AppLoader getAppLoader() {
        throw new UnsupportedOperationException("getAppLoader is not offered by " + getClass().getName());
    }

    default MainViewPresenter getMainPresenter() {
        throw new UnsupportedOperationException("getMainPresenter is not offered by " + getClass().getName());
    }

    default CustomPlayer getPlayer() {
        throw new UnsupportedOperationException("getPlayer is not offered by " + getClass().getName());
    }

    /**
     * funcCaller is a String naming the caller; unlike the init steps, this method declares no
     * checked exception.
     */
    default void initCustomPlayerAsSafe(String funcCaller) {
        throw new UnsupportedOperationException("initCustomPlayerAsSafe is not offered by " + getClass().getName());
    }

    /**
     * Gives the current track as a PlayerTrack; only an overriding wrapper can answer, and the
     * default throws rather than returning null.
     */
    default PlayerTrack getCurrentPlayerTrack() {
        throw new UnsupportedOperationException("getCurrentPlayerTrack is not offered by " + getClass().getName());
    }

    default PrivateSession getPrivateSession() {
        throw new UnsupportedOperationException("getPrivateSession is not offered by " + getClass().getName());
    }

    default PrivatePreferences getPrivatePreferences() {
        throw new UnsupportedOperationException("getPrivatePreferences is not offered by " + getClass().getName());
    }

    default DownloadService getDownloadService() {
        throw new UnsupportedOperationException("getDownloadService is not offered by " + getClass().getName());
    }

    default VisualUpdaterProvider getVisualUpdaterProvider() {
        throw new UnsupportedOperationException("getVisualUpdaterProvider is not offered by " + getClass().getName());
    }

    default WebSocketClientProvider getWebSocketClientProvider() {
        throw new UnsupportedOperationException("getWebSocketClientProvider is not offered by " + getClass().getName());
    }

    /**
     * The only setter, so an implementation that overrides both may hand out a different WebSocket
     * provider after a set call.
     */
    default void setWebSocketClientProvider(WebSocketClientProvider webSocketClientProvider) {
        throw new UnsupportedOperationException("setWebSocketClientProvider is not offered by " + getClass().getName());
    }

    default Session getSession() {
        throw new UnsupportedOperationException("getSession is not offered by " + getClass().getName());
    }

    default IAppLogger getAppLogger() {
        throw new UnsupportedOperationException("getAppLogger is not offered by " + getClass().getName());
    }

    /**
     * Declares no exception, but the default still throws UnsupportedOperationException, which is
     * unchecked.
     */
    default void resetIAppLogger() {
        throw new UnsupportedOperationException("resetIAppLogger is not offered by " + getClass().getName());
    }

    /**
     * Returns an IAppLogger, and firstInitPart chooses which of two passes runs; the default
     * throws before either pass.
     */
    default IAppLogger partInitForServitorClasses(PlatformWrapper platformWrapper, boolean firstInitPart) {
        throw new UnsupportedOperationException("partInitForServitorClasses is not offered by " + getClass().getName());
    }
}
