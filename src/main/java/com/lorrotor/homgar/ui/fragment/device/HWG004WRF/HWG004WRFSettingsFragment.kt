/*
 * Shows and edits the settings of one gateway device, identified by the "MID" argument, and of the
 * sub-device at "addr". onCreate reads the arguments and loads both devices from Business.
 * initView looks up the views and creates the UpgradePresenter. initData then binds tap handlers
 * that open dialogs or other fragments, or send requests through the presenter's client. refreshUi
 * reloads both devices and repaints every field; it runs on resume, after presenter callbacks and
 * on EventBus events. Firmware upgrade state is tracked with upgrading and lastSoftVer, and RSSI
 * refreshes are rate-limited with rssiDeadline and rssiPending.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG004WRF

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.RelativeSizeSpan
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SignalType
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.setSignalStrength
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.device.DisplacementDeviceFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.activity.ReactViewUtils
import consumer.ErrorConsumer
import app.device.CommonUtils
import app.device.mvp.DeviceSettingsView
import app.dialog.ChannelSelectDialog
import app.dialog.ModeSelectDialog
import org.greenrobot.eventbus.Subscribe
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.matchesMode
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.ui.listeners.SettingsTouchListener
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import com.lorrotor.homgar.api.http.response.SoftUpdateResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import app.device.UpgradePresenter
import app.dialog.MiscUtils
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.helpers.runOnUiThread
import app.ui.bind
import theme.ThemeColors
import kotlin.math.abs

/**
 * Implements DeviceSettingsView, so results from UpgradePresenter and its client arrive through
 * the override callbacks below.
 */
class HWG004WRFSettingsFragment : BaseMvpFragment<UpgradePresenter>(), DeviceSettingsView {
    /**
     * All lateinit view fields are assigned in initView, so reading one before initView has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var titleView: TextView
    lateinit var backButton: ImageButton
    lateinit var deleteButton: ImageButton
    lateinit var chevron1: ImageView
    lateinit var chevron2: ImageView
    lateinit var chevron3: ImageView
    lateinit var chevron4: ImageView
    lateinit var chevron5: ImageView
    lateinit var chevron6: ImageView
    lateinit var nameLayout: RelativeLayout
    lateinit var nameTitleView: TextView
    lateinit var nameView: TextView
    lateinit var customizationLayout: RelativeLayout
    lateinit var customizationView: TextView
    lateinit var checkUpdateLayout: RelativeLayout
    lateinit var updateHintView: TextView
    lateinit var deviceIdTitleView: TextView
    lateinit var deviceIdView: TextView
    lateinit var deviceModelTitleView: TextView
    lateinit var deviceModelView: TextView
    lateinit var firmwareVerTitleView: TextView
    lateinit var firmwareVerView: TextView
    lateinit var macTitleView: TextView
    lateinit var macView: TextView
    lateinit var rssiTitleView: TextView
    lateinit var rssiLayout: LinearLayout
    lateinit var rssiView: TextView
    lateinit var rssiIcon: ImageView
    lateinit var autoTimingHelpIcon: ImageView
    lateinit var rssiHelpIcon: ImageView
    lateinit var powerOnStateLayout: RelativeLayout
    lateinit var powerOnStateTitleView: TextView
    lateinit var powerOnStateView: TextView
    lateinit var displacementLayout: RelativeLayout
    lateinit var displacementView: TextView
    lateinit var timingSwitchTitleView: TextView
    lateinit var timingSwitchBox: CheckBox
    lateinit var manualTimingLayout: RelativeLayout
    lateinit var manualTimingTitleView: TextView
    lateinit var reciChHelpIcon: ImageView
    lateinit var reciChLayout: RelativeLayout
    lateinit var reciChTitleView: TextView
    lateinit var reciChView: TextView
    /**
     * Key for every Business lookup and server request on this screen; it stays "" until onCreate
     * reads the "MID" argument.
     */
    @JvmField var mid = ""
    /**
     * Sub-device address used with mid in Business.getSubDevice; it is 1 when the argument is
     * absent.
     */
    var addr = 1
    /**
     * Replaced on every loadDevices call, so edits made to it last only until the next refreshUi.
     */
    @JvmField var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    /**
     * Firmware version shown by the previous refreshUi; refreshUi compares it with the reloaded
     * version to decide whether an upgrade is still running.
     */
    var lastSoftVer: String? = null
    /**
     * While true, tapping the update row starts the upgrade again without checking the server
     * first, and the row shows the updating text.
     */
    var upgrading = false
    /**
     * Seconds value (local clock plus Business.apiTimeDiff) set after a successful RSSI request
     * and passed to Business.canOperateRssi.
     */
    var rssiDeadline: Long = 0
    /**
     * Blocks a second RSSI request while one is in flight; syncTime clears it once a request
     * succeeds.
     */
    var rssiPending = false

