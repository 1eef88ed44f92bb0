/*
 * Boots the player as a console program. It picks the application folder, builds the desktop
 * platform wrapper and the library's app wrapper, and registers a shutdown hook before anything
 * starts. It then runs the library's two-phase init on the main thread and connects a console view
 * to the main presenter. The main thread then blocks for good, so the process ends only through
 * System.exit or a signal. Either way the hook runs shutdown, which works through its cleanup
 * steps one at a time.
 */
package com.fm.desktop;

import com.fm.desktop.platform.DesktopPlatformWrapper;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.AppWrapper;
import com.fm.lib.app.MainViewPresenter;
import com.fm.lib.web_server.FmWebServer;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;

/**
 * Starts the player on a plain JVM.
 * <p>
 * Usage: {@code java com.fm.desktop.Main [applicationFolder]} (default {@code ~/.fm-player}). The
 * application folder holds externalConfig.json (backend protocol/mainDomain, local web server
 * port...), the preferences, the database and the cache. The program runs until it is closed: by
 * the local web API (close_app / shutdown), by the library's own restart paths (exit code 2: the
 * host is to start it again) or by Ctrl-C.
 */
public final class Main {

    /**
     * The folder name used under the user's home directory when no folder argument is given.
     */
    public static final String DEFAULT_APP_FOLDER_NAME = ".fm-player";

    private Main() {
    }

    public static void main(String[] args) throws Throwable {
        // A blank or whitespace-only first argument counts as absent and falls back to the home
        // folder.
        File appFolder = args.length > 0 && !args[0].trim().isEmpty()
                ? new File(args[0])
                : new File(System.getProperty("user.home"), DEFAULT_APP_FOLDER_NAME);

        DesktopPlatformWrapper platform = new DesktopPlatformWrapper(appFolder);
        AppWrapper appWrapper = new AppWrapper();
        // Registered before start, so cleanup also runs when start fails partway or when the
        // library calls System.exit. The hook tolerates a presenter that does not exist yet.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> shutdown(platform, appWrapper), "fm-shutdown"));

        // Passes the real standard streams; tests or other hosts can call start with their own
        // streams.
        start(platform, appWrapper, System.in, System.out);

        // stays up until System.exit (close paths of AppManager) or Ctrl-C
        new CountDownLatch(1).await();
    }

    /**
     * Creates the library's classes and sets them going: AppManager.init (wrappers, AppWrapper
     * part 1 and 2), then, on the calling thread (never the UI thread), AppManager.initialize
     * (crypto, session, preferences, system tasks, local web server), then attaches a console view
     * to the main presenter and starts it (the presenter then loads: cache checks, backend init,
     * licence check, profile; retrying on failure).
     *
     * @return the view attached to the presenter
     */
    public static ConsoleMainView start(DesktopPlatformWrapper platform, AppWrapper appWrapper,
                                        InputStream in, PrintStream out) throws Throwable {
        out.println("[start] application folder: " + platform.getAppFolder().getAbsolutePath());

        // init must come before initialize; both run on the calling thread.
        AppManager.getInstance().init(platform, appWrapper);
        AppManager.getInstance().initialize();

        MainViewPresenter presenter = appWrapper.getMainPresenter();
        ConsoleMainView view = new ConsoleMainView(presenter, in, out);
        // The view is attached before start, so the presenter's first updates already have
        // somewhere to go.
        presenter.setMainView(view);
        presenter.start();
        // Reports whether initialize managed to bring the local web server up.
        out.println("[start] started; local web server " + (FmWebServer.started() ? "running" : "not running"));
        return view;
    }

    /**
     * Ctrl-C / exit: stops the presenter, releases the players and the local web server, closes
     * the database. Each step is on its own, so one failure does not skip the rest.
     */
    static void shutdown(DesktopPlatformWrapper platform, AppWrapper appWrapper) {
        try {
            // May be null when shutdown runs before start got this far.
            MainViewPresenter presenter = appWrapper.getMainPresenter();
            if (presenter != null) {
                presenter.stop();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        try {
            AppManager.getInstance().sendLetsDieCmdToSPPlayersAsSafe();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        try {
            FmWebServer.release();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Runs last and outside any catch, so a throw here ends the hook, but only after the other
        // steps have run.
        platform.shutdown();
    }
}
