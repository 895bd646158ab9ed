/*
 * Shows one multi-port controller sub-device, identified by an "id" argument shaped "mid_address"
 * or "mid_address_port". onCreate and loadDevice look up the main and sub device and their panels
 * through Business, and finish the host activity if either device is missing. loadDevice runs on
 * every resume and on status or home EventBus messages. It reads background colour, alpha and
 * image from the sub-device style, paints the background, and rebuilds the port tabs and pages
 * only when something they depend on has changed. A WorkTimeTicker thread, started in onCreate and
 * stopped in onDestroy, posts a work-time update every 250 ms.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV0537FRF

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.ui.onClick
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
import com.bumptech.glide.Glide
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import app.device.mvp.SensorView
import app.util.DensityUtils
import app.drawable.ColorCircleDrawable
import app.device.SubDeviceCommandPresenter
import app.activity.ReactViewUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.ui.adapter2.PageFragmentAdapter
import app.image.BitmapTarget
import ui.setBackgroundAndRecycle
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager

/**
 * The presenter is created in initView, so onResume and loadDevice depend on initView having run
 * first.
 */
class TiCoreControllerFragment : BaseMvpFragment<SubDeviceCommandPresenter>(), SensorView {
    lateinit var tvTitle: TextView
    lateinit var btnBack: ImageButton
    lateinit var btnMore: ImageButton

    lateinit var llContent: LinearLayout

    lateinit var tabsPort: QMUITabSegment
    lateinit var vpPort: ViewPager
    /**
     * Parsed from the id argument; currentPort is 1-based and defaults to 1 when the id has no
     * port part.
     */
    var mid = ""
    var address = 0
    var currentPort = 1

    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    var mainPanel: DevicePanel? = null
    var subPanel: DevicePanel? = null

    /**
     * Values used for the last tab and page build. With these defaults the first loadDevice
     * rebuilds unless the device reports 0 ports, an empty style and both panels offline.
     */
    var lastPortNumber = 0
    var lastStyle = ""
    var lastMainTakeOn = false
    var lastSubTakeOn = false
    var isNewDevice = false

    /**
     * bgColor is six hex digits without '#', and bgAlpha comes from a hex style field. loadDevice
     * never resets these, so a style with fewer fields keeps values from an earlier one.
     */
    var bgColor = "FFFFFF"
    var bgImage = ""
    var bgAlpha = 100

    /**
     * Tab colour used while either panel is offline.
     */
    val defaultColor = "CCCCCC"


    val ticker = WorkTimeTicker()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ticker starts before the early returns below, so it also runs when the activity is
        // being finished; onDestroy stops it in every case.
        ticker.start()
        val id = requireArguments().getString("id")
        if (id.isNullOrEmpty()) {
            return
        }
        // For example "abc_5" gives mid "abc", address 5, port 1, and "abc_5_2" gives port 2. Any
        // other part count leaves the fields unchanged, and a non-numeric address or port makes
        // toInt throw.
        val ids = id.split("_")
        if (ids.size == 2) {
            mid = ids[0]
            address = ids[1].toInt()
            currentPort = 1
        }
        else if(ids.size == 3){
            mid = ids[0]
            address = ids[1].toInt()
            currentPort = ids[2].toInt()
        }

        mainDevice = Business.getMainDevice(mid)
        subDevice = Business.getSubDevice(mid, address)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        val device = mainDevice
        if (device == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        mainPanel = Business.getMainDevicePanel(arrayListOf(device), mid)
        subPanel = Business.getSubDevicePanel(arrayListOf(device), mid, address, 1, 0)

        isNewDevice = requireArguments().getBoolean("new_device")

        Business.clearLastOperateTime(mid, subDevice?.sid)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Goes through WorkTimeTicker.interrupt, which sets its stop flag and wakes a pending
        // sleep.
        ticker.interrupt()

    }