    override fun getLayoutId(): Int {
        return R.layout.fragment_hwg004wrf_settings
    }

    override fun initData() {
        backButton.bind(
            action = {
                popBackStack()
            }
        )

        // Opens a rename dialog prefilled with the device's current name; confirming hands the
        // entry to RenameDeviceAction.
        nameLayout.bind(
            action = {
                val device = mainDevice ?: return@bind
                if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return@bind
                if (device.enabled != 1) {
                    UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                    return@bind
                }

                val targetDevice = mainDevice ?: return@bind
                val currentName = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
                val hintText = TextManager.TextLookup.getText(StringKey.ENTER_VALUE_HINT)
                    .replace("[name]", currentName)

                val dialogBuilder = EditDialog.DialogBuilder(hostContext())
                dialogBuilder.dialog.titleView.text = currentName
                dialogBuilder.setHint(hintText)
                dialogBuilder.disableCancel()
                dialogBuilder.setText(targetDevice.name)
                dialogBuilder.setConfirmListener(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    RenameDeviceAction(hintText, this, targetDevice)
                )
                dialogBuilder.dialog.show()
            }
        )

        // Opens HWG004WRFStyleFragment for the same gateway, passing only its MID.
        customizationLayout.bind(
            action = {
                if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return@bind
                if (mainDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                    return@bind
                }

                val extras = Bundle()
                extras.putString("MID", mid)
                startFragment(HWG004WRFStyleFragment().apply { arguments = extras })
            }
        )

        // Either restarts a running upgrade or asks the server whether a newer firmware is on
        // offer.
        checkUpdateLayout.bind(
            action = {
                if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return@bind
                if (mainDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                    return@bind
                }
                if (upgrading) {
                    presenter.upgradeDevice(mid)
                    return@bind
                }
                val updatePresenter = presenter
                updatePresenter.view?.showLoading()
                updatePresenter.client.getDeviceSoftUpdate(mid).configuration()
                    .`as`(updatePresenter.view!!.bindLifecycle())
                    .subscribe(
                        { optional: Optional<SoftUpdateResponse> ->
                            // A version on offer other than the gateway's own is newer; "" when none is.
                            updatePresenter.view?.hideLoading()
                            val offered = optional.get()?.info?.versionName.orEmpty()
                            // The server's reported version takes precedence, then the cached
                            // device's version, and "" when neither exists.
                            val current = optional.get()?.softVer ?: mainDevice?.softVer.orEmpty()
                            // Example: offered "2.1.0" against current "2.0.9" passes "2.1.0" and
                            // shows the upgrade dialog; an offer equal to current, or an empty
                            // offer, passes "" and onNewFirmware shows the no-upgrade toast.
                            updatePresenter.view?.onNewFirmware(if (offered.isNotEmpty() && offered != current) offered else "")
                        },
                        ErrorConsumer(updatePresenter, 17)
                    )
            }
        )

        // Opens a mode picker for the power-on state of the sub-device's port 1.
        powerOnStateLayout.bind(
            action = {
                if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return@bind
                val device = mainDevice
                if (device == null || device.enabled != 1) {
                    UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                    return@bind
                }

                val subDevice = subDevice
                if (subDevice != null) {
                    var portMode = subDevice.getPortParamByPort(1)
                    // An empty port parameter is treated as "00", so the dialog starts on value 0.
                    if (portMode.isEmpty()) {
                        portMode = "00"
                    }
                    // The parameter is hexadecimal: "01" gives 1, "0A" gives 10, and an
                    // unparseable string falls back to 0.
                    val portValue = portMode.toIntOrNull(16) ?: 0
                    val dialog = ModeSelectDialog(
                        hostContext(),
                        1,
                        portValue,
                        SubDevicePortParamSender(subDevice, this)
                    )
                    dialog.show()
                }
            }
        )

        // This help icon and the two below share one pattern: build a hint dialog with the help
        // text, then add a single OK button.
        autoTimingHelpIcon.bind(
            action = {
                val dialog = HintDialog.DialogBuilder(hostContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.AUTO_TIMING_HINT, dialog)
                CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, dialog, false)
            }
        )

