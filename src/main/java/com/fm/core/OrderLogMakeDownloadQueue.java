/*
 * Holds a bounded list of queue-rebuild rows for one order, plus one flag recorded alongside them;
 * both are serialised as part of the order log.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Order log part for the download queue rebuilds. The queue is rebuilt often, so only the newest
 * MAX_ROWS rows are kept (oldest dropped first).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderLogMakeDownloadQueue {

    public static final int MAX_ROWS = 50;

    /**
     * One flag for the whole part, not one per row; it defaults to false.
     */
    private boolean useOnlinePlayingForOrders;
    private List<OrderLogMakeDownloadQueueOneRow> rows = new ArrayList<>();

    public OrderLogMakeDownloadQueue() {
    }

    public void addOrderLogMakeDownloadQueueOneRow(OrderLogMakeDownloadQueueOneRow row) {
        // Recreates a list cleared by setRows(null) or by JSON null before adding to it.
        if (rows == null) {
            rows = new ArrayList<>();
        }
        rows.add(row);
        // Trims from the front until at most MAX_ROWS remain; with 50 rows present, adding a 51st
        // drops the first.
        while (rows.size() > MAX_ROWS) {
            rows.remove(0);
        }
    }

    public boolean isUseOnlinePlayingForOrders() { return useOnlinePlayingForOrders; }
    public void setUseOnlinePlayingForOrders(boolean useOnlinePlayingForOrders) { this.useOnlinePlayingForOrders = useOnlinePlayingForOrders; }

    public List<OrderLogMakeDownloadQueueOneRow> getRows() { return rows; }
    public void setRows(List<OrderLogMakeDownloadQueueOneRow> rows) { this.rows = rows; }
}
