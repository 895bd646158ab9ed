/*
 * Lets a user view and adjust four calibration offsets for a sensor sub-device: temperature,
 * humidity, air pressure and backlight. These are packed into one eight-hex-digit parameter
 * string. onCreate loads the device from Business using the MID and addr arguments and splits its
 * stored string into four byte fields. initViews builds wheels and labels for the home's units,
 * then hides rows according to the product code and the user's rights. Picker listeners convert
 * wheel values into stored integers, updateValueDisplays converts them back, and
 * buildCorrectionParam re-packs them. That re-packed string is compared with the original on back,
 * and is sent through DeviceCorrectionPresenter on save.
 */
package com.lorrotor.homgar.ui.fragment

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
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import common.ActivityUtils
import theme.ThemeColors
import product.ProductCodes
import mvp.DeviceCorrectionPresenter
import contract.DeviceCorrectionView
import formatter.AirPressureFormatter
import formatter.BacklightFormatter
import ext.HumidityFormatter
import formatter.TempFormatter
import listener.BacklightClickListener
import listener.HumidityClickListener
import listener.SettingsClickListener
import listener.ZoomOutClickListener
import app.ui.ClickBinder
import wheel.ValueChangedListener
import text.StringKey
import app.text.TextManager
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs

/**
 * Implements DeviceCorrectionView so the presenter created in initViews, and re-attached in
 * onResume, can call back into this fragment.
 */
class DeviceCorrectionFragment : BaseMvpFragment<DeviceCorrectionPresenter>(), DeviceCorrectionView {

    /**
     * Both device fields are filled by loadDevices. If either lookup fails, the hosting activity
     * is finished instead.
     */
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    /**
     * True only when the home reports owner == 1 or rightCode == 1. When false, initViews hides
     * every picker and the save button, so the screen is read-only.
     */
    private var canEdit = false
    /**
     * Stored in tenths of the temperature-unit-1 scale. With unit 0 the wheel value is multiplied
     * by 1.8 first, so "1.5" on a unit-0 wheel is stored as 27.
     */
    private var tempCorrection = 0
    /**
     * Whole percent, taken straight from the humidity wheel.
     */
    private var humidityCorrection = 0
    /**
     * Stored in the air-pressure-unit-0 scale. Unit 1 and unit 2 wheel values are divided back
     * into it by the airPressurePicker listener.
     */
    private var airPressureCorrection = 0
    /**
     * Kept zero or negative. onCreate negates the decoded byte, and buildCorrectionParam writes
     * its absolute value, so a stored "14" (20) becomes -20 and is written back as "14".
     */
    private var backlightCorrection = 0
    /**
     * Argument "MID". Together with address it identifies the main device and sub-device in
     * Business.
     */
    private var deviceMid = ""
    private var address = 1
    /**
     * The string as read in onCreate, replaced by "00000000" when it is shorter than eight
     * characters. hasUnsavedChanges compares it against a freshly built string.
     */
    private var originalParam = ""
    /**
     * The string actually parsed into the four correction fields.
     */
    private var correctionParam = ""
    /**
     * Unit labels resolved in initViews and appended to every value text.
     */
    private var tempUnit = ""
    private var airPressureUnit = ""

    companion object {
        /**
         * Zero. It is used as the reset value for each correction, as the index passed to three
         * row listeners, and as a fallback air-pressure unit.
         */
        const val DEFAULT_INDEX = 0
    }

    private lateinit var backButton: ImageButton
    private lateinit var titleText: TextView
    private lateinit var saveButton: ImageButton
    private lateinit var temperatureRow: RelativeLayout
    private lateinit var tempCorrectionLabel: TextView
    private lateinit var tempChevron: ImageView
    private lateinit var tempValueText: TextView
    private lateinit var tempCorrectionLayout: RelativeLayout
    private lateinit var tempPicker: WheelPicker
    private lateinit var tempUnitText: TextView
    private lateinit var humidityLayout: RelativeLayout
    private lateinit var humidityLabel: TextView
    private lateinit var humidityChevron: ImageView
    private lateinit var humidityValueText: TextView
    private lateinit var humidityCorrectionLayout: RelativeLayout
    private lateinit var humidityPicker: WheelPicker
    private lateinit var humidityUnitText: TextView
    private lateinit var airPressureContainer: LinearLayout
    private lateinit var airPressureLayout: RelativeLayout
    private lateinit var airPressureLabel: TextView
    private lateinit var airPressureChevron: ImageView
    private lateinit var airPressureValueText: TextView
    private lateinit var airPressureCorrectionLayout: RelativeLayout
    private lateinit var airPressurePicker: WheelPicker
    private lateinit var airPressureUnitText: TextView
    private lateinit var backlightContainer: LinearLayout
    private lateinit var backlightLayout: RelativeLayout
    private lateinit var backlightLabel: TextView
    private lateinit var backlightChevron: ImageView
    private lateinit var backlightValueText: TextView
    private lateinit var backlightCorrectionLayout: RelativeLayout
    private lateinit var backlightPicker: WheelPicker
    private lateinit var backlightUnitText: TextView
    private lateinit var hintText: TextView
    private lateinit var tempResetButton: ImageButton
    private lateinit var humidityResetButton: ImageButton
    private lateinit var airPressureResetButton: ImageButton
    private lateinit var backlightResetButton: ImageButton

