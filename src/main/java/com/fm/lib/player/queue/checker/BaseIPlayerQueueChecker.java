/*
 * Filters playback queues down to the tracks that TrackUtils.isAvailable accepts against the
 * shared RuntimeCache singleton, and answers the same test for a single track. Each list method
 * builds a new list in input order and leaves the input list untouched.
 */
package com.fm.lib.player.queue.checker;

import com.fm.core.AnyScheduleQueueTrack;
import com.fm.core.PlayerTrack;
import com.fm.core.interfaces.IPlayerQueueChecker;
import com.fm.lib.cache.RuntimeCache;
import com.fm.utils.TrackUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseIPlayerQueueChecker implements IPlayerQueueChecker {
    @Override
    public List<AnyScheduleQueueTrack> checkAnyScheduleQueueTracks(List<AnyScheduleQueueTrack> tracksInput) {
        // Null entries are dropped here, so a list holding only nulls returns empty; surviving
        // entries keep their input order.
        List<AnyScheduleQueueTrack> tracksResult = new ArrayList<>();
        for (AnyScheduleQueueTrack anyScheduleQueueTrack : tracksInput) {
            if (anyScheduleQueueTrack != null) {
                PlayerTrack playerTrack = anyScheduleQueueTrack.getPlayerTrack();
                boolean available = TrackUtils.isAvailable(playerTrack.track, RuntimeCache.getInstance());
                if (available) {
                    tracksResult.add(anyScheduleQueueTrack);
                }
            }
        }
        return tracksResult;
    }

    @Override
    public List<PlayerTrack> checkPlayerTracks(List<PlayerTrack> tracksInput) {
        List<PlayerTrack> tracks = new ArrayList<>();
        for (PlayerTrack playerTrack : tracksInput) {
            boolean available = TrackUtils.isAvailable(playerTrack.track, RuntimeCache.getInstance());
            if (available) {
                tracks.add(playerTrack);
            }
        }
        return tracks;
    }

    @Override
    public boolean isTrackAvailable(PlayerTrack playerTrack) {
        // This is the same availability test the list methods apply per element, so checking one
        // track and filtering a list give the same outcome.
        boolean available = TrackUtils.isAvailable(playerTrack.track, RuntimeCache.getInstance());
        return available;
    }
}
