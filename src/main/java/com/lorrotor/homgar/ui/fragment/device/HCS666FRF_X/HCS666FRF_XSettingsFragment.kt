/*
 * Shows and edits the settings of one sensor sub-device on a gateway, which is identified by the
 * "MID" and "addr" arguments. onCreate reads those arguments, looks up the gateway and the
 * sub-device through Business, and fetches the sensor's panel once. initView binds the views and
 * hides rows that the sensor's model code does not use. initData wires the row clicks, and
 * onResume fills in the localized labels and calls refreshUi to redraw names, IDs, icons and
 * battery. Results come back through the SettingsView callbacks and an EventBus subscriber, and
 * exitPage closes the page at most once.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.device.DeviceCorrectionFragment
import com.lorrotor.homgar.ui.fragment.device.WarningSettingsFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity

import app.device.DeviceActionPresenter
import app.device.mvp.SettingsView
import text.StringKey
import app.text.TextManager
import app.ui.adapter.UtilityHelper.dispatchResult
import app.ui.adapter.ViewUtilsKt.matchesMode
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.dialog.CommonUtils.putStepAndConfig
import org.greenrobot.eventbus.Subscribe
import app.ui.ClickBinder
import theme.ThemeColors

import org.greenrobot.eventbus.ThreadMode

/**
 * Implements SettingsView so that DeviceActionPresenter can report config, rename and delete
 * results here. The presenter is created in initView and re-attached in onResume.
 */
class HCS666FRF_XSettingsFragment : BaseMvpFragment<DeviceActionPresenter>(), SettingsView {

    /**
     * Every lateinit view is assigned in initView, so refreshUi and the click handlers must not
     * run before it.
     */
    lateinit var tvTitle: TextView
    lateinit var tvName: TextView
    lateinit var tvNameTitle: TextView
    lateinit var tvDeviceModel: TextView
    lateinit var tvDeviceId: TextView
    lateinit var tvCustomization: TextView
    lateinit var tvDeviceModelTitle: TextView
    lateinit var tvDeviceIdTitle: TextView
    lateinit var tvDeviceAddress: TextView
    lateinit var tvDeviceAddressTitle: TextView
    lateinit var rlName: RelativeLayout
    lateinit var rlCustomization: RelativeLayout
    lateinit var rlDeviceModel: RelativeLayout
    lateinit var btnDelete: ImageButton
    lateinit var ivChevron4: ImageView
    /**
     * The visibility of ivChevron3 also acts as a switch for the rlModel click. refreshUi hides it
     * when the sensor is linked at position 1, or when a V2 station has no module entry for this
     * sensor, and the click then does nothing.
     */
    lateinit var ivChevron3: ImageView
    lateinit var ivChevron2: ImageView
    lateinit var ivChevron1: ImageView
    lateinit var btnBack: ImageButton
    lateinit var rlModel: RelativeLayout
    lateinit var tvModel: TextView
    lateinit var tvWarning: TextView
    lateinit var rlWarning: RelativeLayout
    lateinit var ivModel: ImageView
    lateinit var tvCorrectionTitle: TextView
    lateinit var rlCorrection: RelativeLayout
    lateinit var ivBat: ImageView
    lateinit var tvBatTitle: TextView
    lateinit var line: View
    lateinit var tvDisplacement: TextView
    lateinit var rlDisplacement: RelativeLayout

    /**
     * The gateway for mid. It is null when the lookup fails, and every enabled check below then
     * treats the gateway as disabled.
     */
    @JvmField var mainDevice: MainDevice? = null
    @JvmField var mid: String = ""
    /**
     * The address of this sub-device. Address 1 is always looked up separately as the weather
     * station unit.
     */
    @JvmField var deviceAddr: Int = 0
    var subDevice: SubDevice? = null
    /**
     * Set only in onCreate and never reloaded, so linkedPosition, isTakeOn and bat keep their
     * values from page creation.
     */
    var devicePanel: DevicePanel? = null
    /**
     * Read from the "from_weather_station" argument. It makes exitPage pop this fragment instead
     * of finishing the activity.
     */
    var fromWeatherStation = false
    /**
     * A latch set by exitPage, so that later calls to exitPage do nothing.
     */
    var finishing = false

    override fun getLayoutId2(): Int {
        return R.layout.fragment_hcs666frf_x_settings
    }

