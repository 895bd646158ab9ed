/*
 * A click callback that passes the row's PlanBeanNew to onPlanSelected when a click listener is
 * set. The holder must be a PlanHolder, or the cast throws.
 */
package app.ui.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.lorrotor.homgar.bean.PlanBeanNew

class PlanDeleteClickAction(
    private val holder: RecyclerView.ViewHolder,
    private val adapter: PlanListAdapter,
    private val item: Any
) : (View) -> Unit {
    override fun invoke(view: View) {
        adapter.clickListener?.let {
            holder as PlanListAdapter.PlanHolder
            it.onPlanSelected(item as PlanBeanNew)
        }
    }
}
