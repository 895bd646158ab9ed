/*
 * Runs the gateway-adding screen: it starts a smart-config search, lists the devices that the
 * presenter reports back, and binds the one the user taps. Found devices arrive through
 * onDeviceFound, which reports each one to the presenter and, for new ones, posts a
 * ShowFragmentTask to the UI thread. A tap sends a bind request, and onSmartConfigSuccess then
 * either adds the device right away or runs a SmartConfigCheckTask. addWifiDevBean gathers the
 * scan statistics and is sent once over UDP, either on success or when the user stops.
 * ElapsedTimer and the countdown widget track the elapsed search time.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addMianDevice

import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.activity.ReactViewUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.drawable.SlideFadeItemAnimator
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.udp.UdpUtils
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddScanDevBean
import com.lorrotor.homgar.bean.AddWifiDevBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.CountDownProgress
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import common.DeviceAdapter
import app.ui.adapter.matchesMode
import ble2.BleHelper
import contract.AddGatewayView
import model.DeviceModels
import com.lorrotor.homgar.constant.ProductModel.DeviceModel
import network.DeviceNetInfo
import org.greenrobot.eventbus.Subscribe
import permission.PermissionUtils
import presenter.AddGatewayPresenter
import runnables.DeviceFoundTask
import runnables.ShowFragmentTask
import runnables.SmartConfigTask
import runnables.TickTask
import com.lorrotor.homgar.smartConfig.bean.FoundDevice
import tasks.FetchTask
import tasks.SmartConfigCheckTask
import common.ToastHolder
import app.text.TextManager
import app.text.Logger
import app.text.RequestCounter
import app.text.PreferenceDelegate
import text.StringKey
import listener.click
import java.util.ArrayList

class AddGatewayFragment : BaseMvpFragment<AddGatewayPresenter>(), AddGatewayView {

    /**
     * This same list instance is handed to DeviceAdapter in initViews, so the adapter shows
     * whatever this list holds, and duplicate checks in onDeviceFound compare against it by iotId.
     */
    val foundDevices = ArrayList<FoundDevice>()
    /**
     * Set on an item tap or when a found device is already in the home's device list;
     * onSmartConfigSuccess dereferences it with !!, so it must be set by then.
     */
    var selectedDevice: FoundDevice? = null
    lateinit var mAdapter: DeviceAdapter
    lateinit var mSsid: String
    lateinit var mPassword: String
    lateinit var mBssid: String
    lateinit var mLocalIp: String

    // Iot id of the device currently being bound; empty while no bind is in progress
    var selectedIotId = ""
    /**
     * Read in onResume; when true, each resume pushes an AddGatewayTimeoutFragment carrying the
     * same network arguments.
     */
    var shouldShowTimeout = false
    /**
     * Set by onDeviceFound when a found device's iotId is already in Business.getDeviceList();
     * onSmartConfigSuccess then skips the check task and adds the device directly.
     */
    var hasExistingGateway = false

    var editDialog: EditDialog? = null
    var hintDialog: HintDialog? = null

    lateinit var ivLoading: ImageView
    lateinit var rvDevice: RecyclerView
    lateinit var countDownProgress: CountDownProgress
    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var tvSubTitle: TextView
    lateinit var tvHint: TextView
    lateinit var tvFound: TextView

    var dataBean: DeviceModel? = null
    /**
     * Scan report built in onCreate and filled in as devices are found; its isSend flag, checked
     * under a lock on this object, ensures it is sent over UDP only once.
     */
    lateinit var addWifiDevBean: AddWifiDevBean

    val hintDialogs = ArrayList<HintDialog>()
    var pendingHintDialog: HintDialog? = null

    val elapsedTimer = ElapsedTimer()

    companion object {}

    // Counts the seconds since the search started and posts a tick to the UI every second
    inner class ElapsedTimer : Thread() {
        /**
         * Increments after each one-second sleep, so the first tick posted sees 0.
         */
        var elapsedSeconds = 0
        var stopped = false

        /**
         * Setting stopped before interrupting matters: the InterruptedException thrown out of
         * sleep is caught inside the loop, and only the flag ends it.
         */
        override fun interrupt() {
            stopped = true
            super.interrupt()
        }

        override fun run() {
            super.run()
            while (!stopped) {
                try {
                    // Posts to the UI thread because views may only be touched there; if no
                    // activity is found, the tick is skipped but counting goes on.
                    ReactViewUtils.getHomGarActivity(this@AddGatewayFragment)?.runOnUiThread(TickTask(this@AddGatewayFragment, 9, this))
                    sleep(1000)
                    elapsedSeconds++
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun getLayoutId() = R.layout.fragment_add_gateway

    override fun initViews() {
        presenter = AddGatewayPresenter().apply { view = this@AddGatewayFragment }
        ivLoading = requireView().findViewById(R.id.ivLoading)
        rvDevice = requireView().findViewById(R.id.rvDevice)
        countDownProgress = requireView().findViewById(R.id.countDownProgress)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvHint = requireView().findViewById(R.id.tvHint)
        tvFound = requireView().findViewById(R.id.tvFound)

        rvDevice.layoutManager = LinearLayoutManager(getHostContext())
        rvDevice.itemAnimator = SlideFadeItemAnimator().apply {
            addDuration = 300
            moveDuration = 100
            changeDuration = 300
        }

        // 3,600,000 degrees over 10,000,000 ms works out to 0.36 degrees per ms, which is one full
        // turn per second at a constant linear speed.
        val rotateAnimation = RotateAnimation(0f, 3600000f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 10000000
            interpolator = LinearInterpolator()
            repeatCount = Animation.INFINITE
            repeatMode = Animation.RESTART
        }
        ivLoading.startAnimation(rotateAnimation)

        mAdapter = DeviceAdapter(getHostContext(), foundDevices)
        rvDevice.adapter = mAdapter

        // 120000 is the countdown length; onDeviceFound ignores devices once the widget's
        // elapsedTime reaches 120.
        countDownProgress.countdownTime = 120000L
        elapsedTimer.start()
        countDownProgress.startCountdown {}

        // Smart config is started here only when RequestCounter's count is non-zero.
        if (RequestCounter.getInstance().count != 0) {
            presenter.startSmartConfig(mLocalIp, mBssid, mSsid, mPassword)
        }
    }

    override fun setListeners() {
        btnBack.click {
            HintDialog.DialogBuilder(getHostContext()).apply {
                // The confirm action is handled by StopConfirmListener, whereas the hardware back
                // key in onKeyDown wires its own inline stop logic.
                setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), StopConfirmListener(this@AddGatewayFragment))
                setMessage(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_STOP_HINT))
                hintDialog = create()
                hintDialog?.show()
            }
        }

        mAdapter.listener = object : DeviceAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Only one bind can run at a time: the tap is ignored while selectedIotId is
                // non-empty, and dismissDialogsFor clears it again.
                if (isFragmentActive()) {
                    synchronized(selectedIotId) {
                        if (selectedIotId == "") {
                            selectedDevice = foundDevices[position]
                            selectedIotId = selectedDevice!!.iotId
                            val deviceInfo = GlobalModelUtils.findDeviceInfo(selectedDevice?.name)
                            // The device name is used as the model when the catalogue model is null or
                            // empty. If both are null, an empty string is sent.
                            val model = if (deviceInfo?.model.isNullOrEmpty()) selectedDevice?.name else deviceInfo?.model
                            // Business.mHome must be non-null here, or the !! throws.
                            presenter.sendBindRequest(Business.mHome!!.hid, model ?: "", selectedDevice!!.iotId, selectedDevice!!.name)
                        }
                    }
                }
            }
        }
    }

    override fun onDeviceFound(foundDevice: FoundDevice) {
        // Devices reported after the search window has closed are dropped without being recorded
        // in the scan report.
        if (countDownProgress.elapsedTime >= 120) {
            return
        }
        if (foundDevice.isBle) {
            Logger.logError(logTag, "找到蓝牙设备：ble mac" + foundDevice.bleMac + ",wifi mac: " + foundDevice.wifiMac)
        }
        Logger.logError(logTag, foundDevice.toString())
        // Every device found, new or repeated, goes into the scan report with a BLE flag of 1 or
        // 0.
        addWifiDevBean.updateAddScanDevs(AddScanDevBean(foundDevice.name, foundDevice.iotId, if (foundDevice.isBle) 1 else 0, true))
        // Without a current home, the device is treated as not existing.
        val existsInDeviceList = Business.mHome?.let {
            Business.getDeviceList().also {
                Logger.logError(logTag, "deviceList:" + it.size)
            }.any { it.iotId == foundDevice.iotId }
        } ?: false

        // Devices already in the home are reported with a result of 1 for BLE; devices not yet in
        // the home get 0. Wi-Fi devices in both branches instead send mid and productKey.
        if (existsInDeviceList) {
            hasExistingGateway = true
            selectedDevice = foundDevice
            if (!foundDevice.isBle) {
                presenter.sendDeviceInfo(foundDevice.mid, foundDevice.productKey)
            } else {
                presenter.sendDeviceResult(1, foundDevice.bleMac)
            }
            Thread(DeviceFoundTask(this, 8, foundDevice)).start()
        } else {
            if (!foundDevice.isBle) {
                presenter.sendDeviceInfo(foundDevice.mid, foundDevice.productKey)
            } else {
                presenter.sendDeviceResult(0, foundDevice.bleMac)
            }
            Logger.logError(logTag, "findDeviceSuc")
            // Compares by iotId, so a device reported twice is shown only once; the loop itself
            // does not add to foundDevices.
            var alreadyFound = false
            for (i in 0 until foundDevices.size) {
                if (foundDevice.iotId == foundDevices[i].iotId) {
                    alreadyFound = true
                }
            }
            if (!alreadyFound && isFragmentActive()) {
                ReactViewUtils.getHomGarActivity(this)?.runOnUiThread(ShowFragmentTask(this, 8, foundDevice))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches the view on each resume so presenter callbacks reach this instance.
        presenter.view = this
        if (shouldShowTimeout) {
            addFragment(AddGatewayTimeoutFragment().apply {
                arguments = Bundle().apply {
                    putInt("type", 0)
                    putString("ssid", mSsid)
                    putString("password", mPassword)
                    putString("bssid", mBssid)
                    putString("localIP", mLocalIp)
                    putParcelable("data", dataBean)
                    // The scan list collected so far goes along, so the timeout screen can use it.
                    putParcelableArrayList("scanDevs", addWifiDevBean.scanDevBeans)
                }
            })
        }
        tvTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE)
        tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_CONNECTING)
        tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_CONNECTING_HINT)
        tvFound.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_FOUND_DEVICES)
    }

    /**
     * Returning true consumes the back key so the confirm dialog decides what happens; other keys
     * pass through with false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            HintDialog.DialogBuilder(getHostContext()).apply {
                setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) { dialog ->
                    synchronized(addWifiDevBean) {
                        if (!addWifiDevBean.isSend) {
                            addWifiDevBean.scanDuration = countDownProgress.elapsedTime
                            addWifiDevBean.isSuc = 2
                            UdpUtils.sendUdpMessage(addWifiDevBean.toString())
                            addWifiDevBean.isSend = true
                        }
                    }
                    presenter.stopSearch()
                    presenter.resetState()
                    // With devices found, they are reported without a selected device and an empty
                    // hid before FetchTask runs on a new thread; with none, the fragment just pops
                    // off the back stack on the UI thread.
                    if (foundDevices.size != 0) {
                        presenter.reportFoundDevices(null, "", foundDevices)
                        dialog.dismiss()
                        Thread(FetchTask(this@AddGatewayFragment, 1)).start()
                    } else {
                        dialog.dismiss()
                        ReactViewUtils.getHomGarActivity(this@AddGatewayFragment)?.runOnUiThread { popBackStack() }
                    }
                }
                setMessage(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_STOP_HINT))
                hintDialog = create()
                hintDialog?.show()
            }
            return true
        }
        return false
    }

    override fun onDestroyView() {
        countDownProgress.stopCountdown()
        ivLoading.clearAnimation()
        super.onDestroyView()
    }

    /**
     * Turns off single-button mode on every hint dialog tagged with this iotId and clears
     * selectedIotId, which lets the user tap another device.
     */
    override fun dismissDialogsFor(iotId: String) {
        hintDialogs.filter { it.tag == iotId }.forEach { it.singleButtonMode = false }
        selectedIotId = ""
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each dialog is dismissed only if it is showing, and its field is cleared after.
        editDialog?.takeIf { it.isShowing }?.let {
            it.dismiss()
            it.cancel()
            editDialog = null
        }
        hintDialog?.takeIf { it.isShowing }?.let {
            it.dismiss()
            it.cancel()
            hintDialog = null
        }
        pendingHintDialog?.takeIf { it.isShowing }?.let {
            it.dismiss()
            it.cancel()
            pendingHintDialog = null
        }
        hintDialogs.filter { it.isShowing }.forEach { it.dismiss() }
        // Stops the tick loop so it no longer posts TickTasks to the activity.
        elapsedTimer.interrupt()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments become empty strings, so these lateinit fields are always assigned
        // when arguments exist.
        mSsid = requireArguments().getString("ssid", "")
        mPassword = requireArguments().getString("password", "")
        mBssid = requireArguments().getString("bssid", "")
        mLocalIp = requireArguments().getString("localIP", "")
        dataBean = requireArguments().getParcelable("data")
        // Without the device model data, the screen closes before the scan report is built.
        if (dataBean == null) {
            finishFragment()
            return
        }
        // Snapshots the location, network, Wi-Fi and BLE state at creation, together with the
        // model code, or an empty string when it is null.
        addWifiDevBean = AddWifiDevBean(
            Business.UID,
            "a",
            0,
            PermissionUtils.isLocationEnabled(getHostContext()),
            DeviceNetInfo.isNetworkAvailable(),
            mSsid,
            "",
            PermissionUtils.isWifiEnabled(getHostContext()),
            BleHelper.getInstance().isConnected(),
            dataBean?.code ?: ""
        )
    }

    override fun onSmartConfigSuccess(mid: String, iotId: String) {
        val mainDevice = Business.getMainDevice(mid)
        synchronized(addWifiDevBean) {
            if (!addWifiDevBean.isSend) {
                addWifiDevBean.scanDuration = countDownProgress.elapsedTime
                addWifiDevBean.isSuc = 1
                addWifiDevBean.addModelCode = mainDevice?.modelCode ?: 0
                UdpUtils.sendUdpMessage(addWifiDevBean.toString())
                addWifiDevBean.isSend = true
            }
        }
        // Remember the password entered for this network
        var wifiInfo by PreferenceDelegate("wifi_$mSsid", "")
        wifiInfo = mPassword
        presenter.stopSearch()
        // Copies the list so the selected device can be removed for reporting without changing
        // what the adapter shows.
        val availableDevices = ArrayList(foundDevices)
        availableDevices.remove(selectedDevice!!)
        presenter.reportFoundDevices(selectedDevice, Business.mHome!!.hid, availableDevices)
        countDownProgress.stopCountdown()
        // An existing gateway shows a centred toast, only while an activity is counted and the
        // text is non-empty, then goes straight to startAddDevice with an empty iotId.
        if (hasExistingGateway) {
            val message = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_EXIST_GATEWAY)
            if (HomgarApp.instance.activityCount > 0 && message.isNotEmpty()) {
                ToastHolder.currentToast?.cancel()
                ToastHolder.currentToast = Toast.makeText(HomgarApp.appContext(), message, Toast.LENGTH_SHORT).apply {
                    setGravity(Gravity.CENTER, 0, 0)
                }
                ToastHolder.currentToast?.show()
            }
            startAddDevice(mid, "")
        } else {
            Thread(SmartConfigCheckTask(mainDevice, this, mid, iotId)).start()
        }
    }

    /**
     * The iotId parameter is not used; the task is built from mid only and runs on a new thread.
     */
    override fun startAddDevice(mid: String, iotId: String) {
        Thread(SmartConfigTask(mid, 8, this)).start()
    }

    override fun showEditNameDialog(mid: String, moduleIotId: String, currentName: String) {
        val builder = EditDialog.DialogBuilder(getHostContext())
        builder.dialog.tvTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE)
        builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
        builder.setAllowedChars()
        builder.setText(currentName)
        // The dialog can't be cancelled by outside touch or back, so it ends only through its
        // buttons.
        builder.disableCancel()
        builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)) { dialog, value ->
            if (value.isEmpty()) {
                val hint = TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT)
                if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.currentToast?.cancel()
                    ToastHolder.currentToast = Toast.makeText(HomgarApp.appContext(), hint, Toast.LENGTH_SHORT).apply {
                        setGravity(Gravity.CENTER, 0, 0)
                    }
                    ToastHolder.currentToast?.show()
                }
            } else {
                presenter.saveDeviceName(mid, moduleIotId, value)
                dialog.dismiss()
            }
        }
        // Cancelling skips the rename and continues adding the device with an empty iotId.
        builder.setCancelListener(TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT)) {
            startAddDevice(mid, "")
        }
        editDialog = builder.dialog
        editDialog?.show()
    }

    @Subscribe
    fun dealMsg(eventMsg: EventMsg) {
        // Only BLE smart config failures that matchesMode rejects for "msg"/"single" are
        // handled. data1 must be an AddScanDevBean, otherwise the cast throws.
        if (!eventMsg.matchesMode("msg", "single") && eventMsg.action == Action.BLE_SMART_CONFIG_FAIL) {
            val scanDev = eventMsg.data1 as AddScanDevBean
            addWifiDevBean.updateAddScanDevs(scanDev)
            val errorText = TextManager.TextLookup.getAddDeviceErrText(scanDev.errCode)
            // The error text for the scan's errCode is shown via a ShowFragmentTask on the UI
            // thread, after the scan report has been updated.
            ReactViewUtils.getHomGarActivity(this)?.runOnUiThread(ShowFragmentTask(this, 7, errorText))
        }
    }
}
