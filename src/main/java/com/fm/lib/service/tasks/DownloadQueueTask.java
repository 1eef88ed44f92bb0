/*
 * Rebuilds the shared download queue in the background, both on a two-minute timer and on request.
 * swingWorkerProc repeats doWork until the worker is cancelled. Each doWork pass drains the event
 * list that addEventToReBuild fills, then runs reBuildDownloadQueueCore. That rebuild gathers
 * candidate tracks from orders, announce tracks, the user download list, the main and back
 * schedules, and search and user playlists. Each source yields an insertion-ordered map keyed by
 * track ident. generationDownloadQueue merges the maps by priority, replaces the DownloadQueue
 * contents under its lock, logs each order item and notifies DownloadService. The instance is a
 * lazily created singleton, and its two list models are guarded by synchronizing on the Model
 * objects themselves.
 */
package com.fm.lib.service.tasks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.cache.provider.CacheConverter;
import com.fm.core.AnyPlaylist;
import com.fm.core.AudioOrder;
import com.fm.core.BuildConfigHelper;
import com.fm.core.ConfigSetting;
import com.fm.core.DownloadQueueItem;
import com.fm.core.DownloadingTrack;
import com.fm.core.IdealQueueTrack;
import com.fm.core.OrderLog;
import com.fm.core.OrderLogCurrDownloadingTrack;
import com.fm.core.OrderLogDblTime;
import com.fm.core.OrderLogMakeDownloadQueue;
import com.fm.core.OrderLogMakeDownloadQueueOneRow;
import com.fm.core.OrderLogPlayerStates;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.SchedulePlaylistRange;
import com.fm.core.TrackList;
import com.fm.core.TrackListFtPlaylistTracks;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.AudioOrderCommandStateEnum;
import com.fm.core.enums.DownloadQueueTrackEnum;
import com.fm.core.enums.TrackLoadedStateEnum;
import com.fm.core.interfaces.IAppManager;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.config.Config;
import com.fm.lib.core.BackScheduleDirector;
import com.fm.lib.core.BaseMainBackScheduleDirector;
import com.fm.lib.core.FirstIndexDefiner;
import com.fm.lib.core.IdealQueueMaker;
import com.fm.lib.core.MainScheduleDirector;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.service.BackgroundTaskManager;
import com.fm.lib.service.DownloadService;
import com.fm.lib.service.downloadQueue.DownloadQueue;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;
import com.fm.utils.TrackUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DurationFieldType;

public abstract class DownloadQueueTask extends BaseSwingWorkerProvider {

  private static final String TAG = DownloadQueueTask.class.getName();
  
  /**
   * Serves both as the key under which register() files the singleton and as the thread name
   * prefix.
   */
  private static final String TASK_ID = "FMTHREADS.ACTION_BUILD_DOWNLOAD_QUEUE";
  
  /**
   * 1000*60*2 = 120000 ms, the longest idle wait between rebuilds when no event wakes the worker.
   */
  private static final int BUILD_DOWNLOAD_QUEUE_INTERVAL = 1000*60*2;
  
  /**
   * 15*60 = 900 seconds, the look-ahead window from now used by getPlaylistsForTimeForStep1, also
   * exposed through a public getter.
   */
  private static final int BUILD_DOWNLOAD_QUEUE_END_TIME_DELAY_SEC = 15*60;
  
  /**
   * 1000*60*4 = 240000 ms, the uptime limit below which isNeedToSpecDownloadOrder can switch to
   * the schedule-first layout.
   */
  private static final long MINUTES_4_IN_MS = Long.valueOf(1000*60*4);   
  
  /**
   * Horizon of the hour-by-hour ideal-queue scan: slices start from now up to and including now
   * plus 8 days.
   */
  private static final int DAYS_LIMIT = 8;
  
  private static final int DAYS_LIMIT_4 = 4;
  
  /**
   * Built once and shared by every sort in getSortedAudioOrdersByVip.
   */
  private static final Comparator<AudioOrder> AUDIO_ORDER_SERVER_ID_COMPARATOR = createAudioOrderServerIdComparator();
  
  /**
   * Number of main-schedule items taken per interleave round; it also caps the quality-changed
   * order tracks at 2.
   */
  private static final int MAX_COUNT_OF_MAIN_SCHEDULE_TRACKS = 2;
  
  /**
   * Number of back-schedule items taken per interleave round, so rounds go main, main, back.
   */
  private static final int MAX_COUNT_OF_BACK_SCHEDULE_TRACKS = 1;  
  
  /**
   * Tracks explicitly requested for download; every read and write synchronizes on this Model,
   * including the public add and clear methods.
   */
  private volatile Model<List<PlaylistBaseTrack>> userQueueToDownloadModel = new Model(new ArrayList<>());
  
  /**
   * Pending rebuild requests; only their presence matters, because poll empties the whole list
   * each time.
   */
  private volatile Model<List<Integer>> eventQueueModel = new Model<>(new ArrayList<>());
  
  /**
   * Holder of the singleton; getInstance and reset both synchronize on it, so creation and
   * teardown cannot interleave.
   */
  private static volatile Model<DownloadQueueTask> downloadQueueTaskModel = new Model<>(null);
  
  /**
   * Calls getInstance, so registration creates the singleton if it does not exist yet.
   */
  public static void register(){
    BackgroundTaskManager.registerTaskInstance(TASK_ID, getInstance());
  }
  
  
  /**
   * The anonymous subclass supplies the logger from Provider; under the holder lock every caller
   * receives the same instance until reset clears it.
   */
  public static DownloadQueueTask getInstance(){
    DownloadQueueTask result = null;
    synchronized (downloadQueueTaskModel) {
      if(downloadQueueTaskModel.getObject() == null){
        downloadQueueTaskModel.setObject(new DownloadQueueTask() {
          @Override
          public IAppLogger getAppLogger() {
            return Provider.getAppLogger();
          }
        });
      }
      result = downloadQueueTaskModel.getObject();
    }
    return result;
  }
  
  /**
   * Stops the current instance's thread and empties the holder, so the next getInstance builds a
   * fresh worker; the returned value is read after clearing and is therefore always null.
   */
  public static DownloadQueueTask reset() throws Throwable {
    ThreadType.checkNoVisualThread();
    DownloadQueueTask result = null;
    synchronized (downloadQueueTaskModel) {
      if(downloadQueueTaskModel.getObject() != null){
        downloadQueueTaskModel.getObject().stopThread();
      }      
      downloadQueueTaskModel.setObject(null);
      result = downloadQueueTaskModel.getObject();
    }
    return result;
  }
  
  
  protected DownloadQueueTask(){
  }
  
  public String getCurrThreadNameBeginPart(){
    return TASK_ID;
  }    
  
