/*
 * Lets the user set the water shortage detection sensitivity of one sub-device with a slider from
 * -10 to 10, where 0 shows as the default. onCreate reads the device mid, sub address and stored
 * value from the arguments. initView places the slider from currentValue, and the slider callback
 * keeps currentValue and the shown text in step. Saving, directly or from the back prompt, posts
 * an EventMsg with the new value only when it differs from originalValue. Each text update also
 * finishes the hosting activity if the main or sub device is gone.
 */
package com.lorrotor.homgar.ui.fragment.device

import app.activity.ReactViewUtils
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.qmuiteam.qmui.widget.QMUISeekBar
import com.qmuiteam.qmui.widget.QMUISlider
import app.dialog.MiscUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.ClickBinder

import org.greenrobot.eventbus.EventBus
class WaterShortageCorrectionFragment : BaseFragment() {
    var deviceMid: String = ""
    var subAddr: Int = 1
    /**
     * Comparing currentValue with originalValue decides whether leaving needs a save prompt or an
     * event.
     */
    var originalValue: Int = 0
    var currentValue: Int = DEFAULT_VALUE

    companion object {

        const val DEFAULT_VALUE = 0

        @JvmStatic
        fun saveAndExit(fragment: WaterShortageCorrectionFragment) {
            if (fragment.originalValue == fragment.currentValue) {
                fragment.popBackStack()
            } else {
                val msg = EventMsg()
                msg.action = Action.UPDATE_WATER_SHORTAGE
                msg.mode = "multi"
                msg.data1 = fragment.deviceMid
                msg.data2 = fragment.subAddr
                msg.data3 = fragment.currentValue
                EventBus.getDefault().post(msg)
                fragment.popBackStack()
            }
        }
    }

    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var btnSave: ImageButton
    lateinit var tvHint: TextView
    lateinit var tvValue: TextView
    lateinit var seekBar: QMUISeekBar

    /**
     * Key code 4 is the back key and is always consumed here, closing directly when nothing
     * changed or asking whether to discard or save; other keys return false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == 4 /* KEYCODE_BACK */) {
            if (originalValue == currentValue) {
                popBackStack()
            } else {
                val hintDialogBuilder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(TextManager.lookup, StringKey.SAVE_HINT, hintDialogBuilder)
                hintDialogBuilder.setCancelListener(TextManager.lookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { hintDialog ->
                    hintDialog.dismiss()
                    popBackStack()
                }
                hintDialogBuilder.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    saveAndExit(this@WaterShortageCorrectionFragment)
                }
                hintDialogBuilder.fitHintGravity(false).show()
            }
            return true
        }
        return false
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_water_shortage_correction
    }

    /**
     * The listeners use views assigned in initView, so initView must run first or the lateinit
     * fields throw.
     */
    override fun initData() {
        // Repeats the onKeyDown logic but passes WaterShortageExitConfirmAction and
        // WaterShortageConfirmAction objects as the dialog listeners.
        ClickBinder.onClick(btnBack) {
            if (originalValue == currentValue) {
                popBackStack()
            } else {
                val hintDialogBuilder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(TextManager.lookup, StringKey.SAVE_HINT, hintDialogBuilder)
                hintDialogBuilder.setCancelListener(
                    TextManager.lookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                    WaterShortageExitConfirmAction(this@WaterShortageCorrectionFragment)
                )
                hintDialogBuilder.setConfirmListener(
                    TextManager.lookup.getText(StringKey.BUTTON_SAVE_TEXT),
                    WaterShortageConfirmAction(this@WaterShortageCorrectionFragment)
                )
                hintDialogBuilder.fitHintGravity(false).show()
            }
        }
        
        ClickBinder.onClick(btnSave) {
            saveAndExit(this@WaterShortageCorrectionFragment)
        }
        
        seekBar.setCallback(object : QMUISlider.Callback {
            // Any progress outside 0..20 also yields the default; for example progress 3 gives -7
            // and progress 10 gives 0.
            override fun onProgressChange(qmuiSlider: QMUISlider, i: Int, tickCount: Int, fromUser: Boolean) {
                Logger.logError(logTag, "progress:$i")
                // Progress 0..20 maps to -10..10; progress 10 means the default value
                currentValue = when (i) {
                    in 0..9, in 11..20 -> i - 10
                    else -> DEFAULT_VALUE
                }
                updateValueText()
            }

            override fun onTouchDown(qmuiSlider: QMUISlider, progress: Int, tickCount: Int, hitThumb: Boolean) {}
            override fun onTouchUp(qmuiSlider: QMUISlider, progress: Int, tickCount: Int) {}
            override fun onStartMoving(qmuiSlider: QMUISlider, progress: Int, tickCount: Int) {}
            override fun onStopMoving(qmuiSlider: QMUISlider, progress: Int, tickCount: Int) {}
            override fun onLongTouch(qmuiSlider: QMUISlider, progress: Int, tickCount: Int) {}
        })
    }

    override fun initView() {
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSave = requireView().findViewById(R.id.btnSave)
        tvHint = requireView().findViewById(R.id.tvHint)
        tvValue = requireView().findViewById(R.id.tvValue)
        seekBar = requireView().findViewById(R.id.seekBar)

        seekBar.setClickToChangeProgress(true)
        // Reverse of the slider mapping: -7 sets progress 3, while 0 or an out-of-range value such
        // as 15 puts the thumb in the middle at 10.
        val pos = if (currentValue in -10..-1 || currentValue in 1..10) {
            currentValue + 10
        } else {
            DEFAULT_VALUE + 10
        }
        seekBar.setCurrentProgress(pos)

        setTextFromResult(TextManager.lookup, StringKey.SENSITIVITY_OF_WATER_SHORTAGE_DETECTION, tvTitle)
        tvHint.text = TextManager.lookup.getText(StringKey.SENSITIVITY_OF_WATER_SHORTAGE_DETECTION_HINT)
        updateValueText()
    }

    /**
     * Finishes the hosting activity when Business no longer knows the main device for deviceMid or
     * its sub-device at subAddr; the sub-device is checked only if the main device exists.
     */
    fun checkDeviceExists() {
        val device = Business.getMainDevice(deviceMid)
        if (device == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        } else {
            val sub = Business.getSubDevice(deviceMid, subAddr)
            if (sub == null) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            }
        }
    }

    fun updateValueText() {
        checkDeviceExists()
        // The default value 0 is shown as the localized default text instead of a number.
        tvValue.text = if (currentValue == DEFAULT_VALUE) {
            TextManager.lookup.getText(StringKey.COMMON_DEFAULT)
        } else {
            currentValue.toString()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are read before the view exists so initView can place the slider from
        // currentValue; missing addr or data read as 0.
        deviceMid = requireArguments().getString("MID", "")
        subAddr = requireArguments().getInt("addr")
        originalValue = requireArguments().getInt("data")
        currentValue = originalValue
        checkDeviceExists()
    }

    override fun onResume() {
        super.onResume()
        // Re-checks the device on each return to the fragment, finishing the activity if it was
        // removed meanwhile.
        updateValueText()
    }
}
