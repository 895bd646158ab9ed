/*
 * Shows and maintains the water-usage screen for one sub-device, picked by a main-device id and an
 * address passed in the "id" argument. onCreate parses that argument and loads the main device,
 * the sub-device and their display panels from Business. initViews binds the views and, when the
 * screen was opened for a newly added flow meter, adds that meter to the link list of sub-device 1
 * and asks the presenter to save it. refreshUi reloads the devices and redraws colours, background
 * and readings. It runs on resume, on matching EventBus messages, on onDataChanged, and on each
 * tick of a background RefreshThread that refreshUi itself starts and stops from the water-switch
 * state.
 */
package com.lorrotor.homgar.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.LinkedSensor
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import app.text.TextManager
import app.text.Logger
import text.StringKey
import product.ProductCodes
import mvp.HCS008FRFPresenter
import contract.HCS008FRFView
import span.LargeTextSpan
import loader.ImageLoadCallback
import ui.clickNoDouble

/**
 * The presenter receives this fragment as its view in initViews and again in onResume, so
 * presenter callbacks such as onDataChanged reach the current instance.
 */
class HCS008FRFFragment : BaseMvpFragment<HCS008FRFPresenter>(), HCS008FRFView {

    /**
     * Delivered on the main thread, so refreshUi can touch views directly here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Only messages typed "multi" matter, and among those only the three status and home
        // actions trigger a redraw; every other action is ignored.
        if (msg.type == "multi") {
            when (msg.action) {
                Action.UPDATE_STATUS_CHANGE, Action.UPDATE_STATUS_COMPLETE, Action.UPDATE_HOME_FRAGMENT -> {
                    refreshUi()
                }
                else -> {}
            }
        }
    }

    /**
     * Reloaded from Business by every loadDevices call; a null result makes loadDevices finish the
     * host activity.
     */
    private var mainDevice: MainDevice? = null

    /**
     * The device this screen shows; its style string and display name drive the colours,
     * background and title.
     */
    private var subDevice: SubDevice? = null
    private lateinit var llContent: ConstraintLayout

    /**
     * Panel data for the shown sub-device; its isTakeOn flag and the main panel's flag must both
     * be true before live readings are drawn.
     */
    private var devicePanel: DevicePanel? = null
    private var mainDevicePanel: DevicePanel? = null

    private lateinit var btnBack: ImageButton
    private lateinit var btnSettings: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnStatistics: Button

    private lateinit var tvTotalWaterTitle: TextView
    private lateinit var tvTotalWater: TextView
    private lateinit var tvTodayWaterTitle: TextView
    private lateinit var tvTodayWater: TextView

    private lateinit var tvLastWaterUsage: TextView
    private lateinit var tvLastWaterUsageValue: TextView
    private lateinit var tvLastWaterTime: TextView
    private lateinit var tvLastWaterTimeValue: TextView

    private lateinit var tvRealtimeWaterUsage: TextView
    private lateinit var tvRealtimeWaterUsageValue: TextView
    private lateinit var tvRealtimeWaterTime: TextView
    private lateinit var tvRealtimeWaterTimeValue: TextView

    private lateinit var tvWaterFlow: TextView
    private lateinit var tvWaterFlowValue: TextView

    private lateinit var ivWaterState: ImageView

    /**
     * Overwritten only by a valid six-character first field of the sub-device style; the value
     * survives later refreshes even if the style becomes empty.
     */
    private var textColorHex: String = "FFFFFF"
    /**
     * Relative path taken from the third style field and appended to Business.IMAGE_URL when the
     * background is loaded.
     */
    private var backgroundUrl: String = ""
    /**
     * Parsed as hexadecimal from the second style field, so "80" gives 128; a non-hex value keeps
     * the previous number and logs an error.
     */
    private var backgroundAlpha = 100
    /**
     * Grey used for all texts whenever either panel is missing or reports itself not taken on.
     */
    private val defaultColorHex = "CCCCCC"

    /**
     * Holds the colour last written to the text views, so a refresh with an unchanged target
     * colour skips recolouring them.
     */
    private var lastAppliedColor: Int = -1

    /**
     * Receives the tick messages that RefreshThread sends; its pending messages are dropped in
     * onDestroy.
     */
    private var stateHandler = StateHandler()
    /**
     * At most one live instance is kept: refreshUi starts it only when none is alive and nulls it
     * whenever it interrupts it.
     */
    private var refreshThread: RefreshThread? = null
    /**
     * Switched by StateHandler messages 3 and 4, which RefreshThread sends on alternate ticks.
     */
    private var isRunning: Boolean = true
    /**
     * Switched by StateHandler messages 1 and 2.
     */
    private var isSecondFlagSet = false

