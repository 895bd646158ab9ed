/*
 * Runs when a HintDialog confirms saving the fragment's tempPlan. It writes that single plan into
 * the port's slot of the device parameter, rebuilds the port's plan list only to count it, and
 * sends the updated device parameter through the presenter when the count is six or fewer. Unlike
 * the plain save action, the sorted list is never written back.
 */
package app.irrigation

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4.HTV113FRF_V4PlanSettingsFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.text.ErrorToastHelper
import text.StringKey
import app.text.StringResources
import app.ui.listeners.PlanComparator

class PlanTempSaveAction(
    private val device: SubDevice,
    private val fragment: HTV113FRF_V4PlanSettingsFragment
) : Function1<HintDialog, kotlin.Unit> {
    override fun invoke(it: com.lorrotor.homgar.ui.widget.dialog.HintDialog) {
        // This must come first: the list read below is built from the parameter changed here, so
        // its count already includes tempPlan.
        device.setPlanParamByPort(
            PlanBeanNew.getParamByPlan(
                fragment.tempPlan,
                fragment.includeFlag
            ),
            fragment.port
        )
        val tPlansForReplace = PlanBeanNew.getPlansByParam(device.getPlanParamByPort(fragment.port), fragment.port)
        if (tPlansForReplace != null) {
            tPlansForReplace.sortWith(PlanComparator(2))
        }
        // No more than six plans may be sent to the device
        if ((tPlansForReplace?.size ?: 0) > 6) {
            ErrorToastHelper.show(
                StringResources.lookup.getText(StringKey.IRRIGATION_PLAN_MAX_HINT).replace("[max]", "6")
            )
        } else {
            fragment.presenter.setSubDevice(
                fragment.addr, Business.mHome?.hid ?: "", fragment.mid, fragment.iotId, device.param
            )
        }
    }
}
