/*
 * Runs an embedded HTTP server on NanoHTTPD's SimpleWebServer as one static instance, which
 * restart replaces and release stops. serve tries the RequestHandlers registry by URI, then fixed
 * path prefixes, and otherwise returns the index page, adding CORS headers to most responses. The
 * server also keeps a token-keyed map of user sessions, and a Runnable scheduled on an RxHandler
 * prunes that map every ten minutes from start until stop. ExtCookie and the static URL helpers
 * build cookies and loopback addresses for it.
 */
package com.fm.lib.web_server;

import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.utils.NetUtils;
import com.fm.lib.utils.handler.RxHandler;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.handlers.base.DebugInfoHandler;
import com.fm.lib.web_server.handlers.player.ProcessesCmdHandler;
import com.fm.lib.web_server.handlers.player.RendererHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.UserSession;
import com.fm.libcore4all.core.interfaces.Handler;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.SimpleWebServer;
import fi.iki.elonen.WebServerPlugin;

import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class FmWebServer extends SimpleWebServer implements WebServerPlugin
{

    private static final String TAG = FmWebServer.class.getName();


    public static String getBaseUrl(String ip)
    {
        return String.format("http://%s:" + Config.getInstance().getPort() + "/index.html", ip);
    }

    /**
     * Writes lock on the map itself, and each session is keyed by its own token field.
     */
    private HashMap<String, UserSession> userSessions = new HashMap<>();
    private File rootDir;

    public UserSession getUserSession(String token)
    {
        return userSessions.get(token);
    }

    @NonNull
    public UserSession createUserSession()
    {
        UserSession newSession = new UserSession();
        synchronized (userSessions)
        {
            userSessions.put(newSession.token, newSession);
        }
        return newSession;
    }

    @Nullable
    public UserSession renewUserSession(@NonNull String token)
    {
        UserSession newSession = null;
        synchronized (userSessions)
        {
            UserSession oldSession = userSessions.remove(token);
            if (oldSession != null)
            {
                // The old entry is removed first and the copy is stored under its own token, so
                // callers should use the returned session's token; an unknown token returns null
                // and leaves the map unchanged.
                newSession = new UserSession(oldSession);
                userSessions.put(newSession.token, newSession);
            }
        }
        return newSession;
    }

    public void killUserSession(@NonNull String token)
    {
        synchronized (userSessions)
        {
            userSessions.remove(token);
        }
    }

    public void killAllUserSessions(@NonNull String excludeToken)
    {
        // The kept session is fetched before the clear so it can be put back; an empty or unknown
        // token clears every session.
        UserSession userSession =  StringUtils.isEmpty(excludeToken) ? null : getUserSession(excludeToken);
        synchronized (userSessions)
        {
            userSessions.clear();
            if(userSession!=null)userSessions.put(userSession.token,userSession);
        }
    }

    private synchronized void killExpiredSessions()
    {
        synchronized (userSessions)
        {
            // Keys are copied to an array first so entries can be removed inside the loop without
            // a ConcurrentModificationException.
            String[] keys = userSessions.keySet().toArray(new String[userSessions.keySet().size()]);
            for (String key : keys)
            {
                UserSession userSession = userSessions.get(key);
                if (userSession != null)
                {
                    int expiredState = userSession.checkExpired();
                    // A state of 0 keeps any session, 2 removes any session, and any other value
                    // removes only unauthorized sessions.
                    if (userSession.authorized || expiredState == 0)
                    {
                        if (expiredState == 2)
                            userSessions.remove(key);
                    }
                    else
                        userSessions.remove(key);
                }
            }
        }
    }

    private static final int EXPIRED_SESSION_GARBAGE_INTERVAL = 10 * 60 * 1000;
    private Handler handler = new RxHandler();
    private Runnable expiredSessionGarbage = new Runnable(){
        @Override
        public void run()
        {
            // Cancelling first keeps just one pending pass even when run is called directly, as
            // start does, while one is already scheduled; the pass then reschedules itself, so the
            // loop lasts until stop cancels it.
            handler.removeCallbacks(expiredSessionGarbage);
            killExpiredSessions();
            handler.postDelayed(expiredSessionGarbage, EXPIRED_SESSION_GARBAGE_INTERVAL);
        }
    };

    private static final String NEW_LINE = "\n";

    private static volatile FmWebServer instance = null;
    private String host;
    private int port;


    public static boolean started()
    {
        return instance != null && instance.started;
    }

    public static void restart()
    {
        if (instance != null && instance.started)
        {
            instance.stop();
            instance = null;
        }

        String ipAddr = NetUtils.getIPAddress();
        // The port setting is a string; Integer.valueOf throws NumberFormatException if it is not
        // a number, and no new server is built.
        String port = Config.getInstance().getPort();

        instance = new FmWebServer(ipAddr, Integer.valueOf(port), Config.getWebServerRoot());
        instance.start();
    }

    public static void release()
    {
        if (instance != null && instance.started)
        {
            instance.stop();
            instance = null;
        }
    }

    public String getHost()
    {
        return this.host;
    }

    public int getPort()
    {
        return this.port;
    }

    /**
     * Becomes true only after super.start succeeds, and false again only after super.stop returns
     * without throwing.
     */
    private boolean started = false;

    public boolean getStarted()
    {
        return started;
    }

    @Override
    public void start()
    {
        started = false;
        try
        {
            instance.userSessions.clear();
            // This first pruning pass also schedules the next one, starting the ten-minute loop.
            expiredSessionGarbage.run();
            super.start();
            started = true;
        } catch (IOException e)
        {
            // A failed start is logged, not thrown; callers see it as started and getStarted
            // returning false.
            getAppLogger().logError(TAG, "Error starting FmWebServer", e);
        }
    }

    @Override
    public void stop()
    {
        try
        {
            // The pruning loop is cancelled before the socket closes; a Throwable from stopping is
            // logged and leaves started unchanged.
            handler.removeCallbacks(expiredSessionGarbage);
            super.stop();
            started = false;
        } catch (Throwable e)
        {
            getAppLogger().logError(TAG, "Error stopping FmWebServer", e);
        }
    }

    protected static IAppLogger getAppLogger()
    {
        return Provider.getAppWrapper().getAppLogger();
    }

    private FmWebServer(String host, int port, File wwwroot)
    {
        // NanoHTTPD binds to all interfaces when its host is null, so the host field is only what
        // getHost reports.
        super(null, port, wwwroot, true);
        this.rootDir = wwwroot;
        this.host = host;
        this.port = port;
        // Registers this object as SimpleWebServer's plugin for the SVG MIME type, so those files
        // are answered through canServeUri and the four-argument serveFile below.
        SimpleWebServer.registerPluginForMimeType(new String[]{"" + ".svg"}, "image/svg+xml", this, null);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response;
        String requestUrl = session.getUri();
        // A registered handler takes priority over every prefix rule below, and only its
        // exceptions are caught here, logged and turned into a 500 carrying the error text without
        // a stack.
        RequestHandler handler = RequestHandlers.getHandler(requestUrl);
        if (handler != null) {
            try {
                response = handler.serve(this, session);
            } catch (Throwable e) {
                String errText = ConvertUtils.getInstance().getExceptionWithoutStack(handler.getClass().getName()+" error", e);
                getAppLogger().logError(TAG, errText, e);
                response = ErrorResponse.createHttpResponse(500, errText);
            }
        } else if (requestUrl.startsWith("/static/")) {
            // Only /static/ paths use SimpleWebServer's own file serving from the web root.
            response = super.serve(session);
        } else if (requestUrl.startsWith("/renderer/")) {
            response = (new RendererHandler()).serve(this, session);
        }else if (requestUrl.startsWith("/debuginfo/")) {
            response = (new DebugInfoHandler()).serve(this, session);
        }else if (requestUrl.startsWith("/processescmd/")) {
            // This branch returns at once, so its response gets none of the CORS headers added
            // below.
            return (new ProcessesCmdHandler()).serve(this, session);
        }
        else{
            // Any other path gets the index page instead of a 404; when no index file exists
            // serveFile gives the not-found response.
            response = serveFile(session, getIndexFile(), "text/html");
        }
        response.addHeader("Access-Control-Allow-Origin", "*");
        response.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
        response.addHeader("Access-Control-Allow-Headers", "Content-Type, Authorization");
        return response;
    }

    @Override
    public Response getNotFoundResponse()
    {
        return super.getNotFoundResponse();
    }

    @Override
    public Response getForbiddenResponse(String s)
    {
        return super.getForbiddenResponse(s);
    }

    Response serveFile(IHTTPSession session, File file, String mime)
    {
        Response res;
        if (file != null && file.exists())
        {
            Map<String, String> header = session.getHeaders();
            try
            {
                // The ETag hashes path, modification time and size, so touching or resizing the
                // file changes it; a client sending the same value as if-none-match gets 304 with
                // an empty body.
                String etag1 = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());
                long fileLen = file.length();
                if (etag1.equals(header.get("if-none-match")))
                {
                    res = this.createResponse(Response.Status.NOT_MODIFIED, mime, "");
                }
                else
                {
                    // If opening the file fails, for instance because it was removed after the
                    // exists check, the IOException branch answers 403.
                    res = this.createResponse(Response.Status.OK, mime, new FileInputStream(file));
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", etag1);
                }
            } catch (IOException ioe)
            {
                res = this.getForbiddenResponse("Reading file failed.");
            }
        }
        else
        {
            res = this.getNotFoundResponse();
        }
        return res;
    }

    public Response serveStream(IHTTPSession session, String mime, InputStream stream, long size) {
        session.getHeaders();
        // The caller's size is sent as Content-Length without checking, so it must match the bytes
        // the stream yields.
        Response res = this.createResponse(Response.Status.OK, mime, stream);
        res.addHeader("Content-Length", "" + size);
        res.addHeader("Access-Control-Allow-Credentials", "true");
        return res;
    }

    private Response createResponse(Response.Status status, String mimeType, String message)
    {
        Response res = new Response(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    private Response createResponse(Response.Status status, String mimeType, InputStream message)
    {
        Response res = new Response(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }
    private File getIndexFile()
    {
        // Takes the first existing name from SimpleWebServer's index file list, in list order, or
        // null when none exists.
        for (String fileName : INDEX_FILE_NAMES)
        {
            File f = new File(rootDir, fileName);
            if (f.exists())
                return f;
        }
        return null;
    }


    public void initialize(Map<String, String> commandLineOptions)
    {

    }

    public boolean canServeUri(String uri, File rootDir)
    {
        // Accepts every URI, so for its registered MIME type this plugin always does the serving.
        return true;
    }

    public Response serveFile(String uri, Map<String, String> headers, IHTTPSession session, File file, String mimeType)
    {
        // The URI and headers are ignored; the file goes through the same ETag handling as the
        // index page.
        return serveFile(session, file, mimeType);
    }

    /**
     * Adds path, domain and HttpOnly attributes to NanoHTTPD's cookie header; the expiry is fixed
     * when the cookie is built, relative to the current time.
     */
    public static class ExtCookie extends Cookie {
        private String path;
        private String domain;
        private boolean httpOnly = false;

        public  ExtCookie(String name, String value, String path, String domain, int calendarField, int expireValue) {
            super(name, value, getHTTPTimeExpire(calendarField,expireValue));
            this.path = path;
            this.domain = domain;
        }
        public  ExtCookie(String name, String value, int expireMinutes) {
            // Expires expireMinutes after construction, e.g. 30 gives half an hour ahead, with
            // path / and no domain attribute; the two-argument form uses one day.
            super(name, value, getHTTPTimeExpire(Calendar.MINUTE,expireMinutes));
            this.path = "/";
            this.domain = null;
        }
        public  ExtCookie(String name, String value) {
            super(name, value, getHTTPTimeExpire(Calendar.DAY_OF_MONTH,1));
            this.path = "/";
            this.domain = null;
        }

        @Override
        public String getHTTPHeader () {
            // Each attribute is appended only when set, after the name, value and expiry written
            // by the parent.
            StringBuilder sb = new StringBuilder(super.getHTTPHeader());

            if (this.path != null) sb.append("; path=").append(this.path);
            if (this.domain != null) sb.append("; domain=").append(this.domain);
            if (this.httpOnly) sb.append("; HttpOnly");

            return sb.toString();
        }

        public static String getHTTPTimeExpire(int calendarField, int value)
        {
            Calendar calendar = Calendar.getInstance();
            // US English day and month names in GMT give the HTTP date form whatever the device's
            // locale and time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            calendar.add(calendarField, value);

            return dateFormat.format(calendar.getTime());
        }

    }

    public static String getUrlForSeparatePlayerProcesses()
    {
        // Loopback addresses that reach the /processescmd/ and /renderer/ branches of serve on the
        // configured port.
        String result = "http://127.0.0.1:" + Config.getInstance().getPort() + "/processescmd/";
        return result;
    }

    public static String getUrlToRenderHlsFiles()
    {
        String result = "http://127.0.0.1:" + Config.getInstance().getPort() + "/renderer/";
        return result;
    }

}
