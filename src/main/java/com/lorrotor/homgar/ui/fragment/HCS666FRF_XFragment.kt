/*
 * Shows one temperature-and-humidity sub-device as a full-screen panel: the current reading, trend
 * arrows, high and low values and threshold warnings, tinted by a per-device color style. onCreate
 * parses the device id and address from the arguments. loadDevices then pulls the main device, the
 * sub-device and both panels from Business. refreshDisplay rebuilds every view from them, first
 * through applyColorTheme and then by overriding colors for any warning that trips. refreshDisplay
 * runs on resume and on status or home-update events from EventBus. A PanelRefreshThread started
 * in onCreate and stopped in onDestroy sets dateChanged, which makes the high and low rows show
 * the current reading instead of the stored extremes.
 */
package com.lorrotor.homgar.ui.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.WarningBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.lorrotor.homgar.ui.widget.WarningTextView
import com.bumptech.glide.Glide
import helper.BundleUtils
import app.helpers.AppUtils
import app.util.DecimalUtils
import app.util.ViewUtils
import common.ActivityUtils
import events.ImageLoader
import events.EventTypes
import product.ProductCodes
import contract.SecondSensorView
import presenter.SecondSensorPresenter
import app.ui.ClickBinder
import span.UnitSpan
import app.image.BitmapTarget
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.math.BigDecimal
import java.util.Calendar
import java.util.TimeZone
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HCS666FRF_XFragment : BaseMvpFragment<SecondSensorPresenter>(), SecondSensorView {

    /**
     * Started in onCreate and interrupted in onDestroy; it only writes dateChanged, so its effect
     * appears on the next refreshDisplay.
     */
    private val refreshThread = PanelRefreshThread()
    /**
     * These four are re-read from Business on every loadDevices call; a lookup that returns null
     * finishes the activity but leaves any older values in place.
     */
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    /**
     * The panels carry both online state and readings; refreshDisplay treats the device as offline
     * unless both panels are present and both report isTakeOn.
     */
    private var subDevicePanel: DevicePanel? = null
    private var mainDevicePanel: DevicePanel? = null
    private lateinit var contentLayout: LinearLayout
    /**
     * Text color as six hex digits without '#'; replaced only by a valid first style field, and
     * kept across refreshes even if the style later becomes empty.
     */
    private var normalColor: String = "FFFFFF"
    /**
     * Used instead of normalColor whenever either panel is missing or not taken on.
     */
    private var offlineColor = "CCCCCC"
    /**
     * Third comma-separated style field; while empty, the plain device background drawable is used
     * instead of a downloaded image.
     */
    private var backgroundImageUrl = ""
    /**
     * Overrides the theme color on any view whose value trips an enabled warning.
     */
    private var warningColor = Color.parseColor("#C1272D")
    /**
     * Alpha passed to BitmapUtils.setBitmapAlpha for the background image; overwritten by the
     * second style field read as hex, so "80" gives 128.
     */
    private var maskAlpha = 100
    /**
     * From the new_device argument; together with the FETCH_ON_ADD product code, it decides
     * whether initView asks the presenter to fetch data.
     */
    private var newDevice = false
    /**
     * Written by PanelRefreshThread: true when the sub-device status time falls on a different
     * calendar day than now; it switches the high and low rows to the current reading.
     */
    private var dateChanged = false
    private lateinit var backButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var settingsButton: ImageButton
    private lateinit var tempIcon: ImageView
    private lateinit var humidityIcon: ImageView
    private lateinit var bigTempView: TextView
    private lateinit var smallTempView: TextView
    private lateinit var tempUnitView: TextView
    private lateinit var bigHumidityView: TextView

    private lateinit var humidityUnitView: TextView
    private lateinit var historyLayout: LinearLayout
    private lateinit var historyView: TextView
    private lateinit var tempTrendIcon: ImageView
    private lateinit var humidityTrendIcon: ImageView
    private lateinit var highTempView: TextView
    private lateinit var highTempTitleView: TextView
    private lateinit var lowTempView: TextView
    private lateinit var lowTempTitleView: TextView
    private lateinit var highHumidityView: TextView
    private lateinit var highHumidityTitleView: TextView
    private lateinit var lowHumidityView: TextView
    private lateinit var lowHumidityTitleView: TextView
    private lateinit var warningTextView: WarningTextView
    /**
     * Both come from the id argument in the form "<deviceId>_<address>"; the address stays 1 when
     * no suffix is given.
     */
    private var deviceId: String = ""
    private var deviceAddress = 1

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Events pass on only when ViewUtils.isValid returns true for the message; every handled
        // action just re-runs refreshDisplay, posted through runOnMain.
        if (ViewUtils.isValid(msg, "msg", "multi")) {
            when (msg.action) {
                Action.UPDATE_STATUS_CHANGE,
                Action.UPDATE_STATUS_COMPLETE -> runOnMain { refreshDisplay() }
                Action.UPDATE_HOME_FRAGMENT -> runOnMain { refreshDisplay() }
            }
        }
    }

    /**
     * The settings and history screens both receive the same MID and addr pair that identifies
     * this sub-device.
     */
    override fun bindClickListeners() {
        ClickBinder.bind(backButton) {
            popBackStack()
        }
        ClickBinder.bind(settingsButton) {
            val bundle = BundleUtils.createBundle(it, "it")
            bundle.putString("MID", deviceId)
            bundle.putInt("addr", deviceAddress)

            val hcs666FRF_XSettingsFragment = HCS666FRF_XSettingsFragment()
            hcs666FRF_XSettingsFragment.arguments = bundle
            startFragment(hcs666FRF_XSettingsFragment)
        }
        ClickBinder.bind(historyLayout) {
            val bundle = BundleUtils.createBundle(it, "it")
            bundle.putString("MID", deviceId)
            bundle.putInt("addr", deviceAddress)

            val intent = Intent(requireHostContext(), ChartWebActivity::class.java)
            // The chart activity gets the bundle nested under the "data" extra, not as top-level
            // extras.
            intent.putExtra("data", bundle)
            startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // For "abc_3", deviceId becomes "abc" and deviceAddress 3; for "abc" the address keeps its
        // default of 1; a non-numeric suffix makes toInt throw NumberFormatException.
        val idAndChildIfExists = requireArguments().getString("id")
        if (!idAndChildIfExists.isNullOrEmpty()) {
            val split = idAndChildIfExists.split("_")
            deviceId = split[0]
            if (split.size > 1) {
                deviceAddress = split[1].toInt()
            }
        }

        newDevice = requireArguments().getBoolean("new_device")

        // Devices are loaded before the thread starts, so its first pass can already see the
        // panels; if a lookup fails, the host activity is finished.
        loadDevices()
        refreshThread.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // interrupt both sets the thread's stop flag and breaks its sleep, so the loop ends
        // instead of waking again.
        refreshThread.interrupt()
        warningTextView.release()
    }

    override fun onResume() {
        super.onResume()
        // The presenter view is re-bound on every resume, the history label is re-read from
        // TextManager, and the display is rebuilt from freshly loaded data.
        requirePresenter().view = this@HCS666FRF_XFragment
        historyView.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)
        refreshDisplay()
    }

    override fun initView() {
        // The presenter is created here, so requirePresenter calls elsewhere rely on initView
        // having run.
        mPresenter = SecondSensorPresenter()
        requirePresenter().view = this@HCS666FRF_XFragment
        contentLayout = requireView().findViewById(R.id.llContent)
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        settingsButton = requireView().findViewById(R.id.btnSettings)
        tempIcon = requireView().findViewById(R.id.ivTemp)
        humidityIcon = requireView().findViewById(R.id.ivHumidity)
        bigTempView = requireView().findViewById(R.id.tvBigTemp)
        smallTempView = requireView().findViewById(R.id.tvSmallTemp)
        tempUnitView = requireView().findViewById(R.id.tvTempUnit)
        bigHumidityView = requireView().findViewById(R.id.tvBigRH)
        humidityUnitView = requireView().findViewById(R.id.tvRHUnit)
        historyLayout = requireView().findViewById(R.id.llHistory)
        historyView = requireView().findViewById(R.id.tvHistory)
        tempTrendIcon = requireView().findViewById(R.id.ivTempTrend)
        humidityTrendIcon = requireView().findViewById(R.id.ivHumidityTrend)
        highTempView = requireView().findViewById(R.id.tvHighTemp)
        highTempTitleView = requireView().findViewById(R.id.tvHighTempTitle)
        lowTempView = requireView().findViewById(R.id.tvLowTemp)
        lowTempTitleView = requireView().findViewById(R.id.tvLowTempTitle)
        highHumidityView = requireView().findViewById(R.id.tvHighHumidity)
        highHumidityTitleView = requireView().findViewById(R.id.tvHighHumidityTitle)
        lowHumidityView = requireView().findViewById(R.id.tvLowHumidity)
        lowHumidityTitleView = requireView().findViewById(R.id.tvLowHumidityTitle)
        warningTextView = requireView().findViewById(R.id.warningTextView)
        val tempLayout: ConstraintLayout = requireView().findViewById(R.id.clTemp)
        val humidityLayout: ConstraintLayout = requireView().findViewById(R.id.clHumidity)

        // This lookup always uses address 1, not deviceAddress; the local only feeds the
        // product-code check below.
        val subDevice = Business.getSubDevice(deviceId, 1)

        if (mainDevice != null) {
            var flag = false
            if (subDevice != null && subDevice.pCode == ProductCodes.FETCH_ON_ADD.pCode) {
                flag = true
            }
            // Data is fetched only when the main device is loaded, the address-1 sub-device has
            // the FETCH_ON_ADD product code, and the fragment was opened for a newly added device.
            if (flag && newDevice) {
                requirePresenter().fetchData(deviceAddress, deviceId)
            }
        }
    }

    /**
     * Looks up by deviceId and deviceAddress; each failed step finishes the host activity and
     * returns early, so the panels are refreshed only when both devices exist.
     */
    private fun loadDevices() {
        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceId, deviceAddress)
        if (subDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        // The panels come from Business.deviceList on each call, so every refreshDisplay sees the
        // latest status.
        subDevicePanel = Business.getSubDevicePanel(Business.deviceList, deviceId, deviceAddress, 1, 0)
        mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, deviceId)
    }

    // Spans every run of non-numeric characters (units, '%'), leaving digits, '.' and '-' unstyled.
    private fun formatTemperatureText(text: String): SpannableStringBuilder {
        val spannableStringBuilder = SpannableStringBuilder()
        val stringArray = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "-")
        spannableStringBuilder.append(text)

        // Each listed character is replaced by an '@' string of the same length, so indices in
        // replaced line up with text; for "23.5°C", replaced is "@@@@°C" and one UnitSpan covers
        // indices 4 to 6.
        var replaced = text
        for (c in stringArray) {
            var replacement = ""
            for (i in c.indices) {
                replacement = BundleUtils.appendChar(replacement, '@')
            }
            replaced = replaced.replace(c, replacement)
        }
        // Scans for maximal runs of non-'@' characters: "--%" becomes "@@%" and gets one span over
        // index 2 to 3, while an all-digit string gets none.
        var startIdx = 0
        while (startIdx < replaced.length) {
            if (replaced[startIdx] == '@') {
                startIdx++
            } else {
                var endIdx = startIdx + 1
                while (endIdx < replaced.length && replaced[endIdx] != '@') {
                    endIdx++
                }
                spannableStringBuilder.setSpan(
                    UnitSpan(),
                    startIdx, endIdx,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                startIdx = endIdx
            }
        }
        return spannableStringBuilder
    }

    /**
     * Reads "color,alpha,imageUrl" from the sub-device style and applies the resulting base colors
     * and background; refreshDisplay later overrides the colors of any view in warning.
     */
    private fun applyColorTheme() {
        val style = subDevice?.style
        if (!style.isNullOrEmpty()) {
            val split = style.split(",")
            // The color is accepted only when the first field has exactly six characters and
            // Color.parseColor accepts it with a '#' prefix; otherwise normalColor keeps its prior
            // value.
            if (split[0].length == 6) {
                try {
                    Color.parseColor("#${split[0]}")
                    normalColor = split[0]
                } catch (e: IllegalArgumentException) {
                    Logger.error(TAG, "字体颜色错误")
                }
            }

            try {
                if (split.size > 1) {
                    // Parsed as hexadecimal; a bad value is logged and maskAlpha keeps its prior
                    // value.
                    maskAlpha = split[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.error(TAG, "透明度值错误")
            }

            if (split.size > 2) {
                backgroundImageUrl = split[2]
            }
        }

        var color = offlineColor
        // The normal color is used only when both panels exist and both report isTakeOn; otherwise
        // the offline color is used.
        if (subDevicePanel != null && mainDevicePanel != null && subDevicePanel!!.isTakeOn && mainDevicePanel!!.isTakeOn) {
            color = normalColor
        }
        // The stored six-digit string has no '#', so the prefix is supplied here before parsing.
        val parseColor = AppUtils.parseColorString('#', color)
        bigTempView.setTextColor(parseColor)
        smallTempView.setTextColor(parseColor)
        tempUnitView.setTextColor(parseColor)
        bigHumidityView.setTextColor(parseColor)
        humidityUnitView.setTextColor(parseColor)
        highTempView.setTextColor(parseColor)
        highTempTitleView.setTextColor(parseColor)
        lowTempView.setTextColor(parseColor)
        lowTempTitleView.setTextColor(parseColor)
        highHumidityView.setTextColor(parseColor)
        highHumidityTitleView.setTextColor(parseColor)
        lowHumidityView.setTextColor(parseColor)
        lowHumidityTitleView.setTextColor(parseColor)
        tempIcon.setColorFilter(parseColor, android.graphics.PorterDuff.Mode.SRC_IN)
        humidityIcon.setColorFilter(parseColor, android.graphics.PorterDuff.Mode.SRC_IN)
        humidityTrendIcon.setColorFilter(parseColor, android.graphics.PorterDuff.Mode.SRC_IN)
        tempTrendIcon.setColorFilter(parseColor, android.graphics.PorterDuff.Mode.SRC_IN)

        // Offline devices get the offline background and skip the image load entirely.
        if (subDevicePanel == null || mainDevicePanel == null || !subDevicePanel!!.isTakeOn || !mainDevicePanel!!.isTakeOn) {
            contentLayout.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
            return
        }

        if (backgroundImageUrl.isNotEmpty()) {
            // The image path is appended to Business.IMAGE_URL and loaded as a bitmap through
            // Glide bound to this fragment.
            val transformation = ImageLoader.load(
                StringBuilder().append(Business.IMAGE_URL), backgroundImageUrl,
                Glide.with(this).asBitmap()
            )

            transformation.into(object : BitmapTarget<Bitmap>() {
                override fun onResourceReady(o: Any?) {
                    val bitmap = o as Bitmap
                    // The downloaded image gets maskAlpha applied, then img_bg_mask is overlaid
                    // and the result becomes the content background.
                    val applyAlpha = BitmapUtils.setBitmapAlpha(bitmap, maskAlpha)

                    val decodeResource = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                    val processedBitmap = BitmapUtils.overlayBitmap(applyAlpha, decodeResource)
                    ViewUtils.setBackground(
                        contentLayout, BitmapDrawable(
                            resources,
                            processedBitmap
                        ), decodeResource, applyAlpha
                    )
                }

                override fun onLoadCleared(drawable: Drawable?) {
                }
            })
        } else {
            contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
        }
    }

    /**
     * Order matters: loadDevices refreshes the data, applyColorTheme sets the base colors, and the
     * warning checks after it override those colors; reversing the last two steps would wipe out
     * the warning tint.
     */
    private fun refreshDisplay() {
        loadDevices()
        applyColorTheme()
        // A home temperatureUnit of 0 selects the Celsius label; any other value, or a null home,
        // selects Fahrenheit.
        val unitString =
            if (Business.mHome?.temperatureUnit == 0) TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS) else TextManager.TextLookup.getText(
                StringKey.UNIT_TEMPERATURE_FAHRENHEIT
            )
        if (subDevicePanel != null) {
            val panel = subDevicePanel!!
            titleView.text = panel.name
            var warningParam = ""
            if (subDevice != null) {
                warningParam = subDevice!!.weatherSensorWarningParam ?: ""
            }
            // Every threshold check below reads its on/off flags and limits from this bean, which
            // is built even when the param is empty.
            val warningBean = WarningBean.getWarningBeanByParam(warningParam)
            // Warnings are cleared first and re-enabled only by the checks below, so an alarm that
            // no longer applies disappears on the next refresh.
            warningTextView.clearWarnings()
            var warningText = ""
            if (subDevice != null) {
                warningText = subDevice!!.getWarningTextByCode(EventTypes.HIGH_TEMP.code) ?: ""
            }
            warningTextView.setDEVICE_TEXT_HIGH_TEMP(warningText)

            warningText = ""
            if (subDevice != null) {
                warningText = subDevice!!.getWarningTextByCode(EventTypes.LOW_TEMP.code) ?: ""
            }
            warningTextView.setDEVICE_TEXT_LOW_TEMP(warningText)

            warningText = ""
            if (subDevice != null) {
                warningText = subDevice!!.getWarningTextByCode(EventTypes.FREEZE_TEMP.code) ?: ""
            }
            warningTextView.setDEVICE_TEXT_FREEZE_TEMP(warningText)
            warningText = ""
            if (subDevice != null) {
                warningText = subDevice!!.getWarningTextByCode(EventTypes.HIGH_HUMIDITY.code) ?: ""
            }
            warningTextView.setDEVICE_TEXT_HIGH_HUMIDITY(warningText)
            warningText = ""
            if (subDevice != null) {
                warningText = subDevice!!.getWarningTextByCode(EventTypes.LOW_HUMIDITY.code) ?: ""
            }
            warningTextView.setDEVICE_TEXT_LOW_HUMIDITY(warningText)
            tempUnitView.text = unitString

            var flag = false
            // A reading is shown only when both panels are taken on and displayTemperature is not
            // 5000.0f; otherwise the "--" branch turns all temperature warnings off.
            if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn && panel.isTakeOn
                && panel.displayTemperature != 5000.0f
            ) {
                // Trend 2 shows the up arrow and 3 the down arrow; any other value hides the icon
                // (8 is View.GONE).
                when (panel.temperatureTrend) {
                    2 -> {
                        tempTrendIcon.setVisibility(View.VISIBLE)
                        tempTrendIcon.setImageResource(R.mipmap.img_sensor_up)
                    }
                    3 -> {
                        tempTrendIcon.visibility = View.VISIBLE
                        tempTrendIcon.setImageResource(R.mipmap.img_sensor_down)
                    }
                    else -> tempTrendIcon.visibility = 8
                }
                // 32767.0f is shown as "HH" and, when the high-temperature warning is enabled,
                // raises it without a threshold compare; -32768.0f is handled the same way as "LL"
                // in the last branch.
                if (panel.displayTemperature == 32767.0f) {
                    bigTempView.text = "HH"
                    smallTempView.text = ""
                    if (warningBean.isHighTempOn) {
                        warningTextView.setHighTempWarningOn(true)
                        bigTempView.setTextColor(warningColor)
                        smallTempView.setTextColor(warningColor)
                        tempTrendIcon.setColorFilter(warningColor)
                        tempUnitView.setTextColor(warningColor)
                        tempIcon.setColorFilter(warningColor)
                    }
                } else if (panel.displayTemperature != -32768.0f) {
                    // flag marks that a numeric reading is on screen; the high and low rows use it
                    // to decide whether the current reading may be shown.
                    flag = true
                    val formatDecimal = BundleUtils.formatDecimal(
                        BigDecimal(panel.displayTemperature.toDouble()),
                        1,
                        4,
                        "BigDecimal(it.displayTem…ROUND_HALF_UP).toString()"
                    )
                    // The last two characters form the small part: a formatted "23.5" shows "23"
                    // large and ".5" small.
                    val substring = formatDecimal.substring(0, formatDecimal.length - 2)
                    bigTempView.text = substring
                    val substring2 = formatDecimal.substring(formatDecimal.length - 2, formatDecimal.length)
                    smallTempView.text = substring2
                    // Thresholds are inclusive: with a high limit of 30.0, a reading of exactly
                    // 30.0 turns the warning on.
                    if (warningBean.isHighTempOn && panel.displayTemperature >= warningBean.getDisplayHighTemp()) {
                        warningTextView.setHighTempWarningOn(true)
                        bigTempView.setTextColor(warningColor)
                        smallTempView.setTextColor(warningColor)
                        tempTrendIcon.setColorFilter(warningColor)
                        tempUnitView.setTextColor(warningColor)
                        tempIcon.setColorFilter(warningColor)
                    }
                    if (warningBean.isLowTempOn && panel.displayTemperature <= warningBean.getDisplayLowTemp()) {
                        warningTextView.setLowTempWarningOn(true)
                        bigTempView.setTextColor(warningColor)
                        smallTempView.setTextColor(warningColor)
                        tempTrendIcon.setColorFilter(warningColor)
                        tempUnitView.setTextColor(warningColor)
                        tempIcon.setColorFilter(warningColor)
                    }
                    // The freeze warning also requires the sub-device model code to equal
                    // FREEZE_ALERT_MODEL, so other models never show it.
                    if (warningBean.isFreezeOn && panel.displayTemperature <= warningBean.getDisplayFreezeTemp() && subDevice != null && subDevice!!.getModelCode() == ProductCodes.FREEZE_ALERT_MODEL.modelCode) {
                        warningTextView.setFreezeWarningOn(true)
                        bigTempView.setTextColor(warningColor)
                        smallTempView.setTextColor(warningColor)
                        tempTrendIcon.setColorFilter(warningColor)
                        tempUnitView.setTextColor(warningColor)
                        tempIcon.setColorFilter(warningColor)
                    }
                } else {
                    bigTempView.text = "LL"
                    smallTempView.text = ""
                    if (warningBean.isLowTempOn) {
                        warningTextView.setLowTempWarningOn(true)
                        bigTempView.setTextColor(warningColor)
                        smallTempView.setTextColor(warningColor)
                        tempTrendIcon.setColorFilter(warningColor)
                        tempUnitView.setTextColor(warningColor)
                        tempIcon.setColorFilter(warningColor)
                    }
                    // In the "LL" case, the freeze warning skips the threshold compare but keeps
                    // the model check.
                    if (warningBean.isFreezeOn && subDevice != null && subDevice!!.getModelCode() == ProductCodes.FREEZE_ALERT_MODEL.modelCode) {
                        warningTextView.setFreezeWarningOn(true)
                        bigTempView.setTextColor(warningColor)
                        smallTempView.setTextColor(warningColor)
                        tempTrendIcon.setColorFilter(warningColor)
                        tempUnitView.setTextColor(warningColor)
                        tempIcon.setColorFilter(warningColor)
                    }
                }
            } else {
                bigTempView.text = "--"
                smallTempView.text = ""
                warningTextView.setHighTempWarningOn(false)
                warningTextView.setLowTempWarningOn(false)
                warningTextView.setFreezeWarningOn(false)
            }

            // High row: when offline or the max is 5000.0f, it shows the current reading or "--"
            // plus the unit. Otherwise a flagged day change shows the current reading, 32767 or
            // -32768 show "HH" or "LL", and a reading above the stored max replaces it, so a max
            // of 25.0 with a reading of 26.3 shows 26.3.
            val temperatureString = if (mainDevicePanel == null || !mainDevicePanel!!.isTakeOn || !panel.isTakeOn || panel.maxTemperature == 5000.0f) {
                if (dateChanged && flag) {
                    val displayTemperatureDecimal = DecimalUtils.formatDecimal(
                        BigDecimal(panel.displayTemperature.toDouble()),
                        1, 4,
                        StringBuilder(),
                        unitString
                    )
                    displayTemperatureDecimal
                } else if (flag) {
                    val displayTemperatureDecimal = DecimalUtils.formatDecimal(
                        BigDecimal(panel.displayTemperature.toDouble()),
                        1, 4,
                        StringBuilder(),
                        unitString
                    )
                    displayTemperatureDecimal
                } else {
                    ViewUtils.concat("--", unitString)
                }
            } else if (dateChanged && flag) {
                val displayTemperatureDecimal = DecimalUtils.formatDecimal(
                    BigDecimal(panel.displayTemperature.toDouble()),
                    1, 4,
                    StringBuilder(),
                    unitString
                )
                displayTemperatureDecimal
            } else if (panel.maxTemperature == 32767.0f) {
                "HH"
            } else if (panel.maxTemperature == -32768.0f) {
                "LL"
            } else if (flag && panel.displayTemperature > panel.maxTemperature) {
                val displayTemperatureDecimal = DecimalUtils.formatDecimal(
                    BigDecimal(panel.displayTemperature.toDouble()),
                    1, 4,
                    StringBuilder(),
                    unitString
                )
                displayTemperatureDecimal
            } else {
                val maxTemperatureDecimal = DecimalUtils.formatDecimal(
                    BigDecimal(panel.maxTemperature.toDouble()),
                    1, 4,
                    StringBuilder(),
                    unitString
                )
                maxTemperatureDecimal
            }
            // Passed through formatTemperatureText so the unit part carries a UnitSpan apart from
            // the digits.
            highTempView.setText(formatTemperatureText(temperatureString), TextView.BufferType.SPANNABLE)
            // The low row mirrors the high row, using minTemperature and letting a current reading
            // below the stored minimum take its place.
            val lowTempString = if (mainDevicePanel == null || !mainDevicePanel!!.isTakeOn || !panel.isTakeOn || panel.minTemperature == 5000.0f) {
                if (dateChanged && flag) {
                    val displayTemperatureDecimal = DecimalUtils.formatDecimal(
                        BigDecimal(panel.displayTemperature.toDouble()),
                        1, 4,
                        StringBuilder(),
                        unitString
                    )
                    displayTemperatureDecimal
                } else if (flag) {
                    val displayTemperatureDecimal = DecimalUtils.formatDecimal(
                        BigDecimal(panel.displayTemperature.toDouble()),
                        1, 4,
                        StringBuilder(),
                        unitString
                    )
                    displayTemperatureDecimal
                } else {
                    ViewUtils.concat("--", unitString)
                }
            } else if (dateChanged && flag) {
                val displayTemperatureDecimal = DecimalUtils.formatDecimal(
                    BigDecimal(panel.displayTemperature.toDouble()),
                    1, 4,
                    StringBuilder(),
                    unitString
                )
                displayTemperatureDecimal
            } else if (panel.minTemperature == 32767.0f) {
                "HH"
            } else if (panel.minTemperature == -32768.0f) {
                "LL"
            } else if (flag && panel.displayTemperature < panel.minTemperature) {
                val displayTemperatureDecimal = DecimalUtils.formatDecimal(
                    BigDecimal(panel.displayTemperature.toDouble()),
                    1, 4,
                    StringBuilder(),
                    unitString
                )
                displayTemperatureDecimal
            } else {
                val minTemperatureDecimal = DecimalUtils.formatDecimal(
                    BigDecimal(panel.minTemperature.toDouble()),
                    1, 4,
                    StringBuilder(),
                    unitString
                )
                minTemperatureDecimal
            }
            lowTempView.setText(formatTemperatureText(lowTempString), TextView.BufferType.SPANNABLE)

            var humidityFlag = false
            // A humidity of -1 counts as no reading: it shows "--" and turns both humidity
            // warnings off.
            if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn && panel.isTakeOn && panel.humidity != -1) {
                bigHumidityView.text = panel.humidity.toString()
                when (panel.humidityTrend) {
                    2 -> {
                        humidityTrendIcon.setVisibility(View.VISIBLE)
                        humidityTrendIcon.setImageResource(R.mipmap.img_sensor_up)
                    }
                    3 -> {
                        humidityTrendIcon.visibility = View.VISIBLE
                        humidityTrendIcon.setImageResource(R.mipmap.img_sensor_down)
                    }
                    else -> humidityTrendIcon.visibility = 8
                }
                // Inclusive compare against the limit after toInt: if the high limit converts to
                // 70, a humidity of 70 raises the warning.
                if (warningBean.isHighHumidityOn && panel.humidity >= warningBean.getHighHumidity().toInt()) {
                    warningTextView.setHighHumidityWarningOn(true)
                    bigHumidityView.setTextColor(warningColor)
                    humidityUnitView.setTextColor(warningColor)
                    humidityTrendIcon.setColorFilter(warningColor)
                    humidityIcon.setColorFilter(warningColor)
                }
                if (warningBean.isLowHumidityOn && panel.humidity <= warningBean.getLowHumidity().toInt()) {
                    warningTextView.setLowHumidityWarningOn(true)
                    bigHumidityView.setTextColor(warningColor)
                    humidityUnitView.setTextColor(warningColor)
                    humidityTrendIcon.setColorFilter(warningColor)
                    humidityIcon.setColorFilter(warningColor)
                }
                // humidityFlag plays the same role for the humidity rows as flag does for
                // temperature.
                humidityFlag = true
            } else {
                bigHumidityView.text = "--"
                warningTextView.setHighHumidityWarningOn(false)
                warningTextView.setLowHumidityWarningOn(false)
            }

            // When online with a stored maxHumidity other than -1, a flagged day change or a
            // current humidity above the max uses BundleUtils.appendPercent on the panel;
            // otherwise it shows the max plus '%'. Without a stored max, appendPercent is used
            // whenever a reading exists, else "--%".
            val humidityString = if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn && panel.isTakeOn && panel.maxHumidity != -1) {
                if (dateChanged && humidityFlag) {
                    BundleUtils.appendPercent(panel, StringBuilder(), '%')
                } else if (humidityFlag && panel.humidity > panel.maxHumidity) {
                    BundleUtils.appendPercent(panel, StringBuilder(), '%')
                } else {
                    panel.maxHumidity.toString() + "%"
                }
            } else if (dateChanged && humidityFlag) {
                BundleUtils.appendPercent(panel, StringBuilder(), '%')
            } else if (humidityFlag) {
                BundleUtils.appendPercent(panel, StringBuilder(), '%')
            } else {
                "--%"
            }
            // For a string such as "55%", only the '%' receives the span.
            highHumidityView.setText(formatTemperatureText(humidityString), TextView.BufferType.SPANNABLE)

            // Mirrors the high humidity row using minHumidity, with a current humidity below the
            // minimum taking its place.
            val lowHumidityString = if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn && panel.isTakeOn && panel.minHumidity != -1) {
                if (dateChanged && humidityFlag) {
                    BundleUtils.appendPercent(panel, StringBuilder(), '%')
                } else if (humidityFlag && panel.humidity < panel.minHumidity) {
                    BundleUtils.appendPercent(panel, StringBuilder(), '%')
                } else {
                    panel.minHumidity.toString() + "%"
                }
            } else if (dateChanged && humidityFlag) {
                BundleUtils.appendPercent(panel, StringBuilder(), '%')
            } else if (humidityFlag) {
                BundleUtils.appendPercent(panel, StringBuilder(), '%')
            } else {
                "--%"
            }
            lowHumidityView.setText(formatTemperatureText(lowHumidityString), TextView.BufferType.SPANNABLE)
        } else {
            // With no sub-device panel, every value shows "--" and all warnings stay cleared,
            // while the unit label is still set.
            warningTextView.clearWarnings()
            tempUnitView.text = unitString
            bigTempView.text = "--"
            smallTempView.text = ""
            bigHumidityView.text = "--"
            highTempView.setText(formatTemperatureText("--$unitString"), TextView.BufferType.SPANNABLE)
            lowTempView.setText(formatTemperatureText("--$unitString"), TextView.BufferType.SPANNABLE)
            highHumidityView.setText(formatTemperatureText("--%"), TextView.BufferType.SPANNABLE)
            lowHumidityView.setText(formatTemperatureText("--%"), TextView.BufferType.SPANNABLE)
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_hcs666frf_x

    // Every 5 s, flags whether the sub-device's last status is from a different day than today in the home's time zone.
    inner class PanelRefreshThread : Thread() {
        /**
         * Set by interrupt and by a caught InterruptedException; the loop checks it once per pass.
         */
        private var stopRequested = false

        /**
         * Overridden so that an interrupt also requests the stop, even when it arrives while the
         * thread is not sleeping.
         */
        override fun interrupt() {
            super.interrupt()
            stopRequested = true
        }

        override fun run() {
            while (!stopRequested) {
                try {
                    val mainPanel = mainDevicePanel
                    var shouldUpdate = false
                    // dateChanged is recomputed only while both panels are taken on; otherwise it
                    // keeps its last value.
                    if (mainPanel != null && mainPanel.isTakeOn) {
                        val subPanel = subDevicePanel
                        if (subPanel != null && subPanel.isTakeOn) {
                            val currentTimeMillis = System.currentTimeMillis()
                            val timeZoneId = Business.mHome?.timeZone ?: ""
                            // Both times are read in the home's time zone; Java's
                            // TimeZone.getTimeZone gives GMT for an ID it does not recognise.
                            val calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId))
                            calendar.timeInMillis = currentTimeMillis
                            // Calendar field 1 is YEAR, 2 is the zero-based MONTH (hence +1) and 5
                            // is DAY_OF_MONTH.
                            val currentYear = calendar[1]
                            val currentMonth = calendar[2] + 1
                            val currentDay = calendar[5]
                            // A null statusTime counts as 0 ms, the epoch, which never falls on
                            // today, so dateChanged becomes true.
                            val panelTime = subDevicePanel?.statusTime ?: 0L
                            calendar.timeInMillis = panelTime
                            val panelYear = calendar[1]
                            val panelMonth = calendar[2] + 1
                            val panelDay = calendar[5]
                            // A status stamped shortly before midnight, checked shortly after it,
                            // differs in day, so the rows switch to the current reading even
                            // though only minutes have passed.
                            shouldUpdate = currentYear != panelYear || currentMonth != panelMonth || currentDay != panelDay
                            dateChanged = shouldUpdate
                        }
                    }
                    // An interrupt during this sleep throws InterruptedException, which ends the
                    // loop.
                    sleep(5000L)
                } catch (e: InterruptedException) {
                    stopRequested = true
                }
            }
        }
    }

}
