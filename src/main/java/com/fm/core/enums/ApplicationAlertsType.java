/*
 * Three severities in rising order with fixed int ids from 0 (info) to 2 (error), matching their
 * declaration order.
 */
package com.fm.core.enums;

/**
 * Severity of an application alert. The id goes out as the alert's type in the local HTTP API
 * (GetStatusHandler): keep the ids stable.
 */
public enum ApplicationAlertsType {
    TYPE_INFO(0),
    TYPE_WARNING(1),
    TYPE_ERROR(2);

    private final int id;

    ApplicationAlertsType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
