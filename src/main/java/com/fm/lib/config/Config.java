/*
 * Central configuration for the app, kept as one lazily created singleton whose params field holds
 * the ConfigFile loaded from externalConfig.json in the application folder. getInstance loads that
 * file while the app loggers are paused, runs the version migration, and saves the result straight
 * back. Static helpers resolve the cache root once from the stored path, from older preferences,
 * or from a platform-chosen directory, and cache it in static fields until reset clears them. The
 * instance getters clamp raw params values into usable ranges and fall back to class defaults.
 */
package com.fm.lib.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.BuildConfigHelper;
import com.fm.core.ConfigSetting;
import com.fm.core.FileList;
import com.fm.core.enums.QualityOnlyEnum;
import com.fm.core.enums.StreamType;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.libcore4all.core.AppLoggerSystemOut;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.log.core.enums.LogLevelTypes;
import com.fm.utils.FileUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Set;

public class Config {

	private final static String TAG = Config.class.getName();

	private final static String FIRST_PART_OF_VERSION_NAME_3_1_0 = "3.1.0.";

	public static final String UPDATE_APP_FOLDER = "updateApp";
	public static final String DOCUMENTS_DIR_NAME = "Documents";
	public static final String APP_CACHE_PATH = "APP_CACHE_PATH";
	public static final String APP_CACHE_PATH_NOT_INITIALIZED = "NOT_INITIALIZED";
	public static final String APP_SD_CACHE = "APP_SD_CACHE";

	public static final String CACHE_ROOT_FOLDER = "cache";
	public static final String TEMP_FOLDER = "temp";
	public static final String LOG_DIR_NAME = "log";

	public static final String SP_PLAYERS_DEAD_LOGS_FOLDER_NAME_SHORT = "spPlayersDeadLogs";

	public static final String EXTERNAL_CONFIG_JSON_FILE_NAME_SHORT = "externalConfig.json";

	public static final String DEFAULT_WWWROOT_FOLDER = "wwwroot";
	public static final String WWW_STATIC = "static";
	public static final String DEFAULT_SKIN_FOLDER = "skin";

	public static final String DEFAULT_PROTOCOL = "https";
	public static final String DEFAULT_PORT = "8081";
	public static final QualityOnlyEnum DEFAULT_QUALITY = QualityOnlyEnum.HIGH_QUALITY;
	public static final String DEFAULT_SPEED_DELAY_NETWORK = "0";

	public static final String DEFAULT_STREAMING_PORT = "8888";

	public static final long DEFAULT_ALWAYS_FREE_DELTA_MB = 220;

	public static final int DEFAULT_CHECK_UPDATE_INTERVAL = 10;

	public static final int DEFAULT_OUTDATE_TIME_FOR_ORDER_TRACK_IN_SECONDS = 60 * 60 * 3;
	public static final int DEFAULT_UNUSED_ORDER_TRACK_LIFE_TIME_IN_SECONDS = 60 * 60 * 24 * 7;

	public static final float DEFAULT_WINDOWS_VLC_MIN_SOUND_VOLUME = 0.45f;

	public static final String STREAM_TYPE_HTTP = "http";
	public static final String STREAM_TYPE_RTP = "rtp";

	/**
	 * Set only by getInstance; reset nulls it so the next getInstance reloads the file.
	 */
	private static volatile Config instance = null;

	private volatile static File rootCacheDisk = null;
	private volatile static File cacheFolder = null;
	/**
	 * Holds APP_CACHE_PATH_NOT_INITIALIZED until readCacheFolderPath first runs; after that it
	 * holds the stored path or an empty string, and it is not re-read.
	 */
	private static volatile String cacheFolderPath = APP_CACHE_PATH_NOT_INITIALIZED;
	private static volatile boolean isSdCardCache = true;

	/**
	 * Lock shared by concurrent selectCacheFolder calls, because selection writes the static
	 * isSdCardCache flag.
	 */
	private static final Object isSdCardCacheLocker = new Object();

	//
	// defaults
	//
	private static final long DEFAULT_debugPLAYBACK_DIFFERENCE_BETWEEN_LIMIT_AND_WARNING_IN_MILLIS = 3 * 60 * 1000 * 1000;
	private static final long DEFAULT_debugPLAYBACK_LIMIT_MIN_IN_MILLIS = DEFAULT_debugPLAYBACK_DIFFERENCE_BETWEEN_LIMIT_AND_WARNING_IN_MILLIS * 3;
	private static final long DEFAULT_debugPLAYBACK_WARNING_LIMIT_MIN_IN_MILLIS = DEFAULT_debugPLAYBACK_DIFFERENCE_BETWEEN_LIMIT_AND_WARNING_IN_MILLIS * 2;

