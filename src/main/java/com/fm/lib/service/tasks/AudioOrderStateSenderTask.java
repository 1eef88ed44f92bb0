/*
 * Runs a background worker that finds audio orders whose current state (IN_WORK, NOT_DONE or DONE)
 * the server has not yet been told about. It reports each state to the server through an
 * AUDIO_ORDER_ANSWER command executor, and after a successful send it moves the stored order to
 * the next state. One lazily created instance is kept in a static Model, which register() hands to
 * BackgroundTaskManager. The worker loop calls doWork, which drains the event list filled by
 * addEventToWork and runs a send pass per poll. It then waits on the monitor for up to 20 seconds
 * or until woken. Static helpers build error descriptions from date-stamped templates.
 */
package com.fm.lib.service.tasks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AudioOrder;
import com.fm.core.OrderLog;
import com.fm.core.enums.AudioOrderCommandStateEnum;
import com.fm.core.enums.ServerCmdActionEnum;
import com.fm.core.enums.StringKeyFm;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.command_executors.AudioOrderAnswerCommandExecutor;
import com.fm.lib.command_executors.CommandExecutorFactory;
import com.fm.lib.communication.json.FxJsonObject;
import com.fm.lib.config.Config;
import com.fm.lib.core.QueuesContainer;
import com.fm.lib.core.QueuesWrapper;
import com.fm.lib.exception.AppNotInitializedException;
import com.fm.lib.service.BackgroundTaskManager;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class AudioOrderStateSenderTask extends BaseSwingWorkerProvider {
    
    private static final String TAG = AudioOrderStateSenderTask.class.getName();
    
    public static final String TASK_ID = "FMTHREADS.AUDIO_ORDER_STATE_SENDER_TASK";
    
    /**
     * Five %s slots, filled in order by createLastErrorDescrWhenDownloadErr: track ident, order
     * server id, url, creation time, current time.
     */
    private static final String DOWNLOAD_ERROR_TEXT_TEMPLATE = "The application can not download track [track_ident = %s] for order command id = [%s].\n track url = %s\n Creating time = %s, current time = %s.";
    
    /**
     * Same slot order as the download template, filled by createLastErrorDescrWhenPlayingErr.
     */
    private static final String PLAYING_ERROR_TEXT_TEMPLATE = "The application can not play track [track_ident = %s] for order command id = [%s].\n track url = %s\n Creating time = %s, current time = %s.";
    
    /**
     * Longest wait between doWork passes; addEventToWork wakes the monitor sooner.
     */
    private static final long TIME_WAITING_MILLIS = 20000L;
    
    /**
     * Pending wake-up markers. Only their presence matters, because poll clears the whole list at
     * once. Every access locks on this Model object.
     */
    private volatile Model<List<Integer>> eventQueueModel = new Model(new ArrayList<Integer>());
    
    /**
     * Holds the single instance and also serves as the lock for getInstance and reset, so two
     * threads cannot each create an instance.
     */
    private static volatile Model<AudioOrderStateSenderTask> audioOrderSenderTaskModel = new Model(null);
      
    public static void register() {
        // getInstance creates the instance here if none exists yet.
        BackgroundTaskManager.registerTaskInstance(TASK_ID, getInstance());
    }
    
    public static AudioOrderStateSenderTask getInstance() {
        AudioOrderStateSenderTask result = null;
        synchronized (audioOrderSenderTaskModel) {
            if (audioOrderSenderTaskModel.getObject()==null) {
                // The class is abstract, so an anonymous subclass supplies the logger from
                // Provider.
                audioOrderSenderTaskModel.setObject(new AudioOrderStateSenderTask() {
                    @Override
                    public IAppLogger getAppLogger() {
                        return Provider.getAppLogger();
                    }
                });
            }
            result = audioOrderSenderTaskModel.getObject();
        }
        return result;
    }
    
    /**
     * Stops the current instance's thread, then clears the holder so the next getInstance builds a
     * fresh one. The returned value is always null because it is read after setting null. Must not
     * run on the visual thread.
     */
    public static AudioOrderStateSenderTask reset() throws Throwable {
        ThreadType.checkNoVisualThread();
        AudioOrderStateSenderTask result = null;
        synchronized (audioOrderSenderTaskModel) {
            if (audioOrderSenderTaskModel.getObject()!=null) {
                audioOrderSenderTaskModel.getObject().stopThread();
            }
            audioOrderSenderTaskModel.setObject(null);
            result = audioOrderSenderTaskModel.getObject();
        }
        return result;
    }
    
    /**
     * Private, so instances come only from getInstance.
     */
    private AudioOrderStateSenderTask() {
    }
    
    @Override
    public String getCurrThreadNameBeginPart() {
        return TASK_ID;
    }
              
    @Override
    protected void swingWorkerProc() {
        boolean exit = false;
        // Signals anyone waiting on the start latch that this thread has begun.
        allThreadsThrustStarted.getObject().countDown();
        while(!exit) {
            try {
                exit = needToCancelSwingWorker(swingWorker);
                if (!exit) {
                    throwHandledStopThreadExceptionIfNecessary();
                    this.doWork();
                    throwHandledStopThreadExceptionIfNecessary();
                    // Returns on timeout or when addEventToWork calls wakeUpSwingWorkerMonitor.
                    sleepMonitor(swingWorkerMonitor, TIME_WAITING_MILLIS); 
                }                
            } catch (HandledStopThreadException ex1) {
                // On a stop request the thread counts down the interrupt latch and parks for up to
                // 300000 ms instead of leaving the loop.
                waiterUntilInterrupted.getObject().countDown();
                getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
                sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 300000L); 
            } catch (Throwable ex) {
                // Any other failure is handled by the base class, and the loop resumes after a
                // 5000 ms pause.
                processErrorAndsleepAfterThrowInMainProcedures(ex, 5000L);
            }
        }
    }

    @Override
    protected void doWork() throws Throwable {        
                
        throwHandledStopThreadExceptionIfNecessary();
        
        boolean exit = false;
        Integer event = null;
        // A send pass runs even when poll returns null, so each timeout or wake-up triggers at
        // least one pass. Example: two addEventToWork calls before poll give event 0 and one pass,
        // then a null poll and a second pass, then exit.
        do {
            
            event = this.poll();            
            throwHandledStopThreadExceptionIfNecessary();
            
            processNextEventWithNullCheck(event);            
            throwHandledStopThreadExceptionIfNecessary();
            
            sleepForStandardInterval();
            
            // Leaves after a pass that found no queued event, or when the worker is cancelled.
            if (event==null || needToCancelSwingWorker(swingWorker)) {
                exit = true;
            }
            
        } while (!exit);
    }
    
    protected void processNextEventWithNullCheck(Integer event) throws Throwable {
        
        // Logs and returns instead of throwing, so an early start only skips this pass and the
        // loop keeps running.
        if (!AppManager.getInstance().initialized()) {
            this.getAppLogger().logError(TAG, "Application is not initialized yet!", new AppNotInitializedException());
            return; //don't throw
        }
        // Outside the time window allowed by Config, the pass is skipped silently and retried on a
        // later wake-up.
        if (!getConfig().checkNetworkAllowedTime(System.currentTimeMillis())) {
            return;
        }
        
        sendStatusesToServerForNoDeliveredCommands();                                    
    }
    
    protected Config getConfig() {
        return Config.getInstance();
    }
    
    protected QueuesContainer getQueuesContainer() {
        return Provider.getAppWrapper().getQueuesWrapper().getQueuesContainer();
    }
    
    protected static ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }
    
    /**
     * Fills the localized string with three arguments: the ident (null becomes empty), the
     * creation time and the current time. Both times use the yyyy-MM-dd HH:mm:ss.SSS format.
     */
    public static String createLastErrorDescr(long localDateTimeMs, String identForSearchTrackMetaInfo) {
        Date dateTime = new Date(localDateTimeMs);
        String creatingDateAsStr = getConvertUtils().convertDateToStr(dateTime, "yyyy-MM-dd HH:mm:ss.SSS");
        Date currDate = new Date();
        String currDateAsStr = getConvertUtils().convertDateToStr(currDate, "yyyy-MM-dd HH:mm:ss.SSS");
        String coreStr = Provider.getPlatformWrapper().getStrings().getString(StringKeyFm.track_have_fake_id_with_descr);
        String identForSearchTrackMetaInfoAsNotNull = getConvertUtils().convertNullToEmptyString(identForSearchTrackMetaInfo);
        String message = String.format(coreStr, identForSearchTrackMetaInfoAsNotNull, creatingDateAsStr, currDateAsStr);
        return message;
    }
    
    /**
     * The creation time comes from localDateTimeMs and the current time from the clock. A null
     * ident or id prints as "null" through String.format.
     */
    public static String createLastErrorDescrWhenDownloadErr(long localDateTimeMs, String trackIdent, Long audioOrderServerId, String url) {
        Date dateTime = new Date(localDateTimeMs);
        String creatingDateAsStr = getConvertUtils().convertDateToStr(dateTime, "yyyy-MM-dd HH:mm:ss.SSS");
        Date currDate = new Date();
        String currDateAsStr = getConvertUtils().convertDateToStr(currDate, "yyyy-MM-dd HH:mm:ss.SSS");
        String message = String.format(DOWNLOAD_ERROR_TEXT_TEMPLATE, trackIdent, audioOrderServerId, url, creatingDateAsStr, currDateAsStr);
        return message;
    }
    
    public static String createLastErrorDescrWhenPlayingErr(long localDateTimeMs, String trackIdent, Long audioOrderServerId, String url) {
        Date dateTime = new Date(localDateTimeMs);
        String creatingDateAsStr = getConvertUtils().convertDateToStr(dateTime, "yyyy-MM-dd HH:mm:ss.SSS");
        Date currDate = new Date();
        String currDateAsStr = getConvertUtils().convertDateToStr(currDate, "yyyy-MM-dd HH:mm:ss.SSS");
        String message = String.format(PLAYING_ERROR_TEXT_TEMPLATE, trackIdent, audioOrderServerId, url, creatingDateAsStr, currDateAsStr);
        return message;
    }
    
    protected ObjectMapper getObjectMapper() {
        return Provider.getAppWrapper().getJacksonMapper();
    }
    
    protected QueuesWrapper getQueuesWrapper() {
        return Provider.getAppWrapper().getQueuesWrapper();
    }
    
    /**
     * Checks for a stop and pauses after the initial read and after each order, so a stop request
     * takes effect between orders. A failure on one order is caught inside
     * sendCommandByAudioOrderAsSafe and does not stop the rest.
     */
    protected void sendStatusesToServerForNoDeliveredCommands() throws Throwable {
        
        List<AudioOrder> audioOrderList = getAudioOrdersInNoDelivered();
        cancelIfNeedAndSleep();
        
        if (!CollectionUtilsFm.isEmpty(audioOrderList)) {                    
            for(AudioOrder audioOrder : audioOrderList) {
                
                sendCommandByAudioOrderAsSafe(audioOrder);
                cancelIfNeedAndSleep();
            }   
        }                        
    }     
    
    /**
     * Throws HandledStopThreadException if a stop was requested, then sleeps for the base class's
     * standard long-thread interval.
     */
    protected void cancelIfNeedAndSleep() throws Throwable {
        throwHandledStopThreadExceptionIfNecessary();
        BaseSwingWorkerProvider.sleepForStandardIntervalForLongThreadsAsStatic();
    }
    
    /**
     * Errors are logged and swallowed, so the caller's loop continues with the next order.
     */
    protected void sendCommandByAudioOrderAsSafe(AudioOrder audioOrder) {
        try {
            
            ThreadType.checkNoVisualThread();
            
            // The executor is keyed by the order's server id with an empty JSON payload. If the
            // factory returns null, nothing is sent or changed.
            AudioOrderAnswerCommandExecutor executor = (AudioOrderAnswerCommandExecutor)CommandExecutorFactory.create(ServerCmdActionEnum.AUDIO_ORDER_ANSWER.getName(), audioOrder.getServerId(), new FxJsonObject());
            if (executor!=null) {                
                String jsonStr = OrderLog.createFineJsonStrForServerAsSafe(getAppLogger(), getObjectMapper(), audioOrder.getOrderLog());                 
                // Sends the server status code of the order's current state, the order log as JSON
                // and the failure description (never null).
                boolean success = executor.sendStatusAsSafe(audioOrder.getCommandState().getServerCommandStatus(), jsonStr, audioOrder.getFailedDescrAsNotNullStr());
                addInfoToOrderLogAfterSending(audioOrder, success);
                if (success) {

                    Long audioOrderId = audioOrder.getId();
                    // Rereads the order while holding the DbApiWrite lock. The state advances only
                    // if the stored state still equals the one that was sent. If the state changed
                    // since the list was read, the newer state is kept and goes out on a later
                    // pass.
                    synchronized(getDbApiWrite()) {
                        AudioOrder readedAudioOrder = getDbApiRead().getAudioOrderById(getAppLogger(), getObjectMapper(), audioOrderId);
                        addInfoToOrderLogWhenTrySetNewState(audioOrder, readedAudioOrder);
                        if (audioOrder.getCommandState()==readedAudioOrder.getCommandState()) {
                            // For example, if IN_WORK was sent and the row still holds IN_WORK,
                            // the row gets defineNextState(IN_WORK).
                            AudioOrderCommandStateEnum nextState = AudioOrderCommandStateEnum.defineNextState(readedAudioOrder.getCommandState());
                            readedAudioOrder.setCommandState(nextState);
                            getDbApi().getDbApiWrite().audioOrderUpdate(getAppLogger(), getObjectMapper(), Arrays.asList(readedAudioOrder));                        
                        }
                    }
                }
            }                                                                        
        } 
        catch(Throwable ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
        }                    
    }
    
    /**
     * Writes to the audio order log the server id, the sent state and the stored state. A warning
     * is appended when they differ, which is the case where the update is skipped.
     */
    protected void addInfoToOrderLogWhenTrySetNewState(AudioOrder audioOrderOld, AudioOrder audioOrderNew) throws Throwable {
        boolean equalsStates = false;
        if (audioOrderOld.getCommandState()==audioOrderNew.getCommandState()) {
            equalsStates = true;
        }
        String message = String.format("commandId = %s, old getCommandState() = %s, new getCommandState() = %s, equalsStates = %s", 
            audioOrderOld.getServerId(),
            audioOrderOld.getCommandState(),
            audioOrderNew.getCommandState(),
            equalsStates
        );
        if (!equalsStates) {
            message += "\n OOPS! States is not equals!! Threfore in some place somecode did change our audio order track!!!";
        }
        getAppLogger().infoForAudioOrderLog(TAG, message, null);        
    }
    
    /**
     * Records the sent state's server id and name, the order's server id and whether the send
     * succeeded.
     */
    protected void addInfoToOrderLogAfterSending(AudioOrder audioOrder, boolean success) throws Throwable {
        String message = String.format("New order state [int val = %s, string val = %s ] was sent to server for audio order commandId = %s, success sent = %s", 
                audioOrder.getCommandState().getServerId(),
                audioOrder.getCommandState().toString(),
                audioOrder.getServerId(),
                success
            );
        getAppLogger().infoForAudioOrderLog(TAG, message, null);
    }
    
    protected List<AudioOrder> getAudioOrdersInNoDelivered() throws Throwable {                        
        // These states count as not yet delivered. An order leaves this query once its state
        // advances beyond them.
        List<AudioOrderCommandStateEnum> states = Arrays.asList(
            AudioOrderCommandStateEnum.IN_WORK,
            AudioOrderCommandStateEnum.NOT_DONE,
            AudioOrderCommandStateEnum.DONE 
        );        
        List<AudioOrder> audioOrderList = getDbApi().getDbApiRead().getAudioOrderByStates(getAppLogger(), getObjectMapper(), states);
        return audioOrderList;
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
    
    /**
     * Adds a marker and wakes the worker early. Failures are logged rather than thrown to the
     * caller.
     */
    public void addEventToWork() {
        try {
            synchronized(eventQueueModel) {
                eventQueueModel.getObject().add(0);
            }
            this.wakeUpSwingWorkerMonitor();
        }
        catch(Exception ex) {
            getAppLogger().logError(TAG, "", ex);
        }        
    }
    
    protected FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }
    
    /**
     * Returns the first marker or null, then clears the list. Any number of pending markers
     * therefore collapses into a single event.
     */
    protected Integer poll() {
        Integer result = null;
        synchronized(eventQueueModel) {
            List<Integer> eventQueue = eventQueueModel.getObject();
            if (!CollectionUtilsFm.isEmpty(eventQueue)) {
                result = eventQueue.get(0);
            }
            eventQueue.clear();
            eventQueueModel.setObject(eventQueue);
        }
        return result;
    }
    
}
