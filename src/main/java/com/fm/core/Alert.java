/*
 * Holds one application alert as immutable public fields, with equality and hashing built from its
 * content alone. Either constructor may be used: the short one stamps the current time, and the
 * long one takes a given time, such as when an alert is rebuilt from stored values.
 */
package com.fm.core;

import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.ApplicationAlertsType;

import java.util.Objects;

/**
 * One current application alert (error, warning, info or progress), keyed by its kind in
 * ApplicationAlerts. createTime is set when the alert is made.
 * <p>
 * Two alerts are equal when kind, text, type, data and the progress flag match; createTime is left
 * out, so an alert that is set again with the same content counts as the same alert (the alerts
 * list shown to the user does not grow with repeats).
 */
public class Alert {

    public final ApplicationAlertsEnum applicationAlertsEnum;
    public final String text;
    public final ApplicationAlertsType subtype;
    public final String data;
    public final boolean isProgress;
    public final long createTime;

    public Alert(ApplicationAlertsEnum applicationAlertsEnum, String text, ApplicationAlertsType subtype, String data, boolean isProgress) {
        // Stamps the alert with the wall-clock time in milliseconds at the moment it is made.
        this(applicationAlertsEnum, text, subtype, data, isProgress, System.currentTimeMillis());
    }

    public Alert(ApplicationAlertsEnum applicationAlertsEnum, String text, ApplicationAlertsType subtype, String data, boolean isProgress, long createTime) {
        this.applicationAlertsEnum = applicationAlertsEnum;
        this.text = text;
        this.subtype = subtype;
        this.data = data;
        this.isProgress = isProgress;
        this.createTime = createTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Alert alert = (Alert) o;
        return isProgress == alert.isProgress
                && applicationAlertsEnum == alert.applicationAlertsEnum
                && subtype == alert.subtype
                && Objects.equals(text, alert.text)
                && Objects.equals(data, alert.data);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares and leaves createTime out, so equal
        // alerts always share a hash code in sets and map keys.
        return Objects.hash(applicationAlertsEnum, text, subtype, data, isProgress);
    }

    @Override
    public String toString() {
        // Unlike equals, the text form does include createTime, so two equal alerts can still
        // print differently.
        return "Alert{" + applicationAlertsEnum + ", " + subtype + ", text='" + text + "', data='" + data
                + "', isProgress=" + isProgress + ", createTime=" + createTime + "}";
    }
}
