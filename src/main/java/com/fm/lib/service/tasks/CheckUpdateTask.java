/*
 * Runs a single lazily created worker that triggers update checks through DataUpdater. Callers
 * queue events with addEvent, and swingWorkerProc repeatedly drains the queue with doWork and then
 * sleeps for the configured check interval. poll removes duplicates and hands out the event with
 * the smallest gravity order first. When the queue is empty, doWork runs an idle pass instead: it
 * skips the very first one, and later ones request a check at most every 7 minutes and then run a
 * plain update check.
 */
package com.fm.lib.service.tasks;

import com.fm.core.CheckUpdateTaskEventEnumWithCommand;
import com.fm.core.ServerCommand;
import com.fm.core.enums.CheckUpdateTaskEventEnum;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.service.BackgroundTaskManager;
import com.fm.lib.updater.DataUpdater;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

public abstract class CheckUpdateTask extends BaseSwingWorkerProvider{

  private static final String TAG = CheckUpdateTask.class.getName();

  private static final String TASK_ID = BackgroundTaskHelper.ACTION_CHECK_UPDATE;

  /**
   * 7 * 60 * 1000 = 420000 ms, the minimum gap between idle-pass requests checks.
   */
  private static final long REQUESTS_CHECK_INTERVAL_MS = 7 * 60 * 1000; // 7 min

  public static void register() {
    BackgroundTaskManager.registerTaskInstance(
        TASK_ID,
        getInstance()
        );
  }

  /**
   * Orders events by ascending gravity order; poll takes the first element after sorting with it.
   */
  private final static Comparator<CheckUpdateTaskEventEnumWithCommand> CHECK_UPDATE_TASK_EVENT_ENUM_COMPARATOR_ORDER_ASC 
  = createCheckUpdateTaskEventEnumComparator();

  private final ThreadSleepBreaker threadSleepBreaker = createThreadSleepBreaker();

  /**
   * True only until the first idle pass, which clears it and does nothing else; a new instance
   * after reset starts with true again.
   */
  private volatile boolean skipFirstScheduleUpdatingWhenEventIsNull = true;

  private volatile Model<List<CheckUpdateTaskEventEnumWithCommand>> eventQueueModel = new Model<List<CheckUpdateTaskEventEnumWithCommand>>(
      new ArrayList<CheckUpdateTaskEventEnumWithCommand>()
      );

  /**
   * Starts at 0, so the first idle pass that is not skipped always finds the 420000 ms gap
   * exceeded and runs a requests check.
   */
  private final AtomicLong lastRequestsCheckTimeMs = new AtomicLong(0L); 

  /**
   * The holder object doubles as the lock that getInstance and reset synchronize on, so creation
   * and clearing of the singleton cannot interleave.
   */
  private static volatile Model<CheckUpdateTask> checkUpdateTaskModel = new Model<CheckUpdateTask>(null);

  /**
   * Creates the instance on first call as an anonymous subclass that supplies the logger, because
   * the class is abstract and its constructor is private.
   */
  public static CheckUpdateTask getInstance(){
    CheckUpdateTask result = null;
    synchronized (checkUpdateTaskModel) {
      if(checkUpdateTaskModel.getObject() == null){
        checkUpdateTaskModel.setObject(
            new CheckUpdateTask(){

              @Override
              public IAppLogger getAppLogger() {
                return Provider.getAppLogger();
              }

            }
            );
      }

      result = checkUpdateTaskModel.getObject();
    }
    return result;
  }

  /**
   * Must not run on a visual thread. It stops the current worker and clears the holder, so it
   * always returns null; the next getInstance call builds a fresh instance.
   */
  public static CheckUpdateTask reset() throws Throwable {
    ThreadType.checkNoVisualThread();
    CheckUpdateTask result = null;
    synchronized (checkUpdateTaskModel) {
      if(checkUpdateTaskModel.getObject() != null)
        checkUpdateTaskModel.getObject().stopThread();
      checkUpdateTaskModel.setObject(null);
      result = checkUpdateTaskModel.getObject();
    }
    return result;
  }

