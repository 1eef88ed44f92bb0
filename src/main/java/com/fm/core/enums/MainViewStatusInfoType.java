/*
 * Data-free constants, one per status row, compared by identity.
 */
package com.fm.core.enums;

/**
 * Rows of the status panel of the main view.
 */
public enum MainViewStatusInfoType {
    STATUS_DATE,
    STATUS_IP,
    STATUS_NETWORK,
    STATUS_UPDATE,
    STATUS_PLAYER_STAT,
    STATUS_UP_TIME,
    STATUS_DISK
}
