/*
 * Shows and edits the flow-meter correction percentage of one sub-device, picked from a wheel.
 * onCreate finds the main and sub device from the "MID" and "addr" arguments and seeds
 * correctionValue from the stored correction; initView then shows that value, and initData wires
 * the buttons and the wheel. The wheel listener updates correctionValue, and hasUnsavedChanges
 * compares it with the stored value. Save and both back paths branch on that comparison. Saving
 * sends the new parameter through the presenter, and onParamUpdated leaves the screen once the
 * presenter reports the update.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS008FRF

import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import app.activity.ReactViewUtils
import app.device.SubDeviceParamPresenter
import app.device.mvp.SubDeviceParamView
import text.StringKey
import app.text.StringResources
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.dialog.MiscUtils.showHintDialog
import listener.bindClick
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import wheel.OnValueChangedListener
import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

class HCS008FRFCorrectionFragment : BaseMvpFragment<SubDeviceParamPresenter>(), SubDeviceParamView {

    private var deviceMid: String = String()
    private var deviceAddress: Int = 0
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null

    /**
     * Percent value currently picked on the wheel; starts at the stored correction, or
     * DEFAULT_INDEX when no sub-device was found.
     */
    private var correctionValue: Int = 0

    private lateinit var tvTitle: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var btnSave: ImageButton

    private lateinit var tvCorrection: TextView
    private lateinit var tvCorrectionValue: TextView
    private lateinit var wpCorrection: WheelPicker

    override fun getLayoutId2(): Int = R.layout.fragment_hcs008frf_correction

    override fun initView() {
        // The presenter is created here, so initView must run before any click or key handler
        // calls presenter.
        presenter = SubDeviceParamPresenter()
        presenter.view = this


        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSave = requireView().findViewById(R.id.btnSave)

        val rlCorrection = requireView().findViewById<RelativeLayout>(R.id.rlCorrection)
        tvCorrection = requireView().findViewById<TextView>(R.id.tvCorrection)
        tvCorrectionValue = requireView().findViewById<TextView>(R.id.tvCorrectionValue)
        wpCorrection = requireView().findViewById<WheelPicker>(R.id.wpCorrection)

        setTextFromResult(StringResources.Companion, StringKey.CONTROLLER_SETTINGS_STATION_WATER_CORRECTION, tvTitle)
        tvCorrection.text = StringResources.getText(StringKey.CONTROLLER_SETTINGS_STATION_WATER_CORRECTION_FACTOR)

        // Relies on onCreate having already set correctionValue; a stored 15 shows 15 on the wheel
        // and "15%" in the label.
        wpCorrection.setValue(correctionValue.toString())
        tvCorrectionValue.text = "$correctionValue%"

    }

    override fun initData() {
        btnBack.bindClick {
            // The toolbar back button behaves like the hardware back in onKeyDown, asking to
            // discard or save only when the value differs from the stored one.
            if (hasUnsavedChanges()) {
                val dialogbuilder = HintDialog.DialogBuilder(appContext)
                showHintDialog(StringResources.Companion, StringKey.SAVE_HINT, dialogbuilder)
                dialogbuilder.setCancelListener(StringResources.getText(StringKey.BUTTON_DISCARD_TEXT), CorrectionBackListener(this@HCS008FRFCorrectionFragment))
                dialogbuilder.setConfirmListener(StringResources.getText(StringKey.BUTTON_SAVE_TEXT), CorrectionResetListener(this@HCS008FRFCorrectionFragment))
                dialogbuilder.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
        }

        btnSave.bindClick {
            saveCorrection()
        }

        wpCorrection.setOnValueChangedListener(object : OnValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                try {
                    // correctionValue is parsed from currentItem while the label shows newVal. A
                    // non-numeric item throws, the exception is caught, and both correctionValue
                    // and the label are left unchanged.
                    correctionValue = wpCorrection.currentItem.toInt()
                    tvCorrectionValue.text = "${newVal}%"
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        })
    }

    // Sends the changed correction to the device, or leaves when nothing changed
    fun saveCorrection() {
        // If unchanged, the screen is simply closed. If changed but subDevice is null, let skips
        // its block and nothing is sent or closed.
        if (hasUnsavedChanges()) {
            subDevice?.let { device ->
                val subDevice = device.copy().apply {  setFlowMeterCorrection(correctionValue) }

                presenter.sendSubDeviceParam(
                    Business.mHome?.hid ?: "",
                    mainDevice?.iotId ?: "",
                    subDevice.param,
                    device
                )
            }
        } else {
            popBackStack()
        }
    }

    /**
     * A missing sub-device counts as a stored 0. For example, stored 5 and picked 10 gives true,
     * while stored 5 and picked 5 gives false.
     */
    private fun hasUnsavedChanges() = (subDevice?.flowMeterCorrection ?: 0) != correctionValue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        deviceMid = requireArguments().getString("MID", "") //Arg passed to fragment to find the selected device
        deviceAddress = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(deviceMid)
        subDevice = Business.getSubDevice(deviceMid, deviceAddress)

        // DEFAULT_INDEX is 0, so without a sub-device the wheel starts at 0 and hasUnsavedChanges
        // starts out false.
        correctionValue = subDevice?.flowMeterCorrection ?: DEFAULT_INDEX
    }

    override fun onResume() {
        super.onResume()
        // The view is attached again on every resume. If the main or sub device can no longer be
        // found, the hosting activity is finished.
        presenter.view = this

        if (Business.getMainDevice(deviceMid) == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()

        } else if (Business.getSubDevice(deviceMid, deviceAddress) == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }

    }

    override fun onDeleteDone() {
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returns true for back, so the key is handled here in both branches, whether or not the
        // dialog appears. Any other key returns false.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasUnsavedChanges()) {
                val dialogbuilder = HintDialog.DialogBuilder(appContext)
                showHintDialog(StringResources.Companion, StringKey.SAVE_HINT, dialogbuilder)
                dialogbuilder.setCancelListener(StringResources.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                    it.dismiss()
                    popBackStack()
                }
                dialogbuilder.setConfirmListener(StringResources.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    saveCorrection()
                }
                dialogbuilder.fitHintGravity(false).show()

            } else {
                popBackStack()
            }
            true
        } else {
            false
        }
    }

    override fun showName(msg: String?) {
    }

    override fun onParamSet() {
    }

    override fun onConfig(addDeviceConfigBean: AddDeviceConfigBean) {
    }

    /**
     * Called once the presenter reports the parameter change, which closes the screen after a
     * save.
     */
    override fun onParamUpdated() {
        popBackStack()
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
