/*
 * Shows and controls one pump-style sub-device, read on port 1, that hangs off a gateway, both
 * identified by an "id" argument of the form mainId_addr. onCreate loads the gateway and
 * sub-device from Business and builds their DevicePanel snapshots. initViews binds the views, may
 * link a newly added device to a weather hub at address 1, and starts PlanTickThread. Every five
 * seconds, on resume and on status events, updateNextPlanTime reloads the devices, recolors
 * through updateTheme and picks one of three status areas to show. While watering, TimeTickThread
 * drives updateRemainTime through MessageHandler, and button clicks check gateway, battery and
 * online state before opening dialogs or other screens.
 */
package com.lorrotor.homgar.ui.fragment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableStringBuilder
import android.text.style.TypefaceSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.LinkedSensor
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.PumpParam
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.DeviceActivity
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import common.Globals
import res.DrawableLoader
import contracts.ControllerView
import dialogs.DurationDialog
import app.ui.onClick
import tasks.FragmentTask
import listeners.StartIrrigationListener
import listeners.StopIrrigationListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenters.ControllerPresenter
import product.ProductType
import support.Outlines
import support.TextOutlines
import target.ImageTarget
import tools.BitmapTools
import app.text.TextManager
import app.text.Logger
import text.StringKey
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Implements ControllerView so that ControllerPresenter can call back into it. The presenter is
 * created in initViews and re-attached in onResume.
 */
class HTP115FRFFragment : BaseMvpFragment<ControllerPresenter>(), ControllerView {

    /**
     * EventBus delivers this on the main thread. Only messages that Outlines.isEventTarget accepts
     * for "msg" and "multi" are handled. A work-time update redraws only the countdown. A status
     * change or completion pushes fresh status data into the cached panels, rebuilds the soil
     * panel and then redraws everything.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (Outlines.isEventTarget(msg, "msg", "multi")) {
            if (msg.action == Action.UPDATE_WORK_TIME) {
                // This is cheaper than a full refresh; updateRemainTime itself returns early when
                // the fragment is not resumed.
                updateRemainTime()
            } else if (msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE) {
                Logger.logError(logTag, "UPDATE_STATUS_CHANGE")
                subDevice = Business.getSubDevice(mainDeviceId, subDeviceAddr)
                // If the sub-device has gone from Business, the panels are left as they were and
                // no redraw happens.
                if (subDevice == null) return
                // The gateway panel and the sub-device panel both get fresh status params and
                // timestamps. Port 1 is the only port this screen reads for the sub-device.
                mainPanel?.setStatusParam(Business.getMainStatusParam(mainDeviceId))
                mainPanel?.setStatusTime(Business.getMainStatusTimestamp(mainDeviceId))
                subPanel?.setStatusParam(Business.getSubDevicePortStatusParam(mainDeviceId, subDeviceAddr, 1))
                subPanel?.setStatusTime(Business.getSubDeviceStatusTimestamp(mainDeviceId, subDeviceAddr))
                // A missing param is passed as an empty string, and a null PumpParam clears the
                // soil panel below.
                val pumpParam = PumpParam.getPumpParam(subDevice?.param ?: "")
                // A soilDevice of 0 is treated as "no linked soil sensor". Any other value is the
                // sensor's sub-device address on the same gateway.
                if (pumpParam != null && pumpParam.soilDevice != 0) {
                    val soilDevice = Business.getSubDevice(mainDeviceId, pumpParam.soilDevice)
                    if (soilDevice != null) {
                        // The panel id uses the same mainId_addr layout that onCreate splits. The
                        // soil click handlers pass it on as "id". The description is empty here,
                        // and updateNextPlanTime, called just below, rebuilds this panel with the
                        // port-1 description.
                        soilPanel = DevicePanel(
                            "${mainDeviceId}_${soilDevice.addr}", soilDevice.name ?: "", "",
                            soilDevice.addr, 1,
                            soilDevice.modelCode, soilDevice.model, soilDevice.pCode,
                            soilDevice.softVer, Business.getSubDevicePortStatusParam(
                                mainDeviceId,
                                soilDevice.addr,
                                1
                            )
                        )
                    } else {
                        // The configured soil address no longer resolves to a device, so the
                        // temperature and humidity readings fall back to dashes on redraw.
                        soilPanel = null
                    }
                } else {
                    soilPanel = null
                }
                // This re-reads every device and panel, then applies theme, icons, status areas
                // and soil readings in one pass.
                updateNextPlanTime()
            } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                // Hands a FragmentTask built with this fragment and 10 to runOnUi.
                runOnUi(FragmentTask(this, 10))
            }
        }
    }

    /**
     * The latest sub-device record. onCreate, status events and every updateNextPlanTime reload
     * it; its param and style drive the pump settings and the theme.
     */
    var subDevice: SubDevice? = null
    /**
     * The gateway record. Its enabled flag gates the irrigation button, and its iotId is passed to
     * the plan screen and to the linking calls.
     */
    var mainDevice: MainDevice? = null
    /**
     * A snapshot of the sub-device's port 1. It supplies isTakeOn, bat, workMode, chargeStatus,
     * isWaterShortage and irrigationEndTime to the drawing code, and it is rebuilt on each
     * refresh.
     */
    var subPanel: DevicePanel? = null
    /**
     * The gateway panel. The device counts as online only when both this and subPanel report
     * isTakeOn.
     */
    var mainPanel: DevicePanel? = null
    /**
     * The panel of the soil sensor named by the pump param's soilDevice. It is null when none is
     * linked or the address does not resolve.
     */
    var soilPanel: DevicePanel? = null
    /**
     * Comes from the "new_device" argument. It is cleared after the linking pass in initViews.
     */
    var newDeviceFlag: Boolean = false
    /**
     * Loaded and started in initViews. updateTheme tints it, and updateNextPlanTime stops it
     * unless the device is watering in workMode 1.
     */
    lateinit var irrigationAnimDrawable: AnimationDrawable
    /**
     * Exists only while watering in workMode 1. It is replaced when null or dead, and interrupted
     * and nulled when the device goes offline, becomes idle, or the fragment is destroyed.
     */
    var timeThread: TimeTickThread? = null
    /**
     * Built with the fragment and started once in initViews. A Thread can be started only once, so
     * initViews must run once per fragment instance.
     */
    val planThread: PlanTickThread = PlanTickThread()
    /**
     * The third field of the sub-device style. It is appended to Business.IMAGE_URL; when empty,
     * the plain device background is used.
     */
    var backgroundImageUrl = ""
    /**
     * The second style field, parsed as base 16 (for example "80" gives 128). It keeps its
     * previous value when that field is missing or invalid.
     */
    var bgAlpha = 100
    /**
     * A six-digit hex RGB with no '#'. It is used for text and tints when both gateway and
     * sub-device are online, and the first style field can override it.
     */
    var activeColor = "FFFFFF"
    /**
     * The hex RGB used for text and tints when either the gateway or the sub-device is offline.
     */
    var inactiveColor = "CCCCCC"
    /**
     * Receives what=1 from TimeTickThread and what=2 from PlanTickThread.
     */
    val handler: MessageHandler = MessageHandler()
    lateinit var llContent: LinearLayout
    lateinit var btnBack: ImageButton
    lateinit var btnSettings: ImageButton
    lateinit var tvTitle: TextView
    lateinit var clStatus: ConstraintLayout
    lateinit var remainTimeView: ConstraintLayout
    lateinit var ivWateringStatus: ImageView
    lateinit var tvRemainTime: TextView
    lateinit var tvRemainWatering: TextView
    lateinit var nextPlanView: ConstraintLayout
    lateinit var tvNextWork: TextView
    lateinit var tvTime: TextView
    lateinit var tvAmPm: TextView
    lateinit var tvDate: TextView
    lateinit var tvDay: TextView
    lateinit var clDeviceStatus: ConstraintLayout
    lateinit var ivDevice: ImageView
    lateinit var tvDeviceStatus: TextView
    lateinit var ivDisable: ImageView
    lateinit var ivStatusSolar: ImageView
    lateinit var ivStatusPower: ImageView
    lateinit var ivStatusNoWater: ImageView
    lateinit var tvHint: TextView
    lateinit var tvTemperature: TextView
    lateinit var tvHumidity: TextView
    lateinit var btnPlan: Button
    lateinit var btnContinuous: Button
    lateinit var bgRing: ImageView
    /**
     * Emptied by clearViewCache when the view is destroyed.
     */
    val viewCache = LinkedHashMap<Any, Any>()
    /**
     * The part of the "id" argument before the first '_'. Every Business lookup on this screen is
     * keyed by it.
     */
    var mainDeviceId: String = ""
    /**
     * The part of "id" after '_'. It stays 1 when the argument is missing or empty.
     */
    var subDeviceAddr: Int = 1

