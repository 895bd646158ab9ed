/*
 * Shows one sub-device's CO2 reading, temperature and humidity, along with its stored min and max
 * and its warning threshold, on a screen opened with an "id" argument of the form "<main device
 * id>_<address>". Both onCreate and refreshUi look up the main device, the sub-device and their
 * two panels from Business, and finish the activity when either device is missing. refreshUi then
 * applies the sub-device's style string and fills every view. It runs on resume, on EventBus
 * "multi" messages, and from StatusPollThread whenever the latest reading falls on a different
 * calendar day than now in the home's time zone. The dayChanged flag is written by that thread and
 * read by refreshUi, and it makes the min and max fields show the current reading.
 */
package com.lorrotor.homgar.ui.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.SpannableString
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
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.lorrotor.homgar.ui.widget.WarningTextView
import com.bumptech.glide.Glide
import contract.SecondSensorView
import presenter.SecondSensorPresenter
import org.greenrobot.eventbus.Subscribe
import app.text.Logger
import text.StringKey
import app.text.TextManager
import ui.clicks
import product.ProductCodes
import span.SizeSpan
import app.image.ImageLoadListener
import java.math.BigDecimal
import java.util.Calendar
import java.util.TimeZone
import org.greenrobot.eventbus.ThreadMode

/**
 * MVP fragment that creates its own SecondSensorPresenter in initViews and implements
 * SecondSensorView so the presenter can report back to it.
 */
class HCS0530THOFragment : BaseMvpFragment<SecondSensorPresenter>(), SecondSensorView {
    private lateinit var llContent: LinearLayout
    private lateinit var btnBack: ImageButton
    private lateinit var titleView: TextView
    private lateinit var btnSettings: ImageButton
    private lateinit var valueView: TextView
    private lateinit var unitView: TextView
    private lateinit var minValueView: TextView
    private lateinit var maxValueView: TextView
    private lateinit var bgRing: ImageView

    private lateinit var statusLayout: ConstraintLayout
    private lateinit var offlineLayout: ConstraintLayout

    private lateinit var deviceIcon: ImageView
    private lateinit var deviceStatusView: TextView
    private lateinit var minTitleView: TextView
    private lateinit var maxTitleView: TextView
    private lateinit var warningIcon: ImageView
    private lateinit var warningValueView: TextView
    private lateinit var warningTextView: WarningTextView
    private lateinit var historyLayout: ConstraintLayout
    private lateinit var historyView: TextView
    private lateinit var divider: View
    private lateinit var temperatureView: TextView
    private lateinit var humidityView: TextView

    /**
     * Filled from the "id" argument in onCreate; if that argument is missing or empty, the empty
     * id and address 1 remain.
     */
    private var mainDeviceId: String = ""
    private var address: Int = 1
    private var mainDevicePanel: DevicePanel? = null
    private var subDevicePanel: DevicePanel? = null
    private var subDevice: SubDevice? = null
    /**
     * Taken from the "new_device" argument; initViews sends a status request only when this is
     * true and the product code matches.
     */
    private var newDevice: Boolean = false

    /**
     * True while the panel's statusTime lies on a different day than now in the home time zone.
     * Only StatusPollThread sets it; refreshUi reads it to replace min/max with the current
     * reading.
     */
    private var dayChanged = false

    /**
     * One thread per fragment instance, started in initViews and stopped in onDestroy. A Thread
     * can be started only once, so initViews must not run twice on the same instance.
     */
    private val pollThread = StatusPollThread()

    /**
     * Style values parsed in refreshUi keep their last value across calls, so an entry later
     * dropped from the style string is not reset to these defaults. Colors are six hex digits
     * without '#'.
     */
    private var fontColor = "FFFFFF"
    private var backgroundImage = ""
    private var alpha = 100
    /**
     * Used instead of fontColor whenever either panel is missing or not taken on.
     */
    private var defaultColor = "CCCCCC"

    override fun getLayoutId(): Int {
        return R.layout.fragment_hcs0530tho
    }

