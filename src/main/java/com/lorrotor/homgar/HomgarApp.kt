/*
 * Sets up the process once at start: stores itself as the static instance and context, becomes the
 * default crash handler, and wires preferences, network monitoring, a notification channel, the
 * push SDK and the business layer. It then counts started activities, and that count drives sticky
 * EventBus messages posted when the app moves between foreground and background. A list of weak
 * activity references, guarded by lock, backs the helpers that find or finish activities. The
 * crash handler finishes those activities before killing the process. registerPush uses the push
 * service that onCreate initialises, so it belongs after onCreate.
 */
package com.lorrotor.homgar

import app.data.store.LocalDataStore
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Process
import androidx.fragment.app.FragmentActivity
import androidx.multidex.MultiDexApplication
import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.alibaba.sdk.android.push.register.GcmRegister
import com.alibaba.sdk.android.push.register.MiPushRegister
import com.alibaba.sdk.android.push.register.OppoRegister
import com.alibaba.sdk.android.push.register.VivoRegister
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.AddDeviceScanCodeActivity
import com.lorrotor.homgar.ui.activity.MainActivity
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.utils.network.NetWorkMonitorManager
import com.facebook.soloader.SoLoader
import com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager
import app.util.ExceptionUtil
import org.greenrobot.eventbus.EventBus
import app.text.Logger
import app.text.PreferenceDelegate
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.system.exitProcess

