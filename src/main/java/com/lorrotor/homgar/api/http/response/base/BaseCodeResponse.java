/*
 * A generic envelope that pairs a numeric code with a typed data payload and two timestamps.
 */
package com.lorrotor.homgar.api.http.response.base;

public final class BaseCodeResponse<T> {
    private T data;
    /**
     * Starts at -1, so an unset code can be told apart from ApiException.OK (0).
     */
    private int code = -1;
    /**
     * Both timestamps default to 0 rather than null, though a setter can still store null.
     */
    private Long time = 0L;
    private Long ts = 0L;

    public final int getCode() {
        return this.code;
    }

    public final T getData() {
        return this.data;
    }

    public final Long getTime() {
        return this.time;
    }

    public final Long getTs() {
        return this.ts;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final void setData(T data) {
        this.data = data;
    }

    public final void setTime(Long time) {
        this.time = time;
    }

    public final void setTs(Long ts) {
        this.ts = ts;
    }
}
