/*
 * Runs a background worker that checks network reachability about once a minute, or sooner when an
 * event is queued, publishes the result to AppManager and reacts to it. One shared instance is
 * kept in a static Model and guarded by locking on that model: getInstance creates it lazily and
 * reset stops and drops it. Each pass of swingWorkerProc calls doWork, which polls the event queue
 * and runs processNextEventWithNullCheck for each poll. That method checks connectivity, runs the
 * started-app actions, then raises an update alert if a new version can be installed. Stop checks
 * and short sleeps between steps let a stop request end a pass early.
 */
package com.fm.lib.service;

import com.fm.core.ConfigSetting;
import com.fm.core.WorkFlags;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.ApplicationAlertsType;
import com.fm.core.enums.StringKeyFm;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.Locale.Localization;
import com.fm.lib.api.model.Session;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.service.tasks.PlayBackStatisticSenderTask;
import com.fm.lib.utils.NetUtils;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public abstract class CheckNetworkService extends BaseSwingWorkerProvider {

	private static final String TAG = CheckNetworkService.class.getSimpleName();
	public static final String TASK_ID = "FMTHREADS.ACTION_CHECK_NETWORK";

	/**
	 * Milliseconds between passes; addEventToWork wakes the monitor and cuts this wait short.
	 */
	private static final int CHECK_NETWORK_INTERVAL = 60 * 1000;

	/**
	 * Only whether the list holds anything matters, since addEventToWork always adds 0 and poll
	 * keeps at most one entry.
	 */
	private volatile Model<List<Integer>> eventQueueModel = new Model<List<Integer>>(new ArrayList<Integer>());

	private final ThreadSleepBreaker threadSleepBreaker = createThreadSleepBreaker();

	private static volatile Model<CheckNetworkService> checkNetworkServiceModel = new Model<CheckNetworkService>(null);

	/**
	 * Result of the previous check, used to detect an offline-to-online change; it starts false,
	 * so the first successful check counts as such a change.
	 */
	private boolean hasOnlinePrev = false;

	public static void register() {
		BackgroundTaskManager.registerTaskInstance(TASK_ID, getInstance());
	}

	public static CheckNetworkService getInstance() {
		CheckNetworkService result = null;
		// Locking on the holder makes lazy creation and reset exclusive, so two callers cannot
		// each create an instance.
		synchronized (checkNetworkServiceModel) {
			if (checkNetworkServiceModel.getObject() == null) {
				checkNetworkServiceModel.setObject(new CheckNetworkService() {

					@Override
					public IAppLogger getAppLogger() {
						return Provider.getAppLogger();
					}

				});
			}
			result = checkNetworkServiceModel.getObject();
		}
		return result;
	}

	public static CheckNetworkService reset() throws Throwable {
		// Must be called off the visual thread, because stopping the worker is done here.
		ThreadType.checkNoVisualThread();

		CheckNetworkService result = null;
		synchronized (checkNetworkServiceModel) {
			if (checkNetworkServiceModel.getObject() != null) {
				checkNetworkServiceModel.getObject().stopThread();
			}
			checkNetworkServiceModel.setObject(null);
			// Always null, since the holder was cleared on the previous line.
			result = checkNetworkServiceModel.getObject();
		}
		return result;
	}

	private CheckNetworkService() {
		super();
	}

	@Override
	public String getCurrThreadNameBeginPart() {
		return TASK_ID;
	}

	@Override
	protected void swingWorkerProc() {
		boolean exit = false;
		((CountDownLatch) allThreadsThrustStarted.getObject()).countDown();
		while (!exit) {
			try {
				exit = needToCancelSwingWorker(swingWorker);
				if (!exit) {
					throwHandledStopThreadExceptionIfNecessary();
					doWork();

					throwHandledStopThreadExceptionIfNecessary();
					// Waits up to CHECK_NETWORK_INTERVAL before the next pass.
					sleepMonitor(swingWorkerMonitor, CHECK_NETWORK_INTERVAL);
					AppManager.getInstance().runGarbageCollector();
				}
			} catch (HandledStopThreadException ex1) {
				((CountDownLatch) waiterUntilInterrupted.getObject()).countDown();
				// A stop request releases the interrupt latch and then idles for up to five
				// minutes instead of leaving the loop; the loop ends only when
				// needToCancelSwingWorker reports true.
				getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
				sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 5*60*1000);
			} catch (Throwable ex) {
				// Any other failure is handled and retried after five seconds, so one bad pass
				// does not end the worker.
				processErrorAndsleepAfterThrowInMainProcedures(ex, 5*1000);
			}
		}
	}

	@Override
	protected void doWork() throws Throwable {
		throwHandledStopThreadExceptionIfNecessary();

		boolean exit = false;
		Integer event = null;
		// Runs at least once, even with an empty queue, because a null event still triggers a
		// check. Example: one addEventToWork call gives poll 0, which means a check, then poll
		// null, which means a second check and exit.
		do {

			event = poll();
			throwHandledStopThreadExceptionIfNecessary();

			processNextEventWithNullCheck(event);

			throwHandledStopThreadExceptionIfNecessary();
			sleepForStandardInterval();

			if (event == null || needToCancelSwingWorker(swingWorker)) {
				exit = true;
			}

		} while (!exit);
	}

	/**
	 * Queues a request and wakes the sleeping worker so the check runs without waiting out the
	 * interval; failures are only logged.
	 */
	public void addEventToWork() {
		try {

			synchronized (eventQueueModel) {
				eventQueueModel.getObject().add(0);
			}
			wakeUpSwingWorkerMonitor();

		} catch (Exception ex) {
			getAppLogger().logError(TAG, "", ex);
		}
	}

	// Takes the first queued event and drops the rest.
	protected Integer poll() {
		Integer result = null;
		synchronized (eventQueueModel) {
			List<Integer> eventQueue = eventQueueModel.getObject();
			if (!CollectionUtilsFm.isEmpty(eventQueue)) {
				result = eventQueue.get(0);
			}

			eventQueue.clear();

			eventQueueModel.setObject(eventQueue);
		}
		return result;
	}

	protected void processNextEventWithNullCheck(Integer event) throws Throwable {
		// Stays false if checkOnline throws, so a failed check counts as offline.
		boolean hasOnlineNew = false;

		try {
			hasOnlineNew = NetUtils.checkOnline();
		} catch (Exception ignored) {

		} finally {
			// Runs in finally so the online flag and change handling happen even when the check
			// failed; hasOnlinePrev is updated last so the next pass compares against this result.
			AppManager.getInstance().setOnline(hasOnlineNew);
			throwHandledStopThreadExceptionIfNecessary();
			sleepForStandardInterval();
			actionWhenAppWasStarted(hasOnlinePrev, hasOnlineNew);
			hasOnlinePrev = hasOnlineNew;
		}
		{
			throwHandledStopThreadExceptionIfNecessary();
			sleepForStandardInterval();
			// The version alert check runs on every pass, online or not.
			sendNewVersionEventIfNeedAsSafe();
		}
	}

	protected void sendNewVersionEventIfNeedAsSafe() {
		try {

			ConfigSetting configSetting = getRuntimeCache().getConfigSetting();
			boolean newVersionAvailable = ConfigSetting.isNewAppVersionAvailableToInstall(getAppLogger(), configSetting);

			if (newVersionAvailable) {
				// Both branches set the same alert and type; only the source of the text differs
				// by platform.
				boolean android = OSValidator.getInstance().isAndroid();
				if (android) {
					Provider.getAppWrapper().getAlerts().setAlert(ApplicationAlertsEnum.UPDATE_VERSION_ALERT,
							Localization.getString(StringKeyFm.alert_update_version), ApplicationAlertsType.TYPE_WARNING);
				} else {
					String updateAlertText = AppManager.getInstance().getString(StringKeyFm.update_alert_text);
					Provider.getAppWrapper().getAlerts().setAlert(ApplicationAlertsEnum.UPDATE_VERSION_ALERT,
							updateAlertText, ApplicationAlertsType.TYPE_WARNING);
				}
			}

		} catch (Throwable ex) {
			getAppLogger().logError(TAG, "", ex);
		}
	}

	protected RuntimeCache getRuntimeCache() {
		return RuntimeCache.getInstance();
	}

	protected void actionWhenAppWasStarted(boolean hasOnlinePrev, boolean hasOnlineNew) throws Throwable {
		// Before the app has started nothing happens, but the caller still updates hasOnlinePrev,
		// so a change seen then is not replayed later.
		if (!AppManager.getInstance().appStarted()) {
			return;
		}

		if (hasOnlineNew) {

			// The download service is nudged on every online check, not only on a change.
			DownloadService downloadService = Provider.getAppWrapper().getDownloadService();
			if (downloadService != null) {
				downloadService.addEventToWork();
			}
		}

		if (!hasOnlinePrev && hasOnlineNew) {

			{
				String message = "Online state changing was detected !"	+ String.format("\n hasOnlinePrev = %s, hasOnline = %s", hasOnlinePrev, hasOnlineNew);
				getAppLogger().logError(TAG, message, null);
			}

			// A null event is queued for the playback statistics sender when connectivity returns.
			PlayBackStatisticSenderTask.getInstance().addEvent(null);

		}
		throwHandledStopThreadExceptionIfNecessary();
		sleepForStandardInterval();

		// Runs whatever the online state is.
		Provider.getAppWrapper().getPlayer().lockOrUnlockPlayerByStatisticsInfo();
		throwHandledStopThreadExceptionIfNecessary();
		sleepForStandardInterval();

		updateSessionAsSafe();

	}

	protected void updateSessionAsSafe() {
		try {
			Session session = Session.getInstance();

			// Read before locking the session so the database call happens outside the lock.
			long playbackTimeSinceLastUpdate = getLastSuccessSendingLocalTimeMsAsSafe();
			synchronized (session) {
				session.playbackTimeSinceLastUpdate = playbackTimeSinceLastUpdate;
			}
			session.saveSessionToPreferences();

		} catch (Throwable ex) {
			Provider.getAppLogger().logError(TAG, "", ex);
		}
	}

	protected long getLastSuccessSendingLocalTimeMsAsSafe() {
		long playbackTimeSinceLastUpdate = 0;
		try {
			List<WorkFlags> workFlags = getDbApiRead().getAllWorkFlags();
			if(!CollectionUtilsFm.isEmpty(workFlags)) {
				// Uses only the first WorkFlags row; the result stays 0 when there are no rows or
				// the read fails.
				playbackTimeSinceLastUpdate = workFlags.get(0).getLastSuccessSendingLocalTimeMs();
			}
		} catch (Throwable ex) {
			Provider.getAppLogger().logError(TAG, "", ex);
		}
		return playbackTimeSinceLastUpdate;
	}

	protected FilesUtilsAll getFilesUtilsAll() {
		return FilesUtilsAll.getInstance();
	}

	public DbApi getDbApi() {
		return Provider.getAppWrapper().getDbApi();
	}

	public DbApiRead getDbApiRead() {
		return getDbApi().getDbApiRead();
	}

	public DbApiWrite getDbApiWrite() {
		return getDbApi().getDbApiWrite();
	}

}
