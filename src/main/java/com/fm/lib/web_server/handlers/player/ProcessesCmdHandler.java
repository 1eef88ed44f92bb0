/*
 * Handles POST requests from a separate player process. The JSON body is parsed into a player
 * state description, the commands the player sent are detached from it, and one timestamp is used
 * to move the player from initializing to active and to update it in the shared PlayersHolder.
 * Only when that update succeeds are the received commands run through the platform's player
 * provider and a JSON command list sent back; otherwise a forbidden response is returned.
 */
package com.fm.lib.web_server.handlers.player;

import com.fm.core.InterProcessCmdFtResults;
import com.fm.core.InterProcessCmdFtResultsFactory;
import com.fm.core.PlayerProcessStateDescr;
import com.fm.core.PlayersHolder;
import org.json.JSONObject;
import com.fm.lib.app.Provider;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.libcore4all.utils.HttpUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProcessesCmdHandler extends AbstractHandler implements RequestHandler  {

    public static final String PROCESSES_CMD_RENDERER_URL = "/processescmd/";

    public static final String TAG = ProcessesCmdHandler.class.getSimpleName();
    private static final String MIME_TYPE_AUDIO_MPEGURL = "audio/mpegurl";

    private static volatile long index = 0;

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response result = null;

        String rootAddr = "http://" + session.getHeaders().get("host");
        String uri = rootAddr + session.getUri();

        InputStream sessionInputStream = session.getInputStream();

        // The request needs a numeric content-length header, because its value is passed as the
        // expected body length. That parse sits outside any try block, so a failure there leaves
        // serve without a response built here.
        HttpUtils.getInstance().waitDataFromInputStreamAsSafe(getAppLogger(), sessionInputStream);
        String jsonByClient  = getFilesUtilsAll().convertPOSTInputStreamToString(getAppLogger(), sessionInputStream
                , Long.parseLong(session.getHeaders().get("content-length")));


        PlayerProcessStateDescr playerProcessStateDescr = PlayerProcessStateDescr.createByJsonAsSafe(
                getAppLogger(), Provider.getAppWrapper().getJacksonMapper(), jsonByClient);

        // The commands are taken off the descriptor before it reaches PlayersHolder, so the stored
        // player state carries an empty list instead of the incoming commands. A descriptor that
        // failed to parse gives null here.
        List<InterProcessCmdFtResults> receivedCmds = takeCmdsAndResetThey(playerProcessStateDescr);

        // One timestamp feeds both holder calls, so the move and the update record the same
        // last-communication time.
        long lastCommunicationTime = System.currentTimeMillis();

        getPlayersHolder().movePlayerFromInitializingToActiveAsSafe(getAppLogger(), playerProcessStateDescr, lastCommunicationTime);

        // A false result means the holder did not accept this process, which leads to the
        // forbidden branch below.
        boolean successUpdated = getPlayersHolder().updatePlayerByProcessesCmdHandlerAsSafe(getAppLogger(), playerProcessStateDescr, lastCommunicationTime);

        if (successUpdated) {

            // Nothing is added to this list in this method, so the reply is the JSON form of an
            // empty command list.
            List<InterProcessCmdFtResults> commandsToSend = new ArrayList<>();
            try {
                //1. Exec commands received from player
                Provider.getPlatformWrapper().getISPPlayerProvider().execCmdsByPlayerProcessAsSafe(receivedCmds);

                //2. Return commands to send to player

                JSONObject jsonObject = InterProcessCmdFtResults.convertCommandsToJsonObject( Provider.getAppWrapper().getJacksonMapper(), commandsToSend);

                // The length given to serveStream is the UTF-8 byte count, not the character
                // count: a two-character string with one "é" gives 3 bytes.
                byte[] data = jsonObject.toString().getBytes(StandardCharsets.UTF_8.name());

                InputStream stream = new ByteArrayInputStream(data);
                result = server.serveStream(session, MIME_TYPE_AUDIO_MPEGURL, stream, data.length);

            } catch (Throwable ex) {
                String error = getConvertUtils().convertThrowableToString(ex);
                getAppLogger().logError(TAG, error, null);
                result = server.getForbiddenResponse(error);
            } finally {
                // Runs after both success and failure, so outdated commands are pruned from the
                // holder on every accepted request.
                getPlayersHolder().clearOutDatedCommandsInPlayers();
            }
        } else {
            String error = "You is some old made separate process. You do not belong to me !";
            result = server.getForbiddenResponse(error);
        }

        return result;
    }

    /**
     * Subclasses can override this to supply another factory instance.
     */
    protected InterProcessCmdFtResultsFactory getInterProcessCmdFtResultsFactory() {
        return InterProcessCmdFtResultsFactory.getInstance();
    }

    /**
     * Subclasses can override this to supply another holder. serve reaches the singleton only
     * through this method.
     */
    protected PlayersHolder getPlayersHolder(){
        return PlayersHolder.getInstance();
    }

    /**
     * Echo variant: returns the raw request body with the server's epoch milliseconds and
     * formatted date as JSON, and turns any failure into a forbidden response.
     */
    protected NanoHTTPD.Response test1(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response result = null;
        try{
            InputStream sessionInputStream = session.getInputStream();
            String jsonByClient  = getFilesUtilsAll().convertPOSTInputStreamToString(getAppLogger(), sessionInputStream
                , Long.parseLong(session.getHeaders().get("content-length")));

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("client_request", jsonByClient);
            jsonObject.put("server_system.currentTimeMillis()", System.currentTimeMillis());
            jsonObject.put("server_new_Date()", getConvertUtils().convertDateToStr(new Date()));

            String anyTextInJsonStr = jsonObject.toString();
            byte[] data = anyTextInJsonStr.getBytes(StandardCharsets.UTF_8.name());

            InputStream stream = new ByteArrayInputStream(data);
            result = server.serveStream(session, MIME_TYPE_AUDIO_MPEGURL, stream, data.length);

        } catch (Throwable ex) {
            String error = getConvertUtils().convertThrowableToString(ex);
            getAppLogger().logError(TAG, error, null);
            result = server.getForbiddenResponse(error);
        }

        return result;
    }

    /**
     * Returns the descriptor's command list and replaces it with a new empty list, so each command
     * is handed out once per request. A null descriptor returns null.
     */
    protected List<InterProcessCmdFtResults> takeCmdsAndResetThey(PlayerProcessStateDescr playerProcessStateDescr) {
        List<InterProcessCmdFtResults> receivedCmds = null;
        if (playerProcessStateDescr != null) {
            receivedCmds =  playerProcessStateDescr.getCommandsFtResults();

            playerProcessStateDescr.setCommandsFtResults(new ArrayList<InterProcessCmdFtResults>());
        }
        return receivedCmds;
    }
}
