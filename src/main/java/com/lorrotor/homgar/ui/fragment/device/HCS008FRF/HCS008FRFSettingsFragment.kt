/*
 * Shows and edits the settings of one sub-device, found in the shared Business caches by the
 * gateway id `mid` and the sub-device `address`. onCreate reads both from the arguments and caches
 * the main device, sub-device and panel. initView binds the views and fills the fixed fields, and
 * initData then hooks up the click handlers on those views. onResume sets the localized titles and
 * calls refreshViews, which redraws signal, battery, the warning summary and the controls that
 * depend on permissions. Presenter callbacks and EventBus messages lead back into refreshViews,
 * into navigation, or into finishing the host activity.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS008FRF

import app.activity.ReactViewUtils.getHomGarActivity
import app.ui.adapter.ViewUtilsKt
import app.ui.adapter.UtilityHelper.dispatchResult
import app.ui.adapter.ViewUtilsKt.matchesMode
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SignalType
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.setSignalStrength
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import app.device.mvp.SubDeviceParamView
import app.dialog.CommonUtils.createIntBundle
import app.dialog.CommonUtils.putStepAndConfig
import app.dialog.MiscUtils.showHintDialog
import app.dispatch2.RequestResultCallback
import app.helpers.AppUtils.appendMappedName
import app.helpers.TransformUtils
import java.math.BigDecimal
import app.ui.listeners.FragmentTouchListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.device.SubDeviceConfigConsumer
import app.device.SubDeviceParamPresenter
import app.device.CommonUtils
import app.util.ExceptionUtil
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.ui.ClickBinder
import theme.ThemeColors

/**
 * Acts as the SubDeviceParamView of the SubDeviceParamPresenter it creates itself in initView, so
 * presenter results come back through the override methods below.
 */
class HCS008FRFSettingsFragment : BaseMvpFragment<SubDeviceParamPresenter>(), SubDeviceParamView {

    /**
     * Gateway id taken from the "MID" argument, empty until onCreate runs; with address it forms
     * the key for every Business lookup, and it is passed on to the child screens.
     */
    @JvmField var mid = ""
    /**
     * Sub-device address from the "addr" argument, 0 if the argument is absent.
     */
    @JvmField var address = 0
    /**
     * Cached sub-device, null when the lookup finds nothing; refreshViews reloads it, and the
     * handlers skip their work while it is null.
     */
    var subDevice: SubDevice? = null
    /**
     * Live status panel of the sub-device; refreshViews fetches it again before reading signal and
     * battery, and every read is null-checked.
     */
    private var devicePanel: DevicePanel? = null
    @JvmField var mainDevice: MainDevice? = null
    private lateinit var titleView: TextView
    private lateinit var nameView: TextView
    private lateinit var rssiView: TextView
    private lateinit var firmwareVerView: TextView
    private lateinit var nameTitleView: TextView
    private lateinit var deviceModelView: TextView
    private lateinit var deviceIdView: TextView
    private lateinit var displacementView: TextView
    private lateinit var firmwareVerTitleView: TextView
    private lateinit var rssiTitleView: TextView
    private lateinit var deviceModelTitleView: TextView
    private lateinit var deviceIdTitleView: TextView
    private lateinit var batteryIcon: ImageView
    private lateinit var batTitleView: TextView
    private lateinit var deviceAddressView: TextView
    private lateinit var deviceAddressTitleView: TextView
    private lateinit var nameLayout: RelativeLayout
    private lateinit var displacementLayout: RelativeLayout
    private lateinit var deleteButton: ImageButton
    private lateinit var chevron5: ImageView
    private lateinit var chevron4: ImageView
    private lateinit var chevron3: ImageView
    private lateinit var chevron2: ImageView
    private lateinit var chevron1: ImageView
    private lateinit var backButton: ImageButton
    private lateinit var customizationView: TextView
    private lateinit var customizationLayout: RelativeLayout
    private lateinit var warningLayout: RelativeLayout
    private lateinit var warningTitleView: TextView
    private lateinit var correctionLayout: RelativeLayout
    private lateinit var correctionTitleView: TextView
    /**
     * Not private, unlike the other views; its checked state mirrors whether a flow warning value
     * above zero is set.
     */
    lateinit var warningCheckBox: CheckBox
    private lateinit var warningDurationView: TextView
    private lateinit var warningUsageView: TextView
    private lateinit var clearedLayout: RelativeLayout
    private lateinit var clearedView: TextView
    private lateinit var rssiHelpIcon: ImageView
    private lateinit var rssiIcon: ImageView

