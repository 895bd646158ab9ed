/*
 * A generic envelope that pairs a numeric code and a message with a typed data payload and a
 * timestamp.
 */
package com.lorrotor.homgar.api.http.response.base;

public final class BaseResponse<T> {
    private T data;
    private Long ts = 0L;
    /**
     * Defaults to -1, so an unset code can be told apart from ApiException.OK (0). Meanwhile msg
     * starts empty, ts starts at 0, and data stays null until set.
     */
    private int code = -1;
    private String msg = "";

    public final int getCode() {
        return this.code;
    }

    public final T getData() {
        return this.data;
    }

    public final String getMsg() {
        return this.msg;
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

    public final void setMsg(String msg) {
        this.msg = msg;
    }

    public final void setTs(Long ts) {
        this.ts = ts;
    }
}
