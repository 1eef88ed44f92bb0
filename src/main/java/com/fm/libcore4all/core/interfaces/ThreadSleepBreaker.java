package com.fm.libcore4all.core.interfaces;

import com.fm.libcore4all.core.exceptions.HandledStopThreadException;

/**
 * Lets long work that runs on a worker thread pause in short portions and stop at the next check
 * once its thread was asked to stop.
 */
public interface ThreadSleepBreaker {

    /**
     * Throws HandledStopThreadException when the owning thread was asked to stop; returns
     * otherwise.
     */
    void throwHandledStopThreadExceptionIfNecessary() throws HandledStopThreadException;

    /**
     * Sleeps for one standard portion and returns how many ms it slept.
     */
    long sleepForStandardInterval();

    /**
     * Sleeps about sleepForMs in standard portions, checking for a stop request before each one.
     */
    void sleepUsingPortions(long sleepForMs) throws Throwable;
}
