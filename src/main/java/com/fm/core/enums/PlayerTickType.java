/*
 * Three data-free event kinds, told apart by identity.
 */
package com.fm.core.enums;

/**
 * Player events that the custom player reports to its tick listeners.
 */
public enum PlayerTickType {
    PLAY,
    PAUSE,
    SEEK
}
