/*
 * Shows the add-device picker: five tabs over grids of product models, plus an auto-search panel
 * that scans for nearby Bluetooth devices. Tapping a model passes its code to
 * ProductGroupPresenter. Each config that reaches the AddDeviceView callback onAddDeviceConfig is
 * routed to a fragment hosted in SmartConfigActivity, chosen by device kind and by the flag of its
 * first step. Auto search talks to BleService only through EventBus messages: startAutoSearch asks
 * about the Bluetooth state, and dealEvent reacts to the answers. Once scanning starts, dealEvent
 * runs a 90-second AutoSearchThread and fills four preview slots with found devices. The
 * autoSearching flag and the visibility of lyAutoSearch together gate the BLE messages, and
 * stopScanning clears the flag, cancels the timer and stops the scan.
 */
package com.lorrotor.homgar.ui.fragment.addDevice

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TabHost
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.constant.ProductModel.DeviceModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.service.BleService
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoMainFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApWifiFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceConnectionChooseFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceScanCodeHintFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceWifiFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubBleDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddWiredMainDeviceFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.ChooseMainDeviceFragment
import com.lorrotor.homgar.ui.widget.CompactGridView
import com.lorrotor.homgar.ui.widget.HGImageButton
import com.lorrotor.homgar.ui.widget.dialog.BleDeviceAddTypeDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import app.dialog.CommonUtils
import app.dialog.MiscUtils
import app.device.ProductGroupPresenter
import app.device.TaggedCallbackAdapter
import app.device.mvp.AddDeviceView
import text.StringKey
import app.text.TextManager
import app.ui.adapter.DeviceGridAdapter
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt
import permission.PermissionHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.ui.ClickBinder
import theme.ThemeColors

/**
 * Fragment acting as the AddDeviceView of the presenter it creates in initView. View fields are
 * looked up in initView and used with !! afterwards, so initView must run before initData and
 * before any click or event handler.
 */
class ChooseAllDeviceFragment : BaseMvpFragment<ProductGroupPresenter?>(), AddDeviceView {
    private var btnBack: ImageButton? = null
    private var tvTitle: TextView? = null
    private var btnScan: HGImageButton? = null
    private var tabHost: TabHost? = null
    @JvmField var gvMainDevice: CompactGridView? = null
    @JvmField var gvSubDevice: CompactGridView? = null
    @JvmField var gvCtrlDevice: CompactGridView? = null
    @JvmField var gvSensorDevice: CompactGridView? = null
    @JvmField var gvOthersDevice: CompactGridView? = null
    private var svAddManually: NestedScrollView? = null
    private var btnAuto: HGImageButton? = null
    @JvmField var lyAutoSearch: LinearLayout? = null
    private var lyBluetooth: LinearLayout? = null
    private var lyAutoSearchHint: LinearLayout? = null
    private var lyAutoSearchDevice: RelativeLayout? = null
    private var lySearchFail: LinearLayout? = null
    private var tvAutoSearchHint: TextView? = null
    private var tvBluetooth: TextView? = null
    private var tvAddManually: TextView? = null
    private var tvSearchFail: TextView? = null
    private var tvDeviceHint: TextView? = null
    private var ivDevice1: ImageView? = null
    private var ivDevice2: ImageView? = null
    private var ivDevice3: ImageView? = null
    private var ivDevice4: ImageView? = null
    private var ivDeviceMore: ImageView? = null
    private var ivAutoSearch: ImageView? = null
    private var btnAutoAdd: ImageView? = null
    /**
     * Endless spin for ivAutoSearch, built in initView and restarted by startAutoSearch.
     */
    private var autoSearchAnimation: RotateAnimation? = null
    /**
     * Timeout timer for the current scan, null when none runs. Every place that replaces or drops
     * it interrupts the old one first, so a stale timer never fires its callback.
     */
    private var autoSearchThread: AutoSearchThread? = null

    /**
     * Backing lists for the grids. Click handlers index into them with the adapter position, so
     * each list must stay the one handed to the matching DeviceGridAdapter.
     */
    private var mainDeviceList: ArrayList<DeviceModel> = ArrayList<DeviceModel>()

    /**
     * Union of the ctrl, sensor and others lists, filled in initView and shown under the main grid
     * on the All tab.
     */
    private var subDeviceList: ArrayList<DeviceModel> = ArrayList<DeviceModel>()

    private var ctrlDeviceList: ArrayList<DeviceModel> = ArrayList<DeviceModel>()

    private var sensorDeviceList: ArrayList<DeviceModel> = ArrayList<DeviceModel>()

    private var othersDeviceList: ArrayList<DeviceModel> = ArrayList<DeviceModel>()

    private var btnRetry: Button? = null

    /**
     * True while a search is meant to run, and dealEvent drops BLE messages when it is false. It
     * starts true, and initView leaves the panel visible, so the first onResume launches a search.
     */
    private var autoSearching: Boolean = true


    /**
     * Devices found in the current search, unique by Bluetooth address. startAutoSearch clears it,
     * and this same list object is posted to whoever asks with BLE_RECEIVER_ALL_FOUND_DEVICE.
     */
    val foundDevices: ArrayList<BleDeviceInfo?> = ArrayList<BleDeviceInfo?>()

    override fun getLayoutId2(): Int {
        return R.layout.fragment_select_all_device
    }

