/*
 * Collects per-kind outcomes during one statistics pass and reduces them to one result at the end;
 * callers append error text through the shared builder.
 */
package com.fm.core;

import com.fm.core.enums.ContentKind;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Outcome of one pass sending playback statistics: per content kind whether it went well, and the
 * collected error texts. The pass as a whole succeeded when at least one kind did.
 */
public class StatSenderResult {

    /**
     * Insertion-ordered; setting a kind again replaces its earlier result.
     */
    private final Map<ContentKind, Boolean> sendingResults = new LinkedHashMap<>();
    private final StringBuilder sbError = new StringBuilder();

    public StatSenderResult() {
    }

    public void setSendingResultByContentKind(ContentKind contentKind, boolean result) {
        sendingResults.put(contentKind, result);
    }

    /**
     * Returns false when no kind has been recorded.
     */
    public boolean isCommonResult() {
        for (Boolean result : sendingResults.values()) {
            if (Boolean.TRUE.equals(result)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live builder, not a copy, so appends go straight into this result.
     */
    public StringBuilder getSbError() {
        return sbError;
    }
}
