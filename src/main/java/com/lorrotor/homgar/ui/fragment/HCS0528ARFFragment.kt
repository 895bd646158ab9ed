/*
 * Shows one sub-device's live temperature, daily maximum and minimum, and warning state on a
 * styled card, and gives access to its settings screen and history chart. The device id from the
 * arguments is split into a main-device id and a sub-address in onCreate. refreshView then looks
 * up the device and its panels through Business, applies the device's style and fills in the
 * temperatures and warnings. It runs on resume, on "multi" status events and when the background
 * RefreshThread finds that the panel's status time has moved onto a different calendar day in the
 * home's time zone. That thread and the UI thread share isDayChanged and the panel references; the
 * thread is started in initViews and stopped in onDestroy.
 */
package com.lorrotor.homgar.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableString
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
import com.lorrotor.homgar.bean.WarningBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.lorrotor.homgar.ui.widget.WarningTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import events.EventTypes
import product.ProductCodes
import contract.SecondSensorView
import ui.setClickListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenter.SecondSensorPresenter
import span.UnitSizeSpan
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.math.BigDecimal
import java.util.Calendar
import java.util.TimeZone

/**
 * Implements SecondSensorView so that SecondSensorPresenter can report back to it; the presenter
 * is created and bound in initViews, not in the constructor.
 */
class HCS0528ARFFragment : BaseMvpFragment<SecondSensorPresenter>(), SecondSensorView {

    lateinit var llContent: LinearLayout
    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var btnSettings: ImageButton
    lateinit var tvSubTitle: TextView
    lateinit var ivTempStatus: ImageView
    lateinit var tvBigTemp: TextView
    lateinit var tvSmallTemp: TextView
    lateinit var tvTempUnit: TextView
    lateinit var bgRing : ImageView

    lateinit var clStatus: ConstraintLayout
    lateinit var clOffline: ConstraintLayout

    lateinit var ivDevice: ImageView
    lateinit var tvDeviceStatus: TextView

    lateinit var tvMinTempTitle : TextView
    lateinit var tvMinTemp: TextView

    lateinit var tvMaxTempTitle : TextView
    lateinit var tvMaxTemp: TextView

    lateinit var clHistory: ConstraintLayout
    lateinit var tvHistory: TextView
    lateinit var warningTextView: WarningTextView

    /**
     * Comfort thresholds parsed in onCreate, compared against the panel's temperatureF; while both
     * stay 0 the status icon always shows comfort.
     */
    var lowTempF = 0f
    var highTempF = 0f
    /**
     * Written by RefreshThread and read by refreshView; when true and the reading is valid, the
     * max and min rows show the current reading instead of the stored extremes.
     */
    var isDayChanged = false


    /**
     * Hex colour without the leading '#', as refreshView prepends it before Color.parseColor; it
     * is only replaced by a style colour that parses.
     */
    var textColor = "FFFFFF"
    var bgImage = ""
    /**
     * Parsed from the style as a hex number but used as a percentage when turning it into a bitmap
     * alpha.
     */
    var opacity = 100
    var defaultColor = "CCCCCC"
    /**
     * Overrides the normal text colour of the big, small and unit temperature views whenever a
     * high or low warning fires.
     */
    var warningColor = Color.parseColor("#C1272D")


    /**
     * Both values come from the "id" argument and identify the device for every Business lookup
     * and for the bundles sent to the settings and history screens.
     */
    var mainDeviceId: String = ""
    var subAddress: Int = 1

    var subDevice: SubDevice? = null
    var devicePanel: DevicePanel? = null
    var mainDevicePanel: DevicePanel? = null

    /**
     * Set from the "new_device" argument; initViews uses it to decide whether to ask the presenter
     * for device parameters.
     */
    var newDevice: Boolean = false