	public static final int MAX_COUNT_WRONG_DOWNLOAD_TIMES_DEFAULT = 6;
	public static final int MAX_COUNT_WRONG_DOWNLOAD_TIMES_MIN = 1;
	public static final int MIN_WRONG_DOWNLOADING_INTERVAL_MINUTES_DEFAULT = 120;
	public static final int PLAYING_QUEUE_DURATION_FOR_NOT_CLEAR_HOURS_DEFAULT = 72;
	public static final int PLAYING_QUEUE_DURATION_FOR_NOT_CLEAR_HOURS_MIN = 1;

	/**
	 * Computed on the first getAvailableOrderCacheSize call and then reused for the life of this
	 * instance.
	 */
	private volatile Long availableOrderCacheSize = null;

	public ConfigFile params;

	public static synchronized Config getInstance() {

		// The instance is assigned before loading, so a call back into getInstance on this thread
		// (synchronized locks are re-entrant) sees it rather than recursing; if loading throws,
		// the trace is printed and the instance is returned with whatever params it reached.
		if (instance == null) {
			instance = new Config();
			try {

				// Loggers stay paused while the config is read and written, and the finally block
				// restarts them even on failure; reading uses a System.out logger for the same
				// reason.
				pauseLoggers();
				String fullPathToExternalConfig = getFullPathToExternalConfigJson();
				IAppLogger appLoggerSystemOut = new AppLoggerSystemOut();
				ConfigFile configFile = ConfigFile.readConfigFileOrGetDefaultAsSafe(appLoggerSystemOut, fullPathToExternalConfig);

				String versionName = getBuildConfigHelper().getVersionName();
				int actualVersionCode = getBuildConfigHelper().getVersionCode();

				configFile = migrationToNewVersionsAsSafe(configFile, versionName, actualVersionCode);
				instance.params = configFile;
				// Saving right after migration writes the current version name and code into the
				// file, so the next start compares against them.
				instance.save();
			} catch (Throwable ex) {
				ex.printStackTrace();
			} finally {
				startLoggers();
			}
		}
		return instance;
	}

	public static void reset() {
		// Clears the singleton and every cached cache-folder value, making the next access reload
		// the config and resolve the cache root again.
		instance = null;
		rootCacheDisk = null;
		cacheFolder = null;
		cacheFolderPath = APP_CACHE_PATH_NOT_INITIALIZED;
		isSdCardCache = true;
	}

	protected Config() {

	}

	protected static ConfigFile migrationToNewVersionsAsSafe(ConfigFile configFile, final String actualVersionName, final int actualVersionCode) {
		try {
			// When the stored version is old enough, four timing settings are forced back to class
			// defaults and marked as not read from the file.
			boolean enableMigrationForOutdate_time_for_order_track_in_seconds = isEnableToChangeOutdate_time_for_order_track_in_seconds(configFile);
			if (enableMigrationForOutdate_time_for_order_track_in_seconds) {
				configFile.outdate_time_for_order_track_in_seconds.setReadedFromFile(false);
				configFile.outdate_time_for_order_track_in_seconds.setValue(DEFAULT_OUTDATE_TIME_FOR_ORDER_TRACK_IN_SECONDS);

				configFile.unused_order_track_life_time_in_seconds.setReadedFromFile(false);
				configFile.unused_order_track_life_time_in_seconds.setValue(DEFAULT_UNUSED_ORDER_TRACK_LIFE_TIME_IN_SECONDS);

				configFile.debugPLAYBACK_LIMIT_MIN.setReadedFromFile(false);
				configFile.debugPLAYBACK_LIMIT_MIN.setValue(DEFAULT_debugPLAYBACK_LIMIT_MIN_IN_MILLIS);

				configFile.debugPLAYBACK_WARNING_LIMIT_MIN.setReadedFromFile(false);
				configFile.debugPLAYBACK_WARNING_LIMIT_MIN.setValue(DEFAULT_debugPLAYBACK_WARNING_LIMIT_MIN_IN_MILLIS);
			}

			// The version fields are stamped on every run, migrated or not, so the migration check
			// sees the new version next time.
			configFile.version_name = actualVersionName;
			configFile.build_version = actualVersionCode;
		} catch (Throwable ex) {
			ex.printStackTrace();
		} finally {
			// Runs even after an exception, so a null configFile is handed to
			// createConfigFileIfNull before being returned.
			configFile = ConfigFile.createConfigFileIfNull(configFile);
		}
		return configFile;
	}

