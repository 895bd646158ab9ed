/*
 * Shows one sub-device's temperature and humidity readings, with min/max, trend arrows, dew point
 * or heat index, a second derived value and a comfort index with hint text. onCreate reads the
 * main-device id and address from the "id" argument and loads the devices and panels from
 * Business. Each onResume reloads them through refreshDevices, which calls updateDisplay, which
 * first runs applyStyle for colours and background. A background thread sets dateChanged when the
 * panel's status time falls on a different day from now, and posts a UI refresh whenever that flag
 * flips. Most values need both the main panel and the sub panel to be online; otherwise
 * placeholders are shown.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS999FRF

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.activity.ReactViewUtils
import app.device.SubDeviceCommandPresenter
import app.device.mvp.SensorView
import app.dispatch.TaskRunnable
import app.dispatch2.DispatchRunnable
import app.text.BitmapUtils
import app.text.ClimateCalc
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.listeners.SettingsTouchListener
import app.adddevice.FragmentCheckListener
import listener.bindClick
import span.PercentSpan
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.WarningBean
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.lorrotor.homgar.ui.widget.ComfortIndexView
import com.bumptech.glide.Glide
import org.greenrobot.eventbus.ThreadMode
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.TimeZone

import org.greenrobot.eventbus.Subscribe
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
/**
 * Acts as the SensorView for a SubDeviceCommandPresenter that initView creates. All view fields
 * are lateinit and bound in initView, so applyStyle and updateDisplay must not run before it.
 */
class HCS999FRFFragment : BaseMvpFragment<SubDeviceCommandPresenter>(), SensorView {
    /**
     * Main-device id taken from the part of the "id" argument before the first underscore. It
     * stays empty if the argument is missing or empty.
     */
    private var mid: String = ""
    /**
     * Sub-device address taken from the part of the "id" argument after the underscore. It
     * defaults to 1 when no id is given.
     */
    private var addr: Int = 1

    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null

    /**
     * Reloaded from Business in onCreate and refreshDevices. It is null when either of those
     * returned early.
     */
    @JvmField var subDevicePanel: DevicePanel? = null
    private var mainDevicePanel: DevicePanel? = null

    /**
     * Read from the "new_device" argument. initView calls scheduleRefresh only when this is set.
     */
    private var newDevice: Boolean = false

    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnSettings: ImageButton
    private lateinit var ivTemp: ImageView
    private lateinit var ivHumidity: ImageView
    private lateinit var tvBigTemp: TextView
    private lateinit var tvSmallTemp: TextView
    private lateinit var tvTempUnit: TextView
    private lateinit var ivTempTrend: ImageView
    private lateinit var tvMinTemp: TextView
    private lateinit var tvMaxTemp: TextView
    private lateinit var tvBigRH: TextView
    private lateinit var tvSmallRH: TextView
    private lateinit var tvRHUnit: TextView
    private lateinit var ivHumTrend: ImageView
    private lateinit var tvMinHumidity: TextView
    private lateinit var tvMaxHumidity: TextView
    lateinit var ivStatus1: ImageView
    lateinit var tvTDTitle: TextView
    lateinit var tvTD: TextView
    private lateinit var tvFeelLikeTitle: TextView
    private lateinit var tvFeelLike: TextView
    private lateinit var ivStatus2: ImageView
    private lateinit var viewLine1: View
    private lateinit var viewLine2: View
    private lateinit var cbSwitch: CheckBox
    private lateinit var comfortIndexView: ComfortIndexView
    private lateinit var tvSsdHint: TextView
    private lateinit var llHistory: LinearLayout
    lateinit var tvHistory: TextView
    private lateinit var llContent: LinearLayout

    /**
     * Created together with the fragment and started in initView. A Thread can only be started
     * once, so initView must run at most once per fragment instance.
     */
    private val refreshThread = RefreshThread()
    /**
     * Fixed at true. The branches of updateDisplay that check it therefore always behave as if it
     * held.
     */
    private val showExtremes = true
    /**
     * Cleared on the first updateDisplay that has a panel, so the automatic check of cbSwitch
     * happens at most once.
     */
    private var firstLoad = true
    /**
     * Six hex digits with no '#', used only while both panels are online. applyStyle replaces it
     * only after Color.parseColor accepts the style's colour.
     */
    private var tempColor = "FFFFFF"
    /**
     * Third comma-separated field of the style. When it is empty, applyStyle draws the bundled
     * background instead of loading one through Glide.
     */
    private var backgroundUrl: String = ""
    /**
     * Passed to BitmapUtils.setBitmapAlpha. A value from the style is parsed as hex, so "80" gives
     * 128, while this default is the decimal 100.
     */
    private var bgAlpha: Int = 100
    /**
     * Grey used for text and icons whenever either panel is missing or offline.
     */
    private val defaultColor = "CCCCCC"
    /**
     * lastColor starts at 0 (transparent), which no parsed six-digit colour gives, so the first
     * pass always tints, white included.
     */
    private var lastColor = 0
    /**
     * Written by RefreshThread and read by updateDisplay on the UI thread. When true and a numeric
     * reading is shown, the min/max fields show the current value instead of the stored extremes.
     */
    private var dateChanged = false

