/*
 * Each schedule maps to a fixed lower-case type string, returned by getName.
 */
package com.fm.core.enums;

/**
 * The week schedules the player loads. The name is the "type" sent to the backend when asking for
 * the last schedule command (FmApiClient.getLastWeekScheduleCommand): keep it stable.
 */
public enum ScheduleTypeEnum {
    /**
     * The backend type comes from getName() rather than name(): SERVICE_BACKGROUND_SCHEDULE sends
     * service_background, not its constant name.
     */
    MAIN_SCHEDULE("main"),
    BACKGROUND_SCHEDULE("background"),
    SERVICE_SCHEDULE("service"),
    SERVICE_BACKGROUND_SCHEDULE("service_background");

    private final String name;

    ScheduleTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