    /**
     * Must run after initView, because every handler here is attached to a lateinit view that
     * initView assigns.
     */
    override fun initData() {
        ClickBinder.setClickListener(backButton) {
            popBackStack()
        }

        ClickBinder.setClickListener(nameLayout) {
            // Editing needs owner == 1 or rightCode == 1; if neither holds, including when mHome
            // is null, the click does nothing and shows no hint.
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                // A null mainDevice also fails this check, so the gateway-disabled hint is shown.
                if (mainDevice?.enabled == 1) {
                    subDevice?.let { device ->
                        val deviceName = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
                        // The hint is made by replacing the "[name]" placeholder in the generic
                        // hint with the localized device name.
                        val hint = TextManager.TextLookup.getText(StringKey.ENTER_VALUE_HINT)
                            .replace("[name]", deviceName)
                        val dialog =
                            EditDialog.DialogBuilder(getAppContext())
                        dialog.dialog.titleView.text = deviceName
                        dialog.setHint(hint)
                        dialog.disableCancel()
                        // Prefills the current name, or an empty field when the device has none.
                        dialog.setText(device.name ?: "")
                        // On confirm, SettingsRenameListener receives the hint, this fragment and
                        // the device being renamed.
                        dialog.setConfirmListener(
                            TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                            SettingsRenameListener(
                                hint,
                                this@HCS008FRFSettingsFragment,
                                device
                            )
                        )
                        dialog.dialog.show()
                    }
                } else {
                    dispatchResult(
                        TextManager.TextLookup,
                        StringKey.GATEWAY_DISABLE_HINT
                    )
                }
            }
        }

