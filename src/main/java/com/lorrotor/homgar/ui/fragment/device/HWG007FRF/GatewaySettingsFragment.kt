/*
 * Shows and edits the settings of one gateway identified by mid: name, firmware, receive channel,
 * signal strength and timing options, plus delete and displacement actions. onCreate reads mid and
 * caches the device and its panel from Business. initView binds the views and shows or hides the
 * timing and channel rows by model code. initData wires the click handlers, and refreshView
 * repaints from freshly loaded data on resume, on EventBus messages and after presenter callbacks.
 * Changing actions check the owner or rightCode flag, most also need the device enabled, and
 * upgrade and rssi state is kept in fields between calls.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG007FRF

import app.activity.ReactViewUtils
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SignalType
import com.lorrotor.homgar.bean.setSignalStrength
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.device.DisplacementDeviceFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import app.ui.adapter.UtilityHelper
import app.ui.adapter.matchesMode
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.dialog.ChannelSelectDialog
import app.device.CommonUtils
import app.dialog.MiscUtils
import app.device.mvp.GatewaySettingsView
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.runOnUiThread
import presenter.GatewaySettingsPresenter
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.touch2.FragmentTouchListener
import app.ui.ClickBinder
import theme.ThemeColors

/**
 * Implements GatewaySettingsView so the presenter can push results back; each callback updates
 * fields and widgets here.
 */
class GatewaySettingsFragment : BaseMvpFragment<GatewaySettingsPresenter>(), GatewaySettingsView {
    /**
     * Gateway id read from the "MID" argument in onCreate; every Business lookup and presenter
     * request here is keyed by it.
     */
    lateinit var mid: String
    /**
     * Cached device, replaced on each loadDevice; null means Business no longer has it, and
     * handlers that use let then skip their work.
     */
    @JvmField var mainDevice: MainDevice? = null
    /**
     * Panel entry holding online state and rssi; reloaded only when the device is found, so a
     * missing device leaves the previous panel in place.
     */
    private var devicePanel: DevicePanel? = null
    private lateinit var btnDelete: ImageButton
    private lateinit var ivChevron1: ImageView
    private lateinit var ivChevron2: ImageView
    private lateinit var ivChevron3: ImageView
    private lateinit var ivChevron4: ImageView
    private lateinit var btnBack: ImageButton
    private lateinit var rlName: RelativeLayout
    private lateinit var rlCheckUpdate: RelativeLayout
    private lateinit var rlDisplacement: RelativeLayout
    private lateinit var rlReciCh: RelativeLayout
    private lateinit var tvTitle: TextView
    private lateinit var tvNameTitle: TextView
    private lateinit var tvDeviceIdTitle: TextView
    private lateinit var tvDeviceModelTitle: TextView
    private lateinit var tvMacTitle: TextView
    private lateinit var tvRssiTitle: TextView
    private lateinit var tvReciChTitle: TextView
    private lateinit var tvFirmwareVerTitle: TextView
    private lateinit var tvDisplacement: TextView
    private lateinit var tvUpdateHint: TextView
    private lateinit var tvName: TextView
    private lateinit var tvDeviceId: TextView
    private lateinit var tvDeviceModel: TextView
    private lateinit var tvFirmwareVer: TextView
    private lateinit var tvMac: TextView
    private lateinit var tvRssi: TextView
    private lateinit var tvReciCh: TextView
    private lateinit var tvTimingSwitchTitle: TextView
    private lateinit var ivAutoTimingHelp: ImageView
    lateinit var cbTimingSwitch: CheckBox
    private lateinit var rlManualTiming: RelativeLayout
    private lateinit var tvManualTimingTitle: TextView
    private lateinit var llTiming: LinearLayout
    private lateinit var ivReciChTitleHelp: ImageView
    private lateinit var ivRssiTitleHelp: ImageView
    private lateinit var ivRssi: ImageView
    private lateinit var llRssi: LinearLayout
    /**
     * Set by upgrade status 0 and 2; while true the update row shows the updating text and a tap
     * re-sends the update instead of checking.
     */
    private var isUpgrading = false
    /**
     * Firmware version shown by the last refreshView; a different version on the next load ends
     * the upgrade state.
     */
    private var currentSoftVer: String? = null
    /**
     * Seconds on the server clock set by markRssiOperateTime and passed to Business.canOperateRssi
     * to throttle rssi requests.
     */
    private var rssiOperateTime: Long = 0
    /**
     * True from sending an rssi request until markRssiOperateTime runs, so no second request
     * starts meanwhile.
     */
    private var isRssiPending = false

