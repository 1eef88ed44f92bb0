/*
 * Serializable answer to the client's init request. It holds a success flag, a map of every web
 * API endpoint path grouped into auth, settings, base and dj sections, and a configuration block
 * with locale, brand name and support contacts. The constructor builds one DataSection. The
 * non-static inner sections read the outer baseAddrApi in their field initializers, so each path
 * is that prefix plus a fixed suffix. Locale, brand and contacts are read from localization,
 * BuildConfigHelper and the RuntimeCache profile at construction time, so a response reflects the
 * state at that moment.
 */
package com.fm.lib.web_server.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fm.core.BuildConfigHelper;
import com.fm.core.UserProfile;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;

import java.util.ArrayList;

public class InitResponse extends BaseResponse {
    public final static String API_IDENT = "/api";
    @JsonIgnore
    private String baseAddrApi = API_IDENT;
    public DataSection data;

    public InitResponse() {
        super();
        // This must hold its value before data is created below, because every section
        // concatenates it while initializing its fields.
        baseAddrApi = API_IDENT;

        success = 1;
        // Creating data builds the whole tree: Api and Configuration, then each section. Each
        // section's fields become strings such as "/api" + "/login" = "/api/login".
        data = new InitResponse.DataSection();
    }

    /**
     * Non-static inner classes: each needs an enclosing InitResponse so it can reach baseAddrApi
     * and the support-contact helpers.
     */
    public class DataSection {
        public InitResponse.Api api = new InitResponse.Api();
        public InitResponse.Configuration config = new InitResponse.Configuration();
    }

    public class Api {
        public InitResponse.AuthSection auth = new InitResponse.AuthSection();
        public InitResponse.SettingsSection settings = new InitResponse.SettingsSection();
        public InitResponse.BaseSection base = new InitResponse.BaseSection();
        public InitResponse.DjSection dj = new InitResponse.DjSection();
    }

    public class AuthSection {
        /**
         * Sent as true on every response, since nothing here changes it.
         */
        public boolean authorization = true;
        public String get_login_token = baseAddrApi + "/get_login_token";
        public String login = baseAddrApi + "/login";
        public String change_pin = baseAddrApi + "/change_pin";
        public String reset_pin = baseAddrApi + "/reset_pin";
    }

    public class BaseSection {
        public String get_registration = baseAddrApi + "/get_registration";
        public String get_status = baseAddrApi + "/get_status";
        public String clear_alert = baseAddrApi + "/clear_alert";

        public String get_download_queue = baseAddrApi + "/get_download_queue";
        /**
         * The JSON key is the field name and the value is the route, and the two differ here: the
         * key get_play_queue_tracks carries /api/get_player_queue.
         */
        public String get_play_queue_tracks = baseAddrApi + "/get_player_queue";
        public String get_play_queue_adverts = baseAddrApi + "/get_adverts_queue";
        public String get_play_queue_audio_orders = baseAddrApi + "/get_audio_order_queue";
        public String get_week_schedule = baseAddrApi + "/get_week_schedule";
        public String get_today_schedule = baseAddrApi + "/get_today_schedule";

        public String start = baseAddrApi + "/start";
        public String stop = baseAddrApi + "/stop";
        public String next = baseAddrApi + "/next";
        public String prev = baseAddrApi + "/prev";

        public String player_set_fade = baseAddrApi + "/player_set_fade";
        public String player_set_track = baseAddrApi + "/player_set_track";
        public String player_set_position = baseAddrApi + "/player_set_position";

        public String play = baseAddrApi + "/play";
        public String pause = baseAddrApi + "/pause";
        @Deprecated
        public String get_play_status = baseAddrApi + "/get_play_status";
    }

    public class DjSection {
        public String find = baseAddrApi + "/find";
        public String set_playlist_shuffle = baseAddrApi + "/set_playlist_shuffle";

