package listener

import com.lorrotor.homgar.bean.PlanBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.PlanSettingsFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

/**
 * Confirm in PlanSettingsFragment's overlap hint for the port's first plan: the port's param
 * becomes this single plan, then it is saved as PortRepeatConfirmListener saves.
 */
class FirstPlanPortRepeatConfirmListener(
    private val subDevice: SubDevice,
    private val fg: PlanSettingsFragment
) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        dialog.dismiss()
        subDevice.setPlanParamByPort(PlanBean.getParamByPlan(fg.tempPlan, fg.volumeEnabled), fg.port)
        PortRepeatConfirmListener.uploadPlans(subDevice, fg)
    }
}