	protected static void pauseLoggers() {
		final IAppLogger appLogger = getAppLogger();
		if (appLogger != null) {
			appLogger.pauseLoggers();
		}
	}

	protected static void startLoggers() {
		final IAppLogger appLogger = getAppLogger();
		if (appLogger != null) {
			appLogger.startLoggers();
		}
	}

	public static String getDefaultMainDomain() {
		return BuildConfigHelper.getInstance().getHost();
	}

	public static String getCacheFolderPath() {
		readCacheFolderPath();
		return cacheFolderPath;
	}

	public static boolean isSdCardCache() {
		return isSdCardCache;
	}

	private static void readCacheFolderPath() {
		// The sentinel test makes this a one-time read: an empty result is stored as "", which no
		// longer equals the sentinel, and getRootCacheDisk then picks a directory instead.
		if (cacheFolderPath.equals(APP_CACHE_PATH_NOT_INITIALIZED)) {
			cacheFolderPath = StringUtils.checkEmpty(getInstance().params.cache_path, "");
			if (StringUtils.isEmpty(cacheFolderPath)) {
				cacheFolderPath = readOldFormatCacheFolderPath();
			}
			// The SD-card flag always comes from platform preferences, defaulting to true when
			// nothing was stored.
			isSdCardCache = Provider.getPlatformWrapper().getPreferences().getBoolean(APP_SD_CACHE, true);
		}
	}

	/**
	 * should read from old shared preferences
	 */
	private static String readOldFormatCacheFolderPath() {
		// A non-empty path from the preference store is copied into params.cache_path and saved,
		// so later starts read it from the config file.
		final String result = Provider.getPlatformWrapper().getPreferences().getString(APP_CACHE_PATH, "");
		if (!StringUtils.isEmpty(result)) {
			getInstance().params.cache_path = result;
			getInstance().save();
		}
		return result;
	}

	private static void saveCacheFolderPath(File cache, boolean isSdCard) {
		// Keeps the static path, the config file and the SD-card preference in step with each
		// other.
		cacheFolderPath = cache.getAbsolutePath();
		getInstance().params.cache_path = cacheFolderPath;
		getInstance().save();
		Provider.getPlatformWrapper().getPreferences().putBoolean(APP_SD_CACHE, isSdCard);
	}

	public static void checkCacheFolder() {
		// getInstance runs first so params is loaded before the cache folder is resolved.
		getInstance();
		final File folder = getFileCacheFolder();
		String msg = null;
		if (!folder.exists()) {
			msg = String.format("Cache folder is not exists: %s", folder.getAbsolutePath());
			logError(msg, null);
			throw new NoCacheExcepion(msg);
		} else {
			// A folder that exists but fails the write probe is treated the same as a missing one
			// and raises NoCacheExcepion.
			if (!FileUtils.checkWrite(folder, true, Provider.getPlatformWrapper().getFileStorage())) {
				msg = String.format("Cache folder write failed: %s", folder.getAbsolutePath());
				logError(msg, null);
				throw new NoCacheExcepion(msg);
			}
		}
	}

	public static File getFileCacheFolder() {
		// Resolved once as <root cache disk>/cache and created if absent; a failed mkdirs shows up
		// as NoCacheExcepion, not a silent null.
		if (cacheFolder == null) {
			cacheFolder = getFileCacheFolderFullName();
			cacheFolder.mkdirs();
			if (!cacheFolder.exists()) {
				throw new NoCacheExcepion(String.format("Cache folder is not exists: %s", cacheFolder.getAbsolutePath()));
			}
		}
		return cacheFolder;
	}

	public static File getFileCacheFolderFullName() {
		// Only builds the path; unlike getFileCacheFolder it neither creates nor checks the
		// folder.
		File cacheFolderLoc = new File(getRootCacheDisk(), CACHE_ROOT_FOLDER);
		return cacheFolderLoc;
	}

	public static File getTempFolder() {
		// Creates cache/temp on every call; the result of mkdirs is not checked.
		final File folder = new File(getFileCacheFolder(), TEMP_FOLDER);
		folder.mkdirs();
		return folder;
	}

