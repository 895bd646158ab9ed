/*
 * Click handler that opens RnActivity on its PlanList route for a multi-zone plan's main device.
 * It looks up the main device by the plan's MID and does nothing if none is found. The bundle
 * always carries MID, and adds "id" unless the device is a standalone controller.
 */
package adapter

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.MultiZonePlanBean
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.ui.activity.RnActivity

class MultiZonePlanListAction(val plan: Any, val owner: PlanAdapter) : (View) -> Unit {

    override fun invoke(view: View) {
        Business.getMainDevice((plan as MultiZonePlanBean).MID)?.let { device ->
            val newBundle = Bundle()
            newBundle.putString("MID", (plan as MultiZonePlanBean).MID)
            if (device.pcode != ProductModel.STANDALONE_CONTROLLER.pCode) {
                // If no sub-device matches the MID and addr, "id" is stored as null rather than
                // being left out.
                newBundle.putString("id", Business.getSubDevice((plan as MultiZonePlanBean).MID, (plan as MultiZonePlanBean).addr)?.addrId)
            }
            newBundle.putString("routeName", "PlanList")

            val intent = Intent(owner.context, RnActivity::class.java)
            intent.putExtra("data", newBundle)
            owner.context.startActivity(intent)
        }
    }
}
