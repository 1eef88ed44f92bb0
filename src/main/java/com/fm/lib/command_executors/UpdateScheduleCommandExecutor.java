/*
 * Downloads a zipped schedule payload from the server and turns it into a seven-day schedule plus
 * the playlists its blocks reference, then stores both locally. The work runs in two phases, and
 * neither may run on the visual thread. prepareNewPlaylistsFtScheduleAsSafe downloads, unzips and
 * parses the payload, writes the schedule JSON and cover images into the file cache, and packs the
 * result into an UpdScheduleCmdData. applyPreparedDataAsSafe then takes that object, saves its
 * playlists to the database, updates the runtime cache and session, queues a player-queue update
 * and reports the command as done. The schedule type picks the cache file, the cache slot and
 * whether playlists are marked as background.
 */
package com.fm.lib.command_executors;

import com.fm.core.AnyPlaylist;
import com.fm.core.AnyPlaylistByServer;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.ProgressEventParam;
import com.fm.core.RequestsToChangeContentQuality;
import com.fm.core.Schedule;
import com.fm.core.ScheduleBlock;
import com.fm.core.ScheduleCommand;
import com.fm.core.ScheduleResponse;
import com.fm.core.TrackList;
import com.fm.core.TrackListFtPlaylistTracks;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.ProgressEventType;
import com.fm.core.enums.ScheduleTypeEnum;
import com.fm.core.enums.SchedulesDirectorTaskEnum;
import com.fm.core.enums.ServerCommandStatus;
import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.api.model.Session;
import com.fm.lib.api.model.UpdateScheduleCommandResponse;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.communication.json.FxJsonObject;
import com.fm.lib.config.Config;
import com.fm.lib.core.UpdScheduleCmdData;
import com.fm.lib.service.tasks.AllSchedulesUpdaterTask;
import com.fm.lib.updater.DataUpdater;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.core.interfaces.VisualUtils;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.utils.CacheUtils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpdateScheduleCommandExecutor extends CommandExecutor {

    /**
     * Exact number of day entries a schedule must have; checkScheduleListSize rejects any other
     * count.
     */
    private static final int DAYS_7 = 7;

    public static final String ACTION = "update_audio_schedule";
    /**
     * Key in the command params whose value is the URI that prepareNewPlaylistsFtSchedule
     * downloads the zipped payload from.
     */
    public static final String PARAM_NAME = "uri";

    /**
     * Builds an executor with command id -1 and no params, so a later prepare call only reports an
     * empty-params error and returns data that is not marked as successfully read.
     */
    public UpdateScheduleCommandExecutor() {
        super(ACTION, -1, null);
    }

    public UpdateScheduleCommandExecutor(String commandType, long commandId, FxJsonObject params) {
        super(commandType, commandId, params);
    }

    private static final String TAG = UpdateScheduleCommandExecutor.class.getSimpleName();

    @Override
    public void execute() {
        // Always logs an error and does nothing else. Callers must run the two-phase pair instead:
        // prepare first, then apply the returned data.
        getAppLogger().logError(TAG, "", new Exception("need to don't use this function !!! use prepareNewPlaylistsFtScheduleAsSafe() and applyPreparedDataAsSafe()"));
    }

    /**
     * Applies prepared data and never throws. Any Throwable is logged, and successSavedIntoDb is
     * set in the finally block so the flag reflects the outcome even on failure. If
     * applyPreparedData throws, for example because a playlist failed the read-back check, the
     * STATUS_DONE report is skipped and the flag becomes false. A null argument is returned as
     * null and nothing is sent.
     */
    public UpdScheduleCmdData applyPreparedDataAsSafe(UpdScheduleCmdData updScheduleCmdData, ScheduleTypeEnum type, ThreadSleepBreaker threadSleepBreaker) {
        boolean successApplied = false;
        try {
            applyPreparedData(updScheduleCmdData, type, threadSleepBreaker);
            if (updScheduleCmdData != null && updScheduleCmdData.isSuccessReading()) {
                Long commandId = updScheduleCmdData.getCommandId();
                if (commandId != null) {
                    // The done status is sent only after every playlist was saved and the caches
                    // were updated, and only for data that came from a real command id.
                    Provider.getAppWrapper().getApiClient().sendCommandStatusAtBackThread(commandId, ServerCommandStatus.STATUS_DONE, null, null);
                }
            }
            successApplied = updScheduleCmdData != null && updScheduleCmdData.isSuccessReading();
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        } finally {
            if (updScheduleCmdData != null) {
                updScheduleCmdData.setSuccessSavedIntoDb(successApplied);
            }
        }
        return updScheduleCmdData;
    }

    /**
     * Does nothing unless the data was read successfully. This lets a failed or empty prepare
     * result be passed straight in.
     */
    protected void applyPreparedData(UpdScheduleCmdData updScheduleCmdData, ScheduleTypeEnum type, ThreadSleepBreaker threadSleepBreaker) throws Throwable {
        ThreadType.checkNoVisualThread();
        boolean enableToApply = false;
        if (updScheduleCmdData != null && updScheduleCmdData.isSuccessReading()) {
            enableToApply = true;
        }
        // Only MAIN_SCHEDULE and SERVICE_SCHEDULE count as foreground. Every other value, null
        // included, is treated as background, so its playlists are typed BACK_SCHEDULE and their
        // tracks become background video.
        boolean backgroundSchedule = true;
        if (ScheduleTypeEnum.MAIN_SCHEDULE.equals(type)
                || ScheduleTypeEnum.SERVICE_SCHEDULE.equals(type)) {
            backgroundSchedule = false;
        }
        if (enableToApply) {
            // Playlists must be in the database before completeProcessing runs, because that step
            // reloads all playlists into the runtime cache from the database.
            processPlaylistsAndSave(updScheduleCmdData.getPreparedPlaylists(), backgroundSchedule, threadSleepBreaker);
            completeProcessing(updScheduleCmdData, type);
        }
    }

    /**
     * Runs the prepare phase and never throws. Any failure, such as a download error, a bad
     * archive, a JSON parse error or a schedule that is not seven days long, is logged and yields
     * null rather than a partially filled object.
     */
    public UpdScheduleCmdData prepareNewPlaylistsFtScheduleAsSafe(List<RequestsToChangeContentQuality> lastRequestsToChangeContentQuality, ScheduleTypeEnum type) {
        UpdScheduleCmdData result = null;
        try {
            result = prepareNewPlaylistsFtSchedule(lastRequestsToChangeContentQuality, type);
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
        return result;
    }

    protected RuntimeCache getRuntimeCache() {
        return RuntimeCache.getInstance();
    }

    /**
     * Missing params or an empty URI are reported to the server through sendErrorStatus and return
     * data whose successReading was never set to true. Apply then ignores that data. Only a fully
     * completed run sets successReading.
     */
    protected UpdScheduleCmdData prepareNewPlaylistsFtSchedule(List<RequestsToChangeContentQuality> lastRequestsToChangeContentQuality, ScheduleTypeEnum type) throws Throwable {
        ThreadType.checkNoVisualThread();
        UpdScheduleCmdData updScheduleCmdData = new UpdScheduleCmdData(commandId);
        if (params == null) {
            sendErrorStatus(new RuntimeException(String.format("%s: params is empty", TAG)));
        } else {
            String fileUri = params.optString(PARAM_NAME);

            if (StringUtils.isEmpty(fileUri)) {
                sendErrorStatus(new RuntimeException(String.format("%s: fileUri is empty", TAG)));
            } else {
                byte[] data = Provider.getAppWrapper().getApiClient().downloadFile(fileUri, false);

                // Pauses 100 ms between the download and the unzip.
                ThreadUtils.getInstance().safeSleep(100);
                String json = unzipDataJson(data);

                // Progress shows 30 percent before the JSON is parsed and 80 percent after
                // parsing. The apply phase then reports per-playlist progress separately.
                ProgressEventParam progressEventParam = new ProgressEventParam(ProgressEventType.ANY_PROGRESS_IN_PERCENTS, Localization.getString(StringKeyFm.loading_schedule), 30, 0);
                Provider.getAppWrapper().getAlerts().setProgressAlert(progressEventParam);
                UpdateScheduleCommandResponse response = Provider.getAppWrapper().getJacksonMapper().readValue(json, UpdateScheduleCommandResponse.class);

                progressEventParam = new ProgressEventParam(ProgressEventType.ANY_PROGRESS_IN_PERCENTS, Localization.getString(StringKeyFm.loading_schedule), 80, 0);
                Provider.getAppWrapper().getAlerts().setProgressAlert(progressEventParam);

                // Writes the schedule file to the cache as a side effect and throws unless exactly
                // seven days were received. A null schedule yields null here, and later steps then
                // produce no playlists and leave the cached schedules untouched.
                List<Schedule> newSchedulesList = processSchedule(response.data.schedule, response.data.schedule_service, type);

                List<AnyPlaylist> playlistByServSource = AnyPlaylistByServer.convertByAnyPlaylistByServerList(Provider.getAppLogger(), getRuntimeCache(), lastRequestsToChangeContentQuality, response.data.playlists);
                // Only the two service types carry a validity window. Dates that cannot be parsed
                // become -1 instead of failing the whole update.
                if (ScheduleTypeEnum.SERVICE_SCHEDULE.equals(type) || ScheduleTypeEnum.SERVICE_BACKGROUND_SCHEDULE.equals(type)) {
                    //only as safe!!!
                    updScheduleCmdData.setDate_start(convertDateInStrToDateAsLongAsSafe(response.data.schedule_service.date_start));
                    updScheduleCmdData.setDate_end(convertDateInStrToDateAsLongAsSafe(response.data.schedule_service.date_end));
                }

                // Keeps only the playlists that the schedule's main blocks reference, with
                // duplicates removed, and adds one built complex playlist per complex block.
                List<AnyPlaylist> preparedPlaylists = preparePlaylistBeforeProcess(playlistByServSource, newSchedulesList);
                // Cover images are downloaded in the prepare phase, so the apply phase makes no
                // network calls for them.
                savePlaylistImages(preparedPlaylists);

                updScheduleCmdData.setNewSchedulesList(newSchedulesList);
                updScheduleCmdData.setPreparedPlaylists(preparedPlaylists);

                updScheduleCmdData.setSuccessReading(true);
            }
        }
        return updScheduleCmdData;
    }

    /**
     * Downloads each playlist cover and stores it in the file cache under the playlist id and the
     * cover extension. Playlists without a cover URL are skipped. A failure for one playlist is
     * logged and the loop moves on to the next.
     */
    private void savePlaylistImages(List<AnyPlaylist> playlists) {
        if (!CollectionUtilsFm.isEmpty(playlists)) {
            for (AnyPlaylist p : playlists) {
                if (null!=p && null != p.getCoverUrl()) {
                    try {
                        byte[] data = Provider.getAppWrapper().getApiClient().downloadFile(p.getCoverUrl(), false);
                        saveFileAsSafe(data, p.id, p.getCoverExtension(), Config.getFileCacheFolder());
                    } catch (Throwable ex){
                        getAppLogger().logError(TAG,"savePlaylistImages = ",ex);
                    }
                }
            }
        }
    }

    /**
     * Overwrites any existing cached image of the same name and creates the parent folders first.
     * On a write failure it logs the playlist id and still returns the target file, which is null
     * only if resolving the path itself failed.
     */
    private File saveFileAsSafe(byte[] fileBytes, String playlistId, String coverExtension, File fileCacheFolder){
        File resultAsFile = null;
        FileOutputStream fos = null;
        try {
            resultAsFile = CacheUtils.getInstance().getCachedImagesFile(fileCacheFolder, playlistId, coverExtension);
            resultAsFile.getParentFile().mkdirs();
            fos = new FileOutputStream(resultAsFile, false);
            fos.write(fileBytes);
            fos.flush();
        } catch (Throwable e) {
            getAppLogger().logError(TAG, String.format("saveFile: write file failed for id [%s]", playlistId), e);
        } finally {
            getFilesUtilsAll().safeCloseCloseable(new Closeable[]{fos});
        }
        return resultAsFile;
    }

    private FilesUtilsAll getFilesUtilsAll(){
        return FilesUtilsAll.getInstance();
    }

    private UpdateScheduleCommandResponse createFromLocalMainScheduleTest() throws Exception{
        String myScheduleMain = "o:\\Saves\\ZMaterialsOfProgramming\\ZipTemp\\Force\\Tasks\\MainProjects\\FM-7415\\mySheduleMain-1ordinary_1complexPl-7days.json";
        FileInputStream fileInputStream = new FileInputStream(myScheduleMain);
        String json = FilesUtilsAll.getInstance().convertInputStreamToString(Provider.getAppLogger(), fileInputStream);
        FilesUtilsAll.getInstance().safeCloseCloseable(new Closeable[]{fileInputStream});
        UpdateScheduleCommandResponse response = Provider.getAppWrapper().getJacksonMapper().readValue(json, UpdateScheduleCommandResponse.class);
        return response;
    }

    /**
     * Converts the server schedule to Schedule objects and saves them, wrapped in a
     * ScheduleResponse, as JSON in the file cache. The file name depends on the type:
     * system/schedule.json for MAIN_SCHEDULE, null and any type not listed,
     * background_schedule.json for BACKGROUND_SCHEDULE, service_schedule.json for SERVICE_SCHEDULE
     * and service_back_schedule.json for SERVICE_BACKGROUND_SCHEDULE. The two service types also
     * store their start and end dates.
     */
    private List<Schedule> processSchedule(ScheduleCommand schedule, UpdateScheduleCommandResponse.ScheduleService scheduleService, ScheduleTypeEnum type) throws Throwable {
        ArrayList<Schedule> scheduleList = null;
        if (schedule != null) {
            scheduleList = schedule.convertToSchedule();
            // The size check runs before anything is written, so a malformed schedule leaves the
            // existing cache file as it was.
            checkScheduleListSize(scheduleList);

            ScheduleResponse response = new ScheduleResponse();
            response.list = scheduleList;
            File fileCacheFolder = Config.getFileCacheFolder();
            String fileName = "system/schedule.json";
            if (ScheduleTypeEnum.BACKGROUND_SCHEDULE.equals(type)) {
                fileName = "system/background_schedule.json";
            } else if (ScheduleTypeEnum.SERVICE_SCHEDULE.equals(type)) {
                fileName = "system/service_schedule.json";
                response.date_start = convertDateInStrToDateAsLongAsSafe(scheduleService.date_start);
                response.date_end = convertDateInStrToDateAsLongAsSafe(scheduleService.date_end);
            } else if (ScheduleTypeEnum.SERVICE_BACKGROUND_SCHEDULE.equals(type)) {
                fileName = "system/service_back_schedule.json";
                response.date_start = convertDateInStrToDateAsLongAsSafe(scheduleService.date_start);
                response.date_end = convertDateInStrToDateAsLongAsSafe(scheduleService.date_end);
            }
            File file = getFilesUtilsAll().createFullFileName(fileCacheFolder, fileName);
            file.getParentFile().mkdirs();
            String jsonString = Provider.getAppWrapper().getJacksonMapper().writeValueAsString(response);
            getFilesUtilsAll().writeTxtFileAsSafe(getAppLogger(), file.getAbsolutePath(), new StringBuilder(jsonString));
        }
        return scheduleList;
    }

    /**
     * Parses a numeric date string into a long. It returns -1 whenever the conversion helper
     * returns null.
     */
    protected long convertDateInStrToDateAsLongAsSafe(String dateStartEnd) {
        long result = -1;
        Long resultAsLong = getConvertUtils().convertStrToLongAsSafe(getAppLogger(), dateStartEnd);
        if (resultAsLong != null) {
            result = resultAsLong;
        }
        return result;
    }

    /**
     * Logs and throws when the list does not hold exactly seven entries. For example, a six-day
     * list fails and stops the whole prepare phase.
     */
    protected void checkScheduleListSize(List<Schedule> scheduleList) throws Exception {
        if (scheduleList.size() != DAYS_7) {
            String message = "ScheduleMetaData: Expected 7 days in schedule";
            getAppLogger().logError(TAG, message, null);
            throw new RuntimeException(message);
        }
    }

    /**
     * Walks every day and every main block in order, collecting the playlists each block yields.
     * addPlaylistsWODoubles merges them without repeats, so a playlist used on several days
     * appears once. If either input is empty or null, the result is an empty list.
     */
    private List<AnyPlaylist> preparePlaylistBeforeProcess(List<AnyPlaylist> playlistsIn, List<Schedule> scheduleList) throws Exception {
        List<AnyPlaylist> playlistsOut = new ArrayList<>();
        if (!CollectionUtilsFm.isEmpty(playlistsIn) && scheduleList != null) {
            // This repeats the seven-day check, so the method also holds when it is called with a
            // list that processSchedule did not produce.
            checkScheduleListSize(scheduleList);

            for (Schedule schedule : scheduleList) {
                for (ScheduleBlock scheduleBlock : schedule.scheduleBlocks.main) {
                    List<AnyPlaylist> playlistsByBlock = createPlaylistsByScheduleBlock(playlistsIn, scheduleBlock);
                    if (!CollectionUtilsFm.isEmpty(playlistsByBlock)) {
                        playlistsOut = AnyPlaylist.addPlaylistsWODoubles(playlistsByBlock, playlistsOut);
                    }
                }
            }
        }
        return playlistsOut;
    }


    /**
     * A simple block maps to the one playlist whose id equals the block id, or to nothing if there
     * is no such playlist. A complex block expands to its member playlists plus a built complex
     * playlist.
     */
    private List<AnyPlaylist> createPlaylistsByScheduleBlock(List<AnyPlaylist> playlistsIn, ScheduleBlock scheduleBlock) throws Exception {
        List<AnyPlaylist> playlistsByBlock = new ArrayList<>();
        if (!CollectionUtilsFm.isEmpty(playlistsIn) && scheduleBlock != null) {
            if (scheduleBlock.isComplex()) {
                List<AnyPlaylist> playlists = createComplexPlaylistsByScheduleBlock(playlistsIn, scheduleBlock);
                if (!CollectionUtilsFm.isEmpty(playlists)) {
                    playlistsByBlock.addAll(playlists);
                }
            } else { //create ordinary playlist
                AnyPlaylist playlist = AnyPlaylist.getPlaylistById(playlistsIn, scheduleBlock.id);
                if (playlist != null) {
                    playlistsByBlock.add(playlist);
                }
            }
        }
        return playlistsByBlock;
    }

    /**
     * Returns the sorted member playlists first and the complex playlist built from them last. The
     * members are therefore saved alongside the complex playlist.
     */
    private List<AnyPlaylist> createComplexPlaylistsByScheduleBlock(List<AnyPlaylist> playlistsIn, ScheduleBlock scheduleBlock) throws Exception {
        List<AnyPlaylist> playlistsResult = new ArrayList<>();
        if (!CollectionUtilsFm.isEmpty(playlistsIn) && scheduleBlock != null) {
            List<AnyPlaylist> sortedOrdinaryPlaylistsAtBlock = getAllPlaylistsAtBlockAndSortAsc(playlistsIn, scheduleBlock);
            playlistsResult.addAll(sortedOrdinaryPlaylistsAtBlock);
            AnyPlaylist complexPlaylist = AnyPlaylist.createComplexPlaylist(sortedOrdinaryPlaylistsAtBlock, scheduleBlock);
            playlistsResult.add(complexPlaylist);
        }
        return playlistsResult;
    }


    /**
     * Looks up each id in the block's playlistIds and silently drops ids that match no received
     * playlist. The found playlists are then sorted with COMPLEX_PLAYLIST_COMPARATOR_BY_ID_ASC.
     * For ids 7, 3 and 9, where 9 is missing, the result is the playlists for 3 and 7 in the order
     * that comparator gives.
     */
    private List<AnyPlaylist> getAllPlaylistsAtBlockAndSortAsc(List<AnyPlaylist> playlistsIn, ScheduleBlock scheduleBlock) {
        List<AnyPlaylist> sortedOrdinaryPlaylistsAtBlock = new ArrayList<>();
        if (!CollectionUtilsFm.isEmpty(playlistsIn) && scheduleBlock != null) {
            List<AnyPlaylist> listToSort = new ArrayList<>();
            for (Integer playlistId : scheduleBlock.playlistIds) {
                AnyPlaylist playlist = AnyPlaylist.getPlaylistById(playlistsIn, String.valueOf(playlistId));
                if (playlist != null) {
                    listToSort.add(playlist);
                }
            }
            Collections.sort(listToSort, AnyPlaylist.COMPLEX_PLAYLIST_COMPARATOR_BY_ID_ASC);
            for (AnyPlaylist playlist : listToSort) {
                sortedOrdinaryPlaylistsAtBlock.add(playlist);
            }
        }
        return sortedOrdinaryPlaylistsAtBlock;
    }

    /**
     * Marks each playlist as main or background, keeps its earlier shuffle setting, corrects its
     * tracks, saves it and then yields to the sleep breaker. The breaker can abort the loop
     * between playlists.
     */
    private void processPlaylistsAndSave(List<AnyPlaylist> playlists, boolean backgroundSchedule, ThreadSleepBreaker threadSleepBreaker) throws Throwable {
        ThreadType.checkNoVisualThread();
        if (!CollectionUtilsFm.isEmpty(playlists)) {


            // Progress starts at cnt 1 and is increased before use, with the total set one higher
            // than the size. For three playlists the total is 4, so the steps are 2*100/4=50, 75
            // and 100.
            int total = playlists.size() + 1;
            int cnt = 1;
            for (AnyPlaylist playlist : playlists) {
                cnt++;

                if (backgroundSchedule) {
                    playlist.setType(AbstractPlaylistTypeStrEnum.BACK_SCHEDULE.getId());
                    TrackList tracks = playlist.getTracks().getTrackList();
                    for (PlaylistBaseTrack track : tracks) {
                        track.setContentType(ContentType.VIDEO_BACKGROUND.getId());
                    }
                } else {
                    playlist.setType(AbstractPlaylistTypeStrEnum.MAIN_SCHEDULE.getId());
                }

                int progress = cnt * 100 / total;
                ProgressEventParam progressEventParam = new ProgressEventParam(ProgressEventType.ANY_PROGRESS_IN_PERCENTS, Localization.getString(StringKeyFm.loading_playlists), progress, 0);
                Provider.getAppWrapper().getAlerts().setProgressAlert(progressEventParam);

                // If the playlist is already cached, its shuffled flag is carried over so the new
                // version keeps the earlier shuffle state.
                AnyPlaylist oldPlaylist = RuntimeCache.getInstance().getPlaylistCloneById(playlist.getId());
                if (oldPlaylist != null) {
                    playlist.shuffled = oldPlaylist.shuffled;

                    TrackListFtPlaylistTracks trackListFtPlaylistTracks = new TrackListFtPlaylistTracks();
                    trackListFtPlaylistTracks.setPlaylistTracks(playlist.getTracks().getPlaylistTracks());
                    oldPlaylist.setTracks(trackListFtPlaylistTracks);
                }

                long start = System.currentTimeMillis();
                TrackListFtPlaylistTracks playlistTracksCorrected = DataUpdater.correctLoadedForTracksExt(playlist.getTracks());
                playlist.setTracks(playlistTracksCorrected);

                // A playlist whose corrected track list is empty is logged and not saved. The loop
                // continues with the next playlist.
                if (CollectionUtilsFm.isEmpty(playlistTracksCorrected.getTrackList())) {
                    String message1;
                    message1 = "Playlist of Main or Background schedule must have 1 track as minimum!\n This is playlist will not added to local db."
                            + String.format("\n Playlist id = %s, name = %s", playlist.getId(), playlist.getName());

                    getAppLogger().logError(TAG, message1, null);
                } else {
                    // Saving and the read-back check share the lock on the write API object, so no
                    // other writer holding that lock can interleave between them.
                    synchronized(getDbApiWrite()) {
                        getDbApiWrite().savePlaylistAsSafe(playlist);
                        throwIfPlaylistNotFoundAtAndroid(playlist);
                    }
                }

                long end = System.currentTimeMillis();
                String.format("playlist.name = %s, playlist.id = %s,\n tracks.count = %s, recording time = %s ms", playlist.name, playlist.id, playlist.getTracks().getTrackList().size(), end - start);

                // The breaker is checked after each playlist, so a stop request leaves the earlier
                // playlists saved and skips completeProcessing.
                threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
                threadSleepBreaker.sleepForStandardInterval();
            }
        }
    }

    /**
     * This check applies only on Android, where it reads the playlist back by id and throws if the
     * save left no row. On other platforms it does nothing.
     */
    protected void throwIfPlaylistNotFoundAtAndroid(AnyPlaylist playlistToWrite) throws Throwable {
        ThreadType.checkNoVisualThread();
        boolean android = getVisualUtils().isAndroid();
        if (android) {//check that the playlist was written
            AnyPlaylist playlistReaded = getDbApiRead().getPlaylistByIdent(playlistToWrite.getId());
            if (playlistReaded == null) {
                String message = String.format("OOP!! Something wrong... the playlist [ident = %s] is not saved into db!", playlistToWrite.getId());
                throw new Exception(message);
            }
        }
    }

    protected VisualUtils getVisualUtils() {
        return Provider.getPlatformWrapper().getVisualUtils();
    }

    /**
     * Appends clones of the first track, with idents suffixed _1, _2 and so on, until the list
     * holds at least maxSize tracks. At least one clone is always added. For example, one track
     * with maxSize 3 gives the original plus _1 and _2. An empty list is left unchanged.
     */
    protected AnyPlaylist increaseTrackUpToThousands(AnyPlaylist playlist, int maxSize) throws Exception {
        TrackList tracks = playlist.getTracks().getTrackList();
        if (!CollectionUtilsFm.isEmpty(tracks)) {
            boolean exit = false;
            PlaylistBaseTrack track = tracks.get(0);
            int i = 0;
            while (!exit) {
                i++;
                PlaylistBaseTrack newTrack = (PlaylistBaseTrack) track.clone();
                newTrack.ident = newTrack.ident + "_" + i;
                tracks.add(newTrack);
                if (tracks.size() >= maxSize) {
                    exit = true;
                }
            }
            TrackListFtPlaylistTracks trackListFtPlaylistTracks = new TrackListFtPlaylistTracks();
            trackListFtPlaylistTracks.setTrackList(tracks);
            playlist.setTracks(trackListFtPlaylistTracks);
        }
        return playlist;
    }

    /**
     * Reloads every playlist from the database into the runtime cache, then stores the new week in
     * the cache slot for the type. Service types also store their start and end dates. Any type
     * not named, null included, goes to the main week schedule. The method then queues the
     * matching player-queue update.
     */
    private void completeProcessing(UpdScheduleCmdData updScheduleCmdData, ScheduleTypeEnum type) throws Throwable {
        ThreadType.checkNoVisualThread();
        RuntimeCache.getInstance().reLoadAllPlaylistsToCache();
        Provider.getAppWrapper().getDbApi().getDbApiRead().getTotalLoaded(false);

        RuntimeCache runtimeCache = RuntimeCache.getInstance();
        List<Schedule> newSchedulesList = updScheduleCmdData.getNewSchedulesList();
        if (newSchedulesList != null) {
            if (ScheduleTypeEnum.BACKGROUND_SCHEDULE.equals(type)) {
                runtimeCache.putWeekBackgroundSchedule(newSchedulesList);
                AllSchedulesUpdaterTask.getInstance().addEvent(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_BACK);
            } else if (ScheduleTypeEnum.SERVICE_BACKGROUND_SCHEDULE.equals(type)) {
                runtimeCache.putWeekServiceBackgroundSchedule(newSchedulesList, updScheduleCmdData.getDate_start(), updScheduleCmdData.getDate_end());
                AllSchedulesUpdaterTask.getInstance().addEvent(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_BACK);
            } else if (ScheduleTypeEnum.SERVICE_SCHEDULE.equals(type)) {
                runtimeCache.putWeekServiceSchedule(newSchedulesList, updScheduleCmdData.getDate_start(), updScheduleCmdData.getDate_end());
                AllSchedulesUpdaterTask.getInstance().addEvent(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_MAIN);
            } else {
                runtimeCache.putWeekSchedule(newSchedulesList);
                AllSchedulesUpdaterTask.getInstance().addEvent(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_MAIN);
            }
        }

        // The session is updated under its own lock. The client update time is set, the matching
        // empty-schedule flag is cleared and the session is persisted, so the state survives a
        // restart.
        Session session = Session.getInstance();
        synchronized (session) {
            session.lastUpdateClientTime = new Date().getTime();
            if (!ScheduleTypeEnum.BACKGROUND_SCHEDULE.equals(type)
                    && !ScheduleTypeEnum.SERVICE_BACKGROUND_SCHEDULE.equals(type)) {
                session.emptySchedule = false;
            } else {
                session.emptyBackgroundSchedule = false;
            }
            session.saveSessionToPreferences();
        }

        // This repeats the foreground and background split from applyPreparedData, so the final
        // queue event matches the type that the playlists were saved with.
        boolean backgroundSchedule = true;
        if (ScheduleTypeEnum.MAIN_SCHEDULE.equals(type)
                || ScheduleTypeEnum.SERVICE_SCHEDULE.equals(type)) {
            backgroundSchedule = false;
        }
        if (backgroundSchedule) {
            AllSchedulesUpdaterTask.getInstance().addEvent(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_BACK);
        } else {
            AllSchedulesUpdaterTask.getInstance().addEvent(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_MAIN);
        }
    }

    // reads the first non-directory entry of the zip archive as text
    private String unzipDataJson(byte[] data) throws RuntimeException {
        // Any failure, including an archive with no file entry, is rethrown as a RuntimeException
        // labelled as an unzip error. The prepare phase then stops before any parsing.
        try {
            try (ByteArrayInputStream is = new ByteArrayInputStream(data); ZipInputStream zin = new ZipInputStream(is)) {
                ZipEntry entry;
                do {
                    entry = zin.getNextEntry();
                    if (entry == null) {
                        throw new RuntimeException("arhive is empty");
                    }
                } while (entry.isDirectory());
                // Only the first file entry is read. Any further entries in the archive are
                // ignored.
                return FilesUtilsAll.getInstance().convertInputStreamToString(Provider.getAppLogger(), zin);
            }
        } catch (Exception e) {
            throw new RuntimeException(ConvertUtils.getInstance().getExceptionWithoutStack("error unzip command data", e));
        }
    }
}
