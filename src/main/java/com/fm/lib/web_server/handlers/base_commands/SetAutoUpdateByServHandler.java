/*
 * Handles a request that sets the by-serv auto-update group. It checks auth, parses the JSON POST
 * body into AutoUpdateInfoByServOrSS, converts it to an AutoUpdateGroup and stores it in the
 * runtime config under "AUTO_UPDATE_GROUP_BY_SERV". It then reads the stored group back and
 * compares it with the request to confirm the write, replying 200 with a JSON message or 500
 * otherwise.
 */
package com.fm.lib.web_server.handlers.base_commands;

import com.fm.core.AutoUpdateGroup;
import com.fm.core.AutoUpdateInfoByServOrSS;
import com.fm.core.AutoUpdateSettings;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.libcore4all.utils.CompareUtils;

import fi.iki.elonen.NanoHTTPD;

public class SetAutoUpdateByServHandler extends AbstractHandler implements RequestHandler {

    private static final String TAG = SetAutoUpdateByServHandler.class.getName();

    @Override
    public NanoHTTPD.Response serve(FmWebServer fmWebServer, NanoHTTPD.IHTTPSession session) {

        // The auth check runs before the body is read, so unauthenticated requests get the
        // checker's error reply and change nothing.
        NanoHTTPD.Response errorResponse = RequestChecker.start()
                .checkAuth(fmWebServer, session)
                .getErrorResponse();

        if (errorResponse != null) {
            return errorResponse;
        }

        NanoHTTPD.Response ret = null;
        try {
            String jsonAsStrPost = parsePostBody(session);
            // A null body throws here, and the catch below turns it into a 500 reply.
            jsonAsStrPost.length();
            AutoUpdateInfoByServOrSS autoUpdInfo = getObjectMapper().readValue(jsonAsStrPost, AutoUpdateInfoByServOrSS.class);

            AutoUpdateGroup autoUpdateGroup = AutoUpdateInfoByServOrSS.convertToAutoUpdateGroup(autoUpdInfo);
            getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper("AUTO_UPDATE_GROUP_BY_SERV", autoUpdateGroup, false);

            // The group is read back from the config rather than reused from the request, so the
            // check below tests what was actually stored.
            AutoUpdateSettings autoUpdateSettings = getRuntimeCache().getConfigSetting().getAutoUpdateSettings();
            AutoUpdateGroup autoUpdateGroupReaded = autoUpdateSettings.getAutoUpdateGroupByServ();
            // The write counts as applied only if the enable flag matches and both period lists
            // hold exactly the same records.
            boolean isChangeSuccessApplied = (autoUpdateGroupReaded.isEnableAutoUpdate() == autoUpdInfo.enableAutoUpdate) &&
                    CompareUtils.getInstance().isContainsExactlyRecsInTwoList(autoUpdateGroupReaded.getAutoUpdPeriods(), autoUpdInfo.periods);
            if (isChangeSuccessApplied) {
                ret = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK
                        , "application/json"
                        , "{\"message\":\"Your data was successs applied!\"}");
            } else {
                ret = ErrorResponse.createHttpResponse(500, "Error: something wrong! Your data is not applied!");
            }
        } catch (java.lang.Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
            final String errAsStr = getConvertUtils().convertThrowableToString(ex);
            ret = ErrorResponse.createHttpResponse(500, "Error: something wrong!\n" + errAsStr);
        }

        return ret;
    }
}
