/*
 * The three websocket support choices, as plain constants without data.
 */
package com.fm.libcore4all.core.enums;

/**
 * Which websocket endpoint the platform uses: the default one, plain WS or WSS.
 */
public enum WsSupportTypeEnum {
    DEFAULT,
    WS,
    WSS
}
