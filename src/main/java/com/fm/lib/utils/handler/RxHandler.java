/*
 * Implements the app's Handler interface with RxJava. Each posted Runnable becomes an EventTask
 * whose one-shot timer waits on the computation scheduler and then runs the Runnable on the
 * platform's UI scheduler. Pending tasks sit in a list guarded by locking on that list, so
 * removeCallbacks can find them and dispose their timers. Each task removes itself once it
 * completes or fails, and failures go to AppManager's exception handling.
 */
package com.fm.lib.utils.handler;

import com.fm.core.enums.AppCloseSource;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.Handler;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class RxHandler implements Handler {
    private volatile ArrayList<EventTask> events = new ArrayList<>();

    public boolean post(@NonNull Runnable r) {
        postDelayed(r, 0);
        return true;
    }

    @Override
    public boolean postDelayed(@NonNull Runnable r, long delayMillis) {
        // An exception thrown by the Runnable also reaches the error callback, because RxJava
        // passes a failure in the onNext lambda on to onError.
        EventTask et = new EventTask(r, delayMillis, ev -> this.unbindEvent(ev), (ev, ex) -> {
            this.unbindEvent(ev);
            AppManager.getInstance().handleException(AppCloseSource.rxHandler_postDelayed_error, ex);
        });
        // The task is listed before its timer starts, so its completion callback, which arrives
        // later, always finds it to remove.
        synchronized (events) {
            events.add(et);
        }
        et.start();

        return true;
    }

    @Override
    public void removeCallbacks(@Nullable Runnable r) {
        synchronized (events) {
            Iterator<EventTask> it = events.iterator();
            while (it.hasNext()) {
                EventTask et = it.next();
                // A null argument cancels every pending task; otherwise matching is by reference,
                // so every pending posting of that same Runnable instance is cancelled.
                if ((r == null) || (et.getTask() == r)) {
                    if (et.getTimer() != null) et.getTimer().dispose();
                    it.remove();
                }
            }
        }
    }

    private void unbindEvent(EventTask et) {
        if (et != null) {
            if (et.getTimer() != null) et.getTimer().dispose();
            synchronized (events) {
                events.remove(et);
            }
        }
    }

    private final class EventTask {
        private Runnable mTask;
        private Disposable mTimer;
        private long delay;
        private Consumer<EventTask> onComplete;
        private BiConsumer<EventTask, Throwable> onError;

        public Runnable getTask() {
            return mTask;
        }

        public Disposable getTimer() {
            return mTimer;
        }

        public EventTask(Runnable task,
                         long delay,
                         Consumer<EventTask> onComplete,
                         BiConsumer<EventTask, Throwable> onError) {
            mTask = task;
            this.delay = delay;
            this.onComplete = onComplete;
            this.onError = onError;
        }

        private void run() {
            if (mTask != null) mTask.run();
        }

        public void start() {
            // mTimer is null until this runs, which is why callers test getTimer for null before
            // disposing.
            mTimer = Observable.timer(delay, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .observeOn(Provider.getPlatformWrapper().getUIScheduler())
                    .subscribe(aLong -> run(),
                            anError -> onError.accept(this, anError),
                            () -> onComplete.accept(this));
        }
    }
}
