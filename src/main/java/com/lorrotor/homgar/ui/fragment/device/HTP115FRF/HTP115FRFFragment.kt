/*
 * Shows one watering sub-device (port 1) on a gateway and lets the user control it. The gateway
 * and sub-device are identified by mid and addr. onCreate parses the id argument and loads the
 * records and panels from Business; initViews binds the views and starts PlanThread; onResume
 * calls refreshStatus. refreshStatus reloads all state and builds a panel for any linked soil
 * sensor, then refreshColors and refreshBranch pick one visible area: the device status, the next
 * plan time from refreshNextPlan, or the countdown from refreshRemainTime. PlanThread asks for a
 * full refresh every 5 seconds, and TimeThread (alive only while watering) asks for a countdown
 * redraw every 250 ms; both go through uiHandler instead of touching views from their own threads.
 * Clicks open settings, plans, a duration picker or a stop prompt, and EventBus messages update
 * cached status before redrawing.
 */
package com.lorrotor.homgar.ui.fragment.device.HTP115FRF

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
import android.os.Looper
import android.os.Message
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.ClickBinder
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.PumpParam
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.DeviceActivity
import com.lorrotor.homgar.ui.fragment.PumpPlanFragment
import com.lorrotor.homgar.ui.fragment.device.HCS005FRF.SensorFragment
import com.lorrotor.homgar.ui.fragment.device.HCS021FRF.SecondSensorFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import text.BundleFactory
import app.dialog.MiscUtils
import app.device.mvp.DeviceView
import app.dialog.DurationPickerDialog
import theme.ThemeColors
import helper.BundleUtils
import helpers.PanelFormat
import app.ui.adapter.ViewUtilsKt
import app.util.ViewUtils
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import listener.HintConfirmListener
import listener.PumpConfirmListener
import model.DeviceModels
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenter.HTP115Presenter
import presenter.RefreshDelayTask
import app.image.BitmapTarget
import common.ToastHolder
import app.text.BitmapUtils
import app.text.DateFormatter
import app.text.TextManager
import app.text.Logger
import text.StringKey
import listener.ButtonTouchListener

import app.activity.ReactViewUtils
/**
 * Implements DeviceView so HTP115Presenter can call back into it (saveOperateTime, for example);
 * mPresenter is assigned in initViews and its mView is reassigned on every resume.
 */
class HTP115FRFFragment : BaseMvpFragment<HTP115Presenter>(), DeviceView {
    private var mainDevice: MainDevice? = null
    /**
     * Sub-device record, reloaded from Business in onCreate, in refreshStatus and on status
     * events. Its style string drives colors and its param string links the soil sensor and the
     * default duration.
     */
    var subDevice: SubDevice? = null
    /**
     * Port 1 panel of the sub-device. Null makes refreshBranch show the offline state; its
     * irrigationEndTime in epoch seconds feeds the countdown.
     */
    private var devicePanel: DevicePanel? = null
    /**
     * Gateway panel. Both it and devicePanel must exist and be taken on (isTakeOn) for the online
     * color, the countdown and the watering control.
     */
    private var mainDevicePanel: DevicePanel? = null
    /**
     * Panel for the soil sensor whose address is PumpParam.soilDevice. It is null when no sensor
     * is linked or the address has no sub-device, which hides the temperature and humidity
     * readouts.
     */
    private var soilSensorPanel: DevicePanel? = null
    /**
     * Read from the new_device argument; initViews uses it once to schedule a delayed presenter
     * refresh, then clears it.
     */
    private var newDevice: Boolean = false
    /**
     * Watering animation. initViews starts it, refreshColors tints it, refreshBranch stops it when
     * idle or offline and restarts it while watering.
     */
    private lateinit var irrigationAnimDrawable: AnimationDrawable
    /**
     * Countdown ticker, kept alive only while workMode is 1. It is created when missing or dead,
     * and interrupted and set to null when idle, offline or destroyed.
     */
    private var timeThread: TimeThread? = null
    private lateinit var contentLayout: LinearLayout
    private lateinit var backButton: ImageButton
    private lateinit var settingsButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var statusLayout: ConstraintLayout
    private lateinit var remainTimeLayout: ConstraintLayout
    private lateinit var wateringStatusImage: ImageView
    private lateinit var remainTimeText: TextView
    private lateinit var remainWateringText: TextView
    private lateinit var nextPlanLayout: ConstraintLayout
    private lateinit var nextWorkText: TextView
    private lateinit var timeText: TextView
    private lateinit var amPmText: TextView
    private lateinit var dateText: TextView
    private lateinit var dayText: TextView
    private lateinit var deviceStatusLayout: ConstraintLayout
    private lateinit var deviceImage: ImageView
    private lateinit var deviceStatusText: TextView
    private lateinit var disableImage: ImageView
    private lateinit var solarStatusImage: ImageView
    private lateinit var powerStatusImage: ImageView
    private lateinit var noWaterStatusImage: ImageView
    private lateinit var hintText: TextView
    private lateinit var temperatureText: TextView
    private lateinit var humidityText: TextView
    private lateinit var planButton: Button
    private lateinit var continuousButton: Button
    private lateinit var bgRingImage: ImageView

    /**
     * Gateway id and sub-device address, parsed from the id argument in onCreate. addr stays 1
     * when that argument is missing or empty.
     */
    var mid = ""
    var addr = 1
    /**
     * Started once in initViews and interrupted in onDestroy. A Thread may be started only once,
     * so initViews must not run twice on the same instance.
     */
    private val planThread = PlanThread()

    /**
     * Style values parsed from subDevice.style by refreshColors. bgColor is six hex digits without
     * '#', bgImageUrl is empty until a style supplies one, and bgAlpha starts at 100. Each keeps
     * its last good value when a later style part fails to parse or is absent.
     */
    private var bgColor = "FFFFFF"
    private var bgImageUrl = ""
    private var bgAlpha = 100
    /**
     * Color for text and icons whenever either panel is missing or not taken on.
     */
    private var offlineColor = "CCCCCC"

