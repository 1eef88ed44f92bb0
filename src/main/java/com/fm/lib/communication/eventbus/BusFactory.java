/*
 * Creates EventBus instances that share one static scheduler and error action. The setters must
 * run before newInstance, because each bus takes the values when it is built and later changes
 * don't reach it.
 */
package com.fm.lib.communication.eventbus;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Makes the application bus; the scheduler and error action are set once before.
 */
public class BusFactory {

    /**
     * Defaults: delivery on one shared single thread, and errors printed to stderr.
     */
    private static Scheduler scheduler = Schedulers.single();
    private static Consumer<? super Throwable> defaultErrorAction = Throwable::printStackTrace;

    public static void setScheduler(Scheduler scheduler) {
        BusFactory.scheduler = scheduler;
    }

    public static void setDefaultErrorAction(Consumer<? super Throwable> errorAction) {
        BusFactory.defaultErrorAction = errorAction;
    }

    public static <T extends Event> EventBus<T> newInstance() {
        return new EventBus<>(scheduler, defaultErrorAction);
    }
}