    /**
     * Handles EventBus messages on the main thread. It acts only when matchesMode accepts the
     * message for "msg"/"multi" and the action is UPDATE_HOME_FRAGMENT, and then it redraws the
     * name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (matchesMode(msg, "msg", "multi") && msg.action == Action.UPDATE_HOME_FRAGMENT) {
            (activity as? HomGarBaseActivity)?.runOnUiThread {
                // onRenamed reads subDevice.displayName itself, so the "" fallback only fills the
                // parameter.
                onRenamed(subDevice?.name ?: "")
            }
        }
    }

    /**
     * Called when the presenter reports the deletion. The page then closes through the same
     * one-time path as the other exits.
     */
    override fun onSubDeviceDeleted() {
        exitPage()
    }

    /**
     * The check and set of finishing happen together inside the block, so a second call finds
     * finishing true and returns. If activity is not a HomGarBaseActivity, nothing closes, but
     * finishing still stays true.
     */
    fun exitPage() {
        synchronized(finishing as Any) {
            if (!finishing) {
                finishing = true
                // When opened from a weather station, the activity is not finished here. A
                // thread waits 500 ms and then pops this page.
                if (fromWeatherStation) {
                    Thread {
                        Thread.sleep(500)
                        (activity as? HomGarBaseActivity)?.runOnUiThread {
                            popBackStack()
                        }
                    }.start()
                } else {
                    (activity as? HomGarBaseActivity)?.finish()
                }
            }
        }
    }

    /**
     * Opens the add-sub-device flow with the first config step. steps must not be empty because
     * index 0 is read without a check. If the gateway is missing, the method returns without
     * starting anything.
     */
    override fun onConfig(addDeviceConfigBean: AddDeviceConfigBean) {
        val step = addDeviceConfigBean.steps[0]
        val mainDev = Business.getMainDevice(mid) ?: return
        val bundle = Bundle().apply {
            putInt("add_device_branch", 1)
            // putStepAndConfig stores the step and the whole config bean under the two given keys
            // of this same bundle.
            putStepAndConfig(
                step, this,
                "add_device_step",
                "add_device_config",
                addDeviceConfigBean
            )
            putString("MID", mainDev.mid)
            putString("iot_id", mainDev.iotId)
            // Falls back to "0" when subDevice is null.
            putString("device_id", subDevice?.did ?: "0")
        }
        startActivity(
            QMUIFragmentActivity.intentOf(
                requireHostContext(),
                SmartConfigActivity::class.java, AddSubDeviceStepFragment::class.java, bundle
            )
        )
    }

