/*
 * Edits a humidity-triggered irrigation rule for one controller port. The rule arrives as a
 * 16-hex-character string in the fragment arguments; initView decodes it into the switch, humidity
 * threshold, disable period, mode flag, duration and volume fields, and buildParamString encodes
 * those fields back. onCreate reads the arguments and looks up the sub-device, initView binds
 * views and decodes, and initData wires the controls that write the fields. refreshUi, run on
 * resume and after edits, redraws the rows from the fields. On save the fragment compares the
 * re-encoded string with the original, validates an enabled rule and posts the result with the
 * port index over EventBus, while flow support, chosen in initView from product code and software
 * version, decides whether volume is shown, required and encoded.
 */
package com.lorrotor.homgar.ui.fragment.device

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import common.ActivityUtils
import app.ui.adapter.ViewUtilsKt
import app.ui.adapter.UtilityHelper
import app.device.CommonUtils
import app.dialog.CheckedChangeListener
import app.dialog.DismissListener
import app.dialog.MiscUtils
import app.helpers.AppUtils
import app.dialog.ModeSelectDialog
import app.dialog.TimePickerDialog
import app.device.link.DispatchRunnable
import app.text.Logger
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.MistModeSettingsFragment
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleMistModeSettingsFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.WaterVolumeDialog
import com.lorrotor.homgar.ui.widget.timePicker.HGMinuteDurationPicker
import com.qmuiteam.qmui.widget.QMUISlider
import listener.DialogDismissListener
import listener.WateringHumidityCheckListener
import org.greenrobot.eventbus.EventBus
import app.ui.ClickBinder
import theme.ThemeColors
import app.util.ViewUtils
import java.math.BigDecimal
import kotlin.math.floor

/**
 * Fields hold the decoded rule and are the only source buildParamString and refreshUi read; the
 * lateinit views are valid only after initView has run.
 */
class StartWateringHumidityFragment : BaseFragment() {
    /**
     * Threshold in percent, taken from the low 7 bits of the first encoded byte. Decoding can
     * yield 0..127, but slider edits are capped at 99. Zero means unset: refreshUi shows the
     * "none" text and save rejects it while irrigation is on.
     */
    var humidityThreshold = 0

    /**
     * The picker stores whole minutes times 60, and refreshUi derives its label from value/60,
     * splitting that into hours and minutes. The default 600 encodes as "5802" and displays as 10
     * minutes. Only 0..65535 survives the 16-bit encoding.
     */
    var durationMinutes = 600

    /**
     * Volume with one decimal, encoded as tenths: 50.0 becomes 500, and 12.34 is truncated to 123.
     * It is encoded only when supportsFlow is true; otherwise zero is written.
     */
    @JvmField var waterVolume = 0f
    /**
     * Bit 23 of the three-byte block. When it is 1, refreshUi shows the mist row and the mode
     * dialog gets 2 instead of 1; when it is 0, continuous irrigation is shown.
     */
    @JvmField var disableFlag = 0

    var deviceMid = ""
    /**
     * Read once when the fragment is constructed; a missing home yields false, so times are then
     * shown in 24-hour form.
     */
    val isTwelveHourFormat: Boolean = Business.mHome?.timeUnit == 1
    /**
     * Set to true only in initView from product code and software version; it drives save
     * validation, the volume row and whether the volume is encoded.
     */
    var supportsFlow: Boolean = false
    var deviceAddr: Int = 1
    /**
     * The string passed in the "data" argument; save compares it with buildParamString to detect
     * changes.
     */
    var paramData: String = ""
    var rawParams: String = ""
    var subDevice: SubDevice? = null
    var portIndex: Int = 1
    /**
     * Disable period bounds. The encoding gives hours 5 bits and minutes 6 bits, so only values in
     * 0..31 and 0..63 round-trip.
     */
    @JvmField var disableStartHour = 0
    @JvmField var disableEndHour = 0
    @JvmField var disableStartMinute = 0
    @JvmField var disableEndMinute = 0

    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var btnSave: ImageButton
    lateinit var tvSwitchTitle: TextView
    lateinit var cbStartIrrigation: CheckBox
    lateinit var tvCondition: TextView
    lateinit var llMode: LinearLayout
    lateinit var rlMode: RelativeLayout
    lateinit var tvModeTitle: TextView
    lateinit var tvMode: TextView
    lateinit var llMistMode: LinearLayout
    lateinit var tvMistMode: TextView
    lateinit var tvMistTime: TextView
    lateinit var tvMistTimeValue: TextView
    lateinit var tvInterval: TextView
    lateinit var tvIntervalValue: TextView
    lateinit var tvHint: TextView
    lateinit var tvHumidityTitle: TextView
    lateinit var tvHumidity: TextView
    lateinit var slider: QMUISlider
    lateinit var tvTask: TextView
    lateinit var rlDuration: RelativeLayout
    lateinit var tvDurationTitle: TextView
    lateinit var ivChevron2: ImageView
    lateinit var tvDuration: TextView
    lateinit var dpDuration: HGMinuteDurationPicker
    lateinit var llVolume: LinearLayout
    lateinit var rlVolume: RelativeLayout
    lateinit var tvVolumeTitle: TextView
    lateinit var tvVolume: TextView
    lateinit var tvTaskHint: TextView
    lateinit var tvDisableTimeTitle: TextView
    lateinit var cbDisableTime: CheckBox
    lateinit var llDisableTime: LinearLayout
    lateinit var tvDisableStartTime: TextView
    lateinit var tvSeparator: TextView
    lateinit var tvDisableEndTime: TextView

