/*
 * Lets the user view and edit a station's water correction percentage and water pressure value for
 * one port. onCreate reads both values and the port from the arguments, and decides edit rights
 * from the current home. initView binds the views and seeds the two wheel pickers and their
 * readouts. initData depends on those bound views, so it must run after initView; it wires the
 * back, save and row-toggle clicks. A ResetThread can set resetCounter back to NONE after three
 * seconds, and onDestroy interrupts that thread if it is still running.
 */
package com.lorrotor.homgar.ui.fragment.device

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import text.StringKey
import app.text.TextManager
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker
import listener.HumiditySectionListener
import listener.bindClick

import org.greenrobot.eventbus.EventBus
class WaterCorrectionFragment : BaseFragment() {

    /**
     * Starting values from the arguments. On save they are compared with the pickers to tell
     * whether anything changed.
     */
    private var correctionValue = 0
    private var pressureValue = 0
    /**
     * Not shown or edited here; it is passed through as data3 so the receiver knows which port the
     * values belong to.
     */
    private var port = 0
    /**
     * Set once in onCreate. It decides the initial panel state and whether the save button is
     * shown.
     */
    private var editable = false

    private lateinit var title: TextView
    private lateinit var backButton: ImageButton
    private lateinit var saveButton: ImageButton
    private lateinit var correctionRow: RelativeLayout
    private lateinit var correctionLabel: TextView
    private lateinit var correctionValueText: TextView
    private lateinit var correctionPicker: WheelPicker
    private lateinit var correctionChevron: ImageView
    private lateinit var pressureRow: RelativeLayout
    private lateinit var pressureLabel: TextView
    private lateinit var pressureValueText: TextView
    private lateinit var pressurePicker: WheelPicker
    private lateinit var pressureChevron: ImageView
    private lateinit var correctionPanel: RelativeLayout
    lateinit var pressurePanel: LinearLayout

    override fun getLayoutId(): Int = R.layout.fragment_water_correction

    /**
     * Kept as a field so onDestroy can reach and interrupt the thread.
     */
    @JvmField internal var resetThread: ResetThread? = null
    /**
     * NONE means cleared; ResetThread returns the counter to this value.
     */
    @JvmField var resetCounter = NONE

    override fun initData() {
        backButton.bindClick {
            popBackStack()
        }
        title.setOnClickListener(HumiditySectionListener(this, 1))
        saveButton.bindClick {
            // For example, if correctionValue is 50 and the picker still reads 50, and pressure is
            // also unchanged, no event is posted and the screen just closes.
            if (correctionPicker.currentItem.toInt() == correctionValue && pressurePicker.currentItem.toInt() == pressureValue) {
                popBackStack()
            } else {
                // The message is addressed by the name ControllerSettingsFragment. data1 carries
                // the correction, data2 the pressure and data3 the port.
                val msg: EventMsg =
                    UtilityHelper.createEventMsg(
                        "ControllerSettingsFragment"
                    )
                msg.action = Action.UPDATE_WATER_CORRECTION
                msg.data1 = correctionPicker.currentItem.toInt()
                msg.data2 = pressurePicker.currentItem.toInt()
                msg.data3 = port
                EventBus.getDefault().post(msg)
                popBackStack()
            }
        }
        correctionRow.bindClick {
            // The two rows act as an accordion: opening one collapses the other. A chevron turned
            // 90 degrees marks the open row, and 0 degrees marks a closed one.
            when (correctionPanel.visibility) {
                View.VISIBLE -> {
                    correctionPanel.visibility = View.GONE
                    correctionChevron.rotation = 0f
                }

                View.GONE -> {
                    correctionPanel.visibility = View.VISIBLE
                    correctionChevron.rotation = 90f
                    pressurePicker.visibility = View.GONE
                    pressureChevron.rotation = 0f
                }
            }
        }
        pressureRow.bindClick {
            // This branches on the picker itself rather than pressurePanel. A state other than
            // VISIBLE or GONE, such as INVISIBLE, matches neither branch, so the click does
            // nothing.
            when (pressurePicker.visibility) {
                View.VISIBLE -> {
                    pressurePicker.visibility = View.GONE
                    pressureChevron.rotation = 0f
                }

                View.GONE -> {
                    pressurePicker.visibility = View.VISIBLE
                    pressureChevron.rotation = 90f
                    correctionPanel.visibility = View.GONE
                    correctionChevron.rotation = 0f
                }
            }
        }
        // Updates the readout live as the wheel turns; only the correction value gets a percent
        // sign.
        correctionPicker.setOnValueChangedListener { picker, oldVal, newVal ->
            correctionValueText.text = newVal.toString() + "%"
        }
        pressurePicker.setOnValueChangedListener { picker, oldVal, newVal ->
            pressureValueText.text = newVal.toString()
        }
    }

