/*
 * Keeps at most one current BackgroundTask per task id in taskList. The tasks are created by
 * reflection from classes registered with registerTask. startTask cancels any earlier run, and for
 * a repeatable task with a positive interval it posts a starter on the handler that calls
 * startTask again, so the task restarts on that period. The onComplete callback clears the task
 * reference once that run finishes. Registered BaseSwingWorkerProvider instances are started or
 * woken after a delay. release and releaseTask cancel tasks and remove their posted starters.
 */
package com.fm.lib.service;

import com.fm.lib.app.Provider;
import com.fm.lib.communication.eventbus.Params;
import com.fm.lib.service.tasks.BackgroundTask;
import com.fm.lib.service.tasks.BackgroundTaskHelper;
import com.fm.lib.utils.handler.RxHandler;
import com.fm.libcore4all.core.interfaces.Handler;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.HashMap;

/**   
 * Starts, repeats and cancels background tasks registered by task id.
 */
public class BackgroundTaskManager {
	
	private static final String TAG = BackgroundTaskManager.class.getSimpleName();
	
	private Handler handler;
	/**
	 * Holds the current run and its repeat starter for each task id; it is changed under this
	 * object's lock.
	 */
	private HashMap<String, TaskInfo> taskList = new HashMap<String, TaskInfo>();
	private Throwable lastError;
    
	public BackgroundTaskManager() {
		handler = new RxHandler();
	}
	
	//<Task type name, task handler>
    private static volatile HashMap<String, BaseSwingWorkerProvider> taskInstances = new HashMap<>();
	//<Task type name, task class>
    private static volatile HashMap<String, Class> taskClasses = new HashMap<>();

	public static void registerTask(String name, Class task){
		if (taskClasses == null)
    		taskClasses = new HashMap<String, Class>();
    	
    	taskClasses.put(name, task);
    }
    
	public static void registerTaskInstance(String name, BaseSwingWorkerProvider task){
		if (taskInstances == null)
    		taskInstances = new HashMap<String, BaseSwingWorkerProvider>();
    	
		taskInstances.put(name, task);
    }
    
    final BackgroundTask.Callback onComplete = new BackgroundTask.Callback(){
        @Override
        public void onComplete(BackgroundTask task, boolean result, String error) {
        		// A newer run may already have replaced the entry, so the reference is cleared
        		// only when it is still this same instance.
        		TaskInfo ti = taskList.get(task.getTaskId());
        		if (ti != null) {
        			synchronized (ti) {
        				if (ti.task == task)
        					ti.task = null;
        			}
        		}
        }
    };
	
	public void startSystemTasks() {
		// Releasing first cancels every running task and pending repeat before the auto-start
		// creates new ones.
		release();
		BackgroundTaskHelper.autoStartSystemTasks();
	}
	
	public void startUserTasks() {
		release();
		BackgroundTaskHelper.autoStartSystemTasks();
		BackgroundTaskHelper.autoStartUserTasks();
	}

	public synchronized void release() {
		handler.removeCallbacks(null);
		for (TaskInfo ti : taskList.values()) {
			if (ti.task != null) {
				ti.task.cancelTask();
			}
		}
		taskList.clear();
	}
	
	public synchronized void releaseTask(String taskId) {
		TaskInfo ti = taskList.remove(taskId);
		if (ti != null) {
			if (ti.task != null) {
				ti.task.cancelTask();
			}
			if (ti.taskStarter != null) {
				handler.removeCallbacks(ti.taskStarter);
			}
		}
	}
	
	public void startTaskDelay(final String taskId, long delayMillis, Params pars) {
		// Cancels the current run and its pending repeat before scheduling the new start.
		releaseTask(taskId);
		
		handler.postDelayed(() -> startTask(taskId, pars), delayMillis);
	}
	
	public void startTaskDelay(String taskId, long delayMillis) {
		startTaskDelay(taskId, delayMillis, null);
	}
	
	public boolean startTask(String taskId) {
		return startTask(taskId, null);
	}
	
	public void startOrWakeUpTaskInstance(String taskId, long delayMillis) {
		// The provider is looked up now; the posted block then starts its thread, or wakes its
		// monitor if the thread is already running, on a background thread.
		final BaseSwingWorkerProvider provider = taskInstances.get(taskId);
		
		handler.postDelayed(() -> {
			AsyncRXTask.doInBackgroundAsSafe(() -> {
				if (provider.isThreadNeedToStart()) {
					provider.startThread();
				} else {
					provider.wakeUpSwingWorkerMonitor();
				}
			});
		}, delayMillis);
	}
	
	@SuppressWarnings("rawtypes")
	public boolean startTask(String taskId, Params params){
		boolean started = false;
		lastError = null;
		// Cancels the previous run and removes its pending starter, so when a repeat fires it
		// replaces the old instance instead of adding a second.
		releaseTask(taskId);
		// An unregistered id leaves started false and lastError null.
		Class<?> handlerClass = (Class<?>)taskClasses.get(taskId);
    	if (handlerClass != null) {
    		try {
				BackgroundTask task = (BackgroundTask)handlerClass.newInstance();
				task.setCallback(onComplete);
				
				task.setParams(params);
				
				Runnable taskStarter = null;
				// The starter is posted before execute; e.g. an interval of 60000 calls startTask
				// again after 60 s, which releases this instance and starts a fresh one.
				if (task.isRepeatable() && task.getInterval() > 0) {
					taskStarter = () -> startTask(taskId, params);
				}
				if (taskStarter != null)
					handler.postDelayed(taskStarter, task.getInterval());
				
				synchronized (this) {
					taskList.put(taskId, new TaskInfo(task, taskStarter));
				}
				task.execute();

				started = true;
				
			} catch (Throwable e) {
				// Any failure while creating, configuring or executing the task makes startTask
				// return false, and the error is kept for getLastError.
				lastError = e;

				getAppLogger().logError(TAG, "", e);
			}
    	}
    	return started;
    }

	protected IAppLogger getAppLogger() {
		return Provider.getAppLogger();
	}
	
	public Throwable getLastError() {
		return lastError;
	}
	
	private class TaskInfo {
		BackgroundTask task;
		Runnable taskStarter;
		
		TaskInfo(BackgroundTask task, Runnable taskStarter) {
			this.task = task;
			this.taskStarter = taskStarter;
		}
	}
	
}
