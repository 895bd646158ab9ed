/*
 * Plain stand-in for Aliyun push's PushServiceFactory, written from the app's calls. Aliyun's push
 * server is not rebuilt here, so no push ever arrives. Its CloudPushService answers register with
 * success on the main thread, giving a device id made once per install (kept in the app's
 * preferences), as the real service hands out its own id; it posts no notifications, so
 * clearNotifications has none to clear.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public final class PushServiceFactory {
    private static final String TAG = "PushServiceFactory";
    private static StandInCloudPushService service;

    private PushServiceFactory() {
    }

    public static synchronized void init(Context context) {
        if (service == null) {
            service = new StandInCloudPushService(context.getApplicationContext());
        }
    }

    public static synchronized CloudPushService getCloudPushService() {
        if (service == null) {
            throw new IllegalStateException("PushServiceFactory.init was not called");
        }
        return service;
    }

    private static final class StandInCloudPushService implements CloudPushService {
        private final Context context;
        private String deviceId;

        StandInCloudPushService(Context context) {
            this.context = context;
        }

        @Override
        public void setLogLevel(int logLevel) {
        }

        @Override
        public void setDebug(boolean debug) {
        }

        @Override
        public void register(Context context, CommonCallback callback) {
            String id = getDeviceId();
            Log.i(TAG, "stand-in push service registered as " + id);
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(id));
        }

        @Override
        public synchronized String getDeviceId() {
            if (deviceId == null) {
                SharedPreferences preferences = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
                deviceId = preferences.getString("device_id", null);
                if (deviceId == null) {
                    deviceId = UUID.randomUUID().toString().replace("-", "");
                    preferences.edit().putString("device_id", deviceId).apply();
                }
            }
            return deviceId;
        }

        @Override
        public void clearNotifications() {
        }
    }
}
