/*
 * Shows and edits the settings of one sensor attached to a gateway, chosen by the "MID" and "addr"
 * arguments. onCreate reads the arguments and loads the main device, the sub device and its panel
 * from Business. initViews binds the views and hides rows by sensor model code and by the station
 * type of the device at address 1. onResume re-reads all titles and calls updateViews, which
 * reloads the devices and sets the chevrons, the LCD model image and the battery text. Row clicks
 * check home rights and the main device's enabled flag, open a child fragment with the same MID
 * and address, and a vanished device makes finishPage close the page once.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.ui.onClick
import theme.ThemeColors
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import common.ActivityUtils
import common.ToastHolder
import contract.SettingsView2
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenter.SettingsPresenter2
import product.ProductCodes
import app.dispatch2.FragmentRunnable
import text.StringKey
import app.text.TextManager
import tasks.FragmentTask

/**
 * Besides the lifecycle hooks, it takes the SettingsView2 callbacks onDataEmpty and onError from
 * SettingsPresenter2.
 */
class HCS666FRF_XSettingsFragment : BaseMvpFragment<SettingsPresenter2>(), SettingsView2 {

    /**
     * Gateway id from the "MID" argument, empty when absent; it is passed to every Business lookup
     * and to every child fragment.
     */
    private var deviceMid: String = ""
    /**
     * Sub device address from the "addr" argument, 0 when missing; together with deviceMid it
     * selects the sensor.
     */
    private var deviceAddress: Int = 0
    /**
     * Picks the exit path in finishPage: a FragmentRunnable thread when true, finishing the host
     * activity when false.
     */
    private var fromWeatherStation: Boolean = false

    /**
     * Reloaded by loadDevices on each resume; a null result makes finishPage run.
     */
    private var subDevice: SubDevice? = null

    /**
     * Looked up once in onCreate and never refreshed in updateViews; its linkedPosition, isTakeOn
     * and bat fields drive the model row and the battery text.
     */
    private var devicePanel: DevicePanel? = null
    /**
     * Set from Business.getMainDevice; its enabled flag gates the row clicks, and a null device
     * counts as disabled because the check is enabled != 1.
     */
    private var mainDevice: MainDevice? = null

    // Views
    private lateinit var tvTitle: TextView
    private lateinit var tvName: TextView
    private lateinit var tvNameTitle: TextView
    private lateinit var tvDeviceModel: TextView
    private lateinit var tvDeviceId: TextView
    private lateinit var tvCustomization: TextView
    private lateinit var tvDeviceModelTitle: TextView
    private lateinit var tvDeviceIdTitle: TextView
    private lateinit var tvDeviceAddress: TextView
    private lateinit var tvDeviceAddressTitle: TextView
    private lateinit var rlName: RelativeLayout
    private lateinit var rlCustomization: RelativeLayout
    private lateinit var btnDelete: ImageButton
    private lateinit var ivChevron4: ImageView
    private lateinit var ivChevron3: ImageView
    private lateinit var ivChevron2: ImageView
    private lateinit var ivChevron1: ImageView
    private lateinit var btnBack: ImageButton
    private lateinit var rlModel: RelativeLayout
    private lateinit var tvModel: TextView
    private lateinit var ivModel: ImageView
    private lateinit var line: View
    private lateinit var rlWarning: RelativeLayout
    private lateinit var tvWarning: TextView
    private lateinit var rlCorrection: RelativeLayout
    private lateinit var tvCorrectionTitle: TextView
    private lateinit var tvBat: TextView
    private lateinit var tvBatTitle: TextView
    private lateinit var tvDisplacement: TextView
    private lateinit var rlDisplacement: RelativeLayout

    override fun getLayoutId(): Int = R.layout.fragment_hcs666frf_x_settings

