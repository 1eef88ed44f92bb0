/*
 * Converts between the JSON text of the application configuration and a ConfigFile object, in both
 * directions. Reading starts from a fresh ConfigFile and overwrites the plain fields key by key,
 * passing each field's current value as the fallback. It hands the proxy and streaming sub-objects
 * to their own mappers and finishes with the debug fields, which are wrapped with a flag that
 * records whether the key was found. Writing emits the plain fields and the sub-objects, then the
 * debug fields: normally only the flagged ones, or all of them when a test-only switch is set, and
 * that switch is refused outside a test environment. The cache size and the debug values go
 * through lenient parsers that log errors and keep the default instead of failing.
 */
package com.fm.lib.json.mappers;

import org.json.JSONArray;
import org.json.JSONObject;
import com.fm.jsonlib.exts.JSONObjectFtSort;
import com.fm.lib.config.ConfigFile;
import com.fm.lib.core.DebugConfigFieldFloat;
import com.fm.lib.core.DebugConfigFieldInteger;
import com.fm.lib.core.DebugConfigFieldLong;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.JavaSystemProps;
import com.fm.libcore4all.utils.JsonUtils;

/**
 * Holds no state besides constants; JsonUtils and JavaSystemProps are obtained through overridable
 * getters on every use.
 */
public class ConfigFileJsonMapper {
    /**
     * Tag passed to the logger for every parse error this class catches and swallows.
     */
    private final static String TAG = ConfigFileJsonMapper.class.getName();

    
    /**
     * Key names shared by convertFromJsonStr and convertToJson, so changing a value changes both
     * the key that is read and the key that is written.
     */
    protected static final String MAIN_DOMAIN_NAME = "main_domain"; 
    protected static final String IS_EXTERNAL_SD_ONLY_NAME = "is_external_sd_only";
    protected static final String CACHE_PATH_NAME = "cache_path"; 
    protected static final String CACHE_SIZE_PERCENTAGE_NAME = "cache_size_percentage"; 
    protected static final String MAX_CACHE_SIZE_MB_NAME = "max_cache_size_mb"; 
    protected static final String BOOT_DELAY_STARTUP_SEC_NAME = "boot_delay_startup_sec"; 
    protected static final String AUTOCHECK_LICENSE_KEY_NAME = "autocheck_license_key"; 
    protected static final String DEBUG_LEVEL_NAME = "debug_level"; 
    protected static final String CHECK_UPDATE_INTERVAL_NAME = "check_update_interval"; 
    protected static final String QUALITY_NAME = "quality"; 
    protected static final String PROTOCOL_NAME = "protocol"; 
    protected static final String PORT_NAME = "port"; 
    protected static final String WS_HOST_NAME = "ws_host";
    protected static final String SPEED_DELAY_NETWORK_NAME = "speed_delay_network"; 
    /**
     * This key, the next one and the debug, order-cache and re-shuffle keys below belong to the
     * flagged debug fields: debugFieldsFromJson reads them, and debugFieldsToJson writes them.
     */
    protected static final String OUTDATE_TIME_FOR_ORDER_TRACK_IN_SECONDS_NAME = "outdate_time_for_order_track_in_seconds"; 
    protected static final String UNUSED_ORDER_TRACK_LIFE_TIME_IN_SECONDS_NAME = "unused_order_track_life_time_in_seconds";
    protected static final String ENABLE_WEB_SOCKETS_NAME = "enable_web_sockets";
    protected static final String FIXED_INFO_PANEL_NAME = "fixed_info_panel";
    protected static final String CLEAN_CACHE_ON_NEW_KEY_NAME = "clean_cache_on_new_key";
    protected static final String OUTDATED_CONTENT_BREAK = "outdated_content_break";
    protected static final String DEBUG_PLAYBACK_LIMIT_MIN_NAME = "debug_playback_limit_min"; 
    protected static final String DEBUG_PLAYBACK_WARNING_LIMIT_MIN_NAME = "debug_playback_warning_limit_min"; 
    protected static final String DEBUG_MAX_COUNT_WRONG_DOWNLOAD_TIMES_NAME = "debug_max_count_wrong_download_times"; 
    protected static final String DEBUG_MIN_WRONG_DOWNLOADING_INTERVAL_MINUTES_NAME = "debug_min_wrong_downloading_interval_minutes"; 
    protected static final String ORDER_CACHE_SIZE_PERCENTAGE_NAME = "order_cache_size_percentage";
    protected static final String MAX_ORDER_CACHE_SIZE_MB_NAME = "max_order_cache_size_mb";
    protected static final String RE_SHUFFLE_PERIOD_SEC_NAME = "re_shuffle_period_sec";
    protected static final String DEBUG_PLAYING_QUEUE_DURATION_FOR_NOT_CLEAR_HOURS_NAME = "debug_playing_queue_duration_for_not_clear_hours";
    protected static final String AUTO_RESTART_TIME_NAME = "auto_restart_time";
    protected static final String AUTO_RESTART_TYPE_NAME = "auto_restart_type";

    
    protected static final String BUILD_VERSION_NAME = "build_version";
    
