package listener

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BlePlanSettingsFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import helper.PlanSortComparator
import app.text.TextManager
import app.text.ToastUtil
import text.StringKey

/**
 * Confirm in BlePlanSettingsFragment's "another port has this plan time" hint: the plans (already
 * merged into [copy]) are saved as they would be without the overlap. The port's plans are sorted
 * and written back; more than six stop the send with the plan-limit hint, otherwise the device
 * param is sent.
 */
class PortConflictConfirmListener(
    private val copy: SubDevice,
    private val fragment: BlePlanSettingsFragment
) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        sendPlans(copy, fragment)
    }

    companion object {
        @JvmStatic
        fun sendPlans(copy: SubDevice, fragment: BlePlanSettingsFragment) {
            val plans = PlanBeanNew.getPlansByParam(copy.getPlanParamByPort(fragment.port), fragment.port)
            if (plans != null) {
                plans.sortWith(PlanSortComparator(1))
                copy.setPlanParamByPort(PlanBeanNew.getParamByPlans(plans, fragment.useLegacyVolume), fragment.port)
            }
            if ((plans?.size ?: 0) > 6) {
                ToastUtil.showShortToast(TextManager.TextLookup.getText(StringKey.IRRIGATION_PLAN_MAX_HINT).replace("[max]", "6"))
            } else {
                val hid = Business.mHome?.hid ?: ""
                fragment.presenter.requestSubDeviceParam(fragment.addr, hid, fragment.mid, fragment.iotId, copy.param)
            }
        }
    }
}
