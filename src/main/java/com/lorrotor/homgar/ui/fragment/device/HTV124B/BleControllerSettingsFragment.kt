/*
 * Settings screen for one BLE sub-device controller with up to four ports, selected by the MID and
 * addr arguments. onCreate loads the stored sub-device as subDevice and keeps a working copy in
 * editSubDevice. Row taps, gated by canOperate, open edit dialogs or child screens, whose results
 * arrive as EventBus messages that dealEventMsg writes into editSubDevice. refreshPortViews
 * redraws every row from editSubDevice, at once when the fragment is resumed and otherwise on the
 * next onResume through needsRefresh. Leaving compares name, portDescribe and param of the two
 * copies, then pops, asks discard or save, or sends the update through the presenter, and
 * initViews must bind the lateinit views before initListeners, onResume or refreshPortViews touch
 * them.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.activity.ReactViewUtils
import androidx.core.os.bundleOf
import app.ui.ClickBinder
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.addDevice.addSubDevice.AddChildBleDeviceGuideFragment
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.BindingSoilSensorFragment
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerStyleFragment
import com.lorrotor.homgar.ui.fragment.device.StartWateringHumidityFragment
import com.lorrotor.homgar.ui.fragment.device.StopWateringHumidityFragment
import com.lorrotor.homgar.ui.fragment.device.WaterCorrectionFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import app.text.TextManager
import app.text.Logger
import text.StringKey
import contract.BleTiControllerView
import app.dialog.DurationPickerDialog
import app.util.DensityUtils
import app.dialog.MiscUtils
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt
import model.DeviceModels
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.runOnUiThread
import presenter.BleTiControllerPresenter
import theme.ThemeColors
import com.lorrotor.homgar.utils.ToastUtils

class BleControllerSettingsFragment : BaseMvpFragment<BleTiControllerPresenter>(), BleTiControllerView {

    /**
     * Both helpers work only through the fragment passed in, reading its mid, addr, mainDevice,
     * mPresenter and the two sub-device copies.
     */
    companion object {

        /**
         * Permission and reachability gate used by the name, customization, displacement and
         * per-port rows. It returns true only when the current home has owner 1 or rightCode 1 and
         * the main device is usable. For modelCode 0 a sub-device panel must be found and report
         * isTakeOn, and for any other modelCode enabled must equal 1. Example: rightCode 1,
         * modelCode 3 and enabled 0 show the gateway-disabled hint and return false; owner 0 with
         * rightCode 0 returns false without any toast.
         */
        fun canOperate(fragment: BleControllerSettingsFragment): Boolean {
            if (Business.mHome?.owner == 1 ||
                Business.mHome?.rightCode == 1
            ) {
                // A null mainDevice ends the check with false and no toast, before either
                // modelCode branch runs.
                val mainDevice = fragment.mainDevice ?: return false
                if (mainDevice.modelCode == 0) {
                    // For modelCode 0 the panel for this mid and addr is looked up in
                    // Business.deviceList; a null result is treated the same as a panel whose
                    // isTakeOn is false.
                    val subDevicePanel = Business.getSubDevicePanel(
                        Business.deviceList,
                        fragment.mid,
                        fragment.addr,
                        1,
                        0
                    )
                    if (subDevicePanel == null || !subDevicePanel.isTakeOn) {
                        val hint = TextManager.TextLookup.getText(StringKey.DEVICE_OFFLINE)
                        // The toast appears only while the app reports at least one activity and
                        // the hint text is non-empty; the method returns false either way.
                        if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                            // The previous toast kept in ToastUtils.toast is cancelled and
                            // replaced, so quick repeated taps swap the message instead of queuing
                            // several toasts.
                            ToastUtils.toast?.cancel()
                            val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                            ToastUtils.toast = toast
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            ToastUtils.toast?.show()
                        }
                        return false
                    }
                } else if (mainDevice.enabled != 1) {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastUtils.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastUtils.toast = toast
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        ToastUtils.toast?.show()
                    }
                    return false
                }
                return true
            }
            // Users who are neither owner nor rightCode 1 get false with no feedback; initViews
            // also hides the chevrons, save and delete buttons for them.
            return false
        }
        
        /**
         * Sends the edited copy to the presenter or leaves the screen. When the three fields
         * differ but exactly one of editSubDevice and subDevice is null, neither branch runs and
         * the call does nothing. Example: with both null every comparison is null == null, so
         * popBackStack() runs.
         */
        fun saveChanges(fragment: BleControllerSettingsFragment) {
            // Only name, portDescribe and param count as unsaved changes. When all three match the
            // baseline, nothing is sent to the presenter and popBackStack() is called instead.
            if (fragment.editSubDevice?.name == fragment.subDevice?.name &&  
                fragment.editSubDevice?.portDescribe == fragment.subDevice?.portDescribe &&  
                fragment.editSubDevice?.param == fragment.subDevice?.param) {  
                fragment.popBackStack()  
            } else if (fragment.editSubDevice != null && fragment.subDevice != null) {  
                // The update runs through the presenter, and its Disposable is kept in
                // mDisposable. onUpdateSuccess calls popBackStack() only after the presenter reports
                // success.
                fragment.mDisposable = fragment.mPresenter.updateSubDevice(  
                    Business.mHome?.hid ?: "",  
                    fragment.mainDevice?.iotId ?: "",  
                    fragment.editSubDevice!!,  
                    fragment.subDevice!!  
                )  
            }
        }
    }

    /**
     * Device id read from the "MID" argument in onCreate; every Business lookup on this screen and
     * every child-screen bundle uses it.
     */
    var mid = ""
    /**
     * Sub-device address from the "addr" argument, -1 when absent; together with mid it selects
     * subDevice in onCreate and in the UPDATE_DEVICE_STYLE handler.
     */
    var addr = -1
    /**
     * Starts true so the first onResume draws the port rows; dealEventMsg sets it when an edit
     * arrives while the fragment is not resumed, and refreshPortViews clears it.
     */
    var needsRefresh = true
    /**
     * Baseline sub-device as loaded from Business; the unsaved-change checks compare editSubDevice
     * against it, and saveChanges passes both to the presenter.
     */
    var subDevice: SubDevice? = null
    /**
     * Working copy that receives every edit; refreshPortViews draws all rows from it, not from
     * subDevice.
     */
    var editSubDevice: SubDevice? = null
    /**
     * Main device for mid, re-read on every onResume and on UPDATE_HOME_FRAGMENT; its modelCode
     * picks the checks in canOperate, the displacement type and whether a BLE delete event is
     * posted.
     */
    var mainDevice: MainDevice? = null

    /**
     * These lateinit views are assigned only in initViews; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var btnDelete: ImageButton
    private lateinit var btnSave: ImageButton
    private lateinit var btnBack: ImageButton
    private lateinit var imgChevron1: ImageView
    private lateinit var imgChevron2: ImageView
    private lateinit var imgChevron3: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvNameTitle: TextView
    private lateinit var tvInfo: TextView
    private lateinit var tvDisplacement: TextView
    private lateinit var tvName: TextView
    private lateinit var tvCustomization: TextView
    private lateinit var rlName: RelativeLayout
    private lateinit var rlCustomization: RelativeLayout
    private lateinit var rlInfo: RelativeLayout
    private lateinit var rlDisplacement: RelativeLayout
    /**
     * Port 1 views. Each port container holds rows with the same ids, so these are found inside
     * portView1 and the numeric suffix tells which container they came from.
     */
    private lateinit var portView1: LinearLayout
    private lateinit var tvDesc1: TextView
    private lateinit var tvDuration1: TextView
    private lateinit var tvStation1: TextView
    private lateinit var tvMistMode1: TextView
    private lateinit var tvSoilHygr1: TextView // 土壤湿度_1
    private lateinit var tvStopIrrHum1: TextView
    private lateinit var tvStartIrrHum1: TextView
    private lateinit var rlDesc1: RelativeLayout
    private lateinit var rlMistMode1: RelativeLayout
    private lateinit var rlDuration1: RelativeLayout
    private lateinit var rlSoilHygr1: RelativeLayout
    private lateinit var rlStopIrrHum1: RelativeLayout
    private lateinit var rlStartIrrHum1: RelativeLayout
    private lateinit var rlWaterCorrection1: RelativeLayout
    private lateinit var tvDesc1Title: TextView
    private lateinit var tvMistMode1Title: TextView
    private lateinit var tvDuration1Title: TextView
    private lateinit var tvSoilHygr1Title: TextView
    private lateinit var tvStopIrrHum1Title: TextView
    private lateinit var tvStartIrrHum1Title: TextView
    private lateinit var tvWaterCorrection1Title: TextView
    private lateinit var port1Chevron1: ImageView
    private lateinit var port1Chevron2: ImageView
    private lateinit var port1Chevron3: ImageView
    private lateinit var port1Chevron4: ImageView
    private lateinit var port1Chevron5: ImageView
    private lateinit var port1Chevron6: ImageView
    private lateinit var port1Chevron7: ImageView
    /**
     * Port 2 views mirror port 1, are found inside portView2 and have their own click handlers in
     * initListeners.
     */
    private lateinit var portView2: LinearLayout
    private lateinit var tvDesc2: TextView
    private lateinit var tvDuration2: TextView
    private lateinit var tvStation2: TextView
    private lateinit var tvMistMode2: TextView
    private lateinit var tvSoilHygr2: TextView
    private lateinit var tvStopIrrHum2: TextView
    private lateinit var tvStartIrrHum2: TextView
    private lateinit var rlDesc2: RelativeLayout
    private lateinit var rlMistMode2: RelativeLayout
    private lateinit var rlDuration2: RelativeLayout
    private lateinit var rlSoilHygr2: RelativeLayout
    private lateinit var rlStopIrrHum2: RelativeLayout
    private lateinit var rlStartIrrHum2: RelativeLayout
    private lateinit var rlWaterCorrection2: RelativeLayout
    private lateinit var tvDesc2Title: TextView
    private lateinit var tvMistMode2Title: TextView
    private lateinit var tvDuration2Title: TextView
    private lateinit var tvSoilHygr2Title: TextView
    private lateinit var tvStopIrrHum2Title: TextView
    private lateinit var tvStartIrrHum2Title: TextView
    private lateinit var tvWaterCorrection2Title: TextView
    private lateinit var port2Chevron1: ImageView
    private lateinit var port2Chevron2: ImageView
    private lateinit var port2Chevron3: ImageView
    private lateinit var port2Chevron4: ImageView
    private lateinit var port2Chevron5: ImageView
    private lateinit var port2Chevron6: ImageView
    private lateinit var port2Chevron7: ImageView
    /**
     * For ports 3 and 4 only the stop and start humidity rows are bound as layouts, for
     * refreshPortViews to show or hide.
     */
    private lateinit var portView3: LinearLayout
    private lateinit var tvDesc3: TextView
    private lateinit var tvDuration3: TextView
    private lateinit var tvStation3: TextView
    private lateinit var tvMistMode3: TextView
    private lateinit var tvSoilHygr3: TextView
    private lateinit var tvStopIrrHum3: TextView
    private lateinit var tvStartIrrHum3: TextView
    private lateinit var rlStopIrrHum3: RelativeLayout
    private lateinit var rlStartIrrHum3: RelativeLayout
    private lateinit var tvDesc3Title: TextView
    private lateinit var tvMistMode3Title: TextView
    private lateinit var tvDuration3Title: TextView
    private lateinit var tvSoilHygr3Title: TextView
    private lateinit var tvStopIrrHum3Title: TextView
    private lateinit var tvStartIrrHum3Title: TextView
    private lateinit var tvWaterCorrection3Title: TextView
    private lateinit var port3Chevron1: ImageView
    private lateinit var port3Chevron2: ImageView
    private lateinit var port3Chevron3: ImageView
    private lateinit var port3Chevron4: ImageView
    private lateinit var port3Chevron5: ImageView
    private lateinit var port3Chevron6: ImageView
    private lateinit var port3Chevron7: ImageView
    private lateinit var portView4: LinearLayout
    private lateinit var tvDesc4: TextView
    private lateinit var tvDuration4: TextView
    private lateinit var tvStation4: TextView
    private lateinit var tvMistMode4: TextView
    private lateinit var tvSoilHygr4: TextView
    private lateinit var tvStopIrrHum4: TextView
    private lateinit var tvStartIrrHum4: TextView
    private lateinit var rlStopIrrHum4: RelativeLayout
    private lateinit var rlStartIrrHum4: RelativeLayout
    private lateinit var tvDesc4Title: TextView
    private lateinit var tvMistMode4Title: TextView
    private lateinit var tvDuration4Title: TextView
    private lateinit var tvSoilHygr4Title: TextView
    private lateinit var tvStopIrrHum4Title: TextView
    private lateinit var tvStartIrrHum4Title: TextView
    private lateinit var tvWaterCorrection4Title: TextView

    /**
     * Seven chevrons per port are switched together with the three header chevrons in initViews
     * according to the user's rights.
     */
    private lateinit var port4Chevron1: ImageView
    private lateinit var port4Chevron2: ImageView
    private lateinit var port4Chevron3: ImageView
    private lateinit var port4Chevron4: ImageView
    private lateinit var port4Chevron5: ImageView
    private lateinit var port4Chevron6: ImageView
    private lateinit var port4Chevron7: ImageView

    /**
     * Attaches every click handler; it reads the lateinit views, so it has to run after initViews
     * has bound them.
     */
    override fun initListeners() {
        ClickBinder.bindClick(btnBack) {
            // With no changes the screen calls popBackStack() directly. With changes, the dialog offers
            // discard and save through DiscardListener and SaveListener.
            if (editSubDevice?.name == subDevice?.name &&
                editSubDevice?.portDescribe == subDevice?.portDescribe &&
                editSubDevice?.param == subDevice?.param
            ) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(mContext)
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.SAVE_HINT, builder)
                builder.setNegativeButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT), DiscardListener(this));
                builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT), SaveListener(this));
                builder.create().show()
            }
        }
        // Save is not gated by canOperate; only the visibility set in initViews keeps it from
        // users without owner or rightCode 1.
        ClickBinder.bindClick(btnSave) {
            saveChanges(this)
        }
        // Rename row: the edit dialog starts from editSubDevice's current name, or an empty field
        // when editSubDevice is null, and confirms through NameListener.
        ClickBinder.bindClick(rlName) {
            if (canOperate(this)) {
                val builder = EditDialog.DialogBuilder(mContext)
                builder.dialog.tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
                builder.setEditHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
                builder.setAllowedChars()
                builder.setEditText(editSubDevice?.name ?: "")
                builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), NameListener(this))
                builder.dialog.show()
            }
        }
        // Customization opens ControllerStyleFragment with MID and addr; dealEventMsg handles
        // UPDATE_DEVICE_STYLE by copying the stored style into both copies.
        ClickBinder.bindClick(rlCustomization) {
            if (canOperate(this)) {
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putInt("addr", addr)
                startFragment(ControllerStyleFragment().apply { arguments = bundle })
            }
        }
        // The information screen opens with no canOperate check, so it stays reachable for users
        // without edit rights and for offline or disabled devices.
        ClickBinder.bindClick(rlInfo) {
            startFragment(BleControllerInformationFragment().apply {
                arguments = bundleOf(
                    "MID" to mid,
                    "addr" to addr
                )
            })
        }
        // Displacement guide: the model is found from the sub-device's modelCode, 0 when subDevice
        // is null, and type is 3 only when the main device's modelCode is 0. Example: main
        // modelCode 5, or a null mainDevice, gives type 4.
        ClickBinder.bindClick(rlDisplacement) {
            if (canOperate(this)) {
                val pcode = subDevice?.modelCode ?: 0
                val deviceInfo = GlobalModelUtils.findModelByModelCode(pcode)
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putParcelable("data", deviceInfo)
                bundle.putString("device_id", subDevice?.did)
                if (mainDevice?.modelCode == 0) {  
                    bundle.putInt("type", 3)  
                } else {  
                    bundle.putInt("type", 4)  
                }
                startFragment(AddChildBleDeviceGuideFragment().apply { arguments = bundle })
            }
        }
        // Port 1 description: the dialog is seeded with the port's current description from
        // editSubDevice and rejects the '|' character; nothing opens when editSubDevice is null.
        ClickBinder.bindClick(rlDesc1) {
            if (canOperate(this)) {
                editSubDevice?.let {
                    val builder = EditDialog.DialogBuilder(mContext)
                    builder.dialog.tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION)
                    builder.setEditHint(TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION_INPUT_HINT))
                    builder.setEditText(it.getDescByPort(1))
                    builder.setForbiddenChar('|')
                    builder.setPositiveButton(
                        TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        Port1DescListener(it, this)
                    )
                    builder.dialog.show()
                }
            }
        }
        // The mist mode screen receives the port's raw parameter string plus MID and addr;
        // dealEventMsg applies UPDATE_MIST_PARAM and SET_MIST_PARAM messages to the port named in
        // data3.
        ClickBinder.bindClick(rlMistMode1) {
            if (canOperate(this)) {
                editSubDevice?.let {
                    val bundle = Bundle()
                    bundle.putString("data", it.getPortParamByPort(1))
                    bundle.putInt("port", 1)
                    bundle.putString("MID",mid)
                    bundle.putInt("addr", addr)
                    startFragment(BleMistModeSettingsFragment().apply {
                        arguments = bundle
                    })
                }
            }
        }
        ClickBinder.bindClick(rlDuration1) {
            if (canOperate(this)) {
                editSubDevice?.let {
                    // The port's parameter string is parsed together with the sub-device and port
                    // number; the picker starts from the parsed duration, or 600 when parsing
                    // yields null.
                    val param = ControllerPortParam.getBlePortParam(it.getPortParamByPort(1), it, 1)
                    val builder = DurationPickerDialog(mContext, param?.duration ?: 600)
                    builder.show(Port1DurationListener(param, it, this))
                }
            }
        }
        // Soil sensor binding for port 1 passes MID, addr, port 1, type 0 and the sub-device did;
        // "data" is added only when the port has a non-zero soilDevice that Business can resolve
        // for this mid.
        ClickBinder.bindClick(rlSoilHygr1) {  
            if (canOperate(this)) {  
                editSubDevice?.let { subDevice ->  
                    val bundle = Bundle()  
                    bundle.putString("MID", mid)  
                    bundle.putInt("addr", addr)  
                    bundle.putInt("port", 1)  
                    bundle.putInt("type", 0)  
                    bundle.putString("device_id", subDevice.did)  
                    var param = ControllerPortParam.getBlePortParam(  
                        subDevice.getPortParamByPort(1),  
                        subDevice,  
                        1  
                    )  
                    // Without a parsed parameter a new default ControllerPortParam is used, so the
                    // soilDevice check below reads its default value.
                    if (param == null) {  
                        param = ControllerPortParam()  
                    }  
                    // soilDevice 0 means no sensor on the port, as refreshPortViews also treats
                    // it; "data" carries the found sensor's addr as an Int.
                    if (param.soilDevice != 0) {  
                        val soilDevice = Business.getSubDevice(mid, param.soilDevice)  
                        soilDevice?.let {  
                            bundle.putInt("data", it.addr)  
                        }  
                    }  
                    // this model also passes the sensor bound to the other port
                    if (subDevice.pcode == DeviceModels.sharedSensorModel.pcode) {   
                        var param2 = ControllerPortParam.getBlePortParam(  
                            subDevice.getPortParamByPort(2),  
                            subDevice,  
                            2  
                        )  
                        if (param2 == null) {  
                            param2 = ControllerPortParam()  
                        }  
                        if (param2.soilDevice != 0) {  
                            val soilDevice2 = Business.getSubDevice(mid, param2.soilDevice)  
                            soilDevice2?.let {  
                                // The other port's sensor addr goes under "temp_bound_sensors" as
                                // a String, unlike "data", which is an Int.
                                bundle.putString("temp_bound_sensors", it.addr.toString())  
                            }  
                        }  
                    }  
                    startFragment(BindingSoilSensorFragment.newInstance(bundle))  
                }  
            }  
        }
        // Stop-irrigation humidity for port 1 opens even when editSubDevice is null, using a
        // default parameter. "data" is sent only for a non-zero breakHumidityValue, and
        // dealEventMsg takes the result from an UPDATE_STOP_HUM message carrying humidity and
        // port.
        ClickBinder.bindClick(rlStopIrrHum1) {
            if (canOperate(this)) {
                val bundle = Bundle()
                bundle.putString("target", TAG)
                bundle.putInt("port", 1)
                var param = editSubDevice?.let {
                    ControllerPortParam.getBlePortParam(
                        it.getPortParamByPort(1) ?: "",
                        it,
                        1
                    )
                }
                param = param ?: ControllerPortParam()
                if (param.breakHumidityValue != 0) {
                    bundle.putInt("data", param.breakHumidityValue)
                }
                startFragment(StopWateringHumidityFragment().apply {
                    arguments = bundle
                })
            }
        }
        // Start-irrigation humidity sends the port's low-humidity string, or "" when editSubDevice
        // is null; the UPDATE_START_HUM handler compares the returned string with the stored one
        // before writing.
        ClickBinder.bindClick(rlStartIrrHum1) {
            if (canOperate(this)) {  
                val start_humidity = editSubDevice?.getLowHumidityIrrByPort(1) ?: ""  
                
                startFragment(StartWateringHumidityFragment().apply {  
                    arguments = bundleOf(  
                        "port" to 1,  
                        "data" to start_humidity,  
                        "MID" to mid,  
                        "addr" to addr  
                    )  
                })  
            }  
        }
        // Water correction sends the port's correctionFactor and pressureFactor, taken from a
        // default parameter when editSubDevice is null; UPDATE_WATER_CORRECTION writes both back
        // for the port.
        ClickBinder.bindClick(rlWaterCorrection1) {
            if (canOperate(this)) {
                val bundle = bundleOf("port" to 1)
                var param = editSubDevice?.let {
                    ControllerPortParam.getBlePortParam(
                        it.getPortParamByPort(1) ?: "",
                        it,
                        1
                    )
                }
                param = param ?: ControllerPortParam()
                bundle.putInt("waterCorrection", param.correctionFactor)
                bundle.putInt("waterPressure", param.pressureFactor)
                startFragment(WaterCorrectionFragment().apply {
                    arguments = bundle
                })
            }
        }
        // Port 2 rows repeat the port 1 handlers with port number 2; this description listener is
        // built from the fragment alone.
        ClickBinder.bindClick(rlDesc2) {
            if (canOperate(this)) {
                editSubDevice?.let {
                    val builder = EditDialog.DialogBuilder(mContext)
                    builder.dialog.tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION)
                    builder.setEditHint(TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION_INPUT_HINT))
                    builder.setEditText(it.getDescByPort(2))
                    builder.setForbiddenChar('|')
                    builder.setPositiveButton(
                        TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        Port2DescListener(this)
                    )
                    builder.dialog.show()
                }
            }
        }
        ClickBinder.bindClick(rlMistMode2) {
            if (canOperate(this)) {
                editSubDevice?.let {
                    val bundle = Bundle()
                    bundle.putString("data", it.getPortParamByPort(2))
                    bundle.putInt("port", 2)
                    bundle.putString("MID",mid)
                    bundle.putInt("addr", addr)
                    startFragment(BleMistModeSettingsFragment().apply {
                        arguments = bundle
                    })
                }
            }
        }
        // Same duration rule as port 1: the parsed duration of port 2, or 600 when it cannot be
        // parsed.
        ClickBinder.bindClick(rlDuration2) {
            if (canOperate(this)) {
                editSubDevice?.let {
                    val param = ControllerPortParam.getBlePortParam(it.getPortParamByPort(2), it, 2)
                    val builder = DurationPickerDialog(mContext, param?.duration ?: 600)
                    builder.show(Port2DurationListener(param, it, this))
                }
            }
        }
        // Same bundle as the port 1 binding with port 2; the soilDevice lookup reads port 2's
        // parameter.
        ClickBinder.bindClick(rlSoilHygr2) {  
            if (canOperate(this)) {  
                editSubDevice?.let { subDevice ->  
                    val bundle = Bundle()  
                    bundle.putString("MID", mid)  
                    bundle.putInt("addr", addr)  
                    bundle.putInt("port", 2)  
                    bundle.putInt("type", 0)  
                    bundle.putString("device_id", subDevice.did)  
                    var param = ControllerPortParam.getBlePortParam(  
                        subDevice.getPortParamByPort(2),  
                        subDevice,  
                        2  
                    )  
                    if (param == null) {  
                        param = ControllerPortParam()  
                    }  
                    if (param.soilDevice != 0) {  
                        val soilDevice = Business.getSubDevice(mid, param.soilDevice)  
                        soilDevice?.let {  
                            bundle.putInt("data", it.addr)  
                        }  
                    }  
                    // this model also passes the sensor bound to the other port
                    if (subDevice.pcode == DeviceModels.sharedSensorModel.pcode) {   
                        var param2 = ControllerPortParam.getBlePortParam(  
                            subDevice.getPortParamByPort(1),  
                            subDevice,  
                            1  
                        )  
                        if (param2 == null) {  
                            param2 = ControllerPortParam()  
                        }  
                        if (param2.soilDevice != 0) {  
                            val soilDevice2 = Business.getSubDevice(mid, param2.soilDevice)  
                            soilDevice2?.let {  
                                bundle.putString("temp_bound_sensors", it.addr.toString())  
                            }  
                        }  
                    }  
                    startFragment(BindingSoilSensorFragment.newInstance(bundle))  
                }  
            }  
        }
        // Unlike the port 1 handler, this one opens nothing when editSubDevice is null.
        ClickBinder.bindClick(rlStopIrrHum2) {
            if (canOperate(this)) {
                editSubDevice?.let {
                    val bundle = Bundle()
                    bundle.putString("target", TAG)
                    bundle.putInt("port", 2)
                    var param = ControllerPortParam.getBlePortParam(it.getPortParamByPort(2), it, 2)
                    param = param ?: ControllerPortParam()
                    if (param.breakHumidityValue != 0) {
                        bundle.putInt("data", param.breakHumidityValue)
                    }
                    startFragment(StopWateringHumidityFragment().apply {
                        arguments = bundle
                    })
                }
            }
        }
        ClickBinder.bindClick(rlStartIrrHum2) {
            if (canOperate(this)) {  
                val start_humidity = editSubDevice?.getLowHumidityIrrByPort(2) ?: ""  
                
                startFragment(StartWateringHumidityFragment().apply {  
                    arguments = bundleOf(  
                        "port" to 2,  
                        "data" to start_humidity,  
                        "MID" to mid,  
                        "addr" to addr  
                    )  
                })  
            }  
        }
        // Like the port 2 stop humidity row, this opens only when editSubDevice is non-null.
        ClickBinder.bindClick(rlWaterCorrection2) {
            if (canOperate(this)) {
                editSubDevice?.let {
                    val bundle = bundleOf("port" to 2)
                    var param = ControllerPortParam.getBlePortParam(it.getPortParamByPort(2), it, 2)
                    param = param ?: ControllerPortParam()
                    bundle.putInt("waterCorrection", param.correctionFactor)
                    bundle.putInt("waterPressure", param.pressureFactor)
                    startFragment(WaterCorrectionFragment().apply {
                        arguments = bundle
                    })
                }
            }
        }
        // Delete checks only owner or rightCode 1, not canOperate, so it is offered for offline or
        // disabled devices too; onDeleteResult handles the delete result.
        ClickBinder.bindClick(btnDelete) {
            if (Business.mHome?.owner == 1 ||
                Business.mHome?.rightCode == 1) {
                val builder = HintDialog.DialogBuilder(mContext)
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DEL_DEVICE_HINT, builder)
                builder.setPositiveButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    DeleteListener(this)
                )
                builder.create().show()
            }
        }
    }

    /**
     * Creates the presenter and binds every view. Per-port fields come from inside each portView
     * by the shared row ids, so each container in the layout must carry the same child ids;
     * mPresenter.mView is set later in onResume.
     */
    override fun initViews() {
        mPresenter = BleTiControllerPresenter()
        btnDelete = requireView().findViewById(R.id.btnDelete)
        btnSave = requireView().findViewById(R.id.btnSave)
        btnBack = requireView().findViewById(R.id.btnBack)
        imgChevron1 = requireView().findViewById(R.id.imgChevron1)
        imgChevron2 = requireView().findViewById(R.id.imgChevron2)
        imgChevron3 = requireView().findViewById(R.id.imgChevron3)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
        tvInfo = requireView().findViewById(R.id.tvInfo)
        tvDisplacement = requireView().findViewById(R.id.tvDisplacement)
        tvName = requireView().findViewById(R.id.tvName)
        tvCustomization = requireView().findViewById(R.id.tvCustomization)
        rlName = requireView().findViewById(R.id.rlName)
        rlCustomization = requireView().findViewById(R.id.rlCustomization)
        rlInfo = requireView().findViewById(R.id.rlInfo)
        rlDisplacement = requireView().findViewById(R.id.rlDisplacement)

        portView1 = requireView().findViewById(R.id.portView1)
        rlDesc1 = portView1.findViewById(R.id.rlDesc)
        rlMistMode1 = portView1.findViewById(R.id.rlMistMode)
        rlDuration1 = portView1.findViewById(R.id.rlDuration)
        rlSoilHygr1 = portView1.findViewById(R.id.rlSoilHygr)
        rlStopIrrHum1 = portView1.findViewById(R.id.rlStopIrrHum)
        rlStartIrrHum1 = portView1.findViewById(R.id.rlStartIrrHum)
        rlWaterCorrection1 = portView1.findViewById(R.id.rlWaterCorrection)
        tvDesc1 = portView1.findViewById(R.id.tvDesc)
        tvDuration1 = portView1.findViewById(R.id.tvDuration)
        tvStation1 = portView1.findViewById(R.id.tvStation)
        tvMistMode1 = portView1.findViewById(R.id.tvMistMode)
        tvSoilHygr1 = portView1.findViewById(R.id.tvSoilHygr)
        tvWaterCorrection1Title = portView1.findViewById(R.id.tvWaterCorrectionTitle)
        tvStopIrrHum1 = portView1.findViewById(R.id.tvStopIrrHum)
        tvStartIrrHum1 = portView1.findViewById(R.id.tvStartIrrHum)
        tvDesc1Title = portView1.findViewById(R.id.tvDescTitle)
        tvMistMode1Title = portView1.findViewById(R.id.tvMistModeTitle)
        tvDuration1Title = portView1.findViewById(R.id.tvDurationTitle)
        tvSoilHygr1Title = portView1.findViewById(R.id.tvSoilHygrTitle)
        tvStopIrrHum1Title = portView1.findViewById(R.id.tvStopIrrHumTitle)
        tvStartIrrHum1Title = portView1.findViewById(R.id.tvStartIrrHumTitle)
        
        portView2 = requireView().findViewById(R.id.portView2)
        rlDesc2 = portView2.findViewById(R.id.rlDesc)
        rlMistMode2 = portView2.findViewById(R.id.rlMistMode)
        rlDuration2 = portView2.findViewById(R.id.rlDuration)
        rlSoilHygr2 = portView2.findViewById(R.id.rlSoilHygr)
        rlStopIrrHum2 = portView2.findViewById(R.id.rlStopIrrHum)
        rlStartIrrHum2 = portView2.findViewById(R.id.rlStartIrrHum)
        rlWaterCorrection2 = portView2.findViewById(R.id.rlWaterCorrection)
        tvDesc2 = portView2.findViewById(R.id.tvDesc)
        tvDuration2 = portView2.findViewById(R.id.tvDuration)
        tvStation2 = portView2.findViewById(R.id.tvStation)
        tvMistMode2 = portView2.findViewById(R.id.tvMistMode)
        tvSoilHygr2 = portView2.findViewById(R.id.tvSoilHygr)
        tvWaterCorrection2Title = portView2.findViewById(R.id.tvWaterCorrectionTitle)
        tvStopIrrHum2 = portView2.findViewById(R.id.tvStopIrrHum)
        tvStartIrrHum2 = portView2.findViewById(R.id.tvStartIrrHum)
        tvDesc2Title = portView2.findViewById(R.id.tvDescTitle)
        tvMistMode2Title = portView2.findViewById(R.id.tvMistModeTitle)
        tvDuration2Title = portView2.findViewById(R.id.tvDurationTitle)
        tvSoilHygr2Title = portView2.findViewById(R.id.tvSoilHygrTitle)
        tvStopIrrHum2Title = portView2.findViewById(R.id.tvStopIrrHumTitle)
        tvStartIrrHum2Title = portView2.findViewById(R.id.tvStartIrrHumTitle)

        // Port 3 and 4 containers are searched only for their humidity rows and text views.
        portView3 = requireView().findViewById(R.id.portView3)
        rlStopIrrHum3 = portView3.findViewById(R.id.rlStopIrrHum)
        rlStartIrrHum3 = portView3.findViewById(R.id.rlStartIrrHum)
        tvDesc3 = portView3.findViewById(R.id.tvDesc)
        tvDuration3 = portView3.findViewById(R.id.tvDuration)
        tvStation3 = portView3.findViewById(R.id.tvStation)
        tvMistMode3 = portView3.findViewById(R.id.tvMistMode)
        tvSoilHygr3 = portView3.findViewById(R.id.tvSoilHygr)
        tvWaterCorrection3Title = portView3.findViewById(R.id.tvWaterCorrectionTitle)
        tvStopIrrHum3 = portView3.findViewById(R.id.tvStopIrrHum)
        tvStartIrrHum3 = portView3.findViewById(R.id.tvStartIrrHum)
        tvDesc3Title = portView3.findViewById(R.id.tvDescTitle)
        tvMistMode3Title = portView3.findViewById(R.id.tvMistModeTitle)
        tvDuration3Title = portView3.findViewById(R.id.tvDurationTitle)
        tvSoilHygr3Title = portView3.findViewById(R.id.tvSoilHygrTitle)
        tvStopIrrHum3Title = portView3.findViewById(R.id.tvStopIrrHumTitle)
        tvStartIrrHum3Title = portView3.findViewById(R.id.tvStartIrrHumTitle)

        portView4 = requireView().findViewById(R.id.portView4)
        rlStopIrrHum4 = portView4.findViewById(R.id.rlStopIrrHum)
        rlStartIrrHum4 = portView4.findViewById(R.id.rlStartIrrHum)
        tvDesc4 = portView4.findViewById(R.id.tvDesc)
        tvDuration4 = portView4.findViewById(R.id.tvDuration)
        tvStation4 = portView4.findViewById(R.id.tvStation)
        tvMistMode4 = portView4.findViewById(R.id.tvMistMode)
        tvSoilHygr4 = portView4.findViewById(R.id.tvSoilHygr)
        tvWaterCorrection4Title = portView4.findViewById(R.id.tvWaterCorrectionTitle)
        tvStopIrrHum4 = portView4.findViewById(R.id.tvStopIrrHum)
        tvStartIrrHum4 = portView4.findViewById(R.id.tvStartIrrHum)
        tvDesc4Title = portView4.findViewById(R.id.tvDescTitle)
        tvMistMode4Title = portView4.findViewById(R.id.tvMistModeTitle)
        tvDuration4Title = portView4.findViewById(R.id.tvDurationTitle)
        tvSoilHygr4Title = portView4.findViewById(R.id.tvSoilHygrTitle)
        tvStopIrrHum4Title = portView4.findViewById(R.id.tvStopIrrHumTitle)
        tvStartIrrHum4Title = portView4.findViewById(R.id.tvStartIrrHumTitle)

        port1Chevron1 = portView1.findViewById(R.id.ivChevron1)
        port1Chevron2 = portView1.findViewById(R.id.ivChevron2)
        port1Chevron3 = portView1.findViewById(R.id.ivChevron3)
        port1Chevron4 = portView1.findViewById(R.id.ivChevron4)
        port1Chevron5 = portView1.findViewById(R.id.ivChevron5)
        port1Chevron6 = portView1.findViewById(R.id.ivChevron6)
        port1Chevron7 = portView1.findViewById(R.id.ivChevron7)
        port2Chevron1 = portView2.findViewById(R.id.ivChevron1)
        port2Chevron2 = portView2.findViewById(R.id.ivChevron2)
        port2Chevron3 = portView2.findViewById(R.id.ivChevron3)
        port2Chevron4 = portView2.findViewById(R.id.ivChevron4)
        port2Chevron5 = portView2.findViewById(R.id.ivChevron5)
        port2Chevron6 = portView2.findViewById(R.id.ivChevron6)
        port2Chevron7 = portView2.findViewById(R.id.ivChevron7)
        port3Chevron1 = portView3.findViewById(R.id.ivChevron1)
        port3Chevron2 = portView3.findViewById(R.id.ivChevron2)
        port3Chevron3 = portView3.findViewById(R.id.ivChevron3)
        port3Chevron4 = portView3.findViewById(R.id.ivChevron4)
        port3Chevron5 = portView3.findViewById(R.id.ivChevron5)
        port3Chevron6 = portView3.findViewById(R.id.ivChevron6)
        port3Chevron7 = portView3.findViewById(R.id.ivChevron7)
        port4Chevron1 = portView4.findViewById(R.id.ivChevron1)
        port4Chevron2 = portView4.findViewById(R.id.ivChevron2)
        port4Chevron3 = portView4.findViewById(R.id.ivChevron3)
        port4Chevron4 = portView4.findViewById(R.id.ivChevron4)
        port4Chevron5 = portView4.findViewById(R.id.ivChevron5)
        port4Chevron6 = portView4.findViewById(R.id.ivChevron6)
        port4Chevron7 = portView4.findViewById(R.id.ivChevron7)
        // The delete icon is tinted with theme colour index 1 through SRC_IN, which paints the
        // icon's opaque pixels in that colour.
        val color = ThemeColors.getThemeColor(mContext, 1)
        btnDelete.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        // Users without owner 1 or rightCode 1 lose the delete and save buttons and every chevron.
        // INVISIBLE keeps their layout space, so rows keep their positions; the rows stay tappable
        // and canOperate refuses the edits.
        if (Business.mHome?.owner != 1 &&
            Business.mHome?.rightCode != 1
        ){
            btnDelete.visibility = View.INVISIBLE
            btnSave.visibility = View.INVISIBLE
            imgChevron1.visibility = View.INVISIBLE
            imgChevron2.visibility = View.INVISIBLE
            imgChevron3.visibility = View.INVISIBLE
            port1Chevron1.visibility = View.INVISIBLE
            port1Chevron2.visibility = View.INVISIBLE
            port1Chevron3.visibility = View.INVISIBLE
            port1Chevron4.visibility = View.INVISIBLE
            port1Chevron5.visibility = View.INVISIBLE
            port1Chevron6.visibility = View.INVISIBLE
            port1Chevron7.visibility = View.INVISIBLE
            port2Chevron1.visibility = View.INVISIBLE
            port2Chevron2.visibility = View.INVISIBLE
            port2Chevron2.visibility = View.INVISIBLE
            port2Chevron3.visibility = View.INVISIBLE
            port2Chevron4.visibility = View.INVISIBLE
            port2Chevron5.visibility = View.INVISIBLE
            port2Chevron6.visibility = View.INVISIBLE
            port2Chevron7.visibility = View.INVISIBLE
            port3Chevron1.visibility = View.INVISIBLE
            port3Chevron2.visibility = View.INVISIBLE
            port3Chevron3.visibility = View.INVISIBLE
            port3Chevron4.visibility = View.INVISIBLE
            port3Chevron5.visibility = View.INVISIBLE
            port3Chevron6.visibility = View.INVISIBLE
            port3Chevron7.visibility = View.INVISIBLE
            port4Chevron1.visibility = View.INVISIBLE
            port4Chevron2.visibility = View.INVISIBLE
            port4Chevron3.visibility = View.INVISIBLE
            port4Chevron4.visibility = View.INVISIBLE
            port4Chevron5.visibility = View.INVISIBLE
            port4Chevron6.visibility = View.INVISIBLE
            port4Chevron7.visibility = View.INVISIBLE
        } else {
            btnDelete.visibility = View.VISIBLE
            btnSave.visibility = View.VISIBLE
            imgChevron1.visibility = View.VISIBLE
            imgChevron2.visibility = View.VISIBLE
            imgChevron3.visibility = View.VISIBLE
            port1Chevron1.visibility = View.VISIBLE
            port1Chevron2.visibility = View.VISIBLE
            port1Chevron3.visibility = View.VISIBLE
            port1Chevron4.visibility = View.VISIBLE
            port1Chevron5.visibility = View.VISIBLE
            port1Chevron6.visibility = View.VISIBLE
            port1Chevron7.visibility = View.VISIBLE
            port2Chevron1.visibility = View.VISIBLE
            port2Chevron2.visibility = View.VISIBLE
            port2Chevron2.visibility = View.VISIBLE
            port2Chevron3.visibility = View.VISIBLE
            port2Chevron4.visibility = View.VISIBLE
            port2Chevron5.visibility = View.VISIBLE
            port2Chevron6.visibility = View.VISIBLE
            port2Chevron7.visibility = View.VISIBLE
            port3Chevron1.visibility = View.VISIBLE
            port3Chevron2.visibility = View.VISIBLE
            port3Chevron3.visibility = View.VISIBLE
            port3Chevron4.visibility = View.VISIBLE
            port3Chevron5.visibility = View.VISIBLE
            port3Chevron6.visibility = View.VISIBLE
            port3Chevron7.visibility = View.VISIBLE
            port4Chevron1.visibility = View.VISIBLE
            port4Chevron2.visibility = View.VISIBLE
            port4Chevron3.visibility = View.VISIBLE
            port4Chevron4.visibility = View.VISIBLE
            port4Chevron5.visibility = View.VISIBLE
            port4Chevron6.visibility = View.VISIBLE
            port4Chevron7.visibility = View.VISIBLE
        }
    }

    /**
     * EventBus delivers this on the main thread. Messages matching "msg"/"single" are split by
     * target: this screen's class-name string carries child-screen results, and the sub-device's
     * did carries device events. Other messages are checked only for UPDATE_HOME_FRAGMENT and
     * UPDATE_SOIL_SENSOR.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (ViewUtilsKt.matchesMode(msg, "msg", "single")) {
            // Only messages whose target is exactly this literal string reach the result handlers
            // below.
            if (msg.target == "BleControllerSettingsFragment") {
                if (msg.action == Action.UPDATE_MIST_PARAM) {
                    // The payload types are fixed by the sender: data1 time, data2 interval and
                    // data3 port must be Int, or the cast throws ClassCastException.
                    val time = msg.data1 as Int
                    val interval = msg.data2 as Int
                    val port = msg.data3 as Int
                    val blePortParam = editSubDevice?.let {
                        ControllerPortParam.getBlePortParam(
                            it.getPortParamByPort(port) ?: "",
                            it,
                            port
                        )
                    }
                    // The updated parameter is re-encoded with getBleParamByPort and stored back
                    // into the edit copy; a port with no parsable parameter gets one built from
                    // defaults plus the new mist values.
                    val param = blePortParam ?: ControllerPortParam()
                    param.mistTime = time
                    param.mistInterval = interval
                    editSubDevice?.setPortParam(
                        param.getBleParamByPort(port),
                        port
                    )
                    // Views are touched only while resumed; otherwise needsRefresh makes onResume
                    // redraw, so edits made on a child screen appear when this one returns.
                    if (isResumed) {
                        refreshPortViews()
                    } else {
                        needsRefresh = true
                    }
                } else if (msg.action == Action.SET_MIST_PARAM) {
                    val time = msg.data1 as Int
                    val interval = msg.data2 as Int
                    val port = msg.data3 as Int
                    val blePortParam = editSubDevice?.let {
                        ControllerPortParam.getBlePortParam(
                            it.getPortParamByPort(port) ?: "",
                            it,
                            port
                        )
                    }
                    val param = blePortParam ?: ControllerPortParam()
                    param.mistTime = time
                    param.mistInterval = interval
                    editSubDevice?.setPortParam(
                        param.getBleParamByPort(port),
                        port
                    )
                    val blePortParam2 = subDevice?.let {
                        ControllerPortParam.getBlePortParam(
                            it.getPortParamByPort(port) ?: "",
                            it,
                            port
                        )
                    }
                    val param2 = blePortParam2 ?: ControllerPortParam()
                    param2.mistTime = time
                    param2.mistInterval = interval
                    subDevice?.setPortParam(
                        param2.getBleParamByPort(port),
                        port
                    )
                    if (isResumed) {
                        refreshPortViews()
                    } else {
                        needsRefresh = true
                    }
                } else if (msg.action == Action.UPDATE_STOP_HUM) {
                    val humidity = msg.data1 as Int
                    val port = msg.data2 as Int
                    val blePortParam = editSubDevice?.let {
                        ControllerPortParam.getBlePortParam(
                            it.getPortParamByPort(port) ?: "",
                            it,
                            port
                        )
                    }
                    val param = blePortParam ?: ControllerPortParam()
                    if (param.breakHumidityValue != humidity) {
                        param.breakHumidityValue = humidity
                        editSubDevice?.setPortParam(
                            param.getBleParamByPort(port),
                            port
                        )
                        if (isResumed) {
                            refreshPortViews()
                        } else {
                            needsRefresh = true
                        }
                    }
                } else if (msg.action == Action.UPDATE_START_HUM) {  
                    val num = msg.data1 as String  
                    val port = msg.data2 as Int  
                    if (num != editSubDevice?.getLowHumidityIrrByPort(port)) {  
                        editSubDevice?.setLowHumidityIrrParamByPort(num, port)  
                        if (isResumed) {  
                            refreshPortViews()  
                        } else {  
                            needsRefresh = true  
                        }  
                    }  
                }
                 else if (msg.action == Action.UPDATE_WATER_CORRECTION) {
                    val correctionFactor = msg.data1 as Int
                    val pressureFactor = msg.data2 as Int
                    val port = msg.data3 as Int
                    val blePortParam = editSubDevice?.let {
                        ControllerPortParam.getBlePortParam(
                            it.getPortParamByPort(port) ?: "",
                            it,
                            port
                        )
                    }
                    val param = blePortParam ?: ControllerPortParam()
                    param.correctionFactor = correctionFactor
                    param.pressureFactor = pressureFactor
                    editSubDevice?.setPortParam(param.getBleParamByPort(port), port)
                    if (isResumed) {
                        refreshPortViews()
                    } else {
                        needsRefresh = true
                    }
                } else if (msg.action == Action.UPDATE_DEVICE_STYLE) {
                    val subDevice = Business.getSubDevice(mid, addr)
                    this.subDevice?.style = subDevice?.style
                    editSubDevice?.style = subDevice?.style
                }
            } else if (subDevice?.did != null && msg.target == subDevice?.did) {
                when (msg.action) {
                    Action.BLE_RECEIVER_DISCONNECTED_DEVICE_SUC -> {}
                    else -> {}
                }
            }
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            mainDevice = Business.getMainDevice(mid)
            if (mainDevice == null) {
                ReactViewUtils.getHomGarActivity(this)?.runOnUiThread { ReactViewUtils.getHomGarActivity(this)?.finish() }
            }
        } else if (msg.action == Action.UPDATE_SOIL_SENSOR) {
            if (msg.data1 != subDevice?.did) {
                return
            }
            val soilDevice = msg.data2 as Int
            val port = msg.data3 as Int
            val blePortParam = editSubDevice?.let {
                ControllerPortParam.getBlePortParam(
                    it.getPortParamByPort(port) ?: "",
                    it,
                    port
                )
            }
            val param = blePortParam ?: ControllerPortParam()
            // Example: port 1 has soilDevice 0 and the message carries 12, so 12 is stored, and on
            // redraw the stop humidity row appears and the sensor's display name replaces the none
            // text.
            if (param.soilDevice != soilDevice) {
                param.soilDevice = soilDevice
                editSubDevice?.setPortParam(
                    param.getBleParamByPort(port),
                    port
                )
                if (isResumed) {
                    refreshPortViews()
                } else {
                    needsRefresh = true
                }
            }
        }
    }

    /**
     * Redraws the name and all port rows from editSubDevice, clearing needsRefresh first.
     * portNumber decides how many port containers are visible, and each filled port shows
     * description, mist mode, duration, soil sensor and humidity values.
     */
    fun refreshPortViews() {
        needsRefresh = false
        tvName.text = editSubDevice?.name ?: ""
        
        // A portNumber that is null or outside 1 to 4 changes no container visibility, leaving the
        // layout's own settings.
        when (editSubDevice?.portNumber) {  
            1 -> {  
                portView1.visibility = View.VISIBLE  
                // With one port the station label is emptied, so no valve name appears.
                tvStation1.text = ""  
                portView2.visibility = View.GONE  
                portView3.visibility = View.GONE  
                portView4.visibility = View.GONE  
            }  
            2 -> {  
                // With two or more ports each station label gets a 30 dp height, converted to
                // pixels for the device's density.
                tvStation1.setLayoutParams(LinearLayout.LayoutParams(  
                    ViewGroup.LayoutParams.MATCH_PARENT,  
                    DensityUtils.dpToPx(mContext, 30)  
                ))  
                tvStation2.setLayoutParams(LinearLayout.LayoutParams(  
                    ViewGroup.LayoutParams.MATCH_PARENT,  
                    DensityUtils.dpToPx(mContext, 30)  
                ))  
                portView1.visibility = View.VISIBLE  
                portView2.visibility = View.VISIBLE  
                portView3.visibility = View.GONE  
                portView4.visibility = View.GONE  
                // Two-port controllers label port 1 as the left valve and port 2 as the right one;
                // three and four ports get no station text here.
                ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.CONTROLLER_VALVE_LEFT, tvStation1)
                tvStation2.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_VALVE_RIGHT)
            }  
            3 -> {  
                tvStation1.setLayoutParams(LinearLayout.LayoutParams(  
                    ViewGroup.LayoutParams.MATCH_PARENT,  
                    DensityUtils.dpToPx(mContext, 30)  
                ))  
                tvStation2.setLayoutParams(LinearLayout.LayoutParams(  
                    ViewGroup.LayoutParams.MATCH_PARENT,  
                    DensityUtils.dpToPx(mContext, 30)  
                ))  
                tvStation3.setLayoutParams(LinearLayout.LayoutParams(  
                    ViewGroup.LayoutParams.MATCH_PARENT,  
                    DensityUtils.dpToPx(mContext, 30)  
                ))  
                portView1.visibility = View.VISIBLE  
                portView2.visibility = View.VISIBLE  
                portView3.visibility = View.VISIBLE  
                portView4.visibility = View.GONE  
                
            }  
            4 -> {  
                tvStation1.setLayoutParams(LinearLayout.LayoutParams(  
                    ViewGroup.LayoutParams.MATCH_PARENT,  
                    DensityUtils.dpToPx(mContext, 30)  
                ))  
                tvStation2.setLayoutParams(LinearLayout.LayoutParams(  
                    ViewGroup.LayoutParams.MATCH_PARENT,  
                    DensityUtils.dpToPx(mContext, 30)  
                ))  
                tvStation3.setLayoutParams(LinearLayout.LayoutParams(  
                    ViewGroup.LayoutParams.MATCH_PARENT,  
                    DensityUtils.dpToPx(mContext, 30)  
                ))  
                tvStation4.setLayoutParams(LinearLayout.LayoutParams(  
                    ViewGroup.LayoutParams.MATCH_PARENT,  
                    DensityUtils.dpToPx(mContext, 30)  
                ))  
                portView1.visibility = View.VISIBLE  
                portView2.visibility = View.VISIBLE  
                portView3.visibility = View.VISIBLE  
                portView4.visibility = View.VISIBLE  
            }  
        }
        val blePortParam1 = editSubDevice?.let {
            ControllerPortParam.getBlePortParam(
                it.getPortParamByPort(1) ?: "",
                it,
                1
            )
        }
        val portParam1 = blePortParam1 ?: ControllerPortParam()
        Logger.debug(TAG, "portParam1:$portParam1")
        // The description falls back from the port's own description to displayModel, then to
        // model, whenever a lookup returns null.
        tvDesc1.text = editSubDevice?.getDescByPort(1) ?: editSubDevice?.displayModel ?: editSubDevice?.model
        tvMistMode1.text = portParam1.mistModeParam
        tvDuration1.text = portParam1.durationParam
        
        var str = ""
        // soilDevice 0 hides both humidity rows and shows the none text. Otherwise the stop row is
        // shown, the start row only when newPortParam is true, and the label is the sensor's
        // displayName, empty when Business cannot find the sensor.
        if (portParam1.soilDevice == 0) {
            rlStopIrrHum1.visibility = View.GONE
            rlStartIrrHum1.visibility = View.GONE
            str = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_NONE)
        } else {
            rlStopIrrHum1.visibility = View.VISIBLE
            if (editSubDevice?.newPortParam == true) {
                rlStartIrrHum1.visibility = View.VISIBLE
            } else {
                rlStartIrrHum1.visibility = View.GONE
            }
            val soilDevice = Business.getSubDevice(mid, portParam1.soilDevice)
            str = soilDevice?.displayName ?: ""
        }
        tvSoilHygr1.text = str
        // Example: breakHumidityValue 35 shows "35%", while 0 or any negative value shows the
        // disabled text.
        var str2: String? = if (portParam1.breakHumidityValue > 0) {
            portParam1.breakHumidityValue.toString() + "%"
        } else {
            TextManager.TextLookup.getText(StringKey.DEVICE_DISABLE)
        }
        tvStopIrrHum1.text = str2
        tvStartIrrHum1.text = editSubDevice?.getLowHumidityIrrStatusByPort(1)
        // Ports beyond 1 are filled only up to portNumber, taken as 0 when editSubDevice is null,
        // so a 2-port device runs the port 2 block and skips ports 3 and 4.
        val i = editSubDevice?.portNumber ?: 0
        if (i > 1) {
            val blePortParam2 = editSubDevice?.let {
                ControllerPortParam.getBlePortParam(
                    it.getPortParamByPort(2) ?: "",
                    it,
                    2
                )
            }
            val portParam2 = blePortParam2 ?: ControllerPortParam()
            Logger.debug(TAG, "portParam2:$portParam2")
            tvDesc2.text = editSubDevice?.getDescByPort(2) ?: editSubDevice?.displayModel ?: editSubDevice?.model
            tvMistMode2.text = portParam2.mistModeParam
            tvDuration2.text = portParam2.durationParam
            if (portParam2.soilDevice == 0) {
                rlStopIrrHum2.visibility = View.GONE
                rlStartIrrHum2.visibility = View.GONE
                str2 = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_NONE)
            } else {
                rlStopIrrHum2.visibility = View.VISIBLE
                if (editSubDevice?.newPortParam == true) {
                    rlStartIrrHum2.visibility = View.VISIBLE
                } else {
                    rlStartIrrHum2.visibility = View.GONE
                }
                val soilDevice2 = Business.getSubDevice(mid, portParam2.soilDevice)
                str2 = soilDevice2?.displayName ?: ""
            }
            tvSoilHygr2.text = str2
            var str3 = if (portParam2.breakHumidityValue > 0) {
                portParam2.breakHumidityValue.toString() + "%"
            } else {
                TextManager.TextLookup.getText(StringKey.DEVICE_DISABLE)
            }
            tvStopIrrHum2.text = str3
            tvStartIrrHum2.text = editSubDevice?.getLowHumidityIrrStatusByPort(2)
        }
        // Port 3 follows the port 2 rules; its stop humidity label is chosen inline with the same
        // above-zero test.
        if (i > 2) {
            val blePortParam3 = editSubDevice?.let {
                ControllerPortParam.getBlePortParam(
                    it.getPortParamByPort(3) ?: "",
                    it,
                    3
                )
            }
            val portParam3 = blePortParam3 ?: ControllerPortParam()
            tvDesc3.text = editSubDevice?.getDescByPort(3) ?: editSubDevice?.displayModel ?: editSubDevice?.model
            tvMistMode3.text = portParam3.mistModeParam
            tvDuration3.text = portParam3.durationParam
            if (portParam3.soilDevice == 0) {
                rlStopIrrHum3.visibility = View.GONE
                rlStartIrrHum3.visibility = View.GONE
                str2 = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_NONE)
            } else {
                rlStopIrrHum3.visibility = View.VISIBLE
                if (editSubDevice?.newPortParam == true) {
                    rlStartIrrHum3.visibility = View.VISIBLE
                } else {
                    rlStartIrrHum3.visibility = View.GONE
                }
                val soilDevice3 = Business.getSubDevice(mid, portParam3.soilDevice)
                str2 = soilDevice3?.displayName
            }
            tvSoilHygr3.text = str2
            var str3 = portParam3.breakHumidityValue.toString() + "%"
            tvStopIrrHum3.text = if (portParam3.breakHumidityValue > 0) str3 else TextManager.TextLookup.getText(
                StringKey.DEVICE_DISABLE
            )
            tvStartIrrHum3.text = editSubDevice?.getLowHumidityIrrStatusByPort(3)
        }
        // Port 4 repeats the port 3 block with the port 4 parameter.
        if (i > 3) {
            val blePortParam4 = editSubDevice?.let {
                ControllerPortParam.getBlePortParam(
                    it.getPortParamByPort(4) ?: "",
                    it,
                    4
                )
            }
            val portParam4 = blePortParam4 ?: ControllerPortParam()
            tvDesc4.text = editSubDevice?.getDescByPort(4) ?: editSubDevice?.displayModel ?: editSubDevice?.model
            tvMistMode4.text = portParam4.mistModeParam
            tvDuration4.text = portParam4.durationParam
            if (portParam4.soilDevice == 0) {
                rlStopIrrHum4.visibility = View.GONE
                rlStartIrrHum4.visibility = View.GONE
                str2 = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_NONE)
            } else {
                rlStopIrrHum4.visibility = View.VISIBLE
                if (editSubDevice?.newPortParam == true) {
                    rlStartIrrHum4.visibility = View.VISIBLE
                } else {
                    rlStartIrrHum4.visibility = View.GONE
                }
                val soilDevice4 = Business.getSubDevice(mid, portParam4.soilDevice)
                str2 = soilDevice4?.displayName
            }
            tvSoilHygr4.text = str2
            var str4 = portParam4.breakHumidityValue.toString() + "%"
            tvStopIrrHum4.text = if (portParam4.breakHumidityValue > 0) str4 else TextManager.TextLookup.getText(
                StringKey.DEVICE_DISABLE
            )
            tvStartIrrHum4.text = editSubDevice?.getLowHumidityIrrStatusByPort(4)
        }
    }
    
    /**
     * Reads MID and addr, loads the baseline sub-device and main device from Business, and starts
     * editSubDevice as subDevice's copy(); a sub-device not found leaves both copies null.
     * requireArguments() throws IllegalStateException when the fragment has no arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr", -1)
        subDevice = Business.getSubDevice(mid, addr)
        editSubDevice = subDevice?.copy()
        mainDevice = Business.getMainDevice(mid)
    }

    /**
     * Reattaches the fragment as the presenter's view on each resume, then checks that the main
     * device still exists before setting any text.
     */
    override fun onResume() {
        super.onResume()
        mPresenter.mView = this
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            // With the main device gone, the activity is finished and no titles or rows are drawn.
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DEVICE_SETTINGS_TITLE, tvTitle)
        tvNameTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        tvCustomization.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvInfo.text = TextManager.TextLookup.getText(StringKey.DEVICE_INFORMATION)
        tvDisplacement.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)

        // Each title text is looked up once and reused for the same row in all four port
        // containers; text7 is the start-irrigation title and text6 the water correction title.
        val text1 = TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION)
        val text2 = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_MIST_MODE)
        val text3 = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_WORK_DURATION)
        val text4 = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_SOIL_HYGROMETER)
        val text5 = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_STOP_IRRIGATION_HUMIDITY)
        val text6 = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_WATER_CORRECTION)
        val text7 = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_SOIL_MOISTURE_IRRIGATION)

        tvDesc1Title.text = text1
        tvDesc2Title.text = text1
        tvDesc3Title.text = text1
        tvDesc4Title.text = text1

        tvMistMode1Title.text = text2
        tvMistMode2Title.text = text2
        tvMistMode3Title.text = text2
        tvMistMode4Title.text = text2

        tvDuration1Title.text = text3
        tvDuration2Title.text = text3
        tvDuration3Title.text = text3
        tvDuration4Title.text = text3

        tvSoilHygr1Title.text = text4
        tvSoilHygr2Title.text = text4
        tvSoilHygr3Title.text = text4
        tvSoilHygr4Title.text = text4

        tvStopIrrHum1Title.text = text5
        tvStopIrrHum2Title.text = text5
        tvStopIrrHum3Title.text = text5
        tvStopIrrHum4Title.text = text5

        tvStartIrrHum1Title.text = text7
        tvStartIrrHum2Title.text = text7
        tvStartIrrHum3Title.text = text7
        tvStartIrrHum4Title.text = text7

        tvWaterCorrection1Title.text = text6
        tvWaterCorrection2Title.text = text6
        tvWaterCorrection3Title.text = text6
        tvWaterCorrection4Title.text = text6

        // Rows are redrawn only when needsRefresh is set, that is on the first resume or after an
        // edit arrived while the fragment was not resumed.
        if (needsRefresh) {
            refreshPortViews()
        }
    }

    /**
     * Handles only the back key and returns true in both branches, consuming the event; any other
     * key returns false so the caller can process it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            false
        } else {
            // Same three-field comparison as saveChanges: with no changes popBackStack() runs directly,
            // otherwise the user must pick discard or save.
            if (editSubDevice?.name == subDevice?.name &&
                editSubDevice?.portDescribe == subDevice?.portDescribe &&
                editSubDevice?.param == subDevice?.param
            ) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(mContext)
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.SAVE_HINT, builder)
                // Discard dismisses the dialog before calling popBackStack(), which drops the edits kept in
                // editSubDevice.
                builder.setNegativeButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { d ->
                    d.dismiss()
                    popBackStack()
                };
                // Save goes through saveChanges, so popBackStack() is called from onUpdateSuccess only after
                // the presenter reports success.
                builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)) { d ->
                    saveChanges(this);
                }
                builder.create().show()
            }
            true
        }

    override fun onAddDeviceConfig(addDeviceConfigBean: AddDeviceConfigBean) {
    }

    override fun onUpdateSuccess() {
        // The presenter callback is moved onto the UI thread before popBackStack() is called.
        mContext.runOnUiThread { popBackStack() }
    }

    /**
     * A failed delete keeps the screen (the presenter has shown the error). After a delete the BLE
     * delete event goes out only when the main device has modelCode 0 and subDevice is known, and
     * finish() is requested.
     */
    override fun onDeleteResult(success: Boolean) {
        if (!success) return
        subDevice?.let {
            if (mainDevice?.modelCode == 0) {
                // The delete event is addressed to "BleService" with the sub-device did in data1.
                UtilityHelper.createEventMsg("BleService").apply {
                    action = Action.BLE_EVENT_DELETE_DEVICE
                    data1 = it.did
                }.run { EventBus.getDefault().post(this) }
            }
        }
        ReactViewUtils.getHomGarActivity(this)?.finish()
    }

    /**
     * The layout must contain every id bound in initViews, including portView1 to portView4 with
     * the shared row ids inside each.
     */
    override fun getLayoutId() = R.layout.fragment_controller_setting
}
