/*
 * Plain stand-in for Aliyun push's CloudPushService, written from the app's calls. The push
 * service is not rebuilt here: see PushServiceFactory for what this stand-in does.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    void setLogLevel(int logLevel);

    void setDebug(boolean debug);

    void register(Context context, CommonCallback callback);

    String getDeviceId();

    void clearNotifications();
}
