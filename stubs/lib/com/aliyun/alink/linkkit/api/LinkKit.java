/*
 * Plain stand-in for Aliyun IoT LinkKit, written from the app's calls. The IoT cloud that commands
 * the devices and pushes their status over MQTT is not rebuilt here. init answers onInitDone on the
 * calling thread (a connection to nothing), push listeners are kept and told nothing, since no
 * message ever arrives, and deinit drops them.
 */
package com.aliyun.alink.linkkit.api;

import android.content.Context;
import android.util.Log;

import com.aliyun.alink.linksdk.cmp.core.listener.IConnectNotifyListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LinkKit {
    private static final String TAG = "LinkKit";
    private static final LinkKit INSTANCE = new LinkKit();
    private final List<IConnectNotifyListener> pushListeners = new CopyOnWriteArrayList<>();

    public static LinkKit getInstance() {
        return INSTANCE;
    }

    public void init(Context context, LinkKitInitParams params, ILinkKitConnectListener listener) {
        String device = params == null || params.deviceInfo == null ? null
                : params.deviceInfo.productKey + "/" + params.deviceInfo.deviceName;
        Log.i(TAG, "stand-in LinkKit initialised for " + device + "; no IoT cloud here");
        if (listener != null) {
            listener.onInitDone(null);
        }
    }

    public void deinit() {
        pushListeners.clear();
    }

    public void registerOnPushListener(IConnectNotifyListener listener) {
        if (listener != null && !pushListeners.contains(listener)) {
            pushListeners.add(listener);
        }
    }

    public void unRegisterOnPushListener(IConnectNotifyListener listener) {
        pushListeners.remove(listener);
    }
}
