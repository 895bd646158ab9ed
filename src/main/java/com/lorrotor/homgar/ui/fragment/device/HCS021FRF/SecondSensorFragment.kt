/*
 * Shows one secondary sensor screen for a sub-device under a main device, with temperature,
 * humidity and light readings, a title, and settings and history buttons. onCreate reads the
 * "mid_addr" id and the product code from its arguments and looks up the devices and their panels
 * through Business. initView binds the views and draws once. onResume and EventBus messages fetch
 * that state again and call updateUi, which sets the layout guidelines, applies the sub-device's
 * style through updateColors and fills in the readings. When a needed device or panel is missing,
 * the hosting activity is finished and nothing is drawn.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS021FRF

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

import androidx.constraintlayout.widget.Guideline

import app.activity.ReactViewUtils

import ext.clickNoRepeat

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.bumptech.glide.Glide

import app.ui.adapter.ViewUtilsKt

import app.device.mvp.SensorView

import app.helpers.AppUtils
import app.helpers.TransformUtils

import java.math.BigDecimal

import app.ui.listeners.AlphaTouchListener

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import app.device.SubDeviceCommandPresenter

import app.image.BitmapTarget

import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.StringResources

/**
 * Serves as the SensorView for a SubDeviceCommandPresenter, which it creates in initView and binds
 * to itself again on every onResume.
 */
class SecondSensorFragment : BaseMvpFragment<SubDeviceCommandPresenter>(), SensorView {
    /**
     * Product code from the arguments. The readings are filled only when it equals the HCS021FRF
     * code, and initView checks it before scheduling a refresh.
     */
    private var pCode = 0
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    private var subDevicePanel: DevicePanel? = null
    private var mainDevicePanel: DevicePanel? = null

    /**
     * Read from the "new_device" argument. Only a true value lets initView schedule its one-off
     * refresh.
     */
    private var newDevice: Boolean = false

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
    private lateinit var tvLightUnit: TextView
    private lateinit var tvBigLight: TextView
    private lateinit var llHistory: LinearLayout
    lateinit var tvHistory: TextView
    /**
     * Both guidelines are moved together by updateUi. They go to 1.0 for the HS1PRFWRF and HS1PRF
     * model codes, and otherwise to 0.33 and 0.66.
     */
    private lateinit var guideline33h: Guideline
    private lateinit var guideline66h: Guideline

    // 主设备号
    private var mid: String = ""

    // 设备地址
    private var addr: Int = 1

    // 文字颜色
    private var textColor: String = "FFFFFF"

    // 背景图片
    private var backgroundImageUrl: String = ""

    //背景透明度
    private var backgroundAlpha: Int = 100

    // 离线样式
    private var defaultTextColor: String = "CCCCCC"

    override fun getLayoutId2(): Int {
        return R.layout.fragment_second_sensor
    }

    override fun initView() {
        // The presenter is created here, before the views are looked up, and onResume relies on it
        // already existing.
        presenter = SubDeviceCommandPresenter()

        presenter.view = this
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
        guideline33h = requireView().findViewById(R.id.guideline33h)
        guideline66h = requireView().findViewById(R.id.guideline66h)

        val subDevice = Business.getSubDevice(mid, 1)
        //新增独立子设备才需要调一次刷新
        if (pCode == ProductModel.HCS021FRF.pCode && mainDevice != null && subDevice != null && (subDevice.pcode == ProductModel.WFRF_P.pCode || subDevice.pcode == ProductModel.TH.pCode) && newDevice) {
            // A refresh is scheduled only when this screen is for HCS021FRF, the main device was
            // found in onCreate, the sub-device at address 1 is a WFRF_P or TH product, and the
            // screen was opened for a new device.
            presenter.scheduleRefresh(addr, mid)
        }

        // Draws with the state loaded in onCreate. updateUi finishes the activity if no sub-device
        // panel was found.
        updateUi()
    }

