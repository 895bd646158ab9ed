/*
 * Shows a screen for editing one port's water correction percentage and water pressure factor,
 * starting from values passed in the fragment arguments. initViews binds the views, sets the
 * localized labels and moves both wheel pickers to the incoming values. bindListeners wires the
 * back and save buttons and two expandable rows, where opening one picker collapses the other. On
 * save, if either picker differs from its starting value, an event carrying correction, pressure
 * and port is posted on the default EventBus, addressed to "ControllerSettingsFragment", and the
 * fragment then pops back. ResetThread zeroes pendingReset after a delay unless it is interrupted,
 * and onDestroy interrupts one that is still running.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.ui.ClickBinder
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker
import text.StringKey
import app.text.TextManager
import listener.TitleClickListener
import org.greenrobot.eventbus.EventBus
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt

class WaterCorrectionFragment : BaseFragment() {

    lateinit var tvTitle: TextView
    lateinit var btnBack: ImageButton
    lateinit var btnSave: ImageButton
    lateinit var rlCorrection: RelativeLayout
    lateinit var tvCorrection: TextView
    lateinit var tvCorrectionValue: TextView
    lateinit var rlPressure: RelativeLayout
    lateinit var tvPressure: TextView
    lateinit var tvPressureValue: TextView
    lateinit var wpCorrection: WheelPicker
    lateinit var wpPressure: WheelPicker
    lateinit var ivChevron1: ImageView
    lateinit var ivChevron2: ImageView
    lateinit var rlWPCorrection: RelativeLayout
    lateinit var llPressure: LinearLayout

    /**
     * These hold the starting values; save compares the pickers against them to decide whether an
     * update event is posted.
     */
    var waterCorrection: Int = 0
    var waterPressure: Int = 0
    val viewCache = mutableMapOf<Any, Any>()
    var port: Int = 0
    var pendingReset: Int = 0
    var resetThread: ResetThread? = null

    companion object {
        const val DEFAULT_VALUE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment has no arguments Bundle, and getInt returns 0
        // for any missing key.
        waterCorrection = requireArguments().getInt("waterCorrection")
        waterPressure = requireArguments().getInt("waterPressure")
        port = requireArguments().getInt("port")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The thread is interrupted, and the reference cleared, only while the thread is still
        // alive; a finished thread is left referenced.
        resetThread?.let {
            if (it.isAlive) {
                it.interrupt()
                resetThread = null
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_water_correction

    override fun initViews() {
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSave = requireView().findViewById(R.id.btnSave)
        rlCorrection = requireView().findViewById(R.id.rlCorrection)
        tvCorrection = requireView().findViewById(R.id.tvCorrection)
        tvCorrectionValue = requireView().findViewById(R.id.tvCorrectionValue)
        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        rlPressure = requireView().findViewById(R.id.rlPressure)
        tvPressure = requireView().findViewById(R.id.tvPressure)
        tvPressureValue = requireView().findViewById(R.id.tvPressureValue)
        ivChevron2 = requireView().findViewById(R.id.ivChevron2)
        wpCorrection = requireView().findViewById(R.id.wpCorrection)
        wpPressure = requireView().findViewById(R.id.wpPressure)
        rlWPCorrection = requireView().findViewById(R.id.rlWPCorrection)
        llPressure = requireView().findViewById(R.id.llPressure)

        ViewUtilsKt.setTextFromResult(
            TextManager.TextLookup,
            StringKey.CONTROLLER_SETTINGS_STATION_WATER_CORRECTION,
            tvTitle
        )

        tvCorrection.text =
            TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_WATER_CORRECTION_FACTOR)
        tvPressure.text =
            TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_WATER_PRESSURE_FACTOR)

        // The pickers work in strings, so the ints are converted here, and save parses the
        // selected items back with Integer.parseInt.
        wpCorrection.setValue(waterCorrection.toString())
        wpPressure.setValue(waterPressure.toString())

        // Correction shows as a percentage, so 10 becomes "10%"; pressure is shown as the bare
        // number.
        tvCorrectionValue.text = "$waterCorrection%"
        tvPressureValue.text = "$waterPressure"
    }

    override fun bindListeners() {
        ClickBinder.setOnClick(btnBack) {
            popBackStack()
        }

        tvTitle.setOnClickListener(TitleClickListener(this, 1))

        ClickBinder.setOnClick(btnSave) {
            // For example, starting at 10 and 5 with 12 and 5 selected, correction differs, so an
            // event is posted with data1 12, data2 5 and data3 port. If both values are unchanged,
            // nothing is posted, but the screen still pops back.
            val currentCorrection = Integer.parseInt(wpCorrection.currentItem)
            if (currentCorrection != waterCorrection ||
                Integer.parseInt(wpPressure.currentItem) != waterPressure
            ) {
                UtilityHelper.createEventMsg("ControllerSettingsFragment").apply {
                    action = Action.UPDATE_WATER_CORRECTION
                    setData1(Integer.parseInt(wpCorrection.currentItem))
                    setData2(Integer.parseInt(wpPressure.currentItem))
                    setData3(port)
                }.also { EventBus.getDefault().post(it) }
            }
            popBackStack()
        }

        // This acts as an accordion: opening the correction picker hides the pressure picker and
        // resets its chevron, while closing it touches only its own row. The when branch has no
        // case for INVISIBLE, so that state does nothing.
        ClickBinder.setOnClick(rlCorrection) {
            when (rlWPCorrection.visibility) {
                View.GONE -> {
                    rlWPCorrection.visibility = View.VISIBLE
                    ivChevron1.setImageResource(R.mipmap.img_chevron_down)
                    wpPressure.visibility = View.GONE
                    ivChevron2.setImageResource(R.mipmap.img_chevron)
                }
                View.VISIBLE -> {
                    rlWPCorrection.visibility = View.GONE
                    ivChevron1.setImageResource(R.mipmap.img_chevron)
                }
            }
        }

        // This mirrors the correction row, with the roles of the two pickers swapped.
        ClickBinder.setOnClick(rlPressure) {
            when (wpPressure.visibility) {
                View.GONE -> {
                    wpPressure.visibility = View.VISIBLE
                    ivChevron2.setImageResource(R.mipmap.img_chevron_down)
                    rlWPCorrection.visibility = View.GONE
                    ivChevron1.setImageResource(R.mipmap.img_chevron)
                }
                View.VISIBLE -> {
                    wpPressure.visibility = View.GONE
                    ivChevron2.setImageResource(R.mipmap.img_chevron)
                }
            }
        }

        // Keeps the row summaries in step while the user scrolls; the stored values change only
        // through save.
        wpCorrection.setOnValueChangedListener { _, _, newValue: String ->
            tvCorrectionValue.text = newValue + "%"
        }

        wpPressure.setOnValueChangedListener { _, _, newValue: String ->
            tvPressureValue.text = newValue
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Called from onDestroyView, so the cache never outlives the view it belongs to.
     */
    override fun clearViewCache() {
        viewCache.clear()
    }

    // Clears pendingReset after three seconds unless interrupted first.
    inner class ResetThread : Thread() {
        /**
         * Sleeps three seconds before zeroing pendingReset. An interrupt during the sleep throws
         * InterruptedException, which is caught here and sets the flag instead.
         */
        override fun run() {
            super.run()
            try {
                sleep(3000L)
                // An interrupt that arrives after the sleep has returned still sets the flag,
                // through the overridden interrupt, so the reset is skipped.
                if (!resetRequested) {
                    synchronized(pendingReset) {
                        pendingReset = 0
                    }
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
                resetRequested = true
            }
        }

        /**
         * Setting the flag here as well covers an interrupt that cannot break a sleep because the
         * sleep has already ended.
         */
        override fun interrupt() {
            super.interrupt()
            resetRequested = true
        }

        var resetRequested = false
    }
}
