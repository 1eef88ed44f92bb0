/*
 * Registers the app's background tasks with BackgroundTaskManager and starts them in two staggered
 * batches, addressing each task by its FMTHREADS.* id string. registerTasks pairs every id with
 * its instance, and the two start methods hand those ids to the task manager from
 * Provider.getAppWrapper(). autoStartSystemTasks starts network checking and cache clearing.
 * autoStartUserTasks starts the remaining tasks one after another, 2000 ms apart, after an initial
 * 1000 ms offset.
 */
package com.fm.lib.service.tasks;

import com.fm.cache.start.CacheManager;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.service.BackgroundTaskManager;
import com.fm.lib.service.CheckNetworkService;
import com.fm.lib.service.DownloadService;
import com.fm.lib.tasks.CustomPlayerOperationsThread;
import com.fm.lib.tasks.TotalMainQueueRebuilderTask;

public class BackgroundTaskHelper {
	  /**
	   * Starting delay for the user batch; the first increment is added on top of it, so no user
	   * task starts before 3000 ms.
	   */
	  private final static long START_OFFSET_AFTER_AUTHORIZATION_MILLIS = 1000;
	  /**
	   * Gap added before each successive task start, so neighbouring tasks begin 2000 ms apart
	   * instead of all at once.
	   */
	  private final static long START_DIFF_BETWEEN_TASKS_MILLIS = 2000;
	
	/**
	 * Each FMTHREADS.* constant is a task id; the start methods pass them straight to the task
	 * manager, so a changed value starts a different registered task or none.
	 */
	public static final String SEPARATE_PROCESS_PLAYER_PROVIDER = "FMTHREADS.SEPARATE_PROCESS_PLAYER_PROVIDER";
	
	public static final String ACTION_SEND_DEBUG_LOGS = "FMTHREADS.ACTION_SEND_DEBUG_LOGS";
	
	public static final String ACTION_UPDATE_PROFILE_RESOURCES = "FMTHREADS.ACTION_UPDATE_PROFILE_RESOURCES";

	public static final String ACTION_SEND_PLAYBACK_LOG = "FMTHREADS.ACTION_SEND_PLAYBACK_LOG";

	public static final String ACTION_SEND_MONITOR_INFO = "FMTHREADS.ACTION_SEND_MONITOR_INFO";

	public static final String ACTION_BUILD_DOWNLOAD_QUEUE = "FMTHREADS.ACTION_BUILD_DOWNLOAD_QUEUE";

	public static final String ACTION_RECEIVE_COMMANDS = "FMTHREADS.ACTION_RECEIVE_COMMANDS";

	public static final String ACTION_CHECK_NETWWORK = "FMTHREADS.ACTION_CHECK_NETWORK";

	public static final String ACTION_CHECK_UPDATE = "FMTHREADS.ACTION_CHECK_UPDATE";

	public static final String ACTION_MAIN_BACK_SCHEDULES_UPDATE = "FMTHREADS.ACTION_MAIN_BACK_SCHEDULES_UPDATE";

	public static final String ACTION_AUTO_RESTART = "FMTHREADS.ACTION_AUTO_RESTART";

	public static final String ACTION_SILENT_UPDATE_VERSION = "FMTHREADS.ACTION_SILENT_UPDATE_VERSION";
	
	public static final String AUDIO_ORDER_TRACK_ID_FILLER_TASK = "FMTHREADS.AUDIO_ORDER_TRACK_ID_FILLER_TASK";

	public static final String AUDIO_ORDER_STATE_SENDER_TASK = "FMTHREADS.AUDIO_ORDER_STATE_SENDER_TASK";
	
  public static final String AUDIO_ORDER_GARBAGE_TASK = "FMTHREADS.AUDIO_ORDER_GARBAGE_TASK";

  public static final String ACTION_DOWNLOAD_SERVICE_TASK = "FMTHREADS.DOWNLOAD_SERVICE_TASK";
  
