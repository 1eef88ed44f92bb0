/*
 * Keeps a bounded list of download-attempt rows for one order, oldest first.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Order log part for the download attempts of the order track. Only the newest MAX_ROWS rows are
 * kept (oldest dropped first).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderLogDownloadProcess {

    public static final int MAX_ROWS = 50;

    private List<OrderLogDownloadProcessOneRow> rows = new ArrayList<>();

    public OrderLogDownloadProcess() {
    }

    public void addOrderLogDownloadProcessOneRow(OrderLogDownloadProcessOneRow row) {
        // rows can be null after setRows(null) or JSON null, so the list is recreated before
        // adding.
        if (rows == null) {
            rows = new ArrayList<>();
        }
        rows.add(row);
        // A loop rather than a single removal also trims a longer list set through setRows; for
        // example, 60 rows plus one leaves the last 50.
        while (rows.size() > MAX_ROWS) {
            rows.remove(0);
        }
    }

    public List<OrderLogDownloadProcessOneRow> getRows() { return rows; }
    public void setRows(List<OrderLogDownloadProcessOneRow> rows) { this.rows = rows; }
}