	public static long getCacheDiskSizeInBytes() {
		long diskSizeInBytes = 0;
		final File cachePath = getRootCacheDisk();
		// Returns 0 when no root is resolved; otherwise it is the whole volume size, not free
		// space.
		if (cachePath != null) {
			diskSizeInBytes = cachePath.getTotalSpace();
		}
		return diskSizeInBytes;
	}

	public static File getRootCacheDisk() {
		if (rootCacheDisk != null) {
			return rootCacheDisk;
		}

		readCacheFolderPath();
		// An empty stored path means no cache root was chosen yet: the platform picks one, it is
		// persisted through saveCacheFolderPath, and the pick is logged at error level.
		if (StringUtils.isEmpty(cacheFolderPath)) {
			File rootFolder = Provider.getPlatformWrapper().getFileStorage().selectCacheDirectory();
			saveCacheFolderPath(rootFolder, isSdCardCache);
			logError("Set root cache folder is " + rootFolder.getAbsolutePath(), null);
			rootCacheDisk = rootFolder;
			return rootCacheDisk;
		} else {
			Provider.getPlatformWrapper().getFileStorage().getInternalDirs();
			// A stored path is used as-is without checking it exists; getFileCacheFolder does that
			// check later.
			rootCacheDisk = new File(cacheFolderPath);
			return rootCacheDisk;
		}
	}

	private static void addPath(StringBuilder sb, String type, File f) {
		// Writes one diagnostic line per volume, with sizes in whole megabytes by integer
		// division, so 5,368,709,120 bytes shows as 5120.
		sb.append(type).append(": ").append(f.getAbsolutePath()).append(" size=").append(f.getTotalSpace() / (1024 * 1024)).append(" free=")
				.append(f.getFreeSpace() / (1024 * 1024)).append(" canwrite=").append(f.canWrite()).append(" checkWrite=")
				.append(FileUtils.checkWrite(f, false, Provider.getPlatformWrapper().getFileStorage())).append("\n");
	}

	public static File selectCacheFolder() {
		File result = null;

		synchronized (isSdCardCacheLocker) {
			String caller;
			try {
				caller = "selectCacheFolder";
				// The caller tag must be "selectCacheFolder", because selectCacheFolderNew passes
				// it to a caller check against that value.
				result = selectCacheFolderNew(caller);
			} catch (Throwable ex) {
				ex.printStackTrace();
				// Runtime exceptions such as NoSdCardExcepion are rethrown; any other Throwable is
				// only printed, and null is returned.
				if (ex instanceof RuntimeException) {
					throw (RuntimeException) ex;
				}
			}
		}

		return result;
	}

	/**
	 * <br>
	 * 1) select max free space disk, <br>
	 * 2) set cache folder as isSdCardCache if selected cache folder contains on external sd card
	 */
	protected static File selectCacheFolderNew(final String funcCaller) throws Throwable {
		// The check compares funcCaller with "selectCacheFolder", tying this method to its public
		// wrapper.
		AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(funcCaller, "selectCacheFolder");
		isSdCardCache = false;

		final FileList allDisks = Provider.getPlatformWrapper().getFileStorage().getInternalDirs();
		final FileList sdCards = Provider.getPlatformWrapper().getFileStorage().getExternalDirs();
		final boolean externalSdOnly = getInstance().isExternalSdOnly();
		long freeSpace;

		long maxFreeSpace = 0;
		File biggestFreeSpaceFile = null;

		if (!externalSdOnly) {

			for (File anyDisk : allDisks) {
				freeSpace = anyDisk.getFreeSpace();
				// Because of >=, a tie goes to the later disk, and the first disk is chosen even
				// with zero free space; isSdCardCache ends up describing the disk finally chosen.
				if (freeSpace >= maxFreeSpace) {
					maxFreeSpace = freeSpace;
					biggestFreeSpaceFile = anyDisk;
					final boolean contains = sdCards.contains(anyDisk);
					isSdCardCache = false;
					if (contains) {
						isSdCardCache = true;
					}
				}
			}
			if (!isSdCardCache) {
			}
		} else {
			isSdCardCache = true;
			for (File sdCard : sdCards) {
				freeSpace = sdCard.getFreeSpace();
				// Strict > means SD cards with zero free space are never chosen, so if every card
				// is full the method throws NoSdCardExcepion.
				if (freeSpace > maxFreeSpace) {
					maxFreeSpace = freeSpace;
					biggestFreeSpaceFile = sdCard;
				}
			}
			if (biggestFreeSpaceFile == null) {
				throw new NoSdCardExcepion("Can't create cache folder on SD card");
			}
		}
		return biggestFreeSpaceFile;

	}