    @Suppress("UNCHECKED_CAST")
    private fun bindClickListeners() {
        // Back leaves this fragment; settings and history both receive the same "MID" and "addr"
        // pair so they address the same sub-device.
        btnBack.setClickListener {
            popBackStack()
        }
        btnSettings.setClickListener {
            val bundle = Bundle()
            bundle.putString("MID", mainDeviceId)
            bundle.putInt("addr", subAddress)
            startFragment(HCS0528ARFSettingsFragment().apply {
                arguments = bundle
            })
        }
        // The history chart is a separate activity, so the bundle is nested inside the Intent
        // under the "data" extra rather than set as fragment arguments.
        clHistory.setClickListener {
            val bundle = Bundle()
            bundle.putString("MID", mainDeviceId)
            bundle.putInt("addr", subAddress)
            startActivity(Intent(
                getHostContext(),
                ChartWebActivity::class.java
            ).apply {
                putExtra("data", bundle)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id must be "<mainId>_<address>" with an integer after the underscore; for example
        // "abc_3" gives mainDeviceId "abc" and subAddress 3. An empty id leaves the defaults ""
        // and 1.
        requireArguments().getString("id")?.let { itId->
            if (itId.isNotEmpty()) {
                val ids = itId.split("_")
                mainDeviceId = ids[0]
                subAddress = ids[1].toInt()
            }
        }

        newDevice = requireArguments().getBoolean("new_device")

        // The text is expected as "[low,high]" in tenths; for example "[320,860]" becomes
        // "320,860" and then lowTempF 32.0 and highTempF 86.0. With fewer than two values both
        // stay 0.
        val value = TextManager.TextLookup.getText(StringKey.HCS0528ARF_CALORIFIC_VALUE)
        if (value.isNotEmpty()) {
            //参数格式：[低温,高温]
            val temp = value.replace("[", "").replace("]", "")
            val values = temp.split(",")
            try {
                if (values.size >= 2) {
                    lowTempF = values[0].toFloat() / 10f
                    highTempF = values[1].toFloat() / 10f
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, e.toString())
            }
        }

        // When the main device or the sub-device cannot be found, the host activity is finished
        // and the return skips the panel lookups below.
        val mainDevice = Business.getMainDevice(mainDeviceId)

        if(mainDevice == null){
            activity?.finish()
            return
        }

        subDevice = Business.getSubDevice(mainDeviceId, subAddress)
        if (subDevice == null) {
            activity?.finish()
            return
        }
        // The panels are cached here so that views built before the first refreshView already have
        // data; refreshView fetches them again each time.
        devicePanel = Business.getSubDevicePanel(
            Business.deviceList,
            mainDeviceId,
            subAddress,
            1,
            0
        )
        mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mainDeviceId)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hcs0528arf
    }

    override fun onDestroy() {
        super.onDestroy()
        // The overridden interrupt also sets the thread's stopped flag, so the loop ends whether
        // the thread is sleeping or mid-iteration.
        refreshThread.interrupt()
    }

    @SuppressLint("SetTextI18n")
    override fun initViews() {
        // The presenter must exist and be bound to this view before any query below can call back
        // into the fragment.
        presenter = SecondSensorPresenter()
        presenter.view = (this)

        llContent = requireView().findViewById(R.id.llContent)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSettings = requireView().findViewById(R.id.btnSettings)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)

        //实时温度
        tvBigTemp = requireView().findViewById(R.id.tvBigTemp)
        tvSmallTemp = requireView().findViewById(R.id.tvSmallTemp)
        tvTempUnit = requireView().findViewById(R.id.tvTempUnit)
        tvMinTemp = requireView().findViewById(R.id.tvMinTemp)
        tvMaxTemp = requireView().findViewById(R.id.tvMaxTemp)
        ivTempStatus = requireView().findViewById(R.id.ivTempStatus)
        bgRing = requireView().findViewById(R.id.bgRing)

        clStatus = requireView().findViewById(R.id.clStatus)

        //历史
        clHistory = requireView().findViewById(R.id.clHistory)
        tvHistory = requireView().findViewById(R.id.tvHistory)

        clOffline = requireView().findViewById(R.id.clOffline)
        ivDevice = requireView().findViewById(R.id.ivDevice)
        tvDeviceStatus = requireView().findViewById(R.id.tvDeviceStatus)
        tvMinTempTitle = requireView().findViewById(R.id.tvMinTempTitle)
        tvMaxTempTitle = requireView().findViewById(R.id.tvMaxTempTitle)
        warningTextView = requireView().findViewById(R.id.warningTextView)

        tvHistory.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)
        tvDeviceStatus.text = TextManager.TextLookup.getText(StringKey.STATUS_OFFLINE)
        tvSubTitle.text = TextManager.TextLookup.getText(StringKey.POOL_REAL_TIME_TEMPERATURE)

        // Parameters are queried only when the sub-device found here has the HCS0528ARF product
        // code and the fragment was opened for a new device.
        var subDevice = Business.getSubDevice(mainDeviceId, 1)

        if (subDevice != null
            && subDevice.pCode == ProductCodes.HCS0528ARF.code
        ) {
            if (newDevice) {
                //get params
                presenter.queryParams(
                    subAddress,
                    mainDeviceId
                )
            }
        }
        // A Thread can be started only once, so initViews must run at most once per fragment
        // instance; onDestroy is where it is stopped.
        refreshThread.start()
    }


