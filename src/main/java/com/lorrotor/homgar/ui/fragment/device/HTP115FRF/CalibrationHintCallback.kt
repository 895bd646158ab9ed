package com.lorrotor.homgar.ui.fragment.device.HTP115FRF

import android.view.View
import com.lorrotor.homgar.R
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

/**
 * The OK button of the water-shortage calibration hint: the hint closes and the calibration
 * instructions follow, as the screen's help button shows them. No file names a device command
 * for the calibration itself; it is done on the device by following these steps.
 */
class CalibrationHintCallback(private val fragment: HTP115FRFSettingsFragment) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        dialog.dismiss()
        fragment.requireView().findViewById<View>(R.id.ivCalibrationHelp).performClick()
    }
}
