/*
 * Shows one sub-device, reached through its main device, as one page per port in a tabbed
 * ViewPager, styled from the sub-device's style string. The "id" argument is split into a main
 * device id, a sub-address and an optional 1-based page. refreshDevice repeats that parsing,
 * reloads both devices and their panels from Business, then repaints the background and title, and
 * rebuilds the tabs and pages. It runs on each onResume and on "multi" status events. A background
 * thread posts a "multi" UPDATE_WORK_TIME event every 250 ms from onCreate until onDestroy.
 */
package com.lorrotor.homgar.ui.fragment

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
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.bumptech.glide.Glide
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import presenter.SecondSensorPresenter
import contract.SecondSensorView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import product.ProductCodes
import o2.FragmentListAdapter
import p2.ColorTabIndicator
import ui.onSingleClick
import app.util.DensityUtils
import app.image.BitmapTarget
import app.text.BitmapUtils
import app.text.Logger
import app.text.TextManager
import text.StringKey
import x7.TabBuilder
import org.greenrobot.eventbus.ThreadMode

class TiCoreControllerFragment : BaseMvpFragment<SecondSensorPresenter>(), SecondSensorView {
    private var mainDeviceId: String = ""
    private var subAddress: Int = 0
    /**
     * 1-based page to open. An id without a third part gives DEFAULT_INDEX + 1 = 1, which selects
     * ViewPager item 0.
     */
    private var pageIndex: Int = DEFAULT_INDEX + 1
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    private var mainDevicePanel: DevicePanel? = null
    private var subDevicePanel: DevicePanel? = null
    /**
     * lastPortNum, lastStyle, mainPanelOn and subPanelOn record what the tabs and pages were last
     * built for. refreshDevice compares against them so it only recreates the adapter when one of
     * them changes.
     */
    private var lastPortNum: Int = 0
    private var lastStyle: String = ""
    private var mainPanelOn: Boolean = false
    private var subPanelOn: Boolean = false
    private var newDevice: Boolean = false
    /**
     * Six hex digits without '#'. It is replaced only by a style colour that Color.parseColor
     * accepts.
     */
    private var titleColor: String = "FFFFFF"
    private var bgImageUrl: String = ""
    /**
     * Parsed from the style string as hex, so a style value of "64" also gives 100, and "FF" gives
     * 255. It is handed to BitmapUtils.setBitmapAlpha.
     */
    private var transparency: Int = 100
    private val defaultColor: String = "CCCCCC"
    /**
     * Started in onCreate and stopped in onDestroy. A Thread can be started only once, so each
     * fragment instance owns exactly one.
     */
    private val workTimeThread = WorkTimeThread()

    private lateinit var backButton: ImageButton
    private lateinit var moreButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var tabSegment: QMUITabSegment
    private lateinit var viewPager: ViewPager
    private lateinit var contentLayout: LinearLayout
    private val cache = LinkedHashMap<Any, Any>()

    private inner class WorkTimeThread : Thread() {
        private var stopped: Boolean = false
        // Setting stopped before calling super.interrupt() ends the loop even when the thread is
        // between sleeps, when no InterruptedException would be thrown.
        override fun interrupt() { stopped = true; super.interrupt() }
        override fun run() {
            super.run()
            while (!stopped) {
                try {
                    sleep(250)
                    // This fragment's own dealEventMsg ignores UPDATE_WORK_TIME, because it falls
                    // into the else branch.
                    val msg = EventMsg(); msg.setMode("multi"); msg.setAction(Action.UPDATE_WORK_TIME); EventBus.getDefault().post(msg)
                } catch (e: InterruptedException) {
                    // An interrupt during sleep lands here, and break leaves the loop at once
                    // instead of waiting for the stopped check.
                    Logger.logError(TAG, "isInterrupt")
                    break
                }
            }
        }
    }

