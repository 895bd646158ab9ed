/*
 * Click handler that forwards a timer to the adapter's itemListener as onTimerItemClick. With no
 * listener the click is ignored; the position it reads is unused.
 */
package adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.bean.TimerBean

class TimerSelectAction(val holder: RecyclerView.ViewHolder, val owner: PlanAdapter, val plan: Any) : (View) -> Unit {

    override fun invoke(it: View) {
        owner.itemListener?.let {
            val holder = holder as PlanAdapter.PlanViewHolder
            holder.getAbsoluteAdapterPosition()
            it.onTimerItemClick(plan as TimerBean)
        }
    }
}
