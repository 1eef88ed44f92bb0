/*
 * Keeps the app's runtime state in memory: user profile, config and quality settings, playlists
 * without tracks, announce tracks, and the regular, background and service week schedules. Each
 * piece sits in its own holder object, and that holder is the lock for it. Data comes in from the
 * database through the Provider's DbApi or from the put methods. Most reads hand back copies, made
 * with SerializationUtils or cloneSchedule. Schedule reads pass through checkWeekSchedule, which
 * swaps an empty or malformed week for seven silence days. getWeekSchedule overlays the service
 * week onto the regular one while the current time is inside the service date window.
 */
package com.fm.lib.cache;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AnyPlaylist;
import com.fm.core.BuildConfigHelper;
import com.fm.core.ConfigSetting;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.QualityFtMappedVal;
import com.fm.core.QualityOptions;
import com.fm.core.QualitySettings;
import com.fm.core.RequestsToChangeContentQuality;
import com.fm.core.Schedule;
import com.fm.core.ScheduleBlock;
import com.fm.core.ScheduleBlocks;
import com.fm.core.SchedulesFtWrongFlag;
import com.fm.core.TrackCache;
import com.fm.core.UserProfile;
import com.fm.core.WeekSchedule;
import com.fm.core.WeekScheduleService;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.ContentQualityEnum;
import com.fm.core.enums.QualityContentType;
import com.fm.core.interfaces.IRuntimeCache;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.api.model.InitResponse;
import com.fm.lib.api.model.PrivateSession;
import com.fm.lib.api.service.Urls;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.core.PlayListComparator;
import com.fm.lib.core.QueuesContainer;
import com.fm.lib.provider.RuntimeCacheLoader;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.SerializationUtils;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.utils.CacheUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Shared through getInstance; IRuntimeCache is the interface other code sees.
 */
public class RuntimeCache implements IRuntimeCache {
    /**
     * Used as the tag in every logError call in this class.
     */
    private static final String    TAG = RuntimeCache.class.getName();

    /**
     * Passed as the caller name in updateParameterInConfigSettingsAsSafeWrapper's call to
     * updateParameterInConfigSettingsAsSafe.
     */
    public static final String updateParameterInConfigSettingsAsSafeWrapper_caller = "updateParameterInConfigSettingsAsSafeWrapper";

    /**
     * содержит в себе коллекцию track для блоков "announce"
     * */
    private volatile TrackCache                         announceTrackCache                                                    = new TrackCache();

    /**
     * все плейлисты (без треков)
     * */
    private volatile HashMap<String, AnyPlaylist>        allPlaylistsWOTracks                                                      =
            new HashMap<String, AnyPlaylist>();

    /**
     * Reads lock on this holder. It starts empty, so every isEnable* check and isVideoEnabled
     * returns false until a profile is put.
     */
    private volatile Model<UserProfile>                                           userProfileModel                                     = new Model<>(null);

    /**
     * Holds both the regular and the background week, and is the lock for both.
     */
    private final WeekSchedule                                                    weekSchedule                                         =
            new WeekSchedule();

    /**
     * Holds the service weeks together with their start and end seconds, and is the lock for them
     * and for the merge that reads them.
     */
    private final WeekScheduleService                                             weekServiceSchedule                                  =
            new WeekScheduleService();

    /**
     * Stays empty until reLoadConfigSettingsInBackThreadAsSafe stores a value read from the
     * database.
     */
    private final Model<ConfigSetting>                                        configSettingModel                                   = new Model<ConfigSetting>(null);
    /**
     * The QualitySettings inside is created only by reLoadQualityOptionsAsSafe. getQualityOptions
     * and both timestamp methods dereference it directly, so that reload has to run before any of
     * them.
     */
    private final Model<QualitySettings>                            qualitySettingsModel                                   = new Model<QualitySettings>(null);

    /**
     * Read only by getQualityValueOld, which falls back to "320" when this is null or empty.
     */
    private volatile String                               mappedQualityValueInOldAlgorithm                                      = null;

    /**
     * Filled by the first getInstance call.
     */
    private static volatile RuntimeCache       instance                                                              = null;
    /**
     * Значение указывает, что заполнение кэша в приложении в опверативной памяти, произошло успешно
     */
    private volatile boolean                            cacheLoaded                                  = false;



    /**
     * Creates the cache on the first call and returns that same object on every later call.
     */
    public static RuntimeCache getInstance() {
        if (instance == null) {
            instance = new RuntimeCache();
        }
        return instance;
    }

    /**
     * False until loadFromFileCache has run and its loader reported success.
     */
    public boolean cacheLoaded(){
        return cacheLoaded;
    }


    /**
     * Hands this instance to RuntimeCacheLoader, which fills the cache, and records its boolean
     * result as cacheLoaded.
     */
    public boolean loadFromFileCache() {
        RuntimeCacheLoader runtimeCacheLoader = new RuntimeCacheLoader(this);
        cacheLoaded = runtimeCacheLoader.execute();
        return cacheLoaded;
    }

    /**
     * The database read runs under the holder's lock. On the first call a QualitySettings is
     * created around the options. Later calls replace only the options, so the stored change
     * timestamp survives. The returned object is the one now cached, not a copy.
     */
    public QualityOptions reLoadQualityOptionsAsSafe(){
        QualityOptions result = null;
        synchronized (qualitySettingsModel) {
            result = getDbApiRead().getQualityOptionsAsSafe();
            if (qualitySettingsModel.getObject() == null) {
                QualitySettings qualitySettings = new QualitySettings();
                qualitySettings.setQualityOptions(result);
                qualitySettingsModel.setObject(qualitySettings);
            } else {
                qualitySettingsModel.getObject().setQualityOptions(result);
            }
        }
        return result;
    }

    /**
     * Needs reLoadQualityOptionsAsSafe to have created the QualitySettings first.
     */
    public void updateQualitySettingsChangeTimestampAsSafe(long changeTimestamp){
        synchronized (qualitySettingsModel) {
            qualitySettingsModel.getObject().setChangeTimestamp(changeTimestamp);
        }
    }

