/*
 * Shows the temperature and humidity screen for one sub-device. onCreate parses mid and addr from
 * the "id" argument and caches the main device, the sub device and both panels from Business.
 * initView binds the views and may ask the presenter to schedule a refresh. refreshValues then
 * renders from the cached fields, calling applyStyle first for colours and background. onResume
 * and EventBus messages re-read those fields and render again. If the main device, sub device or
 * sub panel is missing, the host activity is finished instead.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS005FRF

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
import app.ui.ClickBinder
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
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.device.mvp.SensorView
import app.activity.ReactViewUtils
import app.helpers.AppUtils
import app.helpers.TransformUtils
import java.math.BigDecimal
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.device.SubDeviceCommandPresenter
import app.image.BitmapTarget
import app.touch.FragmentTouchListener

/**
 * The presenter is created in initView, so onResume, which dereferences mPresenter with !!, relies
 * on initView having already run.
 */
class SensorFragment: BaseMvpFragment<SubDeviceCommandPresenter>(), SensorView {
    private var subDevicePanel: DevicePanel? = null
    private var subDevice: SubDevice? = null
    private var mainDevicePanel: DevicePanel? = null
    private lateinit var llContent: LinearLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnSettings: ImageButton
    private lateinit var ivTemp: ImageView
    private lateinit var tvBigTemp: TextView
    private lateinit var tvSmallTemp: TextView
    private lateinit var tvTempUnit: TextView
    private lateinit var tvBigRH: TextView
    private lateinit var tvRHUnit: TextView
    private lateinit var llHistory: LinearLayout
    lateinit var tvHistory: TextView
    private var mainDevice: MainDevice? = null
    private lateinit var ivHumidity: ImageView
    /**
     * Six hex digits without '#'. It only changes when a valid colour is read from the sub
     * device's style, and it keeps that value across later refreshes.
     */
    private var styleColor = "FFFFFF"
    private var bgUrl = ""
    /**
     * Parsed as hex from the style string, so "80" gives 128. The value is passed to
     * BitmapUtils.setBitmapAlpha as is.
     */
    private var bgAlpha = 100
    private var pCode = 0
    /**
     * Colour used for text and icons while the device is not shown as online.
     */
    private var defaultColor = "CCCCCC"
    private var mid = ""
    /**
     * Stays at 1 when the "id" argument is null or empty.
     */
    private var addr = 1
    private var newDevice = false

    override fun initView() {
        mPresenter = SubDeviceCommandPresenter()
        mPresenter!!.mView = this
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
        llHistory = requireView().findViewById(R.id.llHistory)
        tvHistory = requireView().findViewById(R.id.tvHistory)
        // Looks up address 1 of this mid, not the addr field.
        var subDeviceInfo: SubDevice? = Business.getSubDevice(this.mid, 1)
        // A refresh is scheduled only for the HCS005FRF product, with a known main device, a
        // sub-device pcode of either HCS005FRF_SUB or HCS005FRF_SUB_ALT, and a "new_device"
        // argument of true.
        if (pCode == ProductModel.HCS005FRF.pCode) {
            if (this.mainDevice==null){
            }else if (subDeviceInfo != null && subDeviceInfo.pcode == ProductModel.HCS005FRF_SUB.pCode || subDeviceInfo !=null && subDeviceInfo.pcode == ProductModel.HCS005FRF_SUB_ALT.pCode) {
                if (newDevice){
                    mPresenter!!.scheduleRefresh(addr,mid)
                }
            }
        }

        // Renders once using the state that onCreate cached.
        refreshValues()
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_sensor
    }

    override fun initData() {
        ClickBinder.bindClick(btnBack) {
            popBackStack()
        }
        // The settings page and the history chart both receive the "MID" and "addr" keys; the
        // chart gets the bundle nested under "data".
        ClickBinder.bindClick(btnSettings) {
            val bundle =Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            val settingsFragment = SensorSettingsFragment()
            settingsFragment.arguments = bundle
            startFragment(settingsFragment)
        }
        ClickBinder.bindClick(llHistory) {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            val intent = Intent(getHostActivity(), ChartWebActivity::class.java)
            intent.putExtra("data", bundle)
            this.startActivity(intent)
        }
        llHistory.setOnTouchListener(FragmentTouchListener(this, 1))
    }

