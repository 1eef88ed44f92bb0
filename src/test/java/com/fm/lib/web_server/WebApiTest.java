/*
 * Drives the local web API end to end over real HTTP connections, one test per group of routes,
 * each ending in a request the handler rejects. Every request goes through the five-argument call
 * helper, which sends optional headers and a body and gathers status, Set-Cookie and body into a
 * Reply; get and the three-argument call only fill in defaults. Replies are then judged by json,
 * which demands HTTP 200 and parses the body, or by assertError, which builds on json. The loaded
 * program in the static app field is shared by all tests, so state one test changes, such as sound
 * volumes, stays visible to the others.
 */
package com.fm.lib.web_server;

import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.utils.NetUtils;
import com.fm.lib.web_server.external.handlers.InitHandlerExternal;
import com.fm.lib.web_server.handlers.InitHandler;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.testsupport.LoadedApp;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The local web API through the program's real FmWebServer (LoadedApp: the desktop program on a free port,
 * loaded behind the licence check from the backend stand-in's data). One test per route group, each with one
 * harmless mistake that the handler answers with its own error. Requests go to 127.0.0.1 (let in without a
 * session by RequestChecker) unless a test needs the session rules; external routes carry x-secret-key.
 * No route here closes, restarts, clears or re-keys the shared program.
 */
public class WebApiTest {

    private static final String SECRET = "stand-in-secret-0042"; // the stand-in's external_secret_key setting
    private static LoadedApp app;

    @BeforeClass
    public static void load() throws Throwable {
        app = LoadedApp.get();
        app.loadBehindLicenceCheck();
    }

    @Test
    public void requestHandlersMapsRegisteredRoutesOnly() {
        assertTrue(RequestHandlers.getHandler("/api/init") instanceof InitHandler);
        assertTrue(RequestHandlers.getHandler("/api/external/init") instanceof InitHandlerExternal);
        // An unregistered path comes back as null rather than throwing, and so does a route name
        // without the /api prefix.
        assertNull(RequestHandlers.getHandler("/api/no_such_route"));
        assertNull(RequestHandlers.getHandler("/api/external/get_info_player_queue")); // registered with null
        assertNull(RequestHandlers.getHandler("/init"));
    }

    @Test
    public void authSessionCookieAndWrongPin() throws Exception {
        String ip = NetUtils.getIPAddress();
        // The session rules only apply away from loopback, so on a machine with no other address
        // the test is skipped, not failed.
        org.junit.Assume.assumeFalse("needs a non-loopback address", ip.startsWith("127.") || ip.equals("localhost"));
        String base = "http://" + ip + ":" + app.webPort;

        Reply noCookie = call(base + "/api/get_player_queue", null);
        assertError(noCookie, 403, "empty header param: token");
        for (String path : new String[]{"/api/get_external_config", "/api/get_auto_update_by_serv_and_ss", "/debuginfo/"}) {
            assertError(call(base + path, null), 403, "empty header param: token");
        }
        // An empty body, unlike null, makes call send a POST with a zero-length body, so these
        // write routes are refused under their own method.
        for (String path : new String[]{"/api/set_auto_update_by_serv", "/api/set_sound_options"}) {
            assertError(call(base + path, ""), 403, "empty header param: token");
        }

        String loginToken = new JSONObject(call(base + "/api/get_login_token", null).body).getString("login_token");
        // The auth value is md5(loginToken + md5(pin)); built from a PIN the program does not
        // hold, it must be refused with the localized PIN error.
        assertError(call(base + "/api/login", null, "login_token", loginToken,
                "auth", StringUtils.md5(loginToken + StringUtils.md5("9999"))), 407, Localization.getString(StringKeyFm.info_message_err_pin));

        loginToken = new JSONObject(call(base + "/api/get_login_token", null).body).getString("login_token");
        // Hashing the program's stored md5Pin the same way gives the correct answer without the
        // PIN ever appearing in clear.
        Reply login = call(base + "/api/login", null, "login_token", loginToken,
                "auth", StringUtils.md5(loginToken + app.appWrapper.getPrivateSession().md5Pin));
        assertEquals(1, new JSONObject(login.body).getInt("success"));
        // Keeps the value between "token=" and the first semicolon, e.g. "token=ab12; Path=/"
        // gives "ab12".
        String token = login.cookie.replaceAll("^token=([^;]*).*$", "$1");
        assertNotEquals(loginToken, token);
        assertEquals(1, json(call(base + "/api/get_player_queue", null, "Cookie", "token=" + token)).getInt("success"));
        // The old login token must now be refused, while the new session token from the cookie is
        // accepted.
        assertError(call(base + "/api/get_player_queue", null, "Cookie", "token=" + loginToken), 403,
                "Access denied, user session not found"); // the login token is renewed into the session token
    }

