/*
 * Shows one multi-port controller sub-device with a tab and a page for each port, using device and
 * panel data looked up through Business from the "id" argument. onCreate parses that argument and
 * loads the devices, and initView binds the views. refreshData then runs on each resume and on
 * "multi" EventMsg status or home updates. It rebuilds the tabs and port pages only when the port
 * count, style string or either panel's online state has changed since the last rebuild. A
 * background thread posts an UPDATE_WORK_TIME event every 250 ms from onCreate until onDestroy.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF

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
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.qmuiteam.qmui.widget.tab.QMUITabSegment

import app.util.ListUtils

import app.device.SubDeviceCommandPresenter
import app.device.mvp.SensorView
import app.activity.ReactViewUtils
import app.drawable.ColorCircleDrawable
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.StringResources
import app.ui.adapter2.TabFragmentAdapter
import app.util.DensityUtils
import app.ui.bind

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ControllerFragment : BaseMvpFragment<SubDeviceCommandPresenter>(),
    SensorView {

    /**
     * Sub-device address, taken from the second "_" segment of the "id" argument.
     */
    private var address = 0
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null

    private var mainPanel: DevicePanel? = null
    private var subPanel: DevicePanel? = null

    private lateinit var btnBack: ImageButton
    private lateinit var btnMore: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var tabsPort: QMUITabSegment
    private lateinit var vpPort: ViewPager
    private lateinit var llContent: LinearLayout

    /**
     * Snapshot of the last rebuild. Starting at 0 means the first refreshData rebuilds whenever
     * the device reports a nonzero port count.
     */
    private var lastPortNumber = 0
    private var lastMainPanelOn = false
    private var lastSubPanelOn = false
    private var lastStyle = ""

    private var deviceId = ""
    /**
     * One-based page to open first; it is passed to the ViewPager as initialPage - 1.
     */
    private var initialPage = 1

    /**
     * Six hex digits with no '#'. It is only replaced after the first style segment parses as a
     * color.
     */
    private var headerText = "FFFFFF"
    private var bgImageUrl = ""
    /**
     * Opacity passed to BitmapUtils.setBitmapAlpha, read as hex from the second style segment.
     */
    private var opacity = 100
    /**
     * Gray used to tint the tabs while either panel is offline.
     */
    private val noDefaultHeaderTextColor = "CCCCCC"

    /**
     * Set from the "new_device" argument and cleared after one refresh is scheduled, so a
     * recreated view does not schedule another.
     */
    private var newDevice = false

    /**
     * Started in onCreate and stopped in onDestroy, so it lives for the whole fragment, not only
     * its view.
     */
    private val workThread = WorkTimeThread()

    override fun getLayoutId2(): Int {
        return R.layout.fragment_controller
    }

    /**
     * Reads deviceId and address, which onCreate has already parsed.
     */
    override fun initView() {
        presenter = SubDeviceCommandPresenter()
        presenter.view = this
        llContent = requireView().findViewById(R.id.llContent)

        btnBack = requireView().findViewById(R.id.btnBack)
        btnMore = requireView().findViewById(R.id.btnMore)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tabsPort = requireView().findViewById(R.id.tabsPort)
        vpPort = requireView().findViewById(R.id.vpPort)

        val subDevice1 = Business.getSubDevice(deviceId, address)
        if (newDevice && (subDevice1 != null && subDevice1.pcode == ProductModel.REFRESH_CONTROLLER.pCode)) {//新设备需要发送刷新命令
            presenter.scheduleRefresh(address, deviceId)
            newDevice = false
        }
    }


    /**
     * The "id" argument is "deviceId_address" or "deviceId_address_page"; for example, "abc_3_2"
     * gives deviceId abc, address 3 and page 2. Any other segment count keeps the defaults, and a
     * non-numeric number segment throws NumberFormatException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started before the early returns, so it runs even when the host activity is finished
        // below.
        workThread.start()
        val id = requireArguments().getString("id")
        if (id.isNullOrEmpty()) return
        val ids = id.split("_")
        if (ids.size == 2) {
            deviceId = ids[0]
            address = ids[1].toInt()
            initialPage = 1
        } else if (ids.size == 3) {
            deviceId = ids[0]
            address = ids[1].toInt()
            initialPage = ids[2].toInt()
        }
        mainDevice = Business.getMainDevice(deviceId)
        subDevice = Business.getSubDevice(deviceId, address)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }

        // A missing main device also finishes the host activity, because both panels are derived
        // from it.
        mainDevice?.let {
            mainPanel = Business.getMainDevicePanel(ListUtils.listOf(it), deviceId)
            subPanel = Business.getSubDevicePanel(ListUtils.listOf(it), deviceId, address, 1, 0)
            newDevice = requireArguments().getBoolean("new_device")
        } ?: run {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        Business.clearLastOperateTime(deviceId, subDevice?.sid)
    }

    override fun initData() {
        btnBack.bind {
            popBackStack()
        }

        // Passes the same MID and addr keys that the port pages receive.
        btnMore.bind {
            val bundle = Bundle()
            bundle.putString("MID", deviceId)
            bundle.putInt("addr", address)
            startFragment(
                ControllerSettingsFragment().apply {
                    arguments = bundle
                })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Goes through WorkTimeThread.interrupt, which sets its stop flag and wakes its sleep.
        workThread.interrupt()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Only messages with mode "multi" are handled. Other actions, including the
        // UPDATE_WORK_TIME posts from workThread, fall through to the empty branch.
        if (msg.mode != "multi") return
        when (msg.action) {
            Action.UPDATE_STATUS_CHANGE,
            Action.UPDATE_STATUS_COMPLETE -> {
                refreshData()
            }

            Action.UPDATE_HOME_FRAGMENT -> {
                refreshData()
            }

            else -> {

            }
        }
    }

    private fun setupTabs(themeColor: String) {
        // themeColor must be six hex digits with no '#', or parseColor throws
        // IllegalArgumentException.
        val tabSelectedColor = Color.parseColor("#" + themeColor)
        //初始化tab
        val tabBuilder = tabsPort.tabBuilder()
        tabBuilder.setTypefaceUpdateAreaPercent(1.0f)
        val paddingLeft = DensityUtils.dpToPx(appContext, 17)
        val paddingRight = DensityUtils.dpToPx(appContext, 17)
        // Both text sizes get the same 17dp pixel value, so selecting a tab does not change its
        // size.
        tabBuilder.setTextSize(paddingLeft, paddingRight)
        // Normal and selected tabs share the theme color, so only the indicator marks the
        // selection.
        tabBuilder.setColor(
            tabSelectedColor,
            Color.parseColor("#$themeColor")
        )
        val colorCircleDrawable = ColorCircleDrawable(
            themeColor,
            DensityUtils.dpToPx(appContext, 30),
            DensityUtils.dpToPx(appContext, 3)
        )
        tabsPort.setIndicator(colorCircleDrawable)
        // Clears the tabs from any earlier rebuild, so they are not added twice.
        tabsPort.reset()
        // Port counts other than 2, 3 or 4 add no tabs.
        when (subDevice?.portNumber) {
            2 -> {
                tabBuilder.setText(StringResources.getText(StringKey.CONTROLLER_VALVE_LEFT))
                val tab1 = tabBuilder.build(appContext)
                tabBuilder.setText(StringResources.getText(StringKey.CONTROLLER_VALVE_RIGHT))
                val tab2 = tabBuilder.build(appContext)
                tabsPort.addTab(tab1)
                tabsPort.addTab(tab2)
            }

            3 -> {
                tabBuilder.setText("控制1阀")
                val tab1 = tabBuilder.build(appContext)
                tabBuilder.setText("控制2阀")
                val tab2 = tabBuilder.build(appContext)
                tabBuilder.setText("控制3阀")
                val tab3 = tabBuilder.build(appContext)
                tabsPort.addTab(tab1)
                tabsPort.addTab(tab2)
                tabsPort.addTab(tab3)
            }

            4 -> {
                tabBuilder.setText("控制1阀")
                val tab1 = tabBuilder.build(appContext)
                tabBuilder.setText("控制2阀")
                val tab2 = tabBuilder.build(appContext)
                tabBuilder.setText("控制3阀")
                val tab3 = tabBuilder.build(appContext)
                tabBuilder.setText("控制4阀")
                val tab4 = tabBuilder.build(appContext)
                tabsPort.addTab(tab1)
                tabsPort.addTab(tab2)
                tabsPort.addTab(tab3)
                tabsPort.addTab(tab4)
            }
        }
        // false keeps the tabs built above instead of taking titles from the adapter.
        tabsPort.setupWithViewPager(vpPort, false)
    }

    /**
     * Repeats onCreate's parsing and lookups so the page reflects the latest Business data. It
     * applies the style, sets the background and title, then rebuilds the tabs and pages only if
     * something tracked has changed.
     */
    private fun refreshData() {
        val id = requireArguments().getString("id")
        if (id.isNullOrEmpty()) return
        val ids = id.split("_")
        if (ids.size == 2) {
            deviceId = ids[0]
            address = ids[1].toInt()
            initialPage = 1
        } else if (ids.size == 3) {
            deviceId = ids[0]
            address = ids[1].toInt()
            initialPage = ids[2].toInt()
        }
        mainDevice = Business.getMainDevice(deviceId)
        subDevice = Business.getSubDevice(deviceId, address)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }

        mainDevice?.let {
            mainPanel = Business.getMainDevicePanel(ListUtils.listOf(it), deviceId)
            subPanel = Business.getSubDevicePanel(ListUtils.listOf(it), deviceId, address, 1, 0)
        } ?: run {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }



        // Style is "color,opacityHex,backgroundUrl"; for example, "00FF00,80" gives headerText
        // 00FF00 and opacity 0x80 = 128. Missing or empty parts leave the values from earlier
        // refreshes in place, since these fields are never reset.
        subDevice?.style?.let {
            if (it.isEmpty()) {
                return@let
            }
            val styles = it.split(",")
            // A first segment that is not six characters long is ignored, with no error logged.
            if (styles[0].length == 6) {
                try {
                    Color.parseColor("#" + styles[0])
                    headerText = styles[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色错误")
                }
            }
            try {
                if (styles.size > 1) {
                    opacity = styles[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (styles.size > 2) {
                bgImageUrl = styles[2]
            }
        }

        // The custom or default background is only used when both panels are on; otherwise the
        // offline image is shown.
        if (mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true) {
            if (bgImageUrl.isEmpty()) {
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
            } else {
                // Loads asynchronously, so the background changes after this method returns.
                Glide.with(this).asBitmap().checkLoad(bgImageUrl).into(object : CustomTarget<Bitmap?>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap?>?
                    ) {
                        // Applies the opacity, lays the mask image over the result, and sets that
                        // as the background. The mask and the alpha bitmap are then recycled, and
                        // only finalBitmap is kept.
                        val bitmap = BitmapUtils.setBitmapAlpha(resource, opacity)
                        val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val finalBitmap = BitmapUtils.overlayBitmap(bitmap, maskBitmap)
                        llContent.background = BitmapDrawable(resources, finalBitmap)
                        maskBitmap.recycle()
                        bitmap.recycle()
                    }

                    // Leaves the current background unchanged.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
            }
        } else {
            llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        }
        tvTitle.text = subDevice?.displayName

        // Guards the rebuild, because replacing the adapter recreates every port fragment and
        // resets the current page.
        if (subDevice?.portNumber != lastPortNumber
            || subDevice?.style != lastStyle
            || subPanel?.isTakeOn != lastSubPanelOn
            || mainPanel?.isTakeOn != lastMainPanelOn
        ) {
            // Null values fall back to 1 port, empty style and offline, so they match the next
            // comparison.
            lastPortNumber = subDevice?.portNumber ?: 1
            lastStyle = subDevice?.style ?: ""
            lastSubPanelOn = subPanel?.isTakeOn ?: false
            lastMainPanelOn = mainPanel?.isTakeOn ?: false

            //setup tabs
            tabsPort.visibility = View.VISIBLE
            // Tabs are shown again first, so a change from one port to several does not leave them
            // hidden.
            if (subDevice?.portNumber == 1) {
                tabsPort.visibility = View.GONE
            } else if (lastSubPanelOn && lastMainPanelOn) {
                setupTabs(headerText)
            } else {
                setupTabs(noDefaultHeaderTextColor)
            }

            //setup ports
            val list = ArrayList<Fragment>()
            // One page per port; port numbers in the bundle are one-based.
            for (i in 0 until (subDevice?.portNumber ?: 0)) {
                val bundle = Bundle()
                bundle.putString("MID", deviceId)
                bundle.putInt("addr", address)
                bundle.putInt("port", i + 1)
                val frag = ControllerPortFragment()
                frag.arguments = bundle
                list.add(frag)
            }
            val fragAdapter = TabFragmentAdapter(list, childFragmentManager)
            vpPort.adapter = fragAdapter
            // initialPage 1 opens item 0, with no scroll animation.
            vpPort.setCurrentItem(initialPage - 1, false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebinds the presenter view before refreshing, since onCreate's lookups may be stale
        // after returning to this screen.
        presenter.view = this
        refreshData()
    }

    /**
     * Ticker thread. It stops either on the stopped flag, checked each loop, or on an interrupt
     * during sleep.
     */
    private inner class WorkTimeThread : Thread() {
        private var stopped = false
        override fun interrupt() {
            stopped = true
            super.interrupt()
        }

        override fun run() {
            super.run()
            while (!stopped) {
                try {
                    // Roughly four events per second.
                    sleep(250)
                    EventMsg().run {
                        // Mode "multi" lets the message pass dealEventMsg's filter.
                        mode = "multi"
                        action = Action.UPDATE_WORK_TIME
                        EventBus.getDefault().post(this)
                    }
                } catch (e: InterruptedException) {
                    Logger.logError(TAG, "isInterrupt")
                    break
                }
            }
        }
    }
}
