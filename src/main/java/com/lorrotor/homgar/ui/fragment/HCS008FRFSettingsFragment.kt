/*
 * Shows and edits the settings of one sub-device, which is identified by the "MID" string and
 * "addr" int arguments. onCreate loads the main device, the sub-device and the panel from
 * Business, bindViews wires the views and the fixed fields, and onResume sets the localized labels
 * and then calls refreshUi. Each editable row first requires the home owner or a right code of 1,
 * then a main device whose enabled value is 1, and only then opens a dialog or a child fragment
 * that gets the same id and address. Results come back through the SettingsView callbacks, which
 * update views, redraw through refreshUi or close the activity.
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
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import common.ActivityUtils
import common.ToastHolder
import app.device.mvp.SettingsView
import app.dialog.MiscUtils
import app.util.ViewUtils
import text.StringKey
import app.text.TextManager
import app.device.SettingsPresenter
import app.util.ColorUtils
import java.math.BigDecimal
import java.util.LinkedHashMap
import theme.ThemeColors

/**
 * Serves as the SettingsView for a SettingsPresenter that it creates in bindViews; onResume points
 * the presenter's view at this instance again, so later callbacks reach it.
 */
class HCS008FRFSettingsFragment : BaseMvpFragment<SettingsPresenter>(), SettingsView {
    lateinit var tvTitle: TextView
    lateinit var tvName: TextView
    /**
     * subDevice and mainDevice are reloaded on every refreshUi, but devicePanel is read only in
     * onCreate, so the rssi and bat values shown keep what was loaded when the fragment was
     * created.
     */
    var subDevice: SubDevice? = null
    var devicePanel: DevicePanel? = null
    var mainDevice: MainDevice? = null
    lateinit var tvRssi: TextView
    lateinit var tvFirmwareVer: TextView
    lateinit var tvNameTitle: TextView
    lateinit var tvDeviceModel: TextView
    lateinit var tvDeviceId: TextView
    lateinit var tvDisplacement: TextView
    lateinit var tvFirmwareVerTitle: TextView
    lateinit var tvRssiTitle: TextView
    lateinit var tvDeviceModelTitle: TextView
    lateinit var tvDeviceIdTitle: TextView
    lateinit var tvBat: TextView
    lateinit var tvBatTitle: TextView
    lateinit var tvDeviceAddress: TextView
    lateinit var tvDeviceAddressTitle: TextView
    lateinit var rlName: RelativeLayout
    lateinit var rlDisplacement: RelativeLayout
    lateinit var btnDelete: ImageButton
    lateinit var ivChevron5: ImageView
    lateinit var ivChevron4: ImageView
    lateinit var ivChevron3: ImageView
    lateinit var ivChevron2: ImageView
    lateinit var ivChevron1: ImageView
    lateinit var btnBack: ImageButton
    lateinit var tvCustomization: TextView
    lateinit var rlCustomization: RelativeLayout
    lateinit var rlWarning: RelativeLayout
    lateinit var tvWarningTitle: TextView
    lateinit var rlCorrection: RelativeLayout
    lateinit var tvCorrectionTitle: TextView
    lateinit var cbWarning: CheckBox
    lateinit var tvWarningDuration: TextView
    lateinit var tvWarningUsage: TextView
    lateinit var rlCleared: RelativeLayout
    lateinit var tvCleared: TextView
    /**
     * Nothing in this file adds entries; clearCustomMap, which onDestroyView also runs, empties
     * it.
     */
    var customMap = LinkedHashMap<Any,Any>()
    /**
     * Both values come from the arguments in onCreate and are forwarded unchanged to the child
     * fragments; deviceAddr is 0 if "addr" is absent.
     */
    var deviceId = ""
    var deviceAddr = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments, so every caller
        // must supply the bundle.
        deviceId = requireArguments().getString("MID","")
        deviceAddr = requireArguments().getInt("addr")
        // Any of these lookups may return null, and the rest of the class reads the results
        // through safe calls.
        mainDevice = Business.getMainDevice(deviceId)
        subDevice = Business.getSubDevice(deviceId,deviceAddr)
        devicePanel = Business.getSubDevicePanel(Business.getDeviceList(),deviceId,deviceAddr,1,0)
    }

    /**
     * Runs after bindViews has filled the lateinit views. Because the labels are reapplied and
     * refreshUi runs on each resume, values changed in a child screen appear when the user comes
     * back.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        ViewUtils.setStringText(TextManager.TextLookup, StringKey.SENSOR_SETTINGS_TITLE,tvTitle)
        // The !! calls throw if the lookup has no text for the key; the lines without !! pass a
        // possibly null text straight to the view.
        tvNameTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)!!
        tvCustomization.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvDeviceIdTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_ID)!!
        tvDeviceModelTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODEL)!!
        tvDeviceAddressTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_ADDRESS)!!
        tvCorrectionTitle.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_WATER_CORRECTION)
        tvWarningTitle.text = TextManager.TextLookup.getText(StringKey.SENSOR_WARNING_SETTINGS)
        tvBatTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT)!!
        tvRssiTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_RF_RSSI)!!
        tvFirmwareVerTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_FIRMWARE_VERSION)!!
        tvDisplacement.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)!!
        tvWarningTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_WATER_WARNING)!!
        tvCleared.text = TextManager.TextLookup.getText(StringKey.DEVICE_FLOW_CLEARING)!!
        refreshUi()
    }

    override fun bindViews() {
        // The presenter is created here, so it exists before onResume or any click handler uses
        // it.
        presenter = SettingsPresenter()
        presenter.view = this
        tvTitle = requireView().findViewById(R.id.tvTitle)
        this.tvName = requireView().findViewById(R.id.tvName)
        this.tvRssi = requireView().findViewById(R.id.tvRssi)
        this.tvFirmwareVer = requireView().findViewById(R.id.tvFirmwareVer)
        this.tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
        tvDeviceModel = this.requireView().findViewById(R.id.tvDeviceModel)
        this.tvDeviceId = requireView().findViewById(R.id.tvDeviceId)
        this.tvDisplacement = requireView().findViewById(R.id.tvDisplacement)
        this.tvFirmwareVerTitle = requireView().findViewById(R.id.tvFirmwareVerTitle)
        this.tvRssiTitle = requireView().findViewById(R.id.tvRssiTitle)
        this.tvDeviceModelTitle = requireView().findViewById(R.id.tvDeviceModelTitle)
        this.tvDeviceIdTitle = requireView().findViewById(R.id.tvDeviceIdTitle)
        this.tvBat = requireView().findViewById(R.id.tvBat)
        this.tvBatTitle = requireView().findViewById(R.id.tvBatTitle)
        this.tvDeviceAddress = requireView().findViewById(R.id.tvDeviceAddress)
        this.tvDeviceAddressTitle = requireView().findViewById(R.id.tvDeviceAddressTitle)
        this.rlName = requireView().findViewById(R.id.rlName)
        this.rlDisplacement = requireView().findViewById(R.id.rlDisplacement)
        this.btnDelete = requireView().findViewById(R.id.btnDelete)
        this.ivChevron2 = requireView().findViewById(R.id.ivChevron2)
        this.ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        this.ivChevron3 = requireView().findViewById(R.id.ivChevron3)
        this.ivChevron4 = requireView().findViewById(R.id.ivChevron4)
        this.ivChevron5 = requireView().findViewById(R.id.ivChevron5)
        this.btnBack = requireView().findViewById(R.id.btnBack)
        this.tvCustomization = requireView().findViewById(R.id.tvCustomization)
        this.rlCustomization = requireView().findViewById(R.id.rlCustomization)
        this.rlCorrection = requireView().findViewById(R.id.rlCorrection)
        this.tvCorrectionTitle = requireView().findViewById(R.id.tvCorrectionTitle)
        this.rlWarning = requireView().findViewById(R.id.rlWarning)
        this.tvWarningTitle = requireView().findViewById(R.id.tvWarningTitle)
        this.cbWarning = requireView().findViewById(R.id.cbWarning)
        this.tvWarningDuration = requireView().findViewById(R.id.tvWarningDuration)
        this.tvWarningUsage = requireView().findViewById(R.id.tvWarningUsage)
        this.rlCleared = requireView().findViewById(R.id.rlCleared)
        this.tvCleared = requireView().findViewById(R.id.tvCleared)

        // SRC_IN keeps the shape of the delete icon and paints it in the theme colour.
        val color = ThemeColors.getColor(this.requireContext(), 1)
        val filter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        btnDelete.setColorFilter(filter)

        // StateListDrawable uses the first state set that matches, and a negated attribute means
        // that state must be absent. The four entries cover checked or unchecked crossed with
        // enabled or disabled, so refreshUi's isEnabled switch selects the normal or the disabled
        // images.
        val states = StateListDrawable()
        states.addState(arrayOf(-android.R.attr.state_checked,android.R.attr.state_enabled).toIntArray(),requireContext().getDrawable(R.mipmap.img_plan_check_off))
        states.addState(arrayOf(android.R.attr.state_checked,android.R.attr.state_enabled).toIntArray(), ColorUtils.resolveDrawable(requireContext(),R.mipmap.img_plan_check_on))
        states.addState(arrayOf(-android.R.attr.state_checked,-android.R.attr.state_enabled).toIntArray(), requireContext().getDrawable(R.mipmap.img_plan_check_off_disable))
        states.addState(arrayOf(android.R.attr.state_checked,-android.R.attr.state_enabled).toIntArray(), ColorUtils.resolveDrawable(requireContext(), R.mipmap.img_plan_check_on_disable))
        cbWarning.background = states
        // The name is filled only here and in setDeviceName; refreshUi does not touch it, while
        // the other values below stay as loaded in onCreate.
        tvName.setText(subDevice?.getDisplayName())
        tvDeviceId.setText(subDevice?.getDID())
        // Only a non-null, empty customerModel falls back to getModel(); setDeviceName applies the
        // same choice.
        tvDeviceModel.setText(if (subDevice?.customerModel?.isEmpty() == true) subDevice?.getModel() else subDevice?.customerModel)
        tvDeviceAddress.setText(subDevice?.getAddr().toString())

    }

    override fun bindClickListeners() {

        // Returns without any permission check, unlike the rows below.
        ClickBinder.bind(btnBack) {
            popBackStack()
        }

        ClickBinder.bind(rlName) {

            // Each row repeats two gates. A user who is neither owner nor right code 1 gets no
            // reaction at all. Otherwise a main device whose enabled is not 1 produces the gateway
            // hint instead of the action.
            if ((Business.getMHome()?.getOwner() == 1 || Business.getMHome()?.getRightCode() == 1)) {
                // A null mainDevice also fails this test and gets the hint.
                if (mainDevice?.enabled != 1) {
                    val str: String = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)!!
                    // The hint shows only while an activity is counted and the text is non-empty;
                    // the shared toast is cancelled first, so repeated taps replace the hint
                    // rather than queue more.
                    if (HomgarApp.getInstance().activityCount > 0 && str.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(
                            HomgarApp.getContext(),
                            str,
                            Toast.LENGTH_SHORT
                        )
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                    }
                } else {
                    val device = subDevice
                    if (device != null) {
                        // it is this fragment, and it goes to NameConfirmListener together with
                        // the device being renamed.
                        this.let {
                            val builder: EditDialog.DialogBuilder =
                                EditDialog.DialogBuilder(requireContext())
                            builder.dialog.mEditText.setText(TextManager.TextLookup.getText(StringKey.DEVICE_NAME)!!)
                            builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT)!!)
                            builder.build()
                            // The content is the current name, or an empty field when getName() is
                            // null; it is set after build().
                            builder.setContent(device.getName() ?: "")
                            builder.setPositiveButton(
                                TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)!!,
                                NameConfirmListener(
                                    it,
                                    device
                                )
                            )
                            builder.dialog.show()
                        }
                    }
                }
            }
        }

        ClickBinder.bind(rlCustomization) {

            if ((Business.getMHome()?.getOwner() == 1 || Business.getMHome()?.getRightCode() == 1)) {
                if (mainDevice?.enabled != 1) {
                    val str: String = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)!!
                    if (HomgarApp.getInstance().activityCount > 0 && str.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(
                            HomgarApp.getContext(),
                            str,
                            Toast.LENGTH_SHORT
                        )
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    // return@bind leaves only this click lambda, so the rest of the handler is
                    // skipped when the gateway is disabled.
                    return@bind
                }
                val device = subDevice
                // This row does nothing when subDevice is null; the correction and warning rows do
                // not make that check.
                if (device != null) {
                    val bundle = Bundle()
                    bundle.putString("MID", deviceId)
                    bundle.putInt("addr", deviceAddr)
                    // The style screen receives the product code as well as the id and the
                    // address.
                    bundle.putInt("pCode",device.getPCode())
                    val deviceFragment = HCS008FRFStyleFragment()
                    deviceFragment.arguments = bundle!!
                    startFragment(deviceFragment)
                }
            }
        }

        ClickBinder.bind(rlDisplacement) {

            if ((Business.getMHome()?.getOwner() == 1 || Business.getMHome()?.getRightCode() == 1)) {
                if (mainDevice?.enabled != 1) {
                    val str: String = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)!!
                    if (HomgarApp.getInstance().activityCount > 0 && str.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(
                            HomgarApp.getContext(),
                            str,
                            Toast.LENGTH_SHORT
                        )
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                    }
                } else {
                    // Model info is looked up by model code, with 0 when subDevice is null. It is
                    // sent as the "data" parcelable together with type 2, the iot id, the product
                    // code and the device id, but not the address.
                    val deviceModel =
                        GlobalModelUtils.getDeviceModelInfo(subDevice?.getModelCode() ?: 0)
                    val bundle = Bundle()
                    bundle.putString("MID", deviceId)
                    bundle.putString("iot_id", mainDevice?.getIotId())
                    bundle.putInt("pCode", subDevice?.getPCode() ?: 0)
                    bundle.putString(
                        "device_id",
                        subDevice?.getDID()
                    )
                    bundle.putParcelable("data", deviceModel)
                    bundle.putInt("type", 2)
                    val fragment = AddChildDeviceGuideFragment()
                    fragment.arguments = bundle!!
                    this.startFragment(fragment)
                }
            }
        }

        // a disabled checkbox swallows touches
        cbWarning.setOnTouchListener { v, event ->
            if (!cbWarning.isEnabled)
                return@setOnTouchListener true
            // The checkbox only mirrors the device state, so touches never toggle it; refreshUi
            // sets the checked state from flowMeterWarningValue.
            return@setOnTouchListener true
        }

        // The correction and warning screens receive only the id and the address.
        ClickBinder.bind(rlCorrection) {

            if ((Business.getMHome()?.getOwner() == 1 || Business.getMHome()?.getRightCode() == 1)) {
                if (mainDevice?.enabled != 1) {
                    val str: String = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)!!
                    if (HomgarApp.getInstance().activityCount > 0 && str.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(
                            HomgarApp.getContext(),
                            str,
                            Toast.LENGTH_SHORT
                        )
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return@bind
                }
                val bundle = Bundle()
                bundle.putString("MID", deviceId)
                bundle.putInt("addr", deviceAddr)
                val fragment = HCS008FRFCorrectionFragment()
                fragment.arguments = bundle
                startFragment(fragment!!)
            }
        }

        // Changes saved on the warning screen show up here when onResume runs refreshUi after the
        // user returns.
        ClickBinder.bind(rlWarning) {

            if ((Business.getMHome()?.getOwner() == 1 || Business.getMHome()?.getRightCode() == 1)) {
                if (mainDevice?.enabled != 1) {
                    val str: String = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)!!
                    if (HomgarApp.getInstance().activityCount > 0 && str.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(
                            HomgarApp.getContext(),
                            str,
                            Toast.LENGTH_SHORT
                        )
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return@bind
                }
                val bundle = Bundle()
                bundle.putString("MID", deviceId)
                bundle.putInt("addr", deviceAddr)
                val fragment = HCS008FRFWarningFragment()
                fragment.arguments = bundle!!
                startFragment(fragment)
            }
        }

        ClickBinder.bind(rlCleared) {

            if ((Business.getMHome()?.getOwner() == 1 || Business.getMHome()?.getRightCode() == 1)) {
                if (mainDevice?.enabled != 1) {
                    val str: String = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)!!
                    if (HomgarApp.getInstance().activityCount > 0 && str.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(
                            HomgarApp.getContext(),
                            str,
                            Toast.LENGTH_SHORT
                        )
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                    }
                } else {
                    // The confirm button hands this fragment to WaterFlowClearListener; a
                    // successful clear comes back through onWaterFlowCleared.
                    val builder = HintDialog.DialogBuilder(this.requireContext())
                    MiscUtils.showHintDialog(
                        TextManager.TextLookup,
                        StringKey.WATER_FLOW_CLEAR_HINT,
                        builder
                    )
                    builder.setPositiveButton(
                        TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)!!,
                        WaterFlowClearListener(this)
                    )
                    builder.build().show()
                }
            }
        }

        // There is no gate here; refreshUi makes this button INVISIBLE for users without rights,
        // and an invisible view receives no clicks.
        ClickBinder.bind(btnDelete) {

            val builder: HintDialog.DialogBuilder =
                HintDialog.DialogBuilder(requireContext())
            MiscUtils.showHintDialog(
                TextManager.TextLookup,
                StringKey.DEL_DEVICE_HINT,
                builder
            )
            builder.setPositiveButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                DeleteConfirmListener(
                    this
                )
            )
            builder.build().show()
        }
    }

    /**
     * Called from onResume, refresh and onWaterFlowCleared.
     */
    fun refreshUi() {
        mainDevice = Business.getMainDevice(deviceId)
        // finish() does not stop this method, so the code below still writes the values it holds;
        // with a null subDevice the firmware text is set to null and the checkbox ends unchecked.
        if (mainDevice == null) {
            ActivityUtils.getActivity(this)?.finish()
        } else {
            subDevice = Business.getSubDevice(deviceId, deviceAddr)
            if (subDevice == null) {
                ActivityUtils.getActivity(this)?.finish()
            }
        }
        // isTakeOn decides whether live values are shown. Example: bat 2 with isTakeOn true shows
        // DEVICE_BAT_LOW, but the same panel with isTakeOn false shows rssi "0" and
        // DEVICE_BAT_NONE, because only bat 3 keeps its own text (DEVICE_BAT_LACK) in that branch.
        if (devicePanel != null && devicePanel!!.isTakeOn) {
            tvRssi.text = devicePanel?.rssi.toString()
            // Any bat value outside 0 to 3 falls back to the DEVICE_BAT_NONE text.
            val str: String = when (devicePanel?.bat) {
                0 -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
                1 -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NORMAL)
                2 -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_LOW)
                3 -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_LACK)
                else -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
            }
            tvBat.text = str
        } else {
            tvRssi.text = "0"
            if (devicePanel?.bat == 3) {
                ViewUtils.setStringText(
                    TextManager.TextLookup,
                    StringKey.DEVICE_BAT_LACK,
                    tvBat
                )
            } else {
                ViewUtils.setStringText(
                    TextManager.TextLookup,
                    StringKey.DEVICE_BAT_NONE,
                    tvBat
                )
            }
        }

        tvFirmwareVer.text = subDevice?.getSoftVer()

        // The checked state comes only from the device: a warning value above 0 means on, while 0
        // or a null subDevice means off and hides both detail lines.
        cbWarning.isChecked = (subDevice?.flowMeterWarningValue ?: 0) > 0
        if (cbWarning.isChecked) {
           // zh-CN gets a full-width colon and no space before the hour label; other languages get
           // ":" and a leading space. Example in English with duration 2: cycle label, then ": 2
           // ", then the hour label.
           val connection: String = if (Business.getLanguage() == "zh-CN") "：" else ":"
            val string: String = if (Business.getLanguage() == "zh-CN") {
                TextManager.TextLookup.getText(StringKey.TIME_HOUR)
            } else {
                " " + TextManager.TextLookup.getText(StringKey.TIME_HOUR)
            }
            tvWarningDuration.text = TextManager.TextLookup.getText(StringKey.DEVICE_DETECTION_CYCLE)
                .toString() + connection + subDevice?.flowMeterWarningDuration + string
            if (subDevice != null) {
                var i: Int = subDevice!!.getFlowMeterWarningValue()
                // A volume unit of 0 shows the stored value as litres. Any other value, including
                // the null from a missing home, converts it; for example, a stored 100 becomes
                // 26.42 before setScale rounds it to a whole number. The unit label below uses the
                // same test, so the number and the unit always match.
                if (Business.getMHome()?.getVolumeUnit() != 0) {
                    // litres to US gallons
                    i = BigDecimal(subDevice!!.flowMeterWarningValue * 0.2642).setScale(
                        0,
                        4
                    )
                        .intValue()
                }
                val quantityUnitName: String =
                    if (Business.getMHome()?.getVolumeUnit() == 0) TextManager.TextLookup.getText(
                        StringKey.UNIT_CAPACITY_L
                    ).toString() else TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_GAL)
                        .toString()
                tvWarningUsage.text =
                    TextManager.TextLookup.getText(StringKey.DEVICE_WATER_STANDARD)
                        .toString() + connection + i + " " + quantityUnitName
            }
            tvWarningDuration.visibility = View.VISIBLE
            tvWarningUsage.visibility = View.VISIBLE
        } else {
            tvWarningDuration.visibility = View.GONE
            tvWarningUsage.visibility = View.GONE
        }
        // Users with rights get the delete button, all five chevrons and an enabled checkbox with
        // the normal images. Everyone else gets INVISIBLE views, which keep their layout space,
        // and the disabled checkbox images.
        if (Business.getMHome()?.getOwner() == 1 || Business.getMHome()?.getRightCode() == 1) {
            btnDelete.visibility = View.VISIBLE
            ivChevron1.visibility = View.VISIBLE
            ivChevron2.visibility = View.VISIBLE
            ivChevron3.visibility = View.VISIBLE
            ivChevron4.visibility = View.VISIBLE
            ivChevron5.visibility = View.VISIBLE
            cbWarning.isEnabled = true
            return
        }
        btnDelete.visibility = View.INVISIBLE
        ivChevron1.visibility = View.INVISIBLE
        ivChevron2.visibility = View.INVISIBLE
        ivChevron3.visibility = View.INVISIBLE
        ivChevron4.visibility = View.INVISIBLE
        ivChevron5.visibility = View.INVISIBLE
        cbWarning.isEnabled = false
    }

    /**
     * Presenter callback after the flow has been cleared. It shows the success toast under the
     * same activity-count and non-empty rules as the hints, then redraws from the reloaded
     * sub-device.
     */
    override fun onWaterFlowCleared() {
        val str: String = TextManager.TextLookup.getText(StringKey.WATER_FLOW_CLEAR_SUC_HINT)!!
        if (HomgarApp.getInstance().activityCount > 0 && str.isNotEmpty()) {
            ToastHolder.toast?.cancel()
            ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), str, Toast.LENGTH_SHORT)
            ToastHolder.toast?.setGravity(17, 0, 0)
            ToastHolder.toast?.show()
        }
        refreshUi()
    }

    /**
     * Closes the hosting activity, not just this fragment, as refreshUi does when a device is
     * missing.
     */
    override fun finishPage() {
        ActivityUtils.getActivity(this)?.finish()
    }


    /**
     * str!! throws on null, so the presenter must pass a string. An empty name shows the model
     * text instead, chosen with the same customerModel rule as bindViews.
     */
    override fun setDeviceName(str: String?) {
        var str2: String? = str
        if (str2!!.isEmpty()) {
            str2 = if (subDevice?.customerModel?.isEmpty() == true) subDevice?.getModel() else subDevice?.customerModel
        }
        tvName.text = str2
    }

    override fun clearCustomMap() {
        customMap.clear()
    }

    /**
     * Presenter callback that redraws through refreshUi without reapplying the labels from
     * onResume.
     */
    override fun refresh() {
        refreshUi()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hcs008frf_settings
    }

    /**
     * The map is emptied each time the view is torn down, so a recreated view starts with no
     * entries.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCustomMap()
    }
    companion object {
        const val DEFAULT_VALUE = 0
    }

}
