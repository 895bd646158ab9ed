/*
 * Shows and edits the settings of one sub-device under a gateway, chosen by the MID and addr
 * arguments, with a pump-style parameter block on port 1. onCreate loads the stored sub-device and
 * makes a working copy. Edits from the name dialog, the duration picker and the child screens that
 * reply through EventBus messages all land on that copy, and refreshPumpParam redraws the rows
 * from it. Save hands both copies to ControllerSettingsPresenter. Back and the Back key compare
 * name and param to choose between leaving at once and showing a discard prompt. Most rows that
 * change settings first require home ownership or rightCode 1, and then an enabled gateway.
 */
package com.lorrotor.homgar.ui.fragment

import android.app.Activity
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.Gravity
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
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.PumpParam
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import app.dialog.MiscUtils
import app.util.ViewUtils
import app.device.mvp.ControllerSettingsView
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.ClickBinder
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import picker.IrrigationStarter
import presenter.ControllerSettingsPresenter
import task.RefreshHomeTask
import theme.ThemeColors
import common.ActivityUtils
import com.lorrotor.homgar.utils.ToastUtils
import app.ui.adapter.ViewUtilsKt

/**
 * Fragment that is the ControllerSettingsView for its own ControllerSettingsPresenter; initViews
 * creates that presenter and onResume re-attaches this fragment as its view.
 */
class HTP115FRFSettingsFragment : BaseMvpFragment<ControllerSettingsPresenter>(), ControllerSettingsView {
    /**
     * Gateway id from the MID argument, empty when the argument is absent; it keys every Business
     * lookup and is forwarded to child screens.
     */
    var mid: String = ""
    /**
     * Sub-device address from the addr argument, -1 when missing; together with mid it finds the
     * sub-device and filters UPDATE_WATER_SHORTAGE messages.
     */
    var addr = -1
    /**
     * Stored sub-device as loaded in onCreate; nothing in this class writes to it again, so it
     * stays the baseline for the unsaved-changes comparison.
     */
    var subDevice: SubDevice? = null
    /**
     * Gateway record, reloaded in onResume and on UPDATE_HOME_FRAGMENT; its enabled flag gates the
     * edit rows and its iotId is sent with save and with the displacement screen.
     */
    var mainDevice: MainDevice? = null
    /**
     * Working copy of subDevice that receives every edit; save passes it alongside subDevice, and
     * the back checks compare the two.
     */
    var editSubDevice: SubDevice? = null

    /**
     * Both chevron groups, imgChevron1-3 and ivChevron1-6, are shown or hidden together by the
     * permission check in initViews.
     */
    lateinit var btnDelete: ImageButton
    lateinit var btnSave: ImageButton
    lateinit var btnBack: ImageButton
    lateinit var imgChevron1: ImageView
    lateinit var imgChevron2: ImageView
    lateinit var imgChevron3: ImageView

    lateinit var tvTitle: TextView
    lateinit var tvNameTitle: TextView
    lateinit var tvInfo: TextView
    lateinit var tvDisplacement: TextView
    lateinit var rlCustomization: RelativeLayout
    lateinit var tvCustomization: TextView

    lateinit var rlName: RelativeLayout
    lateinit var rlInfo: RelativeLayout
    lateinit var rlDisplacement: RelativeLayout
    lateinit var tvName: TextView
    lateinit var tvDuration: TextView
    lateinit var tvSoilHygr: TextView
    lateinit var tvStopIrrHum: TextView
    lateinit var tvStartIrrHum: TextView
    lateinit var rlDuration: RelativeLayout
    lateinit var rlSoilHygr: RelativeLayout
    lateinit var rlStopIrrHum: RelativeLayout
    lateinit var rlStartIrrHum: RelativeLayout
    lateinit var rlWaterShortageParam: RelativeLayout

    lateinit var tvDurationTitle: TextView
    lateinit var tvSoilHygrTitle: TextView
    lateinit var tvStopIrrHumTitle: TextView
    lateinit var tvStartIrrHumTitle: TextView
    lateinit var tvWaterShortageParamTitle: TextView

