/*
 * Maps request paths to handler classes and builds a fresh handler object for each lookup. A
 * private constructor fills one shared static map through two registration passes, one for paths
 * under "/api/" and one for paths under "/api/external/". The static getHandler creates that
 * registry the first time it is called, looks the path up exactly as given and instantiates the
 * registered class by reflection. Callers get null whenever the path is unknown, the path is
 * registered without a class, or the class cannot be constructed. Handler classes need a public
 * no-argument constructor so that reflection can build them.
 */
package com.fm.lib.web_server;

import com.fm.lib.web_server.external.handlers.InitHandlerExternal;
import com.fm.lib.web_server.external.handlers.base.CloseAppHandlerExternal;
import com.fm.lib.web_server.external.handlers.base.GetAppInfoShortHandler;
import com.fm.lib.web_server.external.handlers.base.GetBuildConfigFullHandler;
import com.fm.lib.web_server.external.handlers.base.GetExternalConfigHandler;
import com.fm.lib.web_server.external.handlers.base.GetMachineKeyHandler;
import com.fm.lib.web_server.external.handlers.base.GetTrackInfoHandler;
import com.fm.lib.web_server.external.handlers.base.ReleaseFtSetKeyHandler;
import com.fm.lib.web_server.external.handlers.base.ReleaseFtSetMachineKeyHandler;
import com.fm.lib.web_server.external.handlers.base.ReleaseKeyHandler;
import com.fm.lib.web_server.external.handlers.base.RestartHandlerExternal;
import com.fm.lib.web_server.external.handlers.base.SetExternalConfigHandler;
import com.fm.lib.web_server.external.handlers.base.SetKeyHandler;
import com.fm.lib.web_server.external.handlers.base.SetKeyHandlerExpTest;
import com.fm.lib.web_server.external.handlers.base_commands.RemoveCacheHandlerExternal;
import com.fm.lib.web_server.external.handlers.player.NextAllHandlerExternal;
import com.fm.lib.web_server.external.handlers.player.SetPlayerTrackHandlerExternal;
import com.fm.lib.web_server.handlers.InitHandler;
import com.fm.lib.web_server.handlers.PlayerStatusHandler;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.handlers.auth.ChangePinHandler;
import com.fm.lib.web_server.handlers.auth.GetLoginTokenHandler;
import com.fm.lib.web_server.handlers.auth.LoginHandler;
import com.fm.lib.web_server.handlers.auth.ResetPinHandler;
import com.fm.lib.web_server.handlers.base.AdQueueHandler;
import com.fm.lib.web_server.handlers.base.AudioOrderQueueHandler;
import com.fm.lib.web_server.handlers.base.CloseAppHandler;
import com.fm.lib.web_server.handlers.base.DownloadQueueHandler;
import com.fm.lib.web_server.handlers.base.FindTracksHandler;
import com.fm.lib.web_server.handlers.base.GetIncludedServicesHandler;
import com.fm.lib.web_server.handlers.base.GetInformationHandler;
import com.fm.lib.web_server.handlers.base.GetQualityInfoHandler;
import com.fm.lib.web_server.handlers.base.GetRegistrationHandler;
import com.fm.lib.web_server.handlers.base.GetStatusHandler;
import com.fm.lib.web_server.handlers.base.PlayListTracksHandler;
import com.fm.lib.web_server.handlers.base.PlayListsHandler;
import com.fm.lib.web_server.handlers.base.PlayerQueueHandler;
import com.fm.lib.web_server.handlers.base.RestartHandler;
import com.fm.lib.web_server.handlers.base.SrvPlayListTracksHandler;
import com.fm.lib.web_server.handlers.base.SrvPlayListsHandler;
import com.fm.lib.web_server.handlers.base.TodayScheduleHandler;
import com.fm.lib.web_server.handlers.base.WeekScheduleHandler;
import com.fm.lib.web_server.handlers.base_commands.AddDownloadQueueHandler;
import com.fm.lib.web_server.handlers.base_commands.AddPlayerQueueHandler;
import com.fm.lib.web_server.handlers.base_commands.ClearAlertHandler;
import com.fm.lib.web_server.handlers.base_commands.ClearCacheHandler;
import com.fm.lib.web_server.handlers.base_commands.ExportPlaylistsHandler;
import com.fm.lib.web_server.handlers.base_commands.GetAutoUpdateByServAndSSHandler;
import com.fm.lib.web_server.handlers.base_commands.GetDirectoryContentHandler;
import com.fm.lib.web_server.handlers.base_commands.ImportPlaylistHandler;
import com.fm.lib.web_server.handlers.base_commands.RemoveCacheHandler;
import com.fm.lib.web_server.handlers.base_commands.RemoveDownloadQueueHandler;
import com.fm.lib.web_server.handlers.base_commands.RemovePlayerQueueHandler;
import com.fm.lib.web_server.handlers.base_commands.SendCheckUpdateHandler;
import com.fm.lib.web_server.handlers.base_commands.SendSupportRequestHandler;
import com.fm.lib.web_server.handlers.base_commands.SetAutoUpdateBySSHandler;
import com.fm.lib.web_server.handlers.base_commands.SetAutoUpdateByServHandler;
import com.fm.lib.web_server.handlers.base_commands.SetNetworkAllowedHoursHandler;
import com.fm.lib.web_server.handlers.base_commands.SetPlayerQueueHandler;
import com.fm.lib.web_server.handlers.base_commands.SetPlaylistShuffleHandler;
import com.fm.lib.web_server.handlers.base_commands.SetQualityHandler;
import com.fm.lib.web_server.handlers.player.GetSoundOptionsHandler;
import com.fm.lib.web_server.handlers.player.NextHandler;
import com.fm.lib.web_server.handlers.player.PauseHandler;
import com.fm.lib.web_server.handlers.player.PlayHandler;
import com.fm.lib.web_server.handlers.player.PrevHandler;
import com.fm.lib.web_server.handlers.player.SetPlayerFadeHandler;
import com.fm.lib.web_server.handlers.player.SetPlayerPositionHandler;
import com.fm.lib.web_server.handlers.player.SetPlayerTrackHandler;
import com.fm.lib.web_server.handlers.player.SetSoundOptionsHandler;
import com.fm.lib.web_server.handlers.player.StartHandler;
import com.fm.lib.web_server.handlers.player.StopHandler;

