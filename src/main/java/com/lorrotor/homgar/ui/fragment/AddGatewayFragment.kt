/*
 * Drives adding a gateway to the current home, with a two-minute countdown. onCreate reads the
 * Wi-Fi credentials and scan data from the arguments. initViews then starts the countdown and,
 * unless configMode is 0, opens a UDP sender, a UDP listener, smart-link and AP config tasks, and
 * a BLE configurator work thread that all share the presenter and its bound port. Devices reach
 * the fragment through the DeviceCallback methods: each one is reported in wifiDevBean, connected
 * over Wi-Fi or BLE, and queued for the shared devices list behind the adapter. A tap binds one
 * device through the presenter. When the countdown ends, the user cancels, or a gateway is added,
 * the scan stops and the devices still left are handed to presenter.finishDevices.
 */
package com.lorrotor.homgar.ui.fragment

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import anim.DeviceItemAnimator
import app.helpers.AppUtils
import ble.BleManager
import ble.DeviceItemRunnable
import ble.BleConfigParams
import ble.BleConfigurator
import click.ViewClickBinder
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.RxScheduler
import com.lorrotor.homgar.api.udp.UdpUtils
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddScanDevBean
import com.lorrotor.homgar.bean.AddWifiDevBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.smartConfig.bean.FoundDevice
import com.lorrotor.homgar.ui.widget.CountDownProgress
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import common.ActivityUtils
import common.ExceptionUtils
import common.ToastHolder
import consumer.ErrorConsumer
import contract.DeviceCallback
import db.MainDeviceDao
import found.FoundRunnable
import kotlin.jvm.internal.Ref
import model.DeviceModels
import mvp.ScanRunnable
import net.NetUtils
import presenter.AddGatewayPresenter
import addgateway.BleConfigCallback
import presentation.ConnectRunnable
import presentation.SmartConfigConsumer
import presentation.SmartConfigSource
import presentation.UdpErrorConsumer
import presentation.UdpListenSource
import presentation.UdpResultConsumer
import common.DeviceAdapter
import runnable.GatewayRunnable
import runnable.StopRunnable
import runnable.StopUiRunnable
import smartlink.ApConfigParams
import smartlink.ApConfigTask
import smartlink.SmartLinkTask
import timeout.ActivityRunnable
import timeout.TimeoutRunnable
import udp.UdpReceiver
import udp.UdpSender
import util.AppConfig
import app.text.Logger
import util.Preference
import text.StringKey
import app.text.TextManager
import java.util.ArrayList

import io.reactivex.internal.operators.observable.ObservableCreate
/**
 * 入网：添加网关
 */



class AddGatewayFragment : BaseMvpFragment<AddGatewayPresenter>(), DeviceCallback{
    override fun getLayoutId(): Int {
        return R.layout.fragment_add_gateway
    }

    companion object


    /**
     * Given to DeviceAdapter by reference, so removals in the countdown handler change the very
     * list the adapter displays.
     */
    val devices = ArrayList<FoundDevice>()

    lateinit var adapter: DeviceAdapter

    /**
     * Set in onCreate from the arguments, defaulting to an empty string. They feed the smart-link,
     * AP and BLE config params and the timeout fragment's bundle, so initViews must run after
     * onCreate.
     */
    lateinit var ssid: String
    lateinit var password: String
    lateinit var bssid: String
    lateinit var localIp: String

    //当前选中的设备 iot id
    var selectedIotId = ""
    /**
     * Set by a tap or when a found device already belongs to the home. onAddDeviceFailed uses it
     * to choose a BLE or Wi-Fi reply, and onGatewayAdded uses it to leave the added device out of
     * the leftovers.
     */
    var selectedDevice: FoundDevice? = null
    /**
     * When true at onResume, the timeout screen is pushed with the same config arguments plus the
     * scanned devices.
     */
    var showTimeout = false

    //网关是否已添加
    var gatewayExists = false

    var editDialog: EditDialog? = null
    var hintDialog: HintDialog? = null
    lateinit var loadingView:ImageView


    lateinit var deviceView: RecyclerView
    lateinit var countDownProgress: CountDownProgress
    lateinit var backButton: ImageButton
    lateinit var titleView: TextView
    lateinit var subTitleView: TextView