    protected static final String VERSION_NAME_NAME = "version_name";
    
    protected static final String NETWORK_DISABLED_HOURS_NAME = "network_disabled_hours";
    
    protected static final String PROXY_NAME = "proxy";
    
    protected static final String STREAMING_NAME = "streaming";

    /**
     * This key and the next are read with literal fallbacks rather than ConfigFile's initial
     * values; see convertFromJsonStr.
     */
    protected static final String START_WORKING_PORT_30_COUNT_NAME = "start_working_port_30_count";
    
    protected static final String DELAY_BEFORE_SHOW_VIDEO_PANE_IN_RANGE_10_120_SEC_NAME = "delay_before_show_video_pane_in_range_10_120_sec";


    /**
     * Fills a new ConfigFile from the text. Each getValueFromJsonByNameForClassFtDefault call gets
     * the field's current value as its default argument, so wherever the helper falls back, the
     * result keeps ConfigFile's own initial value. Exceptions from parsing, the typed lookups or
     * the nested mappers propagate to the caller, while the lenient cache-size and debug parsers
     * swallow theirs.
     */
    public ConfigFile convertFromJsonStr(IAppLogger appLogger, String configFileContent) throws Throwable{
        ConfigFile result = new ConfigFile();

        // org.json throws JSONException here on malformed text, before any field is assigned.
        JSONObject jsonObj =new JSONObject(configFileContent);

        result.mainDomain = (String) getJsonUtils().getValueFromJsonByNameForClassFtDefault(jsonObj, MAIN_DOMAIN_NAME, String.class, result.mainDomain);
        result.isExternalSdOnly = (Boolean) getJsonUtils()
                .getValueFromJsonByNameForClassFtDefault(jsonObj, IS_EXTERNAL_SD_ONLY_NAME,
                        Boolean.class, result.isExternalSdOnly);
        result.cache_path = (String) getJsonUtils().getValueFromJsonByNameForClassFtDefault(jsonObj, CACHE_PATH_NAME, String.class, result.cache_path);

        result.cacheSizePercentage = (Integer) getJsonUtils()
            .getValueFromJsonByNameForClassFtDefault(jsonObj, CACHE_SIZE_PERCENTAGE_NAME,
                Integer.class, result.cacheSizePercentage);
        // Cache size skips the typed lookup and uses the lenient parser, so both a JSON number and
        // a numeric string are accepted: "2048" becomes 2048L, while "2 GB" is logged and the
        // previous value is kept.
        result.maxCacheSizeMb = parseMaxCacheSizeMbAsSafe(appLogger, jsonObj, result.maxCacheSizeMb);

        result.bootDelayStartupSec = (Integer) getJsonUtils()
            .getValueFromJsonByNameForClassFtDefault(jsonObj, BOOT_DELAY_STARTUP_SEC_NAME, Integer.class,
                result.bootDelayStartupSec);
        result.autocheckLicenseKey = (Boolean) getJsonUtils()
            .getValueFromJsonByNameForClassFtDefault(jsonObj, AUTOCHECK_LICENSE_KEY_NAME, Boolean.class, result.autocheckLicenseKey);
        result.debugLevel = (Integer) getJsonUtils().getValueFromJsonByNameForClassFtDefault(jsonObj, DEBUG_LEVEL_NAME, Integer.class, result.debugLevel);
        result.check_update_interval = (Integer) getJsonUtils().getValueFromJsonByNameForClassFtDefault(jsonObj, CHECK_UPDATE_INTERVAL_NAME, Integer.class, result.check_update_interval);
        result.protocol = (String) getJsonUtils().getValueFromJsonByNameForClassFtDefault(jsonObj, PROTOCOL_NAME, String.class, result.protocol);
        result.port = (String) getJsonUtils().getValueFromJsonByNameForClassFtDefault(jsonObj, PORT_NAME, String.class, result.port);
        result.ws_host = (String) getJsonUtils().getValueFromJsonByNameForClassFtDefault(jsonObj, WS_HOST_NAME, String.class, result.ws_host);
        result.speed_delay_network = (String) getJsonUtils().getValueFromJsonByNameForClassFtDefault(jsonObj, SPEED_DELAY_NETWORK_NAME, String.class, result.speed_delay_network);
        result.enable_web_sockets = (Boolean) getJsonUtils().getValueFromJsonByNameForClassFtDefault(jsonObj, ENABLE_WEB_SOCKETS_NAME, Boolean.class, result.enable_web_sockets);
        result.fixed_info_panel = (Boolean) getJsonUtils().getValueFromJsonByNameForClassFtDefault(jsonObj, FIXED_INFO_PANEL_NAME, Boolean.class, result.fixed_info_panel);
        result.clean_cache_on_new_key = (Boolean) getJsonUtils().getValueFromJsonByNameForClassFtDefault(jsonObj, CLEAN_CACHE_ON_NEW_KEY_NAME, Boolean.class, result.clean_cache_on_new_key);
        result.outdated_content_break = (Boolean) getJsonUtils().getValueFromJsonByNameForClassFtDefault(jsonObj, OUTDATED_CONTENT_BREAK, Boolean.class, result.outdated_content_break);

        result.auto_restart_time = (String)getJsonUtils().getValueFromJsonByNameForClassFtDefault(jsonObj, AUTO_RESTART_TIME_NAME, String.class, result.auto_restart_time);
        result.auto_restart_type = (String)getJsonUtils().getValueFromJsonByNameForClassFtDefault(jsonObj, AUTO_RESTART_TYPE_NAME, String.class, result.auto_restart_type);

        result.version_name = (String)getJsonUtils().getValueFromJsonByNameForClassFtDefault(jsonObj, VERSION_NAME_NAME, String.class, result.version_name);
        result.build_version = (Integer)getJsonUtils().getValueFromJsonByNameForClassFtDefault(jsonObj, BUILD_VERSION_NAME, Integer.class, result.build_version);

        // The optional parts below are applied only when the lookup returns non-null, so an absent
        // key leaves the ConfigFile default in place instead of overwriting it with null.
        JSONArray networkDisableHoursAsJsonArray = (JSONArray)getJsonUtils()
            .getValueFromJsonByNameForClass(jsonObj, NETWORK_DISABLED_HOURS_NAME, JSONArray.class);
        if (networkDisableHoursAsJsonArray != null) {
            result.networkDisabledHours =
                getJsonUtils().convertJsonArrayToList(networkDisableHoursAsJsonArray);
        }

        // Nested objects reach their own mapper only when present; otherwise result.proxy and
        // result.streaming keep whatever ConfigFile initialised them to.
        ProxyConfigurationJsonMapper proxyJsonMapper = new ProxyConfigurationJsonMapper();
        JSONObject proxyAsJsonObj = (JSONObject)getJsonUtils()
            .getValueFromJsonByNameForClass(jsonObj, PROXY_NAME, JSONObject.class);
        if (proxyAsJsonObj != null) {
            result.proxy = proxyJsonMapper.convertFromJsonObject(proxyAsJsonObj);
        }

        StreamingConfigurationJsonMapper streamingJsonMapper = new StreamingConfigurationJsonMapper();
        JSONObject streamingAsJsonObj = (JSONObject)getJsonUtils().getValueFromJsonByNameForClass(jsonObj, STREAMING_NAME, JSONObject.class);
        if (streamingAsJsonObj != null) {
            result.streaming = streamingJsonMapper.convertFromJsonObject(streamingAsJsonObj);
        }

        // Unlike the fields above, these two fall back to the literals 10001 and 30, not to
        // ConfigFile's initial values, and the value returned is stored as is.
        result.start_working_port_30_count = (Integer)getJsonUtils().getValueFromJsonByNameForClassFtDefault(
            jsonObj, START_WORKING_PORT_30_COUNT_NAME, Integer.class, 10001);
        result.delay_before_show_video_pane_in_range_10_120_sec =
            (Integer)getJsonUtils().getValueFromJsonByNameForClassFtDefault(
                jsonObj, DELAY_BEFORE_SHOW_VIDEO_PANE_IN_RANGE_10_120_SEC_NAME,
                Integer.class, 30);

        // The debug fields come last; debugFieldsFromJson replaces their wrappers on the same
        // instance it receives and returns it.
        result = debugFieldsFromJson(appLogger, jsonObj, result);
        return result;
    }

