/*
 * Keeps one shared map from endpoint names to URLs. The constructor stores only the init URL,
 * built from the protocol and main domain in Config. parseInitResponse then fills the other names
 * from the init reply, so getUrl returns null for them until it has run. After the URLs,
 * parseInitResponse also turns the reply into quality options and hands them to
 * saveDefaultQualityOptions. That method merges them with the stored options under a lock and
 * reloads the runtime cache.
 */
package com.fm.lib.api.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.BuildConfigHelper;
import com.fm.core.QualityOptions;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.api.model.InitResponse;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.config.Config;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.FilesUtilsAll;

import java.util.HashMap;

public class Urls {
    private static final String TAG = Urls.class.getName();

    //init url
    private static final String URL_INIT = "%s://%s/interface/yellow/player/init";

    //url names
    public static final String INIT_URL_NAME = "init";
    /**
     * These names, unlike INIT_URL_NAME, get a value only when parseInitResponse stores one, so
     * callers must look them up after the init reply has been parsed.
     */
    public static final String ALL_PLAYLIST_URL_NAME = "all_playlist";
    public static final String PLAYLIST_INFO_URL_NAME = "playlist_info";
    public static final String SCHEDULE_WEEK_URL_NAME = "schedule_week";
    public static final String PLAYER_INFO_URL_NAME = "player_info";
    public static final String AUDIO_INFO_URL_NAME = "audio_info";
    public static final String AUDIO_SEARCH_URL_NAME = "audio_search";
    public static final String FILE_LINK_INFO_URL_NAME = "file_link_info";
    public static final String LOG_URL_NAME = "log";
    public static final String DEBUG_LOG_URL_NAME = "debug_log";
    public static final String MONITOR_URL_NAME = "monitor";
    public static final String COMMANDS_URL_NAME = "action_queue";
    public static final String SEND_COMMAND_URL_NAME = "action_status";
    public static final String UPDATE_URL_NAME = "update";
    public static final String LIST_URL_NAME = "list";
    public static final String CLEAN_URL_NAME = "clean";
    public static final String ANNOUNCE_SCHEDULE_URL_NAME = "announce_schedule";
    public static final String GET_LICENSEKEY_URL = "get_license_key";
    public static final String GET_LAST_SCHEDULE = "last_schedule";
    public static final String GET_SCHEDULE = "get_schedule";
    public static final String CHANGE_SCHEDULE = "change_schedule";
    public static final String PUBLISH_SCHEDULE = "publish_schedule";
    public static final String GET_SCHEDULE_PLAYLISTS = "get_schedule_playlists";
    public static final String GET_CODE_BY_PHONE = "code_by_phone";
    public static final String GET_KEY_BY_CODE = "get_key_by_code";
    public static final String SERVICE_PLAYLIST_LIST = "service_playlist_list";
    public static final String SERVICE_PLAYLIST_COUNT = "service_playlist_count";

    //main
    private HashMap<String, String> urlMap;

    /**
     * The instance is created eagerly when the class loads, which runs the constructor and so
     * needs Config.getInstance to be usable by then.
     */
    private static Urls instance = new Urls();

    public static Urls getInstance() {
        return instance;
    }

    private Urls() {
        urlMap = new HashMap<>();
        Config conf = Config.getInstance();
        String protocol = conf.getProtocol();
        String domain = conf.getMainDomain();
        urlMap.put(INIT_URL_NAME, String.format(URL_INIT, protocol, domain));
    }

    /**
     * Returns null for a name that was never stored, and also for a name the init reply left
     * without a value, because HashMap.get cannot tell these apart.
     */
    public String getUrl(String urlName) {
        return urlMap.get(urlName);
    }

