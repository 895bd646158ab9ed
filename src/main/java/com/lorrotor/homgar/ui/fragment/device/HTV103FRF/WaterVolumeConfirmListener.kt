package com.lorrotor.homgar.ui.fragment.device.HTV103FRF

import com.lorrotor.homgar.ui.widget.dialog.WaterVolumeDialog

/**
 * The water volume dialog's confirm on the plan screen: the edited plan takes the volume (litres,
 * already converted and bounded by the dialog), the dialog closes and the screen shows it.
 */
class WaterVolumeConfirmListener(private val fragment: PlanSettingsFragment) : (WaterVolumeDialog, Float) -> Unit {
    override fun invoke(dialog: WaterVolumeDialog, litres: Float) {
        fragment.tempPlan.tempWaterVolume = litres
        dialog.dismiss()
        fragment.refreshViews()
    }
}
