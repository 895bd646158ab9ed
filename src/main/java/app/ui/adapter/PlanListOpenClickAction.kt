/*
 * Starts RnActivity with a "data" bundle holding the plan's MID and routeName "PlanList". It opens
 * without first checking that a main device exists.
 */
package app.ui.adapter

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.ui.activity.RnActivity

class PlanListOpenClickAction(
    private val item: Any,
    private val adapter: PlanListAdapter
) : (View) -> Unit {
    override fun invoke(view: View) {
        val bundle = Bundle()
        bundle.putString("MID", (item as PlanBeanNew).MID)
        bundle.putString("routeName", "PlanList")
        val intent = Intent(adapter.context, RnActivity::class.java)
        intent.putExtra("data", bundle)
        adapter.context.startActivity(intent)
    }
}
