/*
 * Holds one smart scene log entry as plain mutable fields. The constructor sets them and the
 * setters can replace them; none of them is validated.
 */
package com.lorrotor.homgar.api.http.response;

public final class SmartSceneLogRecord {
    private int hid;
    private String id;
    /**
     * Stored as free text; nothing here limits which values it may take.
     */
    private String result;
    private int sceneMainId;
    /**
     * Kept as a long as received; no unit conversion happens here.
     */
    private long triggerTime;

    public SmartSceneLogRecord(int hid, String id, String result, int sceneMainId, long triggerTime) {
        this.hid = hid;
        this.id = id;
        this.result = result;
        this.sceneMainId = sceneMainId;
        this.triggerTime = triggerTime;
    }

    public final int getHid() {
        return this.hid;
    }

    public final String getId() {
        return this.id;
    }

    public final String getResult() {
        return this.result;
    }

    public final int getSceneMainId() {
        return this.sceneMainId;
    }

    public final long getTriggerTime() {
        return this.triggerTime;
    }

    public final void setHid(int hid) {
        this.hid = hid;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setResult(String result) {
        this.result = result;
    }

    public final void setSceneMainId(int sceneMainId) {
        this.sceneMainId = sceneMainId;
    }

    public final void setTriggerTime(long triggerTime) {
        this.triggerTime = triggerTime;
    }
}