    // 1: countdown tick, 2: periodic status refresh
    private val uiHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Any other what value is ignored.
            when (msg.what) {
                1 -> refreshRemainTime()
                2 -> refreshStatus()
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_htp115frf

    /**
     * requireView throws unless the fragment's view exists. This method binds the views, sets
     * fixed texts, loads the model icon and starts the animation and PlanThread. Data-driven state
     * is drawn later by refreshStatus from onResume.
     */
    override fun initViews() {
        // The presenter is created here, not injected, and given this view at once so the delayed
        // refresh below has a target.
        mPresenter = HTP115Presenter()
        getPresenter().mView = this

        contentLayout = requireView().findViewById(R.id.llContent)
        backButton = requireView().findViewById(R.id.btnBack)
        settingsButton = requireView().findViewById(R.id.btnSettings)
        titleView = requireView().findViewById(R.id.tvTitle)
        statusLayout = requireView().findViewById(R.id.clStatus)
        remainTimeLayout = requireView().findViewById(R.id.remainTimeView)
        wateringStatusImage = requireView().findViewById(R.id.ivWateringStatus)
        remainTimeText = requireView().findViewById(R.id.tvRemainTime)
        remainWateringText = requireView().findViewById(R.id.tvRemainWatering)
        nextPlanLayout = requireView().findViewById(R.id.nextPlanView)
        nextWorkText = requireView().findViewById(R.id.tvNextWork)
        timeText = requireView().findViewById(R.id.tvTime)
        amPmText = requireView().findViewById(R.id.tvAmPm)
        dateText = requireView().findViewById(R.id.tvDate)
        dayText = requireView().findViewById(R.id.tvDay)
        deviceStatusLayout = requireView().findViewById(R.id.clDeviceStatus)
        deviceImage = requireView().findViewById(R.id.ivDevice)
        deviceStatusText = requireView().findViewById(R.id.tvDeviceStatus)
        disableImage = requireView().findViewById(R.id.ivDisable)
        solarStatusImage = requireView().findViewById(R.id.ivStatusSolar)
        powerStatusImage = requireView().findViewById(R.id.ivStatusPower)
        noWaterStatusImage = requireView().findViewById(R.id.ivStatusNoWater)
        hintText = requireView().findViewById(R.id.tvHint)
        temperatureText = requireView().findViewById(R.id.tvTemperature)
        humidityText = requireView().findViewById(R.id.tvHumidity)
        planButton = requireView().findViewById(R.id.btnPlan)
        continuousButton = requireView().findViewById(R.id.btnContinuous)
        bgRingImage = requireView().findViewById(R.id.bgRing)

        // The existing params object is edited in place so the device image takes the size of the
        // loaded icon.
        val params = deviceImage.layoutParams
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // This local shadows the subDevice property; the property, loaded in onCreate, is still
        // used for the model icon below.
        val subDevice = Business.getSubDevice(mid, addr)

        // Runs only for a freshly added device whose pcode matches the PUMP model. A
        // RefreshDelayTask for the presenter is posted on the main looper after 1000 ms, and
        // newDevice is cleared so it is queued once.
        if (newDevice && subDevice != null && subDevice.pcode == DeviceModels.PUMP.pcode) {
            val presenter = getPresenter()
            Handler(Looper.getMainLooper()).postDelayed(RefreshDelayTask(presenter, mid, addr), 1000L)
            newDevice = false
        }

        // Model code 0 is looked up when subDevice is null; without a model, iconUrl is null.
        val modelInfo = GlobalModelUtils.findModelByModelCode(this.subDevice?.modelCode ?: 0)
        val iconUrl = modelInfo?.iconUrl

        // The same icon goes into the normal and the disabled device image; refreshColors later
        // tints both with the current color.
        Glide.with(this)
            .checkLoad(iconUrl)
            .placeholder(R.mipmap.img_device_default)
            .into(deviceImage)
        Glide.with(this)
            .checkLoad(iconUrl)
            .placeholder(R.mipmap.img_device_default)
            .into(disableImage)

        nextWorkText.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_NEXT_IRRIGATION_TIME)
        remainWateringText.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_REMAIN_WATERING_TIME)
        continuousButton.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_IRRIGATION)
        planButton.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_PLAN)

        // The cast throws ClassCastException unless this drawable resource is an animation list.
        irrigationAnimDrawable = resources.getDrawable(R.drawable.bg_watering_irrigation) as AnimationDrawable
        wateringStatusImage.setImageDrawable(irrigationAnimDrawable)
        irrigationAnimDrawable.start()

        // Starts the 5-second refresh loop. Redraws then happen even before onResume, since
        // refreshStatus has no resume check.
        planThread.start()
    }

    /**
     * Returns the short localized weekday for a "yyyy/MM/dd HH:mm" string, or an empty string when
     * parseDate gives null.
     */
    private fun getWeekName(portNextPlanTime: String): String {
        val msgTime: Date? = BundleUtils.parseDate("yyyy/MM/dd HH:mm", portNextPlanTime)
        if (msgTime == null) {
            return ""
        } else {
            val calendar = Calendar.getInstance()
            calendar.time = msgTime
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which is why the
            // branches start at Sunday.
            return when (calendar[Calendar.DAY_OF_WEEK]) {
                1 -> TextManager.TextLookup.getText(StringKey.WEEK_SUNDAY_S)
                2 -> TextManager.TextLookup.getText(StringKey.WEEK_MONDAY_S)
                3 -> TextManager.TextLookup.getText(StringKey.WEEK_TUESDAY_S)
                4 -> TextManager.TextLookup.getText(StringKey.WEEK_WEDNESDAY_S)
                5 -> TextManager.TextLookup.getText(StringKey.WEEK_THURSDAY_S)
                6 -> TextManager.TextLookup.getText(StringKey.WEEK_FRIDAY_S)
                7 -> TextManager.TextLookup.getText(StringKey.WEEK_SATURDAY_S)
                else -> ""
            }
        }
    }

    /**
     * Parses subDevice.style into bgColor, bgAlpha and bgImageUrl. It then tints every text, icon,
     * the animation and the ring with bgColor when both panels are taken on, or with offlineColor
     * otherwise. Finally it picks the content background: the offline resource, the styled image
     * with alpha and mask, or the default shape.
     */
    private fun refreshColors() {
        val style: String? = subDevice?.style

        if (style != null) {
            // A null or empty style leaves all three style fields as they were.
            if (style.isNotEmpty()) {
                // style is "color,alpha(hex),backgroundUrl"
                val styleList = style.split(",")
                // Only six-character values are tried. parseColor is called just to validate, so
                // an invalid hex is logged and bgColor keeps its value instead of making the
                // parseColor calls below throw.
                if (styleList[0].length == 6) {
                    try {
                        Color.parseColor("#" + styleList[0])
                        bgColor = styleList[0]
                    } catch (e: IllegalArgumentException) {
                        Logger.logError(logTag, "字体颜色错误")
                    }
                }

                try {
                    if (styleList.size > 1) {
                        // The alpha part is hex, so "80" becomes 128 and "FF" becomes 255. For
                        // "A1B2C3,80,url" the result is bgColor A1B2C3, bgAlpha 128, bgImageUrl
                        // url. An empty part, as in "A1B2C3,,url", throws NumberFormatException
                        // and keeps the old bgAlpha.
                        bgAlpha = Integer.parseInt(styleList[1], 16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(logTag, "透明度值错误")
                }

                // Without a third part the previous bgImageUrl stays, so a URL once set remains
                // until a style supplies another.
                if (styleList.size > 2) {
                    bgImageUrl = styleList[2]
                }
            }
        }

        // The online color applies only when both panels exist and are taken on; any other
        // combination uses offlineColor.
        var tempColor: String = offlineColor
        if (devicePanel != null && mainDevicePanel != null && devicePanel!!.isTakeOn && mainDevicePanel!!.isTakeOn) {
            tempColor = bgColor
        }

        // parseColor needs the '#' prefix, and both color sources are stored without it.
        val color = Color.parseColor("#$tempColor")
        humidityText.setTextColor(color)
        temperatureText.setTextColor(color)
        remainTimeText.setTextColor(color)
        remainWateringText.setTextColor(color)
        nextWorkText.setTextColor(color)
        timeText.setTextColor(color)
        amPmText.setTextColor(color)
        dateText.setTextColor(color)
        dayText.setTextColor(color)
        deviceStatusText.setTextColor(color)
        hintText.setTextColor(color)

        // Two-state icon for the continuous button: the plain image when not selected and a themed
        // variant when selected, switched by refreshBranch through isSelected.
        // setCompoundDrawables uses the bounds as given, so they are set from the minimum size
        // first.
        val drawableSelector = StateListDrawable()
        drawableSelector.addState(
            intArrayOf(-android.R.attr.state_selected),
            getHostContext().getDrawable(R.mipmap.btn_continuous)
        )
        drawableSelector.addState(
            intArrayOf(android.R.attr.state_selected),
            ThemeColors.selectedDrawable(getHostContext(), R.mipmap.btn_continuous)
        )
        drawableSelector.setBounds(
            0,
            0,
            drawableSelector.minimumWidth,
            drawableSelector.minimumHeight
        )
        continuousButton.setCompoundDrawables(null, drawableSelector, null, null)

        // SRC_IN keeps the icon's alpha shape and fills it with the chosen color. refreshStatus
        // may later replace this icon with the red one.
        val rawHumidityDrawable = getHostContext().resources.getDrawable(R.mipmap.img_soil_moisture)
        rawHumidityDrawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        rawHumidityDrawable.setBounds(
            0,
            0,
            rawHumidityDrawable.minimumWidth,
            rawHumidityDrawable.minimumHeight
        )
        humidityText.setCompoundDrawables(rawHumidityDrawable, null, null, null)

        // The animation, ring and both device images get the same tint so the whole panel follows
        // the online or offline color.
        irrigationAnimDrawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        bgRingImage.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        deviceImage.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        disableImage.setColorFilter(color, PorterDuff.Mode.SRC_IN)

        // This mirrors the online check above: a missing or not-taken-on panel always gives the
        // offline background, whatever the style says.
        if (devicePanel == null || mainDevicePanel == null || !devicePanel!!.isTakeOn || !mainDevicePanel!!.isTakeOn) {
            contentLayout.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        } else if (bgImageUrl.isNotEmpty()) {
            // Loads the styled image as a bitmap without blocking. The callback applies bgAlpha,
            // overlays the mask resource, and hands the combined drawable plus both source bitmaps
            // to BundleFactory.applyBackground for contentLayout.
            val intoView = Glide.with(this@HTP115FRFFragment).asBitmap()
            intoView.checkLoad(bgImageUrl).into(object : BitmapTarget<Bitmap>() {
                override fun onLoaded(resource: Bitmap) {
                    val bitmap = resource as Bitmap
                    val alphaBitmap: Bitmap = BitmapUtils.setBitmapAlpha(bitmap, bgAlpha)
                    val maskBitmap =
                        BitmapFactory.decodeResource(this@HTP115FRFFragment.resources, R.mipmap.img_bg_mask)
                    val maskBitmapBackground: Bitmap = BitmapUtils.overlayBitmap(alphaBitmap, maskBitmap)
                    BundleFactory.applyBackground(
                        this@HTP115FRFFragment.contentLayout, BitmapDrawable(
                            this@HTP115FRFFragment.resources,
                            maskBitmapBackground
                        ), maskBitmap, alphaBitmap
                    )
                }

                // Nothing is released on clear; the background applied earlier stays on the
                // layout.
                override fun onCleared(placeholder: Drawable?) {}
            })
        } else {
            contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
        }
    }

    /**
     * Fills the next-plan area from port 1's next plan time and shows it in place of the status
     * and countdown areas. An empty time, or a field that is not a number, shows the status area
     * instead.
     */
    private fun refreshNextPlan() {
        val portNextPlanTime = subDevice?.getPortNextPlanTime(1) ?: ""

        // Empty also covers a null subDevice, through the elvis fallback above.
        if (portNextPlanTime.isEmpty()) {
            nextPlanLayout.visibility = View.GONE
            remainTimeLayout.visibility = View.GONE
            deviceStatusLayout.visibility = View.VISIBLE
            return
        }
        // Fixed offsets read year 0-3, month 5-6, day 8-9, hour 11-12 and minute 14-15, so the
        // string must have at least 16 characters in this layout.
        try {
            // portNextPlanTime is "yyyy/MM/dd HH:mm"
            val year = portNextPlanTime.substring(0, 4)
            val month = portNextPlanTime.substring(5, 7)
            val day = portNextPlanTime.substring(8, 10)
            val hour = portNextPlanTime.substring(11, 13)
            val minute = portNextPlanTime.substring(14, 16)

            // Calendar.MONTH is zero-based, so "06" is stored as 5. Seconds and milliseconds keep
            // the current time's values.
            val calendar = Calendar.getInstance()
            calendar[Calendar.YEAR] = year.toInt()
            calendar[Calendar.MONTH] = month.toInt() - 1
            calendar[Calendar.DAY_OF_MONTH] = day.toInt()
            calendar[Calendar.HOUR_OF_DAY] = hour.toInt()
            calendar[Calendar.MINUTE] = minute.toInt()

            val mHome = Business.mHome
            dateText.text = DateFormatter.formatDate(mHome?.dateFormat, calendar.time)

            val mHome2 = Business.mHome
            var formattedTime: String
            // timeUnit 1 selects 12-hour display with a morning or afternoon label. Any other
            // value, or no home, keeps the hour string as parsed, for example "07" or "19", and
            // hides the label.
            if (mHome2 == null || mHome2.timeUnit != 1) {
                amPmText.visibility = View.GONE
                formattedTime = hour
            } else {
                var tempHour = hour.toInt()
                amPmText.visibility = View.VISIBLE
                val timePeriod = if (tempHour < 12) TextManager.TextLookup.getText(StringKey.DAY_MORNING) else TextManager.TextLookup.getText(
                    StringKey.DAY_AFTERNOON)

                amPmText.text = timePeriod

                // The 12-hour conversion always gives two digits. 0 becomes 12, 9 becomes 09 and
                // 11 stays 11, each with the morning label; 12 stays 12, 13 becomes 01 and 23
                // becomes 11, each with the afternoon label.
                if (tempHour < 12) {
                    formattedTime = if (tempHour == 0) {
                        "12"
                    } else if (tempHour >= 10) {
                        tempHour.toString()
                    } else {
                        "0$tempHour"
                    }
                } else {
                    formattedTime = if (tempHour != 12) {
                        tempHour -= 12
                        if (tempHour < 10) {
                            "0$tempHour"
                        } else {
                            tempHour.toString()
                        }
                    } else {
                        "12"
                    }
                }
            }

            // The minute is used exactly as parsed, so "2030/01/02 19:05" in 12-hour mode shows
            // 07:05 with the afternoon label.
            timeText.text = "$formattedTime:$minute"
            dayText.text = getWeekName(portNextPlanTime)
            nextPlanLayout.visibility = View.VISIBLE
            remainTimeLayout.visibility = View.GONE
            deviceStatusLayout.visibility = View.GONE
        } catch (e: NumberFormatException) {
            MiscUtils.logThrowable(e, Logger.instance, logTag)
            nextPlanLayout.visibility = View.GONE
            remainTimeLayout.visibility = View.GONE
            deviceStatusLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Draws the irrigation countdown as HH:MM:SS from devicePanel.irrigationEndTime, an
     * epoch-seconds value, minus the current time in seconds. It does nothing unless the fragment
     * is resumed and a panel exists. It is called on every TimeThread tick, from refreshBranch,
     * and on UPDATE_WORK_TIME.
     */
    private fun refreshRemainTime() {
        if (!isResumed) {
            return
        }

        if (devicePanel == null) {
            return
        } else {
            // One span object per two-digit group, at 0-2, 3-5 and 6-8. Setting the same span
            // object again would move it, so each group needs its own instance.
            val span0 = MonospaceSpanOne(getHostContext())
            val span1 = MonospaceSpanTwo(getHostContext())
            val h = MonospaceSpanThree(getHostContext())

            val ssb = SpannableStringBuilder()
            // A past end time shows 00:00:00 and leaves layout visibility to refreshBranch.
            val leftTime = devicePanel!!.irrigationEndTime - System.currentTimeMillis() / 1000

            if (leftTime < 0L) {
                ssb.append("00:00:00")
                ssb.setSpan(span0, 0, 2, 0)
                ssb.setSpan(span1, 3, 5, 0)
                ssb.setSpan(h, 6, 8, 0)
                remainTimeText.setText(ssb, TextView.BufferType.SPANNABLE)
            } else {
                try {
                    // For example, 3725 seconds left gives second 5, minute 2 and hour 1, shown as
                    // 01:02:05. Hours are not reduced modulo 24.
                    val second = leftTime % 60L
                    val minute = (leftTime / 60L) % 60L
                    val hour = (leftTime / 60L / 60L)

                    val secondText = if (second < 10L) "0$second" else second.toString()
                    val minuteText = if (minute < 10L) "0$minute" else minute.toString()
                    val hourText = if (hour < 10L) "0$hour" else hour.toString()
                    ssb.append("$hourText:$minuteText:$secondText")
                    ssb.setSpan(span0, 0, 2, 0)
                    ssb.setSpan(span1, 3, 5, 0)
                    ssb.setSpan(h, 6, 8, 0)
                    remainTimeText.setText(ssb, TextView.BufferType.SPANNABLE)

                    // Leave the layout alone while only the countdown is already shown
                    if (remainTimeLayout.visibility == View.VISIBLE && nextPlanLayout.visibility != View.VISIBLE) {
                        return
                    }
                    // Switches to the countdown only when the port and the gateway are taken on
                    // and the port is not idle. Otherwise visibility is left as it is.
                    if (devicePanel!!.isTakeOn && mainDevicePanel?.isTakeOn == true && devicePanel!!.workMode != 0) {
                        remainTimeLayout.visibility = View.VISIBLE
                        nextPlanLayout.visibility = View.GONE
                        return
                    }
                } catch (e: NumberFormatException) {
                    ssb.append("--:--:--")
                    ssb.setSpan(span0, 0, 2, 0)
                    ssb.setSpan(span1, 3, 5, 0)
                    ssb.setSpan(h, 6, 8, 0)
                    remainTimeText.setText(ssb, TextView.BufferType.SPANNABLE)
                }
            }
        }
    }

    /**
     * Reloads the gateway, sub-device and both panels from Business and rebuilds soilSensorPanel,
     * then redraws the colors, the status branch and the sensor readout. A missing gateway or
     * sub-device finishes the host activity. It runs from onResume, every 5 seconds through
     * PlanThread, and after status events.
     */
    fun refreshStatus() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        } else {
            subDevice = Business.getSubDevice(mid, addr)
            if (subDevice == null) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            } else {
                devicePanel = Business.getSubDevicePanel(Business.deviceList, mid, addr, 1, 0)
                mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mid)

                val param1 = subDevice?.param ?: ""
                // PumpParam comes from the sub-device's param string. A soilDevice of 0, or a
                // param that does not parse, means no linked sensor; otherwise soilDevice is that
                // sensor's address on the same gateway.
                val pumpParam: PumpParam? = PumpParam.getPumpParam(param1)
                if (pumpParam == null || pumpParam.soilDevice == 0) {
                    soilSensorPanel = null
                } else {
                    val soilSensor = Business.getSubDevice(mid, pumpParam.soilDevice)
                    if (soilSensor != null) {
                        // The panel id uses the same "<mid>_<addr>" form as this fragment's id
                        // argument, and openSensor passes it on unchanged.
                        val path = "${mid}_${soilSensor.addr}"
                        val soilSensorName: String = soilSensor.name ?: ""
                        val soilSensorAlias = soilSensor.getDescByPort(1)
                        val soilSensorPCode = soilSensor.pcode
                        val soilSensorModelCode = soilSensor.modelCode
                        val soilSensorModel = soilSensor.model
                        val soilSensorSoftVer = soilSensor.softVer
                        val soilSensorAddr = soilSensor.addr
                        val soilSensorPortStatus = Business.getSubDevicePortStatusParam(
                            mid,
                            soilSensor.addr,
                            1
                        )
                        // The sensor panel is rebuilt on every pass from its current port 1
                        // status, so its readings never lag behind the cache in Business.
                        soilSensorPanel = DevicePanel(
                            path,
                            soilSensorName,
                            soilSensorAlias,
                            soilSensorAddr,
                            1,
                            soilSensorModelCode,
                            soilSensorModel,
                            soilSensorPCode,
                            soilSensorSoftVer,
                            soilSensorPortStatus
                        )
                    } else {
                        soilSensorPanel = null
                    }
                }
            }
        }

        // The fields above are updated even when detached, but the view work below needs the
        // fragment attached to its activity.
        if (!isAttachedToActivity()) {
            return
        }
        refreshColors()
        // Indicators are reset on every pass, and refreshBranch shows only the ones that apply
        // now.
        powerStatusImage.visibility = View.INVISIBLE
        noWaterStatusImage.visibility = View.INVISIBLE
        hintText.visibility = View.GONE

        // The solar icon is grey by default; refreshBranch clears this filter when chargeStatus is
        // 1.
        solarStatusImage.setColorFilter(
            resources.getColor(R.color.color_808080),
            PorterDuff.Mode.SRC_IN
        )

        var colorOfThis: String = offlineColor
        if (devicePanel != null && mainDevicePanel != null && devicePanel!!.isTakeOn && mainDevicePanel!!.isTakeOn) {
            colorOfThis = bgColor
        }

        val color = Color.parseColor("#$colorOfThis")
        subDevice?.let { titleView.text = it.name }
        refreshBranch()

        val mHome = Business.mHome
        // temperatureUnit 0 selects the Celsius label; any other value, or no home, gives
        // Fahrenheit. Only the label changes here, because displayTemperature is shown as given.
        val temperatureUnit = if (mHome != null && mHome.temperatureUnit == 0) {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        } else {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        }

        // With no linked soil sensor panel, the readouts hold placeholders but stay invisible, so
        // they keep their layout space.
        if (soilSensorPanel == null || !DeviceModels.isSoilSensor(soilSensorPanel!!.pCode)) {
            temperatureText.text = "--$temperatureUnit"
            humidityText.text = "--%"
            temperatureText.visibility = View.INVISIBLE
            humidityText.visibility = View.INVISIBLE
            return
        }

        // An unknown model code removes both readouts from the layout and skips the values.
        if (!GlobalModelUtils.isKnownModel(soilSensorPanel!!.modelCode)) {
            temperatureText.visibility = View.GONE
            humidityText.visibility = View.GONE
        } else {
            temperatureText.visibility = View.VISIBLE
            humidityText.visibility = View.VISIBLE

            val soilSensorPCode = soilSensorPanel!!.pCode
            // Only these two soil sensor pcodes get an icon and values. Other pcodes that pass
            // isSoilSensor keep the text and icon the views already had.
            if (soilSensorPCode == DeviceModels.SOIL_SENSOR.pcode || soilSensorPCode == DeviceModels.SECOND_SOIL_SENSOR.pcode) {
                val drawableLeft = getHostContext().resources.getDrawable(R.mipmap.img_soil_temperature)
                val drawableLeftAdjust = if (soilSensorPanel!!.pCode == DeviceModels.SECOND_SOIL_SENSOR.pcode) {
                    getHostContext().resources.getDrawable(R.mipmap.img_hcs666x_temp)
                } else {
                    getHostContext().resources.getDrawable(R.mipmap.img_soil_temperature)
                }
                drawableLeftAdjust.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

                // Scale the icon to the height of the default temperature icon
                val adjustedWidth = (drawableLeftAdjust.minimumWidth /
                        (drawableLeftAdjust.minimumHeight.toFloat() / drawableLeft.minimumHeight)).toInt()
                // The width scales with the height. For example, a 40x80 icon fitted to a 60-pixel
                // default height becomes 30x60.
                drawableLeftAdjust.setBounds(0, 0, adjustedWidth, drawableLeft.minimumHeight)
                temperatureText.setCompoundDrawables(drawableLeftAdjust, null, null, null)

                // If the sensor or the gateway is not taken on, both readouts show placeholders.
                if (!soilSensorPanel!!.isTakeOn || mainDevicePanel?.isTakeOn != true) {
                    temperatureText.text = "--$temperatureUnit"
                    humidityText.text = "--%"
                } else {
                    // 5000.0f shows placeholders and returns before the humidity step, 32767.0f
                    // shows HH and -32768.0f shows LL. Other values are built into a BigDecimal
                    // from their string form, so 23.5f is formatted from "23.5" rather than from
                    // the binary float.
                    if (soilSensorPanel!!.displayTemperature != 5000.0f) {
                        if (soilSensorPanel!!.displayTemperature == 32767.0f) {
                            temperatureText.text = "HH"
                        } else if (soilSensorPanel!!.displayTemperature == -32768.0f) {
                            temperatureText.text = "LL"
                        } else {
                            val temperatureStr = BigDecimal(soilSensorPanel!!.displayTemperature.toString())
                            temperatureText.text = ViewUtils.formatNumber(temperatureStr, 1, 4, StringBuilder(), temperatureUnit)
                        }
                    } else {
                        temperatureText.text = "--$temperatureUnit"
                        humidityText.text = "--%"
                        return
                    }

                    // A humidity of -1 shows 0%; any other value goes through
                    // PanelFormat.humidityText.
                    humidityText.text = if (soilSensorPanel!!.humidity != -1) PanelFormat.humidityText(
                        soilSensorPanel!!, StringBuilder(), '%'
                    ) else "0%"
                    // The param is parsed again here. A breakHumidityValue of 0 turns off the
                    // over-threshold warning.
                    val pumpParamTemp = PumpParam.getPumpParam(subDevice?.param ?: "")

                    if (pumpParamTemp != null && pumpParamTemp.soilDevice != 0) {
                        // The comparison is strict: with a threshold of 60, humidity 65 turns red
                        // and 60 stays in the theme color. The red icon replaces the tinted one
                        // set by refreshColors.
                        if (pumpParamTemp.breakHumidityValue != 0 && soilSensorPanel!!.humidity > pumpParamTemp.breakHumidityValue) {
                            humidityText.setTextColor(resources.getColor(R.color.text_red_humidity))
                            val rawHumidityDrawable = getHostContext().resources.getDrawable(R.mipmap.img_soil_moisture_red)
                            rawHumidityDrawable.setBounds(
                                0,
                                0,
                                rawHumidityDrawable.minimumWidth,
                                rawHumidityDrawable.minimumHeight
                            )
                            humidityText.setCompoundDrawables(rawHumidityDrawable, null, null, null)
                        } else {
                            humidityText.setTextColor(color)
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses the main display from panel state. No panel shows offline, and bat 3 shows the
     * disabled image and the no-power icon. Otherwise an offline gateway or port shows offline,
     * workMode 0 shows idle online, and workMode 1 shows watering with TimeThread running. The
     * last step shows either the countdown or the status area with refreshNextPlan.
     */
    private fun refreshBranch() {
        if (devicePanel == null) {
            disableImage.visibility = View.GONE
            statusLayout.visibility = View.VISIBLE
            bgRingImage.visibility = View.VISIBLE
            nextPlanLayout.visibility = View.GONE
            remainTimeLayout.visibility = View.GONE
            deviceStatusLayout.visibility = View.VISIBLE
            deviceStatusText.text = TextManager.TextLookup.getText(StringKey.STATUS_OFFLINE)
            deviceImage.alpha = 0.5f
            deviceStatusText.alpha = 0.5f
            continuousButton.isSelected = false
            return
        }

        // bat 3: no power
        if (devicePanel!!.bat == 3) {
            disableImage.visibility = View.VISIBLE
            statusLayout.visibility = View.GONE
            bgRingImage.visibility = View.INVISIBLE
            powerStatusImage.visibility = View.VISIBLE
            powerStatusImage.setImageResource(R.mipmap.img_status_no_power)
            if (devicePanel?.isWaterShortage == true) { noWaterStatusImage.visibility = View.VISIBLE }
            continuousButton.isSelected = false

            // Solar charging (chargeStatus 1) removes the grey filter set in refreshStatus, but
            // only while both panels are taken on.
            if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn && devicePanel?.isTakeOn == true) {
                val chargeStatus = devicePanel?.chargeStatus
                if (chargeStatus != null) {
                    if (chargeStatus == 1) {
                        solarStatusImage.clearColorFilter()
                    }
                }
            }
        } else {
            disableImage.visibility = View.GONE
            statusLayout.visibility = View.VISIBLE
            bgRingImage.visibility = View.VISIBLE

            if (devicePanel?.isWaterShortage == true) { noWaterStatusImage.visibility = View.VISIBLE }

            var continuousButtonSelected = false
            // An offline port or gateway stops the ticker, redraws the countdown text once, and
            // shows the dimmed offline state with the disabled image.
            if (mainDevicePanel == null || !mainDevicePanel!!.isTakeOn || devicePanel?.isTakeOn != true) {
                if (timeThread != null && timeThread!!.isAlive) {
                    timeThread!!.interrupt()
                    timeThread = null
                }
                refreshRemainTime()
                deviceStatusLayout.visibility = View.VISIBLE
                deviceStatusText.text = TextManager.TextLookup.getText(StringKey.STATUS_OFFLINE)
                deviceImage.alpha = 0.5f
                deviceStatusText.alpha = 0.5f
                irrigationAnimDrawable.stop()
                continuousButton.isSelected = false
                disableImage.visibility = View.VISIBLE
                statusLayout.visibility = View.GONE
                bgRingImage.visibility = View.INVISIBLE
            } else {
                val chargeStatus = devicePanel?.chargeStatus
                if (chargeStatus != null) {
                    if (chargeStatus == 1) {
                        solarStatusImage.clearColorFilter()
                    }
                }

                // bat 2: low power
                if (devicePanel?.bat == 2) {
                    powerStatusImage.visibility = View.VISIBLE
                    powerStatusImage.setImageResource(R.mipmap.img_status_low_power)
                    hintText.text = TextManager.TextLookup.getText(StringKey.DEVICE_LOW_POWER_HINT)
                    hintText.visibility = View.VISIBLE
                } else {
                    hintText.visibility = View.GONE
                }

                // workMode 0: idle, 1: watering
                val workMode = devicePanel?.workMode
                // A null workMode, or a value other than 0 or 1, leaves the animation and the
                // ticker unchanged.
                if (workMode != null) {
                    if (workMode == 0) {
                        if (timeThread != null && timeThread!!.isAlive) {
                            timeThread!!.interrupt()
                            timeThread = null
                        }
                        deviceStatusText.text = TextManager.TextLookup.getText(StringKey.STATUS_ONLINE)
                        irrigationAnimDrawable.stop()
                        continuousButton.isSelected = false

                        // Idle with a water shortage shows the disabled image instead of the
                        // status ring.
                        if (devicePanel?.isWaterShortage == true) {
                            disableImage.visibility = View.VISIBLE
                            statusLayout.visibility = View.GONE
                            bgRingImage.visibility = View.INVISIBLE
                        } else {
                            disableImage.visibility = View.GONE
                            statusLayout.visibility = View.VISIBLE
                            bgRingImage.visibility = View.VISIBLE
                            refreshRemainTime()
                            deviceStatusLayout.visibility = View.VISIBLE
                        }
                    } else {
                        if (workMode == 1) {
                            disableImage.visibility = View.GONE
                            statusLayout.visibility = View.VISIBLE
                            bgRingImage.visibility = View.VISIBLE
                            // A new ticker starts only when none is alive, so repeated 5-second
                            // refreshes while watering reuse the same thread.
                            if (timeThread == null || !timeThread!!.isAlive) {
                                timeThread = TimeThread()
                                timeThread!!.start()
                            }
                            refreshRemainTime()
                            // Then continuousButtonSelected is forced to true; the take-on check
                            // below clears it again if either panel is not taken on.
                            continuousButtonSelected = mainDevicePanel != null && mainDevicePanel!!.isTakeOn && devicePanel?.isTakeOn == true
                            continuousButton.isSelected = continuousButtonSelected
                            irrigationAnimDrawable.start()
                            deviceStatusLayout.visibility = View.GONE
                            continuousButtonSelected = true
                        }
                    }
                }
            }

            if (devicePanel?.isTakeOn != true || mainDevicePanel?.isTakeOn != true) {
                continuousButtonSelected = false
            }

            // Watering while online shows the countdown. Otherwise the status area is shown and
            // refreshNextPlan may replace it with the next plan.
            if (continuousButtonSelected) {
                deviceStatusLayout.visibility = View.GONE
                remainTimeLayout.visibility = View.VISIBLE
                nextPlanLayout.visibility = View.GONE
            } else {
                deviceStatusLayout.visibility = View.VISIBLE
                remainTimeLayout.visibility = View.GONE

                val batteryVal = devicePanel?.bat ?: 0

                if (batteryVal != 3) {
                    refreshNextPlan()
                }
            }
        }
    }

    /**
     * Wires navigation, watering control and the sensor shortcuts. The settings and plan screens
     * both receive MID and addr; the plan screen also gets port 1 and the gateway's iotId.
     */
    override fun bindListeners() {
        ClickBinder.bindClick(backButton) {
            popBackStack()
        }

        ClickBinder.bindClick(settingsButton) {
            val settingsArgs = Bundle()
            settingsArgs.putString("MID", mid)
            settingsArgs.putInt("addr", addr)
            val settingsFragment = HTP115FRFSettingsFragment()
            settingsFragment.arguments = settingsArgs
            startFragment(settingsFragment)
        }

        ClickBinder.bindClick(planButton) {
            val device = mainDevice
            // Does nothing until onCreate or refreshStatus has loaded the gateway.
            if (device != null) {
                val planArgs = Bundle()
                planArgs.putString("MID", mid)
                planArgs.putInt("addr", addr)
                planArgs.putInt("port", 1)
                planArgs.putString("iot_id", device.iotId)
                val planFragment = PumpPlanFragment()
                planFragment.arguments = planArgs
                startFragment(planFragment)
            }
        }

        // The guards run in order: gateway enabled must be 1, then the battery must not be in the
        // no-power state, then both panels must be taken on, then Business.canOperateDevice must
        // allow this sub-device. Each failure shows its own toast.
        ClickBinder.bindClick(continuousButton) {
            if (mainDevice?.enabled != 1) {
                showHint(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT), Toast.LENGTH_LONG)
            } else if (devicePanel?.bat == 3) {
                showHint(TextManager.TextLookup.getText(StringKey.CONTROLLER_NO_POWER_NO_BATTERY), Toast.LENGTH_LONG)
            } else if (mainDevicePanel?.isTakeOn == true && devicePanel?.isTakeOn == true) {
                if (!Business.canOperateDevice(subDevice?.mid ?: "", subDevice?.sid)) {
                    showHint(TextManager.TextLookup.getText(StringKey.FREQUENTLY_OPERATE_HINT), Toast.LENGTH_SHORT)
                } else {
                    val workMode = devicePanel?.workMode
                    // When idle, opens the duration picker preset to PumpParam.duration, or 30
                    // when the param does not parse. PumpConfirmListener receives this fragment to
                    // act on the choice.
                    if (workMode == 0) {
                        val pumpParamStr = subDevice?.param ?: ""
                        val pumpParam = PumpParam.getPumpParam(pumpParamStr)
                        val durationMinutes = pumpParam?.duration ?: 30
                        DurationPickerDialog(
                            getHostContext(),
                            durationMinutes
                        ).show(PumpConfirmListener(this@HTP115FRFFragment))
                    } else if (workMode == 1) {
                        val hintDialogBuilder =
                            HintDialog.DialogBuilder(getHostContext())
                        MiscUtils.showHintDialog(
                            TextManager.TextLookup,
                            StringKey.CONTROLLER_IRRIGATION_IS_WATERING_HINT,
                            hintDialogBuilder
                        )
                        hintDialogBuilder.setPositiveButton(
                            TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                            HintConfirmListener(this@HTP115FRFFragment)
                        )
                        hintDialogBuilder.create().show()
                    }
                }
            } else {
                showHint(TextManager.TextLookup.getText(StringKey.DEVICE_OFFLINE), Toast.LENGTH_LONG)
            }
        }

        // Both action buttons share a ButtonTouchListener built with this fragment and 1.
        planButton.setOnTouchListener(ButtonTouchListener(this, 1))
        continuousButton.setOnTouchListener(ButtonTouchListener(this, 1))

        // Tapping either readout opens the linked sensor's screen.
        ClickBinder.bindClick(temperatureText) {
            openSensor()
        }

        ClickBinder.bindClick(humidityText) {
            openSensor()
        }
    }

    /**
     * Shows one toast at a time through the shared ToastHolder. The previous toast is cancelled
     * first, so quick repeated taps replace it rather than queue. It is skipped when activityCount
     * is zero or the text is empty. Gravity 17 is Gravity.CENTER.
     */
    private fun showHint(type: String, duration: Int) {
        if (HomgarApp.getInstance().activityCount > 0 && type.isNotEmpty()) {
            ToastHolder.toast?.cancel()
            ToastHolder.toast = Toast.makeText(
                HomgarApp.getAppContext(),
                type,
                duration
            )
            ToastHolder.toast?.setGravity(17, 0, 0)
            ToastHolder.toast?.show()
        }
    }

    /**
     * Opens SecondSensorFragment for the second soil sensor model and SensorFragment otherwise,
     * inside a DeviceActivity, passing the panel id and pCode. It does nothing when no sensor is
     * linked.
     */
    private fun openSensor() {
        soilSensorPanel?.let { panel ->
            val args = Bundle()
            args.putString("id", panel.ID)
            args.putInt("pCode", panel.pCode)
            val sensorFragmentClass = if (panel.pCode == DeviceModels.SECOND_SOIL_SENSOR.pcode) {
                SecondSensorFragment::class.java
            } else {
                SensorFragment::class.java
            }
            startActivity(QMUIFragmentActivity.intentOf(getHostContext(), DeviceActivity::class.java, sensorFragmentClass, args))
        }
    }

    /**
     * Parses mid and addr, loads the gateway, sub-device and panels, and clears the recorded last
     * operate time for this sub-device.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // id is "<MID>_<addr>"
        val lastDeviceId = requireArguments().getString("id")
        // For "abc_3" this gives mid abc and addr 3. parseInt throws if the part after the first
        // underscore is not a number.
        if (lastDeviceId != null) {
            if (lastDeviceId.isNotEmpty()) {
                mid = lastDeviceId.split("_")[0]
                addr = Integer.parseInt(lastDeviceId.split("_")[1])
            }
        }
        newDevice = requireArguments().getBoolean("new_device")

        requireArguments().getInt("pCode")

        mainDevice = Business.getMainDevice(mid)
        // Finishing and returning early leaves the panels null, which refreshBranch draws as
        // offline if views are built anyway.
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }

        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }

        // Port 1, with 0 as the last lookup argument, as in refreshStatus.
        devicePanel = Business.getSubDevicePanel(Business.deviceList, mid, addr, 1, 0)
        mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mid)
        subDevice?.let {
            Business.clearLastOperateTime(it.mid ?: "", it.sid)
        }
    }

    /**
     * Stops both threads. The interrupt wakes their sleep, so they exit without posting another
     * message.
     */
    override fun onDestroy() {
        super.onDestroy()
        planThread.interrupt()
        timeThread?.interrupt()
        timeThread = null
    }

    /**
     * Re-binds the presenter view and redraws everything from the current cache in Business.
     */
    override fun onResume() {
        super.onResume()
        getPresenter().mView = this
        refreshStatus()
    }

    /**
     * DeviceView callback that records the operate time, keyed by the gateway id and sub-device
     * sid, for later canOperateDevice checks.
     */
    override fun saveOperateTime() {
        subDevice?.let {
            Business.setLastOperateTime(it.mid ?: "", it.sid)
        }
    }

    /**
     * EventBus handler on the main thread; it acts only on messages that matchesMode accepts for
     * "msg" and "multi". UPDATE_WORK_TIME redraws the countdown. A status change or completion
     * copies fresh status params and timestamps into the existing panels, rebuilds soilSensorPanel
     * and calls refreshStatus. UPDATE_HOME_FRAGMENT pops this screen after the running animation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(eventMsg: EventMsg) {
        val msg = eventMsg
        if (ViewUtilsKt.matchesMode(msg, "msg", "multi")) {
            if (msg.action == Action.UPDATE_WORK_TIME) {
                refreshRemainTime()
            } else {
                if (msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE) {
                    Logger.logError(logTag, "UPDATE_STATUS_CHANGE")
                    subDevice = Business.getSubDevice(mid, addr)
                    if (subDevice == null) {
                        return
                    }
                    // The panel objects are updated in place; refreshStatus below then fetches
                    // panels from Business again.
                    val mainDeviceInfo = mainDevicePanel
                    if (mainDeviceInfo != null) {
                        val statusParam = Business.getMainStatusParam(mid)
                        mainDeviceInfo.statusParam = statusParam
                    }
                    val mainDeviceInfo2 = mainDevicePanel
                    if (mainDeviceInfo2 != null) {
                        val statusTimestamp = Business.getMainStatusTimestamp(mid)
                        mainDeviceInfo2.statusTime = statusTimestamp
                    }
                    val portInfo = devicePanel
                    if (portInfo != null) {
                        val statusParam = Business.getSubDevicePortStatusParam(mid, addr, 1)
                        portInfo.statusParam = statusParam
                    }
                    val portInfo2 = devicePanel
                    if (portInfo2 != null) {
                        val statusTimestamp = Business.getSubDeviceStatusTimestamp(mid, addr)
                        portInfo2.statusTime = statusTimestamp
                    }
                    val pumpParamStr = subDevice?.param ?: ""
                    val pumpParam = PumpParam.getPumpParam(pumpParamStr)

                    if (pumpParam != null && pumpParam.soilDevice != 0) {
                        val soilSensor = Business.getSubDevice(mid, pumpParam.soilDevice)
                        if (soilSensor != null) {
                            val path = "${mid}_${soilSensor.addr}"
                            val soilSensorName: String = soilSensor.name ?: ""
                            // The alias is empty here, unlike in refreshStatus, which rebuilds
                            // this panel right after with the port 1 description.
                            val soilSensorAlias: String = ""
                            val soilSensorPCode = soilSensor.pcode
                            val soilSensorModelCode = soilSensor.modelCode
                            val soilSensorModel = soilSensor.model
                            val soilSensorSoftVer = soilSensor.softVer
                            val soilSensorAddr = soilSensor.addr
                            val soilSensorPortStatus = Business.getSubDevicePortStatusParam(
                                mid,
                                soilSensor.addr,
                                1
                            )
                            soilSensorPanel = DevicePanel(
                                path,
                                soilSensorName,
                                soilSensorAlias,
                                soilSensorAddr,
                                1,
                                soilSensorModelCode,
                                soilSensorModel,
                                soilSensorPCode,
                                soilSensorSoftVer,
                                soilSensorPortStatus
                            )
                        } else {
                            soilSensorPanel = null
                        }
                    } else {
                        soilSensorPanel = null
                    }
                    refreshStatus()
                } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                    runAfterAnimation {
                        popBackStack()
                    }
                }
            }
        }
    }

    /**
     * Posts message 1 every 250 ms until interrupted, so the countdown redraws four times a second
     * while watering.
     */
    inner class TimeThread : Thread() {
        private var stopped = false

        /**
         * Sets the flag before interrupting. The loop then ends even if the thread is between
         * sleeps, and a sleeping thread returns through the InterruptedException path.
         */
        override fun interrupt() {
            this.stopped = true
            super.interrupt()
        }

        override fun run() {
            super.run()
            while (!this.stopped) {
                try {
                    sleep(250L)
                    uiHandler.sendEmptyMessage(1)
                } catch (e: InterruptedException) {
                    Logger.logError(logTag, "TimeThread isInterrupt")
                    return
                }
            }
        }
    }

    /**
     * Posts message 2 every 5000 ms, driving refreshStatus. It runs from initViews until
     * onDestroy, whatever the resume state, and stops the same way as TimeThread.
     */
    inner class PlanThread : Thread() {
        private var stopped = false

        override fun interrupt() {
            super.interrupt()
            this.stopped = true
        }

        override fun run() {
            super.run()
            while (!this.stopped) {
                try {
                    sleep(5000L)
                    uiHandler.sendEmptyMessage(2)
                } catch (e: InterruptedException) {
                    Logger.logError(logTag, "PlanThread isInterrupt")
                    return
                }
            }
        }
    }
}
