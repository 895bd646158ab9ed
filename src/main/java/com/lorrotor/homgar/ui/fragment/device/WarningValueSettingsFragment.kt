/*
 * Lets a user view and change the alarm thresholds and alert texts of one sub-device, for one of
 * three warning kinds (temperature, humidity or freeze) chosen by the "type" argument. onCreate
 * finds the main device and the sub-device, parses the warning field of the sub-device's param
 * string into originalWarning and a working copy, currentWarning, and seeds lowValue, highValue,
 * scale and the two alert texts. initView then sets the slider bounds, units, titles and text
 * fields from that state. Slider and text-field listeners write back into the same fields, and
 * refreshValues redraws the hint labels. isChanged copies the edited values into currentWarning
 * and compares them with the originals; saveWarning and confirmExit both call it before either
 * sending a JSON update through the presenter's API or popping the back stack.
 */
package com.lorrotor.homgar.ui.fragment.device

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.activity.ReactViewUtils
import app.home.actions.ViewClickDispatcher
import app.adddevice.FragmentClickListener
import app.ui.bind
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.request.WarningSettingsRequest
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.WarningBean
import com.lorrotor.homgar.bean.WarningTextBean
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.IntervalSlideView
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.google.gson.Gson
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.device.mvp.WarningSettingsView
import app.ui.listener.ClickDispatcher
import events.EventCatalog
import app.ui.adapter.ViewUtilsKt.matchesMode
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.dialog.MiscUtils
import listeners.ClickListener
import app.device.CallbackAdapter
import app.device.DeviceEditResultConsumer
import app.device.SubDeviceController
import theme.ThemeColors
import app.dispatch.TaskRunnable
import java.math.BigDecimal
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements WarningSettingsView so that the SubDeviceController created in initView can hold this
 * fragment as its view.
 */
class WarningValueSettingsFragment : BaseMvpFragment<SubDeviceController>(), WarningSettingsView {
    /**
     * Every lateinit view below is bound in initView; reading one before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var backButton: ImageButton
    lateinit var titleView: TextView
    lateinit var subTitle1View: TextView
    lateinit var subTitle2View: TextView
    lateinit var intervalSlideView: IntervalSlideView
    lateinit var lowValueLayout: LinearLayout
    lateinit var highHintView: TextView
    lateinit var highReduceButton: Button
    lateinit var highPlusButton: Button
    lateinit var lowHintView: TextView
    lateinit var lowReduceButton: Button
    lateinit var lowPlusButton: Button
    lateinit var saveButton: ImageButton

    /**
     * warningEdit1 holds the high-warning text (or the freeze text), and warningEdit2 holds the
     * low-warning text; warningLayout2 is hidden for the freeze type.
     */
    lateinit var warningTitle1View: TextView
    lateinit var warningEdit1: EditText
    lateinit var warningLayout2: RelativeLayout
    lateinit var warningTitle2View: TextView
    lateinit var warningEdit2: EditText


    /**
     * mid and subDeviceAddr come from the "MID" and "addr" arguments and are the keys for the
     * Business device lookups in onCreate and finishIfDeviceMissing.
     */
    var mid: String = ""
    var subDeviceAddr: Int = 1
    /**
     * Read from the "type" argument in onCreate; each when block in this class has branches only
     * for TYPE_TEMPERATURE, TYPE_HUMIDITY and TYPE_FREEZE.
     */
    var warningType: Int = TYPE_TEMPERATURE

    /**
     * Lower threshold in display units, or the single freeze threshold; onCreate seeds it and the
     * slider listener overwrites it.
     */
    @JvmField
    var lowValue: Float = 0f
    /**
     * Upper threshold in display units; the freeze type never sets it.
     */
    @JvmField
    var highValue: Float = 0f
    /**
     * Decimal places used for the slider and the hint labels: 1 for temperature and freeze, 0 for
     * humidity.
     */
    @JvmField
    var scale: Int = 0
    /**
     * rangeMin and rangeMax are the slider bounds that initView picks from the warning type, the
     * device model and the home temperature unit.
     */
    @JvmField
    var rangeMin: Float = 0f
    @JvmField
    var rangeMax: Float = 0f
    /**
     * Unit label that the hint templates substitute for "[unit]".
     */
    var unitText: String = ""

    /**
     * Event code of the high (or freeze) alert; code2 is the low alert's code. Both codes key the
     * alert list entries in saveWarning and the text lookups in isChanged.
     */
    var code1: Int = 0
    var code2: Int = 0

    /**
     * Kept equal to warningEdit1's text by its TextWatcher; warningText2 mirrors warningEdit2 the
     * same way.
     */
    var warningText1: String = ""
    var warningText2: String = ""


    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null

