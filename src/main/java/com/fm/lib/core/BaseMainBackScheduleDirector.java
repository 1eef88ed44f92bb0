/*
 * Works out which playlist a 7-day schedule puts on air at any moment, and uses that to refill a
 * subclass's player queue. getPlaylistsSortedByTime walks the period day by day. It cuts each day
 * into segments with createDaySegments and findBlockOnAir, then turns each segment's block into a
 * playlist with findPlaylistForBlock. The moment lookup, the silence length and the queue rebuild
 * are all built on that walk. Subclasses supply the week, the queue storage and the track source
 * through the abstract hooks. updatePlayerQueue reads the queue, builds a new one through
 * IdealQueueMaker, and writes it back only when createNewQueue returns a list.
 */
package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.Schedule;
import com.fm.core.ScheduleBlock;
import com.fm.core.SchedulePlaylistRange;
import com.fm.core.TrackList;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.core.interfaces.IDbApiReadQh;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ILocalization;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 * Knows which playlist of a week schedule is on air at any time and keeps a player queue filled
 * from it.
 * <p>
 * A week schedule is 7 days, Monday first. A day has a default block and main blocks; a main block
 * covers its range [start, end) in seconds of the day (a start after the end runs on past midnight
 * into the next day), and the default block covers whatever the main blocks leave free. Ranges are
 * cut at midnight: a period over midnight gives one range per day.
 * A "silence" block puts the silence playlist on air; a complex block a playlist built from its
 * playlists; any other block the playlist with the block's id (a playlist that is unknown puts
 * nothing on air).
 */
public abstract class BaseMainBackScheduleDirector {

    private static final String TAG = BaseMainBackScheduleDirector.class.getName();

    /**
     * Block ranges are counted in seconds from a day's midnight, and this value stands for the
     * next midnight.
     */
    public static final int DAY_SECONDS = 24 * 60 * 60;

    /**
     * Compared with ScheduleBlock.type while ignoring case.
     */
    public static final String SILENCE_BLOCK_TYPE = "silence";

    /**
     * The player queue covers this much time ahead.
     */
    public static final int QUEUE_DURATION_SEC = 60 * 60;

    /**
     * Longest silence put into the queue at once when nothing is on air.
     */
    public static final int MAX_SILENCE_SEC = 30 * 60;

    /**
     * Silence put into the queue while a playlist is on air but none of its tracks is cached yet.
     */
    public static final int WAIT_FOR_CACHE_SILENCE_SEC = 60;

    protected final ILocalization localization;

    protected final StringKeyFm silenceNameKey;

    /**
     * One instance serves every queue rebuild made by createCachedTracks.
     */
    private final IdealQueueMaker idealQueueMaker = new IdealQueueMaker();

    protected BaseMainBackScheduleDirector(ILocalization localization, StringKeyFm silenceNameKey) {
        this.localization = localization;
        this.silenceNameKey = silenceNameKey;
    }

    //------------------------------------ hooks ------------------------------------//

    /**
     * The 7 days of the schedule this director follows, Monday first.
     */
    protected abstract List<Schedule> getWeekSchedules();

    protected abstract PlayerTrackSource getPlayerTrackSource();

    /**
     * What the queue holds now (a copy).
     */
    protected abstract List<PlayerTrack> getQueueTracks();

    protected abstract void setQueueTracks(List<PlayerTrack> playerTracks);

    //------------------------------------ playlists on air ------------------------------------//

    /**
     * The playlists on air in [startTime, endTime), with their ranges cut to that period, in time
     * order.
     */
    public List<SchedulePlaylistRange> getPlaylistsSortedByTime(Calendar startTime, Calendar endTime) {
        List<SchedulePlaylistRange> result = new ArrayList<>();
        // A null, empty or reversed period gives an empty list rather than an error.
        if (startTime == null || endTime == null || !startTime.before(endTime)) {
            return result;
        }
        List<Schedule> week = getWeekSchedules();
        long startMs = startTime.getTimeInMillis();
        long endMs = endTime.getTimeInMillis();

        // Starts at midnight of the day holding startTime, in the default time zone, so the first
        // day gets all of its segments before they are clipped to the period.
        Calendar dayStart = Calendar.getInstance();
        dayStart.setTimeInMillis(startMs);
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);

