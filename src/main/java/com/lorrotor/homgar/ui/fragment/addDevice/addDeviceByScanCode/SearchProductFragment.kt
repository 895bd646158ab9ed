/*
 * Drives a product picker for adding devices: the user types a query, or sees a stored history of
 * recently chosen products when the field is empty. Typed text is matched against the product
 * catalogue in four passes: model, top-level category, subcategory and brand. Each product appears
 * at most once, in pass order. Tapping a result asks AddDevicePresenter for the product's setup
 * configuration and moves the product to the front of the history. onConfig then opens the right
 * setup fragment inside SmartConfigActivity. initView creates the adapter and views that
 * initListener uses, so it must run first.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

import app.ui.adapter.ProductSearchAdapter
import app.ui.adapter.UtilityHelper
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.setOnClick
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ProductColumn
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.widget.dialog.BleDeviceAddTypeDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import app.device.mvp.RealDeviceView
import app.dialog.MiscUtils
import app.device.AddDevicePresenter
import org.json.JSONException
import com.qmuiteam.qmui.recyclerView.QMUIRVItemSwipeAction
import com.qmuiteam.qmui.recyclerView.QMUISwipeAction
import app.text.Logger
import app.text.PreferenceDelegate
import text.StringKey
import app.text.StringResources
import util.toFullString

/**
 * Acts as the view of AddDevicePresenter through RealDeviceView. Only onConfig and onStatus do
 * anything; the other callbacks are left empty.
 */
class SearchProductFragment : BaseMvpFragment<AddDevicePresenter>(), RealDeviceView {
    
    /**
     * Gateway id taken from the "MID" argument in onCreate. When it is not empty, both the
     * catalogue and the history are narrowed to sub-devices this gateway can take, and sub-device
     * setup goes straight to that gateway.
     */
    private var mid = ""
    /**
     * Gateway looked up from mid in initView. It stays null when mid is empty or the lookup finds
     * nothing, which turns off the history filter in the products getter.
     */
    private var mainDevice: MainDevice? = null
    
    lateinit var btnBack: ImageButton
    lateinit var etSearchContent: EditText
    lateinit var btnClearContent: ImageButton
    lateinit var rvProduct: RecyclerView
    lateinit var llHint: LinearLayout
    lateinit var tvHint: TextView
    
    private val gson: Gson = Gson()
    
    /**
     * Starts as DISPLAY_HISTORY (2). It is updated only through the adapter's onModeChanged
     * callback, not when products is assigned.
     */
    private var displayType: Int = 2
    
    /**
     * Recent products stored as a Gson JSON array in preferences, under a key built from
     * SHARE_TARGET and UID, so each user has their own history. Every read parses it again and
     * every write replaces it whole.
     */
    private var historyStrData: String by PreferenceDelegate(Business.SHARE_TARGET + "_" + Business.UID + "_product_history", "")

    // 历史记录模式下，只保留可添加到当前网关的子设备
    private var products: ArrayList<ProductModel.DeviceModel> = ArrayList<ProductModel.DeviceModel>()
        get() {
            val device = mainDevice
            if (displayType == DISPLAY_HISTORY && device != null) {
                var index = 0
                while (index < field.size) {
                    val model = field[index]
                    if (!model.isMainDevice && GlobalModelUtils.isDeviceMatch(device, model)) {
                        index++
                    } else {
                        field.removeAt(index)
                    }
                }
            }
            return field
        }
    /**
     * Shallow copy of the global catalogue. initView can remove entries from it without changing
     * GlobalModelUtils.deviceModels.
     */
    private val allProducts: ArrayList<ProductModel.DeviceModel> = GlobalModelUtils.deviceModels.clone() as ArrayList<ProductModel.DeviceModel>
    
    private lateinit var adapter: ProductSearchAdapter
    private lateinit var swipeAction: QMUIRVItemSwipeAction