    /**
     * These protected getters hand out the shared helpers through one overridable point, so a
     * subclass can swap in other instances without changing parseInitResponse or
     * saveDefaultQualityOptions.
     */
    protected FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }

    protected ObjectMapper getObjectMapper() {
        return Provider.getAppWrapper().getJacksonMapper();
    }

    protected DbApi getDbApi() {
        return Provider.getAppWrapper().getDbApi();
    }

    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    protected BuildConfigHelper getBuildConfigHelper() {
        return BuildConfigHelper.getInstance();
    }

    protected RuntimeCache getRuntimeCache() {
        return RuntimeCache.getInstance();
    }

    /**
     * Must run off the visual thread, as ThreadType.checkNoVisualThread enforces first. Each put
     * overwrites the earlier value, so a later init reply replaces the whole set. A key missing
     * from a nested map stores null, while a null group such as resp.data.item throws before
     * anything later runs. The URLs are stored before the options are saved, so a failure while
     * saving still leaves the new URLs in place.
     */
    public void parseInitResponse(InitResponse resp) throws Throwable {
        ThreadType.checkNoVisualThread();
        urlMap.put(ALL_PLAYLIST_URL_NAME, resp.data.item.playlist.getListUrl());
        urlMap.put(PLAYLIST_INFO_URL_NAME, resp.data.item.playlist.getInfoUrl());
        urlMap.put(PLAYER_INFO_URL_NAME, resp.data.item.player.get("info"));
        urlMap.put(AUDIO_INFO_URL_NAME, resp.data.item.audio.get("info"));
        urlMap.put(AUDIO_SEARCH_URL_NAME, resp.data.item.audio.get("search"));
        urlMap.put(UPDATE_URL_NAME, resp.data.item.player.get("check"));
        urlMap.put(LIST_URL_NAME, resp.data.item.setting.get("list"));
        urlMap.put(CLEAN_URL_NAME, resp.data.item.setting.get("clean"));
        urlMap.put(FILE_LINK_INFO_URL_NAME, resp.data.orange.any_file.get("info"));
        urlMap.put(LOG_URL_NAME, resp.data.orange.filial.get("log_put"));
        urlMap.put(DEBUG_LOG_URL_NAME, resp.data.orange.filial.get("syslog_put"));
        urlMap.put(MONITOR_URL_NAME, resp.data.orange.filial.get("player_status"));
        urlMap.put(COMMANDS_URL_NAME, resp.data.orange.filial.get("action_queue"));
        urlMap.put(SEND_COMMAND_URL_NAME, resp.data.orange.filial.get("action_status"));
        urlMap.put(ANNOUNCE_SCHEDULE_URL_NAME, resp.data.item.announce.get("schedule"));
        urlMap.put(SCHEDULE_WEEK_URL_NAME, resp.data.orange.schedule.get("week"));
        urlMap.put(GET_LICENSEKEY_URL, resp.data.orange.device.get("get_key"));
        urlMap.put(GET_LAST_SCHEDULE, resp.data.item.schedule.get("last"));
        urlMap.put(GET_SCHEDULE, resp.data.item.schedule.get("get"));
        urlMap.put(CHANGE_SCHEDULE, resp.data.item.schedule.get("change"));
        urlMap.put(PUBLISH_SCHEDULE, resp.data.item.schedule.get("publish"));
        urlMap.put(GET_SCHEDULE_PLAYLISTS, resp.data.item.schedule.get("playlist_list"));
        urlMap.put(GET_CODE_BY_PHONE, resp.data.item.player.get("get_code_to_phone"));
        urlMap.put(GET_KEY_BY_CODE, resp.data.item.player.get("get_key"));
        urlMap.put(SERVICE_PLAYLIST_LIST, resp.data.item.contract.get("service_playlist_list"));
        urlMap.put(SERVICE_PLAYLIST_COUNT, resp.data.item.contract.get("service_playlist_count"));

        // The options are derived from the same reply only after every URL is stored, and saving
        // them needs the database reached through getDbApi.
        final QualityOptions readyForSaveOptions = InitResponse.convertToQualityOptions(resp);
        saveDefaultQualityOptions(readyForSaveOptions);
    }

    protected void saveDefaultQualityOptions(QualityOptions readyForSaveOptions) throws Throwable {
        ThreadType.checkNoVisualThread();

        final DbApiWrite dbApi = getDbApi().getDbApiWrite();
        // Locking on the write API object keeps the read, merge, write and cache reload together
        // against any other code that locks the same object. Reloading inside the lock means the
        // cache matches what was just written.
        synchronized (dbApi) {
            final DbApiRead dbApiRead = dbApi.getDbApiRead();
            final QualityOptions prevOptions = dbApiRead.getQualityOptionsAsSafe();

            // The new defaults are combined with the options already stored, rather than written
            // as they are.
            final QualityOptions optionsThatWillSave = QualityOptions.prepareQualityOptionsWhenSaveAfterInit(readyForSaveOptions, prevOptions);
            dbApi.updateQualityOptions(optionsThatWillSave);
            getRuntimeCache().reLoadQualityOptionsAsSafe();
        }
    }
}
