package com.fm.lib.service.tasks;

import com.fm.lib.communication.eventbus.Params;

/**
 * getInterval() is meaningful only for tasks whose isRepeatable() returns true.
 */
public interface BackgroundTask {
    public interface Callback {
        /**
         * Receives the task itself, so one callback can serve several tasks.
         */
        void onComplete(BackgroundTask task, boolean success, String errorMessage);
    }

    /**
     * setter for {@link Params}
     * @param mParams
     */
    void setParams(Params mParams);

    void setCallback(Callback callback);

    /**
     * @return true if this task need to repeat
     */
    boolean isRepeatable();

    /**
     * @return interval for repeatable task in ms
     */
    long getInterval();

    /**
     * @return id of the task
     */
    String getTaskId();

    /**
     * init task logic
     */
    void execute();

    /**
     * cancel task logic
     */
    void cancelTask();
}
