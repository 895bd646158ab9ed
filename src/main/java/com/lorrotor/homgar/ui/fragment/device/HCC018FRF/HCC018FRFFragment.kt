/*
 * Shows the detail screen for one sub-device, chosen by an "id" argument of the form mid_addr. The
 * screen has an indoor block for the sub-device's own panel, an outdoor block for a bound sensor
 * that can include air pressure, and two grids of linked controllers and sensors. onCreate parses
 * the id and looks up the sub-device, indoor panel and main panel; initView binds the views,
 * attaches the adapters and starts DayChangeThread; onResume and EventBus messages then call
 * refreshPanelValues, which reloads the panels through loadPanels and rewrites every label. The
 * panel fields and dateChanged are shared between the main thread and the polling thread, and
 * dateChanged switches the min/max labels to the current reading. Click handlers open a settings
 * fragment, per-model sensor screens or a chart activity keyed by mid and addr.
 */
package com.lorrotor.homgar.ui.fragment.device.HCC018FRF

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.adapter.ControlCenterAdapter
import app.ui.adapter.ViewUtilsKt
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.ControlCenterParam
import com.lorrotor.homgar.bean.ControlCenterSubPanel
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.lorrotor.homgar.ui.activity.DeviceActivity
import com.lorrotor.homgar.ui.fragment.device.HCS005FRF.SensorFragment
import com.lorrotor.homgar.ui.fragment.device.HCS008FRF.HCS008FRFFragment
import com.lorrotor.homgar.ui.fragment.device.HCS021FRF.SecondSensorFragment
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRFFragment
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRF_PFragment
import com.lorrotor.homgar.ui.widget.CompactGridView
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import span.ScaleSpan
import text.StringKey
import app.text.StringResources
import app.ui.onClick
import listener.onItemClick
import app.activity.ReactViewUtils
import java.math.BigDecimal
import java.util.Calendar
import java.util.TimeZone

class HCC018FRFFragment : BaseFragment() {
    /**
     * Every lateinit view and adapter field below is assigned in initView, so reading any of them
     * before initView has run throws UninitializedPropertyAccessException; refreshPanelValues and
     * the click handlers therefore depend on initView having completed.
     */
    lateinit var btnBack: ImageButton
    lateinit var btnMore: ImageButton
    lateinit var tvTitle: TextView
    lateinit var gvController: CompactGridView
    lateinit var gvSensor: CompactGridView
    lateinit var clInside: ConstraintLayout
    lateinit var clOutside: ConstraintLayout
    lateinit var tvControllerClass: TextView
    lateinit var tvSensorClass: TextView
    lateinit var tvIndoorBigTemp: TextView
    lateinit var tvIndoorSmallTemp: TextView
    lateinit var tvIndoorTempUnit: TextView
    lateinit var tvIndoorMinTemp: TextView
    lateinit var tvIndoorMaxTemp: TextView
    lateinit var tvIndoorBigHumidity: TextView
    lateinit var tvIndoorSmallHumidity: TextView
    lateinit var tvIndoorHumidityUnit: TextView
    lateinit var tvIndoorMinHumidity: TextView
    lateinit var tvIndoorMaxHumidity: TextView
    lateinit var tvOutdoorBigTemp: TextView
    lateinit var tvOutdoorSmallTemp: TextView
    lateinit var tvOutdoorTempUnit: TextView
    lateinit var tvOutdoorMinTemp: TextView
    lateinit var tvOutdoorMaxTemp: TextView
    lateinit var tvOutdoorBigHumidity: TextView
    lateinit var tvOutdoorSmallHumidity: TextView
    lateinit var tvOutdoorHumidityUnit: TextView
    lateinit var tvOutdoorMinHumidity: TextView
    lateinit var tvOutdoorMaxHumidity: TextView
    lateinit var ivOutdoorAirPressure: ImageView
    lateinit var tvBigAirPressure: TextView
    lateinit var tvAirPressureUnit: TextView
    lateinit var tvSmallAirPressure: TextView
    lateinit var tvMinAirPressure: TextView
    lateinit var tvMinAirPressureUnit1: TextView
    lateinit var tvMinAirPressureUnit2: TextView
    lateinit var tvMaxAirPressure: TextView
    lateinit var tvMaxAirPressureUnit1: TextView
    lateinit var tvMaxAirPressureUnit2: TextView
    /**
     * Both adapters are built in initView over the initial empty lists; refreshPanelValues later
     * assigns them whatever list objects loadPanels produced and calls notifyDataSetChanged, so
     * the grids always show the lists from the latest reload.
     */
    lateinit var controllerAdapter: ControlCenterAdapter
    lateinit var sensorAdapter: ControlCenterAdapter

    /**
     * Part of the "id" argument before the first underscore; it keys every Business lookup, the
     * settings bundle ("MID") and both chart bundles. If the argument is absent it keeps its
     * initial value and the lookups run with it.
     */
    private var mid: String = ""
    /**
     * Part of the "id" argument after the first underscore, parsed with toInt; for an id of
     * "abc_12" mid becomes "abc" and addr becomes 12. It selects the sub-device and its indoor
     * panel and is the addr sent to the indoor chart.
     */
    private var addr: Int = 0
    /**
     * Sub-device record for mid/addr, refreshed by loadPanels; its name is the title and it is
     * handed to the settings fragment as the Parcelable "data".
     */
    private var subDevice: SubDevice? = null
    /**
     * Panel of the main device for mid; its isTakeOn must be true, together with the sensor
     * panel's, before any reading is shown, and a null value makes refreshPanelValues skip both
     * sensor blocks.
     */
    private var mainPanel: DevicePanel? = null
    /**
     * Panel fetched for this sub-device's own addr with the extra arguments 1 and 0; it feeds the
     * indoor block, and its statusTime is what DayChangeThread compares with today.
     */
    private var indoorPanel: DevicePanel? = null
    /**
     * Panel of the sensor whose address comes from the sub-device's param; null hides the outdoor
     * block and makes the outdoor tap do nothing.
     */
    private var bandSensorPanel: DevicePanel? = null
    /**
     * Linked controller and sensor panels for the two grids; loadPanels either replaces these
     * references with the lists from the parsed param or clears them, and their sizes appear in
     * the grid headings.
     */
    private var controllerPanels: ArrayList<ControlCenterSubPanel> = ArrayList()
    private var sensorPanels: ArrayList<ControlCenterSubPanel> = ArrayList()
    /**
     * Six hex digits without the leading '#'; refreshPanelValues prefixes '#' and parses it with
     * Color.parseColor to tint the high and low value icons, so "303030" becomes "#303030".
     */
    private var textColorHex: String = "303030"

    /**
     * One polling thread per fragment instance, started in initView and interrupted in onDestroy.
     * A Java Thread may be started only once, so initView must not run twice on the same fragment
     * instance.
     */
    private val dayChangeThread = DayChangeThread()
    /**
     * Written by DayChangeThread and read by refreshPanelValues: true while the indoor panel's
     * status time falls on a different calendar day than now in the home's time zone. While true,
     * every min and max label whose reading is visible shows the current reading instead of the
     * stored extreme.
     */
    private var dateChanged: Boolean = false

    /**
     * Constant true, so in every min/max choice the current reading is shown when the stored
     * extreme is missing or when the current reading has already gone past it.
     */
    private val useFallback = true