import java.util.HashMap;

/**
 * Path-to-handler registry. Nothing outside the class can construct it, so the map is filled only
 * through the constructor that getHandler triggers on first use.
 */
public class RequestHandlers {

    /**
     * Fills both namespaces. The internal and external prefixes differ, so the two passes never
     * overwrite each other's entries, and their order does not change the final map.
     */
    private RequestHandlers(){
        registerHandlers();
        registerHandlersExternal();
    }

    /**
     * Holds the registry built on the first getHandler call. While it is null, the map has not
     * been filled yet.
     */
    private static RequestHandlers instance = null;
    /**
     * Static, so every instance shares one map. Keys are full paths with their prefix, for example
     * "/api/next" or "/api/external/next". Values are raw classes, and some external keys hold
     * null.
     */
    private static HashMap<String, Class> handlerClasses = new HashMap<>();
    /**
     * Returns a new handler for the exact key, or null. For example, "/api/next" yields a new
     * NextHandler. "/api/next?x=1" yields null, because no trimming or parsing happens before the
     * HashMap lookup.
     */
    public static RequestHandler getHandler(String url){
        if(RequestHandlers.instance == null)
            RequestHandlers.instance = new RequestHandlers();

        // Reads the static map through the instance field. The first-call check above is what
        // guarantees the map has already been filled at this point.
        Class<RequestHandler> handlerClass = RequestHandlers.instance.handlerClasses.get(url);
        if(handlerClass != null){
            try{
                // Creates a separate object on every call, so handlers never share instance state
                // between requests. This needs an accessible no-argument constructor on the
                // registered class.
                return handlerClass.newInstance();
            }catch(Exception e){
                // Any failure during construction collapses into null, with nothing logged.
                // Callers cannot tell a failed construction apart from an unregistered path.
                return null;
            }
        }

        // Reached both for paths that were never registered and for external names that were
        // registered with a null class.
        return null;
    }

