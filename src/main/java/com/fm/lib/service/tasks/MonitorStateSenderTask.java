/*
 * Runs a background worker that periodically gathers player, cache, storage, time-zone and
 * audio-device status into a MonitorInfo and sends it to the server through the app wrapper's API
 * client; it restarts the whole app when the player repeatedly looks dead. One shared instance is
 * created lazily by getInstance and registered with BackgroundTaskManager, and addEvent queues a
 * request and wakes the worker. Each pass of swingWorkerProc calls doWork, which builds and sends
 * a report and then runs the responsiveness check, at least once and again for each queued event.
 * It then sleeps 30 or 60 seconds. Static counters carry consecutive failed checks across passes
 * until a restart or a healthy check resets them.
 */
package com.fm.lib.service.tasks;

import com.fm.cache.provider.CacheInfoProvider;
import com.fm.core.AudioDeviceInfo;
import com.fm.core.BuildConfigHelper;
import com.fm.core.PlayerTrack;
import com.fm.core.QualityOptions;
import com.fm.core.TotalMainQTrack;
import com.fm.core.Version;
import com.fm.core.WorkFlags;
import com.fm.core.enums.AppCloseSource;
import com.fm.core.enums.ContentQualityEnum;
import com.fm.core.enums.ContentType;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.AppWrapper;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.core.BackTrackInfo;
import com.fm.lib.core.MainTrackInfo;
import com.fm.lib.exception.AppNotInitializedException;
import com.fm.lib.platform.Interfaces.AudioManagerWrapper;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.player.VideoPlayerPresenter;
import com.fm.lib.service.BackgroundTaskManager;
import com.fm.lib.utils.ApplicationAlerts;
import com.fm.lib.utils.formatters.LastDatetimeFormatter;
import com.fm.libcore4all.core.LastErrorInLoggerInfo;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.VisualUtils;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

/**
 * This thread sends information about the player status
 */
public abstract class MonitorStateSenderTask extends BaseSwingWorkerProvider
{
    private static final String TAG = MonitorStateSenderTask.class.getSimpleName();
  
    /**
     * Key under which register files the singleton with BackgroundTaskManager;
     * getCurrThreadNameBeginPart returns the same text as a literal.
     */
    private static final String TASK_ID = "FMTHREADS.ACTION_SEND_MONITOR_INFO";
    
    /**
     * Sleep between worker passes; determineWorkingIntervalMs switches to the 30-second value
     * below while audio orders are enabled in RuntimeCache.
     */
    private static final int UPDATE_MONITOR_INTERVAL_DEFAULT_MS = 60000;
    private static final int UPDATE_MONITOR_INTERVAL_WHEN_ORDER_MS = 30000;

    /**
     * Codes sent in MonitorInfo.playerState and playerBackState; UNKNOWN_ERROR also serves as
     * playerErrStatus whenever the logger holds an error message, and the two error codes plus
     * PAUSE make buildMonitorInfo refuse audio orders.
     */
    private static final int PLAYER_STATE_UNKNOWN_ERROR = -2;
    private static final int PLAYER_STATE_ERROR = -1;
    private static final int PLAYER_STATE_EMPTY = 0;
    private static final int PLAYER_STATE_PAUSE = 1;
    private static final int PLAYER_STATE_PLAY = 2;
    
    /**
     * Reported while a player exists but has no current track yet.
     */
    private static final int PLAYER_STATE_INITIALIZATION = 3;
    
    /**
     * Consecutive failed checks tolerated before checkPlayerResponding asks for an app restart;
     * with the 60-second interval and no queued events, the third miss comes roughly two minutes
     * after the first.
     */
    private static final int TRY_COUNT_PLAYER_IS_NULL = 3;
    private static final int TRY_COUNT_PLAYER_NO_MUSIC = 3;

    /**
     * Static, so these counts outlive reset() and a new instance; a healthy check of the same kind
     * or processPlayerNotResponding sets them back to zero.
     */
    private static int tryPlayerIsNull = 0;
    private static int tryPlayerNoMusic = 0;
    
    
    /**
     * Fetched from the platform wrapper when the instance is built; checkSoundOutput asks it
     * whether music is active, and both the state report and the responsiveness check depend on
     * that answer.
     */
    private AudioManagerWrapper audioManager 
            = Provider.getPlatformWrapper().getAudioManager();
    