    lateinit var rlCalibration: RelativeLayout
    lateinit var tvCalibration: TextView
    lateinit var ivCalibrationHelp: ImageView

    lateinit var tvWaterShortageParam: TextView
    lateinit var ivChevron1: ImageView
    lateinit var ivChevron2: ImageView
    lateinit var ivChevron3: ImageView
    lateinit var ivChevron4: ImageView
    lateinit var ivChevron5: ImageView
    lateinit var ivChevron6: ImageView

    /**
     * Starts true so the first onResume fills the rows. Event handlers set it when they change
     * editSubDevice while the fragment is not resumed, and refreshPumpParam clears it.
     */
    var needsRefresh: Boolean = true // 标记是否需要刷新

    override fun getLayoutId(): Int {
        return R.layout.fragment_htp115frf_settings
    }

    /**
     * Arguments are read here, before any view exists, so the data is ready when onResume first
     * calls refreshPumpParam; editSubDevice stays null when no sub-device matches mid and addr.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr", -1)
        subDevice = Business.getSubDevice(mid, addr)
        // Edits go to this copy instead of the stored object, so the name and param comparison on
        // back and save can tell whether anything changed.
        editSubDevice = subDevice?.copy()
        mainDevice = Business.getMainDevice(mid)
    }

    /**
     * Runs each time the screen returns, including back from a child screen, so the gateway is
     * looked up again before anything is drawn.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        mainDevice = Business.getMainDevice(mid)
        // A vanished gateway finishes the whole hosting activity, and the return skips the redraw
        // because the screen is going away.
        if (mainDevice == null) {
            val activity: Activity? = ActivityUtils.findActivity(this)
            if (activity != null) {
                activity.finish()
            }
            return
        }
        // The rows are redrawn only when flagged, so returning from a child screen that sent no
        // change leaves them as they are.
        if (needsRefresh) {
            refreshPumpParam()
        }
    }

    /**
     * Creates the presenter, binds every view, fills the static labels from TextManager and shows
     * or hides the edit controls by permission; the click handlers are bound separately in
     * initClickListeners.
     */
    override fun initViews() {
        presenter = ControllerSettingsPresenter()
        presenter.view = this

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

        // The title goes through ViewUtilsKt.setTextFromResult, while the other labels are set
        // directly from TextManager lookups.
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DEVICE_SETTINGS_TITLE, tvTitle)
        tvNameTitle.setText(TextManager.TextLookup.getText(StringKey.DEVICE_NAME))
        tvCustomization.setText(TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION))
        tvInfo.setText(TextManager.TextLookup.getText(StringKey.DEVICE_INFORMATION))
        tvDisplacement.setText(TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT))
        tvDurationTitle.setText(TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_WORK_DURATION))
        tvSoilHygrTitle.setText(TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_SOIL_HYGROMETER))
        tvStopIrrHumTitle.setText(TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_STOP_IRRIGATION_HUMIDITY))
        tvStartIrrHumTitle.setText(TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_SOIL_MOISTURE_IRRIGATION))
        tvCalibration.setText(TextManager.TextLookup.getText(StringKey.DEVICE_CALIBRATION))
        tvWaterShortageParamTitle.setText(TextManager.TextLookup.getText(StringKey.SENSITIVITY_OF_WATER_SHORTAGE_DETECTION))

        // SRC_IN replaces the delete icon's colours with the theme colour but keeps its shape.
        val filter: PorterDuffColorFilter = PorterDuffColorFilter(
            ThemeColors.getColor(getFragmentContext(), 1),
            PorterDuff.Mode.SRC_IN
        )
        btnDelete.setColorFilter(filter)

        // Owners and users with rightCode 1 see delete, save and every chevron. Others get
        // INVISIBLE instead of GONE, so the rows keep their layout while the edit cues disappear.
        // Hiding a chevron does not stop clicks on its row, so each handler repeats this check.
        if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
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
        } else {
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
        }
    }

    /**
     * Binds every button and row. Most edit rows share the same two guards, the permission check
     * and the enabled-gateway toast, before opening a dialog or a child screen.
     */
    override fun initClickListeners() {
        ClickBinder.bind(btnBack) {
            // Unchanged name and param leave nothing to lose, so the screen closes at once; the
            // comparison is also equal when both copies are null. Otherwise a discard prompt
            // appears, and its confirm action is DiscardHandler bound to this fragment.
            if (editSubDevice?.name == subDevice?.name && editSubDevice?.param == subDevice?.param) {
                popBackStack()
                return@bind
            }
            val builder = HintDialog.DialogBuilder(getFragmentContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
            builder.setConfirmButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                DiscardHandler(this)
            )
            builder.create().show()
        }

        ClickBinder.bind(
            btnSave
        ) {
            // Saving with no change just closes the screen and never calls the presenter.
            if (editSubDevice?.name == subDevice?.name && editSubDevice?.param == subDevice?.param) {
                popBackStack()
                return@bind
            }
            // Both copies must exist. HID and iotId fall back to empty strings when the home or
            // the gateway is missing.
            if (editSubDevice != null && subDevice != null) {
                pendingSave = presenter.saveDevice(
                    Business.mHome?.HID ?: "",
                    mainDevice?.iotId ?: "",
                    editSubDevice!!,
                    subDevice!!
                )
            }
        }

        ClickBinder.bind(
            rlName
        ) {
            // Same permission rule as in initViews; without it the tap does nothing.
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bind
            }
            // Any enabled value other than 1, including a missing gateway, blocks editing.
            if (mainDevice?.enabled != 1) {
                val strDisableHint: String =
                    TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                // The toast appears only while the app counts at least one activity and the text
                // is non-empty. It cancels the previous shared toast first, so repeated taps
                // replace the toast instead of stacking it.
                if (HomgarApp.getInstance().activityCount > 0) {
                    if (strDisableHint.isNotEmpty()) {
                        ToastUtils.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getContext(), strDisableHint, Toast.LENGTH_SHORT)
                        ToastUtils.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastUtils.toast?.show()
                    }
                }
                return@bind
            }
            // The edit dialog is pre-filled with the working copy's name, or blank when there is
            // none; NameConfirmHandler receives this fragment.
            val builder = EditDialog.DialogBuilder(getFragmentContext())
            val strName: String = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
            builder.dialog.tvTitle.setText(strName)
            val strHint: String =
                TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT)
            builder.setHint(strHint)
            builder.create()
            builder.setInputText(editSubDevice?.name ?: "")
            val strOk: String = TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
            builder.setConfirmButton(strOk, NameConfirmHandler(this))
            builder.dialog.show()
        }

        ClickBinder.bind(
            rlInfo
        ) {
            // Device information is open to every user, with no permission or enabled check.
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            startFragment(ControllerInformationFragment().apply { arguments = bundle })
        }

        ClickBinder.bind(
            rlCustomization
        ) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                val strDisableHint: String =
                    TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0) {
                    if (strDisableHint.isNotEmpty()) {
                        ToastUtils.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getContext(), strDisableHint, Toast.LENGTH_SHORT)
                        ToastUtils.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastUtils.toast?.show()
                    }
                }
                return@bind
            }
            // The style screen opens only when the stored sub-device exists, because its pCode is
            // read with !!.
            if (subDevice != null) {
                val bundle = Bundle().apply {
                    putString("MID", mid)
                    putInt("addr", addr)
                    putInt("pCode", subDevice!!.pCode)
                }
                startFragment(HTP115FRFStyleFragment().apply { arguments = bundle })
            }
        }

        ClickBinder.bind(
            rlDisplacement
        ) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                val strDisableHint: String =
                    TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0) {
                    if (strDisableHint.isNotEmpty()) {
                        ToastUtils.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getContext(), strDisableHint, Toast.LENGTH_SHORT)
                        ToastUtils.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastUtils.toast?.show()
                    }
                }
                return@bind
            }
            // A missing sub-device falls back to model code 0 for the model lookup. The guide
            // screen receives the gateway iotId, the device DID and type 2.
            val modelCode = subDevice?.modelCode ?: 0
            val model = GlobalModelUtils.getModel(modelCode)
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putString("iot_id", mainDevice?.iotId)
            bundle.putParcelable("data", model)
            bundle.putString("device_id", subDevice?.DID)
            bundle.putInt("type", 2)
            startFragment(AddChildDeviceGuideFragment().apply { arguments = bundle })
        }

        ClickBinder.bind(
            rlDuration
        ) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                val strDisableHint: String =
                    TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0) {
                    if (strDisableHint.isNotEmpty()) {
                        ToastUtils.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getContext(), strDisableHint, Toast.LENGTH_SHORT)
                        ToastUtils.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastUtils.toast?.show()
                    }
                }
                return@bind
            }
            // The picker starts at the stored duration, or at 30 when the param string does not
            // parse into a PumpParam. DurationConfirmHandler gets that possibly null PumpParam,
            // the working copy and this fragment.
            if (editSubDevice != null) {
                val pumpParam: PumpParam? = PumpParam.getPumpParam(editSubDevice!!.param)
                val default = pumpParam?.duration ?: 30
                val builder = IrrigationStarter(getFragmentContext(), default)
                builder.show(DurationConfirmHandler(pumpParam, editSubDevice!!, this))
            }
        }

        ClickBinder.bind(
            rlSoilHygr
        ) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                val strDisableHint: String =
                    TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0) {
                    if (strDisableHint.isNotEmpty()) {
                        ToastUtils.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getContext(), strDisableHint, Toast.LENGTH_SHORT)
                        ToastUtils.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastUtils.toast?.show()
                    }
                }
                return@bind
            }
            // Without a working copy there is no DID or param to pass, so the tap is ignored after
            // the guards.
            if (editSubDevice == null) {
                return@bind
            }
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            bundle.putInt("port", 1)
            bundle.putInt("type", 0)
            bundle.putString("device_id", editSubDevice!!.DID)
            // An unparsable param falls back to a default PumpParam. soilDevice 0 leaves data out,
            // and so does a soilDevice address that no longer resolves; otherwise data holds the
            // found sensor's addr.
            val pumpParam: PumpParam = PumpParam.getPumpParam(editSubDevice!!.param) ?: PumpParam()
            if (pumpParam.soilDevice != 0) {
                val soilDevice = Business.getSubDevice(mid, pumpParam.soilDevice)
                if (soilDevice != null) {
                    bundle.putInt("data", soilDevice.addr)
                }
            }
            startFragment(BindingSoilSensorFragment().apply { arguments = bundle })
        }

        ClickBinder.bind(
            rlStopIrrHum
        ) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                val strDisableHint: String =
                    TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0) {
                    if (strDisableHint.isNotEmpty()) {
                        ToastUtils.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getContext(), strDisableHint, Toast.LENGTH_SHORT)
                        ToastUtils.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastUtils.toast?.show()
                    }
                }
                return@bind
            }
            val bundle = Bundle()
            // The reply target is this fragment's tag. data is set only for a non-zero threshold,
            // so with 0 the key is absent from the bundle.
            bundle.putString("target", fragmentTag)
            bundle.putInt("port", 1)
            val pumpParam: PumpParam =
                PumpParam.getPumpParam(editSubDevice?.param ?: "") ?: PumpParam()
            if (pumpParam.breakHumidityValue != 0) {
                bundle.putInt("data", pumpParam.breakHumidityValue)
            }
            startFragment(StopWateringHumidityFragment().apply { arguments = bundle })
        }

        ClickBinder.bind(
            rlStartIrrHum
        ) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                val strDisableHint: String =
                    TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0) {
                    if (strDisableHint.isNotEmpty()) {
                        ToastUtils.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getContext(), strDisableHint, Toast.LENGTH_SHORT)
                        ToastUtils.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastUtils.toast?.show()
                    }
                }
                return@bind
            }
            // The port 1 low-humidity irrigation setting is passed as a string, which is empty
            // when there is no working copy.
            val lowHumIrrTime = editSubDevice?.getLowHumidityIrrByPort(1) ?: ""
            val bundle = Bundle()
            bundle.putInt("port", 1)
            bundle.putString("data", lowHumIrrTime)
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            startFragment(StartWateringHumidityFragment().apply { arguments = bundle })
        }

        ClickBinder.bind(
            rlWaterShortageParam
        ) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                val strDisableHint: String =
                    TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0) {
                    if (strDisableHint.isNotEmpty()) {
                        ToastUtils.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getContext(), strDisableHint, Toast.LENGTH_SHORT)
                        ToastUtils.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastUtils.toast?.show()
                    }
                }
                return@bind
            }
            // Unlike the stop-humidity row, data is always set here, even when it is 0, which
            // refreshPumpParam shows as the default label.
            val pumpParam: PumpParam =
                PumpParam.getPumpParam(editSubDevice?.param ?: "") ?: PumpParam()
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            bundle.putInt("data", pumpParam.waterShortageDetectionDisplay)
            startFragment(WaterShortageCorrectionFragment().apply { arguments = bundle })
        }

        ClickBinder.bind(
            rlCalibration
        ) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                val strDisableHint: String =
                    TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0) {
                    if (strDisableHint.isNotEmpty()) {
                        ToastUtils.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getContext(), strDisableHint, Toast.LENGTH_SHORT)
                        ToastUtils.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastUtils.toast?.show()
                    }
                }
                return@bind
            }
            val mainDevicePanel: DevicePanel? = Business.getMainDevicePanel(
                Business.getDeviceList(),
                mid
            )
            val subDevicePanel: DevicePanel? =
                Business.getSubDevicePanel(
                    Business.getDeviceList(),
                    mid,
                    addr,
                    1,
                    0
                )
            // A panel missing from the device list counts as not taken on, so an absent device is
            // treated like an offline one.
            val gatewayIsOnline = mainDevicePanel?.isTakeOn() ?: false
            val hasStationSubDevice = subDevicePanel?.isTakeOn() ?: false
            // The offline hint appears only when both the gateway and the station are off. With
            // just one of them on, the checks below continue.
            if (!gatewayIsOnline && !hasStationSubDevice) {
                val builder = HintDialog.DialogBuilder(getFragmentContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DEVICE_OFFLINE, builder)
                builder.setOkButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT),
                    DeviceOfflineHandler.instance
                )
                builder.create().show()
                return@bind
            }
            // hasStationSubDevice can be true only for a non-null subDevicePanel, so the !! cannot
            // throw. With both online, a work mode other than 0 blocks calibration.
            if (gatewayIsOnline && hasStationSubDevice && subDevicePanel!!.getWorkMode() != 0) {
                val builder = HintDialog.DialogBuilder(getFragmentContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.WATER_SHORTAGE_CALIBRATION_ERR, builder)
                builder.setOkButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT),
                    CalibrationErrorHandler.instance
                )
                builder.create().show()
                return@bind
            }
            // Battery state 3 blocks calibration. A null panel compares unequal and falls through
            // to the hint.
            if (subDevicePanel?.getBat() == 3) {
                val builder = HintDialog.DialogBuilder(getFragmentContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.CONTROLLER_NO_POWER_NO_BATTERY, builder)
                builder.setOkButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT),
                    NoPowerHandler.instance
                )
                builder.create().show()
                return@bind
            }
            // Every check passed, so the calibration hint is shown, and its confirm action is
            // CalibrationHintHandler with this fragment.
            val builder = HintDialog.DialogBuilder(getFragmentContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.WATER_SHORTAGE_CALIBRATION_HINT, builder)
            builder.setConfirmButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT),
                CalibrationHintHandler(this)
            )
            builder.create().show()
        }

        // The help text is shown to every user, with no permission or enabled check, and has only
        // an OK button.
        ClickBinder.bind(
            ivCalibrationHelp
        ) {
            val builder = HintDialog.DialogBuilder(getFragmentContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.WATER_SHORTAGE_CALIBRATION_INSTRUCTIONS, builder)
            builder.setOkText(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT))
            builder.create().show()
        }

        ClickBinder.bind(
            btnDelete
        ) {
            // Delete needs the same permission but not an enabled gateway; the confirm action is
            // DeleteConfirmHandler bound to this fragment.
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) return@bind
            val builder = HintDialog.DialogBuilder(getFragmentContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DEL_DEVICE_HINT, builder)
            val strOk: String = TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
            builder.setConfirmButton(strOk, DeleteConfirmHandler(this))
            builder.create().show()
        }
    }

    /**
     * A successful save closes the screen the same way as leaving with no changes.
     */
    override fun onSaveSuccess() {
        popBackStack()
    }

    /**
     * On failure the whole hosting activity is finished, not just this fragment.
     */
    override fun onSaveFailure() {
        val activity: Activity? = ActivityUtils.findActivity(this)
        if (activity != null) {
            activity.finish()
        }
    }

    /**
     * Redraws every value row from editSubDevice and parses its param into a PumpParam again on
     * each call. A missing copy or an unparsable param shows the values of a fresh default
     * PumpParam.
     */
    fun refreshPumpParam() {
        needsRefresh = false // 重置标志位
        val name = editSubDevice?.name ?: ""
        tvName.setText(name)
        val pumpParam = PumpParam.getPumpParam(editSubDevice?.param ?: "") ?: PumpParam()
        // Logs the parsed parameters at error level under the fragment tag.
        Logger.logError(fragmentTag, "pumpParam:$pumpParam")

        tvDuration.setText(pumpParam.getDurationParam())
        val driveDesc: String?
        if (pumpParam.soilDevice == 0) {
            rlStopIrrHum.visibility = View.GONE
            rlStartIrrHum.visibility = View.GONE
            driveDesc = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_NONE)
        } else {
            rlStopIrrHum.visibility = View.VISIBLE
            rlStartIrrHum.visibility = View.VISIBLE
            val soilDevice = Business.getSubDevice(mid, pumpParam.soilDevice)
            driveDesc = soilDevice?.displayName
        }
        tvSoilHygr.setText(driveDesc)

        val halfDesc: String
        // Example: breakHumidityValue 45 shows "45%", while 0 or a negative value shows the
        // disabled text.
        if (pumpParam.breakHumidityValue > 0) {
            halfDesc = pumpParam.breakHumidityValue.toString() + "%"
        } else {
            halfDesc = TextManager.TextLookup.getText(StringKey.DEVICE_DISABLE)
        }
        tvStopIrrHum.setText(halfDesc)
        // The start-humidity status text comes from the working copy's port 1, and it is null when
        // there is no copy.
        tvStartIrrHum.setText(editSubDevice?.getLowHumidityIrrStatusByPort(1))

        // 0 shows the default label; any other value, such as 3, is shown as the plain number 3.
        val waterShortageDetectionDisplay = if (pumpParam.waterShortageDetectionDisplay == 0) {
            TextManager.TextLookup.getText(StringKey.COMMON_DEFAULT)
        } else {
            pumpParam.waterShortageDetectionDisplay.toString()
        }
        tvWaterShortageParam.setText(waterShortageDetectionDisplay)
    }

    /**
     * Uses the same shared-toast pattern as the disabled-gateway hint: the previous toast is
     * cancelled, the new one is centred, and nothing is shown when no activity is counted or the
     * text is empty.
     */
    override fun showCommandSentToast() {
        val strSuccess: String =
            TextManager.TextLookup.getText(StringKey.COMMAND_SENT_SUC_HINT)
        if (HomgarApp.getInstance().activityCount > 0) {
            if (strSuccess.isNotEmpty()) {
                ToastUtils.toast?.cancel()
                val toast = Toast.makeText(HomgarApp.getContext(), strSuccess, Toast.LENGTH_SHORT)
                ToastUtils.toast = toast
                toast?.setGravity(Gravity.CENTER, 0, 0)
                ToastUtils.toast?.show()
            }
        }
    }

    /**
     * Receives EventBus messages on the main thread. Messages matching msg and single are replies
     * meant for this screen, filtered by target name; all other messages are broadcasts. Each edit
     * branch changes editSubDevice only when the value differs, then redraws at once if resumed,
     * or sets needsRefresh so that onResume redraws later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (ViewUtils.matchType(msg, "msg", "single")) {
            if (msg.target == "HTP115FRFSettingsFragment") {
                if (msg.action == Action.UPDATE_STOP_HUM) {
                    // data1 is the new stop-humidity value and data2 the port; the casts throw if
                    // a sender uses other types.
                    val data = msg.data1 as Int
                    val port = msg.data2 as Int
                    val pumpParam = PumpParam.getPumpParam(editSubDevice?.param ?: "") ?: PumpParam()
                    if (pumpParam.breakHumidityValue != data) {
                        pumpParam.breakHumidityValue = data
                        // The modified pumpParam.param is written into the working copy for that
                        // port, so the change counts as unsaved until Save.
                        editSubDevice?.setPortParam(pumpParam.param, port)
                        if (isResumed) {
                            refreshPumpParam()
                        } else {
                            needsRefresh = true // 标记需要刷新
                        }
                    }
                } else if (msg.action == Action.UPDATE_START_HUM) {
                    // data1 carries the low-humidity setting as a string and data2 the port. A
                    // value equal to the current setting skips both the write and the redraw.
                    val lowHum = msg.data1 as String
                    val port = msg.data2 as Int
                    if (lowHum != editSubDevice?.getLowHumidityIrrByPort(port)) {
                        editSubDevice?.setLowHumidityIrrParamByPort(lowHum, port)
                        if (isResumed) {
                            refreshPumpParam()
                        } else {
                            needsRefresh = true // 标记需要刷新
                        }
                    }
                }
            }
        } else {
            // Only a gateway that has vanished from Business triggers RefreshHomeTask on the
            // activity's UI thread; otherwise mainDevice is just reloaded.
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                mainDevice = Business.getMainDevice(mid)
                if (mainDevice == null) {
                    val activity: Activity? = ActivityUtils.findActivity(this)
                    if (activity != null) {
                        activity.runOnUiThread(RefreshHomeTask(this, 8))
                    }
                }
            } else if (msg.action == Action.UPDATE_SOIL_SENSOR) {
                // Messages for other devices are dropped by comparing data1 with the stored DID.
                // data2, held in a local addr that shadows the field, is the new sensor address,
                // and data3 is the port.
                if (msg.data1 != subDevice?.DID) return
                val addr = msg.data2 as Int
                val port = msg.data3 as Int
                val pumpParam = PumpParam.getPumpParam(editSubDevice?.param ?: "") ?: PumpParam()
                // Binding or unbinding a sensor changes soilDevice, which decides whether
                // refreshPumpParam shows the two humidity rows.
                if (pumpParam.soilDevice != addr) {
                    pumpParam.soilDevice = addr
                    editSubDevice?.setPortParam(pumpParam.param, port)
                    if (isResumed) {
                        refreshPumpParam()
                    } else {
                        needsRefresh = true // 标记需要刷新
                    }
                }
            } else if (msg.action == Action.UPDATE_WATER_SHORTAGE) {
                // The locals mid and addr shadow the fields, so the filter compares against
                // this.mid and this.addr. data3 is the new sensitivity, and it is always written
                // to port 1.
                val mid = msg.data1 as String
                val addr = msg.data2 as Int
                if (mid != this.mid || addr != this.addr) return
                val data = msg.data3 as Int
                val pumpParam = PumpParam.getPumpParam(editSubDevice?.param ?: "") ?: PumpParam()
                if (pumpParam.waterShortageDetectionDisplay != data) {
                    pumpParam.waterShortageDetectionDisplay = data
                    editSubDevice?.setPortParam(pumpParam.param, 1)
                    if (isResumed) {
                        refreshPumpParam()
                    } else {
                        needsRefresh = true // 标记需要刷新
                    }
                }
            }
        }
    }

    /**
     * Consumes every Back press. It closes at once when nothing changed; otherwise it shows the
     * discard prompt, whose confirm dismisses the dialog and then leaves. Other keys return false
     * and are passed on.
     */
    override fun handleKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (editSubDevice?.name == subDevice?.name && editSubDevice?.param == subDevice?.param) {
                popBackStack()
                return true
            }
            val builder = HintDialog.DialogBuilder(getFragmentContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
            builder.setConfirmButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
            ) { dialog: HintDialog ->
                dialog.dismiss()
                popBackStack()
            }
            builder.create().show()
            return true
        }
        return false
    }
}