    /**
     * Builds a JSONObjectFtSort holding every plain field, the proxy and streaming objects
     * produced by their mappers, and the debug fields chosen by debugFieldsToJson. Passing
     * convertAllFieldsWhenTest=true outside a test environment makes the whole call throw.
     */
    public JSONObjectFtSort convertToJson(
            ConfigFile configFile
        ,   boolean convertAllFieldsWhenTest
    ) throws Throwable {
        JSONObjectFtSort result = new JSONObjectFtSort();

        // Values are written exactly as the object holds them; the fallbacks used when reading
        // play no part here.
        result.put(MAIN_DOMAIN_NAME, configFile.mainDomain);
        result.put(IS_EXTERNAL_SD_ONLY_NAME, configFile.isExternalSdOnly);
        result.put(CACHE_PATH_NAME, configFile.cache_path);
        result.put(CACHE_SIZE_PERCENTAGE_NAME, configFile.cacheSizePercentage);
        result.put(MAX_CACHE_SIZE_MB_NAME, configFile.maxCacheSizeMb);
        result.put(BOOT_DELAY_STARTUP_SEC_NAME, configFile.bootDelayStartupSec);
        result.put(AUTOCHECK_LICENSE_KEY_NAME, configFile.autocheckLicenseKey);
        result.put(DEBUG_LEVEL_NAME, configFile.debugLevel);
        result.put(CHECK_UPDATE_INTERVAL_NAME, configFile.check_update_interval);
        result.put(PROTOCOL_NAME, configFile.protocol);
        result.put(PORT_NAME, configFile.port);
        result.put(WS_HOST_NAME, configFile.ws_host);
        result.put(SPEED_DELAY_NETWORK_NAME, configFile.speed_delay_network);
        result.put(ENABLE_WEB_SOCKETS_NAME, configFile.enable_web_sockets);
        result.put(FIXED_INFO_PANEL_NAME, configFile.fixed_info_panel);
        result.put(CLEAN_CACHE_ON_NEW_KEY_NAME, configFile.clean_cache_on_new_key);
        result.put(OUTDATED_CONTENT_BREAK, configFile.outdated_content_break);

        result.put(AUTO_RESTART_TIME_NAME, configFile.auto_restart_time);
        result.put(AUTO_RESTART_TYPE_NAME, configFile.auto_restart_type);

        result.put(VERSION_NAME_NAME, configFile.version_name);
        result.put(BUILD_VERSION_NAME, configFile.build_version);
        // The field is put directly, whereas reading goes through a JSONArray converted by
        // JsonUtils.
        result.put(NETWORK_DISABLED_HOURS_NAME, configFile.networkDisabledHours);

        // proxy and streaming are passed to the mappers as they are; what happens with a null
        // sub-object depends on those mappers.
        ProxyConfigurationJsonMapper proxeJsonMapper = new ProxyConfigurationJsonMapper();
        result.put(PROXY_NAME, proxeJsonMapper.convertToJson(configFile.proxy));

        StreamingConfigurationJsonMapper streamingJsonMapper = new StreamingConfigurationJsonMapper();
        result.put(STREAMING_NAME, streamingJsonMapper.convertToJson(configFile.streaming));

        result.put(START_WORKING_PORT_30_COUNT_NAME, configFile.start_working_port_30_count);
        result.put(DELAY_BEFORE_SHOW_VIDEO_PANE_IN_RANGE_10_120_SEC_NAME,
            configFile.delay_before_show_video_pane_in_range_10_120_sec);
        
        // Runs after all plain keys are in place, and returns the same object it was given.
        result = debugFieldsToJson(result, configFile, convertAllFieldsWhenTest);

        return result;
    }

