/*
 * Names follow Class_method pairs, and since the values are only logged, renaming one changes only
 * the log output.
 */
package com.fm.core.enums;

/**
 * Who asked the playlist pane to repaint; only logged.
 */
public enum MyTranslRepainterEventSource {
    DataUpdater_requestUpdates,
    AllSchedulesUpdaterTask_updateMainScheduleDirector,
    TotalMainQueueRebuilderTask_doWork
}