  private CheckUpdateTask(){
    //empty
  }

  public String getCurrThreadNameBeginPart() {
    return TASK_ID;
  }

  /**
   * Main worker loop: processes queued events and then waits for the
   * configured check interval, until the swing worker is cancelled.<br>
   * A {@link HandledStopThreadException} releases the interruption waiter
   * and puts the thread into a safe sleep.
   */
  protected void swingWorkerProc() {
    boolean exit = false;
    //Start all threads is finished!
    ((CountDownLatch)allThreadsThrustStarted.getObject()).countDown();
    while(!exit){
      try{
        exit = needToCancelSwingWorker(swingWorker);
        if(!exit){
          throwHandledStopThreadExceptionIfNecessary();
          doWork();
          throwHandledStopThreadExceptionIfNecessary();
          sleepMonitor(swingWorkerMonitor, getTimeWaitingMillis());
        }
      }catch(HandledStopThreadException ex){
        ((CountDownLatch)waiterUntilInterrupted.getObject()).countDown();
        getAppLogger().info(
            TAG,
            "swingWorkerProc: HandledStopThreadException ex1"
            );
        // After a handled stop, the waiter latch is released and the thread sleeps for 300000 ms
        // (5 minutes) before the loop checks for cancellation again.
        sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 300000 /*in milliseconds*/);
      } catch (Throwable ex) {
        /*exceptions in @period task procedure are loggered*/
        processErrorAndsleepAfterThrowInMainProcedures(ex, 5000);
      }
    }
  }


  /**
   * The loop stops only after a null poll or cancellation, and the null event still goes through
   * the idle path first. For example, with queue [A, B] it processes A and sleeps, processes B and
   * sleeps, then runs an idle pass, sleeps and exits.
   */
  protected void doWork() throws Throwable{
    throwHandledStopThreadExceptionIfNecessary();
    boolean exit = false;
    CheckUpdateTaskEventEnumWithCommand event = null;
    do{
      event = poll();
      throwHandledStopThreadExceptionIfNecessary();
      processNextEventWithNullCheck(event);
      throwHandledStopThreadExceptionIfNecessary();

      sleepForStandardInterval();

      if (event == null
          || needToCancelSwingWorker(swingWorker)
          ) {
        exit = true;
      }
    }while(!exit);
  }

  protected void processNextEventWithNullCheck(CheckUpdateTaskEventEnumWithCommand event) throws Throwable {
    if (event != null) {
      ServerCommand serverCommand = null;
      if(null != event.getCommand())
        serverCommand = event.getCommand();
      // Events are matched by enum id; an id that matches none of the branches is consumed without
      // any action.
      if(event.getEnumValue().getId() == CheckUpdateTaskEventEnum.CHECK_UPDATE_WITH_STRONG_UPD_SCHEDULES.getId()){
        DataUpdater.checkUpdate(threadSleepBreaker, true, serverCommand);
      }else if (event.getEnumValue().getId() == CheckUpdateTaskEventEnum.CHECK_UPDATE_URGENT.getId()) {
        DataUpdater.checkUpdateUrgent(threadSleepBreaker, serverCommand);
      }else if (event.getEnumValue().getId() == CheckUpdateTaskEventEnum.PLAYER_UPDATE.getId()) {
        DataUpdater.execPlayerUpdateOnly(threadSleepBreaker, serverCommand);
      }else if(event.getEnumValue().getId() == CheckUpdateTaskEventEnum.CHECK_UPDATE.getId()){
        DataUpdater.checkUpdate(threadSleepBreaker, false, serverCommand);
      }else if(event.getEnumValue().getId() == CheckUpdateTaskEventEnum.REQUEST_TO_CHANGE_CONTENT_QUALITY.getId()){
        DataUpdater.execRequestToCheckUpdate(threadSleepBreaker);
        // A content-quality request also restarts the 7-minute idle timer, which delays the next
        // idle requests check.
        updateLastRequestsCheckTimeMs();
      }
    } else {
      //idle process with scheduler's updating
      if (skipFirstScheduleUpdatingWhenEventIsNull) {
        skipFirstScheduleUpdatingWhenEventIsNull = false;
      } else {
        // For example, a last check 5 minutes ago gives diff 300000 < 420000, so the request is
        // skipped but the plain update check at the end still runs.
        long diffMs = System.currentTimeMillis() - lastRequestsCheckTimeMs.get();
        if(diffMs >= REQUESTS_CHECK_INTERVAL_MS){
          DataUpdater.execRequestToCheckUpdate(threadSleepBreaker);
          updateLastRequestsCheckTimeMs();
        }
        throwHandledStopThreadExceptionIfNecessary();
        sleepForStandardInterval();
        DataUpdater.checkUpdate(threadSleepBreaker, false, null);
      }
    }
  }

  protected void updateLastRequestsCheckTimeMs(){
    lastRequestsCheckTimeMs.set(System.currentTimeMillis());
  }

  public long getTimeWaitingMillis(){
    // For example, a 15-minute setting gives 15 * 60 * 1000 = 900000 ms of waiting between doWork
    // rounds.
    long result = 
        Config.getInstance().getCheckUpdateIntervalInMinutes() /*minutes*/ 
        * 60 /*seconds*/ 
        * 1000 /*milliseconds*/;

    return result;
  }

  /**
   * A null event is ignored; any failure is logged rather than thrown, so callers never see an
   * exception.
   */
  public void addEvent(CheckUpdateTaskEventEnumWithCommand event){
    try {
      if (event != null) {
        synchronized (eventQueueModel) {
          eventQueueModel.getObject().add(event);
        }
        wakeUpSwingWorkerMonitor();
      }
    } catch (Exception ex) {
      getAppLogger().logError(TAG, "", ex);
    }
  }

  /**
   * Rebuilds the queue on every call: duplicates are removed, the chosen event is taken out, and
   * the rest is stored back. An empty queue returns null and leaves an empty list in place.
   */
  protected CheckUpdateTaskEventEnumWithCommand poll() {
    CheckUpdateTaskEventEnumWithCommand result = null;

    synchronized (eventQueueModel) {
      List<CheckUpdateTaskEventEnumWithCommand> eventQueue = eventQueueModel.getObject();
      List<CheckUpdateTaskEventEnumWithCommand> uniqueList = CheckUpdateTaskEventEnumWithCommand.getUniqueList(eventQueue);
      if (!CollectionUtilsFm.isEmpty(uniqueList)) {
        Collections.sort(uniqueList, CHECK_UPDATE_TASK_EVENT_ENUM_COMPARATOR_ORDER_ASC);
        result = uniqueList.get(0);
        CheckUpdateTaskEventEnumWithCommand.removeEnumFromList(
            uniqueList, 
            Arrays.asList(result)
            );
      }
      eventQueueModel.setObject(uniqueList);
    }
    return result;
  }

  private 
  static 
  Comparator<CheckUpdateTaskEventEnumWithCommand> createCheckUpdateTaskEventEnumComparator(){
    Comparator<CheckUpdateTaskEventEnumWithCommand> comparator = new Comparator<CheckUpdateTaskEventEnumWithCommand>() {
      public int compare(CheckUpdateTaskEventEnumWithCommand o1, CheckUpdateTaskEventEnumWithCommand o2) {
        int result = 0;
        // A null on either side compares as equal; otherwise the gravity orders are subtracted, so
        // the smaller order sorts first.
        if (o1 != null && o2 != null)
          result = o1.getEnumValue().getGravityOrder() - o2.getEnumValue().getGravityOrder();
        return result;
      }
    };
    return comparator;
  }



}
