/*
 * Drives the waiting screen for adding a main device through its access point: onCreate reads the
 * Wi-Fi credentials, addresses and a config step from the arguments, and initView starts a
 * two-minute countdown and asks the presenter to configure the device. The presenter reports back
 * through the DeviceConfigView callbacks, chiefly onDeviceFound, which records scan results in
 * addWifiDevBean and asks the presenter to bind the found device to the current home. Later
 * home-refresh events in dealMsg match the found iotId against Business.deviceList, send the
 * statistics report once and hand the main device on to task 17. addWifiDevBean is shared by
 * dealMsg and the back-key confirmation, which lock it and check isSend so that only one of them
 * sends the report. Network changes start CheckResultThread, which posts home refresh requests
 * every three seconds while no main device is known, until onDestroy interrupts it.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.TextView
import app.activity.ReactViewUtils
import app.data.store.LocalDataStore
import app.util.Defaults
import app.device.DeviceConfigPresenter
import app.device.link.DispatchRunnable
import app.device.mvp.DeviceConfigView
import androidx.activity.TaskRunnable as MainTaskRunnable
import app.dispatch.TaskRunnable
import app.dispatch2.CallbackRunnable
import app.dispatch2.DispatchTask
import app.util.ListUtils
import navigation.DeviceNavigator
import network.IpUtils
import com.lorrotor.homgar.smartConfig.bean.FoundDevice
import app.text.Logger
import app.text.PreferenceDelegate
import app.text.RequestCounter
import text.StringKey
import app.text.TextManager
import app.dialog.MiscUtils
import ble2.BleHelper
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.udp.UdpUtils
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.bean.AddScanDevBean
import com.lorrotor.homgar.bean.AddWifiDevBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.CountDownProgress
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.lorrotor.homgar.utils.network.NetWorkMonitor
import com.lorrotor.homgar.utils.network.NetWorkMonitorManager
import com.lorrotor.homgar.utils.network.NetWorkState
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.Locale
import app.ui.ClickBinder
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.ui.adapter.ViewUtilsKt.matchesMode

/**
 * Implements DeviceConfigView so that the presenter created in initView can call back here with
 * found devices, added devices and main-thread tasks.
 */
class AddMainDeviceApFragment : BaseMvpFragment<DeviceConfigPresenter>(), DeviceConfigView {
    /**
     * onCreate fills these from the fragment arguments, using an empty string for any missing key,
     * so they are set before initView passes them to the presenter.
     */
    lateinit var mSsid: String
    lateinit var mPassword: String
    lateinit var mBssid: String
    lateinit var mLocalIp: String
    private lateinit var mServerIp: String
    /**
     * branch and stepType together select the config step whose group and step match; onResume
     * also forwards branch to the timeout page.
     */
    @JvmField var branch: Int = 0
    private var stepType: Int = 0
    @JvmField var config: AddDeviceConfigBean? = null
    private var step: AddDeviceStep? = null
    private var needFilter: Boolean = false//是否按model过滤搜索到的设备
    @JvmField var hintDialog: HintDialog? = null
    var editDialog: EditDialog? = null
    private var mainDevice: MainDevice? = null
    /**
     * Set in onDeviceFound before binding; while it is 1, network changes no longer start the
     * refresh thread.
     */
    var existFlag: Int = 0 //设备是否已添加 ，0 未添加，1已添加
    lateinit var countDownProgress: CountDownProgress
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle: TextView
    private lateinit var tvHint: TextView
    /**
     * While true, every onResume opens the timeout fragment again with the current credentials and
     * config.
     */
    var showTimeoutPage: Boolean = false
    private var checkResultThread: CheckResultThread? = null //定时通知首页刷新设备列表
    lateinit var addWifiDevBean: AddWifiDevBean //wifi日志统计数据
    /**
     * dealMsg ignores every event while this is still empty, so nothing is reported before a
     * result of 0 arrives.
     */
    private var foundIotId: String = "" //网关搜索到后的iotId

    override fun getLayoutId2(): Int {
        return R.layout.fragment_add_gateway_ap
    }

