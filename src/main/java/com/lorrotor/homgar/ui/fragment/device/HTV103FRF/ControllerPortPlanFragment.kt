/*
 * Shows one controller port's irrigation plans and its rain-delay state, and lets the user add,
 * edit, delete and change plans or switch the rain delay. All displayed state is rebuilt by
 * refreshPlans from the device caches in Business; it runs on resume, after presenter errors or
 * refreshes, on a matching event and when a list index is stale. Every edit is applied to a copy
 * of the cached sub device, re-encoded for this port and sent through the presenter. initView must
 * run before initData and onResume, since both use the lateinit views, swipe action and adapter it
 * creates. onCreate must read the arguments before any of them.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF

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
import com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4.HTV113FRF_V4PlanSettingsFragment
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BlePlanSettingsFragment
import com.lorrotor.homgar.ui.fragment.device.PlanCalendarFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog.Duration
import com.lorrotor.homgar.ui.widget.dialog.DelayToastDialog

import app.device.mvp.ParamUpdateView
import app.device.DeviceSettingsPresenter
import app.ui.adapter.PlanAdapter
import app.ui.adapter.ScheduleComparator
import app.ui.adapter.ViewUtilsKt.matchesMode
import helper.findHomGarActivity
import app.text.DateFormatter
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.text.VibratorUtils
import ui.clickBinder
import com.qmuiteam.qmui.recyclerView.QMUIRVItemSwipeAction
import com.qmuiteam.qmui.recyclerView.QMUISwipeAction

import org.greenrobot.eventbus.Subscribe

import java.util.Calendar

/**
 * Acts as the presenter's ParamUpdateView, so errors, rain-delay results and refresh requests from
 * DeviceSettingsPresenter arrive through showError, onRainDelaySelected and onRefresh.
 */
class ControllerPortPlanFragment : BaseMvpFragment<DeviceSettingsPresenter>(), ParamUpdateView {

    private var deviceMid: String = ""
    private var iotId: String = ""
    private var deviceAddr: Int = 0
    /**
     * Starts at 1, but onCreate overwrites it, and Bundle.getInt yields 0 when the "port" argument
     * is absent.
     */
    private var port = 1
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    private var portParam: ControllerPortParam? = null
    /**
     * Picks the plan encoding used by getParamByPlans and getParamByPlan. Only HTV103FRF devices
     * recompute it in refreshPlans; every other model keeps the initial true.
     */
    private var isNewProtocol = true
    /**
     * The adapter holds this same list, so in-place edits are visible to it. refreshPlans replaces
     * the list with a new one and hands that to the adapter again.
     */
    private var planList = arrayListOf<PlanBeanNew>()

    private lateinit var adapter: PlanAdapter
    private lateinit var swipeAction: QMUIRVItemSwipeAction
    private lateinit var rvPlan: RecyclerView
    private lateinit var btnAdd: ImageButton
    private lateinit var btnDate: ImageButton
    private lateinit var btnBack: ImageButton
    private lateinit var cbDelay: CheckBox
    private lateinit var tvTitle: TextView
    private lateinit var tvDelayed: TextView
    private lateinit var tvDelayUntil: TextView
    private lateinit var tvName: TextView
    private lateinit var tvTime: TextView
    private lateinit var llDelayTime: LinearLayout

    /**
     * Kept so an earlier rain-delay dialog can be closed before a new one opens, and closed again
     * in onDestroy.
     */
    private var delayToastDialog: DelayToastDialog? = null

    override fun getLayoutId2(): Int {
        return R.layout.fragment_controller_plan
    }

