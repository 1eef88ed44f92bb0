/*
 * Holds the flags and per-schedule command data for one schedule update pass. The constructor
 * decides which of four schedules need loading from the Session empty-schedule flags or a forced
 * update, and decides whether the announce schedule is needed from the update response, the last
 * ad time and pending content-quality requests. The four UpdScheduleCmdData slots are written and
 * read through a matching set/get pair keyed by ScheduleTypeEnum. The non-final flags start false
 * and are left for callers to set during the pass.
 */
package com.fm.lib.core;

import com.fm.core.RequestTCQftResult;
import com.fm.core.RequestsToChangeContentQuality;
import com.fm.core.UpdateResponse;
import com.fm.core.enums.QualityContentType;
import com.fm.core.enums.ScheduleTypeEnum;
import com.fm.lib.api.model.Session;
import com.fm.libcore4all.core.Model;

import java.util.List;
import java.util.Objects;

public class ProcessParams {

    public final boolean needMainSchedule;

    public final boolean needBackgroundSchedule;

    public final boolean needMainServiceSchedule;

    public final boolean needBackgroundServiceSchedule;

    /**
     * Set to false by the constructor; not final, so the update pass flips it when it loads new
     * content.
     */
    public boolean somethingNewLoaded;

    public boolean playlistChanged;

    public final boolean needAnnounceSchedule;

    /**
     * Stays false until a caller records that the announce schedule was handled.
     */
    public boolean announceSuccess = false;

    public final UpdateResponse updateResponse;

    public UpdScheduleCmdData updScheduleCmdDataMain = new UpdScheduleCmdData();

    public UpdScheduleCmdData updScheduleCmdDataBack = new UpdScheduleCmdData();


    public UpdScheduleCmdData updScheduleCmdDataMainService = new UpdScheduleCmdData();

    public UpdScheduleCmdData updScheduleCmdDataBackService = new UpdScheduleCmdData();

    /**
     * requestTCQftResultsModel is checked for null up front; updateResponse is dereferenced when
     * the announce decision is made, so a null one also fails here with a NullPointerException.
     */
    public ProcessParams(UpdateResponse updateResponse, boolean strongUpdateSchedules, Model<List<RequestTCQftResult>> requestTCQftResultsModel) throws Throwable {
        Objects.requireNonNull(requestTCQftResultsModel);
        this.updateResponse = updateResponse;
        this.somethingNewLoaded = false;
        this.playlistChanged = false;
        // The main and main-service needs both follow emptySchedule, and the two background needs
        // follow emptyBackgroundSchedule; strongUpdateSchedules set to true forces all four to
        // true.
        this.needMainSchedule = Session.getInstance().emptySchedule || strongUpdateSchedules;
        this.needBackgroundSchedule = Session.getInstance().emptyBackgroundSchedule || strongUpdateSchedules;
        this.needMainServiceSchedule = Session.getInstance().emptySchedule || strongUpdateSchedules;
        this.needBackgroundServiceSchedule = Session.getInstance().emptyBackgroundSchedule || strongUpdateSchedules;

        boolean needAdScheduleLoc = false;

        // The model's result list is converted once and then searched twice, once for the audio
        // announce request and once for the video announce request.
        List<RequestsToChangeContentQuality> lastRequestsToChangeContentQuality = RequestTCQftResult.convertToRequestsToChangeContentQualityList(requestTCQftResultsModel.getObject());
        RequestsToChangeContentQuality audioAnnounceRequest = RequestsToChangeContentQuality.getRequestToChangeContentQualityByType(QualityContentType.AUDIO_ANNOUNCES, lastRequestsToChangeContentQuality);
        RequestsToChangeContentQuality videoAnnounceRequest = RequestsToChangeContentQuality.getRequestToChangeContentQualityByType(QualityContentType.VIDEO_ANNOUNCES, lastRequestsToChangeContentQuality);

        // Any one condition is enough: the response reports updatedAdSchedule equal to 1, the
        // clock has passed lastAdTime (with lastAdTime 0 this is always true), or either announce
        // request was found.
        if (updateResponse.updatedAdSchedule == 1 || System.currentTimeMillis() > Session.getInstance().lastAdTime
                || audioAnnounceRequest != null || videoAnnounceRequest != null) {
            needAdScheduleLoc = true;
        }
        this.needAnnounceSchedule = needAdScheduleLoc;
    }

    /**
     * Enum equals is called on the constant, so a null type is safe and, like any unmatched type,
     * lands in the main slot.
     */
    public void setUpdScheduleCmdDataByContentType(UpdScheduleCmdData updScheduleCmdData, ScheduleTypeEnum scheduleTypeEnum) {

        if (ScheduleTypeEnum.BACKGROUND_SCHEDULE.equals(scheduleTypeEnum)) {
            this.updScheduleCmdDataBack = updScheduleCmdData;
        } else if (ScheduleTypeEnum.SERVICE_SCHEDULE.equals(scheduleTypeEnum)) {
            this.updScheduleCmdDataMainService = updScheduleCmdData;
        } else if (ScheduleTypeEnum.SERVICE_BACKGROUND_SCHEDULE.equals(scheduleTypeEnum)) {
            this.updScheduleCmdDataBackService = updScheduleCmdData;
        } else {
            this.updScheduleCmdDataMain = updScheduleCmdData;
        }
    }

    /**
     * Mirrors the setter's mapping: the main slot is the default, and only the three listed types
     * pick another slot.
     */
    public UpdScheduleCmdData getUpdScheduleCmdDataByContentType(ScheduleTypeEnum scheduleTypeEnum) {
        UpdScheduleCmdData result = this.updScheduleCmdDataMain;
        if (ScheduleTypeEnum.BACKGROUND_SCHEDULE.equals(scheduleTypeEnum)) {
            result = updScheduleCmdDataBack;
        } else if (ScheduleTypeEnum.SERVICE_SCHEDULE.equals(scheduleTypeEnum)) {
            result = this.updScheduleCmdDataMainService;
        } else if (ScheduleTypeEnum.SERVICE_BACKGROUND_SCHEDULE.equals(scheduleTypeEnum)) {
            result = this.updScheduleCmdDataBackService;
        }

        return result;
    }

}
