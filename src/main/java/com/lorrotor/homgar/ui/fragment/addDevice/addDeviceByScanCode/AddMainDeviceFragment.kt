/*
 * Runs the add-main-device screen: it provisions found devices with Wi-Fi credentials, lists them,
 * and adds the one the user taps. onCreate reads the credentials and an add-device config from the
 * arguments, picks the matching step and builds an AddWifiDevBean report. initView starts a 120000
 * ms countdown, a spinner and a once-per-second ElapsedTimer. When RequestCounter's count is
 * nonzero, it binds a UDP server, starts broadcast/AP provisioning and starts a BLE configurator.
 * Found devices arrive through showDevice, a tap calls presenter.addDevice, and onDeviceAdded or a
 * stop confirmation ends the flow. Those two paths share addWifiDevBean as a lock so the UDP
 * report goes out once.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.device.DeviceLinkListener
import app.device.DeviceNetworkPresenter
import app.consumer.ResultConsumer
import app.device.RetryConnectTask
import app.drawable.SlideFadeItemAnimator
import ble.BleDatumCode
import ble.BleManager
import app.adddevice.MainDeviceNameDialogTask
import app.adddevice.AddMainDeviceDelayedTask
import click.setClick
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.RxScheduler
import com.lorrotor.homgar.api.udp.UdpUtils
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.bean.AddScanDevBean
import com.lorrotor.homgar.bean.AddWifiDevBean
import com.lorrotor.homgar.bean.BleDevice
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.CountDownProgress
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import app.device.mvp.DeviceNetworkView
import app.dispatch2.CallbackRunnable
import app.dispatch2.DeferredUiRunnable
import app.dispatch2.DispatchTask
import app.dispatch2.TaskRunnable
import app.dispatch2.PresenterResponseHandler
import app.dispatch2.RequestResultCallback
import app.activity.ReactViewUtils
import navigation.DeviceNavigator
import kotlin.jvm.internal.Ref
import app.device.link.DispatchRunnable
import app.util.ListUtils
import network.IpUtils
import com.lorrotor.homgar.smartPlus.bean.DeviceBean
import app.broadcast.BroadcastDatumCode
import app.broadcast.ApSettingsCode
import app.broadcast.BroadcastDataCode
import app.ui2.UpdateDispatcher
import app.handler.ErrorHandler
import app.text.Logger
import app.text.PreferenceDelegate
import app.text.RequestCounter
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.ui.adapter.FoundDeviceAdapter
import app.ui.adapter.matchesMode
import app.net.CommandSender
import app.udp.UdpSocketServer
import ble2.BleHelper

import io.reactivex.internal.operators.observable.ObservableCreate
import org.greenrobot.eventbus.Subscribe
/**
 * 添加设备(wifi版)
 */
class AddMainDeviceFragment : BaseMvpFragment<DeviceNetworkPresenter>(), DeviceNetworkView {


    /**
     * The device being added. It is set by a list tap, or by showDevice when the device already
     * belongs to the home. onDeviceAdded dereferences it with !!, so it must be set before an add
     * succeeds.
     */
    @JvmField var selectedDevice: DeviceBean? = null
    lateinit var adapter: FoundDeviceAdapter

    /**
     * ssid
     */
    lateinit var ssid: String

    /**
     * 密码
     */
    lateinit var password: String

    /**
     * bssid
     */
    lateinit var bssid: String

    /**
     * localIp
     */
    lateinit var localIp: String

    /**
     * 设备群
     */
    @JvmField val devices = ArrayList<DeviceBean>(0)
    /**
     * IDs collected through addFoundId, which skips duplicates. dealMsg checks whether this list
     * is empty to choose its branch.
     */
    @JvmField val foundIds = ArrayList<String>(0)

    /**
     * 添加设备流程分支
     */
    @JvmField var addDeviceBranch = 0

    /**
     * 添加设备步骤
     */
    var addDeviceStep = 0

    /**
     * 配置对象
     */
    @JvmField var config: AddDeviceConfigBean? = null

    /**
     * 配置步骤
     */
    var currentStep: AddDeviceStep? = null

