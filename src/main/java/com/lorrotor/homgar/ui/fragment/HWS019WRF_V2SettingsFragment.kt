/*
 * Shows and edits the settings of one main device, chosen by the "MID" argument. Each row either
 * opens a sub-screen, a value picker or a confirmation dialog. onCreate reads the id and loads the
 * main device, plus its sub device at address addr, from Business. initView binds the views,
 * builds the checkbox images and hides rows based on the model and the gateway property.
 * initClickListeners wires the taps. onResume, the SettingsView callbacks and a matching EventBus
 * message all go through refreshView, which reloads both devices and redraws the
 * permission-dependent controls and the current values.
 */
package com.lorrotor.homgar.ui.fragment

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.ValueSelectDialog
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import common.ActivityUtils
import common.ToastHolder
import app.dialog.MiscUtils
import app.util.ViewUtils
import app.util.ColorUtils
import product.ProductCodes
import app.device.mvp.SettingsView
import app.device.SettingsPresenter
import org.greenrobot.eventbus.Subscribe
import adapter.ValueAdapter
import listener.TimingSwitchTouchListener
import app.ui.ClickBinder
import dialog.ChannelPickerDialog
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt
import theme.ThemeColors

class HWS019WRF_V2SettingsFragment : BaseMvpFragment<SettingsPresenter>(), SettingsView {
    /**
     * Main device id read from the "MID" argument in onCreate, or "" when that key is absent.
     * Every sub-screen and the displacement screen receive it back under the same "MID" key.
     */
    private var mid: String = ""
    /**
     * Sub-device address used by loadDevices for the sub-device lookup and passed as "addr" to the
     * warning and correction screens. Nothing in this class reassigns it, so it stays 1.
     */
    private  var addr: Int=1

    /**
     * Reloaded from Business on create and on every refresh. It is null when Business has no
     * device for mid; loadDevices then finishes the host activity.
     */
    private var mainDevice: MainDevice? = null
    /**
     * Source of the language, rainfall and weather display values. When the main device is
     * missing, loadDevices returns before this lookup, so the previous value is kept.
     */
    private var subDevice: SubDevice? = null

    private lateinit var tvTitle: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var btnDelete: ImageButton

    private lateinit var rlName: RelativeLayout
    private lateinit var tvNameTitle: TextView
    private lateinit var tvName: TextView
    private lateinit var rlCustomization: RelativeLayout
    private lateinit var tvCustomization: TextView
    private lateinit var rlInfo: RelativeLayout
    private lateinit var tvInfo: TextView
    private lateinit var rlLanguage: RelativeLayout
    private lateinit var tvLanguageTitle: TextView
    private lateinit var tvLanguage: TextView
    private lateinit var rlBacklight: RelativeLayout
    private lateinit var tvBacklightTitle: TextView
    private lateinit var rlWarning: RelativeLayout
    private lateinit var tvWarning: TextView
    private lateinit var rlExternalSensor: RelativeLayout
    private lateinit var tvExternalSensorTitle: TextView
    private lateinit var rlReciCH: RelativeLayout
    private lateinit var tvReciCHTitle: TextView
    private lateinit var tvReciCH: TextView
    private lateinit var rlDisplacement: RelativeLayout
    private lateinit var tvDisplacement: TextView
    private lateinit var rlRainfall: RelativeLayout
    private lateinit var tvRainfallTitle: TextView
    private lateinit var tvRainfall: TextView
    private lateinit var rlWeatherDisplay: RelativeLayout
    private lateinit var tvWeatherDisplayTitle: TextView
    private lateinit var tvWeatherDisplay: TextView
    private lateinit var rlExternalController: RelativeLayout
    private lateinit var tvExternalControllerTitle: TextView