        /**
         * Key and route differ in this section. get_downloaded_tracks points at
         * /get_playlist_with_tracks, while get_playlist_with_tracks points at
         * /get_server_playlist_with_tracks, so clients must go by the keys rather than the route
         * names.
         */
        public String get_downloaded_playlists = baseAddrApi + "/get_playlists";
        public String get_downloaded_tracks = baseAddrApi + "/get_playlist_with_tracks";
        public String get_playlist_list = baseAddrApi + "/get_server_playlists";
        public String get_playlist_with_tracks = baseAddrApi + "/get_server_playlist_with_tracks";

        public String set_play_queue = baseAddrApi + "/set_play_queue";

        public String add_player_queue = baseAddrApi + "/add_player_queue";
        public String remove_player_queue = baseAddrApi + "/remove_player_queue";

        public String add_download_queue = baseAddrApi + "/add_download_queue";
        public String remove_download_queue = baseAddrApi + "/remove_download_queue";

        public String remove_cache = baseAddrApi + "/remove_cache";
        public String clear_cache = baseAddrApi + "/clear_cache";
        public String replace_cache = baseAddrApi + "/replace_cache";

        public String get_directory_content = baseAddrApi + "/get_directory_content";

        public String get_sound_options = baseAddrApi + "/get_sound_options";
        public String set_sound_options = baseAddrApi + "/set_sound_options";
    }

    public class SettingsSection {
        public String get_information = baseAddrApi + "/get_information";

        public String set_network_allowed_hours = baseAddrApi + "/set_network_allowed_hours";

        public String set_quality = baseAddrApi + "/set_quality";
        public String get_quality_info = baseAddrApi + "/get_quality_info";
        
        public String send_support_request = baseAddrApi + "/send_support_request";
        public String send_check_update = baseAddrApi + "/send_check_update";

        public String export_playlists = baseAddrApi + "/export_playlists";
        public String import_playlist = baseAddrApi + "/import_playlist";

        public String get_included_services = baseAddrApi + "/get_included_services";
    }

    /**
     * These field initializers run when DataSection is created, and they call the outer helpers to
     * build the support lists.
     */
    public class Configuration {
        public String locale = Localization.getISO3Language(Provider.getAppLogger());
        public String brand_name = BuildConfigHelper.getInstance().getBrandName();

        public ArrayList<StringWithDescr> support_phones = getSupportPhones();
        public ArrayList<StringWithDescr> support_emails = getSupportEmails();

    }

    /**
     * Pair of a value and an optional description. Emails always get an empty description, while
     * phones take theirs from the profile.
     */
    private class StringWithDescr {
        public String data;
        public String descr;

        public StringWithDescr(String data, String desc) {
            this.data = data;
            this.descr = desc;
        }
    }

    /**
     * Uses the cached profile's support emails when a profile exists and its list is non-empty,
     * one entry per email in list order. Otherwise it returns a single entry with the build-config
     * default, so the list is never empty.
     */
    private ArrayList<StringWithDescr> getSupportEmails() {
        ArrayList<StringWithDescr> result = new ArrayList<>();
        if (RuntimeCache.getInstance().getProfile() != null && !RuntimeCache.getInstance().getProfile().item.contacts.support.emails.isEmpty()) {
            for (String email : RuntimeCache.getInstance().getProfile().item.contacts.support.emails) {
                result.add(new StringWithDescr(email, ""));
            }
        } else {
            result.add(new StringWithDescr(BuildConfigHelper.getInstance().getSupportEmail(), ""));
        }
        return result;
    }

    /**
     * Same rule as getSupportEmails, applied to phones. It uses the profile phones with their
     * number and description when available, or else one build-config default phone with an empty
     * description.
     */
    private ArrayList<StringWithDescr> getSupportPhones() {
        ArrayList<StringWithDescr> result = new ArrayList<>();
        if (RuntimeCache.getInstance().getProfile() != null && !RuntimeCache.getInstance().getProfile().item.contacts.support.phones.isEmpty()) {
            for (UserProfile.Phone phone : RuntimeCache.getInstance().getProfile().item.contacts.support.phones) {
                result.add(new StringWithDescr(phone.number, phone.desc));
            }
        } else {
            result.add(new StringWithDescr(BuildConfigHelper.getInstance().getSupportPhone(), ""));
        }
        return result;
    }
}