        ClickBinder.setClickListener(customizationLayout) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled == 1) {
                    // With no cached sub-device the click has no effect.
                    subDevice?.let { s ->
                        val bundle = Bundle()
                        bundle.putString("MID", mid)
                        bundle.putInt("addr", address)
                        // The style screen gets the product code besides the MID and addr keys
                        // that the other child screens get.
                        bundle.putInt("pCode", s.pcode)
                        val fragment = HCS008FRFStyleFragment()
                        fragment.arguments = bundle
                        startFragment(fragment)
                    }
                } else {
                    dispatchResult(
                        TextManager.TextLookup,
                        StringKey.GATEWAY_DISABLE_HINT
                    )
                }
            }
        }

        ClickBinder.setClickListener(displacementLayout) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled == 1) {
                    // Falls back to model code 0 when there is no sub-device; if no product
                    // matches the code, the click does nothing.
                    val modelCode = subDevice?.modelCode ?: 0
                    val subDeviceModel =
                        GlobalModelUtils.findChildProductByModelCode(modelCode)
                    if (subDeviceModel != null) {
                        val modelPresenter = presenter
                        subDeviceModel.code?.let {
                            val productCode = it
                            subDevice?.let { subDevice ->
                                val subModelCode = subDevice.modelCode
                                // The loading indicator is shown before the product-group request
                                // is built for the product's code and the current language.
                                modelPresenter.view?.showLoading()
                                val observable = configuration(
                                    ServiceGenerator.createHomgarService(Business.mToken)
                                        .productGroupDistribution(Business.language, productCode)
                                )
                                // Binding to the view's lifecycle ties the subscription to the
                                // screen; success goes to SubDeviceConfigConsumer with the
                                // sub-device model code and 1, failure to RequestResultCallback
                                // with code 26. The view!! relies on presenter.view having been
                                // set in initView.
                                disposable = observable.`as`(modelPresenter.view!!.bindLifecycle())
                                    .subscribe(
                                        SubDeviceConfigConsumer(modelPresenter, subModelCode, 1),
                                        RequestResultCallback(modelPresenter, 26)
                                    )
                            }
                        }
                    }

                } else {
                    dispatchResult(
                        TextManager.TextLookup,
                        StringKey.GATEWAY_DISABLE_HINT
                    )
                }
            }
        }
        // The checkbox gets a touch listener instead of a click handler, built with this fragment
        // and 1.
        warningCheckBox.setOnTouchListener(FragmentTouchListener(this, 1))

        ClickBinder.setClickListener(correctionLayout) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled == 1) {
                    val bundle = Bundle()
                    bundle.putString("MID", mid)
                    bundle.putInt("addr", address)
                    val fragment = HCS008FRFCorrectionFragment()
                    fragment.arguments = bundle
                    startFragment(fragment)
                } else {
                    dispatchResult(
                        TextManager.TextLookup,
                        StringKey.GATEWAY_DISABLE_HINT
                    )
                }
            }
        }
        ClickBinder.setClickListener(warningLayout) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled == 1) {
                    val bundle = Bundle()
                    bundle.putString("MID", mid)
                    bundle.putInt("addr", address)
                    val fragment = HCS008FRFWarningFragment()
                    fragment.arguments = bundle
                    startFragment(fragment)
                } else {
                    dispatchResult(
                        TextManager.TextLookup,
                        StringKey.GATEWAY_DISABLE_HINT
                    )
                }
            }
        }
        ClickBinder.setClickListener(clearedLayout) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled == 1) {
                    val dialog = HintDialog.DialogBuilder(getAppContext())
                    // Asks before clearing the flow count; SettingsModeListener handles the
                    // confirmation, and the result reaches onParamSet.
                    showHintDialog(TextManager.TextLookup, StringKey.WATER_FLOW_CLEAR_HINT, dialog)
                    dialog.setConfirmListener(
                        TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        SettingsModeListener(
                            this@HCS008FRFSettingsFragment
                        )
                    )
                    dialog.fitHintGravity(false).show()
                } else {
                    dispatchResult(
                        TextManager.TextLookup,
                        StringKey.GATEWAY_DISABLE_HINT
                    )
                }
            }
        }
        // The signal help dialog has no permission or gateway check, so every user can open it.
        ClickBinder.setClickListener(rssiHelpIcon) {
            val dialog = HintDialog.DialogBuilder(getAppContext())
            showHintDialog(TextManager.TextLookup, StringKey.SIGNAL_STRENGTH_HINT, dialog)
            CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, dialog, false)
        }
        // This handler has no permission check; refreshViews makes the button INVISIBLE for users
        // without rights, and invisible views receive no clicks.
        ClickBinder.setClickListener(deleteButton) {
            val hintDialogBuilder = HintDialog.DialogBuilder(getAppContext())
            showHintDialog(TextManager.TextLookup, StringKey.DEL_DEVICE_HINT, hintDialogBuilder)
            hintDialogBuilder.setConfirmListener(
                TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                SettingsDeleteListener(this@HCS008FRFSettingsFragment)
            )
            hintDialogBuilder.fitHintGravity(false).show()
        }
    }

    /**
     * Creates the presenter, links it back to this view, then binds every view; the static fields
     * are filled from the subDevice loaded in onCreate.
     */
    override fun initView() {
        presenter = SubDeviceParamPresenter()
        presenter.view = this
        titleView = requireView().findViewById(R.id.tvTitle)
        nameView = requireView().findViewById(R.id.tvName)
        rssiView = requireView().findViewById(R.id.tvRssi)
        firmwareVerView = requireView().findViewById(R.id.tvFirmwareVer)
        nameTitleView = requireView().findViewById(R.id.tvNameTitle)
        deviceModelView = requireView().findViewById(R.id.tvDeviceModel)
        deviceIdView = requireView().findViewById(R.id.tvDeviceId)
        displacementView = requireView().findViewById(R.id.tvDisplacement)
        firmwareVerTitleView = requireView().findViewById(R.id.tvFirmwareVerTitle)
        rssiTitleView = requireView().findViewById(R.id.tvRssiTitle)
        deviceModelTitleView = requireView().findViewById(R.id.tvDeviceModelTitle)
        deviceIdTitleView = requireView().findViewById(R.id.tvDeviceIdTitle)
        batteryIcon = requireView().findViewById(R.id.ivBat)
        batTitleView = requireView().findViewById(R.id.tvBatTitle)
        deviceAddressView = requireView().findViewById(R.id.tvDeviceAddress)
        deviceAddressTitleView = requireView().findViewById(R.id.tvDeviceAddressTitle)
        nameLayout = requireView().findViewById(R.id.rlName)
        displacementLayout = requireView().findViewById(R.id.rlDisplacement)
        deleteButton = requireView().findViewById(R.id.btnDelete)
        chevron2 = requireView().findViewById(R.id.ivChevron2)
        chevron1 = requireView().findViewById(R.id.ivChevron1)
        chevron3 = requireView().findViewById(R.id.ivChevron3)
        chevron4 = requireView().findViewById(R.id.ivChevron4)
        chevron5 = requireView().findViewById(R.id.ivChevron5)
        backButton = requireView().findViewById(R.id.btnBack)
        customizationView = requireView().findViewById(R.id.tvCustomization)
        customizationLayout = requireView().findViewById(R.id.rlCustomization)
        correctionLayout = requireView().findViewById(R.id.rlCorrection)
        correctionTitleView = requireView().findViewById(R.id.tvCorrectionTitle)
        warningLayout = requireView().findViewById(R.id.rlWarning)
        warningTitleView = requireView().findViewById(R.id.tvWarningTitle)
        warningCheckBox = requireView().findViewById(R.id.cbWarning)
        warningDurationView = requireView().findViewById(R.id.tvWarningDuration)
        warningUsageView = requireView().findViewById(R.id.tvWarningUsage)
        clearedLayout = requireView().findViewById(R.id.rlCleared)
        clearedView = requireView().findViewById(R.id.tvCleared)
        rssiHelpIcon = requireView().findViewById(R.id.ivRssiTitleHelp)
        rssiIcon = requireView().findViewById(R.id.ivRssi)
        // Theme color 1 with SRC_IN repaints the delete icon in that color and keeps its
        // transparency.
        val color =
            ThemeColors.getColor(getAppContext(), 1)
        val tintColor = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        deleteButton.setColorFilter(tintColor)
        nameView.text = subDevice?.displayName
        deviceIdView.text = subDevice?.did

        // Uses displayModel unless it is empty, and then model; if displayModel is null the result
        // is null, so the field is blank with no fallback.
        val model = subDevice?.displayModel?.let {
            if (it.isEmpty()) subDevice?.model else it
        }
        deviceModelView.text = model
        // On a nullable value Kotlin's toString gives the text "null" when there is no sub-device.
        deviceAddressView.text = subDevice?.addr.toString()
    }

    /**
     * Opens the add-sub-device flow from the config the presenter returns, starting at its first
     * step, so steps must hold at least one entry.
     */
    override fun onConfig(addDeviceConfigBean: AddDeviceConfigBean) {
        val addDeviceStep = addDeviceConfigBean.steps[0]
        val mainDevice = Business.getMainDevice(mid)
        // If the gateway is no longer cached, nothing is launched.
        mainDevice?.let {
            val bundle = createIntBundle("add_device_branch", 1)
            putStepAndConfig(
                addDeviceStep,
                bundle,
                "add_device_step",
                "add_device_config",
                addDeviceConfigBean
            )
            bundle.putString("MID", it.mid)
            bundle.putString("iot_id", it.iotId)
            // Sends "0" as device_id when no sub-device is cached.
            bundle.putString("device_id", subDevice?.did ?: "0")
            // Hosts AddSubDeviceStepFragment inside SmartConfigActivity, with branch 1 and the
            // step and config stored under their keys.
            val intent =
                QMUIFragmentActivity.intentOf(getAppContext(), SmartConfigActivity::class.java, AddSubDeviceStepFragment::class.java, bundle)
            startActivity(intent)
        }
    }

    /**
     * Called after a parameter is written; shows the flow-cleared success toast and redraws from
     * the caches.
     */
    override fun onParamSet() {
        ToastUtil.showShortToast(
            TextManager.TextLookup.getText(StringKey.WATER_FLOW_CLEAR_SUC_HINT)
        )
        refreshViews()
    }

    /**
     * EventBus delivers on the main thread; only messages matching mode "msg"/"multi" with the
     * UPDATE_HOME_FRAGMENT action trigger a redraw, deferred by runAfterAnimation until the
     * running animation ends.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (matchesMode(msg, "msg", "multi") && msg.action == Action.UPDATE_HOME_FRAGMENT) {
            runAfterAnimation {
                refreshViews()
            }
        }
    }


    /**
     * Redraws every dynamic field from the Business caches and reloads mainDevice, subDevice and
     * devicePanel first.
     */
    fun refreshViews() {
        mainDevice = Business.getMainDevice(mid)
        // When the gateway or the sub-device is gone the host activity is finished, but the method
        // goes on and fills the views from null values in this pass.
        if (mainDevice == null)  {
            getHomGarActivity(this)?.finish()
        } else {
            subDevice = Business.getSubDevice(mid, address)
            if (subDevice == null){
                getHomGarActivity(this)?.finish()
            }
        }
        nameView.text = subDevice?.displayName
        deviceIdView.text = subDevice?.did
        val model = subDevice?.displayModel?.let {
            if (it.isEmpty()) subDevice?.model else it
        }
        deviceModelView.text = model
        deviceAddressView.text = subDevice?.addr.toString()


        devicePanel =
            Business.getSubDevicePanel(Business.deviceList, mid, address, 1, 0)
        val mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mid)
        // Live signal and battery are shown only while both the sub-device panel and its gateway
        // panel report isTakeOn.
        if (devicePanel?.isTakeOn == true && mainDevicePanel?.isTakeOn == true) {
            val rssi: Int =
                if (devicePanel!!.isDpStatus) devicePanel!!.rssi else ExceptionUtil.convertRssi(devicePanel!!.rssi)
            rssiIcon.setSignalStrength(rssi, SignalType.RF)
            val powerFailure = devicePanel!!.rssi2
            // A non-empty rssi2 is joined after a '/' by concatChar and placed between the main
            // value and "dBm"; an empty one adds nothing.
            val rssi2String = if (powerFailure.isNotEmpty()) {
                TransformUtils.concatChar('/', powerFailure)
            } else {
                ""
            }
            rssiView.text = rssi.toString() + rssi2String + "dBm"
            // Battery codes 1, 2 and 3 select the full, low and no-battery images; 0, null or any
            // other code clears the image.
            when (devicePanel?.bat) {
                0 -> batteryIcon.setImageDrawable(null)
                1 -> batteryIcon.setImageResource(R.mipmap.img_full_battery)
                2 -> batteryIcon.setImageResource(R.mipmap.img_low_battery)
                3 -> batteryIcon.setImageResource(R.mipmap.img_no_battery)
                else -> batteryIcon.setImageDrawable(null)
            }
        } else {
            // Offline state: no signal bars and "--dBm"; only battery code 3 still shows its
            // image.
            rssiIcon.setSignalStrength(null, SignalType.RF)
            rssiView.text = "--dBm"
            when (devicePanel?.bat) {
                3 -> batteryIcon.setImageResource(R.mipmap.img_no_battery)
                else -> batteryIcon.setImageDrawable(null)
            }
        }

        firmwareVerView.text = subDevice?.softVer
        // The warning counts as on only when the warning value is above zero; a missing sub-device
        // counts as off.
        val isOn = (subDevice?.flowMeterWarningValue ?: 0) > 0
        warningCheckBox.isChecked = isOn

        if (isOn) {
            // Chinese gets a full-width colon and the plain hour text; other languages build the
            // hour label with appendMappedName and a space.
            val colon = if (Business.language == "zh-CN") "：" else ":"
            val duration = subDevice?.flowMeterWarningDuration
            val hour = if (Business.language == "zh-CN") {
                TextManager.TextLookup.getText(StringKey.TIME_HOUR)
            } else {
                appendMappedName(TextManager.TextLookup, StringKey.TIME_HOUR, ViewUtilsKt.charToBuilder(' '))
            }
            warningDurationView.text =
                TextManager.TextLookup.getText(StringKey.DEVICE_DETECTION_CYCLE) + colon + duration + hour
            subDevice?.let { device ->
                var waterConsumption = device.flowMeterWarningValue
                // Any volumeUnit other than 0, including a null mHome, converts litres to gallons
                // and rounds half up: 100 L × 0.2642 = 26.42 gives 26. The unit label below uses
                // the same test, so number and unit always agree.
                if (!(Business.mHome?.volumeUnit == 0)) {
                    // Litres to US gallons
                    waterConsumption = BigDecimal(
                        (waterConsumption * 0.2642)
                    ).setScale(0, BigDecimal.ROUND_HALF_UP).toInt()
                }
                val unit =
                    if (Business.mHome?.volumeUnit == 0) TextManager.TextLookup.getText(
                        StringKey.UNIT_CAPACITY_L
                    ) else TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_GAL)
                val usage =
                    TextManager.TextLookup.getText(StringKey.DEVICE_WATER_STANDARD) + colon + waterConsumption + " " + unit
                warningUsageView.text = usage
            }
            warningDurationView.visibility = View.VISIBLE
            warningUsageView.visibility = View.VISIBLE
        } else {
            warningDurationView.visibility = View.GONE
            warningUsageView.visibility = View.GONE
        }
        // The same owner/rightCode rule as the click handlers; INVISIBLE keeps each view's space
        // in the layout, and the checkbox is disabled rather than hidden.
        if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
            deleteButton.visibility = View.VISIBLE
            chevron1.visibility = View.VISIBLE
            chevron2.visibility = View.VISIBLE
            chevron3.visibility = View.VISIBLE
            chevron4.visibility = View.VISIBLE
            chevron5.visibility = View.VISIBLE
            warningCheckBox.isEnabled = true
        } else {
            deleteButton.visibility = View.INVISIBLE
            chevron1.visibility = View.INVISIBLE
            chevron2.visibility = View.INVISIBLE
            chevron3.visibility = View.INVISIBLE
            chevron4.visibility = View.INVISIBLE
            chevron5.visibility = View.INVISIBLE
            warningCheckBox.isEnabled = false
        }

    }

    /**
     * requireArguments throws if the fragment was started without arguments; "MID" defaults to
     * empty and "addr" to 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        address = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(mid)
        subDevice = Business.getSubDevice(mid, address)
        // devicePanel is first looked up here. refreshViews fetches it again before drawing signal
        // and battery.
        devicePanel =
            Business.getSubDevicePanel(Business.deviceList, mid, address, 1, 0)
    }

    /**
     * Re-links the presenter to this view and re-reads every label from TextManager each time the
     * screen resumes.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        setTextFromResult(TextManager.TextLookup, StringKey.SETTINGS_TITLE, titleView)
        nameTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        customizationView.text =
            TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        deviceIdTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_ID)
        deviceModelTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODEL)
        deviceAddressTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_ADDRESS)

        correctionTitleView.text =
            TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_WATER_CORRECTION)
        warningTitleView.text =
            TextManager.TextLookup.getText(StringKey.SENSOR_WARNING_SETTINGS)
        batTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT)
        rssiTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_RF_RSSI)
        firmwareVerTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_FIRMWARE_VERSION)
        displacementView.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
        // Replaces the warning title set a few lines above, so DEVICE_WATER_WARNING is the text
        // shown.
        warningTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_WATER_WARNING)
        clearedView.text = TextManager.TextLookup.getText(StringKey.DEVICE_FLOW_CLEARING)
        // Runs last, so the dynamic values are drawn after all the labels are set.
        refreshViews()
    }

    override fun getLayoutId2(): Int = R.layout.fragment_hcs008frf_settings

    /**
     * After a delete the host activity is finished, not just this fragment popped.
     */
    override fun onDeleteDone() {
        getHomGarActivity(this)?.finish()
    }

    /**
     * Ignores msg and shows displayName from the cached subDevice again.
     */
    override fun showName(msg: String) {
        nameView.text = subDevice?.displayName
    }

    /**
     * A parameter update triggers a full redraw, with no toast, unlike onParamSet.
     */
    override fun onParamUpdated() {
        refreshViews()
    }

}
