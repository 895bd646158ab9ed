/*
 * Plain stand-in for Aliyun IoT LinkKit's ConnectSDK: there is no broker here, so a subscription succeeds and nothing arrives on it, written from the app's calls. The IoT cloud that commands the devices is not rebuilt
 * here; see LinkKit for what this stand-in does.
 */
package com.aliyun.alink.linksdk.cmp.api;

import com.aliyun.alink.linksdk.cmp.core.base.ARequest;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSubscribeListener;

public final class ConnectSDK {
    private static final ConnectSDK INSTANCE = new ConnectSDK();
    private static final String PERSISTENT_CONNECT_ID = "LINK_PERSISTENT";

    public static ConnectSDK getInstance() {
        return INSTANCE;
    }

    public String getPersistentConnectId() {
        return PERSISTENT_CONNECT_ID;
    }

    public void subscribe(String connectId, ARequest request, IConnectSubscribeListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