    /**
     * 是否需要筛选
     */
    var needFilter = false

    /**
     * 当前选中的设备ID
     */
    @JvmField var selectedId = ""

    /**
     * 是否显示超时
     */
    @JvmField var showTimeout = false

    /**
     * 是否存在网关
     */
    var gatewayExists = false

    /**
     * 编辑dialog
     */
    var editDialog: EditDialog? = null

    /**
     * 停止dialog
     */
    @JvmField var stopDialog: HintDialog? = null

    /**
     * 弹框
     */
    @JvmField var hintDialog: HintDialog? = null

    /**
     * 加载转圈图标
     */
    lateinit var loadingIcon: ImageView
    /**
     * 设备列表
     */
    lateinit var deviceRecyclerView: RecyclerView
    /**
     * 倒计时
     */
    lateinit var countDownProgress: CountDownProgress
    /**
     * 返回按钮
     */
    lateinit var backButton: ImageButton
    /**
     * 标题
     */
    lateinit var titleView: TextView
    /**
     * 副标题
     */
    lateinit var subTitleView: TextView
    /**
     * 提示文字
     */
    lateinit var hintView: TextView
    /**
     * 搜索结果
     */
    lateinit var foundView: TextView
    /**
     * Built in onCreate. It is also the monitor that onKeyDown and onDeviceAdded lock on, so the
     * isSend check and the UDP send happen together and the report is sent only once.
     */
    lateinit var addWifiDevBean: AddWifiDevBean
    /**
     * 添加设备弹框
     */
    @JvmField val dialogs = ArrayList<HintDialog>(0)
    /**
     * 计时器
     */
    @JvmField val timer = ElapsedTimer()

    /**
     * 显示当前编辑对话框
     *
     * @param iotId iot id
     * @param value 当前值
     */
    override fun onDeviceError(iotId: String, id: String, value: String) {
        // The "[name]" placeholder in the enter-value hint is replaced with the device-name label.
        // The same text is the dialog hint and the toast EditConfirmListener shows on empty input.
        val param1 = TextManager.getText(StringKey.DEVICE_NAME)
        val param2 = TextManager.getText(StringKey.ENTER_VALUE_HINT).replace("[name]", param1)
        val builder = EditDialog.DialogBuilder(requireHostContext())
        builder.dialog.titleView.text = TextManager.getText(StringKey.ADD_DEVICE)
        builder.setHint(param2)
        builder.setAllowedChars()
        builder.setText(value)
        builder.disableCancel()

        // The save action goes through EditConfirmListener, which rejects an empty name and
        // otherwise asks the presenter to rename iotId/id.
        builder.setConfirmListener(TextManager.getText(StringKey.BUTTON_SAVE_TEXT), EditConfirmListener(
            param2, this, iotId, id
        ))
        // Cancel skips naming and navigates after delayNavigate's 500 ms delay, passing iotId as
        // the MID.
        builder.setCancelListener(TextManager.getText(StringKey.BUTTON_CANCEL_TEXT)) { delayNavigate(iotId, "") }
        // Kept in editDialog so onDestroy can dismiss it if it is still showing.
        editDialog = builder.dialog
        editDialog?.show()
    }

    /** Dialog 重置
     * @param iotId iot id
     */
    override fun onAddDeviceFailed(iotId: String) {
        // Dialogs tagged with the failed iotId go back to two-button mode. Clearing selectedId
        // re-enables list taps, because onItemClick only starts an add while selectedId is empty.
        dialogs.filter { it.tag == iotId }.forEach {
            it.singleButtonMode = false
        }
        selectedId = ""
    }

