/*
 * Keeps a bounded, newest-first list of Alert objects, plus a flag that records that something was
 * added. addNext inserts at index 0 and skips null items and items already present by equals. When
 * the list already holds 50 items, addNext first evicts the last, oldest one. addAll feeds addNext
 * from the end of its input so that the input's order survives at the head. getFirst, pollFirst
 * and removeFirst all work on the head, which is the newest item. Nothing here is synchronized, so
 * callers on several threads must coordinate themselves.
 */
package com.fm.lib.utils;

import com.fm.core.Alert;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.SerializationUtils;

import java.util.ArrayList;
import java.util.List;

public class ApplicationAlertsCache
{
    public static final String TAG = ApplicationAlertsCache.class.getName();
    /**
     * Cap enforced by addNext: once the list holds this many items, each new insert first drops
     * the oldest, so the size never goes past 50.
     */
    private static final int ALERTS_QUEUE_MAX_SIZE = 50;

    // ---------------------------------------------------------------
    // # Fields
    // ---------------------------------------------------------------

    private List<Alert> items = new ArrayList<Alert>();
    /**
     * Raised by every successful addNext and lowered only through setNewAlerts; clear() leaves it
     * unchanged.
     */
    private boolean isNewAlerts = false;

    // ---------------------------------------------------------------
    // # Methods
    // ---------------------------------------------------------------

    protected SerializationUtils getSerializationUtils()
    {
        return SerializationUtils.getInstance();
    }

    //------------------------------------------------------------

    public boolean isEmpty()
    {
        return CollectionUtilsFm.isEmpty(items);
    }

    public int size()
    {
        return items.size();
    }

    //------------------------------------------------------------

    public Alert getFirst()
    {
        // Returns the newest item without removing it, or null when the list is empty.
        Alert result = null;

        if (!CollectionUtilsFm.isEmpty(items)) {
            result = items.get(0);
        }

        return result;

    } // end getFirst()

    //------------------------------------------------------------

    protected Alert pollFirst() throws Throwable
    {
        Alert result = null;

        if (!CollectionUtilsFm.isEmpty(items)) {

            // Sizes are taken before and after the removal and handed to the checker; its throws
            // clause is why this method declares Throwable.
            int size1 = items.size();

            //---

            result = items.get(0);
            // Removing index 0 shifts every remaining element one place left, which is cheap here
            // because the list holds at most 50 items.
            items.remove(0);

            //---

            int size2 = items.size();
            AnyValueCheckers.throwIfSizesIsEquals(size1, size2);
        }

        return result;

    } // end pollFirst()

    //------------------------------------------------------------

    protected void removeLast() throws Throwable
    {
        // Does nothing on an empty list. Otherwise it drops the element at the highest index,
        // which addNext treats as the oldest.
        if (!CollectionUtilsFm.isEmpty(items)) {

            int size1 = items.size();

            //---

            items.remove( size1-1 );

            int size2 = items.size();
            AnyValueCheckers.throwIfSizesIsEquals(size1, size2);
        }

    } // end removeLast()

    //------------------------------------------------------------

    public boolean removeFirst() throws Throwable
    {
        // Returns true only when an item was actually taken off the head, and false for an empty
        // cache.
        Alert item = pollFirst();

        return (item != null);

    } // end removeFirst()

    //------------------------------------------------------------

    public void remove(Alert item) throws Throwable
    {
        if (item != null) {
            // List.remove(Object) matches by equals and removes only the first match. Null is
            // ignored rather than searched for.
            items.remove(item);
        }

    } // end remove()

    //------------------------------------------------------------

    public void addNext(Alert item) throws Throwable
    {
        // Duplicates are found with equals through List.contains, so an alert that is already held
        // is neither moved nor re-flagged.
        if  (item != null && !items.contains(item)) {

            // Example: with 50 items held, the item at index 49 is dropped, the new one goes to
            // index 0, and the size stays 50.
            if (items.size() >= ALERTS_QUEUE_MAX_SIZE) {
                removeLast();
            }

            //---

            items.add(0, item);
            // The flag is set only when an item was really inserted, never for a null or
            // duplicate.
            setNewAlerts(true);
        }

    } // end addNext()

    //------------------------------------------------------------

    public void addAll(ArrayList<Alert> alerts) throws Throwable
    {
        if (null != alerts) {

            // Example: for input [A, B, C], addNext receives C, then B, then A, so the list starts
            // A, B, C.
            for (int i = alerts.size()-1; i >= 0; i--) {
                addNext (alerts.get(i));
            }
        }

    } // end addAll()

    //------------------------------------------------------------

    public void clear()
    {
        items.clear();

    } // end clear()

    //------------------------------------------------------------

    /** возвращает все айтемы в виде нового листа */
    public List<Alert> getAllItems()
    {
        // Each call returns a fresh list, so callers can change it without touching the cache, but
        // the Alert objects inside are shared.
        List<Alert> result = new ArrayList<Alert>();

        if  (!this.isEmpty()) {
            result.addAll(items);
        }

        return result;

    } // end getAllItems()

    //------------------------------------------------------------

    public boolean isNewAlerts() {
        return isNewAlerts;
    }

    public void setNewAlerts(boolean newAlerts) {
        isNewAlerts = newAlerts;
    }

    //------------------------------------------------------------

} // end class