    /**
     * Runs from onDestroyView, so the link cache is rebuilt for each new view.
     */
    override fun clearCache() {
        linkedModuleCache.clear()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hcs008frf
    }

    override fun initListeners() {
        // Debounced click that leaves this screen by popping the fragment back stack.
        btnBack.clickNoDouble {
            popBackStack()
        }
        // The settings screen gets the same "MID" and "addr" keys that identify this device.
        btnSettings.clickNoDouble {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            val fragment = HCS008FRFSettingsFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
        // The bundle is nested under the "data" extra, so ChartWebActivity must read it with
        // getBundleExtra rather than as flat extras.
        btnStatistics.clickNoDouble {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            val intent = Intent(getHostContext(), ChartWebActivity::class.java)
            intent.putExtra("data", bundle)
            startActivity(intent)
        }
    }

    /**
     * Runs before any view exists; the devices loaded here are what initViews checks in its link
     * branch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The id must have the form "mid_addr", for example "ABC_3" gives mid "ABC" and addr 3;
        // without an underscore or with a non-numeric tail, split or toInt throws. A null or empty
        // id leaves mid "" and addr 1.
        val idString = requireArguments().getString("id")
        if (!idString.isNullOrEmpty()) {
            mid = idString.split("_")[0]
            addr = idString.split("_")[1].toInt()
        }
        newDevice = requireArguments().getBoolean("new_device")
        pCode = requireArguments().getInt("pCode")

        // May finish the activity at once when either device cannot be found.
        loadDevices()
    }

    /**
     * Drops queued handler messages so no refreshUi runs after destruction, then stops the polling
     * thread if it is still alive.
     */
    override fun onDestroy() {
        super.onDestroy()
        stateHandler.removeCallbacksAndMessages(null)
        if (refreshThread != null && refreshThread!!.isAlive) {
            refreshThread!!.interrupt()
            refreshThread = null
        }
    }

    /**
     * Re-attaches the view and redraws, so changes made on the settings screen show after
     * returning.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        refreshUi()
    }

    /**
     * The presenter is created here, so nothing may call into it before initViews has run.
     */
    override fun initViews() {

        presenter = HCS008FRFPresenter()
        presenter.view = this

        llContent = requireView().findViewById(R.id.llContent)
        btnStatistics = requireView().findViewById(R.id.btnStatistics)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSettings = requireView().findViewById(R.id.btnSettings)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvTotalWaterTitle = requireView().findViewById(R.id.tvTotalWaterTitle)
        tvTotalWater = requireView().findViewById(R.id.tvTotalWater)
        tvTodayWaterTitle = requireView().findViewById(R.id.tvTodayWaterTitle)
        tvTodayWater = requireView().findViewById(R.id.tvTodayWater)
        tvLastWaterUsage = requireView().findViewById(R.id.tvLastWaterUsage)
        tvLastWaterUsageValue = requireView().findViewById(R.id.tvLastWaterUsageValue)
        tvLastWaterTime = requireView().findViewById(R.id.tvLastWaterTime)
        tvLastWaterTimeValue = requireView().findViewById(R.id.tvLastWaterTimeValue)
        tvRealtimeWaterUsage = requireView().findViewById(R.id.tvRealtimeWaterUsage)
        tvRealtimeWaterUsageValue = requireView().findViewById(R.id.tvRealtimeWaterUsageValue)
        tvRealtimeWaterTime = requireView().findViewById(R.id.tvRealtimeWaterTime)
        tvRealtimeWaterTimeValue = requireView().findViewById(R.id.tvRealtimeWaterTimeValue)
        tvWaterFlow = requireView().findViewById(R.id.tvWaterFlow)
        tvWaterFlowValue = requireView().findViewById(R.id.tvWaterFlowValue)
        ivWaterState = requireView().findViewById(R.id.ivWaterState)

        // Labels come from TextManager lookups rather than layout strings, so they follow the
        // app's own language setting.
        tvTotalWaterTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_TOTAL_WATER_USAGE)
        tvTodayWaterTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_TODAY_WATER_USAGE)
        tvWaterFlow.text = TextManager.TextLookup.getText(StringKey.DEVICE_REALTIME_WATER_FLOW)
        tvRealtimeWaterUsage.text = TextManager.TextLookup.getText(StringKey.DEVICE_REALTIME_WATER_USAGE)
        tvRealtimeWaterTime.text = TextManager.TextLookup.getText(StringKey.DEVICE_CURRENT_WATER_TIME)
        tvLastWaterUsage.text = TextManager.TextLookup.getText(StringKey.DEVICE_LAST_WATER_USAGE)
        tvLastWaterTime.text = TextManager.TextLookup.getText(StringKey.DEVICE_LAST_WATER_TIME)