    override fun initViews() {
        // The presenter is created here, and its view is assigned again in onResume.
        this.mPresenter = SettingsPresenter2()
        requirePresenter().view = this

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
        btnDelete = requireView().findViewById(R.id.btnDelete)
        ivChevron4 = requireView().findViewById(R.id.ivChevron4)
        ivChevron3 = requireView().findViewById(R.id.ivChevron3)
        ivChevron2 = requireView().findViewById(R.id.ivChevron2)
        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        btnBack = requireView().findViewById(R.id.btnBack)

        val llModel = requireView().findViewById<LinearLayout>(R.id.llModel)
        rlModel = requireView().findViewById(R.id.rlModel)
        tvModel = requireView().findViewById(R.id.tvModel)
        ivModel = requireView().findViewById(R.id.ivModel)
        line = requireView().findViewById(R.id.line)
        rlWarning = requireView().findViewById(R.id.rlWarning)
        tvWarning = requireView().findViewById(R.id.tvWarning)
        tvBat = requireView().findViewById(R.id.tvBat)
        tvBatTitle = requireView().findViewById(R.id.tvBatTitle)
        tvDisplacement = requireView().findViewById(R.id.tvDisplacement)
        rlDisplacement = requireView().findViewById(R.id.rlDisplacement)
        val llV2Content = requireView().findViewById<LinearLayout>(R.id.llV2Content)
        val llV2Displacement = requireView().findViewById<LinearLayout>(R.id.llV2Displacement)
        rlCorrection = requireView().findViewById(R.id.rlCorrection)
        tvCorrectionTitle = requireView().findViewById(R.id.tvCorrectionTitle)

        // SRC_IN keeps the delete icon's shape and paints it with the theme color.
        val color = ThemeColors.getColor(getHostContext(), 1)
        val colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        btnDelete.colorFilter = colorFilter

        // subDevice was loaded in onCreate, which runs before the view exists, so its values are
        // available here.
        tvName.text = subDevice?.displayName
        tvDeviceId.text = subDevice?.dID
        // A non-empty custom model wins and an empty one falls back to model, but a null custom
        // model leaves the text null; e.g. customerModel "" and model "X" shows "X".
        tvDeviceModel.text = subDevice?.customerModel?.let { it.ifEmpty { subDevice?.model } }
        tvDeviceAddress.text = subDevice?.addr.toString()

        // This local shadows the field: it is the sub device at address 1, whose pCode gives the
        // station type, while the field holds Business.getMainDevice.
        val mainDevice = Business.getSubDevice(deviceMid, 1)
        // Outdoor and indoor sensors keep the model row and separator only under a V2 weather
        // station, and the correction row only when outdoor. All other models lose the
        // displacement, correction and warning rows and the separator, but keep the model row.
        if (subDevice?.modelCode == ProductCodes.OUTDOOR_SENSOR.modelCode || subDevice?.modelCode == ProductCodes.INDOOR_SENSOR.modelCode) {
            if (mainDevice?.pCode != ProductCodes.V2_WEATHER_STATION.pCode) {
                rlModel.visibility = View.GONE
                line.visibility = View.GONE
            }

            if (subDevice?.modelCode != ProductCodes.OUTDOOR_SENSOR.modelCode)
                rlCorrection.visibility = View.GONE

        } else {
            rlDisplacement.visibility = View.GONE
            rlCorrection.visibility = View.GONE

            rlWarning.visibility = View.GONE
            line.visibility = View.GONE
        }
    }

