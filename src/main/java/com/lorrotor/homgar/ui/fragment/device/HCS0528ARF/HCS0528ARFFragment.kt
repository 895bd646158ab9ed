/*
 * Shows one pool temperature sensor sub-device, found by the mid and addr parsed from the "id"
 * argument. It colours the screen from the sub-device's style, shows the current reading split
 * into a whole part and a one-decimal part (or HH, LL or "--"), highlights readings that cross the
 * warning limits and renders the daily maximum and minimum. onCreate parses arguments and
 * thresholds and looks up the devices, initView binds views and starts DayChangeThread, and
 * onResume, event messages and the thread all call refreshView. The device fields and isDayChanged
 * are shared between the main thread and DayChangeThread.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS0528ARF

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.activity.ReactViewUtils
import app.device.SubDeviceCommandPresenter
import app.device.mvp.SensorView
import app.text.Logger
import text.StringKey
import app.text.StringResources
import ui.clickWithTrigger
import events.EventCatalog
import span.PercentSpan
import app.util.ExceptionUtil

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.WarningBean
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.lorrotor.homgar.ui.widget.WarningTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import java.math.BigDecimal
import java.util.Calendar
import java.util.TimeZone

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HCS0528ARFFragment: BaseMvpFragment<SubDeviceCommandPresenter>(), SensorView {

    /**
     * Filled in onCreate and again in each refreshView from Business; they stay null when the
     * lookups fail, and refreshView then draws only the dash state.
     */
    private var subDevice: SubDevice? = null
    private var devicePanel: DevicePanel? = null
    private var mainDevice: DevicePanel? = null



    /**
     * Read from the "new_device" argument; initView schedules a presenter refresh only when this
     * is true.
     */
    private var newDevice: Boolean = false
    private lateinit var llContent: LinearLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnSettings: ImageButton
    private lateinit var tvSubTitle: TextView
    private lateinit var tvBigTemp: TextView
    private lateinit var tvSmallTemp: TextView
    private lateinit var tvTempUnit: TextView
    private lateinit var bgRing: ImageView
    private lateinit var clStatus: ConstraintLayout
    private lateinit var clHistory: ConstraintLayout
    lateinit var tvHistory: TextView
    private lateinit var clOffline: ConstraintLayout
    private lateinit var tvDeviceStatus: TextView
    private lateinit var tvMinTempTitle: TextView
    private lateinit var tvMinTemp: TextView
    private lateinit var tvMaxTempTitle: TextView
    private lateinit var tvMaxTemp: TextView
    private lateinit var ivTempStatus: ImageView
    private lateinit var warningTextView: WarningTextView

    /**
     * Both thresholds come from a string resource divided by ten; while both are zero, the comfort
     * icon is shown whatever the reading.
     */
    private var coldThreshold: Float = 0.0f
    private var hotThreshold: Float = 0.0f
    /**
     * Written by DayChangeThread and read by refreshView; when true and a numeric reading is
     * shown, both max and min show the current reading.
     */
    private var isDayChanged: Boolean = false

    /**
     * Both are parsed from the "id" argument, so "ABC_2" gives mid "ABC" and addr 2; addr stays 1
     * when no id is given.
     */
    private var mid: String = ""
    private var addr: Int = 1
    /**
     * Hex colours kept without '#', which refreshView adds before parsing; onColor is replaced by
     * the style's first field when that field is valid.
     */
    private var onColor: String = "FFFFFF"
    private var backgroundUrl: String = ""
    private var alpha: Int = 100
    private var offColor: String = "CCCCCC"
    private var alertColor: Int = Color.parseColor("#C1272D")

    /**
     * Started once in initView and stopped in onDestroy.
     */
    private val dayChecker = DayChangeThread()

    override fun getLayoutId2(): Int {
        return R.layout.fragment_hcs0528arf
    }

    /**
     * Back pops the fragment, settings opens the settings fragment with MID and addr as arguments,
     * and history starts ChartWebActivity with the same pair nested under the "data" extra.
     */
    override fun initData() {
        btnBack.clickWithTrigger {
            popBackStack()
        }

        btnSettings.clickWithTrigger {
            val bundle = Bundle().apply{
                putString("MID",  mid)
                putInt("addr",  addr)
            }
            startFragment(HCS0528ARFSettingsFragment().apply {
                arguments = bundle
            })
        }

        clHistory.clickWithTrigger {
            val bundle = Bundle()
            bundle.putString("MID",  mid)
            bundle.putInt("addr",  addr)
            val intent = Intent(appContext, ChartWebActivity::class.java)
            intent.putExtra("data",bundle)
            startActivity(intent)
        }

        // dims the history entry while it is pressed
        clHistory.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> v.alpha = 0.6f
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1.0f
            }
            // Returning false leaves the event unconsumed, so the view's own touch handling and
            // the click listener above still run.
            false
        }
    }

    override fun initView() {
        // The presenter must exist before the lookup below can call scheduleRefresh on it.
        presenter = SubDeviceCommandPresenter()
        presenter.view = this

        llContent = requireView().findViewById(R.id.llContent)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSettings = requireView().findViewById(R.id.btnSettings)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvBigTemp = requireView().findViewById(R.id.tvBigTemp)
        tvSmallTemp = requireView().findViewById(R.id.tvSmallTemp)
        tvTempUnit = requireView().findViewById(R.id.tvTempUnit)
        tvMinTemp = requireView().findViewById(R.id.tvMinTemp)
        tvMaxTemp = requireView().findViewById(R.id.tvMaxTemp)
        ivTempStatus = requireView().findViewById(R.id.ivTempStatus)

        bgRing = requireView().findViewById(R.id.bgRing)

        clStatus = requireView().findViewById(R.id.clStatus)

        clHistory = requireView().findViewById(R.id.clHistory)
        tvHistory = requireView().findViewById(R.id.tvHistory)

        clOffline = requireView().findViewById(R.id.clOffline)
        val ivDevice = requireView().findViewById<ImageView>(R.id.ivDevice)
        tvDeviceStatus = requireView().findViewById(R.id.tvDeviceStatus)

        tvMinTempTitle = requireView().findViewById(R.id.tvMinTempTitle)
        tvMaxTempTitle = requireView().findViewById(R.id.tvMaxTempTitle)

        warningTextView = requireView().findViewById(R.id.warningTextView)

        // Texts are taken from StringResources at runtime, not from the layout.
        tvHistory.text = StringResources.getString(StringKey.SENSOR_HISTORY_RECORD)

        tvDeviceStatus.text = StringResources.getString(StringKey.STATUS_OFFLINE)

        tvSubTitle.text = StringResources.getString(StringKey.POOL_REAL_TIME_TEMPERATURE)

        // This looks up address 1 of mid, not addr; the refresh is scheduled only for a newly
        // added device whose product code is ProductModel.V.
        val subDevice = Business.getSubDevice(mid, 1)
        if (subDevice != null && subDevice.pcode == ProductModel.V.pCode && newDevice)
            presenter.scheduleRefresh(addr, mid)

        dayChecker.start()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Only messages targeted at "multi" are handled; the three update actions redraw after
        // runAfterAnimation runs the block, and any other action is ignored.
        if (msg.target == "multi") {
            when (msg.action) {
                Action.UPDATE_STATUS_CHANGE,
                Action.UPDATE_STATUS_COMPLETE -> runAfterAnimation {
                    refreshView()
                }
                Action.UPDATE_HOME_FRAGMENT -> runAfterAnimation(Runnable {
                    refreshView()
                })
                else -> {}
            }
        }
    }

    /**
     * Rounds through the float's decimal string rather than its binary value: 21.05f prints as
     * "21.05", which HALF_UP gives "21.1", whereas the exact binary value is slightly below 21.05
     * and would round to "21.0"; 22f gives "22.0".
     */
    fun formatTemperature(value: Float): String {
        return BigDecimal(value.toString()).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
    }

    /**
     * Re-reads the devices from Business on every call, so changes from other screens show up; a
     * missing main or sub device finishes the hosting activity.
     */
    fun refreshView() {
        if (Business.getMainDevice(mid) == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        } else {
            subDevice = Business.getSubDevice(mid, addr)
            if (subDevice == null) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            } else {
                devicePanel = Business.getSubDevicePanel(Business.getDeviceList(), mid, addr, 1, 0)
                mainDevice = Business.getMainDevicePanel(Business.getDeviceList(), mid)
            }
        }

        // Style is a comma-separated list of text colour hex, alpha hex and background URL; for
        // example "00FF00,CC" sets onColor to "00FF00" and alpha to 204, leaving backgroundUrl
        // unchanged.
        subDevice?.style?.let {
            if (it.isNotEmpty()) {
                val s: List<String> = it.split(",")
                // Only a six-character field is tried, and parseColor acts as the check: an
                // invalid hex throws and the previous onColor is kept.
                if (s[0].length == 6) {
                    try {
                        Color.parseColor("#" + s[0])
                        this.onColor = s[0]
                    } catch (e: IllegalArgumentException) {
                        Logger.logError(TAG, "字体颜色错误")
                    }
                }

                try {
                    if (s.size > 1)
                        // Parsed base 16, so "FF" gives 255; a bad value is logged and alpha keeps
                        // its last value.
                        alpha = s[1].toInt(16)
                } catch (e: NumberFormatException) {
                    Logger.logError(TAG, "透明度值错误")
                }

                if (s.size > 2)
                    backgroundUrl = s[2]
            }
        }

        // onColor is used only when both the sub-device panel and the main device report isTakeOn;
        // otherwise everything is drawn in offColor.
        var tempColor = offColor

        if (devicePanel != null && mainDevice != null && devicePanel!!.isTakeOn) {
            if (mainDevice!!.isTakeOn)
                tempColor = onColor
        }

        val color = Color.parseColor("#$tempColor")


        tvMaxTemp.setTextColor(color)
        tvMinTemp.setTextColor(color)
        tvMaxTempTitle.setTextColor(color)
        tvMinTempTitle.setTextColor(color)
        tvSubTitle.setTextColor(color)
        tvBigTemp.setTextColor(color)
        tvSmallTemp.setTextColor(color)
        tvTempUnit.setTextColor(color)
        tvDeviceStatus.setTextColor(color)

        // SRC_IN keeps the ring image's shape and replaces its colour with the chosen one.
        bgRing.setColorFilter(color, PorterDuff.Mode.SRC_IN)

        // Online devices get the style's background image or the default shape; any other state
        // gets the offline background. When a load is cleared, the current background is left in
        // place.
        if (devicePanel != null && mainDevice != null && devicePanel!!.isTakeOn && mainDevice!!.isTakeOn) {
            if (backgroundUrl.isNotEmpty())
                Glide.with(this).asBitmap().checkLoad(backgroundUrl).into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        llContent.background = BitmapDrawable(resources, resource)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
            else
                llContent.setBackgroundResource(R.drawable.shape_bg_device)

        } else {
            llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        }

        // Unit 0 selects Celsius and any other value Fahrenheit; the unit text is appended to the
        // max and min strings below.
        val tempUnit = Business.mHome!!.temperatureUnit
        val unit = if (tempUnit == 0)
            StringResources.getString(StringKey.UNIT_TEMPERATURE_CELSIUS)
        else
            StringResources.getString(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)

        if (devicePanel != null) {

            tvTitle.text = devicePanel!!.name
            // set only when a numeric reading (not HH / LL / offline) is shown
            var isTempValid = false
            // A missing warning parameter is passed as an empty string, and WarningBean decides
            // the flags and limits from it.
            val panelParam = subDevice?.weatherSensorWarningParam
                ?: ""
            val warning = WarningBean.getWarningBeanByParam(panelParam)
            // Cleared on every refresh because the branches below only ever switch warnings on, so
            // a warning from an earlier reading would otherwise stay lit.
            warningTextView.resetWarnings()


            warningTextView.DEVICE_TEXT_HIGH_TEMP = subDevice?.getWarningTextByCode(EventCatalog.highTemperatureWarning.code) ?: ""
            warningTextView.DEVICE_TEXT_LOW_TEMP = subDevice?.getWarningTextByCode(EventCatalog.lowTemperatureWarning.code) ?: ""

            tvTempUnit.text = unit

            // 5000 means no reading; 32767 / -32768 mean out of range high / low
            if (mainDevice?.isTakeOn == true && devicePanel!!.isTakeOn && devicePanel!!.displayTemperature != 5000f) {
                clOffline.visibility = View.GONE
                clStatus.visibility = View.VISIBLE
                bgRing.visibility = View.VISIBLE

                // With no thresholds configured, only the comfort icon is used; otherwise the icon
                // follows the Fahrenheit reading against the thresholds.
                when {

                    coldThreshold == 0.0f && hotThreshold == 0.0f -> {
                        ivTempStatus.setImageResource(R.mipmap.img_pool_comfort)

                        if (devicePanel!!.displayTemperature == 32767f) {
                            tvBigTemp.text = "HH"
                            tvSmallTemp.text = ""
                            if (warning.isHighTempOn) {
                                warningTextView.setHighTempWarningOn(true)
                                tvBigTemp.setTextColor(alertColor)
                                tvSmallTemp.setTextColor(alertColor)
                                tvTempUnit.setTextColor(alertColor)
                            }
                        } else if (devicePanel!!.displayTemperature != -32768f) {
                            // The reading and both limits are rounded to one decimal before
                            // comparing, so a reading of 30.04 against a limit of 30.0 becomes
                            // 30.0 >= 30.0 and raises the high warning.
                            val temp = formatTemperature(devicePanel!!.displayTemperature).toFloat()
                            val highTempLimit = formatTemperature(warning.displayHighTemp).toFloat()
                            val lowTempLimit = formatTemperature(warning.displayLowTemp).toFloat()
                            val tempString = temp.toString()
                            // The last two characters form the small part: "25.3" shows "25" big
                            // and ".3" small, and "-3.5" shows "-3" and ".5".
                            tvBigTemp.text = tempString.substring(0, tempString.length - 2)
                            tvSmallTemp.text = tempString.substring(tempString.length - 2, tempString.length)

                            if (warning.isHighTempOn)
                                if (temp >= highTempLimit) {
                                    warningTextView.setHighTempWarningOn(true)
                                    tvBigTemp.setTextColor(alertColor)
                                    tvSmallTemp.setTextColor(alertColor)
                                    tvTempUnit.setTextColor(alertColor)
                                }

                            if (warning.isLowTempOn)
                                if (temp <= lowTempLimit) {
                                    warningTextView.setLowTempWarningOn(true)
                                    tvBigTemp.setTextColor(alertColor)
                                    tvSmallTemp.setTextColor(alertColor)
                                    tvTempUnit.setTextColor(alertColor)
                                }
                            isTempValid = true

                        } else {
                            tvBigTemp.text = "LL"
                            tvSmallTemp.text = ""
                            if (warning.isLowTempOn) {
                                warningTextView.setLowTempWarningOn(true)
                                tvBigTemp.setTextColor(alertColor)
                                tvSmallTemp.setTextColor(alertColor)
                                tvTempUnit.setTextColor(alertColor)
                            }
                        }

                    }

                    // Reaching here means thresholds are configured; HH always shows the hot icon.
                    devicePanel!!.displayTemperature == 32767f -> {
                        tvBigTemp.text = "HH"
                        tvSmallTemp.text = ""
                        ivTempStatus.setImageResource(R.mipmap.img_pool_hot)

                        if (warning.isHighTempOn) {
                            warningTextView.setHighTempWarningOn(true)
                            tvBigTemp.setTextColor(alertColor)
                            tvSmallTemp.setTextColor(alertColor)
                            tvTempUnit.setTextColor(alertColor)
                        }
                    }

                    // Unlike the no-threshold branch, the warning limits here are compared with
                    // the unrounded reading.
                    devicePanel!!.displayTemperature != -32768f -> {
                        val bigText = BigDecimal(devicePanel!!.displayTemperature.toString()).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                        tvBigTemp.text = bigText.substring(0, bigText.length - 2)
                        tvSmallTemp.text = bigText.substring(bigText.length - 2, bigText.length)

                        when {
                            // The icon uses temperatureF even when Celsius is displayed. Cold is
                            // checked first, so it wins if both conditions hold; with thresholds
                            // 60.0 and 86.0, 59 is cold, 90 is hot and 75 is comfort.
                            devicePanel!!.temperatureF <= coldThreshold -> ivTempStatus.setImageResource(R.mipmap.img_pool_cold)
                            devicePanel!!.temperatureF >= hotThreshold -> ivTempStatus.setImageResource(R.mipmap.img_pool_hot)
                            else -> ivTempStatus.setImageResource(R.mipmap.img_pool_comfort)
                        }

                        if (warning.isHighTempOn)
                            if (devicePanel!!.displayTemperature >= warning.displayHighTemp) {
                                warningTextView.setHighTempWarningOn(true)

                                tvBigTemp.setTextColor(alertColor)
                                tvSmallTemp.setTextColor(alertColor)
                                tvTempUnit.setTextColor(alertColor)
                            }

                        if (warning.isLowTempOn)
                            if (devicePanel!!.displayTemperature <= warning.displayLowTemp) {
                                warningTextView.setLowTempWarningOn(true)
                                tvBigTemp.setTextColor(alertColor)
                                tvSmallTemp.setTextColor(alertColor)
                                tvTempUnit.setTextColor(alertColor)
                            }
                        isTempValid = true
                    }

                    else -> {
                        tvBigTemp.text = "LL"
                        tvSmallTemp.text = ""
                        ivTempStatus.setImageResource(R.mipmap.img_pool_cold)

                        if (warning.isLowTempOn) {
                            warningTextView.setLowTempWarningOn(true)
                            tvBigTemp.setTextColor(alertColor)
                            tvSmallTemp.setTextColor(alertColor)
                            tvTempUnit.setTextColor(alertColor)
                        }
                    }

                }

            } else {
                // Offline or no reading: both warnings are cleared, the offline panel replaces the
                // status area and the ring stays visible.
                tvBigTemp.text = "--"
                tvSmallTemp.text = ""
                warningTextView.setHighTempWarningOn(false)
                warningTextView.setLowTempWarningOn(false)
                clOffline.visibility = View.VISIBLE
                clStatus.visibility = View.GONE
                bgRing.visibility = View.VISIBLE
            }

            // Priority order: after a day change, the current reading, because the stored max is
            // from the previous day; then the HH or LL sentinels; then the current reading if it
            // exceeds the stored max; otherwise the stored max. For example, a stored 28.0 with a
            // current 29.4 shows 29.4 plus the unit.
            val maxTempStr: String = if (mainDevice?.isTakeOn == true && devicePanel!!.isTakeOn && devicePanel!!.maxTemperature != 5000f) {
                when {
                    isDayChanged && isTempValid -> {
                        BigDecimal(devicePanel!!.displayTemperature.toString())
                            .setScale(1, BigDecimal.ROUND_HALF_UP)
                            .toString() + unit
                    }
                    devicePanel!!.maxTemperature == 32767f -> {
                        "HH$unit"
                    }
                    devicePanel!!.maxTemperature == -32768f -> {
                        "LL$unit"
                    }
                    isTempValid && devicePanel!!.displayTemperature > devicePanel!!.maxTemperature -> {
                        BigDecimal(devicePanel!!.displayTemperature.toString())
                            .setScale(1, BigDecimal.ROUND_HALF_UP)
                            .toString() + unit
                    }
                    else -> {
                        BigDecimal(devicePanel!!.maxTemperature.toString())
                            .setScale(1, BigDecimal.ROUND_HALF_UP)
                            .toString() + unit
                    }
                }
            } else {
                // With no stored max or the device offline, the current reading is shown if it is
                // numeric, else "--"; both numeric cases give the same text.
                when {
                    isDayChanged && isTempValid -> {
                        BigDecimal(devicePanel!!.displayTemperature.toString())
                            .setScale(1, BigDecimal.ROUND_HALF_UP)
                            .toString() + unit
                    }
                    isTempValid -> {
                        BigDecimal(devicePanel!!.displayTemperature.toString())
                            .setScale(1, BigDecimal.ROUND_HALF_UP)
                            .toString() + unit
                    }
                    else -> {
                        "--$unit"
                    }
                }
            }

            val maxTempSpan = SpannableString(maxTempStr)
            // The span covers only the final character, the last character of the unit; the string
            // is never empty because it always starts with digits, HH, LL or "--".
            maxTempSpan.setSpan(PercentSpan(0.2f, 2), maxTempStr.length - 1, maxTempStr.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            tvMaxTemp.text = maxTempSpan


            // Mirrors the maximum logic, with the current reading replacing the stored min only
            // when it is lower.
            val minTempStr: String = if (mainDevice?.isTakeOn == true && devicePanel!!.isTakeOn && devicePanel!!.minTemperature != 5000f) {
                when {
                    isDayChanged && isTempValid -> {
                        BigDecimal(devicePanel!!.displayTemperature.toString())
                            .setScale(1, BigDecimal.ROUND_HALF_UP)
                            .toString() + unit
                    }
                    devicePanel!!.minTemperature == 32767f -> {
                        "HH$unit"
                    }
                    devicePanel!!.minTemperature == -32768f -> {
                        "LL$unit"
                    }
                    isTempValid && devicePanel!!.displayTemperature < devicePanel!!.minTemperature -> {
                        BigDecimal(devicePanel!!.displayTemperature.toString())
                            .setScale(1, BigDecimal.ROUND_HALF_UP)
                            .toString() + unit
                    }
                    else -> {
                        BigDecimal(devicePanel!!.minTemperature.toString())
                            .setScale(1, BigDecimal.ROUND_HALF_UP)
                            .toString() + unit
                    }
                }
            } else {
                when {
                    isDayChanged && isTempValid -> {
                        BigDecimal(devicePanel!!.displayTemperature.toString())
                            .setScale(1, BigDecimal.ROUND_HALF_UP)
                            .toString() + unit
                    }
                    isTempValid -> {
                        BigDecimal(devicePanel!!.displayTemperature.toString())
                            .setScale(1, BigDecimal.ROUND_HALF_UP)
                            .toString() + unit
                    }
                    else -> {
                        "--$unit"
                    }
                }
            }
            val minTempSpan = SpannableString(minTempStr)
            minTempSpan.setSpan(PercentSpan(0.2f, 2), minTempStr.length - 1, minTempStr.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            tvMinTemp.text = minTempSpan

        } else {
            // Without a panel, the min and max texts keep whatever they last showed.
            warningTextView.resetWarnings()
            tvTempUnit.text = unit
            tvBigTemp.text = "--"
            tvSmallTemp.text = ""
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id must have the form "<mid>_<integer>"; with no underscore or a non-numeric suffix,
        // the indexing or parseInt throws.
        val id = requireArguments().getString("id")
        if (id != null && id.isNotEmpty()) {
            mid = id.split("_")[0]
            addr = Integer.parseInt(id.split("_")[1])
        }
        newDevice = requireArguments().getBoolean("new_device")

        // The resource is read as "[a,b]" in tenths, so "[150,300]" gives coldThreshold 15.0 and
        // hotThreshold 30.0; fewer than two entries leaves both at zero.
        val data = StringResources.getString(StringKey.HCS0528ARF_CALORIFIC_VALUE)
        if (data.isNotEmpty()) {
            val d = data.replace("[", "")
                .replace("]", "")
                .split(",")
            try {
                if (d.size >= 2) {
                    coldThreshold = d[0].toFloat() / 10f
                    hotThreshold = d[1].toFloat() / 10f
                }
            }catch (e: NumberFormatException) {
                val stack = ExceptionUtil.stackTraceOf(e)
                Logger.logError(TAG, stack)
            }
        }

        // Same lookup as refreshView, so the device fields are ready before the view is built.
        if (Business.getMainDevice(mid) == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        } else {
            subDevice = Business.getSubDevice(mid, addr)
            if (subDevice == null) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            } else {
                devicePanel = Business.getSubDevicePanel(Business.getDeviceList(), mid, addr, 1, 0)
                mainDevice = Business.getMainDevicePanel(Business.getDeviceList(), mid)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the day-change loop through the overridden interrupt below.
        dayChecker.interrupt()
    }

    override fun onResume() {
        super.onResume()
        // Redraws each time the screen returns to the foreground.
        refreshView()
    }


    // Every 5 s checks whether the last status time lies on another day than now (home time zone)
    private inner class DayChangeThread : Thread() {

        /**
         * Checked at the top of each loop; set by interrupt() or when sleep is interrupted.
         */
        private var stopped: Boolean = false

        override fun interrupt() {
            super.interrupt()
            // Setting the flag too means the loop ends at its next check even if the interrupt
            // arrives outside sleep.
            stopped = true
        }

        override fun run() {
            while (!stopped) {
                try {
                    // The date check runs only while both the main device and the sub-device panel
                    // are online; otherwise the thread just sleeps.
                    if (mainDevice != null && devicePanel != null && mainDevice!!.isTakeOn && devicePanel!!.isTakeOn) {
                        val thisTime: Long = System.currentTimeMillis()

                        // Both dates are taken in the home's time zone, so a status at 23:58 and a
                        // current time of 00:02 the next day in that zone count as changed.
                        val thisCalendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone(Business.mHome!!.timeZone))
                        thisCalendar.timeInMillis = thisTime

                        val thisYear = thisCalendar.get(Calendar.YEAR)
                        val thisMonth = thisCalendar.get(Calendar.MONTH) + 1
                        val thisDay = thisCalendar.get(Calendar.DAY_OF_MONTH)


                        // A missing statusTime is read as 0, the epoch, which falls on another day
                        // and so counts as changed.
                        thisCalendar.timeInMillis = devicePanel?.statusTime ?: 0L
                        val orthYear = thisCalendar.get(Calendar.YEAR)
                        val orthMonth = thisCalendar.get(Calendar.MONTH) + 1
                        val orthDay = thisCalendar.get(Calendar.DAY_OF_MONTH)
                        val isChanged = thisYear != orthYear || thisMonth != orthMonth || thisDay != orthDay

                        // refreshView is posted only when the flag flips, not on every five-second
                        // check.
                        if (isChanged != isDayChanged) {
                            isDayChanged = isChanged
                            if (isAttachedToActivity()) {
                                // Views may be touched only on the main thread, and posting is
                                // skipped once the fragment is no longer attached.
                                ReactViewUtils.getHomGarActivity(this@HCS0528ARFFragment)?.runOnUiThread(Runnable {
                                    refreshView()
                                })
                            }
                        }
                    }

                    Thread.sleep(5000)
                } catch (e: InterruptedException) {
                    // The interrupt from onDestroy normally lands in sleep, and this ends the
                    // loop.
                    stopped = true
                }
            }

        }
    }

}