    lateinit var hintView: TextView
    lateinit var foundView: TextView

    /**
     * Required argument: onCreate finishes the fragment when it is missing, and its modelName is
     * copied into wifiDevBean.
     */
    var scanData: DeviceModels.DeviceModelInfo? = null


    /**
     * Report object sent as a string over UDP. suc is 0 at creation, 2 on a confirmed cancel and 1
     * when a gateway is added, and scanDuration is the countdown's elapsed time at that moment.
     */
    lateinit var wifiDevBean: AddWifiDevBean

    override fun initViews() {
        presenter = AddGatewayPresenter()
        // The presenter needs its view set before the bindAutoDispose calls below read
        // presenter.view.
        presenter.view = this

        loadingView=requireView().findViewById(R.id.ivLoading)
        deviceView = requireView().findViewById(R.id.rvDevice)
        countDownProgress= requireView().findViewById(R.id.countDownProgress)
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        subTitleView = requireView().findViewById(R.id.tvSubTitle)
        hintView = requireView().findViewById(R.id.tvHint)
        foundView = requireView().findViewById(R.id.tvFound)

        deviceView.layoutManager = LinearLayoutManager(mContext)
        // Item animation durations are in milliseconds.
        deviceView.itemAnimator = DeviceItemAnimator()
        deviceView.itemAnimator?.apply {
            addDuration = 300
            moveDuration = 100
            changeDuration = 300
        }

        // The view turns 360 × 10000 degrees over 10,000,000 ms, which is 10,000 turns, so one
        // turn takes 1000 ms at a constant speed and restarts forever.
        val rotateSpeedMs = 10000000
        val rotateAnimation =
            RotateAnimation(0f, 360f * 10000f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotateAnimation.duration = rotateSpeedMs.toLong()
        rotateAnimation.interpolator = LinearInterpolator()
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.repeatMode = Animation.RESTART
        loadingView.startAnimation(rotateAnimation)

        adapter = DeviceAdapter(mContext, devices)
        deviceView.adapter = adapter

        // 1000 × 120 = 120,000 ms, so the scan runs for two minutes unless it is stopped earlier.
        countDownProgress.setCountdownTime(1000 * 120L)

        //倒计时结束
        countDownProgress.startCountDown{
            // Countdown expired: the spinner is stopped and hidden first.
            loadingView.clearAnimation()
            loadingView.visibility = View.INVISIBLE


            //先把已成功添加的设备排除
            if (this.selectedIotId != "") {
                // The index is not advanced after a removal because the next item shifts into the
                // same slot. For example, with [A, B, A] and A selected, index 0 removes A to give
                // [B, A], then B is kept, and index 1 removes A, leaving [B].
                var index = 0
                while (index < devices.size) {
                    val device = devices[index]
                    if (device.iotId == selectedIotId) {
                        devices.remove(device)

                        continue
                    }
                    index++
                }
            }
            // Scanning stops before the leftovers are reported, so no new device is added after
            // finishDevices.
            this.presenter.stopScan()
            // Leftovers are reported with no selected device and an empty home id, and
            // TimeoutRunnable runs on a new thread. With no leftovers, ActivityRunnable is posted
            // to the UI thread, but only while the fragment is alive.
            if (devices.size != 0) {
                presenter.finishDevices(null, "", devices)
                val thread = Thread(
                    TimeoutRunnable(
                        this@AddGatewayFragment,
                        3
                    )
                )
                thread.start()
            } else if (this.isAlive()) {
                val activity = ActivityUtils.activityOf(this@AddGatewayFragment)
                activity?.runOnUiThread(ActivityRunnable(this@AddGatewayFragment, 3))
            }
        }

        //发送搜索命令
        if (AppConfig.getInstance().configMode != 0) {
            // Reset before any worker starts, so the loops started below do not see a stop flag
            // left by an earlier run.
            presenter.stopped = false
            //绑定可用的 UDP 端口，失败则端口加一重试
            synchronized(presenter.lock) {
                // Each constructor failure moves to the next port number and tries again, so
                // udpPort ends as the first port that bound. The lock keeps other presenter users
                // from reading a half-set sender or port.
                var bound = false
                while (!bound) {
                    try {
                        presenter.udpSender = UdpSender(presenter.udpPort, HomgarApp.getContext())
                        bound = true
                    } catch (e: Exception) {
                        presenter.udpPort++
                    }
                }
            }
            // The UDP listener does its work on the io scheduler and delivers on the main thread.
            // bindAutoDispose ends the subscription with the view's lifecycle.
            ObservableCreate(UdpListenSource(presenter, 2))
                .compose(RxScheduler.Obs_io_main())
                .`as`(presenter.view!!.bindAutoDispose())
                .subscribe(UdpResultConsumer(presenter, 2), UdpErrorConsumer(presenter, 1))

            // The port is read after binding, so the smart-link and AP tasks advertise the port
            // that is actually bound.
            val port = presenter.udpPort
            // The tasks are created inside the lock, and these ObjectRef holders hand them to
            // SmartConfigSource afterwards.
            val smartLinkTask = Ref.ObjectRef<SmartLinkTask>()
            val apConfigTask = Ref.ObjectRef<ApConfigTask>()
            synchronized(presenter.lock) {
                presenter.udpReceiver = UdpReceiver()
                smartLinkTask.element = SmartLinkTask(localIp, port, bssid, ssid, password)
                val apConfigParams = ApConfigParams(password, ssid, bssid, localIp, port)
                apConfigTask.element = ApConfigTask(apConfigParams)
            }
            ObservableCreate(SmartConfigSource(presenter, smartLinkTask, apConfigTask, 0))
                .compose(RxScheduler.Obs_io_main())
                .`as`(presenter.view!!.bindAutoDispose())
                .subscribe(SmartConfigConsumer(0), ErrorConsumer())

            // The BLE configuration gets the same credentials, local IP and bound port as the
            // Wi-Fi tasks.
            val bleConfigurator = BleConfigurator(BleConfigParams(password, ssid, bssid, localIp, presenter.udpPort))
            presenter.bleConfigurator = bleConfigurator
            bleConfigurator.callback = BleConfigCallback(presenter)
            //注册蓝牙监听，已注册的不重复添加
            val scanListener = bleConfigurator.scanListener
            // The manager's listener lists are checked first so that a listener already registered
            // is not added twice, which would deliver each scan, connect or data event twice.
            if (!bleConfigurator.bleManager.scanListeners.contains(scanListener)) {
                bleConfigurator.bleManager.scanListeners.add(scanListener)
            }
            val connectListener = bleConfigurator.connectListener
            if (!bleConfigurator.bleManager.connectListeners.contains(connectListener)) {
                bleConfigurator.bleManager.connectListeners.add(connectListener)
            }
            val dataListener = bleConfigurator.dataListener
            if (!bleConfigurator.bleManager.dataListeners.contains(dataListener)) {
                bleConfigurator.bleManager.dataListeners.add(dataListener)
            }
            // The state is set before the work thread starts, so the thread sees it on its first
            // pass.
            bleConfigurator.setState(1)
            val workThread = bleConfigurator.WorkThread()
            bleConfigurator.workThread = workThread
            workThread.start()
        }
    }


    /**
     * The back button asks for confirmation. Confirming reports a cancel (suc 2) over UDP, stops
     * the scan, releases the presenter and ends the flow.
     */
    override fun bindListeners(){
        //取消配置返回
        ViewClickBinder.bind(backButton){
            val builder = HintDialog.DialogBuilder(this.mContext)
            builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) { dialog ->
                wifiDevBean.scanDuration = countDownProgress.getElapsedTime()
                wifiDevBean.suc = 2
                UdpUtils.sendUdpMessage(wifiDevBean.toString())
                presenter.stopScan()
                // release comes after stopScan, so the scan is halted before the presenter gives
                // up its resources.
                presenter.release()
                // With devices found, they are handed over and StopRunnable runs on a new thread.
                // With none, StopUiRunnable is posted to the UI thread.
                if (devices.size != 0) {
                    presenter.finishDevices(null, "", devices)
                    dialog.dismiss()
                    val thread = Thread(StopRunnable(this, 1))
                    thread.start()
                } else {
                    dialog.dismiss()
                    val activity: Activity? = ActivityUtils.activityOf(this)
                    activity?.runOnUiThread(StopUiRunnable(this, 1))
                }
            }
            builder.setMessage(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_STOP_HINT))
            hintDialog = builder.create()
            hintDialog?.show()
        }