  /**
   * The worker loop ends only when needToCancelSwingWorker reports true. A
   * HandledStopThreadException counts down waiterUntilInterrupted and parks for up to 300000 ms (5
   * minutes). Any other Throwable is handed to processErrorAndsleepAfterThrowInMainProcedures with
   * 5000 ms, and the loop resumes.
   */
  protected void swingWorkerProc() {
    boolean exit = false;
    // Counting down the start latch once, before the first pass, lets code that waits on
    // allThreadsThrustStarted learn that this thread is running.
    allThreadsThrustStarted.getObject().countDown();    
    System.out.println(TAG + " was started");
    while (!exit) {
      try {        
        exit = needToCancelSwingWorker(swingWorker);
        if (!exit) {
            // Stop checks bracket doWork so a stop request raised before or during a pass surfaces
            // as HandledStopThreadException instead of a sleep.
            throwHandledStopThreadExceptionIfNecessary();
            doWork();
            throwHandledStopThreadExceptionIfNecessary();
            // Waits on swingWorkerMonitor for up to two minutes; addEventToReBuild calls
            // wakeUpSwingWorkerMonitor on the same worker after queuing an event.
            sleepMonitor(swingWorkerMonitor, BUILD_DOWNLOAD_QUEUE_INTERVAL);
        }
      } catch (HandledStopThreadException ex1) {
        waiterUntilInterrupted.getObject().countDown();
        getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
        //try sleep
        sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 300000L);
      } catch (Throwable ex) {        
        processErrorAndsleepAfterThrowInMainProcedures(ex, 5000);
      } 
    }
  }
  
  
  /**
   * Every call rebuilds at least once, because the rebuild also runs when poll returns null. A
   * pass ends the loop when its poll found nothing or the worker is cancelled. Example: with one
   * queued event, pass 1 polls 0 and rebuilds, pass 2 polls null, rebuilds again and exits.
   */
  protected void doWork() throws Throwable {
    throwHandledStopThreadExceptionIfNecessary();
    boolean exit = false;
    Integer event = null;
    
    do{
      event = poll();
      throwHandledStopThreadExceptionIfNecessary();
      processNextEventWithNullCheck(event);  
      throwHandledStopThreadExceptionIfNecessary();
      sleepForStandardInterval();
      
      if (event == null) {
        exit = true;
      }else if (needToCancelSwingWorker(swingWorker)) {
        exit = true;
      }
    }while(!exit);
  }
  
  
  /**
   * Returns the oldest request and discards all others, so a burst of addEventToReBuild calls
   * collapses into one rebuild; an empty list yields null.
   */
  protected Integer poll() {
    Integer result = null;
    synchronized (eventQueueModel) {
      List<Integer> eventQueue = eventQueueModel.getObject();
      if (!CollectionUtilsFm.isEmpty(eventQueue)) {
        result = eventQueue.get(0);
      }      
      eventQueue.clear();
      eventQueueModel.setObject(eventQueue);
    }
    return result;
  }
  
  
  /**
   * Rebuilds whatever event value was polled, including null, but skips the pass while
   * CacheConverter reports a cache update in progress.
   */
  protected void processNextEventWithNullCheck(Integer event) throws Throwable {
    //cache update task working flag
    boolean cacheUpdatingInProgress = CacheConverter.getInstance().getCacheUpdatingInProgress();
    if(!cacheUpdatingInProgress){
      reBuildDownloadQueueCore();
    }
  }

  
  /**
   * The whole rebuild runs only inside the network-allowed time from Config. Each collection step
   * is followed by a stop check and a standard sleep, so a long rebuild stays interruptible.
   * Sources that are skipped keep their empty map and contribute nothing to the merge.
   */
  protected void reBuildDownloadQueueCore() throws Throwable{
    boolean allowWork = Config.getInstance().checkNetworkAllowedTime(System.currentTimeMillis());
    if(allowWork){
      Provider.getAppWrapper().getDbApi();
      
      LinkedHashMap<String, DownloadingTrack> addedOrderTracks = new LinkedHashMap<>();
      LinkedHashMap<String, DownloadingTrack> addedAdTracks = new LinkedHashMap<>();
      LinkedHashMap<String, DownloadingTrack> userQueueTracks = new LinkedHashMap<>();
      LinkedHashMap<String, DownloadingTrack> addedMainScheduleTracks = new LinkedHashMap<>();
      LinkedHashMap<String, DownloadingTrack> addedBackScheduleTracks = new LinkedHashMap<>();
      LinkedHashMap<String, DownloadingTrack> addedSearchPlaylistTracks = new LinkedHashMap<>();
      LinkedHashMap<String, DownloadingTrack> addedUserPlaylistTracks = new LinkedHashMap<>();
      
      // Announce tracks are reloaded into the runtime cache first, so the list read next reflects
      // the current adverts.
      getRuntimeCache().reLoadAdvertsTracksToCacheAsSafe();
      
      List<PlaylistBaseTrack> adTracks = getRuntimeCache().getAnnounceTrackCache().getTracks();    
      throwHandledStopThreadExceptionIfNecessary();
      sleepForStandardInterval();
      
      ConfigSetting configSetting = getDbApiRead().getConfigSettingAsSafe();
      // When online playing for orders is on, addOrderTracksToQueue returns an empty map; the same
      // flag is recorded in every order log row.
      boolean needToPlayOnlineOrders = configSetting.isUseOnlinePlayingForOrders();
      addedOrderTracks = addOrderTracksToQueue(needToPlayOnlineOrders);
      throwHandledStopThreadExceptionIfNecessary();
      sleepForStandardInterval();
      
      addedAdTracks = addAdsToQueue(adTracks);
      throwHandledStopThreadExceptionIfNecessary();
      sleepForStandardInterval();
      
      userQueueTracks = addUserTracksToQueue();
      throwHandledStopThreadExceptionIfNecessary();
      sleepForStandardInterval();
      
      MainScheduleDirector mainScheduleDirector = AllSchedulesUpdaterTask.getInstance().getMainScheduleDirector();
      // Without a main schedule director the main-schedule map stays empty; otherwise up to 10
      // tracks are collected.
      if(mainScheduleDirector != null){
        addedMainScheduleTracks = collectTracksForMainOrBackSchedules(mainScheduleDirector, DownloadQueueTrackEnum.MAIN_SCHEDULE, 10);
      }
      throwHandledStopThreadExceptionIfNecessary();
      sleepForStandardInterval();
      
      BackScheduleDirector backScheduleDirector = AllSchedulesUpdaterTask.getInstance().getBackScheduleDirector();
      // Back-schedule tracks are collected only when video is enabled and a back director exists;
      // they are capped at 10.
      if(RuntimeCache.getInstance().isVideoEnabled()){
        if (backScheduleDirector != null) {
          addedBackScheduleTracks = collectTracksForMainOrBackSchedules(backScheduleDirector, DownloadQueueTrackEnum.BACK_SCHEDULE, 10);
        }
      }
      throwHandledStopThreadExceptionIfNecessary();
      sleepForStandardInterval();
      
      
      // Search playlists and user playlists are each capped at 10 tracks, collected across all
      // playlists of the type.
      addedSearchPlaylistTracks = addedPlaylistTracksByType(AbstractPlaylistTypeStrEnum.SEARCH_PLAYLIST_ID, DownloadQueueTrackEnum.SEARCH_PLAYLIST, 10);
      throwHandledStopThreadExceptionIfNecessary();
      sleepForStandardInterval();
      
      addedUserPlaylistTracks = addedPlaylistTracksByType(AbstractPlaylistTypeStrEnum.USER_TYPE, DownloadQueueTrackEnum.USER_PLAYLIST, 10);
      throwHandledStopThreadExceptionIfNecessary();
      sleepForStandardInterval();
      
      // Merging happens only after every source is gathered, so the queue is replaced in one
      // locked step rather than growing source by source.
      generationDownloadQueue(addedMainScheduleTracks, addedBackScheduleTracks, addedAdTracks, addedOrderTracks,
          addedSearchPlaylistTracks, addedUserPlaylistTracks, userQueueTracks, needToPlayOnlineOrders);
      //notify download service
      DownloadService downloadService = Provider.getAppWrapper().getDownloadService();
      // The download service is poked only after the new queue is in place; without a service
      // nothing is notified.
      if(downloadService != null){
        downloadService.addEventToWork();
      }
    }
  }
  
  
  /**
   * Keeps only playlists of the given schedule type and loads their tracks
   */
  protected List<SchedulePlaylistRange> loadTracksForPlaylistsByScheduleType(List<SchedulePlaylistRange> scheduledPlaylistsSortedByTime, String scheduleTypeId){
    // Filters the given list in place: entries with a null playlist or a different type are
    // removed. For each kept playlist, both its plain and shuffled track lists are loaded, and the
    // same list object is returned.
    if(!CollectionUtilsFm.isEmpty(scheduledPlaylistsSortedByTime)){
      Iterator<SchedulePlaylistRange> iterator = scheduledPlaylistsSortedByTime.iterator();      
      while(iterator.hasNext()){
        SchedulePlaylistRange schedulePlaylistRange = iterator.next();
        AnyPlaylist anyPlaylist = schedulePlaylistRange.playlist;
        if (anyPlaylist != null && ObjectUtils.nullSafeEquals(scheduleTypeId, anyPlaylist.type)) {
          getDbApiRead().loadPlaylistTracksAsSafe(anyPlaylist); 
          getDbApiRead().loadPlaylistTracksShuffleAsSafe(anyPlaylist);
        }else{
          iterator.remove();
        }
      }
    }
    
    return scheduledPlaylistsSortedByTime;
  }
  
  
  /**
   * Returns the longest non-empty track list size, or 0 for an empty input, for example 12 for
   * sizes 5, 12 and 0; step1 uses it as its round cap.
   */
  protected int defineLargestPlaylistSize(List<SchedulePlaylistRange> scheduledPlaylistsSortedByTime){
    int largestPlaylistSize = 0;
    if(!CollectionUtilsFm.isEmpty(scheduledPlaylistsSortedByTime)){      
      for(SchedulePlaylistRange schedulePlaylistRange: scheduledPlaylistsSortedByTime){
        TrackList trackList = schedulePlaylistRange.playlist.getTracks().getTrackList();
        if(!CollectionUtilsFm.isEmpty(trackList)){
          if(largestPlaylistSize < trackList.size()){
            largestPlaylistSize = trackList.size();
          }
        }
      }
    }
    return largestPlaylistSize;
  }
  
  
  //init and fill
  protected HashMap<String, Integer> initTrackCountLeftInPlaylists(List<SchedulePlaylistRange> scheduledPlaylistsSortedByTime){
    // Seeds each playlist's budget with its full track count; step1 lowers the budget by one for
    // each unique track it takes. A repeated playlist id keeps the last size.
    HashMap<String, Integer> result = new HashMap<>(scheduledPlaylistsSortedByTime.size());
    if(!CollectionUtilsFm.isEmpty(scheduledPlaylistsSortedByTime)){      
      for(SchedulePlaylistRange schedulePlaylistRange: scheduledPlaylistsSortedByTime){
        TrackList trackList = schedulePlaylistRange.playlist.getTracks().getTrackList();
        result.put(schedulePlaylistRange.playlist.getId(), trackList.size());
      }
    }
    return result;
  }
  
  
  /**
   * Scans the playlist circularly from the index in nextIndexToSearchModel and returns the first
   * track that is not stream-cached and may be retried. An index at or beyond the end, or below 0,
   * restarts at 0. The index after the checked position is stored back, so the next call resumes
   * there.
   */
  protected PlaylistBaseTrack getOneNextTrackByPlaylist(SchedulePlaylistRange schedulePlaylistRange, Model<Integer> nextIndexToSearchModel){
    PlaylistBaseTrack playlistBaseTrackResult = null;
    
    TrackList trackList = schedulePlaylistRange.playlist.getTracks().getTrackList();
    
    if(!CollectionUtilsFm.isEmpty(trackList)){
      boolean exit = false;
      // The scan stops after size plus one checks, so a 3-track list with no eligible track checks
      // 4 positions, one of them twice, and returns null.
      int maxCycleCount = trackList.size();
      int cycleCount = 0;      
      
      int index = nextIndexToSearchModel.getObject();
      
      while(!exit){      
        if(index >= trackList.size()){
          index = 0;
        }      
        if(index < 0){
          index = 0;
        }
        PlaylistBaseTrack playlistBaseTrack = trackList.get(index);
        boolean cached = getDbApiRead().isStreamCached(playlistBaseTrack);
        if(!cached){
          boolean enableNextTry = isEnableToNextTryDownload(playlistBaseTrack);
          if(enableNextTry){
            playlistBaseTrackResult = playlistBaseTrack;
            
            exit = true;
          }
        }
        
        index++;      
        cycleCount++;
        if(cycleCount > maxCycleCount){
          exit = true;
        }      
      }
      //set new index
      nextIndexToSearchModel.setObject(index);
    }
    
    return playlistBaseTrackResult;
  }
  
  
  /**
   * Asks the director for the playlists scheduled between now and now plus 900 seconds, sorted by
   * time.
   */
  protected List<SchedulePlaylistRange> getPlaylistsForTimeForStep1(
      BaseMainBackScheduleDirector baseMainBackScheduleDirector) {
    Calendar startTime = Calendar.getInstance();
    startTime.setTimeInMillis(System.currentTimeMillis());    
    
    Calendar endTime = Calendar.getInstance();
    endTime.setTimeInMillis(startTime.getTimeInMillis());
    endTime.add(Calendar.SECOND, BUILD_DOWNLOAD_QUEUE_END_TIME_DELAY_SEC);
    
    List<SchedulePlaylistRange> scheduledPlaylistsSortedByTime = baseMainBackScheduleDirector.getPlaylistsSortedByTimeWOSilencePlaylist(startTime, endTime);
    return scheduledPlaylistsSortedByTime;
  }
  
  
  protected RuntimeCache getRuntimeCache() {
    return RuntimeCache.getInstance();
  }
  
  /**
   * Chooses the shuffled or plain track list according to the current shuffle state, then lets
   * FirstIndexDefiner compute each playlist's starting index for the current date.
   */
  protected HashMap<String, Integer> initPlaylistFtNextIndex(List<SchedulePlaylistRange> scheduledPlaylistsSortedByTime)
      throws Throwable {
    HashMap<String, Integer> playlistFtNextIndex = new HashMap<>(scheduledPlaylistsSortedByTime.size());
    FirstIndexDefiner firstIndexDefiner = new FirstIndexDefiner();
    DateTime currLocalDateTime = DateTime.now();
    Date currDate = new Date();
    for(SchedulePlaylistRange schedulePlaylistRange: scheduledPlaylistsSortedByTime){
      boolean needToShufle = getRuntimeCache().isNeedToShuffleByPlaylistAsSafe(schedulePlaylistRange.playlist, currLocalDateTime); 
      TrackListFtPlaylistTracks trackList = needToShufle ? schedulePlaylistRange.playlist.getShuffledTracks() : schedulePlaylistRange.playlist.getTracks();      
      Integer startIndex = firstIndexDefiner.calcFirstIndexUsingSpecFunc(schedulePlaylistRange.playlist, trackList.getTrackList(), currDate);
      playlistFtNextIndex.put(schedulePlaylistRange.playlist.getId(), startIndex);
    }
    return playlistFtNextIndex;
  }

  
  /**
   * Delegates to the ideal-queue collector with unchanged arguments.
   */
  protected LinkedHashMap<String, DownloadingTrack> collectTracksForMainOrBackSchedules(
      BaseMainBackScheduleDirector baseMainBackScheduleDirector,
      DownloadQueueTrackEnum downloadQueueTrackEnum, int limitTracksAllowed) throws Throwable {    
      LinkedHashMap<String, DownloadingTrack> result = 
          collectTracksForMainOrBackSchedulesWithIdealQueue(baseMainBackScheduleDirector, downloadQueueTrackEnum, limitTracksAllowed);
      return result;
  }
  
  
  /**
   * Builds the ideal queue one hour at a time, with a 3600-second slice and up to 3600 tracks per
   * slice. Each slice keeps only tracks that are not cached or whose quality changed and that pass
   * the retry gate. New idents are added until the limit is reached or the slice start reaches now
   * plus 8 days.
   */
  protected LinkedHashMap<String, DownloadingTrack> collectTracksForMainOrBackSchedulesWithIdealQueue(BaseMainBackScheduleDirector baseMainBackScheduleDirector,
      DownloadQueueTrackEnum downloadQueueTrackEnum, int limitTracksAllowed) throws Throwable {
    LinkedHashMap<String, DownloadingTrack> result = null;
    
    IdealQueueMaker idealQueueMaker = new IdealQueueMaker();
    
    boolean exit = false;
    
    Calendar startTime = Calendar.getInstance();
    startTime.setTimeInMillis(new Date().getTime());
    
    Calendar endTimeLimit = Calendar.getInstance();
    endTimeLimit.setTimeInMillis(startTime.getTimeInMillis());
    endTimeLimit.add(Calendar.DAY_OF_YEAR, DAYS_LIMIT);
    
    int durationSec =  3600;
    int limitPer1Hour = 3600;
    
    LinkedHashMap<String, PlaylistBaseTrack> preliminaryList = new LinkedHashMap<>();
    
    //build the ideal queue hour by hour until the limit or the days limit is reached
    while(!exit){
      List<IdealQueueTrack> idealQueueTracksPer1Hour = 
          idealQueueMaker.makeQueue(getAppLogger(), baseMainBackScheduleDirector, getQhModuleInitializer().getiDbApiRead(), getQhModuleInitializer().getRuntimeCache(), startTime, durationSec, limitPer1Hour);
      List<IdealQueueTrack> idealQueueTracksPer1HourToReDownloadPart1 = IdealQueueTrack.getNoCachedOrChangedQualityTracksByList(idealQueueTracksPer1Hour);
      List<IdealQueueTrack> idealQueueTracksPer1HourToReDownloadPart2 = filterIdealQueueToExcludeOutRangeErrors(idealQueueTracksPer1HourToReDownloadPart1);
      
      //add to list result
      preliminaryList = addIdealQueueTracksToHashMap(preliminaryList, idealQueueTracksPer1HourToReDownloadPart2, limitTracksAllowed);
      
      // The end check runs before startTime advances, so the slice starting exactly at the 8-day
      // mark is still built: at most 193 hourly slices.
      if(preliminaryList.size() >= limitTracksAllowed){
        exit = true;
      }else{
        if(startTime.getTimeInMillis() >= endTimeLimit.getTimeInMillis()){
          exit = true;
        }        
      }
      
      //change startTime
      startTime.add(Calendar.SECOND, durationSec);
    }
    // Results keep first-seen order, so earlier hours come first in the queue.
    result = convertToDownloadingTracksMap(preliminaryList, downloadQueueTrackEnum);
    return result;
  }

  
  /**
   * Adds tracks in list order, keeping the first occurrence of each ident. Null items are skipped,
   * but the limit check still runs after them, and scanning stops once the map reaches the limit.
   * The map passed in is filled and returned.
   */
  protected LinkedHashMap<String, PlaylistBaseTrack> addIdealQueueTracksToHashMap(LinkedHashMap<String, PlaylistBaseTrack> preliminaryList,
      List<IdealQueueTrack> idealQueueTracks, int limitTracksAllowed) throws Throwable {
    ThreadType.checkNoVisualThread();
    Objects.requireNonNull(preliminaryList);
    
    if(!CollectionUtilsFm.isEmpty(idealQueueTracks)){
      for(IdealQueueTrack idealQueueTrack: idealQueueTracks){
        if(idealQueueTrack != null){
          PlaylistBaseTrack playlistBaseTrack = idealQueueTrack.getPlaylistBaseTrack();
          String trackIdent = playlistBaseTrack.getTrackIdent();
          boolean contains = preliminaryList.containsKey(trackIdent);
          if(!contains){
            preliminaryList.put(trackIdent, playlistBaseTrack);
          }
        }
        if(preliminaryList.size() >= limitTracksAllowed){
          break;
        }
      }
    }
    return preliminaryList;
  }

  
  /**
   * Wraps each track in a DownloadingTrack tagged with the source type, keeping keys and insertion
   * order.
   */
  protected LinkedHashMap<String, DownloadingTrack> convertToDownloadingTracksMap(
      LinkedHashMap<String, PlaylistBaseTrack> preliminaryList, DownloadQueueTrackEnum downloadQueueTrackEnum) {
    LinkedHashMap<String, DownloadingTrack> result = new LinkedHashMap<>();
    
    if(!CollectionUtilsFm.isEmpty(preliminaryList)){
      for(String key: preliminaryList.keySet()){
        PlaylistBaseTrack track = preliminaryList.get(key);
        DownloadingTrack downloadingTrack = new DownloadingTrack(track, downloadQueueTrackEnum);
        result.put(key, downloadingTrack);
      }
    }
    
    return result;
  }

  
  /**
   * Round-robin collector over the playlists scheduled in the next 15 minutes. Each round takes at
   * most one new eligible track from each playlist whose budget is above zero. Collection ends at
   * the limit or after as many rounds as the largest playlist has tracks.
   */
  protected LinkedHashMap<String, PlaylistBaseTrack> collectTracksForMainOrBackSchedulesStep1(
      BaseMainBackScheduleDirector baseMainBackScheduleDirector, String scheduleTypeId, int limitTracksAllowed) throws Throwable {

    LinkedHashMap<String, PlaylistBaseTrack> result = new LinkedHashMap<>();
    List<SchedulePlaylistRange> scheduledPlaylistsSortedByTime = getPlaylistsForTimeForStep1(baseMainBackScheduleDirector);
    
    // With nothing scheduled, or no playlist of the requested type, the result is an empty map.
    if(!CollectionUtilsFm.isEmpty(scheduledPlaylistsSortedByTime)){
      scheduledPlaylistsSortedByTime = loadTracksForPlaylistsByScheduleType(scheduledPlaylistsSortedByTime, scheduleTypeId);
      if(!CollectionUtilsFm.isEmpty(scheduledPlaylistsSortedByTime)){
        
        boolean exit = false;        
        
        HashMap<String, Integer> playlistFtNextIndex = initPlaylistFtNextIndex(scheduledPlaylistsSortedByTime);
        HashMap<String, Integer> trackCountLeftInPlaylists = initTrackCountLeftInPlaylists(scheduledPlaylistsSortedByTime);
        
        // With a largest size of 0, the loop still runs one round before the round cap ends it.
        int largestPlaylistSize = defineLargestPlaylistSize(scheduledPlaylistsSortedByTime);
        int cyclesCount = 0;
        
        while(!exit){

          cyclesCount++;
          
          //take one track from each playlist per cycle
          for(SchedulePlaylistRange schedulePlaylistRange: scheduledPlaylistsSortedByTime){
            String playlistId = schedulePlaylistRange.playlist.getId();
            // Budgets shrink only when a track is actually added; a playlist yielding nothing
            // keeps its budget, and only the round cap ends its turns.
            int tracksCountForPlaylist = trackCountLeftInPlaylists.get(playlistId);              
            if(tracksCountForPlaylist > 0){
              //get next Index
              int nextIndexToSearch = playlistFtNextIndex.get(playlistId);
              
              // The Model lets getOneNextTrackByPlaylist hand back the advanced index, which is
              // then saved per playlist for the next round.
              Model<Integer> nextIndexToSearchModel = new Model<>(nextIndexToSearch);
              
              PlaylistBaseTrack playlistBaseTrack = getOneNextTrackByPlaylist(schedulePlaylistRange, nextIndexToSearchModel);
              //set nextIndexToSearch here
              nextIndexToSearch = nextIndexToSearchModel.getObject();
              playlistFtNextIndex.put(playlistId, nextIndexToSearch);//set back
              
              // A track already taken from another playlist is skipped and does not consume this
              // playlist's budget. Example: sizes 2 and 5 allow at most 5 rounds, with at most 2
              // tracks from the smaller playlist.
              if(playlistBaseTrack != null && !result.containsKey(playlistBaseTrack.getTrackIdent())){
                result.put(playlistBaseTrack.getTrackIdent(), playlistBaseTrack);
                
                //decrement tracks left in playlist
                trackCountLeftInPlaylists.put(playlistId, trackCountLeftInPlaylists.get(playlistId) - 1);
              }
            }
            //stop when limit is over
            if(result.size() >= limitTracksAllowed){
              exit = true;
              break;
            }            
          }
          
          //or stop when Largest Playlist Size is over
          if(cyclesCount >= largestPlaylistSize){
            exit = true;
          }          
        }        
      }
    }
    
    return result;
  }
  
  
  /**
   * True only when the player's current track is empty or silence and uptime is at most 240000 ms,
   * the window just after start.
   */
  protected boolean isNeedToSpecDownloadOrder() {
    boolean needToSpecDownloadOrder = false;
    boolean currTrackEmptyOrSilence = getCustomPlayer().isCurrTrackEmptyOrSilence();

    if (currTrackEmptyOrSilence == true) {
      long upTimeMs = AppManager.getInstance().getUpTime();
      if (upTimeMs <= MINUTES_4_IN_MS)//only during the first 4 minutes of uptime
      {
        needToSpecDownloadOrder = true;
      }
    }
    return needToSpecDownloadOrder;
  }
  
  
  /**
   * Order tracks always lead the queue. Normally ads follow, then user-requested tracks, then main
   * and back interleaved. In the start-up layout the order is main, ads, back, and user-requested
   * tracks are left out. Search and user playlist tracks always come last, and this method does
   * not remove idents repeated across sources.
   */
  private void generationDownloadQueue(LinkedHashMap<String, DownloadingTrack> addedMainScheduleTracks, LinkedHashMap<String, DownloadingTrack> addedBackScheduleTracks,
      LinkedHashMap<String, DownloadingTrack> addedAdTracks, LinkedHashMap<String, DownloadingTrack> addedOrderTracks, 
      LinkedHashMap<String, DownloadingTrack> addedSearchPlaylistTracks, LinkedHashMap<String, DownloadingTrack> addedUserPlaylistTracks,
      LinkedHashMap<String, DownloadingTrack> userQueueTracks, boolean needToPlayOnlineOrders) throws Throwable {
    List<DownloadQueueItem> queueList = new ArrayList<>(); 
    
    queueList = addTracksToQueueList(queueList, addedOrderTracks);    
    
    //current track is empty shortly after start: main schedule tracks go first
    boolean needToSpecDownloadOrder  = isNeedToSpecDownloadOrder();
    
    if(needToSpecDownloadOrder){
      queueList = addTracksToQueueList(queueList, addedMainScheduleTracks);
      queueList = addTracksToQueueList(queueList, addedAdTracks);
      queueList = addTracksToQueueList(queueList, addedBackScheduleTracks);  
    }else{
      queueList = addTracksToQueueList(queueList, addedAdTracks);
      queueList = addTracksToQueueList(queueList, userQueueTracks);
      queueList = addMainFtBackTracksToQueueList(queueList, addedMainScheduleTracks, addedBackScheduleTracks);
    }   
    
    queueList = addTracksToQueueList(queueList, addedSearchPlaylistTracks);
    queueList = addTracksToQueueList(queueList, addedUserPlaylistTracks);
    
    DownloadQueue downloadQueue = Provider.getAppWrapper().getDownloadQueue();
    
    // Holding the queue lock across clear, refill, clone and logging keeps other code that locks
    // the same queue from seeing it half rebuilt.
    synchronized (downloadQueue) {
      downloadQueue.clear();
      // Iterating from the last item while inserting each at index zero leaves the queue in
      // queueList order.
      for(int i = queueList.size() - 1; i >= 0; i--){
        downloadQueue.insertAtZeroFromDownloadQueueTask(queueList.get(i));  
      }
      
      List<DownloadQueueItem> clonedDownloadQueue = downloadQueue.getQueueAsClone();
      
      DownloadQueueItem currDownloadingTrack = DownloadService.getInstance().getDownloadQueueItem();
      
      // Order logs are written from a clone taken inside the lock, together with the track
      // DownloadService reports as currently downloading.
      addLogsToOrderTracksAsSafe(clonedDownloadQueue, needToPlayOnlineOrders, currDownloadingTrack);
    }
        
  }
  
  
  /**
   * For each item of type ORDERS, reloads its order by id and appends a log row holding the queue
   * size and the item's zero-based position, then writes the order back. Example: orders at
   * positions 0 and 1 of a 5-item queue get rows with count 5 and indexes 0 and 1.
   */
  protected void addLogsToOrderTracksAsSafe(List<DownloadQueueItem> clonedDownloadQueue, boolean needToPlayOnlineOrders, DownloadQueueItem currentDownloadingTrack){
    if(!CollectionUtilsFm.isEmpty(clonedDownloadQueue)){
      
      OrderLogCurrDownloadingTrack currDownloadingTrack = makeCurrDownloadingTrack(currentDownloadingTrack);
      
      long downloadQueueCount = clonedDownloadQueue.size();
      
      long myIndex = -1;
      
      for(DownloadQueueItem item: clonedDownloadQueue){
        myIndex++;
        if(item.getDownloadQueueTrackEnum() == DownloadQueueTrackEnum.ORDERS){          
          Long audioOrderServerId = null;         
          try {
            // Locking on the DbApiWrite object keeps this read-modify-write of one order from
            // interleaving with other code that locks the same object.
            synchronized (getDbApiWrite()) {
              Long audioOrderId = item.getDownloadingTrack().getAudioOrderId();
              //get from db
              AudioOrder audioOrder = getDbApiRead().getAudioOrderById(getAppLogger(), getObjectMapper(), audioOrderId);
              
              audioOrderServerId = audioOrder.getServerId();
              
              audioOrder = updateOrderLogMakeDownloadQueue(audioOrder, needToPlayOnlineOrders, downloadQueueCount, myIndex, currDownloadingTrack); 
              getDbApiWrite().audioOrderUpdate(getAppLogger(), getObjectMapper(), Arrays.asList(audioOrder));
            }
          } catch (Throwable ex) {
            String message = AudioOrder.makeErrorMessage("addLogsToOrderTracksAsSafe", audioOrderServerId);
            getAppLogger().infoForAudioOrderLog(TAG, message, ex);
          }                 
        }
      }
    }
  }
  
  
  /**
   * Updates the order's log in place: it sets the online-playing flag and appends one new row, so
   * rows accumulate across rebuilds. The same order object is returned.
   */
  protected AudioOrder updateOrderLogMakeDownloadQueue(AudioOrder audioOrder, boolean needToPlayOnlineOrders, long downloadQueueCount, long myIndex,
      OrderLogCurrDownloadingTrack currDownloadingTrack){
    //fill values     
    OrderLog orderLog = audioOrder.getOrderLog();
    OrderLogMakeDownloadQueue makeDownloadQueue = orderLog.getOrderLogMakeDownloadQueue();     
    makeDownloadQueue.setUseOnlinePlayingForOrders(needToPlayOnlineOrders);
    
    OrderLogMakeDownloadQueueOneRow newRow = makeOrderLogMakeDownloadQueueOneRow(downloadQueueCount, myIndex, currDownloadingTrack, audioOrder);
    makeDownloadQueue.addOrderLogMakeDownloadQueueOneRow(newRow);
    
    orderLog.setOrderLogMakeDownloadQueue(makeDownloadQueue);
    audioOrder.setOrderLog(orderLog);
    return audioOrder;
  }
  
  
  /**
   * Captures the moment of this rebuild: time, queue size, position, current download, the order's
   * local command state and, when a player exists, its states.
   */
  protected OrderLogMakeDownloadQueueOneRow makeOrderLogMakeDownloadQueueOneRow(long downloadQueueCount, long myIndex,
      OrderLogCurrDownloadingTrack currDownloadingTrack, AudioOrder audioOrder) {
    OrderLogMakeDownloadQueueOneRow newRow = new OrderLogMakeDownloadQueueOneRow();
    newRow.setTime(new OrderLogDblTime(new Date().getTime()));
    newRow.setDownloadQueueCount(downloadQueueCount); 
    newRow.setMyIndexInDownloadQueue(myIndex); 
    newRow.setCurrDownloadingTrack(currDownloadingTrack);
    newRow.setLocalState(audioOrder.getCommandState());
    if(getCustomPlayer() != null){
      OrderLogPlayerStates playerStates = getCustomPlayer().getOrderLogPlayerStates();
      newRow.setPlayerStates(playerStates);
    }    
    return newRow;    
  }
  
  
  /**
   * With nothing downloading, an empty record is returned rather than null, so log rows always
   * carry an object.
   */
  protected OrderLogCurrDownloadingTrack makeCurrDownloadingTrack (DownloadQueueItem currentDownloadingTrack) {
    OrderLogCurrDownloadingTrack currDownloadingTrack = new OrderLogCurrDownloadingTrack();
    if (currentDownloadingTrack != null) {
      currDownloadingTrack.setTrackIdent(currentDownloadingTrack.getTrackIdent());
      currDownloadingTrack.setDownloadQueueType(currentDownloadingTrack.getDownloadQueueTrackEnum());        
    }
    return currDownloadingTrack;
  }


  /**
   * Appends the map values in insertion order; keys are dropped, and a null list or map throws
   * NullPointerException.
   */
  private List<DownloadQueueItem> addTracksToQueueList(List<DownloadQueueItem> queueList, 
      LinkedHashMap<String, DownloadingTrack> tracks) throws Throwable {
    Objects.requireNonNull(queueList);
    Objects.requireNonNull(tracks);
    for (Map.Entry<String, DownloadingTrack> entry : tracks.entrySet()){
      queueList.add(new DownloadQueueItem(entry.getValue()));
    }
    
    return queueList;
  }
  
  
  /**
   * Interleaves the schedules in rounds of up to 2 main items and 1 back item until both are
   * exhausted. Example: main M1 to M5 and back B1, B2 give M1 M2 B1 M3 M4 B2 M5.
   */
  private List<DownloadQueueItem> addMainFtBackTracksToQueueList(List<DownloadQueueItem> queueList,
      LinkedHashMap<String, DownloadingTrack> tracksMainMap, 
      LinkedHashMap<String, DownloadingTrack> tracksBackMap) throws Throwable {
    Objects.requireNonNull(queueList);
    Objects.requireNonNull(tracksMainMap);
    Objects.requireNonNull(tracksBackMap);
    
    List<DownloadingTrack> tracksMain = getConvertUtils().convertCollectionToList(tracksMainMap.values());
    List<DownloadingTrack> tracksBack = getConvertUtils().convertCollectionToList(tracksBackMap.values());
    
    boolean exit = false;
    
    while(!exit){
      // pollItemsByTracks removes what it takes, so each round continues where the last one
      // stopped and the loop ends once both lists are drained.
      List<DownloadQueueItem> itemsMain = pollItemsByTracks(tracksMain, MAX_COUNT_OF_MAIN_SCHEDULE_TRACKS);
      List<DownloadQueueItem> itemsBack = pollItemsByTracks(tracksBack, MAX_COUNT_OF_BACK_SCHEDULE_TRACKS);
      
      queueList.addAll(itemsMain);
      queueList.addAll(itemsBack);
      
      //exit condition
      if(CollectionUtilsFm.isEmpty(itemsMain) && CollectionUtilsFm.isEmpty(itemsBack)){
        exit = true;
      }
    }    
    return queueList;
  }
  
  
  /**
   * Takes items from the head of the list and removes them from it, stopping when count is
   * reached. The check follows the add, so a count of 0 still takes one item, and an empty list
   * yields an empty result.
   */
  protected List<DownloadQueueItem> pollItemsByTracks(List<DownloadingTrack> tracks, int count) {
    List<DownloadQueueItem> result = new ArrayList<>();
    if(!CollectionUtilsFm.isEmpty(tracks)){
      
      Iterator<DownloadingTrack> iterator = tracks.iterator();
      
      while(iterator.hasNext()){
        DownloadingTrack downloadingTrack = iterator.next();
        iterator.remove();
        result.add(new DownloadQueueItem(downloadingTrack));
        if(result.size() >= count){
          break;
        }
      }      
    }    
    return result;
  }
  

  protected ConvertUtils getConvertUtils() {
    return ConvertUtils.getInstance();
  }


  /**
   * Loads every playlist of the type and fills one shared map across them, so the limit and
   * duplicate checks span all playlists; later playlists are skipped once the limit is reached.
   */
  private <T extends AnyPlaylist> LinkedHashMap<String, DownloadingTrack> 
    addedPlaylistTracksByType(AbstractPlaylistTypeStrEnum type, DownloadQueueTrackEnum downloadQueueTrackEnum, int limit) throws Throwable {

    LinkedHashMap<String, DownloadingTrack> addedTracks = new LinkedHashMap<>();
    
    List<T> playlists = getDbApiRead().getPlaylistsByTypes(Arrays.asList(type));
    
    if(!CollectionUtilsFm.isEmpty(playlists)){
      for(int i = 0; i < playlists.size(); i++){
        T playlist = playlists.get(i);
        if(playlist != null){
          addedTracks = addPlaylistToQueue(playlist, addedTracks, downloadQueueTrackEnum, limit);  
        }
        if(addedTracks.size() >= limit){
          break;
        }
      }
    }
    
    
    return addedTracks;
  }


  /**
   * Loads the playlist's tracks and adds each one that is available, needs re-download by its
   * loaded flag, passes the retry gate and is not already present. It stops at the limit and
   * returns the map it was given, now filled.
   */
  private LinkedHashMap<String, DownloadingTrack> addPlaylistToQueue(AnyPlaylist playlist,
      LinkedHashMap<String, DownloadingTrack> addedTracks, DownloadQueueTrackEnum downloadQueueTrackEnum,
      int limit) throws Throwable {
    ThreadType.checkNoVisualThread();
    Objects.requireNonNull(playlist);
    
    playlist = getDbApiRead().loadPlaylistTracks(playlist);
    
    List<PlaylistBaseTrack> tracksByPlaylist = playlist.getTracks().getTrackList();
    
    if(!CollectionUtilsFm.isEmpty(tracksByPlaylist)){
      for(PlaylistBaseTrack track: tracksByPlaylist){
        boolean available = TrackUtils.isAvailable(track, getRuntimeCache());
        if(available){
          boolean needToReDownload = PlaylistBaseTrack.isNeedToReDownload(track, track.loaded);
          if (needToReDownload) {
            boolean enableEventPresentErrors = isEnableToNextTryDownload(track);
            if (enableEventPresentErrors) {  
              //test dup
              if(!addedTracks.containsKey(track.getTrackIdent())){
                DownloadingTrack downloadingTrack = new DownloadingTrack(track, downloadQueueTrackEnum);
                addedTracks.put(track.getTrackIdent(), downloadingTrack);
                if(addedTracks.size() >= limit){
                  break;
                }
              }              
            }
          }
        } 
      }
    }    
    return addedTracks;
  }
  
  
  /**
   * Orders are fetched only when online playing is off. Quality-changed tracks are considered only
   * if the not-cached pass added nothing. Any error is logged, and entries added before it remain,
   * because both helpers fill the same map.
   */
  private LinkedHashMap<String, DownloadingTrack> addOrderTracksToQueue(boolean needToPlayOnlineOrders) {      
    LinkedHashMap<String, DownloadingTrack> addedOrderTracks = new LinkedHashMap<>();    
    
    try {
      ThreadType.checkNoVisualThread();
      if(!needToPlayOnlineOrders){
        addedOrderTracks = addOrderTracksToQueueForNotCachedOnly(addedOrderTracks);
        addedOrderTracks = addOrderTracksToQueueWhenQualityWasChanged(addedOrderTracks);
      }
    } catch (Throwable ex) {
      getAppLogger().logError(TAG, "", ex);
    }

    return addedOrderTracks;
  }


  private LinkedHashMap<String, DownloadingTrack> 
    addOrderTracksToQueueWhenQualityWasChanged(LinkedHashMap<String, DownloadingTrack> addedOrderTracks) throws Throwable {
    ThreadType.checkNoVisualThread();    
    
    // Runs only when the map is still empty, so not-cached order tracks always take precedence
    // over quality changes.
    if(CollectionUtilsFm.isEmpty(addedOrderTracks)){
      List<PlaylistBaseTrack> orderTracksAll = getDbApiRead().loadAllOrderTracks(TrackLoadedStateEnum.ALL).getTracks();
      
      if(!CollectionUtilsFm.isEmpty(orderTracksAll)){
        
        // Orders in every command state are considered here, unlike the not-cached pass, which
        // takes only in-work states.
        List<AudioOrder> audioOrderList = getDbApiRead().getAudioOrderByTracks(getAppLogger(), getObjectMapper(), orderTracksAll, getConvertUtils().convertArrayToList(AudioOrderCommandStateEnum.values()));
        List<AudioOrder> sortedAudioOrderList = sortAudioOrderList(audioOrderList);

        for(AudioOrder audioOrder: sortedAudioOrderList){
          // When no order track matches the order's ident, the track is null and
          // isOrderTrackNeedToReDownload rejects it.
          PlaylistBaseTrack track = getTrackByAudioOrder(orderTracksAll, audioOrder);
          
          boolean needToAdd = isOrderTrackNeedToReDownload(addedOrderTracks, track);
          if(needToAdd){
            DownloadingTrack downloadingTrack = new DownloadingTrack(track, DownloadQueueTrackEnum.ORDERS, audioOrder.getId());  
            addedOrderTracks.put(track.getTrackIdent(), downloadingTrack);
            if(addedOrderTracks.size() >= MAX_COUNT_OF_MAIN_SCHEDULE_TRACKS){
              break;
            }
          }
        }
      }
    }
    return addedOrderTracks;
  }


  /**
   * Takes not-cached order tracks whose orders are IN_WORK or IN_WORK_DELIVERED, VIP orders first
   * and each group by server id, up to 10 tracks. When several orders share one track, the first
   * in that order supplies the order id.
   */
  private LinkedHashMap<String, DownloadingTrack> addOrderTracksToQueueForNotCachedOnly(LinkedHashMap<String, DownloadingTrack> addedOrderTracks) throws Throwable {
    ThreadType.checkNoVisualThread();
    
    List<PlaylistBaseTrack> orderTracksNotCached = getDbApiRead().loadAllOrderTracks(TrackLoadedStateEnum.NOT_CACHED).getTracks();
    
    if(!CollectionUtilsFm.isEmpty(orderTracksNotCached)){
      
      List<AudioOrder> audioOrderList = getDbApiRead().getAudioOrderByTracks(getAppLogger(), getObjectMapper(), orderTracksNotCached, Arrays.asList(AudioOrderCommandStateEnum.IN_WORK, AudioOrderCommandStateEnum.IN_WORK_DELIVERED));         
      List<AudioOrder> sortedAudioOrderList = sortAudioOrderList(audioOrderList);

      for(AudioOrder audioOrder: sortedAudioOrderList){
        PlaylistBaseTrack track = getTrackByAudioOrder(orderTracksNotCached, audioOrder);
        
        boolean needToAdd = isOrderTrackNeedToAddForNotCachedOnly(addedOrderTracks, track);         
        if(needToAdd){
          DownloadingTrack downloadingTrack = new DownloadingTrack(track, DownloadQueueTrackEnum.ORDERS, audioOrder.getId());  
          addedOrderTracks.put(track.getTrackIdent(), downloadingTrack);
          if(addedOrderTracks.size() >= 10){
            break;
          }
        }
      }
    }
    return addedOrderTracks;
  }
  

  /**
   * Accepts a non-null, available track whose loaded flag is false and whose ident is not yet in
   * the map.
   */
  protected boolean isOrderTrackNeedToAddForNotCachedOnly (LinkedHashMap<String, DownloadingTrack> addedOrderTracks, PlaylistBaseTrack track) throws Throwable {
    ThreadType.checkNoVisualThread();
    boolean needToAdd = false;
    if(track != null && TrackUtils.isAvailable(track, RuntimeCache.getInstance())){
      
      if(!track.loaded){
        if(!addedOrderTracks.containsKey(track.getTrackIdent())){
          needToAdd = true;
        }
      }
    }
    return needToAdd;
  }
  
  
  /**
   * Unlike the not-cached check, this one asks PlaylistBaseTrack.isNeedToReDownload with the
   * loaded flag, so loaded tracks can still qualify.
   */
  protected boolean isOrderTrackNeedToReDownload(LinkedHashMap<String, DownloadingTrack> addedOrderTracks, PlaylistBaseTrack track) throws Throwable {
    ThreadType.checkNoVisualThread();    
    
    boolean needToAdd = false;
    if(track != null && TrackUtils.isAvailable(track, RuntimeCache.getInstance())){
      boolean needToReDownload = PlaylistBaseTrack.isNeedToReDownload(track, track.loaded);
      if (needToReDownload) {
        if(!addedOrderTracks.containsKey(track.getTrackIdent())){
          needToAdd = true;
        }
      }
    }
    return needToAdd;
  }

  
  protected BuildConfigHelper getBuildConfigHelper() {
    return BuildConfigHelper.getInstance();
  }


  /**
   * Announce tracks are judged against the stream cache from the database rather than the track's
   * loaded flag. Unavailable tracks, tracks needing no download, tracks held back by the retry
   * gate and duplicates are skipped, up to 10 tracks.
   */
  private LinkedHashMap<String, DownloadingTrack> addAdsToQueue(List<PlaylistBaseTrack> adTracks) throws Throwable {
    ThreadType.checkNoVisualThread();

    LinkedHashMap<String, DownloadingTrack> addedAdTracks = new LinkedHashMap<>();
    
    for(PlaylistBaseTrack track: adTracks){
      boolean available = TrackUtils.isAvailable(track, getRuntimeCache());
      if(!available){
        continue;
      }
      boolean cached = getDbApiRead().isStreamCached(track);
      boolean needToReDownload = PlaylistBaseTrack.isNeedToReDownload(track, cached);
      
      if(!needToReDownload){
        continue;
      }
      
      boolean enableToNextTryDownload = isEnableToNextTryDownload(track);
      if(!enableToNextTryDownload){
        continue;
      }
      
      //test dup
      if(addedAdTracks.containsKey(track.getTrackIdent())){
        continue;
      }
      
      DownloadingTrack downloadingTrack = new DownloadingTrack(track, DownloadQueueTrackEnum.ANNOUNCES);      
      addedAdTracks.put(track.getTrackIdent(), downloadingTrack);
      if(addedAdTracks.size() >= 10){
        break;
      }
    }
    return addedAdTracks;
  }


  /**
   * Walks the shared user list under its lock, reloading each track by ident to see its current
   * state. Entries that no longer need downloading are removed from the list for good. Eligible
   * ones stay in it, so they are offered again on every rebuild until downloaded. Scanning stops
   * at 10, leaving later entries unchecked this pass.
   */
  private LinkedHashMap<String, DownloadingTrack> addUserTracksToQueue() throws Throwable{
    ThreadType.checkNoVisualThread();
    LinkedHashMap<String, DownloadingTrack> userTracksResult = new LinkedHashMap<>();    
    synchronized (userQueueToDownloadModel) {
      List<PlaylistBaseTrack> userTracks = userQueueToDownloadModel.getObject();
      
      Iterator<PlaylistBaseTrack> iterator = userTracks.iterator();
      while(iterator.hasNext()){
        PlaylistBaseTrack track = iterator.next();
        
        //reload the track from db to get its current state
        track = getDbApiRead().getTrackByIdent(track.getTrackIdent());
        
        boolean enableToDownload = isEnableToDownloadUserTrack(track);
        if(!enableToDownload){
          iterator.remove();
          continue;
        }else{
          if(!userTracksResult.containsKey(track.getTrackIdent())){
            DownloadingTrack downloadingTrack = new DownloadingTrack(track, DownloadQueueTrackEnum.USER_QUEUE_TO_DOWNLOAD_MODEL);  
            userTracksResult.put(track.getTrackIdent(), downloadingTrack);  
          }          
        }
        
        if(userTracksResult.size() >= 10){
          break;
        }       
      }     
      userQueueToDownloadModel.setObject(userTracks);
      return userTracksResult;      
    }
  }
  
  
  /**
   * True when the track is available and PlaylistBaseTrack.isNeedToReDownload says so for its
   * loaded flag.
   */
  protected boolean isEnableToDownloadUserTrack(PlaylistBaseTrack track) throws Throwable {
    ThreadType.checkNoVisualThread();
    boolean enable = false;
    boolean available = TrackUtils.isAvailable(track, getRuntimeCache());
    if(available){
      boolean cached = track.loaded;
      boolean needToReDownload = PlaylistBaseTrack.isNeedToReDownload(track, cached);
      if(needToReDownload){
        enable = true;
      }
    }
    return enable;
  }
  
  
  /**
   * Orders by ascending server id; if either order or either server id is null, the comparison
   * returns 0.
   */
  private static Comparator<AudioOrder> createAudioOrderServerIdComparator(){
    final Comparator<AudioOrder> threadComparator = new Comparator<AudioOrder>(){
      @Override
      public int compare(AudioOrder o1, AudioOrder o2) {
        int result = 0;
        if(o1 != null && o2 != null){
          Long serverId1 = o1.getServerId();
          Long serverId2 = o2.getServerId();
          if(serverId1 != null && serverId2 != null){
            result = Long.compare(serverId1, serverId2);
          }          
        }
        return result;
      }
    };
    return threadComparator;
  }
  
  
  /**
   * VIP orders come before the rest, each group sorted by server id. Example: (vip, 5), (plain,
   * 1), (vip, 2) become (vip, 2), (vip, 5), (plain, 1).
   */
  protected List<AudioOrder> sortAudioOrderList(List<AudioOrder> audioOrderList){
    List<AudioOrder> sortedResult = new ArrayList<>();
    
    if(!CollectionUtilsFm.isEmpty(audioOrderList)){
      List<AudioOrder> vipAudioOrders = getSortedAudioOrdersByVip(audioOrderList, true);
      sortedResult.addAll(vipAudioOrders);
      
      List<AudioOrder> noVipAudioOrders = getSortedAudioOrdersByVip(audioOrderList, false);
      sortedResult.addAll(noVipAudioOrders);
    }
    return sortedResult;
  }
  
  
  /**
   * Takes only orders with the given vip flag, sorted by server id
   */
  protected List<AudioOrder> getSortedAudioOrdersByVip(List<AudioOrder> audioOrderList, boolean vip){
    // Collections.sort is stable, so orders that compare equal keep their input order.
    List<AudioOrder> result = new ArrayList<>();
    
    if(!CollectionUtilsFm.isEmpty(audioOrderList)){
      for(AudioOrder audioOrder: audioOrderList){
        if(audioOrder.isVip() == vip){
          result.add(audioOrder);
        }
      }
      Collections.sort(result, AUDIO_ORDER_SERVER_ID_COMPARATOR);
    }
    
    return result;
  }
  
  /**
   * Returns the first track whose ident equals the order's, or null when nothing matches or either
   * input is empty or null.
   */
  protected PlaylistBaseTrack 
    getTrackByAudioOrder(List<PlaylistBaseTrack> orderTracks, AudioOrder audioOrder){
    PlaylistBaseTrack result = null;
    if(!CollectionUtilsFm.isEmpty(orderTracks) && audioOrder != null){
      for(PlaylistBaseTrack track: orderTracks){
        if(ObjectUtils.nullSafeEquals(track.getTrackIdent(), audioOrder.getTrackIdent())){
          result = track;
          break;
        }
      }
    }  
    return result;
  }
  
  
  /**
   * Queues a marker and wakes the worker. The value itself does not steer the rebuild, and any
   * errors are only logged.
   */
  public void addEventToReBuild(){
    try {      
      synchronized (eventQueueModel) {
        eventQueueModel.getObject().add(0);
      }
      //wakeup
      wakeUpSwingWorkerMonitor();  
    } catch (Exception ex) {
      getAppLogger().logError(TAG, "", ex);
    }    
  }
  
  /**
   * These accessors resolve the database, player and app manager through their providers on every
   * call instead of caching them, and subclasses can override them.
   */
  protected DbApiRead getDbApiRead() {
    return getDbApi().getDbApiRead();
  }
  
  protected DbApiWrite getDbApiWrite() {
    return getDbApi().getDbApiWrite();
  }
  
  protected DbApi getDbApi(){
    return Provider.getAppWrapper().getDbApi();
  }
  
  protected CustomPlayer getCustomPlayer(){
    return  Provider.getAppWrapper().getPlayer();
  }
  
  protected IAppManager getAppManager(){
    return QhModuleInitializer.getInstance().getAppManager();
  }
  
  /**
   * A track may be retried while its failure count is at most the configured maximum and the last
   * failure time plus the minimum interval lies in the past. Example: maximum 3, interval 10
   * minutes, count 3, last failure at 12:00 makes the track eligible after 12:10. Debug details
   * are logged on each evaluation.
   */
  protected boolean isEnableToNextTryDownload(PlaylistBaseTrack playlistBaseTrack){
    boolean enable = false;
    if(playlistBaseTrack != null){
      int maxCountWrongDownloadTimes = Config.getInstance().getMaxCountWrongDownloadTimes();
      if(playlistBaseTrack.countWrongDownloadTimes <= maxCountWrongDownloadTimes){
        int minWrongDownloadingIntervalMinutes = Config.getInstance().getMinWrongDownloadingIntervalMinutes();
        
        DateTime lastTimeToTryDownload = new DateTime(new Date(playlistBaseTrack.wrongDownloadTime));
        
        DateTime nextTimeToTryDownload = lastTimeToTryDownload.withFieldAdded(DurationFieldType.minutes(), minWrongDownloadingIntervalMinutes);
        
        boolean nextTimeLessThanNowTime = 
            nextTimeToTryDownload.isBeforeNow();
        //send debug                
        addDebugInfoForIsEnableToNextTryDownloadAsSafe(playlistBaseTrack, maxCountWrongDownloadTimes, minWrongDownloadingIntervalMinutes, lastTimeToTryDownload,
            nextTimeToTryDownload, nextTimeLessThanNowTime);

        if (nextTimeLessThanNowTime) {
          enable = true;
        }
      }
    }
    return enable;
  }
  
  
  /**
   * Builds a multi-line summary for the spam log; a failure while logging is caught and logged, so
   * the retry check never fails because of it.
   */
  protected void addDebugInfoForIsEnableToNextTryDownloadAsSafe(PlaylistBaseTrack playlistBaseTrack,
      int maxCountWrongDownloadTimes, int minWrongDownloadingIntervalMinutes, DateTime lastTimeToTryDownload,
      DateTime nextTimeToTryDownload, boolean nextTimeLessThanNowTime) {
    try {      
      StringBuilder sb = new StringBuilder();
      sb.append("isEnableToNextTryDownload: " + playlistBaseTrack.artist + " - " + playlistBaseTrack.name);
      sb.append("\n").append("maxCountWrongDownloadTimes = " +                maxCountWrongDownloadTimes);
      sb.append("\n").append("minWrongDownloadingIntervalMinutes = " + minWrongDownloadingIntervalMinutes);
      sb.append("\n").append("playlistBaseTrack.countWrongDownloadTimes = " + playlistBaseTrack.countWrongDownloadTimes);
      sb.append("\n").append("lastTimeToTryDownload = " + lastTimeToTryDownload);
      sb.append("\n").append("nextTimeToTryDownload = " + nextTimeToTryDownload);
      sb.append("\n").append("nextTimeLessThanNowTime = " + nextTimeLessThanNowTime);
      getAppLogger().infoForSpamLog(TAG, sb.toString(), null);
    } catch (Throwable ex) {
      getAppLogger().logError(TAG, "", ex);
    }    
  }
  
  
  /**
   * Removes, in place, the tracks that isEnableToDownloadUserTrack rejects, and returns the same
   * list, so the caller's list must allow removal.
   */
  protected List<PlaylistBaseTrack> filterUnAvailableTracksBeforeAdding(List<PlaylistBaseTrack> tracks) throws Throwable{
    ThreadType.checkNoVisualThread();
    if(!CollectionUtilsFm.isEmpty(tracks)){
      Iterator<PlaylistBaseTrack> iterator = tracks.iterator();
      while(iterator.hasNext()){
        PlaylistBaseTrack track = iterator.next();
        boolean enableToDownload = isEnableToDownloadUserTrack(track);
        if(!enableToDownload){
          iterator.remove();
        }
      }
    }
    return tracks;
  }
  
  
  //public methods for interactions with userQueueToDownloadModel
  public void clearUserQueueToDownloadModel() {
    // Uses the same lock as addUserTracksToQueue, so clearing never overlaps a rebuild's scan.
    synchronized (userQueueToDownloadModel) {
      userQueueToDownloadModel.getObject().clear();
    }
  }
  
  /**
   * Filters first, then puts the tracks at the head or tail of the shared list. Duplicates are not
   * checked here; addUserTracksToQueue drops repeated idents when it reads the list.
   */
  public List<PlaylistBaseTrack> addUserTracksToDownloadModel(List<PlaylistBaseTrack> tracks, boolean addFirst) throws Throwable{
    ThreadType.checkNoVisualThread();    
    synchronized (userQueueToDownloadModel) {
      tracks = filterUnAvailableTracksBeforeAdding(tracks);
      if(addFirst){
        userQueueToDownloadModel.getObject().addAll(0, tracks);  
      }else{
        userQueueToDownloadModel.getObject().addAll(tracks);  
      }
      
    }
    return tracks;
  }
  
  
  /**
   * Returns a new list of the ideal-queue tracks whose base track passes the retry gate; the input
   * list is left as is.
   */
  protected List<IdealQueueTrack> filterIdealQueueToExcludeOutRangeErrors(List<IdealQueueTrack> idealQueueTracks)
      throws Throwable {
    ThreadType.checkNoVisualThread();
    List<IdealQueueTrack> result = new ArrayList<>();
    if (!CollectionUtilsFm.isEmpty(idealQueueTracks)) {
      
      for(IdealQueueTrack idealQueueTrack: idealQueueTracks){
        boolean enableToNextTryDownload = isEnableToNextTryDownload(idealQueueTrack.getPlaylistBaseTrack());
        if (enableToNextTryDownload) {
          result.add(idealQueueTrack);
        }
      }
    }    
    return result;
  }


  protected QhModuleInitializer getQhModuleInitializer() {
    return QhModuleInitializer.getInstance();
  }
  
  protected ObjectMapper getObjectMapper(){
    return Provider.getAppWrapper().getJacksonMapper();
  }

  
  /**
   * Exposes the 900-second look-ahead window to other classes.
   */
  public static int getBuildDownloadQueueEndTimeDelaySec() {
    return BUILD_DOWNLOAD_QUEUE_END_TIME_DELAY_SEC;
  }


}
