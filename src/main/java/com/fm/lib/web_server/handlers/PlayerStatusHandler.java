/*
 * Returns the player's current track, with its start time and position, as JSON. The request first
 * passes RequestChecker's auth and player checks, and a failing check's error response is returned
 * unchanged. If reading player state throws, the error is logged and serve returns null instead of
 * a response.
 */
package com.fm.lib.web_server.handlers;

import com.fm.core.PlayerTrack;
import com.fm.lib.app.Provider;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.model.PlayerStatusResponse;
import com.fm.lib.web_server.model.TrackResponseObject;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import fi.iki.elonen.NanoHTTPD;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class PlayerStatusHandler implements RequestHandler 
{
	private static final String TAG = PlayerStatusHandler.class.getName();
	
	
	@Override
	public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session)  {

		NanoHTTPD.Response resp = RequestChecker.start().checkAuth(server, session).checkSystem().getErrorResponse();
		if ( null != resp )
			return resp;
		

		NanoHTTPD.Response result = null;
		
		try {
			CustomPlayer player = Provider.getAppWrapper().getPlayer();
			
			PlayerStatusResponse response = new PlayerStatusResponse();
			
			PlayerTrack playerTrack = Provider.getAppWrapper().getCurrentPlayerTrack();
			
			// Position in milliseconds into the current track.
			int playerPosition = (int)player.getCurrentTimeMsec();
			
			// Track start time = now minus the current playback position
			Calendar startTime =  new GregorianCalendar();
			// Example: at 12:00:00 with a position of 90000 ms, the start time is 11:58:30.
			startTime.add(Calendar.MILLISECOND,  -playerPosition);
			
			response.data = new TrackResponseObject(playerTrack,  startTime.getTime(), playerPosition);

			result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,  MIME_JSON, response.getAsJson());
		} catch(Throwable ex) {
			this.getAppLogger().logError(TAG, "", ex);
		}

		return result;
	}
	
	protected IAppLogger getAppLogger(){
		return Provider.getAppLogger();
	}

}
