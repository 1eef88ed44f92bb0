package com.fm.core;

import com.fm.core.enums.MyTranslRepainterEventSource;
import com.fm.core.enums.MyTranslRepainterEventType;

/** A request to repaint part of the playback views (what to repaint and who asked). */
public class MyTranslRepainterEvent {

    private final MyTranslRepainterEventType eventType;
    private final MyTranslRepainterEventSource eventSource;

    public MyTranslRepainterEvent(MyTranslRepainterEventType eventType, MyTranslRepainterEventSource eventSource) {
        this.eventType = eventType;
        this.eventSource = eventSource;
    }

    public MyTranslRepainterEventType getEventType() { return eventType; }

    public MyTranslRepainterEventSource getEventSource() { return eventSource; }
}
