/*
 * Shows one valve controller sub device with one page per valve port, and keeps it connected while
 * the screen is open. onCreate reads the "id" argument as main device id, sub address and optional
 * port, and closes the activity if either device is missing. loadDeviceArguments, run from
 * onResume and from EventBus events, reloads both devices and their panels from Business, restyles
 * the screen and rebuilds the tabs and ViewPager pages. When the main device's modelCode is 0, the
 * fragment posts connect, stop-scan and disconnect EventMsg messages to "BleService" and shows a
 * connection dialog through BleConnectingUtils. The presenter's firmware update results come back
 * through onUpgradeRemind and onUpgradeNotify, which show a single HintDialog.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import callback.ErrorCallback
import callback.UpdateInfoCallback

import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.service.BleService
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubBleDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addSubDevice.AddChildBleDeviceGuideFragment
import com.lorrotor.homgar.ui.fragment.device.HTV107B.BleTiControllerPortFragment
import com.lorrotor.homgar.ui.fragment.device.HTV107B.BleTiControllerSettingsFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.BleConnectingUtils
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.lorrotor.homgar.utils.VersionUtils
import com.bumptech.glide.Glide
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.widget.tab.QMUITabSegment

import app.text.BitmapUtils
import app.text.TextManager
import util.I18nKey
import app.text.Logger

import consumer.UpdateInfoConsumer

import contract.BleControllerView

import controller.NotifyConfirmListener
import controller.NotifyIgnoreListener
import app.ui.adapter2.PageFragmentAdapter
import controller.UpgradeExitListener

import ext.clickWithScaleAnimation


import app.helpers.TransformUtils

import kotlin.jvm.internal.Ref

import presenter.BleControllerPresenter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.Subscribe

import com.lorrotor.homgar.utils.ToastUtils

import app.drawable.ColorCircleDrawable

import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
class BleControllerFragment : BaseMvpFragment<BleControllerPresenter>(), BleControllerView {
    private lateinit var btnBack: ImageButton
    private lateinit var btnMore: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var tabsPort: QMUITabSegment
    private lateinit var vpPort: ViewPager
    private lateinit var llContent: LinearLayout

    /**
     * Created on first use in refreshBleConnection and reused, so its dialog state and
     * isConnecting flag persist across refreshes.
     */
    private var bleUtils: BleConnectingUtils? = null
    private var mid = ""
    private var subAddr = 0
    /**
     * 1-based port to open; DEFAULT_INDEX + 1 is 1, and the pager index is this value minus 1.
     */
    private var selectedPort = DEFAULT_INDEX + 1
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    private var mainPanel: DevicePanel? = null
    private var subPanel: DevicePanel? = null
    /**
     * did of the sub device from the last load; compared on reload to spot a replaced device, and
     * used as the disconnect target.
     */
    private var lastDeviceDid: String? = null
    /**
     * While true, onDestroy sends no disconnect, because a re-add flow has been launched or the
     * device changed; onResume sets it back to false.
     */
    private var isReplacingDevice = false
    /**
     * Snapshot of port count, style and online states from the last pager build;
     * loadDeviceArguments returns early when nothing in it changed. Starting at 0 forces the first
     * build.
     */
    private var lastPortNumber = DEFAULT_INDEX
    private var lastStyle = ""
    private var mainPanelOn = false
    private var subPanelOn = false
    /**
     * Six hex digits without '#', taken from the first field of the sub device style; setupTabs
     * adds the '#'.
     */
    private var selectedColor = "FFFFFF"
    private var backgroundUrl = ""
    /**
     * Alpha for the background image, parsed as hex from the second style field; it keeps its
     * previous value when that field is missing or invalid.
     */
    private var maskAlpha = 100
    private val defaultColor = "CCCCCC"
    /**
     * Started in onCreate and interrupted in onDestroy, so it runs for the fragment's whole
     * lifetime.
     */
    private val timerThread = UpdateTimerThread()
    private var hintDialog: HintDialog? = null
    /**
     * Set when the forced upgrade dialog (code 2) is shown, so onResume can show it again until
     * the upgrade opens.
     */
    private var upgradeHintShown = false
    private var upgradeStarted = false

    /**
     * Binds the views and creates the presenter before any listener or load touches them.
     */
    override fun initViews() {
        mPresenter = BleControllerPresenter()
        mPresenter.mView = this
        llContent = requireView().findViewById(com.lorrotor.homgar.R.id.llContent)
        btnBack = requireView().findViewById(com.lorrotor.homgar.R.id.btnBack)
        btnMore = requireView().findViewById(com.lorrotor.homgar.R.id.btnMore)
        tvTitle = requireView().findViewById(com.lorrotor.homgar.R.id.tvTitle)
        tabsPort = requireView().findViewById(com.lorrotor.homgar.R.id.tabsPort)
        vpPort = requireView().findViewById(com.lorrotor.homgar.R.id.vpPort)
        // The condition also holds when mainDevice is null. When modelCode is 0 the update query
        // waits for BLE_RECEIVER_INIT_DEVICE_SUC in dealEventMsg, because the device must be
        // connected first.
        if (mainDevice?.modelCode != 0) {
            // query the sub device's firmware update state
            val mvpPresenter = mPresenter
            val sDevice = Business.getSubDevice(mid, subAddr)
            if (sDevice == null) {
                mvpPresenter.mView?.showError(TextManager.TextLookup.getText(I18nKey.UNKNOWN_ERROR))
            } else {
                // The result goes through UpdateInfoCallback to the presenter and is bound to the
                // view lifecycle, so it is dropped once the view is gone.
                mvpPresenter.client.getSubDeviceSoftUpdate(sDevice.sid).configuration()
                    .`as`(mvpPresenter.mView!!.bindLifecycle())
                    .subscribe(UpdateInfoCallback(mvpPresenter, 5), ErrorCallback(mvpPresenter, 8))
            }
        }
    }

    /**
     * Besides the two buttons, this starts the connection attempt, so it must run after views
     * exist and the ids have been parsed.
     */
    override fun bindListeners() {
        btnBack.clickWithScaleAnimation { popBackStack() }

        // The settings screen receives the same MID and addr keys the port pages use.
        btnMore.clickWithScaleAnimation {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", subAddr)
            val fragment = BleTiControllerSettingsFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }

        refreshBleConnection()
    }

    /**
     * Acts only when the main device has modelCode 0 and the sub device exists. It shows the
     * connection dialog unless it is already showing, then asks BleService to scan and connect
     * unless a connection is already in progress.
     */
    private fun refreshBleConnection() {
        val mDevice = Business.getMainDevice(mid) ?: return
        val sDevice = Business.getSubDevice(mid, subAddr)
        if (mDevice.modelCode == 0) {
            if (null != sDevice) {
                if (null == bleUtils) {
                    bleUtils = BleConnectingUtils(getHostActivity())
                }
                if (bleUtils?.isDialogShowing() == false) {
                    // Only the home owner or users with rightCode 1 get the rebinding option in
                    // the dialog.
                    bleUtils?.hasManageRight =
                        Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1
                    // The first callback disconnects the previous device and calls this method
                    // again to retry.
                    bleUtils?.showConnectDialog({
                        val msg = EventMsg()
                        msg.target = "BleService"
                        msg.action = Action.BLE_EVENT_DISCONNECT_DEVICE
                        msg.data1 = lastDeviceDid
                        EventBus.getDefault().post(msg)
                        refreshBleConnection()
                    }, {
                        val msg = EventMsg()
                        msg.target = "BleService"
                        msg.action = Action.BLE_EVENT_DISCONNECT_DEVICE
                        msg.data1 = lastDeviceDid
                        EventBus.getDefault().post(msg)
                        stopBleScan()
                    }, {
                        if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                            // 绑定新的设备
                            val modelDesp = GlobalModelUtils.findDeviceInfo(subDevice?.modelCode ?: 0)
                            if (mainDevice?.modelCode == 0) {
                                val bundle = Bundle()
                                bundle.putString("MID", mid)
                                bundle.putParcelable("data", modelDesp)
                                bundle.putInt("type", 3)
                                bundle.putString("device_id", subDevice?.did)
                                bundle.putInt("resetDevice", 1)
                                val intent = QMUIFragmentActivity.intentOf(
                                    getHostActivity(),
                                    SmartConfigActivity::class.java,
                                    AddChildBleDeviceGuideFragment::class.java,
                                    bundle
                                )
                                getHostActivity().startActivity(intent)
                                // Marked after launch so that onDestroy, if this fragment is
                                // destroyed during the flow, does not disconnect the device being
                                // rebound.
                                isReplacingDevice = true
                            }
                        }
                    })
                }
                // Skipping the post while connecting avoids a second connect request for the same
                // did.
                if (bleUtils?.isConnecting != true) {
                    val msg = EventMsg()
                    msg.target = "BleService"
                    msg.action = Action.BLE_EVENT_CONNECT_DEVICE
                    msg.data3 = BleService.ConnectType.ConnectScan
                    msg.data1 = sDevice.did
                    EventBus.getDefault().post(msg)
                }
            }
        }
    }

    /**
     * Rebuilds the port tabs in the given hex colour, with a circle indicator 30dp across and a
     * 3dp stroke. reset() clears old tabs first, so calling this again does not duplicate them.
     * Tabs are added only for port counts 2, 3 and 4, and any other count leaves the segment
     * empty.
     */
    private fun setupTabs(color: String) {
        tabsPort.apply {
            val tabBuilder = tabBuilder().apply {
                setTypefaceUpdateAreaPercent(1.0F)
                val textSize1 = QMUIDisplayHelper.sp2px(getHostActivity(), 17)
                val textSize2 = QMUIDisplayHelper.sp2px(getHostActivity(), 17)
                setTextSize(textSize1, textSize2)
            }
            tabBuilder.setColor(Color.parseColor("#$color"), Color.parseColor("#" + color))
            setIndicator(
                ColorCircleDrawable(
                    color,
                    QMUIDisplayHelper.dp2px(getHostActivity(), 30),
                    QMUIDisplayHelper.dp2px(getHostActivity(), 3)
                )
            )
            reset()
            when (subDevice?.portNumber) {
                // Two ports use the localized left and right valve labels.
                2 -> {
                    tabBuilder.setText(TextManager.TextLookup.getText(I18nKey.CONTROLLER_VALVE_LEFT))
                    getHostActivity()
                    val tab1 = tabBuilder.build(getHostActivity())
                    tabBuilder.setText(TextManager.TextLookup.getText(I18nKey.CONTROLLER_VALVE_RIGHT))
                    getHostActivity()
                    val tab2 = tabBuilder.build(getHostActivity())
                    addTab(tab1)
                    addTab(tab2)
                }
                3 -> {
                    tabBuilder.setText("控制1阀")
                    getHostActivity()
                    val tab1 = tabBuilder.build(getHostActivity())
                    tabBuilder.setText("控制2阀")
                    getHostActivity()
                    val tab2 = tabBuilder.build(getHostActivity())
                    tabBuilder.setText("控制3阀")
                    getHostActivity()
                    val tab3 = tabBuilder.build(getHostActivity())
                    addTab(tab1)
                    addTab(tab2)
                    addTab(tab3)
                }
                4 -> {
                    tabBuilder.setText("控制1阀")
                    getHostActivity()
                    val tab1 = tabBuilder.build(getHostActivity())
                    tabBuilder.setText("控制2阀")
                    getHostActivity()
                    val tab2 = tabBuilder.build(getHostActivity())
                    tabBuilder.setText("控制3阀")
                    getHostActivity()
                    val tab3 = tabBuilder.build(getHostActivity())
                    tabBuilder.setText("控制4阀")
                    getHostActivity()
                    val tab4 = tabBuilder.build(getHostActivity())
                    addTab(tab1)
                    addTab(tab2)
                    addTab(tab3)
                    addTab(tab4)
                }
            }
        }.setupWithViewPager(vpPort, false)
    }

    /**
     * Uses the same BLE-gateway test as refreshBleConnection, so nothing is posted for other
     * gateways.
     */
    private fun stopBleScan() {
        if (mainDevice?.modelCode == 0 && subDevice != null) {
            val msg = EventMsg()
            msg.target = "BleService"
            msg.action = Action.BLE_EVENT_STOP_SCAN
            EventBus.getDefault().post(msg)
        }
    }

    /**
     * Re-reads devices and style and rebuilds the pager only when needed. For "abc_3" the result
     * is mid "abc", subAddr 3 and port 1. For "abc_3_2" the port is 2 and the pager opens at index
     * 1. Any other part count keeps the previous values, and a non-numeric address or port throws
     * NumberFormatException.
     */
    private fun loadDeviceArguments() {
        val id = requireArguments().getString("id")
        id?.takeIf { it.isNotEmpty() }?.let {
            val splits = it.split("_")
            if (splits.size == 2) {
                mid = splits[0]
                subAddr = splits[1].toInt()
                selectedPort = DEFAULT_INDEX + 1
            } else if (splits.size == 3) {
                mid = splits[0]
                subAddr = splits[1].toInt()
                selectedPort = splits[2].toInt()
            }

            mainDevice = Business.getMainDevice(mid)
            subDevice = Business.getSubDevice(mid, subAddr)
            // The sub device may have been removed since the last load; in that case the screen
            // closes.
            if (subDevice == null) {
                activity?.finish()
                return
            }
            // The set has two entries only when the old and new dids differ, including null
            // against a value. For example, "d1" then "d2" marks a replacement.
            if (setOf(lastDeviceDid, subDevice?.did).size == 2) {
                isReplacingDevice = true
            }
            lastDeviceDid = subDevice?.did
            mainDevice?.let { mDevice ->
                mainPanel = Business.getMainDevicePanel(arrayListOf(mDevice), mid)
                subPanel = Business.getSubDevicePanel(arrayListOf(mDevice), mid, subAddr, 1, 0)
                // Style format is "colour,alpha,url". For example, "FF0000,80,u" gives colour
                // FF0000, alpha 0x80 = 128 and background "u". A first field that is not six
                // characters long is ignored, and fields that are missing keep their earlier
                // values.
                subDevice?.style?.takeIf { it.isNotEmpty() }?.let { styleStr ->
                    val splitData = styleStr.split(",")
                    // 字体颜色
                    try {
                        if (splitData[0].length == 6) {
                            selectedColor = splitData[0]
                        }
                    } catch (e: IllegalArgumentException) {
                        Logger.debug(logTag, "字体颜色错误")
                    }
                    // 透明度
                    try {
                        if (splitData.size > 1) {
                            val alphaStr = splitData[1]
                            maskAlpha = alphaStr.toInt(16)
                        }
                    } catch (e: NumberFormatException) {
                        Logger.debug(logTag, "透明度值错误")
                    }
                    // 背景
                    if (splitData.size > 2) {
                        backgroundUrl = splitData[2]
                    }
                }
                // The device counts as online only when both the gateway panel and the sub device
                // panel report isTakeOn. An online device closes the connection dialog.
                if (mainPanel?.isTakeOn == true && subPanel?.isTakeOn == true) {
                    bleUtils?.dismissDialog()
                    if (backgroundUrl.isEmpty()) {
                        llContent.setBackgroundResource(com.lorrotor.homgar.R.drawable.shape_bg_device)
                    } else {
                        // Loads the background as a bitmap, applies maskAlpha, overlays the mask
                        // image and sets the result on llContent. The intermediate mask and alpha
                        // bitmaps are handed over together with the drawable.
                        Glide.with(this@BleControllerFragment)
                            .asBitmap()
                            .checkLoad(backgroundUrl)
                            .into(object : CustomTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    val newSrc = BitmapUtils.setBitmapAlpha(resource, maskAlpha)
                                    val maskBitmap = BitmapFactory.decodeResource(
                                        resources,
                                        com.lorrotor.homgar.R.mipmap.img_bg_mask
                                    )
                                    val mixedBitmap = BitmapUtils.overlayBitmap(newSrc, maskBitmap)
                                    TransformUtils.setBackgroundAndRecycle(
                                        llContent,
                                        BitmapDrawable(resources, mixedBitmap),
                                        maskBitmap,
                                        newSrc
                                    )
                                }

                                override fun onLoadCleared(placeholder: Drawable?) {
                                }
                            })
                    }
                } else {
                    llContent.setBackgroundResource(com.lorrotor.homgar.R.mipmap.shape_bg_wifi_socket_offline)
                }
                // Title and background are refreshed on every call, before the unchanged-state
                // check below.
                tvTitle.text = subDevice?.displayName

                // Rebuilding the adapter recreates every port page, so it is skipped when port
                // count, style and both online states match the last build.
                if (subDevice?.portNumber == lastPortNumber
                    && subDevice?.style.orEmpty() == lastStyle
                    && subPanel?.isTakeOn == subPanelOn && mainPanel?.isTakeOn == mainPanelOn
                ) {
                    return
                }
                // A null port count is stored as 1.
                lastPortNumber = subDevice?.portNumber ?: DEFAULT_INDEX + 1
                lastStyle = subDevice?.style.orEmpty()
                subPanelOn = subPanel?.isTakeOn == true
                mainPanelOn = mainPanel?.isTakeOn == true
                // A single port needs no tabs. With more ports, tabs show the style colour when
                // online and grey CCCCCC when offline.
                when (subDevice?.portNumber) {
                    1 -> {
                        tabsPort.visibility = View.GONE
                    }
                    else -> {
                        tabsPort.visibility = View.VISIBLE
                        if (subPanelOn && mainPanelOn) {
                            setupTabs(selectedColor)
                        } else {
                            setupTabs(defaultColor)
                        }
                    }
                }
                val tempList = ArrayList<Fragment>()
                // One page per port, numbered from 1 in the "port" argument. isSupportFlow picks
                // the flow-capable page type. A null port count creates no pages.
                repeat(subDevice?.portNumber ?: 0) { portInedx ->
                    val bundle = Bundle()
                    bundle.putString("MID", mid)
                    bundle.putInt("addr", subAddr)
                    bundle.putInt("port", portInedx + 1)
                    if (subDevice?.isSupportFlow == true) {
                        val fragment = BleControllerPortFragment()
                        fragment.arguments = bundle
                        tempList.add(fragment)
                    } else {
                        val fragment = BleTiControllerPortFragment()
                        fragment.arguments = bundle
                        tempList.add(fragment)
                    }
                }
                vpPort.adapter = PageFragmentAdapter(tempList, childFragmentManager)
                vpPort.setCurrentItem(selectedPort - 1, false)
            } ?: run {
                activity?.finish()
            }
        }
    }

    /**
     * Reads the ignored version stored for this sub device's sid, using "" when the sid is missing
     * or empty. Does nothing while a dialog is already showing. Code 1 offers an optional upgrade
     * unless the user already ignored this exact version. Code 2 shows a non-cancelable dialog
     * whose other button exits the upgrade. Other codes show nothing.
     */
    override fun onUpgradeRemind(code: Int, ver: String) {
        val versionUtils = VersionUtils()
        // The sid is passed to NotifyIgnoreListener as a Ref.ObjectRef holder rather than a plain
        // string.
        val sid = Ref.ObjectRef<String?>()
        sid.element = ""
        subDevice?.let {
            if (it.sid?.isNotEmpty() == true) {
                sid.element = it.sid
            }
        }
        val newVersion = versionUtils.getSubDeviceIgnoreVer(sid.element ?: "")
        if (hintDialog?.isShowing == true) return
        if (code == 1) {
            // For example, if "1.2" was ignored earlier and ver is "1.2", no dialog appears; a
            // newer ver shows it again.
            if (ver != newVersion) {
                val builder: HintDialog.DialogBuilder = HintDialog.DialogBuilder(getHostActivity())
                builder.dialog.setCancelable(false)
                builder.setContent(TextManager.TextLookup.getText(I18nKey.DEVICE_UPGRADE_REMIND_IGNORE_HINT))
                builder.setConfirmListener(
                    TextManager.TextLookup.getText(I18nKey.BUTTON_CONFIRM_TEXT),
                    NotifyConfirmListener(this)
                )
                builder.setCancelListener(
                    TextManager.TextLookup.getText(I18nKey.BUTTON_IGNORE),
                    NotifyIgnoreListener(this, versionUtils, sid, ver)
                )

                hintDialog = builder.create()
                hintDialog?.show()
            }
        } else if (code == 2) {
            // Set before showing, so onResume can restore this forced dialog if it is dismissed
            // before the upgrade opens.
            upgradeHintShown = true
            val builder: HintDialog.DialogBuilder = HintDialog.DialogBuilder(getHostActivity())
            builder.dialog.setCancelable(false)
            builder.setContent(TextManager.TextLookup.getText(I18nKey.DEVICE_UPGRADE_REMIND_HINT))
            builder.setConfirmListener(
                TextManager.TextLookup.getText(I18nKey.BUTTON_CONFIRM_TEXT),
                NotifyConfirmListener(this)
            )
            builder.setCancelListener(
                TextManager.TextLookup.getText(I18nKey.BUTTON_EXIT_UPGRADE),
                UpgradeExitListener(this)
            )
            hintDialog = builder.create()
            hintDialog?.show()
        }
    }

    /**
     * Builds the same two dialogs as onUpgradeRemind, but does not return early while a dialog is
     * showing, so hintDialog is replaced by the new one.
     */
    override fun onUpgradeNotify(code: Int, ver: String) {
        val versionUtils = VersionUtils()
        val sid = Ref.ObjectRef<String?>()
        sid.element = ""
        subDevice?.let {
            if (it.sid?.isNotEmpty() == true) {
                sid.element = it.sid
            }
        }
        val newVersion = versionUtils.getSubDeviceIgnoreVer(sid.element ?: "")
        if (code == 1) {
            if (ver != newVersion) {
                val builder: HintDialog.DialogBuilder = HintDialog.DialogBuilder(getHostActivity())
                builder.dialog.setCancelable(false)
                builder.setContent(TextManager.TextLookup.getText(I18nKey.DEVICE_UPGRADE_REMIND_IGNORE_HINT))
                builder.setConfirmListener(
                    TextManager.TextLookup.getText(I18nKey.BUTTON_CONFIRM_TEXT),
                    NotifyConfirmListener(this)
                )
                builder.setCancelListener(
                    TextManager.TextLookup.getText(I18nKey.BUTTON_IGNORE),
                    NotifyIgnoreListener(this, versionUtils, sid, ver)
                )

                hintDialog = builder.create()
                hintDialog?.show()
            }
        } else if (code == 2) {
            upgradeHintShown = true
            val builder: HintDialog.DialogBuilder = HintDialog.DialogBuilder(getHostActivity())
            builder.dialog.setCancelable(false)
            builder.setContent(TextManager.TextLookup.getText(I18nKey.DEVICE_UPGRADE_REMIND_HINT))
            builder.setConfirmListener(
                TextManager.TextLookup.getText(I18nKey.BUTTON_CONFIRM_TEXT),
                NotifyConfirmListener(this)
            )
            builder.setCancelListener(
                TextManager.TextLookup.getText(I18nKey.BUTTON_EXIT_UPGRADE),
                UpgradeExitListener(this)
            )
            hintDialog = builder.create()
            hintDialog?.show()
        }
    }

    /**
     * Starts the add-sub-device flow at its first step, with resetDevice 1 so the existing did is
     * reused. The call throws when steps is empty. A modelCode 0 gateway gets the BLE step screen.
     * Others get the generic step screen, which also needs MID and iot_id.
     */
    override fun onAddSubDeviceConfig(addDeviceConfigBean: AddDeviceConfigBean) {
        val subDeviceStep = addDeviceConfigBean.steps[0]
        val mDevice = Business.getMainDevice(mid) ?: return
        val bundle = Bundle()
        bundle.putInt("add_device_branch", 1)
        bundle.putParcelable("add_device_step", subDeviceStep)
        bundle.putParcelable("add_device_config", addDeviceConfigBean)
        bundle.putString("device_id", subDevice?.did)
        bundle.putInt("resetDevice", 1)
        val clazz = if (mDevice.modelCode == 0) {
            AddSubBleDeviceStepFragment::class.java
        } else {
            bundle.putString("MID", mDevice.mid)
            bundle.putString("iot_id", mDevice.iotId)
            AddSubDeviceStepFragment::class.java
        }
        val intent = QMUIFragmentActivity.intentOf(
            getHostActivity(),
            SmartConfigActivity::class.java,
            clazz,
            bundle
        )
        startActivity(intent)
        // Keeps onDestroy from disconnecting while the add flow replaces this device.
        isReplacingDevice = true
    }

    /**
     * Runs on the main thread, so the view updates below are allowed. Messages with mode "multi"
     * are broadcasts. Other messages are handled only when their target equals this sub device's
     * did. The timer's UPDATE_WORK_TIME broadcast falls into the empty else branch here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (msg.mode == "multi") {
            when (msg.action) {
                // Status and home updates may change online state, style or port count, so the
                // full load runs again.
                Action.UPDATE_STATUS_CHANGE, Action.UPDATE_STATUS_COMPLETE -> {
                    loadDeviceArguments()
                }
                Action.UPDATE_HOME_FRAGMENT -> {
                    loadDeviceArguments()
                }
                Action.BLE_RECEIVER_DISCONNECTED_DEVICE_SUC -> {
                    val did = msg.data1 as String
                    Logger.debug(logTag, "BleControllerFragment BLE_RECEIVER_DISCONNECTED_DEVICE_SUC did=$did,device=${subDevice?.did}")
                    // Reconnects only when the device that disconnected is this screen's sub
                    // device.
                    if (subDevice?.did ?: null == did) {
                        refreshBleConnection()
                    }
                }
                // A Bluetooth state change retries the connection only while the connection dialog
                // is on screen.
                Action.BLE_RECEIVER_BLUETOOTH_STATE -> {
                    val bluetoothManager = bleUtils
                    if (null != bluetoothManager && bluetoothManager.isDialogShowing()) {
                        refreshBleConnection()
                    }
                }
                else -> {}
            }
        } else if (null != subDevice?.did && msg.target == subDevice?.did) {
            when (msg.action) {
                // After a successful BLE init, firmware update info is queried unless an upgrade
                // has already opened, so no reminder interrupts a running upgrade.
                Action.BLE_RECEIVER_INIT_DEVICE_SUC -> {
                    val flag = upgradeStarted
                    if (!flag) {
                        // query the sub device's firmware update state
                        val mvpPresenter = mPresenter
                        val sDevice = Business.getSubDevice(mid, subAddr)
                        if (sDevice == null) {
                            mvpPresenter.mView?.showError(TextManager.TextLookup.getText(I18nKey.UNKNOWN_ERROR))
                        } else {
                            mvpPresenter.client.getSubDeviceSoftUpdate(sDevice.sid).configuration()
                                .`as`(mvpPresenter.mView!!.bindLifecycle())
                                .subscribe(UpdateInfoConsumer(mvpPresenter, 3), ErrorCallback(mvpPresenter, 7))
                        }
                    }
                    loadDeviceArguments()
                }
                // Clearing upgradeHintShown stops onResume from showing the forced dialog again
                // once the upgrade has opened.
                Action.BLE_RECEIVER_UPGRADE_OPEN -> {
                    upgradeHintShown = false
                    upgradeStarted = true
                }
                else -> {}
            }
        }
    }

    /**
     * Ignores type and value and shows a centered success toast only while the app has at least
     * one activity and the text is not empty. The previous toast held in ToastUtils is cancelled
     * first, so toasts replace each other instead of queuing.
     */
    override fun onSettingsUpdated(type: Int?, value: Int?) {
        val doMsg = TextManager.TextLookup.getText(I18nKey.SUBDEVICE_SETTINGS_DO_UPDATE_SUC)
        val showToast = HomgarApp.getInstance().activityCount > 0 && doMsg.isNotEmpty()
        if (showToast) {
            ToastUtils.currentToast?.cancel()
            val toast = Toast.makeText(HomgarApp.getContext(), doMsg, Toast.LENGTH_LONG)
            ToastUtils.currentToast = toast
            toast?.setGravity(Gravity.CENTER, 0, 0)
            ToastUtils.currentToast?.show()
        }
    }

    /**
     * Parses the id the same way loadDeviceArguments does, but runs before any view exists, so it
     * sets only fields and panels and closes the activity when either device is missing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The timer starts before the argument checks, so it runs even when the activity is closed
        // below; onDestroy stops it.
        timerThread.start()
        val id = requireArguments().getString("id")
        id?.takeIf { it.isNotEmpty() }?.let {
            val splits = it.split("_")
            if (splits.size == 2) {
                mid = splits[0]
                subAddr = splits[1].toInt()
                selectedPort = DEFAULT_INDEX + 1
            } else if (splits.size == 3) {
                mid = splits[0]
                subAddr = splits[1].toInt()
                selectedPort = splits[2].toInt()
            }
            Logger.debug(logTag, "BleControllerFragment subDevice MID=$mid")

            mainDevice = Business.getMainDevice(mid)
            subDevice = Business.getSubDevice(mid, subAddr)

            if (subDevice != null) {
                // Setting lastDeviceDid here means the first loadDeviceArguments sees no change of
                // did and does not mark a replacement.
                lastDeviceDid = subDevice?.did
                mainDevice?.let { mDevice ->
                    mainPanel = Business.getMainDevicePanel(arrayListOf(mDevice), mid)
                    subPanel = Business.getSubDevicePanel(arrayListOf(mDevice), mid, subAddr, 1, 0)
                } ?: run {
                    activity?.finish()
                    return
                }
            } else {
                activity?.finish()
                return
            }
            Logger.debug(logTag, "BleControllerFragment subDevice mac=${subDevice?.mac}")
            Business.clearLastOperateTime(mid, subDevice?.sid)
        }
    }

    /**
     * Stops the timer and any scan. Unless a device replacement is in progress, it disconnects the
     * sub device for a modelCode 0 gateway, or otherwise the last known did, and then closes the
     * connection dialog.
     */
    override fun onDestroy() {
        super.onDestroy()
        timerThread.interrupt()
        stopBleScan()
        Logger.debug(logTag, "$this, onDestroy isReplaceDevice=$isReplacingDevice")
        if (!isReplacingDevice) {
            if (mainDevice?.modelCode == 0 && subDevice != null) {
                Logger.debug(logTag, "BleControllerFragment disconnect device did=${subDevice?.did}")
                val msg: EventMsg = EventMsg()
                msg.target = "BleService"
                msg.action = Action.BLE_EVENT_DISCONNECT_DEVICE
                msg.data1 = subDevice?.did
                // data2 carries 10 when the sub device panel is online and 0 otherwise.
                msg.data2 = if (subPanel?.isTakeOn == true) {
                    10
                } else {
                    0
                }
                EventBus.getDefault().post(msg)
            } else if (lastDeviceDid?.isNotEmpty() == true) {
                Logger.debug(logTag, "BleControllerFragment disconnect device lastDeviceDid=$lastDeviceDid")
                val msg: EventMsg = EventMsg()
                msg.target = "BleService"
                msg.action = Action.BLE_EVENT_DISCONNECT_DEVICE
                msg.data1 = lastDeviceDid
                EventBus.getDefault().post(msg)
            }
        }
        bleUtils?.dismissDialog()
    }

    /**
     * Resets the presenter's view and isReplacingDevice, because a re-add flow that returns here
     * has ended, and then reloads. The forced upgrade dialog is shown again only if it exists, is
     * hidden and the upgrade has not opened.
     */
    override fun onResume() {
        super.onResume()
        mPresenter.mView = this
        isReplacingDevice = false
        loadDeviceArguments()

        if (upgradeHintShown && !upgradeStarted && hintDialog?.isShowing == false) {
            hintDialog?.show()
        }
    }

    override fun getLayoutId(): Int {
        return com.lorrotor.homgar.R.layout.fragment_controller
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * Wakes about every 250 ms and broadcasts UPDATE_WORK_TIME with mode "multi". The own
     * isInterrupt flag ends the loop even if the interrupt lands between sleeps, and
     * super.interrupt wakes a sleeping thread so the catch breaks out.
     */
    private inner class UpdateTimerThread : Thread() {
        private var isInterrupt = false

        override fun interrupt() {
            isInterrupt = true
            super.interrupt()
        }

        override fun run() {
            super.run()
            while (!isInterrupt) {
                try {
                    // sleep 250毫秒
                    sleep(250)
                    val msg = EventMsg()
                    msg.mode = "multi"
                    msg.action = Action.UPDATE_WORK_TIME
                    EventBus.getDefault().post(msg)
                } catch (e: InterruptedException) {
                    Logger.debug(logTag, "isInterrupt")
                    break
                }
            }
        }
    }
}