    /**
     * Appends debug keys to result and returns it. The environment check runs first, so a call
     * with convertAllFieldsWhenTest=true outside tests fails before any debug key is written.
     */
    protected JSONObjectFtSort debugFieldsToJson(
            JSONObjectFtSort result
        ,   ConfigFile configFile
        ,   boolean convertAllFieldsWhenTest
    ) throws Throwable {
        throwIfNotTest(convertAllFieldsWhenTest);

        // In tests all debug fields are written, otherwise only those read from the file
        if (convertAllFieldsWhenTest) {
            result.put(OUTDATE_TIME_FOR_ORDER_TRACK_IN_SECONDS_NAME
                ,   configFile.outdate_time_for_order_track_in_seconds.getValue());
            result.put(UNUSED_ORDER_TRACK_LIFE_TIME_IN_SECONDS_NAME
                ,   configFile.unused_order_track_life_time_in_seconds.getValue());
            result.put(DEBUG_PLAYBACK_LIMIT_MIN_NAME
                ,   configFile.debugPLAYBACK_LIMIT_MIN.getValue());
            result.put(DEBUG_PLAYBACK_WARNING_LIMIT_MIN_NAME
                ,   configFile.debugPLAYBACK_WARNING_LIMIT_MIN.getValue());
            result.put(DEBUG_MAX_COUNT_WRONG_DOWNLOAD_TIMES_NAME
                ,   configFile.debugMaxCountWrongDownloadTimes.getValue());
            result.put(DEBUG_MIN_WRONG_DOWNLOADING_INTERVAL_MINUTES_NAME
                ,   configFile.debugMinWrongDownloadingIntervalMinutes.getValue());
            result.put(ORDER_CACHE_SIZE_PERCENTAGE_NAME
                ,   configFile.orderCacheSizePercentage.getValue());
            result.put(MAX_ORDER_CACHE_SIZE_MB_NAME
                ,   configFile.maxOrderCacheSizeMb.getValue());
            result.put(RE_SHUFFLE_PERIOD_SEC_NAME
                ,   configFile.reShufflePeriodSec.getValue());
            result.put(DEBUG_PLAYING_QUEUE_DURATION_FOR_NOT_CLEAR_HOURS_NAME
                ,   configFile.debugPlayingQueueDurationForNotClearHours.getValue());
        } else {
            // Only values marked as read from the file are written back, so a default that was
            // never in the file does not appear in the output; for example, a file without
            // re_shuffle_period_sec produces output without it too.
            if (configFile.outdate_time_for_order_track_in_seconds.isReadedFromFile()) {
                result.put(OUTDATE_TIME_FOR_ORDER_TRACK_IN_SECONDS_NAME
                    ,   configFile.outdate_time_for_order_track_in_seconds.getValue());
            }
            if (configFile.unused_order_track_life_time_in_seconds.isReadedFromFile()) {
                result.put(UNUSED_ORDER_TRACK_LIFE_TIME_IN_SECONDS_NAME
                    ,   configFile.unused_order_track_life_time_in_seconds.getValue());
            }
            if (configFile.debugPLAYBACK_LIMIT_MIN.isReadedFromFile()) {
                result.put(DEBUG_PLAYBACK_LIMIT_MIN_NAME
                    ,   configFile.debugPLAYBACK_LIMIT_MIN.getValue());
            }
            if (configFile.debugPLAYBACK_WARNING_LIMIT_MIN.isReadedFromFile()) {
                result.put(DEBUG_PLAYBACK_WARNING_LIMIT_MIN_NAME
                    ,   configFile.debugPLAYBACK_WARNING_LIMIT_MIN.getValue());
            }
            if (configFile.debugMaxCountWrongDownloadTimes.isReadedFromFile()) {
                result.put(DEBUG_MAX_COUNT_WRONG_DOWNLOAD_TIMES_NAME
                    ,   configFile.debugMaxCountWrongDownloadTimes.getValue());
            }
            if (configFile.debugMinWrongDownloadingIntervalMinutes.isReadedFromFile()) {
                result.put(DEBUG_MIN_WRONG_DOWNLOADING_INTERVAL_MINUTES_NAME
                    ,   configFile.debugMinWrongDownloadingIntervalMinutes.getValue());
            }
            if (configFile.orderCacheSizePercentage.isReadedFromFile()) {
                result.put(ORDER_CACHE_SIZE_PERCENTAGE_NAME
                    ,   configFile.orderCacheSizePercentage.getValue());
            }
            if (configFile.maxOrderCacheSizeMb.isReadedFromFile()) {
                result.put(MAX_ORDER_CACHE_SIZE_MB_NAME
                    ,   configFile.maxOrderCacheSizeMb.getValue());
            }
            if (configFile.reShufflePeriodSec.isReadedFromFile()) {
                result.put(RE_SHUFFLE_PERIOD_SEC_NAME
                    ,   configFile.reShufflePeriodSec.getValue());
            }
            if (configFile.debugPlayingQueueDurationForNotClearHours.isReadedFromFile()) {
                result.put(DEBUG_PLAYING_QUEUE_DURATION_FOR_NOT_CLEAR_HOURS_NAME
                    ,   configFile.debugPlayingQueueDurationForNotClearHours.getValue());
            }
        }
        
        return result;
    }

