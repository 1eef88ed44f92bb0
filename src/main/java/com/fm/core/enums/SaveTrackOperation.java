/*
 * Three data-free update outcomes, compared by identity.
 */
package com.fm.core.enums;

/**
 * How a track record is updated after a download attempt.
 */
public enum SaveTrackOperation {
    STO_LOADED,
    STO_TRACK_WITH_LOADING_ERROR,
    STO_TRACK_IS_NOT_LOADED_WO_ERRORS
}
