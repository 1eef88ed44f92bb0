/*
 * Each event's id and gravity order both equal its declaration position, 0 to 4. A strong schedule
 * update therefore outranks an urgent check, then a plain check, then a quality change, then a
 * player update.
 */
package com.fm.core.enums;

/**
 * Events handled by CheckUpdateTask. When several are queued, the one with the lowest gravity
 * order runs first.
 */
public enum CheckUpdateTaskEventEnum {
    CHECK_UPDATE_WITH_STRONG_UPD_SCHEDULES(0, 0),
    CHECK_UPDATE_URGENT(1, 1),
    CHECK_UPDATE(2, 2),
    REQUEST_TO_CHANGE_CONTENT_QUALITY(3, 3),
    PLAYER_UPDATE(4, 4);

    private final int id;
    private final int gravityOrder;

    CheckUpdateTaskEventEnum(int id, int gravityOrder) {
        this.id = id;
        this.gravityOrder = gravityOrder;
    }

    public int getId() {
        return id;
    }

    public int getGravityOrder() {
        return gravityOrder;
    }
}