    /**
     * Replaces each debug wrapper on result with a new one built by the lenient parsers, using the
     * old wrapper's value as the default. Every wrapper must be non-null on entry, because
     * getValue() is called on it. Whether a field is parsed as Integer or Long is fixed here and
     * must match the wrapper type that ConfigFile declares.
     */
    protected ConfigFile debugFieldsFromJson(
            IAppLogger appLogger
        ,   JSONObject jsonObj
        ,   ConfigFile result
    ) throws Throwable {
        // If the key is missing or unparsable, the field still gets a fresh wrapper holding the
        // same value, without the read-from-file flag being set by this code.
        result.outdate_time_for_order_track_in_seconds = parseDebugConfigFieldIntegerAsSafe(appLogger
            ,   jsonObj, OUTDATE_TIME_FOR_ORDER_TRACK_IN_SECONDS_NAME
            ,   result.outdate_time_for_order_track_in_seconds.getValue());
        result.unused_order_track_life_time_in_seconds = parseDebugConfigFieldIntegerAsSafe(appLogger
            ,   jsonObj, UNUSED_ORDER_TRACK_LIFE_TIME_IN_SECONDS_NAME
            ,   result.unused_order_track_life_time_in_seconds.getValue());
        result.debugPLAYBACK_LIMIT_MIN = parseDebugConfigFieldLongAsSafe(appLogger
            ,   jsonObj, DEBUG_PLAYBACK_LIMIT_MIN_NAME
            ,   result.debugPLAYBACK_LIMIT_MIN.getValue());
        result.debugPLAYBACK_WARNING_LIMIT_MIN = parseDebugConfigFieldLongAsSafe(appLogger
            ,   jsonObj, DEBUG_PLAYBACK_WARNING_LIMIT_MIN_NAME
            ,   result.debugPLAYBACK_WARNING_LIMIT_MIN.getValue());
        result.debugMaxCountWrongDownloadTimes = parseDebugConfigFieldIntegerAsSafe(appLogger
            ,   jsonObj, DEBUG_MAX_COUNT_WRONG_DOWNLOAD_TIMES_NAME
            ,   result.debugMaxCountWrongDownloadTimes.getValue());
        result.debugMinWrongDownloadingIntervalMinutes = parseDebugConfigFieldIntegerAsSafe(appLogger
            ,   jsonObj, DEBUG_MIN_WRONG_DOWNLOADING_INTERVAL_MINUTES_NAME
            ,   result.debugMinWrongDownloadingIntervalMinutes.getValue());
        result.orderCacheSizePercentage = parseDebugConfigFieldIntegerAsSafe(appLogger
            ,   jsonObj, ORDER_CACHE_SIZE_PERCENTAGE_NAME
            ,   result.orderCacheSizePercentage.getValue());
        result.maxOrderCacheSizeMb = parseDebugConfigFieldLongAsSafe(appLogger, jsonObj
            ,   MAX_ORDER_CACHE_SIZE_MB_NAME, result.maxOrderCacheSizeMb.getValue());
        result.reShufflePeriodSec = parseDebugConfigFieldLongAsSafe(appLogger, jsonObj
            ,   RE_SHUFFLE_PERIOD_SEC_NAME, result.reShufflePeriodSec.getValue());
        result.debugPlayingQueueDurationForNotClearHours = parseDebugConfigFieldIntegerAsSafe(appLogger
            ,   jsonObj, DEBUG_PLAYING_QUEUE_DURATION_FOR_NOT_CLEAR_HOURS_NAME
            ,   result.debugPlayingQueueDurationForNotClearHours.getValue());

        return result;
    }

