/*
 * Keeps a bounded, newest-first list of HistoryAlert objects capped at 50, evicting the oldest
 * entry when an insert hits the cap. Unlike the live alert cache, it has no new-item flag, and it
 * decides duplicates by createTime alone. Two entries with the same creation time therefore count
 * as one, whatever their text. addAll accepts plain Alert objects and copies their fields into new
 * HistoryAlert instances, so the history never holds the caller's objects. Removal by object uses
 * List equality, not the createTime rule.
 */
package com.fm.lib.utils;

import com.fm.core.Alert;
import com.fm.core.HistoryAlert;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.SerializationUtils;

import java.util.ArrayList;
import java.util.List;

public class ApplicationAlertsHistoryCache
{
    public static final String TAG = ApplicationAlertsHistoryCache.class.getName();
    /**
     * Cap checked in addNext: at this size the last entry is evicted before the new one goes in at
     * index 0.
     */
    private static final int ALERTS_QUEUE_MAX_SIZE = 50;

    // ---------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------

    private List<HistoryAlert> items = new ArrayList<HistoryAlert>();

    // ---------------------------------------------------------------
    // Methods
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

    public HistoryAlert getFirst()
    {
        // Returns the newest entry without removing it, or null when empty.
        HistoryAlert result = null;

        if (!CollectionUtilsFm.isEmpty(items)) {
            result = items.get(0);
        }

        return result;

    } // end getFirst()

    //------------------------------------------------------------

    protected HistoryAlert pollFirst() throws Throwable
    {
        HistoryAlert result = null;

        if (!CollectionUtilsFm.isEmpty(items)) {

            // Sizes before and after the removal go to the checker, whose throws clause is why
            // this method declares Throwable.
            int size1 = items.size();

            //---

            result = items.get(0);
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
        // No-op on an empty list; otherwise it drops the oldest entry at the highest index.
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
        // Returns true only if an entry was taken from the head.
        HistoryAlert item = pollFirst();

        return (item != null);

    } // end removeFirst()

    //------------------------------------------------------------

    public void remove(HistoryAlert item) throws Throwable
    {
        if (item != null) {
            // This matches through List.remove's equality, not by createTime as contains does, so
            // an entry found by contains is not always removed here.
            items.remove(item);
        }

    } // end remove()

    //------------------------------------------------------------

    public void addNext(HistoryAlert item) throws Throwable
    {
        // Duplicates are found through contains, so an alert whose createTime is already present
        // is skipped even if its text differs.
        if  (item != null && !contains(item)) {

            if (items.size() >= ALERTS_QUEUE_MAX_SIZE) {
                // Example: at 50 entries, index 49 is dropped before the insert, and the size
                // stays 50.
                removeLast();
            }

            //---

            items.add(0, item);
        }

    } // end addNext()

    //------------------------------------------------------------

    public boolean contains(HistoryAlert item) {
        // A null argument is never reported as present.
        if (item == null) {
            return  false;
        }

        for (HistoryAlert currentAlert : items) {
            // A linear scan over at most 50 entries: the first entry whose createTime compares
            // equal with == counts as a match.
            if (currentAlert.createTime == item.createTime) {
                return true;
            }
        }

        return false;
    }

    //------------------------------------------------------------

    public void addAll(ArrayList<Alert> items) throws Throwable
    {
        // The parameter hides the field of the same name, so inside this method items is the
        // caller's Alert list, while addNext still writes to the field.
        if (null != items) {

            HistoryAlert item;

            for (int i = items.size()-1; i >= 0; i--) {

                // A fresh HistoryAlert is built from six fields of each Alert, so later changes to
                // the source Alert do not reach the history.
                item = new HistoryAlert(
                        items.get(i).applicationAlertsEnum,
                        items.get(i).text,
                        items.get(i).subtype,
                        items.get(i).data,
                        items.get(i).isProgress,
                        items.get(i).createTime
                );

                // Walking from the end means input [A, B, C] leaves the history starting A, B, C.
                addNext (item);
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
    public List<HistoryAlert> getAllItems()
    {
        // Returns a new list each call; the HistoryAlert objects themselves are shared with the
        // cache.
        List<HistoryAlert> result = new ArrayList<HistoryAlert>();

        if  (!this.isEmpty()) {
            result.addAll(items);
        }

        return result;

    } // end getAllItems()

    //------------------------------------------------------------


} // end class
