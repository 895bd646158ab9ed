/*
 * Shows one controller sub-device, split into one page per port. The "id" argument is parsed into
 * a device id, an address and a starting page. Business supplies the main device, the sub-device
 * and their panels, and the host activity is finished if either device is missing. refreshView
 * runs on resume and on "multi" events. It applies the sub-device's style string and picks a
 * background from whether both panels are on. It rebuilds the tab strip and pager only when the
 * port count, the style or a panel state has changed. A background thread started in onCreate
 * posts UPDATE_WORK_TIME events every 250 ms until onDestroy interrupts it.
 */
package com.lorrotor.homgar.ui.fragment

import app.ui.adapter2.PageFragmentAdapter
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
import app.ui.ClickBinder
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import contract.SecondSensorView
import p2.ColorTabIndicator
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenter.SecondSensorPresenter
import product.ProductCodes
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager

import com.qmuiteam.qmui.util.QMUIDisplayHelper
class ControllerFragment : BaseMvpFragment<SecondSensorPresenter>(), SecondSensorView {
    /**
     * Parsed from the "id" argument: "abc_5_2" gives deviceId "abc", address 5 and initialPage 2,
     * while "abc_5" leaves initialPage at 1.
     */
    private var deviceId = ""
    private var address = 0
    private var initialPage = 1

    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    private var mainPanel: DevicePanel? = null
    private var subPanel: DevicePanel? = null

    /**
     * These hold the values from the last pager build, and refreshView compares against them to
     * skip rebuilding the tabs and pages.
     */
    private var portNum = 0
    private var lastStyle = ""
    private var mainPanelOn = false
    private var subPanelOn = false

    private var newDevice = false
    /**
     * textColor is a six-digit hex string without '#', and transparency is read as base 16 from
     * the style. None of these three is reset when a later style omits a field, so earlier values
     * carry over.
     */
    private var textColor = "FFFFFF"
    private var backgroundUrl = ""
    private var transparency = 100
    private val unselectedColor = "CCCCCC"
    /**
     * Started in onCreate and interrupted in onDestroy; a Thread can be started only once, so each
     * fragment instance runs it a single time.
     */
    private val workTimer = WorkTimeThread()

    private lateinit var btnBack: ImageButton
    private lateinit var btnMore: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var tabsPort: QMUITabSegment
    private lateinit var vpPort: ViewPager
    private lateinit var llContent: LinearLayout