    /**
     * Warning state parsed when the page opens. If the param has fewer than four fields, both this
     * and currentWarning stay as a default WarningBean.
     */
    var originalWarning: WarningBean = WarningBean()
    /**
     * Working copy. isChanged writes the slider values into it, and saveWarning sends its
     * warningParam.
     */
    var currentWarning: WarningBean = originalWarning.copy()

    /**
     * Set in onCreate to true only when the home has owner 1 or rightCode 1; it stays false when
     * there is no home.
     */
    var editable: Boolean = false

    /**
     * Runs once the view exists, so after onCreate has filled lowValue, highValue, scale and the
     * texts that it pushes into the widgets.
     */
    override fun initView() {
        // A fresh presenter is created here with this fragment as its view; onResume attaches the
        // view again.
        presenter = SubDeviceController()
        presenter.view = this
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        subTitle1View = requireView().findViewById(R.id.tvSubTitle1)
        subTitle2View = requireView().findViewById(R.id.tvSubTitle2)
        intervalSlideView = requireView().findViewById(R.id.intervalSlideView)
        val llHighValue = requireView().findViewById<LinearLayout>(R.id.llHighValue)
        lowValueLayout = requireView().findViewById(R.id.llLowValue)
        highHintView = requireView().findViewById(R.id.tvHighHint)
        highReduceButton = requireView().findViewById(R.id.btnHighReduce)
        highPlusButton = requireView().findViewById(R.id.btnHighPlus)
        lowHintView = requireView().findViewById(R.id.tvLowHint)
        lowReduceButton = requireView().findViewById(R.id.btnLowReduce)
        lowPlusButton = requireView().findViewById(R.id.btnLowPlus)
        saveButton = requireView().findViewById(R.id.btnSave)

        val warning1=requireView().findViewById<RelativeLayout>(R.id.warning1)
        val ivWarning1=requireView().findViewById<ImageView>(R.id.ivWarning1)

        warningTitle1View = requireView().findViewById(R.id.tvWarningTitle1)
        warningEdit1 = requireView().findViewById(R.id.etWarning1)
        warningLayout2 =requireView().findViewById(R.id.warning2)
        val ivWarning2=requireView().findViewById<ImageView>(R.id.ivWarning2)
        warningTitle2View = requireView().findViewById(R.id.tvWarningTitle2)
        warningEdit2 = requireView().findViewById(R.id.etWarning2)

        // Fills the second subtitle from the SENSOR_SET_WARNING_TEXT string.
        setTextFromResult(TextManager.lookup, StringKey.SENSOR_SET_WARNING_TEXT, subTitle2View)
        titleView.setMarqueeRepeatLimit(1)

        // Each drawable instance is assigned as the background of two buttons, one reduce pair and
        // one plus pair.
        val reduceDrawable = ThemeColors.getDrawable(
            appContext,
            R.mipmap.btn_reduce
        )
        val plusDrawable = ThemeColors.getDrawable(appContext,  R.mipmap.btn_plus)

        lowReduceButton.background= reduceDrawable

        lowPlusButton.background= plusDrawable
        highReduceButton.background= reduceDrawable
        highPlusButton.background= plusDrawable


        // Configures the slider, unit and text fields per warning type; the freeze branch also
        // hides the second text row and the first subtitle.
        when (warningType) {

            TYPE_TEMPERATURE -> {
                intervalSlideView.setViewMode(0)
                intervalSlideView.setScale(scale)
                // The three wide-range models share one bound set; for example, a wide-range model
                // in Celsius gets -40..60, and in Fahrenheit -40..140.
                val deviceModel = subDevice?.modelCode
                val isWideRange = deviceModel == ProductModel.WIDE_RANGE_SENSOR.modelCode ||
                    deviceModel == ProductModel.WIDE_RANGE_PROBE.modelCode ||
                    deviceModel == ProductModel.WIDE_RANGE_DISPLAY.modelCode
                // A temperatureUnit of 0 selects the Celsius bounds and label; any other value, or
                // a null home, takes the Fahrenheit branch.
                if (Business.mHome?.temperatureUnit == 0) {
                    if (isWideRange) {
                        rangeMin = -40.0f
                        rangeMax = 60.0f
                    } else if (deviceModel == ProductModel.LIMITED_RANGE_SENSOR.modelCode) {
                        rangeMin = -9.9f
                        rangeMax = 49.9f
                    } else if (deviceModel == ProductModel.LIMITED_RANGE_DISPLAY.modelCode) {
                        rangeMin = -9.9f
                        rangeMax = 50.0f
                    } else {
                        rangeMin = -20.0f
                        rangeMax = 60.0f
                    }
                    unitText = TextManager.lookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
                } else {
                    if (isWideRange) {
                        rangeMin = -40.0f
                        rangeMax = 140.0f
                    } else if (deviceModel == ProductModel.LIMITED_RANGE_SENSOR.modelCode) {
                        rangeMin = 14.2f
                        rangeMax = 121.8f
                    } else if (deviceModel == ProductModel.LIMITED_RANGE_DISPLAY.modelCode) {
                        rangeMin = 14.2f
                        rangeMax = 122.0f
                    } else {
                        rangeMin = -4.0f
                        rangeMax = 140.0f
                    }
                    unitText = TextManager.lookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
                }

                // Sets the bounds and both thumbs at once; clampValue has already kept lowValue
                // and highValue inside the same per-model bounds.
                intervalSlideView.setRange(rangeMin, rangeMax, lowValue, highValue)
                intervalSlideView.setUnitText(unitText)
                warningTitle1View.setText(TextManager.lookup.getText(StringKey.EVENT_HIGH_TEMPERATURE_WARNING))
                warningTitle2View.setText(TextManager.lookup.getText(StringKey.EVENT_LOW_TEMPERATURE_WARNING))
                warningEdit1.setText(warningText1)
                val highTempWarningHint = TextManager.lookup.getWarningCodeText(EventCatalog.highTemperatureWarning.code)
                warningEdit1.setHint(highTempWarningHint)

                warningEdit2.setText(warningText2)
                val lowTempWarningHint = TextManager.lookup.getWarningCodeText(EventCatalog.lowTemperatureWarning.code)
                warningEdit2.setHint(lowTempWarningHint)

                // Puts focus on the low-warning text field, which is the last field on the page.
                warningEdit2.requestFocus()
            }
            TYPE_HUMIDITY -> {
                intervalSlideView.setViewMode(0)
                intervalSlideView.setScale(scale)
                // Humidity uses fixed bounds of 1..99 % whatever the model or unit is.
                rangeMin = 1.0f
                rangeMax = 99.0f

                unitText =  "%"
                intervalSlideView.setRange(
                    1.0f,
                    99.0f,
                    lowValue,
                    highValue
                )
                intervalSlideView.setUnitText(unitText)
                warningTitle1View.setText(TextManager.lookup.getText(StringKey.EVENT_HIGH_HUMIDITY))
                warningTitle2View.setText(TextManager.lookup.getText(StringKey.EVENT_LOW_HUMIDITY))
                warningEdit1.setText(warningText1)
                val highHumidityWarningHint =  TextManager.lookup.getWarningCodeText(EventCatalog.highHumidity.code)
                warningEdit1.setHint(highHumidityWarningHint)

                warningEdit2.setText(warningText2)
                val lowHumidityWarningHint = TextManager.lookup.getWarningCodeText(EventCatalog.lowHumidity.code)
                warningEdit2.setHint(lowHumidityWarningHint)

                warningEdit2.requestFocus()
            }


            TYPE_FREEZE -> {

                // Freeze has only one threshold and one alert text, so the second text row and the
                // first subtitle are removed from the layout.
                warningLayout2.visibility=View.GONE
                subTitle1View.visibility=View.GONE

                // Mode 1 is the single-value mode, which is driven by lowValue alone and reported
                // through onSingleValueChanged.
                intervalSlideView.setViewMode(1)
                intervalSlideView.setScale(scale)
                if (Business.mHome?.temperatureUnit == 0) {
                    rangeMin = 0.0f
                    rangeMax = 4.0f
                    unitText = TextManager.lookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)

                    // Single-value mode: set the bounds and the current value directly
                    if (rangeMax > rangeMin) {
                        intervalSlideView.minValue = rangeMin
                        intervalSlideView.maxValue = rangeMax
                        intervalSlideView.valueRange = rangeMax - rangeMin
                        intervalSlideView.lowerValue = lowValue
                        intervalSlideView.postInvalidate()
                    }
                    intervalSlideView.setUnitText(unitText)

                } else {
                    rangeMin = 32.0f
                    rangeMax = 39.2f
                    unitText = TextManager.lookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
                    // Same setup as the Celsius branch, with bounds of 32.0..39.2 °F, which gives
                    // a valueRange of 7.2.
                    if (rangeMax > rangeMin) {
                        intervalSlideView.minValue = rangeMin
                        intervalSlideView.maxValue = rangeMax
                        intervalSlideView.valueRange = rangeMax - rangeMin
                        intervalSlideView.lowerValue = lowValue
                        intervalSlideView.postInvalidate()
                    }
                    intervalSlideView.setUnitText(unitText)
                }
                // Disables the slider here; the setEnable(editable) call later in this method runs
                // afterwards and sets the final state.
                intervalSlideView.setEnable(false)
                warningTitle1View.setText(TextManager.lookup.getText(StringKey.EVENT_FREEZE))
                warningEdit1.setText(warningText1)
                val freezeWarningHint =  TextManager.lookup.getWarningCodeText(EventCatalog.freeze.code)
                warningEdit1.setHint(freezeWarningHint)
                warningEdit1.requestFocus()
            }
        }
        // The page title follows the type; any value other than freeze or humidity gets the
        // temperature title.
        titleView.text=when(warningType){

            TYPE_FREEZE->{
                TextManager.lookup.getText(StringKey.EVENT_FREEZE)
            }
            TYPE_HUMIDITY->{
                TextManager.lookup.getText(StringKey.SENSOR_HUMIDITY_WARNING)
            }
            else->{
                TextManager.lookup.getText(StringKey.SENSOR_TEMPERATURE_WARNING)
            }
        }
        subTitle1View.text =TextManager.lookup.getText(StringKey.SENSOR_SET_WARNING_VALUE)
        // Read-only users can neither drag the slider nor edit the texts, and the save button is
        // removed for them.
        intervalSlideView.setEnable(editable)
        warningEdit1.isEnabled=editable
        warningEdit2.isEnabled=editable
        if (!editable) {
            saveButton.visibility=View.GONE
        }
        // Fills the hint labels and text fields from the current values without moving the slider.
        refreshValues(false)
    }

    override fun getLayoutId2(): Int = R.layout.fragment_warning_value_settings

    /**
     * Wires all listeners, and it needs the views bound in initView. Back and save are routed
     * through confirmExit and saveWarning.
     */
    override fun initData() {
        backButton.bind {
            confirmExit()
        }
        saveButton.bind {
            saveWarning()
        }
        // Each reduce or plus button gets a listener object built from this fragment and a numeric
        // code.
        lowReduceButton.setOnClickListener(FragmentClickListener(this, 3))
        lowPlusButton.setOnClickListener(ClickListener(this, 4))
        highReduceButton.setOnClickListener(ViewClickDispatcher(this, 5))
        highPlusButton.setOnClickListener(ClickDispatcher(this, 4))
        // Slider callbacks copy the new thumb positions into lowValue and highValue, which
        // isChanged later reads.
        intervalSlideView.setOnValueChangeListener(object : IntervalSlideView.OnValueChangeListener {
            override fun onRangeChanged(lower: Float, upper: Float) {
                lowValue = lower
                highValue = upper

                refreshValues(false)
            }

            override fun onSingleValueChanged(lower: Float) {
                lowValue = lower
                refreshValues(false)
            }
        })

        // Keeps warningText1 and warningText2 in step with every edit, including the setText calls
        // in refreshValues.
        warningEdit1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                warningText1=s.toString()
            }
        })
        warningEdit2.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                warningText2=s.toString()
            }
        })


    }

    /**
     * Validates the edits and sends the new thresholds and alert texts, or simply closes the page
     * when nothing differs from what was loaded.
     */
    fun saveWarning() {
        // Switches on the on-flags for the warnings of this type before the change check runs.
        when(warningType){
            TYPE_FREEZE ->{
                currentWarning.isFreezeOn = true }
            TYPE_HUMIDITY ->{
                currentWarning.isLowHumidityOn=true
                currentWarning.isHighHumidityOn=true
            }
            TYPE_TEMPERATURE ->{
                currentWarning.isLowTempOn=true
                currentWarning.isHighTempOn=true
            }
        }


        // isChanged also writes lowValue and highValue into currentWarning, so the request built
        // below carries the edited thresholds.
        if (isChanged()) {

            when (warningType) {
                TYPE_TEMPERATURE -> {
                    // A high threshold equal to the low one is rejected with a toast, and nothing
                    // is sent.
                    if (currentWarning.getHighTemp() == currentWarning.getLowTemp()) {
                        MiscUtils.showToast(TextManager.lookup, StringKey.TEMPERATURE_WARNING_VALUE_SAME_HINT)
                        return
                    } else {
                        // Text that is present but only whitespace, such as "   ", is rejected; an
                        // empty field passes the check.
                        if (warningEdit1.text.isNotEmpty() && warningEdit1.text.trim().isEmpty()) {
                            MiscUtils.showToast(TextManager.lookup, StringKey.EMPTY_WARNING_TEXT_HINT)
                            return
                        } else if (warningEdit2.text.isNotEmpty() && warningEdit2.text.trim().isEmpty()) {
                            MiscUtils.showToast(TextManager.lookup, StringKey.EMPTY_WARNING_TEXT_HINT)
                            return
                        }
                    }
                }
                TYPE_HUMIDITY -> {
                    if (currentWarning.highHumidity == currentWarning.lowHumidity) {
                        MiscUtils.showToast(TextManager.lookup, StringKey.HUMIDITY_WARNING_VALUE_SAME_HINT)
                        return
                    } else {
                        if (warningEdit1.text.isNotEmpty() && warningEdit1.text.trim().isEmpty()) {
                            MiscUtils.showToast(TextManager.lookup, StringKey.EMPTY_WARNING_TEXT_HINT)
                            return
                        } else if (warningEdit2.text.isNotEmpty() && warningEdit2.text.trim().isEmpty()) {
                            MiscUtils.showToast(TextManager.lookup, StringKey.EMPTY_WARNING_TEXT_HINT)
                            return
                        }
                    }
                }
                TYPE_FREEZE -> {
                    if (warningEdit1.text.isNotEmpty() && warningEdit1.text.trim().isEmpty()) {
                        MiscUtils.showToast(TextManager.lookup, StringKey.EMPTY_WARNING_TEXT_HINT)
                        return
                    }
                }
            }
            // When subDevice is null, no request is sent and the page stays open.
            subDevice?.let { device ->


                val deepCopyDevice = device.copy()
                deepCopyDevice.weatherSensorWarningParam = (currentWarning.warningParam)
                // Clones the alert list so that adding entries does not touch the copied device's
                // own list.
                val alertList = deepCopyDevice.alerts.clone() as ArrayList<WarningTextBean>
                Logger.logError(logTag, "alerts#1:$alertList")

                // Merges the edited texts: if any alert already has the code, the text of every
                // matching entry is replaced; otherwise a new entry with the code, the value 1 and
                // the text is appended.
                if (warningType==TYPE_FREEZE) {
                    val freezeWarning = WarningTextBean(code1, 1, warningText1)
                    if (alertList.any { it.code == freezeWarning.code })
                        alertList.filter { it.code == freezeWarning.code }
                            .forEach { it.text = freezeWarning.text }
                    else
                        alertList.add(freezeWarning)
                }else{
                    val highWarning = WarningTextBean(
                        code1,
                            1,
                        warningText1
                    )

                    if (alertList.any { it.code == highWarning.code })
                        alertList.filter { it.code == highWarning.code }
                            .forEach { it.text = highWarning.text }
                    else
                        alertList.add(highWarning)

                    val lowWarning = WarningTextBean(
                        code2,
                            1,
                        warningText2
                    )
                    if (alertList.any { it.code == lowWarning.code })
                        alertList.filter { it.code == lowWarning.code }
                            .forEach { it.text = lowWarning.text }
                    else
                        alertList.add(lowWarning)
                }
                Logger.logError(logTag, "alerts#2:$alertList")

                // A missing home or main device falls back to an empty string for these two
                // values.
                val hid = Business.mHome?.hid ?: ""
                val iotId = mainDevice?.iotId ?: ""
                // Shows loading before the call; DeviceEditResultConsumer and CallbackAdapter
                // receive the presenter and handle the success and failure results.
                presenter.view?.showLoading()
                Logger.logError(presenter.tag, "HID\uff1a$hid,iotId:$iotId,device:$deepCopyDevice,alerts:$alertList")
                // The request carries sid, mid (an empty string when null), the copy's param and
                // the merged alert list.
                val request = WarningSettingsRequest(
                    deepCopyDevice.sid,
                    deepCopyDevice.mid ?: "",
                    deepCopyDevice.param,
                    alertList
                )
                Logger.logError(presenter.tag, "warningQuestBean\uff1a$request")
                val json = Gson().toJson(request)
                Logger.logError(presenter.tag, "json:$json")
                // Serialises the request with Gson into a JSON body with the UTF-8 charset.
                val body = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), json)
                // The subscription goes through the view's bindLifecycle() converter; the success
                // consumer also gets the device copy, the alert list and the code 2.
                presenter.api.setSubDevice(body).configuration()
                    .`as`(presenter.view!!.bindLifecycle())
                    .subscribe(
                        DeviceEditResultConsumer(presenter, deepCopyDevice, alertList, 2),
                        CallbackAdapter(presenter, 8)
                    )

            }
        } else {
            // Nothing changed, so the page closes without a network call.
            popBackStack()
        }
    }


    /**
     * Handled on the main thread. Only messages that match the "msg"/"multi" mode and carry
     * UPDATE_HOME_FRAGMENT post a TaskRunnable with code 23 to the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (matchesMode(msg, "msg", "multi")) {
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                runOnUiThread(TaskRunnable(this@WarningValueSettingsFragment, 23))
            }
        }
    }

    /**
     * Used by both the back button and the hardware back key. Unsaved edits open a dialog: discard
     * dismisses it and closes the page, and save runs saveWarning.
     */
    fun confirmExit() {
        if (!isChanged()) {
            popBackStack()
            return
        } else {
            val dialogBuilder = HintDialog.DialogBuilder(appContext)
            MiscUtils.showHintDialog(TextManager.lookup, StringKey.SAVE_HINT, dialogBuilder)
            dialogBuilder.setCancelListener(TextManager.lookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                dialog.dismiss()
                popBackStack()
            }
            dialogBuilder.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_SAVE_TEXT)) {
                saveWarning()
            }
            dialogBuilder.fitHintGravity(false).show()
        }
    }

    /**
     * Reads the arguments, closes the hosting activity if either device is missing, and otherwise
     * seeds every value that initView later shows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // "MID" defaults to an empty string, and "addr" and "type" default to 0 when absent.
        mid = requireArguments().getString("MID", "")
        subDeviceAddr = requireArguments().getInt("addr")
        warningType=requireArguments().getInt("type")

        // A main device that cannot be found finishes the whole activity, not only this fragment.
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        } else {
            subDevice = Business.getSubDevice(mid, subDeviceAddr)
            if (subDevice == null) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            } else {
                // With no home, editable keeps its default of false.
                Business.mHome?.let {
                    if (it.owner == 1 || (it.rightCode == 1)) {
                        editable = true
                    } else {
                        editable = false
                    }
                }

                // Only a non-empty param with at least four comma-separated fields is parsed, and
                // the fourth field is passed to WarningBean.getWarningBeanByParam.
                val param=subDevice?.param
                if (param != null && param.isNotEmpty()) {
                    val paramParts = param.split(",")
                    if (paramParts.size > 3) {

                        val warningParam = paramParts[3]
                        originalWarning= WarningBean.getWarningBeanByParam(warningParam)
                        currentWarning= originalWarning.copy()
                    }
                }

                // Seeds the threshold fields, the event codes and the stored alert texts per type;
                // a missing text becomes an empty string.
                when (warningType) {
                    TYPE_FREEZE -> {
                            scale = 1
                            // The freeze type uses only lowValue, with one decimal place.
                            lowValue = currentWarning.displayFreezeTemp

                            code1 = EventCatalog.freeze.code

                            warningText1=subDevice?.getWarningTextByCode(code1) ?: ""
                    }
                    TYPE_HUMIDITY -> {

                            scale = 0
                            lowValue = currentWarning.lowHumidity
                            highValue = currentWarning.highHumidity

                            code1 = EventCatalog.highHumidity.code
                            code2 = EventCatalog.lowHumidity.code

                            warningText1=subDevice?.getWarningTextByCode(code1) ?: ""
                            warningText2=subDevice?.getWarningTextByCode(code2) ?: ""
                    }
                    TYPE_TEMPERATURE -> {

                            scale = 1
                            // Temperature thresholds are clamped to the model's slider bounds, so
                            // the slider never starts outside its range.
                            lowValue = clampValue(currentWarning.displayLowTemp)
                            highValue = clampValue(currentWarning.displayHighTemp)

                            code1 = EventCatalog.highTemperatureWarning.code
                            code2 = EventCatalog.lowTemperatureWarning.code

                            warningText1=subDevice?.getWarningTextByCode(code1) ?: ""
                            warningText2=subDevice?.getWarningTextByCode(code2) ?: ""

                    }
                }
            }
        }
    }

    /**
     * Attaches the presenter to this view again and closes the activity if the device disappeared
     * while the page was in the background.
     */
    override fun onResume() {
        super.onResume()


        presenter.view = this@WarningValueSettingsFragment

        finishIfDeviceMissing()
    }

    /**
     * Consumes the back key (returns true) so that confirmExit decides whether to leave; every
     * other key returns false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit()
            true
        } else {
            false
        }
    }

    /**
     * Returns whether thresholds, the warning parameter or alert texts differ from what was
     * loaded. As a side effect it writes lowValue and highValue into currentWarning, so later
     * reads of currentWarning see the edited values.
     */
    fun isChanged(): Boolean {

        when (warningType) {
            TYPE_FREEZE -> {
                // Converts the displayed freeze value using the home unit, or 0 when there is no
                // home.
                currentWarning.setFreezeTemp(
                    lowValue,
                    Business.mHome?.temperatureUnit ?: 0
                )

                // Stored texts are looked up from the sub-device by code each time, so they are
                // compared with what the device currently holds.
                val oldText1=subDevice?.getWarningTextByCode(code1) ?: ""
                val newText1=warningText1
                val oldParam1=currentWarning.warningParam
                val newParam2 = originalWarning.warningParam
                val oldLow1 = originalWarning.getFreezeTemp()
                val newLow1 = currentWarning.getFreezeTemp()
                if (  oldParam1 != newParam2|| oldLow1 != newLow1|| oldText1 != newText1) {
                    return true
                }

            }
            TYPE_HUMIDITY -> {
                currentWarning.lowHumidity = lowValue
                currentWarning.highHumidity = highValue

                // For humidity the code1 text pairs with warningText1 and the code2 text with
                // warningText2.
                val oldText2=subDevice?.getWarningTextByCode(code1) ?: ""
                val newText2=warningText1
                val oldText=subDevice?.getWarningTextByCode(code2) ?: ""
                val newText=warningText2

                val oldParam2=currentWarning.warningParam
                val newParam2 = originalWarning.warningParam
                val oldHigh = originalWarning.highHumidity
                val newHigh = currentWarning.highHumidity
                val oldLow = originalWarning.lowHumidity
                val newLow = currentWarning.lowHumidity
                if ( oldParam2 != newParam2|| oldHigh != newHigh || oldLow != newLow || oldText2 != newText2 || oldText != newText) {
                    return true
                }
            }
            TYPE_TEMPERATURE-> {
                // Both thresholds are written back through the unit-aware setters before the
                // comparison.
                currentWarning.setLowTemp(
                    lowValue,
                    Business.mHome?.temperatureUnit ?: 0
                )
                currentWarning.setHighTemp(
                    highValue,
                    Business.mHome?.temperatureUnit ?: 0
                )

                val oldText2=subDevice?.getWarningTextByCode(code1) ?: ""
                val newText2=warningText1
                val oldText=subDevice?.getWarningTextByCode(code2) ?: ""
                val newText=warningText2


                val oldParam2=currentWarning.warningParam
                val newParam2 = originalWarning.warningParam
                val oldHigh = originalWarning.getHighTemp()
                val newHigh = currentWarning.getHighTemp()
                val oldLow = originalWarning.getLowTemp()
                val newLow = currentWarning.getLowTemp()
                if (oldParam2 != newParam2|| oldHigh != newHigh || oldLow != newLow ||  oldText2 != newText2 || oldText != newText) {
                    return true
                }
            }
            else -> {
                // For any other type, every threshold and both texts are compared without writing
                // anything into currentWarning first.
                val oldText2=subDevice?.getWarningTextByCode(code1) ?: ""
                val oldText=subDevice?.getWarningTextByCode(code2) ?: ""

                if (originalWarning.warningParam != currentWarning.warningParam ||
                    originalWarning.getHighTemp() != currentWarning.getHighTemp() ||
                    originalWarning.getLowTemp() != currentWarning.getLowTemp() ||
                    originalWarning.getFreezeTemp() != currentWarning.getFreezeTemp() ||
                    originalWarning.highHumidity != currentWarning.highHumidity ||
                    originalWarning.lowHumidity != currentWarning.lowHumidity ||
                    warningText1 != oldText2 || oldText != warningText2) {
                    return true
                }
            }
        }


        return false
    }

    /**
     * Clamps a temperature to the same per-model and per-unit bounds that initView gives the
     * slider. For example, 75 on a wide-range model in Celsius returns 60, and 10 on the
     * limited-range sensor in Fahrenheit returns 14.2. Values inside the bounds come back
     * unchanged.
     */
    fun clampValue(value: Float): Float {
        val deviceModel = subDevice?.modelCode
        val isWideRange = deviceModel == ProductModel.WIDE_RANGE_SENSOR.modelCode ||
            deviceModel == ProductModel.WIDE_RANGE_PROBE.modelCode ||
            deviceModel == ProductModel.WIDE_RANGE_DISPLAY.modelCode
        val isLimitedRangeSensor = deviceModel == ProductModel.LIMITED_RANGE_SENSOR.modelCode
        val isLimitedRangeDisplay = deviceModel == ProductModel.LIMITED_RANGE_DISPLAY.modelCode
        val celsius = Business.mHome?.temperatureUnit == 0
        if (isWideRange) {
            if (!celsius) {
                if (value < -40.0f) {
                    return -40.0f
                } else if (value > 140.0f) {
                    return 140.0f
                }
            } else if (value < -40.0f) {
                return -40.0f
            } else if (value > 60.0f) {
                return 60.0f
            }
        } else if (isLimitedRangeSensor) {
            if (celsius) {
                if (value < -9.9f) {
                    return -9.9f
                } else if (value > 49.9f) {
                    return 49.9f
                }
            } else if (value < 14.2f) {
                return 14.2f
            } else if (value > 121.8f) {
                return 121.8f
            }
        } else if (isLimitedRangeDisplay) {
            if (celsius) {
                if (value < -9.9f) {
                    return -9.9f
                } else if (value > 50.0f) {
                    return 50.0f
                }
            } else if (value < 14.2f) {
                return 14.2f
            } else if (value > 122.0f) {
                return 122.0f
            }
        } else if (!celsius) {
            if (value < -4.0f) {
                return -4.0f
            } else if (value > 140.0f) {
                return 140.0f
            }
        } else if (value < -20.0f) {
            return -20.0f
        } else if (value > 60.0f) {
            return 60.0f
        }

        return value
    }

    /**
     * Redraws the hint labels and the text fields from the current values; when updateSlider is
     * true it also moves the slider to lowValue and highValue.
     */
    fun refreshValues(updateSlider: Boolean) {
        fun linearLayoutVisible(layout: LinearLayout, visible: Int) {
            layout.visibility = visible
        }
        when (warningType) {
            TYPE_FREEZE -> {
                linearLayoutVisible(lowValueLayout, View.GONE)
                if (updateSlider) {
                    intervalSlideView.setSingleValue(lowValue)
                }
                // This local warningType shadows the field inside this branch and holds the
                // low-warning template.
                val warningType = TextManager.lookup.getText(StringKey.SENSOR_WARNING_LOW)
                val unit = TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE)
                // Going through the Float's toString keeps the shortest decimal form before
                // rounding; for example, 2.35f with scale 1 becomes "2.4".
                val lowString = BigDecimal(lowValue.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP).toString()
                // Fills the template's "[type]", "[value]" and "[unit]" placeholders in that
                // order.
                highHintView.text = (warningType.replace("[type]", unit.lowercase(Locale.ENGLISH))).replace(
                    "[value]", lowString).replace("[unit]", unitText)
                // setText fires the TextWatcher, which stores the same text back into
                // warningText1.
                warningEdit1.setText(warningText1)

                // Moves the cursor to the end of the refreshed text.
                warningEdit1.setSelection(warningEdit1.text.toString().length)
            }
            TYPE_HUMIDITY -> {
                linearLayoutVisible(lowValueLayout, View.VISIBLE)

                if (updateSlider) {
                    // Clamp both values into the slider bounds and redraw
                    val maxValue = intervalSlideView.maxValue
                    val minValue = intervalSlideView.minValue
                    intervalSlideView.valueRange = maxValue - minValue
                    intervalSlideView.lowerValue = if (lowValue < minValue) minValue else lowValue
                    intervalSlideView.upperValue = if (highValue > maxValue) maxValue else highValue
                    intervalSlideView.postInvalidate()
                }

                val str1 = TextManager.lookup.getText(StringKey.SENSOR_WARNING_HIGH)
                val str2 = TextManager.lookup.getText(StringKey.SENSOR_WARNING_LOW)
                val str4 = TextManager.lookup.getText(StringKey.HUMIDITY)
                // With scale 0, a humidity of 45.5 rounds half-up to "46".
                val v1 = BigDecimal(lowValue.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP).toString()
                val v2 = BigDecimal(highValue.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP).toString()
                highHintView.text = (str1.replace("[type]", str4.lowercase(Locale.ENGLISH))).replace("[value]", v2).replace(
                    "[unit]", unitText)
                lowHintView.text = (str2.replace("[type]", str4.lowercase(Locale.ENGLISH))).replace("[value]", v1).replace(
                        "[unit]", unitText)

                warningEdit1.setText(warningText1)
                warningEdit2.setText(warningText2)


                warningEdit2.setSelection(warningEdit2.text.toString().length)
            }
            TYPE_TEMPERATURE -> {
                linearLayoutVisible(lowValueLayout, View.VISIBLE)

                if (updateSlider) {
                    // Clamp both values into the slider bounds and redraw
                    val maxValue = intervalSlideView.maxValue
                    val minValue = intervalSlideView.minValue
                    intervalSlideView.valueRange = maxValue - minValue
                    intervalSlideView.lowerValue = if (lowValue < minValue) minValue else lowValue
                    intervalSlideView.upperValue = if (highValue > maxValue) maxValue else highValue
                    intervalSlideView.postInvalidate()
                }

                val str1 = TextManager.lookup.getText(StringKey.SENSOR_WARNING_HIGH)
                val str2 = TextManager.lookup.getText(StringKey.SENSOR_WARNING_LOW)
                val str4 = TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE)
                val v1 = BigDecimal(lowValue.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP).toString()
                val v2 = BigDecimal(highValue.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP).toString()
                highHintView.text = (str1.replace("[type]", str4.lowercase(Locale.ENGLISH))).replace("[value]", v2).replace(
                        "[unit]", unitText)
                lowHintView.text = (str2.replace("[type]", str4.lowercase(Locale.ENGLISH))).replace("[value]", v1).replace(
                        "[unit]", unitText)

                warningEdit1.setText(warningText1)
                warningEdit2.setText(warningText2)


                warningEdit2.setSelection(warningEdit2.text.toString().length)
            }
        }
    }

    /**
     * Closes this page by popping the back stack.
     */
    override fun closePage() {
        popBackStack()
    }

    /**
     * Finishes the hosting activity when either the main device or the sub-device can no longer be
     * found.
     */
    fun finishIfDeviceMissing() {
        if (Business.getMainDevice(mid) == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        } else if (Business.getSubDevice(mid, subDeviceAddr) == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
    }

    /**
     * Values for warningType, which onCreate reads from the "type" argument.
     */
    companion object {
        const val TYPE_TEMPERATURE = 0
        private const val TYPE_HUMIDITY = 1
        private const val TYPE_FREEZE = 2
    }

}