    /**
     * Does nothing when the flag is false. When it is true, it asks
     * JavaSystemProps.isTestEnvironment and throws a plain Exception naming both values if that
     * returns false.
     */
    protected void throwIfNotTest(boolean convertAllFieldsWhenTest) throws Exception {
        if (convertAllFieldsWhenTest) {
            boolean testEnv = getJavaSystemProps().isTestEnvironment();
            if (!testEnv) {
                String errMsg = "This is not auto test mode!!!!"
                    +   String.format(": convertAllFieldsWhenTest = %s, testEnv = %s"
                        ,   convertAllFieldsWhenTest, testEnv);
                throw new Exception(errMsg);
            }
        }                            
    }

    /**
     * Builds a wrapper from the default alone, then asks JsonUtils for the key typed as Integer;
     * only a non-null result sets the value and marks it as read from the file. Any Throwable from
     * the lookup is logged under TAG and swallowed, so the caller gets the default wrapper instead
     * of an error.
     */
    protected DebugConfigFieldInteger parseDebugConfigFieldIntegerAsSafe(
            IAppLogger appLogger
        ,   JSONObject jsonObj
        ,   String fieldName
        ,   Integer defaultValue
    ) throws Throwable {
        DebugConfigFieldInteger result = new DebugConfigFieldInteger(defaultValue);
        try {

            // This is a typed lookup with no round trip through a string, unlike the Long and
            // Float helpers, so whether a quoted number is accepted is up to JsonUtils.
            Integer debugValueAsInt = (Integer)getJsonUtils()
                .getValueFromJsonByNameForClass(jsonObj, fieldName, Integer.class);
            if (debugValueAsInt != null) {
                result.setValue(debugValueAsInt);
                result.setReadedFromFile(true);
            }
        } catch (Throwable ex){
            appLogger.logError(TAG, "", ex);
        }
        return result;
    }

