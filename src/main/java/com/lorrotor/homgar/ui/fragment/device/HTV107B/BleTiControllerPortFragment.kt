/*
 * Shows and drives a single valve port of an irrigation controller. onCreate reads the mid, addr
 * and port arguments and looks up the gateway device, the sub-device and their two DevicePanels in
 * Business; initViews binds the layout and builds the button drawables. onResume, status events
 * and timer ticks all end in refreshViews, which tints every label with the port color and chooses
 * between a running countdown and the next planned run. When the port is linked to a soil device,
 * refreshViews also fills the soil readout. The irrigate and mist buttons pass a chain of checks,
 * then the companion's onIrrigateClick asks for confirmation or a duration, and startIrrigation
 * sends either a BLE or a regular command through IrrigationPresenter.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV107B

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.TextAppearanceSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.ClickBinder
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BleIrrigationModeBean
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.DeviceActivity
import com.lorrotor.homgar.ui.fragment.device.HCS005FRF.SensorFragment
import com.lorrotor.homgar.ui.fragment.device.HCS021FRF.SecondSensorFragment
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleControllerPortPlanFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import app.text.DateFormatter
import app.text.TextManager
import app.text.Logger
import text.StringKey
import contract.FragmentContract
import app.dialog.DurationPickerDialog
import text.BundleFactory
import helper.BundleUtils
import helper.ParamCheck
import app.util.ViewUtils
import listener.IrrigationCallback
import net.Request
import listener.IrrigationStartCallback
import listener.MistClickListener
import listener.WateringClickListener
import model.DeviceModels
import mvp.IrrigationPresenter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.helpers.AppUtils
import app.dialog.MiscUtils
import theme.ThemeColors
import common.ToastHolder
import java.util.ArrayList
import java.util.Calendar
import app.ui.adapter.ViewUtilsKt

/**
 * Implements FragmentContract so IrrigationPresenter can call back into it. The presenter is
 * created in initViews and gets this view again in every onResume, so callbacks reach the live
 * screen after a pause.
 */
class BleTiControllerPortFragment : BaseMvpFragment<IrrigationPresenter>(), FragmentContract {

    /**
     * Gateway id from the "MID" argument; it keys every Business lookup here and forms the prefix
     * of the soil panel ID.
     */
    var mid: String = ""
    /**
     * Sub-device address and port index; the defaults of 1 are always overwritten in onCreate, and
     * Bundle.getInt yields 0 when a key is absent.
     */
    var addr: Int = 1
    var port: Int = 1
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    // The last irrigation command sent from this screen (startIrrigation stores it).
    var request: Request? = null
    /**
     * Panels are built once in onCreate; later status updates write statusParam and statusTime
     * into these same objects instead of rebuilding them, except mainDevicePanel, which
     * refreshViews reloads on each call.
     */
    var mainDevicePanel: DevicePanel? = null
    var subDevicePanel: DevicePanel? = null
    /**
     * Non-null only while the port has a linked soil device (portParam.soilDevice != 0) that
     * Business still knows; rebuilt in onResume and on status events.
     */
    var soilDevicePanel: DevicePanel? = null
    /**
     * Six hex digits without '#', taken from the first comma field of subDevice.style; an invalid
     * style leaves the previous value in place.
     */
    var portColor: String = "FFFFFF"
    /**
     * Grey used instead of portColor whenever either panel is missing or offline, so an offline
     * port looks dimmed.
     */
    val defaultColor = "CCCCCC"

    lateinit var btnContinuous: Button
    lateinit var btnMist: Button
    lateinit var btnPlan: Button
    lateinit var tvNoPlanHint: TextView
    lateinit var tvNextWork: TextView
    lateinit var tvRemainWatering: TextView
    lateinit var tvName: TextView
    lateinit var tvDate: TextView
    lateinit var tvAmPm: TextView
    lateinit var tvTime: TextView
    lateinit var tvDay: TextView
    lateinit var tvTemperature: TextView
    lateinit var tvHumidity: TextView
    lateinit var tvRemainTime: TextView
    lateinit var ivWateringStatus: ImageView
    lateinit var remainTimeView: ConstraintLayout
    lateinit var noPlanHintView: ConstraintLayout
    lateinit var nextPlanView: ConstraintLayout
    lateinit var bgRing: ImageView

