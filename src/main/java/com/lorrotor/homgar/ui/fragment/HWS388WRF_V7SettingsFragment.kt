/*
 * Builds the settings screen for one main device and one of its sub-devices, both found through
 * the "MID" argument that onCreate reads. bindViews creates the presenter, finds every row, tints
 * the icons and sets the localized titles. bindClickListeners then connects each row to a dialog,
 * or to a child fragment that receives the same "MID". Device data is reloaded from Business on
 * every refreshViews, which runs on resume, on presenter callbacks and on a matching EventBus
 * message. Several rows first require owner or edit rights and an enabled main device, and show a
 * hint toast otherwise.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.ui.ClickBinder
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import common.ActivityUtils
import common.ToastHolder
import app.device.mvp.SettingsView
import dialog.ChannelPickerDialog
import app.dialog.MiscUtils
import text.StringKey
import app.text.TextManager
import listener.ButtonTouchListener
import org.greenrobot.eventbus.Subscribe
import app.device.SettingsPresenter
import app.util.ColorUtils
import theme.ThemeColors

/**
 * Implements SettingsView so the presenter can call back into the screen. The presenter is created
 * in bindViews and reattached in onResume.
 */
class HWS388WRF_V7SettingsFragment : BaseMvpFragment<SettingsPresenter>(), SettingsView {
    /**
     * Main device id taken from the "MID" argument. It stays empty until onCreate reads it, and it
     * is passed unchanged to every child fragment opened from this screen.
     */
    var mid: String = ""
    /**
     * Sub-device index handed to Business.getSubDevice. Nothing here changes it, so the sub-device
     * at index 1 is the one that is read.
     */
    var subIndex: Int = 1
    /**
     * Reloaded by loadDevices on every refresh. When it is null, loadDevices finishes the host
     * activity.
     */
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    lateinit var titleText: TextView
    lateinit var backButton: ImageButton
    lateinit var deleteButton: ImageButton
    lateinit var nameRow: RelativeLayout
    lateinit var nameTitleText: TextView
    lateinit var nameText: TextView
    lateinit var customizationRow: RelativeLayout
    lateinit var customizationText: TextView
    lateinit var infoRow: RelativeLayout
    lateinit var infoText: TextView
    lateinit var languageRow: RelativeLayout
    lateinit var languageTitleText: TextView
    lateinit var languageText: TextView
    lateinit var backlightRow: RelativeLayout
    lateinit var backlightTitleText: TextView
    lateinit var externalSensorRow: RelativeLayout
    lateinit var externalSensorTitleText: TextView
    lateinit var displacementRow: RelativeLayout
    lateinit var displacementText: TextView
    lateinit var manualTimingRow: RelativeLayout
    lateinit var manualTimingTitleText: TextView
    lateinit var timingSwitchRow: RelativeLayout
    lateinit var timingSwitchTitleText: TextView
    lateinit var autoTimingHelpIcon: ImageView
    lateinit var timingSwitchBox: CheckBox
    lateinit var receiveChannelRow: RelativeLayout
    lateinit var receiveChannelTitleText: TextView
    lateinit var receiveChannelText: TextView
    lateinit var chevronIcon1: ImageView
    lateinit var chevronIcon2: ImageView
    lateinit var chevronIcon3: ImageView
    lateinit var chevronIcon6: ImageView
    lateinit var chevronIcon7: ImageView
    lateinit var chevronIcon8: ImageView
    /**
     * Insertion-ordered map that clearCache empties when the view is destroyed.
     */
    val cache: MutableMap<Any, Any> = LinkedHashMap()

    /**
     * Shows the text only while the app's foreground count is above zero and the text is not
     * empty. Any earlier toast held in ToastHolder is cancelled first, so the new one replaces it
     * instead of waiting behind it.
     */
    override fun showManualTimingSuccessToast() {
        val text = TextManager.TextLookup.getText(StringKey.MANUAL_TIMING_SUC_HINT)
        if (HomgarApp.appState.state.foregroundCount > 0 && text.isNotEmpty()) {
            ToastHolder.toast?.cancel()
            ToastHolder.toast = Toast.makeText(HomgarApp.appContextHolder.context, text, 0)
            ToastHolder.toast?.setGravity(17, 0, 0)
            ToastHolder.toast?.show()
        }
    }

