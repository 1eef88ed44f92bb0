/*
 * Three data-free event kinds, compared by identity.
 */
package com.fm.core.enums;

/**
 * Kinds of progress event sent on the bus.
 */
public enum ProgressEventType {
    ANY_PROGRESS_IN_PERCENTS,
    ANY_PROGRESS_WO_PERCENTS_AND_SIZES,
    DOWNLOAD_TRACK
}