        while (dayStart.getTimeInMillis() < endMs) {
            // Calendar: 1 = Sunday ... 7 = Saturday; schedule: 0 = Monday ... 6 = Sunday
            int dayIndex = (dayStart.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            for (DaySegment segment : createDaySegments(week, dayIndex)) {
                // A segment end of DAY_SECONDS becomes the next midnight through atSecondOfDay.
                long segStartMs = atSecondOfDay(dayStart, segment.startSec);
                long segEndMs = atSecondOfDay(dayStart, segment.endSec);
                long clippedStart = Math.max(segStartMs, startMs);
                long clippedEnd = Math.min(segEndMs, endMs);
                if (clippedStart < clippedEnd) {
                    // The clipped length only sizes a silence playlist. An unknown id, a failed
                    // lookup or a missing block gives null, and that range is dropped.
                    AnyPlaylist playlist = findPlaylistForBlock(segment.block, (int) ((clippedEnd - clippedStart) / 1000L));
                    if (playlist != null) {
                        SchedulePlaylistRange range = new SchedulePlaylistRange();
                        range.start = new Date(clippedStart);
                        range.end = new Date(clippedEnd);
                        range.playlist = playlist;
                        result.add(range);
                    }
                }
            }
            // Adding a calendar day rather than a fixed number of milliseconds keeps dayStart at
            // local midnight when a day is 23 or 25 hours long.
            dayStart.add(Calendar.DAY_OF_MONTH, 1);
        }
        return result;
    }

    /**
     * Dropping silence leaves gaps in the list, and those gaps are the silence periods.
     * IdealQueueMaker and calcSilenceDurationSec rely on this.
     */
    public List<SchedulePlaylistRange> getPlaylistsSortedByTimeWOSilencePlaylist(Calendar startTime, Calendar endTime) {
        List<SchedulePlaylistRange> result = new ArrayList<>();
        for (SchedulePlaylistRange range : getPlaylistsSortedByTime(startTime, endTime)) {
            if (!AbstractPlaylistTypeStrEnum.isSilencePlayList(range.playlist)) {
                result.add(range);
            }
        }
        return result;
    }

    /**
     * The range on air at the given moment (cut to [time, time + 1 ms)), or null when nothing is.
     */
    public SchedulePlaylistRange getPlaylistRangeAtTime(Date time) {
        Calendar start = Calendar.getInstance();
        start.setTime(time);
        Calendar end = Calendar.getInstance();
        // Segments from one walk never overlap, so a 1 ms window returns at most one range.
        end.setTimeInMillis(time.getTime() + 1);
        List<SchedulePlaylistRange> ranges = getPlaylistsSortedByTime(start, end);
        return ranges.isEmpty() ? null : ranges.get(0);
    }

    protected static long atSecondOfDay(Calendar dayStart, int secondOfDay) {
        // Works on a clone so the caller's dayStart stays at midnight across the segment loop.
        Calendar calendar = (Calendar) dayStart.clone();
        // Example: 37800 gives 10:30:00 of the same day. 86400 adds one day and sets 00:00:00,
        // which is the next midnight.
        calendar.add(Calendar.DAY_OF_MONTH, secondOfDay / DAY_SECONDS);
        int second = secondOfDay % DAY_SECONDS;
        calendar.set(Calendar.HOUR_OF_DAY, second / 3600);
        calendar.set(Calendar.MINUTE, (second / 60) % 60);
        calendar.set(Calendar.SECOND, second % 60);
        return calendar.getTimeInMillis();
    }

