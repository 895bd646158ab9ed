/*
 * Plain stand-in for Aliyun push's CommonCallback, written from the app's calls: how a push call
 * answers. The push service is not rebuilt here.
 */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
