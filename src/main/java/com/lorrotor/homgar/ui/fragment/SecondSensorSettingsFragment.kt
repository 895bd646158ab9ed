/*
 * Shows the settings of one sensor sub-device, identified by the "MID" string and "addr" integer
 * arguments, and lets permitted users rename it, customize its interface, open the displacement
 * guide, toggle relay communication or delete it. onCreate reads the arguments and looks up the
 * main device, sub-device and panel from Business. initViews binds the views, creates the
 * presenter and fills the fields that stay fixed. onResume sets the localized labels and calls
 * updateView, which also runs again when an UPDATE_HOME_FRAGMENT event arrives. Actions go to
 * SensorSettingsPresenter, which reports back through setDeviceName, setRelayCommChecked and
 * closePage.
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
import app.text.Logger
import text.StringKey
import app.text.TextManager
import contract.SensorSettingsView
import product.ProductCodes
import ext.FragmentExt
import app.util.ListUtils
import common.ToastHolder
import app.dialog.MiscUtils
import helpers.EventHelpers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenter.SensorSettingsPresenter
import app.util.ColorUtils
import ui.setOnClick
import theme.ThemeColors

/**
 * Serves as the SensorSettingsView of its presenter. The presenter's view is assigned in initViews
 * and again on every onResume, so each resume points the presenter's callbacks at this instance.
 */
class SecondSensorSettingsFragment : BaseMvpFragment<SensorSettingsPresenter>(), SensorSettingsView {

    /**
     * Sub-device address read from the "addr" argument in onCreate, or 0 when that key is absent.
     * It is used to look up the sub-device and panel, and it is matched against soilDevice in the
     * controller port parameters.
     */
    var address: Int = 0
    /**
     * Main device identifier from the "MID" argument, or an empty string when that key is absent.
     * It is passed on to every lookup and to every fragment opened from here.
     */
    var mid = ""
    /**
     * Looked up once in onCreate and never reassigned in this class. When it is null, the name,
     * ID, model and firmware fields stay empty, and the name action does nothing.
     */
    var subDevice: SubDevice? = null
    /**
     * Fetched once in onCreate with the arguments 1 and 0. It supplies the isTakeOn check, the
     * rssi value and the battery level that updateView shows.
     */
    var devicePanel: DevicePanel? = null
    /**
     * Refetched at the start of every updateView. Its enabled flag gates all edit actions. If the
     * refetch returns null, the activity is finished.
     */
    var mainDevice: MainDevice? = null

    /**
     * All of these view fields are bound in initViews. Reading one before initViews runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var titleText: TextView
    lateinit var nameText: TextView
    lateinit var rssiText: TextView
    lateinit var firmwareVerText: TextView
    lateinit var nameTitleText: TextView
    lateinit var deviceModelText: TextView
    lateinit var deviceIdText: TextView
    lateinit var displacementText: TextView
    lateinit var firmwareVerTitleText: TextView
    lateinit var rssiTitleText: TextView
    lateinit var deviceModelTitleText: TextView
    lateinit var deviceIdTitleText: TextView
    lateinit var associatedControllerText: TextView
    lateinit var batText: TextView
    lateinit var batTitleText: TextView
    lateinit var controllerNameText: TextView
    lateinit var deviceAddressText: TextView
    lateinit var deviceAddressTitleText: TextView
    lateinit var relayCommText: TextView

    lateinit var viewLine: View
    lateinit var nameLayout: RelativeLayout
    lateinit var displacementLayout: RelativeLayout
    lateinit var associatedControllerLayout: RelativeLayout
    lateinit var relayCommLayout: RelativeLayout

    lateinit var customizationText: TextView
    lateinit var customizationLayout: RelativeLayout

    /**
     * The touch listener consumes every event, so a tap never toggles this box. Its state changes
     * only through updateView and setRelayCommChecked.
     */
    lateinit var relayCommCheckBox: CheckBox
    lateinit var deleteButton: ImageButton
    /**
     * The three chevrons are shown or hidden together by the permission check in updateView.
     */
    lateinit var chevron3View: ImageView
    lateinit var chevron2View: ImageView
    lateinit var chevron1View: ImageView
    lateinit var backButton: ImageButton

