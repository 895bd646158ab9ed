/*
 * Lets the user choose a humidity threshold on a slider and sends it, with a port and a target, to
 * whatever listens on the default EventBus. onCreate reads the "data", "port" and "target"
 * arguments. initView binds the views and shows the starting value. initData attaches the
 * listeners and relies on the views bound in initView, so initView must run first. Save posts an
 * UPDATE_STOP_HUM message and leaves the screen, while back leaves without posting anything.
 */
package com.lorrotor.homgar.ui.fragment.device

import app.ui.adapter.ViewUtilsKt.setTextFromResult
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.qmuiteam.qmui.widget.QMUISlider
import org.greenrobot.eventbus.EventBus
import text.StringKey
import app.text.StringResources
import listener.bindClick

class StopWateringHumidityFragment : BaseFragment() {

    private lateinit var backButton: ImageButton
    private lateinit var slider: QMUISlider
    private lateinit var saveButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var valueView: TextView
    private lateinit var hintView: TextView
    /**
     * Stays empty when the "target" argument is absent, because of the default given in onCreate.
     */
    private var target = ""
    private var humidity = 0
    private var port = 0

    override fun initData() {
        backButton.bindClick {
            popBackStack()
        }
        saveButton.bindClick {
            val msg = EventMsg()
            msg.target = target
            msg.action = Action.UPDATE_STOP_HUM
            // The value is read from the slider at click time, so a progress of 0 is sent as-is
            // and means disabled. data2 carries the port unchanged from the arguments.
            msg.data1 = slider.currentProgress
            msg.data2 = port
            EventBus.getDefault().post(msg)
            popBackStack()
        }
        slider.setCallback(object : QMUISlider.Callback {
            override fun onTouchDown(slider: QMUISlider, progress: Int, tickCount: Int, hitThumb: Boolean) {}
            override fun onTouchUp(slider: QMUISlider, progress: Int, tickCount: Int) {}
            override fun onStartMoving(slider: QMUISlider, progress: Int, tickCount: Int) {}
            // fromUser is ignored, so every progress change rewrites the label, not only user
            // drags.
            override fun onProgressChange(slider: QMUISlider, progress: Int, tickCount: Int, fromUser: Boolean) {
                // A value of 0 is shown as "disabled" instead of a percentage
                if (progress != 0) {
                    valueView.text = "$progress%"
                } else {
                    setTextFromResult(StringResources.Companion, StringKey.DEVICE_DISABLE, valueView)
                }
            }

            override fun onStopMoving(slider: QMUISlider, progress: Int, tickCount: Int) {}
            override fun onLongTouch(slider: QMUISlider, progress: Int, tickCount: Int) {}
        })
    }

    override fun initView() {
        slider = requireView().findViewById(R.id.slider)
        titleView = requireView().findViewById(R.id.tvTitle)
        valueView = requireView().findViewById(R.id.tvValue)
        backButton = requireView().findViewById(R.id.btnBack)
        saveButton = requireView().findViewById(R.id.btnSave)
        hintView = requireView().findViewById(R.id.tvHint)
        setTextFromResult(StringResources.Companion, StringKey.STOP_IRRIGATION_HUMIDITY_HINT, hintView)
        slider.setClickToChangeProgress(true)
        // The label is set by hand here because the progress callback is only attached later, in
        // initData.
        slider.currentProgress = humidity
        if (humidity == 0) {
            valueView.text = StringResources.lookup(StringKey.DEVICE_DISABLE)
        } else {
            valueView.text = "$humidity%"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt falls back to 0 for a missing key, which shows the disabled text.
        humidity = requireArguments().getInt("data")
        port = requireArguments().getInt("port")
        target = requireArguments().getString("target", "")
    }

    override fun getLayoutId2(): Int = R.layout.fragment_stop_irrigation_hum

    override fun onResume() {
        super.onResume()
        // The title is set again on every resume, not once at creation.
        setTextFromResult(StringResources.Companion, StringKey.CONTROLLER_SETTINGS_STATION_STOP_IRRIGATION_HUMIDITY, titleView)
    }
}