    private lateinit var tvTimingSwitchTitle: TextView
    private lateinit var ivAutoTimingHelp: ImageView
    private lateinit var cbTimingSwitch: CheckBox
    private lateinit var rlManualTiming: RelativeLayout
    private lateinit var tvManualTimingTitle: TextView
    private lateinit var rlCorrection: RelativeLayout
    private lateinit var tvCorrectionTitle: TextView

    /**
     * Container of both external-device rows. initView hides the whole block when the gateway
     * property reports fewer than one sensor and fewer than one controller.
     */
    private lateinit var llExternal: LinearLayout

    /**
     * Edit chevrons that refreshView shows or hides as a group, together with the delete button,
     * according to the home permission gate.
     */
    private lateinit var ivChevron1: ImageView
    private lateinit var ivChevron2: ImageView
    private lateinit var ivChevron3: ImageView
    private lateinit var ivChevron6: ImageView
    private lateinit var ivChevron7: ImageView
    private lateinit var ivChevron8: ImageView
    private lateinit var ivChevron9: ImageView
    private lateinit var ivChevron10: ImageView

    /**
     * Runs once the view exists, since every lookup goes through requireView. It reads mainDevice,
     * which onCreate has already loaded. The weather-display and external-row hiding happen only
     * here, and refreshView never shows those rows again. Text labels are also filled only here,
     * so they are not redrawn on refresh.
     */
    override fun initView() {
        // The presenter is created here, not in onCreate. onResume sets its view to this fragment
        // again before each refresh, so callbacks reach this instance.
        presenter = SettingsPresenter()
        presenter.view = this

        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnDelete = requireView().findViewById(R.id.btnDelete)

        rlName = requireView().findViewById(R.id.rlName)
        tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
        tvName = requireView().findViewById(R.id.tvName)
        rlCustomization = requireView().findViewById(R.id.rlCustomization)
        tvCustomization = requireView().findViewById(R.id.tvCustomization)
        rlInfo = requireView().findViewById(R.id.rlInfo)
        tvInfo = requireView().findViewById(R.id.tvInfo)
        rlLanguage = requireView().findViewById(R.id.rlLanguage)
        tvLanguageTitle = requireView().findViewById(R.id.tvLanguageTitle)
        tvLanguage = requireView().findViewById(R.id.tvLanguage)
        rlBacklight = requireView().findViewById(R.id.rlBacklight)
        tvBacklightTitle = requireView().findViewById(R.id.tvBacklightTitle)
        rlExternalSensor = requireView().findViewById(R.id.rlExternalSensor)
        tvExternalSensorTitle = requireView().findViewById(R.id.tvExternalSensorTitle)
        rlDisplacement = requireView().findViewById(R.id.rlDisplacement)
        tvDisplacement = requireView().findViewById(R.id.tvDisplacement)
        rlReciCH = requireView().findViewById(R.id.rlReciCH)
        tvReciCHTitle = requireView().findViewById(R.id.tvReciCHTitle)
        tvReciCH = requireView().findViewById(R.id.tvReciCH)

        val rlTimingSwitch = requireView().findViewById<RelativeLayout>(R.id.rlTimingSwitch)
        tvTimingSwitchTitle = requireView().findViewById(R.id.tvTimingSwitchTitle)
        ivAutoTimingHelp = requireView().findViewById(R.id.ivAutoTimingHelp)
        cbTimingSwitch = requireView().findViewById(R.id.cbTimingSwitch)

        rlRainfall = requireView().findViewById(R.id.rlRainfall)
        tvRainfallTitle = requireView().findViewById(R.id.tvRainfallTitle)
        tvRainfall = requireView().findViewById(R.id.tvRainfall)
        rlWeatherDisplay = requireView().findViewById(R.id.rlWeatherDisplay)
        tvWeatherDisplayTitle = requireView().findViewById(R.id.tvWeatherDisplayTitle)
        tvWeatherDisplay = requireView().findViewById(R.id.tvWeatherDisplay)
        rlExternalController = requireView().findViewById(R.id.rlExternalController)
        tvExternalControllerTitle = requireView().findViewById(R.id.tvExternalControllerTitle)
        rlWarning = requireView().findViewById(R.id.rlWarning)
        tvWarning = requireView().findViewById(R.id.tvWarning)
        rlManualTiming = requireView().findViewById(R.id.rlManualTiming)
        tvManualTimingTitle = requireView().findViewById(R.id.tvManualTimingTitle)
        rlCorrection = requireView().findViewById(R.id.rlCorrection)
        tvCorrectionTitle = requireView().findViewById(R.id.tvCorrectionTitle)

        llExternal = requireView().findViewById(R.id.llExternal)

        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        ivChevron2 = requireView().findViewById(R.id.ivChevron2)
        ivChevron3 = requireView().findViewById(R.id.ivChevron3)
        ivChevron6 = requireView().findViewById(R.id.ivChevron6)
        ivChevron7 = requireView().findViewById(R.id.ivChevron7)
        ivChevron8 = requireView().findViewById(R.id.ivChevron8)
        ivChevron9 = requireView().findViewById(R.id.ivChevron9)
        ivChevron10 = requireView().findViewById(R.id.ivChevron10)
        val ivChevron11 = requireView().findViewById<ImageView>(R.id.ivChevron11)

        // SRC_IN keeps the delete icon's alpha shape and replaces its colour with the one
        // ThemeColors returns for this context and index.
        val color = ThemeColors.getColor(hostContext(), 1)
        val porterDuffColorFilter = PorterDuffColorFilter(
            color,
            PorterDuff.Mode.SRC_IN
        )

        btnDelete.colorFilter = porterDuffColorFilter

        // A StateListDrawable picks the first entry whose listed states all match, and a negated
        // attribute means that state must be absent. These four entries cover every checked and
        // enabled combination, so exactly one image matches whatever refreshView sets through
        // isChecked and isEnabled. The checked images come through ThemeColors.getDrawable, the
        // unchecked ones through the plain context drawable.
        val sla = StateListDrawable()
        sla.addState(
            arrayOf(
                -android.R.attr.state_checked,
                android.R.attr.state_enabled
            ).toIntArray(),
            hostContext().getDrawable(R.mipmap.img_plan_check_off)
        )
        sla.addState(
            arrayOf(
                android.R.attr.state_checked,
                android.R.attr.state_enabled
            ).toIntArray(),
            ThemeColors.getDrawable(hostContext(), R.mipmap.img_plan_check_on)
        )
        sla.addState(
            arrayOf(
                -android.R.attr.state_checked,
                -android.R.attr.state_enabled
            ).toIntArray(),
            hostContext().getDrawable(R.mipmap.img_plan_check_off_disable)
        )
        sla.addState(
            arrayOf(
                android.R.attr.state_checked,
                -android.R.attr.state_enabled
            ).toIntArray(),
            ThemeColors.getDrawable(hostContext(), R.mipmap.img_plan_check_on_disable)
        )
        cbTimingSwitch.background = sla

        // Only the title goes through setTextFromResult. The row labels below are plain lookups
        // taken once at view creation.
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DEVICE_SETTINGS_TITLE, tvTitle)

        tvNameTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        tvCustomization.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvInfo.text = TextManager.TextLookup.getText(StringKey.DEVICE_INFORMATION)
        tvLanguageTitle.text = TextManager.TextLookup.getText(StringKey.LCD_LANGUAGE)
        tvBacklightTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_BACKLIGHT_OPTIONS)
        tvWarning.text = TextManager.TextLookup.getText(StringKey.SENSOR_WARNING_SETTINGS)
        tvExternalSensorTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_EXTERNAL_SENSOR)
        tvReciCHTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_RECEIVE_CHANNEL)
        tvDisplacement.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
        tvRainfallTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_RAINFALL_DISPLAY)
        tvWeatherDisplayTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_WEATHER_DISPLAY)
        tvExternalControllerTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_EXTERNAL_CONTROLLER)
        tvTimingSwitchTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_TIMING_SWITCH)
        tvManualTimingTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_MANUAL_TIMING)
        tvCorrectionTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_CORRECTION)

        // Only this one model code hides the weather display row. The check runs once, so a model
        // change would need the view rebuilt.
        if (mainDevice?.modelCode == ProductCodes.weatherGroup.noWeatherDisplay) {
            rlWeatherDisplay.visibility = View.GONE
        }

        // JSON text describing gateway capacity. It is parsed only for non-gateway models.
        val property = mainDevice?.property

        // Both counts default to 9 when the property is null or empty, when its JSON is malformed,
        // or when the parsed object or a field is null. With the defaults, every external row
        // stays visible.
        var sensorNum = 9
        var controllerNum = 9

        // Gateway models skip both the parsing and the hiding below, so all external rows remain.
        if (!ProductCodes.isGatewayModel(mainDevice?.modelCode)) {
            if (!property.isNullOrEmpty()) {
                try {
                    // Gson maps the JSON onto GatewayProperty through the TypeToken type. A
                    // malformed string raises JsonSyntaxException, which the catch below absorbs.
                    var prop: MainDevice.GatewayProperty? = Gson().fromJson<MainDevice.GatewayProperty>(
                            property,
                            object : TypeToken<MainDevice.GatewayProperty>() {}.type
                        )
                    // Example: if the parsed sensorNum is 0 and controllerNum is 3, the first
                    // hiding test fails (3 is not below 1). The second test then hides only the
                    // external sensor row, leaving the controller row and the container visible.
                    sensorNum = prop?.sensorNum ?: 9
                    controllerNum = prop?.controllerNum ?: 9
                } catch (e: JsonSyntaxException) {
                    // The stack trace is printed and the counts keep their defaults of 9, so no
                    // row is hidden.
                    e.printStackTrace()
                }
            }

            // hide the external device entries the gateway does not support
            if (sensorNum < 1 && controllerNum < 1) {
                // With neither sensors nor controllers, hiding the container removes both rows at
                // once. The two single-row branches below are then never reached.
                llExternal.visibility = View.GONE
            } else if (sensorNum < 1) {
                rlExternalSensor.visibility = View.GONE
            } else if (controllerNum < 1) {
                rlExternalController.visibility = View.GONE
            }
        }
    }

    /**
     * The suppression covers the touch listener on the timing checkbox below, which takes raw
     * touch events instead of a click handler.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun initClickListeners() {
        // Every tap is routed through ClickBinder.bind. The back button just pops this fragment
        // from the stack.
        ClickBinder.bind(btnBack) { popBackStack() }

        // Renaming is gated twice: by the home permission, then by the device's enabled flag. A
        // valid tap opens an edit dialog.
        ClickBinder.bind(rlName) {
            // The tap is ignored unless the current home's owner or rightCode equals 1. With no
            // home, both safe calls yield null, which is not 1, so the tap is also ignored.
            // Several rows below repeat this gate.
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bind
            }

            // Any enabled value other than 1, including a null device, shows a hint toast instead
            // of opening the editor.
            if (mainDevice?.enabled != 1) {
                val hint: String = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                // The toast appears only while the app counts at least one activity and the hint
                // text is not empty. The previously held toast is cancelled first, so repeated
                // taps replace it instead of queueing behind it. The new toast is then stored so
                // the next call can cancel it. Every toast in this class follows this pattern.
                if (HomgarApp.instance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast =
                        Toast.makeText(HomgarApp.appContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.toast = toast
                    toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                // let skips the dialog when mainDevice became null between the enabled check and
                // here. The device captured here is handed to the confirm listener.
                mainDevice?.let { device ->
                    val builder = EditDialog.DialogBuilder(hostContext())
                    val title: String = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
                    // The input first gets the name label as text. setValue then supplies the
                    // device's current name after prepare() has run.
                    builder.dialog.input.setText(title)
                    builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
                    builder.prepare()
                    builder.setValue(device.name)
                    builder.setConfirm(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        DeviceNameConfirmListener(this, device))
                    builder.dialog.show()
                }
            }

        }

        // The style screen needs the permission gate and enabled flag to pass. It receives only
        // the device id.
        ClickBinder.bind(rlCustomization) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.instance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast =
                        Toast.makeText(HomgarApp.appContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.toast = toast
                    toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                val bundle = Bundle()
                bundle.putString("MID", mid)
                startFragment(HWS019WRF_V2StyleFragment().apply { arguments = bundle })
            }
        }

        // The info screen has no permission or enabled check, so any user can open it.
        ClickBinder.bind(rlInfo) {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            startFragment(HWS388WRFInfoFragment().apply { arguments = bundle })
        }

        // The language screen uses the same two gates and receives only the device id.
        ClickBinder.bind(rlLanguage) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.instance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(
                        HomgarApp.appContext(),
                        hint,
                        Toast.LENGTH_SHORT
                    )
                    ToastHolder.toast = toast
                    toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                val bundle = Bundle()
                bundle.putString("MID", mid)
                startFragment(HWS388WRFLanguageFragment().apply { arguments = bundle })
            }
        }

        // Backlight checks only the enabled flag, not the home permission gate.
        ClickBinder.bind(rlBacklight) {
            if (mainDevice?.enabled != 1) {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.instance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(
                        HomgarApp.appContext(),
                        hint,
                        Toast.LENGTH_SHORT
                    )
                    ToastHolder.toast = toast
                    toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                val bundle = Bundle()
                bundle.putString("MID", mid)
                startFragment(HWS388WRFBacklightFragment().apply { arguments = bundle })
            }
        }

        // Rainfall uses both gates. It then builds a three-option picker whose values match the
        // codes refreshView decodes.
        ClickBinder.bind(rlRainfall) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.instance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(
                        HomgarApp.appContext(),
                        hint,
                        Toast.LENGTH_SHORT
                    )
                    ToastHolder.toast = toast
                    toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                // The loop pairs value 0 with RAINFALL_1, value 1 with RAINFALL_0 and value 2 with
                // RAINFALL_2. This is the same value-to-label mapping refreshView uses for
                // v2WeatherStationRainfallDisplayParam.
                val rainfalls = ArrayList<ValueAdapter.ValueOption>()
                for (i in 0..2) {
                    var rainfall: String
                    when (i) {
                        0 -> rainfall = TextManager.TextLookup.getText(StringKey.DEVICE_RAINFALL_1)
                        1 -> rainfall = TextManager.TextLookup.getText(StringKey.DEVICE_RAINFALL_0)
                        else -> rainfall = TextManager.TextLookup.getText(StringKey.DEVICE_RAINFALL_2)
                    }
                    rainfalls.add(ValueAdapter.ValueOption(i, rainfall))
                }
                // move the option with value 1 to the top of the list
                val vo = rainfalls[1]
                // Worked order: the list starts as [0, 1, 2]. Removing index 1 and inserting it at
                // index 0 gives [1, 0, 2], shown as RAINFALL_0, RAINFALL_1, RAINFALL_2. The option
                // values are unchanged, only their position moves.
                rainfalls.removeAt(1)
                rainfalls.add(0, vo)
                val builder = ValueSelectDialog.DialogBuilder(hostContext())
                builder.setItems(rainfalls)
                // The chosen option is handed to RainfallSelectListener, which is given this
                // fragment.
                builder.setOnSelected(RainfallSelectListener(this))
                builder.dialog.show()
            }
        }

        // Weather display uses both gates and offers two options.
        ClickBinder.bind(rlWeatherDisplay) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.instance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(
                        HomgarApp.appContext(),
                        hint,
                        Toast.LENGTH_SHORT
                    )
                    ToastHolder.toast = toast
                    toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                val weathers: ArrayList<ValueAdapter.ValueOption> = ArrayList<ValueAdapter.ValueOption>()
                // Value 0 gets WEATHER_0 and value 1 gets WEATHER_1, matching how refreshView
                // decodes v2WeatherStationWeatherDisplayParam. Any other stored value displays as
                // WEATHER_0 there.
                for (i in 0..1) {
                    var weather: String
                    if (i == 1) {
                        weather = TextManager.TextLookup.getText(StringKey.DEVICE_WEATHER_1)
                    } else {
                        weather = TextManager.TextLookup.getText(StringKey.DEVICE_WEATHER_0)
                    }
                    weathers.add(ValueAdapter.ValueOption(i, weather))
                }
                val builder = ValueSelectDialog.DialogBuilder(hostContext())
                builder.setItems(weathers)
                builder.setOnSelected(WeatherDisplaySelectListener(this))
                builder.dialog.show()
            }
        }

        // Warnings check only the enabled flag. They pass both the device id and the sub-device
        // address.
        ClickBinder.bind(rlWarning) {
            if (mainDevice?.enabled != 1) {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.instance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(
                        HomgarApp.appContext(),
                        hint,
                        Toast.LENGTH_SHORT
                    )
                    ToastHolder.toast = toast
                    toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putInt("addr", addr)
                startFragment(WarningSettingsFragment().apply { arguments = bundle })
            }
        }

        // The external sensor and controller lists have no permission or enabled gate. They are
        // reachable whenever initView left their rows visible.
        ClickBinder.bind(rlExternalSensor) {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            startFragment(HWS019WRF_V2SensorListFragment().apply { arguments = bundle })
        }

        ClickBinder.bind(rlExternalController) {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            startFragment(HWS019WRF_V2ControllerListFragment().apply { arguments = bundle })
        }

        // The help icon has no gate. It shows the auto-timing hint with a single OK button.
        ClickBinder.bind(ivAutoTimingHelp) {
            val builder = HintDialog.DialogBuilder(hostContext())
            MiscUtils.showHintDialog(
                TextManager.TextLookup,
                StringKey.AUTO_TIMING_HINT,
                builder
            )
            builder.setOkText(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT))
            builder.create().show()
        }

        // Checkbox touches go to TimingSwitchTouchListener, which is given this fragment.
        // refreshView overwrites isChecked from the device and disables the box when the
        // permission gate fails.
        cbTimingSwitch.setOnTouchListener(TimingSwitchTouchListener(this))

        // Manual timing uses both gates. It asks for confirmation through a hint dialog whose OK
        // button carries ManualTimingConfirmListener.
        ClickBinder.bind(rlManualTiming) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.instance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(
                        HomgarApp.appContext(),
                        hint,
                        Toast.LENGTH_SHORT
                    )
                    ToastHolder.toast = toast
                    toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                val builder = HintDialog.DialogBuilder(hostContext())
                MiscUtils.showHintDialog(
                    TextManager.TextLookup,
                    StringKey.MANUAL_TIMING_HINT,
                    builder
                )
                builder.setButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT),
                    ManualTimingConfirmListener(this)
                )
                builder.create().show()
            }
        }

        // The receive-channel picker uses both gates and hands its listener this fragment.
        ClickBinder.bind(rlReciCH) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.instance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(
                        HomgarApp.appContext(),
                        hint,
                        Toast.LENGTH_SHORT
                    )
                    ToastHolder.toast = toast
                    toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                val dialog = ChannelPickerDialog(hostContext(), ChannelSelectListener(this))
                dialog.show()
            }
        }

        // Correction checks only the enabled flag and, like warnings, passes both the device id
        // and addr.
        ClickBinder.bind(rlCorrection) {
            if (mainDevice?.enabled != 1) {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.instance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(
                        HomgarApp.appContext(),
                        hint,
                        Toast.LENGTH_SHORT
                    )
                    ToastHolder.toast = toast
                    toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putInt("addr", addr)
                startFragment(DeviceCorrectionFragment().apply { arguments = bundle })
            }
        }

        // Displacement applies only the permission gate, without the enabled check. The iot id
        // falls back to "" when the device or its iotId is null.
        ClickBinder.bind(rlDisplacement) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bind
            }
            val bundle = Bundle()
            bundle.putString("MID", mid)
            val iot_id = mainDevice?.iotId ?: ""
            bundle.putString("iot_id", iot_id)
            startFragment(DisplacementDeviceFragment().apply { arguments = bundle })
        }

        // The delete handler itself has no gate. refreshView hides btnDelete for users who fail
        // the permission test, so only permitted users can reach it.
        ClickBinder.bind(btnDelete) {
            val builder = HintDialog.DialogBuilder(hostContext())

            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DEL_DEVICE_HINT, builder)
            builder.setButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                DeleteDeviceConfirmListener(this))
            builder.create().show()
        }
    }

    override fun getLayoutId() = R.layout.fragment_hws019wrf_v2_settings

    /**
     * requireArguments throws if the fragment was created without arguments. Loading here, before
     * the view is built, lets initView read mainDevice.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")

        loadDevices()
    }

    /**
     * Re-setting the view and refreshing on each resume makes changes made on sub-screens appear
     * when the user returns.
     */
    override fun onResume() {
        super.onResume()

        presenter.view = this

        refreshView()
    }

    /**
     * Looks up both devices by mid. When the main device is missing, the host activity is finished
     * and the method returns before the sub-device lookup.
     */
    private fun loadDevices() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            // Callers keep running after this return. refreshView continues with a null mainDevice
            // and relies on its safe calls.
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, addr)
    }

    /**
     * Full redraw from freshly loaded devices. It is reached from onResume, onDeviceUpdated,
     * onStatusUpdated and matching EventBus messages.
     */
    private fun refreshView() {
        loadDevices()

        // Same gate as the click handlers. Failing it hides the chevrons and delete button and
        // disables the checkbox, which switches the checkbox to its disabled images.
        if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
            ivChevron1.visibility = View.GONE
            ivChevron2.visibility = View.GONE
            ivChevron3.visibility = View.GONE
            ivChevron6.visibility = View.GONE
            ivChevron7.visibility = View.GONE
            ivChevron8.visibility = View.GONE
            ivChevron9.visibility = View.GONE
            ivChevron10.visibility = View.GONE
            btnDelete.visibility = View.GONE
            cbTimingSwitch.isEnabled = false
        } else {
            ivChevron1.visibility = View.VISIBLE
            ivChevron2.visibility = View.VISIBLE
            ivChevron3.visibility = View.VISIBLE
            ivChevron6.visibility = View.VISIBLE
            ivChevron7.visibility = View.VISIBLE
            ivChevron8.visibility = View.VISIBLE
            ivChevron9.visibility = View.VISIBLE
            ivChevron10.visibility = View.VISIBLE
            btnDelete.visibility = View.VISIBLE
            cbTimingSwitch.isEnabled = true
        }

        // an empty name falls back to the customer model, then to the model
        var deviceName: String? = mainDevice?.name
        // Only an empty name triggers the fallback; a null name stays null and clears the label.
        // Example: name "" with customerModel "" falls to model. If model is also null, the label
        // becomes "".
        if (deviceName != null && deviceName.isEmpty()) {
            deviceName = mainDevice?.customerModel
            if (deviceName.isNullOrEmpty()) {
                deviceName = mainDevice?.model ?: ""
            }
        }
        tvName.text = deviceName

        // Language codes 1 to 6 map to fixed language names. Null (no sub device) and any other
        // code show "English".
        val weatherSensorLanguage = subDevice?.weatherSensorLanguage
        tvLanguage.text = when (weatherSensorLanguage) {
            1 -> "français"
            2 -> "Deutsche"
            3 -> "italiano"
            4 -> "Español"
            5 -> "dansk"
            6 -> "Nederlands"
            else -> "English"
        }

        // Code 1 shows RAINFALL_0 and code 2 shows RAINFALL_2. Null, 0 and any other code show
        // RAINFALL_1, mirroring the picker's option labels.
        val rainfall = subDevice?.v2WeatherStationRainfallDisplayParam
        when (rainfall) {
            1 -> ViewUtilsKt.setTextFromResult(
                TextManager.TextLookup, StringKey.DEVICE_RAINFALL_0,
                tvRainfall
            )
            2 -> ViewUtilsKt.setTextFromResult(
                TextManager.TextLookup, StringKey.DEVICE_RAINFALL_2,
                tvRainfall
            )
            else -> ViewUtilsKt.setTextFromResult(
                TextManager.TextLookup, StringKey.DEVICE_RAINFALL_1,
                tvRainfall
            )
        }

        // Only code 1 shows WEATHER_1. Every other value, including null, shows WEATHER_0.
        val weather = subDevice?.v2WeatherStationWeatherDisplayParam
        when (weather) {
            1 -> ViewUtilsKt.setTextFromResult(
                TextManager.TextLookup, StringKey.DEVICE_WEATHER_1,
                tvWeatherDisplay
            )
            else -> ViewUtilsKt.setTextFromResult(
                TextManager.TextLookup, StringKey.DEVICE_WEATHER_0,
                tvWeatherDisplay
            )
        }

        // A missing device or a null timingSwitch leaves the checkbox unchecked.
        cbTimingSwitch.isChecked = mainDevice?.timingSwitch ?: false

        // The channel label is the localized prefix, a space, then the stored recich value.
        tvReciCH.text =
            TextManager.TextLookup.getText(StringKey.DEVICE_CHANNEL) + ' ' + mainDevice?.recich
    }

    /**
     * SettingsView callback. It writes the new name onto the loaded device and the label directly,
     * without a full refresh.
     */
    override fun showName(name: String) {
        mainDevice?.name = name
        tvName.text = name
    }

    /**
     * SettingsView callback. It stores the channel on the loaded device and rebuilds the label in
     * the same "prefix space number" form used by refreshView.
     */
    override fun onChannelChanged(channel: Int) {
        mainDevice?.recich = channel
        tvReciCH.text = TextManager.TextLookup.getText(StringKey.DEVICE_CHANNEL) + ' ' + channel
    }

    /**
     * Finishes the whole host activity rather than only popping this fragment.
     */
    override fun onFinish() {
        ActivityUtils.findActivity(this)?.finish()
    }

    /**
     * Both update callbacks redo the full refresh, reloading devices from Business.
     */
    override fun onDeviceUpdated() {
        refreshView()
    }

    override fun onStatusUpdated() {
        refreshView()
    }

    /**
     * Uses the same activity-count, empty-text and cancel-then-replace toast pattern as the row
     * hints.
     */
    override fun showManualTimingSuccessHint() {
        val hint = TextManager.TextLookup.getText(StringKey.MANUAL_TIMING_SUC_HINT)
        if (HomgarApp.instance().activityCount > 0 && hint.isNotEmpty()) {
            ToastHolder.toast?.cancel()
            val toast =
                Toast.makeText(HomgarApp.appContext(), hint, Toast.LENGTH_SHORT)
            ToastHolder.toast = toast
            toast?.setGravity(Gravity.CENTER, 0, 0)
            ToastHolder.toast?.show()
        }
    }

    /**
     * EventBus handler. It refreshes only when isMultiEvent accepts the message for the "msg" and
     * "multi" keys and the action is UPDATE_HOME_FRAGMENT. Every other message is ignored.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        val isMe: Boolean =
            ViewUtils.isMultiEvent(msg, "msg", "multi")
        if (isMe && msg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshView()
        }
    }

}
