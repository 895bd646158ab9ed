/*
 * Small working replacement for Aliyun SDK's ErrorCode, written from the app's calls: an SDK
 * error with its key, message and suggested solution, made through ErrorDefine.
 */
package com.alibaba.sdk.android.error;

public final class ErrorCode {
    private final String code;
    private final String msg;
    private final String solution;

    ErrorCode(String code, String msg, String solution) {
        this.code = code;
        this.msg = msg;
        this.solution = solution;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getSolution() {
        return solution;
    }

    public static final class Builder {
        private final String code;
        private String msg;
        private String solution;

        Builder(String code) {
            this.code = code;
        }

        public Builder msg(String msg) {
            this.msg = msg;
            return this;
        }

        public Builder solution(String solution) {
            this.solution = solution;
            return this;
        }

        public ErrorCode build() {
            return new ErrorCode(code, msg, solution);
        }
    }
}
