/*
 * Lists the child-device models that can be added under one main device, whose id arrives as the
 * "MID" argument. onCreate reads that id before initView runs. initView uses it to look up the
 * main device, pick the title and keep only the matching models. Tapping a model asks the
 * presenter to load its product groups. The presenter reports back through onAddDeviceConfig,
 * which merges model data into the config. The first step's flag then decides which setup fragment
 * SmartConfigActivity opens, and with which arguments. The scan button instead opens a scan-hint
 * fragment carrying the same MID.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import app.device.ProductGroupPresenter
import app.device.mvp.AddDeviceView
import app.dialog.CommonUtils
import text.StringKey
import app.text.StringResources
import app.ui.adapter.DeviceGridAdapter
import app.ui.adapter.ViewUtilsKt.createEmptyBundle
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.constant.ProductModel.DeviceModel
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.AddDeviceScanCodeHintFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApWifiFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceConnectionChooseFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceScanCodeHintFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceWifiFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddWiredMainDeviceFragment
import com.lorrotor.homgar.ui.widget.HGImageButton
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import app.ui.ClickBinder

class ChildDeviceSelectFragment : BaseMvpFragment<ProductGroupPresenter>(), AddDeviceView {
    lateinit var deviceGrid: GridView
    lateinit var backButton: ImageButton
    lateinit var scanButton: HGImageButton
    lateinit var titleView: TextView
    lateinit var hintView: TextView
    /**
     * Filtered working copy. Grid positions index straight into this list, so the adapter and the
     * item-click handler must share it.
     */
    var deviceList: ArrayList<DeviceModel> = ArrayList()
    /**
     * Empty until onCreate reads "MID".
     */
    var mainDeviceId: String = ""

    override fun getLayoutId2(): Int = R.layout.fragment_add_child_device

    override fun initView() {
        // The presenter is created here and given this view. onResume attaches the view again
        // later.
        presenter = ProductGroupPresenter().also { it.view = this }
        deviceGrid = requireView().findViewById(R.id.gvDevice)
        backButton = requireView().findViewById(R.id.btnBack)
        scanButton = requireView().findViewById(R.id.btnScan)
        titleView = requireView().findViewById(R.id.tvTitle)
        hintView = requireView().findViewById(R.id.tvHint)

        // Cloning keeps the removals below from touching the global list. If the cast fails, the
        // screen starts from an empty list.
        deviceList = GlobalModelUtils.childProductModels.clone() as? ArrayList<DeviceModel>
            ?: ArrayList()
        val mainDevice = Business.getMainDevice(mainDeviceId)
        // With no main device, the lookup uses model code 0.
        val mainModel = GlobalModelUtils.findModelByModelCode(mainDevice?.modelCode ?: 0)
        val modelCode = mainDevice?.modelCode
        val isSensorHub = modelCode == ProductModel.SENSOR_HUB.modelCode || modelCode == ProductModel.SENSOR_GATEWAY.modelCode
        // Only the first default sub-device is checked. A null or empty list counts as false.
        val hasSensorSubDevice = mainModel?.defaultSubDevice
            ?.getOrNull(0)?.let { sub ->
                sub.modelCode == ProductModel.SENSOR_CHILD.modelCode ||
                    sub.modelCode == ProductModel.SENSOR_PROBE.modelCode ||
                    sub.modelCode == ProductModel.SENSOR_NODE.modelCode
            } ?: false
        val titleKey = if (isSensorHub || hasSensorSubDevice) StringKey.ADD_SENSOR else StringKey.ADD_CHILD_TITLE
        setTextFromResult(StringResources.Companion, titleKey, titleView)
        setTextFromResult(StringResources.Companion, StringKey.ADD_DEVICE_SELECT_MODEL, hintView)

        // Keep only the models that can be added under this main device
        var index = 0
        // The index advances only when an item is kept, because removeAt shifts later items down.
        // For example, with [A, B, C] where B does not match: at index 0, A is kept and the index
        // becomes 1. B is removed, leaving [A, C]. Index 1 now holds C, which is checked next.
        while (index < deviceList.size) {
            val candidate = deviceList[index]
            // With no main device, initView returns before any adapter is set, so the grid shows
            // nothing. An empty list skips the loop and still gets an adapter.
            if (mainDevice == null) return
            if (!GlobalModelUtils.isDeviceMatch(mainDevice, candidate)) {
                deviceList.removeAt(index)
            } else {
                index++
            }
        }
        deviceGrid.adapter = DeviceGridAdapter(appContext, deviceList)
    }

    override fun initData() {
        ClickBinder.bindClick(backButton) { popBackStack() }
        // Models whose code is null are ignored on tap.
        ClickBinder.bindItemClick(deviceGrid) { _, _, position, _ ->
            val model = deviceList[position]
            model.code?.let { presenter.loadProductGroups(it) }
        }
        ClickBinder.bindClick(scanButton) { view ->
            val args = createEmptyBundle(view, "it").apply {
                // The main device id travels on so the scan flow keeps its target.
                putString("MID", mainDeviceId)
            }
            startFragment(AddDeviceScanCodeHintFragment().apply {
                arguments = args
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was started without arguments.
        val args = requireArguments()
        mainDeviceId = args.getString("MID", "")
        args.getString("iot_id", "")
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches this view each time the screen comes back to the foreground.
        presenter.view = this
    }

    override fun onAddDeviceConfig(config: AddDeviceConfigBean) {
        // Configs with no group code, or a group code that matches no known model, are dropped
        // silently.
        val group = config.groupCode ?: return
        val model = GlobalModelUtils.findModelByCode(group) ?: return

        // The copy replaces the config's model fields with those of the model found by group code;
        // all other fields stay as received.
        val mergedConfig = config.copy(
            modelCode = model.modelCode,
            model = model.model,
            displayModel = model.displayModel,
            otherModelCode = model.modelCodeArrayStr
        )
        // Only steps[0] drives navigation, so a config with no steps does nothing.
        if (mergedConfig.steps.isEmpty()) return
        val modelInfo = GlobalModelUtils.findModelByModelCode(mergedConfig.modelCode)
        val step = mergedConfig.steps[0]
        if (modelInfo == null) return
        if (modelInfo.isMainDevice) {
            // For main-device models, the flag picks the first setup fragment. An unlisted flag
            // starts nothing.
            val targetClass = when (step.flag) {
                "wifi" -> AddMainDeviceWifiFragment::class.java
                "smart_config" -> AddMainDeviceFragment::class.java
                "ap_config" -> AddMainDeviceApFragment::class.java
                "ap_wifi" -> AddMainDeviceApWifiFragment::class.java
                "lan_wifi_select" -> AddMainDeviceConnectionChooseFragment::class.java
                "scan_select" -> AddMainDeviceScanCodeHintFragment::class.java
                "scan_config" -> AddWiredMainDeviceFragment::class.java
                "normal" -> AddMainDeviceStepFragment::class.java
                else -> null
            }
            if (targetClass != null) {
                // Arguments carry branch 1, the first step and the merged config under the keys
                // read by the setup flow, plus need_filter.
                val args = CommonUtils.createIntBundle("add_device_branch", 1)
                CommonUtils.putStepAndConfig(step, args, "add_device_step", "add_device_config", mergedConfig)
                args.putBoolean("need_filter", true)
                startActivity(
                    QMUIFragmentActivity.intentOf(
                        appContext,
                        SmartConfigActivity::class.java,
                        targetClass,
                        args
                    )
                )
            }
        } else if (step.flag == "bluetooth_normal") {
            // A non-main model whose first step is bluetooth_normal. The Bundle itself is passed
            // as the intent arguments, so MID and iot_id come from the looked-up device. Nothing
            // starts if no main device matches mainDeviceId.
            try {
                val args = Bundle().apply {
                    putInt("add_device_branch", 1)
                    putInt("add_device_step", step.step)
                    putParcelable("add_device_config", mergedConfig)
                    Business.getMainDevice(mainDeviceId)?.let { device ->
                        putString("MID", device.mid)
                        putString("iot_id", device.iotId)
                        startActivity(
                            QMUIFragmentActivity.intentOf(
                                appContext,
                                SmartConfigActivity::class.java,
                                AddSubDeviceStepFragment::class.java,
                                this
                            )
                        )
                    }
                }
            } catch (error: IndexOutOfBoundsException) {
                error.printStackTrace()
            }
        } else if (step.flag == "normal") {
            // Same as the Bluetooth branch, except MID is the id this screen was given rather than
            // the device's own mid. Non-main models with any other flag start nothing.
            Business.getMainDevice(mainDeviceId)?.let { device ->
                try {
                    val args = Bundle().apply {
                        putInt("add_device_branch", 1)
                        putInt("add_device_step", step.step)
                        putParcelable("add_device_config", mergedConfig)
                        putString("MID", mainDeviceId)
                        putString("iot_id", device.iotId)
                    }
                    startActivity(
                        QMUIFragmentActivity.intentOf(
                            appContext,
                            SmartConfigActivity::class.java,
                            AddSubDeviceStepFragment::class.java,
                            args
                        )
                    )
                } catch (error: IndexOutOfBoundsException) {
                    error.printStackTrace()
                }
            }
        }
    }

    companion object
}
