/*
 * Builds the rows of the memory management page, with or without the other row, and the set of
 * distinct track idents those rows hold.
 */
package com.fm.cache.core.interfaces;

import com.fm.core.PlaylistInMemManage;

import java.util.HashSet;
import java.util.List;

/**
 * The rows of the memory management page (orders, announces, main schedule, other).
 */
public interface IMemoryManageProviderCC {

    List<PlaylistInMemManage> createPlaylistsToShow(boolean devMode) throws Throwable;

    List<PlaylistInMemManage> getPlaylistsToShowInMemPageWoOther(boolean devMode) throws Throwable;

    HashSet<String> createUniqueTrackIdentsByPlaylists(List<PlaylistInMemManage> playlists) throws Throwable;
}
