/*
 * Shows and edits the irrigation plans and rain delay of one port on a BLE sub-device. onCreate
 * reads the device identifiers from the arguments, and onResume loads the main device, sets the
 * labels and calls refreshPlanList. refreshPlanList rebuilds everything from the sub-device stored
 * in Business: permissions, protocol flag, season row, delay time and the sorted plan list.
 * Toggling the delay, changing a plan or swipe-deleting one copies the sub-device, writes a new
 * parameter string for this port and sends it through the presenter. The presenter's onRefresh and
 * showError callbacks both rerun refreshPlanList on the UI thread, and onRainDelaySelected shows
 * the delay toast.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.device.BlePlanPresenter
import app.device.mvp.ParamUpdateView
import app.dialog.MiscUtils.showHintDialog
import app.ui.listeners.PlanComparator
import app.text.DateFormatter
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.text.VibratorUtils
import app.ui.adapter.BlePortPlanAdapter
import app.ui.adapter.UtilityHelper
import app.ui.adapter.matchesMode
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.T4Date
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog.Duration
import com.lorrotor.homgar.ui.widget.dialog.DelayToastDialog
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.runOnUiThread
import com.qmuiteam.qmui.recyclerView.QMUIRVItemSwipeAction
import com.qmuiteam.qmui.recyclerView.QMUISwipeAction
import ui.setClickAction
import app.activity.ReactViewUtils
import java.util.ArrayList
import java.util.Calendar

class BleControllerPortPlanFragment : BaseMvpFragment<BlePlanPresenter>(), ParamUpdateView {
    /**
     * Both are filled from the "MID" and "iot_id" arguments in onCreate and become empty strings
     * when a key is missing.
     */
    var deviceMid: String = ""
    var iotId: String = ""

    /**
     * onCreate overwrites both with getInt, so a missing "addr" or "port" argument gives 0, not
     * the 0x01 start value.
     */
    var deviceAddress: Int = 0
    var port: Int = 0x01

    /**
     * Loaded in onResume. Every action that changes the device first requires enabled == 1.
     */
    var mainDevice: MainDevice? = null

    /**
     * Reassigned from Business on each refreshPlanList. Actions call copy() on it and send the
     * copy's param, so this field only reflects a change after the next refresh.
     */
    var subDevice: SubDevice? = null

    /**
     * Built in refreshPlanList from the sub-device's port string. The delay toggle edits a copy()
     * of it.
     */
    var portParam: ControllerPortParam? = null

    /**
     * Only changed in refreshPlanList for the versioned-protocol model, so other models keep true.
     * The value selects the plan encoding passed to PlanBeanNew.
     */
    private var newProtocol = true

    /**
     * Replaced by a new list on every refresh and handed to the adapter, so click and swipe
     * positions index the same sorted list the rows show.
     */
    var planList: ArrayList<PlanBeanNew> = ArrayList()
    lateinit var planAdapter: BlePortPlanAdapter

    lateinit var swipeAction: QMUIRVItemSwipeAction

    lateinit var rvPlan: RecyclerView
    lateinit var btnAdd: ImageButton
    lateinit var btnDate: ImageButton
    lateinit var btnBack: ImageButton
    lateinit var cbDelay: CheckBox
    lateinit var tvTitle: TextView
    lateinit var tvDelayed: TextView
    lateinit var tvDelayUntil: TextView
    lateinit var tvName: TextView
    lateinit var tvTime: TextView
    lateinit var llDelayTime: LinearLayout
    lateinit var llSeason: LinearLayout
    lateinit var tvSeason: TextView

    override fun getLayoutId2(): Int {
        return R.layout.fragment_controller_plan
    }

    /**
     * At most one toast dialog is kept. A new one replaces the old in onRainDelaySelected, and
     * onDestroy dismisses it.
     */
    private var delayToastDialog: DelayToastDialog? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun initData() {
        // 初始化控件监听
        btnBack.setClickAction { popBackStack() }
        btnAdd.setClickAction {
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                return@setClickAction
            } else if (!isDeviceOnline(this)) {
                return@setClickAction
            }
            // Caps a port at six plans. With six plans present, the hint text gets "[max]"
            // replaced by "6" instead of opening the settings screen.
            if (planList.size < 6) {
                val args = Bundle()
                args.putString("MID", deviceMid)
                args.putInt("addr", deviceAddress)
                args.putInt("port", port)
                args.putString("iot_id", iotId)
                startFragment(BlePlanSettingsFragment().apply { arguments = args })
            } else {
                var str = TextManager.lookup.getText(StringKey.IRRIGATION_PLAN_MAX_HINT)
                str = str.replace("[max]", "6")
                ToastUtil.showShortToast(str)
            }
        }
        // Unlike the add and edit paths, the calendar screen gets no "iot_id" argument and no
        // enabled or online check.
        btnDate.setClickAction {
            val args = Bundle()
            args.putString("MID", deviceMid)
            args.putInt("addr", deviceAddress)
            args.putInt("port", port)
            startFragment(BlePlanCalendarFragment().apply { arguments = args })
        }
        cbDelay.setOnTouchListener { _, event ->
            // Acts on ACTION_UP only, so one tap sends one request (or shows one hint) even though
            // DOWN and MOVE also arrive here.
            if (event.action != MotionEvent.ACTION_UP) {
                return@setOnTouchListener true
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                return@setOnTouchListener true
            } else if (!isDeviceOnline(this)) {
                return@setOnTouchListener true
            }
            // The listener consumes every event by returning true, so the checkbox never toggles
            // itself. The wanted state is the opposite of the current one, and the visible state
            // only changes when refreshPlanList sets it from the stored parameter.
            val delay = !cbDelay.isChecked
            // A null portParam, such as one never loaded, makes the tap do nothing beyond the
            // checks above.
            val portParam = this.portParam?.copy()
            if (portParam != null) {
                if (delay) {
                    //显示选择延迟的天数
                    val builder = RainDelaySelectDialog.DialogBuilder(appContext)
                    // The chosen duration sets the delay end 1, 2 or 3 days ahead. Any other value
                    // leaves the copied rainDelayDate unchanged but still sends the update
                    // together with that duration.
                    builder.setOnConfirmListener { duration ->
                        val updateSubDevice = subDevice?.copy()
                        if (updateSubDevice != null) {
                            when (duration) {
                                Duration.DURATION_24 -> {
                                    portParam.rainDelayDate  =
                                        T4Date.getT4DateAfterDays(1)
                                }

                                Duration.DURATION_48 -> {
                                    portParam.rainDelayDate =
                                        T4Date.getT4DateAfterDays(2)
                                }

                                Duration.DURATION_72 -> portParam.rainDelayDate  =
                                    T4Date.getT4DateAfterDays(3)
                                else -> {}
                            }
                            // Encodes the edited port parameter into the copy's param string for
                            // this port. Only that string is sent, not the whole sub-device.
                            updateSubDevice.setPortParam(
                                portParam.getBleParamByPort(port),
                                port
                            )
                            VibratorUtils.vibrate2(appContext)
                            // A missing home sends an empty hid.
                            presenter.sendSubDeviceParam(
                                Business.mHome?.hid ?: "",
                                deviceMid,
                                iotId,
                                deviceAddress,
                                updateSubDevice.param,
                                duration
                            )
                        }
                    }
                    val dialog = builder.dialog
                    dialog.show()
                } else {
                    // A default T4Date is written to switch the delay off. The null duration
                    // passed below maps to 0 hours in onRainDelaySelected, which shows the
                    // turn-off hint.
                    portParam.rainDelayDate = T4Date()
                    val updateSubDevice = subDevice?.copy()

                    if (updateSubDevice != null) {
                        updateSubDevice.setPortParam(
                            portParam.getBleParamByPort(port),
                            port
                        )
                        VibratorUtils.vibrate2(appContext)
                        presenter.sendSubDeviceParam(
                            Business.mHome?.hid ?: "",
                            deviceMid,
                            iotId,
                            deviceAddress,
                            updateSubDevice.param,
                            null
                        )
                    }
                }
            }
            true
        }
        // Editing needs owner == 1 or rightCode == 1, and other users are ignored without a hint.
        // Unlike add and click, this path does not check isDeviceOnline.
        planAdapter.actionListener = object : BlePortPlanAdapter.OnPlanActionListener {
            override fun onPlanAction(index: Int, plan: PlanBeanNew) {
                if (Business.mHome?.owner != 1) {
                    if (Business.mHome?.rightCode != 1) {
                        return
                    }
                }

                if (mainDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                    return
                }
                var supDfpMode = false
                //检查是否支持dfp模式
                val device = subDevice
                if (device != null && Business.isBleDevice(device.pcode, device.modelCode)) {
                    // softVer is parsed as a decimal integer, and a null or non-numeric softVer
                    // counts as -1 (no DFP). Example: "30" gives 30 >= 0x1e, so DFP is supported.
                    supDfpMode = ((device.softVer?.toIntOrNull() ?: -1) >= 0x1e)
                }

                val args = Bundle()
                args.putString("MID", deviceMid)
                args.putInt("addr", deviceAddress)
                args.putInt("port", port)
                args.putString("iot_id", iotId)
                // planIndex plus the encoded plan in "data" open the settings screen in edit mode.
                // A bare add sends neither.
                args.putInt("planIndex", index)
                args.putString(
                    "data", PlanBeanNew.getParamByPlan(
                        plan, newProtocol, supDfpMode
                    )
                )
                startFragment(BlePlanSettingsFragment().apply { arguments = args })
            }
        }

        // The adapter reports a changed plan, for example a toggled one. It is written into
        // planList, all plans for the port are re-encoded and the whole string is sent.
        planAdapter.clickListener = object : BlePortPlanAdapter.OnPlanClickListener {
            override fun onPlanClick(position: Int, pbn: PlanBeanNew) {
                if (mainDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                    return
                } else if (!isDeviceOnline(this@BleControllerPortPlanFragment)) {
                    return
                }
                // A position past the end means the list changed under the row, so the list is
                // reloaded instead of sending.
                if (planList.size > position) {
                    planList[position] = pbn
                    val updateSubDevice = subDevice?.copy()
                    if (updateSubDevice != null) {
                        updateSubDevice.setPlanParamByPort(
                            PlanBeanNew.getParamByPlans(planList, newProtocol),
                            port
                        )
                        presenter.requestSubDeviceParam(
                            deviceAddress,
                            Business.mHome?.hid ?: "",
                            deviceMid,
                            iotId,
                            updateSubDevice.param
                        )
                    }
                } else {
                    refreshPlanList()
                }
            }
        }

        // The season row is only visible when refreshPlanList accepts the firmware version.
        llSeason.setClickAction {
            val args = Bundle()
            args.putString("MID", deviceMid)
            args.putInt("addr", deviceAddress)
            args.putInt("port", port)
            startFragment(BlePlanSeasonFragment().apply { arguments = args })
        }
    }

    /**
     * Creates the presenter and binds the views. The presenter's view is attached later in
     * onResume, and the adapter starts on the initial empty planList.
     */
    override fun initView() {
        presenter = BlePlanPresenter()
        rvPlan = requireView().findViewById(R.id.rvPlan)
        btnAdd = requireView().findViewById(R.id.btnAdd)
        btnDate = requireView().findViewById(R.id.btnDate)
        btnBack = requireView().findViewById(R.id.btnBack)
        cbDelay = requireView().findViewById(R.id.cbDelay)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvDelayed = requireView().findViewById(R.id.tvDelayed)
        tvDelayUntil = requireView().findViewById(R.id.tvDelayUntil)
        tvName = requireView().findViewById(R.id.tvName)
        tvTime = requireView().findViewById(R.id.tvTime)
        llDelayTime = requireView().findViewById(R.id.llDelayTime)
        llSeason = requireView().findViewById(R.id.llSeason)
        tvSeason = requireView().findViewById(R.id.tvSeason)

        // A swipe action on a row asks for confirmation, and only the confirm button deletes the
        // plan.
        swipeAction = QMUIRVItemSwipeAction(false, object : QMUIRVItemSwipeAction.Callback() {
            override fun onClickAction(swipeAction: QMUIRVItemSwipeAction, selected: RecyclerView.ViewHolder, event: QMUISwipeAction) {
                // The position is read when the action is clicked and checked again on confirm,
                // because a refresh can rebuild planList while the dialog is open.
                val index = selected.getAdapterPosition()
                val confirmDialog =
                    HintDialog.DialogBuilder(appContext)
                showHintDialog(
                    TextManager.lookup,
                    StringKey.PLAN_SETTINGS_DELETE_PLAN_HINT,
                    confirmDialog
                )

                confirmDialog.setConfirmListener(
                    TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
                ) {
                    if (planList.size > index && index >= 0) {
                        // Only the local list changes here. The next refreshPlanList, after
                        // onRefresh or showError, rebuilds it from the stored sub-device.
                        planList.removeAt(index)
                        val updateSubDevice = subDevice?.copy()
                        if (updateSubDevice != null) {
                            updateSubDevice.setPlanParamByPort(
                                PlanBeanNew.getParamByPlans(planList, newProtocol), port
                            )
                            presenter.requestSubDeviceParam(
                                deviceAddress,
                                Business.mHome?.hid ?: "",
                                deviceMid,
                                iotId,
                                updateSubDevice.param
                            )
                        }
                    } else {
                        refreshPlanList()
                    }
                }
                confirmDialog.fitHintGravity(false).show()
            }

            override fun getSwipeDirection(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                return 1
            }
        })
        planAdapter = BlePortPlanAdapter(appContext, planList)

        rvPlan.layoutManager = LinearLayoutManager(appContext)
        rvPlan.adapter = planAdapter
    }

    /**
     * EventBus handler. Only a message that matches the "msg"/"multi" mode and whose action is the
     * same object as UPDATE_HOME_FRAGMENT triggers a reload.
     */
    @Subscribe
    fun dealMessage(msg: EventMsg) {
        if (msg.matchesMode("msg", "multi") && msg.action === Action.UPDATE_HOME_FRAGMENT) {
            refreshPlanList()
        }
    }


    /**
     * Rebuilds all state from Business in a fixed order: permissions, sub-device lookup, version
     * checks, delay display, then the plan list. Every device callback and onResume ends here, and
     * this undoes local edits that were never stored.
     */
    fun refreshPlanList() {
        var disableAdd = false
        // A user who is neither owner nor rightCode 1 loses swipe-delete and the add button.
        // Anyone else gets both back, so a change in rights takes effect on the next refresh.
        if (Business.mHome?.owner != 1) {
            if (Business.mHome?.rightCode != 1) {
                // clear() runs before detaching, so no row is left half-swiped once swiping is
                // removed.
                swipeAction.clear()
                swipeAction.attachToRecyclerView(null)
                btnAdd.visibility = View.GONE
                disableAdd = true
            }
        }
        if (disableAdd == false) {
            swipeAction.attachToRecyclerView(rvPlan)
            btnAdd.visibility = View.VISIBLE
        }
        subDevice = Business.getSubDevice(deviceMid, deviceAddress)
        val curSubDevice = subDevice

        // A sub-device removed from Business closes the whole activity, and the return leaves the
        // views as they were.
        if (curSubDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        //检查是哪个版本
        try {
            // toInt throws NumberFormatException on a non-numeric softVer, and a null softVer
            // counts as -1. Example: "10" gives 10 > 9, so the new protocol is used, while "9"
            // selects the old one.
            if (curSubDevice.modelCode == ProductModel.VERSIONED_PROTOCOL_CONTROLLER.modelCode) {
                newProtocol = (curSubDevice.softVer?.toInt() ?: -1) > 9
            }

            //显示时节调节
            var inValidVersion = true
            when (subDevice?.pcode) {
                ProductModel.SEASONAL_CONTROLLER_V16.pCode -> {
                    inValidVersion = (subDevice?.softVer?.toInt() ?: -1) < 16
                }

                ProductModel.SEASONAL_CONTROLLER_V15.pCode -> {
                    inValidVersion = (subDevice?.softVer?.toInt() ?: -1) < 15
                }

                else -> inValidVersion = true
            }

            if (inValidVersion) {
                llSeason.visibility = View.GONE
            } else {
                llSeason.visibility = View.VISIBLE
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        portParam = ControllerPortParam.getBlePortParam(curSubDevice.getPortParamByPort(port), curSubDevice, port)
        val curPortParam = portParam
        if (curPortParam != null) {
            // The checkbox mirrors the stored delay, so after a tap it only changes once the
            // device state is reloaded.
            cbDelay.isChecked = curPortParam.rainDelayDate.isOpen
            if (curPortParam.rainDelayDate.isOpen) {
                llDelayTime.visibility = View.VISIBLE
                val year = curPortParam.rainDelayDate.year
                val month = curPortParam.rainDelayDate.month
                val dom = curPortParam.rainDelayDate.date
                val hour = curPortParam.rainDelayDate.hour
                val minute = curPortParam.rainDelayDate.minute

                val calendar = Calendar.getInstance()
                calendar[Calendar.YEAR] = year
                // T4Date months start at 1 while Calendar months start at 0. Example: month 3
                // (March) is stored as 2.
                calendar[Calendar.MONTH] = month - 1 // Calendar 的月份从 0 开始
                calendar[Calendar.DAY_OF_MONTH] = dom
                calendar[Calendar.HOUR_OF_DAY] = hour
                calendar[Calendar.MINUTE] = minute
                val date = DateFormatter.formatDateTimeOf(
                    Business.mHome?.dateFormat,
                    calendar.time
                )

                // timeUnit 1 selects the 12-hour clock. Examples: hour 0 → "12" morning, hour 9 →
                // "09" morning, hour 12 → "12" afternoon, hour 13 → "01" afternoon.
                if (Business.mHome?.timeUnit == 1) {
                    val time = if (hour < 12) {
                        StringKey.DAY_MORNING
                    } else {
                        StringKey.DAY_AFTERNOON
                    }
                    val timeText = TextManager.lookup.getText(time)

                    // The hour text is chosen by comparing the looked-up label with the morning
                    // label, not by the hour itself.
                    val ap = if (timeText == TextManager.lookup.getText(
                            StringKey.DAY_MORNING
                        )
                    ) {
                        if (hour == 0) {
                            "12"
                        } else if (hour < 10) {
                            "0$hour"
                        } else {
                            hour.toString()
                        }
                    } else {
                        if (hour - 12 == 0) {
                            "12"
                        } else if (hour - 12 < 10) {
                            "0${hour - 12}"
                        } else {
                            (hour - 12).toString()
                        }
                    }

                    val tempMinute = if (minute < 10) {
                        "0$minute"
                    } else {
                        minute.toString()
                    }

                    // isApmStart places the morning/afternoon label before the time, otherwise
                    // after it. Example: 13:05 becomes "<label> 01:05" or "01:05 <label>".
                    var time_ap = if (Business.languageBean.isApmStart) timeText + " " + ap + ":" + tempMinute
                    else ap + ":"+tempMinute + " " + timeText

                    tvTime.text = "$date  $time_ap"
                } else {
                    // The 24-hour path pads both fields to two digits. Example: 9:05 → "09:05".
                    val hourText = if (hour < 10) {
                        "0$hour"
                    } else {
                        hour.toString()
                    }
                    val minuteText = if (minute < 10) {
                        "0$minute"
                    } else {
                        minute.toString()
                    }
                    val time = "$hourText:$minuteText"
                    tvTime.text = "$date  $time"
                }
            } else {
                llDelayTime.visibility = View.GONE
            }
        } else {
            llDelayTime.visibility = View.GONE
        }

        // A missing plan string is parsed as "", and a null parse result becomes an empty list.
        val planStr = curSubDevice.getPlanParamByPort(port)
        planList = PlanBeanNew.getPlansByParam(planStr ?: "", port) ?: ArrayList()

        planList.sortWith(PlanComparator(2))

        // The adapter gets the new list object, and the full notify redraws every row after the
        // sort.
        planAdapter.plans = planList
        planAdapter.notifyDataSetChanged()

    }

    /**
     * requireArguments throws if the fragment was started without an arguments bundle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceMid = requireArguments().getString("MID", "")
        iotId = requireArguments().getString("iot_id", "")
        deviceAddress = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
    }

    override fun onDestroy() {
        super.onDestroy()
        if (delayToastDialog != null && delayToastDialog!!.isShowing) {
            delayToastDialog!!.dismiss()
            delayToastDialog!!.cancel()
            delayToastDialog = null
        }
    }


    /**
     * Attaches this fragment to the presenter on each resume. A main device missing from Business
     * closes the activity before any view is filled.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this

        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }

        // 初始化控件文本
        tvTitle.text = TextManager.lookup.getText(StringKey.IRRIGATION_TITLE)
        tvDelayed.text = TextManager.lookup.getText(StringKey.IRRIGATION_DELAY)
        tvDelayUntil.text = TextManager.lookup.getText(StringKey.COMMON_END_TIME)
        tvSeason.text = TextManager.lookup.getText(StringKey.PLAN_SEASONAL_ADJUSTMENT)

        refreshPlanList()
    }

    /**
     * After the base error handling, a reload restores the stored state, for example a plan
     * removed from planList that the device did not accept. It runs on the UI thread whichever
     * thread reports the error.
     */
    override fun showError(errorMsg: String) {
        super.showError(errorMsg)

        appContext.runOnUiThread {
            refreshPlanList()
        }
    }

    /**
     * Called once a parameter send has gone through. The reload shows the device state stored in
     * Business.
     */
    override fun onRefresh() {
        appContext.runOnUiThread {
            refreshPlanList()
        }
    }

    /**
     * Maps the duration to hours for the hint. Example: DURATION_48 replaces "[hour_num]" with
     * "48", and null or any other value gives 0 and the turn-off hint.
     */
    override fun onRainDelaySelected(option: Duration?) {
        //显示选择延迟时间的弹窗
        appContext.runOnUiThread {
            val hours = when (option) {
                Duration.DURATION_24 -> 24
                Duration.DURATION_48 -> 48
                Duration.DURATION_72 -> 72
                else -> 0
            }

            var hint = ""
            if (hours > 0){
                hint = TextManager.lookup.getText(StringKey.RAIN_DELAY_TURN_ON_HINT).replace("[hour_num]",hours.toString())
            } else {
                hint = TextManager.lookup.getText(StringKey.RAIN_DELAY_TURN_OFF_HINT)
            }
            // Closes a toast still on screen so only the newest one shows.
            if (delayToastDialog != null && delayToastDialog!!.isShowing) {
                delayToastDialog!!.dismiss()
                delayToastDialog!!.cancel()
                delayToastDialog = null
            }

            val builder = DelayToastDialog.DialogBuilder(appContext)
            builder.dialog.hintView.text = hint
            delayToastDialog = builder.build()
            delayToastDialog?.show()

        }
    }


    companion object {
        /**
         * Only a main device with modelCode 0 is checked, and every other model counts as online.
         * For modelCode 0, a missing panel or an isTakeOn that is not true shows the offline hint
         * and returns false.
         */
        fun isDeviceOnline(fragment: BleControllerPortPlanFragment): Boolean {
            if (fragment.mainDevice?.modelCode == 0) {
                //BLE 不在线
                if (Business.getSubDevicePanel(
                        Business.deviceList,
                        fragment.deviceMid,
                        fragment.deviceAddress,
                        fragment.port,
                        0
                    )?.isTakeOn != true
                ) {
                    UtilityHelper.dispatchResult(
                        TextManager.lookup,
                        StringKey.DEVICE_OFFLINE
                    )
                    return false
                }
            }
            return true
        }
    }
}
