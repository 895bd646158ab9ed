/*
 * Shows three sensor warning toggles (temperature, humidity and freeze) for one sub-device, chosen
 * by the "MID" and "addr" arguments. onCreate reads those arguments and calls loadWarningSettings,
 * which parses savedWarning from the device's param string and makes editedWarning as a working
 * copy. Tapping a row opens WarningValueSettingsFragment with a type code; the values chosen there
 * come back as CHANGE_WARNING_VALUE events, which update editedWarning only. The checkboxes just
 * mirror editedWarning in refreshUi. Leaving by the back button or back key compares warningParam
 * of both beans and asks for confirmation only when they differ.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.WarningBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import common.ActivityUtils
import common.ToastHolder
import contract.WarningValueSettingsView
import app.util.ViewUtils
import app.dialog.MiscUtils
import helper.UiHelpers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenter.WarningValueSettingsPresenter
import product.ProductCodes
import res.DrawableLoader
import app.text.Logger
import text.StringKey
import app.text.TextManager

class WarningSettingsFragment : BaseMvpFragment<WarningValueSettingsPresenter>(), WarningValueSettingsView {

    /**
     * Filled by loadWarningSettings; row taps are refused with a toast unless its enabled field is
     * 1, which includes the case where it is null.
     */
    var mainDevice: MainDevice? = null
    /**
     * Filled by loadWarningSettings; its modelCode decides in initViews whether the freeze row is
     * shown.
     */
    var subDevice: SubDevice? = null
    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var rlTemperature: RelativeLayout
    lateinit var tvTemperatureTitle: TextView
    lateinit var cbTemperature: CheckBox
    lateinit var rlHumidity: RelativeLayout
    lateinit var tvHumidityTitle: TextView
    lateinit var cbHumidity: CheckBox
    lateinit var rlFreeze: RelativeLayout
    lateinit var tvFreezeTitle: TextView
    lateinit var cbFreeze: CheckBox
    /**
     * Taken from the "MID" argument in onCreate, with "" if it is missing; used for device
     * lookups, passed to the value screen and matched against incoming events.
     */
    var deviceMid = ""
    /**
     * Taken from the "addr" argument; Bundle.getInt gives 0 when the key is absent, so the default
     * of 1 is always overwritten.
     */
    var subDeviceAddr = 1
    /**
     * Baseline parsed from the device; dirty checks compare its warningParam with editedWarning's.
     */
    var savedWarning: WarningBean = WarningBean()
    /**
     * Working copy that events change; loadWarningSettings replaces it with a fresh copy whenever
     * the device param holds a warning field.
     */
    var editedWarning = savedWarning.copy()

    /**
     * Returns true for every touch, so the checkboxes consume their touches and never toggle
     * themselves; their checked state comes only from refreshUi.
     */
    private val listeners = View.OnTouchListener { view, motionEvent -> true }

    override fun initViews() {
        // The presenter is created here and its view is assigned again in onResume.
        presenter = WarningValueSettingsPresenter()
        presenter.view = this
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        val btnSave = requireView().findViewById<ImageButton>(R.id.btnSave)
        rlTemperature = requireView().findViewById(R.id.rlTemperature)
        tvTemperatureTitle = requireView().findViewById(R.id.tvTemperatureTitle)
        cbTemperature = requireView().findViewById(R.id.cbTemperature)
        rlHumidity = requireView().findViewById(R.id.rlHumidity)
        tvHumidityTitle = requireView().findViewById(R.id.tvHumidityTitle)
        cbHumidity = requireView().findViewById(R.id.cbHumidity)
        rlFreeze = requireView().findViewById(R.id.rlFreeze)
        tvFreezeTitle = requireView().findViewById(R.id.tvFreezeTitle)
        cbFreeze = requireView().findViewById(R.id.cbFreeze)
        // Each checkbox gets its own StateListDrawable, because a drawable tracks the state of the
        // one view it is attached to. The four entries cover every checked/enabled combination;
        // the disabled images appear when refreshUi disables the boxes for users without rights.
        val stateListDrawable = StateListDrawable()
        stateListDrawable.addState(arrayOf(-android.R.attr.state_checked, android.R.attr.state_enabled).toIntArray(), hostContext().getDrawable(R.mipmap.img_plan_check_off))
        stateListDrawable.addState(arrayOf(android.R.attr.state_checked, android.R.attr.state_enabled).toIntArray(), DrawableLoader.loadDrawable(hostContext(), R.mipmap.img_plan_check_on))
        stateListDrawable.addState(arrayOf(-android.R.attr.state_checked, -android.R.attr.state_enabled).toIntArray(), hostContext().getDrawable(R.mipmap.img_plan_check_off_disable))
        stateListDrawable.addState(arrayOf(android.R.attr.state_checked, -android.R.attr.state_enabled).toIntArray(), DrawableLoader.loadDrawable(hostContext(), R.mipmap.img_plan_check_on_disable))
        cbFreeze.setBackground(stateListDrawable)
        val stateListDrawable2 = StateListDrawable()
        stateListDrawable2.addState(arrayOf(-android.R.attr.state_checked, android.R.attr.state_enabled).toIntArray(), hostContext().getDrawable(R.mipmap.img_plan_check_off))
        stateListDrawable2.addState(arrayOf(android.R.attr.state_checked, android.R.attr.state_enabled).toIntArray(), DrawableLoader.loadDrawable(hostContext(), R.mipmap.img_plan_check_on))
        stateListDrawable2.addState(arrayOf(-android.R.attr.state_checked, -android.R.attr.state_enabled).toIntArray(), hostContext().getDrawable(R.mipmap.img_plan_check_off_disable))
        stateListDrawable2.addState(arrayOf(android.R.attr.state_checked, -android.R.attr.state_enabled).toIntArray(), DrawableLoader.loadDrawable(hostContext(), R.mipmap.img_plan_check_on_disable))
        cbHumidity.setBackground(stateListDrawable2)
        val stateListDrawable3 = StateListDrawable()
        stateListDrawable3.addState(arrayOf(-android.R.attr.state_checked, android.R.attr.state_enabled).toIntArray(), hostContext().getDrawable(R.mipmap.img_plan_check_off))
        stateListDrawable3.addState(arrayOf(android.R.attr.state_checked, android.R.attr.state_enabled).toIntArray(), DrawableLoader.loadDrawable(hostContext(), R.mipmap.img_plan_check_on))
        stateListDrawable3.addState(arrayOf(-android.R.attr.state_checked, -android.R.attr.state_enabled).toIntArray(), hostContext().getDrawable(R.mipmap.img_plan_check_off_disable))
        stateListDrawable3.addState(arrayOf(android.R.attr.state_checked, -android.R.attr.state_enabled).toIntArray(), DrawableLoader.loadDrawable(hostContext(), R.mipmap.img_plan_check_on_disable))
        cbTemperature.setBackground(stateListDrawable3)
        UiHelpers.setTextFromKey(TextManager.TextLookup, StringKey.SENSOR_TEMPERATURE_WARNING, tvTemperatureTitle)
        tvHumidityTitle.setText(TextManager.TextLookup.getText(StringKey.SENSOR_HUMIDITY_WARNING))
        tvFreezeTitle.setText(TextManager.TextLookup.getText(StringKey.SENSOR_FREEZE_WARNING))
        tvTitle.setText(TextManager.TextLookup.getText(StringKey.SENSOR_WARNING_SETTINGS))
        // subDevice is set by loadWarningSettings in onCreate; if it is null, the comparison is
        // also unequal and the freeze row is hidden.
        if (subDevice?.modelCode != ProductCodes.FREEZE_MODEL.code) {
            rlFreeze.setVisibility(View.GONE)
        }
    }

    override fun refresh() {
        refreshUi()
    }

    override fun initListeners() {
        // Same discard check as in onKeyDown, so the on-screen back button and the hardware back
        // key behave alike.
        ViewUtils.bindOnce(btnBack) {
            // If the edited params match the saved ones, popBackStack() is called straight away. Otherwise
            // the user must confirm discarding the edits.
            if (savedWarning.warningParam == editedWarning.warningParam) {
                popBackStack()
                return@bindOnce
            }
            val dialogBuilder = HintDialog.DialogBuilder(hostContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, dialogBuilder)
            dialogBuilder.addButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                dialog.dismiss()
                popBackStack()
            }
            dialogBuilder.build().show()
        }
        // Refused while the gateway is disabled. Otherwise, owners and users with rights can
        // always open the editor, while other users can open it only when the temperature warning
        // is checked.
        ViewUtils.bindOnce(rlTemperature) {
            if (mainDevice?.enabled != 1) {
                val str = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.AppState.get().widthPixels > 0 && str.isNotEmpty()) {
                    // The toast held in ToastHolder is cancelled and replaced first, so repeated
                    // taps do not queue toasts. The toast is only shown when the screen width is
                    // known and the hint text is not empty.
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.AppContextHolder.get(), str, Toast.LENGTH_SHORT)
                    ToastHolder.toast = toast
                    toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bindOnce
            }
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1 || cbTemperature.isChecked) {
                val bundle = Bundle()
                bundle.putString("MID", deviceMid)
                bundle.putInt("addr", subDeviceAddr)
                // Type 0 means temperature here and in dealEventMsg; 1 is humidity and 2 is
                // freeze.
                bundle.putInt("type", 0)
                val fragment = WarningValueSettingsFragment()
                fragment.arguments = bundle
                startFragment(fragment)
            }
        }
        cbTemperature.setOnTouchListener(listeners)
        // Same gate as the temperature row, but it opens the editor with type 1.
        ViewUtils.bindOnce(rlHumidity) {
            if (mainDevice?.enabled != 1) {
                val str = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.AppState.get().widthPixels > 0 && str.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.AppContextHolder.get(), str, Toast.LENGTH_SHORT)
                    ToastHolder.toast = toast
                    toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bindOnce
            }
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1 || cbHumidity.isChecked) {
                val bundle = Bundle()
                bundle.putString("MID", deviceMid)
                bundle.putInt("addr", subDeviceAddr)
                bundle.putInt("type", 1)
                val fragment = WarningValueSettingsFragment()
                fragment.arguments = bundle
                startFragment(fragment)
            }
        }
        cbHumidity.setOnTouchListener(listeners)
        // Same gate again, with type 2; this row is only reachable when initViews left it visible.
        ViewUtils.bindOnce(rlFreeze) {
            if (mainDevice?.enabled != 1) {
                val str = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.AppState.get().widthPixels > 0 && str.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.AppContextHolder.get(), str, Toast.LENGTH_SHORT)
                    ToastHolder.toast = toast
                    toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bindOnce
            }
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1 || cbFreeze.isChecked) {
                val bundle = Bundle()
                bundle.putString("MID", deviceMid)
                bundle.putInt("addr", subDeviceAddr)
                bundle.putInt("type", 2)
                val fragment = WarningValueSettingsFragment()
                fragment.arguments = bundle
                startFragment(fragment)
            }
        }
        cbFreeze.setOnTouchListener(listeners)
    }

    private fun refreshUi() {
        // loadWarningSettings overwrites editedWarning with a copy of the saved state. Any edit
        // that differs from the saved state is therefore held here and put back afterwards. For
        // example, if a humidity range was changed on the value screen, returning here calls
        // onResume, and without this step the change would be lost.
        val pendingWarning = editedWarning.takeIf { it.warningParam != savedWarning.warningParam }
        loadWarningSettings()
        if (pendingWarning != null) {
            editedWarning = pendingWarning
        }
        // Only the home owner or members with rights may toggle the warnings
        val isEditable = Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1
        cbTemperature.setEnabled(isEditable)
        cbHumidity.setEnabled(isEditable)
        cbFreeze.setEnabled(isEditable)
        // A box shows as checked when either its low or its high bound is on; freeze has a single
        // flag.
        cbTemperature.setChecked(editedWarning.isHighTempOn || editedWarning.isLowTempOn)
        cbHumidity.setChecked(editedWarning.isLowHumidityOn || editedWarning.isHighHumidityOn)
        cbFreeze.setChecked(editedWarning.isFreezeOn)
    }

    fun loadWarningSettings() {
        // If the gateway or sub-device can no longer be found, the host activity is finished and
        // savedWarning and editedWarning keep their earlier values.
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            ActivityUtils.getActivity(this)?.finish()
            return
        }
        val device = Business.getSubDevice(deviceMid, subDeviceAddr)
        subDevice = device
        if (device == null) {
            ActivityUtils.getActivity(this)?.finish()
            return
        }
        val param = device.param
        if (param != null && param.isNotEmpty()) {
            // The warning settings are the fourth comma-separated field. For "a,b,c,X", X is
            // parsed; a param with three fields or fewer leaves both beans unchanged.
            val elements = param.split(",")
            if (elements.size > 3) {
                val str = elements[3]
                savedWarning = WarningBean.getWarningBeanByParam(str)
                Logger.logError(TAG, savedWarning.toString())
                editedWarning = savedWarning.copy()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning false for other keys lets them be handled elsewhere; true marks the back key
        // as consumed even while the dialog is waiting.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false
        }
        if (savedWarning.warningParam == editedWarning.warningParam) {
            popBackStack()
            return true
        }
        val dialogBuilder = HintDialog.DialogBuilder(hostContext())
        MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, dialogBuilder)
        dialogBuilder.addButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
            dialog.dismiss()
            popBackStack()
        }
        dialogBuilder.build().show()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceMid = requireArguments().getString("MID", "")
        subDeviceAddr = requireArguments().getInt("addr")
        // The device is loaded as soon as the arguments are known, and again on each refreshUi.
        loadWarningSettings()
    }

    override val layoutId: Int
        get() = R.layout.fragment_warning_settings

    override fun onResume() {
        super.onResume()
        // The presenter's view is assigned again on every resume, not only in initViews.
        presenter.view = this
        refreshUi()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Broadcast messages are ignored except UPDATE_HOME_FRAGMENT, which redraws from the
        // latest device data.
        if (UiHelpers.isMultiMsg(msg, "msg", "multi")) {
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                postToFragment { refresh() }
                return
            }
            return
        }
        // Only events addressed to this screen's TAG with CHANGE_WARNING_VALUE pass.
        if (msg.target != TAG || msg.action != Action.CHANGE_WARNING_VALUE) {
            return
        }
        // The casts require data1 to data5 to be String, Int, Int, Float and Float; any other type
        // throws ClassCastException before the device filter below runs.
        val data1 = msg.data1
        val mid = data1 as String
        val data2 = msg.data2
        val addr = data2 as Int
        val data3 = msg.data3
        val type = data3 as Int
        val data4 = msg.data4
        val v1 = data4 as Float
        val data5 = msg.data5
        val v2 = data5 as Float
        // Events for another gateway or sub-device address are dropped.
        if (deviceMid != mid || subDeviceAddr != addr) {
            return
        }
        if (type == 0) {
            // v1 is the low bound and v2 the high bound, compared with the display values. The
            // setters receive the home's temperature unit, or 0 when there is no home. A changed
            // range switches on both the low and the high warning.
            if (editedWarning.displayLowTemp != v1 || editedWarning.displayHighTemp != v2) {
                editedWarning.setLowTemp(v1, Business.mHome?.temperatureUnit ?: 0)
                editedWarning.setHighTemp(v2, Business.mHome?.temperatureUnit ?: 0)
                editedWarning.isHighTempOn = true
                editedWarning.isLowTempOn = true
            }
        } else if (type == 1) {
            // Humidity values are stored as given, with no unit conversion; a changed range also
            // switches on both flags.
            if (editedWarning.lowHumidity != v1 || editedWarning.highHumidity != v2) {
                editedWarning.lowHumidity = v1
                editedWarning.highHumidity = v2
                editedWarning.isHighHumidityOn = true
                editedWarning.isLowHumidityOn = true
            }
        } else if (type == 2 && editedWarning.displayFreezeTemp != v1) {
            editedWarning.setFreezeTemp(v1, Business.mHome?.temperatureUnit ?: 0)
            editedWarning.isFreezeOn = true
        }
        // The redraw is posted, so the checkboxes show the edit. The change lives only in
        // editedWarning until it is saved, and the back navigation will ask before discarding it.
        postToFragment { refresh() }
    }
}