	/**
	 * 
	 * 1) try to select as cache external disk with biggest size <br>
	 * 2) else select internal disk with biggest size<br>
	 * 3) else select app folder <br>
	 */
	protected static File selectCacheFolderOld(final String funcCaller) throws Throwable {
		AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(funcCaller, "selectCacheFolder");
		isSdCardCache = false;
		final FileList externalDirs = Provider.getPlatformWrapper().getFileStorage().getExternalDirs();
		long maxSize = 0;
		File biggestFile = null;
		// Ranks by total size, not free space, and only counts folders that exist and pass a write
		// probe.
		for (File file : externalDirs) {
			if (file != null && file.exists() && FileUtils.checkWrite(file, true, Provider.getPlatformWrapper().getFileStorage())) {
				if (maxSize < file.getTotalSpace()) {
					biggestFile = file;
					maxSize = file.getTotalSpace();
				}
			}
		}
		if (biggestFile != null) {
			isSdCardCache = true;
			return biggestFile;
		} else {
			if (getInstance().isExternalSdOnly()) {
				throw new NoSdCardExcepion("Can't create cache folder on SD card");
			}
			final FileList internalDirs = Provider.getPlatformWrapper().getFileStorage().getInternalDirs();
			for (File file : internalDirs) {
				// Internal dirs also listed as external are skipped, since the loop above has
				// already weighed them.
				if (!externalDirs.contains(file)) {
					if (file != null && file.exists() && FileUtils.checkWrite(file, true, Provider.getPlatformWrapper().getFileStorage())) {
						if (maxSize < file.getTotalSpace()) {
							biggestFile = file;
							maxSize = file.getTotalSpace();
						}
					}
				}
			}
			// With no usable external or internal dir, the application folder is the last fallback
			// and isSdCardCache stays false.
			if (biggestFile == null) {
				logError("create cache on internal memory", null);
				biggestFile = getAppFolder();
			}
		}
		return biggestFile;
	}

	public static File getLogDir(String logDirectory) {
		// Empty or null gives <app folder>/log; any other name gives a subfolder of it, built by
		// calling this method with null.
		if (StringUtils.isEmpty(logDirectory)) {
			File f = new File(getAppFolder(), LOG_DIR_NAME);
			f.mkdirs();
			return f;
		} else {
			File f = getLogDir(null);
			f = new File(f, logDirectory);
			f.mkdirs();
			return f;
		}
	}

	public static File getWebServerRoot() {
		File f = new File(getAppFolder(), DEFAULT_WWWROOT_FOLDER);
		f.mkdirs();
		return f;
	}

	public static File getSkinFolder() {
		File f = new File(getAppFolder(), DEFAULT_SKIN_FOLDER);
		f.mkdirs();
		return f;
	}

	@SuppressWarnings("serial")
	public static class NoSdCardExcepion extends RuntimeException {

		public NoSdCardExcepion(String s) {
			super(s);
		}

	}

	@SuppressWarnings("serial")
	public static class NoCacheExcepion extends RuntimeException {

		public NoCacheExcepion(String s) {
			super(s);
		}

	}

	public boolean isStreamingMode() {
		return params.streaming.enabled && Provider.getPlatformWrapper().supportsStreaming();
	}

	public String getStreamingPort() {
		// Digits only and at most 65535, else "8888"; for example "80" is kept while "abc" and
		// "70000" both give the default.
		if (!params.streaming.port.matches("[0-9]+") || 0 > Integer.valueOf(params.streaming.port) || Integer.valueOf(params.streaming.port) > 65535) {
			return DEFAULT_STREAMING_PORT;
		}
		return params.streaming.port;
	}

	public StreamType getStreamType() {
		// Case-insensitive: "RTP" or "rtp" selects RTP, and any other value, empty included,
		// selects HTTP.
		if (params.streaming.stream_type.equalsIgnoreCase(STREAM_TYPE_RTP)) {
			return StreamType.RTP;
		} else {
			return StreamType.HTTP;
		}
	}

	public long getAlwaysFreeDiskSpacePlaceInMb() {
		// A fixed 220 MB; nothing in params changes it.
		long result = DEFAULT_ALWAYS_FREE_DELTA_MB;
		return result;
	}

	public int getOutdateTimeForTrackInSeconds() {
		int result = DEFAULT_OUTDATE_TIME_FOR_ORDER_TRACK_IN_SECONDS;
		// Zero or negative stored values mean "not set" and give the three-hour default of 10,800
		// seconds.
		if (params.outdate_time_for_order_track_in_seconds.getValue() > 0) {
			result = params.outdate_time_for_order_track_in_seconds.getValue();
		}
		return result;
	}

