/*
 * Click handler that opens RnActivity on its PlanList route for one main device. It passes only
 * the device's mid, as "MID", in a bundle stored under the "data" extra.
 */
package adapter

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.ui.activity.RnActivity

class OpenPlanListAction(val device: MainDevice, val owner: PlanAdapter) : (View) -> Unit {

    override fun invoke(v: View) {
        val newBundle = Bundle()
        newBundle.putString("MID", device.mid)
        newBundle.putString("routeName", "PlanList")

        val intent = Intent(owner.context, RnActivity::class.java)
        intent.putExtra("data", newBundle)
        owner.context.startActivity(intent)
    }
}