    /**
     * Registers the "/api/" namespace. It is public, so calling it again simply re-puts the same
     * key-class pairs and leaves the map unchanged. The Russian comments here mark which internal
     * names also have an external counterpart.
     */
    public void registerHandlers(){

        // Authentication entries. The same three classes are registered again in the external
        // pass, so both prefixes reach identical handler types.
        registerHandler("get_login_token", GetLoginTokenHandler.class);
        //ВНЕШНИЙ: get_login_token ^
        registerHandler("init", InitHandler.class);
        //ВНЕШНИЙ: init ^
        registerHandler("login", LoginHandler.class);
        //ВНЕШНИЙ: login ^

        registerHandler("set_key", SetKeyHandler.class);
        //ВНЕШНИЙ: set_key ^
        registerHandler("release_key", ReleaseKeyHandler.class);
        // These key-management and configuration entries exist only under "/api/". The external
        // pass registers set_key and release_key but none of these.
        registerHandler("release_and_set_key", ReleaseFtSetKeyHandler.class);
        registerHandler("release_and_set_machine_key", ReleaseFtSetMachineKeyHandler.class);
        registerHandler("get_machine_key", GetMachineKeyHandler.class);
        registerHandler("get_app_info_short", GetAppInfoShortHandler.class);
        registerHandler("get_build_config_full", GetBuildConfigFullHandler.class);
        registerHandler("get_external_config", GetExternalConfigHandler.class);
        registerHandler("set_external_config", SetExternalConfigHandler.class);

        // The internal name is close_app. Its external counterpart, with a different class, is
        // registered under the name shutdown.
        registerHandler("close_app", CloseAppHandler.class);
        //ВНЕШНИЙ: shutdown ^
        registerHandler("restart", RestartHandler.class);
        //ВНЕШНИЙ: restart ^

        registerHandler("change_pin", ChangePinHandler.class);
        registerHandler("reset_pin", ResetPinHandler.class);

        registerHandler("get_registration", GetRegistrationHandler.class);
        //ВНЕШНИЙ: get_registration ^

        registerHandler("get_status", GetStatusHandler.class);
        //ВНЕШНИЙ: get_status ^
        registerHandler("clear_alert", ClearAlertHandler.class);

        // Read-only queue, schedule and playlist views. Several of them are registered again
        // externally with the same class, for example get_player_queue and get_week_schedule.
        registerHandler("get_player_queue", PlayerQueueHandler.class);
        registerHandler("get_audio_order_queue", AudioOrderQueueHandler.class);
        registerHandler("get_download_queue", DownloadQueueHandler.class);
        registerHandler("get_adverts_queue", AdQueueHandler.class);
        registerHandler("get_week_schedule", WeekScheduleHandler.class);
        //ВНЕШНИЙ: get_week_schedule ^
        registerHandler("get_today_schedule", TodayScheduleHandler.class);
        //ВНЕШНИЙ: get_today_schedule ^
        registerHandler("get_playlists", PlayListsHandler.class);
        registerHandler("get_playlist_with_tracks", PlayListTracksHandler.class);
        registerHandler("find", FindTracksHandler.class);

        registerHandler("get_server_playlists", SrvPlayListsHandler.class);
        registerHandler("get_server_playlist_with_tracks", SrvPlayListTracksHandler.class);

        registerHandler("get_included_services", GetIncludedServicesHandler.class);

        // Playback controls. Except for player_set_track, the external pass maps the same names to
        // these same classes. That one name gets a separate external class.
        registerHandler("start", StartHandler.class);
        //ВНЕШНИЙ: start ^
        registerHandler("stop", StopHandler.class);
        //ВНЕШНИЙ: stop ^
        registerHandler("next", NextHandler.class);
        //ВНЕШНИЙ: next ^
        registerHandler("prev", PrevHandler.class);
        //ВНЕШНИЙ: prev ^
        registerHandler("play", PlayHandler.class);
        //ВНЕШНИЙ: play ^
        registerHandler("pause", PauseHandler.class);
        //ВНЕШНИЙ: pause ^
        registerHandler("player_set_fade", SetPlayerFadeHandler.class);
        //ВНЕШНИЙ: player_set_fade ^
        registerHandler("player_set_track", SetPlayerTrackHandler.class);
        //ВНЕШНИЙ: player_set_track ^
        registerHandler("player_set_position", SetPlayerPositionHandler.class);
        //ВНЕШНИЙ: player_set_position ^

        registerHandler("add_player_queue", AddPlayerQueueHandler.class);
        registerHandler("remove_player_queue", RemovePlayerQueueHandler.class);

        // Internally there is one add and one remove path for the download queue. The external
        // pass splits each into track and playlist variants that all point back to these two
        // classes.
        registerHandler("add_download_queue", AddDownloadQueueHandler.class);
        //ВНЕШНИЙ: add_track_download_queue ^
        //ВНЕШНИЙ: add_playlist_download_queue ^
        registerHandler("remove_download_queue", RemoveDownloadQueueHandler.class);
        //ВНЕШНИЙ: remove_track_download_queue ^
        //ВНЕШНИЙ: remove_playlist_download_queue ^
        //ВНЕШНИЙ: remove_download_queue ^

        registerHandler("remove_cache", RemoveCacheHandler.class);
        registerHandler("clear_cache", ClearCacheHandler.class);
        //ВНЕШНИЙ: clear_cache ^

        registerHandler("get_directory_content", GetDirectoryContentHandler.class);

        // set_play_queue is the internal name for SetPlayerQueueHandler. Externally the same class
        // is reached through set_track_queue and remove_track_position_queue.
        registerHandler("set_play_queue", SetPlayerQueueHandler.class);
        registerHandler("set_playlist_shuffle", SetPlaylistShuffleHandler.class);

        registerHandler("get_information", GetInformationHandler.class);
        //ВНЕШНИЙ: get_information

        registerHandler("set_quality", SetQualityHandler.class);
        registerHandler("get_quality_info", GetQualityInfoHandler.class);

        registerHandler("set_network_allowed_hours", SetNetworkAllowedHoursHandler.class);
        registerHandler("send_check_update", SendCheckUpdateHandler.class);
        registerHandler("send_support_request", SendSupportRequestHandler.class);
        registerHandler("export_playlists", ExportPlaylistsHandler.class);
        registerHandler("import_playlist", ImportPlaylistHandler.class);

        // Exists only internally. There is no external entry for get_play_status.
        registerHandler("get_play_status", PlayerStatusHandler.class);

        registerHandler("set_sound_options", SetSoundOptionsHandler.class);
        registerHandler("get_sound_options", GetSoundOptionsHandler.class);
        //ВНЕШНИЙ: set_sound_options ^
        //ВНЕШНИЙ: get_sound_options ^

        registerHandler("set_auto_update_by_ss", SetAutoUpdateBySSHandler.class);
        registerHandler("set_auto_update_by_serv", SetAutoUpdateByServHandler.class);
        registerHandler("get_auto_update_by_serv_and_ss", GetAutoUpdateByServAndSSHandler.class);

        // Registered in both namespaces with the same class, so the external path reaches exactly
        // the same handler type.
        registerHandler("set_key_expt_test", SetKeyHandlerExpTest.class);

    }

