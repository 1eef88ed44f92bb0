package com.fm.core.interfaces;

/**
 * The in-memory cache of playlists, schedules and settings (RuntimeCache), handed to the modules.
 * The modules receive it only to pass it on, so this type declares no members.
 */
public interface IRuntimeCache {
}