    override fun onResume() {
        super.onResume()
        // The view is re-attached on resume, so presenter callbacks reach this instance again.
        this.mPresenter!!.mView = this
        tvHistory.setText(TextManager.getText(StringKey.SENSOR_HISTORY_RECORD))
        // Each lookup finishes the host activity and stops on null, so refreshValues below runs
        // only when all three exist. mainDevicePanel is not re-read here and keeps its last value.
        this.mainDevice = Business.getMainDevice(mid)
        if (this.mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this!!)?.finish()
            return
        }
        this.subDevice = Business.getSubDevice(mid, addr)
        if (this.subDevice == null) {
            ReactViewUtils.getHomGarActivity(this!!)?.finish()
            return
        }
        this!!.subDevicePanel = Business.getSubDevicePanel(
            Business.deviceList,
            mid,
            addr,
            1,
            DEFAULT_FLAG
        )
        if (this.subDevicePanel == null) {
            ReactViewUtils.getHomGarActivity(this!!)?.finish()
            return
        }
        this!!.refreshValues()
    }

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        // The "id" is expected as mid and address joined by "_". For example, "ABC_3" gives mid
        // "ABC" and addr 3.
        val mevice_id =requireArguments().getString("id")
        if (!mevice_id.isNullOrEmpty()) {
            this.mid = mevice_id.split("_").toTypedArray()[0]
            this.addr = mevice_id.split("_").toTypedArray()[1].toInt()
        }
        // The boolean and int arguments read as false and 0 when absent.
        this.newDevice = requireArguments().getBoolean("new_device")
        this.pCode = requireArguments().getInt("pCode")
        this.mainDevice = Business.getMainDevice(mid)
        this.subDevice = Business.getSubDevice(mid, addr)
        this!!.subDevicePanel = Business.getSubDevicePanel(
            Business.deviceList,
            mid,
            addr,
            1,
            DEFAULT_FLAG
        )
        this.mainDevicePanel = Business.getMainDevicePanel(
            Business.deviceList,
            mid
        )
    }

    /**
     * Synchronized because it is called from initView, onResume, runAfterAnimation and
     * runOnUiThread.
     */
    @Synchronized
    fun refreshValues() {
        if (this.subDevicePanel == null) {
            ReactViewUtils.getHomGarActivity(this!!)?.finish()
            return
        }
        this.applyStyle()
        val mHome = Business.getMHome()
        var temperatureUnit: String
        // Celsius only when a home exists and its temperatureUnit is 0. A missing home or any
        // other value shows Fahrenheit.
        if (mHome != null && mHome.temperatureUnit == 0) {
            temperatureUnit = TextManager.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        } else {
            temperatureUnit = TextManager.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        }
        // Readings and the unit are written only for the HCS005FRF pCode; other codes only get the
        // style and title.
        if (subDevicePanel!= null && pCode == ProductModel.HCS005FRF.pCode) {
            tvTempUnit.setText(temperatureUnit)
            // Both panels must report isTakeOn and the reading must not be 5000.0, otherwise "--"
            // is shown.
            if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn && subDevicePanel!!.isTakeOn && subDevicePanel!!.displayTemperature != 5000.0f) {
                // The exact values 32767.0 and -32768.0 show "HH" and "LL" rather than a number.
                if (subDevicePanel!!.displayTemperature == 32767.0f) {
                    tvBigTemp.setText("HH")
                    tvSmallTemp.setText("")
                } else if (subDevicePanel!!.displayTemperature == -32768.0f) {
                    tvBigTemp.setText("LL")
                    tvSmallTemp.setText("")
                } else {
                    // Rounding mode 4 is half-up to one decimal. Going through toString() avoids
                    // float widening, so 23.45f gives "23.45" and then "23.5".
                    val value = BigDecimal(
                        subDevicePanel!!.displayTemperature.toString()
                    ).setScale(1, 4).toString()
                    // The last two characters are the point and the decimal digit. "23.5" splits
                    // into "23" and ".5", and "-3.2" into "-3" and ".2".
                    val bigTemp = value.substring(0, value.length - 2)
                    tvBigTemp.setText(bigTemp)
                    val smallTemp = value.substring(value.length - 2, value.length)
                    tvSmallTemp.setText(smallTemp)
                }
            } else {
                tvBigTemp.setText("--")
                tvSmallTemp.setText("")
            }
            // A humidity of -1 shows "--", otherwise the integer is shown unchanged.
            if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn && subDevicePanel!!.isTakeOn && subDevicePanel!!.humidity != -1) {
                tvBigRH.setText(subDevicePanel!!.humidity.toString())
            } else {
                tvBigRH.setText("--")
            }
        }
        // The title is set even when the product-specific block was skipped.
        tvTitle.setText(subDevice?.displayName)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(
        msg: EventMsg
    ) {
        // Only "multi" mode messages are handled; all others are ignored.
        if (msg.mode == "multi") {
            if (msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE) {
                // Status updates re-read only the panels, not the device objects, then redraw
                // after any running animation.
                subDevicePanel =
                    Business.getSubDevicePanel(Business.deviceList, mid, addr, 1, DEFAULT_FLAG)
                mainDevicePanel = Business.getMainDevicePanel(
                    Business.deviceList,
                    mid
                )
                runAfterAnimation(Runnable {
                    this@SensorFragment.refreshValues()
                })
            } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                // A home refresh re-reads the devices as well, finishing the activity if either
                // one is gone.
                this!!.mainDevice = Business.getMainDevice(mid)
                if (this!!.mainDevice == null) {
                    ReactViewUtils.getHomGarActivity(this!!)?.finish()
                    return
                }
                this!!.subDevice = Business.getSubDevice(mid, addr)
                if (this!!.subDevice == null) {
                    ReactViewUtils.getHomGarActivity(this!!)?.finish()
                    return
                }
                this!!.subDevicePanel = Business.getSubDevicePanel(
                    Business.deviceList,
                    mid,
                    addr,
                    1,
                    DEFAULT_FLAG
                )
                this!!.mainDevicePanel = Business.getMainDevicePanel(
                    Business.deviceList,
                    mid
                )
                // Nothing is refreshed if the host activity cannot be found.
                ReactViewUtils.getHomGarActivity(this!!)?.runOnUiThread(Runnable {
                    this@SensorFragment.refreshValues()
                })
            }
        }
    }

    private fun applyStyle() {
        val style = subDevice?.style
        if (style != null && style.isNotEmpty()) {
            // The style is comma separated: a colour, a hex alpha and a background URL. For
            // example, "FF8800,80,x" gives colour FF8800, alpha 128 and bgUrl "x".
            val arr = style.split(",").toTypedArray()
            // Parsing with a "#" prefix only validates the colour. An invalid value is logged and
            // the previous styleColor stays.
            if (arr[0].length == 6) {
                try {
                    Color.parseColor("#" + arr[0])
                    this!!.styleColor = arr[0]
                } catch (ignored: IllegalArgumentException) {
                    Logger.logError(tag, "字体颜色错误")
                }
            }
            try {
                if (arr.size > 1) {
                    // A non-hex value is logged and leaves the previous bgAlpha.
                    this!!.bgAlpha = arr[1].toInt(16)
                }
            } catch (ignored: NumberFormatException) {
                Logger.logError(tag, "透明度值错误")
            }
            // When a style has fewer parts, bgUrl and bgAlpha keep values from an earlier call.
            if (arr.size > 2) {
                this!!.bgUrl = arr[2]
            }
        }
        // The style colour applies only when both panels exist and both report isTakeOn; otherwise
        // the grey default is used.
        var temp_color = this.defaultColor
        if (mainDevicePanel != null && subDevicePanel != null) {
            if (mainDevicePanel!!.isTakeOn && subDevicePanel != null && subDevicePanel!!.isTakeOn) {
                temp_color = this!!.styleColor
            }
        }
        // This local shadows the field and holds the chosen colour, which is not always the
        // default.
        val defaultColor = AppUtils.parseColorString('#', temp_color)
        tvBigTemp.setTextColor(defaultColor)
        tvSmallTemp.setTextColor(defaultColor)
        tvTempUnit.setTextColor(defaultColor)
        tvBigRH.setTextColor(defaultColor)
        tvRHUnit.setTextColor(defaultColor)
        // SRC_IN tints the icons with the same colour as the text.
        ivTemp.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN)
        ivHumidity.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN)
        if (mainDevicePanel != null && subDevicePanel != null) {
            if (mainDevicePanel!!.isTakeOn && subDevicePanel != null && subDevicePanel!!.isTakeOn) {
                if (this!!.bgUrl.length > 0) {
                    // The background image is loaded asynchronously. The alpha is applied on
                    // arrival, so the bgAlpha value at that moment is the one used.
                    Glide.with(this).asBitmap().checkLoad(this!!.bgUrl).into(object: BitmapTarget<Bitmap?>() {
                        override fun onResourceReady(o: Bitmap) {
                            val originalBitmap = o as Bitmap
                            val alphaBitmap = BitmapUtils.setBitmapAlpha(originalBitmap, bgAlpha)
                            val maskBitmap = BitmapFactory.decodeResource(
                                this@SensorFragment.resources,
                                R.mipmap.img_bg_mask
                            )
                            // The mask resource is drawn over the faded image. Both intermediate
                            // bitmaps are handed to setBackgroundAndRecycle together with the
                            // result.
                            val finalBitmap = BitmapUtils.overlayBitmap(alphaBitmap, maskBitmap)
                            TransformUtils.setBackgroundAndRecycle(
                                llContent,
                                BitmapDrawable(this@SensorFragment.resources, finalBitmap),
                                maskBitmap,
                                alphaBitmap
                            )
                        }

                        override fun onLoadCleared(drawable: Drawable?) {
                        }
                    })
                } else {
                    // Online without a background URL uses the plain device shape.
                    llContent.setBackgroundResource(R.drawable.shape_bg_device)
                }
                // Returning here keeps the offline background below from replacing the online one.
                return
            }
        }
        // Reached when either panel is missing or either one is not isTakeOn.
        llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
    }

    companion object {
        /**
         * Passed as the last argument to every getSubDevicePanel call in this class.
         */
        const val DEFAULT_FLAG = 0
    }
}
