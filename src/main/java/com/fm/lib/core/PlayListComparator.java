/*
 * Sorts playlists by type rank and then by name: search first, then ad, user, main schedule and
 * back schedule, and every other type last. Within a rank, names are compared ignoring case.
 * getType and getName must be non-null or the comparison throws.
 */
package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;

import java.util.Comparator;

public class PlayListComparator implements Comparator<AnyPlaylist> {

    private int getTypeOrder(AnyPlaylist obj) {
        int order;
        if (obj.getType().equals(AbstractPlaylistTypeStrEnum.SEARCH_PLAYLIST_ID.getId())) {
            order = 0;
        } else if (obj.getType().equals(AbstractPlaylistTypeStrEnum.AD_PLAYLIST_TYPE_AND_ID.getId())) {
            order = 2;
        } else if (obj.getType().equals(AbstractPlaylistTypeStrEnum.USER_TYPE.getId())) {
            order = 3;
        } else if (obj.getType().equals(AbstractPlaylistTypeStrEnum.MAIN_SCHEDULE.getId())) {
            order = 4;
        } else if (obj.getType().equals(AbstractPlaylistTypeStrEnum.BACK_SCHEDULE.getId())) {
            order = 5;
        } else {
            order = 6;
        }
        return order;
    }

    @Override
    public int compare(AnyPlaylist objA, AnyPlaylist objB) {
        int typeOrderA = getTypeOrder(objA);
        int typeOrderB = getTypeOrder(objB);

        if (typeOrderA != typeOrderB) {
            // Different ranks decide the order alone; the name is compared only when the ranks are
            // equal.
            return (typeOrderA < typeOrderB ? -1 : (typeOrderA == typeOrderB ? 0 : 1));
        }

        return objA.getName().compareToIgnoreCase(objB.getName());
    }
}
