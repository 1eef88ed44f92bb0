/*
 * Builds a debug archive and returns it over HTTP to callers that pass the auth check.
 * DebugCollector writes the archive file, which is read fully into memory and streamed back
 * through the server. The ThreadSleepBreaker given to the collector never throws a stop exception
 * and reports zero sleep per interval. Any Throwable becomes a forbidden response carrying the
 * exception text, and afterwards the file stream is always closed and the collector's zip archives
 * deleted.
 */
package com.fm.lib.web_server.handlers.base;

import com.fm.lib.core.DebugCollector;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class DebugInfoHandler extends AbstractHandler implements RequestHandler {

    private static final String TAG = DebugInfoHandler.class.getName();

    public static final String DEBUG_INFO_HANDLER_URL = "/debuginfo/";
    private static final String MIME_TYPE_AUDIO_MPEGURL = "audio/mpegurl";


    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        // A non-null error response from the auth check is returned unchanged, so a rejected
        // request never triggers archive collection.
        NanoHTTPD.Response result = RequestChecker.start().checkAuth(server, session).getErrorResponse();
        if (result != null) {
            return result;
        }
        FileInputStream fileInputStream = null;
        // Created before the try block so the finally block can delete its archives even when
        // collection throws.
        DebugCollector debugCollector = new DebugCollector();
        try {
            String rootAddr = "http://" + session.getHeaders().get("host");
            String uri = rootAddr + session.getUri();
            session.getParms();
            //http headers are case-insensitive!
            String xSecretKeyHeader = session.getHeaders().get("x-secret-key".toLowerCase());

            String debugArchive = null;
            ThreadSleepBreaker threadSleepBreaker = createThreadSleepBreaker();
            debugArchive = debugCollector.collectInfoAsSafe(threadSleepBreaker);

            // A null archive path makes this constructor throw, which the catch turns into a
            // forbidden response.
            fileInputStream = new FileInputStream(debugArchive);
            // Buffering the whole archive fixes the length passed to serveStream and detaches the
            // response from the file, which the finally block deletes.
            byte[] bytes = FilesUtilsAll.getInstance().convertInputStreamToBytes(getAppLogger(), fileInputStream);
            InputStream stream = new ByteArrayInputStream(bytes);

            result = server.serveStream(session, MIME_TYPE_AUDIO_MPEGURL, stream, bytes.length);

            String message = String.format("x-secret-key present = %s, ", xSecretKeyHeader != null)
                    + String.format("\n debugCollector.collectInfoAsSafe(): debugArchive = %s", debugArchive);
            getAppLogger().logError(TAG, message, null);
        } catch (Throwable ex) {
            // Catching Throwable, Errors included, keeps every failure inside serve as a response.
            getAppLogger().logError(TAG, "", ex);
            String error = ConvertUtils.getInstance().convertThrowableToString(ex);
            result = server.getForbiddenResponse(error);

        } finally {
            // Runs on both success and failure, closing the stream before the archives are
            // removed.
            getFilesUtilsAll().safeCloseCloseable(fileInputStream);
            debugCollector.deleteAllZipArchivesWithLogsAsSafe();
        }

        return result;
    }

    /**
     * Protected so a subclass can supply a breaker that really stops or sleeps.
     */
    protected ThreadSleepBreaker createThreadSleepBreaker() {
        ThreadSleepBreaker threadSleepBreaker = new ThreadSleepBreaker() {
            @Override
            public void throwHandledStopThreadExceptionIfNecessary() throws HandledStopThreadException {
                //nothing
            }

            @Override
            public long sleepForStandardInterval() {
                long sleptMs = 0L;
                //nothing
                return sleptMs;
            }

            @Override
            public void sleepUsingPortions(long sleepForMs) throws Throwable {
                boolean exit = false;
                long totalSleptMs = 0;
                while (exit == false) {
                    throwHandledStopThreadExceptionIfNecessary();
                    long oneSleepingPortionMs = sleepForStandardInterval();
                    totalSleptMs += oneSleepingPortionMs;
                    // With sleepForMs of 0, the first pass totals 0, which is at least 0, so the
                    // loop ends.
                    if (totalSleptMs >= sleepForMs) {
                        exit = true;
                    }
                }//end while
            }
        };

        return threadSleepBreaker;
    }
}
