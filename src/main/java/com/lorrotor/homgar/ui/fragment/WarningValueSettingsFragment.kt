/*
 * Lets a user view and edit one sensor's warning thresholds and the custom texts shown for those
 * warnings. The "type" argument picks one of three modes: high and low temperature, high and low
 * humidity, or a single freeze value. onCreate looks up the main and sub device in Business,
 * parses the stored thresholds into originalBean and a working copy editedBean, and chooses the
 * alert codes and texts for the mode; initView then sizes the slider and fills the inputs from
 * those fields, so it needs onCreate to have run first. The slider, the plus and minus buttons and
 * the text watchers keep lowValue, highValue, text1 and text2 current. Saving writes those into
 * editedBean, validates them and sends a JSON request through the presenter's api.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.request.WarningSettingsRequest
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.WarningBean
import com.lorrotor.homgar.bean.WarningTextBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.IntervalSlideView
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.google.gson.Gson

import common.HwUtils
import com.lorrotor.homgar.utils.ToastUtils
import constant.AlertType
import product.ProductCodes
import contract.WarningValueSettingsView
import listener.setOnSingleClickListener
import filter.NameInputFilter
import presenter.PresenterErrorConsumer
import presenter.WarningSettingsConsumer
import presenter.WarningValueSettingsPresenter
import app.text.Logger
import text.StringKey
import app.text.TextManager

import java.math.BigDecimal

import okhttp3.MediaType
import okhttp3.RequestBody

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 传感器预警值设置页
 */
