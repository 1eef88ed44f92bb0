/*
 * Four data-free group constants, compared by identity.
 */
package com.fm.core.enums;

/**
 * Groups of playlists shown by the memory manager.
 */
public enum PlaylistInMemManageType {
    MAIN_SCHEDULE,
    ANNOUNCES,
    ORDER,
    OTHER
}
