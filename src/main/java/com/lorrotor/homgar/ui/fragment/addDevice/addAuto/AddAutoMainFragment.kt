/*
 * Runs a screen that adds found BLE devices one at a time. Devices arrive in foundDevice from
 * EventBus found-device events, or from a bulk reply requested in initView, and are shown through
 * deviceAdapter. Taps and Wi-Fi or gateway replies put positions into waitAddList. startNextAdd
 * pops the head into addNowPosition and starts either a BleManager link for gateway entries or a
 * BleService connect for the others, along with a countdown. Presenter callbacks and dealEvent
 * write results into the entry's errorCode, clear addNowPosition and call startNextAdd again.
 * Because addNowPosition is only set when it is null, at most one entry is in progress. Leaving
 * stops scanning, may open the single connected device, and finishes the activity.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addAuto

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.RelativeSizeSpan
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddScanDevBean
import com.lorrotor.homgar.bean.BleAutoDeviceBean
import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.service.BleService
import com.lorrotor.homgar.ui.widget.dialog.BleDeviceAddTypeDialog
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import app.device.BleDevicePresenter
import app.device.mvp.BleAutoDeviceView
import app.ui.adapter.AddAutoMainDeviceAdapter
import app.text.TextManager
import text.StringKey
import app.text.ConditionalCountdownThread
import app.text.Logger
import app.text.PreferenceDelegate
import listener.bindClick
import app.helpers.getHomGarActivity
import theme.ThemeColors
import navigation.DeviceNavigator
import permission.PermissionHelper
import wifi.WifiUtils
import network.IpUtils
import app.addauto.listeners.AddDeviceAction
import app.addauto.listeners.BleSearchCallback
import ble.BleDatumCode
import ble.BleManager
import java.util.ArrayList
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Serves as the BleAutoDeviceView of its own BleDevicePresenter. initView creates the presenter
 * and binds it, and onResume binds it again.
 */
class AddAutoMainFragment : BaseMvpFragment<BleDevicePresenter>(), BleAutoDeviceView {

    /**
     * These lateinit views are assigned in initView. initView must therefore run before initData
     * binds clicks on them, or the first access throws.
     */
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnSave: ImageButton
    private lateinit var tvAllDeviceNum: TextView
    private lateinit var tvAllDeviceHint: TextView
    private lateinit var ivWait: ImageView
    private lateinit var btnAddAll: TextView
    private lateinit var lvDevice: ListView

    /**
     * Built in initView over foundDevice. The fragment redraws single rows with updateItem(bean,
     * position, state), using state values 1, 2, 3, 6 and 7.
     */
    lateinit var deviceAdapter: AddAutoMainDeviceAdapter

    /**
     * Used only for gateway entries. startNextAdd opens a new link only while this is null. The
     * success, error, cancel, removal and disconnect paths release it and set it back to null so
     * the next gateway can connect.
     */
    @JvmField var bleConnection: BleManager? = null
    /**
     * Holds the positions chosen by the last Add-all tap. They are kept so that a later
     * AUTO_RECEIVE_WIFI_INFO reply with position -1 can queue the same set once Wi-Fi credentials
     * exist.
     */
    private var addAllList: ArrayList<Int> = arrayListOf()
    /**
     * A FIFO of foundDevice indices waiting to be added, read from index 0. It is also the lock
     * object for startNextAdd and for the disconnect handler. Most insert points check contains()
     * first so a position is not queued twice.
     */
    var waitAddList: ArrayList<Int> = arrayListOf()
    /**
     * Every other field refers to entries by their index here. This class only appends to the list
     * and never removes from it, so stored positions stay valid.
     */
    @JvmField val foundDevice = arrayListOf<BleAutoDeviceBean>()

    /**
     * Holds the index of the entry being added, or null when idle. While it is non-null,
     * startNextAdd starts nothing new, and back, save and the back key ask for confirmation before
     * leaving.
     */
    @JvmField var addNowPosition: Int? = null
    /**
     * The countdown for the entry in progress. It is interrupted before each new start, when the
     * queue empties, and in onDestroy.
     */
    private var addTimer: ConditionalCountdownThread? = null
    /**
     * The error dialog shown by the row listener's onAddError. It is kept so that a newer error
     * closes the older dialog instead of stacking on top of it.
     */
    @JvmField var hintDialog: HintDialog? = null

    /**
     * Wi-Fi credentials given for Add-all (position -1). startNextAdd copies them into any gateway
     * entry whose own ssid or password is empty.
     */
    private var savedSsid = ""
    private var savedPwd = ""

    private lateinit var addAnimation: RotateAnimation
    /**
     * Set from the "target" argument in onCreate. When it is non-empty, initView asks that
     * receiver to send back all devices it has already found.
     */
    private var target: String = ""
    /**
     * A latch so that a burst of no-permission or Bluetooth-off events fails the current entry
     * only once. BLE_RECEIVER_BLUETOOTH_STATE sets it again.
     */
    private var canShowBleHint = true
    /**
     * Resolved at the end of initView and used as the confirm button colour in the exit dialogs.
     */
    private var whiteColor = 0

    override fun getLayoutId(): Int {
        return R.layout.fragment_add_auto_main
    }

