/*
 * Displays and edits the settings of one gateway device, found by its "MID" argument, together
 * with its sub-device at channel address 1. onCreate reads the id and loads both records from
 * Business, initView binds the widgets and sets titles and per-model visibility, and initData
 * attaches click handlers that open child fragments or dialogs. Those screens and dialogs send
 * changes through the presenter, whose callbacks, plus onResume and the home-update event, call
 * refreshView, which reloads the records and redraws every value. Most editing actions first
 * require owner or rights access and an enabled device.
 */
package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3

import app.activity.ReactViewUtils
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ValueSelectAdapter.ValueBean
import app.ui.adapter.ViewUtilsKt.matchesMode
import app.ui.adapter.ViewUtilsKt.setTextFromResult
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
import app.dialog.ChannelSelectDialog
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
import app.device.CommonUtils
import app.device.mvp.ConsoleSettingsView
import app.dialog.MiscUtils
import org.greenrobot.eventbus.Subscribe
import app.device.ConsoleSettingsPresenter
import text.StringKey
import app.text.TextManager
import app.touch.FragmentTouchListener
import app.ui.ClickBinder
import theme.ThemeColors

/**
 * Keeps the last loaded MainDevice and SubDevice in fields, so every handler reads the state from
 * the most recent loadDevices call rather than querying Business itself.
 */
class HIS019WRF_V3SettingsFragment() : BaseMvpFragment<ConsoleSettingsPresenter>(), ConsoleSettingsView {

    lateinit var titleView: TextView
    lateinit var backButton: ImageButton
    lateinit var deleteButton: ImageButton

    lateinit var nameLayout: RelativeLayout
    lateinit var nameTitleView: TextView
    lateinit var nameView: TextView

    lateinit var customizationLayout: RelativeLayout
    lateinit var customizationTitleView: TextView

    lateinit var infoLayout: RelativeLayout
    lateinit var infoTitleView: TextView

    lateinit var languageLayout: RelativeLayout
    lateinit var languageTitleView: TextView
    lateinit var languageView: TextView

    lateinit var backlightLayout: RelativeLayout
    lateinit var backlightTitleView: TextView

    lateinit var externalSensorLayout: RelativeLayout
    lateinit var externalSensorTitleView: TextView

    lateinit var displacementLayout: RelativeLayout
    lateinit var displacementTitleView: TextView

    lateinit var receiveChannelLayout: RelativeLayout
    lateinit var receiveChannelTitleView: TextView
    lateinit var receiveChannelView: TextView

    lateinit var timingSwitchTitleView: TextView

    lateinit var autoTimingHelpView: ImageView
    lateinit var timingSwitchBox: CheckBox

    lateinit var rainfallLayout: RelativeLayout
    lateinit var rainfallTitleView: TextView
    lateinit var rainfallView: TextView

    lateinit var weatherDisplayLayout: RelativeLayout
    lateinit var weatherDisplayTitleView: TextView
    lateinit var weatherDisplayView: TextView

    lateinit var externalControllerLayout: RelativeLayout
    lateinit var externalControllerTitleView: TextView

    lateinit var warningLayout: RelativeLayout
    lateinit var warningTitleView: TextView

    lateinit var manualTimingLayout: RelativeLayout
    lateinit var manualTimingTitleView: TextView

    lateinit var correctionLayout: RelativeLayout
    lateinit var correctionTitleView: TextView

    lateinit var externalLayout: LinearLayout

    lateinit var chevron1View: ImageView
    lateinit var chevron2View: ImageView
    lateinit var chevron3View: ImageView

    lateinit var chevron6View: ImageView
    lateinit var chevron7View: ImageView
    lateinit var chevron8View: ImageView
    lateinit var chevron9View: ImageView
    lateinit var chevron10View: ImageView
    lateinit var receiveChannelHelpView: ImageView

