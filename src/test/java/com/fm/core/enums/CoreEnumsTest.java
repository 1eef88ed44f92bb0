/*
 * Tests the static lookup and helper methods of several core enums: id and name lookups, the audio
 * order state steps, and removing duplicates from the schedules director task queue. Each test
 * calls one enum's static methods and needs nothing from the others. The lookups are checked with
 * assertSame, so they must return the constants themselves and not equal copies.
 */
package com.fm.core.enums;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CoreEnumsTest {

    @Test
    public void contentQualityIsFoundByItsIdAndAnUnknownIdIsRefused() {
        // Every constant must map back to itself through its own id. Two constants sharing an id
        // would make createById return the wrong one for one of them.
        for (ContentQualityEnum quality : ContentQualityEnum.values()) {
            assertSame(quality, ContentQualityEnum.createById(quality.getId()));
        }
        // If createById returns, the AssertionError is thrown. It is not an
        // IllegalArgumentException, so it escapes the catch and fails the test.
        try {
            ContentQualityEnum.createById(99);
            throw new AssertionError("unknown id accepted");
        } catch (IllegalArgumentException expected) {
            // SetQualityHandler logs it and changes nothing
        }
    }

    @Test
    public void blockingTypeIsFoundByTheBackendsNameAndUnknownGivesNull() {
        // Both the literal "HARD" and the value from getName must resolve.
        assertSame(BlockingType.HARD, BlockingType.createByName("HARD"));
        assertSame(BlockingType.SOFT, BlockingType.createByName(BlockingType.SOFT.getName()));
        // Unknown and null names give null instead of throwing, so callers must check for null.
        assertNull(BlockingType.createByName("other"));
        assertNull(BlockingType.createByName(null));
    }

    @Test
    public void audioOrderStatesAdvanceToDeliveredAndFinishedOnesAreListed() {
        // Each undelivered state moves to its DELIVERED counterpart. An already delivered state
        // maps to itself, so calling defineNextState again changes nothing.
        assertSame(AudioOrderCommandStateEnum.IN_WORK_DELIVERED,
                AudioOrderCommandStateEnum.defineNextState(AudioOrderCommandStateEnum.IN_WORK));
        assertSame(AudioOrderCommandStateEnum.NOT_DONE_DELIVERED,
                AudioOrderCommandStateEnum.defineNextState(AudioOrderCommandStateEnum.NOT_DONE));
        assertSame(AudioOrderCommandStateEnum.DONE_DELIVERED,
                AudioOrderCommandStateEnum.defineNextState(AudioOrderCommandStateEnum.DONE));
        assertSame(AudioOrderCommandStateEnum.DONE_DELIVERED,
                AudioOrderCommandStateEnum.defineNextState(AudioOrderCommandStateEnum.DONE_DELIVERED));
        // Compared as sets, so the order of getAllFinishedStatuses does not matter. IN_WORK and
        // IN_WORK_DELIVERED must not be in it.
        assertEquals(new HashSet<>(Arrays.asList(AudioOrderCommandStateEnum.NOT_DONE,
                        AudioOrderCommandStateEnum.NOT_DONE_DELIVERED, AudioOrderCommandStateEnum.DONE,
                        AudioOrderCommandStateEnum.DONE_DELIVERED)),
                new HashSet<>(AudioOrderCommandStateEnum.getAllFinishedStatuses()));
        // A NOT_DONE order reports STATUS_FAILED to the server.
        assertSame(ServerCommandStatus.STATUS_FAILED, AudioOrderCommandStateEnum.NOT_DONE.getServerCommandStatus());
    }

    @Test
    public void schedulesDirectorQueueKeepsEachJobOnce() {
        // BACK appears twice, so that the duplicate removal has something to drop.
        List<SchedulesDirectorTaskEnum> queue = new ArrayList<>(Arrays.asList(
                SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_BACK, SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_MAIN,
                SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_BACK));
        // The first occurrence of each task is kept in its original order: [BACK, MAIN, BACK]
        // becomes [BACK, MAIN].
        List<SchedulesDirectorTaskEnum> unique = SchedulesDirectorTaskEnum.getUniqueList(queue);
        assertEquals(Arrays.asList(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_BACK,
                SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_MAIN), unique);
        // removeEnumFromList changes the list it is given, as the next assertion on the same list
        // shows, so that list must be modifiable.
        SchedulesDirectorTaskEnum.removeEnumFromList(unique, Arrays.asList(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_BACK));
        assertEquals(Arrays.asList(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_MAIN), unique);
        // MAIN must have a lower gravity order than BACK.
        assertTrue(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_MAIN.getGravityOrder()
                < SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_BACK.getGravityOrder());
        // A null argument must return normally; any exception fails the test.
        SchedulesDirectorTaskEnum.throwIfNotEnableAtNewQueues(null);
    }
}
