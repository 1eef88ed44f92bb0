/*
 * A single cache query, keyed by track, for the queue module.
 */
package com.fm.lib.core.interfaces;

import com.fm.core.PlaylistBaseTrack;

/**
 * Tells whether a track's file is in the local cache.
 */
public interface IFileCache {

    boolean isStreamCached(PlaylistBaseTrack track);
}
