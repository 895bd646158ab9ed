/*
 * Shows one multi-port valve sub-device. It splits the "id" argument into a main device id, a
 * sub-device address and a starting page, then looks up the devices and their panels through
 * Business. It colours the background and tabs from the sub-device's comma-separated style string
 * and fills a ViewPager with one port page per port, bound to a tab strip. onCreate parses,
 * validates and starts a thread that posts a work-time event every 250 ms, and onDestroy stops it.
 * onResume and the delivered status or home events call loadDevice, which rebuilds tabs and pages
 * only when the cached device state changed.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4

import app.activity.ReactViewUtils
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
import androidx.core.os.bundleOf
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
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import app.device.SubDeviceCommandPresenter
import display.dpToPx
import app.drawable.ColorCircleDrawable
import app.helpers.TransformUtils
import app.ui.adapter2.PageFragmentAdapter
import app.device.mvp.SensorView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import listener.click
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class HTV113FRF_V4Fragment : BaseMvpFragment<SubDeviceCommandPresenter>(), SensorView {
    /**
     * Filled by splitting the "id" argument on "_": "abc_5" gives mainDeviceId "abc", addr 5 and
     * pageIndex 1, while "abc_5_2" gives pageIndex 2; pageIndex is 1-based and is turned into a
     * ViewPager item with pageIndex - 1.
     */
    private var mainDeviceId = ""
    private var addr = 0
    private var pageIndex = 1
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    private var mainPanel: DevicePanel? = null
    private var subPanel: DevicePanel? = null
    /**
     * These four values record what the tabs and pages were last built from, and loadDevice
     * compares against them; with the start values a device with portNumber 2 differs on its first
     * load (2 != 0), so the first load rebuilds.
     */
    private var lastPortNumber = 0
    private var lastStyle = ""
    private var lastMainPanelOn = false
    private var lastSubPanelOn = false
    /**
     * Six hex digits without "#", replaced by the first style field; setupTabs prefixes "#" before
     * Color.parseColor.
     */
    private var activeTabColor = "FFFFFF"
    private var backgroundImageUrl = ""
    /**
     * Replaced by the second style field read as hex, so "80" becomes 128 and "FF" becomes 255,
     * then passed to BitmapUtils.setBitmapAlpha.
     */
    private var backgroundAlpha = 100
    /**
     * Used for the tabs whenever either panel's isTakeOn flag is false.
     */
    private val inactiveTabColor = "CCCCCC"
    /**
     * Read from the "new_device" argument in onCreate and cleared in initView after one refresh,
     * so the refresh is scheduled at most once per fragment instance.
     */
    private var isNewDevice = false
    private lateinit var llContent: LinearLayout
    private lateinit var btnBack: ImageButton
    private lateinit var btnMore: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var tabsPort: QMUITabSegment
    private lateinit var vpPort: ViewPager
    /**
     * Created with the fragment, started in onCreate and stopped in onDestroy.
     */
    private val workTimeThread = WorkTimeThread()
    
    override fun getLayoutId2(): Int = R.layout.fragment_htv113frf_v4
    
    override fun initData() {
        btnBack.click {
            popBackStack()
        }
        btnMore.click {
            // The settings page gets the same MID and addr that loadDevice parsed.
            startFragment(HTV113FRF_V4SettingsFragment().also { f ->
                f.arguments = bundleOf("MID" to mainDeviceId, "addr" to addr)
            })
        }
    }
    
    /**
     * Creates the presenter and binds the views; onResume sets presenter.view again each time the
     * page comes back.
     */
    override fun initView() {
        presenter = SubDeviceCommandPresenter()
        presenter.view = this
        llContent = requireView().findViewById<LinearLayout>(R.id.llContent)
        btnBack = requireView().findViewById<ImageButton>(R.id.btnBack)
        btnMore = requireView().findViewById<ImageButton>(R.id.btnMore)
        tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
        tabsPort = requireView().findViewById<QMUITabSegment>(R.id.tabsPort)
        vpPort = requireView().findViewById<ViewPager>(R.id.vpPort)
        
        // 发送设备数据刷新
        val subDevice = Business.getSubDevice(mainDeviceId, addr)
        // A refresh is scheduled only when the page was opened for a new device whose product code
        // matches the controller model.
        if (isNewDevice && (subDevice?.pcode == ProductModel.controllerModel.pCode)) {
            presenter.scheduleRefresh(addr, mainDeviceId)
            isNewDevice = false
        }
    }
    
    /**
     * Runs on the main thread and reacts only to "multi" messages; status change, status complete
     * and home update all lead to the same reload, and the UPDATE_WORK_TIME event posted by
     * WorkTimeThread matches no branch here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (msg.mode == "multi") {
            when (msg.action) {
                Action.UPDATE_STATUS_CHANGE, Action.UPDATE_STATUS_COMPLETE -> {
                    loadDevice()
                }
                
                Action.UPDATE_HOME_FRAGMENT -> {
                    loadDevice()
                }
                
                else -> {}
            }
        }
    }
    
    /**
     * The builder is styled before the old tabs are reset, and every tab built afterwards takes
     * this text size and colour; normal and selected use the same size and colour.
     */
    private fun setupTabs(color: String) {
        // 配置Tab标签样式
        val builder = tabsPort.tabBuilder()
        builder.setTypefaceUpdateAreaPercent(1.0f)
        val normalTextSize = mContext.dpToPx(17)
        val selectedTextSize = mContext.dpToPx(17)
        builder.setTextSize(normalTextSize, selectedTextSize)
        builder.setColor(Color.parseColor("#$color"), Color.parseColor("#$color"))
        
        // 设置标签底部图标
        val drawable = ColorCircleDrawable(
            color, mContext.dpToPx(30), mContext.dpToPx(3)
        )
        tabsPort.setIndicator(drawable)
        
        // 清空标签
        tabsPort.reset()
        
        // 更新标签标题
        when (subDevice?.portNumber) {
            2 -> {
                builder.setText(TextManager.getText(StringKey.CONTROLLER_VALVE_LEFT))
                val leftTab = builder.build(mContext)
                builder.setText(TextManager.getText(StringKey.CONTROLLER_VALVE_RIGHT))
                val rightTab = builder.build(mContext)
                tabsPort.addTab(leftTab)
                tabsPort.addTab(rightTab)
            }
            
            3 -> {
                builder.setText("控制1阀")
                val tab1 = builder.build(mContext)
                builder.setText("控制2阀")
                val tab2 = builder.build(mContext)
                builder.setText("控制3阀")
                val tab3 = builder.build(mContext)
                tabsPort.addTab(tab1)
                tabsPort.addTab(tab2)
                tabsPort.addTab(tab3)
            }
            
            4 -> {
                builder.setText("控制1阀")
                val tab1 = builder.build(mContext)
                builder.setText("控制2阀")
                val tab2 = builder.build(mContext)
                builder.setText("控制3阀")
                val tab3 = builder.build(mContext)
                builder.setText("控制4阀")
                val tab4 = builder.build(mContext)
                tabsPort.addTab(tab1)
                tabsPort.addTab(tab2)
                tabsPort.addTab(tab3)
                tabsPort.addTab(tab4)
            }
        }
        
        // 将TabSegment和ViewPager进行绑定
        tabsPort.setupWithViewPager(vpPort, false)
    }
    
    /**
     * Parses the arguments again the same way onCreate does; an empty id returns before any view
     * is touched, and a missing sub-device or main device finishes the host activity.
     */
    private fun loadDevice() {
        val deviceId = requireArguments().getString("id")
        if (!deviceId.isNullOrEmpty()) {
            val parts = deviceId.split("_")
            // An id with a part count other than 2 or 3 keeps the earlier values, and a
            // non-numeric address or page throws NumberFormatException from toInt.
            if (parts.size == 2) {
                mainDeviceId = parts[0]
                addr = parts[1].toInt()
                pageIndex = 1
            } else if (parts.size == 3) {
                mainDeviceId = parts[0]
                addr = parts[1].toInt()
                pageIndex = parts[2].toInt()
            }
        } else {
            return
        }
        mainDevice = Business.getMainDevice(mainDeviceId)
        subDevice = Business.getSubDevice(mainDeviceId, addr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        
        if (mainDevice != null) {
            // Both panels are built from a one-element list holding this main device; the
            // sub-panel call passes 1 and 0 through as given.
            mainPanel = Business.getMainDevicePanel(arrayListOf(mainDevice!!), mainDeviceId)
            subPanel = Business.getSubDevicePanel(arrayListOf(mainDevice!!), mainDeviceId, addr, 1, 0)
            
            // The style reads "color,alpha,image": for example "FF8800,80,img" gives tab colour
            // FF8800, alpha 128 and background image "img"; fields that are absent leave the
            // earlier values.
            subDevice?.style?.takeIf { it.isNotEmpty() }?.let { style ->
                val styles = style.split(",")
                // The colour is taken only when the first field has exactly six characters;
                // otherwise the earlier colour stays.
                if (styles[0].length == 6) {
                    try {
                        activeTabColor = styles[0]
                    } catch (e: IllegalArgumentException) {
                        Logger.logError(TAG, "字体颜色错误")
                    }
                }
                try {
                    if (styles.size > 1) {
                        // A bad hex value is logged and the earlier alpha kept.
                        backgroundAlpha = styles[1].toInt(16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(TAG, "透明度值错误")
                }
                if (styles.size > 2) {
                    backgroundImageUrl = styles[2]
                }
            }
            // The styled background is used only when both panels have isTakeOn set; otherwise the
            // offline drawable is shown.
            if (mainPanel != null && mainPanel!!.isTakeOn && subPanel != null && subPanel!!.isTakeOn) {
                if (backgroundImageUrl.isEmpty()) {
                    llContent.setBackgroundResource(R.drawable.shape_bg_device)
                } else {
                    // Glide loads the image asynchronously; when it is ready the alpha is applied,
                    // the mask bitmap is laid on top, and the result becomes the background while
                    // both intermediate bitmaps go to setBackgroundAndRecycle. onLoadCleared does
                    // nothing.
                    Glide.with(this).asBitmap().checkLoad(backgroundImageUrl).into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                            val newBitmap = BitmapUtils.setBitmapAlpha(bitmap, backgroundAlpha)
                            val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            val overlay = BitmapUtils.overlayBitmap(newBitmap, maskBitmap)
                            TransformUtils.setBackgroundAndRecycle(llContent, BitmapDrawable(resources, overlay), maskBitmap, newBitmap)
                        }
                        
                        override fun onLoadCleared(drawable: Drawable?) {}
                    })
                }
            } else {
                llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
            }
            
            tvTitle.setText(subDevice?.displayName)
            
            // When none of the four values changed, the existing adapter and current page are left
            // as they are across resumes and events.
            if (subDevice?.portNumber != lastPortNumber || subDevice?.style != lastStyle || (subPanel?.isTakeOn) != lastSubPanelOn || (mainPanel?.isTakeOn) != lastMainPanelOn) {
                // A null port count is stored as 1 and a null style as an empty string.
                lastPortNumber = subDevice?.portNumber ?: 1
                lastStyle = subDevice?.style ?: ""
                lastSubPanelOn = subPanel?.isTakeOn ?: false
                lastMainPanelOn = mainPanel?.isTakeOn ?: false
                // 配置Tab标签
                tabsPort.visibility = View.VISIBLE
                // A single port hides the tab strip; otherwise the tab colour depends on both
                // isTakeOn flags.
                if (subDevice?.portNumber == 1) {
                    tabsPort.visibility = View.GONE
                } else if (lastSubPanelOn && lastMainPanelOn) {
                    setupTabs(activeTabColor)
                } else {
                    setupTabs(inactiveTabColor)
                }
                
                // 加载各个通道端口页面
                val fragments = ArrayList<Fragment>()
                // One page per port, with 1-based port numbers: portNumber 3 gives ports 1, 2 and
                // 3.
                for (i in 0 until (subDevice?.portNumber ?: 0)) {
                    fragments.add(HTV113FRF_V4PortFragment().also { f ->
                        f.arguments = bundleOf("MID" to mainDeviceId, "addr" to addr, "port" to i + 1)
                    })
                }
                val adapter = PageFragmentAdapter(fragments, childFragmentManager)
                vpPort.setAdapter(adapter)
                // Opens the page named in the id, so "abc_5_2" opens item 1, the second page.
                vpPort.setCurrentItem(pageIndex - 1, false)
            }
        } else {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started before the argument checks, so the thread runs even when onCreate returns early;
        // onDestroy interrupts it in every case.
        workTimeThread.start()
        val deviceId = requireArguments().getString("id")
        if (!deviceId.isNullOrEmpty()) {
            val parts = deviceId.split("_")
            if (parts.size == 2) {
                mainDeviceId = parts[0]
                addr = parts[1].toInt()
                pageIndex = 1
            } else if (parts.size == 3) {
                mainDeviceId = parts[0]
                addr = parts[1].toInt()
                pageIndex = parts[2].toInt()
            }
        } else {
            return
        }
        
        mainDevice = Business.getMainDevice(mainDeviceId)
        subDevice = Business.getSubDevice(mainDeviceId, addr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        
        // 获取主设备信息和子设备信息
        if (mainDevice != null) {
            mainPanel = Business.getMainDevicePanel(arrayListOf(mainDevice!!), mainDeviceId)
            subPanel = Business.getSubDevicePanel(arrayListOf(mainDevice!!), mainDeviceId, addr, 1, 0)
            // The new-device flag is read only when the main device exists.
            isNewDevice = requireArguments().getBoolean("new_device")
        } else {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        
        // Clears the last-operation time stored for this sub-device's sid under its main device.
        Business.clearLastOperateTime(mainDeviceId, subDevice?.sid)
    }
    
    override fun onDestroy() {
        super.onDestroy()
        workTimeThread.interrupt()
    }
    
    /**
     * Reattaches the view and reloads, so changes made on the settings page appear when returning.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        loadDevice()
    }
    
    /**
     * 刷新剩余工作时间：定时发送工作时间更新事件，页面销毁时中断
     */
    inner class WorkTimeThread : Thread() {
        private var stop = false
        
        /**
         * Sets the stop flag as well as interrupting, so the loop ends both when the interrupt
         * lands during sleep, which throws and breaks, and when it lands while posting.
         */
        override fun interrupt() {
            stop = true
            super.interrupt()
        }
        
        override fun run() {
            super.run()
            while (!stop) {
                try {
                    // 每隔250ms更新一次剩余时间的显示
                    sleep(250)
                    // A fresh "multi" UPDATE_WORK_TIME event is posted every tick for EventBus
                    // subscribers.
                    EventBus.getDefault().post(EventMsg().apply {
                        mode = "multi"
                        action = Action.UPDATE_WORK_TIME
                    })
                } catch (e: InterruptedException) {
                    Logger.logError(TAG, "isInterrupt")
                    break
                }
            }
        }
    }
}