    override val layoutId: Int get() = R.layout.fragment_weather_sensor_correction

    /**
     * Intercepts back so unsaved corrections ask for confirmation. The key is consumed either way,
     * and every other key returns false so it is handled elsewhere.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // 4 is the back key
        if (keyCode == 4) {
            // The dialog is only shown when the packed string differs from the original. Moving a
            // wheel away and back to the same value therefore does not prompt.
            if (hasUnsavedChanges()) {
                val builder = HintDialog.DialogBuilder(requireContext())
                builder.setHintText(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                builder.setPositiveButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) {
                    // Dismisses the dialog before leaving so it is not left attached to the
                    // fragment being popped.
                    it.dismiss()
                    popBackStack()
                }
                builder.build().show()
            } else {
                popBackStack()
            }
            return true
        }
        return false
    }

    /**
     * Wires all buttons, rows and wheels. Every wheel listener and reset button ends in
     * updateValueDisplays, so the text always reflects the current fields.
     */
    override fun bindListeners() {
        // Same discard check as the back key, but with DiscardListener handling the positive
        // button instead of an inline lambda.
        ClickBinder.bind(backButton) {
            if (hasUnsavedChanges()) {
                val builder = HintDialog.DialogBuilder(requireContext())
                builder.setHintText(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                builder.setPositiveButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                    DiscardListener(this)
                )
                builder.build().show()
            } else {
                popBackStack()
            }
        }

        // With nothing changed, save just closes the screen and makes no request.
        ClickBinder.bind(saveButton) {
            if (hasUnsavedChanges()) {
                // If subDevice is null the click does nothing and the screen stays open.
                val device = subDevice
                if (device != null) {
                    // The new string is set on a copy of the sub-device and handed to the
                    // presenter. Missing home or main device ids are passed as empty strings.
                    val params = device.copy()
                    params.weatherSensorCalibrationParam = buildCorrectionParam()
                    presenter.saveCalibrationParam(Business.mHome?.HID ?: "", mainDevice?.iotId ?: "", params)
                }
            } else {
                popBackStack()
            }
        }
        temperatureRow.setOnClickListener(ZoomOutClickListener(this, DEFAULT_INDEX))
        humidityLayout.setOnClickListener(HumidityClickListener(this, DEFAULT_INDEX))
        airPressureLayout.setOnClickListener(SettingsClickListener(this, DEFAULT_INDEX))
        // The backlight row passes 1 where the other three rows pass DEFAULT_INDEX.
        backlightLayout.setOnClickListener(BacklightClickListener(this, 1))

        tempPicker.setOnValueChangedListener(object : ValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                // Converts the wheel's decimal text into tenths. If the unit is neither 0 nor 1,
                // tempCorrection is left unchanged and only the texts refresh.
                when (Business.mHome?.temperatureUnit) {
                    0 -> {
                        // Example: "6.0" gives 60, then 60 * 1.8 = 108, which the next lines clamp
                        // to 100. That value later displays as 100 / 10 / 1.8 ≈ 5.6.
                        val temp = (newVal.toFloat() * 10).toInt()
                        tempCorrection = BigDecimal(temp * 1.8)
                            .setScale(0, RoundingMode.HALF_UP)
                            .toInt()
                        // Keeps the stored value within ±100 so it fits the signed byte written by
                        // toHexByte. This clamp is applied only on the unit-0 path.
                        if (tempCorrection > 100) tempCorrection = 100
                        if (tempCorrection < -100) tempCorrection = -100
                    }
                    1 -> {
                        // Example: "2.3" is stored as 23 with no rounding step.
                        tempCorrection = (newVal.toFloat() * 10).toInt()
                    }
                }
                // true means the wheel already shows the chosen value, so only the text views are
                // refreshed.
                updateValueDisplays(true)
            }
        })

        humidityPicker.setOnValueChangedListener(object : ValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                // The humidity wheel text must parse as an integer, or toInt throws.
                humidityCorrection = newVal.toInt()
                updateValueDisplays(true)
            }
        })

        airPressurePicker.setOnValueChangedListener(object : ValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                // Converts the wheel value back to the unit-0 integer. Any unit other than 0, 1 or
                // 2 leaves the field unchanged.
                when (Business.mHome?.airPressureUnit) {
                    0 -> {
                        airPressureCorrection = newVal.toInt()
                    }
                    1 -> {
                        // Example: "0.30" / 0.02953 ≈ 10.16, which rounds half-up to 10.
                        airPressureCorrection = BigDecimal(newVal.toFloat() / 0.02953)
                            .setScale(0, RoundingMode.HALF_UP)
                            .toInt()
                    }
                    2 -> {
                        // Example: "3" / 0.7500617 ≈ 4.0, which rounds to 4. The wheel text is
                        // parsed with toInt here, so it must be a whole number.
                        airPressureCorrection = BigDecimal(newVal.toInt() / 0.7500617)
                            .setScale(0, RoundingMode.HALF_UP)
                            .toInt()
                    }
                }
                updateValueDisplays(true)
            }
        })

        backlightPicker.setOnValueChangedListener(object : ValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                // Uses the temperature unit, the same conversion as tempPicker, but without the
                // ±100 clamp. Example: "-1.0" on unit 0 gives -10 * 1.8 = -18.
                when (Business.mHome?.temperatureUnit) {
                    0 -> {
                        val temp = (newVal.toFloat() * 10).toInt()
                        backlightCorrection = BigDecimal(temp * 1.8)
                            .setScale(0, RoundingMode.HALF_UP)
                            .toInt()
                    }
                    1 -> {
                        backlightCorrection = (newVal.toFloat() * 10).toInt()
                    }
                }
                updateValueDisplays(true)
            }
        })

        ClickBinder.bind(tempResetButton) {
            // Resetting sets the field to 0 and passes false, so the matching wheel is moved back
            // to its zero position as well.
            tempCorrection = DEFAULT_INDEX
            updateValueDisplays(false)
        }
        ClickBinder.bind(humidityResetButton) {
            humidityCorrection = DEFAULT_INDEX
            updateValueDisplays(false)
        }
        ClickBinder.bind(airPressureResetButton) {
            airPressureCorrection = DEFAULT_INDEX
            updateValueDisplays(false)
        }
        ClickBinder.bind(backlightResetButton) {
            backlightCorrection = DEFAULT_INDEX
            updateValueDisplays(false)
        }
    }

    /**
     * Runs before the views exist, so it only reads arguments and data. The four correction fields
     * it fills are what initViews later shows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceMid = requireArguments().getString("MID", "")
        // Reads "addr" with getInt, which falls back to 0 when absent and overwrites the field's
        // initial value of 1.
        address = requireArguments().getInt("addr")
        loadDevices()
        // A null home makes both comparisons false, which leaves the screen read-only.
        canEdit = Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1
        originalParam = subDevice?.weatherSensorCorrectionParam ?: "00000000"

        // An empty or shorter param is read as all zeros, and originalParam is set to the same
        // all-zero string so hasUnsavedChanges compares like with like.
        if (originalParam.length < 8) {
            originalParam = "00000000"
            correctionParam = "00000000"
        }
        // Strings of eight or more characters are parsed as-is. Only the first eight characters
        // are used by the substrings below.
        if (originalParam.length >= 8) {
            correctionParam = originalParam
        }

        // Four hex bytes: temperature, humidity, air pressure (signed) and backlight (0..36, stored negated)
        try {
            // Each pair is one two's-complement byte. Example: "fb" is 251, which is above 127,
            // giving -5, while "0a" stays 10.
            tempCorrection = correctionParam.substring(0, 2).toInt(16).let {
                if (it > 127) it - 256 else it
            }
            humidityCorrection = correctionParam.substring(2, 4).toInt(16).let {
                if (it > 127) it - 256 else it
            }
            airPressureCorrection = correctionParam.substring(4, 6).toInt(16).let {
                if (it > 127) it - 256 else it
            }
            backlightCorrection = correctionParam.substring(6, 8)
                .toInt(16)
                .let {
                    (if (it >= 0) minOf(it, 36) else 0) * -1
                }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    /**
     * Re-attaches the view to the presenter and reloads both devices. If the device has
     * disappeared while the screen was in the background, the activity is finished.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        loadDevices()
    }

    /**
     * Creates the presenter and binds every view. It relies on subDevice and the correction fields
     * having been set in onCreate.
     */
    override fun initViews() {
        presenter = DeviceCorrectionPresenter()
        presenter.view = this

        backButton = requireView().findViewById(R.id.btnBack)
        titleText = requireView().findViewById(R.id.tvTitle)
        saveButton = requireView().findViewById(R.id.btnSave)
        temperatureRow = requireView().findViewById(R.id.rlTemperature)
        tempCorrectionLabel = requireView().findViewById(R.id.tvTempCorrection)
        tempChevron = requireView().findViewById(R.id.ivChevron1)
        tempValueText = requireView().findViewById(R.id.tvTempValue)
        tempCorrectionLayout = requireView().findViewById(R.id.rlTempCorrection)
        tempPicker = requireView().findViewById(R.id.wpTempCorrection)
        tempUnitText = requireView().findViewById(R.id.tvTempUnit)
        humidityLayout = requireView().findViewById(R.id.rlHumidity)
        humidityLabel = requireView().findViewById(R.id.tvHumidity)
        humidityChevron = requireView().findViewById(R.id.ivChevron2)
        humidityValueText = requireView().findViewById(R.id.tvHumidityValue)
        humidityCorrectionLayout = requireView().findViewById(R.id.rlHumidityCorrection)
        humidityPicker = requireView().findViewById(R.id.wpHumidityCorrection)
        humidityUnitText = requireView().findViewById(R.id.tvHumidityUnit)
        airPressureContainer = requireView().findViewById(R.id.llAirPressure)
        airPressureLayout = requireView().findViewById(R.id.rlAirPressure)
        airPressureLabel = requireView().findViewById(R.id.tvAirPressure)
        airPressureChevron = requireView().findViewById(R.id.ivChevron3)
        airPressureValueText = requireView().findViewById(R.id.tvAirPressureValue)
        airPressureCorrectionLayout = requireView().findViewById(R.id.rlAirPressureCorrection)
        airPressurePicker = requireView().findViewById(R.id.wpAirPressureCorrection)
        airPressureUnitText = requireView().findViewById(R.id.tvAirPressureUnit)
        backlightContainer = requireView().findViewById(R.id.llBacklight)
        backlightLayout = requireView().findViewById(R.id.rlBacklight)
        backlightLabel = requireView().findViewById(R.id.tvBacklight)
        backlightChevron = requireView().findViewById(R.id.ivChevron4)
        backlightValueText = requireView().findViewById(R.id.tvBacklightValue)
        backlightCorrectionLayout = requireView().findViewById(R.id.rlBacklightCorrection)
        backlightPicker = requireView().findViewById(R.id.wpBacklightCorrection)
        backlightUnitText = requireView().findViewById(R.id.tvBacklightUnit)
        hintText = requireView().findViewById(R.id.tvHint)
        tempResetButton = requireView().findViewById(R.id.btnTempReset)
        humidityResetButton = requireView().findViewById(R.id.btnHumidityReset)
        airPressureResetButton = requireView().findViewById(R.id.btnAirPressureReset)
        backlightResetButton = requireView().findViewById(R.id.btnBacklightReset)

        val context = requireContext()
        // One SRC_IN filter tints all four reset icons with the same theme colour.
        val colorFilter = PorterDuffColorFilter(
            ThemeColors.getColor(context, 1),
            PorterDuff.Mode.SRC_IN
        )
        tempResetButton.colorFilter = colorFilter
        humidityResetButton.colorFilter = colorFilter
        airPressureResetButton.colorFilter = colorFilter
        backlightResetButton.colorFilter = colorFilter

        titleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_CORRECTION)
        tempCorrectionLabel.text = TextManager.TextLookup.getText(StringKey.DEVICE_TEMPERATURE_CORRECTION)
        humidityLabel.text = TextManager.TextLookup.getText(StringKey.DEVICE_HUMIDITY_CORRECTION)
        airPressureLabel.text = TextManager.TextLookup.getText(StringKey.DEVICE_AIR_PRESSURE_CORRECTION)
        backlightLabel.text = TextManager.TextLookup.getText(StringKey.DEVICE_BACKLIGHT_COMPENSATION)
        hintText.text = TextManager.TextLookup.getText(StringKey.CORRECTION_SETTINGS_HINT)

        // Hides rows by product code. The air-pressure-optional product loses the air-pressure row
        // only when the sub-device reports sensorAirPressureFunc as false.
        val sensorType = subDevice?.pCode
        if (sensorType == ProductCodes.NO_AIR_PRESSURE_A.code || sensorType == ProductCodes.NO_AIR_PRESSURE_B.code) {
            airPressureContainer.visibility = View.GONE
        } else if (sensorType == ProductCodes.NO_AIR_PRESSURE_AND_BACKLIGHT.code) {
            airPressureContainer.visibility = View.GONE
            backlightContainer.visibility = View.GONE
        } else if (sensorType == ProductCodes.AIR_PRESSURE_OPTIONAL.code && subDevice?.sensorAirPressureFunc == false) {
            airPressureContainer.visibility = View.GONE
        }

        // Any temperature unit other than 0, including a null home, is labelled Fahrenheit.
        tempUnit = if (Business.mHome?.temperatureUnit == 0) {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        } else {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        }
        tempUnitText.text = tempUnit
        humidityUnitText.text = "%"
        backlightUnitText.text = tempUnit
        // Unit 0 keeps only the text before the first "/" of the Pa label. Any unit other than 0
        // or 2 falls back to the inHg label.
        airPressureUnit = when (Business.mHome?.airPressureUnit) {
            0 -> TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
                .split("/")[0]
            2 -> TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
            else -> TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
        }
        airPressureUnitText.text = airPressureUnit

        // The temperature and backlight wheels are built with start values that depend on the
        // temperature unit. The air-pressure wheel is built for the home's air-pressure unit.
        val tempStart = if (Business.mHome?.temperatureUnit == 0) 112 else 200
        WheelPicker.bindAdapter(tempPicker, TempFormatter(tempStart))
        WheelPicker.bindAdapter(airPressurePicker, AirPressureFormatter(Business.mHome?.airPressureUnit ?: DEFAULT_INDEX))
        WheelPicker.bindAdapter(humidityPicker, HumidityFormatter(DEFAULT_INDEX))
        val backlightStart = if (Business.mHome?.temperatureUnit == 0) -20 else -36
        WheelPicker.bindAdapter(backlightPicker, BacklightFormatter(backlightStart))

        // Read-only users keep the value texts but lose the pickers, the save button and the
        // visible chevrons.
        if (!canEdit) {
            tempCorrectionLayout.visibility = View.GONE
            tempChevron.setImageResource(R.mipmap.img_chevron)
            humidityCorrectionLayout.visibility = View.GONE
            humidityChevron.setImageResource(R.mipmap.img_chevron)
            airPressureCorrectionLayout.visibility = View.GONE
            airPressureChevron.setImageResource(R.mipmap.img_chevron)
            backlightCorrectionLayout.visibility = View.GONE
            backlightChevron.setImageResource(R.mipmap.img_chevron)
            saveButton.visibility = View.GONE
            tempChevron.visibility = View.INVISIBLE
            humidityChevron.visibility = View.INVISIBLE
            airPressureChevron.visibility = View.INVISIBLE
            backlightChevron.visibility = View.INVISIBLE
        }
        // false pushes the values decoded in onCreate into each wheel as well as the texts.
        updateValueDisplays(false)
    }

    /**
     * The sub-device is only looked up when the main device exists. Either lookup failing finishes
     * the hosting activity.
     */
    private fun loadDevices() {
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
        } else {
            subDevice = Business.getSubDevice(deviceMid, address)
            if (subDevice == null) {
                ActivityUtils.findActivity(this)?.finish()
            }
        }
    }

    /**
     * Concatenates four two-digit lowercase hex bytes in the order onCreate reads them. Example:
     * temp -5, humidity 10, pressure 0 and backlight -20 give "fb0a0014".
     */
    private fun buildCorrectionParam(): String {
        val tempHex = toHexByte(tempCorrection)
        val humidityHex = toHexByte(humidityCorrection)
        val airPressureHex = toHexByte(airPressureCorrection)
        val backlightHex = toHexByte(abs(backlightCorrection))
        return tempHex + humidityHex + airPressureHex + backlightHex
    }

    /**
     * Masks to the low eight bits, so negatives wrap. -5 becomes 251, written "fb", while 10
     * becomes "a" and is padded to "0a". Values beyond a byte silently lose their high bits.
     */
    private fun toHexByte(value: Int): String {
        val hex = Integer.toHexString(value and 255)
        return if (hex.length == 1) "0$hex" else hex
    }

    /**
     * Converts each stored integer to display text and, unless fromPicker is true, also sets the
     * matching wheel so it matches the stored field.
     */
    private fun updateValueDisplays(fromPicker: Boolean) {
        val home = Business.mHome
        when (home?.temperatureUnit) {
            0 -> {
                // Example: 27 / 10 / 1.8 = 1.5, shown as "+1.5" with the Celsius label.
                val celsius = BigDecimal(tempCorrection / 10.0 / 1.8).setScale(1, RoundingMode.HALF_UP).toString()
                // Non-negative values get an explicit "+". Negative values already carry "-" from
                // the number.
                tempValueText.text = if (tempCorrection >= 0) "+$celsius$tempUnit" else "$celsius$tempUnit"
                if (!fromPicker) tempPicker.setValue(celsius)
            }
            1 -> {
                val fahrenheit = BigDecimal(tempCorrection / 10.0).setScale(1, RoundingMode.HALF_UP).toString()
                tempValueText.text = if (tempCorrection >= 0) "+$fahrenheit$tempUnit" else "$fahrenheit$tempUnit"
                if (!fromPicker) tempPicker.setValue(fahrenheit)
            }
        }

        humidityValueText.text = if (humidityCorrection >= 0) "+$humidityCorrection%" else "$humidityCorrection%"
        if (!fromPicker) humidityPicker.setValue(humidityCorrection.toString())

        when (home?.airPressureUnit) {
            0 -> {
                val pa = airPressureCorrection.toString()
                airPressureValueText.text = if (airPressureCorrection >= 0) "+$pa$airPressureUnit" else "$pa$airPressureUnit"
                if (!fromPicker) airPressurePicker.setValue(pa)
            }
            1 -> {
                // Display uses 0.02953 and clamps to ±1.44. For example, 10 gives 0.30, shown as
                // "+0.3" from the Float, while the picker gets "0.30".
                var inHg = BigDecimal(airPressureCorrection * 0.02953).setScale(2, RoundingMode.HALF_UP).toFloat()
                if (inHg > 1.44f) inHg = 1.44f else if (inHg < -1.44f) inHg = -1.44f
                val inHgStr = BigDecimal(inHg.toDouble()).setScale(2, RoundingMode.HALF_UP).toString()
                airPressureValueText.text = if (airPressureCorrection >= 0) "+$inHg$airPressureUnit" else "$inHg$airPressureUnit"
                if (!fromPicker) airPressurePicker.setValue(inHgStr)
            }
            2 -> {
                // Example: 50 * 0.7500617 ≈ 37.5, which rounds to 38 and is then clamped to 37 for
                // both the text and the wheel.
                val mmHg = BigDecimal(airPressureCorrection * 0.7500617).setScale(0, RoundingMode.HALF_UP).toInt()
                val adjusted = if (mmHg > 37) 37 else if (mmHg < -37) -37 else mmHg
                airPressureValueText.text = if (airPressureCorrection >= 0) "+$adjusted$airPressureUnit" else "$adjusted$airPressureUnit"
                if (!fromPicker) airPressurePicker.setValue(adjusted.toString())
            }
        }

        // Backlight values are zero or negative, so no "+" prefix is added. Example: -18 on unit 0
        // gives -18 / 10 / 1.8 = -1.0.
        when (home?.temperatureUnit) {
            0 -> {
                val suffix = BigDecimal(backlightCorrection / 10.0 / 1.8).setScale(1, RoundingMode.HALF_UP).toString()
                backlightValueText.text = "$suffix$tempUnit"
                if (!fromPicker) backlightPicker.setValue(suffix)
            }
            1 -> {
                val value = BigDecimal(backlightCorrection / 10.0).setScale(1, RoundingMode.HALF_UP).toString()
                backlightValueText.text = "$value$tempUnit"
                if (!fromPicker) backlightPicker.setValue(value)
            }
        }
    }

    /**
     * Unlike the back key and back button, this path pops without checking for unsaved changes.
     */
    override fun onBack() {
        popBackStack()
    }

    /**
     * Compares the exact strings, so any difference in length or letter case from the stored
     * original counts as a change.
     */
    private fun hasUnsavedChanges(): Boolean {
        return originalParam != buildCorrectionParam()
    }

}
