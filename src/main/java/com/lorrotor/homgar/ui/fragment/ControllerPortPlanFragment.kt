/*
 * Shows and edits the watering plans and rain delay for one port of a sub device, identified by
 * the MID, iot_id, addr and port arguments. onCreate reads those arguments, initViews builds the
 * views, the swipe helper and the adapter, and onResume loads the main device before loadData.
 * loadData fetches the sub device and turns its port parameter into the delay display and its plan
 * parameter into a sorted plan list. Each edit (change, delete or delay toggle) copies
 * subDeviceBean, writes the new port or plan string into the copy and passes its param to
 * presenter.sendParam. The screen is then rebuilt from Business by loadData, which runs on
 * refresh, on an UPDATE_HOME_FRAGMENT event or after showError, instead of keeping the local edit.
 */
package com.lorrotor.homgar.ui.fragment

import android.annotation.SuppressLint
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.PlanBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.T4Date
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog
import app.ui.adapter.PlanAdapter
import app.ui.ClickBinder
import common.ActivityUtils
import events.ImageLoader
import common.ToastHolder
import helper.PlanSortComparator
import contract.ControllerPortView2
import theme.ThemeColors
import helper.BundleUtils
import app.dialog.MiscUtils
import helper.NumberUtils
import app.util.ViewUtils
import text.StringKey
import app.text.TextManager
import org.greenrobot.eventbus.Subscribe
import presenter.ControllerPortPresenter2
import product.ProductCodes
import com.qmuiteam.qmui.recyclerView.QMUISwipeAction
import com.qmuiteam.qmui.recyclerView.QMUIRVItemSwipeAction

