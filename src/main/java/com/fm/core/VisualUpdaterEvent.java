/*
 * Immutable pair of an event type and the action to run, both set once in the constructor. Neither
 * is checked for null, so consumers get exactly what the creator passed.
 */
package com.fm.core;

import com.fm.core.enums.VisualUpdaterEventType;
import com.fm.libcore4all.core.RunnableAsSafe;

/** Work for the visual updater thread: its kind and the action to run. */
public class VisualUpdaterEvent {

    private final VisualUpdaterEventType eventType;
    private final RunnableAsSafe runnableAsSafe;

    public VisualUpdaterEvent(VisualUpdaterEventType eventType, RunnableAsSafe runnableAsSafe) {
        this.eventType = eventType;
        this.runnableAsSafe = runnableAsSafe;
    }

    public VisualUpdaterEventType getEventType() { return eventType; }

    public RunnableAsSafe getRunnableAsSafe() { return runnableAsSafe; }
}
