package com.fm.libcore4all.core.enums;

/**
 * How a wait on a CountDownLatch ended.
 */
public enum WaitingResultEnum {
    /**
     * The latch reached zero.
     */
    COUNT_DOWN_LATCH_FINISHED_AWAIT,
    /**
     * The maximum waiting time passed first.
     */
    MAX_WAIT_TIME_EXPIRED
}
