/*
 * Shows one controller sub-device's settings and edits them: its name and, for each port, the
 * description, mist mode, run duration, bound soil sensor, stop and start humidity and water
 * correction. It also links to style, information, replacement and delete screens. onCreate looks
 * the device up in Business by the "MID" and "addr" arguments and keeps it as subDevice, with the
 * result of subDevice.copy() as subDevice2. Handlers write edits to subDevice2, and saveSettings
 * hands both to the presenter once name, port description or param differ. Results from child
 * screens arrive through EventBus messages in dealEventMsg, which redraw at once through
 * refreshPortViews or set autoRefresh so onResume redraws.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF

import io.reactivex.disposables.Disposable
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.device.ControllerSettingsPresenter
import app.device.mvp.ControllerSettingsView
import app.dialog.MiscUtils
import text.StringKey
import app.text.TextManager
import android.os.Bundle
import app.dialog.DurationPickerDialog
import app.text.StringResources
import app.ui.adapter.UtilityHelper
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.ui.fragment.device.StartWateringHumidityFragment
import com.lorrotor.homgar.ui.fragment.device.StopWateringHumidityFragment
import com.lorrotor.homgar.ui.fragment.device.WaterCorrectionFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import app.ui.ClickBinder
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.Home
import theme.ThemeColors
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addSubDevice.AddChildDeviceGuideFragment
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import app.activity.ReactViewUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.device.SubDevicePresenter
import app.dialog.CommonUtils
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import android.view.ViewGroup
import app.util.DensityUtils
import app.text.Logger
import com.lorrotor.homgar.base.HomGarBaseActivity

/**
 * Implements ControllerSettingsView, so the presenter created in initView reports back through
 * onSubDeviceUpdated and onSubDeviceDeleted. onResume attaches this fragment to it again as its
 * view. initData and refreshPortViews read lateinit views that initView assigns, so initView has
 * to have run before either of them.
 */
