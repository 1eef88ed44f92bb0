/*
 * Runs a background worker that takes track-search requests from UI code and handles them in
 * batches. addEvent turns on the request's progress indicator, records its listener, appends the
 * event to a shared queue under that queue's lock, and wakes the worker. The worker loop in
 * swingWorkerProc calls doWork, which keeps calling poll until the queue is empty. poll drains the
 * whole queue and keeps only the newest event, so requests that pile up during one search yield a
 * single search. After each batch every listener is hidden, and only listeners still referenced by
 * a queued event are kept.
 */
package com.fm.lib.service.tasks;

import com.fm.core.SearchTracksEvent;
import com.fm.core.interfaces.IFindTracksProgress;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public class SearchTracksThread extends BaseSwingWorkerProvider
{
    private static final String TAG = SearchTracksThread.class.getName();
    private static final String MY_THREAD_NAME = "SearchTracksThread";
    private static final long TIME_WAITING_MILLIS = 2000L;

    /**
     * Texts shorter than this are skipped: "ab" (length 2) is ignored, while "abc" is processed.
     */
    private static final int MIN_TEXT_LENGTH_TO_FIND = 3;

    private static final int COUNT_CREATED_MIN = 0;
    private static final int COUNT_CREATED_MAX = 1;
    /**
     * Static and only ever incremented. With the range 0..1, the first createInstance call makes
     * it 1 and passes, a second makes it 2 and throws, and every later call throws as well.
     */
    private static int countCreated = 0;

    /**
     * Pending requests; every read or change of the list happens inside synchronized on this
     * model.
     */
    private volatile Model<List<SearchTracksEvent>> eventQueueModel = new Model<>(new ArrayList<>());
    /**
     * Listeners whose progress indicators this worker controls; changed only while holding this
     * model's lock, with the result stored back through setObject.
     */
    private volatile Model<List<IFindTracksProgress>> iFindTracksProgressListModel = new Model<>(new ArrayList<>());

    protected IAppLogger appLogger;

    public static SearchTracksThread createInstance(IAppLogger appLogger) throws Throwable {
        ++countCreated;

        AnyValueCheckers.throwIfValueNotInRangeForInt(countCreated,
                COUNT_CREATED_MIN, COUNT_CREATED_MAX);

        SearchTracksThread result = new SearchTracksThread(appLogger);

        return result;
    }

    private SearchTracksThread(IAppLogger appLogger) throws Throwable {
        this.appLogger = appLogger;
    }

    @Override
    public IAppLogger getAppLogger() {
        return appLogger;
    }

    /**
     * Throws if called from the UI thread, and only then stops the worker thread.
     */
    public void reset() throws Throwable {
        ThreadType.checkNoVisualThread();
        stopThread();
    }

    @Override
    public String getCurrThreadNameBeginPart() {
        return MY_THREAD_NAME;
    }

    @Override
    protected void swingWorkerProc() {
        boolean exit = false;

        ((CountDownLatch) allThreadsThrustStarted.getObject()).countDown();

        // Each pass handles the whole queue and then sleeps on the monitor for up to 2000 ms;
        // addEvent can cut that sleep short through wakeUpSwingWorkerMonitor.
        while (!exit) {
            try {
                exit = needToCancelSwingWorker(swingWorker);

                if (!exit) {
                    throwHandledStopThreadExceptionIfNecessary();
                    doWork();
                    throwHandledStopThreadExceptionIfNecessary();

                    sleepMonitor(swingWorkerMonitor, TIME_WAITING_MILLIS);
                }
            } catch (HandledStopThreadException ex1) {
                ((CountDownLatch) waiterUntilInterrupted.getObject()).countDown();
                // A stop request counts down the interrupt latch and parks the worker on the
                // monitor for up to 300000 ms instead of leaving the loop.
                getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
                sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 300000);
            } catch (Throwable ex) {
                // Any other error goes to the base class handler with a 5000 ms pause, after which
                // the loop carries on.
                processErrorAndsleepAfterThrowInMainProcedures(ex, 5000);
            }
        }
    }

    protected void doWork() throws Throwable {
        throwHandledStopThreadExceptionIfNecessary();

        boolean exit = false;
        SearchTracksEvent event = null;
        // Ends when poll returns null. Because poll collapses the queue, a second pass only runs
        // if events arrived during the previous search.
        do {
            event = poll();
            throwHandledStopThreadExceptionIfNecessary();

            processNextEventWithNullCheck(event);
            throwHandledStopThreadExceptionIfNecessary();

            if (event == null || needToCancelSwingWorker(swingWorker)) {
                exit = true;
            }
        } while (!exit);

        // Reached only after poll has found the queue empty, so indicators are hidden once per
        // batch rather than once per event.
        clearIFindTracksProgressListModelIfNeed();

        addDebugInfo();
    }

    /**
     * Empty hook run after each batch; subclasses may override it.
     */
    protected void addDebugInfo() {
    }

    protected void processNextEventWithNullCheck(SearchTracksEvent event) {
        if (event != null) {
            // Turns the indicator on for the event being handled; it stays on until the
            // end-of-batch cleanup.
            event.getiFindTracksProgress().showOrHideProgressIndicator(true);
            String textToFind = event.getTextToFind();

            // Null or empty text, or text under 3 characters, skips the search, but the indicator
            // still stays shown until the batch ends.
            boolean enableToFind = !StringUtils.isEmpty(textToFind)
                    && textToFind.length() >= MIN_TEXT_LENGTH_TO_FIND;

            if (enableToFind) {
                // Blocks the worker for 3000 ms and then prints the text together with the current
                // date formatted by ConvertUtils. The stop checks in doWork only run after this
                // returns.
                ThreadUtils.getInstance().safeSleep(3000);
                String message = String.format("textToFind = %s", textToFind) + "; some find results imitation" +
                        "(date of search) = " + this.getConvertUtils().convertDateToStr(new Date());
                System.out.println(message);
            }
        }
    }

    /**
     * Looked up from the application wrapper on every call instead of being kept in a field.
     */
    protected DbApi getDbApi() {
        return Provider.getAppWrapper().getDbApi();
    }

    protected DbApiRead getDbApiRead() {
        return getDbApi().getDbApiRead();
    }

    protected DbApiWrite getDbApiWrite() {
        return getDbApi().getDbApiWrite();
    }

    protected void clearIFindTracksProgressListModelIfNeed() {
        // Locks are taken in this order: the list model first, then the event queue. addEvent and
        // poll never hold both locks at the same time.
        synchronized(iFindTracksProgressListModel) {
            List<IFindTracksProgress> list = this.getConvertUtils().convertCollectionToList(iFindTracksProgressListModel.getObject());
            Iterator<IFindTracksProgress> iterator = list.iterator();

            synchronized (eventQueueModel) {
                List<SearchTracksEvent> events = eventQueueModel.getObject();
                while (iterator.hasNext()) {
                    IFindTracksProgress iFindTracksProgress = iterator.next();
                    // Every listener is hidden, including the ones that are kept.
                    iFindTracksProgress.showOrHideProgressIndicator(false);

                    boolean contains = isContainsIFindTracksProgressInEvents(events, iFindTracksProgress);

                    // A listener is kept only if a still-queued event refers to it. For example,
                    // listeners A and B with a queue of [event(B)] leave just [B].
                    if (!contains) {
                        iterator.remove();
                    }
                }
            }

            // Stores the filtered list back into the model.
            iFindTracksProgressListModel.setObject(list);
        }
    }

    /**
     * Null entries in the queue are skipped; an empty or null list, or a null listener, gives
     * false.
     */
    protected boolean isContainsIFindTracksProgressInEvents(List<SearchTracksEvent> events, IFindTracksProgress classToSearch) {
        boolean result = false;

        if (!CollectionUtilsFm.isEmpty(events) && classToSearch != null) {
            for(SearchTracksEvent iterElem: events) {
                if (iterElem != null) {
                    if (ObjectUtils.nullSafeEquals(iterElem.getiFindTracksProgress(), classToSearch)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Compares with nullSafeEquals; an empty or null list, or a null listener, gives false.
     */
    protected boolean isContainsIFindTracksProgressInList(List<IFindTracksProgress> list, IFindTracksProgress classToSearch) {
        boolean result = false;

        if (!CollectionUtilsFm.isEmpty(list) && classToSearch != null) {
            for(IFindTracksProgress iterElem: list) {
                if (ObjectUtils.nullSafeEquals(iterElem, classToSearch)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Adds the listener only if no equal one is already present, so repeated searches from the
     * same listener keep a single entry.
     */
    protected void addNewIFindTracksProgress(IFindTracksProgress iFindTracksProgress) {
        synchronized(iFindTracksProgressListModel) {
            List<IFindTracksProgress> list = this.getConvertUtils().convertCollectionToList(iFindTracksProgressListModel.getObject());

            boolean contains = isContainsIFindTracksProgressInList(list, iFindTracksProgress);

            if (!contains) {
                list.add(iFindTracksProgress);
            }

            iFindTracksProgressListModel.setObject(list);
        }
    }

    /**
     * A null event does nothing. Any Exception, such as one from a null listener on the event, is
     * logged and not passed to the caller.
     */
    public void addEvent(SearchTracksEvent event) {
        try {
            if (event != null) {
                event.getiFindTracksProgress().showOrHideProgressIndicator(true);
                addNewIFindTracksProgress(event.getiFindTracksProgress());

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
     * Trace: a queue of [a, b, c] gives size1 = 3, returns c and leaves the queue empty (size2 =
     * 0). The size check throws only if the sizes are equal, which cannot happen here because the
     * drain removes every entry of a non-empty list.
     */
    protected SearchTracksEvent poll() throws Throwable {
        SearchTracksEvent event = null;

        synchronized (eventQueueModel) {
            List<SearchTracksEvent> events = eventQueueModel.getObject();

            if (!CollectionUtilsFm.isEmpty(events)) {
                int size1 = events.size();
                SearchTracksEvent firstEvent = events.get(0);
                event = clearQueueFromEventsAndGetLast(firstEvent, events);

                int size2 = events.size();
                AnyValueCheckers.throwIfSizesIsEquals(size1, size2);

                eventQueueModel.setObject(events);
            }
        }

        return event;
    }

    // Empties the queue and returns its last non-null event.
    protected SearchTracksEvent clearQueueFromEventsAndGetLast(SearchTracksEvent firstEvent,
                                                               List<SearchTracksEvent> events) throws Throwable {
        // Throws when called from the UI thread; poll calls it on the worker while holding the
        // queue lock.
        ThreadType.checkNoVisualThread();
        Objects.requireNonNull(firstEvent);
        AnyValueCheckers.throwIfCollectionIsEmpty(events);

        SearchTracksEvent result = null;

        for(Iterator<SearchTracksEvent> iterator = events.iterator(); iterator.hasNext();) {
            SearchTracksEvent nextEvent = iterator.next();

            // Null entries are removed and never become the result, so a queue of [a, null] still
            // returns a.
            if (nextEvent == null) {
                iterator.remove();
            } else {
                result = nextEvent;
                iterator.remove();
            }
        }

        return result;
    }

    protected Model<List<SearchTracksEvent>> getEventQueueModel() {
        return eventQueueModel;
    }

    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

}