    /**
     * Does nothing on this screen. Refreshes arrive through onDataRefreshed and onRefresh instead.
     */
    override fun onLoadComplete() {
    }

    override fun onDataRefreshed() {
        refreshViews()
    }

    /**
     * Updates only the cached main device and the label, with no reload. For i = 3, the label
     * becomes the DEVICE_CHANNEL text, a space, then 3.
     */
    override fun onReciChChanged(i: Int) {
        mainDevice?.recich = i
        receiveChannelText.text = "${TextManager.TextLookup.getText(StringKey.DEVICE_CHANNEL)} $i"
    }

    override fun onRefresh() {
        refreshViews()
    }

    /**
     * Finishes the whole host activity rather than popping only this fragment.
     */
    override fun finishPage() {
        ActivityUtils.findActivity(this)?.finish()
    }

    /**
     * Runs from onDestroyView, so cached entries do not outlive the view.
     */
    override fun clearCache() {
        cache.clear()
    }

    /**
     * Must run before bindClickListeners and onResume, because both use the lateinit views and the
     * presenter assigned here. Reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    override fun bindViews() {
        presenter = SettingsPresenter()
        presenter.view = this
        titleText = requireView().findViewById(R.id.tvTitle)
        backButton = requireView().findViewById(R.id.btnBack)
        deleteButton = requireView().findViewById(R.id.btnDelete)
        nameRow = requireView().findViewById(R.id.rlName)
        nameTitleText = requireView().findViewById(R.id.tvNameTitle)
        nameText = requireView().findViewById(R.id.tvName)
        customizationRow = requireView().findViewById(R.id.rlCustomization)
        customizationText = requireView().findViewById(R.id.tvCustomization)
        infoRow = requireView().findViewById(R.id.rlInfo)
        infoText = requireView().findViewById(R.id.tvInfo)
        languageRow = requireView().findViewById(R.id.rlLanguage)
        languageTitleText = requireView().findViewById(R.id.tvLanguageTitle)
        languageText = requireView().findViewById(R.id.tvLanguage)
        backlightRow = requireView().findViewById(R.id.rlBacklight)
        backlightTitleText = requireView().findViewById(R.id.tvBacklightTitle)
        externalSensorRow = requireView().findViewById(R.id.rlExternalSensor)
        externalSensorTitleText = requireView().findViewById(R.id.tvExternalSensorTitle)
        displacementRow = requireView().findViewById(R.id.rlDisplacement)
        displacementText = requireView().findViewById(R.id.tvDisplacement)
        receiveChannelRow = requireView().findViewById(R.id.rlReciCH)
        receiveChannelTitleText = requireView().findViewById(R.id.tvReciCHTitle)
        receiveChannelText = requireView().findViewById(R.id.tvReciCH)
        manualTimingRow = requireView().findViewById(R.id.rlManualTiming)
        manualTimingTitleText = requireView().findViewById(R.id.tvManualTimingTitle)
        timingSwitchRow = requireView().findViewById(R.id.rlTimingSwitch)
        timingSwitchTitleText = requireView().findViewById(R.id.tvTimingSwitchTitle)
        autoTimingHelpIcon = requireView().findViewById(R.id.ivAutoTimingHelp)
        timingSwitchBox = requireView().findViewById(R.id.cbTimingSwitch)
        chevronIcon1 = requireView().findViewById(R.id.ivChevron1)
        chevronIcon2 = requireView().findViewById(R.id.ivChevron2)
        chevronIcon3 = requireView().findViewById(R.id.ivChevron3)
        chevronIcon6 = requireView().findViewById(R.id.ivChevron6)
        chevronIcon7 = requireView().findViewById(R.id.ivChevron7)
        chevronIcon8 = requireView().findViewById(R.id.ivChevron8)
        // SRC_IN keeps the delete icon's shape and replaces its colors with the theme color.
        val themeColor = ThemeColors.getColor(hostContext(), 1)
        val filter = PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_IN)
        deleteButton.colorFilter = filter
        // Four entries cover every checked/enabled combination, and a negative attribute means
        // that state must be absent. For example, unchecked and enabled matches the first entry.
        // Because the entries exclude each other, their order does not change which one matches.
        // Only the two checked images are tinted.
        val stateListDrawable = StateListDrawable()
        stateListDrawable.addState(arrayOf(-android.R.attr.state_checked, android.R.attr.state_enabled).toIntArray(), hostContext().getDrawable(
            R.mipmap.img_plan_check_off
        ))
        stateListDrawable.addState(arrayOf(android.R.attr.state_checked, android.R.attr.state_enabled).toIntArray(), ColorUtils.getTintedDrawable(hostContext(), R.mipmap.img_plan_check_on))
        stateListDrawable.addState(arrayOf(-android.R.attr.state_checked, -android.R.attr.state_enabled).toIntArray(), hostContext().getDrawable(
            R.mipmap.img_plan_check_off_disable
        ))
        stateListDrawable.addState(arrayOf(android.R.attr.state_checked, -android.R.attr.state_enabled).toIntArray(), ColorUtils.getTintedDrawable(hostContext(), R.mipmap.img_plan_check_on_disable))
        timingSwitchBox.background = stateListDrawable
        // Titles are read once, when the views are bound. refreshViews does not set them again.
        titleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_SETTINGS_TITLE)
        nameTitleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        customizationText.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        infoText.text = TextManager.TextLookup.getText(StringKey.DEVICE_INFORMATION)
        languageTitleText.text = TextManager.TextLookup.getText(StringKey.LCD_LANGUAGE)
        backlightTitleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_BACKLIGHT_OPTIONS)
        externalSensorTitleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_EXTERNAL_SENSOR)
        timingSwitchTitleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_TIMING_SWITCH)
        manualTimingTitleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_MANUAL_TIMING)
        receiveChannelTitleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_RECEIVE_CHANNEL)
        displacementText.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
    }

    override fun bindClickListeners() {
        // Back pops the fragment stack instead of finishing the activity.
        ClickBinder.bind(backButton) {
            popBackStack()
        }
        // Editing rows are only available to the home owner or members with edit rights
        ClickBinder.bind(nameRow) {
            // Edit rights mean owner == 1 or rightCode == 1. With no home loaded, both comparisons
            // are false and the tap does nothing.
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                // An enabled value other than 1, or no main device at all, blocks the edit. The
                // hint toast appears only in the foreground with non-empty text, and the lambda
                // returns in both cases.
                if (mainDevice?.enabled != 1) {
                    val text = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.appState.state.foregroundCount > 0 && text.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.appContextHolder.context, text, 0)
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                        return@bind
                    }
                    return@bind
                }
                // Gives the dialog and its confirm listener a non-null reference to the device as
                // it was loaded at tap time.
                val device = mainDevice ?: return@bind
                EditDialog.DialogBuilder(hostContext()).apply {
                    dialog.titleView.setText(TextManager.TextLookup.getText(StringKey.DEVICE_NAME))
                    setHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
                    showInput()
                    // The input starts with the current name. DeviceNameConfirmListener receives
                    // both this fragment and that device.
                    setContent(device.name)
                    setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), DeviceNameConfirmListener(this@HWS388WRF_V7SettingsFragment, device))
                }.dialog.show()
            }
        }
        ClickBinder.bind(customizationRow) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled != 1) {
                    val text = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.appState.state.foregroundCount > 0 && text.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.appContextHolder.context, text, 0)
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                        return@bind
                    }
                    return@bind
                }
                // The style screen looks up the same device by the "MID" argument.
                val arguments = Bundle()
                arguments.putString("MID", mid)
                val fragment = HWS388WRF_V7StyleFragment()
                fragment.arguments = arguments
                startFragment(fragment)
            }
        }
        // Device information opens for any user and any device state, with no rights or enabled
        // check.
        ClickBinder.bind(infoRow) { view ->
            val arguments = Bundle()
            arguments.putString("MID", mid)
            val fragment = HWS388WRFInfoFragment()
            fragment.arguments = arguments
            startFragment(fragment)
        }
        ClickBinder.bind(languageRow) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled != 1) {
                    val text = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.appState.state.foregroundCount > 0 && text.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.appContextHolder.context, text, 0)
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                        return@bind
                    }
                    return@bind
                }
                val arguments = Bundle()
                arguments.putString("MID", mid)
                val fragment = HWS388WRFLanguageFragment()
                fragment.arguments = arguments
                startFragment(fragment)
            }
        }
        // Backlight checks only that the device is enabled. It skips the edit-rights check the
        // neighbouring rows use.
        ClickBinder.bind(backlightRow) {
            if (mainDevice?.enabled != 1) {
                val text = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.appState.state.foregroundCount > 0 && text.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(HomgarApp.appContextHolder.context, text, 0)
                    ToastHolder.toast?.setGravity(17, 0, 0)
                    ToastHolder.toast?.show()
                    return@bind
                }
                return@bind
            }
            val arguments = Bundle()
            arguments.putString("MID", mid)
            val fragment = HWS388WRFBacklightFragment()
            fragment.arguments = arguments
            startFragment(fragment)
        }
        // External sensors open for any user and any device state.
        ClickBinder.bind(externalSensorRow) { view ->
            val arguments = Bundle()
            arguments.putString("MID", mid)
            val fragment = HWS388WRF_V7ModuleListFragment()
            fragment.arguments = arguments
            startFragment(fragment)
        }
        // The help dialog shows the auto timing hint with a single OK button and no confirm
        // action.
        ClickBinder.bind(autoTimingHelpIcon) {
            val builder = HintDialog.DialogBuilder(hostContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.AUTO_TIMING_HINT, builder)
            builder.setButtonText(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT))
            builder.create().show()
        }
        // The switch reacts to touches through ButtonTouchListener rather than a click binding, so
        // tapping it does not go through ClickBinder.
        timingSwitchBox.setOnTouchListener(ButtonTouchListener(this, 2))
        // Same rights and enabled checks as the name row. Confirming the hint dialog hands control
        // to ManualTimingConfirmListener.
        ClickBinder.bind(manualTimingRow) { view2 ->
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled != 1) {
                    val text2 = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.appState.state.foregroundCount > 0 && text2.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        // Same toast handling as the other rows, except that the gravity is set
                        // before the toast is stored in ToastHolder.
                        ToastHolder.toast = Toast.makeText(HomgarApp.appContextHolder.context, text2, 0)
                            .apply { setGravity(17, 0, 0) }
                        ToastHolder.toast?.show()
                        return@bind
                    }
                    return@bind
                }
                val builder = HintDialog.DialogBuilder(hostContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.MANUAL_TIMING_HINT, builder)
                builder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT), ManualTimingConfirmListener(this@HWS388WRF_V7SettingsFragment))
                builder.create().show()
            }
        }
        // The picked channel goes to ReciChSelectListener, which is built with this fragment.
        ClickBinder.bind(receiveChannelRow) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled != 1) {
                    val text = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.appState.state.foregroundCount > 0 && text.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.appContextHolder.context, text, 0).apply { setGravity(17, 0, 0) }
                        ToastHolder.toast?.show()
                        return@bind
                    }
                    return@bind
                }
                ChannelPickerDialog(hostContext(), ReciChSelectListener(this@HWS388WRF_V7SettingsFragment)).show()
            }
        }
        // Requires edit rights but not an enabled device. "iot_id" falls back to an empty string
        // when there is no main device.
        ClickBinder.bind(displacementRow) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                val arguments = Bundle()
                arguments.putString("MID", mid)
                arguments.putString("iot_id", mainDevice?.iotId ?: "")
                val fragment = DisplacementDeviceFragment()
                fragment.arguments = arguments
                startFragment(fragment)
            }
        }
        // The handler itself has no rights check. Instead, onResume hides this button from users
        // without edit rights.
        ClickBinder.bind(deleteButton) {
            val builder = HintDialog.DialogBuilder(hostContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DEL_DEVICE_HINT, builder)
            builder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), DeleteConfirmListener(this))
            builder.create().show()
        }
    }

    /**
     * Reloads both devices first, so every view below reflects the latest Business data.
     */
    fun refreshViews() {
        loadDevices()
        // Falls back to the customer model, then the model, when the name is empty
        var name: String? = mainDevice?.name
        if (name != null && name.isEmpty()) {
            name = mainDevice?.customerModel
            if (name != null && name.isEmpty()) {
                name = mainDevice?.model ?: ""
            }
        }
        nameText.text = name
        // The firmware version comes from the sub-device, not the main device.
        val softVer = subDevice?.softVer
        // Timing options are shown only for firmware versions above 30
        if (softVer == null || softVer.isEmpty() || softVer.toInt() <= 30) {
            manualTimingRow.visibility = android.view.View.GONE
            timingSwitchRow.visibility = android.view.View.GONE
        } else {
            manualTimingRow.visibility = android.view.View.VISIBLE
            timingSwitchRow.visibility = android.view.View.VISIBLE
        }
        // Codes 1 to 6 map to fixed language names. Any other code, including null, shows English.
        val language = when (subDevice?.weatherSensorLanguage) {
            1 -> "français"
            2 -> "Deutsche"
            3 -> "italiano"
            4 -> "Español"
            5 -> "dansk"
            6 -> "Nederlands"
            else -> "English"
        }
        languageText.text = language
        // With no main device or no value, the switch shows unchecked.
        timingSwitchBox.isChecked = mainDevice?.timingSwitch ?: false
        // Shows channel 1 whenever the channel expression is null.
        receiveChannelText.text = "${TextManager.TextLookup.getText(StringKey.DEVICE_CHANNEL)} ${mainDevice?.recich ?: 1}"
    }

