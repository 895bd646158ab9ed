/*
 * Runs when a HintDialog confirms saving the plan list of the fragment's current port. It rebuilds
 * that port's plans from the device's stored parameter, sorts them with PlanComparator(2), stores
 * them back, then either shows the plan-limit toast or sends the whole device parameter through
 * the fragment's presenter. The dialog argument is unused.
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

class PlanSaveAction(
    private val device: SubDevice,
    private val fragment: HTV113FRF_V4PlanSettingsFragment
) : Function1<HintDialog, kotlin.Unit> {
    override fun invoke(it: com.lorrotor.homgar.ui.widget.dialog.HintDialog) {
        val tPlansForReplace = PlanBeanNew.getPlansByParam(device.getPlanParamByPort(fragment.port), fragment.port)
        if (tPlansForReplace != null) {
            tPlansForReplace.sortWith(PlanComparator(2))
            // The sorted list is written back before the size check, so a list of more than six
            // plans still changes the in-memory device parameter even though nothing is sent.
            device.setPlanParamByPort(PlanBeanNew.getParamByPlans(tPlansForReplace, fragment.includeFlag), fragment.port)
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
