/*
 * Holds the player's settings as public fields with defaults, and reads and writes them as a JSON
 * file through ConfigFileJsonMapper. Reading resolves the path first. On Windows, or on Mac/Unix
 * other than Android, a service or no-GUI build first seeds a missing file from a packaged
 * prepared config. Any failure is logged and a default instance is returned, so callers always get
 * an object. Saving serialises under a class-wide lock and reports success as a boolean. equals
 * and hashCode take in every instance field, including the nested proxy and streaming settings.
 */
package com.fm.lib.config;

import com.fm.core.BuildConfigHelper;
import com.fm.jsonlib.exts.JSONObjectFtSort;
import com.fm.lib.app.Provider;
import com.fm.lib.core.DebugConfigFieldInteger;
import com.fm.lib.core.DebugConfigFieldLong;
import com.fm.lib.json.mappers.ConfigFileJsonMapper;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.OSValidator;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ConfigFile {
    private static final String TAG = ConfigFile.class.getName();

    /**
     * The name loadPreparedConfigIfService expects the copied asset to have inside the config's
     * parent folder; it matches the last segment of PREPARED_CONFIG_IN_ASSETS.
     */
    private static final String PREPARED_CONFIG_IN_ASSETS_SHORT = "prepared_externalConfig_for_service.json";
    private static final String PREPARED_CONFIG_IN_ASSETS = "windows/prepared_externalConfig_for_service.json";

    public static final int DEFAULT_CACHE_SIZE_PERCENT = 90;
    public static final int DEFAULT_ORDER_CACHE_SIZE_PERCENT = 10;
    public static final long DEFAULT_MAX_ORDER_CACHE_SIZE_MB = 0;
    /**
     * Used only as the monitor for saveConfigFileAsSafe; its Boolean value is never read here.
     * Because it is static, it serialises saves from every instance and thread.
     */
    private static final Model<Boolean> saveConfigSyncronizer = new Model<>(false);

    /**
     * 60 * 60 * 24 * 7 = 604,800 seconds, that is seven days.
     */
    public static final long DEFAULT_RE_SHUFFLE_PERIOD_SEC = 60 * 60 * 24 * 7;

    private static final int DEFAULT_BOOT_DELAY = 60;

    public static final String PROXY_BASIC = "basic";
    public static final String PROXY_NTLM = "ntlm";

    public static final int COUNT_FREE_PORTS = 30;
    public static final int START_WORKING_PORT_30_COUNT_DEFAULT = 10001;

    /**
     * Default and bounds for delay_before_show_video_pane_in_range_10_120_sec; nothing in this
     * class clamps the field to 10..120.
     */
    public static final int DELAY_BEFORE_SHOW_VIDEO_PANE_IN_RANGE_10_120_SEC_DEFAULT = 30;
    public final static int DELAY_BEFORE_SHOW_VIDEO_PANE_IN_RANGE_10_120_SEC_MIN = 10;
    public final static int DELAY_BEFORE_SHOW_VIDEO_PANE_IN_RANGE_10_120_SEC_MAX = 120;

    /**
     * The default comes from Config. When the service config is seeded, a prepared file's
     * mainDomain is also reset to this value.
     */
    public String mainDomain = Config.getDefaultMainDomain();
    public boolean isExternalSdOnly = false;
    /**
     * Empty by default; like mainDomain, it replaces the prepared file's value when the config is
     * seeded.
     */
    public String cache_path = "";
    public int cacheSizePercentage = DEFAULT_CACHE_SIZE_PERCENT;
    public long maxCacheSizeMb = 0;
    public int bootDelayStartupSec = DEFAULT_BOOT_DELAY;

    public boolean autocheckLicenseKey = false;

    public int debugLevel = 2;

    public int check_update_interval = 10;

    public String protocol = "https";
    /**
     * The port is kept as a string, as are speed_delay_network and the streaming port.
     */
    public String port = "8081";
    /** Host[:port] of the backend WebSocket (AppManager builds the ws/wss URL with it). */
    public String ws_host = "ws-host.example";

    public String speed_delay_network = "0";

    /**
     * The default depends on the build, as read through BuildConfigHelper.
     */
    public boolean enable_web_sockets = BuildConfigHelper.getInstance().isEnableWebSocketsByDefault();

    public boolean outdated_content_break = false;
    public boolean fixed_info_panel = false;

    public boolean clean_cache_on_new_key = true;

    public String auto_restart_time = "";
    public String auto_restart_type = "";

    public String version_name = "";
    public int build_version = 0;

    /**
     * Hours held as integers; the list is empty by default.
     */
    public List<Integer> networkDisabledHours = new ArrayList<>();

    public ProxyConfiguration proxy = new ProxyConfiguration();

    public StreamingConfiguration streaming = new StreamingConfiguration();

    public int start_working_port_30_count = START_WORKING_PORT_30_COUNT_DEFAULT;


   public int delay_before_show_video_pane_in_range_10_120_sec
            = DELAY_BEFORE_SHOW_VIDEO_PANE_IN_RANGE_10_120_SEC_DEFAULT;

    /**
     * The defaults are in seconds: 10800 is three hours and 604800 is seven days.
     */
    public DebugConfigFieldInteger outdate_time_for_order_track_in_seconds = new DebugConfigFieldInteger(10800);
    public DebugConfigFieldInteger unused_order_track_life_time_in_seconds = new DebugConfigFieldInteger(604800);

    public DebugConfigFieldLong debugPLAYBACK_LIMIT_MIN = new DebugConfigFieldLong(0L);
    public DebugConfigFieldLong debugPLAYBACK_WARNING_LIMIT_MIN = new DebugConfigFieldLong(0L);

    public DebugConfigFieldInteger debugMaxCountWrongDownloadTimes = new DebugConfigFieldInteger(6);
    public DebugConfigFieldInteger debugMinWrongDownloadingIntervalMinutes = new DebugConfigFieldInteger(120);

    /**
     * Starts at DEFAULT_ORDER_CACHE_SIZE_PERCENT (10), wrapped in a debug field like the entries
     * around it.
     */
    public DebugConfigFieldInteger orderCacheSizePercentage = new DebugConfigFieldInteger(DEFAULT_ORDER_CACHE_SIZE_PERCENT);

    //здесь количество исключительно mb (не имеют ничего общего с процентами)
    public DebugConfigFieldLong maxOrderCacheSizeMb = new DebugConfigFieldLong(DEFAULT_MAX_ORDER_CACHE_SIZE_MB);

    public DebugConfigFieldLong reShufflePeriodSec = new DebugConfigFieldLong(DEFAULT_RE_SHUFFLE_PERIOD_SEC);

    //количество часов, в течении которых не очищаем непроигранные треки на очереди воспроизведения.
    public DebugConfigFieldInteger debugPlayingQueueDurationForNotClearHours = new DebugConfigFieldInteger(72);

    /**
     * Never returns null. The argument checks, canonicalisation, optional seeding and parsing all
     * sit in one try, and any Throwable is logged under TAG. The finally block then swaps a null
     * result for a default ConfigFile, so a missing, unreadable or malformed file yields defaults
     * instead of an exception.
     */
    public static ConfigFile readConfigFileOrGetDefaultAsSafe(IAppLogger appLogger, String fullPathToExternalConfigJson) {
        ConfigFile result = null;

        try {
            Objects.requireNonNull(appLogger);
            AnyValueCheckers.throwIfStringIsEmpty(fullPathToExternalConfigJson);

            File configFile = new File(fullPathToExternalConfigJson);
            // Canonicalising first resolves relative segments, so the existence check and the
            // parent-folder lookup during seeding work on the real location.
            configFile = configFile.getCanonicalFile();

            boolean windows = OSValidator.getInstance().isWindows();
            boolean linux = OSValidator.getInstance().isMacOrUnixAndNotAndroid();
            boolean service = BuildConfigHelper.getInstance().isService();
            boolean noGui = !BuildConfigHelper.getInstance().isNeedGui();
            // Seeding must run before the read: on a first service start it creates the very file
            // the next step loads.
            loadPreparedConfigIfService(
                    appLogger
                    , configFile
                    , windows
                    , linux
                    , service
                    , noGui
            );

            String jsonStr = getFilesUtilsAll().getFileAsString(appLogger, configFile);

            ConfigFileJsonMapper mapper = new ConfigFileJsonMapper();
            // If the mapper throws, result stays null and the finally block substitutes defaults.
            result = mapper.convertFromJsonStr(appLogger, jsonStr);
        } catch (Throwable ex) {
            appLogger.logError(TAG, "", ex);
        } finally {
            result = createConfigFileIfNull(result);
        }

        return result;
    }

    public static ConfigFile createConfigFileIfNull(ConfigFile result) {
        if (result == null) {
            result = new ConfigFile();
        }
        return result;
    }

    /**
     * Seeds the config file only when all of these hold: the platform is Windows or Mac/Unix other
     * than Android, the build is a service or has no GUI, and the file does not exist yet. In any
     * other case it does nothing. A Throwable is converted to a string and then rethrown to the
     * caller unchanged.
     */
    protected static void loadPreparedConfigIfService(
            IAppLogger appLogger
            , File configFile
            , final boolean windows
            , final boolean linux
            , final boolean service
            , final boolean noGui
    ) throws Throwable {

        File parentConfigFolder = null;
        boolean preparedConfigFileExists = false;
        String errAsStr = null;

        String testLogFile = "C:\\FM-8571\\Player\\app\\testLog.txt";

        try {

            ///1 подготавливаем импорт внешних настроек для загрузки в качестве основных если использование только настроек сервиса.
            if (windows || linux) {
                final boolean serviceMode = service || noGui;
                if (serviceMode) {
                    final boolean configFileExists = configFile.exists();
                    {
                        // Existence is printed to standard output, not sent to the app logger.
                        String message = String.format("\n\n loadPreparedConfigIfService: configFile [%s] \nexists = %s \n\n", configFile.getCanonicalPath(), configFileExists);
                        System.out.println(message);
                    }

                    if (!configFileExists) {
                        configFile = configFile.getCanonicalFile();
                        parentConfigFolder = configFile.getParentFile();
                        // Parent folders are created so that both the asset copy and the later
                        // write have a target folder.
                        parentConfigFolder.mkdirs();

                        //копируем внешние настройки для сервиса
                        Provider.getPlatformWrapper()
                                .getFileStorage().copyFilesFromAssets(
                                appLogger
                                , PREPARED_CONFIG_IN_ASSETS
                                , parentConfigFolder
                        );

                        // The asset is expected next to the target under its short name. Its
                        // contents are copied to the config path, and then this temporary copy is
                        // deleted.
                        File preparedConfigFile = new File(parentConfigFolder, PREPARED_CONFIG_IN_ASSETS_SHORT);
                        getFilesUtilsAll().copyFile(appLogger, preparedConfigFile, configFile);

                        preparedConfigFile.delete();
                        preparedConfigFileExists = preparedConfigFile.exists();

                        // A fresh instance supplies the default values used to override two fields
                        // of the prepared config.
                        ConfigFile defaultConfigFile = createConfigFileIfNull(null);

                        String jsonStr = getFilesUtilsAll().getFileAsString(appLogger, configFile);

                        ConfigFileJsonMapper mapper = new ConfigFileJsonMapper();
                        ConfigFile preparedConfigFileToMod = mapper.convertFromJsonStr(appLogger, jsonStr);
                        // Only mainDomain and cache_path are replaced; every other value from the
                        // prepared asset is kept. Example: a prepared cache_path is reset to the
                        // default empty string.
                        preparedConfigFileToMod.mainDomain = defaultConfigFile.mainDomain;
                        preparedConfigFileToMod.cache_path = defaultConfigFile.cache_path;

                        // Rewrites the seeded file with those overrides, with saveAllFields set to
                        // false. The boolean result is ignored here, and a failure is only logged
                        // inside saveConfigFileAsSafe.
                        saveConfigFileAsSafe(
                                appLogger
                                , configFile.getAbsolutePath()
                                , preparedConfigFileToMod
                                , false
                        );

                    }
                }
            }

        } catch (Throwable ex) {
            // Rethrown unchanged, so readConfigFileOrGetDefaultAsSafe logs it and falls back to
            // defaults.
            errAsStr = ConvertUtils.getInstance().convertThrowableToString(ex);
            throw ex;
        }
    }

    /**
     * Serialises the config through ConfigFileJsonMapper, passing saveAllFields straight to
     * convertToJson, and overwrites the file at the given path. Returns true only when both the
     * write and the close finish. Any Throwable is logged and yields false.
     */
    public static boolean saveConfigFileAsSafe(
            IAppLogger appLogger
            , String fullPathToExternalConfigJson
            , ConfigFile configFileToSave
            , boolean saveAllFields

    ) {
        boolean success = false;

        // The static lock keeps concurrent saves in this process from interleaving their writes.
        synchronized (saveConfigSyncronizer) {
            FileOutputStream fs = null;
            OutputStreamWriter outputStreamWriter = null;
            try {
                ConfigFileJsonMapper mapper = new ConfigFileJsonMapper();
                JSONObjectFtSort jsonObj = mapper.convertToJson(configFileToSave, saveAllFields);
                String jsonString = jsonObj.toString();

                File configFile = new File(fullPathToExternalConfigJson);

                // FileOutputStream truncates an existing file as soon as it opens it. The writer
                // uses the platform default charset.
                fs = new FileOutputStream(configFile);
                outputStreamWriter = new OutputStreamWriter(fs);
                outputStreamWriter.write(jsonString);
                // Closing inside the try flushes the writer, so a failed flush counts as a failed
                // save and is not lost in finally.
                outputStreamWriter.close();

                success = true;

            } catch (Throwable ex) {
                appLogger.logError(TAG, "Failed save config file", ex);
            } finally {
                // Closes both streams on every path, which covers an exception thrown before the
                // explicit close; closing an already closed Java stream has no effect.
                getFilesUtilsAll()
                        .safeCloseCloseable(new Closeable[]{outputStreamWriter, fs});
            }
        }

        return success;
    }

    //region GetSet
    protected static FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }
    //endregion

    @Override
    public boolean equals(Object o) {
        // Compares all instance fields. Primitives use ==, and references use Objects.equals, so
        // for the nested proxy, streaming and debug field objects their own equals decides.
        if (this == o) return true;
        if (!(o instanceof ConfigFile)) return false;
        ConfigFile that = (ConfigFile) o;
        return isExternalSdOnly == that.isExternalSdOnly &&
                cacheSizePercentage == that.cacheSizePercentage &&
                maxCacheSizeMb == that.maxCacheSizeMb &&
                bootDelayStartupSec == that.bootDelayStartupSec &&
                autocheckLicenseKey == that.autocheckLicenseKey &&
                debugLevel == that.debugLevel &&
                check_update_interval == that.check_update_interval &&
                enable_web_sockets == that.enable_web_sockets &&
                outdated_content_break == that.outdated_content_break &&
                fixed_info_panel == that.fixed_info_panel &&
                clean_cache_on_new_key == that.clean_cache_on_new_key &&
                build_version == that.build_version &&
                start_working_port_30_count == that.start_working_port_30_count &&
                delay_before_show_video_pane_in_range_10_120_sec == that.delay_before_show_video_pane_in_range_10_120_sec &&
                Objects.equals(mainDomain, that.mainDomain) &&
                Objects.equals(cache_path, that.cache_path) &&
                Objects.equals(protocol, that.protocol) &&
                Objects.equals(port, that.port) &&
                Objects.equals(ws_host, that.ws_host) &&
                Objects.equals(speed_delay_network, that.speed_delay_network) &&
                Objects.equals(auto_restart_time, that.auto_restart_time) &&
                Objects.equals(auto_restart_type, that.auto_restart_type) &&
                Objects.equals(version_name, that.version_name) &&
                Objects.equals(networkDisabledHours, that.networkDisabledHours) &&
                Objects.equals(proxy, that.proxy) &&
                Objects.equals(streaming, that.streaming) &&
                Objects.equals(outdate_time_for_order_track_in_seconds, that.outdate_time_for_order_track_in_seconds) &&
                Objects.equals(unused_order_track_life_time_in_seconds, that.unused_order_track_life_time_in_seconds) &&
                Objects.equals(debugPLAYBACK_LIMIT_MIN, that.debugPLAYBACK_LIMIT_MIN) &&
                Objects.equals(debugPLAYBACK_WARNING_LIMIT_MIN, that.debugPLAYBACK_WARNING_LIMIT_MIN) &&
                Objects.equals(debugMaxCountWrongDownloadTimes, that.debugMaxCountWrongDownloadTimes) &&
                Objects.equals(debugMinWrongDownloadingIntervalMinutes, that.debugMinWrongDownloadingIntervalMinutes) &&
                Objects.equals(orderCacheSizePercentage, that.orderCacheSizePercentage) &&
                Objects.equals(maxOrderCacheSizeMb, that.maxOrderCacheSizeMb) &&
                Objects.equals(reShufflePeriodSec, that.reShufflePeriodSec) &&
                Objects.equals(debugPlayingQueueDurationForNotClearHours, that.debugPlayingQueueDurationForNotClearHours);
    }

    /**
     * Hashes the same fields as equals, so equal configs get equal hash codes; a field added to
     * one method must be added to the other.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                mainDomain
                , isExternalSdOnly
                , cache_path
                , cacheSizePercentage
                , maxCacheSizeMb
                , bootDelayStartupSec
                , autocheckLicenseKey
                , debugLevel
                , check_update_interval
                , protocol
                , port
                , ws_host
                , speed_delay_network
                , enable_web_sockets
                , outdated_content_break
                , fixed_info_panel
                , clean_cache_on_new_key
                , auto_restart_time
                , auto_restart_type
                , version_name
                , build_version
                , networkDisabledHours
                , proxy
                , streaming
                , start_working_port_30_count
                , delay_before_show_video_pane_in_range_10_120_sec
                , outdate_time_for_order_track_in_seconds
                , unused_order_track_life_time_in_seconds
                , debugPLAYBACK_LIMIT_MIN
                , debugPLAYBACK_WARNING_LIMIT_MIN
                , debugMaxCountWrongDownloadTimes
                , debugMinWrongDownloadingIntervalMinutes
                , orderCacheSizePercentage
                , maxOrderCacheSizeMb
                , reShufflePeriodSec
                , debugPlayingQueueDurationForNotClearHours
        );
    }
}
