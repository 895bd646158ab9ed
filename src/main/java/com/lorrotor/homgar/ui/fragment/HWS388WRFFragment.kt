/*
 * Shows one weather-station sub-device screen: the device data comes from Business, the module
 * list goes into a RecyclerView, and the background is drawn from the main device's style string.
 * The MID argument is read in onCreate. findViews then loads the data and builds the adapter only
 * when a panel is found. After that, onResume and matching EventBus messages each call updateUi,
 * which reloads all device data before redrawing. The two header buttons pass MID, and for history
 * also the sub-address, to the settings fragment or the chart activity, and onDestroy interrupts
 * the adapter's thread.
 */
package com.lorrotor.homgar.ui.fragment

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import adapter.StationModuleAdapter
import app.image.ImageLoadListener
import app.ui.onClick
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import com.bumptech.glide.Glide
import common.ActivityUtils
import common.ExceptionUtils
import events.ImageLoader
import app.ui.adapter.ViewUtilsKt
import org.greenrobot.eventbus.Subscribe
import product.ProductCodes
import app.text.BitmapUtils
import app.text.Logger

class HWS388WRFFragment : BaseFragment() {

    /**
     * These three are set by loadDeviceData and stay null until it finds them.
     */
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    var devicePanel: DevicePanel? = null

    lateinit var adapter: StationModuleAdapter

    var deviceId = ""
    /**
     * The sub-address is 1 everywhere in this class and is sent to the chart screen as "addr".
     */
    var subAddress = 1
    var modules = arrayListOf<ModuleBean>()

    /**
     * imagePath and alpha come from the style string's third and second fields; they keep their
     * last values when a later style omits those fields.
     */
    var imagePath = ""
    var alpha = 100

    lateinit var contentLayout: LinearLayout
    lateinit var historyButton: ImageButton
    lateinit var stationList: RecyclerView
    lateinit var backButton: ImageButton
    lateinit var setButton: ImageButton
    lateinit var titleView: TextView

    @Subscribe
    fun dealMsg(msg: EventMsg) {
        // Only events that matchesMode accepts with "msg" and "multi" are handled, and all three
        // handled actions just rebuild the UI.
        if (ViewUtilsKt.matchesMode(msg, "msg", "multi")) {
            when (msg.action) {
                Action.UPDATE_HOME_FRAGMENT -> updateUi()
                Action.UPDATE_STATUS_CHANGE, Action.UPDATE_STATUS_COMPLETE -> updateUi()
                else -> {}
            }
        }
    }

