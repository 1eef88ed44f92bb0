/*
 * Base for asynchronous tasks built on AsyncRXTask with a Boolean result. execute logs a start
 * message and then delegates to the superclass, and onPostExecute forwards the result and any
 * recorded error text to the registered callback. By default a task is repeatable with interval 0.
 */
package com.fm.lib.service.tasks;

import com.fm.lib.app.Provider;
import com.fm.lib.communication.eventbus.Params;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;
import com.fm.log.core.enums.LogLevelTypes;

public  abstract class BaseBackgroundTask extends AsyncRXTask<Void, Void, Boolean> 
	implements BackgroundTask{
	protected Callback callback = null;
	protected String error = "";
	protected Params params = null;
	
	@Override
	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void setParams(Params params) {
		this.params = params;
	}

	@Override
	public abstract String getTaskId();

	public LogLevelTypes getLogLevel(){
		return LogLevelTypes.INFO;
	}
	
	@Override
	public void execute() {
		if(logOnStart()){
			getAppLogger().info(
					"start task",
					String.format(  "%s: task started...", getTaskId())
				);
		}
		super.execute();
	}	
	
	public static IAppLogger getAppLogger(){
		return Provider.getAppLogger();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		if(callback != null)
			callback.onComplete(this, result, error);
	}

	@Override
	public long getInterval() {
		return 0L;
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	public boolean logOnStart(){
		return true;
	}

	@Override
	public void cancelTask(){
    super.cancel();
	}

	/**
	 * Builds the error text that onPostExecute passes to the callback: msg alone when ex is null;
	 * otherwise msg, a newline and the exception message, or the exception class name plus "empty
	 * exception message" when ex has no message. The text is always logged with ex.
	 */
	protected void setError(String msg, Throwable ex){
		if(ex == null){
			error = msg;
		} else {
			if(ex.getMessage() == null){
			  error = msg + "\n" + ex.getClass().getName() + ": empty exception message";
			} else {
			  error = msg + "\n" + ex.getMessage();			
			}
		}
	  
		BaseBackgroundTask.getAppLogger().logError(this.getClass().getName(), error, ex);
	}
}
