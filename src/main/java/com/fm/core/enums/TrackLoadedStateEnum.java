/*
 * Two data-free filter values, compared by identity.
 */
package com.fm.core.enums;

/**
 * Filter on the cached state of tracks read from the database.
 */
public enum TrackLoadedStateEnum {
    ALL,
    NOT_CACHED
}
