/*
 * Starts and stops four background services (Bluetooth, heartbeat, log upload and MQTT) by binding
 * to them and unbinding later. Each start first looks for a running service with the same simple
 * class name. It binds only when none is found and otherwise just logs. Each stop unbinds the one
 * connection object kept for that service, and logs instead of failing when that connection is not
 * bound. Every service has its own lock, so a start and a stop of the same service run one after
 * the other, while different services never wait on each other.
 */
package app.text

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.lorrotor.homgar.service.BleService
import com.lorrotor.homgar.service.HeartbeatService
import com.lorrotor.homgar.service.LogService
import com.lorrotor.homgar.service.aliLinkkit.AliMqttService
import app.util.ExceptionUtil

object ServiceStarter {
    /**
     * Log tag, the simple name "ServiceStarter"; every start and stop logs its step under it.
     */
    private val tag = ServiceStarter::class.java.simpleName
    /**
     * One lock per service, used by that service's start and stop only.
     */
    private val heartbeatLock = Object()
    private val mqttLock = Object()
    private val bleLock = Object()
    private val logLock = Object()

    // 按类名比较正在运行的服务
    private fun isServiceRunning(context: Context, serviceName: String): Boolean {
        // Result flag; it starts false and a match below sets it.
        var serviceRunning = false
        val am = context
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Asks for at most 30 entries, so a running service beyond the 30 returned is not seen,
        // and the caller then binds again.
        val l = am.getRunningServices(30)
        val i = l.iterator()
        while (i.hasNext()) {
            val runningServiceInfo = i
                    .next() as ActivityManager.RunningServiceInfo
            // Exact, case-sensitive match on the component's simple class name; the loop does not stop
            // early, so any one matching entry yields true.
            if (runningServiceInfo.service.className.substringAfterLast('.') == serviceName) {
                serviceRunning = true
            }
        }
        return serviceRunning
    }

    /**
     * 开启蓝牙连接
     */
    fun startBle(context: Context) {
        // The running check and the bind request happen under bleLock, so a concurrent stopBle
        // waits until the bind has been requested.
        synchronized(bleLock) {
            if (!isServiceRunning(context, "BleService")) {
                Logger.logError(tag, "startBle")
                // BIND_AUTO_CREATE creates the service if needed, and it stays bound until stopBle
                // unbinds this same bleConnection object.
                context.bindService(Intent(context, BleService::class.java), bleConnection,
                    Context.BIND_AUTO_CREATE
                )
            } else {
                // No binding is added here, so a later stopBle has nothing of this call's to
                // remove; it then logs the IllegalArgumentException.
                Logger.logError(tag, "startBle 服务已存在")
            }
        }
    }


    /**
     * 开启心跳连接
     */
    fun startHeartBeat(context: Context) {
        // Same pattern as startBle, with heartbeatLock, HeartbeatService and heartbeatConnection.
        synchronized(heartbeatLock) {
            if (!isServiceRunning(context, "HeartbeatService")) {
                Logger.logError(tag, "startHeartBeat")
                context.bindService(Intent(context, HeartbeatService::class.java), heartbeatConnection,
                    Context.BIND_AUTO_CREATE
                )
            } else {
                Logger.logError(tag, "startHeartBeat 服务已存在")
            }
        }
    }

    /**
     * 开启日志上传
     */
    fun startLogUpload(context: Context) {
        // Same pattern as startBle, with logLock, LogService and logConnection.
        synchronized(logLock) {
            if (!isServiceRunning(context, "LogService")) {
                Logger.logError(tag, "startLogUpload")
                context.bindService(Intent(context, LogService::class.java), logConnection,
                    Context.BIND_AUTO_CREATE
                )
            } else {
                Logger.logError(tag, "startLogUpload 服务已存在")
            }
        }
    }

    /**
     * 开启mqtt连接
     */
    fun startMqtt(context: Context) {
        // Same pattern as startBle, with mqttLock, the MQTT service class and mqttConnection.
        synchronized(mqttLock) {
            if (!isServiceRunning(context, "AliMqttService")) {
                Logger.logError(tag, "startMqtt")
                context.bindService(Intent(context, AliMqttService::class.java), mqttConnection,
                    Context.BIND_AUTO_CREATE
                )
            } else {
                Logger.logError(tag, "startMqtt 服务已存在")
            }
        }
    }

    /**
     * 关闭蓝牙连接
     */
    fun stopBle(context: Context) {
        // Held so that an unbind cannot interleave with a startBle check and bind.
        synchronized(bleLock) {
            try {
                Logger.logError(tag, "stopBle")
                // unbindService needs the connection and the Context that made the binding;
                // otherwise, or when it is already unbound, it throws IllegalArgumentException.
                context.unbindService(bleConnection)

            } catch (e: IllegalArgumentException) {
                // For example, a second stopBle, or a stop after startBle found the service
                // already running, ends here: it is logged and nothing else changes.
                Logger.logError(tag, "stopBle IllegalArgumentException:" + ExceptionUtil.toLogString(e))
                e.printStackTrace()
            }
        }
    }


    /**
     * 关闭心跳连接
     */
    fun stopHeartBeat(context: Context) {
        // Same pattern as stopBle for heartbeatConnection.
        synchronized(heartbeatLock) {
            try {
                Logger.logError(tag, "stopHeartBeat")
                context.unbindService(heartbeatConnection)
            } catch (e: IllegalArgumentException) {
                Logger.logError(tag, "stopHeartBeat IllegalArgumentException:" + ExceptionUtil.toLogString(e))
                e.printStackTrace()
            }
        }
    }

    /**
     * 关闭日志上传
     */
    fun stopLogUpload(context: Context) {
        // Same pattern as stopBle for logConnection.
        synchronized(logLock) {
            try {
                Logger.logError(tag, "stopLogUpload")
                context.unbindService(logConnection)
            } catch (e: IllegalArgumentException) {
                Logger.logError(tag, "stopLogUpload IllegalArgumentException:" + ExceptionUtil.toLogString(e))
                e.printStackTrace()
            }
        }
    }

    /**
     * 关闭mqtt连接
     */
    fun stopMqtt(context: Context) {
        // Same pattern as stopBle for mqttConnection.
        synchronized(mqttLock) {
            try {
                Logger.logError(tag, "stopMqtt")
                context.unbindService(mqttConnection)
            } catch (e: IllegalArgumentException) {
                Logger.logError(tag, "stopMqtt IllegalArgumentException:" + ExceptionUtil.toLogString(e))
                e.printStackTrace()
            }
        }
    }
    //心跳连接
    private val heartbeatConnection = object : ServiceConnection {
        // The binder is not used; the connection only marks the binding that keeps the service
        // created.
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
        }

        // Called when the service's process goes away; nothing is reset, and the binding stays
        // registered until it is unbound.
        override fun onServiceDisconnected(className: ComponentName?) {
        }
    }
    //mqtt连接
    private val mqttConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
        }

        override fun onServiceDisconnected(className: ComponentName?) {
        }
    }
    //蓝牙连接
    private val bleConnection = object : ServiceConnection {
        // The Bluetooth binding, likewise used only for its lifetime.
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
        }

        override fun onServiceDisconnected(className: ComponentName?) {
        }
    }
    //日志连接
    private val logConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
        }

        override fun onServiceDisconnected(className: ComponentName?) {
        }
    }


}
