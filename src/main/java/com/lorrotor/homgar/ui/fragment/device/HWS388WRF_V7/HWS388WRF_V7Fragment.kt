/*
 * Shows one weather-station sensor that hangs off a gateway, identified by the "MID" argument. The
 * sensor is fixed at sub-address 1. onCreate reads the id and calls loadDevices, which fills the
 * shared mainDevice, subDevice and panel fields from Business. initView binds the views and
 * initData wires the buttons. onResume and event-bus messages then call refreshUi, which reloads
 * those fields, recolours the screen through applyColors and formats the readings. refreshUi
 * writes to the lateinit views, so it must not run before initView has bound them.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.onClick
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.lorrotor.homgar.ui.widget.WeatherIndexView
import com.bumptech.glide.Glide
import app.text.BitmapUtils
import app.text.ClimateCalc
import app.text.DeviceUpgradeHelper
import app.text.ErrorToastHelper
import app.text.Logger
import app.text.RequestCounter
import text.StringKey
import app.text.StringResources
import app.dialog.DeviceSelectDialog
import app.util.ExceptionUtil
import app.helpers.getHomGarActivity
import app.ui.listeners.AlphaTouchListener
import app.ui.listeners.FragmentTouchListener
import org.greenrobot.eventbus.Subscribe
import span.ScaleSpan
import app.image.BitmapTarget
import ui.setBackgroundAndRecycle
import java.math.BigDecimal

/**
 * Takes a fixed sub-address of 1 and reads everything live from Business on each refresh; only the
 * parsed style values, the dialog and the upgrade helper persist between refreshes.
 */
class HWS388WRF_V7Fragment : BaseFragment() {
    lateinit var llContent: LinearLayout
    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var btnSettings: ImageButton
    lateinit var tvName: TextView
    lateinit var weatherIndexView: WeatherIndexView
    lateinit var tvBigTemp: TextView
    lateinit var tvTempUnit: TextView
    lateinit var tvSmallTemp: TextView
    lateinit var tvBigHumidity: TextView
    lateinit var tvHumidityUnit: TextView
    lateinit var tvAirPressureUnit: TextView
    lateinit var tvAirPressure: TextView
    lateinit var ivAirPressure: ImageView
    lateinit var tvDevices: TextView
    lateinit var tvHistory: TextView
    lateinit var ivTempTrend: ImageView
    lateinit var ivHumidityTrend: ImageView
    lateinit var tvHighTemp: TextView
    lateinit var tvHighTempTitle: TextView
    lateinit var tvLowTemp: TextView
    lateinit var tvLowTempTitle: TextView
    lateinit var tvHighHumidity: TextView
    lateinit var tvHighHumidityTitle: TextView
    lateinit var tvLowHumidity: TextView
    lateinit var tvLowHumidityTitle: TextView

    /**
     * Key for every Business lookup and for the extras passed to settings and history. It stays
     * empty until onCreate reads the "MID" argument.
     */
    @JvmField var deviceMid: String = ""
    @JvmField var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    @JvmField var mainDevicePanel: DevicePanel? = null
    private var subDevicePanel: DevicePanel? = null
    /**
     * One address is used for the sub device, its panel and the "addr" extra of the history
     * screen, so changing it moves all three together.
     */
    private var subAddress = 1

    /**
     * Kept so that onDestroy can dismiss whichever selection dialog was shown last.
     */
    private var loadingDialog3: DeviceSelectDialog? = null
    /**
     * Non-null once an upgrade has been started, which keeps loadDevices from starting a second
     * one on later refreshes.
     */
    private var updateHelper: DeviceUpgradeHelper? = null

