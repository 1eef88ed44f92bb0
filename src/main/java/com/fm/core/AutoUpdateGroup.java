/*
 * Holds whether silent update is on, plus its list of periods, as a Jackson bean that skips
 * unknown properties on read. The setter stores a copy of the given list and turns null into an
 * empty list, so later changes to the caller's list never reach the group. After construction or a
 * set, getAutoUpdPeriods never returns null. createDefault builds a fresh group and list on every
 * call, so one caller's changes to it never reach another.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Silent-update settings from one source (server or second screen): whether silent update is on
 * and the daily periods in which it may run. Stored in the config settings as JSON under
 * AUTO_UPDATE_GROUP_BY_SERV / AUTO_UPDATE_GROUP_BY_SS.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AutoUpdateGroup {

    public static final String DEFAULT_PERIOD_START = "01:00";
    public static final String DEFAULT_PERIOD_END = "05:00";

    private boolean enableAutoUpdate;
    private List<OneAutoUpdPeriod> autoUpdPeriods = new ArrayList<>();

    public AutoUpdateGroup() {
    }

    public AutoUpdateGroup(boolean enableAutoUpdate, List<OneAutoUpdPeriod> autoUpdPeriods) {
        this.enableAutoUpdate = enableAutoUpdate;
        // Goes through the setter so that the constructor also copies the list and guards against
        // null.
        setAutoUpdPeriods(autoUpdPeriods);
    }

    /** Enabled, with one night period 01:00-05:00. */
    public static AutoUpdateGroup createDefault() {
        List<OneAutoUpdPeriod> periods = new ArrayList<>();
        periods.add(new OneAutoUpdPeriod(DEFAULT_PERIOD_START, DEFAULT_PERIOD_END));
        return new AutoUpdateGroup(true, periods);
    }

    public boolean isEnableAutoUpdate() { return enableAutoUpdate; }
    public void setEnableAutoUpdate(boolean enableAutoUpdate) { this.enableAutoUpdate = enableAutoUpdate; }

    public List<OneAutoUpdPeriod> getAutoUpdPeriods() { return autoUpdPeriods; }
    public void setAutoUpdPeriods(List<OneAutoUpdPeriod> autoUpdPeriods) {
        this.autoUpdPeriods = autoUpdPeriods == null ? new ArrayList<OneAutoUpdPeriod>() : new ArrayList<>(autoUpdPeriods);
    }
}
