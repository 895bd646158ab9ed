/*
 * Shows and edits the settings of one Bluetooth irrigation controller sub device with one to four
 * ports, including name, per-port description, mist mode, duration, soil sensor link, stop and
 * start humidity, water correction and RF power. onCreate loads the sub device and main device
 * from Business using the MID and addr arguments, and keeps a copy in controllerDevice next to
 * subDevice. Row taps open dialogs or child screens. Their results come back through callbacks or
 * EventBus messages handled in dealEventMsg, which mostly rewrite controllerDevice and then redraw
 * through refreshViews or defer the redraw to onResume by way of firstLoad. Saving, the back
 * button and the back key all compare name, portDescribe and param between the two objects to
 * decide whether anything must be sent or confirmed. Deleting a device that has no gateway (main
 * modelCode 0) posts BLE events and starts a countdown thread that closes the screen unless a
 * device reply closes it first.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV107B

import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import contract.BleTiControllerView
import app.text.TextManager
import text.StringKey
import presenter.BleTiControllerPresenter
import common.ToastHolder
import android.os.Bundle
import app.ui.ClickBinder
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addSubDevice.AddChildBleDeviceGuideFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addSubDevice.AddChildDeviceGuideFragment
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.BindingSoilSensorFragment
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerStyleFragment
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleControllerInformationFragment
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleMistModeSettingsFragment
import com.lorrotor.homgar.ui.fragment.device.StartWateringHumidityFragment
import com.lorrotor.homgar.ui.fragment.device.StopWateringHumidityFragment
import com.lorrotor.homgar.ui.fragment.device.WaterCorrectionFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import app.dialog.DurationPickerDialog
import dialogs.RfPowerDialog
import text.BundleFactory
import app.device.CommonUtils
import helper.BundleUtils
import app.dialog.MiscUtils
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import com.lorrotor.homgar.R
import com.lorrotor.homgar.msg.Action
import app.dispatch2.EventMsgFactory
import theme.ThemeColors
import android.annotation.SuppressLint
import app.util.ViewUtils
import app.text.Logger
import app.util.DensityUtils
import app.ui.adapter.ViewUtilsKt
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubBleDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import android.view.KeyEvent
import app.activity.ReactViewUtils
import app.helpers.runOnUiThread
import org.jetbrains.anko.runOnUiThread

/**
 * Serves as the view of BleTiControllerPresenter. The presenter is created and attached in
 * initViews and re-attached in onResume. The overridden deleteDevice, startAddSubDevice and
 * onBleStateChanged are the calls this screen receives back, and dealEventMsg takes EventBus
 * messages addressed to this screen, to "ControllerSettingsFragment" or to the sub device's did.
 */
class BleTiControllerSettingsFragment : BaseMvpFragment<BleTiControllerPresenter>(), BleTiControllerView {
    /**
     * The owning main device, fetched again in onResume and on UPDATE_HOME_FRAGMENT. When either
     * lookup returns null, the host activity is finished. A modelCode of 0 selects the direct
     * Bluetooth paths in canControlDevice, the sensor and displacement rows, deleteDevice and
     * startAddSubDevice; any other value goes through the gateway, whose enabled flag must be 1.
     */
    var mainDevice: MainDevice? = null
    // Working copy of the sub device, compared with the original to detect unsaved edits
    var controllerDevice: SubDevice? = null
    /**
     * The sub device object returned by Business in onCreate. It is the baseline that
     * controllerDevice is compared against for unsaved changes. Within this screen only the
     * SET_MIST_PARAM and UPDATE_DEVICE_STYLE handlers write to it.
     */
    var subDevice: SubDevice? = null
    /**
     * Taken from the "MID" argument, with "" when it is absent. It keys every Business lookup here
     * and is forwarded as "MID" to most child screens.
     */
    var deviceMid: String = ""
    /**
     * Taken from the "addr" argument, with -1 when it is absent. Together with deviceMid it
     * identifies the sub device in Business.
     */
    var subDeviceAddr: Int = -1
    /**
     * Starts true so the first onResume draws the screen, and refreshViews clears it. Event
     * handlers set it back to true when the screen is not resumed, so the next onResume redraws
     * once. For example, a stop humidity change that arrives while a child screen is on top is
     * drawn when this screen returns.
     */
    var firstLoad: Boolean = true
    /**
     * Set by deleteDevice from its argument. finishWithUpdate posts UPDATE_HOME when it is true
     * and UPDATE_HOME_FRAGMENT when it is false.
     */
    var isActive: Boolean = false
    /**
     * Becomes true only after the BLE delete request has been posted. From then on a
     * BLE_RECEIVER_NOT_CONNECTED reply closes the screen instead of only hiding the loading state.
     */
    var deleting: Boolean = false
    /**
     * Kept so onDestroy can cancel a pending countdown. It is null unless a Bluetooth delete is in
     * progress.
     */
    var countdownThread: DelayedCallbackThread? = null

    var imageButton1: ImageButton? = null
    var imageButton2: ImageButton? = null
    var imageButton3: ImageButton? = null
    var imageView1: ImageView? = null
    var imageView2: ImageView? = null
    var imageView3: ImageView? = null
    var imageView4: ImageView? = null
    var textView1: TextView? = null
    var textView2: TextView? = null
    var textView3: TextView? = null
    var textView4: TextView? = null
    var itemLayout1: RelativeLayout? = null
    var textView5: TextView? = null
    var itemLayout2: RelativeLayout? = null
    var itemLayout3: RelativeLayout? = null
    var itemLayout4: RelativeLayout? = null
    var textView6: TextView? = null
    var itemLayout5: RelativeLayout? = null
    var imageView5: ImageView? = null
    var textView7: TextView? = null
    var textView8: TextView? = null
    var dividerView: View? = null
    var linearLayout1: LinearLayout? = null
    var textView9: TextView? = null
    var textView10: TextView? = null
    var textView11: TextView? = null
    var textView12: TextView? = null
    var textView13: TextView? = null
    var textView14: TextView? = null
    var textView15: TextView? = null
    var itemLayout6: RelativeLayout? = null
    var itemLayout7: RelativeLayout? = null
    var itemLayout8: RelativeLayout? = null
    var itemLayout9: RelativeLayout? = null
    var itemLayout10: RelativeLayout? = null
    var itemLayout11: RelativeLayout? = null
    var itemLayout12: RelativeLayout? = null
    var textView16: TextView? = null
    var textView17: TextView? = null
    var textView18: TextView? = null
    var textView19: TextView? = null
    var textView20: TextView? = null
    var textView21: TextView? = null
    var textView22: TextView? = null
    var imageView6: ImageView? = null
    var imageView7: ImageView? = null
    var imageView8: ImageView? = null
    var imageView9: ImageView? = null
    var imageView10: ImageView? = null
    var imageView11: ImageView? = null
    var imageView12: ImageView? = null
    var linearLayout2: LinearLayout? = null
    var textView23: TextView? = null
    var textView24: TextView? = null
    var textView25: TextView? = null
    var textView26: TextView? = null
    var textView27: TextView? = null
    var textView28: TextView? = null
    var textView29: TextView? = null
    var itemLayout13: RelativeLayout? = null
    var itemLayout14: RelativeLayout? = null
    var itemLayout15: RelativeLayout? = null
    var itemLayout16: RelativeLayout? = null
    var itemLayout17: RelativeLayout? = null
    var itemLayout18: RelativeLayout? = null
    var itemLayout19: RelativeLayout? = null
    var textView30: TextView? = null
    var textView31: TextView? = null
    var textView32: TextView? = null
    var textView33: TextView? = null
    var textView34: TextView? = null
    var textView35: TextView? = null
    var textView36: TextView? = null
    var imageView13: ImageView? = null
    var imageView14: ImageView? = null
    var imageView15: ImageView? = null
    var imageView16: ImageView? = null
    var imageView17: ImageView? = null
    var imageView18: ImageView? = null
    var imageView19: ImageView? = null
    var linearLayout3: LinearLayout? = null
    var textView37: TextView? = null
    var textView38: TextView? = null
    var textView39: TextView? = null
    var textView40: TextView? = null
    var textView41: TextView? = null
    var textView42: TextView? = null
    var textView43: TextView? = null
    var itemLayout20: RelativeLayout? = null
    var itemLayout21: RelativeLayout? = null
    var itemLayout22: RelativeLayout? = null
    var textView44: TextView? = null
    var textView45: TextView? = null
    var textView46: TextView? = null
    var textView47: TextView? = null
    var textView48: TextView? = null
    var textView49: TextView? = null
    var textView50: TextView? = null
    var imageView20: ImageView? = null
    var imageView21: ImageView? = null
    var imageView22: ImageView? = null
    var imageView23: ImageView? = null
    var imageView24: ImageView? = null
    var imageView25: ImageView? = null
    var imageView26: ImageView? = null
    var linearLayout4: LinearLayout? = null
    var textView51: TextView? = null
    var textView52: TextView? = null
    var textView53: TextView? = null
    var textView54: TextView? = null
    var textView55: TextView? = null
    var textView56: TextView? = null
    var textView57: TextView? = null
    var itemLayout23: RelativeLayout? = null
    var itemLayout24: RelativeLayout? = null
    var itemLayout25: RelativeLayout? = null
    var textView58: TextView? = null
    var textView59: TextView? = null
    var textView60: TextView? = null
    var textView61: TextView? = null
    var textView62: TextView? = null
    var textView63: TextView? = null
    var textView64: TextView? = null
    var imageView27: ImageView? = null
    var imageView28: ImageView? = null
    var imageView29: ImageView? = null
    var imageView30: ImageView? = null
    var imageView31: ImageView? = null
    var imageView32: ImageView? = null
    var imageView33: ImageView? = null

    // Runs the callback after a two-second countdown unless interrupted first.
    class DelayedCallbackThread(
        val callback: () -> Unit
    ) : Thread() {
        @Volatile
        var cancelled = false
        /**
         * Decremented only by run, once per completed one-second sleep.
         */
        var remainingSeconds: Int = 2

        /**
         * SystemClock.sleep does not end early on interrupt, so cancellation takes effect at the
         * next check of the flag. That can be up to one second after the call.
         */
        override fun interrupt() {
            super.interrupt()
            cancelled = true
        }

        /**
         * Trace: remainingSeconds 2, sleep, 1, sleep, 0, the loop exits, and the callback fires
         * about two seconds after start. The callback runs on this worker thread, so any UI work
         * must hop to the main thread itself, as deleteDevice's callback does.
         */
        override fun run() {
            while (remainingSeconds > 0) {
                if (cancelled) return

                SystemClock.sleep(1000L)
                remainingSeconds -= 1
            }

            // The flag is checked again after the loop so that a cancel arriving during the final
            // sleep still suppresses the callback.
            if (!cancelled) callback()
        }
    }