    /** 处理返回事件 按下返回按钮 显示弹窗
     * @param keyCode   按键值
     * @param event     按键事件
     * @return ret      true:已处理  false:未处理
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is consumed (returns true) and opens a stop confirmation instead of leaving
        // directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            val builder = HintDialog.DialogBuilder(requireHostContext())
            builder.setConfirmListener(TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)) { dialog ->
                synchronized(addWifiDevBean) {
                    // isSuc is 2 on this stop path and 1 in onDeviceAdded. Whichever path takes
                    // the lock first sends the report and sets isSend, so the other path skips it.
                    if (!addWifiDevBean.isSend) {
                        addWifiDevBean.scanDuration = countDownProgress.elapsedTime
                        addWifiDevBean.isSuc = 2
                        UdpUtils.sendUdpMessage(addWifiDevBean.toString())
                        addWifiDevBean.isSend = true
                    }
                }
                // Provisioning is stopped and reset before any found device is contacted.
                requirePresenter().stop()
                requirePresenter().reset()
                // If devices were found, all of them get sendToDevices with no selected device and
                // an empty home id before the follow-up runnable runs. With an empty list,
                // AddMainDeviceDelayedTask is posted on the UI thread instead.
                if (devices.size != 0) {
                    requirePresenter().sendToDevices(null, "", devices)
                    dialog.dismiss()
                    val runnable = androidx.activity.UiActionRunnable(this, 18)
                    Thread(runnable).start()
                } else {
                    dialog.dismiss()
                    val activity2 =
                        ReactViewUtils.getHomGarActivity(this@AddMainDeviceFragment)
                    activity2?.runOnUiThread(AddMainDeviceDelayedTask(this, 1))
                }
            }
            // fitHintGravity returns the built dialog, which is stored in stopDialog for onDestroy
            // to dismiss.
            builder.setSingleButtonText(TextManager.getText(StringKey.ADD_DEVICE_STOP_HINT))
            stopDialog = builder.fitHintGravity(false)
            stopDialog?.show()
            return true
        }
        return false
    }

    /**
     * 添加设备回调
     * @param MID       设备MID
     * @param iotId     iot id
     */
    override fun onDeviceAdded(MID: String, iotId: String) {
        // May be null when the MID is unknown to Business. The report then records model code 0.
        val mainDevice: MainDevice? = Business.getMainDevice(MID)
        synchronized(addWifiDevBean) {
            if (!addWifiDevBean.isSend) {
                addWifiDevBean.scanDuration = countDownProgress.elapsedTime
                addWifiDevBean.isSuc = 1
                addWifiDevBean.addModelCode = mainDevice?.modelCode ?: 0
                UdpUtils.sendUdpMessage(addWifiDevBean.toString())
                addWifiDevBean.isSend = true
            }
        }
        // 保存当前wifi的密码
        var wifiInfo: String by PreferenceDelegate("wifi_$ssid", "")
        wifiInfo = password
        requirePresenter().stop()
        // A copy is used so that removing the selected device does not change the list the adapter
        // displays. The selected device goes with the home id, and the rest go as the other
        // devices.
        val deviceBeans = devices.clone() as ArrayList<DeviceBean>
        deviceBeans.remove(selectedDevice!!)
        requirePresenter().sendToDevices(
            selectedDevice,
            Business.mHome!!.hid,
            deviceBeans
        )
        countDownProgress.stopCountdown()
        // gatewayExists is set in showDevice when the found device was already in the home's
        // device list. In that case a toast is shown and navigation follows without naming.
        // Otherwise the naming dialog task runs on a new thread.
        if (gatewayExists) {
            ToastUtil.showShortToast(TextManager.getText(StringKey.ADD_DEVICE_EXIST_GATEWAY))
            delayNavigate(MID, "")
        } else {
            val runnable =
                MainDeviceNameDialogTask(this, mainDevice, MID, iotId, 0)
            Thread(runnable).start()
        }
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_add_gateway
    }

