/*
 * Groups a list of SmartSceneLogRecord entries with a total count.
 */
package com.lorrotor.homgar.api.http.response;

import java.util.ArrayList;

public final class SmartSceneLogResponse {
    /**
     * The getter returns the stored list itself, so changes made through it show up here.
     */
    private ArrayList<SmartSceneLogRecord> records;
    /**
     * Set separately from records, so it need not equal records.size().
     */
    private int total;

    public SmartSceneLogResponse(int total, ArrayList<SmartSceneLogRecord> records) {
        this.total = total;
        this.records = records;
    }

    public final ArrayList<SmartSceneLogRecord> getRecords() {
        return this.records;
    }

    public final int getTotal() {
        return this.total;
    }

    public final void setRecords(ArrayList<SmartSceneLogRecord> records) {
        this.records = records;
    }

    public final void setTotal(int total) {
        this.total = total;
    }
}