    override fun getLayoutId2(): Int {
        return R.layout.fragment_start_irrigation_hum
    }

    /**
     * Wires the controls to the state fields; handlers that edit state call refreshUi or hand off
     * to dialog actions. It dereferences the lateinit views, so initView must have run first.
     */
    override fun initData() {
        ClickBinder.bind(
            btnBack
        ) { popBackStack() }
        ClickBinder.bind(
            btnSave
        ) {
            // True when the built string differs from the stored one, or, with none stored, when it
            // is not sixteen zeros. Unchanged settings take the else branch and send nothing.
            if (paramData.length > 0 && paramData != buildParamString() || paramData.isEmpty() && buildParamString() != "0000000000000000") {
                // Validation applies only to an enabled rule; a disabled rule is posted without
                // checks.
                if (cbStartIrrigation.isChecked) {
                    if (supportsFlow) {
                        // && binds tighter than ||, so a flow device passes with a threshold plus
                        // either a duration or a volume. For example, threshold 40, duration 0 and
                        // volume 5.0 pass here, while a device without flow support always needs a
                        // non-zero duration.
                        if (humidityThreshold == 0 || durationMinutes == 0 && waterVolume == 0f) {
                            UtilityHelper.dispatchResult(TextManager,
                                StringKey.LOW_HUMIDITY_IRR_CONDITION_NOT_MET_HINT1)
                            return@bind
                        }
                    } else if (humidityThreshold == 0 || durationMinutes == 0) {
                        UtilityHelper.dispatchResult(TextManager,
                            StringKey.LOW_HUMIDITY_IRR_CONDITION_NOT_MET_HINT1)
                        return@bind
                    }
                    if (cbDisableTime.isChecked) {
                        // Both ends as minutes of the day, e.g. 22:30 is 1350.
                        val startTime = disableStartHour * 60 + disableStartMinute
                        val endTime = disableEndHour * 60 + disableEndMinute
                        // Rejects an empty period (start equals end) and a period spanning 1439
                        // minutes, which wraps past midnight when start is later. For example,
                        // 10:00 to 09:59 gives 1440 - 600 + 599 = 1439 and is rejected, while
                        // 22:00 to 06:00 gives 480 and passes.
                        if (startTime == endTime || (if (startTime < endTime) endTime - startTime else 24 * 60 - startTime + endTime) == 24 * 60 - 1) {
                            UtilityHelper.dispatchResult(TextManager,
                                StringKey.LOW_HUMIDITY_IRR_CONDITION_ERROR_DISABLE_TIME_HINT)
                            return@bind
                        }
                    }
                    // The active hint cannot be cancelled; its single button runs
                    // StartWateringHumidityCloseAction. The event below is posted at once, not
                    // after the button is tapped.
                    val hintDialogBuilder = HintDialog.DialogBuilder(getAppContext())
                    MiscUtils.showHintDialog(TextManager,
                        StringKey.LOW_HUMIDITY_IRR_ACTIVE_HINT,
                        hintDialogBuilder)
                    hintDialogBuilder.dialog.setCancelable(false)
                    hintDialogBuilder.setSingleButtonListener(
                        TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        StartWateringHumidityCloseAction(this@StartWateringHumidityFragment)
                    )
                    hintDialogBuilder.fitHintGravity(false).show()
                }
                // Sends the freshly encoded string and the port to the settings screen via
                // EventBus; buildParamString is called again here, so the string reflects the
                // fields at this moment.
                val eventMsg: EventMsg = EventMsg()
                subDevice?.pcode
                eventMsg.target = "ControllerSettingsFragment"
                eventMsg.action = Action.UPDATE_START_HUM
                eventMsg.data1 = buildParamString()
                eventMsg.data2 = portIndex
                val logInfo = "tempParam:" + buildParamString()
                Logger.logError(TAG, logInfo)
                EventBus.getDefault().post(eventMsg)
                // With irrigation on, the fragment stays open under the hint dialog; with it off,
                // the fragment closes at once.
                if (!cbStartIrrigation.isChecked) {
                    popBackStack()
                }
            } else {
                // Nothing changed: an enabled rule still shows the active hint, this time with the
                // cancel action, and a disabled rule just closes.
                if (cbStartIrrigation.isChecked) {
                    val hintDialogBuilder = HintDialog.DialogBuilder(getAppContext())
                    MiscUtils.showHintDialog(TextManager,
                        StringKey.LOW_HUMIDITY_IRR_ACTIVE_HINT,
                        hintDialogBuilder)
                    hintDialogBuilder.dialog.setCancelable(false)
                    hintDialogBuilder.setSingleButtonListener(
                        TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        StartWateringHumidityCancelAction(this@StartWateringHumidityFragment)
                    )
                    hintDialogBuilder.fitHintGravity(false)
                        .show()
                } else {
                    popBackStack()
                }
            }
        }
        cbStartIrrigation.setOnCheckedChangeListener(
            CheckedChangeListener(
                this@StartWateringHumidityFragment,
                1
            )
        )
        ClickBinder.bind(
            rlMode
        ) {
            // The mode, duration, volume and disable-time controls react only while the main
            // switch is on.
            if (cbStartIrrigation.isChecked) {
                val modeSelectDialog =
                    ModeSelectDialog(getAppContext(),
                        0,
                        if (disableFlag == 1) 2 else 1,
                        StartWateringHumidityModeAction(this@StartWateringHumidityFragment))
                modeSelectDialog.show()
            }
        }
        slider.setCallback(object : QMUISlider.Callback {
            override fun onProgressChange(slider: QMUISlider?, i: Int, tickCount: Int, fromUser: Boolean) {
                // The clamp keeps the first byte at most 99 + 128 = 227 when encoded.
                humidityThreshold = if (i > 99) 99 else i
                refreshUi()
            }

            override fun onTouchDown(slider: QMUISlider?, progress: Int, tickCount: Int, hitThumb: Boolean) {}
            override fun onTouchUp(slider: QMUISlider?, progress: Int, tickCount: Int) {}
            override fun onStartMoving(slider: QMUISlider?, progress: Int, tickCount: Int) {}
            override fun onStopMoving(slider: QMUISlider?, progress: Int, tickCount: Int) {}
            override fun onLongTouch(slider: QMUISlider?, progress: Int, tickCount: Int) {}
        })
        ClickBinder.bind(
            rlDuration
        ) {
            if (cbStartIrrigation.isChecked) {
                // Toggles the inline picker and turns the chevron 90° while the picker is open; a
                // view that is INVISIBLE matches neither branch and stays as it is.
                when (dpDuration.getVisibility()) {
                    View.VISIBLE -> {
                        dpDuration.setVisibility(View.GONE)
                        ivChevron2.rotation = 0f
                    }

                    View.GONE -> {
                        dpDuration.setVisibility(View.VISIBLE)
                        ivChevron2.rotation = 90f
                    }
                }
            }
        }
        dpDuration.mListener = (object : HGMinuteDurationPicker.MinuteListener {
            override fun onValueChanged(i: Int) {
                // The picker gives whole minutes; the field stores them times 60, so 15 becomes
                // 900.
                durationMinutes = i * 60
                refreshUi()
            }
        })
        ClickBinder.bind(
            rlVolume
        ) {
            if (cbStartIrrigation.isChecked) {
                val waterVolumeDialogBuilder = WaterVolumeDialog.DialogBuilder(getAppContext())
                waterVolumeDialogBuilder.setInputHint(2,
                    TextManager.getText(StringKey.WATER_USAGE_INPUT_HINT))
                // The dialog starts from the current volume.
                waterVolumeDialogBuilder.setVolume(waterVolume)
                waterVolumeDialogBuilder.setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    StartWateringHumidityVolumeAction(this@StartWateringHumidityFragment)
                )
                val dialog =
                    waterVolumeDialogBuilder.dialog
                dialog.show()
                val thread = Thread(DispatchRunnable(this@StartWateringHumidityFragment,
                    21,
                    dialog))
                thread.start()
            }
        }
        cbDisableTime.setOnCheckedChangeListener(WateringHumidityCheckListener(this@StartWateringHumidityFragment))
        ClickBinder.bind(
            tvDisableStartTime
        ) {
            if (cbStartIrrigation.isChecked) {
                // The view is disabled before the picker opens with the current start time and the
                // home's 12/24-hour setting.
                tvDisableStartTime.isEnabled = false
                val timePickerDialog =
                    TimePickerDialog(getAppContext(),
                        disableStartHour,
                        disableStartMinute,
                        isTwelveHourFormat)
                timePickerDialog.showWithCallback(
                    StartWateringHumidityRangeAction(this@StartWateringHumidityFragment)
                )
                timePickerDialog.setOnDismissListener(
                    DismissListener(
                        this@StartWateringHumidityFragment, 1
                    )
                )
            }
        }
        ClickBinder.bind(
            tvDisableEndTime
        ) {
            if (cbStartIrrigation.isChecked) {
                // As for the start time, but with the end time and its own callback and dismiss
                // listener.
                tvDisableEndTime.isEnabled = false
                val timePickerDialog =
                    TimePickerDialog(getAppContext(),
                        disableEndHour,
                        disableEndMinute,
                        isTwelveHourFormat)
                timePickerDialog.showWithCallback(
                    StartWateringHumidityLimitAction(this@StartWateringHumidityFragment)
                )
                timePickerDialog.setOnDismissListener(
                    DialogDismissListener(
                        this@StartWateringHumidityFragment, 0
                    )
                )
            }
        }
    }

    /**
     * Binds the views, sets the localized labels, decodes paramData into the state fields, decides
     * flow support and shows the introductory hint. It needs the view, so it runs after onCreate,
     * which has already set paramData and subDevice.
     */
    override fun initView() {
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSave = requireView().findViewById(R.id.btnSave)
        tvSwitchTitle = requireView().findViewById(R.id.tvSwitchTitle)
        cbStartIrrigation = requireView().findViewById(R.id.cbStartIrrigation)
        tvCondition = requireView().findViewById(R.id.tvCondition)
        llMode = requireView().findViewById(R.id.llMode)
        rlMode = requireView().findViewById(R.id.rlMode)
        tvModeTitle = requireView().findViewById(R.id.tvModeTitle)
        val ivChevron1: ImageView = requireView().findViewById(R.id.ivChevron1)
        tvMode = requireView().findViewById(R.id.tvMode)
        llMistMode = requireView().findViewById(R.id.llMistMode)
        tvMistMode = requireView().findViewById(R.id.tvMistMode)
        tvMistTime = requireView().findViewById(R.id.tvMistTime)
        tvMistTimeValue = requireView().findViewById(R.id.tvMistTimeValue)
        tvInterval = requireView().findViewById(R.id.tvInterval)
        tvIntervalValue = requireView().findViewById(R.id.tvIntervalValue)
        tvHint = requireView().findViewById(R.id.tvHint)
        tvMistTime = requireView().findViewById(R.id.tvMistTime)
        tvMistTimeValue = requireView().findViewById(R.id.tvMistTimeValue)
        tvInterval = requireView().findViewById(R.id.tvInterval)
        val rlHumidity: RelativeLayout = requireView().findViewById(R.id.rlHumidity)
        tvHumidityTitle = requireView().findViewById(R.id.tvHumidityTitle)
        tvHumidity = requireView().findViewById(R.id.tvHumidity)
        slider = requireView().findViewById(R.id.slider)
        tvTask = requireView().findViewById(R.id.tvTask)
        val llDuration: LinearLayout = requireView().findViewById(R.id.llDuration)
        rlDuration = requireView().findViewById(R.id.rlDuration)
        tvDurationTitle = requireView().findViewById(R.id.tvDurationTitle)
        ivChevron2 = requireView().findViewById(R.id.ivChevron2)
        tvDuration = requireView().findViewById(R.id.tvDuration)
        dpDuration = requireView().findViewById(R.id.dpDuration)
        llVolume = requireView().findViewById(R.id.llVolume)
        rlVolume = requireView().findViewById(R.id.rlVolume)
        tvVolumeTitle = requireView().findViewById(R.id.tvVolumeTitle)
        val ivChevron3: ImageView = requireView().findViewById(R.id.ivChevron3)
        tvVolume = requireView().findViewById(R.id.tvVolume)
        tvTaskHint = requireView().findViewById(R.id.tvTaskHint)
        tvDisableTimeTitle = requireView().findViewById(R.id.tvDisableTimeTitle)
        cbDisableTime = requireView().findViewById(R.id.cbDisableTime)
        llDisableTime = requireView().findViewById(R.id.llDisableTime)
        tvDisableStartTime = requireView().findViewById(R.id.tvDisableStartTime)
        tvSeparator = requireView().findViewById(R.id.textView1)
        tvDisableEndTime = requireView().findViewById(R.id.tvDisableEndTime)
        ViewUtilsKt.setTextFromResult(TextManager,
            StringKey.CONTROLLER_SETTINGS_SOIL_MOISTURE_IRRIGATION,
                tvTitle)
        tvSwitchTitle.setText(TextManager.getText(StringKey.TITLE_SWITCH))
        tvCondition.setText(
            TextManager
                .getText(StringKey.CONTROLLER_SETTINGS_SOIL_MOISTURE_IRRIGATION_CONDITION)
        )
        tvHumidityTitle.setText(
            TextManager
                .getText(StringKey.CONTROLLER_SETTINGS_SOIL_MOISTURE_IRRIGATION_HUMIDITY)
        )
        tvTask.setText(
            TextManager
                .getText(StringKey.CONTROLLER_SETTINGS_SOIL_MOISTURE_IRRIGATION_TASK)
        )
        tvDisableTimeTitle.setText(
            TextManager
                .getText(StringKey.CONTROLLER_SETTINGS_SOIL_MOISTURE_IRRIGATION_TEMPORARY_DISABLE_PERIOD)
        )
        tvTaskHint.setText(TextManager
            .getText(StringKey.LOW_HUMIDITY_IRR_CONDITION_HINT))
        tvDurationTitle.setText(
            TextManager
                .getText(StringKey.PLAN_SETTINGS_DURATION)
        )
        tvVolumeTitle.setText(
            TextManager
                .getText(StringKey.COMMON_WATER_CONSUMPTION)
        )
        tvModeTitle.setText(
            TextManager
                .getText(StringKey.PLAN_SETTINGS_MODE)
        )
        tvHint.setText(TextManager
            .getText(StringKey.MIST_MODE_HINT_1))
        tvMistMode.setText(
            TextManager
                .getText(StringKey.CONTROLLER_MIST)
        )
        // The Chinese locale uses the full-width colon.
        val collon: String =
            if (Business.language == "zh-CN") "：" else ":"
        tvMistTime.setText(TextManager
            .getText(StringKey.MIST_MODE_MIST) + collon)
        tvInterval.setText(TextManager
            .getText(StringKey.MIST_MODE_INTERVAL) + collon)
        rawParams = paramData
        // Decoding needs at least 16 hex characters; a shorter or empty string leaves the defaults
        // (threshold 0, duration 600, volume 0).
        if (rawParams.length > 0 && rawParams.length >= 16) {
            try {
                // first byte: bit 7 = irrigation enabled, bits 0-6 = humidity threshold
                var intValue =
                    rawParams.substring(0, 2).toInt(16)
                // Example "E4": 0xE4 = 228, bit 7 is set so the switch is on, and the threshold is
                // 228 & 0x7F = 100.
                cbStartIrrigation.setChecked(intValue shr 7 and 0x01 == 1)
                humidityThreshold = intValue and 0x7F
                // next three bytes, little-endian: disable period and mode bits
                intValue = rawParams.substring(2, 8).toInt(16)
                // Reverses the three bytes, so hex "3d0b18" becomes 0x180B3D. Bit layout: bit 0 is
                // the disable-period switch, bits 1-6 the start minute, 7-11 the start hour, 12-17
                // the end minute, 18-22 the end hour and bit 23 disableFlag. 0x180B3D decodes to
                // switch on, 22:30 to 06:00, flag 0.
                intValue = (intValue and 0xff00 or (intValue shr 16 or (intValue shl 16))) and 0xffffff
                cbDisableTime.setChecked(intValue shr 0 and 0x01 == 1)
                disableStartMinute = intValue shr 1 and 0x3F
                disableStartHour = intValue shr 7 and 0x1F
                disableEndMinute = intValue shr 12 and 0x3F
                disableEndHour = intValue shr 18 and 0x1F
                disableFlag = intValue shr 23 and 0x01
                // duration and water volume are 16-bit little-endian values
                durationMinutes =
                    rawParams.substring(8, 12).toInt(16)
                // Swaps the two bytes: "5802" reads as 0x5802 and becomes 0x0258 = 600.
                durationMinutes =
                    durationMinutes shr 8 or (durationMinutes and 0xff shl 8)
                val volumeRaw =
                    rawParams.substring(12, 16).toInt(16)
                // Same byte swap, then tenths: "f401" gives 0x01F4 = 500, which is 50.0.
                waterVolume = ((volumeRaw shl 8 or (volumeRaw shr 8)) and 0xffff) / 10f
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
        // The slider and the disable checkbox follow the switch state as decoded above.
        slider.setEnabled(cbStartIrrigation.isChecked())
        cbDisableTime.setEnabled(cbStartIrrigation.isChecked())
        llVolume.setVisibility(View.GONE)
        tvTaskHint.setVisibility(View.GONE)
        // The primary flow controller lacks flow support at software versions 1-14 and 90-95, and
        // the secondary one at 1-10 and 50-57; a missing version counts as supported.
        // Continuous-only controllers also hide the mode row, and other products follow
        // isSupportFlow. A non-numeric softVer throws in toInt, leaving the volume row hidden and
        // supportsFlow unchanged.
        try {
            val softVersion =
                subDevice?.softVer?.toInt()
            val pcode =
                subDevice?.pcode
            if (pcode != null && pcode == ProductModel.FLOW_CONTROLLER_PRIMARY.pCode) {
                if (!(softVersion != null && softVersion in 1..14)) {
                    if (!(softVersion != null && softVersion in 90..95)) {
                        llVolume.setVisibility(View.VISIBLE)
                        tvTaskHint.setVisibility(View.VISIBLE)
                        supportsFlow = true
                    }
                }
            } else if (pcode != null && pcode == ProductModel.FLOW_CONTROLLER_SECONDARY.pCode) {
                if (!(softVersion != null && softVersion in 1..10)) {
                    if (!(softVersion != null && softVersion in 50..57)) {
                        llVolume.setVisibility(View.VISIBLE)
                        tvTaskHint.setVisibility(View.VISIBLE)
                        supportsFlow = true
                    }
                }
            } else if (pcode != null && pcode == ProductModel.CONTINUOUS_ONLY_CONTROLLER.pCode) {
                llVolume.setVisibility(View.GONE)
                tvTaskHint.setVisibility(View.GONE)
                llMode.setVisibility(View.GONE)
                supportsFlow = false
            } else {
                if (subDevice?.isSupportFlow == true) {
                    llVolume.setVisibility(View.VISIBLE)
                    tvTaskHint.setVisibility(View.VISIBLE)
                    supportsFlow = true
                }
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        // Introductory hint that cannot be cancelled; it is shown each time initView runs.
        val hintDialogBuilder = HintDialog.DialogBuilder(getAppContext())
        MiscUtils.showHintDialog(TextManager,
            StringKey.LOW_HUMIDITY_IRR_HINT,
            hintDialogBuilder)
        hintDialogBuilder.dialog.setCancelable(false)
        CommonUtils.showHintDialog(StringKey.BUTTON_CONFIRM_TEXT, hintDialogBuilder, false)
    }

    /**
     * Looks up subDevice by deviceMid and deviceAddr, and finishes the host activity if the main
     * device or the sub-device is gone. When the main device is gone, subDevice keeps its previous
     * value. Called from onCreate and at the start of every refreshUi, so a device removed
     * meanwhile closes the screen on the next refresh.
     */
    fun checkSubDevice() {
        if (Business.getMainDevice(deviceMid) == null) {
            val activity = ActivityUtils.getHomGarActivity(this)
            activity?.finish()
            return
        }
        subDevice =
            Business.getSubDevice(deviceMid, deviceAddr)
        if (subDevice == null) {
            val activity2 = ActivityUtils.getHomGarActivity(this)
            activity2?.finish()
        }
    }

    /**
     * Encodes the fields into the 16-hex-character form that initView decodes: one byte for switch
     * and threshold, three for the disable period, two for duration and two for volume, with
     * multi-byte values little-endian. The hex digits come out lowercase. Every call logs its
     * result.
     */
    fun buildParamString(): String {
        val sb = StringBuffer()
        // Example: switch on with threshold 40 gives 168 = "a8"; switch off gives 40 = "28".
        var mode: Int =
            if (cbStartIrrigation.isChecked()) humidityThreshold + 128 else humidityThreshold
        var hexString =
            mode.toString(16)
        sb.append(padHex(hexString, 1))
        mode =
            if (cbDisableTime.isChecked()) 1 else 0
        // The fields are combined by addition and do not overlap while minutes stay at most 63 and
        // hours at most 31. Example, period on from 22:30 to 06:00: 1 + 60 + 2816 + 1572864 =
        // 0x180B3D.
        mode += disableStartMinute shl 1
        mode += disableStartHour shl 7
        mode += disableEndMinute shl 12
        mode += disableEndHour shl 18
        mode += disableFlag shl 23
        // stored as three bytes, little-endian
        mode = (mode and 0xff00 or (mode shr 16 or (mode shl 16))) and 0xffffff
        // 0x180B3D comes out of the swap as 0x3D0B18 and is appended as "3d0b18".
        hexString = mode.toString(16)
        sb.append(padHex(hexString, 3))
        mode = 0 + durationMinutes
        // 600 = 0x0258 swaps to 0x5802, giving "5802"; values above 65535 lose bits.
        mode = mode shr 8 or (mode and 0xff shl 8)
        hexString = (mode and 0xffff).toString(16)
        sb.append(padHex(hexString, 2))
        // Stays zero unless supportsFlow is true, so devices without flow support always encode
        // "0000" here.
        var waterVol = 0
        if (supportsFlow) {
            waterVol += (waterVolume * 10).toInt()
        }
        // 500 becomes 0xF401 and is appended as "f401".
        waterVol = (waterVol shr 8 or (waterVol shl 8)) and 0xffff
        hexString = waterVol.toString(16)
        sb.append(padHex(hexString, 2))
        val logInfo = "tempParam:$sb"
        Logger.logError(TAG, logInfo)
        return sb.toString()
    }

    /**
     * Splits the count into groups of 60 and a remainder, labelling the groups with the
     * TIME_MINUTE_S text and the remainder with the TIME_SECOND_S text and skipping zero parts.
     * For example, 90 gives "1" with the minute label followed by "30" with the second label, 60
     * gives only the minute part, and 0 gives "0" with the second label. Used for the mist time
     * and interval values.
     */
    fun formatDuration(duration: Int): String {
        val hours = duration / 60
        val minutes = duration % 60
        var hourStr = ""
        if (hours > 0) {
            val collonStatement: StringBuilder = UtilityHelper.intToBuilder(hours)
            hourStr =
                AppUtils.appendMappedName(TextManager, StringKey.TIME_MINUTE_S, collonStatement)
        }
        val sb: StringBuilder = AppUtils.newBuilderWith(hourStr)
        var minuteStr = ""
        if (minutes > 0) {
            val collonStatement: StringBuilder = UtilityHelper.intToBuilder(minutes)
            minuteStr =
                AppUtils.appendMappedName(TextManager, StringKey.TIME_SECOND_S, collonStatement)
        }
        val sb2: StringBuilder = sb.append(minuteStr)
        var text: String = sb2.toString()
        if (text.isEmpty()) {
            val collonStatement: StringBuilder = ViewUtilsKt.charToBuilder('0')
            text = AppUtils.appendMappedName(TextManager, StringKey.TIME_SECOND_S, collonStatement)
        }
        return text
    }

    /**
     * Left-pads with '0' to byteCount*2 characters, e.g. ("5", 1) gives "05". A longer string
     * comes back unchanged, because the loop count is then negative and an empty prefix is added.
     */
    fun padHex(hex: String, byteCount: Int): String {
        var c = ""
        var s = hex

        if (s.length != byteCount * 2) {
            val paddingNeeded: Int = byteCount * 2 - s.length

            for (i in 0 until paddingNeeded) {
                c = ViewUtils.appendChar(c, '0')
            }
            s = UtilityHelper.concat2(c, s)
        }
        return s
    }

    /**
     * Redraws the rows from the state fields; called from onResume and after slider and picker
     * changes. It starts with checkSubDevice, which can finish the activity.
     */
    fun refreshUi() {
        checkSubDevice()
        // disableFlag 1 shows mist mode and 0 shows continuous irrigation; any other value leaves
        // the mode label and mist row as they were.
        if (disableFlag != 0) {
            if (disableFlag == 1) {
                ViewUtilsKt.setTextFromResult(TextManager,
                    StringKey.CONTROLLER_MIST,
                    tvMode)
                val device = subDevice
                // The mist row needs the sub-device; port parameters are parsed by the BLE parser
                // or the regular one, depending on product and model codes.
                if (device != null) {
                    llMistMode.setVisibility(View.VISIBLE)
                    val pcode =
                        subDevice?.pcode ?: 0
                    val modelCode =
                        subDevice?.modelCode ?: 0
                    val portParam: ControllerPortParam?
                    if (Business.isBleDevice(pcode, modelCode)) {
                        val portData =
                            device.getPortParamByPort(portIndex)
                        portParam = ControllerPortParam.getBlePortParam(portData, subDevice!!, portIndex)
                    } else {
                        val portParamByPort =
                            device.getPortParamByPort(portIndex)
                        portParam = ControllerPortParam.getPortParam(portParamByPort)
                    }
                    // Defaults of 10 and 30 are used when no port parameters parse.
                    tvMistTimeValue.setText(formatDuration(portParam?.mistTime ?: 10))
                    tvIntervalValue.setText(formatDuration(portParam?.mistInterval ?: 30))
                    var strBuf = SpannableStringBuilder()
                    strBuf.append(tvMistTimeValue.getText().toString())
                    // Makes the value a link to the mist settings screen for this port, with
                    // launcher_type 1; taps are ignored while the switch is off. The interval span
                    // below carries the same arguments.
                    val ss1: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(view: View) {
                            if (!cbStartIrrigation.isChecked()) return
                            val args = Bundle()
                            args.putString("data", device.getPortParamByPort(portIndex))
                            args.putInt("port", portIndex)
                            args.putString("MID", deviceMid)
                            args.putInt("addr", deviceAddr)
                            val pcode =
                                subDevice?.pcode ?: 0
                            val modelCode =
                                subDevice?.modelCode ?: 0
                            if (Business.isBleDevice(pcode, modelCode)) {
                                args.putInt("launcher_type", 1)
                                val bleMistModeSettingsFragment = BleMistModeSettingsFragment()
                                bleMistModeSettingsFragment.setArguments(args)
                                startFragment(bleMistModeSettingsFragment)
                            } else {
                                args.putInt("launcher_type", 1)
                                val mistModeSettingsFragment = MistModeSettingsFragment()
                                mistModeSettingsFragment.setArguments(args)
                                startFragment(mistModeSettingsFragment)
                            }
                        }

                        public override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.color =
                                ThemeColors.getColor(getAppContext(), 1)
                            ds.isUnderlineText = true
                        }
                    }
                    strBuf.setSpan(ss1, 0, tvMistTimeValue.getText().length, 0)
                    tvMistTimeValue.setMovementMethod(LinkMovementMethod.getInstance()) // without LinkMovementMethod, link can not click

                    tvMistTimeValue.setText(strBuf, TextView.BufferType.SPANNABLE)

                    // The same builder is reused for the interval value.
                    strBuf.clear()
                    strBuf.append(tvIntervalValue.getText().toString())
                    val ss3: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(view: View) {
                            if (!cbStartIrrigation.isChecked()) return
                            val args = Bundle()
                            args.putString("data", device.getPortParamByPort(portIndex))
                            args.putInt("port", portIndex)
                            args.putString("MID", deviceMid)
                            args.putInt("addr", deviceAddr)
                            val pcode =
                                subDevice?.pcode ?: 0
                            val modelCode =
                                subDevice?.modelCode ?: 0
                            if (Business.isBleDevice(pcode, modelCode)) {
                                args.putInt("launcher_type", 1)
                                val bleMistModeSettingsFragment = BleMistModeSettingsFragment()
                                bleMistModeSettingsFragment.setArguments(args)
                                startFragment(bleMistModeSettingsFragment)
                            } else {
                                args.putInt("launcher_type", 1)
                                val mistModeSettingsFragment = MistModeSettingsFragment()
                                mistModeSettingsFragment.setArguments(args)
                                startFragment(mistModeSettingsFragment)
                            }
                        }

                        public override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.color =
                                ThemeColors.getColor(getAppContext(), 1)
                            ds.isUnderlineText = true
                        }
                    }
                    strBuf.setSpan(ss3, 0, tvIntervalValue.getText().length, 0)

                    tvIntervalValue.setMovementMethod(LinkMovementMethod.getInstance())

                    tvIntervalValue.setText(strBuf, TextView.BufferType.SPANNABLE)
                }
            }
        } else {
            ViewUtilsKt.setTextFromResult(TextManager,
                StringKey.CONTROLLER_CONTINUOUS_IRRIGATION,
                tvMode)
            llMistMode.setVisibility(View.GONE)
        }

        var collonStatement: String
        // For example, 40 shows "< 40%" and 0 shows the none text.
        if (humidityThreshold != 0) {
            collonStatement =
                ViewUtils.appendIntAndChar(AppUtils.newBuilderWith("< "), humidityThreshold, '%')
        } else {
            collonStatement = TextManager.getText(StringKey.DEVICE_BAT_NONE)
        }
        tvHumidity.setText(collonStatement)

        // Progress is set only when it differs, so a refresh started by the slider does not set
        // the same progress again.
        if (humidityThreshold != slider.getCurrentProgress()) {
            slider.setCurrentProgress(humidityThreshold)
        }
        if (durationMinutes == 0) {
            ViewUtilsKt.setTextFromResult(TextManager,
                StringKey.DEVICE_BAT_NONE,
                tvDuration)
        } else {
            // The field is divided by 60 and then split into hours and minutes: 5400 gives 90,
            // shown as "1" with the hour label and "30" with the minute label. A non-zero value
            // below 60 gives an empty label.
            val hours = durationMinutes / 60
            val minutes: Int = hours % 60
            val hourStat: Int = hours / 60
            var hourStr = ""
            if (hourStat > 0) {
                val collonStatement: StringBuilder = StringBuilder().append("").append(hourStat)
                hourStr =
                    AppUtils.appendMappedName(TextManager, StringKey.TIME_HOUR_S, collonStatement)
            }
            val sb: StringBuilder = AppUtils.newBuilderWith(hourStr)
            var minuteStr = ""
            if (minutes > 0) {
                val collonStatement: StringBuilder = UtilityHelper.intToBuilder(minutes)
                minuteStr =
                    AppUtils.appendMappedName(TextManager, StringKey.TIME_MINUTE_S, collonStatement)
            }
            val sb2: StringBuilder = sb.append(minuteStr)
            val text: String = sb2.toString()
            tvDuration.setText(text)
        }
        // The picker shows only the minute remainder: 5400 gives 90, shown as 30.
        dpDuration.value = durationMinutes / 60 % 60

        if (waterVolume == 0f) {
            collonStatement = TextManager.getText(StringKey.DEVICE_BAT_NONE)
        } else {
            // volumeUnit 0 shows litres; any other value, or a missing home, converts to gallons.
            val mHome = Business.mHome
            if (mHome != null && mHome.volumeUnit == 0) {
                // Whole values print without decimals (50.0 shows "50"); other values round half
                // up to one decimal.
                if (waterVolume == floor(waterVolume.toDouble()).toFloat()) {
                    val builder: StringBuilder = StringBuilder()
                        .append(waterVolume.toInt())
                    collonStatement = AppUtils.appendMappedName(TextManager,
                        StringKey.UNIT_CAPACITY_L,
                        builder)
                } else {
                    val builder: StringBuilder = StringBuilder()
                        .append(BigDecimal(waterVolume.toString())
                            .setScale(1, BigDecimal.ROUND_HALF_UP))
                    collonStatement = AppUtils.appendMappedName(TextManager,
                        StringKey.UNIT_CAPACITY_L,
                        builder)
                }
            } else {
                // Litres times 0.2642, rounded to one place and capped at 15.0: 20 L gives 5.284,
                // shown as 5.3; 60 L gives 15.852, rounded to 15.9 and then capped to 15.
                var value: Float = BigDecimal((waterVolume * 0.2642f).toString())
                    .setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
                if (value > 15.0f) {
                    value = 15.0f
                }
                if (value == floor(value.toDouble()).toFloat()) {
                    val builder: StringBuilder = StringBuilder()
                        .append(value.toInt())
                    collonStatement = AppUtils.appendMappedName(TextManager,
                        StringKey.UNIT_CAPACITY_GAL,
                        builder)
                } else {
                    val builder: StringBuilder = StringBuilder()
                        .append(BigDecimal(value.toString())
                            .setScale(1, BigDecimal.ROUND_HALF_UP))
                    collonStatement = AppUtils.appendMappedName(TextManager,
                        StringKey.UNIT_CAPACITY_GAL,
                        builder)
                }
            }
        }
        tvVolume.setText(collonStatement)
        // The period row is visible only while its checkbox is checked.
        if (cbDisableTime.isChecked()) {
            llDisableTime.setVisibility(View.VISIBLE)
            tvDisableStartTime.setText(
                formatTime(disableStartHour, disableStartMinute, isTwelveHourFormat)
            )
            tvDisableEndTime.setText(
                formatTime(disableEndHour, disableEndMinute, isTwelveHourFormat)
            )
        } else {
            llDisableTime.setVisibility(View.GONE)
        }
    }

    /**
     * Reads port, data, MID and addr from the arguments and resolves subDevice before any view
     * work. requireArguments throws when no arguments were set, and a missing int key reads as 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        portIndex = requireArguments().getInt("port")
        paramData =
            requireArguments().getString("data", "")
        deviceMid =
            requireArguments().getString("MID", "")
        deviceAddr =
            requireArguments().getInt("addr")
        val logInfo = "param:$paramData"
        Logger.logError(TAG, logInfo)
        checkSubDevice()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on every resume, so the labels are rebuilt from current device data whenever
        // the fragment returns to the foreground.
        refreshUi()
    }

    companion object {
        /**
         * Builds a display time. In 24-hour form both parts are zero-padded, so 7:05 gives
         * "07:05". In 12-hour form hour 0 shows "12", 13 shows "01" and 12 stays "12"; hours below
         * 12 take the DAY_MORNING text and the rest DAY_AFTERNOON. isApmStart puts the period text
         * and a space before the time, otherwise after it, so 13:05 gives the period plus " 01:05"
         * or "01:05 " plus the period.
         */
        fun formatTime(hour: Int, minute: Int, twelveHourFormat: Boolean): String {
            val result: String
            if (!twelveHourFormat) {
                val hourStr = if (hour < 10) MiscUtils.concatCharInt('0', hour) else hour.toString()
                val minuteStr = if (minute < 10) {
                    AppUtils.concatWithInt(":0", minute)
                } else {
                    MiscUtils.concatCharInt(':', minute)
                }
                result = AppUtils.newBuilderWith(AppUtils.newBuilderWith("").append(hourStr).toString())
                    .append(minuteStr).toString()
            } else if (Business.languageBean.isApmStart) {
                // period of day in front of the time
                val sb: StringBuilder = AppUtils.newBuilderWith("")
                val period: String = if (hour < 12) {
                    TextManager.getText(StringKey.DAY_MORNING)
                } else {
                    TextManager.getText(StringKey.DAY_AFTERNOON)
                }
                val sb0: StringBuilder =
                    AppUtils.newBuilderWith(sb.append(StringBuilder().append(period).append(' ').toString()).toString())

                var hourStr12 = "12"
                if (hour < 12) {
                    if (hour != 0) {
                        hourStr12 = if (hour >= 10) hour.toString() else MiscUtils.concatCharInt('0', hour)
                    }
                } else if (hour != 12) {
                    val hour12 = hour - 12
                    hourStr12 = if (hour12 < 10) MiscUtils.concatCharInt('0', hour12) else hour12.toString()
                }
                val minuteStr12 = if (minute < 10) {
                    AppUtils.concatWithInt(":0", minute)
                } else {
                    MiscUtils.concatCharInt(':', minute)
                }
                result = AppUtils.newBuilderWith(sb0.append(hourStr12).toString()).append(minuteStr12).toString()
            } else {
                // period of day after the time
                val sb: StringBuilder = AppUtils.newBuilderWith("")
                var hourStr12 = "12"
                if (hour < 12) {
                    if (hour != 0) {
                        hourStr12 = if (hour >= 10) hour.toString() else MiscUtils.concatCharInt('0', hour)
                    }
                } else if (hour != 12) {
                    val hour12 = hour - 12
                    hourStr12 = if (hour12 < 10) MiscUtils.concatCharInt('0', hour12) else hour12.toString()
                }
                val minuteStr12 = if (minute < 10) {
                    AppUtils.concatWithInt(":0", minute)
                } else {
                    MiscUtils.concatCharInt(':', minute)
                }
                val sb4: StringBuilder = AppUtils.newBuilderWith(
                    AppUtils.newBuilderWith(sb.append(hourStr12).toString()).append(minuteStr12).toString()
                )
                val periodBuilder: StringBuilder
                val period: String
                if (hour < 12) {
                    periodBuilder = ViewUtilsKt.charToBuilder(' ')
                    period = TextManager.getText(StringKey.DAY_MORNING)
                } else {
                    periodBuilder = ViewUtilsKt.charToBuilder(' ')
                    period = TextManager.getText(StringKey.DAY_AFTERNOON)
                }
                result = sb4.append(periodBuilder.append(period).toString()).toString()
            }
            return result
        }

        const val DEFAULT_FLAG: Int = 0
    }
}