	protected static boolean isEnableToChangeOutdate_time_for_order_track_in_seconds(ConfigFile configFile) {
		boolean enable = false;
		final String versionNameFromConfig = getConvertUtils().convertNullToEmptyString(configFile.version_name);
		final int versionCodeFromConfig = configFile.build_version;

		if (getOSValidator().isWindows()) {
			// An empty stored version name always allows the migration, on every recognised OS.
			if (StringUtils.isEmpty(versionNameFromConfig)) {
				enable = true;
			} else {
				if (versionNameFromConfig.equals(FIRST_PART_OF_VERSION_NAME_3_1_0 + versionCodeFromConfig) && versionCodeFromConfig < 29) {
					enable = true;
				}
			}
		} else if (getOSValidator().isAndroid()) {
			if (StringUtils.isEmpty(versionNameFromConfig)) {
				enable = true;
			} else {
				// On Android only the build code counts; any code below 852 qualifies whatever the
				// name says.
				if (versionCodeFromConfig < 852) {
					enable = true;
				}
			}
		} else if (getOSValidator().isMacOrUnixAndNotAndroid()) {
			if (StringUtils.isEmpty(versionNameFromConfig)) {
				enable = true;
			} else {
				if (versionNameFromConfig.equals(FIRST_PART_OF_VERSION_NAME_3_1_0 + versionCodeFromConfig) && versionCodeFromConfig < 3) {
					enable = true;
				}
			}
		}
		return enable;
	}

	public int getUnusedOrderTrackLifeTimeInSeconds() {
		int result = DEFAULT_UNUSED_ORDER_TRACK_LIFE_TIME_IN_SECONDS;
		// Non-positive values fall back to seven days, 604,800 seconds.
		if (params.unused_order_track_life_time_in_seconds.getValue() > 0) {
			result = params.unused_order_track_life_time_in_seconds.getValue();
		}
		return result;
	}

	public float getWindowsVlcMinSoundVolume() {
		return DEFAULT_WINDOWS_VLC_MIN_SOUND_VOLUME;
	}

	public boolean isEnableWebSockets() {
		return params.enable_web_sockets;
	}

	public int getBootDelaySec() {
		return params.bootDelayStartupSec;
	}

	public boolean isEnablePlaySilenceBackVideo() {
		return false;
	}

	public String getProtocol() {
		// Case-insensitive: "http" gives "http", and everything else, including unknown values,
		// gives "https".
		if (params.protocol.equalsIgnoreCase(STREAM_TYPE_HTTP)) {
			return STREAM_TYPE_HTTP;
		} else if (params.protocol.equalsIgnoreCase(DEFAULT_PROTOCOL)) {
			return DEFAULT_PROTOCOL;
		} else {
			return DEFAULT_PROTOCOL;
		}
	}

	public String getPort() {
		// Same rule as the streaming port, with "8081" as the fallback.
		if (!params.port.matches("[0-9]+") || 0 > Integer.valueOf(params.port) || Integer.valueOf(params.port) > 65535) {
			return DEFAULT_PORT;
		}
		return params.port;
	}

	public String getSpeedDelayNetwork() {
		// The pattern [0-9]* also matches the empty string, so "" is returned unchanged, while
		// "5ms" becomes "0".
		if (!params.speed_delay_network.matches("[0-9]*")) {
			return DEFAULT_SPEED_DELAY_NETWORK;
		}
		return params.speed_delay_network;
	}

	/**
	 * 
	 * @return check_update_interval > 0 and <= 10 minutes :
	 *         DEFAULT_CHECK_UPDATE_INTERVAL
	 */
	public int getCheckUpdateIntervalInMinutes() {

		// Only 1 to 10 minutes is honoured: 7 stays 7, while 0 or 15 becomes 10.
		if (params.check_update_interval > 0 && params.check_update_interval <= DEFAULT_CHECK_UPDATE_INTERVAL) {
			return params.check_update_interval;
		} else {
			return DEFAULT_CHECK_UPDATE_INTERVAL;// 10
		}
	}

	public boolean isExternalSdOnly() {
		return params.isExternalSdOnly;
	}

	public boolean isAutoCheckLicenseKey() {
		return params.autocheckLicenseKey;
	}

