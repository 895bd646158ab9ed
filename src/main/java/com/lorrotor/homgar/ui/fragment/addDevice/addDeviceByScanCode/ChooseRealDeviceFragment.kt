/*
 * Runs the device-picking step of adding a device: it shows a tabbed grid of product models and,
 * when no MID argument is given, a Bluetooth auto-search bar that lists nearby unpaired devices.
 * Auto search is an EventBus exchange with BleService: startAutoSearch asks for the Bluetooth
 * state, the state reply triggers a scan request, the scan-started reply arms a timeout thread,
 * and each found-device reply updates foundBleDevices and the row of device icons. The shared
 * scanning flag decides which of these replies are acted on, and stopScan clears it before it asks
 * the service to stop. Picking a product asks AddDevicePresenter for that model's config, and
 * onConfig turns the config into a SmartConfigActivity launch for the matching setup fragment,
 * filtering gateways when a sub-device needs one.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TabHost
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ProductColumn
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.service.BleService
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.AddDeviceScanCodeHintFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoMainFragment
import com.lorrotor.homgar.ui.widget.dialog.BleDeviceAddTypeDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import app.ui.adapter.ProductListAdapter
import app.ui.adapter.UtilityHelper
import app.ui.ClickBinder
import app.text.ConditionalCountdownThread
import app.text.Logger
import text.StringKey
import app.text.StringResources
import app.device.mvp.RealDeviceView
import permission.PermissionHelper
import app.dialog.MiscUtils
import app.device.AddDevicePresenter
import app.device.TaggedCallbackAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList

/**
 * Implements RealDeviceView so the presenter can hand config results back through onConfig; the
 * mid field switches the screen between main-device mode with auto search and sub-device mode for
 * the gateway looked up with Business.getMainDevice(mid).
 */
class ChooseRealDeviceFragment : BaseMvpFragment<AddDevicePresenter>(), RealDeviceView {
    companion object {
        const val ZERO = 0
    }

    /**
     * The lateinit views are bound in initView and are read without checks by click handlers,
     * dealEvent and onResume, so none of those may run before initView has completed.
     */
    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var btnScan: ImageButton
    lateinit var tabHost: TabHost
    /**
     * The nullable views are always reached through safe calls, so if one is missing from the
     * layout its updates are skipped and nothing throws.
     */
    var btnSubScan: ImageButton? = null
    var tvScan: TextView? = null
    var llAuto: LinearLayout? = null
    @JvmField var cbAuto: CheckBox? = null
    @JvmField var tvAuto: TextView? = null
    var llSearchContent: LinearLayout? = null
    var tvBluetoothHint: TextView? = null
    var btnOpen: Button? = null
    var lySearchStatus: LinearLayout? = null
    @JvmField var ivSearchStatus: ImageView? = null
    @JvmField var tvSearchStatus: TextView? = null
    var llProductSearch: LinearLayout? = null
    var tvSearchContent: TextView? = null
    var clProduct: ConstraintLayout? = null
    var rvProduct: RecyclerView? = null

    lateinit var productAdapter: ProductListAdapter
    lateinit var lyAutoSearch: LinearLayout
    lateinit var lyBluetooth: LinearLayout
    lateinit var lyAutoSearchHint: LinearLayout
    lateinit var lyAutoSearchDevice: ViewGroup
    lateinit var ivAutoSearch: ImageView
    lateinit var tvAutoSearchHint: TextView
    lateinit var btnAutoAdd: ImageView
    lateinit var tvDeviceHint: TextView
    lateinit var btnRetry: Button
    lateinit var ivDevice1: ImageView
    lateinit var ivDevice2: ImageView
    lateinit var ivDevice3: ImageView
    lateinit var ivDevice4: ImageView
    lateinit var ivDeviceMore: ImageView
    lateinit var svAddManually: NestedScrollView

    lateinit var autoSearchAnimation: RotateAnimation
    lateinit var bigAutoSearchAnimation: RotateAnimation

    /**
     * Empty unless the MID argument is present; empty selects main-device mode with the
     * auto-search bar, while a non-empty value hides that bar and limits the grid to sub-devices
     * that match this main device.
     */
    var mid: String = ""
    /**
     * Starts true; dealEvent ignores every scan-related reply while it is false, stopScan sets it
     * false, and startAutoSearch and the Bluetooth enable button set it true again.
     */
    var scanning = true

    /**
     * 搜索过的设备
     */
    val foundBleDevices = ArrayList<BleDeviceInfo>()
    /**
     * Timeout thread armed on each scan-started reply; it is interrupted and nulled when a known
     * device is found, when a new scan starts, on reset and on destroy, so at most one instance is
     * referenced here.
     */
    var searchTimer: ConditionalCountdownThread? = null