    /**
     * Both are loaded in initViews and tinted and started in refreshViews; being lateinit,
     * refreshViews must not run before initViews.
     */
    lateinit var irrigationAnimDrawable: AnimationDrawable
    lateinit var mistAnimDrawable: AnimationDrawable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws IllegalStateException when the fragment was created without
        // arguments.
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
        mainDevice = Business.getMainDevice(mid)
        subDevice = Business.getSubDevice(mid, addr)
        // Both panel lookups search the same device list; if either returns null here, the click
        // handlers later show the offline hint.
        mainDevicePanel =
            Business.getMainDevicePanel(Business.getDeviceList(), mid)
        subDevicePanel =
            Business.getSubDevicePanel(Business.getDeviceList(), mid, addr, port, 0)
    }

    override fun onResume() {
        super.onResume()

        // Reattaches this fragment as the presenter's view after a pause, so presenter callbacks
        // reach the current instance.
        presenter.view = this

        // Localized labels are set on every resume, so a language change made elsewhere shows up
        // on return.
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.CONTROLLER_NEXT_IRRIGATION_TIME, tvNextWork)
        tvRemainWatering.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_REMAIN_WATERING_TIME)
        btnContinuous.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_IRRIGATION)
        btnMist.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_MIST)
        btnPlan.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_PLAN)

        // Re-reads the sub-device; if it has disappeared, the method returns before refreshViews
        // and the screen keeps its old state.
        subDevice = Business.getSubDevice(mid, addr)
        val subDeviceTmp = subDevice ?: return
        val portParam =
            ControllerPortParam.getBlePortParam(subDeviceTmp.getPortParamByPort(port), subDeviceTmp, port)
        // soilDevice holds the address of the linked soil sub-device; for example soilDevice 3
        // looks up addr 3 and gives the panel ID "<mid>_3".
        if (portParam != null && portParam.soilDevice != 0) {
            val soilSubDevice =
                Business.getSubDevice(mid, portParam.soilDevice)
            if (soilSubDevice != null) {
                // The soil panel always takes its status from port 1 of the soil device, while its
                // description comes from this controller's port index.
                soilDevicePanel = DevicePanel(
                    mid + "_" + soilSubDevice.addr,
                    soilSubDevice.name ?: "",
                    soilSubDevice.getDescByPort(port),
                    soilSubDevice.addr,
                    1,
                    soilSubDevice.modelCode,
                    soilSubDevice.model,
                    soilSubDevice.pcode,
                    soilSubDevice.softVer,
                    Business.getSubDevicePortStatusParam(mid, soilSubDevice.addr, 1),
                )
            } else {
                soilDevicePanel = null
            }
        } else {
            soilDevicePanel = null
        }

        // Status is written into the existing panel; if subDevicePanel was null after onCreate it
        // stays null, and refreshViews then skips the port-state section.
        subDevicePanel?.statusParam = Business.getSubDevicePortStatusParam(mid, addr, port)
        subDevicePanel?.statusTime = Business.getSubDeviceStatusTimestamp(mid, addr)

        refreshViews()
    }

    override fun getLayoutId(): Int = R.layout.fragment_controller_port_ble_ti

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun initViews() {
        presenter = IrrigationPresenter()
        presenter.view = this

        btnContinuous = requireView().findViewById(R.id.btnContinuous)
        btnMist = requireView().findViewById(R.id.btnMist)
        btnPlan = requireView().findViewById(R.id.btnPlan)
        tvNoPlanHint = requireView().findViewById(R.id.tvNoPlanHint)
        tvNextWork = requireView().findViewById(R.id.tvNextWork)
        tvRemainWatering = requireView().findViewById(R.id.tvRemainWatering)
        tvName = requireView().findViewById(R.id.tvName)
        tvDate = requireView().findViewById(R.id.tvDate)
        tvAmPm = requireView().findViewById(R.id.tvAmPm)
        tvTime = requireView().findViewById(R.id.tvTime)
        tvDay = requireView().findViewById(R.id.tvDay)
        tvTemperature = requireView().findViewById(R.id.tvTemperature)
        tvHumidity = requireView().findViewById(R.id.tvHumidity)
        tvRemainTime = requireView().findViewById(R.id.tvRemainTime)
        ivWateringStatus = requireView().findViewById(R.id.ivWateringStatus)
        remainTimeView = requireView().findViewById(R.id.remainTimeView)
        noPlanHintView = requireView().findViewById(R.id.noPlanHintView)
        nextPlanView = requireView().findViewById(R.id.nextPlanView)
        bgRing = requireView().findViewById(R.id.bgRing)

        // Unselected state shows the plain mipmap and selected state the themed one; refreshViews
        // flips isSelected to mark the running mode.
        val irrigationStateListDrawable = StateListDrawable()
        irrigationStateListDrawable.addState(
            intArrayOf(-android.R.attr.state_selected),
            mContext.getDrawable(R.mipmap.btn_continuous)
        )
        irrigationStateListDrawable.addState(
            intArrayOf(android.R.attr.state_selected),
            ThemeColors.getDrawable(mContext, R.mipmap.btn_continuous_selected)
        )
        // setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
        // minimum size taken over its states.
        irrigationStateListDrawable.bounds = Rect(
            0,
            0,
            irrigationStateListDrawable.minimumWidth,
            irrigationStateListDrawable.minimumHeight
        )
        btnContinuous.setCompoundDrawables(
            null,
            irrigationStateListDrawable,
            null,
            null
        )
        // Same two-state setup for the mist button as for the continuous button above.
        val mistStateListDrawable = StateListDrawable()
        mistStateListDrawable.addState(
            intArrayOf(-android.R.attr.state_selected),
            mContext.getDrawable(R.mipmap.btn_spray)
        )
        mistStateListDrawable.addState(
            intArrayOf(android.R.attr.state_selected),
            ThemeColors.getDrawable(mContext, R.mipmap.btn_spray_selected)
        )
        mistStateListDrawable.bounds = Rect(
            0,
            0,
            mistStateListDrawable.minimumWidth,
            mistStateListDrawable.minimumHeight
        )
        btnMist.setCompoundDrawables(
            null,
            mistStateListDrawable,
            null,
            null
        )

        // The cast throws ClassCastException if these resources are not animation lists; one
        // instance of each is shared by every refresh.
        irrigationAnimDrawable = resources.getDrawable(R.drawable.bg_watering_irrigation) as AnimationDrawable
        mistAnimDrawable = resources.getDrawable(R.drawable.bg_watering_mist) as AnimationDrawable
    }

    /**
     * Records the operation time under the sub-device's mid and sid, the same pair onIrrigateClick
     * passes to Business.canOperateDevice; it does nothing when subDevice is null.
     */
    override fun saveLastOperateTime() {
        val subDeviceTmp = subDevice ?: return
        Business.setLastOperateTime(
            subDeviceTmp.mid ?: "",
            subDeviceTmp.sid
        )
    }

    override fun bindClickListeners() {
        // Checks run in a fixed order and the first failure decides the hint, e.g. a disabled
        // gateway with bat 3 shows only the gateway hint.
        ClickBinder.bindClick(btnContinuous) {
            val mainDeviceTmp = mainDevice
            // The gateway check passes when modelCode is 0 or enabled is 1; a null mainDevice
            // makes isModelCodeZero false and enabled null, so it is blocked.
            val isModelCodeZero = mainDeviceTmp != null && mainDeviceTmp.modelCode == 0
            if (!isModelCodeZero && mainDeviceTmp?.enabled != 1) {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                // Toasts only while the app has at least one activity and the hint text is
                // non-empty; the shared ToastHolder toast is cancelled first so hints replace each
                // other instead of queuing.
                if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.context, hint, Toast.LENGTH_LONG)
                    ToastHolder.toast = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bindClick
            }
            // A battery value of 3 blocks the command and shows the CONTROLLER_NO_POWER hint.
            if (subDevicePanel != null && subDevicePanel!!.bat == 3) {
                val hint = TextManager.TextLookup.getText(StringKey.CONTROLLER_NO_POWER)
                if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.context, hint, Toast.LENGTH_LONG)
                    ToastHolder.toast = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bindClick
            }
            // A missing panel is treated the same as an offline device.
            if (mainDevicePanel == null || subDevicePanel == null) {
                val hint = TextManager.TextLookup.getText(StringKey.DEVICE_OFFLINE)
                if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.context, hint, Toast.LENGTH_LONG)
                    ToastHolder.toast = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bindClick
            }
            // Both the gateway and the sub-device must report isTakeOn before a command is
            // allowed.
            if (!mainDevicePanel!!.isTakeOn || !subDevicePanel!!.isTakeOn) {
                val hint = TextManager.TextLookup.getText(StringKey.DEVICE_OFFLINE)
                if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.context, hint, Toast.LENGTH_LONG)
                    ToastHolder.toast = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bindClick
            }
            // 1: continuous irrigation
            onIrrigateClick(this, 1)
        }
        // Shrinks the button to 95% on press and restores it on move or release; returning false
        // leaves the event to the button, so the click still fires.
        btnContinuous.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (btnContinuous.isPressed) {
                        btnContinuous.scaleX = 0.95f
                        btnContinuous.scaleY = 0.95f
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    btnContinuous.scaleX = 1.0f
                    btnContinuous.scaleY = 1.0f
                }

                MotionEvent.ACTION_UP -> {
                    btnContinuous.scaleX = 1.0f
                    btnContinuous.scaleY = 1.0f
                }
            }
            false
        }
        // Same press-scale feedback for the mist button.
        btnMist.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (btnMist.isPressed) {
                        btnMist.scaleX = 0.95f
                        btnMist.scaleY = 0.95f
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    btnMist.scaleX = 1.0f
                    btnMist.scaleY = 1.0f
                }

                MotionEvent.ACTION_UP -> {
                    btnMist.scaleX = 1.0f
                    btnMist.scaleY = 1.0f
                }
            }
            false
        }
        // Same press-scale feedback for the plan button.
        btnPlan.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (btnPlan.isPressed) {
                        btnPlan.scaleX = 0.95f
                        btnPlan.scaleY = 0.95f
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    btnPlan.scaleX = 1.0f
                    btnPlan.scaleY = 1.0f
                }

                MotionEvent.ACTION_UP -> {
                    btnPlan.scaleX = 1.0f
                    btnPlan.scaleY = 1.0f
                }
            }
            false
        }
        // Runs the same four checks as the continuous button, in the same order, before starting
        // mist.
        ClickBinder.bindClick(btnMist) {
            val mainDeviceTmp = mainDevice
            val isModelCodeZero = mainDeviceTmp != null && mainDeviceTmp.modelCode == 0
            if (!isModelCodeZero && mainDeviceTmp?.enabled != 1) {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.context, hint, Toast.LENGTH_LONG)
                    ToastHolder.toast = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bindClick
            }
            if (subDevicePanel != null && subDevicePanel!!.bat == 3) {
                val hint = TextManager.TextLookup.getText(StringKey.CONTROLLER_NO_POWER)
                if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.context, hint, Toast.LENGTH_LONG)
                    ToastHolder.toast = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bindClick
            }
            if (mainDevicePanel == null || subDevicePanel == null) {
                val hint = TextManager.TextLookup.getText(StringKey.DEVICE_OFFLINE)
                if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.context, hint, Toast.LENGTH_LONG)
                    ToastHolder.toast = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bindClick
            }
            if (!mainDevicePanel!!.isTakeOn || !subDevicePanel!!.isTakeOn) {
                val hint = TextManager.TextLookup.getText(StringKey.DEVICE_OFFLINE)
                if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.context, hint, Toast.LENGTH_LONG)
                    ToastHolder.toast = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bindClick
            }
            // 2: mist
            onIrrigateClick(this, 2)
        }
        // Opens the plan screen with the same mid, addr and port plus the gateway's iotId; it has
        // no offline checks and does nothing only when mainDevice is null.
        ClickBinder.bindClick(btnPlan) {
            val mainDeviceTmp = mainDevice
            if (mainDeviceTmp != null) {
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putInt("addr", addr)
                bundle.putInt("port", port)
                bundle.putString("iot_id", mainDeviceTmp.iotId)
                startFragment(BleControllerPortPlanFragment().apply {
                    arguments = bundle
                })
            }
        }
        // Tapping the temperature opens the linked sensor's own screen: HCS021 sensors use
        // SecondSensorFragment and every other pCode uses SensorFragment; nothing happens without
        // a soil panel.
        ClickBinder.bindClick(tvTemperature) {
            val soilDevicePanelTmp = soilDevicePanel
            if (soilDevicePanelTmp == null) return@bindClick
            val extras = Bundle()
            extras.putString("id", soilDevicePanelTmp.ID)
            extras.putInt("pCode", soilDevicePanelTmp.pCode)
            val targetClass =
                if (soilDevicePanelTmp.pCode == DeviceModels.HCS021.code) SecondSensorFragment::class.java else SensorFragment::class.java
            startActivity(
                QMUIFragmentActivity.intentOf(
                    mContext,
                    DeviceActivity::class.java,
                    targetClass,
                    extras
                )
            )
        }
        // The humidity label opens the same sensor screen as the temperature label.
        ClickBinder.bindClick(tvHumidity) {
            val soilDevicePanelTmp = soilDevicePanel
            if (soilDevicePanelTmp == null) return@bindClick
            val extras = Bundle()
            extras.putString("id", soilDevicePanelTmp.ID)
            extras.putInt("pCode", soilDevicePanelTmp.pCode)
            val targetClass =
                if (soilDevicePanelTmp.pCode == DeviceModels.HCS021.code) SecondSensorFragment::class.java else SensorFragment::class.java
            startActivity(
                QMUIFragmentActivity.intentOf(
                    mContext,
                    DeviceActivity::class.java,
                    targetClass,
                    extras
                )
            )
        }
    }

    /**
     * Parses timeStr with the pattern "yyyy/MM/dd HH:mm" and maps the Calendar weekday to its
     * short localized name; a string that fails to parse gives "".
     */
    fun getWeekdayName(timeStr: String): String {
        val date = BundleUtils.parseDate("yyyy/MM/dd HH:mm", timeStr)
        if (date != null) {
            val calendar = Calendar.getInstance()
            calendar.time = date
            return when (calendar[Calendar.DAY_OF_WEEK]) {
                Calendar.SUNDAY -> TextManager.TextLookup.getText(StringKey.WEEK_SUNDAY_S)
                Calendar.MONDAY -> TextManager.TextLookup.getText(StringKey.WEEK_MONDAY_S)
                Calendar.TUESDAY -> TextManager.TextLookup.getText(StringKey.WEEK_TUESDAY_S)
                Calendar.WEDNESDAY -> TextManager.TextLookup.getText(StringKey.WEEK_WEDNESDAY_S)
                Calendar.THURSDAY -> TextManager.TextLookup.getText(StringKey.WEEK_THURSDAY_S)
                Calendar.FRIDAY -> TextManager.TextLookup.getText(StringKey.WEEK_FRIDAY_S)
                Calendar.SATURDAY -> TextManager.TextLookup.getText(StringKey.WEEK_SATURDAY_S)
                else -> ""
            }
        }
        return ""
    }

    /**
     * Reads the next plan time from fixed character positions (year 0-3, month 5-6, day 8-9, hour
     * 11-12, minute 14-15), so the string must follow the "yyyy/MM/dd HH:mm" layout that
     * getWeekdayName also parses.
     */
    fun updateNextPlanView() {
        val nextPlanTime = subDevice?.getPortNextPlanTime(port) ?: ""
        if (nextPlanTime.isNotEmpty()) {
            try {
                val year: String = nextPlanTime.substring(0, 4)
                val month: String = nextPlanTime.substring(5, 7)
                val day: String = nextPlanTime.substring(8, 10)
                var hour: String = nextPlanTime.substring(11, 13)
                val minute: String = nextPlanTime.substring(14, 16)
                val calendar = Calendar.getInstance()
                calendar[Calendar.YEAR] = year.toInt()
                // Calendar months are zero-based, so a month field of "03" is stored as 2.
                calendar[Calendar.MONTH] = month.toInt() - 1
                calendar[Calendar.DAY_OF_MONTH] = day.toInt()
                calendar[Calendar.HOUR_OF_DAY] = hour.toInt()
                calendar[Calendar.MINUTE] = minute.toInt()
                tvDate.text = DateFormatter.formatDate(
                    Business.mHome?.dateFormat,
                    calendar.time
                )
                // timeUnit 1 switches to a 12-hour clock with a morning/afternoon label; any other
                // value or a null home keeps 24-hour text.
                val hasTimeUnit =
                    Business.mHome?.timeUnit == 1
                if (hasTimeUnit) {
                    val hourValue = hour.toInt()
                    tvAmPm.visibility = View.VISIBLE
                    tvAmPm.text =
                        if (hourValue < 12) TextManager.TextLookup.getText(StringKey.DAY_MORNING) else TextManager.TextLookup.getText(
                            StringKey.DAY_AFTERNOON
                        )
                    // Hour 0 becomes "12" (morning), 9 becomes "09", 12 stays "12" (afternoon), 15
                    // becomes "03" and 23 becomes "11"; hours 10 and 11 stay as they are.
                    hour =
                        if (hourValue < 12) (if (hourValue == 0) "12" else if (hourValue >= 10) hourValue.toString() else "0$hourValue") else (if (hourValue == 12) "12" else (hourValue - 12).let {
                            if (it < 10) "0$it" else it.toString()
                        })
                } else {
                    tvAmPm.visibility = View.GONE
                }
                tvTime.text = "$hour:$minute"
                // The weekday is worked out by parsing the full string again rather than from the
                // calendar built above.
                tvDay.text = getWeekdayName(nextPlanTime)
                // With a plan present, only the next-plan panel is visible.
                remainTimeView.visibility = View.GONE
                noPlanHintView.visibility = View.GONE
                nextPlanView.visibility = View.VISIBLE
            } catch (e: NumberFormatException) {
                // On non-numeric fields, the labels and panel visibility keep whatever the
                // previous refresh set.
                MiscUtils.logThrowable(e, Logger.instance, TAG)
            }
        } else {
            // With no plan, the no-schedule text goes into tvTime and the hint panel is the only
            // one shown.
            ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.NO_CURRENT_WATERING_SCHEDULE, tvTime)
            remainTimeView.visibility = View.GONE
            noPlanHintView.visibility = View.VISIBLE
            nextPlanView.visibility = View.GONE
        }
    }

    /**
     * Three separate monospace span classes, so each field gets its own span object; setSpan with
     * an object already attached only moves its range, so one instance could not cover all three
     * fields.
     */
    class HourSpan constructor(context: Context?) :
        TextAppearanceSpan(
            context, R.style.style_monospace
        )

    class MinuteSpan constructor(context: Context?) :
        TextAppearanceSpan(
            context, R.style.style_monospace
        )

    class SecondSpan constructor(context: Context?) :
        TextAppearanceSpan(
            context, R.style.style_monospace
        )

    /**
     * Counts down to irrigationEndTime in epoch seconds. Example: end 1000, local 900, apiTimeDiff
     * 40 gives 60 and "00:01:00"; hours are not wrapped at 24, so 90000 seconds shows "25:00:00".
     */
    fun updateRemainTimeView() {
        /**
         * Timer ticks that arrive while the fragment is paused do nothing.
         */
        if (!isResumed) return
        val subDevicePanelTmp = subDevicePanel ?: return
        val spanHour = HourSpan(mContext)
        val spanMin = MinuteSpan(mContext)
        val spanSec = SecondSpan(mContext)
        val str = StringBuilder()
        val richString = SpannableStringBuilder()
        val irrigationEndTime = subDevicePanelTmp.irrigationEndTime
        val currentTime = System.currentTimeMillis() / 1000
        /**
         * apiTimeDiff is added to the local seconds before they are compared with the panel's end
         * time.
         */
        val time = irrigationEndTime - (currentTime + Business.apiTimeDiff)
        if (time >= 0) {
            try {
                val sec = time % 60
                val min = time / 60 % 60
                val hour = time / 60 / 60
                val secStr = if (sec < 10) "0$sec" else sec.toString()
                val minStr = if (min < 10) "0$min" else min.toString()
                val hourStr = if (hour < 10) "0$hour" else hour.toString()
                str.append(hourStr).append(":").append(minStr).append(":").append(secStr)
                richString.append(str)
                // Offsets 0-2, 3-5 and 6-8 cover the two-digit hour, minute and second fields and
                // skip the colons at 2 and 5.
                richString.setSpan(spanHour, 0, 2, 0)
                richString.setSpan(spanMin, 3, 5, 0)
                richString.setSpan(spanSec, 6, 8, 0)
                tvRemainTime.setText(richString, TextView.BufferType.SPANNABLE)
                // Switches to the countdown panel only if it is not already the sole visible one,
                // both panels are online and workMode is non-zero; with workMode 0 the text
                // updates but the plan view stays.
                if ((remainTimeView.visibility != View.VISIBLE || noPlanHintView.visibility == View.VISIBLE || nextPlanView.visibility == View.VISIBLE) && subDevicePanelTmp.isTakeOn && mainDevicePanel != null &&
                        mainDevicePanel!!.isTakeOn && subDevicePanelTmp.workMode != 0
                ) {
                    remainTimeView.visibility = View.VISIBLE
                    noPlanHintView.visibility = View.GONE
                    nextPlanView.visibility = View.GONE
                }
            } catch (e: NumberFormatException) {
                richString.append("--:--:--")
                richString.setSpan(spanHour, 0, 2, 0)
                richString.setSpan(spanMin, 3, 5, 0)
                richString.setSpan(spanSec, 6, 8, 0)
                tvRemainTime.setText(richString, TextView.BufferType.SPANNABLE)
            }
        } else {
            // A past end time shows "00:00:00" and leaves panel visibility unchanged.
            richString.append("00:00:00")
            richString.setSpan(spanHour, 0, 2, 0)
            richString.setSpan(spanMin, 3, 5, 0)
            richString.setSpan(spanSec, 6, 8, 0)
            tvRemainTime.setText(richString, TextView.BufferType.SPANNABLE)
        }
    }

    @SuppressLint("SetTextI18n")
    fun refreshViews() {
        if (!isResumed) return
        mainDevicePanel = Business.getMainDevicePanel(Business.getDeviceList(), mid)
            ?: return
        var irrigating = false
        val style = subDevice?.style
        // Example: style "33AAFF,..." sets portColor to "33AAFF"; a first field that is not six
        // characters, or that Color.parseColor rejects, leaves portColor unchanged.
        if (!style.isNullOrEmpty()) {
            val dataArr = style.split(",")
            if (dataArr[0].length == 6) {
                try {
                    Color.parseColor("#" + dataArr[0])
                    portColor = dataArr[0]
                } catch (e: IllegalArgumentException) {
                    Logger.debug(TAG, "字体颜色错误")
                }
            }
            if (dataArr.size > 1) dataArr[1]
        }
        // Example: a live port with portColor "33AAFF" is tinted #33AAFF, and the same port with
        // its gateway offline is tinted #CCCCCC.
        val color = if (subDevicePanel == null || mainDevicePanel == null || !subDevicePanel!!.isTakeOn || !mainDevicePanel!!.isTakeOn) defaultColor else portColor
        val colorInt: Int = AppUtils.parseColorString('#', color)
        // SRC_IN replaces each drawable's colors with the tint while keeping its alpha shape.
        irrigationAnimDrawable.setColorFilter(PorterDuffColorFilter(colorInt, PorterDuff.Mode.SRC_IN))
        mistAnimDrawable.setColorFilter(PorterDuffColorFilter(colorInt, PorterDuff.Mode.SRC_IN))
        bgRing.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
        tvNextWork.setTextColor(colorInt)
        tvRemainWatering.setTextColor(colorInt)
        tvName.setTextColor(colorInt)
        tvDate.setTextColor(colorInt)
        tvAmPm.setTextColor(colorInt)
        tvTime.setTextColor(colorInt)
        tvDay.setTextColor(colorInt)
        tvTemperature.setTextColor(colorInt)
        tvHumidity.setTextColor(colorInt)
        tvRemainTime.setTextColor(colorInt)
        tvNoPlanHint.setTextColor(colorInt)

        // Follows the same rule as color and is used for the soil readout icons and humidity text
        // below.
        val colorForText = if (subDevicePanel == null || mainDevicePanel == null || !subDevicePanel!!.isTakeOn || !mainDevicePanel!!.isTakeOn) defaultColor else portColor
        val textColor: Int = AppUtils.parseColorString('#', colorForText)
        val subDeviceTmp = subDevice
        if (subDeviceTmp != null) {
            // A null or empty port description shows a blank name.
            tvName.text = if (subDeviceTmp.getDescByPort(port).isNullOrEmpty()) {
                ""
            } else {
                subDevice?.getDescByPort(port)
            }
        }
        if (subDevicePanel != null) {
            // Battery value 3 overrides everything: it shows STATUS_CAN_NOT_WORK in the hint
            // panel, hides the plan and countdown panels, and deselects both buttons.
            if (subDevicePanel!!.bat == 3) {
                ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.STATUS_CAN_NOT_WORK, tvNoPlanHint)
                noPlanHintView.visibility = View.VISIBLE
                nextPlanView.visibility = View.GONE
                remainTimeView.visibility = View.GONE
                btnContinuous.isSelected = false
                btnMist.isSelected = false
            } else {
                ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.NO_CURRENT_WATERING_SCHEDULE, tvNoPlanHint)
                // Mode-specific drawing happens only while both gateway and sub-device are online.
                if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn && subDevicePanel != null && subDevicePanel!!.isTakeOn) {
                    // workMode 1 is continuous irrigation and 2 is mist, each showing its own
                    // animation and selected button; 0 is idle.
                    when (subDevicePanel?.workMode) {
                        1 -> {
                            btnContinuous.isSelected =
                                mainDevicePanel?.isTakeOn == true && subDevicePanel?.isTakeOn == true
                            btnMist.isSelected = false
                            ivWateringStatus.setImageDrawable(irrigationAnimDrawable)
                            irrigationAnimDrawable.start()
                            mistAnimDrawable.stop()
                            irrigating = true
                        }

                        2 -> {
                            btnContinuous.isSelected = false
                            btnMist.isSelected =
                                mainDevicePanel?.isTakeOn == true && subDevicePanel?.isTakeOn == true
                            ivWateringStatus.setImageDrawable(mistAnimDrawable)
                            irrigationAnimDrawable.stop()
                            mistAnimDrawable.start()
                            irrigating = true
                        }

                        // Idle: both animations stop and both buttons are deselected; irrigating
                        // stays false, so the next-plan view is drawn below.
                        0 -> {
                            // Only refreshes the countdown text here; with workMode 0
                            // updateRemainTimeView does not switch panels.
                            updateRemainTimeView()
                            val lastWaterCons: Float = subDevicePanel?.lastWaterCons ?: 0.0f
                            val lastWaterConsUnit: String =
                                if (Business.mHome != null && Business.mHome!!.volumeUnit == 0) {
                                    TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_L)
                                } else {
                                    TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_GAL)
                                }
                            val lastWaterConsText =
                                SpannableString(lastWaterCons.toString() + lastWaterConsUnit)
                            lastWaterConsText.setSpan(
                                RelativeSizeSpan(0.5f),
                                lastWaterCons.toString().length,
                                lastWaterConsText.length,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            irrigationAnimDrawable.stop()
                            mistAnimDrawable.stop()
                            btnContinuous.isSelected = false
                            btnMist.isSelected = false
                        }

                        else -> {
                            irrigating = false
                        }
                    }
                } else {
                    // Offline panels deselect both mode buttons.
                    btnContinuous.isSelected = false
                    btnMist.isSelected = false
                }
                if (subDevicePanel?.isTakeOn != true || mainDevicePanel?.isTakeOn != true) {
                    irrigating = false
                }
                // A running mode shows the countdown; every other case shows the next planned run
                // or the no-plan hint.
                if (irrigating) {
                    remainTimeView.visibility = View.VISIBLE
                    noPlanHintView.visibility = View.GONE
                    nextPlanView.visibility = View.GONE
                    updateRemainTimeView()
                } else {
                    updateNextPlanView()
                }
            }
        }
        // Celsius only when a home exists and temperatureUnit is 0; a null home falls back to
        // Fahrenheit.
        val tempUnit = if (Business.mHome == null || Business.mHome!!.temperatureUnit != 0) {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        } else {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        }
        // With no soil panel, or a pCode that is not a soil sensor, the readout shows dashes and
        // is made INVISIBLE, which keeps its layout space.
        if (soilDevicePanel == null || !DeviceModels.isSoilSensorPanel(soilDevicePanel!!.pCode)) {
            tvTemperature.text = "--$tempUnit"
            tvHumidity.text = "--%"
            tvHumidity.setTextColor(textColor)
            // mutate gives this drawable its own state, so the color filter does not tint other
            // users of the same resource.
            val drawable = mContext.resources.getDrawable(
                R.mipmap.img_soil_moisture
            ).mutate()
            drawable.setColorFilter(PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN))
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            tvHumidity.setCompoundDrawables(null, null, drawable, null)
            tvTemperature.visibility = View.INVISIBLE
            tvHumidity.visibility = View.INVISIBLE
        } else {
            // Unknown soil models are removed with GONE, which also frees their layout space.
            if (!GlobalModelUtils.isKnownModel(soilDevicePanel!!.modelCode)) {
                tvTemperature.visibility = View.GONE
                tvHumidity.visibility = View.GONE
            } else {
                tvTemperature.visibility = View.VISIBLE
                tvHumidity.visibility = View.VISIBLE
                // Only SOIL_SENSOR and HCS021 panels get readings; other known soil models keep
                // whatever the labels already show.
                if (soilDevicePanel!!.pCode == DeviceModels.SOIL_SENSOR.code || soilDevicePanel!!.pCode == DeviceModels.HCS021.code) {
                    // d2 serves only as the reference height for sizing d1.
                    val d2 = mContext.resources.getDrawable(
                        R.mipmap.img_soil_temperature
                    ).mutate()
                    val d1 = if (soilDevicePanel!!.pCode == DeviceModels.HCS021.code) {
                        mContext.resources.getDrawable(
                            R.mipmap.img_hcs666x_temp
                        ).mutate()
                    } else {
                        mContext.resources.getDrawable(
                            R.mipmap.img_soil_temperature
                        ).mutate()
                    }
                    d1.setColorFilter(PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN))
                    // Scales d1 to d2's height and keeps its aspect ratio; for example d1 60x40
                    // with d2 30 high gives width 60/(40/30) = 45 and bounds 45x30.
                    d1.setBounds(
                        0,
                        0,
                        (d1.minimumWidth / (d1.minimumHeight.toFloat() / d2.minimumHeight)).toInt(),
                        d2.minimumHeight
                    )
                    tvTemperature.setCompoundDrawables(d1, null, null, null)
                    // An offline sensor or gateway shows dashes, and the return ends refreshViews
                    // here.
                    if (!soilDevicePanel!!.isTakeOn || mainDevicePanel == null || !mainDevicePanel!!.isTakeOn) {
                        tvTemperature.text = "--$tempUnit"
                        tvHumidity.text = "--%"
                        tvHumidity.setTextColor(textColor)
                        val drawable = mContext.resources.getDrawable(
                            R.mipmap.img_soil_moisture
                        ).mutate()
                        drawable.setColorFilter(PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN))
                        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                        tvHumidity.setCompoundDrawables(drawable, null, null, null)
                        return
                    }
                    // A displayTemperature of exactly 5000.0 shows dashes (see the else branch);
                    // exactly 32767.0 shows "HH" and -32768.0 shows "LL".
                    if (soilDevicePanel!!.displayTemperature != 5000.0f) {
                        if (soilDevicePanel!!.displayTemperature == 32767.0f) {
                            tvTemperature.text = "HH"
                        } else {
                            if (soilDevicePanel!!.displayTemperature == -32768.0f) {
                                tvTemperature.text = "LL"
                            } else {
                                // Going through toString before BigDecimal keeps the float's
                                // shortest decimal form, e.g. 21.5f becomes 21.5 rather than a
                                // long binary expansion.
                                tvTemperature.text = ViewUtils.formatNumber(
                                    soilDevicePanel!!.displayTemperature.toString().toBigDecimal(),
                                    1,
                                    4,
                                    StringBuilder(),
                                    tempUnit
                                )
                            }
                        }
                        // A humidity of -1 is shown as "0%".
                        tvHumidity.text =
                            if (soilDevicePanel!!.humidity != -1) BundleFactory.formatHumidity(
                                soilDevicePanel!!,
                                StringBuilder(),
                                '%'
                            )
                            else "0%"
                        val portParam = subDevice?.let {
                            ControllerPortParam.getBlePortParam(it.getPortParamByPort(
                                port
                            ), it, port)
                        }
                        if (portParam != null && portParam.soilDevice != 0) {
                            // Example: breakHumidityValue 60 with humidity 65 turns the text and
                            // icon red, while humidity 60 stays normal; a break value of 0 never
                            // triggers red.
                            if (portParam.breakHumidityValue != 0 && soilDevicePanel!!.humidity > portParam.breakHumidityValue) {
                                tvHumidity.setTextColor(resources.getColor(R.color.text_red_humidity))
                                val drawable = mContext.resources.getDrawable(
                                    R.mipmap.img_soil_moisture_red
                                ).mutate()
                                // The red icon keeps its own colors, so it gets no color filter.
                                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                                tvHumidity.setCompoundDrawables(drawable, null, null, null)
                            } else {
                                tvHumidity.setTextColor(textColor)
                                val drawable = mContext.resources.getDrawable(
                                    R.mipmap.img_soil_moisture
                                ).mutate()
                                drawable.setColorFilter(PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN))
                                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                                tvHumidity.setCompoundDrawables(drawable, null, null, null)
                            }
                        }
                    } else {
                        tvTemperature.text = "--$tempUnit"
                        tvHumidity.text = "--%"
                        tvHumidity.setTextColor(textColor)
                        val drawable = mContext.resources.getDrawable(
                            R.mipmap.img_soil_moisture
                        ).mutate()
                        drawable.setColorFilter(PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN))
                        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                        tvHumidity.setCompoundDrawables(drawable, null, null, null)
                    }
                }
            }
        }
    }

    /**
     * Delivered on the main thread by EventBus and handled only when ViewUtilsKt.matchesMode
     * accepts the message. UPDATE_WORK_TIME just repaints, the three status actions reload state
     * first, and a BLE disconnect for this device's did closes the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (!ViewUtilsKt.matchesMode(msg, "msg", "multi")) {
            return
        }
        if (msg.action == Action.UPDATE_WORK_TIME) {
            refreshViews()
        } else if (msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE || msg.action == Action.UPDATE_HOME_FRAGMENT) {
            Logger.debug(TAG, "UPDATE_STATUS_CHANGE")
            // If the sub-device has disappeared, the event is dropped without a repaint.
            subDevice = Business.getSubDevice(mid, addr)
            if (subDevice == null) {
                return
            }
            // Writes fresh status into the existing panel objects, so refreshViews and
            // updateRemainTimeView read the new end time and work mode.
            mainDevicePanel?.statusParam = Business.getMainStatusParam(mid)
            mainDevicePanel?.statusTime = Business.getMainStatusTimestamp(mid)
            subDevicePanel?.statusParam = Business.getSubDevicePortStatusParam(mid, addr, port)
            subDevicePanel?.statusTime = Business.getSubDeviceStatusTimestamp(mid, addr)
            Logger.debug(TAG, "statusParam= ${subDevicePanel?.statusParam}")
            val irrigationEndTime: Long? = subDevicePanel?.irrigationEndTime
            val currentTime = System.currentTimeMillis() / 1000 + Business.apiTimeDiff
            Logger.debug(TAG, "updateRemainTimeView currentTime=$currentTime, irrigationEndTime=$irrigationEndTime")
            val portParam = subDevice?.let {
                ControllerPortParam.getBlePortParam(it.getPortParamByPort(
                    port
                ), it, port)
            }
            // Rebuilds the soil panel the same way onResume does, since the port's soil link may
            // have changed.
            if (portParam != null && portParam.soilDevice != 0) {
                val soilSubDevice =
                    Business.getSubDevice(mid, portParam.soilDevice)
                if (soilSubDevice != null) {
                    soilDevicePanel = DevicePanel(
                        mid + "_" + soilSubDevice.addr,
                        soilSubDevice.name ?: "",
                        soilSubDevice.getDescByPort(port),
                        soilSubDevice.addr,
                        1,
                        soilSubDevice.modelCode,
                        soilSubDevice.model,
                        soilSubDevice.pcode,
                        soilSubDevice.softVer,
                        Business.getSubDevicePortStatusParam(mid, soilSubDevice.addr, 1),
                    )
                } else {
                    soilDevicePanel = null
                }
            } else {
                soilDevicePanel = null
            }
            val irrigatePresenter = presenter
            val workMode = subDevicePanel?.workMode ?: -1
            // refreshFlag is set only when the presenter's workingFlag agrees with the device's
            // workMode, meaning both are idle (0) or both are active (above 0). A missing panel
            // maps workMode to -1 and matches neither.
            if (workMode == 0 && irrigatePresenter.workingFlag == 0) {
                irrigatePresenter.refreshFlag = true
            } else if (workMode > 0 && irrigatePresenter.workingFlag > 0) {
                irrigatePresenter.refreshFlag = true
            }
            refreshViews()
        } else if (msg.action == Action.BLE_RECEIVER_DISCONNECTED_DEVICE_SUC) {
            // The as-cast throws ClassCastException if data1 is not a String.
            val did = msg.data1 as String
            if (subDevice?.did == did) {
                popBackStack()
            }
        }
    }

    override fun onRainDelaySelected(callback: RainDelaySelectDialog.Duration) {
    }

    companion object {
        @JvmStatic
        fun onIrrigateClick(
            irrigationFragment: BleTiControllerPortFragment,
            actionType: Int
        ) {
            // The check is keyed by the sub-device's mid and sid; a refusal shows a short toast
            // and stops before any dialog.
            if (!Business.canOperateDevice(
                    irrigationFragment.subDevice?.mid ?: "",
                    irrigationFragment.subDevice?.sid
                )
            ) {
                val hint =
                    TextManager.TextLookup.getText(StringKey.FREQUENTLY_OPERATE_HINT)
                if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.context, hint, Toast.LENGTH_SHORT)
                    ToastHolder.toast = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return
            }
            // The dialog depends on the current workMode, not on actionType: 1 confirms through
            // WateringClickListener, 2 through MistClickListener, 0 opens the duration picker, and
            // any other value or a null panel does nothing.
            when (irrigationFragment.subDevicePanel?.workMode) {
                1 -> {
                    val dialogBuilder = HintDialog.DialogBuilder(irrigationFragment.mContext)
                    MiscUtils.showHintDialog(
                        TextManager.TextLookup,
                        StringKey.CONTROLLER_IRRIGATION_IS_WATERING_HINT,
                        dialogBuilder
                    )
                    dialogBuilder.setPositiveButton(
                        TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        WateringClickListener(irrigationFragment)
                    )
                    dialogBuilder.create().show()
                }

                2 -> {
                    val dialogBuilder = HintDialog.DialogBuilder(irrigationFragment.mContext)
                    MiscUtils.showHintDialog(
                        TextManager.TextLookup,
                        StringKey.CONTROLLER_IRRIGATION_IS_WATERING_HINT, dialogBuilder
                    )
                    dialogBuilder.setPositiveButton(
                        TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        MistClickListener(irrigationFragment)
                    )
                    dialogBuilder.create().show()
                }

                0 -> {
                    val params = irrigationFragment.subDevice?.let {
                        ControllerPortParam.getBlePortParam(it.getPortParamByPort(
                            irrigationFragment.port
                        ), it, irrigationFragment.port)
                    }
                    // Falls back to 600 when the port parameters cannot be read.
                    val defaultWateringTime = params?.duration ?: 600

                    val irrigDialog = DurationPickerDialog(
                        irrigationFragment.mContext,
                        defaultWateringTime
                    )
                    // Only mist binds the port parameters; full control is granted when the home
                    // reports owner 1 or rightCode 1.
                    if (actionType == 2) {
                        val hasFullControl =
                            Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1
                        irrigDialog.bindPortParam(
                            params,
                            hasFullControl,
                            IrrigationCallback(irrigationFragment, irrigDialog)
                        )
                    }
                    // On confirm, IrrigationStartCallback receives the fragment and the requested
                    // actionType.
                    irrigDialog.setOnConfirmListener(
                        IrrigationStartCallback(
                            irrigationFragment,
                            actionType
                        )
                    )
                }
            }
        }

        /**
         * Sends the start command and keeps its Request in the fragment. BLE devices (checked by
         * pcode and modelCode) get a one-element BleIrrigationModeBean list of port, actionType
         * and 0; every other device, or a null subDevice, uses presenter.startIrrigation with
         * addr, port and serviceId.
         */
        @JvmStatic
        fun startIrrigation(
            irrigationFragment: BleTiControllerPortFragment,
            iotId: String,
            serviceId: String,
            addr: Int,
            port: Int,
            irrigationTime: Int,
            actionType: Int,
        ) {
            irrigationFragment.request = if (irrigationFragment.subDevice != null && Business.isBleDevice(
                    irrigationFragment.subDevice!!.pcode,
                    irrigationFragment.subDevice!!.modelCode
                )
            ) {
                val list = ArrayList<BleIrrigationModeBean>()
                list.add(
                    BleIrrigationModeBean(
                        port,
                        actionType,
                        0
                    )
                )
                irrigationFragment.presenter.startBleIrrigation(
                    iotId,
                    addr,
                    irrigationTime,
                    list
                )
            } else {
                irrigationFragment.presenter.startIrrigation(
                    addr,
                    port,
                    irrigationTime,
                    actionType,
                    iotId,
                    serviceId
                )
            }
        }
    }
}