    override fun bindListeners() {
        ClickBinder.bind(btnBack) { popBackStack() }
        // Opens the settings screen for the same device and address, passed as "MID" and "addr".
        ClickBinder.bind(btnMore) {
            val args = Bundle().apply {
                putString("MID", deviceId)
                putInt("addr", address)
            }
            startFragment(ControllerSettingsFragment().apply { arguments = args })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        workTimer.start()
        val args = requireArguments().getString("id")
        if (!args.isNullOrEmpty()) {
            // With a segment count other than 2 or 3, the defaults stay and the lookups below use
            // them; a non-numeric address or page segment makes toInt throw NumberFormatException.
            val segments = args.split("_")
            if (segments.size == 2) {
                deviceId = segments[0]
                address = segments[1].toInt()
                initialPage = 1
            } else if (segments.size == 3) {
                deviceId = segments[0]
                address = segments[1].toInt()
                initialPage = segments[2].toInt()
            }
            mainDevice = Business.getMainDevice(deviceId)
            subDevice = Business.getSubDevice(deviceId, address)
            // Finishing the activity and returning leaves both panels null.
            if (subDevice == null) {
                activity?.finish()
                return
            }
            val device = mainDevice
            if (device != null) {
                mainPanel = Business.getMainDevicePanel(arrayListOf(device), deviceId)
                subPanel = Business.getSubDevicePanel(arrayListOf(device), deviceId, address, 1, 0)
                // Read only when the main device exists, so initView can request one refresh for a
                // newly added device.
                newDevice = requireArguments().getBoolean("new_device")
            } else {
                activity?.finish()
            }
        }
    }

    override fun initView() {
        // The presenter is created here and its view is set again in onResume.
        presenter = SecondSensorPresenter()
        presenter.view = this
        llContent = requireView().findViewById(R.id.llContent)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnMore = requireView().findViewById(R.id.btnMore)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tabsPort = requireView().findViewById(R.id.tabsPort)
        vpPort = requireView().findViewById(R.id.vpPort)

        // This checks the sub-device at the opened address. The refresh is requested once, and newDevice is
        // cleared so the request is not repeated.
        val sub = Business.getSubDevice(deviceId, address)
        if (newDevice) {
            // If the product code does not match, newDevice stays true and no refresh is
            // requested.
            val portHit = sub != null && sub.pCode == ProductCodes.CONTROLLER.code
            if (portHit) {
                presenter.refreshDevice(address, deviceId)
                newDevice = false
            }
        }
    }

    /**
     * Repeats the argument parsing from onCreate so that each resume or event reloads the devices
     * and panels from Business before drawing.
     */
    private fun refreshView() {
        val args = requireArguments().getString("id")
        if (!args.isNullOrEmpty()) {
            val segments = args.split("_")
            if (segments.size == 2) {
                deviceId = segments[0]
                address = segments[1].toInt()
                initialPage = 1
            } else if (segments.size == 3) {
                deviceId = segments[0]
                address = segments[1].toInt()
                initialPage = segments[2].toInt()
            }
            mainDevice = Business.getMainDevice(deviceId)
            subDevice = Business.getSubDevice(deviceId, address)
            if (subDevice == null) {
                activity?.finish()
                return
            }
            val device = mainDevice
            if (device == null) {
                activity?.finish()
                return
            }
            mainPanel = Business.getMainDevicePanel(arrayListOf(device), deviceId)
            subPanel = Business.getSubDevicePanel(arrayListOf(device), deviceId, address, 1, 0)

            // style: text color, alpha (hex), background image path
            val style = subDevice?.style
            if (!style.isNullOrEmpty()) {
                val fields = style.split(",")
                // Example: style "00FF00,80,img.png" gives textColor "00FF00", transparency 0x80 =
                // 128 and backgroundUrl "img.png". A first field that is not six characters, or
                // does not parse as a color, keeps the previous textColor.
                if (fields[0].length == 6) {
                    try {
                        Color.parseColor("#" + fields[0])
                        this.textColor = fields[0]
                    } catch (e: IllegalArgumentException) {
                        Logger.logError(logTag, "字体颜色错误")
                    }
                }
                try {
                    // An invalid hex value is logged and the previous transparency is kept.
                    if (fields.size > 1) transparency = fields[1].toInt(16)
                } catch (e: NumberFormatException) {
                    Logger.logError(logTag, "透明度值错误")
                }
                if (fields.size > 2) backgroundUrl = fields[2]
            }

            // The custom or default background is used only when both the main and sub panels
            // report on; otherwise the offline image is shown.
            if (mainPanel?.isTakeOn() == true && subPanel?.isTakeOn() == true) {
                if (backgroundUrl.isEmpty()) {
                    llContent.setBackgroundResource(R.drawable.shape_bg_device)
                } else {
                    Glide.with(this).asBitmap().load(Business.IMAGE_URL + backgroundUrl)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                // The alpha-adjusted bitmap is overlaid with the mask image and
                                // set as the background. The mask and the intermediate bitmap are
                                // recycled after composing, and the loaded resource is not.
                                val transform = BitmapUtils.setBitmapAlpha(resource, transparency)
                                val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                                val masked = BitmapUtils.overlayBitmap(transform, maskBitmap)
                                llContent.background = BitmapDrawable(resources, masked)
                                maskBitmap.recycle()
                                transform.recycle()
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {
                            }
                        })
                }
            } else {
                llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
            }

            // Set before the early return below, so the title and background are updated on every
            // refresh even when the pager is kept.
            tvTitle.text = subDevice?.displayName

            val ported = subDevice?.portNum == portNum
            val panelChanged = mainPanel?.isTakeOn() != mainPanelOn
            // Nothing is rebuilt if the port count, the style string and both panel states all
            // equal the cached values.
            if (ported && subDevice?.style == lastStyle && subPanel?.isTakeOn() == subPanelOn && !panelChanged) return

            // The cache is updated before rebuilding, so the next refresh with the same data
            // returns early.
            portNum = subDevice?.portNum ?: 1
            lastStyle = subDevice?.style ?: ""
            subPanelOn = subPanel?.isTakeOn() == true
            mainPanelOn = mainPanel?.isTakeOn() == true

            // A single port hides the tab strip. Otherwise the tabs use textColor only when both
            // panels are on, and unselectedColor otherwise.
            if (subDevice?.portNum == 1) {
                this.tabsPort.visibility = View.GONE
            } else {
                this.tabsPort.visibility = View.VISIBLE
                if (subPanelOn && mainPanelOn) setupTabs(textColor) else setupTabs(unselectedColor)
            }
            val fragments = mutableListOf<Fragment>()
            // Creates one page per port, numbered from 1, and each page gets the port number in
            // its arguments. A port count of 0 creates no pages.
            for (i in 1..(subDevice?.portNum ?: 0)) {
                val tabArgs = Bundle().apply {
                    putString("MID", deviceId)
                    putInt("addr", address)
                    putInt("port", i)
                }
                fragments.add(ControllerPortFragment().apply { arguments = tabArgs })
            }
            val adapter = PageFragmentAdapter(fragments, childFragmentManager)
            vpPort.adapter = adapter
            // initialPage is 1-based, so "abc_5_2" selects index 1, the second page.
            vpPort.setCurrentItem(initialPage - 1, false)
        }
    }

    override fun getLayoutId() = R.layout.fragment_controller

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Only "multi" events are handled here. The UPDATE_WORK_TIME events from workTimer fall
        // into the else branch and are ignored by this fragment.
        if (msg.mode == "multi") {
            when (msg.action) {
                Action.UPDATE_STATUS_CHANGE, Action.UPDATE_STATUS_COMPLETE -> refreshView()
                Action.UPDATE_HOME_FRAGMENT -> refreshView()
                else -> {}
            }
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
        // Re-attaches the view to the presenter and redraws each time the fragment returns to the
        // foreground.
        refreshView()
    }

    override fun onDestroy() {
        super.onDestroy()
        workTimer.interrupt()
    }

    // Posts a work time update every 250 ms until interrupted
    inner class WorkTimeThread : Thread() {
        /**
         * This flag ends the loop at its next check. An interrupt that arrives during sleep throws
         * InterruptedException instead and breaks out directly.
         */
        private var interrupted = false

        override fun interrupt() {
            interrupted = true
            super.interrupt()
        }

        override fun run() {
            super.run()
            while (!interrupted) {
                try {
                    sleep(250L)
                } catch (e: InterruptedException) {
                    Logger.logError(logTag, "isInterrupt")
                    break
                }
                // Posted from this background thread; subscribers declared with ThreadMode.MAIN
                // receive it on the main thread.
                EventMsg().apply {
                    mode = "multi"
                    action = Action.UPDATE_WORK_TIME
                    EventBus.getDefault().post(this)
                }
            }
        }
    }

    /**
     * Builds 2, 3 or 4 tabs from subDevice.portNum, and any other count adds none. The same size
     * (17 sp) and the given color are used for both normal and selected text, and the indicator
     * uses that color too.
     */
    private fun setupTabs(color: String) {
        with(tabsPort.tabBuilder()) {
            setTypefaceUpdateAreaPercent(1.0f)

            val dp1 = QMUIDisplayHelper.sp2px(hostContext(), 17)
            val dp2 = QMUIDisplayHelper.sp2px(hostContext(), 17)
            setTextSize(dp1, dp2)

            val color1 = Color.parseColor("#$color")
            val color2 = Color.parseColor("#$color")
            setColorAttr(0, 0)
            setColor(color1, color2)

            tabsPort.setIndicator(ColorTabIndicator(color, QMUIDisplayHelper.dp2px(hostContext(), 30), QMUIDisplayHelper.dp2px(hostContext(), 3)))
            // Clears existing tabs before new ones are added, so repeated rebuilds do not
            // accumulate tabs.
            tabsPort.reset()

            // Each tab is built right after its text is set, because the builder is reused and
            // keeps the last text.
            when (subDevice?.portNum) {
                2 -> {
                    setText(TextManager.TextLookup.getText(StringKey.CONTROLLER_VALVE_LEFT))
                    val tab1 = build(hostContext())
                    setText(TextManager.TextLookup.getText(StringKey.CONTROLLER_VALVE_RIGHT))
                    val tab2 = build(hostContext())

                    tabsPort.addTab(tab1)
                    tabsPort.addTab(tab2)
                }
                3 -> {
                    setText("控制1阀")
                    val tab1 = build(hostContext())
                    setText("控制2阀")
                    val tab2 = build(hostContext())
                    setText("控制3阀")
                    val tab3 = build(hostContext())

                    tabsPort.addTab(tab1)
                    tabsPort.addTab(tab2)
                    tabsPort.addTab(tab3)
                }
                4 -> {
                    setText("控制1阀")
                    val tab1 = build(hostContext())
                    setText("控制2阀")
                    val tab2 = build(hostContext())
                    setText("控制3阀")
                    val tab3 = build(hostContext())
                    setText("控制4阀")
                    val tab4 = build(hostContext())

                    tabsPort.addTab(tab1)
                    tabsPort.addTab(tab2)
                    tabsPort.addTab(tab3)
                    tabsPort.addTab(tab4)
                }
                else -> {}
            }

            // Links the strip to vpPort. refreshView calls this before assigning the new adapter.
            tabsPort.setupWithViewPager(this@ControllerFragment.vpPort, false)
        }
    }

}