    override fun initListeners() {
        backButton.onSingleClick { popBackStack() }
        // The settings screen receives the same main device id and sub-address that this fragment
        // parsed from "id".
        moreButton.onSingleClick {
            startFragment(TiCoreControllerSettingsFragment().also {
                it.arguments = Bundle().apply { putString("MID", mainDeviceId); putInt("addr", subAddress) }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        workTimeThread.start()
        val id = requireArguments().getString("id")
        if (!id.isNullOrEmpty()) {
            // Example: "abc_3" gives device "abc", address 3, page 1. "abc_3_2" gives address 3
            // and page 2. Any other part count leaves the earlier values unchanged. The address
            // and page parts must be decimal, or toInt throws.
            val ids = id.split("_")
            if (ids.size == 2) { mainDeviceId = ids[0]; subAddress = ids[1].toInt(); pageIndex = DEFAULT_INDEX + 1 }
            else if (ids.size == 3) { mainDeviceId = ids[0]; subAddress = ids[1].toInt(); pageIndex = ids[2].toInt() }
            mainDevice = Business.getMainDevice(mainDeviceId)
            subDevice = Business.getSubDevice(mainDeviceId, subAddress)
            // Without the sub-device there is nothing to show, so the host activity is closed and
            // the panels are never loaded.
            subDevice ?: run { activity?.finish(); return }
            mainDevice?.let {
                mainDevicePanel = Business.getMainDevicePanel(arrayListOf(it), mainDeviceId)
                subDevicePanel = Business.getSubDevicePanel(arrayListOf(it), mainDeviceId, subAddress, 1, 0)
                // The flag is read only when the main device exists, and initViews consumes it.
                newDevice = requireArguments().getBoolean("new_device")
            } ?: run { activity?.finish() }
        }
    }

    override fun onDestroy() { super.onDestroy(); workTimeThread.interrupt() }

    /**
     * The presenter's view is bound again here before refreshDevice, which needs the views looked
     * up in initViews to exist.
     */
    override fun onResume() { super.onResume(); getPresenter().mView = this; refreshDevice() }

    override fun initViews() {
        mPresenter = SecondSensorPresenter()
        getPresenter().mView = this
        contentLayout = requireView().findViewById(R.id.llContent)
        backButton = requireView().findViewById(R.id.btnBack)
        moreButton = requireView().findViewById(R.id.btnMore)
        titleView = requireView().findViewById(R.id.tvTitle)
        tabSegment = requireView().findViewById(R.id.tabsPort)
        viewPager = requireView().findViewById(R.id.vpPort)

        // The initialisation for a new device is sent only once, and only when the sub-device at
        // address 1 has the CORE_PANEL product code. Clearing newDevice stops a later initViews
        // from sending it again.
        val corePanel = Business.getSubDevice(mainDeviceId, 1)
        if (newDevice && corePanel?.pCode == ProductCodes.CORE_PANEL.code) {
            getPresenter().initNewDevice(subAddress, mainDeviceId); newDevice = false
        }
    }
    /**
     * Builds one tab per port, for 2, 3 or 4 ports only; any other port count adds no tabs. Text
     * is 17 sp in both states, and the selected and unselected colours are the same, so selection
     * shows only through the indicator line, which is 30 dp by 3 dp in the same colour.
     */
    private fun setupTabs(color: String) {
        val step = TabBuilder(tabSegment.j)
        step.selectedScale = 1f
        val margin: Int = DensityUtils.spToPx(getHostContext(), 17)
        val selectMargin: Int = DensityUtils.spToPx(getHostContext(), 17)
        step.normalTextSize = margin
        step.selectedTextSize = selectMargin
        val normalColor: Int = Color.parseColor("#$color")
        val selectColor: Int = Color.parseColor("#$color")
        step.normalColorAttr = 0
        step.selectedColorAttr = 0
        step.normalColor = normalColor
        step.selectedColor = selectColor
        tabSegment.setIndicator(ColorTabIndicator(color, DensityUtils.dpToPx(getHostContext(), 30), DensityUtils.dpToPx(getHostContext(), 3)))
        tabSegment.reset()
        // The localised port word gets a space before the number only for languages flagged
        // needSpace. For example, with needSpace on, the tabs read "<word> 1" and "<word> 2"
        // rather than "<word>1".
        var portStr = TextManager.TextLookup.getText(StringKey.ZONE_PORT); if (Business.languageBean.needSpace) portStr += ' '
        when (subDevice?.portNum) {
            2 -> { step.text = portStr + '1'; getHostContext(); val c1 = step.build(); step.text = portStr + '2'; getHostContext(); val c2 = step.build(); tabSegment.addTab(c1); tabSegment.addTab(c2)
            }; 3 -> { step.text = portStr + '1'; getHostContext(); val c1 = step.build(); step.text = portStr + '2'; getHostContext(); val c2 = step.build(); step.text = portStr + '3'; getHostContext(); val c3 = step.build(); tabSegment.addTab(c1); tabSegment.addTab(c2); tabSegment.addTab(c3)
            }; 4 -> { step.text = portStr + '1'; getHostContext(); val c1 = step.build(); step.text = portStr + '2'; getHostContext(); val c2 = step.build(); step.text = portStr + '3'; getHostContext(); val c3 = step.build(); step.text = portStr + '4'; getHostContext(); val c4 = step.build(); tabSegment.addTab(c1); tabSegment.addTab(c2); tabSegment.addTab(c3); tabSegment.addTab(c4)
            }
        }; tabSegment.s(viewPager, false) }

    /**
     * Reads views that are set in initViews, so it must not run before initViews. When the
     * sub-device or main device is missing, it closes the activity exactly as onCreate does.
     */
    private fun refreshDevice() {
        val id = requireArguments().getString("id")
        if (!id.isNullOrEmpty()) {
            val ids = id.split("_")
            if (ids.size == 2) { mainDeviceId = ids[0]; subAddress = ids[1].toInt(); pageIndex = DEFAULT_INDEX + 1 }
            else if (ids.size == 3) { mainDeviceId = ids[0]; subAddress = ids[1].toInt(); pageIndex = ids[2].toInt() }
            mainDevice = Business.getMainDevice(mainDeviceId)
            subDevice = Business.getSubDevice(mainDeviceId, subAddress)
            subDevice ?: run { activity?.finish(); return }
            mainDevice?.let {
                mainDevicePanel = Business.getMainDevicePanel(arrayListOf(it), mainDeviceId)
                subDevicePanel = Business.getSubDevicePanel(arrayListOf(it), mainDeviceId, subAddress, 1, 0)
                // The style is a comma list of colour, hex transparency and background image path.
                // "1A2B3C,80,bg/a.png" gives titleColor "1A2B3C", transparency 128 and bgImageUrl
                // "bg/a.png". Missing or invalid parts keep their previous values.
                if (!subDevice?.style.isNullOrEmpty()) {
                    val props = subDevice!!.style!!.split(",")
                    if (props[0].length == 6) {
                        try { Color.parseColor("#" + props[0]); titleColor = props[0] } catch (e: IllegalArgumentException) { Logger.logError(TAG, "字体颜色错误") }
                    }
                    try { if (props.size > 1) { transparency = props[1].toInt(16) } } catch (e: NumberFormatException) { Logger.logError(TAG, "透明度值错误") }
                    if (props.size > 2) { bgImageUrl = props[2] }
                }
                // The custom background is used only when both the main panel and the sub panel
                // report isTakeOn. Otherwise the offline background is shown, whatever the style
                // says.
                if ((mainDevicePanel?.isTakeOn == true) and (subDevicePanel?.isTakeOn == true)) {
                    if (bgImageUrl.isEmpty()) { contentLayout.setBackgroundResource(R.drawable.shape_bg_device) }
                    else { Glide.with(this).asBitmap().load("${Business.IMAGE_URL}$bgImageUrl").into(object : BitmapTarget<Bitmap>() {
                        // The downloaded bitmap is made transparent and a mask is laid over it.
                        // The two intermediate bitmaps are recycled once the combined bitmap is
                        // set as the background.
                        override fun onResourceReady(bitmap: Bitmap) { val transBmp = BitmapUtils.setBitmapAlpha(bitmap, transparency)
                            val maskBmp = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask); val finalBmp = BitmapUtils.overlayBitmap(transBmp, maskBmp)
                            contentLayout.background = BitmapDrawable(resources, finalBmp); maskBmp.recycle(); transBmp.recycle() }
                        override fun onLoadCleared(errorDrawable: Drawable?) {}
                    }) }
                } else { contentLayout.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline) }
                titleView.text = subDevice?.displayName
                // Only the title and background update on every refresh. Tabs and pages are
                // rebuilt only when the port count, the style or either panel's isTakeOn flag
                // differs from the last rebuild.
                if (subDevice!!.portNum != lastPortNum || subDevice!!.style != lastStyle || subDevicePanel?.isTakeOn != subPanelOn || mainDevicePanel?.isTakeOn != mainPanelOn) {
                    lastPortNum = subDevice?.portNum ?: 1; lastStyle = subDevice?.style ?: ""; subPanelOn = subDevicePanel?.isTakeOn ?: false; mainPanelOn = mainDevicePanel?.isTakeOn ?: false
                    // Tabs use the style colour while both panels are on, and grey CCCCCC
                    // otherwise. A single-port device hides the tab bar.
                    if (subDevice?.portNum == 1) { tabSegment.setVisibility(View.GONE) } else { if ((subPanelOn and mainPanelOn)) setupTabs(titleColor) else setupTabs(defaultColor) }
                    val fragments = ArrayList<Fragment>()
                    // One page per port, each given the main device id, the sub-address and its
                    // 1-based port number.
                    for (i in 0 until (subDevice?.portNum ?: 0)) { fragments.add(TiCoreControllerPortFragment().also { it.arguments = Bundle().apply { putString("MID", mainDeviceId); putInt("addr", subAddress); putInt("port", i + 1) } }) }
                    // A new adapter replaces the old pages. The page given in "id" is selected
                    // without animation, converted to the ViewPager's 0-based index.
                    viewPager.setAdapter(FragmentListAdapter(fragments, childFragmentManager)); viewPager.setCurrentItem(pageIndex - 1, false)
                }
            } ?: run { activity?.finish() }
        }
    }

    override fun clearCache() { cache.clear() }
    override fun getLayoutId(): Int = R.layout.fragment_ti_core_controller
    override fun onDestroyView() { super.onDestroyView(); clearCache() }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Only "multi" events are handled. Status change, status complete and home refresh all
        // lead to the same full refreshDevice, and every other action, including UPDATE_WORK_TIME,
        // is ignored.
        if (msg.mode == "multi") {
            when (msg.action) {
                Action.UPDATE_STATUS_CHANGE, Action.UPDATE_STATUS_COMPLETE -> refreshDevice()
                Action.UPDATE_HOME_FRAGMENT -> refreshDevice()
                else -> {}
            }
        }
    }

    companion object { private const val DEFAULT_INDEX = 0 }
}