    /**
     * One part of a day and the block on air in it.
     */
    protected static class DaySegment {
        /**
         * Seconds of the day, with 0 <= startSec < endSec <= DAY_SECONDS.
         */
        final int startSec;
        final int endSec;
        final ScheduleBlock block;

        DaySegment(int startSec, int endSec, ScheduleBlock block) {
            this.startSec = startSec;
            this.endSec = endSec;
            this.block = block;
        }
    }

    /**
     * The day cut into parts by every block border, each part with the block on air in it: a main
     * block of the day (the latest started one where they overlap), else a block of the day before
     * that runs past midnight, else the default block. Neighbouring parts of one block are joined.
     */
    protected List<DaySegment> createDaySegments(List<Schedule> week, int dayIndex) {
        List<DaySegment> result = new ArrayList<>();
        if (week == null || week.size() < 7) {
            return result;
        }
        Schedule today = week.get(dayIndex);
        Schedule yesterday = week.get((dayIndex + 6) % 7);
        if (today == null || today.scheduleBlocks == null) {
            return result;
        }
        List<ScheduleBlock> todayBlocks = mainBlocks(today);
        List<ScheduleBlock> yesterdayBlocks = mainBlocks(yesterday);

        // The TreeSet sorts the borders and drops duplicates, so touching blocks never produce an
        // empty segment.
        TreeSet<Integer> borders = new TreeSet<>();
        borders.add(0);
        borders.add(DAY_SECONDS);
        for (ScheduleBlock block : todayBlocks) {
            ScheduleBlock.Range range = block.getRange();
            borders.add(clampToDay(range.start));
            // For a block that runs past midnight, only its start is a border today. Its end is
            // added on the next day, from that day's list of yesterday blocks.
            if (range.end > range.start) {
                borders.add(clampToDay(range.end));
            }
        }
        for (ScheduleBlock block : yesterdayBlocks) {
            ScheduleBlock.Range range = block.getRange();
            // Only yesterday's blocks that wrap past midnight reach into today, and they end at
            // their end second.
            if (range.start > range.end) {
                borders.add(clampToDay(range.end));
            }
        }
        Integer from = null;
        for (Integer border : borders) {
            // Each pair of neighbouring borders makes one segment. The block is chosen at the
            // segment's first second, and that choice holds for the whole segment because no
            // border lies inside it.
            if (from != null && from < border) {
                ScheduleBlock block = findBlockOnAir(todayBlocks, yesterdayBlocks, today.scheduleBlocks.defaultScheduleBlock, from);
                if (block != null) {
                    DaySegment last = result.isEmpty() ? null : result.get(result.size() - 1);
                    // Example: A runs 8:00–12:00 and B runs 7:00–9:00. The segments are 7–8 B, 8–9
                    // A (the later start wins) and 9–12 A, and the last two are joined into 8–12
                    // A. The comparison is by reference.
                    if (last != null && last.block == block && last.endSec == from) {
                        result.set(result.size() - 1, new DaySegment(last.startSec, border, block));
                    } else {
                        result.add(new DaySegment(from, border, block));
                    }
                }
            }
            from = border;
        }
        return result;
    }

    protected ScheduleBlock findBlockOnAir(List<ScheduleBlock> todayBlocks, List<ScheduleBlock> yesterdayBlocks,
                                           ScheduleBlock defaultBlock, int secondOfDay) {
        ScheduleBlock found = null;
        for (ScheduleBlock block : todayBlocks) {
            ScheduleBlock.Range range = block.getRange();
            // A block that wraps past midnight counts here from its start to the end of today.
            int end = range.start > range.end ? DAY_SECONDS : range.end;
            if (secondOfDay >= range.start && secondOfDay < end) {
                // Because the test is ">=", when two blocks start at the same second the one later
                // in the list wins.
                if (found == null || range.start >= found.getRange().start) {
                    found = block;
                }
            }
        }
        if (found == null) {
            for (ScheduleBlock block : yesterdayBlocks) {
                ScheduleBlock.Range range = block.getRange();
                // Every match overwrites the previous one, so the last wrapping block in
                // yesterday's list wins.
                if (range.start > range.end && secondOfDay < range.end) {
                    found = block;
                }
            }
        }
        if (found == null) {
            // The default block may be null. createDaySegments then leaves that part of the day
            // out, and nothing is on air there.
            found = defaultBlock;
        }
        return found;
    }