    /**
     * Runs on the main thread. Only "multi" messages with a status change, status complete or home
     * update action cause a refresh, deferred until any running animation ends; every other
     * message is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        when (msg.what) {
            "multi" -> if (msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE) {
                runAfterAnimation { refreshUi() }
            } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                runAfterAnimation { refreshUi() }
            }

            else -> return
        }
    }

    /**
     * Settings and history both pass the main device id under "MID" and the address under "addr".
     * Settings opens as a fragment, and history opens ChartWebActivity with the bundle as the
     * "data" extra.
     */
    override fun setupClickListeners() {
        btnBack.clicks { popBackStack() }
        btnSettings.clicks {
            val args = Bundle()
            args.putString("MID", mainDeviceId)
            args.putInt("addr", address)
            val fragment = HCS0530THOSettingsFragment()
            fragment.arguments = args
            startFragment(fragment)

        }
        historyLayout.clicks {
            val args = Bundle()
            args.putString("MID", mainDeviceId)
            args.putInt("addr", address)
            val intent = Intent(mContext, ChartWebActivity::class.java)
            intent.putExtra("data", args)
            startActivity(intent)
        }
    }


    /**
     * Example: id "abc_3" gives mainDeviceId "abc" and address 3. The second part must be present
     * and numeric, or split()[1] and toInt() throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id: String? = requireArguments().getString("id")
        if (id != null && !id.isEmpty()) {
            mainDeviceId = id.split("_")[0]
            address = id.split("_")[1].toInt()
        }
        newDevice = requireArguments().getBoolean("new_device")
        // If either device is unknown, the host activity is finished and both panels stay null,
        // which the rest of the fragment treats as offline.
        if (Business.getMainDevice(mainDeviceId) == null) {
            val activity: Activity? = getActivity()
            activity?.finish()
        } else {
            subDevice = Business.getSubDevice(mainDeviceId, address)
            if (subDevice == null) {
                val activity2: Activity? = getActivity()
                activity2?.finish()
            } else {
                subDevicePanel = Business.getSubDevicePanel(Business.deviceList, mainDeviceId, address, 1, 0)
                mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mainDeviceId)
            }
        }
    }

    /**
     * Interrupting wakes the poll thread from sleep and also sets its stopped flag, so its loop
     * ends.
     */
    override fun onDestroy() {
        super.onDestroy()
        pollThread.interrupt()
    }

    /**
     * Refreshing on every resume shows any values that changed while the screen was hidden.
     */
    override fun onResume() {
        super.onResume()
        refreshUi()
    }

