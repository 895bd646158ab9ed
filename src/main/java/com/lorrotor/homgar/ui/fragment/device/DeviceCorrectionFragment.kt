/*
 * Lets a user with edit rights view and adjust four calibration offsets for one sub-device:
 * temperature, humidity, air pressure and backlight compensation. onCreate looks up the device
 * from the MID and addr arguments and parses its eight-hex-digit string into four integer fields.
 * initView binds views, hides sections the model lacks, and sets unit labels and picker ranges.
 * initData wires the wheels, reset buttons, back and save; each wheel change converts the shown
 * unit into the stored unit, and refreshValueTexts converts back for the labels. hasChanges
 * compares the rebuilt string with the loaded one, deciding whether leaving asks to save first.
 */
package com.lorrotor.homgar.ui.fragment.device

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.activity.ReactViewUtils
import app.ui.adapter.DecimalValueFormatter
import app.ui.adapter.ScaledStepRange
import app.ui.adapter.SignedOffsetFormat
import app.ui.adapter.TenthStepRange
import app.ui.adapter.ViewUtilsKt
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.device.mvp.SubDeviceView
import app.device.mvp.SubDeviceStateView
import handler.BacklightSectionListener
import java.math.BigDecimal
import java.util.Locale
import kotlin.math.abs
import listener.AirPressureSectionListener
import listener.HumiditySectionListener
import listener.TemperatureSectionListener
import app.dialog.MiscUtils
import app.device.SubDevicePresenter
import text.StringKey
import app.text.TextManager
import app.ui.ClickBinder
import theme.ThemeColors
import wheel.OnValueChangedListener

/**
 * Implements both presenter view interfaces. The presenter is created in initView and re-attached
 * in onResume, and onSubDeviceSaved ends the screen once a save is reported.
 */
class DeviceCorrectionFragment : BaseMvpFragment<SubDevicePresenter>(), SubDeviceView, SubDeviceStateView {

    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnSave: ImageButton

    private lateinit var rlTemperature: RelativeLayout
    private lateinit var tvTempCorrection: TextView
    /**
     * Public, like the other chevrons and correction rows, while most views are private; initView
     * turns only this chevron to 90 degrees, and only when the user has permission.
     */
    lateinit var ivChevron1: ImageView
    private lateinit var tvTempValue: TextView
    lateinit var rlTempCorrection: RelativeLayout
    private lateinit var wpTempCorrection: WheelPicker
    private lateinit var tvTempUnit: TextView

    private lateinit var rlHumidity: RelativeLayout
    private lateinit var tvHumidity: TextView
    lateinit var ivChevron2: ImageView
    private lateinit var tvHumidityValue: TextView
    lateinit var rlHumidityCorrection: RelativeLayout
    private lateinit var wpHumidityCorrection: WheelPicker
    private lateinit var tvHumidityUnit: TextView

    private lateinit var llAirPressure: LinearLayout
    private lateinit var rlAirPressure: RelativeLayout
    private lateinit var tvAirPressure: TextView
    lateinit var ivChevron3: ImageView
    private lateinit var tvAirPressureValue: TextView
    lateinit var rlAirPressureCorrection: RelativeLayout
    private lateinit var wpAirPressureCorrection: WheelPicker
    private lateinit var tvAirPressureUnit: TextView

    private lateinit var llBacklight: LinearLayout
    private lateinit var rlBacklight: RelativeLayout
    private lateinit var tvBacklight: TextView
    lateinit var ivChevron4: ImageView
    private lateinit var tvBacklightValue: TextView
    lateinit var rlBacklightCorrection: RelativeLayout
    private lateinit var wpBacklightCorrection: WheelPicker
    private lateinit var tvBacklightUnit: TextView

    private lateinit var tvHint: TextView

    private lateinit var btnTempReset: ImageButton
    private lateinit var btnHumidityReset: ImageButton
    private lateinit var btnAirPressureReset: ImageButton
    private lateinit var btnBacklightReset: ImageButton