    override fun initListener() {
        btnBack.setOnClick {
            popBackStack()
        }
        
        etSearchContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
            
            // Runs on every edit. Clearing the field reloads the history; any other text rebuilds
            // the result list from allProducts.
            override fun afterTextChanged(s: Editable) {
                // Empty input switches back to history mode. The list is cleared first so that a
                // failed parse leaves an empty history rather than stale search results.
                if (s.isEmpty()) {
                    btnClearContent.visibility = View.INVISIBLE
                    products.clear()
                    try {
                        val type = object : TypeToken<ArrayList<ProductModel.DeviceModel>>() {}.type
                        products = gson.fromJson(historyStrData, type)
                    } catch (e: Exception) {
                        Logger.logError(TAG, "解析本地缓存搜索历史记录异常")
                        Logger.logError(TAG, e.toFullString())
                    }
                    adapter.updateMode(DISPLAY_HISTORY, products)
                    llHint.visibility = View.GONE
                    return
                }
                
                btnClearContent.visibility = View.VISIBLE
                val tempModules: ArrayList<ProductModel.DeviceModel> = ArrayList()
                val tempModules2: ArrayList<ProductModel.DeviceModel> = ArrayList()
                
                //搜索型号
                allProducts.forEach { it ->
                    if (it.displayModel?.contains(s, true) == true || it.displayModel.isNullOrEmpty() && it.model.contains(s, true) || it.distributionName?.isNotEmpty() == true && it.distributionName?.contains(s, true) == true)
                        tempModules.add(it)
                }
                // A copy of the model matches. It collects every later pass, and contains() checks
                // against it stop any product from being added twice.
                val excludeChannels = tempModules.toCollection(ArrayList<ProductModel.DeviceModel>())
                //搜索品类
                
                allProducts.forEach { it ->
                    if (!excludeChannels.contains(it)) {
                        var column: ProductColumn? = GlobalModelUtils.findProductColumnByCode(it.productColumn)
                        val parentId = column?.parentId
                        if (parentId != null && parentId.isNotEmpty()) {
                            column = GlobalModelUtils.productColumnCache.filter { productColumn -> productColumn.id == parentId }.lastOrNull()
                        }
                        if (StringResources.getProductColumnText(column?.code).contains(s, true))
                            tempModules2.add(it)
                    }
                }
                
                excludeChannels.addAll(tempModules2)
                val excludeChannels2: ArrayList<ProductModel.DeviceModel> = ArrayList()
                
                //搜索子品类
                allProducts.forEach { it ->
                    if (!excludeChannels.contains(it)) {
                        val column = GlobalModelUtils.findProductColumnByCode(it.productColumn)
                        if (column != null && column.parentId.isNullOrEmpty())
                            return@forEach
                        if (StringResources.getProductColumnText(column?.code).contains(s, true))
                            excludeChannels2.add(it)
                    }
                }
                excludeChannels.addAll(excludeChannels2)
                val excludeChannels3: ArrayList<ProductModel.DeviceModel> = ArrayList()
                
                //搜索品牌
                
                allProducts.forEach { it ->
                    if (!excludeChannels.contains(it)) {
                        
                        // Looks up "product_brand_<code>" in order: private text, text, English
                        // private text, then English text. The two English tables are tried only
                        // when the app language is not "en". A missing key throws JSONException,
                        // which is caught so the next table is tried. If nothing is found, the
                        // code itself is returned. Example: code "x1" with no entry in any table
                        // is matched as "x1".
                        fun getBrandText(code: String): String {
                            val str = "product_brand_$code"
                            var result = ""
                            StringResources.privateTextJson?.let { json ->
                                result = try {
                                    json.getString(str)
                                } catch (e: JSONException) {
                                    ""
                                }
                            }
                            if (result.isEmpty()) {
                                StringResources.textJson?.let { json ->
                                    try {
                                        result = json.getString(str)
                                    } catch (e: JSONException) {
                                        Logger.logError("getProductText", "no such product brand:$code")
                                    }
                                }
                            }
                            if (result.isEmpty() && Business.language != "en") {
                                StringResources.englishPrivateTextJson?.let { json ->
                                    try {
                                        result = json.getString(str)
                                    } catch (e: JSONException) {
                                    }
                                }
                            }
                            if (result.isEmpty() && Business.language != "en") {
                                val englishJson = StringResources.englishTextJson
                                if (englishJson != null) {
                                    try {
                                        result = englishJson.getString(str)
                                    } catch (e: JSONException) {
                                        Logger.logError("getEnglishProductText", "no such product brand:$code")
                                    }
                                } else {
                                    Logger.logError("getEnglishProductText", "englishTextJson is empty")
                                }
                            }
                            return result.ifEmpty { code }
                        }
                        
                        // A product with no productBrand gets an empty brand list and cannot match
                        // in this pass.
                        val brands = it.productBrand?.split(",")?.map { code -> getBrandText(code) } ?: emptyList()
                        if (brands.any { brand -> brand.contains(s, true) })
                            excludeChannels3.add(it)
                    }
                }
                excludeChannels.addAll(excludeChannels3)

                // Results are ordered by pass: model matches first, then category, subcategory and
                // brand matches. The hint row is shown only when the list is empty.
                products = excludeChannels
                
                adapter.updateMode(DISPLAY_SEARCH, products)
                if (products.isNotEmpty()) llHint.visibility = View.GONE else llHint.visibility = View.VISIBLE
            }
        })
        
        
        etSearchContent.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                //隐藏键盘
                hideKeyboard(etSearchContent)
            }
        }
        
        
        // Clearing the text also fires afterTextChanged, which reloads the history. This handler
        // then does the same again and sets history mode explicitly.
        btnClearContent.setOnClick {
            etSearchContent.text.clear()
            products.clear()
            try {
                val type = object : TypeToken<ArrayList<ProductModel.DeviceModel>>() {}.type
                products = gson.fromJson(historyStrData, type)
            } catch (e: Exception) {
                Logger.logError(TAG, "解析本地缓存搜索历史记录异常")
                Logger.logError(TAG, e.toFullString())
            }
            adapter.updateMode(DISPLAY_HISTORY, products)
        }
        
        adapter.listener = object : ProductSearchAdapter.ProductSearchListener {
            // The presenter request and the history update are independent steps. The history is
            // written even before any configuration comes back.
            override fun onItemClick(it: ProductModel.DeviceModel) {
                //显示配网流程
                presenter.loadProductDistribution(it.modelCode)
                
                
                //保存缓存
                var products = ArrayList<ProductModel.DeviceModel>()
                // Works on a fresh copy parsed from preferences, not the displayed list, so a
                // search in progress is not disturbed. Only in history mode is the copy shown.
                try {
                    val type = object : TypeToken<ArrayList<ProductModel.DeviceModel>>() {}.type
                    products = gson.fromJson(historyStrData, type)
                } catch (e: Exception) {
                    Logger.logError(TAG, "解析本地缓存搜索历史记录异常")
                    Logger.logError(TAG, e.toFullString())
                }
                
                // Scans from the end and removes only the first entry found with the same
                // modelCode, then stops. The product is then inserted at index 0, so re-selecting
                // it moves it to the top instead of duplicating it.
                run exit@{
                    for (i in products.size - 1 downTo 0) {
                        if (products.get(i).modelCode == it.modelCode) {
                            products.removeAt(i)
                            return@exit
                        }
                    }
                }
                products.add(0, it)
                
                // Keeps at most 15 entries. Example: with 15 stored entries and a new product, the
                // list grows to 16 and the oldest, at index 15, is dropped.
                if (products.size > 15) {
                    products = products.subList(0, 15).toCollection(ArrayList<ProductModel.DeviceModel>())
                }
                
                historyStrData = gson.toJson(products)
                if (displayType == DISPLAY_HISTORY) {
                    this@SearchProductFragment.products = products
                    adapter.updateMode(DISPLAY_HISTORY, this@SearchProductFragment.products)
                }
            }
            
            // Swipe-to-delete applies only to history rows. In search mode, open swipe menus are
            // closed and the helper is detached from the RecyclerView.
            override fun onModeChanged(mode: Int) {
                displayType = mode
                if (mode == DISPLAY_SEARCH) {
                    swipeAction.clear()
                    swipeAction.attachToRecyclerView(null)
                } else {
                    swipeAction.attachToRecyclerView(rvProduct)
                }
            }
            
            // Deletes all history only after the user confirms. It then shows an empty list in
            // search mode, which also sets displayType through onModeChanged.
            override fun clear() {
                val dialogBuilder = HintDialog.DialogBuilder(getAppContext())
                MiscUtils.showHintDialog(StringResources, StringKey.CLEAR_PRODUCT_HISTORY_HINT, dialogBuilder)
                dialogBuilder.setConfirmListener(StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                    products.clear()
                    historyStrData = ""
                    adapter.updateMode(DISPLAY_SEARCH, ArrayList<ProductModel.DeviceModel>())
                }
                dialogBuilder.fitHintGravity(false).show()
            }
        }
    }
    
    /**
     * Handles a product's setup configuration. Only steps[0] is used, and nothing happens if there
     * are no steps or modelCode is not in the catalogue. Clearing the search text first resets the
     * list to history through the text watcher.
     */
    override fun onConfig(config: AddDeviceConfigBean) {
        
        if (config.steps.isEmpty()) return
        etSearchContent.text.clear()
        val model: ProductModel.DeviceModel =
            GlobalModelUtils.findModelByModelCode(config.modelCode) ?: return
        val step: AddDeviceStep = config.steps[0]
        
        // Main devices choose their setup fragment from the first step's flag. A flag not listed
        // here leaves clazz null, and no screen is opened.
        if(model.isMainDevice){
            var clazz: Class<out QMUIFragment>? = null
            
            when(step.flag){
                "smart_config" -> clazz =  AddMainDeviceFragment::class.java
                "ap_config" -> clazz =  AddMainDeviceApFragment::class.java
                "wifi" -> clazz =  AddMainDeviceWifiFragment::class.java
                "lan_wifi_select" ->    clazz =  AddMainDeviceConnectionChooseFragment::class.java
                "normal" -> clazz =  AddMainDeviceStepFragment::class.java
                "scan_config" -> clazz =  AddWiredMainDeviceFragment::class.java
                "ap_wifi" -> clazz =  AddMainDeviceApWifiFragment::class.java
                "scan_select" -> {
                    clazz = AddMainDeviceScanCodeHintFragment::class.java
                }
                "bluetooth_normal" ->    clazz =  AddSubBleDeviceStepFragment::class.java
            }
            
            clazz?.let { fragment ->
                val argument = Bundle().apply {
                    putInt("add_device_branch", 1)
                    putInt("add_device_step",step.step)
                    putParcelable("add_device_config",config)
                    putBoolean("need_filter",true)
                }
                startActivity(QMUIFragmentActivity.intentOf(getAppContext(), SmartConfigActivity::class.java, fragment, argument))
            }
        }else if (step.flag != null && step.flag == "bluetooth_normal"){
            try {
                val argument2 = Bundle().apply {
                    putInt("add_device_branch", 1)
                    putInt("add_device_step",step.step)
                    putParcelable( "add_device_config",config)
                    putString("MID", mid)
                }
                
                //跳转到子设备，所属网关
                if(mid.isNotEmpty()){
                    val device = Business.getMainDevice(mid)
                    argument2.putString("iot_id",device?.iotId ?: "")
                    startActivity(QMUIFragmentActivity.intentOf(getAppContext(), SmartConfigActivity::class.java, AddSubDeviceStepFragment::class.java, argument2))
                }else{
                    // Works on a copy of Business.deviceList, so removing gateways that don't
                    // match the model leaves the shared list unchanged.
                    val deviceList = Business.deviceList.clone() as ArrayList<MainDevice>
                    val subIterator = deviceList.iterator()
                    while (subIterator.hasNext()) {
                        val mainDevice = subIterator.next()
                        if(!GlobalModelUtils.isDeviceMatch(mainDevice, model)) {
                            subIterator.remove()
                        }
                    }
                    if(deviceList.isEmpty()) {
                        //完全没有网关的情况，直接进入
                        startActivity(QMUIFragmentActivity.intentOf(getAppContext(), SmartConfigActivity::class.java, AddSubBleDeviceStepFragment::class.java, argument2))
                    }else{
                        val builder = BleDeviceAddTypeDialog.DialogBuilder(getAppContext())
                        builder.setSelectListener {
                            // Choice 1 is direct Bluetooth setup. Choice 2 goes through a gateway.
                            // A single gateway must be enabled and its panel must report isTakeOn
                            // before it is used. With several gateways, ChooseMainDeviceFragment
                            // lets the user pick one, and no MID is passed.
                            when(it) {
                                1 -> {
                                    startActivity(QMUIFragmentActivity.intentOf(getAppContext(), SmartConfigActivity::class.java, AddSubBleDeviceStepFragment::class.java, argument2))
                                }
                                2 -> {
                                    if(deviceList.size == 1){
                                        val device = deviceList[0]
                                        if(device.enabled == 0){
                                            //网关已经禁用
                                            UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                                            return@setSelectListener
                                        }
                                        val panel = Business.getMainDevicePanel(deviceList,device.mid)
                                        if(panel?.isTakeOn != true){
                                            UtilityHelper.dispatchResult(StringResources, StringKey.DEVICE_OFFLINE)
                                            return@setSelectListener
                                        }
                                        argument2.putString("MID",device.mid)
                                        argument2.putString("iot_id",device.iotId)
                                        startActivity(QMUIFragmentActivity.intentOf(getAppContext(), SmartConfigActivity::class.java, AddSubDeviceStepFragment::class.java, argument2))
                                    }else{
                                        val argument3 = Bundle().apply {
                                            putInt("add_device_branch", 1)
                                            putInt("add_device_step",step.step)
                                            putParcelable( "add_device_config",config)
                                        }
                                        startActivity(QMUIFragmentActivity.intentOf(getAppContext(), SmartConfigActivity::class.java, ChooseMainDeviceFragment::class.java, argument3))
                                    }
                                }
                            }
                        }
                        builder.dialog.show()
                    }
                }
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
            }
        }else if(step.flag != null && step.flag == "normal"){
            if (mid.isNotEmpty()) {
                val device = Business.getMainDevice(mid)
                if (device != null) {
                    val argument = Bundle().apply {
                        putInt("add_device_branch", 1)
                        putInt("add_device_step", step.step)
                        putParcelable("add_device_config", config)
                        putString("MID", device.mid)
                        putString("iot_id", device.iotId)
                    }
                    startActivity(QMUIFragmentActivity.intentOf(getAppContext(), SmartConfigActivity::class.java, AddSubDeviceStepFragment::class.java, argument))
                }
            } else {
                val deviceList = Business.deviceList.clone() as ArrayList<MainDevice>
                val subIterator = deviceList.iterator()
                while (subIterator.hasNext()) {
                    val mainDevice = subIterator.next()
                    if (!GlobalModelUtils.isDeviceMatch(mainDevice, model)) {
                        subIterator.remove()
                    }
                }
                // No matching gateway: a hint dialog explains this, and its confirm button only
                // dismisses it.
                if (deviceList.isEmpty()) {
                    val dialogBuilder = HintDialog.DialogBuilder(getAppContext())
                    MiscUtils.showHintDialog(StringResources, StringKey.ADD_CHILD_NO_GATEWAY_HINT, dialogBuilder)
                    dialogBuilder.setConfirmListener(StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                        it.dismiss()
                    }
                    dialogBuilder.fitHintGravity(false).show()
                } else if (deviceList.size == 1) {
                    val device = deviceList[0]
                    if (device.enabled == 0) {
                        //网关已经禁用
                        UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                        return
                    }
                    val panel = Business.getMainDevicePanel(deviceList, device.mid)
                    if (panel?.isTakeOn != true) {
                        UtilityHelper.dispatchResult(StringResources, StringKey.DEVICE_OFFLINE)
                        return
                    }
                    try {
                        val argument = Bundle().apply {
                            putInt("add_device_branch", 1)
                            putInt("add_device_step", step.step)
                            putParcelable("add_device_config", config)
                            putString("MID", device.mid)
                            putString("iot_id", device.iotId)
                        }
                        startActivity(QMUIFragmentActivity.intentOf(getAppContext(), SmartConfigActivity::class.java, AddSubDeviceStepFragment::class.java, argument))
                    } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                    }
                } else {
                    val argument = Bundle().apply {
                        putInt("add_device_branch", 1)
                        putInt("add_device_step", step.step)
                        putParcelable("add_device_config", config)
                    }
                    startActivity(QMUIFragmentActivity.intentOf(getAppContext(), SmartConfigActivity::class.java, ChooseMainDeviceFragment::class.java, argument))
                }
            }
        }
        
    }
    
    
    override fun onDeviceAdded(errCode: Int, device: MainDevice?, isOnline: String?) {
    }

    /**
     * Status text from the presenter is shown as a message. Errors and toasts from it are ignored.
     */
    override fun onStatus(status: String) = showMessage(status)

    override fun onError(msg: String) {
    }

    override fun showToast(msg: String) {
    }
    
    /**
     * Sets up the presenter, looks up the views, narrows the catalogue to the gateway, loads the
     * history, then builds the swipe helper and the adapter. The adapter must exist before
     * initListener runs.
     */
    override fun initView() {

        presenter = AddDevicePresenter()
        presenter.view = this
        btnBack = requireView().findViewById(R.id.btnBack)
        etSearchContent = requireView().findViewById(R.id.etSearchContent)
        btnClearContent = requireView().findViewById(R.id.btnClearContent)
        rvProduct = requireView().findViewById(R.id.rvProduct)
        llHint = requireView().findViewById(R.id.llHint)
        tvHint = requireView().findViewById(R.id.tvHint)
        etSearchContent.setHint(StringResources.getText(StringKey.PRODUCT_INPUT_HINT))
        tvHint.text = StringResources.getText(StringKey.NO_PRODUCT_FOUND_HINT)
        
        // Keeps only sub-devices the gateway can host, using the same in-place loop as the
        // products getter. A missing gateway leaves the full catalogue.
        if (mid.isNotEmpty()) {
            mainDevice = Business.getMainDevice(mid)
            mainDevice?.let { device ->
                var index = 0
                while (index < allProducts.size) {
                    val model = allProducts[index]
                    if (!model.isMainDevice && GlobalModelUtils.isDeviceMatch(device, model)) {
                        index++
                    } else {
                        allProducts.removeAt(index)
                    }
                }
            }
        }
        
        // Shows the stored history first. A parse failure is logged and the list stays empty.
        try {
            val type = object: TypeToken<ArrayList<ProductModel.DeviceModel>>() {}.type
            products = gson.fromJson(historyStrData, type)
        } catch (e: Exception) {
            Logger.logError(TAG, "解析本地缓存搜索历史记录异常")
            Logger.logError(TAG, e.toFullString())
        }
        
        swipeAction = QMUIRVItemSwipeAction(false, object : QMUIRVItemSwipeAction.Callback() {
            // Only product item holders can be swiped. Other holders, such as the header, get
            // direction 0.
            override fun getSwipeDirection(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                return if (viewHolder is ProductSearchAdapter.ItemViewHolder)
                    1
                else
                    0
            }

            override fun onClickAction(swipeAction: QMUIRVItemSwipeAction, viewHolder: RecyclerView.ViewHolder, actionInfo: QMUISwipeAction?) {

                // Positions count the header row, so valid item positions run from 1 to
                // products.size. Example: position 3 removes products[2].
                val index = viewHolder.getAbsoluteAdapterPosition()
                if (index > 0 && index <= products.size) {
                    //由于头布局占用了一个item,所以index要减回去
                    val removed = products.removeAt(index - 1)
                    // History is parsed again here, with null treated as an empty list. The entry
                    // with the removed modelCode is deleted, and the result is saved back, so the
                    // displayed list and the stored list stay in step.
                    val history: ArrayList<ProductModel.DeviceModel> = try {
                        val type = object : TypeToken<ArrayList<ProductModel.DeviceModel>>() {}.type
                        gson.fromJson<ArrayList<ProductModel.DeviceModel>>(historyStrData, type) ?: ArrayList()
                    } catch (e: Exception) {
                        Logger.logError(TAG, e.toFullString())
                        ArrayList()
                    }
                    val historyIndex = history.indexOfFirst { it.modelCode == removed.modelCode }
                    if (historyIndex >= 0) history.removeAt(historyIndex)
                    historyStrData = gson.toJson(history)
                    adapter.updateMode(DISPLAY_HISTORY, products)
                }
            }
        })

        adapter = ProductSearchAdapter(getAppContext(), products)
        rvProduct.layoutManager = LinearLayoutManager(getAppContext())
        rvProduct.adapter = adapter
        swipeAction.attachToRecyclerView(rvProduct)
    }
    
    override fun getLayoutId2(): Int {
        return R.layout.fragment_product_search
    }

    companion object {
        //历史记录模式
        const val DISPLAY_HISTORY = 2

        //搜索模式
        const val DISPLAY_SEARCH = 1
    }
    
    /**
     * Reads the gateway id before the views are built. Without an arguments bundle,
     * requireArguments throws IllegalStateException, which is caught so that mid stays empty.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            mid = requireArguments().getString("MID", "")
        } catch(e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    
    /**
     * Sets the presenter's view back to this fragment on every resume, so results from the
     * presenter reach this fragment again.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
    }
    
}