    override fun bindClickEvent() {
        bindClickListeners()
    }

    override fun onResume() {
        super.onResume()
        // Redraws on every resume so that changes made on the settings screen, such as style or
        // warning limits, appear when the user returns.
        refreshView()
    }

    @SuppressLint("SetTextI18n")
    fun refreshView() {
        // Lookups are repeated on each call; on a missing device the activity is finished, but the
        // method still goes on to draw with whatever subDevice and panels it holds.
        val mainDevice = Business.getMainDevice(mainDeviceId)
        if (mainDevice == null) {
            activity?.finish()
        } else {
            subDevice = Business.getSubDevice(mainDeviceId, subAddress)
            if (subDevice == null) {
                activity?.finish()
            } else {
                devicePanel = Business.getSubDevicePanel(
                    Business.deviceList,
                    mainDeviceId,
                    subAddress,
                    1,
                    0
                )
                mainDevicePanel = Business.getMainDevicePanel(
                    Business.deviceList,
                    mainDeviceId
                )
            }
        }
        // The style is "colour,opacity,image"; for example "FF0000,64,bg.png" gives textColor
        // FF0000, opacity 0x64 = 100 and bgImage "bg.png". Parts that are missing keep their
        // earlier values.
        val style = subDevice?.style
        if (!style.isNullOrEmpty()) {
            //样式格式：字体颜色,透明度(十六进制),背景图
            val split = style.split(",")

            //字体颜色
            if (split[0].length == 6) {
                try {
                    Color.parseColor("#" + split[0])
                    textColor = split[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(
                        TAG,
                        "字体颜色错误"
                    )
                }
            }
            // The opacity is parsed in base 16, so "64" becomes 100 and "32" becomes 50; a value
            // that fails to parse keeps the previous opacity.
            if (split.size > 1) {
                try {
                    opacity = split[1].toInt(16)
                } catch (e: NumberFormatException) {
                    Logger.logError(
                        TAG,
                        "透明度值错误"
                    )
                }
            }
            if (split.size > 2) {
                bgImage = split[2]
            }
        }

        //有一个离线，字体恢复到默认字体
        val color = if (devicePanel == null || mainDevicePanel == null || !devicePanel!!.isTakeOn || !mainDevicePanel!!.isTakeOn) {
            defaultColor
        } else {
            textColor
        }
        // The grey default is used when either panel is missing or not taken on, so an offline
        // card never shows the custom style colour; a warning may later recolour the temperature
        // views.
        val textIntColor = Color.parseColor("#$color")
        tvMaxTemp.setTextColor(textIntColor)
        tvMinTemp.setTextColor(textIntColor)
        tvMaxTempTitle.setTextColor(textIntColor)
        tvMinTempTitle.setTextColor(textIntColor)
        tvSubTitle.setTextColor(textIntColor)
        tvBigTemp.setTextColor(textIntColor)
        tvSmallTemp.setTextColor(textIntColor)
        tvTempUnit.setTextColor(textIntColor)
        tvDeviceStatus.setTextColor(textIntColor)

        // SRC_IN tints the device icon and the ring with the same colour as the text, keeping the
        // icons in step with the style.
        ivDevice.setColorFilter(textIntColor, PorterDuff.Mode.SRC_IN)
        bgRing.setColorFilter(textIntColor, PorterDuff.Mode.SRC_IN)

        // An offline card always gets the offline background; the style image is only loaded while
        // both panels are taken on.
        if (devicePanel == null ||
            mainDevicePanel == null ||
            !devicePanel!!.isTakeOn ||
            !mainDevicePanel!!.isTakeOn
        ) {
            llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        } else {
            if (bgImage.isNotEmpty()) {
                //使用图片填充背景
                Glide.with(this@HCS0528ARFFragment)
                    .asBitmap()
                    .load("${Business.IMAGE_URL}$bgImage")
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            //透明度
                            val alpha: Int = (opacity.toFloat() / 100 * 255).toInt()
                            // With opacity 100 the alpha is 100/100*255 = 255 (opaque); with 80 it
                            // is 204. The alpha is applied to the bitmap drawable, not to the
                            // whole layout.
                            llContent.background = BitmapDrawable(resources, resource).also {
                                it.alpha = alpha
                            }
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                        }

                        // When the image fails to load the plain device background is used,
                        // matching the case where no image is configured.
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            llContent.setBackgroundResource(R.drawable.shape_bg_device)
                        }
                    })
            } else {
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
            }
        }

        // mHome must be set before this fragment is shown; the !! throws otherwise. A
        // temperatureUnit of 0 selects Celsius and any other value Fahrenheit.
        val mHome = Business.mHome!!
        val unit =
            if (mHome.temperatureUnit == 0) {
                TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
            } else {
                TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
            }

        //温度显示
        if (devicePanel != null) {
            // Everything down to the max and min rows needs a non-null panel; the else branch at
            // the end only clears the temperature and the warnings.
            tvTitle.text = devicePanel!!.name

            val weatherSensorWarningParam =
                subDevice?.weatherSensorWarningParam ?: ""

            // The warning limits come from the sub-device's parameter string; an absent string is
            // passed as "" to WarningBean.
            val weatherSensorWarningParamBean =
                WarningBean.getWarningBeanByParam(weatherSensorWarningParam)
            // Warnings are reset and set again on each refresh, so a warning clears once the
            // reading is back within its limit.
            warningTextView.reset()
            warningTextView.setDEVICE_TEXT_HIGH_TEMP(
                subDevice?.getWarningTextByCode(EventTypes.HIGH_TEMP.code)
                    ?: ""
            )
            warningTextView.setDEVICE_TEXT_LOW_TEMP(
                subDevice?.getWarningTextByCode(EventTypes.LOW_TEMP.code)
                    ?: ""
            )
            tvTempUnit.text = unit

            // Set true only when the panel holds an ordinary reading rather than HH, LL or an
            // offline state; the max and min rows use it to decide whether the current reading may
            // be shown.
            var temperatureValid = false
            //低温
            var tooLow = false

            //温度为5000代表离线
            if (mainDevicePanel != null
                && mainDevicePanel!!.isTakeOn
                && devicePanel!!.isTakeOn
                && devicePanel!!.displayTemperature != 5000.0f
            ) {
                // Online path: the status block replaces the offline block while the ring stays
                // visible in both states.
                clOffline.visibility = View.GONE
                clStatus.visibility = View.VISIBLE
                bgRing.visibility = View.VISIBLE

                //设置实时温度
                //未设定最低高温 - 表示舒适，头上的图标就显示蓝色，字体显示默认
                if (lowTempF == 0f && highTempF == 0f) {

                    // With no thresholds configured the comfort icon is shown whatever the
                    // reading, while the high and low warnings are still checked.
                    ivTempStatus.setImageResource(R.mipmap.img_pool_comfort)

                    // The two sentinel readings 32767 and -32768 are shown as "HH" and "LL" with
                    // no decimal part; their warning fires whenever that warning is enabled,
                    // without comparing against a limit.
                    if (devicePanel!!.displayTemperature == 32767f) {
                        //最高温度限
                        tvBigTemp.text = "HH"
                        tvSmallTemp.text = ""
                        //显示高温报警
                        if (weatherSensorWarningParamBean.isHighTempOn) {
                            warningTextView.setHighTempWarningOn(true)
                            tvBigTemp.setTextColor(warningColor)
                            tvSmallTemp.setTextColor(warningColor)
                            tvTempUnit.setTextColor(warningColor)
                        }
                    } else if (devicePanel!!.displayTemperature == -32768f) {
                        //最低温度限
                        tvBigTemp.text = "LL"
                        tvSmallTemp.text = ""
                        //显示低温报警
                        if (weatherSensorWarningParamBean.isLowTempOn) {
                            warningTextView.setLowTempWarningOn(true)
                            tvBigTemp.setTextColor(warningColor)
                            tvSmallTemp.setTextColor(warningColor)
                            tvTempUnit.setTextColor(warningColor)
                        }
                    } else {
                        temperatureValid = true
                        // Rounding is half-up to one decimal place; for example 23.46 becomes
                        // "23.5", split into "23" and ".5", and -3.04 becomes "-3.0", split into
                        // "-3" and ".0".
                        val string =
                            BigDecimal(devicePanel!!.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)
                                .toString()
                        tvBigTemp.text = string.substring(0, string.length - 2)
                        tvSmallTemp.text = string.substring(
                            string.length - 2,
                            string.length
                        )
                        // High and low warnings are checked independently against the display
                        // limits and both recolour the same three views, so warningColor wins over
                        // the style colour.
                        if (weatherSensorWarningParamBean.isHighTempOn &&
                            devicePanel!!.displayTemperature >= weatherSensorWarningParamBean.displayHighTemp
                        ) {
                            warningTextView.setHighTempWarningOn(true)
                            tvBigTemp.setTextColor(warningColor)
                            tvSmallTemp.setTextColor(warningColor)
                            tvTempUnit.setTextColor(warningColor)
                        }
                        if (weatherSensorWarningParamBean.isLowTempOn &&
                            devicePanel!!.displayTemperature <= weatherSensorWarningParamBean.displayLowTemp
                        ) {
                            warningTextView.setLowTempWarningOn(true)
                            tvBigTemp.setTextColor(warningColor)
                            tvSmallTemp.setTextColor(warningColor)
                            tvTempUnit.setTextColor(warningColor)
                        }
                    }
                } else {
                    // With thresholds configured, the sentinel readings also set the hot or cold
                    // icon, while ordinary readings pick the icon further down.
                    if (devicePanel!!.displayTemperature == 32767f) {
                        //头上的图标就显示高温
                        ivTempStatus.setImageResource(R.mipmap.img_pool_hot)
                        //最高温度限
                        tvBigTemp.text = "HH"
                        tvSmallTemp.text = ""
                        //显示高温报警
                        if (weatherSensorWarningParamBean.isHighTempOn) {
                            warningTextView.setHighTempWarningOn(true)
                            tvBigTemp.setTextColor(warningColor)
                            tvSmallTemp.setTextColor(warningColor)
                            tvTempUnit.setTextColor(warningColor)
                        }

                    } else if (devicePanel!!.displayTemperature == -32768f) {
                        //头上的图标就显示低温
                        ivTempStatus.setImageResource(R.mipmap.img_pool_cold)
                        //最低温度限
                        tvBigTemp.text = "LL"
                        tvSmallTemp.text = ""
                        //显示低温报警
                        if (weatherSensorWarningParamBean.isLowTempOn) {
                            warningTextView.setLowTempWarningOn(true)
                            tvBigTemp.setTextColor(warningColor)
                            tvSmallTemp.setTextColor(warningColor)
                            tvTempUnit.setTextColor(warningColor)
                        }
                    } else {
                        temperatureValid = true
                        val string =
                            BigDecimal(devicePanel!!.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)
                                .toString()
                        tvBigTemp.text = string.substring(0, string.length - 2)
                        tvSmallTemp.text = string.substring(
                            string.length - 2,
                            string.length
                        )

                        // The icon compares temperatureF with the thresholds, but the warnings
                        // compare displayTemperature. For example, with thresholds 32 and 86, a
                        // temperatureF of 90 shows the hot icon and 50 shows comfort.
                        if (devicePanel!!.temperatureF <= lowTempF) {
                            //头上的图标就显示低温
                            ivTempStatus.setImageResource(R.mipmap.img_pool_cold)
                        } else if (devicePanel!!.temperatureF >= highTempF) {
                            //头上的图标就显示高温
                            ivTempStatus.setImageResource(R.mipmap.img_pool_hot)
                        } else {
                            //头上的图标就显示蓝色
                            ivTempStatus.setImageResource(R.mipmap.img_pool_comfort)
                        }
                        if (weatherSensorWarningParamBean.isHighTempOn &&
                            devicePanel!!.displayTemperature >= weatherSensorWarningParamBean.displayHighTemp
                        ) {
                            warningTextView.setHighTempWarningOn(true)
                            tvBigTemp.setTextColor(warningColor)
                            tvSmallTemp.setTextColor(warningColor)
                            tvTempUnit.setTextColor(warningColor)
                        }
                        if (weatherSensorWarningParamBean.isLowTempOn &&
                            devicePanel!!.displayTemperature <= weatherSensorWarningParamBean.displayLowTemp
                        ) {
                            warningTextView.setLowTempWarningOn(true)
                            tvBigTemp.setTextColor(warningColor)
                            tvSmallTemp.setTextColor(warningColor)
                            tvTempUnit.setTextColor(warningColor)
                        }
                    }
                }
            } else {
                // Offline path: the reading shows "--" and both warnings are switched off
                // explicitly, since the reset above does not touch the views.
                tvBigTemp.text = "--"
                tvSmallTemp.text = ""
                warningTextView.setHighTempWarningOn(false)
                warningTextView.setLowTempWarningOn(false)
                clOffline.visibility = View.VISIBLE
                clStatus.visibility = View.GONE
                bgRing.visibility = View.VISIBLE
            }

            //#设置最大温度
            if (mainDevicePanel?.isTakeOn == true && devicePanel!!.isTakeOn
                && devicePanel!!.maxTemperature != 5000.0f
            ) {
                // A reading from a previous day makes the stored max stale, so the current reading
                // is shown. Otherwise HH or LL wins, then the current reading if it is above the
                // stored max (max 25.0, reading 26.3 gives "26.3" plus unit), else the stored max.
                var temperature = ""
                if (isDayChanged && temperatureValid) {
                    temperature =
                        "${BigDecimal(devicePanel!!.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
                } else if (devicePanel!!.maxTemperature == 32767f) {
                    //最高温度限
                    temperature = "HH$unit"
                } else if (devicePanel!!.maxTemperature == -32768f
                    || tooLow
                ) {
                    //最低温度限
                    temperature = "LL$unit"
                } else if (temperatureValid
                    && devicePanel!!.displayTemperature > devicePanel!!.maxTemperature
                ) {
                    temperature =
                        "${BigDecimal(devicePanel!!.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
                } else {
                    temperature =
                        "${BigDecimal(devicePanel!!.maxTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
                }
                val spannableSB = SpannableString(temperature)
                // UnitSizeSpan covers only the final character of the text, which is the end of
                // the unit string.
                spannableSB.setSpan(
                    UnitSizeSpan(0.2f, 2),
                    temperature.length - 1,
                    temperature.length,
                    17
                )
                tvMaxTemp.text = spannableSB
            } else {
                // When the max cannot be shown, the row falls back to the current reading if it is
                // valid, or to "--" plus the unit.
                var temperature = ""
                if (isDayChanged && temperatureValid) {
                    temperature =
                        "${BigDecimal(devicePanel!!.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
                } else if (temperatureValid) {
                    temperature =
                        "${BigDecimal(devicePanel!!.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
                } else {
                    temperature = "--$unit"
                }
                val spannableSB = SpannableString(temperature)
                spannableSB.setSpan(
                    UnitSizeSpan(0.2f, 2),
                    temperature.length - 1,
                    temperature.length,
                    17
                )
                tvMaxTemp.text = spannableSB
            }

            //#设置最小温度
            if (mainDevicePanel?.isTakeOn == true && devicePanel!!.isTakeOn
                && devicePanel!!.minTemperature != 5000.0f
            ) {
                // Mirrors the max row: a stale day shows the current reading, then HH or LL, then
                // the current reading if it is below the stored min, else the stored min.
                var temperature = ""
                if (isDayChanged && temperatureValid) {
                    temperature =
                        "${BigDecimal(devicePanel!!.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
                } else if (devicePanel!!.minTemperature == 32767f) {
                    //最高温度限
                    temperature = "HH$unit"
                } else if (devicePanel!!.minTemperature == -32768f) {
                    //最低温度限
                    temperature = "LL$unit"
                } else if (temperatureValid
                    && devicePanel!!.displayTemperature < devicePanel!!.minTemperature
                ) {
                    temperature =
                        "${BigDecimal(devicePanel!!.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
                } else {
                    temperature =
                        "${BigDecimal(devicePanel!!.minTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
                }
                val spannableSB = SpannableString(temperature)
                spannableSB.setSpan(
                    UnitSizeSpan(0.2f, 2),
                    temperature.length - 1,
                    temperature.length,
                    17
                )
                tvMinTemp.text = spannableSB
            } else {
                // Same fallback as the max row: the current reading when valid, otherwise "--"
                // plus the unit.
                var temperature = ""
                if (isDayChanged && temperatureValid) {
                    temperature =
                        "${BigDecimal(devicePanel!!.displayTemperature.toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP)}$unit"
                } else if (temperatureValid) {
                    temperature = "${
                        BigDecimal(devicePanel!!.displayTemperature.toDouble()).setScale(
                            1, BigDecimal.ROUND_HALF_UP
                        )
                    }${unit}"
                } else {
                    temperature = "--$unit"
                }
                val spannableSB = SpannableString(temperature)
                spannableSB.setSpan(
                    UnitSizeSpan(0.2f, 2),
                    temperature.length - 1,
                    temperature.length,
                    17
                )
                tvMinTemp.text = spannableSB
            }
        } else {

            // Without a panel only the warnings, unit and main reading are cleared; the title and
            // the max and min rows keep their previous text.
            warningTextView.reset()
            tvTempUnit.text = unit
            tvBigTemp.text = "--"
            tvSmallTemp.text = ""
        }
    }
    //创建刷新线程，刷新设备的display状态
    val refreshThread: RefreshThread = RefreshThread()

    /**
     * Inner so that it can read the fragment's panels and isDayChanged and post refreshView on the
     * fragment's activity.
     */
    inner class RefreshThread : Thread() {
        // Checked before each iteration; set by the overridden interrupt or by the
        // InterruptedException handler.
        var stopped = false
        // Setting the flag as well as interrupting also stops the loop when the interrupt arrives
        // outside sleep, where no InterruptedException is thrown.
        override fun interrupt() {
            super.interrupt()
            stopped = true
        }
        @Suppress("DEPRECATION")
        override fun run() {
            // Each pass compares the panel's status time with the current time and then sleeps 5
            // seconds, so a day change shows up at most about 5 seconds late.
            while (!stopped) {
                try {
                    //刷新是否日期更改的状态
                    if (mainDevicePanel != null && devicePanel != null) {
                        // When either panel is offline, dayChanged is never computed and
                        // isDayChanged keeps its last value.
                        var dayChanged = false
                        if (mainDevicePanel?.isTakeOn == true && devicePanel?.isTakeOn == true) {
                            val currentTimeMillis = System.currentTimeMillis()

                            val mHome = Business.mHome!!
                            //时区
                            val instance = Calendar.getInstance(TimeZone.getTimeZone(mHome.timeZone))

                            // The same Calendar in the home's time zone is reused for both times,
                            // so both dates are taken in that zone.
                            instance.timeInMillis = currentTimeMillis
                            val yearNow = instance[Calendar.YEAR]
                            val monthNow = instance[Calendar.MONTH] + 1
                            val dayNow = instance[Calendar.DAY_OF_MONTH]

                            // A null statusTime is treated as 0, which falls on a different date
                            // from now, so dayChanged becomes true.
                            instance.timeInMillis = devicePanel?.statusTime ?: 0L
                            val yearLast = instance[Calendar.YEAR]
                            val monthLast = instance[Calendar.MONTH] + 1
                            val dayLast = instance[Calendar.DAY_OF_MONTH]
                            // Any difference in year, month or day counts; for example a status on
                            // the 14th read on the 15th gives dayChanged true.
                            if (yearNow != yearLast || monthNow != monthLast || dayNow != dayLast) {
                                dayChanged = true
                            }
                            // refreshView is posted only when the flag flips, not on every
                            // 5-second pass, which keeps redraws rare.
                            if (dayChanged != isDayChanged) {
                                isDayChanged = dayChanged
                                //刷新最值
                                if (isAttachedToActivity()) {
                                    // refreshView touches views, so it is posted to the UI thread
                                    // and only while the fragment is attached to an activity.
                                    this@HCS0528ARFFragment.activity?.runOnUiThread { refreshView() }
                                }
                            }
                        }
                    }
                    // An interrupt during this sleep lands in the catch below, which sets stopped
                    // and ends the loop.
                    sleep(1000 * 5)
                } catch (e: InterruptedException) {
                    //中断线程
                    stopped = true
                }
            }
        }
    }

    //处理Event
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Only "multi" events are handled; status change, status complete and home-update actions
        // all lead to the same full refreshView.
        if (msg.type == "multi") {
            // The redraw is queued with runAfterAnimation instead of being run directly from the
            // event handler.
            if (msg.action == Action.UPDATE_STATUS_CHANGE
                || msg.action == Action.UPDATE_STATUS_COMPLETE
            ) {
                //设备状态处理
                runAfterAnimation { refreshView() }
            } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                runAfterAnimation { refreshView() }
            }
        }
    }
}
