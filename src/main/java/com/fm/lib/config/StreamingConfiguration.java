/*
 * Holds the streaming settings: off by default, port kept as the string "8888", and stream type
 * "http". equals and hashCode cover all three fields, so ConfigFile can compare its streaming
 * member by value.
 */
package com.fm.lib.config;

import java.util.Objects;

public class StreamingConfiguration {
    public boolean enabled = false;
    public String port = "8888";
    public String stream_type = "http";

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StreamingConfiguration)) return false;
        StreamingConfiguration that = (StreamingConfiguration) o;
        return enabled == that.enabled &&
                Objects.equals(port, that.port) &&
                Objects.equals(stream_type, that.stream_type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, port, stream_type);
    }
}
