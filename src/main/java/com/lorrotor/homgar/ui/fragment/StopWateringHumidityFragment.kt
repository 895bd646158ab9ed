/*
 * Lets the user pick a stop-watering humidity on a slider and sends the chosen value back through
 * EventBus. onCreate reads the starting value, port and target from the fragment arguments.
 * bindViews seeds the slider and value label from them, and bindListeners wires the back and save
 * buttons. DEFAULT_VALUE is shown as disabled text rather than a percentage.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import app.ui.ClickBinder
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.qmuiteam.qmui.widget.QMUISlider
import text.StringKey
import app.text.TextManager
import org.greenrobot.eventbus.EventBus
import app.ui.adapter.ViewUtilsKt

class StopWateringHumidityFragment : BaseFragment() {
    lateinit var slider: QMUISlider
    lateinit var tvTitle: TextView
    lateinit var tvValue: TextView
    lateinit var btnBack: ImageButton
    lateinit var btnSave: ImageButton

    /**
     * Emptied by clearCache when the view is destroyed; nothing here adds entries to it.
     */
    val cache: MutableMap<Any, Any> = mutableMapOf()
    var progress: Int = 0
    var port: Int = 0
    var target: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if no arguments were set; a missing "data" or "port" key reads
        // as 0, so missing "data" opens in the disabled state.
        progress = requireArguments().getInt("data")
        port = requireArguments().getInt("port")
        // A missing target becomes an empty string, so the posted message never carries a null
        // target.
        target = requireArguments().getString("target") ?: ""
    }

    override fun bindViews() {
        slider = requireView().findViewById(R.id.slider)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvValue = requireView().findViewById(R.id.tvValue)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSave = requireView().findViewById(R.id.btnSave)
        val tvHint: TextView = requireView().findViewById(R.id.tvHint)
        tvHint.apply {
            ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.STOP_IRRIGATION_HUMIDITY_HINT, this)
        }

        // Tapping the track jumps the thumb straight to the tapped point.
        slider.setClickToChangeProgress(true)
        slider.setCurrentProgress(progress)
        // Same labelling as onProgressChange: a starting progress of 40 shows "40%", and 0 shows
        // the disabled text.
        if (progress == DEFAULT_VALUE) {
            tvValue.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISABLE)
        }else{
            tvValue.text = "$progress%"
        }
    }

    override fun bindListeners() {
        ClickBinder.bind(btnBack) {
            popBackStack()
        }
        ClickBinder.bind(btnSave) {
            val eventMsg = EventMsg()
            eventMsg.target = target
            eventMsg.action = Action.UPDATE_STOP_HUM
            // Reads the slider at save time, not the progress field, which keeps the starting
            // value; if the user moves from 40 to 55, data1 is 55.
            eventMsg.data1 = slider.currentProgress
            eventMsg.data2 = port
            // Posted before leaving the screen, so subscribers get UPDATE_STOP_HUM with the
            // humidity in data1 and the port in data2.
            EventBus.getDefault().post(eventMsg)
            popBackStack()
        }
        slider.setCallback(object : QMUISlider.Callback {
            override fun onStartMoving(slider: QMUISlider, progress: Int, tickCount: Int) {}
            override fun onStopMoving(slider: QMUISlider, progress: Int, tickCount: Int) {}
            override fun onTouchUp(slider: QMUISlider, progress: Int, tickCount: Int) {}
            override fun onTouchDown(slider: QMUISlider, progress: Int, tickCount: Int, hitThumb: Boolean) {}
            override fun onProgressChange(slider: QMUISlider, progress: Int, tickCount: Int, fromUser: Boolean) {
                // fromUser is ignored, so the label also follows progress changes made in code.
                if (progress != DEFAULT_VALUE) {
                    tvValue.text = "$progress%"
                }else{
                    ViewUtilsKt.setTextFromResult(TextManager.TextLookup,StringKey.DEVICE_DISABLE,tvValue)
                }
            }
            override fun onLongTouch(slider: QMUISlider, progress: Int, tickCount: Int) {}

        })

    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, so the title is looked up again each time the fragment returns to
        // the foreground.
        ViewUtilsKt.setTextFromResult(
            TextManager.TextLookup,
            StringKey.CONTROLLER_SETTINGS_STATION_STOP_IRRIGATION_HUMIDITY,
            tvTitle
        )
    }
    companion object {
        // Slider value at which the humidity stop is shown as disabled
        const val DEFAULT_VALUE: Int = 0
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_stop_irrigation_hum
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun clearCache() {
        cache.clear()
    }
}