    /**
     * Root product columns, one per possible tab; initView marks each column's hasProduct flag,
     * which decides whether that column gets a tab.
     */
    var productColumns: ArrayList<ProductColumn> = ArrayList()
    /**
     * Models offered in the grid; in sub-device mode initView prunes it, and the tab listener
     * filters it again for each column tab.
     */
    @JvmField var productModels: ArrayList<ProductModel.DeviceModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // requireArguments throws IllegalStateException when the fragment has no arguments;
            // that is caught so mid keeps its empty default and the screen opens in main-device
            // mode.
            mid = requireArguments().getString("MID", "")
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    override fun initView() {
        // A new presenter is created on each initView call, and onResume reassigns its view again
        // in case it changed while the fragment was away.
        presenter = AddDevicePresenter()
        presenter.view = this
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnScan = requireView().findViewById(R.id.btnScan)
        tabHost = requireView().findViewById(R.id.tabHost)
        llProductSearch = requireView().findViewById(R.id.llProductSearch)
        btnSubScan = requireView().findViewById(R.id.btnSubScan)
        val llScan = requireView().findViewById<LinearLayout>(R.id.llScan)
        tvScan = requireView().findViewById(R.id.tvScan)
        llAuto = requireView().findViewById(R.id.llAuto)
        cbAuto = requireView().findViewById(R.id.cbAuto)
        tvAuto = requireView().findViewById(R.id.tvAuto)
        llSearchContent = requireView().findViewById(R.id.llSearchContent)
        tvBluetoothHint = requireView().findViewById(R.id.tvBluetoothHint)
        btnOpen = requireView().findViewById(R.id.btnOpen)
        lySearchStatus = requireView().findViewById(R.id.lySearchStatus)
        ivSearchStatus = requireView().findViewById(R.id.ivSearchStatus)
        tvSearchStatus = requireView().findViewById(R.id.tvSearchStatus)
        llProductSearch = requireView().findViewById(R.id.llProductSearch)
        tvSearchContent = requireView().findViewById(R.id.tvSearchContent)
        clProduct = requireView().findViewById(R.id.clProduct)
        rvProduct = requireView().findViewById(R.id.rvProduct)

        lyAutoSearch = requireView().findViewById(R.id.lyAutoSearch)
        lyBluetooth = requireView().findViewById(R.id.lyBluetooth)
        lyAutoSearchHint = requireView().findViewById(R.id.lyAutoSearchHint)
        lyAutoSearchDevice = requireView().findViewById(R.id.lyAutoSearchDevice)
        ivAutoSearch = requireView().findViewById(R.id.ivAutoSearch)
        tvAutoSearchHint = requireView().findViewById(R.id.tvAutoSearchHint)
        btnAutoAdd = requireView().findViewById(R.id.btnAutoAdd)
        tvDeviceHint = requireView().findViewById(R.id.tvDeviceHint)
        btnRetry = requireView().findViewById(R.id.btnRetry)
        val lyDevice = requireView().findViewById<LinearLayout>(R.id.lyDevice)
        ivDevice1 = requireView().findViewById(R.id.ivDevice1)
        ivDevice2 = requireView().findViewById(R.id.ivDevice2)
        ivDevice3 = requireView().findViewById(R.id.ivDevice3)
        ivDevice4 = requireView().findViewById(R.id.ivDevice4)
        ivDeviceMore = requireView().findViewById(R.id.ivDeviceMore)
        svAddManually = requireView().findViewById(R.id.svAddManually)

        tvAutoSearchHint.text = StringResources.getText(StringKey.AUTO_PAIRING_SEARCH_HINT)
        tvDeviceHint.text = StringResources.getText(StringKey.AUTO_PAIRING_DEVICES_DISCOVERED)
        btnRetry.text = StringResources.getText(StringKey.BUTTON_RETRY)
        tvScan?.text = StringResources.getText(StringKey.BUTTON_SCAN_ADD_TEXT)
        tvAuto?.text = StringResources.getText(StringKey.BUTTON_AUTO_PAIRING_TEXT)
        tvBluetoothHint?.text = StringResources.getText(StringKey.AUTO_PAIRING_OPEN_BT_HINT)
        btnOpen?.text = StringResources.getText(StringKey.BUTTON_GO_ENABLE_TEXT)
        tvSearchStatus?.text = StringResources.getText(StringKey.AUTO_PAIRING_SEARCH_HINT)
        tvSearchContent?.hint = StringResources.getText(StringKey.PRODUCT_INPUT_HINT)

        // With an empty or unknown mid the main device is null, so model code 0 is looked up and
        // the title falls through to the generic add-device text.
        val mainDevice = Business.getMainDevice(mid)
        val mainDeviceType = mainDevice?.modelCode ?: 0
        val deviceModel = GlobalModelUtils.findModelByModelCode(mainDeviceType)
        // Sensor wording is used only when the main device's model has a non-empty default
        // sub-device list whose first entry is one of three specific models; any other first
        // entry, an empty list or no model gives the generic title.
        if (deviceModel?.defaultSubDevice?.isNotEmpty() == true) {
            if (
                deviceModel.defaultSubDevice?.getOrNull(0)?.modelCode == ProductModel.M.modelCode ||
                deviceModel.defaultSubDevice?.getOrNull(0)?.modelCode == ProductModel.O.modelCode ||
                deviceModel.defaultSubDevice?.getOrNull(0)?.modelCode == ProductModel.N.modelCode
            ){
                tvTitle.text = StringResources.getText(StringKey.ADD_SENSOR)
            }else{
                tvTitle.text = StringResources.getText(StringKey.ADD_DEVICE)
            }
        } else {
            tvTitle.text = StringResources.getText(StringKey.ADD_DEVICE)
        }

        // 初始化数据
        GlobalModelUtils.getVisibleModels()
        val visibleModels =
            GlobalModelUtils.visibleModels.clone() as? ArrayList<ProductModel.DeviceModel> ?: ArrayList()
        GlobalModelUtils.getExtraModels()
        GlobalModelUtils.getCachedModels()
        val allProductColumns = GlobalModelUtils.productColumnCache.clone() as ArrayList<ProductColumn>

        // productModels is a clone of the shared ArrayList, so the removals below and the later
        // tab filtering never change GlobalModelUtils.distributionModels itself.
        productColumns = GlobalModelUtils.getRootProductColumns()
        productModels = GlobalModelUtils.distributionModels.clone() as ArrayList<ProductModel.DeviceModel>

        // 如果是给子设备配网，只显示可配网的子设备，不管是什么配网方式，ble、wifi都可以
        if (mid.isNotEmpty() && mainDevice != null) {
            // The index advances only when a model is kept, because removeAt shifts the next model
            // into slot i; for [main A, matching B, non-matching C] it removes A, keeps B at 0,
            // then removes C and stops with [B].
            var i = 0
            while (i < productModels.size) {
                val model = productModels[i]
                // Only non-main models that isDeviceMatch pairs with this main device survive;
                // every main-device model is removed in sub-device mode.
                if (!model.isMainDevice && GlobalModelUtils.isDeviceMatch(mainDevice, model)) {
                    i++
                    continue
                }
                // 不匹配的设备，移除
                productModels.removeAt(i)
            }
        }

        // 初始化标签
        tabHost.setup()

        // Counts how many root columns have at least one model, which decides whether the All tab
        // is worth adding.
        var hasDevices = 0
        for (column in productColumns) {
            // A model belongs to a column when its own column has that id or when its column's
            // non-empty parentId equals that id, so models in child columns show under their root
            // tab.
            val models = productModels.filter { model ->
                val column1 = GlobalModelUtils.findProductColumnByCode(model.productColumn)
                column1?.id == column.id ||
                        (column1?.parentId != null && column1.parentId?.isNotEmpty() == true && column1.parentId == column.id)
            }
            column.hasProduct = models.isNullOrEmpty().not()
            if (column.hasProduct) {
                hasDevices++
            }
        }
        // The All tab is added only when two or more columns have products; with none, no tab is
        // created at all.
        if (hasDevices > 1) {
            tabHost.addTab(
                tabHost.newTabSpec("tabAll").setIndicator(
                    createTabIndicator(
                        StringResources.getText(StringKey.DEVICE_TYPE_ALL), true
                    )
                ).setContent(R.id.llContent1)
            )
        }

        // 有设备的标签
        for (column in productColumns) {
            if (column.hasProduct) {
                // Each column tab uses the column id as its tag, which the tab listener in
                // initData matches, and every tab shares llContent1 as content, so switching tabs
                // only swaps the adapter's list.
                tabHost.addTab(
                    tabHost.newTabSpec(column.id).setIndicator(
                        createTabIndicator(
                            StringResources.getTextByCode(column.code), false
                        )
                    ).setContent(R.id.llContent1)
                )
            }
        }

        // 初始化适配器
        productAdapter = ProductListAdapter(getFragmentContext(), productModels)

        val gridLayoutManager = GridLayoutManager(getFragmentContext(), 3)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // The grid has 3 spans; items of view type 1 take all 3 and so sit alone on their row,
            // while other items take 1 span each, three per row.
            override fun getSpanSize(position: Int): Int {
                // 标题项占满一行
                return if (productAdapter.getItemViewType(position) == 1) 3 else 1
            }
        }
        rvProduct?.layoutManager = gridLayoutManager
        rvProduct?.adapter = productAdapter

