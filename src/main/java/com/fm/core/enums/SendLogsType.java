/*
 * Each reason holds a fixed id returned by getId, so CRASH sends 2 regardless of its declaration
 * order.
 */
package com.fm.core.enums;

/**
 * Why debug logs are sent. The id is the request type sent to the backend with the log archive
 * (FmApiClient.sendDebugLogFile): keep the ids stable.
 */
public enum SendLogsType {
    USER(0),
    REQUEST(1),
    CRASH(2);

    private final int id;

    SendLogsType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
