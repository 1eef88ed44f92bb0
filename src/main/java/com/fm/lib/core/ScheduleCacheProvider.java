/*
 * Keeps a week of playlist scheduling in two linked shapes and converts between them. One is a
 * times-of-day view with seven days of four fixed slots each. The other is an hours view with
 * seven days, each holding a sorted list of periods covering 0 to 86400 seconds.
 * loadScheduleFromBackend fills both from the schedule and playlist responses. It reads covers
 * from the file cache, downloads missing ones at once only for today, and queues the rest on a
 * shared background downloader. The two transfer methods rebuild one shape from the other, moving
 * hour periods before 6:00 onto the previous day's night slot, while
 * fillEmptyPeriodsForHoursPeriods pads each hours-view day with empty gap periods. init must run
 * first, because both caches start null.
 */
package com.fm.lib.core;

import com.fm.core.AnyPlaylistForScheduleEdit;
import com.fm.core.GetScheduleResponse;
import com.fm.core.ImageDownloaderEvent;
import com.fm.core.Period;
import com.fm.core.PlaylistInScheduleEdit;
import com.fm.core.ScheduleCommand;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.interfaces.ICoverUpdater;
import com.fm.lib.api.model.SchedulePlaylistsResponse;
import com.fm.lib.api.model.ServicePlaylistCountResponse;
import com.fm.lib.api.model.SrvPlaylistListResponse;
import com.fm.lib.api.model.playlist.SrvPlaylist;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.service.tasks.ImageDownloaderThread;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.utils.CacheUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide instance obtained through getInstance; its caches and view flags are plain fields,
 * so every caller reads and mutates the same lists.
 */
public class ScheduleCacheProvider {
    private static final String TAG = ScheduleCacheProvider.class.getName();

    /**
     * Holder for the single instance; getInstance synchronizes on it while checking for and
     * creating the instance.
     */
    private static final Model<ScheduleCacheProvider> scheduleCacheProviderModel = new Model<ScheduleCacheProvider>(null);

    /**
     * Static, so the first init starts one downloader thread and every later init or load call
     * reuses it.
     */
    private static ImageDownloaderThread imageDownloaderThread = null;

    /**
     * Times-of-day view: seven day lists indexed 0 to 6 as in getCurrentDayOfWeekIndex, each with
     * four slots ordered morning, day, evening, night; slot 3 is the night slot, which may wrap
     * past midnight after a transfer.
     */
    private ArrayList<ArrayList<Period>> scheduleCache;

    /**
     * Hours view: seven day lists of periods in seconds from midnight; after
     * fillEmptyPeriodsForHoursPeriods each day runs from 0 to 86400, with empty periods in the
     * gaps.
     */
    private ArrayList<ArrayList<Period>> scheduleCacheForHours;

    /**
     * Reset to false by init and otherwise changed only through setCacheChanged.
     */
    private boolean isCacheChanged;

    private int selectedDayIndex;

    /**
     * Cover callback stored by init and attached to every download event queued by the load
     * methods.
     */
    private ICoverUpdater iCoverUpdater;

    private boolean isTimesOfDayPeriodsActive;

    private static final int WEEK_DAY_COUNT = 7;
    /**
     * The 6:00 boundary (21600 s): hour periods ending by then belong to the previous day's night
     * slot, and those crossing it are split there.
     */
    private static final long DEFAULT_MORNING_FROM_TIME_SECONDS = 6 * 60 * 60;
    /**
     * End of day (86400 s), the upper bound of every hours-view day.
     */
    private static final long DEFAULT_MIDNIGHT_TIME_SECONDS = 24 * 60 * 60;
    /**
     * Default slots applied to every day when any slot is 0;0: morning 28800–43200, day
     * 43200–61200, evening 61200–72000, night 72000–86400.
     */
    private static final long DEFAULT_MORNING_FROM_SECONDS = 8 * 60 * 60;
    private static final long DEFAULT_MORNING_TO_SECONDS = 12 * 60 * 60;
    private static final long DEFAULT_DAY_FROM_SECONDS = 12 * 60 * 60;
    private static final long DEFAULT_DAY_TO_SECONDS = 17 * 60 * 60;
    private static final long DEFAULT_EVENING_FROM_SECONDS = 17 * 60 * 60;
    private static final long DEFAULT_EVENING_TO_SECONDS = 20 * 60 * 60;
    private static final long DEFAULT_NIGHT_FROM_SECONDS = 20 * 60 * 60;
    private static final long DEFAULT_NIGHT_TO_SECONDS = 24 * 60 * 60;

    /**
     * The same four default slots in backend "from;to" form, copied for each day when the schedule
     * has no view settings.
     */
    private static final ArrayList<String> defaultRangesForTimesOfDayPane = new ArrayList<>(Arrays.asList("28800;43200",
            "43200;61200",
            "61200;72000",
            "72000;86400"));

    /**
     * Six four-hour slots from 0 to 86400 in steps of 14400 seconds.
     */
    private static final ArrayList<String> defaultRangesForHoursPane = new ArrayList<>(Arrays.asList("0;14400",
            "14400;28800",
            "28800;43200",
            "43200;57600",
            "57600;72000",
            "72000;86400"));

    private static final String DELIMITER = ";";

    /**
     * Stays 0 until loadMaxPlaylists gets a valid response.
     */
    private int maxPlaylistCount = 0;

    private ScheduleCacheProvider() {
    }

    /**
     * Creates the instance lazily inside the block synchronized on the holder, so concurrent first
     * calls still share one instance.
     */
    public static ScheduleCacheProvider getInstance() {
        ScheduleCacheProvider result = null;
        synchronized (scheduleCacheProviderModel) {
            result = scheduleCacheProviderModel.getObject();
            if (result == null) {
                result = new ScheduleCacheProvider();
                scheduleCacheProviderModel.setObject(result);
            }
        }
        return result;
    }

