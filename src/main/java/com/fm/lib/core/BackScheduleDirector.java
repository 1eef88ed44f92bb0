/*
 * Ties the week-schedule logic of BaseMainBackScheduleDirector to the background video schedule.
 * The week comes from RuntimeCache's background schedule. Queue reads and writes go to the
 * QueuesContainerBackVideo given to the constructor, and every track it creates is tagged
 * BACK_SCHEDULE. It also keeps one outdated flag for the back video playing now:
 * updateIsCurrentContentOutdated sets it from the schedule, and callers may read it or overwrite
 * it.
 */
package com.fm.lib.core;

import com.fm.core.PlayerTrack;
import com.fm.core.Schedule;
import com.fm.core.SchedulePlaylistRange;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.core.enums.StringKeyFm;
import com.fm.lib.cache.RuntimeCache;
import com.fm.libcore4all.core.interfaces.ILocalization;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Follows the background video week schedule and keeps the back schedule queue filled. It also
 * tells whether the back video playing now is outdated, i.e. its playlist is no longer on air.
 */
public class BackScheduleDirector extends BaseMainBackScheduleDirector {

    private final QueuesContainerBackVideo queuesContainerBackVideo;

    /**
     * Starts false, so a video counts as current until it is first judged. It is held as an
     * AtomicBoolean because the getter hands out this object itself.
     */
    private final AtomicBoolean isCurrentContentOutdated = new AtomicBoolean(false);

    public BackScheduleDirector(ILocalization localization, StringKeyFm silenceNameKey, QueuesContainerBackVideo queuesContainerBackVideo) {
        super(localization, silenceNameKey);
        this.queuesContainerBackVideo = queuesContainerBackVideo;
    }

    /**
     * Outdated when the track's playlist is not the non-silence playlist on air now (nothing on
     * air makes every back video outdated). A track without playlist is left as it was judged.
     */
    public void updateIsCurrentContentOutdated(PlayerTrack currPlayerTrack) {
        if (currPlayerTrack != null && currPlayerTrack.playlist != null) {
            // The lookup covers only the single millisecond of now, so at a block border the block
            // that starts at that moment decides.
            SchedulePlaylistRange onAir = getPlaylistRangeAtTime(new Date(getCurrentTimeMs()));
            // Example: a track from playlist "12" while playlist "12" is on air is not outdated.
            // If playlist "15" is on air, or silence, or nothing at all, the track is outdated.
            boolean outdated = onAir == null
                    || AbstractPlaylistTypeStrEnum.isSilencePlayList(onAir.playlist)
                    || onAir.playlist.getId() == null
                    || !onAir.playlist.getId().equals(currPlayerTrack.playlist.getId());
            isCurrentContentOutdated.set(outdated);
        }
    }

    /**
     * Returns the live flag rather than a snapshot, so a holder sees later updates and can also
     * set it directly.
     */
    public AtomicBoolean getIsCurrentContentOutdated() {
        return isCurrentContentOutdated;
    }

    public void setIsCurrentContentOutdated(boolean outdated) {
        isCurrentContentOutdated.set(outdated);
    }

    @Override
    protected List<Schedule> getWeekSchedules() {
        return RuntimeCache.getInstance().getWeekBackgroundSchedule();
    }

    @Override
    protected PlayerTrackSource getPlayerTrackSource() {
        return PlayerTrackSource.BACK_SCHEDULE;
    }

    @Override
    protected List<PlayerTrack> getQueueTracks() {
        return queuesContainerBackVideo.getBackScheduledQueueAllTracks();
    }

    @Override
    protected void setQueueTracks(List<PlayerTrack> playerTracks) {
        queuesContainerBackVideo.setBackScheduledTracksAsSafe(playerTracks);
    }
}
