/*
 * Runs a full desktop start inside the test JVM, in a temporary app folder. The config makes the
 * web server listen on a free port and points the backend at a second free port that nobody opens.
 * Standard input is a pipe the test writes into. Standard output is copied into a buffer, which
 * waitFor polls for expected lines. The config file must exist before Main.start. Main.start has
 * to return while the app keeps running, so that checkStarted can work against the live app before
 * the finally block stops the presenter and the web server.
 */
package com.fm.desktop;

import com.fm.core.enums.StringKeyFm;
import com.fm.desktop.platform.DesktopCryptoManager;
import com.fm.desktop.platform.DesktopPlatformWrapper;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.AppWrapper;
import com.fm.lib.app.Provider;
import com.fm.lib.utils.NetUtils;
import com.fm.lib.web_server.FmWebServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The desktop start on a plain JVM: it creates the library's real classes on the desktop platform,
 * the local web server answers /api/init on the port set in externalConfig.json, and with no
 * backend reachable the console licence key editor comes up and turns an empty and a malformed
 * typed key into the code's own errors.
 * <p>
 * One start per JVM (Provider takes its wrappers once), so this is a single test.
 */
public class StartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startCreatesRealClassesServesApiInitAndTakesKeysAtThePrompt() throws Throwable {
        File appFolder = tmp.newFolder("app");
        // freePort lets the OS choose an unused port, so parallel runs do not collide on a fixed
        // one.
        int webPort = freePort();
        int deadBackendPort = freePort(); // nothing listens there
        String config = "{\"port\":\"" + webPort + "\",\"protocol\":\"http\",\"main_domain\":\"127.0.0.1:"
                + deadBackendPort + "\"}";
        Files.write(new File(appFolder, "externalConfig.json").toPath(), config.getBytes(StandardCharsets.UTF_8));

        // Bytes written to typed become the app's standard input, in order.
        PipedOutputStream typed = new PipedOutputStream();
        InputStream stdin = new PipedInputStream(typed);
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Tee sends console output both to captured, for waitFor, and to the real System.out, for
        // the test log. Autoflush is on, so each println reaches captured at once.
        PrintStream stdout = new PrintStream(new Tee(captured, System.out), true, "UTF-8");

        DesktopPlatformWrapper platform = new DesktopPlatformWrapper(appFolder);
        AppWrapper appWrapper = new AppWrapper();
        Main.start(platform, appWrapper, stdin, stdout);
        // The finally block runs even when an assertion fails, so the server port is released
        // either way.
        try {
            checkStarted(appFolder, webPort, platform, appWrapper, typed, captured);
        } finally {
            // stop what answers from outside; the JVM ends the rest
            appWrapper.getMainPresenter().stop();
            FmWebServer.release();
        }
    }

    private static void checkStarted(File appFolder, int webPort, DesktopPlatformWrapper platform, AppWrapper appWrapper,
                                     OutputStream typed, ByteArrayOutputStream captured) throws Throwable {
        // the real classes, on the desktop platform
        assertSame(platform, Provider.getPlatformWrapper());
        assertSame(appWrapper, Provider.getAppWrapper());
        // AppManager must be fully initialized and AppWrapper must hold its database API and task
        // manager before the web and console checks below make sense.
        assertTrue(AppManager.getInstance().initialized());
        assertTrue(appWrapper.getDbApi() != null && appWrapper.getTaskManager() != null);
        // Start must have created both the database file and the crypto key file inside the app
        // folder.
        assertTrue(platform.getDatabaseHelper().getFullPathToDatabase().isFile());
        assertTrue(new File(appFolder, DesktopCryptoManager.KEY_FILE_NAME).isFile());
        assertTrue(FmWebServer.started());

        // the local web API on the configured port
        JSONObject init = new JSONObject(get("http://" + NetUtils.getIPAddress() + ":" + webPort + "/api/init"));
        // /api/init must report success as 1 and list the login route among its auth endpoints.
        assertEquals(1, init.getInt("success"));
        assertEquals("/api/login", init.getJSONObject("data").getJSONObject("api").getJSONObject("auth").getString("login"));

        // no backend: the licence key editor comes up; typed keys get the code's own errors
        waitFor(captured, "licence key editor shown", 120_000);
        // An empty line is the first typed key. The expected error text comes from Localization,
        // so the check holds in whatever locale the strings load.
        typed.write("\n".getBytes(StandardCharsets.UTF_8));
        typed.flush();
        // The first wait allows 120 s because the editor appears only after the dead backend has
        // failed. Later replies to typed input get 20 s each.
        waitFor(captured, "licence key error: " + Localization.getString(StringKeyFm.key_empty), 20_000);
        // A key that is not blank but malformed must give key_error, not key_empty.
        typed.write("not a key!\n".getBytes(StandardCharsets.UTF_8));
        typed.flush();
        waitFor(captured, "licence key error: " + Localization.getString(StringKeyFm.key_error), 20_000);
    }

    private static int freePort() throws Exception {
        // Closing the socket frees the port again so the app can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        // Any status other than 200 fails before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes the whole body a single token; an empty body gives "".
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Polls every 200 ms and decodes the whole buffer each time, so text split across several
     * writes still matches. The buffer is never cleared, so text printed at any earlier time also
     * counts.
     */
    private static void waitFor(ByteArrayOutputStream captured, String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (new String(captured.toByteArray(), StandardCharsets.UTF_8).contains(text)) {
                return;
            }
            Thread.sleep(200);
        }
        // On timeout the AssertionError names the missing text and the limit.
        throw new AssertionError("no \"" + text + "\" on the console within " + timeoutMs + " ms");
    }

    /** Writes to both streams. */
    private static final class Tee extends OutputStream {
        private final OutputStream a;
        private final OutputStream b;

        Tee(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public synchronized void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }

        @Override
        public synchronized void write(byte[] buf, int off, int len) throws java.io.IOException {
            a.write(buf, off, len);
            b.write(buf, off, len);
        }
    }
}