  public static final String ACTION_AUDIO_JACK_PROVIDER = "FMTHREADS.AUDIO_JACK_PROVIDER";
  
  public static final String BACK_VIDEO_CONTROL_PROVIDER = "FMTHREADS.BACK_VIDEO_CONTROL_PROVIDER";
  
  /**
   * Both registerTasks and autoStartSystemTasks read the clear-cache task id from this singleton,
   * so registration and start always use the same id.
   */
  protected static CacheManager getCacheManager(){
	return CacheManager.getInstance();
  }
  
  public static final String SEND_DEBUG_LOGS_TYPE = "FMTHREADS.ACTION_SEND_DEBUG_LOGS_TYPE";
  
  public static final String SEND_DEBUG_LOGS_DESCRIPTION = "FMTHREADS.ACTION_SEND_DEBUG_LOGS_DESCRIPTION";

	
	/**
	 * Most tasks register themselves through their own static register(); four are registered here
	 * as id/instance pairs taken from their own getters.
	 */
	public static void registerTasks(){
		CheckNetworkService.register();

		AutoRestartTask.register();

		MonitorStateSenderTask.register();
		
		LogsSenderTask.register();
		
		UpdateProfileAndResourcesTask.register();

		PlayBackStatisticSenderTask.register();
		
	    AudioOrderTrackIdFillerTask.register();
	    
	    AudioOrderStateSenderTask.register();
	    
	    AudioOrderGarbageTask.register();

		CheckUpdateTask.register();

		CommandReceiverTask.register();
		
		SeparateProcessPlayerProvider.register();

		AllSchedulesUpdaterTask.register();
		
	    BackgroundTaskManager.registerTaskInstance(
	    		TotalMainQueueRebuilderTask.getTaskId(), 
	    		TotalMainQueueRebuilderTask.getInstance());
	    
	    BackgroundTaskManager.registerTaskInstance(
	    		MyTranslRepainterTask.getTaskId(), 
	    		MyTranslRepainterTask.getInstance());
	    
	    BackgroundTaskManager.registerTaskInstance(
	    		CustomPlayerOperationsThread.getTaskId(), 
	    		CustomPlayerOperationsThread.getInstance());

	    
	    DownloadQueueTask.register();
	    
	    // This id is reused in autoStartSystemTasks, which starts the same instance it registers
	    // here.
	    BackgroundTaskManager.registerTaskInstance(
	    		getCacheManager().getClearCacheTaskId(), 
	    		getCacheManager().getClearCacheTaskGetInstance());
	    
	    DownloadService.register();
	    
	    AudioJackProvider.register();
	    
	    BackVideoControlProvider.register();
	}
	



	/**
	 * Despite its name, firstTaskId holds a start delay in milliseconds: the network check starts
	 * at 0 ms and cache clearing at 2000 ms.
	 */
	public static void autoStartSystemTasks(){
		long firstTaskId = 0;
		System.out.println("autoStartSystemTasks was started");
		
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(ACTION_CHECK_NETWWORK, firstTaskId);
		firstTaskId += START_DIFF_BETWEEN_TASKS_MILLIS;
		
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(
				getCacheManager().getClearCacheTaskId(), 
				firstTaskId);
	}
	
