/*
 * CacheManager asks this before it requests any update or reinitialises the backend client.
 */
package com.fm.cache.core.interfaces;

/**
 * The private session (licence key) as the cache-control module sees it.
 */
public interface IPrivateSessionCC {

    boolean licenseKeyIsEmpty();
}
