/*
 * Immutable carrier that hands the search text and the progress callback together to whoever runs
 * the search; both are fixed at construction and may be null.
 */
package com.fm.core;

import com.fm.core.interfaces.IFindTracksProgress;

/** A track search: the text to find and the view that shows progress and results. */
public class SearchTracksEvent {

    private final String textToFind;
    private final IFindTracksProgress iFindTracksProgress;

    public SearchTracksEvent(String textToFind, IFindTracksProgress iFindTracksProgress) {
        this.textToFind = textToFind;
        this.iFindTracksProgress = iFindTracksProgress;
    }

    public String getTextToFind() { return textToFind; }

    public IFindTracksProgress getiFindTracksProgress() { return iFindTracksProgress; }
}
