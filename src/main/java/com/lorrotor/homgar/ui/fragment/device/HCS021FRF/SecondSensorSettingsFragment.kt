/*
 * Shows and edits the settings of one sub-device attached to a main device, chosen by the "MID"
 * and "addr" arguments read in onCreate. onCreate looks up the main device, the sub-device and its
 * panel through Business. initView binds the views and fills the fixed fields, and initData wires
 * the click and touch handlers. onResume sets the localized labels and calls updateView, which
 * re-reads everything from Business and redraws; EventBus messages and refreshDevice also lead to
 * updateView. Renaming, relay communication, product lookup and deletion go through the
 * SubDeviceModel presenter, and its results come back through the SensorSettingsView overrides
 * here.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS021FRF

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.MotionEvent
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
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SignalType
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.setSignalStrength
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity

import app.util.ExceptionUtil

import app.device.SubDeviceModel
import app.device.mvp.SensorSettingsView
import helper.BundleUtils
import app.dialog.MiscUtils
import app.device.CommonUtils
import app.activity.ReactViewUtils
import com.lorrotor.homgar.utils.ToastUtils
import app.text.Logger
import text.StringKey
import app.text.StringResources
import app.text.VibratorUtils

import ext.singleClick

import theme.ThemeColors

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Holds mid and address as the key of the sub-device, and re-reads that sub-device and its main
 * device from Business on every refresh rather than trusting the copies it already holds.
 */
class SecondSensorSettingsFragment : BaseMvpFragment<SubDeviceModel>(), SensorSettingsView {
    // UI elements from layout
    private lateinit var tvTitle: TextView
    private lateinit var tvName: TextView
    private lateinit var tvRssi: TextView
    private lateinit var tvFirmwareVer: TextView
    private lateinit var tvNameTitle: TextView
    private lateinit var tvDeviceModel: TextView
    private lateinit var tvDeviceId: TextView
    private lateinit var tvDisplacement: TextView
    private lateinit var tvFirmwareVerTitle: TextView
    private lateinit var tvRssiTitle: TextView
    private lateinit var tvDeviceModelTitle: TextView
    private lateinit var tvDeviceIdTitle: TextView
    private lateinit var tvAssociatedController: TextView
    private lateinit var ivBat: ImageView
    private lateinit var tvBatTitle: TextView
    private lateinit var tvControllerName: TextView
    private lateinit var tvDeviceAddress: TextView
    private lateinit var tvDeviceAddressTitle: TextView
    private lateinit var tvRelayComm: TextView
    private lateinit var viewLine: View
    private lateinit var rlName: RelativeLayout
    private lateinit var rlDisplacement: RelativeLayout
    private lateinit var rlAssociatedController: RelativeLayout
    private lateinit var rlRelayComm: RelativeLayout
    private lateinit var cbRelayComm: CheckBox
    private lateinit var llSoilType: LinearLayout
    private lateinit var rlSoilType: RelativeLayout
    private lateinit var tvSoilType: TextView
    private lateinit var rlCorrection: RelativeLayout
    private lateinit var tvCorrection: TextView
    private lateinit var btnDelete: ImageButton
    private lateinit var ivChevron4: ImageView
    private lateinit var ivChevron3: ImageView
    private lateinit var ivChevron2: ImageView
    private lateinit var ivChevron1: ImageView
    private lateinit var btnBack: ImageButton
    private lateinit var tvCustomization: TextView
    private lateinit var rlCustomization: RelativeLayout
    private lateinit var ivRssiTitleHelp: ImageView
    private lateinit var ivRssi: ImageView

    // Fragment state variables
    @JvmField var mid = ""
    /**
     * Sub-device address within the main device; with mid it is the key for every Business lookup
     * and for the bundles passed to child fragments.
     */
    @JvmField var address = 0
    private var subDevice: SubDevice? = null
    private var devicePanel: DevicePanel? = null
    /**
     * Reloaded by updateView; a null value makes each gated handler show the gateway-disabled
     * toast, because null?.enabled is never 1.
     */
    @JvmField var mainDevice: MainDevice? = null
    /**
     * Written only inside synchronized(lock) in updateView. It decides whether the
     * associated-controller row opens its detail fragment.
     */
    private var hasController = false
    private val lock = Any()

