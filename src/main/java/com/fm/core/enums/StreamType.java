/*
 * Two data-free transports, compared by identity.
 */
package com.fm.core.enums;

/**
 * Transport of the player's stream.
 */
public enum StreamType {
    HTTP,
    RTP
}
