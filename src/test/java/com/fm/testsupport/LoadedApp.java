/*
 * Builds the single running program shared by the tests, and brings it past the point where
 * loading would need a licence answer. The constructor picks the ports and starts BackendStandIn
 * and its WebSocket. It then writes externalConfig.json so the program talks to them, and
 * initialises AppManager on the desktop platform with a console view that gets no typed input.
 * loadBehindLicenceCheck must be called after get(). It replays the loading steps, partly through
 * private methods reached by reflection, and waits for the player queue. Its loaded flag makes
 * every later call return at once.
 */
package com.fm.testsupport;

import com.fm.lib.api.model.CommandResponse;
import com.fm.cache.start.CacheManager;
import com.fm.core.RequestTCQftResult;
import com.fm.core.enums.ClearCacheEventInitiator;
import com.fm.core.UpdateResponse;
import com.fm.lib.api.FmApiClient;
import com.fm.lib.app.AppLoader;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.core.ProcessParams;
import com.fm.lib.service.tasks.PlayBackStatisticSenderTask;
import com.fm.lib.updater.DataUpdater;
import com.fm.libcore4all.core.Model;
import com.fm.core.enums.ScheduleTypeEnum;
import com.fm.desktop.ConsoleMainView;
import com.fm.desktop.platform.DesktopPlatformWrapper;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.AppWrapper;
import com.fm.lib.app.MainViewPresenter;
import com.fm.lib.command_executors.UpdateScheduleCommandExecutor;
import com.fm.lib.config.Config;
import com.fm.lib.service.tasks.AllSchedulesUpdaterTask;
import com.fm.lib.service.tasks.CheckUpdateTask;
import com.fm.lib.service.tasks.DownloadQueueTask;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.stubs.backend.BackendStandIn;
import com.fm.utils.CacheUtils;

