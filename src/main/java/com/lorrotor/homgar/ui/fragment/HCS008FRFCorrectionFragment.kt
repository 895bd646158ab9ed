/*
 * Edits one sub-device's flow meter correction percentage. On creation it reads the main device id
 * and sub-device address from the arguments, looks up both devices, and starts the working value
 * from the stored correction. The wheel picker updates that working value and its percent label.
 * Save hands the new value to the presenter. Back, the back key and an unchanged save leave the
 * screen, and leaving with a changed value asks first. On resume the host activity is finished if
 * either device no longer exists.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.dialog.MiscUtils
import app.ui.adapter.ViewUtilsKt
import common.ActivityUtils
import contract.CorrectionView
import presenter.FlowMeterCorrectionPresenter
import app.ui.ClickBinder
import wheel.OnValueChangedListener
import text.StringKey
import app.text.TextManager

class HCS008FRFCorrectionFragment : BaseMvpFragment<FlowMeterCorrectionPresenter>(), CorrectionView {

    override fun getLayoutId() = R.layout.fragment_hcs008frf_correction

    private var mainId: String = ""
    private var subAddress: Int = 0
    private var subDevice: SubDevice? = null
    private var mainDevice: MainDevice? = null

    /**
     * Working value edited by the picker. hasChanges compares it with the stored correction, so it
     * must start equal to that value, or the screen would count as changed before any edit.
     */
    private var correctionValue: Int = 0

    private lateinit var titleView: TextView
    private lateinit var backButton: ImageButton
    private lateinit var saveButton: ImageButton
    private lateinit var correctionLabel: TextView
    private lateinit var correctionValueView: TextView

    private lateinit var correctionPicker: WheelPicker

    override fun onViewReady() {}
    override fun onDataLoaded() {}
    override fun onMessage(message: String?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing "MID" argument gives an empty id, and a missing "addr" gives 0.
        mainId = requireArguments().getString("MID", "")
        subAddress = requireArguments().getInt("addr")

        mainDevice = Business.getMainDevice(mainId)
        subDevice = Business.getSubDevice(mainId, subAddress)

        // A missing sub-device falls back to 0.
        correctionValue = subDevice?.flowMeterCorrection ?: 0
    }

    override fun onResume() {
        super.onResume()
        mPresenter.view = this

        // Close the screen when the device no longer exists
        if (Business.getMainDevice(mainId) == null) {
            ActivityUtils.findActivity(this)?.finish()
            // Returning here stops finish from being requested a second time when both devices are
            // gone.
            return
        }
        if (Business.getSubDevice(mainId, subAddress) == null) {
            ActivityUtils.findActivity(this)?.finish()
        }
    }

    override fun initViews() {
        mPresenter = FlowMeterCorrectionPresenter()
        mPresenter.view = this

        titleView = requireView().findViewById(R.id.tvTitle)
        backButton = requireView().findViewById(R.id.btnBack)
        saveButton = requireView().findViewById(R.id.btnSave)
        val correctionLayout: RelativeLayout = requireView().findViewById(R.id.rlCorrection)
        correctionLabel = requireView().findViewById(R.id.tvCorrection)
        correctionValueView = requireView().findViewById(R.id.tvCorrectionValue)
        correctionPicker = requireView().findViewById(R.id.wpCorrection)

        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.CONTROLLER_SETTINGS_STATION_WATER_CORRECTION, titleView)
        correctionLabel.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_WATER_CORRECTION_FACTOR)
        // Picker and label start from the value loaded in onCreate; for example, a stored 5
        // selects "5" and shows "5%".
        correctionPicker.setValue(correctionValue.toString())
        correctionValueView.text = "$correctionValue%"
    }

    override fun setupListeners() {
        ClickBinder.setOnSingleClick(backButton) {
            if (hasChanges()) {
                createDiscardDialog().show()
            } else {
                popBackStack()
            }
        }

        ClickBinder.setOnSingleClick(saveButton) {
            if (hasChanges()) {
                // With no loaded sub-device, save does nothing and the screen stays open.
                val device = subDevice ?: return@setOnSingleClick
                // The new value is set on the result of copy(), and the unchanged device is passed
                // to save next to that result's param.
                val param = device.copy()
                param.flowMeterCorrection = correctionValue
                mPresenter.save(
                    Business.mHome?.HID ?: "",
                    mainDevice?.iotId ?: "",
                    param.param,
                    device
                )
            } else {
                popBackStack()
            }
        }

        correctionPicker.setOnValueChangedListener(object : OnValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                try {
                    // The value is parsed from the picker's current item, not from newVal. A
                    // non-numeric item throws before either line runs, so both the working value
                    // and the label stay as they were.
                    correctionValue = correctionPicker.getCurrentItem().toInt()
                    correctionValueView.text = "$newVal%"
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        })
    }

    override fun onExit() {
        popBackStack()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasChanges()) {
                createDiscardDialog().show()
            } else {
                popBackStack()
            }
            // The back key is consumed in both branches so default handling does not also run;
            // other keys return false.
            return true
        }
        return false
    }

    fun hasChanges(): Boolean {
        // A missing sub-device counts as a stored 0, so a picker at 0 with no device is treated as
        // unchanged.
        return (subDevice?.flowMeterCorrection ?: 0) != correctionValue
    }

    private fun createDiscardDialog(): HintDialog {
        val builder = HintDialog.DialogBuilder(requireContext())
        MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
        builder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
            dialog.dismiss()
            // Confirming leaves without saving, and the edited value is dropped.
            popBackStack()
        }
        return builder.build()
    }
}