    /**
     * The back key stops the scan before leaving and is consumed. Any other key returns false so
     * it passes on.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.stopScanning()
            popBackStack()
            return true
        }

        return false
    }

    /**
     * Turns a product group config into the first add step. The group is looked up by groupCode
     * and the bean is copied with the group's model fields. A null code, an unknown group, empty
     * steps or an unknown model code each end the call with no visible effect. Main devices map
     * the first step's flag to a fragment. Sub devices are added either straight over Bluetooth or
     * through one of the user's gateways that match the model.
     */
    override fun onAddDeviceConfig(addDeviceConfigBean: AddDeviceConfigBean) {
        val code = addDeviceConfigBean.groupCode
        if (code == null) {
            return
        }
        val groupModel: ProductModel.DeviceModel = GlobalModelUtils.findModelByCode(code) ?: return

        // copy leaves the incoming bean untouched, and the shadowing name makes every later use
        // see the filled-in copy.
        var addDeviceConfigBean = addDeviceConfigBean.copy(
            modelCode = groupModel.modelCode,
            model = groupModel.model,
            displayModel = groupModel.displayModel,
            otherModelCode = groupModel.modelCodeArrayStr
        )

        if (addDeviceConfigBean.steps.isEmpty()){
            return
        }

        // Looked up by the copied modelCode, which is the group's, to learn whether the model is a
        // main device.
        val model = GlobalModelUtils.findModelByModelCode(addDeviceConfigBean.modelCode)
        // Only the first step decides the route; the bean carries the rest.
        val d=addDeviceConfigBean.steps[0]

        if (model == null){
            return
        }

        if (model.isMainDevice) {
            // Each known flag names the fragment that starts the flow. Any other flag gives null,
            // and then nothing happens, including no hiding of the panel.
            val dest: Any? = when (d.flag) {
                "normal" -> AddMainDeviceStepFragment::class.java
                "bluetooth_normal" -> AddSubBleDeviceStepFragment::class.java
                "smart_config" -> AddMainDeviceFragment::class.java
                "wifi" -> AddMainDeviceWifiFragment::class.java
                "ap_config" -> AddMainDeviceApFragment::class.java
                "ap_wifi" -> AddMainDeviceApWifiFragment::class.java
                "lan_wifi_select" -> AddMainDeviceConnectionChooseFragment::class.java
                "scan_select" -> AddMainDeviceScanCodeHintFragment::class.java
                "scan_config" -> AddWiredMainDeviceFragment::class.java
                else -> null
            }
            if (dest != null) {
                var target = dest as Class<out QMUIFragment>
                // The arguments carry branch 1, the step and the config. need_filter is set only
                // on this main-device path.
                val data = CommonUtils.createIntBundle("add_device_branch", 1)
                CommonUtils.putStepAndConfig(d, data, "add_device_step", "add_device_config",
                    addDeviceConfigBean
                )
                data.putBoolean("need_filter", true)
                this.startActivity(
                    QMUIFragmentActivity.intentOf(
                        appContext, SmartConfigActivity::class.java,
                        target, data
                    )
                )

                // Hiding the panel also stops the scan, so it does not keep running behind the
                // next screen.
                this.hideAutoSearchPanel()
            }
        } else {
            when (d.flag) {
                "bluetooth_normal" -> {
                    try {
                        //子设备描述，添加直连蓝牙设备
                        val data = Bundle()
                        data.putInt("add_device_branch", 1)
                        data.putInt("add_device_step", d.step)
                        data.putParcelable("add_device_config", addDeviceConfigBean)
                        // Works on a copy of the user's device list, cut down to the gateways that
                        // can host this model, so Business.deviceList itself is not shrunk.
                        val mainDeviceList =
                            Business.deviceList.clone() as ArrayList<MainDevice>
                        var i = 0
                        // The index moves only when an entry is kept, because removeAt shifts the
                        // rest down. With [A, B, C] and A not matching, A is removed, B moves to
                        // index 0 and is checked next.
                        while (i < mainDeviceList.size) {
                            if (!GlobalModelUtils.isDeviceMatch(mainDeviceList[i], model)) {
                                mainDeviceList.removeAt(i)
                            } else {
                                i++
                            }
                        }
                        // With no matching gateway the user is not asked, and the direct Bluetooth
                        // flow opens at once.
                        if (mainDeviceList.isEmpty()) {
                            this.startActivity(
                                QMUIFragmentActivity.intentOf(
                                    appContext, SmartConfigActivity::class.java,
                                    AddSubBleDeviceStepFragment::class.java, data
                                )
                            )
                        } else {
                            val config = BleDeviceAddTypeDialog.DialogBuilder(
                                this.appContext
                            )
                            // Choice 1 opens the direct Bluetooth flow with data. Choice 2 adds
                            // the device through a gateway. Other values do nothing.
                            config.setSelectListener { index: Int ->
                                if (index == 1) {
                                    startActivity(
                                        QMUIFragmentActivity.intentOf(
                                            appContext, SmartConfigActivity::class.java,
                                            AddSubBleDeviceStepFragment::class.java, data
                                        )
                                    )
                                } else if (index == 2) {
                                    // A single gateway is used directly after checking that it is
                                    // enabled and its panel is online. With several, the user
                                    // picks one in ChooseMainDeviceFragment.
                                    if (mainDeviceList.size == 1) {
                                        val mainDevice = mainDeviceList[0]
                                        if (mainDevice.enabled == 0) {
                                            UtilityHelper.dispatchResult(
                                                TextManager, StringKey.GATEWAY_DISABLE_HINT
                                            )
                                        } else {
                                            // The gateway's panel, found by its MID. A missing
                                            // panel counts as offline, the same as isTakeOn being
                                            // false.
                                            val panel =
                                                Business.getMainDevicePanel(
                                                    mainDeviceList, mainDevice.mid
                                                )
                                            if (panel == null || !panel.isTakeOn) {
                                                UtilityHelper.dispatchResult(
                                                    TextManager, StringKey.DEVICE_OFFLINE
                                                )
                                            } else {
                                                // MID and iot_id tell the sub-device step which
                                                // gateway to use. They go into the same bundle that
                                                // the listener captured.
                                                data.putString("MID", mainDevice.mid)
                                                data.putString("iot_id", mainDevice.iotId)
                                                startActivity(
                                                    QMUIFragmentActivity.intentOf(
                                                        appContext, SmartConfigActivity::class.java,
                                                        AddSubDeviceStepFragment::class.java, data
                                                    )
                                                )
                                            }
                                        }
                                    } else {
                                        // A fresh bundle with branch, step and config only,
                                        // because the gateway is picked on the next screen.
                                        val data1 = Bundle()
                                        data1.putInt("add_device_branch", 1)
                                        data1.putInt("add_device_step", d.step)
                                        data1.putParcelable("add_device_config", addDeviceConfigBean)
                                        startActivity(
                                            QMUIFragmentActivity.intentOf(
                                                appContext, SmartConfigActivity::class.java,
                                                ChooseMainDeviceFragment::class.java, data1
                                            )
                                        )
                                    }
                                }
                            }

                            config.dialog.show()
                        }

                        QMUIFragmentActivity.intentOf(
                            this.appContext, SmartConfigActivity::class.java,
                            AddSubBleDeviceStepFragment::class.java, data
                        )
                        // Runs right after the dialog is shown, not after a choice, so the panel
                        // closes and scanning stops whatever the user picks.
                        this.hideAutoSearchPanel()
                    } catch (e: IndexOutOfBoundsException) {
                        // An IndexOutOfBoundsException anywhere in this branch is printed, and the
                        // rest of the branch is skipped.
                        e.printStackTrace()
                    }
                }

                "normal" -> {
                    //子设备无蓝牙配置，添加网关设备
                    val mainDevices2 =
                        Business.deviceList.clone() as ArrayList<MainDevice>
                    var i = 0
                    // The same in-place filter as in the Bluetooth branch, keeping only the
                    // gateways that match the model.
                    while (i < mainDevices2.size) {
                        if (!GlobalModelUtils.isDeviceMatch(
                                mainDevices2[i], model
                            )
                        ) {
                            mainDevices2.removeAt(i)
                        } else {
                            i++
                        }
                    }

                    // With no gateway, a hint says one is needed. Confirming switches to tab 1,
                    // which is the Gateway tab in the order built by initView.
                    if (mainDevices2.isEmpty()) {
                        val dialogBuilder = HintDialog.DialogBuilder(
                            this.appContext
                        )
                        MiscUtils.showHintDialog(
                            TextManager,
                            StringKey.ADD_CHILD_NO_GATEWAY_HINT,
                            dialogBuilder
                        )
                        dialogBuilder.setConfirmListener(
                            TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)
                        ) { dialog: HintDialog ->
                            dialog.dismiss()
                            tabHost!!.setCurrentTab(1)
                        }
                        dialogBuilder.fitHintGravity(false).show()
                    } else if (mainDevices2.size == 1) {
                        // One gateway: a hint is shown and the call returns if it is disabled or
                        // its panel is offline. Otherwise the sub-device steps open bound to that
                        // gateway.
                        val mainDevice = mainDevices2[0]
                        //非多网关添加，
                        if (mainDevice.enabled == 0) {
                            UtilityHelper.dispatchResult(
                                TextManager, StringKey.GATEWAY_DISABLE_HINT
                            )
                            return
                        }
                        val mainPanel =
                            Business.getMainDevicePanel(
                                mainDevices2, mainDevice.mid
                            )
                        if (mainPanel == null || !mainPanel.isTakeOn) {
                            UtilityHelper.dispatchResult(
                                TextManager, StringKey.DEVICE_OFFLINE
                            )
                            return
                        }

                        try {
                            val data = Bundle()
                            data.putInt("add_device_branch", 1)
                            data.putInt("add_device_step", d.step)
                            data.putParcelable("add_device_config", addDeviceConfigBean)
                            data.putString("MID", mainDevice.mid)
                            data.putString("iot_id", mainDevice.iotId)
                            this.startActivity(
                                QMUIFragmentActivity.intentOf(
                                    appContext, SmartConfigActivity::class.java, AddSubDeviceStepFragment::class.java, data
                                )
                            )

                            this.hideAutoSearchPanel()
                        } catch (e: IndexOutOfBoundsException) {
                            e.printStackTrace()
                        }
                    } else {
                        // Several gateways: the user picks one first.
                        val data1 = CommonUtils.createIntBundle("add_device_branch", 1)
                        CommonUtils.putStepAndConfig(
                            d,
                            data1,
                            "add_device_step",
                            "add_device_config",
                            addDeviceConfigBean
                        )
                        this.startActivity(
                            QMUIFragmentActivity.intentOf(
                                appContext, SmartConfigActivity::class.java,
                                ChooseMainDeviceFragment::class.java, data1
                            )
                        )
                        this.hideAutoSearchPanel()
                    }
                }

                else -> {
                }
            }
        }
    }

    /**
     * Builds a tab label by inflating item_tab without a parent and setting its tvTabName text. It
     * never returns null despite the nullable return type.
     */
    fun createTabIndicator(content: String?): RelativeLayout? {
        val view =
            LayoutInflater.from(appContext).inflate(R.layout.item_tab, null) as RelativeLayout
        val textView = view.findViewById<View>(R.id.tvTabName) as TextView
        textView.text = content
        return view
    }

    /**
     * Wires the listeners to the views found in initView.
     */
    override fun initData() {
        ClickBinder.setOnClick(btnBack!!) {
            this.stopScanning()
            popBackStack()
        }

        //扫一扫
        ClickBinder.setOnClick(btnScan!!) {
            val addScanCodeFragment = AddDeviceScanCodeHintFragment()
            var data=Bundle()
            addScanCodeFragment.arguments = data
            startFragment(addScanCodeFragment)
            hideAutoSearchPanel()
        }

        // Only the grids belonging to the selected tab stay visible
        tabHost!!.setOnTabChangedListener(object : TabHost.OnTabChangeListener {
            override fun onTabChanged(tabId: String?) {
                // Positions follow the addTab order in initView. Position 0 (All) shows the main
                // and sub grids, 1 (Gateway) only the main grid, and 2 to 4 one category grid
                // each.
                var position = tabHost!!.getCurrentTab()
                if (position == 0) {
                    gvMainDevice!!.visibility = View.VISIBLE
                    gvSubDevice!!.visibility = View.VISIBLE
                    gvCtrlDevice!!.visibility = View.GONE
                    gvSensorDevice!!.visibility = View.GONE
                    gvOthersDevice!!.visibility = View.GONE
                } else if (position == 1) {
                    gvMainDevice!!.visibility = View.VISIBLE
                    gvSubDevice!!.visibility = View.GONE
                    gvCtrlDevice!!.visibility = View.GONE
                    gvSensorDevice!!.visibility = View.GONE
                    gvOthersDevice!!.visibility = View.GONE
                } else if (position == 2) {
                    gvMainDevice!!.visibility = View.GONE
                    gvSubDevice!!.visibility = View.GONE
                    gvCtrlDevice!!.visibility = View.VISIBLE
                    gvSensorDevice!!.visibility = View.GONE
                    gvOthersDevice!!.visibility = View.GONE
                } else if (position == 3) {
                    gvMainDevice!!.visibility = View.GONE
                    gvSubDevice!!.visibility = View.GONE
                    gvCtrlDevice!!.visibility = View.GONE
                    gvSensorDevice!!.visibility = View.VISIBLE
                    gvOthersDevice!!.visibility = View.GONE
                } else if (position == 4) {
                    gvMainDevice!!.visibility = View.GONE
                    gvSubDevice!!.visibility = View.GONE
                    gvCtrlDevice!!.visibility = View.GONE
                    gvSensorDevice!!.visibility = View.GONE
                    gvOthersDevice!!.visibility = View.VISIBLE
                }
            }
        })
        // position indexes the list given to this grid's adapter. selectModel then asks the
        // presenter for that model's product groups.
        ClickBinder.setOnItemClick(gvMainDevice!!) { _, _, position, _ ->
            val m = mainDeviceList[position]
            selectModel(m)
        }

        ClickBinder.setOnItemClick(gvSubDevice!!) { _, _, position, _ ->
            val m = subDeviceList[position]
            selectModel(m)
        }

        ClickBinder.setOnItemClick(gvCtrlDevice!!) { _, _, position, _ ->
            val m = ctrlDeviceList[position]
            selectModel(m)
        }

        ClickBinder.setOnItemClick(gvSensorDevice!!) { _, _, position, _ ->
            val m = sensorDeviceList[position]
            selectModel(m)
        }

        ClickBinder.setOnItemClick(gvOthersDevice!!) { _, _, position, _ ->
            val m = othersDeviceList[position]
            selectModel(m)
        }

        //自动配对
        ClickBinder.setOnClick(btnAuto!!) {
            //查找设备
            if (lyAutoSearch!!.visibility == View.GONE) {
                lyAutoSearch!!.visibility = View.VISIBLE
                this.startAutoSearch()
            } else {
                this.hideAutoSearchPanel()
            }
        }

        //添加设备
        ClickBinder.setOnClick(btnAutoAdd!!) { view ->
            val data = ViewUtilsKt.createEmptyBundle(view, "view")
            data.putString("target", fragmentTag)
            val addAutoMainFragment = AddAutoMainFragment()
            addAutoMainFragment.arguments = data
            startFragment(addAutoMainFragment)
        }

        //开启蓝牙
        ClickBinder.setOnClick(lyBluetooth!!) {
            // Asks BleService about Bluetooth with data1 true. When a BLE_RECEIVER_BLUETOOTH_STATE
            // message arrives, dealEvent hides this prompt and requests the scan.
            val msg = EventMsg()
            msg.setTarget("BleService")
            msg.setAction(Action.BLE_EVENT_BLUETOOTH_STATE)
            msg.setData1(true)
            EventBus.getDefault().post(msg)
        }

        // Retry swaps the failure panel back for the hint and starts over. autoSearching is false
        // after a timeout, and startAutoSearch sets it again.
        ClickBinder.setOnClick(btnRetry!!) {
            lyAutoSearchHint!!.visibility = View.VISIBLE
            lySearchFail!!.visibility = View.GONE
            startAutoSearch()
        }

        svAddManually!!.setOnScrollChangeListener(TaggedCallbackAdapter(this, 11))
    }

    /**
     * A model without a code is ignored. Otherwise the presenter loads the product groups for that
     * code.
     */
    private fun selectModel(m: DeviceModel) {
        val code = m.code?:return
        presenter!!.loadProductGroups(code)
    }

    /**
     * Creates the presenter, looks up every view, builds the tabs and grid data, and starts the
     * search animation. The panel is left visible, so onResume starts the first search.
     */
    override fun initView() {
        presenter = ProductGroupPresenter()
        presenter!!.view = this
        btnBack = requireView().findViewById<ImageButton>(R.id.btnBack)
        tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
        btnScan = requireView().findViewById<HGImageButton>(R.id.btnScan)
        tabHost = requireView().findViewById<TabHost>(R.id.tabHost)
        gvMainDevice = requireView().findViewById<CompactGridView?>(R.id.gvMainDevice)
        gvSubDevice = requireView().findViewById<CompactGridView?>(R.id.gvSubDevice)
        gvCtrlDevice = requireView().findViewById<CompactGridView?>(R.id.gvCtrlDevice)
        gvSensorDevice = requireView().findViewById<CompactGridView?>(R.id.gvSensorDevice)
        gvOthersDevice = requireView().findViewById<CompactGridView?>(R.id.gvOthersDevice)
        svAddManually = requireView().findViewById(R.id.svAddManually)
        val clContent = requireView().findViewById<ConstraintLayout?>(R.id.clContent)
        val topbar = requireView().findViewById<RelativeLayout?>(R.id.topbar)
        btnAuto = requireView().findViewById<HGImageButton>(R.id.btnAuto)
        lyAutoSearch = requireView().findViewById<LinearLayout?>(R.id.lyAutoSearch)
        lyBluetooth = requireView().findViewById<LinearLayout?>(R.id.lyBluetooth)
        lyAutoSearchHint = requireView().findViewById<LinearLayout?>(R.id.lyAutoSearchHint)
        lyAutoSearchDevice = requireView().findViewById<RelativeLayout?>(R.id.lyAutoSearchDevice)
        lySearchFail = requireView().findViewById<LinearLayout?>(R.id.lySearchFail)
        ivAutoSearch = requireView().findViewById<ImageView?>(R.id.ivAutoSearch)
        tvAutoSearchHint = requireView().findViewById<TextView?>(R.id.tvAutoSearchHint)
        btnAutoAdd = requireView().findViewById<ImageView?>(R.id.btnAutoAdd)
        tvDeviceHint = requireView().findViewById<TextView?>(R.id.tvDeviceHint)
        tvBluetooth = requireView().findViewById<TextView?>(R.id.tvBluetooth)
        val ivBluetooth = requireView().findViewById<ImageView?>(R.id.ivBluetooth)
        tvSearchFail = requireView().findViewById<TextView?>(R.id.tvSearchFail)
        btnRetry = requireView().findViewById<Button?>(R.id.btnRetry)
        tvAddManually = requireView().findViewById<TextView?>(R.id.tvAddManually)
        val lyDevice = requireView().findViewById<LinearLayout?>(R.id.lyDevice)
        ivDevice1 = requireView().findViewById<ImageView?>(R.id.ivDevice1)
        ivDevice2 = requireView().findViewById<ImageView?>(R.id.ivDevice2)
        ivDevice3 = requireView().findViewById<ImageView?>(R.id.ivDevice3)
        ivDevice4 = requireView().findViewById<ImageView?>(R.id.ivDevice4)
        ivDeviceMore = requireView().findViewById<ImageView?>(R.id.ivDeviceMore)


        // setup must come before addTab. All five tabs share llContent1 as their content, so
        // switching tabs changes nothing on its own; the listener in initData shows and hides the
        // grids.
        tabHost!!.setup()
        var tabSpec = tabHost!!.newTabSpec("tabAll")
        tabHost!!.addTab(
            tabSpec.setIndicator(createTabIndicator(TextManager.getText(StringKey.DEVICE_TYPE_ALL))).setContent(R.id.llContent1))

        tabSpec = tabHost!!.newTabSpec("tabGateway")
        tabHost!!.addTab(
            tabSpec.setIndicator(createTabIndicator(TextManager.getText(StringKey.DEVICE_TYPE_GATEWAY))).setContent(R.id.llContent1))

        tabSpec = tabHost!!.newTabSpec("tabCtrl")
        tabHost!!.addTab(
            tabSpec.setIndicator(createTabIndicator(TextManager.getText(StringKey.DEVICE_TYPE_CONTROLLER))).setContent(R.id.llContent1))

        tabSpec = tabHost!!.newTabSpec("tabSensor")
        tabHost!!.addTab(
            tabSpec.setIndicator(createTabIndicator(TextManager.getText(StringKey.DEVICE_TYPE_SENSOR))).setContent(R.id.llContent1))

        tabSpec = tabHost!!.newTabSpec("tabOthers")
        tabHost!!.addTab(
            tabSpec.setIndicator(createTabIndicator(TextManager.getText(StringKey.COMMON_OTHERS))).setContent(R.id.llContent1))
        tvTitle!!.setText(TextManager.getText(StringKey.ADD_DEVICE))
        tvAutoSearchHint!!.setText(TextManager.getText(StringKey.AUTO_PAIRING_SEARCH_HINT))
        tvBluetooth!!.setText(TextManager.getText(StringKey.TURN_ON_BLUETOOTH))
        tvDeviceHint!!.setText(TextManager.getText(StringKey.AUTO_PAIRING_DEVICES_DISCOVERED))
        tvSearchFail!!.setText(TextManager.getText(StringKey.AUTO_PAIRING_SEARCH_NONE))
        btnRetry!!.setText(TextManager.getText(StringKey.BUTTON_RETRY))
        tvAddManually!!.setText(TextManager.getText(StringKey.AUTO_PAIRING_ADD_MANUALLY))
        val tmpDevices = ArrayList<DeviceModel>()

        //筛选
        val mainModels = GlobalModelUtils.mainProductModels.clone() as? ArrayList<DeviceModel> ?: ArrayList<DeviceModel>()
        var i = 0
        while (i < mainModels.size) {
            val model = mainModels[i]
            val codes = model.modelCodeArray
            val modelCodes = ArrayList<Int>()

            if (codes != null) for (code in codes) {
                modelCodes.add(code)
            }

            var j = 0
            // The same index-on-keep removal as in onAddDeviceConfig.
            while (j < modelCodes.size) {
                if (!ProductModel.isSupportedModelCode(modelCodes[j])) {
                    modelCodes.removeAt(j)
                } else {
                    j++
                }
            }

            if (!modelCodes.isEmpty()) {
                model.modelCodeArray =
                    IntArray(modelCodes.size)
                for (k in modelCodes.indices) {
                    model.modelCodeArray?.set(k, modelCodes[k])
                }
                tmpDevices.add(model)
            }
            i++
        }

        mainDeviceList = tmpDevices

        // Each category list is a clone, so filling subDeviceList does not change the lists in
        // GlobalModelUtils. A clone that is not an ArrayList falls back to an empty list.
        ctrlDeviceList =
            GlobalModelUtils.pendingModels.clone() as? ArrayList<DeviceModel> ?: ArrayList<DeviceModel>()
        sensorDeviceList = GlobalModelUtils.sceneModels.clone() as? ArrayList<DeviceModel> ?: ArrayList<DeviceModel>()
        othersDeviceList = GlobalModelUtils.ruleModels.clone() as? ArrayList<DeviceModel> ?: ArrayList<DeviceModel>()


        // The second grid on the All tab lists every non-main model in the order ctrl, sensor,
        // others.
        subDeviceList.clear()
        subDeviceList.addAll(ctrlDeviceList)
        subDeviceList.addAll(sensorDeviceList)
        subDeviceList.addAll(othersDeviceList)
        gvMainDevice!!.setAdapter(DeviceGridAdapter(appContext, mainDeviceList))
        gvSubDevice!!.setAdapter(DeviceGridAdapter(appContext, subDeviceList))
        gvCtrlDevice!!.setAdapter(DeviceGridAdapter(appContext, ctrlDeviceList))
        gvSensorDevice!!.setAdapter(DeviceGridAdapter(appContext, sensorDeviceList))
        gvOthersDevice!!.setAdapter(DeviceGridAdapter(appContext, othersDeviceList))
        // The starting visibility matches tab 0, the All tab.
        gvMainDevice!!.setVisibility(View.VISIBLE)
        gvSubDevice!!.setVisibility(View.VISIBLE)
        gvCtrlDevice!!.setVisibility(View.GONE)
        gvSensorDevice!!.setVisibility(View.GONE)
        gvOthersDevice!!.setVisibility(View.GONE)

        val color = ThemeColors.getColor(appContext, 1)

        ivAutoSearch!!.setColorFilter(color)
        btnAutoAdd!!.setColorFilter(color)



        // 3,600,000 degrees over 10,000,000 ms is 360 degrees per second, so the icon makes about
        // one turn a second around its center. repeatCount -1 repeats without end.
        autoSearchAnimation =
            RotateAnimation(0f, 3600000f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        autoSearchAnimation!!.duration = 10000000
        autoSearchAnimation!!.interpolator = LinearInterpolator()
        autoSearchAnimation!!.repeatCount = -1
        autoSearchAnimation!!.repeatMode = Animation.RESTART
        ivAutoSearch!!.startAnimation(autoSearchAnimation)
        lyAutoSearch!!.visibility = View.VISIBLE
    }

    /**
     * Runs on the main thread, so it can touch views directly. Every message is ignored while the
     * panel is hidden or no search is active. Messages with mode multi drive the search, and
     * messages targeted at this fragment ask for the found list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEvent(msg: EventMsg) {
        if (lyAutoSearch!!.visibility == View.GONE) {
            return
        }

        if (!autoSearching) {
            return
        }
        if (msg.mode
            == "multi"
        ) {
            when (msg.action) {
                Action.BLE_RECEIVER_FOUND_DEVICE -> {
                    // Found devices are not shown while the Bluetooth prompt or the failure panel
                    // is visible.
                    if (lyBluetooth!!.visibility == View.VISIBLE || lySearchFail!!.visibility == View.VISIBLE
                    ) {
                        return
                    }

                    val foundDevice = msg.data1 as BleDeviceInfo
                    // A device with a null modCode passes the unknown-model check below.
                    val mcode: Int? = foundDevice.modCode

                    // Devices with a model code that is not known are ignored
                    if (mcode != null && GlobalModelUtils.findModelByModelCode(mcode) == null) {
                        return
                    }

                    // A found device cancels the timeout, so the failure panel will not appear for
                    // this search.
                    if (this.autoSearchThread != null) {
                        this.autoSearchThread!!.interrupt()
                        this.autoSearchThread = null
                    }
                    lyAutoSearchDevice!!.visibility = View.VISIBLE

                    // Devices are deduplicated by Bluetooth address. A device seen again is not
                    // added, but the previews are still redrawn.
                    var contains = false
                    for (info in foundDevices) {
                        if (foundDevice.bleDevice.bluetoothDevice.address == info!!.bleDevice.bluetoothDevice.address) {
                            contains = true
                        }
                    }

                    if (!contains) {
                        foundDevices.add(foundDevice)
                    }

                    // Indexes 0 to 3 fill ivDevice1 to ivDevice4, and a fifth device (i == 4)
                    // shows the more icon and ends the loop. For example, six devices give four
                    // images plus the more icon.
                    for (i in foundDevices.indices) {
                        if (i > 3) {
                            ivDeviceMore!!.visibility = View.VISIBLE
                            break
                        }

                        val mcode = foundDevices[i]!!.modCode
                        // A missing model code is looked up as 0. When no model is found, the
                        // default image is used.
                        val foundModel: DeviceModel? = GlobalModelUtils.findModelByModelCode(mcode?:0)

                        if (i == 0) {
                            if (foundModel != null) {
                                // Glide.with(this) ties the load to this fragment's lifecycle, and
                                // the default image shows until the model's picture loads.
                                val requestManager: RequestManager = Glide.with(this)
                                val imageRequest = requestManager.checkLoad(foundModel.realImage)
                                    imageRequest.placeholder(R.mipmap.img_device_search_default).into(ivDevice1!!)
                            } else {
                                ivDevice1!!.setImageResource(R.mipmap.img_device_search_default)
                            }
                            ivDevice1!!.visibility = View.VISIBLE
                        } else if (i == 1) {
                            if (foundModel != null) {
                                val requestManager: RequestManager = Glide.with(this)
                                val imageRequest = requestManager.checkLoad(foundModel.realImage)
                                imageRequest.placeholder(R.mipmap.img_device_search_default).into(ivDevice2!!)
                            } else {
                                ivDevice2!!.setImageResource(R.mipmap.img_device_search_default)
                            }
                            ivDevice2!!.visibility = View.VISIBLE
                        } else if (i == 2) {
                            if (foundModel != null) {
                                val requestManager: RequestManager = Glide.with(this)
                                val imageRequest = requestManager.checkLoad(foundModel.realImage)
                                imageRequest.placeholder(R.mipmap.img_device_search_default).into(ivDevice3!!)
                            } else {
                                ivDevice3!!.setImageResource(R.mipmap.img_device_search_default)
                            }
                            ivDevice3!!.visibility = View.VISIBLE
                        } else if (i == 3) {
                            if (foundModel != null) {
                                val requestManager: RequestManager = Glide.with(this)
                                val imageRequest = requestManager.checkLoad(foundModel.realImage)
                                imageRequest.placeholder(R.mipmap.img_device_search_default).into(ivDevice4!!)
                            } else {
                                ivDevice4!!.setImageResource(R.mipmap.img_device_search_default)
                            }
                            ivDevice4!!.visibility = View.VISIBLE
                        }
                    }
                }

                // Missing permission or Bluetooth switched off: hide the previews and show the
                // turn-on-Bluetooth prompt.
                Action.BLE_RECEIVER_NO_PERMISSION, Action.BLE_RECEIVER_NOTIFY_NO_PERMISSION, Action.BLE_RECEIVER_NO_OPEN, Action.BLE_RECEIVER_NOTIFY_NO_OPEN -> {
                    lyAutoSearchDevice!!.visibility = View.GONE
                    lyBluetooth!!.visibility = View.VISIBLE
                }

                // Scan started: any running timer is replaced with a fresh 90-second one. Its
                // callback runs on the timer's worker thread, stops the scan and passes
                // AutoSearchTimeoutHandler to PermissionHelper.execute with the app context.
                Action.BLE_RECEIVER_START_SCAN_SUC -> {
                    if (this.autoSearchThread != null) {
                        this.autoSearchThread!!.interrupt()
                        this.autoSearchThread = null
                    }
                    this.autoSearchThread =
                        AutoSearchThread {
                            stopScanning()
                            PermissionHelper.execute(
                                appContext,
                                AutoSearchTimeoutHandler(this)
                            )
                        }
                    autoSearchThread!!.start()
                }

                // Bluetooth state reported: hide the prompt and ask BleService to scan in Unpaired
                // mode. The BLE_RECEIVER_START_SCAN_SUC case above starts the timer when that
                // message arrives.
                Action.BLE_RECEIVER_BLUETOOTH_STATE -> {
                    lyBluetooth!!.visibility = View.GONE
                    val msg1 = EventMsg()
                    msg1.setTarget("BleService")
                    msg1.setAction(Action.BLE_EVENT_START_SCAN)
                    msg1.setData3(BleService.ScanMode.Unpaired)
                    EventBus.getDefault().post(msg1)
                }

                else -> {
                }
            }
        } else if (msg.target == "ChooseAllDeviceFragment") {
            // data1 names where to reply. A new message built from it carries
            // BLE_RECEIVER_ALL_FOUND_DEVICE and the foundDevices list itself, not a copy.
            if (msg.action == Action.BLE_RECEIVER_ALL_FOUND_DEVICE) {
                val mcode = msg.data1 as String

                val msg1 = UtilityHelper.createEventMsg(mcode)
                msg1.action = Action.BLE_RECEIVER_ALL_FOUND_DEVICE
                msg1.data1 = foundDevices
                EventBus.getDefault().post(msg1)
            }
        }
    }

    /**
     * The same as hideAutoSearchPanel under another name.
     */
    fun hideAutoSearch() = hideAutoSearchPanel()

    /**
     * Closes the panel, clears the previews and shows btnAuto again so the panel can be reopened.
     * It then stops the scan, which also clears autoSearching.
     */
    fun hideAutoSearchPanel() {
        lyAutoSearch!!.visibility = View.GONE
        lyAutoSearchDevice!!.visibility = View.GONE
        ivDeviceMore!!.visibility = View.GONE
        ivDevice1!!.visibility = View.GONE
        ivDevice2!!.visibility = View.GONE
        ivDevice3!!.visibility = View.GONE
        ivDevice4!!.visibility = View.GONE
        btnAuto!!.visibility = View.VISIBLE
        this.stopScanning()
    }

    /**
     * Resets the search state and asks BleService about Bluetooth with data1 false. The scan
     * itself is requested only when dealEvent sees BLE_RECEIVER_BLUETOOTH_STATE. btnAuto stays
     * hidden until hideAutoSearchPanel runs.
     */
    fun startAutoSearch() {
        autoSearching = true
        foundDevices.clear()
        lyAutoSearchDevice!!.visibility = View.GONE
        ivDeviceMore!!.visibility = View.GONE
        ivDevice1!!.visibility = View.GONE
        ivDevice2!!.visibility = View.GONE
        ivDevice3!!.visibility = View.GONE
        ivDevice4!!.visibility = View.GONE
        btnAuto!!.visibility = View.GONE
        ivAutoSearch!!.startAnimation(autoSearchAnimation)
        val msg = EventMsg()
        msg.target = "BleService"
        msg.action = Action.BLE_EVENT_BLUETOOTH_STATE
        msg.data1=(false)
        EventBus.getDefault().post(msg)
    }

    /**
     * autoSearching is cleared first so that dealEvent drops later BLE messages. Then the timer is
     * cancelled and BleService is told to stop. On a timeout this also runs on the timer's own
     * thread.
     */
    fun stopScanning() {
        autoSearching = false
        if (this.autoSearchThread != null) {
            this.autoSearchThread!!.interrupt()
            this.autoSearchThread = null
        }
        val msg = UtilityHelper.createEventMsg("BleService")
        ViewUtilsKt.setActionAndPost(msg, Action.BLE_EVENT_STOP_SCAN, msg)
    }

    // Counts down 90 seconds and then runs the callback unless interrupted
    class AutoSearchThread(private val callback: () -> Unit) : Thread() {
        /**
         * Seconds left; each loop pass sleeps one second and takes one off.
         */
        var countdown: Int = 90

        /**
         * Set by interrupt and checked between sleeps. SystemClock.sleep does not end early on an
         * interrupt, so a cancel takes effect after the current second at most, and the callback
         * is then skipped.
         */
        var isCancel: Boolean = false

        override fun interrupt() {
            super.interrupt()
            isCancel = true
        }

        override fun run() {
            while (countdown > 0 && !isCancel) {
                SystemClock.sleep(1000)
                countdown--
            }

            // A cancel that arrives during the last sleep still suppresses the callback.
            if (!isCancel) {
                callback()
            }
        }
    }

    /**
     * Cancels the timer so its callback cannot run against a destroyed fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (this.autoSearchThread != null) {
            this.autoSearchThread!!.interrupt()
            this.autoSearchThread = null
        }
    }

    /**
     * Rebinds the presenter view and restarts a search only if the panel is open and a search was
     * active. hideAutoSearchPanel and a timeout both clear autoSearching, so neither case restarts
     * here.
     */
    override fun onResume() {
        super.onResume()
        presenter!!.view = this
        if (lyAutoSearch!!.visibility == View.VISIBLE && autoSearching) {
            this.startAutoSearch()
        }
    }

    /**
     * Runs on the UI thread when an auto search ends without a device: the search hint gives way
     * to the search-failed panel, whose retry button starts a new search.
     */
    class AutoSearchTimeoutHandler(private val fragment: ChooseAllDeviceFragment) : (Context) -> Unit {
        override fun invoke(context: Context) {
            fragment.lyAutoSearchHint?.visibility = View.GONE
            fragment.lySearchFail?.visibility = View.VISIBLE
        }
    }

    companion object {
        const val DEFAULT_INT: Int = 0


    }
}