        adapter.onItemClickListener = object : DeviceAdapter.OnItemClickListener {

            // Ignored unless the fragment is alive and no device is selected yet, so only one bind
            // runs at a time until onAddDeviceFailed clears the selection.
            override fun onItemClick(i: Int) {
                if (isAlive()) {
                    synchronized(this@AddGatewayFragment.selectedIotId) {
                        if (selectedIotId == "") {
                            selectedDevice = devices[i]
                            selectedIotId = selectedDevice!!.iotId
                            val deviceMode =GlobalModelUtils.findModelByModelCode(selectedDevice?.model)
                            // The model's display name is preferred. If the lookup fails or its
                            // displayModel is null or empty, the raw model code is sent instead.
                            val deviceModel = if (!(deviceMode?.displayModel).isNullOrEmpty()) {
                                deviceMode?.displayModel
                            } else {
                                selectedDevice?.model
                            }
                            val mHome = Business.mHome
                            presenter.bindDevice(mHome!!.HID, deviceModel ?: "", selectedDevice!!.iotId, selectedDevice!!.model)
                        }
                    }
                }
            }

        }
    }

    /**
     * The countdown and rotation are stopped before the view is destroyed, so the finish callback
     * and animation do not outlive their views.
     */
    override fun onDestroyView() {
        countDownProgress.stopCountDown()
        loadingView.clearAnimation()
        super.onDestroyView()
    }

    /**
     * Same confirm-and-stop flow as the back button. It returns true to consume the back key and
     * false for every other key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val builder = HintDialog.DialogBuilder(this.mContext)
            builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) { dialog ->
                wifiDevBean.scanDuration = countDownProgress.getElapsedTime()
                wifiDevBean.suc = 2
                UdpUtils.sendUdpMessage(wifiDevBean.toString())
                presenter.stopScan()
                presenter.release()
                if (devices.size != 0) {
                    presenter.finishDevices(null, "", devices)
                    dialog.dismiss()
                    val thread = Thread(StopRunnable(this, 1))
                    thread.start()
                } else {
                    dialog.dismiss()
                    val activity: Activity? = ActivityUtils.activityOf(this)
                    activity?.runOnUiThread(StopUiRunnable(this, 1))
                }
            }
            builder.setMessage(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_STOP_HINT))
            hintDialog = builder.create()
            hintDialog?.show()
            return true
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        // The presenter is re-pointed at this fragment on each resume, and the texts below are
        // reloaded each time.
        presenter.view = this


        if (showTimeout) {
            val bundle = Bundle()
            // The timeout screen gets type 0 plus the same credentials, scan data and scanned
            // device list this fragment received or built.
            bundle.putInt("type", 0)
            bundle.putString("ssid", this.ssid)
            bundle.putString("password", this.password)
            bundle.putString("bssid", this.bssid)
            bundle.putString("localIP", this.localIp)
            bundle.putParcelable("data", this.scanData)
            bundle.putParcelableArrayList(
                "scanDevs",
                this.wifiDevBean.scanDevBeans
            )
            val fragment = AddGatewayTimeoutFragment()
            fragment.arguments = bundle
            pushFragment(fragment)
        }
        //设置控件文本
        titleView.text = TextManager.TextLookup.getText(key = StringKey.ADD_DEVICE)
        subTitleView.text = TextManager.TextLookup.getText(key = StringKey.ADD_DEVICE_CONNECTING)
        hintView.text = TextManager.TextLookup.getText(key = StringKey.ADD_DEVICE_CONNECTING_HINT)
        foundView.text = TextManager.TextLookup.getText(key = StringKey.ADD_DEVICE_FOUND_DEVICES)
    }

    /**
     * modelCode is not used. The scan for mid runs on a new thread.
     */
    override  fun onMidReceived(mid: String, modelCode: String){
        val thread = Thread(ScanRunnable(this, mid))
        thread.start()
    }

    /**
     * Prefilled with modelCode and cannot be dismissed by back or an outside touch. Save renames
     * only when the text is non-empty, and cancel skips the rename by calling onMidReceived with
     * mid.
     */
    override  fun showRenameDialog(mid: String, iotId: String, modelCode: String) {
        val builder = EditDialog.DialogBuilder(mContext)
        builder.dialog.tvTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE)
        builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
        builder.create()
        builder.setContent(modelCode)
        builder.dialog.setCancelable(false)
        builder.dialog.setCanceledOnTouchOutside(false)
        builder.setPositiveButton(
            TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)
        ) { dialog, text ->
            if (text.isNotEmpty()) {
                presenter.renameDevice(mid, iotId, text)
                dialog.dismiss()
            } else {
                val toastContent = TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT)
                // The hint toast is shown only while the app counts at least one activity and the
                // text is non-empty. The previous toast is cancelled first so toasts do not pile
                // up.
                if (HomgarApp.getInstance().activityCount>0 &&toastContent.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast =
                        Toast.makeText(HomgarApp.getContext(), toastContent, Toast.LENGTH_SHORT)
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            }
        }
        builder.setNegativeButton(
            TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT)
        ) { onMidReceived(mid, "") }
        editDialog = builder.dialog
        editDialog?.show()
    }
    /**
     * Every found device is recorded in wifiDevBean with a BLE flag of 1 or 0. It is then matched
     * by iotId against the current home's main devices.
     */
    override fun onFoundDevice(device: FoundDevice){
        if(device.isBle){
            Logger.logError(this.TAG, "找到蓝牙设备：ble mac" + device.bleMac + ",wifi mac: " + device.wifiMac)
        }
        Logger.logError(this.TAG, device.toString())
        val device1 = AddScanDevBean(
            device.model,
            device.iotId, if (device.isBle) 1 else 0, true,
        )
        this.wifiDevBean.updateAddScanDevs(device1)
        var contained = false
        val home = Business.mHome
        if(home!=null){
            val mIds = home.MIDs
            // An empty or null MIDs list skips the database query and counts as no match. With no
            // current home, contained stays false.
            val mainDevices = if (mIds.isNullOrEmpty()) {
                ArrayList<MainDevice>()
            } else {
                MainDeviceDao.getMainDevices(home.MIDs ?: ArrayList())
            }
            Logger.logError(this.TAG, "deviceList:" + (mainDevices?.size ?: 0))
            if (!mainDevices.isNullOrEmpty()) {
                for (mainDevice in mainDevices) {
                    if (mainDevice.iotId == device.iotId) {
                        contained = true
                    }
                }
            }
        }
        // A device already in this home is connected with mode 1 and passed to FoundRunnable. It
        // is not added to the selectable list.
        if(contained){
            gatewayExists = true
            this.selectedDevice = device
            if (!device.isBle) {
                val thread = Thread(
                    ConnectRunnable(
                        presenter,
                        device.address,
                        device.port
                    )
                )
                thread.start()
            } else {
                presenter.connectBleDevice(1, device.bleMac)
            }
            val thread = Thread(FoundRunnable( 1,this@AddGatewayFragment,device))
            thread.start()
        }else{
            // A new device is connected with mode 0, and BLE devices go through connectBleDevice
            // with their BLE MAC.
            if (!device.isBle) {
                val thread = Thread(
                    ConnectRunnable(
                        presenter,
                        device.address,
                        device.port
                    )
                )
                thread.start()
            } else {
                presenter.connectBleDevice(0, device.bleMac)
            }

            Logger.logError(this.TAG, "findDeviceSuc")
            // For example, with devices holding iotIds [a, b] and an incoming b, dup becomes true
            // and nothing is posted.
            var dup = false
            val size = devices.size
            for (index in 0 until size) {
                if (device.iotId == devices[index].iotId) {
                    dup = true
                }
            }
            // The UI thread gets DeviceItemRunnable only for a new iotId and only while the
            // fragment is alive.
            if (!dup) {
                if (this.isAlive()) {
                    val activity: Activity? = ActivityUtils.activityOf(this)

                    activity?.runOnUiThread(DeviceItemRunnable(2, this, device))
                }
            }
        }
    }
    /**
     * A BLE selection gets a BLE reply by MAC, and anything else gets a Wi-Fi reply with the
     * device's port and address. Clearing selectedIotId lets the next tap bind again.
     */
    override fun onAddDeviceFailed(){
        val device = selectedDevice
        presenter.let {
            if(device != null && device.isBle)
            {
                it.replyBleDevice(1,"",device.bleMac)
            }else{
                it.replyWifiDevice(1,device!!.port,"",device.address)
            }
            selectedIotId = ""
        }

    }
    override fun onGatewayAdded(mid: String, iotId: String){
        val mainDevice = Business.getMainDevice(mid)
        // Reports success (suc 1) with the added main device's modelCode, or 0 when Business has
        // no main device for mid.
        this.wifiDevBean.scanDuration = this.countDownProgress.getElapsedTime()
        this.wifiDevBean.suc = 1
        this.wifiDevBean.addModelCode =
            if (mainDevice != null) mainDevice.modelCode else 0
        UdpUtils.sendUdpMessage(this.wifiDevBean.toString())
        // The delegated property writes the password to the preference keyed "wifi_" + ssid when
        // it is assigned on the next line.
        var wifiInfo: String by Preference("wifi_" + this.ssid, "")
        wifiInfo = this.password
        this.presenter.stopScan()
        // A copy is taken so the adapter's list is untouched while the added device is removed
        // from the leftovers.
        val foundDevices = ArrayList(
            devices
        )
        foundDevices.remove(this.selectedDevice!!)
        val home = Business.mHome
        this.presenter.finishDevices(this.selectedDevice, home!!.HID, foundDevices)

        // The countdown is stopped so it does not keep running after a gateway has been added.
        countDownProgress.stopCountDown()

        //请检查当前家庭是否已添加网关
        if (gatewayExists) {
            val hint = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_EXIST_GATEWAY)
            if (HomgarApp.getInstance().activityCount>0 &&hint.isNotEmpty()) {
                ToastHolder.toast?.cancel()
                ToastHolder.toast =
                    Toast.makeText(HomgarApp.getContext(), hint, Toast.LENGTH_SHORT)
                ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                ToastHolder.toast?.show()
            }
            onMidReceived(mid, "")
        } else {
            val thread = Thread(GatewayRunnable(mainDevice, this, mid, iotId))
            thread.start()
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        //获取传过来的smart config的参数
        this.ssid = requireArguments().getString("ssid", "")
        this.password = requireArguments().getString("password", "")
        this.bssid = requireArguments().getString("bssid", "")
        this.localIp = requireArguments().getString("localIP", "")
        this.scanData = requireArguments().getParcelable("data")
        if (this.scanData == null) {

            // Finishing here leaves wifiDevBean unassigned.
            finishFragment()
        } else {
            // The report records the Wi-Fi, location and Bluetooth state at creation. Its password
            // field is set to an empty string rather than the entered password.
            this.wifiDevBean = AddWifiDevBean(
                Business.UID,
                suc = 0,
                wifiConnected = NetUtils.isWifiConnected(mContext),
                debug = AppUtils.isDebug(),
                ssid = this.ssid,
                password = "",
                locationEnabled = NetUtils.isLocationEnabled(mContext),
                bleEnabled = BleManager.getInstance().isEnabled(),
                model = this.scanData?.modelName ?: ""
            )
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Open dialogs are dismissed and dropped so they are not shown after the fragment is gone.
        if (editDialog != null && editDialog!!.isShowing) {
            editDialog?.dismiss()
            editDialog?.cancel()
            editDialog = null
        }
        if (hintDialog != null && hintDialog!!.isShowing) {
            hintDialog?.dismiss()
            hintDialog?.cancel()
            hintDialog = null
        }
        // The catch covers a lateinit property read before it was assigned, as when onDestroy runs
        // before initViews. It only logs the stack trace.
        try {
            this.presenter.stopScan()
            this.presenter.release()
        } catch (e: UninitializedPropertyAccessException) {
            Logger.logError(this.TAG, ExceptionUtils.stackTraceOf(e))
        }
    }
}
