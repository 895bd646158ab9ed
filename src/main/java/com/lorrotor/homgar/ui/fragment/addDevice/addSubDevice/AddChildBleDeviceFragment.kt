/*
 * Runs the screen that finds a Bluetooth child device for the main device given by the "MID"
 * argument and either adds it or puts it in place of the child given by "device_id". It never
 * calls BleService directly: it posts EventMsg objects over EventBus, and scan, connect, attribute
 * and server results come back through dealEvent on the main thread. addType decides what happens
 * to the first matching device found: it is connected, replaced, or registered through the gateway
 * API. Completion can wait on a CheckTimer until an attribute read has been reported, and
 * addInProgress lets only one completion path run. A 90-second countdown, the back key and the
 * back button all leave through popBackStack or by finishing the activity.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addSubDevice

import android.view.Gravity
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.activity.ReactViewUtils
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.bean.BleSubDeviceBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.service.BleService
import com.lorrotor.homgar.ui.widget.CountDownProgress
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import contract.AddChildBleView
import helper.CheckTimer
import common.HintTextProvider
import app.text.Logger
import text.StringKey
import model.DeviceModels
import com.lorrotor.homgar.constant.ProductModel.DeviceModel
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.runOnUiThread
import org.json.JSONObject
import presenters.AddChildBlePresenter
import common.ToastHolder
import listener.bindClick
import app.text.TextManager

/**
 * Flow for adding or replacing a Bluetooth sub-device of a main device.
 */
class AddChildBleDeviceFragment : BaseMvpFragment<AddChildBlePresenter>(), AddChildBleView {

    /**
     * Default for resetDeviceFlag; only the value 1 narrows scan results to the device whose did
     * equals deviceId.
     */
    companion object {
        const val DEFAULT_FLAG = 0
    }

    /* ------------------------------------------------------------------ */
    /* Mutable state                                                       */
    /* ------------------------------------------------------------------ */
    private var mainDeviceId: String = ""

    /**
     * Child product to look for, read from the "data" argument; initViews leaves the screen when
     * it is missing, and the later `!!` uses depend on that.
     */
    private var productInfo: DeviceModel? = null
    /**
     * Read from "type". Values 1, 2 and 5 get the add title. On a scan match, 1 connects, 3
     * replaces and 5 registers through the gateway. On exit, 2 and 4 stop through the presenter.
     */
    private var addType: Int = 1
    /**
     * "0" means no existing child is involved; any other value is the did of the child being
     * replaced and is compared with found and connected dids.
     */
    private var deviceId: String = "0"
    /**
     * Read from the "resetDevice" argument in initViews.
     */
    private var resetDeviceFlag: Int = DEFAULT_FLAG
    /**
     * Device currently being handled. While it is non-null, further scan matches are ignored, and
     * its did filters the per-device events in dealEvent. It is cleared on disconnect or connect
     * failure so that a new scan can pick another device.
     */
    private var bleDeviceInfo: BleDeviceInfo? = null
    /**
     * Last did reported by the presenter or an event; onAddCheckResult reads it to decide how to
     * finish.
     */
    private var pendingDid: String? = null

    private var hintDialog: HintDialog? = null
    /**
     * Set to true once UPDATE_ADD_DEVICE has registered a child, so a countdown that ends after
     * that closes the activity.
     */
    private var finishOnExit = false          // finish the activity instead of returning to the guide screen
    /**
     * Set each time this screen pops back; onResume uses it to pop to the guide screen again.
     */
    private var guideShown = false
    /**
     * Copied from data2 of BLE_RECEIVER_ATTRIBUTE_SUC. When true, the timers in onDeviceDetected
     * and onDeviceAttached end without starting completion.
     */
    private var waitReportWater = false
    /**
     * Set only by BLE_RECEIVER_ATTRIBUTE_SUC and polled by every CheckTimer here; nothing in this
     * class resets it.
     */
    private var alreadyReadWater = false
    private lateinit var backButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var subTitleView: TextView
    private lateinit var hintView: TextView
    private lateinit var countDownView: CountDownProgress
    private lateinit var deviceImageView: ImageView
    /**
     * Stays 0 unless a timer runs out: 1 after the add wait, 2 after the replace wait. Here it is
     * only logged.
     */
    private var overtimeReadWater = 0
    /**
     * Guard so that the add/replace completion runs only once.
     */
    private var addInProgress = false