    override fun initData() {
        btnBack.clickNoRepeat {
            popBackStack()
        }
        //设置副屏设置界面
        btnSettings.clickNoRepeat {
            // Settings and history both receive the same two keys, MID and addr, so they address
            // the same sub-device as this screen.
            val bundle = Bundle().apply {
                putString("MID", mid)
                putInt("addr", addr)
            }
            startFragment(SecondSensorSettingsFragment().apply {
                arguments = bundle
            })
        }
        llHistory.clickNoRepeat {
            val bundle = Bundle().apply {
                putString("MID", mid)
                putInt("addr", addr)
            }
            // The chart activity gets the bundle nested under the "data" extra rather than as
            // separate extras.
            val intent = Intent(appContext, ChartWebActivity::class.java)
            intent.putExtra("data", bundle)
            startActivity(intent)
        }
        llHistory.setOnTouchListener(AlphaTouchListener(this, 2))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Only messages accepted by matchesMode with these arguments are handled, and any other
        // action falls through to the empty branch.
        if (ViewUtilsKt.matchesMode(msg, "msg", "multi")) {
            when (msg.action) {
                // Status updates only reload the two panels from Business.deviceList and redraw.
                // The cached device objects are kept as they are.
                Action.UPDATE_STATUS_CHANGE, Action.UPDATE_STATUS_COMPLETE -> {
                    subDevicePanel =
                        Business.getSubDevicePanel(Business.deviceList, mid, addr, 1, 0)
                    mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mid)

                    runOnUiThread(Runnable {
                        updateUi()
                    })
                }

                Action.UPDATE_HOME_FRAGMENT -> {
                    // A home update reloads both device objects first. If either one has gone from
                    // Business, the hosting activity is finished and nothing is redrawn.
                    mainDevice = Business.getMainDevice(mid)
                    if (mainDevice == null) {
                        ReactViewUtils.getHomGarActivity(this@SecondSensorFragment)?.finish()
                        return
                    }
                    subDevice = Business.getSubDevice(mid, addr)
                    if (subDevice == null) {
                        ReactViewUtils.getHomGarActivity(this@SecondSensorFragment)?.finish()
                        return
                    }
                    subDevicePanel =
                        Business.getSubDevicePanel(Business.deviceList, mid, addr, 1, 0)
                    mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mid)

                    ReactViewUtils.getHomGarActivity(this@SecondSensorFragment)?.runOnUiThread {
                        updateUi()
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * 更新颜色
     */
    fun updateColors() {
        // Values parsed from the style overwrite the fields, so a part that is missing or invalid
        // leaves the earlier value in place.
        val style = subDevice?.style

        //样式格式：字体颜色,背景透明度,背景图片
        if (!style.isNullOrEmpty()) {
            val styleElements = style.split(",")
            // Only a part of exactly six characters is tried, and Color.parseColor is called just
            // to validate it. For example, "FF8800" is accepted, while "FFF" or "GG0000" keeps the
            // previous textColor.
            if (styleElements[0].length == 6) {
                try {
                    Color.parseColor("#${styleElements[0]}")
                    textColor = styleElements[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色错误")
                }
            }
            try {
                if (styleElements.size > 1) {
                    // The alpha part is read as hexadecimal, so "80" gives 128 and "FF" gives 255.
                    // The initial 100 stays until a valid value is parsed.
                    backgroundAlpha = styleElements[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (styleElements.size > 2) {
                // The third part is used as given for the image URL. An empty third part, as in
                // "FFFFFF,80,", clears the URL, and the plain device background is used below.
                backgroundImageUrl = styleElements[2]
            }
        }

        // The styled color is used only when both panels exist and report isTakeOn. Otherwise the
        // grey defaultTextColor marks the device as offline.
        var showTextColor: String = defaultTextColor
        if (mainDevicePanel != null && subDevicePanel != null && mainDevicePanel!!.isTakeOn && subDevicePanel?.isTakeOn == true) {
            showTextColor = textColor
        }

        // 设置文字颜色
        val textColorInt = AppUtils.parseColorString('#', showTextColor)
        tvBigTemp.setTextColor(textColorInt)
        tvSmallTemp.setTextColor(textColorInt)
        tvTempUnit.setTextColor(textColorInt)
        tvBigLight.setTextColor(textColorInt)
        tvLightUnit.setTextColor(textColorInt)
        tvBigRH.setTextColor(textColorInt)
        tvRHUnit.setTextColor(textColorInt)

        // SRC_IN tints the three icons with the same color as the text.
        ivTemp.setColorFilter(textColorInt, PorterDuff.Mode.SRC_IN)
        ivHumidity.setColorFilter(textColorInt, PorterDuff.Mode.SRC_IN)
        ivLight.setColorFilter(textColorInt, PorterDuff.Mode.SRC_IN)

        // When the device is offline, the offline background is set and no image is loaded, so any
        // image URL in the style has no effect here.
        if (mainDevicePanel == null || subDevicePanel == null || !mainDevicePanel!!.isTakeOn || subDevicePanel?.isTakeOn != true) {
            llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
            return
        }

        //设置背景
        if (backgroundImageUrl.isNotEmpty()) {
            // Glide loads the image as a Bitmap, and the background changes only once
            // onResourceReady runs.
            Glide.with(this)
                .asBitmap()
                .checkLoad(backgroundImageUrl)
                .into(object :
                    BitmapTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap) {
                        // The loaded bitmap first gets backgroundAlpha applied. The img_bg_mask
                        // resource is then overlaid on it, and the result is set as the content
                        // background, with the mask and the alpha bitmap also passed to
                        // setBackgroundAndRecycle.
                        val bitmap = BitmapUtils.setBitmapAlpha(
                            resource,
                            backgroundAlpha
                        )
                        val maskBitmap =
                            BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val maskedBitmap = BitmapUtils.overlayBitmap(bitmap, maskBitmap)
                        TransformUtils.setBackgroundAndRecycle(llContent, BitmapDrawable(resources, maskedBitmap), maskBitmap, bitmap)
                    }

                    // Nothing happens when the load is cleared, so the last background stays set.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        } else {
            // An online device without an image URL gets the plain device background.
            llContent.setBackgroundResource(R.drawable.shape_bg_device)
        }

    }

    /**
     * Synchronized on the fragment because it is entered from initView, onResume and the EventBus
     * handler.
     */
    @Synchronized
    fun updateUi() {
        // Without a sub-device panel there is nothing to show, so the hosting activity is
        // finished.
        if (subDevicePanel == null) {
            ReactViewUtils.getHomGarActivity(this@SecondSensorFragment)?.finish()
            return
        }

        guideline33h.setGuidelinePercent(if(subDevice?.modelCode == ProductModel.HS1PRFWRF.modelCode || subDevice?.modelCode == ProductModel.HS1PRF.modelCode) {1.0f} else {0.33f})
        guideline66h.setGuidelinePercent(if(subDevice?.modelCode == ProductModel.HS1PRFWRF.modelCode || subDevice?.modelCode == ProductModel.HS1PRF.modelCode) {1.0f} else {0.66f})

        updateColors()
        //根据摄氏度华氏度设置
        val showTemperatureUnit = if (Business.mHome?.temperatureUnit == 0) {
            // A temperatureUnit of 0 selects Celsius. Any other value, or a missing home, selects
            // Fahrenheit.
            StringResources.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        } else {
            StringResources.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        }
        //副屏温湿度计
        if (subDevicePanel != null) {
            if (pCode == ProductModel.HCS021FRF.pCode) {
                // Only the unit label depends on temperatureUnit. displayTemperature is shown as
                // given, with no conversion here.
                tvTempUnit.text = showTemperatureUnit
                // 5000 表示无温度数据
                if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn && subDevicePanel!!.isTakeOn && subDevicePanel!!.displayTemperature != 5000.0f) {
                    // The Short limits act as markers: 32767 shows "HH" and -32768 shows "LL",
                    // each with the decimal part cleared.
                    if (subDevicePanel!!.displayTemperature == Short.MAX_VALUE.toFloat()) {
                        tvBigTemp.text = "HH"
                        tvSmallTemp.text = ""
                    } else if (subDevicePanel!!.displayTemperature == Short.MIN_VALUE.toFloat()) {
                        tvBigTemp.text = "LL"
                        tvSmallTemp.text = ""
                    } else {
                        // The value goes through the float's string and is rounded HALF_UP to one
                        // decimal, which ends it with a dot and one digit; that tail is split off.
                        // For example, 23.46 becomes "23.5", shown as "23" and ".5", and -3.0
                        // gives "-3" and ".0".
                        val temperatureStr = BigDecimal(subDevicePanel!!.displayTemperature.toString()).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                        tvBigTemp.text = temperatureStr.substring(0, temperatureStr.length - 2)
                        tvSmallTemp.text = temperatureStr.substring(
                            temperatureStr.length - 2,
                            temperatureStr.length
                        )
                    }
                } else {
                    tvBigTemp.text = "--"
                    tvSmallTemp.text = ""
                }

                // Humidity and illuminance use -1 as the no-data marker. They show "--" in that
                // case, just as they do when either device is offline.
                if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn && subDevicePanel!!.isTakeOn && subDevicePanel!!.humidity != -1) {
                    tvBigRH.text =
                        subDevicePanel!!.humidity.toString()
                } else {
                    tvBigRH.text = "--"
                }

                if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn && subDevicePanel!!.isTakeOn && subDevicePanel!!.illuminance != -1) {
                    tvBigLight.text =
                        subDevicePanel!!.illuminance.toString()
                } else {
                    tvBigLight.text = "--"
                }
            }
        }

        //标题显示设备名
        tvTitle.text = subDevice?.displayName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id argument has the form "<mid>_<addr>", so "abc_3" gives mid "abc" and addr 3. When
        // the id is missing or empty, mid stays "" and addr stays 1.
        val id = requireArguments().getString("id")
        if (!id.isNullOrEmpty()) {
            mid = id.split("_")[0]
            addr = id.split("_")[1].toInt()
        }
        newDevice = requireArguments().getBoolean("new_device")
        pCode = requireArguments().getInt("pCode")
        // All four lookups use the parsed mid and addr. Their results may be null here, and later
        // steps check them.
        mainDevice = Business.getMainDevice(mid)
        subDevice = Business.getSubDevice(mid, addr)
        subDevicePanel = Business.getSubDevicePanel(Business.deviceList, mid, addr, 1, 0)
        mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mid)
    }

    override fun onResume() {
        super.onResume()
        // The presenter's view is set again on each resume.
        presenter.view = this
        tvHistory.text = StringResources.getText(StringKey.SENSOR_HISTORY_RECORD)

        // Unlike initView, resume finishes the hosting activity as soon as the main device, the
        // sub-device or the sub-device panel cannot be found.
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this@SecondSensorFragment)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this@SecondSensorFragment)?.finish()
            return
        }
        subDevicePanel = Business.getSubDevicePanel(Business.deviceList, mid, addr, 1, 0)
        if (subDevicePanel == null) {
            ReactViewUtils.getHomGarActivity(this@SecondSensorFragment)?.finish()
            return
        }
        updateUi()
    }

    companion object {
        const val DEFAULT_INDEX: Int = 0
    }

}