    /**
     * Looks up every view from requireView, so it can run only once the fragment's view exists; it
     * then attaches the two adapters and finally starts the polling thread, which already reads
     * panel fields that onCreate has set.
     */
    override fun initView() {
        btnBack = requireView().findViewById(R.id.btnBack)
        btnMore = requireView().findViewById(R.id.btnMore)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvControllerClass = requireView().findViewById(R.id.tvControllerClass)
        tvSensorClass = requireView().findViewById(R.id.tvSensorClass)
        gvController = requireView().findViewById(R.id.gvController)
        gvSensor = requireView().findViewById(R.id.gvSensor)
        clInside = requireView().findViewById(R.id.clInside)
        clOutside = requireView().findViewById(R.id.clOutSide)
        requireView().findViewById<ImageView>(R.id.ivIndoor)
        tvIndoorBigTemp = requireView().findViewById(R.id.tvIndoorBigTemp)
        tvIndoorSmallTemp = requireView().findViewById(R.id.tvIndoorSmallTemp)
        tvIndoorTempUnit = requireView().findViewById(R.id.tvIndoorTempUnit)
        tvIndoorMinTemp = requireView().findViewById(R.id.tvIndoorMinTemp)
        tvIndoorMaxTemp = requireView().findViewById(R.id.tvIndoorMaxTemp)
        tvIndoorBigHumidity = requireView().findViewById(R.id.tvIndoorBigHumidity)
        tvIndoorSmallHumidity = requireView().findViewById(R.id.tvIndoorSmallHumidity)
        tvIndoorHumidityUnit = requireView().findViewById(R.id.tvIndoorHumidityUnit)
        tvIndoorMinHumidity = requireView().findViewById(R.id.tvIndoorMinHumidity)
        tvIndoorMaxHumidity = requireView().findViewById(R.id.tvIndoorMaxHumidity)
        requireView().findViewById<ImageView>(R.id.ivOutdoor)
        tvOutdoorBigTemp = requireView().findViewById(R.id.tvOutdoorBigTemp)
        tvOutdoorSmallTemp = requireView().findViewById(R.id.tvOutdoorSmallTemp)
        tvOutdoorTempUnit = requireView().findViewById(R.id.tvOutdoorTempUnit)
        tvOutdoorMinTemp = requireView().findViewById(R.id.tvOutdoorMinTemp)
        tvOutdoorMaxTemp = requireView().findViewById(R.id.tvOutdoorMaxTemp)
        tvOutdoorBigHumidity = requireView().findViewById(R.id.tvOutdoorBigHumidity)
        tvOutdoorSmallHumidity = requireView().findViewById(R.id.tvOutdoorSmallHumidity)
        tvOutdoorHumidityUnit = requireView().findViewById(R.id.tvOutdoorHumidityUnit)
        tvOutdoorMinHumidity = requireView().findViewById(R.id.tvOutdoorMinHumidity)
        tvOutdoorMaxHumidity = requireView().findViewById(R.id.tvOutdoorMaxHumidity)
        ivOutdoorAirPressure = requireView().findViewById(R.id.ivOutdoorAirPressure)
        tvBigAirPressure = requireView().findViewById(R.id.tvBigAirPressure)
        tvAirPressureUnit = requireView().findViewById(R.id.tvAirPressureUnit)
        tvSmallAirPressure = requireView().findViewById(R.id.tvSmallAirPressure)
        tvMinAirPressure = requireView().findViewById(R.id.tvMinAirPressure)
        tvMinAirPressureUnit1 = requireView().findViewById(R.id.tvMinAirPressureUnit1)
        tvMinAirPressureUnit2 = requireView().findViewById(R.id.tvMinAirPressureUnit2)
        tvMaxAirPressure = requireView().findViewById(R.id.tvMaxAirPressure)
        tvMaxAirPressureUnit1 = requireView().findViewById(R.id.tvMaxAirPressureUnit1)
        tvMaxAirPressureUnit2 = requireView().findViewById(R.id.tvMaxAirPressureUnit2)

        // The adapters begin with the field lists as they are at this point; the grids show
        // nothing useful until the first refreshPanelValues hands over reloaded lists.
        controllerAdapter = ControlCenterAdapter(appContext, controllerPanels)
        sensorAdapter = ControlCenterAdapter(appContext, sensorPanels)
        gvController.adapter = controllerAdapter
        gvSensor.adapter = sensorAdapter

        // The thread runs its first check immediately and then every 5000 ms until onDestroy
        // interrupts it.
        dayChangeThread.start()
    }

    override fun getLayoutId(): Int = R.layout.fragment_control_center

    /**
     * Wires the click handlers on views that initView has already bound; no data is loaded here,
     * because refreshPanelValues does that on every resume.
     */
    override fun initData() {

        // Back leaves this screen through the fragment back stack rather than finishing the host
        // activity.
        btnBack.onClick {
            popBackStack()
        }

        // The settings fragment receives the current subDevice under "data" and mid under "MID";
        // it sees the subDevice from the most recent load, which may still be the one from
        // onCreate if no refresh has run.
        btnMore.onClick {
            val bundle = Bundle()
            bundle.putParcelable("data", subDevice)
            bundle.putString("MID", mid)
            val fragment = HCC018FRFSettingsFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }

        gvController.onItemClick { _, _, i, _ ->
            val bundle = Bundle()
            val panel: DevicePanel? = controllerPanels[i].panel
            if (panel != null) {
                bundle.putString("id", panel.ID)
                bundle.putInt("port", panel.port)
            }
        }

        // A sensor tile opens a device screen only when its panel is non-null, its model code
        // passes isHubModel and its pCode matches one of the listed models; any other tile does
        // nothing. The bundle always carries id, port and pCode.
        gvSensor.onItemClick { _, _, i, _ ->
            val bundle = Bundle()
            val panel = sensorPanels[i].panel
            if (panel != null) {
                bundle.putString("id", panel.ID)
                bundle.putInt("port", panel.port)
                bundle.putInt("pCode", panel.pCode)
                val modelCode = panel.modelCode
                if (GlobalModelUtils.isHubModel(modelCode)) {
                    if (panel.pCode == ProductModel.HCS005FRF.pCode) {
                        // Each branch uses QMUIFragmentActivity.intentOf to host the chosen
                        // fragment class inside DeviceActivity with the same bundle, so only the
                        // fragment class differs between branches.
                        startActivity(
                            QMUIFragmentActivity.intentOf(
                                appContext,
                                DeviceActivity::class.java,
                                SensorFragment::class.java,
                                bundle
                            )
                        )
                    } else if (panel.pCode == ProductModel.HCS008FRF.pCode) {
                        startActivity(
                            QMUIFragmentActivity.intentOf(
                                appContext,
                                DeviceActivity::class.java,
                                HCS008FRFFragment::class.java,
                                bundle
                            )
                        )
                    } else if (panel.pCode == ProductModel.HCS021FRF.pCode) {
                        startActivity(
                            QMUIFragmentActivity.intentOf(
                                appContext,
                                DeviceActivity::class.java,
                                SecondSensorFragment::class.java,
                                bundle
                            )
                        )
                    } else if (panel.pCode == ProductModel.HCS999FRF.pCode) {
                        // HCS999FRF and HCS999FRF_ALT both open HCS999FRFFragment, and the two P
                        // variants below both open HCS999FRF_PFragment; the target fragment tells
                        // the variants apart through the pCode in the bundle.
                        startActivity(
                            QMUIFragmentActivity.intentOf(
                                appContext,
                                DeviceActivity::class.java,
                                HCS999FRFFragment::class.java,
                                bundle
                            )
                        )
                    } else if (panel.pCode == ProductModel.HCS999FRF_ALT.pCode) {
                        startActivity(
                            QMUIFragmentActivity.intentOf(
                                appContext,
                                DeviceActivity::class.java,
                                HCS999FRFFragment::class.java,
                                bundle
                            )
                        )
                    } else if (panel.pCode == ProductModel.HCS999FRF_P.pCode) {
                        startActivity(
                            QMUIFragmentActivity.intentOf(
                                appContext,
                                DeviceActivity::class.java,
                                HCS999FRF_PFragment::class.java,
                                bundle
                            )
                        )
                    } else if (panel.pCode == ProductModel.HCS999FRF_P_ALT.pCode) {
                        startActivity(
                            QMUIFragmentActivity.intentOf(
                                appContext,
                                DeviceActivity::class.java,
                                HCS999FRF_PFragment::class.java,
                                bundle
                            )
                        )
                    }
                }
            }
        }

        // Opens the chart for the bound sensor, passing mid and the sensor's addr in a bundle
        // nested under the "data" extra; when no sensor is bound the tap has no effect.
        clOutside.onClick {
            if (bandSensorPanel != null) {
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putInt("addr", bandSensorPanel!!.addr)
                val intent = Intent(appContext, ChartWebActivity::class.java)
                intent.putExtra("data", bundle)
                startActivity(intent)
            }
        }

        // Opens the same chart activity for this sub-device's own addr with port fixed at 1;
        // unlike the outdoor tap it runs even when no indoor panel was found.
        clInside.onClick {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            bundle.putInt("port", 1)
            val intent = Intent(appContext, ChartWebActivity::class.java)
            intent.putExtra("data", bundle)
            startActivity(intent)
        }
    }