    protected static List<ScheduleBlock> mainBlocks(Schedule schedule) {
        List<ScheduleBlock> result = new ArrayList<>();
        if (schedule != null && schedule.scheduleBlocks != null && schedule.scheduleBlocks.main != null) {
            for (ScheduleBlock block : schedule.scheduleBlocks.main) {
                if (block != null) {
                    result.add(block);
                }
            }
        }
        return result;
    }

    /**
     * Keeps borders inside the day, so a range value below 0 or above DAY_SECONDS cannot open a
     * segment outside it.
     */
    protected static int clampToDay(int second) {
        return Math.max(0, Math.min(DAY_SECONDS, second));
    }

    /**
     * The first block of the week (Monday first; in a day the main blocks in their order, then the
     * default block) that plays this playlist, itself or as part of a complex block; null when no
     * block does.
     */
    public ScheduleBlock findFirstSchedulePlaylist(AnyPlaylist playlist) {
        List<Schedule> week = getWeekSchedules();
        if (playlist == null || playlist.getId() == null || week == null) {
            return null;
        }
        for (Schedule day : week) {
            if (day == null || day.scheduleBlocks == null) {
                continue;
            }
            for (ScheduleBlock block : mainBlocks(day)) {
                if (isBlockPlaying(block, playlist)) {
                    return block;
                }
            }
            if (isBlockPlaying(day.scheduleBlocks.defaultScheduleBlock, playlist)) {
                return day.scheduleBlocks.defaultScheduleBlock;
            }
        }
        return null;
    }

