/*
 * Holds one time value as a string exactly as given; it is not parsed or checked.
 */
package com.lorrotor.homgar.api.http.response;

public final class RemainTimeResponse {
    private String time;

    public RemainTimeResponse(String time) {
        this.time = time;
    }

    public final String getTime() {
        return this.time;
    }

    public final void setTime(String time) {
        this.time = time;
    }
}
