/*
 * Holds the output-device state reported by the platform as a Jackson-readable bean with public
 * fields.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * State of the audio output device as the platform reports it: headphone-jack status and, when
 * the platform supports it (supportDeviceInfo), volume and mute. A new instance has an UNKNOWN
 * jack and no device info.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioDeviceInfo {

    /**
     * Each jack state carries a fixed int code, 0 to 2, that getInt returns.
     */
    public enum JackStatus {
        UNKNOWN(0),
        ATTACHE(1),
        DETACHED(2);

        private final int id;

        JackStatus(int id) {
            this.id = id;
        }

        public int getInt() {
            return id;
        }
    }

    public JackStatus jackStatus = JackStatus.UNKNOWN;
    public boolean supportDeviceInfo = false;
    /**
     * Volume and mute keep their defaults, 0 and false, unless the platform fills them, which
     * happens only when supportDeviceInfo is true.
     */
    public int volume = 0;
    public boolean mute = false;
    public String otherInfo = "";

    public AudioDeviceInfo() {
    }
}
