/*
 * Runs a screen that lists sub-devices held by other gateways whose model matches the main device
 * named by the "MID" argument, and moves the chosen ones over one at a time. Each row is a
 * SubDeviceBean whose status the fragment advances: 1 when idle, 2 when queued in waitAddList, 3
 * once connectNext posts a connect event, 4 and 5 as dealEvent receives init and disconnect
 * replies, then 6 or 7 when the presenter calls onSubDevice or onSubDeviceWithName. Only the row
 * in addNowPosition is active; every finish or cancel clears it and calls connectNext to start the
 * next queued index. Commands go out as EventBus messages targeted at "BleService", and replies
 * arrive through the MAIN-thread subscriber.
 */
package com.lorrotor.homgar.ui.fragment.device

import app.activity.ReactViewUtils
import app.ui.adapter.TransferSubDeviceAdapter
import app.ui.adapter.UtilityHelper
import app.ui.adapter.matchesMode
import app.ui.adapter.setActionAndPost
import app.ui.adapter.setTextFromResult
import android.annotation.SuppressLint
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.RelativeSizeSpan
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import app.device.BleConnectionPresenter
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import app.dialog.MiscUtils
import app.dispatch2.CallbackRunnable
import app.dispatch2.DispatchTask
import permission.PermissionHelper
import app.device.mvp.SubDeviceView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.text.ConditionalCountdownThread
import app.text.Logger
import text.StringKey
import app.text.TextManager
import ui.setOnClick
import theme.ThemeColors