    /**
     * Hex colour without '#'. It is replaced by the first style field only when Color.parseColor
     * accepts that field, so an invalid value keeps the previous colour.
     */
    private var fontColor = "FFFFFF"
    private var bgImageUrl = ""
    /**
     * Alpha passed to BitmapUtils.setBitmapAlpha, parsed as hex from the second style field; for
     * example "7F" gives 127.
     */
    private var bgAlpha = 100
    /**
     * Used instead of fontColor whenever the gateway panel is not reported as online.
     */
    private val defaultColor = "CCCCCC"

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hws388wrf_v7
    }

    /**
     * Runs after the layout is inflated. It looks up every lateinit view that refreshUi and
     * applyColors write to, so neither of them may run before this.
     */
    override fun initView() {
        llContent = requireView().findViewById<LinearLayout>(R.id.llContent)
        btnBack = requireView().findViewById<ImageButton>(R.id.btnBack)
        tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
        btnSettings = requireView().findViewById<ImageButton>(R.id.btnSettings)
        tvName = requireView().findViewById<TextView>(R.id.tvName)
        weatherIndexView = requireView().findViewById<WeatherIndexView>(R.id.weatherIndexView)
        tvBigTemp = requireView().findViewById<TextView>(R.id.tvBigTemp)
        tvTempUnit = requireView().findViewById<TextView>(R.id.tvTempUnit)
        tvSmallTemp = requireView().findViewById<TextView>(R.id.tvSmallTemp)
        tvBigHumidity = requireView().findViewById<TextView>(R.id.tvBigHumidity)
        tvHumidityUnit = requireView().findViewById<TextView>(R.id.tvHumidityUnit)
        tvAirPressureUnit = requireView().findViewById<TextView>(R.id.tvAirPressureUnit)
        tvAirPressure = requireView().findViewById<TextView>(R.id.tvAirPressure)
        ivAirPressure = requireView().findViewById<ImageView>(R.id.ivAirPressure)
        tvDevices = requireView().findViewById<TextView>(R.id.tvDevices)
        tvHistory = requireView().findViewById<TextView>(R.id.tvHistory)
        ivTempTrend = requireView().findViewById<ImageView>(R.id.ivTempTrend)
        ivHumidityTrend = requireView().findViewById<ImageView>(R.id.ivHumidityTrend)
        tvHighTemp = requireView().findViewById<TextView>(R.id.tvHighTemp)
        tvHighTempTitle = requireView().findViewById<TextView>(R.id.tvHighTempTitle)
        tvLowTemp = requireView().findViewById<TextView>(R.id.tvLowTemp)
        tvLowTempTitle = requireView().findViewById<TextView>(R.id.tvLowTempTitle)
        tvHighHumidity = requireView().findViewById<TextView>(R.id.tvHighHumidity)
        tvHighHumidityTitle = requireView().findViewById<TextView>(R.id.tvHighHumidityTitle)
        tvLowHumidity = requireView().findViewById<TextView>(R.id.tvLowHumidity)
        tvLowHumidityTitle = requireView().findViewById<TextView>(R.id.tvLowHumidityTitle)

        tvDevices.text = StringResources.getString(StringKey.SUB_DEVICE_MANAGE)
        tvHistory.text = StringResources.getString(StringKey.SENSOR_HISTORY_RECORD)

        tvHighTempTitle.text = StringResources.getString(StringKey.COMMON_MAX)
        tvLowTempTitle.text = StringResources.getString(StringKey.COMMON_MIN)
        tvHighHumidityTitle.text = StringResources.getString(StringKey.COMMON_MAX)
        tvLowHumidityTitle.text = StringResources.getString(StringKey.COMMON_MIN)

        // Reloads the device fields at view creation; if the gateway has vanished since onCreate,
        // this finishes the host activity.
        loadDevices()

        // A home without coordinates, or at exactly 0/0, counts as having no location
        val location =
            if (Business.mHome?.lon == null || Business.mHome?.lat == null ||
                (Business.mHome?.lat == 0 && Business.mHome?.lon == 0)
            ) {
                false
            } else {
                true
            }

        // The missing-location hint is shown only while RequestCounter reports a non-zero count.
        if (!location && RequestCounter.getInstance().count != 0) {
            ErrorToastHelper.show(StringResources.getString(StringKey.NO_LOCATION_HINT))
        }
    }

    /**
     * Only attaches listeners; nothing here reads device state until a click happens, so each
     * click sees the values current at that moment.
     */
    override fun initData() {
        btnBack.onClick { popBackStack() }

        btnSettings.onClick {
            val bundle = Bundle()
            bundle.putString("MID", deviceMid)
            startFragment(HWS388WRF_V7SettingsFragment().apply { arguments = bundle })
        }

        tvDevices.onClick {
            val list = mainDevice?.subDevices?.clone() as? ArrayList<SubDevice> ?: ArrayList()
            if (!list.isEmpty()) {
                list.removeAt(0)
            }
            if (loadingDialog3 == null || !(loadingDialog3?.isShowing() ?: false)) {
                loadingDialog3?.dismiss()
                loadingDialog3 = null
            }
            // A fresh builder is used on every click; the dialog is bound to deviceMid and reports
            // its confirmation through AddDeviceClickHandler holding this fragment.
            val builder = DeviceSelectDialog.Builder(this)
            builder.dialog.mid = deviceMid
            builder.dialog.confirmListener = AddDeviceClickHandler(this@HWS388WRF_V7Fragment)
            loadingDialog3 = builder.build()
            // The device list is reloaded before show so that the dialog opens with current
            // entries rather than whatever was cached when it was built.
            loadingDialog3?.reloadDevices()
            loadingDialog3?.show()
        }

        // The chart screen receives the gateway id and sub-address nested in a Bundle under the
        // "data" extra, not as top-level extras.
        tvHistory.onClick {
            val bundle = Bundle().apply {
                putString("MID", deviceMid)
                putInt("addr", subAddress)
            }
            startActivity(
                Intent(
                    getAppContext(),
                    ChartWebActivity::class.java
                ).putExtra("data", bundle)
            )
        }
        tvDevices.setOnTouchListener(AlphaTouchListener(this, 9))
        tvHistory.setOnTouchListener(FragmentTouchListener(this, 4))
    }

    /**
     * Ignores every message whose mode is not "multi"; all three accepted actions lead to the same
     * full refreshUi.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.mode == "multi") {
            when {
                msg.action == Action.UPDATE_HOME_FRAGMENT -> refreshUi()
                msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE -> refreshUi()
            }
        }
    }

    /**
     * Re-reads every device field from Business on each call, so callers always work on the latest
     * cached state.
     */
    private fun loadDevices() {
        mainDevice = Business.getMainDevice(deviceMid)

        if (mainDevice == null) {
            // When the gateway is unknown, the host activity is finished and the sub device and
            // panels keep their earlier values, which may still be null.
            this@HWS388WRF_V7Fragment.getHomGarActivity()?.finish()
        } else {
            subDevice = Business.getSubDevice(deviceMid, subAddress)
            // Panels are looked up in Business.deviceList by id, and for the sub panel also by
            // subAddress; either lookup may yield null, which refreshUi handles with "--"
            // placeholders.
            mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, deviceMid)
            subDevicePanel =
                Business.getSubDevicePanel(Business.deviceList, deviceMid, subAddress, 1, 0)

            if (Business.getSubDevice(deviceMid, 1)?.modelCode == ProductModel.WEATHER_STATION_V7.modelCode) {
                subDevice?.v7WeatherStationModules
            } else {
                subDevice?.weatherStationModules
            }

            // The upgrade starts only when the gateway is online and no helper exists yet. The
            // cast requires the fragment to be hosted by a HomGarBaseActivity, and the callback
            // shows a success toast.
            if (this.mainDevicePanel?.isTakeOn == true && updateHelper == null) {
                val updateHelper = DeviceUpgradeHelper()
                this.updateHelper = updateHelper
                updateHelper.startUpgrade(
                    deviceMid,
                    0,
                    activity as HomGarBaseActivity
                ) {
                    ErrorToastHelper.show(StringResources.getString(StringKey.GATEWAY_SETTINGS_DO_UPDATE_SUC))
                }
            }
        }
    }

    /**
     * Expects mainDevice.style as comma-separated fields: font colour, hex alpha, then background
     * image URL. Only the fields that are present and valid overwrite the stored values. For
     * example "FF8800,7F" sets fontColor to FF8800 and bgAlpha to 127 and leaves bgImageUrl
     * unchanged.
     */
    private fun applyColors() {
        val style = mainDevice?.style ?: ""
        if (style.isNotEmpty()) {
            val split = style.split(",")
            try {
                // The parse result is discarded; the call only checks that the field is a valid
                // colour before storing it.
                Color.parseColor("#${split[0]}")
                fontColor = split[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }
            try {
                if (split.size > 1) {
                    // Parsed in base 16, so "64" gives 100 and "FF" gives 255. A malformed value
                    // is logged and the old alpha is kept.
                    bgAlpha = split[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (split.size > 2) {
                bgImageUrl = split[2]
            }
        }
        // One colour is computed and applied to every value, title and icon, so online and offline
        // states switch the whole panel together.
        val parseColor: Int = Color.parseColor(
            "#" + if (mainDevicePanel?.isTakeOn == true) fontColor else defaultColor
        )
        tvBigTemp.setTextColor(parseColor)
        tvSmallTemp.setTextColor(parseColor)
        tvTempUnit.setTextColor(parseColor)
        tvBigHumidity.setTextColor(parseColor)
        tvHumidityUnit.setTextColor(parseColor)
        tvAirPressure.setTextColor(parseColor)
        tvAirPressureUnit.setTextColor(parseColor)
        tvHighTemp.setTextColor(parseColor)
        tvHighTempTitle.setTextColor(parseColor)
        tvLowTemp.setTextColor(parseColor)
        tvLowTempTitle.setTextColor(parseColor)
        tvHighHumidity.setTextColor(parseColor)
        tvHighHumidityTitle.setTextColor(parseColor)
        tvLowHumidity.setTextColor(parseColor)
        tvLowHumidityTitle.setTextColor(parseColor)
        // SRC_IN keeps the icon's shape and replaces its pixels with the chosen colour, so the
        // icons tint exactly like the text.
        ivAirPressure.setColorFilter(
            PorterDuffColorFilter(
                parseColor,
                PorterDuff.Mode.SRC_IN
            )
        )
        ivTempTrend.setColorFilter(PorterDuffColorFilter(parseColor, PorterDuff.Mode.SRC_IN))
        ivHumidityTrend.setColorFilter(
            PorterDuffColorFilter(
                parseColor,
                PorterDuff.Mode.SRC_IN
            )
        )

        // An offline gateway always gets the offline background, whatever image the style names.
        if (mainDevicePanel?.isTakeOn != true || mainDevicePanel?.isTakeOn != true) {
            llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        } else if (bgImageUrl.isNotEmpty()) {
            // The custom image is loaded as a bitmap, faded with bgAlpha, and overlaid with the
            // mask drawable. The result becomes the background, and the mask and faded bitmaps are
            // handed to setBackgroundAndRecycle along with it.
            Glide.with(this).asBitmap().checkLoad(bgImageUrl).into(object : BitmapTarget<Bitmap>() {
                override fun onResourceLoaded(bitmap: Bitmap) {
                    val bitmapAlpha = BitmapUtils.setBitmapAlpha(bitmap, bgAlpha)
                    val maskBitmap = BitmapFactory.decodeResource(
                        resources,
                        R.mipmap.img_bg_mask
                    )
                    val overlayBitmap = BitmapUtils.overlayBitmap(bitmapAlpha, maskBitmap)
                    llContent.setBackgroundAndRecycle(
                        BitmapDrawable(resources, overlayBitmap),
                        maskBitmap,
                        bitmapAlpha
                    )
                }

                // Nothing is done when the load target is cleared, so the last background set
                // stays in place.
                override fun onCleared(drawable: Drawable?) {
                }
            })
        } else {
            // Online with no image URL in the style falls back to the default device background.
            llContent.setBackgroundResource(R.drawable.shape_bg_device)
        }
    }

    /**
     * Every displayed value depends on both the gateway panel and the sensor panel being online. A
     * value of 5000, 32767 or -32768 becomes "--", "HH" or "LL" instead of a number, and a
     * humidity of -1 becomes "--".
     */
    private fun refreshUi() {
        loadDevices()
        applyColors()

        // An empty name falls back to displayModel, and an empty displayModel falls back to model.
        // A null name is shown as is and gets no fallback.
        var name: String? = mainDevice?.name
        if (name != null && name.isEmpty()) {
            name = mainDevice?.displayModel
            if (name != null && name.isEmpty()) {
                name = mainDevice?.model ?: ""
            }
        }
        tvTitle.setText(name)

        tvName.setText(subDevice?.displayName)
        // A home temperatureUnit of 0 selects the Celsius label and any other value the Fahrenheit
        // label. This label is also appended to the min and max texts below.
        val string =
            if (Business.mHome?.temperatureUnit == 0) StringResources.getString(StringKey.UNIT_TEMPERATURE_CELSIUS) else
                StringResources.getString(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)

        if (subDevicePanel != null) {
            tvTempUnit.text = string
            val isTakeOn = subDevicePanel!!.isTakeOn
            // 5000 means no reading, 32767 / -32768 mean above / below the measurable range
            var hasTemperature = false
            if (mainDevicePanel?.isTakeOn == true && isTakeOn && subDevicePanel?.displayTemperature != 5000.0f) {
                if (subDevicePanel?.displayTemperature == 32767.0f) {
                    tvBigTemp.text = "HH"
                    tvSmallTemp.text = ""
                } else if (subDevicePanel?.displayTemperature == -32768.0f) {
                    tvBigTemp.text = "LL"
                    tvSmallTemp.text = ""
                } else {
                    // The float goes through toString so that BigDecimal rounds the printed
                    // decimal. The result is split before its last two characters; for example
                    // 23.46 becomes "23.5", shown as "23" large and ".5" small.
                    val bigDecimal1 = BigDecimal(subDevicePanel?.displayTemperature.toString())
                        .setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                    tvBigTemp.text =
                        bigDecimal1.substring(0, bigDecimal1.length - 2)
                    tvSmallTemp.text =
                        bigDecimal1.substring(bigDecimal1.length - 2, bigDecimal1.length)
                    // Set only when a real number was displayed; the min and max sections use it
                    // to decide whether the current reading may be compared or substituted.
                    hasTemperature = true
                }
            } else {
                tvBigTemp.text = "--"
                tvSmallTemp.text = ""
            }
            // A humidity of -1 is treated as no reading.
            if (mainDevicePanel?.isTakeOn == true && isTakeOn) {
                if (subDevicePanel?.humidity != -1) {
                    tvBigHumidity.text = subDevicePanel?.humidity.toString()
                } else {
                    tvBigHumidity.text = "--"
                }
            } else {
                tvBigHumidity.text = "--"
            }

            // The max text never shows less than the current reading. With a display of 25.3 and a
            // stored max of 24.8 it shows "25.3" plus the unit. When the max itself is missing,
            // the current reading is shown if there is one, otherwise "--" plus the unit.
            val mStringBuilder1: String =
                if (mainDevicePanel?.isTakeOn == true && isTakeOn && subDevicePanel?.maxTemperature != 5000.0f) {
                    if (subDevicePanel?.maxTemperature == 32767.0f) {
                        "HH"
                    } else if (subDevicePanel?.maxTemperature == -32768.0f) {
                        "LL"
                    } else if (hasTemperature && subDevicePanel!!.displayTemperature > subDevicePanel!!.maxTemperature) {
                        BigDecimal(subDevicePanel!!.displayTemperature.toString())
                            .setScale(1, BigDecimal.ROUND_HALF_UP).toString() + string
                    } else {
                        BigDecimal(subDevicePanel!!.maxTemperature.toString())
                            .setScale(1, BigDecimal.ROUND_HALF_UP).toString() + string
                    }
                } else if (hasTemperature) {
                    BigDecimal(subDevicePanel!!.displayTemperature.toString())
                        .setScale(1, BigDecimal.ROUND_HALF_UP).toString() + string
                } else {
                    "--$string"
                }
            // "HH" and "LL" carry no unit, so they skip the span path and are set as plain text.
            if (mStringBuilder1.endsWith(string)) {
                tvHighTemp.setText(
                    buildTemperatureSpan(mStringBuilder1),
                    TextView.BufferType.SPANNABLE
                )
            } else {
                tvHighTemp.text = mStringBuilder1
            }

            // Mirrors the max logic with the comparison reversed. With a display of 18.2 and a
            // stored min of 19.0 the text is "18.2" plus the unit.
            val mStringBuilder: String =
                if (mainDevicePanel?.isTakeOn == true && isTakeOn && subDevicePanel?.minTemperature != 5000.0f) {
                    if (subDevicePanel?.minTemperature == 32767.0f) {
                        "HH"
                    } else if (subDevicePanel?.minTemperature == -32768.0f) {
                        "LL"
                    } else if (hasTemperature && subDevicePanel!!.displayTemperature < subDevicePanel!!.minTemperature) {
                        BigDecimal(subDevicePanel!!.displayTemperature.toString())
                            .setScale(1, BigDecimal.ROUND_HALF_UP).toString() + string
                    } else {
                        BigDecimal(subDevicePanel!!.minTemperature.toString())
                            .setScale(1, BigDecimal.ROUND_HALF_UP).toString() + string
                    }
                } else if (hasTemperature) {
                    BigDecimal(subDevicePanel!!.displayTemperature.toString())
                        .setScale(1, BigDecimal.ROUND_HALF_UP).toString() + string
                } else {
                    "--$string"
                }
            if (mStringBuilder.endsWith(string)) {
                tvLowTemp.setText(
                    buildTemperatureSpan(mStringBuilder),
                    TextView.BufferType.SPANNABLE
                )
            } else {
                tvLowTemp.text = mStringBuilder
            }

            // True only when a current humidity value was shown; the humidity min and max below
            // use it to compare with or substitute the current reading.
            val isSuccess3 =
                if (mainDevicePanel?.isTakeOn == true && isTakeOn) {
                    if (subDevicePanel?.humidity != -1) {
                        tvBigHumidity.text = subDevicePanel?.humidity.toString()
                        true
                    } else {
                        tvBigHumidity.text = "--"
                        false
                    }
                } else {
                    tvBigHumidity.text = "--"
                    false
                }

            // With a current humidity of 62 and a stored max of 58 this gives "62%". A stored max
            // of -1 falls back to the current value, or to "--%".
            val mStringBuilder5 = if (mainDevicePanel?.isTakeOn == true && isTakeOn) {
                if (subDevicePanel?.maxHumidity != -1) {
                    if (isSuccess3 && subDevicePanel!!.humidity > subDevicePanel!!.maxHumidity) {
                        "${subDevicePanel!!.humidity}%"
                    } else {
                        "${subDevicePanel?.maxHumidity}%"
                    }
                } else if (isSuccess3) {
                    "${subDevicePanel!!.humidity}%"
                } else {
                    "--%"
                }
            } else if (isSuccess3) {
                "${subDevicePanel!!.humidity}%"
            } else {
                "--%"
            }
            // Every branch above ends in "%", so the span path is the one taken.
            if (mStringBuilder5.endsWith("%")) {
                tvHighHumidity.setText(
                    buildTemperatureSpan(mStringBuilder5),
                    TextView.BufferType.SPANNABLE
                )
            } else {
                tvHighHumidity.text = mStringBuilder5
            }

            // Same rule as the max humidity with the comparison reversed; a current 40 against a
            // stored min of 45 yields "40%".
            val mStringBuilder4 = if (mainDevicePanel?.isTakeOn == true && isTakeOn) {
                if (subDevicePanel?.minHumidity != -1) {
                    if (isSuccess3 && subDevicePanel!!.humidity < subDevicePanel!!.minHumidity) {
                        "${subDevicePanel!!.humidity}%"
                    } else {
                        "${subDevicePanel?.minHumidity}%"
                    }
                } else if (isSuccess3) {
                    "${subDevicePanel!!.humidity}%"
                } else {
                    "--%"
                }
            } else if (isSuccess3) {
                "${subDevicePanel!!.humidity}%"
            } else {
                "--%"
            }
            if (mStringBuilder4.endsWith("%")) {
                tvLowHumidity.setText(
                    buildTemperatureSpan(mStringBuilder4),
                    TextView.BufferType.SPANNABLE
                )
            } else {
                tvLowHumidity.text = mStringBuilder4
            }

            // A pressure of 0.0 counts as missing, like an offline device. The unit label still
            // follows the home setting: 1 gives inHg, 0 gives the part of the Pa string before its
            // first "/", and any other value gives mmHg.
            if (mainDevicePanel?.isTakeOn != true || !isTakeOn || subDevicePanel?.displayAirPressure == 0.0f) {
                tvAirPressure.text = "--"
                when (Business.mHome?.airPressureUnit) {
                    1 -> tvAirPressureUnit.text = StringResources.getString(StringKey.UNIT_SETTINGS_UNIT_INHG)
                    0 -> {
                        // Only the text before the first "/" of the Pa string is shown as the
                        // unit.
                        val list = StringResources.getString(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")
                        tvAirPressureUnit.text = list[0]
                    }

                    else -> tvAirPressureUnit.text = StringResources.getString(StringKey.UNIT_SETTINGS_UNIT_MMHG)
                }
            } else {
                when (Business.mHome?.airPressureUnit) {
                    1 -> {
                        if (subDevicePanel?.displayAirPressure == 32767.0f) {
                            tvAirPressure.text = "HH"
                        } else if (subDevicePanel?.displayAirPressure == 32768.0f) {
                            tvAirPressure.text = "LL"
                        } else {
                            // inHg keeps two decimals with half-up rounding, so a reading printed
                            // as 29.925 is shown as "29.93".
                            tvAirPressure.text = BigDecimal(subDevicePanel?.displayAirPressure.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toString()
                        }

                        tvAirPressureUnit.text = StringResources.getString(StringKey.UNIT_SETTINGS_UNIT_INHG)
                    }
                    0 -> {
                        if (subDevicePanel?.displayAirPressure == 32767.0f) {
                            tvAirPressure.text = "HH"
                            val list = StringResources.getString(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")
                            tvAirPressureUnit.text = list[0]
                        } else if (subDevicePanel?.displayAirPressure == 32768.0f) {
                            tvAirPressure.text = "LL"
                            val list = StringResources.getString(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")
                            tvAirPressureUnit.text = list[0]
                        } else {
                            // The Pa unit is rounded to a whole number; a reading printed as
                            // 1013.6 is shown as "1014".
                            tvAirPressure.text =
                                BigDecimal(subDevicePanel?.displayAirPressure.toString()).setScale(
                                    0,
                                    BigDecimal.ROUND_HALF_UP
                                ).toString()
                            val list = StringResources.getString(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")
                            tvAirPressureUnit.text = list[0]
                        }
                    }
                    else -> {
                        // The third unit branch does no HH/LL check and rounds the raw value to a
                        // whole number.
                        tvAirPressure.text =
                            BigDecimal(subDevicePanel?.displayAirPressure.toString()).setScale(
                                0,
                                BigDecimal.ROUND_HALF_UP
                            ).toString()
                        tvAirPressureUnit.text = ""
                        tvAirPressureUnit.text = StringResources.getString(StringKey.UNIT_SETTINGS_UNIT_MMHG)
                    }
                }
            }

            // The comfort index is computed from temperatureF rather than displayTemperature, so
            // it does not depend on the chosen display unit. It is used only when that value and
            // the humidity are real readings.
            if (mainDevicePanel?.isTakeOn == true && isTakeOn && subDevicePanel?.temperatureF != 5000.0f && subDevicePanel?.temperatureF != 32767.0f && subDevicePanel?.temperatureF != -32768.0f && subDevicePanel!!.humidity != -1) {
                val climateIndex = ClimateCalc.adjustForHumidity(
                    subDevicePanel!!.temperatureF,
                    subDevicePanel!!.humidity
                )
                weatherIndexView.setComfortIndexSmooth(climateIndex)
            } else {
                // Any missing or out-of-range input shows the fixed fallback index, using the same
                // smooth setter as a real value.
                weatherIndexView.setComfortIndexSmooth(21.0)
            }
        } else {
            // With no sensor panel at all, every field gets a placeholder. The min and max texts
            // still go through buildTemperatureSpan so the unit keeps its larger size.
            tvTempUnit.text = string
            tvBigTemp.text = "--"
            tvSmallTemp.text = ""
            tvBigHumidity.text = "--"
            tvAirPressure.text = "--"
            tvHighTemp.setText(
                buildTemperatureSpan("--$string"),
                TextView.BufferType.SPANNABLE
            )
            tvLowTemp.setText(buildTemperatureSpan("--$string"), TextView.BufferType.SPANNABLE)
            tvHighHumidity.setText(buildTemperatureSpan("--%"), TextView.BufferType.SPANNABLE)
            tvLowHumidity.setText(buildTemperatureSpan("--%"), TextView.BufferType.SPANNABLE)
            when (Business.mHome?.airPressureUnit) {
                1 -> tvAirPressureUnit.text = StringResources.getString(StringKey.UNIT_SETTINGS_UNIT_INHG)
                0 -> {
                    val list = StringResources.getString(StringKey.UNIT_SETTINGS_UNIT_PA).split("/")
                    tvAirPressureUnit.text = list[0]
                }

                else -> tvAirPressureUnit.text = StringResources.getString(StringKey.UNIT_SETTINGS_UNIT_MMHG)
            }
            weatherIndexView.setComfortIndexSmooth(21.0)
        }

    }

    // Enlarges every run of characters that is not a digit, '.' or '-' (the unit parts)
    fun buildTemperatureSpan(text: String): SpannableStringBuilder {
        // Spans are attached to the original text; the separate masked copy is used only to find
        // where they go.
        val spannableStringBuilder = SpannableStringBuilder()
        val strArr =
            arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "-")
        spannableStringBuilder.append(text)
        // Each listed character is replaced by an '@' of equal length, so indices in the masked
        // copy match the original text one to one. A literal '@' in the input is treated like a
        // digit.
        var string = StringBuilder(text)
        for (str in strArr) {
            val length = str.length
            var str1 = ""
            for (charIndex in 0 until length) {
                str1 += '@'
            }
            string = StringBuilder(string.toString().replace(str, str1))
        }
        val length2 = string.length
        var start = 0
        // Scans for maximal runs that contain no '@' and gives each run one ScaleSpan. For example
        // "23.5°C" masks to "@@@@°C", so characters 4 to 6 are enlarged; "--%" enlarges only the
        // "%".
        while (start < length2) {
            if (string[start] == '@') {
                start++
            } else {
                var end = start + 1
                while (end < string.length && string[end] != '@') {
                    end++
                }
                spannableStringBuilder.setSpan(ScaleSpan(1.43f), start, end, 33)
                start = end
            }
        }
        return spannableStringBuilder
    }

    /**
     * Reads the gateway id before any view exists so that loadDevices can resolve the devices
     * early. A missing argument leaves the id empty.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        deviceMid = requireArguments().getString("MID", "")
        loadDevices()
    }

    /**
     * The selection dialog is dismissed so that it does not outlive the fragment. weatherIndexView
     * is lateinit and may never have been bound if no view was created, which is why that access
     * is caught and logged.
     */
    override fun onDestroy() {
        super.onDestroy()
        loadingDialog3?.dismiss()
        loadingDialog3 = null
        try {
            weatherIndexView.stopAnimation()
        } catch (e: UninitializedPropertyAccessException) {
            val logError = ExceptionUtil.getStackTraceString(e)
            Logger.logError(TAG, logError)
        }
    }

    /**
     * Each return to the foreground redraws from the current Business cache, so changes made on
     * other screens, such as settings, appear immediately.
     */
    override fun onResume() {
        super.onResume()
        refreshUi()
    }

    override fun onPause() {
        super.onPause()
        synchronized(java.lang.Boolean.FALSE) {
        }
    }
}
