/*
 * The two build designs a platform can run with.
 */
package com.fm.libcore4all.core.enums;

/**
 * Build designs. NO_NET_CLIENTS builds keep their alerts in local caches.
 */
public enum DesignVersion {
    DEFAULT,
    NO_NET_CLIENTS
}
