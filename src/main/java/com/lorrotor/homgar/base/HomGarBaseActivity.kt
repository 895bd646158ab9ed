/*
 * Provides the shared base for the app's activities. Before layouts are inflated it applies a
 * saved theme and a fixed font scale, and it records each activity in the application's
 * weak-reference list. If no request has been counted yet, it sends the user back through
 * SplashActivity. Sticky EventBus messages in "multi" mode reach doPublishEvent, and only the
 * activity currently on top shows the dialog for each one. The Bluetooth prompt works as a loop:
 * showBlePermissionDialog stores pendingEvent, the dialog's buttons launch system requests or a
 * PermissionPollThread, and dismissBleDialog posts the stored event again once the conditions are
 * met.
 */
package com.lorrotor.homgar.base

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.async.NoticeRunnable
import app.helpers.runOnUiThread
import app.device.link.DispatchRunnable
import app.dispatch2.DialogDispatchRunnable
import app.dispatch2.DispatchingCallback
import app.dispatch2.EventMsgFactory
import app.dialog.MiscUtils
import app.handler.ErrorHandler
import app.helpers.AppUtils
import app.statusbar.RomInfo
import app.statusbar.StatusBarHelper
import app.text.LocationUtils
import app.text.Logger
import app.text.PreferenceDelegate
import app.text.RequestCounter
import text.StringKey
import app.text.TextManager
import app.ui.adapter.setActionAndPost
import ble2.BleHelper
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.LoginActivity
import com.lorrotor.homgar.ui.activity.MainActivity
import com.lorrotor.homgar.ui.activity.RegisterActivity
import com.lorrotor.homgar.ui.activity.RetrieveActivity
import com.lorrotor.homgar.ui.activity.SplashActivity
import com.lorrotor.homgar.ui.fragment.MainFragment
import com.lorrotor.homgar.ui.fragment.home.CreateHomeFragment
import com.lorrotor.homgar.ui.widget.dialog.BluetoothPermissionDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import events.EventCatalog
import java.lang.ref.WeakReference
import kotlin.system.exitProcess
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import listener.SettingsClickListener

open class HomGarBaseActivity : QMUIFragmentActivity() {

