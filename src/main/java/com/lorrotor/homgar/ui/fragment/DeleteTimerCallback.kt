/*
 * Confirm action for the delete-plan dialog that TimerFragment's swipe action opens. It removes
 * the timer at the position captured when the dialog was built, re-encodes the remaining timers
 * for the fragment's port, and saves them through the fragment's presenter.
 */
package com.lorrotor.homgar.ui.fragment

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.TimerBean
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

class DeleteTimerCallback(
    private val fragment: TimerFragment,
    private val position: Int
) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        // A position past the end of the list, which can happen when a refresh shrinks it while
        // the dialog is open, skips the removal and reloads instead.
        if (fragment.timers.size > position) {
            fragment.timers.removeAt(position)
            // With no sub-device, the timer is only removed locally and nothing is saved.
            fragment.subDevice?.let { device ->
                val updateDevice = device.copy()
                updateDevice.setTimerParamByPort(
                    TimerBean.getParamByTimers(fragment.timers),
                    fragment.port
                )
                fragment.presenter.saveTimers(
                    fragment.address,
                    Business.mHome?.HID ?: "",
                    fragment.masterId,
                    fragment.iotId,
                    updateDevice.param
                )
            }
        } else {
            fragment.refreshTimers()
        }
    }
}