    /**
     * Stores the cover callback and starts the shared downloader only if none exists yet. It then
     * replaces both caches with empty ones, so calling it again drops any schedule that was
     * already loaded.
     */
    public void init(final ICoverUpdater iCoverUpdater) throws Throwable {
        ThreadType.checkNoVisualThread();

        this.iCoverUpdater = iCoverUpdater;
        isCacheChanged = false;
        if (imageDownloaderThread == null) {
            imageDownloaderThread = ImageDownloaderThread.createInstance(getAppLogger());
            imageDownloaderThread.startThread();
        }

        scheduleCache = createEmptyScheduleCache();
        scheduleCacheForHours = createEmptyScheduleCacheForHours();
    }

    /**
     * Builds seven days of four periods that only have empty playlist lists;
     * updateScheduleCachePeriods or a transfer sets their ranges afterwards.
     */
    protected ArrayList<ArrayList<Period>> createEmptyScheduleCache() {
        ArrayList<ArrayList<Period>> scheduleCache = new ArrayList<>(WEEK_DAY_COUNT);
        for (int i = 0; i < WEEK_DAY_COUNT; i++) {
            ArrayList<Period> periods = new ArrayList<>(4);
            for (int j = 0; j < 4; j++) {
                Period period = new Period();
                period.setPlaylists(new ArrayList<PlaylistInScheduleEdit>());
                periods.add(period);
            }
            scheduleCache.add(periods);
        }
        return scheduleCache;
    }

    /**
     * Seven empty day lists; loading or a transfer appends the periods later.
     */
    protected ArrayList<ArrayList<Period>> createEmptyScheduleCacheForHours() {
        ArrayList<ArrayList<Period>> scheduleCacheForHours = new ArrayList<>(WEEK_DAY_COUNT);
        for (int i = 0; i < WEEK_DAY_COUNT; i++) {
            ArrayList<Period> periods = new ArrayList<>();
            scheduleCacheForHours.add(periods);
        }
        return scheduleCacheForHours;
    }

    /**
     * Returns the live lists, so changes made by the caller change the cache itself.
     */
    public ArrayList<ArrayList<Period>> getScheduleCache() {
        return scheduleCache;
    }

    public ArrayList<ArrayList<Period>> getScheduleCacheForHours() {
        return scheduleCacheForHours;
    }

    public void setScheduleCache(ArrayList<ArrayList<Period>> scheduleCache) {
        this.scheduleCache = scheduleCache;
    }

    public void setScheduleCacheForHours(ArrayList<ArrayList<Period>> scheduleCache) {
        this.scheduleCacheForHours = scheduleCache;
    }

    /**
     * Updates scheduleCache periods date after load data by backend
     *
     * @param ranges ranges for each week day
     */
    public void updateScheduleCachePeriods(HashMap<String, ArrayList<String>> ranges) {
        // ranges needs a key "0" to "6" for every cache day, and each list needs at least four
        // "from;to" strings in slot order; a missing day or a short list throws. Example:
        // "28800;43200" at index 0 sets the morning slot to 8:00–12:00.
        for (int i = 0; i < scheduleCache.size(); i++) {
            for (int j = 0; j < scheduleCache.get(i).size(); j++) {
                scheduleCache.get(i).get(j).setFrom(Long.parseLong(ranges.get(i + "").get(j).split(DELIMITER)[0]));
                scheduleCache.get(i).get(j).setTo(Long.parseLong(ranges.get(i + "").get(j).split(DELIMITER)[1]));
            }
        }
    }

    /**
     * Updates from, to and shuffle of the scheduleCache periods of the given day
     *
     * @param periods periods
     */
    public void updateScheduleCachePeriodsFromToAndShuffle(int day, ArrayList<Period> periods) {
        // Copies from, to and shuffle by position for as many slots as periods holds, leaving
        // playlists untouched; more periods than the day has slots would run past its list.
        for (int i = 0; i < periods.size(); i++) {
            scheduleCache.get(day).get(i).setFrom(periods.get(i).getFrom());
            scheduleCache.get(day).get(i).setTo(periods.get(i).getTo());
            scheduleCache.get(day).get(i).setShuffle(periods.get(i).isShuffle());
        }
    }

    public void updateScheduleCacheForHoursPeriods(int day, ArrayList<Period> periods) {
        // Stores the given list as the whole day, with no sorting or gap filling.
        scheduleCacheForHours.set(day, periods);
    }

