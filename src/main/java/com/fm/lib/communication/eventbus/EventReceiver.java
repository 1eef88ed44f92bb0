package com.fm.lib.communication.eventbus;

import io.reactivex.functions.Consumer;

/**
 * A subscriber of the {@link EventBus}: gets each event whose name it subscribed to.
 */
public interface EventReceiver<T> extends Consumer<T> {
}
