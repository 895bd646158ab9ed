/*
 * Shows and edits the settings of one sub-device, which is found by the "MID" and "addr"
 * arguments. onCreate takes a baseline copy of the sub-device from Business, and every edit goes
 * into a separate working copy. Leaving the page compares the two copies' name and param to decide
 * whether to pop the page, ask the user, or send a save through SettingsPresenter. Row taps open
 * child screens. Changes come back as EventBus messages, which dealEventMsg writes into the
 * working copy's PumpParam. The views are then redrawn at once, or through the needsRefresh flag
 * on the next onResume. Each row editor requires owner or rightCode equal to 1 and an enabled main
 * device.
 */
package com.lorrotor.homgar.ui.fragment.device.HTP115FRF

import app.dialog.MiscUtils
import app.ui.adapter.ViewUtilsKt
import app.device.CommonUtils
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.PumpParam
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addSubDevice.AddChildDeviceGuideFragment
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.BindingSoilSensorFragment
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerInformationFragment
import com.lorrotor.homgar.ui.fragment.device.StartWateringHumidityFragment
import com.lorrotor.homgar.ui.fragment.device.StopWateringHumidityFragment
import com.lorrotor.homgar.ui.fragment.device.WaterShortageCorrectionFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import app.ui.ClickBinder
import app.device.mvp.DeviceSettingsView
import app.dialog.DurationPickerDialog
import theme.ThemeColors
import app.text.TextManager
import app.text.Logger
import text.StringKey
import app.device.SettingsPresenter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import common.ToastHolder

import app.activity.ReactViewUtils
class HTP115FRFSettingsFragment : BaseMvpFragment<SettingsPresenter>(), DeviceSettingsView {
    /**
     * Parent main-device id, read from the "MID" argument in onCreate. It is used for every
     * Business lookup in this page and is passed to most child screens.
     */
    var mid: String = ""
    /**
     * Address of the edited sub-device under mid. It stays -1 when the argument is missing, and
     * that value is still used in lookups and bundles.
     */
    var addr = -1
    /**
     * Baseline sub-device loaded in onCreate. Unsaved-change checks compare against it, and it
     * supplies did, pcode and modelCode to child screens. Later code changes only its style,
     * through UPDATE_DEVICE_STYLE.
     */
    private var originalSubDevice: SubDevice? = null
    private var mainDevice: MainDevice? = null
    /**
     * Working copy that receives every edit. Its name and param are compared with
     * originalSubDevice when leaving. When the sub-device was not found it is null, and the
     * param-based editors then either do nothing or start from an empty param.
     */
    var subDevice: SubDevice? = null
    /**
     * Starts true so the first onResume fills the views. refreshViews clears it. Event handlers
     * set it again when they change the working copy while the fragment is not resumed, so the
     * redraw happens on the next resume.
     */
    private var needsRefresh = true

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
    private lateinit var rlCustomization: RelativeLayout
    private lateinit var tvCustomization: TextView
    private lateinit var rlName: RelativeLayout
    private lateinit var rlInfo: RelativeLayout
    private lateinit var rlDisplacement: RelativeLayout
    private lateinit var tvName: TextView
    private lateinit var tvDuration: TextView
    private lateinit var tvSoilHygr: TextView
    private lateinit var tvStopIrrHum: TextView
    private lateinit var tvStartIrrHum: TextView
    private lateinit var rlDuration: RelativeLayout
    private lateinit var rlSoilHygr: RelativeLayout
    private lateinit var rlStopIrrHum: RelativeLayout
    private lateinit var rlStartIrrHum: RelativeLayout
    private lateinit var rlWaterShortageParam: RelativeLayout
    private lateinit var tvDurationTitle: TextView
    private lateinit var tvSoilHygrTitle: TextView
    private lateinit var tvStopIrrHumTitle: TextView
    private lateinit var tvStartIrrHumTitle: TextView
    private lateinit var tvWaterShortageParamTitle: TextView
    private lateinit var rlCalibration: RelativeLayout
    private lateinit var tvCalibration: TextView
    private lateinit var ivCalibrationHelp: ImageView
    private lateinit var tvWaterShortageParam: TextView
    private lateinit var ivChevron1: ImageView
    private lateinit var ivChevron2: ImageView
    private lateinit var ivChevron3: ImageView
    private lateinit var ivChevron4: ImageView
    private lateinit var ivChevron5: ImageView
    private lateinit var ivChevron6: ImageView

