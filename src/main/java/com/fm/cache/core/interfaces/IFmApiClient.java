package com.fm.cache.core.interfaces;

/**
 * The backend client as the cache-control module uses it.
 */
public interface IFmApiClient {

    /** @return the client's own result of (re)initialising with the current key */
    boolean init();

    /** Loads the user profile and what depends on it. */
    void initProfileWithAdditionalActions() throws Throwable;
}
