package listener

import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BlePlanSettingsFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

/**
 * Confirm in BlePlanSettingsFragment's overlap hint for a port that had no plans: the new plan
 * becomes the port's only entry in [copy], then it is sent as PortConflictConfirmListener sends.
 */
class NewPlanPortConflictConfirmListener(
    private val copy: SubDevice,
    private val fragment: BlePlanSettingsFragment
) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        copy.setPlanParamByPort(PlanBeanNew.getParamByPlan(fragment.tempPlan, fragment.useLegacyVolume), fragment.port)
        PortConflictConfirmListener.sendPlans(copy, fragment)
    }
}
