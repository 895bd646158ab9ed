/*
 * Shows a settings screen for one sub-device, picked by the "MID" and "addr" arguments. onCreate
 * loads the main device, sub-device and panel from Business. initView and refreshDeviceInfo paint
 * them, and onResume sets the localized labels before refreshing. An UPDATE_HOME_FRAGMENT event
 * refreshes again. The rename, displacement and customization rows need owner or right code 1 and
 * an enabled main device. Presenter callbacks such as onConfig, onSubDeviceDeleted and onRenamed
 * carry on these flows, and if the main device or sub-device can no longer be found, the activity
 * from getHomGarActivity is finished.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS0530THO

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView


import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity

import app.device.DeviceActionPresenter
import app.device.mvp.SettingsView
import app.dialog.CommonUtils
import app.dialog.MiscUtils
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.utils.ToastUtils
import app.ui.adapter.ViewUtilsKt
import app.activity.ReactViewUtils
import app.ui.ClickBinder
import theme.ThemeColors

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HCS0530THOSettingsFragment() : BaseMvpFragment<DeviceActionPresenter>(),
    SettingsView {
    
    /**
     * Main-device id from the "MID" argument, or empty if it is absent; used as the key for every
     * Business lookup and passed on to the style fragment and the add-device flow.
     */
    @JvmField var mid: String = ""
    /**
     * Sub-device address from the "addr" argument; getInt returns 0 when the key is missing.
     */
    @JvmField var deviceAddr: Int = 0
    /**
     * Reloaded by refreshDeviceInfo; the row click handlers dereference it with !!, so a row click
     * while it is null throws.
     */
    @JvmField var mainDevice: MainDevice? = null
    @JvmField var subDevice: SubDevice? = null
    /**
     * Loaded only in onCreate; refreshDeviceInfo reads its rssi and battery but never reloads it,
     * so those values come from the panel fetched at creation.
     */
    var devicePanel: DevicePanel? = null
    lateinit var titleView: TextView
    lateinit var nameTitleView: TextView
    lateinit var nameView: TextView
    lateinit var deviceIdTitleView: TextView
    lateinit var deviceIdView: TextView
    lateinit var deviceModelTitleView: TextView
    lateinit var deviceModelView: TextView
    lateinit var deviceAddressTitleView: TextView
    lateinit var deviceAddressView: TextView
    lateinit var batTitleView: TextView
    lateinit var batteryIcon: ImageView
    lateinit var rssiTitleView: TextView
    lateinit var rssiView: TextView
    lateinit var firmwareVerTitleView: TextView
    lateinit var firmwareVerView: TextView
    lateinit var displacementView: TextView
    lateinit var customizationView: TextView
    lateinit var nameLayout: RelativeLayout
    lateinit var deleteButton: ImageButton
    lateinit var displacementLayout: RelativeLayout
    lateinit var customizationLayout: RelativeLayout
    /**
     * The three chevrons are shown or hidden together with the delete button, depending on the
     * user's rights.
     */
    lateinit var chevron1: ImageView
    lateinit var chevron2: ImageView
    lateinit var chevron3: ImageView
    lateinit var backButton: ImageButton

    override fun getLayoutId2(): Int {
        return R.layout.fragment_hcs0530tho_settings
    }

    /**
     * Runs after the fragment's view exists, because requireView throws otherwise; it uses the
     * devices that onCreate has already loaded.
     */
    override fun initView() {
        mPresenter = DeviceActionPresenter()
        presenter.view = this
        
        titleView = requireView().findViewById(R.id.tvTitle)
        nameTitleView = requireView().findViewById(R.id.tvNameTitle)
        nameView = requireView().findViewById(R.id.tvName)
        rssiTitleView = requireView().findViewById(R.id.tvRssiTitle)
        rssiView = requireView().findViewById(R.id.tvRssi)
        firmwareVerTitleView = requireView().findViewById(R.id.tvFirmwareVerTitle)
        firmwareVerView = requireView().findViewById(R.id.tvFirmwareVer)
        nameLayout = requireView().findViewById(R.id.rlName)
        deviceIdTitleView = requireView().findViewById(R.id.tvDeviceIdTitle)
        deviceIdView = requireView().findViewById(R.id.tvDeviceId)
        deviceModelTitleView = requireView().findViewById(R.id.tvDeviceModelTitle)
        deviceModelView = requireView().findViewById(R.id.tvDeviceModel)
        deviceAddressTitleView = requireView().findViewById(R.id.tvDeviceAddressTitle)
        deviceAddressView = requireView().findViewById(R.id.tvDeviceAddress)
        batTitleView = requireView().findViewById(R.id.tvBatTitle)
        batteryIcon = requireView().findViewById(R.id.ivBat)
        chevron1 = requireView().findViewById(R.id.ivChevron1)
        chevron2 = requireView().findViewById(R.id.ivChevron2)
        chevron3 = requireView().findViewById(R.id.ivChevron3)
        customizationLayout = requireView().findViewById(R.id.rlCustomization)
        customizationView = requireView().findViewById(R.id.tvCustomization)
        displacementView = requireView().findViewById(R.id.tvDisplacement)
        displacementLayout = requireView().findViewById(R.id.rlDisplacement)
        
        backButton = requireView().findViewById(R.id.btnBack)
        deleteButton = requireView().findViewById(R.id.btnDelete)
        
        // SRC_IN keeps the icon's shape and replaces its pixels with the theme colour.
        val resolveColor = ThemeColors.getColor(getAppContext(), 1)
        deleteButton.colorFilter = PorterDuffColorFilter(resolveColor, PorterDuff.Mode.SRC_IN)
        
        val name = subDevice?.displayName ?: null
        nameView.text = name
        val did = subDevice?.did ?: null
        deviceIdView.text = did
        var modelToUse = subDevice?.displayModel ?: null
        // Fall back to the raw model only when the display model is empty
        if (modelToUse != null && modelToUse.isEmpty()) {
            modelToUse = subDevice?.model ?: null
        }
        deviceModelView.text = modelToUse
        val addr = subDevice?.addr ?: null
        // If subDevice is null, addr is null and Kotlin's nullable toString() puts the text "null"
        // in the view.
        deviceAddressView.text = addr.toString()
    }

    /**
     * Only wires click handlers; the rights shown by the chevrons are applied separately in
     * refreshDeviceInfo.
     */
    override fun initData() {
        ClickBinder.bindClick(backButton) {
            popBackStack()
        }
        
        ClickBinder.bindClick(nameLayout) {
            val ownerId = CommonUtils.getOwnerId(Business)
            // && binds tighter than ||, so this reads (ownerId == 1) || (rightCode == 1); for
            // example, ownerId 0 with right code 1 still gets through.
            if (ownerId != null && ownerId == 1 || MiscUtils.getRightCode(Business) == 1) {
                // A main device whose enabled flag is anything but 1 only produces the
                // gateway-disabled toast, and no dialog opens.
                if (mainDevice!!.enabled != 1) {
                    ToastUtils.showGatewayOfflineToast(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                } else {
                    val textLookup = TextManager.lookup
                    val deviceNameKey = StringKey.DEVICE_NAME
                    val deviceName = textLookup.getText(deviceNameKey)
                    val hintFormat = textLookup.getText(StringKey.ENTER_VALUE_HINT)
                    // Every "[name]" placeholder in the localized template is replaced by the
                    // localized device-name label.
                    val hint = hintFormat.replace("[name]", deviceName)
                    val builder = EditDialog.DialogBuilder(getAppContext())
                    builder.dialog.titleView.setText(deviceName)
                    builder.setHint(hint)
                    builder.setAllowedChars()
                    // The edit field is pre-filled with the raw name, not the displayName shown in
                    // the row; a null name becomes an empty string.
                    val deviceNameText = subDevice!!.name ?: ""
                    builder.setText(deviceNameText)
                    builder.setConfirmListener(
                        textLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        SettingEditConfirm(hint, this)
                    )
                    builder.dialog.show()
                }
            }
        }
        
        ClickBinder.bindClick(displacementLayout) {
            val ownerId = CommonUtils.getOwnerId(Business)
            if (ownerId != null && ownerId == 1 || MiscUtils.getRightCode(Business) == 1) {
                if (mainDevice!!.enabled != 1) {
                    ToastUtils.showGatewayOfflineToast(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                } else {
                    // With no sub-device the model code falls back to 0; a missing child product,
                    // code or device stops the handler without any message.
                    val modelCode = subDevice?.modelCode ?: 0
                    val childProduct = GlobalModelUtils.findChildProductByModelCode(modelCode)
                    if (childProduct != null) {
                        val code = childProduct.code
                        if (code != null) {
                            val device = subDevice
                            if (device != null) {
                                // The value returned by the presenter is stored in the inherited
                                // disposable field.
                                val resourceId = presenter.loadProductGroups(device.modelCode, code)
                                disposable = resourceId
                            }
                        }
                    }
                }
            }
        }
        
        ClickBinder.bindClick(customizationLayout) {
            val ownerId = CommonUtils.getOwnerId(Business)
            if (ownerId != null && ownerId == 1 || MiscUtils.getRightCode(Business) == 1) {
                if (mainDevice!!.enabled != 1) {
                    ToastUtils.showGatewayOfflineToast(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                } else {
                    // Uses the same "MID" and "addr" keys that onCreate reads, so the style
                    // fragment receives this device's identity.
                    val bundle = Bundle()
                    bundle.putString("MID", mid)
                    bundle.putInt("addr", deviceAddr)
                    val fragment = HCS0530THOStyleFragment()
                    fragment.arguments = bundle
                    startFragment(fragment)
                }
            }
        }
        
        // The click itself checks neither rights nor the enabled flag; for users without rights,
        // refreshDeviceInfo makes this button invisible.
        ClickBinder.bindClick(deleteButton) {
            val builder = HintDialog.DialogBuilder(getAppContext())
            // The hint text is put into the builder before the confirm listener is attached and
            // the dialog is shown.
            MiscUtils.showHintDialog(TextManager.lookup, StringKey.DEL_DEVICE_HINT, builder)
            val confirmText = TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
            val deleteConfirm = DeleteDeviceConfirm(this)
            builder.setConfirmListener(confirmText, deleteConfirm)
            builder.fitHintGravity(false)
                .show()
        }
    }

    /**
     * The presenter view is set again and all labels are re-read on each resume, so the texts
     * follow the current TextManager lookup.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        
        ViewUtilsKt.setTextFromResult(TextManager.lookup, StringKey.SETTINGS_TITLE, titleView)
        
        val deviceNameKey = StringKey.DEVICE_NAME
        val deviceName = TextManager.lookup.getText(deviceNameKey)
        nameTitleView.text = deviceName
        
        customizationView.text = TextManager.lookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        deviceIdTitleView.text = TextManager.lookup.getText(StringKey.DEVICE_ID)
        deviceModelTitleView.text = TextManager.lookup.getText(StringKey.DEVICE_MODEL)
        deviceAddressTitleView.text = TextManager.lookup.getText(StringKey.DEVICE_ADDRESS)
        batTitleView.text = TextManager.lookup.getText(StringKey.DEVICE_BAT)
        rssiTitleView.text = TextManager.lookup.getText(StringKey.DEVICE_RF_RSSI)
        firmwareVerTitleView.text = TextManager.lookup.getText(StringKey.DEVICE_FIRMWARE_VERSION)
        displacementView.text = TextManager.lookup.getText(StringKey.DEVICE_DISPLACEMENT)
        
        refreshDeviceInfo()
    }

    /**
     * Fills the identity fields before initView uses them; requireArguments throws if the fragment
     * was created without arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr")
        
        val business = Business
        mainDevice = business.getMainDevice(mid)
        subDevice = business.getSubDevice(mid, deviceAddr)
        devicePanel = business.getSubDevicePanel(business.deviceList, mid, deviceAddr, 1, 0)
    }

    /**
     * Delivered on the main thread, so the refresh can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Only messages that pass matchesMode with "msg"/"multi" and carry UPDATE_HOME_FRAGMENT
        // cause a refresh; all others are ignored.
        if (!ViewUtilsKt.matchesMode(msg, "msg", "multi") || msg.action != Action.UPDATE_HOME_FRAGMENT) {
            return
        }
        // The refresh waits until the running animation has finished.
        runAfterAnimation { refreshDeviceInfo() }
    }

    override fun onConfig(addDeviceConfigBean: AddDeviceConfigBean) {
        // steps[0] throws if the config has no steps.
        val step: AddDeviceStep = addDeviceConfigBean.steps[0]
        // Reads the main device fresh rather than using the field; if it has disappeared, nothing
        // is launched.
        val mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            return
        }
        val intBundle = CommonUtils.createIntBundle("add_device_branch", 1)
        CommonUtils.putStepAndConfig(step, intBundle, "add_device_step", "add_device_config", addDeviceConfigBean)
        intBundle.putString("MID", mainDevice.mid)
        intBundle.putString("iot_id", mainDevice.iotId)
        // Falls back to "0" as the device id when there is no sub-device.
        val did = subDevice?.did ?: "0"
        intBundle.putString("device_id", did)
        // Starts SmartConfigActivity hosting AddSubDeviceStepFragment, with the branch flag set to
        // 1 and the first step, the config and the device ids in the bundle.
        val smartConfigActivity = QMUIFragmentActivity.intentOf(
            getAppContext(),
            SmartConfigActivity::class.java,
            AddSubDeviceStepFragment::class.java,
            intBundle
        )
        startActivity(smartConfigActivity)
    }

    /**
     * Re-reads both devices from Business first; if either one is missing, the activity is
     * finished and the views are left unchanged.
     */
    fun refreshDeviceInfo() {
        val business = Business
        mainDevice = business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevice = business.getSubDevice(mid, deviceAddr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        val name = subDevice?.displayName ?: null
        nameView.text = name
        val did = subDevice?.did ?: null
        deviceIdView.text = did
        var modelToUse = subDevice?.displayModel ?: null
        // Fall back to the raw model only when the display model is empty
        if (modelToUse != null && modelToUse.isEmpty()) {
            modelToUse = subDevice?.model ?: null
        }
        deviceModelView.text = modelToUse
        val addr = subDevice?.addr ?: null
        deviceAddressView.text = addr.toString()
        
        // The RSSI shows "0" unless a panel exists and its isTakeOn is true.
        var rssiValue = "0"
        if (devicePanel != null && devicePanel!!.isTakeOn) {
            rssiValue = devicePanel?.rssi.toString()
        }
        rssiView.text = rssiValue
        
        // Maps the battery code to an icon: 1 is full, 2 is low and 3 is the no-battery image; 0,
        // null or any other value clears the icon. For example, bat 2 shows img_low_battery.
        val bat = devicePanel?.bat ?: null
        if (bat != null && bat == 0) {
            batteryIcon.setImageDrawable(null)
        } else if (bat != null && bat == 1) {
            batteryIcon.setImageResource(R.mipmap.img_full_battery)
        } else if (bat != null && bat == 2) {
            batteryIcon.setImageResource(R.mipmap.img_low_battery)
        } else if (bat != null && bat == 3) {
            batteryIcon.setImageResource(R.mipmap.img_no_battery)
        } else {
            batteryIcon.setImageDrawable(null)
        }
        
        val firmwareVer = subDevice?.softVer ?: null
        firmwareVerView.text = firmwareVer
        
        // mHome!! throws if no home is loaded. The controls stay visible when owner is 1 or the
        // right code is 1; for example, owner 0 with right code 1 still shows them.
        val ownerValue = Business.mHome!!.owner
        if (ownerValue == null || ownerValue != 1) {
            val rightCode = MiscUtils.getRightCode(Business)
            if (rightCode == null || rightCode != 1) {
                // INVISIBLE keeps the layout space, so the rows do not shift when the controls are
                // hidden.
                deleteButton.visibility = View.INVISIBLE
                chevron1.visibility = View.INVISIBLE
                chevron2.visibility = View.INVISIBLE
                chevron3.visibility = View.INVISIBLE
                return
            }
        }
        deleteButton.visibility = View.VISIBLE
        chevron1.visibility = View.VISIBLE
        chevron2.visibility = View.VISIBLE
        chevron3.visibility = View.VISIBLE
    }

    /**
     * After a successful delete there is nothing left to show, so the activity is finished.
     */
    override fun onSubDeviceDeleted() {
        ReactViewUtils.getHomGarActivity(this)?.finish()
    }

    /**
     * Ignores the name parameter and shows the displayName of the cached subDevice object; the
     * next refreshDeviceInfo reloads it from Business.
     */
    override fun onRenamed(name: String?) {
        val displayName = subDevice?.displayName ?: null
        nameView.text = displayName
    }
}