    override fun initListeners() {
        backButton.onClick {
            this@HWS388WRFFragment.popBackStack()
        }
        setButton.onClick {
            val bundle = Bundle().apply {
                putString("MID", deviceId)
            }
            val fragment = HWS388WRFSettingsFragment().apply {
                arguments = bundle
            }
            this@HWS388WRFFragment.startFragment(fragment)
        }
        historyButton.onClick {
            val bundle = Bundle().apply {
                putString("MID", deviceId)
                putInt("addr", subAddress)
            }
            // The chart activity gets the bundle nested under the "data" extra, not as top-level
            // extras.
            startActivity(Intent(mContext, ChartWebActivity::class.java).apply {
                putExtra("data", bundle)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment has no arguments; a missing MID gives an empty
        // id.
        deviceId = requireArguments().getString("MID", "")
    }

    override fun onDestroy() {
        super.onDestroy()
        // adapter is lateinit and is set only when findViews found a panel, so the catch covers a
        // fragment that never got an adapter.
        try {
            adapter.thread.interrupt()
        } catch (e: UninitializedPropertyAccessException) {
            Logger.logError(logTag, ExceptionUtils.toText(e))
        }
    }

    override fun onResume() {
        super.onResume()
        updateUi()
    }

    override fun getLayoutId() = R.layout.fragment_hws388wrf

    override fun findViews() {
        contentLayout = requireView().findViewById(R.id.llContent)
        stationList = requireView().findViewById(R.id.rvStation)
        backButton = requireView().findViewById(R.id.btnBack)
        historyButton = requireView().findViewById(R.id.btnHistory)
        setButton = requireView().findViewById(R.id.btnSettings)
        titleView = requireView().findViewById(R.id.tvTitle)
        // The data must load before the adapter is built, because the adapter takes modules and
        // the panel; with no panel, updateUi later skips the adapter refresh.
        loadDeviceData()
        devicePanel?.let {
            adapter = StationModuleAdapter(this, modules, it)
            stationList.layoutManager = LinearLayoutManager(mContext)
            stationList.adapter = adapter
        }
    }

    fun loadDeviceData() {
        mainDevice = Business.getMainDevice(deviceId)
        // If the main device or sub-device is missing, the host activity finishes and the later
        // fields keep their earlier values.
        if (mainDevice == null) {
            ActivityUtils.getActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceId, subAddress)
        if (subDevice == null) {
            ActivityUtils.getActivity(this)?.finish()
            return
        }
        devicePanel = Business.getMainDevicePanel(Business.deviceList, deviceId)

        Business.getSubDevicePanel(Business.deviceList, deviceId, subAddress, 1, 0)
        // This local value shadows the field, so the module lists below are read through
        // this.subDevice; the V7 model code picks the V7 module list.
        val subDevice = Business.getSubDevice(deviceId, 1)
        modules = if (subDevice?.modelCode == ProductCodes.V7_WEATHER_STATION.code) {
            this.subDevice?.v7WeatherStationModules ?: arrayListOf()
        } else {
            this.subDevice?.weatherStationModules ?: arrayListOf()
        }
    }

    fun updateUi() {
        loadDeviceData()
        // Without a main device nothing is drawn.
        if (mainDevice == null) return
        // 以下为更新界面代码
        mainDevice!!.style?.let { style ->
            if (style.isNotEmpty()) {
                // 样式：颜色,透明度(十六进制),背景图片
                val values = style.split(",")
                values.getOrNull(0)?.let { color ->
                    if (color.length == 6) {
                        try {
                            Color.parseColor("#$color")
                        } catch (e: IllegalArgumentException) {
                            Logger.logError(logTag, "字体颜色错误")
                        }
                    }
                }
                try {
                    if (values.size > 1) {
                        // The second field is hex, so "FFFFFF,64,bg.png" gives alpha 0x64 = 100
                        // and imagePath "bg.png".
                        alpha = values.getOrNull(1)!!.toInt(16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(logTag, "透明度值错误")
                }
                if (values.size > 2) {
                    // An empty third field resets imagePath to "", which selects the built-in
                    // background below.
                    imagePath = values.getOrNull(2).orEmpty()
                }
            }
        }
        devicePanel?.let {
            if (it.isTakeOn) {
                // The built-in background scales the base bitmap's alpha, lays the mask over it,
                // sets the combined bitmap, then recycles the intermediate bitmaps.
                if (imagePath.isEmpty()) {
                    val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.shape_bg_vd201)
                    val background = BitmapUtils.setBitmapAlpha(bitmap, alpha)
                    val mask = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                    val newBitmap = BitmapUtils.overlayBitmap(background, mask)
                    contentLayout.background = BitmapDrawable(resources, newBitmap)
                    bitmap.recycle()
                    mask.recycle()
                    background.recycle()
                } else {
                    // Glide loads asynchronously, so the background is set later by
                    // ImageLoadListener, not within this call.
                    Glide.with(mContext).asBitmap().let { builder ->
                        ImageLoader.load(StringBuilder().append(Business.IMAGE_URL), imagePath, builder)
                            .into(ImageLoadListener(this))
                    }
                }
            } else {
                // When the panel is not taken on, the offline background replaces any style image.
                contentLayout.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
            }
        }

        // devicePanel!! assumes the panel is still present after the reload, because the adapter
        // was only created when it was.
        if (::adapter.isInitialized) {
            adapter.list = modules
            adapter.panel = devicePanel!!
            adapter.notifyDataSetChanged()
        }

        // The title falls back from name to customerModel to model; for example, an empty name and
        // customerModel show the model, while a null name leaves the text null.
        titleView.text = mainDevice?.name?.ifEmpty {
            mainDevice?.customerModel?.ifEmpty { mainDevice?.model ?: "" }
        }

        // With no modules the list is hidden and the history button is disabled, since there is
        // nothing to chart.
        if (modules.isEmpty()) {
            stationList.visibility = View.GONE
            historyButton.isEnabled = false
        } else {
            stationList.visibility = View.VISIBLE
            historyButton.isEnabled = true
        }
    }

    companion object {
        const val CODE = 0
    }
}