    companion object {
        const val DEFAULT_INDEX = 0
    }

    // Leaves the page when nothing changed, otherwise sends the edited device to be saved.
    fun saveChanges() {
        // Only name and param count as changes, so a style change alone closes the page without
        // saving. If both devices are null, both sides are null and compare equal, so the page
        // just closes.
        if (subDevice?.name == originalSubDevice?.name && subDevice?.param == originalSubDevice?.param) {
            popBackStack()
            return
        }
        // A save needs both the working copy and the baseline. If either is null, nothing is sent
        // and the page stays open. A missing home or main device makes the home id or iotId an
        // empty string.
        subDevice?.let { subDevice ->
            originalSubDevice?.let { originalSubDevice ->
                disposable = getPresenter().saveDevice(Business.mHome?.hid ?: "",
                    mainDevice?.iotId ?: "", subDevice, originalSubDevice)
            }
        }
    }

    /**
     * Creates the presenter and attaches this fragment as its view. It then binds every lateinit
     * view, sets the titles from TextManager, and shows or hides the edit controls by permission.
     * Reading any of these lateinit fields before this runs throws, so the click handlers and
     * refreshViews depend on it having run.
     */
    override fun initViews() {
        mPresenter = SettingsPresenter()
        getPresenter().view = this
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

        rlDuration = requireView().findViewById(R.id.rlDuration)
        rlSoilHygr = requireView().findViewById(R.id.rlSoilHygr)
        rlStopIrrHum = requireView().findViewById(R.id.rlStopIrrHum)
        rlStartIrrHum = requireView().findViewById(R.id.rlStartIrrHum)
        rlWaterShortageParam = requireView().findViewById(R.id.rlWaterShortageParam)

        tvDuration = requireView().findViewById(R.id.tvDuration)
        tvSoilHygr = requireView().findViewById(R.id.tvSoilHygr)
        tvStopIrrHum = requireView().findViewById(R.id.tvStopIrrHum)
        tvStartIrrHum = requireView().findViewById(R.id.tvStartIrrHum)

        tvDurationTitle = requireView().findViewById(R.id.tvDurationTitle)
        tvSoilHygrTitle = requireView().findViewById(R.id.tvSoilHygrTitle)
        tvStopIrrHumTitle = requireView().findViewById(R.id.tvStopIrrHumTitle)
        tvStartIrrHumTitle = requireView().findViewById(R.id.tvStartIrrHumTitle)
        tvWaterShortageParamTitle = requireView().findViewById(R.id.tvWaterShortageParamTitle)

        rlCalibration = requireView().findViewById(R.id.rlCalibration)
        tvCalibration = requireView().findViewById(R.id.tvCalibration)
        ivCalibrationHelp = requireView().findViewById(R.id.ivCalibrationHelp)
        tvWaterShortageParam = requireView().findViewById(R.id.tvWaterShortageParam)

        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        ivChevron2 = requireView().findViewById(R.id.ivChevron2)
        ivChevron3 = requireView().findViewById(R.id.ivChevron3)
        ivChevron4 = requireView().findViewById(R.id.ivChevron4)
        ivChevron5 = requireView().findViewById(R.id.ivChevron5)
        ivChevron6 = requireView().findViewById(R.id.ivChevron6)

        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DEVICE_SETTINGS_TITLE, tvTitle)
        tvNameTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        tvCustomization.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvInfo.text = TextManager.TextLookup.getText(StringKey.DEVICE_INFORMATION)
        tvDisplacement.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
        tvDurationTitle.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_WORK_DURATION)
        tvSoilHygrTitle.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_SOIL_HYGROMETER)
        tvStopIrrHumTitle.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_STOP_IRRIGATION_HUMIDITY)
        tvStartIrrHumTitle.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_SOIL_MOISTURE_IRRIGATION)
        tvCalibration.text = TextManager.TextLookup.getText(StringKey.DEVICE_CALIBRATION)
        tvWaterShortageParamTitle.text = TextManager.TextLookup.getText(StringKey.SENSITIVITY_OF_WATER_SHORTAGE_DETECTION)

        // The SRC_IN filter keeps the delete icon's shape but paints it entirely in the color
        // resolved from ThemeColors.
        val color = ThemeColors.resolveColor(getFragmentContext(), 1)
        val filter = android.graphics.PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN)
        btnDelete.setColorFilter(filter)

        // Users without owner == 1 or rightCode == 1 get save, delete and every chevron set to
        // INVISIBLE, which keeps their layout space. When mHome is null, both comparisons are
        // against null, so the controls are hidden. The rows themselves stay clickable, which is
        // why each handler repeats this check.
        if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
            btnDelete.visibility = View.INVISIBLE
            btnSave.visibility = View.INVISIBLE
            imgChevron1.visibility = View.INVISIBLE
            imgChevron2.visibility = View.INVISIBLE
            imgChevron3.visibility = View.INVISIBLE
            ivChevron1.visibility = View.INVISIBLE
            ivChevron2.visibility = View.INVISIBLE
            ivChevron3.visibility = View.INVISIBLE
            ivChevron4.visibility = View.INVISIBLE
            ivChevron5.visibility = View.INVISIBLE
            ivChevron6.visibility = View.INVISIBLE
        } else {
            btnDelete.visibility = View.VISIBLE
            btnSave.visibility = View.VISIBLE
            imgChevron1.visibility = View.VISIBLE
            imgChevron2.visibility = View.VISIBLE
            imgChevron3.visibility = View.VISIBLE
            ivChevron1.visibility = View.VISIBLE
            ivChevron2.visibility = View.VISIBLE
            ivChevron3.visibility = View.VISIBLE
            ivChevron4.visibility = View.VISIBLE
            ivChevron5.visibility = View.VISIBLE
            ivChevron6.visibility = View.VISIBLE
        }
    }

    /**
     * Most row handlers share two gates. Without editing rights the tap silently does nothing. If
     * the main device's enabled flag is not 1, the GATEWAY_DISABLE_HINT toast is shown instead.
     * The back button, save button, info row and calibration help icon skip both gates, and delete
     * checks only rights.
     */
    override fun bindClickListeners() {
        ClickBinder.bindClick(btnBack) {
            // Uses the same name-and-param check as saveChanges. Unchanged data pops immediately.
            // Otherwise a dialog offers discard, which dismisses and pops, or save, which goes
            // through saveChanges and may still leave without sending.
            if (subDevice?.name == originalSubDevice?.name && subDevice?.param == originalSubDevice?.param) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(getFragmentContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.SAVE_HINT, builder)
                builder.setNegativeButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog: HintDialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    saveChanges()
                }
                builder.create().show()
            }
        }

        ClickBinder.bindClick(btnSave) {
            saveChanges()
        }

        // The rename dialog is prefilled with the working copy's name, or empty text. Its confirm
        // button is handed to RenameCallback together with this fragment.
        ClickBinder.bindClick(rlName) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled == 1) {
                    val builder = EditDialog.DialogBuilder(getFragmentContext())
                    builder.dialog.titleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
                    builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
                    builder.setAllowedChars()
                    builder.setText(subDevice?.name ?: "")
                    builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), RenameCallback(this))
                    builder.dialog.show()
                } else {
                    showCenterToast(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT))
                }
            }
        }

        // Device information opens for every user, with only mid and addr passed.
        ClickBinder.bindClick(rlInfo) {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            val fragment = ControllerInformationFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }

        ClickBinder.bindClick(rlCustomization) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled == 1) {
                    // The style screen needs the baseline's pcode. Without a baseline the tap does
                    // nothing, even for a user with rights.
                    if (originalSubDevice != null) {
                        val bundle = Bundle()
                        bundle.putString("MID", mid)
                        bundle.putInt("addr", addr)
                        bundle.putInt("pCode", originalSubDevice!!.pcode)
                        val fragment = HTP115FRFStyleFragment()
                        fragment.arguments = bundle
                        startFragment(fragment)
                    }
                } else {
                    showCenterToast(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT))
                }
            }
        }

        ClickBinder.bindClick(rlDisplacement) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled == 1) {
                    // The model is looked up by the baseline's modelCode, or 0 without a baseline.
                    // The result is passed as "data" together with the baseline's did, the main
                    // device's iotId and type 2.
                    val b = GlobalModelUtils.findModelByModelCode(originalSubDevice?.modelCode ?: 0)
                    val bundle = Bundle()
                    bundle.putString("MID", mid)
                    bundle.putString("iot_id", mainDevice?.iotId)
                    bundle.putParcelable("data", b)
                    bundle.putString("device_id", originalSubDevice?.did)
                    bundle.putInt("type", 2)
                    val fragment = AddChildDeviceGuideFragment()
                    fragment.arguments = bundle
                    startFragment(fragment)
                } else {
                    showCenterToast(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT))
                }
            }
        }

        ClickBinder.bindClick(rlDuration) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled == 1) {
                    // The picker starts at the stored duration, or 30 when param does not parse.
                    // DurationCallback receives that parsed PumpParam (possibly null), the working
                    // copy and this fragment. With no working copy the tap does nothing.
                    subDevice?.let { subDevice ->
                        val pumpParam = PumpParam.getPumpParam(subDevice.param)
                        DurationPickerDialog(getFragmentContext(), pumpParam?.duration ?: 30).show(DurationCallback(pumpParam, subDevice, this))
                    }
                } else {
                    showCenterToast(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT))
                }
            }
        }

        ClickBinder.bindClick(rlSoilHygr) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled == 1) {
                    // "data" is added only when a sensor is bound (soilDevice is non-zero) and
                    // Business still returns a sub-device for that value under mid. The value put
                    // is that sub-device's addr. For example, soilDevice 0 sends no "data" key at
                    // all.
                    subDevice?.let { subDevice ->
                        val bundle = Bundle()
                        bundle.putString("MID", mid)
                        bundle.putInt("addr", addr)
                        bundle.putInt("port", 1)
                        bundle.putInt("type", 0)
                        bundle.putString("device_id", subDevice.did)
                        var pumpParam = PumpParam.getPumpParam(subDevice.param)
                        if (pumpParam == null) {
                            pumpParam = PumpParam()
                        }
                        if (pumpParam.soilDevice != 0) {
                            val s = Business.getSubDevice(mid, pumpParam.soilDevice)
                            s?.let {
                                bundle.putInt("data", it.addr)
                            }
                        }
                        startFragment(BindingSoilSensorFragment.newInstance(bundle))
                    }
                } else {
                    showCenterToast(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT))
                }
            }
        }

        ClickBinder.bindClick(rlStopIrrHum) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled == 1) {
                    val bundle = Bundle()
                    // dealEventMsg applies UPDATE_STOP_HUM only when the message's target equals
                    // this class's simple name. A stored value of 0 is not sent, so the editor
                    // opens without a preset.
                    bundle.putString("target", TAG)
                    bundle.putInt("port", 1)
                    var pumpParam = PumpParam.getPumpParam(subDevice?.param ?: "")
                    if (pumpParam == null) {
                        pumpParam = PumpParam()
                    }
                    if (pumpParam.breakHumidityValue != 0) {
                        bundle.putInt("data", pumpParam.breakHumidityValue)
                    }
                    val fragment = StopWateringHumidityFragment()
                    fragment.arguments = bundle
                    startFragment(fragment)
                } else {
                    showCenterToast(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT))
                }
            }
        }

        ClickBinder.bindClick(rlStartIrrHum) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled == 1) {
                    // Passes the working copy's raw low-humidity setting for port 1 as a string,
                    // or empty without a working copy. UPDATE_START_HUM in dealEventMsg writes a
                    // changed value back.
                    val string1 = subDevice?.getLowHumidityIrrByPort(1) ?: ""
                    val bundle = Bundle()
                    bundle.putInt("port", 1)
                    bundle.putString("data", string1)
                    bundle.putString("MID", mid)
                    bundle.putInt("addr", addr)
                    val fragment = StartWateringHumidityFragment()
                    fragment.arguments = bundle
                    startFragment(fragment)
                } else {
                    showCenterToast(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT))
                }
            }
        }

        ClickBinder.bindClick(rlWaterShortageParam) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled == 1) {
                    // An unparseable or empty param falls back to a default PumpParam, and that
                    // object's display value is sent.
                    val pumpParam = PumpParam.getPumpParam(subDevice?.param ?: "") ?: PumpParam()
                    val bundle = Bundle()
                    bundle.putString("MID", mid)
                    bundle.putInt("addr", addr)
                    bundle.putInt("data", pumpParam.waterShortageDetectionDisplay)
                    val fragment = WaterShortageCorrectionFragment()
                    fragment.arguments = bundle
                    startFragment(fragment)
                } else {
                    showCenterToast(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT))
                }
            }
        }

        ClickBinder.bindClick(rlCalibration) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled == 1) {
                    // Both panels come from Business.deviceList. Neither panel on leads to the
                    // offline hint. Only one on, or both on with workMode 0, leads to the battery
                    // check. Both on with any other workMode leads to the calibration error. For
                    // example, main on and sub off takes the middle branch, while both on with
                    // workMode 2 shows the error.
                    val mainPanel = Business.getMainDevicePanel(Business.deviceList, mid)
                    val subPanel = Business.getSubDevicePanel(Business.deviceList, mid, addr, 1, 0)
                    if (!(mainPanel?.isTakeOn == true) && !(subPanel?.isTakeOn == true)) {
                        val builder = HintDialog.DialogBuilder(getFragmentContext())
                        MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DEVICE_OFFLINE, builder)
                        builder.setSingleButtonListener(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT)) {}
                        builder.create().show()
                    } else if (!(mainPanel?.isTakeOn == true) || !(subPanel?.isTakeOn == true) || subPanel.workMode == 0) {
                        // A bat value of 3 selects the no-power hint. Any other value, including a
                        // null panel, shows the calibration hint, whose OK button goes to
                        // CalibrationHintCallback.
                        if (subPanel?.bat == 3) {
                            val builder = HintDialog.DialogBuilder(getFragmentContext())
                            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.CONTROLLER_NO_POWER_NO_BATTERY, builder)
                            builder.setSingleButtonListener(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT)) {}
                            builder.create().show()
                        } else {
                            val builder = HintDialog.DialogBuilder(getFragmentContext())
                            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.WATER_SHORTAGE_CALIBRATION_HINT, builder)
                            builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT), CalibrationHintCallback(this))
                            builder.create().show()
                        }
                    } else {
                        val builder = HintDialog.DialogBuilder(getFragmentContext())
                        MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.WATER_SHORTAGE_CALIBRATION_ERR, builder)
                        builder.setSingleButtonListener(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT)) {}
                        builder.create().show()
                    }
                } else {
                    showCenterToast(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT))
                }
            }
        }

        // The instructions are open to every user. The builder is passed to
        // CommonUtils.showHintDialog instead of being created and shown here.
        ClickBinder.bindClick(ivCalibrationHelp) {
            val builder = HintDialog.DialogBuilder(getFragmentContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.WATER_SHORTAGE_CALIBRATION_INSTRUCTIONS, builder)
            CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, builder, false)
        }

        // Deleting needs editing rights but not an enabled main device. The confirm button goes to
        // DeleteCallback with this fragment.
        ClickBinder.bindClick(btnDelete) {
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                val builder = HintDialog.DialogBuilder(getFragmentContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DEL_DEVICE_HINT, builder)
                builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), DeleteCallback(this))
                builder.create().show()
            }
        }
    }

    /**
     * Redraws every value from the working copy and clears needsRefresh first. A param that is
     * missing or does not parse is shown through a default PumpParam, so the views never read a
     * null parameter set.
     */
    fun refreshViews() {
        needsRefresh = false
        tvName.text = subDevice?.name ?: ""
        var pumpParam = PumpParam.getPumpParam(subDevice?.param ?: "")
        if (pumpParam == null) {
            pumpParam = PumpParam()
        }
        Logger.logError(TAG, "pumpParam:$pumpParam")
        tvDuration.text = pumpParam.durationParam
        // No bound soil sensor hides both humidity rows and shows the "none" text. A bound sensor
        // shows the rows and the sensor's displayName. That name is null when Business no longer
        // knows the sensor, and the TextView then shows empty text.
        var s = if (pumpParam.soilDevice == 0) {
            rlStopIrrHum.visibility = View.GONE
            rlStartIrrHum.visibility = View.GONE
            TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_NONE)
        } else {
            rlStopIrrHum.visibility = View.VISIBLE
            rlStartIrrHum.visibility = View.VISIBLE
            val subDevice = Business.getSubDevice(mid, pumpParam.soilDevice)
            subDevice?.displayName
        }
        tvSoilHygr.text = s
        // Positive values get a percent sign, for example 45 becomes "45%". Zero or negative
        // values show the disabled text.
        s = if (pumpParam.breakHumidityValue > 0) {
            pumpParam.breakHumidityValue.toString() + "%"
        } else {
            TextManager.TextLookup.getText(StringKey.DEVICE_DISABLE)
        }
        tvStopIrrHum.text = s
        // Status text for port 1, taken from the working copy. It is null when there is no working
        // copy.
        tvStartIrrHum.text = subDevice?.getLowHumidityIrrStatusByPort(1)

        // 0 shows the default label. Any other value is shown as its number, for example 3 becomes
        // "3".
        s = if (pumpParam.waterShortageDetectionDisplay == 0) {
            TextManager.TextLookup.getText(
                StringKey.COMMON_DEFAULT
            )
        } else {
            pumpParam.waterShortageDetectionDisplay.toString()
        }
        tvWaterShortageParam.text = s
    }

    /**
     * Presenter callback that confirms a command was sent, using the centered toast.
     */
    override fun onCommandSent() {
        showCenterToast(TextManager.TextLookup.getText(StringKey.COMMAND_SENT_SUC_HINT))
    }

    // Replaces any toast still on screen with a centered one, only while the app has visible activities.
    private fun showCenterToast(text: String) {
        // Nothing is shown when the app reports no active activities or the text is empty. The
        // toast kept in ToastHolder is cancelled before the new one replaces it, so toasts do not
        // queue. Gravity 17 is Gravity.CENTER.
        if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
            ToastHolder.toast?.cancel()
            val toast = Toast.makeText(HomgarApp.getAppContext(), text, Toast.LENGTH_SHORT)
            ToastHolder.toast = toast
            toast?.setGravity(17, 0, 0)
            ToastHolder.toast?.show()
        }
    }

    /**
     * navigateBack pops only this page. finishActivity below closes the host activity, and does
     * nothing when getHomGarActivity returns null.
     */
    override fun navigateBack() {
        popBackStack()
    }

    override fun finishActivity() {
        ReactViewUtils.getHomGarActivity(this)?.finish()
    }

    /**
     * Only the first step is used, so an empty steps list throws IndexOutOfBoundsException. The
     * main device is looked up again, and if it is gone nothing starts. The device id falls back
     * to "0" without a baseline. AddSubDeviceStepFragment is hosted in SmartConfigActivity with
     * branch 1.
     */
    override fun onAddDeviceConfig(addDeviceConfigBean: AddDeviceConfigBean) {
        val addDeviceStep = addDeviceConfigBean.steps[0]
        Business.getMainDevice(mid)?.let { mainDevice ->
            val bundle = Bundle()
            bundle.putInt("add_device_branch", 1)
            bundle.putParcelable("add_device_step", addDeviceStep)
            bundle.putParcelable("add_device_config", addDeviceConfigBean)
            bundle.putString("MID", mainDevice.mid)
            bundle.putString("iot_id", mainDevice.iotId)
            bundle.putString("device_id", originalSubDevice?.did ?: "0")
            startActivity(QMUIFragmentActivity.intentOf(getFragmentContext(), SmartConfigActivity::class.java, AddSubDeviceStepFragment::class.java, bundle))
        }
    }

    /**
     * EventBus delivers these messages on the main thread. Targeted messages must name this
     * class's simple name. Every update parses the working copy's param, compares the new value,
     * writes it only if it differs, and then either redraws or sets needsRefresh. A repeated event
     * with an unchanged value therefore leaves the copy untouched and the page clean.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (ViewUtilsKt.matchesMode(msg, "msg", "single")) {
            if (msg.target == HTP115FRFSettingsFragment::class.java.simpleName) {
                when {
                    msg.action == Action.UPDATE_STOP_HUM -> {
                        // data1 must be an Int humidity and data2 an Int port. Any other type
                        // throws ClassCastException. The value is written into the param of the
                        // reported port.
                        val breakHumidityValue = msg.data1 as Int
                        val port = msg.data2 as Int
                        var pumpParam = PumpParam.getPumpParam(subDevice?.param ?: "")
                        if (pumpParam == null) {
                            pumpParam = PumpParam()
                        }
                        if (pumpParam.breakHumidityValue != breakHumidityValue) {
                            pumpParam.breakHumidityValue = breakHumidityValue
                            subDevice?.setPortParam(pumpParam.getParam(), port)
                            if (isResumed) {
                                refreshViews()
                            } else
                                needsRefresh = true
                        }
                    }
                    msg.action == Action.UPDATE_START_HUM -> {
                        val startHumidityIrr = msg.data1 as String
                        val port = msg.data2 as Int
                        // The comparison and the write both use the port from the message, so a
                        // value already stored for that port is ignored.
                        if (startHumidityIrr != subDevice?.getLowHumidityIrrByPort(port)) {
                            subDevice?.setLowHumidityIrrParamByPort(startHumidityIrr, port)
                            if (isResumed) {
                                refreshViews()
                            } else
                                needsRefresh = true
                        }
                    }
                    msg.action == Action.UPDATE_DEVICE_STYLE -> {
                        // Copies Business's current style into both the baseline and the working
                        // copy, or null when the lookup fails. This handler does not redraw.
                        val newDevice = Business.getSubDevice(mid, addr)
                        originalSubDevice?.let { it.style = newDevice?.style }
                        subDevice?.let { it.style = newDevice?.style }
                    }
                }
            }
        } else {
            // Re-reads the main device. If it has been removed, the host activity is finished on
            // its UI thread.
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                mainDevice = Business.getMainDevice(mid)
                if (mainDevice == null) {
                    ReactViewUtils.getHomGarActivity(this)?.run {
                        runOnUiThread {
                            finish()
                        }
                    }
                }
            } else if (msg.action == Action.UPDATE_SOIL_SENSOR) {
                // data1 must match the baseline's did, and other devices' sensor events are
                // dropped. Without a baseline the did is null, so any non-null data1 returns here.
                if (msg.data1 != originalSubDevice?.did)
                    return
                val soilSensor = msg.data2 as Int
                val port = msg.data3 as Int
                var pumpParam = PumpParam.getPumpParam(subDevice?.param ?: "")
                if (pumpParam == null)
                    pumpParam = PumpParam()
                if (pumpParam.soilDevice != soilSensor) {
                    pumpParam.soilDevice = soilSensor
                    subDevice?.setPortParam(pumpParam.getParam(), port)
                    if (isResumed) {
                        refreshViews()
                    } else {
                        needsRefresh = true
                    }
                }
            } else if (msg.action == Action.UPDATE_WATER_SHORTAGE) {
                // This message is matched by mid and addr instead of did. The new value is always
                // written to port 1's param, through the setWaterShortageDetectionDisplay setter.
                val mid = msg.data1 as String
                val addr = msg.data2 as Int
                if (mid == this.mid && addr == this.addr) {
                    val waterShortageDetectionDisplay = msg.data3 as Int
                    var pumpParam = PumpParam.getPumpParam(subDevice?.param ?: "")
                    if (pumpParam == null)
                        pumpParam = PumpParam()
                    if (pumpParam.waterShortageDetectionDisplay != waterShortageDetectionDisplay) {
                        pumpParam.setWaterShortageDetectionDisplay(waterShortageDetectionDisplay)
                        subDevice?.setPortParam(pumpParam.getParam(), 1)
                        if (isResumed) {
                            refreshViews()
                        } else {
                            needsRefresh = true
                        }
                    }
                }
            }
        }
    }

    /**
     * requireArguments throws when the fragment has no arguments. The baseline is taken before the
     * working copy is made from it. An unknown mid/addr pair leaves both null, which disables
     * saving and most editors.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr", -1)
        originalSubDevice = Business.getSubDevice(mid, addr)
        subDevice = originalSubDevice?.copy()
        mainDevice = Business.getMainDevice(mid)
    }

    /**
     * Reattaches this fragment as the presenter's view on every resume. A main device that has
     * since disappeared finishes the host activity and skips the redraw. Otherwise the views are
     * redrawn only when needsRefresh is set.
     */
    override fun onResume() {
        super.onResume()
        getPresenter().view = this
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        if (needsRefresh)
            refreshViews()
    }

    override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent?): Boolean {
        // 4 is KeyEvent.KEYCODE_BACK. It runs the same discard-or-save flow as the back button and
        // returns true to consume the key. Every other key returns false, so it is handled
        // elsewhere.
        if (keyCode == 4) {
            if (subDevice?.name == originalSubDevice?.name && subDevice?.param == originalSubDevice?.param) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(getFragmentContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.SAVE_HINT, builder)
                builder.setNegativeButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog: HintDialog ->
                    dialog.dismiss()
                    popBackStack()
                    Unit
                }
                builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    saveChanges()
                    Unit
                }
                builder.create().show()
            }
            return true
        }
        return false
    }

    /**
     * Layout that must contain every view id looked up in initViews.
     */
    override fun getLayoutId(): Int = R.layout.fragment_htp115frf_settings
}
