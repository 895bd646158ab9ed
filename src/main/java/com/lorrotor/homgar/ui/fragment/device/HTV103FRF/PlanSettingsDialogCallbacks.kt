package com.lorrotor.homgar.ui.fragment.device.HTV103FRF

import app.dialog.RepeatCustomDialog
import com.lorrotor.homgar.bean.PlanBean
import com.lorrotor.homgar.bean.PlanBeanNew

// The choice dialogs of PlanSettingsFragment write into its working plan (tempPlan); the save
// button sends it.

/**
 * The repeat row: everyday, odd or even days are stored as the repeat mode (clearing the week
 * days); custom (4) opens the week day choice, seeded from the current mode, where all seven days
 * mean everyday.
 */
class RepeatSelectListener(private val fragment: PlanSettingsFragment) : (Int) -> Unit {
    override fun invoke(repeatMode: Int) {
        val plan = fragment.tempPlan
        if (repeatMode != PlanBean.REPEAT_CUSTOM) {
            plan.repeatMode = repeatMode
            plan.repeatDay = Array(7) { false }
            fragment.tvRepeat.text = plan.getRepeatTime()
            return
        }
        val days = when (plan.repeatMode) {
            PlanBean.REPEAT_EVERYDAY -> Array(7) { true }
            PlanBean.REPEAT_CUSTOM -> plan.repeatDay
            else -> Array(7) { false }
        }
        val dialog = RepeatCustomDialog(fragment.getFragmentContext(), days)
        dialog.setOnConfirmListener { chosen: Array<Boolean> ->
            if (chosen.all { it }) {
                plan.repeatMode = PlanBean.REPEAT_EVERYDAY
                plan.repeatDay = Array(7) { false }
            } else {
                plan.repeatMode = PlanBean.REPEAT_CUSTOM
                plan.repeatDay = chosen
            }
            fragment.tvRepeat.text = plan.getRepeatTime()
        }
        dialog.show()
    }
}

/** The run mode row (irrigation or mist). */
class ModeSelectListener(private val fragment: PlanSettingsFragment) : (Int) -> Unit {
    override fun invoke(mode: Int) {
        fragment.tempPlan.mode = mode
        fragment.refreshViews()
    }
}

/** The plan type row: a water usage plan starts at 1 unit of water, a duration plan at none. */
class PlanTypeSelectListener(private val fragment: PlanSettingsFragment) : (PlanBeanNew.PlanControlMode) -> Unit {
    override fun invoke(controlMode: PlanBeanNew.PlanControlMode) {
        fragment.tempPlan.waterVolume = if (controlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) 1.0f else 0.0f
        fragment.refreshViews()
    }
}
