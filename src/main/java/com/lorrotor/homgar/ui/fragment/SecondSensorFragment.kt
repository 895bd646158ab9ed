/*
 * Shows the live readings (temperature, humidity, illuminance) of one sub-device, identified by a
 * main device id plus an address, along with its title, colours and background. onCreate reads the
 * arguments and loads the main device, sub-device and both panels from Business; initViews (run
 * later, once the view exists) binds widgets, may ask the presenter for data, then renders.
 * onResume and EventBus messages reload those shared fields and call updateUi, which runs
 * updateColors before filling in the readings. Text colour, alpha and background image are kept in
 * fields parsed from the sub-device style string, so a missing or malformed style keeps the
 * previous values.
 */
package com.lorrotor.homgar.ui.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.bumptech.glide.Glide
import java.math.BigDecimal
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenter.SecondSensorPresenter
import contract.SecondSensorView
import ext.checkMulti
import ext.setLayeredBackground
import ext.setStringKey
import app.text.TextManager
import text.StringKey
import app.text.Logger
import app.text.BitmapUtils
import product.ProductCodes
import app.ui.ClickBinder
import app.image.BitmapTarget

class SecondSensorFragment : BaseMvpFragment<SecondSensorPresenter>(), SecondSensorView {
    // 主产品信息
    private var deviceCode = 0
    private var deviceId = ""
    /**
     * Sub-device address under the main device; stays 1 unless the "id" argument supplies one.
     */
    private var address = 1

    // 设备基本信息
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null

    private var subDevicePanel: DevicePanel? = null


    private var mainDevicePanel: DevicePanel? = null


    /**
     * From the "new_device" argument; initViews only calls requestData when this is true.
     */
    private var newDevice = false

    // 控件
    private lateinit var llContent: LinearLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnSettings: ImageButton


    private lateinit var ivTemp: ImageView
    private lateinit var ivHumidity: ImageView

    private lateinit var tvBigTemp: TextView
    private lateinit var tvSmallTemp: TextView
    private lateinit var tvTempUnit: TextView

    private lateinit var tvBigRH: TextView
    private lateinit var tvRHUnit: TextView

    private lateinit var ivLight: ImageView
    private lateinit var tvBigLight: TextView
    private lateinit var tvLightUnit: TextView

    private lateinit var llHistory: LinearLayout
    private lateinit var tvHistory: TextView
    // 缓存池
    private val cache = mutableMapOf<Any, Any>()
    /**
     * Last valid colour from the style string, as six hex digits without "#"; used only while both
     * panels report isTakeOn.
     */
    private var textColor = "FFFFFF"
    private var bgImageUrl = ""
    /**
     * Background alpha; the style string replaces it with a value parsed as base 16.
     */
    private var bgAlpha = 100
    /**
     * Text and icon colour used when either panel is null or not isTakeOn.
     */
    private var defaultColor = "CCCCCC"

    companion object {
        private const val DEFAULT_INDEX = 0
    }

    override fun layoutId(): Int = R.layout.fragment_second_sensor

    override fun initViews() {
        presenter = SecondSensorPresenter()
        presenter.mView = this

        llContent = requireView().findViewById(R.id.llContent)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSettings = requireView().findViewById(R.id.btnSettings)

        ivTemp = requireView().findViewById(R.id.ivTemp)
        ivHumidity = requireView().findViewById(R.id.ivHumidity)

        tvBigTemp = requireView().findViewById(R.id.tvBigTemp)
        tvSmallTemp = requireView().findViewById(R.id.tvSmallTemp)
        tvTempUnit = requireView().findViewById(R.id.tvTempUnit)

        tvBigRH = requireView().findViewById(R.id.tvBigRH)
        tvRHUnit = requireView().findViewById(R.id.tvRHUnit)

        ivLight = requireView().findViewById(R.id.ivLight)
        tvLightUnit = requireView().findViewById(R.id.tvLightUnit)
        tvBigLight = requireView().findViewById(R.id.tvBigLight)

        llHistory = requireView().findViewById(R.id.llHistory)
        tvHistory = requireView().findViewById(R.id.tvHistory)

        // 新添加的设备，且首个子设备为指定型号时发起请求
        val firstSub = Business.getSubDevice(deviceId, 1)
        if (deviceCode == ProductCodes.TEMP_SENSOR.code && mainDevice != null && ((firstSub?.pCode == ProductCodes.SENSOR_TYPE_B.code) || (firstSub?.pCode == ProductCodes.SENSOR_TYPE_X.code))
            && newDevice
        ) {
            presenter.requestData(address, deviceId)
        }
        // Renders right away with the panels loaded in onCreate, without waiting for the request.
        updateUi()
    }

