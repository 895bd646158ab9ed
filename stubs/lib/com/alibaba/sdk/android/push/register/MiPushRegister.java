/*
 * Plain stand-in for Aliyun push's MiPushRegister, written from the app's calls: the Xiaomi push
 * channel is not rebuilt here, so it never registers and register answers false.
 */
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public final class MiPushRegister {
    private MiPushRegister() {
    }

    public static boolean register(Context context, String appId, String appKey) {
        return false;
    }
}
