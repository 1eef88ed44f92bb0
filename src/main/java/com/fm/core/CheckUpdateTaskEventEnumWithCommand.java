/*
 * Immutable pair of an event kind and an optional server command, with value equality so that
 * event lists can be deduplicated and filtered. getUniqueList and removeEnumFromList both depend
 * on equals through List.contains, so each does one scan per element. hashCode mixes the kind with
 * the command's id, so equal events land in the same hash bucket.
 */
package com.fm.core;

import com.fm.core.enums.CheckUpdateTaskEventEnum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An event for the update-check task: what to do and, optionally, the server command that asked
 * for it. Two events are the same when the kind and the command id match (both without a command
 * also match).
 */
public class CheckUpdateTaskEventEnumWithCommand {

    private final CheckUpdateTaskEventEnum enumValue;
    private final ServerCommand command;

    public CheckUpdateTaskEventEnumWithCommand(CheckUpdateTaskEventEnum enumValue, ServerCommand command) {
        this.enumValue = enumValue;
        this.command = command;
    }

    public CheckUpdateTaskEventEnum getEnumValue() {
        return enumValue;
    }

    public ServerCommand getCommand() {
        return command;
    }

    /** A new list without repeats, first occurrence kept, order kept; null entries dropped. */
    public static List<CheckUpdateTaskEventEnumWithCommand> getUniqueList(List<CheckUpdateTaskEventEnumWithCommand> events) {
        List<CheckUpdateTaskEventEnumWithCommand> result = new ArrayList<>();
        if (events != null) {
            for (CheckUpdateTaskEventEnumWithCommand event : events) {
                // contains uses equals, so events with the same kind and the same command id count
                // as repeats even when the command objects differ; for example [A(5), B, A(5)]
                // gives [A(5), B].
                if (event != null && !result.contains(event)) {
                    result.add(event);
                }
            }
        }
        return result;
    }

    /** Removes from the list (in place) every event equal to one of eventsToRemove; returns the list. */
    public static List<CheckUpdateTaskEventEnumWithCommand> removeEnumFromList(List<CheckUpdateTaskEventEnumWithCommand> events,
                                                                               List<CheckUpdateTaskEventEnumWithCommand> eventsToRemove) {
        if (events != null && eventsToRemove != null) {
            // An explicit iterator avoids the ConcurrentModificationException that removing inside
            // a for-each loop would throw; the list must support removal.
            Iterator<CheckUpdateTaskEventEnumWithCommand> iterator = events.iterator();
            while (iterator.hasNext()) {
                if (eventsToRemove.contains(iterator.next())) {
                    iterator.remove();
                }
            }
        }
        return events;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals an instance of
        // this class.
        if (o == null || getClass() != o.getClass()) return false;
        CheckUpdateTaskEventEnumWithCommand that = (CheckUpdateTaskEventEnumWithCommand) o;
        if (enumValue != that.enumValue) return false;
        // One side with a command and the other without is unequal; two events without commands
        // are equal when their kinds match.
        if (command == null || that.command == null) {
            return command == null && that.command == null;
        }
        return ServerCommand.isEqualsById(command, that.command);
    }

    @Override
    public int hashCode() {
        int result = enumValue == null ? 0 : enumValue.hashCode();
        // Computes 31 times the kind's hash plus the id's hash; with no command the id part is 0.
        return 31 * result + (command == null ? 0 : Long.hashCode(command.id));
    }
}