    override fun bindListeners() {
        ClickBinder.bind(btnBack) {
            popBackStack()
        }
        ClickBinder.bind(btnSettings) {
            // The settings screen and the chart screen both receive the same "MID" and "addr"
            // pair.
            val bundle = Bundle().apply {
                putString("MID", deviceId)
                putInt("addr", address)
            }

            startFragment(SecondSensorSettingsFragment().apply { arguments = bundle })
        }
        ClickBinder.bind(llHistory) {
            val bundle = Bundle().apply {
                putString("MID", deviceId)
                putInt("addr", address)
            }

            // The bundle is nested under the "data" extra rather than spread into the intent's own
            // extras.
            val it = Intent(mContext, ChartWebActivity::class.java)
            it.putExtra("data", bundle)
            startActivity(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = requireArguments().getString("id")
        if (!id.isNullOrEmpty()) {
            // The id argument has the form "<mainId>_<address>", e.g. "abc_3" gives deviceId "abc"
            // and address 3.
            deviceId = id.split("_")[0]
            address = id.split("_")[1].toInt()
        }
        newDevice = requireArguments().getBoolean("new_device")
        deviceCode = requireArguments().getInt("pCode")
        mainDevice = Business.getMainDevice(deviceId)
        subDevice = Business.getSubDevice(deviceId, address)

        subDevicePanel =
            Business.getSubDevicePanel(Business.getDeviceList(), deviceId, address, 1, 0)


        mainDevicePanel =
            Business.getMainDevicePanel(Business.getDeviceList(), deviceId)


    }

    /**
     * Reloads the main device, sub-device and sub panel; if any is gone the hosting activity is
     * finished before anything is drawn. mainDevicePanel is not reloaded here.
     */
    override fun onResume() {
        super.onResume()
        // Reattaches the view to the presenter each time the fragment becomes visible.
        presenter.mView = this
        tvHistory.setStringKey(StringKey.SENSOR_HISTORY_RECORD)
        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice == null) {
            activity?.finish()
            return
        }

        subDevice = Business.getSubDevice(deviceId, address)
        if (subDevice == null) {
            activity?.finish()
            return
        }

        subDevicePanel = Business.getSubDevicePanel(
            Business.getDeviceList(),
            deviceId,
            address,
            1,
            0
        )



        if (subDevicePanel == null) {
            activity?.finish()
            return
        }
        updateUi()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Events that fail checkMulti("multi") are dropped.
        if (!msg.checkMulti("multi")) {
            return
        }
        when (msg.action) {
            // Status updates only refresh the two panels; mainDevice and subDevice keep their
            // earlier values, and drawing is posted so it runs after this handler returns.
            Action.UPDATE_STATUS_CHANGE, Action.UPDATE_STATUS_COMPLETE -> {//当前设备的状态已更新
                subDevicePanel =
                    Business.getSubDevicePanel(
                        Business.getDeviceList(),
                        deviceId,
                        address,
                        1,
                        0
                    )


                mainDevicePanel =
                    Business.getMainDevicePanel(Business.getDeviceList(), deviceId)


                postRunnable {
                    updateUi()
                }
            }

            // A home refresh reloads everything and closes the activity if the main device or
            // sub-device no longer exists.
            Action.UPDATE_HOME_FRAGMENT -> {
                mainDevice = Business.getMainDevice(deviceId)

                if (mainDevice == null) {
                    activity?.finish()
                    return
                }

                subDevice = Business.getSubDevice(deviceId, address)
                if (subDevice == null) {
                    activity?.finish()
                    return
                }
                subDevicePanel = Business.getSubDevicePanel(
                    Business.getDeviceList(),
                    deviceId,
                    address,
                    1,
                    0
                )


                mainDevicePanel =
                    Business.getMainDevicePanel(Business.getDeviceList(), deviceId)


                activity?.runOnUiThread {
                    updateUi()
                }
            }
        }
    }

    private fun updateColors() {
        // The style is comma separated: colour, hex alpha, image path. For "FF8800,80,bg.png" this
        // gives textColor "FF8800", bgAlpha 128 and bgImageUrl "bg.png".
        val style = subDevice?.style
        if (!style.isNullOrEmpty()) {
            val style = style.split(",")
            // The colour is accepted only if it has six characters and Color.parseColor accepts it
            // with a "#" prefix; otherwise textColor keeps its earlier value.
            if (style[0].length == 6) {
                try {
                    Color.parseColor("#" + style[0])
                    textColor = style[0]
                } catch (e: IllegalArgumentException) {
                    Logger.error(logTag, "字体颜色错误")
                }
            }
            try {
                if (style.size > 1)
                    bgAlpha = style[1].toInt(16)
            } catch (e: NumberFormatException) {
                Logger.error(logTag, "透明度值错误")
            }
            if (style.size > 2)
                bgImageUrl = style[2]
        }
        // This local shadows the field, so the stored style colour survives while the device shows
        // as offline.
        var textColor = defaultColor
        if (mainDevicePanel != null && subDevicePanel != null && mainDevicePanel!!.isTakeOn && subDevicePanel != null && subDevicePanel!!.isTakeOn) {
            textColor = this.textColor
        }
        val textColorValue = Color.parseColor("#$textColor")
        tvBigTemp.setTextColor(textColorValue)
        tvSmallTemp.setTextColor(textColorValue)
        tvTempUnit.setTextColor(textColorValue)
        tvBigLight.setTextColor(textColorValue)
        tvLightUnit.setTextColor(textColorValue)
        tvBigRH.setTextColor(textColorValue)
        tvRHUnit.setTextColor(textColorValue)
        // SRC_IN tints each icon's opaque pixels with the chosen colour.
        ivTemp.setColorFilter(
            textColorValue,
            PorterDuff.Mode.SRC_IN
        )
        ivHumidity.setColorFilter(
            textColorValue,
            PorterDuff.Mode.SRC_IN
        )
        ivLight.setColorFilter(
            textColorValue,
            PorterDuff.Mode.SRC_IN
        )


        // Both panels must be isTakeOn to get the image or default background; otherwise the
        // offline background is used.
        if (mainDevicePanel != null && subDevicePanel != null && mainDevicePanel!!.isTakeOn && subDevicePanel!!.isTakeOn) {
            //使用图片作为背景
            if (bgImageUrl.isNotEmpty()) {
                // The image path is appended to Business.IMAGE_URL and loaded as a Bitmap.
                val requestBuilder = Glide.with(this).asBitmap()
                requestBuilder.load("${Business.IMAGE_URL}$bgImageUrl")
                    .into(object : BitmapTarget<Bitmap>() {
                        // The loaded image gets bgAlpha applied and is overlaid with the
                        // img_bg_mask bitmap; the result, the mask and the faded image are passed
                        // to setLayeredBackground.
                        override fun onResourceReady(resource: Bitmap) {
                            // 设置背景图片
                            val alphaBitmap = BitmapUtils.setBitmapAlpha(resource, bgAlpha)
                            val maskBitmap = BitmapFactory.decodeResource(
                                resources, R.mipmap.img_bg_mask
                            )
                            val screenResult = BitmapUtils.overlayBitmap(alphaBitmap, maskBitmap)
                            llContent.setLayeredBackground(
                                BitmapDrawable(resources, screenResult),
                                maskBitmap,
                                alphaBitmap
                            )
                        }

                        // Nothing happens when the load is cleared, so llContent keeps the last
                        // background it was given.
                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                    })
            } else {//设置默认背景
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
            }
        } else {
            llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        }
    }

    /**
     * Locks on the fragment, because onResume, initViews and both event branches all reach this
     * method.
     */
    @Synchronized
    private fun updateUi() {
        if (subDevicePanel == null) {
            activity?.finish()
            return
        }
        updateColors()
        // Only a temperatureUnit of exactly 0 picks the Celsius label; any other value, or a null
        // mHome, gives Fahrenheit.
        val unit = if (Business.mHome?.temperatureUnit == 0) {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        } else {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        }
        subDevicePanel?.let { subPanel ->
            when (deviceCode) {
                ProductCodes.TEMP_SENSOR.code -> {

                    tvTempUnit.text = unit

                    //跟随网关
                    //[温度探头]对应的网关OFF时为离线状态
                    if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn && subPanel.isTakeOn && subPanel.displayTemperature != 5000.0f) {
                        // The values 32767.0 and -32768.0 are shown as "HH" and "LL" with no
                        // decimal part.
                        if (subPanel.displayTemperature == 32767.0f) {
                            tvBigTemp.text = "HH"
                            tvSmallTemp.text = ""
                        } else if (subPanel.displayTemperature == -32768.0f) {
                            tvBigTemp.text = "LL"
                            tvSmallTemp.text = ""
                        } else {
                            // The value is rounded half-up to one decimal place and split before
                            // the last two characters. For example, 23.46 becomes "23.5", shown as
                            // "23" and ".5", and -5.0 becomes "-5" and ".0".
                            val text =
                                BigDecimal(subPanel.displayTemperature.toDouble()).setScale(
                                    1, BigDecimal.ROUND_HALF_UP
                                ).toString()
                            val t1 = text.substring(0, text.length - 2)
                            tvBigTemp.text = t1
                            val t2 = text.substring(text.length - 2, text.length)
                            tvSmallTemp.text = t2
                        }
                    } else {
                        tvBigTemp.text = "--"
                        tvSmallTemp.text = ""
                    }


                    // A humidity of -1 shows "--", as do the same offline conditions used for
                    // temperature.
                    if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn && subPanel.isTakeOn && subPanel.humidity != -1) {
                        tvBigRH.text = subPanel.humidity.toString()
                    } else {
                        tvBigRH.text = "--"
                    }


                    // An illuminance of -1 shows "--" in the same way.
                    if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn && subPanel.isTakeOn && subPanel.illuminance != -1) {
                        tvBigLight.text = subPanel.illuminance.toString()
                    } else {
                        tvBigLight.text = "--"
                    }

                }
            }
        }
        // The title is read from subDevice, which status-change events do not reload.
        tvTitle.text = subDevice?.displayName
    }

    override fun clearCache() {
        cache.clear()
    }


    /**
     * Clears the cache when the view is torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
