/*
 * Builds the settings screen for one weather-station gateway chosen by the "MID" argument, and
 * sends each row tap to a dialog or a child fragment. onCreate reads the MID and loads the main
 * device, plus the sub-device at addr, from Business. initView binds the views and hides rows that
 * the model or the gateway properties rule out. initData attaches the click handlers, and
 * refreshUi repaints the values and the permission-dependent controls. Most editing rows need the
 * current home's owner or rightCode to be 1 and then an enabled main device; presenter callbacks,
 * EventBus messages and onResume all lead back to refreshUi.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.activity.requireHomGarActivity
import app.device.ConsoleSettingsPresenter
import app.device.mvp.ConsoleSettingsView
import app.dialog.ChannelSelectDialog
import app.device.CommonUtils.showHintDialog
import text.StringKey
import app.text.StringResources
import app.ui.adapter.ValueSelectAdapter
import app.ui.adapter.createEmptyBundle
import app.ui.adapter.matchesMode
import app.ui.adapter.setTextFromResult
import app.ui.listeners.SettingsTouchListener
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.device.DeviceCorrectionFragment
import com.lorrotor.homgar.ui.fragment.device.DisplacementDeviceFragment
import com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRFBacklightFragment
import com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRFInfoFragment
import com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRFLanguageFragment
import com.lorrotor.homgar.ui.fragment.device.WarningSettingsFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.ValueSelectDialog
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import org.greenrobot.eventbus.Subscribe
import app.ui.bind
import util.resolveColor

/**
 * Serves as the ConsoleSettingsView for a ConsoleSettingsPresenter that it creates in initView.
 * Dialog listeners are given this fragment, and the view callbacks below update the cached devices
 * or redraw the screen.
 */
class HWS019WRF_V2SettingsFragment : BaseMvpFragment<ConsoleSettingsPresenter>(), ConsoleSettingsView {
    /**
     * Replaced on every loadDevices call. If Business has no device for mid, it stays null while
     * the host activity finishes, which is why every use goes through a safe call.
     */
    @JvmField var mainDevice: MainDevice? = null

    /**
     * Sub-device at address addr under mid. Its language, rainfall and weather-display params feed
     * refreshUi and preselect dialog items; a null sub-device is treated as param 0, and English
     * for the language.
     */
    var subDevice: SubDevice? = null

    lateinit var tvTitle: TextView

    lateinit var btnBack: ImageButton

    lateinit var btnDelete: ImageButton

    lateinit var rlName: RelativeLayout

    lateinit var tvNameTitle: TextView

    lateinit var tvName: TextView

    lateinit var rlCustomization: RelativeLayout

    lateinit var tvCustomization: TextView

    lateinit var rlInfo: RelativeLayout

    lateinit var tvInfo: TextView

    lateinit var rlLanguage: RelativeLayout

    lateinit var tvLanguageTitle: TextView

    lateinit var tvLanguage: TextView

    lateinit var rlBacklight: RelativeLayout

    lateinit var tvBacklightTitle: TextView

    lateinit var rlExternalSensor: RelativeLayout

    lateinit var tvExternalSensorTitle: TextView

    lateinit var rlDisplacement: RelativeLayout

    lateinit var tvDisplacement: TextView

    lateinit var rlReciCH: RelativeLayout

    lateinit var tvReciCHTitle: TextView

    lateinit var tvReciCH: TextView

    lateinit var tvTimingSwitchTitle: TextView

    lateinit var ivAutoTimingHelp: ImageView

    lateinit var cbTimingSwitch: CheckBox

    lateinit var rlRainfall: RelativeLayout

    lateinit var tvRainfallTitle: TextView

    lateinit var tvRainfall: TextView

    lateinit var rlWeatherDisplay: RelativeLayout

    lateinit var tvWeatherDisplayTitle: TextView

    lateinit var tvWeatherDisplay: TextView

    lateinit var rlExternalController: RelativeLayout

    lateinit var tvExternalControllerTitle: TextView

    lateinit var rlWarning: RelativeLayout

    lateinit var tvWarning: TextView

    lateinit var rlManualTiming: RelativeLayout

    lateinit var tvManualTimingTitle: TextView

    lateinit var rlCorrection: RelativeLayout