    /**
     * Same contract as the Integer helper, but the value found is converted through its string
     * form, so 90 and "90" both yield 90L. A value such as 1.5 becomes "1.5", Long.valueOf throws
     * NumberFormatException, the error is logged, and the default wrapper is returned unmarked.
     */
    protected DebugConfigFieldLong parseDebugConfigFieldLongAsSafe(
            IAppLogger appLogger
        ,   JSONObject jsonObj
        ,   String fieldName
        ,   Long defaultValue
    ) throws Throwable {
        DebugConfigFieldLong result = new DebugConfigFieldLong(defaultValue);
        try {

            Object debugValueAsObject = getJsonUtils()
                .getValueFromJsonByName(jsonObj, fieldName);
            if (debugValueAsObject != null) {
                String debugValueAsStr = String.valueOf(debugValueAsObject);
                Long debugValueAsLong = Long.valueOf(debugValueAsStr);
                if (debugValueAsLong != null) {
                    result.setValue(debugValueAsLong);
                    result.setReadedFromFile(true);
                }
            }
        } catch (Throwable ex){
            appLogger.logError(TAG, "", ex);
        }
        return result;
    }

    /**
     * Float variant: String.valueOf followed by Float.parseFloat, so 2, "2" and "2.5" give 2.0f,
     * 2.0f and 2.5f; text that does not parse is logged and the default is returned.
     */
    protected DebugConfigFieldFloat parseDebugConfigFieldFloatAsSafe(
            IAppLogger appLogger
        ,   JSONObject jsonObj
        ,   String fieldName
        ,   Float defaultValue
    ) throws Throwable {
        DebugConfigFieldFloat result = new DebugConfigFieldFloat(defaultValue);
        try {

            Object debugValueAsObject = getJsonUtils()
                .getValueFromJsonByName(jsonObj, fieldName);
            if (debugValueAsObject != null) {
                String debugValueAsStr = String.valueOf(debugValueAsObject);
                Float debugValueAsFloat = Float.parseFloat(debugValueAsStr);
                if (debugValueAsFloat != null) {
                    result.setValue(debugValueAsFloat);
                    result.setReadedFromFile(true);
                }
            }
        } catch (Throwable ex){
            appLogger.logError(TAG, "", ex);
        }
        return result;
    }