class WarningValueSettingsFragment : BaseMvpFragment<WarningValueSettingsPresenter>(),
    WarningValueSettingsView {
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle1: TextView
    private lateinit var tvSubTitle2: TextView
    private lateinit var intervalSlideView: IntervalSlideView
    private lateinit var llLowValue: LinearLayout
    private lateinit var tvHighHint: TextView
    private lateinit var btnHighReduce: Button
    private lateinit var btnHighPlus: Button
    private lateinit var tvLowHint: TextView
    private lateinit var btnLowReduce: Button
    private lateinit var btnLowPlus: Button
    private lateinit var btnSave: ImageButton
    private lateinit var tvWarningTitle1: TextView
    private lateinit var etWarning1: EditText
    private lateinit var warning2: RelativeLayout
    private lateinit var tvWarningTitle2: TextView
    private lateinit var etWarning2: EditText
    /**
     * Main device id, read from the "MID" argument; it stays empty when the argument is absent.
     */
    private var deviceId: String = ""
    /**
     * Sub device address from the "addr" argument; with deviceId it locates the sub device in
     * onCreate and again in checkDevices.
     */
    private var deviceAddr: Int = 1
    /**
     * When either device lookup returns null, onCreate finishes the host activity and skips the
     * rest of the setup.
     */
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    /**
     * Unit label that replaces "[unit]" in the hint texts; initView sets it per mode and
     * temperature unit.
     */
    private var unitText = ""
    /**
     * Slider bounds for the current mode, in display units, set by initView.
     */
    private var minValue = 0f
    private var maxValue = 0f
    /**
     * Decimal places used when values are printed in the hints: 1 for temperature and freeze, 0
     * for humidity.
     */
    private var scale = 0
    /**
     * Current slider values in display units. The slider listener updates them and isValueChanged
     * copies them into editedBean; freeze mode uses only lowValue.
     */
    private var lowValue = 0f
    private var highValue = 0f
    /**
     * One of the companion constants, taken from the "type" argument.
     */
    private var warningType = 0
    /**
     * Thresholds as loaded from the device. They are not edited here, so comparing them with
     * editedBean shows what the user changed.
     */
    private var originalBean: WarningBean = WarningBean()
    private var editedBean: WarningBean = originalBean.copy()
    /**
     * Whether the current home user may change settings; when false the inputs are disabled and
     * the save button is hidden.
     */
    private var editable = false
    /**
     * Alert codes of the first and second text field; warningCode2 stays 0 in freeze mode, which
     * has a single field.
     */
    private var warningCode1 = 0
    private var warningCode2 = 0
    /**
     * Live contents of the two text fields, kept by the text watchers and compared with the sub
     * device's stored texts.
     */
    private var text1 = ""
    private var text2 = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws when the fragment was created without arguments, so "MID",
        // "addr" and "type" are expected to be set by whoever opens it.
        deviceId = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr")
        warningType = requireArguments().getInt("type")
        mainDevice = Business.getMainDevice(deviceId)
        // Without a main device the page cannot work, so the host activity is closed; the same
        // applies below to a missing sub device.
        if (mainDevice == null)
            HwUtils.getActivity(this)?.finish()
        else {
            subDevice = Business.getSubDevice(deviceId, deviceAddr)
            if (subDevice == null)
                HwUtils.getActivity(this)?.finish()
            else {
                // Editing is allowed when the home reports owner == 1 or rightCode == 1; a null
                // home gives false.
                editable =
                    (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                val origin = subDevice?.param
                // The param string is split on commas, and its fourth field (index 3) holds the
                // warning settings. With a null or empty string, or fewer than four fields, the
                // default WarningBean stays in both originalBean and editedBean.
                if (!origin.isNullOrEmpty()) {
                    origin.split(",").let {
                        if (it.size > 3) {
                            val paramStr = it[3]
                            originalBean = WarningBean.getWarningBeanByParam(paramStr)
                            editedBean = originalBean.copy()
                        }
                    }
                }
                when (warningType) {
                    HIGH_LOW_TEMP -> {
                        scale = 1
                        // Stored temperatures are clamped to the model's range, so the slider
                        // never starts outside the bounds initView gives it.
                        lowValue = clampTemp(editedBean.displayLowTemp)
                        highValue = clampTemp(editedBean.displayHighTemp)
                        warningCode1 = AlertType.TEMPERATURE_HIGH.alertValue
                        warningCode2 = AlertType.TEMPERATURE_LOW.alertValue
                        text1 =
                            subDevice?.getWarningTextByCode(warningCode1)
                                ?: ""
                        text2 =
                            subDevice?.getWarningTextByCode(AlertType.TEMPERATURE_LOW.alertValue)
                                ?: ""
                    }
                    HIGH_LOW_HUM -> {
                        scale = 0
                        // Humidity is not clamped here; initView sets the slider range to 1–99.
                        lowValue = editedBean.lowHumidity
                        highValue = editedBean.highHumidity
                        warningCode1 = AlertType.HUMIDITY_HIGH.alertValue
                        warningCode2 = AlertType.HUMIDITY_LOW.alertValue
                        text1 =
                            subDevice?.getWarningTextByCode(warningCode1)
                                ?: ""
                        text2 =
                            subDevice?.getWarningTextByCode(AlertType.HUMIDITY_LOW.alertValue)
                                ?: ""
                    }
                    FORSTEN -> {
                        scale = 1
                        // Freeze mode has one value and one text, so highValue, warningCode2 and
                        // text2 keep their defaults.
                        lowValue = editedBean.displayFreezeTemp
                        warningCode1 = AlertType.FORSTEN.alertValue
                        text1 = subDevice?.getWarningTextByCode(warningCode1) ?: ""
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Values of the "type" argument. The save handler tests HIGH_LOW_TEMP..HIGH_LOW_HUM as a
     * range, so those two constants must stay adjacent numbers.
     */
    companion object {
        //高低温预警
        const val HIGH_LOW_TEMP = 0

        //高低湿预警
        const val HIGH_LOW_HUM = 1

        //防冻值预警
        const val FORSTEN = 2
    }

    /**
     * When an UPDATE_HOME_FRAGMENT event targets "multi", the host activity is closed once the
     * running animation has finished.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (msg.target == "multi" && msg.action == Action.UPDATE_HOME_FRAGMENT) {
            runAfterAnimation {
                HwUtils.getActivity(this)?.finish()
            }
        }
    }

    /**
     * Re-attaches the view to the presenter and re-checks the devices, so returning to this page
     * after the device was removed elsewhere closes it.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        checkDevices()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_warning_value_settings
    }

    override fun initView() {
        // The presenter is created here rather than in onCreate; every later presenter call,
        // including those in onResume and the save handler, relies on this assignment.
        presenter = WarningValueSettingsPresenter()
        presenter.view = this
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvSubTitle1 = requireView().findViewById(R.id.tvSubTitle1)
        tvSubTitle2 = requireView().findViewById(R.id.tvSubTitle2)
        intervalSlideView = requireView().findViewById(R.id.intervalSlideView)
        val llHighValue = requireView().findViewById<LinearLayout>(R.id.llHighValue)
        llLowValue = requireView().findViewById(R.id.llLowValue)
        tvHighHint = requireView().findViewById(R.id.tvHighHint)
        btnHighReduce = requireView().findViewById(R.id.btnHighReduce)
        btnHighPlus = requireView().findViewById(R.id.btnHighPlus)
        tvLowHint = requireView().findViewById(R.id.tvLowHint)
        btnLowReduce = requireView().findViewById(R.id.btnLowReduce)
        btnLowPlus = requireView().findViewById(R.id.btnLowPlus)
        btnSave = requireView().findViewById(R.id.btnSave)
        val warning1 = requireView().findViewById<RelativeLayout>(R.id.warning1)
        val ivWarning1 = requireView().findViewById<ImageView>(R.id.ivWarning1)
        tvWarningTitle1 = requireView().findViewById(R.id.tvWarningTitle1)
        etWarning1 = requireView().findViewById(R.id.etWarning1)
        warning2 = requireView().findViewById(R.id.warning2)
        val ivWarning2 = requireView().findViewById<ImageView>(R.id.ivWarning2)
        tvWarningTitle2 = requireView().findViewById(R.id.tvWarningTitle2)
        etWarning2 = requireView().findViewById(R.id.etWarning2)
        tvSubTitle2.text = TextManager.TextLookup.getText(StringKey.SENSOR_SET_WARNING_TEXT)
        // Both text fields get the same NameInputFilter, so any restriction it applies to typed
        // text holds for every warning text.
        etWarning1.filters = arrayOf<InputFilter>(NameInputFilter())
        etWarning2.filters = arrayOf<InputFilter>(NameInputFilter())
        tvTitle.marqueeRepeatLimit = 1
        // The same two drawables are shared by the low and high buttons.
        val drawableReduce = ContextCompat.getDrawable(requireContext(), R.mipmap.btn_reduce)
        val drawablePlus = ContextCompat.getDrawable(requireContext(), R.mipmap.btn_plus)
        btnLowReduce.background = drawableReduce
        btnLowPlus.background = drawablePlus
        btnHighReduce.background = drawableReduce
        btnHighPlus.background = drawablePlus
        when (warningType) {
            HIGH_LOW_TEMP -> {
                intervalSlideView.setViewMode(0)
                intervalSlideView.setScale(scale)
                // A temperatureUnit of 0 selects Celsius; any other value or a null home selects
                // Fahrenheit.
                val isCelsius = Business.mHome?.temperatureUnit == 0
                val modelCode = subDevice?.modelCode
                if (isCelsius) {
                    // Bounds per sensor model. They repeat the limits in clampTemp, which already
                    // clamped lowValue and highValue in onCreate, so both places must change
                    // together. For example, model TEMP_SENSOR_MINUS_9_9_TO_50 gets -9.9 to 50.
                    minValue = when (modelCode) {
                        ProductCodes.TEMP_SENSOR_MINUS_40_TO_60.code -> -40f
                        ProductCodes.TEMP_SENSOR_MINUS_9_9_TO_49_9.code -> -9.9f
                        ProductCodes.TEMP_SENSOR_MINUS_9_9_TO_50.code -> -9.9f
                        else -> -20f
                    }
                    maxValue = when (modelCode) {
                        ProductCodes.TEMP_SENSOR_MINUS_40_TO_60.code -> 60f
                        ProductCodes.TEMP_SENSOR_MINUS_9_9_TO_49_9.code -> 49.9f
                        ProductCodes.TEMP_SENSOR_MINUS_9_9_TO_50.code -> 50f
                        else -> 60f
                    }
                    unitText = TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
                    intervalSlideView.setRange(
                        minValue,
                        maxValue,
                        lowValue,
                        highValue
                    )
                    intervalSlideView.setUnitText(unitText)
                } else {
                    // The Fahrenheit bounds are the Celsius ones converted; for example, 50 °C
                    // gives 122 °F, and -9.9 °C gives about 14.18 °F, rounded to 14.2.
                    minValue = when (modelCode) {
                        ProductCodes.TEMP_SENSOR_MINUS_40_TO_60.code -> -40f
                        ProductCodes.TEMP_SENSOR_MINUS_9_9_TO_49_9.code -> 14.2f
                        ProductCodes.TEMP_SENSOR_MINUS_9_9_TO_50.code -> 14.2f
                        else -> -4f
                    }
                    maxValue = when (modelCode) {
                        ProductCodes.TEMP_SENSOR_MINUS_40_TO_60.code -> 140f
                        ProductCodes.TEMP_SENSOR_MINUS_9_9_TO_49_9.code -> 121.8f
                        ProductCodes.TEMP_SENSOR_MINUS_9_9_TO_50.code -> 122f
                        else -> 140f
                    }
                    unitText = TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
                    intervalSlideView.setRange(
                        minValue,
                        maxValue,
                        lowValue,
                        highValue
                    )
                    intervalSlideView.setUnitText(unitText)
                }
                //高温预警
                tvWarningTitle1.text = TextManager.TextLookup.getText(StringKey.EVENT_HIGH_TEMPERATURE_WARNING)
                //低温预警
                tvWarningTitle2.text = TextManager.TextLookup.getText(StringKey.EVENT_LOW_TEMPERATURE_WARNING)
                etWarning1.setText(text1)
                etWarning1.hint = TextManager.TextLookup.getWarningCodeText(AlertType.TEMPERATURE_HIGH.alertValue)
                etWarning2.setText(text2)
                etWarning2.hint = TextManager.TextLookup.getWarningCodeText(AlertType.TEMPERATURE_LOW.alertValue)
                // Focus goes to the second field; updateValueViews later moves its cursor to the
                // end.
                etWarning2.requestFocus()
            }
            HIGH_LOW_HUM -> {
                intervalSlideView.setViewMode(0)
                intervalSlideView.setScale(scale)
                minValue = 1f
                maxValue = 99f
                unitText = "%"
                // Humidity has a fixed 1–99 range for every model.
                intervalSlideView.setRange(1f, 99f, lowValue, highValue)
                intervalSlideView.setUnitText(unitText)
                tvWarningTitle1.text = TextManager.TextLookup.getText(StringKey.EVENT_HIGH_HUMIDITY)
                tvWarningTitle2.text = TextManager.TextLookup.getText(StringKey.EVENT_LOW_HUMIDITY)
                etWarning1.setText(text1)
                etWarning1.hint = TextManager.TextLookup.getWarningCodeText(AlertType.HUMIDITY_HIGH.alertValue)
                etWarning2.setText(text2)
                etWarning2.hint = TextManager.TextLookup.getWarningCodeText(AlertType.HUMIDITY_LOW.alertValue)
                etWarning2.requestFocus()
            }
            FORSTEN -> {
                // Freeze mode hides the second text row and the value subtitle because it has one
                // value and one text.
                warning2.visibility = View.GONE
                tvSubTitle1.visibility = View.GONE
                intervalSlideView.setViewMode(1)
                intervalSlideView.setScale(scale)
                val isCelsius = Business.mHome?.temperatureUnit == 0
                if (isCelsius) {
                    // 0–4 °C and 32–39.2 °F are the same interval, since 4 °C equals 39.2 °F.
                    minValue = 0f
                    maxValue = 4f
                    unitText = TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
                    // The single-value slider fields are set directly instead of through setRange.
                    // With the constants above, the guard passes and the range is 4 in Celsius or
                    // 7.2 in Fahrenheit.
                    if (!(maxValue <= minValue)) {
                        intervalSlideView.minValue = minValue
                        intervalSlideView.maxValue = maxValue
                        intervalSlideView.valueRange = maxValue - minValue
                        intervalSlideView.lowValue = lowValue
                        intervalSlideView.postInvalidate()
                    }
                    intervalSlideView.setUnitText(unitText)
                }
                else{
                    minValue = 32f
                    maxValue = 39.2f
                    unitText = TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
                    if (!(maxValue <= minValue)) {
                        intervalSlideView.minValue = minValue
                        intervalSlideView.maxValue = maxValue
                        intervalSlideView.valueRange = maxValue - minValue
                        intervalSlideView.lowValue = lowValue
                        intervalSlideView.postInvalidate()
                    }
                    intervalSlideView.setUnitText(unitText)
                }
                intervalSlideView.setEnable(false)
                //1条预警语
                tvWarningTitle1.text = TextManager.TextLookup.getText(StringKey.EVENT_FREEZE)
                etWarning1.setText(text1)
                etWarning1.hint = TextManager.TextLookup.getWarningCodeText(AlertType.FORSTEN.alertValue)
                etWarning1.requestFocus()
            }
        }
        tvTitle.text = when (warningType) {
            HIGH_LOW_TEMP -> TextManager.TextLookup.getText(StringKey.SENSOR_TEMPERATURE_WARNING)
            HIGH_LOW_HUM -> TextManager.TextLookup.getText(StringKey.SENSOR_HUMIDITY_WARNING)
            FORSTEN -> TextManager.TextLookup.getText(StringKey.SENSOR_FREEZE_WARNING)
            else -> TextManager.TextLookup.getText(StringKey.SENSOR_TEMPERATURE_WARNING)
        }
        tvSubTitle1.text = TextManager.TextLookup.getText(StringKey.SENSOR_SET_WARNING_VALUE)
        // The slider and both fields follow the edit permission; users without it can only look.
        intervalSlideView.setEnable(editable)
        etWarning1.isEnabled = editable
        etWarning2.isEnabled = editable
        if (!editable) {
            btnSave.visibility = View.GONE
        }
        // Fills the hint texts from the initial values; false because the slider was already given
        // those values above.
        updateValueViews(false)
    }

    override fun initListeners() {
        btnBack.setOnSingleClickListener { handleBack() }
        // Marks the current mode's warnings as switched on before isValueChanged runs, so the
        // comparison and the request built below both see the enabled flags.
        btnSave.setOnSingleClickListener {
            when (warningType) {
                HIGH_LOW_TEMP -> {
                    editedBean.lowTempOn = true
                    editedBean.highTempOn = true
                }
                HIGH_LOW_HUM -> {
                    editedBean.lowHumidityOn = true
                    editedBean.highHumidityOn = true
                }
                FORSTEN -> {
                    editedBean.freezeOn = true
                }
            }
            // With nothing changed the page just closes and no request is sent.
            if (!isValueChanged()) {
                popBackStack()
                return@setOnSingleClickListener
            }
            // Covers HIGH_LOW_TEMP and HIGH_LOW_HUM (0 and 1). isValueChanged has just copied the
            // slider values into editedBean, so equal high and low values are refused with a
            // toast.
            if (warningType in HIGH_LOW_TEMP..HIGH_LOW_HUM) {
                val sameValue = if (warningType == HIGH_LOW_TEMP)
                    editedBean.highTemp == editedBean.lowTemp
                else
                    editedBean.highHumidity == editedBean.lowHumidity
                if (sameValue) {
                    //高低值不能设置为一样的数值
                    showToast(
                        if (warningType == HIGH_LOW_TEMP)
                            StringKey.TEMPERATURE_WARNING_VALUE_SAME_HINT
                        else
                            StringKey.HUMIDITY_WARNING_VALUE_SAME_HINT
                    )
                    return@setOnSingleClickListener
                } else {
                    // A text field holding only spaces blocks the save; an empty field does not.
                    if (this.hasEmptyWarningText())
                        return@setOnSingleClickListener
                }
            } else if (warningType == FORSTEN) {
                if (isWhitespaceOnly(etWarning1))
                    return@setOnSingleClickListener
            }
            // A copy of the sub device carries the new warning parameter, and the cached sub
            // device is left as it is. The copy and the alert list are passed to
            // WarningSettingsConsumer.
            subDevice?.run {
                val newDevice = this.copy()
                newDevice.weatherSensorWarningParam = editedBean.warningParam
                // Only texts that differ from the sub device's stored text for the same code are
                // sent. If only the values changed, the list is empty; if only the low text
                // changed, it holds one entry with warningCode2.
                val alert = ArrayList<WarningTextBean>()
                if (warningType != FORSTEN) {
                    if (text1 != (subDevice?.getWarningTextByCode(warningCode1)
                            ?: "")
                    ) alert.add(
                        WarningTextBean(
                            warningCode1,
                            text1
                        )
                    )
                    if (text2 != (subDevice?.getWarningTextByCode(warningCode2)
                            ?: "")
                    ) alert.add(
                        WarningTextBean(
                            warningCode2,
                            text2
                        )
                    )
                } else {
                    if (text1 != (subDevice?.getWarningTextByCode(warningCode1)
                            ?: "")
                    ) alert.add(
                        WarningTextBean(
                            warningCode1,
                            text1
                        )
                    )
                }
                val settingsPresenter = presenter
                // Missing home or main device ids are sent as empty strings rather than stopping
                // the request.
                val hid = Business.mHome?.HID ?: ""
                val iotId = mainDevice?.iotId ?: ""
                // The loading indicator is shown before the call; WarningSettingsConsumer or
                // PresenterErrorConsumer handle the result.
                settingsPresenter.view?.showLoading()
                Logger.logError(
                    settingsPresenter.tag,
                    "HID：$hid,iotId:$iotId,device:$newDevice,alert:$alert"
                )
                val request = WarningSettingsRequest(
                    hid,
                    newDevice.MID ?: "",
                    iotId,
                    newDevice.addr,
                    newDevice.param,
                    alert
                )
                Logger.logError(settingsPresenter.tag, "warningQuestBean：$request")
                // The request object is serialized with Gson and sent as a UTF-8 JSON body.
                val json = Gson().toJson(request)
                Logger.logError(settingsPresenter.tag, "json:$json")
                val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
                // The non-null assertion relies on presenter.view, set in initView and again in
                // onResume; the subscription is bound through that view's bindAutoDispose.
                settingsPresenter.api.setWarningValue(body)
                    .`as`(settingsPresenter.view!!.bindAutoDispose())
                    .subscribe(
                        WarningSettingsConsumer(settingsPresenter, newDevice, alert),
                        PresenterErrorConsumer(settingsPresenter, 23)
                    )
            }

        }
        // The first argument picks the low handle (true) or the high handle (false), and the
        // second picks increase (true) or decrease (false), matching each button's name.
        btnLowReduce.setOnClickListener {
            intervalSlideView.setCurrentWarningValue(true, false)
        }
        btnLowPlus.setOnClickListener {
            intervalSlideView.setCurrentWarningValue(
                true,
                true
            )
        }
        btnHighReduce.setOnClickListener {
            intervalSlideView.setCurrentWarningValue(false, false)
        }
        btnHighPlus.setOnClickListener {
            intervalSlideView.setCurrentWarningValue(
                false,
                true
            )
        }
        // onSingleChanged serves freeze mode's single handle and onRangeChanged the two-handle
        // modes. Both refresh only the hints, because the slider already shows the new values.
        intervalSlideView.setOnValueChangeListener(object : IntervalSlideView.OnValueChangeListener {
            override fun onSingleChanged(value: Float) {
                lowValue = value
                updateValueViews(false)
            }

            override fun onRangeChanged(value1: Float, value2: Float) {
                lowValue = value1
                highValue = value2
                updateValueViews(false)
            }
        })
        // updateValueViews calls setText(text1), which fires this watcher again with the same
        // string, so the field and text1 stay equal.
        etWarning1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                text1 = s.toString()
            }
        })
        etWarning2.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                text2 = s.toString()
            }
        })
    }

    /**
     * The back key is consumed here so that unsaved changes go through the discard dialog in
     * handleBack; other keys are left to the caller.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack()
            return true
        }
        return false
    }

    /**
     * Shows the text for key in a centred long toast, but only while some activity is counted and
     * the text is not empty. The previous shared toast is cancelled first, so repeated taps do not
     * stack toasts.
     */
    private fun showToast(key: StringKey) {
        val hint = TextManager.TextLookup.getText(key)
        if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
            ToastUtils.toast?.cancel()
            val toast = Toast.makeText(HomgarApp.AppContext.getContext(), hint, Toast.LENGTH_LONG)
            ToastUtils.toast = toast
            toast?.setGravity(Gravity.CENTER, 0, 0)
            ToastUtils.toast?.show()
        }
    }

    /**
     * 输入框有内容但全是空白时提示并返回true
     */
    private fun isWhitespaceOnly(editText: EditText): Boolean {
        // For example, "   " shows the hint and returns true, while "" and " a " return false, so
        // an empty text is accepted.
        return if (editText.text.isNotEmpty() && editText.text.trim().isEmpty()) {
            showToast(StringKey.EMPTY_WARNING_TEXT_HINT)
            true
        } else
            false
    }

    /**
     * The || stops at the first field with only spaces, so at most one toast appears per save.
     */
    private fun hasEmptyWarningText() =
        isWhitespaceOnly(etWarning1) || isWhitespaceOnly(etWarning2)

    /**
     * 把当前滑块值写入编辑中的预警参数，并判断是否与原始值不同
     */
    private fun isValueChanged(): Boolean {
        // Copies the slider values into editedBean before comparing; the save handler's
        // equal-value check and the request rely on this write. Temperatures are passed with the
        // home's unit, 0 when there is no home.
        when (warningType) {
            HIGH_LOW_TEMP -> {
                editedBean.setLowTemp(lowValue, Business.mHome?.temperatureUnit ?: 0)
                editedBean.setHighTemp(highValue, Business.mHome?.temperatureUnit ?: 0)
            }
            HIGH_LOW_HUM -> {
                editedBean.lowHumidity = lowValue
                editedBean.highHumidity = highValue
            }
            FORSTEN -> {
                editedBean.setFreezeTemp(lowValue, Business.mHome?.temperatureUnit ?: 0)
            }
        }
        return when (warningType) {
            HIGH_LOW_TEMP -> {
                val oldText1 = subDevice?.getWarningTextByCode(warningCode1) ?: ""
                val oldText2 = subDevice?.getWarningTextByCode(warningCode2) ?: ""
                // A change in the parameter, in either threshold, or in either text counts. The
                // texts are compared with the sub device's stored texts, so typing and then
                // restoring the old text counts as unchanged.
                originalBean.warningParam != editedBean.warningParam
                        || originalBean.highTemp != editedBean.highTemp
                        || originalBean.lowTemp != editedBean.lowTemp
                        || text1 != oldText1
                        || oldText2 != text2
            }
            HIGH_LOW_HUM -> {
                val oldText1 = subDevice?.getWarningTextByCode(warningCode1) ?: ""
                val oldText2 = subDevice?.getWarningTextByCode(warningCode2) ?: ""
                originalBean.warningParam != editedBean.warningParam
                        || originalBean.highHumidity != editedBean.highHumidity
                        || originalBean.lowHumidity != editedBean.lowHumidity
                        || text1 != oldText1
                        || oldText2 != text2
            }
            FORSTEN -> {
                val oldText1 = subDevice?.getWarningTextByCode(warningCode1) ?: ""
                originalBean.warningParam != editedBean.warningParam
                        || originalBean.freezeTemp != editedBean.freezeTemp
                        || text1 != oldText1
            }
            else -> {
                val oldText1 = subDevice?.getWarningTextByCode(warningCode1) ?: ""
                val oldText2 = subDevice?.getWarningTextByCode(warningCode2) ?: ""
                originalBean.warningParam != editedBean.warningParam
                        || originalBean.highTemp != editedBean.highTemp
                        || originalBean.lowTemp != editedBean.lowTemp
                        || originalBean.freezeTemp != editedBean.freezeTemp
                        || originalBean.highHumidity != editedBean.highHumidity
                        || originalBean.lowHumidity != editedBean.lowHumidity
                        || text1 != oldText1
                        || oldText2 != text2
            }
        }
    }

    /**
     * Repeats the lookups from onCreate on each resume and finishes the host activity when either
     * device has disappeared.
     */
    private fun checkDevices() {
        if (Business.getMainDevice(deviceId) == null) {
            HwUtils.getActivity(this)?.finish()
            return
        }
        if (Business.getSubDevice(deviceId, deviceAddr) == null) {
            HwUtils.getActivity(this)?.finish()
        }
    }

    /**
     * 按设备型号和温度单位把温度限制在可设置范围内
     */
    private fun clampTemp(input: Float): Float {
        // Clamps to the same per-model ranges initView gives the slider. For example, model
        // TEMP_SENSOR_MINUS_9_9_TO_49_9 turns 55 into 49.9 in Celsius, and 10 into 14.2 in
        // Fahrenheit; unknown models use -20–60 °C or -4–140 °F.
        val modelCode = subDevice?.modelCode
        val isCelsius = Business.mHome?.temperatureUnit == 0
        return when (modelCode) {
            ProductCodes.TEMP_SENSOR_MINUS_40_TO_60.code ->
                if (isCelsius) input.coerceIn(-40f, 60f) else input.coerceIn(-40f, 140f)
            ProductCodes.TEMP_SENSOR_MINUS_9_9_TO_49_9.code ->
                if (isCelsius) input.coerceIn(-9.9f, 49.9f) else input.coerceIn(14.2f, 121.8f)
            ProductCodes.TEMP_SENSOR_MINUS_9_9_TO_50.code ->
                if (isCelsius) input.coerceIn(-9.9f, 50f) else input.coerceIn(14.2f, 122f)
            else ->
                if (isCelsius) input.coerceIn(-20f, 60f) else input.coerceIn(-4f, 140f)
        }
    }

    /**
     * 刷新预警值提示和预警语输入框，updateSlider为true时同时把当前值写回滑块
     */
    fun updateValueViews(updateSlider: Boolean) {
        // Both two-value modes show the low row; with updateSlider true, lowValue and highValue
        // are first pushed back to the slider.
        when (warningType) {
            HIGH_LOW_TEMP, HIGH_LOW_HUM -> {
                llLowValue.visibility = View.VISIBLE
                if (updateSlider) {
                    val max = intervalSlideView.maxValue
                    val min = intervalSlideView.minValue
                    intervalSlideView.valueRange = max - min
                    // Each value is clamped on one side only: lowValue is raised to the minimum
                    // and highValue is lowered to the maximum.
                    intervalSlideView.lowValue = if (lowValue < min) min else lowValue
                    intervalSlideView.highValue = if (highValue > max) max else highValue
                    intervalSlideView.postInvalidate()
                }
                val highHint = TextManager.TextLookup.getText(StringKey.SENSOR_WARNING_HIGH)
                val lowHint = TextManager.TextLookup.getText(StringKey.SENSOR_WARNING_LOW)
                val typeText = TextManager.TextLookup.getText(
                    if (warningType == HIGH_LOW_TEMP) StringKey.UNIT_SETTINGS_TEMPERATURE
                    else StringKey.HUMIDITY
                )
                // Values are rounded half-up to scale places: 23.45f becomes "23.5" with scale 1,
                // and 45.5 becomes "46" with scale 0 for humidity.
                val lowText = BigDecimal(lowValue.toDouble()).setScale(scale, BigDecimal.ROUND_HALF_UP).toString()
                val highText = BigDecimal(highValue.toDouble()).setScale(scale, BigDecimal.ROUND_HALF_UP).toString()
                // The hint templates hold "[type]", "[value]" and "[unit]" placeholders, which are
                // replaced with the lower-cased type name, the rounded value and unitText.
                tvHighHint.text = highHint.replace("[type]", typeText.toLowerCase())
                    .replace("[value]", highText)
                    .replace("[unit]", unitText)
                tvLowHint.text = lowHint.replace("[type]", typeText.toLowerCase())
                    .replace("[value]", lowText)
                    .replace("[unit]", unitText)
                // Rewriting the fields keeps them equal to text1 and text2; the cursor is then
                // moved to the end because setText puts it back at the start.
                etWarning1.setText(text1)
                etWarning2.setText(text2)
                etWarning2.setSelection(etWarning2.text.toString().length)
            }
            // Freeze mode hides the low row and writes its single hint into tvHighHint; with
            // updateSlider true, lowValue goes to the slider's single handle.
            FORSTEN -> {
                llLowValue.visibility = View.GONE
                if (updateSlider) {
                    intervalSlideView.setSingleValue(lowValue)
                }
                val lowHint = TextManager.TextLookup.getText(StringKey.SENSOR_WARNING_LOW)
                val typeText = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE)
                val lowText = BigDecimal(lowValue.toDouble()).setScale(scale, BigDecimal.ROUND_HALF_UP).toString()
                tvHighHint.text = lowHint.replace("[type]", typeText.toLowerCase())
                    .replace("[value]", lowText)
                    .replace("[unit]", unitText)
                etWarning1.setText(text1)
                etWarning1.setSelection(etWarning1.text.toString().length)
            }
        }
    }

    /**
     * After the presenter reports success the page closes.
     */
    override fun onSettingsSuccess() {
        popBackStack()
    }

    /**
     * isValueChanged also writes the slider values into editedBean. Without changes the page
     * closes at once; otherwise a dialog offers to discard them, and only its confirm button
     * closes the page.
     */
    fun handleBack() {
        if (!isValueChanged()) {
            popBackStack()
        } else {
            val builder = HintDialog.DialogBuilder(requireContext())
            builder.setMessage(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
            builder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog: HintDialog ->
                dialog.dismiss()
                popBackStack()
            }
            builder.create().show()
        }
    }

}