    // Checks the home permission and that the device is online or the gateway enabled;
    // shows a toast when the device cannot be controlled.
    private fun canControlDevice(): Boolean {
        // A null Business.mHome makes both comparisons false, so no control is allowed without a
        // loaded home.
        val canControlPermission = Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1
        if (!canControlPermission) return false

        mainDevice?.let { mainDevice ->
            if (mainDevice.modelCode == 0) {
                // Reads the online state from Business.deviceList at tap time instead of from the
                // subDevice captured in onCreate.
                val subDevice = Business.getSubDevicePanel(Business.deviceList, deviceMid, subDeviceAddr, 1, 0)
                // A missing panel and an isTakeOn of false or null are both treated as offline.
                if (subDevice?.isTakeOn != true) {
                    val text = TextManager.TextLookup.getText(StringKey.DEVICE_OFFLINE)
                    // The toast is shown only while the app has at least one counted activity and
                    // the text is not empty. The method returns false either way.
                    if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
                        // Cancelling the toast held in ToastHolder before storing the new one
                        // makes repeated taps replace the message instead of queueing several.
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getContext(), text, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return false
                }
            } else {
                // Any enabled value other than 1, including a null, blocks control through the
                // gateway.
                if (mainDevice.enabled != 1) {
                    val text = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getContext(), text, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return false
                }
            }

            return true
        }

        // Reached only when mainDevice is null.
        return false
    }

    // Sends the edited settings to the device only if name, port description or param changed.
    fun syncSettingsWithDevice() {
        if (subDevice?.name == controllerDevice?.name &&
            subDevice?.portDescribe == controllerDevice?.portDescribe &&
            subDevice?.param == controllerDevice?.param
        ) {
            // The unchanged case goes through the same success path as a completed update, so
            // callers see one outcome for save-with-no-edits.
            onUpdateSuccess()
            return
        }

        val edited = subDevice ?: return
        val original = controllerDevice ?: return
        // A missing home or main device does not stop the call; the empty strings are passed on.
        val hid = Business.mHome?.hid ?: ""
        val iotId = mainDevice?.iotId ?: ""
        // The handle returned by the presenter is kept in disposable.
        disposable = presenter.updateSubDevice(hid, iotId, edited, original)
    }

    companion object {
        @JvmField
        val requestCode = 0
    }

    /**
     * Bound in initViews and hidden, not removed, for users without owner or right code 1.
     */
    lateinit var btnSave: ImageButton

    /**
     * These getter aliases read lateinit fields. Using them before initViews assigns the backing
     * fields throws UninitializedPropertyAccessException, so the click bindings only work after
     * initViews.
     */
    val btnBack: ImageButton get() = actionButton3
    lateinit var btnDelete: ImageButton

    /**
     * Top-level rows map to lookups in the whole view. The desc, mist mode and duration rows for
     * ports 1 and 2 map to lookups inside portView1 and portView2.
     */
    val rlName: RelativeLayout get() = nameRow
    val rlDesc1: RelativeLayout get() = desc1Row
    val rlDesc2: RelativeLayout get() = desc2Row
    val rlCustomization: RelativeLayout get() = customizationRow
    val rlMistMode1: RelativeLayout get() = mistMode1Row
    val rlMistMode2: RelativeLayout get() = mistMode2Row
    val rlDuration1: RelativeLayout get() = duration1Row
    val rlDuration2: RelativeLayout get() = duration2Row
    //rf power
    lateinit var rlSelectRfPower: RelativeLayout

    val rlInfo: RelativeLayout get() = infoRow
    val rlDisplacement: RelativeLayout get() = displacementRow
    /**
     * Points at the help icon beside the RF power row.
     */
    val ivSelectRfPowerHelp: ImageView get() = imageIcon19
    lateinit var nameValue: TextView

    lateinit var descValue: TextView

    lateinit var port2TvDescTitle: TextView

    lateinit var imageIcon24: ImageView

    lateinit var mistModeValue: TextView

    lateinit var durationValue: TextView

    lateinit var imageIcon25: ImageView

    /**
     * Port 1 soil and humidity rows, all found inside portView1.
     */
    val rlStartIrrHum1: RelativeLayout get() = port1RlStartIrrHum
    val rlStopIrrHum1: RelativeLayout get() = port1RlStopIrrHum
    val rlSoilHygr1: RelativeLayout get() = port1RlSoilHygr
    lateinit var rlWaterCorrection1: RelativeLayout

    /**
     * The same rows for port 2, found inside portView2.
     */
    val rlStartIrrHum2: RelativeLayout get() = port2RlStartIrrHum
    val rlStopIrrHum2: RelativeLayout get() = port2RlStopIrrHum
    val rlSoilHygr2: RelativeLayout get() = port2RlSoilHygr
    lateinit var rlWaterCorrection2: RelativeLayout

    //  include 3
    lateinit var portView3: LinearLayout

