/*
 * Runs one guarded start-up load on a background thread. execute checks, under the object's lock,
 * that no load is running, the app manager is initialized, the cache folder exists and the file
 * cache can be read with the session keys, then sets the loading flag. Outside the lock, loadData
 * fills the runtime cache, connects, checks the license and loads the profile, and finishLoading
 * queues the follow-up tasks. Each failed step raises an alert through the app wrapper. The
 * isLoading flag is shared across these steps and is cleared in a finally block once loading has
 * begun.
 */
package com.fm.lib.app;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.CheckUpdateTaskEventEnumWithCommand;
import com.fm.core.ProgressEventParam;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.ApplicationAlertsType;
import com.fm.core.enums.CheckUpdateTaskEventEnum;
import com.fm.core.enums.ProgressEventType;
import com.fm.core.enums.StringKeyFm;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.Locale.Localization;
import com.fm.lib.api.model.PrivateSession;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.communication.eventbus.Event;
import com.fm.lib.config.Config;
import com.fm.lib.service.tasks.CheckUpdateTask;
import com.fm.lib.service.tasks.PlayBackStatisticSenderTask;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.utils.CacheUtils;
import com.fm.utils.events.Events;

import java.util.ArrayList;
import java.util.List;

public class AppLoader {

	private static final String TAG = AppLoader.class.getSimpleName();

	/**
	 * Volatile so that isLoading() callers on other threads see the flag without taking the lock;
	 * it is written under the lock in execute and cleared in its finally block.
	 */
	private volatile boolean isLoading = false;

	public boolean isLoading() {
		return isLoading;
	}

	/**
	 * Returns true only when the checks pass, the data loads and the follow-up tasks are queued.
	 * It returns false when a check or load step fails or a load is already running, and
	 * exceptions from any step reach the caller.
	 */
	public boolean execute() throws Throwable {
		ThreadType.checkNoVisualThread();
		// The isLoading test and the flag write share one lock, so two threads cannot both pass
		// the test and start loading; the long load itself runs outside the lock.
		synchronized (this) {
			boolean checkAllowLoadingResult = checkAllowLoading();
			if (!checkAllowLoadingResult) {
				return false;
			}
			this.isLoading = true;
		}
		try {
			boolean hasDataLoaded = loadData();
			if (!hasDataLoaded) {
				return false;
			}
			finishLoading();
			return true;
		} finally {
			this.isLoading= false;
		}
	}

	/**
	 * Each failing check sets a matching error alert before returning false, so the caller learns
	 * the reason from the alerts rather than the return value.
	 */
	protected boolean checkAllowLoading() throws Throwable {
		ThreadType.checkNoVisualThread();

		if (this.isLoading) {
			// already loading
			return false;
		}
		if (!AppManager.getInstance().initialized()) {
			String err = Localization.getString(StringKeyFm.no_initialized);
			setErrorAlert(ApplicationAlertsEnum.ERROR_ALERT, err);
			return false;

		}
		try {
			Config.checkCacheFolder();
		} catch (Config.NoSdCardExcepion e) {
			getAppLogger().logError(TAG, "checkLoadingConditions: " + Localization.getString(StringKeyFm.cant_find_sd_card), e);
			setErrorAlert(ApplicationAlertsEnum.READ_CACHE_ALERT, Localization.getString(StringKeyFm.cant_find_sd_card));
			return false;
		} catch (Config.NoCacheExcepion e) {
			String err = String.format(Localization.getString(StringKeyFm.cant_find_cache), Config.getCacheFolderPath());
			getAppLogger().logError(TAG, "checkLoadingConditions: " + err, e);
			setErrorAlert(ApplicationAlertsEnum.READ_CACHE_ALERT, err);
			return false;
		}
		// Runs only after the cache folder has been confirmed present.
		RuntimeCache.getInstance().updateOldSystemJsonFiles();

		PrivateSession session = Provider.getAppWrapper().getPrivateSession();
		// The file cache is read with the private session's encryption keys.
		if (!CacheUtils.getInstance().isCacheReadable(Config
			.getFileCacheFolder(), getAppLogger(), Provider.getAppWrapper().getJacksonMapper(), session.encKeys)) {
			getAppLogger().logError(TAG, "checkLoadingConditions: try reading cache failed", null);
			setErrorAlert(ApplicationAlertsEnum.READ_CACHE_ALERT, Localization.getString(StringKeyFm.cant_read_cache));
			return false;
		}
		return true;
	}

