/*
 * Groups the per-stage records of one order's lifetime into a single Jackson bean. The stages are:
 * command receipt, the track-info lookup, two capped row lists for queue rebuilds and download
 * attempts, the steps before and after parameter building, and a failed play. Callers take a stage
 * from its getter, fill its fields and may set it back. Each getter replaces a null field with a
 * fresh instance, so a setter called with null, or JSON that carries null, never makes a later
 * getter return null. The static helper writes the whole tree as compact JSON through a copy of
 * the caller's mapper.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.libcore4all.core.interfaces.IAppLogger;

/**
 * The life log of one audio order, stored with the order (as JSON) and sent to the server with
 * each order status. Every stage getter returns a non-null object, so callers can fill it in and
 * set it back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderLog {

    private static final String TAG = OrderLog.class.getSimpleName();

    /**
     * Every stage starts as an empty instance, so a newly built log already has an object for each
     * stage before anything is filled in.
     */
    private OrderLogStageReceiveCmd orderLogStageReceiveCmd = new OrderLogStageReceiveCmd();
    private OrderLogStageGetOrderTrackInfo orderLogStageGetOrderTrackInfo = new OrderLogStageGetOrderTrackInfo();
    private OrderLogMakeDownloadQueue orderLogMakeDownloadQueue = new OrderLogMakeDownloadQueue();
    private OrderLogDownloadProcess orderLogDownloadProcess = new OrderLogDownloadProcess();
    private OrderLogStageBeforeMakeParams orderLogStageBeforeMakeParams = new OrderLogStageBeforeMakeParams();
    private OrderLogStageAfterMakeParams orderLogStageAfterMakeParams = new OrderLogStageAfterMakeParams();
    private OrderLogStagePlayUnSuccess orderLogStagePlayUnSuccess = new OrderLogStagePlayUnSuccess();

    public OrderLog() {
    }

    /**
     * JSON text of the log for the server: empty values are left out. Returns "" when the log is
     * null or cannot be written (the error is logged).
     */
    public static String createFineJsonStrForServerAsSafe(IAppLogger appLogger, ObjectMapper objectMapper, OrderLog orderLog) {
        String result = "";
        try {
            if (orderLog != null) {
                // The caller's mapper is copied so that the inclusion setting below affects only
                // this call's output and not every other use of the shared mapper.
                ObjectMapper mapper = objectMapper.copy();
                // NON_EMPTY leaves out null values and empty strings and lists; for example, a
                // failed-play stage whose error is null gets no error key.
                mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
                result = mapper.writeValueAsString(orderLog);
            }
        } catch (Throwable ex) {
            appLogger.logError(TAG, "", ex);
        }
        return result;
    }

    public OrderLogStageReceiveCmd getOrderLogStageReceiveCmd() {
        // Recreated lazily because setOrderLogStageReceiveCmd(null) or JSON with an explicit null
        // can clear the field; every stage getter below repeats this pattern.
        if (orderLogStageReceiveCmd == null) orderLogStageReceiveCmd = new OrderLogStageReceiveCmd();
        return orderLogStageReceiveCmd;
    }
    public void setOrderLogStageReceiveCmd(OrderLogStageReceiveCmd v) { this.orderLogStageReceiveCmd = v; }

    public OrderLogStageGetOrderTrackInfo getOrderLogStageGetOrderTrackInfo() {
        if (orderLogStageGetOrderTrackInfo == null) orderLogStageGetOrderTrackInfo = new OrderLogStageGetOrderTrackInfo();
        return orderLogStageGetOrderTrackInfo;
    }
    public void setOrderLogStageGetOrderTrackInfo(OrderLogStageGetOrderTrackInfo v) { this.orderLogStageGetOrderTrackInfo = v; }

    public OrderLogMakeDownloadQueue getOrderLogMakeDownloadQueue() {
        if (orderLogMakeDownloadQueue == null) orderLogMakeDownloadQueue = new OrderLogMakeDownloadQueue();
        return orderLogMakeDownloadQueue;
    }
    public void setOrderLogMakeDownloadQueue(OrderLogMakeDownloadQueue v) { this.orderLogMakeDownloadQueue = v; }

    public OrderLogDownloadProcess getOrderLogDownloadProcess() {
        if (orderLogDownloadProcess == null) orderLogDownloadProcess = new OrderLogDownloadProcess();
        return orderLogDownloadProcess;
    }
    public void setOrderLogDownloadProcess(OrderLogDownloadProcess v) { this.orderLogDownloadProcess = v; }

    public OrderLogStageBeforeMakeParams getOrderLogStageBeforeMakeParams() {
        if (orderLogStageBeforeMakeParams == null) orderLogStageBeforeMakeParams = new OrderLogStageBeforeMakeParams();
        return orderLogStageBeforeMakeParams;
    }
    public void setOrderLogStageBeforeMakeParams(OrderLogStageBeforeMakeParams v) { this.orderLogStageBeforeMakeParams = v; }

    public OrderLogStageAfterMakeParams getOrderLogStageAfterMakeParams() {
        if (orderLogStageAfterMakeParams == null) orderLogStageAfterMakeParams = new OrderLogStageAfterMakeParams();
        return orderLogStageAfterMakeParams;
    }
    public void setOrderLogStageAfterMakeParams(OrderLogStageAfterMakeParams v) { this.orderLogStageAfterMakeParams = v; }

    public OrderLogStagePlayUnSuccess getOrderLogStagePlayUnSuccess() {
        if (orderLogStagePlayUnSuccess == null) orderLogStagePlayUnSuccess = new OrderLogStagePlayUnSuccess();
        return orderLogStagePlayUnSuccess;
    }
    public void setOrderLogStagePlayUnSuccess(OrderLogStagePlayUnSuccess v) { this.orderLogStagePlayUnSuccess = v; }
}
