/*
 * The host's part for the app's services under Robolectric, which by itself creates none: as
 * Android does, a service the app binds or starts is created (onCreate), bound (onBind, then the
 * connection's onServiceConnected with that binder) or started (onStartCommand), unbound on
 * unbindService, and destroyed once nothing binds it and it was not started (or was stopped).
 */
package com.lorrotor.homgar.start;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class AndroidServices extends ShadowContextImpl {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static final Map<ServiceConnection, String> connections = new HashMap<>();
    private static final Set<String> started = new HashSet<>();
    private static int startId;

    /** The running service the intent names, created first if it is not running; null for a service outside the app. */
    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> service(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) return null;
        ServiceController<? extends Service> service = running.get(component.getClassName());
        if (service != null) return service;
        try {
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent);
        } catch (ClassNotFoundException e) {
            return null;
        }
        System.out.println("  (service " + component.getShortClassName() + " created)");
        running.put(component.getClassName(), service);
        service.create();
        return service;
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ServiceController<? extends Service> service = service(intent);
        if (service != null) {
            IBinder binder = service.get().onBind(intent);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            connections.put(connection, intent.getComponent().getClassName());
        }
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        super.unbindService(connection);
        String name = connections.remove(connection);
        if (name != null && !connections.containsValue(name)) {
            running.get(name).get().onUnbind(running.get(name).getIntent());
            if (!started.contains(name)) running.remove(name).destroy();
        }
    }

    @Implementation
    protected ComponentName startService(Intent intent) {
        ServiceController<? extends Service> service = service(intent);
        if (service != null) {
            started.add(intent.getComponent().getClassName());
            service.withIntent(intent).startCommand(0, ++startId);
        }
        return super.startService(intent);
    }

    @Implementation
    protected ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (name != null && started.remove(name) && !connections.containsValue(name)) running.remove(name).destroy();
        return super.stopService(intent);
    }

    /** The app's end: its services stop with it (their threads and subscriptions too), before the next start. */
    @Resetter
    public static void reset() {
        for (ServiceController<? extends Service> service : running.values()) {
            try {
                service.destroy();
            } catch (RuntimeException e) {
                // a service that fails in onDestroy is gone all the same
            }
        }
        running.clear();
        connections.clear();
        started.clear();
    }
}