        btnStatistics.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)

        // Sub-device at address 1 of the same main device; its product code decides whether the
        // link logic below may run.
        val firstSubDevice = Business.getSubDevice(mid, 1)
        // Linking is tried only when this screen shows a flow meter, the main device was loaded,
        // and either sub-device 1 is one of the two pump types or the main device is of the
        // VEG_ERY model.
        if (pCode == ProductCodes.FLOW_METER.pCode && mainDevice != null && (firstSubDevice?.pCode == ProductCodes.VEG_PUMP_HCS008FRF.pCode || firstSubDevice?.pCode == ProductCodes.VEG_PRO_V2.pCode || mainDevice?.modelCode == ProductCodes.VEG_ERY.modelCode)) {

            // Only a screen opened with new_device set adds links, so reopening an existing meter
            // never changes the saved configuration.
            if (newDevice) {
                // Local copies keep the values used in the save calls fixed for the whole block.
                val presenter = presenter
                val mid = mid
                val addr = addr
                val mDevice = Business.getMainDevice(mid)
                val subDevice = Business.getSubDevice(mid, 1)
                // Devices are fetched again, and the allowed types now include VEG_ERY_007GBW, so
                // the three branches below follow the pCode of sub-device 1.
                if (mDevice != null && subDevice != null && (subDevice.pCode == ProductCodes.VEG_PUMP_HCS008FRF.pCode || subDevice.pCode == ProductCodes.VEG_PRO_V2.pCode || subDevice.pCode == ProductCodes.VEG_ERY_007GBW.pCode)) {
                    // Stamps the main-device id on the object that is later handed to the
                    // presenter.
                    subDevice.MID = mid
                    // Pump branch: the link list may hold at most 9 modules.
                    if (subDevice.pCode == ProductCodes.VEG_PUMP_HCS008FRF.pCode) {
                        // 气象站联动逻辑
                        val linkedModules = if (subDevice.modelCode == ProductCodes.VEG_PUMP_HCS008FRF.modelCode) subDevice.weatherStationLinkedModules else if (subDevice.modelCode == ProductCodes.VEG_PRO_V2.modelCode) subDevice.getV7WeatherStationLinkedModules(true) else subDevice.weatherStationLinkedModules

                        // Collects the linked modules whose address equals this meter's address.
                        val linkedModules1 = ArrayList<ModuleBean>()
                        for (module in linkedModules) {
                            if (module.addr == addr) {
                                linkedModules1.add(module)
                            }
                        }
                        // The loop body runs only when linkedModules1 is non-empty, so repeat is
                        // true exactly when the meter is already linked.
                        var repeat = false
                        for (module in linkedModules1) {
                            repeat = true
                        }
                        // Appends only below 9 entries and only if not already present; for
                        // example, 8 modules with none at addr 5 grow to 9 entries.
                        if (linkedModules.size < 9 && !repeat) {
                            // The new ModuleBean is built from the device actually stored at this
                            // address, not from the screen's fields.
                            val subDevice1 = Business.getSubDevice(mid, addr)
                            if (subDevice1 != null) {
                                val linkedModule = ModuleBean(mid, subDevice1.addr, subDevice1.pCode)
                                linkedModules.add(linkedModule)
                                // The updated links are set on a copy, whose param string is then
                                // saved, while the unmodified subDevice is passed as the first
                                // argument.
                                val subDeviceCopy = subDevice.copy()
                                subDeviceCopy.weatherSensorLinkedSensorsParam =
                                    LinkedSensor.getParamByLinkedSensors(LinkedSensor.getLinkedSensorsByModules(linkedModules))
                                subDeviceCopy.weatherStationLinkedModules = linkedModules
                                // The copy's param is read after both link fields were set on it,
                                // so it reflects the appended module.
                                val linkedModulesStr =
                                    subDeviceCopy.param
                                // 保存
                                presenter.saveWeatherStationLinks(
                                    subDevice,
                                    Business.mHome?.HID ?: "",
                                    mDevice.iotId,
                                    linkedModulesStr,
                                    subDeviceCopy.style ?: ""
                                )
                            }
                        }
                    } else if (subDevice.pCode == ProductCodes.VEG_PRO_V2.pCode) {
                        // V7气象站联动逻辑
                        // 获取联动集合
                        val v7WeatherStationLinkedModules = if (subDevice.modelCode == ProductCodes.VEG_PUMP_HCS008FRF.modelCode) subDevice.weatherStationLinkedModules else if (subDevice.modelCode == ProductCodes.VEG_PRO_V2.modelCode) subDevice.getV7WeatherStationLinkedModules(true) else subDevice.weatherStationLinkedModules

                        // Cloned so that removing low addresses below leaves the list that is
                        // later extended and saved untouched.
                        @Suppress("UNCHECKED_CAST")
                        val linkedModules = v7WeatherStationLinkedModules.clone() as ArrayList<ModuleBean>
                        // The index advances only when nothing is removed, so adjacent low
                        // addresses are not skipped; addresses [2, 5, 3, 7] reduce to [5, 7].
                        var j = 0

                        // 地址不大于4的模块不计入
                        while (j < linkedModules.size) {
                            if (linkedModules[j].addr <= 4) {
                                linkedModules.removeAt(j)
                            } else {
                                j++
                            }
                        }

                        // Same duplicate check as the pump branch, but on the list without
                        // addresses up to 4.
                        val linkedModules1 = ArrayList<ModuleBean>()

                        for (module1 in linkedModules) {
                            if (module1.addr == addr) {
                                linkedModules1.add(module1)
                            }
                        }

                        var repeat = false

                        for (module1 in linkedModules1) {
                            repeat = true
                        }

                        // The limit counts only modules above address 4, so the saved list may
                        // hold more than 6 entries in total.
                        if (linkedModules.size < 6 && !repeat) {
                            val subDevice1 = Business.getSubDevice(mid, addr)
                            if (subDevice1 != null) {
                                val linkedModule = ModuleBean(mid, subDevice1.addr, subDevice1.pCode)
                                // The new module is appended to the full, unfiltered list, so
                                // low-address modules stay in what is saved.
                                v7WeatherStationLinkedModules.add(linkedModule)
                                // 复制子设备
                                val subDeviceCopy = subDevice.copy()

                                // 转换联动类型

                                subDeviceCopy.weatherSensorLinkedSensorsParam =
                                    LinkedSensor.getParamByV7LinkedSensors(
                                        LinkedSensor.getLinkedSensorsByModules(
                                            v7WeatherStationLinkedModules
                                        )
                                    )

                                // The param saved below is built from this full list together with
                                // the V7 link string set just above.
                                subDeviceCopy.weatherStationLinkedModules = v7WeatherStationLinkedModules

                                // param参数
                                val linkedModulesStr = subDeviceCopy.param

                                // 保存
                                presenter.saveWeatherStationLinks(
                                    subDevice,
                                    Business.mHome?.HID ?: "",
                                    mDevice.iotId,
                                    linkedModulesStr,
                                    subDeviceCopy.style ?: ""
                                )
                            }
                        }


                    } else if (subDevice.pCode == ProductCodes.VEG_ERY_007GBW.pCode && mDevice.modelCode == ProductCodes.VEG_ERY.modelCode) { // 刷新从机联动信息
                        // The meter's own record supplies the address and type written into a free
                        // slot.
                        val linkedSubDevice = Business.getSubDevice(mid, addr)

                        // The slot count defaults to 9; for non-HCP1 gateways it is replaced by
                        // sensorNum from the JSON property, and a parse error keeps 9.
                        var weatherSensorLinkedSensorCount = 9
                        if (!ProductCodes.isHCP1(mDevice.modelCode)) {
                            val property = mDevice.property
                            if (!property.isNullOrEmpty()) {
                                try {
                                    val gatewayProperty: MainDevice.GatewayProperty = Gson().fromJson(property, object : TypeToken<MainDevice.GatewayProperty>() {}.type)
                                    weatherSensorLinkedSensorCount = gatewayProperty.sensorNum
                                } catch (e: JsonSyntaxException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                        // Without a record for this address nothing is written or saved.
                        if (linkedSubDevice != null) {
                            // Each slot takes four characters, two for the address in hex and two
                            // for the link type, so slot i spans characters i*4 to i*4+4. The
                            // string must hold at least slot-count times four characters, or
                            // substring throws.
                            var originStr = subDevice.v2WeatherSensorLinkedSensorsParam

                            // Pads the lowercase hex address to two characters, so addr 10 gives
                            // "0a" and addr 26 gives "1a".
                            val addrHex = linkedSubDevice.addr.toString(16).let {
                                if (it.length == 1) "0$it" else it
                            }
                            // Only LINK_TYPE_02_MODEL devices may take slot 0; every other device
                            // starts searching at slot 1.
                            var index = if (linkedSubDevice.modelCode == ProductCodes.LINK_TYPE_02_MODEL.modelCode) 0 else 1
                            while (index < weatherSensorLinkedSensorCount) {
                                val str = originStr.substring(index * 4, (index + 1) * 4)
                                // "0000" marks a free slot, and only the first free one is used.
                                if (str == "0000") {
                                    // 空位写入从机地址和联动类型
                                    var linkedDataType = "02"
                                    // A device placed in slot 0 always gets type "02"; later slots
                                    // derive the type from the product and model code.
                                    if (index != 0) {
                                        val linkedPCode = linkedSubDevice.pCode
                                        // Devices of the linked-sensor family are told apart by
                                        // model code, other products by pCode; unknown ones get
                                        // "00".
                                        linkedDataType = if (linkedPCode == ProductCodes.LINK_SENSOR_FAMILY.pCode) {
                                            when (linkedSubDevice.modelCode) {
                                                ProductCodes.LINK_TYPE_02_MODEL.modelCode -> "02"
                                                ProductCodes.LINK_TYPE_01_MODEL.modelCode -> "01"
                                                ProductCodes.LINK_TYPE_05_MODEL.modelCode -> "05"
                                                else -> "00"
                                            }
                                        } else if (linkedPCode == ProductCodes.LINK_TYPE_03_SENSOR.pCode || linkedPCode == ProductCodes.LINK_TYPE_03_SENSOR_ALT.pCode) {
                                            "03"
                                        } else if (linkedPCode == ProductCodes.LINK_TYPE_04_SENSOR.pCode) {
                                            "04"
                                        } else if (linkedPCode == ProductCodes.LINK_TYPE_07_SENSOR.pCode) {
                                            "07"
                                        } else if (linkedPCode == ProductCodes.FLOW_METER.pCode) {
                                            "06"
                                        } else {
                                            "00"
                                        }
                                    }
                                    // For example, a flow meter at addr 10 placed in slot 2 yields
                                    // "0a06", which replaces characters 8 to 11.
                                    val linkedModuleStr = addrHex + linkedDataType
                                    originStr = originStr.substring(0, index * 4) + linkedModuleStr + originStr.substring((index + 1) * 4, originStr.length)
                                    // Stops after the first write, so a device is added at most
                                    // once per call.
                                    break
                                }
                                // When no slot is free the string is left unchanged, and the check
                                // below then saves nothing.
                                index++
                            }

                            // Saves only if a slot was actually filled.
                            if (originStr != subDevice.v2WeatherSensorLinkedSensorsParam) {
                                // This local copy hides the newDevice field inside the block; the
                                // original subDevice is passed along with the copy's param.
                                val newDevice = subDevice.copy()
                                newDevice.weatherSensorLinkedSensorsParam = originStr
                                // The save goes through the presenter with the current home id,
                                // falling back to an empty string when no home is loaded.
                                presenter.saveSensorLinks(Business.mHome?.HID ?: "", mDevice.iotId, newDevice.param, subDevice)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false, and finishes the host activity, when either device is missing. The two panels
     * can still be null after a true result, which is why refreshUi checks them separately.
     */
    private fun loadDevices(): Boolean {
        val business = Business
        // 加载主设备和子设备
        mainDevice = business.getMainDevice(mid)
        if (mainDevice == null) {
            activity?.finish()
            return false
        }
        subDevice = business.getSubDevice(mid, addr)
        if (subDevice == null) {
            activity?.finish()
            return false
        }

        // 加载UI展示设备
        devicePanel =
            business.getSubDevicePanel(business.deviceList, mid, addr, 1, 0)
        // Both panels come from the same Business.deviceList snapshot taken at this call.
        mainDevicePanel = business.getMainDevicePanel(business.deviceList, mid)
        return true
    }

    /**
     * Splits seconds into hours, minutes and seconds and leaves out zero parts: 3725 gives 1 hour,
     * 2 minutes and 5 seconds, while 3600 gives only the hour part.
     */
    private fun formatDuration(durationInSeconds: Long): String {
        val hours = durationInSeconds / 3600
        val minutes = (durationInSeconds % 3600) / 60
        val seconds = durationInSeconds % 60

        var result = ""
        if (hours > 0) result += "${hours}${TextManager.TextLookup.getText(StringKey.TIME_HOUR_S)}"
        if (minutes > 0) result += "${minutes}${TextManager.TextLookup.getText(StringKey.TIME_MINUTE_S)}"
        if (seconds > 0) result += "${seconds}${TextManager.TextLookup.getText(StringKey.TIME_SECOND_S)}"

        // When every part is zero, as for 0, the text falls back to "0" followed by the hour unit.
        return result.ifEmpty { 0.toString() + TextManager.TextLookup.getText(StringKey.TIME_HOUR_S) }
    }

    /**
     * Enlarges every run of characters that are not digits, '.' or '-' by 1.5, so units stand out
     * beside plain numbers. For "12.5L" only "L" at positions 4 to 5 is spanned, and in "- -" only
     * the space is.
     */
    private fun highlightNumbers(str: String): SpannableStringBuilder {
        val spannable = SpannableStringBuilder()

        // 匹配所有数字
        val numberStr = arrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', '-')

        spannable.append(str)
        var start = 0
        // 给每段连续的非数字字符设置样式
        while (start < str.length) {
            // A non-numeric character opens a run, which extends until the next numeric character
            // or the end of the string.
            if (str[start] !in numberStr) {
                var end = start + 1
                while (end < str.length && str[end] !in numberStr) {
                    end++
                }
                val span = LargeTextSpan(1.5f)
                spannable.setSpan(
                    span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // Jumps past the run just styled, so each run gets exactly one span.
                start = end
                continue
            }
            start++
        }
        return spannable
    }

    /**
     * Reloads the devices first, so every redraw uses the current Business data; if loading fails
     * the activity is already finishing and nothing is drawn.
     */
    private fun refreshUi() {
        if (!loadDevices()) return

        // The style string is comma-separated as colour, alpha and background path, and any
        // trailing field may be absent.
        val style = subDevice?.style
        if (!style.isNullOrEmpty()) {
            val split = style.split(",")
            // The colour is taken only when it has six characters and Color.parseColor accepts it
            // with a leading '#'; otherwise the previous value stays and an error is logged.
            if (split[0].length == 6) {
                try {
                    // 验证字符串表示的颜色码是否合法
                    Color.parseColor("#" + split[0])
                    textColorHex = split[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色错误")
                }
            }
            try {
                if (split.size > 1) {
                    backgroundAlpha = split[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (split.size > 2) {
                backgroundUrl = split[2]
            }
        }

        // Falls back to grey unless both panels exist and both report taken on.
        val targetColorHex = if (devicePanel == null || mainDevicePanel == null || !devicePanel!!.isTakeOn || mainDevicePanel?.isTakeOn == false) defaultColorHex else textColorHex
        val targetColor = Color.parseColor("#$targetColorHex")

        // Compares the packed ARGB int, so a style change that keeps the same colour repaints
        // nothing.
        if (targetColor != lastAppliedColor) {
            tvTotalWater.setTextColor(targetColor)
            tvTotalWaterTitle.setTextColor(targetColor)
            tvTodayWaterTitle.setTextColor(targetColor)
            tvTodayWater.setTextColor(targetColor)

            tvLastWaterUsage.setTextColor(targetColor)
            tvLastWaterUsageValue.setTextColor(targetColor)
            tvLastWaterTime.setTextColor(targetColor)
            tvLastWaterTimeValue.setTextColor(targetColor)

            tvRealtimeWaterUsage.setTextColor(targetColor)
            tvRealtimeWaterUsageValue.setTextColor(targetColor)
            tvRealtimeWaterTime.setTextColor(targetColor)
            tvRealtimeWaterTimeValue.setTextColor(targetColor)
            tvWaterFlow.setTextColor(targetColor)
            tvWaterFlowValue.setTextColor(targetColor)

            lastAppliedColor = targetColor
        }

        // Only when both devices are online is the custom background used; otherwise the offline
        // image replaces it.
        if (devicePanel != null && mainDevicePanel != null && devicePanel!!.isTakeOn && mainDevicePanel!!.isTakeOn) {
            if (backgroundUrl.isNotEmpty()) {
                // The image loads asynchronously into ImageLoadCallback, so the background changes
                // after this method has returned.
                Glide.with(this).asBitmap()
                    .load(Business.IMAGE_URL + backgroundUrl)
                    .into(ImageLoadCallback(this))
            } else {
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
            }
        } else {
            llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        }

        tvTitle.text = subDevice?.displayName

        // When the sub-device panel is null, every reading keeps whatever it showed before.
        devicePanel?.let {
            // volumeUnit 0 selects litres; any other value, or no loaded home, selects gallons.
            val volume = if (Business.mHome?.volumeUnit == 0) {
                TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_L)
            } else {
                TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_GAL)
            }
            val waterFlow = if (Business.mHome?.volumeUnit == 0) {
                TextManager.TextLookup.getText(StringKey.UNIT_WATER_FLOW_L)
            } else {
                TextManager.TextLookup.getText(StringKey.UNIT_WATER_FLOW_GAL)
            }


            var isMainOnline = false
            if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn) {
                isMainOnline = true
            }


            // Live readings need both devices online; otherwise the else branch shows placeholders
            // and stops polling.
            if (isMainOnline && it.isTakeOn) {
                // Polling runs only while the water switch is on. A dead thread reference is
                // replaced, and a live one is left running so repeated refreshes do not stack
                // threads.
                if (it.waterSwitch) {
                    if (refreshThread == null || !refreshThread!!.isAlive) {
                        if (refreshThread != null) {
                            refreshThread!!.interrupt()
                            refreshThread = null
                        }
                        refreshThread = RefreshThread()
                        refreshThread?.start()
                    }
                } else {
                    if (refreshThread != null) {
                        refreshThread!!.interrupt()
                        refreshThread = null
                    }
                }
                val totalWaterUsage = if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn && devicePanel!!.isTakeOn) {
                    // -1.0f marks an unknown total and is shown as "--" with the unit.
                    if (devicePanel!!.totalWaterUsage == -1.0f) {
                        "--$volume"
                    } else {
                        "${devicePanel?.totalWaterUsage}$volume"
                    }
                } else {
                    "--$volume"
                }
                tvTotalWater.setText(highlightNumbers(totalWaterUsage), TextView.BufferType.SPANNABLE)

                val todayWaterUsage = if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn && devicePanel!!.isTakeOn) {
                    if (devicePanel!!.todayWaterUsage == -1.0f) {
                        "--$volume"
                    } else {
                        "${devicePanel?.todayWaterUsage}$volume"
                    }
                } else {
                    "--$volume"
                }
                tvTodayWater.setText(highlightNumbers(todayWaterUsage), TextView.BufferType.SPANNABLE)

                // The flow rate is printed as stored, without an unknown-value check.
                val flowSpeedUp = "${devicePanel?.waterRealSpeed}$waterFlow"

                // A positive flow shows the animated watering GIF, with the still image as
                // placeholder; otherwise only the still image is shown.
                if (devicePanel!!.waterRealSpeed > 0) {
                    val context = getHostContext()
                    Glide.with(context).asGif().load(R.mipmap.img_008_watering)
                        .placeholder(R.mipmap.img_008_water).into(ivWaterState)
                } else {
                    ivWaterState.setImageResource(R.mipmap.img_008_water)
                }
                tvWaterFlowValue.setText(highlightNumbers(flowSpeedUp), TextView.BufferType.SPANNABLE)

                // -1.0f shows "--" with the unit; zero while the switch is off shows "- -" without
                // a unit, which tells the idle state apart from an unknown value.
                val volumeRealTime = if (devicePanel!!.currentWaterUsage == -1.0f) {
                    "--$volume"
                } else if (devicePanel!!.currentWaterUsage == 0.0f && !devicePanel!!.waterSwitch) {
                    "- -"
                } else {
                    "${devicePanel!!.currentWaterUsage}$volume"
                }
                tvRealtimeWaterUsageValue.setText(highlightNumbers(volumeRealTime), TextView.BufferType.SPANNABLE)
                // Same rule for duration: -1 shows "--", zero while the switch is off shows "- -",
                // and anything else is formatted.
                val timeRealTime = if (devicePanel!!.currentWaterDuration == -1L) {
                    "--"
                } else if (devicePanel!!.currentWaterDuration == 0L && !devicePanel!!.waterSwitch) {
                    "- -"
                } else {
                    formatDuration(devicePanel!!.currentWaterDuration)
                }
                tvRealtimeWaterTimeValue.setText(highlightNumbers(timeRealTime), TextView.BufferType.SPANNABLE)

                // The last-session values use only the -1 sentinel and do not depend on the switch
                // state.
                val lastVolume = if (devicePanel!!.lastWaterUsage == -1.0f) {
                    "--$volume"
                } else {
                    "${devicePanel?.lastWaterUsage}$volume"
                }
                tvLastWaterUsageValue.setText(highlightNumbers(lastVolume), TextView.BufferType.SPANNABLE)
                val lastTime = if (devicePanel!!.lastWaterDuration == -1L) {
                    "--"
                } else {
                    formatDuration(devicePanel!!.lastWaterDuration)
                }
                tvLastWaterTimeValue.setText(highlightNumbers(lastTime), TextView.BufferType.SPANNABLE)
            } else {
                // Offline placeholders keep their unit suffix, so highlightNumbers still enlarges
                // the units.
                tvTotalWater.setText(highlightNumbers("--$volume"), TextView.BufferType.SPANNABLE)
                tvTodayWater.setText(highlightNumbers("--$volume"), TextView.BufferType.SPANNABLE)
                tvWaterFlowValue.setText(highlightNumbers("--$waterFlow"), TextView.BufferType.SPANNABLE)
                tvLastWaterUsageValue.setText(highlightNumbers("--$volume"), TextView.BufferType.SPANNABLE)
                tvLastWaterTimeValue.setText(highlightNumbers("--"), TextView.BufferType.SPANNABLE)
                tvRealtimeWaterUsageValue.setText(highlightNumbers("--$volume"), TextView.BufferType.SPANNABLE)
                tvRealtimeWaterTimeValue.setText(highlightNumbers("--"), TextView.BufferType.SPANNABLE)

                // Resets the icon and stops polling, so an offline device leaves no thread
                // running.
                ivWaterState.setImageResource(R.mipmap.img_008_water)
                if (refreshThread != null) {
                    refreshThread!!.interrupt()
                    refreshThread = null
                }
            }
        }
    }

    /**
     * An inner class, so it reaches the fragment's handler and refreshUi and keeps the fragment
     * referenced while it runs.
     */
    inner class RefreshThread : Thread() {
        /**
         * Set by interrupt, so the loop also ends when the interrupt arrives outside sleep and no
         * InterruptedException is thrown.
         */
        private var stopped = false
        private var tickRate = 0
        override fun interrupt() {
            stopped = true
            super.interrupt()
        }

        /**
         * Besides reporting the interrupt flag, this sets the fragment's isRunning to true.
         */
        override fun isInterrupted(): Boolean {
            this@HCS008FRFFragment.isRunning = true
            return super.isInterrupted()
        }

        /**
         * Every 3000 ms it sends message 4 on odd ticks and 3 on even ticks, then posts refreshUi
         * to the UI thread, so each tick leads to two refreshes on the main thread.
         */
        override fun run() {
            super.run()
            while (!stopped) {
                try {
                    sleep(3000)
                    if (stopped) {
                        break
                    } else {
                        tickRate++
                        if (tickRate % 2 == 0) {
                            stateHandler.sendEmptyMessage(3)
                        } else {
                            stateHandler.sendEmptyMessage(4)
                        }

                        // Once the fragment is detached, activity is null and the posted refresh
                        // is skipped.
                        activity?.runOnUiThread {
                            refreshUi()
                        }
                    }
                } catch (e: InterruptedException) {
                    Logger.logError(TAG, "isInterrupt")
                    break
                }
            }
        }

    }

    /**
     * Handler() binds to the Looper of the thread that constructs it, which is the thread creating
     * the fragment, since the field is initialised with the instance.
     */
    @SuppressLint("HandlerLeak")
    inner class StateHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Messages 1 and 2 set isSecondFlagSet to false or true, messages 3 and 4 set
            // isRunning to false or true, and each one then redraws.
            when (msg.what) {
                1 -> {
                    synchronized(isSecondFlagSet) {
                        isSecondFlagSet = false
                        refreshUi()
                    }
                }

                2 -> {
                    synchronized(isSecondFlagSet) {
                        isSecondFlagSet = true
                        refreshUi()
                    }
                }

                3 -> {
                    synchronized(isRunning) {
                        isRunning = false
                        refreshUi()
                    }
                }

                4 -> {
                    synchronized(isRunning) {
                        isRunning = true
                        refreshUi()
                    }
                }
            }
        }
    }

    /**
     * Read from the "new_device" argument in onCreate and checked in initViews before any link is
     * saved.
     */
    private var newDevice = false

    /**
     * Read from the "pCode" argument; initViews compares it with the flow-meter code.
     */
    private var pCode = 0

    /**
     * Filled from the "id" argument and passed to Business lookups and to the settings and
     * statistics screens.
     */
    var mid = ""

    /**
     * Defaults to 1 until onCreate parses an address from the "id" argument.
     */
    var addr = 1

    /**
     * Clears the link cache together with the view, while the devices and panels stay held by the
     * fragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * Insertion-ordered map, emptied by clearCache.
     */
    private val linkedModuleCache = LinkedHashMap<Any?, Any?>()

    /**
     * Sends the redraw through runOnUiThread, so a call from any thread draws on the main thread;
     * it is skipped once the fragment is detached.
     */
    override fun onDataChanged() {
        // 当项有更改时更新UI。
        activity?.runOnUiThread {
            refreshUi()
        }
    }
}