    override fun initView() {
        presenter = SubDeviceCommandPresenter()
        presenter.view = this
        llContent = requireView().findViewById(R.id.llContent)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnMore = requireView().findViewById(R.id.btnMore)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tabsPort = requireView().findViewById(R.id.tabsPort)
        vpPort = requireView().findViewById(R.id.vpPort)



        // This checks the sub-device at address 1, not at address. A refresh is scheduled only
        // once per new device, because isNewDevice is cleared afterwards.
        val sub = Business.getSubDevice(mid, 1)
        if (isNewDevice) {
            if (sub != null && sub.pcode == ProductModel.BQRF03CT.pCode) {
                presenter.scheduleRefresh(address, mid)
                isNewDevice = false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reattaches the view on every resume before reloading, so presenter callbacks reach this
        // instance.
        presenter.view = this
        loadDevice()
    }

    override fun initData() {
        btnBack.onClick {
            popBackStack()
        }
        btnMore.onClick {
            // The settings screen receives only MID and addr, not the current port.
            val bundle = Bundle().apply {
                putString("MID", mid)
                putInt("addr", address)
            }
            startFragment(TiCoreControllerSettingsFragment().apply { arguments = bundle })
        }
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_ti_core_controller
    }

    fun loadDevice() {
        val id = requireArguments().getString("id")
        if (id.isNullOrEmpty()) {
            return
        }
        val ids = id.split("_")
        if (ids.size == 2) {
            mid = ids[0]
            address = ids[1].toInt()
            currentPort = 1

        }
        else if (ids.size == 3) {
            mid = ids[0]
            address = ids[1].toInt()
            currentPort = ids[2].toInt()

        }
        mainDevice = Business.getMainDevice(mid)
        subDevice = Business.getSubDevice(mid, address)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        val device = mainDevice
        if (device == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        mainPanel = Business.getMainDevicePanel(arrayListOf(device), mid)
        subPanel = Business.getSubDevicePanel(arrayListOf(device), mid, address, 1, 0)

        val style = subDevice?.style
        if (!style.isNullOrEmpty()) {
            // Example style "1A2B3C,80,pic": bgColor "1A2B3C", bgAlpha 0x80 = 128, bgImage "pic".
            val styles = style.split(",")
            // A colour part that is not exactly six characters, or that Color.parseColor rejects,
            // is ignored and the previous bgColor stays.
            if (styles[0].length == 6) {
                try {
                    Color.parseColor("#" + styles[0])
                    bgColor = styles[0]
                } catch (ignore: IllegalArgumentException) {
                    Logger.logError(tag, "字体颜色错误")
                }
            }
            try {
                if (styles.size > 1) {
                    // Read as hex with no range check, so "FF" gives 255 and "64" gives 100, the
                    // default.
                    bgAlpha = Integer.parseInt(styles[1], 16)
                }
            } catch (ignore: NumberFormatException) {
                Logger.logError(tag, "透明度值错误")
            }
            if (styles.size > 2) {
                bgImage = styles[2]
            }
        }

        // The offline background is used when either panel is missing or not taken on; the style
        // image applies only when both are online.
        if (mainPanel == null || !mainPanel!!.isTakeOn || subPanel == null || !subPanel!!.isTakeOn) {
            llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        } else {
            if (bgImage.isEmpty()) {
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
            } else {
                Glide.with(this)
                    .asBitmap()
                    .checkLoad(bgImage)
                    .into(object : BitmapTarget<Bitmap>() {
                        // The loaded image gets bgAlpha applied and the mask overlaid. The two
                        // intermediate bitmaps are passed along with the new drawable.
                        override fun onResourceReady(resource: Bitmap) {
                            val alphaBitmap =
                                BitmapUtils.setBitmapAlpha(resource, bgAlpha)
                            val maskBitmap = BitmapFactory.decodeResource(
                                resources, R.mipmap.img_bg_mask
                            )

                            val finalBitmap = BitmapUtils.overlayBitmap(alphaBitmap, maskBitmap)
                            llContent.setBackgroundAndRecycle(
                                BitmapDrawable(resources, finalBitmap), maskBitmap, alphaBitmap
                            )
                        }

                        // Nothing is done on clear, so the background set last stays in place.
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
        }
        tvTitle.text = subDevice?.displayName

        // Rebuild the port tabs and pages only when port count, style or online state changed
        if (subDevice?.portNumber == lastPortNumber && subDevice?.style == lastStyle && subPanel?.isTakeOn == lastSubTakeOn && mainPanel?.isTakeOn == lastMainTakeOn) {
        } else {
            // The cache is updated before rebuilding; a null port count is stored as 1.
            lastPortNumber = subDevice?.portNumber ?: 1
            lastStyle = subDevice?.style ?: ""
            lastSubTakeOn = subPanel?.isTakeOn ?: false
            lastMainTakeOn = mainPanel?.isTakeOn ?: false

            // A single-port device hides the tab bar and skips setupTabs, but still gets its one
            // page below.
            if (subDevice?.portNumber == 1) {
                tabsPort.visibility = View.GONE
            } else {
                tabsPort.visibility = View.VISIBLE
                // Tabs use the style colour only when both panels are online. bgColor is assigned
                // only after parseColor accepted it, so setupTabs can parse it.
                if (lastSubTakeOn && lastMainTakeOn) {
                    setupTabs(bgColor)
                } else {
                    setupTabs(defaultColor)
                }
            }

            val fragments = ArrayList<Fragment>()
            // One page per port, each given its 1-based port number. A null port count produces no
            // pages.
            for (port in 1..(subDevice?.portNumber ?: 0)) {
                fragments.add(TiCoreControllerPortFragment().apply {
                    arguments = Bundle().apply {
                        putString("MID", this@TiCoreControllerFragment.mid)
                        putInt("addr", address)
                        putInt("port", port)
                    }
                })
            }

            // A new adapter with new page fragments replaces the old one on every rebuild.
            vpPort.adapter = PageFragmentAdapter(fragments, childFragmentManager)

            // Converts the 1-based port to a page index, so "abc_5_3" opens page 2. Because this
            // runs only on a rebuild, later reloads without changes keep the page the user is on.
            vpPort.setCurrentItem(currentPort - 1, false)
        }
    }

    /**
     * color must be six hex digits without '#'; the same value drives the text colour and the
     * indicator.
     */
    fun setupTabs(color: String) {
        val builder = tabsPort.tabBuilder()
        builder.setTypefaceUpdateAreaPercent(1.0f)
        builder.setTextSize(DensityUtils.dpToPx(appContext, 17), DensityUtils.dpToPx(appContext, 17))
        builder.setColor(
            Color.parseColor("#$color"),
            Color.parseColor("#$color")
        )
        val indicator = ColorCircleDrawable(
            color,
            DensityUtils.dpToPx(
                appContext,
                30
            ),
            DensityUtils.dpToPx(
                appContext,
                3
            )
        )
        tabsPort.setIndicator(indicator)
        // Clears existing tabs so a rebuild does not append to the old ones.
        tabsPort.reset()

        // If the language needs a space, a prefix P gives labels "P 1", "P 2" and so on; otherwise
        // "P1", "P2".
        var idx = TextManager.getText(StringKey.ZONE_PORT)
        if (Business.getLanguageBean().needSpace) {
            idx = idx + ' '
        }

        // Only 2, 3 or 4 ports add tabs. Any other multi-port count leaves the visible tab bar
        // empty while pages are still built.
        when (subDevice?.portNumber) {
            2 -> {
                builder.setText(idx + '1')
                val itemView0 = builder.build(appContext)

                builder.setText(idx + '2')
                val itemView1 = builder.build(appContext)

                tabsPort.addTab(itemView0)
                tabsPort.addTab(itemView1)
            }

            3 -> {
                builder.setText(idx + '1')
                val itemView0 = builder.build(appContext)

                builder.setText(idx + '2')
                val itemView1 = builder.build(appContext)

                builder.setText(idx + '3')
                val itemView2 = builder.build(appContext)

                tabsPort.addTab(itemView0)
                tabsPort.addTab(itemView1)
                tabsPort.addTab(itemView2)
            }

            4 -> {
                builder.setText(idx + '1')
                val itemView0 = builder.build(appContext)

                builder.setText(idx + '2')
                val itemView1 = builder.build(appContext)

                builder.setText(idx + '3')
                val itemView2 = builder.build(appContext)

                builder.setText(idx + '4')
                val itemView3 = builder.build(appContext)

                tabsPort.addTab(itemView0)
                tabsPort.addTab(itemView1)
                tabsPort.addTab(itemView2)
                tabsPort.addTab(itemView3)
            }
        }

        // Links tab selection to the ViewPager pages built in loadDevice, so the tab order must
        // match the 1..portNumber page order.
        tabsPort.setupWithViewPager(vpPort, false)
    }

    /**
     * An inner thread so it can use the fragment's log tag; the stopped flag ends the loop.
     */
    inner class WorkTimeTicker : Thread() {
        var stopped = false

        /**
         * Setting the flag before interrupting ends the loop even if the interrupt arrives while a
         * post is in progress rather than during sleep.
         */
        override fun interrupt() {
            stopped = true
            super.interrupt()
        }

        override fun run() {
            super.run()
            while (!stopped) {
                try {
                    // Posts about four times a second from this background thread; MAIN-mode
                    // subscribers receive the message on the main thread.
                    sleep(250)
                    EventBus.getDefault().post(EventMsg().apply {
                        mode = "multi"
                        action = Action.UPDATE_WORK_TIME
                    })
                } catch (ignore: InterruptedException) {
                    Logger.logError(tag, "isInterrupt")
                    break
                }
            }
        }
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * Delivered on the main thread, so loadDevice can touch views. Only "multi" messages are
     * handled; the ticker's UPDATE_WORK_TIME messages are also "multi" but match neither branch
     * and are ignored here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (msg.mode != "multi") return
        if (Action.UPDATE_STATUS_CHANGE == msg.action || Action.UPDATE_STATUS_COMPLETE == msg.action) {
            loadDevice()
        } else if (Action.UPDATE_HOME_FRAGMENT == msg.action) {
            loadDevice()
        }
    }
}