    /**
     * Countdown length in seconds; initViews turns 90 into 90000 ms.
     */
    private var countdownSeconds = 90

    override fun getLayoutId() = R.layout.fragment_add_ble_device

    /* ------------------------------------------------------------------ */
    /* Overrides                                                          */
    /* ------------------------------------------------------------------ */

    override fun initViews() {
        // The presenter gets this fragment as its view here, and onResume sets it again after the
        // fragment returns.
        presenter   = AddChildBlePresenter().apply { view = this@AddChildBleDeviceFragment }
        backButton  = requireView().findViewById(R.id.btnBack)
        titleView   = requireView().findViewById(R.id.tvTitle)
        val searchLayout: ConstraintLayout = requireView().findViewById(R.id.lySearch)
        hintView      = requireView().findViewById(R.id.tvHint1)
        countDownView = requireView().findViewById(R.id.countDownProgress)
        deviceImageView = requireView().findViewById(R.id.ivSubDevice)
        /* ---------------- Arguments ---------------- */
        deviceId         = requireArguments().getString("device_id", "0")
        // getInt falls back to 0, which picks the displacement title and none of the type-specific
        // branches.
        addType          = requireArguments().getInt   ("type")
        mainDeviceId     = requireArguments().getString("MID", "")
        // When the model is missing, the screen pops at once and the rest of setup is skipped, so
        // productInfo is non-null everywhere after this point.
        val productModel = requireArguments().getParcelable<DeviceModel>("data")
        val ok           = productModel != null
        productInfo      = productModel
        if (!ok) {
            popBackStack()
            return
        }

        // Read only after the product check passes.
        resetDeviceFlag = requireArguments().getInt("resetDevice", DEFAULT_FLAG)

        // Types 1, 2 and 5 show the add title; every other value, including 3 and 4, shows the
        // displacement title.
        val title =
            if (addType == 1 ||
                addType == 2 ||
                addType == 5)
                TextManager.TextLookup.getText(StringKey.ADD_CHILD_TITLE)
            else
                TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)