    /**
     * Walks days and periods in order, sets the bytes on the first playlist whose id equals id,
     * then returns; id must be non-null.
     */
    public void updateCoverInScheduleCache(String id, byte[] imageAsBytes) {
        for (List<Period> periods : scheduleCache) {
            for (Period period : periods) {
                List<PlaylistInScheduleEdit> playlists = period.getPlaylists();
                if (playlists != null && !playlists.isEmpty()) {
                    for (PlaylistInScheduleEdit playlist : playlists) {
                        if (id.equals(playlist.getPlaylistId())) {
                            playlist.setPlaylistImageAsBytes(imageAsBytes);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same scan over the hours view, stopping at the first match; here each scanned playlist's own
     * id must be non-null.
     */
    public void updateCoverInScheduleCacheForHours(String id, byte[] imageAsBytes) {
        for (List<Period> periods : scheduleCacheForHours) {
            for (Period period : periods) {
                List<PlaylistInScheduleEdit> playlists = period.getPlaylists();
                if (playlists != null && !playlists.isEmpty()) {
                    for (PlaylistInScheduleEdit playlist : playlists) {
                        if (playlist.getPlaylistId().equals(id)) {
                            playlist.setPlaylistImageAsBytes(imageAsBytes);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads data from backend
     *
     * @param coverWidth  cover width
     * @param coverHeight cover height
     * @return whether the times of day pane should be shown by default
     */
    public boolean loadScheduleFromBackend(final int coverWidth, final int coverHeight) {
        // Stays true unless the schedule has no view settings; a failure after that point still
        // returns whatever value was reached.
        boolean showTimesOfDayPaneAsDefault = true;
        try {
            // Both requests run on the calling thread. Any failure, including the validity check
            // below, is caught at the end and only logged, and whatever was already added to the
            // caches stays there.
            GetScheduleResponse response = Provider.getAppWrapper().getApiClient().getScheduleCommand();
            SchedulePlaylistsResponse schedulePlaylistsResponse = Provider.getAppWrapper().getApiClient().getSchedulePlaylistsCommand(coverWidth, coverHeight);

            if (response.success != 1 || response.data == null || response.data.item == null || response.data.item.json_schedule == null ||
                    (schedulePlaylistsResponse.success != 1 || schedulePlaylistsResponse.data == null || schedulePlaylistsResponse.data.list == null)) {
                throw new RuntimeException("Invalid getScheduleFromBackend response");
            }

            // Indexes playlists by id so schedule blocks, which carry Integer ids, can be matched
            // through String.valueOf; an id absent from the list yields a null playlist.
            HashMap<String, AnyPlaylistForScheduleEdit> playlistHashMap = new HashMap<String, AnyPlaylistForScheduleEdit>();
            for (AnyPlaylistForScheduleEdit anyPlaylistForScheduleEdit : schedulePlaylistsResponse.data.list) {
                playlistHashMap.put(anyPlaylistForScheduleEdit.id, anyPlaylistForScheduleEdit);
            }

            // Maps each day key to its "from;to" slot strings. Without view settings, every day
            // "0" to "6" gets the four default slots and the method will return false.
            HashMap<String, ArrayList<String>> ranges = new HashMap<String, ArrayList<String>>();
            if (response.data.item.getViewSettings() != null && !response.data.item.getViewSettings().isEmpty()) {
                for (Map.Entry<String, GetScheduleResponse.ViewSettingsItem> entry : response.data.item.getViewSettings().entrySet()) {
                    String day = entry.getKey();
                    GetScheduleResponse.ViewSettingsItem viewSettingsItem = entry.getValue();
                    ranges.put(day, viewSettingsItem.getRanges());
                }
            } else {
                showTimesOfDayPaneAsDefault = false;
                for (int i = 0; i < WEEK_DAY_COUNT; i++) {
                    ArrayList<String> defaultRanges = new ArrayList<>(defaultRangesForTimesOfDayPane);
                    ranges.put(i + "", defaultRanges);
                }
            }
            updateScheduleCachePeriods(ranges);

            // Playlists whose cover is still not on disk, keyed by id, handed to the background
            // downloader in a single event.
            HashMap<String, AnyPlaylistForScheduleEdit> playlistsForDownloading = new HashMap<>();
            for (Map.Entry<String, ArrayList<ScheduleCommand.Block>> entry : response.data.item.json_schedule.entrySet()) {
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    for (int i = 0; i < entry.getValue().size(); i++) {
                        // Each block range is "from;to" in seconds, for example "3600;10800" for
                        // 1:00 to 3:00; shuffle counts as on only when it equals 1.
                        long from = Long.parseLong(entry.getValue().get(i).range.split(DELIMITER)[0]);
                        long to = Long.parseLong(entry.getValue().get(i).range.split(DELIMITER)[1]);
                        long shuffle = entry.getValue().get(i).shuffle;
                        int day = Integer.parseInt(entry.getKey());
                        List<PlaylistInScheduleEdit> playlist = new ArrayList<>();
                        Period period = new Period();
                        for (int j = 0; j < entry.getValue().get(i).id.size(); j++) {
                            Integer playlistId = entry.getValue().get(i).id.get(j);
                            AnyPlaylistForScheduleEdit anyPlaylist = playlistHashMap.get(String.valueOf(playlistId));
                            byte[] imageAsBytes = null;
                            try {
                                // A cached cover file is read directly. Otherwise a download runs
                                // synchronously only when the block's day key equals today's
                                // index, the path is checked again, and a cover that is still
                                // missing is queued. Any error leaves the cover null instead of
                                // failing the load.
                                String path = CacheUtils.getInstance().getCachedImagesFilePath(Config.getFileCacheFolder(), playlistId + "");
                                if (!StringUtils.isEmpty(path)) {
                                    imageAsBytes = FilesUtilsAll.getInstance().convertInputStreamToBytes(getAppLogger(), new FileInputStream(path));
                                } else {
                                    if (entry.getKey().equals(String.valueOf(getCurrentDayOfWeekIndex()))) {
                                        savePlaylistImages(anyPlaylist);
                                    }
                                    path = CacheUtils.getInstance().getCachedImagesFilePath(Config.getFileCacheFolder(), playlistId + "");
                                    if (StringUtils.isEmpty(path)) {
                                        playlistsForDownloading.put(playlistId+ "", anyPlaylist);
                                    } else {
                                        imageAsBytes = FilesUtilsAll.getInstance().convertInputStreamToBytes(getAppLogger(), new FileInputStream(path));
                                    }
                                }
                            } catch (Exception e) {
                                imageAsBytes = null;
                            }

                            // Adds the playlist once per id to every times-of-day slot of that day
                            // whose range crosses the block. The transfer at the end rebuilds this
                            // cache and keeps only the slot ranges, so these additions are
                            // replaced.
                            for (int k = 0; k < scheduleCache.get(day).size(); k++) {
                                long fromRange = scheduleCache.get(day).get(k).getFrom();
                                long toRange = scheduleCache.get(day).get(k).getTo();

                                if (isRangesCross(fromRange, toRange, from, to)) {
                                    PlaylistInScheduleEdit playlistInScheduleEdit = new PlaylistInScheduleEdit(anyPlaylist, imageAsBytes);
                                    if (!containsByIdField(scheduleCache.get(day).get(k).getPlaylists(), playlistInScheduleEdit)) {
                                        scheduleCache.get(day).get(k).getPlaylists().add(playlistInScheduleEdit);
                                        scheduleCache.get(day).get(k).setShuffle(shuffle == 1);
                                    }
                                }
                            }

                            // The hours period gets its own PlaylistInScheduleEdit objects,
                            // separate from those placed in the slots above.
                            playlist.add(new PlaylistInScheduleEdit(anyPlaylist, imageAsBytes));
                        }
                        // A block with no ids adds no hours period.
                        if (!playlist.isEmpty()) {
                            period.setFrom(from);
                            period.setTo(to);
                            period.setPlaylists(playlist);
                            period.setShuffle(shuffle == 1);
                            scheduleCacheForHours.get(day).add(period);
                        }
                    }
                } else {
                    // A day with no blocks gets a zero-length period at the first view-settings
                    // start, or at 6:00 without settings; because it holds no playlists,
                    // fillEmptyPeriodsForHoursPeriods drops it again.
                    long from;
                    if (response.data.item.getViewSettings() != null && !response.data.item.getViewSettings().isEmpty()) {
                        ArrayList<String> localRanges = response.data.item.getViewSettings().get(entry.getKey()).getRanges();
                        from = Long.parseLong(localRanges.get(0).split(DELIMITER)[0]);
                    } else {
                        from = DEFAULT_MORNING_FROM_TIME_SECONDS;
                    }
                    scheduleCacheForHours.get(Integer.parseInt(entry.getKey())).add(new Period(from, from, new ArrayList<PlaylistInScheduleEdit>()));
                }
            }

            // Queued once after all days, so one event carries every missing cover.
            if (imageDownloaderThread != null && !playlistsForDownloading.isEmpty()) {
                imageDownloaderThread.addEvent(new ImageDownloaderEvent(playlistsForDownloading, iCoverUpdater));
            }

            // The order matters: gaps are filled first, then the times-of-day cache is rebuilt
            // from the finished hours view.
            fillEmptyPeriodsForHoursPeriods();
            transferInfoFromScheduleCacheForHoursToScheduleCache(getScheduleCacheForHours());
        } catch (Throwable e) {
            String message = "getScheduleFromBackend process failed";
            getAppLogger().logError(TAG, message, e);
        }

        return showTimesOfDayPaneAsDefault;
    }

    public void fillEmptyPeriodsForHoursPeriods() {
        for (int i = 0; i < WEEK_DAY_COUNT; i++) {
            fillEmptyPeriodsForHoursPeriods(i);
        }
    }

    /**
     * Keeps only periods with playlists, in their current order, and inserts an empty period
     * wherever the next one starts after the previous end, plus one more up to 86400. Example:
     * 3600–7200 and 36000–43200 become 0–3600 empty, 3600–7200, 7200–36000 empty, 36000–43200, and
     * 43200–86400 empty. Overlapping periods are kept as they are, a day with none becomes one
     * empty 0–86400 period, and the input should already be sorted by from.
     */
    public void fillEmptyPeriodsForHoursPeriods(int day) {
        ArrayList<Period> editedPeriods = new ArrayList<>();

        ArrayList<Period> periods = new ArrayList<>();
        for (Period period : scheduleCacheForHours.get(day)) {
            if (period.getPlaylists() != null && !period.getPlaylists().isEmpty()) {
                periods.add(period);
            }
        }

        if (periods.isEmpty()) {
            editedPeriods.add(new Period(0L, DEFAULT_MIDNIGHT_TIME_SECONDS, false, new ArrayList<PlaylistInScheduleEdit>()));
        } else {
            long previousTo = 0;
            for (Period period : periods) {
                if (period.getFrom() > previousTo) {
                    editedPeriods.add(new Period(previousTo, period.getFrom(), false, new ArrayList<PlaylistInScheduleEdit>()));
                }
                editedPeriods.add(period);
                previousTo = period.getTo();
            }
            if (previousTo < DEFAULT_MIDNIGHT_TIME_SECONDS) {
                editedPeriods.add(new Period(previousTo, DEFAULT_MIDNIGHT_TIME_SECONDS, false, new ArrayList<PlaylistInScheduleEdit>()));
            }
        }

        scheduleCacheForHours.set(day, editedPeriods);
    }

    /**
     * True if any slot of that day has a playlist; every slot's playlist list must be non-null.
     */
    public boolean isScheduleCacheHasPlaylistsForCurrentDay(int day) {
        ArrayList<Period> list = scheduleCache.get(day);
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).getPlaylists().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check over the hours view, where gap periods have empty lists and so never count.
     */
    public boolean isScheduleCacheForHoursHasPlaylistsForCurrentDay(int day) {
        ArrayList<Period> list = scheduleCacheForHours.get(day);
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).getPlaylists().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares ids ignoring case; both ids must be non-null.
     */
    public boolean containsByIdField(List<PlaylistInScheduleEdit> playlists, PlaylistInScheduleEdit recoveredData) {
        String id = recoveredData.getPlaylistId();

        for (PlaylistInScheduleEdit playlist : playlists) {
            if (playlist.getPlaylistId().equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches every day and period of the given cache, again ignoring case.
     */
    public boolean containsByIdField(ArrayList<ArrayList<Period>> cache, PlaylistInScheduleEdit playlist) {
        String id = playlist.getPlaylistId();

        for (ArrayList<Period>     day : cache) {
            for (Period period : day) {
                for (PlaylistInScheduleEdit p : period.getPlaylists()) {
                    if (p.getPlaylistId().equalsIgnoreCase(id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Downloads the playlist's source cover and writes it to the file cache under the playlist id
     * and cover extension. A null playlist does nothing, and errors are logged rather than thrown.
     */
    private void savePlaylistImages(AnyPlaylistForScheduleEdit playlist) {
        if (playlist != null) { // Проверить, что плейлист есть
            try {
                byte[] data = Provider.getAppWrapper().getApiClient().downloadFile(playlist.cover.files.src, false);
                saveFile(data, playlist.id, playlist.cover_extension, Config.getFileCacheFolder());
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "savePlaylistImages = ", ex);
            }
        }
    }

    /**
     * Creates the parent folders and overwrites any existing file; a write error is logged, the
     * file object is still returned, and the stream is closed in every case.
     */
    private File saveFile(byte[] fileBytes, String playlistId, String coverExtension, File configGetFileCacheFolder) {
        File file = null;
        file = CacheUtils.getInstance().getCachedImagesFile(configGetFileCacheFolder, playlistId, coverExtension);
        file.getParentFile().mkdirs();

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, false);
            fos.write(fileBytes);
        } catch (Exception e) {
            getAppLogger().logError(TAG, String.format("saveFile: write file failed for id [%s]", playlistId), e);
        } finally {
            getFilesUtilsAll().safeCloseCloseable(new Closeable[]{fos});
        }
        return file;
    }

    /**
     * Rebuilds the times-of-day cache from an hours view and then replaces the current one;
     * playlists already in the current slots are not carried over. Each hour period with playlists
     * is merged into the slots it touches, handled by one of three cases depending on where it
     * sits around 6:00.
     */
    public void transferInfoFromScheduleCacheForHoursToScheduleCache(ArrayList<ArrayList<Period>> scheduleCacheForHours) {
        ArrayList<ArrayList<Period>> scheduleCache = createEmptyScheduleCache();

        ArrayList<ArrayList<Period>> currCache = getScheduleCache();
        // If any slot anywhere is 0;0, all seven days get the default ranges; otherwise each
        // slot's current from and to are copied, so ranges loaded from view settings survive the
        // rebuild.
        if (isAnyRangeEmpty(currCache)) {
            for (int i = 0; i < scheduleCache.size(); i++) {
                scheduleCache.get(i).get(0).setFrom(DEFAULT_MORNING_FROM_SECONDS);
                scheduleCache.get(i).get(0).setTo(DEFAULT_MORNING_TO_SECONDS);

                scheduleCache.get(i).get(1).setFrom(DEFAULT_DAY_FROM_SECONDS);
                scheduleCache.get(i).get(1).setTo(DEFAULT_DAY_TO_SECONDS);

                scheduleCache.get(i).get(2).setFrom(DEFAULT_EVENING_FROM_SECONDS);
                scheduleCache.get(i).get(2).setTo(DEFAULT_EVENING_TO_SECONDS);

                scheduleCache.get(i).get(3).setFrom(DEFAULT_NIGHT_FROM_SECONDS);
                scheduleCache.get(i).get(3).setTo(DEFAULT_NIGHT_TO_SECONDS);
            }
        } else {
            for (int i = 0; i < scheduleCache.size(); i++) {
                for (int j = 0; j < scheduleCache.get(i).size(); j++) {
                    scheduleCache.get(i).get(j).setFrom(currCache.get(i).get(j).getFrom());
                    scheduleCache.get(i).get(j).setTo(currCache.get(i).get(j).getTo());
                }
            }
        }

        for (int i = 0; i < scheduleCacheForHours.size(); i++) {
            for (int j = 0; j < scheduleCacheForHours.get(i).size(); j++) {
                if (scheduleCacheForHours.get(i).get(j).getPlaylists() != null && !scheduleCacheForHours.get(i).get(j).getPlaylists().isEmpty()) {
                    long from = scheduleCacheForHours.get(i).get(j).getFrom();
                    long to = scheduleCacheForHours.get(i).get(j).getTo();

                    // Case 1: the period lies wholly within 0:00–6:00, so it belongs to the
                    // previous day's night, with day 0 wrapping to day 6. Example: 3600–10800 on
                    // day 1. Day 0's night slot, 72000–86400, ends within (21600, 86400], so its
                    // end becomes 10800. That gives the wrapped range 72000–10800, which
                    // isRangesCross matches because 3600 < 10800.
                    if (from >= 0 && from < DEFAULT_MORNING_FROM_TIME_SECONDS && to > 0 && to <= DEFAULT_MORNING_FROM_TIME_SECONDS) {
                        int p = (i - 1) >= 0 ? (i - 1) : WEEK_DAY_COUNT - 1;
                        for (int k = 0; k < scheduleCache.get(p).size(); k++) {
                            long fromCur = scheduleCache.get(p).get(k).getFrom();
                            long toCur = scheduleCache.get(p).get(k).getTo();

                            // Only the night slot is stretched; the other slots receive the period
                            // only if isRangesCross finds an overlap.
                            if (k == 3 && (to > toCur || (toCur > DEFAULT_MORNING_FROM_TIME_SECONDS && toCur <= DEFAULT_MIDNIGHT_TIME_SECONDS))) {
                                scheduleCache.get(p).get(k).setTo(to);
                                toCur = to;
                            }
                            if (isRangesCross(fromCur, toCur, from, to)) {
                                addNewPlaylistsToCache(scheduleCache, scheduleCacheForHours, i, j, k, p);
                            }
                        }
                    } else if ((from >= 0 && from < DEFAULT_MORNING_FROM_TIME_SECONDS && to > DEFAULT_MORNING_FROM_TIME_SECONDS)) {
                        int p = (i - 1) >= 0 ? (i - 1) : WEEK_DAY_COUNT - 1;
                        long toSmallPart = DEFAULT_MORNING_FROM_TIME_SECONDS;
                        for (int k = 0; k < scheduleCache.get(p).size(); k++) {
                            long fromCur = scheduleCache.get(p).get(k).getFrom();
                            long toCur = scheduleCache.get(p).get(k).getTo();

                            if (k == 3 && (toSmallPart > toCur || (toCur > DEFAULT_MORNING_FROM_TIME_SECONDS && toCur <= DEFAULT_MIDNIGHT_TIME_SECONDS))) {
                                scheduleCache.get(p).get(k).setTo(toSmallPart);
                                toCur = toSmallPart;
                            }
                            if (isRangesCross(fromCur, toCur, from, toSmallPart)) {
                                addNewPlaylistsToCache(scheduleCache, scheduleCacheForHours, i, j, k, p);
                            }
                        }

                        long fromSmallPart = DEFAULT_MORNING_FROM_TIME_SECONDS;
                        for (int k = 0; k < scheduleCache.get(i).size(); k++) {
                            long fromCur = scheduleCache.get(i).get(k).getFrom();
                            long toCur = scheduleCache.get(i).get(k).getTo();

                            // Current day's night slot: it is stretched to the period's end only
                            // when that end is later and the night now ends after 6:00; otherwise
                            // the period is added if it reaches past the night's start.
                            if (k == 3) {
                                if ((to > toCur && toCur > DEFAULT_MORNING_FROM_TIME_SECONDS && toCur <= DEFAULT_MIDNIGHT_TIME_SECONDS)) {
                                    scheduleCache.get(i).get(k).setTo(to);
                                    addNewPlaylistsToCache(scheduleCache, scheduleCacheForHours, i, j, k);
                                } else if (to > fromCur && fromCur > DEFAULT_MORNING_FROM_TIME_SECONDS && fromCur <= DEFAULT_MIDNIGHT_TIME_SECONDS) {
                                    addNewPlaylistsToCache(scheduleCache, scheduleCacheForHours, i, j, k);
                                }
                            } else if (k == 0) {
                                // The morning slot absorbs the 6:00 start by moving its own start
                                // back, so the early part is never left without a slot.
                                if (fromSmallPart < fromCur) {
                                    scheduleCache.get(i).get(k).setFrom(fromSmallPart);
                                    addNewPlaylistsToCache(scheduleCache, scheduleCacheForHours, i, j, k);
                                } else if (fromSmallPart < toCur) {
                                    addNewPlaylistsToCache(scheduleCache, scheduleCacheForHours, i, j, k);
                                }
                            } else if (isRangesCross(fromCur, toCur, fromSmallPart, to)) {
                                addNewPlaylistsToCache(scheduleCache, scheduleCacheForHours, i, j, k);
                            }
                        }
                    } else {
                        for (int k = 0; k < scheduleCache.get(i).size(); k++) {
                            long fromCur = scheduleCache.get(i).get(k).getFrom();
                            long toCur = scheduleCache.get(i).get(k).getTo();

                            if (k == 0) {
                                // The morning slot takes any period starting before it by moving
                                // its start back; for example, 25200–27000 moves the morning start
                                // from 28800 to 25200.
                                if (from < fromCur) {
                                    scheduleCache.get(i).get(k).setFrom(from);
                                    addNewPlaylistsToCache(scheduleCache, scheduleCacheForHours, i, j, k);
                                } else if (from < toCur) {
                                    addNewPlaylistsToCache(scheduleCache, scheduleCacheForHours, i, j, k);
                                }
                            } else if (k == 3) {
                                if ((to > toCur && toCur > DEFAULT_MORNING_FROM_TIME_SECONDS && toCur < DEFAULT_MIDNIGHT_TIME_SECONDS)) {
                                    scheduleCache.get(i).get(k).setTo(to);
                                    addNewPlaylistsToCache(scheduleCache, scheduleCacheForHours, i, j, k);
                                } else if (to > fromCur && fromCur > DEFAULT_MORNING_FROM_TIME_SECONDS && fromCur < DEFAULT_MIDNIGHT_TIME_SECONDS) {
                                    addNewPlaylistsToCache(scheduleCache, scheduleCacheForHours, i, j, k);
                                }
                            } else if (isRangesCross(fromCur, toCur, from, to)) {
                                addNewPlaylistsToCache(scheduleCache, scheduleCacheForHours, i, j, k);
                            }
                        }
                    }
                }
            }
        }

        setScheduleCache(scheduleCache);
    }

    /**
     * Rebuilds the hours view from the times-of-day cache and replaces it. A slot wholly between
     * 6:00 and 24:00 stays on its day, and one wholly before 6:00 moves to the next day. Anything
     * else, such as a night slot 72000–7200 wrapping midnight, is split into 72000–86400 on its
     * day and 0–7200 on the next.
     */
    public void transferInfoFromScheduleCacheToScheduleCacheForHours(ArrayList<ArrayList<Period>> scheduleCache) {
        ArrayList<ArrayList<Period>> scheduleCacheForHours = createEmptyScheduleCacheForHours();

        for (int i = 0; i < scheduleCache.size(); i++) {
            for (int j = 0; j < scheduleCache.get(i).size(); j++) {
                Period period = scheduleCache.get(i).get(j);
                if (period.getFrom() >= DEFAULT_MORNING_FROM_TIME_SECONDS && period.getFrom() < DEFAULT_MIDNIGHT_TIME_SECONDS && (period.getTo() > DEFAULT_MORNING_FROM_TIME_SECONDS && period.getTo() <= DEFAULT_MIDNIGHT_TIME_SECONDS)) {
                    scheduleCacheForHours.get(i).add(new Period(period.getFrom(), period.getTo(), period.isShuffle(), period.getPlaylists()));
                } else if (period.getFrom() >= 0L && period.getFrom() < DEFAULT_MORNING_FROM_TIME_SECONDS && (period.getTo() > 0 && period.getTo() <= DEFAULT_MORNING_FROM_TIME_SECONDS)) {
                    scheduleCacheForHours.get((i + 1) % WEEK_DAY_COUNT).add(new Period(period.getFrom(), period.getTo(), period.isShuffle(), period.getPlaylists()));
                } else {
                    scheduleCacheForHours.get(i).add(new Period(period.getFrom(), DEFAULT_MIDNIGHT_TIME_SECONDS, period.isShuffle(), period.getPlaylists()));
                    scheduleCacheForHours.get((i + 1) % WEEK_DAY_COUNT).add(new Period(0L, period.getTo(), period.isShuffle(), period.getPlaylists()));
                }
            }
        }

        // Sorts each day by start so gap filling sees periods in time order; slots without
        // playlists are dropped there and replaced by gap periods.
        for (int i = 0; i < scheduleCache.size(); i++) {
            Collections.sort(scheduleCacheForHours.get(i), new Comparator<Period>() {
                @Override
                public int compare(Period o1, Period o2) {
                    return (int) (o1.getFrom() - o2.getFrom());
                }
            });
        }

        setScheduleCacheForHours(scheduleCacheForHours);
        // Gap filling reads the field, so the new list has to be set first.
        fillEmptyPeriodsForHoursPeriods();
    }

    /**
     * Overlap test of a slot fromCur–toCur against a period from–to, all in seconds. A normal slot
     * (fromCur < toCur) matches when either end falls inside it or the period covers it; touching
     * ends do not count, so 43200–61200 against 61200–72000 is false. A slot with fromCur >= toCur
     * wraps midnight, so 72000–10800 matches 3600–5400 because 3600 lies within 0–10800.
     */
    private boolean isRangesCross(long fromCur, long toCur, long from, long to) {
        if (fromCur < toCur) {
            if ((from >= fromCur && from < toCur) || (to > fromCur && to <= toCur) || (from <= fromCur && to >= toCur)) {
                return true;
            }
        } else {
            if ((from >= fromCur && from <= DEFAULT_MIDNIGHT_TIME_SECONDS) || (from >= 0 && from < toCur) ||
                    (to > fromCur && to <= DEFAULT_MIDNIGHT_TIME_SECONDS) || (to >= 0 && to <= toCur) ||
                    (from <= fromCur && from >= DEFAULT_MORNING_FROM_TIME_SECONDS && to >= toCur && to <= DEFAULT_MORNING_FROM_TIME_SECONDS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges the playlists of hour period j on day i into slot k of the same day, skipping ids
     * already there while ignoring case. Shuffle is copied from the hour period only when the slot
     * ends up holding exactly one playlist, so a slot that receives two at once keeps its current
     * shuffle.
     */
    private void addNewPlaylistsToCache(ArrayList<ArrayList<Period>> scheduleCache, ArrayList<ArrayList<Period>> scheduleCacheForHours, int i, int j, int k) {
        List<PlaylistInScheduleEdit> playlistInScheduleEditList = scheduleCache.get(i).get(k).getPlaylists();
        for (PlaylistInScheduleEdit playlist : scheduleCacheForHours.get(i).get(j).getPlaylists()) {
            if (!containsByIdField(playlistInScheduleEditList, playlist)) {
                playlistInScheduleEditList.add(playlist);
            }
        }
        scheduleCache.get(i).get(k).setPlaylists(playlistInScheduleEditList);
        if (scheduleCache.get(i).get(k).getPlaylists().size() == 1) {
            scheduleCache.get(i).get(k).setShuffle(scheduleCacheForHours.get(i).get(j).isShuffle());
        }
    }

    /**
     * Same merge, but into slot k of day p, the previous day, for the part of a day-i period lying
     * before 6:00.
     */
    private void addNewPlaylistsToCache(ArrayList<ArrayList<Period>> scheduleCache, ArrayList<ArrayList<Period>> scheduleCacheForHours, int i, int j, int k, int p) {
        List<PlaylistInScheduleEdit> playlistInScheduleEditList = scheduleCache.get(p).get(k).getPlaylists();
        for (PlaylistInScheduleEdit playlist : scheduleCacheForHours.get(i).get(j).getPlaylists()) {
            if (!containsByIdField(playlistInScheduleEditList, playlist)) {
                playlistInScheduleEditList.add(playlist);
            }
        }
        scheduleCache.get(p).get(k).setPlaylists(playlistInScheduleEditList);
        if (scheduleCache.get(p).get(k).getPlaylists().size() == 1) {
            scheduleCache.get(p).get(k).setShuffle(scheduleCacheForHours.get(i).get(j).isShuffle());
        }
    }

    /**
     * True as soon as any slot on any day is 0;0, which makes the transfer reset every day's
     * ranges to the defaults.
     */
    private boolean isAnyRangeEmpty(ArrayList<ArrayList<Period>> scheduleCache) {
        for (int i = 0; i < scheduleCache.size(); i++) {
            for (int j = 0; j < scheduleCache.get(i).size(); j++) {
                if (scheduleCache.get(i).get(j).getFrom() == 0 && scheduleCache.get(i).get(j).getTo() == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the maximum as text and stores it for getMaxPlaylistCount; an invalid response or
     * any exception yields "?" and leaves the stored count unchanged.
     */
    public String loadMaxPlaylists() throws Exception {
        ThreadType.checkNoVisualThread();

        try {
            ServicePlaylistCountResponse response = Provider.getAppWrapper().getApiClient().getServicePlaylistCount();
            if (response.success != 1 || response.data == null || response.data.item == null) {
                return "?";
            }
            maxPlaylistCount = response.data.item.total_max_playlists;
            return String.valueOf(response.data.item.total_max_playlists);
        } catch (Exception ex) {
            return "?";
        }
    }

    /**
     * Builds the list of playlists available for scheduling from the server list, skipping items
     * whose type matches AD_PLAYLIST_TYPE_AND_ID. A cover is read from the file cache when
     * present; otherwise it stays null and all missing covers are queued in one downloader event.
     * Request and file errors propagate to the caller.
     */
    public List<PlaylistInScheduleEdit> loadUserPlaylists(final int coverWidth, final int coverHeight) throws Exception {
        ThreadType.checkNoVisualThread();

        List<PlaylistInScheduleEdit> result = new ArrayList<>();

        SrvPlaylistListResponse srvResponse = Provider.getAppWrapper().getApiClient().loadServerPlaylistsWithCovers(coverWidth, coverHeight);
        HashMap<String, AnyPlaylistForScheduleEdit> playlistsForDownloading = new HashMap<>();
        for (SrvPlaylist item : srvResponse.data.list) {
            if (!item.type.equalsIgnoreCase(AbstractPlaylistTypeStrEnum.AD_PLAYLIST_TYPE_AND_ID.getId())) {
                PlaylistInScheduleEdit playlistInScheduleEdit = new PlaylistInScheduleEdit();
                AnyPlaylistForScheduleEdit playlist = new AnyPlaylistForScheduleEdit();
                playlist.id = item.id;
                playlist.duration = item.duration;
                playlist.name = item.name;
                playlist.count_content = item.count_content;
                playlist.cover = item.cover;
                playlist.cover_extension = item.cover_extension;
                playlistInScheduleEdit.setPlaylist(playlist);
                playlistInScheduleEdit.setLocalPlaylist(false);

                String path = CacheUtils.getInstance().getCachedImagesFilePath(Config.getFileCacheFolder(), item.id);
                byte[] imageAsBytes = null;
                if (!StringUtils.isEmpty(path)) {
                    imageAsBytes = FilesUtilsAll.getInstance().convertInputStreamToBytes(getAppLogger(), new FileInputStream(path));
                } else {
                    playlistsForDownloading.put(playlist.id + "", playlist);
                }
                playlistInScheduleEdit.setPlaylistImageAsBytes(imageAsBytes);
                int likesCount = 0;
                // The like count is set to 0 for every item built here.
                playlistInScheduleEdit.setLikeCount(likesCount);
                result.add(playlistInScheduleEdit);
            }
        }

        if (imageDownloaderThread != null && !playlistsForDownloading.isEmpty()) {
            imageDownloaderThread.addEvent(new ImageDownloaderEvent(playlistsForDownloading, iCoverUpdater));
        }

        return result;
    }

    public int getSelectedDayIndex() {
        return selectedDayIndex;
    }

    public void setSelectedDayIndex(int selectedDayIndex) {
        this.selectedDayIndex = selectedDayIndex;
    }

    public boolean getIsTimesOfDayPeriodsActive() {
        return isTimesOfDayPeriodsActive;
    }

    public void setIsTimesOfDayPeriodsActive(boolean isTimesOfDayPeriodsActive) {
        this.isTimesOfDayPeriodsActive = isTimesOfDayPeriodsActive;
    }

    public boolean isCacheChanged() {
        return isCacheChanged;
    }

    public void setCacheChanged(boolean cacheChanged) {
        isCacheChanged = cacheChanged;
    }

    private FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }

    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    /**
     * Maps Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) to a Monday-based index, so Wednesday (4)
     * gives 2 and Sunday (1) gives 6; loadScheduleFromBackend compares day keys against this
     * value.
     */
    public int getCurrentDayOfWeekIndex() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        day = day > 1 ? (day - 2) : (WEEK_DAY_COUNT - 1);
        return day;
    }

    /**
     * Counts distinct playlist ids across the chosen cache. Unlike containsByIdField, ids that
     * differ only in case count separately. Any exception is logged and gives 0.
     */
    public int getUniquePlaylistCount(boolean timesOfDay) {
        try {
            Set<String> uniqueIds = new HashSet<>();
            ArrayList<ArrayList<Period>> scheduleCache = timesOfDay ?
                    getScheduleCache() : getScheduleCacheForHours();

            for (List<Period> periodList : scheduleCache) {
                for (Period period : periodList) {
                    for (PlaylistInScheduleEdit playlist : period.getPlaylists()) {
                        uniqueIds.add(playlist.getPlaylistId());
                    }
                }
            }

            return uniqueIds.size();
        } catch (Exception e) {
            getAppLogger().logError(TAG, "ScheduleCacheProvider getUniquePlaylistCount() error: ", e);
            return 0;
        }
    }

    public int getMaxPlaylistCount() {
        return maxPlaylistCount;
    }
}