    // Every 5 seconds checks whether the panel's status time lies on another day than now in the home's time zone.
    private inner class RefreshThread : Thread() {
        /**
         * Set by interrupt or by an InterruptedException during sleep. Either one ends the loop in
         * run.
         */
        private var stopped: Boolean = false

        /**
         * Called from onDestroy. Setting the flag ends the loop even when the interrupt arrives
         * outside sleep and is not seen as an exception.
         */
        override fun interrupt() {
            super.interrupt()
            stopped = true
        }

        /**
         * Each pass does nothing while a panel is null or offline, then sleeps 5000 ms. So
         * dateChanged keeps its last value while the device is offline.
         */
        override fun run() {
            while (!stopped) {
                try {
                    if (mainDevicePanel != null && subDevicePanel != null) {
                        // The main panel is dereferenced with !! because the null check above
                        // covers it. The sub panel falls back to false.
                        val isOnline = mainDevicePanel!!.isTakeOn && subDevicePanel?.isTakeOn ?: false
                        if (isOnline) {
                            val currentTime = System.currentTimeMillis()

                            // Both the current time and the status time are read into the same
                            // calendar in the home's time zone, so "same day" is judged there and
                            // not in the phone's zone.
                            val homeTimeZone = Business.mHome!!.timeZone
                            val calendar = Calendar.getInstance(TimeZone.getTimeZone(homeTimeZone))
                            calendar.timeInMillis = currentTime
                            val mCurrentYear = calendar.get(Calendar.YEAR)
                            val mCurrentMonthOfYear = calendar.get(Calendar.MONTH) + 1
                            val mCurrentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)

                            // A null status time becomes 0. That gives the epoch's date, which
                            // differs from today, so dateChanged turns true.
                            calendar.timeInMillis = subDevicePanel?.statusTime ?: 0
                            val panelYear = calendar.get(Calendar.YEAR)
                            val panelMonthOfYear = calendar.get(Calendar.MONTH) + 1
                            val panelDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)

                            // Any difference in year, month or day counts. For example, a status
                            // time of 23:59 on the 4th, checked at 00:01 on the 5th, gives true.
                            val newDateChanged = mCurrentYear != panelYear ||
                                    mCurrentMonthOfYear != panelMonthOfYear ||
                                    mCurrentDayOfMonth != panelDayOfMonth

                            // The UI is only poked on a transition of the flag, not on every
                            // 5-second pass.
                            if (newDateChanged != dateChanged) {
                                dateChanged = newDateChanged
                                // The runnable is posted to the activity's UI thread because the
                                // views may only be touched there. Nothing is posted once the
                                // fragment is detached.
                                if (isAttachedToActivity()) {
                                    ReactViewUtils.getHomGarActivity(this@HCS999FRFFragment)
                                        ?.runOnUiThread(DispatchRunnable(this@HCS999FRFFragment, 16))
                                }
                            }
                        }
                    }
                    // An interrupt during this sleep throws InterruptedException, which the catch
                    // turns into a stop.
                    sleep(5000)
                } catch (e: InterruptedException) {
                    stopped = true
                }
            }
        }
    }

    /**
     * Layout used by BaseMvpFragment to inflate the view that initView later searches.
     */
    override fun getLayoutId2(): Int {
        return R.layout.fragment_hcs999frf
    }

    /**
     * Wires click and touch handlers. It relies on the view fields that initView assigns.
     */
    override fun initData() {
        btnBack.bindClick { popBackStack() }
        // The settings screen gets the same MID and addr pair that identifies this sub-device.
        btnSettings.bindClick {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            startFragment(
                HCS999FRFSettingsFragment().apply {
                    arguments = bundle
                }
            )
        }
        // The check listener gets this fragment and the value 1. The firstLoad step in
        // updateDisplay may also check the box in code.
        cbSwitch.setOnCheckedChangeListener(FragmentCheckListener(this, 1))
        // Opens ChartWebActivity with a Bundle holding MID and addr, stored under the "data" extra
        // rather than as top-level extras.
        llHistory.bindClick {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            val intent = Intent(appContext, ChartWebActivity::class.java)
            intent.putExtra("data", bundle)
            startActivity(intent)
        }
        // The touch listener is added alongside the click binding on the same layout.
        llHistory.setOnTouchListener(SettingsTouchListener(this, 2))
    }

    /**
     * Binds the presenter and every view, may schedule a refresh, and starts RefreshThread. The
     * presenter's view is set here and again in onResume.
     */
    override fun initView() {
        presenter = SubDeviceCommandPresenter()
        requirePresenter().view = this

        llContent = requireView().findViewById(R.id.llContent)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSettings = requireView().findViewById(R.id.btnSettings)
        ivTemp = requireView().findViewById(R.id.ivTemp)
        ivHumidity = requireView().findViewById(R.id.ivHumidity)
        tvBigTemp = requireView().findViewById(R.id.tvBigTemp)
        tvSmallTemp = requireView().findViewById(R.id.tvSmallTemp)
        tvTempUnit = requireView().findViewById(R.id.tvTempUnit)
        ivTempTrend = requireView().findViewById(R.id.ivTempTrend)
        tvMinTemp = requireView().findViewById(R.id.tvMinTemp)
        tvMaxTemp = requireView().findViewById(R.id.tvMaxTemp)
        tvBigRH = requireView().findViewById(R.id.tvBigRH)
        tvSmallRH = requireView().findViewById(R.id.tvSmallRH)
        tvRHUnit = requireView().findViewById(R.id.tvRHUnit)
        ivHumTrend = requireView().findViewById(R.id.ivHumTrend)
        tvMinHumidity = requireView().findViewById(R.id.tvMinHumidity)
        tvMaxHumidity = requireView().findViewById(R.id.tvMaxHumidity)
        ivStatus1 = requireView().findViewById(R.id.ivStatus1)
        tvTDTitle = requireView().findViewById(R.id.tvTDTitle)
        tvTD = requireView().findViewById(R.id.tvTD)
        tvFeelLikeTitle = requireView().findViewById(R.id.tvFeelLikeTitle)
        tvFeelLike = requireView().findViewById(R.id.tvFeelLike)
        ivStatus2 = requireView().findViewById(R.id.ivStatus2)
        viewLine1 = requireView().findViewById(R.id.viewLine1)
        viewLine2 = requireView().findViewById(R.id.viewLine2)
        cbSwitch = requireView().findViewById(R.id.cbSwitch)
        comfortIndexView = requireView().findViewById(R.id.comfortIndexView)
        tvSsdHint = requireView().findViewById(R.id.tvSsdHint)
        llHistory = requireView().findViewById(R.id.llHistory)
        tvHistory = requireView().findViewById(R.id.tvHistory)

        // Address 1 is looked up here, not addr, so the model check is made on the device at
        // address 1 of this main device.
        val ssdDevice = Business.getSubDevice(mid, 1)
        if (mainDevice != null) {
            val isSSD = ssdDevice?.modelCode == ProductModel.HCS999FRF.modelCode
            // scheduleRefresh runs only when the main device was found, the device at address 1
            // has the HCS999FRF model code, and the screen was opened with new_device set.
            if (isSSD && newDevice) {
                requirePresenter().scheduleRefresh(addr, mid)
            }
        }
        // Starts the day-change watcher. It runs until onDestroy interrupts it.
        refreshThread.start()
    }

    /**
     * EventBus delivers this on the main thread. Only messages whose mode is "multi" are handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Both handled actions are deferred with runAfterAnimation, so the work starts after any
        // running transition. Every other action is ignored.
        if (msg.mode == "multi") {
            when(msg.action) {
                Action.UPDATE_HOME_FRAGMENT -> runAfterAnimation(
                    androidx.activity.UiActionRunnable(
                        this,
                        27
                    )
                )
                Action.UPDATE_STATUS_CHANGE, Action.UPDATE_STATUS_COMPLETE -> runAfterAnimation(
                    TaskRunnable(
                        this,
                        20
                    )
                )
                else -> {}
            }
        }
    }

    /**
     * Called from onResume. It re-reads the main device, sub-device and both panels from Business,
     * then redraws. If either device is gone, it finishes the host activity and skips the redraw.
     */
    fun refreshDevices() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        // The panel list is fetched fresh for each lookup. The sub panel is chosen by mid and addr
        // together with the extra arguments 1 and 0.
        subDevicePanel = Business.getSubDevicePanel(Business.getDeviceList(), mid, addr, 1, 0)
        mainDevicePanel = Business.getMainDevicePanel(Business.getDeviceList(), mid)
        updateDisplay()
    }

    /**
     * Parses the sub-device style, tints every text, line and icon, and sets the content
     * background. Style values persist in fields, so a later empty style keeps the previous
     * colour, alpha and URL.
     */
    private fun applyStyle() {
        val styleStr = subDevice?.style
        val isOn = styleStr != null && styleStr.isNotEmpty()
        if (isOn) {
            val styleParts = styleStr!!.split(",")
            // Only a six-character first field is tried. Color.parseColor rejects bad hex with
            // IllegalArgumentException, which is logged, and tempColor stays as it was.
            if (styleParts[0].length == 6) {
                try {
                    Color.parseColor("#${styleParts[0]}")
                    tempColor = styleParts[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(logTag, "字体颜色错误")
                }
            }
            // The alpha field is read as base 16. Text that does not parse is logged and leaves
            // bgAlpha unchanged.
            try {
                if (styleParts.size > 1) {
                    bgAlpha = styleParts[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(logTag, "透明度值错误")
            }
            if (styleParts.size > 2) {
                backgroundUrl = styleParts[2]
            }
        }

        // The style colour is used only when both panels exist and are online. Otherwise the grey
        // default is used, so an offline device looks greyed out.
        var currentColor = defaultColor
        if (!(subDevicePanel == null || mainDevicePanel == null) &&
            subDevicePanel!!.isTakeOn &&
            mainDevicePanel!!.isTakeOn) {
            currentColor = tempColor
        }

        // Both candidate strings are six hex digits, so parseColor gives an opaque colour that
        // never equals the starting lastColor of 0.
        val colorInt = Color.parseColor("#$currentColor")

        // Retinting is skipped when the colour has not changed since the last call. updateDisplay
        // runs on every refresh, so this avoids reloading drawables each time.
        if (colorInt != lastColor) {
            tvBigTemp.setTextColor(colorInt)
            tvSmallTemp.setTextColor(colorInt)
            tvTempUnit.setTextColor(colorInt)
            tvMaxTemp.setTextColor(colorInt)
            tvMinTemp.setTextColor(colorInt)
            tvBigRH.setTextColor(colorInt)
            tvSmallRH.setTextColor(colorInt)
            tvRHUnit.setTextColor(colorInt)
            tvMaxHumidity.setTextColor(colorInt)
            tvMinHumidity.setTextColor(colorInt)
            tvTDTitle.setTextColor(colorInt)
            tvTD.setTextColor(colorInt)
            tvFeelLikeTitle.setTextColor(colorInt)
            tvFeelLike.setTextColor(colorInt)
            tvSsdHint.setTextColor(colorInt)

            viewLine1.setBackgroundColor(colorInt)
            viewLine2.setBackgroundColor(colorInt)

            ivTemp.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
            ivTempTrend.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
            ivHumidity.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
            ivHumTrend.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
            ivStatus1.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
            ivStatus2.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN)

            // mutate gives this drawable its own state, so the colour filter does not tint other
            // users of the same resource.
            resources.getDrawable(R.mipmap.img_high_value).mutate().apply {
                colorFilter = PorterDuffColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
                // setCompoundDrawables uses the bounds as given, so the intrinsic size must be set
                // here or the icons would not show.
                setBounds(0, 0, minimumWidth, minimumHeight)

                tvMaxHumidity.setCompoundDrawables(this, null, null, null)
                tvMaxTemp.setCompoundDrawables(this, null, null, null)
            }

            resources.getDrawable(R.mipmap.img_low_value).mutate().apply {
                colorFilter = PorterDuffColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
                setBounds(0, 0, minimumWidth, minimumHeight)

                tvMinHumidity.setCompoundDrawables(this, null, null, null)
                tvMinTemp.setCompoundDrawables(this, null, null, null)
            }

            lastColor = colorInt
        }

        // Online: a custom image or the bundled one, each faded to bgAlpha and overlaid with a
        // mask. Offline, or with no sub panel: a fixed offline background.
        subDevicePanel?.let { panel ->
            if (panel.isTakeOn) {
                if (backgroundUrl.isNotEmpty()) {
                    // The load is asynchronous. The background is replaced only when
                    // onResourceReady fires, and until then the previous background stays.
                    val glideRequest = Glide.with(this).asBitmap()
                    glideRequest.checkLoad(backgroundUrl).into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            // The same fade-then-mask steps as the bundled-image branch are
                            // applied to the downloaded bitmap.
                            val adjustedBitmap = BitmapUtils.setBitmapAlpha(resource, bgAlpha)
                            val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            val maskedBitmap = BitmapUtils.overlayBitmap(adjustedBitmap, maskBitmap)
                            llContent.background = BitmapDrawable(resources, maskedBitmap)
                            // Only the mask and the faded intermediate are recycled. The masked
                            // result is kept because the new background draws it.
                            maskBitmap.recycle()
                            adjustedBitmap.recycle()
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
                } else {
                    // The bundled image is decoded on each call of this branch and recycled along
                    // with the other intermediates once the background is set.
                    val originalBitmap = BitmapFactory.decodeResource(resources, R.mipmap.shape_bg_hcs999frf)

                    val adjustedBitmap = BitmapUtils.setBitmapAlpha(originalBitmap, bgAlpha)
                    val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                    val maskedBitmap = BitmapUtils.overlayBitmap(adjustedBitmap, maskBitmap)
                    llContent.background = BitmapDrawable(resources, maskedBitmap)
                    originalBitmap.recycle()
                    maskBitmap.recycle()
                    adjustedBitmap.recycle()
                }
            } else {
                // An offline sub panel gets this resource without any alpha or mask step.
                llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
            }
        } ?: llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
    }

    /**
     * Redraws every value from subDevicePanel and mainDevicePanel. It does nothing beyond
     * applyStyle when the sub panel is null, and it dereferences mainDevicePanel, subDevice and
     * Business.mHome with !!.
     */
    fun updateDisplay() {
        applyStyle()
        var isTempError: Boolean
        subDevicePanel?.let { panel ->
            tvTitle.text = panel.name

            WarningBean.getWarningBeanByParam(subDevice!!.weatherSensorWarningParam)

            // A temperatureUnit of 0 on the home selects the Celsius text. Any other value selects
            // Fahrenheit.
            val temperatureUnit = if (Business.mHome!!.temperatureUnit == 0) {
                TextManager.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
            } else {
                TextManager.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
            }
            tvTempUnit.text = temperatureUnit

            // 5000 is shown as "--", 32767 as "HH" and -32768 as "LL"
            if (mainDevicePanel?.isTakeOn == true && panel.isTakeOn && panel.displayTemperature != 5000.0f) {
                // HH and LL clear the small decimal part and leave isTempError false, so later
                // min/max and derived fields treat them like a missing reading.
                if (panel.displayTemperature == 32767.0f) {
                    tvBigTemp.text = "HH"
                    tvSmallTemp.text = ""
                    isTempError = false
                } else if (panel.displayTemperature == -32768.0f) {
                    tvBigTemp.text = "LL"
                    tvSmallTemp.text = ""
                    isTempError = false
                } else {
                    // The reading is rounded half-up to one decimal and split before the last two
                    // characters. For example 23.46 becomes "23.5", shown as "23" large and ".5"
                    // small, and -3.04 becomes "-3" and ".0".
                    val temperatureValue = BigDecimal(panel.displayTemperature.toString()).setScale(1, RoundingMode.HALF_UP).toString()
                    // isTempError is true only in this branch, when an actual number is shown.
                    val wholePart = temperatureValue.substring(0, temperatureValue.length - 2)
                    tvBigTemp.text = wholePart
                    val decimalPart = temperatureValue.substring(temperatureValue.length - 2, temperatureValue.length)
                    tvSmallTemp.text = decimalPart
                    isTempError = true
                }
            } else {
                tvBigTemp.text = "--"
                tvSmallTemp.text = ""
                isTempError = false
            }

            // Max field, in order: if the day changed, the current value; then HH or LL for a
            // stored sentinel; then the current value if it exceeds the stored max; otherwise the
            // stored max. For example, max 25.0 with a current 26.3 shows 26.3 plus the unit.
            var temperatureText: String
            // The else branch is reached when offline or when the stored max is 5000. Because a
            // numeric reading requires both panels online, the current value is then shown
            // whenever the reading is numeric, and "--" plus the unit otherwise.
            if (mainDevicePanel!!.isTakeOn && panel.isTakeOn && panel.maxTemperature != 5000.0f) {
                // After a day change the stored max may belong to the previous day, so the current
                // reading is shown instead.
                if (dateChanged && isTempError) {
                    temperatureText = "${BigDecimal(panel.displayTemperature.toString()).setScale(1, RoundingMode.HALF_UP)}$temperatureUnit"
                } else {
                    if (panel.maxTemperature == 32767.0f) {
                        temperatureText = "HH$temperatureUnit"
                    } else if (panel.maxTemperature == -32768.0f) {
                        temperatureText = "LL$temperatureUnit"
                    } else if (showExtremes && isTempError && panel.displayTemperature > panel.maxTemperature) {
                        temperatureText = "${BigDecimal(panel.displayTemperature.toString()).setScale(1, RoundingMode.HALF_UP)}$temperatureUnit"
                    } else {
                        temperatureText = "${BigDecimal(panel.maxTemperature.toString()).setScale(1, RoundingMode.HALF_UP)}$temperatureUnit"
                    }
                }
            } else {
                // showExtremes is always true, so both of these branches show the current reading
                // whenever isTempError is set.
                if (dateChanged && isTempError) {
                    temperatureText = "${BigDecimal(panel.displayTemperature.toString()).setScale(1, RoundingMode.HALF_UP)}$temperatureUnit"
                } else if (showExtremes && isTempError) {
                    temperatureText = "${BigDecimal(panel.displayTemperature.toString()).setScale(1, RoundingMode.HALF_UP)}$temperatureUnit"
                } else {
                    temperatureText = "--$temperatureUnit"
                }
            }

            // The span covers only the last character of the text, which is the last character of
            // the unit string.
            val spannableMaxTemp = SpannableString(temperatureText)
            // The flag value 17 and the PercentSpan arguments are shared by every small-unit field
            // below.
            spannableMaxTemp.setSpan(PercentSpan(0.2f, 2), temperatureText.length - 1, temperatureText.length, 17)
            tvMaxTemp.text = spannableMaxTemp

            // Min field, mirroring the max logic: the current value wins when the day changed or
            // when it falls below the stored min.
            if (mainDevicePanel!!.isTakeOn && panel.isTakeOn && panel.minTemperature != 5000.0f) {
                if (dateChanged && isTempError) {
                    temperatureText = "${BigDecimal(panel.displayTemperature.toString()).setScale(1, RoundingMode.HALF_UP)}$temperatureUnit"
                } else {
                    if (panel.minTemperature == 32767.0f) {
                        temperatureText = "HH$temperatureUnit"
                    } else if (panel.minTemperature == -32768.0f) {
                        temperatureText = "LL$temperatureUnit"
                    } else if (showExtremes && isTempError && panel.displayTemperature < panel.minTemperature) {
                        temperatureText = "${BigDecimal(panel.displayTemperature.toString()).setScale(1, RoundingMode.HALF_UP)}$temperatureUnit"
                    } else {
                        temperatureText = "${BigDecimal(panel.minTemperature.toString()).setScale(1, RoundingMode.HALF_UP)}$temperatureUnit"
                    }
                }
            } else {
                if (dateChanged && isTempError) {
                    temperatureText = "${BigDecimal(panel.displayTemperature.toString()).setScale(1, RoundingMode.HALF_UP)}$temperatureUnit"
                } else if (showExtremes && isTempError) {
                    temperatureText = "${BigDecimal(panel.displayTemperature.toString()).setScale(1, RoundingMode.HALF_UP)}$temperatureUnit"
                } else {
                    temperatureText = "--$temperatureUnit"
                }
            }

            val spannableMinTemp = SpannableString(temperatureText)
            spannableMinTemp.setSpan(PercentSpan(0.2f, 2), temperatureText.length - 1, temperatureText.length, 17)
            tvMinTemp.text = spannableMinTemp

            // Humidity uses -1 as its missing marker. isHumValid is set only when a real value
            // goes into the large field.
            var isHumValid = false
            var humidityText: String

            // Only tvBigRH is written here. humidityText is reused below as scratch text for all
            // the following fields.
            if (mainDevicePanel!!.isTakeOn && panel.isTakeOn) {
                if (panel.humidity == -1) {
                    humidityText = "--"
                    tvBigRH.text = humidityText
                } else {
                    tvBigRH.text = panel.humidity.toString()
                    isHumValid = true
                }
            } else {
                humidityText = "--"
                tvBigRH.text = humidityText
            }

            // Max humidity follows the same order as max temperature: the current value after a
            // day change or when it is higher, otherwise the stored max. Values get a "%" suffix,
            // and the span then covers that "%".
            if (mainDevicePanel!!.isTakeOn && panel.isTakeOn && panel.maxHumidity != -1) {
                if (dateChanged && isHumValid) {
                    humidityText = "${panel.humidity}%"
                } else if (showExtremes && isHumValid && panel.humidity > panel.maxHumidity) {
                    humidityText = "${panel.humidity}%"
                } else {
                    humidityText = "${panel.maxHumidity}%"
                }
            } else {
                // This branch runs when offline or when the stored max is -1. It shows the current
                // humidity if valid, else "--%".
                if (dateChanged && isHumValid) {
                    humidityText = "${panel.humidity}%"
                } else if (showExtremes && isHumValid) {
                    humidityText = "${panel.humidity}%"
                } else {
                    humidityText = "--%"
                }
            }

            val spannableMaxHum = SpannableString(humidityText)
            spannableMaxHum.setSpan(PercentSpan(0.2f, 2), humidityText.length - 1, humidityText.length, 17)
            tvMaxHumidity.text = spannableMaxHum

            // Min humidity mirrors the max: the current value wins after a day change or when it
            // is lower than the stored min.
            if (mainDevicePanel!!.isTakeOn && panel.isTakeOn && panel.minHumidity != -1) {
                if (dateChanged && isHumValid) {
                    humidityText = "${panel.humidity}%"
                } else if (showExtremes && isHumValid && panel.humidity < panel.minHumidity) {
                    humidityText = "${panel.humidity}%"
                } else {
                    humidityText = "${panel.minHumidity}%"
                }
            } else {
                if (dateChanged && isHumValid) {
                    humidityText = "${panel.humidity}%"
                } else if (showExtremes && isHumValid) {
                    humidityText = "${panel.humidity}%"
                } else {
                    humidityText = "--%"
                }
            }

            val spannableMinHum = SpannableString(humidityText)
            spannableMinHum.setSpan(PercentSpan(0.2f, 2), humidityText.length - 1, humidityText.length, 17)
            tvMinHumidity.text = spannableMinHum

            // Trend code 2 shows the up arrow and 3 the down arrow. Any other code, or an offline
            // device, hides the arrow but keeps its layout space (INVISIBLE).
            if (mainDevicePanel!!.isTakeOn && panel.isTakeOn) {
                when (panel.temperatureTrend) {
                    2 -> {
                        ivTempTrend.setVisibility(View.VISIBLE)
                        ivTempTrend.setImageResource(R.mipmap.img_trend_up)
                    }
                    3 -> {
                        ivTempTrend.setVisibility(View.VISIBLE)
                        ivTempTrend.setImageResource(R.mipmap.img_trend_down)
                    }
                    else -> ivTempTrend.setVisibility(View.INVISIBLE)
                }

                when (panel.humidityTrend) {
                    2 -> {
                        ivHumTrend.setVisibility(View.VISIBLE)
                        ivHumTrend.setImageResource(R.mipmap.img_trend_up)
                    }
                    3 -> {
                        ivHumTrend.setVisibility(View.VISIBLE)
                        ivHumTrend.setImageResource(R.mipmap.img_trend_down)
                    }
                    else -> ivHumTrend.setVisibility(View.INVISIBLE)
                }
            } else {
                ivTempTrend.setVisibility(View.INVISIBLE)
                ivHumTrend.setVisibility(View.INVISIBLE)
            }

            // On the first redraw, cbSwitch is checked when interpolateTableValue returns
            // something other than -1.0 for the current readings. Later redraws leave the box as
            // the user set it.
            if (firstLoad) {
                firstLoad = false
                // -1.0 stays the result when any input is missing or a sentinel, so the box then
                // stays unchecked.
                var checkValue = -1.0
                if (mainDevicePanel!!.isTakeOn && panel.isTakeOn && panel.temperatureF != 5000.0f &&
                    panel.temperatureF != 32767.0f && panel.temperatureF != -32768.0f && panel.humidity != -1) {
                    checkValue = ClimateCalc.interpolateTableValue(panel.humidity, panel.temperatureF, Business.mHome!!.temperatureUnit)
                }
                // Setting isChecked may fire the check listener that initData attached.
                if (checkValue != -1.0) {
                    cbSwitch.isChecked = true
                }
            }

            // The checkbox state picks both the title and the function used for this field:
            // lookupLevel when unchecked, interpolateTableValue when checked.
            if (!cbSwitch.isChecked) {
                tvTDTitle.text = TextManager.getText(StringKey.WEATHER_DEW_POINT)

                // Temperature sentinels (5000, 32767, -32768), missing humidity or an offline
                // panel all give "--" plus the unit. The same guard repeats for each derived value
                // below.
                if (!mainDevicePanel!!.isTakeOn || !panel.isTakeOn || panel.temperatureF == 5000.0f ||
                    panel.temperatureF == 32767.0f || panel.temperatureF == -32768.0f || panel.humidity == -1) {
                    humidityText = "--$temperatureUnit"
                } else {
                    // A float result of -1.0 is treated as no value and shown as "--".
                    val dewPoint = ClimateCalc.lookupLevel(panel.humidity, panel.temperatureF, Business.mHome!!.temperatureUnit)
                    if (dewPoint == -1.0f) {
                        humidityText = "--$temperatureUnit"
                    } else {
                        humidityText = "${BigDecimal(dewPoint.toString()).setScale(1, RoundingMode.HALF_UP)}$temperatureUnit"
                    }
                }
            } else {
                // In this branch a -1.0 from interpolateTableValue is also treated as no value.
                tvTDTitle.text = TextManager.getText(StringKey.WEATHER_HEAT_INDEX)

                if (!mainDevicePanel!!.isTakeOn || !panel.isTakeOn || panel.temperatureF == 5000.0f ||
                    panel.temperatureF == 32767.0f || panel.temperatureF == -32768.0f || panel.humidity == -1) {
                    humidityText = "--$temperatureUnit"
                } else {
                    // The result is rounded half-up to one decimal through BigDecimal before the
                    // unit is appended.
                    val heatIndexValue = ClimateCalc.interpolateTableValue(panel.humidity, panel.temperatureF, Business.mHome!!.temperatureUnit)
                    if (heatIndexValue != -1.0) {
                        humidityText = "${BigDecimal(heatIndexValue).setScale(1, RoundingMode.HALF_UP)}$temperatureUnit"
                    } else {
                        humidityText = "--$temperatureUnit"
                    }
                }
            }

            val spannableTD = SpannableString(humidityText)
            spannableTD.setSpan(PercentSpan(0.2f, 2), humidityText.length - 1, humidityText.length, 17)
            tvTD.text = spannableTD

            // This field is always filled from ClimateCalc.calcWetBulbTemp, rounded half-up to one
            // decimal. There is no -1.0 check on its result.
            if (!mainDevicePanel!!.isTakeOn || !panel.isTakeOn || panel.temperatureF == 5000.0f ||
                panel.temperatureF == 32767.0f || panel.temperatureF == -32768.0f || panel.humidity == -1) {
                humidityText = "--$temperatureUnit"
            } else {
                // Inputs are Fahrenheit temperature, humidity and the home's unit setting. Note
                // that the argument order differs from the other ClimateCalc calls.
                val wetBulbTemp = ClimateCalc.calcWetBulbTemp(panel.temperatureF, panel.humidity, Business.mHome!!.temperatureUnit)
                humidityText = "${BigDecimal(wetBulbTemp).setScale(1, RoundingMode.HALF_UP)}$temperatureUnit"
            }

            val spannableFeelLike = SpannableString(humidityText)
            spannableFeelLike.setSpan(PercentSpan(0.2f, 2), humidityText.length - 1, humidityText.length, 17)
            tvFeelLike.text = spannableFeelLike

            // With valid readings, the comfort value is rounded to an integer, drawn in
            // comfortIndexView and mapped to a hint. Otherwise drawing is turned off and the hint
            // cleared.
            if (mainDevicePanel!!.isTakeOn && panel.isTakeOn && panel.temperatureF != 5000.0f &&
                panel.temperatureF != 32767.0f && panel.temperatureF != -32768.0f && panel.humidity != -1) {

                val comfortIndex = ClimateCalc.adjustForHumidity(panel.temperatureF, panel.humidity)
                // HALF_UP rounding decides the band at the edges. For example, 70.5 becomes 71 and
                // falls in the HOT_1 band, while 70.4 becomes 70 and falls in NICE.
                val roundedIndex = BigDecimal(comfortIndex).setScale(0, RoundingMode.HALF_UP)
                val indexValue = roundedIndex.toInt()

                comfortIndexView.setComfortIndex(indexValue)

                // Bands run up to 25, 26–38, 39–50, 51–58, 59–70, 71–75, 76–79 and 80–85. Values
                // of 86 and above get the HOT_4 hint.
                humidityText = when (indexValue) {
                    in Int.MIN_VALUE..25 -> TextManager.getText(StringKey.WEATHER_COLD_4_HINT)
                    in 26..38 -> TextManager.getText(StringKey.WEATHER_COLD_3_HINT)
                    in 39..50 -> TextManager.getText(StringKey.WEATHER_COLD_2_HINT)
                    in 51..58 -> TextManager.getText(StringKey.WEATHER_COLD_1_HINT)
                    in 59..70 -> TextManager.getText(StringKey.WEATHER_NICE_HINT)
                    in 71..75 -> TextManager.getText(StringKey.WEATHER_HOT_1_HINT)
                    in 76..79 -> TextManager.getText(StringKey.WEATHER_HOT_2_HINT)
                    in 80..85 -> TextManager.getText(StringKey.WEATHER_HOT_3_HINT)
                    else -> if (indexValue >= 86) TextManager.getText(StringKey.WEATHER_HOT_4_HINT) else ""
                }

                // The marquee setup is applied only when the hint text actually changes, so
                // repeated redraws with the same hint leave the view as it is.
                if (tvSsdHint.text != humidityText) {
                    tvSsdHint.text = humidityText
                    tvSsdHint.ellipsize = TextUtils.TruncateAt.MARQUEE
                    tvSsdHint.setSingleLine()
                    tvSsdHint.isSelected = true
                    tvSsdHint.isFocusable = true
                    tvSsdHint.isFocusableInTouchMode = true
                }
            } else {
                // postInvalidate asks the view to redraw with drawing turned off. Nothing in this
                // method sets drawEnabled back to true.
                comfortIndexView.drawEnabled = false
                comfortIndexView.postInvalidate()
                tvSsdHint.text = ""
            }
        }
    }

    /**
     * Must complete before initView, which uses mid, addr, newDevice and mainDevice. If a device
     * is missing, it finishes the host activity and returns early, leaving both panels null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id is expected as "<mid>_<addr>". For example "abc_3" gives mid "abc" and addr 3. A
        // null or empty id keeps the defaults.
        val id = requireArguments().getString("id")
        if (!id.isNullOrEmpty()) {
            mid = id.split("_")[0]
            addr = id.split("_")[1].toInt()
        }

        // Defaults to false when the argument is absent.
        newDevice = requireArguments().getBoolean("new_device")
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }

        // The sub-device is looked up by both mid and addr, so the address must match one under
        // the main device.
        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }

        // These are the same lookups refreshDevices repeats on each resume.
        subDevicePanel = Business.getSubDevicePanel(Business.getDeviceList(), mid, addr, 1, 0)
        mainDevicePanel = Business.getMainDevicePanel(Business.getDeviceList(), mid)
    }

    /**
     * Stops the day-change watcher when the fragment is destroyed rather than when its view is, so
     * it keeps running while the fragment exists.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The thread may be mid-sleep. The interrupt wakes it, and the resulting exception ends
        // the loop.
        refreshThread.interrupt()
    }

    /**
     * Rebinds the presenter's view, reloads the two localized labels, and then reloads all device
     * data and redraws through refreshDevices.
     */
    override fun onResume() {
        super.onResume()
        requirePresenter().view = this
        tvFeelLikeTitle.text = TextManager.getText(StringKey.WEATHER_APPARENT_TEMPERATURE)
        tvHistory.text = TextManager.getText(StringKey.SENSOR_HISTORY_RECORD)
        // This is where the first full updateDisplay happens, and so where firstLoad may
        // auto-check cbSwitch.
        refreshDevices()
    }
}