    /**
     * Each handler reads the fragment's current fields at tap time, not at bind time. The editing
     * rows require canControlDevice. Info and the RF power help work with no check. Displacement,
     * water correction and delete check only owner or right code 1 and then apply their own rules.
     */
    override fun bindClickListeners() {
        ClickBinder.bindClick(btnBack) {
            val fragment = this
            // Same unsaved-change test as syncSettingsWithDevice and onKeyDown: name, then
            // portDescribe, then param must all match before leaving without a prompt.
            if (fragment.controllerDevice?.name == fragment.subDevice?.name) {
                val portDescribe = fragment.controllerDevice?.portDescribe
                val portDescribe2 = fragment.subDevice?.portDescribe
                if (portDescribe == portDescribe2) {
                    val param = fragment.controllerDevice?.param
                    // Evaluates to subDevice?.param in both branches, so the comparison is the
                    // plain param equality.
                    val param2 = if (fragment.subDevice != null) fragment.subDevice?.param else null
                    if (param == param2) {
                        fragment.navigateBack()
                        return@bindClick
                    }
                }
            }
            // Any difference opens a save prompt with discard and save buttons whose handlers get
            // this fragment.
            val builder = HintDialog.DialogBuilder(fragment.activityContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.SAVE_HINT, builder)
            builder.setNegativeButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                DiscardCallback(fragment)
            )
            builder.setPositiveButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT),
                SaveCallback(fragment)
            )
            builder.create().show()
        }
        ClickBinder.bindClick(btnSave) {
            // Does the change test and the send in one step; see syncSettingsWithDevice.
            syncSettingsWithDevice()
        }
        ClickBinder.bindClick(rlName) {
            val fragment = this
            if (fragment.canControlDevice()) {
                val builder = EditDialog.DialogBuilder(fragment.activityContext())
                val text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
                builder.dialog.titleView.text = text
                builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
                builder.setAllowedChars()
                // The dialog is prefilled from controllerDevice, so a second edit starts from the
                // first edit, not from the saved name. A null name gives an empty field.
                val name = fragment.controllerDevice?.name ?: ""
                builder.setContent(name)
                builder.setPositiveButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    NameCallback(fragment)
                )
                builder.dialog.show()
            }
        }
        ClickBinder.bindClick(rlCustomization) {
            val fragment = this
            if (fragment.canControlDevice()) {
                val bundle = Bundle()
                bundle.putString("MID", fragment.deviceMid)
                bundle.putInt("addr", fragment.subDeviceAddr)
                // Only an explicit true picks ControllerStyleFragment. False, null or a missing
                // subDevice picks BleTiControllerStyleFragment. Both get the same MID and addr
                // arguments.
                val isSupportFlow = fragment.subDevice?.isSupportFlow == true
                if (isSupportFlow) {
                    fragment.startFragment(ControllerStyleFragment().apply {
                        this.arguments = bundle
                    })
                } else {
                    fragment.startFragment(BleTiControllerStyleFragment().apply {
                        this.arguments = bundle
                    })
                }
            }
        }
        ClickBinder.bindClick(rlInfo) {
            // Skips canControlDevice, so the information screen opens offline and for users
            // without edit rights.
            val bundle = BundleUtils.fromView(it, "it")
            val fragment = this
            bundle.putString("MID", fragment.deviceMid)
            bundle.putInt("addr", fragment.subDeviceAddr)
            fragment.startFragment(BleControllerInformationFragment().apply {
                this.arguments = bundle
            })
        }
        ClickBinder.bindClick(ivSelectRfPowerHelp) {
            // Shows the transmission power hint with an OK button; no device state is read.
            CommonUtils.showHintDialog(
                StringKey.BUTTON_OK_TEXT,
                HintDialog.DialogBuilder(activityContext()).also {
                    MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.TRANSMISSION_POWER_HINT, it)
                }, false)
        }
        ClickBinder.bindClick(rlSelectRfPower) {
            val fragment = this
            if (fragment.canControlDevice() && fragment.controllerDevice != null) {
                // Copying the var property into a local plus requireNotNull gives a non-null
                // SubDevice type. The property alone cannot be smart-cast because it could change
                // between the check and the use.
                val subDevice = fragment.controllerDevice
                requireNotNull(subDevice)
                val power = subDevice.rfPower
                // The current rfPower is handed both to the dialog and to RfPowerCallback,
                // together with controllerDevice, so the callback can compare against the previous
                // value and write to the working copy.
                RfPowerDialog(fragment.activityContext(), power, RfPowerCallback(power, subDevice, fragment)).show()
            }
        }
        ClickBinder.bindClick(rlDisplacement) {
            val fragment = this
            // Only owner or right code 1 is checked. The device may be offline here, unlike the
            // editing rows.
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                // The model info is looked up by the sub device's modelCode, with 0 when subDevice
                // is null, and passed as the parcelable "data" on both branches.
                val modelInfo = GlobalModelUtils.findDeviceInfo(fragment.subDevice?.modelCode ?: 0)
                // Without a gateway, the flow starts a new SmartConfigActivity that hosts
                // AddChildBleDeviceGuideFragment, and no gateway enabled check is made.
                if (fragment.mainDevice?.modelCode == 0) {
                    val bundle = Bundle()
                    bundle.putString("MID", fragment.deviceMid)
                    bundle.putParcelable("data", modelInfo)
                    bundle.putString("device_id", fragment.subDevice?.did)
                    if (fragment.mainDevice?.modelCode == 0) {
                        bundle.putInt("type", 3)
                    } else {
                        bundle.putInt("type", 4)
                    }
                    val intent = QMUIFragmentActivity.intentOf(
                        fragment.activityContext(),
                        SmartConfigActivity::class.java,
                        AddChildBleDeviceGuideFragment::class.java,
                        bundle
                    )
                    fragment.activityContext().startActivity(intent)
                    return@bindClick
                }
                // On the gateway branch the gateway must be enabled (enabled == 1). Otherwise a
                // toast may show and nothing opens.
                val enabled = fragment.mainDevice?.enabled
                val isEnabled = enabled == 1
                if (!isEnabled) {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast =
                            Toast.makeText(HomgarApp.appContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                        return@bindClick
                    }
                    return@bindClick
                }
                // The gateway flow adds iot_id, uses type 2, and opens AddChildDeviceGuideFragment
                // inside the current host instead of a new activity.
                val bundle = Bundle()
                bundle.putString("MID", fragment.deviceMid)
                bundle.putString("iot_id", fragment.mainDevice?.iotId)
                bundle.putParcelable("data", modelInfo)
                bundle.putString("device_id", fragment.subDevice?.did)
                bundle.putInt("type", 2)
                fragment.startFragment(AddChildDeviceGuideFragment().apply {
                    this.arguments = bundle
                })
            }
        }
        ClickBinder.bindClick(rlDesc1) {
            val fragment = this
            if (fragment.canControlDevice()) {
                // A null controllerDevice silently skips the dialog.
                fragment.controllerDevice?.let { device ->
                    val builder = EditDialog.DialogBuilder(fragment.activityContext())
                    builder.dialog.titleView.text =
                        TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION)
                    builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION_INPUT_HINT))
                    // Prefilled with port 1's current description from the working copy.
                    val content = device.getDescByPort(1)
                    builder.setContent(content)
                    builder.setSeparator('|')
                    builder.setPositiveButton(
                        TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        DescriptionCallback(device, fragment)
                    )
                    builder.dialog.show()
                }
            }
        }
        ClickBinder.bindClick(rlMistMode1) {
            val fragment = this
            if (fragment.canControlDevice()) {
                fragment.controllerDevice?.let { controllerDevice ->
                    val portParam = controllerDevice.getPortParamByPort(1)
                    val bundle = Bundle()
                    bundle.putString("data", portParam)
                    bundle.putInt("port", 1)
                    bundle.putString("MID", fragment.deviceMid)
                    bundle.putInt("addr", fragment.subDeviceAddr)
                    fragment.startFragment(BleMistModeSettingsFragment().apply {
                        this.arguments = bundle
                    })
                }
            }
        }
        ClickBinder.bindClick(rlDuration1) {
            val fragment = this
            if (fragment.canControlDevice()) {
                fragment.controllerDevice?.let { controllerDevice ->
                    val portParam =
                        ControllerPortParam.getBlePortParam(controllerDevice.getPortParamByPort(1), controllerDevice, 1)
                    DurationPickerDialog(fragment.activityContext(), portParam?.duration ?: 600).setOnConfirmListener(
                        DurationCallback(
                            portParam,
                            controllerDevice,
                            fragment
                        )
                    )
                }
            }
        }
        ClickBinder.bindClick(rlSoilHygr1) {
            val fragment = this
            if (fragment.canControlDevice()) {
                // A main modelCode of 0 means no gateway. Linking a soil sensor is then refused
                // with a toast instead of opening the binding screen.
                val isNoGateway = mainDevice?.modelCode == 0
                if (isNoGateway) {
                    val hint = TextManager.TextLookup.getText(StringKey.BLE_SENSOR_LINK_NO_GATEWAY_HINT)
                    if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast =
                            Toast.makeText(HomgarApp.appContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                        return@bindClick
                    }
                    return@bindClick
                }
                fragment.controllerDevice?.let { controllerDevice ->
                    val bundle = Bundle()
                    bundle.putString("MID", fragment.deviceMid)
                    bundle.putInt("addr", fragment.subDeviceAddr)
                    bundle.putInt("port", 1)
                    bundle.putInt("type", 0)
                    bundle.putString("device_id", controllerDevice.did)
                    // A failed parse falls back to a default ControllerPortParam, so the binding
                    // screen still opens.
                    var portParam =
                        ControllerPortParam.getBlePortParam(controllerDevice.getPortParamByPort(1), controllerDevice, 1)
                    if (portParam == null) {
                        portParam = ControllerPortParam()
                    }
                    // soilDevice 0 means no sensor is linked, the same rule refreshViews uses to
                    // show the none text. Otherwise the linked sensor's address is sent as "data"
                    // only if Business still knows it. A changed link comes back as
                    // UPDATE_SOIL_SENSOR.
                    if (portParam.soilDevice != 0) {
                        val subDevice = Business.getSubDevice(fragment.deviceMid, portParam.soilDevice)
                        if (subDevice != null) {
                            bundle.putInt("data", subDevice.addr)
                        }
                    }
                    fragment.startFragment(BindingSoilSensorFragment.newInstance(bundle))
                }
            }
        }
        ClickBinder.bindClick(rlStopIrrHum1) {
            val fragment = this
            if (fragment.canControlDevice()) {
                val bundle = Bundle()
                // The page tag is sent as "target" so the result can be addressed back. This
                // screen handles UPDATE_STOP_HUM with value and port.
                bundle.putString("target", fragment.pageTag)
                bundle.putInt("port", 1)
                // A null controllerDevice uses a default ControllerPortParam and still opens the
                // screen. The port 2 handler does nothing in that case.
                val device = fragment.controllerDevice
                var portParam =
                    if (device != null) ControllerPortParam.getBlePortParam(
                        device.getPortParamByPort(1) ?: "",
                        device,
                        1
                    ) else ControllerPortParam()
                if (portParam == null) {
                    portParam = ControllerPortParam()
                }
                // 0 is left out of the bundle, so the stop humidity screen receives no "data" for
                // a disabled stop value.
                if (portParam.breakHumidityValue != 0) {
                    bundle.putInt("data", portParam.breakHumidityValue)
                }
                fragment.startFragment(StopWateringHumidityFragment().apply {
                    this.arguments = bundle
                })
            }
        }
        ClickBinder.bindClick(rlStartIrrHum1) {
            val fragment = this
            if (fragment.canControlDevice()) {
                // The start rule is passed as its raw string, "" when absent. UPDATE_START_HUM
                // returns a string that is compared with this same getter.
                val lowHumidityIrrByPort = fragment.controllerDevice?.getLowHumidityIrrByPort(1) ?: ""
                val bundle = Bundle()
                bundle.putInt("port", 1)
                bundle.putString("data", lowHumidityIrrByPort)
                bundle.putString("MID", fragment.deviceMid)
                bundle.putInt("addr", fragment.subDeviceAddr)
                fragment.startFragment(StartWateringHumidityFragment().apply {
                    this.arguments = bundle
                })
            }
        }
        ClickBinder.bindClick(rlWaterCorrection1) {
            val fragment = this
            // Checks only rights and the gateway enabled flag, for any main modelCode. Unlike
            // canControlDevice, it does not consult the online state.
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                val enabled = fragment.mainDevice?.enabled
                val commandList = enabled == 1
                if (!commandList) {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast =
                            Toast.makeText(HomgarApp.appContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                        return@bindClick
                    }
                    return@bindClick
                }
                // The current correction and pressure factors are sent, as 0-valued defaults when
                // parsing fails. UPDATE_WATER_CORRECTION returns both values with the port.
                val bundle = BundleFactory.withInt("port", 1)
                val device = fragment.controllerDevice
                var portParam =
                    if (device != null) ControllerPortParam.getBlePortParam(
                        device.getPortParamByPort(1) ?: "",
                        device,
                        1
                    ) else ControllerPortParam()
                if (portParam == null) {
                    portParam = ControllerPortParam()
                }
                bundle.putInt("waterCorrection", portParam.correctionFactor)
                bundle.putInt("waterPressure", portParam.pressureFactor)
                fragment.startFragment(WaterCorrectionFragment().apply {
                    this.arguments = bundle
                })
            }
        }
        ClickBinder.bindClick(rlDesc2) {
            val fragment = this
            if (fragment.canControlDevice()) {
                fragment.controllerDevice?.let { device ->
                    val builder = EditDialog.DialogBuilder(fragment.activityContext())
                    builder.dialog.titleView.text =
                        TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION)
                    builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION_INPUT_HINT))
                    // Same description edit as port 1, prefilled from port 2.
                    builder.setContent(device.getDescByPort(2))
                    builder.setSeparator('|')
                    builder.setPositiveButton(
                        TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                        Desc2Callback(fragment)
                    )
                    builder.dialog.show()
                }
            }
        }
        ClickBinder.bindClick(rlMistMode2) {
            val fragment = this
            if (fragment.canControlDevice()) {
                fragment.controllerDevice?.let { controllerDevice ->
                    val portParam = controllerDevice.getPortParamByPort(2)
                    val bundle = Bundle()
                    bundle.putString("data", portParam)
                    bundle.putInt("port", 2)
                    bundle.putString("MID", fragment.deviceMid)
                    bundle.putInt("addr", fragment.subDeviceAddr)
                    fragment.startFragment(BleMistModeSettingsFragment().apply {
                        this.arguments = bundle
                    })
                }
            }
        }
        ClickBinder.bindClick(rlDuration2) {
            val fragment = this
            if (fragment.canControlDevice()) {
                fragment.controllerDevice?.let { controllerDevice ->
                    val portParam =
                        ControllerPortParam.getBlePortParam(controllerDevice.getPortParamByPort(2), controllerDevice, 2)
                    DurationPickerDialog(fragment.activityContext(), portParam?.duration ?: 600).setOnConfirmListener(
                        Duration2Callback(
                            portParam,
                            controllerDevice,
                            fragment
                        )
                    )
                }
            }
        }
        ClickBinder.bindClick(rlSoilHygr2) {
            val fragment = this
            if (fragment.canControlDevice()) {
                // Same no-gateway refusal as port 1.
                val isNoGateway = mainDevice?.modelCode == 0
                if (isNoGateway) {
                    val hint = TextManager.TextLookup.getText(StringKey.BLE_SENSOR_LINK_NO_GATEWAY_HINT)
                    if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast =
                            Toast.makeText(HomgarApp.appContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                        return@bindClick
                    }
                    return@bindClick
                }
                fragment.controllerDevice?.let { controllerDevice ->
                    val bundle = Bundle()
                    bundle.putString("MID", fragment.deviceMid)
                    bundle.putInt("addr", fragment.subDeviceAddr)
                    bundle.putInt("port", 2)
                    bundle.putInt("type", 0)
                    bundle.putString("device_id", controllerDevice.did)
                    // Port 2 version of the sensor binding; the existing sensor address is
                    // forwarded only when it is nonzero and found.
                    var portParam =
                        ControllerPortParam.getBlePortParam(controllerDevice.getPortParamByPort(2), controllerDevice, 2)
                    if (portParam == null) {
                        portParam = ControllerPortParam()
                    }
                    if (portParam.soilDevice != 0) {
                        val subDevice = Business.getSubDevice(fragment.deviceMid, portParam.soilDevice)
                        if (subDevice != null) {
                            bundle.putInt("data", subDevice.addr)
                        }
                    }
                    fragment.startFragment(BindingSoilSensorFragment.newInstance(bundle))
                }
            }
        }
        ClickBinder.bindClick(rlStopIrrHum2) {
            val fragment = this
            if (fragment.canControlDevice()) {
                // Unlike port 1, a null controllerDevice opens nothing here.
                val dev = fragment.controllerDevice
                if (dev != null) {
                    val bundle = Bundle()
                    bundle.putString("target", fragment.pageTag)
                    bundle.putInt("port", 2)
                    var portParam = ControllerPortParam.getBlePortParam(
                        dev.getPortParamByPort(2),
                        dev,
                        2
                    )
                    if (portParam == null) {
                        portParam = ControllerPortParam()
                    }
                    // As for port 1, a 0 stop value is not put in the bundle.
                    if (portParam.breakHumidityValue != 0) {
                        bundle.putInt("data", portParam.breakHumidityValue)
                    }
                    fragment.startFragment(StopWateringHumidityFragment().apply {
                        this.arguments = bundle
                    })
                }
            }
        }
        ClickBinder.bindClick(rlStartIrrHum2) {
            val fragment = this
            if (fragment.canControlDevice()) {
                // Port 2 start rule string, "" when absent.
                val lowHumidityIrrByPort = fragment.controllerDevice?.getLowHumidityIrrByPort(2) ?: ""
                val bundle = Bundle()
                bundle.putInt("port", 2)
                bundle.putString("data", lowHumidityIrrByPort)
                bundle.putString("MID", fragment.deviceMid)
                bundle.putInt("addr", fragment.subDeviceAddr)
                fragment.startFragment(StartWateringHumidityFragment().apply {
                    this.arguments = bundle
                })
            }
        }
        ClickBinder.bindClick(rlWaterCorrection2) {
            val fragment = this
            // Same rights and gateway enabled checks as port 1's water correction row.
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                val enabled = fragment.mainDevice?.enabled
                val commandList = enabled == 1
                if (!commandList) {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.instance.activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast =
                            Toast.makeText(HomgarApp.appContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(17, 0, 0)
                        ToastHolder.toast?.show()
                        return@bindClick
                    }
                    return@bindClick
                }
                // Port 2 factors, taken from a default ControllerPortParam when parsing fails.
                val bundle = BundleFactory.withInt("port", 2)
                val device = fragment.controllerDevice
                var portParam = if (device != null) ControllerPortParam.getBlePortParam(
                    device.getPortParamByPort(2) ?: "",
                    device,
                    2
                ) else ControllerPortParam()
                if (portParam == null) {
                    portParam = ControllerPortParam()
                }
                bundle.putInt("waterCorrection", portParam.correctionFactor)
                bundle.putInt("waterPressure", portParam.pressureFactor)
                fragment.startFragment(WaterCorrectionFragment().apply {
                    this.arguments = bundle
                })
            }
        }
        ClickBinder.bindClick(btnDelete) {
            val fragment = this
            // Only rights are checked, so a device can be removed while offline. The confirm
            // handler gets the fragment, and deletion continues in deleteDevice.
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                val builder = HintDialog.DialogBuilder(fragment.activityContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DEL_DEVICE_HINT, builder)
                builder.setPositiveButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    DeleteCallback(fragment)
                )
                builder.create().show()
            }
        }
    }
    /**
     * Backing field for btnBack, bound to R.id.btnBack in initViews.
     */
    lateinit var actionButton3: ImageButton

    /**
     * Chevrons on the top-level rows; the four are shown or hidden together by permission in
     * initViews.
     */
    lateinit var ivChevron1: ImageView
    lateinit var ivChevron2: ImageView
    lateinit var ivChevron3: ImageView
    lateinit var ivChevron4: ImageView
    /**
     * ivChevron1 to ivChevron7 inside each port include. The prefix digit is the include, for
     * example iv3Chevron5 lives in portView3.
     */
    lateinit var iv1Chevron1: ImageView
    lateinit var iv1Chevron2: ImageView
    lateinit var iv1Chevron3: ImageView
    lateinit var iv1Chevron4: ImageView
    lateinit var iv1Chevron5: ImageView
    lateinit var iv1Chevron6: ImageView
    lateinit var iv1Chevron7: ImageView
    lateinit var iv2Chevron1: ImageView
    lateinit var iv2Chevron2: ImageView
    lateinit var iv2Chevron3: ImageView
    lateinit var iv2Chevron4: ImageView
    lateinit var iv2Chevron5: ImageView
    lateinit var iv2Chevron6: ImageView
    lateinit var iv2Chevron7: ImageView
    lateinit var iv3Chevron1: ImageView
    lateinit var iv3Chevron2: ImageView
    lateinit var iv3Chevron3: ImageView
    lateinit var iv3Chevron4: ImageView
    lateinit var iv3Chevron5: ImageView
    lateinit var iv3Chevron6: ImageView
    lateinit var iv3Chevron7: ImageView
    lateinit var iv4Chevron1: ImageView
    lateinit var iv4Chevron2: ImageView
    lateinit var iv4Chevron3: ImageView
    lateinit var iv4Chevron4: ImageView
    lateinit var iv4Chevron5: ImageView
    lateinit var iv4Chevron6: ImageView
    lateinit var iv4Chevron7: ImageView

    //  Standard rows
    // region Members
    lateinit var tvTitle: TextView

    lateinit var tvNameTitle: TextView

    lateinit var tvInfo: TextView

    lateinit var tvDisplacement: TextView

    lateinit var tvName: TextView

    lateinit var tvCustomization: TextView

    /**
     * Backing fields for the rlName, rlCustomization, rlInfo and rlDisplacement getters.
     */
    lateinit var nameRow: RelativeLayout
    lateinit var customizationRow: RelativeLayout

    lateinit var infoRow: RelativeLayout
    lateinit var displacementRow: RelativeLayout
    lateinit var imageIcon19: ImageView

    lateinit var tvSelectRfPowerTitle: TextView
    lateinit var rfPowerText: TextView

    //divider
    lateinit var vSec1: View

    //  include 1
    lateinit var portView1: LinearLayout
    /**
     * Port 1 rows, each taken from portView1 by an ID the other includes share.
     */
    lateinit var desc1Row: RelativeLayout
    lateinit var mistMode1Row: RelativeLayout
    lateinit var duration1Row: RelativeLayout

    lateinit var port1RlSoilHygr: RelativeLayout
    lateinit var port1RlStopIrrHum: RelativeLayout
    lateinit var port1RlStartIrrHum: RelativeLayout

    lateinit var port1TvDesc: TextView
    lateinit var port1TvDuration: TextView
    lateinit var port1TvStation: TextView
    lateinit var port1TvMistMode: TextView
    lateinit var port1TvSoilHygr: TextView
    lateinit var port1TvStopIrrHum: TextView
    lateinit var port1TvStartIrrHum: TextView

    lateinit var port1TvDescTitle: TextView
    lateinit var port1TvMistModeTitle: TextView
    lateinit var port1TvDurationTitle: TextView
    lateinit var port1TvSoilHygrTitle: TextView
    lateinit var port1TvStopIrrHumTitle: TextView
    lateinit var port1TvStartIrrHumTitle: TextView
    lateinit var port1TvWaterCorrectionTitle: TextView

    //  include 2
    lateinit var portView2: LinearLayout
    lateinit var desc2Row: RelativeLayout
    lateinit var mistMode2Row: RelativeLayout
    lateinit var duration2Row: RelativeLayout

    lateinit var port2RlSoilHygr: RelativeLayout
    lateinit var port2RlStopIrrHum: RelativeLayout
    lateinit var port2RlStartIrrHum: RelativeLayout

    lateinit var port2TvDesc: TextView
    lateinit var port2TvDuration: TextView
    lateinit var port2TvStation: TextView
    lateinit var port2TvMistMode: TextView
    lateinit var port2TvSoilHygr: TextView
    lateinit var port2TvStopIrrHum: TextView
    lateinit var port2TvStartIrrHum: TextView
    lateinit var port2TvMistModeTitle: TextView

    lateinit var port2TvDurationTitle: TextView
    lateinit var port2TvSoilHygrTitle: TextView
    lateinit var port2TvStopIrrHumTitle: TextView
    lateinit var port2TvStartIrrHumTitle: TextView
    lateinit var port2TvWaterCorrectionTitle: TextView

    /**
     * Port 3 rows used by refreshViews for visibility; they have no click handlers here.
     */
    lateinit var port3RlStopIrrHum: RelativeLayout
    lateinit var port3RlStartIrrHum: RelativeLayout
    lateinit var rlWaterCorrection3: RelativeLayout

    lateinit var port3TvDesc: TextView
    lateinit var port3TvDuration: TextView
    lateinit var port3TvStation: TextView
    lateinit var port3TvMistMode: TextView
    lateinit var port3TvSoilHygr: TextView
    lateinit var port3TvStopIrrHum: TextView
    lateinit var port3TvStartIrrHum: TextView

    lateinit var port3TvDescTitle: TextView
    lateinit var port3TvMistModeTitle: TextView
    lateinit var port3TvDurationTitle: TextView
    lateinit var port3TvSoilHygrTitle: TextView
    lateinit var port3TvStopIrrHumTitle: TextView
    lateinit var port3TvStartIrrHumTitle: TextView
    lateinit var port3TvWaterCorrectionTitle: TextView

    //  include 4
    lateinit var portView4: LinearLayout

    /**
     * Port 4 rows used by refreshViews for visibility; they have no click handlers here.
     */
    lateinit var port4RlStopIrrHum: RelativeLayout
    lateinit var port4RlStartIrrHum: RelativeLayout
    lateinit var rlWaterCorrection4: RelativeLayout

    lateinit var port4TvDesc: TextView
    lateinit var port4TvDuration: TextView
    lateinit var port4TvStation: TextView
    lateinit var port4TvMistMode: TextView
    lateinit var port4TvSoilHygr: TextView
    lateinit var port4TvStopIrrHum: TextView
    lateinit var port4TvStartIrrHum: TextView

    lateinit var port4TvDescTitle: TextView
    lateinit var port4TvMistModeTitle: TextView
    lateinit var port4TvDurationTitle: TextView
    lateinit var port4TvSoilHygrTitle: TextView
    lateinit var port4TvStopIrrHumTitle: TextView
    lateinit var port4TvStartIrrHumTitle: TextView
    lateinit var port4TvWaterCorrectionTitle: TextView

    /**
     * Must run once the fragment view exists, because every lookup goes through requireView. The
     * order is: presenter creation, view binding, delete icon tint, water correction row
     * visibility, then permission-based visibility. Text content is left to onResume and
     * refreshViews.
     */
    override fun initViews() {

        // A new presenter gets this screen as its view. onResume sets the view again, so a later
        // attach happens even if something cleared it.
        presenter = BleTiControllerPresenter()
        presenter.view = this


        // requireView throws IllegalStateException when no view has been created, so calling
        // initViews before view creation fails here.
        btnDelete = requireView().findViewById(R.id.btnDelete)
        btnSave = requireView().findViewById(R.id.btnSave)
        actionButton3 = requireView().findViewById<ImageButton>(R.id.btnBack)


        // icon-----
        ivChevron1 = requireView().findViewById(R.id.imgChevron1)
        ivChevron2 = requireView().findViewById(R.id.imgChevron2)
        ivChevron3 = requireView().findViewById(R.id.imgChevron3)
        ivChevron4 = requireView().findViewById(R.id.imgChevron4)




        //grab the standard rows
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
        tvInfo = requireView().findViewById(R.id.tvInfo)
        tvDisplacement = requireView().findViewById(R.id.tvDisplacement)
        tvName = requireView().findViewById(R.id.tvName)
        tvCustomization = requireView().findViewById(R.id.tvCustomization)

        nameRow = requireView().findViewById(R.id.rlName)
        customizationRow = requireView().findViewById(R.id.rlCustomization)
        infoRow = requireView().findViewById(R.id.rlInfo)
        displacementRow = requireView().findViewById(R.id.rlDisplacement)

        // rf power
        rlSelectRfPower = requireView().findViewById(R.id.rlSelectRfPower)
        imageIcon19 = requireView().findViewById(R.id.ivSelectRfPowerHelp)
        tvSelectRfPowerTitle = requireView().findViewById(R.id.tvSelectRfPowerTitle)
        rfPowerText = requireView().findViewById(R.id.tvSelectRfPower)

        // divider
        vSec1 = requireView().findViewById(R.id.vSec1)




        //===========   PORT 1   ===========

        portView1 = requireView().findViewById(R.id.portView1)

        // Each port include reuses the same IDs (rlDesc, tvDesc and so on). The lookup must
        // therefore start from that include's root; a lookup from requireView would return the
        // first match, port 1's view.
        desc1Row = portView1.findViewById(R.id.rlDesc)
        mistMode1Row = portView1.findViewById(R.id.rlMistMode)
        duration1Row = portView1.findViewById(R.id.rlDuration)
        port1RlSoilHygr = portView1.findViewById(R.id.rlSoilHygr)
        port1RlStopIrrHum = portView1.findViewById(R.id.rlStopIrrHum)
        port1RlStartIrrHum = portView1.findViewById(R.id.rlStartIrrHum)
        rlWaterCorrection1 = portView1.findViewById(R.id.rlWaterCorrection)



        port1TvDesc = portView1.findViewById(R.id.tvDesc)
        port1TvDuration = portView1.findViewById(R.id.tvDuration)
        port1TvStation = portView1.findViewById(R.id.tvStation)
        port1TvMistMode = portView1.findViewById(R.id.tvMistMode)
        port1TvSoilHygr = portView1.findViewById(R.id.tvSoilHygr)
        port1TvStopIrrHum = portView1.findViewById(R.id.tvStopIrrHum)
        port1TvStartIrrHum = portView1.findViewById(R.id.tvStartIrrHum)


        port1TvDescTitle = portView1.findViewById(R.id.tvDescTitle)
        port1TvMistModeTitle = portView1.findViewById(R.id.tvMistModeTitle)
        port1TvDurationTitle = portView1.findViewById(R.id.tvDurationTitle)
        port1TvSoilHygrTitle = portView1.findViewById(R.id.tvSoilHygrTitle)
        port1TvStopIrrHumTitle = portView1.findViewById(R.id.tvStopIrrHumTitle)
        port1TvStartIrrHumTitle = portView1.findViewById(R.id.tvStartIrrHumTitle)
        port1TvWaterCorrectionTitle = portView1.findViewById(R.id.tvWaterCorrectionTitle)

        //======portView2 ==========

        portView2 = requireView().findViewById(R.id.portView2)

        desc2Row = portView2.findViewById(R.id.rlDesc)
        mistMode2Row = portView2.findViewById(R.id.rlMistMode)
        duration2Row = portView2.findViewById(R.id.rlDuration)


        port2RlSoilHygr = portView2.findViewById(R.id.rlSoilHygr)
        port2RlStopIrrHum = portView2.findViewById(R.id.rlStopIrrHum)
        port2RlStartIrrHum = portView2.findViewById(R.id.rlStartIrrHum)
        rlWaterCorrection2 = portView2.findViewById(R.id.rlWaterCorrection)



        port2TvDesc = portView2.findViewById(R.id.tvDesc)
        port2TvDuration = portView2.findViewById(R.id.tvDuration)
        port2TvStation = portView2.findViewById(R.id.tvStation)
        port2TvMistMode = portView2.findViewById(R.id.tvMistMode)
        port2TvSoilHygr = portView2.findViewById(R.id.tvSoilHygr)
        port2TvStopIrrHum = portView2.findViewById(R.id.tvStopIrrHum)
        port2TvStartIrrHum = portView2.findViewById(R.id.tvStartIrrHum)


        port2TvDescTitle = portView2.findViewById(R.id.tvDescTitle)
        port2TvMistModeTitle = portView2.findViewById(R.id.tvMistModeTitle)
        port2TvDurationTitle = portView2.findViewById(R.id.tvDurationTitle)
        port2TvSoilHygrTitle = portView2.findViewById(R.id.tvSoilHygrTitle)
        port2TvStopIrrHumTitle = portView2.findViewById(R.id.tvStopIrrHumTitle)
        port2TvStartIrrHumTitle = portView2.findViewById(R.id.tvStartIrrHumTitle)
        port2TvWaterCorrectionTitle = portView2.findViewById(R.id.tvWaterCorrectionTitle)



        //   PORT 3

        portView3 = requireView().findViewById(R.id.portView3)

        val port3RlDesc = portView3.findViewById<RelativeLayout>(R.id.rlDesc)
        val port3RlMistMode = portView3.findViewById<RelativeLayout>(R.id.rlMistMode)
        val port3RlDuration = portView3.findViewById<RelativeLayout>(R.id.rlDuration)


        val port3RlSoilHygr = portView3.findViewById<RelativeLayout>(R.id.rlSoilHygr)
        port3RlStopIrrHum = portView3.findViewById(R.id.rlStopIrrHum)
        port3RlStartIrrHum = portView3.findViewById(R.id.rlStartIrrHum)
        rlWaterCorrection3 = portView3.findViewById(R.id.rlWaterCorrection)



        port3TvDesc = portView3.findViewById(R.id.tvDesc)
        port3TvDuration = portView3.findViewById(R.id.tvDuration)
        port3TvStation = portView3.findViewById(R.id.tvStation)
        port3TvMistMode = portView3.findViewById(R.id.tvMistMode)
        port3TvSoilHygr = portView3.findViewById(R.id.tvSoilHygr)
        port3TvStopIrrHum = portView3.findViewById(R.id.tvStopIrrHum)
        port3TvStartIrrHum = portView3.findViewById(R.id.tvStartIrrHum)


        port3TvDescTitle = portView3.findViewById(R.id.tvDescTitle)
        port3TvMistModeTitle = portView3.findViewById(R.id.tvMistModeTitle)
        port3TvDurationTitle = portView3.findViewById(R.id.tvDurationTitle)
        port3TvSoilHygrTitle = portView3.findViewById(R.id.tvSoilHygrTitle)
        port3TvStopIrrHumTitle = portView3.findViewById(R.id.tvStopIrrHumTitle)
        port3TvStartIrrHumTitle = portView3.findViewById(R.id.tvStartIrrHumTitle)
        port3TvWaterCorrectionTitle = portView3.findViewById(R.id.tvWaterCorrectionTitle)

        // port 4
        portView4 = requireView().findViewById(R.id.portView4)
        val port4RlDesc = portView4.findViewById<RelativeLayout>(R.id.rlDesc)
        val port4RlMistMode = portView4.findViewById<RelativeLayout>(R.id.rlMistMode)
        val port4RlDuration = portView4.findViewById<RelativeLayout>(R.id.rlDuration)


        val port4RlSoilHygr = portView4.findViewById<RelativeLayout>(R.id.rlSoilHygr)
        port4RlStopIrrHum = portView4.findViewById(R.id.rlStopIrrHum)
        port4RlStartIrrHum = portView4.findViewById(R.id.rlStartIrrHum)
        rlWaterCorrection4 = portView4.findViewById(R.id.rlWaterCorrection)



        port4TvDesc = portView4.findViewById(R.id.tvDesc)
        port4TvDuration = portView4.findViewById(R.id.tvDuration)
        port4TvStation = portView4.findViewById(R.id.tvStation)
        port4TvMistMode = portView4.findViewById(R.id.tvMistMode)
        port4TvSoilHygr = portView4.findViewById(R.id.tvSoilHygr)
        port4TvStopIrrHum = portView4.findViewById(R.id.tvStopIrrHum)
        port4TvStartIrrHum = portView4.findViewById(R.id.tvStartIrrHum)


        port4TvDescTitle = portView4.findViewById(R.id.tvDescTitle)
        port4TvMistModeTitle = portView4.findViewById(R.id.tvMistModeTitle)
        port4TvDurationTitle = portView4.findViewById(R.id.tvDurationTitle)
        port4TvSoilHygrTitle = portView4.findViewById(R.id.tvSoilHygrTitle)
        port4TvStopIrrHumTitle = portView4.findViewById(R.id.tvStopIrrHumTitle)
        port4TvStartIrrHumTitle = portView4.findViewById(R.id.tvStartIrrHumTitle)
        port4TvWaterCorrectionTitle = portView4.findViewById(R.id.tvWaterCorrectionTitle)


        // icon port 1

        iv1Chevron1 = portView1.findViewById(R.id.ivChevron1)
        iv1Chevron2 = portView1.findViewById(R.id.ivChevron2)
        iv1Chevron3 = portView1.findViewById(R.id.ivChevron3)
        iv1Chevron4 = portView1.findViewById(R.id.ivChevron4)
        iv1Chevron5 = portView1.findViewById(R.id.ivChevron5)
        iv1Chevron6 = portView1.findViewById(R.id.ivChevron6)
        iv1Chevron7 = portView1.findViewById(R.id.ivChevron7)

        //icon port 2
        iv2Chevron1 = portView2.findViewById(R.id.ivChevron1)
        iv2Chevron2 = portView2.findViewById(R.id.ivChevron2)
        iv2Chevron3 = portView2.findViewById(R.id.ivChevron3)
        iv2Chevron4 = portView2.findViewById(R.id.ivChevron4)
        iv2Chevron5 = portView2.findViewById(R.id.ivChevron5)
        iv2Chevron6 = portView2.findViewById(R.id.ivChevron6)
        iv2Chevron7 = portView2.findViewById(R.id.ivChevron7)

        iv3Chevron1 = portView3.findViewById(R.id.ivChevron1)
        iv3Chevron2 = portView3.findViewById(R.id.ivChevron2)
        iv3Chevron3 = portView3.findViewById(R.id.ivChevron3)
        iv3Chevron4 = portView3.findViewById(R.id.ivChevron4)
        iv3Chevron5 = portView3.findViewById(R.id.ivChevron5)
        iv3Chevron6 = portView3.findViewById(R.id.ivChevron6)
        iv3Chevron7 = portView3.findViewById(R.id.ivChevron7)


        iv4Chevron1 = portView4.findViewById(R.id.ivChevron1)
        iv4Chevron2 = portView4.findViewById(R.id.ivChevron2)
        iv4Chevron3 = portView4.findViewById(R.id.ivChevron3)
        iv4Chevron4 = portView4.findViewById(R.id.ivChevron4)
        iv4Chevron5 = portView4.findViewById(R.id.ivChevron5)
        iv4Chevron6 = portView4.findViewById(R.id.ivChevron6)
        iv4Chevron7 = portView4.findViewById(R.id.ivChevron7)


        // SRC_IN keeps the icon's shape and alpha and replaces its color with the theme color, so
        // the delete icon follows the theme.
        val themeColor = ThemeColors.attrColor(getFragmentContext(), 1)
        val colorFilter = PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_IN)

        btnDelete.colorFilter = colorFilter

        // Water correction rows exist only for flow-capable devices. A null subDevice or a false
        // flag hides all four with GONE, so they take no space.
        if (subDevice?.isSupportFlow == true) {
            rlWaterCorrection1.visibility = View.VISIBLE
            rlWaterCorrection2.visibility=View.VISIBLE
            rlWaterCorrection3.visibility = View.VISIBLE
            rlWaterCorrection4.visibility = View.VISIBLE
        } else {
            rlWaterCorrection1.visibility = View.GONE
            rlWaterCorrection2.visibility = View.GONE
            rlWaterCorrection3.visibility = View.GONE
            rlWaterCorrection4.visibility = View.GONE
        }

        // Edit controls are shown only to the home owner or to users with right code 1
        val isOwner = Business.mHome?.owner == 1
        // INVISIBLE keeps the buttons' and chevrons' space, so rows do not shift between users.
        // The rows stay tappable; each handler enforces the rights rule itself.
        if (!isOwner && Business.mHome?.rightCode != 1) {
            btnDelete.visibility = View.INVISIBLE
            btnSave.visibility = View.INVISIBLE
            ivChevron1.visibility = View.INVISIBLE
            ivChevron2.visibility = View.INVISIBLE
            ivChevron3.visibility = View.INVISIBLE
            ivChevron4.visibility = View.INVISIBLE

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
            iv2Chevron7.visibility =View.INVISIBLE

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
            iv4Chevron5.visibility=View.INVISIBLE
            iv4Chevron6.visibility = View.INVISIBLE
            iv4Chevron7.visibility = View.INVISIBLE
        } else {
            btnDelete.visibility = View.VISIBLE
            btnSave.visibility = View.VISIBLE
            ivChevron1.visibility = View.VISIBLE
            ivChevron2.visibility = View.VISIBLE
            ivChevron3.visibility = View.VISIBLE
            ivChevron4.visibility = View.VISIBLE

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
            iv2Chevron7.visibility =View.VISIBLE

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

        // The divider and RF power row are made visible for every device and user. Tapping the RF
        // power row still requires canControlDevice.
        vSec1.visibility = View.VISIBLE
        rlSelectRfPower.visibility = View.VISIBLE


    }

    /**
     * Posts a "multi" mode event so the home screen can refresh, then finishes the whole host
     * activity, not just this fragment. If the fragment is detached, activity is null and nothing
     * is finished.
     */
    public fun finishWithUpdate() {

        // Ask the home screen to refresh, then close this screen
        if (isActive) {
            // The isActive value set by deleteDevice decides between the UPDATE_HOME and
            // UPDATE_HOME_FRAGMENT actions.
            val msgUp = EventMsgFactory.create("multi")
            ViewUtilsKt.setActionAndPost(msgUp, Action.UPDATE_HOME, msgUp)
        }
        else {
            val msgUp = EventMsgFactory.create("multi")
            ViewUtilsKt.setActionAndPost(msgUp, Action.UPDATE_HOME_FRAGMENT, msgUp)
        }

        activity?.finish()
    }
    lateinit var tvHint: TextView
    lateinit var ivIcon: ImageView
    /**
     * Short aliases for the per-port value labels and rows that refreshViews fills, all resolving
     * to the fields bound from each include in initViews.
     */
    val tvStation1: TextView get() = port1TvStation
    val tvDesc1: TextView get() = port1TvDesc
    val tvMistMode1: TextView get() = port1TvMistMode
    val tvDuration1: TextView get() = port1TvDuration
    val tvSoilHygr1: TextView get() = port1TvSoilHygr
    val tvStopIrrHum1: TextView get() = port1TvStopIrrHum
    val tvStartIrrHum1: TextView get() = port1TvStartIrrHum
    val tvStation2: TextView get() = port2TvStation
    val tvDesc2: TextView get() = port2TvDesc
    val tvMistMode2: TextView get() = port2TvMistMode
    val tvDuration2: TextView get() = port2TvDuration
    val tvSoilHygr2: TextView get() = port2TvSoilHygr
    val tvStopIrrHum2: TextView get() = port2TvStopIrrHum
    val tvStartIrrHum2: TextView get() = port2TvStartIrrHum
    val tvStation3: TextView get() = port3TvStation
    val tvDesc3: TextView get() = port3TvDesc
    val tvMistMode3: TextView get() = port3TvMistMode
    val tvDuration3: TextView get() = port3TvDuration
    val tvSoilHygr3: TextView get() = port3TvSoilHygr
    val rlStopIrrHum3: RelativeLayout get() = port3RlStopIrrHum
    val tvStopIrrHum3: TextView get() = port3TvStopIrrHum
    val rlStartIrrHum3: RelativeLayout get() = port3RlStartIrrHum
    val tvStartIrrHum3: TextView get() = port3TvStartIrrHum
    val tvStation4: TextView get() = port4TvStation
    val tvDesc4: TextView get() = port4TvDesc
    val tvMistMode4: TextView get() = port4TvMistMode
    val tvDuration4: TextView get() = port4TvDuration
    val tvSoilHygr4: TextView get() = port4TvSoilHygr
    val rlStopIrrHum4: RelativeLayout get() = port4RlStopIrrHum
    val tvStopIrrHum4: TextView get() = port4TvStopIrrHum
    val rlStartIrrHum4: RelativeLayout get() = port4RlStartIrrHum
    val tvStartIrrHum4: TextView get() = port4TvStartIrrHum
    // Refreshes the labels, station rows and irrigation rows of each port from the controller's device data.
    @SuppressLint("SetTextI18n")
    fun refreshViews(){
        // Cleared first so that an event handler running after this redraw defers correctly again.
        firstLoad = false
        tvName.text = controllerDevice?.name ?:""
        // The RF power label is redrawn on every refresh, so an rfPower change on controllerDevice
        // appears with the next refreshViews.
        refreshRfPower()
        // The port count decides which includes show. A null count or a count outside 1 to 4
        // matches no branch, and the includes keep their previous visibility.
        val portNum = controllerDevice?.portNumber
        when(portNum ){
            1 -> {
                portView1.visibility = View.VISIBLE
                // With a single port, the station label is cleared and the other three includes
                // are removed from layout.
                tvStation1.text = ""
                portView2.visibility = View.GONE
                portView3.visibility = View.GONE
                portView4.visibility = View.GONE
            }
            2->{
                // With more than one port, each visible station label gets a fixed height of 30
                // dp, converted to pixels through DensityUtils for this context, replacing
                // whatever layout params it had.
                tvStation1.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(
                        requireContext(),
                        30
                    )
                )
                tvStation2.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(
                        requireContext(),
                        30
                    )
                )
                portView1.visibility = View.VISIBLE
                portView2.visibility = View.VISIBLE
                portView3.visibility = View.GONE
                portView4.visibility = View.GONE
                // The left label goes through ViewUtilsKt.setTextFromResult, while the right label is
                // read straight from TextManager.
                ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.CONTROLLER_VALVE_LEFT, tvStation1)
                tvStation2.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_VALVE_RIGHT)
            }
            3->{
                tvStation1.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(
                        requireContext(),
                        30
                    )
                )
                tvStation2.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(
                        requireContext(),
                        30
                    )
                )
                tvStation3.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(
                        requireContext(),
                        30
                    )
                )
                portView1.visibility = View.VISIBLE
                portView2.visibility = View.VISIBLE
                portView3.visibility = View.VISIBLE
                portView4.visibility = View.GONE
            }
            4->{
                tvStation1.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(
                        requireContext(),
                        30
                    )
                )
                tvStation2.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(
                        requireContext(),
                        30
                    )
                )
                tvStation3.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(
                        requireContext(),
                        30
                    )
                )
                tvStation4.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(
                        requireContext(),
                        30
                    )
                )
                portView1.visibility = View.VISIBLE
                portView2.visibility = View.VISIBLE
                portView3.visibility = View.VISIBLE
                portView4.visibility = View.VISIBLE
            }
        }
        // let yields null both for a null controllerDevice and for a null parse result, so the
        // elvis default covers both and port 1 always has a param object to display.
        val portParam1 =
            controllerDevice?.let { ControllerPortParam.getBlePortParam(it.getPortParamByPort(1) ?: "", it, 1) } ?: ControllerPortParam()
        // The parsed port 1 parameters are logged at error level on every redraw.
        Logger.logError(logTag, "portParam1:$portParam1")
        // Fallback order for the description: the port's own description, then displayModel, then
        // model. Only a null falls through, not an empty string.
        tvDesc1.text = controllerDevice?.getDescByPort(1) ?: controllerDevice?.displayModel ?: controllerDevice?.model
        tvMistMode1.text = portParam1.mistModeParam
        tvDuration1.text = portParam1.durationParam
        // soilDevice 0 means no sensor, which hides both humidity rows and shows the none text. A
        // nonzero address shows the stop row and shows the start row only when newPortParam is
        // true. The label is the linked sensor's displayName, or null when Business no longer
        // knows that address, and TextView shows a null as empty text.
        var soilDeviceName: String? = if(portParam1.soilDevice == 0){
            rlStopIrrHum1.visibility = View.GONE
            rlStartIrrHum1.visibility = View.GONE
            TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_NONE)
        }else{
            rlStopIrrHum1.visibility = View.VISIBLE
            if(controllerDevice?.newPortParam == true){
                rlStartIrrHum1.visibility = View.VISIBLE
            }else{
                rlStartIrrHum1.visibility = View.GONE
            }
            Business.getSubDevice(deviceMid, portParam1.soilDevice)?.displayName

        }
        tvSoilHygr1.text = soilDeviceName
        // A value of 0 gives the disabled text, matching the stop humidity row, which sends no
        // "data" for 0.
        var stopTrrig ="${
            if(portParam1.breakHumidityValue > 0){
                portParam1.breakHumidityValue.toString() + "%"
            }else{
                TextManager.TextLookup.getText(StringKey.DEVICE_DISABLE)
            }
        }"
        tvStopIrrHum1.text = stopTrrig
        // The start row shows a status text derived from the port's low-humidity rule, while the
        // row's click handler passes the raw rule string.
        tvStartIrrHum1.text = controllerDevice?.getLowHumidityIrrStatusByPort(1)
        // A null port count becomes 0, so only port 1 is filled. Labels of ports beyond the count
        // keep old text, but their includes are hidden for counts 1 to 4.
        var num =controllerDevice?.portNumber?:0
        if(num >1){
            // Port 2 is parsed with the same fallback as port 1 and filled the same way.
            val portParam2 =
                controllerDevice?.let {
                    ControllerPortParam.getBlePortParam(
                        it.getPortParamByPort(2) ?: "",
                        it,
                        2
                    )
                } ?: ControllerPortParam()
            Logger.logError(logTag, "portParam2:$portParam2")
            tvDesc2.text = controllerDevice?.getDescByPort(2) ?: controllerDevice?.displayModel ?: controllerDevice?.model
            tvMistMode2.text = portParam2.mistModeParam
            tvDuration2.text = portParam2.durationParam
            // The same soil-sensor rules as port 1, applied to port 2's rows.
            soilDeviceName= if(portParam2.soilDevice==0){
                rlStopIrrHum2.visibility = View.GONE
                rlStartIrrHum2.visibility = View.GONE
                TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_NONE)

            }else{
                rlStopIrrHum2.visibility = View.VISIBLE
                if(controllerDevice?.newPortParam == true){
                    rlStartIrrHum2.visibility = View.VISIBLE
                }else{
                    rlStartIrrHum2.visibility = View.GONE
                }
                Business.getSubDevice(deviceMid, portParam2.soilDevice)?.displayName
            }
            tvSoilHygr2.text = soilDeviceName
            stopTrrig =
                "${if(portParam2.breakHumidityValue > 0){
                    portParam2.breakHumidityValue.toString() + "%"
                }else{
                    TextManager.TextLookup.getText(StringKey.DEVICE_DISABLE)
                }}"
            tvStopIrrHum2.text = stopTrrig
            tvStartIrrHum2.text = controllerDevice?.getLowHumidityIrrStatusByPort(2)
        }
        // Port 3 is filled only for three or more ports; it follows the same rules.
        if(num >2){
            val portParam3 =
                controllerDevice?.let {
                    ControllerPortParam.getBlePortParam(
                        it.getPortParamByPort(3) ?: "",
                        it,
                        3
                    )
                } ?: ControllerPortParam()
            tvDesc3.text = controllerDevice?.getDescByPort(3) ?: controllerDevice?.displayModel ?: controllerDevice?.model
            tvMistMode3.text = portParam3.mistModeParam
            tvDuration3.text = portParam3.durationParam
            soilDeviceName= if(portParam3.soilDevice==0){
                rlStopIrrHum3.visibility = View.GONE
                rlStartIrrHum3.visibility = View.GONE
                TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_NONE)
            }else{
                rlStopIrrHum3.visibility = View.VISIBLE
                if(controllerDevice?.newPortParam == true){
                    rlStartIrrHum3.visibility = View.VISIBLE
                }else{
                    rlStartIrrHum3.visibility = View.GONE
                }
                Business.getSubDevice(deviceMid, portParam3.soilDevice)?.displayName
            }
            tvSoilHygr3.text = soilDeviceName
            // A stop value above zero is shown as a percentage, for example 45 becomes "45%". Zero
            // or below shows the disabled text.
            stopTrrig =
                "${if(portParam3.breakHumidityValue > 0){
                    portParam3.breakHumidityValue.toString() + "%"
                }else{
                    TextManager.TextLookup.getText(StringKey.DEVICE_DISABLE)
                }}"
            tvStopIrrHum3.text = stopTrrig
            tvStartIrrHum3.text = controllerDevice?.getLowHumidityIrrStatusByPort(3)
        }
        // Port 4 is filled only for four ports; it follows the same rules.
        if(num >3){
            val portParam4 =
                controllerDevice?.let {
                    ControllerPortParam.getBlePortParam(
                        it.getPortParamByPort(4) ?: "",
                        it,
                        4
                    )
                } ?: ControllerPortParam()
            tvDesc4.text = controllerDevice?.getDescByPort(4) ?: controllerDevice?.displayModel ?: controllerDevice?.model
            tvMistMode4.text = portParam4.mistModeParam
            tvDuration4.text = portParam4.durationParam
            soilDeviceName= if(portParam4.soilDevice==0){
                rlStopIrrHum4.visibility = View.GONE
                rlStartIrrHum4.visibility = View.GONE
                TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_NONE)
            }else{
                rlStopIrrHum4.visibility = View.VISIBLE
                if(controllerDevice?.newPortParam == true){
                    rlStartIrrHum4.visibility = View.VISIBLE
                }else{
                    rlStartIrrHum4.visibility = View.GONE
                }
                Business.getSubDevice(deviceMid, portParam4.soilDevice)?.displayName
            }
            tvSoilHygr4.text = soilDeviceName
            stopTrrig =
                "${if(portParam4.breakHumidityValue > 0){
                    portParam4.breakHumidityValue.toString() + "%"
                }else{
                    TextManager.TextLookup.getText(StringKey.DEVICE_DISABLE)
                }}"
            tvStopIrrHum4.text = stopTrrig
            tvStartIrrHum4.text = controllerDevice?.getLowHumidityIrrStatusByPort(4)
        }
    }
    private val tvSelectRfPower: TextView get() = rfPowerText
    /**
     * rfPower 0, 1 and 2 map to the low, normal and high texts. Any other value, including null,
     * leaves the label's current text unchanged.
     */
    fun refreshRfPower() {
        when (controllerDevice?.rfPower) {
            0 -> ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DEVICE_LOW, tvSelectRfPower)
            1 -> ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DEVICE_NORMAL, tvSelectRfPower)
            2 -> ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DEVICE_HIGH, tvSelectRfPower)
        }
    }

    /**
     * The confirmed flag is stored first, because every path ends in finishWithUpdate, which reads
     * it. Without a gateway and with a known subDevice, the screen waits for a Bluetooth reply or
     * the countdown, whichever comes first. Otherwise it hides the loading state and closes
     * immediately.
     */
    override fun deleteDevice(confirmed: Boolean) {
        isActive = confirmed
        val sub = subDevice
        if (sub != null && mainDevice?.modelCode == 0) {
            // The thread is started before the delete event is posted, so the two-second fallback
            // is running however the event is delivered. It is stored so that onDestroy, reached
            // when the reply closes the screen first, can cancel it.
            countdownThread = DelayedCallbackThread {
                // The callback runs on the countdown's worker thread, so the loading and finishing
                // calls are sent to the UI thread.
                requireHostContext().runOnUiThread {
                    hideLoading()
                    finishWithUpdate()
                }
            }.also { it.start() }

            // The request addresses "BleService" and carries the sub device did in data1. The
            // matching replies arrive in dealEventMsg under the did as target.
            val deleteMsg = EventMsg()
            deleteMsg.target = "BleService"
            deleteMsg.action = Action.BLE_EVENT_DELETE_DEVICE
            deleteMsg.data1 = sub.did
            EventBus.getDefault().post(deleteMsg)

            // A stop-scan request goes to the same target right after the delete.
            EventMsg().run {
                target = "BleService"
                ViewUtilsKt.setActionAndPost(this, Action.BLE_EVENT_STOP_SCAN, this)
            }
            // Set only on this path, so BLE_RECEIVER_NOT_CONNECTED closes the screen only while a
            // Bluetooth delete is pending.
            deleting = true
        } else {
            hideLoading()
            finishWithUpdate()
        }
    }

    override fun startAddSubDevice(addDeviceConfigBean: AddDeviceConfigBean) {
        // Requires a non-empty steps list; an empty list throws IndexOutOfBoundsException here.
        // Only the first step is put in the arguments, together with the whole config.
        val firstStep: AddDeviceStep = addDeviceConfigBean.steps[0]
        // The main device is fetched again from Business. If it is gone, nothing starts.
        val main = Business.getMainDevice(deviceMid) ?: return
        val args = BundleFactory.createWithInt("add_device_branch", 1).apply {
            BundleUtils.putStepAndConfig(firstStep, this, "add_device_step", "add_device_config", addDeviceConfigBean)
            // "0" is sent as the device id when subDevice is null.
            putString("device_id", subDevice?.did ?: "0")
        }
        // Without a gateway, the Bluetooth step screen gets no MID or iot_id. With a gateway, both
        // are added before the gateway step screen is chosen.
        val target: Class<out BaseFragment?> = if (main.modelCode == 0) {
            AddSubBleDeviceStepFragment::class.java
        } else {
            args.putString("MID", main.mid)
            args.putString("iot_id", main.iotId)
            AddSubDeviceStepFragment::class.java
        }
        // The steps run in a new SmartConfigActivity hosting the chosen fragment class with these
        // arguments.
        startActivity(QMUIFragmentActivity.intentOf(requireHostContext(), SmartConfigActivity::class.java, target, args))
    }

    /**
     * Runs on the main thread, so it can touch views directly. The data fields are cast with as,
     * so a message whose data1, data2 or data3 has another type throws ClassCastException. Most
     * parameter handlers parse the port's string from controllerDevice, change the fields, write
     * the string back with setPortParam, and then redraw now or on the next resume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (ViewUtilsKt.matchesMode(msg, "msg", "single")) {
            when {
                // Messages aimed at "ControllerSettingsFragment" are accepted as well, but only
                // water correction and style changes are acted on.
                msg.target == "ControllerSettingsFragment" -> when (msg.action) {
                    Action.UPDATE_WATER_CORRECTION -> {
                        val correction = msg.data1 as Int
                        val pressure = msg.data2 as Int
                        val port = msg.data3 as Int
                        val param = controllerDevice?.let {
                            ControllerPortParam.getBlePortParam(it.getPortParamByPort(port) ?: "", it, port)
                        } ?: ControllerPortParam()
                        param.correctionFactor = correction
                        param.pressureFactor = pressure
                        controllerDevice?.setPortParam(param.getBleParamByPort(port), port)
                        // isResumed decides between an immediate redraw and setting firstLoad, so
                        // views are not updated while another screen covers this one.
                        if (isResumed) refreshViews() else firstLoad = true
                    }
                    // The style is copied from the current Business record into both subDevice and
                    // controllerDevice. Style is not one of the compared fields, so it never
                    // triggers the save prompt.
                    Action.UPDATE_DEVICE_STYLE -> {
                        val device = Business.getSubDevice(deviceMid, subDeviceAddr)
                        subDevice?.style = device?.style
                        controllerDevice?.style = device?.style
                    }
                    else -> {
                    }
                }
                msg.target == "BleTiControllerSettingsFragment" -> when (msg.action) {
                    // Changes only controllerDevice, so the new mist time and interval count as an
                    // unsaved edit in the name, portDescribe and param comparison.
                    Action.UPDATE_MIST_PARAM -> {
                        val time = msg.data1 as Int
                        val interval = msg.data2 as Int
                        val port = msg.data3 as Int
                        val param = controllerDevice?.let {
                            ControllerPortParam.getBlePortParam(it.getPortParamByPort(port) ?: "", it, port)
                        } ?: ControllerPortParam()
                        param.mistTime = time
                        param.mistInterval = interval
                        controllerDevice?.setPortParam(param.getBleParamByPort(port), port)
                        if (isResumed) refreshViews() else firstLoad = true
                    }
                    // Applies the same time and interval to controllerDevice and to subDevice,
                    // each parsed from its own stored string.
                    Action.SET_MIST_PARAM -> {
                        val time = msg.data1 as Int
                        val interval = msg.data2 as Int
                        val port = msg.data3 as Int
                        // controller
                        val controllerParam = controllerDevice?.let {
                            ControllerPortParam.getBlePortParam(it.getPortParamByPort(port) ?: "", it, port)
                        } ?: ControllerPortParam()
                        controllerParam.mistTime = time
                        controllerParam.mistInterval = interval
                        controllerDevice?.setPortParam(controllerParam.getBleParamByPort(port), port)
                        // sub device
                        val subParam = subDevice?.let {
                            ControllerPortParam.getBlePortParam(it.getPortParamByPort(port) ?: "", it, port)
                        } ?: ControllerPortParam()
                        subParam.mistTime = time
                        subParam.mistInterval = interval
                        subDevice?.setPortParam(subParam.getBleParamByPort(port), port)
                        if (isResumed) refreshViews() else firstLoad = true
                    }
                    Action.UPDATE_STOP_HUM -> {
                        val stop = msg.data1 as Int
                        val port = msg.data2 as Int
                        val param = controllerDevice?.let {
                            ControllerPortParam.getBlePortParam(it.getPortParamByPort(port) ?: "", it, port)
                        } ?: ControllerPortParam()
                        // Writes and redraws only when the value actually changes, so a repeated
                        // result leaves the param string untouched.
                        if (param.breakHumidityValue != stop) {
                            param.breakHumidityValue = stop
                            controllerDevice?.setPortParam(param.getBleParamByPort(port), port)
                            if (isResumed) refreshViews() else firstLoad = true
                        }
                    }
                    Action.UPDATE_START_HUM -> {
                        val spec = msg.data1 as String
                        val port = msg.data2 as Int
                        // The start rule is compared and stored as a whole string per port.
                        if (spec != controllerDevice?.getLowHumidityIrrByPort(port)) {
                            controllerDevice?.setLowHumidityIrrParamByPort(spec, port)
                            if (isResumed) refreshViews() else firstLoad = true
                        }
                    }
                    Action.UPDATE_WATER_CORRECTION -> {
                        val correction = msg.data1 as Int
                        val pressure = msg.data2 as Int
                        val port = msg.data3 as Int
                        val param = controllerDevice?.let {
                            ControllerPortParam.getBlePortParam(it.getPortParamByPort(port) ?: "", it, port)
                        } ?: ControllerPortParam()
                        param.correctionFactor = correction
                        param.pressureFactor = pressure
                        controllerDevice?.setPortParam(param.getBleParamByPort(port), port)
                        if (isResumed) refreshViews() else firstLoad = true
                    }
                    Action.UPDATE_DEVICE_STYLE -> {
                        val device = Business.getSubDevice(deviceMid, subDeviceAddr)
                        subDevice?.style = device?.style
                        controllerDevice?.style = device?.style
                    }
                    else -> {
                    }
                }
                // Replies addressed by the sub device did. The did must be non-null, so a screen
                // without a loaded sub device ignores them.
                subDevice?.did != null && msg.target == subDevice?.did -> when (msg.action) {
                    Action.BLE_RECEIVER_DISCONNECTED_DEVICE_SUC -> {
                    }
                    // A confirmed delete closes the screen right away. onDestroy then cancels the
                    // countdown if it is still pending.
                    Action.BLE_RECEIVER_DELETE_DEVICE -> {
                        hideLoading()
                        finishWithUpdate()
                    }
                    // The loading state is always hidden, and the screen is closed only if this
                    // screen has requested a Bluetooth delete.
                    Action.BLE_RECEIVER_NOT_CONNECTED -> {
                        hideLoading()
                        if (deleting) finishWithUpdate()
                    }
                    else -> {
                    }
                }
                else -> {
                }
            }
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            // When the main device has disappeared from Business, the whole host activity is
            // finished.
            mainDevice = Business.getMainDevice(deviceMid)
            if (mainDevice == null) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            }
        } else if (msg.action == Action.UPDATE_SOIL_SENSOR) {
            // The message must name this sub device's did in data1. data2 is the sensor address, 0
            // meaning none, and data3 is the port.
            if (msg.data1 != subDevice?.did) return
            val soil = msg.data2 as Int
            val port = msg.data3 as Int
            val param = controllerDevice?.let {
                ControllerPortParam.getBlePortParam(it.getPortParamByPort(port) ?: "", it, port)
            } ?: ControllerPortParam()
            if (param.soilDevice != soil) {
                param.soilDevice = soil
                controllerDevice?.setPortParam(param.getBleParamByPort(port), port)
                if (isResumed) refreshViews() else firstLoad = true
            }
        }
    }

    /**
     * Title label aliases for each port, filled with shared texts in onResume.
     */
    private val tvDesc1Title: TextView get() = port1TvDescTitle
    private val tvDesc2Title: TextView get() = port2TvDescTitle
    private val tvDesc3Title: TextView get() = port3TvDescTitle
    private val tvDesc4Title: TextView get() = port4TvDescTitle
    private val tvMistMode1Title: TextView get() = port1TvMistModeTitle
    private val tvMistMode2Title: TextView get() = port2TvMistModeTitle
    private val tvMistMode3Title: TextView get() = port3TvMistModeTitle
    private val tvMistMode4Title: TextView get() = port4TvMistModeTitle
    private val tvDuration1Title: TextView get() = port1TvDurationTitle
    private val tvDuration2Title: TextView get() = port2TvDurationTitle
    private val tvDuration3Title: TextView get() = port3TvDurationTitle
    private val tvDuration4Title: TextView get() = port4TvDurationTitle
    private val tvSoilHygr1Title: TextView get() = port1TvSoilHygrTitle
    private val tvSoilHygr2Title: TextView get() = port2TvSoilHygrTitle
    private val tvSoilHygr3Title: TextView get() = port3TvSoilHygrTitle
    private val tvSoilHygr4Title: TextView get() = port4TvSoilHygrTitle
    private val tvStopIrrHum1Title: TextView get() = port1TvStopIrrHumTitle
    private val tvStopIrrHum2Title: TextView get() = port2TvStopIrrHumTitle
    private val tvStopIrrHum3Title: TextView get() = port3TvStopIrrHumTitle
    private val tvStopIrrHum4Title: TextView get() = port4TvStopIrrHumTitle
    private val tvStartIrrHum1Title: TextView get() = port1TvStartIrrHumTitle
    private val tvStartIrrHum2Title: TextView get() = port2TvStartIrrHumTitle
    private val tvStartIrrHum3Title: TextView get() = port3TvStartIrrHumTitle
    private val tvStartIrrHum4Title: TextView get() = port4TvStartIrrHumTitle
    private val tvWaterCorrection1Title: TextView get() = port1TvWaterCorrectionTitle
    private val tvWaterCorrection2Title: TextView get() = port2TvWaterCorrectionTitle
    private val tvWaterCorrection3Title: TextView get() = port3TvWaterCorrectionTitle
    private val tvWaterCorrection4Title: TextView get() = port4TvWaterCorrectionTitle
    // endregion

    // region Init
    override fun getLayoutId(): Int {
        // All four port includes and the shared rows come from this one layout.
        return R.layout.fragment_controller_setting
    }

    // endregion

    // region Override
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before any view exists, so subDevice is available when initViews checks
        // isSupportFlow. requireArguments throws IllegalStateException when the fragment was
        // created without arguments.
        super.onCreate(savedInstanceState)
        deviceMid = requireArguments().getString("MID", "")
        subDeviceAddr = requireArguments().getInt("addr", -1)
        subDevice = Business.getSubDevice(deviceMid, subDeviceAddr)
        // The copy is made once, here. Later edits go into controllerDevice, and subDevice stays
        // as the baseline for the unsaved-change test. A missing sub device leaves both null.
        controllerDevice = subDevice?.copy()
        mainDevice = Business.getMainDevice(deviceMid)
    }

    /**
     * Cancels a pending countdown so that its callback, which calls requireHostContext and
     * finishWithUpdate, cannot fire after the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        countdownThread?.interrupt()
        countdownThread = null
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches this screen as the presenter's view on every resume.
        presenter.view = this
        mainDevice = Business.getMainDevice(deviceMid)
        // The main device is fetched again on every resume. When it is gone, the host activity is
        // finished and the return skips all label updates.
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }

        // Static titles are reapplied on every resume, whether or not the values are redrawn
        // below.
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DEVICE_SETTINGS_TITLE, tvTitle)

        tvNameTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        tvCustomization.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvInfo.text = TextManager.TextLookup.getText(StringKey.DEVICE_INFORMATION)
        tvDisplacement.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
        tvSelectRfPowerTitle.text = TextManager.TextLookup.getText(StringKey.TRANSMISSION_POWER_TITLE)


        // Each title text is fetched once and written to the same row of all four ports.
        val strDesc = TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION)
        val strMist = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_MIST_MODE)
        val strDuration = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_WORK_DURATION)
        val strSoil = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_SOIL_HYGROMETER)
        val strStopIrrHum = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_STOP_IRRIGATION_HUMIDITY)
        val strWaterCorrection = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_WATER_CORRECTION)
        val strStartIrrHum = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_SOIL_MOISTURE_IRRIGATION)

        tvDesc1Title.text = strDesc
        tvDesc2Title.text = strDesc
        tvDesc3Title.text = strDesc
        tvDesc4Title.text = strDesc

        tvMistMode1Title.text = strMist
        tvMistMode2Title.text = strMist
        tvMistMode3Title.text = strMist
        tvMistMode4Title.text = strMist

        tvDuration1Title.text = strDuration
        tvDuration2Title.text = strDuration
        tvDuration3Title.text = strDuration
        tvDuration4Title.text = strDuration

        tvSoilHygr1Title.text = strSoil
        tvSoilHygr2Title.text = strSoil
        tvSoilHygr3Title.text = strSoil
        tvSoilHygr4Title.text = strSoil

        tvStopIrrHum1Title.text = strStopIrrHum
        tvStopIrrHum2Title.text = strStopIrrHum
        tvStopIrrHum3Title.text = strStopIrrHum
        tvStopIrrHum4Title.text = strStopIrrHum

        tvStartIrrHum1Title.text = strStartIrrHum
        tvStartIrrHum2Title.text = strStartIrrHum
        tvStartIrrHum3Title.text = strStartIrrHum
        tvStartIrrHum4Title.text = strStartIrrHum

        tvWaterCorrection1Title.text = strWaterCorrection
        tvWaterCorrection2Title.text = strWaterCorrection
        tvWaterCorrection3Title.text = strWaterCorrection
        tvWaterCorrection4Title.text = strWaterCorrection


        // Redraws only on the first resume or after an event was deferred. Otherwise the values
        // already shown are kept.
        if (firstLoad) {
            refreshViews()
        }


    }

    /**
     * Only the back key is consumed, by returning true on both of its paths. The unsaved-change
     * test matches the back button, but the no-change path pops the back stack instead of calling
     * navigateBack.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (controllerDevice?.name == subDevice?.name && controllerDevice?.portDescribe == subDevice?.portDescribe && controllerDevice?.param == subDevice?.param) {
                popBackStack()
                return true
            }
            val builder = HintDialog.DialogBuilder(getHostContext())
            MiscUtils.showHintDialog(
                TextManager.TextLookup,
                StringKey.SAVE_HINT,
                builder
            )

            // The discard button dismisses the prompt itself and then pops, dropping the edits
            // held in controllerDevice.
            builder.setNegativeButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
            ) { hintDialog ->
                hintDialog.dismiss()
                popBackStack()
            }
            // The save button goes through syncSettingsWithDevice. This handler does not dismiss
            // the prompt.
            builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)) {

                syncSettingsWithDevice()
            }
            builder.create().show()
            return true
        }
        return false
    }
    // endregion

    // region Callback
    override fun onBleStateChanged() {
        getHostContext().runOnUiThread {
            popBackStack()
        }
    }
}
