/*
 * Holds the current quality options together with the time of the last quality change; both are
 * plain settable values, and the timestamp stays 0 until it is set.
 */
package com.fm.core;

/** The runtime cache's holder of the current quality options and the time quality last changed. */
public class QualitySettings {

    private QualityOptions qualityOptions;
    private long changeTimestamp = 0;

    public QualitySettings() {
    }

    public QualityOptions getQualityOptions() { return qualityOptions; }
    public void setQualityOptions(QualityOptions qualityOptions) { this.qualityOptions = qualityOptions; }

    public long getChangeTimestamp() { return changeTimestamp; }
    public void setChangeTimestamp(long changeTimestamp) { this.changeTimestamp = changeTimestamp; }
}
