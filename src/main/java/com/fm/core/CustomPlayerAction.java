/*
 * Immutable value that carries a track-switch request. The two-argument constructor leaves the
 * external-API logger null, so only requests built with the three-argument form carry one, and
 * readers of getApiExtSetPlayerTrackLogger must allow for null. toString shows the type and the
 * source but not the logger.
 */
package com.fm.core;

import com.fm.core.enums.CustomPlayerActionSource;
import com.fm.core.enums.CustomPlayerActionType;

/**
 * A request to the player operations thread to switch tracks: what to do, who asked, and for
 * external-API requests the logger that follows the request.
 */
public class CustomPlayerAction {

    private final CustomPlayerActionType customPlayerActionType;
    private final CustomPlayerActionSource customPlayerActionSource;
    private final ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger;

    public CustomPlayerAction(CustomPlayerActionType customPlayerActionType, CustomPlayerActionSource customPlayerActionSource) {
        this(customPlayerActionType, customPlayerActionSource, null);
    }

    /**
     * No argument is checked, so any of them may be null.
     */
    public CustomPlayerAction(CustomPlayerActionType customPlayerActionType, CustomPlayerActionSource customPlayerActionSource,
                              ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger) {
        this.customPlayerActionType = customPlayerActionType;
        this.customPlayerActionSource = customPlayerActionSource;
        this.apiExtSetPlayerTrackLogger = apiExtSetPlayerTrackLogger;
    }

    /**
     * The source has no getter here; outside the class it shows up only through toString.
     */
    public CustomPlayerActionType getCustomPlayerActionType() { return customPlayerActionType; }

    public ApiExternalSetPlayerTrackLogger getApiExtSetPlayerTrackLogger() { return apiExtSetPlayerTrackLogger; }

    @Override
    public String toString() {
        return "CustomPlayerAction{" + customPlayerActionType + ", source=" + customPlayerActionSource + "}";
    }
}
