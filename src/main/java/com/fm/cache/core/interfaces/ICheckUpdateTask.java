/*
 * Lets the cache module ask for an update; CacheManager sends CHECK_UPDATE_URGENT after a clean.
 */
package com.fm.cache.core.interfaces;

import com.fm.core.CheckUpdateTaskEventEnumWithCommand;

/**
 * Queues a request to the task that loads updates (schedules, playlists) from the backend.
 */
public interface ICheckUpdateTask {

    void addEvent(CheckUpdateTaskEventEnumWithCommand event);
}
