/*
 * Edits one port's soil-moisture-triggered watering rule. It decodes a 16-hex-digit setting passed
 * in the arguments into fields. The user changes those fields through a switch, a humidity slider,
 * a minute picker, a volume dialog, a mode picker and a disable-time window, and buildParamString
 * re-encodes them. onCreate reads the arguments and resolves the sub-device; bindViews decodes the
 * setting and decides by product and firmware whether the volume row appears; refreshViews redraws
 * every label from the fields after each change. Saving checks the values, then posts the rebuilt
 * string with the port on EventBus to a settings screen chosen by product code.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.ui.ClickBinder
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.WaterVolumeDialog
import com.lorrotor.homgar.ui.widget.timePicker.HGMinuteDurationPicker
import com.qmuiteam.qmui.widget.QMUISlider
import common.ActivityUtils
import common.ToastHolder
import app.text.Logger
import text.StringKey
import app.text.TextManager
import picker.ModePickerDialog
import app.dialog.TimePickerDialog
import listeners.DisableEndDismissListener
import listeners.DisableStartDismissListener
import listeners.DisableTimeListener
import listeners.StartIrrigationListener
import product.ProductCodes
import theme.ThemeColors
import tasks.VolumeRunnable
import app.dialog.MiscUtils
import app.helpers.AppUtils
import app.ui.adapter.ViewUtilsKt
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.floor

import org.greenrobot.eventbus.EventBus
class StartWateringHumidityFragment : BaseFragment() {
  private lateinit var backButton: ImageButton
  private lateinit var titleText: TextView
  private lateinit var saveButton: ImageButton
  private lateinit var switchTitle: TextView
  private lateinit var startIrrigationCheckBox: CheckBox
  private lateinit var conditionText: TextView
  private lateinit var modeLayout: LinearLayout
  private lateinit var modeRelativeLayout: RelativeLayout
  private lateinit var modeTitle: TextView
  private lateinit var modeText: TextView
  private lateinit var mistModeLayout: LinearLayout
  private lateinit var mistModeText: TextView
  private lateinit var mistTimeTitle: TextView
  private lateinit var mistTimeValue: TextView
  private lateinit var intervalTitle: TextView
  private lateinit var intervalValue: TextView
  private lateinit var hintText: TextView
  private lateinit var humidityTitle: TextView
  private lateinit var humidityText: TextView
  private lateinit var humiditySlider: QMUISlider
  private lateinit var taskText: TextView
  private lateinit var durationLayout: RelativeLayout
  private lateinit var durationTitle: TextView
  private lateinit var durationChevron: ImageView
  private lateinit var durationText: TextView
  private lateinit var durationPicker: HGMinuteDurationPicker
  private lateinit var volumeLayout: LinearLayout
  private lateinit var volumeRelativeLayout: RelativeLayout
  private lateinit var volumeTitle: TextView
  private lateinit var volumeText: TextView
  private lateinit var taskHintText: TextView
  private lateinit var disableTimeTitle: TextView
  private lateinit var disableTimeCheckBox: CheckBox
  private lateinit var disableTimeLayout: LinearLayout
  private lateinit var disableStartText: TextView
  private lateinit var disableEndText: TextView

  /**
   * Bit 23 of the disable-time field. In refreshViews, 0 shows the irrigation mode and 1 shows the
   * mist mode with its timing rows.
   */
  private var disableFlag = 0
  /**
   * Watering duration in seconds. The default 600 is ten minutes and is replaced by bytes 4–5 of
   * the setting when one is passed in.
   */
  private var duration = 600
  /**
   * Water volume in liters with one decimal. It is encoded in tenths, so 2.5 becomes 25.
   */
  private var volume = 0.0f
  private var subDevice: SubDevice? = null
  /**
   * Set in bindViews only for controller and timer products whose firmware version is outside the
   * listed ranges. When false, the volume is encoded as zero and the save checks do not require
   * it.
   */
  private var hasVolume = false
  /**
   * Trigger level in percent, 0 to 99. Zero means unset and blocks saving while the switch is on.
   */
  private var humidityThreshold = 0
  /**
   * Start and end of the daily disable window as 24-hour hour and minute values, packed into bytes
   * 1–3 of the setting.
   */
  private var disableStartHour = 0
  private var disableStartMinute = 0
  private var disableEndHour = 0
  private var disableEndMinute = 0
  private val cache = LinkedHashMap<Any, Any>()
  /**
   * Read once when the fragment is constructed, from the home's time unit. It is passed to
   * formatTime and to both time pickers.
   */
  private val use24Hour: Boolean = Business.mHome?.timeUnit == 1

  /**
   * Identifiers from the arguments used to look up the main device and sub-device. The port also
   * selects the mist parameters and is sent with the posted result.
   */
  private var mid = ""
  private var address = 1
  private var port = 1
  /**
   * Setting string received in the arguments, empty if none. paramString is the working copy
   * decoded in bindViews.
   */
  private var data = ""
  private var paramString = ""

  override val layoutId: Int
    get() = R.layout.fragment_start_irrigation_hum

  /**
   * Reads the port, MID, address and encoded setting from the arguments; requireArguments throws
   * if none were set. It then resolves the sub-device so that bindViews can choose rows by
   * product.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val param = requireArguments()
    port = param.getInt("port")
    data = param.getString("data", "")
    mid = param.getString("MID", "")
    address = param.getInt("addr")
    Logger.logError(mTag, "param:$data")
    checkDevice()
  }

  override fun onResume() {
    super.onResume()
    // Redraws on every return to this screen, and refreshViews re-reads the device's port
    // parameters for the mist rows.
    refreshViews()
  }

  override fun bindListeners() {
    ClickBinder.bindClick(backButton) { popBackStack() }
    ClickBinder.bindClick(saveButton) {
      // Submit when a setting was passed in or the built one is not all zero; otherwise only confirm and leave
      if ((data.isNotEmpty() && data != buildParamString()) || data.isNotEmpty() ||
        buildParamString() != "0000000000000000"
      ) {
        // With the switch on, each required value is checked before anything is posted. A failing
        // check shows a centered toast and returns without posting.
        if (startIrrigationCheckBox.isChecked) {
          if (hasVolume) {
            // For volume-capable devices the task may be given by duration or by volume, so only
            // both being zero fails. Because && binds tighter than ||, a zero threshold alone also
            // fails.
            if (humidityThreshold == 0 || duration == 0 && volume == 0.0f) {
              val hint: String = TextManager.TextLookup.getText(StringKey.LOW_HUMIDITY_IRR_CONDITION_NOT_MET_HINT1)
              // The toast is shown only while the app counts a running activity and the text is
              // non-empty. The previous shared toast is cancelled first so messages do not pile
              // up.
              if ((HomgarApp.getInstance().activityCount > 0) && hint.isNotEmpty()) {
                ToastHolder.toast?.cancel()
                ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), hint, Toast.LENGTH_SHORT)
                ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                ToastHolder.toast?.show()
              }
              return@bindClick
            }
          } else if (humidityThreshold == 0 || duration == 0) {
            val hint: String = TextManager.TextLookup.getText(StringKey.LOW_HUMIDITY_IRR_CONDITION_NOT_MET_HINT2)
            if ((HomgarApp.getInstance().activityCount > 0) && hint.isNotEmpty()) {
              ToastHolder.toast?.cancel()
              ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), hint, Toast.LENGTH_SHORT)
              ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
              ToastHolder.toast?.show()
            }
            return@bindClick
          }
          if (disableTimeCheckBox.isChecked) {
            // A window whose start equals its end, or that spans 23 h 59 min, leaves no time for
            // watering and is rejected.
            var isFullDay = (disableStartHour == disableEndHour) && (disableStartMinute == disableEndMinute)
            if (!isFullDay) {
              // Minutes from start to end, wrapping past midnight when the start hour is not
              // before the end hour. For example, 08:00 to 07:59 gives (7 − 8 + 24) × 60 + 59 =
              // 1439, which counts as a full day.
              val durationMin: Int =
                if (disableStartHour < disableEndHour)
                  (disableEndHour - disableStartHour) * 60 + (disableEndMinute - disableStartMinute)
                else
                  (disableEndHour - disableStartHour + 24) * 60 + (disableEndMinute - disableStartMinute)
              isFullDay = durationMin == 24 * 60 - 1
            }
            if (isFullDay) {
              val hint: String = TextManager.TextLookup.getText(StringKey.LOW_HUMIDITY_IRR_CONDITION_ERROR_DISABLE_TIME_HINT)
              if ((HomgarApp.getInstance().activityCount > 0) && hint.isNotEmpty()) {
                ToastHolder.toast?.cancel()
                ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), hint, Toast.LENGTH_SHORT)
                ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                ToastHolder.toast?.show()
              }
              return@bindClick
            }
          }
          // Valid input shows a non-cancelable notice whose confirm button runs
          // DisableTimeConfirmCallback. The event below is posted right away, not after
          // confirmation.
          val builder = HintDialog.DialogBuilder(getMContext())
          MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.LOW_HUMIDITY_IRR_ACTIVE_HINT, builder)
          builder.dialog.setCancelable(false)
          builder.setPositive(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), DisableTimeConfirmCallback(this))
          builder.create().show()
        }
        // The result goes to the HTP115FRF settings screen for that product and to the controller
        // settings screen otherwise. It carries the rebuilt 16-digit string in data1 and the port
        // in data2.
        val msg = EventMsg()
        msg.target =
          if (subDevice != null && subDevice?.pCode == ProductCodes.HTP115FRF.code) {
            "HTP115FRFSettingsFragment"
          } else {
            "ControllerSettingsFragment"
          }
        msg.action = Action.UPDATE_START_HUM
        msg.data1 = buildParamString()
        msg.data2 = port
        Logger.logError(mTag, "tempParam:" + buildParamString())
        EventBus.getDefault().post(msg)
        // With the switch off, the screen closes at once. With it on, this handler leaves the
        // notice dialog open over the screen.
        if (!startIrrigationCheckBox.isChecked) {
          popBackStack()
        }
      } else {
        // Nothing to submit: if the switch is on, the notice is still shown and confirmed through
        // IrrigationConfirmCallback; if it is off, the screen simply goes back.
        if (startIrrigationCheckBox.isChecked) {
          val builder = HintDialog.DialogBuilder(getMContext())
          MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.LOW_HUMIDITY_IRR_ACTIVE_HINT, builder)
          builder.dialog.setCancelable(false)
          builder.setPositive(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), IrrigationConfirmCallback(this))
          builder.create().show()
        } else {
          popBackStack()
        }
      }
    }
    startIrrigationCheckBox.setOnCheckedChangeListener(
      StartIrrigationListener(
        this,
        1,
      ),
    )
    // The mode, duration, volume and disable-time editors all ignore taps while the switch is off.
    ClickBinder.bindClick(modeRelativeLayout) {
      if (startIrrigationCheckBox.isChecked) {
        ModePickerDialog(
          getMContext(),
          0,
          ModeCallback(this),
        ).show()
      }
    }
    humiditySlider.setCallback(
      object : QMUISlider.Callback {
        override fun onProgressChange(slider: QMUISlider, progress: Int, tickCount: Int, fromUser: Boolean) {
          // Capped at 99 so the threshold fits the low seven bits of the first byte, next to the
          // switch bit. refreshViews then shows the new value in the label.
          humidityThreshold = if (progress > 99) 99 else progress
          refreshViews()
        }

        override fun onTouchDown(slider: QMUISlider, progress: Int, tickCount: Int, hitThumb: Boolean) {}

        override fun onTouchUp(slider: QMUISlider, progress: Int, tickCount: Int) {}

        override fun onStartMoving(slider: QMUISlider, progress: Int, tickCount: Int) {}

        override fun onStopMoving(slider: QMUISlider, progress: Int, tickCount: Int) {}
        override fun onLongTouch(slider: QMUISlider, progress: Int, tickCount: Int) {}
      },
    )
    ClickBinder.bindClick(durationLayout) {
      if (startIrrigationCheckBox.isChecked) {
        // Each tap toggles the inline picker between shown and gone and swaps the chevron to
        // match. Any other visibility state is left alone.
        when (durationPicker.visibility) {
          View.VISIBLE -> {
            durationPicker.visibility = View.GONE
            durationChevron.setImageResource(R.mipmap.img_chevron)
          }
          View.GONE -> {
            durationPicker.visibility = View.VISIBLE
            durationChevron.setImageResource(R.mipmap.img_chevron_down)
          }
          else -> {}
        }
      }
    }
    durationPicker.mListener =
      object : HGMinuteDurationPicker.OnDurationChangeListener {
        override fun onDurationChange(input: Int) {
          // The picker reports minutes while duration is kept in seconds, so 15 becomes 900.
          duration = input * 60
          refreshViews()
        }
      }
    ClickBinder.bindClick(volumeRelativeLayout) {
      if (startIrrigationCheckBox.isChecked) {
        // Opens the volume dialog seeded with the current volume. VolumeCallback receives the
        // confirmed value, and a VolumeRunnable is started on a new thread with the shown dialog.
        val dialog = WaterVolumeDialog.DialogBuilder(getMContext())
        dialog.setHint(2, TextManager.TextLookup.getText(StringKey.PLAN_WATER_VOLUME_HINT))
        dialog.setVolume(volume)
        dialog.setPositive(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), VolumeCallback(this))
        val d = dialog.dialog
        d.show()
        Thread(VolumeRunnable(6, this, d)).start()
      }
    }
    disableTimeCheckBox.setOnCheckedChangeListener(
      DisableTimeListener(
        this,
        1,
      ),
    )
    ClickBinder.bindClick(disableStartText) {
      if (startIrrigationCheckBox.isChecked) {
        // Disables the start label and opens a picker seeded with the current start time and the
        // same clock format as the labels.
        disableStartText.isEnabled = false
        val dialog = TimePickerDialog(getMContext(), disableStartHour, disableStartMinute, use24Hour)
        dialog.setCallback(DisableStartCallback(this))
        dialog.setOnDismissListener(
          DisableStartDismissListener(
            this,
            1,
          ),
        )
        dialog.show()
      }
    }
    ClickBinder.bindClick(disableEndText) {
      if (startIrrigationCheckBox.isChecked) {
        // Same flow as the start time, applied to the window's end.
        disableEndText.isEnabled = false
        val dialog = TimePickerDialog(getMContext(), disableEndHour, disableEndMinute, use24Hour)
        dialog.setCallback(DisableEndCallback(this))
        dialog.setOnDismissListener(
          DisableEndDismissListener(
            this,
            1,
          ),
        )
        dialog.show()
      }
    }
  }

  /**
   * Looks up every view, styles both checkboxes and fills the static texts. It then decodes the
   * incoming setting into the fields, decides which rows the product shows, and finally shows a
   * notice dialog each time the view is bound.
   */
  override fun bindViews() {
    backButton = requireView().findViewById(R.id.btnBack)
    titleText = requireView().findViewById(R.id.tvTitle)
    saveButton = requireView().findViewById(R.id.btnSave)
    switchTitle = requireView().findViewById(R.id.tvSwitchTitle)
    startIrrigationCheckBox = requireView().findViewById(R.id.cbStartIrrigation)
    conditionText = requireView().findViewById(R.id.tvCondition)
    modeLayout = requireView().findViewById(R.id.llMode)
    modeRelativeLayout = requireView().findViewById(R.id.rlMode)
    modeTitle = requireView().findViewById(R.id.tvModeTitle)
    val chevron1: ImageView = requireView().findViewById(R.id.ivChevron1)
    modeText = requireView().findViewById(R.id.tvMode)
    mistModeLayout = requireView().findViewById(R.id.llMistMode)
    mistModeText = requireView().findViewById(R.id.tvMistMode)
    mistTimeTitle = requireView().findViewById(R.id.tvMistTime)
    mistTimeValue = requireView().findViewById(R.id.tvMistTimeValue)
    intervalTitle = requireView().findViewById(R.id.tvInterval)
    intervalValue = requireView().findViewById(R.id.tvIntervalValue)
    hintText = requireView().findViewById(R.id.tvHint)
    mistTimeTitle = requireView().findViewById(R.id.tvMistTime)
    mistTimeValue = requireView().findViewById(R.id.tvMistTimeValue)
    intervalTitle = requireView().findViewById(R.id.tvInterval)
    val humidityLayout: RelativeLayout = requireView().findViewById(R.id.rlHumidity)
    humidityTitle = requireView().findViewById(R.id.tvHumidityTitle)
    humidityText = requireView().findViewById(R.id.tvHumidity)
    humiditySlider = requireView().findViewById(R.id.slider)
    taskText = requireView().findViewById(R.id.tvTask)
    val durationWrap: LinearLayout = requireView().findViewById(R.id.llDuration)
    durationLayout = requireView().findViewById(R.id.rlDuration)
    durationTitle = requireView().findViewById(R.id.tvDurationTitle)
    durationChevron = requireView().findViewById(R.id.ivChevron2)
    durationText = requireView().findViewById(R.id.tvDuration)
    durationPicker = requireView().findViewById(R.id.dpDuration)
    volumeLayout = requireView().findViewById(R.id.llVolume)
    volumeRelativeLayout = requireView().findViewById(R.id.rlVolume)
    volumeTitle = requireView().findViewById(R.id.tvVolumeTitle)
    val chevron3: ImageView = requireView().findViewById(R.id.ivChevron3)
    volumeText = requireView().findViewById(R.id.tvVolume)
    taskHintText = requireView().findViewById(R.id.tvTaskHint)
    disableTimeTitle = requireView().findViewById(R.id.tvDisableTimeTitle)
    disableTimeCheckBox = requireView().findViewById(R.id.cbDisableTime)
    disableTimeLayout = requireView().findViewById(R.id.llDisableTime)
    disableStartText = requireView().findViewById(R.id.tvDisableStartTime)
    val disableTo: TextView = requireView().findViewById(R.id.textView1)
    disableEndText = requireView().findViewById(R.id.tvDisableEndTime)

    // The background is chosen by the checked and enabled states together. The two checked images
    // go through ThemeColors, while the unchecked ones are plain drawables.
    val checkboxDrawable = StateListDrawable()
    checkboxDrawable.addState(
      arrayOf(
        -android.R.attr.state_checked,
        android.R.attr.state_enabled,
      ).toIntArray(),
      getMContext().getDrawable(R.mipmap.img_plan_check_off),
    )
    checkboxDrawable.addState(
      arrayOf(
        android.R.attr.state_checked,
        android.R.attr.state_enabled,
      ).toIntArray(),
      ThemeColors.getDrawable(getMContext(), R.mipmap.img_plan_check_on),
    )
    checkboxDrawable.addState(
      arrayOf(
        -android.R.attr.state_checked,
        -android.R.attr.state_enabled,
      ).toIntArray(),
      getMContext().getDrawable(R.mipmap.img_plan_check_off_disable),
    )
    checkboxDrawable.addState(
      arrayOf(
        android.R.attr.state_checked,
        -android.R.attr.state_enabled,
      ).toIntArray(),
      ThemeColors.getDrawable(getMContext(), R.mipmap.img_plan_check_on_disable),
    )
    startIrrigationCheckBox.background = checkboxDrawable

    // The same four states are built for the disable-time checkbox, in its own drawable instance.
    val disableTimeDrawable = StateListDrawable()
    disableTimeDrawable.addState(
      arrayOf(
        -android.R.attr.state_checked,
        android.R.attr.state_enabled,
      ).toIntArray(),
      getMContext().getDrawable(R.mipmap.img_plan_check_off),
    )
    disableTimeDrawable.addState(
      arrayOf(
        android.R.attr.state_checked,
        android.R.attr.state_enabled,
      ).toIntArray(),
      ThemeColors.getDrawable(getMContext(), R.mipmap.img_plan_check_on),
    )
    disableTimeDrawable.addState(
      arrayOf(
        -android.R.attr.state_checked,
        -android.R.attr.state_enabled,
      ).toIntArray(),
      getMContext().getDrawable(R.mipmap.img_plan_check_off_disable),
    )
    disableTimeDrawable.addState(
      arrayOf(
        android.R.attr.state_checked,
        -android.R.attr.state_enabled,
      ).toIntArray(),
      ThemeColors.getDrawable(getMContext(), R.mipmap.img_plan_check_on_disable),
    )
    disableTimeCheckBox.background = disableTimeDrawable

    ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.CONTROLLER_SETTINGS_SOIL_MOISTURE_IRRIGATION, titleText)
    switchTitle.text = TextManager.TextLookup.getText(StringKey.TITLE_SWITCH)
    conditionText.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_SOIL_MOISTURE_IRRIGATION_CONDITION)
    humidityTitle.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_SOIL_MOISTURE_IRRIGATION_HUMIDITY)
    taskText.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_SOIL_MOISTURE_IRRIGATION_TASK)
    disableTimeTitle.text =
      TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_SOIL_MOISTURE_IRRIGATION_TEMPORARY_DISABLE_PERIOD)
    taskHintText.text = TextManager.TextLookup.getText(StringKey.LOW_HUMIDITY_IRR_CONDITION_HINT)
    durationTitle.text = TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_DURATION)
    volumeTitle.text = TextManager.TextLookup.getText(StringKey.PLAN_WATER_VOLUME)
    modeTitle.text = TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_MODE)
    hintText.text = TextManager.TextLookup.getText(StringKey.MIST_MODE_HINT_1)
    mistModeText.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_MIST_MODE)
    // Picks the colon character appended to the mist labels according to the app's language.
    val colon = if (Business.getLanguage() == "zh-CN") "\uff1a" else ":"
    mistTimeTitle.text = TextManager.TextLookup.getText(StringKey.MIST_MODE_MIST) + colon
    intervalTitle.text = TextManager.TextLookup.getText(StringKey.MIST_MODE_INTERVAL) + colon

    paramString = data
    // The setting is 8 bytes as 16 hex digits. Byte 0 holds the switch in bit 7 and the threshold
    // in bits 0–6, bytes 1–3 hold the disable window, bytes 4–5 the duration and bytes 6–7 the
    // volume. Shorter or empty strings leave the defaults.
    if (paramString.isNotEmpty() && paramString.length >= 16) {
      try {
        val farmParam = paramString.substring(0, 2)
        val farmValue = farmParam.toInt(16)
        // For example, "a8" is 168: bit 7 is set, so the switch is on, and 168 and 127 = 40 is the
        // threshold. The slider and the disable checkbox are enabled only while the switch is on.
        startIrrigationCheckBox.isChecked = ((farmValue shr 7) and 1) == 1
        humiditySlider.isEnabled = startIrrigationCheckBox.isChecked
        disableTimeCheckBox.isEnabled = startIrrigationCheckBox.isChecked
        humidityThreshold = farmValue and 127
        // Multi-byte fields are stored little-endian
        var disableParam = paramString.substring(2, 8)
        var disableValue = disableParam.toInt(16)
        // Swaps the first and third bytes of the 24-bit value and keeps the middle one, since or
        // and and are evaluated left to right. For example, "0a0b0c" becomes 0x0c0b0a; the same
        // expression re-encodes in buildParamString.
        disableValue = (disableValue shl 16) or (disableValue shr 16) or (disableValue and 0xFF00) and 0xFFFFFF
        // Bit 0 enables the window. Bits 1–6 and 7–11 hold the start minute and hour, bits 12–17
        // and 18–22 the end minute and hour, and bit 23 the mode flag.
        disableTimeCheckBox.isChecked = (disableValue and 1) == 1
        disableStartMinute = (disableValue shr 1) and 63
        disableStartHour = (disableValue shr 7) and 31
        disableEndMinute = (disableValue shr 12) and 63
        disableEndHour = (disableValue shr 18) and 31
        disableFlag = (disableValue shr 23) and 1
        val durationParam = paramString.substring(8, 12)
        val durationValue = durationParam.toInt(16)
        // Two-byte swap: "5802" reads as 0x5802 and becomes 0x0258, which is 600 seconds.
        duration = (((durationValue shl 8) or (durationValue shr 8)) and 0xFFFF)
        val volumeParam = paramString.substring(12, 16)
        val volumeValue = volumeParam.toInt(16)
        // Stored in tenths of a liter: "6400" becomes 0x0064, which is 100, or 10.0 liters.
        volume = (((((volumeValue shl 8) or (volumeValue shr 8)) and 0xFFFF).toFloat()) / 10.0f)
      } catch (e: NumberFormatException) {
        e.printStackTrace()
      }
    }
    // Volume rows start hidden and are shown only by the product cases below. Unmatched product
    // codes keep them hidden.
    volumeLayout.visibility = View.GONE
    taskHintText.visibility = View.GONE
    try {
      // A missing sub-device or version gives null, which the controller and timer cases treat as
      // volume-capable. A non-numeric version throws and leaves the rows hidden.
      val softVersion = subDevice?.softVer?.toInt()
      when (subDevice?.pCode) {
        ProductCodes.CONTROLLER.code -> {
          if (softVersion == null || (softVersion !in 1..14 && softVersion !in 90..95)) {
            volumeLayout.visibility = View.VISIBLE
            taskHintText.visibility = View.VISIBLE
            hasVolume = true
          }
        }
        ProductCodes.TIMER.code -> {
          if (softVersion == null || (softVersion !in 1..10 && softVersion !in 50..57)) {
            volumeLayout.visibility = View.VISIBLE
            taskHintText.visibility = View.VISIBLE
            hasVolume = true
          }
        }
        // This product also hides the mode row, so the mode picker cannot be opened for it.
        ProductCodes.HTP115FRF.code -> {
          volumeLayout.visibility = View.GONE
          taskHintText.visibility = View.GONE
          modeLayout.visibility = View.GONE
          hasVolume = false
        }
      }
    } catch (e: NumberFormatException) {
      e.printStackTrace()
    }
    // Shown every time the views are bound, and made non-cancelable.
    val builder = HintDialog.DialogBuilder(getMContext())
    MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.LOW_HUMIDITY_IRR_HINT, builder)
    builder.dialog.setCancelable(false)
    builder.setButtonText(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT))
    builder.create().show()
  }

  /**
   * Finishes the host activity when the main device for mid, or its sub-device at address, is
   * missing; in the first case subDevice is left unchanged. Callers keep running after it returns,
   * so code after a call must tolerate a null subDevice.
   */
  private fun checkDevice() {
    if (Business.getMainDevice(mid) == null) {
      ActivityUtils.getActivity(this)?.finish()
      return
    }
    subDevice = Business.getSubDevice(mid, address)
    if (subDevice == null) {
      ActivityUtils.getActivity(this)?.finish()
    }
  }

  /**
   * Packs the current fields back into the 16-digit form that bindViews decodes, padding each
   * field to its byte width. For example, switch on, threshold 40, window off at 00:00–00:00,
   * duration 600 and no volume give "a8" + "000000" + "5802" + "0000" = "a800000058020000".
   */
  private fun buildParamString(): String {
    val sb = StringBuffer()
    // Adding 128 sets bit 7 for the switch on top of the threshold.
    val farmValue = if (startIrrigationCheckBox.isChecked) humidityThreshold + 128 else humidityThreshold
    sb.append(padHex(farmValue.toString(16), 1))
    // The window fields are summed into their bit positions. They do not overlap, so the sum
    // equals an OR as long as each value fits its width.
    var disableValue =
      ((disableEndMinute shl 12) + ((if (disableTimeCheckBox.isChecked) 1 else 0) +
              (disableStartMinute shl 1) + (disableStartHour shl 7) + (disableEndHour shl 18) + (disableFlag shl 23)))
    disableValue = (disableValue shl 16) or (disableValue shr 16) or (disableValue and 0xFF00) and 0xFFFFFF
    sb.append(padHex(disableValue.toString(16), 3))
    val durationValue = (duration shl 8) or (duration shr 8)
    sb.append(padHex((durationValue and 0xFFFF).toString(16), 2))
    // Volumes are sent only for volume-capable devices, in tenths and truncated. For example, 2.5
    // liters becomes 25, then "1900" after the byte swap.
    val volumeValue = if (hasVolume) (volume * 10).toInt() else 0
    val volumeParam =
      (volumeValue shl 8) or (volumeValue shr 8)
    sb.append(padHex((volumeParam and 0xFFFF).toString(16), 2))
    Logger.logError(mTag, "tempParam:$sb")
    return sb.toString()
  }

  /**
   * Formats seconds as localized minutes followed by seconds, dropping a zero part. For example,
   * 90 gives a minute part with 1 and a second part with 30, while 0 falls back to a zero-seconds
   * text so the result is never empty.
   */
  private fun formatDuration(seconds: Int): String {
    val minutes = seconds / 60
    val secondsRemainder = seconds % 60
    var result = ""
    if (minutes > 0) {
      result = AppUtils.appendMappedName(TextManager.TextLookup, StringKey.TIME_MINUTE_S, StringBuilder().append(minutes))
    }
    if (secondsRemainder > 0) {
      result +=
        AppUtils.appendMappedName(TextManager.TextLookup, StringKey.TIME_SECOND_S, StringBuilder().append(secondsRemainder))
    }
    return result.ifEmpty {
      AppUtils.appendMappedName(TextManager.TextLookup, StringKey.TIME_SECOND_S, StringBuilder().append('0'))
    }
  }

  /**
   * Rebuilds every dynamic label from the fields. It runs on resume and after each slider or
   * picker change, and re-runs checkDevice first.
   */
  private fun refreshViews() {
    checkDevice()
    when (disableFlag) {
      0 -> {
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.CONTROLLER_IRRIGATION, modeText)
        mistModeLayout.visibility = View.GONE
      }
      // Mist mode shows the port's mist time and interval, falling back to 10 and 30 seconds when
      // the port parameters cannot be read.
      1 -> {
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.CONTROLLER_MIST, modeText)
        val device = subDevice
        if (device != null) {
          mistModeLayout.visibility = View.VISIBLE
          val portParams = device.getPortParamByPort(port)
          val params = ControllerPortParam.getPortParam(portParams)
          mistTimeValue.text = formatDuration(params?.mistTime ?: 10)
          intervalValue.text = formatDuration(params?.mistInterval ?: 30)
          var spanBuilder = SpannableStringBuilder()
          spanBuilder.append(mistTimeValue.text.toString())
          // Each value becomes an underlined, themed link that opens MistModeSettingsFragment with
          // the same device arguments and launcher_type 1. Taps are ignored while the switch is
          // off.
          val mistSpan: ClickableSpan =
            object : ClickableSpan() {
              override fun onClick(widget: View) {
                if (!startIrrigationCheckBox.isChecked) return
                val bundle = Bundle()
                bundle.putString("data", device.getPortParamByPort(port))
                bundle.putInt("port", port)
                bundle.putInt("launcher_type", 1)
                bundle.putString("MID", mid)
                bundle.putInt("addr", address)
                val frag = MistModeSettingsFragment()
                frag.arguments = bundle
                startFragment(frag)
              }

              override fun updateDrawState(paint: TextPaint) {
                super.updateDrawState(paint)
                paint.color = ThemeColors.getColor(getMContext(), 1)
                paint.isUnderlineText = true
              }
            }
          spanBuilder.setSpan(mistSpan, 0, mistTimeValue.text.length, 0)
          // LinkMovementMethod is what lets the TextView pass taps on to the ClickableSpan.
          mistTimeValue.movementMethod = LinkMovementMethod.getInstance()
          mistTimeValue.setText(spanBuilder, TextView.BufferType.SPANNABLE)
          // The builder is reused for the interval link after the mist text has been set.
          spanBuilder.clear()
          spanBuilder.append(intervalValue.text.toString())
          val intervalSpan: ClickableSpan =
            object : ClickableSpan() {
              override fun onClick(widget: View) {
                if (!startIrrigationCheckBox.isChecked) return
                val bundle = Bundle()
                bundle.putString("data", device.getPortParamByPort(port))
                bundle.putInt("port", port)
                bundle.putInt("launcher_type", 1)
                bundle.putString("MID", mid)
                bundle.putInt("addr", address)
                val frag = MistModeSettingsFragment()
                frag.arguments = bundle
                startFragment(frag)
              }

              override fun updateDrawState(paint: TextPaint) {
                super.updateDrawState(paint)
                paint.color = ThemeColors.getColor(getMContext(), 1)
                paint.isUnderlineText = true
              }
            }
          spanBuilder.setSpan(intervalSpan, 0, intervalValue.text.length, 0)
          intervalValue.movementMethod = LinkMovementMethod.getInstance()
          intervalValue.setText(spanBuilder, TextView.BufferType.SPANNABLE)
        }
      }
    }
    // A zero threshold shows the no-value text; otherwise 40, for example, shows "< 40%".
    humidityText.text =
      if (humidityThreshold != 0) "< $humidityThreshold%" else TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
    // The slider is written back only when it differs, for example after a stored threshold has
    // been decoded.
    if (humidityThreshold != humiditySlider.currentProgress) {
      humiditySlider.currentProgress = humidityThreshold
    }
    if (duration == 0) {
      ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DEVICE_BAT_NONE, durationText)
    } else {
      // Shown as hours and minutes: 5400 seconds is 90 minutes, shown as 1 hour and 30 minutes.
      // Leftover seconds are not shown.
      val totalMinutes = duration / 60
      val minutes = totalMinutes % 60
      val hours = totalMinutes / 60
      var result = if (hours > 0) AppUtils.appendMappedName(TextManager.TextLookup, StringKey.TIME_HOUR_S, StringBuilder().append("").append(hours)) else ""
      if (minutes > 0) {
        result += AppUtils.appendMappedName(TextManager.TextLookup, StringKey.TIME_MINUTE_S, StringBuilder().append(minutes))
      }
      durationText.text = result
    }
    // The picker gets only the minutes within the hour, so 5400 seconds sets it to 30.
    durationPicker.value = (duration / 60) % 60
    val volumeText =
      if (volume == 0.0f) {
        TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
      } else {
        // volumeUnit 0 shows liters, with whole values shown without a decimal. Any other unit
        // converts at 0.2642 gallons per liter, rounds half up to one decimal and caps at 15, so
        // 10 liters shows 2.6 gallons.
        if (Business.mHome?.volumeUnit == 0) {
          if (volume == floor(volume)) {
            AppUtils.appendMappedName(TextManager.TextLookup, StringKey.UNIT_CAPACITY_L, StringBuilder().append(volume.toInt()))
          } else {
            AppUtils.appendMappedName(TextManager.TextLookup, StringKey.UNIT_CAPACITY_L, StringBuilder().append(BigDecimal(volume.toDouble()).setScale(1, RoundingMode.HALF_UP)))
          }
        } else {
          var volumeValue = BigDecimal((volume * 0.2642f).toDouble()).setScale(1, RoundingMode.HALF_UP).toFloat()
          if (volumeValue > 15.0f) {
            volumeValue = 15.0f
          }
          if (volumeValue.toDouble() == floor(volumeValue.toDouble())) {
            AppUtils.appendMappedName(TextManager.TextLookup, StringKey.UNIT_CAPACITY_GAL, StringBuilder().append(volumeValue.toInt()))
          } else {
            AppUtils.appendMappedName(TextManager.TextLookup, StringKey.UNIT_CAPACITY_GAL, StringBuilder().append(BigDecimal(volumeValue.toDouble()).setScale(1, RoundingMode.HALF_UP)))
          }
        }
      }
    // Qualified with the class because the local val of the same name shadows the field.
    this@StartWateringHumidityFragment.volumeText.text = volumeText
    // The window's times are formatted only while its checkbox is checked. Otherwise the row is
    // hidden, and the stored values are still kept for encoding.
    if (disableTimeCheckBox.isChecked) {
      disableTimeLayout.visibility = View.VISIBLE
      disableStartText.text = formatTime(disableStartHour, disableStartMinute, use24Hour)
      disableEndText.text = formatTime(disableEndHour, disableEndMinute, use24Hour)
    } else {
      disableTimeLayout.visibility = View.GONE
    }
  }

  override fun clearCache() {
    cache.clear()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    clearCache()
  }

  companion object {
    const val NO_INDEX = 0

    /**
     * Formats a 24-hour hour and minute for the disable labels, padding each to two digits. With
     * the flag false, 7:05 gives "07:05". Otherwise it uses a 12-hour hour (0 becomes 12, 13
     * becomes 01) with the morning or afternoon text, placed before the time when the language
     * bean's isApmStart is set and after it otherwise.
     */
    private fun formatTime(hour: Int, minute: Int, use24Hour: Boolean): String {
      return if (!use24Hour) {
        "${if (hour < 10) "0$hour" else hour}${if (minute < 10) ":0$minute" else ":$minute"}"
      } else {
        val prefix: String =
          if (Business.getLanguageBean().isApmStart) {
            "${if (hour < 12) TextManager.TextLookup.getText(StringKey.DAY_MORNING) else TextManager.TextLookup.getText(StringKey.DAY_AFTERNOON)} ${
              when {
                hour < 12 -> if (hour == 0) "12" else if (hour >= 10) hour.toString() else "0$hour"
                hour == 12 -> "12"
                else -> {
                  val h = hour - 12
                  if (h < 10) "0$h" else h.toString()
                }
              }
            }${if (minute < 10) ":0$minute" else ":$minute"}"
          } else {
            (when {
              hour < 12 -> if (hour == 0) "12" else if (hour >= 10) hour.toString() else "0$hour"
              hour == 12 -> "12"
              else -> {
                val h = hour - 12
                if (h < 10) "0$h" else h.toString()
              }
            } + (if (minute < 10) ":0$minute" else ":$minute") +
              " ${if (hour < 12) TextManager.TextLookup.getText(StringKey.DAY_MORNING) else TextManager.TextLookup.getText(StringKey.DAY_AFTERNOON)}")
          }
        prefix + ""
      }
    }

    /**
     * Left-pads a hex string with zeros to two digits per byte, so "258" for 2 bytes becomes
     * "0258". A string already at or over that width is returned unchanged.
     */
    private fun padHex(hex: String, bytes: Int): String {
      if (hex.length == bytes * 2) return hex
      val padLength = bytes * 2 - hex.length
      return buildString {
        for (i in 0 until padLength) append('0')
        append(hex)
      }
    }
  }
}