    override fun finishActivity() {
        ReactViewUtils.getHomGarActivity(this)?.finish()
    }

    /**
     * Applies a confirmed rename to the cached device and the label directly, without reloading
     * from Business.
     */
    override fun onNameChanged(name: String) {
        mainDevice?.name = name
        tvName.text = name
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_gateway_settings
    }

    override fun initData() {
        ClickBinder.bindClick(btnBack) {
            popBackStack()
        }
        ClickBinder.bindClick(rlName) {
            if (mainDevice != null) {
                // Only the home owner or members with edit rights may change settings
                if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                    // A disabled gateway only gets a hint toast; the edit dialog opens only when
                    // enabled is exactly 1.
                    if (mainDevice?.enabled != 1) {
                        UtilityHelper.dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                    } else {
                        mainDevice?.let {
                            val name = TextManager.lookup.getText(StringKey.DEVICE_NAME)
                            // The hint text holds a [name] placeholder, filled with the same
                            // localized label used as the dialog title.
                            val hint = TextManager.lookup.getText(StringKey.ENTER_VALUE_HINT).replace("[name]", name)
                            val builder = EditDialog.DialogBuilder(appContext)
                            builder.dialog.tvTitle.text = name
                            builder.setHint(hint)
                            builder.setSingleLine()
                            // Prefills the field with the current name; RenameDeviceAction
                            // receives the hint, this fragment and the device.
                            builder.setEditText(it.name)
                            builder.setPositiveButton(
                                TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                                RenameDeviceAction(hint, this, it)
                            )
                            builder.dialog.show()
                        }
                    }
                }
            }
        }
        ClickBinder.bindClick(rlCheckUpdate) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                } else if (isUpgrading) {
                    presenter.requestSoftUpdate(mid)
                } else {
                    presenter.checkSoftUpdate(mid)
                }
            }
        }
        ClickBinder.bindClick(ivAutoTimingHelp) {
            val builder = HintDialog.DialogBuilder(appContext)
            MiscUtils.showHintDialog(TextManager.lookup, StringKey.AUTO_TIMING_HINT, builder)
            CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, builder, false)
        }
        // The checkbox takes touches through FragmentTouchListener rather than a click binder; its
        // checked state is set in refreshView.
        cbTimingSwitch.setOnTouchListener(FragmentTouchListener(this, 5))
        ClickBinder.bindClick(rlManualTiming) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                } else {
                    val builder = HintDialog.DialogBuilder(appContext)
                    MiscUtils.showHintDialog(TextManager.lookup, StringKey.MANUAL_TIMING_HINT, builder)
                    // Timing is only sent after the user confirms the hint dialog.
                    builder.setPositiveButton(
                        TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        DeviceModeInitAction(this)
                    )
                    builder.create(false).show()
                }
            }
        }
        ClickBinder.bindClick(rlReciCh) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
                } else {
                    mainDevice?.let {
                        // The dialog opens on the device's current recich value.
                        ChannelSelectDialog(appContext, it.recich, ChannelSelectAction(it, this)).show()
                    }
                }
            }
        }

        ClickBinder.bindClick(ivRssiTitleHelp) {
            val builder = HintDialog.DialogBuilder(appContext)
            MiscUtils.showHintDialog(TextManager.lookup, StringKey.SIGNAL_STRENGTH_HINT, builder)
            CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, builder, false)
        }
        ClickBinder.bindClick(ivReciChTitleHelp) {
            val builder = HintDialog.DialogBuilder(appContext)
            MiscUtils.showHintDialog(TextManager.lookup, StringKey.CHANNEL_FUNC_HINT, builder)
            CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, builder, false)
        }
        ClickBinder.bindClick(rlDisplacement) {
            // Unlike the rows above, displacement checks only the permission, not enabled; the
            // target gets MID and an iot_id that is empty when the device is missing.
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putString("iot_id", mainDevice?.iotId ?: "")
                val fragment = DisplacementDeviceFragment()
                fragment.arguments = bundle
                startFragment(fragment)
            }
        }
        ClickBinder.bindClick(btnDelete) {
            // Deletion also skips the enabled check and needs a cached device; the delete runs
            // only from the dialog's confirm button.
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                mainDevice?.let {
                    val builder = HintDialog.DialogBuilder(appContext)
                    MiscUtils.showHintDialog(TextManager.lookup, StringKey.DEL_DEVICE_HINT, builder)
                    builder.setPositiveButton(
                        TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        DeleteDeviceDialogAction(it, this)
                    )
                    builder.create(false).show()
                }
            }
        }
        ClickBinder.bindClick(llRssi) {
            // A tap on the signal row is a manual refresh, so every refusal is reported by toast.
            refreshRssi(true)
        }
    }

    /**
     * Stores seconds, not milliseconds, shifted by apiTimeDiff: local 1000 s with a diff of 5
     * stores 1005. Clearing the pending flag lets refreshRssi send again once canOperateRssi
     * allows it.
     */
    override fun markRssiOperateTime() {
        rssiOperateTime = System.currentTimeMillis() / 1000 + Business.apiTimeDiff
        isRssiPending = false
    }

    override fun onManualTimingSuccess() {
        UtilityHelper.dispatchResult(TextManager.lookup, StringKey.MANUAL_TIMING_SUC_HINT)
    }

    override fun initView() {
        // The presenter is created and linked to this view here; every later handler and callback
        // uses this instance.
        presenter = GatewaySettingsPresenter()
        presenter.view = this
        btnDelete = requireView().findViewById(R.id.btnDelete)
        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        ivChevron2 = requireView().findViewById(R.id.ivChevron2)
        ivChevron3 = requireView().findViewById(R.id.ivChevron3)
        ivChevron4 = requireView().findViewById(R.id.ivChevron4)
        btnBack = requireView().findViewById(R.id.btnBack)
        rlName = requireView().findViewById(R.id.rlName)
        rlCheckUpdate = requireView().findViewById(R.id.rlCheckUpdate)
        rlDisplacement = requireView().findViewById(R.id.rlDisplacement)
        rlReciCh = requireView().findViewById(R.id.rlReciCH)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
        tvDeviceIdTitle = requireView().findViewById(R.id.tvDeviceIdTitle)
        tvDeviceModelTitle = requireView().findViewById(R.id.tvDeviceModelTitle)
        tvMacTitle = requireView().findViewById(R.id.tvMACTitle)
        tvRssiTitle = requireView().findViewById(R.id.tvRssiTitle)
        tvReciChTitle = requireView().findViewById(R.id.tvReciCHTitle)
        tvFirmwareVerTitle = requireView().findViewById(R.id.tvFirmwareVerTitle)
        tvDisplacement = requireView().findViewById(R.id.tvDisplacement)
        tvUpdateHint = requireView().findViewById(R.id.tvUpdateHint)
        tvName = requireView().findViewById(R.id.tvName)
        tvDeviceId = requireView().findViewById(R.id.tvDeviceId)
        tvDeviceModel = requireView().findViewById(R.id.tvDeviceModel)
        tvFirmwareVer = requireView().findViewById(R.id.tvFirmwareVer)
        tvMac = requireView().findViewById(R.id.tvMAC)
        tvRssi = requireView().findViewById(R.id.tvRssi)
        tvReciCh = requireView().findViewById(R.id.tvReciCH)
        val rlTimingSwitch: RelativeLayout = requireView().findViewById(R.id.rlTimingSwitch)
        tvTimingSwitchTitle = requireView().findViewById(R.id.tvTimingSwitchTitle)
        ivAutoTimingHelp = requireView().findViewById(R.id.ivAutoTimingHelp)
        cbTimingSwitch = requireView().findViewById(R.id.cbTimingSwitch)
        rlManualTiming = requireView().findViewById(R.id.rlManualTiming)
        tvManualTimingTitle = requireView().findViewById(R.id.tvManualTimingTitle)
        llTiming = requireView().findViewById(R.id.llTiming)
        ivReciChTitleHelp = requireView().findViewById(R.id.ivReciCHTitleHelp)
        ivRssiTitleHelp = requireView().findViewById(R.id.ivRssiTitleHelp)
        ivRssi = requireView().findViewById(R.id.ivRssi)
        llRssi = requireView().findViewById(R.id.llRssi)
        setTextFromResult(TextManager.lookup, StringKey.SETTINGS_TITLE, tvTitle)
        tvNameTitle.text = TextManager.lookup.getText(StringKey.DEVICE_NAME)
        tvDeviceIdTitle.text = TextManager.lookup.getText(StringKey.DEVICE_ID)
        tvDeviceModelTitle.text = TextManager.lookup.getText(StringKey.DEVICE_MODEL)
        tvMacTitle.text = TextManager.lookup.getText(StringKey.DEVICE_MAC)
        tvRssiTitle.text = TextManager.lookup.getText(StringKey.DEVICE_WIFI_RSSI)
        tvReciChTitle.text = TextManager.lookup.getText(StringKey.DEVICE_RECEIVE_CHANNEL)
        tvFirmwareVerTitle.text = TextManager.lookup.getText(StringKey.DEVICE_FIRMWARE_VERSION)
        tvDisplacement.text = TextManager.lookup.getText(StringKey.DEVICE_DISPLACEMENT)
        tvTimingSwitchTitle.text = TextManager.lookup.getText(StringKey.DEVICE_TIMING_SWITCH)
        tvManualTimingTitle.text = TextManager.lookup.getText(StringKey.DEVICE_MANUAL_TIMING)
        // Tints the delete icon with theme color 1 using SRC_IN, so the icon's shape keeps only
        // that color.
        ThemeColors.getColor(appContext, 1).let {
            btnDelete.colorFilter = PorterDuffColorFilter(it, PorterDuff.Mode.SRC_IN)
        }
        // Rows are chosen by the cached device's model code; a model not matched below hides the
        // timing section.
        val modelCode = mainDevice?.modelCode
        if (modelCode == ProductModel.GATEWAY_RF_TIMING.modelCode || modelCode == ProductModel.GATEWAY_RF_TIMING_ALT.modelCode) {
            val function = mainDevice?.function
            // A null or empty function string, or one Gson can't parse, leaves llTiming as the
            // layout defines it.
            if (!function.isNullOrEmpty()) {
                try {
                    val property: MainDevice.GatewayProperty =
                        Gson().fromJson(function, object : TypeToken<MainDevice.GatewayProperty>() {}.type)
                    // Bit 0 of the RF flags tells whether the gateway supports timing
                    if (property.RF and 1 == 1) {
                        llTiming.visibility = View.VISIBLE
                    } else {
                        llTiming.visibility = View.GONE
                    }
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                }
            }
        } else if (modelCode == ProductModel.GATEWAY_FIXED_CHANNEL.modelCode) {
            // This model has no selectable channel, so the channel row is hidden and the timing
            // section keeps its layout visibility.
            rlReciCh.visibility = View.GONE
        } else if (modelCode == ProductModel.GATEWAY_MANUAL_TIMING.modelCode) {
            // Manual-timing gateways show both the timing section and the manual timing row.
            llTiming.visibility = View.VISIBLE
            rlManualTiming.visibility = View.VISIBLE
        } else {
            llTiming.visibility = View.GONE
        }
    }

    /**
     * EventBus delivers on the posting thread, so each redraw is moved to the UI thread. Only
     * messages passing matchesMode with "msg" and "multi" are handled, and all three actions lead
     * to the same refreshView.
     */
    @Subscribe
    fun dealEventMsg(msg: EventMsg) {
        if (msg.matchesMode("msg", "multi")) {
            if (msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE) {
                appContext.runOnUiThread {
                    refreshView()
                }
            } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                appContext.runOnUiThread {
                    refreshView()
                }
            }
        }
    }

    /**
     * Reloads the device by mid. When it's gone the host activity is closed, but only if attached;
     * mainDevice is then null and devicePanel keeps its previous value.
     */
    private fun loadDevice() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            if (isAttachedToActivity()) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            }
            return
        }
        devicePanel = Business.getMainDevicePanel(Business.getDeviceList(), mid)
    }

    /**
     * Asks the gateway for a fresh signal reading. A cached panel rssi of 1 skips everything,
     * while null or any other value goes on; manual decides whether refusals are toasted, so
     * onResume passes false to stay silent.
     */
    private fun refreshRssi(manual: Boolean) {
        val rssi = devicePanel?.rssi
        if (rssi != 1) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                // Fresh lookups, shadowing the fields, so the enabled and online checks use
                // current data rather than the cache.
                val mainDevice = Business.getMainDevice(mid)
                val devicePanel = Business.getMainDevicePanel(Business.getDeviceList(), mid)
                if (mainDevice?.enabled != 1) {
                    if (manual) {
                        UtilityHelper.dispatchResult(
                            TextManager.lookup,
                            StringKey.GATEWAY_DISABLE_HINT
                        )
                    }
                    return
                }
                // The request goes out only when the panel is online, canOperateRssi accepts the
                // last mark and nothing is pending; otherwise a manual tap sees the frequency or
                // offline toast.
                if (devicePanel != null && devicePanel.isTakeOn) {
                    if (Business.canOperateRssi(rssiOperateTime) && !isRssiPending) {
                        isRssiPending = true
                        // Command 6 asks the gateway to report its signal strength.
                        presenter.requestRssi(mid)
                    } else if (manual) {
                        UtilityHelper.dispatchResult(
                            TextManager.lookup,
                            StringKey.FREQUENTLY_OPERATE_HINT
                        )
                    }
                } else if (manual) {
                    UtilityHelper.dispatchResult(TextManager.lookup, StringKey.DEVICE_OFFLINE)
                }
            }
        }
    }

    /**
     * Reloads data and redraws every field. Upgrade state ends when the loaded softVer differs
     * from the one last shown: with currentSoftVer 1.0 and a loaded 1.1, isUpgrading turns false
     * and the hint returns to the check-updates text.
     */
    private fun refreshView() {
        loadDevice()
        if (isUpgrading && mainDevice?.softVer != currentSoftVer) {
            isUpgrading = false
        }
        if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
            tvUpdateHint.visibility = View.VISIBLE
            // The hint is styled as a link over its whole length: theme color 1 and underline,
            // with RelativeSizeSpan(1.0f) keeping the size.
            val spannableStringBuilder = if (isUpgrading) {
                SpannableStringBuilder(TextManager.lookup.getText(StringKey.UPDATING_TEXT))
            } else {
                SpannableStringBuilder(TextManager.lookup.getText(StringKey.ABOUT_CHECK_UPDATES))
            }
            spannableStringBuilder.setSpan(object : RelativeSizeSpan(1.0f) {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = ThemeColors.getColor(appContext, 1)
                    ds.isUnderlineText = true
                }
            }, 0, spannableStringBuilder.length, 0)
            tvUpdateHint.text = spannableStringBuilder
        } else {
            tvUpdateHint.visibility = View.GONE
        }
        mainDevice?.let {
            tvName.text = it.name
            tvDeviceId.text = it.did
            // Only an empty displayModel falls back to model; a null one is passed through
            // unchanged.
            var str = it.displayModel
            if (str != null && str.isEmpty()) {
                str = it.model
            }
            tvDeviceModel.text = str
            tvMac.text = it.mac
            // Shown as the localized channel label, a space and the number, such as label + " 3";
            // setReciCh uses the same format.
            tvReciCh.text =
                TextManager.lookup.getText(StringKey.DEVICE_CHANNEL) + " " + it.recich
            tvFirmwareVer.text = it.softVer
            // Recorded for the upgrade check at the top of the next refreshView.
            currentSoftVer = it.softVer
        }
        devicePanel?.let {
            // rssi 1 and 0 mean no reading: shown as --dBm with an empty signal icon, while -62 is
            // shown as -62dBm.
            if (it.rssi == 1 || it.rssi == 0) {
                tvRssi.text = "--dBm"
                ivRssi.setSignalStrength(null, SignalType.WIFI)
            } else {
                ivRssi.setSignalStrength(it.rssi, SignalType.WIFI)
                tvRssi.text = "" + it.rssi + "dBm"
            }
        }
        // Without edit rights the delete button and chevrons become INVISIBLE, which keeps their
        // space in the layout, unlike GONE.
        if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
            btnDelete.visibility = View.VISIBLE
            ivChevron1.visibility = View.VISIBLE
            ivChevron2.visibility = View.VISIBLE
            ivChevron3.visibility = View.VISIBLE
            ivChevron4.visibility = View.VISIBLE
        } else {
            btnDelete.visibility = View.INVISIBLE
            ivChevron1.visibility = View.INVISIBLE
            ivChevron2.visibility = View.INVISIBLE
            ivChevron3.visibility = View.INVISIBLE
            ivChevron4.visibility = View.INVISIBLE
        }
        // A null timingSwitch leaves the box unchecked.
        cbTimingSwitch.isChecked = mainDevice?.timingSwitch == true
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A missing MID gives an empty mid, which loadDevice looks up like any other id.
        mid = requireArguments().getString("MID", "")
        loadDevice()
    }

    override fun onResume() {
        super.onResume()
        // The view is linked again on each resume, then data is redrawn and a silent rssi refresh
        // is tried.
        presenter.view = this
        refreshView()
        refreshRssi(false)
    }

    /**
     * Maps status codes to toasts and isUpgrading: 0 starts an upgrade, 1 means none is available,
     * 2 reports progress, 3 and 4 show busy or irrigating hints without touching the flag, null
     * shows the success toast without setting it, and any other code clears it with an
     * unknown-error toast. refreshView runs last so the update hint follows the flag.
     */
    override fun onUpgradeStatus(status: Int?, progress: Int?) {
        when (status) {
            0 -> {
                MiscUtils.showToast(
                    TextManager.lookup,
                    StringKey.GATEWAY_SETTINGS_DO_UPDATE_SUC
                )
                isUpgrading = true
            }

            1 -> {
                isUpgrading = false
                MiscUtils.showToast(TextManager.lookup, StringKey.APP_NO_UPGRADE)
            }

            2 -> {
                isUpgrading = true
                // Positive progress is the upgrade step, negative progress the download step
                val string = when {
                    progress == null -> TextManager.lookup.getText(StringKey.UPDATING_TEXT)
                    progress?.let { it > 0 } == true ->
                        TextManager.lookup.getText(StringKey.BLE_UPDATING_UPGARDE_TEXT)
                            .replace("[progress]", "$progress%")

                    else -> TextManager.lookup.getText(StringKey.BLE_UPDATING_DOWNLOAD_TEXT)
                        .replace("[progress]", "${kotlin.math.abs(progress!!)}%")
                }
                ToastUtil.showShortToast(string)
            }

            3 -> MiscUtils.showToast(TextManager.lookup, StringKey.GATEWAY_BUSY)
            4 -> MiscUtils.showToast(
                TextManager.lookup,
                StringKey.FIRMWARE_UPGRADE_IRRIGATING_HINT
            )

            else -> if (status == null) {
                MiscUtils.showToast(
                    TextManager.lookup,
                    StringKey.GATEWAY_SETTINGS_DO_UPDATE_SUC
                )
            } else {
                isUpgrading = false
                MiscUtils.showToast(TextManager.lookup, StringKey.UNKNOWN_ERROR)
            }
        }
        refreshView()
    }

    /**
     * An empty version means no new firmware; otherwise confirming the dialog starts the update
     * for mid.
     */
    override fun onNewFirmware(ver: String) {
        if (ver.isNotEmpty()) {
            val builder = HintDialog.DialogBuilder(appContext)
            MiscUtils.showHintDialog(TextManager.lookup, StringKey.DEVICE_NEW_FIRMWARE, builder)
            builder.setPositiveButton(TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                presenter.requestSoftUpdate(mid)
            }
            builder.create(false).show()
        } else {
            UtilityHelper.dispatchResult(TextManager.lookup, StringKey.APP_NO_UPGRADE)
        }
    }

    /**
     * Updates the cached channel and its label directly, leaving the rest of the view as is.
     */
    override fun setReciCh(reciCh: Int) {
        mainDevice?.recich = reciCh
        tvReciCh.text = TextManager.lookup.getText(StringKey.DEVICE_CHANNEL) + " " + reciCh
    }

    /**
     * The mid argument is ignored; the view always redraws for this fragment's own mid.
     */
    override fun onDeviceUpdated(mid: String) {
        refreshView()
    }
}