    /**
     * Registers the "/api/external/" namespace. Some names reuse internal handler classes, some
     * use classes from the external package, and some are stored with null so that lookups for
     * them return null.
     */
    public void registerHandlersExternal(){
        // init is one of the few names whose external class, InitHandlerExternal, differs from its
        // internal one, InitHandler.
        registerHandlerExternal("init", InitHandlerExternal.class);
        registerHandlerExternal("get_login_token", GetLoginTokenHandler.class);
        registerHandlerExternal("login", LoginHandler.class);

        // The external name is shutdown, not close_app, so "/api/external/close_app" is not
        // registered at all.
        registerHandlerExternal("shutdown", CloseAppHandlerExternal.class);
        registerHandlerExternal("restart", RestartHandlerExternal.class);
        // Registers the same class that the internal pass uses for set_key.
        registerHandlerExternal("set_key", SetKeyHandler.class);
        registerHandlerExternal("release_key", ReleaseKeyHandler.class);
        registerHandlerExternal("get_registration", GetRegistrationHandler.class);
        registerHandlerExternal("get_today_schedule", TodayScheduleHandler.class);
        registerHandlerExternal("get_week_schedule", WeekScheduleHandler.class);
        registerHandlerExternal("get_adverts_queue", AdQueueHandler.class);
        registerHandlerExternal("get_information", GetInformationHandler.class);
        registerHandlerExternal("get_status", GetStatusHandler.class);
        registerHandlerExternal("get_playlist_with_tracks", PlayListTracksHandler.class);
        registerHandlerExternal("get_track_info", GetTrackInfoHandler.class);
        registerHandlerExternal("get_player_queue", PlayerQueueHandler.class);
        registerHandlerExternal("get_audio_order_queue", AudioOrderQueueHandler.class);
        registerHandlerExternal("get_download_queue", DownloadQueueHandler.class);
        // Registered with null, so getHandler finds the key but returns null. To a caller this
        // looks the same as an unknown path.
        registerHandlerExternal("get_info_player_queue", null);
        registerHandlerExternal("get_info_download_queue", null);
        registerHandlerExternal("get_included_services", GetIncludedServicesHandler.class);

        registerHandlerExternal("stop", StopHandler.class);
        registerHandlerExternal("start", StartHandler.class);
        registerHandlerExternal("next", NextHandler.class);
        registerHandlerExternal("prev", PrevHandler.class);
        // next_all exists only under the external prefix, and it has no internal counterpart in
        // this registry.
        registerHandlerExternal("next_all", NextAllHandlerExternal.class);
        registerHandlerExternal("play", PlayHandler.class);
        registerHandlerExternal("pause", PauseHandler.class);
        registerHandlerExternal("player_set_position", SetPlayerPositionHandler.class);
        registerHandlerExternal("player_set_fade", SetPlayerFadeHandler.class);
        // Null entry. Lookups for this path return null, the same as the other null registrations.
        registerHandlerExternal("player_set_duration_fade", null);

        // Four external names share two classes. Since getHandler passes no path to the new
        // object, any track-versus-playlist distinction cannot come from this lookup.
        registerHandlerExternal("add_track_download_queue", AddDownloadQueueHandler.class);
        registerHandlerExternal("remove_track_download_queue", RemoveDownloadQueueHandler.class);
        registerHandlerExternal("add_playlist_download_queue", AddDownloadQueueHandler.class);
        registerHandlerExternal("remove_playlist_download_queue", RemoveDownloadQueueHandler.class);
        registerHandlerExternal("remove_download_queue", RemoveDownloadQueueHandler.class);

        // This external path uses a separate class from the internal player_set_track, which maps
        // to SetPlayerTrackHandler.
        registerHandlerExternal("player_set_track", SetPlayerTrackHandlerExternal.class);

        registerHandlerExternal("add_track_queue", AddPlayerQueueHandler.class);

        registerHandlerExternal("set_track_queue", SetPlayerQueueHandler.class);
        registerHandlerExternal("remove_track_queue", RemovePlayerQueueHandler.class);
        // Shares SetPlayerQueueHandler with set_track_queue. This map does nothing to tell the two
        // names apart.
        registerHandlerExternal("remove_track_position_queue", SetPlayerQueueHandler.class);

        // Null entry. getHandler returns null for "/api/external/player_set_playlist".
        registerHandlerExternal("player_set_playlist", null);

        // Playlist and track queue additions resolve to the same class. clear_player_queue
        // likewise resolves to the class used for remove_track_queue.
        registerHandlerExternal("add_playlist_queue", AddPlayerQueueHandler.class);
        registerHandlerExternal("clear_player_queue", RemovePlayerQueueHandler.class);
        registerHandlerExternal("remove_track_cache", RemoveCacheHandlerExternal.class);
        registerHandlerExternal("remove_playlist_cache", RemoveCacheHandlerExternal.class);
        registerHandlerExternal("clear_cache", ClearCacheHandler.class);

        registerHandlerExternal("set_sound_options", SetSoundOptionsHandler.class);
        registerHandlerExternal("get_sound_options", GetSoundOptionsHandler.class);

        // Mirrors the internal set_key_expt_test entry with the same class.
        registerHandlerExternal("set_key_expt_test", SetKeyHandlerExpTest.class);

    }

    /**
     * Prefixes the name with "/api/". HashMap.put replaces any earlier value for the same key, so
     * a repeated name keeps only the class registered last.
     */
    private void registerHandler(String urlIdent, Class handlerClass){
        handlerClasses.put("/api/" + urlIdent, handlerClass);
    }

    /**
     * Prefixes the name with "/api/external/" and accepts null classes. An entry with a null class
     * is stored but yields no handler.
     */
    private void registerHandlerExternal(String urlIdent, Class handlerClass){
        handlerClasses.put("/api/external/" + urlIdent, handlerClass);
    }
}
