/*
 * Shows and edits the watering plans and the rain delay for one port of a pump sub-device.
 * onCreate reads the gateway id, iot id, address and port from the arguments. onResume looks up
 * the gateway and calls refreshPlans, which rebuilds every piece of screen state from what
 * Business holds: the sub-device, its port parameters and the sorted plan list. Deleting a plan,
 * toggling a plan or changing the rain delay encodes a new parameter string into a copy of the
 * sub-device and sends it through the presenter. Success (onDataChanged) and failure
 * (onRequestError) both run refreshPlans again, so local edits are replaced by whatever Business
 * then holds.
 */
package com.lorrotor.homgar.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.activity.ReactViewUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.PlanBean
import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.bean.PumpParam
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.T4Date
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BlePlanCalendarFragment
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BlePlanSettingsFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog.Duration
import com.lorrotor.homgar.ui.widget.dialog.ToastDialog
import app.dialog.MiscUtils
import app.ui.adapter.ViewUtilsKt
import app.ui.adapter.PlanAdapter
import app.ui.listeners.PlanComparator
import app.ui.ClickBinder
import model.DeviceModels
import contract.PumpPlanView
import app.text.DateFormatter
import app.text.TextManager
import text.StringKey
import presenters.PumpPlanPresenter
import com.qmuiteam.qmui.recyclerView.QMUIRVItemSwipeAction
import com.qmuiteam.qmui.recyclerView.QMUISwipeAction
import org.greenrobot.eventbus.Subscribe
import common.ToastHolder
import java.util.Calendar

class PumpPlanFragment : BaseMvpFragment<PumpPlanPresenter>(), PumpPlanView {

    /**
     * Gateway id from the "MID" argument, used to look up both the main device and the sub-device;
     * empty until onCreate runs.
     */
    private var mid: String = ""
    private var iotId: String = ""
    private var deviceAddress: Int = 0
    /**
     * The initial 1 is always overwritten in onCreate, where a missing "port" argument yields 0.
     */
    private var port: Int = 1
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    /**
     * Decoded from the port's parameter string in refreshPlans; while it is null, taps on the rain
     * delay box do nothing.
     */
    private var pumpParam: PumpParam? = null
    private lateinit var adapter: PlanAdapter
    private lateinit var swipeAction: QMUIRVItemSwipeAction
    private lateinit var planList: RecyclerView
    private lateinit var addButton: ImageButton
    private lateinit var dateButton: ImageButton
    private lateinit var backButton: ImageButton
    private lateinit var delayCheckBox: CheckBox
    private lateinit var titleText: TextView
    private lateinit var delayedText: TextView
    private lateinit var delayUntilText: TextView
    private lateinit var nameText: TextView
    private lateinit var timeText: TextView
    private lateinit var delayTimeLayout: LinearLayout
    private var toastDialog: ToastDialog? = null
    /**
     * Not reassigned in this class, so every encode and decode here runs with true.
     */
    private var isPlanMode: Boolean = true
    /**
     * The adapter is handed this same list at creation; refreshPlans replaces the reference and
     * reassigns adapter.plans so both point at the new list.
     */
    private var plans: ArrayList<PlanBeanNew> = ArrayList()

    override fun getLayoutId(): Int {
        return R.layout.fragment_controller_plan
    }

