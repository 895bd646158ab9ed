/*
 * Plain stand-in for Aliyun push's VivoRegister, written from the app's calls: the vivo push
 * channel is not rebuilt here, so it never registers and register answers false.
 */
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public final class VivoRegister {
    private VivoRegister() {
    }

    public static boolean register(Context context) {
        return false;
    }
}
