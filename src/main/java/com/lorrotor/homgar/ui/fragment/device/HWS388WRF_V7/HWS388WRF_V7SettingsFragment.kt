/*
 * Shows and edits the settings of one main device, picked by the "MID" string in the fragment
 * arguments. onCreate loads the device, initView binds the views and creates the presenter, and
 * initData wires the click handlers; initData uses the lateinit views, so initView must run first.
 * Most handlers open a dialog or push a child fragment that gets the same MID. Those handlers act
 * only for a home owner or a user with rightCode 1, and most also need mainDevice.enabled == 1.
 * onResume, presenter callbacks and EventBus messages all call refreshUi, which reloads both
 * devices from Business and redraws the labels.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.device.DisplacementDeviceFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.device.mvp.BacklightContract
import app.device.BacklightPresenter
import text.StringKey
import app.text.StringResources
import app.ui.adapter.dispatchResult
import app.ui.adapter.ViewUtilsKt.matchesMode
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.dialog.MiscUtils.showHintDialog
import app.device.CommonUtils
import app.dialog.ChannelSelectDialog
import app.activity.ReactViewUtils.getHomGarActivity
import app.ui.listeners.SettingsTouchListener
import app.ui.onClick
import theme.ThemeColors
import org.greenrobot.eventbus.Subscribe
class HWS388WRF_V7SettingsFragment : BaseMvpFragment<BacklightPresenter>(), BacklightContract {

    /**
     * Key passed to Business and forwarded as "MID" to every child fragment; stays empty until
     * onCreate reads the arguments.
     */
    var deviceMid: String = ""
    /**
     * Fixed at 1, so refreshUi always reads the sub-device at index 1 of this main device.
     */
    var subDeviceIndex = 1
    @JvmField var mainDevice: MainDevice? = null
    /**
     * Read only by refreshUi for the software version and display language; it may be null, and
     * each read uses a safe call.
     */
    var subDevice: SubDevice? = null

    lateinit var titleText: TextView
    lateinit var backButton: ImageButton
    lateinit var deleteButton: ImageButton
    lateinit var nameRow: RelativeLayout
    lateinit var nameTitleText: TextView
    lateinit var nameText: TextView
    lateinit var customizationRow: RelativeLayout
    lateinit var customizationTitleText: TextView
    lateinit var infoRow: RelativeLayout
    lateinit var infoTitleText: TextView
    lateinit var languageRow: RelativeLayout
    lateinit var languageTitleText: TextView
    lateinit var languageText: TextView
    lateinit var backlightRow: RelativeLayout
    lateinit var backlightTitleText: TextView
    lateinit var externalSensorRow: RelativeLayout
    lateinit var externalSensorTitleText: TextView
    lateinit var displacementRow: RelativeLayout
    lateinit var displacementTitleText: TextView
    lateinit var manualTimingRow: RelativeLayout
    lateinit var manualTimingTitleText: TextView
    lateinit var timingSwitchRow: RelativeLayout
    lateinit var timingSwitchTitleText: TextView
    lateinit var autoTimingHelpIcon: ImageView
    lateinit var timingSwitchCheckBox: CheckBox

    /**
     * Row chevrons that onResume shows or hides together with deleteButton, depending on the
     * user's home permissions.
     */
    lateinit var chevronIcon1: ImageView
    lateinit var chevronIcon2: ImageView
    lateinit var chevronIcon6: ImageView
    lateinit var chevronIcon8: ImageView
    lateinit var chevronIcon7: ImageView
    lateinit var chevronIcon3: ImageView

    lateinit var receiveChannelRow: RelativeLayout
    lateinit var receiveChannelTitleText: TextView
    lateinit var receiveChannelText: TextView
    lateinit var receiveChannelHelpIcon: ImageView

    override fun getLayoutId(): Int = R.layout.fragment_hws388wrf_v7_settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments; a missing "MID"
        // key becomes "" and not null.
        deviceMid = requireArguments().getString("MID", "")
        loadDevices()
    }

    /**
     * Reads the current device snapshot from Business; refreshUi calls it on every redraw, so the
     * fields always reflect Business at that moment.
     */
    fun loadDevices() {
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            // If the device is gone, the host activity closes and subDevice keeps its previous
            // value. Callers still go on running, which is why every later read of mainDevice uses
            // a safe call.
            getHomGarActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceMid, subDeviceIndex)
    }

    override fun initData() {
        backButton.onClick {
            popBackStack()
        }

        nameRow.onClick {
            // Shared permission gate: the row acts if either flag is 1. A null home makes both
            // false, so the click is ignored without any message.
            val isOwner = Business.getMHome()?.owner == 1
            val hasRight = Business.getMHome()?.rightCode == 1

            if (!isOwner && !hasRight) return@onClick
            // A null device also fails this check (null != 1), so the user sees the
            // gateway-disabled hint and no dialog opens.
            if (mainDevice?.enabled != 1) {
                StringResources.dispatchResult(StringKey.GATEWAY_DISABLE_HINT)
                return@onClick
            }
            mainDevice?.let { device ->
                val deviceNameLabel = StringResources.getText(StringKey.DEVICE_NAME)
                // Fills the "[name]" placeholder in the prompt with the localized device-name
                // label; the same text serves as the field hint and is passed to the rename
                // handler.
                val hint = StringResources.getText(StringKey.ENTER_VALUE_HINT).replace("[name]", deviceNameLabel)
                val builder = EditDialog.DialogBuilder(appContext)
                builder.dialog.titleView.setText(deviceNameLabel)
                builder.setHint(hint)
                builder.setAllowedChars()
                // Pre-fills the editor with the current name, so confirming without edits submits
                // the unchanged name.
                builder.setText(device.name)
                builder.setConfirmListener(
                    StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    RenameDeviceHandler(hint, this, device),
                )
                builder.dialog.show()
            }
        }

        customizationRow.onClick {
            val isOwner = Business.getMHome()?.owner == 1
            val hasRight = Business.getMHome()?.rightCode == 1

            if (!isOwner && !hasRight) return@onClick
            if (mainDevice?.enabled != 1) {
                StringResources.dispatchResult(StringKey.GATEWAY_DISABLE_HINT)
                return@onClick
            }
            val bundle = Bundle()
            bundle.putString("MID", deviceMid)
            startFragment(
                HWS388WRF_V7StyleFragment().apply {
                    arguments = bundle
                },
            )
        }

        infoRow.onClick {
            val bundle = Bundle()
            bundle.putString("MID", deviceMid)
            startFragment(
                HWS388WRFInfoFragment().apply {
                    arguments = bundle
                },
            )
        }

        languageRow.onClick {
            val isOwner = Business.getMHome()?.owner == 1
            val hasRight = Business.getMHome()?.rightCode == 1

            if (!isOwner && !hasRight) return@onClick
            if (mainDevice?.enabled != 1) {
                StringResources.dispatchResult(StringKey.GATEWAY_DISABLE_HINT)
                return@onClick
            }
            val bundle = Bundle()
            bundle.putString("MID", deviceMid)
            startFragment(
                HWS388WRFLanguageFragment().apply {
                    arguments = bundle
                },
            )
        }
        // Only the enabled check guards this row; users without owner or right flags can still
        // open the backlight screen.
        backlightRow.onClick {
            if (mainDevice?.enabled != 1) {
                StringResources.dispatchResult(StringKey.GATEWAY_DISABLE_HINT)
                return@onClick
            }
            val bundle = Bundle()
            bundle.putString("MID", deviceMid)
            startFragment(
                HWS388WRFBacklightFragment().apply {
                    arguments = bundle
                },
            )
        }
        // Opens the module list with no permission or enabled check.
        externalSensorRow.onClick {
            val bundle = Bundle()
            bundle.putString("MID", deviceMid)
            startFragment(
                HWS388WRF_V7ModuleListFragment().apply {
                    arguments = bundle
                },
            )
        }
        // Help dialog with a single OK button; unlike the manual-timing dialog it installs no
        // confirm handler.
        autoTimingHelpIcon.onClick {
            val builder = HintDialog.DialogBuilder(appContext)
            showHintDialog(StringResources, StringKey.AUTO_TIMING_HINT, builder)
            CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, builder, false)
        }

        // Mode 7 (any mode past 6) is this screen's branch of the shared listener: it sends the
        // toggled timing flag on a copy of mainDevice.
        timingSwitchCheckBox.setOnTouchListener(SettingsTouchListener(this, 7))
        manualTimingRow.onClick {
            val isOwner = Business.getMHome()?.owner == 1
            val hasRight = Business.getMHome()?.rightCode == 1

            if (!isOwner && !hasRight) return@onClick
            if (mainDevice?.enabled != 1) {
                StringResources.dispatchResult(StringKey.GATEWAY_DISABLE_HINT)
                return@onClick
            }
            // The hint dialog comes first; nothing is sent until the user confirms and
            // SetDeviceModeHandler runs with this fragment.
            val builder = HintDialog.DialogBuilder(appContext)
            showHintDialog(StringResources, StringKey.MANUAL_TIMING_HINT, builder)
            builder.setConfirmListener(StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT), SetDeviceModeHandler(this))
            builder.create(false).show()
        }

        receiveChannelRow.onClick {
            val isOwner = Business.getMHome()?.owner == 1
            val hasRight = Business.getMHome()?.rightCode == 1

            if (!isOwner && !hasRight) return@onClick
            if (mainDevice?.enabled != 1) {
                StringResources.dispatchResult(StringKey.GATEWAY_DISABLE_HINT)
                return@onClick
            }
            // Starts the picker at the device's recich, or at channel 1 when the device or its
            // channel is null.
            val currentChannel = 1.let {
                mainDevice?.recich ?: it
            }
            val selectDialog = ChannelSelectDialog(appContext, currentChannel, ChannelSelectHandler(this))
            selectDialog.show()
        }

        receiveChannelHelpIcon.onClick {
            val builder = HintDialog.DialogBuilder(appContext)
            showHintDialog(StringResources, StringKey.CHANNEL_FUNC_HINT, builder)
            CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, builder, false)
        }

        // Only the permission gate applies here. A missing iotId is sent as "" so that
        // DisplacementDeviceFragment always gets the key.
        displacementRow.onClick {
            val isOwner = Business.getMHome()?.owner == 1
            val hasRight = Business.getMHome()?.rightCode == 1

            if (!isOwner && !hasRight) return@onClick
            val bundle = Bundle().apply {
                putString("MID", deviceMid)
                putString("iot_id", (mainDevice?.iotId) ?: "")
            }
            startFragment(
                DisplacementDeviceFragment().apply {
                    arguments = bundle
                },
            )
        }

        // The confirm button gets a DeleteDeviceHandler bound to this fragment; cancelling the
        // dialog sends nothing.
        deleteButton.onClick {
            val builder = HintDialog.DialogBuilder(appContext)
            showHintDialog(StringResources, StringKey.DEL_DEVICE_HINT, builder)
            val confirmText = StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT)
            builder.setConfirmListener(confirmText, DeleteDeviceHandler(this))
            builder.create(false).show()
        }
    }

    override fun initView() {
        // A fresh presenter for each view creation; it is attached to this fragment here and again
        // in each onResume.
        mPresenter = BacklightPresenter()
        presenter.view = this
        titleText = requireView().findViewById(R.id.tvTitle)
        backButton = requireView().findViewById(R.id.btnBack)
        deleteButton = requireView().findViewById(R.id.btnDelete)
        nameRow = requireView().findViewById(R.id.rlName)
        nameTitleText = requireView().findViewById(R.id.tvNameTitle)
        nameText = requireView().findViewById(R.id.tvName)
        customizationRow = requireView().findViewById(R.id.rlCustomization)
        customizationTitleText = requireView().findViewById(R.id.tvCustomization)
        infoRow = requireView().findViewById(R.id.rlInfo)
        infoTitleText = requireView().findViewById(R.id.tvInfo)
        languageRow = requireView().findViewById(R.id.rlLanguage)
        languageTitleText = requireView().findViewById(R.id.tvLanguageTitle)
        languageText = requireView().findViewById(R.id.tvLanguage)
        backlightRow = requireView().findViewById(R.id.rlBacklight)
        backlightTitleText = requireView().findViewById(R.id.tvBacklightTitle)
        externalSensorRow = requireView().findViewById(R.id.rlExternalSensor)
        externalSensorTitleText = requireView().findViewById(R.id.tvExternalSensorTitle)
        displacementRow = requireView().findViewById(R.id.rlDisplacement)
        displacementTitleText = requireView().findViewById(R.id.tvDisplacement)
        receiveChannelRow = requireView().findViewById(R.id.rlReciCH)
        receiveChannelTitleText = requireView().findViewById(R.id.tvReciCHTitle)
        receiveChannelText = requireView().findViewById(R.id.tvReciCH)
        manualTimingRow = requireView().findViewById(R.id.rlManualTiming)
        manualTimingTitleText = requireView().findViewById(R.id.tvManualTimingTitle)
        timingSwitchRow = requireView().findViewById(R.id.rlTimingSwitch)
        timingSwitchTitleText = requireView().findViewById(R.id.tvTimingSwitchTitle)
        autoTimingHelpIcon = requireView().findViewById(R.id.ivAutoTimingHelp)
        timingSwitchCheckBox = requireView().findViewById(R.id.cbTimingSwitch)
        chevronIcon1 = requireView().findViewById(R.id.ivChevron1)
        chevronIcon2 = requireView().findViewById(R.id.ivChevron2)
        chevronIcon3 = requireView().findViewById(R.id.ivChevron3)
        chevronIcon6 = requireView().findViewById(R.id.ivChevron6)
        chevronIcon7 = requireView().findViewById(R.id.ivChevron7)
        chevronIcon8 = requireView().findViewById(R.id.ivChevron8)
        receiveChannelHelpIcon = requireView().findViewById(R.id.ivReciCHTitleHelp)
        // Tints the delete icon with a theme color; SRC_IN keeps the icon's shape and swaps its
        // pixels for that color.
        val primaryColor = ThemeColors.getColor(appContext, 1)
        deleteButton.setColorFilter(
            android.graphics.PorterDuffColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN),
        )
        // Only the title goes through setTextFromResult; the row titles below are set straight
        // from StringResources.
        setTextFromResult(StringResources, StringKey.SETTINGS_TITLE, titleText)
        nameTitleText.setText(StringResources.getText(StringKey.DEVICE_NAME))
        customizationTitleText.setText(StringResources.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION))
        infoTitleText.setText(StringResources.getText(StringKey.DEVICE_INFORMATION))
        languageTitleText.setText(StringResources.getText(StringKey.LCD_LANGUAGE))
        backlightTitleText.setText(StringResources.getText(StringKey.DEVICE_BACKLIGHT_OPTIONS))
        externalSensorTitleText.setText(StringResources.getText(StringKey.DEVICE_EXTERNAL_SENSOR))
        timingSwitchTitleText.setText(StringResources.getText(StringKey.DEVICE_TIMING_SWITCH))
        manualTimingTitleText.setText(StringResources.getText(StringKey.DEVICE_MANUAL_TIMING))
        receiveChannelTitleText.setText(StringResources.getText(StringKey.DEVICE_RECEIVE_CHANNEL))
        displacementTitleText.setText(StringResources.getText(StringKey.DEVICE_DISPLACEMENT))
    }

    /**
     * Contract callback that only shows the manual-timing success hint; it does not redraw
     * anything.
     */
    override fun refresh() {
        StringResources.dispatchResult(StringKey.MANUAL_TIMING_SUC_HINT)
    }

    /**
     * Updates the cached device and the label without reloading, so the new name shows at once.
     */
    override fun showName(name: String) {
        mainDevice?.name = name
        nameText.setText(name)
    }

    /**
     * Label format is the localized channel word, a space, then the number, e.g. channel 3 becomes
     * "<Channel> 3".
     */
    override fun updateRecich(channelId: Int) {
        mainDevice?.recich = channelId
        receiveChannelText.setText(
            StringResources.getText(StringKey.DEVICE_CHANNEL) + " " + channelId,
        )
    }

    /**
     * Reloads first, so every redraw works on Business's latest objects and not on values cached
     * in the fields.
     */
    fun refreshUi() {
        loadDevices()
        // Falls back to the display model, then the model, when the name is empty
        nameText.setText(
            mainDevice?.name?.ifEmpty {
                // Example: name "" and displayModel "X" shows "X"; if both are empty it shows
                // model, or "" when model is null. A null name or device leaves the label null.
                mainDevice?.displayModel?.ifEmpty { mainDevice?.model ?: "" }
            },
        )
        // Timing rows appear only when softVer is present and its integer value is above 30. For
        // example, "31" shows both rows, while "30", "" or a null sub-device hides both.
        val hasSoftVer = !subDevice?.softVer.isNullOrEmpty() && (subDevice?.softVer?.toInt() ?: 0) > 30
        if (hasSoftVer) {
            manualTimingRow.visibility = View.VISIBLE
            timingSwitchRow.visibility = View.VISIBLE
        } else {
            manualTimingRow.visibility = View.GONE
            timingSwitchRow.visibility = View.GONE
        }
        // Codes 1 to 14 map to fixed language names shown as-is, without localization; a null
        // sub-device or any other code shows English.
        when (subDevice?.weatherSensorLanguage) {
            1 -> languageText.setText("Français")
            2 -> languageText.setText("Deutsche")
            3 -> languageText.setText("Italiano")
            4 -> languageText.setText("Español")
            5 -> languageText.setText("Dansk")
            6 -> languageText.setText("Nederlands")
            7 -> languageText.setText("Português")
            8 -> languageText.setText("Norge")
            9 -> languageText.setText("Svenska")
            10 -> languageText.setText("Polski")
            11 -> languageText.setText("Suomi")
            12 -> languageText.setText("Čeština")
            13 -> languageText.setText("Magyar")
            14 -> languageText.setText("Русский язык")
            else -> languageText.setText("English")
        }
        // A null device or a null flag leaves the box unchecked; the touch listener set in
        // initData handles user toggles.
        timingSwitchCheckBox.setChecked(mainDevice?.timingSwitch ?: false)
        receiveChannelText.setText(
            StringResources.getText(StringKey.DEVICE_CHANNEL) + " " + (mainDevice?.recich ?: 1),
        )
    }

    /**
     * EventBus handler; it fires on every posted EventMsg, but only redraws for a "multi" message
     * carrying UPDATE_HOME_FRAGMENT.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (matchesMode(msg, "msg", "multi") && msg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshUi()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reattaches the view each time the screen returns, so presenter callbacks reach this
        // fragment again.
        presenter.view = this
        val isOwner = Business.getMHome()?.owner == 1
        val hasRight = Business.getMHome()?.rightCode == 1
        // Despite its name, the value is VISIBLE for owners or users with rightCode 1 and GONE for
        // everyone else, and it drives the chevrons and the delete button alike.
        val hidden = if (isOwner || hasRight) {
            View.VISIBLE
        } else {
            View.GONE
        }
        chevronIcon1.visibility = hidden
        chevronIcon2.visibility = hidden
        chevronIcon3.visibility = hidden
        chevronIcon6.visibility = hidden
        chevronIcon7.visibility = hidden
        chevronIcon8.visibility = hidden
        deleteButton.visibility = hidden
        // A redraw on every resume picks up changes made in the child settings screens opened from
        // here.
        refreshUi()
    }

    override fun finishActivity() {
        // Closes the host activity, if one is found, at the presenter's request.
        getHomGarActivity(this)?.finish()
    }

    /**
     * Both parameter callbacks just redraw from Business; they read no data of their own.
     */
    override fun onParamUpdated() {
        refreshUi()
    }

    override fun onParamsUpdated() {
        refreshUi()
    }
}
