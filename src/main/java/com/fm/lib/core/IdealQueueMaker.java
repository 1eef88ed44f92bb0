/*
 * Plans the tracks for a time window from a director's schedule. makePlan asks the director for
 * the non-silence ranges and loads each playlist's tracks once per call. It then picks the start
 * index with FirstIndexDefiner and steps through the list until the range is filled. makeQueue
 * copies the same plan into IdealQueueTrack objects, while BaseMainBackScheduleDirector keeps only
 * the cached entries for its player queue. Apart from the FirstIndexDefiner, nothing is kept
 * between calls.
 */
package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.IdealQueueTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.SchedulePlaylistRange;
import com.fm.core.TrackList;
import com.fm.core.interfaces.IRuntimeCache;
import com.fm.lib.core.interfaces.IDbApiReadQh;
import com.fm.lib.core.interfaces.IFileCache;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ideal queue: the tracks that should play from startTime for durationSec if the schedule were
 * followed exactly and every track were at hand. Each playlist on air fills its own time range, one
 * track after the other, starting at the track FirstIndexDefiner gives for the range's start (the
 * shuffled order when the playlist or its block is shuffled). Silence ranges add nothing.
 */
public class IdealQueueMaker {

    private static final String TAG = IdealQueueMaker.class.getName();

    /**
     * One planned track: what, from which playlist, when, and whether its file is cached.
     */
    public static class PlannedTrack {
        public final PlaylistBaseTrack track;
        public final AnyPlaylist playlist;
        /**
         * Epoch milliseconds at which the track is planned to start. The value always lies inside
         * its range and the asked window.
         */
        public final long startTimeMs;
        /**
         * Set from fileCache.isStreamCached when the plan is made. It is false when no file cache
         * is given.
         */
        public final boolean cached;

        public PlannedTrack(PlaylistBaseTrack track, AnyPlaylist playlist, long startTimeMs, boolean cached) {
            this.track = track;
            this.playlist = playlist;
            this.startTimeMs = startTimeMs;
            this.cached = cached;
        }
    }

    private final FirstIndexDefiner firstIndexDefiner = new FirstIndexDefiner();

    public List<IdealQueueTrack> makeQueue(IAppLogger appLogger, BaseMainBackScheduleDirector director, IDbApiReadQh dbApiRead,
                                           IRuntimeCache runtimeCache, Calendar startTime, int durationSec, int trackLimit) throws Throwable {
        List<IdealQueueTrack> result = new ArrayList<>();
        // Uses the module's file cache through getFileCache rather than a passed-in one.
        List<PlannedTrack> plan = makePlan(director, dbApiRead, getFileCache(), startTime, durationSec, trackLimit);
        for (PlannedTrack plannedTrack : plan) {
            result.add(new IdealQueueTrack(plannedTrack.track, plannedTrack.playlist, plannedTrack.startTimeMs, plannedTrack.cached));
        }
        return result;
    }

    /**
     * At most trackLimit tracks; none when the director is null. A track with no duration counts as
     * one second, so the walk always ends.
     */
    public List<PlannedTrack> makePlan(BaseMainBackScheduleDirector director, IDbApiReadQh dbApiRead, IFileCache fileCache,
                                       Calendar startTime, int durationSec, int trackLimit) throws Throwable {
        List<PlannedTrack> result = new ArrayList<>();
        if (director == null || startTime == null || durationSec <= 0 || trackLimit <= 0) {
            return result;
        }
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(startTime.getTimeInMillis());
        // The window is [startTime, startTime + durationSec), and the ranges come back already cut
        // to it.
        endTime.add(Calendar.SECOND, durationSec);

        List<SchedulePlaylistRange> ranges = director.getPlaylistsSortedByTimeWOSilencePlaylist(startTime, endTime);
        // Keyed by playlist id for this call only, so a playlist on air in several ranges is
        // loaded from the database once.
        Map<String, AnyPlaylist> loadedPlaylists = new HashMap<>();
        for (SchedulePlaylistRange range : ranges) {
            if (result.size() >= trackLimit) {
                break;
            }
            AnyPlaylist playlist = loadTracksOnce(loadedPlaylists, range.playlist, dbApiRead);
            // The cursor starts at the later of the range start and the window start, and stops at
            // the earlier of the two ends.
            long cursorMs = Math.max(range.start.getTime(), startTime.getTimeInMillis());
            long rangeEndMs = Math.min(range.end.getTime(), endTime.getTimeInMillis());
            // Shuffling is decided for the cursor's moment, so each range may get a different
            // order.
            TrackList trackList = getTrackList(director, playlist, new Date(cursorMs));
            if (trackList == null || trackList.isEmpty()) {
                continue;
            }
            // The start index follows the range's start time. A playlist that comes back on air
            // later continues where the clock points, not at its first track.
            int index = firstIndexDefiner.calcFirstIndexUsingSpecFunc(playlist, trackList, new Date(cursorMs));
            // Only a track's start must lie inside the range, so the last track may run past it.
            // Example: a range of 10:00–10:10 with 240 s tracks gives starts at 10:00, 10:04 and
            // 10:08.
            while (cursorMs < rangeEndMs && result.size() < trackLimit) {
                // The modulo wraps back to the first track when the list runs out.
                PlaylistBaseTrack track = trackList.get(index % trackList.size());
                if (track != null) {
                    boolean cached = fileCache != null && fileCache.isStreamCached(track);
                    result.add(new PlannedTrack(track, playlist, cursorMs, cached));
                    cursorMs += Math.max(1L, (long) track.durationSeconds) * 1000L;
                } else {
                    // A null entry adds nothing but still moves the cursor by one second, so the
                    // loop always progresses.
                    cursorMs += 1000L;
                }
                index++;
            }
        }
        return result;
    }

    protected AnyPlaylist loadTracksOnce(Map<String, AnyPlaylist> loadedPlaylists, AnyPlaylist playlist, IDbApiReadQh dbApiRead) {
        AnyPlaylist result = loadedPlaylists.get(playlist.getId());
        if (result == null) {
            result = playlist;
            if (dbApiRead != null) {
                AnyPlaylist loaded = dbApiRead.loadPlaylistTracksAsSafe(result);
                if (loaded != null) {
                    result = loaded;
                }
                // Runs on the already loaded playlist. A null answer from either call keeps the
                // playlist as it was before that call.
                loaded = dbApiRead.loadPlaylistTracksShuffleAsSafe(result);
                if (loaded != null) {
                    result = loaded;
                }
            }
            // Stored under the id of the playlist passed in, even when a loaded copy replaced it.
            loadedPlaylists.put(playlist.getId(), result);
        }
        return result;
    }

    protected TrackList getTrackList(BaseMainBackScheduleDirector director, AnyPlaylist playlist, Date at) {
        TrackList result = null;
        boolean shuffle = director.isNeedToShuffle(playlist, at);
        // The shuffled list is used only when shuffling is due and that list is not empty.
        // Otherwise the plain tracks are used, and null is returned when neither exists.
        if (shuffle && playlist.getShuffledTracks() != null) {
            result = playlist.getShuffledTracks().getTrackList();
        }
        if ((result == null || result.isEmpty()) && playlist.getTracks() != null) {
            result = playlist.getTracks().getTrackList();
        }
        return result;
    }

    protected IFileCache getFileCache() {
        return QhModuleInitializer.getInstance().getiFileCache();
    }
}