	private boolean loadData() throws Throwable {
		ThreadType.checkNoVisualThread();
		// Clears alerts left by earlier attempts and keeps profileInitialized false until the
		// profile load at the end succeeds.
		Provider.getAppWrapper().getAlerts().clearAllAlerts();
		AppManager.getInstance().profileInitialized = false;

		// проверяем доступность кэша локально
		boolean cacheLoaded = RuntimeCache.getInstance().cacheLoaded();
		// The file cache is read only when the runtime cache is not already loaded, so a repeated
		// execute reuses the data in memory.
		if (!cacheLoaded) {
			boolean hasLoadFromFileCache = RuntimeCache.getInstance().loadFromFileCache();
			if (!hasLoadFromFileCache) {
				// не можем считать данные даже из локального кэша
				return false;
			}
		}

		setProgressAlert(ProgressEventType.ANY_PROGRESS_WO_PERCENTS_AND_SIZES, Localization.getString(StringKeyFm.connecting_to_server), 0);
		// If the client fails to start, the network error is shown and a license-key error event
		// is posted on the bus.
		if (!Provider.getAppWrapper().getApiClient().init()) {
			setNetworkErrorAlert(null);
			Provider.getAppWrapper().getBus().send(new Event("EVENT_CHECK_LICENSE_KEY.ERROR"));
			return false;
		}
		boolean validLicense = Provider.getAppWrapper().getApiClient().checkLicense();
		if (!validLicense) {
			// On an invalid license, the work flag with id 1 is deleted; a failed delete is only
			// logged, and false is still returned.
			List<Long> ids = new ArrayList<Long>();
			ids.add(1L);
			try {
				getDbApiWrite().deleteWorkFlagsByIds(ids);
			} catch (Throwable e) {
				getAppLogger().logError(TAG, "license is not valid, deleteWorkFlagsByIds unsuccessful", e);
			}
			return false;
		}
		// This is only a warning: loading continues when video is enabled but the weekly
		// background video schedule is empty.
		if (RuntimeCache.getInstance().isVideoEnabled() && RuntimeCache.getInstance().isWeekScheduleBackVideoEmpty()) {
			setEmptyVideoPlaylistAlert();
		}
		// загружаем новый профиль
		try {
			// Any Exception here is treated as a network error and leaves profileInitialized
			// false.
			Provider.getAppWrapper().initProfileWithAdditionalActions();
			AppManager.getInstance().profileInitialized = true;
		} catch (Exception e) {
			// защита от ошибок сети
			setNetworkErrorAlert(e);
			return false;
		}

		return true;
	}

	protected DbApi getDbApi() {
		return Provider.getAppWrapper().getDbApi();
	}
	protected DbApiRead getDbApiRead() {
		return getDbApi().getDbApiRead();
	}
	protected DbApiWrite getDbApiWrite() {
		return getDbApi().getDbApiWrite();
	}
	
	/**
	 * Queues a null statistics event and a check-update command, then starts or wakes the
	 * check-update task with 0L.
	 */
	private void finishLoading() throws Throwable {
		ThreadType.checkNoVisualThread();
		PlayBackStatisticSenderTask.getInstance().addEvent(null);
		CheckUpdateTask.getInstance().addEvent(new CheckUpdateTaskEventEnumWithCommand(CheckUpdateTaskEventEnum.CHECK_UPDATE, null));
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance("FMTHREADS.ACTION_CHECK_UPDATE", 0L);
	}
	private void setNetworkErrorAlert(Throwable t) {
		// With a throwable, its message is appended after a newline, giving "connection error
		// text\nmessage". The same text goes to the alert and to the main view's license key
		// error.
		String err = Localization.getString(StringKeyFm.connection_error_occurred) + ((t != null) ? "\n" + ConvertUtils.getInstance().getExceptionMessage
			(t) : "");
		setErrorAlert(ApplicationAlertsEnum.NETWORK_ALERT, err);
		Provider.getAppWrapper().getMainPresenter().getMainView().showLicenseKeyError(err);
	}

	private void setErrorAlert(ApplicationAlertsEnum applicationAlertsEnum, String text) {
		Provider.getAppWrapper().getAlerts().setAlert(applicationAlertsEnum, text, ApplicationAlertsType.TYPE_ERROR);
	}

	private void setProgressAlert(ProgressEventType progressEventType, String progressTitle, int progress) {
		ProgressEventParam progressEventParam = new ProgressEventParam(progressEventType, progressTitle, progress, 0L);
		Provider.getAppWrapper().getBus().send(Events.progressEvent(getAppLogger(), getJacksonMapper(), progressEventParam));
	}

	protected ObjectMapper getJacksonMapper() {
		return Provider.getAppWrapper().getJacksonMapper();
	}

	protected IAppLogger getAppLogger() {
		return Provider.getAppLogger();
	}
	private void setEmptyVideoPlaylistAlert() {
		Provider.getAppWrapper().getAlerts().setAlert(ApplicationAlertsEnum.EMPTY_VIDEO_SCHEDULE_ALERT, Localization.getString(StringKeyFm.error_empty_video_playlist), ApplicationAlertsType
			.TYPE_WARNING);
	}
}
