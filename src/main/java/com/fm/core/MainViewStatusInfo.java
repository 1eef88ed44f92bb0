/*
 * Immutable line for the status list: all fields are final and set once, and null titles or values
 * are stored as given.
 */
package com.fm.core;

import com.fm.core.enums.MainViewStatusInfoType;

/** One status line of the main window: its kind, title, value text and whether to highlight it. */
public class MainViewStatusInfo {

    public final MainViewStatusInfoType type;
    public final String title;
    public final String value;
    public final boolean warning;

    public MainViewStatusInfo(MainViewStatusInfoType type, String title, String value, boolean warning) {
        this.type = type;
        this.title = title;
        this.value = value;
        this.warning = warning;
    }
}
