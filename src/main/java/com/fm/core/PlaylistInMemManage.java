/*
 * Holds one memory-manager row, with its byte counters and track ident set, plus static helpers
 * that give a row type its display name and build sample rows. createDataToTest makes one row per
 * PlaylistInMemManageType value, in declaration order, and names each one through
 * createPlaylistNameByType.
 */
package com.fm.core;

import com.fm.core.enums.PlaylistInMemManageType;
import com.fm.libcore4all.core.interfaces.ILocalization;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A row of the memory manager: a group of playlists (main schedule, announces, orders, other) with
 * the size of their tracks and how much of it is cached.
 */
public class PlaylistInMemManage {

    private long id;
    private String name = "";
    private PlaylistInMemManageType playlistType;
    private long totalBytes;
    private long cachedBytes;
    /**
     * A set, so a track shared by several playlists of the row is counted once; the setter stores
     * the given set without copying and turns null into an empty set.
     */
    private HashSet<String> uniqueTracksIdents = new HashSet<>();

    public PlaylistInMemManage() {
    }

    public void setId(long id) { this.id = id; }

    public void setName(String name) { this.name = name; }

    public void setPlaylistType(PlaylistInMemManageType playlistType) { this.playlistType = playlistType; }

    public long getTotalBytes() { return totalBytes; }
    public void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }

    public long getCachedBytes() { return cachedBytes; }
    public void setCachedBytes(long cachedBytes) { this.cachedBytes = cachedBytes; }

    public HashSet<String> getUniqueTracksIdents() { return uniqueTracksIdents; }
    public void setUniqueTracksIdents(HashSet<String> uniqueTracksIdents) {
        this.uniqueTracksIdents = uniqueTracksIdents == null ? new HashSet<String>() : uniqueTracksIdents;
    }

    /** Display name of a row type. */
    public static String createPlaylistNameByType(ILocalization localization, PlaylistInMemManageType type) {
        // A null type gives an empty name, not an exception.
        if (type == null) {
            return "";
        }
        // The localization argument is not read; the names are fixed English text.
        switch (type) {
            case MAIN_SCHEDULE:
                return "Main schedule";
            case ANNOUNCES:
                return "Announces";
            case ORDER:
                return "Orders";
            case OTHER:
            // OTHER and any type without its own case both give "Other".
            default:
                return "Other";
        }
    }

    /** Four sample rows (one per type, ids 0-3) for the dev mode of the memory manager. */
    public static List<PlaylistInMemManage> createDataToTest(ILocalization localization) {
        List<PlaylistInMemManage> result = new ArrayList<>();
        // One mebibyte, 1 048 576 bytes.
        long mb = 1024L * 1024L;
        long index = 0;
        for (PlaylistInMemManageType type : PlaylistInMemManageType.values()) {
            PlaylistInMemManage row = new PlaylistInMemManage();
            row.setId(index);
            row.setPlaylistType(type);
            row.setName(createPlaylistNameByType(localization, type));
            // Example: index 2 gives a total of 900 MiB and 300 MiB cached, so cached is always
            // one third of the total.
            row.setTotalBytes((index + 1) * 300 * mb);
            row.setCachedBytes((index + 1) * 100 * mb);
            HashSet<String> idents = new HashSet<>();
            for (int i = 0; i < 5; i++) {
                // The row index is part of each ident, so the sets of different rows never
                // overlap, for example "test_track_1_4".
                idents.add("test_track_" + index + "_" + i);
            }
            row.setUniqueTracksIdents(idents);
            result.add(row);
            index++;
        }
        return result;
    }
}
