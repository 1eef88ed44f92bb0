/*
 * Each state holds a fixed int id returned by getId and independent of ordinal(), so reordering
 * the constants leaves the reported numbers unchanged.
 */
package com.fm.core.enums;

/**
 * Network state reported as "network" by the local HTTP API (GetStatusHandler,
 * GetInformationHandler): keep the ids stable. ONLY_URGENT: online, but outside the hours when
 * the network may be used.
 */
public enum NetworkState {
    OFFLINE(0),
    ONLINE(1),
    ONLY_URGENT(2);

    private final int id;

    NetworkState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