    /**
     * Creates the presenter and binds the views; the swipe action is built here but attached or
     * detached in refreshPlans according to the user's rights.
     */
    override fun initViews() {
        presenter = PumpPlanPresenter()
        planList = requireView().findViewById(R.id.rvPlan)
        addButton = requireView().findViewById(R.id.btnAdd)
        dateButton = requireView().findViewById(R.id.btnDate)
        backButton = requireView().findViewById(R.id.btnBack)
        delayCheckBox = requireView().findViewById(R.id.cbDelay)
        titleText = requireView().findViewById(R.id.tvTitle)
        delayedText = requireView().findViewById(R.id.tvDelayed)
        delayUntilText = requireView().findViewById(R.id.tvDelayUntil)
        nameText = requireView().findViewById(R.id.tvName)
        timeText = requireView().findViewById(R.id.tvTime)
        delayTimeLayout = requireView().findViewById(R.id.llDelayTime)
        swipeAction = QMUIRVItemSwipeAction(false, object : QMUIRVItemSwipeAction.Callback() {
            override fun onClickAction(
                swipeAction: QMUIRVItemSwipeAction,
                selected: RecyclerView.ViewHolder,
                menu: QMUISwipeAction
            ) {
                // The position is captured when the menu is tapped, but the list can be rebuilt
                // before the user confirms, hence the bounds check inside the confirm handler.
                val pos = selected.getAdapterPosition()
                val dialog = HintDialog.DialogBuilder(obtainContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.PLAN_SETTINGS_DELETE_PLAN_HINT, dialog)
                dialog.setButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                    // A stale or negative position re-syncs the screen instead of removing the
                    // wrong row.
                    if (plans.size <= pos || pos < 0) {
                        refreshPlans()
                        return@setButton
                    }
                    // The row is removed locally first, then the whole remaining list is
                    // re-encoded into the port's plan parameter on the copy. If subDevice is null,
                    // the row disappears locally and nothing is sent.
                    plans.removeAt(pos)
                    subDevice?.let {
                        val subDeviceCopy = it.copy()
                        subDeviceCopy.setPlanParamByPort(
                            PlanBeanNew.getParamByPlans(
                                plans,
                                isPlanMode
                            ), port
                        )
                        // The adapter is not notified here; the visible list changes only when
                        // refreshPlans runs after the presenter reports back.
                        presenter.updatePlans(
                            deviceAddress,
                            Business.mHome?.hid ?: "",
                            mid,
                            iotId,
                            subDeviceCopy.param
                        )
                    }
                }
                dialog.create().show()
            }

            override fun getSwipeDirection(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                // Returns the constant 1 for every row, so all rows share one swipe direction.
                return 1
            }
        })
        // Passes the same ArrayList instance that plans holds at this moment.
        adapter = PlanAdapter(obtainContext(), plans)
        planList.layoutManager = LinearLayoutManager(obtainContext())
        planList.adapter = adapter
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun bindListeners() {
        ClickBinder.bindClick(backButton) {
            popBackStack()
        }
        // Adding is blocked when the gateway's enabled flag is anything but 1, or when six plans
        // already exist. Otherwise the settings screen opens without "planIndex" or "data", unlike
        // the edit path further down.
        ClickBinder.bindClick(addButton) {
            if (mainDevice?.enabled != 1) {
                val disable = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                // The toast appears only when the app reports a live activity and the text is
                // non-empty; the previous toast is cancelled first so hints do not queue up.
                if (HomgarApp.getInstance().activityCount > 0 && disable.isNotEmpty()) {
                    ToastHolder.currentToast?.cancel()
                    ToastHolder.currentToast =
                        Toast.makeText(HomgarApp.getContext(), disable, Toast.LENGTH_SHORT)
                    ToastHolder.currentToast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.currentToast?.show()
                }
                return@bindClick
            }
            // With exactly six plans, tapping add shows the limit hint and opens nothing.
            if (plans.size >= 6) {
                val hint = TextManager.TextLookup.getText(StringKey.IRRIGATION_ADD_MORE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.currentToast?.cancel()
                    ToastHolder.currentToast =
                        Toast.makeText(HomgarApp.getContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.currentToast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.currentToast?.show()
                }
                return@bindClick
            }
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", deviceAddress)
            bundle.putInt("port", port)
            bundle.putString("iot_id", iotId)
            val fragment = BlePlanSettingsFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
        // Unlike add, this performs no enabled check and passes no "iot_id".
        ClickBinder.bindClick(dateButton) {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", deviceAddress)
            bundle.putInt("port", port)
            val fragment = BlePlanCalendarFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
        // Always consumes the touch; the box itself is updated from the device state in refreshPlans()
        delayCheckBox.setOnTouchListener { _, event ->
            if (mainDevice?.enabled != 1) {
                val disable = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && disable.isNotEmpty()) {
                    ToastHolder.currentToast?.cancel()
                    ToastHolder.currentToast =
                        Toast.makeText(HomgarApp.getContext(), disable, Toast.LENGTH_SHORT)
                    ToastHolder.currentToast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.currentToast?.show()
                }
                return@setOnTouchListener true
            }
            // The listener returns true, so the box never toggles itself. The wanted state is
            // therefore the opposite of the current one, acted on at finger-up only.
            if (event.action == MotionEvent.ACTION_UP) {
                val checked = !delayCheckBox.isChecked
                pumpParam?.let { rParam ->
                    val param = rParam.copy()
                    // Switching on asks for a duration first, and nothing is sent until a choice
                    // is confirmed. Each choice sets the delay end 1, 2 or 3 days ahead.
                    if (checked) {
                        val dialog = RainDelaySelectDialog.DialogBuilder(obtainContext())
                        dialog.setOnConfirmListener { duration ->
                            val subDeviceCopy = subDevice?.copy()
                            if (subDeviceCopy != null) {
                                when (duration) {
                                    Duration.DURATION_24 -> {
                                        param.rainDelayDate = T4Date.getT4DateAfterDays(
                                            1
                                        )
                                    }
                                    Duration.DURATION_48 -> {
                                        param.rainDelayDate = T4Date.getT4DateAfterDays(
                                            2
                                        )
                                    }
                                    Duration.DURATION_72 -> {
                                        param.rainDelayDate = T4Date.getT4DateAfterDays(
                                            3
                                        )
                                    }
                                }
                                // The changed port parameter goes into the copied sub-device. The
                                // duration is passed on so onRainDelaySelected can word the
                                // confirmation.
                                subDeviceCopy.setPortParam(param.getParam(), port)
                                showLoading()
                                presenter.updateRainDelay(
                                    Business.mHome?.hid ?: "", mid, iotId, deviceAddress,
                                    subDeviceCopy.param, duration
                                )
                            }
                        }
                        dialog.dialog.show()
                    } else {
                        // Switching off stores an empty T4Date. The null duration later selects
                        // the "turned off" hint.
                        param.rainDelayDate = T4Date()
                        val subDeviceCopy = subDevice?.copy()
                        if (subDeviceCopy != null) {
                            subDeviceCopy.setPortParam(param.getParam(), port)
                            showLoading()
                            presenter.updateRainDelay(
                                Business.mHome?.hid ?: "", mid, iotId, deviceAddress,
                                subDeviceCopy.param, null
                            )
                        }
                    }
                }
            }
            true
        }

        // Editing needs owner or rightCode equal to 1; without them the tap is ignored silently,
        // before the gateway check runs.
        adapter.clickListener = object : PlanAdapter.OnPlanClickListener {
            override fun onItemAction(pos: Int, plan: PlanBeanNew) {
                if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                    return
                }
                if (mainDevice?.enabled != 1) {
                    val disable = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && disable.isNotEmpty()) {
                        ToastHolder.currentToast?.cancel()
                        ToastHolder.currentToast =
                            Toast.makeText(HomgarApp.getContext(), disable, Toast.LENGTH_SHORT)
                        ToastHolder.currentToast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.currentToast?.show()
                    }
                    return
                }
                // Set for these pump models when the firmware version is below 9 (or unknown)
                var isHightVersion = false
                subDevice?.let {
                    if (it.pcode == DeviceModels.primaryPumpModel.pcode) {
                        if (it.modelCode == DeviceModels.primaryPumpModel.modelCode || it.modelCode == DeviceModels.secondaryPumpModel.modelCode) {
                            // For example, a softVer of 8 gives true and 9 gives false; a null
                            // softVer becomes -1, so the flag is true.
                            isHightVersion = (it.softVer?.toInt() ?: -1) < 9
                        }
                    }
                }
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putInt("addr", deviceAddress)
                bundle.putInt("port", port)
                bundle.putString("iot_id", iotId)
                // pos indexes the list as sorted by refreshPlans, which is also the order the save
                // paths encode.
                bundle.putInt("planIndex", pos)
                // Only this one plan is encoded, and it carries the version flag; the save paths
                // encode the whole list without it.
                bundle.putString(
                    "data", PlanBeanNew.getParamByPlan(
                        plan,
                        isPlanMode,
                        isHightVersion
                    )
                )
                val fragment = BlePlanSettingsFragment()
                fragment.arguments = bundle
                startFragment(fragment)
            }
        }

        // Unlike the click listener, this runs no owner or rightCode check, only the gateway
        // check.
        adapter.switchListener = object : PlanAdapter.OnPlanSwitchListener {
            override fun onItemAction(pos: Int, pbn: PlanBeanNew) {
                if (mainDevice?.enabled != 1) {
                    val disable = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && disable.isNotEmpty()) {
                        ToastHolder.currentToast?.cancel()
                        ToastHolder.currentToast =
                            Toast.makeText(HomgarApp.getContext(), disable, Toast.LENGTH_SHORT)
                        ToastHolder.currentToast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.currentToast?.show()
                    }
                    return
                }
                // The toggled plan replaces its slot and the whole list is re-encoded and sent. A
                // position past the end re-syncs the screen instead.
                if (plans.size > pos) {
                    plans[pos] = pbn
                    subDevice?.let {
                        val subDeviceCopy = it.copy()
                        subDeviceCopy.setPlanParamByPort(
                            PlanBeanNew.getParamByPlans(
                                plans,
                                isPlanMode
                            ), port
                        )
                        presenter.updatePlans(
                            deviceAddress,
                            Business.mHome?.hid ?: "",
                            mid,
                            iotId,
                            subDeviceCopy.param
                        )
                    }
                } else {
                    refreshPlans()
                }
            }
        }
    }

    /**
     * Refreshes only on UPDATE_HOME_FRAGMENT events that also pass ViewUtilsKt.matchesMode with
     * "msg" and "multi".
     */
    @Subscribe
    fun dealMessage(msg: EventMsg) {
        if (ViewUtilsKt.matchesMode(msg, "msg", "multi") && msg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshPlans()
        }
    }

    /**
     * Rebuilds all screen state from Business. It is called on resume, on presenter results, on
     * events and on stale positions, so any change made only to plans is lost here.
     */
    fun refreshPlans() {
        // Users without owner or rightCode 1 lose swipe-to-delete and the add button. The swipe
        // action is cleared before it is detached.
        if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
            swipeAction.clear()
            swipeAction.attachToRecyclerView(null)
            addButton.visibility = View.GONE
        } else {
            swipeAction.attachToRecyclerView(planList)
            addButton.visibility = View.VISIBLE
        }
        // A missing sub-device closes the host activity and returns before any view state below is
        // touched.
        subDevice = Business.getSubDevice(mid, deviceAddress)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        pumpParam = PumpParam.getPumpParam(
            subDevice?.getPortParamByPort(port) ?: ""
        )
        pumpParam?.let {
            // The box mirrors whether the stored delay is still active in the home's time zone,
            // and the end time is shown only in that case.
            delayCheckBox.isChecked = it.rainDelayDate.isOpen(Business.mHome?.timeZone)
            if (it.rainDelayDate.isOpen(Business.mHome?.timeZone)) {
                delayTimeLayout.visibility = View.VISIBLE
                val year = it.rainDelayDate.year
                val month = it.rainDelayDate.month
                val day = it.rainDelayDate.date
                val hour = it.rainDelayDate.hour
                val minute = it.rainDelayDate.minute
                val calendar = Calendar.getInstance()
                calendar.set(Calendar.YEAR, year)
                // T4Date months start at 1 here, while Calendar months start at 0, hence the minus
                // one.
                calendar.set(Calendar.MONTH, month - 1)
                calendar.set(Calendar.DAY_OF_MONTH, day)
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                val date = DateFormatter.formatDate(
                    Business.mHome?.dateFormat,
                    calendar.time
                )
                // A timeUnit of 1 selects the 12-hour display. Hour 0 shows as 12 with the morning
                // label, 13:30 as 01:30 with the afternoon label, and hour 12 gives hourT 0, so it
                // also shows 12.
                if (Business.mHome?.timeUnit == 1) {
                    val am = TextManager.TextLookup.getText(if (hour < 12) StringKey.DAY_MORNING else StringKey.DAY_AFTERNOON)
                    val hour12 = if (am == TextManager.TextLookup.getText(StringKey.DAY_MORNING)) {
                        if (hour == 0) "12" else (if (hour < 10) '0'.toString() + hour else hour.toString())
                    } else {
                        val hourT = hour - 12
                        if (hourT == 0) "12" else (if (hourT < 10) '0'.toString() + hourT else hourT.toString())
                    }
                    val minuteT = if (minute < 10) '0'.toString() + minute else minute.toString()
                    // isApmStart decides whether the morning or afternoon label comes before or
                    // after the clock time.
                    val time = if (Business.languageBean.isApmStart) {
                        "$am $hour12:$minuteT"
                    } else {
                        "$hour12:${minuteT} $am"
                    }
                    timeText.text = "$date  $time"
                } else {
                    // 24-hour form pads both parts, so 9:05 shows as "09:05".
                    val hourT = if (hour < 10) '0'.toString() + hour else hour.toString()
                    val minuteT = if (minute < 10) '0'.toString() + minute else minute.toString()
                    val time = "$hourT:$minuteT"
                    timeText.text = "${date}  $time"
                }
            } else {
                delayTimeLayout.visibility = View.GONE
            }
        } ?: run {
            delayTimeLayout.visibility = View.GONE
        }
        // A null decode becomes an empty list. Each plan is tagged as a pump plan and sorted, and
        // that order defines the positions that both listeners and the delete action rely on.
        plans = PlanBeanNew.getPlansByParam(
            subDevice?.getPlanParamByPort(port) ?: "",
            port
        ) ?: ArrayList()
        plans.forEach { it.type = PlanBeanNew.PlanType.TYPE_PUMP }
        plans.sortWith(PlanComparator(1))
        // The adapter gets the new list reference and a full redraw, since the old list object is
        // no longer in use here.
        adapter.plans = plans
        adapter.notifyDataSetChanged()
    }

    /**
     * After the base handling, the screen is rebuilt from Business, which undoes the local
     * removeAt or slot replacement made before the failed request.
     */
    override fun onRequestError(errorMsg: String) {
        super.onRequestError(errorMsg)
        refreshPlans()
    }

    /**
     * Maps the duration to hours for the message, so DURATION_48 turns the "[hour_num]"
     * placeholder into 48. Null or any other value gives 0 and selects the "turned off" text.
     */
    override fun onRainDelaySelected(duration: Duration?) {
        val days = when (duration) {
            Duration.DURATION_24 -> 24
            Duration.DURATION_48 -> 48
            Duration.DURATION_72 -> 72
            else -> 0
        }
        val msg = if (days > 0) {
            val format = TextManager.TextLookup.getText(StringKey.RAIN_DELAY_TURN_ON_HINT)
            format.replace("[hour_num]", days.toString())
        } else {
            TextManager.TextLookup.getText(StringKey.RAIN_DELAY_TURN_OFF_HINT)
        }
        // A dialog that is still showing is closed before a new one is built, so only one
        // confirmation is on screen at a time.
        if (toastDialog != null && toastDialog!!.isShowing) {
            toastDialog?.dismiss()
            toastDialog?.cancel()
            toastDialog = null
        }
        val builder = ToastDialog.DialogBuilder(obtainContext())
        builder.dialog.hintView.setText(msg)
        toastDialog = builder.build()
        toastDialog?.show()
    }

    /**
     * Called after a successful update; the screen is rebuilt from the state Business now holds.
     */
    override fun onDataChanged() {
        refreshPlans()
    }

    /**
     * requireArguments throws if the fragment was started without arguments; missing "addr" or
     * "port" read as 0.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        mid = requireArguments().getString("MID", "")
        iotId = requireArguments().getString("iot_id", "")
        deviceAddress = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
    }

    /**
     * Closes a still-visible confirmation dialog and drops the reference together with the
     * fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (toastDialog != null && toastDialog!!.isShowing) {
            toastDialog?.dismiss()
            toastDialog?.cancel()
            toastDialog = null
        }
    }

    /**
     * The presenter's view is reset on every resume. mainDevice must be loaded here because every
     * enabled check in the listeners reads it; if it is missing, the host activity is closed
     * before any refresh.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        titleText.text = TextManager.TextLookup.getText(StringKey.IRRIGATION_TITLE)
        delayedText.text = TextManager.TextLookup.getText(StringKey.IRRIGATION_DELAY)
        delayUntilText.text = TextManager.TextLookup.getText(StringKey.IRRIGATION_DELAY_UNTIL)
        refreshPlans()
    }

    companion object {
        const val NO_ARG_INDEX: Int = 0
    }
}