    @Test
    public void stateRoutesAndUnknownAlert() throws Exception {
        assertEquals("Stand-in Cafe", json(get("/api/get_registration")).getJSONObject("data")
                .getJSONObject("registration").getString("place_name"));
        assertEquals(1, json(get("/api/get_play_status")).getInt("success"));
        assertEquals("/api/external/next_all", json(get("/api/external/init", "x-secret-key", SECRET))
                .getJSONObject("data").getJSONObject("base").getString("nextAll"));
        // A ZIP archive begins with the bytes "PK", which survive the UTF-8 decoding in call.
        assertTrue(get("/debuginfo/").body.startsWith("PK")); // the debug archive
        assertError(get("/api/clear_alert?alert=no_such_alert"), 410, "unknown alert id");
    }

    @Test
    public void playerRoutesAndUnknownTrack() throws Exception {
        assertTrue(json(get("/api/get_sound_options")).getJSONObject("data").getJSONObject("soundOptions").has("volume_general"));
        // numbers, as get_sound_options gives them, in a body sent a moment after the headers, in two pieces
        assertEquals(1, json(call(null, app.webUrl("/api/set_sound_options"),
                "{\"volume_general\":90,\"volume_orders\":60,\"volume_announces\":70,\"volume_main_sound\":80}", 200)).getInt("success"));
        JSONObject sound = json(get("/api/get_sound_options")).getJSONObject("data").getJSONObject("soundOptions");
        // Joining the four volumes into one string makes a failure show all of them at once.
        assertEquals("90 60 70 80", sound.getInt("volume_general") + " " + sound.getInt("volume_orders") + " "
                + sound.getInt("volume_announces") + " " + sound.getInt("volume_main_sound"));
        assertError(get("/api/player_set_track?track_id=999"), 404, "track not found by id [999]");
        // The external route words the same missing-track error differently.
        assertError(get("/api/external/player_set_track?track_id=999", "x-secret-key", SECRET), 404,
                "Track was not found by id [999]");
        // the cached track's playlist, rewritten to be read through the renderer (once the player has a track)
        Reply renderer = get("/renderer/1101.m3u8");
        // Polls every 500 ms for up to 30 s until the renderer answers 200; after that the last
        // reply is checked as it is, with its body as the failure message.
        for (long end = System.currentTimeMillis() + 30_000; renderer.status != 200 && System.currentTimeMillis() < end; ) {
            Thread.sleep(500);
            renderer = get("/renderer/1101.m3u8");
        }
        // Requires an M3U header and segment URIs rewritten to point back through /renderer/1101~.
        assertTrue(renderer.body, renderer.body.startsWith("#EXTM3U") && renderer.body.contains("/renderer/1101~"));
    }

    @Test
    public void queuesAndListsAndUnknownPlaylist() throws Exception {
        JSONObject playlist = json(get("/api/get_playlist_with_tracks?playlist_id=11")).getJSONObject("data");
        assertEquals("Morning Acoustic", playlist.getString("name"));
        // Playlist 11 in the loaded data holds exactly three tracks.
        assertEquals(3, playlist.getJSONArray("track_list").length());
        assertEquals(1, json(get("/api/external/get_week_schedule", "x-secret-key", SECRET)).getInt("success"));
        assertError(get("/api/get_playlist_with_tracks?playlist_id=999"), 404, "playlist not found by id [999]");
    }

