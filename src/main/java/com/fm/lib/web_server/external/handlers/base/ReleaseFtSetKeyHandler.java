/*
 * Releases the current license key and then sets a new one from the key parameter, waiting for
 * that to finish before replying. After auth, it refuses with 405 while the shared in-progress
 * flag is set, and it validates the key, giving 410 when the key is empty or malformed. It then
 * passes ReleaseKeyHelper.releaseKey a callback that runs
 * SetKeyHandlerExpTest.setKeyProcCoreAfterCheckAsSafe. A one-count latch links that callback to
 * this request thread, and a Model holder carries the callback's response back.
 */
package com.fm.lib.web_server.external.handlers.base;

import com.fm.lib.utils.ReleaseKeyHelper;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.RunnableAsSafe;
import com.fm.libcore4all.core.enums.WaitingResultEnum;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReleaseFtSetKeyHandler extends AbstractHandler implements RequestHandler {
    private static final String TAG = ReleaseFtSetKeyHandler.class.getName();
    /**
     * Static, so every instance of this handler shares one flag, which is read under its own
     * monitor. It is a different field from the one in ReleaseFtSetMachineKeyHandler.
     */
    private static final AtomicBoolean releaseFtSetKeyInProgress = new AtomicBoolean(false);
    /**
     * Upper bound for the wait: 5 * 60 * 1000 = 300000 ms, which is five minutes.
     */
    private final long MAX_WAIT_TIME_MS = 5 * 60 * 1000;

    @Override
    public NanoHTTPD.Response serve(FmWebServer ws, NanoHTTPD.IHTTPSession session) throws Throwable {
        NanoHTTPD.Response result = null;
        {
            RequestChecker requestChecker = RequestChecker.start();
            result = requestChecker.checkAuth(ws, session)
                    .getErrorResponse();
        }
        if (result == null) {
            boolean inProgress=false;
            synchronized (releaseFtSetKeyInProgress){
                inProgress = releaseFtSetKeyInProgress.get();
            }
            if (inProgress) {
                String message = "The action: release old key + clear cache + set new key in progress already!";
                result = ErrorResponse.createHttpResponse(405, message);
            } else {

                String key = session.getParms().get("key");
                if (key == null || key.isEmpty()) {
                    result = ErrorResponse.createHttpResponse(410, "empty parameter: key");
                } else if (!StringUtils.checkLicenseKeyString(key)) {
                    result = ErrorResponse.createHttpResponse(410, String.format("incorrect value for parameter \"key\": %s", key));
                } else {

                    CountDownLatch countDownLatch = new CountDownLatch(1);
                    // The holder starts at null. The callback stores its response there, and that
                    // stored value is what serve finally returns.
                    Model<NanoHTTPD.Response> keySetResponseModel = new Model<>(null);

                    final String key1 = key;
                    RunnableAsSafe actionAfterReleaseKey =
                            new RunnableAsSafe(getAppLogger()
                                    , () -> {
                        try {
                            keySetResponseModel.setObject(SetKeyHandlerExpTest.setKeyProcCoreAfterCheckAsSafe(key1));
                        } catch (Throwable ex) {
                            throw ex;
                        } finally {
                            // Counting down in finally wakes the waiting request thread even when
                            // setting the key throws.
                            countDownLatch.countDown();
                        }
                    });
                    ReleaseKeyHelper.releaseKey(null, actionAfterReleaseKey);
                    WaitingResultEnum waitingResultEnum = ThreadUtils.getInstance()
                            .awaitFtCicleAndMaxWaitTime(countDownLatch, MAX_WAIT_TIME_MS);
                    String message = "ReleaseFtSetKeyHandler: waitingResultEnum = " + waitingResultEnum;
                    getAppLogger().logError(TAG, message, null);
                    result = keySetResponseModel.getObject();
                }
            }
        }
        return result;
    }
}
