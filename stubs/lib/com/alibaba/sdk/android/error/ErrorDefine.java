/*
 * Small working replacement for Aliyun SDK's ErrorDefine, written from the app's calls: a module
 * prefix under which SDK errors are defined.
 */
package com.alibaba.sdk.android.error;

public class ErrorDefine {
    private final String module;

    public ErrorDefine(String module) {
        this.module = module;
    }

    public ErrorCode.Builder defineSdkError(String errorKey) {
        return new ErrorCode.Builder(module + "_" + errorKey);
    }
}