    /**
     * Reads fresh copies from Business on each call. The fields keep whatever it returns,
     * replacing earlier objects.
     */
    fun loadDevices() {
        mainDevice = Business.getMainDevice(mid)
        // The early return leaves subDevice at its previous value.
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, subIndex)
    }

    /**
     * Reads "MID" before loadDevices so the lookup uses the argument. requireArguments throws if
     * the fragment was created without arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        loadDevices()
    }

    override fun onResume() {
        super.onResume()
        // Reassigned on every resume so presenter callbacks reach this fragment again.
        presenter.view = this
        // Only users with edit rights see the chevrons and the delete button.
        if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
            chevronIcon1.visibility = android.view.View.VISIBLE
            chevronIcon2.visibility = android.view.View.VISIBLE
            chevronIcon3.visibility = android.view.View.VISIBLE
            chevronIcon6.visibility = android.view.View.VISIBLE
            chevronIcon7.visibility = android.view.View.VISIBLE
            chevronIcon8.visibility = android.view.View.VISIBLE
            deleteButton.visibility = android.view.View.VISIBLE
        } else {
            chevronIcon1.visibility = android.view.View.GONE
            chevronIcon2.visibility = android.view.View.GONE
            chevronIcon3.visibility = android.view.View.GONE
            chevronIcon6.visibility = android.view.View.GONE
            chevronIcon7.visibility = android.view.View.GONE
            chevronIcon8.visibility = android.view.View.GONE
            deleteButton.visibility = android.view.View.GONE
        }
        // Runs after the visibility changes so the rows show current device data each time the
        // screen comes back.
        refreshViews()
    }

    override fun getLayoutId(): Int = R.layout.fragment_hws388wrf_v7_settings

/**
 * EventBus handler. Only a message with target "multi" and action UPDATE_HOME_FRAGMENT triggers a
 * refresh, and all other messages are ignored.
 */
@Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.target == "multi" && msg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshViews()
        }
    }

    /**
     * Clears the cache after the base class has torn down the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * Updates the cached device and the label directly, without reloading from Business.
     */
    override fun updateDeviceName(name: String) {
        mainDevice?.name = name
        nameText.text = name
    }

    companion object {
        /**
         * Constant 0. subIndex above starts at 1, not at this value.
         */
        const val defaultIndex = 0
    }

}