    /**
     * Filled from the MID argument in onCreate and used by loadDevices on every lookup.
     */
    private var deviceMid = ""
    private var deviceAddr = 1
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    /**
     * True only when a current home exists and its owner or rightCode equals 1; when false,
     * initView hides saving and keeps every section collapsed.
     */
    var hasPermission = false

    // Temperature correction in tenths of a Fahrenheit degree
    private var tempCorrection = 0
    // Humidity correction in %
    private var humidityCorrection = 0
    // Air pressure correction, in the unit used when airPressureUnit is 0
    private var airPressureCorrection = 0
    // Backlight compensation in tenths of a Fahrenheit degree
    private var backlightCorrection = 0

    /**
     * Baseline string for hasChanges, kept as loaded; onCreate replaces it with eight zeros when
     * it is shorter than eight characters.
     */
    private var sensorParam: String = ""
    /**
     * The string parsed in onCreate; after onCreate it always equals sensorParam.
     */
    private var correctionParam: String = ""
    /**
     * Set in initView and appended to both the temperature and the backlight texts.
     */
    private var tempUnitLabel = ""
    private var airPressureUnitLabel = ""

    override fun getLayoutId2(): Int = R.layout.fragment_weather_sensor_correction

    /**
     * Presenter callback for a finished save; leaves the screen.
     */
    override fun onSubDeviceSaved() {
        popBackStack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment has no arguments. loadDevices needs both values
        // and finishes the activity when either device cannot be found.
        deviceMid = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr")
        loadDevices()

        val home = Business.mHome
        val owner = home?.owner
        val rightCode = home?.rightCode
        // With no current home both checks fail and editing stays off.
        hasPermission = (home != null && owner == 1) || (home != null && rightCode == 1)

        // A sub-device with no stored parameter starts from all zeros.
        sensorParam = subDevice?.weatherSensorCorrectionParam ?: "00000000"
        // An empty or shorter value is read as all zeros, and sensorParam takes the same string so
        // that hasChanges compares like with like.
        if (sensorParam.length < 8) {
            sensorParam = "00000000"
            correctionParam = "00000000"
        }
        if (sensorParam.length >= 8) correctionParam = sensorParam

        // Parse hex bytes; the first three are signed, the last one is clamped to 0..36 and negated
        try {
            // Example: "F6" parses to 246, which is above 127, so it becomes 246 - 256 = -10, that
            // is -1.0 °F of temperature correction.
            val rawTemp = correctionParam.substring(0, 2).toInt(16)
            val signedTemp = if (rawTemp > 127) rawTemp - 256 else rawTemp
            tempCorrection = signedTemp

            val rawHumidity = correctionParam.substring(2, 4).toInt(16)
            val signedHumidity = if (rawHumidity > 127) rawHumidity - 256 else rawHumidity
            humidityCorrection = signedHumidity

            val rawAirPressure = correctionParam.substring(4, 6).toInt(16)
            val signedAirPressure = if (rawAirPressure > 127) rawAirPressure - 256 else rawAirPressure
            airPressureCorrection = signedAirPressure

            // Example: "14" parses to 20, inside 0..36, and is stored as -20; buildCorrectionParam
            // writes the absolute value, so the byte returns as "14".
            val rawBacklight = correctionParam.substring(6, 8).toInt(16)
            val clampedBacklight = if (rawBacklight < 0) 0 else if (rawBacklight > 36) 36 else rawBacklight
            backlightCorrection = clampedBacklight * -1
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    override fun initView() {
        // saveCorrection and onResume both call through this presenter, so it has to exist before
        // they run.
        presenter = SubDevicePresenter()
        presenter.view = this

        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSave = requireView().findViewById(R.id.btnSave)
        val llTemperature: LinearLayout = requireView().findViewById(R.id.llTemperature)
        rlTemperature = requireView().findViewById(R.id.rlTemperature)
        tvTempCorrection = requireView().findViewById(R.id.tvTempCorrection)
        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        tvTempValue = requireView().findViewById(R.id.tvTempValue)
        rlTempCorrection = requireView().findViewById(R.id.rlTempCorrection)
        wpTempCorrection = requireView().findViewById(R.id.wpTempCorrection)
        tvTempUnit = requireView().findViewById(R.id.tvTempUnit)

        val llHumidity: LinearLayout = requireView().findViewById(R.id.llHumidity)
        rlHumidity = requireView().findViewById(R.id.rlHumidity)
        tvHumidity = requireView().findViewById(R.id.tvHumidity)
        ivChevron2 = requireView().findViewById(R.id.ivChevron2)
        tvHumidityValue = requireView().findViewById(R.id.tvHumidityValue)
        rlHumidityCorrection = requireView().findViewById(R.id.rlHumidityCorrection)
        wpHumidityCorrection = requireView().findViewById(R.id.wpHumidityCorrection)
        tvHumidityUnit = requireView().findViewById(R.id.tvHumidityUnit)

        llAirPressure = requireView().findViewById(R.id.llAirPressure)
        rlAirPressure = requireView().findViewById(R.id.rlAirPressure)
        tvAirPressure = requireView().findViewById(R.id.tvAirPressure)
        ivChevron3 = requireView().findViewById(R.id.ivChevron3)
        tvAirPressureValue = requireView().findViewById(R.id.tvAirPressureValue)
        rlAirPressureCorrection = requireView().findViewById(R.id.rlAirPressureCorrection)
        wpAirPressureCorrection = requireView().findViewById(R.id.wpAirPressureCorrection)
        tvAirPressureUnit = requireView().findViewById(R.id.tvAirPressureUnit)

        llBacklight = requireView().findViewById(R.id.llBacklight)
        rlBacklight = requireView().findViewById(R.id.rlBacklight)
        tvBacklight = requireView().findViewById(R.id.tvBacklight)
        ivChevron4 = requireView().findViewById(R.id.ivChevron4)
        tvBacklightValue = requireView().findViewById(R.id.tvBacklightValue)
        rlBacklightCorrection = requireView().findViewById(R.id.rlBacklightCorrection)
        wpBacklightCorrection = requireView().findViewById(R.id.wpBacklightCorrection)
        tvBacklightUnit = requireView().findViewById(R.id.tvBacklightUnit)

        tvHint = requireView().findViewById(R.id.tvHint)

        btnTempReset = requireView().findViewById(R.id.btnTempReset)
        btnHumidityReset = requireView().findViewById(R.id.btnHumidityReset)
        btnAirPressureReset = requireView().findViewById(R.id.btnAirPressureReset)
        btnBacklightReset = requireView().findViewById(R.id.btnBacklightReset)

        // Tint reset buttons
        val themeColor = ThemeColors.getColor(appContext, 1)
        // SRC_IN keeps each icon's shape but paints it wholly in the theme color.
        val themeColorFilter = PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_IN)
        btnTempReset.colorFilter = themeColorFilter
        btnHumidityReset.colorFilter = themeColorFilter
        btnAirPressureReset.colorFilter = themeColorFilter
        btnBacklightReset.colorFilter = themeColorFilter

        ViewUtilsKt.setTextFromResult(TextManager, StringKey.DEVICE_CORRECTION, tvTitle)
        tvTempCorrection.text = TextManager[StringKey.DEVICE_TEMPERATURE_CORRECTION]
        tvHumidity.text = TextManager[StringKey.DEVICE_HUMIDITY_CORRECTION]
        tvAirPressure.text = TextManager[StringKey.DEVICE_AIR_PRESSURE_CORRECTION]
        tvBacklight.text = TextManager[StringKey.DEVICE_BACKLIGHT_COMPENSATION]
        tvHint.text = TextManager[StringKey.CORRECTION_SETTINGS_HINT]

        // Hide sections for unsupported device models
        val pcode = subDevice?.pcode
        // Hygro and thermo-hygro sensors lose only pressure, the probe loses pressure and
        // backlight, and a weather station sensor loses pressure only when sensorAirPressureFunc
        // is false. Other models keep all four sections.
        val noAirPressure = pcode == ProductModel.HYGRO_SENSOR.pCode || pcode == ProductModel.THERMO_HYGRO_SENSOR.pCode
        if (noAirPressure) {
            llAirPressure.visibility = View.GONE
        } else if (pcode == ProductModel.TEMP_HUMIDITY_PROBE.pCode) {
            llAirPressure.visibility = View.GONE
            llBacklight.visibility = View.GONE
        } else if (pcode == ProductModel.WEATHER_STATION_SENSOR.pCode && subDevice != null && !subDevice!!.sensorAirPressureFunc) {
            llAirPressure.visibility = View.GONE
        }

        // Set unit labels
        tempUnitLabel = if (Business.mHome?.temperatureUnit == 0)
            TextManager[StringKey.UNIT_TEMPERATURE_CELSIUS]
        else
            TextManager[StringKey.UNIT_TEMPERATURE_FAHRENHEIT]
        // temperatureUnit 0 selects Celsius; any other value, including no home, selects
        // Fahrenheit. Backlight reuses the same label.
        tvTempUnit.text = tempUnitLabel
        tvHumidityUnit.text = "%"
        tvBacklightUnit.text = tempUnitLabel

        // Unit 0 keeps only the Pa label text before the first slash, 2 is mmHg, and 1 or anything
        // else, including no home, is inHg.
        airPressureUnitLabel = when (Business.mHome?.airPressureUnit) {
            0 -> {
                val paString = TextManager[StringKey.UNIT_SETTINGS_UNIT_PA]
                paString.split("/")[0]
            }
            2 -> TextManager[StringKey.UNIT_SETTINGS_UNIT_MMHG]
            else -> TextManager[StringKey.UNIT_SETTINGS_UNIT_INHG]
        }
        tvAirPressureUnit.text = airPressureUnitLabel

        // Configure wheel pickers
        val tempMax = if (Business.mHome?.temperatureUnit == 0) 112 else 200
        WheelPicker.applyRange(wpTempCorrection, TenthStepRange(tempMax))
        WheelPicker.applyRange(wpAirPressureCorrection, ScaledStepRange(Business.mHome?.airPressureUnit ?: 0))
        WheelPicker.applyRange(wpHumidityCorrection, SignedOffsetFormat())
        val backlightPickerMax = if (Business.mHome?.temperatureUnit == 0) -20 else -36
        WheelPicker.applyRange(wpBacklightCorrection, DecimalValueFormatter(backlightPickerMax))

        // Without edit permission all sections stay collapsed and saving is hidden
        if (!hasPermission) {
            rlTempCorrection.visibility = View.GONE
            ivChevron1.rotation = 0f
            rlHumidityCorrection.visibility = View.GONE
            ivChevron2.rotation = 0f
            rlAirPressureCorrection.visibility = View.GONE
            ivChevron3.rotation = 0f
            rlBacklightCorrection.visibility = View.GONE
            ivChevron4.rotation = 0f
            btnSave.visibility = View.GONE
            ivChevron1.visibility = View.INVISIBLE
            ivChevron2.visibility = View.INVISIBLE
            ivChevron3.visibility = View.INVISIBLE
            ivChevron4.visibility = View.INVISIBLE
        } else {
            // With permission only the temperature section opens at start, and its chevron is
            // turned 90 degrees to match.
            rlTempCorrection.visibility = View.VISIBLE
            ivChevron1.rotation = 90f
        }

        // false so the wheels are also moved to the parsed values, not only the labels.
        refreshValueTexts(false)
    }

    override fun initData() {
        // Leaves at once when nothing changed; otherwise a dialog offers Discard or Save, both
        // actions receiving this fragment.
        ClickBinder.setOnClick(btnBack) {
            if (!hasChanges()) {
                popBackStack()
            } else {
                val dialogBuilder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(TextManager, StringKey.SAVE_HINT, dialogBuilder)
                dialogBuilder.setCancelListener(
                    TextManager[StringKey.BUTTON_DISCARD_TEXT],
                    DeviceCorrectionExitConfirmAction(this)
                )
                dialogBuilder.setConfirmListener(
                    TextManager[StringKey.BUTTON_SAVE_TEXT],
                    DeviceCorrectionConfirmAction(this)
                )
                dialogBuilder.fitHintGravity(false).show()
            }
        }

        ClickBinder.setOnClick(btnSave) { saveCorrection(this) }

        // Each header row gets its own listener with this fragment and an int argument; the
        // backlight row is the one built with 1.
        rlTemperature.setOnClickListener(TemperatureSectionListener(this, 0))
        rlHumidity.setOnClickListener(HumiditySectionListener(this, 0))
        rlAirPressure.setOnClickListener(AirPressureSectionListener(this, 0))
        rlBacklight.setOnClickListener(BacklightSectionListener(this, 1))

        // Temperature wheel
        wpTempCorrection.setOnValueChangedListener(object : OnValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                picker.run {
                    when (Business.mHome?.temperatureUnit) {
                        0 -> {
                            // Celsius: stored in tenths of a Fahrenheit degree, limited to -100..100
                            tempCorrection = (newVal.toFloat() * 10).toInt()
                            // Example: wheel 1.5 °C gives 15, times 1.8 is 27.0, rounded half-up
                            // (mode 4) to 27 tenths °F; refreshValueTexts shows 27 / 10 / 1.8 =
                            // 1.5 again.
                            val scale = BigDecimal(tempCorrection * 1.8).setScale(0, 4)
                            tempCorrection = scale.toInt()
                            if (tempCorrection > 100) tempCorrection = 100
                            if (tempCorrection < -100) tempCorrection = -100
                        }
                        // Fahrenheit keeps the wheel value in tenths with no clamp, so -2.5
                        // becomes -25. Any other unit value leaves tempCorrection unchanged.
                        1 -> tempCorrection = (newVal.toFloat() * 10).toInt()
                    }
                }
                refreshValueTexts(true)
            }
        })