	public LogLevelTypes getDebugLevel() {
		// With params null the level stays DEBUG.
		LogLevelTypes result = LogLevelTypes.DEBUG;
		if (params != null) {
			switch (params.debugLevel) {
			case 1:
				result = LogLevelTypes.ERROR;
				return result;
			case 2:
				result = LogLevelTypes.WARN;
				return result;
			case 3:
				result = LogLevelTypes.INFO;
				return result;
			case 4:
				result = LogLevelTypes.DEBUG;
				return result;
			default:
				break;
			}
            // Codes 1 to 4 returned above; any other positive code means DEBUG, and zero or
            // negative turns logging OFF.
            result = params.debugLevel > 0 ? LogLevelTypes.DEBUG : LogLevelTypes.OFF;
        }
		return result;
	}

	public boolean isInfoPanelFixed() {
		return params.fixed_info_panel;
	}

	public boolean canCleanCacheOnNewKey() {
		return params.clean_cache_on_new_key;
	}

	public boolean canOutdatedContentBreak() {
		return params.outdated_content_break;
	}

	public String getMainDomain() {
		if (StringUtils.isEmpty(params.mainDomain)) {
			return getDefaultMainDomain();
		} else {
			return params.mainDomain;
		}
	}

	public boolean checkNetworkAllowedTime(long time) {
		// The hour is taken in the JVM default time zone, on a 0 to 23 scale, and matched against
		// the disabled-hours set.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		Integer hour = c.get(Calendar.HOUR_OF_DAY);
		return !params.networkDisabledHours.contains(hour);
	}

	public boolean checkNetworkAllowedHour(int hour) {
		return !params.networkDisabledHours.contains(hour);
	}

	public synchronized void setNetworkAllowedHours(Set<Integer> allowedHours) {
		// The config stores disabled hours, so the allowed set is inverted over 0 to 23: allowing
		// {9, 10} disables the other 22 hours, and an empty set disables all 24.
		params.networkDisabledHours.clear();
		for (int i = 0; i < 24; i++) {
			if (!allowedHours.contains(i)) {
				params.networkDisabledHours.add(i);
			}
		}
	}

	public long playbackLimit() {
		long result = DEFAULT_debugPLAYBACK_LIMIT_MIN_IN_MILLIS;
		final ConfigSetting configSetting = RuntimeCache.getInstance().getConfigSetting();
		// A server-provided setting from RuntimeCache wins over the default, with negative values
		// clamped to 0; params are not consulted here.
		if (configSetting != null) {
			return Math.max(0L, configSetting.getPlaybackLimitMs());
		} else {
			return result;
		}
	}

	public long playbackWarningLimit() {
		long result = DEFAULT_debugPLAYBACK_WARNING_LIMIT_MIN_IN_MILLIS;
		// The configured value is in minutes and applies only if positive and below the
		// 360,000,000 default; for example 5 gives 300,000 ms, while 6000 or more keeps the
		// default.
		if (params.debugPLAYBACK_WARNING_LIMIT_MIN.getValue() > 0 && params.debugPLAYBACK_WARNING_LIMIT_MIN.getValue() * 60L * 1000L < result) {
			result = params.debugPLAYBACK_WARNING_LIMIT_MIN.getValue() * 60L * 1000L;
		}
		return result;
	}

	public int getMaxCountWrongDownloadTimes() {
		int result = params.debugMaxCountWrongDownloadTimes.getValue();
		// Values below 1 are raised to 1; there is no upper bound.
		if (result < MAX_COUNT_WRONG_DOWNLOAD_TIMES_MIN) {
			result = MAX_COUNT_WRONG_DOWNLOAD_TIMES_MIN;
		}
		return result;
	}

	public int getMinWrongDownloadingIntervalMinutes() {
		int result = params.debugMinWrongDownloadingIntervalMinutes.getValue();
		// Negative intervals become 0; positive ones pass through unchanged.
		if (result < 0) {
			result = 0;
		}
		return result;
	}

	public int getPlayingQueueDurationForNotClearHours() {
		int result = params.debugPlayingQueueDurationForNotClearHours.getValue();
		// Values below 1 hour are raised to 1; there is no upper bound.
		if (result < PLAYING_QUEUE_DURATION_FOR_NOT_CLEAR_HOURS_MIN) {
			result = PLAYING_QUEUE_DURATION_FOR_NOT_CLEAR_HOURS_MIN;
		}
		return result;
	}

	public static String getFullPathToExternalConfigJson() {
		File configFile = new File(getAppFolder(), EXTERNAL_CONFIG_JSON_FILE_NAME_SHORT);
		return configFile.getAbsolutePath();
	}