class ControllerSettingsFragment : BaseMvpFragment<ControllerSettingsPresenter>(),
    ControllerSettingsView {

    var backButton :  ImageButton? = null
    /**
     * Assigned from R.id.btnSave in initView. It is made INVISIBLE for users who are neither home
     * owner nor rightCode 1. A tap goes straight to saveSettings with no confirmation dialog.
     */
    lateinit var btnSave: ImageButton
    var extraButton  :  ImageButton? = null
    lateinit var deviceIcon: ImageView
    lateinit var nameText: TextView
    /**
     * refreshPortViews fills each port's description text in this order: the port's description,
     * then the device's displayModel, then its model.
     */
    lateinit var descText1: TextView
    lateinit var descText2: TextView
    lateinit var descText3: TextView
    lateinit var descText4: TextView
    /**
     * Shows ControllerPortParam.durationParam for the port. The value is reparsed from subDevice2
     * on every refreshPortViews call.
     */
    lateinit var durationText1: TextView
    lateinit var durationText2: TextView
    lateinit var durationText3: TextView
    lateinit var durationText4: TextView
    /**
     * Shows ControllerPortParam.mistModeParam for the port. It changes after a mist event updates
     * the port param and the views are redrawn.
     */
    lateinit var mistModeText1: TextView
    lateinit var mistModeText2: TextView
    lateinit var mistModeText3: TextView
    lateinit var mistModeText4: TextView
    /**
     * Screen title. onResume fills it through setTextFromResult on each resume, not once at
     * creation.
     */
    lateinit var titleView: TextView
    lateinit var displacementTitle: TextView
    lateinit var infoTitle: TextView
    // Content
    lateinit var customizationTitle: TextView

    lateinit var nameTitle: TextView
    lateinit var descTitle1: TextView
    lateinit var descTitle2: TextView
    lateinit var descTitle3: TextView
    lateinit var descTitle4: TextView

    lateinit var durationTitle1: TextView
    lateinit var durationTitle2: TextView
    lateinit var durationTitle3: TextView
    lateinit var durationTitle4: TextView
    lateinit var mistModeTitle1: TextView
    lateinit var mistModeTitle2: TextView
    lateinit var mistModeTitle3: TextView
    lateinit var mistModeTitle4: TextView

    /**
     * Station label at the top of each port block. refreshPortViews clears it for a one-port
     * device and sets the left and right valve texts for a two-port device. For three or four
     * ports it only changes its height.
     */
    lateinit var port1Station: TextView
    lateinit var port1SoilHygr: TextView
    lateinit var port1StartIrrHum: TextView
    lateinit var port1StopIrrHum: TextView
    lateinit var port2Station: TextView
    lateinit var port2SoilHygr: TextView
    lateinit var port2StartIrrHum: TextView
    lateinit var port2StopIrrHum: TextView
    lateinit var port3Station: TextView
    lateinit var port3SoilHygr: TextView
    lateinit var port3StartIrrHum: TextView
    lateinit var port3StopIrrHum: TextView
    lateinit var port4Station: TextView
    lateinit var port4SoilHygr: TextView
    lateinit var port4StartIrrHum: TextView
    lateinit var port4StopIrrHum: TextView
    /**
     * Row titles like this one get their text in onResume through the tv…Title aliases, so they
     * follow the current language each time the screen resumes.
     */
    lateinit var port1SoilHygrTitle: TextView
    lateinit var port1StartIrrHumTitle: TextView
    lateinit var port1StopIrrHumTitle: TextView

    lateinit var port1WaterCorrectionTitle: TextView
    lateinit var port2SoilHygrTitle: TextView
    lateinit var port2StartIrrHumTitle: TextView
    lateinit var port2StopIrrHumTitle: TextView

    lateinit var port2WaterCorrectionTitle: TextView
    lateinit var port3SoilHygrTitle: TextView
    lateinit var port3StartIrrHumTitle: TextView
    lateinit var port3StopIrrHumTitle: TextView
    lateinit var port3WaterCorrectionTitle: TextView
    lateinit var port4SoilHygrTitle: TextView
    lateinit var port4StartIrrHumTitle: TextView

    lateinit var port4StopIrrHumTitle: TextView
    lateinit var port4WaterCorrectionTitle: TextView

    // The port views as refreshPortViews reads them: the ones initData looks up.
    public val port1View: LinearLayout get() = portView1
    public val port2View: LinearLayout get() = portView2
    public val portView3Layout: LinearLayout get() = portView3
    public val port4View: LinearLayout get() = portView4

    /**
     * Row that opens ControllerInformationFragment. Its handler is the only row handler in
     * initData that checks neither role nor gateway state.
     */
    lateinit var infoLayout: RelativeLayout
    lateinit var descLayout1: RelativeLayout
    lateinit var durationLayout1: RelativeLayout
    lateinit var mistModeLayout1: RelativeLayout
    lateinit var descLayout2: RelativeLayout
    lateinit var displacementLayout: RelativeLayout
    /**
     * Soil sensor row for port 1. It opens BindingSoilSensorFragment with the current binding in
     * the bundle.
     */
    lateinit var port1SoilHygrRow: RelativeLayout
    lateinit var port2SoilHygrRow: RelativeLayout
    /**
     * Start-humidity row. refreshPortViews shows it only when the port has a soil sensor bound and
     * subDevice2.newPortParam is true; otherwise it is GONE.
     */
    lateinit var port1StartIrrHumRow: RelativeLayout
    /**
     * Stop-humidity row. It is visible whenever the port's soilDevice is nonzero and GONE when no
     * sensor is bound.
     */
    lateinit var port1StopIrrHumRow: RelativeLayout
    lateinit var port2StartIrrHumRow: RelativeLayout
    lateinit var port2StopIrrHumRow: RelativeLayout
    lateinit var port3StartIrrHumRow: RelativeLayout
    lateinit var port3StopIrrHumRow: RelativeLayout
    lateinit var port4StartIrrHumRow: RelativeLayout
    lateinit var port4StopIrrHumRow: RelativeLayout
    lateinit var port1WaterCorrectionRow: RelativeLayout
    lateinit var port2WaterCorrectionRow: RelativeLayout
    lateinit var durationLayout2: RelativeLayout

    lateinit var mistModeLayout2: RelativeLayout
    lateinit var customizationLayout: RelativeLayout
    // Row containers
    lateinit var nameLayout: RelativeLayout
    var iconView01  :  ImageView? = null
    var iconView02   :  ImageView? = null
    var iconView03   :  ImageView? = null
    var imgChevron1   :  ImageView? = null
    var imgChevron2   :  ImageView? = null
    var imgChevron3   :  ImageView? = null

    var port1Chevron1   :  ImageView? = null
    var port1Chevron2   :  ImageView? = null

    var port1Chevron3  :  ImageView? = null
    var port1Chevron4  :  ImageView? = null
    var port1Chevron5  :  ImageView? = null

    var port1Chevron6  :  ImageView? = null

    var port2Chevron1  :  ImageView? = null
    var port2Chevron2  :  ImageView? = null
    var port2Chevron3  :  ImageView? = null
    var port2Chevron4  :  ImageView? = null

    var port2Chevron6  :  ImageView? = null
    var port2Chevron7  :  ImageView? = null

    var port3Chevron1  :  ImageView? = null
    var port3Chevron2  :  ImageView? = null
    var port3Chevron3  :  ImageView? = null
    var port3Chevron4  :  ImageView? = null
    var port3Chevron5  :  ImageView? = null

    var port4Chevron1  :  ImageView? = null
    var port4Chevron2  :  ImageView? = null
    var port4Chevron3  :  ImageView? = null

    var port4Chevron4  :  ImageView? = null
    var port4Chevron5  :  ImageView? = null

    var port4Chevron6  :  ImageView? = null

    var port4Chevron7  :  ImageView? = null

    /**
     * Starts true so the first onResume draws the port views. refreshPortViews clears it, and
     * dealEventMsg sets it again when a change arrives while the fragment is not resumed, so the
     * redraw waits for the next onResume.
     */
    var autoRefresh :  Boolean = true

    /**
     * Gateway of this sub-device, read from Business by mid. onCreate, onResume and
     * UPDATE_HOME_FRAGMENT read it again. Most edit handlers require it to be non-null with
     * enabled == 1 before opening anything.
     */
    @JvmField var mainDevice :  MainDevice? = null
    /**
     * Device as Business returned it in onCreate. It is the baseline that the save and back checks
     * compare against, and it is passed as the last argument of updateSubDevice. Only
     * SET_MIST_PARAM and UPDATE_DEVICE_STYLE write to it here.
     */
    var subDevice :  SubDevice? = null
    /**
     * Working copy taken from subDevice.copy() in onCreate. Dialog prefills, event updates and
     * refreshPortViews all read or write this object. Any difference from subDevice in name,
     * portDescribe or param counts as an unsaved change.
     */
    @JvmField var subDevice2:  SubDevice? = null

    /**
     * Gateway key from the "MID" argument, "" when absent. It is used in every Business lookup and
     * forwarded in child bundles.
     */
    @JvmField var mid : String = ""
    /**
     * Sub-device address from the "addr" argument, -1 when absent. It is used with mid to look the
     * device up in Business.
     */
    @JvmField var address : Int = -1

    /** The save request in flight, as saveSettings keeps it. */
    var saveTask: Disposable? = null

    companion object {
        const val defaultIndex = 0

        // Leaves without a request when name, port description and parameters are unchanged.
        @JvmStatic
        fun saveSettings(fragment: ControllerSettingsFragment) {
            // Reads both copies from the fragment. The comparison uses safe calls, so two null
            // copies count as unchanged and the screen simply pops.
            val pd2 = fragment.subDevice2
            val pd = fragment.subDevice
            if (pd2?.name == pd?.name && pd2?.portDescribe == pd?.portDescribe &&
                pd2?.param == pd?.param
            ) {
                fragment.popBackStack()
                return
            }
            // A request is only built when both copies exist. If exactly one is null, the
            // comparison above fails and this check also fails, so the call returns without
            // popping or sending anything.
            if (pd2 != null && pd != null) {
                // Passes the current home's hid and the gateway's iotId, each "" when missing,
                // then the edited copy and then the stored one. The returned Disposable is kept in
                // saveTask. This method does not pop the screen after starting the request.
                fragment.saveTask = fragment.presenter.updateSubDevice(
                    Business.mHome?.hid ?: "",
                    fragment.mainDevice?.iotId ?: "", pd2, pd
                )
            }
        }
    }

    /**
     * Handles the hardware back key with the same three-field comparison used by the back button
     * and saveSettings. It returns true for back in both branches, so the key is consumed either
     * way. Every other key returns false and gets default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            val pd2 = subDevice2
            val pd = subDevice
            if (pd2?.name == pd?.name &&
                pd2?.portDescribe == pd?.portDescribe &&
                pd2?.param == pd?.param
            ) {
                popBackStack()
                true
            } else {
                // The dialog is built on appContext. showHintDialog fills it with the SAVE_HINT
                // text taken from TextManager.instance.
                val dialog = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(TextManager.instance, StringKey.SAVE_HINT, dialog)
                val cancelText: String =
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                // Discarding dismisses the dialog and pops the screen. Edits held in subDevice2
                // are dropped without any request.
                dialog.setCancelListener(cancelText) { dialog -> // discard
                    dialog.dismiss()
                    popBackStack()
                }
                val okText =
                    TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)
                // Saving goes through saveSettings, which repeats the comparison at the moment of
                // confirming. This listener does not dismiss the dialog itself.
                dialog.setConfirmListener(
                    okText
                ) { saveSettings(this) }
                // fitHintGravity(false) is applied to the builder before show. The button back
                // handler in initData does the same.
                dialog.fitHintGravity(false).show()
                true
            }
        } else false
    }

    /**
     * Read-only alias for backButton2, which initView assigns from R.id.btnBack. Reading it before
     * initView throws, as it does for any unset lateinit.
     */
    val btnBack: ImageButton get() = backButton2
    /**
     * Assigned in initView, tinted with a theme colour there, and made INVISIBLE for users without
     * owner or rightCode 1 rights.
     */
    lateinit var btnDelete: ImageButton

    /**
     * The rl… properties below are getters over lateinit fields that initView fills. Reading any
     * of them before initView throws UninitializedPropertyAccessException.
     */
    val rlName: RelativeLayout get() = nameLayout
    val rlInfo: RelativeLayout get() = infoLayout
    val rlCustomization: RelativeLayout get() = customizationLayout
    val rlDisplacement: RelativeLayout get() = displacementLayout
    val rlDesc1: RelativeLayout get() = descLayout1
    val rlDesc2: RelativeLayout get() = descLayout2
    val rlSoilHygr1: RelativeLayout get() = port1SoilHygrRow
    val rlStopIrrHum1: RelativeLayout get() = port1StopIrrHumRow
    val rlStartIrrHum1: RelativeLayout get() = port1StartIrrHumRow
    val rlWaterCorrection1: RelativeLayout get() = port1WaterCorrectionRow
    val rlSoilHygr2: RelativeLayout get() = port2SoilHygrRow
    val rlStopIrrHum2: RelativeLayout get() = port2StopIrrHumRow
    val rlStartIrrHum2: RelativeLayout get() = port2StartIrrHumRow
    val rlWaterCorrection2: RelativeLayout get() = port2WaterCorrectionRow
    val rlDuration1: RelativeLayout get() = durationLayout1
    val rlMistMode1: RelativeLayout get() = mistModeLayout1
    val rlDuration2: RelativeLayout get() = durationLayout2
    val rlMistMode2: RelativeLayout get() = mistModeLayout2
    /**
     * Attaches every click handler. Editing rows first require Business.mHome with owner == 1 or
     * rightCode == 1, and a user failing that gets no response. They then require a non-null
     * gateway with enabled == 1, and otherwise dispatch GATEWAY_DISABLE_HINT. Most child screens
     * get port, "MID" and "addr" through a Bundle. Only rows inside port views 1 and 2 get
     * handlers in this method.
     */
    override fun initData() {
        // Same decision as onKeyDown, but the texts come from StringResources and the dialog
        // buttons use ControllerSettingsExitDialogListener and ControllerSettingsConfirmListener
        // objects instead of lambdas.
        ClickBinder.onClick(btnBack) {
            // Nothing was edited: leave without asking to save
            if ((subDevice2?.name == subDevice?.name) &&
                (subDevice2?.portDescribe == subDevice?.portDescribe) &&
                (subDevice2?.param == subDevice?.param)
            ) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(StringResources, StringKey.SAVE_HINT, builder)
                builder.setCancelListener(
                    StringResources.getText(StringKey.BUTTON_DISCARD_TEXT),
                    ControllerSettingsExitDialogListener(this@ControllerSettingsFragment)
                )
                builder.setConfirmListener(
                    StringResources.getText(StringKey.BUTTON_SAVE_TEXT), ControllerSettingsConfirmListener(
                        this@ControllerSettingsFragment
                    )
                )
                builder.fitHintGravity(false)
                    .show()
            }
        }

        // Saving from the toolbar skips the dialog. When nothing differs, saveSettings just pops
        // the screen.
        ClickBinder.onClick(btnSave) {
            saveSettings(this@ControllerSettingsFragment)
        }

        // Only the home owner or a member with edit rights may change settings
        ClickBinder.onClick(rlName) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    // The dialog title is the DEVICE_NAME text, and the hint replaces every
                    // "[name]" in ENTER_VALUE_HINT with it. For example, a template "Enter [name]"
                    // with title "Name" gives "Enter Name".
                    val oldName = StringResources.getText(StringKey.DEVICE_NAME)
                    val hint = StringResources.getText(StringKey.ENTER_VALUE_HINT).replace("[name]", oldName)
                    val builder = EditDialog.DialogBuilder(appContext)
                    builder.dialog.titleView.text = oldName
                    builder.setHint(hint)
                    // Called with no characters here, while the description dialogs pass '|'.
                    builder.setAllowedChars()
                    // Prefilled from the working copy, so reopening the dialog shows a name that
                    // was typed but not saved. The value is "" when no copy exists.
                    builder.setText(subDevice2?.name ?: "")
                    builder.setConfirmListener(
                        StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        ControllerSettingsNameEditListener(hint, this@ControllerSettingsFragment)
                    )
                    builder.dialog.show()
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }

        // Opens ControllerStyleFragment with "MID" and "addr". Style changes come back as
        // UPDATE_DEVICE_STYLE, which copies the style from Business onto both copies, so a style
        // change alone never counts as unsaved.
        ClickBinder.onClick(rlCustomization) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    val bundle = Bundle()
                    bundle.putString("MID", mid)
                    bundle.putInt("addr", address)
                    val frag = ControllerStyleFragment()
                    frag.arguments = bundle
                    startFragment(frag)
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }

        // No role or gateway check here, so users without edit rights can still open the
        // information screen.
        ClickBinder.onClick(rlInfo) {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", address)
            val frag = ControllerInformationFragment()
            frag.arguments = bundle
            startFragment(frag)
        }

        // The gateway condition is inverted compared with the other handlers, so the hint comes
        // first. The outcome is the same: the guide opens only when the gateway is enabled.
        ClickBinder.onClick(rlDisplacement) {
            if (Business.mHome != null &&
                (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
            ) {
                if (mainDevice == null || mainDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(
                        StringResources, StringKey.GATEWAY_DISABLE_HINT
                    )
                } else {
                    val bundle = Bundle()
                    bundle.putString("MID", mid)
                    bundle.putString("iot_id", mainDevice?.iotId)
                    // Looks up the model by the stored device's modelCode, using 0 when subDevice
                    // is null. "device_id" is null in that case.
                    bundle.putParcelable("data", GlobalModelUtils.findModelByModelCode(subDevice?.modelCode ?: 0))
                    bundle.putString("device_id", subDevice?.did)
                    // "type" 2 opens the add-child-device guide to replace the device named by "device_id".
                    bundle.putInt("type", 2)
                    val frag = AddChildDeviceGuideFragment()
                    frag.arguments = bundle
                    startFragment(frag)
                }
            }
        }

        // Runs only when subDevice2 exists; otherwise the tap does nothing even for editors. The
        // dialog is prefilled with port 1's current description from the working copy.
        ClickBinder.onClick(rlDesc1) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    subDevice2?.let {
                        val oldName = StringResources.getText(StringKey.DEVICE_DESCRIPTION)
                        val hint = StringResources.getText(StringKey.ENTER_VALUE_HINT).replace(
                            "[name]",
                            oldName
                        )

                        val builder = EditDialog.DialogBuilder(appContext)
                        builder.dialog.titleView.text = oldName
                        builder.setHint(hint)
                        builder.setText(it.getDescByPort(1))
                        builder.setAllowedChars('|')
                        // The port 1 listener gets the working copy itself as well as the
                        // fragment. The port 2 listener below is given only the fragment.
                        builder.setConfirmListener(
                            StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT),
                            ControllerSettingsPort1DescEditListener(
                                it,
                                this@ControllerSettingsFragment
                            )
                        )
                        builder.dialog.show()
                    }
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }
        // Sends the raw port 1 param string and the port number. dealEventMsg handles mist results
        // as UPDATE_MIST_PARAM or SET_MIST_PARAM messages, with data1 as mist time, data2 as
        // interval and data3 as port.
        ClickBinder.onClick(rlMistMode1) {
            // Uses safe calls without an explicit null check. A null home or gateway compares
            // unequal to 1, so the result matches the fuller checks in the other handlers.
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice?.enabled == 1) {
                    subDevice2?.let {
                        val bundle = Bundle()
                        bundle.putString("data", it.getPortParamByPort(1))
                        bundle.putInt("port", 1)
                        val frag = MistModeSettingsFragment()
                        frag.arguments = bundle
                        startFragment(frag)
                    }
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }

        // Parses port 1's param. When parsing gives null, the picker starts at 600 and the
        // listener receives the null param together with the working copy.
        ClickBinder.onClick(rlDuration1) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    subDevice2?.let { subDevice ->
                        val controllerPortParam = ControllerPortParam.getPortParam(subDevice.getPortParamByPort(1))
                        DurationPickerDialog(
                            appContext,
                            controllerPortParam?.duration ?: 600
                        ).showWithConfirmListener(
                            ControllerSettingsPort1DurationListener(
                                controllerPortParam,
                                subDevice,
                                this@ControllerSettingsFragment
                            )
                        )
                    }
                } else {
                    UtilityHelper.dispatchResult(
                        StringResources, StringKey.GATEWAY_DISABLE_HINT
                    )
                }
            }
        }

        // "data" carries the address of the sensor bound to port 1, but only when soilDevice is
        // nonzero and Business still knows that sensor. For a device whose pcode equals
        // ProductModel.C's pCode, port 2's sensor address is also added as the string
        // "temp_bound_sensors". Example: port 1 bound to 12 and port 2 to 13 gives data=12 and
        // "13".
        ClickBinder.onClick(rlSoilHygr1) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    subDevice2?.let {
                        val bundle = Bundle()
                        bundle.putString("MID", mid)
                        bundle.putInt("addr", address)
                        bundle.putInt("port", 1)
                        bundle.putInt("type", 0)
                        bundle.putString("device_id", it.did)

                        var controllerPortParam = ControllerPortParam.getPortParam(
                            it.getPortParamByPort(1)
                        )

                        // Falls back to a default ControllerPortParam so the soilDevice read below
                        // works on an empty or unparsable string.
                        if (controllerPortParam == null) {
                            controllerPortParam = ControllerPortParam()
                        }

                        if (controllerPortParam.soilDevice != 0) {
                            val soilDevice = Business.getSubDevice(mid, controllerPortParam.soilDevice)
                            if (soilDevice != null) {
                                bundle.putInt("data", soilDevice.addr)
                            }
                        }

                        // controllerPortParam is reused here for port 2. From this point it no
                        // longer describes port 1.
                        if (it.pcode == ProductModel.C.pCode) {
                            controllerPortParam = ControllerPortParam.getPortParam(
                                it.getPortParamByPort(2)
                            )

                            if (controllerPortParam == null) {
                                controllerPortParam = ControllerPortParam()
                            }

                            if (controllerPortParam.soilDevice != 0) {
                                val soilDevice2 = Business.getSubDevice(mid, controllerPortParam.soilDevice)
                                if (soilDevice2 != null) {
                                    bundle.putString("temp_bound_sensors", "${soilDevice2.addr}")
                                }
                            }
                        }

                        val frag = BindingSoilSensorFragment()
                        frag.arguments = bundle
                        startFragment(frag)
                    }
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }

        // A 0 breakHumidityValue leaves "data" out of the bundle, so the child sees no key instead
        // of 0. The result comes back as UPDATE_STOP_HUM with the value in data1 and the port in
        // data2. This handler is not wrapped in subDevice2?.let and uses "" when there is no copy.
        ClickBinder.onClick(rlStopIrrHum1) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    val bundle = Bundle()
                    bundle.putString("target", TAG)
                    bundle.putInt("port", 1)

                    val controllerPortParam = ControllerPortParam.getPortParam(
                        subDevice2?.getPortParamByPort(1) ?: ""
                    ) ?: ControllerPortParam()

                    if (controllerPortParam.breakHumidityValue != 0) {
                        bundle.putInt("data", controllerPortParam.breakHumidityValue)
                    }
                    val frag = StopWateringHumidityFragment()
                    frag.arguments = bundle
                    startFragment(frag)
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }

        // Passes port 1's raw low-humidity string, "" when there is no copy. UPDATE_START_HUM
        // brings the new string back, and it is stored only if it differs.
        ClickBinder.onClick(rlStartIrrHum1) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    val oldData = subDevice2?.getLowHumidityIrrByPort(1) ?: ""
                    val bundle = Bundle()
                    bundle.putInt("port", 1)
                    bundle.putString("data", oldData)
                    bundle.putString("MID", mid)
                    bundle.putInt("addr", address)
                    val frag = StartWateringHumidityFragment()
                    frag.arguments = bundle
                    startFragment(frag)
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }
        // Sends correctionFactor and pressureFactor from the parsed param, or the defaults of a
        // new ControllerPortParam when parsing fails. UPDATE_WATER_CORRECTION writes both values
        // back to the working copy for the port in data3.
        ClickBinder.onClick(rlWaterCorrection1) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    val bundle = Bundle()
                    bundle.putInt("port", 1)
                    var controllerPortParam = ControllerPortParam.getPortParam(subDevice2?.getPortParamByPort(1) ?: "")
                    if (controllerPortParam == null) {
                        controllerPortParam = ControllerPortParam()
                    }
                    bundle.putInt("waterCorrection", controllerPortParam.correctionFactor)
                    bundle.putInt("waterPressure", controllerPortParam.pressureFactor)
                    val frag = WaterCorrectionFragment()
                    frag.arguments = bundle
                    startFragment(frag)
                } else {
                    UtilityHelper.dispatchResult(
                        StringResources, StringKey.GATEWAY_DISABLE_HINT
                    )
                }
            }
        }

        // Works like the port 1 description row, but prefills from getDescByPort(2) and gives the
        // listener only the fragment.
        ClickBinder.onClick(rlDesc2) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    subDevice2?.let {
                        val oldName = StringResources.getText(StringKey.DEVICE_DESCRIPTION)
                        val hint = StringResources.getText(StringKey.ENTER_VALUE_HINT).replace(
                            "[name]",
                            oldName
                        )

                        val builder = EditDialog.DialogBuilder(appContext)
                        builder.dialog.titleView.text = oldName
                        builder.setHint(hint)
                        builder.setText(it.getDescByPort(2))
                        builder.setAllowedChars('|')
                        builder.setConfirmListener(
                            StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT),
                            ControllerSettingsPort2DescEditListener(this@ControllerSettingsFragment)
                        )
                        builder.dialog.show()
                    }
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }
        // Port 2 version of the mist row: the same bundle keys, with port 2's raw param and port
        // number 2.
        ClickBinder.onClick(rlMistMode2) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    subDevice2?.let {
                        val bundle = Bundle()
                        bundle.putString("data", it.getPortParamByPort(2))
                        bundle.putInt("port", 2)
                        val frag = MistModeSettingsFragment()
                        frag.arguments = bundle
                        startFragment(frag)
                    }
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }

        // Port 2 version of the duration picker: the same 600 fallback, and a null param is passed
        // on to ControllerSettingsPort2DurationListener.
        ClickBinder.onClick(rlDuration2) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    subDevice2?.let { subDevice ->
                        val controllerPortParam = ControllerPortParam.getPortParam(subDevice.getPortParamByPort(2))
                        DurationPickerDialog(
                            appContext,
                            controllerPortParam?.duration ?: 600
                        ).showWithConfirmListener(
                            ControllerSettingsPort2DurationListener(
                                controllerPortParam,
                                subDevice,
                                this@ControllerSettingsFragment
                            )
                        )
                    }
                } else {
                    UtilityHelper.dispatchResult(
                        StringResources, StringKey.GATEWAY_DISABLE_HINT
                    )
                }
            }
        }

        // Mirror of the port 1 sensor row with the ports swapped. "data" holds port 2's sensor,
        // and for a ProductModel.C pCode device "temp_bound_sensors" holds port 1's sensor.
        ClickBinder.onClick(rlSoilHygr2) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    subDevice2?.let {
                        val bundle = Bundle()
                        bundle.putString("MID", mid)
                        bundle.putInt("addr", address)
                        bundle.putInt("port", 2)
                        bundle.putInt("type", 0)
                        bundle.putString("device_id", it.did)
                        var controllerPortParam = ControllerPortParam.getPortParam(it.getPortParamByPort(2))

                        if (controllerPortParam == null) {
                            controllerPortParam = ControllerPortParam()
                        }

                        if (controllerPortParam.soilDevice != 0) {
                            val soilDevice = Business.getSubDevice(mid, controllerPortParam.soilDevice)
                            if (soilDevice != null) {
                                bundle.putInt("data", soilDevice.addr)
                            }
                        }

                        if (it.pcode == ProductModel.C.pCode) {
                            controllerPortParam = ControllerPortParam.getPortParam(
                                it.getPortParamByPort(1)
                            )

                            if (controllerPortParam == null) {
                                controllerPortParam = ControllerPortParam()
                            }

                            if (controllerPortParam.soilDevice != 0) {
                                val soilDevice2 = Business.getSubDevice(mid, controllerPortParam.soilDevice)
                                if (soilDevice2 != null) {
                                    bundle.putString("temp_bound_sensors", "${soilDevice2.addr}")
                                }
                            }
                        }

                        val frag = BindingSoilSensorFragment()
                        frag.arguments = bundle
                        startFragment(frag)
                    }
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }

        // Unlike port 1, this row is wrapped in subDevice2?.let, so nothing opens when there is no
        // working copy.
        ClickBinder.onClick(rlStopIrrHum2) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    subDevice2?.let {
                        val bundle = Bundle()
                        bundle.putString("target", TAG)
                        bundle.putInt("port", 2)

                        val controllerPortParam = ControllerPortParam.getPortParam(
                            it.getPortParamByPort(2)
                        ) ?: ControllerPortParam()

                        if (controllerPortParam.breakHumidityValue != 0) {
                            bundle.putInt("data", controllerPortParam.breakHumidityValue)
                        }
                        val frag = StopWateringHumidityFragment()
                        frag.arguments = bundle
                        startFragment(frag)
                    }
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }

        // Port 2 version of the start-humidity row. The port number and the raw string both come
        // from port 2.
        ClickBinder.onClick(rlStartIrrHum2) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    val oldData = subDevice2?.getLowHumidityIrrByPort(2) ?: ""
                    val bundle = Bundle()
                    bundle.putInt("port", 2)
                    bundle.putString("data", oldData)
                    bundle.putString("MID", mid)
                    bundle.putInt("addr", address)
                    val frag = StartWateringHumidityFragment()
                    frag.arguments = bundle
                    startFragment(frag)
                } else {
                    UtilityHelper.dispatchResult(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
        }
        // Port 2 version of the water correction row, wrapped in subDevice2?.let like the other
        // port 2 rows.
        ClickBinder.onClick(rlWaterCorrection2) {
            if (Business.mHome != null && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                if (mainDevice != null && mainDevice?.enabled == 1) {
                    subDevice2?.let {
                        val bundle = Bundle()
                        bundle.putInt("port", 2)
                        var controllerPortParam = ControllerPortParam.getPortParam(it.getPortParamByPort(2))
                        if (controllerPortParam == null) {
                            controllerPortParam = ControllerPortParam()
                        }
                        bundle.putInt("waterCorrection", controllerPortParam.correctionFactor)
                        bundle.putInt("waterPressure", controllerPortParam.pressureFactor)
                        val frag = WaterCorrectionFragment()
                        frag.arguments = bundle
                        startFragment(frag)
                    }
                } else {
                    UtilityHelper.dispatchResult(
                        StringResources, StringKey.GATEWAY_DISABLE_HINT
                    )
                }
            }
        }


        // Requires only owner or rightCode rights; the gateway's enabled flag is not checked. Only
        // a confirm listener is set on this dialog. onSubDeviceDeleted finishes the host activity.
        ClickBinder.onClick(btnDelete) {
            if (Business.mHome?.owner == 1 || (Business.mHome?.rightCode == 1)) {
                val builder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(StringResources, StringKey.DEL_DEVICE_HINT, builder)
                builder.setConfirmListener(
                    StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    ControllerSettingsDeviceRemoveListener(this@ControllerSettingsFragment)
                )
                builder.fitHintGravity(false)
                    .show()
            }
        }
    }
    /**
     * Backing field for btnBack, assigned from R.id.btnBack in initView.
     */
    lateinit var backButton2: ImageButton
    lateinit var ivChevron1: ImageView
    lateinit var ivChevron2: ImageView
    lateinit var ivChevron3: ImageView
    lateinit var iv2Chevron5: ImageView

    // Port 1
    lateinit var portView1: LinearLayout

    // Port 2
    lateinit var portView2: LinearLayout

    // Port 3
    lateinit var portView3: LinearLayout

    // Port 4
    lateinit var portView4: LinearLayout

    // Port 1 chevrons
    lateinit var iv1Chevron1: ImageView
    lateinit var iv1Chevron2: ImageView
    lateinit var iv1Chevron3: ImageView
    lateinit var iv1Chevron4: ImageView
    lateinit var iv1Chevron5: ImageView
    lateinit var iv1Chevron6: ImageView
    lateinit var iv1Chevron7: ImageView

    // Port 2 chevrons
    lateinit var iv2Chevron1: ImageView
    lateinit var iv2Chevron2: ImageView
    lateinit var iv2Chevron3: ImageView
    lateinit var iv2Chevron4: ImageView
    lateinit var iv2Chevron6: ImageView
    lateinit var iv2Chevron7: ImageView

    // Port 3 chevrons
    lateinit var iv3Chevron1: ImageView
    lateinit var iv3Chevron2: ImageView
    lateinit var iv3Chevron3: ImageView
    lateinit var iv3Chevron4: ImageView
    lateinit var iv3Chevron5: ImageView
    lateinit var iv3Chevron6: ImageView
    lateinit var iv3Chevron7: ImageView

    // Port 4 chevrons
    lateinit var iv4Chevron1: ImageView
    lateinit var iv4Chevron2: ImageView
    lateinit var iv4Chevron3: ImageView
    lateinit var iv4Chevron4: ImageView
    lateinit var iv4Chevron5: ImageView
    lateinit var iv4Chevron6: ImageView
    lateinit var iv4Chevron7: ImageView

    /**
     * Sets the presenter first, then looks up every view. Each port block contains the same child
     * ids, so each row is found through its own port container. Looking up through requireView
     * would only find the first match in the hierarchy, which belongs to port 1.
     */
    override fun initView() {
        setPresenter(ControllerSettingsPresenter())

        // --------- Header / sections ----------
        btnDelete = requireView().findViewById(R.id.btnDelete)
        btnSave = requireView().findViewById(R.id.btnSave)
        backButton2 = requireView().findViewById(R.id.btnBack)

        ivChevron1 = requireView().findViewById(R.id.imgChevron1)
        ivChevron2 = requireView().findViewById(R.id.imgChevron2)
        ivChevron3 = requireView().findViewById(R.id.imgChevron3)

        titleView = requireView().findViewById(R.id.tvTitle)
        nameTitle = requireView().findViewById(R.id.tvNameTitle)
        infoTitle = requireView().findViewById(R.id.tvInfo)
        displacementTitle = requireView().findViewById(R.id.tvDisplacement)

        nameText = requireView().findViewById(R.id.tvName)
        customizationTitle = requireView().findViewById(R.id.tvCustomization)

        // Containers
        nameLayout = requireView().findViewById(R.id.rlName)
        customizationLayout = requireView().findViewById(R.id.rlCustomization)
        infoLayout = requireView().findViewById(R.id.rlInfo)
        displacementLayout = requireView().findViewById(R.id.rlDisplacement)

        // --------- Port 1 ----------
        portView1 = requireView().findViewById(R.id.portView1)

        // The lookup goes through portView1, not requireView, because rlDesc and the other child
        // ids repeat in all four port blocks.
        descLayout1 = portView1.findViewById(R.id.rlDesc)
        mistModeLayout1 = portView1.findViewById(R.id.rlMistMode)
        durationLayout1 = portView1.findViewById(R.id.rlDuration)
        port1SoilHygrRow = portView1.findViewById(R.id.rlSoilHygr)
        port1StopIrrHumRow = portView1.findViewById(R.id.rlStopIrrHum)
        port1StartIrrHumRow = portView1.findViewById(R.id.rlStartIrrHum)
        port1WaterCorrectionRow = portView1.findViewById(R.id.rlWaterCorrection)

        descText1 = portView1.findViewById(R.id.tvDesc)
        durationText1 = portView1.findViewById(R.id.tvDuration)
        port1Station = portView1.findViewById(R.id.tvStation)
        mistModeText1 = portView1.findViewById(R.id.tvMistMode)

        port1SoilHygr = portView1.findViewById(R.id.tvSoilHygr)
        port1WaterCorrectionTitle = portView1.findViewById(R.id.tvWaterCorrectionTitle)
        port1StopIrrHum = portView1.findViewById(R.id.tvStopIrrHum)
        port1StartIrrHum = portView1.findViewById(R.id.tvStartIrrHum)

        descTitle1 = portView1.findViewById(R.id.tvDescTitle)
        mistModeTitle1 = portView1.findViewById(R.id.tvMistModeTitle)
        durationTitle1 = portView1.findViewById(R.id.tvDurationTitle)
        port1SoilHygrTitle = portView1.findViewById(R.id.tvSoilHygrTitle)
        port1StopIrrHumTitle = portView1.findViewById(R.id.tvStopIrrHumTitle)
        port1StartIrrHumTitle = portView1.findViewById(R.id.tvStartIrrHumTitle)

        // --------- Port 2 ----------
        portView2 = requireView().findViewById(R.id.portView2)

        descLayout2 = portView2.findViewById(R.id.rlDesc)
        mistModeLayout2 = portView2.findViewById(R.id.rlMistMode)
        durationLayout2 = portView2.findViewById(R.id.rlDuration)
        port2SoilHygrRow = portView2.findViewById(R.id.rlSoilHygr)
        port2StopIrrHumRow = portView2.findViewById(R.id.rlStopIrrHum)
        port2StartIrrHumRow = portView2.findViewById(R.id.rlStartIrrHum)
        port2WaterCorrectionRow = portView2.findViewById(R.id.rlWaterCorrection)

        descText2 = portView2.findViewById(R.id.tvDesc)
        durationText2 = portView2.findViewById(R.id.tvDuration)
        port2Station = portView2.findViewById(R.id.tvStation)
        mistModeText2 = portView2.findViewById(R.id.tvMistMode)

        port2SoilHygr = portView2.findViewById(R.id.tvSoilHygr)
        port2WaterCorrectionTitle = portView2.findViewById(R.id.tvWaterCorrectionTitle)
        port2StopIrrHum = portView2.findViewById(R.id.tvStopIrrHum)
        port2StartIrrHum = portView2.findViewById(R.id.tvStartIrrHum)

        descTitle2 = portView2.findViewById(R.id.tvDescTitle)
        mistModeTitle2 = portView2.findViewById(R.id.tvMistModeTitle)
        durationTitle2 = portView2.findViewById(R.id.tvDurationTitle)
        port2SoilHygrTitle = portView2.findViewById(R.id.tvSoilHygrTitle)
        port2StopIrrHumTitle = portView2.findViewById(R.id.tvStopIrrHumTitle)
        port2StartIrrHumTitle = portView2.findViewById(R.id.tvStartIrrHumTitle)

        // --------- Port 3 ----------
        portView3 = requireView().findViewById(R.id.portView3)

        // Port 3 description, mist, duration, sensor and water correction rows are kept only as
        // locals. Only the stop and start rows become fields, because refreshPortViews shows and
        // hides them.
        val descLayout3: RelativeLayout = portView3.findViewById(R.id.rlDesc)
        val mistModeLayout3: RelativeLayout = portView3.findViewById(R.id.rlMistMode)
        val durationLayout3: RelativeLayout = portView3.findViewById(R.id.rlDuration)
        val port3SoilHygrRow: RelativeLayout = portView3.findViewById(R.id.rlSoilHygr)
        port3StopIrrHumRow = portView3.findViewById(R.id.rlStopIrrHum)
        port3StartIrrHumRow = portView3.findViewById(R.id.rlStartIrrHum)
        val port3WaterCorrectionRow: RelativeLayout = portView3.findViewById(R.id.rlWaterCorrection)

        descText3 = portView3.findViewById(R.id.tvDesc)
        durationText3 = portView3.findViewById(R.id.tvDuration)
        port3Station = portView3.findViewById(R.id.tvStation)
        mistModeText3 = portView3.findViewById(R.id.tvMistMode)

        port3SoilHygr = portView3.findViewById(R.id.tvSoilHygr)
        port3WaterCorrectionTitle = portView3.findViewById(R.id.tvWaterCorrectionTitle)
        port3StopIrrHum = portView3.findViewById(R.id.tvStopIrrHum)
        port3StartIrrHum = portView3.findViewById(R.id.tvStartIrrHum)

        descTitle3 = portView3.findViewById(R.id.tvDescTitle)
        mistModeTitle3 = portView3.findViewById(R.id.tvMistModeTitle)
        durationTitle3 = portView3.findViewById(R.id.tvDurationTitle)
        port3SoilHygrTitle = portView3.findViewById(R.id.tvSoilHygrTitle)
        port3StopIrrHumTitle = portView3.findViewById(R.id.tvStopIrrHumTitle)
        port3StartIrrHumTitle = portView3.findViewById(R.id.tvStartIrrHumTitle)

        // --------- Port 4 ----------
        portView4 = requireView().findViewById(R.id.portView4)

        // Port 4 follows the port 3 pattern. Only port4StopIrrHumRow and port4StartIrrHumRow stay
        // reachable after initView returns.
        val descLayout4: RelativeLayout = portView4.findViewById(R.id.rlDesc)
        val mistModeLayout4: RelativeLayout = portView4.findViewById(R.id.rlMistMode)
        val durationLayout4: RelativeLayout = portView4.findViewById(R.id.rlDuration)
        val port4SoilHygrRow: RelativeLayout = portView4.findViewById(R.id.rlSoilHygr)
        port4StopIrrHumRow = portView4.findViewById(R.id.rlStopIrrHum)
        port4StartIrrHumRow = portView4.findViewById(R.id.rlStartIrrHum)
        val port4WaterCorrectionRow: RelativeLayout = portView4.findViewById(R.id.rlWaterCorrection)

        descText4 = portView4.findViewById(R.id.tvDesc)
        durationText4 = portView4.findViewById(R.id.tvDuration)
        port4Station = portView4.findViewById(R.id.tvStation)
        mistModeText4 = portView4.findViewById(R.id.tvMistMode)

        port4SoilHygr = portView4.findViewById(R.id.tvSoilHygr)
        port4WaterCorrectionTitle = portView4.findViewById(R.id.tvWaterCorrectionTitle)
        port4StopIrrHum = portView4.findViewById(R.id.tvStopIrrHum)
        port4StartIrrHum = portView4.findViewById(R.id.tvStartIrrHum)

        descTitle4 = portView4.findViewById(R.id.tvDescTitle)
        mistModeTitle4 = portView4.findViewById(R.id.tvMistModeTitle)
        durationTitle4 = portView4.findViewById(R.id.tvDurationTitle)
        port4SoilHygrTitle = portView4.findViewById(R.id.tvSoilHygrTitle)
        port4StopIrrHumTitle = portView4.findViewById(R.id.tvStopIrrHumTitle)
        port4StartIrrHumTitle = portView4.findViewById(R.id.tvStartIrrHumTitle)

        // --------- Port 1 chevrons ----------
        iv1Chevron1 = portView1.findViewById(R.id.ivChevron1)
        iv1Chevron2 = portView1.findViewById(R.id.ivChevron2)
        iv1Chevron3 = portView1.findViewById(R.id.ivChevron3)
        iv1Chevron4 = portView1.findViewById(R.id.ivChevron4)
        iv1Chevron5 = portView1.findViewById(R.id.ivChevron5)
        iv1Chevron6 = portView1.findViewById(R.id.ivChevron6)
        iv1Chevron7 = portView1.findViewById(R.id.ivChevron7)

        // --------- Port 2 chevrons ----------
        iv2Chevron1 = portView2.findViewById(R.id.ivChevron1)
        iv2Chevron2 = portView2.findViewById(R.id.ivChevron2)
        iv2Chevron3 = portView2.findViewById(R.id.ivChevron3)
        iv2Chevron4 = portView2.findViewById(R.id.ivChevron4)
        iv2Chevron5 = portView2.findViewById(R.id.ivChevron5)
        iv2Chevron6 = portView2.findViewById(R.id.ivChevron6)
        iv2Chevron7 = portView2.findViewById(R.id.ivChevron7)

        // --------- Port 3 chevrons ----------
        iv3Chevron1 = portView3.findViewById(R.id.ivChevron1)
        iv3Chevron2 = portView3.findViewById(R.id.ivChevron2)
        iv3Chevron3 = portView3.findViewById(R.id.ivChevron3)
        iv3Chevron4 = portView3.findViewById(R.id.ivChevron4)
        iv3Chevron5 = portView3.findViewById(R.id.ivChevron5)
        iv3Chevron6 = portView3.findViewById(R.id.ivChevron6)
        iv3Chevron7 = portView3.findViewById(R.id.ivChevron7)

        // --------- Port 4 chevrons ----------
        iv4Chevron1 = portView4.findViewById(R.id.ivChevron1)
        iv4Chevron2 = portView4.findViewById(R.id.ivChevron2)
        iv4Chevron3 = portView4.findViewById(R.id.ivChevron3)
        iv4Chevron4 = portView4.findViewById(R.id.ivChevron4)
        iv4Chevron5 = portView4.findViewById(R.id.ivChevron5)
        iv4Chevron6 = portView4.findViewById(R.id.ivChevron6)
        iv4Chevron7 = portView4.findViewById(R.id.ivChevron7)

        // Tint the delete button
        run {
            // SRC_IN keeps the icon's alpha and replaces its colour with the theme colour, so the
            // delete icon takes that colour whatever its drawable colour is.
            val colorInt = ThemeColors.getColor(getAppContext(), 0x1)
            val filter = PorterDuffColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
            btnDelete.colorFilter = filter
        }

        // Hide the edit controls unless the user owns the home or has rights on it
        val isOwner = Business.mHome?.owner == 1
        // INVISIBLE rather than GONE keeps each view's space, so rows do not shift for read-only
        // users. Row click handlers stay attached, but their role checks stop them from doing
        // anything.
        if (!isOwner && Business.mHome?.rightCode != 1) {
            btnDelete.visibility = View.INVISIBLE
            btnSave.visibility = View.INVISIBLE

            ivChevron1.visibility = View.INVISIBLE
            ivChevron2.visibility = View.INVISIBLE
            ivChevron3.visibility = View.INVISIBLE
            iv1Chevron1.visibility = View.INVISIBLE
            iv1Chevron2.visibility = View.INVISIBLE
            iv1Chevron3.visibility = View.INVISIBLE
            iv1Chevron4.visibility = View.INVISIBLE
            iv1Chevron5.visibility = View.INVISIBLE
            iv1Chevron6.visibility = View.INVISIBLE
            iv1Chevron7.visibility = View.INVISIBLE
            iv2Chevron1.visibility = View.INVISIBLE
            iv2Chevron2.visibility = View.INVISIBLE
            iv2Chevron2.visibility = View.INVISIBLE
            iv2Chevron3.visibility = View.INVISIBLE
            iv2Chevron4.visibility = View.INVISIBLE
            iv2Chevron5.visibility = View.INVISIBLE
            iv2Chevron6.visibility = View.INVISIBLE
            iv2Chevron7.visibility = View.INVISIBLE
            iv3Chevron1.visibility = View.INVISIBLE
            iv3Chevron2.visibility = View.INVISIBLE
            iv3Chevron3.visibility = View.INVISIBLE
            iv3Chevron4.visibility = View.INVISIBLE
            iv3Chevron5.visibility = View.INVISIBLE
            iv3Chevron6.visibility = View.INVISIBLE
            iv3Chevron7.visibility = View.INVISIBLE
            iv4Chevron1.visibility = View.INVISIBLE
            iv4Chevron2.visibility = View.INVISIBLE
            iv4Chevron3.visibility = View.INVISIBLE
            iv4Chevron4.visibility = View.INVISIBLE
            iv4Chevron5.visibility = View.INVISIBLE
            iv4Chevron6.visibility = View.INVISIBLE
            iv4Chevron7.visibility = View.INVISIBLE

        } else {
            // Both branches set every listed view explicitly, so the result does not depend on the
            // visibility set in the layout file.
            btnDelete.visibility = View.VISIBLE
            btnSave.visibility = View.VISIBLE

            ivChevron1.visibility = View.VISIBLE
            ivChevron2.visibility = View.VISIBLE
            ivChevron3.visibility = View.VISIBLE

            iv1Chevron1.visibility = View.VISIBLE
            iv1Chevron2.visibility = View.VISIBLE
            iv1Chevron3.visibility = View.VISIBLE
            iv1Chevron4.visibility = View.VISIBLE
            iv1Chevron5.visibility = View.VISIBLE
            iv1Chevron6.visibility = View.VISIBLE
            iv1Chevron7.visibility = View.VISIBLE

            iv2Chevron1.visibility = View.VISIBLE
            iv2Chevron2.visibility = View.VISIBLE
            iv2Chevron2.visibility = View.VISIBLE
            iv2Chevron3.visibility = View.VISIBLE
            iv2Chevron4.visibility = View.VISIBLE
            iv2Chevron5.visibility = View.VISIBLE
            iv2Chevron6.visibility = View.VISIBLE
            iv2Chevron7.visibility = View.VISIBLE

            iv3Chevron1.visibility = View.VISIBLE
            iv3Chevron2.visibility = View.VISIBLE
            iv3Chevron3.visibility = View.VISIBLE
            iv3Chevron4.visibility = View.VISIBLE
            iv3Chevron5.visibility = View.VISIBLE
            iv3Chevron6.visibility = View.VISIBLE
            iv3Chevron7.visibility = View.VISIBLE

            iv4Chevron1.visibility = View.VISIBLE
            iv4Chevron2.visibility = View.VISIBLE
            iv4Chevron3.visibility = View.VISIBLE
            iv4Chevron4.visibility = View.VISIBLE
            iv4Chevron5.visibility = View.VISIBLE
            iv4Chevron6.visibility = View.VISIBLE
            iv4Chevron7.visibility = View.VISIBLE

        }
    }

    /**
     * Uses the first configured step. An empty steps list makes steps[0] throw
     * IndexOutOfBoundsException. Nothing starts unless Business still knows the gateway. The
     * bundle passes branch 1, the step and config, the gateway's mid and iotId, and the device's
     * did, or "0" when missing.
     */
    override fun onConfig(addDeviceConfigBean: AddDeviceConfigBean) {
        val step = addDeviceConfigBean.steps[0]
        Business.getMainDevice(mid)?.let { mainDevice ->
            val bundle = CommonUtils.createIntBundle("add_device_branch", 1)
            CommonUtils.putStepAndConfig(step , bundle, "add_device_step", "add_device_config", addDeviceConfigBean)
            bundle.putString("MID", mainDevice.mid)
            bundle.putString("iot_id", mainDevice.iotId)
            bundle.putString("device_id", subDevice?.did?:"0")
            startActivity(QMUIFragmentActivity.intentOf(
                    appContext,
                    SmartConfigActivity::class.java,
                    AddSubDeviceStepFragment::class.java,
                    bundle
            ))
        }
    }

    /**
     * Delivered on the main thread. "single" messages are only handled when target is exactly
     * "ControllerSettingsFragment", so renaming the class changes nothing here. Any other mode is
     * handled as a broadcast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (msg.mode == "single") {
            if(msg.target == "ControllerSettingsFragment"){
                // Updates only the working copy, so this mist change counts as unsaved and leaving
                // will prompt.
                if (msg.action == Action.UPDATE_MIST_PARAM) {
                    // data1, data2 and data3 are cast straight to Int. A sender that puts in
                    // another type causes a ClassCastException here.
                    val mistTime = msg.data1 as Int
                    val mistInterval = msg.data2 as Int
                    val port = msg.data3 as Int
                    val portParam = ControllerPortParam.getPortParam(subDevice2?.getPortParamByPort(port) ?: "") ?: ControllerPortParam()
                    portParam.mistTime = mistTime
                    portParam.mistInterval = mistInterval
                    // paramByPort turns the changed ControllerPortParam back into the stored form
                    // before it is put back for the same port.
                    subDevice2?.setPortParam(portParam.paramByPort, port)
                    // Redraws only when resumed. Otherwise autoRefresh makes the next onResume
                    // redraw, so views are not changed while the screen is hidden.
                    if (isResumed) {
                        refreshPortViews()
                    } else {
                        autoRefresh = true
                    }
                } else if (msg.action == Action.SET_MIST_PARAM) {
                    val mistTime = msg.data1 as Int
                    val mistInterval = msg.data2 as Int
                    val port = msg.data3 as Int

                    var portParam = ControllerPortParam.getPortParam(subDevice2?.getPortParamByPort(port) ?: "")
                    portParam = portParam ?: ControllerPortParam()
                    portParam.mistTime = mistTime
                    portParam.mistInterval = mistInterval
                    subDevice2?.setPortParam(portParam.paramByPort, port)

                    portParam = ControllerPortParam.getPortParam(subDevice?.getPortParamByPort(port) ?: "")
                    portParam = portParam ?: ControllerPortParam()
                    portParam.mistTime = mistTime
                    portParam.mistInterval = mistInterval
                    subDevice?.setPortParam(portParam.paramByPort, port)

                    if (isResumed) {
                        refreshPortViews()
                    } else {
                        autoRefresh = true
                    }
                } else if (msg.action == Action.UPDATE_STOP_HUM) {
                    val humValue = msg.data1 as Int
                    val port = msg.data2 as Int
                    val portParam = ControllerPortParam.getPortParam(subDevice2?.getPortParamByPort(port) ?: "") ?: ControllerPortParam()
                    // A value equal to the current one is ignored, so the same result sent again
                    // changes nothing and does not redraw.
                    if(portParam.breakHumidityValue != humValue) {
                        portParam.breakHumidityValue = humValue
                        subDevice2?.setPortParam(portParam.paramByPort, port)
                        if (isResumed) {
                            refreshPortViews()
                        } else {
                            autoRefresh = true
                        }
                    }
                }else if (msg.action == Action.UPDATE_START_HUM) {
                    // data1 is the whole low-humidity string for the port. It is compared as text
                    // with the working copy's string and stored only when different.
                    val humParam = msg.data1 as String
                    val port = msg.data2 as Int
                    if(humParam != subDevice2?.getLowHumidityIrrByPort(port)) {
                        subDevice2?.setLowHumidityIrrParamByPort(humParam, port)
                        if (isResumed) {
                            refreshPortViews()
                        } else {
                            autoRefresh = true
                        }
                    }
                }else if (msg.action == Action.UPDATE_WATER_CORRECTION) {
                    val waterCorrection = msg.data1 as Int
                    val pressureValue = msg.data2 as Int
                    val port = msg.data3 as Int
                    val portParam = ControllerPortParam.getPortParam(subDevice2?.getPortParamByPort(port) ?: "") ?: ControllerPortParam()
                    portParam.correctionFactor = waterCorrection
                    portParam.pressureFactor = pressureValue
                    subDevice2?.setPortParam(portParam.paramByPort, port)

                    if (isResumed) {
                        refreshPortViews()
                    } else {
                        autoRefresh = true
                    }
                }else if (msg.action == Action.UPDATE_DEVICE_STYLE) {
                    // Copies the style from Business onto both copies without a redraw. Both
                    // copies get the same value, so style never shows as an unsaved change.
                    val subDev = Business.getSubDevice(mid, address)
                    subDevice?.style = subDev?.style
                    subDevice2?.style = subDev?.style
                }
            }
        }else {
            // After a home refresh the gateway is read again. If it is gone, the fragment pops
            // itself on the UI thread, provided the host activity can be found.
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                mainDevice = Business.getMainDevice(mid)
                if (mainDevice == null) {
                    ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
                        pop()
                    }
                }
            }else if (msg.action == Action.UPDATE_SOIL_SENSOR) {
                // Events for other devices are dropped by comparing data1 with the stored device's
                // did. The port index comes from data3 and the sensor address from data2.
                if(msg.data1 != subDevice?.did){
                    return
                }

                val soilSensor = msg.data2 as Int
                val port = msg.data3 as Int
                val portParam = ControllerPortParam.getPortParam(subDevice2?.getPortParamByPort(port) ?: "") ?: ControllerPortParam()
                if(portParam.soilDevice != soilSensor) {
                    portParam.soilDevice = soilSensor
                    subDevice2?.setPortParam(portParam.paramByPort, port)
                    if (isResumed) {
                        refreshPortViews()
                    } else {
                        autoRefresh = true
                    }
                }
            }
        }
    }

    /**
     * Redraws everything from subDevice2 and clears autoRefresh. portNumber 1 to 4 picks how many
     * port blocks are visible. Any other value, including a null copy, leaves visibility as it was
     * but still fills port 1. Ports 2 to 4 are filled only when portNumber exceeds 1, 2 or 3.
     */
    public fun refreshPortViews() {
        autoRefresh = false
        nameText.text = this.subDevice2?.name ?: ""

        if (this.subDevice2?.portNumber == 1) {
            port1View.visibility = View.VISIBLE
            // A single-port device shows no station label.
            port1Station.text = ""
            port2View.visibility = View.GONE
            portView3Layout.visibility = View.GONE
            port4View.visibility = View.GONE
        } else if (this.subDevice2?.portNumber == 2) {
            // Gives each visible station label a fixed height of 30 dp, converted to pixels for
            // the current screen.
            port1Station.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(appContext, 30))
            port2Station.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(appContext, 30))

            port1View.visibility = View.VISIBLE
            port2View.visibility = View.VISIBLE
            portView3Layout.visibility = View.GONE
            port4View.visibility = View.GONE

            // Left valve text for port 1 and right valve text for port 2. The three- and four-port
            // branches do not set station texts.
            setTextFromResult(TextManager.TextLookup, StringKey.CONTROLLER_VALVE_LEFT, port1Station)
            port2Station.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_VALVE_RIGHT)
        } else if (this.subDevice2?.portNumber == 3) {
            port1Station.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(appContext, 30))
            port2Station.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(appContext, 30))
            port3Station.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(appContext, 30))

            port1View.visibility = View.VISIBLE
            port2View.visibility = View.VISIBLE
            portView3Layout.visibility = View.VISIBLE
            port4View.visibility = View.GONE
        } else if (this.subDevice2?.portNumber == 4) {
            port1Station.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(appContext, 30))
            port2Station.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(appContext, 30))
            port3Station.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(appContext, 30))
            port4Station.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(appContext, 30))

            port1View.visibility = View.VISIBLE
            port2View.visibility = View.VISIBLE
            portView3Layout.visibility = View.VISIBLE
            port4View.visibility = View.VISIBLE
        }

        val portParam1 = this.subDevice2?.getPortParamByPort(1) ?: ""
        // An empty or unparsable param gives a default ControllerPortParam, so the reads below
        // never see null.
        var portParam: ControllerPortParam = ControllerPortParam.getPortParam(portParam1) ?: ControllerPortParam()
        Logger.logError(logTag, "portParam1:" + portParam)
        // The fallback applies only when getDescByPort returns null. An empty description string
        // is shown as empty and does not fall back to the model.
        descText1.text = this.subDevice2?.getDescByPort(1) ?: this.subDevice2?.displayModel ?: this.subDevice2?.model
        mistModeText1.text = portParam.mistModeParam
        durationText1.text = portParam.durationParam

        var soil1: String? = ""

        // soilDevice 0 means no sensor is bound: both humidity rows are hidden and the sensor text
        // shows DEVICE_BAT_NONE. Otherwise the sensor's displayName is looked up by address, which
        // gives null when Business no longer has it.
        if (portParam.soilDevice == 0) {
            port1StopIrrHumRow.visibility = View.GONE
            port1StartIrrHumRow.visibility = View.GONE
            soil1 = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
        } else {
            port1StopIrrHumRow.visibility = View.VISIBLE
            // A null newPortParam counts as false and hides the start row.
            port1StartIrrHumRow.visibility = if (this.subDevice2?.newPortParam ?: false) View.VISIBLE else View.GONE

            val subDevice = Business.getSubDevice(mid, portParam.soilDevice)
            soil1 = subDevice?.displayName
        }
        port1SoilHygr.text = soil1
        // A positive value gets a percent sign, so 45 shows "45%". A value of 0 or below shows the
        // DEVICE_DISABLE text.
        port1StopIrrHum.text = if (portParam.breakHumidityValue > 0) (portParam.breakHumidityValue.toString() + "%") else TextManager.TextLookup.getText(
            StringKey.DEVICE_DISABLE)
        port1StartIrrHum.text = this.subDevice2?.getLowHumidityIrrStatusByPort(1)

        // A null copy counts as 0 ports, so this block is skipped. portParam is reused and now
        // holds port 2's values.
        if ((this.subDevice2?.portNumber ?: 0) > 1) {
            val portParam2 = this.subDevice2?.getPortParamByPort(2) ?: ""
            portParam = ControllerPortParam.getPortParam(portParam2) ?: ControllerPortParam()
            Logger.logError(logTag, "portParam2:" + portParam)
            descText2.text = this.subDevice2?.getDescByPort(2) ?: this.subDevice2?.displayModel ?: this.subDevice2?.model
            mistModeText2.text = portParam.mistModeParam
            durationText2.text = portParam.durationParam

            var soil2: String? = ""
            if (portParam.soilDevice == 0) {
                port2StopIrrHumRow.visibility = View.GONE
                port2StartIrrHumRow.visibility = View.GONE
                soil2 = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
            } else {
                port2StopIrrHumRow.visibility = View.VISIBLE
                port2StartIrrHumRow.visibility = if (this.subDevice2?.newPortParam ?: false) View.VISIBLE else View.GONE

                val subDevice = Business.getSubDevice(mid, portParam.soilDevice)
                soil2 = subDevice?.displayName
            }
            port2SoilHygr.text = soil2
            port2StopIrrHum.text = if (portParam.breakHumidityValue > 0) (portParam.breakHumidityValue.toString() + "%") else TextManager.TextLookup.getText(
                StringKey.DEVICE_DISABLE)

            port2StartIrrHum.text = this.subDevice2?.getLowHumidityIrrStatusByPort(2)
        }

        // Third port block, filled only when portNumber exceeds 2. It follows the same rules as
        // ports 1 and 2.
        if ((this.subDevice2?.portNumber ?: 0) > 2) {
            val portParam3 = this.subDevice2?.getPortParamByPort(3) ?: ""
            portParam = ControllerPortParam.getPortParam(portParam3) ?: ControllerPortParam()
            descText3.text = this.subDevice2?.getDescByPort(3) ?: this.subDevice2?.displayModel ?: this.subDevice2?.model
            mistModeText3.text = portParam.mistModeParam
            durationText3.text = portParam.durationParam

            var soil3: String? = ""

            if (portParam.soilDevice == 0) {
                port3StopIrrHumRow.visibility = View.GONE
                port3StartIrrHumRow.visibility = View.GONE
                soil3 = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
            } else {
                port3StopIrrHumRow.visibility = View.VISIBLE
                port3StartIrrHumRow.visibility = if (this.subDevice2?.newPortParam ?: false) View.VISIBLE else View.GONE

                val subDevice = Business.getSubDevice(mid, portParam.soilDevice)
                soil3 = subDevice?.displayName
            }
            port3SoilHygr.text = soil3
            port3StopIrrHum.text = if (portParam.breakHumidityValue > 0) (portParam.breakHumidityValue.toString() + "%") else TextManager.TextLookup.getText(
                StringKey.DEVICE_DISABLE)
            port3StartIrrHum.text = this.subDevice2?.getLowHumidityIrrStatusByPort(3)
        }

        // Fourth port block, filled only when portNumber exceeds 3.
        if ((this.subDevice2?.portNumber ?: 0) > 3) {
            val portParam4 = this.subDevice2?.getPortParamByPort(4) ?: ""
            portParam = ControllerPortParam.getPortParam(portParam4) ?: ControllerPortParam()

            descText4.text = this.subDevice2?.getDescByPort(4) ?: this.subDevice2?.displayModel ?: this.subDevice2?.model
            mistModeText4.text = portParam.mistModeParam
            durationText4.text = portParam.durationParam

            var soil4: String? = ""
            if (portParam.soilDevice == 0) {
                port4StopIrrHumRow.visibility = View.GONE
                port4StartIrrHumRow.visibility = View.GONE
                soil4 = TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
            } else {
                port4StopIrrHumRow.visibility = View.VISIBLE
                port4StartIrrHumRow.visibility = if (this.subDevice2?.newPortParam ?: false) View.VISIBLE else View.GONE

                val subDevice = Business.getSubDevice(mid, portParam.soilDevice)
                soil4 = subDevice?.displayName
            }
            port4SoilHygr.text = soil4
            port4StopIrrHum.text = if (portParam.breakHumidityValue > 0) (portParam.breakHumidityValue.toString() + "%") else TextManager.TextLookup.getText(
                StringKey.DEVICE_DISABLE)
            port4StartIrrHum.text = this.subDevice2?.getLowHumidityIrrStatusByPort(4)
        }
    }

    /**
     * The tv… getters below are aliases over fields that initView assigns. onResume sets their
     * texts through these names.
     */
    val tvTitle: TextView get() = titleView
    val tvNameTitle: TextView get() = nameTitle
    val tvCustomization: TextView get() = customizationTitle
    val tvInfo: TextView get() = infoTitle
    val tvDisplacement: TextView get() = displacementTitle
    val tvDesc1Title: TextView get() = descTitle1
    val tvDesc2Title: TextView get() = descTitle2
    val tvDesc3Title: TextView get() = descTitle3
    val tvDesc4Title: TextView get() = descTitle4
    val tvMistMode1Title: TextView get() = mistModeTitle1
    val tvMistMode2Title: TextView get() = mistModeTitle2
    val tvMistMode3Title: TextView get() = mistModeTitle3
    val tvMistMode4Title: TextView get() = mistModeTitle4
    val tvDuration1Title: TextView get() = durationTitle1
    val tvDuration2Title: TextView get() = durationTitle2
    val tvDuration3Title: TextView get() = durationTitle3
    val tvDuration4Title: TextView get() = durationTitle4
    val tvSoilHygr1Title: TextView get() = port1SoilHygrTitle
    val tvSoilHygr2Title: TextView get() = port2SoilHygrTitle
    val tvSoilHygr3Title: TextView get() = port3SoilHygrTitle
    val tvSoilHygr4Title: TextView get() = port4SoilHygrTitle
    val tvStopIrrHum1Title: TextView get() = port1StopIrrHumTitle
    val tvStopIrrHum2Title: TextView get() = port2StopIrrHumTitle
    val tvStopIrrHum3Title: TextView get() = port3StopIrrHumTitle
    val tvStopIrrHum4Title: TextView get() = port4StopIrrHumTitle
    val tvStartIrrHum1Title: TextView get() = port1StartIrrHumTitle
    val tvStartIrrHum2Title: TextView get() = port2StartIrrHumTitle
    val tvStartIrrHum3Title: TextView get() = port3StartIrrHumTitle
    val tvStartIrrHum4Title: TextView get() = port4StartIrrHumTitle
    val tvWaterCorrection1Title: TextView get() = port1WaterCorrectionTitle
    val tvWaterCorrection2Title: TextView get() = port2WaterCorrectionTitle
    val tvWaterCorrection3Title: TextView get() = port3WaterCorrectionTitle
    val tvWaterCorrection4Title: TextView get() = port4WaterCorrectionTitle
    /**
     * requireArguments throws if the fragment was created without arguments. When Business has no
     * device at mid and address, both copies stay null, and the back checks treat that as
     * unchanged.
     */
    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        mid = requireArguments().getString("MID", "")
        address = requireArguments().getInt("addr", -1)
        subDevice = Business.getSubDevice(mid, address)
        subDevice2 = subDevice?.copy()
        mainDevice = Business.getMainDevice(mid)
    }

    /**
     * Attaches this fragment to the presenter again and reads the gateway again. If the gateway is
     * gone, the host activity is finished instead of filling the views.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        } else {
            setTextFromResult(StringResources.instance, StringKey.SETTINGS_TITLE, tvTitle)
            tvNameTitle.text = StringResources.lookup.getString(StringKey.DEVICE_NAME)
            tvCustomization.text = StringResources.lookup.getString(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
            tvInfo.text = StringResources.lookup.getString(StringKey.DEVICE_INFORMATION)
            tvDisplacement.text = StringResources.lookup.getString(StringKey.DEVICE_DISPLACEMENT)

            // Each title string is fetched once and applied to all four port blocks, including
            // blocks hidden by refreshPortViews.
            val titleDescription = StringResources.lookup.getString(StringKey.DEVICE_DESCRIPTION)
            val titleMist = StringResources.lookup.getString(StringKey.CONTROLLER_MIST)
            val titleDuration = StringResources.lookup.getString(StringKey.CONTROLLER_SETTINGS_STATION_WORK_DURATION)
            val titleSoilHygr = StringResources.lookup.getString(StringKey.CONTROLLER_SETTINGS_STATION_SOIL_HYGROMETER)
            val titleStopIrrHum = StringResources.lookup.getString(StringKey.CONTROLLER_SETTINGS_STATION_STOP_IRRIGATION_HUMIDITY)
            val titleWaterCorrection = StringResources.lookup.getString(StringKey.CONTROLLER_SETTINGS_STATION_WATER_CORRECTION)
            val titleSoilHydIrr = StringResources.lookup.getString(StringKey.CONTROLLER_SETTINGS_SOIL_MOISTURE_IRRIGATION)

            tvDesc1Title.text = titleDescription
            tvDesc2Title.text = titleDescription
            tvDesc3Title.text = titleDescription
            tvDesc4Title.text = titleDescription

            tvMistMode1Title.text = titleMist
            tvMistMode2Title.text = titleMist
            tvMistMode3Title.text = titleMist
            tvMistMode4Title.text = titleMist

            tvDuration1Title.text = titleDuration
            tvDuration2Title.text = titleDuration
            tvDuration3Title.text = titleDuration
            tvDuration4Title.text = titleDuration

            tvSoilHygr1Title.text = titleSoilHygr
            tvSoilHygr2Title.text = titleSoilHygr
            tvSoilHygr3Title.text = titleSoilHygr
            tvSoilHygr4Title.text = titleSoilHygr

            tvStopIrrHum1Title.text = titleStopIrrHum
            tvStopIrrHum2Title.text = titleStopIrrHum
            tvStopIrrHum3Title.text = titleStopIrrHum
            tvStopIrrHum4Title.text = titleStopIrrHum

            tvStartIrrHum1Title.text = titleSoilHydIrr
            tvStartIrrHum2Title.text = titleSoilHydIrr
            tvStartIrrHum3Title.text = titleSoilHydIrr
            tvStartIrrHum4Title.text = titleSoilHydIrr

            tvWaterCorrection1Title.text = titleWaterCorrection
            tvWaterCorrection2Title.text = titleWaterCorrection
            tvWaterCorrection3Title.text = titleWaterCorrection
            tvWaterCorrection4Title.text = titleWaterCorrection

            // Redraws only when needed: on the first resume, or after an event arrived while
            // paused.
            if (autoRefresh) {
                refreshPortViews()
            }
        }
    }

    /**
     * The layout whose view initView searches through requireView.
     */
    override fun getLayoutId2(): Int {
        return R.layout.fragment_controller_setting
    }

    /**
     * The presenter's update callback redraws from subDevice2. subDevice is not reassigned here.
     */
    override fun onSubDeviceUpdated() {
        refreshPortViews()
    }

    /**
     * Once the presenter reports the device deleted, the whole host activity is finished, not just
     * this fragment.
     */
    override fun onSubDeviceDeleted() {
        ReactViewUtils.getHomGarActivity(this)?.finish()
    }
}