        // 旋转动画
        autoSearchAnimation = RotateAnimation(
            0F, 3600000f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        )
        // Rotating 3600000 degrees over 10000000 ms is 0.36 degrees per ms, one full turn per
        // second, with linear speed and infinite restarts so the spinner turns steadily.
        autoSearchAnimation.duration = 10000000
        autoSearchAnimation.interpolator = LinearInterpolator() // 表示动画为匀速运动
        autoSearchAnimation.repeatCount = Animation.INFINITE
        autoSearchAnimation.repeatMode = Animation.RESTART

        bigAutoSearchAnimation = RotateAnimation(
            0F, 3600000f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        )
        // Same timing as the small spinner; it is a separate instance for the search status image,
        // started and cleared independently of the bar's spinner.
        bigAutoSearchAnimation.duration = 10000000
        bigAutoSearchAnimation.interpolator = LinearInterpolator() // 表示动画为匀速运动
        bigAutoSearchAnimation.repeatCount = Animation.INFINITE
        bigAutoSearchAnimation.repeatMode = Animation.RESTART

        // Main-device mode shows the auto-search bar with its spinner and hides the sub-scan
        // button; sub-device mode does the reverse.
        if (mid.isEmpty()) {
            ivAutoSearch.startAnimation(autoSearchAnimation)
            lyAutoSearch.visibility = View.VISIBLE
            btnSubScan?.visibility = View.GONE
        } else {
            lyAutoSearch.visibility = View.GONE
            ivAutoSearch.clearAnimation()
            btnSubScan?.visibility = View.VISIBLE

            // Dropping the CoordinatorLayout behavior from clProduct detaches it from
            // scroll-linked movement, and the params are set again so the layout picks up the
            // change.
            val lp = clProduct?.layoutParams
            if (lp is CoordinatorLayout.LayoutParams) {
                lp.behavior = null
                clProduct?.layoutParams = lp
            }
        }
    }

    override fun initData() {
        // Stops the Bluetooth scan before leaving so BleService does not keep scanning for a
        // screen that is gone.
        ClickBinder.bind(btnBack) {
            stopScan()
            popBackStack()
        }
        btnSubScan?.let { btn ->
            ClickBinder.bind(btn) {
                // Both scan buttons open the scan-code hint with the same MID, then reset the
                // search, which in sub-device mode returns at once.
                startFragment(
                    AddDeviceScanCodeHintFragment().apply {
                        arguments = Bundle().apply { putString("MID", mid) }
                    })
                resetSearchState()
            }
        }
        ClickBinder.bind(btnScan) {
            startFragment(
                AddDeviceScanCodeHintFragment().apply {
                    arguments = Bundle().apply { putString("MID", mid) }
                })
            resetSearchState()
        }
        llProductSearch?.let { ll ->
            ClickBinder.bind(ll) {
                // Resets the search before opening product search, so scanning is already stopped
                // when the new fragment appears.
                resetSearchState()
                startFragment(
                    SearchProductFragment().apply {
                        arguments = Bundle().apply { putString("MID", mid) }
                    })
            }
        }
        // Re-filters with the same column rule used in initView; the All tab and any tag with no
        // matching column fall back to the full productModels list.
        tabHost.setOnTabChangedListener {
            it?.let { tabId ->
                if ("tabAll" == tabId) {
                    productAdapter.setProducts(productModels)
                } else {
                    val column =
                        productColumns.firstOrNull { it.id == tabId }
                    if (column != null) {
                        val models =
                            productModels.filter { model ->
                                val column1 =
                                    GlobalModelUtils.findProductColumnByCode(model.productColumn)
                                column1?.id == column.id ||
                                        (column1?.parentId != null && column1.parentId?.isNotEmpty() == true && column1.parentId == column.id)
                            }
                        // The filtered models are wrapped in a new ArrayList, so the adapter never
                        // holds a view of productModels that later changes.
                        productAdapter.setProducts(ArrayList(models))
                    } else {
                        productAdapter.setProducts(productModels)
                    }
                }
            }
        }

        productAdapter.listener = object : ProductListAdapter.ProductClickListener {
            override fun onProductClick(model: ProductModel.DeviceModel) {
                // Asks the presenter for the selected model's distribution config by its model
                // code.
                presenter.loadProductDistribution(model.modelCode)
            }
        }

        llAuto?.let { ll ->
            ClickBinder.bind(ll) {
                // While the toggle is disabled, after a missing-permission or Bluetooth-off reply,
                // taps do nothing; otherwise a checked toggle cancels the search and an unchecked
                // one starts it.
                if (cbAuto?.isEnabled == true) {
                    if (cbAuto?.isChecked == true) {
                        resetSearchState()
                    } else {
                        startAutoSearch()
                    }
                }
            }
        }
        // Opens AddAutoMainFragment, passing this fragment's tag under the target key.
        ClickBinder.bind(btnAutoAdd) {
            startFragment(
                AddAutoMainFragment().apply {
                    arguments = Bundle().apply { putString("target", fragmentTag) }
                })
        }
        btnOpen?.let { btn ->
            ClickBinder.bind(btn) {
                // Sets scanning before posting, so the Bluetooth-state reply that follows is not
                // dropped by the scanning check in dealEvent and can go on to start the scan.
                scanning = true
                EventBus.getDefault().post(EventMsg().apply {
                    target = "BleService"
                    action = Action.BLE_EVENT_BLUETOOTH_STATE
                    data1 = true
                })
            }
        }
        // Tapping the Bluetooth prompt posts the same state request with data1 true but leaves the
        // scanning flag as it is.
        ClickBinder.bind(lyBluetooth) {
            EventBus.getDefault().post(EventMsg().apply {
                target = "BleService"
                action = Action.BLE_EVENT_BLUETOOTH_STATE
                data1 = true
            })
        }
        // Shows the search hint again and starts a new search, which clears earlier results.
        ClickBinder.bind(btnRetry) {
            lyAutoSearchHint.visibility = View.VISIBLE
            startAutoSearch()
        }
        // Scroll changes of the manual-add area are handed to a TaggedCallbackAdapter built with
        // this fragment.
        svAddManually.setOnScrollChangeListener(TaggedCallbackAdapter(this, 12))
    }


    override fun showMessage(msg: String) {
    }

    override fun onStatus(status: String) = showMessage(status)

    override fun onError(msg: String) {
    }

    override fun onConfig(addDeviceConfigBean: AddDeviceConfigBean) {
        // A config with no steps has nothing to start from, so nothing happens.
        if (addDeviceConfigBean.steps.isEmpty()) {
            return
        }
        val type = addDeviceConfigBean.modelCode
        val deviceModel = GlobalModelUtils.findModelByModelCode(type)
        // Only the first step's flag and number decide which setup fragment is launched.
        val step = addDeviceConfigBean.steps[0]
        // If the config's model code matches no known model, nothing is launched.
        deviceModel?.let {
            if (deviceModel.isMainDevice
            ) {
                // Maps the first step's flag to a main-device setup fragment; any flag not listed
                // yields null, and then nothing is launched or reset.
                val fragmentClass = when (step.flag) {
                    "scan_select" -> {
                        AddMainDeviceScanCodeHintFragment::class.java
                    }
                    "normal" -> {
                        AddMainDeviceStepFragment::class.java
                    }
                    "ap_wifi" -> {
                        AddMainDeviceApWifiFragment::class.java
                    }
                    "smart_config" -> {
                        AddMainDeviceFragment::class.java
                    }
                    "ap_config" -> {
                        AddMainDeviceApFragment::class.java
                    }
                    "wifi" -> {
                        AddMainDeviceWifiFragment::class.java
                    }
                    "bluetooth_normal" -> {
                        AddSubBleDeviceStepFragment::class.java
                    }
                    // LAN+WiFi 二选一
                    "lan_wifi_select" -> {
                        AddMainDeviceConnectionChooseFragment::class.java
                    }
                    // 有线网关扫码
                    "scan_config" -> {
                        AddWiredMainDeviceFragment::class.java
                    }
                    else -> {
                        null
                    }
                }
                fragmentClass?.let {
                    // Main-device launches always pass branch 1, the first step's number, the
                    // whole config and need_filter true.
                    val bundle = Bundle()
                    bundle.putInt("add_device_branch", 1)
                    bundle.putInt("add_device_step", step.step)
                    bundle.putParcelable("add_device_config", addDeviceConfigBean)
                    bundle.putBoolean("need_filter", true)
                    val intent = QMUIFragmentActivity.intentOf(
                        getFragmentContext(),
                        SmartConfigActivity::class.java, fragmentClass, bundle
                    )
                    startActivity(intent)
                    // Resets the search only after a launch, so an unknown flag leaves the search
                    // running.
                    resetSearchState()
                }
            } else {
                // A sub-device config is handled only for the bluetooth_normal and normal flags;
                // any other flag launches nothing.
                if (step.flag == "bluetooth_normal") {
                    try {
                        val bundle = Bundle()
                        bundle.putInt("add_device_branch", 1)
                        bundle.putInt("add_device_step", step.step)
                        bundle.putParcelable("add_device_config", addDeviceConfigBean)
                        bundle.putString("MID", mid)
                        if (mid.isNotEmpty()) {
                            // When the main device is not found, an empty iot_id is passed.
                            val iotId = Business.getMainDevice(mid)?.iotId ?: ""
                            bundle.putString("iot_id", iotId)

                            val intent = QMUIFragmentActivity.intentOf(
                                getFragmentContext(),
                                SmartConfigActivity::class.java, AddSubDeviceStepFragment::class.java, bundle
                            )
                            // The resetSearchState call after this branch returns at once, because
                            // mid is not empty here.
                            startActivity(intent)
                        } else {
                            // 只显示相同类型的网关
                            val devices =
                                Business.getDeviceList().clone() as ArrayList<MainDevice>
                            // Works on a clone of the device list and keeps only the gateways
                            // isDeviceMatch accepts for this model, advancing the index only when
                            // a gateway is kept.
                            var index = 0
                            while (index < devices.size) {
                                val device = devices[index]
                                if (GlobalModelUtils.isDeviceMatch(device, deviceModel)) {
                                    index++
                                } else {
                                    // 不匹配的网关，移除
                                    devices.removeAt(index)
                                }
                            }
                            // With no matching gateway, the device can only be added directly over
                            // Bluetooth, so no choice is offered.
                            if (devices.isEmpty()) {
                                val intent = QMUIFragmentActivity.intentOf(
                                    getFragmentContext(),
                                    SmartConfigActivity::class.java, AddSubBleDeviceStepFragment::class.java, bundle
                                )
                                startActivity(intent)
                            } else {
                                val builder = BleDeviceAddTypeDialog.DialogBuilder(getFragmentContext())
                                // Choice 1 adds the device directly over Bluetooth; choice 2 goes
                                // through a gateway; any other value does nothing.
                                builder.setSelectListener { type1 ->
                                    when (type1) {
                                        1 -> {
                                            val intent = QMUIFragmentActivity.intentOf(
                                                getFragmentContext(),
                                                SmartConfigActivity::class.java,
                                                AddSubBleDeviceStepFragment::class.java,
                                                bundle
                                            )
                                            startActivity(intent)
                                        }

                                        2 -> {
                                            // With exactly one gateway it is used at once,
                                            // provided it is enabled and its panel reports
                                            // isTakeOn.
                                            if (devices.size == 1) {
                                                val gateway = devices[0]
                                                // A null enabled value counts as enabled; only 0
                                                // marks the gateway as disabled.
                                                if (gateway.enabled == null || gateway.enabled != 0) {
                                                    val panel = Business.getMainDevicePanel(
                                                        devices,
                                                        gateway.mid
                                                    )
                                                    // A missing panel, or one with isTakeOn false, shows
                                                    // the device-offline message instead of launching.
                                                    if (panel != null && panel.isTakeOn) {
                                                        // Overwrites the empty MID put earlier in the shared
                                                        // bundle with the chosen gateway's mid and iot id.
                                                        bundle.putString(
                                                            "MID",
                                                            gateway.mid
                                                        )
                                                        bundle.putString(
                                                            "iot_id",
                                                            gateway.iotId
                                                        )
                                                        val intent = QMUIFragmentActivity.intentOf(
                                                            getFragmentContext(),
                                                            SmartConfigActivity::class.java,
                                                            AddSubDeviceStepFragment::class.java,
                                                            bundle
                                                        )
                                                        startActivity(intent)
                                                    } else {
                                                        UtilityHelper.dispatchResult(
                                                            StringResources,
                                                            StringKey.DEVICE_OFFLINE
                                                        )
                                                    }
                                                } else {
                                                    UtilityHelper.dispatchResult(
                                                        StringResources,
                                                        StringKey.GATEWAY_DISABLE_HINT
                                                    )
                                                }
                                            } else {
                                                // With several gateways, ChooseMainDeviceFragment
                                                // gets a fresh bundle without MID or iot_id, so the
                                                // gateway is picked there.
                                                val intent = QMUIFragmentActivity.intentOf(
                                                    getFragmentContext(),
                                                    SmartConfigActivity::class.java,
                                                    ChooseMainDeviceFragment::class.java,
                                                    Bundle().apply {
                                                        putInt("add_device_branch", 1)
                                                        putInt("add_device_step", step.step)
                                                        putParcelable("add_device_config", addDeviceConfigBean)
                                                    }
                                                )
                                                startActivity(intent)
                                            }
                                        }
                                    }
                                }
                                val dialog = builder.dialog
                                dialog.show()
                            }
                        }
                        // Runs right after the launch or once the dialog is shown, not after the
                        // user picks in the dialog.
                        resetSearchState()
                    } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                    }
                } else if (step.flag == "normal") {
                    if (mid.isNotEmpty()) {
                        // 获取当前网关
                        val device = Business.getMainDevice(mid)
                        // If the main device for mid cannot be found, nothing is launched and the
                        // search is not reset.
                        if (device != null) {
                            val intent = QMUIFragmentActivity.intentOf(
                                getFragmentContext(),
                                SmartConfigActivity::class.java, AddSubDeviceStepFragment::class.java, Bundle().apply {
                                    putInt("add_device_branch", 1)
                                    putInt("add_device_step", step.step)
                                    putParcelable("add_device_config", addDeviceConfigBean)
                                    putString("MID", device.mid)
                                    putString("iot_id", device.iotId)
                                }
                            )
                            startActivity(intent)
                            resetSearchState()
                        }
                    } else {
                        // 只显示相同类型的网关
                        val devices =
                            Business.getDeviceList().clone() as ArrayList<MainDevice>
                        var index = 0
                        while (index < devices.size) {
                            val device = devices[index]
                            if (GlobalModelUtils.isDeviceMatch(device, deviceModel)) {
                                index++
                            } else {
                                // 不匹配的网关，移除
                                devices.removeAt(index)
                            }
                        }
                        if (devices.isEmpty()) {
                            // With no matching gateway, a hint explains that one is needed;
                            // confirming it dismisses the dialog and switches to tab index 1.
                            val builder = HintDialog.DialogBuilder(getFragmentContext())
                            MiscUtils.showHintDialog(
                                StringResources,
                                StringKey.ADD_CHILD_NO_GATEWAY_HINT,
                                builder
                            )
                            builder.setConfirmListener(StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT)) { dialog ->
                                dialog.dismiss()
                                // Index 1 is the first column tab whenever the All tab was added
                                // at index 0.
                                tabHost.currentTab = 1
                            }
                            builder.fitHintGravity(false).show()
                        } else {
                            // The single-gateway checks match the bluetooth_normal branch: enabled
                            // null or nonzero, then a panel with isTakeOn true.
                            if (devices.size == 1) {
                                // 只有一个网关
                                val gateway = devices[0]

                                if (gateway.enabled == null || gateway.enabled != 0) {
                                    val panel =
                                        Business.getMainDevicePanel(devices, gateway.mid)
                                    if (panel?.isTakeOn == true) {
                                        try {
                                            val intent = QMUIFragmentActivity.intentOf(
                                                getFragmentContext(),
                                                SmartConfigActivity::class.java, AddSubDeviceStepFragment::class.java, Bundle().apply {
                                                    putInt("add_device_branch", 1)
                                                    putInt("add_device_step", step.step)
                                                    putParcelable("add_device_config", addDeviceConfigBean)
                                                    putString("MID", gateway.mid)
                                                    putString("iot_id", gateway.iotId)
                                                }
                                            )
                                            startActivity(intent)
                                            resetSearchState()
                                        } catch (e: IndexOutOfBoundsException) {
                                            e.printStackTrace()
                                        }
                                    } else {
                                        UtilityHelper.dispatchResult(
                                            StringResources,
                                            StringKey.DEVICE_OFFLINE
                                        )
                                    }
                                } else {
                                    UtilityHelper.dispatchResult(
                                        StringResources,
                                        StringKey.GATEWAY_DISABLE_HINT
                                    )
                                }
                            } else {
                                // 有多个网关，弹出选择网关界面
                                val intent = QMUIFragmentActivity.intentOf(
                                    getFragmentContext(),
                                    SmartConfigActivity::class.java,
                                    ChooseMainDeviceFragment::class.java,
                                    Bundle().apply {
                                        putInt("add_device_branch", 1)
                                        putInt("add_device_step", step.step)
                                        putParcelable("add_device_config", addDeviceConfigBean)
                                    }
                                )
                                startActivity(intent)
                                // The gateway chooser gets no MID, so it must supply the gateway
                                // before the sub-device steps run.
                                resetSearchState()
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * 重置搜索状态
     */
    fun resetSearchState() {
        // Sub-device mode has no auto-search bar, so there is no search state to reset.
        if (mid.isNotEmpty()) {
            return
        }
        // When the toggle is disabled for missing permission or Bluetooth off, it stays checked
        // and the Bluetooth prompt stays visible.
        if (cbAuto?.isEnabled == true) {
            llSearchContent?.visibility = View.GONE
            cbAuto?.isChecked = false
            tvAuto?.isSelected = false
            tvAuto?.text = StringResources.getText(StringKey.BUTTON_AUTO_PAIRING_TEXT)
        }
        lyAutoSearchDevice.visibility = View.GONE
        ivDeviceMore.visibility = View.GONE
        ivDevice1.visibility = View.GONE
        ivDevice2.visibility = View.GONE
        ivDevice3.visibility = View.GONE
        ivDevice4.visibility = View.GONE
        // Interrupting and dropping the timer keeps its timeout action from running after the
        // search is cancelled.
        searchTimer?.let {
            it.interrupt()
            searchTimer = null
        }
        // Also clears the scanning flag, so later scan replies from BleService are ignored until a
        // search starts again.
        stopScan()
    }

    /**
     * Tab
     */
    fun createTabIndicator(text: String, isAll: Boolean): RelativeLayout {
        // The All tab is inflated from item_tab_all and column tabs from item_tab; with a null
        // parent the view is unattached until TabHost uses it as the indicator.
        val view = LayoutInflater.from(getFragmentContext()).inflate(
            if (isAll && "GreenYard" != "DropLine") R.layout.item_tab_all else R.layout.item_tab, null
        ) as RelativeLayout
        val tvTabName = view.findViewById<TextView>(R.id.tvTabName)
        tvTabName.text = text
        return view
    }

    /**
     * 查找设备
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEvent(msg: EventMsg) {
        // Every event received is logged with its action name before any filtering.
        Logger.info(fragmentTag, "action:${msg.action?.name}")
        // When the auto-search bar is hidden, in sub-device mode or after hideAutoSearch, every
        // event is ignored, including requests for the found-device list.
        if (lyAutoSearch.visibility == View.GONE) {
            return
        }

        // 没有蓝牙权限或没有开启蓝牙
        if (msg.mode == "multi") {
            when (msg.action) {
                Action.BLE_RECEIVER_NO_PERMISSION,
                Action.BLE_RECEIVER_NOTIFY_NO_PERMISSION,
                Action.BLE_RECEIVER_NO_OPEN,
                Action.BLE_RECEIVER_NOTIFY_NO_OPEN -> {
                    lyAutoSearchDevice.visibility = View.GONE
                    ivDeviceMore.visibility = View.GONE
                    ivDevice1.visibility = View.GONE
                    ivDevice2.visibility = View.GONE
                    ivDevice3.visibility = View.GONE
                    ivDevice4.visibility = View.GONE
                    lySearchStatus?.visibility = View.GONE
                    llSearchContent?.visibility = View.VISIBLE
                    lyBluetooth.visibility = View.VISIBLE
                    // The toggle is disabled but left checked, which blocks the llAuto handler and
                    // makes resetSearchState skip the toggle until a scan-started reply enables it
                    // again.
                    cbAuto?.isEnabled = false
                    tvAuto?.isEnabled = false
                    cbAuto?.isChecked = true
                    tvAuto?.isSelected = true
                    tvAuto?.text = StringResources.getText(StringKey.BUTTON_AUTO_PAIRING_TEXT)
                    // Earlier results are dropped, so a later scan starts from an empty list.
                    foundBleDevices.clear()
                }

                else -> {}
            }
        }

        // Since stopScan clears scanning before it posts the stop request, the stop-success reply
        // to that request ends here and cannot restart the search.
        if (!scanning) {
            // 未开启搜索状态
            return
        }

        if (msg.mode == "multi") {
            when (msg.action) {
                // Once Bluetooth is reported usable, the prompt is hidden and BleService is asked
                // to scan in Unpaired mode.
                Action.BLE_RECEIVER_BLUETOOTH_STATE -> {
                    lyBluetooth.visibility = View.GONE
                    EventBus.getDefault().post(EventMsg().apply {
                        target = "BleService"
                        action = Action.BLE_EVENT_START_SCAN
                        data3 = BleService.ScanMode.Unpaired
                    })
                }

                Action.BLE_RECEIVER_START_SCAN_SUC -> {
                    // Any timer from an earlier scan is interrupted first, so only the one armed
                    // below can fire.
                    searchTimer?.let {
                        it.interrupt()
                        searchTimer = null
                    }
                    if ("GreenYard" != "DropLine") {
                        lyBluetooth.visibility = View.GONE
                        btnRetry.visibility = View.GONE
                        // With no devices yet, the spinning search status is shown; otherwise the
                        // found-device row stays visible and the big spinner stops.
                        synchronized(foundBleDevices) {
                            if (foundBleDevices.isEmpty()) {
                                lySearchStatus?.visibility = View.VISIBLE
                                tvSearchStatus?.text = StringResources.getText(StringKey.AUTO_PAIRING_SEARCH_HINT)
                                ivSearchStatus?.setImageResource(R.mipmap.img_searching_bt_hint)
                                ivSearchStatus?.startAnimation(bigAutoSearchAnimation)
                                lyAutoSearchDevice.visibility = View.GONE
                                ivDeviceMore.visibility = View.GONE
                                ivDevice1.visibility = View.GONE
                                ivDevice2.visibility = View.GONE
                                ivDevice3.visibility = View.GONE
                                ivDevice4.visibility = View.GONE
                            } else {
                                lySearchStatus?.visibility = View.GONE
                                lyAutoSearchDevice.visibility = View.VISIBLE
                                ivSearchStatus?.clearAnimation()
                            }
                        }
                        // A successful scan start re-enables the toggle and marks it checked with
                        // the cancel text, undoing the disabled state a permission or
                        // Bluetooth-off reply set.
                        cbAuto?.isEnabled = true
                        tvAuto?.isEnabled = true
                        cbAuto?.isChecked = true
                        tvAuto?.isSelected = true
                        tvAuto?.text = StringResources.getText(StringKey.BUTTON_AUTO_PAIRING_CANCEL_TEXT)
                    }
                    // Built with 90000 ms and 1000 ms; its action stops the scan and makes a
                    // permission request with a ChooseRealDeviceResetAction for this fragment.
                    searchTimer = ConditionalCountdownThread(90000L, 1000L, null) {
                        stopScan()
                        PermissionHelper.request(
                            getFragmentContext(), ChooseRealDeviceResetAction(this)
                        )
                    }
                    searchTimer?.start()
                }

                Action.BLE_RECEIVER_STOP_SCAN_SUC -> {
                    // A stop that BleService reports while scanning is still true restarts the
                    // search, but only in main-device mode, while resumed and while the bar is
                    // visible.
                    if (mid.isEmpty()) {
                        if (isResumed) {
                            if (lyAutoSearch.visibility == View.VISIBLE && scanning) {
                                startAutoSearch()
                            }
                        }
                    }
                }

                Action.BLE_RECEIVER_FOUND_DEVICE -> {
                    // Found-device replies are ignored while the Bluetooth prompt is visible.
                    if (lyBluetooth.visibility == View.VISIBLE) {
                        return
                    }
                    val info = msg.data1 as BleDeviceInfo
                    // Devices with no model code, or with a code no known model matches, are
                    // skipped, so unrelated Bluetooth devices never reach the list.
                    if (info.modCode == null) {
                        return
                    }

                    val model = GlobalModelUtils.findModelByModelCode(info.modCode!!)

                    // 设备不存在产品中
                    if (null == model) {
                        return
                    }
                    // The first known device cancels the timeout, and it is armed again only on
                    // the next scan-started reply.
                    searchTimer?.let {
                        it.interrupt()
                        searchTimer = null
                    }
                    var hasFound = false
                    // Duplicates are detected by Bluetooth address, so repeated advertisements
                    // from one device add a single entry.
                    for (item in foundBleDevices) {
                        // 防止重复添加
                        if (info.bleDevice.bluetoothDevice.address == item.bleDevice.bluetoothDevice.address) {
                            hasFound = true
                        }
                    }
                    if (!hasFound) {
                        // 添加到列表
                        foundBleDevices.add(info)
                    }

                    if (foundBleDevices.isEmpty()) {
                        lySearchStatus?.visibility = View.VISIBLE
                        lyAutoSearchDevice.visibility = View.GONE
                        ivDeviceMore.visibility = View.GONE
                        ivDevice1.visibility = View.GONE
                        ivDevice2.visibility = View.GONE
                        ivDevice3.visibility = View.GONE
                        ivDevice4.visibility = View.GONE
                    } else {
                        lySearchStatus?.visibility = View.GONE
                        lyAutoSearchDevice.visibility = View.VISIBLE
                        ivSearchStatus?.clearAnimation()
                    }
                    // Slots 0 to 3 fill ivDevice1 to ivDevice4; at index 4 the more icon is shown
                    // and the loop stops, so with 6 devices four icons and the more icon appear.
                    for (i in foundBleDevices.indices) {
                        if (i > 3) {
                            ivDeviceMore.visibility = View.VISIBLE
                            break
                        }
                        val device = foundBleDevices[i]
                        val deviceModel = GlobalModelUtils.findModelByModelCode(
                            device.modCode?.toInt() ?: 0
                        )
                        // ivDevice1 is the default, so slot 0 needs no case of its own.
                        var ivDevice: ImageView = ivDevice1
                        when (i) {
                            1 -> {
                                ivDevice = ivDevice2
                            }

                            2 -> {
                                ivDevice = ivDevice3
                            }

                            3 -> {
                                ivDevice = ivDevice4
                            }
                        }

                        // Known models load their realImage through Glide with the default search
                        // image as placeholder; a model code with no model shows the default
                        // image.
                        if (null != deviceModel) {
                            Glide.with(this)
                                .checkLoad(deviceModel.realImage)
                                .placeholder(R.mipmap.img_device_search_default).into(ivDevice)
                        } else {
                            ivDevice.setImageResource(R.mipmap.img_device_search_default)
                        }
                        ivDevice.visibility = View.VISIBLE
                    }
                }

                else -> {}
            }
        } else {
            // Outside multi mode, only a found-device list request aimed at this fragment is
            // answered, by posting the list back to the target named in the request's data1.
            if (msg.target == "ChooseRealDeviceFragment") {
                if (msg.action == Action.BLE_RECEIVER_ALL_FOUND_DEVICE) {
                    EventBus.getDefault().post(EventMsg().apply {
                        target = msg.data1 as String
                        action = Action.BLE_RECEIVER_ALL_FOUND_DEVICE
                        // The list object itself is sent, not a copy.
                        data1 = foundBleDevices
                    })
                }
            }
        }
    }

    /**
     * Hides the auto-search bar, as scrolling the product list down does, and resets its search.
     */
    fun hideAutoSearch() {
        // Hiding the bar first makes dealEvent ignore all later events, since it checks this
        // visibility before anything else.
        lyAutoSearch.visibility = View.GONE
        resetSearchState()
    }

    /**
     * 停止扫描
     */
    fun stopScan() {
        // Clearing the flag before posting means the service's stop-success reply is dropped, so
        // stopping never turns back into a restart.
        scanning = false
        EventBus.getDefault().post(EventMsg().apply {
            target = "BleService"
            action = Action.BLE_EVENT_STOP_SCAN
        })
    }

    /**
     * 自动搜索
     */
    fun startAutoSearch() {
        // Sets scanning and clears earlier results, so devices from a previous search do not stay
        // in the icon row.
        scanning = true
        foundBleDevices.clear()
        if ("GreenYard" != "DropLine") {
            llSearchContent?.visibility = View.VISIBLE
            btnRetry.visibility = View.GONE
            tvSearchStatus?.text = StringResources.getText(StringKey.AUTO_PAIRING_SEARCH_HINT)
            ivSearchStatus?.setImageResource(R.mipmap.img_searching_bt_hint)
            ivSearchStatus?.startAnimation(bigAutoSearchAnimation)
            cbAuto?.isChecked = true
            tvAuto?.isSelected = true
            tvAuto?.text = StringResources.getText(StringKey.BUTTON_AUTO_PAIRING_CANCEL_TEXT)
        }
        lyAutoSearchDevice.visibility = View.GONE
        ivDeviceMore.visibility = View.GONE
        ivDevice1.visibility = View.GONE
        ivDevice2.visibility = View.GONE
        ivDevice3.visibility = View.GONE
        ivDevice4.visibility = View.GONE
        // The bar's small spinner is restarted on every search start.
        ivAutoSearch.startAnimation(autoSearchAnimation)
        // Asks BleService for the Bluetooth state with data1 false; the state reply in dealEvent
        // then posts the actual scan request.
        EventBus.getDefault().post(EventMsg().apply {
            target = "BleService"
            action = Action.BLE_EVENT_BLUETOOTH_STATE
            data1 = false
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Interrupts the timer so its action cannot run on a destroyed fragment.
        searchTimer?.let {
            it.interrupt()
            searchTimer = null
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // 返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopScan()
            popBackStack()
            // Returning true consumes the back key after the scan is stopped; every other key
            // returns false and is left for others.
            return true
        }
        return false
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_select_real_device
    }

    override fun onResume() {
        super.onResume()
        // Reassigns the presenter's view, which another screen may have taken over while this one
        // was in the background.
        presenter.view = this
        if (mid.isEmpty()) {
            // The search resumes only in main-device mode with the bar visible and scanning still
            // true; after stopScan or resetSearchState, scanning is false and the search stays
            // off.
            if (lyAutoSearch.visibility == View.VISIBLE && scanning) {
                startAutoSearch()
            }
        }
    }

    override fun onDeviceAdded(position: Int, device: MainDevice?, mid: String) {
    }
}
