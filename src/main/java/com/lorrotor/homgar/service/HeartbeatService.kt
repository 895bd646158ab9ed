/*
 * Runs a background thread that checks every 30 seconds while the user is logged in. When a home
 * is set, the network state is not NONE and the app is in the foreground, it requests the home
 * list at most once every 10 minutes. EventBus events steer the thread: going to the background
 * interrupts and drops it. Returning to the foreground, or a RESET_HEART_BEAT event aimed at this
 * service's tag, zeroes the last-heartbeat time and starts a new thread, so the next pass sends at
 * once. The service registers with EventBus in onCreate and unregisters in onDestroy.
 */
package com.lorrotor.homgar.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.device.CallbackAdapter
import app.device.ResponseCallback
import app.text.Logger
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.utils.network.NetWorkState
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class HeartbeatService : Service(), Runnable {

    /**
     * Null while no loop thread is held; each restart replaces it.
     */
    private var heartbeatThread: Thread? = null
    val tag = "HeartbeatService"
    private val sharePrefKey = "${Business.SHARE_TARGET}-current_home_${Business.UID}"

    /**
     * Starts at creation time, so the first request comes about 10 minutes later unless an event
     * resets it to 0.
     */
    private var lastHeartbeatTime: Long = System.currentTimeMillis()
    private var inBackground: Boolean = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        EventBus.getDefault().register(this)
        // Guards against starting a second loop thread.
        if (this.heartbeatThread == null) {
            val thread = Thread(this)
            this.heartbeatThread = thread
            thread.start()
        }
    }

    override fun onDestroy() {
        val thread = this.heartbeatThread
        if (thread != null && thread.isAlive) {
            val interruptThread = this.heartbeatThread
            if (interruptThread != null) {
                interruptThread.interrupt()
            }
            this.heartbeatThread = null
        }
        EventBus.getDefault().unregister(this)
        Logger.logError(this.tag, "onDestroy")
        super.onDestroy()
    }

    /**
     * An old thread that has already died is not interrupted; its reference is simply overwritten.
     */
    fun restartHeartbeatThread() {
        val existingThread = this.heartbeatThread
        if (existingThread != null) {
            if (existingThread.isAlive) {
                val interruptThread = this.heartbeatThread
                if (interruptThread != null) {
                    interruptThread.interrupt()
                }
                this.heartbeatThread = null
            }
        }
        val newThread = Thread(this)
        this.heartbeatThread = newThread
        newThread.start()
    }

    @SuppressLint("CheckResult")
    override fun run() {
        // Logging out ends the loop and with it the thread.
        while (Business.isLogin()) {
            try {
                val home = Business.mHome
                if (home != null &&
                    Business.networkState != NetWorkState.NONE.name) {
                    // Going to the background ends this thread for good; the foreground event
                    // starts a new one.
                    if (inBackground) return
                    val now = System.currentTimeMillis()
                    // Example: after a reset, lastHeartbeatTime is 0, so diff equals the current
                    // epoch time, which is far above 600000 ms, and a request goes out on this
                    // pass.
                    val diff = Math.abs(now - lastHeartbeatTime)
                    if (diff >= 600_000L && !inBackground) {
                        val target = Business.mHome
                        if (target != null) {
                            lastHeartbeatTime = now
                            ServiceGenerator.createHomgarService(Business.mToken)
                                .getHomeList()
                                .configuration()
                                .subscribe(
                                    ResponseCallback(this, 7, target),
                                    CallbackAdapter(this, 9)
                                )
                        }
                    }
                }
                // The sleep sits inside the try, so an interrupt during the 30-second wait lands
                // in the catch and ends the thread.
                Thread.sleep(30_000L)
            } catch (e: InterruptedException) {
                Logger.logError(this.tag, "InterruptedException")
                return
            }
        }
    }

    /**
     * Sticky delivery also hands over the last sticky EventMsg already posted when the service
     * registers in onCreate.
     */
    @Subscribe(sticky = true)
    fun dealEvent(msg: EventMsg) {
        // The "multi" mode carries app background and foreground changes.
        if (msg.mode == "multi") {
            val target = msg.action
            val appBackground = Action.APP_BACKGROUND
            if (target == appBackground) {
                inBackground = true
                val thread = heartbeatThread
                if (thread != null && thread.isAlive) {
                    val interruptThread = this.heartbeatThread
                    if (interruptThread != null) {
                        interruptThread.interrupt()
                    }
                    this.heartbeatThread = null
                }
            } else if (msg.action == Action.APP_FOREGROUND) {
                inBackground = false
                // Zero makes the new thread's first pass meet the 10-minute check at once.
                lastHeartbeatTime = 0
                restartHeartbeatThread()
            }
        } else if (msg.target == tag &&
            msg.action == Action.RESET_HEART_BEAT) {
            lastHeartbeatTime = 0
            restartHeartbeatThread()
        }
    }
}
