/*
 * Two job constants, each with an id, a gravity order and a flag for the new player queues. Static
 * helpers keep a job list free of nulls and repeats, strip given jobs from a list in place, and
 * reject a job whose flag is off. The helpers only reshape or check lists; ordering by gravity is
 * left to whoever reads getGravityOrder.
 */
package com.fm.core.enums;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Jobs of AllSchedulesUpdaterTask: rebuild the main or the background player queue from its
 * schedule. When both are queued, the lower gravity order runs first.
 */
public enum SchedulesDirectorTaskEnum {
    UPDATE_PLAYER_QUEUE_MAIN(0, 0, true),
    UPDATE_PLAYER_QUEUE_BACK(1, 1, true);

    private final int id;
    /**
     * Ranks jobs when several are queued: MAIN has 0 and BACK has 1, so MAIN goes first.
     */
    private final int gravityOrder;
    /**
     * Only throwIfNotEnableAtNewQueues reads this flag; both constants pass true, so that check
     * currently throws for neither.
     */
    private final boolean enableAtNewQueues;

    SchedulesDirectorTaskEnum(int id, int gravityOrder, boolean enableAtNewQueues) {
        this.id = id;
        this.gravityOrder = gravityOrder;
        this.enableAtNewQueues = enableAtNewQueues;
    }

    public int getId() {
        return id;
    }

    public int getGravityOrder() {
        return gravityOrder;
    }

    /**
     * A new list with each value once, in the order of first appearance; nulls are dropped.
     * A null list gives an empty list.
     */
    public static List<SchedulesDirectorTaskEnum> getUniqueList(List<SchedulesDirectorTaskEnum> list) {
        // A LinkedHashSet drops repeats but keeps first-seen order, so [BACK, null, MAIN, BACK]
        // gives [BACK, MAIN].
        LinkedHashSet<SchedulesDirectorTaskEnum> unique = new LinkedHashSet<>();
        if (list != null) {
            for (SchedulesDirectorTaskEnum item : list) {
                if (item != null) {
                    unique.add(item);
                }
            }
        }
        return new ArrayList<>(unique);
    }

    /**
     * Removes every occurrence of the given values from the list, in place.
     */
    public static void removeEnumFromList(List<SchedulesDirectorTaskEnum> list,
                                          Collection<SchedulesDirectorTaskEnum> toRemove) {
        if (list == null || toRemove == null) {
            return;
        }
        // removeAll changes the caller's own list, so an unmodifiable list throws
        // UnsupportedOperationException; for example, [MAIN, BACK, MAIN] minus {MAIN} leaves
        // [BACK].
        list.removeAll(toRemove);
    }

    /**
     * Throws for a job the new player queues cannot run. A null job (nothing queued) passes.
     */
    public static void throwIfNotEnableAtNewQueues(SchedulesDirectorTaskEnum event) {
        if (event != null && !event.enableAtNewQueues) {
            throw new IllegalStateException("schedules director task is not enabled at new queues: " + event);
        }
    }
}