    /**
     * Any failure, including being called on the visual thread, is logged rather than thrown. The
     * finally block still returns whatever is cached, so a failed read yields the previous
     * settings, or null if none were loaded. When no DbApi exists, the cached value stays as it
     * was.
     */
    public ConfigSetting reLoadConfigSettingsInBackThreadAsSafe(){
        ConfigSetting configSettingResult = null;
        try{
            ThreadType.checkNoVisualThread();
            DbApi dbApi = Provider.getAppWrapper().getDbApi();
            if (dbApi != null){
                ConfigSetting configSetting =  dbApi.getDbApiRead().getConfigSettingAsSafe();
                setConfigSetting(configSetting);
            }
        }catch(Throwable ex){
            getAppLogger().logError(TAG,"",ex);
        }finally{
            configSettingResult = getConfigSetting();
        }
        return configSettingResult;
    }

    /**
     * Locking on the DbApiWrite object puts this write in the same queue as
     * deletePlaylistFromDbAndCache. The settings are reloaded before the lock is released, so the
     * cache already holds the new value when the next writer starts. The write result is returned
     * even if the reload fails, because the reload only logs.
     */
    public boolean updateParameterInConfigSettingsAsSafeWrapper(String parameter, Object value,boolean needSetToDefault){
        boolean successUpdated = false;
        synchronized (getDbApiWrite()){
            successUpdated = getDbApiWrite().updateParameterInConfigSettingsAsSafe(parameter,value,needSetToDefault,updateParameterInConfigSettingsAsSafeWrapper_caller);
            reLoadConfigSettingsInBackThreadAsSafe();
        }
        return successUpdated;
    }

    protected BuildConfigHelper getBuildConfigHelper(){
        return BuildConfigHelper.getInstance();
    }

    /**
     * All three must hold: video is enabled in the build, the app is not in streaming mode, and
     * the profile's services allow video. For example, with a build flag of true and streaming off
     * but no profile yet, the result is false.
     */
    public boolean isVideoEnabled() {
        boolean videoEnabled = false;
        boolean enableVideoContentByBuild = getBuildConfigHelper().isEnableVideoContent();
        if(enableVideoContentByBuild){
            boolean streamingMode = Config.getInstance().isStreamingMode();
            if (!streamingMode) {
                synchronized (userProfileModel) {
                    UserProfile userProfile = userProfileModel.getObject();
                    if (userProfile != null
                            && userProfile.getServices().videoEnabled()
                            && !Config.getInstance().isStreamingMode())
                        videoEnabled = true;
                }
            }
        }
        return videoEnabled;
    }

    public boolean isWeekScheduleBackVideoEmpty() {
        // Reads through getInstance rather than this, and returns false at the first day that has
        // any main block.
        for (Schedule s : RuntimeCache.getInstance().getWeekBackgroundSchedule())
            if (s.scheduleBlocks.main.size() > 0)
                return false;

        return true;
    }

    /**
     * Null is accepted and clears the profile, after which the feature checks return false.
     */
    public void putUserProfile(UserProfile newUserProfile) {
        userProfileModel.setObject(newUserProfile);
    }

    public UserProfile getProfile() {
        UserProfile result = null;
        synchronized (userProfileModel) {
            result = userProfileModel.getObject();
        }
        return result;
    }

    protected SerializationUtils getSerializationUtils(){
        return SerializationUtils.getInstance();
    }

    /**
     * Each playlist is deep-copied while the map is locked, so callers can change the copies
     * freely. If any copy throws, the error is logged and the copies made so far are returned,
     * possibly none. The order follows the HashMap and is unsorted.
     */
    public List<AnyPlaylist> getAllPlaylistsClone() {
        List<AnyPlaylist> result = new ArrayList<AnyPlaylist>();
        try {
            AnyPlaylist playlistDouble;
            synchronized (allPlaylistsWOTracks) {
                for (AnyPlaylist playlist : allPlaylistsWOTracks.values()) {
                    playlistDouble = (AnyPlaylist) getSerializationUtils().clone(playlist,false);
                    result.add(playlistDouble);
                }
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG,"",ex);
        }
        return result;
    }
    /**
     * Removing entries only touches the fresh copies, never the cached map.
     */
    public List<AnyPlaylist> getSortedUserPlaylistsClone() {
        List<AnyPlaylist> result = getAllPlaylistsClone();
        boolean backSchedulePlaylist = false;
        Iterator<AnyPlaylist> iterator = result.iterator();
        while (iterator.hasNext()){
            AnyPlaylist playlist = iterator.next();
            // Compares the playlist's type string with the BACK_SCHEDULE id.
            backSchedulePlaylist = playlist.getType().equals(AbstractPlaylistTypeStrEnum.BACK_SCHEDULE.getId());
            if (backSchedulePlaylist){
                iterator.remove();
            }
        }
        /**
         * Плейлисты типа {@link AbstractPlaylistTypeStrEnum#BACK_SCHEDULE} не попадают в этот список
         * */
        Collections.sort(result, new PlayListComparator());
        return result;
    }
    /**
     * Same copy and sort as above, but playlists of every type are kept.
     */
    public List<AnyPlaylist> getFullSortedUserPlaylistsClone() {
        List<AnyPlaylist> result = getAllPlaylistsClone();
        Collections.sort(result, new PlayListComparator());
        return result;
    }

    /**
     * The search-result playlist is created lazily under its fixed id. The first call creates and
     * stores it, and later calls copy the stored one, so callers always get a copy.
     */
    public AnyPlaylist getSearchResultPlaylistClone() {
        AnyPlaylist result = null;
        String ident = AbstractPlaylistTypeStrEnum.SEARCH_PLAYLIST_ID.getId();

        AnyPlaylist searchResultPlaylist = findPlaylistById(ident);
        if (searchResultPlaylist==null){
            synchronized (allPlaylistsWOTracks) {
                searchResultPlaylist = AnyPlaylist.createSearchResultPlaylist();
                allPlaylistsWOTracks.put(ident, searchResultPlaylist);
            }
        }
        result = (AnyPlaylist)getSerializationUtils().cloneAsSafe(getAppLogger(), searchResultPlaylist,false);
        return result;
    }

