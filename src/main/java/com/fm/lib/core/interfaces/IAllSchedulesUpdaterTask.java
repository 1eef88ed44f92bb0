/*
 * CustomPlayerOperationsThread posts UPDATE_PLAYER_QUEUE_MAIN through addEvent after it switches
 * to a scheduled or silence track; the two getters return the updater's directors.
 */
package com.fm.lib.core.interfaces;

import com.fm.core.enums.SchedulesDirectorTaskEnum;
import com.fm.lib.core.BackScheduleDirector;
import com.fm.lib.core.MainScheduleDirector;

/**
 * What the queue module needs of the task that keeps the main and back schedule directors up to date.
 */
public interface IAllSchedulesUpdaterTask {

    void addEvent(SchedulesDirectorTaskEnum event);

    MainScheduleDirector getMainScheduleDirector();

    BackScheduleDirector getBackScheduleDirector();
}
