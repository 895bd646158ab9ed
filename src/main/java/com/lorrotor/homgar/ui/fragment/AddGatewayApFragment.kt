/*
 * Runs the screen shown while a gateway added in access-point mode joins the home Wi-Fi, from the
 * config call to a device screen or a timeout screen. onCreate reads the network details and model
 * from the arguments and builds an AddWifiDevBean report, and initView creates the presenter,
 * starts a two-minute countdown and, in a non-zero debug mode, the config call. Presenter
 * callbacks bind the found device to the home or open its screen. Network changes start a thread
 * that asks for home refreshes every three seconds, and dealMsg matches the found iotId in those
 * refreshes to report success over UDP. The report's suc field is set to 1 on success, 0 on
 * timeout and 2 when the user stops.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.TextView

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.udp.UdpUtils
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddScanDevBean
import com.lorrotor.homgar.bean.AddWifiDevBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.DeviceActivity
import com.lorrotor.homgar.ui.widget.CountDownProgress
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.network.NetWorkMonitor
import com.lorrotor.homgar.utils.network.NetWorkMonitorManager
import com.lorrotor.homgar.utils.network.NetWorkState
import com.qmuiteam.qmui.arch.QMUIFragmentActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import app.helpers.AppUtils
import util.DebugConfig
import app.text.Logger
import util.Preference
import text.StringKey
import app.text.TextManager
import config.Settings
import product.ProductCodes
import contract.AddGatewayView
import app.ui.onClick
import com.lorrotor.homgar.smartConfig.bean.FoundDevice
import wifi.WifiUtils
import presenter.AddGatewayPresenter
import repository.CountryRepository
import net.NetUtils

class AddGatewayApFragment : BaseMvpFragment<AddGatewayPresenter>(), AddGatewayView {

    /**
     * Filled from the arguments in onCreate; a missing key gives an empty string.
     */
    private lateinit var mSsid: String
    private lateinit var mPassword: String
    private lateinit var mBssid: String
    private lateinit var mLocalIp: String
    private lateinit var mServerIp: String
    private var hintDialog: HintDialog? = null
    private var editDialog: EditDialog? = null
    private var mainDevice: MainDevice? = null
    /**
     * 1 when the found iotId already belongs to a device of the home, else 0; dealMsg and
     * onNetWorkStateChange act only while it is 0.
     */
    private var existFlag = 0
    private lateinit var countDownProgress: CountDownProgress
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle: TextView
    private lateinit var tvHint: TextView
    /**
     * Set once by the countdown expiry on its worker thread; onResume reads it to open the timeout
     * screen late.
     */
    private var needTimeout = false
    private var deviceData: ProductCodes.DeviceModelInfo? = null
    private var checkResultThread: CheckResultThread? = null
    private lateinit var wifiDevBean: AddWifiDevBean
    /**
     * Stays empty until onDeviceFound succeeds; dealMsg does nothing while it is empty.
     */
    private var foundIotId = ""

    /**
     * Results of startConfig come back through onDeviceFound, onDeviceReady and jumpToDevice.
     */
    override fun startScan() {
        Thread {
            presenter.startConfig(mServerIp, mBssid, mSsid, mPassword)
        }.start()
    }

    /**
     * Gateways, matched by modelCode against GATEWAY_A, B, C and H, open GatewayFragment; any
     * other device is routed by the pCode of Business.getSubDevice(mid, 1).
     */
    override fun jumpToDevice(mid: String, extra: String) {
        val bundle = Bundle()
        bundle.putString("MID", mid)
        val mainDevice = Business.getMainDevice(mid)
        if (mainDevice != null) {
            if (mainDevice.modelCode == ProductCodes.GATEWAY_A.modelCode || mainDevice.modelCode == ProductCodes.GATEWAY_B.modelCode
                    || mainDevice.modelCode == ProductCodes.GATEWAY_C.modelCode
                    || mainDevice.modelCode == ProductCodes.GATEWAY_H.modelCode) {
                val intent = QMUIFragmentActivity.intentOf(baseContext(),
                        DeviceActivity::class.java, GatewayFragment::class.java, bundle)
                activity?.startActivity(intent)
            } else {
                // A null or unmatched pCode matches no branch, so no screen opens but this
                // fragment still closes below.
                when(Business.getSubDevice(mainDevice.mid, 1)?.pCode) {
                    ProductCodes.HWS388WRF.pCode -> {
                        val intent = QMUIFragmentActivity.intentOf(baseContext(),
                                DeviceActivity::class.java, HWS388WRFFragment::class.java, bundle)
                        activity?.startActivity(intent)
                    }
                    ProductCodes.HWS388WRF_V7.pCode -> {
                        val intent = QMUIFragmentActivity.intentOf(baseContext(),
                                DeviceActivity::class.java, HWS388WRF_V7Fragment::class.java, bundle)
                        activity?.startActivity(intent)
                    }
                    ProductCodes.HWS019WRF_V2.pCode -> {
                        val intent = QMUIFragmentActivity.intentOf(baseContext(),
                                DeviceActivity::class.java, HWS019WRF_V2Fragment::class.java, bundle)
                        activity?.startActivity(intent)
                    }
                    ProductCodes.HWG004WRF.pCode -> {
                        val intent = QMUIFragmentActivity.intentOf(baseContext(),
                                DeviceActivity::class.java, HWG004WRFFragment::class.java, bundle)
                        activity?.startActivity(intent)
                    }
                }
            }
        }
        // This closing step runs even when mid gave no device, and nothing runs if the fragment
        // has no activity.
        activity?.runOnUiThread {
            hintDialog?.dismiss()
            hintDialog = null
            finishFragment()
        }
    }

    /**
     * Code 0 means success; either way the result is added to the report with updateAddScanDevs
     * before anything else.
     */
    override fun onDeviceFound(foundDevice: FoundDevice) {
        if (foundDevice.code == 0) {
            foundIotId = foundDevice.iotId
            val scanDev = AddScanDevBean(foundDevice.name, foundDevice.iotId, 0, true, 0)
            wifiDevBean.updateAddScanDevs(scanDev)
            val home = Business.mHome

            home?.let {
                var deviceList: List<MainDevice>? = ArrayList<MainDevice>()
                // The list stays empty unless the home has mIDs, in which case exist is false and
                // the device is bound as new.
                if (!(it.mIDs.isNullOrEmpty())) deviceList = CountryRepository.getMainDevices((it.mIDs ?: java.util.ArrayList()))
                Logger.debug(TAG, "deviceList:${deviceList?.size ?: 0}")
                // the last device with the same iotId wins
                val device = deviceList?.findLast { device -> device.iotId == foundDevice.iotId }
                // An already known device is bound with 1 and keeps its stored name; a new one is
                // bound with 0 and an empty name.
                val exist = device != null
                Logger.debug(TAG, "exist:$exist")
                if (exist){
                    existFlag = 1
                    val name = device?.name ?: foundDevice.name
                    presenter.bindDevice(1, it.hid, name)
                } else {
                    existFlag = 0
                    presenter.bindDevice(0, it.hid, "")
                }
            }
        } else {
            // A failed find is recorded with success false and its code, and is otherwise only
            // logged.
            val scanDev = AddScanDevBean(foundDevice.name, foundDevice.iotId, 0, false, foundDevice.code)
            wifiDevBean.updateAddScanDevs(scanDev)
            Thread {
                Logger.debug(TAG, "found device failed:${foundDevice.code}")
            }.start()
        }
    }

    /**
     * Routes exactly as jumpToDevice does: gateway model codes open GatewayFragment, the four
     * sub-device pCodes open their own screens, and the fragment closes in every case.
     */
    override fun onDeviceReady(mid: String) {
        val bundle = Bundle()
        bundle.putString("MID", mid)
        val mainDevice = Business.getMainDevice(mid)
        if (mainDevice != null) {
            if (mainDevice.modelCode == ProductCodes.GATEWAY_A.modelCode || mainDevice.modelCode == ProductCodes.GATEWAY_B.modelCode
                    || mainDevice.modelCode == ProductCodes.GATEWAY_C.modelCode
                    || mainDevice.modelCode == ProductCodes.GATEWAY_H.modelCode) {
                val intent = QMUIFragmentActivity.intentOf(baseContext(),
                        DeviceActivity::class.java, GatewayFragment::class.java, bundle)
                activity?.startActivity(intent)
            } else {
                when(Business.getSubDevice(mainDevice.mid, 1)?.pCode) {
                    ProductCodes.HWS388WRF.pCode -> {
                        val intent = QMUIFragmentActivity.intentOf(baseContext(),
                                DeviceActivity::class.java, HWS388WRFFragment::class.java, bundle)
                        activity?.startActivity(intent)
                    }
                    ProductCodes.HWS388WRF_V7.pCode -> {
                        val intent = QMUIFragmentActivity.intentOf(baseContext(),
                                DeviceActivity::class.java, HWS388WRF_V7Fragment::class.java, bundle)
                        activity?.startActivity(intent)
                    }
                    ProductCodes.HWS019WRF_V2.pCode -> {
                        val intent = QMUIFragmentActivity.intentOf(baseContext(),
                                DeviceActivity::class.java, HWS019WRF_V2Fragment::class.java, bundle)
                        activity?.startActivity(intent)
                    }
                    ProductCodes.HWG004WRF.pCode -> {
                        val intent = QMUIFragmentActivity.intentOf(baseContext(),
                                DeviceActivity::class.java, HWG004WRFFragment::class.java, bundle)
                        activity?.startActivity(intent)
                    }
                }
            }
        }
        activity?.runOnUiThread {
            hintDialog?.dismiss()
            hintDialog = null
            finishFragment()
        }
    }

    /**
     * Back is consumed and only shows a confirm dialog; confirming records the elapsed time, sends
     * the report with suc 2 and closes. Other keys return false so they pass on.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hintDialog = HintDialog.DialogBuilder(baseContext())
                    .setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                        wifiDevBean.scanDuration = countDownProgress.elapsedTime
                        wifiDevBean.suc = 2
                        UdpUtils.sendUdpMessage(wifiDevBean.toString())
                        finishFragment()
                    }
                    .setContent(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_STOP_HINT))
                    .create()
            hintDialog?.show()
            return true
        }
        return false
    }

    /**
     * Handles only UPDATE_HOME_FRAGMENT events aimed at "multi", and only for a newly found
     * device.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.target != "multi") return
        when(msg.action) {
            Action.UPDATE_HOME_FRAGMENT -> {
                if (foundIotId.isNotEmpty() && existFlag == 0) {
                    // The new device counts as added once the refreshed Business.deviceList holds
                    // its iotId.
                    val device = Business.deviceList.find { it.iotId == foundIotId }
                    if (device != null) {
                        // Once mainDevice is set, later refreshes return here before the report
                        // and password save below.
                        mainDevice?.let { return }
                        wifiDevBean.scanDuration = countDownProgress.elapsedTime
                        wifiDevBean.suc = 1
                        wifiDevBean.addModelCode = device.modelCode
                        UdpUtils.sendUdpMessage(wifiDevBean.toString())
                        // remember the password of this network
                        var wifiInfo by Preference("wifi_$mSsid", "")
                        wifiInfo = mPassword
                        // If this lookup returns null, mainDevice stays null, so the next refresh
                        // sends the report and saves the password again.
                        mainDevice = Business.getMainDeviceByIotId(device.iotId)
                        if (mainDevice != null) {
                            presenter.stop()
                            // isStateSafe is checked before closing because this handler can run
                            // after the fragment has left the screen.
                            if (isStateSafe())
                                activity?.runOnUiThread {
                                    hintDialog?.dismiss()
                                    hintDialog = null
                                    finishFragment()
                                }
                        }

                    }
                }
            }
        }
    }

    /**
     * Without a "data" model the fragment closes and returns before wifiDevBean is built, so
     * members that use wifiDevBean must not run in that case.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        mSsid = requireArguments().getString("ssid", "")
        mPassword = requireArguments().getString("password", "")
        mBssid = requireArguments().getString("bssid", "")
        mLocalIp = requireArguments().getString("localIP", "")
        mServerIp = requireArguments().getString("serverIP", "")
        deviceData = requireArguments().getParcelable("data")
        if (deviceData == null) {
            finishFragment()
            return
        }
        // The report starts from the user id, Wi-Fi and location state, the debug flag, the SSID,
        // the Settings flag and the model name; scanDuration and suc are filled in when the
        // attempt ends.
        wifiDevBean = AddWifiDevBean(Business.uid, null, 1, NetUtils.isWifiConnected(baseContext()),
                AppUtils.isDebug(), mSsid, "", NetUtils.isLocationEnabled(baseContext()),
                Settings.instance.isEnabled(), deviceData?.modelName ?: "")
    }

    /**
     * Undoes onStart's register, then stops the polling thread; its interrupt override also sets
     * stopped, so the loop ends.
     */
    override fun onDestroy() {
        super.onDestroy()
        NetWorkMonitorManager.getInstance().unregister(this)
        if (hintDialog != null && hintDialog!!.isShowing) {
            hintDialog?.dismiss()
            hintDialog?.cancel()
            hintDialog = null
        }
        checkResultThread?.interrupt()
        checkResultThread = null
        // presenter is assigned only in initView, so when that never ran stop throws
        // UninitializedPropertyAccessException, which is only logged.
        try {
            presenter.stop()
        } catch (h: UninitializedPropertyAccessException) {
            val message = h.message.toString()
            Logger.debug(TAG, message)
        }
    }

    override fun onDestroyView() {
        // Stopping the countdown before the view goes keeps its expiry from firing against a
        // destroyed view.
        countDownProgress.stopCountDown()
        super.onDestroyView()
    }

    /**
     * Called by NetWorkMonitorManager between register in onStart and unregister in onDestroy; the
     * state name is also stored in Business for other code.
     */
    @NetWorkMonitor
    fun onNetWorkStateChange(netWorkState: NetWorkState) {
        Logger.debug("onNetWorkStateChange", netWorkState.name)
        Business.networkState = netWorkState.name
        Logger.debug(TAG, "onNetWorkStateChange")
        if (Business.networkState == NetWorkState.WIFI.name) {
            var flag = true
            val ssid = WifiUtils.getSsid(baseContext())
            // connected to the device's own access point: its ssid ends with the last bytes of its bssid
            if (ssid.startsWith("HomGar_")) {
                val ip = WifiUtils.getBssid(baseContext())
                val ssidP = ssid.split("_")
                val ipP = ip.split(":")
                // Example: SSID "HomGar_A1B2" with BSSID "00:11:22:33:a1:b2" gives "a1b2" on both
                // sides, so flag is false and no polling starts while the phone is still on the
                // device's access point.
                if (ssidP.size == 2 && ipP.size == 6) {
                    val suffix = ssidP[1].lowercase()
                    val ipSuffix = ipP[4].lowercase() + ipP[5].lowercase()
                    flag = (suffix != ipSuffix)
                }
            }
            // A new thread starts only when none is alive, so repeated network changes never run
            // two polling threads at once.
            if (flag && existFlag == 0) {
                if (checkResultThread == null
                        || checkResultThread!!.isAlive.not()) {
                    Logger.debug(TAG, "create checkResultThread")
                    checkResultThread = CheckResultThread()
                    checkResultThread!!.start()
                }
            }
        } else if (Business.networkState == NetWorkState.GPRS.name
                && existFlag == 0) {
            if (checkResultThread == null
                    || checkResultThread!!.isAlive.not()) {
                Logger.debug(TAG, "create checkResultThread")
                checkResultThread = CheckResultThread()
                checkResultThread!!.start()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reattaches this view to the presenter each time the screen comes back.
        presenter.view = this
        // Set by the countdown expiry.
        if (needTimeout) openTimeoutScreen()
    }

    // serverIP is not passed on to the timeout screen.
    private fun openTimeoutScreen() {
        run {
            // The timeout screen gets type 1 and the same network details and model, so it can
            // restart the flow.
            val bundle = Bundle()
            bundle.putInt("type", 1)
            bundle.putString("ssid", mSsid)
            bundle.putString("password", mPassword)
            bundle.putString("bssid", mBssid)
            bundle.putString("localIP", mLocalIp)
            bundle.putParcelable("data", deviceData)
            startFragment(AddGatewayTimeoutFragment().apply {
                arguments = bundle
            })
        }
    }

    override fun onStart() {
        super.onStart()
        NetWorkMonitorManager.getInstance().register(this)
    }

    override fun initView() {
        // The presenter exists only from here on, so startScan and the callbacks need initView to
        // have run.
        presenter = AddGatewayPresenter()
        presenter.view = this
        countDownProgress = requireView().findViewById(R.id.countDownProgress)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvHint = requireView().findViewById(R.id.tvHint)

        tvTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE)
        tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_CONNECTING)
        tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_CONNECTING_HINT)
        // 120000 ms gives a two-minute limit for the gateway to join.
        countDownProgress.countdownTime = 120000L
        // The needTimeout guard makes the expiry run once. The timeout screen is opened here when
        // this screen is showing, else from onResume.
        countDownProgress.startCountDown {
            // The expiry only marks the report as suc 0 with the elapsed time; the report is not
            // sent here.
            Thread {
                if (needTimeout.not()) {
                    wifiDevBean.suc = 0
                    wifiDevBean.scanDuration = countDownProgress.elapsedTime
                    needTimeout = true
                    activity?.runOnUiThread {
                        if (hintDialog != null && hintDialog!!.isShowing) {
                            hintDialog!!.dismiss()
                            hintDialog!!.cancel()
                            hintDialog = null
                        }
                        // When not resumed, onResume opens the timeout screen instead, because
                        // needTimeout is already true.
                        if (isResumed) openTimeoutScreen()
                    }
                }
            }.start()
        }
        // startScan makes the config call on a new thread.
        if (DebugConfig.instance.mode != 0)
            // Reached only when DebugConfig mode is non-zero; with mode 0 this screen makes no
            // config call itself.
            startScan()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_add_gateway_ap
    }

    override fun initListener() {
        // Shows the same stop confirmation as the Back key, sending the report with suc 2 only
        // when confirmed.
        btnBack.onClick {
            hintDialog = HintDialog.DialogBuilder(baseContext())
                    .setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                        wifiDevBean.scanDuration = countDownProgress.elapsedTime
                        wifiDevBean.suc = 2
                        UdpUtils.sendUdpMessage(wifiDevBean.toString())
                        finishFragment()
                    }
                    .setContent(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_STOP_HINT))
                    .create()
            hintDialog?.show()
        }
    }

    /**
     * Inner thread that reads the fragment's mainDevice; while it is null it asks HomeFragment to
     * refresh every three seconds, and it loops until interrupted even after mainDevice is set.
     */
    inner class CheckResultThread : Thread() {

        var stopped = false

        /**
         * Setting stopped as well as interrupting ends the loop even when the interrupt lands
         * outside sleep and no InterruptedException is thrown.
         */
        override fun interrupt() {
            super.interrupt()
            Logger.debug("CheckResultThread", "CheckResultThread interrupt")
            stopped = true
        }

        override fun run() {
            // With no Runnable given, Thread.run does nothing, so this call has no effect on the
            // loop.
            super.run()
            while (!stopped) {
                try {
                    // Sleeping first means the first refresh request goes out three seconds after
                    // the thread starts.
                    Thread.sleep((3 * 1000).toLong())
                    if (mainDevice == null) {
                        val msg = EventMsg()
                        msg.target = "HomeFragment"
                        msg.action = Action.UPDATE_HOME
                        EventBus.getDefault().post(msg)
                        Logger.debug("CheckResultThread", "CheckResultThread UPDATE_HOME")
                    }
                } catch (e: InterruptedException) {
                    Logger.debug("CheckResultThread", "CheckResultThread InterruptedException")
                    stopped = true
                }
            }
        }
    }
}
