/*
 * A click callback that passes the row's item to onAlarmSelected when the adapter has a click
 * listener, and does nothing when it has none.
 */
package app.ui.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.lorrotor.homgar.bean.AlarmBean

class AlarmEditClickAction(
    private val holder: RecyclerView.ViewHolder,
    private val adapter: PlanListAdapter,
    private val item: Any
) : (View) -> Unit {
    override fun invoke(view: View) {
        adapter.clickListener?.let {
            holder as PlanListAdapter.AlarmHolder
            it.onAlarmSelected(item as AlarmBean)
        }
    }
}
