/*
 * Connects the schedule logic inherited from BaseMainBackScheduleDirector to the main sound
 * player. It supplies the week schedules held in RuntimeCache and tags the tracks it produces with
 * the MAIN_SCHEDULE source. It reads and replaces the scheduled queue of the shared
 * QueuesContainer.
 */
package com.fm.lib.core;

import com.fm.core.PlayerTrack;
import com.fm.core.Schedule;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.core.enums.StringKeyFm;
import com.fm.lib.cache.RuntimeCache;
import com.fm.libcore4all.core.interfaces.ILocalization;

import java.util.List;

/**
 * Follows the main (music) week schedule and keeps the scheduled queue of the main player filled.
 */
public class MainScheduleDirector extends BaseMainBackScheduleDirector {

    private final QueuesContainer queuesContainer;

    public MainScheduleDirector(ILocalization localization, StringKeyFm silenceNameKey, QueuesContainer queuesContainer) {
        super(localization, silenceNameKey);
        this.queuesContainer = queuesContainer;
    }

    @Override
    protected List<Schedule> getWeekSchedules() {
        return RuntimeCache.getInstance().getWeekSchedule();
    }

    @Override
    protected PlayerTrackSource getPlayerTrackSource() {
        return PlayerTrackSource.MAIN_SCHEDULE;
    }

    @Override
    protected List<PlayerTrack> getQueueTracks() {
        // This is a copy that keeps the queue's change time, so editing it has no effect until it
        // is passed back through setQueueTracks.
        return queuesContainer.getScheduledQueueTracks();
    }

    @Override
    protected void setQueueTracks(List<PlayerTrack> playerTracks) {
        // The container drops unavailable tracks, rebuilds its total main queue and logs any error
        // instead of throwing it.
        queuesContainer.setScheduledTracksAsSafe(playerTracks);
    }
}
