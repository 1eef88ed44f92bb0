/*
 * Carries the outcome of processing one schedule command: its command id, flags for whether its
 * data was read and saved to the database, the schedules and playlists it produced, and a
 * start/end time pair. Instances are filled through setters, and the two static concat methods
 * flatten the schedules or playlists of many results into one list.
 */
package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.Schedule;
import com.fm.libcore4all.utils.CollectionUtilsFm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Class for message information about new schedule list (of one scheduleCmd)
 */
public class UpdScheduleCmdData implements Serializable, Cloneable {

    //logic command data: read and save into db (or other reason):
    private Long commandId = null;

    /**
     * Both flags start false and stay so until a caller sets them.
     */
    private boolean successReading = false;

    private boolean successSavedIntoDb = false;

    /**
     * list of schedule - new data about schedule command
     */
    private List<Schedule> newSchedulesList;

    /**
     * Stored as plain AnyPlaylist; the generic getter casts to whatever subtype the caller asks
     * for.
     */
    private List<AnyPlaylist> preparedPlaylists;

    /**
     * Starts at -1 and stays there until setDate_start is called; the same holds for date_end.
     */
    private long date_start = -1;

    private long date_end = -1;

    /**
     * Leaves every other field at its default: flags false, lists null, dates -1.
     */
    public UpdScheduleCmdData(Long commandId) {
        this.commandId = commandId;
    }

    public UpdScheduleCmdData() {
        super();
    }

    public List<Schedule> getNewSchedulesList() {
        return newSchedulesList;
    }

    public void setNewSchedulesList(List<Schedule> newSchedulesList) {
        this.newSchedulesList = newSchedulesList;
    }

    /**
     * The cast is unchecked, so the caller may pick any AnyPlaylist subtype T and an element of
     * another subtype fails with ClassCastException only when used as T; the stored list itself is
     * returned, or null if never set.
     */
    public <T extends AnyPlaylist> List<T> getPreparedPlaylists() {
        return (List<T>) preparedPlaylists;
    }

    public void setPreparedPlaylists(List<AnyPlaylist> preparedPlaylists) {
        this.preparedPlaylists = preparedPlaylists;
    }

    public boolean isSuccessReading() {
        return successReading;
    }

    public void setSuccessReading(boolean successReading) {
        this.successReading = successReading;
    }

    public Long getCommandId() {
        return commandId;
    }

    public void setCommandId(Long commandId) {
        this.commandId = commandId;
    }

    /**
     * Joins the schedule lists in input order, skipping null entries and lists that
     * CollectionUtilsFm reports empty; entries holding [a,b], null and [c] give [a,b,c], and a
     * null or empty input gives a new empty list, never null.
     */
    public static List<Schedule> concatAllSchedules(List<UpdScheduleCmdData> updScheduleCmdDataList) {
        List<Schedule> result = new ArrayList<>();
        if (!CollectionUtilsFm.isEmpty(updScheduleCmdDataList)) {
            for (UpdScheduleCmdData data : updScheduleCmdDataList) {
                if (data != null) {
                    if (!CollectionUtilsFm.isEmpty(data.getNewSchedulesList())) {
                        result.addAll(data.getNewSchedulesList());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same flattening for prepared playlists, going through the same unchecked cast, so the
     * element type is whatever T the caller expects.
     */
    public static <T extends AnyPlaylist> List<T> concatAllPlaylists(List<UpdScheduleCmdData> updScheduleCmdDataList) {
        List<T> result = new ArrayList<>();
        if (!CollectionUtilsFm.isEmpty(updScheduleCmdDataList)) {
            for (UpdScheduleCmdData data : updScheduleCmdDataList) {
                if (data != null) {
                    if (!CollectionUtilsFm.isEmpty(data.getPreparedPlaylists())) {
                        result.addAll(data.getPreparedPlaylists());
                    }
                }
            }
        }
        return result;
    }

    public boolean isSuccessSavedIntoDb() {
        return successSavedIntoDb;
    }

    public void setSuccessSavedIntoDb(boolean successSavedIntoDb) {
        this.successSavedIntoDb = successSavedIntoDb;
    }

    public long getDate_start() {
        return date_start;
    }

    public void setDate_start(long date_start) {
        this.date_start = date_start;
    }

    public long getDate_end() {
        return date_end;
    }

    public void setDate_end(long date_end) {
        this.date_end = date_end;
    }

    /**
     * Compares command id, both flags and both lists; date_start and date_end are left out, so two
     * results differing only in dates are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UpdScheduleCmdData)) {
            return false;
        }
        UpdScheduleCmdData that = (UpdScheduleCmdData) o;
        return isSuccessReading() == that.isSuccessReading() && isSuccessSavedIntoDb() == that.isSuccessSavedIntoDb()
             && Objects.equals(getCommandId(), that.getCommandId()) && Objects
          .equals(getNewSchedulesList(), that.getNewSchedulesList()) && Objects
          .equals(getPreparedPlaylists(), that.getPreparedPlaylists());
    }

    /**
     * Hashes the same five fields that equals compares, so equal instances get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects
          .hash(getCommandId(), isSuccessReading(), isSuccessSavedIntoDb(), getNewSchedulesList(),
            getPreparedPlaylists());
    }
}