    lateinit var tvCorrectionTitle: TextView

    lateinit var llExternal: LinearLayout

    lateinit var ivChevron1: ImageView

    lateinit var ivChevron2: ImageView

    lateinit var ivChevron3: ImageView

    lateinit var ivChevron9: ImageView

    lateinit var ivChevron10: ImageView

    lateinit var ivChevron6: ImageView

    lateinit var ivChevron7: ImageView

    lateinit var ivChevron8: ImageView

    lateinit var ivReciCHTitleHelp: ImageView

    /**
     * Set from the "MID" argument in onCreate, defaulting to an empty string, and passed on as
     * "MID" to every child fragment opened here.
     */
    @JvmField var mid: String = ""

    /**
     * Not reassigned in this class, so the sub-device lookup, warning settings and correction all
     * use address 1.
     */
    var addr: Int = 1

    /**
     * Must run after initView, because every handler is attached to a lateinit view assigned
     * there. Gated rows check permission and the enabled state on each tap rather than once, so
     * later changes to Business.mHome or the device take effect without rebinding.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun initData() {
        btnBack.bind {
            popBackStack()
        }
        rlName.bind {
            // takeIf yields null when mHome is null or neither owner nor rightCode is 1, so the
            // tap does nothing and, unlike the disabled-device case, shows no hint.
            Business.mHome?.takeIf { it.owner == 1 || it.rightCode == 1 }?.let h@{
                if (mainDevice?.enabled == 1) {
                    mainDevice?.let { device ->
                        var name = StringResources.getText(StringKey.DEVICE_NAME)
                        var hint = StringResources.getText(StringKey.ENTER_VALUE_HINT)
                        // The [name] placeholder in the generic hint text is replaced with the
                        // localized device-name label, so the same hint string serves any editable
                        // field.
                        hint = hint.replace("[name]", name)

                        EditDialog.DialogBuilder(fragmentAppContext).apply {
                            dialog.nameView.text = name
                            setHint(hint)
                            setAllowedChars()
                            // The dialog is prefilled with the cached name; showName updates
                            // mainDevice.name, so a dialog reopened after a rename starts from the
                            // new value.
                            setText(device.name)
                            // The confirm handler receives the built hint, this fragment and the
                            // device being renamed.
                            setConfirmListener(StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT),
                                    RenameSettingsAction(hint, this@HWS019WRF_V2SettingsFragment, device))
                            dialog.show()
                        }
                    }
                } else StringResources.showHint(StringKey.GATEWAY_DISABLE_HINT)
            }
        }
        rlCustomization.bind {
            Business.mHome?.takeIf { it.owner == 1 || it.rightCode == 1 }?.let h@{
                if (mainDevice?.enabled == 1) {
                    val bundle = Bundle()
                    bundle.putString("MID", mid)
                    val fragment = HWS019WRF_V2StyleFragment()
                    fragment.arguments = bundle
                    startFragment(fragment)
                } else StringResources.showHint(StringKey.GATEWAY_DISABLE_HINT)
            }
        }
        rlInfo.bind {
            // Device information opens for any user, whether or not the device is enabled or the
            // home grants permission.
            val bundle = it.createEmptyBundle("it")
            bundle.putString("MID", mid)
            val fragment = HWS388WRFInfoFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
        rlLanguage.bind {
            Business.mHome?.takeIf { it.owner == 1 || it.rightCode == 1 }?.let h@{
                if (mainDevice?.enabled == 1) {
                    val bundle = Bundle()
                    bundle.putString("MID", mid)
                    val fragment = HWS388WRFLanguageFragment()
                    fragment.arguments = bundle
                    startFragment(fragment)
                } else StringResources.showHint(StringKey.GATEWAY_DISABLE_HINT)
            }
        }
        // Backlight checks only the enabled state, not home permission.
        rlBacklight.bind {
            if (mainDevice?.enabled == 1) {
                val bundle = Bundle()
                bundle.putString("MID", mid)
                val fragment = HWS388WRFBacklightFragment()
                fragment.arguments = bundle
                startFragment(fragment)
            } else StringResources.showHint(StringKey.GATEWAY_DISABLE_HINT)
        }
        rlRainfall.bind {
            Business.mHome?.takeIf { it.owner == 1 || it.rightCode == 1 }?.let h@{
                if (mainDevice?.enabled == 1) {
                    // Builds entries for values 0, 1 and 2, each paired with the label that
                    // refreshUi shows for the same value.
                    val items = ArrayList<ValueSelectAdapter.ValueBean>().also { items ->
                        (0..2).forEach {
                            val item = when (it) {
                                1 -> StringResources.getText(StringKey.DEVICE_RAINFALL_0)
                                2 -> StringResources.getText(StringKey.DEVICE_RAINFALL_2)
                                else -> StringResources.getText(StringKey.DEVICE_RAINFALL_1)
                            }
                            items.add(ValueSelectAdapter.ValueBean(it, item))
                        }
                    }
                    // The second entry is listed first
                    items.add(0, items.removeAt(1))
                    // A null sub-device or param counts as 0, which matches the else branch in
                    // refreshUi that shows RAINFALL_1.
                    val value = subDevice?.v2WeatherStationRainfallDisplayParam ?: 0
                    // Marks the entry whose value equals the current param; a param outside 0..2
                    // leaves no entry selected.
                    items.filter { it.value == value }.forEach { it.isSelect = true }
                    ValueSelectDialog.DialogBuilder(fragmentAppContext).apply {
                        setItems(items)
                        setItemClickListener(RainfallDisplaySetter(this@HWS019WRF_V2SettingsFragment))
                        dialog.show()
                    }
                } else StringResources.showHint(StringKey.GATEWAY_DISABLE_HINT)
            }
        }
        rlWeatherDisplay.bind {
            Business.mHome?.takeIf { it.owner == 1 || it.rightCode == 1 }?.let h@{
                if (mainDevice?.enabled == 1) {
                    // Only two options here, values 0 and 1, listed in numeric order with no
                    // reordering.
                    val items = ArrayList<ValueSelectAdapter.ValueBean>().also { items ->
                        (0..1).forEach {
                            val item = when (it) {
                                1 -> StringResources.getText(StringKey.DEVICE_WEATHER_1)
                                else -> StringResources.getText(StringKey.DEVICE_WEATHER_0)
                            }
                            items.add(ValueSelectAdapter.ValueBean(it, item))
                        }
                    }
                    // A null value counts as 0, matching refreshUi's else branch, which shows
                    // WEATHER_0.
                    val value = subDevice?.v2WeatherStationWeatherDisplayParam ?: 0
                    items.filter { it.value == value }.forEach { it.isSelect = true }
                    ValueSelectDialog.DialogBuilder(fragmentAppContext).apply {
                        setItems(items)
                        setItemClickListener(WeatherDisplaySetter(this@HWS019WRF_V2SettingsFragment))
                        dialog.show()
                    }
                } else StringResources.showHint(StringKey.GATEWAY_DISABLE_HINT)
            }
        }
        rlWarning.bind {
            // Warning settings need an enabled device but not home permission, and they also
            // receive addr so the child fragment can target the same sub-device.
            if (mainDevice?.enabled == 1) {
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putInt("addr", addr)
                val fragment = WarningSettingsFragment()
                fragment.arguments = bundle
                startFragment(fragment)
            } else StringResources.showHint(StringKey.GATEWAY_DISABLE_HINT)
        }
        // The external sensor and controller lists open for any user with no enabled-device check;
        // only MID is passed on.
        rlExternalSensor.bind {
            val bundle = it.createEmptyBundle("it")
            bundle.putString("MID", mid)
            val fragment = HWS019WRF_V2SensorListFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
        rlExternalController.bind {
            val bundle = it.createEmptyBundle("it")
            bundle.putString("MID", mid)
            val fragment = HWS019WRF_V2ControllerListFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
        // Help icons show an informational dialog with just an OK button.
        ivAutoTimingHelp.bind {
            HintDialog.DialogBuilder(fragmentAppContext).apply {
                StringResources.setHintText(StringKey.AUTO_TIMING_HINT, this)
                showHintDialog(StringKey.BUTTON_OK_TEXT, this, false)
            }
        }
        // SettingsTouchListener handles touches on the checkbox. Its checked state is set only
        // from mainDevice.timingSwitch in refreshUi, which also disables it for users without
        // permission.
        cbTimingSwitch.setOnTouchListener(SettingsTouchListener(this, 6))
        rlManualTiming.bind {
            Business.mHome?.takeIf { it.owner == 1 || it.rightCode == 1 }?.let h@{
                if (mainDevice?.enabled == 1) {
                    // Manual timing asks for confirmation first, so the refresh action runs only
                    // from the confirm button.
                    HintDialog.DialogBuilder(fragmentAppContext).apply {
                        StringResources.setHintText(StringKey.MANUAL_TIMING_HINT, this)
                        setConfirmListener(StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT),
                                RefreshSettingsAction(this@HWS019WRF_V2SettingsFragment))
                        fitHintGravity(false).show()
                    }
                } else StringResources.showHint(StringKey.GATEWAY_DISABLE_HINT)
            }
        }
        rlReciCH.bind {
            Business.mHome?.takeIf { it.owner == 1 || it.rightCode == 1 }?.let h@{
                if (mainDevice?.enabled == 1) {
                    // The dialog opens on the stored channel, or on 1 if there is none.
                    // showRecValue keeps mainDevice.recich current, so the next opening starts on
                    // the newly chosen channel.
                    ChannelSelectDialog(fragmentAppContext, mainDevice?.recich ?: 1,
                            ChannelChangeListener(this@HWS019WRF_V2SettingsFragment))
                            .show()
                } else StringResources.showHint(StringKey.GATEWAY_DISABLE_HINT)
            }
        }
        ivReciCHTitleHelp.bind {
            HintDialog.DialogBuilder(fragmentAppContext).apply {
                StringResources.setHintText(StringKey.CHANNEL_FUNC_HINT, this)
                showHintDialog(StringKey.BUTTON_OK_TEXT, this, false)
            }
        }
        // Correction, like warnings, needs only an enabled device and also receives addr.
        rlCorrection.bind {
            if (mainDevice?.enabled == 1) {
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putInt("addr", addr)
                val fragment = DeviceCorrectionFragment()
                fragment.arguments = bundle
                startFragment(fragment)
            } else StringResources.showHint(StringKey.GATEWAY_DISABLE_HINT)
        }
        rlDisplacement.bind {
            // Displacement needs permission but no enabled device. iot_id falls back to an empty
            // string when the main device is missing.
            Business.mHome?.takeIf { it.owner == 1 || it.rightCode == 1 }?.let {
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putString("iot_id", mainDevice?.iotId ?: "")
                val fragment = DisplacementDeviceFragment()
                fragment.arguments = bundle
                startFragment(fragment)
            }
        }
        btnDelete.bind {
            // Deletion goes through a confirmation dialog. The button itself is hidden by
            // refreshUi for users without permission.
            HintDialog.DialogBuilder(fragmentAppContext).apply {
                StringResources.setHintText(StringKey.DEL_DEVICE_HINT, this)
                setConfirmListener(StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        BindDeviceAction(this@HWS019WRF_V2SettingsFragment))
                fitHintGravity(false).show()
            }
        }
    }

    /**
     * Assigns every lateinit view from the inflated layout. Touching any of them before this runs
     * throws UninitializedPropertyAccessException. It also applies static labels and hides rows
     * the model or gateway properties exclude.
     */
    override fun initView() {
        // The presenter is created and given this view here; onResume reattaches the view before
        // each refresh.
        presenter = ConsoleSettingsPresenter()
        presenter!!.view = this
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
        ivReciCHTitleHelp = requireView().findViewById(R.id.ivReciCHTitleHelp)
        val color = resolveColor(fragmentAppContext, 1)
        // SRC_IN replaces the delete icon's colors with the resolved color while keeping the
        // icon's alpha shape.
        val colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        btnDelete.colorFilter = colorFilter
        StringResources.setTextFromResult(StringKey.SETTINGS_TITLE, tvTitle)
        tvNameTitle.text = StringResources.getText(StringKey.DEVICE_NAME)
        tvCustomization.text = StringResources.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvInfo.text = StringResources.getText(StringKey.DEVICE_INFORMATION)
        tvLanguageTitle.text = StringResources.getText(StringKey.LCD_LANGUAGE)
        tvBacklightTitle.text = StringResources.getText(StringKey.DEVICE_BACKLIGHT_OPTIONS)
        tvWarning.text = StringResources.getText(StringKey.SENSOR_WARNING_SETTINGS)
        tvExternalSensorTitle.text = StringResources.getText(StringKey.DEVICE_EXTERNAL_SENSOR)
        tvReciCHTitle.text = StringResources.getText(StringKey.DEVICE_RECEIVE_CHANNEL)
        tvDisplacement.text = StringResources.getText(StringKey.DEVICE_DISPLACEMENT)
        tvRainfallTitle.text = StringResources.getText(StringKey.DEVICE_RAINFALL_DISPLAY)
        tvWeatherDisplayTitle.text = StringResources.getText(StringKey.DEVICE_WEATHER_DISPLAY)
        tvExternalControllerTitle.text = StringResources.getText(StringKey.DEVICE_EXTERNAL_CONTROLLER)
        tvTimingSwitchTitle.text = StringResources.getText(StringKey.DEVICE_TIMING_SWITCH)
        tvManualTimingTitle.text = StringResources.getText(StringKey.DEVICE_MANUAL_TIMING)
        tvCorrectionTitle.text = StringResources.getText(StringKey.DEVICE_CORRECTION)
        // Two specific product models get no weather-display row at all.
        if (mainDevice?.modelCode == ProductModel.NO_WEATHER_DISPLAY.modelCode ||
                mainDevice?.modelCode == ProductModel.NO_WEATHER_DISPLAY_ALT.modelCode)
            rlWeatherDisplay.visibility = View.GONE
        // For models without the no-limits flag, the gateway's function JSON decides which
        // external rows appear. Both counts default to 9, so missing, empty or unparsable JSON
        // keeps every row visible.
        if (!ProductModel.hasNoExternalLimits(mainDevice?.modelCode)) {
            val function = mainDevice?.function
            var sensorNum: Int = 9
            var controllerNum: Int = 9
            if (!function.isNullOrEmpty()) {
                try {
                    // A TypeToken is used so Gson gets the full type of the nested GatewayProperty
                    // class.
                    val type = object : TypeToken<MainDevice.GatewayProperty>() {}.type
                    val propertyBean =
                            Gson().fromJson<MainDevice.GatewayProperty>(function, type)
                    // A JSON null result or a missing field falls back to 9, the same as having no
                    // JSON.
                    sensorNum = propertyBean?.sensorNum?.toInt() ?: 9
                    controllerNum = propertyBean?.controllerNum?.toInt() ?: 9
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                }
            }
            // For example, sensorNum 0 with controllerNum 3 hides only rlExternalSensor, while
            // both at 0 hide the whole llExternal group instead of each row.
            if (sensorNum < 1 && controllerNum < 1) llExternal.visibility = View.GONE
            else if (sensorNum < 1) rlExternalSensor.visibility = View.GONE
            else if (controllerNum < 1) rlExternalController.visibility = View.GONE
        }
    }