        // Humidity wheel
        wpHumidityCorrection.setOnValueChangedListener(object : OnValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                // Stored as the whole percent shown; newVal must be an integer string, or toInt
                // throws.
                picker.run { humidityCorrection = newVal.toInt() }
                refreshValueTexts(true)
            }
        })

        // Air pressure wheel
        wpAirPressureCorrection.setOnValueChangedListener(object : OnValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                picker.run {
                    when (Business.mHome?.airPressureUnit) {
                        // Unit 0 keeps the wheel number unchanged as the stored value.
                        0 -> airPressureCorrection = newVal.toInt()
                        // inHg to stored unit. Example: 0.30 / 0.02953 = 10.16, which rounds to
                        // 10. Display uses the same factor, so 10 shows as 0.30 again.
                        1 -> airPressureCorrection = BigDecimal(newVal.toFloat() / 0.02953).setScale(0, 4).toInt()
                        // mmHg example: 10 / 0.7500617 = 13.33, which rounds to 13; refresh shows
                        // 13 × 0.7500617 = 9.75, which rounds back to 10.
                        2 -> airPressureCorrection = BigDecimal(newVal.toInt() / 0.7500617).setScale(0, 4).toInt()
                    }
                }
                refreshValueTexts(true)
            }
        })

        // Backlight wheel
        wpBacklightCorrection.setOnValueChangedListener(object : OnValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                picker.run {
                    when (Business.mHome?.temperatureUnit) {
                        // Example: -1.5 °C gives -15 tenths, times 1.8 is -27.0, which rounds to
                        // -27 tenths °F; refresh shows -27 / 10 / 1.8 = -1.5. Unlike temperature
                        // there is no ±100 limit here.
                        0 -> backlightCorrection = BigDecimal((newVal.toFloat() * 10).toInt() * 1.8).setScale(0, 4).toInt()
                        1 -> backlightCorrection = (newVal.toFloat() * 10).toInt()
                    }
                }
                refreshValueTexts(true)
            }
        })

        // Reset buttons
        ClickBinder.setOnClick(btnTempReset) {
            // false pushes 0 back into the wheel too. hasChanges still reports a change unless the
            // loaded byte was also 0.
            tempCorrection = 0
            refreshValueTexts(false)
        }
        ClickBinder.setOnClick(btnHumidityReset) {
            humidityCorrection = 0
            refreshValueTexts(false)
        }
        ClickBinder.setOnClick(btnAirPressureReset) {
            airPressureCorrection = 0
            refreshValueTexts(false)
        }
        ClickBinder.setOnClick(btnBacklightReset) {
            backlightCorrection = 0
            refreshValueTexts(false)
        }
    }

    // ---- Save ----

    fun saveCorrection(fragment: DeviceCorrectionFragment) {
        // With nothing changed, no request is sent and the screen just closes.
        if (!fragment.hasChanges()) {
            fragment.popBackStack()
            return
        }
        fragment.subDevice?.let { original ->
            val updated = original.copy()
            // Edits the object returned by copy(), not subDevice itself, giving it the rebuilt
            // eight-digit string.
            updated.weatherSensorCalibrationParam = fragment.buildCorrectionParam()
            // Empty strings are sent when there is no home or main device. If subDevice is null
            // nothing is sent and the screen stays open.
            fragment.presenter.setSubDevice(Business.mHome?.hid ?: "", fragment.mainDevice?.iotId ?: "", updated)
        }
    }

    // ---- Helpers ----

    private fun toHexByte(value: Int): String {
        // Masking to the low byte writes negatives in two's complement: -10 becomes 246, "f6".
        // Digits are lower case, and single digits get a leading zero, so 5 gives "05".
        var hex = (value and 255).toString(16)
        if (hex.length == 1) hex = '0' + hex
        return hex
    }

    private fun buildCorrectionParam(): String {
        // Byte order matches parsing in onCreate: temperature, humidity, pressure, backlight.
        // Backlight goes out as its magnitude because onCreate negated it on load.
        return "${toHexByte(tempCorrection)}${toHexByte(humidityCorrection)}${toHexByte(airPressureCorrection)}${toHexByte(backlightCorrection.let { abs(it) })}"
    }

    private fun hasChanges(): Boolean {
        // Both sides are upper-cased with a fixed locale, so differences in letter case never
        // count as a change and the device language has no effect.
        val saved = sensorParam.uppercase(Locale.ENGLISH)
        val current = buildCorrectionParam().uppercase(Locale.ENGLISH)
        return saved != current
    }

    /**
     * fromWheel true means a wheel caused the update, so only the labels change and no wheel is
     * repositioned; false also sets each wheel to the shown value. A unit code outside the handled
     * cases leaves that section untouched.
     */
    private fun refreshValueTexts(fromWheel: Boolean) {
        // Temperature correction display
        when (Business.mHome?.temperatureUnit) {
            0 -> {
                // Stored tenths of °F shown as °C to one decimal: 27 gives 27 / 10 / 1.8 = 1.5,
                // shown as "+1.5".
                val displayVal = BigDecimal(tempCorrection.toDouble() / 10.0 / 1.8).setScale(1, 4).toString()
                // Zero and positive values get a leading "+"; negative numbers already carry their
                // "-".
                tvTempValue.text = if (tempCorrection >= 0) "+$displayVal$tempUnitLabel" else StringBuilder(displayVal).append(tempUnitLabel).toString()
                if (!fromWheel) wpTempCorrection.setValue(displayVal)
            }
            1 -> {
                val displayVal = BigDecimal(tempCorrection.toDouble() / 10.0).setScale(1, 4).toString()
                tvTempValue.text = if (tempCorrection >= 0) "+$displayVal$tempUnitLabel" else StringBuilder(displayVal).append(tempUnitLabel).toString()
                if (!fromWheel) wpTempCorrection.setValue(displayVal)
            }
        }

        // Humidity correction display
        val humidityDisplay = if (humidityCorrection >= 0) "+${humidityCorrection}%" else "${humidityCorrection}%"
        tvHumidityValue.text = humidityDisplay
        if (!fromWheel) wpHumidityCorrection.setValue(humidityCorrection.toString())

        // Air pressure correction display
        when (Business.mHome?.airPressureUnit) {
            0 -> {
                val displayVal = airPressureCorrection.toString()
                tvAirPressureValue.text = if (airPressureCorrection >= 0) "+$displayVal$airPressureUnitLabel" else StringBuilder(displayVal).append(airPressureUnitLabel).toString()
                if (!fromWheel) wpAirPressureCorrection.setValue(displayVal)
            }
            1 -> {
                // Stored value times 0.02953 gives inHg to two decimals, limited to ±1.44 for
                // display only. The stored value is not changed.
                var scaledVal = BigDecimal(airPressureCorrection.toDouble() * 0.02953).setScale(2, 4).toFloat()
                if (scaledVal > 1.44f) scaledVal = 1.44f
                if (scaledVal < -1.44f) scaledVal = -1.44f
                // The wheel gets two decimals here, while the label uses the Float's own text, so
                // 0.30 is shown as "+0.3".
                val displayVal = BigDecimal(scaledVal.toDouble()).setScale(2, 4).toString()
                tvAirPressureValue.text = if (airPressureCorrection >= 0) "+$scaledVal$airPressureUnitLabel" else "$scaledVal$airPressureUnitLabel"
                if (!fromWheel) wpAirPressureCorrection.setValue(displayVal)
            }
            2 -> {
                // Example: stored 50 gives 37.50, which rounds to 38 and is shown as 37; the
                // stored value stays 50.
                val mmHgVal = BigDecimal(airPressureCorrection.toDouble() * 0.7500617).setScale(0, 4).toInt()
                val clamped = when {
                    mmHgVal > 37 -> 37
                    mmHgVal < -37 -> -37
                    else -> mmHgVal
                }
                val displayVal = clamped.toString()
                tvAirPressureValue.text = if (airPressureCorrection >= 0) "+$displayVal$airPressureUnitLabel" else StringBuilder(displayVal).append(airPressureUnitLabel).toString()
                if (!fromWheel) wpAirPressureCorrection.setValue(displayVal)
            }
        }

        // Backlight correction display
        when (Business.mHome?.temperatureUnit) {
            0 -> {
                // Backlight labels get no "+" prefix, unlike the other three. Example: loaded -20
                // shows -20 / 10 / 1.8 = -1.11, as "-1.1".
                val displayVal = BigDecimal((backlightCorrection.toDouble() / 10.0) / 1.8).setScale(1, 4).toString()
                tvBacklightValue.text = StringBuilder(displayVal).append(tempUnitLabel).toString()
                if (!fromWheel) wpBacklightCorrection.setValue(displayVal)
            }
            1 -> {
                val displayVal = BigDecimal(backlightCorrection.toDouble() / 10.0).setScale(1, 4).toString()
                tvBacklightValue.text = StringBuilder(displayVal).append(tempUnitLabel).toString()
                if (!fromWheel) wpBacklightCorrection.setValue(displayVal)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-reads both devices on each resume, and loadDevices may finish the activity if one is
        // gone; the correction values parsed in onCreate are not re-parsed.
        presenter.view = this
        loadDevices()
    }

    private fun loadDevices() {
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            // The activity lookup is null-safe, so when it yields nothing, nothing is finished.
            ReactViewUtils.getHomGarActivity(this)?.finish()
        } else {
            subDevice = Business.getSubDevice(deviceMid, deviceAddr)
            if (subDevice == null) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Mirrors btnBack, but Discard dismisses the dialog itself before leaving. Back is always
        // consumed by returning true, and other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasChanges()) {
                popBackStack()
            } else {
                val dialogBuilder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(TextManager, StringKey.SAVE_HINT, dialogBuilder)
                dialogBuilder.setCancelListener(
                    TextManager[StringKey.BUTTON_DISCARD_TEXT]
                ) {
                    it.dismiss()
                    popBackStack()
                }
                dialogBuilder.setConfirmListener(
                    TextManager[StringKey.BUTTON_SAVE_TEXT]
                ) { saveCorrection(this) }
                dialogBuilder.fitHintGravity(false).show()
            }
            return true
        }
        return false
    }
}
