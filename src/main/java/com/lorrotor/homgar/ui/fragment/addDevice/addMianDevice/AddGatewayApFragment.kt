/*
 * Runs the gateway access-point pairing screen. It starts a two-minute countdown, asks the
 * presenter to connect with the Wi-Fi values taken from the arguments, and reacts to the
 * presenter's callbacks. onFoundDevice looks up the found iotId in the current home's device list,
 * sets existFlag and asks the presenter to bind the device. Network changes start
 * CheckResultThread, which keeps posting home refreshes until dealMsg resolves the new device,
 * saves the Wi-Fi password and opens the device page. addWifiDevBean is shared by dealMsg, the
 * back button and the back key, and its isSend flag, checked under a lock on the bean, sends its
 * UDP report once; all of these read lateinit fields that onCreate fills.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addMianDevice

import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import app.activity.ReactViewUtils
import app.data.store.LocalDataStore
import listener.setOnSingleClickListener
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.udp.UdpUtils
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddScanDevBean
import com.lorrotor.homgar.bean.AddWifiDevBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.CountDownProgress
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.network.NetWorkMonitor
import com.lorrotor.homgar.utils.network.NetWorkMonitorManager
import com.lorrotor.homgar.utils.network.NetWorkState
import ble2.BleHelper
import contract.AddGatewayApView
import model.DeviceModels
import com.lorrotor.homgar.constant.ProductModel.DeviceModel
import network.DeviceNetInfo
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import permission.PermissionUtils
import presenter.AddGatewayApPresenter
import com.lorrotor.homgar.smartConfig.bean.FoundDevice
import common.ToastHolder
import app.text.RequestCounter
import navigation.DeviceNavigator
import app.text.TextManager
import app.text.Logger
import util.Preference
import text.StringKey
import wifi.WifiUtils
import java.util.Locale

class AddGatewayApFragment : BaseMvpFragment<AddGatewayApPresenter>(), AddGatewayApView {

    /**
     * Filled from the fragment arguments in onCreate and default to empty strings; they are
     * lateinit, so any read before onCreate throws.
     */
    private lateinit var mSsid: String
    private lateinit var mPassword: String
    private lateinit var mBssid: String
    private lateinit var mLocalIp: String
    private lateinit var mServerIp: String
    /**
     * Stop-confirmation dialog built by the back button and the back key; onDestroy dismisses it
     * if it is still showing.
     */
    private var hintDialog: HintDialog? = null
    private var editDialog: EditDialog? = null
    /**
     * Set by dealMsg once the newly bound device is found; while it is non-null, CheckResultThread
     * stops posting refreshes and onResume opens the device page.
     */
    private var mainDevice: MainDevice? = null
    /**
     * 1 when the found device was already in the home list, 0 otherwise; only 0 lets dealMsg
     * finish the add and lets network changes start CheckResultThread.
     */
    private var existFlag = 0
    private lateinit var countDownProgress: CountDownProgress
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle: TextView
    private lateinit var tvHint: TextView
    private var deviceInfo: DeviceModel? = null
    /**
     * Set when the countdown ends; openTimeoutPage clears it, so later resumes don't reopen the
     * timeout page.
     */
    private var timeoutPending: Boolean = false
    /**
     * Current refresh poller; it is replaced only when null or no longer alive, and onDestroy
     * interrupts and clears it.
     */
    var checkResultThread: CheckResultThread? = null
    /**
     * UDP report for this pairing attempt; its isSend flag keeps the report from going out twice
     * across the add, back-button and back-key paths.
     */
    private lateinit var addWifiDevBean: AddWifiDevBean

    /**
     * Stays empty until a successful scan result sets it, and dealMsg ignores home updates while
     * it is empty.
     */
    var targetIotId = ""

    override fun getLayoutId(): Int {
        return R.layout.fragment_add_gateway_ap
    }

    /**
     * Creates the presenter and binds this view to it, finds the widgets, fills the texts and
     * starts the countdown; the widgets must be found here before the listeners or onDestroyView
     * use them.
     */
    override fun initViews() {
        mPresenter = AddGatewayApPresenter()
        getPresenter().mView = this

        countDownProgress = requireView().findViewById(R.id.countDownProgress)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvHint = requireView().findViewById(R.id.tvHint)

        tvTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE)
        tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_CONNECTING)
        tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_CONNECTING_HINT)

        countDownProgress.countdownTime = 120000L
        countDownProgress.startCountdown {
            // The countdown runs for 120000 ms (2 minutes). On finish it sets the flag; the
            // timeout page opens now while this page is showing, else on the next onResume.
            Thread {
                timeoutPending = true
                ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
                    if (isResumed) openTimeoutPage()
                }
            }.start()
        }

        // Connects only when RequestCounter's count is non-zero; unlike onReconnect, the call runs
        // on the calling thread.
        if (RequestCounter.getInstance().count != 0) {
            getPresenter().connect(
                mServerIp,
                mBssid,
                mSsid,
                mPassword
            )
        }
    }

    /**
     * Result 0 records a successful scan and binds the device; any other result records the error
     * code, shows a toast for 1, 2 or 3, and closes the page after three seconds.
     */
    override fun onFoundDevice(foundDevice: FoundDevice) {
        var device: MainDevice? = null
        if (foundDevice.result == 0) {
            targetIotId = foundDevice.iotId
            addWifiDevBean.updateAddScanDevs(
                AddScanDevBean(
                    foundDevice.name,
                    foundDevice.iotId,
                    scanSuc = true
                )
            )
            // With no current home nothing is bound, though the scan result has already been
            // recorded in the report.
            val mHome = Business.mHome
            if (mHome != null) {
                val deviceList = LocalDataStore.getDevicesByHid(mHome.hid)
                Logger.debug(
                    TAG,
                    "deviceList:${deviceList?.size ?: 0}"
                )

                // Linear search by iotId with no break, so if several entries match, the last one
                // becomes device.
                var exist = false
                if (!deviceList.isNullOrEmpty()) {
                    for (device1 in deviceList) {
                        if (device1.iotId == foundDevice.iotId) {
                            exist = true
                            device = device1
                        }
                    }
                }
                Logger.debug(TAG, "exist:$exist")

                // A known device is bound with first argument 1 and keeps its stored name, falling
                // back to the found name; a new one uses 0 and an empty name. Example: iotId
                // already listed as "Garden" gives bindDevice(1, hid, "Garden").
                if (exist) {
                    existFlag = 1
                    getPresenter().bindDevice(
                        1,
                        mHome.hid,
                        device?.name ?: foundDevice.name
                    )
                } else {
                    existFlag = 0
                    getPresenter().bindDevice(
                        0,
                        mHome.hid,
                        ""
                    )
                }
            }
        } else {
            addWifiDevBean.updateAddScanDevs(
                AddScanDevBean(
                    foundDevice.name,
                    foundDevice.iotId,
                    scanSuc = false,
                    errCode = foundDevice.result
                )
            )
            when (foundDevice.result) {
                1 -> {
                    Logger.debug(TAG, "foundDevice.result:${foundDevice.result}")
                    val log = TextManager.TextLookup.getText(StringKey.GATEWAY_AP_ERR_1)
                    // Shows the toast only while an activity is counted and the text is not empty;
                    // the previous shared toast is cancelled first so messages replace each other
                    // instead of queueing.
                    if (HomgarApp.getInstance().activityCount > 0 && log.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getContext(), log, Toast.LENGTH_LONG)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
                2 -> {
                    Logger.debug(TAG, "foundDevice.result:${foundDevice.result}")
                    val log = TextManager.TextLookup.getText(StringKey.GATEWAY_AP_ERR_2)
                    if (HomgarApp.getInstance().activityCount > 0 && log.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getContext(), log, Toast.LENGTH_LONG)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
                3 -> {
                    Logger.debug(TAG, "foundDevice.result:${foundDevice.result}")
                    val log = TextManager.TextLookup.getText(StringKey.GATEWAY_AP_ERR_3)
                    if (HomgarApp.getInstance().activityCount > 0 && log.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getContext(), log, Toast.LENGTH_LONG)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                }
            }
            // The three-second wait runs on a background thread so the toast stays readable
            // without blocking the UI, and pop then runs on the UI thread.
            Thread {
                Thread.sleep(3000)
                ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
                    pop()
                }
            }.start()
        }
    }

    /**
     * Opens the device page for mid when Business knows the device and an activity is available,
     * then pops this page on the UI thread whether or not the page opened.
     */
    override fun onDeviceAdded(
        mid: String,
        modelCode: String
    ) {
        val args = Bundle()
        args.putString("MID", mid)
        val mMainDevice = Business.getMainDevice(mid)
        if (mMainDevice != null) {
            val activity = ReactViewUtils.getHomGarActivity(this)
            if (activity != null) {
                DeviceNavigator.openDevicePage(
                    activity,
                    mMainDevice.mid,
                    mMainDevice.modelCode,
                    args
                )
            }
        }
        ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
            pop()
        }
    }

    /**
     * Same steps as onDeviceAdded; onResume and dealMsg call it once mainDevice is known.
     */
    override fun onDeviceReady(mid: String) {
        val args = Bundle()
        args.putString("MID", mid)
        val mMainDevice = Business.getMainDevice(mid)
        if (mMainDevice != null) {
            val activity = ReactViewUtils.getHomGarActivity(this)
            if (activity != null) {
                DeviceNavigator.openDevicePage(
                    activity,
                    mMainDevice.mid,
                    mMainDevice.modelCode,
                    args
                )
            }
        }
        ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
            pop()
        }
    }

    /**
     * Repeats the connect request from initViews with the same four values, but on a new thread.
     */
    override fun onReconnect() {
        Thread {
            getPresenter().connect(
                mServerIp,
                mBssid,
                mSsid,
                mPassword
            )
        }.start()
    }

    /**
     * The back button asks for confirmation before stopping; the report is sent on confirm, not
     * when the dialog is only dismissed.
     */
    override fun initListeners() {
        btnBack.setOnSingleClickListener {
            val builder = HintDialog.DialogBuilder(getFragmentContext())
            val log = TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
            builder.setConfirmButton(log) {
                // Locking on the bean lets only the first of this handler, the back-key handler
                // and dealMsg send the report, here with isSuc 2 and the countdown's elapsed time.
                synchronized(addWifiDevBean) {
                    if (!addWifiDevBean.isSend) {
                        addWifiDevBean.scanDuration = countDownProgress.elapsedTime
                        addWifiDevBean.isSuc = 2
                        UdpUtils.sendUdpMessage(
                            addWifiDevBean.toString()
                        )
                        addWifiDevBean.isSend = true
                    }
                }
                // pop runs after confirmation even when another path already sent the report.
                pop()
            }
            builder.setMessage(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_STOP_HINT))
            this.hintDialog = builder.create()
            hintDialog?.show()
        }

    }

    /**
     * Background poller: every three seconds it posts an UPDATE_HOME event to HomeFragment while
     * mainDevice is null, and it ends when interrupted or stopped.
     */
    inner class CheckResultThread : Thread() {
        var stopped = false

        /**
         * Also sets stopped, so the loop ends on its next check even if the interrupt lands
         * outside sleep.
         */
        override fun interrupt() {
            super.interrupt()
            Logger.debug(
                "CheckResultThread",
                "CheckResultThread interrupt"
            )
            this.stopped = true
        }

        override fun run() {
            super.run()
            while (true) {
                // Checked once per pass, before each three-second sleep.
                val pd = this.stopped
                if (pd) {
                    return
                }
                try {
                    sleep(3000)
                    // Keep refreshing the home data until the new device shows up
                    if (mainDevice == null) {
                        EventBus.getDefault().post(
                            EventMsg().apply {
                                target = "HomeFragment"
                                action = Action.UPDATE_HOME
                            }
                        )
                        Logger.debug(
                            "CheckResultThread",
                            "CheckResultThread UPDATE_HOME"
                        )
                    }
                } catch (e1: InterruptedException) {
                    // An interrupt during sleep ends the thread at once.
                    Logger.debug(
                        "CheckResultThread",
                        "CheckResultThread InterruptedException"
                    )
                    this.stopped = true
                    return
                }
            }
        }
    }

    /**
     * Rebinds the view to the presenter, then opens the device page if mainDevice was resolved
     * while the page was hidden, or else the timeout page if the countdown expired; a ready device
     * wins over a pending timeout.
     */
    override fun onResume() {
        super.onResume()
        getPresenter().mView = this
        val readyDevice = mainDevice
        if (readyDevice != null) {
            onDeviceReady(readyDevice.mid)
            return
        }
        if (timeoutPending) openTimeoutPage()
    }

    private fun openTimeoutPage() {
        // The flag is cleared first, so a resume that follows doesn't open a second timeout page.
        timeoutPending = false
        run {
            // Passes type 1, the Wi-Fi values and the device model from the arguments; the server
            // IP is not passed.
            val b = Bundle().apply {
                putInt("type", 1)
                putString("ssid", mSsid)
                putString("password", mPassword)
                putString("bssid", mBssid)
                putString("localIP", mLocalIp)
                putParcelable("data", deviceInfo)
            }
            val cls = AddGatewayTimeoutFragment()
            cls.arguments = b
            startFragment(cls)
        }
    }

    /**
     * Acts only on the "multi" UPDATE_HOME_FRAGMENT message after a successful scan of a new
     * device (existFlag 0), and returns when Business.deviceList lacks the target iotId.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.target == "multi" && msg.action == Action.UPDATE_HOME_FRAGMENT &&
            targetIotId.isNotEmpty() && existFlag == 0
        ) {
            val device = Business.deviceList.find { it.iotId == targetIotId } ?: return
            // Sends the report with isSuc 1 and the device's model code, unless another path has
            // already sent it.
            addWifiDevBean.run {
                synchronized(this) {
                    if (!isSend) {
                        scanDuration = countDownProgress.elapsedTime
                        isSuc = 1
                        addModelCode = device.modelCode
                        UdpUtils.sendUdpMessage(
                            toString()
                        )
                        isSend = true
                    }
                }
            }
            // Remember the password of this Wi-Fi
            var wifiInfo by Preference("wifi_$mSsid", "")
            wifiInfo = mPassword
            // The password is stored on every matching update, but the lookup and navigation below
            // happen only until mainDevice is first resolved.
            if (this.mainDevice != null) {
                return
            }
            val mainDeviceByIotId = Business.getMainDeviceByIotId(device.iotId)
            this.mainDevice = mainDeviceByIotId
            // A null lookup leaves mainDevice null, so later updates try again and
            // CheckResultThread keeps posting refreshes.
            if (mainDeviceByIotId != null) {
                getPresenter().stopConfig()

                // The device page opens now while this page is visible, else on the next onResume.
                if (isVisibleToUser()) {
                    ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
                        onDeviceReady(mainDeviceByIotId.mid)
                    }
                }
            }
        }
    }

    /**
     * Key code 4 is Android's back key; it shows the same stop dialog as the back button and
     * consumes the event, while every other key returns false.
     */
    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        when (keyCode) {
            4 -> {
                val builder = HintDialog.DialogBuilder(getFragmentContext())
                builder.setConfirmButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
                ) {
                    synchronized(addWifiDevBean) {
                        if (!addWifiDevBean.isSend) {
                            addWifiDevBean.scanDuration =
                                countDownProgress.elapsedTime
                            addWifiDevBean.isSuc = 2
                            UdpUtils.sendUdpMessage(
                                addWifiDevBean.toString()
                            )
                            addWifiDevBean.isSend = true
                        }
                    }
                    pop()
                }
                builder.setMessage(
                    TextManager.TextLookup.getText(StringKey.ADD_DEVICE_STOP_HINT)
                )
                hintDialog = builder.create()
                hintDialog?.show()
                return true
            }
            else -> return false
        }
    }

    /**
     * Registers this fragment so NetWorkMonitorManager can deliver onNetWorkStateChange; onDestroy
     * unregisters it.
     */
    override fun onStart() {
        super.onStart()
        NetWorkMonitorManager.getInstance()
            .register(
                this
            )
    }

    /**
     * Unregisters network monitoring, dismisses the stop dialog if it is showing, and interrupts
     * the poller; hintDialog is set to null only when it was showing.
     */
    override fun onDestroy() {
        super.onDestroy()
        NetWorkMonitorManager.getInstance()
            .unregister(
                this
            )
        hintDialog?.run {
            if (isShowing) {
                dismiss()
                cancel()
                hintDialog = null
            }
        }

        checkResultThread?.interrupt()
        checkResultThread = null
    }

    /**
     * Reads the connection values and device model from the arguments; without a model the page
     * pops and returns before addWifiDevBean is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSsid = requireArguments().getString("ssid", "")
        mPassword =
            requireArguments()
                .getString("password", "")
        mBssid = requireArguments().getString("bssid", "")
        mLocalIp = requireArguments().getString("localIP", "")
        mServerIp = requireArguments().getString("serverIP", "")
        deviceInfo =
            requireArguments().getParcelable(
                "data"
            )
        if (deviceInfo == null) {
            pop()
            return
        }
        // The report starts with the UID, the SSID, an empty password, permission, Wi-Fi and
        // Bluetooth state sampled at this moment, and the model's code (or empty) as group code.
        addWifiDevBean = AddWifiDevBean(
            Business.UID,
            type = 1,
            locationPerm = PermissionUtils.hasLocationPermission(
                getFragmentContext()
            ),
            isWIFIOn = DeviceNetInfo.isNetworkAvailable(),
            wifiName = mSsid,
            wifiPwd = "",
            blePerm = PermissionUtils.isLocationEnabled(
                getFragmentContext()
            ),
            isBleOn = BleHelper.getInstance().isConnected(),
            groupCode = deviceInfo?.code ?: ""
        )
    }

    override fun onDestroyView() {
        // Stops the countdown before the view goes, so its finish callback doesn't run against a
        // destroyed view.
        countDownProgress.stopCountdown()
        super.onDestroyView()
    }

    /**
     * Records the state name in Business; on Wi-Fi or mobile data it starts CheckResultThread when
     * the device is new and no poller is alive.
     */
    @NetWorkMonitor
    fun onNetWorkStateChange(netWorkState: NetWorkState) {
        Logger.debug(
            "onNetWorkStateChange",
            netWorkState.name
        )
        Business.networkState = netWorkState.name
        Logger.debug(
            TAG,
            "onNetWorkStateChange"
        )
        if (Business.networkState == NetWorkState.WIFI.name) {
            val wifiSsid =
                WifiUtils.getSsid(
                    getFragmentContext()
                )
            // True unless the phone is still on the gateway's own access point
            val wifiInfoFlag =
                if (!wifiSsid.startsWith("HomGar_")) {
                    true
                } else {
                    val wifiBssid =
                        WifiUtils.getBssid(
                            getFragmentContext()
                        )
                    val device =
                        wifiSsid.split("_")
                    val wifiBssid2 =
                        wifiBssid.split(":")
                    // The match needs an SSID with exactly two underscore parts and a six-part
                    // BSSID, and any other shape counts as off the gateway. Example: SSID
                    // "HomGar_a1b2" with a BSSID ending ":A1:B2" gives "a1b2" == "a1b2", so the
                    // flag is false and no poller starts.
                    if (device.size != 2) {
                        true
                    } else if (wifiBssid2.size != 6) {
                        true
                    } else {
                        val str5 = device[1].lowercase(Locale.getDefault())
                        val sb = StringBuilder()
                        sb.append(
                            wifiBssid2[4].lowercase(Locale.getDefault())
                        ).append(
                            wifiBssid2[5].lowercase(Locale.getDefault())
                        )
                        str5 != sb.toString()
                    }
                }
            if (wifiInfoFlag && existFlag == 0) {
                // isAlive keeps a second poller from starting while one runs; a finished or
                // interrupted one is replaced.
                if (checkResultThread == null || !checkResultThread!!.isAlive) {
                    Logger.debug(
                        TAG,
                        "create checkResultThread"
                    )
                    checkResultThread = CheckResultThread()
                    checkResultThread!!.start()
                }
            }
        } else if (Business.networkState == NetWorkState.GPRS.name) {
            // On mobile data no SSID check is made; only existFlag and the poller's state decide.
            if (existFlag == 0) {
                if (checkResultThread == null || !checkResultThread!!.isAlive) {
                    Logger.debug(
                        TAG,
                        "create checkResultThread"
                    )
                    checkResultThread = CheckResultThread()
                    checkResultThread!!.start()
                }
            }
        }
    }

    companion object

}
