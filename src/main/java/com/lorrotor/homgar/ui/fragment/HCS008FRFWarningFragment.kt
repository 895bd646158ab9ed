/*
 * Shows and edits the water-usage warning of a flow-meter sub-device, made of a detection cycle in
 * hours and a volume threshold. onCreate finds the main device and sub-device in Business from the
 * "MID" and "addr" arguments, and copies the sub-device's saved warning values into the working
 * fields duration and warningVolume. initViews then shows those values as labels and inserts them
 * into a hint template. The wheel picker and the volume dialog change the working fields.
 * isChanged compares them with the stored values to choose between leaving at once, asking to
 * discard, or saving through the presenter, and onSuccess pops the fragment.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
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
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.WaterVolumeDialog
import common.ActivityUtils
import common.ToastHolder
import contract.WarningView
import mvp.HCS008FRFWarningPresenter
import wheel.OnValueChangedListener
import task.CountdownTask
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.math.BigDecimal
import kotlin.math.floor

class HCS008FRFWarningFragment : BaseMvpFragment<HCS008FRFWarningPresenter>(), WarningView {
    var deviceId: String = ""
    var deviceAddr: Int = 0
    var subDevice: SubDevice? = null
    var mainDevice: MainDevice? = null
    /**
     * Working copies of the cycle (hours) and the threshold (litres). They are edited on screen
     * and compared with subDevice's stored values by isChanged.
     */
    var duration = 0
    var warningVolume = 0
    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var btnSave: ImageButton
    lateinit var tvWarningHint: TextView
    lateinit var rlDuration: RelativeLayout
    lateinit var tvDuration: TextView
    lateinit var ivChevron1: ImageView
    lateinit var tvDurationValue: TextView
    lateinit var rlWPDuration: RelativeLayout
    lateinit var wpDuration: WheelPicker
    lateinit var tvDurationUnit: TextView
    lateinit var rlUsage: RelativeLayout
    lateinit var tvUsage: TextView
    lateinit var tvUsageValue: TextView
    /**
     * Read once when the fragment is constructed. It is reused by both initViews and the picker
     * listener, each of which replaces the placeholders in a fresh copy.
     */
    val warningHintTemplate: String = TextManager.TextLookup.getText(StringKey.WATER_WARNING_HINT)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceId = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(deviceId)
        subDevice = Business.getSubDevice(deviceId, deviceAddr)
        // If either lookup fails, the host activity is closed and the working fields stay at 0.
        if (mainDevice == null || subDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
        } else {
            Logger.logError(logTag, "param:" + subDevice!!.param)
            duration = subDevice!!.flowMeterWarningDuration
            warningVolume = subDevice!!.flowMeterWarningValue
        }
    }

    /**
     * Repeats the device lookups on every resume and closes the host activity if either device is
     * no longer found. It also reattaches this view to the presenter.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        if (Business.getMainDevice(deviceId) == null) {
            ActivityUtils.findActivity(this)?.finish()
        } else if (Business.getSubDevice(deviceId, deviceAddr) == null) {
            ActivityUtils.findActivity(this)?.finish()
        }
    }

    override fun initViews() {
        // The presenter is created here rather than in onCreate, so initViews must run before any
        // click handler or onResume uses it.
        presenter = HCS008FRFWarningPresenter()
        presenter.view = this
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSave = requireView().findViewById(R.id.btnSave)
        tvWarningHint = requireView().findViewById(R.id.tvWarningHint)
        rlDuration = requireView().findViewById(R.id.rlDuration)
        tvDuration = requireView().findViewById(R.id.tvDuration)
        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        tvDurationValue = requireView().findViewById(R.id.tvDurationValue)
        rlWPDuration = requireView().findViewById(R.id.rlWPDuration)
        wpDuration = requireView().findViewById(R.id.wpDuration)
        tvDurationUnit = requireView().findViewById(R.id.tvDurationUnit)
        rlUsage = requireView().findViewById(R.id.rlUsage)
        tvUsage = requireView().findViewById(R.id.tvUsage)
        tvUsageValue = requireView().findViewById(R.id.tvUsageValue)
        tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_WATER_WARNING)
        tvDuration.text = TextManager.TextLookup.getText(StringKey.DEVICE_DETECTION_CYCLE)
        tvUsage.text = TextManager.TextLookup.getText(StringKey.DEVICE_WATER_STANDARD)
        tvDurationUnit.text = TextManager.TextLookup.getText(StringKey.TIME_HOUR)
        val home = Business.mHome
        // Litres are shown only when a home exists and its volumeUnit is 0. A missing home falls
        // through to gallons.
        val volStr = if (home != null && home.volumeUnit == 0) {
            warningVolume.toString() + TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_L)
        } else {
            // litres to US gallons
            val scaled = BigDecimal((0.2642f * warningVolume).toDouble()).setScale(0, BigDecimal.ROUND_HALF_UP)
                .toFloat()
            if (scaled == floor(scaled)) {
                scaled.toInt()
                    .toString() + TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_GAL)
            } else {
                val sb = StringBuilder()
                sb.append(BigDecimal(scaled.toDouble()).setScale(0, BigDecimal.ROUND_HALF_UP).toFloat())
                sb.append(TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_GAL)).toString()
            }
        }
        tvUsageValue.text = volStr
        val timeStr = TextManager.TextLookup.getText(StringKey.TIME_HOUR)
        // The language setting decides whether a space separates number and unit, for example "24
        // h" versus "24h".
        tvDurationValue.text = if (Business.languageBean.needSpace) {
            "$duration $timeStr"
        } else {
            "$duration$timeStr"
        }
        // The hint is built from the label texts just set, so it must come after both labels are
        // filled.
        val hint = warningHintTemplate.replace("[detection_cycle]", tvDurationValue.text.toString())
        tvWarningHint.text =
            hint.replace("[water_usage]", tvUsageValue.text.toString())
        // Moves the wheel to the stored cycle so the picker and the label start in agreement.
        wpDuration.setValue(duration.toString())
    }

    override fun initListeners() {
        ClickBinder.bind(btnBack) {
            // Unsaved edits bring up a discard prompt. Otherwise the fragment pops at once.
            if (isChanged()) {
                val dialogBuilder = HintDialog.DialogBuilder(getHostContext())
                dialogBuilder.setContent(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                dialogBuilder.setButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                    ExitOnDiscard(this)
                )
                dialogBuilder.build().show()
            } else {
                popBackStack()
            }
        }

        ClickBinder.bind(btnSave) {
            // A zero threshold or cycle blocks saving and shows a toast. The toast appears only
            // when HomgarApp.current().count is positive and the message text is not empty.
            if (warningVolume == 0 || duration == 0) {
                val errorMsg = TextManager.TextLookup.getText(StringKey.WATER_USAGE_EMPTY_HINT)
                if (HomgarApp.current().count > 0 && errorMsg.isNotEmpty()) {
                    // Cancels any toast still on screen so repeated taps do not stack messages.
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.appContext(), errorMsg, Toast.LENGTH_SHORT)
                    ToastHolder.toast = toast
                    toast?.setGravity(17, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else if (!isChanged()) {
                popBackStack()
            } else {
                // The edits go onto a copy, so subDevice keeps the saved values that isChanged
                // compares against. The presenter receives both the copy's param and the original
                // device.
                val current = subDevice
                if (current != null) {
                    val newDevice = current.copy()
                    newDevice.setFLowMeterWarningDuration(duration)
                    newDevice.flowMeterWarningValue = warningVolume
                    val presenter1 = presenter
                    // A missing home or main device is sent as an empty id rather than stopping
                    // the save.
                    val homeId = Business.mHome?.HID ?: ""
                    presenter1.saveWarning(
                        homeId,
                        mainDevice?.iotId ?: "",
                        newDevice.param,
                        current
                    )
                }
            }
        }

        // Toggles the picker panel and flips the chevron to match. A visibility other than VISIBLE
        // or GONE is left unchanged.
        ClickBinder.bind(rlDuration) {
            if (rlWPDuration.visibility == View.VISIBLE) {
                rlWPDuration.visibility = View.GONE
                ivChevron1.setImageResource(R.mipmap.img_chevron)
            } else if (rlWPDuration.visibility == View.GONE) {
                rlWPDuration.visibility = View.VISIBLE
                ivChevron1.setImageResource(R.mipmap.img_chevron_down)
            }
        }

        ClickBinder.bind(rlUsage) {
            // Collapses the duration picker before opening the volume dialog, so only one editor
            // is open at a time.
            rlWPDuration.visibility = View.GONE
            ivChevron1.setImageResource(R.mipmap.img_chevron)
            val dialogBuilder = WaterVolumeDialog.DialogBuilder(getHostContext())
            dialogBuilder.setLabel(1, TextManager.TextLookup.getText(StringKey.WATER_USAGE_INPUT_HINT))
            dialogBuilder.setValue(warningVolume)
            dialogBuilder.setPositiveButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                VolumeConfirmAction(this)
            )
            val dialog = dialogBuilder.dialog
            dialog.show()
            // The countdown task runs on a new background thread, with the dialog passed in.
            Thread(CountdownTask(5, this, dialog)).start()
        }

        wpDuration.setOnValueChangedListener(object : OnValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                try {
                    // The cycle is parsed from the wheel's current item. If parsing fails, the
                    // exception is caught and duration, the label and the hint all keep their
                    // previous values.
                    duration = wpDuration.currentItem.toInt()
                    val unit = TextManager.TextLookup.getText(StringKey.TIME_HOUR)
                    // The label shows newVal while duration comes from currentItem, and the hint
                    // is then rebuilt from the new label.
                    tvDurationValue.text = if (Business.languageBean.needSpace) "$newVal $unit" else "$newVal$unit"
                    val hint = warningHintTemplate.replace(
                        "[detection_cycle]",
                        tvDurationValue.text.toString()
                    )
                    tvWarningHint.text = hint.replace(
                        "[water_usage]",
                        tvUsageValue.text.toString()
                    )
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returns false for any key other than back. Back is always handled here and returns true,
        // whether or not a discard prompt is shown.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false
        }
        if (isChanged()) {
            val dialogBuilder = HintDialog.DialogBuilder(getHostContext())
            dialogBuilder.setContent(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
            dialogBuilder.setButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
            ) {
                // Dismisses the prompt before popping, so the dialog does not outlive the
                // fragment.
                it.dismiss()
                popBackStack()
            }
            dialogBuilder.build().show()
        } else {
            popBackStack()
        }
        return true
    }

    /**
     * If subDevice is null, the stored values are null and never equal the Int fields, so the
     * result is true. Otherwise it returns true when either the cycle or the threshold differs,
     * for example a cycle of 12 against a stored 24.
     */
    fun isChanged(): Boolean {
        val currentDuration = subDevice?.flowMeterWarningDuration
        val currentVolume = subDevice?.flowMeterWarningValue
        return duration != currentDuration || warningVolume != currentVolume
    }

    override fun onEmpty() {
    }

    /**
     * Called after a successful save and leaves without a discard check.
     */
    override fun onSuccess() {
        popBackStack()
    }

    override fun showError(itemID: String?) {
    }

    override fun hideLoading() {
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hcs088frf_warning
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
