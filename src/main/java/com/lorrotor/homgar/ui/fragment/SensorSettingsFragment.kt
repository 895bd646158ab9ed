/*
 * Shows and edits the settings of one sensor sub-device, found by the gateway MID and the address
 * passed as fragment arguments. onCreate loads the main device, sub-device and panel from
 * Business. initViews binds the views, creates the presenter and fills the fixed fields. onResume
 * sets the localized labels and then calls refreshViews, which re-reads both devices, finds the
 * linked controller, and shows battery, RSSI and the controls that depend on permission. Click
 * handlers check home rights and whether the gateway is enabled before opening dialogs or screens,
 * the presenter reports back through the SensorSettingsView methods, and an EventBus message
 * triggers another refresh.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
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
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.PumpParam
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import common.ToastHolder
import common.hostActivity
import contract.SensorSettingsView
import device.ControllerList
import text.StringKey
import app.text.TextManager
import presenter.SensorSettingsPresenter
import theme.fetchDrawable
import theme.fetchPalette

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SensorSettingsFragment : BaseMvpFragment<SensorSettingsPresenter>(), SensorSettingsView {
    /**
     * Key and address read in onCreate; refreshViews uses them to query Business again on every
     * refresh.
     */
    private var mid: String = ""
    private var addr = 0
    /**
     * Cached lookups. refreshViews replaces mainDevice and subDevice, but devicePanel is assigned
     * only in onCreate, so the RSSI and battery shown come from that one snapshot.
     */
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    private var devicePanel: DevicePanel? = null
    /**
     * Every lateinit view must be assigned in initViews before onResume or a click touches it;
     * otherwise access throws UninitializedPropertyAccessException.
     */
    private lateinit var backButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var nameLayout: RelativeLayout
    private lateinit var customizationView: TextView
    private lateinit var customizationLayout: RelativeLayout
    private lateinit var nameView: TextView
    private lateinit var nameTitleView: TextView
    private lateinit var deviceIdView: TextView
    private lateinit var deviceIdTitleView: TextView
    private lateinit var deviceAddressTitleView: TextView
    private lateinit var deviceAddressView: TextView
    private lateinit var associatedControllerLayout: RelativeLayout
    private lateinit var associatedControllerTitleView: TextView
    private lateinit var relayCommLayout: RelativeLayout
    private lateinit var relayCommView: TextView
    private lateinit var relayCommCheckBox: CheckBox
    private lateinit var batTitleView: TextView
    private lateinit var rssiView: TextView
    private lateinit var rssiTitleView: TextView
    private lateinit var firmwareVerView: TextView
    private lateinit var firmwareVerTitleView: TextView
    private lateinit var deviceModelTitleView: TextView
    private lateinit var deleteButton: ImageButton
    private lateinit var deviceModelView: TextView
    private lateinit var displacementView: TextView
    private lateinit var displacementLayout: RelativeLayout
    private lateinit var lineView: View
    private lateinit var chevron1: ImageView
    private lateinit var chevron2: ImageView
    private lateinit var chevron3: ImageView
    private lateinit var controllerNameView: TextView
    private lateinit var batView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws IllegalStateException if no bundle was set. A missing "MID"
        // becomes "" and a missing "addr" becomes 0.
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")

        mainDevice = Business.getMainDevice(mid)
        subDevice = Business.getSubDevice(mid, addr)
        // May return null. refreshViews then takes the not-taken-on branch, showing RSSI "0" and
        // no battery state.
        devicePanel = Business.getSubDevicePanel(Business.deviceList, mid, addr, 1, DEFAULT_FLAG)
    }

    override fun onResume() {
        super.onResume()
        // The presenter's view is attached again on every resume, so callbacks reach this
        // instance.
        presenter.view = this
        // Labels are read from TextManager on each resume rather than once in initViews.
        titleView.text = TextManager.TextLookup.getText(StringKey.SENSOR_SETTINGS_TITLE)
        nameTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        customizationView.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        deviceIdTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_ID)
        deviceModelTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODEL)
        deviceAddressTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_ADDRESS)
        associatedControllerTitleView.text = TextManager.TextLookup.getText(StringKey.SENSOR_SETTINGS_CONTROLLER)
        relayCommView.text = TextManager.TextLookup.getText(StringKey.SENSOR_SETTINGS_RELAY_COMMUNICATION)
        batTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT)
        rssiTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_RF_RSSI)
        firmwareVerTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_FIRMWARE_VERSION)
        displacementView.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
        refreshViews()
    }

    override fun bindClickListeners() {
        ClickBinder.bind(backButton) {
            popBackStack()
        }
        // Same guard pattern as the other editors. If Business.mHome is null, the let gives null,
        // which is not true, so the click is silently ignored.
        ClickBinder.bind(nameLayout) {
            // Only the home owner or a member with right code 1 may edit the device
            if (Business.mHome?.let { it.owner == 1 || it.rightCode == 1 } != true) {
                return@bind
            }
            // A null mainDevice counts as a disabled gateway.
            val enabled = mainDevice?.let { it.enabled == 1 } ?: false
            if (!enabled) {
                val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                // The hint toast appears only while the app has at least one activity and the text
                // is non-empty. Any earlier toast in ToastHolder is cancelled first, so only one
                // hint is on screen at a time.
                if (HomgarApp.getInstance().activityCount > 0 && msg.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.getAppContext(), msg, Toast.LENGTH_SHORT)
                    ToastHolder.toast = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                // With no sub-device nothing opens. The dialog is pre-filled with the current
                // name, or "" when the name is null, and the entered value goes to
                // DeviceNameConfirmListener.
                subDevice?.let { device ->
                    val builder = EditDialog.DialogBuilder(requireHostContext())
                    builder.dialog.titleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
                    builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
                    builder.setCancelButton()
                    builder.setContent(device.name ?: "")
                    builder.setConfirmButton(
                        TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        DeviceNameConfirmListener(this@SensorSettingsFragment, device)
                    )
                    builder.dialog.show()
                }
            }
        }

        ClickBinder.bind(customizationLayout) {
            // Only the home owner or a member with right code 1 may edit the device
            if (Business.mHome?.let { it.owner == 1 || it.rightCode == 1 } != true) {
                return@bind
            }
            val enabled = mainDevice?.let { it.enabled == 1 } ?: false
            if (!enabled) {
                val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && msg.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.getAppContext(), msg, Toast.LENGTH_SHORT)
                    ToastHolder.toast = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                // The style screen receives the same MID and addr plus the sub-device's pCode.
                subDevice?.let { device ->
                    val args = Bundle()
                    args.putString("MID", mid)
                    args.putInt("addr", addr)
                    args.putInt("pCode", device.pCode)
                    val fragment = SensorStyleFragment()
                    fragment.arguments = args
                    startFragment(fragment)
                }
            }
        }

        ClickBinder.bind(displacementLayout) {
            // Only the home owner or a member with right code 1 may edit the device
            if (Business.mHome?.let { it.owner == 1 || it.rightCode == 1 } != true) {
                return@bind
            }
            val enabled = mainDevice?.let { it.enabled == 1 } ?: false
            if (!enabled) {
                val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && msg.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.getAppContext(), msg, Toast.LENGTH_SHORT)
                    ToastHolder.toast = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                // With no sub-device the lookup uses model code 0, and the iot_id and device_id
                // strings may be null, which Bundle.putString accepts.
                val model = GlobalModelUtils.findModelByModelCode(subDevice?.modelCode ?: 0)
                val args = Bundle()
                args.putString("MID", mid)
                args.putString("iot_id", mainDevice?.iotId)
                args.putParcelable("data", model)
                args.putString("device_id", subDevice?.dID)
                args.putInt("type", 2)
                startFragment(AddChildDeviceGuideFragment().apply {
                    arguments = args
                })
            }
        }

        // A touch listener is used instead of a click. It returns true for every event, so the
        // checkbox never toggles itself; its state changes only through refreshViews or
        // setRelayCommChecked.
        relayCommCheckBox.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // The gateway check runs on every touch event (down, move, up). The ToastHolder
                // cancel keeps repeated hints from stacking.
                val enabled = mainDevice?.let { it.enabled == 1 } ?: false
                if (!enabled) {
                    val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && msg.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), msg, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return true
                }
                // Permission is checked only on ACTION_UP. Earlier events of the same gesture are
                // consumed without effect.
                if (event.action == MotionEvent.ACTION_UP) {
                    // Only the home owner or a member with right code 1 may switch relay communication
                    if (Business.mHome?.let { it.owner == 1 || it.rightCode == 1 } != true) {
                        return true
                    }
                    // The current state picks the request. Checked means the confirm sends "00"
                    // (off); unchecked sends "01" (on). A missing home ID or iotId is sent as "".
                    if (relayCommCheckBox.isChecked) {
                        val builder = HintDialog.DialogBuilder(requireHostContext())
                        builder.hintText(TextManager.TextLookup.getText(StringKey.SENSOR_SETTINGS_RELAY_COMMUNICATION_OFF_HINT))
                        builder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                            subDevice?.let { device ->
                                presenter.updateRelayComm(Business.mHome?.hID ?: "", mainDevice?.iotId ?: "", "00", device)
                            }
                        }
                        builder.create().show()
                    } else {
                        val builder = HintDialog.DialogBuilder(requireHostContext())
                        builder.hintText(TextManager.TextLookup.getText(StringKey.SENSOR_SETTINGS_RELAY_COMMUNICATION_ON_HINT))
                        builder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                            subDevice?.let { device ->
                                presenter.updateRelayComm(Business.mHome?.hID ?: "", mainDevice?.iotId ?: "", "01", device)
                            }
                        }
                        builder.create().show()
                    }
                }
                return true
            }
        })

        // This handler has no permission or gateway check. refreshViews makes the button INVISIBLE
        // for users without rights, and an invisible view receives no clicks.
        ClickBinder.bind(deleteButton) {
            val builder = HintDialog.DialogBuilder(requireHostContext())
            builder.hintText(TextManager.TextLookup.getText(StringKey.DEL_DEVICE_HINT))
            builder.setConfirmButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                DeleteConfirmListener(this@SensorSettingsFragment)
            )
            builder.create().show()
        }
    }

    /**
     * Delivered on the main thread. Only messages with target "multi" and action
     * UPDATE_HOME_FRAGMENT cause a refresh, which is deferred through runAfterAnimation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (msg.target == "multi" && msg.action == Action.UPDATE_HOME_FRAGMENT) {
            runAfterAnimation { refreshViews() }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_sensor_settings
    }

    /**
     * requireView throws if the fragment's view has not been created yet. The presenter is created
     * here, so presenter calls in onResume rely on initViews having run.
     */
    override fun initViews() {
        presenter = SensorSettingsPresenter()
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
        associatedControllerTitleView = requireView().findViewById(R.id.tvAssociatedController)
        batView = requireView().findViewById(R.id.tvBat)
        batTitleView = requireView().findViewById(R.id.tvBatTitle)
        controllerNameView = requireView().findViewById(R.id.tvControllerName)
        deviceAddressView = requireView().findViewById(R.id.tvDeviceAddress)
        deviceAddressTitleView = requireView().findViewById(R.id.tvDeviceAddressTitle)
        relayCommView = requireView().findViewById(R.id.tvRelayComm)
        lineView = requireView().findViewById(R.id.viewLine)

        nameLayout = requireView().findViewById(R.id.rlName)
        displacementLayout = requireView().findViewById(R.id.rlDisplacement)
        associatedControllerLayout = requireView().findViewById(R.id.rlAssociatedController)
        relayCommLayout = requireView().findViewById(R.id.rlRelayComm)
        relayCommCheckBox = requireView().findViewById(R.id.cbRelayComm)
        deleteButton = requireView().findViewById(R.id.btnDelete)
        chevron2 = requireView().findViewById(R.id.ivChevron2)
        chevron1 = requireView().findViewById(R.id.ivChevron1)
        backButton = requireView().findViewById(R.id.btnBack)
        chevron3 = requireView().findViewById(R.id.ivChevron3)
        customizationView = requireView().findViewById(R.id.tvCustomization)
        customizationLayout = requireView().findViewById(R.id.rlCustomization)

        // SRC_IN replaces the icon's colours with palette colour 1 while keeping the icon's alpha
        // shape.
        val palette = requireHostContext().fetchPalette(1)
        val tint = PorterDuffColorFilter(palette, PorterDuff.Mode.SRC_IN)
        deleteButton.colorFilter = tint

        // StateListDrawable uses the first state set that matches, and the four sets cover every
        // checked/enabled pair. For example, a checked box for a user without rights (disabled)
        // shows img_plan_check_on_disable. The "on" images go through fetchDrawable, the "off"
        // images through getDrawable.
        val stateListDrawable = StateListDrawable()
        stateListDrawable.addState(intArrayOf(-android.R.attr.state_checked, android.R.attr.state_enabled), requireHostContext().getDrawable(R.mipmap.img_plan_check_off))
        stateListDrawable.addState(intArrayOf(android.R.attr.state_checked, android.R.attr.state_enabled), requireHostContext().fetchDrawable(R.mipmap.img_plan_check_on))
        stateListDrawable.addState(intArrayOf(-android.R.attr.state_checked, -android.R.attr.state_enabled), requireHostContext().getDrawable(R.mipmap.img_plan_check_off_disable))
        stateListDrawable.addState(intArrayOf(android.R.attr.state_checked, -android.R.attr.state_enabled), requireHostContext().fetchDrawable(R.mipmap.img_plan_check_on_disable))
        relayCommCheckBox.background = stateListDrawable

        // These fields are set once; only the name is updated later, through showDeviceName.
        nameView.text = subDevice?.displayName
        deviceIdView.text = subDevice?.dID
        // Uses customerModel when it is non-empty and falls back to model when it is empty; a null
        // customerModel leaves the text null.
        deviceModelView.text = subDevice?.customerModel?.let { if (it.isEmpty()) subDevice?.model else it }
        deviceAddressView.text = subDevice?.addr.toString()
    }

    /**
     * Re-reads the devices and redraws everything that can change after editing or a home update.
     */
    private fun refreshViews() {
        mainDevice = Business.getMainDevice(mid)
        // If either device is gone the host activity is finished, but the rest of this method
        // still runs, using the null-safe accesses below.
        if (mainDevice == null) {
            hostActivity()?.finish()
        } else {
            subDevice = Business.getSubDevice(mid, addr)
            if (subDevice == null) {
                hostActivity()?.finish()
            }
        }

        // Stays the "none" text unless a port of the linked controller is found pointing at this
        // sensor's address.
        var controllerName = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_NONE)
        // When mainDevice is missing, this whole block is skipped and the row visibilities keep
        // their previous values.
        Business.getMainDevice(mid)?.let { device ->
            Business.getControllerByLinked(device, addr)?.let { controller ->
                lineView.visibility = View.VISIBLE
                associatedControllerLayout.visibility = View.VISIBLE
                relayCommLayout.visibility = View.VISIBLE
                // Ports are 1-based in getPortParamByPort, hence i + 1. With portNum 4, ports 1 to
                // 4 are checked, and a null portNum checks none. The loop does not break, so the
                // last matching port supplies the name.
                for (i in 0 until (controller.portNum ?: 0)) {
                    val pCode = controller.pCode
                    // Port and extended port controllers store ControllerPortParam per port, and
                    // pump controllers store PumpParam. Any other pCode matches nothing, and the
                    // name stays "none".
                    if (pCode == ControllerList.PORT_CONTROLLER.pCode || pCode == ControllerList.EXTENDED_PORT_CONTROLLER.pCode) {
                        val portParam = ControllerPortParam.getPortParam(controller.getPortParamByPort(i + 1))
                        if (portParam != null && portParam.soilDevice == addr) {
                            Business.getSubDevicePanel(arrayListOf(device), mid, controller.addr, i + 1, 1)?.let {
                                controllerName = it.getDisplayName(true)
                            }
                        }
                    } else if (pCode == ControllerList.PUMP_CONTROLLER.pCode) {
                        val pumpParam = PumpParam.getPumpParam(controller.getPortParamByPort(i + 1))
                        if (pumpParam != null && pumpParam.soilDevice == addr) {
                            Business.getSubDevicePanel(arrayListOf(device), mid, controller.addr, i + 1, 1)?.let {
                                controllerName = it.getDisplayName(true)
                            }
                        }
                    }
                }
            } ?: run {
                // No controller is linked to this address, so the divider, controller row and
                // relay row are hidden together.
                lineView.visibility = View.GONE
                associatedControllerLayout.visibility = View.GONE
                relayCommLayout.visibility = View.GONE
            }
        }
        controllerNameView.text = controllerName

        // Checked only when param is non-null, non-empty and not "00". For example, "01" is
        // checked, while "00", "" or null is unchecked.
        relayCommCheckBox.isChecked = subDevice?.param?.let { it != "" && subDevice?.param != "00" } == true

        // Battery codes 0 to 3 map to none, normal, low and lack; any other value, or null, shows
        // none.
        if (devicePanel?.isTakeOn == true) {
            rssiView.text = devicePanel?.rssi.toString()
            batView.text = when (devicePanel?.bat) {
                0 -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
                1 -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NORMAL)
                2 -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_LOW)
                3 -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_LACK)
                else -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
            }
        } else {
            // When the panel is not taken on, RSSI shows "0" and only the lack state (3) is still
            // reported.
            rssiView.text = "0"
            if (devicePanel?.bat == 3) {
                batView.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_LACK)
            } else {
                batView.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
            }
        }

        firmwareVerView.text = subDevice?.softVer
        // Editing controls are shown only to the home owner or a member with right code 1
        if (Business.mHome?.let { it.owner == 1 || it.rightCode == 1 } == true) {
            deleteButton.visibility = View.VISIBLE
            chevron1.visibility = View.VISIBLE
            chevron2.visibility = View.VISIBLE
            chevron3.visibility = View.VISIBLE
            relayCommCheckBox.isEnabled = true
        } else {
            deleteButton.visibility = View.INVISIBLE
            chevron1.visibility = View.INVISIBLE
            chevron2.visibility = View.INVISIBLE
            chevron3.visibility = View.INVISIBLE
            relayCommCheckBox.isEnabled = false
        }
    }

    /**
     * Finishes the whole host activity rather than popping only this fragment.
     */
    override fun closePage() {
        hostActivity()?.finish()
    }

    /**
     * An empty name falls back to customerModel, and then to model when customerModel is empty,
     * matching initViews.
     */
    override fun showDeviceName(name: String) {
        nameView.text = name.ifEmpty { subDevice?.customerModel?.let { if (it.isEmpty()) subDevice?.model else it } }
    }

    /**
     * The only way besides refreshViews to change the checkbox, because the touch listener
     * consumes every event.
     */
    override fun setRelayCommChecked(checked: Boolean) {
        relayCommCheckBox.isChecked = checked
    }

    companion object {
        /**
         * Passed as the last argument of the panel lookup in onCreate.
         */
        private const val DEFAULT_FLAG = 0
    }
}
