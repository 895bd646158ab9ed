/*
 * Shows one VD201 sub-device, identified by a main-device id and an address, as a list of station
 * modules with a styled background. onCreate resolves the id and address from either an "id"
 * argument of the form "MID_addr" or separate "MID"/"addr" arguments, then loads the sub-device,
 * the main device's panel and the modules from Business. refreshView reloads the same data on
 * every resume and on matching event-bus messages, then applies the sub-device's style, updates
 * the adapter and switches between the list and the add button. The host activity is finished
 * whenever the main device or the sub-device cannot be found. The back, settings, history and add
 * buttons pass the same MID/addr pair on to the next screen.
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
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import adapter.StationModuleAdapter
import app.image.ImageLoadListener
import app.ui.ClickBinder
import common.ActivityUtils
import common.ExceptionUtils
import com.bumptech.glide.Glide
import org.greenrobot.eventbus.Subscribe
import app.text.BitmapUtils
import app.text.Logger

class VD201Fragment : BaseFragment() {
    private lateinit var llContent: LinearLayout
    private lateinit var btnAdd: ImageButton
    private lateinit var rvStation: RecyclerView
    private lateinit var btnBack: ImageButton
    private lateinit var btnHistory: ImageButton
    private lateinit var btnSettings: ImageButton
    private lateinit var tvTitle: TextView
    private var deviceId = ""
    /**
     * Defaults to 1 but is always overwritten in onCreate, from either the "id" suffix or the
     * "addr" argument, where a missing "addr" reads as 0.
     */
    private var deviceAddr = 1
    /**
     * Replaced on each refresh and pushed into the adapter. An empty list switches the screen to
     * the add-button state.
     */
    private var modules: ArrayList<ModuleBean> = ArrayList()
    private lateinit var adapter: StationModuleAdapter
    private var subDevice: SubDevice? = null
    private var devicePanel: DevicePanel? = null
    /**
     * Empty means the built-in background is drawn. It is set only when the style has a third
     * part, so it keeps its last value if a later style omits that part.
     */
    private var bgFileUrl = ""
    /**
     * Alpha handed to BitmapUtils.setBitmapAlpha, parsed as hex from the second style part. It
     * stays at its previous value when that part is missing or invalid.
     */
    private var transparency = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = requireArguments().getString("id")
        if (!id.isNullOrEmpty()) {
            // For example, "A1B2_3" gives deviceId "A1B2" and deviceAddr 3. An id without "_" or
            // with a non-numeric suffix throws here.
            deviceId = id.split("_")[0]
            deviceAddr =
                id.split("_")[1].toInt()
        } else {
            deviceId = requireArguments().getString("MID", "")
            deviceAddr = requireArguments().getInt("addr")
        }
        // Finishing the activity does not stop onCreate, so the lookups below still run with the
        // same ids.
        if (Business.getMainDevice(deviceId) == null) {
            ActivityUtils.findActivity(this)?.finish()
        }
        subDevice = Business.getSubDevice(
            deviceId,
            deviceAddr
        )
        if (subDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
        }
        devicePanel =
            Business.getMainDevicePanel(
                Business.deviceList, deviceId
            )
        modules = ModuleBean.getModuleBeansByParam(
            deviceId,
            subDevice?.param
        )
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_vd201
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up any change to Business data made while another screen
        // was in front.
        refreshView()
    }

    override fun initViews() {
        llContent = requireView().findViewById(R.id.llContent)
        btnAdd = requireView().findViewById(R.id.btnAdd)
        rvStation = requireView().findViewById(R.id.rvStation)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnHistory = requireView().findViewById(R.id.btnHistory)
        btnSettings = requireView().findViewById(R.id.btnSettings)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        // With no panel for deviceId the activity is already finishing, so no list is set up.
        adapter = StationModuleAdapter(this, modules, devicePanel ?: return)
        val manager =
            LinearLayoutManager(mContext)
        rvStation.layoutManager = manager
        rvStation.adapter = adapter
    }


    fun refreshView() {
        if (Business.getMainDevice(deviceId) == null) {
            ActivityUtils.findActivity(this)?.finish()
            // Only a missing main device returns early. A missing sub-device still falls through
            // to the styling and adapter update below, with the previous panel and modules.
            return
        } else {
            subDevice = Business.getSubDevice(
                deviceId,
                deviceAddr
            )
            if (subDevice == null) {
                ActivityUtils.findActivity(this)?.finish()
            } else {
                devicePanel = Business.getMainDevicePanel(Business.deviceList, deviceId)
                modules = ModuleBean.getModuleBeansByParam(deviceId, subDevice?.param)
            }
        }
        val style = subDevice?.style
        // style is "fontColor,alpha(hex),backgroundFile"
        if (!style.isNullOrEmpty()) {
            val styles: List<String> =
                style.split(",")
            // Only a six-digit hex colour is used. For example, "FF0000" becomes "#FF0000", and
            // any other length leaves the title colour unchanged.
            if (styles[0].length == 6) {
                try {
                    tvTitle.setTextColor(Color.parseColor("#" + styles[0]))
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色错误")
                }
            }
            try {
                if (styles.size > 1) {
                    // The value is parsed as hex, so "64" gives 100 and "FF" gives 255.
                    transparency = styles[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (styles.size > 2) {
                bgFileUrl = styles[2]
            }
        }
        // Without a panel the background is left as it was.
        if (devicePanel != null) {
            if (devicePanel!!.isTakeOn) {
                if (bgFileUrl.isEmpty()) {
                    val backGround0 = BitmapFactory.decodeResource(resources, R.mipmap.shape_bg_vd201)
                    // The alpha-adjusted bitmap is overlaid with the mask. The three source
                    // bitmaps are recycled after the overlay, while the combined result stays in
                    // use as the background.
                    val backGround1 = BitmapUtils.setBitmapAlpha(backGround0, transparency)
                    val backMask = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                    val backGround = BitmapUtils.overlayBitmap(backGround1, backMask)
                    llContent.background = BitmapDrawable(resources, backGround)
                    backGround0.recycle()
                    backMask.recycle()
                    backGround1.recycle()
                } else {
                    // The image is fetched from Business.IMAGE_URL plus the file name and handed
                    // to ImageLoadListener asynchronously.
                    Glide.with(mContext).asBitmap().load("${Business.IMAGE_URL}${bgFileUrl}")
                        .into(ImageLoadListener(this))
                }
            } else {
                // An offline panel always gets the offline background, whatever the style says.
                llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
            }
        }
        adapter.modules = modules
        adapter.devicePanel = devicePanel!!
        adapter.refresh()
        tvTitle.text = subDevice?.name
        // With no modules the list is hidden, the add button is shown and history is disabled.
        if (modules.isEmpty()) {
            rvStation.visibility = View.GONE
            btnAdd.visibility = View.VISIBLE
            btnHistory.isEnabled = false
        } else {
            rvStation.visibility = View.VISIBLE
            btnAdd.visibility = View.GONE
            btnHistory.isEnabled = true
        }
    }

    override fun initListeners() {
        ClickBinder.setOnClick(btnBack) {
            popBackStack()
        }
        ClickBinder.setOnClick(btnSettings) {
            val args = Bundle()
            args.putString("MID", deviceId)
            args.putInt("addr", deviceAddr)
            val fragment = VD201SettingsFragment()
            fragment.arguments = args
            startFragment(fragment)
        }
        ClickBinder.setOnClick(btnHistory) {
            val args = Bundle()
            args.putString("MID", deviceId)
            args.putInt("addr", deviceAddr)
            val chartIntent = Intent(mContext, ChartWebActivity::class.java)
            chartIntent.putExtra("data", args)
            startActivity(chartIntent)
        }
        ClickBinder.setOnClick(btnAdd) {
            val args = Bundle()
            args.putString("MID", deviceId)
            args.putInt("addr", deviceAddr)
            // TAG is passed as "target" so the link screen receives this fragment's tag.
            args.putString("target", TAG)
            val linkFragment = VD201LinkFragment()
            linkFragment.arguments = args
            startFragment(linkFragment)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Stops the adapter's thread. If initViews returned before creating the adapter, the
            // lateinit access throws and the exception is only logged.
            adapter.thread.interrupt()
        } catch (e: UninitializedPropertyAccessException) {
            Logger.logError(
                TAG,
                ExceptionUtils.getStackTraceString(e)
            )
        }
    }

    /**
     * Only messages targeted at "multi" with one of the three listed actions trigger a refresh.
     * All other messages are ignored.
     */
    @Subscribe
    fun dealMsg(eventMsg: EventMsg) {
        if (eventMsg.target == "multi") {
            if (eventMsg.action === Action.UPDATE_HOME_FRAGMENT) {
                refreshView()
            } else if (eventMsg.action === Action.UPDATE_STATUS_CHANGE || eventMsg.action === Action.UPDATE_STATUS_COMPLETE) {
                refreshView()
            }
        }
    }
}
