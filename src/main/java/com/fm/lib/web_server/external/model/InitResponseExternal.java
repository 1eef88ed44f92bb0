/*
 * Describes the external API to a client as a JSON document: the constructor marks the response
 * successful and builds a DataSection, which in turn builds the auth, base and dj sections. Each
 * section is a non-static inner class, so its string fields are built from the enclosing
 * instance's baseAddrApiExternal when the section is created. This gives full endpoint paths such
 * as "/api/external/login". Jackson serializes the public fields, while the prefix itself stays
 * out of the output. The prefix must be set before data is built, and field initializers run
 * before the constructor body, so this holds.
 */
package com.fm.lib.web_server.external.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fm.lib.web_server.model.BaseResponse;

public class InitResponseExternal extends BaseResponse {

	/**
	 * Path prefix shared by every listed endpoint; RequestChecker tests the same literal prefix to
	 * choose secret-key authentication over cookie-token authentication.
	 */
	public final static String API_EXTERNAL_IDENT = "/api/external";

	/**
	 * Hidden from JSON; it is read only by the inner sections while their field initializers run.
	 */
	@JsonIgnore
	private String baseAddrApiExternal = API_EXTERNAL_IDENT;

	public DataSection data;

	
	public InitResponseExternal( ) {

		baseAddrApiExternal = API_EXTERNAL_IDENT;

		// Sets the inherited success field so clients see the call as successful.
		this.success = 1;
		// Must run after baseAddrApiExternal is set, because the sections copy it into their
		// strings at creation; changing the prefix later does not update them.
		this.data = new DataSection();
	}
		
	/**
	 * Groups the three sections under "data"; as an inner class it can only be created through an
	 * InitResponseExternal instance.
	 */
	public class DataSection {
		public AuthSection auth = new AuthSection();
		public BaseSection	  base = new BaseSection();
		public DjSection dj = new DjSection();
	}

	public class AuthSection {
		/**
		 * Defaults to true, telling the client that these endpoints require authentication.
		 */
		public boolean authorization = true;

		public String getLoginToken = baseAddrApiExternal + "/get_login_token"; 
		public String login = baseAddrApiExternal + "/login";
	}
	
	public class BaseSection {
		public String shutdown = baseAddrApiExternal + "/shutdown"; 
		/**
		 * The JSON key comes from the field name (reboot), while the path comes from this string
		 * and ends in /restart.
		 */
		public String reboot = baseAddrApiExternal + "/restart"; 

		public String setKey = baseAddrApiExternal + "/set_key"; 
		public String releaseKey = baseAddrApiExternal + "/release_key"; 
		public String start = baseAddrApiExternal + "/start"; 
		public String stop = baseAddrApiExternal + "/stop"; 
		public String play = baseAddrApiExternal + "/play"; 
		public String pause = baseAddrApiExternal + "/pause"; 
		public String next = baseAddrApiExternal + "/next"; 
		public String nextAll = baseAddrApiExternal + "/next_all"; 
		public String playerSetPosition = baseAddrApiExternal + "/player_set_position"; 
		public String playerSetFade = baseAddrApiExternal + "/player_set_fade"; 
		public String playerSetDurationFade = baseAddrApiExternal + "/player_set_duration_fade"; 
		public String getRegistration = baseAddrApiExternal + "/get_registration"; 
		public String getTodaySchedule = baseAddrApiExternal + "/get_today_schedule"; 
		public String getWeekSchedule = baseAddrApiExternal + "/get_week_schedule"; 
		public String getAdvertsQueue = baseAddrApiExternal + "/get_adverts_queue"; 
		public String getAudioOrderQueue = baseAddrApiExternal + "/get_audio_order_queue"; 
		public String getInformation = baseAddrApiExternal + "/get_information"; 
		public String getStatus = baseAddrApiExternal + "/get_status"; 
		public String getPlaylistWithTracks = baseAddrApiExternal + "/get_playlist_with_tracks";
		public String getTrackInfo = baseAddrApiExternal + "/get_track_info"; 
		public String getPlayerQueue = baseAddrApiExternal + "/get_player_queue"; 
		public String getDownloadQueue = baseAddrApiExternal + "/get_download_queue";
		
		public String getInfoPlayerQueue = baseAddrApiExternal + "/get_info_player_queue";
		public String getInfoDownloadQueue = baseAddrApiExternal + "/get_info_download_queue";

	}	

	/**
	 * Endpoints that change the download queue, the player queue and the cache.
	 */
	public class DjSection {
		public String addTrackDownloadQueue = baseAddrApiExternal + "/add_track_download_queue";
		public String removeTrackDownloadQueue = baseAddrApiExternal + "/remove_track_download_queue"; 
		public String addPlaylistDownloadQueue = baseAddrApiExternal + "/add_playlist_download_queue";
		public String removePlaylistDownloadQueue = baseAddrApiExternal + "/remove_playlist_download_queue"; 
		public String removeDownloadQueue = baseAddrApiExternal + "/remove_download_queue"; 

		public String playerSetTrack = baseAddrApiExternal + "/player_set_track";
		public String addTrackQueue = baseAddrApiExternal + "/add_track_queue"; 
		public String setTrackQueue = baseAddrApiExternal + "/set_track_queue"; 
		public String removeTrackQueue = baseAddrApiExternal + "/remove_track_queue"; 
		public String removeTrackPositionQueue = baseAddrApiExternal + "/remove_track_position_queue"; 
		public String playerSetPlaylist = baseAddrApiExternal + "/player_set_playlist"; 
		public String addPlaylistQueue = baseAddrApiExternal + "/add_playlist_queue"; 
		public String clearPlayerQueue = baseAddrApiExternal + "/clear_player_queue"; 
		public String removeTrackCache = baseAddrApiExternal + "/remove_track_cache"; 
		public String removePlaylistCache = baseAddrApiExternal + "/remove_playlist_cache"; 
		public String clearCache = baseAddrApiExternal + "/clear_cache"; 
		
	}	

}
