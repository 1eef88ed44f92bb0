/*
 * Four categories that split audio and video, each into announces and everything else.
 */
package com.fm.core.enums;

/**
 * Content categories that each have their own quality setting.
 */
public enum QualityContentType {
    AUDIO_NOT_ANNOUNCES,
    VIDEO_NOT_ANNOUNCES,
    AUDIO_ANNOUNCES,
    VIDEO_ANNOUNCES
}