    /**
     * Filled from the "MID" argument in onCreate, used to look up the device and passed on as
     * "MID" to every child fragment.
     */
    @JvmField var deviceMid: String = ""
    /**
     * Not changed anywhere here, so the sub-device lookup and the "addr" argument sent to the
     * warning and correction screens always use address 1.
     */
    var channelAddress = 1

    @JvmField var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun getLayoutId2(): Int = R.layout.fragment_hws019wrf_v2_settings

    /**
     * Presenter callback. refreshView reloads both device records from Business before drawing, so
     * whatever the presenter saved shows up here.
     */
    override fun onParamUpdated() {
        refreshView()
    }

    override fun onDeviceParamUpdated() {
        refreshView()
    }

    /**
     * Updates the cached device as well as the label, so a later refreshView or reopened edit
     * dialog shows the new name; if mainDevice is null only the label changes.
     */
    override fun showName(name: String) {
        mainDevice?.let {
            it.name = name
        }
        nameView.text = name
    }

    /**
     * Stores the chosen channel in the cached device so the channel dialog opens on it next time,
     * then draws it as the localized channel word, a space and the number.
     */
    override fun showRecValue(channel: Int) {
        mainDevice?.let {
            it.recich = channel
        }
        val hintText = TextManager.lookup.getText(StringKey.DEVICE_CHANNEL)
        receiveChannelView.text = "$hintText $channel"
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initData() {

        // 返回键
        ClickBinder.bindClick(backButton) {
            popBackStack()
        }

        // 设备名称
        ClickBinder.bindClick(nameLayout) {
            // Access gate used by most rows: go on only if the current home has owner == 1 or
            // rightCode == 1. When Business.mHome is null both comparisons are null != 1, so the
            // tap is ignored without any message.
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bindClick
            }
            // A null mainDevice also fails this test, so a missing device gets the same
            // disabled-gateway hint as a disabled one.
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            // 修改设备名
            mainDevice?.let { device ->
                val title = TextManager.lookup.getText(StringKey.DEVICE_NAME)
                // The generic enter-value hint contains a "[name]" placeholder, which is swapped
                // for the localized "device name" title.
                var defHint = TextManager.lookup.getText(StringKey.ENTER_VALUE_HINT)
                defHint = defHint.replace("[name]", title)
                EditDialog.DialogBuilder(requireAppContext()).apply {
                    dialog.nameView.text = title
                    setHint(defHint)
                    setAllowedChars()
                    setText(device.name)
                    // The confirm listener receives the hint, this fragment and the device so it
                    // can check the input and save the new name; the result comes back through
                    // showName.
                    setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT), HIS019SettingsNameEditConfirm(defHint, this@HIS019WRF_V3SettingsFragment, device))
                }.dialog.show()
            }
        }

        // 自定义
        ClickBinder.bindClick(customizationLayout) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bindClick
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            val data = Bundle()
            data.putString("MID", deviceMid)
            val fragment = HIS019WRF_V3StyleFragment()
            fragment.arguments = data
            startFragment(fragment)
        }

        // 设备信息
        ClickBinder.bindClick(infoLayout) {
            // Device info has neither the access check nor the enabled check, so any member can
            // open it.
            val data = Bundle()
            data.putString("MID", deviceMid)
            val fragment = HWS388WRFInfoFragment()
            fragment.arguments = data
            startFragment(fragment)
        }

        // 语言
        ClickBinder.bindClick(languageLayout) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bindClick
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            val data = Bundle()
            data.putString("MID", deviceMid)
            val fragment = HWS388WRFLanguageFragment()
            fragment.arguments = data
            startFragment(fragment)
        }

        // 背光设置
        ClickBinder.bindClick(backlightLayout) {
            // Backlight checks only that the device is enabled; it does not test owner or rights.
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            val data = Bundle()
            data.putString("MID", deviceMid)
            val fragment = HWS388WRFBacklightFragment()
            fragment.arguments = data
            startFragment(fragment)
        }

        // 外部传感器列表
        ClickBinder.bindClick(externalSensorLayout) {
            // The external sensor and controller lists open without any access or enabled check.
            val data = Bundle()
            data.putString("MID", deviceMid)
            val fragment = HIS019WRF_V3SensorListFragment()
            fragment.arguments = data
            startFragment(fragment)
        }

        // 外部控制器列表
        ClickBinder.bindClick(externalControllerLayout) {
            val data = Bundle()
            data.putString("MID", deviceMid)
            val fragment = HIS019WRF_V3ControllerListFragment()
            fragment.arguments = data
            startFragment(fragment)
        }

        // 降雨显示
        ClickBinder.bindClick(rainfallLayout) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bindClick
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            // Builds options whose values are the device's rainfall codes: value 0 carries the
            // RAINFALL_1 text, value 1 RAINFALL_0 and value 2 RAINFALL_2, the same mapping
            // refreshView uses to draw the current setting.
            val list = ArrayList<ValueBean>()
            for (i in 0 until 3) {
                val name = when (i) {
                    0 -> TextManager.lookup.getText(StringKey.DEVICE_RAINFALL_1)
                    1 ->  TextManager.lookup.getText(StringKey.DEVICE_RAINFALL_0)
                    else -> TextManager.lookup.getText(StringKey.DEVICE_RAINFALL_2)
                }
                list.add(ValueBean(i, name))
            }
            // the second option is listed first
            val inch = list[1]
            // Moving index 1 to the front gives the display order value 1, value 0, value 2. Only
            // the order changes; each item keeps its value, so the selection below and the update
            // listener still work with codes.
            list.removeAt(1)
            list.add(0, inch)
            // Marks the item whose value equals the stored code, not whatever sits at that
            // position. For example, a stored 0 selects the second row after reordering, and a
            // null sub-device counts as 0.
            val params = subDevice?.v2WeatherStationRainfallDisplayParam ?: 0
            list.filter { it.value == params }.forEach {
                it.isSelect = true
            }
            ValueSelectDialog.DialogBuilder(requireAppContext()).apply {
                setItems(list)
                // The updater gets this fragment so it can send the picked value and refresh the
                // screen afterwards.
                setItemClickListener(RainfallDisplayUpdater(this@HIS019WRF_V3SettingsFragment))
            }.dialog.show()
        }

        // 天气显示
        ClickBinder.bindClick(weatherDisplayLayout) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bindClick
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            // Two options, values 0 and 1, using the same code-to-text mapping as the weather
            // label in refreshView; a null sub-device preselects 0.
            val list = ArrayList<ValueBean>()
            for (i in 0 until 2) {
                val name = when (i) {
                    1 -> TextManager.lookup.getText(StringKey.DEVICE_WEATHER_1)
                    else -> TextManager.lookup.getText(StringKey.DEVICE_WEATHER_0)
                }
                list.add(ValueBean(i, name))
            }
            val params = subDevice?.v2WeatherStationWeatherDisplayParam ?: 0
            list.filter { it.value == params }.forEach {
                it.isSelect = true
            }
            ValueSelectDialog.DialogBuilder(requireAppContext()).apply {
                setItems(list)
                setItemClickListener(WeatherDisplayUpdater(this@HIS019WRF_V3SettingsFragment))
            }.dialog.show()
        }

        // 预警设置
        ClickBinder.bindClick(warningLayout) {
            // Warning settings need an enabled device but no owner or rights check, and get both
            // the device id and the channel address.
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            val data = Bundle()
            data.putString("MID", deviceMid)
            data.putInt("addr", channelAddress)
            val fragment = WarningSettingsFragment()
            fragment.arguments = data
            startFragment(fragment)
        }

        // 自动校时帮助
        ClickBinder.bindClick(autoTimingHelpView) {
            // Help dialogs have no permission checks, since they only show text with a single OK
            // button.
            val context = requireAppContext()
            val builder = HintDialog.DialogBuilder(context)
            MiscUtils.showHintDialog(TextManager.lookup, StringKey.AUTO_TIMING_HINT, builder)
            CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, builder, false)
        }

        // 自动校时
        timingSwitchBox.setOnTouchListener(FragmentTouchListener(this@HIS019WRF_V3SettingsFragment, 2))

        // 手动校时
        ClickBinder.bindClick(manualTimingLayout) {
            // Manual timing asks for confirmation first. The confirm listener does the work, and
            // success arrives through onSaveSuccess.
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bindClick
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            HintDialog.DialogBuilder(requireAppContext()).apply {
                MiscUtils.showHintDialog(TextManager.lookup, StringKey.MANUAL_TIMING_HINT, this)
                setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT), HIS019SettingsLoadState(this@HIS019WRF_V3SettingsFragment))
                fitHintGravity(false).show()
            }
        }

        // 信道
        ClickBinder.bindClick(receiveChannelLayout) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bindClick
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            // The channel picker opens on the device's current receive channel, or 1 if there is
            // no device; the change listener gets this fragment so showRecValue can redraw the
            // result.
            ChannelSelectDialog(requireAppContext(), mainDevice?.recich ?: 1, HIS019SettingsChannelChange(this@HIS019WRF_V3SettingsFragment)).show()
        }

        ClickBinder.bindClick(receiveChannelHelpView) {
            val context = requireAppContext()
            val builder = HintDialog.DialogBuilder(context)
            MiscUtils.showHintDialog(TextManager.lookup, StringKey.CHANNEL_FUNC_HINT, builder)
            CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, builder, false)
        }

        // 校准
        ClickBinder.bindClick(correctionLayout) {
            // Correction checks only that the device is enabled, and passes the same MID and addr
            // pair as the warning screen.
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            val data = Bundle()
            data.putString("MID", deviceMid)
            data.putInt("addr", channelAddress)
            val fragment = DeviceCorrectionFragment()
            fragment.arguments = data
            startFragment(fragment)
        }

        // 位移设备
        ClickBinder.bindClick(displacementLayout) {
            // The displacement screen needs access rights but not an enabled device; it also gets
            // the device's iotId, or an empty string when there is no device.
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bindClick
            }
            val data = Bundle()
            data.putString("MID", deviceMid)
            val iotId = mainDevice?.iotId ?: ""
            data.putString("iot_id", iotId)
            val fragment = DisplacementDeviceFragment()
            fragment.arguments = data
            startFragment(fragment)
        }

        // 解绑设备
        ClickBinder.bindClick(deleteButton) {
            // This handler has no access check of its own; refreshView hides the delete button
            // from users without owner or rights access.
            val builder = HintDialog.DialogBuilder(requireAppContext())
            MiscUtils.showHintDialog(TextManager.lookup, StringKey.DEL_DEVICE_HINT, builder)
            val confirmText = TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
            builder.setConfirmListener(confirmText, HIS019SettingsUnbindConfirm(this@HIS019WRF_V3SettingsFragment))
            builder.fitHintGravity(false).show()
        }
    }

    /**
     * Runs once the fragment's view exists (requireView would throw earlier). It uses mainDevice,
     * which onCreate has already loaded, to choose which rows to hide.
     */
    override fun initView() {
        // The presenter is created here and gets its view again in onResume, so presenter
        // callbacks always reach the current fragment.
        presenter = ConsoleSettingsPresenter()
        presenter.view = this

        titleView = requireView().findViewById(R.id.tvTitle)
        backButton = requireView().findViewById(R.id.btnBack)
        deleteButton = requireView().findViewById(R.id.btnDelete)

        nameLayout = requireView().findViewById(R.id.rlName)
        nameTitleView = requireView().findViewById(R.id.tvNameTitle)
        nameView = requireView().findViewById(R.id.tvName)

        customizationLayout = requireView().findViewById(R.id.rlCustomization)
        customizationTitleView = requireView().findViewById(R.id.tvCustomization)

        infoLayout = requireView().findViewById(R.id.rlInfo)
        infoTitleView = requireView().findViewById(R.id.tvInfo)

        languageLayout = requireView().findViewById(R.id.rlLanguage)
        languageTitleView = requireView().findViewById(R.id.tvLanguageTitle)
        languageView = requireView().findViewById(R.id.tvLanguage)

        backlightLayout = requireView().findViewById(R.id.rlBacklight)
        backlightTitleView = requireView().findViewById(R.id.tvBacklightTitle)

        externalSensorLayout = requireView().findViewById(R.id.rlExternalSensor)
        externalSensorTitleView = requireView().findViewById(R.id.tvExternalSensorTitle)
        displacementLayout = requireView().findViewById(R.id.rlDisplacement)
        displacementTitleView = requireView().findViewById(R.id.tvDisplacement)

        receiveChannelLayout = requireView().findViewById(R.id.rlReciCH)
        receiveChannelTitleView = requireView().findViewById(R.id.tvReciCHTitle)
        receiveChannelView = requireView().findViewById(R.id.tvReciCH)

        // The timing-switch row and the eleventh chevron are only looked up as locals; they are
        // not kept in fields, so refreshView never changes them.
        val timingSwitchLayout: RelativeLayout = requireView().findViewById(R.id.rlTimingSwitch)
        timingSwitchTitleView = requireView().findViewById(R.id.tvTimingSwitchTitle)

        autoTimingHelpView = requireView().findViewById(R.id.ivAutoTimingHelp)
        timingSwitchBox = requireView().findViewById(R.id.cbTimingSwitch)

        rainfallLayout = requireView().findViewById(R.id.rlRainfall)
        rainfallTitleView = requireView().findViewById(R.id.tvRainfallTitle)
        rainfallView = requireView().findViewById(R.id.tvRainfall)

        weatherDisplayLayout = requireView().findViewById(R.id.rlWeatherDisplay)
        weatherDisplayTitleView = requireView().findViewById(R.id.tvWeatherDisplayTitle)
        weatherDisplayView = requireView().findViewById(R.id.tvWeatherDisplay)

        externalControllerLayout = requireView().findViewById(R.id.rlExternalController)
        externalControllerTitleView = requireView().findViewById(R.id.tvExternalControllerTitle)

        warningLayout = requireView().findViewById(R.id.rlWarning)
        warningTitleView = requireView().findViewById(R.id.tvWarning)
        manualTimingLayout = requireView().findViewById(R.id.rlManualTiming)
        manualTimingTitleView = requireView().findViewById(R.id.tvManualTimingTitle)

        correctionLayout = requireView().findViewById(R.id.rlCorrection)
        correctionTitleView = requireView().findViewById(R.id.tvCorrectionTitle)

        externalLayout = requireView().findViewById(R.id.llExternal)

        chevron1View = requireView().findViewById(R.id.ivChevron1)
        chevron2View = requireView().findViewById(R.id.ivChevron2)
        chevron3View = requireView().findViewById(R.id.ivChevron3)
        chevron6View = requireView().findViewById(R.id.ivChevron6)
        chevron7View = requireView().findViewById(R.id.ivChevron7)
        chevron8View = requireView().findViewById(R.id.ivChevron8)
        chevron9View = requireView().findViewById(R.id.ivChevron9)
        chevron10View = requireView().findViewById(R.id.ivChevron10)
        val chevron11View: ImageView = requireView().findViewById(R.id.ivChevron11)
        receiveChannelHelpView = requireView().findViewById(R.id.ivReciCHTitleHelp)

        val tintColor = ThemeColors.getColor(requireAppContext(), 1)
        // SRC_IN keeps the icon's alpha shape and fills it with the theme colour, so the delete
        // icon is drawn in that single colour.
        val tintFilter = PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN)

        deleteButton.colorFilter = tintFilter

        setTextFromResult(TextManager.lookup, StringKey.SETTINGS_TITLE, titleView)
        nameTitleView.text = TextManager.lookup.getText(StringKey.DEVICE_NAME)
        customizationTitleView.text = TextManager.lookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        infoTitleView.text = TextManager.lookup.getText(StringKey.DEVICE_INFORMATION)
        languageTitleView.text = TextManager.lookup.getText(StringKey.LCD_LANGUAGE)
        backlightTitleView.text = TextManager.lookup.getText(StringKey.DEVICE_BACKLIGHT_OPTIONS)
        warningTitleView.text = TextManager.lookup.getText(StringKey.SENSOR_WARNING_SETTINGS)
        externalSensorTitleView.text = TextManager.lookup.getText(StringKey.DEVICE_EXTERNAL_SENSOR)
        receiveChannelTitleView.text = TextManager.lookup.getText(StringKey.DEVICE_RECEIVE_CHANNEL)
        displacementTitleView.text = TextManager.lookup.getText(StringKey.DEVICE_DISPLACEMENT)
        rainfallTitleView.text = TextManager.lookup.getText(StringKey.DEVICE_RAINFALL_DISPLAY)
        weatherDisplayTitleView.text = TextManager.lookup.getText(StringKey.DEVICE_WEATHER_DISPLAY)
        externalControllerTitleView.text = TextManager.lookup.getText(StringKey.DEVICE_EXTERNAL_CONTROLLER)
        timingSwitchTitleView.text = TextManager.lookup.getText(StringKey.DEVICE_TIMING_SWITCH)
        manualTimingTitleView.text = TextManager.lookup.getText(StringKey.DEVICE_MANUAL_TIMING)
        correctionTitleView.text = TextManager.lookup.getText(StringKey.DEVICE_CORRECTION)

        // The weather display row is hidden for the two models ProductModel lists under these
        // names; for every other model it stays visible.
        if (mainDevice?.modelCode == ProductModel.noWeatherDisplayModel.modelCode || mainDevice?.modelCode == ProductModel.noWeatherDisplayAltModel.modelCode) {
            weatherDisplayLayout.visibility = View.GONE
        }

        // Only models that isSupportedModel rejects read their capacity from the device's function
        // JSON. Supported models keep all external rows.
        if (!ProductModel.isSupportedModel(mainDevice?.modelCode)) {
            val function = mainDevice?.function
            // Both counts start at 9, so a missing or empty function string, a field missing from
            // the JSON, or malformed JSON (the caught exception) all leave both lists visible.
            var sensorNum = 9
            var controllerNum = 9
            if (function != null && function.isNotEmpty()) {
                try {
                    val property = Gson().fromJson<MainDevice.GatewayProperty>(function, object : TypeToken<MainDevice.GatewayProperty>() {}.type)
                    sensorNum = property?.sensorNum?.toInt() ?: 9
                    controllerNum = property?.controllerNum?.toInt() ?: 9
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                }
            }
            // One outcome is chosen. Both counts below 1 hide the whole external section,
            // otherwise only the empty list's row is hidden. For example, sensorNum 0 with
            // controllerNum 2 hides just the sensor row. This runs only in initView; refreshView
            // does not repeat it.
            if (sensorNum < 1 && controllerNum < 1) {
                externalLayout.visibility = View.GONE
            } else if (sensorNum < 1) {
                externalSensorLayout.visibility = View.GONE
            } else if (controllerNum < 1) {
                externalControllerLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Event bus handler. It reacts only to messages that matchesMode accepts for "msg" and "multi"
     * and whose action is UPDATE_HOME_FRAGMENT, and redraws the screen from fresh data.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (matchesMode(msg, "msg", "multi")) {
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                refreshView()
            }
        }
    }

    /**
     * Reached after the confirmed manual timing request succeeds; it shows the success hint.
     */
    override fun onSaveSuccess() {
        UtilityHelper.dispatchResult(TextManager.lookup, StringKey.MANUAL_TIMING_SUC_HINT)
    }

    /**
     * Reloads both records from Business by id. If the gateway is gone, the host activity is
     * finished and subDevice keeps its old value, because the early return skips the sub-device
     * lookup.
     */
    fun loadDevices() {
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceMid, channelAddress)
    }

    /**
     * Shared redraw for every update path. It reloads the data first, so each field below reflects
     * Business, not a value typed on this screen.
     */
    fun refreshView() {
        loadDevices()
        // Access mirrors the click gates: owner == 1 or rightCode == 1 shows the eight chevrons
        // and the delete button and enables the timing switch. Otherwise they are hidden or
        // disabled and tapping those rows does nothing.
        if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
            chevron1View.visibility = View.VISIBLE
            chevron2View.visibility = View.VISIBLE
            chevron3View.visibility = View.VISIBLE
            chevron6View.visibility = View.VISIBLE
            chevron7View.visibility = View.VISIBLE
            chevron8View.visibility = View.VISIBLE
            chevron9View.visibility = View.VISIBLE
            chevron10View.visibility = View.VISIBLE
            deleteButton.visibility = View.VISIBLE
            timingSwitchBox.isEnabled = true
        } else {
            chevron1View.visibility = View.GONE
            chevron2View.visibility = View.GONE
            chevron3View.visibility = View.GONE
            chevron6View.visibility = View.GONE
            chevron7View.visibility = View.GONE
            chevron8View.visibility = View.GONE
            chevron9View.visibility = View.GONE
            chevron10View.visibility = View.GONE
            deleteButton.visibility = View.GONE
            timingSwitchBox.isEnabled = false
        }

        // The fallback applies only when the name is an empty string, not null. An empty name uses
        // displayModel, and if that is null or empty too, model, or an empty string when there is
        // no device.
        var name = mainDevice?.name
        if (name?.isEmpty() == true) {
            name = mainDevice?.displayModel
            if (name.isNullOrEmpty()) {
                name = mainDevice?.model ?: ""
            }
        }
        nameView.text = name

        // Maps the sub-device's display language code to its label: codes 1 to 14 map to the names
        // listed, and 0, a null sub-device or any other code show English.
        val languageText = when (subDevice?.weatherSensorLanguage) {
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
        languageView.text = languageText

        // Same code-to-text mapping as the rainfall dialog: 1 gives RAINFALL_0, 2 gives
        // RAINFALL_2, and 0, null or any other code give RAINFALL_1.
        setTextFromResult(TextManager.lookup, when (subDevice?.v2WeatherStationRainfallDisplayParam) {
            1 -> StringKey.DEVICE_RAINFALL_0
            2 -> StringKey.DEVICE_RAINFALL_2
            else -> StringKey.DEVICE_RAINFALL_1
        }, rainfallView)

        setTextFromResult(TextManager.lookup, when (subDevice?.v2WeatherStationWeatherDisplayParam) {
            1 -> StringKey.DEVICE_WEATHER_1
            else -> StringKey.DEVICE_WEATHER_0
        }, weatherDisplayView)

        // A missing device or a null timingSwitch leaves the box unchecked.
        timingSwitchBox.isChecked = mainDevice?.timingSwitch ?: false

        receiveChannelView.text = "${TextManager.lookup.getText(StringKey.DEVICE_CHANNEL)} ${mainDevice?.recich}"
    }

    /**
     * Loads the device before the view exists so initView can use mainDevice for model checks. The
     * "MID" argument defaults to an empty string, while requireArguments throws if the fragment
     * was created without arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceMid = requireArguments().getString("MID", "")
        loadDevices()
    }

    /**
     * Runs on first display and again whenever a child settings fragment is closed, so values
     * changed there show up here right away; the presenter's view is attached again before
     * redrawing.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        refreshView()
    }

    /**
     * Presenter callback that closes the whole host activity, not just this fragment, the same
     * step loadDevices takes when the device is gone.
     */
    override fun onFinish() {
        ReactViewUtils.getHomGarActivity(this)?.finish()
    }
}
