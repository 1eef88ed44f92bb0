/*
 * Orders the log levels by an integer weight, so a logger's level and a record's level compare in
 * one check.
 */
package com.fm.log.core.enums;

/**
 * Log levels, from OFF (nothing is written) to DEBUG (everything is written). A logger set to a
 * level writes the records of that level and of every level before it in this list.
 */
public enum LogLevelTypes {
    OFF(0),
    ERROR(1),
    WARN(2),
    INFO(3),
    DEBUG(4);

    private final int weight;

    LogLevelTypes(int weight) {
        this.weight = weight;
    }

    /**
     * True when a logger set to this level writes a record of recordLevel. OFF as record level is
     * never written.
     */
    public boolean isEnabled(LogLevelTypes recordLevel) {
        // Example: a WARN logger (weight 2) writes ERROR (1) and WARN (2) but not INFO (3); an OFF
        // logger (0) writes nothing, because every record level except OFF weighs at least 1.
        return recordLevel != null && recordLevel != OFF && recordLevel.weight <= this.weight;
    }
}
