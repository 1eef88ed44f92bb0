/*
 * Delivers events from send to receivers by name. send pushes into a serialized subject, so it may
 * be called from any thread. Each subscription filters on its own name set and moves to the
 * scheduler before calling the receiver. Subscriptions are kept per receiver in a map, so a
 * receiver has at most one active name set, and the unsubscribe methods dispose them.
 */
package com.fm.lib.communication.eventbus;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The application bus. Receivers get the events whose names they subscribed to, on the
 * bus's scheduler; an error in one receiver goes to the error action and the bus goes on.
 */
public class EventBus<T extends Event> {

    /**
     * PublishSubject replays nothing, so a receiver that subscribes after an event was sent never
     * sees it; toSerialized makes concurrent onNext calls safe to combine.
     */
    private final Subject<T> subject = PublishSubject.<T>create().toSerialized();
    private final Map<EventReceiver<T>, Disposable> subscriptions = new ConcurrentHashMap<>();
    private final Scheduler scheduler;
    private final Consumer<? super Throwable> errorAction;

    EventBus(Scheduler scheduler, Consumer<? super Throwable> errorAction) {
        this.scheduler = scheduler;
        this.errorAction = errorAction;
    }

    public void send(T event) {
        subject.onNext(event);
    }

    public void subscribe(final EventReceiver<T> receiver, String... names) {
        // An empty names list gives an empty set, so such a receiver gets no events.
        final Set<String> accepted = new HashSet<>(Arrays.asList(names));
        Disposable disposable = subject
                .filter(event -> accepted.contains(event.getName()))
                .observeOn(scheduler)
                .subscribe(event -> {
                    // Catching here keeps one throwing receiver from ending its subscription; the
                    // onError handler after it only sees errors from the stream itself.
                    try {
                        receiver.accept(event);
                    } catch (Throwable t) {
                        errorAction.accept(t);
                    }
                }, errorAction);
        // Subscribing the same receiver again replaces its previous name set: the old subscription
        // is disposed once the new one is stored.
        Disposable old = subscriptions.put(receiver, disposable);
        if (old != null) {
            old.dispose();
        }
    }

    public void unsubscribe(EventReceiver<T> receiver) {
        Disposable disposable = subscriptions.remove(receiver);
        if (disposable != null) {
            disposable.dispose();
        }
    }

    /**
     * Drops every subscription of the owner: the owner itself as receiver, or a receiver object
     * declared inside it (an inner or anonymous class of the owner's).
     */
    public void unsubscribeOwner(Object owner) {
        // Iterating a ConcurrentHashMap's keys while removing entries is allowed; the loop does
        // not fail with a concurrent-modification error.
        for (EventReceiver<T> receiver : subscriptions.keySet()) {
            if (receiver == owner || isDeclaredIn(receiver, owner)) {
                unsubscribe(receiver);
            }
        }
    }

    private static boolean isDeclaredIn(Object receiver, Object owner) {
        for (java.lang.reflect.Field field : receiver.getClass().getDeclaredFields()) {
            // Only the first synthetic this$ field is compared; a class not nested in another has
            // no such field and gives false.
            if (field.isSynthetic() && field.getName().startsWith("this$")) {
                try {
                    field.setAccessible(true);
                    return field.get(receiver) == owner;
                } catch (IllegalAccessException e) {
                    return false;
                }
            }
        }
        return false;
    }
}