    /**
     * EventBus calls this on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // 如果收到消息 刷新状态
        if (msg.wht == "multi" && msg.action == Action.UPDATE_HOME_FRAGMENT) {
            // Only a message with wht "multi" and action UPDATE_HOME_FRAGMENT schedules the task;
            // any other message is ignored.
            runOnUiThread(FragmentTask(this, 8))
        }
    }

    override fun onResume() {
        super.onResume()
        // Reattaches this fragment so presenter callbacks reach it after the page comes back.
        requirePresenter().view = this

        // Titles are read from TextManager on every resume rather than once in initViews.
        tvTitle.text = TextManager.TextLookup.getText(StringKey.SENSOR_SETTINGS_TITLE)
        tvNameTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        tvCustomization.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvModel.text = TextManager.TextLookup.getText(StringKey.SENSOR_MODEL_SELECTION)
        tvDeviceIdTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_ID)
        tvDeviceModelTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODEL)
        tvDeviceAddressTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_ADDRESS)
        tvWarning.text = TextManager.TextLookup.getText(StringKey.SENSOR_WARNING_SETTINGS)
        tvBatTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT)
        tvDisplacement.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
        tvCorrectionTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_CORRECTION)

        // updateViews reloads the devices, so a device removed while the page was paused closes
        // the page here.
        updateViews()
    }

    override fun setupListeners() {
        btnBack.onClick {
            popBackStack()
        }

        rlName.onClick {
            // Only a home owner (owner 1) or a member with rightCode 1 may rename; a null mHome
            // fails both checks and the tap does nothing.
            if (!(Business.mHome?.owner == 1) && !(Business.mHome?.rightCode == 1)) {
                return@onClick
            }

            // 设备停用
            if (mainDevice?.enabled != 1) {
                // A disabled or missing main device shows the gateway-disabled hint and stops. The
                // toast appears only while the app has at least one activity and the hint is
                // non-empty. The shared toast is cancelled first, so repeated taps replace it
                // instead of queuing toasts.
                val warnText = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && warnText.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(HomgarApp.getAppContext(),
                        warnText,
                        Toast.LENGTH_SHORT)
                    ToastHolder.toast?.setGravity(17, 0, 0)
                    ToastHolder.toast?.show()
                }

                return@onClick
            }

            // Nothing opens when subDevice is null. The field is prefilled with the current name,
            // or with "" when the name is null, and confirming hands the fragment and device to
            // RenameSubDeviceListener.
            subDevice?.let { sd ->
                val dialog = EditDialog.DialogBuilder(getHostContext())
                dialog.dialog.tvTitle.text =
                    TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
                dialog.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
                dialog.build()
                dialog.setContent(sd.name ?: "")
                dialog.setPositiveButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    RenameSubDeviceListener(this, sd)
                )
                dialog.dialog.show()
            }
        }

        rlCustomization.onClick {
            // This uses the same rights check and enabled gate as the name row, then opens the
            // style fragment with MID and addr.
            if (!(Business.mHome?.owner == 1) && !(Business.mHome?.rightCode == 1)) {
                return@onClick
            }

            // 设备停用
            if (mainDevice?.enabled != 1) {
                val warnText = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && warnText.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(HomgarApp.getAppContext(),
                        warnText,
                        Toast.LENGTH_SHORT)
                    ToastHolder.toast?.setGravity(17, 0, 0)
                    ToastHolder.toast?.show()
                }

                return@onClick
            }

            val args = Bundle()
            args.putString("MID", deviceMid)
            args.putInt("addr", deviceAddress)
            val fragment = HCS666FRF_XStyleFragment()
            fragment.arguments = args

            startFragment(fragment)
        }

        rlModel.onClick {
            if (!(Business.mHome?.owner == 1) && !(Business.mHome?.rightCode == 1)) {
                return@onClick
            }

            // A linked panel (linkedPosition 1) never opens the LCD icon settings, even for a user
            // with rights.
            if (devicePanel?.linkedPosition == 1)
                return@onClick

            // updateViews sets ivChevron3, and its visibility acts as a second gate. It is
            // invisible for users without rights, for linked panels, and for a V2 station sensor
            // with no matching module, so taps in those cases are ignored.
            if (ivChevron3.visibility == View.VISIBLE) {
                // 设备停用
                if (mainDevice?.enabled != 1) {
                    val warnText = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && warnText.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(
                            HomgarApp.getAppContext(),
                            warnText,
                            Toast.LENGTH_SHORT
                        )
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                    }

                    return@onClick
                }

                val args = Bundle()
                args.putString("MID", deviceMid)
                args.putInt("addr", deviceAddress)
                val fragment = HCS666FRF_XLcdIconSettingsFragment()
                fragment.setArguments(args)
                startFragment(fragment)
            }
        }

        rlWarning.onClick {
            // 设备停用
            if (mainDevice?.enabled != 1) {
                val warnText = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && warnText.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(
                        HomgarApp.getAppContext(),
                        warnText,
                        Toast.LENGTH_SHORT
                    )
                    ToastHolder.toast?.setGravity(17, 0, 0)
                    ToastHolder.toast?.show()
                }

                return@onClick
            }

            val args = Bundle()
            args.putString("MID", deviceMid)
            args.putInt("addr", deviceAddress)
            val fragment = WarningSettingsFragment()
            fragment.setArguments(args)
            startFragment(fragment)
        }

        rlCorrection.onClick {

            // 设备停用
            if (mainDevice?.enabled != 1) {
                val warnText = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && warnText.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(
                        HomgarApp.getAppContext(),
                        warnText,
                        Toast.LENGTH_SHORT
                    )
                    ToastHolder.toast?.setGravity(17, 0, 0)
                    ToastHolder.toast?.show()
                }

                return@onClick
            }

            val args = Bundle()
            args.putString("MID", deviceMid)
            args.putInt("addr", deviceAddress)
            val fragment = DeviceCorrectionFragment()
            fragment.setArguments(args)
            startFragment(fragment)
        }

        rlDisplacement.onClick {
            if (!(Business.mHome?.owner == 1) && !(Business.mHome?.rightCode == 1)) {
                return@onClick
            }

            // 设备停用
            if (mainDevice?.enabled != 1) {
                val warnText = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && warnText.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(
                        HomgarApp.getAppContext(),
                        warnText,
                        Toast.LENGTH_SHORT
                    )
                    ToastHolder.toast?.setGravity(17, 0, 0)
                    ToastHolder.toast?.show()
                }

                return@onClick
            }

            // A missing subDevice gives model code 0 for both the model lookup and the "modelCode"
            // argument.
            val modelCode: Int = subDevice?.modelCode ?: 0
            val deviceModelBean = GlobalModelUtils.findModelByModelCode(modelCode)

            val args = Bundle()
            args.putString("MID", deviceMid)
            // The iot id comes from the main device field, and the device id and model bean
            // describe the sensor being moved.
            args.putString("iot_id", mainDevice?.iotId)
            args.putParcelable("data", deviceModelBean)
            args.putString("device_id", subDevice?.dID)
            args.putInt("type", 2)
            args.putInt("modelCode", subDevice?.modelCode ?: 0)

            val targetFragment = AddChildDeviceGuideFragment()
            targetFragment.arguments = args
            startFragment(targetFragment)
        }

        btnDelete.onClick {
            var hinText: String
            // The handler itself has no rights check; updateViews hides the button for users
            // without rights. The hint text depends on whether the address-1 device is a V2
            // weather station.
            val main = Business.getSubDevice(deviceMid, 1)
            if (main?.pCode == ProductCodes.V2_WEATHER_STATION.pCode) {
                hinText = TextManager.TextLookup.getText(StringKey.DEL_DEVICE_HINT)
            } else {
                hinText = TextManager.TextLookup.getText(StringKey.DEL_DEVICE_CANT_DISPLACE_HINT)
            }
            val builder = HintDialog.DialogBuilder(getHostContext())
            builder.setMessage(hinText)
            builder.setPositiveButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                DeleteSubDeviceListener(this)
            )

            builder.create().show()
        }
    }

    /**
     * Makes finishPage act only on its first call; later calls from loadDevices or onDataEmpty do
     * nothing.
     */
    private var exitHandled = false

