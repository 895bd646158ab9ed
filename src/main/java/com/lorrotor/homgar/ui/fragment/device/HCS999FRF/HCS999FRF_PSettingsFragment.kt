/*
 * Shows and edits the settings of one sub-device that hangs off a gateway. The device is picked by
 * the "MID" and "addr" fragment arguments. onCreate looks up the gateway, the sub-device and its
 * panel in Business. initView creates the presenter, binds the views and fills in the fixed
 * fields. onResume sets the localized labels and then calls refreshDeviceInfo, which reloads the
 * data and closes the host activity when the device is gone. The row handlers in initData check
 * rights and gateway state before opening child screens, dialogs or a presenter load, and EventBus
 * messages trigger a refresh.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS999FRF

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import app.ui.adapter.ViewUtilsKt
import app.dialog.CommonUtils
import app.dialog.MiscUtils
import app.device.mvp.SettingsView
import helper.DialogUtils
import app.device.DeviceActionPresenter
import text.StringKey
import app.text.TextManager
import app.helpers.TransformUtils

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SignalType
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.setSignalStrength
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.device.DeviceCorrectionFragment
import com.lorrotor.homgar.ui.fragment.device.WarningSettingsFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity

import app.util.ExceptionUtil

import helper.ActivityHelper

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.runOnUiThread

import listener.click

import theme.ThemeColors

/**
 * Implements the SettingsView callbacks onConfig, onSubDeviceDeleted and onRenamed, which are
 * driven by the DeviceActionPresenter created in initView.
 */
class HCS999FRF_PSettingsFragment : BaseMvpFragment<DeviceActionPresenter>(), SettingsView {
    /**
     * Gateway id read from the "MID" argument in onCreate, or "" when it is absent; it keys every
     * Business lookup and is passed on to child screens.
     */
    @JvmField var mid: String = ""
    /**
     * Sub-device address read from the "addr" argument, which reads as 0 when the key is missing;
     * it is used with mid to look up the sub-device and its panel.
     */
    @JvmField var address: Int = 0
    @JvmField var subDevice: SubDevice? = null// 子设备
    /**
     * Panel status of this sub-device; it is replaced in onCreate and on every refresh and is read
     * only in refreshDeviceInfo for signal and battery.
     */
    private var devicePanel: DevicePanel? = null
    @JvmField var mainDevice: MainDevice? = null// 网关

    /**
     * All views below are bound in initView, so reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var titleView: TextView
    lateinit var nameView: TextView
    lateinit var rssiView: TextView
    lateinit var firmwareVerView: TextView
    lateinit var nameTitleView: TextView
    lateinit var deviceModelView: TextView
    lateinit var deviceIdView: TextView
    lateinit var displacementView: TextView
    lateinit var customizationView: TextView
    lateinit var firmwareVerTitleView: TextView
    lateinit var rssiTitleView: TextView
    lateinit var deviceModelTitleView: TextView
    lateinit var deviceIdTitleView: TextView
    lateinit var batteryImageView: ImageView
    lateinit var batTitleView: TextView
    lateinit var deviceCreateVD201: TextView
    lateinit var nameLayout: RelativeLayout
    lateinit var displacementLayout: RelativeLayout
    lateinit var customizationLayout: RelativeLayout
    lateinit var createVD201Layout: RelativeLayout
    lateinit var removeButton: ImageButton
    lateinit var chevron4View: ImageView
    lateinit var chevron3View: ImageView
    lateinit var chevron2View: ImageView
    lateinit var chevron1View: ImageView
    lateinit var backButton: ImageButton
    lateinit var warningView: TextView
    lateinit var deviceAddressView: TextView
    lateinit var deviceAddressTitleView: TextView
    lateinit var warningLayout: RelativeLayout
    lateinit var chevron5View: ImageView
    lateinit var correctionLayout: RelativeLayout
    lateinit var correctionView: TextView
    lateinit var chevron6View: ImageView
    lateinit var rssiTitleHelp: ImageView
    lateinit var rssiImg: ImageView

    /**
     * Uses views and the presenter set up in initView, so it must run after initView. Every
     * editing row applies the same two gates: without owner id 1 or right code 1 the tap is
     * silently ignored, and with a gateway whose enabled flag is not 1 a toast is shown instead.
     */
    override fun initData() {
        backButton.click an@{
            popBackStack()
        }

        nameLayout.click an@{
            // 如果不是所有者，不允许修改
            if (CommonUtils.getOwnerId(Business) != 1 && MiscUtils.getRightCode(Business) != 1) {
                return@an
            }
            if (mainDevice!!.enabled != 1) {
                MiscUtils.showToast(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                return@an
            }
            val deviceNameKey = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
            // The localized hint holds a "[name]" placeholder, which is replaced with the
            // localized device-name label so one hint text serves any field.
            val enterValueHint = TextManager.TextLookup.getText(StringKey.ENTER_VALUE_HINT).replace("[name]", deviceNameKey)
            EditDialog.DialogBuilder(getAppContext()).apply {
                dialog.nameView.text = deviceNameKey
                setHint(enterValueHint)
                setAllowedChars()
                // Prefills the dialog with the current name, or an empty field when the name is
                // null; the confirm handler receives both the hint and this fragment.
                setText(subDevice!!.name ?: "")
                setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), HCS999FRF_PSettingsEditConfirm(enterValueHint, this@HCS999FRF_PSettingsFragment))
            }.dialog.show()
        }

