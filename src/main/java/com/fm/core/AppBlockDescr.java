/*
 * Holds the server's blocking verdict as a Jackson-readable bean with a default constructor,
 * setters and a readable toString.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.BlockingType;

/**
 * Whether the app is blocked by the server's licence check, and how (SOFT or HARD). Stored in the
 * private preferences; a new descriptor is unblocked and SOFT.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppBlockDescr {

    private boolean blocked = false;
    /**
     * The default is SOFT even when the app is not blocked.
     */
    private BlockingType blockingType = BlockingType.SOFT;

    public AppBlockDescr() {
    }

    /**
     * Takes the values as given, so null is accepted for blockingType.
     */
    public AppBlockDescr(boolean blocked, BlockingType blockingType) {
        this.blocked = blocked;
        this.blockingType = blockingType;
    }

    public boolean isBlocked() { return blocked; }
    public void setBlocked(boolean blocked) { this.blocked = blocked; }

    public BlockingType getBlockingType() { return blockingType; }
    public void setBlockingType(BlockingType blockingType) { this.blockingType = blockingType; }

    @Override
    public String toString() {
        return "AppBlockDescr{blocked=" + blocked + ", blockingType=" + blockingType + "}";
    }
}