	public void save() {
		// Writes params back to the same externalConfig.json that getInstance reads.
		ConfigFile.saveConfigFileAsSafe(getAppLogger(), getFullPathToExternalConfigJson(), params, false);
	}

	protected static void logError(String msg, Throwable ex) {
		final IAppLogger appLogger = getAppLogger();
		// Unlike pauseLoggers and startLoggers, this calls the logger without a null check.
		appLogger.logError(TAG, msg, ex);
	}

	protected static FilesUtilsAll getFilesUtilsAll() {
		return FilesUtilsAll.getInstance();
	}

	public long getAvailableCacheSize() {
		// Volume total times percentage, then divided by 100: a 100 GB volume at 50 percent gives
		// 50 GB, and a positive maxCacheSizeMb of 10240 caps it at 10 GB.
		Long availableCacheSize = (getFileCacheFolder().getTotalSpace() * params.cacheSizePercentage) / 100;
		if (params.maxCacheSizeMb * 1024L * 1024L > 0) {
			availableCacheSize = Math.min(availableCacheSize, params.maxCacheSizeMb * 1024L * 1024L);
		}
		return availableCacheSize;
	}

	/**
	 * 
	 * @return available order cache size in bytes
	 */
	public long getAvailableOrderCacheSize() {
		// Despite its name this value is in bytes; it is computed on every call, so a missing
		// cache folder still throws here after the result is memoised.
		long cacheLimitMb = getAvailableCacheSize();
		if (availableOrderCacheSize == null) {
			// Percentage of the cache budget, then capped by maxOrderCacheSizeMb in bytes when
			// positive; for example 50 GB at 20 percent gives 10 GB, capped to 2 GB by a value of
			// 2048.
			availableOrderCacheSize = (cacheLimitMb * params.orderCacheSizePercentage.getValue()) / 100;
			if (params.maxOrderCacheSizeMb.getValue() * 1024L * 1024L > 0) {
				availableOrderCacheSize = Math.min(availableOrderCacheSize, params.maxOrderCacheSizeMb.getValue() * 1024L * 1024L);
			}
		}
		return availableOrderCacheSize;
	}

	public long getReShufflePeriodSec() {
		long result = 0;
		if (params != null) {
			result = params.reShufflePeriodSec.getValue();
		}
		return result;
	}

	public int getStartWorkingPort30Count() {
		// Negative values or values above 65505 (65535 minus 30) fall back to 10001.
		int result = params.start_working_port_30_count;
		if (result < 0) {
			result = 10001;
		}
		final int maxAvailableFreePortStart = 65505;
		if (result > maxAvailableFreePortStart) {
			result = 10001;
		}
		return result;
	}

	/**
	 * 
	 * @return from 10 to 120 seconds
	 */
	public int getDelayBeforeShowVideoPaneInRange10to120Sec() {
		int result = params.delay_before_show_video_pane_in_range_10_120_sec;
		// Clamped into 10 to 120: 5 becomes 10, 60 stays 60, 300 becomes 120.
		if (result <= 10) {
			result = 10;
		}
		if (result >= 120) {
			result = 120;
		}
		return result;
	}

	public static File getAppFolder() {
		File result = Provider.getPlatformWrapper().getFileStorage().getApplicationFolder();
		return result;
	}

	public static File getUpdateAppFolder() {
		// Only builds the path; the folder is not created here.
		final File updateAppFolder = new File(getAppFolder(), UPDATE_APP_FOLDER);
		return updateAppFolder;
	}

	protected static IAppLogger getAppLogger() {
		return Provider.getAppLogger();
	}

	protected static ObjectMapper getJacksonMapper() {
		return Provider.getAppWrapper().getJacksonMapper();
	}

	protected static OSValidator getOSValidator() {
		return OSValidator.getInstance();
	}

	protected static BuildConfigHelper getBuildConfigHelper() {
		return BuildConfigHelper.getInstance();
	}

	protected static ConvertUtils getConvertUtils() {
		return ConvertUtils.getInstance();
	}

	public static void checkAppFtCacheFolders() {
		// Calling both getters forces the app folder and cache root to be resolved now, so a
		// NoCacheExcepion or platform error surfaces at this point.
		getAppFolder();
		getRootCacheDisk();
	}

	protected DbApiRead getDbApiRead() {
		return getDbApi().getDbApiRead();
	}

	protected DbApi getDbApi() {
		return Provider.getAppWrapper().getDbApi();
	}

}