    override fun clearViewCache() {
        viewCache.clear()
    }

    // Shows a centered long toast while the app has a foreground activity
    private fun showErrorMsg(key: StringKey) {
        // An empty text shows nothing. So does a moment with no activity counted by HomgarApp.
        val text = TextManager.TextLookup.getText(key)
        if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
            // Cancels whatever toast is stored in Globals.toast first, so a new message replaces
            // the old one instead of queueing behind it.
            Globals.toast?.cancel()
            val toast = Toast.makeText(HomgarApp.getContext(), text, Toast.LENGTH_LONG)
            Globals.toast = toast
            toast?.setGravity(Gravity.CENTER, 0, 0)
            Globals.toast?.show()
        }
    }

    /**
     * Uses the views bound in initViews, so it must run after them.
     */
    override fun initClickListeners() {
        btnBack.onClick { popBackStack() }

        // The settings screen receives the gateway id as "MID" and the sub-device address as
        // "addr".
        btnSettings.onClick {
            val args = Bundle().apply {
                putString("MID", mainDeviceId)
                putInt("addr", subDeviceAddr)
            }

            startFragment(HTP115FRFSettingsFragment().apply {
                arguments = args
            })
        }

        // Does nothing until mainDevice is loaded. The plan screen is always given port 1 and the
        // gateway's iotId.
        btnPlan.onClick {
            mainDevice?.let { device ->
                val args = Bundle().apply {
                    putString("MID", mainDeviceId)
                    putInt("addr", subDeviceAddr)
                    putInt("port", 1)
                    putString("iot_id", device.iotId)
                }
                startFragment(PumpPlanFragment().apply {
                    arguments = args
                })
            }
        }

        // The checks run in a fixed order, and the first failure shows its toast and stops. The
        // gateway's enabled must be 1, the panel's bat must not be 3, and both panels must be
        // online. For example, with enabled 1, bat 1, both online and workMode 0, the duration
        // dialog opens.
        btnContinuous.onClick {
            if (mainDevice?.enabled != 1) {
                showErrorMsg(StringKey.GATEWAY_DISABLE_HINT)
                return@onClick
            }
            if (subPanel?.bat == 3) {
                showErrorMsg(StringKey.CONTROLLER_NO_POWER_NO_BATTERY)
                return@onClick
            }
            // Only workMode 0 (duration dialog) and 1 (stop confirmation) act. Any other mode ends
            // silently, without the offline toast.
            if (mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true) {
                when (subPanel?.workMode) {
                    0 -> {
                        // The dialog starts at the pump param's duration, or 30 when the param is
                        // missing or does not parse.
                        val duration = PumpParam.getPumpParam(subDevice?.param ?: "")?.duration ?: 30
                        DurationDialog(getFragmentContext(), duration).open(StartIrrigationListener(this))
                    }
                    1 -> {
                        // The confirm button runs StopIrrigationListener with this fragment.
                        val builder = HintDialog.DialogBuilder(getFragmentContext())
                        builder.setTitle(TextManager.TextLookup.getText(StringKey.CONTROLLER_IRRIGATION_IS_WATERING_HINT))
                        builder.setBtnText(
                            TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                            StopIrrigationListener(this)
                        )
                        builder.create().show()
                    }
                }
                return@onClick
            }
            showErrorMsg(StringKey.DEVICE_OFFLINE)
        }

        // Does nothing when no soil sensor is linked. Otherwise it opens the sensor's screen
        // inside DeviceActivity, choosing SecondSensorFragment for the second soil sensor product
        // code and SensorFragment for all others.
        tvTemperature.onClick {
            soilPanel?.run {
                val args = Bundle().apply {
                    putString("id", this@run.id)
                    putInt("pCode", this@run.pCode)
                }
                val innerFragment = if (this.pCode == ProductType.SECOND_SOIL_SENSOR.pCode) {
                    SecondSensorFragment::class.java
                } else {
                    SensorFragment::class.java
                }
                startActivity(
                    QMUIFragmentActivity.intentOf(
                        getFragmentContext(),
                        DeviceActivity::class.java,
                        innerFragment,
                        args
                    )
                )
            }
        }

        // Same routing as the temperature label. Either reading opens the linked sensor's screen.
        tvHumidity.onClick {
            soilPanel?.run {
                val args = Bundle().apply {
                    putString("id", this@run.id)
                    putInt("pCode", this@run.pCode)
                }
                val innerFragment = if (this.pCode == ProductType.SECOND_SOIL_SENSOR.pCode) {
                    SecondSensorFragment::class.java
                } else {
                    SensorFragment::class.java
                }
                startActivity(
                    QMUIFragmentActivity.intentOf(
                        getFragmentContext(),
                        DeviceActivity::class.java,
                        innerFragment,
                        args
                    )
                )
            }
        }
    }

    /**
     * Resolves the device before any view exists. If either the gateway or the sub-device is
     * missing, it finishes the host activity and returns early, so the panels stay null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireArguments().getString("id")?.let {
            if (it.isNotEmpty()) {
                // "id" must contain '_' followed by a decimal address. For example, "gw9_3" gives
                // mainDeviceId "gw9" and subDeviceAddr 3.
                mainDeviceId = it.split("_")[0]
                subDeviceAddr = it.split("_")[1].toInt()
            }
        }
        newDeviceFlag = requireArguments().getBoolean("new_device")
        requireArguments().getInt("pCode")
        Business.getMainDevice(mainDeviceId)?.let {
            mainDevice = it
        } ?: run {
            getBaseFragmentActivity()?.finish()
            return
        }
        Business.getSubDevice(mainDeviceId, subDeviceAddr)?.let {
            subDevice = it
        } ?: run {
            getBaseFragmentActivity()?.finish()
            return
        }
        // The sub-device panel is built for port 1 from the full device list. The same call is
        // repeated on every updateNextPlanTime.
        subPanel = Business.getSubDevicePanel(
            Business.getDeviceList(),
            mainDeviceId,
            subDeviceAddr,
            1,
            0
        )
        mainPanel = Business.getMainDevicePanel(Business.getDeviceList(), mainDeviceId)
    }

    /**
     * Both overridden interrupt methods set stopRequested as well as interrupting. This ends the
     * tick loops whether the thread is sleeping or between sleeps.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The plan thread is interrupted even when it was never started.
        planThread.interrupt()
        timeThread?.interrupt()
        timeThread = null
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches this view, then redraws at once instead of waiting up to five seconds for
        // the first plan tick.
        requirePresenter().view = this
        updateNextPlanTime()
    }

    override fun onDataRefresh() {}

    override fun initViews() {
        // The presenter is created here, not in onCreate, so requirePresenter must not be called
        // before initViews.
        mPresenter = ControllerPresenter()
        requirePresenter().view = this
        llContent = requireView().findViewById(R.id.llContent)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSettings = requireView().findViewById(R.id.btnSettings)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        clStatus = requireView().findViewById(R.id.clStatus)
        remainTimeView = requireView().findViewById(R.id.remainTimeView)
        ivWateringStatus = requireView().findViewById(R.id.ivWateringStatus)
        tvRemainTime = requireView().findViewById(R.id.tvRemainTime)
        tvRemainWatering = requireView().findViewById(R.id.tvRemainWatering)
        nextPlanView = requireView().findViewById(R.id.nextPlanView)
        tvNextWork = requireView().findViewById(R.id.tvNextWork)
        tvTime = requireView().findViewById(R.id.tvTime)
        tvAmPm = requireView().findViewById(R.id.tvAmPm)
        tvDate = requireView().findViewById(R.id.tvDate)
        tvDay = requireView().findViewById(R.id.tvDay)
        clDeviceStatus = requireView().findViewById(R.id.clDeviceStatus)
        ivDevice = requireView().findViewById(R.id.ivDevice)
        tvDeviceStatus = requireView().findViewById(R.id.tvDeviceStatus)
        ivDisable = requireView().findViewById(R.id.ivDisable)
        ivStatusSolar = requireView().findViewById(R.id.ivStatusSolar)
        ivStatusPower = requireView().findViewById(R.id.ivStatusPower)
        ivStatusNoWater = requireView().findViewById(R.id.ivStatusNoWater)
        tvHint = requireView().findViewById(R.id.tvHint)
        tvTemperature = requireView().findViewById(R.id.tvTemperature)
        tvHumidity = requireView().findViewById(R.id.tvHumidity)
        btnPlan = requireView().findViewById(R.id.btnPlan)
        btnContinuous = requireView().findViewById(R.id.btnContinuous)
        bgRing = requireView().findViewById(R.id.bgRing)
        // The linking pass runs only for a freshly added device, and only when the sub-device at
        // address 1 is a WEATHER_SENSOR_V2.
        val firstSubDevice = Business.getSubDevice(mainDeviceId, 1)
        if (newDeviceFlag && firstSubDevice != null && firstSubDevice.pCode == ProductType.WEATHER_SENSOR_V2.pCode) {
            val presenter = requirePresenter()
            val mid = mainDeviceId
            val addr = subDeviceAddr
            val gateway = Business.getMainDevice(mid)
            val hub = Business.getSubDevice(mid, 1)
            // Links the newly added device to the weather hub at address 1
            run linking@{
                // The "linking" label lets the controller-limit check abandon the whole pass with
                // return@linking while the rest of initViews still runs.
                if (gateway != null && hub != null && (hub.pCode == ProductType.WEATHER_STATION.pCode
                            || hub.pCode == ProductType.WEATHER_STATION_V7.pCode
                            || hub.pCode == ProductType.WEATHER_SENSOR_V2.pCode)
                ) {
                    // Writes the gateway id onto the hub record itself before any copy is made.
                    hub.mid = mid
                    val pCode = hub.pCode
                    val station = ProductType.WEATHER_STATION
                    if (pCode == station.pCode) {
                        val modelCode = hub.modelCode
                        // The module list is chosen by the hub's modelCode. The V7 model uses
                        // getV7WeatherStationLinkedModules(true), and every other model uses
                        // weatherStationLinkedModules.
                        val modules: ArrayList<ModuleBean> = if (modelCode == station.modelCode) {
                            hub.weatherStationLinkedModules
                        } else if (modelCode == ProductType.WEATHER_STATION_V7.modelCode) {
                            hub.getV7WeatherStationLinkedModules(true)
                        } else {
                            hub.weatherStationLinkedModules
                        }
                        // A plain station accepts at most 9 modules and no repeated address. For
                        // example, 8 modules with none at the new address lets the sensor be added
                        // as the ninth.
                        val alreadyLinked = modules.filter { it.addr == addr }.isNotEmpty()
                        if (modules.size < 9 && !alreadyLinked) {
                            val sensor = Business.getSubDevice(mid, addr)
                            if (sensor != null) {
                                modules.add(ModuleBean(mid, sensor.addr, sensor.pCode))
                                // The new param and modules are written onto a copy. The original
                                // hub is passed to the presenter together with the copy's param
                                // and style.
                                val device = hub.copy()
                                device.setWeatherSensorLinkedSensorsParam(
                                    LinkedSensor.getParamByLinkedSensors(LinkedSensor.getLinkedSensorsByModules(modules))
                                )
                                device.setWeatherStationLinkedModules(modules)
                                val hid = Business.getMHome()?.hid ?: ""
                                presenter.updateLinkedModules(hub, hid, gateway.iotId, device.param, device.style ?: "")
                            }
                        }
                    } else {
                        val stationV7 = ProductType.WEATHER_STATION_V7
                        if (pCode == stationV7.pCode) {
                            val modelCode = hub.modelCode
                            val modules: ArrayList<ModuleBean> = if (modelCode == station.modelCode) {
                                hub.weatherStationLinkedModules
                            } else if (modelCode == stationV7.modelCode) {
                                hub.getV7WeatherStationLinkedModules(true)
                            } else {
                                hub.weatherStationLinkedModules
                            }
                            // Clones the list so the removals below do not touch modules, which is
                            // the list that gets extended and sent.
                            @Suppress("UNCHECKED_CAST")
                            val temps = modules.clone() as ArrayList<ModuleBean>
                            var index = 0
                            // Drops every module at address 4 or below from the clone. Only
                            // addresses above 4 count toward the limit.
                            while (index < temps.size) {
                                if (temps[index].addr <= 4) {
                                    temps.removeAt(index)
                                    continue
                                }
                                index++
                            }
                            val alreadyLinked = temps.filter { it.addr == addr }.isNotEmpty()
                            // The limit is 6 counted modules and no repeat. For example, modules
                            // at addresses 2, 3, 5 and 6 leave a count of 2, so a sensor at
                            // address 9 is appended to the full list.
                            if (temps.size < 6 && !alreadyLinked) {
                                val sensor = Business.getSubDevice(mid, addr)
                                if (sensor != null) {
                                    modules.add(ModuleBean(mid, sensor.addr, sensor.pCode))
                                    val device = hub.copy()
                                    device.setWeatherSensorLinkedSensorsParam(
                                        LinkedSensor.getParamByV7LinkedSensors(LinkedSensor.getLinkedSensorsByModules(modules))
                                    )
                                    device.setWeatherStationLinkedModules(modules)
                                    val hid = Business.getMHome()?.hid ?: ""
                                    presenter.updateLinkedModules(hub, hid, gateway.iotId, device.param, device.style ?: "")
                                }
                            }
                        } else if (pCode == ProductType.WEATHER_SENSOR_V2.pCode) {
                            val sensor = Business.getSubDevice(mid, addr)
                            if (sensor != null) {
                                val sensorPCode = sensor.pCode
                                if (!(sensorPCode == ProductType.CONTROLLER_TIMER.pCode
                                            || sensorPCode == ProductType.CONTROLLER_HUB.pCode
                                            || sensorPCode == ProductType.CONTROLLER_PUMP.pCode)
                                ) {
                                    var linkedSensorsParam = hub.v2WeatherSensorLinkedSensorsParam
                                    // Pads the address to two lowercase hex digits, for example 10
                                    // gives "0a". The substring offsets below assume every slot is
                                    // exactly four characters wide.
                                    var addrHex = sensor.addr.toString(16)
                                    if (addrHex.length == 1) {
                                        addrHex = "0$addrHex"
                                    }
                                    // Slot 0 is used only for the CLIMATE_MODEL_02 model; every
                                    // other sensor starts scanning at slot 1.
                                    var slot = if (sensor.modelCode == ProductType.CLIMATE_MODEL_02.modelCode) 0 else 1
                                    // Fills the first "0000" slot from the starting slot and
                                    // stops. If none of the remaining slots is free, the string
                                    // stays unchanged and nothing is sent.
                                    while (slot < 9) {
                                        val start = slot * 4
                                        val next = slot + 1
                                        val end = next * 4
                                        if (linkedSensorsParam.substring(start, end) != "0000") {
                                            slot = next
                                            continue
                                        }
                                        // A device placed in slot 0 always gets type "02". Other
                                        // slots get a type from the product and model codes below.
                                        var typeCode = "02"
                                        if (slot == 0) {
                                            linkedSensorsParam = linkedSensorsParam.substring(0, start) +
                                                    (addrHex + "02") +
                                                    linkedSensorsParam.substring(end, linkedSensorsParam.length)
                                        } else {
                                            // The type follows the product code: the climate
                                            // sensor maps by model to "01", "05" or "00"; both
                                            // soil sensors map to "03"; the three other listed
                                            // sensor types map to their own codes; anything else
                                            // maps to "00". For example, a soil sensor at address
                                            // 7 landing in slot 2 rewrites characters 8 to 11 to
                                            // "0703".
                                            val linkedPCode = sensor.pCode
                                            if (linkedPCode == ProductType.CLIMATE_SENSOR.pCode) {
                                                val modelCode = sensor.modelCode
                                                if (modelCode != ProductType.CLIMATE_MODEL_02.modelCode) {
                                                    typeCode = if (modelCode == ProductType.CLIMATE_MODEL_01.modelCode) {
                                                        "01"
                                                    } else if (modelCode == ProductType.CLIMATE_MODEL_05.modelCode) {
                                                        "05"
                                                    } else {
                                                        "00"
                                                    }
                                                }
                                            } else if (linkedPCode == ProductType.SOIL_SENSOR.pCode
                                                || linkedPCode == ProductType.SECOND_SOIL_SENSOR.pCode
                                            ) {
                                                typeCode = "03"
                                            } else if (linkedPCode == ProductType.SENSOR_TYPE_04.pCode) {
                                                typeCode = "04"
                                            } else if (linkedPCode == ProductType.SENSOR_TYPE_07.pCode) {
                                                typeCode = "07"
                                            } else if (linkedPCode == ProductType.SENSOR_TYPE_06.pCode) {
                                                typeCode = "06"
                                            } else {
                                                typeCode = "00"
                                            }
                                            linkedSensorsParam = linkedSensorsParam.substring(0, start) +
                                                    (addrHex + typeCode) +
                                                    linkedSensorsParam.substring(end, linkedSensorsParam.length)
                                        }
                                        break
                                    }
                                    // The update is sent only when a slot was actually filled.
                                    if (linkedSensorsParam != hub.v2WeatherSensorLinkedSensorsParam) {
                                        val device = hub.copy()
                                        device.setWeatherSensorLinkedSensorsParam(linkedSensorsParam)
                                        val hid = Business.getMHome()?.hid ?: ""
                                        presenter.updateLinkedParam(hid, gateway.iotId, device.param, hub)
                                    }
                                } else {
                                    // Gateways whose model is not exempt must allow at least one
                                    // controller. The count comes from the JSON in the gateway's
                                    // property, and it is taken as 9 when the property is empty or
                                    // the JSON is malformed.
                                    if (!ProductType.ignoresControllerLimit(gateway.modelCode)) {
                                        val property = gateway.property
                                        val controllerNum = if (!property.isNullOrEmpty()) {
                                            try {
                                                val gatewayProperty: MainDevice.GatewayProperty = Gson().fromJson(
                                                    property,
                                                    object : TypeToken<MainDevice.GatewayProperty>() {}.type
                                                )
                                                gatewayProperty.controllerNum
                                            } catch (e: JsonSyntaxException) {
                                                e.printStackTrace()
                                                9
                                            }
                                        } else {
                                            9
                                        }
                                        if (controllerNum < 1) {
                                            return@linking
                                        }
                                    }
                                    // Each port of the controller gets its own "aapp" entry
                                    // (address, then port, both two-digit hex) in the next free
                                    // slot. For example, a controller at address 3 with two ports
                                    // adds "0301" and "0302". A null portNum counts as one port.
                                    var linkedControllersParam = hub.v2WeatherSensorLinkedControllersParam
                                    val portCount = sensor.portNum ?: 1
                                    for (port in 1..portCount) {
                                        var addrHex = sensor.addr.toString(16)
                                        if (addrHex.length == 1) {
                                            addrHex = "0$addrHex"
                                        }
                                        var portHex = port.toString(16)
                                        if (portHex.length == 1) {
                                            portHex = "0$portHex"
                                        }
                                        val entry = addrHex + portHex
                                        var slot = 0
                                        while (slot < 9) {
                                            val start = slot * 4
                                            // The slot counter advances before end is computed, so
                                            // the window is the old slot's four characters and
                                            // continue moves on to the next slot. The scan looks
                                            // only for a "0000" slot and does not compare existing
                                            // entries with entry.
                                            slot++
                                            val end = slot * 4
                                            if (linkedControllersParam.substring(start, end) != "0000") {
                                                continue
                                            }
                                            linkedControllersParam = linkedControllersParam.substring(0, start) +
                                                    entry +
                                                    linkedControllersParam.substring(end, linkedControllersParam.length)
                                            break
                                        }
                                    }
                                    // Sends the controller links only when at least one port found
                                    // a free slot.
                                    if (linkedControllersParam != hub.v2WeatherSensorLinkedControllersParam) {
                                        val device = hub.copy()
                                        device.setWeatherSensorLinkedControllersParam(linkedControllersParam)
                                        val hid = Business.getMHome()?.hid ?: ""
                                        presenter.updateLinkedParam(hid, gateway.iotId, device.param, hub)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Cleared inside the new-device branch, so later passes over initViews in this
            // instance skip linking.
            newDeviceFlag = false
        }
        tvNextWork.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_NEXT_IRRIGATION_TIME)
        tvRemainWatering.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_REMAIN_WATERING_TIME)
        btnContinuous.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_IRRIGATION)
        btnPlan.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_PLAN)
        // The watering animation is started here, and the next updateNextPlanTime stops it unless
        // the device is watering.
        irrigationAnimDrawable =
            resources.getDrawable(R.drawable.bg_watering_irrigation) as AnimationDrawable
        ivWateringStatus.setImageDrawable(irrigationAnimDrawable)
        irrigationAnimDrawable.start()
        // The first plan tick arrives five seconds after this. Until then the screen relies on
        // onResume's immediate redraw.
        planThread.start()
    }

    /**
     * Parses the leading "yyyy/MM/dd HH:mm" of a plan time in the default time zone and returns
     * the short localized weekday name. It returns "" when the date cannot be resolved.
     */
    fun getWeekDayName(string: String): String {
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm")
        val date = format.parse(string)
        if (date != null) {
            val calendar = Calendar.getInstance()
            calendar.time = date
            return when (calendar[Calendar.DAY_OF_WEEK]) {
                Calendar.SUNDAY -> TextManager.TextLookup.getText(StringKey.WEEK_SUNDAY_S)
                Calendar.MONDAY -> TextManager.TextLookup.getText(StringKey.WEEK_MONDAY_S)
                Calendar.TUESDAY -> TextManager.TextLookup.getText(StringKey.WEEK_TUESDAY_S)
                Calendar.WEDNESDAY -> TextManager.TextLookup.getText(StringKey.WEEK_WEDNESDAY_S)
                Calendar.THURSDAY -> TextManager.TextLookup.getText(StringKey.WEEK_THURSDAY_S)
                Calendar.FRIDAY -> TextManager.TextLookup.getText(StringKey.WEEK_FRIDAY_S)
                Calendar.SATURDAY -> TextManager.TextLookup.getText(StringKey.WEEK_SATURDAY_S)
                else -> ""
            }
        }
        return ""
    }

    /**
     * Reads the sub-device style, a comma list such as "00FF00,80,img.png" that gives activeColor
     * 00FF00, bgAlpha 128 and that image path. It then tints text, icons and the animation with
     * the active or inactive color and picks the content background. Values not present in the
     * style keep what earlier calls set.
     */
    fun updateTheme() {
        val style = subDevice?.style
        if (!style.isNullOrEmpty()) {
            val args: List<String> = style.split(",")
            // A color is taken only when the field has exactly six characters and Color.parseColor
            // accepts it with a '#' prefix.
            if (args[0].length == 6) {
                try {
                    Color.parseColor("#" + args[0])
                    activeColor = args[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(logTag, "字体颜色错误")
                }
            }
            try {
                if (args.size > 1) bgAlpha = args[1].toInt(16)
            } catch (e: NumberFormatException) {
                Logger.logError(logTag, "透明度值错误")
            }
            if (args.size > 2) backgroundImageUrl = args[2]
        }
        // Uses activeColor only when both the gateway and the sub-device are online; otherwise it
        // uses inactiveColor.
        var delColor = inactiveColor
        if (subPanel?.isTakeOn == true && mainPanel?.isTakeOn == true) {
            delColor = activeColor
        }
        val deleteColor = Color.parseColor("#$delColor")
        tvHumidity.setTextColor(deleteColor)
        tvTemperature.setTextColor(deleteColor)
        tvRemainTime.setTextColor(deleteColor)
        tvRemainWatering.setTextColor(deleteColor)
        tvNextWork.setTextColor(deleteColor)
        tvTime.setTextColor(deleteColor)
        tvAmPm.setTextColor(deleteColor)
        tvDate.setTextColor(deleteColor)
        tvDay.setTextColor(deleteColor)
        tvDeviceStatus.setTextColor(deleteColor)
        // The irrigation button icon follows btnContinuous.isSelected, which updateNextPlanTime
        // sets while watering.
        val stateListDrawable = StateListDrawable()
        stateListDrawable.addState(intArrayOf(-android.R.attr.state_selected),
            getFragmentContext().getDrawable(R.mipmap.btn_continuous)
        )
        stateListDrawable.addState(intArrayOf(android.R.attr.state_selected),
            DrawableLoader.load(getFragmentContext(), R.mipmap.btn_continuous_selected)
        )
        // setCompoundDrawables draws nothing without bounds, so each drawable is sized to its
        // intrinsic minimum first.
        stateListDrawable.setBounds(0, 0, stateListDrawable.minimumWidth, stateListDrawable.minimumHeight)
        btnContinuous.setCompoundDrawables(null, stateListDrawable, null, null)
        // The moisture icon is tinted here. updateNextPlanTime may replace it with the red icon
        // when humidity passes the pump's limit.
        val resources = getFragmentContext().resources.getDrawable(R.mipmap.img_soil_moisture)
        resources.colorFilter = PorterDuffColorFilter(deleteColor, PorterDuff.Mode.SRC_IN)
        resources.setBounds(0, 0, resources.minimumWidth, resources.minimumHeight)
        tvHumidity.setCompoundDrawables(resources, null, null, null)
        irrigationAnimDrawable.colorFilter =
            PorterDuffColorFilter(deleteColor, PorterDuff.Mode.SRC_IN)
        bgRing.setColorFilter(deleteColor, PorterDuff.Mode.SRC_IN)
        ivDevice.setColorFilter(deleteColor, PorterDuff.Mode.SRC_IN)
        ivDisable.setColorFilter(deleteColor, PorterDuff.Mode.SRC_IN)
        // The returns inside run leave updateTheme entirely. So the offline background at the end
        // applies only when a panel is null.
        if (subPanel != null && mainPanel != null) {
            subPanel?.run {
                if (this.isTakeOn && mainPanel?.isTakeOn == true) {
                    if (backgroundImageUrl.isNotEmpty()) {
                        // Loads the full image URL as a bitmap. onReady applies bgAlpha with
                        // BitmapTools, masks the result with img_bg_mask, and hands the masked
                        // drawable, the mask and the unmasked bitmap to Outlines.applyBackground.
                        Glide.with(this@HTP115FRFFragment).asBitmap().load(
                            Business.IMAGE_URL +
                                    backgroundImageUrl
                        ).into(object : ImageTarget<Bitmap>() {
                            override fun onCleared(drawable: Drawable?) {
                            }

                            override fun onReady(resource: Any) {
                                val bitmap: Bitmap = resource as Bitmap
                                val originalBitmap: Bitmap = BitmapTools.applyAlpha(bitmap, bgAlpha)
                                val maskBitmap: Bitmap = BitmapFactory.decodeResource(
                                    this@HTP115FRFFragment.resources,
                                    R.mipmap.img_bg_mask
                                )
                                val bitmap2: Bitmap = BitmapTools.applyMask(originalBitmap, maskBitmap)
                                Outlines.applyBackground(
                                    llContent,
                                    BitmapDrawable(this@HTP115FRFFragment.resources, bitmap2), maskBitmap, originalBitmap
                                )
                            }
                        })
                    } else {
                        llContent.setBackgroundResource(R.drawable.shape_bg_device)
                    }
                    return
                } else {
                    // Either side offline replaces any custom image with the offline background.
                    llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
                    return
                }
            }
        }
        llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
    }

    /**
     * Reads the port-1 next plan time by fixed offsets: year 0–4, month 5–7, day 8–10, hour 11–13,
     * minute 14–16. It shows the plan area and hides the countdown and device-status areas. An
     * empty value or a NumberFormatException shows the device-status area instead.
     */
    fun showNextPlanTime() {
        val portNextPlanTime = subDevice?.getPortNextPlanTime(1) ?: ""
        if (portNextPlanTime.isNotEmpty()) {
            try {
                val year = portNextPlanTime.substring(0, 4)
                val month = portNextPlanTime.substring(5, 7)
                val day = portNextPlanTime.substring(8, 10)
                var hour = portNextPlanTime.substring(11, 13)
                val minute = portNextPlanTime.substring(14, 16)
                // Fills the home's date format by replacing its yyyy, MM and dd tokens with the
                // sliced parts.
                tvDate.text = Globals.dateFormatOf(Business.getMHome()?.dateFormat).format
                    .replace("yyyy", year).replace("MM", month).replace("dd", day)
                // A timeUnit of 1 selects 12-hour display. For example, hour 00 shows as 12 with
                // the morning label, 12 as 12 afternoon, and 13 as 01 afternoon.
                if (Business.getMHome()?.timeUnit == 1) {
                    val hourValue = hour.toInt()
                    tvAmPm.visibility = View.VISIBLE
                    tvAmPm.text = if (hourValue < 12) {
                        TextManager.TextLookup.getText(StringKey.DAY_MORNING)
                    } else {
                        TextManager.TextLookup.getText(StringKey.DAY_AFTERNOON)
                    }
                    hour = when {
                        hourValue < 12 -> if (hourValue == 0) "12" else if (hourValue >= 10) hourValue.toString() else "0$hourValue"
                        hourValue == 12 -> "12"
                        else -> {
                            val i8 = hourValue - 12
                            if (i8 >= 10) i8.toString() else "0$i8"
                        }
                    }
                } else {
                    tvAmPm.visibility = View.GONE
                }
                tvTime.text = "$hour:$minute"
                tvDay.text = getWeekDayName(portNextPlanTime)
                nextPlanView.visibility = View.VISIBLE
                remainTimeView.visibility = View.GONE
                clDeviceStatus.visibility = View.GONE
            } catch (e: NumberFormatException) {
                TextOutlines.logError(e, Logger.instance, logTag)
                nextPlanView.visibility = View.GONE
                remainTimeView.visibility = View.GONE
                clDeviceStatus.visibility = View.VISIBLE
            }
        } else {
            nextPlanView.visibility = View.GONE
            remainTimeView.visibility = View.GONE
            clDeviceStatus.visibility = View.VISIBLE
        }
    }

    /**
     * Redraws the countdown HH:MM:SS from irrigationEndTime, which is compared with the current
     * epoch time in seconds. For example, 3725 seconds left shows 01:02:05, and a time already
     * past shows 00:00:00. Nothing happens while the fragment is not resumed or before subPanel
     * exists.
     */
    fun updateRemainTime() {
        if (!isResumed) return
        val subPanel = subPanel ?: return
        val hourSpan = HourSpan(getFragmentContext())
        val minuteSpan = MinuteSpan(getFragmentContext())
        val secondSpan = SecondSpan(getFragmentContext())
        val spannableStringBuilder = SpannableStringBuilder()
        // The span offsets below assume a two-digit hour field, which means under 100 hours
        // remaining.
        val seconds = subPanel.irrigationEndTime - System.currentTimeMillis() / 1000
        if (seconds >= 0) {
            val sb = StringBuilder()
            val sb2 = StringBuilder()
            val sb3 = StringBuilder()
            try {
                val secondsPart = seconds % 60
                val minutes = seconds / 60 % 60
                val hours = seconds / 60 / 60
                if (secondsPart < 10) sb.append("0")
                sb.append(secondsPart)
                if (minutes < 10) sb2.append("0")
                sb2.append(minutes)
                if (hours < 10) sb3.append("0")
                sb3.append(hours)
                spannableStringBuilder.append("$sb3:$sb2:$sb")
                spannableStringBuilder.setSpan(hourSpan, 0, 2, 0)
                spannableStringBuilder.setSpan(minuteSpan, 3, 5, 0)
                spannableStringBuilder.setSpan(secondSpan, 6, 8, 0)
                tvRemainTime.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE)
                // If the countdown is already the visible area, only the text changes.
                if (remainTimeView.visibility == View.VISIBLE && nextPlanView.visibility != View.VISIBLE) {
                    return
                }
                // The countdown area is shown only while online and in a non-zero work mode.
                // Otherwise the visibility is left to updateNextPlanTime.
                if (subPanel.isTakeOn && mainPanel?.isTakeOn == true && subPanel.workMode != 0) {
                    remainTimeView.visibility = View.VISIBLE
                    nextPlanView.visibility = View.GONE
                    return
                }
                return
            } catch (e: NumberFormatException) {
                spannableStringBuilder.append("--:--:--")
            }
        } else {
            spannableStringBuilder.append("00:00:00")
        }
        spannableStringBuilder.setSpan(hourSpan, 0, 2, 0)
        spannableStringBuilder.setSpan(minuteSpan, 3, 5, 0)
        spannableStringBuilder.setSpan(secondSpan, 6, 8, 0)
        tvRemainTime.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE)
    }

    /**
     * Reloads the gateway, the sub-device, both panels and the soil panel, then redraws
     * everything. If the gateway or the sub-device is gone, it finishes the host activity. The
     * status decision runs in this order: no panel, bat 3, offline, then online by workMode. The
     * countdown area is shown only when online with workMode 1; the other cases show device status
     * plus the next plan time.
     */
    fun updateNextPlanTime() {
        mainDevice = Business.getMainDevice(mainDeviceId)
        if (mainDevice == null) {
            getBaseFragmentActivity()?.finish()
        } else {
            subDevice = Business.getSubDevice(mainDeviceId, subDeviceAddr)
            if (subDevice == null) {
                getBaseFragmentActivity()?.finish()
            } else {
                subPanel = Business.getSubDevicePanel(
                    Business.getDeviceList(),
                    mainDeviceId,
                    subDeviceAddr,
                    1,
                    0
                )
                mainPanel = Business.getMainDevicePanel(Business.getDeviceList(), mainDeviceId)
                val pumpParam = PumpParam.getPumpParam(subDevice?.param ?: "")
                if (pumpParam != null && pumpParam.soilDevice != 0) {
                    soilPanel = null
                    Business.getSubDevice(
                        mainDeviceId,
                        pumpParam.soilDevice
                    )?.run {
                        soilPanel =
                            DevicePanel(
                                "${mainDeviceId}_${this.addr}",
                                this.name ?: "",
                                this.getDescByPort(
                                    1
                                ),
                                this.addr, 1,
                                this.modelCode, this.model, this.pCode,
                                this.softVer, Business.getSubDevicePortStatusParam(
                                    mainDeviceId,
                                    this.addr,
                                    1
                                )
                            )
                    }
                } else {
                    soilPanel = null
                }
            }
        }
        // The theme must be applied before the icon and visibility changes below, because it sets
        // the colors and background they sit on.
        updateTheme()
        // These indicators start hidden on every refresh and are shown again only by the branches
        // that need them.
        ivStatusPower.visibility = View.INVISIBLE
        ivStatusNoWater.visibility = View.INVISIBLE
        tvHint.visibility = View.GONE
        // The solar icon stays grey unless the device is online and chargeStatus is 1, which
        // clears the tint.
        ivStatusSolar.setColorFilter(resources.getColor(R.color.color_808080), PorterDuff.Mode.SRC_IN)
        val deleteColor = Color.parseColor(
            "#" + if (subPanel?.isTakeOn == true && mainPanel?.isTakeOn == true) activeColor else inactiveColor
        )
        subDevice?.let {
            tvTitle.text = it.name
        }
        val panel = subPanel
        if (panel != null) {
            // With bat 3, the controls are disabled and the no-power icon is shown. The plan and
            // countdown areas keep whatever visibility they had.
            if (panel.bat == 3) {
                ivDisable.visibility = View.VISIBLE
                clStatus.visibility = View.GONE
                bgRing.visibility = View.INVISIBLE
                ivStatusPower.visibility = View.VISIBLE
                ivStatusPower.setImageResource(R.mipmap.img_status_no_power)
                if (subPanel?.isWaterShortage == true) {
                    ivStatusNoWater.visibility = View.VISIBLE
                }
                btnContinuous.isSelected = false
                if (mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true) {
                    if (subPanel?.chargeStatus == 1) {
                        ivStatusSolar.clearColorFilter()
                    }
                }
            } else {
                var z2: Boolean
                ivDisable.visibility = View.GONE
                clStatus.visibility = View.VISIBLE
                bgRing.visibility = View.VISIBLE
                if (subPanel?.isWaterShortage == true) {
                    ivStatusNoWater.visibility = View.VISIBLE
                }
                // Offline: stops the countdown thread, dims the device icon and status text to
                // half opacity, and stops the watering animation.
                if (mainPanel?.isTakeOn != true || subPanel?.isTakeOn != true) {
                    timeThread?.let {
                        if (it.isAlive) {
                            timeThread?.interrupt()
                            timeThread = null
                        }
                    }

                    updateRemainTime()
                    clDeviceStatus.visibility = View.VISIBLE
                    tvDeviceStatus.text = TextManager.TextLookup.getText(StringKey.STATUS_OFFLINE)
                    ivDevice.alpha = 0.5f
                    tvDeviceStatus.alpha = 0.5f
                    irrigationAnimDrawable.stop()
                    btnContinuous.isSelected = false
                    ivDisable.visibility = View.VISIBLE
                    clStatus.visibility = View.GONE
                    bgRing.visibility = View.INVISIBLE
                    z2 = false
                } else {
                    // Online starts as a candidate for the countdown area, and every work mode
                    // other than 1 clears it below.
                    z2 = true
                    if (subPanel?.chargeStatus == 1) {
                        ivStatusSolar.clearColorFilter()
                    }
                    // A bat of 2 shows the low-power icon and hint.
                    if (subPanel?.bat == 2) {
                        ivStatusPower.visibility = View.VISIBLE
                        ivStatusPower.setImageResource(R.mipmap.img_status_low_power)
                        tvHint.text = TextManager.TextLookup.getText(StringKey.DEVICE_LOW_POWER_HINT)
                        tvHint.visibility = View.VISIBLE
                    } else {
                        tvHint.visibility = View.GONE
                    }
                    val loopFinalWorkMode = subPanel?.workMode
                    if (loopFinalWorkMode != 0) {
                        if (loopFinalWorkMode != 1) {
                            z2 = false
                        } else {
                            ivDisable.visibility = View.GONE
                            clStatus.visibility = View.VISIBLE
                            bgRing.visibility = View.VISIBLE
                            // Starts a new tick thread only if none is running, so repeated
                            // five-second refreshes do not stack threads.
                            if (timeThread == null || timeThread?.isAlive != true) {
                                timeThread = TimeTickThread()
                                timeThread?.start()
                            }
                            updateRemainTime()
                            btnContinuous.isSelected =
                                mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true
                            irrigationAnimDrawable.start()
                            clDeviceStatus.visibility = View.GONE
                        }
                    } else {
                        timeThread?.let {
                            if (it.isAlive) {
                                timeThread?.interrupt()
                                timeThread = null
                            }
                        }

                        tvDeviceStatus.text = TextManager.TextLookup.getText(StringKey.STATUS_ONLINE)
                        irrigationAnimDrawable.stop()
                        btnContinuous.isSelected = false
                        // An idle device that is short of water is shown as disabled, while the
                        // rest of its status still updates.
                        if (subPanel?.isWaterShortage == true) {
                            ivDisable.visibility = View.VISIBLE
                            clStatus.visibility = View.GONE
                            bgRing.visibility = View.INVISIBLE
                            z2 = false
                        } else {
                            ivDisable.visibility = View.GONE
                            clStatus.visibility = View.VISIBLE
                            bgRing.visibility = View.VISIBLE
                            updateRemainTime()
                            clDeviceStatus.visibility = View.VISIBLE
                            z2 = false
                        }
                    }
                }
                if (z2) {
                    clDeviceStatus.visibility = View.GONE
                    remainTimeView.visibility = View.VISIBLE
                    nextPlanView.visibility = View.GONE
                } else {
                    clDeviceStatus.visibility = View.VISIBLE
                    remainTimeView.visibility = View.GONE
                    val subPanelView = subPanel
                    if (subPanelView == null || subPanelView.bat != 3) {
                        showNextPlanTime()
                    }
                }
            }
        } else {
            ivDisable.visibility = View.GONE
            clStatus.visibility = View.VISIBLE
            bgRing.visibility = View.VISIBLE
            nextPlanView.visibility = View.GONE
            remainTimeView.visibility = View.GONE
            clDeviceStatus.visibility = View.VISIBLE
            tvDeviceStatus.text = TextManager.TextLookup.getText(StringKey.STATUS_OFFLINE)
            ivDevice.alpha = 0.5f
            tvDeviceStatus.alpha = 0.5f
            btnContinuous.isSelected = false
        }
        // A temperatureUnit of 0 selects Celsius. Any other value, including a missing home,
        // selects Fahrenheit.
        var degreeUnit: String
        if (Business.getMHome()?.temperatureUnit == 0) {
            degreeUnit = TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        } else {
            degreeUnit = TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        }
        // Readings show only when the linked device is a sensor whose model has soil readings.
        // Only the two soil sensor product codes get values and icons here.
        if (soilPanel != null && ProductType.isSensor(soilPanel?.pCode ?: 0)) {
            soilPanel?.run {
                if (!GlobalModelUtils.hasSoilReadings(this.modelCode)) {
                    tvTemperature.visibility = View.GONE
                    tvHumidity.visibility = View.GONE
                } else {
                    tvTemperature.visibility = View.VISIBLE
                    tvHumidity.visibility = View.VISIBLE
                    if (this.pCode == ProductType.SOIL_SENSOR.pCode || this.pCode == ProductType.SECOND_SOIL_SENSOR.pCode) {
                        val soilTempDrawable = getFragmentContext().resources.getDrawable(R.mipmap.img_soil_temperature)
                        val tempDrawable =
                            if (this.pCode != ProductType.SECOND_SOIL_SENSOR.pCode) {
                                getFragmentContext().resources.getDrawable(R.mipmap.img_soil_temperature)
                            } else {
                                getFragmentContext().resources.getDrawable(R.mipmap.img_hcs666x_temp)
                            }
                        tempDrawable.colorFilter = PorterDuffColorFilter(
                            deleteColor, PorterDuff.Mode.SRC_IN
                        )
                        // Scales the temperature icon to the soil-temperature icon's height and
                        // keeps its aspect ratio. For example, a 40×60 icon against a reference
                        // height of 30 is drawn at 20×30.
                        tempDrawable.setBounds(0,
                            0,
                            (tempDrawable.minimumWidth / (tempDrawable.minimumHeight.toFloat() / soilTempDrawable.minimumHeight)).toInt(),
                            soilTempDrawable.minimumHeight)
                        tvTemperature.setCompoundDrawables(tempDrawable, null, null, null)
                        if (this.isTakeOn && mainPanel?.isTakeOn == true) {
                            // Special values are handled first: 5000.0 shows dashes, 32767.0 shows
                            // "HH" and -32768.0 shows "LL". Any other value is rounded half-up to
                            // one decimal, so 21.27 shows as 21.3 followed by the unit.
                            if (this.displayTemperature != 5000.0f) {
                                if (this.displayTemperature == 32767.0f) {
                                    tvTemperature.text = "HH"
                                } else if (this.displayTemperature == -32768.0f) {
                                    tvTemperature.text = "LL"
                                } else {
                                    tvTemperature.text =
                                        BigDecimal(this.displayTemperature.toDouble())
                                            .setScale(1, RoundingMode.HALF_UP).toString() + degreeUnit
                                }
                                // A humidity of -1 shows as 0%.
                                tvHumidity.text =
                                    if (this.humidity != -1) "${this.humidity}%" else "0%"
                                val pumpParamTem =
                                    PumpParam.getPumpParam(subDevice?.param ?: "")
                                if (pumpParamTem != null && pumpParamTem.soilDevice != 0) {
                                    // A non-zero breakHumidityValue that the reading exceeds turns
                                    // the text and icon red. For example, a limit of 60 with 72%
                                    // turns it red, and a limit of 0 never does.
                                    if (pumpParamTem.breakHumidityValue != 0 && this.humidity > pumpParamTem.breakHumidityValue) {
                                        tvHumidity.setTextColor(resources.getColor(R.color.text_red_humidity))
                                        val humidityImg =
                                            getFragmentContext().resources.getDrawable(R.mipmap.img_soil_moisture_red)
                                        humidityImg.setBounds(
                                            0,
                                            0,
                                            humidityImg.minimumWidth,
                                            humidityImg.minimumHeight
                                        )
                                        tvHumidity.setCompoundDrawables(humidityImg, null, null, null)
                                    } else {
                                        tvHumidity.setTextColor(deleteColor)
                                    }
                                }
                            } else {
                                tvTemperature.text = "--${degreeUnit}"
                                tvHumidity.text = "--%"
                            }
                            // Both exits leave updateNextPlanTime once the soil readings are
                            // drawn.
                            return
                        } else {
                            tvTemperature.text = "--${degreeUnit}"
                            tvHumidity.text = "--%"
                            return
                        }
                    }
                }
            }
        } else {
            tvTemperature.text = "--${degreeUnit}"
            tvHumidity.text = "--%"
            // INVISIBLE keeps the two labels' space in the layout while no sensor is linked.
            tvTemperature.visibility = View.INVISIBLE
            tvHumidity.visibility = View.INVISIBLE
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_htp115frf
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that built the fragment. what=1 redraws the countdown; what=2 runs the full refresh.
     */
    inner class MessageHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> updateRemainTime()
                2 -> updateNextPlanTime()
            }
        }
    }

    /**
     * Posts a countdown tick about every 250 ms until stopped. interrupt sets stopRequested first,
     * so the loop ends whether the thread is in sleep or between sleeps.
     */
    inner class TimeTickThread : Thread() {
        var stopRequested = false
        override fun interrupt() {
            stopRequested = true
            super.interrupt()
        }

        override fun run() {
            super.run()
            while (!stopRequested) {
                try {
                    sleep(250)
                    handler.sendEmptyMessage(1)
                } catch (e: InterruptedException) {
                    Logger.logError(logTag, "TimeThread isInterrupt")
                    return
                }
            }
        }
    }

    /**
     * Posts a full refresh about every five seconds for the fragment's lifetime. It ends when
     * onDestroy interrupts it.
     */
    inner class PlanTickThread : Thread() {
        var stopRequested = false
        override fun interrupt() {
            super.interrupt()
            stopRequested = true
        }

        override fun run() {
            super.run()
            while (!stopRequested) {
                try {
                    sleep(5000)
                    handler.sendEmptyMessage(2)
                } catch (e: InterruptedException) {
                    Logger.logError(logTag, "PlanThread isInterrupt")
                    return
                }
            }
        }
    }

    /**
     * Each part of the countdown gets its own monospace span object, covering characters 0–2, 3–5
     * and 6–8 of the text.
     */
    private class HourSpan(context: Context?) : TypefaceSpan("monospace")
    private class MinuteSpan(context: Context?) : TypefaceSpan("monospace")
    private class SecondSpan(context: Context?) : TypefaceSpan("monospace")
}
