/*
 * Plain stand-in for Aliyun push's OppoRegister, written from the app's calls: the OPPO push
 * channel is not rebuilt here, so it never registers and register answers false.
 */
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public final class OppoRegister {
    private OppoRegister() {
    }

    public static boolean register(Context context, String appKey, String appSecret) {
        return false;
    }
}