    private fun finishPage() {
        synchronized(exitHandled) {
            if (!exitHandled) {
                exitHandled = true
                // The weather-station path runs FragmentRunnable on a new thread; otherwise the
                // host activity found by ActivityUtils is finished, if there is one.
                if (fromWeatherStation) {
                    Thread(FragmentRunnable(this, 10)).start()
                } else {
                    ActivityUtils.findActivity(this)?.finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are read before any view exists; loadDevices may already call finishPage here,
        // and the panel lookup still runs afterwards.
        deviceMid = requireArguments().getString("MID", "")
        deviceAddress = requireArguments().getInt("addr")
        fromWeatherStation = requireArguments().getBoolean("from_weather_station")
        loadDevices()

        // The panel is read once from Business.deviceList for this MID and address and is not
        // refreshed later.
        devicePanel = Business.getSubDevicePanel(Business.deviceList, deviceMid, deviceAddress,
            1, 0)
    }

    private fun loadDevices() {
        // When the main device is missing the method returns early, so subDevice is not reloaded
        // and keeps its earlier value.
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            finishPage()
            return
        }

        subDevice = Business.getSubDevice(deviceMid, deviceAddress)
        if (subDevice == null) {
            finishPage()
        }
    }

    private fun updateViews() {
        // Refreshes mainDevice and subDevice first; every view change below needs subDevice to be
        // non-null.
        loadDevices()

        if (subDevice != null) {
            // With rights, the delete button and all chevrons show, except ivChevron3 for a linked
            // panel. Without rights, all of them become INVISIBLE, which keeps their layout space.
            if ((Business.mHome?.owner == 1) || (Business.mHome?.rightCode == 1)) {
                btnDelete.visibility = View.VISIBLE
                ivChevron1.visibility = View.VISIBLE
                ivChevron2.visibility = View.VISIBLE

                if (devicePanel?.linkedPosition == 1) {
                    ivChevron3.visibility = View.INVISIBLE
                } else {
                    ivChevron3.visibility = View.VISIBLE
                }

                ivChevron4.visibility = View.VISIBLE
            } else {
                btnDelete.visibility = View.INVISIBLE
                ivChevron1.visibility = View.INVISIBLE
                ivChevron2.visibility = View.INVISIBLE
                ivChevron3.visibility = View.INVISIBLE
                ivChevron4.visibility = View.INVISIBLE
            }

            val linkedDevicePanel = devicePanel

            var targetModuleBean: ModuleBean? = null
            val mainDevice = Business.getSubDevice(deviceMid, 1)
            // A V2 station supplies getV2WeatherStationLinkedModules(false) and any other station
            // supplies v7WeatherStationModules; a null station gives null and skips matching.
            var moduleBeans = if (mainDevice?.pCode == ProductCodes.V2_WEATHER_STATION.pCode)
                mainDevice?.getV2WeatherStationLinkedModules(false)
            else mainDevice?.v7WeatherStationModules

            if (moduleBeans != null) {
                val moduleBeanList = ArrayList<ModuleBean>()
                // Keeps the modules whose addr equals the sensor's, and the loop below leaves the
                // last match; e.g. module addrs [2, 3, 2] with sensor addr 2 picks the third
                // module.
                for (moduleBean in moduleBeans) {
                    if (subDevice != null) {
                        if (moduleBean.addr == subDevice!!.addr) {
                            moduleBeanList.add(moduleBean)
                        }
                    }
                }

                // 取最后一个匹配的模块
                for (item in moduleBeanList) {
                    targetModuleBean = item
                }
            }

            if (targetModuleBean != null) {
                // For a V7 station the image is outdoor when lcdIcon is 1 or the module addr is 2,
                // and indoor otherwise. Any station type other than V7 or V2 leaves the image
                // unchanged.
                if (mainDevice?.pCode == ProductCodes.V7_WEATHER_STATION.pCode) {
                    if (targetModuleBean.lcdIcon == 1 || targetModuleBean.addr == 2)
                        ivModel.setImageResource(R.mipmap.img_lcd_outdoor)
                    else
                        ivModel.setImageResource(R.mipmap.img_lcd_indoor)

                } else if (mainDevice?.pCode == ProductCodes.V2_WEATHER_STATION.pCode) {
                    // For a V2 station the image is outdoor when lcdIcon is 2 or the panel is
                    // linked. lcdIcon 0 falls back to the model code, and any other value gives
                    // indoor. E.g. lcdIcon 0 with an outdoor sensor shows outdoor; lcdIcon 0 with
                    // another model code leaves the image unchanged.
                    if (targetModuleBean.lcdIcon == 2 || linkedDevicePanel?.linkedPosition == 1)
                        ivModel.setImageResource(R.mipmap.img_lcd_outdoor)
                    else if (targetModuleBean.lcdIcon == 0) {
                        if (subDevice?.modelCode == ProductCodes.OUTDOOR_SENSOR.modelCode)
                            ivModel.setImageResource(R.mipmap.img_lcd_outdoor)
                        else if (subDevice?.modelCode == ProductCodes.INDOOR_SENSOR.modelCode)
                            ivModel.setImageResource(R.mipmap.img_lcd_indoor)
                    } else {
                        ivModel.setImageResource(R.mipmap.img_lcd_indoor)
                    }
                }

            } else {
                // With no matching module, a V2 station picks the image by model code and hides
                // ivChevron3, which also blocks the model row click.
                if (mainDevice?.pCode == ProductCodes.V2_WEATHER_STATION.pCode) {
                    if (subDevice?.modelCode == ProductCodes.OUTDOOR_SENSOR.modelCode)
                        ivModel.setImageResource(R.mipmap.img_lcd_outdoor)
                    else if (subDevice?.modelCode == ProductCodes.INDOOR_SENSOR.modelCode)
                        ivModel.setImageResource(R.mipmap.img_lcd_indoor)

                    ivChevron3.visibility = View.INVISIBLE // 隐藏箭头
                }
            }

            // battery
            if (linkedDevicePanel?.isTakeOn == true) {
                var batShowHint: String
                when (linkedDevicePanel?.bat) {
                    1 -> batShowHint = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NORMAL)
                    2 -> batShowHint = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_LOW)
                    3 -> batShowHint = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_LACK)
                    else -> batShowHint = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
                }

                tvBat.text = batShowHint
            } else {
                if (linkedDevicePanel?.bat == 3) {
                    tvBat.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_LACK)
                } else
                    tvBat.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
            }
        }
    }

    override fun onDataEmpty() {
        // An empty result from the presenter closes the page through the once-only guard.
        finishPage()
    }

    override fun onError(error: String) {
        // Non-empty error text is shown in the name field. Empty text falls back to the custom
        // model, then the model, then ""; e.g. customerModel null gives "".
        var name: String = error
        if (name.isEmpty()) {
            name = subDevice?.customerModel?.let { it.ifEmpty { subDevice?.model } } ?: ""
        }

        tvName.text = name
    }

}