        displacementLayout.click an@{
            // 如果不是所有者，不允许修改
            if (CommonUtils.getOwnerId(Business) != 1 && MiscUtils.getRightCode(Business) != 1) {
                return@an
            }
            if (mainDevice!!.enabled != 1) {
                MiscUtils.showToast(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                return@an
            }
            val subDevice = subDevice
            // Falls back to model code 0 when there is no sub-device. Each later step returns
            // quietly if the child product, its code or the sub-device is missing.
            val subDeviceModelCode = subDevice?.modelCode ?: 0
            val childProductByModelCode = GlobalModelUtils.findChildProductByModelCode(subDeviceModelCode) ?: return@an
            val presenter = presenter
            val productName = childProductByModelCode.code ?: return@an
            // The local subDevice shadows the field, so the field is read again here to get a
            // non-null value for the presenter call.
            val currentSubDevice = this.subDevice ?: return@an
            // Keeps the returned handle in the base class's disposable field.
            disposable =
                presenter.loadProductGroups(currentSubDevice.modelCode, productName)
        }

        customizationLayout.click an@{
            // 如果不是所有者，不允许修改
            if (CommonUtils.getOwnerId(Business) != 1 && MiscUtils.getRightCode(Business) != 1) {
                return@an
            }
            if (mainDevice!!.enabled != 1) {
                MiscUtils.showToast(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                return@an
            }
            // Child screens get the same MID and addr keys that this fragment reads in onCreate,
            // so they resolve the same device.
            val bundle = Bundle().apply {
                putString("MID", mid)
                putInt("addr", address)
            }
            startFragment(HCS999FRF_PStyleFragment().apply {
                arguments = bundle
            })
        }

        warningLayout.click an@{
            // 如果不是所有者，不允许修改
            if (CommonUtils.getOwnerId(Business) != 1 && MiscUtils.getRightCode(Business) != 1) {
                return@an
            }
            if (mainDevice!!.enabled != 1) {
                MiscUtils.showToast(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                return@an
            }
            val bundle = Bundle().apply {
                putString("MID", mid)
                putInt("addr", address)
            }
            startFragment(WarningSettingsFragment().apply {
                arguments = bundle
            })
        }

        correctionLayout.click an@{
            // 如果不是所有者，不允许修改
            if (CommonUtils.getOwnerId(Business) != 1 && MiscUtils.getRightCode(Business) != 1) {
                return@an
            }
            if (mainDevice!!.enabled != 1) {
                MiscUtils.showToast(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                return@an
            }
            val bundle = Bundle().apply {
                putString("MID", mid)
                putInt("addr", address)
            }
            startFragment(DeviceCorrectionFragment().apply {
                arguments = bundle
            })
        }

        // Tapping this row has no action
        createVD201Layout.click an@{

        }

        // Fills one builder in two steps: the signal-strength hint text first, then an OK button,
        // with false passed as the last argument.
        rssiTitleHelp.click an@{
            val builder = HintDialog.DialogBuilder(getAppContext())

            MiscUtils.showHintDialog(
                    TextManager.TextLookup,
                    StringKey.SIGNAL_STRENGTH_HINT,
                    builder
            )

            app.device.CommonUtils.showHintDialog(
                    StringKey.BUTTON_OK_TEXT, builder, false
            )
        }

        removeButton.click an@{
            val builder = HintDialog.DialogBuilder(getAppContext())

            MiscUtils.showHintDialog(
                    TextManager.TextLookup,
                    StringKey.DEL_DEVICE_HINT,
                    builder
            )

            // Deletion runs only on confirm, through HCS999FRF_PSettingsRemoveConfirm;
            // onSubDeviceDeleted later closes the host activity.
            builder.setConfirmListener(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    HCS999FRF_PSettingsRemoveConfirm(this)
            )
            builder
                    .fitHintGravity(false)
                    .show()
        }

    }

    override fun initView() {
        // The presenter must exist and have this view attached before any click handler or
        // lifecycle callback uses it.
        presenter = DeviceActionPresenter()
        presenter.view = this
        // requireView throws if the fragment view has not been created, so this method may only
        // run after the layout is inflated.
        titleView = requireView().findViewById(R.id.tvTitle)
        nameView = requireView().findViewById(R.id.tvName)
        rssiView = requireView().findViewById(R.id.tvRssi)
        firmwareVerView = requireView().findViewById(R.id.tvFirmwareVer)
        nameTitleView = requireView().findViewById(R.id.tvNameTitle)
        deviceModelView = requireView().findViewById(R.id.tvDeviceModel)
        deviceIdView = requireView().findViewById(R.id.tvDeviceId)
        displacementView = requireView().findViewById(R.id.tvDisplacement)
        deviceCreateVD201 = requireView().findViewById(R.id.tvCreateVD201)
        customizationView = requireView().findViewById(R.id.tvCustomization)
        firmwareVerTitleView = requireView().findViewById(R.id.tvFirmwareVerTitle)
        rssiTitleView = requireView().findViewById(R.id.tvRssiTitle)
        deviceModelTitleView = requireView().findViewById(R.id.tvDeviceModelTitle)
        deviceIdTitleView = requireView().findViewById(R.id.tvDeviceIdTitle)
        batteryImageView = requireView().findViewById(R.id.ivBat)
        batTitleView = requireView().findViewById(R.id.tvBatTitle)
        deviceAddressView = requireView().findViewById(R.id.tvDeviceAddress)
        deviceAddressTitleView = requireView().findViewById(R.id.tvDeviceAddressTitle)

        nameLayout = requireView().findViewById(R.id.rlName)
        displacementLayout = requireView().findViewById(R.id.rlDisplacement)
        customizationLayout = requireView().findViewById(R.id.rlCustomization)
        createVD201Layout = requireView().findViewById(R.id.rlCreateVD201)

        removeButton = requireView().findViewById(R.id.btnDelete)
        chevron4View = requireView().findViewById(R.id.ivChevron4)
        chevron3View = requireView().findViewById(R.id.ivChevron3)
        chevron2View = requireView().findViewById(R.id.ivChevron2)
        chevron1View = requireView().findViewById(R.id.ivChevron1)
        backButton = requireView().findViewById(R.id.btnBack)
        warningView = requireView().findViewById<TextView>(R.id.tvWarning)
        warningLayout = requireView().findViewById(R.id.rlWarning)
        chevron5View = requireView().findViewById(R.id.ivChevron5)
        correctionLayout = requireView().findViewById(R.id.rlCorrection)
        correctionView = requireView().findViewById(R.id.tvCorrection)
        chevron6View = requireView().findViewById(R.id.ivChevron6)
        rssiTitleHelp = requireView().findViewById(R.id.ivRssiTitleHelp)
        rssiImg = requireView().findViewById(R.id.ivRssi)

        val iconColorRed = ThemeColors.getColor(getAppContext(), 1)
        // SRC_IN replaces the icon's colours with the theme colour while keeping the icon's shape.
        removeButton.setColorFilter(
            PorterDuffColorFilter(iconColorRed, PorterDuff.Mode.SRC_IN)
        )
        // These values come from the snapshot taken in onCreate; refreshDeviceInfo writes them
        // again with fresh data.
        nameView.text = subDevice?.displayName
        deviceIdView.text = subDevice?.did
        // An empty or null displayModel falls back to model.
        deviceModelView.text = subDevice?.displayModel?.let { if (it.isEmpty()) subDevice?.model else it } ?: subDevice?.model
        deviceAddressView.text = subDevice?.addr.toString()
    }

    override fun onConfig(config: AddDeviceConfigBean) {
        // Only the first step is used, so the config must contain at least one step.
        val addDeviceStep = config.steps[0]
        // Stops silently if the gateway is no longer known.
        val mainDevice = Business.getMainDevice(mid) ?: return
        // Packs branch 1, the step, the config, the gateway mid and iotId, and the sub-device id
        // into the bundle; the id falls back to "0" when there is no sub-device.
        val bundle = CommonUtils.createIntBundle("add_device_branch", 1).apply {
            CommonUtils.putStepAndConfig(addDeviceStep, this, "add_device_step", "add_device_config", config)
            putString("MID", mainDevice.mid)
            putString("iot_id", mainDevice.iotId)
            putString("device_id", subDevice?.did ?: "0")
        }
        // Opens SmartConfigActivity hosting AddSubDeviceStepFragment with this bundle.
        startActivity(QMUIFragmentActivity.intentOf(getAppContext(), SmartConfigActivity::class.java, AddSubDeviceStepFragment::class.java, bundle))
    }

    /**
     * Delivered on the main thread. Events that fail the "msg"/"multi" mode match are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(event: EventMsg) {
        if (ViewUtilsKt.matchesMode(event, "msg", "multi")) {
            when (event.action) {
                // Status-change and status-complete events refresh right away.
                Action.UPDATE_STATUS_CHANGE, Action.UPDATE_STATUS_COMPLETE -> {
                    getAppContext().runOnUiThread {
                        refreshDeviceInfo()
                    }
                }
                Action.UPDATE_HOME_FRAGMENT -> {
                    // Home updates wait until the current animation has finished before
                    // refreshing.
                    runAfterAnimation(this::refreshDeviceInfo)
                }
                else -> {}
            }
        }
    }

    /**
     * Reloads the gateway and the sub-device first. If either lookup fails, the host activity is
     * finished and no view is touched. The gateway lookup also updates the mainDevice field, which
     * the click handlers check.
     */
    fun refreshDeviceInfo() {
        this.mainDevice = Business.getMainDevice(mid)
        if (this.mainDevice == null) {
            ActivityHelper.getBaseActivity(this)?.finish()
            return
        }
        val subDevice = Business.getSubDevice(mid, address)
        this.subDevice = subDevice
        if (subDevice == null) {
            ActivityHelper.getBaseActivity(this)?.finish()
            return
        }
        nameView.text = subDevice.displayName
        deviceIdView.text = this.subDevice?.did
        deviceModelView.text = this.subDevice?.displayModel?.let { if (it.isEmpty()) this.subDevice?.model else it } ?: this.subDevice?.model
        deviceAddressView.text = this.subDevice?.addr.toString()

        // The gateway panel is used only for its isTakeOn flag in the check below.
        val mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mid)
        this.devicePanel = Business.getSubDevicePanel(Business.deviceList, mid, address, 1, 0)
        // devicePanel is reloaded on every refresh, so the signal and battery shown here come from
        // the current panel. They are shown fully only when both this device's panel and the
        // gateway's panel report isTakeOn.
        if (devicePanel?.isTakeOn == true && mainDevicePanel?.isTakeOn == true) {
            // A panel with isDpStatus set already holds the value to show; otherwise the raw rssi
            // goes through ExceptionUtil.convertRssi first.
            val rssi = if (devicePanel!!.isDpStatus) devicePanel!!.rssi else ExceptionUtil.convertRssi(devicePanel!!.rssi)
            rssiImg.setSignalStrength(rssi, SignalType.RF)
            val rssi2: String = devicePanel!!.rssi2
            // Inserts TransformUtils.concatChar('/', rssi2) between the value and "dBm" only when
            // rssi2 is non-empty; an empty rssi2 and an rssi of -60 give "-60dBm".
            val rssiString: String = if (rssi2.isNotEmpty()) TransformUtils.concatChar('/', rssi2) else ""
            rssiView.text = rssi.toString() + rssiString + "dBm"
            // Battery codes 1, 2 and 3 map to the full, low and no-battery images; any other
            // value, including a null panel, clears the image.
            when (devicePanel?.bat) {
                1 -> batteryImageView.setImageResource(R.mipmap.img_full_battery)
                2 -> batteryImageView.setImageResource(R.mipmap.img_low_battery)
                3 -> batteryImageView.setImageResource(R.mipmap.img_no_battery)
                else -> batteryImageView.setImageDrawable(null)
            }
        } else {
            // Without both panels reporting isTakeOn, the signal is shown as unknown and only
            // battery code 3 keeps its image.
            rssiImg.setSignalStrength(null, SignalType.RF)
            rssiView.text = "--dBm"
            if (devicePanel?.bat == 3) {
                batteryImageView.setImageResource(R.mipmap.img_no_battery)
            } else {
                batteryImageView.setImageDrawable(null)
            }
        }
        firmwareVerView.text = this.subDevice?.softVer
        // Delete button and chevrons show when the home owner flag is 1 or the right code is 1.
        // INVISIBLE keeps their layout space so the rows do not shift.
        if (Business.mHome!!.owner == 1 || MiscUtils.getRightCode(Business) == 1) {
            removeButton.visibility = View.VISIBLE
            chevron1View.visibility = View.VISIBLE
            chevron2View.visibility = View.VISIBLE
            chevron3View.visibility = View.VISIBLE
            chevron4View.visibility = View.VISIBLE
            chevron5View.visibility = View.VISIBLE
            chevron6View.visibility = View.VISIBLE
        } else {
            removeButton.visibility = View.INVISIBLE
            chevron1View.visibility = View.INVISIBLE
            chevron2View.visibility = View.INVISIBLE
            chevron3View.visibility = View.INVISIBLE
            chevron4View.visibility = View.INVISIBLE
            chevron5View.visibility = View.INVISIBLE
            chevron6View.visibility = View.INVISIBLE
        }
    }

    /**
     * requireArguments throws if the fragment was created without arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.mid = requireArguments().getString("MID", "")
        this.address = requireArguments().getInt("addr")
        this.mainDevice = Business.getMainDevice(mid)
        this.subDevice = Business.getSubDevice(mid, address)
        // Fills devicePanel before the first refresh; refreshDeviceInfo replaces it with the
        // current panel.
        this.devicePanel = Business.getSubDevicePanel(Business.deviceList, mid, address, 1, 0)
    }

    override fun onResume() {
        super.onResume()
        // Attaches the view again on every resume, since child screens opened from here may have
        // used the presenter.
        presenter.view = this
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.SETTINGS_TITLE, titleView)
        nameTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        customizationView.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        deviceIdTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_ID)
        deviceModelTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODEL)
        deviceAddressTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_ADDRESS)
        batTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT)
        rssiTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_RF_RSSI)
        firmwareVerTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_FIRMWARE_VERSION)
        displacementView.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)

        warningView.text = TextManager.TextLookup.getText(StringKey.SENSOR_WARNING_SETTINGS)
        correctionView.text = TextManager.TextLookup.getText(StringKey.DEVICE_CORRECTION)
        // Refreshing on each resume shows changes made in the child screens or the dialogs.
        refreshDeviceInfo()
    }

    /**
     * Layout inflated for this fragment; initView looks up its view ids.
     */
    override fun getLayoutId2(): Int {
        return R.layout.fragment_hcs999frf_p_settings
    }

    override fun onSubDeviceDeleted() {
        // Closes the whole host activity, since the device it shows is gone.
        ActivityHelper.getBaseActivity(this)?.finish()
    }

    override fun onRenamed(name: String) {
        // Shows displayName from the held subDevice object.
        nameView.text = subDevice?.displayName
    }

}
