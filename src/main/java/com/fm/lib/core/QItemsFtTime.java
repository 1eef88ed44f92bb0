/*
 * An ArrayList whose overridden mutators stamp the wall-clock time of the last structural change.
 * This lets QueuesContainer report a queue's count, total duration and change time together.
 * cloneMe hands out copies that keep the stamp, so a reader can tell whether a queue changed after
 * its copy was taken.
 */
package com.fm.lib.core;

import com.fm.core.PlayerTrack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list that remembers when it last changed (epoch ms, see getChangeTime). Every structural change
 * made through the list or its iterator stamps the time; changes to the elements themselves do not.
 */
public class QItemsFtTime<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until the first change. It is volatile so a reader on another thread sees the latest
     * stamp without taking a lock.
     */
    private volatile long changeTime = 0L;

    public QItemsFtTime() {
        super();
    }

    public QItemsFtTime(Collection<? extends T> items) {
        super(items);
        // Copying a collection counts as a change, even when the collection is empty.
        touch();
    }

    public long getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(long changeTime) {
        this.changeTime = changeTime;
    }

    protected void touch() {
        changeTime = System.currentTimeMillis();
    }

    /**
     * A shallow copy that keeps this list's change time.
     */
    public QItemsFtTime<T> cloneMe() {
        QItemsFtTime<T> result = new QItemsFtTime<T>(this);
        // This must follow the constructor, which stamped the current time; without it the copy
        // would look newer than its source.
        result.setChangeTime(this.changeTime);
        return result;
    }

    /**
     * Sum of the track durations in whole seconds; null entries and entries without a track count 0.
     */
    public static long getTotalDurationByListSec(List<PlayerTrack> playerTracks) {
        // Example: tracks of 180 and 240 seconds plus a null entry give 420.
        long result = 0L;
        if (playerTracks != null) {
            for (PlayerTrack playerTrack : playerTracks) {
                if (playerTrack != null && playerTrack.track != null) {
                    result += (long) playerTrack.track.durationSeconds;
                }
            }
        }
        return result;
    }

    @Override
    public boolean add(T t) {
        boolean result = super.add(t);
        touch();
        return result;
    }

    @Override
    public void add(int index, T element) {
        super.add(index, element);
        touch();
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        boolean result = super.addAll(c);
        touch();
        return result;
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        boolean result = super.addAll(index, c);
        touch();
        return result;
    }

    @Override
    public T set(int index, T element) {
        T result = super.set(index, element);
        touch();
        return result;
    }

    @Override
    public T remove(int index) {
        T result = super.remove(index);
        touch();
        return result;
    }

    @Override
    public boolean remove(Object o) {
        boolean result = super.remove(o);
        // Only a removal that actually happened stamps the time; removing an absent element leaves
        // the stamp as it was.
        if (result) {
            touch();
        }
        return result;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean result = super.removeAll(c);
        if (result) {
            touch();
        }
        return result;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        boolean result = super.retainAll(c);
        if (result) {
            touch();
        }
        return result;
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
        touch();
    }

    @Override
    public void clear() {
        super.clear();
        // Clearing always stamps, even an already empty list, so replacing a queue's content with
        // clear and addAll always yields a new change time.
        touch();
    }
}
