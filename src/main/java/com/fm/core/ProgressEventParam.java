/*
 * Carries one progress event, built through the constructor or read back by Jackson through the
 * no-argument constructor and setters. Keys in the JSON that the class does not know are ignored.
 * convertFromJsonAsSafe is the reading side: it turns blank text and parse errors into null, so
 * callers must check the result for null.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.enums.ProgressEventType;
import com.fm.libcore4all.core.interfaces.IAppLogger;

/**
 * Progress of a long operation for the progress bar and alerts: its kind, a text, the percent done
 * and, for downloads, the data size in bytes. Sent over the event bus as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProgressEventParam {

    private static final String TAG = ProgressEventParam.class.getSimpleName();

    private ProgressEventType progressEventType;
    private String anyText = "";
    /**
     * Stored as given; nothing here checks the range.
     */
    private int progressInPercents;
    /**
     * Size in bytes, meaningful for downloads.
     */
    private long dataSize;

    public ProgressEventParam() {
    }

    public ProgressEventParam(ProgressEventType progressEventType, String anyText, int progressInPercents, long dataSize) {
        this.progressEventType = progressEventType;
        this.anyText = anyText;
        this.progressInPercents = progressInPercents;
        this.dataSize = dataSize;
    }

    /** Parsed event parameters, or null for empty text or on error (logged). */
    public static ProgressEventParam convertFromJsonAsSafe(IAppLogger appLogger, ObjectMapper objectMapper, String json) {
        ProgressEventParam result = null;
        try {
            // Whitespace-only text counts as no event and gives null without any log entry.
            if (json != null && !json.trim().isEmpty()) {
                result = objectMapper.readValue(json, ProgressEventParam.class);
            }
        } catch (Throwable ex) {
            // appLogger is used only here, when parsing has failed; the error goes out with an
            // empty message.
            appLogger.logError(TAG, "", ex);
        }
        return result;
    }

    public ProgressEventType getProgressEventType() { return progressEventType; }
    public void setProgressEventType(ProgressEventType progressEventType) { this.progressEventType = progressEventType; }

    public String getAnyText() { return anyText; }
    public void setAnyText(String anyText) { this.anyText = anyText; }

    public int getProgressInPercents() { return progressInPercents; }
    public void setProgressInPercents(int progressInPercents) { this.progressInPercents = progressInPercents; }

    public long getDataSize() { return dataSize; }
    public void setDataSize(long dataSize) { this.dataSize = dataSize; }
}
