/*
 * Carries no id or name, so only the constant itself distinguishes the kinds.
 */
package com.fm.core.enums;

/**
 * Kinds of file kept in the track cache: the m3u8 playlist of a stream, one of its ts chunks, or a whole mp4 video.
 */
public enum CacheUtilsFileType {
    M3U8_FILE,
    TS_FILE,
    MP4_FILE
}
