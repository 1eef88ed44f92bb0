/*
 * Download state for one track. The constructor copies ident, expected size and stored flags from
 * the track. assignChunks sets the chunk list and putChunk marks each chunk as it finishes, while
 * getUnloadedChunk picks the next one and getDownloadingProgress reports percent. The chunk
 * methods share the instance lock; the flags are plain fields.
 */
package com.fm.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Download state of the track being downloaded: stored cache state plus the chunks of this download.
 */
public class TrackInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ident = "";
    /** Size (bytes) the downloaded file must have. */
    public long sizeMustBe = 0;
    private boolean cached = false;
    private boolean error = false;
    private boolean downloadStarted = false;
    private List<OneTsFile> chunks = new ArrayList<>();
    private Set<OneTsFile> loadedChunks = new HashSet<>();

    public TrackInfo() {
    }

    public TrackInfo(PlaylistBaseTrack track) {
        // track must not be null.
        this.ident = track.getTrackIdent();
        this.sizeMustBe = track.getDataSizeMustBe();
        this.cached = track.loaded;
        this.error = track.hasError;
    }

    public String getIdent() { return ident; }

    public boolean hasError() { return error; }
    public void setError() { this.error = true; }

    public boolean isCached() { return cached; }
    public void setCached(boolean cached) {
        this.cached = cached;
        // Marking the track cached clears an earlier error; clearing cached leaves the error flag
        // alone.
        if (cached) {
            this.error = false;
        }
    }

    public void startDownloading() {
        downloadStarted = true;
        // A new attempt starts without the earlier error.
        error = false;
    }

    public boolean isDownloadStarted() { return downloadStarted; }

    /** Sets the chunks to download, none loaded yet; null clears them. */
    public synchronized void assignChunks(List<OneTsFile> tsFiles) {
        // Copies the list so later changes to the caller's list do not affect it, and resets the
        // loaded set so no chunk from an earlier assignment counts as loaded.
        chunks = tsFiles == null ? new ArrayList<OneTsFile>() : new ArrayList<>(tsFiles);
        loadedChunks = new HashSet<>();
    }

    /** The first chunk not loaded yet, or null when all are. */
    public synchronized OneTsFile getUnloadedChunk() {
        for (OneTsFile chunk : chunks) {
            // Membership uses the set's equality of OneTsFile; chunks are walked in list order, so
            // the earliest unloaded one is returned.
            if (!loadedChunks.contains(chunk)) {
                return chunk;
            }
        }
        return null;
    }

    public synchronized void putChunk(OneTsFile chunk, boolean loaded) {
        if (chunk == null) {
            return;
        }
        if (loaded) {
            // A chunk outside the list may be added, but it never counts toward progress or
            // getUnloadedChunk.
            loadedChunks.add(chunk);
        } else {
            loadedChunks.remove(chunk);
        }
    }

    /** Percent of chunks loaded (0 without chunks). */
    public synchronized int getDownloadingProgress() {
        if (chunks.isEmpty()) {
            return 0;
        }
        int loaded = 0;
        for (OneTsFile chunk : chunks) {
            if (loadedChunks.contains(chunk)) {
                loaded++;
            }
        }
        // Integer division rounds down: 3 of 8 chunks gives 300 / 8 = 37.
        return loaded * 100 / chunks.size();
    }
}