        // Touches on the timing switch go to SettingsTouchListener instead of the checkbox
        // toggling itself; refreshUi sets the checked state from timingSwitch.
        timingSwitchBox.setOnTouchListener(SettingsTouchListener(this, 5))

        // Confirming the manual timing hint runs SetDeviceModeAction; a successful request ends in
        // onRequestSuccess.
        manualTimingLayout.bind(
            action = {
                if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return@bind
                if (mainDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                    return@bind
                }

                val dialog = HintDialog.DialogBuilder(hostContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.MANUAL_TIMING_HINT, dialog)
                dialog.setConfirmListener(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    SetDeviceModeAction(this)
                )
                dialog.fitHintGravity(false).show()
            }
        )

        reciChLayout.bind(
            action = {
                if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return@bind
                if (mainDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                    return@bind
                }
                val device = mainDevice ?: return@bind

                val dialog = ChannelSelectDialog(
                    hostContext(),
                    device.recich,
                    ChannelSelectAction(device, this)
                )
                dialog.show()
            }
        )

        reciChHelpIcon.bind(
            action = {
                val dialog = HintDialog.DialogBuilder(hostContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.CHANNEL_FUNC_HINT, dialog)
                CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, dialog, false)
            }
        )

        rssiHelpIcon.bind(
            action = {
                val dialog = HintDialog.DialogBuilder(hostContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.SIGNAL_STRENGTH_HINT, dialog)
                CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, dialog, false)
            }
        )

        // This row checks only the permission, not the enabled flag, before opening
        // DisplacementDeviceFragment with MID and iot_id.
        displacementLayout.bind(
            action = {
                if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return@bind

                val extras = Bundle()
                extras.putString("MID", mid)
                val iotId = mainDevice?.iotId ?: ""
                extras.putString("iot_id", iotId)
                startFragment(DisplacementDeviceFragment().apply { arguments = extras })
            }
        )

        // Asks for confirmation before DeleteDeviceAction removes the cached mainDevice.
        deleteButton.bind(
            action = {
                if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return@bind

                val device = mainDevice ?: return@bind
                val display = HintDialog.DialogBuilder(hostContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DEL_DEVICE_HINT, display)
                display.setConfirmListener(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    DeleteDeviceAction(device, this)
                )
                display.fitHintGravity(false).show()
            }
        )

        // Tapping the signal row asks for a fresh RSSI and shows a toast when the request is
        // refused.
        rssiLayout.bind(
            action = {
                requestRssi(true)
            }
        )
    }

    /**
     * The presenter is created here, so any handler or callback that touches presenter depends on
     * initView having run.
     */
    override fun initView() {
        presenter = UpgradePresenter()
        presenter.view = this

        deleteButton = requireView().findViewById(R.id.btnDelete)
        chevron1 = requireView().findViewById(R.id.ivChevron1)
        chevron2 = requireView().findViewById(R.id.ivChevron2)
        chevron3 = requireView().findViewById(R.id.ivChevron3)
        chevron4 = requireView().findViewById(R.id.ivChevron4)
        chevron5 = requireView().findViewById(R.id.ivChevron5)
        chevron6 = requireView().findViewById(R.id.ivChevron6)
        backButton = requireView().findViewById(R.id.btnBack)
        nameLayout = requireView().findViewById(R.id.rlName)
        customizationLayout = requireView().findViewById(R.id.rlCustomization)
        checkUpdateLayout = requireView().findViewById(R.id.rlCheckUpdate)
        displacementLayout = requireView().findViewById(R.id.rlDisplacement)
        powerOnStateLayout = requireView().findViewById(R.id.rlPowerOnState)
        reciChLayout = requireView().findViewById(R.id.rlReciCH)
        titleView = requireView().findViewById(R.id.tvTitle)
        nameTitleView = requireView().findViewById(R.id.tvNameTitle)
        customizationView = requireView().findViewById(R.id.tvCustomization)
        deviceIdTitleView = requireView().findViewById(R.id.tvDeviceIdTitle)
        deviceModelTitleView = requireView().findViewById(R.id.tvDeviceModelTitle)
        macTitleView = requireView().findViewById(R.id.tvMACTitle)
        rssiTitleView = requireView().findViewById(R.id.tvRssiTitle)
        powerOnStateTitleView = requireView().findViewById(R.id.tvPowerOnStateTitle)
        reciChTitleView = requireView().findViewById(R.id.tvReciCHTitle)
        firmwareVerTitleView = requireView().findViewById(R.id.tvFirmwareVerTitle)
        displacementView = requireView().findViewById(R.id.tvDisplacement)
        updateHintView = requireView().findViewById(R.id.tvUpdateHint)
        nameView = requireView().findViewById(R.id.tvName)
        deviceIdView = requireView().findViewById(R.id.tvDeviceId)
        deviceModelView = requireView().findViewById(R.id.tvDeviceModel)
        firmwareVerView = requireView().findViewById(R.id.tvFirmwareVer)
        macView = requireView().findViewById(R.id.tvMAC)
        rssiView = requireView().findViewById(R.id.tvRssi)
        powerOnStateView = requireView().findViewById(R.id.tvPowerOnState)
        reciChView = requireView().findViewById(R.id.tvReciCH)
        val timingSwitchLayout: RelativeLayout = requireView().findViewById(R.id.rlTimingSwitch)
        timingSwitchTitleView = requireView().findViewById(R.id.tvTimingSwitchTitle)
        autoTimingHelpIcon = requireView().findViewById(R.id.ivAutoTimingHelp)
        timingSwitchBox = requireView().findViewById(R.id.cbTimingSwitch)
        manualTimingLayout = requireView().findViewById(R.id.rlManualTiming)
        manualTimingTitleView = requireView().findViewById(R.id.tvManualTimingTitle)
        reciChHelpIcon = requireView().findViewById(R.id.ivReciCHTitleHelp)
        rssiHelpIcon = requireView().findViewById(R.id.ivRssiTitleHelp)
        rssiIcon = requireView().findViewById(R.id.ivRssi)
        rssiLayout = requireView().findViewById(R.id.llRssi)

        // The title is filled through setTextFromResult; the other labels are set directly from
        // TextManager.
        setTextFromResult(TextManager.TextLookup, StringKey.SETTINGS_TITLE, titleView)
        nameTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        customizationView.text = TextManager.TextLookup.getText(
            StringKey.DEVICE_INTERFACE_CUSTOMIZATION
        )
        deviceIdTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_ID)
        deviceModelTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODEL)
        macTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_MAC)
        rssiTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_WIFI_RSSI)
        powerOnStateTitleView.text = TextManager.TextLookup.getText(
            StringKey.WIFI_SOCKET_POWER_ON_STATE
        )
        reciChTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_RECEIVE_CHANNEL)
        firmwareVerTitleView.text = TextManager.TextLookup.getText(
            StringKey.DEVICE_FIRMWARE_VERSION
        )
        displacementView.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
        timingSwitchTitleView.text = TextManager.TextLookup.getText(
            StringKey.DEVICE_TIMING_SWITCH
        )
        manualTimingTitleView.text = TextManager.TextLookup.getText(
            StringKey.DEVICE_MANUAL_TIMING
        )

        // PorterDuff SRC_IN recolors the delete icon's opaque pixels with the theme color and
        // keeps its transparency.
        val color = ThemeColors.getColor(hostContext(), 1)
        val filter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

        deleteButton.colorFilter = filter
    }

    /**
     * Loads the devices before any view exists; a missing gateway or sub-device finishes the
     * hosting activity.
     */
    override fun onCreate(extras: Bundle?) {
        super.onCreate(extras)
        // Missing arguments fall back to "" for MID and 1 for addr.
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr", 1)
        loadDevices()
    }

    /**
     * Reattaches the presenter's view, repaints, and silently tries an RSSI refresh; the false
     * argument suppresses toasts when the request is refused.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        refreshUi()
        requestRssi(false)
    }

    override fun onParamUpdated() {
        refreshUi()
    }

    override fun onSettingsUpdated() {
        refreshUi()
    }

    /**
     * Closes the whole hosting activity, not just this fragment, when a HomGar activity is found.
     */
    override fun finishActivity() {
        ReactViewUtils.getHomGarActivity(this)?.finish()
    }

    /**
     * EventBus may deliver on a background thread, so both branches post refreshUi to the UI
     * thread.
     */
    @Subscribe
    fun dealEventMsg(msg: EventMsg) {
        // Only messages that match "msg"/"multi" are handled; the two upgrade status actions and
        // the home refresh action all lead to a full repaint.
        if (matchesMode(msg, "msg", "multi")) {
            if (msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE) {
                hostContext().runOnUiThread { refreshUi() }
            } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                hostContext().runOnUiThread { refreshUi() }
            }
        }
    }

    /**
     * Updates the cached device and the label at once; the next refreshUi overwrites both from
     * Business again.
     */
    override fun showName(deviceName: String) {
        mainDevice?.let { device ->
            device.name = deviceName
        }
        nameView.text = deviceName
    }

    /**
     * An empty version means nothing newer; a non-empty one asks the user to confirm before
     * presenter.upgradeDevice(mid) runs.
     */
    override fun onNewFirmware(ver: String) {
        if (ver.isNotEmpty()) {
            val dialog = HintDialog.DialogBuilder(hostContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DEVICE_NEW_FIRMWARE, dialog)
            dialog.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                presenter.upgradeDevice(mid)
            }
            dialog.fitHintGravity(false).show()
            return
        }
        UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.APP_NO_UPGRADE)
    }

    /**
     * Called after a successful RSSI request; it records the request time in server-adjusted
     * seconds and allows the next request.
     */
    override fun syncTime() {
        rssiDeadline = System.currentTimeMillis() / 1000 + Business.apiTimeDiff
        rssiPending = false
    }

    /**
     * Example: choosing channel 3 stores recich = 3 and shows the channel label followed by " 3".
     */
    override fun onRecichUpdated(chId: Int) {
        mainDevice?.let { device ->
            device.recich = chId
        }
        reciChView.text = TextManager.TextLookup.getText(StringKey.DEVICE_CHANNEL) + " " + chId
    }

    override fun onRequestSuccess() {
        UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.MANUAL_TIMING_SUC_HINT)
    }

    /**
     * Reports upgrade progress as toasts, adjusts upgrading, and always ends with a repaint.
     */
    override fun showUpgradeProgress(
        state: Int?,
        progress: Int?
    ) {
        // A null state shows the same success toast as state 0 but leaves upgrading unchanged.
        if (state == null) {
            MiscUtils.showToast(
                TextManager.TextLookup,
                StringKey.GATEWAY_SETTINGS_DO_UPDATE_SUC
            )
        } else {
            when (state) {
                0 -> {
                    MiscUtils.showToast(
                        TextManager.TextLookup,
                        StringKey.GATEWAY_SETTINGS_DO_UPDATE_SUC
                    )
                    // Setting this flag before refreshUi makes the update row show the updating
                    // text; lastSoftVer still equals the current version, so the flag survives the
                    // repaint.
                    upgrading = true
                }
                1 -> {
                    // State 1 means nothing to upgrade, so the flag is cleared.
                    upgrading = false
                    MiscUtils.showToast(TextManager.TextLookup, StringKey.APP_NO_UPGRADE)
                }
                2 -> {
                    upgrading = true
                    // Positive progress is the upgrade step, negative the download step
                    val text = if (progress == null) {
                        TextManager.TextLookup.getText(StringKey.UPDATING_TEXT)
                    } else if (progress > 0) {
                        TextManager.TextLookup.getText(StringKey.BLE_UPDATING_UPGARDE_TEXT)
                            .replace("[progress]", "$progress%")
                    } else {
                        TextManager.TextLookup.getText(StringKey.BLE_UPDATING_DOWNLOAD_TEXT)
                            .replace("[progress]", "${abs(progress)}%")
                    }
                    ToastUtil.showShortToast(text)
                }
                // States 3 and 4 only show a toast and leave upgrading unchanged.
                3 -> MiscUtils.showToast(TextManager.TextLookup, StringKey.GATEWAY_BUSY)
                4 -> MiscUtils.showToast(
                    TextManager.TextLookup,
                    StringKey.FIRMWARE_UPGRADE_IRRIGATING_HINT
                )
                else -> {
                    // Any other state clears the flag and shows the generic error toast.
                    upgrading = false
                    MiscUtils.showToast(TextManager.TextLookup, StringKey.UNKNOWN_ERROR)
                }
            }
        }
        refreshUi()
    }

    /**
     * Reads the gateway and sub-device from Business's cache; if either is missing, the hosting
     * activity is finished while the fragment is still attached.
     */
    private fun loadDevices() {
        mainDevice = Business.getMainDevice(mid)
        val device = mainDevice
        if (device == null) {
            if (isAttachedToActivity()) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            }
            // Without a gateway, subDevice is not reloaded and keeps its previous value.
            return
        }

        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null && isAttachedToActivity()) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
    }

    /**
     * Sends a request for a new signal report when the user has rights, the gateway is enabled and
     * online, and the rate limit allows it.
     */
    private fun requestRssi(showToast: Boolean) {
        if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return

        val device = Business.getMainDevice(mid)
        // The panel carries the live state (isTakeOn, rssi), while the main device carries
        // configuration.
        val panel = Business.getMainDevicePanel(Business.deviceList, mid)
        if (device?.enabled != 1) {
            if (showToast) {
                UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
            }
            return
        }
        // isTakeOn != true is also true when no panel is found, so a missing panel counts as
        // offline.
        if (panel?.isTakeOn != true) {
            if (showToast) {
                UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.DEVICE_OFFLINE)
            }
            return
        }
        // Both the deadline check and the pending flag must allow the request; otherwise a toast
        // warns about frequent operation, but only on user taps.
        if (Business.canOperateRssi(rssiDeadline) && !rssiPending) {
            rssiPending = true
            val rssiPresenter = presenter
            rssiPresenter.view?.showLoading()
            val targetDevice = Business.getMainDevice(mid)
            // JSON payload for notificationSubDevice, addressed to the gateway by mid with its
            // deviceName and productKey.
            val jsonObject = JSONObject()
            jsonObject.put("mid", mid)
            jsonObject.put("addr", 0)
            jsonObject.put("code", 6)
            jsonObject.put("param", "")
            jsonObject.put("deviceName", targetDevice?.deviceName)
            jsonObject.put("productKey", targetDevice?.productKey)
            val body = jsonObject.toString()
                .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            rssiPresenter.client.notificationSubDevice(body).configuration()
                .`as`(rssiPresenter.view!!.bindLifecycle())
                .subscribe(
                    { _: Optional<Any> ->
                        // The report itself arrives with the device status.
                        rssiPresenter.view?.hideLoading()
                        // syncTime starts a new rate-limit window and clears rssiPending; the RSSI
                        // value itself is repainted later by refreshUi from the panel.
                        rssiPresenter.view?.syncTime()
                    },
                    ErrorConsumer(rssiPresenter, 0)
                )
        } else if (showToast) {
            UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.FREQUENTLY_OPERATE_HINT)
        }
    }

    /**
     * Reloads the devices and rewrites every field on the screen; it is safe to call repeatedly
     * because it only reads the cache.
     */
    private fun refreshUi() {
        // loadDevices may finish the activity; the rest of the method still runs against the
        // lateinit views.
        loadDevices()
        if (upgrading) {
            // Still upgrading while the firmware version has not changed
            val previousVer = lastSoftVer
            val softVer = mainDevice?.softVer
            // Example: lastSoftVer "1.0.3" and a reloaded softVer "1.0.4" clear upgrading; if both
            // are "1.0.3", the upgrade still counts as running.
            upgrading = previousVer == softVer
        }

        // The values 0 and 4 are View.VISIBLE and View.INVISIBLE; INVISIBLE hides the delete
        // button and the chevrons while keeping the row layout unchanged for users without rights.
        if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
            deleteButton.visibility = 0
            chevron1.visibility = 0
            chevron2.visibility = 0
            chevron3.visibility = 0
            chevron4.visibility = 0
            chevron5.visibility = 0
            chevron6.visibility = 0
        } else {
            deleteButton.visibility = 4
            chevron1.visibility = 4
            chevron2.visibility = 4
            chevron3.visibility = 4
            chevron4.visibility = 4
            chevron5.visibility = 4
            chevron6.visibility = 4
        }

        if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
            val text = if (upgrading) {
                SpannableStringBuilder(TextManager.TextLookup.getText(StringKey.UPDATING_TEXT))
            } else {
                SpannableStringBuilder(TextManager.TextLookup.getText(StringKey.ABOUT_CHECK_UPDATES))
            }
            // RelativeSizeSpan(1f) keeps the text size; the override only recolors the whole text
            // with the theme color and underlines it so it looks like a link.
            text.setSpan(
                object : RelativeSizeSpan(1f) {
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = ThemeColors.getColor(hostContext(), 1)
                        ds.isUnderlineText = true
                    }
                },
                0,
                text.length,
                0
            )
            updateHintView.text = text
            updateHintView.visibility = 0
        } else {
            // The value 8 is View.GONE, so users without rights do not see the update row text.
            updateHintView.visibility = 8
        }

        mainDevice?.let { device ->
            nameView.text = device.name
            deviceIdView.text = device.did
            val modelText = device.displayModel
            // An empty or null displayModel falls back to model.
            if (modelText.isNullOrEmpty()) {
                deviceModelView.text = device.model
            } else {
                deviceModelView.text = modelText
            }
            macView.text = device.mac
            reciChView.text = TextManager.TextLookup.getText(StringKey.DEVICE_CHANNEL) +
                " " + device.recich
            firmwareVerView.text = device.softVer
            // This value is the baseline for the next refreshUi's upgrade check.
            lastSoftVer = device.softVer
        }

        Business.getMainDevicePanel(Business.deviceList, mid)?.let { panel ->
            if (panel.rssi == 1 || panel.rssi == 0) {
                rssiView.text = "--dBm"
                rssiIcon.setSignalStrength(null, SignalType.WIFI)
            } else {
                rssiIcon.setSignalStrength(panel.rssi, SignalType.WIFI)
                rssiView.text = "${panel.rssi}dBm"
            }
        }

        val subDevice = subDevice
        // A missing sub-device is treated as "00", which shows the off state.
        val portMode = subDevice?.getPortParamByPort(1) ?: "00"
        try {
            // Example: "01" parses to 1 and shows ON; "00" shows OFF; "" or "zz" throws
            // NumberFormatException and the catch shows OFF.
            val value = portMode.toInt(16)
            if (value == 0) {
                powerOnStateView.text = TextManager.TextLookup.getText(StringKey.STATE_OFF)
            } else {
                powerOnStateView.text = TextManager.TextLookup.getText(StringKey.STATE_ON)
            }
        } catch (ex: NumberFormatException) {
            ex.printStackTrace()
            setTextFromResult(TextManager.TextLookup, StringKey.STATE_OFF, powerOnStateView)
        }

        // A null gateway or null timingSwitch leaves the box unchecked.
        timingSwitchBox.isChecked = mainDevice?.timingSwitch ?: false
    }
}
