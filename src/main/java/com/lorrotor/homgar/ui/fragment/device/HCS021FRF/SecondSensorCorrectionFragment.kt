/*
 * Lets a user view and adjust two calibration offsets for one sub device, temperature and
 * illumination, and save them through the presenter. onCreate reads the main device id and the sub
 * address from the arguments and looks both devices up in Business. It copies the sub device's
 * stored offsets into a baseline pair and a working pair. initView binds the views and paints the
 * working values, and initData wires the pickers, reset buttons, save and back. Pickers and resets
 * change only the working pair and then call updateDisplay, so hasChanges can compare it against
 * the fixed baseline; saving sends an edited copy of the sub device.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS021FRF

import android.graphics.ColorFilter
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
import app.activity.ReactViewUtils
import app.device.SecondSensorCorrectionPresenter
import app.device.mvp.SecondSensorCorrectionView
import app.dialog.MiscUtils
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ScaledOffsetFormat
import app.ui.adapter.TenthStepRange
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.ui.listener.ClickDispatcher
import wheel.OnValueChangedListener
import java.math.BigDecimal
import listener.MultiClickListener
import listener.bindClick
import theme.ThemeColors

class SecondSensorCorrectionFragment : BaseMvpFragment<SecondSensorCorrectionPresenter>(), SecondSensorCorrectionView {

    private lateinit var backButton: ImageButton
    private lateinit var titleText: TextView
    private lateinit var saveButton: ImageButton
    lateinit var temperatureLayout: RelativeLayout
    private lateinit var temperatureLabel: TextView
    lateinit var temperatureChevron: ImageView
    private lateinit var temperatureValue: TextView
    lateinit var temperaturePickerLayout: RelativeLayout
    private lateinit var temperaturePicker: WheelPicker
    private lateinit var temperatureUnit: TextView
    private lateinit var illuminationLayout: RelativeLayout
    private lateinit var illuminationLabel: TextView
    lateinit var illuminationChevron: ImageView
    private lateinit var illuminationValue: TextView
    lateinit var illuminationPickerLayout: RelativeLayout
    private lateinit var illuminationPicker: WheelPicker
    private lateinit var illuminationUnit: TextView
    private lateinit var temperatureResetButton: ImageButton
    private lateinit var illuminationResetButton: ImageButton
    private lateinit var hintText: TextView
    /**
     * mainDevice and subDevice are refreshed by loadDevices in onCreate and onResume.
     * saveCorrection needs both the sub device and the main device's iotId.
     */
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    /**
     * Set in onCreate by the same owner-or-rightCode rule that updateDisplay uses to show the save
     * button and chevrons.
     */
    @JvmField var canEdit = false
    /**
     * Baseline offsets as loaded in onCreate and never changed afterwards, so hasChanges stays
     * true after a save request until the screen closes.
     */
    private var originalIllumination = 0
    private var originalTemperature = 0
    /**
     * Working offsets, edited by the pickers and reset buttons. Illumination is in whole percent;
     * temperature is in tenths of a Fahrenheit degree, whichever unit the home displays.
     */
    private var illuminationCorrection = 0
    private var temperatureCorrection = 0
    private var mainDeviceId = ""
    /**
     * Replaced in onCreate by the "addr" argument.
     */
    private var subDeviceAddress = 1
    private var temperatureUnitText = ""

    /**
     * Returning true consumes the back key in both branches, while false lets other keys through.
     * With unsaved edits, a dialog offers discard (close) or save.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!this.hasChanges()) {
                popBackStack()
            } else {
                val dialog = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(
                    TextManager.Companion,
                    StringKey.SAVE_HINT,
                    dialog
                )
                dialog.setCancelListener(
                    TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) {
                    it.dismiss()
                    popBackStack()
                }
                dialog.setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_SAVE_TEXT)
                ) {
                    // saveCorrection pops the screen itself when nothing changed; otherwise it
                    // leaves closing to onSaved.
                    saveCorrection(this)
                }
                dialog.fitHintGravity(false).show()
            }
            return true
        }
        return false
    }

    override fun initData() {
        // Same unsaved-changes check as onKeyDown, but the dialog actions are supplied as separate
        // listener objects.
        backButton.bindClick({
            if (!this.hasChanges()) {
                popBackStack()
            } else {
                val dialog = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(
                    TextManager.Companion,
                    StringKey.SAVE_HINT,
                    dialog
                )
                dialog.setCancelListener(
                    TextManager.getText(StringKey.BUTTON_DISCARD_TEXT),
                    SensorCorrectionPopAction(this)
                )
                dialog.setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_SAVE_TEXT),
                    SensorCorrectionResetAction(this)
                )
                dialog.fitHintGravity(false).show()
            }
        })
        saveButton.bindClick({
            saveCorrection(this)
        })
        temperatureLayout.setOnClickListener(ClickDispatcher(this, 0))
        illuminationLayout.setOnClickListener(MultiClickListener(this, 1))
        temperaturePicker.setOnValueChangedListener(object : OnValueChangedListener {
            override fun onValueChanged(wheelPicker: WheelPicker, oldValue: String, newValue: String) {
                // Unit 0 is treated as Celsius, matching initView's unit text, and unit 1 stores
                // the picker value directly. Any other value, or a missing home, leaves the offset
                // unchanged.
                val temperatureUnit = Business.mHome?.temperatureUnit
                if (temperatureUnit == null || temperatureUnit != 0) {
                    if (temperatureUnit != null && temperatureUnit == 1) {
                        // The picker shows degrees with one decimal, so 1.5 becomes 15 tenths.
                        temperatureCorrection = (newValue.toFloat() * 10).toInt()
                    }
                } else {
                    // Celsius input is stored as a Fahrenheit offset in tenths
                    temperatureCorrection = BigDecimal((newValue.toFloat() * 10).toInt() * 1.8).setScale(0, BigDecimal.ROUND_HALF_UP).toInt()
                    // Example: picker 2.5 gives 25 tenths of °C, and 25 × 1.8 stores 45 (4.5°F).
                    // The result is held within ±100, which is ±10.0°F and displays back as about
                    // ±5.6°C.
                    if (temperatureCorrection > 100) {
                        temperatureCorrection = 100
                    }
                    if (temperatureCorrection < -100) {
                        temperatureCorrection = -100
                    }
                }
                // true keeps updateDisplay from writing back into the picker that just produced
                // this value.
                updateDisplay(true)
            }
        })
        illuminationPicker.setOnValueChangedListener(object : OnValueChangedListener {
            override fun onValueChanged(wheelPicker: WheelPicker, oldValue: String, newValue: String) {
                // Illumination picker values are whole-percent strings.
                illuminationCorrection = newValue.toInt()
                updateDisplay(true)
            }
        })
        // Resets pass false so that the picker wheel itself also returns to 0.
        illuminationResetButton.bindClick({
            illuminationCorrection = 0
            updateDisplay(false)
        })
        temperatureResetButton.bindClick({
            temperatureCorrection = 0
            updateDisplay(false)
        })
    }

    /**
     * Runs with the offsets that onCreate loaded, since its last step paints them through
     * updateDisplay(false).
     */
    override fun initView() {
        presenter = SecondSensorCorrectionPresenter()
        presenter.view = this
        backButton = requireView().findViewById(R.id.btnBack)
        titleText = requireView().findViewById(R.id.tvTitle)
        saveButton = requireView().findViewById(R.id.btnSave)
        val tempTop = requireView().findViewById<LinearLayout>(R.id.llTemperature)
        temperatureLayout = requireView().findViewById(R.id.rlTemperature)
        temperatureLabel = requireView().findViewById(R.id.tvTempCorrection)
        temperatureChevron = requireView().findViewById(R.id.ivChevron1)
        temperatureValue = requireView().findViewById(R.id.tvTempValue)
        temperaturePickerLayout = requireView().findViewById(R.id.rlTempCorrection)
        temperaturePicker = requireView().findViewById(R.id.wpTempCorrection)
        temperatureUnit = requireView().findViewById(R.id.tvTempUnit)
        val illuminationTop = requireView().findViewById<LinearLayout>(R.id.llIllumination)
        illuminationLayout = requireView().findViewById(R.id.rlIllumination)
        illuminationLabel = requireView().findViewById(R.id.tvIllumination)
        illuminationChevron = requireView().findViewById(R.id.ivChevron2)
        illuminationValue = requireView().findViewById(R.id.tvIlluminationValue)
        illuminationPickerLayout = requireView().findViewById(R.id.rlIlluminationCorrection)
        illuminationPicker = requireView().findViewById(R.id.wpIlluminationCorrection)
        illuminationUnit = requireView().findViewById(R.id.tvIlluminationUnit)
        temperatureResetButton = requireView().findViewById(R.id.btnTempReset)
        illuminationResetButton = requireView().findViewById(R.id.btnIlluminationReset)
        hintText = requireView().findViewById(R.id.tvHint)
        // Both reset icons are tinted with theme colour index 1 using SRC_IN, which keeps each
        // icon's shape and replaces its colour.
        val green = ThemeColors.getColor(appContext, 1)
        val colorFilter: ColorFilter = PorterDuffColorFilter(green, PorterDuff.Mode.SRC_IN)
        temperatureResetButton.setColorFilter(colorFilter)
        illuminationResetButton.setColorFilter(colorFilter)
        setTextFromResult(TextManager.Companion, StringKey.DEVICE_CORRECTION, titleText)
        temperatureLabel.setText(TextManager.getText(StringKey.DEVICE_TEMPERATURE_CORRECTION))
        illuminationLabel.setText(TextManager.getText(StringKey.DEVICE_ILLUMINATION_CORRECTION))
        hintText.setText(TextManager.getText(StringKey.CORRECTION_SETTINGS_HINT))
        val tempUnit = Business.mHome
        // The range formatter's argument depends on the unit: one value for Celsius (unit 0) and
        // another for every other case, including a missing home.
        val tempUnitValue = if (tempUnit != null && tempUnit.temperatureUnit == 0) 112 else 200
        val tempFormat = TenthStepRange(tempUnitValue)
        WheelPicker.setFormatter(temperaturePicker, tempFormat)
        val illuminationFormat = ScaledOffsetFormat(0)
        WheelPicker.setFormatter(illuminationPicker, illuminationFormat)
        val tempUnitTextSelected = Business.mHome
        val isCelsius = tempUnitTextSelected != null && tempUnitTextSelected.temperatureUnit == 0
        // Cached because updateDisplay appends it to every temperature reading.
        temperatureUnitText = if (isCelsius) {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        } else {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        }
        temperatureUnit.text = temperatureUnitText
        illuminationUnit.text = "%"
        updateDisplay(false)
    }

    /**
     * Finishes the hosting activity if either device cannot be found; the early return skips the
     * sub lookup when the main device is missing. Working offsets are not touched here, so edits
     * in progress survive the reload in onResume.
     */
    private fun loadDevices() {
        mainDevice = Business.getMainDevice(mainDeviceId)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mainDeviceId, subDeviceAddress)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
    }

    /**
     * Refreshes the permission-dependent controls and both value labels from the working offsets.
     * Passing false also moves the wheels to those values, while true leaves them alone for calls
     * that come from a wheel.
     */
    private fun updateDisplay(updatePickers: Boolean) {
        val isOwner = Business.mHome?.owner == 1
        // Editing controls appear only for the owner (owner == 1) or when rightCode == 1; everyone
        // else sees read-only values.
        if (!isOwner && Business.mHome?.rightCode != 1) {
            saveButton.visibility = View.GONE
            temperatureChevron.visibility = View.INVISIBLE
            illuminationChevron.visibility = View.INVISIBLE
        } else {
            saveButton.visibility = View.VISIBLE
            temperatureChevron.visibility = View.VISIBLE
            illuminationChevron.visibility = View.VISIBLE
        }
        // For example, 5 shows "+5%" and -3 shows "-3%".
        illuminationValue.setText(if (illuminationCorrection >= 0) "+$illuminationCorrection%" else "$illuminationCorrection%")
        if (!updatePickers) {
            illuminationPicker.value = illuminationCorrection.toString()
        }
        // Negative numbers already carry their minus sign, so only non-negative values get a
        // prefix.
        val sign = if (temperatureCorrection >= 0) "+" else ""
        // For a unit other than 0 or 1, the temperature label and picker are left as they are.
        when (Business.mHome?.temperatureUnit) {
            0 -> {
                // Converts the stored Fahrenheit tenths back to Celsius: 45 / 10 / 1.8 = 2.5,
                // rounded half-up to one decimal.
                val displayValue = BigDecimal(temperatureCorrection / 10.0 / 1.8).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                temperatureValue.text = "$sign$displayValue$temperatureUnitText"
                if (!updatePickers) {
                    temperaturePicker.value = displayValue
                }
            }
            1 -> {
                // Fahrenheit display is the stored tenths divided by ten, so -15 becomes -1.5.
                val displayValue = BigDecimal(temperatureCorrection / 10.0).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                temperatureValue.text = "$sign$displayValue$temperatureUnitText"
                if (!updatePickers) {
                    temperaturePicker.value = displayValue
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getString falls back to the given default, and getInt yields 0 when "addr" is absent.
        mainDeviceId = requireArguments().getString("MID", "")
        subDeviceAddress = requireArguments().getInt("addr")
        loadDevices()
        val isOwner = Business.mHome?.owner == 1
        val canAdminArg = isOwner || Business.mHome?.rightCode == 1
        canEdit = canAdminArg
        // A missing sub device falls back to 0 for both the baseline and the working value, so the
        // screen starts with no changes.
        val illuminationArg = subDevice?.soilAttentionCorrectionValue ?: 0
        originalIllumination = illuminationArg
        illuminationCorrection = illuminationArg
        val temperatureArg = subDevice?.soilTemperatureCorrectionValue ?: 0
        originalTemperature = temperatureArg
        temperatureCorrection = temperatureArg
    }

    override fun onResume() {
        super.onResume()
        // Reattaches this view to the presenter and refreshes the device lookups each time the
        // screen returns.
        presenter.view = this
        loadDevices()
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_second_sensor_correction
    }

    /**
     * Setting an offset back to its original value clears the change.
     */
    private fun hasChanges(): Boolean {
        return originalIllumination != illuminationCorrection || originalTemperature != temperatureCorrection
    }

    /**
     * Implements the view's saved callback by leaving the screen.
     */
    override fun onSaved() {
        popBackStack()
    }

    companion object {

        /**
         * Pops immediately when nothing changed. Otherwise it writes both working offsets onto
         * device.copy() and passes that copy's param and the copy itself to setSubDeviceParam,
         * along with the home's hid and the main device's iotId. If the sub device, hid or iotId
         * is missing, it returns without saving or closing.
         */
        @JvmStatic
        fun saveCorrection(fragment: SecondSensorCorrectionFragment) {
            if (!fragment.hasChanges()) {
                fragment.popBackStack()
            } else {
                val device = fragment.subDevice
                if (device != null) {
                    val client = device.copy()
                    client.setSoilAttentionCorrectionValue(fragment.illuminationCorrection)
                    client.setSoilTemperatureCorrectionValue(fragment.temperatureCorrection)
                    val presenter = fragment.presenter
                    val hid = Business.mHome?.hid ?: return
                    val iotId = fragment.mainDevice?.iotId ?: return
                    presenter.setSubDeviceParam(
                        hid,
                        iotId,
                        client.param,
                        client
                    )
                }
            }
        }
    }
}
