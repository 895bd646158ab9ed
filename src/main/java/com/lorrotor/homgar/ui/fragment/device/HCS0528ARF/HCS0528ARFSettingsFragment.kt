/*
 * Shows and edits the settings of one sub-device, which is found by the MID and addr arguments.
 * onCreate reads those arguments and loads the main device, the sub-device and its panel from
 * Business. initView binds the views and fills in the fixed fields. initData wires the row and
 * button handlers, and it needs initView to have run first because the lateinit views are assigned
 * there. Each onResume sets the localized titles and calls refreshDeviceInfo, which reads the
 * device state again and enables or disables editing by permission. Presenter callbacks for
 * config, rename and delete arrive through the SettingsView methods.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS0528ARF

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import app.device.DeviceActionPresenter
import app.device.mvp.SettingsView
import app.dialog.CommonUtils
import app.dialog.MiscUtils
import app.activity.ReactViewUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.matchesMode
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.touch.TouchDispatcher
import app.ui.ClickBinder
import theme.ThemeColors

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.WarningBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.device.WarningValueSettingsFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements SettingsView so that DeviceActionPresenter can call back into onConfig, onRenamed and
 * onSubDeviceDeleted.
 */
@Suppress("FunctionName")class HCS0528ARFSettingsFragment : BaseMvpFragment<DeviceActionPresenter>(), SettingsView {

    //设备详情
    private lateinit var tvTitle: TextView
    private lateinit var tvName: TextView
    private lateinit var tvRssi: TextView
    private lateinit var tvFirmwareVer: TextView
    private lateinit var tvNameTitle: TextView
    private lateinit var tvDeviceModel: TextView
    private lateinit var tvDeviceId: TextView
    private lateinit var tvDisplacement: TextView
    private lateinit var tvCreateVD201: TextView
    private lateinit var tvCustomization: TextView
    private lateinit var tvFirmwareVerTitle: TextView
    private lateinit var tvRssiTitle: TextView
    private lateinit var tvDeviceModelTitle: TextView
    private lateinit var tvDeviceIdTitle: TextView
    private lateinit var ivBat: ImageView
    private lateinit var tvBatTitle: TextView
    private lateinit var tvDeviceAddress: TextView
    private lateinit var tvDeviceAddressTitle: TextView
    private lateinit var rlName: RelativeLayout
    private lateinit var rlDisplacement: RelativeLayout
    private lateinit var rlCustomization: RelativeLayout
    private lateinit var btnDelete: ImageButton
    private lateinit var ivChevron3: ImageView
    private lateinit var ivChevron2: ImageView
    private lateinit var ivChevron1: ImageView
    private lateinit var btnBack: ImageButton
    private lateinit var rlTemperature: RelativeLayout
    private lateinit var tvTemperatureTitle: TextView
    /**
     * Checked when either temperature alarm is on in originalWarningBean. Its touches go to a
     * TouchDispatcher rather than a click handler.
     */
    lateinit var cbTemperature: CheckBox


    
    /**
     * mid and addr together identify the sub-device. Every Business lookup here uses them, and
     * they are passed on to the child fragments as "MID" and "addr".
     */
    @JvmField var mid: String = ""
    @JvmField var addr = 0
    /**
     * Set in onCreate and replaced in refreshDeviceInfo. Several handlers dereference these with
     * !!, so they rely on refreshDeviceInfo having already finished the screen when a lookup
     * fails.
     */
    @JvmField var subDevice: SubDevice? = null
    private var devicePanel: DevicePanel? = null
    @JvmField var mainDevice: MainDevice? = null
    /**
     * Parsed from the fourth comma-separated field of subDevice.param. originalWarningBean is a
     * copy of it, taken each time it is reparsed, and the checkbox state is read from that copy.
     */
    private var warningBean: WarningBean = WarningBean()
    var originalWarningBean: WarningBean = warningBean.copy()
    override fun getLayoutId2(): Int {
        return R.layout.fragment_hcs0528arf_settings
    }

    /**
     * Each edit row checks the permission first and shows the gateway-disabled hint when the main
     * device's enabled flag is not 1. The permission check passes when the owner id or the right
     * code equals 1, and if it fails the click does nothing and shows no message.
     */
    override fun initData() {
        ClickBinder.bindClick(btnBack) {
            popBackStack()
        }

        //设备名称
        ClickBinder.bindClick(rlName) {
            if (CommonUtils.getOwnerId(Business) == 1 || MiscUtils.getRightCode(Business) == 1) {
                // The !! throws if mainDevice is null, unlike the temperature handler below, which
                // uses a safe call.
                if (mainDevice!!.enabled != 1) {
                    UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                    return@bindClick
                }
                // The hint is the enter-value text with its [name] placeholder replaced by the
                // localized device-name label. It is also passed to the confirm listener.
                val deviceName = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
                val hint = TextManager.TextLookup.getText(StringKey.ENTER_VALUE_HINT)
                    .replace("[name]", deviceName)
                val builder = EditDialog.DialogBuilder(getAppContext())
                builder.dialog.tvTitle.text = deviceName
                builder.setHint(hint)
                builder.setAllowedChars()
                // The dialog is prefilled with the raw name, not displayName, and with an empty
                // string when the name is null.
                builder.setText(subDevice!!.name ?: "")
                builder.setConfirmListener(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    SettingEditConfirm(hint, this@HCS0528ARFSettingsFragment)
                )
                builder.dialog.show()
            }
        }


        //位移阀值
        ClickBinder.bindClick(rlDisplacement) {
            if (CommonUtils.getOwnerId(Business) == 1 || MiscUtils.getRightCode(Business) == 1) {
                if (mainDevice!!.enabled != 1) {
                    UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                    return@bindClick
                }
                // A modelCode of null is looked up as 0. The request is sent only when a model is
                // found, that model has a code and subDevice is not null; otherwise the click is
                // silently ignored. The returned disposable is kept in the base class field.
                GlobalModelUtils.findModelByModelCode(subDevice?.modelCode ?: 0)?.let { model ->
                    val actionPresenter = presenter
                    model.code?.let { code ->
                        subDevice?.let {
                            disposable = actionPresenter.loadProductGroups(it.modelCode, code)
                        }
                    }
                }
            }
        }

        ClickBinder.bindClick(rlCustomization) {
            if (CommonUtils.getOwnerId(Business) == 1 || MiscUtils.getRightCode(Business) == 1) {
                if (mainDevice!!.enabled != 1) {
                    UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                    return@bindClick
                }
                // The style screen gets the same MID/addr pair, so it can look up the same
                // sub-device itself.
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putInt("addr", addr)
                startFragment(HCS0528ARFStyleFragment().apply {
                    arguments = bundle
                })
            }
        }

        ClickBinder.bindClick(rlTemperature) {
            // With a safe call, a null mainDevice counts as not enabled and shows the hint instead
            // of throwing. This check comes before the permission check, so every user sees the
            // hint.
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            // owners and fully authorised members may always open it, others only while the alarm is on
            val isValid = Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1 || cbTemperature.isChecked
            if (!isValid) {
                return@bindClick
            }
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            // The type value 0 is passed to WarningValueSettingsFragment along with the device
            // keys.
            bundle.putInt("type", 0)
            startFragment(WarningValueSettingsFragment().apply {
                arguments = bundle
            })
        }

        // The dispatcher gets this fragment and the value 1. How a touch is handled is decided
        // there, not by the CheckBox's own toggling.
        cbTemperature.setOnTouchListener(TouchDispatcher(this, 1))

        // 删除设备
        ClickBinder.bindClick(btnDelete) {
            // No permission check is made in this handler. For users without rights,
            // refreshDeviceInfo sets the delete button INVISIBLE.
            val dialog = HintDialog.DialogBuilder(getAppContext())
            MiscUtils.showHintDialog(TextManager, StringKey.DEL_DEVICE_HINT, dialog)
            dialog.setConfirmListener(
                TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                DeleteDeviceConfirm(this@HCS0528ARFSettingsFragment)
            )
            dialog.fitHintGravity(false).show()
        }
    }

    override fun initView() {
        // The presenter is created before any handler can use it. onResume sets presenter.view
        // again each time the fragment comes back.
        presenter = DeviceActionPresenter()
        presenter.view = this

        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvName = requireView().findViewById(R.id.tvName)
        tvRssi = requireView().findViewById(R.id.tvRssi)
        tvFirmwareVer= requireView().findViewById(R.id.tvFirmwareVer)
        tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
        tvDeviceModel = requireView().findViewById(R.id.tvDeviceModel)
        tvDeviceId = requireView().findViewById(R.id.tvDeviceId)
        tvDisplacement = requireView().findViewById(R.id.tvDisplacement)
        tvCreateVD201 = requireView().findViewById(R.id.tvCreateVD201)
        tvCustomization = requireView().findViewById(R.id.tvCustomization)
        tvFirmwareVerTitle = requireView().findViewById(R.id.tvFirmwareVerTitle)
        tvRssiTitle = requireView().findViewById(R.id.tvRssiTitle)
        tvDeviceModelTitle = requireView().findViewById(R.id.tvDeviceModelTitle)
        tvDeviceIdTitle = requireView().findViewById(R.id.tvDeviceIdTitle)
        ivBat = requireView().findViewById(R.id.ivBat)
        tvBatTitle = requireView().findViewById(R.id.tvBatTitle)
        tvDeviceAddress = requireView().findViewById(R.id.tvDeviceAddress)
        tvDeviceAddressTitle =requireView().findViewById(R.id.tvDeviceAddressTitle)
        rlName = requireView().findViewById(R.id.rlName)
        rlDisplacement = requireView().findViewById(R.id.rlDisplacement)
        rlCustomization = requireView().findViewById(R.id.rlCustomization)
        val rlCreateVD201 = requireView().findViewById<RelativeLayout>(R.id.rlCreateVD201)
        btnDelete = requireView().findViewById(R.id.btnDelete)
        ivChevron3 = requireView().findViewById(R.id.ivChevron3)
        ivChevron2 = requireView().findViewById(R.id.ivChevron2)
        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        btnBack = requireView().findViewById(R.id.btnBack)
        rlTemperature = requireView().findViewById(R.id.rlTemperature)
        tvTemperatureTitle = requireView().findViewById(R.id.tvTemperatureTitle)
        cbTemperature = requireView().findViewById(R.id.cbTemperature)

        // delete
        val filter = PorterDuffColorFilter(
            ThemeColors.getColor(getAppContext(), 1),
            PorterDuff.Mode.SRC_IN
        )
        btnDelete.colorFilter = filter
        // These fields are filled from the data loaded in onCreate. refreshDeviceInfo fills them
        // again in onResume with data read afresh.
        tvName.text = subDevice?.displayName
        tvDeviceId.text = subDevice?.did
        val modelStr = subDevice?.displayModel
        // An empty displayModel falls back to model, so "" shows model. A null displayModel is
        // shown as null, and any other value is shown as is.
        tvDeviceModel.text =
            if (modelStr != null && modelStr.isEmpty()) subDevice?.model else modelStr
        // Calling toString on a null addr gives the text "null".
        tvDeviceAddress.text = subDevice?.addr.toString()
    }


    /**
     * The config's first step is read. If steps is empty, the [0] access throws. The bundle
     * carries the branch flag 1, the step, the config and the device keys, and SmartConfigActivity
     * is started hosting AddSubDeviceStepFragment. Nothing starts when Business has no main device
     * for mid.
     */
    override fun onConfig(addDeviceConfigBean: AddDeviceConfigBean) {
        val step = addDeviceConfigBean.steps[0]
        val mainDevice = Business.getMainDevice(mid)
        if (mainDevice != null) {
            val bundle = CommonUtils.createIntBundle("add_device_branch", 1)
            CommonUtils.putStepAndConfig(
                step,
                bundle,
                "add_device_step",
                "add_device_config",
                addDeviceConfigBean
            )
            bundle.putString("MID", mainDevice.mid)
            bundle.putString("iot_id", mainDevice.iotId)
            // The device id falls back to "0" when subDevice is null.
            bundle.putString("device_id", subDevice?.did ?: "0")
            startActivity(
                QMUIFragmentActivity.intentOf(
                    getAppContext(),
                    SmartConfigActivity::class.java,
                    AddSubDeviceStepFragment::class.java,
                    bundle
                )
            )
        }

    }

    /**
     * Runs on the main thread. It reacts only to UPDATE_HOME_FRAGMENT messages that match the
     * "msg"/"multi" mode, and the refresh waits until the running animation is done.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (matchesMode(msg, "msg", "multi")
            && msg.action == Action.UPDATE_HOME_FRAGMENT
        ) {
            runAfterAnimation { refreshDeviceInfo() }
        }
    }

    /**
     * Reloads the main device, the sub-device and the panel. If either device is gone, it finishes
     * the hosting activity and returns before touching any view, so the later !! uses are reached
     * only with a found sub-device.
     */
    private fun refreshDeviceInfo() {
        val business = Business
        mainDevice = business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevice = business.getSubDevice(mid, addr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        // The panel is read again, so signal and battery follow the current device state.
        devicePanel = business.getSubDevicePanel(business.deviceList, mid, addr, 1, 0)
        tvName.text = subDevice!!.displayName
        tvDeviceId.text = subDevice?.did
        val modelStr = subDevice?.displayModel
        tvDeviceModel.text =
            if (modelStr != null && modelStr.isEmpty()) subDevice?.model else modelStr
        tvDeviceAddress.text = subDevice?.addr.toString()

        // Split on commas, a param needs at least four fields. For example, "a,b,c,d" parses "d".
        // A shorter param resets both beans to defaults, and a null or empty param leaves the
        // previous beans as they are.
        val param = subDevice?.param
        if (param != null && param.isNotEmpty()) {
            val ary = param.split(",")
            if (ary.size > 3) {
                warningBean = WarningBean.getWarningBeanByParam(ary[3])
                Logger.logError(TAG, warningBean.toString())
                originalWarningBean = warningBean.copy()
            } else {
                warningBean = WarningBean()
                originalWarningBean = warningBean.copy()
            }
        }


        // The checkbox follows the parsed snapshot, not any unsaved edit. It is checked if the
        // high or the low temperature alarm is on.
        cbTemperature.isChecked = originalWarningBean.isHighTempOn || originalWarningBean.isLowTempOn

        // 网络信号
        val signalStr = if (devicePanel?.isTakeOn == true) {
            devicePanel?.rssi.toString()
        } else {
            "0"
        }
        tvRssi.text = signalStr
        // 电池
        when (devicePanel?.bat) {
            0 -> {
                ivBat.setImageDrawable(null)
            }

            1 -> {
                ivBat.setImageResource(R.mipmap.img_full_battery)
            }

            2 -> {
                ivBat.setImageResource(R.mipmap.img_low_battery)
            }

            3 -> {
                ivBat.setImageResource(R.mipmap.img_no_battery)
            }

            else -> {
                ivBat.setImageDrawable(null)
            }
        }
        tvFirmwareVer.text = subDevice?.softVer

        //修改交互
        if (business.mHome!!.owner != 1 && MiscUtils.getRightCode(business) != 1) {
            btnDelete.visibility = View.INVISIBLE
            ivChevron1.visibility = View.INVISIBLE
            ivChevron2.visibility = View.INVISIBLE
            ivChevron3.visibility = View.INVISIBLE
            cbTemperature.isEnabled = false
        } else {
            btnDelete.visibility = View.VISIBLE
            ivChevron1.visibility = View.VISIBLE
            ivChevron2.visibility = View.VISIBLE
            ivChevron3.visibility = View.VISIBLE
            cbTemperature.isEnabled = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws when no arguments were given. A missing MID becomes "" and a
        // missing addr becomes 0.
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")
        // These run as members of Business, so deviceList here is Business.deviceList.
        Business.run {
            mainDevice = getMainDevice(mid)
            subDevice = getSubDevice(mid, addr)
            devicePanel = getSubDevicePanel(deviceList, mid, addr, 1, 0)
        }
    }


    override fun onResume() {
        super.onResume()
        // The view is set again on each resume, so presenter callbacks reach this instance.
        presenter.view = this
        // The titles are set again on each resume, so they show the current TextManager strings.
        setTextFromResult(TextManager, StringKey.SETTINGS_TITLE, tvTitle)
        tvNameTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        tvCustomization.text =
            TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvDeviceIdTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_ID)
        tvDeviceModelTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODEL)
        tvDeviceAddressTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_ADDRESS)
        tvBatTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT)
        tvRssiTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_RF_RSSI)
        tvFirmwareVerTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_FIRMWARE_VERSION)
        tvDisplacement.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
        tvTemperatureTitle.text = TextManager.TextLookup.getText(StringKey.SENSOR_WARNING_SETTINGS)

        // Runs last, after the titles, so the data fields and permission states reflect Business
        // at the time of resume.
        refreshDeviceInfo()
    }

    /**
     * The name argument is ignored. The label is filled again from subDevice.displayName instead.
     */
    override fun onRenamed(name: String?) {
        tvName.text = subDevice?.displayName
    }

    /**
     * After deletion the whole hosting activity is closed, not just this fragment.
     */
    override fun onSubDeviceDeleted() {
        ReactViewUtils.getHomGarActivity(this)?.finish()
    }
    companion object {
        private const val DEFAULT_CODE = 0
    }
}
