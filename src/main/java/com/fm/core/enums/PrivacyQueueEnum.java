/*
 * There is no id or priority field, so code that ranks these queues can use only identity or
 * ordinal(), and ordinal() shifts if constants are inserted.
 */
package com.fm.core.enums;

/**
 * The player queues a track can come from.
 */
public enum PrivacyQueueEnum {
    OVER_IMPORTANT_QUEUE,
    ONE_RECOVER_QUEUE_BACK_VIDEO,
    ORDERS_QUEUE,
    ADVERTS_QUEUE_INTERRUPTED,
    ADVERTS_QUEUE_NO_INTERRUPTED,
    ADVERT_BACK_VIDEO_WO_SOUND_QUEUE,
    USER_QUEUE,
    SCHEDULED_QUEUE,
    BACK_VIDEO_QUEUE,
    SILENCE_QUEUE
}
