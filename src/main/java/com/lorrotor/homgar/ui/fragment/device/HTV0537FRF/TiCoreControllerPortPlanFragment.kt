/*
 * Shows and edits the irrigation plans and rain delay for one port of a sub-device, which the
 * fragment arguments identify by MID, addr, port and iot_id. Each refreshUi reloads the sub-device
 * from Business, parses the port's delay parameters and plan list, and pushes them into the
 * checkbox, the delay-time row and a PlanAdapter. Toggling the delay, editing a plan from the list
 * or deleting one by swipe builds a changed copy of the sub-device and sends its param through
 * DeviceSettingsPresenter. Adding or opening a plan starts BlePlanSettingsFragment instead.
 * Presenter errors and UPDATE_HOME_FRAGMENT events call refreshUi again, so the screen follows
 * what Business holds.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV0537FRF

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
import app.activity.ReactViewUtils
import app.device.DeviceSettingsPresenter
import app.device.mvp.ParamUpdateView
import app.dialog.MiscUtils
import app.ui.listeners.PlanComparator
import app.helpers.AppUtils
import app.text.DateFormatter
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.text.VibratorUtils
import app.ui.adapter.PlanAdapter
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.matchesMode
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.qmuiteam.qmui.recyclerView.QMUIRVItemSwipeAction
import com.qmuiteam.qmui.recyclerView.QMUISwipeAction
import app.ui.ClickBinder
import org.greenrobot.eventbus.Subscribe
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.T4Date
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BlePlanSettingsFragment
import com.lorrotor.homgar.ui.fragment.device.PlanCalendarFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog
import com.lorrotor.homgar.ui.widget.dialog.DelayToastDialog
import java.util.Calendar

class TiCoreControllerPortPlanFragment : BaseMvpFragment<DeviceSettingsPresenter>(),
    ParamUpdateView {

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
    private lateinit var adapter: PlanAdapter
    private lateinit var swipeAction: QMUIRVItemSwipeAction
    private var delayToastDialog: DelayToastDialog? = null
    /**
     * onCreate overwrites mid, iotId, addr and port from the arguments; Bundle.getInt returns 0
     * for a missing key, so the default port of 1 is kept only until then.
     */
    private var mid = ""
    private var iotId = ""
    private var addr = 0
    private var port = 1
    private var subDevice: SubDevice? = null
    /**
     * Parsed again from the sub-device's port string on every refreshUi; while it is null the
     * delay row stays hidden and a tap on the checkbox sends nothing.
     */
    var portParam: ControllerPortParam? = null
    private var mainDevice: MainDevice? = null
    /**
     * Passed as the am/pm flag whenever plans are converted to or from their param strings; this
     * class never changes it.
     */
    private var useAmPm = true
    /**
     * refreshUi assigns the same list object to adapter.plans, so list positions from adapter
     * callbacks index this list in its sorted order.
     */
    private var planList = arrayListOf<PlanBeanNew>()

    @SuppressLint("ClickableViewAccessibility")
    override fun initData() {

        ClickBinder.bindClick(btnBack) {
            popBackStack()
        }

        ClickBinder.bindClick(btnAdd){
            // Each action that changes the device first checks mainDevice.enabled; any value other
            // than 1, or a null mainDevice, only shows the gateway-disabled hint.
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
            } else {
                // New plans are capped at six per port; with six already loaded the hint text gets
                // "[max]" replaced by "6" and no editor opens.
                if (planList.size < 6) {
                    val bundle = Bundle().apply {
                        putString("MID", mid)
                        putInt("addr", addr)
                        putInt("port", port)
                        putString("iot_id", iotId)
                    }
                    startFragment(BlePlanSettingsFragment().apply {
                        arguments = bundle
                    })
                } else {
                    val s = TextManager.TextLookup.getText(StringKey.IRRIGATION_PLAN_MAX_HINT)
                        .replace("[max]", "6")
                    ToastUtil.showShortToast(s)
                }
            }
        }

        ClickBinder.bindClick(btnDate) {
            val bundle = Bundle().apply {
                putString("MID", mid)
                putInt("addr", addr)
                putInt("port", port)
            }
            startFragment(PlanCalendarFragment().apply {
                arguments = bundle
            })
        }
        // A touch listener is used instead of a check listener so the box does not flip by itself;
        // its state changes only when refreshUi reads the stored delay back.
        cbDelay.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                if (mainDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                } else {
                    if (event.action == MotionEvent.ACTION_UP) {
                        // The box shows the current stored state, so lifting a finger on an
                        // unchecked box means the user wants to turn the delay on.
                        val toDelay = !cbDelay.isChecked
                        portParam?.let { param ->
                            val newParam = param.copy()
                            if (toDelay) {
                                RainDelaySelectDialog.DialogBuilder(appContext).apply {
                                    setOnConfirmListener { delayTime ->
                                        val device = subDevice?.copy()
                                        device?.let {
                                            // The three durations set the delay end 1, 2 or 3 days
                                            // ahead; any other value leaves the copied
                                            // rainDelayDate as parsed, yet the request is still
                                            // sent.
                                            when (delayTime) {
                                                RainDelaySelectDialog.Duration.DURATION_24 -> {
                                                    newParam.rainDelayDate = T4Date.getT4DateAfterDays(1)
                                                }
                                                RainDelaySelectDialog.Duration.DURATION_48 -> {
                                                    newParam.rainDelayDate = T4Date.getT4DateAfterDays(2)
                                                }
                                                RainDelaySelectDialog.Duration.DURATION_72 -> {
                                                    newParam.rainDelayDate = T4Date.getT4DateAfterDays(3)
                                                }
                                                else -> {}
                                            }
                                            // The edited port string is written into a copy of the
                                            // sub-device, and that copy's whole param is what the
                                            // presenter sends.
                                            device.setPortParam(newParam.paramByPort, port)
                                            VibratorUtils.vibrate2(appContext)
                                            presenter.setSubDeviceParam(
                                                Business.mHome?.hid ?: "",
                                                mid,
                                                mainDevice?.iotId ?: "",
                                                addr,
                                                it.param,
                                                delayTime
                                            )
                                        }
                                    }
                                }.dialog.show()
                            } else {
                                // The turn-off branch stores a default-constructed T4Date and
                                // passes null as the duration, with no dialog.
                                newParam.rainDelayDate = T4Date()
                                val device = subDevice?.copy()
                                device?.let {
                                    it.setPortParam(newParam.paramByPort, port)
                                    VibratorUtils.vibrate2(appContext)
                                    presenter.setSubDeviceParam(
                                        Business.mHome?.hid ?: "",
                                        mid,
                                        mainDevice?.iotId ?: "",
                                        addr,
                                        it.param,
                                        null
                                    )
                                }
                            }
                        }
                    }
                }
                // Returning true consumes every touch event, including ACTION_DOWN and
                // ACTION_MOVE, so the CheckBox's own handling never toggles it.
                return true
            }
        })

        adapter.switchListener = object : PlanAdapter.OnPlanSwitchListener {
            override fun onItemAction(position: Int, plan: PlanBeanNew) {
                // Opening a plan for editing requires the home's owner or rightCode field to equal
                // 1; for other users the tap does nothing.
                if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                    if (mainDevice?.enabled != 1) {
                        UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                    } else {
                        val bundle = Bundle().apply {
                            putString("MID", mid)
                            putInt("addr", addr)
                            putInt("port", port)
                            putString("iot_id", iotId)
                            // The index is the plan's position in the sorted list, because
                            // refreshUi sorts planList before the adapter shows it.
                            putInt("planIndex", position)
                            putString("data", PlanBeanNew.getParamByPlan(plan, useAmPm))
                        }
                        startFragment(BlePlanSettingsFragment().apply {
                            arguments = bundle
                        })
                    }
                }
            }
        }

        adapter.clickListener = object : PlanAdapter.OnPlanClickListener {
            override fun onItemAction(position: Int, newPlan: PlanBeanNew) {
                if (mainDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                } else {
                    // The position can be stale if planList was reloaded meanwhile; then nothing
                    // is sent and the list is redrawn from Business.
                    if (planList.size > position) {
                        // The changed plan replaces the old one in place, and the whole list is
                        // serialized again for the port, not only the one plan.
                        planList[position] = newPlan
                        subDevice?.apply {
                            val tempDevice = this.copy()
                            tempDevice.setPlanParamByPort(PlanBeanNew.getParamByPlans(planList, useAmPm), port)
                            presenter.setSubDeviceParamWithSubscription(
                                addr,
                                Business.mHome?.hid ?: "",
                                mid,
                                iotId,
                                tempDevice.param
                            )
                        }
                    } else {
                        refreshUi()
                    }
                }
            }
        }


    }


    /**
     * Finds every view, builds the swipe-to-delete action and binds the adapter to the shared
     * planList.
     */
    override fun initView() {
        presenter = DeviceSettingsPresenter()
        rvPlan = requireView().findViewById(R.id.rvPlan)
        btnAdd = requireView().findViewById(R.id.btnAdd)
        btnDate = requireView().findViewById(R.id.btnDate)
        btnBack = requireView().findViewById(R.id.btnBack)
        cbDelay = requireView().findViewById(R.id.cbDelay)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvDelayed =  requireView().findViewById(R.id.tvDelayed)
        tvDelayUntil =   requireView().findViewById(R.id.tvDelayUntil)
        tvName =   requireView().findViewById(R.id.tvName)
        tvTime =   requireView().findViewById(R.id.tvTime)
        llDelayTime = requireView().findViewById(R.id.llDelayTime)
        swipeAction = QMUIRVItemSwipeAction(false, object : QMUIRVItemSwipeAction.Callback() {
            override fun onClickAction(
                swipeAction: QMUIRVItemSwipeAction,
                selected: RecyclerView.ViewHolder,
                swipeEvent: QMUISwipeAction
            ) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1), which the position
                // >= 0 check in the confirm listener rejects.
                val position = selected.getAdapterPosition()
                val dialogBuilder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(
                    TextManager,
                    StringKey.PLAN_SETTINGS_DELETE_PLAN_HINT,
                    dialogBuilder
                )
                val buttonOk: String =
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
                // The position is taken when the swipe action is clicked and checked against
                // planList again only when the user confirms.
                dialogBuilder.setConfirmListener(buttonOk) {
                    if (planList.size > position && position >= 0) {
                        // The plan is removed locally before the request; on failure showError
                        // calls refreshUi, which rebuilds planList from whatever Business holds.
                        planList.removeAt(position)
                        subDevice?.let { device ->
                            val newDevice = device.copy()
                            newDevice.setPlanParamByPort(PlanBeanNew.getParamByPlans(planList, useAmPm), port)
                            presenter.setSubDeviceParamWithSubscription(
                                addr,
                                Business.mHome?.hid ?: "",
                                mid,
                                iotId,
                                newDevice.param
                            )
                        }
                    } else {
                        refreshUi()
                    }
                }
                dialogBuilder.fitHintGravity(false).show()
            }

            override fun getSwipeDirection(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                return 1
            }
        })
        // Built with the list that exists now; each refreshUi swaps in the newly loaded list
        // through adapter.plans.
        adapter = PlanAdapter(appContext, planList)
        rvPlan.run {
            layoutManager = LinearLayoutManager(appContext)
            adapter = this@TiCoreControllerPortPlanFragment.adapter
        }


    }
    override fun getLayoutId2(): Int {
        return R.layout.fragment_controller_plan
    }

    /**
     * After any presenter error the screen is reloaded, undoing local list edits that were not
     * stored.
     */
    override fun showError(errorMsg: String) {
        super.showError(errorMsg)
        refreshUi()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        iotId = requireArguments().getString("iot_id", "")
        addr = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a dialog that is still showing gets dismissed, cancelled and cleared.
        delayToastDialog?.run {
            if (isShowing) {
                delayToastDialog?.dismiss()
                delayToastDialog?.cancel()
                delayToastDialog = null
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The presenter's view is set again on every resume before any request can be made.
        presenter.view = this
        mainDevice = Business.getMainDevice(mid)
        // Without the main device in Business the whole activity closes and nothing else on the
        // screen is filled in.
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        setTextFromResult(TextManager, StringKey.IRRIGATION_TITLE, tvTitle)
        tvDelayed.text = TextManager.TextLookup.getText(StringKey.IRRIGATION_DELAY)
        tvDelayUntil.text = TextManager.TextLookup.getText(StringKey.COMMON_END_TIME)
        refreshUi()
    }

    override fun onRefresh() {
        refreshUi()
    }

    @Subscribe
    fun dealMessage(msg: EventMsg) {
        // Only messages that matchesMode accepts for "msg" and "multi" are handled, and of those
        // only UPDATE_HOME_FRAGMENT.
        if (matchesMode(msg, "msg", "multi")) {
            when (msg.action) {
                Action.UPDATE_HOME_FRAGMENT -> {
                    refreshUi()
                }
                else -> {}
            }
        }
    }

    /**
     * Every change the user makes ends up shown through this method, which reloads all state from
     * Business rather than from local edits.
     */
    private fun refreshUi() {
        // Swipe-to-delete and the add button exist only when owner or rightCode equals 1;
        // otherwise any open swipe is cleared and the action is detached.
        if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
            swipeAction.attachToRecyclerView(rvPlan)
            btnAdd.visibility = View.VISIBLE
        } else {
            swipeAction.clear()
            swipeAction.attachToRecyclerView(null)
            btnAdd.visibility = View.GONE
        }
        // A sub-device that Business no longer holds closes the activity, leaving planList and the
        // adapter untouched.
        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }

        val portParamStr = (subDevice?.getPortParamByPort(port) ?: "")
        portParam = ControllerPortParam.getPortParam(portParamStr)
        if (portParam != null) {
            // The checkbox mirrors isOpen of the stored delay date; a null date counts as not
            // delayed.
            cbDelay.isChecked = portParam?.rainDelayDate?.isOpen ?: false
            if (portParam?.rainDelayDate?.isOpen ?: false) {
                llDelayTime.visibility = View.VISIBLE
                val year = portParam?.rainDelayDate?.year ?: 0
                val month = portParam?.rainDelayDate?.month ?: 0
                val day = portParam?.rainDelayDate?.date ?: 0
                val hour = portParam?.rainDelayDate?.hour ?: 0
                val minute = portParam?.rainDelayDate?.minute ?: 0
                val calendar = Calendar.getInstance()
                calendar.set(Calendar.YEAR, year)
                // The stored month is one-based while Calendar.MONTH counts from zero, so a stored
                // month of 3 becomes 2, which is March.
                calendar.set(Calendar.MONTH, month - 1)
                calendar.set(Calendar.DAY_OF_MONTH, day)
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)

                val dateFormat = Business.mHome?.dateFormat
                val datePart = DateFormatter.formatDateTimeOf(dateFormat, calendar.time)
                // Hours are converted by hand: 0 gives the morning text and "12", 13 gives the
                // afternoon text and hourTmp 1, and 12 gives the afternoon text and "12".
                val time: String = if (Business.mHome?.timeUnit == 1) { //12小时制
                    val unit = if (hour < 12) {
                        TextManager.TextLookup.getText(StringKey.DAY_MORNING)
                    } else {
                        TextManager.TextLookup.getText(StringKey.DAY_AFTERNOON)
                    }

                    val hourTmp = if (unit == TextManager.TextLookup.getText(StringKey.DAY_MORNING)) hour else hour - 12
                    val hourStr = if (hourTmp == 0) "12" else if (hourTmp < 10) MiscUtils.concatCharInt('0', hourTmp) else hourTmp.toString()
                    val minStr = if (minute < 10) MiscUtils.concatCharInt('0', minute) else minute.toString()

                    if (Business.languageBean?.isApmStart == true) { //12小时制,且am/pm在前
                        "$unit $hourStr:$minStr"
                    } else { //12小时制,且am/pm在后
                        "$hourStr:$minStr $unit"
                    }
                } else { //24小时制
                    val hourStr = if (hour < 10) MiscUtils.concatCharInt('0', hour) else hour.toString()
                    val minStr = if (minute < 10) MiscUtils.concatCharInt('0', minute) else minute.toString()
                    AppUtils.concatWithChar(hourStr, ':', minStr)
                }

                // The formatted date and the time are joined with two spaces.
                tvTime.text = "$datePart  $time"
            } else {
                llDelayTime.visibility = View.GONE
            }
        } else {
            llDelayTime.visibility = View.GONE
        }
        // A missing plan string for the port becomes an empty string, and a missing sub-device
        // becomes an empty list.
        planList = subDevice?.let {
            PlanBeanNew.getPlansByParam(
                it.getPlanParamByPort(port) ?: "",
                port
            )
        } ?: arrayListOf()
        // Sorting happens before the adapter sees the list, so all positions used by the listeners
        // refer to this order.
        planList.sortWith(PlanComparator(1))
        adapter.plans = planList
        adapter.notifyDataSetChanged()
    }

    override fun onRainDelaySelected(delayOption: RainDelaySelectDialog.Duration?) {
        // Each duration maps to its hour count; null or any other option gives 0, which selects
        // the turn-off hint.
        val hour = when (delayOption) {
            RainDelaySelectDialog.Duration.DURATION_24 -> 24
            RainDelaySelectDialog.Duration.DURATION_48 -> 48
            RainDelaySelectDialog.Duration.DURATION_72 -> 72
            else -> 0
        }
        val text = if (hour > 0) {
            val str =
                TextManager.TextLookup.getText(StringKey.RAIN_DELAY_TURN_ON_HINT)
            // For DURATION_48, "[hour_num]" in the turn-on hint becomes "48".
            str.replace("[hour_num]", hour.toString())
        } else {
            val str =
                TextManager.TextLookup.getText(StringKey.RAIN_DELAY_TURN_OFF_HINT)
            str
        }
        // An earlier hint dialog that is still showing is closed first, so at most one such dialog
        // tracked by this field is on screen.
        if (delayToastDialog != null && delayToastDialog?.isShowing == true) {
            delayToastDialog?.run {
                delayToastDialog?.dismiss()
                delayToastDialog?.cancel()
                delayToastDialog = null
            }
        }
        // The text goes into the builder's dialog before build, and the built dialog is kept so
        // onDestroy and the next call can close it.
        val dialogBuilder = DelayToastDialog.DialogBuilder(appContext)
        dialogBuilder.dialog?.hintView?.text = text
        delayToastDialog = dialogBuilder.build()
        delayToastDialog?.show()
    }
}