        titleView.text = title
        subTitleView = requireView().findViewById(R.id.tvSubTitle)
        subTitleView.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_CONNECTING)

        /* ---------------- Common UI text ---------------- */
        val mainDevice = Business.getMainDevice(mainDeviceId)

        // Either lookup can return null; orEmpty then passes an empty name to HintTextProvider
        // instead of failing.
        val mainDeviceModel  = GlobalModelUtils.findModel(mainDevice?.modelCode)
        val productDeviceModel = GlobalModelUtils.findChildProductByModelCode(productInfo!!.modelCode)

        hintView.text = HintTextProvider.format(
            mainDeviceModel?.name.orEmpty(),
            productDeviceModel?.name.orEmpty()
        )
        // The image loads only when the model is found; Glide shows the default device image while
        // loading.
        val model2 = GlobalModelUtils.findModelByCode(productInfo!!.modelCode)
        model2?.let { info ->
            Glide.with(this).checkLoad(info.imageUrl).placeholder(R.mipmap.img_device_default).into(deviceImageView)
        }
        // 90 s × 1000 = 90000 ms, converted to Long for the widget.
        countDownView.countdownTime = (countdownSeconds * 1000).toLong()
        // When the countdown ends, the screen is left first, then scanning stops and the device
        // being handled (if any) is disconnected.
        countDownView.setOnFinishListener {
            if (finishOnExit) ReactViewUtils.getHomGarActivity(this)?.finish()
            else { popBackStack(AddChildBleDeviceGuideFragment::class.java); guideShown = true }
            EventBus.getDefault().post(EventMsg().apply {
                target = "BleService"
                action = Action.BLE_EVENT_STOP_SCAN
            })
            bleDeviceInfo?.did?.let { disconnectDevice(it) }
        }
    }

    /**
     * Stops only the countdown before leaving. The confirm dialogs also stop the scan and
     * disconnect, and onDestroy stops the scan for types other than 2 and 4.
     */
    override fun onBackPressed() {
        countDownView.stop()
        if (finishOnExit) ReactViewUtils.getHomGarActivity(this)?.finish()
        else { popBackStack(AddChildBleDeviceGuideFragment::class.java); guideShown = true }
    }

    /**
     * Presenter callback. A false result, or no pending did, does nothing. With no existing child,
     * the pending device is added (addOnly true). If the pending did equals deviceId, it completes
     * with addOnly false. Otherwise it starts adding the new did. Example: deviceId "A1", did "A1"
     * → handleAddSuccess("A1", false).
     */
    override fun onAddCheckResult(result: Boolean) {
        val did = pendingDid
        if (!result || did == null) return
        if (deviceId != "0") {
            if (deviceId == did) handleAddSuccess(deviceId, false)
            else startAddDevice(did)
        } else {
            handleAddSuccess(did, true)
        }
    }

    /**
     * Completion for adds. The addInProgress check, shared with startAddDevice, lets only the
     * first call through. It shows the success text, then hands the stored sub-device to
     * presenter.addSubDevice on a new thread.
     */
    fun handleAddSuccess(did: String, addOnly: Boolean) {
        if (addInProgress) return
        addInProgress = true
        Logger.logError(TAG, "addSuc isAlreadyReadWater=$alreadyReadWater,isOvertimeReadWater=$overtimeReadWater")
        // Posted to the UI thread because callers include CheckTimer callbacks as well as
        // main-thread event handlers.
        getAttachedContext().runOnUiThread {
            val text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_CHILD_SUC)
            // Shows the toast only while an app activity is counted and the text is non-empty; the
            // shared ToastHolder cancels any earlier toast so toasts don't queue up.
            if (HomgarApp.instance.activityCount > 0 && text.isNotEmpty()) {
                ToastHolder.toast?.cancel()
                ToastHolder.toast = Toast.makeText(HomgarApp.context(), text, Toast.LENGTH_SHORT)
                ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                ToastHolder.toast?.show()
            }
        }
        // Passed to the presenter as returned, even if the lookup finds nothing.
        val bleDevice = Business.getBleSubDevice(did)
        Thread({presenter.addSubDevice(bleDevice,addOnly)}).start()
    }

    /* ---------- Helpers ---------- */

    fun disconnectDevice(disconnectDid: String) {
        // BleService picks the message by its "BleService" target; data1 carries the did to
        // disconnect.
        val evt = EventMsg().apply {
            target = "BleService"
            action = Action.BLE_EVENT_DISCONNECT_DEVICE
            data1  = disconnectDid
        }
        EventBus.getDefault().post(evt)
    }

    /**
     * Completion for replacements. It has no addInProgress guard and no UI-thread hop, so each
     * call shows the text and starts presenter.replaceDone on a new thread.
     */
    fun showReplaceSuccess() {
        val text = TextManager.TextLookup.getText(StringKey.REPLACE_DEVICE_CHILD_SUC)
        if (HomgarApp.instance.activityCount > 0 && text.isNotEmpty()) {
            ToastHolder.toast?.cancel()
            ToastHolder.toast = Toast.makeText(HomgarApp.context(), text, Toast.LENGTH_SHORT)
            ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
            ToastHolder.toast?.show()
        }
        Thread({presenter.replaceDone()}).start()
    }

    /**
     * Shares the addInProgress guard with handleAddSuccess, so whichever runs first wins. The
     * toast here uses the replace-success text.
     */
    fun startAddDevice(did: String) {
        if (addInProgress) return
        addInProgress = true
        getAttachedContext().runOnUiThread {
            val text = TextManager.TextLookup.getText(StringKey.REPLACE_DEVICE_CHILD_SUC)
            if (HomgarApp.instance.activityCount > 0 && text.isNotEmpty()) {
                ToastHolder.toast?.cancel()
                ToastHolder.toast = Toast.makeText(HomgarApp.context(), text, Toast.LENGTH_SHORT)
                ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                ToastHolder.toast?.show()
            }
        }
        Thread({presenter.startAdd(did)}).start()
    }

    /**
     * data3 tells BleService to look only for unpaired devices.
     */
    fun startBleScan() {
        EventBus.getDefault().post(EventMsg().apply {
            target = "BleService"
            action = Action.BLE_EVENT_START_SCAN
            data3 = BleService.ScanType.Unpaired
        })
    }

    /**
     * Records the did, then looks up the product model's attribute with type 3 and code 12. If the
     * device or attribute is missing, completion runs at once.
     */
    override fun onDeviceDetected(did: String) {
        pendingDid = did
        val bleDevice   = Business.getBleSubDevice(did)
        val attr        = bleDevice?.let {
            GlobalModelUtils.findModelByCode(bleDevice.modelCode)
                ?.attributes?.firstOrNull { it.type == 3 && it.code == 12 }
        }

        when {
            /* No water attribute to wait for */
            attr == null -> handleAddSuccess(did, true)

            /* Wait until the water attribute has been read */
            attr != null -> {
                // shouldEnd returns true once the attribute flag is set, which ends the wait.
                // onTimeout completes the add anyway, so the flow goes on even if no read is ever
                // reported.
                CheckTimer(
                    duration = 3000,
                    step     = 500,
                    shouldEnd = {
                        if (alreadyReadWater) {
                            if (waitReportWater) {
                                getAttachedContext().runOnUiThread {}
                            } else {
                                handleAddSuccess(did, true)
                            }
                            // Logs both flags once the wait has ended on the read flag.
                            Logger.logError(TAG, "WaitTimerUtils isAlreadyReadWater=$alreadyReadWater,isWaitReportWater=$waitReportWater")
                            true
                        } else false
                    },
                    onTimeout = { handleAddSuccess(did, true) }
                ).start()
            }
        }
    }

    /**
     * Same attribute check as onDeviceDetected, but it goes through startAddDevice, so this path
     * and the detect path guard each other through addInProgress.
     */
    override fun onDeviceAttached(did: String) {
        pendingDid = did
        val bleDevice = Business.getBleSubDevice(did)
        val attr      = bleDevice?.let {
            GlobalModelUtils.findModelByCode(bleDevice.modelCode)
                ?.attributes?.firstOrNull { it.type == 3 && it.code == 12 }
        }
        when {
            // If the device or model lookup returns null, attr is null too and the add starts
            // without waiting.
            attr == null -> startAddDevice(did)
            attr != null -> {
                // Same 3000/500 wait as in onDeviceDetected. On timeout the add starts anyway.
                CheckTimer(
                        duration = 3000,
                        step     = 500,
                        shouldEnd = {
                            if (alreadyReadWater) {
                                if (waitReportWater) {
                                    getAttachedContext().runOnUiThread {}
                                } else {
                                    startAddDevice(did)
                                }
                                true
                            } else false
                        },
                        onTimeout = { startAddDevice(did) }
                ).start()
            }
        }
    }

    /**
     * All BLE and server notifications arrive here on the main thread. Messages targeted at
     * "multi" are broadcasts; UPDATE_ADD_DEVICE and DISPLACEMENT_SUB_DEVICE are matched by action;
     * everything else must target the did of the current device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEvent(msg: EventMsg) {
        when {
            msg.target == "multi" -> {
                when (msg.action) {
                    Action.BLE_RECEIVER_FOUND_DEVICE -> {
                        // data1 is cast without a check; a message of another shape would throw
                        // here.
                        val foundDevice = msg.data1 as BleDeviceInfo
                        // Accepted codes are the product's modes list when it is non-empty,
                        // otherwise just its modelCode. Example: modes [7, 8] accepts modCode 8,
                        // and null modes with modelCode 7 accepts only 7.
                        val modes = productInfo!!.modes
                        val productModelCode =
                            if (modes != null && modes.isNotEmpty()) productInfo!!.modes!!.toTypedArray()
                            else arrayOf(productInfo!!.modelCode)
                        // A code mismatch is still accepted during a replacement if the device's
                        // pCode equals the product's parentCode; on a plain add (deviceId "0") it
                        // is rejected.
                        if (!productModelCode.contains(foundDevice.modCode)) {
                            if (deviceId == "0") return
                            val pCode = foundDevice.pCode
                            if (pCode == null || productInfo!!.parentCode != pCode) return
                        }
                        // With resetDeviceFlag 1, only the device whose did equals deviceId
                        // passes; any other flag passes every matching device.
                        if (resetDeviceFlag != 1 || foundDevice.did == deviceId) {
                            // Only the first match is taken. Types 2 and 4 fall through the when
                            // below, so they only store the device.
                            if (bleDeviceInfo == null) {
                                bleDeviceInfo = foundDevice
                                when (addType) {
                                    1 -> EventBus.getDefault().post(EventMsg().apply {
                                        target = "BleService"
                                        action = Action.BLE_EVENT_CONNECT_DEVICE; data1 = bleDeviceInfo!!.did
                                    })
                                    3 -> EventBus.getDefault().post(EventMsg().apply {
                                        target = "BleService"
                                        action = Action.BLE_EVENT_REPLACE_DEVICE; data1 = bleDeviceInfo!!.did
                                    })
                                    // The `!!` on modCode and did throws if the scan result lacks
                                    // either value.
                                    5 -> {
                                        val child = BleSubDeviceBean(
                                            foundDevice.bleDevice.bluetoothDevice.address,
                                            foundDevice.modCode!!,
                                            foundDevice.did!!
                                        )
                                        // Scanning stops before the server request so no further
                                        // matches are taken.
                                        EventBus.getDefault().post(EventMsg().apply {
                                            target = "BleService"
                                            action = Action.BLE_EVENT_STOP_SCAN
                                        })
                                        val gatewayPresenter = presenter
                                        // The request body holds the main device id, the child did
                                        // and its model code.
                                        val jsonObject = JSONObject()
                                        jsonObject.put("mid", mainDeviceId)
                                        jsonObject.put("did", child.did)
                                        jsonObject.put("modelCode", child.modelCode)
                                        val body = jsonObject.toString()
                                            .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                                        // Success and failure both go to the presenter; the
                                        // subscription is bound through the view's
                                        // bindAutoDispose.
                                        gatewayPresenter.apiService.addBleDeviceForGateway(body).configuration()
                                            .`as`(gatewayPresenter.view!!.bindAutoDispose())
                                            .subscribe(
                                                { gatewayPresenter.onGatewayDeviceAdded(child, it) },
                                                { gatewayPresenter.onRequestError(it) }
                                            )
                                    }
                                }
                            }
                        }
                    }
                    // Only a disconnect of the current device clears it and restarts the scan, so
                    // another match can be picked up.
                    Action.BLE_RECEIVER_DISCONNECTED_DEVICE_SUC -> {
                        val disconnectedDid = msg.data1 as String
                        if (disconnectedDid == bleDeviceInfo?.did) {
                            bleDeviceInfo = null
                            startBleScan()
                        }
                    }
                    // Shown when Bluetooth is off. The isShowing check keeps a second dialog from
                    // stacking on the first. The dialog cannot be cancelled, so the user must
                    // confirm, which pops the screen.
                    Action.BLE_RECEIVER_NOTIFY_NO_OPEN, Action.BLE_RECEIVER_NO_OPEN ->
                        if (hintDialog?.isShowing != true) {
                            countDownView.stop()
                            HintDialog.DialogBuilder(getAttachedContext())
                                .apply {
                                    dialog.setCancelable(false)
                                    setSingleButton(
                                        TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
                                    ) { shownDialog ->
                                        shownDialog.dismiss()
                                        popBackStack(); guideShown = true
                                    }
                                    setMessage(TextManager.TextLookup.getText(StringKey.BLE_DISABLE_HINT))
                                }
                                .apply { hintDialog = create(); hintDialog?.show() }
                        }
                    else -> Unit
                }
            }
            msg.action == Action.UPDATE_ADD_DEVICE -> {
                Logger.logError(TAG, "UPDATE_ADD_DEVICE")
                // data1 is the registered child returned by the server.
                val subDevice = msg.data1 as SubDevice
                val addDevice = Business.getMainDevice(mainDeviceId)
                val subs = addDevice?.subDevices
                if (!subs.isNullOrEmpty()) {
                    // Appends only when no entry matches on pcode, addr and did together. An empty
                    // or null list is replaced with a new list holding just this child. If the
                    // main device is not found, nothing is stored.
                    if (subs.none { it.pcode == subDevice.pcode && it.addr == subDevice.addr && it.did == subDevice.did })
                        addDevice?.subDevices?.add(subDevice)
                } else {
                    addDevice?.subDevices = arrayListOf(subDevice)
                }
                pendingDid = subDevice.did
                // Asks the room screen to reload its devices.
                EventBus.getDefault().post(EventMsg().apply {
                    target = "RoomFragment"
                    action = Action.UPDATE_ROOM_DEVICES
                })
                // Same type 3 / code 12 attribute check, done on the server's child model code.
                val bleDevice = GlobalModelUtils.findModelByCode(subDevice.modelCode)
                val attr = bleDevice?.attributes?.firstOrNull { it.type == 3 && it.code == 12 }
                if (attr != null) {
                    // From here on, a countdown that runs out closes the activity.
                    finishOnExit = true
                    // Waits with duration 5000 and step 500 for the attribute flag. On timeout it
                    // marks overtimeReadWater 1 and completes anyway. A null did becomes an empty
                    // string.
                    CheckTimer(
                        duration = 5000,
                        step = 500,
                        shouldEnd = {
                            if (alreadyReadWater) {
                                handleAddSuccess(subDevice.did ?: "", true)
                                true
                            } else false
                        },
                        onTimeout = { overtimeReadWater = 1; handleAddSuccess(subDevice.did ?: "", true) }
                    ).start()
                } else {
                    // No attribute to wait for. The handler already runs on the main thread, so
                    // the toast is shown directly and onAddDone starts without going through the
                    // addInProgress guard.
                    val text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_CHILD_SUC)
                    if (HomgarApp.instance.activityCount > 0 && text.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(
                            HomgarApp.context(),
                            text,
                            Toast.LENGTH_SHORT
                        )
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    countDownView.stop()
                    finishOnExit = true
                    Thread({presenter.onAddDone(subDevice)}).start()
                }
            }
            // Refreshes the home screen first, then reads the new did from data3 and the new model
            // code from data4.
            msg.action == Action.DISPLACEMENT_SUB_DEVICE -> {
                Logger.logError(TAG, "DISPLACEMENT_SUB_DEVICE")
                EventBus.getDefault().post(EventMsg().apply {
                    target = "HomeFragment"
                    action = Action.UPDATE_HOME
                })
                val newDid        = msg.data3 as String
                val newModelCode  = msg.data4 as Int?
                pendingDid        = newDid

                // The old child record, when found and a real deviceId is set, is repointed to the
                // new did and stored back. BleService is then told to delete the old did.
                val oldBean = Business.getSubDeviceByDID(mainDeviceId, deviceId)
                if (deviceId != "0" && oldBean != null) {
                    oldBean.did = newDid
                    Business.getMainDevice(mainDeviceId)?.setSubDevice(oldBean)
                    EventBus.getDefault().post(EventMsg().apply {
                        target = "BleService"
                        action = Action.BLE_EVENT_DELETE_DEVICE; data1 = deviceId
                    })
                }

                // A null model code is looked up as 0.
                val bleDevice = GlobalModelUtils.findModelByCode(newModelCode ?: 0)
                val attr = bleDevice?.attributes?.firstOrNull { it.type == 3 && it.code == 12 }
                if (attr != null) {
                    // Waits like the add path. On timeout it only marks overtimeReadWater 2 and
                    // refreshes home, without showing replace success.
                    CheckTimer(
                        duration = 5000,
                        step = 500,
                        shouldEnd = {
                            if (alreadyReadWater) {showReplaceSuccess(); true} else false
                        },
                        onTimeout = {
                            overtimeReadWater = 2
                            EventBus.getDefault().post(EventMsg().apply {
                                target = "HomeFragment"
                                action = Action.UPDATE_HOME
                            })
                        }
                    ).start()
                } else showReplaceSuccess()
            }
            else -> {
                // Per-device events count only when their target equals the did of the current
                // device; all others are dropped.
                val center = bleDeviceInfo
                if (center?.did != msg.target) return
                when (msg.action) {
                    // A failed connect disconnects, clears the current device and rescans, so a
                    // later scan result can be picked up.
                    Action.BLE_RECEIVER_CONNECT_DEVICE_FAIL -> {
                        bleDeviceInfo?.did?.let { disconnectDevice(it) }
                        bleDeviceInfo = null
                        startBleScan()
                    }
                    Action.BLE_RECEIVER_DEVICE_CONNECT -> {
                        Logger.info(TAG, "Device BLE_RECEIVER_DEVICE_CONNECT Send")
                        // The connected copy replaces the stored device.
                        val device = msg.data1 as BleDeviceInfo
                        bleDeviceInfo = device
                        // For type 3, reconnecting to the same did completes at once with addOnly
                        // false; a different did goes to presenter.replaceDevice. All other types
                        // go to presenter.connect.
                        if (addType == 3) {
                            if (deviceId == device.did) handleAddSuccess(deviceId, false)
                            else presenter.replaceDevice(device,deviceId)
                        } else presenter.connect(device)
                    }
                    Action.BLE_RECEIVER_ATTRIBUTE_SUC -> {
                        // Setting both flags here is what lets the waiting CheckTimers end. The
                        // stored device takes the new attribute list.
                        val newDevice     = msg.data1 as BleDeviceInfo
                        val water = msg.data2 as Boolean
                        alreadyReadWater = true
                        waitReportWater = water
                        bleDeviceInfo?.let { it.attributeList = newDevice.attributeList }
                    }
                    else -> Unit
                }
            }
        }
    }

    /* ---------------- Dialog back-key ---------------- */

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Any back key shows a confirm dialog and is consumed by returning true, whether or not
        // the user confirms; other keys return false and pass on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            HintDialog.DialogBuilder(getAttachedContext()).apply {
                setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) { dialog ->
                    dialog.dismiss()
                    // Types 2 and 4 hand stopping to the presenter and keep its disposable. Other
                    // types stop the countdown and scan, disconnect, and pop back.
                    if (addType == 2 || addType == 4) {
                        disposable = presenter.stopAddDevice(mainDeviceId)
                    } else {
                        countDownView.stop()
                        EventBus.getDefault().post(EventMsg().apply {
                            target = "BleService"
                            action = Action.BLE_EVENT_STOP_SCAN
                        })
                        bleDeviceInfo?.did?.let { disconnectDevice(it) }
                        popBackStack(); guideShown = true
                    }
                }
                setMessage(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_STOP_HINT))
            }.apply { hintDialog = create(); hintDialog?.show() }
            return true
        }
        return false
    }

    /* ------------------------------------------------------------------ */
    /* Misc utilities                                                     */
    /* ------------------------------------------------------------------ */

    override fun onResume() {
        // Sets the view again on the presenter; if this screen had already left once, it pops to
        // the guide screen.
        super.onResume()
        presenter.view = this
        if (guideShown) popBackStack(AddChildBleDeviceGuideFragment::class.java)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Types 2 and 4 leave scanning running here; they stop through presenter.stopAddDevice
        // instead.
        if (addType != 2 && addType != 4)
            EventBus.getDefault().post(EventMsg().apply {
                target = "BleService"
                action = Action.BLE_EVENT_STOP_SCAN
            })
    }

    override fun onDeviceRemoved(delRemoveDevice: BleDeviceInfo) {
        // Forwards the removed device's did to BleService for deletion.
        EventBus.getDefault().post(EventMsg().apply {
            target = "BleService"
            action = Action.BLE_EVENT_DELETE_DEVICE; data1 = delRemoveDevice.did
        })
    }

    override fun onAddDeviceCleared() {
    }

    /**
     * The back button shows the same confirm dialog and runs the same exit steps as the back key.
     */
    override fun bindListeners() {
        backButton.bindClick {
            HintDialog.DialogBuilder(getAttachedContext())
                .apply {
                    setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) { dialog ->
                        dialog.dismiss()
                        if (addType == 2 || addType == 4) {
                            disposable = presenter.stopAddDevice(mainDeviceId)
                        } else {
                            countDownView.stop()
                            EventBus.getDefault().post(EventMsg().apply {
                                target = "BleService"
                                action = Action.BLE_EVENT_STOP_SCAN
                            })
                            bleDeviceInfo?.did?.let { disconnectDevice(it) }
                            popBackStack(); guideShown = true
                        }
                    }
                    setMessage(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_STOP_HINT))
                }
                .apply { hintDialog = create(); hintDialog?.show() }
        }
    }
}