	/**
	 * Without the separate-process player provider, tasks start at 5000, 7000 and so on, ending at
	 * 35000 ms; when the provider is enabled it takes 3000 ms and every later task shifts by 2000
	 * ms.
	 */
	public static void autoStartUserTasks(){
		System.out.println("autoStartUserTasks was started");
		long firstTaskId = START_OFFSET_AFTER_AUTHORIZATION_MILLIS;
		
		boolean enableToStartSeparateProcessPlayerProvider = SeparateProcessPlayerProvider.isEnableToProvideSeparateProcessPlayers();
		if(enableToStartSeparateProcessPlayerProvider) {
		  // This increment and its start call run only when the provider is enabled, so it decides
		  // whether the whole schedule shifts.
		  firstTaskId += START_DIFF_BETWEEN_TASKS_MILLIS;
		  Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(SeparateProcessPlayerProvider.getTaskId(), firstTaskId);
		}

		// The delay advances here, but auto restart gets a fixed 3600000 ms (one hour) delay, so
		// the slot computed here stays empty.
		firstTaskId += START_DIFF_BETWEEN_TASKS_MILLIS;
		Provider.getAppWrapper().getTaskManager().startTaskDelay(ACTION_AUTO_RESTART, 60 * 60 * 1000);
		
		firstTaskId += START_DIFF_BETWEEN_TASKS_MILLIS;
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(MyTranslRepainterTask.getTaskId(), firstTaskId);
		
		firstTaskId += START_DIFF_BETWEEN_TASKS_MILLIS;
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(ACTION_SEND_MONITOR_INFO, firstTaskId);
		
		firstTaskId += START_DIFF_BETWEEN_TASKS_MILLIS;
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(ACTION_SEND_PLAYBACK_LOG, firstTaskId);
		
		firstTaskId += START_DIFF_BETWEEN_TASKS_MILLIS;
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(ACTION_DOWNLOAD_SERVICE_TASK, firstTaskId);
		
		firstTaskId += START_DIFF_BETWEEN_TASKS_MILLIS;
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(ACTION_MAIN_BACK_SCHEDULES_UPDATE, firstTaskId);
		
		firstTaskId += START_DIFF_BETWEEN_TASKS_MILLIS;
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(TotalMainQueueRebuilderTask.getTaskId(), firstTaskId);
		
		// The long literal makes the product computed in long; for example, 30 minutes gives
		// 1800000 ms, so the first update check runs after one full interval. firstTaskId is not
		// advanced for it.
		long updateIntervalInMillis = Config.getInstance().getCheckUpdateIntervalInMinutes() * (60 * 1000L);
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(ACTION_CHECK_UPDATE, updateIntervalInMillis);
		
		firstTaskId += START_DIFF_BETWEEN_TASKS_MILLIS;
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(AUDIO_ORDER_TRACK_ID_FILLER_TASK, firstTaskId);
		
		firstTaskId += START_DIFF_BETWEEN_TASKS_MILLIS;
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(AUDIO_ORDER_STATE_SENDER_TASK, firstTaskId);
		
		firstTaskId += START_DIFF_BETWEEN_TASKS_MILLIS;
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(AUDIO_ORDER_GARBAGE_TASK, firstTaskId);
		
		firstTaskId += START_DIFF_BETWEEN_TASKS_MILLIS;
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(ACTION_RECEIVE_COMMANDS, firstTaskId);
		
		firstTaskId += START_DIFF_BETWEEN_TASKS_MILLIS;
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(ACTION_BUILD_DOWNLOAD_QUEUE, firstTaskId);
		
		firstTaskId += START_DIFF_BETWEEN_TASKS_MILLIS;
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(ACTION_AUDIO_JACK_PROVIDER, firstTaskId);
		
		firstTaskId += START_DIFF_BETWEEN_TASKS_MILLIS;
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(ACTION_SEND_DEBUG_LOGS, firstTaskId);
		
		firstTaskId += START_DIFF_BETWEEN_TASKS_MILLIS;
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(ACTION_UPDATE_PROFILE_RESOURCES, firstTaskId);
		
		firstTaskId += START_DIFF_BETWEEN_TASKS_MILLIS;
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(CustomPlayerOperationsThread.getTaskId(), firstTaskId);
		
		firstTaskId += START_DIFF_BETWEEN_TASKS_MILLIS;
		Provider.getAppWrapper().getTaskManager().startOrWakeUpTaskInstance(BACK_VIDEO_CONTROL_PROVIDER, firstTaskId);
	};
	
}