    /**
     * Binds every lateinit view, so it must run before any refreshUi call.
     */
    override fun initViews() {
        this.presenter = SecondSensorPresenter()
        presenter.view = this
        llContent = requireView().findViewById(R.id.llContent)
        btnBack = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        btnSettings = requireView().findViewById(R.id.btnSettings)
        valueView = requireView().findViewById(R.id.tvValue)
        unitView = requireView().findViewById(R.id.tvUnit)
        minValueView = requireView().findViewById(R.id.tvMinValue)
        maxValueView = requireView().findViewById(R.id.tvMaxValue)
        val valueStatusIcon: ImageView = requireView().findViewById(R.id.ivValueStatus)
        bgRing = requireView().findViewById(R.id.bgRing)
        statusLayout = requireView().findViewById(R.id.clStatus)
        historyLayout = requireView().findViewById(R.id.clHistory)
        historyView = requireView().findViewById(R.id.tvHistory)
        offlineLayout = requireView().findViewById(R.id.clOffline)
        deviceIcon = requireView().findViewById(R.id.ivDevice)
        deviceStatusView = requireView().findViewById(R.id.tvDeviceStatus)
        minTitleView = requireView().findViewById(R.id.tvMinValueTitle)
        maxTitleView = requireView().findViewById(R.id.tvMaxValueTitle)
        warningIcon = requireView().findViewById(R.id.ivWarningTitle)
        warningValueView = requireView().findViewById(R.id.tvWarningValue)
        warningTextView = requireView().findViewById(R.id.warningTextView)
        divider = requireView().findViewById(R.id.lineView)
        temperatureView = requireView().findViewById(R.id.tvTemperature)
        humidityView = requireView().findViewById(R.id.tvHumidity)
        historyView.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)
        deviceStatusView.text = TextManager.TextLookup.getText(StringKey.STATUS_OFFLINE)
        // Looks up the sub-device at address 1 and checks its product code; the presenter's status
        // request is sent only for a newly added device of that product.
        val ds = Business.getSubDevice(mainDeviceId, 1)
        if (ds != null) {
            if (ds.pCode == ProductCodes.HCS0530THO.code && newDevice)
                (presenter as SecondSensorPresenter).requestStatus(address, mainDeviceId)
        }
        // Started last so the views it refreshes through refreshUi are already bound.
        pollThread.start()
    }


    /**
     * Looks up the device and panels again so each pass reflects Business's current lists. It then
     * parses the style, chooses the color, sets the background and fills in either online or
     * offline values.
     */
    private fun refreshUi() {
        val e = Business.getMainDevice(mainDeviceId)
        if (e == null) {
            val activity3: Activity? = getActivity()
            activity3?.finish()
        } else {
            subDevice = Business.getSubDevice(mainDeviceId, address)
            if (subDevice == null) {
                val activity4: Activity? = getActivity()
                activity4?.finish()
            } else {
                subDevicePanel = Business.getSubDevicePanel(Business.deviceList, mainDeviceId, address, 1, 0)
                mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mainDeviceId)
            }
        }

        // style: "<font color RRGGBB>,<alpha in hex>,<background image path>"
        subDevice?.style?.let {
            // Example: style "FF8800,80,bg.png" sets fontColor to FF8800, alpha to 128 and
            // backgroundImage to "bg.png". A first entry that is not six characters, or not a
            // valid color, leaves fontColor unchanged.
            if (it.isNotEmpty()) {
                val split = it.split(",").toTypedArray()
                if (split[0].length == 6) {
                    try {
                        val color = "#${split[0]}"
                        Color.parseColor(color)
                        fontColor = split[0]
                    } catch (iae: IllegalArgumentException) {
                        Logger.logError(u, "字体颜色错误")
                    }
                }
                try {
                    if (split.size > 1) {
                        // Alpha is read as hexadecimal, so "64" becomes 100. Invalid hex is logged
                        // and the previous alpha is kept.
                        alpha = Integer.parseInt(split[1], 16)
                    }
                } catch (ah: NumberFormatException) {
                    Logger.logError(u, "透明度值错误")
                }
                if (split.size > 2) {
                    backgroundImage = split[2]
                }
            }
        }

        // The styled color applies only when both panels exist and are taken on; otherwise
        // defaultColor is used.
        var contentColor = defaultColor
        if (subDevicePanel != null && mainDevicePanel != null && subDevicePanel?.isTakeOn == true && mainDevicePanel?.isTakeOn == true) contentColor = fontColor

        // This local shadows the fontColor field, so from here on fontColor means the parsed int
        // color, not the hex string.
        val fontColor = Color.parseColor("#$contentColor")

        maxValueView.setTextColor(fontColor)
        minValueView.setTextColor(fontColor)
        maxTitleView.setTextColor(fontColor)
        minTitleView.setTextColor(fontColor)
        warningValueView.setTextColor(fontColor)
        divider.setBackgroundColor(fontColor)
        valueView.setTextColor(fontColor)
        unitView.setTextColor(fontColor)
        temperatureView.setTextColor(fontColor)
        humidityView.setTextColor(fontColor)
        deviceStatusView.setTextColor(fontColor)

        // mutate() gives this drawable its own state so the tint does not reach other users of the
        // resource. setBounds is needed because setCompoundDrawables uses the drawable's bounds as
        // they are.
        val drawable = mContext.resources.getDrawable(R.mipmap.img_module_temp_v7).mutate()
        val temColorFilter = PorterDuffColorFilter(fontColor, PorterDuff.Mode.SRC_IN)
        drawable.colorFilter = temColorFilter
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        temperatureView.setCompoundDrawables(drawable, null, null, null)

        val drawable1 = mContext.resources.getDrawable(R.mipmap.img_module_humidity_v7).mutate()
        val humColorFilter = PorterDuffColorFilter(fontColor, PorterDuff.Mode.SRC_IN)
        drawable1.colorFilter = humColorFilter
        drawable1.setBounds(0, 0, drawable1.minimumWidth, drawable1.minimumHeight)
        humidityView.setCompoundDrawables(drawable1, null, null, null)

        warningIcon.setColorFilter(fontColor, PorterDuff.Mode.SRC_IN)
        bgRing.setColorFilter(fontColor, PorterDuff.Mode.SRC_IN)
        deviceIcon.setColorFilter(fontColor, PorterDuff.Mode.SRC_IN)

        val panel = subDevicePanel
        // When online, the background is the styled image from Business.IMAGE_URL plus the path,
        // or the plain device background if no path is set. The offline background is used
        // otherwise.
        if (panel != null && mainDevicePanel != null && panel.isTakeOn && mainDevicePanel?.isTakeOn == true) {

            if (backgroundImage.isNotEmpty()) {
                Glide.with(this).asBitmap().load(Business.IMAGE_URL + backgroundImage).into(ImageLoadListener(this))
            } else {
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
            }
        } else {
            llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        }
        // Cleared on each pass and turned back on below only when the current reading reaches the
        // threshold.
        warningTextView.setHighCo2WarningOn(false)

        // A unit of 0 gives the Celsius text; any other value, or a null home, gives Fahrenheit.
        val temperatureUnit = if (Business.mHome?.temperatureUnit == 0) TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS) else TextManager.TextLookup.getText(
            StringKey.UNIT_TEMPERATURE_FAHRENHEIT
        )
        subDevicePanel?.let {
            titleView.text = it.name
            // True only when online with a reading present; it controls whether min and max may
            // show the current reading.
            var normal: Boolean
            if (it.isTakeOn && mainDevicePanel != null && mainDevicePanel?.isTakeOn == true) {
                statusLayout.visibility = View.VISIBLE
                offlineLayout.visibility = View.GONE
                bgRing.visibility = View.VISIBLE
                normal = true
                // -1 is treated as "no value" for the threshold, the reading, and the stored min
                // and max.
                if (it.co2WarningValue != -1) {
                    val co2WarningValue = it.co2WarningValue.toString() + "PPM"
                    val ss = SpannableString(co2WarningValue)
                    // The span covers the last three characters, the "PPM" suffix; for "1200PPM"
                    // that is indices 4 to 7.
                    ss.setSpan(SizeSpan(2f), co2WarningValue.length - 3, co2WarningValue.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    warningValueView.text = ss
                } else {
                    warningValueView.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
                }
                if (it.co2Concentration != -1) {
                    if (it.co2WarningValue != -1) {
                        // Example: reading 1500 with threshold 1200 turns the value and unit red
                        // and enables the warning text; reading 900 keeps the content color.
                        if (it.co2Concentration >= it.co2WarningValue) {
                            val color = resources.getColor(R.color.text_red_humidity)
                            valueView.setTextColor(color)
                            unitView.setTextColor(color)
                            warningTextView.setHighCo2WarningOn(true)
                        }
                    }
                    valueView.text = it.co2Concentration.toString()
                } else {
                    normal = false
                    valueView.text = "--"
                }
                // 32767 and -32768 show as HH and LL with the unit. Anything else is rounded half
                // up to one decimal, so 23.45 shows as 23.5.
                temperatureView.text = if (it.displayTemperature == 32767f) {
                    "HH$temperatureUnit"
                } else if (it.displayTemperature == -32768f) {
                    "LL$temperatureUnit"
                } else {
                    BigDecimal(it.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + temperatureUnit
                }
                humidityView.text = "${it.humidity}%"
            } else {
                statusLayout.visibility = View.GONE
                offlineLayout.visibility = View.VISIBLE
                bgRing.visibility = View.VISIBLE
                normal = false
                temperatureView.text = "--" + temperatureUnit

                humidityView.text = "--%"
            }
            // With a stored max and both panels on: on a new day with a valid reading, the reading
            // itself is shown; otherwise the larger of reading and stored max. Example: stored
            // 1100 and reading 1300 give "1300PPM". Without a stored max, a valid reading is
            // shown, else "--PPM".
            val maxText = when {
                mainDevicePanel!!.isTakeOn && it.isTakeOn && it.maxCo2Concentration != -1 -> {
                    if (dayChanged && normal) {
                        "${it.co2Concentration}PPM"
                    } else {
                        if (normal && it.co2Concentration > it.maxCo2Concentration) {
                            "${it.co2Concentration}PPM"
                        } else {
                            "${it.maxCo2Concentration}PPM"
                        }
                    }
                }

                dayChanged && normal -> {
                    "${it.co2Concentration}PPM"
                }

                normal -> {
                    "${it.co2Concentration}PPM"
                }

                else -> {
                    "--PPM"
                }
            }
            val stringBuilder = SpannableString(maxText)
            // Every branch, including "--PPM", ends in the three-character suffix, so the span
            // start is never negative.
            stringBuilder.setSpan(SizeSpan(2f), maxText.length - 3, maxText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

            maxValueView.text = stringBuilder

            // Mirrors the max logic but uses the smaller value: stored 400 and reading 350 give
            // "350PPM". On a new day the reading replaces the stored min.
            val minText = when {
                mainDevicePanel!!.isTakeOn && it.isTakeOn && it.minCo2Concentration != -1 -> {
                    if (dayChanged && normal) {
                        "${it.co2Concentration}PPM"
                    } else {
                        if (normal && it.co2Concentration < it.minCo2Concentration) {
                            "${it.co2Concentration}PPM"
                        } else {
                            "${it.minCo2Concentration}PPM"
                        }
                    }
                }

                dayChanged && normal -> {
                    "${it.co2Concentration}PPM"
                }

                normal -> {
                    "${it.co2Concentration}PPM"
                }

                else -> {
                    "--PPM"
                }

            }
            val ssb = SpannableString(minText)
            ssb.setSpan(SizeSpan(2f), minText.length - 3, minText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

            minValueView.text = ssb
            // Sets the threshold text again, outside the online branch, so it also appears while
            // the device is offline.
            if (it.co2WarningValue == -1) {
                warningValueView.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
            } else {
                val co2WarningValue = "${it.co2WarningValue}PPM"
                val ss = SpannableString(co2WarningValue)
                ss.setSpan(SizeSpan(2f), co2WarningValue.length - 3, co2WarningValue.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                warningValueView.text = ss
            }
        }
    }


    // Every 5 s checks whether the latest reading belongs to another day than today in the home's time zone.
    inner class StatusPollThread : Thread() {
        /**
         * Set by interrupt() and by the catch block; the loop ends at its next check, or at once
         * if sleep is interrupted.
         */
        private var stopped = false
        /**
         * Sets stopped as well as the interrupt flag, so the loop ends at its next check even when
         * the thread is not sleeping.
         */
        override fun interrupt() {
            super.interrupt()
            stopped = true
        }

        override fun run() {
            while (!stopped) {
                try {
                    if (mainDevicePanel != null && subDevicePanel != null) {
                        if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn && subDevicePanel != null && subDevicePanel!!.isTakeOn) {
                            val currentTime = System.currentTimeMillis()
                            // The same Calendar is reused, first set to now and then to
                            // statusTime, so both dates are read in the home time zone. Example:
                            // now 00:10 on the 5th and statusTime 23:50 on the 4th give dayChanged
                            // true.
                            val homeTimeZone = Business.mHome!!.timeZone
                            val homeCalendar = Calendar.getInstance(TimeZone.getTimeZone(homeTimeZone))
                            homeCalendar.timeInMillis = currentTime
                            val homeYear = homeCalendar[Calendar.YEAR]
                            val homeMonth = homeCalendar[Calendar.MONTH] + 1
                            val homeDay = homeCalendar[Calendar.DAY_OF_MONTH]
                            // A missing statusTime counts as 0, the epoch, so it reads as a
                            // different day from now.
                            val subTime = subDevicePanel?.statusTime ?: 0L
                            homeCalendar.timeInMillis = subTime
                            val subYear = homeCalendar[Calendar.YEAR]
                            val subMonth = homeCalendar[Calendar.MONTH] + 1
                            val subDay = homeCalendar[Calendar.DAY_OF_MONTH]
                            val dayNotChanged = homeYear == subYear && homeMonth == subMonth && homeDay == subDay
                            // Refreshes only when the flag flips, not every 5 s. refreshUi is
                            // posted to the UI thread because it touches views.
                            if (!dayNotChanged != dayChanged) {
                                dayChanged = !dayNotChanged

                                if (isAttachedToActivity()) {
                                    this@HCS0530THOFragment.activity?.runOnUiThread { refreshUi() }
                                }
                            }
                        }
                    }

                    sleep(5000)
                } catch (ie: InterruptedException) {
                    stopped = true
                    break
                }
            }
        }
    }

}
