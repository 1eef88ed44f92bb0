/*
 * Checks the event bus made by BusFactory. Receivers subscribed for some names get only those
 * events, on the bus scheduler rather than the sending thread, and get none after unsubscribe. An
 * exception in a receiver goes to the default error action while later events are still delivered.
 * Both tests deliver on one single-thread scheduler and use drain to wait until all earlier
 * deliveries are done.
 */
package com.fm.lib.communication.eventbus;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EventBusTest {

    /**
     * A single thread, so a task scheduled after the sends runs only after their deliveries.
     */
    private static final Scheduler UI = Schedulers.single();

    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued behind every pending delivery; when it runs, they have all
        // finished. It fails if that takes longer than five seconds.
        UI.scheduleDirect(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void receiversGetTheirNamesOnTheBusSchedulerUntilUnsubscribed() throws Exception {
        // Set before newInstance so the new bus delivers on UI.
        BusFactory.setScheduler(UI);
        EventBus<Event> bus = BusFactory.newInstance();
        List<String> got = new CopyOnWriteArrayList<>();
        List<String> threads = new CopyOnWriteArrayList<>();
        EventReceiver<Event> receiver = event -> {
            got.add(event.getName() + "=" + event.getString("v"));
            threads.add(Thread.currentThread().getName());
        };
        bus.subscribe(receiver, "a", "b");

        bus.send(new Event("a").put("v", 1));
        // "other" is not among the subscribed names, so it must not reach the receiver.
        bus.send(new Event("other").put("v", 2));
        bus.send(new Event("b").put("v", 3));
        drain();
        // Unsubscribes after the drain, when the first three sends are already delivered, so a=4
        // must not appear.
        bus.unsubscribe(receiver);
        bus.send(new Event("a").put("v", 4));
        drain();

        assertEquals("[a=1, b=3]", got.toString());
        // Every delivery ran on a thread other than the test thread.
        assertTrue(threads.toString(), threads.stream().noneMatch(t -> t.equals(Thread.currentThread().getName())));
    }

    @Test
    public void anErrorInOneReceiverGoesToTheErrorActionAndTheBusGoesOn() throws Exception {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        BusFactory.setScheduler(UI);
        // Collects every error the bus reports; exactly one is expected.
        BusFactory.setDefaultErrorAction(errors::add);
        EventBus<Event> bus = BusFactory.newInstance();
        List<String> got = new CopyOnWriteArrayList<>();
        bus.subscribe(event -> {
            if (event.getBoolean("fail", false)) {
                throw new IllegalStateException("receiver failed");
            }
            got.add(event.getName());
        }, "x");

        bus.send(new Event("x").put("fail", true));
        // Sent after the failing event; its arrival shows the bus still delivers.
        bus.send(new Event("x"));
        drain();

        assertEquals(1, errors.size());
        assertEquals("receiver failed", errors.get(0).getMessage());
        assertEquals("[x]", got.toString());
    }
}