    /**
     * Re-reads the sub-device, indoor panel, main panel, bound sensor and linked panel lists from
     * Business.deviceList, so each refresh shows the current data. When the main panel or the
     * sub-device is missing it finishes the host activity and returns early, leaving whatever
     * fields were already reassigned.
     */
    private fun loadPanels() {
        val bean = Business.getSubDevice(mid, addr)
        subDevice = bean
        // Reassigned on every load and may become null here; refreshPanelValues then leaves the
        // indoor block with its previous texts.
        indoorPanel = Business.getSubDevicePanel(
            Business.deviceList,
            mid,
            addr,
            1, 0
        )
        mainPanel = Business.getMainDevicePanel(Business.deviceList, mid)
        // The main panel is checked before the sub-device; either one missing closes the host
        // activity, and the bound sensor and lists keep their previous values because the code
        // below is skipped.
        if (mainPanel == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        if (bean == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        } else {
            val param = bean.param
            // The param must split into at least three comma-separated parts before it is parsed.
            // A null param gives a null split, and null != false is true, so it takes the clearing
            // branch; "a,b" has two parts and is cleared too.
            val split = bean.param?.split(",")?.toTypedArray()
            if (split?.isEmpty() != false || split?.size ?: 0 < 3) {
                bandSensorPanel = null
                controllerPanels.clear()
                sensorPanels.clear()
            } else {
                // Parsing is delegated to ControlCenterParam with mid and the raw param; a null
                // result is handled like a param that is too short.
                val controlCenterSubParam = ControlCenterParam.getControlCenterParam(mid, param)
                if (controlCenterSubParam != null) {
                    // A bound address of 0 means no bound sensor; any other address is looked up
                    // with the same extra arguments 1 and 0 that the indoor panel uses.
                    bandSensorPanel = if (controlCenterSubParam.boundSensorAddr != 0) {
                        Business.getSubDevicePanel(
                            Business.deviceList,
                            mid,
                            controlCenterSubParam.boundSensorAddr,
                            1, 0
                        )
                    } else {
                        null
                    }
                    // The list fields now refer to the parsed object's lists rather than to the
                    // lists the adapters were built with, which is why refreshPanelValues hands
                    // them to the adapters again.
                    controllerPanels = controlCenterSubParam.linkedControllerPanels
                    sensorPanels = controlCenterSubParam.linkedSensorPanels
                } else {
                    bandSensorPanel = null
                    controllerPanels.clear()
                    sensorPanels.clear()
                }
            }
        }
    }

    /**
     * Runs on the main thread from onResume, from the EventBus handler and from the polling thread
     * through runOnUiThread. It tints the high and low icons, reloads the panels, updates the
     * headings and grids, then fills the outdoor block and the indoor block, both only when a main
     * panel exists.
     */
    fun refreshPanelValues() {
        run {
            // Despite its name, span here holds the parsed ARGB colour int used as the tint for
            // both icons.
            val span = Color.parseColor("#" + textColorHex)
            // mutate gives this drawable its own state, so the colour filter and bounds set below
            // do not change other drawables loaded from the same resource.
            var drawable = resources.getDrawable(R.mipmap.img_high_value).mutate()
            var scale = 0.55f
            drawable.setColorFilter(
                PorterDuffColorFilter(
                    span,
                    PorterDuff.Mode.SRC_IN
                )
            )
            // setCompoundDrawables uses the bounds exactly as set, so the icon is drawn at 55% of
            // its minimum size; a 40 by 40 minimum gives 22 by 22, since 40 × 0.55 = 22.
            drawable.setBounds(
                0,
                0,
                (drawable.minimumWidth * scale).toInt(),
                (drawable.minimumHeight * scale).toInt()
            )
            // The same drawable instance is attached to every max label, so all of them share one
            // tint and one size.
            tvIndoorMaxHumidity.setCompoundDrawables(drawable, null, null, null)
            tvIndoorMaxTemp.setCompoundDrawables(drawable, null, null, null)
            tvOutdoorMaxHumidity.setCompoundDrawables(drawable, null, null, null)
            tvOutdoorMaxTemp.setCompoundDrawables(drawable, null, null, null)
            tvMaxAirPressure.setCompoundDrawables(drawable, null, null, null)
            tvMaxAirPressure.setCompoundDrawables(drawable, null, null, null)
            // The low value icon goes through the same mutate, tint and 55% sizing before it is
            // placed on the min labels.
            drawable = resources.getDrawable(R.mipmap.img_low_value).mutate()
            scale = 0.55f
            drawable.setColorFilter(
                PorterDuffColorFilter(
                    span,
                    PorterDuff.Mode.SRC_IN
                )
            )
            drawable.setBounds(
                0,
                0,
                (drawable.minimumWidth * scale).toInt(),
                (drawable.minimumHeight * scale).toInt()
            )
            tvIndoorMinHumidity.setCompoundDrawables(drawable, null, null, null)
            tvIndoorMinTemp.setCompoundDrawables(drawable, null, null, null)
            tvOutdoorMinHumidity.setCompoundDrawables(drawable, null, null, null)
            tvOutdoorMinTemp.setCompoundDrawables(drawable, null, null, null)
            tvMinAirPressure.setCompoundDrawables(drawable, null, null, null)
            tvMinAirPressure.setCompoundDrawables(drawable, null, null, null)
            // If loadPanels finishes the activity, this method still carries on with the fields
            // that loadPanels left; with a null mainPanel both sensor blocks are skipped.
            loadPanels()
            tvTitle.text = subDevice?.name
            // The headings append the list size in parentheses, so three linked controllers give
            // the controller class text followed by "(3)".
            tvControllerClass.text =
                StringResources.getText(StringKey.DEVICE_CONTROLLER_CLASS) + "(" + controllerPanels.size + ")"
            tvSensorClass.text =
                StringResources.getText(StringKey.DEVICE_SENSOR_CLASS) + "(" + sensorPanels.size + ")"
            // Reassigning the adapter lists is required because loadPanels may have replaced the
            // list objects the adapters were built with.
            controllerAdapter.panels = controllerPanels
            controllerAdapter.notifyDataSetChanged()
            sensorAdapter.panels = sensorPanels
            sensorAdapter.notifyDataSetChanged()
            // A home temperature unit of 0 selects the Celsius text and any other value the
            // Fahrenheit text; this unit string is appended to every temperature min and max label
            // below. Business.mHome is dereferenced with !!, so a null home throws here.
            var unit_temperature = ""
            if (Business.mHome!!.temperatureUnit == 0) unit_temperature =
                StringResources.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
            else unit_temperature =
                StringResources.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
            // Both sensor blocks depend on the main panel, whose isTakeOn is checked together with
            // each sensor panel's own isTakeOn.
            if (mainPanel != null) {
               if (bandSensorPanel != null) {
                   clOutside.visibility = View.VISIBLE
                   tvOutdoorTempUnit.text = unit_temperature
                   val temperatureVisible: Boolean
                   // A reading is shown only when both the main panel and the bound sensor report
                   // isTakeOn; otherwise the big label shows "--" and the temperature counts as
                   // not visible.
                   if (mainPanel!!.isTakeOn && bandSensorPanel!!.isTakeOn) {
                       // Three exact values replace the reading with text: 5000.0f gives "--",
                       // 32767.0f gives "HH" and -32768.0f gives "LL". Each sets
                       // temperatureVisible to false, which later stops the min/max labels from
                       // falling back to the current reading.
                       if (bandSensorPanel!!.displayTemperature == 5000.0f) {
                           temperatureVisible = false
                           tvOutdoorBigTemp.text = "--"
                           tvOutdoorSmallTemp.text = ""
                       } else if (bandSensorPanel!!.displayTemperature == 32767.0f) {
                           temperatureVisible = false
                           tvOutdoorBigTemp.text = "HH"
                           tvOutdoorSmallTemp.text = ""
                       } else if (bandSensorPanel!!.displayTemperature == -32768.0f) {
                           temperatureVisible = false
                           tvOutdoorBigTemp.text = "LL"
                           tvOutdoorSmallTemp.text = ""
                       } else {
                           // The BigDecimal is built from the float's string so the float's binary
                           // digits do not leak into the result, then rounded half-up to one
                           // decimal. 23.46f becomes "23.5", which is split into "23" for the big
                           // label and ".5" for the small one; -4.04f becomes "-4.0", split into
                           // "-4" and ".0".
                           val bigDecimal = BigDecimal(bandSensorPanel!!.displayTemperature.toString())
                               .setScale(1, BigDecimal.ROUND_HALF_UP)
                           val temperatureString = bigDecimal.toString()
                           temperatureVisible = true
                           tvOutdoorBigTemp.text =
                               temperatureString.substring(0, temperatureString.length - 2)
                           tvOutdoorSmallTemp.text =
                               temperatureString.substring(
                                   temperatureString.length - 2, temperatureString
                                       .length
                               )
                       }
                   } else {
                       temperatureVisible = false
                       tvOutdoorBigTemp.text = "--"
                       tvOutdoorSmallTemp.text = ""
                   }
                   // The max label is chosen in this order: with no reading it shows dashes; when
                   // the stored max equals 5000.0f it shows the current reading if visible, else
                   // dashes; otherwise the current reading while dateChanged is true, then HH or
                   // LL, then the current reading if it exceeds the max, and finally the stored
                   // max. For example, with a max of 25.0, a reading of 26.2 and dateChanged
                   // false, the label shows 26.2 plus the unit.
                   tvOutdoorMaxTemp.text = kotlin.run {
                       if (mainPanel!!.isTakeOn && bandSensorPanel!!.isTakeOn) {
                           if (bandSensorPanel!!.maxTemperature == 5000.0f) {
                               if (dateChanged && temperatureVisible)
                                   BigDecimal(bandSensorPanel!!.displayTemperature.toString())
                                       .setScale(1, BigDecimal.ROUND_HALF_UP)
                                       .toString() + unit_temperature
                               else if (useFallback && temperatureVisible)
                                   BigDecimal(bandSensorPanel!!.displayTemperature.toString())
                                       .setScale(1, BigDecimal.ROUND_HALF_UP)
                                       .toString() + unit_temperature
                               else "--" + unit_temperature
                           } else {
                               if (dateChanged && temperatureVisible)
                                   BigDecimal(bandSensorPanel!!.displayTemperature.toString())
                                       .setScale(1, BigDecimal.ROUND_HALF_UP)
                                       .toString() + unit_temperature
                               else if (bandSensorPanel!!.maxTemperature == 32767.0f) "HH" + unit_temperature
                               else if (bandSensorPanel!!.maxTemperature == -32768.0f) "LL" + unit_temperature
                               else if (useFallback && temperatureVisible && bandSensorPanel!!.displayTemperature > bandSensorPanel!!.maxTemperature)
                                   BigDecimal(bandSensorPanel!!.displayTemperature.toString())
                                       .setScale(1, BigDecimal.ROUND_HALF_UP)
                                       .toString() + unit_temperature
                               else BigDecimal(bandSensorPanel!!.maxTemperature.toString())
                                   .setScale(1, BigDecimal.ROUND_HALF_UP)
                                   .toString() + unit_temperature
                           }
                       } else {
                           "--" + unit_temperature
                       }
                   }.let {
                       // ScaleSpan is applied only to the final character of the label, which is
                       // the last character of the appended unit text.
                       val span = SpannableString(it)
                       span.setSpan(
                           ScaleSpan(0.2f, 2), it.length - 1,
                           it.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                       )
                       span
                   }
                   // Mirrors the max label, using minTemperature and replacing it with the current
                   // reading when that reading is lower than the stored min.
                   tvOutdoorMinTemp.text = kotlin.run {
                       if (mainPanel!!.isTakeOn && bandSensorPanel!!.isTakeOn) {
                           if (bandSensorPanel!!.minTemperature == 5000.0f) {
                               if (dateChanged && temperatureVisible)
                                   BigDecimal(bandSensorPanel!!.displayTemperature.toString())
                                       .setScale(1, BigDecimal.ROUND_HALF_UP)
                                       .toString() + unit_temperature
                               else if (useFallback && temperatureVisible)
                                   BigDecimal(bandSensorPanel!!.displayTemperature.toString())
                                       .setScale(1, BigDecimal.ROUND_HALF_UP)
                                       .toString() + unit_temperature
                               else "--" + unit_temperature
                           } else {
                               if (dateChanged && temperatureVisible)
                                   BigDecimal(bandSensorPanel!!.displayTemperature.toString())
                                       .setScale(1, BigDecimal.ROUND_HALF_UP)
                                       .toString() + unit_temperature
                               else if (bandSensorPanel!!.minTemperature == 32767.0f) "HH" + unit_temperature
                               else if (bandSensorPanel!!.minTemperature == -32768.0f) "LL" + unit_temperature
                               else if (useFallback && temperatureVisible && bandSensorPanel!!.displayTemperature < bandSensorPanel!!.minTemperature)
                                   BigDecimal(bandSensorPanel!!.displayTemperature.toString())
                                       .setScale(1, BigDecimal.ROUND_HALF_UP)
                                       .toString() + unit_temperature
                               else BigDecimal(bandSensorPanel!!.minTemperature.toString())
                                   .setScale(1, BigDecimal.ROUND_HALF_UP)
                                   .toString() + unit_temperature
                           }
                       } else {
                           "--" + unit_temperature
                       }
                   }.let {
                       val span = SpannableString(it)
                       span.setSpan(
                           ScaleSpan(0.2f, 2), it.length - 1,
                           it.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                       )
                       span
                   }
                   // A humidity of -1 is shown as "--" and marks humidity as not visible; any
                   // other value is shown as a whole number, with no unit text added to this
                   // label.
                   val humidityVisible: Boolean
                   if (mainPanel!!.isTakeOn && bandSensorPanel!!.isTakeOn) {
                       if (bandSensorPanel!!.humidity == -1) {
                           tvOutdoorBigHumidity.text = "--"
                           humidityVisible = false
                       } else {
                           tvOutdoorBigHumidity.text = bandSensorPanel!!.humidity.toString()
                           humidityVisible = true
                       }
                   } else {
                       tvOutdoorBigHumidity.text = "--"
                       humidityVisible = false
                   }
                   // Follows the same order as the temperature max label, with -1 in place of
                   // 5000.0f and no HH or LL cases; a humidity of 70 against a stored max of 65
                   // shows "70%".
                   tvOutdoorMaxHumidity.text = kotlin.run {
                       if (mainPanel!!.isTakeOn && bandSensorPanel!!.isTakeOn) {
                           if (bandSensorPanel!!.maxHumidity == -1) {
                               if (dateChanged && humidityVisible) bandSensorPanel!!.humidity.toString() + "%"
                               else if (useFallback && humidityVisible) bandSensorPanel!!.humidity.toString() + "%"
                               else "--%"
                           } else {
                               if (dateChanged && humidityVisible) bandSensorPanel!!.humidity.toString() + "%"
                               else if (useFallback && humidityVisible && bandSensorPanel!!.humidity > bandSensorPanel!!.maxHumidity) bandSensorPanel!!.humidity.toString() + "%"
                               else bandSensorPanel!!.maxHumidity.toString() + "%"
                           }
                       } else {
                           "--%"
                       }
                   }.let {
                       // For the humidity labels the spanned final character is always the '%'.
                       val span = SpannableString(it)
                       span.setSpan(
                           ScaleSpan(0.2f, 2), it.length - 1,
                           it.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                       )
                       span
                   }
                   // Mirrors the max humidity label, using minHumidity and switching to the
                   // current humidity when it is lower than the stored min.
                   tvOutdoorMinHumidity.text = kotlin.run {
                       if (mainPanel!!.isTakeOn && bandSensorPanel!!.isTakeOn) {
                           if (bandSensorPanel!!.minHumidity == -1) {
                               if (dateChanged && humidityVisible) bandSensorPanel!!.humidity.toString() + "%"
                               else if (useFallback && humidityVisible) bandSensorPanel!!.humidity.toString() + "%"
                               else "--%"
                           } else {
                               if (dateChanged && humidityVisible) bandSensorPanel!!.humidity.toString() + "%"
                               else if (useFallback && humidityVisible && bandSensorPanel!!.humidity < bandSensorPanel!!.minHumidity) bandSensorPanel!!.humidity.toString() + "%"
                               else bandSensorPanel!!.minHumidity.toString() + "%"
                           }
                       } else {
                           "--%"
                       }
                   }.let {
                       val span = SpannableString(it)
                       span.setSpan(
                           ScaleSpan(0.2f, 2), it.length - 1,
                           it.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                       )
                       span
                   }

                   // The bound sensor's pCode decides whether the ten air pressure views are
                   // shown: only the two air pressure models make them visible, while the two
                   // temperature/humidity models and any other pCode hide them.
                   val airPressureVisible: Boolean
                   if (bandSensorPanel!!.pCode == ProductModel.tempHumiditySensor().pCode) {
                       airPressureVisible = false
                       ivOutdoorAirPressure.visibility = View.GONE
                       tvBigAirPressure.visibility = View.GONE
                       tvAirPressureUnit.visibility = View.GONE
                       tvSmallAirPressure.visibility = View.GONE
                       tvMaxAirPressure.visibility = View.GONE
                       tvMinAirPressure.visibility = View.GONE
                       tvMaxAirPressureUnit1.visibility = View.GONE
                       tvMaxAirPressureUnit2.visibility = View.GONE
                       tvMinAirPressureUnit1.visibility = View.GONE
                       tvMinAirPressureUnit2.visibility = View.GONE
                   } else if (bandSensorPanel!!.pCode == ProductModel.tempHumiditySensorAlt().pCode) {
                       airPressureVisible = false
                       ivOutdoorAirPressure.visibility = View.GONE
                       tvBigAirPressure.visibility = View.GONE
                       tvAirPressureUnit.visibility = View.GONE
                       tvSmallAirPressure.visibility = View.GONE
                       tvMaxAirPressure.visibility = View.GONE
                       tvMinAirPressure.visibility = View.GONE
                       tvMaxAirPressureUnit1.visibility = View.GONE
                       tvMaxAirPressureUnit2.visibility = View.GONE
                       tvMinAirPressureUnit1.visibility = View.GONE
                       tvMinAirPressureUnit2.visibility = View.GONE
                   } else if (bandSensorPanel!!.pCode == ProductModel.airPressureSensor().pCode || bandSensorPanel!!.pCode == ProductModel.airPressureSensorAlt().pCode) {
                       airPressureVisible = true
                       ivOutdoorAirPressure.visibility = View.VISIBLE
                       tvBigAirPressure.visibility = View.VISIBLE
                       tvAirPressureUnit.visibility = View.VISIBLE
                       tvSmallAirPressure.visibility = View.VISIBLE
                       tvMaxAirPressure.visibility = View.VISIBLE
                       tvMinAirPressure.visibility = View.VISIBLE
                       tvMaxAirPressureUnit1.visibility = View.VISIBLE
                       tvMaxAirPressureUnit2.visibility = View.VISIBLE
                       tvMinAirPressureUnit1.visibility = View.VISIBLE
                       tvMinAirPressureUnit2.visibility = View.VISIBLE
                   } else {
                       airPressureVisible = false
                       ivOutdoorAirPressure.visibility = View.GONE
                       tvBigAirPressure.visibility = View.GONE
                       tvAirPressureUnit.visibility = View.GONE
                       tvSmallAirPressure.visibility = View.GONE
                       tvMaxAirPressure.visibility = View.GONE
                       tvMinAirPressure.visibility = View.GONE
                       tvMaxAirPressureUnit1.visibility = View.GONE
                       tvMaxAirPressureUnit2.visibility = View.GONE
                       tvMinAirPressureUnit1.visibility = View.GONE
                       tvMinAirPressureUnit2.visibility = View.GONE
                   }
                   // The pressure texts are written only for air pressure models; for other
                   // sensors the hidden views keep their old texts.
                   if (airPressureVisible) {
                       var unit_airPressure: String?
                       var scale: Int
                       // Home pressure unit 1 picks the inHg text with 2 decimals, unit 2 picks
                       // the mmHg text with 0 decimals, and any other value picks the PA text with
                       // 0 decimals; scale is reused for the current value and for both extremes.
                       when (Business.mHome!!.airPressureUnit.toInt()) {
                           1 -> {
                               unit_airPressure = StringResources.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
                               scale = 2
                           }
                           2 -> {
                               unit_airPressure = StringResources.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
                               scale = 0
                           }
                           else -> {
                               unit_airPressure = StringResources.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
                               scale = 0
                           }
                       }
                       // For unit 0 only the part of the PA text before "/" goes to the unit
                       // labels; the branches below put the part after "/" (index 1) into the
                       // small and second unit labels. The PA text must therefore contain a "/",
                       // or units[1] throws.
                       if (Business.mHome!!.airPressureUnit.toInt() == 0) {
                           unit_airPressure =
                               unit_airPressure!!.split("/").toTypedArray()[0]
                       }
                       tvAirPressureUnit.text = unit_airPressure
                       tvMaxAirPressureUnit1.text = unit_airPressure
                       tvMinAirPressureUnit1.text = unit_airPressure
                       // The min/max labels below read this inner flag: it is false when the
                       // reading is 0.0f or the panels are not taken on, and true for any other
                       // reading, including the HH and LL values.
                       val airPressureVisible: Boolean
                       if (mainPanel!!.isTakeOn && bandSensorPanel!!.isTakeOn) {
                           // A reading of exactly 0.0f is shown as "--"; for unit 0 the second
                           // part of the PA text is still shown beside it, while other units clear
                           // those labels.
                           if (bandSensorPanel!!.displayAirPressure == 0.0f) {
                               airPressureVisible = false
                               tvBigAirPressure.text = "--"
                               when (Business.mHome!!.airPressureUnit.toInt()) {
                                   0 -> {
                                       val units = StringResources.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
                                           .split("/").toTypedArray()
                                       tvSmallAirPressure.text = units[1]
                                       tvMinAirPressureUnit2.text = units[1]
                                       tvMaxAirPressureUnit2.text = units[1]
                                   }
                                   else -> {
                                       tvSmallAirPressure.text = ""
                                       tvMinAirPressureUnit2.text = ""
                                       tvMaxAirPressureUnit2.text = ""
                                   }
                               }
                           } else {
                               airPressureVisible = true
                               val airPressureUnit = Business.mHome!!.airPressureUnit.toInt()
                               when {
                                   airPressureUnit == 1 -> {
                                       tvMinAirPressureUnit2.text = ""
                                       tvMaxAirPressureUnit2.text = ""
                                       // For inHg, 32767.0f shows "HH" and 32768.0f shows "LL",
                                       // with the small label cleared.
                                       if (bandSensorPanel!!.displayAirPressure == 32767.0f) {
                                           tvBigAirPressure.text = "HH"
                                           tvSmallAirPressure.text = ""
                                       } else if (bandSensorPanel!!.displayAirPressure == 32768.0f) {
                                           tvBigAirPressure.text = "LL"
                                           tvSmallAirPressure.text = ""
                                       } else {
                                           // With 2 decimals the last three characters are the
                                           // point and the decimals: 29.921f becomes "29.92",
                                           // split into "29" and ".92".
                                           val string = BigDecimal(bandSensorPanel!!.displayAirPressure.toString())
                                               .setScale(scale, BigDecimal.ROUND_HALF_UP).toString()
                                           tvBigAirPressure.text =
                                               string.substring(0, string.length - 3)
                                           tvSmallAirPressure.text =
                                               string.substring(string.length - 3, string.length)
                                       }
                                   }
                                   // Any other non-zero unit, which given the scale choice above
                                   // is mmHg, shows the whole value rounded to an integer in the
                                   // big label, so 759.6 becomes "760", and it clears the small
                                   // and second unit labels.
                                   airPressureUnit != 0 -> {
                                       tvSmallAirPressure.text = ""
                                       tvMinAirPressureUnit2.text = ""
                                       tvMaxAirPressureUnit2.text = ""
                                       tvBigAirPressure.text = BigDecimal(bandSensorPanel!!.displayAirPressure.toString())
                                           .setScale(scale, BigDecimal.ROUND_HALF_UP).toString()
                                   }
                                   else -> {
                                       // Unit 0 shows HH, LL or the value rounded to an integer,
                                       // 1013.4 becoming "1013", and always puts the second part
                                       // of the PA text into the small and second unit labels.
                                       if (bandSensorPanel!!.displayAirPressure == 32767.0f) {
                                           tvBigAirPressure.text = "HH"
                                           val units = StringResources.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
                                               .split("/").toTypedArray()
                                           tvSmallAirPressure.text = units[1]
                                           tvMinAirPressureUnit2.text = units[1]
                                           tvMaxAirPressureUnit2.text = units[1]
                                       } else if (bandSensorPanel!!.displayAirPressure == 32768.0f) {
                                           tvBigAirPressure.text = "LL"
                                           val units = StringResources.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
                                               .split("/").toTypedArray()
                                           tvSmallAirPressure.text = units[1]
                                           tvMinAirPressureUnit2.text = units[1]
                                           tvMaxAirPressureUnit2.text = units[1]
                                       } else {
                                           tvBigAirPressure.text = BigDecimal(bandSensorPanel!!.displayAirPressure.toString())
                                               .setScale(scale, BigDecimal.ROUND_HALF_UP).toString()
                                           val units = StringResources.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
                                               .split("/").toTypedArray()
                                           tvSmallAirPressure.text = units[1]
                                           tvMinAirPressureUnit2.text = units[1]
                                           tvMaxAirPressureUnit2.text = units[1]
                                       }
                                   }
                               }
                           }
                       } else {
                           // When the main panel or the sensor is not taken on, the reading is
                           // shown as "--" and the unit labels are filled exactly as in the 0.0f
                           // reading case above.
                           airPressureVisible = false
                           tvBigAirPressure.text = "--"
                           when (Business.mHome!!.airPressureUnit.toInt()) {
                               0 -> {
                                   val units = StringResources.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
                                       .split("/").toTypedArray()
                                   tvSmallAirPressure.text = units[1]
                                   tvMinAirPressureUnit2.text = units[1]
                                   tvMaxAirPressureUnit2.text = units[1]
                               }
                               else -> {
                                   tvSmallAirPressure.text = ""
                                   tvMinAirPressureUnit2.text = ""
                                   tvMaxAirPressureUnit2.text = ""
                               }
                           }
                       }
                       // Max pressure uses the temperature rule with 0.0f as the missing value and
                       // the unit's scale; unlike the temperature and humidity labels, no unit is
                       // appended and no span is applied, because the unit views beside it carry
                       // the unit.
                       tvMaxAirPressure.text = kotlin.run {
                           if (mainPanel!!.isTakeOn && bandSensorPanel!!.isTakeOn) {
                               if (bandSensorPanel!!.maxAirPressure == 0.0f) {
                                   if (dateChanged && airPressureVisible)
                                       BigDecimal(bandSensorPanel!!.displayAirPressure.toString())
                                           .setScale(scale, BigDecimal.ROUND_HALF_UP)
                                           .toString()
                                   else if (useFallback && airPressureVisible)
                                       BigDecimal(bandSensorPanel!!.displayAirPressure.toString())
                                           .setScale(scale, BigDecimal.ROUND_HALF_UP)
                                           .toString()
                                   else "--"
                               } else {
                                   if (dateChanged && airPressureVisible)
                                       BigDecimal(bandSensorPanel!!.displayAirPressure.toString())
                                           .setScale(scale, BigDecimal.ROUND_HALF_UP)
                                           .toString()
                                   else if (bandSensorPanel!!.maxAirPressure == 32767.0f) "HH"
                                   else if (bandSensorPanel!!.maxAirPressure == 32768.0f) "LL"
                                   else if (useFallback && airPressureVisible && bandSensorPanel!!.displayAirPressure > bandSensorPanel!!.maxAirPressure)
                                       BigDecimal(bandSensorPanel!!.displayAirPressure.toString())
                                           .setScale(scale, BigDecimal.ROUND_HALF_UP)
                                           .toString()
                                   else BigDecimal(bandSensorPanel!!.maxAirPressure.toString())
                                       .setScale(scale, BigDecimal.ROUND_HALF_UP)
                                       .toString()
                               }
                           } else {
                               "--"
                           }
                       }
                       // Mirrors the max pressure label, using minAirPressure and switching to the
                       // current reading when it is lower than the stored min.
                       tvMinAirPressure.text = kotlin.run {
                           if (mainPanel!!.isTakeOn && bandSensorPanel!!.isTakeOn) {
                               if (bandSensorPanel!!.minAirPressure == 0.0f) {
                                   if (dateChanged && airPressureVisible)
                                       BigDecimal(bandSensorPanel!!.displayAirPressure.toString())
                                           .setScale(scale, BigDecimal.ROUND_HALF_UP)
                                           .toString()
                                   else if (useFallback && airPressureVisible)
                                       BigDecimal(bandSensorPanel!!.displayAirPressure.toString())
                                           .setScale(scale, BigDecimal.ROUND_HALF_UP)
                                           .toString()
                                   else "--"
                               } else {
                                   if (dateChanged && airPressureVisible)
                                       BigDecimal(bandSensorPanel!!.displayAirPressure.toString())
                                           .setScale(scale, BigDecimal.ROUND_HALF_UP)
                                           .toString()
                                   else if (bandSensorPanel!!.minAirPressure == 32767.0f) "HH"
                                   else if (bandSensorPanel!!.minAirPressure == 32768.0f) "LL"
                                   else if (useFallback && airPressureVisible && bandSensorPanel!!.displayAirPressure < bandSensorPanel!!.minAirPressure)
                                       BigDecimal(bandSensorPanel!!.displayAirPressure.toString())
                                           .setScale(scale, BigDecimal.ROUND_HALF_UP)
                                           .toString()
                                   else BigDecimal(bandSensorPanel!!.minAirPressure.toString())
                                       .setScale(scale, BigDecimal.ROUND_HALF_UP)
                                       .toString()
                               }
                           } else {
                               "--"
                           }
                       }
                   }
               } else {
                   // Without a bound sensor the whole outdoor block is hidden, and its labels keep
                   // whatever they last showed.
                   clOutside.visibility = View.GONE
               }
                // The indoor block follows the same display rules as the outdoor temperature and
                // humidity using indoorPanel, and has no air pressure row; a null indoor panel
                // leaves these labels as they were.
                if (indoorPanel != null) {
                    tvIndoorTempUnit.text = unit_temperature
                    val temperatureVisible: Boolean
                    if (mainPanel!!.isTakeOn && indoorPanel!!.isTakeOn) {
                        // The same three exact values apply indoors: 5000.0f gives "--", 32767.0f
                        // gives "HH" and -32768.0f gives "LL", each marking the temperature as not
                        // visible for the min/max choice.
                        if (indoorPanel!!.displayTemperature == 5000.0f) {
                            temperatureVisible = false
                            tvIndoorBigTemp.text = "--"
                            tvIndoorSmallTemp.text = ""
                        } else {
                            if (indoorPanel!!.displayTemperature == 32767.0f) {
                                temperatureVisible = false
                                tvIndoorBigTemp.text = "HH"
                                tvIndoorSmallTemp.text = ""
                            } else if (indoorPanel!!.displayTemperature == -32768.0f) {
                                temperatureVisible = false
                                tvIndoorBigTemp.text = "LL"
                                tvIndoorSmallTemp.text = ""
                            } else {
                                // Rounded half-up to one decimal from the float's string and split
                                // before the last two characters, so 21.05f becomes "21.1", split
                                // into "21" and ".1".
                                val bigDecimal =
                                    BigDecimal(indoorPanel!!.displayTemperature.toString())
                                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                                val temperatureString = bigDecimal.toString()
                                temperatureVisible = true
                                tvIndoorBigTemp.text =
                                    temperatureString.substring(0, temperatureString.length - 2)
                                tvIndoorSmallTemp.text =
                                    temperatureString.substring(temperatureString.length - 2, temperatureString.length)
                            }
                        }
                    } else {
                        temperatureVisible = false
                        tvIndoorBigTemp.text = "--"
                        tvIndoorSmallTemp.text = ""
                    }
                    // The indoor max label uses the same order as the outdoor one: the current
                    // reading while dateChanged is true and the reading is visible, then HH or LL,
                    // then the current reading if it exceeds the stored max, else the stored max.
                    tvIndoorMaxTemp.text = kotlin.run {
                        if (mainPanel!!.isTakeOn && indoorPanel!!.isTakeOn) {
                            if (indoorPanel!!.maxTemperature == 5000.0f) {
                                if (dateChanged && temperatureVisible)
                                    BigDecimal(indoorPanel!!.displayTemperature.toString())
                                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                                        .toString() + unit_temperature
                                else if (useFallback && temperatureVisible)
                                    BigDecimal(indoorPanel!!.displayTemperature.toString())
                                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                                        .toString() + unit_temperature
                                else "--" + unit_temperature
                            } else {
                                if (dateChanged && temperatureVisible)
                                    BigDecimal(indoorPanel!!.displayTemperature.toString())
                                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                                        .toString() + unit_temperature
                                else if (indoorPanel!!.maxTemperature == 32767.0f) "HH" + unit_temperature
                                else if (indoorPanel!!.maxTemperature == -32768.0f) "LL" + unit_temperature
                                else if (useFallback && temperatureVisible && indoorPanel!!.displayTemperature > indoorPanel!!.maxTemperature)
                                    BigDecimal(indoorPanel!!.displayTemperature.toString())
                                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                                        .toString() + unit_temperature
                                else BigDecimal(indoorPanel!!.maxTemperature.toString())
                                    .setScale(1, BigDecimal.ROUND_HALF_UP)
                                    .toString() + unit_temperature
                            }
                        } else {
                            "--" + unit_temperature
                        }
                    }.let {
                        val span = SpannableString(it)
                        span.setSpan(
                            ScaleSpan(0.2f, 2), it.length - 1,
                            it.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        span
                    }
                    // Mirrors the indoor max label, using minTemperature and the lower-than
                    // comparison.
                    tvIndoorMinTemp.text = kotlin.run {
                        if (mainPanel!!.isTakeOn && indoorPanel!!.isTakeOn) {
                            if (indoorPanel!!.minTemperature == 5000.0f) {
                                if (dateChanged && temperatureVisible)
                                    BigDecimal(indoorPanel!!.displayTemperature.toString())
                                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                                        .toString() + unit_temperature
                                else if (useFallback && temperatureVisible)
                                    BigDecimal(indoorPanel!!.displayTemperature.toString())
                                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                                        .toString() + unit_temperature
                                else "--" + unit_temperature
                            } else {
                                if (dateChanged && temperatureVisible)
                                    BigDecimal(indoorPanel!!.displayTemperature.toString())
                                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                                        .toString() + unit_temperature
                                else if (indoorPanel!!.minTemperature == 32767.0f) "HH" + unit_temperature
                                else if (indoorPanel!!.minTemperature == -32768.0f) "LL" + unit_temperature
                                else if (useFallback && temperatureVisible && indoorPanel!!.displayTemperature < indoorPanel!!.minTemperature)
                                    BigDecimal(indoorPanel!!.displayTemperature.toString())
                                        .setScale(1, BigDecimal.ROUND_HALF_UP)
                                        .toString() + unit_temperature
                                else BigDecimal(indoorPanel!!.minTemperature.toString())
                                    .setScale(1, BigDecimal.ROUND_HALF_UP)
                                    .toString() + unit_temperature
                            }
                        } else {
                            "--" + unit_temperature
                        }
                    }.let {
                        val span = SpannableString(it)
                        span.setSpan(
                            ScaleSpan(0.2f, 2), it.length - 1,
                            it.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        span
                    }
                    // Indoor humidity uses -1 as its missing value, like the outdoor sensor, and
                    // depends on both the main and the indoor panel being taken on.
                    val humidityVisible: Boolean
                    if (mainPanel!!.isTakeOn && indoorPanel!!.isTakeOn) {
                        if (indoorPanel!!.humidity == -1) {
                            humidityVisible = false
                            tvIndoorBigHumidity.text = "--"
                        } else {
                            humidityVisible = true
                            tvIndoorBigHumidity.text = indoorPanel!!.humidity.toString()
                        }
                    } else {
                        humidityVisible = false
                        tvIndoorBigHumidity.text = "--"
                    }
                    // The indoor max humidity label falls back to the current humidity when the
                    // stored max is -1 or lower than the current value, and shows "--%" when
                    // nothing is available.
                    tvIndoorMaxHumidity.text = kotlin.run {
                        if (mainPanel!!.isTakeOn && indoorPanel!!.isTakeOn) {
                            if (indoorPanel!!.maxHumidity == -1) {
                                if (dateChanged && humidityVisible) indoorPanel!!.humidity.toString() + "%"
                                else if (useFallback && humidityVisible) indoorPanel!!.humidity.toString() + "%"
                                else "--%"
                            } else {
                                if (dateChanged && humidityVisible) indoorPanel!!.humidity.toString() + "%"
                                else if (useFallback && humidityVisible && indoorPanel!!.humidity > indoorPanel!!.maxHumidity) indoorPanel!!.humidity.toString() + "%"
                                else indoorPanel!!.maxHumidity.toString() + "%"
                            }
                        } else {
                            "--%"
                        }
                    }.let {
                        val span = SpannableString(it)
                        span.setSpan(
                            ScaleSpan(0.2f, 2), it.length - 1,
                            it.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        span
                    }
                    // Mirrors the max humidity label, using minHumidity and switching to the
                    // current humidity when it is below the stored min.
                    tvIndoorMinHumidity.text = kotlin.run {
                        if (mainPanel!!.isTakeOn && indoorPanel!!.isTakeOn) {
                            if (indoorPanel!!.minHumidity == -1) {
                                if (dateChanged && humidityVisible) indoorPanel!!.humidity.toString() + "%"
                                else if (useFallback && humidityVisible) indoorPanel!!.humidity.toString() + "%"
                                else "--%"
                            } else {
                                if (dateChanged && humidityVisible) indoorPanel!!.humidity.toString() + "%"
                                else if (useFallback && humidityVisible && indoorPanel!!.humidity < indoorPanel!!.minHumidity) indoorPanel!!.humidity.toString() + "%"
                                else indoorPanel!!.minHumidity.toString() + "%"
                            }
                        } else {
                            "--%"
                        }
                    }.let {
                        val span = SpannableString(it)
                        span.setSpan(
                            ScaleSpan(0.2f, 2), it.length - 1,
                            it.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        span
                    }
                }
            }
        }
    }

    /**
     * Parses the id and checks the sub-device, then the indoor panel, then the main panel,
     * stopping at the first one that is missing and finishing the host activity. It runs before
     * initView, so the polling thread starts with these fields already set when all three are
     * found.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val string = requireArguments().getString("id")
        if (string != null && string.isNotEmpty()) {
            // Both parts come from splitting on "_": an id of "abc_12" gives mid "abc" and addr
            // 12. An id with no underscore makes the index 1 lookup throw, and a non-numeric
            // second part makes toInt throw.
            mid = string.split("_").toTypedArray()[0]
            addr = string.split("_").toTypedArray()[1].toInt()
        }
        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) ReactViewUtils.getHomGarActivity(this)?.finish()
        else {
            indoorPanel = Business.getSubDevicePanel(
                Business.deviceList, mid, addr, 1, 0)
            if (indoorPanel == null) ReactViewUtils.getHomGarActivity(this)?.finish()
            else {
                mainPanel = Business.getMainDevicePanel(Business.deviceList, mid)
                if (mainPanel == null) ReactViewUtils.getHomGarActivity(this)?.finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The polling thread is ended here, not in onDestroyView. It keeps running while the view
        // is torn down, which the isAttachedToActivity() check before each refresh relies on.
        dayChangeThread.interrupt()
    }

    /**
     * Each return to the foreground reloads the panels and redraws every label, so the first full
     * display happens here rather than in initView.
     */
    override fun onResume() {
        super.onResume()
        refreshPanelValues()
    }


    /**
     * Delivered on the main thread by EventBus, so it can call refreshPanelValues directly. Only
     * messages that matchesMode accepts for "msg" and "multi" are handled, and only the three
     * status and home update actions trigger a refresh, deferred through runAfterAnimation; every
     * other action is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (ViewUtilsKt.matchesMode(msg, "msg", "multi")) {
            when (msg.action) {
                Action.UPDATE_STATUS_CHANGE, Action.UPDATE_STATUS_COMPLETE -> runAfterAnimation { refreshPanelValues() }
                Action.UPDATE_HOME_FRAGMENT -> runAfterAnimation { refreshPanelValues() }
                else -> {}
            }
        }
    }

    /** Polls every 5 s whether the indoor panel's last status lies on another day than today. */
    inner class DayChangeThread : Thread() {
        /**
         * Set by the interrupt override and by an InterruptedException, and checked at the top of
         * each loop pass so the thread returns before its next check.
         */
        private var stopped: Boolean = false

        /**
         * Setting the flag as well as interrupting makes the loop stop at its next pass even when
         * the interrupt arrives while the thread is not sleeping.
         */
        override fun interrupt() {
            super.interrupt()
            this.stopped = true
        }

        override fun run() {
            while (true) {
                if (this.stopped) return
                try {
                    // The day check runs only when both panels exist and both are taken on;
                    // otherwise dateChanged keeps its last value and the thread just sleeps.
                    if ((mainPanel != null) && (indoorPanel != null)) {
                        if (((mainPanel != null) && mainPanel!!.isTakeOn)
                            && ((indoorPanel != null) && indoorPanel!!.isTakeOn)
                        ) {
                            val currentTimeMillis = System.currentTimeMillis()
                            // The calendar uses the home's time zone, so "today" follows the home
                            // rather than the phone. Indices 1, 2 and 5 are Calendar.YEAR, MONTH
                            // and DAY_OF_MONTH, and MONTH counts from zero, hence the +1.
                            val instance = Calendar.getInstance(
                                TimeZone.getTimeZone(
                                    Business.mHome!!.timeZone
                                )
                            )
                            instance.timeInMillis = currentTimeMillis
                            val year = instance[1]
                            val month = instance[2] + 1
                            val date = instance[5]
                            // The indoor panel's statusTime is read in milliseconds into the same
                            // calendar; a status from the previous evening checked just after
                            // midnight gives a different day number, so currentDate becomes true.
                            instance.timeInMillis =
                                if (indoorPanel != null) indoorPanel!!.statusTime else 0L
                            val year2 = instance[1]
                            val month2 = instance[2] + 1
                            val date2 = instance[5]
                            val currentDate =
                                !((year == year2) && (month == month2)
                                        && (date == date2))
                            // A refresh is requested only when the result flips, so polls that
                            // give the same answer redraw nothing.
                            if (currentDate != dateChanged) {
                                dateChanged = currentDate
                                // A refresh is posted only while the fragment is attached;
                                // runOnUiThread is needed because refreshPanelValues touches
                                // views, which must happen on the main thread.
                                if (isAttachedToActivity()) {
                                    val activity = ReactViewUtils.getHomGarActivity(this@HCC018FRFFragment)
                                    activity?.runOnUiThread { refreshPanelValues() }
                                }
                            }
                        }
                    }
                    // Waits 5000 ms between checks; an interrupt during this sleep raises
                    // InterruptedException, which sets the stop flag and ends the thread.
                    sleep(5000)
                } catch (e: InterruptedException) {
                    this.stopped = true
                    return
                }
            }
        }
    }


    companion object {
        const val DEFAULT_FLAG_VALUE: Int = 0
    }
}
