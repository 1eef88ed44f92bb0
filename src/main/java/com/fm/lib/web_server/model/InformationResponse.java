/*
 * JSON model for the overall status report. Its data section groups registration, download state,
 * cache state, player state, settings and system info. Each group is created up front with empty
 * or zero defaults for the status handler to fill. The constructor marks success.
 */
package com.fm.lib.web_server.model;

import java.util.ArrayList;
import java.util.List;

/* Information json-model */
public class InformationResponse extends BaseResponse {

    /* ======================================== CONSTRUCTOR ================================== */

    public InformationResponse() {
        success = SUCCESS_OK;
        // The field initializer runs before the constructor body, so data is created twice, and
        // this second instance is the one kept.
        data = new DataSection();
    }

    /* ======================================== DATA ================================== */

    public DataSection data = new DataSection();

    /* ======================================== INNER CLASS ================================== */

    public class DataSection {
        /**
         * Every section is created eagerly, so none of them serializes as null.
         */
        public RegistrationSection registration = new RegistrationSection();
        public DownloadStateSection download_state = new DownloadStateSection();
        public CacheStateSection cache_state = new CacheStateSection();
        public PlayerStateSection player_state = new PlayerStateSection();
        public SettingsSection settings = new SettingsSection();
        public SystemInfoSection system_info = new SystemInfoSection();
    }

    /**
     * Sizes are counted in megabytes, as the field names state.
     */
    public static class DownloadStateSection {
        public long track_count = 0;
        public long track_size_mb = 0;
        public int network = 0;
    }

    public static class CacheStateSection {
        public String folder = "";
        public long track_count = 0;
        public long track_size_mb = 0;
        public long downloaded_track_count = 0;
        public long downloaded_track_size_mb = 0;
        public long cache_allowed_size_mb = 0;
        public long cache_limit_size_mb = 0;
    }

    /**
     * The four time fields have no initializer and default to 0 as Java longs.
     */
    public static class PlayerStateSection {
        public boolean active = false;
        public String track_name = "";
        public String artist_name = "";
        public int track_type = 0;

        public long network_time;
        public long update_time;
        public long statistic_time;
        public long up_time;
        /**
         * Holds one int per time field of the player state, with matching names.
         */
        public IsWarningSection is_warning = new IsWarningSection();
    }

    public static class SettingsSection {
        public String quality = "";
        /**
         * One entry per hour, built through the two-argument AllowedHour constructor.
         */
        public List<AllowedHour> network_allowed_hours = new ArrayList<>();
    }


    public static class IsWarningSection {
        public int network_time;
        public int update_time;
        public int statistic_time;
        public int up_time;
    }

    /**
     * No no-argument constructor exists, so instances are made only through the two-argument
     * constructor.
     */
    public static class AllowedHour {
        public int hour = 0;
        public boolean allowed = false;

        public AllowedHour(int hour, boolean allowed) {
            this.hour = hour;
            this.allowed = allowed;
        }
    }


    /**
     * All host and version strings start empty.
     */
    public static class SystemInfoSection {
        public String local_host = "";
        public String host = "";
        public String cabinet_host = "";
        public String version = "";
    }
}
