/*
 * When the finger lifts on a plan row, copies the plan with isTakeOn set opposite to the checkbox
 * and carries tempMaxProtectTime and tempWaterVolume over by hand after copy(). It then vibrates
 * and reports the holder's adapter position at the moment of the touch. Returning true keeps the
 * checkbox from toggling itself.
 */
package app.ui.adapter

import android.view.MotionEvent
import android.view.View
import app.text.VibratorUtils
import com.lorrotor.homgar.bean.PlanBeanNew

internal class PlanTouchListener(private val plan: PlanBeanNew, private val holder: PlanAdapter.PlanViewHolder, private val owner: PlanAdapter):
    View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val enableCheck = !holder.checkBox.isChecked
            val planClone = plan.copy()
            planClone.isTakeOn = enableCheck
            planClone.tempMaxProtectTime = plan.tempMaxProtectTime
            planClone.tempWaterVolume = plan.tempWaterVolume
            VibratorUtils.vibrate2(owner.context)
            owner.clickListener?.onItemAction(holder.adapterPosition, planClone)
        }
        return true
    }

}