    /**
     * Pending event codes; every access synchronizes on this Model object, and poll keeps only the
     * first entry per pass.
     */
    private volatile Model<List<Integer>> eventQueueModel 
            = new Model<>(new ArrayList<Integer>());
     
    /**
     * Holder for the lazily created singleton; its own monitor guards creation in getInstance and
     * teardown in reset.
     */
    private static volatile Model<MonitorStateSenderTask> monitorStateSenderTaskModel 
            = new Model<>(null);
    
    
    /**
     * Calls getInstance, so registering also creates the instance if none exists yet.
     */
    public static void register() {
        BackgroundTaskManager.registerTaskInstance(TASK_ID, getInstance());
    }

    /**
     * Creates the instance on the first call as an anonymous subclass, because the class is
     * abstract, supplying getAppLogger from Provider; later calls return that same object until
     * reset clears the holder.
     */
    public static MonitorStateSenderTask getInstance()
    {
        synchronized (monitorStateSenderTaskModel) 
        {
            if(monitorStateSenderTaskModel.getObject() == null) 
            {
                monitorStateSenderTaskModel.setObject(new MonitorStateSenderTask() {
                    @Override
                    public IAppLogger getAppLogger()
                    {
                        return Provider.getAppLogger();
                    }
                });
            }
        
            return monitorStateSenderTaskModel.getObject();
        }
    }    

    /**
     * Must not run on the UI thread; stops the current worker, if any, and clears the holder so
     * the next getInstance builds a fresh instance.
     */
    public static MonitorStateSenderTask reset() throws Throwable
    {
        ThreadType.checkNoVisualThread();
        
        synchronized (monitorStateSenderTaskModel) 
        {
            if(monitorStateSenderTaskModel.getObject() != null)
                monitorStateSenderTaskModel.getObject().stopThread();
            
            monitorStateSenderTaskModel.setObject(null);
        
            return monitorStateSenderTaskModel.getObject();
        }            
    }

    /**
     * Private, so instances come only from the anonymous subclass in getInstance.
     */
    private MonitorStateSenderTask() {
      
    }
    
    @Override
    public String getCurrThreadNameBeginPart() {
        return "FMTHREADS.ACTION_SEND_MONITOR_INFO";
    }

