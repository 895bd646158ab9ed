/*
 * Plain stand-in for Aliyun push's GcmRegister, written from the app's calls: the FCM push
 * channel is not rebuilt here, so it never registers and register answers false.
 */
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public final class GcmRegister {
    private GcmRegister() {
    }

    public static boolean register(Context context, String sendId, String applicationId, String projectId, String apiKey) {
        return false;
    }
}
