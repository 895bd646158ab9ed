/*
 * Holds a subscription expiry and a list of StatusBean entries.
 */
package com.lorrotor.homgar.api.http.response;

import java.util.ArrayList;

/**
 * There is no constructor, so expire starts at 0 and statusVersions at null until the setters run.
 */
public final class SubscribeResponse {
    private long expire;
    private ArrayList<StatusBean> statusVersions;

    public final long getExpire() {
        return this.expire;
    }

    public final ArrayList<StatusBean> getStatusVersions() {
        return this.statusVersions;
    }

    public final void setExpire(long expire) {
        this.expire = expire;
    }

    public final void setStatusVersions(ArrayList<StatusBean> statusVersions) {
        this.statusVersions = statusVersions;
    }
}