    @Test
    public void cacheAndSettingsAndMissingParameter() throws Exception {
        // This route's body is parsed directly rather than through json, so neither its status nor
        // a success field is checked.
        assertEquals("localhost:" + app.backendPort, new JSONObject(get("/api/get_external_config").body).getString("main_domain"));
        // a PUT body, which the server keeps in a temporary file (the default periods, so nothing changes)
        assertEquals("Your data was successs applied!", json(call("PUT", app.webUrl("/api/set_auto_update_by_serv"),
                "{\"enableAutoUpdate\":true,\"periods\":[{\"start\":\"01:00\",\"end\":\"05:00\"}]}", 0)).getString("message"));
        assertError(get("/api/external/remove_track_cache?track_id=999", "x-secret-key", SECRET), 404,
                "track not found by id [999]");
        assertError(get("/api/set_quality"), 410, "empty parameter: quality");
    }

    @Test
    public void keyAndAppRoutesAndMistakes() throws Exception {
        // This route reports its message under "total" rather than "data".
        assertTrue(json(get("/api/get_machine_key")).getJSONObject("total").getString("info_message").startsWith("deviceUID: "));
        assertError(get("/api/set_key"), 410, "empty parameter: key");
        assertError(get("/api/set_key_expt_test?test_pin=1234"), 403, "The field test_pin is incorrect.");
        // A wrong x-secret-key is refused, and the message echoes the value that was received.
        assertError(get("/api/external/shutdown", "x-secret-key", "wrong"), 403,
                "Incorrect header value x-secret-key ! Received value = wrong");
    }

    // ------------------------------------------------------------------ helpers

    private static final class Reply {
        /**
         * The HTTP status code, read before either stream is opened.
         */
        int status;
        String body;
        /**
         * The raw Set-Cookie header, or null when the reply sets none.
         */
        String cookie;
    }

    /**
     * No body, so this is a GET; headers are name/value pairs, e.g. "x-secret-key", SECRET.
     */
    private static Reply get(String path, String... headers) throws Exception {
        return call(app.webUrl(path), null, headers);
    }

    /**
     * Takes a full URL, so authSessionCookieAndWrongPin can aim at a non-loopback address.
     */
    private static Reply call(String url, String body, String... headers) throws Exception {
        return call(null, url, body, 0, headers);
    }

    /**
     * A body goes in two halves, each pauseMs after what went before (streamed, so the headers are sent
     * first); method null is GET, or POST with a body.
     */
    private static Reply call(String method, String url, String body, long pauseMs, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Left null, HttpURLConnection starts as GET and switches to POST once setDoOutput(true)
        // is set for a body.
        if (method != null) {
            connection.setRequestMethod(method);
        }
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        // Pairs are read two at a time; an odd trailing name has no value and is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            // Fixed-length streaming sends the headers with Content-Length and then streams the
            // body instead of buffering it, so the pauses really split its arrival; a 10-byte body
            // goes as 5 then 5, an 11-byte one as 5 then 6.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                Thread.sleep(pauseMs);
                out.write(bytes, 0, bytes.length / 2);
                // Flushing pushes the first half onto the wire before the second pause starts.
                out.flush();
                Thread.sleep(pauseMs);
                out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
            }
        }
        Reply reply = new Reply();
        // Asking for the code sends the request and waits for the reply; the streams are read only
        // after this.
        reply.status = connection.getResponseCode();
        reply.cookie = connection.getHeaderField("Set-Cookie");
        // getInputStream throws for error statuses, so those replies are read from getErrorStream,
        // which may be null; the loop guards against that and try-with-resources skips closing a
        // null.
        try (InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            reply.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Disconnecting in finally releases the connection even when reading fails.
            connection.disconnect();
        }
        return reply;
    }

    private static JSONObject json(Reply reply) {
        // The body is the failure message, so a wrong status shows the server's own text.
        assertEquals(reply.body, 200, reply.status);
        return new JSONObject(reply.body);
    }

    /** The handlers' error form: HTTP 200, success 0, data.errcode, data.errmess. */
    private static void assertError(Reply reply, int errcode, String errmess) {
        // Handlers report errors inside an HTTP 200 reply, so json's status check applies here too
        // before the error fields are read.
        JSONObject object = json(reply);
        assertEquals(reply.body, 0, object.getInt("success"));
        assertEquals(reply.body, errcode, object.getJSONObject("data").getInt("errcode"));
        assertEquals(errmess, object.getJSONObject("data").getString("errmess"));
    }
}
