/*
 * Lets the user set a device's water-shortage detection sensitivity as an offset from -10 to 10
 * with a slider, starting from the value passed in the arguments. onCreate reads the device id,
 * sub-device address and current offset, then closes the host activity if either device can't be
 * found. initViews turns the offset into a slider position, and each slider change updates value
 * and the label. Save posts an UPDATE_WATER_SHORTAGE message on the bus only when value differs
 * from the starting offset; the back button and hardware back both ask before discarding such a
 * change.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.TextView
import events.MessageBus
import app.ui.ClickBinder
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.qmuiteam.qmui.widget.QMUISeekBar
import com.qmuiteam.qmui.widget.QMUISlider
import app.dialog.MiscUtils
import app.ui.adapter.ViewUtilsKt
import common.ActivityUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager

class WaterShortageCorrectionFragment : BaseFragment() {
    /**
     * Offset currently chosen on the slider; 0 is shown as the default rather than as a number.
     */
    var value = 0
    /**
     * Sub-device address; onCreate replaces this initial 1 with the "addr" argument, or 0 if that
     * key is absent.
     */
    private var address = 1
    private var deviceId = ""
    /**
     * Offset received in the arguments, compared with value to tell whether there is an unsaved
     * change.
     */
    private var data = 0
    private lateinit var btnBack: ImageButton
    private lateinit var btnSave: ImageButton
    private lateinit var tvHint: TextView
    private lateinit var tvTitle: TextView
    private lateinit var tvValue: TextView
    private lateinit var seekBar: QMUISeekBar

    override fun bindListeners() {
        ClickBinder.setClickListener(btnBack) {
            // Unchanged value leaves at once; otherwise only the dialog's discard button pops the
            // fragment, so closing the dialog any other way keeps the user here.
            if (data == value.toInt()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(requireContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog: HintDialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.create().show()
            }
        }
        ClickBinder.setClickListener(btnSave) {
            if (data == value.toInt()) {
                popBackStack()
            } else {
                // The message carries device id, address and new offset, and the fragment pops
                // straight after posting without waiting for any reply.
                val eventMsg = EventMsg()
                eventMsg.setAction(Action.UPDATE_WATER_SHORTAGE)
                eventMsg.setMode("multi")
                eventMsg.setData1(deviceId)
                eventMsg.setData2(address)
                eventMsg.setData3(value)
                MessageBus.getDefault().post(eventMsg)
                popBackStack()
            }
        }
        seekBar.setCallback(object : QMUISlider.Callback {
            override fun onProgressChange(slider: QMUISlider, progress: Int, tickCount: Int, fromUser: Boolean) {
                Logger.logError(logTag, "progress:$progress")
                // Progress 0..20 maps to an offset of -10..10; the middle position means the default
                value = if ((0..9).contains(progress) || (11..20).contains(progress)) {
                    // For example, progress 3 gives -7 and progress 20 gives 10; progress 10, or
                    // anything outside 0..20, gives 0.
                    progress - 10
                } else 0
                refreshValueText()
            }

            override fun onTouchDown(slider: QMUISlider, progress: Int, tickCount: Int, hitThumb: Boolean) {}
            override fun onTouchUp(slider: QMUISlider, progress: Int, tickCount: Int) {}
            override fun onStartMoving(slider: QMUISlider, progress: Int, tickCount: Int) {}
            override fun onStopMoving(slider: QMUISlider, progress: Int, tickCount: Int) {}
            override fun onLongTouch(slider: QMUISlider, progress: Int, tickCount: Int) {}
        })
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // requireArguments throws if the fragment has no arguments; a missing "MID" yields "", and
        // missing ints yield 0.
        deviceId = requireArguments().getString("MID", "")
        address = requireArguments().getInt("addr")
        data = requireArguments().getInt("data")
        value = data

        // Runs before any view exists, so a missing device closes the activity before the screen
        // is built.
        checkDevices()
    }

    /**
     * Applies the same discard rule as btnBack and returns true to consume the back key; every
     * other key is left unhandled.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (data == value.toInt()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(requireContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.setPositiveButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) { dialog: HintDialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.create().show()
            }
            return true
        }
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_water_shortage_correction
    }

    override fun initViews() {
        btnBack = requireView().findViewById(R.id.btnBack)
        tvHint = requireView().findViewById(R.id.tvHint)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvValue = requireView().findViewById(R.id.tvValue)
        seekBar = requireView().findViewById(R.id.seekBar)
        btnSave = requireView().findViewById(R.id.btnSave)
        seekBar.setClickToChangeProgress(true)
        // This is the inverse of the slider mapping: value -3 becomes progress 7, while 0 or
        // anything outside -10..10 puts the thumb in the middle at 10.
        seekBar.setCurrentProgress(if ((-10..-1).contains(value) || (1..10).contains(value)) {
            value + 10
        } else 10)
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.SENSITIVITY_OF_WATER_SHORTAGE_DETECTION, tvTitle)
        tvHint.text = TextManager.TextLookup.getText(StringKey.SENSITIVITY_OF_WATER_SHORTAGE_DETECTION_HINT)
        refreshValueText()
    }

    private fun checkDevices() {
        // Finishes the host activity when either the main device or its sub-device at this address
        // is not found; if no activity is found, nothing happens.
        val mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        val subDevice = Business.getSubDevice(deviceId, address)
        subDevice ?: ActivityUtils.findActivity(this)?.finish()
    }

    private fun refreshValueText() {
        // Rechecked on every refresh, so a device that disappears while this screen is open closes
        // it on the next slider move or resume.
        checkDevices()
        // Zero shows the localized default text, and any other offset shows its signed number,
        // such as -4.
        tvValue.text = if (value.toInt() == 0) {
            TextManager.TextLookup.getText(StringKey.COMMON_DEFAULT)
        } else {
            value.toString()
        }
    }

    override fun onResume() {
        super.onResume()
        // The label and the device check are refreshed each time the fragment returns to the
        // foreground.
        refreshValueText()
    }

    companion object {
        private const val ZERO = 0
    }
}