    /**
     * Binds the three buttons and the adapter row listener. It reads deviceAdapter and the view
     * fields, so initView has to run before it.
     */
    override fun initData() {
        // If an add is running, the user must confirm before leaving. In both branches
        // disconnectSingleDevice runs before closeFragment.
        btnBack.bindClick {
            if (addNowPosition != null) {
                val builder = HintDialog.DialogBuilder(mContext)
                builder.setHintText(TextManager.getText(StringKey.AUTO_PAIRING_ADDING_EXIT_HINT))
                builder.setConfirmListenerWithColor(
                    TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    whiteColor
                ) {
                    disconnectSingleDevice()
                    closeFragment()
                }
                builder.fitHintGravity(true).show()
            } else {
                disconnectSingleDevice()
                closeFragment()
            }
        }
        // Uses the same confirm guard as back, but leaving goes through finishAddingDevices, which
        // may open the one connected device and then finishes the activity.
        btnSave.bindClick {
            if (addNowPosition != null) {
                val builder = HintDialog.DialogBuilder(mContext)
                builder.setHintText(TextManager.getText(StringKey.AUTO_PAIRING_ADDING_EXIT_HINT))
                builder.setConfirmListenerWithColor(
                    TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    whiteColor
                ) {
                    //退出
                    finishAddingDevices()
                }
                builder.fitHintGravity(true).show()
            } else {
                finishAddingDevices()
            }
        }
        // Selects every row with a null errorCode that is not already queued. Example: four rows
        // with errorCode [null, 1, null, null] and waitAddList [3] give addAllList [0, 2].
        btnAddAll.bindClick {
            addAllList.clear()
            var gwExist = false
            for (position in foundDevice.indices) {
                val data = foundDevice[position]
                if (data.errorCode == null && !waitAddList.contains(position)) {
                    if (data.isGateWay) {
                        gwExist = true
                    }
                    addAllList.add(position)
                }
            }
            // If any selected entry is a gateway, Wi-Fi credentials are needed first. The Wi-Fi
            // screen opens with position -1, and the queue is filled later from addAllList when
            // the reply arrives.
            if (gwExist) {
                val bundle = Bundle().apply { putInt("position", -1) }
                startFragment(AddAutoWifiFragment().apply {
                    arguments = bundle
                })
                return@bindClick
            }
            // Every queued row, including ones queued earlier, is redrawn with state 2.
            // startNextAdd then redraws the head with state 3.
            waitAddList.addAll(addAllList)
            for (i in waitAddList) {
                deviceAdapter.updateItem(
                    foundDevice[i],
                    i,
                    2
                )
            }
            startNextAdd()
        }
        deviceAdapter.listener = object : AddAutoMainDeviceAdapter.OnDeviceActionListener {
            // Handles a row's add tap in one of three ways. Gateways first ask for Wi-Fi and are
            // queued when the reply arrives. Direct gateways are queued at once. Other entries may
            // first be offered an existing main device to attach to.
            override fun onAddClick(position: Int) {
                //添加绑定
                val data = foundDevice[position]
                if (data.isGateWay) {
                    val bundle = Bundle().apply { putInt("position", position) }
                    startFragment(AddAutoWifiFragment().apply {
                        arguments = bundle
                    })
                    return
                }
                if (data.isDirectGateWay) {
                    waitAddList.add(position)
                    deviceAdapter.updateItem(
                        data,
                        position,
                        2
                    )
                    startNextAdd()
                    return
                }
                // A row that is already queued skips the matching step and only reaches the redraw
                // and startNextAdd below.
                if (!waitAddList.contains(position)) {
                    val arr = ArrayList<MainDevice>()
                    // A missing modCode is looked up as 0. Only main devices in
                    // Business.deviceList that isDeviceMatch accepts for this model are collected.
                    val modCode = data.bleDeviceInfo.modCode ?: 0
                    val model = GlobalModelUtils.findModelByModelCode(modCode)
                    for (mainItem in Business.deviceList) {
                        if (model != null && GlobalModelUtils.isDeviceMatch(
                                mainItem,
                                model
                            )
                        ) {
                            arr.add(mainItem)
                        }
                    }
                    // model!! cannot fail here, because items are only added when model is
                    // non-null. With a match, GatewayChoiceCallback takes over and the row is not
                    // queued in this method.
                    if (arr.isNotEmpty()) {
                        //有可以绑定的网关，弹出对话框
                        val builder = BleDeviceAddTypeDialog.DialogBuilder(mContext)
                        builder.setSelectListener(
                            GatewayChoiceCallback(data, this@AddAutoMainFragment, position, arr, model!!)
                        )
                        builder.dialog.show()
                        return
                    }
                    waitAddList.add(position)
                }
                // For a repeat tap on a queued row, this only redraws it. startNextAdd does
                // nothing while another add is running.
                deviceAdapter.updateItem(
                    data,
                    position,
                    2
                )

                startNextAdd()
            }

            // Cancel is ignored for rows with errorCode 6, 7 or 8. Otherwise the error is cleared.
            // For the row in progress the link is torn down (BleManager for gateways, a BleService
            // delete by did for the rest) and the queue moves on. Any other row is just taken out
            // of the queue.
            override fun onCancelClick(position: Int) {
                //取消添加
                val data = foundDevice[position]
                when (data.errorCode) {
                    6, 7, 8 -> {
                        return
                    }
                    else -> {}
                }
                data.errorCode = null
                if (addNowPosition != null && position == addNowPosition) {
                    if (data.isGateWay) {
                        bleConnection?.let { BleManager.release(it) }
                        bleConnection = null
                    } else {
                        val msgCmd = EventMsg()
                        msgCmd.setTarget("BleService")
                        msgCmd.setAction(Action.BLE_EVENT_DELETE_DEVICE)
                        msgCmd.setData1(data.bleDeviceInfo.did)
                        EventBus.getDefault().post(msgCmd)
                    }
                    addNowPosition = null
                    startNextAdd()
                } else {
                    if (waitAddList.contains(position)) {
                        // Kotlin maps this remove(Int) call to removal by value, not by index, so
                        // the position number itself is removed from the queue.
                        waitAddList.remove(position)
                    }
                }
                // The row is redrawn with state 1 in both branches. Its errorCode is now null, so
                // Add-all and updateDeviceCount treat it as addable again.
                deviceAdapter.updateItem(
                    data,
                    position,
                    1
                )
            }

            // errCode 4 and 5 get their own title and fallback text; any other value, null
            // included, gets the generic failure text. The fallback is only written when errorMsg
            // is empty, so a message set by a failure path is kept.
            override fun onAddError(errCode: Int?, position: Int) {
                //配网失败
                val data = foundDevice[position]
                val dialogTitle = when (errCode) {
                    4 -> {
                        TextManager.getText(StringKey.AUTO_PAIRING_FAIL_WEAK_SIGNAL)
                    }
                    5 -> {
                        TextManager.getText(StringKey.AUTO_PAIRING_ADD_TIMEOUT)
                    }
                    else -> {
                        TextManager.getText(StringKey.AUTO_PAIRING_ADD_FAIL)
                    }
                }
                if (data.errorMsg.isEmpty()) {
                    val msg = when (errCode) {
                        4 -> {
                            TextManager.getText(StringKey.AUTO_PAIRING_FAIL_WEAK_SIGNAL_HINT)
                        }
                        5 -> {
                            TextManager.getText(StringKey.AUTO_PAIRING_ADD_TIMEOUT_HINT)
                        }
                        else -> {
                            TextManager.getText(StringKey.UNKNOWN_ERROR)
                        }
                    }
                    data.errorMsg = msg
                }
                // A visible earlier dialog is closed and dropped. A hidden one fails the next
                // check and is simply replaced.
                hintDialog?.let {
                    if (it.isShowing) {
                        it.dismiss()
                        it.cancel()
                        hintDialog = null
                    }
                }
                if (hintDialog == null || !hintDialog!!.isShowing) {
                    hintDialog = null
                    val builder = HintDialog.DialogBuilder(mContext)
                    builder.setTitle(dialogTitle)
                    builder.setHintText(data.errorMsg)
                    builder.setSingleButtonListener(
                        TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)
                    ) {
                        hintDialog?.dismiss()
                    }
                    hintDialog = builder.fitHintGravity(false)
                    hintDialog?.show()
                }
            }

            // Asks for a name, prefilled with getDeviceName(). The "[name]" placeholder in the
            // hint is replaced with the title text. The dialog is built with disableCancel, and
            // Save and Cancel go to EditNameConfirm and ResetDeviceName with this row's bean.
            override fun onAddSuccess(position: Int) {
                val data = foundDevice[position]
                val defaultName = data.getDeviceName()
                val title = TextManager.getText(StringKey.DEVICE_NAME)
                val hint = TextManager.getText(StringKey.ENTER_VALUE_HINT)
                    .replace("[name]", title)
                val builder = EditDialog.DialogBuilder(mContext)
                builder.dialog.tvTitle.text = title
                builder.setHint(hint)
                builder.setAllowedChars()
                builder.setText(defaultName)
                builder.disableCancel()
                builder.setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_SAVE_TEXT),
                    EditNameConfirm(hint, defaultName, this@AddAutoMainFragment, data)
                )
                builder.setCancelListener(
                    TextManager.getText(StringKey.BUTTON_CANCEL_TEXT),
                    ResetDeviceName(data, this@AddAutoMainFragment)
                )
                builder.dialog.show()
            }
        }
    }

    /**
     * Creates and binds the presenter and looks up the views. The adapter is built over the same
     * foundDevice list that dealEvent appends to.
     */
    override fun initView() {
        mPresenter = BleDevicePresenter()
        presenter.mView = this
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSave = requireView().findViewById(R.id.btnSave)
        tvAllDeviceNum = requireView().findViewById(R.id.tvAllDeviceNum)
        tvAllDeviceHint = requireView().findViewById(R.id.tvAllDeviceHint)
        ivWait = requireView().findViewById(R.id.ivWait)
        btnAddAll = requireView().findViewById(R.id.btnAddAll)
        lvDevice = requireView().findViewById(R.id.lvDevice)

        tvTitle.text = TextManager.getText(StringKey.ADD_DEVICE)
        tvAllDeviceHint.text = TextManager.getText(StringKey.AUTO_PAIRING_DEVICE_BEING_ADDED)

        deviceAdapter = AddAutoMainDeviceAdapter(mContext, foundDevice)
        lvDevice.adapter = deviceAdapter

        // Spins ivWait while an add runs. 3,600,000 degrees over 10,000,000 ms is 0.36 degrees per
        // ms, which is one full turn per second, and the infinite repeat keeps it going.
        addAnimation = RotateAnimation(
            0f,
            360 * 10000f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        addAnimation.duration = 10000000
        addAnimation.interpolator = LinearInterpolator()
        addAnimation.repeatCount = Animation.INFINITE
        addAnimation.repeatMode = Animation.RESTART
        // The Add-all label covers its whole text with a span that draws it in theme colour 1
        // without an underline.
        val spanText = SpannableStringBuilder(TextManager.getText(StringKey.AUTO_PAIRING_ADD_ALL))
        spanText.setSpan(object : RelativeSizeSpan(1f) {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = ThemeColors.getColor(mContext, 1)
                ds.isUnderlineText = false
            }
        }, 0, spanText.length, 0)
        btnAddAll.text = spanText

        // Asks the named receiver for its earlier results. dealEvent handles the reply when it is
        // addressed to TAG with BLE_RECEIVER_ALL_FOUND_DEVICE.
        if (target.isNotEmpty()) {
            val msgCmd = EventMsg()
            msgCmd.setTarget(target)
            msgCmd.setAction(Action.BLE_RECEIVER_ALL_FOUND_DEVICE)
            msgCmd.setData1(TAG)
            EventBus.getDefault().post(msgCmd)
        }

        whiteColor = mContext.getColor(R.color.white)
    }

    /**
     * One step of the queue, run under the waitAddList lock. If entries are waiting and nothing is
     * in progress, it starts the head. If nothing is waiting and nothing is in progress, it goes
     * idle and resumes scanning. If an add is already running, it only refreshes the count.
     */
    fun startNextAdd() {
        synchronized(waitAddList) {
            if (waitAddList.size > 0 && addNowPosition == null) {
                val position = waitAddList[0]
                addNowPosition = position
                waitAddList.removeAt(0)
                val item = foundDevice[position]
                // Gateways use a local BleManager that carries Wi-Fi data. If bleConnection is
                // already set, nothing is connected here, but the entry is still marked and timed
                // below.
                if (item.isGateWay) {
                    if (null == bleConnection) {
                        val apPwd = WifiUtils.getApPassword(mContext)
                        val localIp = IpUtils.getLocalIp()
                        // Empty credentials on the entry fall back to the Add-all values and are
                        // written back into it. The SMART_CONFIG_FAIL handler clears them again on
                        // failure.
                        var ssid: String = item.wifiSsid
                        if (ssid.isEmpty()) {
                            item.wifiSsid = savedSsid
                            ssid = savedSsid
                        }
                        var pwd: String = item.wifiPwd
                        if (pwd.isEmpty()) {
                            item.wifiPwd = savedPwd
                            pwd = savedPwd
                        }
                        // The link is built from the Wi-Fi password, the ssid, the AP password
                        // from WifiUtils, this phone's local IP and port 18266. BleSearchCallback
                        // is given this fragment.
                        val bleDatumCode = BleDatumCode(pwd, ssid, apPwd, localIp, 18266)
                        bleConnection = BleManager(bleDatumCode)
                        bleConnection!!.callback = BleSearchCallback(this)
                        bleConnection!!.connect(item.bleDeviceInfo.bleDevice)
                    }
                } else {
                    // Non-gateway entries are connected by BleService using their did. Its replies
                    // reach the second branch of dealEvent, which matches the message target to
                    // this did.
                    val msgCmd = EventMsg()
                    msgCmd.setTarget("BleService")
                    msgCmd.setAction(Action.BLE_EVENT_CONNECT_DEVICE)
                    msgCmd.setData1(item.bleDeviceInfo.did)
                    EventBus.getDefault().post(msgCmd)
                }
                item.errorCode = 2
                deviceAdapter.updateItem(
                    item,
                    position,
                    3
                )
                ivWait.visibility = View.VISIBLE
                ivWait.startAnimation(addAnimation)
                // Any earlier countdown is stopped first so only one runs. 90000 ms with a 500 ms
                // step gives up to 180 ticks before AddDeviceAction gets control.
                addTimer?.also { it.interrupt() }
                addTimer = ConditionalCountdownThread(90000, 500, null, AddDeviceAction(item, this))
                addTimer?.start()
            } else if (waitAddList.size == 0 && addNowPosition == null) {
                ivWait.clearAnimation()
                ivWait.visibility = View.GONE
                addTimer?.also {
                    it.interrupt()
                }
                addTimer = null
                val msgCmd = EventMsg()
                msgCmd.setTarget("BleService")
                msgCmd.setAction(Action.BLE_EVENT_START_SCAN)
                msgCmd.setData3(BleService.ScanMode.Unpaired)
                EventBus.getDefault().post(msgCmd)
            }
            updateDeviceCount()
        }
    }

    /**
     * Collects the entries with errorCode 1. Only when there is exactly one, and it is not added
     * through a gateway (isAddGateway is false or gatewayMid is empty), is BleService asked to
     * disconnect it by did. With zero or several, nothing is sent.
     */
    fun disconnectSingleDevice() {
        val connectDeviceList = arrayListOf<BleAutoDeviceBean>()
        for (index in foundDevice.indices) {
            if (foundDevice[index].errorCode == 1) {
                connectDeviceList.add(foundDevice[index])
            }
        }
        if (connectDeviceList.size == 1) {
            val onlyCon = connectDeviceList[0]
            if (!onlyCon.isAddGateway || onlyCon.gatewayMid.isEmpty()) {
                val msgCmd = EventMsg()
                msgCmd.setTarget("BleService")
                msgCmd.setAction(Action.BLE_EVENT_DISCONNECT_DEVICE)
                msgCmd.setData1(onlyCon.bleDeviceInfo.did)
                EventBus.getDefault().post(msgCmd)
            }
        }
    }

    /**
     * When idle, it counts rows with a null errorCode as still addable. When busy, it shows the
     * queue length plus one for the entry in progress; for example, waitAddList [4, 5] with
     * addNowPosition 2 shows 3.
     */
    private fun updateDeviceCount() {
        if (waitAddList.size == 0 && addNowPosition == null) {
            var count = 0
            for (data in foundDevice) {
                if (data.errorCode == null) {
                    count++
                }
            }
            tvAllDeviceNum.text = count.toString()
            tvAllDeviceHint.text = TextManager.getText(StringKey.AUTO_PAIRING_DEVICE_TO_BE_ADDED)
        } else {
            val count = waitAddList.size + 1
            tvAllDeviceNum.text = count.toString()
            tvAllDeviceHint.text = TextManager.getText(StringKey.AUTO_PAIRING_DEVICE_BEING_ADDED)
        }
    }

    /**
     * The gateway success path. It stores the mid, sets addr 0 and errorCode 1, redraws the row
     * with state 6, and assigns the Wi-Fi password through a PreferenceDelegate keyed "wifi_" plus
     * the ssid. It then releases the link and moves on. It does nothing when idle.
     */
    override fun onMidReceived(mid: String) {
        addNowPosition?.let { position ->
            val data = foundDevice[position]
            data.mid = mid
            data.addr = 0
            data.errorCode = 1
            deviceAdapter.updateItem(data, position, 6)

            //write wifi
            var wifiInfo by PreferenceDelegate("wifi_" + data.wifiSsid, "")
            wifiInfo = data.wifiPwd
            bleConnection?.let {
                BleManager.release(it)
            }
            bleConnection = null
            addNowPosition = null
            startNextAdd()
        }
    }

    /**
     * Must only be called while an add is running, since addNowPosition is read with !!. It marks
     * errorCode 10 but does not advance. UPDATE_HOME_FRAGMENT later finishes an errorCode 10 entry
     * once its sub device appears under gatewayMid.
     */
    override fun onPairingTimeout() {
        foundDevice[addNowPosition!!].apply {
            errorCode = 10
            isWaitReportWater = false
        }
    }

    /**
     * Sets errorCode 3 and the message on the entry in progress, redraws it with state 7, and
     * advances the queue. It does nothing when idle.
     */
    override fun onAddFailed(errorMsg: String) {
        this.addNowPosition?.let { position ->
            val data = foundDevice[position]
            data.errorCode = 3
            data.errorMsg = errorMsg
            deviceAdapter.updateItem(data, position, 7)
            addNowPosition = null
            startNextAdd()
        }
    }

    /**
     * Does the same as onAddFailed and also releases the gateway link before advancing.
     */
    override fun onAddError(errorMsg: String) {
        this.addNowPosition?.let { position ->
            val data = foundDevice[position]
            data.errorCode = 3
            data.errorMsg = errorMsg
            deviceAdapter.updateItem(data, position, 7)
            this.bleConnection?.let {
                BleManager.release(it)
            }
            this.bleConnection = null
            addNowPosition = null
            startNextAdd()
        }
    }

    /**
     * Acts only when the entry in progress has this did. The passed position, not addNowPosition,
     * goes on to showSelectGatewayDialog.
     */
    override fun onGatewayDeviceSelected(position: Int, did: String) {
        this.addNowPosition?.let { it ->
            val data = foundDevice[it]
            if (data.bleDeviceInfo.did == did) {
                showSelectGatewayDialog(data, position)
            }
        }
    }

    /**
     * Uses the same naming dialog as onAddSuccess, but it is titled ADD_DEVICE and prefilled with
     * defaultName, or an empty string when that is null. Save and Cancel go to RenameDeviceConfirm
     * and ResetDeviceNameOnly.
     */
    override fun showRenameDialog(
        device: BleAutoDeviceBean,
        defaultName: String?
    ) {
        val title = TextManager.getText(StringKey.DEVICE_NAME)
        val hint = TextManager.getText(StringKey.ENTER_VALUE_HINT)
            .replace("[name]", title)
        val builder = EditDialog.DialogBuilder(mContext)
        builder.dialog.tvTitle.text = TextManager.getText(StringKey.ADD_DEVICE)
        builder.setHint(hint)
        builder.setAllowedChars()
        builder.setText(defaultName ?: "")
        builder.disableCancel()
        builder.setConfirmListener(
            TextManager.getText(StringKey.BUTTON_SAVE_TEXT),
            RenameDeviceConfirm(hint, this@AddAutoMainFragment, device)
        )
        builder.setCancelListener(
            TextManager.getText(StringKey.BUTTON_CANCEL_TEXT),
            ResetDeviceNameOnly(device, this@AddAutoMainFragment)
        )
        builder.dialog.show()
    }

    /**
     * Redraws the whole list; the device and message are not read.
     */
    override fun onDeviceUpdated(device: BleAutoDeviceBean, msg: String?) {
        deviceAdapter.notifyDataSetChanged()
    }

    /**
     * Direct gateways finish here with errorCode 1 and state 6. The filter runs after that, so
     * another entry with errorCode 1 makes the count 2 and this device's BLE link is dropped;
     * otherwise BleService initialises it as CONNECTED. Other entries only take mid and addr with
     * errorCode 6 and wait for UPDATE_HOME_FRAGMENT.
     */
    override fun onDeviceBound(device: BleAutoDeviceBean) {
        addNowPosition?.let {
            val dataItem = foundDevice[it]
            if (dataItem.isDirectGateWay) {
                dataItem.errorCode = 1
                dataItem.mid = device.mid
                dataItem.isWaitReportWater = false
                deviceAdapter.updateItem(dataItem, it, 6)
                addNowPosition = null
                val connectDeviceList = foundDevice.filter { e -> e.errorCode == 1 }
                if (connectDeviceList.size > 1) {
                    val msgCmd = EventMsg()
                    msgCmd.setTarget("BleService")
                    msgCmd.setAction(Action.BLE_EVENT_DISCONNECT_DEVICE)
                    msgCmd.setData1(device.bleDeviceInfo.did)
                    EventBus.getDefault().post(msgCmd)
                } else {
                    val msgCmd = EventMsg()
                    msgCmd.setTarget("BleService")
                    msgCmd.setAction(Action.BLE_EVENT_INIT_DEVICE)
                    msgCmd.setData1(device.bleDeviceInfo.did)
                    msgCmd.setData2(BleDeviceInfo.BleDeviceConnState.CONNECTED)
                    EventBus.getDefault().post(msgCmd)
                }
                startNextAdd()
            } else {
                dataItem.mid = device.mid
                dataItem.addr = device.addr
                dataItem.errorCode = 6
            }
        }
    }

    /**
     * Tears down the link according to device type. Then, if an add is running, it copies
     * errorCode 3 and the message into the current row and advances. The row is redrawn with the
     * passed device object at the current position.
     */
    override fun onDeviceRemoved(device: BleAutoDeviceBean) {
        if (device.isGateWay) {
            bleConnection?.let {
                BleManager.release(it)
            }
            bleConnection = null
        } else {
            val msgCmd = EventMsg()
            msgCmd.setTarget("BleService")
            msgCmd.setAction(Action.BLE_EVENT_DELETE_DEVICE)
            msgCmd.setData1(device.bleDeviceInfo.did)
            EventBus.getDefault().post(msgCmd)
        }
        addNowPosition?.let {
            device.errorCode = 3
            val dataItem = foundDevice[it]
            dataItem.errorCode = device.errorCode
            dataItem.errorMsg = device.errorMsg
            deviceAdapter.updateItem(device, it, 7)
            addNowPosition = null
            startNextAdd()
        }
    }

    /**
     * The back key behaves like the back button and is always consumed. Any other key returns
     * false and is left to the caller.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (addNowPosition != null) {
                val builder = HintDialog.DialogBuilder(mContext)
                builder.setHintText(TextManager.getText(StringKey.AUTO_PAIRING_ADDING_EXIT_HINT))
                builder.setConfirmListenerWithColor(
                    TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    whiteColor
                ) {
                    disconnectSingleDevice()
                    closeFragment()
                }
                builder.fitHintGravity(true).show()
            } else {
                disconnectSingleDevice()
                closeFragment()
            }
            return true
        }
        return false
    }

    /**
     * Runs only while an add is in progress: DeviceAddResult then finishes the add of device
     * (position 0 also sets up or releases its BLE link).
     */
    fun showSelectGatewayDialog(device: BleAutoDeviceBean, position: Int) {
        // PermissionHelper.request is handed a DeviceAddResult built from the given position and
        // device, so the add continues only through that object.
        if (this.addNowPosition != null) {
            PermissionHelper.request(
                mContext,
                DeviceAddResult(position, device, this)
            )
        }
    }

    /**
     * Stops scanning first. If exactly one entry has errorCode 1, it opens that device's screen:
     * the main-device screen for gateways and direct gateways, otherwise the sub-device screen.
     * The sub device is looked up under gatewayMid when added through a gateway, else under its
     * own mid. Finally it finishes the activity.
     */
    fun finishAddingDevices() {
        val msgCmd = EventMsg()
        msgCmd.setTarget("BleService")
        msgCmd.setAction(Action.BLE_EVENT_STOP_SCAN)
        EventBus.getDefault().post(msgCmd)

        val connectingDeviceList = foundDevice.filter { e ->
            e.errorCode != null && e.errorCode == 1
        }
        val emptyId = ""
        if (connectingDeviceList.size == 1) {
            val onlyBle = connectingDeviceList[0]
            if (onlyBle.isGateWay || onlyBle.isDirectGateWay) {
                val mainDevice = Business.getMainDevice(onlyBle.mid)
                val bundle = Bundle().also {
                    it.putString("MID", onlyBle.mid)
                    it.putBoolean("new_device", true)
                }
                // With no activity or no known main device for this mid, the method returns here,
                // before finish() further down is reached.
                val activity = getHomGarActivity() ?: return
                val modelCode = mainDevice?.modelCode ?: return
                DeviceNavigator.openMainDevice(activity, onlyBle.mid, modelCode, bundle)
            } else {
                var subDevice: SubDevice? = null
                if (onlyBle.isAddGateway) {
                    subDevice = Business.getSubDeviceByDID(
                        onlyBle.gatewayMid,
                        onlyBle.bleDeviceInfo.did ?: emptyId
                    )
                } else {
                    subDevice = Business.getSubDeviceByDID(
                        onlyBle.mid,
                        onlyBle.bleDeviceInfo.did ?: emptyId
                    )
                }
                if (subDevice != null) {
                    val bundle = Bundle().also {
                        it.putString("id", subDevice.addrId)
                        it.putInt("port", 1)
                        it.putInt("pCode", subDevice.pcode)
                        it.putBoolean("new_device", true)
                    }
                    // A missing activity likewise returns before finish(). If no sub device is
                    // found, the code skips the navigation and still reaches finish().
                    val activity = getHomGarActivity() ?: return
                    DeviceNavigator.openSubDevice(activity, subDevice.pcode, subDevice.modelCode, bundle)
                }
            }
        }
        // Reached with zero or several connected entries, or after navigating to the single one.
        getHomGarActivity()?.finish()
    }

    /**
     * Main-thread EventBus handler split by target: "multi" events from the BLE layer, messages
     * addressed to the did of the entry in progress, and replies addressed to TAG.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEvent(msg: EventMsg) {
        if (msg.getTarget() == "multi") {
            when (msg.getAction()) {
                // Skips devices whose modCode GlobalModelUtils does not know. Any other device is
                // added once per Bluetooth address, both to foundDevice and as a new adapter row
                // item, and the count is refreshed.
                Action.BLE_RECEIVER_FOUND_DEVICE -> {
                    val bleDeviceInfo = msg.getData1() as BleDeviceInfo
                    val modCode = bleDeviceInfo.modCode
                    if (modCode == null) {
                        if ("HomGar" != "HomGar") {
                            return
                        }
                    } else {
                        val model = GlobalModelUtils.findModelByModelCode(modCode)
                        if (model == null) {
                            return
                        }
                    }
                    var isExist = false
                    for (item in foundDevice) {
                        if (bleDeviceInfo.bleDevice.bluetoothDevice.address == item.bleDeviceInfo.bleDevice.bluetoothDevice.address) {
                            isExist = true
                            break
                        }
                    }
                    if (!isExist) {
                        foundDevice.add(BleAutoDeviceBean(bleDeviceInfo))
                        val bleAutoDeviceBean = BleAutoDeviceBean(bleDeviceInfo)
                        deviceAdapter.items.add(
                            AddAutoMainDeviceAdapter.AutoDeviceItem(bleAutoDeviceBean)
                        )
                        deviceAdapter.notifyDataSetChanged()
                        updateDeviceCount()
                    }
                }
                // A Wi-Fi config failure for the gateway in progress, so addNowPosition must be
                // set. It stores the mapped error text and clears the entry's credentials so
                // startNextAdd falls back to savedSsid and savedPwd next time. It then releases
                // the link and advances.
                Action.BLE_SMART_CONFIG_FAIL -> {
                    val data = msg.getData1() as AddScanDevBean
                    val device = foundDevice[addNowPosition!!]
                    device.errorMsg = TextManager.getAddDeviceErrText(data.errCode)
                    device.wifiPwd = ""
                    device.wifiSsid = ""
                    getHomGarActivity()?.runOnUiThread {
                        deviceAdapter.updateItem(device, foundDevice.indexOf(device), 7)
                    }
                    bleConnection?.let {
                        BleManager.release(it)
                    }
                    bleConnection = null
                    addNowPosition = null
                    startNextAdd()
                }
                // Handles a disconnect of the current entry, matched by Bluetooth address for
                // gateways and by did otherwise. A gateway at errorCode 8 ignores it. Unless the
                // entry is at 9 or 11, it fails with errorCode 4 and the queue moves on. At 9 it
                // becomes 11 and the presenter changes the connection using addr, mid and
                // gatewayMid. At 11 addNowPosition is kept.
                Action.BLE_RECEIVER_DISCONNECTED_DEVICE_SUC -> {
                    synchronized(waitAddList) {
                        addNowPosition?.let {
                            val bleDeviceInfo = foundDevice[it]
                            val device: BleAutoDeviceBean?
                            if (bleDeviceInfo.isGateWay) {
                                if (bleDeviceInfo.errorCode == 8) {
                                    // This return and the one below leave dealEvent entirely; the
                                    // lock on waitAddList is released as the block exits.
                                    return
                                }
                                val address = msg.getData1() as String
                                device = foundDevice.find {
                                    it.bleDeviceInfo.bleDevice.bluetoothDevice.address == address
                                }
                            } else {
                                val did = msg.getData1() as String
                                device = foundDevice.find {
                                    it.bleDeviceInfo.did == did
                                }
                            }
                            if (device != null && bleDeviceInfo == device) {
                                bleConnection?.let {
                                    BleManager.release(it)
                                }
                                bleConnection = null
                                if (bleDeviceInfo.errorCode == null
                                    || bleDeviceInfo.errorCode != 9
                                ) {
                                    if (bleDeviceInfo.errorCode == null
                                        || bleDeviceInfo.errorCode != 11
                                    ) {
                                        bleDeviceInfo.errorCode = 4
                                        getHomGarActivity()?.runOnUiThread {
                                            deviceAdapter.updateItem(device, foundDevice.indexOf(device), 7)
                                        }
                                        addNowPosition = null
                                        startNextAdd()
                                        return
                                    }
                                }
                                if (bleDeviceInfo.errorCode != null
                                    && bleDeviceInfo.errorCode == 9
                                ) {
                                    bleDeviceInfo.errorCode = 11
                                    presenter.changeBleConnection(
                                        bleDeviceInfo.addr,
                                        bleDeviceInfo.mid,
                                        bleDeviceInfo.gatewayMid
                                    )
                                }
                            }
                        }
                    }
                }
                // Continues a non-gateway entry in progress. At errorCode 6 it waits until
                // Business knows the sub device by mid and addr, then sets 7 and either waits for
                // a water report or goes straight to showSelectGatewayDialog with position 0. At
                // errorCode 10 it finishes once the sub device is found under gatewayMid by did.
                Action.UPDATE_HOME_FRAGMENT -> {
                    addNowPosition?.let {
                        val bleDeviceInfo = foundDevice[it]
                        if (!bleDeviceInfo.isGateWay && bleDeviceInfo.errorCode == 6) {
                            val device = Business.getSubDevice(bleDeviceInfo.mid, bleDeviceInfo.addr)
                            if (device == null) {
                                return@let
                            }
                            val modelCode = device.modelCode
                            bleDeviceInfo.errorCode = 7
                            val model = GlobalModelUtils.findModelByModelCode(modelCode)
                            // a dp of type 3 with code 12 means the device reports water first
                            val hasLowWater = model?.dpList?.find { e ->
                                e.dpType == 3 && e.dpCode == 12
                            }
                            if (hasLowWater != null) {
                                bleDeviceInfo.isWaitReportWater = true
                                // 3000 ms in 500 ms steps gives up to 6 ticks, with ReadWaterCheck
                                // as the condition and ResumeAddDevice taking over at the end.
                                ConditionalCountdownThread(3000, 500,
                                    ReadWaterCheck(bleDeviceInfo, this@AddAutoMainFragment),
                                    ResumeAddDevice(bleDeviceInfo, this@AddAutoMainFragment)
                                ).start()
                            } else {
                                showSelectGatewayDialog(bleDeviceInfo, 0)
                            }
                        } else if (!bleDeviceInfo.isGateWay) {
                            if (bleDeviceInfo.errorCode == 10) {
                                val subDevice = Business.getSubDeviceByDID(bleDeviceInfo.gatewayMid,
                                    bleDeviceInfo.bleDeviceInfo.did ?: "")
                                if (subDevice != null) {
                                    bleDeviceInfo.mid = subDevice.mid ?: ""
                                    bleDeviceInfo.addr = subDevice.addr
                                    bleDeviceInfo.errorCode = 1
                                    deviceAdapter.updateItem(
                                        bleDeviceInfo,
                                        addNowPosition!!,
                                        6
                                    )
                                    addNowPosition = null
                                    startNextAdd()
                                }
                            }
                        }
                    }
                    // Runs for every UPDATE_HOME_FRAGMENT event, even when idle or after
                    // return@let skipped the steps above.
                    deviceAdapter.notifyDataSetChanged()
                }
                // Handles missing Bluetooth permission or Bluetooth being off. The first such
                // event fails the entry in progress with the BLE hint and calls startNextAdd,
                // which may start the next queued entry at once. Later events are ignored until
                // BLUETOOTH_STATE.
                Action.BLE_RECEIVER_NO_PERMISSION,
                Action.BLE_RECEIVER_NOTIFY_NO_PERMISSION,
                Action.BLE_RECEIVER_NO_OPEN,
                Action.BLE_RECEIVER_NOTIFY_NO_OPEN-> {
                    if (canShowBleHint) {
                        canShowBleHint = false
                        addNowPosition?.also {
                            foundDevice[it].apply {
                                errorCode = 3
                                errorMsg = TextManager.getText(StringKey.BLE_DISABLE_HINT)
                                this@AddAutoMainFragment.getHomGarActivity()?.runOnUiThread {
                                    deviceAdapter.updateItem(this, foundDevice.indexOf(this), 7)
                                }
                            }
                            addNowPosition = null
                        }
                        startNextAdd()
                    }
                }
                // Sets the hint latch again and retries the queue.
                Action.BLE_RECEIVER_BLUETOOTH_STATE -> {
                    canShowBleHint = true
                    startNextAdd()
                }
                Action.BLE_RECEIVER_INIT_DEVICE_SUC -> {
                    val device = addNowPosition?.let { this.foundDevice[it] }
                    getHomGarActivity()?.runOnUiThread {
                        deviceAdapter.notifyDataSetChanged()
                    }
                }
                else -> {}
            }
        } else if (addNowPosition != null && this.foundDevice[addNowPosition!!].bleDeviceInfo.did == msg.getTarget()) {
            when (msg.getAction()) {
                Action.BLE_RECEIVER_INIT_DEVICE_SUC -> {
                    val device = this.foundDevice[addNowPosition!!]
                    getHomGarActivity()?.runOnUiThread {
                        deviceAdapter.notifyDataSetChanged()
                    }
                }
                // The link is up, so the entry gets errorCode 8, which also makes cancel ignore
                // the row. Non-direct entries are registered as sub devices with mac and softVer.
                // Direct gateways are registered as main devices with mac1, soft1Ver,
                // hardwareVersion and transportVersion "1". A null modCode, softwareVer or
                // hardwareCode is sent as 0.
                Action.BLE_RECEIVER_DEVICE_CONNECT -> {
                    Logger.logError(TAG, "Device CODE_REQUEST_CONNECTION Send")
                    val device = this.foundDevice[addNowPosition!!]
                    device.errorCode = 8
                    getHomGarActivity()?.runOnUiThread {
                        deviceAdapter.notifyDataSetChanged()
                    }
                    val bleDeviceInfo = msg.getData1() as BleDeviceInfo
                    // The API callbacks get a new bean built from the message's BleDeviceInfo, not
                    // the list entry. The subscription is tied to the view through
                    // bindAutoDispose.
                    val bleAutoDeviceBean = BleAutoDeviceBean(bleDeviceInfo)
                    if (!device.isDirectGateWay) {
                        val devicePresenter = presenter
                        val bleDeviceInfo2 = bleAutoDeviceBean.bleDeviceInfo
                        val json = JSONObject().apply {
                            put("hid", bleDeviceInfo2.homeId)
                            put("did", bleDeviceInfo2.did)
                            put("modelCode", (bleDeviceInfo2.modCode ?: 0).toString())
                            put("mac", bleDeviceInfo2.bleDevice.bluetoothDevice.address)
                            put("softVer", bleDeviceInfo2.softwareVer ?: 0)
                        }
                        val requestBody = json.toString()
                            .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                        devicePresenter.api.addBleSubDevice(requestBody).configuration()
                            .`as`((devicePresenter.mView!! as BleAutoDeviceView).bindAutoDispose())
                            .subscribe(
                                { devicePresenter.onAddSubDeviceSuccess(it, bleAutoDeviceBean) },
                                { devicePresenter.onAddSubDeviceError(it, bleAutoDeviceBean) }
                            )
                    } else {
                        val devicePresenter = presenter
                        val bleDeviceInfo2 = bleAutoDeviceBean.bleDeviceInfo
                        val json = JSONObject().apply {
                            put("hid", bleDeviceInfo2.homeId)
                            put("did", bleDeviceInfo2.did)
                            put("modelCode", (bleDeviceInfo2.modCode ?: 0).toString())
                            put("mac1", bleDeviceInfo2.bleDevice.bluetoothDevice.address)
                            put("soft1Ver", bleDeviceInfo2.softwareVer ?: 0)
                            put("hardwareVersion", bleDeviceInfo2.hardwareCode ?: 0)
                            put("transportVersion", "1")
                        }
                        val requestBody = json.toString()
                            .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                        devicePresenter.api.addBleMainDevice(requestBody).configuration()
                            .`as`((devicePresenter.mView!! as BleAutoDeviceView).bindAutoDispose())
                            .subscribe(
                                { devicePresenter.onAddMainDeviceSuccess(it, bleAutoDeviceBean) },
                                { devicePresenter.onAddMainDeviceError(it, bleAutoDeviceBean) }
                            )
                    }
                }
                // Copies the reported attribute list into the current entry, marks the water value
                // as read, and stores from data2 whether a report is still needed.
                Action.BLE_RECEIVER_ATTRIBUTE_SUC -> {
                    val bleDeviceInfo = msg.getData1() as BleDeviceInfo
                    val isNeedReport = msg.getData2() as Boolean
                    Logger.logError(TAG, "Device BLE_RECEIVER_ATTRIBUTE_SUC isNeedReport=$isNeedReport")
                    val device = this.foundDevice[addNowPosition!!]
                    device.bleDeviceInfo.attributeList = (bleDeviceInfo.attributeList)
                    device.isAlreadyReadWater = true
                    device.isWaitReportWater = isNeedReport
                }
                else -> {}
            }
        } else if (msg.getTarget() == TAG) {
            when (msg.getAction()) {
                // Filters and de-duplicates like BLE_RECEIVER_FOUND_DEVICE, but an unknown model
                // skips only that item with continue and the loop goes on.
                Action.BLE_RECEIVER_ALL_FOUND_DEVICE -> {
                    val bleDeviceInfoList = msg.getData1() as ArrayList<BleDeviceInfo>
                    for (bleDeviceInfo in bleDeviceInfoList) {
                        val modCode = bleDeviceInfo.modCode
                        if (modCode == null) {
                            if ("HomGar" != "HomGar") {
                                return
                            }
                        } else {
                            val model = GlobalModelUtils.findModelByModelCode(modCode)
                            if (model == null) {
                                continue
                            }
                        }
                        var isExist = false
                        for (item in foundDevice) {
                            if (bleDeviceInfo.bleDevice.bluetoothDevice.address == item.bleDeviceInfo.bleDevice.bluetoothDevice.address) {
                                isExist = true
                                break
                            }
                        }
                        if (!isExist) {
                            foundDevice.add(BleAutoDeviceBean(bleDeviceInfo))
                            val bleAutoDeviceBean = BleAutoDeviceBean(bleDeviceInfo)
                            deviceAdapter.items.add(
                                AddAutoMainDeviceAdapter.AutoDeviceItem(bleAutoDeviceBean)
                            )
                            deviceAdapter.notifyDataSetChanged()
                            updateDeviceCount()
                        }
                    }
                }
                // Position -1 answers Add-all: the credentials become the shared fallback and
                // addAllList is queued. A position of 0 or more answers one gateway row, which
                // stores its own credentials and is queued once. Other values, null included, are
                // ignored.
                Action.AUTO_RECEIVE_WIFI_INFO -> {
                    Logger.logError(TAG, "WIFI AUTO_RECEIVE_WIFI_INFO receive")
                    val ssid = msg.getData1() as String
                    val pwd = msg.getData2() as String
                    val position = msg.getData3() as Int?
                    if (position != null && position == -1) {
                        savedSsid = ssid
                        savedPwd = pwd
                        waitAddList.addAll(addAllList)
                        for (i in waitAddList) {
                            deviceAdapter.updateItem(
                                foundDevice[i],
                                i,
                                2
                            )
                        }
                        startNextAdd()
                    } else if (position != null && position >= 0) {
                        foundDevice[position].apply {
                            wifiSsid = ssid
                            wifiPwd = pwd
                        }
                        if (!waitAddList.contains(position)) {
                            waitAddList.add(position)
                        }
                        // When idle, startNextAdd runs and takes whatever is at the head.
                        // Otherwise only this row is redrawn with state 2.
                        if (addNowPosition == null) {
                            startNextAdd()
                        } else {
                            deviceAdapter.updateItem(
                                foundDevice[position],
                                position,
                                2
                            )
                        }
                    }
                }
                // Stores the gateway mid chosen for a sub device and queues that row once. The row
                // is redrawn with state 2 before startNextAdd, which only starts it if nothing
                // else is running.
                Action.AUTO_RECEIVE_GATEWAY_INFO -> {
                    Logger.logError(TAG, "subDevice select gateway back")
                    val gwMid = msg.getData1() as String
                    val position = msg.getData2() as Int
                    val bleAutoDeviceBean = foundDevice[position]
                    bleAutoDeviceBean.gatewayMid = gwMid
                    if (!waitAddList.contains(position)) {
                        waitAddList.add(position)
                    }
                    deviceAdapter.updateItem(
                        bleAutoDeviceBean,
                        position,
                        2
                    )
                    startNextAdd()
                }
                else -> {}
            }
        }
    }

    /**
     * requireArguments throws when the fragment has no arguments. A missing "target" gives an
     * empty string, which skips the bulk request in initView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        target = requireArguments().getString("target", "")
    }

    /**
     * If an add is running, BleService is asked to disconnect that entry by did, for gateway
     * entries too. The gateway link and the countdown are then dropped.
     */
    override fun onDestroy() {
        super.onDestroy()
        this.addNowPosition?.let {
            val connectingBean = foundDevice[it]
            val msgCmd = EventMsg()
            msgCmd.setTarget("BleService")
            msgCmd.setAction(Action.BLE_EVENT_DISCONNECT_DEVICE)
            msgCmd.setData1(connectingBean.bleDeviceInfo.did)
            EventBus.getDefault().post(msgCmd)
        }
        this.addNowPosition = null
        bleConnection?.let {
            BleManager.release(it)
        }
        this.bleConnection = null
        this.addTimer?.also {
            it.interrupt()
        }
        this.addTimer = null
    }

    /**
     * Binds the presenter's view again. The spinner restarts only if an add is still in progress,
     * because startNextAdd normally starts it and the queue is not re-run here.
     */
    override fun onResume() {
        super.onResume()
        presenter.mView = this@AddAutoMainFragment
        if (addNowPosition != null) {
            ivWait.startAnimation(addAnimation)
        }
        updateDeviceCount()
    }

    companion object
}
