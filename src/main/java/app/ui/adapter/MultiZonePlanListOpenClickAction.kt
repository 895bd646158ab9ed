/*
 * Starts RnActivity for the clicked multi-zone plan, passing a bundle under the extra "data" that
 * holds MID and routeName "PlanList".
 */
package app.ui.adapter

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.MultiZonePlanBean
import com.lorrotor.homgar.ui.activity.RnActivity

class MultiZonePlanListOpenClickAction(
    private val item: Any,
    private val adapter: PlanListAdapter
) : (View) -> Unit {
    override fun invoke(view: View) {
        // Navigation happens only when a main device exists for this MID.
        Business.getMainDevice((item as MultiZonePlanBean).MID) ?: return
        val bundle = Bundle()
        bundle.putString("MID", item.MID)
        bundle.putString("routeName", "PlanList")
        val intent = Intent(adapter.context, RnActivity::class.java)
        intent.putExtra("data", bundle)
        adapter.context.startActivity(intent)
    }
}
