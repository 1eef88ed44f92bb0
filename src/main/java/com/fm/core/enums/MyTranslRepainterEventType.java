/*
 * Data-free constants, one per part that can be repainted, compared by identity.
 */
package com.fm.core.enums;

/**
 * Parts of the playlist pane that can be repainted.
 */
public enum MyTranslRepainterEventType {
    REPAINT_PLAYLISTS,
    REPAINT_ANNOUNCES,
    REPAINT_TOTAL_MAIN_QUEUE,
    REPAINT_HISTORY_TRACKS
}