    /**
     * The back button shows the same stop confirmation as the hardware back key, but its confirm
     * action is AddMainDeviceApSendAction instead of the inline listener in onKeyDown.
     */
    override fun initData() {
        ClickBinder.setOnClick(btnBack) {
            hintDialog = HintDialog.DialogBuilder(appContext).run {
                setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT), AddMainDeviceApSendAction(this@AddMainDeviceApFragment))
                setHintText(TextManager.lookup.getText(StringKey.ADD_DEVICE_STOP_HINT))
                fitHintGravity(false)
            }
            hintDialog?.show()
        }
    }

    /**
     * The presenter is created and wired to this view first, because the config start at the end
     * of this method calls it.
     */
    override fun initView() {
        presenter = DeviceConfigPresenter()
        presenter.view = this
        countDownProgress = requireView().findViewById(R.id.countDownProgress)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvHint = requireView().findViewById(R.id.tvHint)
        setTextFromResult(TextManager.lookup, StringKey.ADD_DEVICE, tvTitle)
        if (step != null) {
            // A step with an empty title or content falls back to the generic connecting texts,
            // the same ones shown when there is no step at all.
            tvSubTitle.text = step!!.title.ifEmpty { TextManager.lookup.getText(StringKey.ADD_DEVICE_CONNECTING) }
            tvHint.text = DeviceNavigator.formatHintText(appContext, step!!.content.ifEmpty { TextManager.lookup.getText(StringKey.ADD_DEVICE_CONNECTING_HINT) })
        } else {
            tvSubTitle.text = TextManager.lookup.getText(StringKey.ADD_DEVICE_CONNECTING)
            tvHint.text = DeviceNavigator.formatHintText(appContext, TextManager.lookup.getText(StringKey.ADD_DEVICE_CONNECTING_HINT))
        }
        // 2 * 60 * 1000 gives 120000 ms; the elapsed time of this countdown is later stored as
        // scanDuration in the report.
        countDownProgress.countdownTime = 2 * 60 * 1000L
        countDownProgress.startCountdown(onFinish = {
            Thread(TaskRunnable(this, 14)).start()
        })
        // Configuration only starts while the shared request count is non-zero; with a count of
        // zero the countdown still runs, but the presenter is never asked to configure.
        if (RequestCounter.holder.getInstance().count != 0) {
            presenter.startDeviceConfig(mServerIp, mBssid, mSsid, mPassword)
        }
    }

    /**
     * All arguments are read here, before the view exists. A missing config, or no step matching
     * stepType and branch, finishes the host activity, but the rest of this method still runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSsid = requireArguments().getString("ssid", "")
        mPassword = requireArguments().getString("password", "")
        mBssid = requireArguments().getString("bssid", "")
        mLocalIp = requireArguments().getString("localIP", "")
        mServerIp = requireArguments().getString("serverIP", "")
        branch = requireArguments().getInt("add_device_branch")
        stepType = requireArguments().getInt("add_device_step")
        @Suppress("DEPRECATION")
        config = requireArguments().getParcelable("add_device_config")
        needFilter = requireArguments().getBoolean("need_filter")
        if (config != null) {
            Logger.logError(TAG, "目标model: ${config?.model}")
            // If several steps match, lastOrNull keeps the last; for example, two entries with the
            // same step and group give the second one.
            val stepList = config!!.steps.filter { it.step == stepType && it.group == branch }
            step = stepList.lastOrNull()
            if (step == null) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            }
        } else {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
        // The statistics record captures the phone's state at this moment; groupCode is empty when
        // there is no config.
        addWifiDevBean = AddWifiDevBean(
            UID = Business.UID,
            type = 1,
            locationPerm = ListUtils.isLocationEnabled(appContext),
            isWIFIOn = IpUtils.hasIpAddress(),
            wifiName = mSsid,
            wifiPwd = "",
            blePerm = ListUtils.isWifiEnabled(appContext),
            isBleOn = BleHelper.provider.getInstance().isConnected(),
            groupCode = config?.model ?: ""
        )
    }

    /**
     * Acts only on UPDATE_HOME_FRAGMENT messages that pass matchesMode, and only after a device
     * has been found. If the device list does not yet hold foundIotId, it returns and waits for
     * the next refresh.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (matchesMode(msg, "msg", "multi") && msg.action == Action.UPDATE_HOME_FRAGMENT && foundIotId.isNotEmpty()) {
            val found = Business.deviceList.firstOrNull { it.iotId == foundIotId } ?: return
            // Locks the same object as the back-key confirmation, so the report goes out from only
            // one of the two paths; isSend is set right after sending.
            synchronized(addWifiDevBean) {
                if (!addWifiDevBean.isSend) {
                    addWifiDevBean.scanDuration = countDownProgress.elapsedTime
                    addWifiDevBean.isSuc = 1 //成功
                    addWifiDevBean.addModelCode = found.modelCode
                    UdpUtils.sendUdpMessage(addWifiDevBean.toString())
                    addWifiDevBean.isSend = true
                }
            }
            //保存该wifi的密码
            var wifiInfo: String by PreferenceDelegate("wifi_$mSsid", "")
            // Assigning through the delegate stores the password under a key built from the SSID,
            // for example wifi_MyNet for the SSID MyNet.
            wifiInfo = mPassword
            // Once mainDevice is set, later events stop here, so the presenter is stopped and task
            // 17 is dispatched only for the first resolved device. If the lookup returns null,
            // mainDevice stays null and the next event tries again.
            if (mainDevice != null) return
            val device = Business.getMainDeviceByIotId(found.iotId)
            mainDevice = device
            if (device != null) {
                presenter.stop()
                // The device page task is posted to the UI thread only while the fragment is still
                // active.
                if (isFragmentActive()) {
                    ReactViewUtils.getHomGarActivity(this)?.runOnUiThread(DispatchRunnable(this, 17, device))
                }
            }
        }
    }

    companion object {}

    /**
     * Opens the device page only if Business knows this mid, but it always finishes the add-device
     * activities, so an unknown mid just closes the flow.
     */
    override fun openDevicePage(mid: String?) {
        val bundle = Bundle()
        bundle.putString("MID", mid)
        val device = Business.getMainDevice(mid)
        if (device != null) {
            ReactViewUtils.getHomGarActivity(this)?.let {
                DeviceNavigator.toDevicePage(it, device.mid, device.modelCode, bundle)
            }
        }
        HomgarApp.instance.finishAddDeviceActivities()
    }

    /** The naming dialog's actions (app.adddevice.DeviceRenameAction, ApRefreshAction) end the add this way. */
    fun onDeviceConfigured(mid: String, iotId: String) = openDevicePage(mid)

    /**
     * Posting to the main looper runs task 11 on the UI thread, whatever thread the presenter
     * calls from.
     */
    override fun runMainTask() {
        Handler(Looper.getMainLooper()).post(MainTaskRunnable(this, 11))
    }

    override fun onDeviceFound(foundDevice: FoundDevice) {
        // The device's answer names no model: it is the product the user picked.
        if (foundDevice.model.isEmpty()) foundDevice.model = config?.model ?: ""
        // With filtering on, the result is kept only if one of the config's model codes resolves
        // to the found model; a missing config counts as no match and drops the result.
        if (needFilter) {
            val matched = config?.allModelCodes?.any { code -> GlobalModelUtils.findModelByModelCode(code)?.model == foundDevice.model } ?: false
            if (!matched) return
        }
        // Result 0 means found; any other value is recorded as a failed scan, with the result
        // stored in errCode. Values 1 to 3 also show a specific toast, and every non-zero result
        // dispatches task 17.
        when (foundDevice.result) {
            0 -> {
                foundIotId = foundDevice.iotId
                addWifiDevBean.updateAddScanDevs(
                    AddScanDevBean(
                        model = foundDevice.model,
                        iotId = foundDevice.iotId,
                        scanSuc = true
                    )
                )
                // Binding needs a current home; without one, a found device is recorded in the
                // statistics but never bound.
                val home = Business.mHome
                if (home != null) {
                    val deviceList = LocalDataStore.getDevicesByHid(home.hid)
                    Logger.logError(TAG, "deviceList:${deviceList?.size ?: 0}")
                    var device: MainDevice? = null
                    var exist = false
                    if (!deviceList.isNullOrEmpty()) {
                        // The loop does not break, so if several stored devices share the iotId,
                        // the last one's name is used.
                        for (item in deviceList) {
                            if (item.iotId == foundDevice.iotId) {
                                exist = true
                                device = item
                            }
                        }
                    }
                    Logger.logError(TAG, "exist:$exist")
                    if (exist) {
                        existFlag = 1
                        // An existing device is rebound with its stored name, or with the found
                        // model if the stored device has no name; a new device is bound with mode
                        // 0 and an empty name.
                        presenter.bindDevice(1, home.hid, device?.name ?: foundDevice.model)
                    } else {
                        existFlag = 0
                        presenter.bindDevice(0, home.hid, "")
                    }
                }
            }
            else -> {
                addWifiDevBean.updateAddScanDevs(
                    AddScanDevBean(
                        model = foundDevice.model,
                        iotId = foundDevice.iotId,
                        scanSuc = false,
                        errCode = foundDevice.result
                    )
                )
                when (foundDevice.result) {
                    1 -> {
                        Logger.logError(TAG, "foundDevice.result:${foundDevice.result}")
                        MiscUtils.showToast(TextManager.lookup, StringKey.GATEWAY_AP_ERR_1)
                    }
                    2 -> {
                        Logger.logError(TAG, "foundDevice.result:${foundDevice.result}")
                        MiscUtils.showToast(TextManager.lookup, StringKey.GATEWAY_AP_ERR_2)
                    }
                    3 -> {
                        Logger.logError(TAG, "foundDevice.result:${foundDevice.result}")
                        MiscUtils.showToast(TextManager.lookup, StringKey.GATEWAY_AP_ERR_3)
                    }
                }
                // Task 17 runs on a new background thread, so the callback thread is not blocked.
                Thread(DispatchTask(this, 17, foundDevice)).start()
            }
        }

    }

    /**
     * The added-device callback runs on the main thread after a 500 ms delay.
     */
    override fun onDeviceAdded(MID: String, iotId: String?) {
        Handler(Looper.getMainLooper()).postDelayed(CallbackRunnable(MID, 13, this), 500)
    }

    /**
     * presenter.view is set again on every resume, so callbacks keep reaching this fragment after
     * it returns from another screen.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        if (showTimeoutPage) {
            val bundle = Bundle()
            bundle.putInt("add_device_branch", branch)
            bundle.putInt("type", 1)
            bundle.putString("ssid", mSsid)
            bundle.putString("password", mPassword)
            bundle.putString("bssid", mBssid)
            bundle.putString("localIP", mLocalIp)
            bundle.putParcelable("add_device_config", config)
            startFragment(AddMainDeviceTimeoutFragment().apply {
                arguments = bundle
            })
        }
    }

    /**
     * Unregisters the monitor registered in onStart, dismisses the dialog only if it is showing,
     * and interrupts the refresh thread, whose interrupt also sets its stopped flag.
     */
    override fun onDestroy() {
        super.onDestroy()
        NetWorkMonitorManager.getInstance().unregister(this)
        hintDialog?.takeIf { it.isShowing }?.let {
            it.dismiss()
            it.cancel()
            hintDialog = null
        }
        checkResultThread?.interrupt()
        checkResultThread = null
    }

    /**
     * The countdown is stopped while its view still exists, before the base class tears the view
     * down.
     */
    override fun onDestroyView() {
        countDownProgress.stopCountdown()
        super.onDestroyView()
    }

    /**
     * Registration makes the annotated onNetWorkStateChange receive network changes until
     * onDestroy unregisters it.
     */
    override fun onStart() {
        super.onStart()
        NetWorkMonitorManager.getInstance().register(this)
    }


    /**
     * Only the back key is handled: it always shows the stop dialog and returns true so the key is
     * consumed; every other key returns false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                hintDialog = HintDialog.DialogBuilder(appContext)
                    .run {
                        setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                            synchronized(addWifiDevBean) {
                                if (!addWifiDevBean.isSend) {
                                    addWifiDevBean.scanDuration = countDownProgress.elapsedTime
                                    // isSuc 2 marks an abandoned add, in contrast to 1 in dealMsg;
                                    // it is sent only if dealMsg has not sent a report already.
                                    addWifiDevBean.isSuc = 2 //未成功
                                    UdpUtils.sendUdpMessage(addWifiDevBean.toString())
                                    addWifiDevBean.isSend = true
                                }
                            }

                            closeFragment()
                        }
                        setHintText(TextManager.lookup.getText(StringKey.ADD_DEVICE_STOP_HINT))
                        fitHintGravity(false)
                    }
                hintDialog?.show()
                return true

            }
        }
        return false

    }

    /**
     * Runs until stopped is set, either by the overridden interrupt or by an InterruptedException
     * thrown out of sleep.
     */
    inner class CheckResultThread : Thread() {
        var stopped = false
        override fun interrupt() {
            super.interrupt()
            Logger.logError("CheckResultThread", "CheckResultThread interrupt")
            stopped = true
        }

        override fun run() {
            super.run()
            while (!stopped) {
                try {
                    // Every three seconds, while no main device is resolved, posts UPDATE_HOME to
                    // HomeFragment. Once mainDevice is set, the loop keeps sleeping but posts
                    // nothing more.
                    sleep(3 * 1000)
                    if (mainDevice == null) {
                        val msg = EventMsg().apply {
                            target = "HomeFragment"
                            action = Action.UPDATE_HOME
                        }
                        EventBus.getDefault().post(msg)
                        Logger.logError("CheckResultThread", "CheckResultThread UPDATE_HOME")
                    }
                } catch (e: InterruptedException) {
                    Logger.logError("CheckResultThread", "CheckResultThread InterruptedException")
                    stopped = true
                }
            }
        }
    }

    /**
     * Stores the state name in Business.networkState, which the later branches compare against the
     * NetWorkState names.
     */
    @NetWorkMonitor
    fun onNetWorkStateChange(netWorkState: NetWorkState) {
        Logger.logError("onNetWorkStateChange", netWorkState.name)
        Business.networkState = netWorkState.name
        Logger.logError(TAG, "onNetWorkStateChange")
        if (Business.networkState == NetWorkState.WIFI.name) {
            val wifiSsid = Defaults.getWifiSsid(appContext)
            //热点名后缀与bssid后两段一致时，说明手机连在设备热点上
            var filter = true
            // A hotspot SSID must split into exactly two parts. For example, a suffix of A1B2
            // matches a BSSID ending in a1:b2 after lowercasing, which clears filter, so no
            // refresh thread starts while the phone is still on the device hotspot.
            if (wifiSsid.startsWith("HomGar_")) {
                val localWifi = Defaults.getWifiBssid(this.appContext)
                val wifiList = wifiSsid.split("_")
                val bssid = localWifi.split(":")
                if (wifiList.size == 2 && bssid.size == 6) {
                    if (wifiList[1].lowercase(Locale.ENGLISH) == (bssid[4].lowercase(Locale.ENGLISH) + bssid[5].lowercase(Locale.ENGLISH))) {
                        filter = false
                    }
                }
            }
            // A new thread starts only if none exists or the previous one has ended, so repeated
            // Wi-Fi events never run two at once.
            if (filter && existFlag == 0) {
                //启动定时刷新线程
                if (checkResultThread == null || !checkResultThread!!.isAlive) {
                    Logger.logError(TAG, "create checkResultThread")
                    checkResultThread = CheckResultThread()
                    checkResultThread!!.start()
                }
            }
        } else if (Business.networkState == NetWorkState.GPRS.name || Business.networkState == NetWorkState.ETHERNET.name) {
            if (existFlag == 0) {
                //启动定时刷新线程
                if (checkResultThread == null || !checkResultThread!!.isAlive) {
                    Logger.logError(TAG, "create checkResultThread")
                    checkResultThread = CheckResultThread()
                    checkResultThread!!.start()
                }
            }
        }
    }
}
