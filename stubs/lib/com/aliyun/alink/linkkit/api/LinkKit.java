/*
 * Plain stand-in for Aliyun IoT LinkKit, written from the app's calls. The IoT cloud that commands
 * the devices and pushes their status over MQTT is not rebuilt here. init answers onInitDone on the
 * calling thread; where a setting names the cloud (homgar.host.name and homgar.host.port, the cloud
 * stand-in, which plays the IoT cloud too), a thread asks it each second for the messages to this
 * device (GET /iot/messages, one a line) and hands each to the push listeners, as MQTT would.
 * deinit drops the listeners and ends the thread.
 */
package com.aliyun.alink.linkkit.api;

import android.content.Context;
import android.util.Log;

import com.aliyun.alink.linksdk.cmp.core.base.AMessage;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectNotifyListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LinkKit {
    private static final String TAG = "LinkKit";
    private static final LinkKit INSTANCE = new LinkKit();
    private final List<IConnectNotifyListener> pushListeners = new CopyOnWriteArrayList<>();
    private volatile Thread link;

    public static LinkKit getInstance() {
        return INSTANCE;
    }

    public void init(Context context, LinkKitInitParams params, ILinkKitConnectListener listener) {
        String device = params == null || params.deviceInfo == null ? null
                : params.deviceInfo.productKey + "/" + params.deviceInfo.deviceName;
        Log.i(TAG, "stand-in LinkKit initialised for " + device);
        if (listener != null) {
            listener.onInitDone(null);
        }
        String host = System.getProperty("homgar.host.name"), port = System.getProperty("homgar.host.port");
        if (device != null && host != null && port != null && link == null) {
            String topic = "/" + device + "/user/get";
            link = new Thread(() -> {
                while (link == Thread.currentThread()) {
                    try {
                        Thread.sleep(1000);
                        URL url = new URL(System.getProperty("homgar.api.type", "http://") + host + ":" + port + "/iot/messages?deviceName=" + params.deviceInfo.deviceName);
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                            for (String line; (line = in.readLine()) != null; ) {
                                AMessage message = new AMessage();
                                message.data = line.getBytes(StandardCharsets.UTF_8);
                                for (IConnectNotifyListener l : pushListeners) if (l.shouldHandle("LINK_PERSISTENT", topic)) l.onNotify("LINK_PERSISTENT", topic, message);
                            }
                        }
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        Log.w(TAG, "stand-in IoT link: " + e);
                    }
                }
            }, "LinkKit stand-in");
            link.setDaemon(true);
            link.start();
        }
    }

    public void deinit() {
        pushListeners.clear();
        link = null;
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