class TransferSubDeviceFragment : BaseMvpFragment<BleConnectionPresenter>(),
    SubDeviceView {

    companion object {
        const val REQUEST_CODE = 0

        /**
         * Asks before leaving only if some entry reached status 6, which only onSubDevice sets;
         * otherwise it goes straight to popBackStack().
         */
        @JvmStatic
        fun confirmSaveOrExit(fragment: TransferSubDeviceFragment) {
            var hasChange = false
            for (subDeviceBean in fragment.subDeviceList) {
                if (subDeviceBean.status == 6) {
                    hasChange = true
                    break
                }
            }
            if (hasChange) {
                val hintBuilder = HintDialog.DialogBuilder(fragment.appContext)
                MiscUtils.showHintDialog(
                    TextManager,
                    StringKey.TRANSFER_DEVICE_SAVE_HINT,
                    hintBuilder
                )
                // Confirming hands the fragment to TransferExitConfirmAction instead of popping
                // here, so leaving after a finished transfer goes through that action.
                hintBuilder.setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    TransferExitConfirmAction(fragment)
                )
                hintBuilder.fitHintGravity(true).show()
            } else {
                fragment.popBackStack()
            }
        }
    }

    /**
     * These views are bound in initView; because they are lateinit, reading them before initView
     * has run throws.
     */
    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView

    lateinit var btnSave: ImageButton
    lateinit var tvAllDeviceNum: TextView
    lateinit var tvAllDeviceHint: TextView
    lateinit var btnAddAll: TextView
    lateinit var lvDevice: ListView
    lateinit var tvNoDevice: TextView

    /**
     * Built over subDeviceList, yet every status change also writes the bean back into beanList
     * and calls notifyDataSetChanged so the row redraws.
     */
    lateinit var deviceAdapter: TransferSubDeviceAdapter

    /**
     * Indices into this list are what waitAddList and addNowPosition store, so it must keep its
     * order and size while adding is under way.
     */
    val subDeviceList: ArrayList<SubDeviceBean> = arrayListOf()

    /**
     * Read from the "MID" argument in onCreate and passed to Business.getMainDevice and
     * presenter.changeBleConnection.
     */
    lateinit var mid: String

    @JvmField
    var addNowPosition: Int? = null

    /**
     * Countdown started for each connected row; it is interrupted and replaced on the next connect
     * and when the queue drains or the fragment is destroyed.
     */
    var countdownThread: ConditionalCountdownThread? = null

    /**
     * Holds the single error dialog so onErrorClick can close any open one before showing another.
     */
    var hintDialog: HintDialog? = null

    /**
     * Resolved once in initView and used as the confirm-button color for the add dialogs.
     */
    var confirmColor: Int = 0

    /**
     * FIFO queue of row indices waiting to connect; connectNext takes from the front and
     * onCancelClick removes entries that have not started.
     */
    var waitAddList = arrayListOf<Int>()

    override fun getLayoutId2(): Int {
        return R.layout.fragment_add_auto_main
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        // The presenter is created here, but it only gets this fragment as its view in onResume.
        presenter = BleConnectionPresenter()
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSave = requireView().findViewById(R.id.btnSave)
        tvAllDeviceNum = requireView().findViewById(R.id.tvAllDeviceNum)
        tvAllDeviceHint = requireView().findViewById(R.id.tvAllDeviceHint)
        btnAddAll = requireView().findViewById(R.id.btnAddAll)
        lvDevice = requireView().findViewById(R.id.lvDevice)
        tvNoDevice = requireView().findViewById(R.id.tvNoDevice)

        TextManager.setTextFromResult(
            StringKey.TRANSFER_DEVICE_NONE_DEVICE,
            tvNoDevice
        )
        tvAllDeviceHint.text = TextManager.getText(StringKey.TRANSFER_DEVICE_SELECT_SUB)
        tvTitle.text = TextManager.getText(StringKey.ADD_DEVICE)
        tvAllDeviceNum.visibility = View.GONE

        val keys = StringKey.AUTO_PAIRING_ADD_ALL
        // The whole label gets a span with scale 1f, so the size is unchanged and only the draw
        // state is altered: theme color 1 and no underline.
        val addAllSpan: SpannableStringBuilder = SpannableStringBuilder(
            TextManager.getText(
                keys
            )
        )
        val privacySpan = object : RelativeSizeSpan(1f) {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = ThemeColors.getColor(appContext, 1)
                ds.isUnderlineText = false
            }
        }
        addAllSpan.setSpan(privacySpan, 0, addAllSpan.length, 0)
        btnAddAll.text = addAllSpan

        // A sub-device is listed only if its parent device has modelCode 0, its own modelCode
        // resolves to a model, and that model passes isDeviceMatch against the main device; if mid
        // resolves to no device the list stays empty.
        val device = Business.getMainDevice(mid)
        device?.let { mDevice ->
            Business.deviceList.forEach {
                if (it.modelCode == 0) {
                    it.subDevices?.forEach { subDevice ->
                        GlobalModelUtils.findModelByModelCode(subDevice.modelCode)?.let {
                            if (GlobalModelUtils.isDeviceMatch(mDevice, it)) {
                                subDeviceList.add(SubDeviceBean(subDevice))
                            }
                        }
                    }
                }
            }
        }
        deviceAdapter = TransferSubDeviceAdapter(appContext, subDeviceList)
        lvDevice.adapter = deviceAdapter
        // An empty list shows the no-device text instead of the ListView.
        if (subDeviceList.isEmpty()) {
            tvNoDevice.visibility = View.VISIBLE
            lvDevice.visibility = View.GONE
        } else {
            tvNoDevice.visibility = View.GONE
            lvDevice.visibility = View.VISIBLE
        }
        confirmColor = appContext.getColor(R.color.white)
    }

    override fun initData() {
        // While a row is active, leaving needs confirmation, which goes through
        // TransferExitConfirmAction; when idle it pops at once.
        btnBack.setOnClick {
            if (addNowPosition != null) {
                val hintBuilder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(
                    TextManager,
                    StringKey.TRANSFER_DEVICE_ADDING_EXIT_HINT,
                    hintBuilder
                )
                hintBuilder.setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    TransferExitConfirmAction(this)
                )
                hintBuilder.fitHintGravity(true).show()
            } else {
                popBackStack()
            }
        }
        // Saving while a row is active confirms through TransferConfirmAction; when idle,
        // confirmSaveOrExit decides whether to ask.
        btnSave.setOnClick {
            if (addNowPosition != null) {
                val hintBuilder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(
                    TextManager,
                    StringKey.TRANSFER_DEVICE_ADDING_EXIT_HINT,
                    hintBuilder
                )
                hintBuilder.setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    TransferConfirmAction(this)
                )
                hintBuilder.fitHintGravity(true).show()
            } else {
                confirmSaveOrExit(this)
            }
        }
        // With no rows, only the no-device text is dispatched; otherwise a confirmation hands the
        // fragment to TransferSelectAllAction.
        btnAddAll.setOnClick {
            if (subDeviceList.size == 0) {
                UtilityHelper.dispatchResult(
                    TextManager,
                    StringKey.TRANSFER_DEVICE_NONE_DEVICE
                )
            } else {
                val hintBuilder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(
                    TextManager,
                    StringKey.MIGRATE_BT_DEVICE_HINT,
                    hintBuilder
                )
                hintBuilder.setConfirmListenerWithColor(
                    TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    confirmColor, TransferSelectAllAction(this)
                )
                hintBuilder.fitHintGravity(true).show()
            }
        }
        deviceAdapter.listener = object : TransferSubDeviceAdapter.OnDeviceActionListener {
            // Nothing changes until the dialog is confirmed; then the row becomes status 2, its
            // index is queued once even if tapped again, and connectNext starts it only when no
            // other row is active.
            override fun onAddClick(position: Int) {
                val hintBuilder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(
                    TextManager,
                    StringKey.MIGRATE_BT_DEVICE_HINT,
                    hintBuilder
                )
                hintBuilder.setConfirmListenerWithColor(
                    TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    confirmColor
                ) {
                    val data = subDeviceList[position]
                    data.status = 2
                    if (!waitAddList.contains(position)) {
                        waitAddList.add(position)
                    }
                    deviceAdapter.beanList[position] = data
                    deviceAdapter.notifyDataSetChanged()
                    connectNext()
                }
                hintBuilder.fitHintGravity(true).show()
            }

            // Cancels a queued or active row and returns it to status 1.
            override fun onCancelClick(position: Int) {
                val data = subDeviceList[position]
                // Rows at status 5 or above already had the disconnect reply or have finished, so
                // cancel is ignored.
                if (data.status.compareTo(5) >= 0) {
                    return
                }
                // For the active row the index is cleared before connectNext so the next queued
                // row can start, and a disconnect for this device is posted to BleService.
                if (addNowPosition != null && addNowPosition == position) {
                    addNowPosition = null
                    val disconnectMsg = UtilityHelper.createEventMsg("BleService")
                    disconnectMsg.action = Action.BLE_EVENT_DISCONNECT_DEVICE
                    disconnectMsg.data1 = data.subDevice.did
                    EventBus.getDefault().post(disconnectMsg)
                    connectNext()
                } else {
                    // A row that has not started is simply dropped from the queue; nothing is
                    // sent.
                    if (waitAddList.contains(position)) {
                        waitAddList.remove(position)
                    }
                }
                data.status = 1
                deviceAdapter.beanList[position] = data
                deviceAdapter.notifyDataSetChanged()
            }

            override fun onErrorClick(position: Int, errorMsg: String) {
                // The dialog text comes from the errorMsg stored on the bean by
                // onSubDeviceWithName.
                val data = subDeviceList[position]
                // Any dialog still showing is closed and released first, so at most one error
                // dialog is ever open.
                if (hintDialog != null && hintDialog!!.isShowing) {
                    hintDialog?.dismiss()
                    hintDialog?.cancel()
                    hintDialog = null
                }
                if (hintDialog == null || !hintDialog!!.isShowing) {
                    hintDialog = null
                    hintDialog = HintDialog.DialogBuilder(appContext).apply {
                        setHintText(data.errorMsg)
                        setSingleButtonListener(
                            TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)
                        ) {
                            // The button closes the dialog and clears the field, so the next error
                            // tap builds a fresh one.
                            hintDialog?.dismiss()
                            hintDialog?.cancel()
                            hintDialog = null
                        }
                    }.fitHintGravity(false)
                    hintDialog?.show()
                }

            }

        }
    }

    /**
     * Runs on the main thread, so the status changes and adapter updates below happen on the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEvent(msg: EventMsg) {
        // Messages for which matchesMode("msg", "multi") holds are checked only for the disconnect
        // reply; the others only for the init reply.
        if (msg.matchesMode("msg", "multi")) {
            when (msg.action) {
                Action.BLE_RECEIVER_DISCONNECTED_DEVICE_SUC -> {
                    addNowPosition?.also { position ->
                        synchronized(position as Any) {
                            val did = msg.data1 as String
                            var temp: SubDeviceBean? = null
                            for (subDeviceBean in subDeviceList) {
                                if (subDeviceBean.subDevice.did == did) {
                                    temp = subDeviceBean
                                    break
                                }
                            }
                            val subDeviceBean = subDeviceList[position]
                            // The reply must name the active row's device; SubDeviceBean.equals
                            // compares only subDevice. Example: active index 3 at status 4 gets a
                            // matching reply and moves to 5; a repeat reply finds status 5 and is
                            // skipped, so changeBleConnection runs once per row.
                            if (temp != null && subDeviceBean == temp && subDeviceBean.status != 5) {
                                subDeviceBean.status = 5
                                ReactViewUtils.getHomGarActivity(this)?.also {
                                    val coroutineTask = CallbackRunnable(
                                        this,
                                        20,
                                        subDeviceBean
                                    )
                                    it.runOnUiThread(coroutineTask)
                                }
                                // The presenter's answer returns through onSubDevice or
                                // onSubDeviceWithName, which finish the row and advance the queue.
                                presenter.changeBleConnection(subDeviceBean.subDevice, mid)
                                stopScan()
                            }
                        }
                    }
                }
                else -> {}
            }
        } else {
            // Only messages whose target equals the active row's did are handled; while idle every
            // such message is ignored.
            addNowPosition?.also { position ->
                if (subDeviceList[position].subDevice.did == msg.target) {
                    when (msg.action) {
                        Action.BLE_RECEIVER_INIT_DEVICE_SUC -> {
                            Logger.logError(TAG, "$TAG Device CODE_REQUEST_CONNECTION Send")
                            val subDeviceBean = subDeviceList[position]
                            // Status 4 marks the init reply; the device is then asked to be
                            // deleted from BleService.
                            subDeviceBean.status = 4
                            ReactViewUtils.getHomGarActivity(this)?.also {
                                val task = DispatchTask(
                                    this,
                                    26,
                                    subDeviceBean
                                )
                                it.runOnUiThread(task)
                            }
                            val deleteMsg = UtilityHelper.createEventMsg("BleService")
                            deleteMsg.action = Action.BLE_EVENT_DELETE_DEVICE
                            deleteMsg.data1 = subDeviceList[position].subDevice.did
                            EventBus.getDefault().post(deleteMsg)
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is always consumed (true); other keys return false.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (addNowPosition != null) {
                val hintBuilder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(
                    TextManager,
                    StringKey.TRANSFER_DEVICE_ADDING_EXIT_HINT,
                    hintBuilder
                )
                hintBuilder.setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)
                ) {
                    // Unlike btnBack, this confirmation pops directly without
                    // TransferExitConfirmAction.
                    popBackStack()
                }
                hintBuilder.fitHintGravity(true).show()
            } else {
                popBackStack()
            }
            true
        } else {
            false
        }
    }

    fun stopScan() {
        val stopScanMsg = UtilityHelper.createEventMsg("BleService")
        stopScanMsg.setActionAndPost(Action.BLE_EVENT_STOP_SCAN, stopScanMsg)
    }

    /**
     * Starts the next queued row when none is active. Example: waitAddList [2, 5] with
     * addNowPosition null makes index 2 active at status 3, leaves [5], posts a connect event for
     * its did and restarts the countdown; a call while a row is active changes nothing, since
     * finishing that row calls this again.
     */
    fun connectNext() {
        // Locks the queue so taking its head and setting addNowPosition happen together.
        synchronized(waitAddList) {
            if (waitAddList.size > 0 && addNowPosition == null) {
                val first = waitAddList.first()
                addNowPosition = first
                waitAddList.removeFirst()
                val subDeviceBean = subDeviceList[first]
                subDeviceBean.status = 3
                deviceAdapter.beanList[first] = subDeviceBean
                deviceAdapter.notifyDataSetChanged()
                EventMsg().also {
                    it.target = "BleService"
                    it.action = Action.BLE_EVENT_CONNECT_DEVICE
                    it.data1 = subDeviceBean.subDevice.did
                }.also { EventBus.getDefault().post(it)}
                // The previous countdown is interrupted before replacement, so only one runs at a
                // time.
                if (countdownThread != null) {
                    countdownThread!!.interrupt()
                    countdownThread = null
                }
                // The callback captures this row's bean and passes a TransferDisconnectAction for
                // it to PermissionHelper.requestPermission.
                countdownThread = ConditionalCountdownThread(
                    30000, 500, null,  {
                        PermissionHelper.requestPermission(appContext, TransferDisconnectAction(subDeviceBean))
                    }
                )
                countdownThread!!.start()
            } else if (waitAddList.size == 0 && addNowPosition == null) {
                countdownThread?.interrupt()
                countdownThread = null
                stopScan()
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onSubDevice(subDevice: SubDevice) {
        addNowPosition?.also { position ->
            val subDeviceBean = subDeviceList[position]
            subDeviceBean.status = 6
            deviceAdapter.beanList[position] = subDeviceBean
            deviceAdapter.notifyDataSetChanged()
            addNowPosition = null
            connectNext()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument gives an empty mid, which pops the fragment straight away.
        mid = requireArguments().getString("MID", "")
        if (mid.isEmpty()) {
            popBackStack()
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume so presenter callbacks reach this fragment.
        presenter.view = this
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onSubDeviceWithName(subDevice: SubDevice, errMsg: String) {
        addNowPosition?.also { position ->
            val subDeviceBean = subDeviceList[position]
            subDeviceBean.status = 7
            subDeviceBean.errorMsg = errMsg
            deviceAdapter.beanList[position] = subDeviceBean
            deviceAdapter.notifyDataSetChanged()
            addNowPosition = null
            connectNext()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Scanning stops, any active row gets a disconnect event, and the countdown is
        // interrupted, so nothing keeps running for this screen.
        stopScan()
        addNowPosition?.also { position ->
            val did = subDeviceList[position].subDevice.did
            val msgDisconnect = UtilityHelper.createEventMsg("BleService")
            msgDisconnect.action = Action.BLE_EVENT_DISCONNECT_DEVICE
            msgDisconnect.data1 = did
            EventBus.getDefault().post(msgDisconnect)
        }
        addNowPosition = null
        countdownThread?.interrupt()
        countdownThread = null
    }

    /**
     * Per-row wrapper; status starts at 1 and errorMsg stays empty until a failure is reported.
     */
    class SubDeviceBean constructor(@JvmField val subDevice: SubDevice) {
        @JvmField
        var status: Int = 1
        @JvmField
        var errorMsg: String = ""

        override fun toString(): String {
            return "SubDeviceBean(subDevice=$subDevice)"
        }

        /**
         * Equality and hashCode use only subDevice, so two beans for the same sub-device are equal
         * whatever their status or errorMsg.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SubDeviceBean) return false

            if (subDevice != other.subDevice) return false

            return true
        }

        override fun hashCode(): Int {
            return subDevice.hashCode()
        }
    }
}
