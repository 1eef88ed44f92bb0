/*
 * Pairs each status with its wire id, read through getId, and a log label that only the static
 * getStatusName exposes.
 */
package com.fm.core.enums;

/**
 * Status of a backend command. The id is the status code the backend puts in a command's
 * "status" field and that the player sends back (action_status request, WebSocket "status"):
 * keep the ids stable.
 */
public enum ServerCommandStatus {
    STATUS_NEW(0, "new"),
    STATUS_STARTED(1, "started"),
    STATUS_DONE(2, "done"),
    STATUS_FAILED(3, "failed");

    private final int id;
    private final String statusName;

    ServerCommandStatus(int id, String statusName) {
        this.id = id;
        this.statusName = statusName;
    }

    public int getId() {
        return id;
    }

    /**
     * Readable name of the status for logs; "null" for a null status.
     */
    public static String getStatusName(ServerCommandStatus status) {
        // Being static, it needs no null guard at the caller: null gives "null" and STATUS_FAILED
        // gives failed.
        return status == null ? "null" : status.statusName;
    }
}
