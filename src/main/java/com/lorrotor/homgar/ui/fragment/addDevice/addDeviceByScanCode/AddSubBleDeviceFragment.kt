/*
 * Runs the Bluetooth add-or-replace flow for a device. It talks to BleService only through
 * EventBus messages, and it reaches the server through the presenter's client. onCreate reads the
 * arguments, initView starts the timeout countdown, and dealEvent handles scan, connect, attribute
 * and disconnect messages. When a device is found it is connected or replaced; when it connects,
 * an add or replace request is sent to the server. The view callbacks onDeviceAdded, onError and
 * onMessage then lead to connectDevice or startReplace. The fields bleDeviceInfo, did,
 * isConnecting, isConnected and subDeviceIsReplaced carry state between these steps.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.device.AttributeReportPresenter
import app.dispatch2.CallbackDispatcher
import app.device.DeviceResultConsumer
import app.device.mvp.BleDeviceView
import app.activity.ReactViewUtils
import app.consumer.ResultConsumer
import app.dispatch2.CallbackRunnable
import app.dispatch2.DevicePanelsRunnable
import app.dispatch2.TaskDispatcher
import app.handler.ResponseSuccessHandler
import app.helpers.runOnUiThread
import app.text.ConditionalCountdownThread
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.matchesMode
import app.ui.adapter.ViewUtilsKt.setActionAndPost
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.adddevice.DeviceTaskRunnable
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.api.http.response.RecDeviceDpModel
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.service.BleService
import com.lorrotor.homgar.ui.adapter.AddChildAdapter
import com.lorrotor.homgar.ui.widget.CountDownProgress
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import listener.bindClick

import androidx.activity.TaskRunnable
class AddSubBleDeviceFragment : BaseMvpFragment<AttributeReportPresenter>(), BleDeviceView {

    /**
     * Countdown length in seconds. initView multiplies it by 1000, so it must be set before
     * initView runs: 90 becomes 90000 ms.
     */
    public var timeoutSeconds = 90
    private lateinit var ivSubDevice: ImageView

    /**
     * "0" means a new device is being added. Any other value is the did of an existing device
     * being replaced, which changes the title and makes a found device trigger
     * BLE_EVENT_REPLACE_DEVICE.
     */
    @JvmField var deviceId = "0"
    private var model: ProductModel.DeviceModel? = null
    @JvmField var bleDeviceInfo: BleDeviceInfo? = null
    private var did: String? = null
    /**
     * When this is 1, dealEvent accepts only a found device whose did equals deviceId.
     */
    private var resetDevice = 0
    /**
     * mButType and addDeviceBranch are matched against each config step's step and group to pick
     * currentStep.
     */
    private var mButType = 0
    private var addDeviceBranch = 0

    lateinit var countDownProgress: CountDownProgress
    private lateinit var lvDevice: ListView
    /**
     * A one-shot guard shared by connectDevice and startReplace. Nothing in this class clears it,
     * so only the first of those calls does any work.
     */
    private var isConnecting = false
    private var mHintDialog: HintDialog? = null
    /**
     * Set when the flow is abandoned. onResume then pops back to AddSubBleDeviceStepFragment.
     */
    private var isStopFragment = false
    private lateinit var tvFound: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle1: TextView

    private lateinit var tvHint1: TextView
    private var deviceConfig: AddDeviceConfigBean? = null
    private var currentStep: AddDeviceStep? = null
    private var reconnectThread: ConditionalCountdownThread? = null
    /**
     * isConnected and subDeviceIsReplaced are set by BLE_RECEIVER_ATTRIBUTE_SUC and polled by
     * reconnectThread's condition.
     */
    private var isConnected = false
    private var subDeviceIsReplaced = false

    /**
     * Acts only when did was recorded earlier by onError or onMessage. When replacing, the same
     * did reconnects without the renew flag and a different did starts a replace. When adding, it
     * connects with renew set to true.
     */
    override fun onDeviceAdded(success: Boolean) {
        if (success && did != null) {
            if (deviceId != "0") {
                if (deviceId == did) {
                    connectDevice(deviceId,false)
                }else{
                    startReplace(did!!)
                }
            }else{
                connectDevice(did!!,true)
            }
        }
    }

    /**
     * Consumes the back key and asks for confirmation. On confirm it stops the countdown and scan,
     * disconnects any current device, pops the fragment and marks it stopped.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            HintDialog.DialogBuilder(appContext).apply {
                setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT))  {
                    it.dismiss()
                    countDownProgress.stopCountdown()
                    EventMsg().apply {
                        target = "BleService"
                        setActionAndPost(this, Action.BLE_EVENT_STOP_SCAN, this)
                    }
                    bleDeviceInfo?.did?.let { did ->
                        postDisconnectDevice(did)
                    }
                    popBackStack()
                    isStopFragment = true
                }
                setHintText(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_STOP_HINT))
            }.fitHintGravity(false).show()
            return true
        }
        return false
    }

    /**
     * Binds the views and picks the title by deviceId. The countdown and list adapter are set up
     * only when deviceConfig exists.
     */
    override fun initView() {
        presenter = AttributeReportPresenter()
        presenter.view = this
        ivSubDevice = requireView().findViewById(R.id.ivSubDevice)
        countDownProgress = requireView().findViewById(R.id.countDownProgress)
        lvDevice = requireView().findViewById(R.id.lvDevice)
        tvFound = requireView().findViewById(R.id.tvFound)
        val llFound: LinearLayout = requireView().findViewById(R.id.llFound)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvSubTitle1 = requireView().findViewById(R.id.tvSubTitle)
        tvHint1 = requireView().findViewById(R.id.tvHint1)
        tvTitle.text = if (deviceId == "0") {
            TextManager.TextLookup.getText(StringKey.ADD_DEVICE)
        } else {
            TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
        }
        setTextFromResult(TextManager.TextLookup, StringKey.ADD_CHILD_CONNECTING, tvSubTitle1)
        deviceConfig?.let { config ->
            model = GlobalModelUtils.findModelByModelCode(config.modelCode)
            countDownProgress.countdownTime = timeoutSeconds * 1000L
            // On expiry it leaves the screen, stops scanning and disconnects the current device,
            // as a confirmed back press does.
            countDownProgress.startCountdown {
                popBackStack()
                isStopFragment = true
                UtilityHelper.createEventMsg("BleService").let {
                    setActionAndPost(it, Action.BLE_EVENT_STOP_SCAN, it)
                }
                bleDeviceInfo?.did?.let {
                    postDisconnectDevice(it)
                }
            }
            lvDevice.adapter = AddChildAdapter(appContext)
        }
    }


    /**
     * Records did, then looks in the device's model for a data point with dpType 3 and dpCode 12.
     * Without one it goes straight to startReplace.
     */
    override fun onError(did: String) {
        this.did = did
        val device = Business.getBleSubDevice(did)
        var attribute: RecDeviceDpModel? = null
        device?.modelCode?.run {
            GlobalModelUtils.findModelByModelCode(this)?.dpList?.let {
                for (dp in it) {
                    if (dp.dpType == 3 && dp.dpCode == 12) {
                        attribute = dp
                        break
                    }
                }
            }
        }
        // Devices with this data point wait for the attribute report before continuing
        if (attribute != null) {
            // The condition lambda returns true only after the attribute report has set
            // isConnected. It then runs the retry action if the report flagged the device as
            // replaced, and startReplace otherwise. The last lambda also calls startReplace, and
            // isConnecting lets only one of these calls do any work.
            reconnectThread = ConditionalCountdownThread(3000, 500, {
                if(isConnected){
                    if(subDeviceIsReplaced){
                        appContext.runOnUiThread(SubBleDeviceConnectRetryAction(this))
                    }else{
                        startReplace(did)
                    }
                    true
                }else{
                 false
                }
            }, { startReplace(did) })
            reconnectThread?.start()
        } else {
            startReplace(did)
        }
    }

    /**
     * Mirrors onError, except that its paths end in connectDevice(did, true) or
     * SubBleDeviceConnectAction.
     */
    override fun onMessage(did: String) {
        this.did = did
        val device = Business.getBleSubDevice(did)
        var attribute: RecDeviceDpModel? = null
        device?.modelCode?.run {
            GlobalModelUtils.findModelByModelCode(this)?.dpList?.let {
                for (dp in it) {
                    if (dp.dpType == 3 && dp.dpCode == 12) {
                        attribute = dp
                        break
                    }
                }
            }
        }
        // Devices with this data point wait for the attribute report before continuing
        if (attribute != null) {
            reconnectThread = ConditionalCountdownThread(3000, 500, {
                if(isConnected){
                    if(subDeviceIsReplaced){
                        appContext.runOnUiThread(SubBleDeviceConnectAction(this))
                    }else{
                        connectDevice(did,true)
                    }
                    true
                }else false
            }, { connectDevice(did,true)})
            reconnectThread?.start()
        } else {
            connectDevice(did,true)
        }
    }

    /**
     * Asks BleService to delete the device with the reported did.
     */
    override fun onBleDeviceInfo(info: BleDeviceInfo) {
        UtilityHelper.createEventMsg("BleService").let {
            it.action = Action.BLE_EVENT_DELETE_DEVICE
            it.data1 = info.did
            EventBus.getDefault().post(it)
        }
    }

    /**
     * Messages matching mode "msg"/"multi" are treated as broadcasts. Any other message is handled
     * only if its target equals the did of the device currently held.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEvent(msg: EventMsg) {
        if (matchesMode(msg, "msg", "multi")) {
            when (msg.action) {
                Action.BLE_RECEIVER_FOUND_DEVICE -> {
                    val info = msg.data1 as BleDeviceInfo
                    // A device is skipped when its model code is not in the config list and either
                    // this is an add or its pCode differs from the model's. For example, during a
                    // replace, a device with a matching pCode passes even if its modCode is
                    // unlisted.
                    if (!deviceConfig!!.allModelCodes.contains(info.modCode) && (deviceId == "0" || model!!.pCode != info.pCode)) return
                    if (resetDevice == 1 && info.did != deviceId) return
                    // Only the first accepted device is kept. Later ones are ignored until a
                    // disconnect or connect failure clears bleDeviceInfo.
                    if (bleDeviceInfo == null) {
                        bleDeviceInfo = info
                        if (deviceId != "0") {
                            UtilityHelper.createEventMsg("BleService").let {
                                it.action = Action.BLE_EVENT_REPLACE_DEVICE
                                it.data1 = bleDeviceInfo!!.did
                                EventBus.getDefault().post(it)
                            }
                        } else {
                            UtilityHelper.createEventMsg("BleService").let {
                                it.action = Action.BLE_EVENT_CONNECT_DEVICE
                                it.data1 = bleDeviceInfo!!.did
                                EventBus.getDefault().post(it)
                            }
                        }
                    }
                }

                // Only the held device's disconnect clears it and restarts the scan. Disconnects
                // of other dids are ignored.
                Action.BLE_RECEIVER_DISCONNECTED_DEVICE_SUC -> {
                    val disDid = msg.data1 as String
                    if (disDid == bleDeviceInfo?.did) {
                        bleDeviceInfo = null
                        startScan()
                    }
                }
                // Bluetooth is off. The countdown stops and a non-cancelable dialog appears at
                // most once at a time. Confirming leaves the screen.
                Action.BLE_RECEIVER_NO_OPEN,Action.BLE_RECEIVER_NOTIFY_NO_OPEN -> {
                    if(mHintDialog == null || mHintDialog?.isShowing == false){
                        countDownProgress.stopCountdown()
                        mHintDialog = HintDialog.DialogBuilder(appContext).apply {
                            dialog.setCancelable(false)
                            setSingleButtonListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                                it.dismiss()
                                popBackStack()
                                isStopFragment = true
                            }
                            setHintText(TextManager.TextLookup.getText(StringKey.BLE_DISABLE_HINT))
                        }.fitHintGravity(false)
                        mHintDialog?.show()
                    }
                }
                else -> {}
            }
        } else {
            if(bleDeviceInfo?.did == msg.target){
                when (msg.action) {
                    // The connect message replaces the held info. When replacing, the same did
                    // just reconnects. A different did is sent to replaceBleSubDevice, with
                    // beReplacedSid taken from the old sub device.
                    Action.BLE_RECEIVER_DEVICE_CONNECT -> {
                        Logger.info(logTag, "Device BLE_RECEIVER_DEVICE_CONNECT Send")
                        val info = msg.data1 as BleDeviceInfo
                        bleDeviceInfo = info
                        if (deviceId != "0") {
                            if (deviceId == info.did) {
                                connectDevice(deviceId,false)
                                return
                            }
                            val subDevice = Business.getBleSubDevice(deviceId)
                            val jsonObject = JSONObject()
                            jsonObject.put("beReplacedSid", subDevice?.sid)
                            jsonObject.put("hid", info.homeId)
                            jsonObject.put("did", info.did)
                            // A missing modCode is sent as the string "0".
                            jsonObject.put("modelCode", (info.modCode ?: 0).toString())
                            jsonObject.put("mac", info.bleDevice.bluetoothDevice.address)
                            jsonObject.put("hardwareVersion", info.hardwareCode ?: 0)
                            val body = jsonObject.toString()
                                .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                            // The subscription is bound to the view's lifecycle, and the success
                            // and error handlers receive the presenter and the connected info.
                            configuration(presenter.client.replaceBleSubDevice(body))
                                .`as`(presenter.view!!.bindLifecycle())
                                .subscribe(ResponseSuccessHandler(presenter, 1, info), CallbackDispatcher(presenter, 2, info))
                        } else {
                            // When adding, models flagged isMainDevice go to addBleMainDevice with
                            // mac1, soft1Ver and transportVersion "1". All other models go to
                            // addBleSubDevice.
                            val modelCode = info.modCode ?: 0
                            val search = GlobalModelUtils.findModelByModelCode(modelCode)
                            if (search != null && search.isMainDevice) {
                                val jsonObject = JSONObject()
                                jsonObject.put("hid", info.homeId)
                                jsonObject.put("did", info.did)
                                jsonObject.put("modelCode", (info.modCode ?: 0).toString())
                                jsonObject.put("mac1", info.bleDevice.bluetoothDevice.address)
                                jsonObject.put("soft1Ver", info.softwareVer ?: 0)
                                jsonObject.put("hardwareVersion", info.hardwareCode ?: 0)
                                jsonObject.put("transportVersion", "1")
                                val body = jsonObject.toString()
                                    .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                                configuration(presenter.client.addBleMainDevice(body))
                                    .`as`(presenter.view!!.bindLifecycle())
                                    .subscribe(TaskDispatcher(presenter, 3, info), CallbackDispatcher(presenter, 2, info))
                            } else {
                                val jsonObject = JSONObject()
                                jsonObject.put("hid", info.homeId)
                                jsonObject.put("did", info.did)
                                jsonObject.put("modelCode", (info.modCode ?: 0).toString())
                                jsonObject.put("mac", info.bleDevice.bluetoothDevice.address)
                                jsonObject.put("softVer", info.softwareVer ?: 0)
                                val body = jsonObject.toString()
                                    .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                                configuration(presenter.client.addBleSubDevice(body))
                                    .`as`(presenter.view!!.bindLifecycle())
                                    .subscribe(DeviceResultConsumer(presenter, 0, info), ResultConsumer(presenter, 9, info))
                            }
                        }
                    }

                    // The attribute report unblocks reconnectThread's condition. The data2 flag
                    // becomes subDeviceIsReplaced, and the attribute list is copied onto the held
                    // info, if there is one.
                    Action.BLE_RECEIVER_ATTRIBUTE_SUC -> {
                        val info = msg.data1 as BleDeviceInfo
                        val flag = msg.data2 as Boolean
                        isConnected = true
                        subDeviceIsReplaced = flag
                        bleDeviceInfo?.attributeList = info.attributeList
                    }
                    // On a failed connection it disconnects, forgets the device and scans again
                    // for another unpaired device.
                    Action.BLE_RECEIVER_CONNECT_DEVICE_FAIL -> {
                        bleDeviceInfo?.did?.let {
                            postDisconnectDevice(it)
                        }
                        bleDeviceInfo = null
                        startScan()
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Guarded by isConnecting. A did known as a main device runs TaskRunnable on the UI thread and
     * DevicePanelsRunnable on a new thread. Otherwise the sub device, which may be null, goes to
     * DeviceTaskRunnable. isShowRenew is passed through unchanged.
     */
    fun connectDevice(did:String,isShowRenew:Boolean){
        if(!isConnecting){
            isConnecting = true
            Business.getMainDeviceByDid(did)?.let {
                //主设备重连
                ReactViewUtils.getHomGarActivity(this)?.runOnUiThread(TaskRunnable(this, 12))
                Thread(DevicePanelsRunnable(this, it, isShowRenew, 1)).start()
            } ?: let {
                //子设备重连
                val subDevice = Business.getBleSubDevice(did)
                ReactViewUtils.getHomGarActivity(this)?.runOnUiThread(androidx.activity.UiActionRunnable(this, 19))
                Thread(DeviceTaskRunnable(this, subDevice, isShowRenew, 0)).start()
            }
        }
    }


    /**
     * Reads the flow arguments; device_id defaults to "0" and resetDevice to 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addDeviceBranch = requireArguments().getInt("add_device_branch")
        mButType = requireArguments().getInt("add_device_step")
        deviceConfig = requireArguments().getParcelable("add_device_config")
        deviceId = requireArguments().getString("device_id", "0")
        resetDevice = requireArguments().getInt("resetDevice", 0)
        if(deviceId != "0"){
            Business.getBleSubDevice(deviceId)?.modelCode
        }
        // forEach keeps overwriting currentStep, so the last step matching both step and group
        // wins: if two match, the second is used. Without a config, the hosting activity is
        // finished.
        deviceConfig?.run {
            steps.filter{
                it.step == mButType && it.group == addDeviceBranch
            }.forEach { currentStep = it }
            Logger.info(logTag,"目标model: ${deviceConfig?.model}")
        } ?:let {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
    }

    /**
     * Scanning is stopped here only in add mode. Any showing dialog is closed, and reconnectThread
     * is interrupted and dropped.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (deviceId == "0") {
            UtilityHelper.createEventMsg("BleService").let {
                setActionAndPost(it, Action.BLE_EVENT_STOP_SCAN, it)
            }
        }
        if (mHintDialog?.isShowing == true) {
            mHintDialog!!.dismiss()
            mHintDialog!!.cancel()
            mHintDialog = null
        }
        reconnectThread?.interrupt()
        reconnectThread = null
    }

    /**
     * Rebinds the presenter's view and pops back if the flow was abandoned. It shows the current
     * step's text and image, falling back to the model's realImage when the step image is null or
     * empty.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        if(isStopFragment){
            popBackStack(AddSubBleDeviceStepFragment::class.java)
        }
        currentStep?.run {
            tvHint1.text = this.content
            // This return leaves onResume, so no image is loaded without a context.
            if (appContext==null || ivSubDevice.context == null)return
            image?.takeIf { it.isNotEmpty() }?.run {
                Glide.with(appContext).checkLoad(currentStep?.image).skipMemoryCache(true).into(ivSubDevice)
            } ?: let {
                Glide.with(appContext).checkLoad(model?.realImage).skipMemoryCache(true).into(ivSubDevice)
            }
        }
    }

    /**
     * Does the same as the back key, but keeps the dialog in mHintDialog so onDestroy can dismiss
     * it.
     */
    override fun initData() {
        btnBack.bindClick {
            mHintDialog = HintDialog.DialogBuilder(appContext).apply {
                setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                    it.dismiss()
                    UtilityHelper.createEventMsg("BleService").let {
                        setActionAndPost(it, Action.BLE_EVENT_STOP_SCAN, it)
                    }
                    countDownProgress.stopCountdown()
                    bleDeviceInfo?.did?.let {
                        postDisconnectDevice(it)
                    }
                    popBackStack()
                    isStopFragment = true
                }
                setHintText(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_STOP_HINT))
            }.fitHintGravity(false)
            mHintDialog?.show()
        }
    }

    override fun getLayoutId2(): Int = R.layout.fragment_add_sub_ble_device

    /**
     * Asks BleService to disconnect the given did.
     */
    private fun postDisconnectDevice(did : String){
        UtilityHelper.createEventMsg("BleService").let {
            it.action = Action.BLE_EVENT_DISCONNECT_DEVICE
            it.data1 = did
            EventBus.getDefault().post(it)
        }
    }

    /**
     * Shares the isConnecting guard with connectDevice. It runs ReplaceSuccessCallback on the UI
     * thread, then CallbackRunnable on a new thread.
     */
    fun startReplace(did:String){
        if(!isConnecting){
            isConnecting = true
            appContext.runOnUiThread(ReplaceSuccessCallback)
            Thread(CallbackRunnable(this, 16, did)).start()
        }
    }

    /**
     * Restarts scanning in the Unpaired mode.
     */
    private fun startScan() {
        UtilityHelper.createEventMsg("BleService").let {
            it.action = Action.BLE_EVENT_START_SCAN
            it.data3 = BleService.ScanMode.Unpaired
            EventBus.getDefault().post(it)
        }
    }
}