    /**
     * Возвращает копию кэша треков для блоков "announce"
     */
    public TrackCache getAnnounceTrackCache() {
        // Copies each track of the current announce cache into a new TrackCache, so callers cannot
        // change the cached tracks.
        TrackCache trackCache = new TrackCache();
        synchronized (announceTrackCache) {
            for (PlaylistBaseTrack track : announceTrackCache.getTracks()) {
                PlaylistBaseTrack trackClone = (PlaylistBaseTrack) getSerializationUtils().cloneAsSafe(getAppLogger(), track,false);
                trackCache.add(trackClone);
            }
        }
        return trackCache;
    }

    /**
     * The week is validated first. A wrong or empty week is stored as the seven-day silence
     * default, and the returned flag tells the caller whether its input was malformed.
     */
    public SchedulesFtWrongFlag putWeekSchedule(List<Schedule> weekScheduleLoc) {
        SchedulesFtWrongFlag result = checkWeekSchedule(weekScheduleLoc);
        synchronized (weekSchedule) {
            weekSchedule.setWeekSchedule(result.getSchedules());
        }
        return result;
    }

    /**
     * Same validation as putWeekSchedule, stored as the background week in the same holder.
     */
    public SchedulesFtWrongFlag putWeekBackgroundSchedule(List<Schedule> weekBackgroundScheduleLoc) {
        SchedulesFtWrongFlag result = checkWeekSchedule(weekBackgroundScheduleLoc);
        synchronized (weekSchedule) {
            weekSchedule.setWeekBackgroundSchedule(result.getSchedules());
        }
        return result;
    }

    /**
     * Validated like the other weeks and stored with its window bounds in seconds.
     * getServiceScheduleForCurrentTime ignores it unless both bounds are above zero.
     */
    public SchedulesFtWrongFlag putWeekServiceSchedule(List<Schedule> weekScheduleLoc, long dateStart, long dateEnd) {
        SchedulesFtWrongFlag result = checkWeekSchedule(weekScheduleLoc);
        synchronized (weekServiceSchedule) {
            weekServiceSchedule.setWeekServiceScheduleByParams(result.getSchedules(), dateStart, dateEnd);
        }
        return result;
    }

    /**
     * Background variant of the service week. getWeekBackgroundSchedule does not merge it.
     */
    public SchedulesFtWrongFlag putWeekServiceBackgroundSchedule(List<Schedule> weekScheduleLoc, long dateStart, long dateEnd) {
        SchedulesFtWrongFlag result = checkWeekSchedule(weekScheduleLoc);
        synchronized (weekServiceSchedule) {
            weekServiceSchedule.setWeekServiceBackgroundScheduleByParams(result.getSchedules(), dateStart, dateEnd);
        }
        return result;
    }

    /**
     * The regular week is always a validated seven-day list. A service week is merged in only when
     * getServiceScheduleForCurrentTime finds one valid right now.
     */
    public List<Schedule> getWeekSchedule() {
        // Берем обычное расписание
        List<Schedule> regularSchedule = getRegularWeekSchedule();
        
        // Берем сервисное расписание для текущего времени
        List<Schedule> serviceSchedule = getServiceScheduleForCurrentTime();
        
        // Если сервисное расписание есть, формируем составное с границами
        if (serviceSchedule != null && !serviceSchedule.isEmpty()) {
            return mergeSchedulesWithDateRange(regularSchedule, serviceSchedule);
        }
        
        // Иначе возвращаем обычное расписание
        return regularSchedule;
    }

    /**
     * Получает обычное недельное расписание
     * @return обычное расписание или расписание по умолчанию
     */
    private List<Schedule> getRegularWeekSchedule() {
        List<Schedule> result = null;
        synchronized (weekSchedule) {
            result = checkWeekSchedule(weekSchedule.getWeekSchedule()).getSchedules();
        }
        return result;
    }
    
    /**
     * Получает сервисное расписание для текущего времени
     * @return сервисное расписание или null если оно недоступно или не действительно
     */
    private List<Schedule> getServiceScheduleForCurrentTime() {
        // Returns null when the service week is empty, when either bound is zero or negative, or
        // when now lies outside the bounds. Both bounds are inclusive: with start 1000 and end
        // 2000, a current second of 2000 still counts.
        synchronized (weekServiceSchedule) {
            long dateStart = weekServiceSchedule.getWeekServiceSchedule().getDateStartSec();
            long dateEnd = weekServiceSchedule.getWeekServiceSchedule().getDateEndSec();
            List<Schedule> serviceSchedules = weekServiceSchedule.getWeekServiceSchedule().getSchedulesForWeek();

            // Проверяем доступность сервисного расписания
            if (serviceSchedules == null || serviceSchedules.isEmpty() || dateStart <= 0 || dateEnd <= 0) {
                return null;
            }

            // Проверяем, действительно ли сервисное расписание в текущий момент времени
            long currentTimeSeconds = System.currentTimeMillis() / 1000;
            if (currentTimeSeconds >= dateStart && currentTimeSeconds <= dateEnd) {
                SchedulesFtWrongFlag result = checkWeekSchedule(serviceSchedules);
                return result.getSchedules();
            }
        }
        return null;
    }
    