    override fun initView() {
        // The presenter's view is attached later, in onResume, on every resume.
        presenter = DeviceSettingsPresenter()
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

        // Built here but attached to rvPlan only by refreshPlans, and only when the home grants
        // edit rights.
        swipeAction = QMUIRVItemSwipeAction(false, object : QMUIRVItemSwipeAction.Callback() {
            override fun onClickAction(
                swipeAction: QMUIRVItemSwipeAction,
                viewHolder: RecyclerView.ViewHolder,
                direction: QMUISwipeAction?
            ) {
                // The position is taken when the action is clicked. The confirm handler checks it
                // again because refreshPlans may replace planList while the dialog is open.
                val planIndex = viewHolder.adapterPosition
                val builder = HintDialog.DialogBuilder(appContext)
                builder.setContent(TextManager.getText(StringKey.PLAN_SETTINGS_DELETE_PLAN_HINT))
                builder.setConfirmListener(TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                    // The remaining plans are re-encoded as a whole and written for this port into
                    // a copy of the sub device, not into subDevice itself. The display follows the
                    // device only when refreshPlans next runs.
                    if (planList.size > planIndex && planIndex >= 0) {
                        planList.removeAt(planIndex)
                        val tmpDevice = subDevice?.copy()
                        if (tmpDevice != null) {
                            tmpDevice.setPlanParamByPort(
                                PlanBeanNew.getParamByPlans(planList, isNewProtocol),
                                port
                            )
                            presenter.setSubDeviceParamWithSubscription(
                                deviceAddr, Business.mHome?.hid ?: "", deviceMid, iotId, tmpDevice.param
                            )
                        }
                    } else {
                        // A stale index leads to a redraw from cached data instead of a removal.
                        refreshPlans()
                    }
                }
                builder.fitHintGravity(false).show()
            }

            override fun getSwipeDirection(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                return 1
            }
        })
        adapter = PlanAdapter(appContext, planList)
        rvPlan.layoutManager = LinearLayoutManager(appContext)
        rvPlan.adapter = adapter

    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initData() {
        btnBack.clickBinder(fun (it: ImageButton) {
            popBackStack()
        })
        btnAdd.clickBinder(fun (it: ImageButton) {
            // Only an enabled value of exactly 1 allows changes; a null mainDevice blocks them as
            // well.
            if (mainDevice?.enabled != 1) {
                ToastUtil.showShortToast(TextManager.getText(StringKey.GATEWAY_DISABLE_HINT))
                return
            }
            // Six plans is the limit. The same number is substituted into the "[max]" hint when
            // the limit is hit.
            if (planList.size < 6) {
                // Unlike the edit path in switchListener, no planIndex or data is passed, so the
                // settings screen receives no existing plan.
                val bn = Bundle()
                bn.putString("MID", deviceMid)
                bn.putInt("addr", deviceAddr)
                bn.putInt("port", port)
                bn.putString("iot_id", iotId)
                // HTV113FRF_V4 has its own plan editor, and every other model uses
                // BlePlanSettingsFragment. The same split appears in switchListener and in the
                // title chosen in onResume.
                if (subDevice?.modelCode == ProductModel.HTV113FRF_V4.modelCode) {
                    val fragment = HTV113FRF_V4PlanSettingsFragment()
                    fragment.arguments = bn
                    startFragment(fragment)
                } else {
                    val fragment = BlePlanSettingsFragment()
                    fragment.arguments = bn
                    startFragment(fragment)
                }
            } else {
                ToastUtil.showShortToast(
                    TextManager.getText(StringKey.IRRIGATION_PLAN_MAX_HINT)
                        .replace("[max]", "6")
                )
            }
        })
        btnDate.clickBinder(fun (it: ImageButton) {
            val bn = Bundle()
            bn.putString("MID", deviceMid)
            bn.putInt("addr", deviceAddr)
            bn.putInt("port", port)
            // The calendar gets the extra "current_device" flag only for HTV113FRF_V4, and it gets
            // no iot_id.
            if (subDevice?.modelCode == ProductModel.HTV113FRF_V4.modelCode) {
                bn.putInt("current_device", 1)
            }
            val fragment = PlanCalendarFragment()
            fragment.arguments = bn
            startFragment(fragment)
        })
        // Every event is consumed by returning true, so the checkbox never toggles itself. Its
        // checked state changes only when refreshPlans reads the rain delay back from the device
        // data.
        cbDelay.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                if (mainDevice?.enabled != 1) {
                    // The hint is shown only on ACTION_UP, so one tap gives one toast, while the
                    // down and move events are still swallowed.
                    if (event.action == MotionEvent.ACTION_UP) {
                        ToastUtil.showShortToast(TextManager.getText(StringKey.GATEWAY_DISABLE_HINT))
                    }
                    return true
                }
                if (event.action == MotionEvent.ACTION_UP) {
                    // The checkbox state is only changed once the device confirms the new rain delay
                    val bl: Boolean = !(cbDelay.isChecked)
                    val tmpParam = portParam
                    // Without parsed port data the tap does nothing.
                    if (tmpParam != null) {
                        // The copy lets a cancelled duration dialog leave portParam untouched.
                        val param = tmpParam.copy()
                        if (bl) {
                            val builder = RainDelaySelectDialog.DialogBuilder(appContext)
                            builder.setOnConfirmListener { duration ->
                                val tmpDevice: SubDevice? = subDevice?.copy()
                                if (tmpDevice == null) {
                                    return@setOnConfirmListener
                                }
                                // The chosen duration sets the delay end 1, 2 or 3 days ahead. The
                                // same duration is passed to the presenter together with the new
                                // parameters.
                                when (duration) {
                                    Duration.DURATION_24 -> {
                                        param.rainDelayDate = T4Date.getT4DateAfterDays(1)
                                    }

                                    Duration.DURATION_48 -> {
                                        param.rainDelayDate = T4Date.getT4DateAfterDays(2)
                                    }

                                    Duration.DURATION_72 -> {
                                        param.rainDelayDate = T4Date.getT4DateAfterDays(3)
                                    }
                                }
                                // Only the port block is replaced in the sub-device copy; the
                                // plans stored for the port are not re-encoded here.
                                tmpDevice.setPortParam(
                                    param.paramByPort, port
                                )
                                VibratorUtils.vibrate2(appContext)
                                presenter.setSubDeviceParam(
                                    Business.mHome?.hid ?: "", deviceMid, iotId, deviceAddr, tmpDevice.param, duration
                                )
                            }
                            builder.dialog.show()
                        } else {
                            // Turning the delay off stores a freshly built T4Date and passes a
                            // null duration to the presenter.
                            param.rainDelayDate = T4Date()
                            val tmpDevice = subDevice?.copy()
                            tmpDevice?.setPortParam(
                                param.paramByPort, port
                            )
                            // With no cached sub device nothing is sent, and the event is still
                            // consumed.
                            if (tmpDevice == null) return true
                            VibratorUtils.vibrate2(appContext)
                            presenter.setSubDeviceParam(
                                Business.mHome?.hid ?: "", deviceMid, iotId, deviceAddr, tmpDevice.param, null
                            )
                        }
                    }
                }
                return true
            }
        })
        adapter.switchListener = object : PlanAdapter.OnPlanSwitchListener {
            override fun onItemAction(position: Int, plan: PlanBeanNew) {
                // A user who is neither owner nor holder of rightCode 1 gets no response at all.
                // Rights are checked before gateway state, so such users never see the disabled
                // hint.
                if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                    return
                }
                if (mainDevice?.enabled != 1) {
                    ToastUtil.showShortToast(TextManager.getText(StringKey.GATEWAY_DISABLE_HINT))
                    return
                }
                val bn = Bundle()
                bn.putString("MID", deviceMid)
                bn.putInt("addr", deviceAddr)
                bn.putInt("port", port)
                bn.putString("iot_id", iotId)
                // The planIndex and the single encoded plan tell the settings screen to edit this
                // entry. The plan is encoded with the same protocol flag that the whole list uses.
                bn.putInt("planIndex", position)
                bn.putString("data", PlanBeanNew.getParamByPlan(plan, isNewProtocol))
                if (subDevice?.modelCode == ProductModel.HTV113FRF_V4.modelCode) {
                    val fragment = HTV113FRF_V4PlanSettingsFragment()
                    fragment.arguments = bn
                    startFragment(fragment)
                } else {
                    val fragment = BlePlanSettingsFragment()
                    fragment.arguments = bn
                    startFragment(fragment)
                }
            }
        }
        // The adapter hands back the changed plan for a row. It replaces the entry in place, and
        // then the full list for the port is re-encoded and sent.
        adapter.clickListener = object : PlanAdapter.OnPlanClickListener {
            override fun onItemAction(position: Int, plan: PlanBeanNew) {
                if (mainDevice?.enabled != 1) {
                    ToastUtil.showShortToast(TextManager.getText(StringKey.GATEWAY_DISABLE_HINT))
                    return
                }
                // A position beyond the list means the list was replaced, so the view is redrawn
                // instead.
                if (planList.size > position) {
                    planList[position] = plan
                    val tmpDevice = subDevice?.copy()
                    tmpDevice?.setPlanParamByPort(
                        PlanBeanNew.getParamByPlans(planList, isNewProtocol),
                        port
                    )
                    if (tmpDevice == null) return
                    presenter.setSubDeviceParamWithSubscription(
                        deviceAddr, Business.mHome?.hid ?: "", deviceMid, iotId, tmpDevice.param
                    )
                } else {
                    refreshPlans()
                }
            }
        }
    }

    /**
     * requireArguments throws when no arguments were set. A missing string becomes "" and a
     * missing int becomes 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceMid = requireArguments().getString("MID", "")
        iotId = requireArguments().getString("iot_id", "")
        deviceAddr = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
    }

    /**
     * The dialog is dismissed only while it is showing; otherwise the reference is simply left
     * behind with the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        delayToastDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                it.cancel()
                delayToastDialog = null
            }
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
        // Without its gateway in the cache the host activity is closed and nothing is refreshed.
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            findHomGarActivity(this)?.finish()
            return
        }
        refreshPlans()
        // The title depends on subDevice, which refreshPlans loaded just above, so the order of
        // these calls matters.
        tvTitle.text =
            if (subDevice?.modelCode == ProductModel.HTV113FRF_V4.modelCode) {
                TextManager.getText(StringKey.DEVICE_FLUSH_PROGRAM)
            } else {
                TextManager.getText(StringKey.IRRIGATION_TITLE)
            }
        tvDelayed.text = TextManager.getText(StringKey.IRRIGATION_DELAY)
        tvDelayUntil.text = TextManager.getText(StringKey.COMMON_END_TIME)
    }

    private fun refreshPlans() {
        // Only the owner or members with rights may add and delete plans
        if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
            // The permission check runs before the device lookup, so the swipe action and add
            // button are set even if the activity is about to finish.
            swipeAction.attachToRecyclerView(rvPlan)
            btnAdd.visibility = View.VISIBLE
        } else {
            swipeAction.clear()
            swipeAction.attachToRecyclerView(null)
            btnAdd.visibility = View.GONE
        }
        subDevice = Business.getSubDevice(deviceMid, deviceAddr)
        val device = subDevice ?: run {
            findHomGarActivity(this)?.finish()
            return
        }
        try {
            if (device.modelCode == ProductModel.HTV103FRF.modelCode) {
                // Examples: softVer "10" gives true, "9" gives false, and a null softVer becomes
                // -1 and gives false. A value such as "1.2" throws, and the flag keeps its
                // previous value.
                isNewProtocol = (device.softVer?.toInt() ?: -1) > 9
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        // A port with no stored block is parsed from an empty string. If that yields null, the
        // delay row is hidden by the fallback below.
        val portParamList: String = device.getPortParamByPort(port) ?: ""
        portParam = ControllerPortParam.getPortParam(portParamList)
        portParam?.let {
            cbDelay.isChecked = it.rainDelayDate.isOpen
            if (it.rainDelayDate.isOpen) {
                llDelayTime.visibility = View.VISIBLE
                val delayFinishYear = it.rainDelayDate.year
                val delayFinishMonth = it.rainDelayDate.month
                val delayFinishDay = it.rainDelayDate.date
                val delayFinishHour = it.rainDelayDate.hour
                val delayFinishMin = it.rainDelayDate.minute
                val calendar = Calendar.getInstance()
                calendar[Calendar.YEAR] = delayFinishYear
                // The device month counts from 1 and Calendar counts from 0, so a stored 3 becomes
                // Calendar's March.
                calendar[Calendar.MONTH] = delayFinishMonth - 1
                calendar[Calendar.DATE] = delayFinishDay
                calendar[Calendar.HOUR_OF_DAY] = delayFinishHour
                calendar[Calendar.MINUTE] = delayFinishMin
                // Despite its name, year holds the whole formatted date in the home's dateFormat.
                // Seconds and milliseconds are left at the current time and are not shown.
                val year = DateFormatter.formatDateTimeOf(
                    Business.mHome?.dateFormat, calendar.time
                )
                // A timeUnit of 1 selects a 12-hour clock. For example, hour 0 shows as "12"
                // morning, 12 as "12" afternoon and 13 as "01" afternoon. Minutes are zero-padded,
                // so 7 becomes "07".
                if (Business.mHome?.timeUnit == 1) {
                    val str = if (delayFinishHour < 12) {
                        TextManager.getText(StringKey.DAY_MORNING)
                    } else {
                        TextManager.getText(StringKey.DAY_AFTERNOON)
                    }
                    val am: String
                    val value: String = when {
                        str == TextManager.getText(StringKey.DAY_MORNING) -> {
                            am = str
                            if (delayFinishHour == 0) "12" else (
                                    if (delayFinishHour < 10) "0$delayFinishHour"
                                    else delayFinishHour.toString())
                        }

                        else -> {
                            am = str
                            val tmp = delayFinishHour - 12
                            (if (tmp == 0) "12" else (
                                    if (tmp < 10) "0$tmp"
                                    else tmp.toString()))
                        }
                    }
                    val minutes = if (delayFinishMin < 10) "0$delayFinishMin" else delayFinishMin.toString()
                    // The language setting decides whether the morning or afternoon marker comes
                    // before or after the time.
                    val minutesForButton = if (Business.languageBean.isApmStart) {
                        "$am $value:$minutes"
                    } else {
                        "$value:$minutes $am"
                    }
                    tvTime.text = "$year  $minutesForButton"
                } else {
                    // 24-hour form pads both fields, so 7:05 shows as "07:05".
                    val hourValue =
                        if (delayFinishHour < 10)
                            "0$delayFinishHour"
                        else delayFinishHour.toString()
                    val minValue =
                        if (delayFinishMin < 10)
                            "0$delayFinishMin"
                        else delayFinishMin.toString()
                    tvTime.text = year + "  " + "$hourValue:$minValue"
                }
            } else {
                llDelayTime.visibility = View.GONE
            }
        } ?: run {
            llDelayTime.visibility = View.GONE
        }

        val planParamList = device.getPlanParamByPort(port)
        // A missing plan block or a null parse result both give an empty list. The new list is
        // then sorted, and every plan is stamped with this device's MID and address.
        planList = PlanBeanNew.getPlansByParam(planParamList ?: "", port) ?: arrayListOf()
        planList.sortWith(ScheduleComparator(2))
        planList.forEach { plan ->
            plan.MID = deviceMid
            plan.addr = deviceAddr
        }
        // The adapter must be given the new list reference, because planList was just replaced.
        adapter.plans = planList
        adapter.notifyDataSetChanged()
    }

    override fun showError(errorMsg: String) {
        super.showError(errorMsg)
        // After a failed request the screen is rebuilt from cached data, which discards plan edits
        // or removals already made in planList.
        refreshPlans()
    }

    override fun onRainDelaySelected(duration: Duration?) {
        // A null or unknown duration maps to 0 hours and selects the turn-off hint. For example,
        // DURATION_48 puts "48" in place of "[hour_num]".
        val hourNum: Int = when (duration) {
            Duration.DURATION_24 -> 24
            Duration.DURATION_48 -> 48
            Duration.DURATION_72 -> 72
            else -> 0
        }
        val text =
            if (hourNum > 0) {
                TextManager.getText(StringKey.RAIN_DELAY_TURN_ON_HINT).replace("[hour_num]", hourNum.toString())
            } else {
                TextManager.getText(StringKey.RAIN_DELAY_TURN_OFF_HINT)
            }
        // A dialog still on screen is closed before the new one is built, so only one is shown at
        // a time.
        delayToastDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                it.cancel()
                delayToastDialog = null
            }
        }
        val builder = DelayToastDialog.DialogBuilder(appContext)
        builder.dialog.hintView.text = text
        delayToastDialog = builder.build()
        delayToastDialog?.show()
    }

    override fun onRefresh() {
        refreshPlans()
    }

    @Subscribe
    fun dealMessage(msg: EventMsg) {
        // Only events that pass matchesMode for "msg"/"multi" and carry UPDATE_HOME_FRAGMENT
        // trigger a redraw; all others are ignored.
        if (matchesMode(msg, "msg", "multi") && msg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshPlans()
        }
    }

}