    /**
     * Reloads both devices from Business and leaves the page if either is missing. When the
     * gateway is missing, the return comes before the sub-device lookup, so subDevice keeps its
     * earlier value. This method is also called from onCreate, before any views exist.
     */
    fun loadDevices() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            exitPage()
            return
        }
        subDevice = Business.getSubDevice(mid, deviceAddr)
        if (subDevice == null) {
            exitPage()
        }
    }

    /**
     * Redraws everything that depends on the current device data. It keeps going after loadDevices
     * even if exitPage was called, and every access is null-safe for that case.
     */
    fun refreshUi() {
        loadDevices()
        tvName.text = subDevice?.displayName
        tvDeviceId.text = subDevice?.did
        // The model row is hidden only for the HIDDEN_MODEL_SENSOR model code.
        rlDeviceModel.visibility = if (subDevice?.modelCode ==  ProductModel.HIDDEN_MODEL_SENSOR.modelCode)  View.GONE else View.VISIBLE
        // An empty displayModel falls back to model. A null displayModel stays null, because the
        // safe call skips ifEmpty.
        tvDeviceModel.text = subDevice?.displayModel?.ifEmpty { subDevice?.model }
        // If subDevice is null, the nullable toString puts the text "null" here.
        tvDeviceAddress.text = subDevice?.addr.toString()
        subDevice?.let {
            val currentHome: Home? = Business.mHome
            // Edit rights need owner == 1 or rightCode == 1. If mHome is null, both comparisons
            // are true (null != 1), so all controls are hidden.
            if (currentHome?.owner != 1 && currentHome?.rightCode != 1) {
                btnDelete.visibility = View.INVISIBLE
                ivChevron1.visibility = View.INVISIBLE
                ivChevron2.visibility = View.INVISIBLE
                ivChevron3.visibility = View.INVISIBLE
                ivChevron4.visibility = View.INVISIBLE
            } else {
                btnDelete.visibility = View.VISIBLE
                ivChevron1.visibility = View.VISIBLE
                ivChevron2.visibility = View.VISIBLE
                // This matches the rlModel click, which returns early for linkedPosition 1.
                ivChevron3.visibility =
                    if (devicePanel?.linkedPosition == 1) View.INVISIBLE else View.VISIBLE
                ivChevron4.visibility = View.VISIBLE
            }
            // The unit at address 1 counts as the station. A V2 station lists its linked modules,
            // and any other station lists its V7 modules.
            val main = Business.getSubDevice(mid, 1)
            val isHomeStation = main?.pcode == ProductModel.WEATHER_STATION_V2.pCode
            val lst =
                if (isHomeStation) main?.getV2WeatherStationLinkedModules(false) else main?.v7WeatherStationModules
            // Takes the last module entry whose addr equals this sensor's addr. If there is none,
            // or no station at all, lcd is null.
            val lcd = lst?.filter { it.addr == subDevice!!.addr }?.lastOrNull()
            if (lcd != null) {
                // How the icon is picked when a module entry exists. On V7, outdoor is used for
                // lcdIcon 1 or module addr 2, otherwise indoor. On V2, outdoor is used for lcdIcon
                // 2 or linkedPosition 1, lcdIcon 0 decides by model code, and any other value
                // gives indoor. Other station codes leave the image unchanged. For example, V2
                // with lcdIcon 0 and INDOOR_SENSOR gives the indoor image.
                if (main?.pcode != ProductModel.WEATHER_STATION_V7.pCode) {
                    if (main?.pcode == ProductModel.WEATHER_STATION_V2.pCode) {
                        if (lcd.lcdIcon == 2 || devicePanel?.linkedPosition == 1) {
                            ivModel.setImageResource(R.mipmap.img_lcd_outdoor)
                        } else if (lcd.lcdIcon == 0) {
                            // With lcdIcon 0 and a model code outside these four, the image is
                            // left as it was.
                            if (subDevice?.modelCode == ProductModel.OUTDOOR_SENSOR.modelCode || subDevice?.modelCode == ProductModel.OUTDOOR_SENSOR_2.modelCode|| subDevice?.modelCode == ProductModel.OUTDOOR_SENSOR_3.modelCode) {
                                ivModel.setImageResource(R.mipmap.img_lcd_outdoor)
                            } else if (subDevice?.modelCode == ProductModel.INDOOR_SENSOR.modelCode) {
                                ivModel.setImageResource(R.mipmap.img_lcd_indoor)
                            }
                        } else {
                            ivModel.setImageResource(R.mipmap.img_lcd_indoor)
                        }
                    }
                } else {
                    if (lcd.lcdIcon == 1 || lcd.addr == 2) {
                        ivModel.setImageResource(R.mipmap.img_lcd_outdoor)
                    } else {
                        ivModel.setImageResource(R.mipmap.img_lcd_indoor)
                    }
                }
            } else {
                // A V2 station with no module entry for this sensor still gets an icon from its
                // model code. Its chevron is hidden, which turns off the rlModel click even though
                // the branch above had made it visible.
                if (main?.pcode == ProductModel.WEATHER_STATION_V2.pCode) {
                    if (subDevice?.modelCode == ProductModel.OUTDOOR_SENSOR.modelCode || subDevice?.modelCode == ProductModel.OUTDOOR_SENSOR_2.modelCode|| subDevice?.modelCode == ProductModel.OUTDOOR_SENSOR_3.modelCode) {
                        ivModel.setImageResource(R.mipmap.img_lcd_outdoor)
                    } else if (subDevice?.modelCode == ProductModel.INDOOR_SENSOR.modelCode) {
                        ivModel.setImageResource(R.mipmap.img_lcd_indoor)
                    }
                    ivChevron3.visibility = View.INVISIBLE
                }
            }
            // A sensor that is taken on maps bat 0–3 to none, full, low and no battery. Otherwise
            // only bat 3 shows the no-battery icon. A null panel makes isTakeOn == true false, and
            // null bat is not 3, so the icon is cleared.
            if (devicePanel?.isTakeOn == true) {
                when (devicePanel?.bat) {
                    0 -> ivBat.setImageDrawable(null)
                    1 -> ivBat.setImageResource(R.mipmap.img_full_battery)
                    2 -> ivBat.setImageResource(R.mipmap.img_low_battery)
                    3 -> ivBat.setImageResource(R.mipmap.img_no_battery)
                    else -> ivBat.setImageDrawable(null)
                }
            } else {
                if (devicePanel?.bat == 3) {
                    ivBat.setImageResource(R.mipmap.img_no_battery)
                } else {
                    ivBat.setImageDrawable(null)
                }
            }
            tvDeviceId.text = it.did
            tvDeviceModel.text = subDevice?.displayModel?.ifEmpty { subDevice?.model }
            // it is the non-null sub-device here, so the address always prints as a number.
            tvDeviceAddress.text = it.addr.toString()
        }
    }

    /**
     * Each handler checks rights and gateway state again at click time. It does not rely on the
     * chevrons being hidden.
     */
    override fun initData() {

        ClickBinder.bindClick(btnBack) {
            popBackStack()
        }

        ClickBinder.bindClick(rlName) {
            // The same owner/rightCode rule as in refreshUi, so a null home blocks the action.
            if ((Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1)) {
                return@bindClick
            }
            // enabled != 1 also covers a null mainDevice, which shows the gateway-disabled hint.
            if (mainDevice?.enabled != 1) {
                dispatchResult(TextManager.lookup , StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            subDevice?.let {
                val deviceName = TextManager.lookup.getText(StringKey.DEVICE_NAME)
                // Replaces the literal "[name]" in the localized hint with the localized
                // device-name label.
                val info = TextManager.lookup.getText(StringKey.ENTER_VALUE_HINT).replace("[name]", deviceName)
                val builder = EditDialog.DialogBuilder(requireHostContext())
                builder.dialog.titleView.setText(deviceName)
                builder.setHint(info)
                builder.setAllowedChars()
                builder.setText(it.name ?: "")
                // SettingEditConfirm receives the hint, this fragment and the sub-device being
                // renamed. If subDevice is null, no dialog opens.
                builder.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT),SettingEditConfirm(
                    info,
                    this,
                    it
                )
                )
                builder.dialog.show()
            }
        }

        //图标样式
        ClickBinder.bindClick(rlCustomization) {
            if ((Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1)) {
                return@bindClick
            }
            if (mainDevice?.enabled != 1) {
                dispatchResult(TextManager.lookup,  StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            // Child fragments receive the same "MID" and "addr" keys that onCreate here reads.
            val bundle = Bundle().apply {
                putString("MID", mid)
                putInt("addr", deviceAddr)
            }
            startFragment(
                HCS666FRF_XStyleFragment().also { it.arguments = bundle }
            )
        }

        //lcd样式
        ClickBinder.bindClick(rlModel) {
            if ((Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1)) {
                return@bindClick
            }
            // Checks run in a fixed order: rights, linked position, chevron visibility, then
            // gateway enabled. A disabled gateway only shows its hint when the chevron is visible.
            if (devicePanel?.linkedPosition == 1) {
                return@bindClick
            }
            if (ivChevron3.visibility == View.VISIBLE) {
                if (mainDevice?.enabled != 1) {
                    dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                    return@bindClick
                }
                val bundle = Bundle().apply {
                    putString("MID", mid)
                    putInt("addr", deviceAddr)
                }
                startFragment(
                    HCS666FRF_XLcdIconSettingsFragment().also { it.arguments = bundle }
                )
            }
        }

        //警报设置
        ClickBinder.bindClick(rlWarning) {
            // Warning and correction only check that the gateway is enabled. No owner or rights
            // check applies to them.
            if(mainDevice?.enabled != 1){
                dispatchResult(TextManager.lookup , StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            val bundle = Bundle().apply {
                putString("MID", mid)
                putInt("addr", deviceAddr)
            }
            startFragment(
                WarningSettingsFragment().also { it.arguments = bundle }
            )
        }

        //校正
        ClickBinder.bindClick(rlCorrection) {
            if(mainDevice?.enabled != 1){
                dispatchResult(TextManager.lookup , StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            val bundle = Bundle().apply {
                putString("MID", mid)
                putInt("addr", deviceAddr)
            }
            startFragment(
                DeviceCorrectionFragment().also { it.arguments = bundle }
            )
        }

        ClickBinder.bindClick(rlDisplacement) {
            if ((Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1)) {
                return@bindClick
            }
            if(mainDevice?.enabled != 1){
                dispatchResult(TextManager.lookup , StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            // A null sub-device looks up model code 0.
            val model = GlobalModelUtils.findChildProductByModelCode(subDevice?.modelCode ?: 0)
            model?.let { m ->
                m.code?.let { code ->
                    subDevice?.let { disposable = presenter.loadProductGroups(it.modelCode, code) }
                }
            }

        }

        //删除设备
        ClickBinder.bindClick(btnDelete) {
            var hint : String

            val weatherStation = Business.getSubDevice(mid, 1)

            // Only a V2 station at address 1 gets DEL_DEVICE_HINT. Any other station code, or no
            // station at all, gets DEL_DEVICE_CANT_DISPLACE_HINT.
            if (weatherStation != null && weatherStation.pcode == ProductModel.WEATHER_STATION_V2.pCode) {
                hint = TextManager.lookup.getText(StringKey.DEL_DEVICE_HINT)
            } else {
                hint = TextManager.lookup.getText(StringKey.DEL_DEVICE_CANT_DISPLACE_HINT)
            }
            val builder = HintDialog.DialogBuilder(requireHostContext())
            builder.setHintText(hint)
            // DeleteDeviceConfirm receives this fragment when confirm is pressed.
            builder.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT), DeleteDeviceConfirm(this))
            builder.fitHintGravity(false)
                .show()
        }
    }


    /**
     * The presenter's view is set again on every resume. Labels are filled before refreshUi, so it
     * relies on initView having bound the views first.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        setTextFromResult(TextManager.lookup, StringKey.SETTINGS_TITLE, tvTitle)
        tvNameTitle.text = TextManager.lookup.getText(StringKey.DEVICE_NAME)
        tvCustomization.text = TextManager.lookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvModel.text = TextManager.lookup.getText(StringKey.SENSOR_MODEL_SELECTION)
        tvDeviceIdTitle.text = TextManager.lookup.getText(StringKey.DEVICE_ID)
        tvDeviceModelTitle.text = TextManager.lookup.getText(StringKey.DEVICE_MODEL)
        tvDeviceAddressTitle.text = TextManager.lookup.getText(StringKey.DEVICE_ADDRESS)
        tvWarning.text = TextManager.lookup.getText(StringKey.SENSOR_WARNING_SETTINGS)
        tvBatTitle.text = TextManager.lookup.getText(StringKey.DEVICE_BAT)
        tvDisplacement.text = TextManager.lookup.getText(StringKey.DEVICE_DISPLACEMENT)
        tvCorrectionTitle.text = TextManager.lookup.getText(StringKey.DEVICE_CORRECTION)
        refreshUi()
    }

    /**
     * Creates the presenter, binds the views, shows the first values from the sub-device loaded in
     * onCreate, and then hides rows by model code. These rows are only ever hidden, and refreshUi
     * does not show them again.
     */
    override fun initView() {
            presenter = DeviceActionPresenter()
            presenter.view = this
            tvTitle = requireView().findViewById(R.id.tvTitle)
            tvName = requireView().findViewById(R.id.tvName)
            tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
            tvDeviceModel = requireView().findViewById(R.id.tvDeviceModel)
            tvDeviceId = requireView().findViewById(R.id.tvDeviceId)
            tvCustomization = requireView().findViewById(R.id.tvCustomization)
            tvDeviceModelTitle = requireView().findViewById(R.id.tvDeviceModelTitle)
            tvDeviceIdTitle = requireView().findViewById(R.id.tvDeviceIdTitle)
            tvDeviceAddress = requireView().findViewById(R.id.tvDeviceAddress)
            tvDeviceAddressTitle = requireView().findViewById(R.id.tvDeviceAddressTitle)
            rlName = requireView().findViewById(R.id.rlName)
            rlCustomization = requireView().findViewById(R.id.rlCustomization)
            rlDeviceModel = requireView().findViewById(R.id.rlDeviceModel)
            btnDelete = requireView().findViewById(R.id.btnDelete)
            ivChevron4 = requireView().findViewById(R.id.ivChevron4)
            ivChevron3 = requireView().findViewById(R.id.ivChevron3)
            ivChevron2 = requireView().findViewById(R.id.ivChevron2)
            ivChevron1 = requireView().findViewById(R.id.ivChevron1)
            btnBack = requireView().findViewById(R.id.btnBack)
            val llModel: LinearLayout = requireView().findViewById(R.id.llModel)
            rlModel = requireView().findViewById(R.id.rlModel)
            tvModel = requireView().findViewById(R.id.tvModel)
            ivModel = requireView().findViewById(R.id.ivModel)
            rlWarning = requireView().findViewById(R.id.rlWarning)
            tvWarning = requireView().findViewById(R.id.tvWarning)
            ivBat = requireView().findViewById(R.id.ivBat)
            tvBatTitle = requireView().findViewById(R.id.tvBatTitle)
            tvDisplacement = requireView().findViewById(R.id.tvDisplacement)
            rlDisplacement = requireView().findViewById(R.id.rlDisplacement)
            val llV2Content: LinearLayout = requireView().findViewById(R.id.llV2Content)
            val llV2Displacement: LinearLayout = requireView().findViewById(R.id.llV2Displacement)
            rlCorrection = requireView().findViewById(R.id.rlCorrection)
            tvCorrectionTitle = requireView().findViewById(R.id.tvCorrectionTitle)
            line = requireView().findViewById(R.id.line)

            // SRC_IN keeps the icon's shape and paints it in the theme colour.
            btnDelete.setColorFilter(
                ThemeColors.getColor(requireHostContext(), 1),
                PorterDuff.Mode.SRC_IN
            )
            tvName.text = subDevice?.displayName
            tvDeviceId.text = subDevice?.did
            // A non-null empty displayModel falls back to model. Otherwise displayModel is used as
            // it is, including null, which matches the ifEmpty form in refreshUi.
            tvDeviceModel.text = subDevice?.displayModel.let{if(it !== null && it.isEmpty()) subDevice?.model else subDevice?.displayModel}
            tvDeviceAddress.text = subDevice?.addr.toString()

            val ws = Business.getSubDevice(mid, 1)

        // For the three outdoor sensors and the indoor sensor, the LCD model row and its line stay
        // only under a V2 station, and correction stays only for the outdoor sensors. For example,
        // INDOOR_SENSOR under V7 loses rlModel, line and rlCorrection but keeps warning and
        // displacement. Every other model hides displacement, correction, warning and line.
        if (subDevice?.modelCode == ProductModel.OUTDOOR_SENSOR.modelCode ||
            subDevice?.modelCode == ProductModel.OUTDOOR_SENSOR_2.modelCode||
            subDevice?.modelCode == ProductModel.OUTDOOR_SENSOR_3.modelCode||
            subDevice?.modelCode == ProductModel.INDOOR_SENSOR.modelCode) {
            if (ws?.pcode != ProductModel.WEATHER_STATION_V2.pCode) {
                rlModel.visibility = View.GONE
                line.visibility = View.GONE
            }
            if (subDevice?.modelCode != ProductModel.OUTDOOR_SENSOR.modelCode &&
                subDevice?.modelCode != ProductModel.OUTDOOR_SENSOR_2.modelCode&&
                subDevice?.modelCode != ProductModel.OUTDOOR_SENSOR_3.modelCode) {
                rlCorrection.visibility = View.GONE
            }

        } else {
            rlDisplacement.visibility = View.GONE
            rlCorrection.visibility = View.GONE
            rlWarning.visibility = View.GONE
            line.visibility = View.GONE
        }
    }

    /**
     * Shows the name from subDevice.displayName and not from the name parameter.
     */
    override fun onRenamed(name: String) {
        tvName.text = subDevice?.displayName
    }

    /**
     * requireArguments throws if no arguments were set. Missing keys give "" for MID, 0 for addr
     * and false for from_weather_station. loadDevices may call exitPage here, before any view
     * exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr")
        fromWeatherStation = requireArguments().getBoolean("from_weather_station")
        loadDevices()
        devicePanel = Business.getSubDevicePanel(Business.deviceList, mid, deviceAddr, 1, 0)
    }


    companion object {
        const val DEFAULT_INDEX = 0
    }
}
