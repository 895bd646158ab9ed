package listener

import android.view.Gravity
import android.widget.Toast
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.PlanBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.PlanSettingsFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.text.TextManager
import common.ToastHolder
import sorting.PlanSorter
import text.StringKey

/**
 * Confirm in PlanSettingsFragment's "another port has this plan time" hint: the plan is saved as
 * it would be without the overlap. The port's plans are sorted and written back into the
 * sub-device; more than six plans stop the upload with the add-more hint, otherwise the whole
 * device param is sent.
 */
class PortRepeatConfirmListener(
    private val subDevice: SubDevice,
    private val fg: PlanSettingsFragment
) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        dialog.dismiss()
        uploadPlans(subDevice, fg)
    }

    companion object {
        @JvmStatic
        fun uploadPlans(subDevice: SubDevice, fg: PlanSettingsFragment) {
            val plans = PlanBean.getPlansByParam(subDevice.getPlanParamByPort(fg.port), fg.port)
            if (plans != null) {
                plans.sortWith(PlanSorter(2))
                subDevice.setPlanParamByPort(PlanBean.getParamByPlans(plans, fg.volumeEnabled), fg.port)
            }
            if ((plans?.size ?: 0) > 6) {
                val hint = TextManager.TextLookup.getText(StringKey.IRRIGATION_ADD_MORE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    ToastHolder.current = Toast.makeText(HomgarApp.appContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.current?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
            } else {
                fg.getPresenter().updatePlan(fg.addr, Business.mHome?.hid ?: "", fg.mid, fg.iotId, subDevice.param)
            }
        }
    }
}