    /**
     * Формирует составное расписание с учетом границ даты
     * @param regularSchedule обычное расписание
     * @param serviceSchedule сервисное расписание
     * @return составное расписание
     */
    private List<Schedule> mergeSchedulesWithDateRange(List<Schedule> regularSchedule, List<Schedule> serviceSchedule) {
        // Works on a deep copy of the regular week, so the cached week is never changed. The
        // service bounds are read again under the same lock.
        synchronized (weekServiceSchedule) {
            long dateStart = weekServiceSchedule.getWeekServiceSchedule().getDateStartSec();
            long dateEnd = weekServiceSchedule.getWeekServiceSchedule().getDateEndSec();
            List<Schedule> mergedSchedule = cloneScheduleList(regularSchedule);
            
            // Получаем информацию о диапазонах по дням
            DateTimeRangeInfo rangeInfo = calculateDateTimeRangeInfo(dateStart, dateEnd);
            
            // Заполняем дни серверным расписанием для нужных временных диапазонов
            for (DateTimeRangeInfo.DayTimeRange dayRange : rangeInfo.getDayRanges()) {
                // Weekday in the local calendar, Monday as 0.
                int dayIndex = dayRange.getDayOfWeekIndex();
                
                // Проверяем, что индекс дня корректен
                if (dayIndex >= 0 && dayIndex < 7) {
                    // Получаем текущее расписание на дне из обычного расписания
                    Schedule regularDay = mergedSchedule.get(dayIndex);
                    
                    // Получаем сервисное расписание на дне
                    int serviceScheduleDayIndex = dayRange.getServiceScheduleDayIndex() % 7; // Защита от выхода за границы
                    Schedule serviceDay = serviceSchedule.get(serviceScheduleDayIndex);
                    
                    // Формируем смешанное расписание на дне
                    Schedule mergedDay = mergeDayScheduleWithTimeRange(regularDay, serviceDay, 
                            dayRange.getStartSeconds(), dayRange.getEndSeconds());
                    
                    mergedSchedule.set(dayIndex, mergedDay);
                }
            }
            
            return mergedSchedule;
        }
    }
    
    /**
     * Рассчитывает информацию о диапазоне дат и времени в часовом поясе по умолчанию
     * @param dateStartSeconds время начала в секундах
     * @param dateEndSeconds время окончания в секундах
     * @return информация о дипазоне дат и времени по дням
     */
    private DateTimeRangeInfo calculateDateTimeRangeInfo(long dateStartSeconds, long dateEndSeconds) {
        // Both calendars use the JVM's default time zone, so day splits and weekdays follow local
        // time.
        DateTimeRangeInfo rangeInfo = new DateTimeRangeInfo();
        
        // Создаем календари для начала и конца
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        startCal.setTimeInMillis(dateStartSeconds * 1000);
        endCal.setTimeInMillis(dateEndSeconds * 1000);
        
        // Получаем секунды от полуночи для начала и конца
        int startSecondsOfDay = startCal.get(Calendar.HOUR_OF_DAY) * 3600 + 
                                startCal.get(Calendar.MINUTE) * 60 + 
                                startCal.get(Calendar.SECOND);
        
        int endSecondsOfDay = endCal.get(Calendar.HOUR_OF_DAY) * 3600 + 
                              endCal.get(Calendar.MINUTE) * 60 + 
                              endCal.get(Calendar.SECOND);
        
        // Calendar: 1=воскресенье, 2=понедельник ... 7=суббота
        // Индекс дня недели: 0=понедельник ... 6=воскресенье
        int startDayIndex = (startCal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int endDayIndex = (endCal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        
        // Если начало и конец в одном дне
        if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) && 
            startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR)) {
            rangeInfo.addDayRange(startDayIndex, 0, startSecondsOfDay, endSecondsOfDay);
        } else {
            // Начальный день (частичный)
            rangeInfo.addDayRange(startDayIndex, 0, startSecondsOfDay, 86400);
            
            // Промежуточные дни (полные)
            Calendar currentCal = (Calendar) startCal.clone();
            currentCal.add(Calendar.DAY_OF_MONTH, 1);
            currentCal.set(Calendar.HOUR_OF_DAY, 0);
            currentCal.set(Calendar.MINUTE, 0);
            currentCal.set(Calendar.SECOND, 0);
            int serviceScheduleDayOffset = 1;
            Calendar endDayStartCal = (Calendar) endCal.clone();
            endDayStartCal.set(Calendar.HOUR_OF_DAY, 0);
            endDayStartCal.set(Calendar.MINUTE, 0);
            endDayStartCal.set(Calendar.SECOND, 0);
            
            while (currentCal.before(endDayStartCal)) {
                int dayIndex = (currentCal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                rangeInfo.addDayRange(dayIndex, serviceScheduleDayOffset, 0, 86400);
                currentCal.add(Calendar.DAY_OF_MONTH, 1);
                serviceScheduleDayOffset++;
            }
            
            // Конечный день (частичный)
            rangeInfo.addDayRange(endDayIndex, serviceScheduleDayOffset, 0, endSecondsOfDay);
        }
        
        return rangeInfo;
    }
    
    /**
     * Конвертирует день недели из Joda Time (1-7, где 1=понедельник) в индекс (0-6)
     */
    private int convertJodaDayToIndex(int jodaDayOfWeek) {
        // Joda Time: 1=понедельник, 7=воскресенье
        // Наша система: 0=понедельник, 6=воскресенье
        return jodaDayOfWeek - 1;
    }
    
