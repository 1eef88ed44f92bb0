/*
 * Two list filters, one for schedule queue entries and one for player tracks, each returning a new
 * list in input order, plus a test for a single track.
 */
package com.fm.core.interfaces;

import com.fm.core.AnyScheduleQueueTrack;
import com.fm.core.PlayerTrack;

import java.util.List;

/**
 * Filters queue entries down to the tracks that can be played now.
 */
public interface IPlayerQueueChecker {

    /**
     * @return a new list with the available entries, in input order
     */
    List<AnyScheduleQueueTrack> checkAnyScheduleQueueTracks(List<AnyScheduleQueueTrack> tracksInput);

    /**
     * @return a new list with the available tracks, in input order
     */
    List<PlayerTrack> checkPlayerTracks(List<PlayerTrack> tracksInput);

    boolean isTrackAvailable(PlayerTrack playerTrack);
}