    /**
     * Runs after onCreate, because requireView() needs the view to exist, so subDevice is already
     * loaded here. Each lookup must match an id in fragment_second_sensor_settings, or
     * findViewById returns null and the assignment to the non-null lateinit field fails.
     */
    override fun initView() {
        presenter = SubDeviceModel()
        presenter.view = this

        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvName = requireView().findViewById(R.id.tvName)
        tvRssi = requireView().findViewById(R.id.tvRssi)
        tvFirmwareVer = requireView().findViewById(R.id.tvFirmwareVer)
        tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
        tvDeviceModel = requireView().findViewById(R.id.tvDeviceModel)
        tvDeviceId = requireView().findViewById(R.id.tvDeviceId)
        tvDisplacement = requireView().findViewById(R.id.tvDisplacement)
        tvFirmwareVerTitle = requireView().findViewById(R.id.tvFirmwareVerTitle)
        tvRssiTitle = requireView().findViewById(R.id.tvRssiTitle)
        tvDeviceModelTitle = requireView().findViewById(R.id.tvDeviceModelTitle)
        tvDeviceIdTitle = requireView().findViewById(R.id.tvDeviceIdTitle)
        tvAssociatedController = requireView().findViewById(R.id.tvAssociatedController)
        ivBat = requireView().findViewById(R.id.ivBat)
        tvBatTitle = requireView().findViewById(R.id.tvBatTitle)
        tvControllerName = requireView().findViewById(R.id.tvControllerName)
        tvDeviceAddress = requireView().findViewById(R.id.tvDeviceAddress)
        tvDeviceAddressTitle = requireView().findViewById(R.id.tvDeviceAddressTitle)
        tvRelayComm = requireView().findViewById(R.id.tvRelayComm)
        viewLine = requireView().findViewById(R.id.viewLine)
        rlName = requireView().findViewById(R.id.rlName)
        rlDisplacement = requireView().findViewById(R.id.rlDisplacement)
        rlAssociatedController = requireView().findViewById(R.id.rlAssociatedController)
        rlRelayComm = requireView().findViewById(R.id.rlRelayComm)
        cbRelayComm = requireView().findViewById(R.id.cbRelayComm)
        llSoilType = requireView().findViewById(R.id.llSoilType)
        rlSoilType = requireView().findViewById(R.id.rlSoilType)
        tvSoilType = requireView().findViewById(R.id.tvSoilType)
        rlCorrection = requireView().findViewById(R.id.rlCorrection)
        tvCorrection = requireView().findViewById(R.id.tvCorrection)
        btnDelete = requireView().findViewById(R.id.btnDelete)
        ivChevron2 = requireView().findViewById(R.id.ivChevron2)
        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        btnBack = requireView().findViewById(R.id.btnBack)
        ivChevron4 = requireView().findViewById(R.id.ivChevron4)
        ivChevron3 = requireView().findViewById(R.id.ivChevron3)
        tvCustomization = requireView().findViewById(R.id.tvCustomization)
        rlCustomization = requireView().findViewById(R.id.rlCustomization)
        ivRssiTitleHelp = requireView().findViewById(R.id.ivRssiTitleHelp)
        ivRssi = requireView().findViewById(R.id.ivRssi)

        // Set delete button color
        val color: Int = ThemeColors.getColor(appContext, 1)
        // SRC_IN replaces the colour of the icon's visible pixels with the theme colour and keeps
        // its shape.
        btnDelete.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

        tvName.text = subDevice?.displayName
        tvDeviceId.text = subDevice?.did

        // An empty display model falls back to the model
        val model = subDevice?.displayModel
        // A null displayModel is shown as it is and does not fall back.
        tvDeviceModel.text = if (model != null && model.isEmpty()) subDevice?.model else model

        // If subDevice is null, Kotlin's toString on null gives the text "null".
        tvDeviceAddress.text = subDevice?.addr.toString()
    }