class ControllerPortPlanFragment : BaseMvpFragment<ControllerPortPresenter2>(),
    ControllerPortView2 {
    /**
     * Set in onCreate from the arguments: deviceId (MID) looks up the main device, and together
     * with deviceAddr (iot_id) and subDevice (addr) is passed to every sendParam call.
     */
    private var deviceId = ""
    private var deviceAddr = ""
    private var subDevice = 0
    /**
     * Starts at 1, but onCreate overwrites it with getInt("port"), which gives 0 when the argument
     * is absent.
     */
    private var port = 1
    private var mainDevice: MainDevice? = null
    private var subDeviceBean: SubDevice? = null
    private var portParam: ControllerPortParam? = null
    /**
     * Passed to every PlanBean conversion. It starts true, and loadData changes it only for the
     * controller model, based on that model's softVer.
     */
    private var useVolume = true

    private lateinit var rvPlan: RecyclerView
    private lateinit var adapter: PlanAdapter
    /**
     * Sorted by PlanSortComparator(0) in loadData, so adapter positions and the planIndex sent to
     * PlanSettingsFragment refer to the sorted order. loadData replaces this list object rather
     * than refilling it.
     */
    private var plans: ArrayList<PlanBean> = arrayListOf()
    private lateinit var btnAdd: ImageButton
    private lateinit var btnDate: ImageButton
    private lateinit var btnBack: ImageButton
    private lateinit var swipeAction: QMUIRVItemSwipeAction
    private lateinit var cbDelay: CheckBox
    private lateinit var tvTitle: TextView
    private lateinit var tvDelayed: TextView
    private lateinit var tvDelayUntil: TextView
    private lateinit var tvTime: TextView
    private lateinit var llDelayTime: LinearLayout

    /**
     * After an error the screen is rebuilt from the stored device data, which discards any local
     * change to plans.
     */
    override fun showError(errorMsg: String) {
        super.showError(errorMsg)
        loadData()
    }

    @Subscribe
    fun dealMessage(msg: EventMsg) {
        // Events rejected by ViewUtils.checkMsg are ignored, and of the rest only
        // UPDATE_HOME_FRAGMENT triggers a reload.
        if (!ViewUtils.checkMsg(msg, "msg", "multi")) {
            return
        }
        if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            loadData()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun bindClickListeners() {
        ClickBinder.bind(btnBack) { popBackStack() }
        ClickBinder.bind(btnAdd) {
            // Adding is blocked unless the main device reports enabled == 1; a null mainDevice
            // also counts as disabled.
            if (mainDevice?.enabled != 1) {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.current().count > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(HomgarApp.get(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bind
            }
            // A port holds at most six plans. With 5 existing plans the settings screen opens
            // without the planIndex and data keys that onPlanClick sends; with 6 the add-more hint
            // is shown instead.
            if (plans.size < 6) {
                val bundle = Bundle()
                bundle.putString("MID", deviceId)
                bundle.putInt("addr", subDevice)
                bundle.putInt("port", port)
                bundle.putString("iot_id", deviceAddr)
                startFragment(PlanSettingsFragment().apply { arguments = bundle })
                return@bind
            }
            val hint = TextManager.TextLookup.getText(StringKey.IRRIGATION_ADD_MORE_HINT)
            if (HomgarApp.current().count > 0 && hint.isNotEmpty()) {
                ToastHolder.toast?.cancel()
                ToastHolder.toast = Toast.makeText(HomgarApp.get(), hint, Toast.LENGTH_SHORT)
                ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                ToastHolder.toast?.show()
            }
        }

        ClickBinder.bind(btnDate) {
            val bundle = BundleUtils.fromView(it, "it")
            bundle.putString("MID", deviceId)
            bundle.putInt("addr", subDevice)
            bundle.putInt("port", port)
            startFragment(PlanCalendarFragment().apply { arguments = bundle })
        }

        // The listener returns true for every event, so touches never toggle the CheckBox
        // directly. Its checked state is set only by loadData, from rainDelayDate.
        cbDelay.setOnTouchListener { v: View, event: MotionEvent ->
            if (mainDevice?.enabled != 1) {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.current().count > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(HomgarApp.get(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else if (event.action == MotionEvent.ACTION_UP) {
                // The target state is the opposite of the current one: an unchecked box means the
                // delay is being switched on, and a checked box means it is being cleared.
                val on = !cbDelay.isChecked
                val portParamCopy = portParam?.copy()
                portParamCopy?.let { copy ->
                    if (on) {
                        // Switching on waits for the dialog. The chosen ONE, TWO or THREE sets
                        // rainDelayDate that many days ahead in the home's time zone; for example,
                        // TWO calls getT4DateAfterDays(2, timeZone).
                        val builder = RainDelaySelectDialog.DialogBuilder(mContext)
                        builder.setOnSelected { duration ->
                            val portCopy = subDeviceBean?.copy()
                            portCopy?.let { copy2 ->
                                when (duration) {
                                    RainDelaySelectDialog.Date.ONE -> copy.rainDelayDate = T4Date.getT4DateAfterDays(1, Business.mHome?.timeZone)
                                    RainDelaySelectDialog.Date.TWO -> copy.rainDelayDate = T4Date.getT4DateAfterDays(2, Business.mHome?.timeZone)
                                    RainDelaySelectDialog.Date.THREE -> copy.rainDelayDate = T4Date.getT4DateAfterDays(3, Business.mHome?.timeZone)
                                }
                                // The edited port string is written into a copy of the sub device,
                                // and that copy's whole param is what gets sent.
                                copy2.setPortParam(copy.paramByPort, port)
                                presenter.sendParam(subDevice, Business.mHome?.hid ?: "", deviceId, deviceAddr, copy2.param)
                            }
                        }
                        builder.dialog.show()
                    } else {
                        // Switching off needs no dialog: the delay is replaced with a default
                        // T4Date() and sent at once.
                        copy.rainDelayDate = T4Date()
                        val portCopy = subDeviceBean?.copy()
                        portCopy?.let { copy2 ->
                            copy2.setPortParam(copy.paramByPort, port)
                            presenter.sendParam(subDevice, Business.mHome?.hid ?: "", deviceId, deviceAddr, copy2.param)
                        }
                    }
                }
            }
            true
        }

        adapter.onPlanClickListener = object : PlanAdapter.OnPlanClickListener {
            override fun onPlanClick(position: Int, plan: PlanBean) {
                // Only the home owner or a member with rightCode 1 can open a plan for editing;
                // for anyone else the tap does nothing.
                if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                    return
                }
                if (mainDevice?.enabled != 1) {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.current().count > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.get(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return
                }
                val bundle = Bundle()
                bundle.putString("MID", deviceId)
                bundle.putInt("addr", subDevice)
                bundle.putInt("port", port)
                bundle.putString("iot_id", deviceAddr)
                // planIndex is the position in the sorted list, and data carries the plan
                // serialized with the current useVolume setting.
                bundle.putInt("planIndex", position)
                bundle.putString("data", PlanBean.getParamByPlan(plan, useVolume))
                startFragment(PlanSettingsFragment().apply { arguments = bundle })
            }
        }

        adapter.onPlanChangeListener = object : PlanAdapter.OnPlanChangeListener {
            override fun onPlanChange(position: Int, bean: PlanBean) {
                if (mainDevice?.enabled != 1) {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.current().count > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.get(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return
                }
                // The position must still fall inside the list; if it doesn't, the screen reloads
                // instead of sending. On success the whole plan set for the port is rebuilt from
                // plans and sent, not only the changed entry.
                if (plans.size > position) {
                    plans[position] = bean
                    val portCopy = subDeviceBean?.copy()
                    portCopy?.let { copy ->
                        copy.setPlanParamByPort(PlanBean.getParamByPlans(plans, useVolume), port)
                        presenter.sendParam(subDevice, Business.mHome?.hid ?: "", deviceId, deviceAddr, copy.param)
                    }
                    return
                }
                loadData()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments. A missing string
        // key falls back to an empty string, and a missing int to 0.
        deviceId = requireArguments ().getString ("MID", "")
        deviceAddr = requireArguments ().getString ("iot_id", "")
        subDevice = requireArguments ().getInt ("addr")
        port = requireArguments ().getInt ("port")
    }

    override fun onResume() {
        super.onResume()
        // Reattaches this view to the presenter on every resume, before loadData can lead to any
        // presenter call.
        presenter.view = this
        mainDevice = Business.getMainDevice(deviceId)
        // Without the main device there is nothing to show, so the hosting activity is closed and
        // loadData is skipped.
        if (mainDevice == null) {
            ActivityUtils.getActivity(this)?.finish()
            return
        }
        ViewUtils.setStringText(TextManager.TextLookup, StringKey.IRRIGATION_TITLE, tvTitle)
        tvDelayed.text = TextManager.TextLookup.getText(StringKey.IRRIGATION_DELAY)
        tvDelayUntil.text = TextManager.TextLookup.getText(StringKey.IRRIGATION_DELAY_UNTIL)
        loadData()
    }

    override fun initViews() {
        // The presenter, views, swipe helper and adapter are created here. loadData uses
        // swipeAction, btnAdd and adapter, so it must not run before this method.
        presenter = ControllerPortPresenter2()
        rvPlan = requireView().findViewById(R.id.rvPlan)
        btnAdd = requireView().findViewById(R.id.btnAdd)
        btnDate = requireView().findViewById(R.id.btnDate)
        btnBack = requireView().findViewById(R.id.btnBack)
        cbDelay = requireView().findViewById(R.id.cbDelay)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvDelayed = requireView().findViewById(R.id.tvDelayed)
        tvDelayUntil = requireView().findViewById(R.id.tvDelayUntil)
        val tvName: TextView = requireView().findViewById(R.id.tvName)
        tvTime = requireView().findViewById(R.id.tvTime)
        llDelayTime = requireView().findViewById(R.id.llDelayTime)
        // StateListDrawable picks the first state set that matches, and a negated attribute
        // requires that state to be absent. The four entries cover checked or unchecked, each
        // combined with enabled or disabled.
        val checkStates = StateListDrawable()
        checkStates.addState(arrayOf(-android.R.attr.state_checked, android.R.attr.state_enabled).toIntArray(), mContext.getDrawable(R.mipmap.img_plan_check_off))
        checkStates.addState(arrayOf(android.R.attr.state_checked, android.R.attr.state_enabled).toIntArray(), ThemeColors.getDrawable(mContext, R.mipmap.img_plan_check_on))
        checkStates.addState(arrayOf(-android.R.attr.state_checked, -android.R.attr.state_enabled).toIntArray(), mContext.getDrawable(R.mipmap.img_plan_check_off_disable))
        checkStates.addState(arrayOf(android.R.attr.state_checked, -android.R.attr.state_enabled).toIntArray(), ThemeColors.getDrawable(mContext, R.mipmap.img_plan_check_on_disable))
        cbDelay.background = checkStates

        swipeAction = QMUIRVItemSwipeAction(false, object : QMUIRVItemSwipeAction.Callback() {
            override fun onClickAction(swipeAction: QMUIRVItemSwipeAction, selected: RecyclerView.ViewHolder, direction: QMUISwipeAction) {
                // The position is read when the action is clicked. It can be -1 if the holder is
                // no longer bound, and the bounds check below rejects that value.
                val pos = selected.adapterPosition
                val builder = HintDialog.DialogBuilder(mContext)
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.PLAN_SETTINGS_DELETE_PLAN_HINT, builder)
                val confirm = TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
                builder.setPositiveButton(confirm) {
                    // Deletion happens only after the user confirms. The plan is removed from the
                    // local list and the remaining plans are sent as the port's complete plan
                    // parameter; a stale position only triggers a reload.
                    if (plans.size > pos && pos >= 0) {
                        plans.removeAt(pos)
                        val portCopy = subDeviceBean?.copy()
                        portCopy?.let {
                            it.setPlanParamByPort(PlanBean.getParamByPlans(plans, useVolume), port)
                            presenter.sendParam(subDevice, Business.mHome?.hid ?: "", deviceId, deviceAddr, it.param)
                        }
                        return@setPositiveButton
                    }
                    loadData()
                }
                builder.build().show()
            }

            override fun getSwipeDirection(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                return 1
            }
        })
        adapter = PlanAdapter(mContext, plans)
        rvPlan.layoutManager = LinearLayoutManager(mContext)
        rvPlan.adapter = adapter
    }

    private fun loadData() {
        // Users who are neither owner nor rightCode 1 lose the add button, and the swipe helper is
        // cleared and detached. For everyone else it is attached to rvPlan on each load.
        if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
            swipeAction.clear()
            swipeAction.attachToRecyclerView(null)
            btnAdd.visibility = View.GONE
        } else {
            swipeAction.attachToRecyclerView(rvPlan)
            btnAdd.visibility = View.VISIBLE
        }
        // The sub device is looked up again on every load; if it is gone, the activity closes and
        // nothing below runs.
        subDeviceBean = Business.getSubDevice(deviceId, subDevice)
        if (subDeviceBean == null) {
            ActivityUtils.getActivity(this)?.finish()
            return
        }
        try {
            // Only the controller model checks its firmware version. A softVer of 10 gives
            // useVolume true and 9 gives false. A null softVer counts as -1, which gives false. A
            // non-numeric softVer throws, the exception is caught, and useVolume keeps its
            // previous value.
            if (subDeviceBean?.modelCode == ProductCodes.controller.code) {
                useVolume = (subDeviceBean?.softVer?.toInt() ?: -1) > 9
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        // A missing port parameter is parsed from an empty string. If parsing yields null, the run
        // branch below hides the delay row.
        portParam = ControllerPortParam.getPortParam(subDeviceBean?.getPortParamByPort(port)?:"")
        portParam?.let {
            // The box shows whether the delay is still open in the home's time zone, and the delay
            // row is visible only in that case.
            cbDelay.isChecked = it.rainDelayDate.isOpen(Business.mHome?.timeZone)
            if (it.rainDelayDate.isOpen(Business.mHome?.timeZone)) {
                llDelayTime.visibility = View.VISIBLE
                val year: Int = it.rainDelayDate.year
                var month: Int = it.rainDelayDate.month
                var day: Int = it.rainDelayDate.date
                var hour: Int = it.rainDelayDate.hour
                val minute: Int = it.rainDelayDate.minute
                var monthStr = if (month < 10) ImageLoader.padZero('0', month).toString() else month.toString()
                var dayStr = if (day < 10) ImageLoader.padZero('0', day).toString() else day.toString()
                // The yyyy, MM and dd placeholders in the home's date format pattern are replaced.
                // Months and days below 10 are built with ImageLoader.padZero.
                var dateString = ToastHolder.dateFormatOf(Business.mHome?.dateFormat).format
                dateString = dateString.replace("yyyy", year.toString())
                dateString = dateString.replace("MM", monthStr)
                dateString = dateString.replace("dd", dayStr)
                // timeUnit 1 selects the 12-hour clock. Hour 0 shows as 12 with the morning word,
                // 12 shows as 12 with the afternoon word, and 15 drops to 3, which is padded like
                // any value under 10, with the afternoon word.
                if (Business.mHome?.timeUnit == 1) {
                    var dayString: String = TextManager.TextLookup.getText(if (hour < 12) StringKey.DAY_MORNING else StringKey.DAY_AFTERNOON)
                    var hourStr: String
                    if (dayString == TextManager.TextLookup.getText(StringKey.DAY_MORNING)) {
                        if (hour != 0) {
                            hourStr = if (hour < 10) ImageLoader.padZero('0', hour).toString() else hour.toString()
                        } else {
                            hourStr = "12"
                        }
                    } else {
                        hour -= 12
                        if (hour != 0) {
                            hourStr = if (hour < 10) ImageLoader.padZero('0', hour).toString() else hour.toString()
                        } else {
                            hourStr = "12"
                        }
                    }
                    val minStr = if (minute < 10) ImageLoader.padZero('0', minute).toString() else minute.toString()
                    var timeString: String
                    // isApmStart places the morning or afternoon word before the time; otherwise
                    // it comes after.
                    timeString = if (Business.languageBean.isApmStart) {
                        "$dayString $hourStr:$minStr"
                    } else {
                        "$hourStr:$minStr $dayString"
                    }
                    tvTime.text = "$dateString  $timeString"
                } else {
                    // Any other timeUnit gives a 24-hour time: hour and minute are padded below 10
                    // as above and joined with ':' by NumberUtils.join.
                    val hourStr = if (hour < 10) ImageLoader.padZero('0', hour).toString() else hour.toString()
                    val min = if (minute < 10) ImageLoader.padZero('0', minute).toString() else minute.toString()
                    val timeString = NumberUtils.join(hourStr, ':', min)
                    tvTime.text = "$dateString  $timeString"
                }
            } else {
                llDelayTime.visibility = View.GONE
            }
        } ?: run {
            llDelayTime.visibility = View.GONE
        }
        // Plans are parsed from this port's plan parameter, using an empty string when there is
        // none, and then sorted. adapter.plans must be reassigned because this new list replaces
        // the one the adapter was built with.
        plans = subDeviceBean?.let {
            PlanBean.getPlansByParam(it.getPlanParamByPort(port)?:"", port)
        } ?: arrayListOf()
        plans.sortWith(PlanSortComparator(0))
        adapter.plans = plans
        adapter.notifyDataSetChanged()
    }

    override fun refresh() {
        // Rebuilds the whole screen from the device data held in Business.
        loadData()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_controller_plan
    }
}
