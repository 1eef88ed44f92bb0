/*
 * Keeps an ordered list of TotalMainQTrack and locks the list itself for every read and write, so
 * each size, copy, peek and head removal happens in one step even with other threads writing. A
 * track normally leaves the queue in three calls: getFirst to peek, play that track, then
 * removeFirst with it. removeFirst drops the head only if it still carries the same ident.
 */
package com.fm.lib.core;

import com.fm.core.TotalMainQTrack;
import com.fm.lib.core.interfaces.ITotalQueue;
import com.fm.libcore4all.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Every track the main (sound) player is going to play, in play order. QueuesContainer builds it
 * from its queues; callers get clones, so reading one never holds up the live queue.
 */
public class TotalMainQueue implements ITotalQueue {

    /**
     * Every method here synchronizes on this list before touching it; code in a subclass that uses
     * it directly has to do the same.
     */
    protected final List<TotalMainQTrack> items = new ArrayList<>();

    public TotalMainQueue() {
    }

    /**
     * Copies the elements, so later changes to the caller's list do not reach this queue.
     */
    public TotalMainQueue(List<TotalMainQTrack> tracks) {
        if (tracks != null) {
            items.addAll(tracks);
        }
    }

    @Override
    public int size() {
        synchronized (items) {
            return items.size();
        }
    }

    @Override
    public List<TotalMainQTrack> getAllTracks() {
        synchronized (items) {
            return new ArrayList<TotalMainQTrack>(items);
        }
    }

    /**
     * Peeks: the head stays in the queue. Null for an empty queue.
     */
    public TotalMainQTrack getFirst() {
        synchronized (items) {
            return items.isEmpty() ? null : items.get(0);
        }
    }

    /**
     * Removes the head only when its track ident equals the ident of track; otherwise, or for a
     * null track or an empty queue, nothing changes and false is returned.
     */
    public boolean removeFirst(TotalMainQTrack track) {
        boolean success = false;
        if (track != null) {
            synchronized (items) {
                // The check and the removal sit in one synchronized block, so no other thread can
                // change the head between them; e.g. head ident A and track ident B gives false
                // and the head stays.
                if (!items.isEmpty() && isSameTrack(items.get(0), track)) {
                    items.remove(0);
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Same queue, same ident of the played track.
     */
    public static boolean isSameTrack(TotalMainQTrack t1, TotalMainQTrack t2) {
        boolean result = false;
        // A null anywhere along either chain (the entry, its player track, or that player track's
        // track) makes the result false, even when both sides are null in the same place.
        if (t1 != null && t2 != null && t1.getPlayerTrack() != null && t2.getPlayerTrack() != null
                && t1.getPlayerTrack().track != null && t2.getPlayerTrack().track != null) {
            // Only the idents are compared; the queue a track belongs to plays no part.
            result = ObjectUtils.nullSafeEquals(t1.getPlayerTrack().track.ident, t2.getPlayerTrack().track.ident);
        }
        return result;
    }

    public TotalMainQueue cloneMe() {
        // The copy is taken under the lock, and then the constructor copies it again into the new
        // queue.
        return new TotalMainQueue(getAllTracks());
    }
}