    /**
     * Updates the cached device and the label directly. The next refreshUi reloads mainDevice from
     * Business, and that object then decides the name shown.
     */
    override fun showName(name: String) {
        mainDevice?.name = name
        tvName.text = name
    }

    /**
     * Called after the manual timing action succeeds, to show the success hint.
     */
    override fun onSaveSuccess() {
        StringResources.showHint(StringKey.MANUAL_TIMING_SUC_HINT)
    }

    /**
     * mid must be read before loadDevices, which looks devices up by it. requireArguments throws
     * if the fragment was created without an arguments bundle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        loadDevices()
    }

    /**
     * Runs in onCreate and at the start of every refreshUi, so the screen always draws from the
     * objects Business currently holds. When the main device is missing, it finishes the activity
     * and leaves subDevice unchanged.
     */
    fun loadDevices() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            requireHomGarActivity()?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, addr)
    }

    override fun onResume() {
        super.onResume()
        // Presenter callbacks such as showRecValue and showName write to this fragment's
        // views, so the view is set again before the refresh.
        presenter!!.view = this
        // Redraws each time the fragment resumes, so values changed on other screens are shown on
        // return.
        refreshUi()
    }

    /**
     * Reloads both devices and repaints every value field. Permission only toggles the chevrons,
     * the delete button and the checkbox; the click handlers check it again themselves.
     */
    fun refreshUi() {
        loadDevices()
        // A null home or a home with neither owner nor rightCode equal to 1 makes this chain yield
        // null, which selects the hiding branch below.
        Business.mHome?.takeIf { it.owner == 1 || it.rightCode == 1 }?.let h@{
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
        } ?: let {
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
        }
        // An empty name falls back to the display model, then to the model
        tvName.text = mainDevice?.name?.let { name ->
            if (name.isEmpty()) {
                // When displayModel is null, the name skips straight to model, and then to an
                // empty string.
                mainDevice?.displayModel?.let { displayModel ->
                    if (displayModel.isEmpty()) mainDevice?.model ?: "" else displayModel
                } ?: mainDevice?.model ?: ""
            } else name
        }
        // Codes 1 to 14 select a fixed label in that language; 0, any other code or a null
        // sub-device shows English.
        tvLanguage.text = when (subDevice?.weatherSensorLanguage) {
            1 -> "Français"
            2 -> "Deutsche"
            3 -> "Italiano"
            4 -> "Español"
            5 -> "Dansk"
            6 -> "Nederlands"
            7 -> "Português"
            8 -> "Norge"
            9 -> "Svenska"
            10 -> "Polski"
            11 -> "Suomi"
            12 -> "Čeština"
            13 -> "Magyar"
            14 -> "Русский язык"
            else -> "English"
        }
        // Uses the same value-to-text mapping as the rainfall dialog: 1 shows RAINFALL_0, 2 shows
        // RAINFALL_2, and anything else, null included, shows RAINFALL_1.
        when (subDevice?.v2WeatherStationRainfallDisplayParam) {
            1 -> StringResources.setTextFromResult(StringKey.DEVICE_RAINFALL_0, tvRainfall)
            2 -> StringResources.setTextFromResult(StringKey.DEVICE_RAINFALL_2, tvRainfall)
            else -> StringResources.setTextFromResult(StringKey.DEVICE_RAINFALL_1, tvRainfall)
        }
        // Value 1 shows WEATHER_1; 0, any other value or null shows WEATHER_0, matching the
        // dialog's default selection.
        when (subDevice?.v2WeatherStationWeatherDisplayParam) {
            1 -> StringResources.setTextFromResult(StringKey.DEVICE_WEATHER_1, tvWeatherDisplay)
            else -> StringResources.setTextFromResult(StringKey.DEVICE_WEATHER_0, tvWeatherDisplay)
        }
        // A null device or a null flag leaves the box unchecked.
        cbTimingSwitch.isChecked = mainDevice?.timingSwitch ?: false
        // Shows the channel label followed by a space and the number; for example, recich 3 shows
        // the label then " 3".
        tvReciCH.text = "${StringResources.getText(StringKey.DEVICE_CHANNEL)} ${mainDevice?.recich}"
    }

    /**
     * Receives EventMsg objects through greenrobot EventBus. Only UPDATE_HOME_FRAGMENT messages
     * that match the "msg"/"multi" mode cause a redraw, and all others are ignored.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.matchesMode("msg", "multi") && msg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshUi()
        }
    }

    /**
     * Closes the whole host activity, not just this fragment.
     */
    override fun onFinish() {
        requireHomGarActivity()?.finish()
    }

    /**
     * Layout that initView's findViewById calls are resolved against.
     */
    override fun getLayoutId2(): Int = R.layout.fragment_hws019wrf_v2_settings

    /**
     * Both parameter callbacks redraw from freshly reloaded devices instead of patching single
     * fields.
     */
    override fun onParamUpdated() {
        refreshUi()
    }

    override fun onDeviceParamUpdated() {
        refreshUi()
    }

    /**
     * Patches the cached channel and its label without a full refresh. ChannelSelectDialog reads
     * the same cached value, so it stays in step until the next refreshUi reloads the device.
     */
    override fun showRecValue(recich: Int) {
        mainDevice?.recich = recich
        tvReciCH.text = "${StringResources.getText(StringKey.DEVICE_CHANNEL)} ${recich}"
    }
}
