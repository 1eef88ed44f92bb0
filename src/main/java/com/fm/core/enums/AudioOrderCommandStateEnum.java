/*
 * Pairs each order state with the ServerCommandStatus reported for it and with a finished flag.
 * The delivered and undelivered forms of a state share the same status and flag, so the backend
 * sees no difference between them; only defineNextState tells them apart. getAllFinishedStatuses
 * collects the flagged states in declaration order for callers that skip finished orders.
 */
package com.fm.core.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * State of an audio order (a track ordered through the backend). Each state X moves to
 * X_DELIVERED once its status reached the backend. Stored with the order in the database by name:
 * do not rename. The backend sees the order's state as a ServerCommandStatus.
 */
public enum AudioOrderCommandStateEnum {
    IN_WORK(ServerCommandStatus.STATUS_STARTED, false),
    IN_WORK_DELIVERED(ServerCommandStatus.STATUS_STARTED, false),
    NOT_DONE(ServerCommandStatus.STATUS_FAILED, true),
    NOT_DONE_DELIVERED(ServerCommandStatus.STATUS_FAILED, true),
    DONE(ServerCommandStatus.STATUS_DONE, true),
    DONE_DELIVERED(ServerCommandStatus.STATUS_DONE, true);

    private final ServerCommandStatus serverCommandStatus;
    /**
     * False only for the two IN_WORK states.
     */
    private final boolean finished;

    AudioOrderCommandStateEnum(ServerCommandStatus serverCommandStatus, boolean finished) {
        this.serverCommandStatus = serverCommandStatus;
        this.finished = finished;
    }

    /**
     * The command status that reports this state to the backend.
     */
    public ServerCommandStatus getServerCommandStatus() {
        return serverCommandStatus;
    }

    /**
     * The status code sent to the backend for this state.
     */
    public int getServerId() {
        // Reads the id through the shared status, so DONE and DONE_DELIVERED send the same code.
        return serverCommandStatus.getId();
    }

    /**
     * States after which the order is not played any more (done or failed, delivered or not).
     */
    public static List<AudioOrderCommandStateEnum> getAllFinishedStatuses() {
        // Builds a new list on each call, so callers may change it; it holds NOT_DONE,
        // NOT_DONE_DELIVERED, DONE and DONE_DELIVERED.
        List<AudioOrderCommandStateEnum> result = new ArrayList<>();
        for (AudioOrderCommandStateEnum state : values()) {
            if (state.finished) {
                result.add(state);
            }
        }
        return result;
    }

    /**
     * The state an order takes once its current state was delivered to the backend:
     * IN_WORK, NOT_DONE and DONE move to their _DELIVERED state; delivered states (and null) stay.
     */
    public static AudioOrderCommandStateEnum defineNextState(AudioOrderCommandStateEnum state) {
        if (state == IN_WORK) {
            return IN_WORK_DELIVERED;
        } else if (state == NOT_DONE) {
            return NOT_DONE_DELIVERED;
        } else if (state == DONE) {
            return DONE_DELIVERED;
        }
        // Null and the _DELIVERED states come back unchanged, so applying this twice equals
        // applying it once: DONE becomes DONE_DELIVERED and then stays DONE_DELIVERED.
        return state;
    }
}
