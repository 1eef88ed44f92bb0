package com.fm.lib.web_server.external.handlers.player;

import com.fm.core.AnyPlaylist;
import com.fm.core.ApiExternalSetPlayerTrackLogger;
import com.fm.core.CustomPlayerAction;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.CustomPlayerActionSource;
import com.fm.core.enums.CustomPlayerActionType;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.core.QueuesContainer;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.tasks.CustomPlayerOperationsThread;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.SuccessResponse;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.StartEndCode;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.utils.TrackUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

/**
 * This handler puts a track into the over important queue and asks the
 * custom player to play it.
 * If the track was not found in db or is not cached it returns an error.
 * Also, if this track's content type is VIDEO_BACKGROUND it returns an error.
 * If another over important track is still playing, the track is not switched.
 */
public class SetPlayerTrackHandlerExternal extends AbstractHandler implements RequestHandler {

    private static final String TAG = SetPlayerTrackHandlerExternal.class.getName();

    /**
     * Used twice: as the longest wait for the switch result, and as the remaining-time threshold
     * above which another API track blocks the switch.
     */
    private static final long SWITCH_OPERATION_RESULT_MAX_WAIT_TIME_MILLIS = 10_000L;

    private static final String CAN_BREAK_ME_PARAM_NAME = "can_break_me";
    /**
     * Read from the request headers, not from the parameters.
     */
    private static final String CLIENT_IP_PARAM_NAME = "http-client-ip";

    //##########################################################################

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {

        NanoHTTPD.Response errorResponse = RequestChecker.start().checkAuth(server,session)
                .checkSystem()
                .checkPlayerReady()
                .getErrorResponse();
        if(errorResponse != null) return errorResponse;
        //------------------
        NanoHTTPD.Response responseResult = setPlayerTrackCore(server, session);
        //-----------------
        return responseResult;
    }

    //##########################################################################

    /**
     * The main method
     */
    protected NanoHTTPD.Response setPlayerTrackCore(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response responseResult = null;
        String currFuncName = "setPlayerTrackCore: ";
        //------------------
        ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger = createAESetPlayerTrackLoggerBySession(session);
        // The logger is created first so every later step, including errors, is logged for this
        // request.
        apiExtSetPlayerTrackLogger.addInfoToLog(getAppLogger(),currFuncName +
                "setPlayerTrackCore: command was received");
        //------------------
        CustomPlayer player = Provider.getAppWrapper().getPlayer();
        if(player != null) {
            //Reset jack pausing flag, rebuild queues and play next if needed
            boolean resetedRebuilded = player.resetJackPausingFlagFtRebuildQueuesFtPlayNextIfNeed(
                    CustomPlayerActionSource.SET_PLAYER_TRACK_HANDLER_EXTERNAL_serve1);
            // When the call returns false, waits 500 ms before the track lookup.
            if(!resetedRebuilded) {
                sleep(500);
            }
        }
        //-----------------
        Model<NanoHTTPD.Response> responseResultModel = new Model<>(null);
        // A null result means the model already holds the error response to return.
        PlaylistBaseTrack trackToPlay = getTrackByApiExternalSetPlayerTrackLogger(apiExtSetPlayerTrackLogger, responseResultModel);
        if(trackToPlay == null) {
            //here is an error response
            responseResult = responseResultModel.getObject();
        }else {
            //here is track which can be played
            PlayerTrack playerTrack = null;
            AnyPlaylist playlist = null;
            //------------
            playlist = AnyPlaylist.createAnnouncePlaylist(Localization.instance);
            playerTrack = new PlayerTrack(trackToPlay,
                    playlist,
                    PlayerTrackSource.API_EXTERNAL_TRACK,
                    0,
                    0,
                    0,
                    null,
                    null,
                    apiExtSetPlayerTrackLogger,
                    false);
            //-----------
            ContentType contentType = playerTrack.getContentType();
            // Main content goes to the switch; a VIDEO_BACKGROUND track gets 405.
            if(contentType.isMainContent()) {
                responseResult = switchToTrackAsSafe(apiExtSetPlayerTrackLogger, playerTrack);
            }else if(contentType.equals(ContentType.VIDEO_BACKGROUND)) {
                String message =String.format("Track id [%s] no belong to main content. This track belong to VIDEO_BACKGROUND",
                        trackToPlay.ident);
                apiExtSetPlayerTrackLogger.addInfoToLog(getAppLogger(),currFuncName + message);
                responseResult = ErrorResponse.createHttpResponse(405, message);
            }
        }
        //----------
        return responseResult;
    }