    /**
     * Returns a primitive long: defValue, unless the key holds something whose string form
     * Long.valueOf accepts. The assignment happens only after a successful parse, so a thrown
     * NumberFormatException leaves result at defValue; errors are logged, never rethrown.
     */
    protected long parseMaxCacheSizeMbAsSafe(
            IAppLogger appLogger
        ,   JSONObject jsonObj
        ,   long defValue
    ) {
        long result = defValue;
        try {
            Object maxCacheSizeMbAsObject = getJsonUtils()
                .getValueFromJsonByName(jsonObj, MAX_CACHE_SIZE_MB_NAME);
            if (maxCacheSizeMbAsObject != null) {
                String maxCacheSizeMbAsStr = String.valueOf(maxCacheSizeMbAsObject);
                result = Long.valueOf(maxCacheSizeMbAsStr);
            }
        } catch (Throwable ex){
            appLogger.logError(TAG, "", ex);
        }
        return result;
    }

    /**
     * As protected instance methods, this getter and getJsonUtils can be overridden by a subclass
     * to supply other instances for the environment check and the JSON helpers.
     */
    protected JavaSystemProps getJavaSystemProps() {
        return JavaSystemProps.getInstance();
    }

    protected JsonUtils getJsonUtils() {
        return JsonUtils.getInstance();
    }

}
