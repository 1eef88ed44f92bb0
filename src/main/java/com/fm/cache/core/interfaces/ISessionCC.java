/*
 * A full clean forgets the last update time and then saves the session, so the change is
 * persisted.
 */
package com.fm.cache.core.interfaces;

/**
 * The public session as the cache-control module uses it.
 */
public interface ISessionCC {

    /** Forgets when the last update was loaded, so the next update loads everything. */
    void clearCheckUpdateInfo();

    void saveSessionToPreferences();
}