    override fun initView() {
        title = requireView().findViewById(R.id.tvTitle)
        backButton = requireView().findViewById(R.id.btnBack)
        saveButton = requireView().findViewById(R.id.btnSave)
        correctionRow = requireView().findViewById(R.id.rlCorrection)
        correctionLabel = requireView().findViewById(R.id.tvCorrection)
        correctionValueText = requireView().findViewById(R.id.tvCorrectionValue)
        correctionChevron = requireView().findViewById(R.id.ivChevron1)
        pressureRow = requireView().findViewById(R.id.rlPressure)
        pressureLabel = requireView().findViewById(R.id.tvPressure)
        pressureValueText = requireView().findViewById(R.id.tvPressureValue)
        pressureChevron = requireView().findViewById(R.id.ivChevron2)
        correctionPicker = requireView().findViewById(R.id.wpCorrection)
        pressurePicker = requireView().findViewById(R.id.wpPressure)
        correctionPanel = requireView().findViewById(R.id.rlWPCorrection)
        pressurePanel = requireView().findViewById(R.id.llPressure)
        setTextFromResult(TextManager.lookup, StringKey.CONTROLLER_SETTINGS_STATION_WATER_CORRECTION, title)
        correctionLabel.text = TextManager.lookup.text(StringKey.CONTROLLER_SETTINGS_STATION_WATER_CORRECTION_FACTOR)
        pressureLabel.text = TextManager.lookup.text(StringKey.CONTROLLER_SETTINGS_STATION_WATER_PRESSURE_FACTOR)
        // The pickers take string values. For example, correctionValue 20 selects "20" and the
        // readout shows "20%".
        correctionPicker.setValue(correctionValue.toString())
        pressurePicker.setValue(pressureValue.toString())
        correctionValueText.text = "$correctionValue%"
        pressureValueText.text = pressureValue.toString()

        if (editable) {
            correctionPanel.visibility = View.VISIBLE
            correctionChevron.rotation = 90f
        } else {
            correctionPanel.visibility = View.GONE
            correctionChevron.rotation = 0f
            saveButton.visibility = View.GONE
            correctionChevron.visibility = View.INVISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment has no arguments. getInt gives 0 for a missing
        // key.
        correctionValue = requireArguments().getInt("waterCorrection")
        pressureValue = requireArguments().getInt("waterPressure")
        port = requireArguments().getInt("port")
        // If mHome is null, both comparisons are false, so the screen opens read-only.
        editable = (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The thread is interrupted only while it is still running, then the reference is dropped.
        if (resetThread != null && resetThread!!.isAlive) {
            resetThread!!.interrupt()
            resetThread = null
        }
    }

    // Resets the counter after three seconds unless interrupted first.
    internal inner class ResetThread : Thread() {
        private var cancelled = false
        /**
         * Sets a flag as well as interrupting. This way, an interrupt that arrives after sleep has
         * returned, but before the flag check, still skips the reset.
         */
        override fun interrupt() {
            super.interrupt()
            cancelled = true
        }

        override fun run() {
            super.run()
            try {
                sleep(3000)
                if (!cancelled) {
                    synchronized(resetCounter as Any) {
                        resetCounter = NONE
                    }
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
                cancelled = true
            }
        }
    }

    companion object {
        const val NONE = 0
    }
}
