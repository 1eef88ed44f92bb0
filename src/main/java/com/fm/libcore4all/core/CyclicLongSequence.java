/*
 * Hands out increasing long values from one atomic counter shared by all callers, starting from 0.
 */
package com.fm.libcore4all.core;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A counter from 0 that goes back to 0 after Long.MAX_VALUE instead of turning negative.
 */
public class CyclicLongSequence {
    private final AtomicLong value = new AtomicLong(0L);

    public long getCurrentValue() {
        return value.get();
    }

    /**
     * Adds one and returns the new value.
     */
    public long increment() {
        // One atomic update, so concurrent increments are never lost; Long.MAX_VALUE steps to 0,
        // not to Long.MIN_VALUE.
        return value.updateAndGet(v -> v == Long.MAX_VALUE ? 0L : v + 1);
    }
}
