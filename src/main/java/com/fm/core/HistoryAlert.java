/*
 * JSON-mappable record of one history entry; unknown keys are ignored when it is read back. The
 * fields are public and mutable, so changing one while the entry sits in a hash-based collection
 * changes its hashCode.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.ApplicationAlertsType;

import java.util.Objects;

/**
 * A copy of an Alert kept in the alerts history. The history tells entries apart by createTime;
 * equals (used for removal) compares the content like Alert.equals plus createTime, so only the
 * very same history entry is matched.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryAlert {

    public ApplicationAlertsEnum applicationAlertsEnum;
    public String text;
    public ApplicationAlertsType subtype;
    public String data;
    public boolean isProgress;
    public long createTime;

    public HistoryAlert() {
    }

    public HistoryAlert(ApplicationAlertsEnum applicationAlertsEnum, String text, ApplicationAlertsType subtype, String data, boolean isProgress, long createTime) {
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
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // HistoryAlert.
        if (o == null || getClass() != o.getClass()) return false;
        HistoryAlert that = (HistoryAlert) o;
        // Enums compare by identity, and text and data go through Objects.equals, so two nulls
        // match. Two entries that differ only by a createTime one millisecond apart are different.
        return isProgress == that.isProgress
                && createTime == that.createTime
                && applicationAlertsEnum == that.applicationAlertsEnum
                && subtype == that.subtype
                && Objects.equals(text, that.text)
                && Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal entries always get equal hashes.
        return Objects.hash(applicationAlertsEnum, text, subtype, data, isProgress, createTime);
    }
}