    companion object {
        /**
         * On API 31 and above this returns true without any check. Below that it returns only
         * whether the location switch is on, and it does not check whether runtime permissions are
         * granted.
         */
        fun hasBlePermissions(activity: HomGarBaseActivity): Boolean {
            /*Android 12（S）及以上不检查定位开关，直接return true*/
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                true
            } else LocationUtils.isGpsEnabled(activity)
        }
    }



    /**
     * 子类需要使用Context时，调用getHostContext方法
     */
    private lateinit var mContext: Context

    var hintDialog: HintDialog? = null
    var noticeDialog: HintDialog? = null

    /**
     * Holds the ids of homes whose removal dialog is open right now. A repeated HOME_DELETE_PUSH
     * for the same id returns early. An id is removed again when its OK button is tapped, and the
     * whole list is cleared in onDestroy.
     */
    val deletingHomeIds = ArrayList<String>()

    /**
     * Both launchers are assigned only near the end of onCreate. The early-return paths in
     * onCreate leave them uninitialized.
     */
    lateinit var requestBlePermissionLaunch: ActivityResultLauncher<Array<String>>
    lateinit var requestBleEnableLaunch: ActivityResultLauncher<Intent>

    /**
     * Holds the event that opened the Bluetooth prompt, so it can be posted again when the prompt
     * closes. showBlePermissionDialog and dismissBleDialog read and write it under
     * synchronized(this).
     */
    var pendingEvent: EventMsg? = null
    /**
     * Built on first use and then reused. Later calls only show it again.
     */
    private var bleDialog: BluetoothPermissionDialog? = null // 蓝牙定位权限提示框
    var locationHintDialog: HintDialog? = null // 权限提示框

    /**
     * Persisted under "theme_flag" with a default of 0. onCreate maps this value to a style.
     */
    private var themeFlag: Int by PreferenceDelegate("theme_flag", 0)


    /**
     * Holds the simple name of the runtime subclass, so each activity's lifecycle log lines carry
     * its own class name.
     */
    @JvmField var tag: String = javaClass.simpleName


    /**
     * Copies the incoming configuration and sets fontScale to 1.1, which replaces the user's
     * system font scale. For example, with a system scale of 1.3, a 10sp text still renders at
     * 11sp-equivalent pixels.
     */
    override fun attachBaseContext(newBase: Context) {
        val configuration = Configuration(newBase.resources.configuration)
        configuration.fontScale = 1.1f
        val context = newBase.createConfigurationContext(configuration)
        super.attachBaseContext(context)
    }

    /**
     * Every registered activity receives each event, so each branch below compares the top
     * activity with this. Because the event is sticky, it is also delivered when register() runs
     * in onCreate. This method never removes the sticky event.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun doPublishEvent(msg: EventMsg) {
        val activity = HomgarApp.instance.getTopActivity()
        // No event is handled at all while the splash screen is on top.
        if (activity is SplashActivity) return
        // Only "multi" events are handled, and the login, register and retrieve screens ignore all
        // of them.
        if (msg.mode == "multi" && (activity !is LoginActivity && activity !is RegisterActivity && activity !is RetrieveActivity)) {
            when (msg.action) {
                Action.SERVER_MAINTENANCE -> {
                    if (activity != this) return
                    // A shared flag in Business stops a second maintenance dialog from opening
                    // across activities. Nothing here sets it back, and the OK button does
                    // nothing.
                    if (!Business.isMaintenanceDialog) {
                        Business.isMaintenanceDialog = true
                        runOnUiThread {
                            HintDialog.DialogBuilder(hostContext).setName(TextManager.lookup.getText(StringKey.SERVER_MAINTENANCE_HINT)).setDialogCancelable(false).addButton(
                                TextManager.lookup.getText(StringKey.BUTTON_OK_TEXT)
                            ) {
                            }.fitHintGravity(false).show()
                        }
                    }
                }

                Action.FORCED_OFFLINE -> {
                    if (activity != this) return
                    // data1 must be an Int here, otherwise the cast throws.
                    val state = msg.data1 as Int
                    // The logout event is posted before the dialog check, so a logout happens on
                    // every forced-offline message, even when the dialog is already open.
                    val logoutEvent = EventMsgFactory.create("multi")
                    logoutEvent.setActionAndPost(Action.APP_LOGOUT, logoutEvent)
                    if (!Business.isShowLogOutDialog) {
                        Business.isShowLogOutDialog = true
                        // Maps state 2 to token expiry and state 1 to a ban. Any other value,
                        // including 0, selects the logged-in-elsewhere text.
                        val hint = when (state) {
                            2 -> TextManager.lookup.getText(StringKey.TOKEN_EXPIRE_FORCED_OFFLINE)
                            1 -> TextManager.lookup.getText(StringKey.BANNED_FORCED_OFFLINE)
                            else -> TextManager.lookup.getText(StringKey.LOGGED_REMOTELY_FORCED_OFFLINE)
                        }
                        runOnUiThread(DispatchRunnable(this, 9, hint))
                    }
                }

                Action.HOME_DELETE_PUSH -> {
                    if (activity == null || activity != this) return
                    val removedHomeId = msg.data1 as String
                    val removedHomeName = msg.data2 as String
                    // The home is dropped from Business before the duplicate check, so the cached
                    // data is updated on every push, including repeats.
                    Business.deleteHome(removedHomeId)

                    // Locks the list while it is checked and changed. A return from inside the
                    // loop exits the whole handler and releases the lock.
                    synchronized(deletingHomeIds) {
                        for (id in deletingHomeIds) {
                            if (id == removedHomeId) return
                        }

                        // A local delegated property that reads the stored current-home id. Its
                        // key combines SHARE_TARGET and UID, so each user has their own value.
                        val currentHomeId: String by PreferenceDelegate("${Business.SHARE_TARGET}-current_home_${Business.UID}", "")
                        if (currentHomeId != "") {
                            val home = Business.mHome
                            // If the removed home is the one loaded, or none is loaded,
                            // HomeFragment is told to close its server before the dialog appears.
                            if (removedHomeId == home?.hid || Business.mHome == null) {
                                val closeServer = EventMsg()
                                closeServer.action = Action.CLOSE_SERVER
                                closeServer.target = "HomeFragment"
                                EventBus.getDefault().post(closeServer)
                            }
                            // String.format puts removedHomeName into the localized removal
                            // message.
                            HintDialog.DialogBuilder(hostContext).setName(String.format(TextManager.lookup.getText(StringKey.REMOVED_FROM_HOME),removedHomeName)).setDialogCancelable(false).addButton(
                                TextManager.lookup.getText(StringKey.BUTTON_OK_TEXT)
                            ) {
                                // This is evaluated again when OK is tapped, so it uses mHome as
                                // it is at that moment, not as it was when the push arrived.
                                if (removedHomeId == Business.mHome?.hid || Business.mHome == null) {
                                    // Closes every tracked activity and restarts MainActivity on
                                    // MainFragment with no transition animation.
                                    HomgarApp.instance.finishAllActivities()
                                    val intent = intentOf(hostContext, MainActivity::class.java, MainFragment::class.java, null)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    startActivity(intent)
                                    overridePendingTransition(0, 0)
                                }
                                deletingHomeIds.remove(removedHomeId)
                            }.fitHintGravity(false).show()
                        } else {
                            // With no stored current home, the dialog is the same, but OK leads to
                            // CreateHomeFragment instead, and no CLOSE_SERVER event is posted.
                            HintDialog.DialogBuilder(hostContext).setName(String.format(TextManager.lookup.getText(StringKey.REMOVED_FROM_HOME),removedHomeName)).setDialogCancelable(false).addButton(
                                TextManager.lookup.getText(StringKey.BUTTON_OK_TEXT)
                            ) {
                                if (removedHomeId == Business.mHome?.hid || Business.mHome == null) {
                                    HomgarApp.instance.finishAllActivities()
                                    val intent = intentOf(hostContext, MainActivity::class.java, CreateHomeFragment::class.java, null)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    startActivity(intent)
                                }
                                deletingHomeIds.remove(removedHomeId)
                            }.fitHintGravity(false).show()
                        }
                        // This runs on the main thread after show(). The OK callback also runs on
                        // the main thread, so the id is always added before any click can remove
                        // it.
                        deletingHomeIds.add(removedHomeId)
                    }
                }

                Action.DEVICE_ALARM -> {
                    if (activity == null || activity != this) return
                    val homeId = msg.data1 as String
                    // data2 to data7 are cast without checks, so a wrong type throws. data4 is
                    // optional and defaults to 1. data8 may be null.
                    val code = msg.data2 as Int
                    val deviceId = msg.data3 as String
                    val mainId = msg.data6 as String
                    val address = msg.data7 as Int
                    val home = Business.getHome(homeId)
                    var typeName = msg.data8 as String?
                    val isPool = (msg.data4 as? Int) ?: 1
                    // An alarm for a home that Business does not know produces no dialog.
                    if (home == null) return
                    var warning = ""
                    when (code) {
                        EventCatalog.powerExcessive.code,
                        EventCatalog.costExcessive.code,
                        EventCatalog.lowHumidity.code,
                        EventCatalog.highHumidity.code,
                        EventCatalog.freeze.code,
                        EventCatalog.co2Excessive.code,
                        EventCatalog.valveFailure.code -> {
                            // Starts with the generic text for this code. The device-specific
                            // lookup below may replace it.
                            warning = TextManager.lookup.getWarningCodeText(code)
                            // 没有附带的告警文本或属于当前家庭时，按设备重新取告警文本
                            if (typeName.isNullOrEmpty() || homeId == Business.mHome?.hid) {
                                // Address 0 means the main device itself. Any other address
                                // selects the sub-device at that address under mainId.
                                if (address == 0) {
                                    val mainDevice = Business.getMainDevice(mainId)
                                    if (mainDevice != null) {
                                        val newWarning = mainDevice.getWarningTextByCode(code)
                                        if (newWarning.isNotEmpty()) {
                                            warning = newWarning
                                        }
                                    }
                                } else {
                                    val subDevice = Business.getSubDevice(mainId, address)
                                    if (subDevice != null) {
                                        val newWarning = subDevice.getWarningTextByCode(code)
                                        if (newWarning.isNotEmpty()) {
                                            warning = newWarning
                                        }
                                    }
                                }
                                // typeName becomes the resolved text. If the device lookup failed,
                                // it becomes the generic code text instead.
                                typeName = warning
                            }
                            // For zh-CN the full-width colon is used as the joining character, and
                            // ':' is used otherwise.
                            warning = if (Business.language == "zh-CN") {
                                AppUtils.concatWithChar(deviceId, '：', typeName)
                            } else {
                                AppUtils.concatWithChar(deviceId, ':', typeName)
                            }
                        }

                        EventCatalog.highTemperatureWarning.code,
                        EventCatalog.lowTemperatureWarning.code -> {
                            // A value of 2 in data4 selects a pool-specific key. For example, code
                            // 7 would look up "warning_hint_7_by_pool". Any other value uses the
                            // generic text.
                            warning = if (isPool == 2) {
                                TextManager.lookup.getTextByKey("warning_hint_${code}_by_pool")
                            } else {
                                TextManager.lookup.getWarningCodeText(code)
                            }
                            if (typeName.isNullOrEmpty() || homeId == Business.mHome?.hid) {
                                if (address == 0) {
                                    val mainDevice = Business.getMainDevice(mainId)
                                    if (mainDevice != null) {
                                        val newWarning = mainDevice.getWarningTextByCode(code)
                                        if (newWarning.isNotEmpty()) {
                                            warning = newWarning
                                        }
                                    }
                                } else {
                                    val subDevice = Business.getSubDevice(mainId, address)
                                    if (subDevice != null) {
                                        val newWarning = subDevice.getWarningTextByCode(code)
                                        if (newWarning.isNotEmpty()) {
                                            warning = newWarning
                                        }
                                    }
                                }
                                typeName = warning
                            }
                            warning = if (Business.language == "zh-CN") {
                                AppUtils.concatWithChar(deviceId, '：', typeName)
                            } else {
                                AppUtils.concatWithChar(deviceId, ':', typeName)
                            }
                        }


                        EventCatalog.lowBattery.code,
                        EventCatalog.waterShortageAlarm.code,
                        EventCatalog.waterLeakAlarm.code -> {
                            // The two placeholders are filled in. The device slot receives
                            // deviceId, and the home slot receives the home's name.
                            warning = TextManager.lookup.getWarningCodeText(code)
                            warning = warning.replace("[home_name]", home.homeName)
                            warning = warning.replace("[device_name]", deviceId)
                        }

                        EventCatalog.excessiveWaterConsumption.code -> {
                            warning = TextManager.lookup.getWarningCodeText(code)
                            warning = warning.replace("[home_name]", home.homeName)
                            warning = warning.replace("[device_name]", deviceId)
                        }
                    }
                    // Codes not listed above leave warning empty, so no dialog appears for them.
                    if (warning.isNotEmpty()) runOnUiThread(DialogDispatchRunnable(this, 13, warning))
                }

                // Only the top activity shows the notice.
                Action.GENERAL_NOTICE -> {
                    if (activity != this) return
                    val title = msg.data1 as? String
                    val message = msg.data2 as? String
                    // The notice is shown only when both title and message are non-null and
                    // non-empty.
                    if (!message.isNullOrEmpty() && !title.isNullOrEmpty()) {
                        runOnUiThread(NoticeRunnable(this, title, message, 3))
                    }
                }

                Action.BLE_RECEIVER_NO_PERMISSION,
                Action.BLE_RECEIVER_NO_OPEN -> {
                    // data1 must be the EventMsg that will be posted again after the prompt.
                    // showBlePermissionDialog makes its own top-activity checks.
                    showBlePermissionDialog(msg.data1 as EventMsg)
                }

                else -> {}
            }
        }
    }

    /**
     * Chosen once, when the activity is constructed. API 31 and above asks for the three Bluetooth
     * runtime permissions, API 28 to 30 for coarse and fine location, and older versions for
     * coarse location only.
     */
    @JvmField val blePermissions: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE
        )
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    } else {
        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
    }


    /**
     * Shows the shared Bluetooth or location prompt on the top activity only, and remembers which
     * event caused it.
     */
    fun showBlePermissionDialog(event: EventMsg) {
        val activity = HomgarApp.instance.getTopActivity()

        /**
         * SplashActivity在栈顶时不弹出权限提示dialog
         * */
        if (activity is SplashActivity) return
        //只在栈顶页面弹出
        if (activity == null || activity != this) return
        // The last caller wins. A second call replaces any event already waiting.
        synchronized(this) { pendingEvent = event }
        if (bleDialog == null) {
            val builder = BluetoothPermissionDialog.DialogBuilder(hostContext).setDialogCancelable(false).setCgSettingListener {
                // The grant result goes to the DispatchingCallback registered in onCreate.
                requestBlePermissionLaunch.launch(blePermissions)
            }.setLocationListener {
                /*Android 12及以上请求打开蓝牙，否则轮询蓝牙与定位状态*/
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On API 31 and above, this opens the system prompt to turn Bluetooth on, and
                    // the result goes to the ErrorHandler callback.
                    val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    requestBleEnableLaunch.launch(intent)
                } else {
                    // Clearing locationHintDialog lets the poll thread show a fresh location hint.
                    locationHintDialog = null
                    val sm2 = BleHelper.instance
                    sm2.release()
                    // `stopped != false` is also true when no thread exists. A new thread
                    // therefore starts only when none is running or the previous one has stopped,
                    // which keeps at most one poll loop active.
                    if (permissionPollThread?.stopped != false) {
                        permissionPollThread = PermissionPollThread().apply { start() }
                    }
                }
            }
            bleDialog = builder.dialog
        }
        // Called every time, so a prompt that is already built is simply shown again.
        bleDialog!!.show()
    }


    /**
     * May be called from PermissionPollThread. It dismisses the prompt and posts the waiting event
     * again so its original handler can try once more.
     */
    fun dismissBleDialog() {
        bleDialog?.dismiss()
        // Taking the event and clearing it in one locked step means that each stored event is
        // posted again at most once.
        val event = synchronized(this) { pendingEvent.also { pendingEvent = null } }
        if (event != null) {
            EventBus.getDefault().post(event)
        }
    }

    /**
     * Flag values 1 to 5 select app_theme_1 to app_theme_5. Any other value, including the default
     * 0, falls back to app_theme_0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The chosen theme (ThemeSettingsFragment's theme_flag) is applied. setTheme must run
        // before super.onCreate so that inflated layouts use it.
        // Load current skin before inflating layouts.
        setTheme(
            when (themeFlag) {
                1 -> R.style.app_theme_1
                2 -> R.style.app_theme_2
                3 -> R.style.app_theme_3
                4 -> R.style.app_theme_4
                5 -> R.style.app_theme_5
                else -> R.style.app_theme_0
            }
        )
        super.onCreate(savedInstanceState)
        Logger.logError(tag, "$this  onCreate")
        val application = application as HomgarApp
        synchronized(application.lock) {
            // The reference is weak, so the shared list does not keep a destroyed activity alive.
            // onDestroy removes it again.
            application.activityRefs.add(WeakReference(this))
        }
        mContext = this
        // A count of zero in a non-splash activity is treated as the app not having gone through
        // startup. The task is cleared and SplashActivity is launched. The return then skips
        // EventBus registration, the status bar setup and the launchers.
        if (RequestCounter.holder.getInstance().count == 0 && this !is SplashActivity) {
            val activity = HomgarApp.instance.getTopActivity()
            // If the splash screen is already on top, nothing new is started, but onCreate still
            // returns early.
            if ("SplashActivity" != activity?.javaClass?.simpleName) {
                val homgarApp = HomgarApp.instance
                if (RequestCounter.holder.getInstance().count == 0) {
                    Logger.logError(homgarApp.TAG, "appStatus = APP_FORCE_KILLED, start SplashActivity")
                } else {
                    Logger.logError(homgarApp.TAG, "appStatus = APP_NORMAL")
                }
                Logger.logError(homgarApp.TAG, "restartSplash")
                val splashIntent = Intent(homgarApp.applicationContext, SplashActivity::class.java)
                splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                homgarApp.startActivity(splashIntent)
                overridePendingTransition(0, 0)
            }
            return
        }
        // When a launcher MAIN intent lands on a task that is not the root, this activity
        // finishes, so the app resumes its existing task instead of stacking a second copy.
        if (!isTaskRoot) {
            val intent = intent
            val action = intent.action
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action == Intent.ACTION_MAIN) {
                finish()
                return
            }
        }
        // Status bar handling is skipped on any device whose model name, in lower case, contains
        // "zte c2016".
        if (!(!Build.MODEL.isNullOrEmpty() && Build.MODEL!!.lowercase().contains("zte c2016"))) {
            // Mode 0 means no mode has been chosen yet. The first activity tries modes in order
            // and stores the one that works in StatusBarHelper.mode. Later activities apply the
            // stored mode directly.
            when (StatusBarHelper.mode) {
                0 -> {
                    // ROM names v5 to v8 try mode one first, and all other ROMs start with mode
                    // two. Mode three is the final fallback in both cases.
                    if ("v5" == RomInfo.romName || "v6" == RomInfo.romName || "v7" == RomInfo.romName || "v8" == RomInfo.romName) {
                        if (StatusBarHelper.tryModeOne(window)) {
                            StatusBarHelper.mode = 1
                        } else if (StatusBarHelper.tryModeTwo(window)) {
                            StatusBarHelper.mode = 2
                        } else {
                            StatusBarHelper.applyModeThree(window)
                            StatusBarHelper.mode = 3
                        }
                    } else {
                        if (StatusBarHelper.tryModeTwo(window)) {
                            StatusBarHelper.mode = 2
                        } else {
                            StatusBarHelper.applyModeThree(window)
                            StatusBarHelper.mode = 3
                        }
                    }
                }

                1 -> StatusBarHelper.tryModeOne(window)
                2 -> StatusBarHelper.tryModeTwo(window)
                3 -> StatusBarHelper.applyModeThree(window)
            }
        }
        // Registration happens only after the early returns. A sticky EventMsg posted earlier is
        // delivered to doPublishEvent right here.
        EventBus.getDefault().register(this)
        // Both launchers are registered in onCreate, because the Activity Result API requires
        // registration before the activity is started.
        requestBleEnableLaunch = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(), ErrorHandler(this, 2) as ActivityResultCallback<ActivityResult>
        )
        requestBlePermissionLaunch = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(), DispatchingCallback(
                this, 10
            ) as ActivityResultCallback<Map<String, Boolean>>
        )
    }


    /**
     * Returns this activity, which onCreate stores. Reading it before that assignment throws.
     */
    val hostContext: Context
        get() = mContext

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
    }

    override fun finish() {
        super.finish()
    }

    override fun onResume() {
        super.onResume()
        // Re-shows the prompt only while it is still open and either no location hint exists or,
        // below API 31, GPS is still off. For example, on API 29, returning from settings with GPS
        // still off shows it again.
        if (bleDialog != null && bleDialog!!.isShowing && (locationHintDialog == null || (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                !LocationUtils.isGpsEnabled(this)
            } else {
                false
            }))
        ) {
            if (pendingEvent != null) {
                // Passing pendingEvent back in leaves the stored event unchanged, because the same
                // event is stored again.
                showBlePermissionDialog(pendingEvent!!)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        Logger.logError(tag, "$this  onStop")
    }


    override fun onDestroy() {
        super.onDestroy()
        Logger.logError(tag, "$this  onDestroy")
        // Clearing the list drops any home-removal ids still waiting for an OK tap.
        deletingHomeIds.clear()
        EventBus.getDefault().unregister(this)
        val application = application as HomgarApp
        synchronized(application.lock) {
            // return@synchronized leaves only the locked block. The poll thread is still stopped
            // below.
            if (application.activityRefs.size == 0) {
                Logger.logError(application.TAG,"移除activityList.size == 0,被return")
                return@synchronized
            }
            // References are first collected and then removed in a second loop, so the list is not
            // changed while it is being iterated. Cleared references are removed together with
            // this activity's own.
            val activities = ArrayList<WeakReference<*>>()
            for (ref in application.activityRefs) {
                val activity = ref.get() as Activity?
                if ((activity == null) || (this == activity)) {
                    activities.add(ref)
                }
            }
            for (ref in activities) {
                application.activityRefs.remove(ref)
                Logger.logError(application.TAG,"删除（$this），还剩(${application.activityRefs.size})个Activity")
            }
            if (this is MainActivity) {
                // When MainActivity is destroyed, no activity is counted as started and the list
                // is empty, the process ends with status 0.
                if (application.startedCount == 0 && application.activityRefs.isEmpty()) {
                    Logger.logError(application.TAG,"APP退到后台并且MainActivity被回收，关闭应用进程")
                    exitProcess(0)
                }
            }
        }
        // Stops any poll loop this activity started, and drops the reference to it.
        permissionPollThread?.interrupt()
        permissionPollThread = null
    }


    /**
     * Polls the Bluetooth and location state every 500 ms on API levels below 31 until the
     * conditions are met or the thread is interrupted. As an inner class, it holds a reference to
     * its activity.
     */
    inner class PermissionPollThread : Thread() {
        var stopped = false

        /**
         * Setting stopped as well lets the loop end even when the interrupt arrives between
         * sleeps.
         */
        override fun interrupt() {
            super.interrupt()
            stopped = true
        }

        override fun run() {
            // No Runnable was given to this Thread, so super.run() returns at once.
            super.run()
            try {
                // On API 31 and above, the thread exits immediately, because the enable request
                // there goes through the launcher instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    while (!stopped) {
                        /*如果已连接，且有有位置信息权限*/
                        if (BleHelper.instance.isConnected && hasBlePermissions(this@HomGarBaseActivity)) {
                            // Once both conditions hold, the prompt closes, the waiting event is
                            // posted again, and the loop ends.
                            dismissBleDialog()
                            stopped = true
                            break
                        }
                        // Bluetooth is connected but location is still off. The settings hint is
                        // built only when none exists, so it appears once per poll run.
                        if (BleHelper.instance.isConnected) {
                            hostContext.runOnUiThread {
                                if (locationHintDialog == null) {
                                    val builder = HintDialog.DialogBuilder(hostContext)
                                    MiscUtils.showHintDialog(TextManager.lookup,StringKey.ANDROID_ADD_DEVICE_SEARCH_LOCATION, builder)
                                    builder.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_SETTINGS_TEXT), SettingsClickListener(this@HomGarBaseActivity))
                                    locationHintDialog = builder.fitHintGravity(false)
                                    locationHintDialog?.show()
                                }
                            }
                        }
                        // Waits 500 ms, so the state is checked about twice a second. An interrupt
                        // during the sleep lands in the catch block and ends the thread.
                        sleep(500)
                    }
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Set by showBlePermissionDialog and cleared in onDestroy. The stopped check there decides
     * whether a new thread is started.
     */
    var permissionPollThread: PermissionPollThread? = null
}
