package com.fm.core.interfaces;

import com.fm.core.IdealQueueTrack;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.Calendar;
import java.util.List;

/**
 * Builds the "ideal" queue: the tracks the schedule would play from startTime on.
 */
public interface IIdealQueueMaker {

    /**
     * @param useMainSchedule true for the main (music/ads) schedule, false for the background
     *                        video schedule
     * @param durationSec     length of the period to fill
     * @param trackLimit      most tracks to return
     */
    List<IdealQueueTrack> makeQueue(IAppLogger appLogger, boolean useMainSchedule, IRuntimeCache runtimeCache,
                                    Calendar startTime, int durationSec, int trackLimit) throws Throwable;
}