    /**
     * Set over important track as safe and get result as web server response
     */
    protected NanoHTTPD.Response switchToTrackAsSafe(ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger,
                                                     PlayerTrack trackToPlay) {
        String currFuncName = "switchToTrackAsSafe: ";
        NanoHTTPD.Response responseResult = null;
        try {
            boolean available = TrackUtils.isAvailableWithLoggingForApiExternal(getAppLogger(),
                    apiExtSetPlayerTrackLogger, trackToPlay.track, RuntimeCache.getInstance());
            if(!available) {
                String message = String.format("Track id [%s] is no available to play.", trackToPlay.track.ident);
                responseResult = ErrorResponse.createHttpResponse(405, message);
            }else {
                // Timing starts after the availability check, so the logged time covers the
                // queuing and the wait of up to about 10 s.
                long startTimeMs = System.currentTimeMillis();
                //Start trying to change to over important track------------------------
                boolean successTryingToChangeTrack = false;
                // If another API track has more than 10 s left, nothing is queued and the result
                // stays false, which gives 405 naming that track.
                boolean playingOtherOverImportantTrack = isPlayingOtherOverImportantTrack();
                // Captured before queuing, so it still holds the track that was playing when the
                // request arrived.
                TotalMainQTrack currTotalMainQTrack = getCustomPlayer().getCurrentTrackAsClone();
                if(!playingOtherOverImportantTrack) {
                    //We can start switch operation
                    apiExtSetPlayerTrackLogger.setStartEndSwitchinOperation(new StartEndCode());
                    apiExtSetPlayerTrackLogger.setSuccessPlayingStart(false);
                    getQueuesContainer().setTrackToOverImportantQueueAsSafe(trackToPlay);
                    //Ask custom player to play it
                    CustomPlayerAction customPlayerAction = new CustomPlayerAction(
                            CustomPlayerActionType.PLAY_TRACK_FROM_OVER_IMPORTANT_QUEUE,
                            CustomPlayerActionSource.SET_PLAYER_TRACK_HANDLER_EXTERNAL_serve2,
                            apiExtSetPlayerTrackLogger);
                    CustomPlayerOperationsThread.getInstance().addEvent(customPlayerAction);
                    //Wait result
                    successTryingToChangeTrack = waitSuccessTryingToChangeTrack(apiExtSetPlayerTrackLogger);
                }
                logTimeFtResult(trackToPlay, apiExtSetPlayerTrackLogger, currTotalMainQTrack, startTimeMs,
                        successTryingToChangeTrack, playingOtherOverImportantTrack);
                //Make Web server response
                if(successTryingToChangeTrack) {
                    apiExtSetPlayerTrackLogger.addInfoToLog(
                            getAppLogger(),currFuncName+"The track was sent to playing successfully.");
                    responseResult = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,
                            "application/json",
                            new SuccessResponse().getAsJson());
                }else {
                    // An empty id means no other track blocked the switch, so the generic message
                    // is used.
                    String otherOverImportantTrackId = getOtherOverImportantTrackId(
                            currTotalMainQTrack, playingOtherOverImportantTrack);
                    String message = "switchToTrackAsSafe: The track was NOT sent to playing.";
                    String messageForResponse = String.format("Track id [%s] is no available to play.", trackToPlay.track.ident);
                    if(!StringUtils.isEmpty(otherOverImportantTrackId)) {
                        message = "switchToTrackAsSafe: The track was NOT sent to playing," +
                                " because other over important track is playing with id = " + otherOverImportantTrackId;
                        messageForResponse = String.format("Track id [%s] is no available to play," +
                                        " because other over important track is playing with id = %s",
                                trackToPlay.track.ident, otherOverImportantTrackId);
                    }
                    apiExtSetPlayerTrackLogger.addInfoToLog(getAppLogger(),message);
                    responseResult = ErrorResponse.createHttpResponse(405, messageForResponse);
                }
                //End trying to change to over important track------------------------
            }
        }catch(Throwable ex) {
            String err = getConvertUtils().convertThrowableToString(ex);
            apiExtSetPlayerTrackLogger.addInfoToLog(getAppLogger(),err);
            Provider.getAppLogger().logError(TAG, err, null);
        }
        return responseResult;
    }

    /**
     * Get custom player instance
     */
    protected CustomPlayer getCustomPlayer() {
        return Provider.getAppWrapper().getPlayer();
    }

    /**
     * Return true if it's playing another over important track.
     * Return false if it's playing main content track or announce.
     */
    protected boolean isPlayingOtherOverImportantTrack() throws Throwable {
        // Only an API external track can block, and only when more than 10 s remain, e.g. 25 000
        // ms left gives true and 8 000 ms gives false.
        boolean playingAnyOverImportantTrack = false;
        CustomPlayer customPlayer = getCustomPlayer();
        boolean apiExtTrackPlaying = customPlayer.isApiExternalTrackPlaying();
        if(apiExtTrackPlaying) {
            long timeBeforeEndMs = customPlayer.getTimeBeforeTrackEnding();
            if(timeBeforeEndMs > SWITCH_OPERATION_RESULT_MAX_WAIT_TIME_MILLIS) {
                playingAnyOverImportantTrack = true;
            }else {
                //Time before ending is at most 10 seconds, so we believe
                //that this track will be ended till we start switching...
                playingAnyOverImportantTrack = false;
            }
        }else {
            playingAnyOverImportantTrack = false;
        }
        return playingAnyOverImportantTrack;
        //----------------------------------------------------------------------
    }

    /**
     * Log time switching player to over important track
     */
    protected void logTimeFtResult(PlayerTrack trackToPlay,
                                   ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger,
                                   TotalMainQTrack currTotalMainQTrack,
                                   long startTimeMs,
                                   boolean successTryingToChangeTrack,
                                   boolean playingOtherOverImportantTrack) {
        long endTimeMs = System.currentTimeMillis();
        long diffMs = endTimeMs - startTimeMs;
        String message = String.format("Switching to over important track [%s] = %s ms",
                trackToPlay.track.ident, diffMs);
        message+="\nsuccessTryingToChangeTrack = " + successTryingToChangeTrack;
        message+="\nplayingOtherOverImportantTrack = " + playingOtherOverImportantTrack;
        // The other track's id is added only when it blocked the switch.
        if(playingOtherOverImportantTrack && currTotalMainQTrack != null) {
            message+="\nOther over important track id = " + currTotalMainQTrack.getPlayerTrack().getTrack().getTrackIdent();
        }
        System.out.println(message);
        apiExtSetPlayerTrackLogger.addInfoToLog(getAppLogger(),message);
    }

    /**
     * Get other over important track id if it's playing
     */
    protected String getOtherOverImportantTrackId(TotalMainQTrack currTotalMainQTrack, boolean playingOtherOverImportantTrack) {
        // Stays "" when no other track blocked the switch or no current track was captured.
        String trackIdent = "";
        if(playingOtherOverImportantTrack && currTotalMainQTrack != null) {
            trackIdent = currTotalMainQTrack.getPlayerTrack().getTrack().getTrackIdent();
        }
        return trackIdent;
    }

    /**
     * Wait switch operation result success trying to change track to over important track
     */
    protected boolean waitSuccessTryingToChangeTrack(ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger) {
        // Sleeps before each check, so the first poll is at 500 ms; a switch finished at 1.2 s is
        // seen at 1.5 s.
        boolean successTryingToChangeTrack = false;
        long startTime = System.currentTimeMillis();
        boolean exit = false;
        while(!exit) {
            ThreadUtils.getInstance().safeSleep(500);
            //check result
            StartEndCode startEndCode = apiExtSetPlayerTrackLogger.getStartEndSwitchinOperation();
            boolean startedAndFinished = startEndCode.isStartedAndFinishedTrue();
            if(startedAndFinished) {
                successTryingToChangeTrack = apiExtSetPlayerTrackLogger.isSuccessPlayingStart();
                exit = true;
            }else {
                //wait
                long diff = (System.currentTimeMillis() - startTime);
                // Gives up once 10 s have passed and returns false; the total wait can reach about
                // 10.5 s.
                if(diff >= SWITCH_OPERATION_RESULT_MAX_WAIT_TIME_MILLIS ) {
                    exit = true;
                }
            }
        }
        return successTryingToChangeTrack;
    }

    /**
     * Get queues container instance
     */
    protected QueuesContainer getQueuesContainer() {
        return Provider.getAppWrapper().getQueuesWrapper().getQueuesContainer();
    }

    /**
     * Return related track instance by track id parameter
     */
    protected PlaylistBaseTrack getTrackByApiExternalSetPlayerTrackLogger(
            ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger,
            Model<NanoHTTPD.Response> responseResultModel) {
        String currFuncName = "getTrackByApiExternalSetPlayerTrackLogger: ";
        PlaylistBaseTrack trackResult = null;
        //------------------
        String trackId = apiExtSetPlayerTrackLogger.getTrackId();
        String message = null;
        // Checks run in order: an empty id gives 410, an unknown id 404, and a track that is not
        // cached 404; the model is set only on failure.
        if(StringUtils.isEmpty(trackId)) {
            message = "empty parameter: track_id";
            apiExtSetPlayerTrackLogger.addInfoToLog(getAppLogger(),currFuncName+message);
            responseResultModel.setObject(ErrorResponse.createHttpResponse(410, message));
            trackResult = null;
        }else {
            //load the track from db
            trackResult = Provider.getAppWrapper().getDbApi().getDbApiRead().getTrackByIdent(trackId);
            if(trackResult == null) {
                message = String.format("Track was not found by id [%s]",trackId);
                apiExtSetPlayerTrackLogger.addInfoToLog(getAppLogger(),currFuncName+message);
                responseResultModel.setObject(ErrorResponse.createHttpResponse(404, message));
                trackResult = null;
            }else {
                //check it's cached
                boolean cached = Provider.getAppWrapper().getDbApi().getDbApiRead().isStreamCached(trackResult);
                if(!cached) {
                    message = String.format("Track with id [%s] is not cached!",trackId);
                    apiExtSetPlayerTrackLogger.addInfoToLog(getAppLogger(),currFuncName+message);
                    responseResultModel.setObject(ErrorResponse.createHttpResponse(404, message));
                    trackResult = null;
                }
            }
        }
        return trackResult;
    }

    /**
     * can_break_me parameter
     */
    protected boolean getCanBreakMeByParamsAsSafe(NanoHTTPD.IHTTPSession session) {
        boolean canBreakMe = false;
        try {
            if(session != null && session.getParms() != null) {
                Map<String,String> map = session.getParms();
                boolean contains = map.containsKey(CAN_BREAK_ME_PARAM_NAME);
                if(contains) {
                    String value = map.get(CAN_BREAK_ME_PARAM_NAME);
                    // A non-integer value throws and is caught below, and the result stays false;
                    // a missing key also gives false.
                    Integer valueAsInt = Integer.valueOf(value);
                    canBreakMe = getConvertUtils().convertIntegerToBoolean(valueAsInt);
                }
            }
        }catch(Throwable ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
        }
        return canBreakMe;
    }

    /**
     * Retrieve client IP from session headers
     */
    protected String getClientIPFromHeadersAsSafe(NanoHTTPD.IHTTPSession session) {
        // Returns "" when the header or the headers map is absent.
        String clientIP = "";
        try {
            if(session != null && session.getHeaders() != null) {
                Map<String,String> map = session.getHeaders();
                boolean contains = map.containsKey(CLIENT_IP_PARAM_NAME);
                if(contains) {
                    clientIP = map.get(CLIENT_IP_PARAM_NAME);
                }
            }
        }catch(Throwable ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
        }
        return clientIP;
    }

    /**
     * Create ApiExternalSetPlayerTrackLogger instance by session
     */
    protected ApiExternalSetPlayerTrackLogger createAESetPlayerTrackLoggerBySession(NanoHTTPD.IHTTPSession session) {
        // The track id is normalized once here, and all later lookups use it from the logger.
        String trackId = TrackUtils.normalizeTrackIdent(session.getParms().get("track_id"));
        //-------------
        boolean canBreakMe = getCanBreakMeByParamsAsSafe(session);
        canBreakMe = false; //the can_break_me value is ignored
        String clientIP = getClientIPFromHeadersAsSafe(session);
        // The request time is taken when the logger is built, before the player reset and the
        // track lookup.
        long requestTime = System.currentTimeMillis();
        //--------------
        ApiExternalSetPlayerTrackLogger result = new ApiExternalSetPlayerTrackLogger(trackId,
                clientIP, canBreakMe, requestTime);
        return result;
    }

}