    /**
     * EventBus delivers this on the main thread. Only messages that EventHelpers.isTarget accepts
     * for "msg" and "multi" and that carry UPDATE_HOME_FRAGMENT trigger a refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (EventHelpers.isTarget(msg, "msg", "multi") && msg.action == Action.UPDATE_HOME_FRAGMENT) {
            this.postToMain(Runnable { updateView() })
        }
    }

    /**
     * The name, customization and displacement rows share one gate. Nothing happens unless the
     * home's owner or rightCode is 1. If the gateway is not enabled, a hint toast replaces the
     * action.
     */
    override fun initListeners() {
        backButton.setOnClick {
            popBackStack()
        }
        nameLayout.setOnClick {
            // A null Business.mHome fails both comparisons, so the click is ignored.
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                // Any enabled value other than 1 counts as disabled here, including the case where
                // mainDevice is null.
                if (mainDevice?.enabled != 1) {
                    val msg: String =
                        TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    // The toast appears only while the app has at least one activity and the hint
                    // text is not empty. The previous toast held in ToastHolder is cancelled
                    // first, so only the newest hint is shown.
                    if (HomgarApp.getInstance().activityCount > 0 && msg.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(
                            HomgarApp.getAppContext(),
                            msg,
                            Toast.LENGTH_SHORT
                        )
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                } else {
                    // Without a cached sub-device the click ends here and shows no dialog.
                    val d = subDevice ?: return@setOnClick
                    val dialogBuilder =
                        EditDialog.DialogBuilder(getSafeContext())
                    val resolver = TextManager.TextLookup
                    dialogBuilder.dialog.titleView.text = resolver.getString(StringKey.DEVICE_NAME)
                    dialogBuilder.setHint(resolver.getString(StringKey.DEVICE_NAME_INPUT_HINT))
                    dialogBuilder.setupInput()
                    // Prefills the input with the current name, or with an empty string when the
                    // name is null.
                    dialogBuilder.setInputText(d.getName() ?: "")
                    // Confirmation is handled by DeviceNameListener, which is built with this
                    // fragment and the device.
                    dialogBuilder.setPositiveButton(
                        resolver.getString(StringKey.BUTTON_CONFIRM_TEXT),
                        DeviceNameListener(this, d)
                    )
                    dialogBuilder.dialog.show()
                }
            }
        }

        customizationLayout.setOnClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled != 1) {
                    val msg: String =
                        TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && msg.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(
                            HomgarApp.getAppContext(),
                            msg,
                            Toast.LENGTH_SHORT
                        )
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                } else {
                    // The style page receives the same MID and address as this page, plus the
                    // device's product code under "pCode".
                    val d = subDevice ?: return@setOnClick
                    val bundle = Bundle()
                    bundle.putString("MID", mid)
                    bundle.putInt("addr", address)
                    bundle.putInt("pCode", d.getPCode())
                    val fragment = SecondSensorStyleFragment()
                    fragment.arguments = bundle
                    startFragment(fragment)
                }
            }
        }

        displacementLayout.setOnClick {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled != 1) {
                    val msg: String =
                        TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && msg.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(
                            HomgarApp.getAppContext(),
                            msg,
                            Toast.LENGTH_SHORT
                        )
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                } else {
                    // Unlike the name row, this row does not stop on a null sub-device. The model
                    // code falls back to 0 and "device_id" may be null. Whatever
                    // findModelByModelCode returns is passed as "data".
                    val modelCode = subDevice?.getModelCode() ?: 0
                    val modelInfo =
                        GlobalModelUtils.findModelByModelCode(modelCode)
                    val bundle = Bundle()
                    bundle.putString("MID", mid)
                    bundle.putString("iot_id", mainDevice?.iotId)
                    bundle.putParcelable("data", modelInfo)
                    bundle.putString("device_id", subDevice?.getDID())
                    bundle.putInt("type", 2)
                    val fragment = AddChildDeviceGuideFragment()
                    fragment.arguments = bundle
                    startFragment(fragment)
                }
            }
        }

        // The gateway check comes before the action filter. While the gateway is disabled, the
        // toast branch runs for every motion event of a touch, not only for the release, and each
        // event is consumed.
        relayCommCheckBox.setOnTouchListener(View.OnTouchListener { v, event ->
            if (mainDevice?.enabled != 1) {
                val msg: String =
                    TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && msg.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(
                        HomgarApp.getAppContext(),
                        msg,
                        Toast.LENGTH_SHORT
                    )
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@OnTouchListener true
            }
            // Only the release opens a dialog. The dialog is chosen by the current checked state:
            // an unchecked box asks to turn relay on and sends "01", and a checked box asks to
            // turn it off and sends "00".
            if (event.action == MotionEvent.ACTION_UP) {
                // The permission check repeats here because the listener is attached whether or
                // not the user has rights.
                if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                    if (!relayCommCheckBox.isChecked) {
                        val dialogBuilder =
                            HintDialog.DialogBuilder(getSafeContext())
                        MiscUtils.showHintDialog(
                            TextManager.TextLookup,
                            StringKey.SENSOR_SETTINGS_RELAY_COMMUNICATION_ON_HINT,
                            dialogBuilder
                        )
                        dialogBuilder.setPositiveButton(
                            TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
                        ) {
                            // A null sub-device means nothing is sent. A missing home id or iotId
                            // is sent as an empty string.
                            subDevice?.let { device ->
                                val hid: String = Business.mHome?.hid ?: ""
                                val iotId: String = mainDevice?.iotId ?: ""
                                requirePresenter().setRelayComm(hid, iotId, "01", device)
                            }
                        }
                        dialogBuilder.build().show()
                    } else {
                        val dialogBuilder =
                            HintDialog.DialogBuilder(getSafeContext())
                        MiscUtils.showHintDialog(
                            TextManager.TextLookup,
                            StringKey.SENSOR_SETTINGS_RELAY_COMMUNICATION_OFF_HINT,
                            dialogBuilder
                        )
                        dialogBuilder.setPositiveButton(
                            TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
                        ) {
                            subDevice?.let { device ->
                                val hid: String = Business.mHome?.hid ?: ""
                                val iotId: String = mainDevice?.iotId ?: ""
                                requirePresenter().setRelayComm(hid, iotId, "00", device)
                            }
                        }
                        dialogBuilder.build().show()
                    }
                } else {
                    // Releases from users without rights are swallowed with no dialog.
                    return@OnTouchListener true
                }
            }
            // Returning true for every event keeps the CheckBox from handling the touch itself.
            // The checked state then changes only through setRelayCommChecked and updateView.
            true
        })

        // This click checks neither permission nor gateway state. Only the visibility set in
        // updateView limits the button to users whose owner or rightCode is 1.
        deleteButton.setOnClick {
            val dialogBuilder =
                HintDialog.DialogBuilder(getSafeContext())
            MiscUtils.showHintDialog(
                TextManager.TextLookup,
                StringKey.DEL_DEVICE_HINT,
                dialogBuilder
            )
            dialogBuilder.setPositiveButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                DeleteDeviceListener(this)
            )
            dialogBuilder.build().show()
        }
    }

    /**
     * requireArguments throws when the fragment has no arguments. A missing "addr" key yields 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        address = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(mid)
        subDevice = Business.getSubDevice(mid, address)
        // Reads from Business.deviceList, whereas updateView builds its own list from the main
        // device through ListUtils.toDeviceList.
        devicePanel = Business.getSubDevicePanel(Business.deviceList, mid, address, 1, 0)
    }

    /**
     * Reassigns the presenter's view and reapplies every label from TextManager each time the page
     * returns to the front.
     */
    override fun onResume() {
        super.onResume()
        requirePresenter().view = this

        val resolver = TextManager.TextLookup
        titleText.text = resolver.getString(StringKey.SENSOR_SETTINGS_TITLE)
        nameTitleText.text = resolver.getString(StringKey.DEVICE_NAME)
        customizationText.text = resolver.getString(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        deviceIdTitleText.text = resolver.getString(StringKey.DEVICE_ID)
        deviceModelTitleText.text = resolver.getString(StringKey.DEVICE_MODEL)
        deviceAddressTitleText.text = resolver.getString(StringKey.DEVICE_ADDRESS)
        associatedControllerText.text = resolver.getString(StringKey.SENSOR_SETTINGS_CONTROLLER)
        relayCommText.text = resolver.getString(StringKey.SENSOR_SETTINGS_RELAY_COMMUNICATION)
        batTitleText.text = resolver.getString(StringKey.DEVICE_BAT)
        rssiTitleText.text = resolver.getString(StringKey.DEVICE_RF_RSSI)
        firmwareVerTitleText.text = resolver.getString(StringKey.DEVICE_FIRMWARE_VERSION)
        displacementText.text = resolver.getString(StringKey.DEVICE_DISPLACEMENT)
        // Depends on the views bound in initViews, so initViews must run before the first resume.
        updateView()
    }

    override fun initViews() {
        // The presenter is created here rather than in onCreate. requirePresenter can only be used
        // from this point on.
        mPresenter = SensorSettingsPresenter()
        requirePresenter().view = this
        titleText = requireView().findViewById(R.id.tvTitle)
        nameText = requireView().findViewById(R.id.tvName)
        rssiText = requireView().findViewById(R.id.tvRssi)
        firmwareVerText = requireView().findViewById(R.id.tvFirmwareVer)
        nameTitleText = requireView().findViewById(R.id.tvNameTitle)
        deviceModelText = requireView().findViewById(R.id.tvDeviceModel)
        deviceIdText = requireView().findViewById(R.id.tvDeviceId)
        displacementText = requireView().findViewById(R.id.tvDisplacement)
        firmwareVerTitleText = requireView().findViewById(R.id.tvFirmwareVerTitle)
        rssiTitleText = requireView().findViewById(R.id.tvRssiTitle)
        deviceModelTitleText = requireView().findViewById(R.id.tvDeviceModelTitle)
        deviceIdTitleText = requireView().findViewById(R.id.tvDeviceIdTitle)
        associatedControllerText = requireView().findViewById(R.id.tvAssociatedController)
        batText = requireView().findViewById(R.id.tvBat)
        batTitleText = requireView().findViewById(R.id.tvBatTitle)
        controllerNameText = requireView().findViewById(R.id.tvControllerName)
        deviceAddressText = requireView().findViewById(R.id.tvDeviceAddress)
        deviceAddressTitleText = requireView().findViewById(R.id.tvDeviceAddressTitle)
        relayCommText = requireView().findViewById(R.id.tvRelayComm)
        viewLine = requireView().findViewById(R.id.viewLine)
        nameLayout = requireView().findViewById(R.id.rlName)
        displacementLayout = requireView().findViewById(R.id.rlDisplacement)
        associatedControllerLayout = requireView().findViewById(R.id.rlAssociatedController)
        relayCommLayout = requireView().findViewById(R.id.rlRelayComm)
        relayCommCheckBox = requireView().findViewById(R.id.cbRelayComm)
        deleteButton = requireView().findViewById(R.id.btnDelete)
        chevron2View = requireView().findViewById(R.id.ivChevron2)
        chevron1View = requireView().findViewById(R.id.ivChevron1)
        backButton = requireView().findViewById(R.id.btnBack)
        chevron3View = requireView().findViewById(R.id.ivChevron3)
        customizationText = requireView().findViewById(R.id.tvCustomization)
        customizationLayout = requireView().findViewById(R.id.rlCustomization)

        // SRC_IN keeps the icon's alpha shape and replaces its colors with the theme color.
        val deleteIconColor = ThemeColors.getColor(getSafeContext(), 1)
        deleteButton.colorFilter = PorterDuffColorFilter(deleteIconColor, PorterDuff.Mode.SRC_IN)

        // The four entries cover every combination of checked and enabled. A negative attribute
        // means the state must be absent. Each entry names both attributes, so exactly one entry
        // matches any state. Only the checked images pass through getTintedDrawable; the unchecked
        // ones are loaded unchanged.
        val stateListDrawable1 = StateListDrawable()
        stateListDrawable1.addState(
            arrayOf(
                -android.R.attr.state_checked,
                android.R.attr.state_enabled
            ).toIntArray(),
            getSafeContext().getDrawable(R.mipmap.img_plan_check_off)
        )
        stateListDrawable1.addState(
            arrayOf(
                android.R.attr.state_checked,
                android.R.attr.state_enabled
            ).toIntArray(),
            ColorUtils.getTintedDrawable(
                getSafeContext(),
                R.mipmap.img_plan_check_on
            )
        )
        stateListDrawable1.addState(
            arrayOf(
                -android.R.attr.state_checked,
                -android.R.attr.state_enabled
            ).toIntArray(),
            getSafeContext().getDrawable(R.mipmap.img_plan_check_off_disable)
        )
        stateListDrawable1.addState(
            arrayOf(
                android.R.attr.state_checked,
                -android.R.attr.state_enabled
            ).toIntArray(),
            ColorUtils.getTintedDrawable(
                getSafeContext(),
                R.mipmap.img_plan_check_on_disable
            )
        )
        // Assigned as the background, so the box's drawn look follows its checked and enabled
        // states.
        relayCommCheckBox.background = stateListDrawable1
        nameText.text = subDevice?.displayName
        deviceIdText.text = subDevice?.getDID()
        // The customer model is used unless it is an empty string, in which case the model is
        // used. For example, customerModel "" with model "A1" shows "A1". A null customerModel
        // stays null and shows empty text.
        var deviceModel: String? = subDevice?.customerModel
        if (deviceModel != null && deviceModel.isEmpty()) {
            deviceModel = subDevice?.model
        }
        deviceModelText.text = deviceModel
        deviceAddressText.text = subDevice?.addr.toString()
    }

    /**
     * Refreshes everything that can change: the linked controller row, the relay state, signal,
     * battery, firmware and the controls that depend on permission.
     */
    fun updateView() {
        Logger.logError(logTag, "updateView")
        // If the main device has disappeared, the hosting activity is finished and no view is
        // touched.
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            FragmentExt.getActivityOrNull(this)?.finish()
            return
        }
        // Shown whenever no linked controller port names this sensor as its soil device.
        var soil = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_NONE)
        val mainDeviceList = Business.getMainDevice(mid)
        if (mainDeviceList != null) {
            // The line and the two controller rows are visible only when Business finds a
            // controller linked to this address.
            val controller =
                Business.getControllerByLinked(mainDeviceList, address)
            if (controller != null) {
                viewLine.visibility = View.VISIBLE
                associatedControllerLayout.visibility = View.VISIBLE
                relayCommLayout.visibility = View.VISIBLE

                // Ports are numbered from 1, so loop index i maps to port i + 1. A null port count
                // skips the loop and keeps the default text. Controllers of other product codes
                // match no branch.
                controller.getPortNum()?.let {
                    for (i in 0 until it) {
                        if (controller.getPCode() == ProductCodes.CONTROLLER.code ||
                            controller.getPCode() == ProductCodes.SECOND_CONTROLLER.code
                        ) {
                            val controllerPortParam: ControllerPortParam? =
                                ControllerPortParam.getPortParam(
                                    controller.getPortParamByPort(i + 1)
                                )
                            // Every matching port overwrites soil, so the last match wins. For
                            // example, with three ports where ports 1 and 3 both name this
                            // address, port 3's panel name is shown.
                            if (controllerPortParam?.soilDevice == address) {
                                // Looks up the panel of the controller's port, not of this sensor.
                                // The final argument 1 differs from the 0 used in onCreate.
                                val devicePanel = Business.getSubDevicePanel(
                                    ListUtils.toDeviceList(
                                        mainDeviceList
                                    ),
                                    mid,
                                    controller.addr,
                                    i + 1,
                                    1
                                )
                                if (devicePanel != null) {
                                    soil = devicePanel.getDisplayName(true)
                                }
                            }
                        } else if (controller.getPCode() == ProductCodes.PUMP.code) {
                            val pumpParam =
                                PumpParam.getPumpParam(controller.getPortParamByPort(i + 1))
                            if (pumpParam?.soilDevice == address) {
                                // This local shadows the subDevice field only within this block.
                                // It holds the pump port's panel.
                                val subDevice = Business.getSubDevicePanel(
                                    ListUtils.toDeviceList(
                                        mainDeviceList
                                    ),
                                    mid,
                                    controller.addr,
                                    i + 1,
                                    1
                                )
                                if (subDevice != null) {
                                    soil = subDevice.getDisplayName(true)
                                }
                            }
                        }
                    }
                }
            } else {
                viewLine.visibility = View.GONE
                associatedControllerLayout.visibility = View.GONE
                relayCommLayout.visibility = View.GONE
            }
        }
        controllerNameText.text = soil

        // The box is checked when param is non-null, non-empty and not exactly "00". For example,
        // "01" checks it, while null, "" and "00" leave it unchecked.
        val checked = !(subDevice?.param.isNullOrEmpty()) && subDevice?.param != "00"
        relayCommCheckBox.isChecked = checked

        // A null panel fails this check and takes the else branch.
        if (devicePanel?.isTakeOn() == true) {
            rssiText.text = devicePanel?.rssi.toString()
            // Battery codes 1, 2 and 3 map to normal, low and lack. Any other value, including
            // null, shows "none".
            batText.text = when (devicePanel?.bat) {
                1 -> {
                    TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NORMAL)
                }

                2 -> {
                    TextManager.TextLookup.getText(StringKey.DEVICE_BAT_LOW)
                }

                3 -> {
                    TextManager.TextLookup.getText(StringKey.DEVICE_BAT_LACK)
                }

                else -> {
                    TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
                }
            }
        } else {
            // Without isTakeOn the signal shows "0", and only battery code 3 is still reported as
            // lack. Every other code shows "none".
            rssiText.text = "0"
            if (devicePanel?.bat == 3) {
                batText.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_LACK)
            } else {
                batText.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
            }
        }
        firmwareVerText.text = subDevice?.softVer

        // The same owner-or-rightCode test as the click handlers also controls what users without
        // rights can see and use.
        if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
            deleteButton.visibility = View.VISIBLE
            chevron1View.visibility = View.VISIBLE
            chevron2View.visibility = View.VISIBLE
            chevron3View.visibility = View.VISIBLE
            relayCommCheckBox.setEnabled(true)
        } else {
            // INVISIBLE rather than GONE keeps the layout unchanged when the controls are hidden.
            deleteButton.visibility = View.INVISIBLE
            chevron1View.visibility = View.INVISIBLE
            chevron2View.visibility = View.INVISIBLE
            chevron3View.visibility = View.INVISIBLE
            // Disabling the box selects the two disabled entries of the state list drawable.
            relayCommCheckBox.setEnabled(false)
        }
    }

    /**
     * Finishes the whole hosting activity rather than popping only this fragment.
     */
    override fun closePage() {
        FragmentExt.getActivityOrNull(this)?.finish()
    }

    /**
     * View callback that shows a new name. Only the label changes; the subDevice field is not
     * updated here.
     */
    override fun setDeviceName(name: String) {
        var deviceName: String? = name
        if (name.isEmpty()) {
            // Fall back to the customer model, then to the model
            deviceName = subDevice?.customerModel
            // As in initViews, only an empty customer model falls through to the model. For
            // example, an empty name with customerModel "" and model "A1" shows "A1", while a null
            // customerModel shows empty text.
            if (deviceName != null && deviceName.isEmpty()) {
                deviceName = subDevice?.model
            }
        }
        nameText.text = deviceName
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_second_sensor_settings
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Together with updateView, this is the only place the relay box's checked state is set.
     */
    override fun setRelayCommChecked(flag: Boolean) {
        relayCommCheckBox.isChecked = flag
    }
}