    protected static boolean isBlockPlaying(ScheduleBlock block, AnyPlaylist playlist) {
        boolean result = false;
        // A silence block never counts as playing a playlist. Ids are compared as strings:
        // block.id directly, and playlistIds after String.valueOf.
        if (block != null && !SILENCE_BLOCK_TYPE.equalsIgnoreCase(block.type)) {
            result = playlist.getId().equals(block.id);
            if (!result && block.playlistIds != null) {
                for (Integer playlistId : block.playlistIds) {
                    if (playlistId != null && playlist.getId().equals(String.valueOf(playlistId))) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    protected AnyPlaylist findPlaylistForBlock(ScheduleBlock block, int durationSec) {
        AnyPlaylist result = null;
        try {
            if (block != null) {
                // The silence type is checked before isComplex, so a silence block is silence even
                // if it lists playlists.
                if (SILENCE_BLOCK_TYPE.equalsIgnoreCase(block.type)) {
                    result = createSilencePlaylist(durationSec);
                } else if (block.isComplex()) {
                    result = createComplexPlaylist(block);
                } else if (block.id != null) {
                    result = findPlaylistById(block.id);
                }
            }
        } catch (Throwable ex) {
            // Any Throwable turns this block into nothing on air instead of stopping the whole
            // schedule walk.
            logError(ex);
        }
        return result;
    }

    protected AnyPlaylist createComplexPlaylist(ScheduleBlock block) throws Exception {
        List<AnyPlaylist> playlists = new ArrayList<>();
        if (block.playlistIds != null) {
            for (Integer playlistId : block.playlistIds) {
                AnyPlaylist playlist = findPlaylistById(String.valueOf(playlistId));
                if (playlist != null) {
                    playlists.add(playlist);
                }
            }
        }
        AnyPlaylist result = null;
        if (!playlists.isEmpty()) {
            // Sorting by id makes the same set of ids give the same complex playlist, whatever
            // order the block lists them in.
            Collections.sort(playlists, AnyPlaylist.COMPLEX_PLAYLIST_COMPARATOR_BY_ID_ASC);
            result = AnyPlaylist.createComplexPlaylist(playlists, block);
        }
        return result;
    }

    protected AnyPlaylist findPlaylistById(String playlistId) {
        // Null when the cache knows no playlist with this id.
        return RuntimeCache.getInstance().getPlaylistCloneById(playlistId);
    }

    /**
     * Named by the director's silence key, so the schedule shows the silence ranges by that name.
     */
    protected AnyPlaylist createSilencePlaylist(int durationSec) {
        AnyPlaylist result = AnyPlaylist.createSilencePlaylist(toLocalization(localization), durationSec);
        if (localization != null && silenceNameKey != null) {
            // Replaces the name the factory gave. The factory name stays when there is no
            // localization or no key.
            result.setName(localization.getStringByKey(silenceNameKey));
        }
        return result;
    }

    public boolean isNeedToShuffle(AnyPlaylist playlist, Date at) {
        // RuntimeCache decides this per moment, so the same playlist may be planned shuffled at
        // one time and in order at another.
        return RuntimeCache.getInstance().isNeedToShuffleByPlaylistAsSafe(playlist, new DateTime(at.getTime()));
    }

    //------------------------------------ player queue ------------------------------------//

    /**
     * Keeps the queue filled for the next hour. While the playlist of the queue's head is still on
     * air the queue is only topped up from where it ends; when another playlist came on air the
     * queue is made anew from now. Only cached tracks go in. When nothing is on air the queue holds
     * silence until the next playlist starts (at most MAX_SILENCE_SEC); when a playlist is on air
     * but none of its tracks is cached, a short silence waits for the downloads.
     */
    public void updatePlayerQueue(Object classCaller) throws Throwable {
        long nowMs = getCurrentTimeMs();
        List<PlayerTrack> queue = getQueueTracks();
        // The queue is read once and passed along, and the hook that writes it is called only for
        // a non-null result.
        List<PlayerTrack> newQueue = createNewQueue(nowMs, queue);
        if (newQueue != null) {
            setQueueTracks(newQueue);
        }
    }

    /**
     * Null means "keep the queue as it is".
     */
    protected List<PlayerTrack> createNewQueue(long nowMs, List<PlayerTrack> queue) throws Throwable {
        SchedulePlaylistRange onAir = getPlaylistRangeAtTime(new Date(nowMs));
        boolean silenceOnAir = onAir == null || AbstractPlaylistTypeStrEnum.isSilencePlayList(onAir.playlist);

        if (silenceOnAir) {
            // A queue that is all silence is kept as it is. An empty queue is always refilled,
            // because isAllSilence is true for an empty list.
            if (!queue.isEmpty() && isAllSilence(queue)) {
                return null;
            }
            List<PlayerTrack> result = new ArrayList<>();
            result.add(createSilencePlayerTrack(calcSilenceDurationSec(nowMs)));
            return result;
        }

        // Topping up is allowed only when the head of the queue is real content from the playlist
        // on air now. Silence, or a different id, means the queue is rebuilt.
        boolean sameOnAir = !queue.isEmpty() && !isAllSilence(queue) && queue.get(0).playlist != null
                && onAir.playlist.getId() != null && onAir.playlist.getId().equals(queue.get(0).playlist.getId());
        List<PlayerTrack> result = new ArrayList<>();
        long fromMs = nowMs;
        if (sameOnAir) {
            // Example: 2400 s queued is under 3600, so the old tracks stay and 1200 s more is
            // planned from now + 2400 s.
            long queuedSec = QItemsFtTime.getTotalDurationByListSec(queue);
            if (queuedSec >= QUEUE_DURATION_SEC) {
                return null;
            }
            result.addAll(queue);
            fromMs = nowMs + queuedSec * 1000L;
        }
        // When rebuilding, fromMs is now and the full 3600 s is planned.
        int durationSec = (int) ((nowMs + QUEUE_DURATION_SEC * 1000L - fromMs) / 1000L);
        result.addAll(createCachedTracks(fromMs, durationSec));
        // The result can be empty only on a rebuild that found no cached track. The 60 s silence
        // then lets the next update check the cache again.
        if (result.isEmpty()) {
            result.add(createSilencePlayerTrack(WAIT_FOR_CACHE_SILENCE_SEC));
        }
        return result;
    }

    protected List<PlayerTrack> createCachedTracks(long fromMs, int durationSec) throws Throwable {
        List<PlayerTrack> result = new ArrayList<>();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(fromMs);
        List<IdealQueueMaker.PlannedTrack> plan = idealQueueMaker.makePlan(this, getDbApiRead(),
                QhModuleInitializer.getInstance().getiFileCache(), start, durationSec, Integer.MAX_VALUE);
        for (IdealQueueMaker.PlannedTrack plannedTrack : plan) {
            // Tracks that are not cached are left out, so the queue may cover less than an hour. A
            // later update tops it up.
            if (plannedTrack.cached) {
                result.add(new PlayerTrack(plannedTrack.track, plannedTrack.playlist, getPlayerTrackSource(),
                        0, 0, 0, null, null, null, false));
            }
        }
        return result;
    }

    /**
     * From now until the next non-silence playlist starts, at most MAX_SILENCE_SEC, at least 1 s.
     */
    protected int calcSilenceDurationSec(long nowMs) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(nowMs);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(nowMs + MAX_SILENCE_SEC * 1000L);
        long untilMs = end.getTimeInMillis();
        List<SchedulePlaylistRange> ranges = getPlaylistsSortedByTimeWOSilencePlaylist(start, end);
        if (!ranges.isEmpty()) {
            // Example: the next playlist starts in 12 minutes, giving 720 s. If none starts within
            // 30 minutes, the result is 1800 s.
            untilMs = ranges.get(0).start.getTime();
        }
        // A start less than a second away divides down to 0, which is raised to 1.
        return (int) Math.max(1L, (untilMs - nowMs) / 1000L);
    }

    protected PlayerTrack createSilencePlayerTrack(int durationSec) {
        AnyPlaylist silencePlaylist = createSilencePlaylist(durationSec);
        TrackList trackList = silencePlaylist.getTracks().getTrackList();
        // Uses the first track of a silence playlist sized to durationSec.
        PlaylistBaseTrack silenceTrack = trackList.get(0);
        return new PlayerTrack(silenceTrack, silencePlaylist, getPlayerTrackSource(), 0, 0, 0, null, null, null, false);
    }

    protected static boolean isAllSilence(List<PlayerTrack> playerTracks) {
        for (PlayerTrack playerTrack : playerTracks) {
            // Null entries are ignored, so a list of nulls also counts as all silence.
            if (playerTrack != null && !playerTrack.isSilence()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The playlist factories take the app's Localization; another ILocalization gives untitled
     * silence.
     */
    public static Localization toLocalization(ILocalization localization) {
        // Any other implementation, or null, gives null.
        return localization instanceof Localization ? (Localization) localization : null;
    }

    /**
     * Every reading of "now" in the director goes through here, so overriding this one method
     * moves its whole clock.
     */
    protected long getCurrentTimeMs() {
        return System.currentTimeMillis();
    }

    protected IDbApiReadQh getDbApiRead() {
        return QhModuleInitializer.getInstance().getiDbApiRead();
    }

    protected void logError(Throwable ex) {
        IAppLogger appLogger = QhModuleInitializer.getInstance().getAppLogger();
        // Nothing is logged when the module has no logger.
        if (appLogger != null) {
            appLogger.logError(TAG, "", ex);
        }
    }
}