class HomgarApp : MultiDexApplication(),
    Thread.UncaughtExceptionHandler {

    val TAG = "HomgarApp"

    @JvmField
    var startedCount = 0

    /** The number of started activities; 0 while the app is in the background. */
    val activityCount: Int
        get() = startedCount

    /**
     * Weak references let a tracked activity be collected while its entry stays in the list, so
     * every reader skips refs whose get() is null; getTopActivity treats the last entry as the
     * top.
     */
    var mActivityRefs = ArrayList<WeakReference<Activity>>()
    val activityRefs get() = mActivityRefs
    /**
     * Monitor shared by the finish helpers, getTopActivity and containsActivity;
     * getActivitiesOfSameType reads the list without it.
     */
    val lock = Any()
    /**
     * 关闭除了MainActivity以外的所有Activity
     */
    fun finishActivitiesExceptMain() {
        synchronized(lock) {
            for (activityRef in mActivityRefs) {
                val activity: Activity = activityRef.get() ?: continue
                // Matches on the fully qualified class name, so only activities whose class is
                // exactly MainActivity survive; ones already finishing are skipped.
                if (!activity.isFinishing && activity.componentName.className != MainActivity::class.java.name) {
                    activity.finish()
                }
            }
        }
    }

    /**
     * 根据当前前台的activity拿到同类活动
     */
    fun getActivitiesOfSameType(currentActivity: FragmentActivity): ArrayList<WeakReference<Activity>> {
        val sameTypeActivityRefs = java.util.ArrayList<WeakReference<Activity>>()
        for (activityRef in mActivityRefs) {
            val previousActivity: Activity = activityRef.get() ?: continue
            // Compares simple class names, so classes with the same simple name in different
            // packages count as one type; the current activity matches itself if it is in the
            // list.
            if (previousActivity.javaClass.simpleName == currentActivity.javaClass.simpleName) {
                sameTypeActivityRefs.add(activityRef)
            }
        }

        // The caller gets a fresh list it may change without touching mActivityRefs; the weak
        // references inside are shared.
        val activities = ArrayList<WeakReference<Activity>>()
        sameTypeActivityRefs.toCollection(activities)

        return activities
    }

    /**
     * 关闭添加设备APP ACTIVITY
     */
    fun finishAddDeviceActivities() {
        synchronized(lock) {
            for (activityRef in mActivityRefs) {
                val activity: Activity = activityRef.get() ?: continue
                if (activity.isFinishing) continue
                // Only the two add-device screens are closed; every other activity stays open.
                if (activity.componentName.className == SmartConfigActivity::class.java.name ||
                    activity.componentName.className == AddDeviceScanCodeActivity::class.java.name
                ) {
                    Logger.logError(TAG, "finishAddDeviceActivities " + " " + activity)

                    activity.finish()
                }
            }
        }
    }

    /**
     * 关闭所有APP ACTIVITY
     */
    fun finishAllActivities() {
        synchronized(lock) {
            // Finishes every live tracked activity, including ones already finishing; cleared
            // references are skipped but still counted in the logged size.
            for (activityRef in mActivityRefs) {
                val activity: Activity = activityRef.get() ?: continue
                activity.finish()
                Logger.logError(TAG, activity.localClassName + " " + activity + "  finish")
            }
            Logger.logError(TAG, "finishAllActivities activityList size:" + mActivityRefs.size)
        }

    }

    /**
     * 当前前台活动的activity
     */
    fun getTopActivity(): Activity? {
        synchronized(lock) {
            // Returns null for an empty list and also when the last reference has been cleared,
            // without searching earlier entries for a live activity.
            return if (mActivityRefs.size != 0) {
                mActivityRefs[mActivityRefs.size - 1].get()
            } else {
                null
            }
        }
    }

    fun containsActivity(currentActivity: FragmentActivity?): Boolean {
        synchronized(lock) {
            val sameTypeActivityRefs = ArrayList<WeakReference<Activity>>()
            for (activityRef in mActivityRefs) {
                val previousActivity: Activity = activityRef.get() ?: continue
                // A null currentActivity never matches, since cleared references are skipped
                // first, so the result is false.
                if (currentActivity == previousActivity) {
                    sameTypeActivityRefs.add(activityRef)
                }
            }

            // Returns inside the lock on a match; the not-found log runs after the lock is
            // released.
            if (sameTypeActivityRefs.iterator().hasNext()) {
                Logger.logError(TAG, "包含类（$currentActivity）")
                return true
            }
        }
        Logger.logError(TAG, "不包含类（$currentActivity）")
        return false
    }

    /*推送*/
    fun registerPush() {
        val pushService: CloudPushService = PushServiceFactory.getCloudPushService()
        pushService.setLogLevel(2)
        pushService.setDebug(false)
        Logger.logError(TAG, "pushService.register")
        // The result arrives through the callback: the push id and vendor channels are set only on
        // success, while failure is only logged.
        pushService.register(applicationContext, object : CommonCallback {
            override fun onSuccess(response: String?) {
                Logger.logError(TAG, "pushService.register onSuccess: deviceId = ${pushService.deviceId}")

                // The deviceId reaches the business layer before the sticky BROADCAST_PUSH_INIT
                // message goes out, and sticky posting lets subscribers that register later still
                // receive it.
                Business.setPushId(pushService.deviceId)

                val msg = EventMsg()
                msg.mode = "multi"
                msg.action = Action.BROADCAST_PUSH_INIT
                EventBus.getDefault().postSticky(msg)

                val context = this@HomgarApp
                // Vendor keys come from manifest meta-data read with GET_META_DATA; the Xiaomi id
                // and key and the Firebase sender id have every underscore removed before use.
                val ai: ApplicationInfo = mContext.packageManager
                    .getApplicationInfo(mContext.packageName, PackageManager.GET_META_DATA)
                /* 辅助通道：小米通道初始化 */
                var register = MiPushRegister.register(
                    context.applicationContext,
                    ai.metaData.getString("com.xiaomi.push.api_id")?.replace("_", ""),
                    ai.metaData.getString("com.xiaomi.push.app_key")?.replace("_", "")
                )

                /* 辅助通道：Oppo通道初始化 */
                if (!register) {
                    // Channels are tried in the order Xiaomi, Oppo, Vivo, FCM, each only while the
                    // earlier register call returned false. Example: Xiaomi false, Oppo true, so
                    // Vivo and FCM are skipped.
                    register = OppoRegister.register(
                        context.applicationContext,
                        ai.metaData.getString("com.oppo.push.api_key"),
                        ai.metaData.getString("com.oppo.push.app_secret")
                    )
                }
                /* 辅助通道：VIVO通道初始化 */
                if (!register) {
                    register = VivoRegister.register(context.applicationContext)
                }
                /* 辅助通道：FCM通道初始化 */
                if (!register) {
                    // Last fallback; its result is not kept.
                    GcmRegister.register(
                        context, ai.metaData.getString("com.google.firebase.sendId")?.replace("_", ""),
                        ai.metaData.getString("com.google.firebase.applicationId"),
                        ai.metaData.getString("com.google.firebase.projectId"),
                        ai.metaData.getString("com.google.firebase.apiKey")
                    )
                }
            }

            override fun onFailed(errorCode: String?, errorMessage: String?) {
                Logger.logError(
                    TAG,
                    "pushService.register onFailed: [errorCode:$errorCode, errorMessage:$errorMessage]"
                )
            }
        })
    }


    override fun onCreate() {
        super.onCreate()
        // Set before anything else so the static accessors work for all the setup below; reading
        // instance or context before onCreate throws UninitializedPropertyAccessException.
        instance = this
        mContext = this
        // The local store needs the context before its first read (its own comment asks the client for it).
        LocalDataStore.mContext = this

        //初始化so库加载
        SoLoader.init(this, false)

        //崩溃处理
        Thread.setDefaultUncaughtExceptionHandler(this)

        //preference
        val appContext: Context = applicationContext
        // packageName + "_preferences" in private mode is the file Android's default shared
        // preferences use, so both views see the same data.
        PreferenceDelegate.preferences = appContext.getSharedPreferences(
            appContext.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        NetWorkMonitorManager.getInstance().init(this);

        /*通知栏创建*/
        Logger.logError(TAG, "注册NotificationChannel")
        // Notification channels exist only from Android 8.0 (API 26), so older versions skip this
        // block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notifications meant for this channel must be posted with this same id string.
            val CHANNEL_ID = "1086"
            val NAME = "HomGar".lowercase(Locale.ROOT) + " channel"
            val importance: Int = NotificationManager.IMPORTANCE_HIGH
            val mChannel =
                NotificationChannel(CHANNEL_ID, NAME, importance)
            mChannel.description = "notification description"
            mChannel.enableLights(true)
            mChannel.lightColor = Color.RED
            mChannel.enableVibration(true)
            // The pattern alternates off and on durations in milliseconds, starting with a 100 ms
            // wait before the first 200 ms vibration.
            mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            notificationManager.createNotificationChannel(mChannel)
        }
        /*阿里推送*/
        PushServiceFactory.init(applicationContext)

        // QMUI arch 配置
        QMUISwipeBackActivityManager.init(this)
        Business.init(mContext)

        // Activities start only after Application.onCreate returns, so the first onActivityStarted
        // still sees startedCount at 0 even though this runs last.
        registerActivityLifecycleCallbacks(lifecycleCallbacks)

    }

    @SuppressLint("WrongConstant")
    override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter?): Intent? {
        // Android 14 requires apps targeting API 34 to mark context-registered receivers for
        // non-system broadcasts as exported or not, so two-argument calls that land here get
        // RECEIVER_NOT_EXPORTED. The three-argument overload is called, so this override does not
        // recurse.
        return if (Build.VERSION.SDK_INT >= 34 &&
            applicationInfo.targetSdkVersion >= 34
        ) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else super.registerReceiver(receiver, filter)
    }

    override fun onTerminate() {
        super.onTerminate()

        // Undoes the registration made at the end of onCreate.
        unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        NetWorkMonitorManager.getInstance().onDestroy();
    }

    /**
     * 处理未捕获的Exception
     *
     * @param t 线程
     * @param e 异常
     */
    override fun uncaughtException(t: Thread, e: Throwable) {
        Logger.logError(TAG, "###### 应用异常关闭 uncaughtException ##########")
        Logger.logError(TAG, ExceptionUtil.getStackTraceString(e))
        // The previous default handler is not chained: after logging the trace, every tracked
        // activity is finished and then the process kills itself.
        finishAllActivities()
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }

    /**
     * Only started and stopped events are used; their running count turns many screen changes into
     * single foreground and background events.
     */
    private val lifecycleCallbacks: Application.ActivityLifecycleCallbacks =
        object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

            }

            override fun onActivityStarted(activity: Activity) {

                // Only the 0-to-1 step posts APP_FOREGROUND. Example: A starts (0 to 1,
                // foreground), then B opens, and B's onStart runs before A's onStop (2, then 1),
                // so switching screens posts nothing.
                if (startedCount == 0) {
                    Logger.logError(TAG, "APP_FOREGROUND")
                    val msg = EventMsg()
                    msg.mode = "multi"
                    msg.action = Action.APP_FOREGROUND
                    EventBus.getDefault().postSticky(msg)
                }

                startedCount++

            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {

                // Pre-decrement, so the check sees the new value: APP_BACKGROUND is posted only
                // when the last started activity stops, taking the count from 1 to 0.
                if (--startedCount == 0) {
                    Logger.logError(TAG, "APP_BACKGROUND")
                    val msg = EventMsg()
                    msg.mode = "multi"
                    msg.action = Action.APP_BACKGROUND
                    EventBus.getDefault().postSticky(msg)
                }

            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        }

    companion object {
        /**
         * instance全局唯一
         */
        @get:Synchronized
        @get:JvmName("instanceValue")
        lateinit var instance: HomgarApp
            /**
             * Only onCreate assigns it.
             */
            private set
        /**
         * Private backing for context, set in onCreate to the same object as instance;
         * registerPush also uses it for the package lookup.
         */
        private lateinit var mContext: HomgarApp

        /**
         * The JvmName keeps this generated getter from clashing with getContext() below, which has
         * the same JVM signature; instanceValue avoids the same clash with getInstance().
         */
        @get:JvmName("contextValue")
        val context: Context
            get() = mContext

        // The other forms the callers reach the application and its context by.
        fun getInstance(): HomgarApp = instance

        fun instance(): HomgarApp = instance

        /**
         * All four context accessors return mContext, which is the HomgarApp object itself.
         */
        fun getContext(): Context = context

        fun context(): Context = context

        fun getAppContext(): Context = context

        fun appContext(): Context = context
    }
}
