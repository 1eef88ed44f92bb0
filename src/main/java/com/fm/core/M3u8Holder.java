/*
 * Serialisable container of two lists parsed from an m3u8 playlist. The setters replace null with
 * an empty list but keep any other list as given, so the holder shares it with the caller. isValid
 * checks only the chunk list, not the media segments.
 */
package com.fm.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed m3u8 playlist of a track: its chunks (for download) and media segments (for playing).
 */
public class M3u8Holder implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<OneTsFile> tsFiles = new ArrayList<>();
    private List<MediaSegment> mediaSegments = new ArrayList<>();

    public M3u8Holder() {
    }

    public List<OneTsFile> getTsFiles() { return tsFiles; }
    public void setTsFiles(List<OneTsFile> tsFiles) { this.tsFiles = tsFiles == null ? new ArrayList<OneTsFile>() : tsFiles; }

    public List<MediaSegment> getMediaSegments() { return mediaSegments; }
    public void setMediaSegments(List<MediaSegment> mediaSegments) {
        this.mediaSegments = mediaSegments == null ? new ArrayList<MediaSegment>() : mediaSegments;
    }

    /** Valid: at least one chunk, and every chunk has a url and a file name. */
    public static boolean isValid(M3u8Holder holder) {
        if (holder == null || holder.tsFiles == null || holder.tsFiles.isEmpty()) {
            return false;
        }
        for (OneTsFile tsFile : holder.tsFiles) {
            // One bad chunk fails the whole holder; a url of only spaces counts as empty because
            // of trim.
            if (tsFile == null || isEmpty(tsFile.getUrl()) || isEmpty(tsFile.getShortFileName())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