    /**
     * Формирует смешанное расписание на дне
     * @param regularDay обычное расписание дня
     * @param serviceDay сервисное расписание дня
     * @param startSeconds время начала в секундах от полуночи
     * @param endSeconds время конца в секундах от полуночи
     * @return смешанное расписание дня
     */
    private Schedule mergeDayScheduleWithTimeRange(Schedule regularDay, Schedule serviceDay, int startSeconds, int endSeconds) {
        // Walks the day from second 0 to 86400, each step jumping to the end of the block chosen.
        // Inside the window [startSeconds,endSeconds) the service block at the cursor wins, with
        // the regular block as fallback, and both are clipped to the window end. Outside the
        // window the regular block is used, clipped to the window start while the cursor is still
        // before it.
        Schedule merged = cloneSchedule(regularDay);
        
        // Если сервисное расписание дня не задано, возвращаем обычное
        if (serviceDay == null || serviceDay.scheduleBlocks == null) {
            return merged;
        }
        
        // Берем плоские представления как обычного, так и сервисного расписаний
        List<ScheduleBlock> regularBlocks = regularDay.getFlatView();
        List<ScheduleBlock> serviceBlocks = serviceDay.getFlatView();
        
        // Создаем плоский список блоков
        List<ScheduleBlock> mergedBlocks = new ArrayList<>();
        
        // Позиция текущего дня в координатах секунд
        int currentSecond = 0;
        final int DAY_SECONDS = 86400; // 24*60*60 секунд в дне
        
        // For example, take window [3600,7200), a regular block [0,86400) and a service block
        // [0,5400). The walk gives regular [0,3600), service [3600,5400), regular [5400,7200) and
        // then regular [7200,86400).
        while (currentSecond < DAY_SECONDS) {
            if (currentSecond >= startSeconds && currentSecond < endSeconds) {
                // Мы в пределах сервисного расписания
                // Ищем блок в сервисном расписании
                ScheduleBlock serviceBlock = findBlockAtTime(serviceBlocks, currentSecond);
                
                if (serviceBlock != null) {
                    // Берем блок из сервисного расписания, ограничивая его по времени сервиса
                    int blockEnd = Math.min(serviceBlock.getRange().end, endSeconds);
                    
                    // Клонируем блок и устанавливаем правильный диапазон
                    ScheduleBlock blockToAdd = serviceBlock.clone();
                    blockToAdd.putRange(currentSecond, blockEnd);
                    
                    mergedBlocks.add(blockToAdd);
                    currentSecond = blockEnd;
                } else {
                    // Если в сервисном расписании ничего нет, берем обычное
                    ScheduleBlock regularBlock = findBlockAtTime(regularBlocks, currentSecond);
                    if (regularBlock != null) {
                        int blockEnd = Math.min(regularBlock.getRange().end, endSeconds);
                        
                        ScheduleBlock blockToAdd = regularBlock.clone();
                        blockToAdd.putRange(currentSecond, blockEnd);
                        
                        mergedBlocks.add(blockToAdd);
                        currentSecond = blockEnd;
                    }
                }
            } else {
                // Мы вне пределов сервисного расписания, берем из обычного
                ScheduleBlock regularBlock = findBlockAtTime(regularBlocks, currentSecond);
                if (regularBlock != null) {
                    int blockEnd = regularBlock.getRange().end;
                    // До начала сервисного расписания блок обрезается по его началу
                    if (currentSecond < startSeconds) {
                        // Stops a regular block at the window start, so the service part begins
                        // exactly there.
                        blockEnd = Math.min(blockEnd, startSeconds);
                    }
                    
                    ScheduleBlock blockToAdd = regularBlock.clone();
                    blockToAdd.putRange(currentSecond, blockEnd);
                    
                    mergedBlocks.add(blockToAdd);
                    currentSecond = blockEnd;
                }
            }
        }
        
        // Создаем новое объединенное расписание для этого дня
        return convertFlatBlocksToSchedule(mergedBlocks);
    }
    
    /**
     * Находит блок в плоском списке по указанному времени
     */
    private ScheduleBlock findBlockAtTime(List<ScheduleBlock> flatBlocks, int seconds) {
        // A null list gives null. The first block whose half-open range holds the second wins.
        if (flatBlocks == null) {
            return null;
        }
        
        for (ScheduleBlock block : flatBlocks) {
            if (seconds >= block.getRange().start && seconds < block.getRange().end) {
                return block;
            }
        }
        return null;
    }
    
    /**
     * Преобразует плоский список блоков обратно в структурированное расписание
     */
    private Schedule convertFlatBlocksToSchedule(List<ScheduleBlock> flatBlocks) {
        // An empty list gives an all-day silence default with range "0;86400". Otherwise a copy of
        // the first block becomes the day's default over the full day. Every block with that
        // default's type and id is left out of main, wherever in the day it lies. The rest are
        // copied into main and sorted.
        Schedule schedule = new Schedule();
        schedule.scheduleBlocks = new ScheduleBlocks();
        
        if (flatBlocks == null || flatBlocks.isEmpty()) {
            // Создаем блок по умолчанию
            schedule.scheduleBlocks.defaultScheduleBlock = new ScheduleBlock();
            schedule.scheduleBlocks.defaultScheduleBlock.type = "silence";
            schedule.scheduleBlocks.defaultScheduleBlock.range = "0;86400";
            return schedule;
        }
        
        // Первый блок становится блоком по умолчанию
        ScheduleBlock defaultBlock = flatBlocks.get(0).clone();
        defaultBlock.putRange(0, 86400); // Присваиваем блоку диапазон на весь день
        schedule.scheduleBlocks.defaultScheduleBlock = defaultBlock;
        
        schedule.scheduleBlocks.main = new ArrayList<>();
        for (ScheduleBlock block : flatBlocks) {
            // Проверяем, не совпадает ли блок по 'type' и 'id' с defaultScheduleBlock
            if (block.type.equals(defaultBlock.type) && block.id.equals(defaultBlock.id)) {
                // Это тот же самый блок, но мы уже сохранили его как default,
                // поэтому обрабатываем остальные блоки
                continue; // skip this block as it's already handled as default
            }
            schedule.scheduleBlocks.main.add(block.clone());
        }
        
        // Сортируем по времени начала диапазона
        schedule.sortBlocks();
        
        return schedule;
    }
    
    /**
     * Вспомогательный метод для клонирования списка расписаний
     */
    private List<Schedule> cloneScheduleList(List<Schedule> schedules) {
        // Null gives an empty list rather than null.
        if (schedules == null) {
            return new ArrayList<>();
        }
        
        List<Schedule> cloned = new ArrayList<>();
        for (Schedule schedule : schedules) {
            cloned.add(cloneSchedule(schedule));
        }
        return cloned;
    }
    
