package com.fm.core.interfaces;

import com.fm.core.MyTranslRepainterEvent;

/**
 * Queues a repaint of the "my broadcast" views.
 */
public interface IMyTranslRepainterTask {

    /**
     * @param needToWait true to wait the task's usual delay before repainting
     */
    void addEvent(MyTranslRepainterEvent eventType, boolean needToWait);
}