import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Shared test fixture: the real program classes on the desktop platform in a temp folder, with the
 * backend stand-in (data folder stubs/data) on a free port, its WebSocket on port+1, and the app's
 * externalConfig.json pointing at it. One per JVM (Provider takes its wrappers once): use {@link #get()}.
 * <p>
 * The start is Main.start without presenter.start(): the presenter's load runs the licence check,
 * which the stand-in always refuses. {@link #loadBehindLicenceCheck()} runs the program's own steps
 * before the check and after a passed one, called directly against the stand-in's data. The update
 * check shares the check URL: when the program runs it (after its interval, at most 10 minutes) the
 * stand-in refuses it and the program restarts, which ends the JVM (exit code 2).
 * <p>
 * By hand: {@code java -cp ... com.fm.testsupport.LoadedApp} (from the project folder) starts, loads
 * and prints the ports.
 */
public final class LoadedApp {

    /** A well-formed key, as typed at the prompt. */
    private static final String TYPED_KEY = "typed-key-0001";
    /**
     * Created on the first get() under the class lock and never reset, so every test in the JVM
     * shares it.
     */
    private static LoadedApp instance;

    public final File appFolder;
    public final int backendPort;
    public final int webPort;
    public final BackendStandIn backend;
    public final DesktopPlatformWrapper platform;
    /**
     * Handed to AppManager.init, so this is the wrapper the running program uses.
     */
    public final AppWrapper appWrapper = new AppWrapper();
    /**
     * Read and written only inside the synchronized loadBehindLicenceCheck.
     */
    private boolean loaded;

    public static synchronized LoadedApp get() throws Throwable {
        if (instance == null) {
            instance = new LoadedApp();
        }
        return instance;
    }

    private LoadedApp() throws Throwable {
        appFolder = Files.createTempDirectory("fm-loaded-app").toFile();
        int port;
        // The backend needs two adjacent ports, HTTP on port and WebSocket on port + 1. The loop
        // retries until port + 1 also binds. Both probes close their sockets, so each port is only
        // known to have been free at the time of the check.
        do {
            port = freePort();
        } while (!isFree(port + 1));
        backendPort = port;
        // The web server port needs no neighbour, so a single free port is enough.
        webPort = freePort();

        // stubs/data is resolved against the working directory. The backend's output goes under
        // the app folder.
        backend = new BackendStandIn(backendPort, new File("stubs/data"), new File(appFolder, "standin-out"));
        backend.start();
        // The private field is looked up by name, so renaming it in BackendStandIn breaks the
        // fixture at this line.
        Field socket = BackendStandIn.class.getDeclaredField("socket"); // started only by its main()
        socket.setAccessible(true);
        ((WebSocketServer) socket.get(backend)).start();

        // With backendPort 5000 and webPort 6000, this gives main_domain "localhost:5000", ws_host
        // "localhost:5001" and port "6000", with the port written as a string.
        String config = "{\"protocol\":\"http\",\"main_domain\":\"localhost:" + backendPort + "\",\"ws_host\":\"localhost:"
                + (backendPort + 1) + "\",\"port\":\"" + webPort + "\",\"enable_web_sockets\":true}";
        Files.write(new File(appFolder, "externalConfig.json").toPath(), config.getBytes(StandardCharsets.UTF_8));

        // Every file the program writes lands under appFolder.
        platform = new DesktopPlatformWrapper(appFolder);
        AppManager.getInstance().init(platform, appWrapper);
        // init must come before initialize, which relies on the platform and wrapper given to
        // init.
        AppManager.getInstance().initialize();
        MainViewPresenter presenter = appWrapper.getMainPresenter();
        // An empty input stream: the console view has nothing typed to read.
        presenter.setMainView(new ConsoleMainView(presenter, new ByteArrayInputStream(new byte[0]), System.out));
    }

    /**
     * What the program runs before the licence check and after a passed one, in its order, once: the
     * key the user typed saved (the check is not asked), AppLoader's cache checks and the runtime cache
     * and config settings from the file cache, backend init, then the profile; the update check's steps
     * after its answer (the check URL, which it shares, is refused by the stand-in): server settings,
     * the ad plan, the week schedules the stand-in serves (as DataUpdater loads them), the download
     * queue rebuild; then "loading done" (player, WebSocket, user tasks) and the main presenter. Returns
     * once the schedules task has built the player queue.
     */
    public synchronized void loadBehindLicenceCheck() throws Throwable {
        if (loaded) {
            return;
        }
        // The key is set on the session first, and every later step runs with it.
        appWrapper.getPrivateSession().setLicenseKey(TYPED_KEY);
        // as if typed before this start: the clean it starts on the cache manager's worker has ended
        CountDownLatch keyApplied = new CountDownLatch(1);
        // The track-id list is empty. The callback releases the latch once the cache manager's
        // worker has finished.
        CacheManager.getInstance().removeTracksFromCacheOnlyAsync(Config.getFileCacheFolder(), new ArrayList<String>(),
                ClearCacheEventInitiator.PrivateSession_setLicenseKey, removed -> keyApplied.countDown());
        // Waits at most 60 s for that clean.
        keyApplied.await(60, TimeUnit.SECONDS);
        // checkAllowLoading is private, so it is reached by reflection. A false result stops the
        // load here.
        Method checkAllowLoading = AppLoader.class.getDeclaredMethod("checkAllowLoading");
        checkAllowLoading.setAccessible(true);
        if (!(Boolean) checkAllowLoading.invoke(appWrapper.getAppLoader())) {
            throw new IllegalStateException("the cache checks before loading failed");
        }
        // Alerts are cleared before the runtime cache is reloaded from the file cache.
        appWrapper.getAlerts().clearAllAlerts();
        RuntimeCache.getInstance().loadFromFileCache();
        // init reports failure by returning false, which is turned into an exception here.
        if (!appWrapper.getApiClient().init()) {
            throw new IllegalStateException("backend init from the stand-in failed");
        }
        appWrapper.initProfileWithAdditionalActions();
        AppManager.getInstance().profileInitialized = true;
        PlayBackStatisticSenderTask.getInstance().addEvent(null);
        // the cache store of a program that has run before (else "loading done" clears the whole cache)
        CacheUtils.getInstance().getCacheAudioFolder(Config.getFileCacheFolder()).mkdirs();

        // One breaker is passed to each step below that takes a ThreadSleepBreaker.
        ThreadSleepBreaker breaker = CheckUpdateTask.getInstance().createThreadSleepBreaker();
        dataUpdaterStep("applySettingsByServerAsSafe", new Class[]{FmApiClient.class}, appWrapper.getApiClient());
        // Collects the ad-plan step's results. The same Model goes both inside ProcessParams and
        // as the step's own argument.
        Model<List<RequestTCQftResult>> requests = new Model<List<RequestTCQftResult>>(new ArrayList<>());
        dataUpdaterStep("loadAnnounceSchedule", new Class[]{ThreadSleepBreaker.class, ProcessParams.class, Model.class},
                breaker, new ProcessParams(new UpdateResponse(), true, requests), requests);
        // Every schedule type is asked for. A type the backend does not serve throws, and that
        // type is skipped.
        for (ScheduleTypeEnum type : ScheduleTypeEnum.values()) {
            CommandResponse response;
            try {
                response = appWrapper.getApiClient().getLastWeekScheduleCommand(type);
            } catch (RuntimeException notServed) {
                continue;
            }
            // A schedule is applied only when the reply succeeded and carries an item with a
            // positive id.
            if (response.success == 1 && response.data != null && response.data.item != null && response.data.item.id > 0) {
                UpdateScheduleCommandExecutor executor = new UpdateScheduleCommandExecutor(
                        UpdateScheduleCommandExecutor.ACTION, response.data.item.id, response.data.item.values);
                // The playlists are prepared from an empty list and then applied for this type,
                // using the shared breaker.
                executor.applyPreparedDataAsSafe(executor.prepareNewPlaylistsFtScheduleAsSafe(new ArrayList<>(), type), type, breaker);
            }
        }
        DownloadQueueTask.getInstance().addEventToReBuild();
        AppManager.getInstance().appLoadingDoneAsSafe();
        appWrapper.getMainPresenter().start(); // with the profile loaded: the view shows the player and follows it
        // the user tasks start staggered: wait for the schedules task's first pass (the player queue)
        long end = System.currentTimeMillis() + 60_000;
        // Polls every 200 ms for up to 60 s. If the director is still null at that point, the load
        // is marked done anyway.
        while (AllSchedulesUpdaterTask.getInstance().getMainScheduleDirector() == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        loaded = true;
    }

    /** One of DataUpdater's steps (private: its entry points all pass the update check first). */
    private static Object dataUpdaterStep(String name, Class<?>[] types, Object... args) throws Throwable {
        // A fresh DataUpdater, made through its private no-argument constructor, for each step. No
        // instance state carries from one step to the next.
        Constructor<DataUpdater> constructor = DataUpdater.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        // getDeclaredMethod needs the exact declared parameter types, which is why each caller
        // passes them.
        Method step = DataUpdater.class.getDeclaredMethod(name, types);
        step.setAccessible(true);
        return step.invoke(constructor.newInstance(), args);
    }

    /** http://127.0.0.1:webPort + path (local: RequestChecker lets it in without a session). */
    public String webUrl(String path) {
        // Always the loopback address, so RequestChecker admits the request without a session.
        return "http://127.0.0.1:" + webPort + path;
    }

    public static void main(String[] args) throws Throwable {
        LoadedApp app = get();
        app.loadBehindLicenceCheck();
        System.out.println("[LoadedApp] folder " + app.appFolder + ", backend stand-in port " + app.backendPort
                + ", web server port " + app.webPort);
        // The main thread joins itself and so never returns. The JVM stays up until it is stopped
        // or the program itself exits.
        Thread.currentThread().join();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port. The socket closes on return, leaving the port
        // unbound.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean isFree(int port) {
        // Binding succeeds only if nothing holds the port. The socket is closed again at once.
        try (ServerSocket ignored = new ServerSocket(port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