    /**
     * Вспомогательный метод для клонирования расписания
     */
    private Schedule cloneSchedule(Schedule schedule) {
        // Null gives an empty Schedule with no blocks. Otherwise only scheduleBlocks is carried
        // over: the default and each main block are cloned.
        if (schedule == null) {
            return new Schedule();
        }
        
        Schedule cloned = new Schedule();
        
        // Клонируем сложные поля, если они существуют
        if (schedule.scheduleBlocks != null) {
            cloned.scheduleBlocks = new com.fm.core.ScheduleBlocks();
            
            if (schedule.scheduleBlocks.defaultScheduleBlock != null) {
                cloned.scheduleBlocks.defaultScheduleBlock = schedule.scheduleBlocks.defaultScheduleBlock.clone();
            }
            
            if (schedule.scheduleBlocks.main != null) {
                cloned.scheduleBlocks.main = new ArrayList<>();
                for (ScheduleBlock block : schedule.scheduleBlocks.main) {
                    cloned.scheduleBlocks.main.add(block.clone());
                }
            }
        }
        
        return cloned;
    }

    /**
     * Validated like the regular week. The service background week is not merged here.
     */
    public List<Schedule> getWeekBackgroundSchedule() {
        List<Schedule> result = null;
        synchronized (weekSchedule) {
            result = checkWeekSchedule(weekSchedule.getWeekBackgroundSchedule()).getSchedules();
        }
        return result;
    }

    /**
     * Метод определяет какие нужно отобразить: расписание клонированное из глобальной переменной с расписанием,
     * или только что созданное расписание - по умолчанию
     *
     *
     * @return - {@link SchedulesFtWrongFlag} содержит в себе расписание, и флаг указывающий
     * на (не) корректность расписаний, поключенных в сервис
     */
    private SchedulesFtWrongFlag checkWeekSchedule(List<Schedule> scheduleSource) {
        // Null input becomes an empty list first. The flag records only malformed input. A
        // malformed or empty week is then replaced by getDefaultSchedule, so the schedules in the
        // result are never empty. For example, seven days with one default block missing set the
        // flag and the whole week is replaced. An empty list returns the default with the flag
        // still false.
        SchedulesFtWrongFlag result = new SchedulesFtWrongFlag();
        List<Schedule> scheduleResult = getConvertUtils().convertNullToEmptyCollection(scheduleSource);
        boolean wrongSchedule = hasSomethingWrongAtSchedule(scheduleResult);
        //если пришло расписание отличное от валидного, то нужно записать флаг
        result.setWrongSchedules(wrongSchedule);
        if (wrongSchedule || CollectionUtilsFm.isEmpty(scheduleResult)) {
            scheduleResult = getDefaultSchedule();
        }
        result.setSchedules(scheduleResult);
        return result;
    }

    protected ConvertUtils getConvertUtils(){
        return ConvertUtils.getInstance();
    }

