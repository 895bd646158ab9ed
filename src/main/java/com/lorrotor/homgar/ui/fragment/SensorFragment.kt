/*
 * Shows one temperature and humidity sub-sensor that belongs to a main device, found by device id
 * and address through Business lookups. onCreate reads the arguments and does the first lookups.
 * initViews binds the views, creates the presenter and may ask it to load the device once.
 * onResume and event-bus messages then re-read the cached device and panel fields and call
 * refreshDisplay. refreshDisplay runs refreshAppearance first and then writes the readings. The
 * host activity is finished when a needed lookup returns null. Colour, alpha and background parsed
 * from the sub-device style stay in fields across refreshes.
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
import app.ui.ClickBinder
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.bumptech.glide.Glide
import contract.SecondSensorView
import app.helpers.AppUtils
import app.util.ViewUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenter.SecondSensorPresenter
import product.ProductCodes
import app.image.BitmapTarget
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.math.BigDecimal
import java.math.RoundingMode
import app.ui.adapter.ViewUtilsKt

class SensorFragment : BaseMvpFragment<SecondSensorPresenter>(), SecondSensorView {
    /**
     * Part of the "id" argument before the underscore; stays empty when the argument is missing or
     * empty.
     */
    private var deviceId: String = ""
    /**
     * Part of the "id" argument after the underscore; keeps 1 when no id is given.
     */
    private var deviceAddress: Int = 1
    /**
     * Readings are only written when this equals the SECOND_SENSOR code; other codes get
     * appearance and title only.
     */
    private var pCode: Int = 0
    /**
     * Together with the paired-device check in initViews, decides whether presenter.loadDevice is
     * called.
     */
    private var newDevice: Boolean = false

    /**
     * These four are cached lookups, re-read in onResume and on status or home events before each
     * refresh.
     */
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    private var subDevicePanel: DevicePanel? = null
    private var mainDevicePanel: DevicePanel? = null

    private lateinit var contentLayout: LinearLayout
    private lateinit var backButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var settingsButton: ImageButton
    private lateinit var tempIcon: ImageView
    private lateinit var bigTempText: TextView
    private lateinit var smallTempText: TextView
    private lateinit var tempUnitText: TextView
    private lateinit var humidityIcon: ImageView
    private lateinit var bigHumidityText: TextView
    private lateinit var humidityUnitText: TextView
    private lateinit var historyLayout: LinearLayout
    private lateinit var historyText: TextView

    // Appearance fields
    private var textColor = "FFFFFF"
    /**
     * Path appended to Business.IMAGE_URL; an empty value selects the plain device background.
     */
    private var backgroundImage = ""
    /**
     * Parsed as hex from the style's second field, so "64" gives 100, then passed to
     * BitmapUtils.setBitmapAlpha.
     */
    private var alpha = 100
    /**
     * Used instead of textColor whenever either panel is missing or not taken on.
     */
    private val defaultColor = "CCCCCC"

    override fun getLayoutId(): Int = R.layout.fragment_sensor

    override fun bindClickListeners() {
        ClickBinder.bind(backButton) { popBackStack() }

        ClickBinder.bind(settingsButton) {
            val bundle = Bundle()
            // The settings screen and the chart screen receive the same "MID" and "addr" keys.
            bundle.putString("MID", deviceId)
            bundle.putInt("addr", deviceAddress)
            val fragment = SensorSettingsFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }

        ClickBinder.bind(historyLayout) {
            val bundle = Bundle()
            bundle.putString("MID", deviceId)
            bundle.putInt("addr", deviceAddress)
            val intent = Intent(mContext, ChartWebActivity::class.java)
            // The keys travel inside a nested Bundle under "data", not as flat intent extras.
            intent.putExtra("data", bundle)
            startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val idString = requireArguments().getString("id")
        if (!idString.isNullOrEmpty()) {
            // For example "ABC_3" gives deviceId "ABC" and deviceAddress 3.
            deviceId = idString.split("_").toTypedArray()[0]
            deviceAddress = idString.split("_").toTypedArray()[1].toInt()
        }
        newDevice = requireArguments().getBoolean("new_device")
        pCode = requireArguments().getInt("pCode")
        mainDevice = Business.getMainDevice(deviceId)
        subDevice = Business.getSubDevice(deviceId, deviceAddress)
        subDevicePanel =
            Business.getSubDevicePanel(Business.deviceList, deviceId, deviceAddress, 1, 0)
        mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, deviceId)
    }

    override fun onResume() {
        super.onResume()
        // The view is set again on every resume, as well as once in initViews.
        presenter.view = this
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.SENSOR_HISTORY_RECORD, historyText)

        // Lookups are repeated here so that a device removed while paused closes the screen
        // instead of showing stale data.
        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice == null) {
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceId, deviceAddress)
        if (subDevice == null) {
            activity?.finish()
            return
        }
        subDevicePanel =
            Business.getSubDevicePanel(Business.deviceList, deviceId, deviceAddress, 1, 0)
        if (subDevicePanel == null) {
            activity?.finish()
            return
        }
        refreshDisplay()
    }

    override fun initViews() {
        presenter = SecondSensorPresenter()
        presenter.view = this

        contentLayout = requireView().findViewById(R.id.llContent)
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        settingsButton = requireView().findViewById(R.id.btnSettings)
        tempIcon = requireView().findViewById(R.id.ivTemp)
        humidityIcon = requireView().findViewById(R.id.ivHumidity)
        bigTempText = requireView().findViewById(R.id.tvBigTemp)
        smallTempText = requireView().findViewById(R.id.tvSmallTemp)
        tempUnitText = requireView().findViewById(R.id.tvTempUnit)
        bigHumidityText = requireView().findViewById(R.id.tvBigRH)
        humidityUnitText = requireView().findViewById(R.id.tvRHUnit)
        historyLayout = requireView().findViewById(R.id.llHistory)
        historyText = requireView().findViewById(R.id.tvHistory)

        // Always address 1, whatever deviceAddress is, because it is the paired sensor that must
        // match one of the three codes.
        val subDevice1 = Business.getSubDevice(deviceId, 1)

        // A newly added sensor paired with one of these devices is loaded once
        if (pCode == ProductCodes.SECOND_SENSOR.code && mainDevice != null &&
            ((subDevice1 != null && subDevice1.pCode == ProductCodes.SENSOR_W.code) ||
                    (subDevice1 != null && subDevice1.pCode == ProductCodes.SENSOR_B.code) ||
                    (subDevice1 != null && subDevice1.pCode == ProductCodes.SENSOR_X.code)) &&
            newDevice
        ) {
            // This is the only place loadDevice is requested, and it runs only when a new
            // SECOND_SENSOR is paired with a main device.
            presenter.loadDevice(deviceAddress, deviceId)
        }

        // This first refresh uses the panels fetched in onCreate, before onResume re-reads them.
        refreshDisplay()
    }

    fun refreshAppearance() {
        val currentDesignStyle = subDevice?.style
        if (!currentDesignStyle.isNullOrEmpty()) {
            // Style format: "<text color>,<alpha hex>,<background image>"
            val designStyles = currentDesignStyle.split(",").toTypedArray()
            // A first field that is not six characters long, or that Color.parseColor rejects,
            // leaves the previous textColor in place.
            if (designStyles[0].length == 6) {
                try {
                    Color.parseColor("#${designStyles[0]}")
                    textColor = designStyles[0]
                } catch (e: IllegalArgumentException) {
                    Logger.error(TAG, "字体颜色错误")
                }
            }
            try {
                if (designStyles.size > 1) {
                    // A bad hex value is logged and keeps the previous alpha.
                    alpha = designStyles[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.error(TAG, "透明度值错误")
            }
            // Missing fields, or an empty style, leave the earlier values as they were.
            if (designStyles.size > 2) {
                backgroundImage = designStyles[2]
            }
        }

        var colorString = defaultColor
        // The chosen colour only applies while both the main panel and the sub panel report
        // isTakeOn.
        if (mainDevicePanel != null && subDevicePanel != null &&
            mainDevicePanel!!.isTakeOn && subDevicePanel!!.isTakeOn
        ) {
            colorString = textColor
        }
        val c = AppUtils.parseColorString('#', colorString)
        bigTempText.setTextColor(c)
        smallTempText.setTextColor(c)
        tempUnitText.setTextColor(c)
        bigHumidityText.setTextColor(c)
        humidityUnitText.setTextColor(c)
        // SRC_IN keeps the icon's shape but fills it with colour c, so the icons match the text
        // colour.
        tempIcon.setColorFilter(c, PorterDuff.Mode.SRC_IN)
        humidityIcon.setColorFilter(c, PorterDuff.Mode.SRC_IN)

        // The offline background wins and the custom image is never loaded.
        if (mainDevicePanel == null || subDevicePanel == null ||
            !mainDevicePanel!!.isTakeOn || !subDevicePanel!!.isTakeOn
        ) {
            contentLayout.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
            return
        }

        if (backgroundImage.isNotEmpty()) {
            // Loading is asynchronous. The callback applies alpha to the bitmap, overlays the
            // img_bg_mask bitmap and sets the result as the background.
            Glide.with(this)
                .asBitmap()
                .load(Business.IMAGE_URL + backgroundImage)
                .into(object : BitmapTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap) {
                        val alphaBitmap = BitmapUtils.setBitmapAlpha(resource, alpha)
                        val mask = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val bitmap = BitmapUtils.overlayBitmap(alphaBitmap, mask)
                        ViewUtils.setBackground(contentLayout, BitmapDrawable(resources, bitmap), mask, alphaBitmap)
                    }

                    // Nothing is done here, so the last background stays when Glide clears the
                    // target.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        } else {
            contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Messages that fail the "msg"/"multi" parameter check are ignored.
        if (!ViewUtils.checkParams(msg, "msg", "multi")) return

        when (msg.action) {
            // Status events re-read only the panels, not the device objects, and rely on
            // refreshDisplay to finish when the sub panel is gone.
            Action.UPDATE_STATUS_COMPLETE, Action.UPDATE_STATUS_CHANGE -> {
                subDevicePanel =
                    Business.getSubDevicePanel(Business.deviceList, deviceId, deviceAddress, 1, 0)
                mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, deviceId)
                runOnMainThread { refreshDisplay() }
            }
            Action.UPDATE_HOME_FRAGMENT -> {
                // Home updates repeat onResume's checks and also refresh mainDevicePanel, which
                // onResume leaves as it was.
                mainDevice = Business.getMainDevice(deviceId)
                if (mainDevice == null) {
                    activity?.finish()
                    return
                }
                subDevice = Business.getSubDevice(deviceId, deviceAddress)
                if (subDevice == null) {
                    activity?.finish()
                    return
                }
                subDevicePanel =
                    Business.getSubDevicePanel(Business.deviceList, deviceId, deviceAddress, 1, 0)
                mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, deviceId)
                activity?.runOnUiThread { refreshDisplay() }
            }
            else -> {}
        }
    }

    /**
     * Synchronized on the fragment instance, so refreshes from onResume, initViews and events do
     * not interleave.
     */
    @Synchronized
    fun refreshDisplay() {
        if (subDevicePanel == null) {
            activity?.finish()
            return
        }

        refreshAppearance()

        val mHome: Home? = Business.mHome
        // Unit 0 selects Celsius; any other value, or no home, selects Fahrenheit.
        val temperatureUnit = if (mHome != null && mHome.temperatureUnit == 0) {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        } else {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        }

        if (subDevicePanel != null && pCode == ProductCodes.SECOND_SENSOR.code) {
            tempUnitText.text = temperatureUnit
            // 5000 means no reading; 32767 / -32768 mean out of range
            if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn && subDevicePanel!!.isTakeOn &&
                subDevicePanel!!.displayTemperature != 5000.0f
            ) {
                if (subDevicePanel!!.displayTemperature == 32767.0f) {
                    bigTempText.text = "HH"
                    smallTempText.text = ""
                } else if (subDevicePanel!!.displayTemperature == -32768.0f) {
                    bigTempText.text = "LL"
                    smallTempText.text = ""
                } else {
                    // setScale(1, HALF_UP) works on the float's exact double value, so 23.46f
                    // becomes "23.5" and splits into "23" and ".5", while -5f gives "-5" and ".0".
                    var s = BigDecimal(subDevicePanel!!.displayTemperature.toDouble())
                        .setScale(1, RoundingMode.HALF_UP).toString()
                    // The last two characters are always the point and one digit, because the
                    // scale is fixed at one place.
                    bigTempText.text = s.substring(0, s.length - 2)
                    smallTempText.text = s.substring(s.length - 2, s.length)
                }
            } else {
                bigTempText.text = "--"
                smallTempText.text = ""
            }

            // A humidity of -1 shows "--", as does any panel that is not taken on.
            if (mainDevicePanel != null && mainDevicePanel!!.isTakeOn && subDevicePanel!!.isTakeOn &&
                subDevicePanel!!.humidity != -1
            ) {
                // The value is shown as a whole number; humidityUnitText is only recoloured here,
                // never given text.
                bigHumidityText.text = subDevicePanel!!.humidity.toString()
            } else {
                bigHumidityText.text = "--"
            }
        }

        // The title is set for every pCode; a null subDevice leaves the title text null.
        titleView.text = subDevice?.displayName
    }
}