    override fun initData() {
        // Opens the same stop confirmation as the back key, but confirmation is handled by
        // AddMainDeviceConfirmAction.
        backButton.setClick {
            val builder = HintDialog.DialogBuilder(requireHostContext())
            builder.setConfirmListener(
                TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                AddMainDeviceConfirmAction(this)
            )
            builder.setSingleButtonText(TextManager.getText(StringKey.ADD_DEVICE_STOP_HINT))
            stopDialog = builder.fitHintGravity(false)
            stopDialog?.show()
        }

        // The adapter is created in initView, so initView must run before initData or this
        // lateinit access throws.
        adapter.itemClickListener = object : FoundDeviceAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                if (isFragmentActive()) {
                    synchronized(selectedId) {
                        // Only one add runs at a time: taps are ignored until onAddDeviceFailed
                        // clears selectedId.
                        if (selectedId == "") {
                            selectedDevice = devices[position]
                            selectedId = selectedDevice!!.iotId
                            var s: String? = null
                            val model = GlobalModelUtils.findModelByModelName(
                                selectedDevice?.model
                            )
                            // The display name prefers the global model's displayModel when it is
                            // non-empty and otherwise falls back to the raw model name. For
                            // example, a blank displayModel gives device.model.
                            val str = model?.displayModel
                            if (str != null && str.length > 0) {
                                s = model.displayModel
                            } else {
                                s = selectedDevice?.model
                            }
                            val home = Business.mHome!!
                            // Sends the display name together with the raw model name;
                            // Business.mHome must be non-null here.
                            requirePresenter().addDevice(
                                home.hid,
                                s ?: "",
                                selectedDevice!!.iotId,
                                selectedDevice!!.model
                            )
                        }
                    }
                }
            }
        }
    }

    override fun initView() {
        // The presenter is created here and gets this fragment as its view; onResume re-attaches
        // the view.
        presenter = DeviceNetworkPresenter()
        requirePresenter().view = this
        loadingIcon = requireView().findViewById(R.id.ivLoading)
        deviceRecyclerView = requireView().findViewById(R.id.rvDevice)
        countDownProgress = requireView().findViewById(R.id.countDownProgress)
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        subTitleView = requireView().findViewById(R.id.tvSubTitle)
        hintView = requireView().findViewById(R.id.tvHint)
        foundView = requireView().findViewById(R.id.tvFound)

        deviceRecyclerView.layoutManager = LinearLayoutManager(requireHostContext())
        // Item changes use the custom slide-fade animator: 300 ms for adds and changes, 100 ms for
        // moves.
        deviceRecyclerView.itemAnimator = SlideFadeItemAnimator()
        deviceRecyclerView.itemAnimator?.let {
            it.addDuration = 300L
            it.moveDuration = 100L
            it.changeDuration = 300L
        }

        // The spinner rotates 3600000 degrees over 10000000 ms, which is 0.36 degrees per ms, or
        // one turn per second, around the view's centre. It repeats without end.
        val rotateAnimation = RotateAnimation(
            0.0f,
            3600000f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        rotateAnimation.duration = 10000000
        rotateAnimation.interpolator = LinearInterpolator()
        rotateAnimation.repeatCount = -1
        rotateAnimation.repeatMode = Animation.RESTART
        loadingIcon.startAnimation(rotateAnimation)

        // The adapter wraps the devices list itself, so changes to devices show up in the list
        // view.
        adapter = FoundDeviceAdapter(requireHostContext(), devices)
        deviceRecyclerView.adapter = adapter
        // Sets a 120000 ms countdown. The empty lambda passed below means nothing extra happens
        // when it ends.
        countDownProgress.countdownTime = 120000L
        timer.start()

        countDownProgress.startCountdown {  }

        //设备搜索
        if (RequestCounter.getInstance().count != 0) {
            val networkPresenter = requirePresenter()
            // 绑定本地UDP端口，端口被占用时递增重试
            var bound = false
            networkPresenter.stopped = false
            // Under the presenter lock, the loop tries multicastPort and increments it after any
            // exception until a UdpSocketServer is built. For example, if port p fails, p+1 is
            // tried.
            synchronized(networkPresenter.lock) {
                while (!bound) {
                    try {
                        val port = networkPresenter.multicastPort
                        networkPresenter.udpServer = UdpSocketServer(HomgarApp.getAppContext(), port)
                        bound = true
                    } catch (e: Exception) {
                        networkPresenter.multicastPort++
                    }
                }
            }
            // The ErrorHandler observable runs on io with results delivered on main, and it is
            // disposed automatically along with the view.
            ObservableCreate(ErrorHandler(networkPresenter, 4))
                .compose(RxScheduler.Obs_local_io_main())
                .`as`(networkPresenter.view!!.bindAutoDispose())
                .subscribe(PresenterResponseHandler(networkPresenter, 9), RequestResultCallback(networkPresenter, 14))

            // 走配网流程
            val port = networkPresenter.multicastPort
            // Ref holders let the codes built inside the synchronized block be handed to
            // UpdateDispatcher. Both codes use the port bound above.
            val localTaskRef = Ref.ObjectRef<ApSettingsCode>()
            val paramsTaskRef = Ref.ObjectRef<BroadcastDataCode>()
            synchronized(networkPresenter.lock) {
                networkPresenter.uspClient = CommandSender()
                localTaskRef.element = ApSettingsCode(localIp, port, bssid, ssid, password)
                val params = BroadcastDatumCode(password, ssid, bssid, localIp, port)
                paramsTaskRef.element = BroadcastDataCode(params)
            }
            // UpdateDispatcher receives both codes and follows the same io-to-main, auto-disposed
            // pipeline.
            ObservableCreate(UpdateDispatcher(networkPresenter, localTaskRef, paramsTaskRef, 1))
                .compose(RxScheduler.Obs_local_io_main())
                .`as`(networkPresenter.view!!.bindAutoDispose())
                .subscribe(ResultConsumer(1), ResultConsumer(6))

            // BLE配网
            val bleConfigurator = BleManager(
                BleDatumCode(password, ssid, bssid, localIp, networkPresenter.multicastPort)
            )
            // The BLE configurator uses the same credentials and bound port. It is stored on the
            // presenter so later sendModeCommand calls in showDevice can reach it.
            networkPresenter.bleController = bleConfigurator
            bleConfigurator.callback = DeviceLinkListener(networkPresenter)
            // The contains checks keep the scan and connection listeners from being registered
            // twice; the data listener is added without such a check.
            if (!bleConfigurator.bleManager.scanListeners.contains(bleConfigurator.scanListener)) bleConfigurator.bleManager.scanListeners.add(bleConfigurator.scanListener)
            val bleManager = bleConfigurator.bleManager
            val stateListener = bleConfigurator.stateListener
            if (!bleManager.connectionListeners.contains(stateListener)) {
                bleManager.connectionListeners.add(stateListener)
            }
            bleConfigurator.bleManager.addDataListener(bleConfigurator.dataListener)
            // Sets state 1 first, then starts a watchdog thread and keeps it in the configurator's
            // thread field.
            bleConfigurator.setState(1)
            bleConfigurator.WatchdogThread().also { bleConfigurator.thread = it }.start()
            // A global BLE device mode flag is set to 1 for this flow.
            BleDevice.bleDeviceMod = 1
        }

    }

    /**
     * An EventBus subscriber. It reacts only to BLE_SMART_CONFIG_FAIL messages for which
     * matchesMode("msg", "single") is false.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (!msg.matchesMode("msg", "single")
            && msg.action == Action.BLE_SMART_CONFIG_FAIL) {
            // data1 must be an AddScanDevBean, or the cast throws. Its result is merged into the
            // report.
            val scanDevBean = msg.data1 as AddScanDevBean
            addWifiDevBean.updateAddScanDevs(scanDevBean)
            // When no IDs were found, or when devices has entries, only the mapped error text is
            // shown through DeferredUiRunnable. For example, an empty foundIds list always takes
            // this path.
            if (foundIds.isEmpty() || devices.isNotEmpty()) {
                val errCode = scanDevBean.errCode
                val errText = TextManager.getAddDeviceErrText(errCode)
                val activity = ReactViewUtils.getHomGarActivity(this)
                activity?.runOnUiThread(DeferredUiRunnable(this, 19, errText))
                return
            }
            // Otherwise the spinner is stopped and hidden.
            loadingIcon.clearAnimation()
            loadingIcon.visibility = View.INVISIBLE
            // Removes each entry whose iotId matches selectedId. After a removal, continue skips
            // the increment, because the next entry has shifted into the same index.
            if (selectedId != "") {
                var index = 0
                while (index < devices.size) {
                    val it: DeviceBean = devices[index]
                    if (it.iotId == selectedId) {
                        devices.remove(it)
                        continue
                    }
                    index++
                }
            }
            requirePresenter().stop()
            // Remaining devices are contacted with no selected device and an empty home id, and a
            // follow-up runs on a new thread. With none left, the UI-thread callback receives the
            // scan result instead.
            if (devices.size != 0) {
                requirePresenter().sendToDevices(null, "", devices)
                val runnable = DispatchRunnable(this, 18, scanDevBean)
                Thread(runnable).start()
                return
            }
            if (isFragmentActive()) {
                val activity2 = ReactViewUtils.getHomGarActivity(this)
                activity2?.runOnUiThread(
                    CallbackRunnable(
                        this,
                        14,
                        scanDevBean
                    )
                )
            }
        }
    }

    /**
     * 添加新设备回调
     * @param device 设备
     */
    override fun showDevice(device: DeviceBean) {
        // Devices reported once the countdown's elapsedTime reaches 120 are ignored.
        if (countDownProgress.elapsedTime >= 120L) {
            return
        }
        // BLE devices log both their BLE and Wi-Fi MAC addresses.
        if (device.isBle) {
            val sb =
                java.lang.StringBuilder("找到蓝牙设备：ble mac").append(device.bleMac)
                    .append(", wifi mac: ")
            sb.append(device.wifiMac)
            Logger.logError(logTag, sb.toString())
        }
        Logger.logError(logTag, device.toString())
        //处理设备类型的问题
        val model = GlobalModelUtils.findModelByModelName(device.model)
        // A model name that is unknown, or whose model code is not a known model, is logged and
        // the device is dropped.
        if (model != null) {
            if (!GlobalModelUtils.isKnownModel(model.modelCode)) {
                Logger.logError(logTag, "找到不支持型号：" + device.model)
                return
            }
        } else {
            Logger.logError(logTag, "找到不支持型号：" + device.model)
            return
        }
        Logger.logError(logTag, "找到型号：" + device.model)
        // True when filtering is off, or when any of the config's model codes resolves to a model
        // with this device's name. With filtering on and no config, the result is false.
        val foundDevice = !needFilter
                || config?.allModelCodes
            ?.any { GlobalModelUtils.findModelByModelCode(it)?.model == device.model } == true
        // Every supported device is recorded in the report, including ones the filter rejects. The
        // flag is 1 for BLE and 0 otherwise.
        addWifiDevBean.updateAddScanDevs(AddScanDevBean(device.model, device.iotId, if (device.isBle) 1 else 0, true))

        if (foundDevice) {
            var exists = false
            // This local devices shadows the field. It is Business's home device list, used to
            // tell whether this iotId is already bound.
            val home = Business.mHome
            if (home != null) {
                val devices = Business.deviceList
                val msg = "deviceList:" + devices.size
                Logger.logError(logTag, msg)
                if (devices.isNotEmpty()) {
                    exists = devices.any { it.iotId == device.iotId }
                }
            }
            // An already-bound device is selected and marks gatewayExists. It then gets a
            // retry-connect thread over Wi-Fi or mode 1 over BLE, and DispatchTask runs on a new
            // thread.
            if (exists) {
                gatewayExists = true
                selectedDevice = device
                if (!device.isBle) {
                    Thread(RetryConnectTask(requirePresenter(), device.address, device.port)).start()
                } else {
                    requirePresenter().bleController?.sendModeCommand(1, device.bleMac)
                }
                val runnable = DispatchTask(this, 18, device)
                Thread(runnable).start()
            } else {
                // A new device gets a retry-connect thread or BLE mode 0. It is posted to the list
                // on the UI thread only if its iotId is not already in devices and the fragment is
                // active.
                if (!device.isBle) {
                    Thread(RetryConnectTask(requirePresenter(), device.address, device.port)).start()
                } else {
                    requirePresenter().bleController?.sendModeCommand(0, device.bleMac)
                }
                Logger.logError(logTag, "findDeviceSuc")
                var found = false
                for (i in 0 until devices.size) {
                    if (device.iotId == devices.get(i).iotId) {
                        found = true
                    }
                }

                if (!found && isFragmentActive()) {
                    val activity = ReactViewUtils.getHomGarActivity(this)
                    activity?.runOnUiThread(CallbackRunnable(this, 15, device))
                }
            }
        } else {
            // A device the filter rejects is sent code 1 with an empty string, by UDP address/port
            // or by BLE MAC.
            if (!device.isBle) {
                requirePresenter().startSend(1, device.port, "", device.address)
            } else {
                requirePresenter().sendBleCommand(1, "", device.bleMac)
            }
        }
    }

    /**
     * 添加之前发现的设备ID
     *
     * @param deviceId 设备ID
     */
    fun addFoundId(deviceId: String) {
        // Keeps foundIds free of duplicates.
        if (!foundIds.contains(deviceId)) {
            foundIds.add(deviceId)
        }
    }

    /**
     * 创建
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing string arguments default to "", and a missing branch, step or filter flag
        // defaults to 0 or false.
        ssid = requireArguments().getString("ssid", "")
        password = requireArguments().getString("password", "")
        bssid = requireArguments().getString("bssid", "")
        localIp = requireArguments().getString("localIP", "")
        addDeviceBranch = requireArguments().getInt("add_device_branch")
        addDeviceStep = requireArguments().getInt("add_device_step")
        config = requireArguments().getParcelable("add_device_config")
        needFilter = requireArguments().getBoolean("need_filter")
        //组装添加设备时候的数据
        val configBean = config
        if (configBean != null) {
            Logger.logError(logTag, "目标model: " + config?.model)
            // If several steps match both the step number and the branch, the loop keeps the last
            // one. With no match, or with no config, the host activity is finished. onCreate still
            // continues after that.
            val list =
                configBean.steps.filter { it.step == addDeviceStep && it.group == addDeviceBranch }
            //遍历筛选结果，取最后一个Step对象
            for (it2 in list)
            {
                currentStep = it2
            }
            if (currentStep == null) {
                val activity = ReactViewUtils.getHomGarActivity(this)
                activity?.finish()
            }
        } else {
            val activity = ReactViewUtils.getHomGarActivity(this)
            activity?.finish()
        }

        val uid = Business.UID
        val wifiEnabled = ListUtils.isWifiEnabled(requireHostContext())
        val locationPermission = IpUtils.hasLocationPermission()
        val gpsEnabled: Boolean = ListUtils.isGpsEnabled(requireHostContext())
        val bleState: Boolean
        bleState = BleHelper.provider.getInstance().isConnected()
        // The report's initial state. blePerm takes the GPS-enabled result, and groupCode falls
        // back to "" without a config.
        addWifiDevBean = AddWifiDevBean(
            UID = uid,
            type = 0,
            isWIFIOn = wifiEnabled,
            locationPerm = locationPermission,
            wifiName = ssid,
            wifiPwd = password,
            blePerm = gpsEnabled,
            isBleOn = bleState,
            groupCode = config?.model ?: ""
        )
    }

    /**
     * 恢复
     */
    override fun onResume() {
        super.onResume()
        // Re-attaches this fragment as the presenter's view every time it resumes.
        requirePresenter().view = this
        // When showTimeout is set, the timeout fragment is opened with the credentials, config,
        // branch, type 0 and the scan results collected so far.
        if (showTimeout) {
            val args = Bundle()
            args.putInt("add_device_branch", addDeviceBranch)
            args.putInt("type", 0)
            args.putString("ssid", ssid)
            args.putString("password", password)
            args.putString("bssid", bssid)
            args.putString("localIP", localIp)
            args.putParcelable("add_device_config", config)
            args.putParcelableArrayList("scanDevs", addWifiDevBean.scanDevBeans)
            val fragment = AddMainDeviceTimeoutFragment()
            fragment.arguments = args
            startFragment(fragment)
        }
        titleView.text = TextManager.getText(StringKey.ADD_DEVICE)
        foundView.text = TextManager.getText(StringKey.ADD_DEVICE_FOUND_DEVICES)
        val step = currentStep
        if (step != null) {
            val title = step.title
            // An empty step title or content falls back to the default connecting texts. Without a
            // step, the defaults are used directly.
            subTitleView.text = if (title.isEmpty()) TextManager.getText(StringKey.ADD_DEVICE_CONNECTING) else title
            val content = step.content
            hintView.text = DeviceNavigator.formatHintText(
                requireHostContext(),
                if (content.isEmpty()) TextManager.getText(StringKey.ADD_DEVICE_CONNECTING_HINT) else content
            )
        } else {
            subTitleView.text = TextManager.getText(StringKey.ADD_DEVICE_CONNECTING)
            hintView.text = DeviceNavigator.formatHintText(
                requireHostContext(),
                TextManager.getText(StringKey.ADD_DEVICE_CONNECTING_HINT)
            )
        }
    }

    /**
     * 销毁
     */
    override fun onDestroy() {
        super.onDestroy()
        // Each tracked dialog that is still showing is dismissed, cancelled and cleared. Dialogs
        // in the dialogs list are only dismissed.
        editDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                it.cancel()
                editDialog = null
            }
        }
        stopDialog?.let{
            if (it.isShowing) {
                it.dismiss()
                it.cancel()
                stopDialog = null
            }
        }
        hintDialog?.let {
            if(it.isShowing){
                it.dismiss()
                it.cancel()
                hintDialog = null
            }
        }
        dialogs.forEach { it ->
            if(it.isShowing)
                it.dismiss()
        }
        // Sets the timer's stopped flag so its loop ends.
        timer.interrupt()
    }

    /**
     * 销毁
     */
    override fun onDestroyView() {
        // The countdown and spinner belong to views, so they are stopped before the view hierarchy
        // goes away.
        countDownProgress.stopCountdown()
        loadingIcon.clearAnimation()
        super.onDestroyView()
    }

    /**
     * 延迟页面跳转
     * @param MID       设备MID
     * @param deviceId  设备id
     */
    fun delayNavigate(MID: String, deviceId: String) {
        // Posts TaskRunnable with the MID to the main looper after 500 ms; deviceId is not used.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.postDelayed(TaskRunnable(this, MID), 500L)
    }

    /** The naming dialog's actions (app.adddevice.MainDeviceRename/RefreshAction) end the add this way. */
    override fun onDeviceNamed(MID: String, deviceId: String) = delayNavigate(MID, deviceId)

    /**
     * 设备命名确认回调
     */
    class EditConfirmListener(
        private val hintText: String,
        private val fragment: AddMainDeviceFragment,
        private val iotId: String,
        private val id: String
    ) : (EditDialog, String) -> Unit {
        // An empty name shows the hint toast and leaves the dialog open. Any other value is sent
        // to the presenter, and then the dialog closes.
        override fun invoke(dialog: EditDialog, value: String) {
            if (value.isEmpty()) {
                ToastUtil.showShortToast(hintText)
            } else {
                fragment.requirePresenter().setDeviceName(iotId, id, value)
                dialog.dismiss()
            }
        }
    }

    /**
     * 计时器
     */
    inner class ElapsedTimer : Thread() {
        /**
         * Incremented after each one-second sleep, so it roughly counts the seconds since start.
         */
        var count = 0
        var stopped = false

        /**
         * 中断
         */
        override fun interrupt() {
            // stopped is set before interrupting. An interrupt during sleep is caught inside the
            // loop, and the loop then sees stopped and exits.
            this.stopped = true
            super.interrupt()
        }

        /**
         * 判断是否中断，进入主线程更新UI
         */
        override fun run() {
            // Each pass posts DispatchTask on the UI thread and sleeps 1000 ms. If the activity is
            // null, nothing is posted, but count still advances.
            super.run()
            while (!this.stopped) {
                try {
                    val activity = ReactViewUtils.getHomGarActivity(this@AddMainDeviceFragment)
                    activity?.runOnUiThread(DispatchTask(this@AddMainDeviceFragment, 19, this))
                    Thread.sleep(1000L)
                    count++
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
    }

    companion object
}