    /**
     * Проверка недельного расписания на "корректность"
     */
    protected boolean hasSomethingWrongAtSchedule(List<Schedule> schedule) {
        // An empty or null week is not counted as wrong here. The check stops at the first day
        // that is null, has no blocks, or has no default block.
        boolean result = false;
        if (!CollectionUtilsFm.isEmpty(schedule)) {
            // Проверяем наличие defaultScheduleBlock в каждом расписании
            for (Schedule elem : schedule) {
                if (elem == null || elem.scheduleBlocks == null
                        || elem.scheduleBlocks.defaultScheduleBlock == null) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * An empty id returns null without taking the lock.
     */
    private AnyPlaylist findPlaylistById(String playlistId) {
        AnyPlaylist result = null;
        if (!StringUtils.isEmpty(playlistId)) {
            synchronized (allPlaylistsWOTracks) {
                result = allPlaylistsWOTracks.get(playlistId);
            }
        }
        return result;
    }

    /**
     * Looks up the cached playlist and returns a copy made through cloneAsSafe.
     */
    public AnyPlaylist getPlaylistCloneById(String id) {
        AnyPlaylist result = findPlaylistById(id);
        result = (AnyPlaylist)getSerializationUtils().cloneAsSafe(getAppLogger(), result,false);
        return result;
    }

    /**
     * Seven days, one per weekday index, each holding only a silence default block with a null
     * range.
     */
    public List<Schedule> getDefaultSchedule() {
        List<Schedule> result = new ArrayList<Schedule>();
        for (int i = 0; i < 7; i++) {
            Schedule schedule = new Schedule();
            schedule.scheduleBlocks = new ScheduleBlocks();
            schedule.scheduleBlocks.defaultScheduleBlock = new ScheduleBlock();
            schedule.scheduleBlocks.defaultScheduleBlock.type = "silence";
            schedule.scheduleBlocks.defaultScheduleBlock.range = null;
            result.add(schedule);
        }
        return result;
    }

    /**
     * Метод читает из БД все плейлисты и записывает их в кэш-переменную {@link #allPlaylistsWOTracks}
     */
    public void reLoadAllPlaylistsToCache() {
        // The database read runs into a local map outside the lock, and then the cached map's
        // contents are replaced under the lock. Readers see either the whole old map or the whole new one.
        HashMap<String, AnyPlaylist> cachedPlaylistsLoc = new HashMap<String, AnyPlaylist>();
        Provider.getAppWrapper().getDbApi().getDbApiRead().getAllPlaylists(cachedPlaylistsLoc);
        synchronized (allPlaylistsWOTracks) {
            // The map is cleared and refilled rather than replaced, because the other methods
            // synchronize on this same object.
            allPlaylistsWOTracks.clear();
            allPlaylistsWOTracks.putAll(cachedPlaylistsLoc);
        }
    }

    /**
     * Each call fetches the current DbApi through Provider; nothing is cached here.
     */
    protected DbApiWrite getDbApiWrite(){
        return getDbApi().getDbApiWrite();
    }
    protected DbApiRead getDbApiRead(){
        return getDbApi().getDbApiRead();
    }

    protected DbApi getDbApi() {
        return Provider.getAppWrapper().getDbApi();
    }

    /**
     * Also drops the search-result playlist, which getSearchResultPlaylistClone then creates
     * again.
     */
    public void clearUserPlaylists(){
        synchronized (allPlaylistsWOTracks) {
            allPlaylistsWOTracks.clear();
        }
    }


    /**
     * Добавляет в кэш пользовательские плейлситы не зависимо от источника(бд, сервис)
     */
    public void putUserPlaylist(AnyPlaylist playlist){
        // Keyed by the playlist id, so a playlist with the same id replaces the old entry.
        synchronized (allPlaylistsWOTracks) {
            allPlaylistsWOTracks.put(playlist.getId(), playlist);
        }
    }

    /**
     * The delete runs under the shared write lock. The cache is then rebuilt from the database,
     * not edited in memory, so it matches what the database holds.
     */
    public void deletePlaylistFromDbAndCache(String playlistId){
        synchronized (getDbApiWrite()){
            getDbApiWrite().deletePlaylistAsSafe(playlistId);
        }
        reLoadAllPlaylistsToCache();
    }

    public void reLoadAnnounceTrackCache() throws Throwable {
        // Loading happens outside the lock. If it throws, the old announce cache stays in place.
        TrackCache adTrackCacheLoc = Provider.getAppWrapper().getDbApi().getDbApiRead().loadAllAnnounceTracks();
        synchronized (announceTrackCache) {
            this.announceTrackCache = adTrackCacheLoc;
        }
    }
    protected CacheUtils getCacheUtils(){
        return CacheUtils.getInstance();
    }
    protected FilesUtilsAll getFilesUtilsAll(){
        return FilesUtilsAll.getInstance();
    }

    public void loadCachedUrls(){
        // Reads system/init.json from the file cache folder using the private session's keys,
        // parses it with Jackson into an InitResponse, and passes that to Urls. Any failure,
        // including a missing session, is logged and Urls is left as it was.
        ObjectMapper objectMapper = Provider.getAppWrapper().getJacksonMapper();
        InitResponse initResponse = null;
        String response;
        try {
            PrivateSession session = Provider.getAppWrapper().getPrivateSession();
            response = getFilesUtilsAll().getJsonObject(
                    Config.getFileCacheFolder(),"system/init.json",getAppLogger(),session.encKeys);
            initResponse = objectMapper.readValue(response, InitResponse.class);
            Urls.getInstance().parseInitResponse(initResponse);
        } catch (Throwable e) {
           getAppLogger().logError(TAG,"error loading runtime cache.KEY_INIT",e);
        }
    }

    /**
     * Контейнер со всеми очередями
     */
    protected QueuesContainer getQueuesContainer() {
        // Reached through the Provider's queues wrapper.
        return Provider.getAppWrapper().getQueuesWrapper().getQueuesContainer();
    }

    /**
     * A failed reload is logged, and the earlier announce tracks stay cached.
     */
    public void reLoadAdvertsTracksToCacheAsSafe(){
        try{
            reLoadAnnounceTrackCache();
        }catch (Throwable ex){
            getAppLogger().logError(TAG,"",ex);
        }
    }

    /**
     * Переносит json-файлы из корня кэша в системную папку кэша
     */
    public void updateOldSystemJsonFiles() {
        // init.json in the cache root marks files not yet moved. Every .json in the root is moved
        // into the system folder, and the marker is then deleted, also after an exception, so the
        // move is tried only once.
        File initCacheFile = new File(Config.getRootCacheDisk(), "init.json");
        if (initCacheFile.exists()) {
            try {
                File root = Config.getRootCacheDisk();
                File cacheSystemFolder = CacheUtils.getInstance().getCacheSystemFolder(Config.getFileCacheFolder());
                cacheSystemFolder.mkdirs();
                File[] files = root.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".json");
                    }
                });
                if (files != null)
                    for (File f : files)
                        f.renameTo(new File(cacheSystemFolder, f.getName()));

                initCacheFile.delete();
            } catch (Exception e) {
                getAppLogger().logError(TAG,"error of updateOldSystemJsonFiles()",e);
                initCacheFile.delete();
            }
        }
    }

    /**
     * Both the profile's services flag and the service_settings flag must be true. A missing
     * profile gives false.
     */
    public boolean isEnableAudioOrder(){
        boolean enable = false;
        synchronized (userProfileModel){
            UserProfile userProfile = userProfileModel.getObject();
            if (userProfile!=null){
                boolean audioOrderFlagEnabled = userProfile.getServices().isAudioOrderEnabled();
                if (audioOrderFlagEnabled){
                    enable = userProfile.item.service_settings.isAudioOrderServiceEnabled();
                }
            }
        }
        return enable;
    }

    /**
     * Same two-level check as isEnableAudioOrder, for announcements.
     */
    public boolean isEnableAnnounce(){
        boolean enable = false;
        synchronized (userProfileModel){
            UserProfile userProfile = userProfileModel.getObject();
            if (userProfile!=null){
                boolean announceFlagEnabled = userProfile.getServices().isAnnounceEnabled();
                if (announceFlagEnabled){
                    enable = userProfile.item.service_settings.isAnnounceServiceEnabled();
                }
            }
        }
        return enable;
    }

    /**
     * Same two-level check, for audio playlists.
     */
    public boolean isEnableAudioPlaylists(){
        boolean enable = false;
        synchronized (userProfileModel){
            UserProfile userProfile = userProfileModel.getObject();
            if (userProfile!=null){
                boolean audioPlaylistsFlagEnabled = userProfile.getServices().isAudioPlaylistsEnabled();
                if (audioPlaylistsFlagEnabled){
                    enable = userProfile.item.service_settings.isAudioPlaylistsServiceEnabled();
                }
            }
        }
        return enable;
    }

    /**
     * MAIN_SCHEDULE maps to the merged week with any service overlay, and BACK_SCHEDULE to the
     * background week. Any other type, or a null playlist, gives an empty list.
     */
    protected List<Schedule> getListOfScheduleByPlaylist(AnyPlaylist playlist){
        List<Schedule> result = new ArrayList<Schedule>();
        if (playlist != null){
            if (playlist.getTypeAsEnum()== AbstractPlaylistTypeStrEnum.MAIN_SCHEDULE){
                result = getWeekSchedule();
            }else if (playlist.getTypeAsEnum()== AbstractPlaylistTypeStrEnum.BACK_SCHEDULE){
                result = getWeekBackgroundSchedule();
            }
        }
        return result;
    }

    /**
     * Returns the cached object itself, not a copy. It is null until the first successful reload.
     */
    public ConfigSetting getConfigSetting() {
        ConfigSetting result = null;
        synchronized (configSettingModel){
            result = configSettingModel.getObject();
        }
        return result;
    }

    protected void setConfigSetting(ConfigSetting configSetting) {
        synchronized (configSettingModel){
            configSettingModel.setObject(configSetting);
        }
    }

    /**
     * Fetched from Provider on every call.
     */
    protected IAppLogger getAppLogger(){
        return Provider.getAppLogger();
    }

    /**
     * метод определяет нужно ли перемешивать треки
     *
     * @return true - нужно перемешивать задан в {@link ScheduleBlock#shuffle}
     * */
    public boolean isNeedToShuffleByPlaylistAsSafe(AnyPlaylist playlist, DateTime targetDate){
        // The playlist's own shuffled flag wins. Otherwise the block active at targetDate in that
        // playlist's schedule is found, and its int shuffle value is converted to a boolean. Null
        // arguments or no matching block give false, and any exception is logged and also gives
        // false.
        boolean needToShuffle = false;
        try{
            if (playlist!=null && targetDate!=null){
                if (playlist.shuffled){
                    needToShuffle = true;
                }else{
                    List<Schedule> listOfSchedule = getListOfScheduleByPlaylist(playlist);
                    ScheduleBlock targetSchedule = ScheduleBlock.getScheduleBlockForTargetTimeByPlaylist(listOfSchedule,playlist,targetDate);
                    if (targetSchedule!=null){
                        boolean shuffleAsBool = getConvertUtils().convertIntToBoolean(targetSchedule.shuffle);
                        if (shuffleAsBool){
                            needToShuffle = true;
                        }
                    }
                }
            }
        }catch(Throwable ex){
            getAppLogger().logError(TAG,"",ex);
        }
        return needToShuffle;
    }

    public QualityFtMappedVal determineContentQuality(QualityContentType qualityContentType, List<RequestsToChangeContentQuality> lastRequestsToChangeContentQuality) throws Throwable {
        // Must run off the visual thread.
        ThreadType.checkNoVisualThread();
        QualityFtMappedVal qualityFtMappedVal = new QualityFtMappedVal();
        qualityFtMappedVal.setMappedValue(getQualityValueOld("determineContentQuality"));
        //заявки по определенному контенту
        RequestsToChangeContentQuality request = RequestsToChangeContentQuality.getRequestToChangeContentQualityByType(qualityContentType, lastRequestsToChangeContentQuality);
        QualityOptions qualityOptions = getQualityOptions();
        // A pending request maps the newly requested quality. Without one, the current actual
        // quality for the content type is mapped. Either way the object returned comes from the
        // options copy.
        if (request != null) {
            qualityFtMappedVal = qualityOptions.getMappedQualityValueByContentFtQuality(qualityContentType, request.getContentQualityEnumNew());
        } else {
            qualityFtMappedVal = qualityOptions.getMappedActualQualityValueByContent(qualityContentType);
        }
        return qualityFtMappedVal;
    }

    /**
     * Метод клонирует настройки качества, чтобы не дать возможность изменить в них данные
     * */
    public QualityOptions getQualityOptions(){
        // Missing options are reloaded from the database while this lock is already held, which
        // works because Java monitors are reentrant. A copy is returned, so the caller cannot
        // change the cached options.
        QualityOptions qualityOptionsResult = null;
        synchronized (qualitySettingsModel) {
            QualityOptions qualityOptions = qualitySettingsModel.getObject().getQualityOptions();
            if (qualityOptions == null) {
                qualityOptions = reLoadQualityOptionsAsSafe();
            }
            qualityOptionsResult = QualityOptions.cloneMeAsSafe(getAppLogger(), qualityOptions);
        }
        return qualityOptionsResult;
    }

    /**
     * Needs the QualitySettings created by reLoadQualityOptionsAsSafe.
     */
    public long getQualitySettingsChangeTimestamp(){
        long result = 0;
        synchronized (qualitySettingsModel) {
            result = qualitySettingsModel.getObject().getChangeTimestamp();
        }
        return result;
    }



    /**
     * Reads from a copy of the options, reloaded from the database if none are cached.
     */
    public ContentQualityEnum getActualQualityValueByContent(QualityContentType qualityContentType) throws Throwable {
        QualityOptions qualityOptions = getQualityOptions();
        ContentQualityEnum actualQuality = qualityOptions.getActualQualityValueByContent(qualityContentType);
        return actualQuality;
    }

    /**
     * Like getActualQualityValueByContent, but returns the mapped value.
     */
    public QualityFtMappedVal getMappedActualQualityValueByContent(QualityContentType qualityContentType) throws Throwable {
        QualityOptions qualityOptions = getQualityOptions();
        QualityFtMappedVal mappedActualQuality = qualityOptions.getMappedActualQualityValueByContent(qualityContentType);
        return mappedActualQuality;
    }

    /**
     * Throws unless the caller name is "determineContentQuality". If the field is null or empty,
     * the result is "320".
     */
    private String getQualityValueOld(String caller) throws Throwable {
        AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(caller,"determineContentQuality");
        String resultQuality = "";
        if (mappedQualityValueInOldAlgorithm != null)
            resultQuality = mappedQualityValueInOldAlgorithm;
        if (StringUtils.isEmpty(resultQuality))
            resultQuality = "320";
        return resultQuality;
    }

    /**
     * Protected, so getInstance is the usual way to get the cache.
     */
    protected RuntimeCache(){}
}
