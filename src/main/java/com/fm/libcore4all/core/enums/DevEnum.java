/*
 * Each constant carries a text equal to its own name, returned by getName for marking developer
 * log records.
 */
package com.fm.libcore4all.core.enums;

/**
 * Markers put at the start of developer log records, so such records can be searched for.
 */
public enum DevEnum {
    /**
     * A routine "still alive" record in the spam log.
     */
    SPAM_MESSAGE("SPAM_MESSAGE"),
    /**
     * A state the code does not expect to reach.
     */
    SURPRISE_EVENT("SURPRISE_EVENT");

    /**
     * Set once per constant and never changed.
     */
    private final String name;

    DevEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