    /**
     * Before looping, counts down the shared started latch so code waiting on it learns this
     * worker has entered its working state.
     */
    @Override
    protected void swingWorkerProc() {
        boolean exit = false;

        //Сообщаем, что поток перешел в рабочее состояние.
        ((CountDownLatch) allThreadsThrustStarted.getObject()).countDown();
        
        // The loop ends only when needToCancelSwingWorker reports cancellation; a
        // HandledStopThreadException does not end it, and any other Throwable goes to the
        // base-class handler with a 5000 ms pause before the next pass.
        while(exit == false) {
            try {
                exit = needToCancelSwingWorker(swingWorker);

                if(!exit) {
                    // Stop requests are checked before the work and again before sleeping, so a
                    // stop is noticed without waiting out a full interval.
                    throwHandledStopThreadExceptionIfNecessary();

                    //Логика.
                    doWork();
                    throwHandledStopThreadExceptionIfNecessary();

                    //Уходим в спячку для следующего тика.

                    long intervalMs = determineWorkingIntervalMs();
                    
                    // The interval is recomputed every pass, so enabling audio orders in
                    // RuntimeCache changes the pace from 60 to 30 seconds at the next sleep.
                    sleepMonitor(swingWorkerMonitor, intervalMs);
                }
            }
            catch(HandledStopThreadException ex1) {
                ((CountDownLatch) waiterUntilInterrupted.getObject()).countDown();
                // On a stop request, counts down the shared interrupted latch so a waiter sees
                // this worker stopped, then calls the safe monitor sleep with 300000 ms (five
                // minutes) before the loop checks cancellation again.
                getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");//NON-NLS
                
                sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 300000); //5минут спать для ex1
            }
            catch(Throwable ex) {
                processErrorAndsleepAfterThrowInMainProcedures(ex, 5000);
            }

        }
    }
    
    /**
     * Example: with isEnableAudioOrder true the worker reports every 30000 ms, otherwise every
     * 60000 ms; the flag is read fresh on each call.
     */
    protected long determineWorkingIntervalMs() {
        long interval = UPDATE_MONITOR_INTERVAL_DEFAULT_MS;
        
        boolean audioOrderEnabled = RuntimeCache.getInstance().isEnableAudioOrder();
        
        if(audioOrderEnabled)
            interval = UPDATE_MONITOR_INTERVAL_WHEN_ORDER_MS;
        
        return interval;        
    }

    /**
     * Processes at least once per call: the first poll may return null, and that null pass still
     * builds, sends and checks. While polls keep returning events it repeats, with
     * sleepForStandardInterval between passes, so events queued during a pass cause another send
     * before the long sleep. Only whether the event is null matters; its value is never read.
     */
    protected void doWork() throws Throwable {
        throwHandledStopThreadExceptionIfNecessary();

        boolean exit = false;
        Integer event = null;
        do {
            event = poll();
            throwHandledStopThreadExceptionIfNecessary();
            
            processNextEventWithNullCheck(event);
            
            throwHandledStopThreadExceptionIfNecessary();
            
            sleepForStandardInterval();
            
            if(event == null || needToCancelSwingWorker(swingWorker))
            exit = true;

        } while (exit == false);
    }   
    
    /**
     * Returns the oldest queued code and clears the whole list, so five addEvent calls between
     * passes yield one extra pass, not five. Returns null on an empty list; a queued null looks
     * the same as an empty queue to doWork.
     */
    protected Integer poll() {
        Integer result = null;
        
        synchronized (eventQueueModel) 
        {
            List<Integer> eventQueue = eventQueueModel.getObject();
            if(!CollectionUtilsFm.isEmpty(eventQueue)) 
            {
                result = eventQueue.get(0);
                eventQueue.clear(); //берется только одна команда, остальные из очереди отбрасываются
                eventQueueModel.setObject(eventQueue);
            }
        }
        
        return result;
    }
    
    /**
     * Appends under the queue lock, then wakes the worker's monitor; an Exception from either step
     * is logged, not rethrown to the caller.
     */
    public void addEvent(Integer event)
    {
        try
        {
            synchronized (eventQueueModel)
            {
                eventQueueModel.getObject().add(event);
            }

            wakeUpSwingWorkerMonitor();            
        }
        catch(Exception ex)
        {
            getAppLogger().logError(TAG, "", ex);
        }        
    }
    
    /**
     * Both guards return before anything is sent and before the responsiveness check, so an
     * uninitialized app or an empty session key never leads to a restart from here. A failure
     * while building or sending is only logged, and the player check still runs afterward.
     */
    protected void processNextEventWithNullCheck(Integer event) throws Throwable
    {
        ThreadType.checkNoVisualThread();
        
        boolean appInited = AppManager.getInstance().initialized();
        if (!appInited) 
        {
            getAppLogger().logError(TAG, "send monitor info failed", new AppNotInitializedException()); //NON-NLS
            return;
        }

        String key = Provider.getAppWrapper().getPrivateSession().key;
        if (StringUtils.isEmpty(key)) {
            Exception ex = new Exception("App is initialized, but Key is empty ! How it possible ???");
            getAppLogger().logError(TAG, "", ex); //NON-NLS

            return;
        }

        try {
            MonitorInfo info = buildMonitorInfo();
            // send to server
            getAppWrapper().getApiClient().sendMonitorInfo(info);
        } catch (Throwable ex) {
            //сбор или отправка информации монитора провалились
            getAppLogger().logError(TAG, "send monitor info failed", ex); //NON-NLS
        }

        //Слежение за отзывчивостью плеера с полным перезапуском приложения в случае проблем
        boolean hasPlayerNotResponding = checkPlayerResponding();

        // checkPlayerResponding returns true while the player is acceptable, so true returns here;
        // false comes only after three consecutive failures of one kind and falls through to the
        // full app restart.
        if (hasPlayerNotResponding) {
            return;
        }

        //если мы попали сюда, то принято решение о полном перезапуске приложения
        processPlayerNotResponding();
    }

    /**
     * These accessors are protected and non-final, so a subclass can replace where the app
     * wrapper, database reader and runtime cache come from.
     */
    protected AppWrapper getAppWrapper() {
         return Provider.getAppWrapper();
    }

    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

    protected DbApi getDbApi() {
        return Provider.getAppWrapper().getDbApi();
    }

    protected DbApiRead getDbApiRead() {
        return getDbApi().getDbApiRead();
    }

    protected DbApiWrite getDbApiWrite() {
        return getDbApi().getDbApiWrite();
    }

    public static VisualUtils getVisualUtils() {
        return Provider.getPlatformWrapper().getVisualUtils();
    }
 
    /**
     * A new formatter on each call, so no SimpleDateFormat instance is shared between threads; the
     * output uses the JVM default time zone and carries no zone suffix.
     */
    private String formatSystemTime(Date value) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(value);
    }

    //Слежение за отзывчивостью плеера; false - плеер не отвечает и приложение нужно перезапустить
    private boolean checkPlayerResponding()  throws Throwable 
    {
        ThreadType.checkNoVisualThread();
        
        // Starts as true (player acceptable) and becomes false only when a counter reaches its
        // limit. Example: a null player on three passes in a row gives counts 1, 2 and 3, and the
        // third logs a crash and returns false; a non-null player in between resets the null count
        // to 0.
        boolean notRespondingResult = true;

        CustomPlayer customPlayer = getCustomPlayer();
        if (customPlayer == null) {
            //*** Player IS NULL, START *****
            tryPlayerIsNull++;

            String error = String.format("Provider.getAppWrapper().getPlayer() is null, player not appStarted [try %d]", tryPlayerIsNull); //NON-NLS

            if (tryPlayerIsNull >= TRY_COUNT_PLAYER_IS_NULL) {
                crashLog(error);
                notRespondingResult = false;
            }
            //*** Player IS NULL, FINISH *****
        } else {
            tryPlayerIsNull = 0;

            //теперь будем проверять, дает ли плеер аудио сигнал
            String currentTrackName = getCurrentTrackName(customPlayer);
            long currentPlayerPosition = customPlayer.getCurrentTimeMsec();

            boolean hasPlayerNotPlayButItsOk = false;

            // When the player reports a state in which silence is expected, the no-music count
            // resets and the audio system is not consulted.
            boolean checkStateResult = customPlayer.checkSomePlayerStateInRespondingsTest();
            if (checkStateResult)
                hasPlayerNotPlayButItsOk = true;

            if (hasPlayerNotPlayButItsOk) {
                getAppLogger().info(TAG, "player not playing mode: " + getPlayerTrackLog(currentTrackName, currentPlayerPosition)); //NON-NLS
                tryPlayerNoMusic = 0; //обнуляем счетчик
            } else {
                // Otherwise the player must show active music output; three consecutive silent
                // results trigger the restart, and any active result resets the count.
                boolean soundOutput = checkSoundOutput();

                if (soundOutput == false) {
                    tryPlayerNoMusic++;

                    String error = String.format("player not playing, AudioManager no music [try %d]", tryPlayerNoMusic) + "\n" + getPlayerTrackLog(currentTrackName, currentPlayerPosition); //NON-NLS

                    if (tryPlayerNoMusic >= TRY_COUNT_PLAYER_NO_MUSIC) {
                        crashLog(error);
                        notRespondingResult = false;
                    }
                } else {
                    tryPlayerNoMusic = 0;
                }
            }
        }
        
        return notRespondingResult;
    }

    /**
     * Clears both counters before asking for the restart, records a crash entry, then asks
     * AppManager to restart with this class's close source and 500 as the second argument.
     */
    private void processPlayerNotResponding() {
        tryPlayerNoMusic = 0; //обнуляем счетчик
        tryPlayerIsNull = 0; //обнуляем счетчик

        Exception exception = new Exception("processPlayerNotResponding");
        Provider.crashLogAsSafe(TAG, exception);

        AppManager.getInstance().restartApp(AppCloseSource.monitorStateSenderTask_processPlayerNotResponding, 500);
    }

    /**
     * Both overloads record under the fixed tag checkPlayerResponding rather than TAG.
     */
    private void crashLog(String error) {
        Exception e = new Exception(error);
        crashLog(e);
    }

    private void crashLog(Exception e) {
        Provider.crashLogAsSafe("checkPlayerResponding", e);
    }

    private boolean checkSoundOutput() {
        return audioManager.isMusicActive();
    }

    /**
     * Example: a position of 125400 ms prints as 125 sec, because integer division truncates.
     */
    private String getPlayerTrackLog(String track, long playerPosition) {
        return String.format("track [%s], position %d sec", track, playerPosition / 1000); //NON-NLS
    }

    /**
     * The checks run in order, so a blocked player reads blocked even if it is also stopped. The
     * two null results cover a missing current track and a track holder without track data.
     */
    private String getCurrentTrackName(CustomPlayer player) {
        if (player.isBlocked())
            return "blocked...";

        if (player.isStopped())
            return "stopped...";

        if (player.isSilenceMode())
            return "silence mode...";

        if (!player.isPlaying())
            return "paused...";

        TotalMainQTrack totalMainQTrack = player.getCurrentTrack();
        //плеер может еще не успеть переключиться на следующий трек

        if (totalMainQTrack == null)
            return "null";

        PlayerTrack playerTrack = totalMainQTrack.getPlayerTrack();
        if (playerTrack == null || playerTrack.track == null)
            return "null";

        return playerTrack.track.name;
    }

    protected CustomPlayer getCustomPlayer() {
        return Provider.getAppWrapper().getPlayer();
    }

    /**
     * Walks the wrapper, main presenter and main view and returns null if any link is missing;
     * that null then reaches BackTrackInfo and getPlayerBackState.
     */
    protected VideoPlayerPresenter getVideoPlayerPresenter(){
        VideoPlayerPresenter videoPlayerPresenter = null;
        AppWrapper appWrapper = Provider.getAppWrapper();
        if( appWrapper != null
            && appWrapper.getMainPresenter() != null
            && appWrapper.getMainPresenter().getMainView() != null){
            videoPlayerPresenter =
                    appWrapper.getMainPresenter().getMainView().getVideoPlayerPresenter();
        }
        return videoPlayerPresenter;
    }

    /**
     * Must run off the UI thread. Fills the report from fresh reads of player, logger, database,
     * cache, clock and audio device. A failure in a step without its own try propagates to
     * processNextEventWithNullCheck, which logs it and skips the send.
     */
    private MonitorInfo buildMonitorInfo() throws Throwable {
        ThreadType.checkNoVisualThread();
        
        MonitorInfo info = new MonitorInfo();

        CustomPlayer customPlayer = getCustomPlayer();
        VideoPlayerPresenter videoPlayerPresenter = getVideoPlayerPresenter();

        info.playerState = getPlayerState(customPlayer);
        info.playerStateCode = getPlayerStateCode(customPlayer);
        info.osInfo = Provider.getPlatformWrapper().getSystem().getOsInfo();


        info.currentTrack = new MainTrackInfo(customPlayer);
        info.currentBackTrack = new BackTrackInfo(videoPlayerPresenter);

        if(customPlayer != null && customPlayer.getCurrentTrack() != null) {
            info.currentTrackType = customPlayer.getCurrentTrack().getPlayerTrack().getTrack().getContentType().getName();
        }
        else{
            info.currentTrackType = ContentType.UNKNOWN.getName();
        }

        info.playerBackState = getPlayerBackState(videoPlayerPresenter);

        LastErrorInLoggerInfo lastErrorInLoggerInfo = getAppLogger().getLastErrorInLoggerInfo();
        if (lastErrorInLoggerInfo == null) {
            info.playerErrMessage = "";
        } else {
            info.playerErrMessage = lastErrorInLoggerInfo.getLastError();
        }

        // The status is 0 only when the message equals the empty string, and -2 for any other
        // value. errorTime is filled only for a non-empty message, using the logger's recorded
        // error time.
        info.playerErrStatus = Objects.equals(info.playerErrMessage, "") ? 0 : PLAYER_STATE_UNKNOWN_ERROR;

        if (!StringUtils.isEmpty(info.playerErrMessage)) {
            info.errorTime = formatSystemTime(new Date(lastErrorInLoggerInfo.getLastErrorTime()));
        }

        // Zero from the lookup means no record or a failed read, and leaves lastAnnounceUpdateTime
        // empty.
        long lastAnnounceUpdateTimeLong = getLastAnnounceUpdateTimeIntoDatabase();
        if (lastAnnounceUpdateTimeLong != 0) {
            info.lastAnnounceUpdateTime = formatSystemTime(new Date(lastAnnounceUpdateTimeLong));
        }

        // A new CacheInfoProvider for each report; cacheErrMessage comes from a call that also
        // updates the application alerts for the same cache state.
        CacheInfoProvider cacheInfo = new CacheInfoProvider();

        info.cacheState = cacheInfo.getCacheStateForMonitorStateSenderTask();
        info.cacheErrType = cacheInfo.getCacheState().getId();
        info.cacheErrMessage = ApplicationAlerts.getCacheStateErrAndUpdateAlerts(cacheInfo.getCacheState());

        info.allocatedSize = formatSizeMb(cacheInfo.allocatedSizeForCacheFolder);  // storage allocated for the cache folder, in MB
        info.availableSize = formatSizeMb(cacheInfo.availableSizeForCacheFolder); // storage available for the cache folder, in MB
        info.freeSize = formatSizeMb(cacheInfo.freeSizeForCacheFolder);  // free storage in the cache folder allocation, in MB
        info.usedSize = formatSizeMb(cacheInfo.usedSizeForCacheFolder);  // storage used in the cache folder allocation, in MB
        info.diskFreeSize = formatSizeMb(cacheInfo.diskFreeSize); // disk free space, in MB
        info.totalTrackSize = formatSizeMb(cacheInfo.totalTrackSize); // total size of tracks, in MB
        info.cachedTrackSize = formatSizeMb(cacheInfo.allCcachedTrackSize); // size of cached tracks, in MB

        info.upTimeMsec = AppManager.getInstance().getUpTime();  // время от старта приложения
        info.upTimeString = LastDatetimeFormatter.format(info.upTimeMsec); // время от старта приложения - в человекочитаемом формате

        // time zones give difference between local time and GMT
        Calendar cal = Calendar.getInstance();
        info.realTimeZone = cal.getTimeZone().getID();  // "Europe/Moscow"
        info.realTimeZoneOffSet = getRealTimeZoneOffSet();   // "3:00"

        AudioDeviceInfo deviceInfo = Provider.getPlatformWrapper().getAudioDeviceInfo();

        // Volume and mute stay empty strings when the platform does not support device info; jack
        // status and other info are copied either way.
        info.supportAudioDeviceInfo = deviceInfo.supportDeviceInfo ? 1 : 0;
        info.audioJackStatus = deviceInfo.jackStatus.getInt();
        if (deviceInfo.supportDeviceInfo) {
            info.audioDeviceVolume = String.valueOf(deviceInfo.volume);

            info.audioDeviceMute = deviceInfo.mute ? String.valueOf(1) : String.valueOf(0);
        }

        info.audioDeviceOtherInfo = deviceInfo.otherInfo;

        //информация, можно ли применять аудио-заказы в текущей версии приложения
        //для этой цели опрашиваем версию приложения на Android-платформе и на Windows-платформе
        Version currentVersion = new Version(BuildConfigHelper.getInstance().getVersionName());
        Version requiredVersion;
        // Minimum versions for audio orders: Windows has its own value, while Android and any
        // other OS share the other one.
        if (OSValidator.getInstance().isAndroid())
            requiredVersion = new Version("3.0.1.622");
        else if (OSValidator.getInstance().isWindows())
            requiredVersion = new Version("3.0.1.203");
        else
            requiredVersion = new Version("3.0.1.622");

        boolean audioOrderEnabled = RuntimeCache.getInstance().isEnableAudioOrder();

        // canAudioOrder keeps its default of 1 only when the version meets the minimum, the player
        // state is neither error code nor PAUSE, and audio orders are enabled. Example: a playing
        // player on an older version still reports 0, while INITIALIZATION and PLAY both allow
        // orders.
        if (currentVersion.compareTo(requiredVersion) < 0 
                || info.playerState == PLAYER_STATE_ERROR 
                || info.playerState == PLAYER_STATE_UNKNOWN_ERROR 
                || info.playerState == PLAYER_STATE_PAUSE
                || audioOrderEnabled == false)
            info.canAudioOrder = 0;

        // Both helpers catch their own failures, so these two fields never abort the report.
        info.auxilaryDebugInfo = makeAuxilaryDebugInfoAsSafe();
        info.contentQualityDescr = makeContentQualityDescrAsSafe();

        return info;
    }

    /**
     * Joins the default, currValueBySS, server and actual audio quality names, separated by "; ".
     * Any failure is logged and yields an empty string, and the parts already built are dropped.
     */
    protected String makeContentQualityDescrAsSafe() {
        String result = "";

        try {
            ThreadType.checkNoVisualThread();

            StringBuilder sb = new StringBuilder("");

            QualityOptions qualityOptions = getRuntimeCache().getQualityOptions();

            ContentQualityEnum defaultVal = qualityOptions.getAudio().getDefaultValue();
            sb.append("defaultValue by init()-method = " + defaultVal.name()); //NON-NLS

            ContentQualityEnum currValueBySS = qualityOptions.getAudio().getCurrValueBySS();
            String devider = "; ";
            sb.append(devider).append("currValueBySS = " + currValueBySS.name()); //NON-NLS

            ContentQualityEnum currValueByServ = qualityOptions.getAudio().getCurrValueByServ();
            sb.append(devider).append("currValueByServer = " + currValueByServ.name()); //NON-NLS

            ContentQualityEnum actualQuality = qualityOptions.getAudio().getActualQuality();
            sb.append(devider).append("actualQuality = " + actualQuality.name()); //NON-NLS

            result = sb.toString();
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex); //NON-NLS
        }

        return result;
    }

    /**
     * Counts all application threads, and separately those whose name starts with the ExoPlayer
     * handler prefix, ignoring case. On failure the field carries the exception's text instead of
     * the counts.
     */
    protected String makeAuxilaryDebugInfoAsSafe() {
        String result = "";

        try {
            ThreadType.checkNoVisualThread();
            
            StringBuilder sb = new StringBuilder("");
            
            List<Thread> threads = ThreadUtils.getInstance().getAllThreadForApplication();
            threads = ConvertUtils.getInstance().convertNullToEmptyCollection(threads);

            int threadsCount = threads.size();

            String exoPlayerThreadName = "ExoPlayerImplInternal:Handler".toLowerCase(); //NON-NLS

            int exoPlayerThreadsCount = 0;

            for (Thread thread : threads) {
                if (thread.getName().toLowerCase().startsWith(exoPlayerThreadName)) {
                    exoPlayerThreadsCount++;
                }
            }

            String devider = "; \n";
            sb.append("threadsCount = " + threadsCount);
            sb.append(devider).append("exoPlayerThreadsCount = " + exoPlayerThreadsCount);

            result = sb.toString();
        } catch (Throwable ex) {
            String err = getConvertUtils().convertThrowableToString(ex);
            result = err;

            getAppLogger().logError(TAG, "", ex); //NON-NLS
        }

        return result;
    }

    protected RuntimeCache getRuntimeCache() {
        return RuntimeCache.getInstance();
    }

    /**
     * The first match wins. Because the track check comes before silence mode, a silent player
     * without a track reports INITIALIZATION. A player that is playing but has no active music
     * output falls through to UNKNOWN_ERROR, which also blocks audio orders.
     */
    private int getPlayerState(CustomPlayer player) {
        if (player != null) {
            if (player.isBlocked())
                return PLAYER_STATE_ERROR;

            if (player.isError())
                return PLAYER_STATE_UNKNOWN_ERROR;

            if (player.isStopped())
                return PLAYER_STATE_PAUSE;

            if (player.getCurrentTrack() == null){
                return PLAYER_STATE_INITIALIZATION;
            }

            if (player.isSilenceMode())
                return PLAYER_STATE_PLAY;

            if (!player.isPlaying())
                return PLAYER_STATE_PAUSE;

            if (checkSoundOutput())
                return PLAYER_STATE_PLAY;

            return PLAYER_STATE_UNKNOWN_ERROR;
        }

        return PLAYER_STATE_UNKNOWN_ERROR;
    }

    /**
     * UNKNOWN_ERROR covers both a missing presenter and an isPlaying call that threw; otherwise
     * the result is PLAY or EMPTY.
     */
    private int getPlayerBackState(VideoPlayerPresenter videoPlayerPresenter){
        int result = PLAYER_STATE_UNKNOWN_ERROR;

        if(videoPlayerPresenter != null){
            try {
                if(videoPlayerPresenter.isPlaying()) {
                    result = PLAYER_STATE_PLAY;
                }
                else{
                    result = PLAYER_STATE_EMPTY;
                }
            }
            catch (Throwable t){
                getAppLogger().logError(TAG, "error during invoking videoPlayerPresenter.isPlaying()", t);
            }
        }

        return result;
    }


    /**
     * Text counterpart of getPlayerState with the same first-match order but no stopped check; a
     * playing player without active music keeps the initial "player no music".
     */
    private String getPlayerStateCode(CustomPlayer player) {
        String result = "player no music";

        if (player == null)
            result = "player is null";
        else if (player.isBlocked())
            result = "player is blocked";
        else if (player.isError())
            result = "player has error";
        else if (player.getCurrentTrack() == null)
            result = "player is initializing";
        else if (player.isSilenceMode())
            result = "player is silence mode";
        else if (!player.isPlaying())
            result = "player is paused";
        else if (checkSoundOutput())
            result = "playing...";

        return result;
    }

    //старое определение состояния player-a, без проверки инициализации текущего трека

    private int getPlayerStateOld(CustomPlayer player) {
        if (player != null) {
            if (player.isBlocked())
                return PLAYER_STATE_ERROR;

            if (player.isError())
                return PLAYER_STATE_UNKNOWN_ERROR;

            if (player.isStopped())
                return PLAYER_STATE_PAUSE;

            if (player.isSilenceMode())
                return PLAYER_STATE_PLAY;
            
            if (!player.isPlaying())
                return PLAYER_STATE_PAUSE;

            if (checkSoundOutput())
                return PLAYER_STATE_PLAY;

            return PLAYER_STATE_UNKNOWN_ERROR;
        }

        return PLAYER_STATE_UNKNOWN_ERROR;
    }

    private String getPlayerStateCodeOld(CustomPlayer player) {
        if (player == null)
            return "player is null";

        if (player.isBlocked())
            return "player is blocked";

        if (player.isError())
            return "player has error";

        if (player.isSilenceMode())
            return "player is silence mode";

        if (!player.isPlaying())
            return "player is paused";

        if (checkSoundOutput())
            return "playing...";

        return "player no music";
    }
    
     /**
      * Divides the raw offset by 60000 to get minutes, then prints whole hours and the absolute
      * remaining minutes. Examples: 19800000 ms gives 330 and 5:30, and -12600000 ms gives -210
      * and -3:30. Daylight saving time is not included, because getRawOffset excludes it.
      */
     private String getRealTimeZoneOffSet() {
        TimeZone tz = Calendar.getInstance().getTimeZone();

        long rawTime = tz.getRawOffset() / 60000;

        String rawTimeLine = String.format("%d:%02d", (rawTime / 60), Math.abs(rawTime % 60)); //NON-NLS
            
        return rawTimeLine;
    }

    /**
     * Reads only the first WorkFlags row; 0 means an empty result or a failed read, and a failure
     * is logged.
     */
    protected long getLastAnnounceUpdateTimeIntoDatabase() {
        long time = 0;
        try {
            List<WorkFlags> workFlags = getDbApiRead().getAllWorkFlags();
            if(!CollectionUtilsFm.isEmpty(workFlags))
                time = workFlags.get(0).getLastSuccessLastAnnounceUpdateTimeMs();
        }
        catch (Throwable ex)
        {
            Provider.getAppLogger().logError(TAG, "", ex);
        }

        return time;
    }

    /**
     * Integer division by 1048576 truncates: 3145728 gives 3 and 3000000 gives 2.
     */
    public int formatSizeMb(long value) {
        return (int) (value / (1024 * 1024));
    }

    /**
     * Inner class, so each instance is tied to the enclosing task. buildMonitorInfo fills it and
     * the API client sends it, with all sizes in whole MB from formatSizeMb.
     */
    public class MonitorInfo {
        public int playerState = 0;
        public int playerBackState = 0;
        public String playerStateCode = "";
        public String playerErrMessage = "";
        public int playerErrStatus;
        public String errorTime = "";
        public String lastAnnounceUpdateTime = "";
        public int cacheState;
        public int cacheErrType;
        public String cacheErrMessage = "";
        public int allocatedSize;
        public int availableSize;
        public int freeSize;
        public int usedSize;
        public int diskFreeSize; // disk free space, in MB
        public int totalTrackSize; // total size of tracks, in MB
        public int cachedTrackSize;
        public long upTimeMsec = 0;
        public String upTimeString = "";
        public String realTimeZoneOffSet = "";
        public String realTimeZone = "";
        public String osInfo = "";

        public String currentTrackType = "";

        public int supportAudioDeviceInfo;
        public int audioJackStatus;
        public String audioDeviceVolume = "";
        public String audioDeviceMute = "";
        public String audioDeviceOtherInfo = "";

        public MainTrackInfo currentTrack;

        public BackTrackInfo currentBackTrack;
        
        //1 - аудио-заказы можно делать, 0 - аудио-заказы принимать нельзя
        public int canAudioOrder = 1;

        public String auxilaryDebugInfo = "";

        public String contentQualityDescr = "";
    }
}
