/*
 * Each type has an int id and the lowercase name that createByName matches against.
 */
package com.fm.core.enums;

/**
 * How the player is blocked when its licence is blocked. The name is the value of the backend's
 * "blocking_type" setting and is also stored in the private preferences: keep the names stable.
 */
public enum BlockingType {
    SOFT(0, "soft"),
    HARD(1, "hard");

    private final int id;
    /**
     * getName returns "soft" or "hard", while the enum's own name() returns "SOFT" or "HARD".
     */
    private final String name;

    BlockingType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The type whose name equals the given one, ignoring case; null for null or an unknown name
     * (callers fall back to SOFT).
     */
    public static BlockingType createByName(String name) {
        if (name == null) {
            return null;
        }
        for (BlockingType type : values()) {
            // The input is trimmed and compared ignoring case, so " Hard " gives HARD, while ""
            // matches nothing and gives null.
            if (type.name.equalsIgnoreCase(name.trim())) {
                return type;
            }
        }
        return null;
    }
}