    /**
     * Every edit handler repeats the same gates in the same order. First the home must have owner
     * == 1 or rightCode == 1, where a null Business.mHome fails both and the click is silently
     * ignored. Then the main device must have enabled == 1, otherwise a toast is shown.
     */
    override fun initData() {
        btnBack.singleClick {
            popBackStack()
        }

        rlName.singleClick {
            val isAuthorized = (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
            if (!isAuthorized) return@singleClick

            val device = mainDevice
            if (device?.enabled != 1) {
                ToastUtils.showToast(StringResources.lookup, StringKey.GATEWAY_DISABLE_HINT)
                return@singleClick
            }

            subDevice?.let { sensor ->
                val title = StringResources.lookup.getText(StringKey.DEVICE_NAME)
                // Puts the translated field title in place of the "[name]" placeholder of the
                // generic hint text.
                val hint = StringResources.lookup.getText(StringKey.ENTER_VALUE_HINT).replace("[name]", title)

                val builder = EditDialog.DialogBuilder(appContext)
                builder.dialog.tvTitle.text = title
                builder.setHint(hint)
                builder.setAllowedChars()
                // A null name starts the editor empty instead of showing "null".
                builder.setText(sensor.name ?: "")
                // SensorSettingsNameEditAction gets the hint, this fragment and the sensor, so the
                // confirm step can report back through onNameUpdated.
                builder.setConfirmListener(
                    StringResources.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    SensorSettingsNameEditAction(hint, this@SecondSensorSettingsFragment, sensor)
                )
                builder.dialog.show()
            }
        }

        rlCustomization.singleClick {
            val isAuthorized = (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
            if (!isAuthorized) return@singleClick

            val device = mainDevice
            if (device?.enabled != 1) {
                ToastUtils.showToast(StringResources.lookup, StringKey.GATEWAY_DISABLE_HINT)
                return@singleClick
            }

            subDevice?.let { sensor ->
                val bundle = Bundle().apply {
                    putString("MID", mid)
                    putInt("addr", address)
                    putInt("pCode", sensor.pcode)
                }
                val customFragment = SecondSensorStyleFragment().apply { arguments = bundle }
                startFragment(customFragment)
            }
        }

        ivRssiTitleHelp.singleClick {
            HintDialog.DialogBuilder(appContext).apply {
                MiscUtils.showHintDialog(StringResources.lookup, StringKey.SIGNAL_STRENGTH_HINT, this)
                CommonUtils.showHintDialog(StringKey.BUTTON_CONFIRM_TEXT, this, false)
            }
        }

        rlDisplacement.singleClick {
            val isAuthorized = (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
            if (!isAuthorized) return@singleClick

            val device = mainDevice
            if (device?.enabled != 1) {
                ToastUtils.showToast(StringResources.lookup, StringKey.GATEWAY_DISABLE_HINT)
                return@singleClick
            }

            // A missing sub-device becomes model code 0. Nothing is requested when no child
            // product matches or the product has no code.
            val modelCode = subDevice?.modelCode ?: 0
            val product = GlobalModelUtils.findChildProductByModelCode(modelCode)
            if (product != null) {
                val model = presenter
                val pModel = product.code
                if (pModel != null) {
                    subDevice?.let {
                        // Keeps the presenter's subscription in disposable.
                        disposable = model.fetchProductGroups(it.modelCode, pModel)
                    }
                }
            }
        }

        // The listener always returns true and so consumes every touch, which means the CheckBox
        // never toggles itself. Its checked state changes only when updateView reads
        // relayCommParam again. A press or move does nothing; only ACTION_UP runs the checks, so
        // the toast and the dialog appear once per tap.
        cbRelayComm.setOnTouchListener { _, event ->
            val device = mainDevice
            // This check fires only on release, once per tap.
            if (event.action == MotionEvent.ACTION_UP && device?.enabled != 1) {
                ToastUtils.showToast(StringResources.lookup, StringKey.GATEWAY_DISABLE_HINT)
                return@setOnTouchListener true
            }
            if (event.action == MotionEvent.ACTION_UP) {
                val isAuthorized = (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
                if (!isAuthorized) return@setOnTouchListener true

                // The dialog proposes the opposite of what is shown. For example, a checked box
                // gives nextState false, so the copy gets "00" and the off hint is used.
                val nextState = !cbRelayComm.isChecked
                // The new parameter is set on this copy, so the held subDevice keeps its old relay
                // value until the update comes back and updateView reloads it.
                val nextSubDevice = subDevice?.copy()

                val hintStr = if (nextState) {
                    nextSubDevice?.setRelayCommParam("01")
                    StringResources.lookup.getText(StringKey.SENSOR_SETTINGS_RELAY_COMMUNICATION_ON_HINT)
                } else {
                    nextSubDevice?.setRelayCommParam("00")
                    StringResources.lookup.getText(StringKey.SENSOR_SETTINGS_RELAY_COMMUNICATION_OFF_HINT)
                }

                VibratorUtils.vibrate2(appContext)
                val dialog = HintDialog.DialogBuilder(appContext)
                dialog.setHintText(hintStr)
                dialog.setConfirmListener(StringResources.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                    subDevice?.let { sub ->
                        val model = presenter
                        // If the home id, iotId or the copy's param is null, the confirm does
                        // nothing and gives no message.
                        val hid = Business.mHome?.hid ?: return@let
                        val iotId = mainDevice?.iotId ?: return@let
                        val param = nextSubDevice?.param ?: return@let
                        // Sends the copy's param but passes the unchanged sub-device as the target
                        // of the update.
                        model.updateSubDeviceParam(hid, iotId, param, sub)
                    }
                }
                dialog.fitHintGravity(false).show()
            }
            true
        }

        // Soil type and correction check only that the main device is enabled, with no owner or
        // rightCode check. They pass the same MID, addr and pCode bundle as the customization row.
        rlSoilType.singleClick {
            val device = mainDevice
            if (device?.enabled != 1) {
                ToastUtils.showToast(StringResources.lookup, StringKey.GATEWAY_DISABLE_HINT)
                return@singleClick
            }
            subDevice?.let { sensor ->
                val bundle = Bundle().apply {
                    putString("MID", mid)
                    putInt("addr", address)
                    putInt("pCode", sensor.pcode)
                }
                val details = SecondSensorSoilTypeFragment().apply { arguments = bundle }
                startFragment(details)
            }
        }

        rlCorrection.singleClick {
            val device = mainDevice
            if (device?.enabled != 1) {
                ToastUtils.showToast(StringResources.lookup, StringKey.GATEWAY_DISABLE_HINT)
                return@singleClick
            }
            subDevice?.let { sensor ->
                val bundle = Bundle().apply {
                    putString("MID", mid)
                    putInt("addr", address)
                    putInt("pCode", sensor.pcode)
                }
                val details = SecondSensorCorrectionFragment().apply { arguments = bundle }
                startFragment(details)
            }
        }

        // Has neither the permission check nor the enabled check; it opens only when updateView
        // found at least one linked controller.
        rlAssociatedController.singleClick {
            if (!hasController) return@singleClick
            val bundle = Bundle().apply {
                putString("MID", mid)
                putInt("addr", address)
            }
            val details = SensorAssociatedControllerFragment().apply { arguments = bundle }
            startFragment(details)
        }

        // Deletion is confirmed through SensorSettingsDeleteAction, which gets this fragment; a
        // finished delete ends up in onDeleteDone.
        btnDelete.singleClick {
            HintDialog.DialogBuilder(appContext).apply {
                MiscUtils.showHintDialog(StringResources.lookup, StringKey.DEL_DEVICE_HINT, this)
                setConfirmListener(
                    StringResources.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    SensorSettingsDeleteAction(this@SecondSensorSettingsFragment)
                )
                fitHintGravity(false).show()
            }
        }
    }

    /**
     * Binds the presenter to this fragment again each time it comes to the foreground, then sets
     * all labels from the current string lookup before updateView redraws the values.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this

        tvTitle.text = StringResources.lookup.getText(StringKey.SETTINGS_TITLE)
        tvNameTitle.text = StringResources.lookup.getText(StringKey.DEVICE_NAME)
        tvCustomization.text = StringResources.lookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvDeviceIdTitle.text = StringResources.lookup.getText(StringKey.DEVICE_ID)
        tvDeviceModelTitle.text = StringResources.lookup.getText(StringKey.DEVICE_MODEL)
        tvDeviceAddressTitle.text = StringResources.lookup.getText(StringKey.DEVICE_ADDRESS)
        tvAssociatedController.text = StringResources.lookup.getText(StringKey.SENSOR_SETTINGS_CONTROLLER)
        tvRelayComm.text = StringResources.lookup.getText(StringKey.SENSOR_SETTINGS_RELAY_COMMUNICATION)
        tvBatTitle.text = StringResources.lookup.getText(StringKey.DEVICE_BAT)
        tvRssiTitle.text = StringResources.lookup.getText(StringKey.DEVICE_RF_RSSI)
        tvFirmwareVerTitle.text = StringResources.lookup.getText(StringKey.DEVICE_FIRMWARE_VERSION)
        tvDisplacement.text = StringResources.lookup.getText(StringKey.DEVICE_DISPLACEMENT)
        tvSoilType.text = StringResources.lookup.getText(StringKey.DEVICE_SOIL_TYPE)
        tvCorrection.text = StringResources.lookup.getText(StringKey.DEVICE_CORRECTION)

        updateView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments. A missing "MID"
        // gives "" and a missing "addr" gives 0, and the Business lookups then likely return null,
        // so updateView finishes the host activity.
        mid = requireArguments().getString("MID", "")
        address = requireArguments().getInt("addr")

        mainDevice = Business.getMainDevice(mid)
        subDevice = Business.getSubDevice(mid, address)
        devicePanel = Business.getSubDevicePanel(Business.getDeviceList(), mid, address, 1, 0)
    }

    override fun getLayoutId2(): Int = R.layout.fragment_second_sensor_settings

    /**
     * EventBus delivers this on the main thread. Only messages whose mode is "multi" count, and of
     * those only UPDATE_STATUS_CHANGE, UPDATE_STATUS_COMPLETE and UPDATE_HOME_FRAGMENT cause a
     * redraw, which runAfterAnimation defers until the transition ends.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (msg.mode == "multi") {
            if (msg.action != Action.UPDATE_STATUS_CHANGE && msg.action != Action.UPDATE_STATUS_COMPLETE) {
                if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                    runAfterAnimation { updateView() }
                }
            } else {
                runAfterAnimation { updateView() }
            }
        }
    }

    override fun onDeleteDone() {
        // Closes the whole host activity, not just this fragment, once the delete is done.
        ReactViewUtils.getHomGarActivity(this)?.finish()
    }

    override fun onNameUpdated(newName: String) {
        tvName.text = subDevice?.displayName
    }

    override fun onConfig(addDeviceConfigBean: AddDeviceConfigBean) {
        // Needs at least one step; an empty steps list throws here before anything is started.
        val step = addDeviceConfigBean.steps[0]
        // The parent is looked up again by mid; if it is gone, nothing is started.
        val parentDevice = Business.getMainDevice(mid)

        if (parentDevice != null) {
            val bundle = BundleUtils.createIntBundle("add_device_branch", 1).apply {
                BundleUtils.putStepAndConfig(step, this, "add_device_step", "add_device_config", addDeviceConfigBean)
                putString("MID", parentDevice.mid)
                putString("iot_id", parentDevice.iotId)
                // Sends "0" as the device id when the sub-device is missing.
                putString("device_id", subDevice?.did ?: "0")
            }

            // Starts SmartConfigActivity showing AddSubDeviceStepFragment. The bundle carries
            // branch 1, the first step and the whole config under the keys that BundleUtils
            // writes.
            val starter = QMUIFragmentActivity.intentOf(
                appContext,
                SmartConfigActivity::class.java,
                AddSubDeviceStepFragment::class.java,
                bundle
            )
            startActivity(starter)
        }
    }

    override fun refreshDevice() = updateView()

    /**
     * Redraws the whole screen from Business data. If either the main device or the sub-device can
     * no longer be found, for example after a delete, it finishes the host activity and returns
     * before touching any view.
     */
    fun updateView() {
        Logger.logError(logTag, "updateView")

        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }

        subDevice = Business.getSubDevice(mid, address)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }

        tvName.text = subDevice?.displayName
        tvDeviceId.text = subDevice?.did

        val modelString = subDevice?.displayModel
        tvDeviceModel.text = if (modelString != null && modelString.isEmpty()) subDevice?.model else modelString
        tvDeviceAddress.text = subDevice?.addr.toString()

        // Linked controller and relay communication
        val findMainDevice = Business.getMainDevice(mid)
        if (findMainDevice != null) {
            // Lists the controllers linked to this sub-device's address. An empty list clears
            // hasController, hides the chevron and the relay row, and shows the "none" text in its
            // place.
            val controllerByLinked = Business.getControllerByLinked(findMainDevice, address)
            if (controllerByLinked.isNotEmpty()) {
                synchronized(lock) {
                    hasController = true
                    tvControllerName.text = ""
                    ivChevron4.visibility = View.VISIBLE

                    // Relay communication is offered only when a linked controller supports it
                    val hasRelayComm = controllerByLinked.any {
                        it.pcode == ProductModel.RELAY_CONTROLLER_1.pCode || it.pcode == ProductModel.RELAY_CONTROLLER_2.pCode ||
                                it.pcode == ProductModel.RELAY_CONTROLLER_3.pCode || it.pcode == ProductModel.RELAY_CONTROLLER_4.pCode ||
                                it.pcode == ProductModel.RELAY_CONTROLLER_5.pCode
                    }
                    if (hasRelayComm) rlRelayComm.visibility = View.VISIBLE else rlRelayComm.visibility = View.GONE
                }
            } else {
                synchronized(lock) {
                    hasController = false
                    tvControllerName.text = StringResources.lookup.getText(StringKey.DEVICE_BAT_NONE)
                    ivChevron4.visibility = View.GONE
                    rlRelayComm.visibility = View.GONE
                }
            }
        }

        // The box is checked for any value other than exactly "00". For example, "01" and even a
        // null relayCommParam show it as checked.
        cbRelayComm.isChecked = subDevice?.let { it.relayCommParam != "00" } ?: false

        // Soil type row only for sensors that support it
        if (subDevice?.supportSensorSoilType == true) llSoilType.visibility = View.VISIBLE else llSoilType.visibility = View.GONE

        val subModelCode = subDevice?.modelCode
        // The correction row is only ever hidden here, for these two model codes; updateView never
        // makes it visible again.
        if (subModelCode == ProductModel.NO_CORRECTION_SENSOR_1.modelCode || subModelCode == ProductModel.NO_CORRECTION_SENSOR_2.modelCode) {
            rlCorrection.visibility = View.GONE
        }

        // Status and Signal strengths
        val mainPanel = Business.getMainDevicePanel(Business.getDeviceList(), mid)
        // devicePanel is fetched again on every refresh.
        devicePanel = Business.getSubDevicePanel(Business.getDeviceList(), mid, address, 1, 0)
        val currentPanel = devicePanel

        // Live values are shown only when both the sub-device panel and the main device panel
        // report isTakeOn. Otherwise the signal reads "--dBm".
        if (currentPanel?.isTakeOn == true && mainPanel?.isTakeOn == true) {
            // When isDpStatus is true the panel's rssi is used as it is; otherwise it goes through
            // ExceptionUtil.convertRssi first.
            val rssiValue = if (currentPanel.isDpStatus) currentPanel.rssi else ExceptionUtil.convertRssi(currentPanel.rssi)
            ivRssi.setSignalStrength(rssiValue, SignalType.RF)

            val join = currentPanel.rssi2
            // A second reading is appended after a slash. For example, rssiValue -70 with rssi2
            // "-65" gives "-70/-65dBm", and an empty rssi2 gives "-70dBm".
            val rssi2Str = if (join.isNotEmpty()) "/$join" else ""
            tvRssi.text = "$rssiValue$rssi2Str" + "dBm"

            // Battery codes 1, 2 and 3 pick the full, low and no-battery images; 0 and any other
            // value clear the image.
            when (currentPanel.bat) {
                0 -> ivBat.setImageDrawable(null)
                1 -> ivBat.setImageResource(R.mipmap.img_full_battery)
                2 -> ivBat.setImageResource(R.mipmap.img_low_battery)
                3 -> ivBat.setImageResource(R.mipmap.img_no_battery)
                else -> ivBat.setImageDrawable(null)
            }
        } else {
            ivRssi.setSignalStrength(null as Int?, SignalType.RF)
            tvRssi.text = "--dBm"
            // When the panel is not live, only the no-battery state is still shown.
            if (currentPanel?.bat == 3) {
                ivBat.setImageResource(R.mipmap.img_no_battery)
            } else {
                ivBat.setImageDrawable(null)
            }
        }

        tvFirmwareVer.text = subDevice?.softVer

        // The same permission rule as the click handlers. Without it, the delete button and
        // chevrons 1 to 3 become INVISIBLE, so they keep their space, and the relay checkbox is
        // disabled. The early return skips the lines below that would turn them back on.
        if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
            btnDelete.visibility = View.INVISIBLE
            ivChevron1.visibility = View.INVISIBLE
            ivChevron2.visibility = View.INVISIBLE
            ivChevron3.visibility = View.INVISIBLE
            cbRelayComm.isEnabled = false
            return
        }

        btnDelete.visibility = View.VISIBLE
        ivChevron1.visibility = View.VISIBLE
        ivChevron2.visibility = View.VISIBLE
        ivChevron3.visibility = View.VISIBLE
        cbRelayComm.isEnabled = true
    }
}
